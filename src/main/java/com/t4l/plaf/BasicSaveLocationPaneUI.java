package com.t4l.plaf;

import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.location.LocationPane;
import com.t4l.swing.location.SaveLocationPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The usual look of a SaveLocationPane: a row with the name field and a button that shows or
 * hides the browser below it, the pane's accessory, and a footer with the commit and cancel
 * buttons. Subclasses fill the two panels in populateUpperPanel() and populateLowerPanel().
 */
public class BasicSaveLocationPaneUI extends SaveLocationPaneUI {

	/** A small triangle that points up or down. */
	private static class TriangleIcon implements Icon {
		final boolean up;

		TriangleIcon(boolean up) {
			this.up = up;
		}

		public int getIconWidth() {
			return 10;
		}

		public int getIconHeight() {
			return 10;
		}

		public void paintIcon(Component c, Graphics g0, int x, int y) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The triangle is gray when the component is disabled, and dark gray otherwise.
			g.setColor(c != null && !c.isEnabled() ? Color.gray : Color.darkGray);
			// The triangle spans x 1 to 9 and y 2 to 7 of the 10x10 icon. The up triangle has its
			// apex at y 2, the down triangle at y 7.
			int[] xs = new int[] { x + 1, x + 9, x + 5 };
			int[] ys = up ? new int[] { y + 7, y + 7, y + 2 } : new int[] { y + 2, y + 2, y + 7 };
			g.fillPolygon(xs, ys, 3);
			g.dispose();
		}
	}

	/** Shown on the expand button while the browser is visible. */
	public static final Icon UP_ICON = new TriangleIcon(true);

	/** Shown on the expand button while the browser is hidden. */
	public static final Icon DOWN_ICON = new TriangleIcon(false);

	protected final JTextField saveField = new JTextField(20);
	protected final JLabel saveLabel = new JLabel("Save As:");
	protected final JButton expandButton = new JButton(UP_ICON);
	protected JPanel lowerPanel;
	private final JPanel accessoryPanel = new JPanel(new BorderLayout());
	/**
	 * It starts expanded, matching UP_ICON on the button.
	 */
	private boolean expanded = true;

	private final PropertyChangeListener paneListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();
			// A null save name shows as an empty field. Every property change then rechecks the
			// commit button.
			if ("saveName".equals(name)) {
				String s = (String) evt.getNewValue();
				saveField.setText(s == null ? "" : s);
			} else if ("accessory".equals(name)) {
				updateAccessory();
			}
			updateCommitButton();
		}
	};

	public BasicSaveLocationPaneUI(LocationPane p) {
		super(p);
		expandButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setExpanded(!isExpanded());
			}
		});
		saveField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateCommitButton();
			}

			public void removeUpdate(DocumentEvent e) {
				updateCommitButton();
			}

			public void changedUpdate(DocumentEvent e) {
				updateCommitButton();
			}
		});
		saveField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter in the field commits only when the button is enabled.
				if (commitButton.isEnabled()) commitButton.doClick();
			}
		});
		// subclasses make their footer controls here, as their constructors use them (NovelSavePaneUI)
		getLeftFooterControls();
	}

	private SaveLocationPane getSavePane() {
		return (SaveLocationPane) locationPane;
	}

	@Override
	public void installUI(JComponent c) {
		// The field is filled before the listener and super.installUI, so the layout and
		// selectName see the name.
		String name = getSavePane().getSaveName();
		saveField.setText(name == null ? "" : name);
		locationPane.addPropertyChangeListener(paneListener);
		super.installUI(c);
		// selectName runs after the layout exists, selecting the name without its suffix.
		selectName(false);
	}

	@Override
	public void uninstallUI(JComponent c) {
		// Removing the listener stops the pane from updating this UI after it is replaced.
		locationPane.removePropertyChangeListener(paneListener);
		super.uninstallUI(c);
	}

	@Override
	protected void installGUI(JComponent panel) {
		JPanel upper = new JPanel();
		populateUpperPanel(upper);
		lowerPanel = new JPanel();
		populateLowerPanel(lowerPanel);

		JPanel footer = new JPanel(new BorderLayout());
		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// This is called a second time here. The base version returns a new array each call,
		// holding the same newFolderButton.
		for (JComponent jc : getLeftFooterControls()) {
			left.add(jc);
		}
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		right.add(cancelButton);
		right.add(commitButton);
		footer.add(left, BorderLayout.WEST);
		footer.add(right, BorderLayout.EAST);

		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		panel.add(upper, c);
		c.gridy++;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		panel.add(lowerPanel, c);
		c.gridy++;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(accessoryPanel, c);
		c.gridy++;
		panel.add(footer, c);
		// The accessory and the expanded state are applied only once the panels exist. A
		// setExpanded call made before installation takes effect here.
		updateAccessory();
		lowerPanel.setVisible(expanded);
		expandButton.setIcon(expanded ? UP_ICON : DOWN_ICON);
	}

	/** Lays out the name row. */
	protected void populateUpperPanel(JPanel upper) {
		upper.setLayout(new FlowLayout(FlowLayout.CENTER));
		upper.add(saveLabel);
		upper.add(saveField);
		upper.add(expandButton);
	}

	/** Lays out the part that is shown while this UI is expanded: the path row and the browser. */
	protected void populateLowerPanel(JPanel lower) {
		lower.setLayout(new BorderLayout());
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row.add(upButton);
		row.add(comboBox);
		lower.add(row, BorderLayout.NORTH);
		lower.add(browser, BorderLayout.CENTER);
	}

	/** The controls at the left of the footer. */
	protected JComponent[] getLeftFooterControls() {
		return new JComponent[] { newFolderButton };
	}

	private void updateAccessory() {
		accessoryPanel.removeAll();
		JComponent accessory = getSavePane().getAccessory();
		if (accessory != null) accessoryPanel.add(accessory, BorderLayout.CENTER);
		accessoryPanel.setVisible(accessory != null);
		accessoryPanel.revalidate();
		accessoryPanel.repaint();
	}

	public boolean isExpanded() {
		return expanded;
	}

	/** Shows or hides the browser (and everything else in the lower panel). */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		// lowerPanel is null before installGUI. The state is stored and applied there.
		if (lowerPanel != null) lowerPanel.setVisible(expanded);
		expandButton.setIcon(expanded ? UP_ICON : DOWN_ICON);
		Window w = SwingUtilities.getWindowAncestor(locationPane);
		// Packing resizes the window to fit the shown or hidden browser.
		if (w != null) w.pack();
	}

	@Override
	protected boolean isNewFolderOpened() {
		return true;
	}

	@Override
	protected String getNewFolderName() {
		return null;
	}

	@Override
	public IOLocation getDefaultDirectory() {
		// The "defaultDirectory" client property may be an IOLocation or a File. Anything else
		// falls back to the home folder.
		Object obj = locationPane.getClientProperty("defaultDirectory");
		if (obj instanceof IOLocation) return (IOLocation) obj;
		if (obj instanceof File) return new FileLocation((File) obj);
		return new FileLocation(new File(System.getProperty("user.home")));
	}

	/**
	 * The name in the name field; when a file is saved, the pane's suffix is added if the name
	 * doesn't end with it already.
	 */
	@Override
	public String getNewFileName() {
		String text = saveField.getText().trim();
		String suffix = getSavePane().getSuffix();
		// The suffix is added only for files, with a non-empty suffix and name. "report" with
		// suffix "txt" becomes "report.txt". "Report.TXT" is kept, as the check ignores case.
		if (!getSavePane().isDirectory() && suffix != null && suffix.length() > 0 && text.length() > 0) {
			String dotSuffix = suffix.startsWith(".") ? suffix : "." + suffix;
			if (!text.toLowerCase().endsWith(dotSuffix.toLowerCase())) text = text + dotSuffix;
		}
		return text;
	}

	@Override
	public void setNewFileName(String name) {
		saveField.setText(name);
		updateCommitButton();
	}

	@Override
	public IOLocation getSaveLocation() throws IOException {
		IOLocation dir = locationPane.getLocationHistory().getLocation();
		// With no current directory, there is no save location.
		if (dir == null) return null;
		return dir.getChild(getNewFileName());
	}

	/**
	 * Selects the name in the name field without its suffix, so typing replaces the name only.
	 *
	 * @param requestFocus whether the field also takes the keyboard focus.
	 */
	public void selectName(boolean requestFocus) {
		String text = saveField.getText();
		// For "report.txt" this selects "report". A name with no dot, or only a leading one, is
		// selected whole.
		int end = text.lastIndexOf('.');
		if (end <= 0) end = text.length();
		saveField.select(0, end);
		if (requestFocus) saveField.requestFocusInWindow();
	}

	/** Whether there is a name to save under (or the name field is hidden, so none is needed). */
	private boolean hasName() {
		// A hidden name field counts as having a name.
		return !saveField.isVisible() || saveField.getText().trim().length() > 0;
	}

	@Override
	protected void updateSelection() {
		updateCommitButton();
	}

	/** The commit button is enabled while there is a name and a directory to save in. */
	protected void updateCommitButton() {
		IOLocation dir = locationPane.getLocationHistory().getLocation();
		// Both a current directory and a name are needed to enable the button.
		commitButton.setEnabled(dir != null && hasName());
	}

	@Override
	protected boolean commitButtonPressed() {
		// The base checks must pass and a name must be present.
		if (!super.commitButtonPressed()) return false;
		return hasName();
	}
}
