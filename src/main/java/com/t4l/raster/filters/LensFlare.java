/*
 * Draws a lens flare onto the image: seven tinted sprites, one flare followed by alternating halos
 * and bursts, placed along a line that runs from near the image center to the light point.
 * filterSource builds one tinted sprite per resource with makeFlare, which scales the resource
 * through resizeBufferedImage, then uses its low byte as alpha over a solid tint. Every sprite is
 * taken from the ImageUtilities pool and checked back in after drawing. toString writes out the
 * settings; fromString reads back scale, length, lightX and lightY but not tint.
 */
package com.t4l.raster.filters;

import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.LensFlareEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.net.URL;
import java.util.Hashtable;

public class LensFlare extends SourceFilter
{
	// defaults
	public static float DEFAULT_SCALE = 1.0f;
	public static float DEFAULT_LENGTH = 1.0f;
	public static float DEFAULT_LIGHTX = 0.25f;
	public static float DEFAULT_LIGHTY = 0.25f;
	public static Color DEFAULT_TINT = Color.white;

	// variables
	float scale;
	float length;
	float lightX, lightY;
	Color tint;
	URL FLARE = LensFlare.class.getResource("resources/flares/flare.png");
	URL HALO = LensFlare.class.getResource("resources/flares/halo.png");
	URL BURST = LensFlare.class.getResource("resources/flares/burst.png");
	URL[] flareSrc = {FLARE, HALO, BURST, HALO, BURST, HALO, BURST};
	/**
	 * Position of each sprite along the axis as a fraction of the vector from the shifted center
	 * to the light; 1.0 puts the sprite on the light, and negative values put it on the far side
	 * of the center.
	 */
	float[] lengthScale = {1.0f, 0.5f, 0.33f, 0.125f, -0.5f, -0.25f, -0.1818f};
	/**
	 * Size of each sprite as a fraction of the base sprite size; the index matches lengthScale and
	 * flareImages.
	 */
	float[] imageScale = {1.0f, 0.5f, 0.25f, 1.0f, 0.5f, 0.25f, 0.25f};
	transient LensFlareEditor editor;
	
	public LensFlare()
	{
		this(DEFAULT_SCALE, DEFAULT_LENGTH,
				DEFAULT_LIGHTX, DEFAULT_LIGHTY, DEFAULT_TINT);
	}
	
	public LensFlare(float scale, float length, float lightX, float lightY, Color tint)
	{
		this.scale = scale;
		this.length = length;
		this.lightX = lightX;
		this.lightY = lightY;
		this.tint = tint;
	}
	
	public float getLength()
	{
		return length;
	}
	
	public void setLength(float length)
	{
		this.length = length;	
	}

	public float getLightX()
	{
		return lightX;
	}
	
	public void setLightX(float lightX)
	{
		this.lightX = lightX;	
	}

	public float getLightY()
	{
		return lightY;
	}
	
	public void setLightY(float lightY)
	{
		this.lightY = lightY;	
	}
	
	public float getScale()
	{
		return scale;
	}

	public void setScale(float scale)
	{
		this.scale = scale;	
	}
	
	public Color getTint()
	{
		return tint;
	}

	public void setTint(Color tint)
	{
		this.tint = tint;	
	}
	
	public void filterSource(BufferedImage bi)
	{
		// get bounds
		int width = bi.getWidth();
		int height = bi.getHeight();
		// Base sprite size is half the width times scale: an 800-pixel-wide image at scale 1 gets
		// 400x400 sprites, and the result is never below 1.
		int size = (int)(width * 0.5f * scale);
		if(size <= 0)
			size = 1;
		
		Point2D center = new Point2D.Float(width * 0.5f, height * 0.5f);
		// lightX and lightY are fractions of the image size, so the defaults of 0.25 put the light
		// a quarter of the way in from the top left.
		Point2D light = new Point2D.Float(width * lightX, height * lightY);
		BufferedImage[] flareImages = null;

		// create flares
		BufferedImage flareImage = makeFlare(size, tint, FLARE);
		BufferedImage burstImage = makeFlare(size, tint, BURST);
		BufferedImage haloImage = makeFlare(size, tint, HALO);
		flareImages = new BufferedImage[]{flareImage, haloImage, burstImage, haloImage, burstImage, haloImage, burstImage};

		// compute the flare axis from the shifted center towards the light
		int cx = (int)center.getX();
		int cy = (int)center.getY();
		int lx = (int)light.getX();
		int ly = (int)light.getY();
		// For a 400x400 image with the light at (100,100), the center is (200,200) and v is
		// (-100,-100); length 0.5 moves the center to (150,150), and v is then recomputed as
		// (-50,-50). At length 1 the center does not move.
		int vx = -(cx - lx);
		int vy = -(cy - ly);
		cx = (int)(vx * (1 - length) + cx);
		cy = (int)(vy * (1 - length) + cy);
		vx = -(cx - lx);
		vy = -(cy - ly);
		
		// start rendering
		if(OSTricks.usingTiger)
			ImageUtilities.prepImageForTiger(bi, false);
		Graphics2D g2 = bi.createGraphics();

		// for each flare image to draw
		for(int i = 0; i < 7; i++)
		{	
			// image size is this
			int sw = flareImages[i].getWidth();
			int sh = flareImages[i].getHeight();
			int nw = (int)(sw * imageScale[i]);
			int nh = (int)(sh * imageScale[i]);
			// Each sprite is centered on c + v*lengthScale[i]; since c + v is the light, sprite 0
			// (lengthScale 1) sits exactly on the light.
			int nx = (int)((vx * lengthScale[i]) - (nw * 0.5f) + cx);
			int ny = (int)((vy * lengthScale[i]) - (nh * 0.5f) + cy);
			g2.drawImage(flareImages[i], nx, ny, nx + nw, ny + nh, 0, 0, sw, sh, null);
		}
		
		// done
		g2.dispose();
		// Halo and burst are each drawn three times from a single image, so each image is checked
		// in only once, after all drawing is done.
		ImageUtilities.checkinImage(flareImage);
		ImageUtilities.checkinImage(burstImage);
		ImageUtilities.checkinImage(haloImage);
	}
	
	/**
	 * Returns an s-by-s ARGB sprite whose color is the tint and whose alpha comes from the lowest
	 * byte of the scaled resource; the caller must check the result back in.
	 */
	private BufferedImage makeFlare(int s, Color tint, URL flare)
	{
		// grab in image and resize it
		BufferedImage alp = resizeBufferedImage(ImageUtilities.createBufferedImage(flare), s, s);

		// the return buffered image
		BufferedImage ret = ImageUtilities.checkoutImage(s, s, BufferedImage.TYPE_INT_ARGB, true);

		// fill it with the given color
		Graphics2D g2 = ret.createGraphics();
		g2.setColor(tint);
		g2.fillRect(0, 0, s, s);
		g2.dispose();

		// get the image data
		int[] retPixels = ((DataBufferInt)ret.getRaster().getDataBuffer()).getData();
		int[] alphaPixels = ((DataBufferInt)alp.getRaster().getDataBuffer()).getData();
	
		// for every pixel
		for(int i = 0; i < retPixels.length; i++)
		{
			// get the pixel's color
			int pixel = retPixels[i];
			int r = (pixel >> 16) & 0xFF;
			int g = (pixel >> 8) & 0xFF;
			int b = (pixel >> 0) & 0xFF;
	
			// get the alpha
			int alpha = (alphaPixels[i] >> 0) & 0xFF;
	
			// put 'em together
			int rgb = ((alpha << 24) | (r << 16) | (g << 8) | (b << 0));
			retPixels[i] = rgb;
		}
		retPixels = null;
		alphaPixels = null;

		// done
		ImageUtilities.checkinImage(alp);
		return ret;
	}
	
	private BufferedImage resizeBufferedImage(BufferedImage b, int w, int h)
	{
		// The draw below covers the whole w-by-h area, stretching the source from its full size.
		BufferedImage resize = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resize.createGraphics();
		g.drawImage(b, 0, 0, w, h, 0, 0, b.getWidth(), b.getHeight(), null);
		g.dispose();
		return resize;
	}
	
	public Object clone()
	{
		return new LensFlare(scale, length, lightX, lightY, tint);
	}
	
	public String getName()
	{
		return "fxLensFlare";
	}
	
	public String toString()
	{
		return "name=" + getName() + " scale=" + scale + " length=" + length +
				" lightX=" + lightX + " lightY=" + lightY + " tint=" + tint;
	}
	
	/**
	 * MiscIO.readTable turns the string into a key table. A missing key makes hash.get return
	 * null, and Float.parseFloat then throws NullPointerException, which is caught. Fields parsed
	 * before the failure keep their new values, the rest keep their old ones, and tint is never
	 * changed.
	 */
	public void fromString(String string)
	{
		try
		{
			Hashtable hash = MiscIO.readTable(string);
			scale = Float.parseFloat((String)hash.get("scale"));
			length = Float.parseFloat((String)hash.get("length"));
			lightX = Float.parseFloat((String)hash.get("lightX"));
			lightY = Float.parseFloat((String)hash.get("lightY"));
		}
		catch(NumberFormatException nfe)
		{}
		catch(NullPointerException npe)
		{}
	}

	public ImageFilterEditor getEditor()
	{
		if(editor == null)
			editor = new LensFlareEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor editor)
	{
		if(editor instanceof LensFlareEditor)
		{
			this.editor = (LensFlareEditor)editor;
			editor.setImageFilter(this);
		}
		else
			this.editor = new LensFlareEditor(this);
	}
}
