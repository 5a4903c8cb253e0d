/*
 * Sharpens edges by convolving the image with a 3x3 kernel whose centre weight grows with amount,
 * then drawing the result back over the original. The convolution goes into a temporary ARGB image
 * checked out from ImageUtilities and checked back in afterwards. The simple and Sobel ops scale
 * their kernels by amount and hand them to getConvolveOp, which copies edge pixels unchanged.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.EdgeEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class Edge extends SourceFilter {

	public static float DEFAULT_AMOUNT = (float)1.0;
	float amount;
	
	transient EdgeEditor editor;

	public Edge() {
		this(DEFAULT_AMOUNT);
	}

	public Edge(float amount) {
		this.amount = amount;
	}
	
	@Override
	public String getName() {
		return "fxEdge";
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
		BufferedImage destImage = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		try {
			int kernelsize = 3;
			float[] elements = new float[kernelsize * kernelsize];
			for (int i = 0; i < kernelsize * kernelsize; i++) {
				// Index 4 is the centre. With amount 1 the centre is 10 and the other eight
				// entries are -1, so a flat area of value v becomes 10v - 8v = 2v; in general the
				// kernel sums to 2*amount.
				if (i == (kernelsize * kernelsize / 2))
					elements[i] = amount * 2 + 8;
				else
					elements[i] = -1;
			}
			Kernel kernel = new Kernel(kernelsize, kernelsize, elements);
			// EDGE_ZERO_FILL sets the one-pixel border of the result to zero, alpha included.
			// Drawn with the default source-over rule, those transparent border pixels leave the
			// original border visible.
			ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_ZERO_FILL, null);
			destImage = op.filter(bi, destImage);
			Graphics2D g = bi.createGraphics();
			g.drawImage(destImage, 0, 0, null);
			g.dispose();
		} catch (Exception cde) {
			// a failed convolution is ignored
		}
		// Placed after the catch so the temporary image is returned whether or not the convolution
		// succeeded.
		ImageUtilities.checkinImage(destImage);
	}

	/**
	 * Multiplies every kernel entry by amount into a new array, leaving the template array
	 * unchanged.
	 */
	private float[] weightMatrix(float[] f) {
		float[] r = new float[f.length];
		for (int i = 0; i < f.length; i++) {
			r[i] = f[i] * amount;
		}
		return r;
	}

	public ConvolveOp getSimpleOp() {
		float[] m = { 0.0f, -1.0f, 0.0f, -1.0f, 4.0f, -1.0f, 0.0f, -1.0f, 0.0f };
		Kernel kernel = new Kernel(3, 3, weightMatrix(m));
		return getConvolveOp(kernel);
	}

	public ConvolveOp getSobelVertOp() {
		float[] sbvMatrix = { -1.0f, -2.0f, -1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 2.0f, 1.0f };
		Kernel kernel = new Kernel(3, 3, weightMatrix(sbvMatrix));
		return getConvolveOp(kernel);
	}

	public ConvolveOp getSobelHorizOp() {
		float[] sbhMatrix = { 1.0f, -0.0f, -1.0f, 2.0f, 0.0f, -2.0f, 1.0f, 0.0f, -1.0f };
		Kernel kernel = new Kernel(3, 3, weightMatrix(sbhMatrix));
		return getConvolveOp(kernel);
	}

	public ConvolveOp getConvolveOp(Kernel kernel) {
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, hints);

		return op;
	}

	public ImageFilterEditor getEditor() {
		if (editor==null) {
			editor = new EdgeEditor(this);
		}
		return editor;
	}

	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof EdgeEditor) {
			this.editor = (EdgeEditor)editor;
			editor.setImageFilter(this);
		} else {
			this.editor = new EdgeEditor(this);
		}
	}

	public Object clone() {
		return new Edge(amount);
	}
}
