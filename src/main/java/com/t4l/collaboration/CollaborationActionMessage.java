/*
 * Defines the type names for collaborative do, undo and redo of actions. It also defines a
 * subclass that carries the action object, its ID and a map of published resources, alongside the
 * source, type and application version passed to CollaborationMessage.
 */
package com.t4l.collaboration;

import java.io.Serializable;
import java.util.Map;

public class CollaborationActionMessage extends CollaborationMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * The operation should be done
	 */
	public static String DO_ACTION = "DO_ACTION";
	
	/**
	 * Do the inverse of a previously DO_ACTION
	 */
	public static String UNDO_ACTION = "UNDO_ACTION";
	
	/**
	 * Do the inverse of a previously UNDO_ACTION
	 */
	public static String REDO_ACTION = "REDO_ACTION";

	public CollaborationActionMessage(Collaborator source, String messageType, String applicationVersion) {
		super(source, messageType, applicationVersion);
	}

	public static class CollaborationDoActionMessage extends CollaborationActionMessage {
        private static final long serialVersionUID = 1L;
        
        private final Object action;
	    private final String actionID;
	    private final Map<String, Serializable> publishedResources;
	
	    /**
	     * The map is stored as given and returned by reference from getPublishedResources, so
	     * later changes by either side are visible to the other.
	     */
	    public CollaborationDoActionMessage(Collaborator source, String messageType, String applicationVersion, Object action, String actionID, Map<String, Serializable> publishedResources) {
	            super(source, messageType,applicationVersion);
	            this.action = action;
	            this.actionID = actionID;
	            this.publishedResources = publishedResources;
	    }
	
	    public Object getAction() {
	            return action;
	    }
	
	    public String getActionID() {
	            return actionID;
	    }
	
	    public Map<String, Serializable> getPublishedResources() {
	        return publishedResources;
	    }
	
	    @Override
	    public String toString() {
	            // Appends the action's runtime class and its own string form, so action must be
	            // non-null when this is called.
	            return super.toString() + " "+ action.getClass() + " " + action.toString();
	    }
	
	
	}

}
