/*
 * Queues document actions, whether made locally or received from collaborators, and runs them one
 * job at a time, while recording each result in an undo/redo history. Collaboration and locking
 * messages arrive on a single-thread executor, where they are decoded and turned into DO, UNDO or
 * REDO jobs in the pending list. handlePending starts a worker thread if none is running. The
 * worker takes jobs from the head of the list and runs each one in processActionJob, either inline
 * or on the event dispatch thread when an action asks for it. processActionJob checks
 * collaboration locks, holds the document lock, does or undoes each action, and fires hooks and
 * listeners. Callers that must block use waitForAction or waitForActionsToFinish, which poll the
 * history and the queue until the work is done or a timeout passes.
 */
package com.t4l.action;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.t4l.Application;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action.ActionContext;
import com.t4l.action.ActionManager.ActionType;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroup.LockMessage;
import com.t4l.collaboration.CollaborationGroup.LockingListener;
import com.t4l.collaboration.CollaborationGroup.LockingMessage;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.debug.Debugger;
import com.t4l.debug.ThreadSafetyMonitor;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AbstractDialog;
import com.t4l.swing.AbstractDialogFactory;
import com.t4l.swing.DialogManager;
import com.t4l.swing.DialogManager.DialogRunnable;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.ScrollablePreview.WorkspaceMode;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.SuspendableTreeModel;
import com.t4l.util.Strings;
import com.t4l.util.concurrent.NamedThreadFactory;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.visual.action.ThumbnailActionListener;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.InflaterInputStream;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ActionHandler {
	public static final String COLLABORATION_LOCK_KEY = "Collaboration.Lock.CollaboratorID"; //$NON-NLS-1$


	/**
	 * Set only through setCollaborationGroup. canUndo, acquireLocks, processActionJob and the
	 * blocking helpers use it without a null check, so a group must be set before they run.
	 */
	CollaborationGroup collaborationGroup;

	/**
	 * Each listener is created once per handler, so setCollaborationGroup can later remove the
	 * same instance it added.
	 */
	CollaborationMessageListener listener = createCollaborationMessageListener();
	CollaborationGroup.LockingListener lockingListener = createCollaborationLockingListener();

	/**
	 * Loop condition of the worker. Setting this to false stops the worker after its current job,
	 * and the remaining jobs stay in pending.
	 */
	private boolean performingActions = true;

	/**
	 * The listeners are detached from the old group before they are attached to the new one, so a
	 * replaced group no longer delivers messages here. Passing the current group returns early,
	 * which keeps the listeners from being registered twice.
	 */
	public void setCollaborationGroup(CollaborationGroup g) {
		if (collaborationGroup == g)
			return;

		if (collaborationGroup != null) {
			collaborationGroup.removeMessageListener(listener);
			collaborationGroup.removeLockingListener(lockingListener);
		}

		if (g != null) {
			g.addMessageListener(listener);
			g.addLockingListener(lockingListener);
		}

		collaborationGroup = g;
	}

	private CollaborationMessageListener createCollaborationMessageListener() {
		return new CollaborationMessageListener() {

			@Override
			public void messageReceived(CollaborationMessage m) {
				handleMessage(m);
			}
		};
	}

	private CollaborationGroup.LockingListener createCollaborationLockingListener() {
		return new CollaborationGroup.LockingListener() {
			@Override
			public void onLockingMessage(LockingMessage lockingMessage) {
				handleLockingMessage(lockingMessage);
			}
		};
	}

	/**
	 * The constructor registers this listener in the handler's own lockingListeners. When a
	 * LockMessage arrives, history invalidates any undo/redo entries that touch the announced
	 * locks for that collaborator. The frame's controls are then refreshed on the event dispatch
	 * thread, so undo/redo availability is updated. Other kinds of locking message are ignored.
	 */
	private LockingListener undoRedoLockingListener = new LockingListener() {
		@Override
		public void onLockingMessage(LockingMessage lockingMessage) {
			if (lockingMessage instanceof LockMessage){
				history.invalidateUndoRedo(Arrays.asList(lockingMessage.getLocks()), lockingMessage.getCollaboratorID(), getActionContext());
				MiscAWT.runInEventDispatchThread(false, new Runnable() {
					
					@Override
					public void run() {
						ApplicationFrame appFrame = getApplicationFrame(getDocumentEditor());
						if (appFrame != null)
							appFrame.updateControls();
					}
				});
			}
		}
	};




	/**
	 * Collaboration messages and locking messages both go through this one thread, so they are
	 * handled one at a time in the order they arrived.
	 */
	ExecutorService messageHandlingExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("ActionHandler.Messages"));

	private void handleLockingMessage(final LockingMessage m) {
		messageHandlingExecutor.execute(new Runnable() {
			@Override
			public void run() {
				dispatchLockingMessage(m);
			}
		});
	}

	/**
	 * An exception from one listener is logged and does not stop delivery to the rest.
	 */
	private void dispatchLockingMessage(LockingMessage m){
		//we can't modify lockingListeners while we're iterating over it
		//so we copy it first
		List<LockingListener> copiedListeners = Lists.newArrayList(lockingListeners);
		for (LockingListener l : copiedListeners) {
			try {
				l.onLockingMessage(m);
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}

	}


	/**
	 * isProcessing is raised by each message task while it runs and by handlePending while a
	 * worker thread exists. Because it is static, it covers every handler in the process.
	 */
	public static boolean isBusy() {
		return isProcessing > 0;
	}

	/**
	 * Counts messages submitted but not yet started. It goes up at submission and down when the
	 * task begins, and a warning is printed once more than 10 are waiting.
	 */
	AtomicInteger messageCount = new AtomicInteger(0);

	static int isProcessing = 0;
	private DocumentEditor document;

	/** The classes a collaborator's action carries: the program's own, the JDK's, text attribute sets and gradient paints. */
	private static final ObjectInputFilter ACTION_CLASSES = ObjectInputFilter.Config.createFilter("com.t4l.**;com.sun.glf.goodies.*;java.**;javax.swing.text.*;!*");

	/**
	 * Runs on the message executor. A joining user invalidates all undo/redo, and a leaving user's
	 * locks are released. A do-action message yields an Action, which perform queues with the
	 * sender as its source. Undo and redo messages queue jobs that act on the sender's history.
	 * Any exception is printed and not rethrown, so the executor thread keeps serving later
	 * messages.
	 */
	private void handleMessage(final CollaborationMessage m) {
		int currentCount = messageCount.incrementAndGet();
		if (currentCount > 10) System.out.println("ActionHandler: put: " + currentCount + " messages queued");

		messageHandlingExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Raised before any work and lowered in finally, so isBusy stays true for this
				// message even if handling throws.
				isProcessing++;
				try {
					int currentCount = messageCount.decrementAndGet();
					if (currentCount > 10) System.out.println("ActionHandler: take: " + currentCount + " messages queued");

					if (Debugger.Mask.DELAY_ACTIONS.isActive()) {
						try {
							Thread.sleep(2000 /* ms */);
						} catch (Exception e) {
							// ignore
						}
					}

					if (m instanceof CollaborationMessage.CollaborationUserMessage) {
						if (m.getMessageType().equals("USER_JOINING")) {
							history.invalidateAllUndoRedo();
						} else if (m.getMessageType().equals("USER_LEAVING")) {
							getCollaborationGroup().releaseLocksOwnedBy(m.getSource());
						}
					}

					if (m instanceof CollaborationActionMessage.CollaborationDoActionMessage) {
						CollaborationActionMessage.CollaborationDoActionMessage actionMessage = (CollaborationActionMessage.CollaborationDoActionMessage) m;
						Object actionData = actionMessage.getAction();
						Action action = null;

						// A payload that is not already an Action is treated as compressed
						// serialized bytes. A payload of any other type fails the cast, and the
						// outer catch prints the error.
						if (actionData instanceof Action) {
							action = (Action) actionData;
						} else {
							byte[] bytes = (byte[]) actionData;

							ObjectInputStream ois = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)));
							// The filter is set before readObject, so every class in the stream is
							// checked against ACTION_CLASSES. If a class is rejected, readObject
							// throws and the outer catch prints the exception.
							ois.setObjectInputFilter(ACTION_CLASSES);

							action = (Action) ois.readObject();
						}

						if (action instanceof AsynchronousAction) {
							AsynchronousAction asyncAction = (AsynchronousAction) action;
							asyncAction.getRequiredResources();
							// Resources are attached only when the message carries some.
							Map<String, Serializable> resources = actionMessage.getPublishedResources();
							if (resources != null)
								asyncAction.attachPublishedResources(resources);
						}

						System.out.println("AH:" + m.getSource() + ":" + action);
						// Queues the action as though the sender had performed it. The sender
						// becomes the job's source, which later decides whether the action counts
						// as local.
						perform(action, m.getSource());
					} else if (m instanceof CollaborationActionMessage) {
						if (CollaborationActionMessage.UNDO_ACTION.equals(m.getMessageType())) {
							System.out.println("UNDO " + m.getSource());
							undo(m.getSource());
						} else if (CollaborationActionMessage.REDO_ACTION.equals(m.getMessageType())) {
							System.out.println("REDO " + m.getSource());
							redo(m.getSource());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isProcessing--;
				}
			}
		});
	}

	/**
	 * One unit of queued work. DO and EXTRA jobs carry their actions from the start. UNDO and REDO
	 * jobs are created without actions and take them from history only when the worker first asks,
	 * so they act on whatever is on top of that source's history at run time, not at queue time.
	 */
	private static class ActionManagerJob {
		private Collection<Action> actions = null;
		private final ActionType type;
		private final Collaborator source;

		public ActionManagerJob(Collection<Action> actions, ActionType type, Collaborator source) {
			if (actions == null)
				throw new IllegalArgumentException("ActionManagerJob cannot be instantiated with null Action");
			this.actions = actions;
			this.type = type;
			this.source = source;
		}

		public ActionManagerJob(ActionType type, Collaborator source) {
			this.type = type;
			this.source = source;
		}
		

		@Override
		public String toString() {
			return "ActionManagerJob[ actions=" + actions + " type=" + type + " source=" + source + "]";
		}

		/**
		 * Synchronized and cached, so shouldRunInsideAWT and processActionJob see the same
		 * collection and history is emptied of those actions only once. For UNDO the actions come
		 * off the done list, and for REDO they come off the undone list, both under the history
		 * monitor. A job built without actions for any other type throws IllegalStateException.
		 */
		public synchronized Collection<Action> getActions(ActionHandlerHistory history) {
			if (actions == null) {
				if (ActionType.UNDO.equals(getType())) {
					synchronized (history) {
						Collection<Action> actionsToUndo = history.getActionsToUndo(source);
						history.removeAll(actionsToUndo, source);
						actions = actionsToUndo;
					}
				} else if (ActionType.REDO.equals(getType())) {
					synchronized (history) {
						Collection<Action> actionsToRedo = history.getActionsToRedo(source);
						history.removeAllUndone(actionsToRedo, source);
						actions = actionsToRedo;
					}
				} else {
					System.err.println("source = "+getSource()+", type = "+getType());
					throw new IllegalStateException();
				}
				if (Debugger.Mask.LOG_ACTIONS.isActive()) {
					System.out.println(actions);
				}
			}
			return actions;
		}

		public ActionType getType() {
			return type;
		}

		public Collaborator getSource() {
			return source;
		}

		/**
		 * A single action that asks for AWT moves the whole job onto the event dispatch thread.
		 * This is usually the first call to getActions, so an undo or redo job takes its actions
		 * from history here.
		 */
		public boolean shouldRunInsideAWT(Action.InitiatingActionContext context, ActionHandlerHistory history) {
			for (Action a : getActions(history)) {
				if (a.shouldRunInsideAWT(context))
					return true;
			}
			return false;
		}

	}

	public void setForcedDirty(boolean newState) {
		history.setForcedDirty(newState);
	}

	public void revertPerformed() {
		history.revertPerformed();
	}

	/**
	 * Listeners are fired by index in the order they were added. add skips duplicates, so each
	 * instance is called once per event.
	 */
	Vector<ActionManagerListener> actionListeners = new Vector<ActionManagerListener>();
	Vector<ActionManagerListener> preActionListeners = new Vector<ActionManagerListener>();
	/**
	 * Keeps insertion order and ignores a listener added twice.
	 */
	LinkedHashSet<LockingListener> lockingListeners = Sets.newLinkedHashSet();
	/**
	 * FIFO queue of jobs. Producers append, the worker removes from the head under this list's
	 * monitor, and waitForActionsToFinish reads it under the same monitor.
	 */
	private final List<ActionManagerJob> pending = Collections.synchronizedList(new LinkedList<ActionManagerJob>());

	/**
	 * Set by the worker while a job runs and cleared in finally. waitForActionsToFinish compares
	 * successive values to tell whether the queue is making progress.
	 */
	private ActionManagerJob executingJob = null;

	/**
	 * Hooks keyed by action ID. LinkedHashMultimap keeps insertion order and stores a given (ID,
	 * hook) pair only once.
	 */
	Multimap<String, ActionHook> actionIDsToActionHooks = LinkedHashMultimap.create();

	public synchronized void addActionHook(Action action, ActionHook hook) {
		actionIDsToActionHooks.put(action.getActionID(), hook);
	}

	public synchronized void removeActionHook(Action action, ActionHook hook) {
		actionIDsToActionHooks.remove(action.getActionID(), hook);
	}

	/**
	 * The hooks are copied to an array before they run, so a hook that adds or removes hooks does
	 * not disturb the iteration. A failing hook is logged and the others still run. The finally
	 * block recurses into a CombinedAction's children: for a combined action of A and B, the hooks
	 * for the combined ID run, then those for A, then those for B.
	 */
	public synchronized void runHooks(ActionContext context, Action action) {
		try {
			Collection<ActionHook> hooks = actionIDsToActionHooks.get(action.getActionID());
			if (hooks == null)
				return;

			ActionHook[] array = hooks.toArray(new ActionHook[hooks.size()]);
			for (ActionHook hook : array) {
				try {
					hook.run(context, action);
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}

		} finally {
			if (action instanceof CombinedAction) {
				CombinedAction combined = (CombinedAction) action;
				Action[] array = combined.getActions();
				for (int a = 0; a < array.length; a++) {
					runHooks(context, array[a]);
				}
			}
		}
	}


	/**
	 * For each changed VisualComponent, walks up through all ancestors and keeps the last
	 * VisualGroup it sees, which is the outermost one. For a component in group G1 inside group
	 * G2, G2's renderer is invalidated and G2 is repainted. Components with no enclosing group are
	 * skipped.
	 */
	private final ActionManagerListener groupHook = new ActionManagerListener() {
		@Override
		public void actionPerformed(ActionManagerEvent e) {
			Action action = e.getSourceAction();
			DocumentNode[] changedObjects = action.getChangedObjects(e.getContext(), false);
			for (int i = 0; i < changedObjects.length; i++) {
				if (!(changedObjects[i] instanceof VisualComponent))
					continue;

				VisualComponent orig = (VisualComponent) changedObjects[i];

				DocumentNode c = orig;
				VisualGroup highestGroup = null;
				while (c != null) {
					c = c.getParent();
					if (c instanceof VisualGroup)
						highestGroup = (VisualGroup) c;
				}

				if (highestGroup == null || highestGroup == orig)
					continue;

				VisualGroup group = highestGroup;

				group.getRenderer().invalidate(group, null, false);
				getDocumentEditor().getRepaintable().repaint(group);
			}
		}
	};

	/**
	 * For each changed node, walks every ancestor up to the root and calls updateChildrenBounds on
	 * each VisualTable it passes. Nested tables are therefore updated from the innermost outward.
	 * It uses no instance state, which is why it can be static.
	 */
	private static ActionManagerListener tableHook = new ActionManagerListener() {
		@Override
		public void actionPerformed(ActionManagerEvent e) {
			Action action = e.getSourceAction();
			DocumentNode[] changedObjects = action.getChangedObjects(e.getContext(), false);
			for (int i = 0; i < changedObjects.length; i++) {
				DocumentNode t = changedObjects[i];

				while (t != null && t.getParent() != null) {
					t = t.getParent();
					if (!(t != null && t instanceof VisualTable))
						continue;

					((VisualTable) t).updateChildrenBounds();
				}
			}
		}
	};

	/**
	 * The order of registration is the firing order: group repaint, then table bounds, then
	 * thumbnails. undoRedoLockingListener joins this handler's lockingListeners and receives group
	 * locking messages through the executor once a group is set.
	 */
	public ActionHandler() {
		addActionListener(groupHook);
		addActionListener(tableHook);
		addLockingListener(undoRedoLockingListener);

		addActionListener(new ThumbnailActionListener());
	}

	/**
	 * Returns the state and ID of whichever action changed most recently: the top done action or
	 * the top undone action, compared by getLastCompleted. For example, a done action completed at
	 * 500 and an undone one at 700 give the undone action's values. A tie also picks the undone
	 * action. With nothing on either list the result is "empty".
	 */
	public String getQueueStateID() {
		Action lastActionDone = this.history.peek();
		Action lastActionUndone = this.history.peekUndo();

		if (lastActionDone == null && lastActionUndone == null) {
			return "empty";
		}
		if (lastActionDone == null) {
			return lastActionUndone.getState() + " " + lastActionUndone.getActionID();
		}
		if (lastActionUndone == null) {
			return lastActionDone.getState() + " " + lastActionDone.getActionID();
		}

		if (lastActionDone.getLastCompleted() > lastActionUndone.getLastCompleted()) {
			return lastActionDone.getState() + " " + lastActionDone.getActionID();
		} else {
			return lastActionUndone.getState() + " " + lastActionUndone.getActionID();
		}
	}

	public void setDocumentEditor(DocumentEditor doc) {
		this.document = doc;
	}

	public DocumentEditor getDocumentEditor() {
		return document;
	}

	public void addActionListener(ActionManagerListener a) {
		if (actionListeners.contains(a))
			return;

		actionListeners.add(a);
	}

	public void removeActionListener(ActionManagerListener a) {
		actionListeners.remove(a);
	}

	public void addLockingListener(LockingListener listener) {
		lockingListeners.add(listener);
	}

	/**
	 * A CombinedAction is flattened recursively, so listeners get one event for each leaf action
	 * and never for the combined action itself. An exception from one listener is printed and the
	 * next listener still runs.
	 */
	private void fireActionListeners(Action a, ActionType eventType, ActionContext context, boolean isSelfAction) {
		if (a instanceof CombinedAction) {
			for (Action inner : ((CombinedAction) a).getActions()) {
				fireActionListeners(inner, eventType, context, isSelfAction);
			}
			return;
		}
		for (int i = 0; i < actionListeners.size(); i++) {
			try {
				ActionManagerListener al = (actionListeners.elementAt(i));
				al.actionPerformed(new ActionManagerEvent(a, eventType, context, isSelfAction));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void addPreActionListener(ActionManagerListener a) {
		if (preActionListeners.contains(a))
			return;

		preActionListeners.add(a);
	}

	/**
	 * Flattens combined actions and isolates failures in the same way as fireActionListeners, but
	 * for the listeners called before an action runs.
	 */
	private void firePreActionListeners(Action a, ActionType eventType, ActionContext context, boolean isSelfAction) {
		if (a instanceof CombinedAction) {
			for (Action inner : ((CombinedAction) a).getActions()) {
				firePreActionListeners(inner, eventType, context, isSelfAction);
			}
			return;
		}

		for (int i = 0; i < preActionListeners.size(); i++) {
			try {
				ActionManagerListener al = (preActionListeners.elementAt(i));
				al.actionPerformed(new ActionManagerEvent(a, eventType, context, isSelfAction));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// not synchronized
	public int getPendingActionCount() {
		return pending.size();
	}

	// not synchronized
	public int getPerformedActionCount() {
		return history.getPerformedActionCount();
	}

	// not synchronized
	public int getUndoneActionCount() {
		return history.getUndoneActionCount();
	}

	/**
	 * Asks only about the local collaborator's own history. A collaboration group must be set.
	 */
	public boolean canUndo() {
		return history.canUndo(this.collaborationGroup.getSelf());
	}

	public boolean canRedo() {
		return history.canRedo(this.collaborationGroup.getSelf());
	}

	public Action peek() {
		return history.peek();
	}

	public Action popSelfAction() {
		return history.pop(getCollaborationGroup().getSelf());
	}

	public Action popUndo() {
		return history.popUndo(getCollaborationGroup().getSelf());
	}

	public boolean removeAction(Action a) {
		return history.remove(a);
	}

	// not synchronized
	public void redo(Collaborator source) {
		if (Debugger.Mask.LOG_ACTIONS.isActive()) {
			System.out.println("redo " + source);
		}
		pending.add(new ActionManagerJob(ActionType.REDO, source));
		this.handlePending();
	}


	/**
	 * While this is above zero, a locking error dialog is already queued or showing, and further
	 * errors are dropped instead of stacking dialogs. The dialog runnable lowers it in finally.
	 */
	private int showingLockingError = 0;

	private void showLockingError(final String key) {
		if (showingLockingError > 0)
			return;

		showingLockingError++;
		DialogManager.showLater(new DialogRunnable() {

			@Override
			public void run(Frame frame) {
				try {
					MessageDialog.showMessageDialog(getDocumentEditor().getRootFrame(), Strings.Get(key));
				} finally {
					showingLockingError--;
				}
			}
		});
	}

	/**
	 * On failure, shows at most one error dialog, logs the transaction and the locks, and returns
	 * false. The caller decides whether to go on.
	 */
	public boolean acquireLocks(long transactionID, Collection<? extends Lock> locks) {

		boolean acquireLocks = collaborationGroup.acquireLocks(transactionID, locks);
		if (acquireLocks) {
			return true;
		}

		showLockingError("ActionHandler.AcquireLocksFailed"); //$NON-NLS-1$
		System.out.println("ActionManager:: acquireLocks failed due to locking by another team member (pre-N): " + transactionID + " " + locks); //$NON-NLS-1$ //$NON-NLS-2$
		return false;

	}

	public boolean releaseLocks(long transactionID, Collection<? extends Lock> locks) {
		boolean releasedLocks = this.collaborationGroup.releaseLocks(transactionID, locks);
		if (releasedLocks)
			return true;

		return false;
	}
	
	/**
	 * Checks the locks held by the local collaborator for the given transaction.
	 */
	public boolean hasLocks(long transactionID, Collection<? extends Lock> locks) {
		return collaborationGroup.hasLocks(collaborationGroup.getSelf().getCollaboratorID(), transactionID, locks);
	}

	/**
	 * Returns false when there is no group or the local collaborator has no ID. Without a
	 * collaboration group, no lock counts as available.
	 */
	public boolean areLocksAvailable(final long transactionID, final Collection<? extends Lock> requiredLocks) {
		if (collaborationGroup == null)
			return false;
		
		Collaborator collaborator = collaborationGroup.getSelf();
		
		String id = collaborator == null ? null : collaborator.getCollaboratorID();
		if (id == null) return false;
		
		return areLocksAvailable(id, transactionID, requiredLocks);
	}
	
	/**
	 * Fails on any conflict with another owner. Every DocumentNodeLock must also name a node that
	 * still exists in the document, whereas other lock types are checked only for conflicts. With
	 * no document loaded the result is false.
	 */
	private boolean areLocksAvailable(String owner, final long transactionID, final Collection<? extends Lock> requiredLocks) {
		if (collaborationGroup.hasConflict(owner, transactionID, requiredLocks)) {
			return false;
		}

		// for a bit of extra security, we also check for the existence of objects
		Document doc = getDocumentEditor().getDocument();
		if (doc == null)
			return false;

		for (DocumentNodeLock lock : Iterables.filter(requiredLocks, DocumentNodeLock.class)) {
			DocumentNode node = doc.getObjectByID(lock.getID());
			if (node == null) {
				System.out.println("ActionHandler:: a requested lock no longer exists: " + lock.getID()); //$NON-NLS-1$
				return false;
			}
		}

		return true;

	}

	/**
	 * Causes the most recent doneAction to be undone.
	 */
	// not synchronized
	public void undo(Collaborator source) {
		if (Debugger.Mask.LOG_ACTIONS.isActive()) {
			System.out.println("undo " + source);
		}
		ActionManagerJob job = new ActionManagerJob(ActionType.UNDO, source);
		pending.add(job);

		this.handlePending();
	}

	/**
	 * Guards isThreadRunning and thread, so at most one worker is started at a time.
	 */
	private final Object threadLock = new Object();
	private boolean isThreadRunning = false;
	private Thread thread;

	// not synchronized
	static int threadCtr = 0;

	/**
	 * Starts a worker if none is running, and is called after every enqueue and on each round of
	 * the waiting loops. isProcessing rises here and falls in the worker's finally, so isBusy
	 * covers the whole life of the worker.
	 */
	protected void handlePending() {
		synchronized (threadLock) {
			if (isThreadRunning == false || thread == null) {
				thread = new Thread(handleActionsRunnable, "AH: runnable-" + (threadCtr++)); //$NON-NLS-1$
				thread.start();

				isThreadRunning = true;

				isProcessing++;
			}
		}
	}

	public void setPerformingActions(boolean performingActions) {
		this.performingActions = performingActions;
	}
	
	
	/**
	 * Loop of the worker thread. It takes the head job and records it as executingJob under the
	 * pending monitor. If any of the job's actions needs AWT, it posts the job to the event thread
	 * and waits; otherwise it runs the job on this thread. The loop ends when pending is empty or
	 * performingActions is false. The finally block clears isThreadRunning under threadLock, so
	 * the next handlePending starts a new thread.
	 */
	private final Runnable handleActionsRunnable = new Runnable() {
		@Override
		public void run() {

			try {
				while (performingActions) {
					ActionManagerJob actionJob = null;

					synchronized (pending) {
						if (pending.size() == 0) {
							return;
						}

						try {
							actionJob = pending.remove((0));
						} catch (NoSuchElementException e) {
							System.err.println("#######");
							System.err.println("size: " + pending.size());
							System.err.println("pending: " + pending);

							ThreadSafetyMonitor.dumpAllThreads();
							throw e;
						}
						executingJob = actionJob;
					}

					try {
						final Action.InitiatingActionContext context = getActionContext();
						if (actionJob.shouldRunInsideAWT(context, history)) {
							Thread currentThread = Thread.currentThread();
							AWTActionRunnable runnable = new AWTActionRunnable(actionJob,currentThread);
							MiscAWT.invokeLater(runnable);

							// Each wait lasts at most 20 ms, so a notify that came before the wait
							// still only costs one short delay. The runnable's notify wakes this
							// thread early.
							while (runnable.isFinished() == false) {
								synchronized (currentThread) {
									try {
										currentThread.wait(20);
									} catch (Exception e) {
										Thread.yield();
									}
								}
							}
						} else {
							processActionJob(actionJob, context);
						}
					} finally {
						executingJob = null;
					}
				}
				return;			
			} finally {
				synchronized (threadLock) {
					isThreadRunning = false;
					isProcessing--;
				}
			} 
		}
	};

	/**
	 * Runs one job on the event dispatch thread for a waiting worker. The stack trace is captured
	 * at creation, so a failure can be reported with where the job was queued. While it runs,
	 * invokingActionInEDT is raised, which makes waitForAction and waitForActionsToFinish throw if
	 * they are called on the event thread instead of blocking it. finished keeps it from running
	 * twice, and it stays true even after a RuntimeException, which is printed and rethrown.
	 */
	class AWTActionRunnable implements Runnable {
		ActionManagerJob job;
		boolean finished = false;
		String stackTrace;
		Thread threadToInterruptOnCompletion;

		public AWTActionRunnable(ActionManagerJob job, Thread threadToInterruptOnCompletion) {
			this.job = job;
			stackTrace = ErrorManager.getStackTrace();
			this.threadToInterruptOnCompletion = threadToInterruptOnCompletion;
		}

		public boolean isFinished() {
			return finished;
		}

		@Override
		public synchronized void run() {
			if (finished)
				return;

			try {
				invokingActionInEDT++;
				Action.InitiatingActionContext context = getActionContext();
				processActionJob(job, context);
			} catch (RuntimeException e) {
				System.err.println("An exception occurred while processing a " + job + ".\n" +
						"This exception occurred in the event dispatch thread, but the following is the " +
						"stack trace from when this action was invoked:\n" + stackTrace);
				throw e;
			} finally {
				invokingActionInEDT--;
				finished = true;
				if (threadToInterruptOnCompletion != null) {
					synchronized (threadToInterruptOnCompletion) {
						threadToInterruptOnCompletion.notify();					
					}
				}
			}

		}
	}


	/**
	 * One shared context instance. getActionContext and newActionContext both refresh it from the
	 * current editor and return the same object, so every caller sees the same fields.
	 */
	Action.InitiatingActionContext actionContext = new Action.InitiatingActionContext();
	/**
	 * IDs of locally buffered DO actions, which are kept out of history. A flushing action clears
	 * bufferedActions but not these IDs, so isActionDone stays true while getCompletedAction
	 * returns null for flushed actions.
	 */
	private Set<String> bufferedActionIDs = Sets.newHashSet();
	private Map<String, Action> bufferedActions = new MapMaker().makeMap();
	/**
	 * Failures of buffered actions by action ID. isActionDone rethrows them wrapped as
	 * ActionErrorException.
	 */
	private Hashtable<String, Throwable> bufferedThrowables = new Hashtable<String, Throwable>();

	/**
	 * Copies the editor's document, selection model and repaintable into the shared context. With
	 * no editor, all three are set to null.
	 */
	public void resetActionContext(boolean forceAll) {
		actionContext.documentEditor = document;
		if (document != null) {
			actionContext.document = document.getDocument();
			actionContext.selectionModel = document.getSelectionModel();
			actionContext.repaintable = document.getRepaintable();
		} else {
			actionContext.document = null;
			actionContext.selectionModel = null;
			actionContext.repaintable = null;
		}
	}

	public Action.InitiatingActionContext newActionContext() {
		resetActionContext(false);
		return actionContext;
	}

	// not synchronized
	public Action.InitiatingActionContext getActionContext() {
		resetActionContext(false);
		return actionContext;
	}

	/**
	 * Follows editor, document, root node and DomDocument in turn. Any missing link makes the
	 * result null.
	 */
	private java.util.concurrent.locks.Lock getDocumentLock() {
		if (this.document == null) return null;

		Document doc = this.document.getDocument();
		if (doc == null) {
			return null;
		}

		DocumentNode rootNode = doc.getRoot();
		if (rootNode == null) return null;

		DomDocument domDoc = rootNode.getDocument();
		if (domDoc == null) return null;

		return domDoc.getDocumentLock();
	}

	private static LocalizedString GENERIC_PROGRESS_DIALOG_DO_TITLE = new LocalizedString.Basic("ActionHandler.genericProgressDoDialogTitle");
	private static LocalizedString GENERIC_PROGRESS_DIALOG_DO_MESSAGE = new LocalizedString.Basic("ActionHandler.genericProgressDoDialogMessage");

	private static LocalizedString GENERIC_PROGRESS_DIALOG_UNDO_TITLE = new LocalizedString.Basic("ActionHandler.genericProgressUndoDialogTitle");
	private static LocalizedString GENERIC_PROGRESS_DIALOG_UNDO_MESSAGE = new LocalizedString.Basic("ActionHandler.genericProgressUndoDialogMessage");

	/**
	 * Threads currently inside processActionJob, as reported by isActive.
	 */
	Set<Thread> activeThreads = new HashSet<Thread>();

	/**
	 * Switches the canvas panel mode only when it differs from the action's mode.
	 */
	private static class SetVCPMode implements Runnable {
		ApplicationFrame<?> appFrame;
		WorkspaceMode actionMode;

		SetVCPMode(ApplicationFrame<?> appFrame, WorkspaceMode actionMode) {
			this.appFrame = appFrame;
			this.actionMode = actionMode;
		}

		@Override
		public void run() {
			if (appFrame.getVisualCanvasPanel().getMode() != actionMode)
				appFrame.getVisualCanvasPanel().setMode(actionMode);
			// What the switch queued for the event thread, such as the Arrow tool's trim, is
			// applied now, before the action's own work. Headless, it has already run.
			if (SwingUtilities.isEventDispatchThread())
				MiscAWT.executeLocalEventDispatchThreadRunnable(100);
		}
	};
	
	@SuppressWarnings("unchecked")
	private void processActionJob(ActionManagerJob actionJob, Action.InitiatingActionContext context) {
		ActionType type = actionJob.getType();

		Collection<Action> actions = actionJob.getActions(history);
		// first, see if the required locks are available
		for (Action action : actions) {
			// -1 is passed as the transaction here, so only the owner's conflicts and the
			// existence of nodes decide availability.
			boolean available = areLocksAvailable(actionJob.getSource().getCollaboratorID(), -1, action.getRequiredLocks(context));
			if (!available) {
				// locks are no longer available
				if (Objects.equal(getCollaborationGroup().getSelf(),actionJob.getSource())){
					String key;
					if (actionJob.getType()==ActionType.UNDO){
						key = "ActionHandler.UndoCancelledDueToLocking";
					}
					else if (actionJob.getType()==ActionType.REDO){
						key = "ActionHandler.RedoCancelledDueToLocking";
					}
					else{
						key = "ActionHandler.ActionCancelledDueToLocking";
					}
					showLockingError(key);
				}
				history.addSkippedActions(actions);
				System.out.println("ActionHandler:: skipping performAction:"+actionJob+" due to locking conflicts");
				return;
			}
		}


		DocumentEditor docEditor = getDocumentEditor();

		ApplicationFrame appFrame = getApplicationFrame(docEditor);

		// add returns false when this thread is already in the set because of a nested call. Only
		// the call that added the thread removes it.
		boolean addedThread = activeThreads.add(Thread.currentThread());

		try {
			for (Action action : actions) {
				boolean isLocalAction = actionJob.getSource().equals(collaborationGroup.getSelf());

				// Buffering and flushing apply only to local DO jobs, so remote, redo and extra
				// jobs always go into history.
				boolean isBufferedAction = isLocalAction && (type == ActionType.DO) && (action.isBufferedLocally());
				boolean isFlushingAction = isLocalAction && (type == ActionType.DO) && action.isFlushingBuffer();

				boolean headless = GraphicsEnvironment.isHeadless();

				java.util.concurrent.locks.Lock lock = this.getDocumentLock();
				if (lock == null) {
					// With no document lock, a private lock stands in, so the lock() and unlock()
					// calls below need no null checks.
					lock = new ReentrantLock();
				}

				// Cleared before the flushing action runs, so earlier buffered actions can no
				// longer be fetched by getCompletedAction.
				if (isFlushingAction) {
					bufferedActions.clear();
				}

				if (Debugger.Mask.LOG_ACTION_PRINT_TREE.isActive()) {
					System.err.println("ActionHandle: before " + action);
					context.document.getRoot().printTree();
				}

				// Tree listeners stay suspended until the do or undo step finishes and are resumed
				// below, before the selection is restored.
				SuspendableTreeModel treeModel = new SuspendableTreeModel(Action.getTreeModel(context));
				treeModel.suspendListeners();

				DocumentNode[] selection = null;

				if (type == ActionType.DO || type == ActionType.REDO || type == ActionType.EXTRA) {
					try {
						// firePreActionListeners catches listener exceptions itself, so lock() is
						// always reached before the unlock in finally.
						firePreActionListeners(action, type, context, isLocalAction);
						lock.lock();

						if (!isBufferedAction) {
							synchronized (this.history) {
								Action lastDone = this.history.peek();

								// If the new action absorbs the last done action, that action
								// leaves history and the merged action's completion time is reset
								// to 0. Other collaborators' undo/redo entries that touch this
								// action are then invalidated.
								if (lastDone !=  null) {
									if (action.concatenate(getActionContext(), lastDone)) {
										action.setLastCompleted(0);
										this.history.remove(lastDone);
									}
								}
							}
							history.invalidateUndoRedo(action, actionJob.getSource().getCollaboratorID(), context);
						}

						// A flushing action skips doAction, the mode switch, selection changes and
						// hooks. It is still recorded and listeners are still fired.
						if (!isFlushingAction) {
							WorkspaceMode actionMode = action.getActionMode();
							// The mode switch applies only to local, non-transparent actions with
							// a frame. invokeAndWait makes the mode current before doAction runs,
							// and a failed switch is logged while the action goes ahead.
							if (isLocalAction && appFrame != null && actionMode != null) {
								if (!action.isTransparent()) {
									try {
										MiscAWT.invokeAndWait(new SetVCPMode(appFrame, actionMode));
									} catch (Throwable t) {
										ErrorManager.println(t);
									}
								}
							}

							TaskDescription taskDescription = getTaskDescription(appFrame, true);
							try {
								action.doAction(context, taskDescription);
							} finally {
								taskDescription.finish();
							}

							// Only the originator's selection follows the action. Remote actions
							// leave the local selection alone.
							if (isLocalAction) {
								DocumentNode[] postSelection = action.getSelectionAfterAction(context);
								resetSelection(context, postSelection);
								selection = postSelection;
							}

							runHooks(context, action);

						}

						if (!isBufferedAction) {
							// A second merge attempt, against whatever is now on top of history,
							// before this action is added.
							if (type==ActionType.DO || type==ActionType.REDO) {
								Action a = peek();
								if (a != null) {
									if (action.concatenate(context, a)) {
										history.remove(a);
									}
								}
							}

							history.add(action, actionJob.getSource(), context);
						}
						else {
							this.bufferedActionIDs.add(action.getActionID());
							this.bufferedActions.put(action.getActionID(), action);
						}

						fireActionListeners(action, type, context, isLocalAction);
					} catch (Exception e) {
						if (!isBufferedAction) {
							history.addActionWithError(action, e);
						} else {
							bufferedThrowables.put(action.getActionID(), e);
						}						
						ErrorManager.println(e);
						TaskDescription taskDescription = getTaskDescription(appFrame, false);
						try {
							action.undoAction(context, taskDescription);

							if (isLocalAction) {
								resetSelection(context, action.getSelectionBeforeAction(context));
								selection = action.getSelectionBeforeAction(context);
							}

							runHooks(context, action);
						} catch (Exception e2) {
							if (e.getClass().equals(e2.getClass())) {
								System.err.println("AH: undoing " + action.getClass().getName() + " failed with the same type of exception");
							} else {
								ErrorManager.println(e2);
							}
						} finally {
							taskDescription.finish();
						}

						String msg = e.getLocalizedMessage();
						if (msg == null || msg.length() <= 0 || e instanceof TechnicalException) {
							msg = Strings.Get("ActionManager.ActionError"); //$NON-NLS-1$
						}

						if (!(e instanceof ConstraintsException) && !(e instanceof UserCancelledException)) {
							UserFriendlyException newException = new UserFriendlyException(Strings
									.Get("ActionManager.ActionErrorLabel") //$NON-NLS-1$
									+ " " + msg); //$NON-NLS-1$
							newException.initCause(e);
							ErrorManager.catchError(this, newException);
						}
					} finally {
						lock.unlock();
					}
				} else if (type != ActionType.UNDO) {
					// Any type outside DO, REDO, EXTRA and UNDO throws here. The exception escapes
					// the job, and the tree listeners stay suspended.
					throw new IllegalArgumentException(Strings.Get("ActionManager.UnrecognizedActionError") + type);
				} else {

					// Undo path. It invalidates related undo/redo entries, undoes the action,
					// restores the earlier selection for local jobs, runs hooks and switches mode
					// when there is a display. It then records the action as undone and fires
					// listeners. On failure the action is done again to restore the document, and
					// the error is shown to the user.
					try {
						firePreActionListeners(action, type, context, isLocalAction);
						lock.lock();
						history.invalidateUndoRedo(action, actionJob.getSource().getCollaboratorID(), context);

						TaskDescription taskDescription = getTaskDescription(appFrame, false);
						try {
							action.undoAction(context, taskDescription);
						} finally {
							taskDescription.finish();
						}

						if (isLocalAction) {
							resetSelection(context, action.getSelectionBeforeAction(context));
							selection = action.getSelectionBeforeAction(context);
						}

						runHooks(context, action);
						WorkspaceMode actionMode = action.getActionMode();
						if (isLocalAction && docEditor != null && !headless
								&& docEditor.getRootFrame() instanceof ApplicationFrame && actionMode != null) {
							try {
								MiscAWT.invokeAndWait(new SetVCPMode(appFrame, actionMode));
							} catch (Throwable t) {
								ErrorManager.println(t);
							}
						}
						history.addUndone(action, actionJob.getSource(), context);
						fireActionListeners(action, type, context, isLocalAction);

					} catch (Exception e) {
						ErrorManager.println(e);

						TaskDescription taskDescription = getTaskDescription(appFrame, true);
						try {
							action.doAction(context, null);

							if (isLocalAction) {
								resetSelection(context, action.getSelectionBeforeAction(context));
								selection = action.getSelectionAfterAction(context);
							}

							runHooks(context, action);
						} catch (Exception e2) {
							ErrorManager.println(e2);
						} finally {
							taskDescription.finish();
						}

						UserFriendlyException newException = new UserFriendlyException(Strings
								.Get("ActionManager.UndoActionError") + " " + e.getMessage());
						newException.initCause(e);
						ErrorManager.catchError(this, newException);
					} finally {
						lock.unlock();
					}
				}
				treeModel.resumeListeners();

				if (selection != null)
					resetSelection(context, selection);
			}

			synchronized (pending) {
				pending.remove(actionJob);
			}
		} finally {
			// Removes the thread only if this call added it, so an outer call still sees its
			// thread as active.
			if (addedThread)
				activeThreads.remove(Thread.currentThread());
		}

		if (Debugger.Mask.LOG_ACTION_PRINT_TREE.isActive()) {
			System.err.println("ActionHandler: after " + actions);
			context.document.getRoot().printTree();
		}
	}

	/**
	 * On the event thread, or with no frame, a plain TaskDescription is used. Otherwise the frame
	 * creates one. Either way it is indeterminate and cannot be cancelled, and the title and note
	 * come from the do or undo strings.
	 */
	private TaskDescription getTaskDescription(ApplicationFrame appFrame, boolean doAction) {
		TaskDescription taskDescription;

		if (SwingUtilities.isEventDispatchThread() || appFrame == null) {
			taskDescription = new TaskDescription();
		} else {
			taskDescription = appFrame.createTaskDescription(GENERIC_PROGRESS_DIALOG_DO_MESSAGE.getLocalizedText(),
					GENERIC_PROGRESS_DIALOG_DO_TITLE.getLocalizedText());
		}

		taskDescription.setCancellable(false);
		taskDescription.setIndeterminate(true);
		if (doAction) {
			taskDescription.setTitle(GENERIC_PROGRESS_DIALOG_DO_TITLE.getLocalizedText());
			taskDescription.setNote(GENERIC_PROGRESS_DIALOG_DO_MESSAGE.getLocalizedText());
		} else {
			taskDescription.setTitle(GENERIC_PROGRESS_DIALOG_UNDO_TITLE.getLocalizedText());
			taskDescription.setNote(GENERIC_PROGRESS_DIALOG_UNDO_MESSAGE.getLocalizedText());
		}
		return taskDescription;
	}

	@SuppressWarnings("rawtypes")
	private ApplicationFrame getApplicationFrame(DocumentEditor docEditor) {
		ApplicationFrame appFrame = null;
		if (docEditor != null && !GraphicsEnvironment.isHeadless()) {
			if (docEditor.getRootFrame() instanceof ApplicationFrame) {
				appFrame = (ApplicationFrame) docEditor.getRootFrame();
			}
		}
		return appFrame;
	}

	/**
	 * Reduces the selection to nodes that are not children of other selected nodes and drops nulls
	 * before setting it. If no leading selection is left, the first remaining node becomes the
	 * lead.
	 */
	private void resetSelection(Action.InitiatingActionContext context, DocumentNode[] postSelection) {
		postSelection = DocumentNodeUtils.isolateChildrenInDocument(postSelection);
		postSelection = cleanSelection(postSelection);

		context.getSelectionModel().setSelection(postSelection);

		if ((postSelection.length > 0) && (context.getSelectionModel().getLeadingSelection() == null)) {
			context.getSelectionModel().setLeadingSelection(postSelection[0]);
		}
	}

	/**
	 * Holds the done, undone, skipped and failed actions. Compound updates synchronize on this
	 * object.
	 */
	ActionHandlerHistory history = new ActionHandlerHistory();


	public void savePerformed() {
		history.savePerformed();
	}


	/**@return Returns whether the data in the undoableEdit is different from that in the underlying document*/
	public boolean isDirty() {
		return history.isDirty();
	}

	/**
	 * Clears history and queued jobs. A job already taken by the worker still runs to completion.
	 */
	public void reset() {
		history.reset();

		synchronized (pending) {
			pending.clear();
		}
	}

	Object waitingLock = new Object();

	/**
	 * Raised while AWTActionRunnable runs a job, so waiting on the event thread is refused instead
	 * of blocking the thread the job needs.
	 */
	private int invokingActionInEDT = 0;

	/**
	 * First waits out a paused group or a busy document. It then polls every 20 ms until nothing
	 * is pending or executing. The timeout, action.timeout with a default of 10 000 ms, restarts
	 * whenever executingJob changes, so a long queue of short jobs never times out, but one job
	 * running longer than the limit does. Each round calls handlePending so a queued job gets a
	 * worker, and on the event thread it runs queued event work locally so AWT jobs can finish.
	 */
	public void waitForActionsToFinish() {
		boolean isEDT = SwingUtilities.isEventDispatchThread();

		if (isEDT) {
			if (invokingActionInEDT > 0) {
				throw new TechnicalException("recursive blocking error");
			}
		}

		long maxWait = PreferenceManager.roaming.getLong("action.timeout", 10 * 1000); //$NON-NLS-1$
		long startTime = System.currentTimeMillis();
		ActionManagerJob lastExecutingJob = executingJob;

		blockWhileQueueInactive(null);

		while (true) {
			synchronized (pending) {
				if (pending.size() == 0 && executingJob == null) {
					break;
				}

				long time = System.currentTimeMillis();

				if (executingJob == lastExecutingJob) {
					if (time - startTime > maxWait) {
						throw new TechnicalException("timeout after " + (time - startTime) + " ms");
					}
				} else {
					startTime = System.currentTimeMillis();
				}

				lastExecutingJob = executingJob;
			}

			handlePending();
			if (isEDT) {
				MiscAWT.executeLocalEventDispatchThreadRunnable(100);
			}

			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}

	}

	/**
	 * State used only by logAction: the last class name logged, a number for each editor, and the
	 * time the class was loaded, from which elapsed times are measured.
	 */
	static String lastName = ""; //$NON-NLS-1$
	static Hashtable<DocumentEditor, Integer> editorTable = new Hashtable<DocumentEditor, Integer>();
	static int editorCtr = 1;
	static long startingTime = System.currentTimeMillis();


	/**
	 * Returns as soon as the job is queued; use waitForAction to block. A non-transparent action
	 * becomes a DO job and calls history.clearUndo for its source at queue time. A transparent
	 * action becomes an EXTRA job, which skips that call and the mode switch.
	 */
	protected void perform(Action action, Collaborator source) throws LockedException {

		DocumentEditor docEditor = getDocumentEditor();

		if (Debugger.Mask.LOG_ACTIONS.isActive()) {
			logAction(action, docEditor);
		}

		if (!action.isTransparent()) {
			pending.add(new ActionManagerJob(Lists.newArrayList(action), ActionType.DO, source));
			history.clearUndo(source);
		} else {
			pending.add(new ActionManagerJob(Lists.newArrayList(action), ActionType.EXTRA, source));
		}

		this.handlePending();

	}

	/**
	 * Prints only when the simple class name differs from the last one printed, so a run of
	 * actions of the same type logs once. The memory figure is used memory in hundredths of a
	 * percent: 25 MB free of 100 MB gives 10000 - 2500 = 7500, printed as 75.0%. The elapsed time
	 * 3 725 000 ms gives s = 3725, min = 62, s = 5, hr = 1 and min = 2, printed as 1:2:5.
	 */
	private void logAction(Action action, DocumentEditor docEditor) {
		Integer i = editorTable.get(docEditor);
		if (i == null) {
			i = new Integer(editorCtr++);
			editorTable.put(docEditor, i);
		}

		String name = action.getClass().getName();
		if (name.indexOf(".") != -1)
			name = name.substring(name.lastIndexOf(".") + 1);

		if (!name.equals(lastName)) {
			lastName = name;

			long fraction = 10000 - 10000 * Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory();

			long ms = System.currentTimeMillis() - startingTime;
			long s = ms / 1000;
			long min = s / 60;
			s -= (min * 60);
			long hr = min / 60;
			min -= (hr * 60);

			String time = hr + ":" + min + ":" + s;

			System.out.println("doc: " + i + " action: " + name + " at " + (fraction / 100.0f) + "% of "
					+ Runtime.getRuntime().totalMemory() + " at " + time + " // " + action);

			// print out details of a combined action
			if (action instanceof CombinedAction) {
				Action[] actions = ((CombinedAction) action).getActions();

				for (int a = 0; a < actions.length; a++) {
					System.out.println("\t" + (a + 1) + ".  " + actions[a].getClass().getName());
				}

			}
		}
	}

	public CollaborationGroup getCollaborationGroup() {
		return collaborationGroup;
	}

	/**
	 * Counts the non-null entries, then copies them in order, so [a, null, b] becomes [a, b]. A
	 * null array is returned as null.
	 */
	private DocumentNode[] cleanSelection(DocumentNode[] selection) {
		if (selection == null)
			return null;

		int ctr = 0;
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] == null)
				continue;
			else
				ctr++;
		}

		DocumentNode[] newSelection = new DocumentNode[ctr];

		ctr = 0;
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] != null) {
				newSelection[ctr++] = selection[i];
			}
		}

		return newSelection;
	}

	/**
	 * True while the group is paused or the document lock cannot be taken at once.
	 */
	private boolean isQueueInactive() {
		return collaborationGroup.isPaused() || documentLockIsBusy();
	}

	private int blockingDialogVisible = 0;

	/**
	 * Returns at once for a local group or an active queue. Off the event thread, or while a
	 * blocking dialog is already up, it polls in place. On the event thread it shows a dialog,
	 * reopening it while the queue stays inactive, and a separate thread polls and hides the
	 * dialog when the wait ends. The limit is action.timeout.pausedGroup with a default of 120 000
	 * ms, and a timeout in that thread is rethrown here as a TechnicalException.
	 */
	private void blockWhileQueueInactive(final String id) {
		if (collaborationGroup.isLocal()) {
			return;
		}

		if (!isQueueInactive())
			return;

		final boolean isEDT = SwingUtilities.isEventDispatchThread();

		Runnable blocker = new Runnable() {
			@Override
			public void run() {
				long maxPauseWait = PreferenceManager.roaming.getLong("action.timeout.pausedGroup", 1000 * 60 * 2);
				long pauseStartTime = System.currentTimeMillis();

				while (isQueueInactive()) {
					long time = System.currentTimeMillis();
					if (time - pauseStartTime > maxPauseWait) {
						if (id != null) {
							throw new TechnicalException("action timed out (paused) after " + (time - pauseStartTime) + " ms: " + id);
						} else {
							throw new TechnicalException("action timed out (paused) after " + (time - pauseStartTime) + " ms");
						}
					}

					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		};

		// A second call made while the dialog is showing waits in place instead of opening another
		// dialog.
		if (!isEDT || blockingDialogVisible > 0) {
			blocker.run();
			return;
		}

		final Throwable[] blockingException = new Throwable[] { null };

		Window window = WindowManager.getForemostWindow();
		final AbstractDialog dialog = AbstractDialogFactory.getGlobal().createDialog(window);

		Thread dismissThread = new Thread() {
			@Override
			public void run() {
				try {
					blocker.run();
				} catch (Throwable t) {
					blockingException[0] = t;
					return;
				} finally {
					MiscAWT.invokeLater(new Runnable() {
						@Override
						public void run() {
							dialog.setVisible(false);
						}
					});
				}
			}
		};

		dialog.setTitle(Strings.Get("ActionHandler.blockingDialog.title"));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);

		dialog.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(10, 10, 10, 10);
		JComponent pane = QDialog.createContentPanel(null, Strings.Get("ActionHandler.blockingDialog.label", Application.getApplicationName()), null, true);
		dialog.getContentPane().add(pane, c);
		c.gridy++;
		c.insets.top = 4;
		dialog.getContentPane().add(progressBar, c);
		dialog.setResizable(false);

		dialog.pack();
		dialog.setLocationRelativeTo(null);

		dismissThread.start();

		blockingDialogVisible++;
		try {
			while (isQueueInactive() && blockingException[0] == null) {
				dialog.setVisible(true);
			}

			if (blockingException[0] != null) {
				TechnicalException e = new TechnicalException(blockingException[0].getMessage());
				e.initCause(blockingException[0]);
				throw e;
			}
		} finally {
			blockingDialogVisible--;
		}

	}

	/**
	 * A null or empty ID returns null. The limit is action.timeout plus any positive
	 * additionalTimeout: with the defaults, 10 000 + 5 000 gives 15 000 ms. If the action failed,
	 * isActionDone throws ActionErrorException out of the loop. On the event thread each round
	 * also drives handlePending and local event work. The result is null for skipped or flushed
	 * actions.
	 */
	public Action waitForAction(final String actionID, long additionalTimeout) throws ActionErrorException {
		if (actionID == null || "".equals(actionID)) {
			return null;
		}

		if (isActionDone(actionID)) {
			return getCompletedAction(actionID);
		}

		//if we are on the event dispatch thread, then it's OK to do other things
		boolean isEDT = SwingUtilities.isEventDispatchThread();

		//if we're trying to recursively invoke an action within the EDT
		if (isEDT) {
			if (invokingActionInEDT > 0) {
				throw new TechnicalException("recursive blocking error");
			}
		}

		blockWhileQueueInactive(actionID);
		
		long maxWait = PreferenceManager.roaming.getLong("action.timeout", 10 * 1000); //$NON-NLS-1$
		if (additionalTimeout > 0) {
			maxWait += additionalTimeout;
		}
		
		long startTime = System.currentTimeMillis();

		while (!isActionDone(actionID)) {
			long time = System.currentTimeMillis();
			if (time - startTime > maxWait) {
				throw new TechnicalException("action timed out after " + (time - startTime) + " ms: " + actionID);
			}

			// This doesn't execute the event dispatch thread, it executes it locally within this
			// thread
			// We have to do this, because otherwise, there's a chance that the event dispatch
			// thread will get blocked
			// here, waiting for something that happens in the event dispatch thread
			if (isEDT) {
				handlePending();
				MiscAWT.executeLocalEventDispatchThreadRunnable(100 /* ms */);
			}

			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return getCompletedAction(actionID);
	}

	/**
	 * Looks in history first, then among buffered actions. A skipped action, or a flushed buffered
	 * one, gives null.
	 */
	private Action getCompletedAction(String actionID) {
		//try to get it from the history
		if (history.isActionDone(actionID))
			return history.getAction(actionID);
		else if (bufferedActionIDs.contains(actionID))
			return bufferedActions.get(actionID);
		else 
			return null;
	}

	/**
	 * Tries the lock and releases it at once. With no document lock, the document counts as not
	 * busy.
	 */
	private boolean documentLockIsBusy() {
		boolean acquired = false;
		try {
			java.util.concurrent.locks.Lock documentLock = getDocumentLock();
			if (documentLock == null) {
				return false;
			}
			acquired = documentLock.tryLock();
		} finally {
			if (acquired) {
				this.getDocumentLock().unlock();
			}
		}

		return !acquired;
	}

	/**
	 * Wraps the failure recorded for an action, for callers of isActionDone and waitForAction.
	 */
	public static class ActionErrorException extends Exception {

		private static final long serialVersionUID = 1L;

		public ActionErrorException(Throwable t) {
			super(t);
		}
	}

	/**
	 * A buffered action or one in history counts as done. Otherwise a recorded failure, taken from
	 * the buffered errors first and then from history, is thrown. A skipped action also counts as
	 * done, and anything else is still pending.
	 */
	public boolean isActionDone(String actionID) throws ActionErrorException {
		if (bufferedActionIDs.contains(actionID)) {
			return true;
		} else if (history.isActionDone(actionID)) {
			return true;
		} else {
			Throwable t = this.bufferedThrowables.get(actionID);

			if (t == null) {
				t = this.history.getErrorForAction(actionID);
			}
			
			if (t != null) {
				ActionErrorException e = new ActionErrorException(t);
				throw e;
			} else if (history.isSkippedAction(actionID)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * The executor is shut down only after close returns. A CollaborationException from close is
	 * logged and not thrown.
	 */
	public void release() {
		try {
			getCollaborationGroup().close();
			this.messageHandlingExecutor.shutdown();
		} catch (CollaborationException e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * True only while the thread is inside processActionJob.
	 */
	public boolean isActive(Thread thread) {
		return this.activeThreads.contains(thread);
	}

	public Action[] getRecentActions() {
		return history.getActions();
	}

}
