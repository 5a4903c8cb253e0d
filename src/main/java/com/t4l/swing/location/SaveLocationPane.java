package com.t4l.swing.location;

import com.t4l.error.ErrorManager;
import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOSelectionModel;
import com.t4l.io.location.LocationHistory;
import com.t4l.plaf.BasicSaveLocationPaneUI;
import com.t4l.plaf.SaveLocationPaneUI;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A pane to choose where to save: a directory and a new name in it (with the suffix the pane
 * adds), or a new directory when isDirectory() is true. An accessory (such as export options)
 * may be shown in it.
 */
public class SaveLocationPane extends LocationPane {
	private static final long serialVersionUID = 1L;

	private String suffix;
	private String saveName;
	private JComponent accessory;

	public SaveLocationPane(LocationHistory history, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		super(history, selectionModel, graphicCache);
	}

	@Override
	public String getUIClassID() {
		return "SaveLocationPaneUI";
	}

	/** The UI the look and feel names, else a BasicSaveLocationPaneUI. */
	@Override
	public void updateUI() {
		// A UI named by the look and feel takes precedence; BasicSaveLocationPaneUI is used only
		// when the look and feel names none.
		if (UIManager.get(getUIClassID()) != null) {
			super.updateUI();
		} else {
			setUI(new BasicSaveLocationPaneUI(this));
		}
	}

	public SaveLocationPaneUI getUI() {
		return (SaveLocationPaneUI) ui;
	}

	public void setUI(SaveLocationPaneUI ui) {
		super.setUI(ui);
	}

	/** The suffix of the file saved (without a dot), or null. */
	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		String old = this.suffix;
		this.suffix = suffix;
		// The UI listens for these property events to show the new suffix, name or accessory.
		firePropertyChange("suffix", old, suffix);
	}

	/** The name first shown for the new file. */
	public String getSaveName() {
		return saveName;
	}

	public void setSaveName(String saveName) {
		String old = this.saveName;
		this.saveName = saveName;
		firePropertyChange("saveName", old, saveName);
	}

	public JComponent getAccessory() {
		return accessory;
	}

	/** Shows c in this pane (null shows none). */
	public void setAccessory(JComponent c) {
		JComponent old = accessory;
		accessory = c;
		firePropertyChange("accessory", old, c);
	}

	/**
	 * Shows this pane in a modal dialog and returns the location to save to, or null if the user
	 * cancelled.
	 */
	public IOLocation showDialog(Frame parent, String dialogTitle) {
		// On a cancel the UI is not asked for a location at all.
		if (!showModalDialog(parent, dialogTitle)) return null;
		try {
			// If the UI can't produce the location, the IOException goes to ErrorManager and null
			// is returned, the same as for a cancel.
			return getUI().getSaveLocation();
		} catch (IOException e) {
			ErrorManager.println(e);
			return null;
		}
	}
}
