package com.t4l.swing;

import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

import org.junit.Test;

public class ImagePanelTest {

	/** As in the about box: a line laid over a small image shows whole, the panel taking its layout's size. */
	@Test
	public void panelHoldsWhatIsLaidOverItsImage() {
		ImagePanel panel = new ImagePanel(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		panel.setLayout(new GridBagLayout());
		JLabel line = new JLabel("Version 4.0 (build 1)");
		panel.add(line);
		Dimension size = panel.getPreferredSize();
		// The 16-pixel image is smaller than the label, so the panel's size must come from its
		// layout.
		assertTrue(size.toString(), size.width >= line.getPreferredSize().width && size.height >= line.getPreferredSize().height);
	}
}
