/*
 * Gives an image an oil-paint look, in place. For each pixel it builds a histogram of quantized
 * brightness over a square window around that pixel. It then replaces the pixel's RGB with the
 * mean color of the most common brightness bucket and keeps the pixel's own alpha. Amount sets the
 * window radius and variation sets the number of buckets; filterSource reads both fields each time
 * it runs, and toString and fromString carry them as text.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.OilPaintEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class OilPaint extends SourceFilter {

	public static float DEFAULT_AMOUNT = 0.5f;
	public static float DEFAULT_VARIATION = 0.5f;
	float amount;
	float variation;
	/**
	 * getEditor builds this on first use, and it is left out of serialization; setEditor binds an
	 * OilPaintEditor back to this filter and replaces any other kind of editor with a fresh one.
	 */
	transient OilPaintEditor editor;
	
	public String getName() {
		return "fxOilPaint";
	}
	
	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new OilPaintEditor(this);
		return editor;
	}
	
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof OilPaintEditor) {
			this.editor = (OilPaintEditor)editor;
			editor.setImageFilter(this);
		} else
			this.editor = new OilPaintEditor(this);
	}

	public OilPaint() {
		this(DEFAULT_AMOUNT, DEFAULT_VARIATION);
	}
	
	public OilPaint(float amount, float variation) {
		this.amount = amount;
		this.variation = variation;
	}

	public float getAmount() {
		return amount;
	}
	
	public void setAmount(float amount) {
		this.amount = amount;
	}
	
	public float getVariation() {
		return variation;
	}
	
	public void setVariation(float variation) {
		this.variation = variation;
	}
	
	/**
	 * Ignores the source image, region and magnification, and runs the inherited filter on the
	 * preview image itself while holding syncLock.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}
	
	public void filterSource(BufferedImage bi) {
		// With amount and variation at 0.5, brushsize is (int)4.5 + 1 = 5, an 11 by 11 window, and
		// intensity is 50 + 50 = 100, giving buckets 0 to 100.
		int brushsize = (int)(amount * 9f) + 1;
		int intensity = (int)(variation * 100f) + 50;
		int width = bi.getWidth();
		int height = bi.getHeight();
		WritableRaster raster = bi.getRaster();
		int arraySize = width * height;
		int[] savePixels = Closet.getIntArray(arraySize);
		raster.getDataElements(0, 0, width, height, savePixels);
		// Windows are read from this untouched copy while results go to savePixels, so a pixel
		// that has already been repainted never feeds the windows of later pixels.
		int[] pixels = Closet.getIntArray(savePixels.length);
		System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
		
		int i, j, k, l;
		int r, g, b, alpha;
		int pixel, rgb, curpixel;
		int intens, icity, maxinstance;
		int MAXINTENSITY = intensity;
		// Maps brightness 0 to 255 onto buckets 0 to MAXINTENSITY; with 100 buckets, a gray of 200
		// lands in bucket (int)(200 * 0.392) = 78.
		double scale = MAXINTENSITY / 255.0;
		int[] intensitycount = new int[MAXINTENSITY+1];
		int[] averageColorR = new int[MAXINTENSITY+1];
		int[] averageColorG = new int[MAXINTENSITY+1];
		int[] averageColorB = new int[MAXINTENSITY+1];

		for (i = 0; i < height; i++) {
			for (j = 0; j < width; j++) {
				r = g = b = 0;
				icity = 0;
				maxinstance = 0;
				for (k = 0; k <= MAXINTENSITY; ++k) {        //clear the histograms for this pixel
					averageColorB[k]=0;
					averageColorG[k]=0;
					averageColorR[k]=0;
					intensitycount[k]=0;
				}

				for (k = -brushsize; k <= brushsize; k++) {
					for (l = -brushsize; l <= brushsize; l++) {
						// The window is clipped at the image edges, so with brushsize 5 a corner
						// pixel sees only 6 by 6 = 36 neighbors.
						if ((i+k >= 0) && (i+k < height) && (j+l >= 0) && (j+l < width)) {
							curpixel = (i+k)*width+(j+l);
							pixel = pixels[curpixel];
							r = (0x00ff0000 & pixel) >> 16;
							g = (0x0000ff00 & pixel) >> 8;
							b = (0x000000ff & pixel);

							intens = (int)((0.30 * r + 0.59 * g + 0.11 * b) * scale);

							intensitycount[intens] = intensitycount[intens] + 1;        
							averageColorR[intens] = averageColorR[intens] + r;
							averageColorG[intens] = averageColorG[intens] + g;
							averageColorB[intens] = averageColorB[intens] + b;
						}
					}
				}
				
				for (k = 0; k <= MAXINTENSITY; ++k) {
					// The strict comparison keeps the lowest bucket when two buckets share the top
					// count.
					if(intensitycount[k]>maxinstance) {
						icity=k;
						maxinstance=intensitycount[k];
					}
				}
				if(maxinstance!=0) {
					r = averageColorR[icity]/maxinstance;
					g = averageColorG[icity]/maxinstance;
					b = averageColorB[icity]/maxinstance;
					// Alpha comes from the pixel's own value in the copy, so transparency is left
					// unchanged.
					alpha = (pixels[i*width+j] >> 24) & 0xff;
					rgb =(alpha << 24 | r << 16 | g << 8 | b << 0);
					savePixels[i*width+j] = rgb;
				}
			}
		}
		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
		Closet.putIntArray(savePixels);
		Closet.putIntArray(pixels);
	}

	public int getIntensity(int r, int g, int b) {
		return (int)(0.3 * r + 0.59 * g + 0.11 * b);
	}
	
	public Object clone() {
		return new OilPaint(amount, variation);
	}
	
	public String toString() {
		return "name=" + getName() + " amount=" + amount + " variation=" + variation;  
	}
	
	/**
	 * Expects the amount and variation keys written by toString; a missing key or an unparsable
	 * number ends parsing silently, and because amount is set first it can change while variation
	 * keeps its old value.
	 */
	public void fromString(String string) {
		try {
			Hashtable hash = MiscIO.readTable(string);
			amount = Float.parseFloat((String)hash.get("amount"));
			variation = Float.parseFloat((String)hash.get("variation"));
		} catch (NumberFormatException | NullPointerException e) {
		}	
	}
}
