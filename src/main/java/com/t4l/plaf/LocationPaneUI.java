package com.t4l.plaf;

import com.t4l.error.ErrorManager;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.location.LocationBrowser;
import com.t4l.swing.location.LocationPane;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;

/**
 * The look of a LocationPane: its browser, a button to go up a level, a combo box of the path to
 * the current directory, a button to make a new folder, and the commit and cancel buttons.
 * Subclasses lay these out in installGUI(). When the commit button is pressed and
 * commitButtonPressed() agrees, the commit listeners are told and (unless the pane's client
 * property "saveLocation.commitButton.dismissWindow" is false) the window is closed; the cancel
 * button closes the window.
 */
public abstract class LocationPaneUI extends ComponentUI {

	protected final LocationPane locationPane;
	protected final LocationBrowser browser;
	protected final JButton commitButton = new JButton("OK");
	protected final JButton cancelButton = new JButton("Cancel");
	protected final JButton upButton = new JButton("Up");
	protected final JButton newFolderButton = new JButton("New Folder");
	protected final JComboBox<IOLocation> comboBox = new JComboBox<IOLocation>();
	/** Above 0 while the combo box is changed by this UI rather than by the user. */
	protected int adjustingComboBox = 0;

	private final List<ActionListener> commitListeners = new ArrayList<ActionListener>();

	private final ChangeListener historyListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateDirectoryControls();
		}
	};

	private final ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateSelection();
		}
	};

	public LocationPaneUI(LocationPane p) {
		locationPane = p;
		browser = new LocationBrowser(p);
		commitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (commitButtonPressed()) {
					// Listeners are told before the window is hidden.
					fireCommitListeners();
					// Only an explicit Boolean.FALSE keeps the window open. A missing or any other
					// value closes it.
					Object dismiss = locationPane.getClientProperty("saveLocation.commitButton.dismissWindow");
					if (!Boolean.FALSE.equals(dismiss)) dismissWindow();
				}
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (cancelButtonPressed()) dismissWindow();
			}
		});
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				IOLocation loc = locationPane.getLocationHistory().getLocation();
				// At a root, or with no current directory, the button does nothing.
				IOLocation parent = loc == null ? null : loc.getParent();
				if (parent != null) locationPane.getLocationHistory().append(parent);
			}
		});
		newFolderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createNewFolder();
			}
		});
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ignores the events fired while updateComboBox refills the list, which would
				// otherwise append each item to the history.
				if (adjustingComboBox > 0) return;
				IOLocation loc = (IOLocation) comboBox.getSelectedItem();
				// Choosing the current directory adds no duplicate history entry.
				if (loc != null && !loc.equals(locationPane.getLocationHistory().getLocation()))
					locationPane.getLocationHistory().append(loc);
			}
		});
	}

	/** The directory shown first, when the pane's history is empty. */
	public abstract IOLocation getDefaultDirectory();

	/** Lays out the controls in panel (the pane). */
	protected abstract void installGUI(JComponent panel);

	/**
	 * Asks the user for the name of a new folder; returns null if the user cancelled (or this UI
	 * makes no folders).
	 */
	protected abstract String getNewFolderName();

	/** Whether the browser shows a new folder once it is made. */
	protected boolean isNewFolderOpened() {
		return false;
	}

	@Override
	public void installUI(JComponent c) {
		c.removeAll();
		installGUI(c);
		locationPane.getLocationHistory().addChangeListener(historyListener);
		locationPane.getSelectionModel().addChangeListener(selectionListener);
		// The default directory is used only when the history is empty, so installing again keeps
		// the current place.
		if (locationPane.getLocationHistory().getLocation() == null) {
			IOLocation loc = getDefaultDirectory();
			if (loc != null) locationPane.getLocationHistory().append(loc);
		}
		// Called directly too, since the history may already hold a location and fire no change
		// here.
		updateDirectoryControls();
		updateSelection();
	}

	@Override
	public void uninstallUI(JComponent c) {
		locationPane.getLocationHistory().removeChangeListener(historyListener);
		locationPane.getSelectionModel().removeChangeListener(selectionListener);
		c.removeAll();
	}

	public void addCommitListener(ActionListener l) {
		// A listener added twice is told only once.
		if (!commitListeners.contains(l)) commitListeners.add(l);
	}

	public void removeCommitListener(ActionListener l) {
		commitListeners.remove(l);
	}

	protected void fireCommitListeners() {
		ActionEvent e = new ActionEvent(locationPane, ActionEvent.ACTION_PERFORMED, "commit");
		// Iterates over a copy, so a listener may remove itself while being told.
		for (ActionListener l : new ArrayList<ActionListener>(commitListeners)) {
			l.actionPerformed(e);
		}
	}

	protected void dismissWindow() {
		Window w = SwingUtilities.getWindowAncestor(locationPane);
		// Without a window ancestor nothing is closed.
		if (w != null) w.setVisible(false);
	}

	/**
	 * Called when the commit button is pressed; returns whether the pane is done. If the one
	 * location selected is a folder, the browser opens it instead.
	 */
	protected boolean commitButtonPressed() {
		IOLocation[] selection = locationPane.getSelectionModel().getSelection();
		// A single navigable folder is opened instead. Returning false tells no commit listener
		// and leaves the window open.
		if (selection.length == 1 && selection[0].isDirectory() && selection[0].isNavigable()) {
			locationPane.getLocationHistory().append(selection[0]);
			return false;
		}
		return true;
	}

	/**
	 * Commits the pane as the commit button does (if it is enabled); returns whether it was
	 * enabled.
	 */
	public boolean commit() {
		if (!commitButton.isEnabled()) return false;
		// Runs the same path as a click: commitButtonPressed, the listeners and dismissal.
		commitButton.doClick();
		return true;
	}

	/** Called when the cancel button is pressed; returns whether the pane is done. */
	protected boolean cancelButtonPressed() {
		return true;
	}

	/** Makes a folder in the current directory with the name getNewFolderName() returns. */
	protected void createNewFolder() {
		IOLocation dir = locationPane.getLocationHistory().getLocation();
		if (dir == null) return;
		String name = getNewFolderName();
		// A null name means the user cancelled; nothing is made.
		if (name == null) return;
		try {
			IOLocation folder = dir.getChild(name);
			folder.mkdir();
			// Refreshed before selecting, so the new folder is already in the browser's list.
			browser.refresh(false, false, true);
			if (isNewFolderOpened()) {
				locationPane.getLocationHistory().append(folder);
			} else {
				locationPane.getSelectionModel().setSelection(folder);
			}
		} catch (IOException e) {
			// On failure the error is reported and the pane stays as it was.
			ErrorManager.println(e);
		}
	}

	/**
	 * Called when the selection changes (and when the current directory does). This UI keeps
	 * nothing in step with the selection; subclasses update their buttons here.
	 */
	protected void updateSelection() {
	}

	/** Called when the current directory changes. */
	protected void updateDirectoryControls() {
		updateUpButton();
		updateComboBox();
		IOLocation loc = locationPane.getLocationHistory().getLocation();
		// New folders can be made only in a writable current directory.
		newFolderButton.setEnabled(loc != null && loc.canWrite());
		// The selection is also refreshed when the directory changes.
		updateSelection();
	}

	protected void updateUpButton() {
		IOLocation loc = locationPane.getLocationHistory().getLocation();
		upButton.setEnabled(loc != null && loc.getParent() != null);
	}

	/** Fills the combo box with the current directory and the directories above it. */
	protected void updateComboBox() {
		// Raised so the combo box's action listener ignores the items added here. It is lowered in
		// finally, so an exception cannot leave user choices ignored.
		adjustingComboBox++;
		try {
			comboBox.removeAllItems();
			IOLocation loc = locationPane.getLocationHistory().getLocation();
			// Current directory first, then each parent up to the root. For example, b inside a
			// gives [b, a, root].
			while (loc != null) {
				comboBox.addItem(loc);
				loc = loc.getParent();
			}
			// Disabled when there is no current directory.
			comboBox.setEnabled(comboBox.getItemCount() > 0);
		} finally {
			adjustingComboBox--;
		}
	}
}
