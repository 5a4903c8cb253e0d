/*
 * Turns an SVG text element, given either as a DOM Node or as an XMLTag, into a Swing
 * StyledDocument with one styled run per child. Each get first fills the logical style at offset 0
 * with the element's own font attributes via buildStyle. It then walks the children, giving each a
 * fresh style seeded with a copy of those defaults and then overridden by the child's attributes.
 * Each child's text is appended with line breaks removed. Both buildStyle overloads apply the same
 * rules and differ only in the node type they read.
 */
package com.t4l.image.svg;

import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLValue;

import java.awt.Color;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SVGTextElement {

    public static StyledDocument get(Node tag, Node parent) {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        // On a new, empty document this is the logical style of its only paragraph, so the
        // element-level attributes set here become the base that each child style copies.
        Style defaults = doc.getLogicalStyle(0);
        buildStyle(defaults, tag, parent);

        NodeList children = tag.getChildNodes();
        int childCount = children.getLength();
        for (int i = 0; i < childCount; i++) {
            // An unnamed style with no parent, so a child's settings cannot leak into the defaults
            // or into sibling runs.
            Style style = doc.addStyle(null, null);
            style.addAttributes(defaults.copyAttributes());
            String string = "";
            Node child = children.item(i);
            // For an element child this includes the text of all its descendants, flattened into
            // one run.
            String text =  child.getTextContent();
            string = stripLinefeeds(text);
            buildStyle(style, child, tag);
            try {
                // Appending at getLength() keeps runs in child order, and the end offset is always
                // a valid insert position.
                doc.insertString(doc.getLength(), string, style);
            } catch (BadLocationException e) {}
        } // for(int i = ...
        return doc;
    }

    private static void buildStyle(Style style, Node tag, Node parent) {
        String fontFamily = SVGUtils.getValueFromTag(tag, parent, SVGUtils.SVG_ATTRIB_FONT_FAMILY);
        String fontSize = SVGUtils.getValueFromTag(tag, parent, SVGUtils.SVG_ATTRIB_FONT_SIZE);
        String fontWeight = SVGUtils.getValueFromTag(tag, parent, SVGUtils.SVG_ATTRIB_FONT_WEIGHT);
        String fill = SVGUtils.getValueFromTag(tag, parent, SVGUtils.SVG_ATTRIB_FILL);
        // A size is applied only when parseUnit returns something other than Double.MIN_VALUE, and
        // the cast truncates, so 12.7 becomes 12.
        double size = SVGUtils.parseUnit(fontSize, null, SVGUtils.SVG_ATTRIB_WIDTH);
        Color foreground = SVGUtils.parseColor(fill, null);
        if (fontFamily != null)
            StyleConstants.setFontFamily(style, fontFamily);
        if (size != Double.MIN_VALUE)
            StyleConstants.setFontSize(style, (int)size);
        if (foreground != null)
            StyleConstants.setForeground(style, foreground);

        // Weight is matched by substring, so one value can switch on several flags; for example, a
        // value containing the bold and italic tokens sets both and leaves underline as copied
        // from the defaults.
        if (fontWeight != null) {
            // A normal token wins over any other token in the same value and clears all three
            // flags.
            if (fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_NORMAL) > -1) {
                StyleConstants.setBold(style, false);
                StyleConstants.setItalic(style, false);
                StyleConstants.setUnderline(style, false);
            } else {
                if (fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_BOLD) > -1) {
                    StyleConstants.setBold(style, true);
                }
                if (fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_ITALIC) > -1) {
                    StyleConstants.setItalic(style, true);
                }
                if (fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_UNDERLINE) > -1) {
                    StyleConstants.setUnderline(style, true);
                }
            } // else
        } else { // fontWeight == null
            StyleConstants.setBold(style, false);
            StyleConstants.setItalic(style, false);
            StyleConstants.setUnderline(style, false);
        } // else fontWeight == null
    } // buildStyle()

    /**
     * The pieces around each removed character are joined directly, so "a\r\nb" becomes "ab" with
     * no space between them.
     */
    private static String stripLinefeeds(String value) {
        // removes every carriage return and line feed
        while (value.indexOf('\r') != -1) {
            value = value.substring(0, value.indexOf('\r')) +
                    value.substring(value.indexOf('\r') + 1);
        }
        while (value.indexOf('\n') != -1) {
            value = value.substring(0, value.indexOf('\n')) +
                value.substring(value.indexOf('\n') + 1);
        }
        return value;
    }

    public static StyledDocument get(XMLTag tag, XMLTag parent) {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        Style defaults = doc.getLogicalStyle(0);
        buildStyle(defaults, tag, parent);

        for (int i = 0; i < tag.getChildCount(); i++) {
            Style style = doc.addStyle(null, null);
            style.addAttributes(defaults.copyAttributes());
            String string = "";
            Object child = tag.getChild(i);
            // Raw text children take their style from the enclosing element and its parent, while
            // tag children are styled from their own tag.
            if (child instanceof XMLValue) {
                XMLValue value = (XMLValue) child;
                String text = value.getValue();
                string = stripLinefeeds(text);
                buildStyle(style, tag, parent);
            } else {
                // Any child that is not an XMLValue is assumed to be an XMLTag; other types would
                // fail this cast.
                XMLTag childTag = (XMLTag)child;
                String text = childTag.getValue();
                string = stripLinefeeds(text);
                // The child tag is passed as its own parent, so lookups that fall back to a parent
                // read the child again rather than the text element.
                buildStyle(style, childTag, childTag);
            }
            try {
                doc.insertString(doc.getLength(), string, style);
            } catch (BadLocationException e) {}
        } // for(int i = ...
        return doc;
    }

    /**
     * Applies the same attribute rules as the Node overload; a change to one should be made to
     * both so the two input forms style text alike.
     */
    private static void buildStyle(Style style, XMLTag tag, XMLTag parent) {
        String fontFamily = SVGUtils.getValueFromTag(tag, parent, SVGUtils.SVG_ATTRIB_FONT_FAMILY);
        String fontSize = SVGUtils.getValueFromTag(tag, parent, SVGUtils.SVG_ATTRIB_FONT_SIZE);
        String fontWeight = SVGUtils.getValueFromTag(tag, parent, SVGUtils.SVG_ATTRIB_FONT_WEIGHT);
        String fill = SVGUtils.getValueFromTag(tag, parent, SVGUtils.SVG_ATTRIB_FILL);
        double size = SVGUtils.parseUnit(fontSize, null, SVGUtils.SVG_ATTRIB_WIDTH);
        Color foreground = SVGUtils.parseColor(fill, null);
        if (fontFamily != null)
            StyleConstants.setFontFamily(style, fontFamily);
        if (size != Double.MIN_VALUE)
            StyleConstants.setFontSize(style, (int)size);
        if (foreground != null)
            StyleConstants.setForeground(style, foreground);

        if (fontWeight != null) {
            if (fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_NORMAL) > -1) {
                StyleConstants.setBold(style, false);
                StyleConstants.setItalic(style, false);
                StyleConstants.setUnderline(style, false);
            } else {
                if (fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_BOLD) > -1) {
                    StyleConstants.setBold(style, true);
                }
                if (fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_ITALIC) > -1) {
                    StyleConstants.setItalic(style, true);
                }
                if (fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_UNDERLINE) > -1) {
                    StyleConstants.setUnderline(style, true);
                }
            } // else
        } else { // fontWeight == null
            StyleConstants.setBold(style, false);
            StyleConstants.setItalic(style, false);
            StyleConstants.setUnderline(style, false);
        } // else fontWeight == null
    } // buildStyle()
}
