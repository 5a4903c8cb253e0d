/*
 * Paints a fade through a solid fill. The frame is first covered with black, white or a
 * configurable Paint, chosen by the option name. Then the outgoing image is drawn with falling
 * opacity during the first half of progress, and the incoming image with rising opacity during the
 * second half. setBackgroundFill only affects the master-fill option, and the remaining renderer
 * hooks do nothing.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class KissTransition implements TransitionRenderer {

	public static final String KISS = "kiss";
	public static final String KISS_BLACK = "kiss black";
	public static final String KISS_WHITE = "kiss white";
	public static final String KISS_MASTER_FILL = "kiss master fill";
	private final Transition kissTransition = new Transition(KISS,
            new String[] { KISS_BLACK, KISS_WHITE, KISS_MASTER_FILL }, 0.3f);
	/**
	 * Used only by the KISS_MASTER_FILL option; null means that option fills with black.
	 */
	private Paint backgroundFill = null;

	
	public void setBackgroundFill(Paint fill) {
	    this.backgroundFill = fill;
	}

	public void finishedTransition(Transition transition, TransitionOption option, Dimension imageSize) {
		// Do nothing.
	}

	public int getEstimatedPerformance(Transition transition, TransitionOption option) {
		return 0;
	}

	public Transition[] getTransitions(boolean includeRasterBased) {
		return new Transition[] { kissTransition };
	}

	public boolean isOpaque(Transition transition, TransitionOption option) {
		return true;
	}

	public Rectangle paintTransition(Graphics2D g, BufferedImage alphaFrom, BufferedImage alphaTo, Transition transition, 
			TransitionOption option, float progress, boolean forwardDirection) {
		Paintable from = new BufferedImagePaintable(alphaFrom);
		Paintable to = new BufferedImagePaintable(alphaTo);
		return paintTransition(g, from, to, transition, option, progress, forwardDirection);			
	}

	public Rectangle paintTransition(Graphics2D g, Paintable alphaFrom, Paintable alphaTo, Transition transition, 
			TransitionOption option, float progress, boolean forwardDirection) {
		Paintable firstHalf = null;
		Paintable secondHalf = null;

		// Any option name other than the three declared constants is rejected here, before
		// anything is drawn.
		if (option.getName().equals(KISS_BLACK)) {
			g.setColor(Color.black);
		}
		else if (option.getName().equals(KISS_WHITE)) {
			g.setColor(Color.white);
		}
		else if (!option.getName().equals(KISS_MASTER_FILL)) {
			throw new IllegalArgumentException(
					"In KissTransition.paintTransition(), unknown Color chosen");
		}

		if (option.getName().equals(KISS_MASTER_FILL)) {
		    if (null == this.backgroundFill) {
		        g.setColor(Color.black);
		        g.fillRect(0, 0, alphaFrom.getWidth(), alphaFrom.getHeight());
		    }
		    else {
		        g.setPaint(this.backgroundFill);
		        g.fillRect(0, 0, alphaFrom.getWidth(), alphaFrom.getHeight());
		    }
		}
		else {
			g.fillRect(0, 0, alphaFrom.getWidth(), alphaFrom.getHeight());
		}

		// Opacity runs from 1 to 0 over the first half and from 0 to 1 over the second. For
		// example, progress 0.25 gives 1 - 0.25/0.5 = 0.5 for the outgoing image, and 0.75 gives
		// (0.75 - 0.5)/0.5 = 0.5 for the incoming one; at exactly 0.5 only the fill shows.
		// Progress outside 0 to 1 yields an alpha that AlphaComposite.getInstance rejects.
		if (progress < .5) {
			firstHalf = alphaFrom;
			float opacity = (1f - progress / 0.5f);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			firstHalf.paint(g, false);
		} else {
			secondHalf = alphaTo;
			float opacity = ((progress - 0.5f) / 0.5f);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			secondHalf.paint(g, false);
		}
		return new Rectangle(0, 0, alphaFrom.getWidth(), alphaFrom.getHeight());
	}

	public void prepareTransition(Transition transition, TransitionOption option, Dimension dimension) {
		// Do nothing
	}
}
