package com.t4l.swing.location;

import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOSelectionModel;
import com.t4l.io.location.LocationHistory;
import com.t4l.plaf.LocationPaneUI;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * A pane to choose a location with: a browser of the current directory, a history of the
 * directories shown, the selection and a cache of icons and thumbnails. Its look (and its
 * buttons) come from its LocationPaneUI.
 */
public class LocationPane extends JComponent {
	private static final long serialVersionUID = 1L;

	/** The key that dismisses a dialog holding a pane; also the name of the action it runs. */
	public static final KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

	/** Command-period, which dismisses a dialog on a Mac. */
	public static final KeyStroke commandPeriodKey = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.META_DOWN_MASK);

	protected final LocationHistory history;
	protected final IOSelectionModel selectionModel;
	protected final GraphicCache graphicCache;
	private IOLocationFilter filter;
	private boolean directory = false;

	public LocationPane(LocationHistory history, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		this.history = history;
		this.selectionModel = selectionModel;
		this.graphicCache = graphicCache;
		updateUI();
	}

	public LocationHistory getLocationHistory() {
		return history;
	}

	public IOSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public GraphicCache getGraphicCache() {
		return graphicCache;
	}

	public IOLocationFilter getFilter() {
		return filter;
	}

	/** Sets the filter of the locations shown (null shows all). */
	public void setFilter(IOLocationFilter filter) {
		IOLocationFilter oldFilter = this.filter;
		this.filter = filter;
		firePropertyChange("filter", oldFilter, filter);
	}

	/** Whether a directory (rather than a file) is chosen. */
	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		boolean old = this.directory;
		this.directory = directory;
		firePropertyChange("directory", old, directory);
	}

	public LocationPaneUI getLocationPaneUI() {
		return (LocationPaneUI) ui;
	}

	public void setUI(LocationPaneUI ui) {
		super.setUI(ui);
	}

	/**
	 * Installs the UI the look and feel names for getUIClassID(), if it names one; subclasses
	 * install their own UI otherwise.
	 */
	@Override
	public void updateUI() {
		// When the look and feel names no UI, none is installed here. OpenLocationPane and
		// SaveLocationPane install a default in that case.
		if (UIManager.get(getUIClassID()) != null) {
			setUI((LocationPaneUI) UIManager.getUI(this));
		}
	}

	/**
	 * Shows this pane in a modal dialog and returns whether the user committed (rather than
	 * cancelled). Escape (and command-period on a Mac) cancels.
	 */
	protected boolean showModalDialog(Frame parent, String title) {
		final JDialog dialog = new JDialog(parent, title, true);
		// This is a one-element array so the anonymous listener can set the result.
		final boolean[] committed = new boolean[] { false };
		ActionListener commitListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				committed[0] = true;
			}
		};
		LocationPaneUI ui = getLocationPaneUI();
		// The commit listener is removed in the finally block, so the UI never keeps it after this
		// dialog, even if showing the dialog throws.
		ui.addCommitListener(commitListener);
		try {
			dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKey, escapeKey);
			// Command-period is mapped to the escape action's name, so both keys run the same
			// cancel action.
			dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(commandPeriodKey, escapeKey);
			dialog.getRootPane().getActionMap().put(escapeKey, new AbstractAction() {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					// Hiding the dialog without a commit leaves committed[0] false, and the method
					// reports a cancel.
					dialog.setVisible(false);
				}
			});
			dialog.getContentPane().add(this);
			dialog.pack();
			dialog.setLocationRelativeTo(parent);
			// The dialog is modal, so this blocks until the dialog is hidden by a commit or by a
			// cancel.
			dialog.setVisible(true);
			// The pane is taken out before dispose so it can be shown again in a later dialog.
			dialog.getContentPane().remove(this);
			dialog.dispose();
		} finally {
			ui.removeCommitListener(commitListener);
		}
		return committed[0];
	}
}
