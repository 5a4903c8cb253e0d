package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Given a Map of key-value pairs, this action modifies each of the objects
 * so that each object's getValue(key) == value for each entry in the Map.
 */
public class SetValueAction extends Action {
	private static final long	serialVersionUID	= 2L;
	/**
	 * This marker stands in for null, because Hashtable rejects null values; it is turned back
	 * into null when the value is written to the node.
	 */
	static public final Object NULL = SetValueAction.class.getName()+".null";
	Map<String, Object> map = new Hashtable<String, Object> ();
	
	private static Map<String, Object> createTable(String key, Object value) {
		Map<String, Object> table = new Hashtable<String, Object>();
		if (value == null)
			value = NULL;
		table.put(key, value);
		return table;
	}
	
	/**
	 * Applies the value to the current selection of the context.
 	 * @param context An action context from an InitiatingActionTarget
	 */ 
	public SetValueAction(InitiatingActionContext context, String key, Object newValue, Object eventKey) throws LockedException {
		this(context, context.getSelectionModel().getSelection(), key, newValue, eventKey);
	}
	
	public SetValueAction(
			InitiatingActionContext context,
			DocumentNode node,
			String key, Object newValue, Object eventKey) throws LockedException {
		this(context, new DocumentNode [] {node}, key, newValue, eventKey);
	}
	
	public SetValueAction(
			InitiatingActionContext context,
			DocumentNode [] nodes,
			String key, Object newValue, Object eventKey) throws LockedException {
		this(context, nodes, createTable(key, newValue), eventKey);
	}
	
	public SetValueAction(
			InitiatingActionContext context,
			DocumentNode node,
			Map<String, Object> values, Object eventKey) throws LockedException {
		this(context, new DocumentNode [] {node}, values, eventKey);
	}

	public SetValueAction(
			InitiatingActionContext context,
			DocumentNode [] nodes,
			Map<String, Object> newValues, Object eventKey) throws LockedException,
			Action.EmptySelectionException {
		super( context, nodes, eventKey );
		// The values are copied, so later changes to the caller's map do not affect this action.
		map.putAll( newValues );
		
		if (getChangedObjects(context).length == 0) {
			throw new Action.EmptySelectionException(
			  "No objects would be modified by this action.");
		}
	}

	public boolean containsKey(String keyName) {
		return map.containsKey( keyName );
	}
	
	protected void doWork(ActionContext context, TaskDescription ti) throws Exception {
		DocumentNode [] nodes = getChangedObjects(context);
		
		// The old value of every key is saved per node ID on the first run only, so redo keeps the
		// first values.
		if (oldValues == null) {
			oldValues = new Hashtable<Long, Map<String, Object>>();
			for (int i=0;i<nodes.length;i++) {
				// Find the value so that it can be undone
				Map<String, Object> smallMap = new Hashtable<String, Object>();
				Iterator<String> keys = map.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = nodes[i].getValue( key );
					if (value == null)
						smallMap.put( key, NULL );
					else
						smallMap.put( key, value );
				}
				oldValues.put( nodes[i].getID(), smallMap );
			}
		}
		
		for (int i = 0; i < nodes.length; i++) {
			Iterator<String> keys = map.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = map.get( key );
				// NULL is compared by equals, so a String value equal to the marker text is also
				// written as null.
				if (NULL.equals( value )) {
					nodes[i].setValue( key, null );
				} else {
					nodes[i].setValue( key, map.get( key ) );
				}
			}
		}
	}

	// oldValues is stored as: first level map maps ID's onto second level maps,
	// each of which maps the keyName string of 'map' onto the old value that was
	// modified here...
	Map<Long, Map<String, Object>> oldValues;

	protected void undoWork(ActionContext context, TaskDescription ti) throws Exception {
		DocumentNode [] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++) {
			// Undo looks up saved values by ID; a node that was not present when doWork ran gives
			// a null map here.
			Map<String, Object> smallMap = oldValues.get( nodes[i].getID() );
			Iterator<String> keys = map.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = smallMap.get( key );
				if (NULL.equals(value)) {
					nodes[i].setValue( key, null );
				} else {
					nodes[i].setValue( key, value );
				}
			}
		}
	}

	/**
	 * Takes the old values from the earlier action and returns true.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetValueAction previous = (SetValueAction) earlierAction;

		// Merged actions share the earlier old values, so undo goes back to the state before the
		// first action in the chain.
		this.oldValues = previous.oldValues;

		return true;
	}
}
