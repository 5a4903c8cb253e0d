package com.t4l.editor.gui;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * The class describes the functionality of the Fill section in the Inspector.
 * 
 */
@SuppressWarnings("serial")
public class BasicFillableEditor extends FillableEditor {
	/*
	 * The class configures the fill label and the fill checkbox, the color
	 * wells and the file choosers.
	 * 
	 * It also includes this class's own ActionListener (actionListener), which
	 * handles the events of those components.
	 */

	protected LocalizedLabel label = new LocalizedLabel(getFillLabelText()) {
		private static final long serialVersionUID = 1L;

		@Override
		public void updateLocale(Locale l) {
			// This check guards against locale updates that run while the outer editor is still
			// being constructed.
			if (BasicFillableEditor.this == null)
				return;
			setText(getFillLabelText());
		};
	};

	protected LocalizedCheckBox fillCheckbox = new LocalizedCheckBox(getFillLabelText()) {
		private static final long serialVersionUID = 1L;

		@Override
		public void updateLocale(Locale l) {
			if (BasicFillableEditor.this == null)
				return;
			setText(getFillLabelText());
			setToolTipText(Strings.Get("fillCheckboxTip"));
		};
	};

	protected ColorWell colorWell1 = new ColorWell(Color.white);
	protected LocalizedButton chooseFile1 = new LocalizedButton("chooseFile");

	protected ColorWell colorWell2 = new ColorWell(Color.white);
	protected LocalizedButton chooseFile2 = new LocalizedButton("chooseFile");

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Changes made by this code in updateComponents raise adjusting above zero, so the
			// events they fire are ignored here and do not write back a fill.
			if (adjusting > 0)
				return;

			Object src = e.getSource();
			if (src == colorWell1 || src == colorWell2)
				setFill(((ColorWell) src).getColor(), eventKey);
			else if (src == fillCheckbox)
				setFillActive(fillCheckbox.isSelected());
			else if (src == chooseFile1 || src == chooseFile2) {
				// Both file buttons lead to the same texture-file chooser; which button was
				// pressed does not matter.
				chooseTexturePaintFileOffEDT(true);
			}
		}
	};

	private int adjusting = 0;
	private static final int CHECKBOX_ROW = 0;
	private static final int LABEL_ROW = 1;

	/**
	 * Constructor for the BasicFillableEditor class.
	 * 
	 * @param f
	 *            the ApplicationFrame associated with this Editor
	 * @param showForNewShapes
	 *            whether or not to show this editor for newly created shapes
	 */
	public BasicFillableEditor(ApplicationFrame f, boolean showForNewShapes) {
		super(f, showForNewShapes);

		chooseFile1.setToolTipText(new LocalizedString.Basic("chooseFileTip"));
		colorWell1.setToolTipText(new LocalizedString.Basic("fillToolTip"));
		chooseFile2.setToolTipText(new LocalizedString.Basic("chooseFileTip"));
		colorWell2.setToolTipText(new LocalizedString.Basic("fillToolTip"));
		// Get notified when something you care about changes.
		colorWell1.addActionListener(actionListener);
		chooseFile1.addActionListener(actionListener);
		colorWell2.addActionListener(actionListener);
		chooseFile2.addActionListener(actionListener);
		fillCheckbox.addActionListener(actionListener);

		installListeners(colorWell1,
				EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));
		installListeners(colorWell2,
				EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));
	}

	/**
	 * Returns both color wells of this editor.
	 */
	protected ColorWell[] getColorWell() {
		return new ColorWell[] { colorWell1, colorWell2 };
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public JComponent[][] getComponents() {

		return new JComponent[][] { { fillCheckbox, colorWell1, chooseFile1 }, { label, colorWell2, chooseFile2 } };
	}

	/*
	 * @see com.t4l.editor.FillableEditor#updateComponents()
	 */
	@Override
	public void updateComponents() {
		// adjusting is paired with the decrement below; if an exception is thrown in between, the
		// counter stays raised and every later user event is ignored.
		adjusting++;

		// Non-color paints such as textures or gradients are shown as black in the wells.
		Color c = Color.black;
		Paint p = getPaint();
		if (p instanceof Color)
			c = (Color) p;

		colorWell2.setColor(c);
		colorWell1.setColor(c);

		// Only one of the two rows shows: the checkbox row when the fill is optional, and the
		// plain label row when a fill is required.
		setRowVisible(CHECKBOX_ROW, !isFillRequired());
		setRowVisible(LABEL_ROW, isFillRequired());

		fillCheckbox.updateLocale(null);
		fillCheckbox.setSelected(isFillActive());

		// This can only hide a button and never show it, because it ANDs in the button's current
		// visibility.
		chooseFile1.setVisible(showFileFills() && chooseFile1.isVisible());
		chooseFile2.setVisible(showFileFills() && chooseFile2.isVisible());

		adjusting--;
	}

	/**
	 * Returns the text for the "Fill" label.
	 * 
	 * @return the text for the "Fill" label
	 */
	public String getFillLabelText() {
		return Strings.Get("fillLabel");
	}

	long lastFillSet = 0;
	Runnable stealFocusRunnable = new Runnable() {
		@Override
		public void run() {
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (vcp != null) {
				vcp.getContentPanel().requestFocus();
			}

			// The runnable keeps grabbing focus every 50 ms and stops itself once more than 750 ms
			// have passed since the last fill change.
			if ((System.currentTimeMillis() - lastFillSet) > 750) {
				BackgroundRunnableScheduler.stopRunnable(stealFocusRunnable);
			}
		}
	};

	/*
	 * {@inheritDoc}
	 */
	@Override
	public SetFillAction setFill(Paint p, Object eventKey) {
		SetFillAction returnValue = super.setFill(p, eventKey);
		// After setting the fill while a text box is being edited, give the
		// focus back to the canvas.
		if (isEditingTextBox()) {
			// Recording the time here extends the focus-grab window whenever the fill changes
			// again.
			lastFillSet = System.currentTimeMillis();
			BackgroundRunnableScheduler.scheduleTimedRunnable(stealFocusRunnable, 50);// try to
																						// grab
																						// focus
																						// every
																						// 50
																						// milliseconds
		}
		return returnValue;
	}
}
