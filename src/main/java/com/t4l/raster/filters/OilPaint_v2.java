/*
 * Produces an oil-paint effect pixel by pixel: each output pixel becomes the mean RGB of the most
 * frequent brightness bucket in a square window of an untouched copy, and keeps its own alpha.
 * filterSource derives the radius and the top bucket index from amount and variation. It then
 * passes every pixel to mostFrequentColor, which allocates fresh histograms on each call.
 * Brightness is not scaled to the bucket count; any value above the top bucket is folded into it.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class OilPaint_v2 extends SourceFilter {

	public static float DEFAULT_AMOUNT = 0.5f;
	public static float DEFAULT_VARIATION = 0.5f;
	float amount;
	float variation;
	
	public String getName() {
		return "fxOilPaint";
	}

	public OilPaint_v2() {
		this(DEFAULT_AMOUNT, DEFAULT_VARIATION);
	}
	
	public OilPaint_v2(float amount, float variation) {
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
	 * Ignores the source image, region and magnification, and filters the preview image under
	 * syncLock.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}
	
	public void filterSource(BufferedImage bi) {
		// At amount and variation of 0.5, this gives radius 5, an 11 by 11 window, and 100 as the
		// top bucket index.
		int brushsize = (int)(amount * 9f) + 1;
		int intensity = (int)(variation * 100f) + 50;
		int width = bi.getWidth();
		int height = bi.getHeight();
		WritableRaster raster = bi.getRaster();
		int arraySize = width * height;
		int[] savePixels = Closet.getIntArray(arraySize);
		raster.getDataElements(0, 0, width, height, savePixels);
		int[] pixels = Closet.getIntArray(savePixels.length);
		// mostFrequentColor reads only this copy, so repainted pixels never feed the windows of
		// later pixels.
		System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
		
		// algoritm starts here
		int px;
		int py;
		int color;
		for (py = 0; py < height; py++) {
			for (px = 0; px < width; px++) {
				color = mostFrequentColor(pixels, width, height, px, py, brushsize, intensity);
				savePixels[py * width + px] = color;
			}	
		}
		
		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
		Closet.putIntArray(savePixels);
		Closet.putIntArray(pixels);
	}

	private final int getIntensity(int r, int g, int b) {
		return (int)(0.3 * r + 0.59 * g + 0.11 * b);
	}
	
	public Object clone() {
		return new OilPaint_v2(amount, variation);
	}
	
	public String toString() {
		return "name=" + getName() + " amount=" + amount + " variation=" + variation;  
	}
	
	/**
	 * Reads the amount and variation keys written by toString; a missing key or a bad number stops
	 * parsing silently, and amount may already have changed by then.
	 */
	public void fromString(String string) {
		try {
			Hashtable hash = MiscIO.readTable(string);
			amount = Float.parseFloat((String)hash.get("amount"));
			variation = Float.parseFloat((String)hash.get("variation"));
		} catch (NumberFormatException | NullPointerException e) {
		}	
	}
	
	// averages the colors of the most frequent intensity around (x, y)
	private final int mostFrequentColor(int[] array, int width, int height, int x, int y, int radius, int intensity) {
		// New arrays on every call, sized so the buckets run from 0 to intensity; Java zero-fills
		// them.
		int[] intensityCount = new int[intensity + 1];
		int[] averageColorR = new int[intensity + 1];
		int[] averageColorG = new int[intensity + 1];
		int[] averageColorB = new int[intensity + 1];
		int w, h, i;
		int index;
		int pixel, r, g, b, I1;
		int maxInstance;
		int A, R, G, B;
		
		// reset
		for (i = 0; i <= intensity; i++) intensityCount[i] = 0;
		
		// calculate intensity count and sum of colors
		for (w = x - radius; w <= x + radius; w++) {
			for (h = y - radius; h <= y + radius; h++) {
				if (w >= 0 && w < width && h >= 0 && h < height) {
					index = h * width + w;
					pixel = array[index];
					r = (pixel >> 16) & 0xFF;
					g = (pixel >> 8) & 0xFF;
					b = (pixel >> 0) & 0xFF;
					// Raw brightness from 0 to 255; with 100 as the top bucket, every brightness
					// from 100 up, such as a gray of 200, lands in bucket 100.
					I1 = getIntensity(r, g, b);
					
					// clamp to the last bucket
					if (I1 > intensity) 
						I1 = intensity;
					
					intensityCount[I1]++;
					// Only the counts are reset above, so the first hit in a bucket assigns the
					// color and later hits add to it.
					if (intensityCount[I1] == 1) {
						averageColorR[I1] = r;
						averageColorG[I1] = g;
						averageColorB[I1] = b;
					} else {
						averageColorR[I1] += r;
						averageColorG[I1] += g;
						averageColorB[I1] += b;
					}
					
				}
			}
		}
		
		// find max
		I1 = 0;
		maxInstance = 0;
		for (i = 0; i <= intensity; i++) {
			// The strict comparison keeps the lowest bucket when counts tie.
			if (intensityCount[i] > maxInstance) {
				I1 = i;
				maxInstance = intensityCount[i];
			}
		}
		
		// find average color
		A = (array[y * width + x] >> 24) & 0xFF;
		// Integer division truncates the mean; for example, a red sum of 301 over 4 pixels gives
		// 75.
		R = averageColorR[I1] / maxInstance;
		G = averageColorG[I1] / maxInstance;
		B = averageColorB[I1] / maxInstance;

		// return it
		return A << 24| R << 16 | G << 8 | B << 0;
	}
}
