/*
 * Builds the Swing settings panel for a Noise filter, with an amount slider over 0 to 1 and a
 * monochrome checkbox. The slider reports through a ChangeListener and the checkbox through an
 * ItemListener; each writes its value into the filter and then passes a ChangeEvent on via
 * fireChangeListener. updatePanel copies the filter's amount and monochrome setting back into the
 * controls, with the adjustingControls flag raised so those updates are not taken as user edits.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Noise;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NoiseEditor extends ImageFilterEditor {
	String AMOUNT_LABEL = "Amount:";
	String MONOCHROME_LABEL = "Monochrome";

	Noise filter;

	SimplePanel simplePanel;

	public NoiseEditor(Noise filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel();
	}

	boolean adjustingControls = false;

	/** JPanel containing a checkbox and a slider. */
	class SimplePanel extends JPanel {
		FloatSlider amountSlider;
		JCheckBox monochromeCheck;

		ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls)
					return;
				adjustingControls = true;
				Object obj = e.getSource();
				// Only the slider is registered with this listener, so this is the one case it
				// handles; the checkbox has its own listener below.
				if (obj == amountSlider)
					filter.setAmount(amountSlider.getFloatValue());
				fireChangeListener(e);
				adjustingControls = false;
			}
		};

		public void updatePanel() {
			adjustingControls = true;
			amountSlider.setFloatValue(filter.getAmount());
			monochromeCheck.setSelected(filter.isMonochrome());
			adjustingControls = false;
		}

		public SimplePanel() {
			super(new GridBagLayout());
			amountSlider = new FloatSlider(0, 1);
			amountSlider.addChangeListener(changeListener);
			monochromeCheck = new JCheckBox(MONOCHROME_LABEL);
			monochromeCheck.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (adjustingControls)
						return;
					adjustingControls = true;
					filter.setMonochrome(monochromeCheck.isSelected());
					// Wraps the checkbox as the source of a new ChangeEvent, so item changes reach
					// the same change-listener path as slider changes.
					fireChangeListener(new ChangeEvent(e.getSource()));
					adjustingControls = false;
				}
			});
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = ImageFilterEditor.normalInsets;
			add(new JLabel(AMOUNT_LABEL), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(amountSlider, c);
			// The checkbox sits under the slider in column 1, leaving its column 0 cell empty, and
			// the filler in row 2 takes the spare height.
			c.gridy++;
			add(monochromeCheck, c);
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
		if (filter instanceof Noise)
			this.filter = (Noise) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
