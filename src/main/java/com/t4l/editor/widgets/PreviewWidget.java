/*
 * Shows a fixed-size thumbnail beside a text label in a GridBagLayout panel. The constructor
 * allocates one image buffer and wraps it in an icon. updatePreview redraws into that same buffer
 * and repaints, so the icon never has to be replaced. The listener and visibility methods of the
 * interface do nothing here.
 */
package com.t4l.editor.widgets;

import com.t4l.image.ImageUtilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PreviewWidget implements Widgets {

	String label;
	JLabel jlabel;
	/**
	 * Default preview size in pixels, kept when the constructor gets a zero or negative dimension;
	 * PreviewWidget(label) passes -1, -1 and so gets 50 by 50.
	 */
	int width = 50;
	int height = 50;

	BufferedImage preview;
	ImageIcon previewIcon;
	JLabel previewLabel;
	JPanel previewPanel;
	
	public PreviewWidget(String label) {
		this(label, -1, -1);
	}
	
	public PreviewWidget(String label, int w, int h) {
		this.label = label;
		if (w > 0) {
			width = w;
		}
		if (h > 0) {
			height = h;
		}
		jlabel = new JLabel(label);
		previewPanel = new JPanel();
		previewPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		previewPanel.setBackground(Color.white);
		// The buffer size is fixed here; later updates scale into it rather than resizing it.
		preview = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_RGB);
		previewIcon = new ImageIcon(preview);
		previewLabel = new JLabel(previewIcon);
		previewPanel.add(previewLabel);
	}
	
	public void addToPanel(JPanel panel, GridBagConstraints c, int orientation) {
		
		// The copy is used to restore fill, span, weights, insets and anchor at the end, but gridx
		// and gridy stay advanced so that the next widget added with the same constraints lands
		// after this one.
		GridBagConstraints cln = (GridBagConstraints)c.clone();
		
		if (orientation == HORIZONTAL) {
			c.gridx++;
			c.gridy = 0;
		}
		else {
			c.gridx = 0;
			c.gridy++;
		}
		
		// Label
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(jlabel, c);
		
		// Preview
		
		c.insets.left = 6;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.gridx++;
		// The fresh wrapper panel takes the horizontal fill, while the bevelled preview inside it
		// keeps its preferred size under the wrapper's default FlowLayout.
		JPanel p = new JPanel();
		p.add(previewPanel);
		panel.add(p, c);
		
		// Restore constrains
		
		c.insets = cln.insets;
		c.fill = cln.fill;
		c.gridwidth = cln.gridwidth;
		c.gridheight = cln.gridheight;
		c.weightx = cln.weightx;
		c.weighty = cln.weighty;
		c.anchor = cln.anchor;
		cln = null;
	}
	
	public JPanel getPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		addToPanel(panel, c, VERTICAL);
		return panel;
	}
	
	public void addListener(Object l) {
	}
	
	public void removeListener(Object l) {
	}
	
	public void fireListener(Object l) {
	}
	
	public void setVisible(boolean b) {
	}
	
	public BufferedImage getPreviewImage() {
		return preview;
	}
	
	public void updatePreview(BufferedImage b) {
		Graphics2D g = preview.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0,0,preview.getWidth(), preview.getHeight());
		// Scales b to exactly fill the buffer, so a 100 by 50 source in a 50 by 50 preview is
		// squashed horizontally; the white fill shows through any transparent pixels.
		g.drawImage(b, 0, 0, preview.getWidth(), preview.getHeight(), null);
		g.dispose();
		updateUI();
	}
	
	public void updateUI() {
		previewPanel.repaint();
	}
}
