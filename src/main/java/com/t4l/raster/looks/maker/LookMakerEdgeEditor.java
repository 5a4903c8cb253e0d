/*
 * Edits a LookEdge: a combo picks no edge, a bevel or a soft edge, a CardLayout swaps in the
 * matching controls, and the bevel angle, bevel amount and soft-edge amount write straight into
 * the edge and refresh the parent's preview. The lowercased combo text serves both as the card
 * name and as the type string stored on the edge, with null for none. Every listener and update()
 * raise the adjusting counter, so update() can push the edge's values into the widgets without
 * their listeners writing them back. Listeners do nothing until setLookEdge supplies an edge.
 */
package com.t4l.raster.looks.maker;

import com.t4l.raster.looks.LookEdge;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.BetterSlider;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LookMakerEdgeEditor extends JPanel {
    LookEdge lookEdge;
    LookMaker parent;

    JPanel cardPanel;
    JPanel bevelPanel;
    JPanel edgePanel;

    int adjusting = 0;
    AnglePanel angle = new AnglePanel();
    BetterSlider bevelAmount = new BetterSlider(1, 50);
    BetterSlider edgeAmount = new BetterSlider(1, 100);
    JComboBox control = new JComboBox();

    public LookMakerEdgeEditor(LookMaker parent) {
	this.parent = parent;

	setLayout(new GridBagLayout());

	control.addItem("None");
	control.addItem("Bevel");
	control.addItem("Softedge");
	control.addItemListener(new ItemListener() {
	    public void itemStateChanged(ItemEvent e) {
		// JComboBox fires this for the deselected item and then for the selected one, so the type
		// is set twice per change and the selected item's name is the one left on the edge.
		if (adjusting > 0) return;
		adjusting ++;
		try {
		    // The finally block still lowers adjusting on this early return.
		    if (lookEdge == null) return;

		    // Lowercasing yields none, bevel or softedge, which are the card names registered
		    // below.
		    String name = e.getItem().toString().toLowerCase();
		    ((CardLayout)cardPanel.getLayout()).show(cardPanel, name);

		    if (name.equals("bevel")) lookEdge.setType("bevel");
		    else if (name.equals("softedge")) lookEdge.setType("softedge");
		    else lookEdge.setType(null);

		    parent.updatePreview();
		} finally {
		    adjusting --;
		}
	    }
	});

	bevelPanel = new JPanel(new GridBagLayout());
	edgePanel = new JPanel(new GridBagLayout());

	bevelAmount.addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		if (adjusting > 0) return;
		if (lookEdge == null) return;
		adjusting ++;
		try {
		    lookEdge.setBevelAmount(bevelAmount.getValue());
		    parent.updatePreview();
		} finally {
		    adjusting --;
		}
	    }
	});

	edgeAmount.addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		if (adjusting > 0) return;
		if (lookEdge == null) return;
		adjusting ++;
		try {
		    lookEdge.setSoftedgeAmount(edgeAmount.getValue());
		    parent.updatePreview();
		} finally {
		    adjusting --;
		}
	    }
	});

	angle.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		if (adjusting > 0) return;
		if (lookEdge == null) return;
		adjusting ++;
		try {
		    lookEdge.setBevelAngle(angle.getAngle());
		    parent.updatePreview();
		} finally {
		    adjusting --;
		}
	    }
	});

	GridBagConstraints d = new GridBagConstraints();

	d.gridx = 0; d.gridy = 0;
	d.anchor = GridBagConstraints.WEST;

	d.gridx = 0; d.gridy ++;
	d.gridwidth = 2;
	d.anchor = GridBagConstraints.CENTER;
	bevelPanel.add(angle, d);

	d.gridx = 0; d.gridy ++;
	d.gridwidth = 1;
	d.anchor = GridBagConstraints.EAST;
	d.weightx = 0.0;
	bevelPanel.add(new JLabel("Amount:"), d);
	d.gridx ++;
	d.fill = GridBagConstraints.HORIZONTAL;
	d.anchor = GridBagConstraints.WEST;
	d.weightx = 1.0;
	bevelPanel.add(bevelAmount, d);

	d.weightx = 1.0; d.weighty = 1.0;
	d.gridy ++;
	d.fill = GridBagConstraints.BOTH;
	bevelPanel.add(new JPanel(), d);

	d.gridx = 0; d.gridy = 0;
	d.weightx = 0.0; d.weighty = 0.0;
	d.anchor = GridBagConstraints.WEST;
	edgePanel.add(new JLabel("Amount:"), d);
	d.gridx ++;
	d.fill = GridBagConstraints.HORIZONTAL;
	d.anchor = GridBagConstraints.WEST;
	d.weightx = 1.0;
	edgePanel.add(edgeAmount, d);

	d.weightx = 1.0; d.weighty = 1.0;
	d.gridy ++;
	d.fill = GridBagConstraints.BOTH;
	edgePanel.add(new JPanel(), d);

	// Card names must match the lowercased combo items, since both the item listener and update()
	// show cards by that text.
	cardPanel = new JPanel(new CardLayout());
	cardPanel.add(new JPanel(), "none");
	cardPanel.add(bevelPanel, "bevel");
	cardPanel.add(edgePanel, "softedge");

	d.gridx = 0; d.gridy = 0;
	d.weightx = 0.0; d.weighty = 0.0;
	d.gridwidth = 1;
	d.fill = GridBagConstraints.BOTH;
	d.anchor = GridBagConstraints.WEST;
	add(control, d);

	d.gridy ++;
	add(cardPanel, d);

	d.weightx = 1.0; d.weighty = 1.0;
	d.gridy ++;
	d.fill = GridBagConstraints.BOTH;
	add(new JPanel(), d);
    }

    /**
     * Amounts are truncated to int, so a bevel amount of 12.7 shows as 12. The slider and combo
     * changes made here fire listeners that return because adjusting is raised, so the matching
     * card is shown explicitly at the end. A type other than null, bevel or softedge leaves the
     * combo selection and card as they were. Needs lookEdge set.
     */
    public void update() {
	if (adjusting > 0) return;

	adjusting ++;
	try {
	    bevelAmount.setValue((int)lookEdge.getBevelAmount());
	    angle.setAngle((float)lookEdge.getBevelAngle());

	    edgeAmount.setValue((int)lookEdge.getSoftedgeAmount());

	    String type = lookEdge.getType();
	    if (type == null) control.setSelectedIndex(0);
	    else if (type.equals("bevel")) control.setSelectedIndex(1);
	    else if (type.equals("softedge")) control.setSelectedIndex(2);
	    ((CardLayout)cardPanel.getLayout()).show(cardPanel, control.getSelectedItem().toString().toLowerCase());
	} finally {
	    adjusting --;
	}
    }

    /**
     * Stores the edge and loads its values into the controls at once.
     */
    public void setLookEdge(LookEdge lookEdge) {
	this.lookEdge = lookEdge;
	update();
    }
}
