/*
 * Draws a small spinning busy indicator, made of two opposed triangles with arcs, only while
 * start() calls outnumber stop() calls. All instances share one Swing Timer that repaints every
 * registered instance that is still present and running. The timer stops itself on a tick that
 * finds none running, and start() restarts it. Drawing is laid out on a 16×16 grid and centered,
 * and it is scaled down when the component is smaller or scaling is set.
 */
package com.t4l.swing;

import com.t4l.util.WeakReferenceKey;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.Timer;

public class JIdler extends JPanel {
	
	private static final long serialVersionUID = 1L;
	private static Vector<WeakReferenceKey> idlers = new Vector<WeakReferenceKey>();
	/**
	 * 1000/10 gives a 100 ms period, which is ten repaints per second. Entries whose get() returns
	 * null are skipped.
	 */
	private static Timer timer = new Timer(1000/10, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			boolean repainted = false;
			for (int a=0; a<idlers.size(); ++a) {
				JIdler t = (JIdler)idlers.get(a).get();
				if (t!=null && t.isRunning()) {
					repainted = true;
					t.repaint();
				}
			}
			// The timer stops once a tick finds no running instance, so idle indicators cost
			// nothing until the next start().
			if (!repainted)
				timer.stop();
		}
	});
	
	private boolean scaling = false;
	
	/**
	 * Counts nested start() calls: two starts followed by one stop leave the indicator running.
	 */
	private int running = 0;
	
	public boolean isRunning() {
		return running>0;
	}
	
	public void start() {
		++running;
		if (!timer.isRunning())
			timer.start();
	}
	
	public void stop() {
		// Extra stop() calls are ignored, so the counter never goes below zero.
		if (running==0)
			return;
		--running;
		// A final repaint clears the indicator, because paintComponent draws nothing once the
		// counter reaches zero.
		if (running==0)
			repaint();
	}
	
	public void stopAll() {
		running = 0;
		repaint();
	}
	
	public JIdler() {
		super();
		
		setOpaque(false);
		setForeground(Color.black);
		Dimension d = new Dimension(16, 16);
		setMinimumSize(d);
		setPreferredSize(d);
		idlers.add(new WeakReferenceKey(this));
		
	}
	
	public boolean isScaling() {
		return scaling;
	}
	
	public void setScaling(boolean b) {
		scaling = b;
	}
	
	/**
	 * f is the rotation angle in radians. src holds three x,y pairs forming a triangle on the
	 * 16-pixel grid, and x, y, dst and t are reused on every paint to avoid allocation.
	 */
	float f = 0;
	float[] src = new float[]{8, 0, 8, 6, 11, 3};
	int[] x = new int[src.length/2], y = new int[src.length/2];
	float[] dst = new float[src.length];
	AffineTransform t = new AffineTransform();
	
	public void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		if (running<=0)
			return;
		Graphics2D g = (Graphics2D)g0;
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
// The angle advances 0.1 radian on each paint rather than each timer tick, so repaints from other
// causes also speed up the spin.
f = (float) (f+0.1);
		float c = 8;
		g.setColor(getForeground());
		
		AffineTransform old = g.getTransform();
		t.setTransform(old);
		int min = 16;
		// For example, a 12×20 component gives min 12, a translation of (0,4) and a scale of 0.75.
		// An unscaled 32×32 component is translated by (8,8) and drawn at 16×16 in its center.
		boolean scaling = this.scaling || getWidth()<16||getHeight()<16;
		if (scaling)
			min = Math.min(getWidth(), getHeight());
		t.translate((getWidth()-min)/2, (getHeight()-min)/2);
		if (scaling)
			t.scale(min/16f, min/16f);
		
		g.setTransform(t);
		
		// setTransform has already copied t into the graphics, so t can be reset and reused to
		// rotate the points about the grid center (8,8).
		t.setToIdentity();
		// The first triangle is rotated half a turn (π) ahead of the second, so the two sit on
		// opposite sides.
		t.concatenate(AffineTransform.getRotateInstance(f+Math.PI,c,c));
		t.transform(src, 0, dst, 0, src.length/2);
		for (int a=0; a<dst.length/2; a++) {
		 // Adding 0.5 before truncating rounds the non-negative coordinates to the nearest pixel.
		 x[a] = (int)(dst[2*a]+0.5f);
		 y[a] = (int)(dst[2*a+1]+0.5f);
		}
		g.fillPolygon(x, y, x.length);
// drawArc measures angles counterclockwise in degrees, while the rotation turns clockwise on
// screen, hence 360-a. At f=0, a=110, so the arc starts at 250° and sweeps 140°.
int a = (int) (110+f*180/Math.PI+0.5);
g.drawArc(3, 3, 10, 10, 360-a, 140);
 
		t.setToIdentity();
		t.concatenate(AffineTransform.getRotateInstance(f,c,c));
		t.transform(src, 0, dst, 0, src.length/2);
		for (int i=0; i<dst.length/2; i++) {
		 x[i] = (int)(dst[2*i]+0.5f);
		 y[i] = (int)(dst[2*i+1]+0.5f);
		} 
		g.fillPolygon(x, y, x.length);
a = (int) (290+f*180/Math.PI+0.5);
g.drawArc(3, 3, 10, 10, 360-a, 140);
		
		g.setTransform(old);
		// Wraps the angle back by a full turn so it stays bounded; for example, 3.2 becomes about
		// -3.08.
		if (f>Math.PI)
			f-=Math.PI*2;
		
	}
}
