/*
 * Builds DeleteRecord objects from DOM nodes matched by the //Files/File path through the
 * inherited createOnlineEntity. Only a single-record method is offered. The overridden hook reads
 * id, type, title, desc and dateDeleted as the text of child elements of one File node.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class DeleteRecordFactory extends ProjectBaseFactory {

    private static final String DELETE_RECORD_EXPR = "//Files/File";
    private static final String DATE_DELETED_EXPR = "dateDeleted";

    public DeleteRecord createDeleteRecord(Node node) {
        return (DeleteRecord) createOnlineEntity(node, DELETE_RECORD_EXPR);
    }

    @Override
    protected OnlineEntity createOnlineEntityFromTargetNode(Node node) {

        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();

        try {
            // Missing children come back as empty strings, so a record that is built gets non-null
            // field values.
            String id = (String) xpath.evaluate("id", node,
                    XPathConstants.STRING);
            String type = (String) xpath.evaluate("type", node,
                    XPathConstants.STRING);
            String title = (String) xpath.evaluate("title", node,
                    XPathConstants.STRING);
            String desc = (String) xpath.evaluate("desc", node,
                    XPathConstants.STRING);
            String dateDeleted = (String) xpath.evaluate(DATE_DELETED_EXPR, node,
                    XPathConstants.STRING);

            return new DeleteRecord(id, type, title, desc, dateDeleted);
        } catch (XPathExpressionException e) {
            // On an expression error the record is null and the stack trace goes to standard
            // error.
            e.printStackTrace();
            return null;
        }

    }

}
