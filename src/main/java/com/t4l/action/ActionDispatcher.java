package com.t4l.action;

import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;

/**
 * Input point for events for possible action.
 */
public class ActionDispatcher {
    /**
     * Stays null until setCollaborationGroup is called; undo, redo and perform all dereference it,
     * so it must be set first.
     */
    CollaborationGroup collaborationGroup;

    /**
     * Creates a new ActionDispatcher.
     */
    public ActionDispatcher() {
    }

    /**
     * Sets the collaboration group that actions and messages are sent to.
     *
     * @param collaborationGroup the group to send to
     */
    public void setCollaborationGroup(CollaborationGroup collaborationGroup) {
        this.collaborationGroup = collaborationGroup;
    }

    /**
     * Undo last transaction
     *
     * @throws Exception if there is an error undoing.
     */
    public void undo() throws Exception {
        // Undo is only announced to the group as a message from this collaborator with no payload;
        // nothing is undone locally here.
        CollaborationMessage m =
                new CollaborationActionMessage(collaborationGroup.getSelf(), CollaborationActionMessage.UNDO_ACTION, null);
        collaborationGroup.sendMessage(m);
    }

    /**
     * Redo last transaction
     *
     * @return always true
     * @throws Exception if there was an error redoing
     */
    public boolean redo() throws Exception {
        // Redo sends a message just like undo; the true result says only that it was sent, not
        // that anything was redone.
        CollaborationMessage m =
                new CollaborationActionMessage(collaborationGroup.getSelf(), CollaborationActionMessage.REDO_ACTION, null);
        collaborationGroup.sendMessage(m);
        return true;
    }

    /**
     * Perform an action on the document
     *
     * @param action with the action to perform on the data.
     * @param docEditor data to modify.
     * @throws Exception if there is an error perform the action
     */
    public void perform(Action action, DocumentEditor docEditor) throws Exception {
        // The action is evaluated for the log only when debugging, but getActionID is called
        // regardless of what the group does next.
        if (Debugger.isDebugging())
            System.out.println("Action:: performing " + action + "  id:" + action.getActionID());
        collaborationGroup.sendAction(action, docEditor);
    }

    /**
     * Release the dispatcher
     */
    public void release() {
    }
}
