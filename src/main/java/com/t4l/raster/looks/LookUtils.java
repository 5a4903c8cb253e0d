package com.t4l.raster.looks;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

/**
 * this class is capable of parsing and encoding many aspects of the looks
 * language
 */
public class LookUtils {
	
	/**
	 * convert a geometry (path) to a string
	 * 
	 * @param path
	 *            the path to be encoded
	 * @return an SVG representation of the path
	 */
	public static String encodePath(GeneralPath path) {
		return MiscAWT.toString(path);
	}

	/**
	 * create a path from an SVG representation of said path.
	 * 
	 * @param path
	 *            the path as an SVG string
	 * @return the path it describes
	 */
	public static GeneralPath parsePath(String path) {
		return (GeneralPath) MiscAWT.inputShape(path);
	}

	/**
	 * return a normalized path in which the size of the bounding box is 1x1 and
	 * the location of the flattened path is 0x0
	 * 
	 * @param path
	 *            the path to be normalized
	 * @return a normalized path
	 */
	public static GeneralPath normalizePath(GeneralPath path) {
		
		//
		// define a unity rectange and the path's current rectangle
		//
		
		Rectangle2D newRect = new Rectangle2D.Float(0, 0, 1, 1);
		// A path with zero width or height gives a transform that scales by infinity or NaN.
		Rectangle2D oldRect = MiscAWT.getBounds(path, null, null);
		
		//
		// define a transform to go from old to new
		// now transform the path
		// 

		AffineTransform transform = AffineTransformUtils.createTransform(oldRect, newRect);
		return new GeneralPath(transform.createTransformedShape(path));
		
	}

	/**
	 * convert a color to its webstandards representation
	 * 
	 * @param color
	 *            the color to be encoded
	 * @return the string representation of the color
	 */
	public static String encodeColor(Color color) {

		// get the rgb value of the color
		int rgb = color.getRGB();

		// and string it together
		if (((rgb >> 24) & 0xFF) < 255) {
			// A partly transparent color gets an alpha fraction, e.g. alpha 128 gives 128/255 =
			// 0.5019608; an opaque color omits it.
			return "rgba(" + ((rgb >> 16) & 0xFF) + "," + ((rgb >> 8) & 0xFF) + "," + (rgb & 0xFF) + ","
					+ ((float) ((rgb >> 24) & 0xFF) / 255) + ")";
		} else {
			return "rgb(" + ((rgb >> 16) & 0xFF) + "," + ((rgb >> 8) & 0xFF) + "," + (rgb & 0xFF) + ")";
		}
	}

	/**
	 * convert a webstandard color to java's color
	 * 
	 * @param text
	 *            the string to be parsed
	 * @return the java color the string represents
	 */
	public static Color parseColor(String text) {
		// Everything up to the first '(' is skipped, so "rgb" and "rgba" prefixes are handled
		// alike; with no '(' the whole text is tokenized.
		String content = text.substring(text.indexOf('(') + 1);
		// Commas and parentheses are delimiters and never returned as tokens, so the comma check
		// below never matches.
		StringTokenizer tokenizer = new StringTokenizer(content, ",()");

		// The value -1 marks a component as not yet read; components are filled strictly in red,
		// green, blue order.
		int red = -1;
		int green = -1;
		int blue = -1;
		// Alpha stays 1 until a fourth token is read; a fourth token of exactly 1.0 leaves it
		// reading as unset, so a fifth token would be parsed as alpha too.
		float alpha = 1f;

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			// eat commas
			if (token.equals(","))
				continue;

			// A component token must be a plain integer in 0..255; spaces around it make
			// Integer.parseInt fail, and any failure becomes an IllegalArgumentException naming
			// the text.
			if (red == -1) {
				try {

					int i = Integer.parseInt(token);

					if (i >= 0 && i <= 255) {
						red = i;
						continue;
					}
					
					throw new IllegalArgumentException(
					"The red component should be between 0 and 255.  Illegal value: " + i);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(
					"I couldn't parse the color \"" + text + "\".  When I reached \"" + token
							+ "\" I was expecting to find an integer for the red component of this color.");
				}
			}

			if (green == -1) {
				try {

					int i = Integer.parseInt(token);

					if (i >= 0 && i <= 255) {
						green = i;
						continue;
					}
					
					throw new IllegalArgumentException(
					"The green component should be between 0 and 255.  Illegal value: " + i);
					
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("I couldn't parse the color \"" + text
								+ "\".  When I reached \"" + token
								+ "\" I was expecting to find an integer for the green component of this color.");
				}
			}

			if (blue == -1) {
				try {

					int i = Integer.parseInt(token);

					if (i >= 0 && i <= 255) {
						blue = i;
						continue;
					}
					
					throw new IllegalArgumentException(
					"The blue component should be between 0 and 255.  Illegal value: " + i);
				} catch (NumberFormatException e) {

					throw new IllegalArgumentException("I couldn't parse the color \"" + text
								+ "\".  When I reached \"" + token
								+ "\" I was expecting to find an integer for the blue component of this color.");
				}
			}

			if (alpha == 1f) {

				try {

					float f = Float.parseFloat(token);

					// Alpha must be a fraction in 0..1, unlike the 0..255 integer components.
					if (f < 0 || f > 1) {
						throw new IllegalArgumentException(
						"The alpha component color should be between 0.0 and 1.0.  Illegal value: " + f);
					}

					alpha = f;
					continue;

				} catch (NumberFormatException e) {

					throw new IllegalArgumentException(
					"I couldn't parse the color \"" + text + "\".  When I reached \"" + token
							+ "\" I was expecting to find a fraction for the alpha component of this color.");
				}
			}
		}

		// If fewer than three components were read, -1 reaches the Color constructor, which
		// rejects it; alpha 0.5 becomes (int)127.5 = 127.
		return new Color(red, green, blue, (int)(alpha * 255f));
	}
	
	/**
	 * convert a data URI or URL string to a buffered image. returns null if
	 * the text cannot be understood.
	 * 
	 * @param text
	 *            a data URI or a URL
	 * @return the parsed buffered image
	 */
	public static BufferedImage parseImage(String text) {

		// if the text is inline data then parse the data
		if (text.startsWith("data:")) {
			
			// Any failure while decoding, including a missing ';' or ',', is caught and yields
			// null.
			try {
				try {
					
					// Only the text between ':' and the first ';' is taken as the MIME type, e.g.
					// "image/png" from "data:image/png;base64,...".
					String type = text.substring(text.indexOf(":") + 1, text.indexOf(";"));
					// The payload is everything after the first comma, decoded as Base64.
					String base = text.substring(text.indexOf(",") + 1, text.length());

					byte[] data = Base64.decodeBase64(base.getBytes("UTF-8"));
					return ImageUtilities.createBufferedImage(data, ImageUtilities.convertMimeTypeToFileType(type));
					
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} catch (Exception e) {
				// if we can't understand the data then return it as null
				return null;
			}
		}
		
		// since it is not inline data then treat it as a url
		else {
			try {
				// Only a malformed URL yields null; failures while loading the image are left to
				// createBufferedImage.
				URL url = new URL(text);
				return ImageUtilities.createBufferedImage(url);
			} catch (MalformedURLException e) {
				return null;
			}	
		}
	}

	/**
	 * convert an image to a url string
	 * 
	 * @param image
	 *            the data to be converted to a string
	 * @return a base64 png image as a string
	 */
	public static String encodeImage(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PngImageToolkit.exportPNG(image, out, true);

			// Base64 output is ASCII, so decoding it as UTF-8 gives the same characters.
			String enc = new String(Base64.encodeBase64(out.toByteArray()), "UTF-8");
			return "data:image/png;base64," + enc;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Expects "x, y"; whitespace around each number is trimmed, a missing second value throws, and
	 * tokens after the second are ignored.
	 */
	public static Point2D parsePoint(String text) {

		StringTokenizer tokenizer = new StringTokenizer(text, ",");
		double x = Double.parseDouble(tokenizer.nextToken().trim());
		double y = Double.parseDouble(tokenizer.nextToken().trim());

		return new Point2D.Double(x, y);

	}

	public static String encodePoint(Point2D point) {
		// Produces the "x, y" form that parsePoint reads back.
		return point.getX() + ", " + point.getY();
	}

}
