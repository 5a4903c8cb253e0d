/*
 * Wraps an XMLSaxSerializable, which must be a DocumentNode, as a named document and writes it
 * inside a root "document" element. The constructor stores an optional save path on the node. Name
 * calls go to the wrapped object when it is Nameable, and otherwise to a local name. outputXML
 * writes system-property comments, then the root element with its header attributes and a creator
 * key/value pair. The wrapped object then writes its own content before the root is closed.
 * getInternalVersion reads the version attribute back from a DOM.
 */
package com.t4l.xml;

import com.t4l.Application;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLSaxDocumentWrapper implements XMLSaxSerializable, Nameable {

    XMLSaxSerializable obj;
    String name = "Untitled";

    public XMLSaxDocumentWrapper(XMLSaxSerializable serializable) {
        this(serializable, null, null);
    }
    
    
    /**
     * Returns 0 when no top-level element has an internal_version attribute or key="internal_version",
     * or when parsing fails; a non-numeric value is logged and also gives 0.
     */
    public static float getInternalVersion(Node node) {
        // Pass a node inside the document: a Document's own getOwnerDocument is null, which falls
        // into the catch and gives 0.
        try {
            Document doc = node.getOwnerDocument();

            float writtenVersion = 0.0f;

            // Searches the document's top-level elements for the internal version
            NodeList children = doc.getChildNodes();
            int l = children.getLength();
            // Only the first element carrying either marker counts. A root written by outputXML
            // has internal_version="0.2" and gives 0.2f.
            for (int i = 0; i < l; i++)
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) children.item(i);
                    if (e.hasAttribute("internal_version")) {
                        writtenVersion = Float.parseFloat(e.getAttribute("internal_version"));
                        break;
                    }
                    // DOM getAttribute returns an empty string for a missing attribute, so this
                    // test never sees null.
                    if (e.getAttribute("key").equalsIgnoreCase("internal_version")) {
                        writtenVersion = Float.parseFloat(e.getTextContent());
                        break;
                    }
                }
            return writtenVersion;
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        return 0.0f;
    }


    public XMLSaxDocumentWrapper(XMLSaxSerializable serializable, String name) {
        this(serializable, name, null);
    }

    public XMLSaxDocumentWrapper(XMLSaxSerializable serializable,
            String name, String path) {
        // obj is set before setName runs, because setName hands the name to obj when it is
        // Nameable.
        obj = serializable;
        
        if (name != null)
            setName(name);
        
        // Any type other than DocumentNode is rejected with IllegalArgumentException, even when no
        // path is given.
        if (obj instanceof DocumentNode) {
            if (path != null)
                ((DocumentNode)obj).setValue("save_path", path);
        }
        else { throw new IllegalArgumentException("Unknown serializable type, unable to set properties of object:"+obj.getClass());
            
        }
        
        
    }



    public boolean hasID() {
        return obj.hasID();
    }

    public long getID() {
        return obj.getID();
    }

    public String getName() {
        if (obj instanceof Nameable)
            return ((Nameable) obj).getName();
        return name;
    }

    public boolean isRenameable() {
        if (obj instanceof Nameable)
            return ((Nameable) obj).isRenameable();
        return true;
    }

    /**
     * When obj is Nameable its answer is returned and the local name is left unchanged.
     */
    public boolean setName(String newName) {
        if (obj instanceof Nameable)
            return ((Nameable) obj).setName(newName);
        name = newName;
        return true;
    }
    
    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
        writer.writeStartDocument();
        // The property comments come before the root element, so they sit in the prolog; a
        // property that is not set is left out.
        addSystemProperty( writer, "java.vm.version" );
        addSystemProperty( writer, "java.vm.vendor" );
        addSystemProperty( writer, "os.name" );
        addSystemProperty( writer, "os.version" );
        addSystemProperty( writer, "user.name" );
        addSystemProperty( writer, "user.country" );
        addSystemProperty( writer, "user.language" );
        
        writer.writeStartElement( "document" );

        writer.writeAttribute("type", obj.getXMLObjectType() );
        // id is written only when hasID reports one.
        if (obj.hasID())
            writer.writeAttribute("id", Long.toString(obj.getID()));
        writer.writeAttribute("creator", Application.getApplicationName());
        writer.writeAttribute("creator_version", ""+Application.getApplicationMinorVersion());
        writer.writeAttribute("date", getDateTime() );
        
        // getInternalVersion reads this attribute from the root element.
        writer.writeAttribute("internal_version", "0.2");
        
        // A key element followed by its value element; XMLParser's buildDocument turns such a pair
        // into a property element.
        writer.writeStartElement("key");
        writer.writeCharacters("creator");
        writer.writeEndElement();
        
        writer.writeStartElement("value");
        // The value is wrapped in literal quote characters.
        writer.writeCharacters("\""+Application.getApplicationName()+" "+Application.getApplicationMinorVersion()+"\"");
        writer.writeEndElement();
        
        
        writer.flush();

        // The wrapped object writes inside the open document element and must close every element
        // it opens, so the end element below matches document.
        obj.outputXML(writer, rm);

        writer.writeEndElement();
        
        writer.flush();
    }

    public String outputXMLasResource(ResourceManager rm)
            throws XMLStreamException {
        return null;
    }
    
    
    protected String getDateTime() 
    { 
        // Uses the current time in the default time zone and locale: weekday, month, day and time,
        // then the literal GMT- followed by the numeric zone offset, then the year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss 'GMT-'Z yyyy");
        Date date = new Date();        
        return dateFormat.format(date);
    } 
    
    
    /**
     * An unset property is skipped because Hashtable rejects null values.
     */
    public static void addSystemProperty(String property, Hashtable table) {
        if (System.getProperty( property ) != null)
            table.put(property, System.getProperty( property ));
    }
    
    /**
     * Writes the property as an XML comment of the form name=value.
     */
    protected static void addSystemProperty( XMLStreamWriter writer, String property ) throws XMLStreamException {
        if (System.getProperty( property ) != null)
            writer.writeComment( property+"="+System.getProperty( property ) );
    }
    
    /**
     * Prints one comment line per entry, each prefixed by offset; Hashtable enumeration order is
     * unspecified.
     */
    public static void outputXML(Hashtable properties, PrintStream out, String offset) {
        Enumeration e = properties.keys();
        while(e.hasMoreElements()) {
            String k = e.nextElement().toString();
            Object v = properties.get(k);
            out.println(offset+"<!-- "+k+" = "+v+" -->");
        }
    }

    public String getXMLObjectType() { return "document"; }
}
