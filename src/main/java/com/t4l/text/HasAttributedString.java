/*
 * Gives access to an object's text as an AttributedString.
 */
package com.t4l.text;

import java.text.AttributedString;

public interface HasAttributedString {
  public AttributedString getAttributedString();
}
