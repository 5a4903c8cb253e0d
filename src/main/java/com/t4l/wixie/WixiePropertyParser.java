/*
 * Turns DOM "property" elements into a Hashtable of Java values keyed by each element's "key"
 * attribute. parsePoperties walks a NodeList and hands each node to parseProperty, which picks a
 * private helper from the "type" attribute (and, for a few types, the key). The helpers scan text
 * for markers such as "width=" or "point1" and cut each value off at the next space, ')' or ']',
 * so they depend on that spacing. They produce Doubles, Booleans, URLs, transforms, colours,
 * gradient paints, strokes, rectangles or nested tables. applyMemberFilter is separate: it takes a
 * filter name of the kind parseMemberFilter returns and applies it to an image, keeping no state
 * between calls.
 */
package com.t4l.wixie;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ModernStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.GrayScale;
import com.t4l.raster.filters.Sepia;
import com.t4l.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WixiePropertyParser {

	/**
	 * Nodes not named "property" are skipped inside parseProperty, so mixed children are fine. If
	 * two properties share a key, the later one overwrites the earlier. An empty list gives an
	 * empty table.
	 */
	public static Hashtable<String, Object> parsePoperties(NodeList list) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			parseProperty(node, props);
		}
		return props;
	}

	public static void parseProperty(Node node, Hashtable<String, Object> props) {
		if (!node.getNodeName().equals("property"))
			return;
		NamedNodeMap attribs = node.getAttributes();
		Node nodeType = attribs.getNamedItem("type");
		Node nodeKey = attribs.getNamedItem("key");
		String type = nodeType != null ? nodeType.getTextContent() : null;
		String key = nodeKey != null ? nodeKey.getTextContent() : null;
		String nodeValue = node.getTextContent();
		NodeList children = node.getChildNodes();
		int chlen = children.getLength();
		Object value = null;
		// A property that lacks its type attribute, its key attribute or its text is dropped
		// silently.
		if (type == null || key == null || nodeValue == null) {
			return;
		}
		if (type.equals("resource"))
			value = parseResource(nodeValue);
		else if (type.equals("pristineBitmap")) {
			// pristine bitmaps are ignored
		} else if (type.equals("number")) {
			// A number under the key "id" is kept as trimmed text rather than a Double, so "007"
			// stays "007" instead of becoming 7.0.
			if (key.equals("id"))
				value = parseString(nodeValue);
			else
				value = parseNumber(nodeValue);
		} else if (type.equals("boolean"))
			value = parseBoolean(nodeValue);
		else if (type.equals("string")) {
			// For "string" properties, two keys get structured parsers and every other key stays
			// plain trimmed text.
			if (key.equals("transformed member bounds"))
				value = parseRect(nodeValue);
			else if (key.equals("primary format"))
				value = parsePrimaryFormat(nodeValue);
			else
				value = parseString(nodeValue);
		} else if (type.equals("url")) {
			if (nodeValue.indexOf("project://") != -1)
				value = parseString(nodeValue.substring("project://".length()));
			else
				value = parseURL(nodeValue);
		} else if (type.equals("transform"))
			value = parseTransform(nodeValue);
		else if (type.equals("fill") || type.equals("color"))
			value = parseFill(nodeValue);
		else if (type.equals("memberBorder"))
			value = parseMemberBorder(node.getChildNodes());
		else if (type.equals("stroke"))
			value = parseStroke(nodeValue, false);
		else if (type.equals("shape"))
			value = parseShape(nodeValue);
		else if (type.equals("slideshowSettings")) {
			value = parseSlideshowSettings(node.getChildNodes());
		} else if (type.equals("filter")) {
			value = parseMemberFilter(nodeValue);
		} else {
			// Unknown types are only logged, and nothing is stored for them.
			System.err
					.println("WixiePropertyParser >> Unknown Property Type: "
							+ type);
		}
		// Hashtable refuses null values. A malformed URL, a pristine bitmap or a wrong-length
		// primary format therefore leaves any earlier entry under this key as it was.
		if (value != null)
			props.put(key, value);
	}

	/**
	 * Each child element becomes an entry named by its node name, plus a "<name>active" Boolean.
	 * Whitespace text nodes also appear as children, but their trimmed text is empty, so the check
	 * below discards them.
	 */
	private static Hashtable<String, Object> parseSlideshowSettings(
			NodeList list) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			String name = node.getNodeName();
			String nodeValue = node.getTextContent().trim();
			Object value = nodeValue;
			// With no "active" attribute, a setting counts as active.
			Boolean isActive = new Boolean(true);
			NamedNodeMap attribs = null;
			if (node.hasAttributes()) {
				attribs = node.getAttributes();
				Node aNode = attribs.getNamedItem("active");
				if (aNode != null) {
					// new Boolean(String) is true only for "true" in any case; any other text
					// gives false.
					isActive = parseBoolean(aNode.getTextContent());
				}
			}
			if (name.equals("autoAdvance")) {
				value = parseNumber(nodeValue);
			} else if (name.equals("loop")) {
				value = parseBoolean(nodeValue);
			} else if (name.equals("transition")) {
				value = parseString(nodeValue);
			} else if (name.equals("backgroundSound")) {
				// The volume and source attributes are stored with no separator, as
				// "backgroundSoundvolume" and "backgroundSoundsourceURL". They are stored even
				// when the element's own text is empty.
				if (attribs != null) {
					Node volumeNode = attribs.getNamedItem("volume");
					if (volumeNode != null) {
						String v = volumeNode.getTextContent();
						if (v != null) {
							Double volume = parseNumber(v);
							props.put(name + "volume", volume);
						}
					}
					Node urlNode = attribs.getNamedItem("sourceURL");
					if (urlNode != null) {
						String s = urlNode.getTextContent();
						if (s != null) {
							props.put(name + "sourceURL", s);
						}
					}
				}
				if (nodeValue.indexOf("project://") != -1) {
					value = parseString(nodeValue
							.substring("project://".length()));
				} else
					value = parseURL(nodeValue);
			}
			// Empty strings become null, so a blank setting adds neither its value nor its
			// "active" flag.
			if (value instanceof String) {
				value = ((String) value).trim();
				if (((String) value).length() == 0)
					value = null;
			}
			if (value != null) {
				props.put(name + "active", isActive);
				props.put(name, value);
			}
		}
		return props;
	}

	/**
	 * The table must hold x, y, width and height. A missing key makes parseDouble throw. The width
	 * and height are passed in constructor order, not in the order they were read.
	 */
	private static Rectangle2D parseRect(String nodeValue) {
		Hashtable<String, String> t = MiscIO.readTable(nodeValue);
		double x = Double.parseDouble(t.get("x"));
		double y = Double.parseDouble(t.get("y"));
		double h = Double.parseDouble(t.get("height"));
		double w = Double.parseDouble(t.get("width"));
		return new Rectangle2D.Double(x, y, w, h);
	}

	/**
	 * Unlike parseSlideshowSettings, every child, whitespace text nodes included, is stored under
	 * its node name. Names this method does not know keep their raw, untrimmed text.
	 */
	private static Hashtable<String, Object> parseMemberBorder(NodeList list) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			String name = node.getNodeName();
			String nodeValue = node.getTextContent();
			Object value = nodeValue;
			if (name.equals("borderColor")) {
				value = parseFill(nodeValue);
			} else if (name.equals("borderThickness")) {
				value = parseNumber(nodeValue);
			} else if (name.equals("foregroundColor")) {
				value = parseFill(nodeValue);
			} else if (name.equals("tailActive")) {
				value = parseBoolean(nodeValue);
			} else if (name.equals("tailAngle")) {
				value = parseNumber(nodeValue);
			} else if (name.equals("tailDistance")) {
				value = parseNumber(nodeValue);
			}
			props.put(name, value);
		}
		return props;
	}

	/**
	 * Throws NumberFormatException for text that is not a number; leading and trailing whitespace
	 * is accepted.
	 */
	private static Double parseNumber(String nodeValue) {
		return new Double(nodeValue);
	}

	/**
	 * Reads only the width and height children and returns a blank ARGB image of that size. It
	 * returns null unless both values are positive; no pixel data is read.
	 */
	private static BufferedImage parseBitmap(NodeList nodeList) {
		int width = -1;
		int height = -1;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (n.getNodeName().equals("width")) {
				width = Integer.parseInt(n.getTextContent());
			} else if (n.getNodeName().equals("height")) {
				height = Integer.parseInt(n.getTextContent());
			}
		}
		if (width > 0 && height > 0) {
			return new BufferedImage(width, height,
					BufferedImage.TYPE_INT_ARGB);
		}
		return null;
	}

	/**
	 * Unlike parseString, the text is returned untrimmed.
	 */
	private static Object parseResource(String nodeValue) {
		return nodeValue;
	}

	private static Boolean parseBoolean(String nodeValue) {
		return new Boolean(nodeValue);
	}

	private static Object parseString(String nodeValue) {
		return nodeValue.trim();
	}

	/**
	 * A malformed URL yields null, which callers then leave out of their tables.
	 */
	private static URL parseURL(String nodeValue) {
		try {
			return new URL(nodeValue);
		} catch (MalformedURLException e) {
		}
		return null;
	}

	/**
	 * If the text embeds "transform=[...]", only the bracketed part up to the first ']' is kept.
	 */
	private static AffineTransform parseTransform(String nodeValue) {
		if (nodeValue.indexOf("transform=") != -1) {
			String ps = nodeValue.substring(nodeValue.indexOf("transform=")
					+ "transform=".length());
			ps = ps.substring(0, ps.indexOf(']') + 1).trim();
			nodeValue = ps;
		}
		// The first and last characters are taken to be brackets. Values must be separated by
		// single spaces: a double space adds an empty token, so the count is not 6 and null is
		// returned.
		String t = nodeValue.substring(1, nodeValue.length() - 1);
		String[] vals = t.split(" ");
		if (vals.length != 6)
			return null;
		double[] v = new double[6];
		for (int i = 0; i < 6; i++) {
			v[i] = Double.parseDouble(vals[i]);
		}
		// The text lists the 2x2 matrix row by row and then the translation. For "[2 0.5 0 1 10
		// 20]", m00=2, m01=0.5, m10=0, m11=1, and the translation is (10,20).
		return new AffineTransform(v[0], v[2], v[1], v[3], v[4], v[5]);
	}

	/**
	 * Unpacks a colour packed as 0xAARRGGBB. For 0xFF336699, alpha is 255, red 51, green 102 and
	 * blue 153. When includeAlpha is false, the alpha byte is ignored and the colour is opaque.
	 */
	public static Color parseColor(long c, boolean includeAlpha) {
		int a = (int) ((c >> 24) & 0xFF);
		int r = (int) ((c >> 16) & 0xFF);
		int g = (int) ((c >> 8) & 0xFF);
		int b = (int) ((c >> 0) & 0xFF);
		if (includeAlpha)
			return new Color(r, g, b, a);
		return new Color(r, g, b);
	}

	/**
	 * The resource form assumes the text begins with resource=" and ends with a quote, so
	 * resource="wood.png" yields wood.png.
	 */
	private static Object parseFill(String nodeValue) {
		if (nodeValue.indexOf("resource=") != -1)
			return parseString(nodeValue.substring("resource=\"".length(),
					nodeValue.length() - 1));
		// Text with no "type=" is either an rgb()/rgba() colour or is returned as a raw String;
		// text with "type=" is a gradient.
		if (nodeValue.indexOf("type=") == -1) {
			if (nodeValue.indexOf("rgb(") != -1
					|| nodeValue.indexOf("rgba(") != -1) {
				// The components lie between the first '(' and the final character.
				// Integer.parseInt does not trim, so the red, green and blue values must have no
				// spaces around them.
				String rgb = nodeValue.substring(
						nodeValue.indexOf("(") + 1, nodeValue
								.length() - 1);
				String[] v = rgb.split(",");
				if (v.length != 3 && v.length != 4)
					return null;
				int r = Integer.parseInt(v[0]);
				int g = Integer.parseInt(v[1]);
				int b = Integer.parseInt(v[2]);
				float a = 0.0f;
				if (v.length == 3)
					return new Color(r, g, b);
				a = Float.parseFloat(v[3]);
				// Alpha is a fraction scaled to 0-255 and rounded, so 0.5 gives (int)(127.5+0.5) =
				// 128.
				return new Color(r, g, b, (int)(a*255.0f + 0.5));
			}
			return nodeValue;
		}
		return parseGradient(nodeValue);
	}

	private static Object parseGradient(String nodeValue) {
		Paint paint = null;
		// The gradient type is the first word after the first '=' and must be followed by a space.
		// Keywords are then searched in a lower-cased copy of the whole text.
		String s = nodeValue.substring(nodeValue.indexOf("=") + 1).trim();
		String type = s.substring(0, s.indexOf(" ")).toLowerCase();
		s = nodeValue.toLowerCase();
		if (type.equals("circular")) {
			String ps = s.substring(s.indexOf("point1") + "point1".length());
			ps = ps.substring(ps.indexOf("=") + "=".length());
			ps = ps.substring(0, ps.indexOf(')') + 1).trim();
			Point2D p1 = XMLUtils.parsePoint(ps);
			ps = s.substring(s.indexOf("point2") + "point2".length());
			ps = ps.substring(ps.indexOf("=") + "=".length());
			ps = ps.substring(0, ps.indexOf(')') + 1).trim();
			Point2D p2 = XMLUtils.parsePoint(ps);
			// The second point is moved to the midpoint between the two points: p1 (0,0) and p2
			// (100,50) give p2 (50,25).
			double dx = (p2.getX() - p1.getX()) * 0.5;
			double dy = (p2.getY() - p1.getY()) * 0.5;
			p2.setLocation(p1.getX() + dx, p1.getY() + dy);
			XMLUtils.GradientStops gs = XMLUtils.parseGradientStops(s);
			AffineTransform t = new AffineTransform();
			// Points that nearly coincide are moved 0.5 apart on each axis so the gradient has a
			// non-zero extent.
			if (p1.distance(p2) < 0.001) {
				p2.setLocation(p2.getX() + 0.5, p2.getY() + 0.5);
			}
			paint = new CircularGradientPaintExt(p1, p2, gs.c, gs.i, t);
		} else if (type.equals("radial")) {
			String rs = s.substring(s.indexOf("bounds") + "bounds".length());
			rs = rs.substring(rs.indexOf("=") + "=".length());
			// The bounds text runs up to the word "offset", so "offset" must follow the bounds.
			rs = rs.substring(0, rs.indexOf("offset")).trim();
			Rectangle2D r = parseRect(rs);
			XMLUtils.GradientStops gs = XMLUtils.parseGradientStops(s);
			AffineTransform t = new AffineTransform();
			paint = new RadialGradientPaintExt(r, gs.c, gs.i, t);
		} else if (type.equals("angular")) {
			String ps = s.substring(s.indexOf("point1") + "point1".length());
			ps = ps.substring(ps.indexOf("=") + "=".length());
			ps = ps.substring(0, ps.indexOf(')') + 1).trim();
			Point2D p1 = XMLUtils.parsePoint(ps);
			ps = s.substring(s.indexOf("point2") + "point2".length());
			ps = ps.substring(ps.indexOf("=") + "=".length());
			ps = ps.substring(0, ps.indexOf(')') + 1).trim();
			Point2D p2 = XMLUtils.parsePoint(ps);
			String as = s.substring(s.indexOf("angle") + "angle".length());
			as = as.substring(as.indexOf("=") + "=".length()).trim();
			as = as.substring(0, as.indexOf(' ')).trim();
			float angle = Float.parseFloat(as);
			XMLUtils.GradientStops gs = XMLUtils.parseGradientStops(s);
			AffineTransform t = new AffineTransform();
			if (p1.distance(p2) < 0.001) {
				p2.setLocation(p2.getX() + 0.5, p2.getY() + 0.5);
			}
			paint = new AngularGradientPaint(p1, p2, gs.c, gs.i, t);
		} else if (type.equals("linear")) {
			String ps = s.substring(s.indexOf("point1") + "point1".length());
			ps = ps.substring(ps.indexOf("=") + "=".length());
			ps = ps.substring(0, ps.indexOf(')') + 1).trim();
			Point2D p1 = XMLUtils.parsePoint(ps);
			ps = s.substring(s.indexOf("point2") + "point2".length());
			ps = ps.substring(ps.indexOf("=") + "=".length());
			ps = ps.substring(0, ps.indexOf(')') + 1).trim();
			Point2D p2 = XMLUtils.parsePoint(ps);
			boolean cyclic = false;
			// The cyclic value is cut at the first space, so it is read only when a space follows
			// it. Any value other than "true" leaves the gradient non-cyclic.
			if (s.indexOf("cyclic") != -1) {
				String bs = s.substring(s.indexOf("cyclic")
						+ "cyclic".length());
				bs = bs.substring(bs.indexOf("=") + "=".length()).trim();
				bs = bs.substring(0, bs.indexOf(' ') + 1).trim();
				cyclic = bs.trim().toLowerCase().equals("true");
			}
			XMLUtils.GradientStops gs = XMLUtils.parseGradientStops(s);
			AffineTransform t = new AffineTransform();
			if (p1.distance(p2) < 0.001) {
				p2.setLocation(p2.getX() + 0.5, p2.getY() + 0.5);
			}
			paint = new GradientPaintExt(p1, p2, gs.i, gs.c, cyclic, t);
		} else {
			// This exception is not caught in parseProperty, so an unknown gradient type stops the
			// whole property parse.
			throw new IllegalArgumentException("Unable to parse the gradient."
					+ "  The type should be the first value defined, and \""
					+ type + "\" is not a recognized gradient type.");
		}
		return paint;
	}

	private static Object parseShape(String nodeValue) {
		return MiscAWT.inputShape(nodeValue);
	}

	/**
	 * Keyword search here is case-sensitive and works on the raw text. The width comes from the
	 * first occurrence of "width". "arrow" is checked before "modern" and "wave", so it takes
	 * precedence.
	 */
	private static Object parseStroke(String nodeValue, boolean inner) {
		String fs = nodeValue.substring(nodeValue.indexOf("width")
				+ "width".length());
		fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
		fs = fs.substring(0, fs.indexOf(' ')).trim();
		float width = Float.parseFloat(fs);
		if (nodeValue.indexOf("arrow") != -1 && !inner) {
			fs = nodeValue.substring(nodeValue.indexOf("arrowwidth")
					+ "arrowwidth".length());
			fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
			if (fs.indexOf(' ') != -1)
				fs = fs.substring(0, fs.indexOf(' ')).trim();
			float arrowwidth = Float.parseFloat(fs);
			fs = nodeValue.substring(nodeValue.indexOf("arrowtype")
					+ "arrowtype".length());
			fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
			if (fs.indexOf(' ') != -1)
				fs = fs.substring(0, fs.indexOf(' ')).trim();
			int arrowtype = Integer.parseInt(fs);
			// The recursive call with inner=true skips the arrow branch and builds the stroke from
			// the same text, so it cannot recurse again.
			Stroke innerStroke = (Stroke)parseStroke(nodeValue, true);
			if(innerStroke != null)
				return new ArrowStroke(arrowtype, innerStroke);
			return new ArrowStroke(arrowwidth, arrowtype);
		} else if (nodeValue.indexOf("modern") != -1) {
			fs = nodeValue.substring(nodeValue.indexOf("angle")
					+ "angle".length());
			fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
			if (fs.indexOf(' ') != -1)
				fs = fs.substring(0, fs.indexOf(' ')).trim();
			float angle = Float.parseFloat(fs);
			return new ModernStroke(width, angle);
		} else if (nodeValue.indexOf("wave") != -1) {
			fs = nodeValue.substring(nodeValue.indexOf("length")
					+ "length".length());
			fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
			if (fs.indexOf(' ') != -1)
				fs = fs.substring(0, fs.indexOf(' ')).trim();
			float length = Float.parseFloat(fs);
			fs = nodeValue.substring(nodeValue.indexOf("amplitude")
					+ "amplitude".length());
			fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
			if (fs.indexOf(' ') != -1)
				fs = fs.substring(0, fs.indexOf(' ')).trim();
			float amplitude = Float.parseFloat(fs);
			return new WaveStroke(width, length, amplitude);
		}
		// Plain strokes need "cap" and "join" values followed by a space, or the substring call
		// throws. Unrecognised names fall back to butt caps and miter joins.
		fs = nodeValue
				.substring(nodeValue.indexOf("cap") + "cap".length());
		fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
		fs = fs.substring(0, fs.indexOf(' ')).trim();
		String capString = fs;
		int cap = BasicStroke.CAP_BUTT;
		if (capString.equals("round"))
			cap = BasicStroke.CAP_ROUND;
		if (capString.equals("square"))
			cap = BasicStroke.CAP_SQUARE;
		fs = nodeValue.substring(nodeValue.indexOf("join")
				+ "join".length());
		fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
		fs = fs.substring(0, fs.indexOf(' ')).trim();
		String joinString = fs;
		int join = BasicStroke.JOIN_MITER;
		if (joinString.equals("bevel"))
			join = BasicStroke.JOIN_BEVEL;
		if (joinString.equals("round"))
			join = BasicStroke.JOIN_ROUND;
		fs = nodeValue.substring(nodeValue.indexOf("limit")
				+ "limit".length());
		fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
		if (fs.indexOf(' ') != -1)
			fs = fs.substring(0, fs.indexOf(' ')).trim();
		// A miter limit of "nan" is replaced by 10.0, BasicStroke's default.
		float miterLimit = 10.0f;
		if (!fs.equalsIgnoreCase("nan")) {
			miterLimit = Float.parseFloat(fs);
		}
		// A dash pattern is read from the first '[' up to, but not including, the first ']',
		// together with the "phase" value.
		if (nodeValue.indexOf("dash") != -1) {
			fs = nodeValue.substring(nodeValue.indexOf("phase")
					+ "phase".length());
			fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
			fs = fs.substring(0, fs.indexOf(' ')).trim();
			float dashPhase = Float.parseFloat(fs);
			float[] array = XMLUtils.parseFloatArray(nodeValue
					.substring(nodeValue.indexOf('['), nodeValue.indexOf(']')));
			return new BasicStroke(width, cap, join, miterLimit, array,
					dashPhase);
		}
		return new BasicStroke(width, cap, join, miterLimit);
	}

	/**
	 * Expects seven comma-separated fields: font name, size, packed RGB colour, bold, italic,
	 * underline and alignment. Any other count returns null, and parseProperty then stores
	 * nothing. For example, "Arial, 12, 16711680, true, false, false, center" gives red, bold and
	 * alignment 1.
	 */
	private static Hashtable<String, Object> parsePrimaryFormat(String nodeValue) {
		Hashtable<String, Object> format = new Hashtable<String, Object>();
		String[] pf = nodeValue.split(",");
		if (pf.length != 7)
			return null;
		for (int i = 0; i < pf.length; i++) {
			pf[i] = pf[i].trim();
		}
		Font f = FontUtilities.findFont(pf[0]);
		try {
			// If the size is not an integer, the font found by name keeps its own size, and that
			// size is also stored under "size".
			f = f.deriveFont((float) Integer.parseInt(pf[1]));
		} catch (Exception e) {
		}
		format.put("font", f);
		format.put("name", f.getFamily());
		try {
			format.put("size", parseNumber(pf[1]));
		} catch (Exception e) {
			format.put("size", new Double(f.getSize()));
		}
		try {
			format.put("color", parseColor(Long.parseLong(pf[2]), false));
		} catch (Exception e) {
			format.put("color", Color.black);
		}
		try {
			format.put("bold", new Boolean(Boolean.parseBoolean(pf[3])));
		} catch (Exception e) {
			format.put("bold", Boolean.FALSE);
		}
		try {
			format.put("italic", new Boolean(Boolean.parseBoolean(pf[4])));
		} catch (Exception e) {
			format.put("italic", Boolean.FALSE);
		}
		try {
			format.put("underline", new Boolean(Boolean.parseBoolean(pf[5])));
		} catch (Exception e) {
			format.put("underline", Boolean.FALSE);
		}
		// Alignment codes are 1 for center, 2 for right and 3 for justify. Any other text leaves
		// 0.
		int l = 0;
		try {
			if ("right".equalsIgnoreCase(pf[6])) {
				l = 2;
			} else if ("center".equalsIgnoreCase(pf[6])) {
				l = 1;
			} else if ("justify".equalsIgnoreCase(pf[6])) {
				l = 3;
			}
			format.put("alignment", l);
		} catch (Exception e) {
			format.put("alignment", l);
		}
		return format;
	}

	/**
	 * Returns only the filter name, taken from after "name=" up to the next space.
	 */
	private static Object parseMemberFilter(String nodeValue) {
		String name = nodeValue.substring(nodeValue.indexOf("name=")
				+ "name=".length());
		name = name.substring(0, name.indexOf(' ') + 1).trim();
		String simpleAdjust = nodeValue.substring(nodeValue
				.indexOf("simpleAdjust=")
				+ "simpleAdjust=".length());
		simpleAdjust = simpleAdjust.trim();
		return name;
	}

	/**
	 * Returns the same image reference it was given. A name that matches no filter leaves the
	 * image untouched.
	 */
	public static BufferedImage applyMemberFilter(BufferedImage image,
			String name) {
		if (name.equals("grayscale.filter")) {
			GrayScale filter = new GrayScale();
			filter.filterSource(image);
		} else if (name.equals("sepia.filter")) {
			Sepia filter = new Sepia();
			filter.filterSource(image);
		} else if (name.equals("cameo.filter")) {
			int w;
			int h;
			// The cameo filter keeps a copy of the original, clears the image, fills a black oval
			// spanning the full size, then draws the copy with SrcIn. The picture survives only
			// inside the oval, and the corners stay cleared.
			BufferedImage bi = ImageUtilities.copy(image);
			w = bi.getWidth();
			h = bi.getHeight();
			Graphics2D g2 = image.createGraphics();
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, w, h);
			g2.setComposite(AlphaComposite.Src);
			g2.setColor(Color.BLACK);
			g2.fillOval(0, 0, w, h);
			g2.setComposite(AlphaComposite.SrcIn);
			g2.drawImage(bi, 0, 0, w, h, null);
			g2.dispose();
			ImageUtilities.checkinImage(bi);
		}
		return image;
	}
}
