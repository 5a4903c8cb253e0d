/*
 * Builds Subject objects from XML: both public methods pass //Subject to the inherited lookups.
 * The hook reads one node's id, code and name child elements as strings.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class SubjectFactory extends OnlineEntityFactory {

	final private static String SUBJECT_EXPR = "//Subject";

	public Subject createSubject(Node node) {
		return (Subject) createOnlineEntity(node, SUBJECT_EXPR);
	}
	
	public Subject[] createSubjectList(Node node) {
		return (Subject[]) createOnlineEntityList(node, SUBJECT_EXPR, Subject.class);
	}

	@Override
	protected OnlineEntity createOnlineEntityFromTargetNode(Node node) {
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();

		try {
			// Absent child elements yield empty strings rather than null.
			String id = (String) xpath.evaluate("id", node, XPathConstants.STRING);
			String code = (String) xpath.evaluate("code", node, XPathConstants.STRING);
			String name = (String) xpath.evaluate("name", node, XPathConstants.STRING);
			return new Subject(id, code, name);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		// Reached only after an XPath error has been printed; callers get null.
		return null;
	}
}
