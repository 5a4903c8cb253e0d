package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.FishEyeEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * FishEye A filter to implement FishEye deformations.
 */
public class FishEye extends SourceFilter {

	public static float DEFAULT_CX = 0.5f;
	public static float DEFAULT_CY = 0.5f;

	public static float DEFAULT_DIAMETER = 0.5f;
	public static float DEFAULT_CURVATURE = 0.5f;

	public static boolean DEFAULT_INVERSE = false;	

	/**
	 * Center x of effect
	 */
	float cx;
	
	/**
	 * Center y of effect
	 */
	float cy;

	/**
	 * Size of effect
	 */
	float diameter;

	/**
	 * Magnification value applied to transform
	 */
	float curvature;

	/**
	 * Flag for exploding or imploding select
	 */
	boolean inverse;

	String filterKey = null;
		
	transient FishEyeEditor editor;

	public String getName() {
		if (filterKey==null) return "fxExplode"; else return filterKey; 
	}

	/**
	 * Create a filter with default values
	 */
	public FishEye() {
		this(DEFAULT_CX, DEFAULT_CY, DEFAULT_DIAMETER, DEFAULT_CURVATURE, DEFAULT_INVERSE);
	}
	
	/**
	 * Filter created by Filter Key
	 * @param filterKey
	 */
	public FishEye(String filterKey) {
		this(DEFAULT_CX, DEFAULT_CY, DEFAULT_DIAMETER, DEFAULT_CURVATURE, DEFAULT_INVERSE);
		this.filterKey = filterKey;
		// Only the two keys are accepted; any other key, null included, throws after the defaults
		// are set.
		if ("fxExplode".equals(filterKey)) inverse=false; else if ("fxPinch".equals(filterKey)) inverse=true; else throw new IllegalArgumentException("Cannot initialize FishEye Filter with key:"+filterKey);
	}

	/**
	 * Create Filter with given parameters
	 */
	public FishEye(float cx, float cy, float diameter, float curvature,
			boolean inverse) {
		this.cx = cx;
		this.cy = cy;
		this.diameter = diameter;
		this.curvature = curvature;
		this.inverse = inverse;
	}

	/**
	 * Magnification applied to the fish eye
	 */
	public float getCurvature() {
		return curvature;
	}

	/**
	 * Magnification applied to the fish eye
	 */

	public void setCurvature(float curvature) {
		this.curvature = curvature;
	}

	/**
	 * Center x of effect
	 */
	public float getCx() {
		return cx;
	}

	/**
	 * Center x of effect
	 */
	public void setCx(float cx) {
		this.cx = cx;
	}

	/**
	 * Center y of effect
	 */
	public float getCy() {
		return cy;
	}

	/**
	 * Center y of effect
	 */
	public void setCy(float cy) {
		this.cy = cy;
	}

	/**
	 * Size of effect
	 */
	public float getDiameter() {
		return diameter;
	}

	/**
	 * Size of effect
	 */
	public void setDiameter(float diameter) {
		this.diameter = diameter;
	}

	/**
	 * The inverse flag
	 * @return True if filter implodes
	 */
	public boolean isInverse() {
		return inverse;
	}

	/**
	 * Inverse flag
	 * @param inverse True if filter implodes
	 */
	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new FishEyeEditor(this);
		}
		return editor;
	}
	
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof FishEyeEditor) { 
			this.editor = (FishEyeEditor)editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new FishEyeEditor(this);
		}
	}

	/**
	 * Cause distortion
	 */
	public void filterSource(BufferedImage bi) {

		int width = bi.getWidth();
		int height = bi.getHeight();

		float centerX = width * cx;
		float centerY = height * cy;
		float fdiameter = Math.min(width, height) * diameter;

		// Maps curvature 0..1 to 1..100, e.g. 0.5 gives 50.5.
		float ucurvature = curvature * 99.f + 1.f;

		WritableRaster raster = bi.getRaster();
		int arraySize = width * height;
		int[] savePixels = Closet.getIntArray(arraySize,true);

		raster.getDataElements(0, 0, width, height, savePixels);

		int[] pixels = Closet.getIntArray(savePixels.length,true);
		// The sampled copy stays unchanged while savePixels is written, so no output pixel reads
		// an already moved one.
		System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

		float radius = fdiameter / 2.f;
		int startx = (int) (centerX - radius);
		int starty = (int) (centerY - radius);
		// The box is clipped to the image below; pixels outside the circle are left as they were.
		int endx = (int) (startx + fdiameter);
		int endy = (int) (starty + fdiameter);
		if (startx < 0)
			startx = 0;
		if (starty < 0)
			starty = 0;
		if (endx > width)
			endx = width;
		if (endy > height)
			endy = height;

		if (ucurvature <= 0)
			ucurvature = 1.f;

		// With ucurvature 50.5, w is 0.0505; s is chosen so that both mappings send distance
		// radius to radius.
		double w = .001 * ucurvature;
		double s = radius / Math.log(w * radius + 1.0f);

		// Loop over each pixel
		for (int py = starty; py < endy; py++) {
			for (int px = startx; px < endx; px++) {

				float dx = px - centerX;
				float dy = py - centerY;

				float distance = (float) Math.sqrt(dx * dx + dy * dy);
				// atan2 takes dx first here, so sin(angle) is paired with x and cos(angle) with y
				// below.
				float angle = (float) Math.atan2(dx, dy);

				if (distance <= radius) {
					float ndistance;

					if (inverse == false) {
						// Exponential mapping samples nearer the center, which magnifies; the log
						// branch is its inverse and pinches.
						ndistance = (float) ((Math.exp(distance / s) - 1.0f) / w);
					} else {
						ndistance = (float) (s * Math.log(1 + w * distance));
					}

					if (ndistance < 0)
						ndistance = 0;

					int nx = (int) (centerX + ndistance * Math.sin(angle));
					int ny = (int) (centerY + ndistance * Math.cos(angle));

					// Clamping the source to the image edge stops out-of-range indexes when the
					// center lies near a border.
					if (nx >= width)
						nx = width - 1;
					if (nx < 0)
						nx = 0;
					if (ny >= height)
						ny = height - 1;
					if (ny < 0)
						ny = 0;

					savePixels[py * width + px] = pixels[ny * width + nx];
				}
			}
		}

		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);

		Closet.putIntArray(savePixels);
		Closet.putIntArray(pixels);

	}

	public Object clone() {
		return new FishEye(cx, cy, diameter, curvature, inverse);
	}

}
