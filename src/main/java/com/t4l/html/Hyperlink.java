/*
 * Models a link attached to content: its target object (a navigation marker, a page id, a file, a
 * URL, or mail or script text) plus a target string, color, delay and underline settings. All four
 * constructors, and the XML and table forms, go through load(Hashtable), which hands each key to a
 * setter. setObject normalizes the raw target so that getType can classify it by its runtime class
 * and text. getXML writes the settings as attributes of one hyperlink element, and Java
 * serialization stores only that XML string, which readObject parses to rebuild the fields.
 * getResolvedObject turns markers and numeric ids into canvases or document objects relative to a
 * given canvas.
 */
package com.t4l.html;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.DomFactory;
import com.t4l.xml.XMLUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Hyperlink implements Serializable {

    private static final long serialVersionUID = 3700367284897298445L;
    
    /**
     * Not a link.
     */
    public final static int TYPE_NONE = 0;
    /**
     * Links to the next slide.
     */
    public final static int TYPE_NEXT = 1;
    /**
     * Links to the previous slide.
     */
    public final static int TYPE_PREVIOUS = 2;
    /**
     * Links to the first slide.
     */
    public final static int TYPE_FIRST = 3;
    /**
     * Links to the last slide.
     */
    public final static int TYPE_LAST = 4;

    /**
     * A File link.
     */
    public final static int TYPE_FILE = 7;

    /**
     * Links to a page in the document or group of documents.
     */
    public final static int TYPE_ANOTHER_PAGE = 8;

    /**
     * mailto: links.
     */
    public final static int TYPE_MAILTO = 9;

    /**
     * Javascript: links.
     */
    public final static int TYPE_JAVASCRIPT = 10;

    /**
     * Links to an external weblink
     */
    public final static int TYPE_URL = 11;

    /**
     * 
     * @param type
     * @return the type name
     */
    public static String getTypeName(int type) {
        // Each TYPE_ constant maps to a lowercase name; any other value, such as 5 or 6, falls
        // through to the exception.
        if (type == TYPE_NONE) {
            return "none";
        }
        if (type == TYPE_NEXT) {
            return "next";
        }
        if (type == TYPE_PREVIOUS) {
            return "previous";
        }
        if (type == TYPE_FIRST) {
            return "first";
        }
        if (type == TYPE_LAST) {
            return "last";
        }
        if (type == TYPE_FILE) {
            return "file";
        }
        if (type == TYPE_ANOTHER_PAGE) {
            return "page";
        }
        if (type == TYPE_MAILTO) {
            return "mailto";
        }
        if (type == TYPE_JAVASCRIPT) {
            return "javascript";
        }
        if (type == TYPE_URL) {
            return "url";
        }
        throw new IllegalArgumentException("unrecognized type (" + type + ")");
    }

    /**
     * Special objects
     */
    private static class HyperlinkObject implements Serializable {

        private static final long serialVersionUID = 1L;
        
        /**
         * The marker's text, which toString returns and which both equals and hashCode are built
         * on.
         */
        String value = null;

        HyperlinkObject(String s) {
            value = s;
        }
        @Override
        protected Object clone() throws CloneNotSupportedException {
            // The copy has the same text, so it is equal to the original under equals below.
            return new HyperlinkObject(value);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is by text, so LINK_NEXT.equals("next") is true, while
            // "next".equals(LINK_NEXT) is false because String.equals needs another String.
            if (obj == null) {
                return false;
            }
            return toString().equals(obj.toString());
        }

        @Override
        public int hashCode() {
            // The hash is that of the text, so a marker and a String with the same text hash
            // alike.
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }
    /**
     * setObject replaces the strings "next", "previous", "first" and "last" with these markers,
     * and getType, getUserReadableName and getResolvedObject recognize them through equals.
     */
    public final static Object LINK_NEXT = new HyperlinkObject("next");
    public final static Object LINK_PREVIOUS = new HyperlinkObject("previous");
    public final static Object LINK_FIRST = new HyperlinkObject("first");
    public final static Object LINK_LAST = new HyperlinkObject("last");

    /**
     * Set only by setObject: null, a marker, a File, a URL, a Long page id, a DocumentNode's id,
     * any other String as given, or any other non-String object as given.
     */
    private Object object;
    private String target;
    private Color color;
    /**
     * Written to XML only when non-zero; delayActive is written only when true.
     */
    private float delay;
    private boolean delayActive;

    /**
     * These keys serve as the table keys for load and getValues and also as the XML attribute
     * names read and written.
     */
    public final static String KEY_OBJECT = "object";
    public final static String KEY_TARGET = "target";
    public final static String KEY_DELAY = "delay";
    public final static String KEY_DELAY_ACTIVE = "delay-active";
    public final static String KEY_COLOR = "color";
    public final static String KEY_UNDERLINE = "underline";
    public final static String KEY_NAME = "humanReadableName";
    /**
     * Defaults to true; getXML writes the attribute only when false, and load(Element) restores
     * true when it is absent.
     */
    private boolean underline = true;
    /**
     * Display name for page links, kept because setObject stores only a DocumentNode's id.
     */
    private String humanReadableName = "";

    /**
     * With an empty table load changes nothing, so the object stays null and getType gives
     * TYPE_NONE.
     */
    public Hyperlink() {
        this(new Hashtable<String,Object>());
    }

    /**
     * For a DocumentNode the name goes in the table as well; setObject also records that name, so
     * the unordered iteration of the table ends with the same result either way.
     */
    public Hyperlink(Object obj) {
    	Hashtable<String,Object> table = new Hashtable<String,Object>();
        if (obj != null) {
        	table.put(KEY_OBJECT, obj);
        	if (obj instanceof DocumentNode) {
        		table.put(KEY_NAME, ((DocumentNode) obj).getName());
        	}
        }
        load(table);
    }

    /**
     * delay, delayActive and underline are always put; a null object, target or color is left out,
     * so those fields stay null.
     */
    public Hyperlink(Object obj, String target, float delay, boolean isDelayActive, Color c, boolean underline) {
    	Hashtable<String,Object> table = new Hashtable<String,Object>();
        if (obj != null) {
        	table.put(KEY_OBJECT, obj);
        	if (obj instanceof DocumentNode) {
        		table.put(KEY_NAME, ((DocumentNode) obj).getName());
        	}
        	
        }
        if (target != null) {
            table.put(KEY_TARGET, target);
        }
        table.put(KEY_DELAY, new Float(delay));
        table.put(KEY_DELAY_ACTIVE, new Boolean(isDelayActive));
        if (c != null) {
            table.put(KEY_COLOR, c);
        }
        table.put(KEY_UNDERLINE, new Boolean(underline));
        load(table);
    }

    /**
     * Keys must be KEY_ constants and values must have the types load casts to, or load throws.
     */
    public Hyperlink(Hashtable<String,Object> table) {
        load(table);        
    }

    /**
     * Compiled once, when the class is initialized, from a roaming preference, with the given
     * expression as the fallback.
     */
    static Pattern k12SharePattern = Pattern.compile(PreferenceManager.roaming.getString("Hyperlink.k12SharePattern", "http://[a-zA-Z0-9_]{1,}[.]{1}sharesite[.]{1}example/.*"));

    /**
     * Only TYPE_URL links qualify, and the whole text of the object must match the pattern, not
     * just a part of it.
     */
    public boolean isK12ShareURL() {
        if (getType() != TYPE_URL) {
            return false;
        }
        String url = getObject().toString();
        Matcher m = k12SharePattern.matcher(url);
        return m.matches();
    }

    /**
     * 
     * @return a unique id for this hyperlink
     */
    public int id() {
        // Based on object identity, so a clone or an equal link generally gets a different id.
        return System.identityHashCode(this);
    }

    @Override
    public Object clone() {        
        // The object passes through setObject again in the constructor; humanReadableName is
        // copied afterwards because the constructor takes a name only from a DocumentNode.
        Hyperlink clone = new Hyperlink(object, target, delay, delayActive, color, underline);
        clone.humanReadableName = humanReadableName;
        return clone;
    }

    @Override
    public int hashCode() {
        // The hash is just the link type, so all links of one type share a hash value.
        return getType();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares object, delay, delayActive, target and color; underline and humanReadableName
        // are not compared.
        if (!(obj instanceof Hyperlink)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        Hyperlink other = (Hyperlink) obj;
        if (!equals(object, other.object)) {
            return false;
        }
        if (delay != other.delay) {
            return false;
        }
        if (delayActive != other.delayActive) {
            return false;
        }
        if (!equals(target, other.target)) {
            return false;
        }
        if (!equals(color, other.color)) {
            return false;
        }
        return true;
    }

    /**
     * Two nulls are equal; URLs are compared by their text, so a URL equals a String with the same
     * text.
     */
    private static boolean equals(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null) {
            return true;
        }
        if (obj1 instanceof URL) {
            obj1 = obj1.toString();
        }
        if (obj2 instanceof URL) {
            obj2 = obj2.toString();
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }
        return obj1.equals(obj2);
    }

    public Object getObject() {
        return object;
    }

    public String getTarget() {
        return target;
    }

    public float getDelay() {
        return delay;
    }

    public boolean isDelayActive() {
        return delayActive;
    }

    /**
     * Like the other setters, returns true only when the value actually changed.
     */
    public boolean setDelayActive(boolean b) {
        if (b == delayActive) {
            return false;
        }
        delayActive = b;
        return true;
    }

  public Color getColor() {
      return color;
  }
  
  /**
   * 
   * Returns getPredefinedCursor(Cursor.HAND_CURSOR)
   * 
   * @return the cursor this link should have when the mouse is hovering over it
   * 
   */
  public Cursor getCursor() {
      return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
  }

    /**
     * 
     * @return the type of the object in the link
     */
    public int getType() {
        // Order matters: markers first, then class checks, then text tests. Any text containing
        // '@' becomes TYPE_MAILTO before the javascript: prefix is tested, and any other non-empty
        // text becomes TYPE_URL.
        if (object == null || "".equals(object)) {
            return TYPE_NONE;
        }
        if (object.equals(LINK_NEXT)) {
            return TYPE_NEXT;
        }
        if (object.equals(LINK_PREVIOUS)) {
            return TYPE_PREVIOUS;
        }
        if (object.equals(LINK_FIRST)) {
            return TYPE_FIRST;
        }
        if (object.equals(LINK_LAST)) {
            return TYPE_LAST;
        }
        if (object instanceof File) {
            return TYPE_FILE;
        }
        // A numeric object is a page id, as produced by setObject from digit strings or
        // DocumentNodes.
        if (object instanceof Number) {
            return TYPE_ANOTHER_PAGE;
        }
        if (object instanceof DocumentNode) {
            return TYPE_ANOTHER_PAGE;
        }
        String s = object.toString();
        if (s.indexOf('@') != -1) {
            return TYPE_MAILTO;
        }
        if (s.startsWith("javascript:")) {
            return TYPE_JAVASCRIPT;
        }
        return TYPE_URL;
    }

    public String getUserReadableName() {
        if (object == null) {
            return Strings.Get("Links.None");
        }
        if (object.equals(LINK_NEXT)) {
            return Strings.Get("Links.NextPage");
        }
        if (object.equals(LINK_FIRST)) {
            return Strings.Get("Links.FirstPage");
        }
        if (object.equals(LINK_PREVIOUS)) {
            return Strings.Get("Links.PreviousPage");
        }
        if (object.equals(LINK_LAST)) {
            return Strings.Get("Links.LastPage");
        }
        if (object instanceof File) {
            return ((File) object).getName();
        }
        if (object instanceof Number) {
            return humanReadableName;
        }
        String s = object.toString();
        if (s.startsWith("mailto:")) {
            return s.substring("mailto:".length());
        }
        if (s.startsWith("javascript:")) {
            return s.substring("javascript:".length());
        }
        return s;
    }

    public boolean setDelay(float d) {
        if (delay == d) {
            return false;
        }
        delay = d;
        return true;
    }

    public boolean setUnderline(boolean u) {
        if (u == underline) {
            return false;
        }
        underline = u;
        return true;
    }

    /**
     * Nulls count as values: null to "x" and "x" to null both return true; the same text returns
     * false.
     */
    public boolean setTarget(String t) {
        if (target == null && t == null) {
            return false;
        }
        boolean returnValue = true;
        if (target != null && t != null) {
            returnValue = !target.equals(t);
        }
        target = t;
        return returnValue;
    }

    public boolean setColor(Color c) {
        if (color == null && c == null) {
            return false;
        }
        boolean returnValue = true;
        if (color != null && c != null) {
            returnValue = !color.equals(c);
        }
        color = c;
        return returnValue;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setObject(Object obj) {

        if (obj instanceof String) {
            String s = (String) obj;
            if ("next".equals(s)) {
                obj = LINK_NEXT;
            } else if ("first".equals(s)) {
                obj = LINK_FIRST;
            } else if ("last".equals(s)) {
                obj = LINK_LAST;
            } else if ("previous".equals(s)) {
                obj = LINK_PREVIOUS;
            } else {
                if (s.startsWith("http://") || s.startsWith("mailto:") || s.startsWith("file:")) {
                    try {
                    	URL url = new URL(s);
                        if (s.startsWith("file:")) {
                        	obj = new File(url.toURI());
                        } else {
                        	obj = url;
                        }
                    } catch (MalformedURLException e) {
                        // On a parse failure the trace is printed and obj is left as the original
                        // string.
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                    	e.printStackTrace();
    				}
                }
                // still a string if it was not turned into a URL or file
                if (obj instanceof String) {
                    try {
                        obj = new Long(Long.parseLong((String) obj));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } 
        // Checked after conversion, so an empty string ends as null, which is TYPE_NONE.
        if ("".equals(obj)) {
            obj = null;
        }
        // A DocumentNode is replaced by its id, and its name is kept for display.
        if (obj instanceof DocumentNode) {
            humanReadableName = ((DocumentNode) obj).getName();// we need to
            // remember this
            obj = ((DocumentNode) obj).getID();
        }
        object = obj;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the XML text is written; no default field data is written or read.
        out.writeObject(toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        // Field initializers do not run for a deserialized object, so underline starts false and
        // the name null; load(Element) always supplies both, so they get set.
        String text = (String) in.readObject();
        try {
            load(text);
        } catch (ParserConfigurationException e) {
            // The unparsable text is echoed to standard error, and the cause is kept inside the
            // IOException.
            System.err.println("\"" + text + "\"");
            IOException ioException = new IOException();
            ioException.initCause(e);
            throw ioException;
        } catch (SAXException e) {
            System.err.println("\"" + text + "\"");
            IOException ioException = new IOException();
            ioException.initCause(e);
            throw ioException;
        }
    }

    /**
     * Accepts a full XML document or bare attribute text: ' target="_top"' becomes '<?xml
     * version="1.0" encoding="UTF-8"?><hyperlink target="_top"/>'. The attribute text needs a
     * leading space to parse. An empty string gives an empty element, which resets the object,
     * underline and name.
     */
    public void load(String xml) throws UnsupportedEncodingException,
			ParserConfigurationException, SAXException, IOException {
        // if there is no hyperlink element, wrap the attributes in one
        
        if (xml.indexOf("<hyperlink") == -1) {
            xml = "<hyperlink" + xml + "/>";
            if (!xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
                xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;
            }
        }
        load(parseElement(new ByteArrayInputStream(xml.getBytes("UTF-8")), true));
    }

    /**
     * Returns the root element; when asked, the stream is closed even if parsing fails, and errors
     * from close are ignored.
     */
    private static Element parseElement(InputStream is, boolean closeStreamWhenComplete) throws ParserConfigurationException, SAXException, IOException {
       
        try {
            Document dom = DomFactory.parse(is);
            return dom.getDocumentElement();
        } finally {
            if (closeStreamWhenComplete) {                
                try {
                    is.close();
                } catch (Throwable t){};
            }
        }
    }

    /**
     * Null or empty input gives null; any other non-numeric text throws NumberFormatException.
     */
    public static Number getNumber(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        return new Float(Float.parseFloat(s));
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, hence the length checks.
     * Missing target, color, delay and delayActive keep their current values, while object,
     * underline and name are always reset, so a missing object clears the link.
     */
    public void load(Element element) {
    	Hashtable<String,Object> table = new Hashtable<String,Object>();
        String t = element.getAttribute(KEY_TARGET);
        if (t != null && t.length() > 0) {
        	table.put(KEY_TARGET, t);
        }
        String c = element.getAttribute(KEY_COLOR);
        if (c != null && c.length() > 0) {
        	table.put(KEY_COLOR, XMLUtils.parseColor(c));
        }
        String d = element.getAttribute(KEY_DELAY_ACTIVE);
        if (d != null && d.length() > 0) {
        	table.put(KEY_DELAY_ACTIVE, Boolean.valueOf(d));
        }
        Number n = getNumber(element.getAttribute(KEY_DELAY));
        if (n != null) {
        	table.put(KEY_DELAY, n);
        }
        String obj = element.getAttribute(KEY_OBJECT);
        table.put(KEY_OBJECT, obj);
        String underline = element.getAttribute(KEY_UNDERLINE);
        if (underline != null && underline.length() > 0) {
        	table.put(KEY_UNDERLINE, Boolean.valueOf(underline));
        } else {
        	table.put(KEY_UNDERLINE, Boolean.TRUE);
        }
        String humanName = element.getAttribute(KEY_NAME);
        table.put(KEY_NAME, humanName);
        load(table);
    }


    /**
     * A Hashtable has no fixed key order. A bad value type throws ClassCastException, and an
     * unknown key throws IllegalArgumentException after any keys already handled have been
     * applied.
     */
    public void load(Hashtable<String,Object> table)  {
        for (String key : table.keySet()) {
        	if (KEY_COLOR.equals(key)) setColor((Color)table.get(KEY_COLOR));
        	else if (KEY_DELAY.equals(key)) setDelay(((Number)table.get(KEY_DELAY)).floatValue());
        	else if (KEY_DELAY_ACTIVE.equals(key)) setDelayActive(((Boolean)table.get(KEY_DELAY_ACTIVE)).booleanValue());
        	else if (KEY_OBJECT.equals(key)) setObject(table.get(KEY_OBJECT));
        	else if (KEY_TARGET.equals(key)) setTarget((String)table.get(KEY_TARGET));
        	else if (KEY_UNDERLINE.equals(key)) setUnderline(((Boolean)table.get(KEY_UNDERLINE)).booleanValue());
        	else if (KEY_NAME.equals(key)) {
        		humanReadableName = (String)table.get(KEY_NAME);        		
        	} else {
        		throw new IllegalArgumentException("unrecognized key \""+key+"\"");
        	}
        }
    }

    /**
     * Returns a new table that the table constructor accepts. Delay, delayActive, underline and
     * name are always present; color, object and target are present only when set.
     */
    public Hashtable<String,Object> getValues() {
        Hashtable<String,Object> t = new Hashtable<String,Object>();
        if (color != null) t.put(KEY_COLOR, color);
        t.put(KEY_DELAY, new Float(delay));
        t.put(KEY_DELAY_ACTIVE, new Boolean(delayActive));
        if (object != null) {
            t.put(KEY_OBJECT, object);
        }
        if (target != null) {
            t.put(KEY_TARGET, target);
        }
        t.put(KEY_UNDERLINE, new Boolean(underline));
        t.put(KEY_NAME, humanReadableName);
        return t;
    }

    /**
     * Returns the XML form of this hyperlink.
     */
    @Override
    public String toString() {
        return getXML();
    }

    /**
     * Default values are left out (empty target, zero delay, inactive delay, no color, underline
     * on), but the name is always written, even when empty. A File is written as a file: URL, so
     * setObject reads it back as a File.
     */
    public String getXML() {

        try {
            Document dom = DomFactory.newDocument();
            // create the root element node
            Element rootEle = dom.createElement("hyperlink");
            dom.appendChild(rootEle);

            // target
            if (target != null && target.length() > 0) {
                rootEle.setAttribute(KEY_TARGET, target);
            }
            // delay
            if (delay != 0) {
                rootEle.setAttribute(KEY_DELAY, Float.toString(delay));
            }
            // delayActive
            if (delayActive) {
                rootEle.setAttribute(KEY_DELAY_ACTIVE, Boolean.toString(delayActive));
            }
            // color
            if (color != null) {
                rootEle.setAttribute(KEY_COLOR, XMLUtils.describeColor(color));
            }
            // underline
            if (!underline) {
                rootEle.setAttribute(KEY_UNDERLINE, Boolean.toString(underline));
            }
            // object
            if (object != null) {
                Object convertedObject = object;
                if (object instanceof DocumentNode) {
                    convertedObject = new Long(((DocumentNode) object).getID());
                }
                if (object instanceof File) {
                    convertedObject = ((File) object).toURI().toURL();
                }
                rootEle.setAttribute(KEY_OBJECT, convertedObject.toString());
            }
            // humanReadableName
            rootEle.setAttribute(KEY_NAME, humanReadableName);
           
            OutputFormat format = new OutputFormat(dom);
            format.setIndenting(true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            XMLSerializer serializer = new XMLSerializer(bos, format);
            serializer.serialize(dom);
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
        	// Any failure is logged and an empty string is returned; load("") would then restore a
        	// link with no object.
        	ErrorManager.println(e);
        }
        return "";
    }

    /**
     * 
     * @param relativeToCanvas required to resolve next, prev, first, last
     * @return the object this link refers to.
     */
    public Object getResolvedObject(VisualCanvas relativeToCanvas) {
        // A null canvas throws, since every marker is resolved against its group.
        if (relativeToCanvas == null) {
                throw new NullPointerException();
        }
        VisualCanvasGroup group = relativeToCanvas.getCanvasGroup();
        if (group == null) {
                return new NullPointerException();
        }
        // Markers resolve to canvases of the group, numeric ids to objects of the group's
        // document, and anything else is returned as stored.
        if (LINK_NEXT.equals(object)) {
                return group.getNextCanvas(relativeToCanvas, true);
        }
        if (LINK_PREVIOUS.equals(object)) {
                return group.getPreviousCanvas(relativeToCanvas, true);
        }
        if (LINK_FIRST.equals(object)) {
                return group.getFirstCanvas();
        }
        if (LINK_LAST.equals(object)) {
                return group.getLastCanvas();
        }
        if (object instanceof Number) {
                return group.getDocument().getObjectByID(((Number) object).longValue());
        }
        return object;
    }

    /**
     * True only for the four marker types, which depend on the current canvas.
     */
    public boolean isNavigationLinkType() {
        int type = getType();
        return type == Hyperlink.TYPE_NEXT
                        || type == Hyperlink.TYPE_PREVIOUS
                        || type == Hyperlink.TYPE_FIRST
                        || type == Hyperlink.TYPE_LAST;
    }

}
