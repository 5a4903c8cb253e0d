/*
 * Reads the fontFamily, fontSize and textAlign children of a preferences node into an
 * OnlineUserPreferences object.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class PreferencesFactory {

	/**
	 * The expressions are compiled on every call. A missing child gives an empty string rather
	 * than null, because STRING conversion of an empty node set is "". A compile or evaluation
	 * error prints the stack trace and returns null.
	 */
	public static OnlineUserPreferences createPreferences(Node preferencesNode) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		try {
			XPathExpression fontFamilyExpr = xpath.compile("fontFamily");
			XPathExpression fontSizeExpr = xpath.compile("fontSize");
			XPathExpression textAlignExpr = xpath.compile("textAlign");
			
			String fontFamily = (String)fontFamilyExpr.evaluate(preferencesNode, XPathConstants.STRING);
			String fontSize = (String)fontSizeExpr.evaluate(preferencesNode, XPathConstants.STRING);
			String textAlign = (String)textAlignExpr.evaluate(preferencesNode, XPathConstants.STRING);
			
			OnlineUserPreferences preferences = new OnlineUserPreferences(fontFamily, fontSize, textAlign);
			
			return preferences;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}
}
