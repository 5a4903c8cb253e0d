/*
 * Collects style information during HTML export and renders it as one CSS block. Each distinct
 * SimpleAttributeSet registered through add becomes a numbered class, tables get border rules
 * through addTable, and raw CSS strings, including the html and body background rules built by
 * setBackground, are queued as extra entries; toString wraps all of it in a style element. The
 * scale from setScale is applied only when the sheet is rendered, so it must be set before
 * getStyleSheetString or toString is called. RSS feed links are kept apart and emitted by
 * getRSSHeaderString, while convertToJSArray parses a rendered style block back into a JavaScript
 * array literal.
 */
package com.t4l.export.html;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.html.WebSafeFont;
import com.t4l.io.MiscIO;
import com.t4l.text.BasicElement;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class StyleSheetManager
{
    /**
     * Registered attribute sets; position i is the number in the class name
     * "tech4learning_style"+i, so entries are only appended and never reordered until reset.
     */
    Vector vector;
    /**
     * Table id to TableAttributes; a repeated id replaces the earlier entry, and rules come out in
     * Hashtable key order, not insertion order.
     */
    Hashtable tables;
    /**
     * Feed title to feed URL, rendered by getRSSHeaderString.
     */
    Hashtable rssTables;
    String lf = "\r\n";
    /**
     * When true, formatAnchor also writes :link, :visited, :hover and :active rules for colored
     * hyperlinks.
     */
    boolean hyperlinkColorStates = true;
    /**
     * Raw CSS strings written verbatim after all generated rules, one per line, in insertion
     * order.
     */
    Vector miscEntries;
    /**
     * Multiplier for font sizes and table border widths, read at render time rather than when sets
     * are added.
     */
    double scaleAmount = 1;
    
	/**
	 * CSS background-repeat keywords; setBackground writes cssValue into the body rule.
	 */
	public enum Repeat
	{
		REPEAT("repeat"),
		REPEAT_X("repeat-x"),
		REPEAT_Y("repeat-y"),
		NO_REPEAT("no-repeat");
		
		private String cssValue;
		Repeat(String cssValue)
		{
			this.cssValue = cssValue;
		}
	}

    public StyleSheetManager()
    {
        vector = new Vector();
        tables = new Hashtable();
        rssTables = new Hashtable();
        miscEntries = new Vector();
    }

    /**
     * Searches linearly with setsEqual, which compares rendered CSS, so two different set objects
     * that render the same share one class. Example: the first set returns "tech4learning_style0",
     * an identical one later returns that name again, and a differing one returns
     * "tech4learning_style1". Each call formats every stored set, so cost grows with the number
     * registered.
     */
    public String add(SimpleAttributeSet set)
    {
        for (int i = 0; i < vector.size(); i++)
        {
            if (setsEqual((SimpleAttributeSet) vector.elementAt(i), set))
            {
                return "tech4learning_style" + i;
            }
        }

        vector.add(set);
        return "tech4learning_style" + (vector.size() - 1);
    }

    /**
     * The width is read with doubleValue during rendering, so a null width throws a
     * NullPointerException there, not here.
     */
    public void addTable(String id, Color bg, Color border, Number width)
    {
        tables.put(id, new TableAttributes(bg, border, width));
    }
    
    public void addStyleEntry(String css)
    {
    	miscEntries.add(css);
    }

    public void setScale(double scaleAmount)
    {
        this.scaleAmount = scaleAmount;
    }

    /**
     * Writes class rules first, then anchor rules, then table rules, then the raw entries.
     */
    public String getStyleSheetString()
    {
        StringBuilder s = new StringBuilder();

        // Every set with attributes gets a full rule and a "cache_" rule that carries only
        // font-size; a set with no attributes formats to "" and gets no rule, though add still
        // handed out its class name.
        for (int i = 0; i < vector.size(); i++)
        {
            String f = formatSet((SimpleAttributeSet) vector.elementAt(i), true);
            String cf = formatSet((SimpleAttributeSet) vector.elementAt(i),
                    false);
            if (!f.equals(""))
            {
                s.append("\t.tech4learning_style" + i + f);
                s.append("\t.cache_tech4learning_style" + i + cf);
            }
        }

        // Anchor rules go in a second pass so all plain class rules come before any link rules.
        for (int i = 0; i < vector.size(); i++)
        {
            String a = formatAnchor(".tech4learning_style" + i,
                    (SimpleAttributeSet) vector.elementAt(i));
            if (!a.equals(""))
                s.append(a);
        }

        Enumeration e = tables.keys();

        while (e.hasMoreElements())
        {
            String t = (String) e.nextElement();
            TableAttributes a = (TableAttributes) tables.get(t);

            String bd = null;
            if (a.bd != null)
            {
                bd = MiscAWT.RGBtoHex(a.bd);
            }
            String bg = null;
            if (a.bg != null)                
            {
                bg = MiscAWT.RGBtoHex(a.bg);
            }

            // The border is scaled and rounded up, e.g. width 1 at scale 1.5 gives ceil(1.5) =
            // 2px.
            int b = (int)Math.ceil((scaleAmount * a.number.doubleValue()));

            s.append("." + t + " {border-width: " + b + "px" + " ;border-style:solid;");

            if (bd != null)
            {
                s.append("border-color: #" + bd + ";");
            }
            s.append("}" + lf);
        }

        for (int i = 0; i < miscEntries.size(); i++)
        	s.append(miscEntries.get(i)).append(lf);
        
        return s.toString();
    }

    @Override
    public String toString()
    {
        if ((vector.size() == 0) && (tables.size() == 0) && (miscEntries.size() == 0))
        {
            return "";
        }

        String s = "";
        s += "<style type=\"text/css\">" + lf + "";
        s += "\t<!--" + lf + "";
        s += getStyleSheetString();
        // The list margin rule is added whenever the block is non-empty.
        s += "ul, ol { margin: 0px 0px 0px 40px; padding: 0px; }";
        s += lf;
        s += "\t-->" + lf + "";
        s += "</style>" + lf + "";

        return s;
    }

    /**
     * With allAttributes false the result is only " {font-size:Npx;}", the body of the cache_
     * rule; with true it adds alignment, vertical alignment, font family, weight, style, color and
     * decoration. Returns "" for a set with no attributes.
     */
    private String formatSet(SimpleAttributeSet e, boolean allAttributes)
    {
        if (e.getAttributeCount() <= 0)
            return "";

        String style = " {";
        float sizeMultiplier = 1;

        if (allAttributes)
        {
            String textAlign = "left";
            Object obj = e.getAttribute(StyleConstants.Alignment);
            if (obj != null)
            {
                // The alignment value is cast to Integer, so any other type throws a
                // ClassCastException; unknown alignment codes stay "left".
                int alignment = ((Integer) obj).intValue();
                
                if (alignment == StyleConstants.ALIGN_CENTER)
                    textAlign = "center";
                else if (alignment == StyleConstants.ALIGN_JUSTIFIED)
                    textAlign = "justify";
                else if (alignment == StyleConstants.ALIGN_RIGHT)
                    textAlign = "right";
            }
            style += "text-align:" + textAlign + ";";

            // Subscript is checked first, so a set marked both subscript and superscript renders
            // as subscript.
            if (java.lang.Boolean.TRUE.equals(e.getAttribute(BasicElement.Subscript)))
            {
                style += "vertical-align:sub;";
                sizeMultiplier = BasicElement.SUBSCRIPT_SIZE_MULTIPLIER;
            }
            else if (java.lang.Boolean.TRUE.equals(e.getAttribute(BasicElement.Superscript)))
            {
                style += "vertical-align:super;";
                sizeMultiplier = BasicElement.SUPERSCRIPT_SIZE_MULTIPLIER;
            }

            String fontFamily = BasicElement.DEFAULT_FONT_FAMILY;
            if (e.isDefined(BasicElement.FontFamily))
                fontFamily = (String)e.getAttribute(BasicElement.FontFamily);

            // An unrecognized family falls back to the ARIAL entry for its alternatives and
            // generic type, while the requested family still leads the list.
            WebSafeFont webSafeFont = WebSafeFont.getWebSafeFont(fontFamily);
            if (webSafeFont == null)
                webSafeFont = WebSafeFont.ARIAL;
            String fontType = webSafeFont.getFontType();
            // The family list is: requested family, the web-safe family if different, any HTML
            // alternatives, then the generic font type.
            style += "font-family:\"" + fontFamily + "\"";
            if (!fontFamily.equals(webSafeFont.getFontFamily()))
                style += ",\"" + webSafeFont.getFontFamily() + "\"";
            String[] alts = webSafeFont.getHTMLAlternatives();
            if (alts != null && alts.length > 0)
                for (int i = 0; i < alts.length; i++)
                    style += ",\"" + alts[i] + "\"";
            style += ",\"" + fontType + "\";";
        }

        // Without a size attribute the default is 12 times the scale, truncated. With one, size
        // times multiplier times scale plus 0.5 is truncated, which rounds to the nearest pixel:
        // size 15 at scale 1.5 gives 22.5 + 0.5 = 23px.
        int fontSize = (int)(12.0 * scaleAmount);
        Object obj = e.getAttribute(BasicElement.FontSize);
        if (obj != null)
            fontSize = (int)((((java.lang.Number) obj).floatValue() * sizeMultiplier * scaleAmount) + 0.5);
        style += "font-size:" + fontSize + "px;";

        if (allAttributes)
        {
            String fontWeight = "normal";
            // Bold, Italic and Underline values are cast to Boolean, so a non-Boolean value throws
            // a ClassCastException.
            obj = e.getAttribute(BasicElement.Bold);
            if (obj != null && ((Boolean)obj).booleanValue())
                fontWeight = "bold";
            style += "font-weight:" + fontWeight + ";";

            String fontStyle = "normal";
            obj = e.getAttribute(BasicElement.Italic);
            if (obj != null && ((Boolean)obj).booleanValue())
                fontStyle = "italic";
            style += "font-style:" + fontStyle + ";";

            obj = e.getAttribute(BasicElement.Foreground);
            // A missing or non-Color foreground renders as black.
            if (obj == null || !(obj instanceof Color))
                obj = Color.black;
            String color = MiscAWT.RGBtoHex((Color)obj);

            style += "color:#" + color + ";";

            String textDecoration = "none";
            obj = e.getAttribute(BasicElement.Underline);
            if (obj != null && ((Boolean)obj).booleanValue())
                textDecoration = "underline";

            style += "text-decoration:" + textDecoration + ";";
        }
        style += "}" + lf + "";

        return style;
    }

    /**
     * The selector prefix s is put before " A" in each rule. A set without a Hyperlink yields "";
     * a link with a color yields a color and decoration rule plus optional state rules; a link
     * without a color yields only the decoration rule.
     */
    private String formatAnchor(String s, SimpleAttributeSet e)
    {
        if (e.getAttributeCount() <= 0)
            return "";

        String style = "";

        String textDecoration = "none";

        Hyperlink link = (Hyperlink)e.getAttribute(BasicElement.Hyperlink);

        if (link != null && link.isUnderline() == true)
            textDecoration = "underline";


        if (link != null && link.getColor() != null)
        {
            String a = MiscAWT.RGBtoHex(link.getColor());
            style += "\t" + s + " A {color:#" + a
                             + ";text-decoration:" + textDecoration + ";}"
                             + lf + "";
            if (hyperlinkColorStates)
            {
                // enumerate the color states
                String h = MiscAWT.RGBtoHex(
                    HTMLUtils.autoColorLink(link.getColor(), 2));
                // Hover uses autoColorLink with 2 and active uses it with 0, while link and
                // visited reuse the base color.
                String p = MiscAWT.RGBtoHex(
                    HTMLUtils.autoColorLink(link.getColor(), 0));
                   style += "\t" + s + " A:link {color:#" + a + ";}"  + lf + "";
                style += "\t" + s + " A:visited {color:#" + a + ";}"  + lf + "";
                style += "\t" + s + " A:hover {color:#" + h  + ";}"   + lf + "";
                style += "\t" + s + " A:active {color:#" + p + ";}"   + lf + "";
            }
        }
        else if (link != null) {
            style += "\t" + s + " A {text-decoration:" + textDecoration + ";}"  + lf + "";
        }

        return style;
    }


    /**
     * Compares rendered output, not attribute maps, so attributes that formatSet and formatAnchor
     * ignore cannot tell two sets apart. The fixed prefix ".s" makes anchor strings comparable no
     * matter which index a set will get. Because formatAnchor reads hyperlinkColorStates,
     * comparisons follow its current value.
     */
    private boolean setsEqual(SimpleAttributeSet a, SimpleAttributeSet b)
    {
        String as = formatSet(a, true);
        String bs = formatSet(b, true);
        String aas = formatAnchor(".s", a);
        String bas = formatAnchor(".s", b);

        return as.equals(bs) && aas.equals(bas);
    }

    String[] webSafe = new String[] {
        "Arial", "Comic Sans MS", "Courier", "Georgia", "Times New Roman", "Trebuchet MS", "Verdana"
    };
    private String getWebSafeFont(String name, int ctr)
    {
        // only do 3 levels....
        if(ctr++ == 3)
            return "Arial";

        if(name == null)
            return "Arial";

        WebSafeFont f = WebSafeFont.getWebSafeFont(name);
        if(f != null)
            return f.getFontName();

        for(int i=0; i<webSafe.length; i++)
        {
            String lo = webSafe[i].toLowerCase();
            String ln = name.toLowerCase();
            if(lo.startsWith(ln))
                return webSafe[i];
        }


        for(int i=0; i<webSafe.length; i++)
        {
            String lo = webSafe[i].toLowerCase();
            String ln = name.toLowerCase();
            if(lo.indexOf(ln) != -1)
                return webSafe[i];
        }

        // cascade back until we get something....
        int trimLength = 5;
        // handle cases where string length is less than trim length or length -1
        if(name.length() <= 1)
            trimLength = name.length();
        else if(name.length() < 5)
            trimLength = name.length() - 1;

        return getWebSafeFont(name.substring(0,trimLength), ctr);
    }

    /**
     * Scale and hyperlinkColorStates keep their values; only the collected entries are cleared.
     */
    public void reset()
    {
        vector.clear();
        tables.clear();
        rssTables.clear();
        miscEntries.clear();
    }

    public void addRSSFeed(String name, String link)
    {
        rssTables.put(name, link);
    }

    /**
     * Writes one alternate link element per feed, each followed by CRLF, in Hashtable key order;
     * name and link are inserted as given.
     */
    public String getRSSHeaderString()
    {
        if(rssTables.size() == 0)
            return "";

        StringBuffer sb = new StringBuffer();
        Enumeration e = rssTables.keys();
        while(e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            String link = (String) rssTables.get(name);
            sb.append("<link rel=\"alternate\" type=\"application/rss+xml\" title=\"");
            sb.append(name);
            sb.append("\" href=\"");
            sb.append(link);
            sb.append("\">");
            sb.append(lf);
        }
        return sb.toString();
    }

    /**
     * bg is the table background color, bd the border color, and number the border width in pixels
     * before scaling.
     */
    class TableAttributes
    {
        Color bg;
        Color bd;
        Number number;

        TableAttributes(Color bg, Color bd, Number n)
        {
            this.bg = bg;
            this.bd = bd;
            this.number = n;
        }
    }

	public boolean isHyperlinkColorStates()
	{
		return hyperlinkColorStates;
	}

	/**
	 * Affects later rendering and also the set comparisons done by add.
	 */
	public void setHyperlinkColorStates(boolean hyperlinkColorStates)
	{
		this.hyperlinkColorStates = hyperlinkColorStates;
	}
	
	/**
	 * Uses tiling in both directions.
	 */
	public void setBackground(Paint paint, String resource, Rectangle2D bounds)
	{
		setBackground(paint, resource, bounds, Repeat.REPEAT);
	}
	
	/**
	 * Builds an html rule and a body rule and queues both as raw entries, so each call adds
	 * another pair rather than replacing an earlier one. The try block is needed because
	 * LinefeedStringBuffer.append declares IOException; if paint is null, paint.getClass() throws,
	 * the trace is printed and nothing is added.
	 */
	public void setBackground(Paint paint, String resource, Rectangle2D bounds, Repeat repeat)
    {
        try
        {
            LinefeedStringBuffer htmlStyle = new LinefeedStringBuffer();
            htmlStyle.append("html {");
            htmlStyle.append("  height: 100%;");
            
            
            LinefeedStringBuffer bodyStyle = new LinefeedStringBuffer();
            bodyStyle.append("body {");
            // A fully transparent Color becomes an rgba background with zero alpha, any other
            // Color its hex value, and every other paint a white base under the image or gradient.
            if(paint instanceof Color)
            {
        		Color color = (Color)paint;
        		// a fully clear color becomes a transparent background
        		if (color.getAlpha()==0)
        		{
        			htmlStyle.append(" background: rgba(0,0,0,0);");
        			bodyStyle.append(" background: rgba(0,0,0,0);");
        		}
        		else
        		{
	            	htmlStyle.append("  background: #"+MiscAWT.RGBtoHex((Color)paint)+";");
	            	bodyStyle.append("  background: #"+MiscAWT.RGBtoHex((Color)paint)+";");
	            }
            }
            else
            {
            	htmlStyle.append("  background: #FFFFFF;");
            	bodyStyle.append("  background: #FFFFFF;");
            }

            // The image is centered and tiled by the given Repeat; with no resource no image
            // declarations are written.
            if(resource!=null)
            {
	            // append background image url
	            bodyStyle.append("  background-image: url('" + resource + "');");
	            // add repeat, background-repeat="repeat-x"
	            bodyStyle.append("  background-repeat:" + repeat.cssValue + ";");
	            // center the image always
	            bodyStyle.append("  background-position:center;");
            }

            // A Color is already complete at this point; only GradientPaintExt needs gradient
            // declarations, and any other paint type is reported once through ErrorManager while
            // keeping the white base.
            if(paint instanceof GradientPaintExt || paint instanceof Color)
            {
            	// we can handle these fill types; a Color has already been set above
                
            	if (paint instanceof GradientPaintExt)
            	{
            		GradientPaintExt g = (GradientPaintExt) paint;
            		Point2D p1 = g.getStart();
	                Point2D p2 = g.getEnd();
	                Color[] c = g.getColors();
	                float[] i = g.getIntervals();           
	                boolean cyclic = g.isCyclic();
	                
	                if(!g.getTransform().isIdentity())
	                {
	                    // transform the points
	                    p1 = g.getTransform().transform(p1, p1);
	                    p2 = g.getTransform().transform(p2, p2);
	                }
	                // The angle comes from the start-to-end vector in y-down coordinates and the
	                // -moz rule gets its negation. Example: start (0,0) and end (0,100) give
	                // atan2(100,0) = 90 degrees, written as -90deg.
	                double angle= Math.atan2(p2.getY()-p1.getY(), p2.getX()-p1.getX());
	                double deg = angle * 180 / Math.PI;
	
	                // normalize the start and end point to a bounding box top, left is 0, bottom right is 100
	                double x1 = p1.getX()*100/bounds.getWidth();
	                double y1 = p1.getY()*100/bounds.getHeight();
	                double x2 = p2.getX()*100/bounds.getWidth();
	                double y2 = p2.getY()*100/bounds.getHeight();
	
	                String moz = "  background-image: ";
	                if(cyclic)
	                    moz += "-moz-repeating-linear-gradient( ";
	                else
	                    moz += "-moz-linear-gradient( ";
	                moz += x1+"% " +y1+"% "+(-deg)+"deg, ";
	
	                // i[a-1] is the share of the span between color a-1 and color a, so stop
	                // positions are running sums over the total. Example: intervals {1,3} with
	                // three colors give 0%, 25% and 100% here and 0.25 and 1.0 in the webkit
	                // stops. At least one interval per color after the first is needed.
	                float sum = 0;
	                for(int a=0; a<i.length; a++)
	                    sum += i[a];
	
	                float progress = 0;
	                for(int a=0; a<c.length; a++)
	                {
	                    if(a == 0)
	                        moz += describeColor(c[a]) +" 0%";
	                    else
	                    {
	                        progress += i[a-1];
	                        moz += ", "+describeColor(c[a])+" "+ (progress/sum*100) + "%";
	                    }
	                }
	                moz += ");";
	                
	                // The webkit form takes the start and end points as percentages and each stop
	                // as a 0 to 1 fraction.
	                String web = "  background-image: -webkit-gradient(linear, ";
	                web += x1+"% " + y1+"%, " + x2+"% " +y2+"%, ";
	                progress = 0;
	                for(int a=0; a<c.length; a++)
	                {
	                    if(a == 0)
	                        web += "color-stop(0.0, "+describeColor(c[a])+")";
	                    else
	                    {
	                        progress += i[a-1];
	                        web += ", color-stop("+(progress/sum)+", "+describeColor(c[a])+")";
	                    }
	                }
	                web += ");";
	                
	                // The IE filter takes only the first and last colors and one axis; the larger
	                // of dx and dy chooses horizontal or vertical, and a tie counts as vertical.
	                String ie = "  filter:progid:DXImageTransform.Microsoft.Gradient(";
	                String ie10 = " background-image: -ms-linear-gradient(";
	                double dx = Math.abs(p2.getX()-p1.getX());
	                double dy = Math.abs(p2.getY()-p1.getY());
	                if(dx > dy)
	                {
	                    ie += "GradientType=1,";// left right
	                    ie10 += "left, ";
	                }
	                else
	                {
	                    ie += "GradientType=0,"; // top bottom
	                    ie10 += "top, ";
	                }
	                ie += "StartColorStr='#"+MiscAWT.RGBtoHex(c[0])+"', ";
	                ie += "EndColorStr='#"+MiscAWT.RGBtoHex(c[c.length-1])+"'";
	                ie += ");";
	
	                progress = 0;
	                for(int a=0; a<c.length; a++)
	                {
	                    if(a == 0)
	                        ie10 += describeColor(c[a]) + " 0%";
	                    else
	                    {
	                        progress += i[a-1];
	                        ie10 += ", "+describeColor(c[a])+" "+ (progress/sum*100) + "%";
	                    }
	                }
	                ie10 += ");";
	                
	                // All four vendor forms go into the body rule and each browser uses the one it
	                // understands.
	                bodyStyle.append(moz);
	                bodyStyle.append(web);
	                bodyStyle.append(ie);
	                bodyStyle.append(ie10);
            	}
            }
            else
            	ErrorManager.printOnce("Cannot export to HTML fill type:"+paint.getClass());
            
            htmlStyle.append("}");
            bodyStyle.append("}");
            
            this.addStyleEntry(htmlStyle.toString());
            this.addStyleEntry(bodyStyle.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Alpha below 255 gives rgba with alpha scaled to 0..1, e.g. alpha 128 gives 0.5019608; opaque
     * colors give plain rgb.
     */
    private static String describeColor(Color c)
    {
        // a hack for css3 colors
        int i = c.getRGB();
        if(((i>>24) & 0xFF) < 255)
            return "rgba("+((i>>16) & 0xFF)+","+((i>>8) & 0xFF)+","+(i&0xFF)+","+((i>>24) & 0xFF)/255f+")";
        else
            return "rgb("+((i>>16) & 0xFF)+","+((i>>8) & 0xFF)+","+(i&0xFF)+")";
    }

    /**
     * Returns null for null input or text with no "{". Otherwise each "selector { declarations }"
     * becomes ['selector','declarations'], with CR and LF removed from the declarations and double
     * quotes escaped with a backslash.
     */
    public static String convertToJSArray(String css)
    {
        if(css == null || css.indexOf("{") == -1)
            return null;

        // remove style open tag
        css = css.substring(css.indexOf(">")+1);

        // get rid of carriage return white space
        int l = css.length();
        // Skips the comment opener and whitespace up to one character before the first letter or
        // digit, which keeps the leading "." of a class selector.
        for(int i = 0; i<l; i++)
        {
            if(Character.isLetterOrDigit(css.charAt(i)))
            {
                css = css.substring(Math.max(i-1, 0));
                break;
            }
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        boolean f = false;
        while(css.length() > 0)
        {
            // Each pass takes text up to the first "{" and "}"; text after the last rule, such as
            // the closing comment and style tag, has no braces and ends the loop.
            int idx0 = css.indexOf("{");
            int idx1 = css.indexOf("}");

            if(idx0 == -1 || idx1 == -1)
                break;

            String s = css.substring(0,idx0).trim();
            String d = css.substring(idx0+1,idx1).trim();

            // strip out any line feeds and escape quotes, compressing the description to a single line
            d = MiscIO.replaceText(d, "\n", "", true);
            d = MiscIO.replaceText(d, "\r", "", true);
            d = MiscIO.replaceText(d, "\"", "\\\"", true);

            String[] selectors;
            // Comma-separated selectors become separate entries with the same declarations: "ul,
            // ol {...}" gives ['ul',...] and ['ol',...].
            if(s.indexOf(",") == -1)
            {
                selectors = new String[1];
                selectors[0] = s;
            }
            else
                selectors = s.split(",");

            for(int i=0; i<selectors.length; i++)
            {
                if(f)
                    buffer.append(",");
                buffer.append("['"+selectors[i].trim()+"','"+ d+"']");
                f = true;
            }
            css = css.substring(idx1+1);
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Runs convertToJSArray on a sample block laid out like toString output and prints the array.
     */
    public static void main(String[] args)
    {
        String css = "<style type=\"text/css\">\n";
        css+="<!--\n";
        css+="\t.tech4learning_style0 {text-align:left;font-family:\"Comic Sans MS\",\"Comic Sans MS\",cursive;font-size:32px;font-weight:normal;font-style:normal;color:000000;text-decoration:none;}\n";
        css+="\t.cache_tech4learning_style0 {font-size:32px;}\n";
        css += "html {\n";
        css += "  height: 100%;\n";
        css += "  background: #FFFFFF;\n";
        css += "}\n";
        css+="\n";
        css+="ul, ol { margin: 0px 0px 0px 40px; padding: 0px; }\n";
        css+="\t-->\n";
        css+="</style>";
        System.out.println(convertToJSArray(css));
    }
    
    /**
     * Adds CRLF after every appended piece, so each declaration setBackground writes lands on its
     * own line.
     */
    private static class LinefeedStringBuffer implements Appendable
    {
    	private StringBuffer innerBuffer = new StringBuffer();
    	private String lf = "\r\n";
    	
		public Appendable append(CharSequence csq) throws IOException 
		{
			innerBuffer.append(csq);
			innerBuffer.append(lf);
			return innerBuffer;
		}
		
		public Appendable append(char c) throws IOException 
		{
			innerBuffer.append(c);
			innerBuffer.append(lf);
			return innerBuffer;
		}
		
		public Appendable append(CharSequence csq, int start, int end) throws IOException 
		{
			innerBuffer.append(csq, start, end);
			innerBuffer.append(lf);
			return innerBuffer;
		}
		
		@Override
		public String toString()
		{
			return innerBuffer.toString();
		}
    }
}
