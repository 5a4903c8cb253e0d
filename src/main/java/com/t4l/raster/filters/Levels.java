/*
 * Adjusts the tonal range of an image per channel: every red, green and blue value passes first
 * through the shared curve and then through that channel's own curve. Each curve is a three-float
 * array holding high, mid and low, each in 0..1. The mode-based accessors pick the array to read
 * or write. filterSource reads the packed pixels into an array pooled by Closet, rewrites each one
 * through calcValue, writes them back and returns the array to the pool.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.LevelsEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Levels extends SourceFilter
{
	public static int MODE_ALL = 0;
	public static int MODE_RED = 1;
	public static int MODE_GREEN = 2;
	public static int MODE_BLUE = 3;

	public static int DEFAULT_MODE = 0;
	public static float DEFAULT_LOW = 0.0f;
	public static float DEFAULT_MID = 0.5f;
	public static float DEFAULT_HIGH = 1.0f;
	
	/**
	 * Layout of each array: index 0 is high, 1 is mid and 2 is low.
	 */
	float[] allHML;
	float[] redHML;
	float[] greenHML;
	float[] blueHML;

	transient LevelsEditor editor;
	
	public String getName()
	{
		return "fxLevels";
	}
	
	public ImageFilterEditor getEditor()
	{
		if(editor == null)
			editor = new LevelsEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor editor)
	{
		if(editor instanceof LevelsEditor)
		{
			this.editor = (LevelsEditor)editor;
			editor.setImageFilter(this);
		}
		else
			this.editor = new LevelsEditor(this);
	}

	public Levels()
	{
		this(new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW},  null, null, null);
	}

	/**
	 * Only the three channel arrays get default curves when null; allHML is stored exactly as
	 * given.
	 */
	public Levels(float[] allHML, float[] redHML, float[] greenHML, float[] blueHML)
	{
		this.allHML = allHML;
		this.redHML = redHML;
		this.greenHML = greenHML;
		this.blueHML = blueHML;
		
		if(this.redHML == null)
			this.redHML = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
		
		if(this.greenHML == null)
			this.greenHML = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
		
		if(this.blueHML == null)
			this.blueHML = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
	}
	
	/**
	 * Replacing every array with a fresh one also stops sharing arrays with any clone.
	 */
	public void loadDefaults()
	{
		super.loadDefaults();
		allHML = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
		redHML = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
		greenHML = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
		blueHML = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
	}
	
	/**
	 * Any mode other than red, green or blue selects the shared curve; the same rule holds for
	 * every getter and setter below.
	 */
	public float getHigh(int mode)
	{
		if(mode == MODE_RED)
			return redHML[0];
		else if(mode == MODE_GREEN)
			return greenHML[0];
		else if(mode == MODE_BLUE)
			return blueHML[0];
		return allHML[0];
	}
	
	public void setHigh(int mode, float val)
	{
		if(mode == MODE_RED)
			redHML[0] = val;
		else if(mode == MODE_GREEN)
			greenHML[0] = val;
		else if(mode == MODE_BLUE)
			blueHML[0] = val;
		else
			allHML[0] = val;
	}

	public float getLow(int mode)
	{
		if(mode == MODE_RED)
			return redHML[2];
		else if(mode == MODE_GREEN)
			return greenHML[2];
		else if(mode == MODE_BLUE)
			return blueHML[2];
		return allHML[2];
	}
	
	public void setLow(int mode, float val)
	{
		if(mode == MODE_RED)
			redHML[2] = val;
		else if(mode == MODE_GREEN)
			greenHML[2] = val;
		else if(mode == MODE_BLUE)
			blueHML[2] = val;
		else
			allHML[2] = val;
	}

	public float getMid(int mode)
	{
		if(mode == MODE_RED)
			return redHML[1];
		else if(mode == MODE_GREEN)
			return greenHML[1];
		else if(mode == MODE_BLUE)
			return blueHML[1];
		return allHML[1];
	}
	
	public void setMid(int mode, float val)
	{
		if(mode == MODE_RED)
			redHML[1] = val;
		else if(mode == MODE_GREEN)
			greenHML[1] = val;
		else if(mode == MODE_BLUE)
			blueHML[1] = val;
		else
			allHML[1] = val;
	}

	/**
	 * Only the preview image is processed, in place through the inherited filter while holding
	 * syncLock; the method always reports true.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification)
	{
		synchronized(syncLock)
		{
			filter(preview);
		}
		return true;
	}

	public void filterSource(BufferedImage bi)
	{
		int width = bi.getWidth();
		int height = bi.getHeight();
		WritableRaster raster = bi.getRaster();
		int arraySize = width * height;
		int[] savePixels = Closet.getIntArray(arraySize);
		// The array receives one packed ARGB int per pixel, row by row, which requires a raster
		// that stores each pixel as one int.
		raster.getDataElements(0, 0, width, height, savePixels);
	
		// for every pixel
		for(int i  = 0; i < savePixels.length; i++)
		{
			// get the pixel's color
			int pixel = savePixels[i];
			int alpha = (pixel >> 24) & 0xFF;
			int r = (pixel >> 16) & 0xFF;
			int g = (pixel >> 8) & 0xFF;
			int b = (pixel >> 0) & 0xFF;
	
			// change the image a bit
			// update all
			r = calcValue(r, allHML);
			g = calcValue(g, allHML);
			b = calcValue(b, allHML);

			// update colors
			r = calcValue(r, redHML);
			g = calcValue(g, greenHML);
			b = calcValue(b, blueHML);
	
			// put 'em together
			int rgb = ((alpha << 24) | (r << 16) | (g << 8) | (b << 0));
			savePixels[i] = rgb;
		}

		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
		// The array returns to Closet's pool only after setDataElements has copied it into the
		// raster.
		Closet.putIntArray(savePixels);
	}
	
	/**
	 * Stretches low..high to 0..1, clamps the result, then raises it to the power 1/(1.5 - mid).
	 * With high 0.8, low 0.2, mid 0.5, the value 153 becomes 0.6, then (0.6-0.2)/0.6 = 0.667, then
	 * 170. Changing mid to 0.75 makes the exponent 1.333 and gives 148.
	 */
	private int calcValue(int val, float []HML)
	{
		// pull info for this mode
		float in_min = HML[2];
		float in_max = HML[0];
		float adjust = HML[1];
		
		// prep vals, make sure high/low are some range apart
		if(in_max < 0.00784f)
			in_max = 0.00784f;
		if(in_min > 0.9921f)
			in_min = 0.9921f;
		adjust = 1.0f - adjust;
		
		// map the value into the high/low range and apply the midtone gamma
		float input_val = val / 255.0f;
		float tmp1 = (input_val - in_min) / (in_max - in_min);
		if(tmp1 < 0.0)
			tmp1 = 0.0f;
		else if(tmp1 > 1.0)
			tmp1 = 1.0f;
		// Mid in 0..1 keeps the exponent between 0.667 and 2; a mid above 0.5 darkens midtones and
		// a mid below 0.5 lightens them.
		float tmp2 = (float)Math.pow(tmp1, 1.0f / (adjust + 0.5f));
		int r = (int)(255.0f * tmp2);
		if(r < 0)
			r = 0;
		if(r > 255)
			r = 255;
		return r;
	}
	
	public Object clone()
	{
		// The copy receives the same four arrays rather than copies, so a setter called on either
		// filter changes both.
		return new Levels(allHML, redHML, greenHML, blueHML);
	}
}
