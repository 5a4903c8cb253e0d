package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.HSBAdjustEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/**
 * Adjust Hue, saturation and brightness of image
 */
public class HSBAdjust extends SourceFilter {
	
	public static float DEFAULT_HUE = 0f;
	public static float DEFAULT_SAT = 0.f;
	public static float DEFAULT_BRI = 0.f;
	
	/**
	 * Amount of hue shift applied
	 */
	 float hue;

	/**
	 * Amount of saturation applied
	 */
	 float sat;

	/**
	 * Amount of brightness applied
	 */
	 float bri;
	 
	 transient HSBAdjustEditor editor;

	 public String getName() {
			return "fxHSB";
	 }
	 
	 /**
	  * Filter Editor for this fn
	  */
	 public ImageFilterEditor getEditor() {
		 if (editor==null) editor = new HSBAdjustEditor(this);
		 return editor;
	 }

	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof HSBAdjustEditor) { 
			this.editor = (HSBAdjustEditor)editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new HSBAdjustEditor(this);
		}
	}

	 /**
	  * Create Image Filter with default values
	  */
	 public HSBAdjust() {
		 this(DEFAULT_HUE, DEFAULT_SAT, DEFAULT_BRI);
	 }
	 
	 /**
	  * Create Image Filter with given parameters
	  * @param hue
	  * @param sat
	  * @param bri
	  */
	 public HSBAdjust(float hue, float sat, float bri) {
		 this.hue = hue;
		 this.sat = sat;
		 this.bri = bri;
	 }

	public float getBri() {
		return bri;
	}

	public void setBri(float bri) {
		this.bri = bri;
	}

	public float getHue() {
		return hue;
	}

	public void setHue(float hue) {
		this.hue = hue;
	}

	public float getSat() {
		return sat;
	}

	public void setSat(float sat) {
		this.sat = sat;
	}


	/**
	 * Draw a preview of the filter's effect by filtering the preview image
	 * @param bi Image to filter
	 * @param preview Image to draw preview over
	 * @param rect Rectangle to draw over
	 * @return Always true
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized (syncLock) { 
			filter(preview);
		}
		return true;
	}

	/**
	 * Cause distortion
	 */
	public void filterSource(BufferedImage bi) {

		int width = bi.getWidth();
		int height = bi.getHeight();

		WritableRaster raster = bi.getRaster();
		int arraySize = width * height;
		int[] pixels = Closet.getIntArray(arraySize);

		raster.getDataElements(0, 0, width, height, pixels);

		float[] hsl = new float[3];
		int[] newColor = new int[3];
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			int alpha = (pixel >> 24) & 0xff;
			int r = (pixel >> 16) & 0xff;
			int g = (pixel >> 8) & 0xff;
			int b = (pixel >> 0) & 0xff;

			PixelUtils.RGBtoHSB(r,g,b,hsl);
			// Hue shift of -1..1 covers half the 0..255 hue circle; the wrap below handles one
			// turn.
			float nhue = hsl[0] + hue * 127.5f;
			float nsat = hsl[1] + sat * 255.0f;
			float nbri = hsl[2] + bri * 255.0f;
			
			// One wrap is enough for shifts within about ±2; the clamps below keep any larger
			// shift in range.
			if (nhue > 255.0f) nhue -= 255.0f;
			if (nhue < 0.0f) nhue = 255.0f + nhue;

			if (nhue > 255.0f) nhue = 255.0f; 
			if (nhue < 0.0f) nhue = 0.0f;
			if (nsat > 255.0f) nsat = 255.0f; 
			if (nsat < 0.0f) nsat = 0.0f;
			if (nbri > 255.0f) nbri = 255.0f; 
			if (nbri < 0.0f) nbri = 0.0f;
			
			PixelUtils.HSBtoRGB(nhue, nsat, nbri, newColor);
			int nr = newColor[0];
			int ng = newColor[1];
			int nb = newColor[2];

			// The 0..255 clamp keeps each channel from spilling into its neighbour when the bytes
			// are packed again.
			nr = PixelUtils.clamp(nr, 0, 255);
			ng = PixelUtils.clamp(ng, 0, 255);
			nb = PixelUtils.clamp(nb, 0, 255);
			
			pixels[i] = (alpha << 24) | (nr << 16) | (ng << 8) | (nb << 0);
		}

		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
		Closet.putIntArray(pixels);

	}

	public Object clone() {
		return new HSBAdjust(hue, sat, bri);
	}

	/*
	 * Describe settings as name=value pairs
	 */
	public String toString() {
		return "name=" + getName() + " hue=" + hue + " saturation=" + sat + " brightness=" + bri;
	}

	/*
	 * Reconstruct self from a string made by toString
	 */
	public void fromString(String string) {
		// Bad numbers are ignored, and fields parsed before the failure keep their new values.
		try {
			Hashtable hash = MiscIO.readTable(string);
			this.hue = Float.parseFloat((String) hash.get("hue"));
			this.sat = Float.parseFloat((String) hash.get("saturation"));
			this.bri = Float.parseFloat((String) hash.get("brightness"));
		} 
		catch (NumberFormatException | NullPointerException e) {			
		} 
	}

}
