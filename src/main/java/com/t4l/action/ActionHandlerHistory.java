package com.t4l.action;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.locking.Lock;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Contains information about actions that have been performed, undone, skipped, and errored out.
 */
public final class ActionHandlerHistory {
    /**
     * Unwraps a ticket into its action, for returning views of ticket lists as actions.
     */
    private static final class ActionTicketToAction implements Function<ActionTicket, Action> {
        public Action apply(ActionTicket ticket) {
            return ticket.action;
        }
    }

    /**
     * Rebuilds tickets for one collaborator so that equals matches the tickets stored by add or
     * addUndone.
     */
    private static final class ActionTicketGenerator implements Function<Action, ActionTicket> {
        private final Collaborator source;

        private ActionTicketGenerator(Collaborator source) {
            this.source = source;
        }

        public ActionTicket apply(Action action) {
            return new ActionTicket(action, source);
        }
    }

    /**
     * Matches on action ID alone, ignoring the source; throws if the filter ID is null.
     */
    private static final class ActionIDFilter implements Predicate<ActionTicket> {
        private final String id;

        public ActionIDFilter(String id) {
            this.id = id;
        }

        public boolean apply(ActionTicket ticket) {
            return id.equals(ticket.action.getActionID());
        }
    }

    /**
     * Snapshot of one done action at save time, compared against the live history by isDirty.
     */
    private static class ActionStateRecord {
        private final String actionID;

        private final long lastCompleted;
        private final boolean isTransparent;

        public ActionStateRecord(String actionID, long lastPerformed, boolean isTransparent) {
            this.actionID = actionID;
            this.lastCompleted = lastPerformed;
            this.isTransparent = isTransparent;
        }

        public String getActionID() {
            return actionID;
        }

        public long getLastCompleted() {
            return lastCompleted;
        }

        public boolean isTransparent() {
            return isTransparent;
        }
    }

    /**
     * Equality needs both the same action and the same source, so one action recorded by two
     * collaborators gives two distinct tickets.
     */
    public static class ActionTicket {
        public final Action action;
        public final Collaborator source;

        public ActionTicket(Action action, Collaborator source) {
            this.action = action;
            this.source = source;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(action, source);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ActionTicket) {
                ActionTicket rhs = (ActionTicket) obj;
                return Objects.equal(action, rhs.action) && Objects.equal(source, rhs.source);
            }
            return false;
        }
    }

    /**
     * Replaced wholesale by savePerformed; the null checks elsewhere guard a state this class
     * never itself produces.
     */
    private Vector<ActionStateRecord> actionState = new Vector<>();
    /**
     * Never cleared by pop, remove, reset or trimming, so isActionDone stays true for any ID ever
     * added.
     */
    private Set<String> allDoneActionIDs = new HashSet<>();
    private Map<String, Throwable> actionsWithErrors = new HashMap<>();
    private Set<String> actionsSkippedForLocking = new HashSet<>();

    /**
     * Global order of done tickets across collaborators; doneByUser holds the same tickets split
     * per collaborator, and both must be updated together.
     */
    private final Vector<ActionTicket> doneByAll = new Vector<>();
    private final ListMultimap<String, ActionTicket> doneByUser = ArrayListMultimap.create();

    private boolean forcedDirty = false;

    private final Vector<ActionTicket> undoneByAll = new Vector<>();
    private final ListMultimap<String, ActionTicket> undoneByUser = ArrayListMultimap.create();

    /**
     * Retrieves an action with the given ID.
     *
     * @param id Id of the action to retrieve.
     * @return an action if found
     */
    public synchronized Action getAction(String id) {
        ActionIDFilter withID = new ActionIDFilter(id);
        // Done actions are searched before undone ones, so an ID present in both returns the done
        // action.
        ActionTicket found = Iterables.find(doneByAll, withID, null);
        if (found == null) {
            found = Iterables.find(undoneByAll, withID, null);
        }
        if (found == null) {
            return null;
        }
        return found.action;
    }

    /**
     * Adds the action to the history.
     *
     * @param action to add to the history.
     * @param source collaborator that executed the action.
     * @param context context containing all the information needed to execute the action
     */
    public synchronized void add(Action action, Collaborator source, Action.ActionContext context) {
        ActionTicket ticket = new ActionTicket(action, source);
        doneByAll.add(ticket);
        doneByUser.put(source.getCollaboratorID(), ticket);
        allDoneActionIDs.add(action.getActionID());
        // Trimming happens before invalidation, so the new action is already counted against the
        // limit.
        trimDoneVector();
        // Adding an action drops other collaborators' undo and redo history that conflicts with
        // its locks.
        invalidateUndoRedo(action, source.getCollaboratorID(), context);
    }

    public synchronized boolean isActionWithError(String actionID) {
        return actionsWithErrors.containsKey(actionID);
    }

    public synchronized Throwable getErrorForAction(String actionID) {
        return actionsWithErrors.get(actionID);
    }

    public synchronized void addActionWithError(Action action, Throwable throwable) {
        actionsWithErrors.put(action.getActionID(), throwable);
    }

    public synchronized boolean isSkippedAction(String actionID) {
        return actionsSkippedForLocking.contains(actionID);
    }

    public synchronized void addSkippedActions(Collection<? extends Action> actions) {
        for (Action action : actions) {
            actionsSkippedForLocking.add(action.getActionID());
        }
    }


    public synchronized void invalidateUndoRedo(Action action, String sourceID, Action.ActionContext context) {
        invalidateUserVectors(action, sourceID, context, doneByUser);
        invalidateUserVectors(action, sourceID, context, undoneByUser);
    }

    public synchronized void invalidateUndoRedo(Collection<? extends Lock> locks, String sourceID, Action.ActionContext context) {
        invalidateUserVectors(locks, sourceID, context, doneByUser);
        invalidateUserVectors(locks, sourceID, context, undoneByUser);
    }

    /**
     * Checks the action for any collaborator performed actions that are in conflict with the action.
     * Any conflicts found will have the conflicting collaborator's actions cleared in it's vector.
     *
     * @param action  to check.
     * @param sourceID of the collaborator performing the action.
     * @param context  context object containing all information needed to execute the action.
     * @param toInvalidate ListMultimap of collaborator actions to check for conflicts and invalidate if conflicts are found.
     */
    private synchronized void invalidateUserVectors(Action action, String sourceID, Action.ActionContext context, ListMultimap<String, ActionTicket> toInvalidate) {
        Collection<? extends Lock> locks = action.getRequiredLocks(context);
        invalidateUserVectors(locks, sourceID, context, toInvalidate);
    }

    /**
     * Checks the action for any collaborator performed actions that are in conflict with the action.
     * Any conflicts found will have the conflicting collaborator's actions cleared in it's vector.
     *
     * @param locks set of locks to use for the conflict check
     * @param sourceID of the collaborator who issued the locks.
     * @param context  context object containing all information needed to execute the action.
     * @param toInvalidate collaborator actions to check for conflicts an invalidate if conflicts are found.
     */
    private synchronized void invalidateUserVectors(Collection<? extends Lock> locks, String sourceID, Action.ActionContext context, ListMultimap<String, ActionTicket> toInvalidate) {
        // Keys are copied first because replaceValues below changes the multimap during iteration.
        List<String> collaborators = Lists.newArrayList(toInvalidate.keySet());
        for (String collaboratorID : collaborators) {
            // A collaborator's own history is never invalidated by its own locks.
            if (collaboratorID.equals(sourceID)) {
                continue;
            }
            List<ActionTicket> tickets = toInvalidate.get(collaboratorID);
            List<ActionTicket> newTickets = Lists.newArrayList();
            for (ActionTicket ticket : tickets) {
                // A conflict discards every earlier ticket for that collaborator but keeps later
                // ones; for tickets A, B(conflict), C only C remains.
                if (Lock.conflicts(locks, ticket.action.getRequiredLocks(context))) {
                    // This is a conflict, clear the user's registry.
                    newTickets.clear();
                    continue;
                }
                newTickets.add(ticket);
            }
            toInvalidate.replaceValues(collaboratorID, newTickets);
        }
    }

    /**
     * Adds an action to the undone lists
     *
     * @param action to add to the undone lists.
     * @param source collaborator that performed the un-done
     * @param context context object to check for conflicts
     */
    public synchronized void addUndone(Action action, Collaborator source, Action.ActionContext context) {
        ActionTicket ticket = new ActionTicket(action, source);
        undoneByAll.add(ticket);
        undoneByUser.put(source.getCollaboratorID(), ticket);
        // Undoing also counts as a change that can invalidate other collaborators' histories.
        invalidateUndoRedo(action, source.getCollaboratorID(), context);
    }

    /**
     * Checks if a redo operation is possible.
     *
     * @param source collaborator to check redo status.
     * @return true if there are redoable actions in the history.
     */
    public synchronized boolean canRedo(Collaborator source) {
        return getActionsToRedo(source).size() > 0;
    }

    /**
     * Checks if an undo operation is possible.
     *
     * @param source collaborator to check undo status.
     * @return true if there are undoable actions in the history.
     */
    public synchronized boolean canUndo(Collaborator source) {
        return getActionsToUndo(source).size() > 0;
    }

    /**
     * Clears the redo lists so actions cannot be redone again.
     *
     * @param source collaborator to clear redo.
     */
    public synchronized void clearUndo(Collaborator source) {
        // Despite the name this clears only the redo side, the caller's undone tickets.
        List<ActionTicket> removed = undoneByUser.removeAll(source.getCollaboratorID());
        undoneByAll.removeAll(removed);
    }

    /**
     * Gets all the actions that have been done.
     *
     * @return a copy of the actions array from the history.
     */
    public synchronized Action[] getActions() {
        List<Action> list = Lists.newArrayList();
        for (int a = 0; a < doneByAll.size(); a++) {
            list.add(doneByAll.get(a).action);
        }
        return list.toArray(new Action[list.size()]);
    }

    /**
     * Gets all the actions that can be redone
     *
     * @param source collaborator to find re-doable actions
     * @return a collection of all the actions that can be redone.
     */
    public synchronized Collection<Action> getActionsToRedo(Collaborator source) {
        List<Action> actionsToRedo = Lists.newArrayList();
        List<ActionTicket> sourceUndone = undoneByUser.get(source.getCollaboratorID());
        if (sourceUndone.size() == 0) {
            return actionsToRedo;
        }

        // The newest undone action is always included; older ones follow only while they are
        // transparent, stopping at the first non-transparent one.
        actionsToRedo.add(Iterables.getLast(sourceUndone).action);
        for (int i=sourceUndone.size() - 2; i>=0; i--) {
            ActionTicket ticket = sourceUndone.get(i);
            if (!ticket.action.isTransparent()) {
                break;
            }
            actionsToRedo.add(ticket.action);
        }
        return actionsToRedo;
    }

    /**
     * Gets all the actions that can be un-done
     *
     * @param source collaborator to find undo-able actions
     * @return a collection of all the actions that can be un-done.
     */
    public synchronized Collection<Action> getActionsToUndo(Collaborator source) {
        List<ActionTicket> actionTicketsToUndo = Lists.newArrayList();
        List<ActionTicket> doneBySource = doneByUser.get(source.getCollaboratorID());
        if (doneBySource.size() > 0) {
            // Walks back from the newest done action, taking transparent ones and including the
            // first non-transparent one before stopping; for T, N, T, T it yields three actions.
            for (int i=doneBySource.size() - 1; i>=0; i--) {
                actionTicketsToUndo.add(doneBySource.get(i));
                if (!doneBySource.get(i).action.isTransparent()) {
                    break;
                }
            }
        }
        // Returns a live transformed view of a fresh local list, not of the history itself.
        return Collections2.transform(actionTicketsToUndo, new ActionTicketToAction());
    }

    /**
     * Get the number of actions performed.
     *
     * @return the number of actions performed.
     */
    public synchronized int getPerformedActionCount() {
        return doneByAll.size();
    }

    /**
     * Gets the number of un-done actions.
     *
     * @return the number of actions in the undone list
     */
    public synchronized int getUndoneActionCount() {
        return undoneByAll.size();
    }

    public synchronized boolean isActionDone(String actionID) {
        return allDoneActionIDs.contains(actionID);
    }

    /**
     * Checks if the data has changed from it's last save state.
     *
     * @return true if the data has changed since the last save.
     */
    public synchronized boolean isDirty() {
        boolean debugThis = false;

        if (forcedDirty) {
            if (debugThis)
                System.out.println(" isDirty() = true (forcedDirty==true)");
            return true;
        }

        int actionStateSize = 0;
        if (actionState != null)
            actionStateSize = actionState.size();
        int doneSize = doneByAll.size();

        // Ignore transparent actions at the end
        while (doneSize > 0 && doneByAll.get(doneSize-1).action.isTransparent()) {
            doneSize--;
        }
        while (actionStateSize > 0 && actionState.get(actionStateSize-1).isTransparent()) {
            actionStateSize--;
        }
        if (actionStateSize != doneSize) {
            if (debugThis)
                System.out.println(" isDirty() = true (actionStateSize=" + actionStateSize + " doneSize=" + doneSize + ")");
            return true;
        }

        // Counts matched above, but this loop walks all of actionState including the trailing
        // transparent records skipped in the count.
        if (actionState != null)
            for (int a = 0; a < actionState.size(); a++) {
                ActionStateRecord stateRecord = actionState.get(a);
                if (a >= doneByAll.size()) {
                    if (debugThis)
                        System.out.println(" isDirty() = true (a = " + a + " actionState.size() = " + actionState.size() +
                                " done.size() = " + doneByAll.size() + ")");
                    return true;
                } else {
                    Action doneAction = doneByAll.get(a).action;
                    if (!Objects.equal(doneAction.getActionID(), stateRecord.getActionID())) {
                        if (debugThis)
                            System.out.println(" isDirty() = true (savedAction ID " + stateRecord.getActionID() +
                                    " doneAction instanceof " +
                                    doneAction.getClass().getName() + ")");
                        return true;
                    } else {
                        // An action performed again since the save has a new completion time.
                        if (doneAction.getLastCompleted() != stateRecord.getLastCompleted()) {
                            // Differences in completion time of transparent actions are ignored.
                            if (!doneAction.isTransparent()) {
                                if (debugThis)
                                    System.out.println(" isDirty() = true (action[" + a + "] instanceof " + doneAction.getClass().getName() + ")");
                                return true;
                            }
                        }
                    }
                }
            }
        if (debugThis)
            System.out.println(" isDirty() = false");
        return false;
    }

    /**
     * "peek" at the undo queue to see what the last action was.
     *
     * @return the last action performed.
     */
    public synchronized Action peek() {
        if (doneByAll.size() == 0) {
            return null;
        }
        return doneByAll.lastElement().action;
    }

    /**
     * "peek" at the redo queue to see what the last undone action was.
     *
     * @return the last action that was un-done.
     */
    public synchronized Action peekUndo() {
        if (undoneByAll.size() == 0) {
            return null;
        }
        return undoneByAll.lastElement().action;
    }

    /**
     * Removes an action from the done lists
     *
     * @param source collaborator to find the action to be removed.
     * @return the action that was found and removed.
     */
    public synchronized Action pop(Collaborator source) {
        List<ActionTicket> doneBySource = doneByUser.get(source.getCollaboratorID());
        if (doneBySource.size() == 0) {
            return null;
        }
        // Removes the caller's newest ticket from both views; the global list loses that exact
        // ticket by equality.
        ActionTicket poppedTicket = doneBySource.remove(doneBySource.size()-1);
        doneByAll.remove(poppedTicket);
        return poppedTicket.action;
    }

    /**
     * Removes the action from the undone lists.
     *
     * @param source collaborator to find the action to be removed.
     * @return the action that was found and removed
     */
    public synchronized Action popUndo(Collaborator source) {
        List<ActionTicket> undoneBySource = undoneByUser.get(source.getCollaboratorID());
        if (undoneBySource.size() == 0) {
            return null;
        }
        ActionTicket poppedTicket = undoneBySource.remove(undoneBySource.size()-1);
        undoneByAll.remove(poppedTicket);
        return poppedTicket.action;
    }

    /**
     * Removes an action from the done or undone lists.
     *
     * @param a action to be removed.
     * @return true if the action was found and removed from the done or undone lists.
     */
    public synchronized boolean remove(Action a) {
        Predicate<ActionTicket> withID = new ActionIDFilter(a.getActionID());
        ActionTicket ticket = Iterables.find(doneByAll, withID, null);
        if (ticket != null) {
            doneByAll.remove(ticket);
            // Removes by ID match regardless of source, then drops that ticket from its own
            // collaborator's list.
            doneByUser.remove(ticket.source.getCollaboratorID(), ticket);
            return true;
        }

        ticket = Iterables.find(undoneByAll, withID, null);
        if (ticket != null) {
            undoneByAll.remove(ticket);
            undoneByUser.remove(ticket.source.getCollaboratorID(), ticket);
            return true;
        }
        return false;
    }

    synchronized void removeAll(Collection<Action> actionsToUndo, Collaborator source) {
        // Tickets are rebuilt from the given actions and source, so only entries recorded by that
        // same source are removed.
        Collection<ActionTicket> ticketsToRemove = Collections2.transform(actionsToUndo, new ActionTicketGenerator(source));
        doneByAll.removeAll(ticketsToRemove);
        for (ActionTicket ticket : ticketsToRemove) {
            doneByUser.remove(source.getCollaboratorID(), ticket);
        }
    }

    synchronized void removeAllUndone(Collection<Action> actionsToRedo, Collaborator source) {
        Collection<ActionTicket> ticketsToRemove = Collections2.transform(actionsToRedo, new ActionTicketGenerator(source));
        undoneByAll.removeAll(ticketsToRemove);
        for (ActionTicket ticket : ticketsToRemove) {
            undoneByUser.remove(source.getCollaboratorID(), ticket);
        }
    }

    /**
     * Resets the action history.
     */
    public synchronized void reset() {
        doneByAll.clear();
        doneByUser.clear();

        undoneByAll.clear();
        undoneByUser.clear();

        // Unlike revertPerformed this leaves forcedDirty and the error and skip records as they
        // are.
        actionState.clear();
    }

    /**
     * Reverts all changes to the state when the data was saved.
     */
    public synchronized void revertPerformed() {
        if (actionState != null)
            actionState.clear();

        doneByAll.clear();
        doneByUser.clear();

        undoneByAll.clear();
        undoneByUser.clear();

        setForcedDirty(false);
    }

    /**
     * Saves the state of the actions so the isDirty() test can work.
     */
    public synchronized void savePerformed() {
        setForcedDirty(false);

        // A new vector is built rather than cleared, so the snapshot reflects doneByAll at this
        // moment only.
        actionState = new Vector<>();
        for (int a = 0; a < doneByAll.size(); a++) {
            Action action = doneByAll.get(a).action;
            actionState.add(new ActionStateRecord(action.getActionID(), action.getLastCompleted(), action.isTransparent()));
        }
    }

    /**
     * Sets the dirty flag for the data.
     *
     * @param newState new state for the forceDirty flag.
     */
    public synchronized void setForcedDirty(boolean newState) {
        forcedDirty = newState;
    }

    private void trimDoneVector() {
        // Below the limit nothing is counted; at or above it, only non-transparent actions count
        // toward the limit.
        if (doneByAll.size() < ActionManager.undoLimit) {
            return;
        }

        int v = 0;
        for (int i = 0; i < doneByAll.size(); i++) {
            if (!doneByAll.get(i).action.isTransparent())
                v++;
        }

        if (v > ActionManager.undoLimit) {
            long needToTrim = (v - ActionManager.undoLimit);
            // Removes from the oldest end, dropping transparent actions along the way without
            // counting them; losing saved history marks the data dirty.
            while (needToTrim > 0 && doneByAll.size() > 0) {
                Action a = doneByAll.get(0).action;
                if (!a.isTransparent()) {
                    needToTrim--;
                    setForcedDirty(true);
                }
                ActionTicket removed = doneByAll.remove(0);
                doneByUser.remove(removed.source.getCollaboratorID(), removed);
            }
        }
    }

    /**
     * Invalidates the done lists and undone lists so each collaborator
     * will be prevented from performing any undo or redo operations.
     */
    public void invalidateAllUndoRedo() {
        // Only the per-collaborator lists are cleared; doneByAll and undoneByAll keep their
        // tickets, so counts and peek are unchanged. Not synchronized, unlike the other mutators.
        doneByUser.clear();
        undoneByUser.clear();
    }
}
