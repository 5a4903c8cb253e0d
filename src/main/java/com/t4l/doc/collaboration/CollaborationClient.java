package com.t4l.doc.collaboration;

import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CollaborationClient extends CollaborationService {
	//the network save task descriptions, keyed by queue ID
	private Map<String, TaskDescription> networkSaveOperations = new HashMap<String, TaskDescription>();
	//the set of save queue IDs whose tasks are kept even after they are cancelled or finished.
	private Set<String> queueIDsToListenTo = new HashSet<String>();

	public CollaborationClient(ApplicationFrame appFrame, CollaborationGroup initialGroup) {
		super(appFrame, initialGroup);
	}
	
	public void addSaveQueueID(String queueID) {
		queueIDsToListenTo.add(queueID);
	}
	
	public void removeSaveQueueID(String queueID) {
		queueIDsToListenTo.remove(queueID);
	}

	/**
	 * Called when any message is received from the given collaborator.  It is a good idea to check the collaborator ID to ensure it is the HOST!
	 * @param message the received message
	 */
	public synchronized void messageReceived(CollaborationMessage message) {
		// Messages are ignored while there is no group, while this frame owns the group itself, or
		// after the service has stopped.
		if (group == null || group.isSelfOwned() || stopped) {
			return;
		}
		
		String messageType = message.getMessageType();
		if (message instanceof CollaborationMessage.CollaborationSaveMessage) {
			CollaborationMessage.CollaborationSaveMessage saveMsg = (CollaborationMessage.CollaborationSaveMessage)message;
			TaskDescription saveTask = saveMsg.getTaskDescription();
			// Only SAVE_UPDATE is acted on; save messages of any other type are dropped.
			if ("SAVE_UPDATE".equals(message.getMessageType())) {
				updateSaveOperations(saveTask);
				TaskDescription existingSaveTask = getLocalSaveTaskMatch(saveTask);
				if (existingSaveTask != null) {
					//updated properties, including a cancelled message
					existingSaveTask.assign(saveTask);
				}
			}
		} else if (messageType.equals("USER_CLOSING") || messageType.equals("NETWORK_PERMANENTLY_DOWN") || messageType.equals("BLOCK_USER")) {
			// The frame leaves the collaboration before the question is shown, so either answer
			// leaves the document local.
			CollaborationGroup localGroup = new LocalCollaborationGroup();
			appFrame.setCollaborationGroup(localGroup);

			appFrame.unselectControls();
			String dialogText = Strings.Get("PixieFrame.Collaboration.HostClosedWarning");
			if (messageType.equals("NETWORK_PERMANENTLY_DOWN"))
				dialogText = Strings.Get("PixieFrame.Collaboration.HostMissingWarning");
			else if (messageType.equals("BLOCK_USER"))
				dialogText = Strings.Get("PixieFrame.Collaboration.UserBlockedMessage");
	  		int response = MessageDialog.showQuestionDialog(appFrame, dialogText, MessageDialog.YES_NO_OPTIONS);
	  		if (response != 0) {
	  			//anything but the first option closes the document without saving
				appFrame.getDocumentEditor().reset(); //changes the state of the document editor so that the editor is not saved
				// like the other document closes, the close runs on the event thread
				MiscAWT.invokeAndWait(new Runnable() {
					public void run() { appFrame.doClose(false); }
				});
	  		} else {
	  			// The first option saves to a file instead of closing.
	  			appFrame.getDocumentEditor().requestSave(false, null, DocumentEditor.SaveDestination.File, null, false);
	  		}
		}
	}
		        

	//If a save operation with the same queue ID is found, then it will be UPDATED.  NO OTHER CRITERIA IS USED FOR COMPARISON.
	private void updateSaveOperations(TaskDescription saveTask) {
		// Holding the map lock across both the update and the sweep keeps getSaveTask from reading
		// the map halfway through.
		synchronized(networkSaveOperations) {
			String queueID = saveTask.getValue("queueID");
			TaskDescription storedCopy = networkSaveOperations.get(queueID);
			if (storedCopy == null) {
				storedCopy = new TaskDescription();
				storedCopy.assign(saveTask);
				//no copy exists, therefore add this
				networkSaveOperations.put(queueID, saveTask);
			} else {
				storedCopy.assign(saveTask);
			}
			// This sweep runs after every update, so the task just stored is removed at once if it
			// is already cancelled or finished and its queue ID was not registered with
			// addSaveQueueID.
			Iterator<TaskDescription> iter = networkSaveOperations.values().iterator();
			while (iter.hasNext()) {
				TaskDescription td = iter.next();
				queueID = td.getValue("queueID");
				boolean done = false;
				if (td.isCancelled() || td.isFinished()) {
					done = true;
				}
				//if the queueID is not marked to listen to AND the task is done, drop it
				if (!queueIDsToListenTo.contains(queueID) && done) {
					iter.remove();
				}
			}
		}
	}
	
	
	/**
	 * Returns null when no task with that queue ID is stored, including one already swept as done.
	 */
	public TaskDescription getSaveTask(TaskDescription originalSaveTask) {
		String id = null;
		synchronized (networkSaveOperations) {
			id = originalSaveTask.getValue("queueID");
			return networkSaveOperations.get(id);
		}
	}

	//attempts to find a save task operation that matches the incoming one.  The same queue ID is expected to be used for both, however, the collaborator ID may not be the same (if the file was opened)
	TaskDescription getLocalSaveTaskMatch(TaskDescription incomingSave) {
		String queueID = incomingSave.getValue("queueID");
		// A task without a queue ID never matches.
		if (queueID == null)
			return null;
		TaskDescription[] allTasks = appFrame.getTaskDescriptions();
		for (int i = 0; i < allTasks.length; i++) {
			if (queueID.equals(allTasks[i].getValue("queueID"))) {
				return allTasks[i];
			}	
		}
		//we may have already marked this as being done, but with a different queueID.  If the collaboratorID is the same for the incomingSave and our own collaboratorID, then also return this.
		String collabID = incomingSave.getValue("collaboratorID");
		// This fallback runs only when the incoming task names our own collaborator ID, and it
		// returns the first local task with that ID whatever its queue ID.
		if (collabID != null) {
			if (collabID.equals(appFrame.getCollaboratorID())) {
				//we need to try to return a save task as if it had come from us.  If a save task exists that is marked as our own collaborationID, then send that one.
				for (int i = 0; i < allTasks.length; i++) {
					if (appFrame.getCollaboratorID().equals(allTasks[i].getValue("collaboratorID"))) {
						return allTasks[i];
					}	
				}
			}
		}
		return null;
	}

}
