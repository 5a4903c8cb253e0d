package com.t4l.action;

import com.t4l.TechnicalException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.tree.DocumentNode;
import com.t4l.window.WindowManager;

import java.awt.GraphicsEnvironment;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimerTask;

/**
 * The Action Manager is responsible for reversable operations on objects. Currently adding and removing elements from the frame is an action, but so is dragging
 * and resizing elements within a frame.
 * 
 * This is the external interface to this class. 
 * Internal work is done by ActionDispatcher and ActionHandler
 */
public class ActionManager {

	public static enum ActionType {
		DO, UNDO, REDO, EXTRA
	}

	final ActionHandler handler = new ActionHandler();
	final ActionDispatcher dispatcher = new ActionDispatcher();

	public String getQueueStateID() {
		return handler.getQueueStateID();
	}
	
	public CollaborationGroup getCollaborationGroup() {
		return handler.getCollaborationGroup();
	}

	public void addActionHook(Action a, ActionHook hook) {
		this.handler.addActionHook(a, hook);
	}

	public void removeActionHook(Action a, ActionHook hook) {
		this.handler.removeActionHook(a, hook);
	}

	public void addActionHook(Action a, final Runnable runnable) {
		addActionHook(a, new ActionHook() {
				public void run(Action.ActionContext context, Action action) {
					runnable.run();
				}
			});
	}
	
	public void runHooks(Action.ActionContext context, Action a) {
		this.handler.runHooks(context, a);
	}
	/**** Action Context **/
	public void setCollaborationGroup(CollaborationGroup cGroup) {
		this.handler.setCollaborationGroup(cGroup);
		this.dispatcher.setCollaborationGroup(cGroup);
	}

	public Action popSelfAction() {
		return this.handler.popSelfAction();
	}

	public Action.InitiatingActionContext newActionContext() {
		return this.handler.newActionContext();
	}

	public Action.InitiatingActionContext getActionContext() {
		return this.handler.getActionContext();
	}

	/**
	 * Any locally buffered action is flushed to the dispatcher first, so redo acts on a history
	 * that already includes it. Checked exceptions come back wrapped in RuntimeException.
	 */
	public boolean redo() {
		try {
			flushBufferedAction();
			return dispatcher.redo();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean removeAction(Action a) {
		return handler.removeAction(a);
	}

	public void reset() {
		handler.reset();
	}
	
	public void revertPerformed() {
		this.handler.revertPerformed();
	}

	public void savePerformed() {
		this.handler.savePerformed();
	}
	
	/**
	 * The document callback is used so the action handler can mark the document
	 * as dirty or clean.
	 * 
	 * @param doc
	 */
	public void setDocumentEditor(DocumentEditor doc) {
		handler.setDocumentEditor(doc);
	}

	/**
	 * toggles on or off the forced dirty state of the document that this action
	 * manager is controlling.
	 * 
	 * @param newState
	 */
	public void setForcedDirty(boolean newState) {
		handler.setForcedDirty(newState);
	}

	public String toString() {
		return handler.toString();
	}

	/**
	 * The buffered action is flushed before undoing, so undo reverses it as a normal entry.
	 * Without the flush, the undo would skip over it.
	 */
	public void undo() {
		try {
			flushBufferedAction();
			dispatcher.undo();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Deprecated
	public void waitForActionsToFinish() {
		handler.waitForActionsToFinish();
	}

	/**
	 * @param actionID
	 * @return
	 * @throws ActionHandler.ActionErrorException
	 *             Thrown if the action failed, and contains a reference to the
	 *             action.
	 */
	public boolean isActionDone(String actionID) throws ActionHandler.ActionErrorException {
		return handler.isActionDone(actionID);
	}

	/**
	 * While this is false, perform() only adds to queuedActions. setPerformingActions(true)
	 * replays the queue in order.
	 */
	private boolean performingActions = true;
	private List<Action> queuedActions = new ArrayList<Action>();
	
	/**
	 * Blocks until a specific action is complete.
	 * 
	 * @param actionID
	 * @throws ActionHandler.ActionErrorException
	 *             Thrown if the action failed, and contains a reference to the
	 *             action.
	 * @return
	 */
	public Action waitForAction(String actionID) throws ActionHandler.ActionErrorException {
		// Waiting with no timeout while actions are only being queued would never return, so this
		// throws instead. The timed overload does not make this check.
		if(!this.performingActions) throw new TechnicalException();
		return handler.waitForAction(actionID, -1);
	}

	public Action waitForAction(String actionID, long timeout) throws ActionHandler.ActionErrorException {
		return handler.waitForAction(actionID, timeout);
	}

	public DocumentEditor getDocumentEditor() {
		return handler.getDocumentEditor();
	}

	public int getPendingActionCount() {
		return (this.handler.getPendingActionCount());
	}

	public int getPerformedActionCount() {
		return (this.handler.getPerformedActionCount());
	}

	public int getUndoneActionCount() {
		return (this.handler.getUndoneActionCount());
	}

	public boolean isDirty() {
		return (this.handler.isDirty());
	}

	/**
	 * @return null if there are not actions that are eligible to be done or
	 *         redone.
	 */
	public Action peek() {
		return handler.peek();
	}

	/**
	 * The action mode is copied from the visual canvas only when a non-headless ApplicationFrame
	 * exists and no mode is set yet. A failure there is logged and does not stop the action.
	 * Buffered actions stay local. Any other action first flushes the buffer, so the order of
	 * submission is kept.
	 */
	public void perform(Action action) throws LockedException {
		if(!this.performingActions){
			this.queuedActions.add(action);
			return;
		}
		
		try {
			DocumentEditor docEditor= this.getDocumentEditor();
			boolean headless = GraphicsEnvironment.isHeadless();
			if(docEditor!= null && !headless && docEditor.getRootFrame() instanceof ApplicationFrame && action.getActionMode() == null) {
				try { action.setActionMode(docEditor.getRootFrame().getVisualCanvasPanel().getMode()); }
				catch(Throwable t) { ErrorManager.println(t); }
			}
			if(Debugger.Mask.DISABLE_ACTION_BUFFERING.isActive()){
				action.setBufferedLocally(false);
			}
			if(action.isBufferedLocally()) {
				this.bufferAction(action);
			}
			else{
				flushBufferedAction();
				if(Debugger.isDebugging()) System.out.println("ActionManager:: submitting for " + action.getActionID());
				this.dispatcher.perform(action, docEditor);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The default is 50. The static block refreshes it from the roaming preferences when the
	 * undo-limit key changes, or when the event or its property name is null. The listener is
	 * called once with null to load the starting value.
	 */
	public static long undoLimit = 50L;
	static {
		if(PreferenceManager.roaming != null) {
			PropertyChangeListener listener = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						String name = evt == null ? null : evt.getPropertyName();
						if(name == null || name.equals(UndoLimitPreference.prefKey))
							undoLimit = PreferenceManager.roaming.getLong(UndoLimitPreference.prefKey, 50L);
					}
				};
			listener.propertyChange(null);
			PreferenceManager.roaming.addPropertyChangeListener(listener);
		}
	}

	/**
	 * At most one action is buffered at a time. It is cleared by flushBufferedAction even when
	 * dispatching fails.
	 */
	Action bufferedAction;

	public void addActionListener(ActionManagerListener a) {
		handler.addActionListener(a);
	}

	public void removeActionListener(ActionManagerListener a) {
		handler.removeActionListener(a);
	}

	public void addLockingListener(CollaborationGroup.LockingListener a) {
		handler.addLockingListener(a);
	}

	/**
	 * Listeners added here are executed before the action is executed. GUI
	 * elements use this to notify the user that they should not interact with
	 * the document.
	 * 
	 * @param a
	 */
	public void addPreActionListener(ActionManagerListener a) {
		handler.addPreActionListener(a);
	}

	public boolean canRedo() {
		return handler.canRedo();
	}

	public boolean canUndo() {
		return handler.canUndo();
	}

	/**
	 * Schedules gc and finalization on a background task so the UI thread is not blocked. Nothing
	 * is scheduled while the application is quitting.
	 */
	public static void cleanMemory() {
		TimerTask cleanMemory = new TimerTask() {
			@Override
			public void run() {
				System.out.println("ActionManager running gc");
				long start = System.currentTimeMillis();
				System.gc();
				System.runFinalization();
				System.out.println("cleanMemory: " + (System.currentTimeMillis() - start) + "ms");
			}
		};
		// generating a gc from a thread lowers pain of a blocked ui
		if(!WindowManager.isTryingToQuit()) BackgroundRunnableScheduler.scheduleTimedRunnable(cleanMemory, 1, false);
	}

	public void release() {
		this.dispatcher.release();
		this.handler.release();
	}

	public ActionManager(CollaborationGroup cGroup) {
		this.setCollaborationGroup(cGroup);
	}

	/**
	 * Program wide lock allocation.
	 * 
	 * @param locks
	 * @return true if all locks were acquired. Otherwise it returns false and no
	 *         locks were acquired.
	 */
	public boolean acquireLocks(long transactionID, Collection<? extends Lock> locks) {
		return handler.acquireLocks(transactionID, locks);
	}

	public boolean releaseLocks(long transactionID, Collection<? extends Lock> locks) {
		return handler.releaseLocks(transactionID, locks);
	}

	public boolean areLocksAvailable(long lockID, Collection<? extends Lock> locks) {
		return handler.areLocksAvailable(lockID, locks);
	}
	
	/**
	 * The check uses a freshly generated transaction ID, so it asks whether other transactions
	 * hold these locks.
	 */
	public boolean areLocksAvailable(DocumentNode[] nodes) {
		Collection<? extends Lock> locks = DocumentNodeLock.lockProperties(nodes);
		long transactionID = Action.ActionIDGenerator.nextLong();
		return areLocksAvailable(transactionID, locks);
	}

	public boolean hasLocks(long lockID, Collection<? extends Lock> locks) {
		return handler.hasLocks(lockID, locks);
	}

	/**
	 * When false all actions added will be placed in a queue and will NOT be executed
	 * automatically.  When true the queue is executed.
	 * @param performingActions
	 */
	public void setPerformingActions(boolean performingActions) {
		this.performingActions = performingActions;
		this.handler.setPerformingActions(performingActions);
		// Each queued action is passed back through perform(). A LockedException is printed and
		// that action is skipped, and the queue is cleared in every case.
		if(performingActions) {
			for(Action queuedAction: this.queuedActions) {
				try { this.perform(queuedAction); }
				catch(LockedException le) { System.err.println(le); }
				catch(RuntimeException re) {
					if(!(re.getCause() instanceof LockedException)) throw re;
					System.err.println(re.getCause());
				}
			}
			this.queuedActions.clear();
		}
	}

	/**
	 * The action is performed locally and waited on. The earlier buffered action is dispatched
	 * only when this one cannot concatenate with it. Either way, this one replaces it as the
	 * buffered action.
	 */
	protected void bufferAction(Action action) throws Exception {
		this.handler.perform(action, dispatcher.collaborationGroup.getSelf());
		this.waitForAction(action.getActionID());

		/* flush the previous buffered action unless this one concatenates with it */
		if(this.bufferedAction == null || action.concatenate(getActionContext(), this.bufferedAction)) { }
		else {
			flushBufferedAction();
		}
		this.bufferedAction = action;
	}

	/**
	 * Clearing the buffered flag and setting the flushing flag mark the action as an
	 * already-applied local action now being submitted.
	 */
	public void flushBufferedAction() throws Exception {
		if(this.bufferedAction == null) return;
		try {
			this.bufferedAction.setBufferedLocally(false);
			this.bufferedAction.setFlushingBuffer(true);
			this.dispatcher.perform(this.bufferedAction, getDocumentEditor());
		}
		finally { this.bufferedAction = null; }
	}

	public boolean isActive(Thread thread) {
		return this.handler.isActive(thread);
	}
	
	public Action[] getRecentActions() {
		return this.handler.getRecentActions();
	}
}
