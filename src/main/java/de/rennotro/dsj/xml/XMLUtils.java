package de.rennotro.dsj.xml;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * 
 *   XMLUtils
 *<p>Description: Document and Node utilities</p>
 */

public class XMLUtils{
	
	/**
	 * Read attribute value.
	 * @param e Element to get the attribute on
	 * @param att Name of the attribute
	 * @return String containing the attribute value
	 */
	public static String getAttValue(Element e, String att) { 
		// Any exception, such as a null element, is turned into a null result instead of being
		// thrown.
		try{
			return e.getAttribute(att);
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * Read boolean value of attribute.
	 * @param e Element to get the attribute on
	 * @param att Name of the attribute
	 * @return boolean containing the attribute value or false if not interpretable
	 */
	public static boolean getAttValue_bool(Element e, String att) { 
		try{
			// Only the text "true", in any letter case, gives true; absent or other values give
			// false.
			return new Boolean(e.getAttribute(att)).booleanValue();
		}catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Read byte value of attribute.
	 * @param e Element to get the attribute on
	 * @param att Name of the attribute
	 * @return byte containing the attribute value or 0 if not interpretable
	 */
	public static byte getAttValue_byte(Element e, String att) { 
		try{
			// Values outside -128..127 or non-numeric text fail to parse and return 0.
			return new Byte(e.getAttribute(att)).byteValue();
		}catch(Exception ex){
			return 0;
		}
	}
	
	/**
	 * Read integer value of attribute.
	 * @param e Element to get the attribute on
	 * @param att Name of the attribute
	 * @return int containing the attribute value or 0 if not interpretable
	 */
	public static int getAttValue_int(Element e, String att) { 
		try{
			return new Integer(e.getAttribute(att)).intValue();
		}catch(Exception ex){
			return 0;
		}
	}
	
	/**
	 * Read float value of attribute.
	 * @param e Element to get the attribute on
	 * @param att Name of the attribute
	 * @return float containing the attribute value or 0 if not interpretable
	 */
	public static float getAttValue_float(Element e, String att) { 
		try{
			return new Float(e.getAttribute(att)).floatValue();
		}catch(Exception ex){
			return 0;
		}
	}
	
	/**
	 * Read int array value of attribute.
	 * @param e Element to get the attribute on
	 * @param att Name of the attribute
	 * @param count Size of the zero filled array returned if the attribute is empty or unreadable
	 * @return int[] containing the attribute values
	 */
	public static int[] getAttValue_intArray(Element e, String att, int count){ 
		// Parses a comma separated list; entries that fail to parse become 0 while the others keep
		// their values, e.g. "3,x,5" gives {3,0,5}.
		String[] s;
		int[] i = null;
			try{
				s = e.getAttribute(att).split(",");
				// An empty attribute still splits into one empty string, so the length check is
				// what catches it and returns count zeros.
				if(e.getAttribute(att).length()==0 | s.length==0) return new int[count];
				i = new int[s.length];
				for(int j =0; j<i.length; j++){
					try{
						i[j] = new Integer(s[j]).intValue();
					}catch(Exception imex){
						i[j] = 0;
					}
				}
					return i;
			}catch(Exception ex){}
			// Reached only when reading the attribute itself throws.
			return new int[count];
	}
	
	
	/**
	 * Create a new Element by name.
	 * @param parent Desired parent of the element
	 * @param name String with the name (type) of the element
	 * @return Element created
	 */
	public static Element createElement(Node parent, String name){
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}
	
	/**
	 * Create a new Element by name.
	 * @param d Owner document
	 * @param parent Desired parent of the element
	 * @param name String with the name (type) of the element
	 * @return Element created
	 */
	public static Element createElement(Document d, Node parent, String name){
		Element e = d.createElement(name);
		parent.appendChild(e);
		return e;
	}

	/**
	 * Create a new indexed Element by name.
	 * @param parent Desired parent of the element
	 * @param name String with the name (type) of the element
	 * @param id Integer used as ID attribute 
	 * @return Element created
	 */
	public static Element createElement(Node parent, String name, int id){
		// An id of -1 means no id attribute is written.
		Element e = createElement(parent.getOwnerDocument(), parent, name);
		if(id != -1) e.setAttribute("id",String.valueOf(id));
		return e;
	}

	/**
	 * Get or create indexed element of given type in a parent node.
	 * @param ancestor Ancestor Node
	 * @param name Name of the Element to find/create
	 * @param id Integer used as ID attribute (specify -1 to get the first available in the ancestor)
	 * @param create Return newly created node if no match present 
	 * @return given element or null if not present and 'create' set to false
	 */
	public static Element getElement(Node ancestor, String name, int id, boolean create){
		Element e;
		int i;
		// The search covers all descendants, not only direct children, in document order.
		NodeList l = ((Element)ancestor).getElementsByTagName(name);
		for(i = 0; i<l.getLength(); i++){
			e = (Element)l.item(i);
			// With a specific id, an element whose id attribute is missing or non-numeric is
			// skipped.
			try{
				if((id == -1) || (Integer.valueOf(e.getAttribute("id")).intValue() == id)) return (Element)l.item(i);
			}catch(NumberFormatException nfe){}
		}
		if(!create) return null;
		e = createElement(ancestor.getOwnerDocument(), ancestor, name);
		if(id!=-1) e.setAttribute("id",String.valueOf(id));
		return e;
	}
	
	/**
	 * Get or create named element of given type in a parent node.
	 * @param ancestor Ancestor Element
	 * @param nodeName Name of the Element to find/create
	 * @param entryName name attribute value
	 * @param create Return newly created node if no match present 
	 * @return given element or null if not present and 'create' set to false
	 */
	public static Element getElementByName(Node ancestor, String nodeName, String entryName, boolean create){
		Element e;
		int i;
		NodeList l = ((Element)ancestor).getElementsByTagName(nodeName);
		for(i = 0; i<l.getLength(); i++){
			e = (Element)l.item(i);
			// Names compare ignoring case; a null entryName matches the first element found.
			if((entryName == null) || (e.getAttribute("name").equalsIgnoreCase(entryName))) return (Element)l.item(i);
		}
		if(!create) return null;
		e = createElement(ancestor.getOwnerDocument(), ancestor, nodeName);
		if(entryName!=null) e.setAttribute("name",entryName);
		return e;
	}

	/**
	 * Remove indexed Element of given type or parent node without subnodes.
	 * @param ancestor Ancestor node
	 * @param name Name of the Element to remove
	 * @param id Id of entry to remove (-1 to remove the first node in doc)
	 * @param pruneParent Remove parent node if empty
	 */
	public static void removeElement(Node ancestor, String name, int id, boolean pruneParent){
		Element e;
		int i;
		NodeList l = ((Element)ancestor).getElementsByTagName(name);
		for(i = 0; i<l.getLength(); i++){
			e = (Element)l.item(i);
			if((id == -1) || (Integer.valueOf(e.getAttribute("id")).intValue() == id)){
				// Only a direct child can be removed from ancestor; a matching deeper descendant
				// makes removeChild throw.
				ancestor.removeChild(l.item(i));
				break;
			}
		}
		// The parent is dropped only when no element of this name remains anywhere below it.
		if(pruneParent){
			if(((Element)ancestor).getElementsByTagName(name).getLength()==0)
			ancestor.getParentNode().removeChild(ancestor);
		}
	}
	
	/**
	 * Creates a copy of the specified Node
	 * @param n Node to copy
	 * @param prepend Append the duplicate at the end of the parent instead of directly after the original
	 */
	public static void copyNode(Node n, boolean prepend){
		Element clone = (Element)n.cloneNode(true);
		// A null reference node makes insertBefore append at the end of the parent's children.
		n.getParentNode().insertBefore(clone, prepend ? null:n.getNextSibling());
	}

	/**
	 * Get or create a Node within the given one with the specified tag name
	 * @param parent Parent node
	 * @param name Desired name of the Element
	 * @param create Create the Element if not present
	 * @return Node 
	 */
	public static Node getContainerNode(Node parent, String name, boolean create){
		// Returns the first matching descendant, or null when create is false and none exists.
		Node n = ((Element)parent).getElementsByTagName(name).item(0);
		if(!create) return n;
		if(n!=null) return n;
		return XMLUtils.createElement(parent, name);
	}
	
	/**
	 * Get or create a Node within the given document based on tag name
	 * and/or id.
	 * @param doc Document to search
	 * @param prefix Node selection string
	 * @param id Id of the subnode, -1 to ignore
	 * @return Node 
	 */
	public Node getSubNode(Document doc, String prefix, int id){
		// Walks the slash separated path from the first document element named by its first
		// segment; a segment missing at some level is created there with the id and returned at
		// once.
		Element parent = null;
		int i, j = 1;
		String[] sArray = prefix.split("/");
		NodeList l;
		Node current = null;
		
		//iterate through nodes up to target depth (specified by prefix)
		try{
		parent = (Element)(l=doc.getElementsByTagName(sArray[0])).item(0);
		for(j=1; j<sArray.length; j++){
			if((parent.getElementsByTagName(sArray[j])).getLength() == 0){
				current = XMLUtils.createElement(parent, sArray[j], id);
				return current;
			}
			else 
			parent = (Element)(l = parent.getElementsByTagName(sArray[j])).item(0);
		}
		
		//iterate through same-level nodes to match target id
		for(i=0; i<l.getLength(); i++){
			parent = (Element)l.item(i);
			
			try{
				if((id < 0) || (new Integer(parent.getAttribute("id")).intValue() == id)){
					current = (Element)l.item(i);
					break;
				}
			}catch(NumberFormatException unables){
				return l.item(0);
			}catch(Exception stable){
				stable.printStackTrace();
				break;
			}
		}
		}catch(Exception cable){
			cable.printStackTrace();
		}
		
		//create node up to target depth if not yet present
		try{
			// When nothing matched, a new element of the last segment is added beside the last
			// element examined.
			if(current==null) current =  XMLUtils.createElement(parent.getParentNode(), sArray[j-1], id);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return current;
	}
	
	/**
	 * Find node within by tag name
	 * and/or id and remove...
	 * @param parent Parent node
	 * @param prefix Node selection string
	 * @param id Id of the subnode, -1 to ignore
	 */
	public static void removeAtPath(Node parent, String prefix, int id){
		Node current = null;
		try{
			String[] sc = prefix.split("/");
			int i;
			
			// With an id, intermediate containers are created as needed and the matching
			// last-level element is removed; with -1 the first element along the path is removed
			// and nothing is created.
			if(id>=0){
				for(i=0; i<sc.length-1;  i++) parent = XMLUtils.getContainerNode(parent, sc[i], true);
				
				NodeList l = ((Element)parent).getElementsByTagName(sc[sc.length-1]);
				for(i=0; i<l.getLength(); i++){
					if(XMLUtils.getAttValue_int((Element)l.item(i), "id") == id){
						current = l.item(i);
						break;
					}
				}
			}
			else{
				current = parent;
				for(i=0; i<sc.length; i++) current = XMLUtils.getContainerNode(current, sc[i], false);
			}
			
			if(current != null) current.getParentNode().removeChild(current);
					
		}catch(Exception e){};
	}
	
	/**
	 * Constructs an XML document describing the options set.
	 * @param path An absolute(!) path String describing the desired
	 * location of the XML setup file.
	 * @return Document, null if it could not be built.
	 */
	public static Document getXMLSetup(String path){
		File setupFile;
		try{
		// A URL whose scheme is not file is loaded over the network; plain paths throw here and
		// fall through to the file handling.
		if(!(new URL(path)).getProtocol().substring(0,4).equalsIgnoreCase("file")){
			return fetchDocumentFromUrl(path);
			}
		} catch(Exception e){}
		
		try{
		if(!(setupFile = new File(path)).exists()){
			// The bare name dsj.xml is looked up in the user's home directory when not present in
			// the working directory.
			if(path.equalsIgnoreCase("dsj.xml")){
				setupFile = new File(System.getProperty("user.home"), "dsj.xml");
				path = System.getProperty("user.home") + File.separator + "dsj.xml";
			}
		}

		// A missing setup file is created with parent directories and filled with the default
		// skeleton before parsing.
		if(!setupFile.exists()){
			String s = "/";
			if(path.indexOf(s) < 0) s = File.separator;
			if(path.indexOf(s) > 0){
					File parentPath = new File(path.substring(0, path.lastIndexOf(s)));
					parentPath.mkdirs();
				}
			setupFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(setupFile);
			fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dsj>\n   <DSMovie/>\n   <DSDvd/>\n   <DSDVCam/>\n   <DSCapture/>\n   <DSGraph/>\n   <DSBDAGraph>\n      <channellist file=\"\"/>\n   </DSBDAGraph>\n   <DSStreamBufferGraph/>\n</dsj>".getBytes());
			fos.flush();
			fos.close();
		}

		return buildDocument(setupFile);
		}catch(Exception e){
			// On any failure the setup is retried with the home directory path itself.
			return getXMLSetup(System.getProperty("user.home"));
		}
	}
	
	
	/**
	 * Parse the given file into an XML Document
     * @return Document object
	 */
	public static Document buildDocument(File file){
		try{ 
			if(file.getName().indexOf("dsj.xml") !=-1)
				DSJUtils.logln(5,"loading setup from: " + file.getAbsolutePath());
		}catch(Exception sme){}
		
		Document doc = null;
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		
		try{
			dbf = DocumentBuilderFactory.newInstance();
			try{
				// External entities are switched off where the parser supports it; unsupported
				// features are ignored.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}catch(Exception fex){}
			db = dbf.newDocumentBuilder();
			doc = db.parse(file);
		}catch(SAXParseException exp){ //in case xml setup is corrupted replace with default
			// Files whose name contains .xgr get null on a parse error rather than the default
			// setup document.
			if(file.getName().indexOf(".xgr")==-1)
				doc = buildDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dsj>\n   <DSMovie/>\n   <DSDvd/>\n   <DSDVCam />\n   <DSCapture/>\n   <DSGraph/>\n   <DSBDAGraph>\n      <channellist file=\"\"/>\n   </DSBDAGraph>\n   <DSStreamBufferGraph/>\n   <DSHDVTape/>\n</dsj>");
			else
				doc = null;
		}catch(Exception exp){
				exp.printStackTrace();
		}
		
		return doc;
	}
	
	private static Document fetchDocumentFromUrl(String sp){
		try{ 
			URLConnection conn = (new URL(sp)).openConnection();
			InputStream is = conn.getInputStream();
			byte[] b = new byte[8192];
			BufferedInputStream bis = new BufferedInputStream(is, b.length);
			// Each block read into the 8192-byte buffer is appended, so the whole input is kept.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int n;
			while((n = bis.read(b, 0, b.length)) != -1) bos.write(b, 0, n);
			bis.close();
			return buildDocument((new String(bos.toByteArray())).trim());
		
		}catch(Exception sme){ 
			System.err.println("Error loading xml setup: " + sme.toString());}
		return null;
	}
	
	public static Document buildDocument(String xml){
		Document doc = null;
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		try{
			dbf = DocumentBuilderFactory.newInstance();
			try{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}catch(Exception fex){}
			db = dbf.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			// Any parse failure is swallowed and returns null.
			doc = db.parse(new InputSource(new InputStreamReader(is)));
		}catch(Exception exp){}
		
		return doc;
	}

	public static void saveDocument(Document doc, String file){
		try{
		// An empty document is not written; the thrown error is not among the exceptions caught
		// below.
		if(!doc.hasChildNodes()) throw new DSJException("Document is empty", DSJException.E_INVALID_XML);
		javax.xml.transform.Source src = new javax.xml.transform.dom.DOMSource(doc);
		File target = null;
		StreamResult dest = new StreamResult(target = (new File(file)).getAbsoluteFile());

		// Use a Transformer for output
		TransformerFactory tFactory =TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(src, dest);
		}catch(javax.xml.transform.TransformerConfigurationException tce){
		}catch(TransformerException e){
			
		}
	}
}
