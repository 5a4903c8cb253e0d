/*
 * Edits one LookBorder in place through an Active checkbox, a path combo (unit square, unit circle
 * or a shape loaded from a file), a scaled outline preview, a slider setting how many fills the
 * border has, and a color/width table with one row per fill. Slider moves and table edits write
 * straight into the border's fill list, and table changes call the parent's updatePreview. The
 * slider, table and path listeners dereference lookBorder, so setLookBorder has to run before they
 * fire. The shared adjusting counter lets update() reload the slider and table from the border
 * without the slider listener adding or removing fills.
 */
package com.t4l.raster.looks.maker;

import com.t4l.Tech4Learning;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.io.MiscFileDialog;
import com.t4l.raster.looks.LookBorder;
import com.t4l.swing.BetterSlider;
import com.t4l.table.TableCellColorWell;
import com.t4l.table.TableCellNumberSlider;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class LookMakerBorderEditor extends JPanel {
    /**
     * Raised while update() or the slider listener runs; both return early while it is above zero,
     * so setting the slider from code does not resize the fill list.
     */
    int adjusting = 0;
    LookBorder lookBorder;
    LookMaker parent;

    JCheckBox active = new JCheckBox("Active");
    JLabel pathLabel = new JLabel("Path:");
    JComboBox path = new JComboBox();
    JPanel pathPreview = new JPanel() {
	@Override
	protected void paintComponent(Graphics g) {
	    super.paintComponent(g);
	    if (lookBorder != null) {
		GeneralPath path = lookBorder.getPath();
		if (path == null) return;
		Rectangle2D p1 = MiscAWT.getBounds(path, null, null);
		// The path's bounds are fitted into the panel inset 10 pixels per side; at the preferred
		// 200x200 size the target is (10, 10, 180, 180), so a unit-square path is drawn about 180
		// times larger.
		Rectangle2D p2 = new Rectangle2D.Double(10, 10, pathPreview.getWidth()-20, pathPreview.getHeight()-20);
		AffineTransform af = AffineTransformUtils.createTransform(p1, p2);
		Shape outline = af.createTransformedShape(path);
		Graphics2D g2= (Graphics2D)g;
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(2.0f));
		g2.draw(outline);
	    }
	}
    };
    DefaultTableModel tableModel = new DefaultTableModel(new Object[] { " ", "Width"}, 0);
    JTable fillTable = new JTable(tableModel);
    Color colors[] = new Color[100];
    float opacity[] = new float[100];
    JSlider slider = new BetterSlider(0, 10);

    TableCellColorWell tableCellColorWell;
    TableCellNumberSlider tableCellNumberSlider;

    public LookMakerBorderEditor(LookMaker parent) {
	this.parent = parent;

	setLayout(new GridBagLayout());

	pathPreview.setBackground(Color.white);
	pathPreview.setPreferredSize(new Dimension(200, 200));
	pathPreview.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

	slider.addChangeListener(new ChangeListener() {
	    // Starts at -1 so the first value the slider reports always counts as a change.
	    int oldColorSliderValue = -1;
	    public void stateChanged(ChangeEvent e) {
		if (adjusting > 0) return;
		adjusting ++;
		try {
		    int nc = slider.getValue();
		    if (nc != oldColorSliderValue) {
			if (tableModel.getRowCount() != nc) {
			    // Trims from the end so table row i keeps matching fill i; going from 3 to 1
			    // removes rows 2 and 1 and the last two fills.
			    while (tableModel.getRowCount() > nc) {
				tableModel.removeRow(tableModel.getRowCount() - 1);

				Vector fills = lookBorder.getFills();
				fills.remove(fills.size() - 1);
				lookBorder.setFills(fills);
			    }

			    while (tableModel.getRowCount() < nc) {
				tableModel.addRow(new Object[] { Color.black, new Double(0.0) });

				Vector fills = lookBorder.getFills();
				fills.add(new LookBorder.BorderFill());
				lookBorder.setFills(fills);
			    }
			}

			oldColorSliderValue = nc;
		    }
		} finally {
		    adjusting --;
		}
	    }
	});

	tableCellColorWell = new TableCellColorWell(fillTable);
	fillTable.getColumnModel().getColumn(0).setCellEditor(tableCellColorWell);
	fillTable.getColumnModel().getColumn(0).setCellRenderer(tableCellColorWell);

	tableCellNumberSlider = new TableCellNumberSlider(fillTable, new Double(0.0), new Double(100.0));
	fillTable.getColumnModel().getColumn(1).setCellEditor(tableCellNumberSlider);
	fillTable.getColumnModel().getColumn(1).setCellRenderer(tableCellNumberSlider);

	tableModel.addTableModelListener(new TableModelListener() {
	    public void tableChanged(TableModelEvent e) {
		int column = e.getColumn();
		int r1 = e.getFirstRow();
		int r2 = e.getLastRow();

		Vector fills = lookBorder.getFills();

		// Row inserts and deletes arrive with column -1 (all columns), so they skip both branches
		// and only refresh the preview; cell edits copy each edited row's color or width into the
		// fill at the same index. Since getFills runs for every event, even row changes need
		// lookBorder set.
		if (column == 0 && r1 != -1) {
		    for (int a = r1; a <= r2; a++) {
			((LookBorder.BorderFill)fills.get(a)).fill = (Color)fillTable.getValueAt(a, column);
		    }
		} else if (column == 1 && r1 != -1) {
		    for (int a = r1; a <= r2; a++) {
			((LookBorder.BorderFill)fills.get(a)).width = (Double)fillTable.getValueAt(a, column);
		    }
		}

		parent.updatePreview();
	    }
	});

	// Pins the color column to the color well's width plus 2 pixels; the width column takes the
	// rest.
	fillTable.getColumnModel().getColumn(0).setMaxWidth(2 + tableCellColorWell.getPreferredWidth());
	fillTable.getColumnModel().getColumn(0).setMinWidth(2 + tableCellColorWell.getPreferredWidth());
	fillTable.setAutoscrolls(false);

	path.addItem("Square");
	path.addItem("Circle");
	path.addItem("Load...");

	GridBagConstraints d = new GridBagConstraints();

	d.gridx = 0; d.gridy = 0;
	d.anchor = GridBagConstraints.WEST;
	d.gridwidth = GridBagConstraints.REMAINDER;
	add(active, d);

	d.gridy ++;
	d.gridwidth = 1;
	add(pathLabel, d);
	d.gridx ++;
	add(path, d);

	d.gridx = 0; d.gridy ++;
	d.gridwidth = 2;
	d.anchor = GridBagConstraints.CENTER;
	add(pathPreview, d);

	// add the slider
	d.gridx = 0; d.gridy ++;
	d.gridwidth = 1;
	d.anchor = GridBagConstraints.EAST;
	d.weightx = 0.0;
	add(new JLabel("Borders:"), d);
	d.gridx ++;
	d.fill = GridBagConstraints.HORIZONTAL;
	d.anchor = GridBagConstraints.WEST;
	d.weightx = 1.0;
	add(slider, d);

	// add the fillTable
	d.gridx = 0; d.gridy ++;
	d.gridwidth = 2;
	// Added without a scroll pane, so no column header is shown and the table grows with its rows.
	add(fillTable, d);

	// add the filler panel
	d.weightx = 1.0;
	d.weighty = 1.0;
	d.gridy ++;
	d.fill = GridBagConstraints.BOTH;
	add(new JPanel(), d);

	active.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		if (lookBorder != null) lookBorder.setActive(active.isSelected());
		if (parent != null) parent.updatePreview();

		slider.setEnabled(active.isSelected());
		path.setEnabled(active.isSelected());
	    }
	});
	// Two clicks turn the box on and back off, so the listener runs and disables the slider and
	// path combo to match the unchecked box; lookBorder is still null here, so only the widgets
	// and the parent preview are touched.
	active.doClick();
	active.doClick();

	path.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Square and Circle use unit-size shapes at the origin; Load... uses the untransformed
		// outline of the file's first member, and only when that member is a VisualShape.
		if (path.getSelectedIndex() == 0) {
		    lookBorder.setPath(new Rectangle2D.Float(0.0f, 0.0f, 1.0f, 1.0f));
		    pathPreview.repaint();
		    parent.updatePreview();
		} else if (path.getSelectedIndex() == 1) {
		    lookBorder.setPath(new Ellipse2D.Float(0.0f, 0.0f, 1.0f, 1.0f));
		    pathPreview.repaint();
		    parent.updatePreview();
		} else {
		    File file = MiscFileDialog.openFileDialog(null, path, Tech4Learning.getSnippetFileFilter(), "Select a PATH");
		    if (file == null) return;

		    try {
			VisualMember nis[] = VisualMember.createVisualMember(file, null);
			if (nis[0] instanceof VisualShape) {
			    lookBorder.setPath(((VisualShape)nis[0]).getUntransformedOutline(false));
			    pathPreview.repaint();
			    parent.updatePreview();
			}
		    } catch (Exception ex) {
			// A failed load is printed and leaves the current path unchanged.
			ex.printStackTrace();
		    }
		}
	    }
	});
    }

    /**
     * Clears and refills the table from the border's fills with adjusting raised, so the slider's
     * setValue does not add or remove fills; each row removal and addition still reaches the table
     * listener, which refreshes the parent preview. Needs lookBorder set.
     */
    public void update() {
	if (adjusting > 0) return;

	pathPreview.repaint();

	adjusting ++;
	try {
	    while (tableModel.getRowCount() > 0) tableModel.removeRow(0);

	    Vector fills = lookBorder.getFills();
	    slider.setValue(fills.size());

	    for (int a = 0; a < fills.size(); a ++) {
		LookBorder.BorderFill fill = (LookBorder.BorderFill)fills.get(a);
		// Every fill gets a row, including fills of width 0 or less, so row i always maps to
		// fill i.
		tableModel.addRow(new Object[] { fill.fill, new Double(fill.width) });
	    }
	} finally {
	    adjusting --;
	}
    }

    /**
     * Reloads the preview, slider and table from the new border; the Active box and path combo are
     * left as they were.
     */
    public void setLookBorder(LookBorder lookBorder) {
	this.lookBorder = lookBorder;
	update();
    }
}
