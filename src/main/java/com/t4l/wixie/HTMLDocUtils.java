package com.t4l.wixie;

import com.t4l.awt.FontUtilities;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.visual.VisualTextBox;

import java.awt.Font;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class HTMLDocUtils {

	/**
	 * Returns a VisualTextBox with the styled text from the provided HTMLDocument.
	 */
	public static VisualTextBox convertToVisualTextBox(HTMLDocument doc,
			Hashtable<String, Object> primaryFormat) {

		Element root = doc.getDefaultRootElement();
		// Stays null until the first paragraph is read; if the document has no "p" element an
		// empty box is returned.
		VisualTextBox vtb = null;
		Paragraph paragraph = null;
		String textAlignment = null;
		try {

			// Paragraphs are merged into one Paragraph in document order, so offsets from the
			// HTMLDocument are used directly as offsets into the merged text.
			Vector<Element> htmlParagraphs = findElements(root, "p", null);
			for (Element p : htmlParagraphs) {

				int pStart = p.getStartOffset();
				int pEnd = p.getEndOffset();
				String text = doc.getText(pStart, (pEnd - pStart));
				AttributeSet pAttribs = p.getAttributes();
				// Only the first ALIGN seen, on a paragraph or its content, sets the alignment of
				// the whole box.
				if (textAlignment == null && pAttribs.getAttribute(HTML.Attribute.ALIGN) != null)
					textAlignment = pAttribs.getAttribute(HTML.Attribute.ALIGN).toString();
				pAttribs = filterSupportedAttributes(pAttribs);

				// An offset of 1 is moved to 0 so the first paragraph's attributes also cover the
				// first character.
				if (pStart == 1)
					pStart = 0;

				if (paragraph == null) {
					paragraph = new Paragraph(text);
					paragraph.setAttributes(pAttribs, pStart, pEnd);
				} else {

					// Text is appended, not replaced, so later paragraphs keep the offsets they
					// have in the document.
					paragraph.setText(paragraph.getText() + text);
					Enumeration<?> e = pAttribs.getAttributeNames();
					while (e.hasMoreElements()) {
						Object key = e.nextElement();
						Object value = pAttribs.getAttribute(key);
						paragraph.addAttribute(key, value, pStart, pEnd);
					} // end of cycling through p attribute names

				} // end of else of paragraph == null

				/*
				 * Fill paragraph with formatted content.
				 */
				Vector<Element> contents = findElements(root, "content", null);
				// Every "content" element under the root is applied on each pass of the outer
				// loop, not only those inside p, so the same runs are reapplied once per
				// paragraph.
				for (Element c : contents) {

					// The start is moved back by one to line up with the merged text; a run at
					// offset 0 starts at -1.
					int cStart = c.getStartOffset() - 1;
					int cEnd = c.getEndOffset();
					AttributeSet cAttribs = c.getAttributes();
					if (textAlignment == null && cAttribs.getAttribute(HTML.Attribute.ALIGN) != null)
						textAlignment = cAttribs.getAttribute(HTML.Attribute.ALIGN).toString();
					cAttribs = filterSupportedAttributes(cAttribs);
					Enumeration<?> e = cAttribs.getAttributeNames();
					while (e.hasMoreElements()) {
						Object key = e.nextElement();
						Object value = cAttribs.getAttribute(key);
						paragraph.addAttribute(key, value, cStart, cEnd);
					} // end of cycling through content attribute names
				} // end of cycling through content tags
			} // end of cycling through p tags
		} catch (Exception e) {
			e.printStackTrace();
		}

		vtb = new VisualTextBox();
		if (textAlignment != null) {
			// Alignment codes: left 0, center 1, right 2, justified 3; an unknown value falls back
			// to 1.
			int a = 1;
			if (textAlignment.equals("left"))
				a = 0;
			else if (textAlignment.equals("right"))
				a = 2;
			else if (textAlignment.equals("center"))
				a = 1;
			else if (textAlignment.equals("justify"))
				a = 3;
			vtb.setAlignment(a);
		}

		if (paragraph != null) {

			// Trailing newlines and space characters are cut from the merged text, e.g. "Hi\n \n"
			// keeps only "Hi".
			String str = paragraph.getText();
			int end = str.length();
			for (; end > 0; end--) {
				char c = str.charAt(end - 1);
				int cp = str.codePointAt(end - 1);
				if (c == '\n' || c == '\r' || Character.isSpaceChar(cp))
					continue;
				else
					break;
			} // end of cycling back from the end of the string
			if (end != paragraph.getLength())
				paragraph.delete(end, paragraph.getLength());

			vtb.getTextBox().setParagraph(paragraph);
			return vtb;

		} // end of (paragraph != null)

		return vtb;
	}

	@SuppressWarnings("deprecation")
	private static AttributeSet filterSupportedAttributes(AttributeSet set) {
		if (!(set instanceof MutableAttributeSet))
			set = new SimpleAttributeSet(set);

		SimpleAttributeSet filtered = new SimpleAttributeSet();
		Enumeration<?> e = set.getAttributeNames();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = set.getAttribute(key);
			String name = key.toString();
			if (name.equals("color")) {
				key = BasicElement.Foreground;
				String v = value.toString();
				// A colour may come with or without "#" and with extra leading digits; only the
				// last six hex digits are kept, e.g. "#ff112233" becomes "#112233".
				if (v.indexOf("#") == 0)
					v = v.substring(1);
				if (v.length() > 6)
					v = v.substring(v.length() - 6);
				value = java.awt.Color.decode("#" + v);
			} else if (name.equals("font-family")) {
				key = BasicElement.FontFamily;
				Font f = FontUtilities.findFont(value.toString());
				value = f.getFamily();
			} else if (name.equals("font-size")) {
				key = BasicElement.FontSize;
				// A trailing unit suffix is dropped from the size; a size that still cannot be read
				// as a number is left out.
				String s = value.toString().trim().replaceAll("[a-zA-Z]+$", "");
				try {
					value = (int) Math.round(Double.parseDouble(s));
				} catch (NumberFormatException ex) {
					value = null;
				}
			} else if (name.equals("font-weight")) {
				key = BasicElement.Bold;
				// Any weight other than "bold" is stored as false, so numeric weights are not
				// bold.
				if (value.toString().equals("bold"))
					value = true;
				else
					value = false;
			} else if (name.equals("text-decoration")) {
				key = BasicElement.Underline;
				if (value.toString().equals("underline"))
					value = true;
				else
					value = false;
			} else if (name.equals("font-style")) {
				key = BasicElement.Italic;
				if (value.toString().equals("italic"))
					value = true;
				else
					value = false;
			}

			if (BasicElement.supportsAttribute(key)) {
				if (value != null)
					filtered.addAttribute(key, value);
			} // end of key have proper attribute name
		} // end of cycling through attribute names

		return BasicElement.filter(filtered);
	}

	/**
	 * Depth-first search in document order; a match is not searched further, so nested elements of
	 * the same type are skipped.
	 */
	private static Vector<Element> findElements(Element e, String type, Vector<Element> elements) {
		if (elements == null)
			elements = new Vector<Element>();
		String name = e.getName();
		if (name.equals(type))
			elements.add(e);
		else {

			int count = e.getElementCount();
			for (int i = 0; i < count; i++) {
				Element child = e.getElement(i);
				elements = findElements(child, type, elements);
			} // end of cycling through children

		} // end of else of name of element is the same as the type
		return elements;
	}
}
