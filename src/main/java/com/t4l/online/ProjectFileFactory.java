/*
 * Builds ProjectFile objects from XML: the public methods pass //File to the inherited single and
 * list lookups. The hook reads one node's id, type, key, name, parentDirPath and size child
 * elements as strings. ProjectFactory targets the same element name, so which object results
 * depends only on the factory used.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class ProjectFileFactory extends OnlineEntityFactory {

	final private static String PROJECT_FILE_EXPR = "//File";
	final private static String KEY_EXPR = "key";
	final private static String DIR_PATH_EXPR = "parentDirPath";
	
	public ProjectFile createProjectFile(Node node) {
		return (ProjectFile) createOnlineEntity(node, PROJECT_FILE_EXPR);
	}

	public ProjectFile[] createProjectFileList(Node response) {
		return (ProjectFile[]) createOnlineEntityList(response, PROJECT_FILE_EXPR, ProjectFile.class);
	}

	@Override
	protected OnlineEntity createOnlineEntityFromTargetNode(Node node) {
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();

		try {
			// The id element becomes the file's project id; an absent element gives an empty
			// string.
			String projectId = (String) xpath.evaluate("id", node,
					XPathConstants.STRING);
			String type = (String) xpath.evaluate("type", node,
					XPathConstants.STRING);
			String key = (String) xpath.evaluate(KEY_EXPR, node,
					XPathConstants.STRING);
			String name = (String) xpath.evaluate("name", node,
					XPathConstants.STRING);
			String dirPath = (String) xpath.evaluate(DIR_PATH_EXPR, node,
					XPathConstants.STRING);
			String size = (String) xpath.evaluate("size", node,
					XPathConstants.STRING);
			return new ProjectFile(projectId, type, key, name, dirPath, size);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		// Returned only when an XPath expression failed and its stack trace was printed.
		return null;
	}
}
