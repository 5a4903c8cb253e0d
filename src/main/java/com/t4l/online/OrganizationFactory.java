/*
 * Builds Organization entities from response XML by reading the id, name and domain children of an
 * Organization element.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class OrganizationFactory extends OnlineEntityFactory {
	private final static String ORGANIZATION_EXPR = "//Organization";
	private final static String DOMAIN_EXPR = "domain";
	
	/**
	 * The expression starts with //, so it finds the first Organization element anywhere in the
	 * node's document, not just below node; returns null when there is none.
	 */
	public Organization createOrganization(Node node) {
		return (Organization)createOnlineEntity(node, ORGANIZATION_EXPR);
	}

	@Override
	protected OnlineEntity createOnlineEntityFromTargetNode(Node node) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		try {
			// A missing child element evaluates to an empty string under STRING conversion, not to
			// null.
			String id = (String)xpath.evaluate(ID_EXPR, node, XPathConstants.STRING);
			String name = (String)xpath.evaluate(NAME_EXPR, node, XPathConstants.STRING);
			String domain = (String)xpath.evaluate(DOMAIN_EXPR, node, XPathConstants.STRING);
			
			return new Organization(id, name, domain);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}
}
