package com.t4l.xml;

import com.t4l.UserCancelledException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX content handler that reports started elements and completed elements
 * with their trimmed text values to the registered content listeners.
 */
public class SAXContentHandler extends DefaultHandler
{
  //--------------------------------------------------------------------------
  // Fields
  //--------------------------------------------------------------------------
  String currentKey = null;
  /**
   * When true, element events are dispatched inside a lock on syncLock, so one dispatch never
   * overlaps another that also takes this lock.
   */
  private boolean blocking = false;
  private final Object syncLock = new Object();
  /**
   * Set by cancel, so a cancel made outside the SAX callbacks stops the parse at its next element.
   */
  volatile boolean cancelled = false;
  //--------------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------------
	public SAXContentHandler()
	{
    this(false);
  }
  /**
   * A content handler that reports element events to its listeners.
   * @param blocking True if event dispatch should be synchronized.
   */
  public SAXContentHandler(boolean blocking)
  {
    this.blocking = blocking;
  }
  //--------------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------------
  /**
   * Returns true if the content handler synchronizes the dispatch of element
   * events on a lock.  By default this is false.
   */
  public boolean isBlocking()
  {
    return blocking;
  }
  /**
   * Collects text across element boundaries; endElement empties it, so a parent's text before a
   * child is dropped when the child ends.
   */
  private final StringBuffer buffer = new StringBuffer();
  public void characters(char ch[], int start, int length) throws SAXException
  {
    // SAX may deliver one text run in several calls, so the pieces are appended here and only
    // trimmed once the element ends.
    buffer.append(ch, start, length);
    super.characters(ch, start, length);
  }
  public void endDocument() throws SAXException
  {
    super.endDocument();
  }
  public void endElement(String uri, String localName, String name) throws SAXException
  {
    if (cancelled)
      cancel();
    String currentValue = trimBuffer(buffer);
    buffer.delete(0, buffer.length());
    // A "key" element only records its text as the key, and listeners are not told of it; any
    // other element is reported under the recorded key, or under its own name if none.
    if (name.equals("key"))
    {
      currentKey = currentValue;
    }
    else
    {
      if (currentKey == null)
        currentKey = name;
      if (blocking)
        synchronized (syncLock)
        { elementComplete(currentKey, currentValue); }
      else
        elementComplete(currentKey, currentValue);
      // Cleared so a key from a "key" element is never carried over to a later element.
      currentKey = null;
    }
    super.endElement(uri, localName, name);
  }
  public void startDocument() throws SAXException
  {
    super.startDocument();
  }
  public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
  {
    if (cancelled)
      cancel();
    if (blocking)
      synchronized (syncLock)
      { elementStarted(name); }
    else
      elementStarted(name);
    super.startElement(uri, localName, name, attributes);
  }
  public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
  {
    // Every external entity resolves to empty text, so the parser never fetches a DTD or an
    // external resource.
    return new InputSource(new StringReader(""));
  }

  /**
   * Trim the buffer.
   */
  private String trimBuffer(StringBuffer buffer)
  {
    // Trims leading and trailing whitespace the same way String.trim does; for example "  a b \n"
    // gives "a b", and a buffer of only whitespace gives "".
    int len = buffer.length();
    int st = 0;
    int off = 0;
    while ((st < len) && Character.isWhitespace(buffer.charAt(off + st)) )
      st++;
    while ((st < len) && Character.isWhitespace(buffer.charAt(off + len - 1)) )
      len--;
    // When nothing was trimmed, the whole buffer is copied as it stands.
    return ( (st > 0) || (len < buffer.length())) ? buffer.substring(st, len) : buffer.toString();
  }
  /**
   * Cancel the content handler.
   */
  public void cancel()
  {
    // Stops the parse by throwing through the SAX callbacks; SAXParser.parse swallows this
    // exception. Called from elsewhere, the mark makes the next element callback throw instead.
    cancelled = true;
    throw new UserCancelledException();
  }
  //--------------------------------------------------------------------------
  // Support for Listening
  //--------------------------------------------------------------------------
  private final Vector listeners = new Vector();
  public void addContentListener(SAXContentListener l)
  {
    // A listener already registered is not added twice, so it gets each event only once.
    if (!listeners.contains(l))
      listeners.add(l);
  }
  public void removeContentListener(SAXContentListener l)
  {
    listeners.remove(l);
  }
  public void removeContentListeners()
  {
    listeners.removeAllElements();
  }
  protected void elementStarted(String key)
  {
    for (int i=0; i<listeners.size(); i++)
      ((SAXContentListener)listeners.get(i)).elementStarted(key);
  }
  protected void elementComplete(String key, String value)
  {
    for (int i=0; i<listeners.size(); i++)
    {
      ((SAXContentListener)listeners.get(i)).elementComplete(key, value);
    }
  }
  //--------------------------------------------------------------------------
  // Sub-Classes
  //--------------------------------------------------------------------------
  public static class Searching extends SAXContentHandler
  {
    String findKey;
    String foundValue;
    public Searching(String findKey)
    {
      // Built in blocking mode, so every dispatch runs under the lock.
      super(true);
      this.findKey = findKey;
    }
    protected void elementComplete(String key, String value)
    {
      // Replaces the listener dispatch, so listeners added to a Searching handler never receive
      // elementComplete.
      if (key.equals(findKey))
      {
        foundValue = value;
        // Stops at the first match, leaving foundValue set to that element's text.
        cancel();
      }
    }
  }
}
