/*
 * Builds and caches the list of font family names shown in font menus and combo boxes, picks a
 * default font from that list, and resolves requested names to installed fonts. initFonts fills
 * the shared fontList once. It takes the names either from the graphics environment, minus Java's
 * logical fonts, or from WebSafeFont when RESTRICT_TO_WEBSAFE_FONTS is set. defaultFont and the UI
 * population both read that list, so defaultFont only caches a choice after initFonts has run.
 * findFont, isItalicSupported and isBoldSupported keep static lookup caches that are never
 * cleared. The other helpers normalize names, test web safety, compare text attribute sets and
 * remap characters a font cannot display.
 */
package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.html.WebSafeFont;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SplashScreen;
import com.t4l.text.BasicElement;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**Font specific utilities & methods (including font checking support routines).
* Includes methods to list, match and translate fonts, and to restrict them
* to web safe fonts.
*
*@see com.t4l.html.WebSafeFont interpreting web safe font names
*/
public class FontUtilities {

	/**
	 * Cached default font; stays null until defaultFont resolves one from fontList or
	 * setDefaultFont assigns it.
	 */
	private static Font _defaultFont = null;

	/**
	 * Resolves the default by searching fontList for a preferred family, falling back to the first
	 * listed family, always at plain 24 point.
	 */
	public static Font defaultFont() {
		if(_defaultFont != null)
			return _defaultFont;
		// Before initFonts has run, a fresh Arial is returned without caching it, so a later call
		// can still pick a font from the real list.
		if(fontList == null) {
			if(Debugger.isDebugging()) {
				System.err.println("FontUtilities.defaultFont()"+
									" was called prior to initializing fonts.");
			}
			return new Font("Arial", Font.PLAIN, 24);
		}
		String prefFont = "Arial";
		// On Linux, the look-and-feel label font family is preferred over Arial.
		if(OSTricks.usingLinux) {
			Font tf = UIManager.getFont("Label.font");
			if(tf != null)
				prefFont = tf.getFamily();
		}
		for(int i = 0; i < fontList.length; i++) {
			// This is a substring test on a sorted list, so the first name containing the text
			// wins; with both "Arial" and "Arial Black" present, "Arial" comes first and is
			// chosen.
			if(fontList[i].indexOf(prefFont) != -1) {
				_defaultFont = new Font(fontList[i], Font.PLAIN, 24);
				return _defaultFont;
			}
		}
		// Logical names such as "SansSerif" were filtered out of fontList, so this only matches a
		// family whose name contains this hyphenated text.
		prefFont = "Sans-Serif";
		for(int i = 0; i < fontList.length; i++) {
			if(fontList[i].indexOf(prefFont) != -1) {
				_defaultFont = new Font(fontList[i], Font.PLAIN, 24);
				return _defaultFont;
			}
		}
		// Needs a non-empty fontList.
		_defaultFont = new Font(fontList[0], Font.PLAIN, 24);
		return _defaultFont;
	}

	public static void setDefaultFont(Font font) {
		_defaultFont = font;
	}

	/**
	 * Must be set before the first initFonts call, because fontList is built only once and later
	 * calls reuse whichever list was built first.
	 */
	public static boolean RESTRICT_TO_WEBSAFE_FONTS = false;

	/**
	 * Forces list construction without touching any UI component.
	 */
	public static String[] getAllFonts() {
		initFonts(null, null, null);
		return fontList;
	}

	/**
	 * Shared family-name list filled once by initFonts or initWebSafeFonts, and read by
	 * defaultFont and getAllFonts.
	 */
	static String[] fontList = null;
	/**Adds the fonts available to the java.awt.Graphics environment to a
	* specified combo box, menu, and menu item listener.
	*@param fontChoice The font choice combo box.
	*@param menu The font menu.
	*@param menuListener The listener to apply.
	*/
	public static void initFonts(JComboBox fontChoice, JMenu menu,
								 ItemListener menuListener) {
		if(RESTRICT_TO_WEBSAFE_FONTS) {
			initWebSafeFonts(fontChoice, menu, menuListener);
			return;
		}
		SplashScreen.setDisplayText(Strings.Get("FontChooser.AddingFontMessage"));
		long startTime = System.currentTimeMillis();
		// Only the first call scans the system; later calls skip straight to filling the given
		// components.
		if(fontList == null) {
			// Java's logical font names are dropped, so the list holds only physical families.
			String[] javaFonts = {"Serif","SansSerif","Monospaced","Dialog",
									"DialogInput", "Default"};
			String[] list;
			try {
				list = GraphicsEnvironment.
							getLocalGraphicsEnvironment().
							getAvailableFontFamilyNames();
			}
			catch(Throwable e) {
				ErrorManager.println(e);
				list = new String[] {"Arial","Comic Sans","Georgia",
									 "Times New Roman","Trebuchet","Verdana"};
			}
			// The sort uses case-sensitive String ordering, and it fixes the menu and combo-box
			// order as well as which substring match defaultFont hits first.
			Arrays.sort(list);
			if(PreferenceManager.roaming.getBoolean("fontDebugInfo", false)) {
				System.out.println("~~~ Listing "+list.length+" fonts:");
				for(int i = 0; i < list.length; i++) {
					System.out.println((i+1)+": \""+list[i]+"\"");
				}
			}
			Vector<String> vector = new Vector<String>();
			for(int i = 0; i < list.length; i++) {
				String fontName = list[i];
				// The match ignores case, so "serif" or "DIALOG" is dropped as well.
				for(int j = 0; j < javaFonts.length; j++) {
					if(fontName != null && fontName.equalsIgnoreCase(javaFonts[j]))
						fontName = null;
				}
				// Empty names and names starting with '#' are not listed.
				if(fontName != null && fontName.length() > 0 &&
				   !fontName.startsWith("#")) {
					vector.add(fontName);
					SplashScreen.setDisplayText(
						Strings.Get("FontChooser.AddingFontMessage")+
						" - "+fontName);
				}
			}
			SplashScreen.setDisplayText("");
			if(Debugger.isDebugging()) {
				System.err.println("Cached fonts ("+
					(System.currentTimeMillis()-startTime)+" ms)");
			}
			startTime = System.currentTimeMillis();
			fontList = vector.toArray(
											   new String[vector.size()]);

			// This diagnostic pass renders every raw family name, including the filtered ones,
			// into an offscreen image. Each success is printed, so a family whose rendering fails
			// is the one printed after the last success.
			if(PreferenceManager.roaming.getBoolean("fontDebugInfo", false)) {
				System.out.println("~~~ Testing each font separately:");
				JLabel label = new JLabel();
				BufferedImage bi = new BufferedImage(500, 30, BufferedImage.TYPE_INT_ARGB);
				for(int i = 0; i < list.length; i++) {
					Font font = findFont(list[i])
								.deriveFont(Font.PLAIN, 20f);
					label.setText(list[i]);
					label.setLocation(0,20);
					label.setFont(font);
					label.setSize(label.getPreferredSize());
					Graphics2D g = bi.createGraphics();
					g.setComposite(AlphaComposite.Clear);
					g.fillRect(0,0,bi.getWidth(),bi.getHeight());
					g.setComposite(AlphaComposite.SrcOver);
					label.paint(g);
					g.setFont(font);
					// Draws the letters 'a' through 'y', one at a time, at the same spot.
					for(char ch = 'a'; ch < 'z'; ch++) {
						g.drawString(Character.toString(ch), 5, 20);
					}
					g.dispose();
					System.out.println("\tSuccessfully rendered: "+list[i]);
				}
			}
		}

		// Called after fontList is set, so the default is resolved from the list and cached here.
		String defaultFontName = defaultFont().getFamily();
		// Items are added to the combo box only when it is empty, so repeated calls do not
		// duplicate entries. A menu, by contrast, gets a fresh set of items on every call.
		boolean addToComboBox = (fontChoice != null) &&
								(fontChoice.getItemCount() == 0);
		for (int i = 0; i < fontList.length; i++) {
			String name = fontList[i];
			if(menu != null) {
				JCheckBoxMenuItem menuItem =
							new JCheckBoxMenuItem(name);
				menu.add(menuItem);
				if(menuListener != null)
					menuItem.addItemListener(menuListener);
				if(defaultFontName.equals(name))
					menuItem.setState(true);
			}
			if(fontChoice != null) {
				if(addToComboBox)
					fontChoice.addItem(name);
				// The index is fontList's index, which matches the combo box only when the box was
				// filled from this same list.
				if(defaultFontName.equals(name))
					fontChoice.setSelectedIndex(i);
			}
		}
		SplashScreen.setDisplayText("");
	}

	/**
	 * Same population steps as initFonts, but the list comes from WebSafeFont.
	 */
	private static void initWebSafeFonts(JComboBox fontChoice, JMenu menu,
								 ItemListener menuListener) {
		// Turns on name translation in translateFontName.
		usingWebSafeFonts = true;
		SplashScreen.setDisplayText(Strings.Get("FontChooser.AddingWebSafeFonts"));
		if(fontList == null) {
			fontList = WebSafeFont.getWebSafeFontList();

			// On the first build, the default font is swapped for its web safe equivalent at the
			// same size, looking it up by family first and then by logical name.
			Font f = defaultFont();
			WebSafeFont wf = WebSafeFont.getWebSafeFont(f.getFamily());
			if(wf == null)
				wf = WebSafeFont.getWebSafeFont(f.getName());
			if(wf != null)
				setDefaultFont(wf.getFont().deriveFont(f.getSize2D()));
		}

		String defaultFontName = defaultFont().getFamily();
		boolean addToComboBox = (fontChoice != null) &&
								(fontChoice.getItemCount() == 0);
		for (int i = 0; i < fontList.length; i++) {
			String name = fontList[i];
			if(menu != null) {
				JCheckBoxMenuItem menuItem =
							new JCheckBoxMenuItem(name);
				menu.add(menuItem);
				if(menuListener != null)
					menuItem.addItemListener(menuListener);
				if(defaultFontName.equals(name))
					menuItem.setState(true);
			}
			if(fontChoice != null) {
				if(addToComboBox)
					fontChoice.addItem(name);
				if(defaultFontName.equals(name))
					fontChoice.setSelectedIndex(i);
			}
		}
		SplashScreen.setDisplayText("");
	}

	public static boolean usingWebSafeFonts = false;
	/**
	 * Returns the name unchanged unless web safe fonts are in use and WebSafeFont recognizes the
	 * name.
	 */
	public static String translateFontName(String name) {
		if(!usingWebSafeFonts)
			return name;
		WebSafeFont wsf = WebSafeFont.getWebSafeFont(name);
		if(wsf != null)
			name = wsf.getFontName();
		return name;
	}

	/**
	 * Caches italic support per family name; it is created lazily and used only on Mac.
	 */
	private static Hashtable<String,Boolean> italicTable;
	/**Returns whether the specified font supports italics.
	*/
	static public boolean isItalicSupported(Font font) {
		// Only Mac probes the font; every other platform reports italics as supported.
		if(OSTricks.usingMac) {
			if(italicTable == null) {
				italicTable = new Hashtable<String,Boolean>();
			}
			String key = font.getFamily();
			Boolean b = italicTable.get(key);
			if(b != null)
				return b.booleanValue();
			// The cache key is the family, but the probe uses the logical name, so all faces of a
			// family share the first probed answer.
			b = new Boolean(hasItalic(font.getName()));
			italicTable.put(key, b);
			return b.booleanValue();
		}
		return true;
	}

    /**
     * Per-family cache of bold support, used only on Mac.
     */
    private static Hashtable<String,Boolean> boldTable;
	private static FontRenderContext frc;
	/**Returns whether the specified font supports bold.
	*/
    static public boolean isBoldSupported(Font font) {
		if(OSTricks.usingMac) {
			if(boldTable == null) {
				boldTable = new Hashtable<String,Boolean>();
			}
			if(frc == null) {
				frc = new FontRenderContext(new AffineTransform(), true, true);
			}
			String key = font.getFamily();
			Boolean b = boldTable.get(key);
			if(b != null)
				return b.booleanValue();
			b = new Boolean(hasBold(font.getName()));
			boldTable.put(key, b);
			return b.booleanValue();
		}
        return true;
    }

    /**
     * Compares face names because deriving a style that the family lacks yields the same physical
     * face under the same name.
     */
    private static boolean hasBold(String name) {
		// make a copy of name in PLAIN
		Font plain = Font.decode(name).deriveFont(Font.PLAIN);
 		String fontName = plain.getFontName();

        // if "deriving" bold gives the same font name
        if (fontName.equals(plain.deriveFont(Font.BOLD).getFontName()))
			// then there is no bold face
            return false;
		else
            return true;
    }

    /**
     * Same face-name comparison as hasBold, applied to the italic style.
     */
    private static boolean hasItalic(String name) {
		// make a copy of name in PLAIN
		Font plain = Font.decode(name).deriveFont(Font.PLAIN);
 		String fontName = plain.getFontName();

        // if "deriving" italic gives the same font name
        if (fontName.equals(plain.deriveFont(Font.ITALIC).getFontName()))
			// then there is no italic face
            return false;
		else
            return true;
    }

	/**Returns a Font that is web safe. If the specified font is already
	* web safe, the specified font is simply returned. Otherwise Arial of
	* the same style and point size is returned.
	*/
	static public Font makeWebSafe(Font f) {
		if(isWebSafe(f))
			return f;
		return new Font("Arial", f.getStyle(), f.getSize());
	}

	/**
	 * Normalizes both the family and each entry of the web safe list before comparing, and prints
	 * a message to stderr when nothing matches.
	 */
	static public boolean isWebSafe(Font f) {
		String name = f.getFamily();
		name = stripNamingConventions(name);
		String[] fonts = FontList.websafeFontList.getFonts();
		for(int i = 0; i < fonts.length; i++) {
			if(stripNamingConventions(fonts[i]).equals(name))
				return true;
		}
		System.err.println("makeWebSafe could not validate "+name);
		return false;
	}

	/**
	 * For example, "Arial MT" becomes "ArialMT", then "Arial", then "arial", and "Trebuchet MS"
	 * becomes "trebuchet".
	 */
	private static String stripNamingConventions(String name) {
		name = MiscIO.replaceText(name, " ", "");
		name = MiscIO.replaceText(name, "-", "");
		if(name.endsWith("MT"))
			name = name.substring(0, name.length()-2);
		if(name.endsWith("MS"))
			name = name.substring(0, name.length()-2);
		name = name.toLowerCase();
		return name;
	}

	/**
	 * Removes the family from the face name, ignoring case, to leave the style words; for example,
	 * family "Arial" with name "Arial Bold" gives "" + " " + "Bold", trimmed to "Bold". If the
	 * family is not found in the name, the whole name is returned.
	 */
	public static String stripFontName(Font myFont) {
		String family = myFont.getFamily();
		String name = myFont.getName();
		String upperFamily = family.toUpperCase();
		String upperName = name.toUpperCase();
		if(upperName.indexOf(upperFamily) != -1) {
			String before = name.substring(0,upperName.indexOf(upperFamily));
			String after = name.substring(upperName.indexOf(upperFamily)+upperFamily.length());
			return (before.trim()+" "+after.trim()).trim();
		}
		else {
			return name;
		}
	}

	/**
	 * Cache keyed by the requested name, after any alias rewrite; it also stores fallback fonts,
	 * so failed lookups are not rescanned.
	 */
	private static Hashtable<String,Font> foundTable = new Hashtable<String,Font>();
	/**
	 * All installed fonts, loaded on the first lookup; the feedback listing is printed only during
	 * that first load.
	 */
	private static Font[] allFonts;
	public static Font findFont(String name) {
		return findFont(name, false);
	}
	public static Font findFont(String name, boolean includeFeedback) {
		if(allFonts == null) {
			allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
			for(int i = 0; i < allFonts.length; i++) {
				if(includeFeedback) {
					System.out.println(allFonts[i].getName()+
					   "    "+allFonts[i].getFontName()+
					   "    "+allFonts[i].getFamily());
				}
			}
		}
        // Requests whose stripped name starts with "patrickhand" are looked up as "Comic Sans".
        String s = name.toLowerCase().replace(" ","");
		if(s.startsWith("patrickhand")) {
			name = "Comic Sans";
		}
		Font f = foundTable.get(name);
		if(f != null)
			return f;
		String originalName = name;
		Vector<Font> rightFamily = new Vector<Font>();
		Vector<Font> plainPossibilities = new Vector<Font>();
		Vector<Font> otherPossibilities = new Vector<Font>();
		// The request and each font's three names are compared in stripped form, so "Times
		// New-Roman" and "timesnewroman" match.
		name = strip(name);
		for(int i = 0; i < allFonts.length; i++) {
			try {
				String fontName = strip(allFonts[i].getName());
				String fontFontName = strip(allFonts[i].getFontName());
				String fontFamily = strip(allFonts[i].getFamily());
				// On an exact family match, a face without style words is returned at once, while
				// bold, italic, oblique or condensed faces are held back in case a plain face
				// follows.
				if(fontFamily.equals(name)) { // most possible match
					if(includeFeedback) {
						System.out.println(originalName+" exactly matched "+
						   allFonts[i].getName()+
						   "    "+allFonts[i].getFontName()+
						   "     "+allFonts[i].getFamily());
					}
					// Style words are looked for only in the stripped logical name.
					if(fontName.indexOf("bold") != -1 ||
					   fontName.indexOf("italic") != -1 ||
					   fontName.indexOf("oblique") != -1 ||
					   fontName.indexOf("condensed") != -1) {
						rightFamily.add(allFonts[i]);
					}
					else {
						foundTable.put(originalName, allFonts[i]);
						return allFonts[i];
					}
				}
				else
				if(fontFamily.indexOf(name) != -1 ||
				   fontName.indexOf(name) != -1 ||
				   fontFontName.indexOf(name) != -1) {
					// A weak match means the request is a substring of the family, logical name or
					// face name.
					if(includeFeedback) {
						System.out.println(originalName+" weakly matched "+
						   allFonts[i].getName()+
						   "    "+allFonts[i].getFontName()+
						   "     "+allFonts[i].getFamily());
					}
					if(fontName.indexOf("bold") != -1 ||
					   fontName.indexOf("italic") != -1 ||
					   fontName.indexOf("oblique") != -1 ||
					   fontName.indexOf("condensed") != -1) {
						otherPossibilities.add(allFonts[i]);
					}
					else {
						plainPossibilities.add(allFonts[i]);
					}
				}
			}
			catch(NullPointerException e) {
				// skip fonts that report missing names
			}
		}
		// The order of preference is an exact-family styled face, then a plain weak match, then a
		// styled weak match, each taking the first one found in the order the environment lists
		// its fonts.
		if(rightFamily.size() > 0) {
			foundTable.put(originalName, rightFamily.elementAt(0));
			return rightFamily.elementAt(0);
		}
		else
		if(plainPossibilities.size() > 0) {
			foundTable.put(originalName, plainPossibilities.elementAt(0));
			return plainPossibilities.elementAt(0);
		}
		else
		if(otherPossibilities.size() > 0) {
			foundTable.put(originalName, otherPossibilities.elementAt(0));
			return otherPossibilities.elementAt(0);
		}
		if(includeFeedback) {
			System.err.println("FontUtilities found no match for the font \""+name+"\"");
		}
		// With no match, a Font is built from the requested name at plain 14 point and cached like
		// a real match.
		f = new Font(originalName, Font.PLAIN, 14);
		foundTable.put(originalName, f);
		return f;
	}

	/**Removes whitespace & hyphens and converts to lowercase.
	*/
	public static String strip(String s) {
		// For example, "Times New-Roman" becomes "timesnewroman".
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(!Character.isWhitespace(c) && c != '-') {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	/**Returns a BasicElement attribute set that will correctly format a new text
	* selection so it appears in the specified font.
	*/
	static public AttributeSet getAttributeSet(Font font) {
		// Captures family, size, bold, italic and transform under BasicElement keys, so text typed
		// afterwards takes this font.
		SimpleAttributeSet set = new SimpleAttributeSet();
		set.addAttribute(BasicElement.FontFamily, font.getFamily());
		set.addAttribute(BasicElement.FontSize, new Integer(font.getSize()));
		set.addAttribute(BasicElement.Bold, new Boolean(font.isBold()));
		set.addAttribute(BasicElement.Italic, new Boolean(font.isItalic()));
		set.addAttribute(BasicElement.Transform, font.getTransform());
		return set;
	}

	/**Returns whether the attribute sets are roughly the same. In particular,
	* it compares string attribs ignoring case and spaces.
	*@param attrs1 The first attribute set to compare.
	*@param attrs2 The second attribute set to compare.
	*/
	static public boolean attributesEquals(AttributeSet attrs1, AttributeSet attrs2,
										   boolean ignoreTransientProperties) {
		// A differing attribute count fails the comparison only when transient properties are not
		// being ignored.
		if(attrs1.getAttributeCount() != attrs2.getAttributeCount()) {
			if(!ignoreTransientProperties)
				return false;
		}
		// Only attrs1's keys are visited, so a key present only in attrs2 does not by itself make
		// the sets differ.
		Enumeration<?> names = attrs1.getAttributeNames();
		while(names.hasMoreElements()) {
			Object key = names.nextElement();
			boolean ignore = false;

			// Misspelling markers are always skipped, while foreground and underline are skipped
			// only when both sets carry link styling.
			if(ignoreTransientProperties) {
				// If misspelling annotation, ignore it.
				if(key.equals(BasicElement.Misspelling) ||
				   key.equals(BasicElement.MisspellingStart) ||
				   key.equals(BasicElement.MisspellingEnd)) {
					ignore = true;
				}
				else {
					// If color may have changed because of link, then ignore it.
					if(key.equals(BasicElement.Foreground)) {
						if(BasicElement.containsLinkForeground(attrs1) &&
						   BasicElement.containsLinkForeground(attrs2)) {
							ignore = true;
						}
					}
					else
					if(key.equals(BasicElement.Underline)) {
						if(BasicElement.containsLinkUnderline(attrs1) &&
						   BasicElement.containsLinkUnderline(attrs2)) {
							ignore = true;
						}
					}
				}
			}

			if(!ignore) {
				Object v1 = attrs1.getAttribute(key);
				Object v2 = attrs2.getAttribute(key);
				// A key that attrs1 has and attrs2 lacks makes them differ.
				if(v2 == null)
					return false;
				// Strings compare without regard to case while skipping spaces. For example "Times
				// New Roman" equals "timesnewroman". Anything but spaces left in s2 after s1 runs
				// out makes them differ.
				if(v1 instanceof String && v2 instanceof String) {
					String s1 = ((String)v1).toLowerCase();
					String s2 = ((String)v2).toLowerCase();
					if(!s1.equals(s2)) {
						int len2 = s2.length();
						int len1 = s1.length();
						if((len1 == 0) || (len2== 0) && (len1 != len2))
							return false;
						int index2 = 0;
						char[] ch1 = s1.toCharArray();
						char[] ch2 = s2.toCharArray();
						for(int i = 0; i < len1;  i++) {
							char c1 = ch1[i];
							if(c1 != ' ') {
								if(index2 >= len2)
									return false;
								char c2 = ch2[index2];
								// Spaces in s2 are skipped before each compare, and running out of
								// s2 while s1 still has non-space characters makes them differ.
								while (c2 == ' ') {
									if(++index2 >= len2)
										return false;
									c2 = ch2[index2];
								}
								if(c1 != c2)
									return false;
								else
									index2++;
							}
						}
						// After s1 is used up, any non-space left in s2 makes them differ; for
						// example, "arial" against "arial b" fails on 'b'.
						for(; index2 < len2; index2++) {
							if(ch2[index2] != ' ')
								return false;
						}
					}
				}
				else
				if(!v1.equals(v2)) {
					return false;
				}
			}
		}
		return true;
	}

	/**Very basic method to shift characters in the PUA.
	*@return The discovered displayable character or the normal character if better match
	* wasn't found.
	*/
	static public char shiftChar(Font font, char c) {
		// If the font cannot show c, the same code offset into the 0xF000 block is tried; for
		// example, 'A' (0x41) becomes 0xF041, and c is kept if that fails too.
		if(font.canDisplay(c))
			return c;
		char shifted = (char)(c + 0xf000);
		if(font.canDisplay(shifted)) {
			return shifted;
		}
		else {
			return c;
		}
	}

	/**Returns a String that has all of it's Private Use Area (PUA) chars
	* shifted so that the specified font can render it.
	*@param font The required font that should render the text.
	*/
	static public String shiftString(Font font, String s) {
		// canDisplayUpTo returns -1 when every character is displayable, and the same string is
		// then returned without copying.
		if(font.canDisplayUpTo(s) == -1)
			return s;
		else {
			StringBuffer result = new StringBuffer();
			for(int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				result.append(shiftChar(font, c));
			}
			return result.toString();
		}
	}

}
