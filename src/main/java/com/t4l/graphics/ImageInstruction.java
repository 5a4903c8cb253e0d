/*
 * Records one image drawn into a destination rectangle, along with the transform, clip, opacity
 * and origin that the superclass keeps. render replays it by translating and scaling the graphics,
 * so the image's pixel grid fills that rectangle.
 */
package com.t4l.graphics;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** An image that was drawn, stretched over a rectangle in user space. */
public class ImageInstruction extends GraphicInstruction {
	final BufferedImage image;
	final Rectangle2D destRect;

	public ImageInstruction(BufferedImage image, Rectangle2D destRect, AffineTransform transform,
			Shape clip, float opacity, StackTraceElement[] origin) {
		super(transform, clip, opacity, origin);
		this.image = image;
		// The rectangle is cloned so later changes to the caller's rectangle don't move the
		// recorded image; getDestRect hands out clones too.
		this.destRect = (Rectangle2D) destRect.clone();
	}

	public BufferedImage getImage() {
		return image;
	}

	/** @return the rectangle, in user space, that the image covers */
	public Rectangle2D getDestRect() {
		return (Rectangle2D) destRect.clone();
	}

	@Override
	public Rectangle2D getBounds() {
		return getDestRect();
	}

	@Override
	protected void render(Graphics2D g) {
		g.translate(destRect.getX(), destRect.getY());
		// For example, a 200×100 image into a 50×50 rectangle scales by 0.25 and 0.5. This changes
		// g's transform.
		g.scale(destRect.getWidth() / image.getWidth(), destRect.getHeight() / image.getHeight());
		g.drawImage(image, 0, 0, null);
	}

	@Override
	GraphicInstruction copy(AffineTransform shift, Shape clip) {
		// The copy reuses the same image and origin; the shift reaches it only through
		// moveTransform and moveClip.
		return new ImageInstruction(image, destRect, moveTransform(shift), moveClip(shift, clip), opacity,
				origin);
	}
}
