/*
 * Static helpers for reading, comparing and serializing DOM trees: choosing children by name,
 * pulling text out of named elements, turning nodes into strings, and testing structural equality.
 * When nothing matches, a lookup returns "unknown" or null, depending on the method. parseXML runs
 * text through DomFactory and returns the root element, which suits getError and getElementValue.
 * nodesEqual and elementsEqual call each other recursively, matching attributes by name and
 * children in any order.
 */
package com.t4l.xml;

import java.io.StringWriter;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomUtils {
	/**
	 * Retrieve all the "child" nodes under node.
	 */

	public static NodeList getChildNameNode(Node node) {
		return getAllNamedNode(node, "child");
	}

	/**
	 * Get all the nodes named <i>name</i> that are children of
	 * <tt>node</tt>.
	 */
	public static NodeList getAllNamedNode(Node node, String name) {
		// Only direct children are scanned, and the name match is case-sensitive; the results keep
		// document order.
		NodeList children = node.getChildNodes();
		Vector<Node> childs = new Vector<Node>();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeName().equals(name)) {
				childs.add(children.item(i));
			}
		}
		// The list is a snapshot held in its own Vector, so later changes to the DOM do not show
		// in it.
		return new VectorNodeList(childs);
	}

	/**
	 * item throws ArrayIndexOutOfBoundsException for an index outside 0 to getLength()-1.
	 */
	static class VectorNodeList implements NodeList {
		private final Vector<Node> vector;

		public VectorNodeList(Vector<Node> vector) {
			this.vector = vector;
		}

		public int getLength() {
			return vector.size();
		}

		public Node item(int index) {
			return vector.get(index);
		}
	}

	public static String getDocumentType(Node node) {
		return getNodeByName(node, "type");
	}

	public static String getDocumentCreator(Node node) {
		String creator = null; 
		// Only the direct children of the owner document's root element are searched, whatever
		// node is passed. A Document node has no owner document, so node must be a node inside
		// one.
		Element doc= node.getOwnerDocument().getDocumentElement();
		Node current = doc.getFirstChild();
		// next is always the immediate sibling node. The key/value pair therefore matches only
		// when no text node, such as whitespace, sits between the key and value elements.
		Node next = current == null ? null : current.getNextSibling();
		while( current != null ){
			if( current.getNodeType() == Node.ELEMENT_NODE ){
				Element element = (Element)current;
				String key = element.getAttribute("key");
				if( key != null && key.equalsIgnoreCase("creator") ){
					creator = element.getTextContent();        
					break;
				}              
			}
			// This is the second accepted layout: an element named key whose text is creator,
			// followed directly by a value element whose text is the result. The first layout,
			// checked above, is an element with attribute key="creator".
			if( next != null && current.getNodeName().equalsIgnoreCase("key")
			&&  current.getTextContent().equalsIgnoreCase("creator") 
			&&  next.getNodeName().equalsIgnoreCase("value")){
				creator = next.getTextContent();        
				break;
			}
			current = next ;
			next = current == null ? null : current.getNextSibling();
		}
		if( creator == null ){
			creator = "unknown";
		}
		// One leading and one trailing double quote are stripped. For "\"abc\"", length 5 gives
		// start 1 and end 4, so the substring is abc.
		int start = 0;
		int end = creator.length();
		if( creator.startsWith("\"") )
		{
			start = 1;
		}
		if( creator.endsWith("\"") )
		{
			end--;	
		}          	
		
		creator = creator.substring(start, end);	    	        	
		
		return creator;
	}

	public static String getNodeByName(Node node, String target) {
		String type = "unknown";
		// A Document is replaced by its root element, so the search runs over the root's children
		// rather than over the document's top-level nodes.
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
			node = ((Document) node).getDocumentElement();
			
		}
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			list.item(i);

			// The name match ignores case. The first match with non-null text content wins;
			// otherwise the result is "unknown".
			if (list.item(i).getNodeName().equalsIgnoreCase(target)) {
				type = list.item(i).getTextContent();
				if (type != null)
					return type;
			}
		}
		return type;
	}

	/*
	 * Returns the document position bitmask of t relative to its parent,
	 * or 0 if t has no parent.
	 */
	public static int getOffsetFromRoot(Node t) {
		Node x = t;
		int sum = 0;
		// A parent compared with its child reports it as contained and following, 0x10 | 0x04 =
		// 20.
		if (x.getParentNode() != null)
			sum = x.getParentNode().compareDocumentPosition(t);
		return sum;
	}

	/**
	 * Any failure, including parser configuration, is printed and turned into null, so callers
	 * must check the result.
	 */
	public static Element parseXML(String xml) {
		try {
			Document doc = DomFactory.parse(xml);
			return doc.getDocumentElement();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getError(Element doc) {
		// getElementsByTagName is case-sensitive, so both spellings are tried, Error first.
		String ret = getElementValue(doc, "Error");
		if (ret == null)
			ret = getElementValue(doc, "error");
		return ret;
	}

	public static String getElementValue(Element doc, String elementName) {
		try {
			// The search covers all descendants of doc, not just its children, and only the first
			// match in document order is used.
			NodeList nodelist = doc.getElementsByTagName(elementName);
			if (null == nodelist)
				return null;
			Element elem = (Element) nodelist.item(0);
			if (null == elem)
				return null;
			Node namechild = elem.getFirstChild();
			if (null == namechild)
				return null;
			// This is the text only when the first child is a text node; for an element child the
			// node value is null.
			return namechild.getNodeValue();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Joins the node's direct text-node children in order. Elements, comments and CDATA sections
	 * are reported on stderr and left out. A node with no text children gives an empty string;
	 * only a null node gives null.
	 */
	public static String getNodeValue(Node node) {
		if (node == null)
			return null;
		StringBuffer buf = new StringBuffer();

		// only plain text children are collected
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node textChild = children.item(i);
			if (textChild.getNodeType() != Node.TEXT_NODE) {
				System.err.println("Mixed content! Skipping child element "
						+ textChild.getNodeName());
				continue;
			}
			buf.append(textChild.getNodeValue());
		}
		return buf.toString();
	}

	public static Node findChildNode(Node parent, String name) {  

		// Returns the first direct child whose name matches exactly, or null.
		NodeList list = parent.getChildNodes();      for (int i=0; i<list.getLength(); ++i) {  Node node = list.item(i);  if (node. getNodeName().equals(name)) {      return node;  }      }      return null;  }
	  

	/**
	 * generates a string version of node, including all descendants. Nodes
	 * that are neither elements nor documents serialize their owner document.
	 */
	public static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			// Uses the Xerces serializer with UTF-8 encoding and indenting on, and omits the XML
			// declaration.
			OutputFormat format = new OutputFormat("xml", "UTF-8", true);
			format.setOmitXMLDeclaration(true);

			XMLSerializer serializer = new XMLSerializer(sw, format);
			// A text node or attribute is not written on its own; its whole owner document is
			// serialized instead.
			if (node.getNodeType() == Node.ELEMENT_NODE)
				serializer.serialize((Element) node);
			else if (node.getNodeType() == Node.DOCUMENT_NODE)
				serializer.serialize((Document) node);
			else
				serializer.serialize(node.getOwnerDocument());
		} catch (Exception te) {
			// On failure the output written so far is returned, which may be empty.
			te.printStackTrace();
			System.out.println("DomUtils.nodeToString Exception");
		}
		return sw.toString();
	}

	/**
	 * n0 must not be null; a null n1 gives false. Documents compare their root elements, elements
	 * compare through elementsEqual, and any other node falls through to the name, value and text
	 * check below.
	 */
	public static boolean nodesEqual(Node n0, Node n1) {
		if (n1 == null)
			return false;
		if (n0.equals(n1))
			return true;
		if (n0.getNodeType() == n1.getNodeType()) {
			if (n0.getNodeType() == Node.DOCUMENT_NODE) {
				n0 = ((Document) n0).getDocumentElement();
				n1 = ((Document) n1).getDocumentElement();
			}
			if (n0.getNodeType() == Node.ELEMENT_NODE) {
				return elementsEqual((Element) n0, (Element) n1);
			}
		}
		// Reached for non-element nodes such as text and attributes, and for nodes of different
		// types, which give false at once.
		return n0.getNodeType() == n1.getNodeType()
				&& n0.getNodeName().equals(n1.getNodeName())
				&& n0.getNodeValue().equals(n1.getNodeValue())
				&& n0.getTextContent()
						.equals(n1.getTextContent());

	}

	/**
	 * Element names are not compared here, only attributes and children. Attributes are matched by
	 * name, so their order does not matter.
	 */
	public static boolean elementsEqual(Element e0, Element e1) {
		if (e0.hasAttributes() != e1.hasAttributes())
			return false;
		if (e0.hasChildNodes() != e1.hasChildNodes())
			return false;

		NamedNodeMap attr = e0.getAttributes();
		if (attr.getLength() != e1.getAttributes().getLength())
			return false;
		for (int i = 0; i < attr.getLength(); i++) {
			Node attrNode = attr.item(i);
			Node otherAttr = e1.getAttributeNode(attrNode.getNodeName());
			if (!nodesEqual(attrNode, otherAttr))
				return false;
		}

		NodeList c0 = e0.getChildNodes();
		NodeList c1 = e1.getChildNodes();
		if (c0.getLength() != c1.getLength())
			return false;
		boolean childsEqual = true;
		// Children match in any order, and each child of e1 can be claimed once. [a,b] equals
		// [b,a], but [a,a] does not equal [a,b], because the second a finds its only partner
		// already used.
		boolean[] used = new boolean[c1.getLength()];
		for (int i = 0; i < c0.getLength(); i++) {
			Node childNode = c0.item(i);

			boolean matched = false;
			for (int j = 0; j < c1.getLength(); j++) {
				if (used[j])
					continue;
				Node otherChild = c1.item(j);
				matched = nodesEqual(childNode, otherChild);
				if (matched) {
					used[j] = true;
					break;
				}
			}
			if (!matched) {
				childsEqual = false;
				break;
			}
		}
		return childsEqual;

	}

	/**
	 * Uses the JAXP identity transformer with indenting, and sets the Apache-specific indent
	 * amount to 2 spaces. Unlike nodeToString, this does not turn off the XML declaration.
	 * Transformer errors are printed and rethrown unchecked.
	 */
	public static String prettyPrint(Node doc) {
		TransformerFactory tfactory = TransformerFactory.newInstance();

		try {
			Transformer serializer = tfactory.newTransformer();
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter stringWriter = new StringWriter();

			StreamResult result = new StreamResult(stringWriter);

			serializer.transform(new DOMSource(doc), result);
			return stringWriter.toString();
		} catch (TransformerException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
