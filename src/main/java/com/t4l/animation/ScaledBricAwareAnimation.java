package com.t4l.animation;

import com.t4l.image.ImageUtilities;
import com.t4l.text.effects.BricAnimationGenerator;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.StaticTransformAnimation2D;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

/** Scales a BricAwareAnimation */
public class ScaledBricAwareAnimation extends ScaledAnimation implements BricAwareAnimation {

	/**
	 * Constructor
	 * @param animation The animation to wrap
	 * @param renderFullSize whether the animation should be rendered at its original size and then scaled as an image,
	 *  or if the graphics should be scaled and rendered normally.
	 * @param newWidth The width to show the animation at.
	 * @param newHeight The height to show the animation at.
	 * @param forceDimensions whether to scale the image to the specified dimensions or to
	 * 			scale it into those dimensions.
	 */
	public ScaledBricAwareAnimation(BricAwareAnimation animation, boolean renderFullSize,
			int newWidth, int newHeight, boolean forceDimensions) {
		super(animation, renderFullSize, newWidth, newHeight, forceDimensions);
	}

	/**
	 * @see BricAwareAnimation#getBricAnimation(int)
	 */
	public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int index) {
		// Assumes anim is a BricAwareAnimation, as the constructor requires.
		final BricAnimationGenerator.BricAnimation2DInstance originalAnimation = ((BricAwareAnimation)anim).getBricAnimation(index);
		double xScale = ((double) getWidth())/((double) anim.getWidth());
		double yScale = ((double) getHeight())/((double) anim.getHeight());
		
		// when shrinking image-based animations, scale the images themselves
		final boolean scalingRawImages;
		// Raw images are resized only when shrinking on both axes and the animation does not use
		// files; otherwise a scaling transform wraps it.
		if(!originalAnimation.useFiles()&&getWidth()<anim.getWidth()&&getHeight()<anim.getHeight()) {
			scalingRawImages = true;
		}
		else scalingRawImages = false;
		
		Animation2D animation2DToUse = originalAnimation.getAnimation2D();
		if(!scalingRawImages) {
			animation2DToUse= new StaticTransformAnimation2D(originalAnimation.getAnimation2D(),
					AffineTransform.getScaleInstance(xScale,yScale));
		}
		
		final double xScaleFinal=xScale, yScaleFinal=yScale;
		BricAnimationGenerator.BricAnimation2DInstance toReturn =
			new BricAnimationGenerator.BricAnimation2DInstance(animation2DToUse,
					originalAnimation.getDuration(), originalAnimation.useFiles()) {
			// Holds the scaled copies so dispose can return them to the image pool.
			BufferedImage[] myImages = null;
			@Override
			public File[] getFiles() {
				return originalAnimation.getFiles();
			}
			@Override
			public BufferedImage[] getImages() {
				BufferedImage[] images = originalAnimation.getImages();
				if(scalingRawImages) {
					// Each call makes new scaled copies and replaces the previous array without
					// returning it.
					myImages = new BufferedImage[images.length];
					for(int i=0;i<myImages.length;i++) {
						BufferedImage image = images[i];
						// For example a 200x100 image at scale 0.5 becomes 100x50, truncated to
						// whole pixels.
						myImages[i] = ImageUtilities.createScaledImage(image,(int)(xScaleFinal*image.getWidth()), (int)(yScaleFinal*image.getHeight()),false,false);
					}
					images = myImages;
				}
				return images;
			}
			@Override
			public void dispose() {
				// Disposes the wrapped instance too, so the original must not be used after this.
				originalAnimation.dispose();
				if(myImages!=null) {
					for(int i=0;i<myImages.length;i++) {
						ImageUtilities.checkinImage(myImages[i]);
					}
				}
			}
		};
		return toReturn;
	}

	/** @see BricAwareAnimation#getBricAnimationCount() */
	public int getBricAnimationCount() {
		return ((BricAwareAnimation)anim).getBricAnimationCount();
	}
}
