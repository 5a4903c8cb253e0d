/*
 * Each call returns a new, empty SaveSessionResponse; nothing from the given node is read into it.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class SaveSessionFactory {
	
	public SaveSessionResponse createSaveSessionResponse(Node node) {

		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		
		return new SaveSessionResponse();
	}
}
