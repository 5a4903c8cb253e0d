/*
 * Supplies the Swing attribute set in effect at a given character index.
 */
package com.t4l.text;

import javax.swing.text.AttributeSet;

public interface AttributeSetSource {
  public AttributeSet getAttributes(int index);

}
