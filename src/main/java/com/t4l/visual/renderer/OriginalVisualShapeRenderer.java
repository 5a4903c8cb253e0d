/*
 * Paints a shape's fill and stroke, picking one of three fill paths. Plain colors, the quality
 * resolution hint, or bounds under 50 in both directions fill directly. Bounds under 200 in both
 * directions with an opaque stroke get a raster from the paint's context, clipped to the outline.
 * Everything else uses an ARGB fill image kept in the shape's transient values with a dirty flag.
 * invalidate marks that image dirty and frees it, cache saves it under FILL_CACHE_KEY and frees
 * the memory copy, and uncache reloads it. Images come from and go back to the ImageUtilities
 * checkout pool.
 */
package com.t4l.visual.renderer;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.graphics.OptimizedGraphics2D;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualShape;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.Collection;

/**
 * Renders shapes based on a set of heuristics.
 */
public class OriginalVisualShapeRenderer extends BasicVisualShapeRenderer {

    /**
     * Name under which the fill image is saved and reloaded through the shape's cache and
     * uncacheImage calls.
     */
    private static final String FILL_CACHE_KEY = "fill.cache";

    /**
     * Transient-value key holding the current fill image, which came from the ImageUtilities pool
     * and must be checked back in when replaced or flushed.
     */
    private static final String FILL_CACHE_IMAGE = "OriginalVisualShapeRenderer.fillCacheImage";

    /**
     * Transient-value key for a Boolean; anything other than Boolean.FALSE, including absence,
     * counts as dirty.
     */
    private static final String FILL_CACHE_DIRTY = "OriginalVisualShapeRenderer.fillCacheDirty";

    @Override
    public void paintFill(Graphics2D g, VisualShape visualShape) {
        if (visualShape.isFillActive() && !visualShape.isLine()) {
            long st = System.currentTimeMillis();
            Paint paint = visualShape.getFill();
            Shape shape = visualShape.getUntransformedOutline(false);
            Rectangle bounds = shape.getBounds();
            Object resKey = g.getRenderingHint(VisualComponent.KEY_RESOLUTION);
            // && binds tighter than ||, so the size test passes only when width and height are
            // both under 50; a 40x300 shape is not simple.
            boolean simpleFill = paint instanceof Color || VisualComponent.VALUE_RESOLUTION_QUALITY.equals(resKey) || bounds.getWidth() < 50 && bounds.getHeight() < 50;
            if (simpleFill) {
                g.setPaint(paint);
                g.fill(shape);
            } else if (bounds.getWidth() < 200 && bounds.getHeight() < 200 && hasOpaqueStroke(visualShape)) {
                // Shifts the paint so raster pixel (0,0) lines up with the top-left of the
                // outline's bounds.
                AffineTransform at = AffineTransform.getTranslateInstance(-bounds.x, -bounds.y);
                BufferedImage img = ImageUtilities.checkoutImage((int) bounds.getWidth(), (int) bounds.getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                PaintContext ctx = paint.createContext(null, null, null, at, null);
                Raster raster = ctx.getRaster(0, 0, img.getWidth(), img.getHeight());
                img.getRaster().setDataElements(0, 0, raster);
                // The raster covers the whole bounding rectangle, so the clip is narrowed to the
                // outline for the draw and then restored.
                Shape clip = g.getClip();
                g.clip(shape);
                g.drawImage(img, bounds.x, bounds.y, null);
                g.setClip(clip);
                // The scratch image goes back to the pool only after drawImage has used it.
                ImageUtilities.checkinImage(img);
                ctx.dispose();
            } else {
                // A null result means the paint is null or a Color, so the direct fill below
                // handles it.
                BufferedImage cache = createFillCache(visualShape);
                if (cache != null) {
                    VisualComponent.drawImage(g, cache, bounds, null);
                } else {
                    g.setPaint(paint);
                    g.fill(shape);
                }
            }
        }
    }

    private boolean hasOpaqueStroke(VisualShape visualShape) {
        return visualShape.isStrokeActive() && visualShape.getStrokePaint().getTransparency() == Transparency.OPAQUE;
    }

    @Override
    public void paintStroke(Graphics2D g, VisualShape visualShape) {
        Stroke stroke = visualShape.getStroke();
        if (visualShape.isStrokeActive() && stroke != null) {
            g.setPaint(visualShape.getStrokePaint());
            // Only stroke classes other than exactly BasicStroke reach this branch, and only when
            // the Graphics class name lacks "SVG"; the stroke's outline is filled instead of
            // drawn.
            if (!stroke.getClass().equals(BasicStroke.class) && g.getClass().getName().indexOf("SVG") == -1) {
                // custom or dashed stroke
                if (stroke instanceof BasicStroke) {
                    // A dashed BasicStroke subclass is filled in device space: the stroked shape
                    // is transformed by the current transform, filled under an identity transform,
                    // and the transform is restored before returning.
                    float[] dashes = ((BasicStroke) stroke).getDashArray();
                    if (dashes != null) {
                        AffineTransform at = g.getTransform();
                        Shape shape = visualShape.getStrokedShape();
                        shape = at.createTransformedShape(shape);
                        g.setTransform(new AffineTransform());
                        g.fill(shape);
                        g.setTransform(at);
                        return;
                    }
                }
                Shape shape = visualShape.getStrokedShape();
                g.fill(shape);
            } else {
                // Plain BasicStroke, or any stroke on an SVG graphics, is handed to the Graphics
                // to draw the untransformed outline.
                Shape shape = visualShape.getUntransformedOutline(false);
                g.setStroke(stroke);
                g.draw(shape);
            }
        }
    }

    private BufferedImage createFillCache(VisualShape visualShape) {
        BufferedImage image = (BufferedImage) visualShape.getTransientValue(FILL_CACHE_IMAGE);
        // A missing flag is treated as dirty, so a shape that was never painted builds its image
        // on first use.
        boolean dirty = !Boolean.FALSE.equals(visualShape.getTransientValue(FILL_CACHE_DIRTY));
        try {
            // With a clean flag and an existing image the stored image is returned unchanged; only
            // a dirty flag or a missing image leads to a rebuild.
            if (visualShape.isFillActive() && !visualShape.isLine() && (dirty || image == null)) {
                Paint paint = visualShape.getFill();
                if (!(paint instanceof Color) && paint != null) {
                    Shape shape = visualShape.getUntransformedOutline(false);
                    Rectangle bounds = shape.getBounds();
                    // Empty bounds are widened to 1x1 so the pool is never asked for a zero-sized
                    // image.
                    if (bounds.width <= 0 || bounds.height <= 0) {
                        bounds.width = 1;
                        bounds.height = 1;
                    }
                    // Clean but without an image means the image was flushed after being saved, so
                    // a reload is tried first; any exception is swallowed and the image is painted
                    // again below.
                    if (!dirty) {
                        if (image != null) {
                            ImageUtilities.checkinImage(image);
                        }
                        try {
                            image = visualShape.uncacheImage(null, FILL_CACHE_KEY);
                            return image;
                        } catch (Exception e) {
                        }
                    }
                    // The image is reused when its size still matches the bounds; otherwise it is
                    // returned to the pool and a new one is checked out.
                    if (image == null) {
                        image = ImageUtilities.checkoutImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
                    } else if (bounds.width != image.getWidth() || bounds.height != image.getHeight()) {
                        ImageUtilities.checkinImage(image);
                        image = ImageUtilities.checkoutImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
                    }
                    boolean filled = false;
                    {
                        Graphics2D g2 = new OptimizedGraphics2D(image.createGraphics());
                        // Clears to transparent, fills the outline in black as a mask, then
                        // switches to SrcIn so the paint only lands where the mask is opaque.
                        g2.setComposite(AlphaComposite.Clear);
                        g2.fillRect(0, 0, bounds.width, bounds.height);
                        g2.setComposite(AlphaComposite.SrcOver);
                        g2.setRenderingHints(ImageUtilities.qualityHints);
                        g2.translate(-bounds.x, -bounds.y);
                        g2.setColor(Color.black);
                        g2.fill(shape);
                        g2.setComposite(AlphaComposite.SrcIn);
                        if (paint instanceof CachingTexturePaint) {
                            CachingTexturePaint tex = (CachingTexturePaint) paint;
                            Rectangle2D anchor = tex.getAnchorRect();
                            // A texture anchored at the origin (within 0.001) whose anchor reaches
                            // at least the shape's width and height is copied straight onto the
                            // mask.
                            if (Math.abs(anchor.getX()) < 0.001 && Math.abs(anchor.getY()) < 0.001
                                    && anchor.getX() + anchor.getWidth() - visualShape.getWidth() > -0.001
                                    && anchor.getY() + anchor.getHeight() - visualShape.getHeight() > -0.001) {
                                // aligned
                                g2.drawImage(tex.getImage(), bounds.x, bounds.y, null);
                                filled = true;
                            }
                        }
                        if (!filled) {
                            // Example: 300x300 bounds fill the rectangle with the paint directly,
                            // while 150x300 still goes through a translated paint-context raster.
                            if (bounds.width > 200 && bounds.height > 200) {
                                g2.setPaint(paint);
                                g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                            } else {
                                AffineTransform at = AffineTransform.getTranslateInstance(-bounds.x, -bounds.y);
                                BufferedImage img = ImageUtilities.checkoutImage(bounds.width, bounds.height,
                                        BufferedImage.TYPE_INT_ARGB);
                                PaintContext ctx = paint.createContext(null, null, null, at, null);
                                Raster raster = ctx.getRaster(0, 0, img.getWidth(), img.getHeight());
                                img.getRaster().setDataElements(0, 0, raster);
                                g2.drawImage(img, bounds.x, bounds.y, null);
                                ImageUtilities.checkinImage(img);
                                ctx.dispose();
                            }
                        }
                        g2.dispose();
                    }
                    // Clearing the flag here lets the finally block record the image as clean.
                    dirty = false;
                    return image;
                } else {
                    return null;
                }
            } else {
                return image;
            }
        } finally {
            // Runs on every return, so the flag and the image (possibly reloaded or reallocated)
            // are always written back to the shape.
            visualShape.setTransientValue(FILL_CACHE_DIRTY, Boolean.valueOf(dirty));
            visualShape.setTransientValue(FILL_CACHE_IMAGE, image);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.visual.renderer.BasicVisualShapeRenderer#cache(com.t4l.visual.VisualShape)
     */
    @Override
    public void cache(VisualShape visualShape) {
        super.cache(visualShape);
        // After the base class runs, the current fill image is saved under FILL_CACHE_KEY; an
        // IOException is only printed, and the memory copy is freed either way.
        BufferedImage image = (BufferedImage) visualShape.getTransientValue(FILL_CACHE_IMAGE);
        try {
            if (image != null) {
                visualShape.cache(image, null, FILL_CACHE_KEY);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        flushCachedImage(visualShape);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.visual.renderer.BasicVisualShapeRenderer#invalidate(com.t4l.visual.VisualShape, java.util.Collection,
     * boolean)
     */
    @Override
    public void invalidate(VisualShape visualShape, Collection<RendererProperty> attributes, boolean initialize) {
        super.invalidate(visualShape, attributes, initialize);
        // Marks the fill dirty and returns the image to the pool, so the next paint rebuilds it
        // instead of reloading the saved copy.
        visualShape.setTransientValue(FILL_CACHE_DIRTY, Boolean.TRUE);
        visualShape.setTransientValue(FILL_CACHE_KEY, null);
        flushCachedImage(visualShape);
    }

    private void flushCachedImage(VisualShape visualShape) {
        BufferedImage image = (BufferedImage) visualShape.getTransientValue(FILL_CACHE_IMAGE);
        if (image != null) {
            // The transient value is cleared before check-in, so the shape never keeps a reference
            // to an image that is back in the pool.
            visualShape.setTransientValue(FILL_CACHE_IMAGE, null);
            ImageUtilities.checkinImage(image);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.visual.renderer.BasicVisualShapeRenderer#uncache(com.t4l.visual.VisualShape)
     */
    @Override
    public void uncache(VisualShape visualShape) {
        super.uncache(visualShape);
        // A saved fill image is reloaded only when none is held in memory; a load failure is
        // printed and leaves the value unset.
        BufferedImage img = (BufferedImage) visualShape.getTransientValue(FILL_CACHE_IMAGE);
        if (img == null) {
            try {
                img = visualShape.uncacheImage(null, FILL_CACHE_KEY);
                visualShape.setTransientValue(FILL_CACHE_IMAGE, img);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
