/*
 * Passes each XMLStreamWriter call to the wrapped writer, adding a line feed and one space per
 * nesting level before start tags, empty elements, comments, the end of the document and end tags
 * that follow another end tag. The depth counter rises in beforeStartElement and falls in
 * afterEndElement, and the wroteEnd flag records whether the last thing written closed an element.
 * Writing text clears that flag, so an element holding only text keeps its end tag on the same
 * line, as in <a>x</a>.
 */
package com.t4l.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class StaxIndentingStreamWriter implements XMLStreamWriter
{
  XMLStreamWriter out;
  public StaxIndentingStreamWriter(XMLStreamWriter out)
  {
    this.out = out;
  }
  public void close() throws XMLStreamException
  {
    out.close();
  }
  public void flush() throws XMLStreamException
  {
    out.flush();
  }
  public NamespaceContext getNamespaceContext()
  {
    return out.getNamespaceContext();
  }
  public String getPrefix(String uri) throws XMLStreamException
  {
    return out.getPrefix(uri);
  }
  public Object getProperty(String name) throws IllegalArgumentException
  {
    return out.getProperty(name);
  }
  public void setDefaultNamespace(String uri) throws XMLStreamException
  {
    out.setDefaultNamespace(uri);
  }
  public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
  {
    out.setNamespaceContext(context);
  }
  public void setPrefix(String prefix, String uri) throws XMLStreamException
  {
    out.setPrefix(prefix, uri);
  }
  /**
   * Attributes, namespaces, CDATA, DTDs, entity references, processing instructions and document
   * starts pass straight through and add no line breaks.
   */
  public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
  {
    out.writeAttribute(prefix, namespaceURI, localName, value);
  }
  public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
  {
    out.writeAttribute(namespaceURI, localName, value);
  }
  public void writeAttribute(String localName, String value) throws XMLStreamException
  {
    out.writeAttribute(localName, value);
 }
  public void writeCData(String data) throws XMLStreamException
  {
    out.writeCData(data);
  }
  public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
  {
    out.writeCharacters(text, start, len);
    // Clearing the flag keeps the next end tag right after the text instead of on a new line.
    wroteEnd = false;
  }
  public void writeCharacters(String text) throws XMLStreamException
  {
    out.writeCharacters(text);
    wroteEnd = false;
  }
  public void writeComment(String data) throws XMLStreamException
  {
    // A comment goes on its own line at the current depth and leaves wroteEnd unchanged.
    beforeWrite();
    out.writeComment(data);
  }
  public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
  {
    out.writeDefaultNamespace(namespaceURI);
  }
  public void writeDTD(String dtd) throws XMLStreamException
  {
    out.writeDTD(dtd);
  }
  public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
  {
    beforeStartElement();
    out.writeEmptyElement(prefix, localName, namespaceURI);
    // An empty element has no end tag to wait for, so depth drops back and wroteEnd is set at
    // once, which puts a following parent end tag on a new line.
    afterEndElement();
  }
  public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
  {
    beforeStartElement();
    out.writeEmptyElement(namespaceURI, localName);
    afterEndElement();
  }
  public void writeEmptyElement(String localName) throws XMLStreamException
  {
    beforeStartElement();
    out.writeEmptyElement(localName);
    afterEndElement();
  }
  public void writeEndDocument() throws XMLStreamException
  {
    // Depth is forced to zero so the closing line has no indent even if elements were left open.
    depth=0;
    beforeWrite();
    out.writeEndDocument();
  }
  public void writeEndElement() throws XMLStreamException
  {
    // Example: start root, start a, text x, end, end writes a line feed and <root>, then a line
    // feed, one space and <a>x</a>; for root wroteEnd is true, so with depth dropped briefly from
    // 1 to 0 a bare line feed comes before </root>.
    if (wroteEnd)
    {
      depth--;
      beforeWrite();
      depth++;
    }
    out.writeEndElement();
    afterEndElement();
  }
  public void writeEntityRef(String name) throws XMLStreamException
  {
    out.writeEntityRef(name);
  }
  public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
  {
    out.writeNamespace(prefix, namespaceURI);
  }
  public void writeProcessingInstruction(String target, String data) throws XMLStreamException
  {
    out.writeProcessingInstruction(target, data);
  }
  public void writeProcessingInstruction(String target) throws XMLStreamException
  {
    out.writeProcessingInstruction(target);
  }
  public void writeStartDocument() throws XMLStreamException
  {
    out.writeStartDocument();
  }
  public void writeStartDocument(String encoding, String version) throws XMLStreamException
  {
    out.writeStartDocument(encoding, version);
  }
  public void writeStartDocument(String version) throws XMLStreamException
  {
    out.writeStartDocument(version);
  }
  public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
  {
    beforeStartElement();
    out.writeStartElement(prefix, localName, namespaceURI);
  }
  public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
  {
    beforeStartElement();
    out.writeStartElement(namespaceURI, localName);
  }
  public void writeStartElement(String localName) throws XMLStreamException
  {
    beforeStartElement();
    out.writeStartElement(localName);
  }
  //--------------------------------------------------------------------------
  // Writing of Linebreaks
  //--------------------------------------------------------------------------
  private boolean wroteEnd = false;
  /**
   * Number of open elements, which is also the number of indent spaces put before the next start
   * tag.
   */
  private int depth = 0;
  private char[] indentChars = new char[0];
  private final char indent = ' ';
  private void beforeWrite() throws XMLStreamException
  {
    writeLineFeed();
    if (depth > 0)
    {
      if (indentChars.length != depth)
      {
        indentChars = new char[depth];
        for (int i=0; i<depth; i++)
          indentChars[i] = indent;
      }
      // Written straight to the wrapped writer rather than through this class's writeCharacters,
      // so indentation never clears wroteEnd.
      out.writeCharacters(indentChars, 0, depth);
    }
  }
  private void beforeStartElement() throws XMLStreamException
  {
    beforeWrite();
    // Incremented after the indent is written, so a start tag sits at its parent's depth and its
    // children one space further in.
    depth++;
    wroteEnd = false;
  }
  private void afterEndElement() throws XMLStreamException
  {
    // The depth is lowered after the end tag is written; writeEndElement lowers it briefly around
    // its own beforeWrite call, so the end tag lines up with its start tag.
    depth--;
    wroteEnd = true;
  }
  String lineFeed = "\n";
  /**
   * Built from lineFeed, so lineFeed must stay declared above this field or construction would
   * fail on a null lineFeed.
   */
  private final char[] lf = lineFeed.toCharArray();
  private final int lfLength = lf.length;
  /**
   * Being protected, it can be overridden to change the line break; like the indent, it writes
   * directly to the wrapped writer.
   */
  protected void writeLineFeed() throws XMLStreamException
  {
    out.writeCharacters(lf, 0, lfLength);
  }
}
