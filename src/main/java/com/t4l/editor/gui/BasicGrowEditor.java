package com.t4l.editor.gui;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.GrowEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class BasicGrowEditor extends GrowEditor {

	// Icon resources
	public static final ImageIcon shrinkIcon = 
			ImageUtilities.getIcon(
					BasicGrowEditor.class.getResource("resources/panelObjectSmaller.png"));
	/**
	 * The icons are loaded once, when the class loads, and every editor instance shares them.
	 */
	public static final ImageIcon growIcon = 
			ImageUtilities.getIcon(
					BasicGrowEditor.class.getResource("resources/panelObjectLarger.png"));

	// Labels
	LocalizedLabel sizeLabel = 
			new LocalizedLabel(Strings.getDefaultStrings(), "PxFlipRotateEditor.Size");

	// Buttons
	LocalizedButton growButton;
	LocalizedButton shrinkButton;


	// Small toolbar holding the shrink and grow buttons
	JComponent weeToolbar;

	/**
	 * Creates the editor for the given application frame.
	 */
	public BasicGrowEditor(ApplicationFrame appFrame) {
		// Call the super-constructor
		super(appFrame);

		// Create buttons
		growButton = new LocalizedButton(growIcon);
		shrinkButton = new LocalizedButton(shrinkIcon);

		// Set some properties
		growButton.setOpaque(false);
		shrinkButton.setOpaque(false);

		// An empty border, with border painting turned off below, keeps the buttons showing just
		// their icons.
		growButton.setBorder(new EmptyBorder(0,0,0,0));
		shrinkButton.setBorder(new EmptyBorder(0,0,0,0));

		growButton.setToolTipText(
				new LocalizedString.Basic("GrowEditor" + "." + "growTip"));
		shrinkButton.setToolTipText(
				new LocalizedString.Basic("GrowEditor" + "." + "shrinkTip"));

		// Create the small toolbar
		weeToolbar = createPanel(shrinkButton, growButton);

		// Add the action listener
		growButton.addActionListener(actionListener);
		// The actionListener field is initialized after super(appFrame) returns and before this
		// body runs, so it is already non-null when these buttons register it.
		shrinkButton.addActionListener(actionListener);

		// Hide unnecessary borders
		growButton.setBorderPainted(false);
		shrinkButton.setBorderPainted(false);
	}	

	/**
	 * This method adds to inspector.
	 */
	@Override
	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow(sizeLabel, weeToolbar, false);
		return true;
	}

	/** 
	 * This method returns the inspector components.
	 */
	@Override
	public JComponent[][] getComponents() {
		// This is the same label-and-toolbar pair that addToInspector adds as one row.
		return new JComponent[][] {
				{sizeLabel, weeToolbar}
		};
	}

	/**
	 * This method accepts the selection only in the default mode.
	 */
	@Override
	public boolean acceptsSelection() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp != null) {
			ScrollablePreview.WorkspaceMode mode = vcp.getMode();
			// Selection is accepted only in the default workspace mode; other modes, or no canvas
			// panel, return false.
			if (mode == ScrollablePreview.DEFAULT_MODE)
				return acceptsAllInSelection(false);
		}
		return false;
	}

	/**
	 * This method updates the components.
	 */
	@Override
	public void updateComponents() {
		// Without a canvas or selection model the buttons keep whatever enabled state they last
		// had.
		if (appFrame.getCanvas() == null) return;
		if (appFrame.getSelectionModel() == null) return;

		// Each button is enabled only if the selection can take a 10% step in its direction: a
		// factor of 1.1 to grow, 0.9 to shrink.
		growButton.setEnabled(canScale(1.1));
		shrinkButton.setEnabled(canScale(0.9));
	}

	// Executed actions
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// One listener serves both buttons, so the button is told apart by comparing the event
			// source by identity.
			Object src = e.getSource();
			if (src == growButton)
				increaseSelectionSize();
			else if (src == shrinkButton)
				decreaseSelectionSize();
		}
	};
}
