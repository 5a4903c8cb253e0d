/*
 * Adapts a canvas and its canvas-wide animation effect to the Animation interface, at a fixed rate
 * of 24 frames per second. The frame count comes from the canvas duration, and paint turns a frame
 * number into a percentage for the effect to draw. There are no audio tracks, and fps and name
 * cannot be changed.
 */
package com.t4l.text.effects;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.effects.ManagedCanvasAnimation;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;

/**
 * This is a canvas-only animation. It will accept an animation and a canvas
 * and then paint the correct portion of the animation at the correct time.
 * This is used for canvas-wide animation effect rendering.
 */
public class CanvasAnimationEffectAnimation implements Animation
{
	/**
	 * setFps ignores its argument, so getFrameCount and getFrameLength always use this value.
	 */
	int fps = 24;
	VisualCanvas canvas;
	ManagedCanvasAnimation animation;
	
	public CanvasAnimationEffectAnimation(VisualCanvas canvas, ManagedCanvasAnimation animation)
	{
		this.canvas = canvas;
		this.animation = animation;
	}
	
	public ManagedCanvasAnimation getAnimation()
	{
		return this.animation;
	}
	
	public VisualCanvas getCanvas()
	{
		return this.canvas;
	}
	
	public boolean canAdjustFps()
	{
		return false;
	}

	public File[] getAudioFiles()
	{
		return null;
	}

	public AudioTrack getAudioTrack(int index)
	{
		return null;
	}

	public int getAudioTrackCount()
	{
		return 0;
	}

	public int getFrameCount()
	{
		// The cast truncates; for example, 2.5 s gives 60 frames, and 2.51 s also gives 60.
		return (int)(canvas.getDuration() * fps);
	}

	public int getFrameLength(int which, int timescale)
	{
		// Integer division: a timescale of 600 gives 25, and 1000 gives 41.
		return timescale / fps;
	}

	public int getHeight()
	{
		return canvas.getHeight();
	}

	public double getLength()
	{
		return canvas.getDuration();
	}

	public String getName()
	{
		return canvas.getName();
	}

	public int getPreferredTimeScale()
	{
		return canvas.getTimeScale();
	}

	public int getWidth()
	{
		return canvas.getWidth();
	}

	public boolean isFrameAlphaEnabled(int frame)
	{
		return false;
	}

	public boolean isRenameable()
	{
		return false;
	}

	public Rectangle[] paint(Graphics2D g, float frame)
	{
		// Maps frames onto 0 to 100; for example, frame 30 of 60 gives 50.
		float percent = (100 * frame / getFrameCount());
		animation.paint(canvas, percent, g, true, true);
		// The whole canvas area is reported as changed for each frame.
		return new Rectangle[] { canvas.getBounds().getBounds() };
	}

	public void setFps(int fps)
	{
		// not possible
	}

	public boolean setName(String name)
	{
		return false;
	}
}
