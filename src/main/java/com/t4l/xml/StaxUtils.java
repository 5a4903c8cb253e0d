package com.t4l.xml;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.BetterFile;
import com.t4l.reflect.Reflection;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class StaxUtils
{
  /**
   * Create a document reader for a given resource.  The resource to search
   * for can be any of the following types:
   * Can be a path, such as 'c:\foo\bar.xml'.  If a readable file with that
   * path exists, a reader to that file is returned.
   * Can be a URL, such as 'http://server.example/resource.xml'.  In this case
   * a reader to that URL is returned.
   * Can be the XML itself, such as '<?xml version="1.0"...'.  In this case
   * a reader to the XML text is returned.
   * Can be the name of an XML resource in the given resources table.
   *
   * @param source The declaration to look up.
   * @param resources A collection of name-value pairs (possibly null).
   */
  public static StaxDocumentReader createReaderFromResource(String source, Hashtable resources)
  {
    // Get the XML as a string or the URL as a URL object
    Object src = null;
    // Checked in this order: a resources table entry first, then literal XML, then an http or https URL,
    // then a file path.
    if (resources != null && resources.containsKey(source))
      src = resources.get(source);
    else if (source.startsWith("<?xml"))
      src = source;
    else if (source.startsWith("http://") || source.startsWith("https://"))
    {
      // A malformed URL is only reported, so the result is null.
      try { src = new URL(source); }
      catch (MalformedURLException e) { ErrorManager.println(e); }
    }
    else
    {
      File f = new BetterFile(source);
      if (f.exists() && f.canRead())
        src = f;
    }

    StaxDocumentReader docReader = null;
    try
    {
      if (src instanceof String)
        docReader = new StaxDocumentReader(new StringReader((String)src));
      else if (src instanceof URL)
        docReader = new StaxDocumentReader((URL)src);
      else if (src instanceof File)
        docReader = new StaxDocumentReader((File)src);
    }
    catch (XMLStreamException e) { ErrorManager.println(e); }
    // Null when the source matches nothing, when the file cannot be read, or when the reader
    // cannot be built.
    return docReader;
  }
  /**
   * Write a DOM node to a Stax output stream.
   * @param writer The stream to write to.
   * @param node The node to write.
   * @throws XMLStreamException Thrown on stream error.
   */
  public static void writeNode(XMLStreamWriter writer, org.w3c.dom.Node node) throws XMLStreamException
  {
    String name = node.getNodeName();
    writer.writeStartElement(name);

    // Attributes
    NamedNodeMap attrs = node.getAttributes();
    // Only element nodes are passed here, whose attributes are never null; any other node type
    // would fail at this line.
    int l = attrs.getLength();
    for (int i=0; i<l; i++)
    {
      org.w3c.dom.Node a = attrs.item(i);
      // Attributes are written by their qualified name only, with no namespace given to the
      // writer.
      writer.writeAttribute(a.getNodeName(), a.getTextContent());
    }

    // Children
    if (node.hasChildNodes())
    {
      NodeList children = node.getChildNodes();
      int cl = children.getLength();
      for (int i=0; i<cl; i++)
      {
        org.w3c.dom.Node n = children.item(i);
        short type = n.getNodeType();
        if (type == org.w3c.dom.Node.ELEMENT_NODE)
          writeNode(writer, children.item(i));
        else if (type==org.w3c.dom.Node.TEXT_NODE)
        {
          String text = children.item(i).getTextContent();
          // Text made only of whitespace is skipped, since the indenting writer puts in its own
          // line breaks.
          if (text.trim().length() > 0)
            writer.writeCharacters(text);
        }
        else
        {
          String text = "Unsupported node type.  (" + Reflection.nameStaticField(org.w3c.dom.Node.class, new Short(n.getNodeType()));
          // Comments, CDATA and other node types stop the write with an exception when debugging,
          // and are otherwise reported and skipped.
          if (Debugger.isDebugging())
            throw new RuntimeException(text);
          else
            System.err.println(text);
        }
      }
    }
    writer.writeEndElement();
  }
}
