/*
 * Builds a spell checker over a small in-memory word list and runs a sentence through it. A
 * listener gathers the events, and the test checks that the one unknown word is reported at its
 * offset, with the intended word as the first suggestion.
 */
package com.t4l.spell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SpellCheckEngineTest {
  /** A misspelt word of a text box is found at its place, with the right word among the suggestions. */
  @Test
  public void findsMisspeltWordWithSuggestion() throws IOException {
    MySpellDictionaryHashMap dict = new MySpellDictionaryHashMap(
        new StringReader("The\nthe\ncat\nsat\non\nmat\npicture\nof\na\n"));
    SpellChecker checker = new SpellChecker(dict);
    final List<SpellCheckEvent> errors = new ArrayList<SpellCheckEvent>();
    // Events are gathered during checkSpelling itself, so the assertions can read the list as soon
    // as it returns.
    checker.addSpellCheckListener(new SpellCheckListener() {
      public void spellingError(SpellCheckEvent event) {
        errors.add(event);
      }
    });
    String text = "The cat sat on a picter of the mat.";
    checker.checkSpelling(new StringWordTokenizer(text));

    assertEquals(1, errors.size());
    SpellCheckEvent e = errors.get(0);
    assertEquals("picter", e.getInvalidWord());
    // The offset counts from the start of the text: "picter" begins at 17.
    assertEquals(text.indexOf("picter"), e.getWordContextPosition());
    assertEquals("picture", ((Word) e.getSuggestions().get(0)).getWord());
    assertTrue(dict.getDictionary().size() > 0);
  }
}
