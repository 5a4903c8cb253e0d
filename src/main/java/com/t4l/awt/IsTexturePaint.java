package com.t4l.awt;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Interface for objects that model a 2-dimensional texture pattern.
 * <p>
 * Usage of this interface:
 * <ol>
 * <li>To get the {@link java.awt.image.BufferedImage BufferedImage} of the
 * texture call {@link #getImage() getImage}.</li>
 * <li>Call methods {@link #derive(Rectangle2D) derive(Rectangle2D)} or
 * {@link #derive(AffineTransform,boolean) derive(AffineTransform,boolean)} to
 * derive new {@code IsTexturePaint}s with adapted parameters.</li>
 * </ol>
 * <p>
 * Because this interface extends {@link java.awt.Paint Paint}, objects of
 * this type can be used as parameter for {@link java.awt.Graphics2D#setPaint
 * Graphics2D#setPaint()}.
 * 
 * @see java.awt.geom.Rectangle2D
 * @see java.awt.geom.AffineTransform
 */
public interface IsTexturePaint extends Paint
{

	/**
	 * Creates and returns a {@link java.awt.PaintContext PaintContext} used to
	 * generate the texture pattern.
	 * 
	 * @param dstCM the preferred {@link java.awt.image.ColorModel ColorModel}
	 *        which represents the most convenient format for the caller to
	 *        receive the pixel data, or {@code null} if there is no preference.
	 * @param deviceBounds the device space bounding box of the
	 *        {@link java.awt.Graphics Graphics} primitive being rendered.
	 * @param userBounds the user space bounding box of the
	 *        {@link java.awt.Graphics Graphics} primitive being rendered.
	 * @param xform the {@link java.awt.geom.AffineTransform AffineTransform} from
	 *        user space into device space.
	 * @param hints the set of {@link java.awt.RenderingHints RenderingHints} that
	 *        the context object can use to choose between rendering options.
	 * @return the {@link java.awt.PaintContext PaintContext} that generates color patterns.
	 * @see Paint
	 * @see AffineTransform
	 * @see ColorModel
	 */
	PaintContext createContext(ColorModel dstCM, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints);

	/**
	 * Gets this IsTexturePaint's anchor rectangle.
	 * 
	 * @return this IsTexturePaint's anchor rectangle.
	 * @see #getImage
	 * @see #getTransform
	 */
	Rectangle2D getAnchorRect();

	/**
	 * Gets this IsTexturePaint's AffineTransform.
	 * 
	 * @return this IsTexturePaint's AffineTransform.
	 * @see #getAnchorRect
	 * @see #createContext
	 */
	AffineTransform getTransform();

	/**
	 * Creates an {@code IsTexturePaint} for the specified user anchor
	 * rectangle <code>anchorRect</code>.
	 * 
	 * @param anchorRect new user anchor rectangle.
	 * @return an IsTexturePaint with the specified anchor rectangle.
	 */
	IsTexturePaint derive(final Rectangle2D anchorRect);

	/**
	 * Creates an {@code IsTexturePaint} with a transform derived from the
	 * specified transform.
	 * 
	 * @param transform new AffineTransform.
	 * @param deriveAbsolute a flag that defines how to derive the new
	 *        transform.
	 * @return an IsTexturePaint with the derived transform.
	 */
	IsTexturePaint derive(final AffineTransform transform, boolean deriveAbsolute);

	/**
	 * Applies the specified AffineTransform <code>transform</code> to the
	 * transform of this {@code IsTexturePaint}.
	 * 
	 * @param transform AffineTransform that will be applied to the current
	 *        transform.
	 * @see #getAnchorRect
	 * @see #getImage
	 * @see #getTransform
	 */
	void transform(final AffineTransform transform);

	/**
	 * Gets this IsTexturePaint's {@link BufferedImage}.
	 * 
	 * @return this IsTexturePaint's BufferedImage.
	 * @see #getAnchorRect
	 * @see #getTransform
	 */
	BufferedImage getImage();

	/**
	 * Returns the transparency of the texture.
	 * 
	 * @return the transparency type
	 * @see java.awt.Transparency
	 */
	int getTransparency();

}
