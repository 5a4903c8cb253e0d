package com.t4l.awt;

import java.io.Serializable;

/**
 * The getter returns a Serializable state, while the setter accepts any Object.
 */
public interface HasSelectionState {
	public Serializable getSelectionState();
	public void setSelectionState(Object o);

	/**
	 * Determine if anything at all is selected.
	 */
	public boolean hasSelection();

	/**
	 * Select all displayable elements.
	 */
	public void selectAll();

	/**
	 * Determine if everything displayable is already selected.
	 */
	public boolean isAllSelected();
}
