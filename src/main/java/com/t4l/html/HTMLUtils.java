package com.t4l.html;

import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.math.LinearFunction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Cursor;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Miscellaneous HTML Utilities. This class contains a variety of utility methods for HTML. Methods to convert HTML to text, and text to HTML, provide basic functionality.
 */
public class HTMLUtils {
    /**
     * Key of the value holding the name a canvas or member is published under.
     */
    public static String KEY_PUBLISHNAME = "html.publish.name";

    /**
     * A keyword which is used for metadata
     */
    public static String METATAG_TITLE_KEY = "metatag.title";

    /** A keyword which is used for metadata */
    public static String METATAG_LOCATION_KEY = "metatag.location";

    /** A keyword which is used for metadata */
    public static String METATAG_CREATOR_KEY = "metatag.creator";

    /** A keyword which is used for metadata */
    public static String METATAG_DESCRIPTION_KEY = "metatag.description";

    /** A keyword which is used for metadata */
    public static String METATAG_KEYWORDS_KEY = "metatag.keywords";

    /** A keyword which is used for metadata */
    public static String METATAG_CUSTOM_KEY = "metatag.custom";

    /**
     * Carriage return and line feed.
     */
    static String lf = "\r\n";

    /**
     * Array of encodings
     */
    private static String[] trt = new String[256];

    /**
     * Number formatter. Used to convert a number to text.
     */
    private static NumberFormat formatter;

    /**
     * This means the cursor is in a pressed state
     */
    public static final int MOUSE_PRESSED = 0;

    /**
     * This means the cursor is in a normal state
     */
    public static final int MOUSE_NULL = 1;

    /**
     * This means the cursor is in a mouse hover state
     */
    public static final int MOUSE_HOVER = 2;

    /**
     * Filters HTML entities
     */
    static {
	// Control characters become spaces, printable ASCII maps to itself, and 128 and above default
	// to "?"; the specific entries below override these defaults, so they must come after the
	// loops.
	for (int i = 0; i < 32; i++)
	    trt[i] = " ";
	for (int i = 32; i < 127; i++)
	    trt[i] = String.valueOf((char) i).intern();
	for (int i = 127; i < 256; i++)
	    trt[i] = "?";
	trt[9] = " "; // tab
	trt[10] = "\n<br>\n"; // recognize line break
	// Dropping CR means "\r\n" input yields a single break instead of two.
	trt[13] = ""; // skip carriage return
	trt[26] = ""; // skip end-of-file marker

	trt[38] = "&amp;";
	trt[34] = "&quot;";
	trt[60] = "&lt;";
	trt[62] = "&gt;";

	trt[160] = "&nbsp;";
	trt[161] = "&iexcl;";
	trt[162] = "&cent;";
	trt[163] = "&pound;";
	trt[164] = "&curren;";
	trt[165] = "&yen;";
	trt[166] = "&brvbar;";
	trt[167] = "&sect;";
	trt[168] = "&uml;";
	trt[169] = "&copy;";
	trt[170] = "&ordf;";
	trt[171] = "&laquo;";
	trt[172] = "&not;";
	trt[173] = "&shy;";
	trt[174] = "&reg;";
	trt[175] = "&macr;";
	trt[176] = "&deg;";
	trt[177] = "&plusmn;";
	trt[178] = "&sup2;";
	trt[179] = "&sup3;";
	trt[180] = "&acute;";
	trt[181] = "&micro;";
	trt[182] = "&para;";
	trt[183] = "&middot;";
	trt[184] = "&cedil;";
	trt[185] = "&sup1;";
	trt[186] = "&ordm;";
	trt[187] = "&raquo;";
	trt[188] = "&frac14;";
	trt[189] = "&frac12;";
	trt[190] = "&frac34;";
	trt[191] = "&iquest;";
	trt[192] = "&Agrave;";
	trt[193] = "&Aacute;";
	trt[194] = "&Acirc;";
	trt[195] = "&Atilde;";
	trt[196] = "&Auml;";
	trt[197] = "&Aring;";
	trt[198] = "&AElig;";
	trt[199] = "&Ccedil;";
	trt[200] = "&Egrave;";
	trt[201] = "&Eacute;";
	trt[202] = "&Ecirc;";
	trt[203] = "&Euml;";
	trt[204] = "&Igrave;";
	trt[205] = "&Iacute;";
	trt[206] = "&Icirc;";
	trt[207] = "&Iuml;";
	trt[208] = "&ETH;";
	trt[209] = "&Ntilde;";
	trt[210] = "&Ograve;";
	trt[211] = "&Oacute;";
	trt[212] = "&Ocirc;";
	trt[213] = "&Otilde;";
	trt[214] = "&Ouml;";
	trt[215] = "&times;";
	trt[216] = "&Oslash;";
	trt[217] = "&Ugrave;";
	trt[218] = "&Uacute;";
	trt[219] = "&Ucirc;";
	trt[220] = "&Uuml;";
	trt[221] = "&Yacute;";
	trt[222] = "&THORN;";
	trt[223] = "&szlig;";
	trt[224] = "&agrave;";
	trt[225] = "&aacute;";
	trt[226] = "&acirc;";
	trt[227] = "&atilde;";
	trt[228] = "&auml;";
	trt[229] = "&aring;";
	trt[230] = "&aelig;";
	trt[231] = "&ccedil;";
	trt[232] = "&egrave;";
	trt[233] = "&eacute;";
	trt[234] = "&ecirc;";
	trt[235] = "&euml;";
	trt[236] = "&igrave;";
	trt[237] = "&iacute;";
	trt[238] = "&icirc;";
	trt[239] = "&iuml;";
	trt[240] = "&eth;";
	trt[241] = "&ntilde;";
	trt[242] = "&ograve;";
	trt[243] = "&oacute;";
	trt[244] = "&ocirc;";
	trt[245] = "&otilde;";
	trt[246] = "&ouml;";
	trt[247] = "&divide;";
	trt[248] = "&oslash;";
	trt[249] = "&ugrave;";
	trt[250] = "&uacute;";
	trt[251] = "&ucirc;";
	trt[252] = "&uuml;";
	trt[253] = "&yacute;";
	trt[254] = "&thorn;";
	trt[255] = "&yuml;";

	// Locale.ENGLISH keeps '.' as the decimal separator whatever the default locale is, and "#.##"
	// keeps at most two fraction digits without grouping, so 1234.567 prints as "1234.57".
	formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
    }

    /**
     * Obscures text by writing each character at random as a decimal character reference, a hex character reference, or
     * as is (non-ASCII characters are always written as references).
     * 
     * @param text
     *            text to obscure
     * @return obscured result
     */
    public static String encodeText(String text) {
	// Seeded from the clock, so two calls on the same text usually give different output.
	long seed = System.currentTimeMillis();
	Random random = new Random(seed);

	StringBuffer encodedName = new StringBuffer();

	int nameLength = text.length();
	for (int i = 0; i < nameLength; i++) {
	    int k = random.nextInt(3);
	    // Characters of 128 and above draw only from 0 or 1, so they are always written as a
	    // reference and never raw.
	    if (text.charAt(i) >= 128)
		k = random.nextInt(2);

	    switch (k) {
	    case 0: // decimal
		encodedName.append("&#" + (int) text.charAt(i) + ";");
		break;
	    case 1:// hex
		encodedName.append("&#x" + Integer.toHexString(text.charAt(i)) + ";");
		break;
	    case 2: // normal
		encodedName.append(text.charAt(i));
	    }
	}

	return encodedName.toString();
    }

    /**
     * Decode a string. Handles encoding into HTML and Unicode, and also can use either UTF-8 or regular decoding.
     * 
     * @param s
     *            String to interpret
     * @param useUTF
     *            whether to use UTF-8 encoding
     * @return text result
     */
    public static String decode(String s, boolean useUTF) {
	if (useUTF) {
	    try {
		s = URLDecoder.decode(s, "UTF-8");
	    } catch (Exception e) {
		// Only the message is kept; the original exception is not chained as the cause.
		throw new RuntimeException(e.getMessage());
	    }
	} else
	    s = URLDecoder.decode(s);

	StringBuffer sb = new StringBuffer();
	StringBuffer sb2 = null;
	// Entities are resolved in a single pass, so "&amp;lt;" becomes "&lt;" and not "<".
	for (int pos = 0; pos < s.length(); pos++) {
	    char c = s.charAt(pos);
	    if (c == '&') {
		if (sb2 == null)
		    sb2 = new StringBuffer(10);
		else
		    sb2.delete(0, sb2.length());

		int j;
		for (j = pos + 1; j < s.length(); j++) {
		    c = s.charAt(j);
		    if (c == ';') {
			pos = j;
			// Pushing j past the end both ends the scan and acts as a flag: after the loop, j
			// below length+10 means no ';' was found.
			j = s.length() + 10;
		    } else
			sb2.append(c);
		}
		if (j < s.length() + 10) {
		    // With no closing ';' only the '&' is output, and pos is unchanged, so the characters
		    // after it are then copied as ordinary text.
		    sb.append('&');
		} else {
		    // For "&;" the buffer is empty and the name lookup below finds no match.
		    c = sb2.length() > 0 ? sb2.charAt(0) : ' ';
		    if (c == '#') {
			try {
			    // Only decimal references are parsed; "#x41" fails the parse, the trace is
			    // printed, and nothing is output for it.
			    j = Integer.parseInt(sb2.substring(1));
			    sb.append((char) j);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    } else {
			String s2 = "&" + sb2.toString() + ";";
			// Looks the name up by reverse search in trt, which holds the full "&name;" strings,
			// so the collected name is wrapped in '&' and ';' before comparing.
			for (j = 0; j < trt.length; j++)
			    if (trt[j].equals(s2)) {
				sb.append((char) j);
				j = trt.length + 10;
			    }
			// j equals trt.length+10 only when the loop stopped on a match.
			if (j != trt.length + 10) {
			    ErrorManager.printOnce("WARNING: Unrecognized encoding: \"" + s + "\"");
			}
		    }
		}
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Encode a string into a compact HTML text, adding <BR> before linefeeds.
     * 
     * @param text
     *            string to encode
     * @return HTML result
     */
    public static String encode(String text) {
	return encode(text, null, true);
    }

    /**
     * Encode a string into a compact HTML text
     * 
     * @param text
     *            string to encode
     * @param lf
     *            linefeed for use in HTML
     * @param includeBR
     *            whether to add a line break tag before each linefeed
     * @return HTML result
     */
    public static String encode(String text, String lf, boolean includeBR) {
	if (text == null)
	    return null;
	// A lone space is returned as &nbsp; so that it is not collapsed by the browser.
	if (text.equals(" "))
	    return "&nbsp;";

	// Starting at -20 keeps the first space from counting as following another space; in a run of
	// spaces every space after the first becomes &nbsp;, so "a   b" gives "a &nbsp;&nbsp;b".
	int lastIndexOfSpace = -20;

	StringBuffer html = new StringBuffer(text.length());
	if (lf == null)
	    lf = HTMLUtils.lf;
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    if (c < 256) {
		switch (c) {
		case '<':
		    html.append("&lt;");
		    break;
		case '>':
		    html.append("&gt;");
		    break;
		case '&':
		    html.append("&amp;");
		    break;
		case '"':
		    html.append("&quot;");
		    break;
		case '\'':
		    html.append("&#039;");
		    break;
		case '\\':
		    html.append("&#092;");
		    break;
		case ' ':
		    if (lastIndexOfSpace == i - 1)
			html.append("&nbsp;");
		    else
			html.append(" ");
		    lastIndexOfSpace = i;
		    break;
		case '\n':
		    if (includeBR)
			html.append("<br/>" + lf);
		    else
			html.append(lf);
		    break;
		default:
		    // Falls through to trt, so other control characters become spaces, CR and 26 are
		    // dropped, and 128 to 255 use the named entities.
		    html.append(trt[c]);
		}
	    } else {
		// Characters above 255 are written as decimal references, e.g. '€' (8364) gives "&#8364;".
		html.append("&#");
		html.append(Integer.toString(c));
		html.append(";");
	    }
	}
	return html.toString();
    }

    /**
     * Strip a string of everything but letters and digits.
     * 
     * @param text
     *            text to interpret
     * @return text result, or null if nothing is left
     */
    public static String strip(String text) {
	if (text == null)
	    return null;

	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);

	    if (Character.isLetterOrDigit(c)) {
		buffer.append(c);
	    }
	}

	// Returns null and not "" when no letters or digits remain, so callers must check for null.
	if (buffer.length() == 0)
	    return null;

	return buffer.toString();
    }

    /**
     * Changes font size to account for differences in pixels between HTML and Java.
     * 
     * @param f
     *            Font size to change
     * @return new Font size, 3/4 of the value
     */
    public static int adjustFontSize(int f) {
	return adjustFontSize((float) f);
    }

    /**
     * 
     * Changes font size to account for differences in pixels between HTML and Java.
     * 
     * @param f
     *            Font size to change
     * @return new Font size, 3/4 of the value
     */
    public static int adjustFontSize(float f) {
	// Rounds up: a size of 13 gives ceil(9.75) = 10.
	double d = Math.ceil(f * .75);
	return (int) d;
    }

    /**
     * Interprets given link.
     * 
     * @param link
     *            the link object that is passed in.
     * @param relativeToCanvas
     *            the current canvas.
     * @param rm
     *            the resource manager linked files are added to.
     * @return the opening anchor tag, or null if the link produces none
     */
    public static String formatLinking(Hyperlink link, VisualCanvas relativeToCanvas, ResourceManager rm) {
	String anchor = null;

	if (link != null) {
	    Object obj = link.getResolvedObject(relativeToCanvas);

	    if (obj instanceof VisualCanvas) {
		VisualCanvas s = (VisualCanvas) obj;

		String page = HTMLUtils.getPreferredHTMLName(s);
		anchor = "<a href=\"" + page + "\" id=\"" + link.id() + "\">";
	    } else if (link.getType() == Hyperlink.TYPE_URL) { // web link
		String l = Links.formatHyperlink(link.getObject().toString());
		// The quote is escaped so that the URL cannot end the href attribute.
		l = l.replace("\"", "&quot;");
		String targetWindow = link.getTarget();
		if (targetWindow == null)
		    targetWindow = "_blank";
		// Only _self and _blank are allowed; any other target falls back to _blank.
		if (!targetWindow.equals("_self") && !targetWindow.equals("_blank")) {
		    System.err.println("unrecognized target window: \"" + targetWindow + "\"");
		    targetWindow = "_blank";
		}
		anchor = "<a href=\"" + l + "\" target=\"" + targetWindow + "\" id=\"" + link.id()
			+ "\">";
	    } else if (link.getType() == Hyperlink.TYPE_JAVASCRIPT) {
		// this link type gets no anchor
	    } else if (link.getType() == Hyperlink.TYPE_FILE) { // file link
		if (link.getObject() instanceof File) {
		    File f = (File) link.getObject();
		    ResourceWriter resourceWriter = new FileResourceWriter(f,
			    Strings.Get("HTMLUtils.LinkedFileMissingError"));
		    // The name returned may differ from the file name if it is already in use, and the
		    // link must use the returned name.
		    String sourceName = rm.addUniqueResource(f.getName(), resourceWriter);

		    try {
			String t = URLEncoder.encode(sourceName, "UTF-8");

			sourceName = t;
			sourceName = MiscIO.replaceText(sourceName, "+", "%20");
			// The slash is restored after encoding so that path separators keep working in the
			// href.
			sourceName = MiscIO.replaceText(sourceName, "%2F", "/");
		    } catch (Exception e) {
		    }

		    anchor = "<a href=\"" + sourceName + "\" " + "target=\"_blank\" id=\""
			    + link.id() + "\">";
		}
	    } else if (link.getType() == Hyperlink.TYPE_MAILTO) { // e-mail link
		String l = link.getObject().toString();
		// An existing "mailto:" is taken off before the address is obscured, so the one added
		// here is never doubled.
		if (l.startsWith("mailto:"))
		    l = l.substring("mailto:".length());
		l = "mailto:" + encodeText(l);
		l = MiscIO.replaceText(l, " ", "%20");

		anchor = "<a href=\"" + l + "\" target=\"_blank\" id=\"" + link.id() + "\">";
	    }
	}
	return anchor;
    }

    /**
     * Returns a page name suitable for use in a web site (ends in .html)
     */
    public static String getPreferredHTMLName(Exportable obj) {
	if (obj instanceof VisualCanvas) {
	    VisualCanvas canvas = (VisualCanvas) obj;
	    if (canvas.getValue(KEY_PUBLISHNAME) != null)
		return (String) canvas.getValue(KEY_PUBLISHNAME);

	    VisualCanvasGroup g = canvas.getCanvasGroup();
	    if (g != null) {
		// The first canvas of a group becomes index.html and the rest are 1-based, so index 2
		// gives page3.html.
		int p = g.getIndexOfCanvas(canvas);
		if (p == 0)
		    return "index.html";
		return "page" + (p + 1) + ".html";
	    }
	} else if (obj instanceof VisualMember) {
	    VisualComponent vc = (VisualMember) obj;
	    if (vc.getValue(KEY_PUBLISHNAME) != null)
		return (String) vc.getValue(KEY_PUBLISHNAME);
	}

	// Reached when nothing has been published under KEY_PUBLISHNAME and there is no group, and
	// also for types other than canvases and members.
	return obj.getName();
    }

    /**
     * TTS for the TTS section
     * 
     * @param src
     *            The audio URL
     * @param tts
     *            transcription text for speech synthesis
     * @param looping
     *            whether the speech loops
     * @return script tag that inserts the speech synthesis object
     */
    public static String getTTSObject(String src, String tts, boolean looping) {
	String loopValue = "false";
	if (looping)
	    loopValue = "true";

	tts = tts.trim();
	// Quotes and line breaks would end the JavaScript string literal, so they are replaced or
	// removed.
	tts = MiscIO.replaceText(tts, "\"", " ");
	tts = MiscIO.replaceText(tts, "\n", "");
	tts = MiscIO.replaceText(tts, "\r", "");
	return "<script language=\"JavaScript\" " + "type=\"text/javascript\" " + ">" + "insertTTS(\"" + tts + "\","
		+ "\"" + loopValue + "\");" + "</script>" + lf + "";
    }

    /**
     * Get a CSS compatible cursor representation.
     * 
     * @param c
     *            the AWT cursor
     * @return The name of the cursor that most closely resembles the java.awt.Cursor specified
     */
    public static String cursorToCSS(Cursor c) {
	switch (c.getType()) {
	case (Cursor.DEFAULT_CURSOR):
	    return "default";
	case (Cursor.CROSSHAIR_CURSOR):
	    return "crosshair";
	case (Cursor.TEXT_CURSOR):
	    return "text";
	case (Cursor.WAIT_CURSOR):
	    return "wait";
	case (Cursor.SW_RESIZE_CURSOR):
	    return "sw-resize";
	case (Cursor.SE_RESIZE_CURSOR):
	    return "se-resize";
	case (Cursor.NW_RESIZE_CURSOR):
	    return "nw-resize";
	case (Cursor.NE_RESIZE_CURSOR):
	    return "ne-resize";
	case (Cursor.N_RESIZE_CURSOR):
	    return "n-resize";
	case (Cursor.S_RESIZE_CURSOR):
	    return "s-resize";
	case (Cursor.W_RESIZE_CURSOR):
	    return "w-resize";
	case (Cursor.E_RESIZE_CURSOR):
	    return "e-resize";
	case (Cursor.HAND_CURSOR):
	    // "hand" is not a standard CSS value; "pointer" is the standard name for this cursor.
	    return "hand";
	case (Cursor.MOVE_CURSOR):
	    return "move";
	default:
	    return "auto";
	}
    }

    /**
     * Formats double without commas.
     * 
     * @param d
     *            the double to be converted to string.
     */
    public static String formatDouble(double d) {
	return formatDouble(d, false);
    }

    /**
     * Formats double without commas. Optionally rounds the value to the nearest whole number.
     * 
     * @param d
     *            the double to be converted to string.
     * @param floor
     *            whether to round the value to the nearest whole number
     */
    public static String formatDouble(double d, boolean floor) {
	if (floor) {
	    // Rounds half up: 2.5 gives 3 and -2.5 gives -2.
	    d = Math.floor(d + 0.5);
	}
	return formatter.format(d);
    }

    /**
     * Returns a text string; in effect, strips the HTML completely. Very useful for displaying captions and names that are in HTML format.
     * 
     * @param html
     *            string to extract text from
     * @return text string
     */
    public static String HTMLtoText(String html) {
	int intag = 0;
	StringBuffer special = new StringBuffer();
	StringBuffer textbuffer = new StringBuffer();

	for (int i = 0; i < html.length(); i++) {
	    if (intag == 1) {
		if (html.charAt(i) == '>') {
		    intag = 0;
		}
	    } else {
		// On ';' the collected "&name" is completed with ';' and compared with the trt entries; a
		// match appends the decoded character, and an unknown entity is dropped.
		if (html.charAt(i) == ';' && special.length() > 0) {
		    String sp = special.toString() + ";";
		    special.delete(0, special.length());
		    for (int index = 0; index < trt.length; index++) {
			if (trt[index].equals(sp)) {
			    textbuffer.append((char) index);
			    break;
			}
		    }
		    continue;
		}
		if (html.charAt(i) == '<') {
		    // Each tag is replaced by a space so that words on either side of it stay apart.
		    intag = 1;
		    textbuffer.append(" ");
		} else if (html.charAt(i) == '&') {
		    special.delete(0, special.length());
		    special.append("&");
		} else if (special.length() > 0)
		    special.append(html.charAt(i));
		else
		    textbuffer.append(html.charAt(i));
	    }

	}
	return textbuffer.toString();
    }

    /**
     * Taking a color and its mode, returns a color for visited HTML links. Mode 1 returns the color unchanged, mode 2
     * shifts its brightness by a fixed amount, and any other mode maps its brightness through a linear function.
     * 
     * @param c
     *            unvisited link color
     * @param mode
     *            Way to change a font to depict visited
     * @return A visited link color based on mode
     */
    public static Color autoColorLink(Color c, int mode) {
	if (mode == 1)
	    return c;

	float[] hsb = new float[3];
	Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsb);

	// Dark colors are made lighter and light colors darker. Mode 2 shifts by 0.37, so a brightness
	// of 0.2 gives 0.57.
	if (hsb[2] < .5) {
	    if (mode == 2) {
		hsb[2] += .37f;
	    } else {
		hsb[2] = (float) lowFunction.evaluate(hsb[2]);
	    }
	} else {
	    if (mode == 2) {
		hsb[2] -= .37f;
	    } else {
		hsb[2] = (float) highFunction.evaluate(hsb[2]);
	    }
	}

	return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
    }
    
    /**
     * These must be declared before use by autoColorLink, since it reads them only after class
     * initialization. With them, a brightness of 0.25 would map to about 0.875 if the arguments
     * are two points, (0, 0.75) and (0.5, 1).
     */
    private static final LinearFunction lowFunction = new LinearFunction(0, .75, .5, 1);
    private static final LinearFunction highFunction = new LinearFunction(1, .25, .5, 0);
}
