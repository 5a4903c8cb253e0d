/*
 * Turns each pixel into a grey value and maps it linearly onto the line from the background colour
 * (at grey 0) to the foreground colour (at grey 255), channel by channel, keeping alpha. The
 * pixels are copied out of the raster into an array from Closet.getIntArray, rewritten there and
 * copied back. The array is then handed back with Closet.putIntArray, so it must not be used after
 * that call.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.DuoToneEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class DuoTone extends SourceFilter {

	public static Color DEFAULT_FGCOLOR = Color.white;
	public static Color DEFAULT_BGCOLOR = Color.black;
	Color fgcolor, bgcolor;
	transient DuoToneEditor editor;

	@Override
	public String getName() {
		return "fxDuotone";
	}

	public DuoTone() {
		this(DEFAULT_FGCOLOR, DEFAULT_BGCOLOR);
	}
	
	public DuoTone(Color fgcolor, Color bgcolor) {
		this.fgcolor = fgcolor;
		this.bgcolor = bgcolor;
	}
	
	public Color getBgcolor() {
		return bgcolor;
	}

	public void setBgcolor(Color bgcolor) {
		this.bgcolor = bgcolor;
	}

	public Color getFgcolor() {
		return fgcolor;
	}

	public void setFgcolor(Color fgcolor) {
		this.fgcolor = fgcolor;
	}

	public void filterSource(BufferedImage bi) {
		int width = bi.getWidth();
		int height = bi.getHeight();
		WritableRaster raster = bi.getRaster();
		int[] savePixels = Closet.getIntArray(width * height);

		raster.getDataElements(0, 0, width, height, savePixels);

		int pixel, alpha, r, g, b, gr, rgb;
		int br = bgcolor.getRed(), bgg = bgcolor.getGreen(), bb = bgcolor.getBlue();
		int fr = fgcolor.getRed(), fgg = fgcolor.getGreen(), fb = fgcolor.getBlue();
		
		for (int i = 0; i < savePixels.length; i++) {
			pixel = savePixels[i];
			alpha = (pixel >> 24) & 0xff;
			r = (pixel >> 16) & 0xff;
			g = (pixel >> 8) & 0xff;
			b = (pixel >> 0) & 0xff;
			// Weighted grey, truncated: r = 200, g = 100, b = 50 gives 60 + 59 + 5.5 = 124.5,
			// stored as 124.
			gr = (int) (0.3 * r + 0.59 * g + 0.11 * b);
			r = tone(0,255,gr,br,fr);
			g = tone(0,255,gr,bgg,fgg);
			b = tone(0,255,gr,bb,fb);
			rgb = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
			savePixels[i] = rgb;
		}
		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
		Closet.putIntArray(savePixels);
	}

	/**
	 * Maps v from l..h onto nl..nh, returning nl at v = l and nh at v = h. With nl = 0, nh = 128
	 * and v = 124 it gives (int)(128 - 131*128/255) = (int)62.24 = 62.
	 */
	private int tone(int l, int h, int v, int nl, int nh) {
		return (int)(-(float)(h-v)*(nh-nl)/(h-l) + nh);
	}

	public Object clone() {
		return new DuoTone(fgcolor, bgcolor);
	}

	public ImageFilterEditor getEditor() {
		if (editor==null) {
			editor = new DuoToneEditor(this);
		}
		return editor;
	}

	/**
	 * An argument that is not a DuoToneEditor, including null, is ignored, and a new editor bound
	 * to this filter is made instead.
	 */
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof DuoToneEditor) {
			this.editor = (DuoToneEditor)editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new DuoToneEditor(this);
		}
	}

	/**
	 * Ignores bi, rect and magnification and filters only the preview image while holding
	 * syncLock.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}

}
