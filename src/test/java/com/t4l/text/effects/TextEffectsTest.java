package com.t4l.text.effects;

import static org.junit.Assert.assertEquals;

import java.awt.font.TextLayout;
import java.text.AttributedString;

import org.junit.Test;

/** The spin and sci-fi text effects lay out a text box's text in lines of the box's width. */
public class TextEffectsTest {
  /** A word wider than the box is broken over lines, and the words after it are still laid out. */
  @Test
  public void aLongWordKeepsTheRestOfTheText() {
    String text = "Supercalifragilistic word";
    // 30 is narrower than the long word, so that word has to be broken over lines.
    TextLayout[] lines = TextEffects.getLayouts(null, new AttributedString(text), 30f);
    int characters = 0;
    for (TextLayout line : lines) {
      characters += line.getCharacterCount();
    }
    // Every character is laid out exactly once, so the counts add up to the text's length.
    assertEquals(text.length(), characters);
  }
}
