/*
 * Builds a text box editor panel: a non-floatable toolbar of six toggle buttons choosing plain,
 * scrolling or one of four bubble shapes, plus a background checkbox and color well. User actions
 * all pass through one shared listener, which dispatches by event source to the inherited
 * do-methods; updateComponents reads the current state back through inherited getters and sets the
 * controls to match. Both paths raise the shared adjusting counter, and while it is positive the
 * listener drops further action events instead of turning control updates into new edits.
 */
package com.t4l.editor.gui;

import com.t4l.Tech4Learning;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.TextBoxEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.swing.ColorWell;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * The BasicTextBoxEditor displays all of the default text editing options.
 */
public class BasicTextBoxEditor extends TextBoxEditor {
	/**
	 * Static, so each icon is loaded once from resources relative to the Tech4Learning class and
	 * shared by the buttons of every instance.
	 */
	public static final ImageIcon
					circleIcon   = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextCircle.png")),
					cloudIcon    = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextCloud.png")),
					squareIcon   = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextRect.png")),
					flowIcon     = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextFlow.png")),
					boxIcon      = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextBox.png")),
					scrollIcon   = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextScroll.png"));
	
	/**
	 * Reentrancy guard that is positive while the listener or updateComponents runs. A counter
	 * rather than a boolean lets the two paths nest and still return to the earlier value.
	 */
	int adjusting = 0;
	
	protected LocalizedToggleButton 
					boxButton = new LocalizedToggleButton(boxIcon),
					scrollButton = new LocalizedToggleButton(scrollIcon),
					circleBubbleButton = new LocalizedToggleButton(circleIcon),
					squareBubbleButton = new LocalizedToggleButton(squareIcon),
					cloudBubbleButton = new LocalizedToggleButton(cloudIcon),
					flowBubbleButton = new LocalizedToggleButton(flowIcon);

	protected LocalizedLabel
					label = new LocalizedLabel(new LocalizedString.Basic("TextBubbleEditor.border"));

	protected ColorWell
					backgroundColor = new ColorWell(Color.white),
					strokeColor = new ColorWell(Color.black);
					
	protected LocalizedCheckBox
	    			backgroundCheckbox = new LocalizedCheckBox("TextBoxEditor.BackgroundCheckBox");

	protected JToolBar toolbar = new JToolBar();

	ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Dropping events here keeps control changes made inside updateComponents from being
			// applied back to the document as user edits.
			if (adjusting > 0)
				return;
			adjusting++;
			try {
				Object src = e.getSource();
				// The two doBubbleType arguments pack as (first << 8) + second into the values
				// updateComponents matches: circle 10*256+22 = 2582, square 13*256+21 = 3349,
				// cloud 11*256+23 = 2839, flow 13*256+24 = 3352.
				if (src == boxButton)
					doPlainTextBox(false);
				else if (src == scrollButton)
					doPlainTextBox(true);
				else if (src == circleBubbleButton)
					doBubbleType(10, 22);
				else if (src == squareBubbleButton)
					doBubbleType(13, 21);
				else if (src == cloudBubbleButton)
					doBubbleType(11, 23);
				else if (src == flowBubbleButton)
					doBubbleType(13, 24);
				else if (src == backgroundColor)
					doBackgroundFill(backgroundColor.getColor(), eventKey);
				else if (src == strokeColor)
					doStrokeFill(strokeColor.getColor(), eventKey);
				else if (src == backgroundCheckbox)
					doBackgroundActive(backgroundCheckbox.isSelected());					
			} catch (LockedException el) {
				// Failures are printed and swallowed so event dispatch carries on; the finally
				// block still lowers the guard.
				el.printStackTrace();
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			} finally {
				adjusting--;
			}
		}
	};

	public BasicTextBoxEditor(ApplicationFrame appFrame, boolean useScrollPanes, boolean supportOpaqueTextBackground) {
		super(appFrame, useScrollPanes, supportOpaqueTextBackground);

		// The order of these add calls sets the on-screen order, which differs from the field
		// order: square comes before cloud and circle.
		toolbar.setFloatable(false);
		toolbar.add(boxButton);
		toolbar.add(scrollButton);
		toolbar.add(squareBubbleButton);
		toolbar.add(cloudBubbleButton);
		toolbar.add(circleBubbleButton);
		toolbar.add(flowBubbleButton);

		boxButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.box.buttonTip"));
		scrollButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.scroll.buttonTip"));
		squareBubbleButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.square.buttonTip"));
		flowBubbleButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.flow.buttonTip"));
		circleBubbleButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.circle.buttonTip"));
		cloudBubbleButton.setToolTipText(new LocalizedString.Basic("TextBoxEditor.cloud.buttonTip"));

		backgroundColor.setToolTipText(new LocalizedString.Basic("TextBoxEditor.backgroundWellTip"));
		
		// Every control shares one listener, which tells them apart by the identity of the event
		// source.
		backgroundColor.addActionListener(actionListener);
		backgroundCheckbox.addActionListener(actionListener);
		
		boxButton.addActionListener(actionListener);
		scrollButton.addActionListener(actionListener);
		squareBubbleButton.addActionListener(actionListener);
		cloudBubbleButton.addActionListener(actionListener);
		circleBubbleButton.addActionListener(actionListener);
		flowBubbleButton.addActionListener(actionListener);
		
		installListeners(backgroundColor, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY, Editor.ComponentListenerType.BACKGROUND_JOB));
	}
	
	public LocalizedToggleButton getBoxButton() {
		return boxButton;
	}
	
	public LocalizedToggleButton getScrollButton() {
		return scrollButton;
	}
	
	public LocalizedToggleButton getSquareBubbleButton() {
		return squareBubbleButton;
	}
	
	public LocalizedToggleButton getFlowBubbleButton() {
		return flowBubbleButton;
	}

	public LocalizedToggleButton getCircleBubbleButton() {
		return circleBubbleButton;
	}
	
	public LocalizedToggleButton getCloudBubbleButton() {
		return cloudBubbleButton;
	}
	
	public LocalizedLabel getLabel() {
		return label;
	}

	@Override
	public JComponent[][] getComponents() {
		// Two layout rows: the border label with the shape toolbar, then the background checkbox
		// with its color well.
		return new JComponent[][] {{label, toolbar}, {backgroundCheckbox, backgroundColor}};
	}
	
	public LocalizedCheckBox getBackgroundCheckbox() {
		return backgroundCheckbox;
	}
	
	public ColorWell getBackgroundColorWell() {
		return backgroundColor;
	}

	@Override
	public void updateComponents() {
		// Raised before any control changes, so events from the setSelected and setColor calls
		// below are ignored by the listener.
		adjusting++;
		try {
			DocumentEditor docEditor = getDocumentEditor();
			// With no document editor the controls keep their previous state; the finally block
			// still lowers the guard.
			if (docEditor == null)
				return;
        
	        // All six buttons are cleared first, so at most one ends up selected.
	        boxButton.setSelected(false);
	        circleBubbleButton.setSelected(false);
	        cloudBubbleButton.setSelected(false);
	        scrollButton.setSelected(false);
	        squareBubbleButton.setSelected(false);
	        flowBubbleButton.setSelected(false);
	        backgroundCheckbox.setSelected(isBackgroundActive());
	        backgroundColor.setColor(getBackgroundColor());
			
			int[] types = getTextBoxTypes();
			// An empty array counts as mixed and selects nothing; otherwise any element unlike the
			// first marks a mixed selection, e.g. {2582, 2582, 3349} selects no button.
			boolean typesAreTheSame = types.length > 0;
			for (int i = 1; i < types.length; i++) {
				if (types[i] != types[0]) 
					typesAreTheSame = false;
			}

			boolean[] scrollables = isTextBoxScrollables();
			scrollButton.setVisible(true); // all textBoxes must be scrollable in order for this to appear
			// An empty array leaves the scroll button visible.
			for (int i = 0; i < scrollables.length; i++) {
				if (!scrollables[i])
					scrollButton.setVisible(false);
			}

			// A button is selected only when all boxes share one type; a shared value matching
			// none of the six leaves every button cleared.
			if (typesAreTheSame) {
				// bubble types are packed as (type << 8) + sub type
				if (types[0] == TextBoxEditor.TYPE_PLAIN)
					boxButton.setSelected(true); 
				else if (types[0] == TextBoxEditor.TYPE_SCROLL_PANE)
					scrollButton.setSelected(true);
				else if (types[0] == 3352)
					flowBubbleButton.setSelected(true);
				else if (types[0] == 2582)
					circleBubbleButton.setSelected(true);
				else if (types[0] == 3349)
					squareBubbleButton.setSelected(true);
				else if (types[0] == 2839)
					cloudBubbleButton.setSelected(true);
			}
		} finally {
			// Always lowered, even after the early return above, so the listener is not left
			// blocked.
			adjusting--;
		}
	}
}
