/*
 * Lays random noise over an image. filterSource fills a scratch ARGB image with opaque random
 * pixels, then draws it onto bi with opacity amount. The monochrome flag makes each pixel grey.
 * The gaussian flag picks values from a spread around 128 instead of a uniform range. The Random
 * and the editor are transient and created on first use.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.NoiseEditor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

public class Noise extends SourceFilter {

	public static float DEFAULT_AMOUNT = 0.5f;

	static boolean DEFAULT_MONOCHROME = true;

	static boolean DEFAULT_GAUSSIAN = false;

	float amount;

	boolean monochrome;

	boolean gaussian = DEFAULT_GAUSSIAN;

	transient Random rnd;

	@Override
	public String getName() {
		return "fxNoise";
	}

	public Noise() {

		this(DEFAULT_AMOUNT, DEFAULT_MONOCHROME, DEFAULT_GAUSSIAN);
	}

	public Noise(float amount, boolean monochrome, boolean gaussian) {

		this.amount = amount;
		this.monochrome = monochrome;
		this.gaussian = gaussian;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	public boolean isMonochrome() {
		return monochrome;
	}

	public void setMonochrome(boolean monochrome) {
		this.monochrome = monochrome;
	}

	public boolean isGaussian() {
		return gaussian;
	}

	public void setGaussian(boolean gaussian) {
		this.gaussian = gaussian;
	}

	@Override
	public void filterSource(BufferedImage bi) {
		int width = bi.getWidth();
		int height = bi.getHeight();
		
		// Its prior contents do not matter, since every pixel is overwritten below.
		BufferedImage
        temp = ImageUtilities.checkoutImage(width,height, BufferedImage.TYPE_INT_ARGB);

		WritableRaster raster = temp.getRaster();

		int arraySize = width * height;
		int[] savePixels = Closet.getIntArray(arraySize);
		raster.getDataElements(0, 0, width, height, savePixels);
		for (int i = 0; i < savePixels.length; i++) {
			// Noise pixels are fully opaque, so only amount in the composite sets how strongly
			// they mix with bi.
			int a = 255;
			int r, g, b;

			if (monochrome) {

				r = randomColor(gaussian);
				g = r;
				b = g;
			} else {
				r = randomColor(gaussian);
				g = randomColor(gaussian);
				b = randomColor(gaussian);
			}

			int rgb = (a << 24) | (r << 16) | (g << 8) | (b << 0);
			savePixels[i] = rgb;

		}

		raster.setDataElements(0, 0, width, height, savePixels);
		Graphics2D g2 = bi.createGraphics();
		// With amount 0.5, an opaque pixel ends up half original and half noise.
		// AlphaComposite.getInstance throws IllegalArgumentException for an amount outside 0 to 1.
		g2.setComposite(AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER,
				amount));
		
		g2.drawImage(temp,0,0,null);
		g2.dispose();
		
		ImageUtilities.checkinImage(temp);
		
		Closet.putIntArray(savePixels);

	}

	private int randomColor(boolean g) {

		// Created on first use because rnd is transient and no constructor sets it.
		if (rnd == null)
			rnd = new Random();

		int ret = 0;
		if (g) {
			// Gaussian values centre on 128 with a spread of 128, so about a third fall outside 0
			// to 255 and are clamped to the extremes.
			ret = (int) (128.0 + 128.0 * rnd.nextGaussian());

		} else {
			// nextFloat is below 1, so uniform values span 0 to 254.
			ret = (int) (255.0f * (rnd.nextFloat()));
		}
		return clamp(ret, 0, 255);
	}

	private int clamp(int x, int a, int b) {
		return (x < a) ? a : ((x > b) ? b : x);
	}

	@Override
	public Object clone() {
		return new Noise(amount, monochrome, gaussian);
	}

	/**
	 * Editor Management for Runtime and RAD UI.
	 * 
	 */
	transient NoiseEditor editor;

	@Override
	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new NoiseEditor(this);
		}
		return editor;
	}

	@Override
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof NoiseEditor) {
			this.editor = ((NoiseEditor) editor);
			editor.setImageFilter(this);
		} else
			editor = new NoiseEditor(this);
	}

	/**
	 * Noise is per pixel, so the preview is filtered directly and magnification has no effect.
	 */
	@Override
	public boolean previewFilter(
			BufferedImage bi,
			BufferedImage preview,
			Rectangle2D rect,
			double maginification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}

}
