package com.t4l.image;

import com.keypoint.PngEncoder;
import com.t4l.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Write-only PNG toolkit; it lists no readable types and createImage always throws.
 */
public class PngImageToolkit extends BasicRasterImageToolkit
{
	public static final PngImageToolkit instance = new PngImageToolkit();

	String[] writeableTypes = { "png" };
	String[] readableTypes = new String[ 0 ];

	public String[] getWriteableFileTypes() { return writeableTypes; }
	public String[] getReadableFileTypes() { return readableTypes; }

	public Image createImage(InputStream in, String expectedFileType) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Always encodes at the smallest setting; the type and settings arguments are ignored.
	 */
	public void writeImage( BufferedImage image, OutputStream out, String type, Map<String,Object> settings ) throws IOException
	{
		exportPNG( image, out, true );
	}

	/***********
	 * Exports the Paintable object to a PNG image file.
	 * The file is named "Image <ctr>.png", with <ctr> incremented upon every successive use, starting at zero.
	 * If writing the file fails, null is returned.
	 * @param paintable the object to paint into the image
	 */
	public static File exportPNG( Paintable paintable )
	{
		BufferedImage bi = new BufferedImage( paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = bi.createGraphics();
		paintable.paint( g, true );
		g.dispose();

		return exportPNG( bi );
	}

	/**
	 * Static counter shared by all callers, so file names keep increasing across calls and are not
	 * reset.
	 */
	private static int ctr = 0;

	public static File exportPNG( BufferedImage bi )
	{
		try
		{
			// A relative name, so the file is written in the current working directory and an
			// existing file with that name is overwritten.
			File file = new File( "Image " + ctr++ + ".png" );
			exportPNG( bi, file );

			return file;
		}
		catch ( IOException io )
		{
		}

		return null;
	}

	public static File exportPNG( Image image )
	{
		BufferedImage bi = ImageUtilities.createBufferedImage( image );

		return exportPNG( bi );
	}

	public static void exportPNG( BufferedImage bi, File file ) throws IOException
	{
		// The stream is closed only if encoding succeeds; on failure it stays open.
		FileOutputStream out = new FileOutputStream( file );
		exportPNG( bi, out, true );
		out.close();
	}

	public static void exportPNG( BufferedImage bi, OutputStream os, boolean smallest ) throws IOException
	{
		// smallest passes compression 9 to the encoder, otherwise 0; the rows are never filtered.
		int filter = 0;
		int compression = 0;

		if ( smallest )
		{
			filter = PngEncoder.FILTER_NONE;
		}

		if ( smallest )
		{
			compression = 9;
		}

		PngEncoder encoder = new PngEncoder( bi, true, filter, compression );
		byte[] data = encoder.pngEncode();
		os.write( data, 0, data.length );
	}
}
