package com.t4l.io.location;

public interface IOLocationListListener {
	/** Called when user clicks on items in an IOLocationList */
	public boolean locationChosen(IOLocation[] locations, ListSelectionType selectionType);



	/** type of user action that caused locationChosen() to be called */
	public enum ListSelectionType { SINGLE_CLICK, DOUBLE_CLICK, KEY }
}
