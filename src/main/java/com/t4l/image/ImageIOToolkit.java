package com.t4l.image;

import com.t4l.SystemConfiguration;
import com.t4l.io.FileManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.FileCacheImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * A class that provides toolkits for handling images
 * using the ImageIO library.
 */
public class ImageIOToolkit extends ImageToolkit {

	/**
	 * A shared instance of this class
	 */
	public static final ImageIOToolkit instance = new ImageIOToolkit();

	/**
	 * Given a quality number between 0 and 1, produces a temporary file
	 * saved in jpeg format for a given image.
	 * @param bi The image to save
	 * @param quality The quality setting. 1.0 is the best quality, but the largest size.
	 * 0.0 is the worst quality, but the smallest size
	 * @return a temporary file containing the image in jpeg format
	 */
	public File writeJPEG(BufferedImage bi, float quality)
	{
		Hashtable<String,Object> settings = new Hashtable<String, Object>();
		// The quality is stored under the same key that writeImage reads with getFloat. When the
		// key is absent, writeImage falls back to 0.8.
		settings.put("JPEG Quality",new Float(quality / 1));
		FileOutputStream out = null;
		try
		{
			// The returned file is left for the caller to delete. Any IOException is rethrown
			// unchecked.
			File file = FileManager.createTempFile(-1,null,"image","jpeg",true);
			file.createNewFile();
			out = new FileOutputStream(file);
			writeImage(bi,out,"jpeg",settings,null);
			return file;
		} catch(IOException e)
		{
			throw new RuntimeException(e);
		}finally{
			try
			{
				// If the temp file could not be created, out is null. The resulting exception is
				// swallowed here, so the original IOException is the one that propagates.
				out.close();
			}catch(Throwable t){}
		}
	}

	@Override
	public Image createImage(InputStream in, String expectedName, com.t4l.swing.TaskDescription taskDescription)
		throws IOException
	{
		return createBufferedImage(in, taskDescription);
	}

	/**
	 * Reads the bounds of the image in a given file.
	 * @param file The file of the image
	 * @return Width and Height
	 */
	public static Dimension getBounds(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return getBounds(in);
		} catch(IOException e) {
			 RuntimeException e2 = new RuntimeException();
			 e2.initCause(e);
			 throw e2;
		} finally {
			try {
				// If the file cannot be opened, in is null and that failure is swallowed. The
				// other getBounds also closes the same stream, and a repeated close is ignored.
				in.close();
			} catch(Exception e) {}
		}
	}

	/**
	 * Reads the bounds of the image in a given stream, and closes the stream.
	 * @param in The stream of the image
	 * @return Width and Height
	 */
	public static Dimension getBounds(InputStream in) {
		try {
			ImageInputStream stream = ImageIO.createImageInputStream(in);
			Iterator<ImageReader> iter = ImageIO.getImageReaders(stream);
			// Only the first registered reader is used. When none accepts the data, an
			// UnsupportedOperationException is thrown.
			ImageReader reader = iter.hasNext() ? iter.next() : null;
			if(reader == null)
				throw new UnsupportedOperationException(Strings.Get("UnsupportedImage"));
			reader.setInput(stream,false);
			// Only image index 0 is inspected. The stream is closed before this method returns.
			int w = reader.getWidth(0);
			int h = reader.getHeight(0);
			return new Dimension(w,h);
		} catch(IOException e) {
			 RuntimeException e2 = new RuntimeException();
			 e2.initCause(e);
			 throw e2;
		} finally {
			try {
				in.close();
			} catch(Exception e) {}
		}
	}

	/**
	 * Creates a buffered image from a stream.
	 * If the image is bigger than <code>ImageUtilities.maximumSize</code>, it is loaded
	 * subsampled to fit within that size.
	 * @param in The stream to create the image from
	 * @return a BufferedImage from the given stream
	 * @throws UnsupportedOperationException if no reader is found for the stream
	 * @throws IOException
	 */
	public static BufferedImage createBufferedImage(InputStream in, com.t4l.swing.TaskDescription taskDescription) throws IOException {
		if(taskDescription != null)
		{
			taskDescription.setNote(Strings.Get("ReadingData"));
			taskDescription.setIndeterminate(true);
			taskDescription.checkCancellation();
		}

		ImageInputStream stream = ImageIO.createImageInputStream(in);
		Iterator<ImageReader> iter = ImageIO.getImageReaders(stream);
		ImageReader reader = iter.hasNext() ? iter.next() : null;
		if(reader == null)
			throw new UnsupportedOperationException(Strings.Get("UnsupportedImage"));
		// The second argument is false, so the reader may seek backwards. The stream is not closed
		// here; the caller owns it.
		reader.setInput(stream,false);
		int w = reader.getWidth(0);
		int h = reader.getHeight(0);
		// An image exactly at the limit in both dimensions is read at full size. If it exceeds the
		// limit in either dimension, it is subsampled instead.
		if((ImageUtilities.maximumSize.width >= w) && (ImageUtilities.maximumSize.height >= h)) {
			// use the default parameters
			ImageReadParam param = reader.getDefaultReadParam();
			if(taskDescription != null)
			{
				ToolkitProgressListener l = new ToolkitProgressListener(taskDescription);
				l.reset(0,1);
				reader.addIIOReadProgressListener(l);
			}
			BufferedImage bi = reader.read(0,param);
			if(taskDescription != null)
			{
				taskDescription.checkCancellation();
				taskDescription.finish();
			}
			return bi;
		}
		// subsample it to fit
		return createSubSampledImage(reader,ImageUtilities.maximumSize,taskDescription);
	}

	static class ToolkitProgressListener implements IIOReadProgressListener
	{
		float min;
		float weight;
		com.t4l.swing.TaskDescription d;
		public ToolkitProgressListener(com.t4l.swing.TaskDescription d)
		{
			this.d = d;
		}
		public void reset(float min, float weight)
		{
			this.min = min;
			this.weight = weight;
		}
		public void imageComplete(ImageReader source) { }
		public void imageProgress(ImageReader source, float percentageDone) {
			if(d.isCancelled())
				source.abort();
			d.setIndeterminate(false);
			// Maps this read's 0 to 100 percent into its slice [min, min + weight] of the whole
			// job. With min 0.25, weight 0.5 and 40 percent done, that gives 100 * (0.25 + 0.2) =
			// 45.
			d.setProgress((int)(100 * (min + (weight * percentageDone / 100))));
		}
		public void imageStarted(ImageReader source, int imageIndex) {
			if(d.isCancelled())
				source.abort();
		}
		public void readAborted(ImageReader source) { };
		public void sequenceComplete(ImageReader source) { };
		public void sequenceStarted(ImageReader source, int minIndex) { }
		public void thumbnailComplete(ImageReader source) { }
		public void thumbnailProgress(ImageReader source, float percentageDone) { }
		public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) { }
	}

	static class ToolkitWriterListener implements IIOWriteProgressListener
	{
		com.t4l.swing.TaskDescription d;
		public ToolkitWriterListener(com.t4l.swing.TaskDescription d)
		{
			this.d = d;
		}
		public void imageComplete(ImageWriter source) {
		}
		public void imageProgress(ImageWriter source,float percentageDone)
		{
			if(d.isCancelled())
				source.abort();
			d.setIndeterminate(false);
			d.setProgress((int)percentageDone);
		}
		public void imageStarted(ImageWriter source,int imageIndex) {
		}
		public void thumbnailComplete(ImageWriter source) {
		}
		public void thumbnailProgress(ImageWriter source,float percentageDone) {
		}
		public void thumbnailStarted(ImageWriter source,int imageIndex,int thumbnailIndex) {
		}
		public void writeAborted(ImageWriter source) { };
	}

	/**
	 * Creates a scaled image by reading it subsampled from a reader.
	 * @param reader The reader that accepts the image source of well known origin,
	 * must not be null
	 * @param maxSize The maximum dimension of the image
	 * @return A <code>BufferedImage</code> no bigger than <code>maxSize</code>
	 */
	public static BufferedImage createScaledImage(ImageReader reader, Dimension maxSize)
		throws IOException
	{
		return createSubSampledImage(reader,maxSize,null);
	}

	/**
	 * Constructs a scaled image using subsampling, when loading.
	 * @param reader The reader that accepts the image source of well known origin. It must
	 * not be <code>null</code>
	 * @param maxSize The maximum dimension of the image.
	 * @return A <code>BufferedImage</code> no bigger than <code>maxSize</code>
	 */
	protected static BufferedImage createSubSampledImage(ImageReader reader, Dimension maxSize, com.t4l.swing.TaskDescription d)
		throws IOException
	{
		int w = reader.getWidth(0);
		int h = reader.getHeight(0);

		// subsample the input image to fit within the max bounds
		double sub = 1;

		// Only the longer side is used to pick the factor. A 3000x1000 image with a 1000x1000
		// limit gets sub 3 and is read at every third pixel in both directions, giving 1000x334
		// here.
		if(w > h)
			sub = Math.ceil(w / maxSize.getWidth());
		else
			sub = Math.ceil(h / maxSize.getHeight());
		int newW = (int) (w / sub);
		int newH = (int) (h / sub);

		ImageReadParam param = reader.getDefaultReadParam();
		param.setSourceSubsampling((int)sub,(int)sub,0,0);
		return reader.read(0,param);
	}

	/**
	 * Constructs a scaled image by reading it in tiles and drawing each tile scaled
	 * onto the result.
	 * @param reader The reader that accepts the image source
	 * @param maxSize The maximum dimension of the image.
	 * @return A <code>BufferedImage</code> no bigger than <code>maxSize</code>
	 */
	protected static BufferedImage createScaledImage(ImageReader reader, Dimension maxSize, com.t4l.swing.TaskDescription d)
		throws IOException
	{
		if(reader == null)
			throw new UnsupportedOperationException(Strings.Get("UnsupportedImage"));
		if(d != null)
		{
			d.checkCancellation();
			d.setIndeterminate(true);
		}
		int w = reader.getWidth(0);
		int h = reader.getHeight(0);
		// Each ratio is the allowed size over the actual size. Values of 1 or more mean that
		// dimension already fits.
		float wR = (float) maxSize.width / w;
		float hR = (float) maxSize.height / h;

		// use the smaller ratio, since both width and height must be no bigger than maxSize.
		float r = Math.min(wR,hR);

		if(r >= 1)
		{
			// don't bother scaling since things are small enough already
			if(d != null) d.setNote(Strings.Get("ReadingData"));
			ImageReadParam param = reader.getDefaultReadParam();
			BufferedImage bi = reader.read(0,param);
			if(d != null)
			{
				d.checkCancellation();
				d.finish();
			}
			return bi;
		}
		if(d != null) d.setNote(Strings.Get("ScalingImage"));
		ToolkitProgressListener listener = null;
		if(d != null)
		{
			listener = new ToolkitProgressListener(d);
			reader.addIIOReadProgressListener(listener);
		}

		// Rounding to the nearest pixel: 2000x1500 with r 0.4 gives 800x600.
		int newW = (int) ((w * r) + .5);
		int newH = (int) ((h * r) + .5);

		// downscale in 512*512 tiles
		BufferedImage bi = ImageUtilities.checkoutImage(newW,newH);
		Graphics2D g = bi.createGraphics();
		// The graphics are scaled by r, so tiles are drawn at their source coordinates and land
		// scaled on the smaller image.
		g.transform(new AffineTransform(r,0,0,r,0,0));
		BufferedImage tile = null;
		int tileWidth = 512;
		int tileHeight = 512;
		// BMP images are read as one region covering the whole image, not as 512x512 tiles.
		if(reader.getFormatName().equalsIgnoreCase("bmp")){
			tileWidth = w;
			tileHeight = h;
		}
		try
		{
			ImageReadParam param = reader.getDefaultReadParam();
			for(int y = 0; y < h; y += tile.getHeight())
			{
				int th = Math.min(tileHeight,h - y);
				for(int x = 0; x < w; x += tile.getWidth())
				{
					if(d != null) d.checkCancellation();
					int tw = Math.min(tileWidth,w - x);
					if(listener != null)
						listener.reset((float) (y*w + x*th) / (w*h),(float) (th * tw) / (w * h));
					param.setSourceRegion(new Rectangle(x,y,tw,th));
					BufferedImage t = reader.read(0,param);
					if(tile == null)
					{
						tile = t;
						// The first tile read becomes the destination for every later read, so its
						// raster is reused. Edge tiles that are narrower overwrite only part of
						// it.
						param.setDestination(tile);
					}
					// now that the tile is read, draw it on the image
					g.drawImage(tile,x,y,null);
				}
			}
			return bi;
		}finally{
			g.dispose();
			// This hands the shared tile buffer to the image factory, even though the reader
			// created it.
			ImageUtilities.checkinImage(tile);
			if(d != null)
			{
				d.checkCancellation();
				d.finish();
			}
		}
	}

	/** {@inheritDoc} */
	public void writeImage(BufferedImage image,
		OutputStream out,
		String fileType,
		Map<String,Object> settings,
		com.t4l.swing.TaskDescription d)
	throws IOException {
		// The stream buffers through a temp file. The underlying OutputStream is not closed here.
		ImageOutputStream cache = new FileCacheImageOutputStream(out,FileManager.getTempDirectory());
		try {
			writeImage(image,cache,fileType,settings,d);
		} finally {
			cache.close();
		}
	}

	private BufferedImage convertToRGB(BufferedImage i)
	{
		// convert to the most appropriate type
		if(i.getType() == BufferedImage.TYPE_INT_RGB)
			return i;
		// Compositing onto opaque white first turns transparent pixels white instead of black when
		// the image is converted to RGB.
		BufferedImage imageOnWhiteBackground = ImageUtilities.checkoutImage(i.getWidth(),i.getHeight(),BufferedImage.TYPE_INT_ARGB,false);
		Graphics2D g = imageOnWhiteBackground.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.setColor(Color.WHITE);
		g.fillRect(0,0,i.getWidth(),i.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		g.drawImage(i,0,0,null);
		g.dispose();
		BufferedImage bi = ImageUtilities.checkoutImage(i.getWidth(),i.getHeight(),BufferedImage.TYPE_INT_RGB,false);
		Graphics2D rgbGraphics = bi.createGraphics();
		// The Src composite copies pixels exactly. The white backdrop is already opaque, so no
		// blending is needed.
		rgbGraphics.setComposite(AlphaComposite.Src);
		rgbGraphics.drawImage(imageOnWhiteBackground,0,0,null);
		rgbGraphics.dispose();
		ImageUtilities.checkinImage(imageOnWhiteBackground);
		return bi;
	}

	public void writeImage(BufferedImage image,
		ImageOutputStream out,
		String fileType,
		Map<String,Object> settings,
		com.t4l.swing.TaskDescription d) throws IOException
	{
		if(d != null)
		{
			d.setNote(Strings.Get("WritingImage"));
			d.setIndeterminate(true);
			d.checkCancellation();
		}

		// Every image is converted to TYPE_INT_RGB before writing, so alpha is never written, even
		// for PNG.
		BufferedImage image2 = convertToRGB(image);
		IIOImage img = new IIOImage(image2,null,null);

		fileType = fileType.toLowerCase();
		// The MIME lookup uses image/jpeg, so the "jpg" extension has to be renamed first. An
		// unknown type makes next() throw NoSuchElementException.
		if(fileType.equals("jpg"))
				fileType = "jpeg";
		ImageWriter iw = ImageIO.getImageWritersByMIMEType("image/" + fileType).next();
		ImageWriteParam iwParam = iw.getDefaultWriteParam();
		if(fileType.equals("jpeg"))
		{
			float quality = getFloat(settings,"JPEG Quality",0.8f);
			iwParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			try
			{
				iwParam.setCompressionQuality(quality);
			}catch(IllegalArgumentException e)
			{
				System.err.println("quality = " + quality);
				throw e;
			}
		}
		iw.setOutput(out);
		if(d != null)
			iw.addIIOWriteProgressListener(new ToolkitWriterListener(d));
		iw.write(null,img,iwParam);
		if(d != null)
		{
			d.checkCancellation();
			d.finish();
		}

		// The converted copy came from the image factory and must be returned to it. The caller's
		// own image is never checked in.
		if(image2 != image) // if they're not the same object, check the new image back in
			ImageUtilities.checkinImage(image2);
	}

	/** {@inheritDoc} */
	public String[] getReadableFileTypes(){ return new String[]{"png","bmp","jpg","jpeg"}; }

	/** {@inheritDoc} */
	public String[] getWriteableFileTypes()
	{
		// BMP is listed as writable only when the Java version reports 1.5 or higher.
		if(SystemConfiguration.getJavaVersion() >= 1.5f)
			return new String[]{"bmp","png","jpg"};
		return new String[]{"png","jpg"};
	}

	/**
	 * Creates a toolkit and sets ImageIO to cache in the temporary directory.
	 */
	public ImageIOToolkit() {
		// These settings are global to ImageIO. Creating any instance, including the shared one,
		// redirects the cache for the whole process.
		ImageIO.setUseCache(true);
		ImageIO.setCacheDirectory(FileManager.getTempDirectory());
	}
}
