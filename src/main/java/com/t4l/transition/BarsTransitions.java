/*
 * Draws a bars transition by painting the first image and then painting the second image only over
 * the rows (horizontal option) or columns (vertical option) that have been revealed. Each row or
 * column gets a fixed pseudo-random threshold in [0, 1), and it is revealed once progress reaches
 * that threshold. Both painting and the threshold array share instance fields, so one instance
 * serves one transition at a time. prepareTransition sizes the array, paintTransition creates it
 * lazily if needed, and finishedTransition discards it so the next transition can size it anew.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Builds a transition effect that reveals the second image in randomly chosen
 * horizontal or vertical bars.
 */
public class BarsTransitions implements TransitionRenderer {

	/**
	 * @see #getTransitions(boolean)
	 */
	protected static final String BARS = "bars";

	/**
	 * @see #getTransitions(boolean)
	 */
	protected static final String OPTION_HORIZONTAL = "optionHorizontal";
	
	/**
	 * @see #getTransitions(boolean)
	 */
	protected static final String OPTION_VERTICAL = "optionVertical";
	
	/**
	 * @see #getTransitions(boolean)
	 */
	protected static final Transition[] transitions = { 
			new Transition(BARS,
					new String[] {
							OPTION_HORIZONTAL,
							OPTION_VERTICAL
						}) };

	public int getEstimatedPerformance(Transition transition,
			TransitionOption option) {
		return 0;
	}

	public Transition[] getTransitions(boolean includeRasterBased) {
		return transitions;
	}

	/**
	 * all transitions in this plugin are opaque.
	 */
	public boolean isOpaque(Transition transition, TransitionOption option) {
		return true;
	}

	/**
	 * These wrappers are reused on every call and rebound to the incoming images, so no new object
	 * is made per frame.
	 */
	BufferedImagePaintable firstImagePaintable = new BufferedImagePaintable();

	BufferedImagePaintable secondImagePaintable = new BufferedImagePaintable();

	public Rectangle paintTransition(Graphics2D g, BufferedImage b1,
			BufferedImage b2, Transition transition, TransitionOption option,
			float progress, boolean forceReplicateEntireImage) {
		return paintTransition(g,
				firstImagePaintable.setBufferedImage(b1),
				secondImagePaintable.setBufferedImage(b2),
				transition,
				option,
				progress,
				forceReplicateEntireImage);
	}

	int width;

	int height;

	int i;

	/**
	 * The seed lives in the instance and is reset at the start of each frame, so every frame draws
	 * the same sequence and revealed bars stay revealed.
	 */
	long random = 203;

	float random2;

	int k;

	boolean[] ttracker;

	int x1;

	int y1;

	int x2;

	int y2;

	public Rectangle paintTransition(Graphics2D g, Paintable img1,
			Paintable img2, Transition transition, TransitionOption option,
			float progress, boolean forceReplicateEntireImage) {

		width = img1.getWidth();
		height = img1.getHeight();

		if (img1 != null)
			img1.paint(g, true);

		// The tracker holds one flag per row for the horizontal option and one per column
		// otherwise; it keeps its size until finishedTransition clears it.
		if (ttracker == null) {
			prepareTransition(transition, option, new Dimension(img1.getWidth(),
					img1.getHeight()));
		}
		
		// pseudo-random threshold per line; a line is shown once progress passes it
		random = 203;
		for (i = 0; i < ttracker.length; i++) {
			random = 1371 * random + 122;
			if (random < 0)
				random = -random;
			random2 = random % 2000;
			random2 = random2 / 2000;
			ttracker[i] = random2 <= progress;
		}

		if (option.getName().equals(OPTION_HORIZONTAL)) {
			i = 0;
			// Walks runs of consecutive revealed rows and paints the second image once per run
			// instead of once per row; flags F,T,T,F give one clip at y=1 with height 2.
			while (i < height) {
				while (i < ttracker.length && !ttracker[i])
					++i;
				if (i < height) {
					y1 = i;
					while (i < ttracker.length && ttracker[i])
						++i;
					y2 = i;
					// setClip replaces the previous run's clip rather than intersecting with it,
					// so each run is clipped independently.
					g.setClip(0, y1, width, y2 - y1);
					img2.paint(g, true);
				}
			}
		} else if (option.getName().equals(OPTION_VERTICAL)) {
			i = 0;
			while (i < width) {
				while (i < ttracker.length && !ttracker[i])
					++i;
				if (i < width) {
					x1 = i;
					while (i < ttracker.length && ttracker[i])
						++i;
					x2 = i;
					g.setClip(x1, 0, x2 - x1, height);
					img2.paint(g, true);
				}
			}
		}
		// Every frame reports the full image as changed, because revealed bars are scattered
		// across the whole area.
		return new Rectangle(0, 0, width, height);
	}

	/**
	 * Any option other than horizontal, including vertical, gets one flag per column.
	 */
	public void prepareTransition(Transition transition, TransitionOption option, Dimension d) {
		if (option.getName().equals(OPTION_HORIZONTAL)) {
			ttracker = new boolean[d.height];
		} else {
			ttracker = new boolean[d.width];
		}
	}

	public void finishedTransition(Transition transition, TransitionOption option, Dimension d) {
		ttracker = null;
	}

}
