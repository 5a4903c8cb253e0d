/*
 * Base for factories that build OnlineEntity objects from DOM responses. Subclasses map one
 * located node to an entity. This class finds that node, or every matching node, with an XPath
 * expression evaluated against the response. Expression errors are reported and turn into a null
 * result.
 */
package com.t4l.online;

import com.t4l.error.ErrorManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class OnlineEntityFactory {
	/**
	 * Relative XPath names of child elements read from an entity node.
	 */
	protected static final String ID_EXPR = "id";
	protected static final String CODE_EXPR = "code";
	protected static final String NAME_EXPR = "name";
	protected static final String TYPE_EXPR = "type";
	protected static final String SIZE_EXPR = "size";
	
	/**
	 * Called once per located node; a null return is stored as a null element in list results.
	 */
	protected abstract OnlineEntity createOnlineEntityFromTargetNode(Node node);
	
	/**
	 * Uses only the first node the expression selects, and returns null when there is none.
	 */
	protected final OnlineEntity createOnlineEntity(Node response, String locatorExpr) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		try {
			Node object = (Node)xpath.evaluate(locatorExpr, response, XPathConstants.NODE);
			if (object == null) {
				return null;
			}
			return createOnlineEntityFromTargetNode(object);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	protected final OnlineEntity[] createOnlineEntityList(Node response, String locatorExpr, Class responseClass) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		try {
			List objects = new ArrayList();
			NodeList objectNodes = (NodeList) xpath.evaluate(locatorExpr, 
					response, XPathConstants.NODESET);
			
			for (int i = 0; i < objectNodes.getLength(); i++) {
				Node node = objectNodes.item(i);
				objects.add(createOnlineEntityFromTargetNode(node));
			}
			
			return (OnlineEntity[])objects.toArray((Object[])Array.newInstance(responseClass, objects.size()));
		} catch (XPathExpressionException e) {
			ErrorManager.println(e);
			return null;
		}
	}
}
