/*
 * Keeps a set of selected document nodes plus one lead node, and reports changes to registered
 * listeners as "selection" and "lead.selection" property events. The set keeps no order and
 * collapses duplicates, and each array it hands out is a fresh snapshot. The setters keep the lead
 * inside the selection, or null when the selection is empty, and fire the selection event before
 * the lead event. The setters are synchronized, so listeners run while the model's lock is held.
 */
package com.t4l.visual.swing;

import com.t4l.tree.DocumentNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.ListModel;

public class VisualTreeAnimationSelectionModel {
	public static final String PROPERTY_SELECTION = "selection";
	public static final String PROPERTY_LEAD_SELECTION = "lead.selection";
	List<PropertyChangeListener> propertyListeners = new Vector<PropertyChangeListener>();
	Set<DocumentNode> selection = new HashSet<DocumentNode>();
	DocumentNode lead;

	public synchronized DocumentNode[] getSelection() {
		return selection.toArray(new DocumentNode[selection.size()]);
	}

	public synchronized boolean add(DocumentNode n) {
		if (contains(n))
			return false;
		// Builds an array one element longer and routes it through setSelection, so at most one
		// selection event fires, then makes n the lead; e.g. {A} plus B gives {A,B} with lead B.
		DocumentNode oldArray[] = getSelection();
		DocumentNode newArray[] = new DocumentNode[oldArray.length + 1];
		System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
		newArray[newArray.length - 1] = n;
		setSelection(newArray);
		setLeadSelection(n);
		return true;
	}

	public synchronized boolean remove(DocumentNode n) {
		if (!contains(n))
			return false;
		DocumentNode oldArray[] = getSelection();
		// contains(n) has just passed, so the new array is exactly one shorter than the old one.
		DocumentNode newArray[] = new DocumentNode[oldArray.length - 1];
		int ctr = 0;
		for (int a = 0; a < oldArray.length; a++)
			if (oldArray[a] != n)
				newArray[ctr++] = oldArray[a];
		setSelection(newArray);
		return true;
	}
    
    public synchronized void selectAll(VisualTreeAnimationComponent c) {
        // Sizes the vector to the row count of the visual track plus every audio track, then
        // copies the rows in that order.
        int sum = 0;
        ListModel m = c.getVisualTrack();
        sum += m.getSize();
        ListModel arr[] = c.getAudioTracks();
        for (ListModel l : arr)
            sum += l.getSize();
        
        Vector<DocumentNode> v = new Vector<DocumentNode>(sum);
        for (int a = 0; a < m.getSize(); a++)
            v.add((DocumentNode) m.getElementAt(a));
        for (int a = 0; a < arr.length; a++)
            for (int b = 0; b < arr[a].getSize(); b++)
                v.add((DocumentNode) arr[a].getElementAt(b));
        setSelection(v.toArray(new DocumentNode[v.size()]));
    }

	public synchronized boolean setSelection(DocumentNode newSelection[]) {
		for (int a = 0; a < newSelection.length; a++)
			if (newSelection[a] == null)
				throw new NullPointerException();
		// An equal size with every new node already selected is treated as no change, so no event
		// fires.
		if (selection.size() == newSelection.length) {
			boolean allInside = true;
			for (int a = 0; a < newSelection.length && allInside; a++) {
				if (!selection.contains(newSelection[a]))
					allInside = false;
			}
			if (allInside)
				return false;
		}
		DocumentNode oldSelection[] = getSelection();
		selection.clear();
		for (int a = 0; a < newSelection.length; a++)
			selection.add(newSelection[a]);
		DocumentNode oldLead = getLeadSelection();
		// Keeps the lead valid: an empty selection clears it, and a lead that is no longer
		// selected moves to the first element of the new array; e.g. lead C and new [A,B] gives
		// lead A.
		if (selection.size() == 0)
			lead = null;
		else if (!selection.contains(lead))
			lead = newSelection[0];
		firePropertyChangeListener(PROPERTY_SELECTION, oldSelection, getSelection());
		if (lead != oldLead)
			firePropertyChangeListener(PROPERTY_LEAD_SELECTION, oldLead, lead);
		return true;
	}

	public synchronized DocumentNode getLeadSelection() {
		return lead;
	}

	public synchronized boolean contains(DocumentNode n) {
		return selection.contains(n);
	}

	public synchronized boolean setSelection(
	    DocumentNode newLead,
	    DocumentNode newSelection[]
	) {
		Set<DocumentNode> newSet = new HashSet<DocumentNode>();
		for (int a = 0; a < newSelection.length; a++)
			newSet.add(newSelection[a]);
		// Unlike the one-argument form, this skips only when the sets are equal and the lead is
		// the same node.
		if ((newLead == lead) && selection.equals(newSet))
			return false;
		DocumentNode oldLead = lead;
		DocumentNode oldSelection[] = getSelection();
		// Breaks the lead rule by throwing rather than repairing it, and then fires both events
		// even if only one of them changed.
		if (newSet.size() == 0) {
			if (newLead == null) {
				selection.clear();
				lead = null;
			} else
				throw new IllegalArgumentException("lead must be null if selection is empty");

		} else if (newSet.contains(newLead)) {
			selection.clear();
			selection.addAll(newSet);
			lead = newLead;
		} else {
			throw new IllegalArgumentException(
			    "the new lead must be contained in the new selection"
			);
		}
		firePropertyChangeListener(PROPERTY_SELECTION, oldSelection, getSelection());
		firePropertyChangeListener(PROPERTY_LEAD_SELECTION, oldLead, lead);
		return true;
	}

	public synchronized boolean setLeadSelection(DocumentNode n) {
		if (lead == n)
			return false;
		DocumentNode oldLead = lead;
		lead = n;
		DocumentNode oldSelection[];
		// Clearing the lead empties the selection, and a lead outside the selection replaces it;
		// e.g. {A,B} with new lead D becomes {D}.
		if (lead == null) {
			if (selection.size() > 0) {
				oldSelection = getSelection();
				selection.clear();
				firePropertyChangeListener(PROPERTY_SELECTION, oldSelection, getSelection());
			}
		} else {
			if (!selection.contains(lead)) {
				oldSelection = getSelection();
				selection.clear();
				selection.add(n);
				firePropertyChangeListener(PROPERTY_SELECTION, oldSelection, getSelection());
			}
		}
		firePropertyChangeListener(PROPERTY_LEAD_SELECTION, oldLead, lead);
		return true;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		// Duplicates are ignored, so each listener is called once per event.
		if (propertyListeners.contains(l))
			return;
		propertyListeners.add(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		propertyListeners.remove(l);
	}

	protected void firePropertyChangeListener(String property, Object old, Object newV) {
		// Loops over a snapshot so listeners may add or remove listeners during delivery; an
		// exception from one listener is printed and the rest still run.
		for (PropertyChangeListener l : propertyListeners.toArray(new PropertyChangeListener[0])) {
			try {
				l.propertyChange(new PropertyChangeEvent(this, property, old, newV));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
