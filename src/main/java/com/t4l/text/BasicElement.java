/*
 * Represents one styled run of text as a leaf that is both a Swing text Element and a tree node,
 * keeping its character attributes in a SimpleAttributeSet between a start and an end offset.
 * Attributes that arrive under java.awt.font TextAttribute keys or as a Font value go through the
 * static filter, which rewrites them onto the StyleConstants-style keys this class stores;
 * addAttribute, addAttributes, setAttributes and the copy constructor all pass through it. getFont
 * turns the stored set back into an AWT Font, while translate, transform and scaleText adjust
 * paints and sizes in place. prepForSVG and restoreFromSVG are meant to be called as a pair.
 * Custom serialization writes selected attributes apart from the set in a fixed order that
 * readObject mirrors.
 */
package com.t4l.text;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.html.Hyperlink;
import com.t4l.image.svg.SVGUtils;
import com.t4l.prefs.PreferenceManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A leaf text element holding a run of character attributes between a
 * start and an end offset.  It is also a leaf tree node.
 */

// I am not thread safe.
public class BasicElement
      implements Element, MutableTreeNode, Serializable {

    public static final long serialVersionUID = -1044057096589020790L;

    /**
     * Read once at class load from the roaming preferences when that store exists, otherwise 0.58;
     * with the default, an 18-point size scales to 10.44.
     */
    public static final float SUBSCRIPT_SIZE_MULTIPLIER =
        (PreferenceManager.roaming == null
            ? 0.58F
            : PreferenceManager.roaming.getFloat("text.subscript.multiplier", 0.58F));
    /**
     * Falls back to the subscript multiplier both when the preference store is absent and when it
     * has no superscript key, so changing only the subscript setting changes both values.
     */
    public static final float SUPERSCRIPT_SIZE_MULTIPLIER =
        (PreferenceManager.roaming != null)
            ? PreferenceManager.roaming.getFloat("text.superscript.multiplier", SUBSCRIPT_SIZE_MULTIPLIER)
            : SUBSCRIPT_SIZE_MULTIPLIER;


    /**
     * Subscripted characters are drawn smaller, but below the baseline by
     * this fraction of the font size.
     */
    public static final float SUBSCRIPT_DY_FRACTION =
        (PreferenceManager.roaming == null
            ? 0.33F
            : PreferenceManager.roaming.getFloat("text.subscript.offset", 0.33F));


    /**
     * Negative where the subscript offset is positive, so the shift goes above the baseline; with
     * the default -0.4 and an 18-point font the shift is -7.2.
     */
    public static final float SUPERSCRIPT_DY_FRACTION =
        (PreferenceManager.roaming == null
            ? -0.4F
            : PreferenceManager.roaming.getFloat("text.superscript.offset", -0.4F));


    /**
     * addAttribute, addAttributes and setAttributes replace this reference with a freshly filtered
     * copy, so any reference to an earlier set no longer follows this element.
     */
    protected SimpleAttributeSet attributes = new SimpleAttributeSet();
    
    /**
     * Never negative: setStartOffset enforces this, including when reading from a stream.
     */
    private int startOffset;

    /**
     * Not checked here against startOffset; any int is accepted.
     */
    private int endOffset;

    protected Document document;

    /**
     * Global switches read by transform on every call; see that method for how the two combine.
     */
    public static boolean TRANSFORM_FILLS = true;

    public static boolean TRANSLATE_FILLS = true;

    /**
     * True only when the set holds a Hyperlink value whose colour is non-null; a value of another
     * type under the Hyperlink key makes the cast throw ClassCastException.
     */
    public static boolean containsLinkForeground(AttributeSet attributes) {
        Hyperlink hyperlink = (Hyperlink)attributes.getAttribute(Hyperlink);
        if (hyperlink == null) return false;
        return hyperlink.getColor() != null;
    }


    /**
     * Reports true for any Hyperlink value present, whatever its underline flag; elements built
     * with the no-argument constructor start with one.
     */
    public static boolean containsLinkUnderline(AttributeSet attributes)
    {
        Hyperlink hyperlink = (Hyperlink)attributes.getAttribute(Hyperlink);
        if (hyperlink == null) return false;
        return true;
    }


    /**
     * Null both when no Hyperlink value is present and when the link has no colour.
     */
    public static Color getLinkForeground(AttributeSet attributes)
    {
        Hyperlink hyperlink = (Hyperlink)attributes.getAttribute(Hyperlink);
        if (hyperlink == null) return null;
        return hyperlink.getColor();
    }


    /**
     * Defaults to true when no Hyperlink value is present; otherwise the link's own underline flag
     * decides.
     */
    public static boolean getLinkUnderline(AttributeSet attributes)
    {
        Hyperlink hyperlink = (Hyperlink)attributes.getAttribute(Hyperlink);
        if (hyperlink == null) return true;
        return hyperlink.isUnderline();
    }

    /**
     * Key type whose instances are kept by name so that deserialization yields the very constants
     * declared below; AttributedCharacterIterator.Attribute compares keys by identity, so a fresh
     * copy would never match them.
     */
    static class Attribute extends AttributedCharacterIterator.Attribute {
       private static final long serialVersionUID = 1L;
       
       public Attribute(String name) {
          super(name);
          
          // Only exact Attribute instances are registered, not subclass instances; a second
          // Attribute with the same name replaces the first entry in the map.
          if (getClass() == Attribute.class) {
             instanceMap.put(name, this);
          }
       }

       /**
        * Swaps a deserialized key for the registered constant of the same name; a subclass
        * instance, or a name not registered when the stream is read, raises
        * InvalidObjectException.
        */
       protected Object readResolve() throws InvalidObjectException {
          if (getClass() != Attribute.class) {
             throw new InvalidObjectException(
                   "subclass didn't correctly implement readResolve");
          }
          
          Attribute instance = instanceMap.get(getName());
          if (instance != null) {
             return instance;
          } else {
             throw new InvalidObjectException("unknown attribute name");
          }
       }
       
       /**
        * Keeps track of the attributes declared in this class.
        */
       private static final Map<String, Attribute> instanceMap =
          new HashMap<String, Attribute>();
    }


    /**
     * Mutable and read each time an element is built or a font is resolved, so a change affects
     * only later calls.
     */
    public static String DEFAULT_FONT_FAMILY = "Arial";
    
    /**
     * Stored as a Float by the default constructor, and used by getFont when FontSize is absent or
     * not a Number.
     */
    public static float DEFAULT_FONT_SIZE = 18f;


    /**
     * Key for an AffineTransform applied to the font.
     */
    public static final Object Transform = "AffineTransform attribute";


    /**
     * Misspelling attribute keys, and the value for no misspellings.
     */
    public static final AttributedCharacterIterator.Attribute Misspelling = new Attribute("misspelling-attribute");
    public static final AttributedCharacterIterator.Attribute MisspellingStart = new Attribute("misspelling-start-attribute");
    public static final AttributedCharacterIterator.Attribute MisspellingEnd = new Attribute("misspelling-end-attribute");
    public static final Object NO_MISSPELLINGS = new Integer(0);
    

    /**
     * The following constants are for the BULLET_TYPE attribute key.
     */
    public static final AttributedCharacterIterator.Attribute BulletType =
           new Attribute("bullet-type-attribute");

    /**
     * Integer values for BulletType; the default constructor installs BULLET_TYPE_NONE, which is
     * -1.
     */
    public static final Object BULLET_TYPE_PLAIN = new Integer(0);
    public static final Object BULLET_TYPE_NUMBER = new Integer(1);
    public static final Object BULLET_TYPE_NONE =
       new Integer(-1);


    // Cache some values which are already defined in StyleConstants:
    public static final Object Foreground = StyleConstants.Foreground;

    public static final Object Background = StyleConstants.Background;
    
    public static final Object FontSize = StyleConstants.FontSize;
    
    public static final Object FontFamily = StyleConstants.FontFamily;

    public static final Object StrikeThrough = StyleConstants.StrikeThrough;


    /**
     * Specifies if the font is subscripted.
     */
    public static final Object Subscript = StyleConstants.Subscript;


    /**
     * Specifies if the font is superscripted.
     */
    public static final Object Superscript =
        StyleConstants.Superscript;



    /**
     * Specifies if the font is bold.
     */
    public static final Object Bold = 
        StyleConstants.Bold;


    /**
     * Specifies if the font is italic.
     */
    public static final Object Italic = 
        StyleConstants.Italic;


    /**
     * Specifies if the font is underlined.
     */
    public static final Object Underline = 
        StyleConstants.Underline;

    /**
     * Key for a Hyperlink value; in expressions inside this class the bare name Hyperlink means
     * this field, while in a cast it names the class.
     */
    public static final AttributedCharacterIterator.Attribute Hyperlink =
            new Attribute("hyperlink");



    /**
     * Private keys where prepForSVG parks the paints it replaces until restoreFromSVG puts them
     * back.
     */
    private static final Object OriginalBackground = "Original Background";
    private static final Object OriginalForeground = "Original Foreground";


    static {
        // Register this as a legal attribute:
        StyleContext.registerStaticAttributeKey(BulletType);
        StyleContext.registerStaticAttributeKey(Misspelling);
        StyleContext.registerStaticAttributeKey(MisspellingStart);
        StyleContext.registerStaticAttributeKey(MisspellingEnd);
        StyleContext.registerStaticAttributeKey(Hyperlink);
        // Registering a key lets StyleContext treat it specially when an attribute set holding it
        // is serialized; Transform and the two private keys are plain strings registered in the
        // same way.
        StyleContext.registerStaticAttributeKey(Transform);
        StyleContext.registerStaticAttributeKey(OriginalBackground);
        StyleContext.registerStaticAttributeKey(OriginalForeground);
    }


    /**
     * Copies the offsets of e and lays its filtered attributes over the defaults installed by
     * this(), so keys from e win and keys it lacks keep their defaults; a negative start offset in
     * e throws IllegalArgumentException.
     */
    public BasicElement(Element e) {
       this();

       setStartOffset(e.getStartOffset());
       setEndOffset(e.getEndOffset());
       attributes.addAttributes(filter(e.getAttributes()));
    }

    
    /**
     * Installs the default attributes from another attribute set.
     * An attribute will not be set if it is already set.
     * @param attr the new defaults
     */
    protected void installDefaults(AttributeSet attr) {
       Enumeration names = attr.getAttributeNames();
       while (names.hasMoreElements()) {
          Object key = names.nextElement();
          // Values are copied exactly as given, without passing through filter, so TextAttribute
          // keys keep their raw form here.
          if (!attributes.isDefined(key)) {
             attributes.addAttribute(key, attr.getAttribute(key));
          }
       }
    }




    public Object clone()
    {
        // Goes through the copy constructor, so only offsets and attributes carry over; parent,
        // document and user object start out null in the clone.
        return new BasicElement((Element)this);
    }

    /**
     * Make real numbers with integer values into integers.
     */
    private void simplifyAttributes()
    {
        Enumeration names = attributes.getAttributeNames();
        // Replacements are collected first and written after the loop, so the set is not changed
        // while its names are being enumerated.
        Hashtable replacements = null;
        
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            Object value = attributes.getAttribute(name);
            if (value instanceof Number) {
                Number n = (Number)value;
                // Example: 18.0 rounds to 18, adding 0.5 gives 18.5, and the cast truncates back
                // to 18; 18.4 also yields 18 but fails the tolerance test below, so only values
                // within a millionth of that integer are replaced.
                int integer = (int)(Math.round(n.doubleValue()) + 0.5d);
                if (Math.abs(n.doubleValue() - (double)integer) < 0.000001d) {
                    if (replacements == null) {
                        replacements = new Hashtable();
                    }
                    replacements.put(name, new Integer(integer));
                }
            }
        }
        
        if (replacements != null) {
            Enumeration e = replacements.keys();
            while (e.hasMoreElements()) {
                Object name = e.nextElement();
                Object value = replacements.get(name);
                // Adding under an existing name overwrites the old value, so a Float 18.0 becomes
                // an Integer 18 in place.
                attributes.addAttribute(name, value);
            }
        }
    }


    public boolean equals(Object o)
    {
        // Compares offsets as well as attributes.
        return equals(o, true);
    }

    /**
     * As a side effect this converts whole-valued numbers in both elements to Integer, so a
     * FontSize of Float 18 is Integer 18 afterwards; that is what lets 18 and 18.0 compare equal
     * below. With compare_edges false, two runs with the same style at different offsets are
     * equal.
     */
    public boolean equals(Object o, boolean compare_edges)
    {
        if (!(o instanceof BasicElement)) return false;
        if (o == this) return true;

        BasicElement basic_element = (BasicElement)o;

        simplifyAttributes();
        basic_element.simplifyAttributes();

        if (!attributes.equals(basic_element.attributes)) return false;

        if (getElementCount() != basic_element.getElementCount()) return false;

        if (compare_edges &&
            getStartOffset() != basic_element.getStartOffset())
           return false;

        if (compare_edges && getEndOffset() != basic_element.getEndOffset())
           return false;

        return true;
    }



    /*
     * Adds the attribute, then re-filters the whole attribute set.
     */
    public void addAttribute(Object key, Object value)
    {
        // The single pair is filtered first so a TextAttribute key lands under its stored name,
        // then the whole set is filtered again; that second pass drops raw keys the first one
        // kept, such as TextAttribute.POSTURE once Italic is defined. Example: adding
        // TextAttribute.SIZE 24f stores FontSize 24f.
        SimpleAttributeSet new_element = new SimpleAttributeSet();
        new_element.addAttribute(key, value);
        
        attributes.addAttributes(filter(new_element));
        
        attributes =
           new SimpleAttributeSet(filter((AttributeSet)(attributes)));
    }


    /**
     * Unlike addAttribute, the incoming set is merged raw and filtered only as part of the whole.
     * An existing Bold, which the default constructor always installs, therefore causes an
     * incoming TextAttribute.WEIGHT to be discarded rather than converted. The parameter hides the
     * field, hence the explicit this.
     */
    public void addAttributes(AttributeSet attributes)
    {
        this.attributes.addAttributes(attributes);
        this.attributes =
           new SimpleAttributeSet(filter((AttributeSet)(this.attributes)));
    }


    /**
     * Discards everything, including the constructor defaults, so keys missing from
     * element_attributes, such as FontSize, are simply absent afterwards and getFont falls back to
     * its defaults.
     */
    public void setAttributes(AttributeSet element_attributes)
    {
       attributes = new SimpleAttributeSet();
       attributes.addAttributes(filter(element_attributes));
    }


    public void setStartOffset(int startOffset) {
        // Zero is accepted; only negatives are rejected, with the bad value in the message.
        if (startOffset < 0) throw
           new IllegalArgumentException("i = " + startOffset);
        this.startOffset = startOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }


    /**
     * Scales the text in the style by the given scale factor, clamping
     * the font size to the given bounds.
     *
     * @throws IllegalArgumentException if any argument is NaN or
     *     infinite, or if minFontSize is greater than maxFontSize.
     */
    public boolean scaleText(double scaleFactor, double minFontSize, double maxFontSize)
    {
        if (Double.isInfinite(scaleFactor) || Double.isNaN(scaleFactor)) {
            throw new IllegalArgumentException("scaleFactor = " + scaleFactor);
        }
        
        if (Double.isInfinite(minFontSize) || Double.isNaN(minFontSize)) {
            throw new IllegalArgumentException("minFontSize = " + minFontSize);
        }
        
        if (Double.isInfinite(maxFontSize) || Double.isNaN(maxFontSize)) {
            throw new IllegalArgumentException("maxFontSize = " + maxFontSize);
        }
        
        if (minFontSize > maxFontSize) {
            throw new IllegalArgumentException("minFontSize = " + minFontSize +
                                               " maxFontSize = " + maxFontSize);
        }
        
        boolean returnValue = false;
        
        // When FontSize is absent the element is left untouched and false is returned; a
        // non-Number stored there makes the cast throw ClassCastException.
        Number n = (Number)getAttribute(FontSize);
        if (n != null)
        {
            // Example: 18 scaled by 2 gives 36, which is clamped to a maximum of 30, and the
            // method returns true because 30 differs from 18; a factor of 1 within bounds returns
            // false.
            double font_size = n.doubleValue() * scaleFactor;
            
            font_size = Math.max(minFontSize, font_size);
            font_size = Math.min(maxFontSize, font_size);
            
            // Goes through addAttribute, so the whole set is filtered again and the field
            // replaced.
            addAttribute(FontSize, new Float((float)font_size));
            
            // Only the size change decides the return value; paint changes made by transform below
            // do not affect it.
            returnValue = Math.abs(font_size - n.doubleValue()) > 0.0000001;
            
            // Paints are scaled by the unclamped factor even when the font size was clamped.
            AffineTransform scaleTransform =
               AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
            
            transform(scaleTransform);
        }
        
        return returnValue;
    }


    public static boolean supportsAttribute(Object name)
    {
        // Accepts both the keys stored by this class and the TextAttribute keys that filter
        // rewrites onto them; any other key, including the two private SVG keys, gives false. A
        // null name throws NullPointerException.
        if (name.equals(StrikeThrough)) { return true; }
        else if (name.equals(BulletType)) { return true; }
        else if (name.equals(Subscript)) { return true; }
        else if (name.equals(Superscript)) { return true; }
        else if (name.equals(Transform)) { return true; }
        else if (name.equals(Misspelling)) { return true; }
        else if (name.equals(MisspellingStart)) { return true; }
        else if (name.equals(MisspellingEnd)) { return true; }
        else if (name.equals(FontSize)) { return true; }
        else if (name.equals(FontFamily)) { return true; }
        else if (name.equals(Bold)) { return true; }
        else if (name.equals(Italic)) { return true; }
        else if (name.equals(Underline)) { return true; }
        else if (name.equals(Background)) { return true; }
        else if (name.equals(Foreground)) { return true; }
        else if (name.equals(StrikeThrough)) { return true; }
        else if (name.equals(Hyperlink)) { return true; }

        else if (name.equals(TextAttribute.FAMILY)) { return true; }
        else if (name.equals(TextAttribute.SUPERSCRIPT)) { return true; }
        else if (name.equals(TextAttribute.TRANSFORM)) { return true; }
        else if (name.equals(TextAttribute.FONT)) { return true; }
        else if (name.equals(TextAttribute.SIZE)) { return true; }
        else if (name.equals(TextAttribute.UNDERLINE)) { return true; }
        else if (name.equals(TextAttribute.FOREGROUND)) { return true; }
        else if (name.equals(TextAttribute.BACKGROUND)) { return true; }
        else if (name.equals(TextAttribute.POSTURE)) { return true; }
        else if (name.equals(TextAttribute.WEIGHT)) { return true; }
        else if (name.equals(TextAttribute.STRIKETHROUGH)) { return true; }
      
        return false;
    }


    public Object getAttribute(Object key)
    {
        // Returns the stored value as is, so a number may be a Float or an Integer depending on
        // whether equals has already run simplifyAttributes.
        return attributes.getAttribute(key);
    }


    public void removeAttribute(Object key)
    {
        // Bypasses filter; removing FontSize, for example, leaves getFont to use
        // DEFAULT_FONT_SIZE.
        attributes.removeAttribute(key);
    }


    /**
     * Passes the Background and Foreground paints through MiscAWT.translate and returns true if at
     * least one call returned a different object; the test compares references, so an equal but
     * new paint still counts as a change.
     */
    public boolean translate(double dx, double dy)
    {
        boolean value = false;
        if (attributes.isDefined(Background))
        {
            // The stored value is cast to Paint, so anything else under this key throws
            // ClassCastException.
            Paint orig_paint = (Paint)attributes.getAttribute(Background);
            Paint new_paint  = orig_paint;
            new_paint = MiscAWT.translate(new_paint, dx, dy);
            attributes.removeAttribute(Background);
            attributes.addAttribute(Background, new_paint);
            if (new_paint != orig_paint) value = true;
        }
        
        if (attributes.isDefined(Foreground))
        {
            Paint orig_paint = (Paint)attributes.getAttribute(Foreground);
            Paint new_paint  = orig_paint;
            new_paint = MiscAWT.translate(new_paint, dx, dy);
            attributes.removeAttribute(Foreground);
            attributes.addAttribute(Foreground, new_paint);
            if (new_paint != orig_paint) value = true;
        }
        
        return value;
    }


    public boolean transform(AffineTransform xform)
    {
        boolean value = false;

        // With fill transforms switched off and translations still wanted, any transform that is
        // not a pure translation returns false and leaves the paints untouched; a pure translation
        // goes on below.
        if (!TRANSFORM_FILLS) {
           boolean doTranslate = AffineTransformUtils.isTranslation(xform);
           if (TRANSLATE_FILLS && !doTranslate) {
              return false;
           }
        }

        // Same reference test as in translate: true means at least one paint object was replaced.
        if (attributes.isDefined(Background))
        {
            Paint orig_paint = (Paint)attributes.getAttribute(Background);
            Paint new_paint  = orig_paint;
            new_paint = MiscAWT.transform(new_paint, xform);
            attributes.removeAttribute(Background);
            attributes.addAttribute(Background, new_paint);
            if (new_paint != orig_paint) value = true;
        }
        
        if (attributes.isDefined(Foreground))
        {
            Paint orig_paint = (Paint)attributes.getAttribute(Foreground);
            Paint new_paint  = orig_paint;
            new_paint = MiscAWT.transform(new_paint, xform);
            attributes.removeAttribute(Foreground);
            attributes.addAttribute(Foreground, new_paint);
            if (new_paint != orig_paint) value = true;
        }
        
        return value;
    }


    /**
     * Replaces each paint with the version SVGUtils prepares for the given bounds and parks the
     * old one under a private key; a second call before restoreFromSVG parks the already prepared
     * paint and loses the first original.
     */
    public void prepForSVG(Rectangle2D bounds) {
       // Store them away:
       if (attributes.isDefined(Background)) {
          Paint oldPaint = (Paint)attributes.getAttribute(Background);
          Paint newPaint = SVGUtils.prepForSVG(oldPaint, bounds);

          attributes.removeAttribute(Background);
          attributes.addAttribute(OriginalBackground, oldPaint);
          attributes.addAttribute(Background, newPaint);
       }

       // And the foreground:
       if (attributes.isDefined(Foreground)) {
          Paint oldPaint = (Paint)attributes.getAttribute(Foreground);
          Paint newPaint = SVGUtils.prepForSVG(oldPaint, bounds);

          attributes.removeAttribute(Foreground);
          attributes.addAttribute(OriginalForeground, oldPaint);
          attributes.addAttribute(Foreground, newPaint);
       }
    }

    public void restoreFromSVG() {
       // Restores only when both the current and the parked paint exist, then drops the parked
       // key; if Background was removed in the meantime, OriginalBackground stays in the set.
       if (attributes.isDefined(Background) &&
           attributes.isDefined(OriginalBackground))
       {
          Paint oldPaint = (Paint)attributes.getAttribute(OriginalBackground);

          attributes.removeAttribute(OriginalBackground);
          attributes.addAttribute(Background, oldPaint);
       }

       // And the foreground:
       if (attributes.isDefined(Foreground) &&
           attributes.isDefined(OriginalForeground))
       {
          Paint oldPaint = (Paint)attributes.getAttribute(OriginalForeground);

          attributes.removeAttribute(OriginalForeground);
          attributes.addAttribute(Foreground, oldPaint);
       }
    }




    /**
     * Order on the stream: trimmed set, bullets, misspelling, misspelling start, misspelling end,
     * hyperlink, start offset, end offset, user object; readObject must read in exactly this
     * order. Parent and document are not written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // A copy is trimmed so the live attribute set keeps all its keys.
        SimpleAttributeSet attr = new SimpleAttributeSet(attributes);
        Object misspelling = attr.getAttribute(Misspelling);
        Object misspellingStart = attr.getAttribute(MisspellingStart);
        Object misspellingEnd = attr.getAttribute(MisspellingEnd);
        Object hyperlink = attr.getAttribute(Hyperlink);
        Object bullets = attr.getAttribute(BulletType);
        // These attributes are written separately from the attribute set.
        attr.removeAttribute(Misspelling);
        attr.removeAttribute(MisspellingStart);
        attr.removeAttribute(MisspellingEnd);
        attr.removeAttribute(Hyperlink);
        attr.removeAttribute(BulletType);
        out.writeObject(attr);
        out.writeObject(bullets);
        out.writeObject(misspelling);
        out.writeObject(misspellingStart);
        out.writeObject(misspellingEnd);
        out.writeObject(hyperlink);
        
        out.writeInt(startOffset);
        out.writeInt(endOffset);
        out.writeObject(userObject);
    }
    
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Replaces the set wholesale; deserialization does not run this class's constructors or
        // field initializers, so no defaults are installed and parent and document stay null.
        attributes = (SimpleAttributeSet)in.readObject();
        
        // Each separately written attribute may be null; null ones are skipped.
        Object bullets = in.readObject();
        if (bullets != null) {
            attributes.addAttribute(BulletType, bullets);
        }

        Object misspelling = in.readObject();
        if (misspelling != null) {
            attributes.addAttribute(Misspelling, misspelling);
        }

        Object misspellingStart = in.readObject();
        if (misspellingStart != null) {
            attributes.addAttribute(MisspellingStart, misspellingStart);
        }

        Object misspellingEnd = in.readObject();
        if (misspellingEnd != null) {
            attributes.addAttribute(MisspellingEnd, misspellingEnd);
        }

        Object hyperlink = in.readObject();
        if (hyperlink != null) {
            attributes.addAttribute(Hyperlink, hyperlink);
        }

        // A negative start offset in the stream throws IllegalArgumentException and aborts
        // reading.
        setStartOffset(in.readInt());
        setEndOffset(in.readInt());
        
        userObject = in.readObject();
    }
    
    
    /**
     * Each default goes through addAttribute, refiltering the whole set each time;
     * DEFAULT_FONT_FAMILY and DEFAULT_FONT_SIZE are read now, so later changes to them do not
     * affect existing elements. Superscript, Subscript and StrikeThrough are FALSE here, so the
     * support checks in filter leave them in place.
     */
    public BasicElement()
    {
        addAttribute(Hyperlink, new Hyperlink());
        addAttribute(Subscript, Boolean.FALSE);
        addAttribute(Superscript, Boolean.FALSE);
        addAttribute(StrikeThrough, Boolean.FALSE);
        addAttribute(Bold, Boolean.FALSE);
        addAttribute(Italic, Boolean.FALSE);
        addAttribute(Underline, Boolean.FALSE);
        addAttribute(Foreground, Color.black);
        addAttribute(BulletType, BULLET_TYPE_NONE);
        addAttribute(FontFamily, DEFAULT_FONT_FAMILY);
        addAttribute(FontSize, new Float(DEFAULT_FONT_SIZE));
    }


    /**
     * Builds the Font from FontFamily, FontSize, Bold, Italic and Transform, each falling back to
     * a default when absent.
     */
    public static Font getFont(AttributeSet attributes) {
        String family = DEFAULT_FONT_FAMILY;
        if (attributes.isDefined(FontFamily)) {
            family = attributes.getAttribute(FontFamily).toString();
        }

        float fontSize = DEFAULT_FONT_SIZE;
        if (attributes.isDefined(FontSize)) {
            Object size = attributes.getAttribute(FontSize);

            if (size instanceof Number) {
                fontSize = ((Number) size).floatValue();
            } else {
                // A size that is not a Number is reported on standard error, and the default size
                // is kept.
                System.err.println(
                    "A \"" + size.getClass().getName() +
                    "\" was mapped to my font size.  I don't know how to interpret this.");
            }
        }

        // Style bits add up: Bold alone gives 1, Italic alone 2, both 3.
        int fontStyle = 0;
        if (attributes.isDefined(Bold) &&
            attributes.getAttribute(Bold).equals(Boolean.TRUE))
        {
            fontStyle += java.awt.Font.BOLD;
        }

        if (attributes.isDefined(Italic) &&
            attributes.getAttribute(Italic).equals(Boolean.TRUE))
        {
            fontStyle += java.awt.Font.ITALIC;
        }

        // Only the name of the font found for the family is used below.
        Font font = FontUtilities.findFont(family);
        // The int constructor truncates, so deriveFont with the float restores fractional sizes:
        // 10.5 gives a 10-point font that is then re-derived at 10.5.
        font = new Font(font.getName(), fontStyle, (int)fontSize);
        font = font.deriveFont(fontSize);

        if (attributes.isDefined(Transform))
        {
            AffineTransform transform = (AffineTransform)attributes.getAttribute(Transform);
            // Applied last so it acts on the sized and styled font; a value other than an
            // AffineTransform under Transform throws ClassCastException.
            font = font.deriveFont(transform);
        }

        return font;
    }
    
    
    public String toString()
    {
        return "BasicElement[" + startOffset + ", " + endOffset + ", " + "attributes: " + attributes + "]";
    }


    public Font getFont()
    {
        return getFont(attributes);
    }
    

    /**
     * Returns all non-font attributes.
     */
    public static SimpleAttributeSet getNonFontAttributes(
       AttributeSet attributes)
    {
        // Works on a copy, so the caller's set is unchanged; every other key, such as Foreground
        // or Underline, is kept.
        SimpleAttributeSet returnValue = new SimpleAttributeSet(attributes);
        
        returnValue.removeAttribute(Bold);
        returnValue.removeAttribute(Italic);
        returnValue.removeAttribute(FontSize);
        returnValue.removeAttribute(FontFamily);
        returnValue.removeAttribute(Transform);
        
        return returnValue;
    }


    /**
     * Returns a new set in which TextAttribute keys are rewritten onto the keys this class stores;
     * the argument itself is not modified. For scripts, posture, weight and underline an existing
     * stored key wins over the TextAttribute one, while for family, transform, size and colours
     * the TextAttribute value overwrites. A non-mutable argument is copied and filtered through
     * the recursive call below.
     */
    public static AttributeSet filter(AttributeSet attributes) {
        if (attributes instanceof MutableAttributeSet) {
            attributes = new SimpleAttributeSet(attributes);
            MutableAttributeSet newAttrs = (MutableAttributeSet) attributes;

            // Fix the family:
            if (newAttrs.isDefined(TextAttribute.FAMILY)) {
                Object family = newAttrs.getAttribute(TextAttribute.FAMILY);
                newAttrs.removeAttribute(TextAttribute.FAMILY);
                newAttrs.addAttribute(
                    FontFamily,
                    family
                );
            }

            // Handle transform:
            if (newAttrs.isDefined(TextAttribute.TRANSFORM)) {
                Object transform = newAttrs.getAttribute(TextAttribute.TRANSFORM);
                newAttrs.removeAttribute(TextAttribute.TRANSFORM);
                newAttrs.addAttribute(
                    Transform,
                    transform
                );
            }

            // An explicit Superscript or Subscript key makes TextAttribute.SUPERSCRIPT irrelevant,
            // so it is discarded before conversion.
            if (newAttrs.isDefined(Superscript) ||
                newAttrs.isDefined(Subscript))
            {
                newAttrs.removeAttribute(TextAttribute.SUPERSCRIPT);
            }

            if (newAttrs.isDefined(TextAttribute.SUPERSCRIPT)) {
                Object superscript =
                    newAttrs.getAttribute(TextAttribute.SUPERSCRIPT);

                // SUPERSCRIPT_SUPER sets Superscript and clears Subscript, SUPERSCRIPT_SUB does
                // the reverse; any other value is dropped without setting either.
                if (superscript.equals(TextAttribute.SUPERSCRIPT_SUPER)) {
                    newAttrs.addAttribute(
                        Superscript, Boolean.TRUE);
                    newAttrs.addAttribute(
                        Subscript, Boolean.FALSE);

                } else if (superscript.equals(TextAttribute.SUPERSCRIPT_SUB)) {
                    newAttrs.addAttribute(
                        Subscript, Boolean.TRUE);
                    newAttrs.addAttribute(
                        Superscript, Boolean.FALSE);
                }
                newAttrs.removeAttribute(TextAttribute.SUPERSCRIPT);
            }

            // fix the size:
            if (newAttrs.isDefined(TextAttribute.SIZE)) {
                Object size =
                    newAttrs.getAttribute(TextAttribute.SIZE);
                newAttrs.removeAttribute(TextAttribute.SIZE);
                newAttrs.addAttribute(
                    FontSize,
                    size
                );
            }

            // Apply posture to italic:
            if (newAttrs.isDefined(Italic)) {
                newAttrs.removeAttribute(TextAttribute.POSTURE);
            }
            // Only POSTURE_OBLIQUE counts as italic; the POSTURE key itself stays here and is
            // dropped by a later filter pass, since Italic is now defined.
            if (newAttrs.isDefined(TextAttribute.POSTURE)) {
                Object posture = newAttrs.getAttribute(TextAttribute.POSTURE);
                if (posture.equals(TextAttribute.POSTURE_OBLIQUE)) {
                    newAttrs.addAttribute(Italic, Boolean.TRUE);
                } else {
                    newAttrs.addAttribute(Italic, Boolean.FALSE);
                }
            }

            // Apply weight to bold:
            if (newAttrs.isDefined(Bold)) {
                newAttrs.removeAttribute(TextAttribute.WEIGHT);
            }
            // WEIGHT_REGULAR maps to Bold false and any other weight value to Bold true.
            if (newAttrs.isDefined(TextAttribute.WEIGHT)) {
                Object weight = newAttrs.getAttribute(TextAttribute.WEIGHT);
                newAttrs.removeAttribute(TextAttribute.WEIGHT);
                if (weight.equals(TextAttribute.WEIGHT_REGULAR)) {
                    newAttrs.addAttribute(
                        Bold, Boolean.FALSE
                    );
                } else {
                    newAttrs.addAttribute(Bold, Boolean.TRUE);
                }
            }

            // Fix underline:
            if (newAttrs.isDefined(Underline)) {
                newAttrs.removeAttribute(TextAttribute.UNDERLINE);
            }
            // Only Boolean.FALSE turns underline off; any other value, including the Integer used
            // for TextAttribute.UNDERLINE_ON, turns it on.
            if (newAttrs.isDefined(TextAttribute.UNDERLINE)) {
                Object value = newAttrs.getAttribute(TextAttribute.UNDERLINE);
                newAttrs.removeAttribute(TextAttribute.UNDERLINE);
                if (value.equals(Boolean.FALSE)) {
                    newAttrs.addAttribute(Underline, Boolean.FALSE);
                } else {
                    newAttrs.addAttribute(Underline, Boolean.TRUE);
                }
            }

            // Fix the foreground:
            if (newAttrs.isDefined(TextAttribute.FOREGROUND)) {
                Object foreground =
                    newAttrs.getAttribute(TextAttribute.FOREGROUND);
                newAttrs.removeAttribute(TextAttribute.FOREGROUND);
                newAttrs.addAttribute(
                    Foreground,
                    foreground
                );
            }

            // Fix the background:
            if (newAttrs.isDefined(TextAttribute.BACKGROUND)) {
                Object background =
                    newAttrs.getAttribute(TextAttribute.BACKGROUND);
                newAttrs.removeAttribute(TextAttribute.BACKGROUND);
                newAttrs.addAttribute(
                    Background,
                    background
                );
            }

            // fix the font:
            if (newAttrs.isDefined(TextAttribute.FONT)) {
               // A Font value only fills in settings not already present: its size, bold and
               // italic flags and family are copied when the matching key is missing, and the FONT
               // key is removed. Example: a 12-point bold Font with no other keys yields FontSize
               // 12.0, Bold true, Italic false and the font's family.
               Font font = (Font)newAttrs.getAttribute(TextAttribute.FONT);

               MutableAttributeSet map = new SimpleAttributeSet(newAttrs);
               newAttrs = map;
               newAttrs.removeAttribute(TextAttribute.FONT);

               if (!newAttrs.isDefined(FontSize)) {
                   newAttrs.addAttribute(
                       FontSize,
                       new Float(font.getSize2D()));
               }

               if (!newAttrs.isDefined(Bold)) {
                   newAttrs.addAttribute(
                       Bold,
                       new Boolean(font.isBold()));
               } else if (font.isBold()) {
                  font = font.deriveFont(font.getStyle() - 1);
               }

               if (!newAttrs.isDefined(Italic)) {
                   newAttrs.addAttribute(
                       Italic,
                       new Boolean(font.isItalic()));
               } else if (font.isItalic()) {
                  font = font.deriveFont(font.getStyle() - 2);
               }

               if (!newAttrs.isDefined(FontFamily)) {
                   newAttrs.addAttribute(
                      FontFamily,
                      font.getFamily());
               }
            }

            // Don't allow super/subscript if it won't be supported:
            if (!BasicTextStyleEditor.isSuperscriptSupported() &&
               newAttrs.containsAttribute(Superscript,  Boolean.TRUE))
            {
               // Only a TRUE value is removed, and the key is deleted rather than set to FALSE; a
               // FALSE value stays in the set.
               newAttrs.removeAttribute(Superscript);
            }
            if (!BasicTextStyleEditor.isSubscriptSupported() &&
               newAttrs.containsAttribute(Subscript,  Boolean.TRUE))
            {
               newAttrs.removeAttribute(Subscript);
            }
            if (!BasicTextStyleEditor.isStrikeThroughSupported() &&
               newAttrs.containsAttribute(StrikeThrough,  Boolean.TRUE))
            {
               newAttrs.removeAttribute(StrikeThrough);
            }
            
            return newAttrs;

        } else {
            // The copy is mutable, so the recursion takes the branch above and does not recurse
            // again.
            return filter(new SimpleAttributeSet(attributes));
        }
    }


    /**
     * Same keys as getNonFontAttributes, taken from a copy of this element's current set.
     */
    public SimpleAttributeSet getExtraAttributes() {
       return getNonFontAttributes(this.attributes);
    }



    /**
     * The parent of this node in the tree.
     */
    protected MutableTreeNode parent;

    /**
     * Shared by every instance; it reports no elements and returns null, rather than throwing, if
     * nextElement is called anyway.
     */
    private static Enumeration emptyEnumeration =
       new Enumeration() {
           public boolean hasMoreElements() { return false; }
           public Object nextElement() { return null; }
       };
    
    /**
     * Written by writeObject along with the element, so it must itself be serializable or
     * serialization throws NotSerializableException.
     */
    protected Object userObject;
    
    /**
     * Only records the parent; the parent's own child list is not touched here.
     */
    public BasicElement(MutableTreeNode parent) {
        this();
        setParent(parent);
    }


    public AttributeSet getAttributes() {
        // Returns a copy, so callers cannot change this element's attributes through it.
        return new SimpleAttributeSet(attributes);
    }


    /**
      * Always throws: this node cannot accept children.
      */
    public void insert(MutableTreeNode child, int index) {
       throw new UnsupportedOperationException(
          "The BasicElement cannot accept children.  " +
          "Illegal attempt to insert a node: " + child + ".");
    }


    public void remove(int index) {
       // A leaf refuses every structural change, by index or by node.
       throw new UnsupportedOperationException(
          "The BasicElement cannot remove or accept children.  " +
          "Illegal attempt to remove a node: " + index + ".");
    }


    public void remove(MutableTreeNode node) {
       throw new UnsupportedOperationException(
          "The BasicElement cannot remove or accept children.  " +
          "Illegal attempt to insert a node: " + node + ".");
    }


    public void setUserObject(Object object)
    {
        userObject = object;
    }


    public Object getUserObject() {
        return userObject;
    }


    ///////////////////////////////////////
    //
    // METHODS THAT THE TREE CALLS
    //
    ///////////////////////////////////////
    public Enumeration children() {
        return emptyEnumeration;
    }


    /**
     * Returns false.
     */
    public boolean getAllowsChildren() {
        return false;
    }


    /**
     * Always throws:  these nodes have no children.
     */
    public TreeNode getChildAt(int index) {
       throw new UnsupportedOperationException(
          "The BasicElement does not allow children.  " +
          "Illegal attempt to retrieve a child node: " + index + ".");
    }


    public int getChildCount() {
        return 0;
    }


    /**
     * -1 for every node, since none can be a child of a leaf.
     */
    public int getIndex(TreeNode node) {
        return -1;
    }


    public TreeNode getParent() {
        return parent;
    }


    public boolean isLeaf() {
        return true;
    }

    /**
     * Removes the receiver from its parent.
     */
    public void removeFromParent() {
        // Delegates to the parent's remove(this) and does not clear the parent field itself; with
        // no parent it throws NullPointerException instead of doing nothing.
        MutableTreeNode parent = (MutableTreeNode)(getParent());
        if (parent != null) parent.remove(this);
        else throw new NullPointerException(
              "Illegal call to removeFromParent(): " +
              "this node has no parent."
              );
    }

    public void setParent(MutableTreeNode newParent) {
        parent = newParent;
    }


    // *************************************
    //
    // ELEMENT METHODS
    //
    // *************************************

    public Document getDocument() {
        return document;
    }


    /**
     * Every index fails, matching getElementCount returning zero.
     */
    public javax.swing.text.Element getElement(int i) {
       throw new UnsupportedOperationException(
          "The BasicElement does not allow children.  " +
          "Illegal attempt to retrieve a child node: " + i + ".");
    }


    public int getElementCount() {
        return 0;
    }


    /**
     * Throws for every offset instead of returning an index, since a leaf has no child to locate.
     */
    public int getElementIndex(int i) {
       throw new UnsupportedOperationException(
          "The BasicElement does not allow children.  " +
          "Illegal attempt to retrieve a child node containing the index: " 
          + i + ".");
    }


    public int getEndOffset() {
        return endOffset;
    }


    public int getStartOffset() {
        return startOffset;
    }


    public Element getParentElement() {
       // The parent must also implement Element, otherwise the cast throws ClassCastException; a
       // null parent gives null.
       return (Element)getParent();
    }


    public String getName() {
       // Example: a run from 3 to 9 is named (Run from 3 to 9).
       return "(Run from " + startOffset + " to " + endOffset + ")";
    }

}
