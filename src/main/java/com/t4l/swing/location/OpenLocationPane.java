package com.t4l.swing.location;

import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOSelectionModel;
import com.t4l.io.location.LocationHistory;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.plaf.AquaOpenLocationPaneUI;
import com.t4l.plaf.OpenLocationPaneUI;

import java.awt.Frame;

import javax.swing.UIManager;

/** A pane to choose locations to open. */
public class OpenLocationPane extends LocationPane {
	private static final long serialVersionUID = 1L;

	public OpenLocationPane(LocationHistory history, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		super(history, selectionModel, graphicCache);
	}

	/**
	 * A pane that shows folders and the files that end in suffix (also kept in the client property
	 * "suffixes", which the UIs read).
	 */
	public OpenLocationPane(String suffix) {
		this(new LocationHistory(), new IOSelectionModel(false), new GraphicCache());
		// With a null or empty suffix, no filter and no "suffixes" property are set, so every
		// location is shown.
		if (suffix != null && suffix.length() > 0) {
			putClientProperty("suffixes", new String[] { suffix });
			setFilter(new SuffixIOLocationFilter(new String[] { suffix }));
		}
	}

	@Override
	public String getUIClassID() {
		return "OpenLocationPaneUI";
	}

	/** The UI the look and feel names, else an AquaOpenLocationPaneUI. */
	@Override
	public void updateUI() {
		// A UI named by the look and feel takes precedence; AquaOpenLocationPaneUI is used only
		// when the look and feel names none.
		if (UIManager.get(getUIClassID()) != null) {
			super.updateUI();
		} else {
			setUI(new AquaOpenLocationPaneUI(this));
		}
	}

	public OpenLocationPaneUI getUI() {
		return (OpenLocationPaneUI) ui;
	}

	public void setUI(OpenLocationPaneUI ui) {
		super.setUI(ui);
	}

	/**
	 * Shows this pane in a modal dialog and returns the locations chosen, or an empty array if
	 * the user cancelled.
	 */
	public IOLocation[] showDialog(Frame parent, String dialogTitle) {
		// The selection is read only after a commit. A cancel always returns a new empty array,
		// never null.
		if (showModalDialog(parent, dialogTitle)) return getSelectionModel().getSelection();
		return new IOLocation[0];
	}
}
