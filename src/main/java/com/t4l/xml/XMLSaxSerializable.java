/*
 * Contract for objects that write themselves through a StAX writer and report a type name and an
 * optional numeric id, with hasID guarding getID.
 */
package com.t4l.xml;

import com.t4l.io.ResourceManager;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface XMLSaxSerializable {
    void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException;
    String getXMLObjectType();
    String outputXMLasResource(ResourceManager rm) throws XMLStreamException;
    boolean hasID();
    long getID();
}
