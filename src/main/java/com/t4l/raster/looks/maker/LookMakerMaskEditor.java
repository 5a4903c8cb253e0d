/*
 * Builds a Swing panel that edits one LookMask. A combo box chooses between no mask and rounded
 * corners and switches a CardLayout card, while a slider sets the corner radius. Both listeners
 * write into the current mask and then ask the owning LookMaker to redraw its preview, and update
 * copies the mask back into the controls.
 */
package com.t4l.raster.looks.maker;

import com.t4l.raster.looks.LookMask;
import com.t4l.swing.BetterSlider;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel that edits one LookMask: "None" or rounded corners, with a radius slider on its own card.
 * Only the radius slider is guarded against re-entrant updates.
 */
public class LookMakerMaskEditor extends JPanel {

	LookMask lookMask;
	LookMaker parent;
	/**
	 * True only while update sets the slider, so the slider listener does not write that value
	 * back into the mask.
	 */
	boolean updating;

	JPanel cardPanel;
	JPanel roundedCornerPanel;

	JComboBox maskType = new JComboBox();
	JSlider radiusSlider = new BetterSlider(0, 100);

	public LookMakerMaskEditor(final LookMaker lookMaker) {
		super(new GridBagLayout());
		this.parent = lookMaker;

		roundedCornerPanel = new JPanel(new GridBagLayout());

		maskType.addItem("None");
		maskType.addItem("Rounded Corners");

		maskType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (lookMask == null)
					return;

				// Index 0 stores a null mask type and index 1 stores the string that update
				// matches against, so the two must stay in step.
				if (maskType.getSelectedIndex() == 0) {
					lookMask.setMaskType(null);
					((CardLayout) cardPanel.getLayout()).show(cardPanel,
							"none");

				} else if (maskType.getSelectedIndex() == 1) {

					lookMask.setMaskType("mask-rounded-corners");
					((CardLayout) cardPanel.getLayout()).show(cardPanel,
							"corners");

				}

				parent.updatePreview();
			}
		});

		radiusSlider.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (lookMask == null || updating)
					return;
				// The radius is stored in slider units without scaling, so a slider value of 30
				// gives a corner radius of 30.0.
				double r = (double) radiusSlider.getValue();
				lookMask.setCornerRadius(r);

				parent.updatePreview();

			}
		});

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		// The label and slider get vertical weight, so the row is centered in whatever height the
		// card area gives it.
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.WEST;
		roundedCornerPanel.add(new JLabel("Corner Radius:"), gbc);
		gbc.weightx = 1.0;
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		roundedCornerPanel.add(radiusSlider, gbc);

		cardPanel = new JPanel(new CardLayout());
		cardPanel.add(new JPanel(), "none");
		cardPanel.add(roundedCornerPanel, "corners");

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		add(maskType, gbc);
		gbc.gridy++;
		add(cardPanel, gbc);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridy++;
		gbc.fill = GridBagConstraints.BOTH;
		add(new JPanel(), gbc);
	}

	/**
	 * Requires lookMask to be non-null. The slider listener is skipped while setValue runs, but
	 * setSelectedIndex can fire the combo listener above, which writes the same type back into the
	 * mask and refreshes the preview.
	 */
	public void update() {
		// The cast truncates, so a radius of 12.7 shows as 12, and a later slider move stores a
		// whole-number value.
		int v = (int) lookMask.getCornerRadius();
		updating = true;
		try {
			radiusSlider.setValue(v);
		} finally {
			updating = false;
		}

		String type = lookMask.getMaskType();
		// Null and empty both select "None"; any other unknown type leaves the combo box where it
		// was.
		if (type == null || type.equals("")) {
			maskType.setSelectedIndex(0);
		} else if (type.equals("mask-rounded-corners")) {
			maskType.setSelectedIndex(1);
		}
	}

	/**
	 * Stores the mask and refreshes the controls; update reads the mask at once, so it must not be
	 * null here.
	 */
	public void setLookMask(LookMask lookMask) {
		this.lookMask = lookMask;
		update();
	}

}
