/*
 * Converts a fixed set of AWT, Swing, media and application value types to text for XML storage,
 * and back again. There are two encodings. encode(Object, ResourceManager) builds an older element
 * string whose tag names the type. encode(XMLStreamWriter, ...) writes an element whose "type"
 * attribute names it. Both decode paths end in decodeNode(String, String, ...), which dispatches
 * on the type name and uses the parsers and describe methods kept here in matching pairs. Images,
 * audio, documents and point sets are not inlined: the encoders give a writer to the
 * ResourceManager and store only the returned resource name, and the decoders look that name up in
 * a resources map from the caller.
 */
package com.t4l.xml;

import com.google.common.collect.Maps;
import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.TechnicalException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Guides;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ModernStroke;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.awt.WaveStroke;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.math.UnitConversion;
import com.t4l.net.ExtendedURL;
import com.t4l.net.URLResource;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.qt.QTMiddleMan;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.raster.looks.Look;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.tree.DocumentAttributes;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLDocument;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.codehaus.stax2.evt.XMLEventFactory2;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This is a collection of utility methods for dealing with XML.
 */
public class XMLUtils {

    /**
     * Cached by getXMLEventFactory on first use and then reused by createAttribute; it stays null
     * until that first call.
     */
    private static XMLEventFactory2 eventFactory;

    /**
     * Returns a string representation of a color.
     */
    public static String describeColor(Color c) {
        // getRGB packs the color as 0xAARRGGBB, so shifting by 24, 16 and 8 and masking with 0xFF
        // gives alpha, red and green, and the low byte is blue.
        int i = c.getRGB();
        // Only a partly transparent color gets the rgba form. For example new Color(0, 128, 255,
        // 51) gives "rgba(0,128,255,0.2)" because 51/255 is 0.2, while an opaque color gives
        // "rgb(0,128,255)".
        if ((i >> 24 & 0xFF) < 255) {
            return "rgba(" + ((i >> 16) & 0xFF) + "," +
                    ((i >> 8) & 0xFF) + "," +
                    (i & 0xFF) + "," + ((float) (i >> 24 & 0xFF)) / 255f + ")";
        }
        return "rgb(" + ((i >> 16) & 0xFF) + "," +
                ((i >> 8) & 0xFF) + "," + (i & 0xFF) + ")";
    }

    /**
     * Parses a color in the rgb() or rgba() format.
     *
     * @throws java.lang.NumberFormatException if a number could not
     *                                         be parsed
     */
    public static Color parseColor(String s) throws NumberFormatException {
        // *** Strip everything up to the left paren
        String components = s.substring(s.indexOf('(') + 1);
        // Commas and parentheses are delimiters and are not returned as tokens, so
        // "rgba(10,20,30,0.5)" yields "10", "20", "30" and "0.5". Spaces are not delimiters, so a
        // token such as " 20" fails Integer.parseInt and is reported as an
        // IllegalArgumentException. Without any '(' the substring keeps the whole input, so
        // "10,20,30" also parses.
        StringTokenizer t = new StringTokenizer(components, ",()");
        // -1 marks a component not yet read; each token fills the first slot still unset, in the
        // order red, green, blue, alpha.
        int red = -1;
        int green = -1;
        int blue = -1;
        // Alpha starts fully opaque, so a three-value rgb() string yields an opaque color.
        float alpha = 1.0f;
        String token;
        while (t.hasMoreTokens()) {
            token = t.nextToken();
            if (token.equals(","))
                continue;
            if (red == -1) {
                // *** Parse the red component
                try {
                    // A token that is not an integer is rethrown as IllegalArgumentException
                    // naming the whole input, and a value outside 0..255 is rejected by the range
                    // check in the same way; the green and blue blocks below repeat this pattern.
                    int i = Integer.parseInt(token);
                    if (i < 0 || i > 255) {
                        throw new IllegalArgumentException("The red " +
                                "component should be between 0 and 255.  " +
                                "Illegal value: " + i);
                    }
                    red = i;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("I couldn't " +
                            "parse the color \"" + s + "\".  When I " +
                            "reached \"" + token + "\" I was expecting " +
                            "to find an integer for the red " +
                            "component of this color.");
                }
                continue;
            }
            if (green == -1) {
                // *** Parse the green component
                try {
                    int i = Integer.parseInt(token);
                    if (i < 0 || i > 255) {
                        throw new IllegalArgumentException("The green " +
                                "component should be between 0 and 255.  " +
                                "Illegal value: " + i);
                    }
                    green = i;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("I couldn't " +
                            "parse the color \"" + s + "\".  When I " +
                            "reached \"" + token + "\" I was expecting " +
                            "to find an integer for the green " +
                            "component of this color.");
                }
                continue;
            }
            if (blue == -1) {
                // *** Parse the blue component
                try {
                    int i = Integer.parseInt(token);
                    if (i < 0 || i > 255) {
                        throw new IllegalArgumentException("The blue " +
                                "component should be between 0 and 255.  " +
                                "Illegal value: " + i);
                    }
                    blue = i;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("I couldn't " +
                            "parse the color \"" + s + "\".  When I " +
                            "reached \"" + token + "\" I was expecting " +
                            "to find an integer for the blue " +
                            "component of this color.");
                }
                continue;
            }
            if (alpha == 1.0f) {
                // *** Parse the alpha component
                try {
                    // Alpha is read as a fraction from 0.0 to 1.0, unlike the 0 to 255 integers
                    // used for red, green and blue.
                    float f = Float.parseFloat(token);
                    if (f < 0 || f > 1.0) {
                        throw new IllegalArgumentException("The alpha " +
                                "component color should be between 0.0 and " +
                                "1.0.  Illegal value: " + f);
                    }
                    alpha = f;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("I " +
                            "couldn't parse the color \"" + s + "\".  " +
                            "When I reached \"" + token + "\" I was " +
                            "expecting to find a fraction for the alpha " +
                            "component of " + "this color.");
                }
                continue;
            }
        }
        // If fewer than three integers were found, a component is still -1 and the Color
        // constructor throws IllegalArgumentException. Alpha is scaled back to 0..255 by
        // truncation, so 0.5 becomes (int) 127.5, which is 127.
        return new Color(red, green, blue, (int) ((255 * alpha)));
    }

    /**
     * Reads the "x=# y=# width=# height=#" text that describeRectangle writes, through the
     * key/value table built by MiscIO.readTable. A missing key gives a null string, which
     * Double.parseDouble rejects with a NullPointerException.
     */
    private static Rectangle2D parseRectangle(String s)
            throws NumberFormatException {
        Hashtable t = MiscIO.readTable(s);
        double x = Double.parseDouble((String) t.get("x"));
        double y = Double.parseDouble((String) t.get("y"));
        double h = Double.parseDouble((String) t.get("height"));
        double w = Double.parseDouble((String) t.get("width"));
        return new Rectangle2D.Double(x, y, w, h);
    }

    /**
     * Reads the text that describeInsets writes. Each value is parsed as a double and rounded
     * half-up to an int by adding 0.5 and truncating, so "left=2.6" becomes 3 and "left=2.4"
     * becomes 2.
     */
    private static Insets parseInsets(String s)
            throws NumberFormatException {
        Hashtable t = MiscIO.readTable(s);
        int left = (int) (0.5 + Double.parseDouble((String) t.get("left")));
        int right = (int) (0.5 + Double.parseDouble((String) t.get("right")));
        int top = (int) (0.5 + Double.parseDouble((String) t.get("top")));
        int bottom = (int) (0.5 + Double.parseDouble((String) t.get("bottom")));
        // The Insets constructor takes top, left, bottom, right, which differs from the left, top,
        // right, bottom order of the text.
        return new Insets(top, left, bottom, right);
    }

    /**
     * Describes a rectangle's bounds.
     */
    public static String describeRectangle(Rectangle2D r) {
        // Writes the same keys that parseRectangle reads, with the doubles printed by Java, for
        // example "x=0.0 y=0.0 width=10.0 height=5.0".
        return "x=" + r.getX() + " y=" + r.getY() +
                " width=" + r.getWidth() + " height=" + r.getHeight();
    }

    /**
     * Describes a insets in the format "left=# top=# right=# bottom=#"
     */
    public static String describeInsets(Insets insets) {
        // The keys match parseInsets. The values are the int fields, so they read back unchanged.
        return "left=" + insets.left + " top=" + insets.top +
                " right=" + insets.right + " bottom=" + insets.bottom;
    }

    /**
     * Parsing gradient stops returns an object of this type.
     */
    public static class GradientStops {

        /**
         * The intervals between stops; it length should be one less that
         * the colors' length
         */
        public float[] i;

        /**
         * The colors series in the gradient stops
         */
        public Color[] c;

        /**
         * Creates a stops instance using the supplied intervals, and colors.
         */
        public GradientStops(float[] i, Color[] c) {
            // The arrays are stored as given and the fields are public, so this holder and whoever
            // built the arrays share the same arrays.
            this.i = i;
            this.c = c;
        }
    }

    /**
     * Parses gradient stops in the format "offset=#% color=rgb(...)".
     *
     * @throws java.lang.NumberFormatException if parsing failed
     */
    public static GradientStops parseGradientStops(String s)
            throws NumberFormatException {
        // temp is consumed from the left. Each pass drops everything through the next "offset",
        // reads the number up to "%", then drops everything through "color" and "=" and keeps the
        // text up to the first ')' as the color. For example "offset=0% color=rgb(255,0,0)
        // offset=50% color=rgb(0,0,255)" gives the pairs (0.0, red) and (0.5, blue).
        String temp = s;
        // *** Parse the values
        @SuppressWarnings("unchecked")
        Vector<Object[]> values = new Vector<Object[]>();
        float last = -1;
        while (temp.indexOf("offset") != -1) {
            temp = temp.substring(temp.indexOf("offset") +
                    "offset".length());
            temp = temp.substring(temp.indexOf("=") +
                    "=".length());
            String f = temp.substring(0, temp.indexOf("%")).trim();
            // The percentage becomes a fraction, so "50" becomes 0.5.
            float offset = Float.parseFloat(f) / 100.0f;
            last = Math.max(last, offset);
            temp = temp.substring(temp.indexOf("color") +
                    "color".length());
            temp = temp.substring(temp.indexOf("=") +
                    "=".length());
            // The color runs to the first ')', so rgb(...) and rgba(...) are both taken whole. The
            // loop ends when no "offset" is left in temp.
            String c = temp.substring(0, temp.indexOf(")") + 1).trim();
            Color color = parseColor(c);
            values.add(new Object[]{new Float(offset), color});
        }
        Object[][] valueTab = values.toArray(new Object[values.size()][]);
        // Stops are sorted by offset. The comparator multiplies each difference by 10000 and
        // truncates, so offsets closer than 0.0001 compare as equal and keep their parsed order,
        // because Arrays.sort on objects is stable.
        Arrays.sort(valueTab, new Comparator<Object[]>() {

            public int compare(Object[] a, Object[] b) {
                float l1 = (Float) a[0];
                float l2 = (Float) b[0];
                return (int) (10000 * (l1 - l2));
            }


        });
        // At least one stop is required: with none, valueTab.length - 1 is -1 and the allocation
        // throws NegativeArraySizeException. Each interval is the gap between neighbouring sorted
        // offsets, so the example above yields i = {0.5} and c = {red, blue}.
        float[] i = new float[valueTab.length - 1];
        Color[] c = new Color[valueTab.length];
        for (int counter = 0; counter < valueTab.length; counter++) {
            c[counter] = (Color) valueTab[counter][1];
            if (counter > 0) {
                // *** Save the distance
                float f1 = (Float) valueTab[counter - 1][0];
                float f2 = (Float) valueTab[counter][0];
                i[counter - 1] = f2 - f1;
            }
        }
        return new GradientStops(i, c);
    }

    /**
     * @throws java.lang.NullPointerException if either argument is null
     */
    public static String describeGradientStops(Color[] c, float[] i) {
        if (i == null)
            throw new NullPointerException("The intervals array is null");
        if (c == null)
            throw new NullPointerException("The colors array is null");
        // *** Find the total
        float total = 0;
        // Offsets are rebuilt from the intervals as running sums divided by their total, so the
        // first stop is always 0% and the last is 100%, whatever scale the intervals use. For
        // example i = {1, 3} with three colors gives 0%, 25.0% and 100.0%.
        for (int counter = 0; counter < i.length; counter++) {
            total += i[counter];
        }
        String s = "";
        float last = 0f;
        for (int counter = 0; counter < c.length; counter++) {
            if (counter == 0) {
                s +=
                        "offset=0% color=" + describeColor(c[0]);
            } else {
                last += i[counter - 1];
                // c must hold one more entry than i, because each color after the first reads the
                // interval before it. A single color with no intervals gives just "offset=0%
                // color=...".
                s += " offset=" + ((last / total) * 100) + "% color=" +
                        describeColor(c[counter]);
            }
        }
        return s;
    }

    /**
     * Encodes a string in quotation marks, escaping quotation marks,
     * backslashes and special characters.
     */
    public static String encodeString(String s) {
        StringBuffer sb = new StringBuffer();

        // *** Parse through each character
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                // *** Escape the characters
                sb.append("\\\"");
            } else if (ch == '\\') {
                // *** Escape the characters
                sb.append("\\\\");
            } else {
                int k = (int) ch;
                // *** Escape characters above 255 and XML-sensitive characters using unicode
                if ((k >= 256) || ch == '<' || ch == '>' ||
                        ch == '\n' || ch == '\r' || ch == '&') {
                    // Integer.toString(k, 16) drops leading zeros, so '<' gives "3c", which the
                    // loop pads to "003c". Characters at 256 or above need no more than four
                    // digits.
                    sb.append("\\u");

                    // *** Format the hex value as four digits
                    String hex = Integer.toString(k, 16);

                    // *** Pad this out with zeros
                    while (hex.length() < 4)
                        hex = "0" + hex;
                    sb.append(hex);
                } else {
                    // *** Simply append this character
                    sb.append(ch);
                }
            }
        }
        return "\"" + sb.toString() + "\"";
    }

    /**
     * This method returns the key attribute of a node.
     */
    public static String getKey(Element node) {
        // DOM getAttribute returns an empty string, not null, when the element has no "key"
        // attribute.
        return node.getAttribute("key");
    }

    /**
     * Writes the document of the specified node to an output stream
     * with the correct formatting for printing.
     */
    public static void println(PrintStream out, Node node, String offset) {
        // The whole document that owns the node is serialized, not just the node itself. Xerces'
        // XMLSerializer writes it indented as UTF-8 to the given stream.
        try {
            org.w3c.dom.Document doc;
            // A Document node has no owner document, because DOM getOwnerDocument returns null for
            // it, so it is used directly.
            if (node.getNodeType() == Node.DOCUMENT_NODE) {
                doc = (org.w3c.dom.Document) node;
            } else {
                doc = node.getOwnerDocument();
            }
            StringWriter sw = new StringWriter();
            // *** Set the output format
            OutputFormat format = new OutputFormat(doc, "UTF-8", true);
            XMLSerializer serializer = new XMLSerializer(new
                    OutputStreamWriter(out), format);
            // An IOException is printed to standard error and not rethrown.
            serializer.serialize(doc);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will parse a point.
     *
     * @throws java.lang.NumberFormatException if the Point2D could not
     *                                         be parsed
     */
    public static Point2D parsePoint(String s)
            throws NumberFormatException {
        // Two formats are accepted. Text without an "x" is the "(1.0,2.0)" form that
        // encode(Object, ...) writes, split on parentheses, commas and spaces, and only its first
        // two tokens are used. Text with an "x" is the "x = 1.0 y = 2.0" form that the stream
        // encoder writes, read as a key/value table.
        if (s.indexOf("x") == -1) {
            // *** Use the old method
            StringTokenizer t = new StringTokenizer(s, "(), ");
            return new Point2D.Double(
                    Double.parseDouble(t.nextToken()),
                    Double.parseDouble(t.nextToken()));
        }
        Hashtable t = MiscIO.readTable(s);
        double x = Double.parseDouble((String) t.get("x"));
        double y = Double.parseDouble((String) t.get("y"));
        return new Point2D.Double(x, y);
    }

    /**
     * Decodes escaped quotation marks, backslashes and unicode sequences.
     * This method is the opposite of the encodeString method.
     * If there is no starting quotation mark, the existing string is returned.
     */
    public static String decodeString(String s) {
        // Whitespace is trimmed before the check for an opening quote. Input that does not start
        // with a quote is returned exactly as given, untrimmed.
        String objectData = s.trim();
        if (objectData.length() > 0 && objectData.charAt(0) == '"') {
            // in becomes true at the opening quote. The next unescaped quote ends decoding and
            // anything after it is ignored, so "ab" followed by tail text yields ab.
            boolean in = false;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < objectData.length(); i++) {
                char c = objectData.charAt(i);
                if (c == '"') {
                    if (in) {
                        return sb.toString();
                    } else {
                        in = true;
                    }
                } else if (c == '\\' && i != objectData.length() - 1) {
                    // *** Check to see if the next character needs to be
                    //     escaped
                    char next = objectData.charAt(i + 1);
                    // An escaped quote or backslash is appended without its backslash, and the
                    // extra i++ skips the escaped character so the loop does not read it again.
                    if (next == '"') {
                        sb.append('"');
                        i++;
                    } else if (next == '\\') {
                        sb.append('\\');
                        i++;
                    } else if (next == 'u') {
                        // *** Attempt to parse the unicode sequence
                        try {
                            // A unicode escape needs exactly four hex digits at i+2 to i+5; for
                            // example 003c gives '<'. i += 5 plus the loop's i++ moves past all
                            // six characters. If the digits are missing or not hex, the catch
                            // keeps the backslash, and the 'u' and the digits are then copied as
                            // plain characters.
                            int code = Integer.parseInt(objectData.substring(i +
                                    2, i + 6), 16);
                            char ch = (char) code;
                            sb.append(ch);
                            i += 5;
                        } catch (Exception e) {
                            sb.append(c);
                        }
                    } else {
                        // Any other escape keeps both characters. The backslash is appended here,
                        // and because i is not advanced, the next pass appends the following
                        // character, so backslash-n stays two characters.
                        sb.append(c);
                    }
                    continue;
                } else {
                    sb.append(c);
                }
            }
            // Reached only when no closing quote follows. The text gathered so far is still
            // returned after the warning on standard error.
            System.err.println("The following string could not be " +
                    "correctly parsed; was there an end quotation mark " +
                    "present?\nOriginal string: " + s + "\n" +
                    "Best guess conversion: " + sb.toString());
            return sb.toString();
        }
        // *** Return the original string
        return s;
    }

    /**
     * Decodes an object of the given type from its encoded string data.
     *
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public static Object decodeNode(String objectType,
                                    String objectData,
                                    Map<String, String> attributes,
                                    Map<String, ?> resources,
                                    boolean decodeStrings)
            throws NumberFormatException, ParserConfigurationException,
            SAXException, IOException {
        // *** Normalize the object type for case insentitivity
        objectType = objectType.toLowerCase();
        // The type name is compared in lower case, so "Point" and "point" both match. Branches are
        // checked in order and the first match returns; a type with no branch reaches the
        // IllegalArgumentException at the end.
        if (objectType.equals("point")) {
            return parsePoint(objectData);
        }
        // The data goes through decodeString because the string encoder quotes file paths. The
        // unquoted path written by the stream encoder passes through decodeString unchanged.
        if (objectType.equals("file")) {
            String s = decodeString(objectData);
            return new File(s);
        }
        // Wraps the File that the "file" branch builds from the same data and flags.
        if (objectType.equals("sourcefile")) {
            return new VisualAnimationMember.SourceFile(
                    (File) decodeNode("file", objectData, attributes, resources, decodeStrings));
        }
        if (objectType.equals("look")) {
            String s = decodeString(objectData);
            return new Look(s);
        }
        if (objectType.equals("objectanimationsequence")) {
            String s = decodeString(objectData);
            return new ObjectAnimationSequence(s);
        }
        if (objectType.equals("slideshowsettings")) {
            String s = decodeString(objectData);
            return VisualCanvasSlideShowSettings.load(s, resources);
        }
        if (objectType.equals("sourceurl")) {
            return new VisualAnimationMember.SourceURL(
                    (URL) decodeNode("url", objectData, attributes, resources, decodeStrings));
        }
        // Copies every attribute except "key" and "type" back into the URL's value map. This
        // reverses the stream encoder, which writes those values as attributes and leaves out
        // those two names. With no attribute map, nothing is copied.
        if (objectType.equals("extended-url")) {
            String s = decodeString(objectData);
            ExtendedURL url = new ExtendedURL(s);
            Iterator<String> iter = attributes == null ? null : attributes.keySet().iterator();
            while (iter != null && iter.hasNext()) {
                String key = iter.next();
                if (!key.equals("key") && !key.equals("type"))
                    url.put(key, attributes.get(key));
            }
            return url;
        }
        // A malformed URL is printed and null is returned instead of an exception.
        if (objectType.equals("url")) {
            String s = decodeString(objectData);
            URL url = null;
            try {
                url = new URL(s);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return url;
        }
        // Expects resource="..." name="..." as the encoders write it. The first and last character
        // of each value are dropped to remove the quotes. The resource name is looked up in
        // resources and may map to a URL or a File; any other entry, or no entry, ends in a
        // NullPointerException.
        if (objectType.equals("urlresource")) {
            Hashtable t = MiscIO.readTable(objectData);
            String resource = (String) t.get("resource");
            resource = resource.substring(1, resource.length() - 1);
            String name = (String) t.get("name");
            name = name.substring(1, name.length() - 1);
            Object obj = resources.get(resource);
            URL url = null;
            if (obj instanceof URL) {
                url = (URL) obj;
            } else if (obj instanceof File) {
                File file = (File) obj;
                try {
                    url = file.toURI().toURL();
                } catch (MalformedURLException e) {
                    // *** The url stays null
                }
            }
            if (url == null)
                throw new NullPointerException("No resource was available " +
                        "to recreate the resource:" + resource);
            return new URLResource(url, name);
        }
        if (objectType.equals("guides")) {
            return new Guides(objectData);
        }
        if (objectType.equals("shape")) {
            return MiscAWT.inputShape(objectData);
        }
        // The whole data is lowercased first, so key names match in any case and the units name
        // passed on is lowercase too. Each value is the text after the key's "=" up to the next
        // space. For example "width=10.0 height=20.5" with no "units" gives a java.awt.Dimension
        // rounded half-up to 10 by 21.
        if (objectType.equals("dimension")) {
            objectData = objectData.toLowerCase();
            String s = objectData;
            double w;
            double h;
            if (s.indexOf("width") == -1)
                throw new RuntimeException("Could not isolate the width " +
                        "from the dimension: \"" + objectData + "\"");
            s = s.substring(s.indexOf("width") + "width".length());
            s = s.substring(s.indexOf("=") + "=".length());
            s = s.trim();
            if (s.indexOf(" ") != -1)
                s = s.substring(0, s.indexOf(" "));
            s = s.trim();
            w = 0;
            try {
                w = Double.parseDouble(s);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Could not parse the width of " +
                        "the dimension: \"" + s + "\".  Overall dimension " +
                        "data: \"" + objectData + "\"");
            }
            s = objectData;
            if (s.indexOf("height") == -1)
                throw new RuntimeException("Could not isolate the height " +
                        "from the dimension: \"" + objectData + "\"");
            s = s.substring(s.indexOf("height") + "height".length());
            s = s.substring(s.indexOf("=") + "=".length());
            s = s.trim();
            if (s.indexOf(" ") != -1)
                s = s.substring(0, s.indexOf(" "));
            s = s.trim();
            h = 0;
            try {
                h = Double.parseDouble(s);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Could not parse the height of " +
                        "the dimension: \"" + s + "\".  Overall dimension " +
                        "data: \"" + objectData + "\"");
            }
            if (objectData.indexOf("units") == -1) {
                if ((Math.abs(((int) (w + .5)) - w) < .001) &&
                        (Math.abs(((int) (h + .5)) - h) < .001)) {
                    return new Dimension((int) (w + .5), (int) (h + .5));
                } else {
                    // *** Default to dimension data
                    return new Dimension((int) (w + .5), (int) (h + .5));
                }
            }
            // With units, the doubles are kept unrounded. For example "width=8.5 height=11
            // units=inches" yields MeasuredDimension2D(8.5, 11.0, "inches").
            s = objectData;
            s = s.substring(s.indexOf("units") + "units".length());
            s = s.substring(s.indexOf("=") + "=".length());
            s = s.trim();
            if (s.indexOf(" ") != -1)
                s = s.substring(0, s.indexOf(" "));
            s = s.trim();
            return new MeasuredDimension2D(w, h, s);
        }
        // Returns the NO_NULL_VALUE marker instead of Java null. This lets callers tell a stored
        // null apart from the null returned by branches that cannot decode, such as "unknown". The
        // stream encoder writes the marker as type "null", just like null.
        if (objectType.equals("null")) {
            // *** Return the null singleton object
            return NO_NULL_VALUE;

        }
        // For an object they cannot represent, the encoders write its class name as the data, so
        // objectData holds that class name here. A warning is printed once and null is returned.
        if (objectType.equals("unknown")) {
            ErrorManager.printOnce("Warning: XMLUtils was asked to " +
                    "decode an unknown object.  XMLUtils cannot " +
                    "encode or decode an object of type \"" + objectData +
                    "\"," + " so the key " +
                    "\"" + objectType + "\" is undefined.");
            return null;
        }
        // The data has the form resource="dir/name.png" x=# y=# width=# height=#, with an optional
        // transform=[...] at the end. The resource is the text between the first and last double
        // quote, resolved through resources to a File; a URL is turned into a File by
        // MiscFile.getFile. The text after the resource is split at "transform" into the rectangle
        // part and the matrix part.
        if (objectType.equals("cpattern")) {
            // *** Isolate the resource value
            String resource = objectData.substring(objectData.indexOf('"') + 1,
                    objectData.lastIndexOf('"'));
            Object obj = resources.get(resource);
            File file = null;
            if (obj instanceof URL) {
                file = MiscFile.getFile((URL) obj);
            } else if (obj instanceof File) {
                file = (File) obj;
            }
            if (file == null)
                throw new NullPointerException("No resource was available " +
                        "to recreate the pattern.");
            // Adding resource.length() + 1 also steps over the closing quote, leaving for example
            // "x=0.0 y=0.0 width=32.0 height=32.0".
            objectData = objectData.substring(objectData.indexOf(resource) +
                    resource.length() + 1);
            objectData = objectData.trim();
            String transform = null;
            if (objectData.contains("transform")) {
                int i = objectData.indexOf("transform");
                transform = objectData.substring(i).trim();
                objectData = objectData.substring(0, i).trim();
            }
            Rectangle2D r = parseRectangle(objectData);
            IsTexturePaint p = new CachingTexturePaint(file, r);
            if (transform != null)
                p = p.derive(getTransform(transform), true);
            // The paint is named after the last path segment, so "textures/wood.png" becomes
            // "wood.png". The stream encoder later passes this name to addUniqueResource.
            String name = resource;
            // *** Strip the directory part from the resource name
            if (resource.contains("/")) {
                name = name.substring(name.lastIndexOf("/") + 1);
            }
            ((CachingTexturePaint) p).setName(name);
            return p;
        }
        // Same layout as "cpattern", but the resource must resolve to a URL or File that is turned
        // into a URL, and the image is loaded from it into memory instead of being kept as a file
        // reference.
        if (objectType.equals("pattern")) {
            // *** Isolate the resource value
            String resource = objectData.substring(objectData.indexOf('"') + 1,
                    objectData.lastIndexOf('"'));
            Object obj = resources.get(resource);
            URL url = null;
            if (obj instanceof URL) {
                url = ((URL) obj);
            } else if (obj instanceof File) {
                try {
                    url = ((File) obj).toURI().toURL();
                } catch (MalformedURLException e) {
                    // *** The url stays null
                }
            }
            if (url == null)
                throw new NullPointerException("No resource was available " +
                        "to recreate the pattern.");

            objectData = objectData.substring(objectData.indexOf(resource) +
                    resource.length() + 1);
            objectData = objectData.trim();
            String transform = null;
            if (objectData.contains("transform")) {
                int i = objectData.indexOf("transform");
                transform = objectData.substring(i).trim();
                objectData = objectData.substring(0, i).trim();
            }
            Rectangle2D r = parseRectangle(objectData);
            BufferedImage bi = ImageUtilities.createBufferedImage(url);
            IsTexturePaint p = new CachingTexturePaint(bi, r);
            if (transform != null)
                p = p.derive(getTransform(transform), true);
            return p;
        }
        // The data starts with "type=<kind> ". The kind is the text from the first "=" to the next
        // space, so "type=linear point1=(0.0,0.0) ..." gives "linear". The rest is read from a
        // lowercased copy, which leaves numbers and rgb colors unchanged.
        if (objectType.equals("gradient")) {
            // *** Isolate the gradient type
            String s = objectData;
            s = s.substring(s.indexOf("=") + 1).trim();
            String type = s.substring(0, s.indexOf(" ")).toLowerCase();
            // *** Replace the case sensitivity
            s = objectData.toLowerCase();
            // Each point is the text after "pointN=" through its first ')', such as "(0.0,0.0)",
            // which parsePoint reads in its bracket form. The stops are read from the whole
            // string, and a missing transform becomes the identity.
            if (type.equals("circular")) {
                String c;
                // *** Parse the point 1 value
                c = s.substring(s.indexOf("point1") + "point1".length());
                c = c.substring(c.indexOf("=") + "=".length());
                c = c.substring(0, c.indexOf(')') + 1).trim();
                Point2D p1 = parsePoint(c);
                // *** Parse the point 2 value
                c = s.substring(s.indexOf("point2") + "point2".length());
                c = c.substring(c.indexOf("=") + "=".length());
                c = c.substring(0, c.indexOf(')') + 1).trim();
                Point2D p2 = parsePoint(c);
                // *** Parse the gradient stops
                GradientStops gs = parseGradientStops(s);
                AffineTransform t = getTransform(s);
                if (t == null)
                    t = new AffineTransform();
                return new CircularGradientPaintExt(p1, p2,
                        gs.c, gs.i, t);
            }
            if (type.equals("radial")) {
                // *** Parse the bounds
                String r = s.substring(s.indexOf("bounds") + "bounds".length());
                r = r.substring(r.indexOf("=") + "=".length());
                r = r.substring(0, r.indexOf("offset")).trim();
                Rectangle2D rect = parseRectangle(r);
                // *** Parse the gradient stops
                GradientStops gs = parseGradientStops(s);
                AffineTransform t = getTransform(s);
                if (t == null)
                    t = new AffineTransform();
                return new RadialGradientPaintExt(rect,
                        gs.c, gs.i, t);
            }
            if (type.equals("angular")) {
                String c;
                // *** Parse the point 1 value
                c = s.substring(s.indexOf("point1") + "point1".length());
                c = c.substring(c.indexOf("=") + "=".length());
                c = c.substring(0, c.indexOf(')') + 1).trim();
                Point2D p1 = parsePoint(c);
                // *** Parse the point 2 value
                c = s.substring(s.indexOf("point2") + "point2".length());
                c = c.substring(c.indexOf("=") + "=".length());
                c = c.substring(0, c.indexOf(')') + 1).trim();
                Point2D p2 = parsePoint(c);
                // *** Parse the angle
                c = s.substring(s.indexOf("angle") + "angle".length());
                c = c.substring(c.indexOf("=") + "=".length()).trim();
                c = c.substring(0, c.indexOf(' ')).trim();
                float angle = Float.parseFloat(c);
                // *** Parse the gradient stops
                GradientStops gs = parseGradientStops(s);
                AffineTransform t = getTransform(s);
                if (t == null)
                    t = new AffineTransform();
                return new AngularGradientPaint(p1, p2, gs.c, gs.i, t);
            }
            if (type.equals("linear")) {
                String c;
                // *** Parse the first point
                c = s.substring(s.indexOf("point1") + "point1".length());
                c = c.substring(c.indexOf("=") + "=".length());
                c = c.substring(0, c.indexOf(')') + 1).trim();
                Point2D p1 = parsePoint(c);
                // *** Parse the second point
                c = s.substring(s.indexOf("point2") + "point2".length());
                c = c.substring(c.indexOf("=") + "=".length());
                c = c.substring(0, c.indexOf(')') + 1).trim();
                Point2D p2 = parsePoint(c);

                // cyclic is optional and stays false unless its value is the word "true".
                boolean cyclic = false;
                if (s.indexOf("cyclic") != -1) {
                    // *** Parse the cyclic value
                    c = s.substring(s.indexOf("cyclic") + "cyclic".length());
                    c = c.substring(c.indexOf("=") + "=".length()).trim();
                    c = c.substring(0, c.indexOf(' ') + 1).trim();
                    cyclic = c.trim().toLowerCase().equals("true");
                }

                // *** Parse the gradient stops
                GradientStops gs = parseGradientStops(s);
                AffineTransform t = getTransform(s);
                if (t == null)
                    t = new AffineTransform();
                // GradientPaintExt takes intervals before colors, which is the reverse of the
                // other gradient constructors used here.
                return new GradientPaintExt(p1, p2, gs.i, gs.c, cyclic, t);
            }
            // *** Throw an exception if the parse impossible
            throw new IllegalArgumentException("Unable to parse " +
                    "the gradient.  The type should be the first " +
                    "value defined, and \"" + type + "\" is not a " +
                    "recognized gradient type.");
        }
        // decodeStrings is true for text from the XMLTag path, where string values were quoted by
        // encodeString. It is false for the StAX path, where the XML writer and reader handle
        // escaping and the text arrives as it was.
        if (objectType.equals("string") ||
                objectType.equals("value")) {
            // *** Decode the string value
            return (decodeStrings ? decodeString(objectData) : objectData);
        }
        if (objectType.equals("color")) return parseColor(objectData);
        // The hyperlink text is unquoted with decodeString before Hyperlink.load reads it.
        if (objectType.equals("hyperlink")) {
            // *** Retrieve the string value
            String string = decodeString(objectData);
            Hyperlink link = new Hyperlink();
            link.load(string);
            return link;
        }
        if (objectType.equals("rectangle")) return parseRectangle(objectData);
        if (objectType.equals("insets")) return parseInsets(objectData);
        // A Double is returned only when the value has a fractional part and is written with '.',
        // 'e' or 'E', so "1.5" gives Double 1.5. Otherwise the result is a Long: "5.0" parses to
        // 5.0, has no fraction, and becomes Long 5, because the exact Long("5.0") attempt below
        // fails and is ignored.
        if (objectType.equals("number")) {
            Double d = new Double(objectData);
            if ((d.longValue() != d.doubleValue()) &&
                    (objectData.indexOf('.') != -1 ||
                    objectData.indexOf('e') != -1 ||
                    objectData.indexOf('E') != -1)) {
                // *** Fractional value
                return d;
            }
            // If the double could not hold the integer exactly, its text no longer matches and
            // Long reads the original digits. "9007199254740993" parses to the double
            // 9007199254740992, so the exact Long 9007199254740993 is returned instead.
            Long l = new Long(d.longValue());
            if (!l.toString().equals(objectData)) {
                try {
                    return new Long(objectData);
                } catch (NumberFormatException e) {
                }
            }
            return l;
        }
        if (objectType.equals("numbers")) return decodeNumberArray
                (objectData);
        // Only the exact text "true" after trimming gives true; "TRUE", "yes" and everything else
        // give false.
        if (objectType.equals("boolean")) {
            return new Boolean(objectData.trim().equals("true"));
        }
        // The data is the name under which the resource was stored. A File entry is converted to a
        // URL and a URL entry is used directly. A null resource map gives null. An entry of
        // another type throws, and so does an absent entry, except for the two preview names,
        // whose absence leaves url null.
        if (objectType.equals("resource")) {
            if (resources == null)
                return null;
            Object obj = resources.get(objectData);
            URL url = null;
            if (obj instanceof File) {
                try {
                    url = ((File) obj).toURI().toURL();
                } catch (Exception e) {
                    ErrorManager.println(e);
                    throw new RuntimeException("The file \"" +
                            ((File) obj).getAbsolutePath() + "\" could not be " +
                            "converted to a URL.");
                }
            } else if (obj instanceof URL) {
                url = (URL) obj;
            } else if (obj != null) {
                throw new RuntimeException("The resource \"" +
                        objectData + "\" did not map to a URL.  " +
                        "It mapped to a " + obj.getClass().getName());
            } else if (objectData.equals("large_preview.png") ||
                    objectData.equals("preview.png")) {
                // *** Suppress this error
            } else {
                throw new RuntimeException("The resource \"" +
                        objectData + "\" did not map to a URL.");
            }
            String type = null;
            if (attributes != null)
                type = attributes.get("attr_type");
            // An "attr_type" attribute of "url" asks for the URL itself instead of the loaded
            // content.
            if ("url".equals(type)) {
                return url;
            }
            try {
                Object objectToReturn = null;
                // The name's extension picks the reader: .points goes to SimpleVectorizer, .html
                // and .rtf are read through MiscAWT's editor kits into a new document, .txt is
                // inserted as plain text into a DefaultStyledDocument, and .path becomes a Shape.
                // Any other name returns the URL. The encoders store Vectorizer and document
                // objects as type "resource", so the names they request decide which branch is
                // taken here.
                if (objectData.endsWith(".points")) {
                    InputStream in = url.openStream();
                    Vectorizer v = new SimpleVectorizer(in);
                    in.close();
                    objectToReturn = v;
                } else if (objectData.endsWith(".html")) {
                    HTMLDocument doc = new HTMLDocument();
                    InputStream in = url.openStream();
                    MiscAWT.getHTMLEditorKit().read(in, doc, 0);
                    in.close();
                    objectToReturn = doc;
                } else if (objectData.endsWith(".rtf")) {
                    DefaultStyledDocument doc = new DefaultStyledDocument();
                    InputStream in = url.openStream();
                    MiscAWT.getRTFEditorKit().read(in, doc, 0);
                    in.close();
                    objectToReturn = doc;
                } else if (objectData.endsWith(".txt")) {
                    DefaultStyledDocument doc = new DefaultStyledDocument();
                    // *** Read the file into memory
                    String s = MiscIO.readFile(url).toString();
                    // *** Store this in the document
                    doc.insertString(0, s, new SimpleAttributeSet());
                    objectToReturn = doc;
                } else if (objectData.endsWith(".path")) {
                    // *** Read the file into memory
                    String s = new String(MiscIO.download(url, null));
                    Shape shape = MiscAWT.inputShape(s);
                    objectToReturn = shape;
                }
                if (objectToReturn == null)
                    return url;
                return objectToReturn;
            } catch (IOException e) {
                // A read failure does not propagate: an IOException is logged, any other exception
                // is ignored, and in both cases the URL is returned. A missing preview image,
                // whose url stays null, therefore decodes to null.
                ErrorManager.println(e);
                System.err.println("Attempted to read \"" + objectData +
                        "\", but an IOException occurred.  I ignored it " +
                        "and returned the URL to the resource.");
            } catch (Exception e) {
                // *** Ignore problems
            }
            return url;
        }
        // Older and stream strokes share one text format, parsed at the outer level with inner set
        // to false.
        if (objectType.equals("stroke")) return parseStroke(objectData, false);
        // parseDoubleArray reads the bracketed matrix. The encoders write all six getMatrix
        // entries, which the AffineTransform(double[]) constructor takes as m00 m10 m01 m11 m02
        // m12.
        if (objectType.equals("transform"))
            return new AffineTransform(parseDoubleArray(objectData));

        // Audio data carries an inner type="audio.entry" or type="tts.entry" marker. Data with
        // neither marker falls through to the IllegalArgumentException at the end of the method.
        if (objectType.equals("audio")) {
            if (objectData.indexOf("audio.entry") != -1) {
                // *** Retreive the table entries
                Hashtable hash = MiscIO.readTable(objectData);
                // *** Retrieve the resource
                String res = (String) hash.get("resource");
                // Quoted values such as resource and name lose their first and last character to
                // drop the quotes; numeric values are read unquoted.
                res = res.substring(1, res.length() - 1);
                Object obj = resources.get(res);
                File file = null;
                if (obj instanceof URL) {
                    file = MiscFile.getFile((URL) obj);
                } else if (obj instanceof File) {
                    file = (File) obj;
                }
                if (file == null)
                    throw new NullPointerException("No resource was " +
                            "available to recreate the sound resource(" +
                            res + ").");

                String name = (String) hash.get("name");
                name = name.substring(1, name.length() - 1);
                double startTime = Double.parseDouble((String) hash.
                        get("startTime"));
                double naturalDuration = Double.parseDouble((String) hash.
                        get("cachedNaturalDuration"));

                // check to see if audio was previously recorded
                // without QT, or QT is not installed
                AudioEntry ae = null;
                // The cached natural duration is adjusted for QuickTime before the entry is built.
                // A value of zero or less becomes -1.0 when QTMiddleMan reports QuickTime Java
                // working, and any value becomes 0.0 when it does not. The explicit duration is
                // applied afterwards only if it is positive and QuickTime Java is working.
                try {
                    if (naturalDuration <= 0.0) {
                        if (QTMiddleMan.isQTJavaWorking()) {
                            naturalDuration = -1.0;
                        }
                    }
                    if (!QTMiddleMan.isQTJavaWorking()) {
                        naturalDuration = 0.0;
                    }
                    ae = new AudioEntry(startTime, file,
                            name, naturalDuration);
                } catch (UnsupportedEncodingException e) {
                    throw new TechnicalException("Failed to " +
                            "reconstruct type \"" + objectType + "\".");
                }
                if (ae != null) {
                    double dur = Double.parseDouble((String) hash.get("duration"));
                    if (dur > 0.0 && QTMiddleMan.isQTJavaWorking()) {
                        ae.setDuration(dur);
                    }
                    // Looping is true only for the exact text "true".
                    String looping = (String) hash.get("looping");
                    ae.setLooping(looping.equals("true"));
                }
                return ae;
            }
            if (objectData.indexOf("tts.entry") != -1) {
                // *** Retreive the table entries
                Hashtable hash = MiscIO.readTable(objectData);

                // Both fields are optional. The quoted string is unwrapped when present, and id is
                // parsed as a long text-box ID.
                TTSEntry tts = new TTSEntry();
                Object string = hash.get("string");
                if (string != null)
                    tts.setString(((String) string).substring(1, ((String) string).length() - 1));
                Object id = hash.get("id");
                if (id != null) {
                    long longid = Long.parseLong((String) id);
                    tts.setTextBoxID(longid);
                }
                return tts;
            }
        } else if (objectType.equals("filter")) {
            // The filter is found by its "name" entry, and the whole data is passed on for the
            // filter's own settings. A clone of the filter returned by getImageFilter is handed
            // back, or null if none was found.
            Hashtable hash = MiscIO.readTable(objectData);
            ImageFilter filter = ImageFilterUtilities.getImageFilter(
                    (String) hash.get("name"), objectData, resources);
            ImageFilter copy = null;
            if (filter != null)
                copy = (ImageFilter) filter.clone();
            return copy;
        }
        throw new IllegalArgumentException("I didn't know how " +
                "to decode an object of type \"" + objectType + "\".");
    }

    /**
     * This method determines if the specified object is an array of numbers.
     */
    public static boolean isNumberArray(Object obj) {
        // *** Assuming that this is a multi-dimensional array
        if (obj == null)
            return false;
        // Walks down through nested array types and returns true as soon as a level has primitive
        // int, long, float or double components. int[][] passes at its second level, while
        // Integer[], short[] and String[] do not.
        Class c = obj.getClass();
        for (; c.isArray(); ) {
            c = c.getComponentType();
            if (c.equals(Integer.TYPE))
                return true;
            if (c.equals(Long.TYPE))
                return true;
            if (c.equals(Float.TYPE))
                return true;
            if (c.equals(Double.TYPE))
                return true;
        }
        return false;
    }

    /**
     * Decodes a one- or two-dimensional array of numbers.
     * If the string contains a decimal point the values are parsed as
     * floats, otherwise as longs.
     *
     * @param s the string representation of the numeric array
     */
    public static Object decodeNumberArray(String s) {
        // Parsing starts at index 1, past the opening '[' that the encoder writes, so the outer
        // list holds the top level. The number type is chosen for the whole string: any '.'
        // anywhere makes every value a float, otherwise all are longs. For example "[1 2 3]" gives
        // long[]{1, 2, 3} and "[[1.5 2] [3 4]]" gives float[][]{{1.5, 2}, {3, 4}}.
        LinkedList list = new LinkedList();
        decodeNumberArray(list, s, 1);
        // Depth is measured along the first element only. An empty "[]" has depth 1 and yields an
        // empty long[]. Any depth other than 1 or 2 ends in the RuntimeException below.
        int depth = getListDepth(list);
        boolean floats =
                s.indexOf('.') != -1;
        if (floats) {
            if (depth == 1) {
                float[] values = new float[list.size()];
                for (int j = 0; j < values.length; j++)
                    values[j] = Float.parseFloat((String) list.get(j));
                return values;
            }
            if (depth == 2) {
                float[][] values = new float[list.size()][];
                for (int j = 0; j < values.length; j++) {
                    LinkedList sublist = (LinkedList) list.get(j);
                    values[j] = new float[sublist.size()];
                    // *** Parse the values in the sublist
                    for (int k = 0; k < values[j].length; k++) {
                        values[j][k] = Float.parseFloat(
                                (String) sublist.get(k));
                    }
                }
                return values;
            }
        } else {
            if (depth == 1) {
                long[] values = new long[list.size()];
                for (int j = 0; j < values.length; j++)
                    values[j] = Long.parseLong((String) list.get(j));
                return values;
            }
            if (depth == 2) {
                long[][] values = new long[list.size()][];
                for (int j = 0; j < values.length; j++) {
                    LinkedList sublist = (LinkedList) list.get(j);
                    values[j] = new long[sublist.size()];
                    // *** Parse the values in the sublist
                    for (int k = 0; k < values[j].length; k++) {
                        values[j][k] = Long.parseLong((String) sublist.get(k));
                    }
                }
                return values;
            }
        }
        throw new RuntimeException("Unexpected depth: " + depth);
    }

    /**
     * Counts nesting by following the first element down, adding one level each time that element
     * is itself a list. A null or empty list counts as depth 1.
     */
    private static int getListDepth(LinkedList l) {
        int depth = 1;
        if (l != null && l.size() != 0) {
            Object obj = l.get(0);
            if (obj instanceof LinkedList) {
                depth += getListDepth((LinkedList) obj);
            }
            return depth;
        }
        return depth;
    }

    /**
     * Fills list from s starting at ptr and returns the index just past the ']' that closes this
     * level, or s.length() if there is none. '[' opens a sublist filled by a recursive call, and a
     * number is the run of characters up to the next space or ']'. Only spaces separate values, so
     * commas or tabs stay inside the number text. For "[[1 2] 3]" from ptr 1, the inner call adds
     * "1" and "2" and returns 6, then "3" is added and the final ']' returns 9.
     */
    private static int decodeNumberArray(LinkedList list, String s, int ptr) {
        for (; ptr < s.length(); ) {
            char c = s.charAt(ptr);
            if (c == '[') {
                // *** We need to descend to a new level in the array
                LinkedList l = new LinkedList();
                ptr = decodeNumberArray(l, s, ptr + 1);
                list.add(l);
            } else if (c == ']') {
                return ptr + 1;
            } else if (c == ' ') {
                ptr++;
            } else {
                // *** Parse until we hit a space character or the end
                int i1 = s.indexOf(' ', ptr);
                int i2 = s.indexOf(']', ptr);
                if (i1 == -1)
                    i1 = s.length();
                if (i2 == -1)
                    i2 = s.length();
                int i = Math.min(i1, i2);
                String numString = s.substring(ptr, i);
                list.add(numString);
                ptr = i;
            }
        }
        return ptr;
    }

    /**
     * Encodes an n-dimensional numeric array as a string.
     *
     * @param obj a multi-dimensional array (n dimensions)
     */
    public static String encodeNumberArray(Object obj, boolean includeHeader) {
        // Recurses into sub-arrays without a header, so only the outer level gets <numbers> tags.
        // Elements are boxed by Array.get and printed with toString, separated by spaces. For
        // example new long[][]{{1, 2}, {3}} gives "[[1 2] [3]]", which decodeNumberArray reads
        // back as long[][].
        StringBuffer sb = new StringBuffer();
        if (includeHeader)
            sb.append("<numbers>");
        sb.append('[');
        int len = Array.getLength(obj);
        for (int j = 0; j < len; j++) {
            if (j != 0)
                sb.append(' ');
            Object o = Array.get(obj, j);
            if (o.getClass().isArray()) {
                // *** We have a sublist
                sb.append(encodeNumberArray(o, false));
            } else {
                sb.append(o.toString());
            }
        }
        sb.append(']');
        if (includeHeader)
            sb.append("</numbers>");
        return sb.toString();
    }

    /**
     * Converts the float array to a string of the format
     * "[1.2 0.4 1.5]"
     */
    public static String toString(float[] f) {
        // Every value except the last is followed by a space, so {1.2f, 0.4f} gives "[1.2 0.4]"
        // and an empty array gives "[]". parseFloatArray reads this text back.
        StringBuffer sb = new StringBuffer();
        sb.append("[");

        for (int i = 0; i < f.length - 1; i++)
            sb.append(f[i]).append(" ");
        if (f.length > 0) {
            sb.append(f[f.length - 1]);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * This method parses a float array from a string
     *
     * @throws java.lang.NumberFormatException if any of the numbers could not
     *                                         be parsed
     */
    public static float[] parseFloatArray(String s)
            throws NumberFormatException {
        // Brackets and spaces are all delimiters, so "[1.5 2]", "1.5 2" and even nested "[[1 2]
        // [3]]" all flatten to one array, sized in advance by countTokens. An empty or
        // bracket-only string yields a zero-length array.
        StringTokenizer t = new StringTokenizer(s, "[] ");
        float[] f = new float[t.countTokens()];
        int ctr = 0;
        while (t.hasMoreTokens()) {
            f[ctr++] = Float.parseFloat(t.nextToken());
        }
        return f;
    }

    /**
     * This method parses a double array from a string
     *
     * @throws java.lang.NumberFormatException if any of the numbers could not
     *                                         be parsed
     */
    public static double[] parseDoubleArray(String s)
            throws NumberFormatException {
        // Same tokenizing as parseFloatArray. Transform decoding uses it to read the six matrix
        // entries.
        StringTokenizer t = new StringTokenizer(s, "[] ");
        double[] f = new double[t.countTokens()];
        int ctr = 0;
        while (t.hasMoreTokens()) {
            f[ctr++] = Double.parseDouble(t.nextToken());
        }
        return f;
    }

    /**
     * This method parses a long array from a string
     *
     * @throws java.lang.NumberFormatException if any of the numbers could not
     *                                         be parsed
     */
    public static long[] parseLongArray(String s)
            throws NumberFormatException {
        // Same tokenizing, but each token must be a plain integer for Long.parseLong.
        StringTokenizer t = new StringTokenizer(s, "[] ");
        long[] f = new long[t.countTokens()];
        int ctr = 0;
        while (t.hasMoreTokens()) {
            f[ctr++] = Long.parseLong(t.nextToken());
        }
        return f;
    }

    /**
     * This method parses the bracketed matrix that follows the word
     * "transform" in the given string, or returns null if there is none
     * or it could not be parsed.
     */
    public static AffineTransform getTransform(String s) {
        // The text is lowercased first, so "Transform" also matches. After the keyword it is split
        // on brackets: the first token is whatever sits before '[', such as the "=" in
        // "transform=[1.0 0.0 0.0 1.0 5.0 0.0]", and the second is the matrix, here a translation
        // by 5 along x. There must be some text between the keyword and '['. Any failure is logged
        // and null is returned.
        s = s.toLowerCase();
        if (s.indexOf("transform") == -1)
            return null;
        try {
            s = s.substring(s.indexOf("transform") + "transform".length());
            StringTokenizer st = new StringTokenizer(s, "[]");
            st.nextToken();
            double[] d = parseDoubleArray(st.nextToken());
            return new AffineTransform(d);
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        return null;
    }

    /**
     * Converts the double array to a string of the format
     * "[1.2 0.4 1.5]"
     */
    public static String toString(double[] f) {
        // Same layout as the float version. The encoders use it for six-entry transform matrices,
        // which getTransform and parseDoubleArray read back.
        StringBuffer sb = new StringBuffer();
        sb.append("[");

        for (int i = 0; i < f.length - 1; i++)
            sb.append(f[i]).append(" ");
        if (f.length > 0) {
            sb.append(f[f.length - 1]);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Converts the long array to a string of the format
     * "[2 55600000 6 7]"
     */
    public static String toString(long[] f) {
        // Same layout as the other overloads, so {2, 7} gives "[2 7]".
        StringBuffer sb = new StringBuffer();
        sb.append("[");

        for (int i = 0; i < f.length - 1; i++)
            sb.append(f[i]).append(" ");
        if (f.length > 0) {
            sb.append(f[f.length - 1]);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * This method decodes the object at the current position of a StAX
     * document reader.
     *
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public static Object decodeNode(StaxDocumentReader docReader,
                                    Map<String, ?> resources)
            throws NumberFormatException, ParserConfigurationException,
            SAXException, IOException {
        try {

            // Decodes one encoded element, starting at the reader's current event. Types whose
            // content is an XML child element (look, objectanimationsequence, hyperlink,
            // slideshowsettings) are built from the DOM element read next. Every other type
            // collects the element's text and goes through decodeNode(String, String, ...) with
            // decodeStrings false, because the StAX reader has already unescaped the text.
            String objectData = null;
            String objectType = null;
            String name = null;
            Map<String, String> hash = null;
            // The element may already be the current event, for example when a caller has just
            // read its start tag. In that case its name, "type" attribute and full attribute map
            // are taken from it here.
            XMLEvent xe = docReader.currentEvent();

            // check the first node for a type attribute
            if (xe.isStartElement()) {
                StartElement event = xe.asStartElement();
                name = event.getName().getLocalPart();
                objectType = getAttribute(xe, "type", null);
                // hash keeps the attributes of this first element only; the extended-url and
                // resource branches read them later.
                hash = getAllAttributes(xe);

                if (objectType != null) {
                    if (objectType.equals("look")) {
                        Element lookNode = StaxDocumentReader.readNextElement(docReader);
                        return new Look(lookNode);
                    }
                    if (objectType.equals("objectanimationsequence")) {
                        Element sequenceNode = StaxDocumentReader.readNextElement(docReader);
                        return new ObjectAnimationSequence(sequenceNode);
                    }
                    if (objectType.equals("hyperlink")) {
                        Element hyperlinkNode = StaxDocumentReader.readNextElement(docReader);
                        Hyperlink h = new Hyperlink();
                        h.load(hyperlinkNode);
                        return h;
                    }
                    if (objectType.equals("slideshowsettings")) {
                        Element settingsNode = StaxDocumentReader.readNextElement(docReader);
                        return new VisualCanvasSlideShowSettings(settingsNode, resources);
                    }
                } else
                    objectType = null;
            }

            // Reads forward to the first end element. A nested start tag replaces name and may set
            // the type, so an element without its own type can take one from a child. Text is kept
            // only once a type is known.
            while (docReader.hasNextEvent()) {
                xe = docReader.nextEvent();
                if (xe.isStartElement()) {
                    StartElement event = xe.asStartElement();
                    name = event.getName().getLocalPart();
                    Attribute att = event.
                            getAttributeByName(QName.valueOf("type"));

                    if (att != null) {
                        objectType = att.getValue();
                        if (objectType.equals("look")) {
                            Element node = StaxDocumentReader.readNextElement(docReader);
                            return new Look(node);
                        }
                        if (objectType.equals("hyperlink")) {
                            Element node = StaxDocumentReader.readNextElement(docReader);
                            Hyperlink h = new Hyperlink();
                            h.load(node);
                            return h;
                        }
                        if (objectType.equals("objectanimationsequence")) {
                            Element node = StaxDocumentReader.readNextElement(docReader);
                            return new ObjectAnimationSequence(node);
                        }
                        if (objectType.equals("slideshowsettings")) {
                            Element node = StaxDocumentReader.readNextElement(docReader);
                            return new VisualCanvasSlideShowSettings(node, resources);
                        }
                    }
                } else if (objectType != null && xe.isCharacters()) {
                    // Text is recorded only once a type is known. The reader does not coalesce,
                    // so a long text (a shape's path) comes in several characters events, which
                    // are joined.
                    objectData = objectData == null ? xe.asCharacters().getData()
                            : objectData + xe.asCharacters().getData();
                } else if (xe.isEndElement()) {
                    // The first end element stops the scan; for an element holding only text, that
                    // is its own closing tag.
                    break;
                }
            }

            // contents are blank... assume string
            if (objectData == null && "string".equals(objectType)) {
                // An empty string written with writeCharacters("") produces no characters event,
                // so an empty string element is restored here instead of being treated as
                // undecodable.
                objectData = "";
            }

            // An element with no type, or a non-string type with no text, cannot be decoded; it is
            // reported on standard error and null is returned. A stored null still decodes,
            // because the encoder writes the text "null" for it.
            if (objectType == null || objectData == null) {
                System.err.println("Object cannot decode! name="+name+" type="+objectType+" content="+objectData);
                return null;
            }
            return XMLUtils.decodeNode(objectType, objectData,
                    hash, resources, false);
        } catch (XMLStreamException se) {
            // Stream errors are printed and the method returns null.
            se.printStackTrace();
        }
        return null;
    }

    /**
     * This method decodes an XML string as an Object
     */
    public static Object decodeNode(String xml, Map<String, File> resources)
            throws NumberFormatException, ParserConfigurationException,
            SAXException, IOException {
        try {
            // Wraps the XML text in a StAX reader and consumes prolog events, such as the XML
            // declaration, until a start element is next, so the delegate begins at the root
            // element. Resources here can only be Files.
            StringReader sr = new StringReader(xml);
            StaxDocumentReader docReader = new StaxDocumentReader(sr);

            // skips the xml declaration
            while (docReader.hasNextEvent()) {
                XMLEvent e = docReader.peek();
                if (e.isStartElement())
                    break;
                else
                    docReader.nextEvent();
            }

            return decodeNode(docReader, resources);
        } catch (XMLStreamException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This method decodes an xml tag as an object.
     *
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws java.lang.NumberFormatException if the
     *                                         string could not be parsed
     */
    public static Object decode(XMLTag tag, Map resources)
            throws NumberFormatException, ParserConfigurationException,
            SAXException, IOException {
        // Attributes are copied into a map only when there are any; otherwise null is passed,
        // which the decoders accept. decodeStrings is true because the string encoder wrapped
        // textual values with encodeString.
        Map<String, String> hash = null;
        if (tag.getAttributeCount() > 0) {
            hash = new Hashtable<String, String>();
            for (int i = 0; i < tag.getAttributeCount(); i++) {
                XMLAttribute attr = tag.getAttribute(i);
                hash.put(attr.name, attr.attr);
            }
        }
        return decodeNode(tag.getName(), tag.getValue(),
                hash, resources, true);
    }

    /**
     * Prints an xml tag object
     */
    public static void println(PrintStream out, XMLTag tag, String offset) {
        // Debug dump. Attributes and text values are printed at the current offset, and each child
        // tag is printed on one line with its value, followed by its own contents one tab deeper.
        // Any Throwable ends the dump without a message.
        try {
            for (int i = 0; i < tag.getAttributeCount(); i++) {
                XMLAttribute attr = tag.getAttribute(i);
                out.println(offset + "ATTR: " + attr.toString());
            }
            for (int i = 0; i < tag.getChildCount(); i++) {
                Object o = tag.getChild(i);
                if (o instanceof XMLValue) {
                    out.println(offset + "VALUE: \"" + o + "\"");
                } else {
                    XMLTag child = (XMLTag) o;
                    out.println(offset + "TAG: <" + child.getName() + ">" +
                            child.getValue() + "</" + child.getName() + ">");
                    println(out, child, offset + '\t');
                }
            }
        } catch (Throwable th) {

        }
    }

    /**
     * Returns the value of the named attribute, or "undefined" if it does
     * not exist.
     */
    public static String getAttribute(XMLEvent event, String name) {
        // Returns the literal "undefined" instead of null for an absent attribute; callers that
        // need null use the three-argument form.
        return getAttribute(event, name, "undefined");
    }

    /**
     * Returns the value of the named attribute if it exists, or the default
     * value otherwise.
     */
    public static String getAttribute(XMLEvent event, String name, String deft) {
        // A start element is searched by its unqualified name. An Attribute event returns its own
        // value without comparing its name. Any other event, or null, gives the default.
        if (event == null)
            return deft;
        Attribute att = null;
        if (event.isStartElement()) {
            att = event.asStartElement().getAttributeByName(QName.valueOf(name));
        } else if (event.isAttribute()) {
            att = (Attribute) event;
        }
        if (att == null)
            return deft;
        else
            return att.getValue();
    }

    /**
     * Gets all attributes of the event.  Returns a Map where the keys are the
     * attribute names and the key-values are the values of the attribute.
     */
    public static Map<String, String> getAllAttributes(XMLEvent event) {
        if (event == null)
            return null;

        // Keys are local names without a prefix, so two attributes that differ only by namespace
        // collide and the later one wins. Null input gives null, while an event that is neither a
        // start element nor an attribute gives an empty map.
        Map<String, String> attrs = Maps.newHashMap();
        if (event.isStartElement()) {
            Iterator iter = event.asStartElement().getAttributes();
            while (iter.hasNext()) {
                Attribute att = (Attribute) iter.next();
                attrs.put(att.getName().getLocalPart(), att.getValue());
            }
        } else if (event.isAttribute()) {
            Attribute att = (Attribute) event;
            attrs.put(att.getName().getLocalPart(), att.getValue());
        }
        return attrs;

    }

    public static String getEncodedString(Object obj, ResourceManager rm) {
        try {
            // Writes a complete XML document whose root is a single element named "child" holding
            // the encoded object, such as <child type="number">5</child> after the declaration;
            // decodeNode(String, Map) reads such a document back. Returns null if writing fails.
            StringWriter sw = new StringWriter();
            XMLStreamWriter xmlWriter = StaxFactory.getStreamWriter(sw, "UTF-8");
            xmlWriter.writeStartDocument();
            encode(xmlWriter, "child", null, obj, rm);
            xmlWriter.writeEndDocument();
            xmlWriter.flush();
            xmlWriter.close();
            return sw.toString();
        } catch (XMLStreamException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static XMLEventFactory getXMLEventFactory() {
        // Created on first use and cached in eventFactory. The cast requires the configured StAX
        // implementation to provide an XMLEventFactory2, the Stax2 extension interface.
        if (eventFactory == null) {
            eventFactory = (XMLEventFactory2) XMLEventFactory2.newInstance();
        }
        return eventFactory;
    }

    public static javax.xml.stream.events.Attribute createAttribute(String name, String value) {
        // Builds an attribute with no prefix or namespace, suitable for the attrs parameter of
        // encode.
        return getXMLEventFactory().createAttribute(name, value);
    }

    /**
     * Writes the object as an element whose "type" attribute names the kind
     * of object that was encoded.
     */
    public static void encode(XMLStreamWriter writer, String nodeName,
                              javax.xml.stream.events.Attribute[] attrs, Object object,
                              ResourceManager rm) throws XMLStreamException {
        // The element is opened before any branch runs and closed at the end, so each call writes
        // exactly one element, even when a branch writes neither a type nor any text.
        writer.writeStartElement(nodeName);
        // Caller attributes are written first, before the type attribute that each branch adds.
        if (attrs != null && attrs.length > 0) {
            for (int i = 0; i < attrs.length; i++) {
                writer.writeAttribute(attrs[i].getName().getLocalPart(),
                        (attrs[i]).getValue());
            }
        }

        // An ImageFilter array is stored as its first filter only, and an empty array is stored as
        // null.
        if (object instanceof ImageFilter[]) {
            if (((ImageFilter[])object).length > 0)
                object = ((ImageFilter[])object)[0];
            else
                object = null;
        }

        // Branches are tested in order and the first match wins, so a subtype must come before its
        // supertype: CachingTexturePaint before IsTexturePaint, HTMLDocument before Document,
        // Rectangle2D before Shape. Paths and URLs are written unquoted, and the decoder's
        // decodeString leaves unquoted text unchanged.
        if (object instanceof File) {
            String fileLoc = ((File) object).getPath();
            writer.writeAttribute("type", "file");
            writer.writeCharacters(fileLoc);
        } else if (object instanceof URL) {
            URL url = (URL) object;
            writer.writeAttribute("type", "url");
            writer.writeCharacters(url.toString());
        } else if (object instanceof ExtendedURL) {
            ExtendedURL url = (ExtendedURL) object;
            writer.writeAttribute("type", "extended-url");
            Map<String,Object> values = url.getValues();
            Iterator<String> iter = values.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // Each URL value becomes an attribute. "type" and "key" are reserved because the
                // type attribute holds "extended-url" and the decoder skips both names, so values
                // under those names are reported with a stack dump and left out.
                if (key.equals("type") || key.equals("key")) {
                    System.err.println("the attribute name \"" + key + "\" is reserved");
                    Thread.dumpStack();
                } else {
                    writer.writeAttribute(key, values.get(key).toString());
                }
            }
            writer.writeCharacters(url.toString());
        } else if (object instanceof VisualAnimationMember.SourceFile) {
            VisualAnimationMember.SourceFile sf = (VisualAnimationMember.SourceFile) object;
            String fileLoc = sf.getFile().getPath();
            writer.writeAttribute("type", "sourcefile");
            writer.writeCharacters(fileLoc);
        } else if (object instanceof VisualAnimationMember.SourceURL) {
            VisualAnimationMember.SourceURL su = (VisualAnimationMember.SourceURL) object;
            URL url = su.url;
            writer.writeAttribute("type", "sourceurl");
            writer.writeCharacters(url.toString());
        } else if (object instanceof URLResource) {
            // The URL's content is registered with the ResourceManager, which returns the name it
            // was stored under. Only that name and the display name are written, in the quoted
            // form that the "urlresource" decoder strips.
            final URLResource url = (URLResource) object;
            final String resource = rm.addResource(url.getName(),
                    new EncodedResourceWriter() {
                        public void encodeResource(OutputStream out) throws IOException {
                            MiscIO.writeURLToOutputStream(url.getURL(), out);
                        }

                        /**
                         * @return true
                         */
                        public boolean isComparable() {
                            return true;
                        }


                    });
            writer.writeAttribute("type", "urlresource");
            writer.writeCharacters(
                    "resource=\"" + resource + "\" name=\"" +
                            url.getName() + "\"");
        } else if (object instanceof Point2D) {
            Point2D p = (Point2D) object;
            writer.writeAttribute("type", "point");
            // Written in the "x = # y = #" form, which parsePoint reads as a key/value table.
            writer.writeCharacters("x = " + p.getX() + " y = " + p.getY());
        } else if (object instanceof Guides) {
            writer.writeAttribute("type", "guides");
            writer.writeCharacters(((Guides) object).toString());
        } else if (object instanceof MeasuredDimension2D) {
            MeasuredDimension2D d = (MeasuredDimension2D) object;
            writer.writeAttribute("type", "dimension");
            // The units are stored by name so the decoder can pass them to MeasuredDimension2D as
            // text.
            writer.writeCharacters(
                    "width=" + d.getWidth() +
                            " height=" + d.getHeight() + " units=" +
                            UnitConversion.english.getUnitsName(
                                    d.getUnits()));
        } else if (object instanceof Dimension2D) {
            Dimension2D d = (Dimension2D) object;
            writer.writeAttribute("type", "dimension");
            // Sizes are written as doubles, for example "width=10.0 height=20.0". Without units,
            // the decoder rounds them back to an int Dimension.
            writer.writeCharacters(
                    "width=" + d.getWidth() +
                            " height=" + d.getHeight());
        } else if (object instanceof CachingTexturePaint) {
            CachingTexturePaint p = (CachingTexturePaint) object;
            final File f = p.getFile();

            String n = p.getName();
            AffineTransform transform = p.getTransform();
            Rectangle2D r = p.getAnchorRect();
            // The source file is copied into the resources under the paint's name.
            // addUniqueResource returns the name actually used, and the data records that name.
            // The text matches what the "cpattern" decoder expects: resource, rectangle, and a
            // transform only when it is not the identity.
            final String resource = rm.addUniqueResource(n, new EncodedResourceWriter() {
                @Override
                public void encodeResource(OutputStream out) throws IOException {
                    MiscIO.writeFileToOutputStream(f, out, false, null);
                }

                @Override
                public boolean isComparable() {
                    return true;
                }
            });

            writer.writeAttribute("type", "cpattern");
            String s = "resource=\"" + resource + "\" " +
                    describeRectangle(r);
            if (!transform.isIdentity()) {
                double[] d = new double[6];
                transform.getMatrix(d);
                s += " transform=" + toString(d);
            }
            writer.writeCharacters(s);
        } else if (object instanceof IsTexturePaint) {
            IsTexturePaint p = (IsTexturePaint) object;
            final BufferedImage bi = p.getImage();
            AffineTransform transform = p.getTransform();
            Rectangle2D r = p.getAnchorRect();
            // A general texture keeps only its image, so the pixels are stored as a PNG resource
            // and decoded later as type "pattern".
            final String resource = rm.addUniqueResource("pattern.png",
                    new EncodedResourceWriter() {
                        public void encodeResource(OutputStream out) throws IOException {
                            ImageUtilities.writePNG(bi, out);
                        }

                        /**
                         * @return true
                         */
                        public boolean isComparable() {
                            return true;
                        }

                    });
            writer.writeAttribute("type", "pattern");
            String s = "resource=\"" + resource + "\" " +
                    describeRectangle(r);
            if (!transform.isIdentity()) {
                double[] d = new double[6];
                transform.getMatrix(d);
                s += " transform=" + toString(d);
            }
            writer.writeCharacters(s);
        } else if (object instanceof Vectorizer) {
            final Vectorizer v = (Vectorizer) object;
            // Point data is written through the Vectorizer's own output and referenced as a plain
            // "resource". When decoding, a name ending in ".points" is read back with
            // SimpleVectorizer.
            final String resource = rm.addUniqueResource("vectorizer.points",
                    new ResourceWriter() {
                        public void outputResource(OutputStream out) throws IOException {
                            v.output(out, "");
                        }

                        /**
                         * @return true
                         */
                        public boolean isComparable() {
                            return true;
                        }
                    });
            writer.writeAttribute("type", "resource");
            writer.writeCharacters(resource);
        } else if (object instanceof CircularGradientPaintExt) {

            CircularGradientPaintExt g = (CircularGradientPaintExt) object;
            Point2D p1 = g.getPoint1();
            Point2D p2 = g.getPoint2();
            // Example text: "type=circular point1=(0.0,0.0) point2=(10.0,0.0) offset=0%
            // color=rgb(255,0,0) offset=100.0% color=rgb(0,0,255)". " transform=[...]" is added
            // only for a non-identity transform. This is the layout that the "gradient" decoder
            // searches.
            String s = "type=circular point1=(" +
                    p1.getX() + "," + p1.getY() + ") " +
                    "point2=(" + p2.getX() + "," + p2.getY() + ") " +
                    describeGradientStops(g.getColors(),
                            g.getIntervals());
            if (!g.getTransform().isIdentity()) {
                double[] d = new double[6];
                g.getTransform().getMatrix(d);
                s += " transform=" + toString(d) + "";
            }

            writer.writeAttribute("type", "gradient");
            writer.writeCharacters(s);

        } else if (object instanceof RadialGradientPaintExt) {
            RadialGradientPaintExt g = (RadialGradientPaintExt) object;
            Rectangle2D r = g.getBounds();
            // The bounds come right after "bounds=" and the stops follow them, which is why the
            // decoder can cut the bounds text at "offset".
            String s = "type=radial bounds=" + describeRectangle(r) +
                    " " + describeGradientStops(g.getColors(), g.getIntervals());
            if (!g.getTransform().isIdentity()) {
                double[] d = new double[6];
                g.getTransform().getMatrix(d);
                s += " transform=" + toString(d) + "";
            }
            writer.writeAttribute("type", "gradient");
            writer.writeCharacters(s);
        } else if (object instanceof AngularGradientPaint) {

            AngularGradientPaint g = (AngularGradientPaint) object;
            // The center is written as point1, and the decoder passes it back as the first point
            // of AngularGradientPaint.
            Point2D p1 = g.getCenter();
            Point2D p2 = g.getPoint2();
            String s = "type=angular point1=(" +
                    p1.getX() + "," + p1.getY() + ") " +
                    "point2=(" + p2.getX() + "," + p2.getY() + ") " +
                    "angle=" + g.getInitialAngle() + " " +
                    describeGradientStops(g.getColors(),
                            g.getIntervals());
            if (!g.getTransform().isIdentity()) {
                double[] d = new double[6];
                g.getTransform().getMatrix(d);
                s += " transform=" + toString(d) + "";
            }
            writer.writeAttribute("type", "gradient");
            writer.writeCharacters(s);

        } else if (object instanceof GradientPaintExt) {

            GradientPaintExt g = (GradientPaintExt) object;
            Point2D p1 = g.getStart();
            Point2D p2 = g.getEnd();
            // cyclic is always written and followed by a space, which the decoder uses to end the
            // value.
            String s = "type=linear point1=(" +
                    p1.getX() + "," + p1.getY() + ") " +
                    "point2=(" + p2.getX() + "," + p2.getY() + ") " +
                    ("cyclic=" + g.isCyclic() + " ") +
                    describeGradientStops(g.getColors(),
                            g.getIntervals());
            if (!g.getTransform().isIdentity()) {
                double[] d = new double[6];
                g.getTransform().getMatrix(d);
                s += " transform=" + toString(d) + "";
            }
            writer.writeAttribute("type", "gradient");
            writer.writeCharacters(s);
        } else if (object instanceof HTMLDocument) {

            HTMLDocument doc = (HTMLDocument) object;
            // Documents are stored as resources through writer objects that render them. The
            // element holds only the stored name, and the "resource" decoder picks a reader from
            // that name's extension.
            HTMLDocWriter htmlwriter = new HTMLDocWriter(doc);
            String htmlname = rm.addUniqueResource(htmlwriter.getName(),
                    htmlwriter);
            writer.writeAttribute("type", "resource");
            writer.writeCharacters(htmlname);
        } else if (object instanceof Document) {
            // *** Write out the rtf document to store it
            Document doc = (Document) object;
            // Any Document that is not an HTMLDocument goes through RTFDocWriter.
            RTFDocWriter rtfwriter = new RTFDocWriter(doc);
            String rtfname = rm.addUniqueResource(rtfwriter.getName(),
                    rtfwriter);
            writer.writeAttribute("type", "resource");
            writer.writeCharacters(rtfname);
        } else if (object instanceof String) {
            // Strings are written raw. The XML writer escapes them and the decoder is called with
            // decodeStrings false, so no encodeString quoting is added.
            writer.writeAttribute("type", "string");
            writer.writeCharacters((String) object);
        } else if (object instanceof Color) {
            writer.writeAttribute("type", "color");
            writer.writeCharacters(describeColor((Color) object));
        } else if (object instanceof Rectangle2D) {
            writer.writeAttribute("type", "rectangle");
            writer.writeCharacters(describeRectangle((Rectangle2D) object));
        } else if (object instanceof Shape) {
            writer.writeAttribute("type", "shape");
            // MiscAWT.toString here and MiscAWT.inputShape in the decoder form the shape text
            // pair.
            writer.writeCharacters(MiscAWT.toString((Shape) object, null));
        } else if (object instanceof Number) {
            writer.writeAttribute("type", "number");
            // Any Number subtype is written with its toString. The decoder returns only Long or
            // Double, chosen from the text.
            writer.writeCharacters(object.toString());
        } else if (object instanceof Boolean) {
            writer.writeAttribute("type", "boolean");
            writer.writeCharacters(object.toString());
        } else if (object instanceof java.awt.Stroke) {
            writer.writeAttribute("type", "stroke");
            // describeStroke output starts with "type=", and parseStroke reads that same text.
            writer.writeCharacters(describeStroke(object, false));
        } else if (object instanceof AffineTransform) {
            AffineTransform t = (AffineTransform) object;
            double[] d = new double[6];
            t.getMatrix(d);
            writer.writeAttribute("type", "transform");
            // All six matrix entries are written, for example "[1.0 0.0 0.0 1.0 5.0 0.0]".
            writer.writeCharacters(toString(d));
        } else if (object instanceof TTSEntry) {
            TTSEntry tts = (TTSEntry) object;
            String string = tts.getString();
            String c = "";

            // Long.MIN_VALUE is treated as no text-box ID. If the entry also has a string, the
            // string form below replaces the ID form. With neither, the element gets empty text
            // and decodes to null.
            if (tts.getTextBoxID() > Long.MIN_VALUE) {
                // *** Store this string in the encoding
                c = "type=\"tts.entry\" id=" + tts.getTextBoxID() + " ";
            }

            if (string != null) {
                // *** Store this string in the encoding
                c = "type=\"tts.entry\" string=\"" + tts.getString() + "\" ";
            }

            writer.writeAttribute("type", "audio");
            writer.writeCharacters(c);
        } else if (object instanceof AudioEntry) {
            final AudioEntry ae = (AudioEntry) object;
            final File f = ae.getFile();

            // The requested resource name keeps the file's suffix, for example "audio.wav" for the
            // suffix "wav".
            String fileSuffix = MiscIO.getSuffix(f);

            // write the file into the resources list
            final String resource = rm.addUniqueResource(
                    "audio." + fileSuffix,
                    new ResourceWriter() {
                        public void outputResource(OutputStream out) throws IOException {
                            MiscIO.writeFileToOutputStream(f, out, false, null);
                        }

                        /**
                         * @return true
                         */
                        public boolean isComparable() {
                            return true;
                        }
                    });
            // *** Create the resource string
            String c = "type=\"audio.entry\" " +
                    "resource=\"" + resource + "\" " +
                    "name=\"" + ae.getName() + "\" " +
                    "startTime=" + ae.getStartTime() + " " +
                    "cachedNaturalDuration=" + ae.getNaturalDuration() + " " +
                    "duration=" + ae.getDuration() + " " +
                    "looping=" + ae.isLooping() + " ";
            // The text follows the layout that the "audio.entry" decoder reads with
            // MiscIO.readTable: quoted resource and name, then startTime, cachedNaturalDuration,
            // duration and looping as plain values.
            writer.writeAttribute("type", "audio");
            writer.writeCharacters(c);
        } else if (object instanceof ImageFilter) {
            ImageFilter f = (ImageFilter) object;
            // The filter encodes itself without a header. If that yields null, no type or text is
            // written and the element stays empty.
            String s = ImageFilterUtilities.encodeImageFilter(f, rm, false);
            if (s != null) {
                writer.writeAttribute("type", "filter");
                writer.writeCharacters(s);
            }
        } else if (isNumberArray(object)) {
            // Checked after the specific types, so only primitive numeric arrays reach it. The
            // text is written without <numbers> tags because the type attribute already names it.
            String s = encodeNumberArray(object, false);
            writer.writeAttribute("type", "numbers");
            writer.writeCharacters(s);
        } else if (object instanceof Insets) {
            // *** Write out the insets value
            final Insets insets = (Insets) object;
            writer.writeAttribute("type", "insets");
            writer.writeCharacters(describeInsets(insets));
        } else if (object instanceof Look) {
            // Types that serialize themselves to XML are parsed into a DOM and written as a child
            // element, not as escaped text; the StAX decoder reads that child back with
            // readNextElement. A parse failure is printed and leaves the element with only its
            // type attribute.
            String lookXML = ((Look) object).getXML();
            writer.writeAttribute("type", "look");
            try {
                org.w3c.dom.Document d = DomFactory.parse(lookXML);
                StaxUtils.writeNode(writer, d.getDocumentElement());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (object instanceof ObjectAnimationSequence) {
            String lookXML = ((ObjectAnimationSequence) object).getXML();
            writer.writeAttribute("type", "objectanimationsequence");
            try {
                org.w3c.dom.Document d = DomFactory.parse(lookXML);
                StaxUtils.writeNode(writer, d.getDocumentElement());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (object instanceof Hyperlink) {
            String hyperlinkXML = ((Hyperlink) object).getXML();
            writer.writeAttribute("type", "hyperlink");
            try {
                org.w3c.dom.Document d = DomFactory.parse(hyperlinkXML);
                StaxUtils.writeNode(writer, d.getDocumentElement());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (object instanceof VisualCanvasSlideShowSettings) {
            // Slideshow settings need the ResourceManager so they can store their own resources
            // while producing their XML.
            String slideshowSettingsXML =
                    ((VisualCanvasSlideShowSettings) object).getXML(rm);
            writer.writeAttribute("type", "slideshowsettings");
            try {
                org.w3c.dom.Document d = DomFactory.parse(slideshowSettingsXML);
                StaxUtils.writeNode(writer, d.getDocumentElement());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ((object == null) || (object == NO_NULL_VALUE)) {
            writer.writeAttribute("type", "null");
            writer.writeCharacters("null");
        } else {
            // An unsupported class is recorded by its class name with type "unknown", which
            // decodes to null after a warning.
            ErrorManager.printOnce("Warning: XMLUtils was asked to " +
                    "encode an unknown object.  XMLUtils cannot " +
                    "encode an object of type \"" +
                    object.getClass().getName() + "\".");
            writer.writeAttribute("type", "unknown");
            writer.writeCharacters(object.getClass().getName());
        }
        writer.writeEndElement();
    }

    /**
     * Encodes an object into an XML string representation.
     */
    public static String encode(Object o, ResourceManager rm) {
        // Builds the older string form, where the element name is the type and textual values are
        // quoted with encodeString; decode(XMLTag, ...) reads it back with decodeStrings true. It
        // follows the stream encoder's checks but returns as soon as a type matches.
        if (o instanceof ImageFilter[]) {
            if (((ImageFilter[])o).length > 0)
                o = ((ImageFilter[])o)[0];
            else
                o = null;
        }

        if (o instanceof File) {
            String fileLoc = ((File) o).getPath();
            return "<file>" + encodeString(fileLoc) + "</file>";
        }
        if (o instanceof URL) {
            URL url = (URL) o;
            return "<url>" + encodeString(url.toString()) + "</url>";
        }
        // XML-producing types are embedded as one quoted string here instead of a child element,
        // and the decoder passes the unquoted XML text to their string constructors.
        if (o instanceof Look) {
            Look look = (Look) o;
            return "<look>" + encodeString(look.getXML()) + "</look>";
        }
        if (o instanceof ObjectAnimationSequence) {
            ObjectAnimationSequence seq = (ObjectAnimationSequence) o;
            return "<objectanimationsequence>" + encodeString(seq.getXML()) + "</objectanimationsequence>";
        }
        if (o instanceof VisualCanvasSlideShowSettings) {
            VisualCanvasSlideShowSettings s = (VisualCanvasSlideShowSettings) o;
            return "<slideshowsettings>" + encodeString(s.getXML(rm)) + "</slideshowsettings>";
        }

        if (o instanceof URLResource) {
            final URLResource url = (URLResource) o;
            final String resource = rm.addResource(url.getName(),
                    new EncodedResourceWriter() {
                        public void encodeResource(OutputStream out) throws IOException {
                            MiscIO.writeURLToOutputStream(url.getURL(), out);
                        }

                        /**
                         * @return true
                         */
                        public boolean isComparable() {
                            return true;
                        }

                    });
            return "<urlresource>" +
                    "resource=\"" + resource + "\" name=\"" +
                    url.getName() + "\"</urlresource>";
        }
        if (o instanceof Point2D) {
            Point2D p = (Point2D) o;
            // Points use the bracket form "(x,y)" here, which parsePoint reads with its tokenizer
            // branch.
            return "<point>(" + p.getX() + "," + p.getY() + ")</point>";
        }
        if (o instanceof Guides) {
            return "<guides>" + ((Guides) o).toString() + "</guides>";
        }
        if (o instanceof MeasuredDimension2D) {
            MeasuredDimension2D d = (MeasuredDimension2D) o;
            return "<dimension>" +
                    "width=" + d.getWidth() +
                    " height=" + d.getHeight() + " units=" +
                    UnitConversion.english.getUnitsName(
                            d.getUnits()) + "</dimension>";
        }
        if (o instanceof Dimension2D) {
            Dimension2D d = (Dimension2D) o;
            return "<dimension>" +
                    "width=" + d.getWidth() +
                    " height=" + d.getHeight() +
                    "</dimension>";
        }
        if (o instanceof CachingTexturePaint) {
            CachingTexturePaint p = (CachingTexturePaint) o;
            final File f = p.getFile();
            String n = p.getName();
            AffineTransform transform = p.getTransform();
            Rectangle2D r = p.getAnchorRect();
            final String resource = rm.addUniqueResource(n, new EncodedResourceWriter() {
                @Override
                public void encodeResource(OutputStream out) throws IOException {
                    MiscIO.writeFileToOutputStream(f, out, false, null);
                }

                @Override
                public boolean isComparable() {
                    return true;
                }
            });
            String s = "resource=\"" + resource + "\" " +
                    describeRectangle(r);
            if (!transform.isIdentity()) {
                double[] d = new double[6];
                transform.getMatrix(d);
                s += " transform=" + toString(d);
            }
            return "<cpattern>" + s + "</cpattern>";
        }
        if (o instanceof IsTexturePaint) {
            IsTexturePaint p = (IsTexturePaint) o;
            final BufferedImage bi = p.getImage();
            Rectangle2D r = p.getAnchorRect();
            AffineTransform transform = p.getTransform();
            final String resource = rm.addUniqueResource("pattern.png",
                    new EncodedResourceWriter() {
                        public void encodeResource(OutputStream out) throws IOException {
                            ImageUtilities.writePNG(bi, out);
                        }

                        /**
                         * @return true
                         */
                        public boolean isComparable() {
                            return true;
                        }

                    });
            String s = "resource=\"" + resource + "\" " +
                    describeRectangle(r);
            if (!transform.isIdentity()) {
                double[] d = new double[6];
                transform.getMatrix(d);
                s += " transform=" + toString(d);
            }
            return "<pattern>" + s + "</pattern>";
        }
        if (o instanceof Vectorizer) {
            final Vectorizer v = (Vectorizer) o;
            final String resource = rm.addUniqueResource("vectorizer.points",
                    new ResourceWriter() {
                        public void outputResource(OutputStream out) throws IOException {
                            v.output(out, "");
                        }

                        /**
                         * @return true
                         */
                        public boolean isComparable() {
                            return true;
                        }
                    });
            return "<resource>" + resource + "</resource>";
        }
        if (o instanceof CircularGradientPaintExt) {

            CircularGradientPaintExt g = (CircularGradientPaintExt) o;
            Point2D p1 = g.getPoint1();
            Point2D p2 = g.getPoint2();
            String s = "<gradient>type=circular point1=(" +
                    p1.getX() + "," + p1.getY() + ") " +
                    "point2=(" + p2.getX() + "," + p2.getY() + ") " +
                    describeGradientStops(g.getColors(),
                            g.getIntervals());
            if (!g.getTransform().isIdentity()) {
                double[] d = new double[6];
                g.getTransform().getMatrix(d);
                s += " transform=" + toString(d) + "";
            }
            s += "</gradient>";

            return s;
        }
        if (o instanceof RadialGradientPaintExt) {

            RadialGradientPaintExt g = (RadialGradientPaintExt) o;
            Rectangle2D r = g.getBounds();
            String s = "<gradient>type=radial bounds=" + describeRectangle(r) +
                    " " + describeGradientStops(g.getColors(), g.getIntervals());
            if (!g.getTransform().isIdentity()) {
                double[] d = new double[6];
                g.getTransform().getMatrix(d);
                s += " transform=" + toString(d) + "";
            }
            s += "</gradient>";
            return s;
        }
        if (o instanceof AngularGradientPaint) {

            AngularGradientPaint g = (AngularGradientPaint) o;
            Point2D p1 = g.getCenter();
            Point2D p2 = g.getPoint2();
            String s = "<gradient>type=angular point1=(" +
                    p1.getX() + "," + p1.getY() + ") " +
                    "point2=(" + p2.getX() + "," + p2.getY() + ") " +
                    "angle=" + g.getInitialAngle() + " " +
                    describeGradientStops(g.getColors(),
                            g.getIntervals());
            if (!g.getTransform().isIdentity()) {
                double[] d = new double[6];
                g.getTransform().getMatrix(d);
                s += " transform=" + toString(d) + "";
            }
            s += "</gradient>";

            return s;

        }
        if (o instanceof GradientPaintExt) {
            GradientPaintExt g = (GradientPaintExt) o;
            Point2D p1 = g.getStart();
            Point2D p2 = g.getEnd();
            String s = "<gradient>type=linear point1=(" +
                    p1.getX() + "," + p1.getY() + ") " +
                    "point2=(" + p2.getX() + "," +
                    p2.getY() + ") " +
                    "cyclic=" + g.isCyclic() + " " +
                    describeGradientStops(g.getColors(),
                            g.getIntervals());
            if (!g.getTransform().isIdentity()) {
                double[] d = new double[6];
                g.getTransform().getMatrix(d);
                s += " transform=" + toString(d) + "";
            }
            s += "</gradient>";
            return s;
        }
        if (o instanceof HTMLDocument) {
            HTMLDocument doc = (HTMLDocument) o;
            HTMLDocWriter writer = new HTMLDocWriter(doc);
            String name = rm.addUniqueResource(writer.getName(), writer);
            return "<resource>" + name + "</resource>";
        }
        if (o instanceof Document) {
            // *** Write out the rtf document to store it
            Document doc = (Document) o;
            RTFDocWriter writer = new RTFDocWriter(doc);
            String name = rm.addUniqueResource(writer.getName(), writer);
            return "<resource>" + name + "</resource>";
        }
        if (o instanceof String) {
            return "<string>" + encodeString((String) o) + "</string>";
        }
        if (o instanceof Color) {
            return "<color>" + describeColor(
                    (Color) o) + "</color>";
        }


        if (o instanceof Hyperlink) {
            // A hyperlink is stored through its toString, quoted, and read back with
            // Hyperlink.load on the unquoted string.
            return "<hyperlink>" + encodeString(o.toString()) + "</hyperlink>";
        }

        if (o instanceof Rectangle2D) {
            return "<rectangle>" +
                    describeRectangle(
                            (Rectangle2D) o) + "</rectangle>";
        }
        if (o instanceof Shape) {
            return "<shape>" + MiscAWT.toString((Shape) o,
                    null) + "</shape>";
        }
        if (o instanceof Number) {
            return "<number>" + o + "</number>";
        }
        if (o instanceof Boolean) {
            return "<boolean>" + o + "</boolean>";
        }
        if (o instanceof Insets) {
            // *** Write out the insets value
            final Insets insets = (Insets) o;
            return "<insets>" + describeInsets(insets) + "</insets>";
        }
        if (o instanceof java.awt.Stroke) {
            return "<stroke>" + describeStroke(o, false) +
                    "</stroke>";
        }
        if (o instanceof AffineTransform) {
            AffineTransform t = (AffineTransform) o;
            double[] d = new double[6];
            t.getMatrix(d);
            return "<transform>" + toString(d) + "</transform>";
        }
        if (o instanceof TTSEntry) {
            TTSEntry tts = (TTSEntry) o;
            String string = tts.getString();
            // Here the text-box ID is used first when one is set, and the string only when there
            // is no ID. An entry with neither falls past the remaining branches and is reported as
            // unknown.
            if (tts.getTextBoxID() > Long.MIN_VALUE) {
                // *** Store this string in the encoding
                String c = "type=\"tts.entry\" id=" + tts.getTextBoxID() + " ";
                return "<audio>" + c + "</audio>";
            }
            if (string != null) {
                // *** Store this string in the encoding
                String c = "type=\"tts.entry\" string=\"" + tts.getString() + "\" ";
                return "<audio>" + c + "</audio>";
            }
        } else if (o instanceof AudioEntry) {
            final AudioEntry ae = (AudioEntry) o;
            final File f = ae.getFile();

            String fileSuffix = MiscIO.getSuffix(f);

            // write the file into the resources list
            final String resource = rm.addUniqueResource(
                    "audio." + fileSuffix,
                    new ResourceWriter() {
                        public void outputResource(OutputStream out) throws IOException {
                            MiscIO.writeFileToOutputStream(f, out, false, null);
                        }

                        /**
                         * @return true
                         */
                        public boolean isComparable() {
                            return true;
                        }
                    });
            // *** Create the resource string
            String c = "type=\"audio.entry\" " +
                    "resource=\"" + resource + "\" " +
                    "name=\"" + ae.getName() + "\" " +
                    "startTime=" + ae.getStartTime() + " " +
                    "cachedNaturalDuration=" + ae.getNaturalDuration() + " " +
                    "duration=" + ae.getDuration() + " " +
                    "looping=" + ae.isLooping() + " ";
            return "<audio>" + c + "</audio>";
        } else if (o instanceof ImageFilter) {
            ImageFilter f = (ImageFilter) o;
            // The filter's own encoding, including its header, is the whole result.
            return ImageFilterUtilities.encodeImageFilter(f, rm, true);
        } else if (isNumberArray(o)) {
            // Numeric arrays carry their own <numbers> tags.
            return encodeNumberArray(o, true);
        }
        // Null becomes an empty <null> element, which the "null" decoder branch accepts.
        if (o == null) {
            return "<null></null>";
        }
        ErrorManager.printOnce("Warning: XMLUtils was asked to " +
                "encode an unknown object.  XMLUtils cannot " +
                "encode an object of type \"" +
                o.getClass().getName() + "\".");
        return "<unknown>" + o.getClass().getName() +
                "</unknown>";
    }

    /**
     * Describes the stroke object.
     */
    public static String describeStroke(Object obj, boolean inner) {
        // The prefix is "innertype=" when describing the stroke inside an arrow, so its keys can
        // sit in the same string as the arrow's. Values follow "key=" and are separated by spaces,
        // the layout that parseStroke scans for. A stroke that is not one of the four handled
        // classes gives only the prefix.
        String txt = "type=";
        if (inner)
            txt = "innertype=";
        if (obj instanceof ModernStroke) {
            ModernStroke modern = (ModernStroke) obj;
            txt += "modern width=" + modern.width + " " +
                    "angle=" + modern.angle;
        } else if (obj instanceof BasicStroke) {
            BasicStroke s = (BasicStroke) obj;
            // getDashArray returns null for a solid stroke, and only then are the dash keys left
            // out; otherwise the array is written by toString as "[a b ...]".
            float[] array = s.getDashArray();
            // *** Describe the basic stroke
            txt += "basic width=" + s.getLineWidth() + " ";
            switch (s.getEndCap()) {
                case BasicStroke.CAP_BUTT:
                    txt += "cap=butt ";
                case BasicStroke.CAP_ROUND:
                    txt += "cap=round ";
                case BasicStroke.CAP_SQUARE:
                    txt += "cap=square ";
            }
            switch (s.getLineJoin()) {
                case BasicStroke.JOIN_BEVEL:
                    txt += "join=bevel ";
                case BasicStroke.JOIN_ROUND:
                    txt += "join=round ";
                case BasicStroke.JOIN_MITER:
                    txt += "join=miter ";
            }
            // The miter limit is written as "miter limit=#", and parseStroke finds it by the word
            // "limit".
            txt += "miter limit=" + s.getMiterLimit();
            if (array != null) {
                txt += " dash phase=" + s.getDashPhase();
                txt += " dash array=" + XMLUtils.toString(array);
            }
        } else if (obj instanceof WaveStroke) {
            // A wave stroke stores its width, amplitude and length.
            WaveStroke s = (WaveStroke) obj;
            // *** General wave stroke
            txt += "wave width=" + s.getLineWidth() +
                    " amplitude=" + s.getWaveAmplitude() + " " +
                    "length=" + s.getWaveLength();
        } else if (obj instanceof ArrowStroke) {
            // An arrow appends its inner stroke's description using the inner prefix.
            ArrowStroke arrow = (ArrowStroke) obj;
            txt += "type=arrow " +
                    "arrowwidth=" + arrow.getLineWidth() + " " +
                    "arrowtype=" + arrow.getType() + " " +
                    describeStroke(arrow.getInnerStroke(), true);
        }
        return txt;
    }

    /**
     * Parses the stroke object.
     */
    public static Stroke parseStroke(String s, boolean inner) {
        String fs;
        // Every key is found by plain substring search in the lowercased text, taking the value
        // from after the next "=" to the following space. The width must be followed by a space,
        // because without one substring(0, -1) throws.
        s = s.toLowerCase();
        float width;
        // *** The width should be there for certain.
        fs = s.substring(s.indexOf("width") + "width".length());
        fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
        fs = fs.substring(0, fs.indexOf(' ')).trim();
        width = Float.parseFloat(fs);
        // *** Detect the desired stroke type
        if (s.indexOf("arrow") != -1 && !inner) {
            // *** We have to create the arrow stroke
            fs = s.substring(s.indexOf("arrowwidth") + "arrowwidth".length());
            // An arrow reads arrowwidth and arrowtype, then parses the inner stroke from the same
            // text with inner set. That skips this branch, so the inner text is read as one of the
            // other kinds.
            fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
            if (fs.indexOf(' ') != -1)
                fs = fs.substring(0, fs.indexOf(' ')).trim();
            float arrowwidth = Float.parseFloat(fs);
            // *** Retrieve the arrow type
            fs = s.substring(s.indexOf("arrowtype") + "arrowtype".length());
            fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
            if (fs.indexOf(' ') != -1)
                fs = fs.substring(0, fs.indexOf(' ')).trim();
            int arrowtype = Integer.parseInt(fs);
            Stroke innerStroke = parseStroke(s, true);
            if (innerStroke != null) {
                return new ArrowStroke(arrowtype, innerStroke);
            } else {
                return new ArrowStroke(arrowwidth, arrowtype);
            }
        }
        // The kind is chosen by a word appearing anywhere in the text, checked in the order arrow,
        // modern, wave; anything else is treated as a basic stroke.
        if (s.indexOf("modern") != -1) {
            // *** Create the modern stroke
            fs = s.substring(s.indexOf("angle") + "angle".length());
            fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
            if (fs.indexOf(' ') != -1)
                fs = fs.substring(0, fs.indexOf(' ')).trim();
            float angle = Float.parseFloat(fs);
            return new ModernStroke(width, angle);
        }
        if (s.indexOf("wave") != -1) {
            // *** Create the wave stroke
            fs = s.substring(s.indexOf("length") + "length".length());
            fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
            if (fs.indexOf(' ') != -1)
                fs = fs.substring(0, fs.indexOf(' ')).trim();
            float length = Float.parseFloat(fs);
            // *** Parse out the amplitude value
            fs = s.substring(s.indexOf("amplitude") + "amplitude".length());
            fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
            if (fs.indexOf(' ') != -1)
                fs = fs.substring(0, fs.indexOf(' ')).trim();
            float amplitude = Float.parseFloat(fs);
            return new WaveStroke(width, length, amplitude);
        }
        // *** The type is not modern... it must be a basic stroke
        // *** Retrieve the endcap
        fs = s.substring(s.indexOf("cap") + "cap".length());
        // Cap and join fall back to butt and miter unless the word is "round", "square" or
        // "bevel", and the first "cap" and "join" in the text are used. For example "type=basic
        // width=2.0 cap=round join=bevel miter limit=10.0" gives new BasicStroke(2, CAP_ROUND,
        // JOIN_BEVEL, 10).
        fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
        fs = fs.substring(0, fs.indexOf(' ')).trim();
        String capString = fs;
        int cap = BasicStroke.CAP_BUTT;
        if (capString.equals("round")) cap = BasicStroke.CAP_ROUND;
        if (capString.equals("square")) cap = BasicStroke.CAP_SQUARE;
        // *** Retrieve the join
        fs = s.substring(s.indexOf("join") + "join".length());
        fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
        fs = fs.substring(0, fs.indexOf(' ')).trim();
        String joinString = fs;
        int join = BasicStroke.JOIN_MITER;
        if (joinString.equals("bevel")) join = BasicStroke.JOIN_BEVEL;
        if (joinString.equals("round")) join = BasicStroke.JOIN_ROUND;
        // *** Retrieve the miter limit
        fs = s.substring(s.indexOf("limit") + "limit".length());
        fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
        if (fs.indexOf(' ') != -1)
            fs = fs.substring(0, fs.indexOf(' ')).trim();
        // The miter limit may end the text, so its trailing space is optional, unlike width, cap
        // and join.
        float miterLimit = Float.parseFloat(fs);
        // *** Check to see if the dash array is defined
        if (s.indexOf("dash") != -1) {
            // *** The graphic has a dash
            // *** Retrieve the dash phase
            fs = s.substring(s.indexOf("phase") + "phase".length());
            // A dashed stroke needs a phase followed by a space, plus a bracketed array. The array
            // is the text between the first '[' and ']', tokenized by parseFloatArray.
            fs = fs.substring(fs.indexOf("=") + "=".length()).trim();
            fs = fs.substring(0, fs.indexOf(' ')).trim();
            float dashPhase = Float.parseFloat(fs);
            // *** Parse the entries from the dash array
            float[] array = parseFloatArray(
                    s.substring(s.indexOf('['), s.indexOf(']')));
            // *** Create this basic stroke
            return new BasicStroke(width, cap, join, miterLimit, array,
                    dashPhase);
        }
        return new BasicStroke(width, cap, join, miterLimit);
    }

    /**
     * Marker object, shared with DocumentAttributes, for a value that is explicitly null.
     * decodeNode returns it for type "null", and the stream encoder writes it the same way as
     * null.
     */
    private static Object NO_NULL_VALUE = DocumentAttributes.NullObjectSingleton.NULL_OBJECT;
}
