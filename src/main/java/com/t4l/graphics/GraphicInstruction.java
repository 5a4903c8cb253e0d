package com.t4l.graphics;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * One drawing operation that a {@link GraphicsWriter} recorded: what was
 * drawn, with the transform, clip and opacity in force at the time.
 */
public abstract class GraphicInstruction {
	final AffineTransform transform;
	/** the clip in device space; null for none */
	final Shape clip;
	final float opacity;
	/** where the operation was called from; null unless the writer was debugging */
	final StackTraceElement[] origin;

	protected GraphicInstruction(AffineTransform transform, Shape clip, float opacity,
			StackTraceElement[] origin) {
		// The transform is copied, so later changes to the writer's transform do not reach this
		// instruction.
		this.transform = new AffineTransform(transform);
		this.clip = clip;
		this.opacity = opacity;
		this.origin = origin;
	}

	/** @return a copy of the transform from user space to device space */
	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	/** @return the clip in device space, or null */
	public Shape getClip() {
		return clip;
	}

	/** @return the opacity, from 0 to 1 */
	public float getOpacity() {
		return opacity;
	}

	/** @return where the operation was called from, or null */
	public StackTraceElement[] getOrigin() {
		return origin;
	}

	/** @return the bounds, in user space, of what is drawn */
	public abstract Rectangle2D getBounds();

	/** Draws, in user space, what this instruction holds. */
	protected abstract void render(Graphics2D g);

	/**
	 * @return a copy of this instruction moved by shift in device space and
	 *         clipped to clip (in device space)
	 */
	abstract GraphicInstruction copy(AffineTransform shift, Shape clip);

	/** @return the clip moved by shift and limited to the new clip */
	Shape moveClip(AffineTransform shift, Shape newClip) {
		// Without a clip of its own, the instruction takes the new clip as it stands.
		if (clip == null)
			return newClip;
		// Both clips are in device space, so the old one is moved by shift before they are
		// intersected.
		Area a = new Area(shift.createTransformedShape(clip));
		a.intersect(new Area(newClip));
		return a;
	}

	/** @return the transform after shift */
	AffineTransform moveTransform(AffineTransform shift) {
		// shift is applied after the old transform: a point p ends up at shift(transform(p)).
		AffineTransform t = new AffineTransform(shift);
		t.concatenate(transform);
		return t;
	}

	/** @return true if nothing of this instruction can be seen */
	public boolean isInvisible() {
		if (opacity <= 0)
			return true;
		Rectangle2D bounds = getBounds();
		// Negative width or height means empty bounds, so nothing is drawn.
		if (bounds.getWidth() < 0 || bounds.getHeight() < 0)
			return true;
		if (clip == null)
			return false;
		// The bounds are taken into device space, where the clip lives.
		Rectangle2D device = transform.createTransformedShape(bounds).getBounds2D();
		// grow by a pixel, so lines and edges at the clip's rim count
		device.setFrame(device.getX() - 1, device.getY() - 1, device.getWidth() + 2,
				device.getHeight() + 2);
		return !clip.intersects(device);
	}

	/** Replays this instruction on g, which stands for device space. */
	public void paint(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			// The clip is applied before the transform, so it is read in device space.
			if (clip != null)
				g2.clip(clip);
			g2.transform(transform);
			// At full opacity the composite of g is left as it is.
			if (opacity < 1)
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			render(g2);
		} finally {
			g2.dispose();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[ bounds=" + getBounds() + ", transform=" + transform
				+ ", opacity=" + opacity + " ]";
	}
}
