/*
 * Builds GradeLevel objects from DOM nodes, using the //GradeLevel path for both single lookups
 * and lists. It works through inherited OnlineEntityFactory methods rather than
 * ProjectBaseFactory. The overridden hook reads id, code, name and readingLevel as child-element
 * text of one GradeLevel node.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class GradeLevelFactory extends OnlineEntityFactory {

    private static final String GRADE_LEVEL_EXPR = "//GradeLevel";
    private static final String READING_LEVEL_EXPR = "readingLevel";

    public GradeLevel createGradeLevel(Node node) {
        return (GradeLevel) createOnlineEntity(node, GRADE_LEVEL_EXPR);
    }

    public GradeLevel[] createGradeLevelList(Node node) {
        // The array cast relies on the returned array having GradeLevel as its runtime component
        // type.
        return (GradeLevel[]) createOnlineEntityList(node, GRADE_LEVEL_EXPR,
            GradeLevel.class);
    }

    @Override
    protected OnlineEntity createOnlineEntityFromTargetNode(Node node) {

        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();

        try {
            String id = (String) xpath.evaluate("id", node,
                    XPathConstants.STRING);
            String code = (String) xpath.evaluate("code", node,
                    XPathConstants.STRING);
            String name = (String) xpath.evaluate("name", node,
                    XPathConstants.STRING);
            String readingLevel = (String) xpath.evaluate(READING_LEVEL_EXPR, node,
                XPathConstants.STRING);

            return new GradeLevel(id, code, name, readingLevel);
        } catch (XPathExpressionException e) {
            // A bad expression yields null after the stack trace is printed.
            e.printStackTrace();
            return null;
        }
    }

}
