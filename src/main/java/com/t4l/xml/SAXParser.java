package com.t4l.xml;

import com.t4l.UserCancelledException;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A SAX XML parsing engine.
 */
public class SAXParser
{
  //--------------------------------------------------------------------------
  // Fields
  //--------------------------------------------------------------------------
  org.xml.sax.XMLReader parser;
  InputStream inputStream;
  SAXContentHandler contentHandler;
  //--------------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------------
	public SAXParser(InputStream inputStream, SAXContentHandler contentHandler)
  {
    // With a null handler a default non-blocking one is used, so the listener methods never see a
    // null handler.
    if (contentHandler!=null)
      this.contentHandler = contentHandler;
    else
      this.contentHandler = new SAXContentHandler();
    this.inputStream = inputStream;
  }
  //--------------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------------
  /**
   * Assigns the contentHandler.
   */
  public void setContentHandler(SAXContentHandler contentHandler)
  {
    this.contentHandler = contentHandler;
  }
  public void addContentListener(SAXContentListener l)
  {
    contentHandler.addContentListener(l);
  }
  public void removeContentListener(SAXContentListener l)
  {
    contentHandler.removeContentListener(l);
  }
  public void removeContentListeners()
  {
    contentHandler.removeContentListeners();
  }
  /**
   * Starts a parsing thread.
   */
  public void parse() throws Exception
  {
    // With no argument the parse runs on a background thread and returns at once.
    parse(true);
  }
  /**
   * Parses the input stream.
   * @param threaded True if the parse should run in its own thread
   * (i.e. you want to get control of the thread back immediately), false
   * if you do not want a thread.
   */
  public void parse(boolean threaded) throws Exception
  {
    // A new reader is made on every call, so a change of handler made by setContentHandler takes
    // effect on the next parse.
    final org.xml.sax.XMLReader parser = XMLReaderFactory.createXMLReader();
    parser.setDTDHandler(contentHandler);
    parser.setContentHandler(contentHandler);
    // The handler is also the entity resolver, so external entities read as empty text.
    parser.setEntityResolver(contentHandler);
    // A cancel of an earlier parse must not stop this one.
    contentHandler.cancelled = false;

    if (threaded)
    { // Parse in a thread
      Runnable r = new Runnable()
      {
        public void run()
        {
          try
          {
            parser.parse(new InputSource(inputStream));
          }
          catch (UserCancelledException e) { } // Ignore
          catch (Exception e) { e.printStackTrace(); }
        }
      };
      Thread t = new Thread(r, "XML Parser");
      t.start();
    }
    else
    { // Parse in this, the current thread
      try
      {
        parser.parse(new InputSource(inputStream));
      }
      catch (UserCancelledException e) { } // Ignore
    }
  }
  /**
   * Cancel the parse operation.
   */
  public void cancel()
  {
    try
    {
      // Handler.cancel always throws, so it is caught at once; the handler stays cancelled, so a
      // parse running on another thread stops at its next element.
      contentHandler.cancel();
    }
    catch (UserCancelledException e) { }
  }
}
