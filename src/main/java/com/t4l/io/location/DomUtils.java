package com.t4l.io.location;

import com.t4l.xml.DomFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The DOM helpers the server-backed locations use to read replies: the same as
 * com.t4l.xml.DomUtils, but parsing to a whole Document.
 */
public class DomUtils {

	/** Parses an XML reply; returns null (and prints why) if it isn't well formed. */
	public static Document parseXML(String xml) {
		try {
			// Any failure, not only malformed XML, gives null, so callers must check for it.
			return DomFactory.parse(xml);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The text of the reply's first "Error" (or "error") element, or null if there is none. */
	public static String getError(Document doc) {
		// doc must not be null, so a null from parseXML has to be handled before this.
		return com.t4l.xml.DomUtils.getError(doc.getDocumentElement());
	}

	/** The text of the first element named name inside elem, or null. */
	public static String getElementValueByTagName(Element elem, String name) {
		return com.t4l.xml.DomUtils.getElementValue(elem, name);
	}

	/** The text of node, or null. */
	public static String getNodeValue(Node node) {
		return com.t4l.xml.DomUtils.getNodeValue(node);
	}
}
