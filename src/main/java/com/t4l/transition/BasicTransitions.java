/*
 * Renders the blend, push, slide and wipe transitions between two paintables and returns the
 * rectangle that changed in this frame. The first paintable is drawn under an optional shifting
 * transform and the dirty clip. The second is then drawn under its own transform, an optional wipe
 * clip and, for blend, an alpha composite. The caller's transform, clip and composite are put back
 * afterwards. Wipe keeps the previous frame's rectangle in lastWipeRect so that later frames
 * return only the newly uncovered strip; finishedTransition clears it so the next wipe starts with
 * its full rectangle.
 */
package com.t4l.transition;

import com.t4l.OSTricks;
import com.t4l.awt.Paintable;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class BasicTransitions implements TransitionRenderer {
	
	/**
	 * @see #getTransitions(boolean)
	 */
	public static final String PUSH = "push";

	/**
	 * @see #getTransitions(boolean)
	 */
	public static final String WIPE = "wipe";
	
	/**
	 * @see #getTransitions(boolean)
	 */
	public static final String SLIDE = "slide";

	/**
	 * @see #getTransitions(boolean)
	 */
	public static final String BLEND = "blend";

	/**
	 * @see #getTransitions(boolean)
	 */
	public static final String UP = "up";

	/**
	 * @see #getTransitions(boolean)
	 */
	public static final String DOWN = "down";

	/**
	 * @see #getTransitions(boolean)
	 */
	public static final String RIGHT = "right";

	/**
	 * @see #getTransitions(boolean)
	 */
	public static final String LEFT = "left";

	public int getEstimatedPerformance(Transition transition,
			TransitionOption option) {
		return 0;
	}

	public boolean isOpaque(Transition transition, TransitionOption option) {
		return true;
	}

	/**
	 * Blend has no options; the other three accept the four directions.
	 */
	Transition[] transitions = {
			new Transition(BLEND, null),
			new Transition(PUSH,
					new String[] {  
						LEFT, RIGHT,
						UP, DOWN, 
					}),
			new Transition(
					SLIDE,
					new String[] { 
							LEFT, RIGHT,
							UP, DOWN, 
						}),
				new Transition(
						WIPE,
						new String[] { 
								LEFT, RIGHT,
								UP, DOWN, 
						})
			};

	public Transition[] getTransitions(boolean includeUnknownOptions) {
		return transitions;
	}

	/**
	 * Reveal rectangle of the previous wipe frame; null means the next wipe frame reports its
	 * whole reveal rectangle.
	 */
	Rectangle lastWipeRect;

	public void prepareTransition(Transition transition, TransitionOption option, Dimension d) {
	}

	public void finishedTransition(Transition transition, TransitionOption option, Dimension d) {
		lastWipeRect = null;
	}

	/**
	 * Shared wrappers rebound to the incoming images on each call to the BufferedImage overload.
	 */
	BRepaintable firstRepaintable = new BRepaintable();

	BRepaintable secondRepaintable = new BRepaintable();

	public Rectangle paintTransition(Graphics2D g, BufferedImage img1,
			BufferedImage img2, Transition transition, TransitionOption option,
			float progress, boolean forceReplicateEntireImage) {
		return paintTransition(
				g,
				firstRepaintable.setBufferedImage(img1),
				secondRepaintable.setBufferedImage(img2),
				transition,
				option,
				progress,
				forceReplicateEntireImage);

	}

	public Rectangle paintTransition(Graphics2D g, Paintable firstPaintable,
			Paintable secondPaintable, Transition transition, TransitionOption option,
			float progress, boolean forceReplicateEntireImage) {

		final Composite oldComposite = g.getComposite();
		final int w = firstPaintable.getWidth(), h = firstPaintable
				.getHeight();
		final AffineTransform oldTransform = g.getTransform();
		boolean paintBlackUnderneath = false;
		final Shape oldClip = g.getClip();

		Rectangle returnValue = null;
		AffineTransform t1 = null;
		AffineTransform t2 = null;
		Rectangle clip2 = null;
		AlphaComposite comp2 = null;

		// A null transition is drawn as a blend; the second image is composited with alpha equal
		// to progress, so 0.25 shows it at 25% opacity over the first.
		if (transition == null || transition.getName().equals(BLEND)) {
			comp2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress);
			// the whole image changes when blending
			returnValue = new Rectangle(0, 0, w, h);
		} else if (transition.getName().equals(PUSH) || transition.getName().equals(SLIDE) || transition.getName().equals(WIPE)) {
			int dx = 0, dy = 0;
			// clip the previous image, if needed
			if (transition.getName().equals(PUSH)) {
				// Push moves the first image out of view, with a null option treated as UP. DOWN
				// with h=400 and progress 0.25 gives dy = (int)(100.5) = 100.
				if (option == null || option.getName().equals(UP))
					dy = (int) (-(progress) * h + .5);
				else if (option.getName().equals(DOWN))
					dy = (int) (progress * h + .5);
				else if (option.getName().equals(LEFT))
					dx = (int) (-progress * w + .5);
				else if (option.getName().equals(RIGHT))
					dx = (int) (progress * w + .5);
				t1 = new AffineTransform(oldTransform);
				t1.translate(dx, dy);
				// we have to update everything because everything's moving
				returnValue = new Rectangle(0, 0, w, h);
			}
			// clip the new image, if needed
			if (transition.getName().equals(PUSH) || transition.getName().equals(SLIDE)) {
				// The incoming image starts one full width or height away and slides into place.
				// UP with h=400 and progress 0.25 gives dy = (int)(300.5) = 300, so its top edge
				// sits at y=300.
				if (option == null || option.getName().equals(UP))
					dy = (int) (h - progress * h + .5);
				else if (option.getName().equals(DOWN))
					dy = (int) (-h + progress * h + .5);
				else if (option.getName().equals(LEFT))
					dx = (int) (w - progress * w + .5);
				else if (option.getName().equals(RIGHT))
					dx = (int) (-w + progress * w + .5);
				t2 = new AffineTransform(oldTransform);
				t2.translate(dx, dy);
				// Reached only for slide, since push already reports the full area. The dirty area
				// is the new image's current position clipped to the bounds. LEFT with w=600 and
				// progress 0.5 gives dx=300, so the result is (300, 0, 300, h).
				if (returnValue == null) {
					returnValue = new Rectangle(
							dx,
							dy,
							w
							, h); 
					returnValue = returnValue.intersection(new Rectangle(0, 0, w, h));
				}
			} else if (transition.getName().equals(WIPE)) {
				// update the image, if needed
				Rectangle r = null;
				boolean shouldDefineReturnValue = true;
				// On the first wipe frame, or at progress 0, there is no earlier rectangle to diff
				// against, so the whole reveal rectangle is returned.
				if (lastWipeRect == null || progress == 0f) {
					shouldDefineReturnValue = false;
				}
				// UP with h=400 and progress 0.25 gives r = (0, 300, w, 100). If the previous
				// frame's r began at y=320, the returned strip is (0, 300, w, 20).
				if (option == null || option.getName().equals(UP)) {
					r = new Rectangle(0, h - ((int) (progress * h + .5)), w,
							(int) (progress * h + .5));
					if (shouldDefineReturnValue) {
						returnValue = new Rectangle(0, r.y, w,
								lastWipeRect.y - r.y);
					}
				} else if (option.getName().equals(DOWN)) {
					r = (new Rectangle(0, 0, w, (int) (progress * h + .5)));
					if (shouldDefineReturnValue) {
						// The strip runs from the previous bottom edge down to the new bottom
						// edge.
						int y = lastWipeRect.y + lastWipeRect.height;
						returnValue = new Rectangle(0, y, w, r.y + r.height - y);
					}
				} else if (option.getName().equals(LEFT)) {
					r = new Rectangle(w - ((int) (progress * w + .5)), 0, (int) (progress * w + .5), h);
					if (shouldDefineReturnValue) {
						returnValue = new Rectangle(r.x, 0, lastWipeRect.x	- r.x, h);
					}
				} else if (option.getName().equals(RIGHT)) {
					r = new Rectangle(0, 0, (int) (progress * w + .5), h);
					if (shouldDefineReturnValue) {
						int x = lastWipeRect.x + lastWipeRect.width;
						returnValue = new Rectangle(x, 0, r.x + r.width - x, h);
					}
				}
				// The second image is confined to the reveal rectangle; the first image stays
				// drawn everywhere else.
				clip2 = r;
				if (!shouldDefineReturnValue) {
					returnValue = r;
				}
				lastWipeRect = r;
			}
		} else {
			throw new IllegalArgumentException(
					"This transitions plug-in doesn't support the \""
					+ transition.getName() + "\" transition.");	
		}
		// On Windows the whole area is always reported as changed, whatever the transition
		// computed.
		if (OSTricks.usingWindows) {
			returnValue = new Rectangle(0, 0, w, h);
		}
		if (paintBlackUnderneath) {
			g.setColor(Color.black);
			g.fill(new Rectangle(0, 0, w, h));
		}
		if (t1 != null) {
			g.setTransform(t1);
		}
		// The first image is clipped to the image bounds and, unless a full repaint is forced, to
		// the dirty rectangle.
		g.clip(new Rectangle(0, 0, w, h));
		if (!forceReplicateEntireImage) {
			g.clip(returnValue);
		}
		firstPaintable.paint(g, true);
		// The transform and clip are restored before the second paint so the first image's shift
		// does not carry over, and then the same bounds and dirty clip are applied again.
		g.setTransform(oldTransform);
		g.setClip(oldClip);
		g.clip(new Rectangle(0, 0, w, h));
		if (!forceReplicateEntireImage) {
			g.clip(returnValue);
		}
		if (t2 != null) {
			g.setTransform(t2);
		}
		if (clip2 != null) {
			g.clip(clip2);
		}
		if (comp2 != null) {
			g.setComposite(comp2);
		}
		secondPaintable.paint(g, true);
		// Puts back the caller's transform, clip and composite, so only the drawn pixels change on
		// the graphics.
		g.setTransform(oldTransform);
		g.setClip(oldClip);
		g.setComposite(oldComposite);
		
		// For a wipe whose size did not change since the last frame, this can be a rectangle of
		// zero width or height.
		return returnValue;

	}

}
