/*
 * Declares objects whose text styling can be edited either as a whole Font or through separate
 * name, size and style flags. It also covers reading or replacing styling as a Swing AttributeSet,
 * and an integer alignment.
 */
package com.t4l.text;

import java.awt.Font;

import javax.swing.text.AttributeSet;

public interface HasText {
  public void setFont(Font font);

  public Font getFont();

  public void setFontName(String fontName);

  public void setFontSize(float fontSize);

  public void setFontBold(boolean bold);

  public void setFontItalic(boolean italic);

  public void setFontUnderline(boolean underline);

  public void setFontSubscript(boolean subscript);

  public void setFontSuperscript(boolean superscript);

  public void setFontStrikeThrough(boolean strikeThrough);

  public boolean isFontUnderline(boolean underline);

  public boolean isFontStrikeThrough();

  public boolean isFontSubscript();

  public boolean isFontSuperscript();

  /**
   * This takes a whole attribute set, while the font setters each change one property.
   */
  public void setAttributes(AttributeSet a);

  AttributeSet getAttributes();

  public int getAlignment();

  public void setAlignment(int alignment);

}
