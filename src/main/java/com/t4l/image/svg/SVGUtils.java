/*
 * Static helpers that turn SVG attribute text into Java2D values (lengths, colours, rectangles,
 * path tokens, transform arguments), along with the element, attribute and path-letter names they
 * look up. Two parallel families of parseRect, validateAttrib and getValueFromTag exist: one reads
 * DOM Nodes and one reads XMLTag objects. Both feed parseUnit and getValueFromStyle. The only
 * shared state is the static colorList, used for named colours, and the transparent colour
 * returned for "none". prepForSVG stands apart and turns any paint outside the supported set into
 * an image texture.
 */
package com.t4l.image.svg;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.ColorList;
import com.t4l.awt.IsTexturePaint;
import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SVGUtils {
  public static String SVG = "svg";
  public static String SVG_GROUP = "g";
  public static String SVG_DEFS = "defs";

  public static String SVG_ELEMENT_PATH = "path";
  public static String SVG_ELEMENT_IMAGE = "image";
  public static String SVG_ELEMENT_TEXT = "text";
  public static String SVG_ELEMENT_TSPAN = "tspan";
  public static String SVG_ELEMENT_RECT = "rect";
  public static String SVG_ELEMENT_CIRCLE = "circle";
  public static String SVG_ELEMENT_ELLIPSE = "ellipse";
  public static String SVG_ELEMENT_LINE = "line";
  public static String SVG_ELEMENT_POLYLINE = "polyline";
  public static String SVG_ELEMENT_POLYGON = "polygon";
  public static String SVG_LINEAR_GRADIENT = "linearGradient";
  public static String SVG_RADIAL_GRADIENT = "radialGradient";
  public static String SVG_ELEMENT_STOP = "stop";

  public static String SVG_ATTRIB_FILL = "fill";
  public static String SVG_ATTRIB_FILL_OPACITY = "fill-opacity";
  public static String SVG_ATTRIB_ID = "id";

  public static String SVG_ATTRIB_X1 = "x1";
  public static String SVG_ATTRIB_Y1 = "y1";
  public static String SVG_ATTRIB_X2 = "x2";
  public static String SVG_ATTRIB_Y2 = "y2";

  public static String SVG_ATTRIB_CX = "cx";
  public static String SVG_ATTRIB_CY = "cy";
  public static String SVG_ATTRIB_FX = "fx";
  public static String SVG_ATTRIB_FY = "fy";
  public static String SVG_ATTRIB_RX = "rx";
  public static String SVG_ATTRIB_RY = "ry";
  public static String SVG_ATTRIB_R = "r";

  public static String SVG_ATTRIB_TRANSFORM = "transform";
  public static String SVG_ATTRIB_TRANSLATE = "translate";
  public static String SVG_ATTRIB_SCALE = "scale";

  public static String SVG_ATTRIB_STOP = "stop";
  public static String SVG_ATTRIB_STOP_OPACITY = "stop-opacity";
  public static String SVG_ATTRIB_STOP_COLOR = "stop-color";
  public static String SVG_ATTRIB_OFFSET = "offset";

  public static String SVG_ATTRIB_XLINK = "xlink:href";
  public static String SVG_ATTRIB_STROKE = "stroke";
  public static String SVG_ATTRIB_STROKE_LINECAP = "stroke-linecap";
  public static String SVG_ATTRIB_STROKE_LINEJOIN = "stroke-linejoin";
  public static String SVG_ATTRIB_STROKE_MITERLIMIT = "stroke-miterlimit";
  public static String SVG_ATTRIB_STROKE_OPACITY = "stroke-opacity";
  public static String SVG_ATTRIB_STROKE_DASHARRAY = "stroke-dasharray";
  public static String SVG_ATTRIB_STROKE_DASHOFFSET = "stroke-dashoffset";
  public static String SVG_ATTRIB_STROKE_WIDTH = "stroke-width";
  public static String SVG_ATTRIB_FONT_FAMILY = "font-family";
  public static String SVG_ATTRIB_FONT_STYLE = "font-style";
  public static String SVG_ATTRIB_FONT_SIZE = "font-size";
  public static String SVG_ATTRIB_FONT_WEIGHT = "font-weight";
  public static String SVG_ATTRIB_FONT_NORMAL = "normal";
  public static String SVG_ATTRIB_FONT_BOLD = "bold";
  public static String SVG_ATTRIB_FONT_UNDERLINE = "underline";
  public static String SVG_ATTRIB_FONT_ITALIC = "italic";
  public static String SVG_ATTRIB_WIDTH = "width";
  public static String SVG_ATTRIB_HEIGHT = "height";

  public static String SVG_ATTRIB_X = "x";
  public static String SVG_ATTRIB_Y = "y";

  public static String SVG_ATTRIB_POINTS = "points";
  public static String SVG_ATTRIB_PATH_DATA = "d";

  public static String SVG_PROPERTY_CURRENTCOLOR = "currentColor";
  public static String SVG_PROPERTY_NONE = "none";

  /**
   * Each path command comes as an uppercase and a lowercase letter; the constant names mark
   * uppercase as absolute and lowercase as relative coordinates.
   */
  public static final String PATH_ARC_ABS_LETTER = "A";

  public static final String PATH_ARC_REL_LETTER = "a";

  public static final String PATH_CLOSEPATH_ABS_LETTER = "Z";

  public static final String PATH_CLOSEPATH_REL_LETTER = "z";

  public static final String PATH_CURVETO_CUBIC_ABS_LETTER = "C";

  public static final String PATH_CURVETO_CUBIC_REL_LETTER = "c";

  public static final String PATH_CURVETO_CUBIC_SMOOTH_ABS_LETTER = "S";

  public static final String PATH_CURVETO_CUBIC_SMOOTH_REL_LETTER = "s";

  public static final String PATH_CURVETO_QUADRATIC_ABS_LETTER = "Q";

  public static final String PATH_CURVETO_QUADRATIC_REL_LETTER = "q";

  public static final String PATH_CURVETO_QUADRATIC_SMOOTH_ABS_LETTER = "T";

  public static final String PATH_CURVETO_QUADRATIC_SMOOTH_REL_LETTER = "t";

  public static final String PATH_LINETO_ABS_LETTER = "L";

  public static final String PATH_LINETO_REL_LETTER = "l";

  public static final String PATH_LINETO_HORIZONTAL_ABS_LETTER = "H";

  public static final String PATH_LINETO_HORIZONTAL_REL_LETTER = "h";

  public static final String PATH_LINETO_VERTICAL_ABS_LETTER = "V";

  public static final String PATH_LINETO_VERTICAL_REL_LETTER = "v";

  public static final String PATH_MOVETO_ABS_LETTER = "M";

  public static final String PATH_MOVETO_REL_LETTER = "m";

  /**
   * Only the XMLTag overload of getValueFromTag uses this constant; the Node overload spells
   * "style" inline.
   */
  public static String SVG_ATTRIB_STYLE = "style";

  /** Patches a paint object for SVG.
   */
  public static Paint prepForSVG(Paint p, Rectangle2D r) {
    // Paints outside the four types accepted by supportedPaint are rasterized once over r into an
    // ARGB image, which is wrapped as a texture tied to r. Supported paints are returned
    // unchanged.
    if (!supportedPaint(p)) {
      int x = (int) r.getX();
      int y = (int) r.getY();
      // BufferedImage throws IllegalArgumentException for a zero width or height, so sizes are
      // clamped to at least 1; the double-to-int casts truncate, e.g. 4.9 becomes 4.
      int w = Math.max(1, (int) r.getWidth());
      int h = Math.max(1, (int) r.getHeight());
      BufferedImage tfill = new BufferedImage(w, h,
          BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = tfill.createGraphics();
      // Shifting by the rectangle's origin makes filling r in user space land at pixel (0,0); r at
      // (10,20) sized 5x5 fills image pixels 0..4 on each axis.
      g.translate( -x, -y);
      g.setPaint(p);
      g.fill(r);
      g.dispose();
      return new CachingTexturePaint(tfill, r);
    }
    return p;
  }

  public static boolean supportedPaint(Paint p) {
    if (p instanceof java.awt.Color) {
      return true;
    }
    if (p instanceof IsTexturePaint) {
      return true;
    }

    if (p instanceof GradientPaintExt) {
      return true;
    }
    if (p instanceof CircularGradientPaintExt) {
      return true;
    }
    return false;
  }

  public static double parseUnit(String l, Rectangle2D bounds,
      String axis) {
    // Double.MIN_VALUE is the smallest positive double, not a negative number, so callers that
    // test for 0 do not catch a failed parse.
    double ret = Double.MIN_VALUE;

    if (l == null) return ret;
    if (axis == null) axis = "";
    // A percentage without bounds falls to the unit branch below, where "50%" is read as unit
    // "0%", fails to parse and yields MIN_VALUE. Inside this branch a malformed number is not
    // caught, so the NumberFormatException reaches the caller.
    if (l.endsWith("%") && bounds != null) {
      String percent = l.substring(0, l.length() - 1);
      double p = Double.parseDouble(percent) / 100.0;
      if (axis.equals(SVG_ATTRIB_WIDTH)) {
        ret = bounds.getWidth() * p;
      }
      else if (axis.equals(SVG_ATTRIB_HEIGHT)) {
        ret = bounds.getHeight() * p;
      }
      else {
        //if we dont have the width or height,
        //We can still interpolate the bounds
        //using the rectangular hypotenuse wierdness.
        double wierdSVG = Math.sqrt(Math.pow(bounds.getWidth(), 2)

            + Math.pow(bounds.getHeight(), 2)) / Math.sqrt(2.0);
        ret = wierdSVG * p;

      }
    }
    else {
      try {

        // The last two characters are taken as the unit, and results are in pixels at 90 per inch:
        // pt 90/72=1.25, pc 12pt=15, mm 90/25.4, cm ten times that. So "10mm" gives 35.43307. An
        // unknown suffix parses the whole string, so "1e3" gives 1000 and "5em" fails, leaving
        // MIN_VALUE.
        if (l.length() > 2) {
          String trimmed = l.substring(0, l.length() - 2);
          String unit = l.substring(l.length() - 2, l.length());
          if (unit.equals("pt")) {
            ret = Double.parseDouble(trimmed) * 1.25;
          }
          else if (unit.equals("pc")) {
            ret = Double.parseDouble(trimmed) * 15.0;
          }
          else if (unit.equals("mm")) {
            ret = Double.parseDouble(trimmed) * 3.543307;
          }
          else if (unit.equals("cm")) {
            ret = Double.parseDouble(trimmed) * 35.43307;
          }
          else if (unit.equals("in")) {
            ret = Double.parseDouble(trimmed) * 90;
          }
          else if (unit.equals("px")) {
            ret = Double.parseDouble(trimmed);
          }
          else {
            ret = Double.parseDouble(l);
          }
        }
        else {
          ret = Double.parseDouble(l);
        }
      }
      catch (NumberFormatException e) {
      }
    }
    return ret;
  }

  /**
   * The path data is split into tokens one character at a time. Digits and '.' extend the buffer,
   * ',' ends it, and '-' ends it and starts a signed number. Any other character, including
   * whitespace, ends the buffer and starts a new one with itself; a lone blank trims to empty and
   * is dropped. "M 10 -5" gives [M, 10, -5], but a letter directly followed by a digit stays
   * joined: "M10-5" gives [M10, -5]. An exponent is split apart: "1e-5" gives [1, e, -5].
   */
  public static String[] parsePath(String s) {
    Vector v = new Vector();
    String buffer = "";

    int i = 0;
    while (i < s.length()) {
      String cur = s.substring(i, i + 1);
      boolean n = Character.isDigit(cur.charAt(0));
      if (!n) {
        if (cur.equals(".")) {
          buffer += cur;
        }
        else if (cur.equals(",")) {
          if (!buffer.trim().equals("")) {
            v.add(buffer.trim());
          }
          buffer = "";

        }
        else if (cur.equals("-")) {
          if (!buffer.trim().equals("")) {
            v.add(buffer.trim());
            buffer = "";
          }
          buffer += cur;
        }
        else {
          if (!buffer.trim().equals("")) {
            v.add(buffer.trim());
          }
          buffer = cur;
        }
      }
      else {
        buffer += cur;
      }
      i++;
    }

    if (!buffer.trim().equals("")) {
      v.add(buffer.trim());
    }

    String[] ret = (String[]) v.toArray(new String[v.size()]);

    return ret;
  } //end func parse path

  /**
   * Only c's width, height, x and y are read. t is unwrapped and cast but not otherwise used.
   */
  public static Rectangle2D parseRect(Node t, Node c, Rectangle2D d) {
    if (t.getNodeType() == Node.DOCUMENT_NODE) {
      t = ((Document) t).getDocumentElement();
    }
    if (c.getNodeType() == Node.DOCUMENT_NODE) {
      c = ((Document) c).getDocumentElement();
    }
    //make sure we have elements.
    Element t1 = (Element) t;
    Element c1 = (Element) c;

    String aw = c1.getAttribute(SVG_ATTRIB_WIDTH);
    String ah = c1.getAttribute(SVG_ATTRIB_HEIGHT);
    String ax = c1.getAttribute(SVG_ATTRIB_X);
    String ay = c1.getAttribute(SVG_ATTRIB_Y);

    // DOM getAttribute returns "" for a missing attribute, which validateAttrib maps to d's value
    // as text. "200.0" then has unit "0.", so parseUnit parses the whole string and gets 200.
    String vw = validateAttrib(aw, "" + d.getWidth());
    String vh = validateAttrib(ah, "" + d.getHeight());
    String vx = validateAttrib(ax, "" + d.getX());
    String vy = validateAttrib(ay, "" + d.getY());

    double width = parseUnit(vw, d, SVG_ATTRIB_WIDTH);
    double height = parseUnit(vh, d, SVG_ATTRIB_HEIGHT);
    double x = parseUnit(vx, d, SVG_ATTRIB_X);
    double y = parseUnit(vy, d, SVG_ATTRIB_Y);

    // A result of exactly zero is replaced by d's value, so an explicit x="0" with d at x=10
    // yields 10. A failed parse gives MIN_VALUE, which is not zero and is kept.
    if (width == 0.0) {
      width = d.getWidth();
    }
    if (height == 0.0) {
      height = d.getHeight();
    }
    if (x == 0.0) {
      x = d.getX();
    }
    if (y == 0.0) {
      y = d.getY();
    }

    return new Rectangle2D.Double(x, y, width, height);
  }

  /**
   * Treats both null and the empty string as absent and returns d. d itself may be null, which
   * getValueFromTag uses to test for presence.
   */
  public static String validateAttrib(String a, String d) {
    if (a == null) {
      return d;
    }
    if (a != null) {
      if (a.length() == 0) {
        return d;
      }
    }
    return a;
  }

  static ColorList colorList = ColorList.SVG;
  public static Color transparent = new Color(0, 0, 0, 0);

  /**
   * Checks run in this order: null gives d, "none" gives fully transparent, short hex is expanded,
   * then Color.decode, then rgb(...), then a colour name, then d. Color.decode also accepts plain
   * decimal or 0x numbers, so "255" decodes to blue.
   */
  public static Color parseColor(String fill, Color d) {
    if (fill == null) {
      return d;
    }
    fill = fill.trim();

    if (fill.equals(SVG_PROPERTY_NONE)) {
      return transparent;
    }

    // A three-digit hex form doubles each digit: "#f80" becomes "#ff8800".
    if (fill.length() == 4 && fill.startsWith("#")) {
      fill = "#" + fill.charAt(1) + fill.charAt(1) + fill.charAt(2)
          + fill.charAt(2) + fill.charAt(3) + fill.charAt(3);
    }

    try {
      return Color.decode(fill);
    }
    catch (NumberFormatException ex) {
      if (fill.startsWith("rgb")) {

        String s = fill.substring(fill.indexOf('(') + 1);
        // Commas and parentheses are delimiters and are not returned as tokens. Each of red, green
        // and blue takes the next token that parses as an integer and is clamped to 0..255. Tokens
        // that fail to parse are skipped, and tokens after blue are ignored.
        StringTokenizer t = new StringTokenizer(s, ",()");
        int red = -1;
        int green = -1;
        int blue = -1;
        float alpha = 1.0f;
        String token;
        while (t.hasMoreTokens()) {
          token = t.nextToken().trim();
          if (token.equals(",")) {
          }
          else {
            if (token.endsWith("%")) {
              String temp = token.substring(0, token.length() - 1);
              int i;
              try {
                // Percentages scale to 0..255 and truncate: "50%" gives 127, so "rgb(255, 50%, 0)"
                // gives (255,127,0). A non-integer percentage such as "50.5%" becomes 0.
                i = (int) (255 * Integer.parseInt(temp) / 100.0);
                token = i + "";
              }
              catch (NumberFormatException ex2) {
                token = "0";
              }
            }
            if (red == -1) {
              try {
                int i = Integer.parseInt(token);
                red = i;
                if (red < 0) {
                  red = 0;
                }
                if (red > 255) {
                  red = 255;
                }
              }
              catch (NumberFormatException ex2) {
              }
            }
            else if (green == -1) {
              try {
                int i = Integer.parseInt(token);
                green = i;
                if (green < 0) {
                  green = 0;
                }
                if (green > 255) {
                  green = 255;
                }
              }
              catch (NumberFormatException ex2) {
              }
            }
            else if (blue == -1) {
              try {
                int i = Integer.parseInt(token);
                blue = i;
                if (blue < 0) {
                  blue = 0;
                }
                if (blue > 255) {
                  blue = 255;
                }
              }
              catch (NumberFormatException ex2) {
              }
            }
          } //end the last else.
        } //end while tokens available

        // If any channel is missing, d is returned. Otherwise the colour is always opaque,
        // whatever alpha text follows.
        if (red == -1 || green == -1 || blue == -1) {
          return d;
        }
        return new Color(red, green, blue, 255);

      } //not an RGB(...)
      else {
        Color c = colorList.getColorForName(fill);
        if (c != null) {
          return c;
        }
      }
    }
    return d;
  }

  /**
   * A fraction in 0..1 is scaled to 0..255 and truncated, so 0.5 gives 127; out-of-range results
   * are clamped by the int overload.
   */
  public static Color setOpacity(Color c, double o) {
    return setOpacity(c, (int) (o * 255));
  }

  public static Color setOpacity(Color c, int o) {
    if (o < 0) {
      o = 0;
    }
    if (o > 255) {
      o = 255;
    }
    // A new Color is built with c's RGB and the clamped alpha, so c itself is left unchanged.
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), o);
  }

  /**
   * Precedence is t's attribute, then r's attribute, then t's style, then r's style. r's style is
   * consulted only when t has no style attribute at all, so a t style lacking the key returns
   * null. r may be null; t may not.
   */
  public static String getValueFromTag(Node t, Node r, String key) {
    if (t.getNodeType() == Node.DOCUMENT_NODE) {
      t = ((Document) t).getDocumentElement();
    }
    if (r != null && r.getNodeType() == Node.DOCUMENT_NODE) {
      r = ((Document) r).getDocumentElement();
    }
    //make sure we have elements.
    Element t1 = (Element) t;
    Element r1 = (Element) r;
    //pull the string from the parent tag.
    String fa = validateAttrib(t1.getAttribute(key), null);
    if ( (r1 != null) && fa == null) {
      if (r1 != null) {
        fa = validateAttrib(r1.getAttribute(key), null);
      }
    }
    String ret = null;
    if (fa == null) {
      //try styles instead.
      if (validateAttrib(t1.getAttribute("style"), null) != null) {
        ret = getValueFromStyle(t1.getAttribute("style"), key);
      }
      else if ( (r1 != null) && (validateAttrib(r1.getAttribute("style"), null) != null)) {
        ret = getValueFromStyle(r1.getAttribute("style"), key);
      }
    }
    else {
      ret = fa;
    }
    return ret;
  }

  /**
   * Declarations are split on ';' and lowercased before matching, so the key matches regardless of
   * case and the value comes back lowercased: "Fill:#FF0000" gives "#ff0000". The first match
   * wins; null means none was found.
   */
  public static String getValueFromStyle(String style, String key) {
    if (style == null) {
      return null;
    }
    StringTokenizer token = new StringTokenizer(style, ";");
    while (token.hasMoreTokens()) {
      String m = token.nextToken().toLowerCase();
      int colon = m.indexOf(':');
      if (colon != -1 && m.substring(0, colon).trim().equals(key.toLowerCase())) {
        String res = m.substring(colon + 1, m.length());
        return res.trim();
      }
    }
    return null;
  }

  /**
   * Arguments are taken from just after the first "key(" up to the next ')' and split on commas
   * and whitespace, so "translate(5,7)" gives [5, 7]. A single argument is duplicated, so
   * "scale(2)" gives [2, 2]. An empty list such as "scale()" throws ArrayIndexOutOfBoundsException
   * at ret[0].
   */
  public static String[] getValueFromTransform(String t, String key) {
    String k = t.substring(t.indexOf(key + "(") + key.length() + 1,

        t.length());
    String r = k.substring(0, k.indexOf(")"));
    Vector v = new Vector();
    StringTokenizer token = new StringTokenizer(r, ", \t\n\r\f");
    while (token.hasMoreTokens()) {
      v.add(token.nextToken());
    }

    String[] ret = (String[]) v.toArray(new String[v.size()]);
    if (ret.length < 2) {
      String[] newr = new String[2];
      newr[0] = ret[0];
      newr[1] = ret[0];
      ret = newr;
    }
    return ret;
  }

  public static Rectangle2D parseRect(XMLTag t, XMLTag c, Rectangle2D d) {
    XMLAttribute aw = c.getAttribute(SVG_ATTRIB_WIDTH);
    XMLAttribute ah = c.getAttribute(SVG_ATTRIB_HEIGHT);
    XMLAttribute ax = c.getAttribute(SVG_ATTRIB_X);
    XMLAttribute ay = c.getAttribute(SVG_ATTRIB_Y);

    // This overload falls back to d only when the attribute or its value is null. An empty value
    // passes through, and parseUnit("") then catches the failed parse and returns MIN_VALUE
    // instead of d's value.
    String vw = validateAttrib(aw, "" + d.getWidth());
    String vh = validateAttrib(ah, "" + d.getHeight());
    String vx = validateAttrib(ax, "" + d.getX());
    String vy = validateAttrib(ay, "" + d.getY());

    double width = parseUnit(vw, d, SVG_ATTRIB_WIDTH);
    double height = parseUnit(vh, d, SVG_ATTRIB_HEIGHT);
    double x = parseUnit(vx, d, SVG_ATTRIB_X);
    double y = parseUnit(vy, d, SVG_ATTRIB_Y);

    if (width == 0.0) {
      width = d.getWidth();
    }
    if (height == 0.0) {
      height = d.getHeight();
    }
    if (x == 0.0) {
      x = d.getX();
    }
    if (y == 0.0) {
      y = d.getY();
    }

    return new Rectangle2D.Double(x, y, width, height);
  }

  /**
   * Unlike the String overload, an empty attribute value is returned as is rather than replaced by
   * d.
   */
  public static String validateAttrib(XMLAttribute a, String d) {
    if (a == null) {
      return d;
    }
    if (a.getAttribute() == null) {
      return d;
    }
    return a.getAttribute();
  }

  /**
   * Gets a value from an XMLTag.
   * @param t XMLTag
   * @param r XMLTag
   * @param key String
   * @return String
   */
  public static String getValueFromTag(XMLTag t, XMLTag r, String key) {
//pull the string from the parent tag.
    XMLAttribute fa = t.getAttribute(key);
    // Presence here means a non-null XMLAttribute, so an attribute with an empty value on t is
    // returned as "" and blocks r and style lookup. The style precedence matches the Node
    // overload.
    if ( (r != null) && fa == null) {
      if (r != null) {
        fa = r.getAttribute(key);
      }
    }
    String ret = null;
    if (fa == null) {
      //try styles instead.
      if (t.getAttribute(SVG_ATTRIB_STYLE) != null) {
        // If the style attribute exists but its value is null, getValueFromStyle returns null, and
        // r's style is not tried.
        ret = getValueFromStyle(t.getAttribute(SVG_ATTRIB_STYLE).getAttribute(), key);
      }
      else if ( (r != null) && (r.getAttribute(SVG_ATTRIB_STYLE) != null)) {
        ret = getValueFromStyle(r.getAttribute(SVG_ATTRIB_STYLE).getAttribute(), key);
      }
    }
    else {
      ret = fa.getAttribute();
    }
    return ret;
  }
}
