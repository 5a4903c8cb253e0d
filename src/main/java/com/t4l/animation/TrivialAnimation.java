/*
 * Presents a single Paintable as a silent animation with one frame lasting one second, sized by
 * the paintable, so it can be used wherever an Animation is expected.
 */
package com.t4l.animation;

import com.t4l.audio.AudioTrack;
import com.t4l.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public class TrivialAnimation implements Animation {

	Paintable delegate;

	public TrivialAnimation(Paintable delegate) {
		this.delegate = delegate;
	}

	public Paintable getPaintable() {
		return delegate;
	}

	public boolean canAdjustFps() {
		return false;
	}

	public java.io.File[] getAudioFiles() {
		return null;
	}

	public AudioTrack getAudioTrack(int index) {
		return null;
	}

	public int getAudioTrackCount() {
		return 0;
	}

	public int getFrameCount() {
		return 1;
	}

	/**
	 * The only frame spans the whole one-second length, so its duration equals the timescale: at
	 * the preferred timescale of 1000 it is 1000 units.
	 */
	public int getFrameLength(int which, int timescale) {
		return timescale;
	}

	public int getHeight() {
		return delegate.getHeight();
	}

	public double getLength() {
		return 1.0;
	}

	public String getName() {
		return delegate.toString();
	}

	public int getPreferredTimeScale() {
		return 1000;
	}

	public int getWidth() {
		return delegate.getWidth();
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return false;
	}

	public boolean isRenameable() {
		return false;
	}

	/**
	 * The frame number is ignored. The whole paintable is repainted and reported as changed; for
	 * example, a 640x480 delegate yields one rectangle at 0,0 sized 640x480.
	 */
	public Rectangle[] paint(Graphics2D g, float frame) {
		delegate.paint(g,true);
		return new Rectangle[] { new Rectangle(0,0,delegate.getWidth(),delegate.getHeight()) };
	}

	/**
	 * The frame rate is fixed, consistent with canAdjustFps returning false, so the value is
	 * dropped.
	 */
	public void setFps(int fps) {
	}

	public boolean setName(String name) {
		return false;
	}

}
