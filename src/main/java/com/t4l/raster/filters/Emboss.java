/*
 * Produces an emboss effect. Unless preserveColor is set, the image is first turned grey by a
 * GrayScale filter created on first use. It is then convolved with a diagonal 3x3 kernel scaled by
 * amount, and the result is drawn back over the image. The temporary target comes from
 * ImageUtilities and is checked back in after the try block.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.EmbossEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class Emboss extends SourceFilter {

	public static float DEFAULT_AMOUNT = (float)0.5;
	public static boolean DEFAULT_PRESERVECOLOR = false;
	float amount;
	boolean preserveColor;

	transient GrayScale gs;
	transient EmbossEditor editor;

	public Emboss() {
		this(DEFAULT_AMOUNT, DEFAULT_PRESERVECOLOR);
	}
	
	public Emboss(float amount, boolean preserveColor) {
		this.amount = amount;
		this.preserveColor = preserveColor;
	}
	
	@Override
	public String getName() {
		return "fxEmboss";
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}

	public void filterSource(BufferedImage bi) {
		if (!preserveColor) {
			if (gs==null) {
				gs = new GrayScale();
			}
			gs.filter(bi);
		}
		BufferedImage destImage = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		try {
			ConvolveOp op = getOp();
			destImage = op.filter(bi, destImage);
			Graphics2D g = bi.createGraphics();
			g.drawImage(destImage, 0, 0, null);
			g.dispose();
		} catch (Exception cde) {
			// a failed convolution is ignored
		}
		ImageUtilities.checkinImage(destImage);
	}
	
	private float[] weightMatrix(float[] f) {
		float[] r = new float[f.length];
		for (int i = 0; i < f.length; i++) {
			r[i] = f[i] * amount;
		}
		return r;
	}

	public ConvolveOp getOp() {
		// Weighs the bottom-right neighbour against the top-left one. After scaling by the default
		// 0.5 the entries are -5, 0.5 and 5, so top-left 100, centre 100 and bottom-right 140 give
		// -500 + 50 + 700 = 250, while a flat area of value v drops to 0.5v.
		float[] matrix = { -10.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 10.0f };
		Kernel kernel = new Kernel(3, 3, weightMatrix(matrix));
		return getConvolveOp(kernel);
	}

	public ConvolveOp getConvolveOp(Kernel kernel) {
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// EDGE_NO_OP copies the one-pixel border unchanged from the source.
		ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, hints);

		return op;
	}

	public ImageFilterEditor getEditor() {
		if (editor==null) {
			editor = new EmbossEditor(this);
		}
		return editor;
	}

	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof EmbossEditor) {
			this.editor = (EmbossEditor)editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new EmbossEditor(this);
		}
	}

	public Object clone() {
		return new Emboss(amount, preserveColor);
	}
}
