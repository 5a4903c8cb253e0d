/*
 * Adapts a VisualCanvas to the Animation interface as a silent clip: duration and fps set the
 * frame count, each frame paints the canvas at a progress percentage under a scale transform, and
 * the size is the canvas size scaled by that transform.
 */
package com.t4l.text.effects;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.File;

public class ObjectAnimationEffectAnimation implements Animation
{
	int fps = 24;
	float duration;
	VisualCanvas animatedCanvas;
	public ObjectAnimationEffectAnimation(VisualCanvas animatedObject, float duration)
	{
		this.animatedCanvas = animatedObject;
		this.duration = duration;
	}
	public File[] getAudioFiles()
	{
		return new File[0];
	}

	public boolean canAdjustFps()
	{
		return true;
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
		// Rounds to the nearest count, then usually adds one so the last frame reaches progress 1:
		// 1.0 s at 24 fps gives 24, then 25 frames.
		int frames = (int)(duration*fps+.5F);
		if (frames*fps == duration)
			return frames;
		return frames+1;
	}

	/**
	 * Sums earlier frame lengths recursively and returns the rest up to this frame's end, so
	 * totals track elapsed time: at 24 fps, timescale 10, frames 0 and 1 get 0 and frame 2 gets 1.
	 */
	public int getFrameLength(int which, int timescale)
	{
		if (timescale == fps) return 1;
		double sum = 0;
		double incr = 1.0/fps;
		int intSum = 0;
		for (int index = 0;index < which;index++)
		{
			sum += incr;
			intSum += getFrameLength(index,timescale);
		}
		double duration = sum+incr-((double)intSum)/timescale;
		int length = (int)(duration*timescale);
		if (length < 0)
			return 1;
		return length;
	}

	public int getHeight()
	{
		if (animatedCanvas == null)
			return 1;
		return (int)(.5+animatedCanvas.getHeight()*transform.getScaleY());
	}

	public double getLength()
	{
		return duration;
	}

	String name = "Untitled";
	public String getName()
	{
		return name;
	}

	public int getPreferredTimeScale()
	{
		return fps;
	}

	public int getWidth()
	{
		if (animatedCanvas == null)
			return 1;
		return (int)(.5+animatedCanvas.getWidth()*transform.getScaleX());
	}

	public boolean isFrameAlphaEnabled(int frame)
	{
		return true;
	}

	public boolean isRenameable()
	{
		return false;
	}
	AffineTransform transform = new AffineTransform();
	public void setTransform(AffineTransform t)
	{
		transform.setTransform(t);
	}
	public Rectangle[] paint(Graphics2D g, float frame)
	{
		// Frame 0 maps to progress 0 and the last frame to 1; the canvas takes this as a
		// percentage from 0 to 100.
		float progress = (frame)/(this.getFrameCount()-1);
		AffineTransform oldT = g.getTransform();
		g.transform(transform);
		animatedCanvas.paint( progress*100, g, true);
		g.setTransform(oldT);
		return new Rectangle[]{new Rectangle(0,0,getWidth(),getHeight())};
	}

	public void setFps(int frameRate)
	{
		fps = frameRate;
	}

	public boolean setName(String newName)
	{
		if (this.name.equals(newName))
			return false;
		this.name = newName;
		return true;
	}

}
