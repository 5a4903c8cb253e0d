/*
 * Sets named animation values on a group of visual members through ObjectAnimationSequenceEditor
 * and can undo them. The constructor makes the new values serializable and records, for each key,
 * every member's current value by member ID. doWork writes each new value to every changed object.
 * undoWork writes the recorded values back per member ID. concatenateAfter folds an earlier action
 * into this one, so one undo covers both.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.SerializableShape;
import com.t4l.editor.ObjectAnimationSequenceEditor;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.Shape;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** This action sets values on VisualMember objects
 *  using the {@link com.t4l.editor.ObjectAnimationSequenceEditor ObjectAnimationSequenceEditor}.
 * @invisible
 */
public class SetObjectAnimationValuesAction extends Action {
	private static final long serialVersionUID = 1L;

	/**
	 * Maps each key to the single value that doWork applies to every member.
	 */
	Hashtable<String,Object> newValues;
	/**
	 * Maps each key to a nested Hashtable from member ID (Long) to that member's value before the
	 * change.
	 */
	Hashtable<String,Object> oldValues;
	/** Stands in for a null value, since a Hashtable cannot hold null. */
	public static final Object NULL_VALUE = "null";

	public SetObjectAnimationValuesAction(InitiatingActionContext initiatingActionContext, VisualMember[] visualObjects, Hashtable<String,Object> b, Object eventKey) throws LockedException {
		super(initiatingActionContext, visualObjects, eventKey);
		this.newValues = b;
		// Runs before the snapshot, and may put SerializableShape wrappers into the caller's table
		// b, since newValues is that same table.
		checkSerializable(newValues);
		this.oldValues = new Hashtable<String,Object>();
		Enumeration<String> keys = newValues.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			Hashtable<Long,Object> oldValuesForKey = new Hashtable<Long,Object>();
			oldValues.put(key, oldValuesForKey);
			for(int i=0;i<visualObjects.length;i++) {
				Long id = new Long(visualObjects[i].getID());
				Object value = ObjectAnimationSequenceEditor.getValue(visualObjects[i], key);
				// Hashtable rejects null values, so a missing value is stored as the sentinel and
				// turned back into null when undone.
				if(value == null)
					value = NULL_VALUE;
				oldValuesForKey.put(id, value);
			}
		}
		// When pathType is among the new values, each member's current shape is also recorded
		// under the key "shape", so undo writes that shape back as well.
		if(newValues.keySet().contains("pathType")) {
			Hashtable<Long,Object> oldValuesForKey = new Hashtable<Long,Object>();
			for(VisualMember member : visualObjects) {
				Long id = member.getID();
				Object value = ObjectAnimationSequenceEditor.getValue(member, "shape");
				oldValuesForKey.put(id, value);
			}
			oldValues.put("shape", oldValuesForKey);
		}
	}

	/** Replaces non-serializable shapes with SerializableShapes, and rejects any other non-serializable value. */
	private static void checkSerializable(Map<String,Object> map) {
		// Iterates over a copy of the key set, so map.put can replace values during the loop.
		Set<String> keys = new HashSet<String>(map.keySet());
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext() ) {
			String key = iter.next();
			Object value = map.get(key);
			if( value instanceof Shape && !(value instanceof SerializableShape) ) {
				value = new SerializableShape((Shape)value);
				map.put(key,value);
			} else if( !(value instanceof Serializable)) {
				throw new IllegalArgumentException("the key \""+key+"\" mapped to a "+value.getClass().getName()+")");
			}
		}
	}

	/**
	 * Merges with an earlier action of this class: old values come from the earlier one for keys it
	 * set and from this action otherwise, and the
	 * new values are combined, with this action's values winning for keys both set.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetObjectAnimationValuesAction action = (SetObjectAnimationValuesAction)earlierAction;
		Hashtable<String,Object> mergedOldValues = new Hashtable<String,Object>();
		mergedOldValues.putAll(oldValues);
		mergedOldValues.putAll(action.oldValues);
		oldValues = mergedOldValues;
		// Combined new values, where the later action wins on shared keys: earlier {x:1, y:2} plus
		// this {y:5} gives {x:1, y:5}.
		Hashtable<String,Object> table = new Hashtable<String,Object>();
		table.putAll(action.newValues);
		table.putAll(newValues);
		newValues = table;
		return true;
	}
	
	protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		DocumentNode [] nodes = getChangedObjects(context);
		Enumeration<String> keys = newValues.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			Object value = newValues.get(key);
			for(int i=0;i<nodes.length;i++) {
				// Any value equal to the sentinel string "null" is written as a real null.
				if(NULL_VALUE.equals(value))
					ObjectAnimationSequenceEditor.setValue((VisualMember)nodes[i], key, null);
				else
					ObjectAnimationSequenceEditor.setValue((VisualMember)nodes[i], key, value);
			}
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		DocumentNode [] nodes = getChangedObjects(context);
		Enumeration<String> keys = oldValues.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			// Each entry of oldValues is the per-member table built in the constructor.
			Hashtable<Long,Object> oldValuesForKey = (Hashtable<Long,Object>)oldValues.get(key);
			for(int i=0;i<nodes.length;i++) {
				Long id = new Long(nodes[i].getID());
				Object value = oldValuesForKey.get(id);
				// The sentinel that the constructor stored for a missing value is written back as
				// null.
				if(value == NULL_VALUE)
					ObjectAnimationSequenceEditor.setValue((VisualMember)nodes[i], key, null);
				else
					ObjectAnimationSequenceEditor.setValue((VisualMember)nodes[i], key, value);
			}
		}
	}

}
