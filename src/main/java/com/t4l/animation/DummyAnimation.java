/*
 * Supplies a placeholder Animation. With no wrapped animation it paints a 20-frame cycling
 * gradient at 320x240. With one it shows that animation's first frame as a single still frame
 * lasting the wrapped animation's whole length. Each getter checks orig first and otherwise
 * returns a fixed value.
 */
package com.t4l.animation;

import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.audio.AudioTrack;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JFrame;

public class DummyAnimation extends AbstractAnimation {
	Animation orig = null;

	public DummyAnimation() {
	}

	public DummyAnimation(Animation animation) {
		this.orig = animation;
	}

	Rectangle rectangle = new Rectangle(0, 0, 320, 240);

	public int getWidth() {
		if (orig != null)
			return orig.getWidth();
		return rectangle.width;
	}

	/**
	 * Hides the inherited name field and starts as "Untitled".
	 */
	String name = "Untitled";

	public String getName() {
		if (orig != null)
			return orig.getName();
		return name;
	}

	/**
	 * Always returns true; the name is stored locally even when it is also forwarded to orig.
	 */
	public boolean setName(String s) {
		if (orig != null)
			orig.setName(s);
		this.name = s;
		return true;
	}

	public int getFrameCount() {
		if (orig != null)
			return 1;
		return 20;
	}

	public int getPreferredTimeScale() {
		if (orig != null)
			return orig.getPreferredTimeScale();
		return 100;
	}

	public int getAudioTrackCount() {
		if (orig != null)
			return orig.getAudioTrackCount();
		return 0;
	}

	public AudioTrack getAudioTrack(int i) {
		if (orig != null)
			return orig.getAudioTrack(i);
		return null;
	}

	/**
	 * With orig, the single frame spans orig's whole length, rounded to the nearest unit: 2.5
	 * seconds at timescale 1000 gives 2500. Otherwise every frame is 10 units whatever the
	 * timescale, so at the preferred 100 the 20 frames last 2 seconds.
	 */
	public int getFrameLength(int frame, int timescale) {
		if (orig != null)
			return (int) (orig.getLength() * timescale + 0.5);
		return 10;
	}

	public int getHeight() {
		if (orig != null)
			return orig.getHeight();
		return rectangle.height;
	}

	public Rectangle[] paint(Graphics2D graphics, float frame) {
		if (orig != null)
			return orig.paint(graphics, 0);

		if (graphics instanceof Graphics2D) {
			Graphics2D g = graphics;

			// Color components are frame divided by frame count, so frame must stay within 0 to 20
			// or Color throws. At frame 10 the cyclic gradient runs from (0.5, 0, 1) at (0, 10) to
			// (0, 0.5, 0.5) at (10, 10).
			GradientPaint p = new GradientPaint(0, 10, new Color(frame
					/ this.getFrameCount(), 0, 1), frame, 20 - frame, new Color(0,
					1 - frame / this.getFrameCount(), frame / this.getFrameCount()),
					true);
			g.setPaint(p);

		} else {
			graphics.setColor(new Color(frame / this.getFrameCount(), 0.078431375f,
					0.8627451f));
		}
		graphics.fillRect(0, 0, rectangle.width, rectangle.height);
		return new Rectangle[] { rectangle };
	}

	public static void main(String[] args) {
		JFrame f = new JFrame();
		AnimationExportDialog e = new AnimationExportDialog(f, new DummyAnimation());
		e.setVisible(true);
	}
}
