/*
 * Builds Language objects from XML replies. The inherited OnlineEntityFactory helpers are given
 * the //Language expression, which matches Language elements anywhere in the document. The
 * override of createOnlineEntityFromTargetNode turns a matched node into a Language.
 */
package com.t4l.online;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class LanguageFactory extends OnlineEntityFactory {
    private static final String LANGUAGE_EXPR = "//Language";


    public Language createLanguage( Node node ) {
        return (Language) createOnlineEntity(node, LANGUAGE_EXPR);
    }
    
    /**
     * Scans the XML for all Language elements
     */
    public Language[] createLanuageList( Node response ) {
        return (Language[]) createOnlineEntityList( response, LANGUAGE_EXPR, Language.class );
    }

    protected OnlineEntity createOnlineEntityFromTargetNode( Node node ) {
        XPath xpath = XPathFactory.newInstance().newXPath();

        try {
            // Each field is read as the string value of a child element, so a missing child yields
            // an empty string rather than null. An XPath failure prints its stack trace and
            // returns null.
            String id   = (String) xpath.evaluate("id", node, XPathConstants.STRING);
            String code = (String) xpath.evaluate("code", node, XPathConstants.STRING);
            String name = (String) xpath.evaluate("name", node, XPathConstants.STRING);
            return new Language(id, code, name);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return null;
        }
    }
}
