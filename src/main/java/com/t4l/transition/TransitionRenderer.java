package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Paints the transitions it offers; the TransitionManager maps each transition to the renderer
 * that offered it.
 */
public interface TransitionRenderer {

	/**
	 * The transitions this renderer paints.
	 *
	 * @param includeRasterBased whether transitions that work on pixels are wanted.
	 */
	public Transition[] getTransitions(boolean includeRasterBased);

	/**
	 * How fast the transition paints: 0, 1 or 2. The option may be null.
	 */
	public int getEstimatedPerformance(Transition transition, TransitionOption option);

	/**
	 * Whether each frame of the transition covers the whole image.
	 */
	public boolean isOpaque(Transition transition, TransitionOption option);

	/**
	 * Paints the frame of the transition from image1 to image2 at the given progress, from 0
	 * (image1) to 1 (image2).
	 *
	 * @return the area that was painted.
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage image1, BufferedImage image2,
			Transition transition, TransitionOption option, float progress,
			boolean redrawEntireImage);

	/**
	 * Same as the BufferedImage form, for images given as Paintables.
	 */
	public Rectangle paintTransition(Graphics2D g, Paintable image1, Paintable image2,
			Transition transition, TransitionOption option, float progress,
			boolean redrawEntireImage);

	/**
	 * Called before a run of paintTransition calls at the given size.
	 */
	public void prepareTransition(Transition transition, TransitionOption option, Dimension size);

	/**
	 * Called after a run of paintTransition calls at the given size.
	 */
	public void finishedTransition(Transition transition, TransitionOption option, Dimension size);
}
