/*
 * Builds StAX readers and writers from two shared factories that are created on first use and then
 * reused. Input from a stream, file or URL is decoded as UTF-8 and wrapped in a
 * FilterEmbeddedXMLReader before the input factory sees it, and a caller's own Reader gets the
 * same wrapper. The input factory is set not to replace entity references, load external entities,
 * coalesce text or support DTDs. Stream writers come back wrapped in StaxIndentingStreamWriter,
 * while event writers are returned as the output factory makes them.
 */
package com.t4l.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLOutputFactory2;

/**
 * A factory class for creating Stax-related objects from factories
 * configured for speed and robustness.
 */
public class StaxFactory
{
  //--------------------------------------------------------------------------
  // Private Static Fields
  //--------------------------------------------------------------------------
  private static XMLInputFactory2 _inputFactory;
  private static XMLOutputFactory2 _outputFactory;
  //--------------------------------------------------------------------------
  // Public Static Creating
  //--------------------------------------------------------------------------
  /**
   * Get a reader for the specified input stream.
   */
  private static Reader getReader(InputStream in)
  {
    try
    {
      // The bytes are decoded as UTF-8 whatever encoding the XML declaration names, and the filter
      // then sits between the decoded characters and the parser.
      Reader reader = new InputStreamReader(in, "UTF-8");
      reader = new FilterEmbeddedXMLReader(reader);
      return reader;
    }
    catch (UnsupportedEncodingException e)
    { RuntimeException e2 = new RuntimeException(); e2.initCause(e); throw e2; }
  }
  /**
   * Get a reader for the specified file.
   */
  private static Reader getReader(File file)
  {
    try
    {
      // The stream opened here is owned by the returned reader, and a missing or unreadable file
      // surfaces as a RuntimeException whose cause is the FileNotFoundException.
      InputStream in = new FileInputStream(file);
      return getReader(in);
    }
    catch (FileNotFoundException e)
    { RuntimeException e2 = new RuntimeException(); e2.initCause(e); throw e2; }
  }
  /**
   * Get a reader for the specified URL.
   */
  private static Reader getReader(URL url)
  {
    try
    {
      // An IOException from opening the URL is rethrown unchecked with it as the cause, so the
      // public URL overloads declare only XMLStreamException.
      InputStream in = url.openStream();
      return getReader(in);
    }
    catch (IOException e)
    { RuntimeException e2 = new RuntimeException(); e2.initCause(e); throw e2; }
  }
  public static XMLEventReader getEventReader(InputStream in) throws XMLStreamException
  {
    Reader reader = getReader(in);
    return getInputFactory().createXMLEventReader(reader);
  }
  public static XMLEventReader getEventReader(Reader reader) throws XMLStreamException
  {
    // The caller's reader is used as given, with no UTF-8 decoding step, but it still passes
    // through the same filter as the stream, file and URL paths.
    reader = new FilterEmbeddedXMLReader(reader);
    return getInputFactory().createXMLEventReader(reader);
  }
  public static XMLEventReader getEventReader(URL url) throws XMLStreamException
  {
    Reader reader = getReader(url);
    return getInputFactory().createXMLEventReader(reader);
  }
  public static XMLEventReader getEventReader(File file) throws XMLStreamException
  {
    Reader reader = getReader(file);
    return getInputFactory().createXMLEventReader(reader);
  }
  public static XMLStreamReader getStreamReader(URL url) throws XMLStreamException
  {
    Reader reader = getReader(url);
    return getInputFactory().createXMLStreamReader(reader);
  }
  public static XMLStreamReader getStreamReader(Reader r) throws XMLStreamException
  {
    r = new FilterEmbeddedXMLReader(r);
    return getInputFactory().createXMLStreamReader(r);
  }
  public static XMLStreamReader getStreamReader(File file) throws XMLStreamException
  {
    Reader reader = getReader(file);
    return getInputFactory().createXMLStreamReader(reader);
  }
  public static XMLEventWriter getEventWriter(Writer writer, String encoding) throws XMLStreamException
  {
    return getOutputFactory().createXMLEventWriter(writer, encoding);
  }
  public static XMLEventWriter getEventWriter(XMLStreamWriter streamWriter) throws XMLStreamException
  {
    return getOutputFactory().createXMLEventWriter(streamWriter);
  }
  public static XMLStreamWriter getStreamWriter(Writer writer, String encoding) throws XMLStreamException
  {
    // Only this writer path adds indentation; the event writer overloads hand back the factory's
    // writer unwrapped.
    return new StaxIndentingStreamWriter(getOutputFactory().createXMLStreamWriter(writer, encoding));
  }
  //--------------------------------------------------------------------------
  // Private Static Factories
  //--------------------------------------------------------------------------
  private static XMLInputFactory2 getInputFactory()
  {
    // Created on the first call and reused by every later call, so the properties below are set
    // once.
    if (_inputFactory != null) return _inputFactory;
    // The cast needs newInstance to find a Stax2 implementation; any other StAX provider fails
    // here with a ClassCastException.
    _inputFactory = (XMLInputFactory2)XMLInputFactory.newInstance();
    _inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
    _inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    // With coalescing off, one run of text may be reported as several character events.
    _inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
    _inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    _inputFactory.configureForSpeed();
    // Set after configureForSpeed so that call cannot change the location setting back.
    _inputFactory.setProperty("org.codehaus.stax2.preserveLocation", Boolean.TRUE);
    return _inputFactory;
  }
  private static XMLOutputFactory2 getOutputFactory()
  {
    if (_outputFactory != null) return _outputFactory;
    _outputFactory = (XMLOutputFactory2)XMLOutputFactory.newInstance();
    // Built once and shared like the input factory, with configureForRobustness applied before any
    // writer is created from it.
    _outputFactory.configureForRobustness();
    return _outputFactory;
  }
}
