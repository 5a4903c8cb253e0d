/*
 * Renders layer nodes in a tree as a 35-pixel thumbnail plus the layer name, highlighted in
 * ImageBlender's blue when focused. Each call repaints one shared preview image from the node and
 * wraps it in a new icon, so the image is valid only for the cell being configured. Values that
 * are not VisualComponent nodes get this renderer unchanged from its last use.
 */
package com.t4l.plaf;

import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderFrame;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A class used to paint a layer node in the ImageBlender UI.
 */
public class LayersTreeCellRendererUI extends DefaultTreeCellRenderer {

	ImageBlenderFrame ib;
	JScrollPane container;

	public LayersTreeCellRendererUI(ImageBlenderFrame ib, JScrollPane container) {
		super();
		this.ib = ib;
		this.container = container;

	}

	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean bSelected, boolean bExpanded, boolean bLeaf, int iRow,
			boolean bHasFocus) {
		if (value instanceof VisualComponent) {
			VisualComponent node = (VisualComponent) value;
			String labelText = node.getName();
			// A layer with no name is named after the canvas's current child count, and the name
			// is saved on the node so it stays fixed on later calls.
			if (labelText == null) {
				VisualCanvas canvas = ib.getCanvas();
				labelText = "Layer " + canvas.getChildCount();
				node.setName(labelText);
			}
			this.bSelected = bSelected;
			if (preview == null)
				preview = new BufferedImage(previewWidth, previewHeight,
						BufferedImage.TYPE_INT_ARGB);

			updatePreview(node);
			setBackground(bHasFocus ? ImageBlender.MID_BLUE
					: Color.WHITE);
			setForeground(bHasFocus ? Color.WHITE : Color.BLACK);
			setBorder(bHasFocus ? UIManager
					.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
			setOpaque(true);
			setText(labelText);
			setIcon(new ImageIcon(preview));
			// The width fills the scroll pane's viewport so the highlight spans the row; 200 is
			// used when there is no container.
			int w = 200;
			if (container != null)
				w = container.getViewportBorderBounds().width;
			setPreferredSize(new Dimension(w, previewHeight));

		}
		return this;
	}

	private boolean bSelected;

	/**
	 * The background painted here follows the selection flag, while the one set during
	 * configuration follows focus.
	 */
	public void paint(Graphics g) {
		getIcon();
		Color bColor = bSelected ? ImageBlender.MID_BLUE
				: Color.WHITE;
		g.setColor(bColor);
		g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
		super.paint(g);
	}

	BufferedImage preview;
	int previewWidth = 35;
	int previewHeight = 35;

	private void updatePreview(VisualComponent vc) {
		if (vc == null)
			return;
		Graphics2D g = (Graphics2D) preview.getGraphics();
		AffineTransform oldT = g.getTransform();
		int w = vc.getWidth();
		int h = vc.getHeight();
		g.setColor(Color.white);
		g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
		g.setColor(Color.black);
		g.drawRect(0, 0, preview.getWidth() - 1, preview.getHeight() - 1);
		// Scales the whole node into the preview, so a 700 by 350 node gives factors of 0.05 and
		// 0.1. Exceptions while painting are dropped, and a failing layer still shows the blank
		// framed thumbnail.
		g.setTransform(AffineTransform.getScaleInstance(preview.getWidth() / (double) w, preview.getHeight()
				/ (double) h));
		try {
			vc.paint(g, true);
		} catch (Exception exc) {
		}
		g.setTransform(oldT);
	}

}
