/*
 * Builds the Swing settings panel for an OilPaint filter, which has an amount and a variation
 * value, each held in a slider over 0 to 1. Both sliders share one listener that writes the
 * changed slider's value into the filter and then passes the event on via fireChangeListener.
 * updatePanel copies both filter values back into the sliders under the adjustingControls flag, so
 * those updates are not taken as edits.
 */
package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.OilPaint;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OilPaintEditor extends ImageFilterEditor {
	String AMOUNT_LABEL_KEY = "OilPaint.Amount";
	String AMOUNT_TIP_KEY = "OilPaint.AmountTip";
	String VARIATION_LABEL_KEY = "OilPaint.Variation";
	String VARIATION_TIP_KEY = "OilPaint.VariationTip";

	OilPaint filter;

	SimplePanel simplePanel;

	public OilPaintEditor(OilPaint filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel();
	}

	boolean adjustingControls = false;

	/** JPanel containing the sliders; only the amount slider is shown. */
	class SimplePanel extends JPanel {
		LocalizedFloatSlider varSlider;
		LocalizedFloatSlider amtSlider;

		ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls)
					return;
				adjustingControls = true;
				Object obj = e.getSource();
				// The source is compared by identity with each slider, and the match decides
				// whether variation or amount is set.
				if (obj == varSlider)
					filter.setVariation(varSlider.getFloatValue());
				else if (obj == amtSlider)
					filter.setAmount(amtSlider.getFloatValue());
				fireChangeListener(e);
				adjustingControls = false;
			}
		};

		public void updatePanel() {
			adjustingControls = true;
			// The variation slider is set here too, so its value tracks the filter alongside the
			// amount.
			varSlider.setFloatValue(filter.getVariation());
			amtSlider.setFloatValue(filter.getAmount());
			adjustingControls = false;
		}

		public SimplePanel() {
			super(new GridBagLayout());
			varSlider = new LocalizedFloatSlider(0, 1, VARIATION_TIP_KEY);
			amtSlider = new LocalizedFloatSlider(0, 1, AMOUNT_TIP_KEY);
			varSlider.addChangeListener(changeListener);
			amtSlider.addChangeListener(changeListener);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = ImageFilterEditor.normalInsets;
			LocalizedLabel label = new LocalizedLabel(AMOUNT_LABEL_KEY);
			label.setFont(Editor.defaultFont);
			add(label, c);
			// Resetting gridy keeps the slider in row 0 beside its label. The filler in row 1
			// spans all columns with weighty 1, so that row stays at the top.
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(amtSlider, c);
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
		if (filter instanceof OilPaint)
			this.filter = (OilPaint) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
