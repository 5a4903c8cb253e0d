package com.t4l.plaf;

import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.location.LocationPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The Mac look of an open pane: the path row above, a source list of places at the left of the
 * tile browser, and a footer with the new folder, cancel and open buttons.
 */
public class AquaOpenLocationPaneUI extends OpenLocationPaneUI {

	/** A list of places; choosing one shows it in the browser. */
	public static class SourceList extends JList<IOLocation> {
		private static final long serialVersionUID = 1L;

		final DefaultListModel<IOLocation> model;

		public SourceList() {
			// The list keeps its own model so add() can append to it.
			this(new DefaultListModel<IOLocation>());
		}

		private SourceList(DefaultListModel<IOLocation> model) {
			super(model);
			this.model = model;
		}

		/** Adds the locations at the end of the list. */
		public void add(IOLocation[] locations) {
			for (IOLocation loc : locations) {
				model.addElement(loc);
			}
		}
	}

	protected final SourceList sourceList = new SourceList();

	public AquaOpenLocationPaneUI(LocationPane p) {
		super(p);
		sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sourceList.setUI(new AquaSourceListUI());
		sourceList.setCellRenderer(new SourceListLocationRenderer(p.getGraphicCache(), sourceList));
		sourceList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events are ignored, so a drag through the list adds one history entry,
				// not many.
				if (e.getValueIsAdjusting()) return;
				IOLocation loc = sourceList.getSelectedValue();
				// Choosing the current location again adds no duplicate history entry.
				if (loc != null && !loc.equals(locationPane.getLocationHistory().getLocation()))
					locationPane.getLocationHistory().append(loc);
			}
		});
	}

	@Override
	protected void installGUI(JComponent panel) {
		// The default layout has the footer. The two-argument form can leave it out.
		installGUI(panel, true);
	}

	/**
	 * Lays out the pane; the source list holds the home folder and the roots of the file system
	 * when nothing was added to it first.
	 */
	protected void installGUI(JComponent panel, boolean includeFooter) {
		// Defaults are added only to an empty list. Places added before this call are kept, and
		// installing again adds no duplicates.
		if (sourceList.model.isEmpty()) {
			sourceList.add(new IOLocation[] { new FileLocation(new File(System.getProperty("user.home"))) });
			for (File root : File.listRoots()) {
				sourceList.add(new IOLocation[] { new FileLocation(root) });
			}
		}
		panel.setLayout(new BorderLayout());
		JPanel top = new JPanel(new FlowLayout(FlowLayout.CENTER));
		top.add(upButton);
		top.add(comboBox);
		panel.add(top, BorderLayout.NORTH);

		JScrollPane sourceScrollPane = new JScrollPane(sourceList);
		// The source list gets a fixed preferred width beside the browser.
		sourceScrollPane.setPreferredSize(new Dimension(150, 240));
		JPanel center = new JPanel(new BorderLayout());
		center.add(sourceScrollPane, BorderLayout.WEST);
		browser.setPreferredSize(new Dimension(400, 280));
		center.add(browser, BorderLayout.CENTER);
		panel.add(center, BorderLayout.CENTER);

		if (includeFooter) {
			JPanel footer = new JPanel(new BorderLayout());
			JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
			left.add(newFolderButton);
			JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			right.add(cancelButton);
			right.add(commitButton);
			footer.add(left, BorderLayout.WEST);
			footer.add(right, BorderLayout.EAST);
			panel.add(footer, BorderLayout.SOUTH);
		}
	}

	/** The open button is enabled while something is selected. */
	@Override
	protected void updateSelection() {
		// The open button is enabled only while the selection has at least one item.
		commitButton.setEnabled(locationPane.getSelectionModel().getSelection().length > 0);
	}

	/** The home folder. */
	@Override
	public IOLocation getDefaultDirectory() {
		// A new location is made on each call.
		return new FileLocation(new File(System.getProperty("user.home")));
	}

	@Override
	protected String getNewFolderName() {
		String name = JOptionPane.showInputDialog(locationPane, "Name of the new folder:", "untitled folder");
		// Cancel or a blank entry gives null. Otherwise the name is trimmed, so "  Notes " gives
		// "Notes".
		if (name == null || name.trim().length() == 0) return null;
		return name.trim();
	}
}
