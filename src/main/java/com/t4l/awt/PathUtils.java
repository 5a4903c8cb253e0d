/*
 * Keeps shapes in a shared static map as compact byte arrays and rebuilds them on demand.
 * cachePath encodes through _cachePath, uncachePath decodes through _uncachePath and readFloats,
 * and translate and transform decode a cached shape, change it and store the result as a new
 * entry. The format is one winding-rule byte, then for each segment a type byte and its
 * coordinates as four-byte little-endian floats, ended by SERIAL_PATH_END.
 */
package com.t4l.awt;

import com.t4l.util.CollectionFactory;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class PathUtils {
	private static Map cacheMap = CollectionFactory.getHashMap(true);
	/**
	 * Seed for generated keys: each cachePath call with a null key uses it as a decimal string and
	 * then increments it.
	 */
	private static long current = System.currentTimeMillis();

	/**
	 * Round-trip check of the float encoding on a sample value.
	 */
	public static void main(String[] args) {
		float f = 3.1415927f;
		byte[] b = floatToBytes(f);
		float f2 = bytesToFloat(b);
		System.out.println((f == f2) + " f2:" + f2);
		System.exit(0);
	}
	
	/**
	 * Its value lies outside the segment codes 0 to 4, so the decoder cannot take it for a
	 * segment.
	 */
	private final static byte SERIAL_PATH_END = (byte)'a';

	/**
	 * These match the PathIterator segment constants, so the raw type byte written by _cachePath
	 * compares equal to them on reading.
	 */
	private final static byte SEG_MOVETO = 0;
	private final static byte SEG_LINETO = 1;
	private final static byte SEG_QUADTO = 2;
	private final static byte SEG_CUBICTO = 3;
	private final static byte SEG_CLOSE = 4;

	/**
	 * An entry already stored under the same key is replaced.
	 */
	public static Object cachePath(Object key, Shape gp) throws IOException {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		_cachePath(gp, bos);
		bos.close();
		
		if(key == null)
			key = "" + current++;
		cacheMap.put(key, bos.toByteArray());
		
		return(key);
	}

	public static Object translate(Object key, double dx, double dy)
	throws IOException
	{
		return(transform(key, AffineTransform.getTranslateInstance(dx, dy)));
	}

	/**
	 * The original entry stays as it is and a new key is returned. The key must already be cached,
	 * since uncachePath returns null for unknown keys.
	 */
	public static Object transform(Object key, AffineTransform transform)
	throws IOException
	{
		GeneralPath shape = uncachePath(key);
		shape.transform(transform);
		return(cachePath(null, shape));
	}


	
	public static boolean containsKey(Object key)
	{
		return(cacheMap.containsKey(key));
	}

	public static GeneralPath uncachePath(Object key) throws IOException {
		GeneralPath gp;
	
		Object value = cacheMap.get(key);
			
		if(value == null) return(null);
	
		byte[] b = (byte[]) value;
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		gp = _uncachePath(bis);
		bis.close();
	
		return(gp);
	}

	private static void _cachePath(Shape gp, OutputStream os) throws IOException {
		float[] coords = new float[6];
		PathIterator i = gp.getPathIterator(null);
		// Written as a single byte, and read back first by _uncachePath.
		os.write(i.getWindingRule());
		while (!i.isDone()) {
			int seg = i.currentSegment(coords);
			int npoints;
	
			// setup segment type and number of coordinate values
	
			switch (seg) {
				case PathIterator.SEG_CLOSE :
					npoints = 0;
					break;
				case PathIterator.SEG_MOVETO :
				case PathIterator.SEG_LINETO :
					npoints = 1;
					break;
				case PathIterator.SEG_QUADTO :
					npoints = 2;
					break;
				case PathIterator.SEG_CUBICTO :
					npoints = 3;
					break;
				default :
					throw new InternalError("unrecognized path type");
			}
	
			os.write(seg);
	
			int cindex = 0;
	
			// Writes npoints coordinate pairs, for example 3 pairs (24 bytes) after a cubic's type
			// byte and none after a close.
			while (--npoints >= 0) {
				os.write(floatToBytes(coords[cindex++]));
				os.write(floatToBytes(coords[cindex++]));
			}
	
			i.next();
		}
	
		os.write(SERIAL_PATH_END);
	}

	private static GeneralPath _uncachePath(InputStream is) throws IOException {
		GeneralPath ret = new GeneralPath();
		ret.setWindingRule(is.read());
		float[] coords = new float[6];
	
		byte segtype = (byte) is.read();
	
		while (segtype != SERIAL_PATH_END) {
			int npoints;
	
			switch (segtype) {
				case SEG_CLOSE :
					ret.closePath();
					break;
				case SEG_MOVETO :
					readFloats(is, coords, 2);
					ret.moveTo(coords[0], coords[1]);
					break;
				case SEG_LINETO :
					readFloats(is, coords, 2);
					ret.lineTo(coords[0], coords[1]);
					break;
				case SEG_QUADTO :
					readFloats(is, coords, 4);
					ret.quadTo(coords[0], coords[1], coords[2], coords[3]);
					break;
				case SEG_CUBICTO :
					readFloats(is, coords, 6);
					ret.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
					npoints = 3;
					break;
				case SERIAL_PATH_END :
					npoints = -1;
					break;
				// An unknown type byte consumes no coordinates, so the next byte is read as a
				// segment type.
				default :
					break;
			}
	
			if (segtype != SERIAL_PATH_END) {
				segtype = (byte) is.read();
			} else {
				break;
			}
		}
	
		return (ret);
	}

	private static void readFloats(InputStream is, float[] dst, int length) throws IOException {
		byte[] b = new byte[4];
		for (int i = 0; i < length; i++) {
			is.read(b, 0, 4);
			dst[i] = bytesToFloat(b);
		}
	}

	/**
	 * Little-endian: byte i holds bits 8i to 8i+7, so 1.0f (bits 0x3F800000) becomes 00 00 80 3F.
	 */
	public static byte[] floatToBytes(float f) {
		int n = Float.floatToIntBits(f);
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (n >> (i * 8) & 0xff);
		}
		return b;
	}

	public static float bytesToFloat(byte[] b) {
		int n = 0;
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xff stops negative bytes from sign-extending over the higher bits.
			n |= (b[i] & 0xff) << (i * 8);
		}
		return Float.intBitsToFloat(n);
	}
}
