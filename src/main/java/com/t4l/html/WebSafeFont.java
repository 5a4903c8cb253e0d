package com.t4l.html;

import com.t4l.OSTricks;
import com.t4l.awt.FontUtilities;
import com.t4l.debug.Debugger;
import com.t4l.io.NaturalStringComparator;
import com.t4l.util.StringSearch;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * With the advent of CSS rule formatting in html web pages, it has become possible to format text with a font
 * specification that should be used for viewing.  The font specification in the css rule looks like this:
 * <pre>
 * font-family:&quot;Calisto MT&quot;, &quot;Bookman Old Style&quot;, Bookman, &quot;Goudy Old Style&quot;,
 * Garamond, &quot;Hoefler Text&quot;, &quot;Bitstream Charter&quot;, Georgia, serif;
 * </pre>
 * Note that each font in the list may be a valid local font, or a string with translates into a local font (typically
 * this happens when the html is viewed on a non-windows system.)  The last font in the font list is typically a font
 * that is known to map to a system font in the local system.
 *
 * <P>
 * This class carries the "traditional" CSS/HTML font names, along with the local font they translate to.
 * If one of the HTML translation strings is found, it is used to map the html font to some
 * local font.  If none are found, a logical font is used as the local default.
 */
public class WebSafeFont
{
	static long startTime = System.currentTimeMillis();
	/**
	 * Must stay declared before the constants below, because each constructor registers itself
	 * here during static initialization.
	 */
	private static Hashtable wsfTable = new Hashtable();

	/**
	 * Named web fonts count as valid everywhere except Linux. The generic families below count as
	 * valid only on Linux.
	 */
	public static final WebSafeFont ARIAL = new WebSafeFont( "Arial", "sans-serif", !OSTricks.usingLinux );
	public static final WebSafeFont COMIC_SANS = new WebSafeFont( "Comic Sans", "cursive", !OSTricks.usingLinux );
	public static final WebSafeFont COURIER = new WebSafeFont( "Courier", "monospace", !OSTricks.usingLinux );
	public static final WebSafeFont GEORGIA = new WebSafeFont( "Georgia", "serif", !OSTricks.usingLinux );
	public static final WebSafeFont TIMES_NEW_ROMAN = new WebSafeFont( "Times New Roman", "serif", !OSTricks.usingLinux );
	public static final WebSafeFont TREBUCHET = new WebSafeFont( "Trebuchet", "sans-serif", !OSTricks.usingLinux );
	public static final WebSafeFont VERDANA = new WebSafeFont( "Verdana", "sans-serif", !OSTricks.usingLinux );

	public static final WebSafeFont SANS_SERIF = new WebSafeFont( "Sans-Serif", "sans-serif", OSTricks.usingLinux );
	public static final WebSafeFont SERIF = new WebSafeFont( "Serif", "serif", OSTricks.usingLinux );
	public static final WebSafeFont MONOSPACE = new WebSafeFont( "Monospace", "monospace", OSTricks.usingLinux );
	public static final WebSafeFont CURSIVE = new WebSafeFont( "Cursive", "cursive", OSTricks.usingLinux );
	public static final WebSafeFont FANTASY = new WebSafeFont( "Fantasy", "fantasy", OSTricks.usingLinux );
	static
	{
		ARIAL.alternative = SANS_SERIF;
		COMIC_SANS.alternative = CURSIVE;
		COMIC_SANS.setHTMLAlternatives( new String[]{"Chalkboard", "Chalkboard SE"} );
		COURIER.alternative = MONOSPACE;
		GEORGIA.alternative = SERIF;
		TIMES_NEW_ROMAN.alternative = SERIF;
		TREBUCHET.alternative = SANS_SERIF;
		VERDANA.alternative = SANS_SERIF;
		// Generic and named fonts point at each other, so each can stand in for the other when
		// marked invalid.
		SANS_SERIF.alternative = ARIAL;
		SERIF.alternative = TIMES_NEW_ROMAN;
		MONOSPACE.alternative = COURIER;
		CURSIVE.alternative = COMIC_SANS;
		FANTASY.alternative = null;
		System.out.println( "WebSafeFonts Built: " + ( System.currentTimeMillis() - startTime ) );
	}

	public static String[] getWebSafeFontList()
	{
		if( wbFontList != null )
			return wbFontList;

		Vector v = new Vector();
		if( OSTricks.usingLinux )
		{
			// On Linux the generic names are listed, not the resolved family names.
			if( SANS_SERIF.isWorking() && !v.contains( SANS_SERIF.getFontFamily() ) )    v.add( SANS_SERIF.getName() );
			if( SERIF.isWorking() && !v.contains( SERIF.getFontFamily() ) )             v.add( SERIF.getName() );
			if( MONOSPACE.isWorking() && !v.contains( MONOSPACE.getFontFamily() ) )    v.add( MONOSPACE.getName() );
			if( CURSIVE.isWorking() && !v.contains( CURSIVE.getFontFamily() ) )       v.add( CURSIVE.getName() );
			if( FANTASY.isWorking() && !v.contains( FANTASY.getFontFamily() ) )       v.add( FANTASY.getName() );
		}
		else
		{
			if( ARIAL.isWorking() && !v.contains( ARIAL.getFontFamily() ) )    v.add( ARIAL.getFontFamily() );
			if( COMIC_SANS.isWorking() && !v.contains( COMIC_SANS.getFontFamily() ) )    v.add( COMIC_SANS.getFontFamily() );
			if( COURIER.isWorking() && !v.contains( COURIER.getFontFamily() ) )    v.add( COURIER.getFontFamily() );
			if( GEORGIA.isWorking() && !v.contains( GEORGIA.getFontFamily() ) )    v.add( GEORGIA.getFontFamily() );
			if( TIMES_NEW_ROMAN.isWorking() && !v.contains( TIMES_NEW_ROMAN.getFontFamily() ) )    v.add( TIMES_NEW_ROMAN.getFontFamily() );
			if( TREBUCHET.isWorking() && !v.contains( TREBUCHET.getFontFamily() ) )    v.add( TREBUCHET.getFontFamily() );
			if( VERDANA.isWorking() && !v.contains( VERDANA.getFontFamily() ) )    v.add( VERDANA.getFontFamily() );
		}

		// The list is built once and cached. It reflects the fonts and platform seen at the first
		// call.
		wbFontList = (String[])v.toArray( new String[v.size()] );
		Arrays.sort( wbFontList, new NaturalStringComparator() );
		return wbFontList;
	}

	/**
	 *  Get the web safe font that best matches the passed font string.  If can't find a passable substitute, return null.
	 */
	public static WebSafeFont getWebSafeFont( String fontFamily )
	{
		WebSafeFont wsf = (WebSafeFont)wsfTable.get( fontFamily );
		if( wsf != null )
			return wsf.isValid() ? wsf : wsf.alternative;

		Enumeration e = wsfTable.keys();
		int matchWeight = Integer.MAX_VALUE;
		while( e.hasMoreElements() )
		{
			String key = (String)e.nextElement();
			WebSafeFont value = (WebSafeFont)wsfTable.get( key );
			// A weight of 0 means an exact match and a negative weight means no match. Among
			// positive weights, lower is better.
			int weight = StringSearch.weightedSearch( fontFamily, key, false, true );
			// If have an exact match, use it
			if( weight == 0 )
			{
				wsf = value;
				break;
			}
			// Otherwise, see if our weight is better than any we have seen so far
			else if( weight > 0 && weight < matchWeight )
			{
				matchWeight = weight;
				wsf = value;
			}
		}

		// Only one alternative step is followed. A chained or null alternative is returned as it
		// is.
		return wsf != null && !wsf.isValid() ? wsf.alternative : wsf;
	}

	private final String name;
	private final String systemFontName;
	private Font font;
    private final String fontType;
    private boolean isUsingLogicalFont = false;
    private boolean isValid = false;
    private WebSafeFont alternative;
    private String[] htmlAlternatives;
    /**
     * These caches have no initializer on purpose. An initializer would run after the constants
     * have been built and could wipe a list they already filled.
     */
    private static String[] wbFontList, geFontList;

    private WebSafeFont( String name, String fontType, boolean makeValid )
    {
        this.name = name;
        // This call can set isUsingLogicalFont on this instance as a side effect. Instance field
        // initializers have already run by then, so the flag keeps its value.
        this.systemFontName = getSystemFontName( name, fontType );
        if( systemFontName != null )
        {
            isValid = makeValid;
            font = FontUtilities.findFont( systemFontName );
        }
        this.fontType = fontType;

		// The first font registered under a key keeps it. Later constants that resolve to the same
		// family do not replace the earlier entry.
		if( !wsfTable.containsKey( name ) )
			wsfTable.put( name, this );

		if( font != null && !wsfTable.containsKey( font.getFamily() ) )
			wsfTable.put( font.getFamily(), this );

		if( Debugger.isDebugging() )
			System.out.println( "WebSafeFont " + toString() );
	}
	public String toString()
	{
		return "Name:" + name + " Font:" + getFontFamily() + " FontType:" + fontType + " isValid:" + isValid() + " isUsingLogicalFont:" + isUsingLogicalFont();
	}

	/**
	 *  A font is working when it is valid and backed by an actual system font rather than a logical font.
	 */
    private boolean isWorking(){ return isValid && !isUsingLogicalFont; }
    public boolean isUsingLogicalFont(){ return isUsingLogicalFont; }
    public boolean isValid(){ return isValid; }
    public Font getFont(){ return font; }
    public String getFontFamily(){ return font == null ? null : font.getFamily(); }
    public String getFontName(){ return font == null ? null : font.getName(); }
    public String getName(){ return name; }
    public String getFontType(){ return fontType; }
    /**
     * Computed on first use from the current font family, with no caller-supplied names.
     */
    public String[] getHTMLAlternatives(){ if( htmlAlternatives == null ) setHTMLAlternatives( new String[0] ); return htmlAlternatives; }

    /**
     * User supplies the array of possible html font names (minus any generic reference) that maps to this font.  This method then append
     * some predefined alternatives based on the actual selected font name.
     */
    public void setHTMLAlternatives( String[] value )
    {
    	Vector alts = new Vector();
    	if( value != null )
    		for( int i=0; i<value.length; i++)
    			alts.add( value[i] );
    	// Add the font family with common style suffixes stripped off
    	String ff = getFontFamily();
    	if( ff != null )
    	{
    		// Strips one trailing suffix per test, for example "Comic Sans MS" gives "Comic Sans"
    		// and "Arial Narrow" gives "Arial".
    		if( ff.endsWith( "MS" ) ) alts.add( ff.substring( 0, ff.length() - 2 ).trim() );
    		if( ff.endsWith( "Bold" ) ) alts.add( ff.substring( 0, ff.length() - 4 ).trim() );
    		if( ff.endsWith( "Italic" ) ) alts.add( ff.substring( 0, ff.length() - 6 ).trim() );
    		if( ff.endsWith( "Narrow" ) ) alts.add( ff.substring( 0, ff.length() - 6 ).trim() );
    	}
    	htmlAlternatives = (String[])alts.toArray( new String[alts.size()] );
    }
    private String getSystemFontName( String name, String fontType )
    {
		if( geFontList == null )
		{
			// Read once and shared by every instance.
			geFontList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			// Sort the list so that a weighted search picks matches alphabetically.
			Arrays.sort( geFontList );
		}

		// Search first using a weighted search.
		String match = null;
		// Keeps the lowest positive weight. On a tie the earlier family in sorted order wins.
		int matchWeight = Integer.MAX_VALUE;
		for( int i=0; i<geFontList.length; i++ )
		{
			int weight = StringSearch.weightedSearch( name, geFontList[i], false );
			// On an exact match this returns the requested name, not the installed family string.
			if( weight == 0 )
				return name;
			else if( weight > 0 && weight < matchWeight )
			{
				matchWeight = weight;
				match = geFontList[i];
			}
		}

		if( match != null )
			return match;

		// Alright, can't find a match.  Try a few alternatives for the purpose of supporting web content....
		Vector altNames = new Vector();
		// Used only when every alternative fails. Names with no alternative list return null
		// instead.
		String logicalFontName = Font.SERIF;

		if( name.equals( "Arial" ) )
		{
			altNames.add( "Garuda" );
			altNames.add( "Utkal" );
			altNames.add( "Nimbus Sans" );
			altNames.add( "FreeSans" );
			altNames.add( "Malayalam" );
			altNames.add( "Phetsarath" );
			logicalFontName = Font.SANS_SERIF;
		}
		else if( name.equals( "Comic Sans" ) )
		{
			altNames.add( "TSCu_Comic" );
			altNames.add( "Howie's_Funhouse" );
			logicalFontName = Font.SANS_SERIF;
		}
		else if( name.equals( "Courier" ) )
		{
			altNames.add( "FreeMono" );
			altNames.add( "Numbus Mono" );
			logicalFontName = "Monospace";
		}
		else if( name.equals( "Georgia" ) )
		{
			altNames.add( "Nimbus Roman" );
			altNames.add( "Century Schoolbook" );
			logicalFontName = Font.SERIF;
		}
		else if( name.equals( "Times New Roman" ) )
		{
			altNames.add( "FreeSerif" );
			logicalFontName = Font.SERIF;
		}
		else if( name.equals( "Trebuchet" ) )
		{
			altNames.add( "FreeSerif" );
			altNames.add( "Gargi" );
			altNames.add( "Jamrul" );
			altNames.add( "Malayalam" );
			altNames.add( "Mukti Narrow" );
			altNames.add( "Nimbus Sans" );
			altNames.add( "Phetsarath" );
			logicalFontName = Font.SANS_SERIF;
		}
		else if( name.equals( "Verdana" ) )
		{
			altNames.add( "Kalimati" );
			logicalFontName = Font.SANS_SERIF;
		}
		else if( name.equals( "Sans-Serif" ) )
		{
			altNames.add( "Garuda" );
			altNames.add( "Utkal" );
			altNames.add( "Nimbus Sans" );
			altNames.add( "FreeSans" );
			altNames.add( "Malayalam" );
			altNames.add( "Phetsarath" );
			altNames.add( "Kalimati" );
			logicalFontName = Font.SANS_SERIF;
		}
		else if( name.equals( "Serif" ) )
		{
			altNames.add( "Georgia" );
			altNames.add( "FreeSerif" );
			altNames.add( "Nimbus Roman" );
			altNames.add( "Century Schoolbook" );
			logicalFontName = Font.SERIF;
		}
		else if( name.equals( "Monospace" ) )
		{
			altNames.add( "Courier" );
			altNames.add( "FreeMono" );
			altNames.add( "Numbus Mono" );
			logicalFontName = "Monospace";
		}
		else if( name.equals( "Cursive" ) )
		{
			altNames.add( "Chancery" );
			altNames.add( "Brush" );
			altNames.add( "Swing" );
			altNames.add( "Script" );
			altNames.add( "URW Chancery L" );
			altNames.add( "Century Schoolbook" );
			altNames.add( "TSCu_Comic" );
			altNames.add( "Howie's Funhouse" );
			logicalFontName = Font.SANS_SERIF;
		}
		else if( name.equals( "Fantasy" ) )
		{
			altNames.add( "Andy MT" );
			altNames.add( "Fawn Script" );
			altNames.add( "Century Schoolbook L" );
			logicalFontName = Font.SERIF;
		}

		if( altNames.size() > 0 )
		{
			for( int i=0; i<altNames.size(); i++ )
			{
				// Alternatives go through the same lookup again. "Georgia" and "Courier" have
				// their own alternative lists, so a nested call can fall back to a logical font.
				// That gives a non-null result, which ends this loop at that alternative.
				String possibleMatch = getSystemFontName( (String) altNames.get( i ), fontType );
				if( possibleMatch != null )
					return possibleMatch;
			}
			// Marks the font as usable only through a logical font, so isWorking excludes it from
			// the web-safe list.
			isUsingLogicalFont = true;
			return logicalFontName;
		}

		// A null result leaves the font invalid and with no Font object.
		return null;
    }
}
