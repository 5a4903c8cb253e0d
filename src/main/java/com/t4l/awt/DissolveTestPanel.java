package com.t4l.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

/**
 * Paints two 500x500 gradients into a reused image, the second through a DissolveComposite built
 * from the current progress and size.
 */
class DissolveTestPanel extends JPanel {

	BufferedImage bi = new BufferedImage(500, 500,
			BufferedImage.TYPE_INT_ARGB);

	float progress = 0.5f;

	int size = 4;

	GradientPaint paint1 = new GradientPaint(0, 0, Color.red, 0, 500,
			Color.yellow);

	GradientPaint paint2 = new GradientPaint(0, 0, Color.green, 500, 0,
			Color.blue);

	public DissolveTestPanel() {
		setPreferredSize(new Dimension(500, 500));

		// Create a timer that repaints this panel
		Timer timer = new Timer();
		// The timer runs on its own thread, not the event dispatch thread, and only calls
		// repaint(), which queues a paint request. It first fires after 250 ms, then every 250 ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				repaint();
			}
		}, 250, 250);
	}

	public void setProgress(float value) {
		progress = value;
		repaint();
	}

	public void setSize(int value) {
		size = value;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {

		// Create a graphic context from our image
		Graphics2D g2 = bi.createGraphics();

		// Paint the image with a gradient
		g2.setPaint(paint1);
		// The first fill uses opaque colors and covers the whole image, so nothing from the
		// previous paint survives in the reused buffer.
		g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());

		// Paint the image with another gradient, using the dissolve composite
		g2.setPaint(paint2);
		// A new composite is built on every paint, so changes from setProgress or setSize show on
		// the next repaint.
		g2.setComposite(new DissolveComposite(progress, size, true));
		g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());

		g2.dispose();

		// Paint the image to the screen
		g.drawImage(bi, 0, 0, null);
	}

}
