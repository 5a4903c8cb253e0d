package com.t4l.plaf;

import com.t4l.io.location.IOLocation;
import com.t4l.swing.location.LocationPane;

import java.io.IOException;

/** The look of a SaveLocationPane: it also takes the name of the new file. */
public abstract class SaveLocationPaneUI extends LocationPaneUI {

	/**
	 * Hands the pane to LocationPaneUI. Subclasses supply the name field and the save location.
	 */
	public SaveLocationPaneUI(LocationPane p) {
		super(p);
	}

	/** The name the user gave the new file or folder. */
	public abstract String getNewFileName();

	/** Puts name in the name field. */
	public abstract void setNewFileName(String name);

	/** The location to save to: the new name in the current directory. */
	public abstract IOLocation getSaveLocation() throws IOException;
}
