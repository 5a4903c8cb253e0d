/*
 * Inspector controls for a background fill: a checkbox row when the fill is optional, and a label
 * row otherwise, each with its own color well. Well and checkbox actions call setBackgroundFill or
 * setBackgroundFillActive. updateComponents copies the current state back into the controls under
 * the adjusting counter, so those programmatic changes are not treated as edits. A fill change
 * made while a text box is being edited starts a scheduled task that keeps moving focus back to
 * the canvas.
 */
package com.t4l.editor.gui;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.BackgroundFillableEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * The background fill properties panel.
 */
public abstract class BasicBackgroundFillableEditor extends BackgroundFillableEditor {
	/** Suppresses action events while the components are being updated. */
	int adjusting = 0;

	LocalizedLabel label = new LocalizedLabel("backgroundLabel");
	LocalizedCheckBox checkBox = new LocalizedCheckBox("backgroundLabel");
	ColorWell well1 = new ColorWell(Color.black);
	ColorWell well2 = new ColorWell(Color.black);

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Otherwise the setColor and setSelected calls in updateComponents would be handled as
			// user edits.
			if (adjusting > 0)
				return;
			Object src = e.getSource();
			if (src == checkBox) {
				setBackgroundFillActive(checkBox.isSelected());
			} else if (src == well1 || src == well2) {
				setBackgroundFill(((ColorWell)src).getColor(), eventKey);
			}
		}
	};

	public BasicBackgroundFillableEditor(ApplicationFrame f) {
		super(f);
		well1.setToolTipText(new LocalizedString.Basic("backgroundToolTip"));
		well2.setToolTipText(new LocalizedString.Basic("backgroundToolTip"));
		checkBox.setToolTipText(new LocalizedString.Basic("backgroundCheckboxTip"));
		
		well1.addActionListener(actionListener);
		well2.addActionListener(actionListener);
		checkBox.addActionListener(actionListener);
		installEventKeyListeners(well1);
		installEventKeyListeners(well2);
	}

	public abstract boolean isBackgroundFillOptional();
	protected String getLabelText() {
		return Strings.Get("backgroundLabel");
	}

	/** Focus stealing runnable. */
	long lastFillSet = 0;
	/**
	 * Each run moves focus to the canvas content panel, and the task stops itself once more than
	 * 750 ms have passed since the last fill change. For example, fills set at t=0 and t=500 keep
	 * it running until about t=1250.
	 */
	Runnable stealFocusRunnable = new Runnable() {
		public void run() {
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (vcp != null) {
				vcp.getContentPanel().requestFocus();
			}

			if (System.currentTimeMillis() - lastFillSet > 750)
				BackgroundRunnableScheduler.stopRunnable(stealFocusRunnable);
		}
	};
	/**
	 * Overridden to move focus back to the canvas while a text box is being edited.
	 */
	public void setBackgroundFill(Color newPaint, Object eventKey) {
		super.setBackgroundFill(newPaint, eventKey);
		if (isEditingTextBox()) {
			lastFillSet = System.currentTimeMillis();
			// Each fill change refreshes lastFillSet, which restarts the 750 ms window the
			// runnable checks.
			BackgroundRunnableScheduler.scheduleTimedRunnable(stealFocusRunnable, 50L);
		}
	}

	/**
	 * Row indices follow the row order returned by getComponents.
	 */
	private static final int CHECKBOX_ROW = 0;
	private static final int LABEL_ROW = 1;
    
    	
	public JComponent [][] getComponents() {
		return new JComponent[][] { { checkBox, well1 }, { label, well2 } };
	}

	public void updateComponents() {
		adjusting++;
		try {
			// Exactly one row is shown. Both wells get the same color, so whichever one is visible
			// shows the current fill.
			setRowVisible(CHECKBOX_ROW, isBackgroundFillOptional());
			setRowVisible(LABEL_ROW, !isBackgroundFillOptional());
			well1.setColor(getBackgroundFill());
			well2.setColor(getBackgroundFill());
			checkBox.setSelected(isBackgroundFillActive());
		} finally {
			adjusting--;
		}
	}
}
