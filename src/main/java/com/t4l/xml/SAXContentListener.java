package com.t4l.xml;

/**
 * An event listener for objects that handle XML content.
 */
public interface SAXContentListener
{
  /**
   * Called when a new XML element is started.
   */
  public void elementStarted(String key);
  /**
   * Called when an XML element is complete.
   */
  public void elementComplete(String key, String value);
}
