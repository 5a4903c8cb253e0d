/*
 * Standalone check that parses a fixed XML error response into a DOM document and prints it to
 * standard error.
 */
package com.t4l.io.remote.cloud;

import com.t4l.xml.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomTest {

    public DomTest() {
        // Sample server reply that carries a single login error inside an Errors element.
        String response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!--Sample Corp Studio--><!--http://dev.studio.example--><!--c2010 Sample Corp, Inc. All rights reserved--><Wixie><Errors><Error>Incorrect login, please try again.</Error></Errors></Wixie>";
        Document xml = parseXML(response);
        System.err.println(DomUtils.nodeToString(xml));

    }

    /**
     * Prints each node's name and value and recurses into its children; text content is printed
     * only for childless text nodes.
     */
    private void listNodes(NodeList list) {

        for (int i = 0; i < list.getLength(); i++) {
            System.err.println(list.item(i).getNodeName());
            System.err.println("    "+list.item(i).getNodeValue());
            short type = list.item(i).getNodeType();
            if(list.item(i).hasChildNodes()) {
                listNodes(list.item(i).getChildNodes());
            } else if(type==Node.TEXT_NODE){
                System.err.println("    "+list.item(i).getTextContent());
            }
        }

    }

    /**
     * Runs a non-validating parse of the string's UTF-8 bytes. Any failure prints a stack trace
     * and returns null.
     */
    private Document parseXML(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            InputStream is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            return factory.newDocumentBuilder().parse(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public static void main(String args[]) {
        new DomTest();
        // Exits explicitly so that the run ends once printing is done.
        System.exit(0);
    }
}
