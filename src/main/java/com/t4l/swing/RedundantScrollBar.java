/*
 * Scroll bar whose adjustment listeners hear only values passed to setValue, one event per call
 * even when the value does not change. Changes to the model from elsewhere, such as dragging the
 * thumb, are not passed on.
 */
package com.t4l.swing;

import javax.swing.JScrollBar;

class RedundantScrollBar extends JScrollBar {

	public RedundantScrollBar(int orientation) {
		super(orientation);
	}
	
	
	private boolean suppressingListeners = true;
	
	/* (non-Javadoc)
	 * @see javax.swing.JScrollBar#fireAdjustmentValueChanged(int, int, int)
	 */
	protected void fireAdjustmentValueChanged(int id, int type, int value) {
		if (!suppressingListeners)		
			super.fireAdjustmentValueChanged(id,type,value);
	}
	public void setValue(int val) {
		super.setValue(val);
		suppressingListeners = false;
		fireAdjustmentValueChanged(0,
								   0,
								   val);
		suppressingListeners = true;
	}
}
