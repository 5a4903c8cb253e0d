/*
 * Provides an AttributedString with no text that still holds attributes. It keeps them in its own
 * map, because the superclass rejects attributes on a zero-length string. The add methods ignore
 * their index ranges and write straight into that map. Each getIterator call returns an
 * EmptyAttributedCharacterIterator over a map of its own. Serialization goes through
 * SerializedForm, which carries a copy of the map and rebuilds an instance from it.
 */
package com.t4l.text;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.AttributeSet;

public class EmptyAttributedString extends AttributedString implements
        Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * This starts as an empty map; the iterator constructor replaces it outright rather than
     * filling it.
     */
    Map<Attribute, Object> attributes = new HashMap<Attribute, Object>();

    public EmptyAttributedString(AttributedCharacterIterator aci) {
        super("");
        // Only the attributes at the iterator's current position are kept; its characters are
        // dropped.
        attributes = aci.getAttributes();
    }

    public EmptyAttributedString(Map<? extends Attribute, ?> attributes) {
        super("");
        this.attributes.putAll(attributes);
    }

    public EmptyAttributedString(AttributeSet a) {
        super("");
        // Swing attribute sets may hold keys of any type. Only keys that are
        // AttributedCharacterIterator.Attribute values, such as TextAttribute constants, are
        // copied; any other key is skipped.
        for (Enumeration<?> e = a.getAttributeNames(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object value = a.getAttribute(key);
            if (key instanceof Attribute) {
                attributes.put((Attribute) key, value);
            }
        }
        // The font derived from the whole set is stored under TextAttribute.FONT, so it replaces
        // any FONT value copied in the loop above.
        Font myFont = BasicElement.getFont(a);
        attributes.put(TextAttribute.FONT, myFont);
    }

    public EmptyAttributedString() {
        super("");
    }

    @Override
    public void addAttribute(Attribute attribute, Object value, int beginIndex,
            int endIndex) {
        // With no characters, every attribute covers the whole string, so the range is ignored.
        addAttribute(attribute, value);
    }

    @Override
    public void addAttribute(Attribute attribute, Object value) {
        attributes.put(attribute, value);
    }

    @Override
    public void addAttributes(Map<? extends Attribute, ?> attributes,
            int beginIndex, int endIndex) {
        this.attributes.putAll(attributes);
    }

    @Override
    public AttributedCharacterIterator getIterator() {
        // The map is copied, so attributes added here later do not change an iterator that has
        // already been returned.
        return new EmptyAttributedCharacterIterator(attributes, true);
    }

    @Override
    public AttributedCharacterIterator getIterator(
            AttributedCharacterIterator.Attribute[] attributes, int beginIndex,
            int endIndex) {

        // The range is ignored, as in addAttribute, because there are no characters to limit.
        return getIterator(attributes);
    }

    @Override
    public AttributedCharacterIterator getIterator(
            AttributedCharacterIterator.Attribute[] attributes) {
        // Only requested keys with non-null values are kept; a null array yields an iterator with
        // no attributes. This map belongs to this call alone, so it is passed on with doClone
        // false.
        Map<AttributedCharacterIterator.Attribute, Object> newAttributes = new HashMap<AttributedCharacterIterator.Attribute, Object>();
        if (attributes != null) {
            for (Attribute attr : attributes) {
                Object value = this.attributes.get(attr);
                if (value != null) {
                    newAttributes.put(attr, value);
                }
            }
        }
        return new EmptyAttributedCharacterIterator(newAttributes, false);
    }

    /**
     * AttributedString has no no-argument constructor, so a copy of the attributes is written
     * instead and a new instance is built from it when read back.
     */
    private Object writeReplace() {
        return new SerializedForm(new HashMap<Attribute, Object>(attributes));
    }

    private static class SerializedForm implements Serializable {
        private static final long serialVersionUID = 1L;
        Map<Attribute, Object> attributes;

        SerializedForm(Map<Attribute, Object> attributes) {
            this.attributes = attributes;
        }

        /**
         * Rebuilding goes through the Map constructor, which copies the entries into the new
         * instance's own map.
         */
        private Object readResolve() {
            return new EmptyAttributedString(attributes);
        }
    }

}
