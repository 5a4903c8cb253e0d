/*
 * Builds Project objects from XML: the public methods pass the XPath //File to inherited lookups,
 * and the overridden hook reads one node's child elements as strings. In the hook, title and
 * description are HTML-unescaped, isDefault becomes a Boolean, and the nested Language element is
 * handed to LanguageFactory.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Node;

public class ProjectFactory extends ProjectBaseFactory {

	final static private String FILE_EXPR = "//File";
	final static private String IS_DEFAULT_EXPR = "isDefault";
	final static private String PUBLIC_URL_EXPR = "publicUrl";
	final static private String EXTENSION_EXPR = "extension";

	/**
	 * Create a project from the given XML document node.
	 */
	public Project createProject(Node node) {
		return (Project) createOnlineEntity(node, FILE_EXPR);
	}

	public Project[] createProjectList(Node node) {
		return (Project[]) createOnlineEntityList(node, FILE_EXPR, Project.class);
	}

	@Override
	protected OnlineEntity createOnlineEntityFromTargetNode(Node node) {
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();

		try {
			// In STRING mode an absent child element yields an empty string rather than null, so
			// none of these strings is null.
			String id = (String) xpath.evaluate("id", node, XPathConstants.STRING);
			String type = (String) xpath.evaluate("type", node, XPathConstants.STRING);
			String title = (String) xpath.evaluate("title", node, XPathConstants.STRING);
			String desc = (String) xpath.evaluate("desc", node, XPathConstants.STRING);
			String previewURL = (String) xpath.evaluate("previewUrl", node, XPathConstants.STRING);
			String dateLastModified = (String) xpath.evaluate("dateLastModified", node, XPathConstants.STRING);
			String publicURL = (String) xpath.evaluate(PUBLIC_URL_EXPR, node, XPathConstants.STRING);
			String size = (String) xpath.evaluate("size", node, XPathConstants.STRING);

			// Boolean.valueOf is true only for "true" in any letter case; an absent element gives
			// "" and so false.
			Boolean isDefault = Boolean.valueOf((String) xpath.evaluate(IS_DEFAULT_EXPR, node, XPathConstants.STRING));
			String extension = (String) xpath.evaluate(EXTENSION_EXPR, node, XPathConstants.STRING);
			
			// Create language object
			Node languageNode = (Node) xpath.evaluate("Language", node, XPathConstants.NODE);
			Language language = new LanguageFactory().createLanguage(languageNode);

			// Argument order differs from the reads above, with size before language and
			// publicURL. Only title and desc are unescaped, so "A &amp; B" becomes "A & B".
			return new Project(
					id, 
					type, 
					StringEscapeUtils.unescapeHtml(title),
					StringEscapeUtils.unescapeHtml(desc),
					previewURL, 
					dateLastModified, 
					size, 
					language, 
					publicURL,
					isDefault,
					extension);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		// Reached only after an XPath evaluation error has been printed, so callers get null
		// instead of an exception.
		return null;
	}
}
