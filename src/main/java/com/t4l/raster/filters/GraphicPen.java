/*
 * Turns an image into a two-colour pen sketch in place. filterSource first sets every pixel to the
 * foreground or background colour by an intensity threshold. It then draws many short random
 * strokes, each copying its start pixel's new colour along a direction step. The fields hold the
 * settings read on each run. previewFilter scales the stroke length by the magnification while it
 * filters the preview, then restores it. clone copies the settings, and the editor is created on
 * first request.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.GraphicPenEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

/**
 * GraphicPen
 * A filter that reduces an image to two colors and smears random strokes over it
 */
public class GraphicPen extends SourceFilter {
	
	/**
	 * Defaults for the no-argument constructor. Direction 2 steps one column right and one row
	 * down per stroke pixel.
	 */
	public static float DEFAULT_AMOUNT = 0.5f;
	public static float DEFAULT_STOKE = 0.5f;
	public static int DEFAULT_DIRECTION = 2;
	public static Color DEFAULT_FGCOLOR = Color.black;
	public static Color DEFAULT_BGCOLOR = Color.white;
	
	/** 
	 * Intensity threshold used in conversion
	 */
	float amount;
	
	/** 
	 * Length of stokes to apply over image
	 */
	float stroke;
	
	/**
	 * Smear stroke direction
	 */
	int dir;
	
	/** 
	 * Foreground color. 
	 */
	Color fgcolor;
	
	/** 
	 * Background color. 
	 */
	Color bgcolor;
	
	/**
	 * Randomizer tool
	 */
	Random rnd = new Random(); 
	
	transient GraphicPenEditor editor;
	
	public String getName() {
		return "fxGraphicPen";
	}
	/**
	 * Create a filter with default values
	 */
	public GraphicPen() {
		this(DEFAULT_AMOUNT, DEFAULT_STOKE, DEFAULT_DIRECTION, DEFAULT_FGCOLOR, DEFAULT_BGCOLOR);
	}
	
	/**
	 * Create Filter with given parameters
	 */
	public GraphicPen(float amount, float stroke, int dir, Color fgcolor, Color bgcolor) {
		this.amount = amount;
		this.stroke = stroke;
		this.dir=dir;
		this.fgcolor = fgcolor;
		this.bgcolor = bgcolor;
	}

	public float getAmount() {
		return amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public Color getBgcolor() {
		return bgcolor;
	}
	public void setBgcolor(Color bgcolor) {
		this.bgcolor = bgcolor;
	}
	public int getDir() {
		return dir;
	}
	public void setDir(int dir) {
		this.dir = dir;
	}
	public Color getFgcolor() {
		return fgcolor;
	}
	public void setFgcolor(Color fgcolor) {
		this.fgcolor = fgcolor;
	}

	public float getStroke() {
		return stroke;
	}
	public void setStroke(float stroke) {
		this.stroke = stroke;
	}

	/**
	 * The stroke is scaled and restored inside syncLock, so the scaled value lasts only for this
	 * preview call.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized (syncLock) { 
			float lstroke = stroke;
			stroke = (float)(lstroke * maginification);
				filter(preview);
			stroke = lstroke;
		}
		return true;
	}

	/**
	 * Cause distortion
	 */
	public void filterSource(BufferedImage bi) {
		// Sets the maximum stroke length: stroke 0.5 gives 9, so a stroke takes 0 to 8 steps;
		// stroke 0 still allows 0 to 2.
		float ustroke = 12.0f * stroke + 3.0f;
		
		// Step per stroke pixel for each direction; direction 4 smears randomly
		int deltax = 1; int deltay = 1;
		// Any dir outside 0 to 3 keeps the 1,1 step; for dir 4 the sign of each axis step is
		// chosen at random per stroke pixel.
		switch(dir) {
		case 0: deltax= 1; deltay=-1; break;
		case 1: deltax= 1; deltay=0; break;
		case 2: deltax= 1; deltay=1; break;
		case 3: deltax= 0; deltay=1; break;
		}

		int width = bi.getWidth();
		int height = bi.getHeight();

		WritableRaster raster = bi.getRaster();
		int arraySize = width * height;
		int[] savePixels = Closet.getIntArray(arraySize);

		raster.getDataElements(0, 0, width, height, savePixels);

		// With amount 0.5, thresh is 127, so intensity up to 127 becomes foreground and anything
		// brighter becomes background.
		int thresh = (int)(255.0f * amount);
		int fore = PixelUtils.color2int(fgcolor);
		int back = PixelUtils.color2int(bgcolor);

		for (int i = 0; i < savePixels.length; i++) {
			if (PixelUtils.getIntensity(savePixels[i]) <= thresh) {
				savePixels[i] = fore;
			} else {
				savePixels[i] = back;
			}
		}

		// Half as many strokes as array elements; since thresholding already ran, each stroke
		// copies only fore or back.
		for (int i = 0; i < savePixels.length / 2; i++) {
			int rw = (int) (Math.random() * width);
			int rh = (int) (Math.random() * height);
			int rs = (int) (Math.random() * ustroke);
			int rc = savePixels[rh * width + rw];
			for (int j = 0; j < rs; j++) {
				if (dir!=4) {
					rw+=deltax; rh+=deltay;
				} else {
					if (rnd.nextGaussian()>0) rw+=deltax; else rw-=deltax;
					if (rnd.nextGaussian()>0) rh+=deltay; else rh-=deltay;
				}
				
				// Off-image steps are skipped but the walk goes on, so a random dir 4 stroke can
				// wander back in.
				if (rw < width && rw >= 0 && rh < height && rh >= 0)
					savePixels[rh * width + rw] = rc;
			}
		}

		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);

		Closet.putIntArray(savePixels);
	}

	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new GraphicPenEditor(this);
		}
		return editor;
	}
	
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof GraphicPenEditor) { 
			this.editor = (GraphicPenEditor)editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new GraphicPenEditor(this);
		}
	}
	
	/**
	 * The clone gets its own Random and no editor.
	 */
	public Object clone() {
		return new GraphicPen(amount, stroke, dir, fgcolor, bgcolor);
	}
}
