/*
 * Scales the alpha of every pixel of an image by amount, in place, and leaves RGB untouched.
 * Amount is a plain field set by the constructor, the setter or fromString. getEditor builds the
 * editor lazily, and setEditor binds an editor to this filter.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.OpacityEditor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Hashtable;

public class Opacity extends SourceFilter {

	public static float DEFAULT_AMOUNT= 1f;
	float amount;
	transient OpacityEditor editor;
	
	public String getName() {
		return "fxOpacity";
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new OpacityEditor(this);
		return editor;
	}
	
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof OpacityEditor) {
			this.editor = (OpacityEditor)editor;
			editor.setImageFilter(this);
		} else
			this.editor = new OpacityEditor(this);
	}
	
	public Opacity() {
		this(DEFAULT_AMOUNT);
	}
	
	public Opacity(float amount) {
		this.amount = amount;
	}
	
	public void setAmount(float amount) {
		this.amount = amount;
	}
	
	public float getAmount() {
		return amount;
	}
	
	public void filterSource(BufferedImage bi) {
		int pixel, rgb;
		int alpha, r, g, b;
		
		// Works on the image's backing array directly, so the cast needs an int-packed raster and
		// throws ClassCastException for any other buffer type; changes show up in the image with
		// no copy back.
		int[] savePixels = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
		
		for (int i = 0; i < savePixels.length; i++) {
			pixel = savePixels[i];
			alpha = (pixel >> 24) & 0xFF;
			r = ((pixel >> 16) & 0xFF);
			g = (pixel >> 8) & 0xFF;
			b = (pixel >> 0) & 0xFF;
			// Truncates toward zero: with amount 0.5 an alpha of 255 becomes 127, while the
			// default amount of 1 leaves alpha unchanged.
			alpha = (int)((alpha) * amount);
			rgb = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
			savePixels[i] = rgb; 
		}

	}

	public Object clone() {
		return new Opacity(amount);
	}

	public String toString() {
		return "name=" + getName() + " opacity=" + amount;  
	}

	/**
	 * Reads the opacity key that toString writes; a missing key or a bad number is ignored and
	 * amount keeps its old value.
	 */
	public void fromString(String string) {
		try {
			Hashtable hash = MiscIO.readTable(string);
			amount = Float.parseFloat((String)hash.get("opacity"));
		} catch (NumberFormatException | NullPointerException e) {
		}	
	}
}
