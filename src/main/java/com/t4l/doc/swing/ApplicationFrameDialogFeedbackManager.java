/*
 * Splits the tasks given to a modal-dialog feedback manager into two groups. Tasks judged to be
 * status bar tasks go into an observable list shown by a small status bar view, and the rest go on
 * to the dialog through the superclass. The latest full array is kept so that showSaveTaskInDialog
 * can mark a queue ID and run the split again at once.
 */
package com.t4l.doc.swing;

import com.t4l.debug.Debugger;
import com.t4l.swing.ModalDialogFeedbackManager;
import com.t4l.swing.SmallViewFeedbackManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.ObservableList;

import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;

public class ApplicationFrameDialogFeedbackManager extends ModalDialogFeedbackManager {

	private static final long serialVersionUID = 1L;
	protected ApplicationFrame appFrame;
	protected SmallViewFeedbackManager statusBarFeedbackManager = new SmallViewFeedbackManager();
	protected ObservableList<TaskDescription> statusBarTasks = new ObservableList<TaskDescription>();
	/**
	 * The last array given to updatePanels, before splitting; null until the first update arrives.
	 */
	protected TaskDescription[] lastTaskList;
	
	public ApplicationFrameDialogFeedbackManager(ApplicationFrame f) {
		super(f);
		this.appFrame = f;
		statusBarFeedbackManager.setTaskDescriptions(statusBarTasks);
	}
	
	public JComponent getStatusBarComponent() {
		return statusBarFeedbackManager;
	}
	
	@Override
	protected void updatePanels(TaskDescription[] array) {

		this.lastTaskList = array;
		
		Vector<TaskDescription> incomingStatusBarTasks = new Vector<TaskDescription>();
		Vector<TaskDescription> incomingDialogTasks = new Vector<TaskDescription>();
		
		for(int i=0;i<array.length;i++) {
			if (array[i] != null) {
				if (isStatusBarTask(array[i])) {
					incomingStatusBarTasks.add(array[i]);
				} else {
					incomingDialogTasks.add(array[i]);
				}
			} else if (Debugger.isDebugging()) {
				// Null entries are dropped silently unless debugging, when this fails fast
				// instead.
				throw new NullPointerException("unexpected condition");
			}
		}

		// Only the dialog tasks reach the superclass, so a task routed to the status bar never
		// opens a dialog.
		super.updatePanels(incomingDialogTasks.toArray(new TaskDescription[incomingDialogTasks.size()]));
		
		if (statusBarTasks == null) {
			statusBarTasks = new ObservableList<TaskDescription>();
		}
		// setAll replaces the whole status bar list with this update's tasks.
		statusBarTasks.setAll(incomingStatusBarTasks);
	}
	
	/**
	 * Queue IDs whose collaborator tasks must stay in the dialog instead of moving to the status
	 * bar.
	 */
	private TreeSet<String> saveIDs = new TreeSet<String>();
	
	/**
	 * Marks the task's queue ID and, if an update has already arrived, splits the last tasks again
	 * at once so that queue's tasks move into the dialog.
	 */
	public void showSaveTaskInDialog(TaskDescription td) {
		saveIDs.add(td.getValue("queueID"));
		if (lastTaskList != null) {
			updatePanels(lastTaskList);
		}
	}
	
	/**
	 * Returns false when the frame does not support status bar tasks. Tasks that carry both a
	 * collaborator ID and a queue ID are routed by where they came from: the local collaborator's
	 * own tasks go to the dialog, and others go to the status bar unless showSaveTaskInDialog
	 * marked their queue. Example: own ID "b", and a task from "a" on unmarked queue "q", gives
	 * true.
	 */
	protected boolean isStatusBarTask(TaskDescription taskDescription) {

		if (!appFrame.supportsStatusBarTasks() ||
				taskDescription == null) {
			return false;
		}
		
		String inCollabID = taskDescription.getValue("collaboratorID");
		String inQueueID = taskDescription.getValue("queueID");
		if (inQueueID == null || inCollabID == null) {
			
			// can't figure it out, so use what is put in the task

			String statusBarOnly = taskDescription.getValue("statusBarOnly");
			// Boolean.valueOf is true only for "true" in any letter case, so any other value keeps
			// the task in the dialog.
			if (statusBarOnly != null && Boolean.valueOf(statusBarOnly)) {
				return true;
			} else {
				return false;
			}

		} else {
			
			// incoming task came from a collaborator, so consider whether or
			// not to display in a dialog

			String myCollabID = appFrame.getCollaboratorID();
			if (myCollabID.equals(inCollabID)) {
				return false;
			} else {
				
				// incoming task came from a collaborator, but lets not interrupt the save behavior
				
				if (saveIDs.contains(inQueueID)) {
					return false;
				} else {
					// for now, lets push everything into the status bar
					return true;
				}
			}
		}
		
	}
	
}
