/*
 * Builds Category objects from DOM nodes. Single lookups use the //Category path. Lists use
 * //Category/Categories/Category, which picks only categories nested in a Categories element under
 * another Category. createOnlineEntityFromTargetNode reads id, type, name, desc and parentId as
 * child-element text and passes them to the Category constructor in that constructor's own order.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class CategoryFactory extends ProjectBaseFactory {

    private static final String CATEGORY_EXPR = "//Category";
    /**
     * As an XPath path, the leading // searches from the document root, so a top-level Category
     * with no Category parent is not part of this list.
     */
    private static final String CATEGORY_LIST_EXPR = "//Category/Categories/Category";
    private static final String PARENT_ID_EXPR = "parentId";

    public Category createCategory(Node node) {
        return (Category) createOnlineEntity(node, CATEGORY_EXPR);
    }

    public Category[] createCategoryList(Node node) {
        return (Category[]) createOnlineEntityList(node, CATEGORY_LIST_EXPR,
            Category.class);
    }

    @Override
    protected OnlineEntity createOnlineEntityFromTargetNode(Node node) {

        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();

        try {
            String id = (String) xpath.evaluate("id", node,
                XPathConstants.STRING);
            String type = (String) xpath.evaluate("type", node,
                XPathConstants.STRING);
            String name = (String) xpath.evaluate("name", node,
                XPathConstants.STRING);
            String desc = (String) xpath.evaluate("desc", node,
                XPathConstants.STRING);
            String parentId = (String) xpath.evaluate(PARENT_ID_EXPR, node,
                XPathConstants.STRING);

            // The constructor order differs from the read order: parentId is the second argument.
            return new Category(id, parentId, name, type, desc);
        } catch (XPathExpressionException e) {
            // An expression error prints a stack trace and yields null.
            e.printStackTrace();
            return null;
        }
    }

}
