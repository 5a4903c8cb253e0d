/*
 * Converts the xlink reference of an SVG image element, given as an XMLTag or a DOM Node, into a
 * BufferedImage. Data URIs are decoded inline by decode; other values are parsed as URLs and
 * loaded through ImageUtilities, with null returned for a missing XMLTag attribute, a failed
 * decode or a malformed URL.
 */
package com.t4l.image.svg;

import com.t4l.image.ImageUtilities;
import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLTag;

import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SVGImageElement {
	
	public static BufferedImage get(XMLTag tag) {
		XMLAttribute attrib = tag.getAttribute(SVGUtils.SVG_ATTRIB_XLINK);
		
		if (attrib == null) {
			return null;
		}
		
		String resource = attrib.getAttribute();
		
		// The data branch swallows any exception, while the URL branch catches only
		// MalformedURLException.
		if (resource.startsWith("data:")) {
			try {
				return decode(resource);
			} catch (Exception e) {
				return null;
			}
		}
		else {
			try {
				URL url = new URL(resource);
				return ImageUtilities.createBufferedImage(url);
			} catch (MalformedURLException e) {
				return null;
			}
		}
	}
	
	public static BufferedImage get(Node node) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		
		Element tag = (Element) node;
		
		String resource = tag.getAttribute(SVGUtils.SVG_ATTRIB_XLINK);
		
		if (resource.startsWith("data:")) {
			try {
				return decode(resource);
			} catch (Exception e) {
				return null;
			}
		}
		else {
			try {
				URL url = new URL(resource);
				return ImageUtilities.createBufferedImage(url);
			} catch (MalformedURLException e) {
				return null;
			}
		}
	}
	
	public static BufferedImage decode(String s) {
		// For "data:image/png;base64,AAAA" the type is "image/png" and the payload "AAAA"; without
		// a ";" substring throws, which the get methods turn into null.
		String type = s.substring(
			s.indexOf(":") + 1,
					s.indexOf(";"));
		
		String base = s.substring(
			s.indexOf(",") +1,
				s.length());
		
		byte[] data = Base64.decodeBase64(base);
		return ImageUtilities.createBufferedImage(data, ImageUtilities.convertMimeTypeToFileType(type));
	}
}
