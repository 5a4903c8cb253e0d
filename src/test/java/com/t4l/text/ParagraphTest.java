package com.t4l.text;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.prefs.PreferenceManager;

/** Pasting styled text into a text box paragraph, then typing, as the text box editor does. */
public class ParagraphTest {
  @BeforeClass
  public static void preferences() {
    // The preferences are set once, before any paragraph is built.
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
  }

  /** The pasted text's runs end where the pasted text ends, so the text after it keeps its colour. */
  @Test
  public void textAfterAPasteKeepsItsColour() {
    AttributedString text = new AttributedString("aaaabbbb");
    text.addAttribute(TextAttribute.FOREGROUND, Color.red, 0, 4);
    text.addAttribute(TextAttribute.FOREGROUND, Color.blue, 4, 8);
    AttributedString pasted = new AttributedString("xxyy");
    pasted.addAttribute(TextAttribute.FOREGROUND, Color.red, 0, 2);
    Paragraph p = new Paragraph(text);
    // After the paste the text is "aaxxyyaabbbb". The pasted "yy" has no colour and must not
    // spread past index 6.
    p.insert(new Paragraph(pasted), 2);
    p.insert(7, "z");

    AttributedCharacterIterator i = p.createAttributedString().getIterator();
    // Typing "z" at 7 lands after the red "a" at index 6, which must stay red.
    i.setIndex(6);
    assertEquals(Color.red, i.getAttribute(TextAttribute.FOREGROUND));
  }
}
