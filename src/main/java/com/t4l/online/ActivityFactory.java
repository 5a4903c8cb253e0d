/*
 * Turns DOM nodes into Activity objects. The two public methods pass the //Activity path to
 * inherited ProjectBaseFactory helpers and cast what they return. For lists they also pass the
 * Activity class. The overridden createOnlineEntityFromTargetNode reads each field as the text of
 * a same-named child element of one Activity node. It hands the Language child to LanguageFactory
 * and HTML-unescapes title and desc before building the Activity.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Node;

public class ActivityFactory extends ProjectBaseFactory {

    private static final String ACTIVITY_EXPR = "//Activity";
    private static final String ROSTERS_EXPR = "Rosters";

    /**
     * The cast throws ClassCastException if the inherited lookup returns an entity that is not an
     * Activity.
     */
    public Activity createActivity(Node node) {
        return (Activity) createOnlineEntity(node, ACTIVITY_EXPR);
    }

    /**
     * Array casts check the runtime array type, so this works only when the returned array was
     * created as Activity[] and not as a plain OnlineEntity[].
     */
    public Activity[] createActivityList(Node node) {
        return (Activity[]) createOnlineEntityList(node, ACTIVITY_EXPR,
            Activity.class);
    }

    @Override
    protected OnlineEntity createOnlineEntityFromTargetNode(Node node) {

        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();

        try {
            // STRING evaluation of a missing child gives an empty string rather than null, so
            // absent fields become "".
            String id = (String) xpath.evaluate("id", node,
                XPathConstants.STRING);
            String type = (String) xpath.evaluate("type", node,
                XPathConstants.STRING);
            String title = (String) xpath.evaluate("title", node,
                XPathConstants.STRING);
            String desc = (String) xpath.evaluate("desc",
                node, XPathConstants.STRING);
            String previewURL = (String) xpath.evaluate("previewUrl",
                node, XPathConstants.STRING);
            String dateLastModified = (String) xpath.evaluate("dateLastModified",
                node, XPathConstants.STRING);
            String size = (String) xpath.evaluate("size",
                node, XPathConstants.STRING);
            // NODE evaluation returns null when there is no Language child, and that null goes to
            // LanguageFactory unchanged.
            Node languageNode = (Node) xpath.evaluate("Language", node,
                XPathConstants.NODE);
            Language language = new LanguageFactory().createLanguage(
                languageNode);
            Node rostersNode = (Node) xpath.evaluate(ROSTERS_EXPR, node,
                  XPathConstants.NODE);
            Roster[] rosters = new Roster[0];
            // Only title and desc are HTML-unescaped, so entities such as "&amp;" in them become
            // "&"; the other strings stay raw.
            return new Activity(id, type, StringEscapeUtils.unescapeHtml(title),
                    StringEscapeUtils.unescapeHtml(desc), previewURL,
                    dateLastModified, size, language, rosters);
        } catch (XPathExpressionException e) {
            // A malformed expression is reported on standard error and becomes a null result
            // instead of a thrown exception.
            e.printStackTrace();
            return null;
        }

    }

}
