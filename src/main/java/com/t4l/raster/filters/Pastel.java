/*
 * Paints short crayon-like strokes over the image. filterSource picks random points, reads the
 * colour at each one and smears it along a line: stroke sets its length, strokewidth its thickness
 * and dir its direction. The result then goes through ReduceJaggies. previewFilter runs the same
 * path on the preview, with stroke scaled by the magnification.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.PastelEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

/**
 * Puts random crayon marks on the image
 * 
 */
public class Pastel extends SourceFilter {

	public static float DEFAULT_STOKE = 0.5f;
	public static float DEFAULT_STOKEWIDTH = 0.5f;
	public static int DEFAULT_DIRECTION = 2;

	float strokewidth;
	float stroke;
	/**
	 * dir picks the stroke direction: 0 up-right, 1 horizontal, 2 down-right, 3 vertical and 4 a
	 * random walk. Other values keep the down-right steps without the walk.
	 */
	int dir;
	/**
	 * Used only for the random walk of dir 4; stroke positions and lengths come from Math.random.
	 */
	Random rnd = new Random();
	transient ReduceJaggies rj;

	@Override
	public String getName() {
		return "fxPastels";
	}

	public Pastel() {
		this(DEFAULT_STOKEWIDTH, DEFAULT_STOKE, DEFAULT_DIRECTION);
	}

	public Pastel(float strokewidth, float stroke, int dir) {
		this.strokewidth = strokewidth;
		this.stroke = stroke;
		this.dir = dir;
	}

	public float getStrokewidth() {
		return strokewidth;
	}

	public void setStrokewidth(float strokewidth) {
		this.strokewidth = strokewidth;
	}

	public int getDir() {
		return dir;
	}

	public void setDir(int dir) {
		this.dir = dir;
	}

	public float getStroke() {
		return stroke;
	}

	public void setStroke(float stroke) {
		this.stroke = stroke;
	}

	/**
	 * scale the stroke size to match the new previeww size.
	 */
	@Override
	public boolean previewFilter(BufferedImage bi, BufferedImage preview,
			Rectangle2D rect, double maginification) {
		// stroke is swapped for the scaled value and restored while syncLock is held, so other
		// code locking on it never sees the temporary value.
		synchronized (syncLock) {
			float lstroke = stroke;
			stroke = (float) (lstroke * maginification);
			filter(preview);
			stroke = lstroke;
		}
		return true;
	}

	@Override
	public void filterSource(BufferedImage bi) {

		// Maps the 0–1 settings to pixels. Example: stroke 0.5 gives ustroke 9, so lengths run
		// from 0 to 8 px, and strokewidth 0.5 gives 3 rows per stroke.
		float ustroke = 12f * stroke + 3f;
		float ustrokewidth = 4f * strokewidth + 1f;

		int deltax = 1;
		int deltay = 1;

		switch (dir) {
		case 0:
			deltax = 1;
			deltay = -1;
			break;
		case 1:
			deltax = 1;
			deltay = 0;
			break;
		case 2:
			deltax = 1;
			deltay = 1;
			break;
		case 3:
			deltax = 0;
			deltay = 1;
			break;
		}

		int width = bi.getWidth();
		int height = bi.getHeight();
		WritableRaster raster = bi.getRaster();

		int arraySize = width * height;
		int[] savePixels = Closet.getIntArray(arraySize);
		raster.getDataElements(0, 0, width, height, savePixels);

		// One stroke per two pixels of the image. Strokes sample savePixels, which earlier strokes
		// may already have painted, so colours can spread.
		for (int i = 0; i < savePixels.length / 2; i++) {

			int rw = (int) (Math.random() * width);
			int rh = (int) (Math.random() * height);
			int rs = (int) (Math.random() * ustroke);

			int rc = savePixels[rh * width + rw];

			for (int sw = 0; sw < ustrokewidth; sw++) {

				int nw = rw;
				// Rows of a stroke are offset vertically around rh, and the start is pulled back
				// by half the length so the stroke is centred on the sampled point.
				int nh = rh + sw - (int) (ustrokewidth / 2f);

				nw -= (rs * deltax) / 2;
				nh -= (rs * deltay) / 2;

				for (int j = 0; j < rs; j++) {

					if (dir != 4) {
						nw += deltax;
						nh += deltay;
					} else {
						if (rnd.nextGaussian() > 0d) {
							nw += deltax;
						} else {
							nw -= deltax;
						}
						if (rnd.nextGaussian() > 0d) {
							nh += deltay;
						} else {
							nh -= deltay;
						}
					}

					// Steps that fall outside the image are skipped, not clamped.
					if (nw < width && nw >= 0 && nh < height && nh >= 0) {
						savePixels[nh * width + nw] = rc;
					}
				}
			}
		}
		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
		Closet.putIntArray(savePixels);

		if (rj == null) {
			rj = new ReduceJaggies();
		}

		bi = rj.filter(bi);
	}

	transient PastelEditor editor;

	@Override
	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new PastelEditor(this);
		}
		return editor;
	}

	@Override
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof PastelEditor) {
			this.editor = (PastelEditor) editor;
			editor.setImageFilter(this);
		} else {
			editor = new PastelEditor(this);
		}
	}

	@Override
	public Object clone() {
		return new Pastel(strokewidth, stroke, dir);
	}
}
