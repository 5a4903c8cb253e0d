/*
 * Supplies leaf defaults for a ResourceObject: no children, no parent, no child sort order, never
 * a container and never missing, with list and search calls returning null. Subclasses supply the
 * rest; only the weight is stored here.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

public abstract class AbstractSingleResourceObject implements ResourceObject {

	/**
	 * Starts at -1 until setWeight assigns a value.
	 */
	int weight = -1;
	
	@Override
	public int getChildCount () {
		return 0;
	}
	
	@Override
	public ResourceObject getParentObject () {
		return null;
	}
	
	@Override
	public Comparator getSortOrderForChildren () {
		return null;
	}
	
	@Override
	public boolean isResourceContainer() {
		return false;
	}
	
	@Override
	public boolean isMissing() {
		return false;
	}
	
	@Override
	public ResourceObject[] listChildren (SortedListModel lm, Cancellable cancelable) {
		return null;
	}
	
	@Override
	public ResourceObject[] searchChildren (LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable) {
		return null;
	}
	
	@Override
	public int getWeight() {
		return weight;
	}
	
	@Override
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
}
