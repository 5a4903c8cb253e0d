/*
 * Blurs a BufferedImage in place. filterSource pads the image with MirroredBorders by a margin
 * tied to amount, runs a separable Gaussian convolution into a pooled scratch image, and draws the
 * centre back over the input, so edge pixels blur against padding rather than empty space.
 * fastfilter pads the same way and uses a two-pass box average instead. fastAlphafilter repeatedly
 * averages only alpha and paints the result in one colour. previewFilter calls filter on the
 * preview with amount scaled to the magnification.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.CompositeOp;
import com.sun.glf.goodies.GaussianKernel;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.BlurEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferInt;
import java.awt.image.Kernel;

public class Blur extends SourceFilter {
	/**
	 * Public and non-final, so reassigning it changes the amount that every later no-arg Blur
	 * starts with.
	 */
	public static float DEFAULT_AMOUNT = .5f;

	@Override
	public String getName() {
		return "fxBlur";
	}
	
	/**
	 * Blur strength: sets the kernel size in filterSource (0 gives 3, 1 gives 50) and in
	 * fastfilter (0 gives 3, 1 gives 20), and the pass count in fastAlphafilter.
	 */
	float amount;
	transient BlurEditor editor;
	/**
	 * Created on the first filterSource call and reused afterwards; the fast filters build their
	 * own local instance instead.
	 */
	transient MirroredBorders mb;

	
	@Override
	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new BlurEditor(this);
		return editor;
	}


	@Override
	public void setEditor(ImageFilterEditor editor) {
		// A BlurEditor is adopted and bound back to this filter, so each refers to the other.
		if (editor instanceof BlurEditor)
		{
			this.editor = (BlurEditor) editor;
			editor.setImageFilter(this);
		}
		else
		{
			editor = new BlurEditor(this);
		}
	}

	public Blur()
	{
		this(DEFAULT_AMOUNT);
	}

	public Blur(float amount)
	{
		this.amount = amount;
	}
	


	public void setAmount(float amount) {
		this.amount = amount;
	}



	public float getAmount() {
		return amount;
	}



	/* (non-Javadoc)
	 * @see com.t4l.raster.filters.ImageFilter#previewFilter(java.awt.image.BufferedImage, java.awt.image.BufferedImage, java.awt.geom.Rectangle2D, double)
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		// amount is scaled and then restored while syncLock is held, so the change stays inside
		// this block; e.g. amount .5 at magnification .25 gives .125, a kernel of 5 + 3 = 8
		// instead of 26.
		synchronized (syncLock) {
			float oamount = amount;
			amount *= maginification;
			filter(preview);
			amount = oamount;
		}
		return true;
	}


	public void filterSource(BufferedImage bi) {

		BufferedImage temp;

		// Example: amount .5 gives (int)23.5 + 3 = 26; the +3 keeps the kernel at least 3 wide
		// when amount is 0.
		int kernelsize = (int) (amount * 47) + 3;

		if (mb == null)
			mb = new MirroredBorders();
		// A failure while padding logs the kernel size and rethrows before any pooled image has
		// been checked out.
		try {
			temp = mb.filter(bi, kernelsize);
		}catch (RuntimeException e) {
			System.err.println("kernelSize = " + kernelsize);
			throw e;
		}

		// Scratch image from the shared pool, sized like the padded image; it must be checked back
		// in below.
		BufferedImage destImage = ImageUtilities.checkoutImage(temp.getWidth(), temp.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
		try {
			// Premultiplies alpha so the colour of transparent pixels carries no weight in the
			// convolution; destImage goes back to non-premultiplied form before it is drawn.
			temp.coerceData(true);
			destImage.coerceData(true);

			GaussianKernel kernel =  new GaussianKernel(kernelsize);
			// The 2-D Gaussian is split into two 1-D kernels chained through CompositeOp, which
			// costs about 2n rather than n*n multiplies per pixel.
			Kernel[] seperatedKernels = kernel.separateKernel();
			ConvolveOp ca = new ConvolveOp(seperatedKernels[0]);
			ConvolveOp cb = new ConvolveOp(seperatedKernels[1]);
			CompositeOp convolve = new CompositeOp(ca, cb);
			destImage = convolve.filter(temp, destImage);
			destImage.coerceData(false);

			// copy the blurred area back, skipping the mirrored borders
			Graphics2D g = bi.createGraphics();
			// The source window starts kernelsize pixels in on each axis and is exactly bi's size,
			// so the padding is cut away and nothing is scaled.
			g.drawImage(destImage, 0,0, bi.getWidth(), bi.getHeight(), 
					kernelsize, kernelsize, bi.getWidth()+kernelsize, bi.getHeight()+kernelsize, null);
			g.dispose();
		}catch (Exception e) {
			// blur failed; leave the image unchanged
		}
		// Both pooled images are checked in whether or not the blur succeeded, because a caught
		// exception falls through to here.
		ImageUtilities.checkinImage(destImage);

		ImageUtilities.checkinImage(temp);
	}


	public void fastfilter(BufferedImage bi) {
		// Example: amount .5 gives (int)8.5 + 3 = 11, so amt is 5.5 and i runs -5..5, eleven
		// samples; amount 1 gives 20, amt 10, and i runs -10..9, twenty samples.
		int kernelsize = (int) (amount * 17) + 3;
		float amt = kernelsize*.5f;

		MirroredBorders mb = new MirroredBorders();
		BufferedImage temp = mb.filter(bi, kernelsize);

		// Requires temp to be backed by a DataBufferInt; savePixels is temp's live pixel array, so
		// writes to it change temp directly.
		int[] savePixels = ((DataBufferInt) temp.getRaster().getDataBuffer()).getData();
		int[] pixels = new int[savePixels.length];
		// The horizontal pass reads savePixels and writes this copy, so each average sees
		// unblurred neighbours; the vertical pass then reads the copy and writes back into temp.
		System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

		int width = temp.getWidth();
		int height = temp.getHeight();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int b = 0;
				int g = 0;
				int r = 0;
				int a = 0;
				int count = 0;

				for (int i = -(int)amt; i < amt; i++) {
					int nx = x + i;
					int ny = y;

					// Neighbours past the padded edge are skipped, so edge pixels average fewer
					// samples; the centre pixel always counts, so count is at least 1.
					if (nx < 0 || nx >= width || ny < 0 || ny >= height)
						continue;

					int pixel = savePixels[ny*width+nx];
					a += (pixel >> 24) & 0xff;
					r += (pixel >> 16) & 0xff;
					g += (pixel >> 8) & 0xff;
					b += (pixel >> 0) & 0xff;
					count++;
				}
				if (count > 0) {
					a = PixelUtils.clamp(a/count, 0, 255);
					r = PixelUtils.clamp(r/count, 0, 255);
					g = PixelUtils.clamp(g/count, 0, 255);
					b = PixelUtils.clamp(b/count, 0, 255);
					pixels[y*width+x] = a << 24 | r << 16 | g << 8 | b << 0;
				}
			}
		}

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int b = 0;
				int g = 0;
				int r = 0;
				int a = 0;
				int count = 0;

				for (int i = -(int)amt; i < amt; i++) {
					int nx = x;
					int ny = y + i;

					if (nx < 0 || nx >= width || ny < 0 || ny >= height)
						continue;

					int pixel = pixels[ny*width+nx];
					a += (pixel >> 24) & 0xff;
					r += (pixel >> 16) & 0xff;
					g += (pixel >> 8) & 0xff;
					b += (pixel >> 0) & 0xff;
					count++;
				}
				if (count > 0) {
					a = PixelUtils.clamp(a/count, 0, 255);
					r = PixelUtils.clamp(r/count, 0, 255);
					g = PixelUtils.clamp(g/count, 0, 255);
					b = PixelUtils.clamp(b/count, 0, 255);
					savePixels[y*width+x] = a << 24 | r << 16 | g << 8 | b << 0;
				}
			}
		}



		Graphics2D g2 = bi.createGraphics();
		// SRC_OVER at full opacity lays the blurred pixels over bi, so where the blur is partly
		// transparent the original still shows through.
		AlphaComposite myAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
		g2.setComposite(myAlpha);
		g2.drawImage(temp, 0,0, bi.getWidth(), bi.getHeight(), 
				kernelsize, kernelsize, bi.getWidth()+kernelsize, bi.getHeight()+kernelsize, null);
		g2.dispose();

	}


	public void fastAlphafilter(Color c, BufferedImage bi) {
		int kernelsize = 3;
		float amt = kernelsize*.5f;

		MirroredBorders mb = new MirroredBorders();
		BufferedImage temp = mb.filter(bi, kernelsize);

		int[] savePixels = ((DataBufferInt) temp.getRaster().getDataBuffer()).getData();
		int[] pixels = new int[savePixels.length];
		System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

		int width = temp.getWidth();
		int height = temp.getHeight();

		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();

		// amount is used as a pass count: .5 gives one pass, 2.5 gives three, and 0 or less gives
		// none.
		for (int i = 0; i < amount; i++) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int a = 0;
					int count = 0;
					int pixel;

					pixel = pixels[y*width+x];
					// Each sample is counted with 10 added, and 10 is taken off the average; e.g.
					// centre alpha 255 with four diagonals at 0 gives (265 + 40) / 5 = 61, then
					// 51.
					a = 10 + ((pixel >> 24) & 0xff);
					count++;

					for (int yi = -(int)amt; yi < amt; yi++) {
						for (int xi = -(int)amt; xi < amt; xi++) {
							// Skipping any offset with a zero leaves only the four diagonal
							// neighbours, so each average uses the centre plus up to four
							// diagonals.
							if (xi == 0 || yi == 0)
								continue;
							int nx = x + xi;
							int ny = y + yi;

							if (nx < 0 || nx >= width || ny < 0 || ny >= height)
								continue;

							pixel = pixels[ny*width+nx];
							a += 10 + ((pixel >> 24) & 0xff);
							count++;
						}
					}

					int ta = (int)(a/(float)count);
					if (ta <= 0 && ta >= 255)
						System.out.println(ta);
					a = PixelUtils.clamp(ta-10, 0, 255);
					// Colour channels are set to c on every pixel; only alpha comes from the
					// averaging.
					savePixels[y*width+x] = a << 24 | r << 16 | g << 8 | b << 0;
				}
			}
			// Copies this pass's result into the read buffer so the next pass builds on it.
			System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
		}
		

		Graphics2D g2 = bi.createGraphics();
		// SRC_IN uses bi's alpha as a mask: the coloured blur appears only where bi already has
		// coverage, and bi's own colours are replaced.
		AlphaComposite myAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f);
		g2.setComposite(myAlpha);
		g2.drawImage(temp, 0,0, bi.getWidth(), bi.getHeight(), 
				kernelsize, kernelsize, bi.getWidth()+kernelsize, bi.getHeight()+kernelsize, null);
		g2.dispose();

	}
	
	@Override
	public Object clone() {
		// Copies only amount; the clone creates its own editor and MirroredBorders when it needs
		// them.
		return new Blur(amount);
	}

}
