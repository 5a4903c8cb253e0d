/*
 * Speeds up shape fills by painting each fill once into an off-screen image and drawing that image
 * on later paints. getFillCache rebuilds or reloads the image, cache writes it to a temporary file
 * and releases the in-memory copy, uncache reads it back, and invalidate drops both. The image,
 * the file path and a dirty flag are kept on each shape under three transient keys, so every
 * method must leave them consistent with one another.
 */
package com.t4l.visual.renderer;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.graphics.OptimizedGraphics2D;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualShape;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class CachedContextVisualShapeRenderer extends BasicVisualShapeRenderer {

	/**
	 * Keys for the transient values each shape keeps: the cache file path, the cached image and
	 * the dirty flag.
	 */
	private static final String FILL_CACHE_FILE = "CachedContextVisualShapeRenderer.file";
	private static final String FILL_CACHE_IMAGE = "CachedContextVisualShapeRenderer.image";
	private static final String FILL_CACHE_DIRTY = "CachedContextVisualShapeRenderer.dirty";

	@Override
	public void paintFill(Graphics2D g, VisualShape visualShape) {
		Shape shape = visualShape.getUntransformedOutline(false);
		Rectangle b = shape.getBounds();
		BufferedImage fillCache = getFillCache(visualShape);
		if (fillCache != null) {
			VisualComponent.drawImage(g, fillCache, b, null);
		} else {
			super.paintFill(g, visualShape);
		}
	}

	private BufferedImage getFillCache(VisualShape visualShape) {
		BufferedImage fillCache = (BufferedImage) visualShape.getTransientValue(FILL_CACHE_IMAGE);
		Boolean fillCacheDirty = (Boolean) visualShape.getTransientValue(FILL_CACHE_DIRTY);
		// A missing flag counts as clean, so after invalidate sets it to null the next paint first
		// tries the file before repainting.
		if (fillCacheDirty == null) {
			fillCacheDirty = Boolean.FALSE;
		}
		Paint fill = visualShape.getFill();
		Shape shape = visualShape.getUntransformedOutline(false);
		Rectangle b = shape.getBounds();
		// Empty bounds are widened to 1x1 so the image checkout never gets a zero size; a
		// horizontal line with 50x0 bounds gets a 1x1 cache.
		if (b.width <= 0 || b.height <= 0) {
			b.width = 1;
			b.height = 1;
		}

		// A dirty image goes back to the pool and is rebuilt below. A clean but absent image is
		// first sought in the file cache, and any exception there just leads to a fresh paint.
		if (fillCacheDirty && fillCache != null) {
			ImageUtilities.checkinImage(fillCache);
			fillCache = null;
		} else if (!fillCacheDirty && fillCache == null) {
			// Since the file flag is not dirty and there is no image,
			// attempt to uncache it
			try {
				fillCache = visualShape.uncacheImage(null, FILL_CACHE_FILE);
				visualShape.setTransientValue(FILL_CACHE_IMAGE, fillCache);
				return fillCache;
			} catch (Exception e) {
				// No usable cached file; paint the cache anew below
			}
		}

		// Use or create a cache
		if (fillCache == null) {
			// An existing image of matching size is reused after clearing it to transparent;
			// otherwise it goes back to the pool and one of the new size is checked out.
			fillCache = ImageUtilities.checkoutImage(b.width, b.height, 2, true);
		} else {
			if (b.width == fillCache.getWidth() && b.height == fillCache.getHeight()) {
				Graphics2D g2 = fillCache.createGraphics();
				g2.setComposite(AlphaComposite.Clear);
				g2.fillRect(0, 0, b.width, b.height);
				g2.dispose();
			} else {
				ImageUtilities.checkinImage(fillCache);
				fillCache = ImageUtilities.checkoutImage(b.width, b.height, 2);
			}
		}
		boolean painted = false;
		Graphics2D g2 = new OptimizedGraphics2D(fillCache.createGraphics());
		g2.setRenderingHints(ImageUtilities.qualityHints);
		g2.translate(-b.x, -b.y);
		// The shape is filled in opaque black as a mask, and SrcIn then keeps only later pixels
		// that fall inside it. The translate maps the bounds' corner to pixel 0,0.
		g2.setColor(Color.black);
		g2.fill(shape);
		g2.setComposite(AlphaComposite.SrcIn);

		// Handle CachingTexturePaint
		if (fill instanceof CachingTexturePaint) {
			CachingTexturePaint p = (CachingTexturePaint) fill;
			Rectangle2D r = p.getAnchorRect();
			if (Math.abs(r.getX
					()) < 0.001 && Math.abs(r.getY()) < 0.001 &&
					r.getX
							() + r.getWidth
									() - visualShape.getWidth
											() > -0.001 &&
					r.getY
							() + r.getHeight
									() - visualShape.getHeight
											() > -0.001)
			{
				g2.drawImage(p.getImage(), b.x, b.y, null);
				painted = true;
			}
		}
		// Otherwise the paint context renders a raster for the bounds into a scratch image. When
		// the raster size differs, a b.width by b.height region is copied as ints.
		if (!painted) {
			AffineTransform at = AffineTransform.getTranslateInstance(-b.x, -b.y);

			// Checkout a temporary buffer for painting on
			BufferedImage scratch = ImageUtilities.checkoutImage(b.width, b.height, 2);

			// Create the paint context
			PaintContext context = fill.createContext(scratch.getColorModel(), b, b, at,
					g2.getRenderingHints());

			// Get the raster. Paint it into the buffer.
			Raster r = context.getRaster(0, 0, scratch.getWidth(), scratch.getHeight());

			if (r.getWidth() == b.width && r.getHeight() == b.height) {
				scratch.getRaster().setDataElements(0, 0, r);
			} else {
				int[] intArray = new int[b.width * b.height];
				r.getDataElements(0, 0, b.width, b.height, intArray);
				scratch.getRaster().setDataElements(0, 0, b.width, b.height, intArray);
			}

			g2.drawImage(scratch, b.x, b.y, null);
			ImageUtilities.checkinImage(scratch);
			context.dispose();
		}

		g2.dispose();
		visualShape.setTransientValue(FILL_CACHE_IMAGE, fillCache);
		visualShape.setTransientValue(FILL_CACHE_DIRTY, Boolean.FALSE);
		return fillCache;
	}

	@Override
	public void cache(VisualShape visualShape) {
		super.cache(visualShape);
		BufferedImage fillCache = (BufferedImage) visualShape.getTransientValue(FILL_CACHE_IMAGE);
		Boolean fillCacheDirty = (Boolean) visualShape.getTransientValue(FILL_CACHE_DIRTY);
		// A dirty cache is discarded instead of written. A clean image is saved to a temp file
		// keyed by the shape's unique id and then released from memory. With no image, any old
		// file is deleted.
		if (Boolean.TRUE.equals(fillCacheDirty)) {
			invalidate(visualShape, null, false);
		} else if (fillCache != null) {
			long id = visualShape.getUniqueID();
			File cacheFile;
			try {
				cacheFile = FileManager.createTempFile(id, null, "vs",
						"bkg", true);
				visualShape.cache(cacheFile, fillCache, null, FILL_CACHE_FILE);
			} catch (IOException e) {
				e.printStackTrace();
				invalidate(visualShape, null, false);
			}
			flushCachedImage(visualShape);
		} else {
			deleteCachedFile(visualShape);
		}
	}

	@Override
	public void uncache(VisualShape visualShape) {
		super.uncache(visualShape);
		BufferedImage image = (BufferedImage) visualShape.getTransientValue(FILL_CACHE_IMAGE);
		// Reloads only when no image is in memory; a read failure invalidates the cache so the
		// next paint rebuilds it.
		if (image == null) {
			try {
				BufferedImage fillCache = visualShape.uncacheImage(null, FILL_CACHE_FILE);
				visualShape.setTransientValue(FILL_CACHE_IMAGE, fillCache);
			} catch (IOException e) {
				e.printStackTrace();
				invalidate(visualShape, null, false);
			}
		}
	}

	@Override
	public void invalidate(VisualShape visualShape, Collection<VisualComponentRenderer.RendererProperty> attributes,
			boolean permanent)
	{
		super.invalidate(visualShape, attributes, permanent);
		flushCachedImage(visualShape);
		deleteCachedFile(visualShape);
		// A null flag is read as clean, so getFillCache next tries the file path, which
		// deleteCachedFile has just cleared.
		visualShape.setTransientValue(FILL_CACHE_DIRTY, null);
	}

	private void deleteCachedFile(VisualShape visualShape) {
		String oldFilePath = (String) visualShape.getTransientValue(FILL_CACHE_FILE);
		if (oldFilePath != null) {
			File oldFile = new File(oldFilePath);
			oldFile.delete();
		}
		visualShape.setTransientValue(FILL_CACHE_FILE, null);
	}

	private void flushCachedImage(VisualShape visualShape) {
		BufferedImage oldImage = (BufferedImage) visualShape.getTransientValue(FILL_CACHE_IMAGE);
		if (oldImage != null) {
			ImageUtilities.checkinImage(oldImage);
			visualShape.setTransientValue(FILL_CACHE_IMAGE, null);
		}
	}

}
