/*
 * Builds the Swing settings panel for a MotionBlur filter, with a labelled amount slider over 0 to
 * 1 and an angle control in two label/control rows. Both controls report to one shared listener,
 * which writes the changed value into the filter and then passes the event on via
 * fireChangeListener. updatePanel copies the filter's current values back into the controls.
 * setImageFilter swaps the filter that both directions read, since the listener reads the field on
 * every event.
 */
package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MotionBlur;
import com.t4l.swing.AnglePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MotionBlurEditor extends ImageFilterEditor {
	// i18n Keys
	String AMOUNT_LABEL_KEY = "MotionBlur.Amount";
	String ANGLE_LABEL_KEY = "MotionBlur.Angle";
	String AMOUNT_TIP_KEY = "MotionBlur.AmountTip";
	String ANGLE_TIP_KEY = "MotionBlur.AngleTip";
	// end i18n keys

	MotionBlur filter;

	SimplePanel simplePanel;

	public MotionBlurEditor(MotionBlur filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel();
	}

	/**
	 * Shared by both directions: while true, change events are ignored, so setting a control in
	 * updatePanel neither writes back to the filter nor fires again, and the listener cannot
	 * re-enter itself.
	 */
	boolean adjustingControls = false;

	/** JPanel containing a slider and an angle control. */
	class SimplePanel extends JPanel {
		LocalizedFloatSlider amountSlider;
		AnglePanel anglePanel;

		ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls)
					return;
				adjustingControls = true;
				Object obj = e.getSource();
				if (obj == amountSlider)
					filter.setAmount(amountSlider.getFloatValue());
				else if (obj == anglePanel)
					filter.setAngle(anglePanel.getAngle());
				fireChangeListener(e);
				adjustingControls = false;
			}
		};

		public void updatePanel() {
			adjustingControls = true;
			// The constructor never copies filter values into the controls, so this call is what
			// first shows the filter's current amount and angle.
			amountSlider.setFloatValue(filter.getAmount());
			anglePanel.setAngle(filter.getAngle());
			adjustingControls = false;
		}

		public SimplePanel() {
			super(new GridBagLayout());
			amountSlider = new LocalizedFloatSlider(0, 1, AMOUNT_TIP_KEY);
			amountSlider.addChangeListener(changeListener);
			anglePanel = new AnglePanel();
			anglePanel.setToolTipText(Strings.getDefaultStrings(), ANGLE_TIP_KEY);
			anglePanel.setPaintingTicks(false);
			anglePanel.addChangeListener(changeListener);
			// Column 0 holds labels anchored east with no stretch, and column 1 holds controls
			// that take all extra width (weightx 1). The empty panel in row 2 spans every column
			// and takes the spare height, so both rows stay at the top.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = ImageFilterEditor.normalInsets;
			LocalizedLabel amountLabel = new LocalizedLabel(AMOUNT_LABEL_KEY);
			amountLabel.setFont(Editor.defaultFont);
			add(amountLabel, c);
			c.gridy++;
			LocalizedLabel angleLabel = new LocalizedLabel(ANGLE_LABEL_KEY);
			angleLabel.setFont(Editor.defaultFont);
			add(angleLabel, c);
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(amountSlider, c);
			c.gridy++;
			add(anglePanel, c);
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			add(new JPanel(), c);
		}
	}

	@Override
	public JPanel getPanel() {
		return simplePanel;
	}

	@Override
	public void updatePanel() {
		simplePanel.updatePanel();
	}

	@Override
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof MotionBlur)
			this.filter = (MotionBlur) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
