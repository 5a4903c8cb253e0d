package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.swing.FloatSlider;

import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is its own context, so its pixel buffers stay with it across compose calls.
 */
class DissolveComposite implements Composite, CompositeContext {
	
	/**
	 * progress is 1.0 when we're entirely source image (src)
	 */
	float progress;
	
	/**
	 * size of one block, 1 indicates pixel by pixel
	 */
	int size;
	
	/**
	 * if false, a pseudo random number generator with a set seed is used, so
	 * dissolves are repeatable with the same src, dst and progress
	 */
	boolean randomSeed;
	
	
	/**
	 * Creates a DissolveComposite that dissolves from the destination
	 * image to the source image using the specified progress value.
	 */
	public DissolveComposite(float progressArg, int sizeArg,
			boolean randomArg) {
		if (progressArg <= 0) {
			this.progress = 0.0f;
		} else if (progressArg >= 1.0f) {
			this.progress = 1.0f;
		} else {
			this.progress = progressArg;
		}
		this.randomSeed = randomArg;
		if (sizeArg <= 0) {
			// A size of zero or less grows with progress: 0.5 gives blocks of 5 and 1.0 gives
			// blocks of 9.
			this.size = ((int) (progress * 8.f)) + 1;
		} else {
			this.size = sizeArg;
		}
	}

	public CompositeContext createContext(ColorModel srcColorModel,
			ColorModel dstColorModel, RenderingHints hints) {
		return this;
	}

	public void dispose() {
		// The buffers are handed back to Closet, and this object drops its references to them.
		if (srcPixels == null)
			return;
		Closet.putIntArray(srcPixels);
		Closet.putIntArray(dstPixels);
		Closet.putIntArray(outPixels);
		srcPixels = null;
		dstPixels = null;
		outPixels = null;
	}

	public static void main(String[] args) {
		// test the dissolve composite:
		// a frame with a slider for the progress, one for the block size,
		// and a panel that is drawn with the dissolve
		JFrame frame = new JFrame("Dissolve Test");
		frame.getContentPane().setLayout(new BorderLayout());
		JSlider slider1 = new FloatSlider(
				SwingConstants.HORIZONTAL, 0.0f, 100.0f, 50.0f);
		JSlider slider2 = new FloatSlider(
				SwingConstants.HORIZONTAL, 0.0f, 10.0f, 4.0f);
		frame.getContentPane().add(slider1, BorderLayout.NORTH);
		frame.getContentPane().add(slider2,
				BorderLayout.SOUTH);
		final DissolveTestPanel panel = new DissolveTestPanel();
		frame.getContentPane().add(panel);
		slider1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				panel
						.setProgress(((float) slider1.getValue())
								/ (slider1.getMaximum()));
			}
		});
		slider2.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				panel.setSize(slider2.getValue());
			}
		});
		frame.pack();
		frame.show();
	}

	int[] srcPixels;

	int[] dstPixels;

	int[] outPixels;

	public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();

		// The buffers are reused by later calls while they are large enough for the raster.
		if (srcPixels == null || srcPixels.length < srcWidth * srcHeight) { // buffers missing or too small
			srcPixels = Closet.getIntArray(srcWidth * srcHeight);
			dstPixels = Closet.getIntArray(srcWidth * srcHeight);
			outPixels = Closet.getIntArray(srcWidth * srcHeight);
		}
		// Get the raster data
		src.getDataElements(0, 0, srcWidth, srcHeight, srcPixels);
		dstIn.getDataElements(0, 0, srcWidth, srcHeight, dstPixels);
		// Pick each pixel from either src or dst
		int random = 333;
		if (randomSeed) {
			random = 200 + (int) (200.0 * Math.random());
		}
		int k, k2;
		int i, i2;
		// k runs from 0 to 99, and k < k2 takes the source pixel. Progress 0.5 gives k2 = 51,
		// progress 1.0 gives 101, so every pixel comes from the source.
		k2 = (int) (progress * 100.0f + 1.0f);
		float p2 = 1.0f - progress;
		int x, y, x2, y2;
		if (size == 1) {
			// pixel-based dissolve
			progress = ((int) (progress * 20.0f)) / 20.0f;
			p2 = ((int) (p2 * 20.0f)) / 20.0f;
			for (y = 0; y < srcHeight; y++) {
				for (x = 0; x < srcWidth; x++) {
					i = y * srcWidth + x;
					// The product overflows int, so the remainder can be negative; its magnitude
					// is used instead.
					random = ((13 * random) + 100);
					k = random % 100;
					if (k < 0) {
						k = (-k);
					}
					if (k < k2) {
						outPixels[i] = srcPixels[i];
					} else {
						outPixels[i] = dstPixels[i];
					}
				}
			}
		} else {
			// block based dissolve
			for (y = 0; y < srcHeight; y += size) {
				for (x = 0; x < srcWidth; x += size) {
					i = y * srcWidth + x;
					random = ((13 * random) + 100);
					k = random % 100;
					if (k < 0) {
						k = (-k);
					}
					if (k < k2) {
						for (y2 = 0; y2 < size; y2++) {
							i2 = i + (y2 * srcWidth);
							int l = size;
							// Rows of a block that reach past the end of the buffer are cut short.
							if (l + i2 > outPixels.length) {
								l = outPixels.length - i2;
							}
							if (l > 0) {
								System.arraycopy(srcPixels, i2, outPixels,
										i2, l);
							}
						}
					} else {
						for (y2 = 0; y2 < size; y2++) {
							i2 = i + (y2 * srcWidth);
							int l = size;
							if (l + i2 > outPixels.length) {
								l = outPixels.length - i2;
							}
							if (l > 0) {
								System.arraycopy(dstPixels, i2, outPixels,
										i2, l);
							}
						}
					}
				}
			}
		}
		dstOut.setDataElements(0, 0, srcWidth, srcHeight, outPixels);
	}
}
