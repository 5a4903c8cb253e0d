package com.t4l.animation;

import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.image.pixel.Scaling;
import com.t4l.visual.VisualComponent;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Scales an animation dynamically.
 */
public class ScaledAnimation implements Animation {
	/**
	 * The size shown after scaling; all other properties are passed through from anim.
	 */
	int width, height;

	Animation anim;
	
	boolean renderFullSize;

	/**
	 * Constructor
	 * @param animation The animation to wrap
	 * @param renderFullSize whether the animation should be rendered at its original size
	 * 	and then scaled as an image, or if the graphics should be scaled and rendered normally.
	 * @param newWidth The width to show the animation at.
	 * @param newHeight The height to show the animation at.
	 * @param forceDimensions whether to scale the image to the specified dimensions or to
	 * 			scale it into those dimensions.
	 */
	public ScaledAnimation(Animation animation, boolean renderFullSize, int newWidth, int newHeight, boolean forceDimensions) {
		this.renderFullSize = renderFullSize;
		// With forceDimensions the aspect ratio may change; otherwise it is kept by fitting into
		// the box.
		if (forceDimensions) {
			width = newWidth;
			height = newHeight;
		}
		else { //scale into given dimensions
			Dimension newDimension = new Dimension(newWidth,newHeight);
			Dimension origDimension = new Dimension(animation.getWidth(),animation.getHeight());
			newDimension = MiscAWT.scaleInto(origDimension, newDimension);
			width = newDimension.width;
			height = newDimension.height;
		}
		anim = animation;
	}

	/** Returns an array of any audio files used by the original animation */
	public File[] getAudioFiles() {
		return anim.getAudioFiles();
	}

	/** Returns how much the animation is scaled in the x direction. 
	 * 	For instance, if this animation is the original size, returns 1. */
	public float getScaleX() {
		// Divides by the original width, so an original width of 0 gives infinity or NaN.
		return ((float) width)/((float)anim.getWidth());
	}

	/** Returns how much the animation is scaled in the y direction. 
	 * 	For instance, if this animation is the original size, returns 1. */
	public float getScaleY() {
		return ((float) height)/((float)anim.getHeight());
	}

    /**
     * Whether frames per second can be adjusted for the original animation.
     */
	public boolean canAdjustFps() {
		return anim.canAdjustFps();
	}

	/**
	 * Returns the given audio track of the original animation
	 */
	public AudioTrack getAudioTrack(int index) {
		return anim.getAudioTrack(index);
	}

	/**
	 * Returns the number of AudioTracks for this animation
	 */
	public int getAudioTrackCount() {
		return anim.getAudioTrackCount();
	}

	/**
	 * Returns the number of frames for this animation.
	 */
	public int getFrameCount() {
		return anim.getFrameCount();
	}
	/**
	 * Returns the length of the specified frame of the original animation.
	 * @param which Which frame we're getting the length of
	 * @param timescale The time scale the length is expressed in.
	 */
	public int getFrameLength(int which, int timescale) {
		return anim.getFrameLength(which,timescale);
	}

	/**
	 * Returns the scaled height of the animation.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Returns the length of the original animation.
	 */
	public double getLength() {
		return anim.getLength();
	}

	/** Returns the original animation being scaled. */
	public Animation getOriginal() {
		return anim;
	}
	/**
	 * Returns the name of the original animation.
	 */
	public String getName() {
		return anim.getName();
	}

	/**
	 * Returns the preferred time scale of the original animation.
	 */
	public int getPreferredTimeScale() {
		return anim.getPreferredTimeScale();
	}

	/**
	 * Returns the scaled width of the animation.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Whether alpha compositing is enabled for the frame
	 * in the original animation.
	 */
	public boolean isFrameAlphaEnabled(int frame) {
		return anim.isFrameAlphaEnabled(frame);
	}

	/**
	 * Whether the original animation can be renamed.
	 */
	public boolean isRenameable() {
		return anim.isRenameable();
	}

	/**
	 * Paints the specified frame of the animation at the scaled size.
	 * @param g The graphics context to paint the animation into
	 * @param frame The frame to paint
	 * @return a single rectangle covering the whole scaled animation.
	 */
	public Rectangle[] paint(Graphics2D g, float frame) {
		// For example 320 wide shown at 160 gives scaleX 0.5.
		float scaleX = ((float) width)/((float)anim.getWidth());
		float scaleY = ((float) height)/((float)anim.getHeight());
		// The transform is saved so the scale below does not leak into the caller's later
		// painting.
		AffineTransform savedTransform = g.getTransform();
		if(!renderFullSize) {
			g.scale(scaleX, scaleY);
			anim.paint(g, frame);
		}
		else {
			// render at the original size, then scale the pixels
			BufferedImage src = 
				ImageUtilities.checkoutImage(anim.getWidth(),anim.getHeight(),BufferedImage.TYPE_INT_ARGB, true);
			BufferedImage dst =
				ImageUtilities.checkoutImage(width, height,BufferedImage.TYPE_INT_ARGB, true);
			try {
				Graphics2D g2 = src.createGraphics();
				// Paints into the unscaled image, so anim draws at its own size before pixel
				// scaling.
				anim.paint(g2, frame);
				g2.dispose();
				Scaling.scale(src, dst);
				g.setRenderingHints(VisualComponent.qualityHints);
				g.drawImage(dst, 0, 0, null);
			}
			finally {
				ImageUtilities.checkinImage(src);
				ImageUtilities.checkinImage(dst);
			}
		}
		g.setTransform(savedTransform);
		// Always reports the whole scaled area as changed, whatever the original reported.
		return new Rectangle[]{ new Rectangle(0, 0, getWidth(), getHeight()) };
	}

    /**
     * Sets the number of frames per second of the original animation.
     */
	public void setFps(int fps) {
		anim.setFps(fps);
	}

	/**
	 * Sets the name of the original animation.
	 * @return whether the procedure was a success.
	 */
	public boolean setName(String newName) {
		return anim.setName(newName);
	}
}
