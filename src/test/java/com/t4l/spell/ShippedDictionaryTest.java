package com.t4l.spell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.StringWordTokenizer;
import com.t4l.Application;
import com.t4l.prefs.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ShippedDictionaryTest {
  /**
   * The word list of the content folder that ships in the repository, found as Pixie finds it
   * (its .ini's media.home), marks a misspelt word and offers the right one as the dialog lists it.
   */
  @Test
  public void shippedDictionaryMarksMisspeltWordAndSuggestsTheRightOne() {
    // The application name is set first, then preferences, then the spell checker, in the same
    // order as the application's own start.
    Application.setApplication("Pixie", "PX", "Pixie", 4); // as Pixie's main names itself
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
    SpellCheck.initialize(false);
    assertTrue(SpellCheck.isActive());

    final List<SpellCheckEvent> errors = new ArrayList<SpellCheckEvent>();
    // The listener is attached before checkSpelling, which reports each error to it while
    // checking, so the list is complete once the call returns.
    SpellCheck.getSpellChecker().addSpellCheckListener(new SpellCheckListener() {
      public void spellingError(SpellCheckEvent event) {
        errors.add(event);
      }
    });
    SpellCheck.getSpellChecker().checkSpelling(new StringWordTokenizer("Helo world"));

    // Only "Helo" is reported, so "world" has to be in the shipped list.
    assertEquals(1, errors.size());
    SpellCheckEvent e = errors.get(0);
    assertEquals("Helo", e.getInvalidWord());
    // The suggestions are checked in the form matchCapitalization gives for the capitalised
    // "Helo", which is the form the dialog lists.
    assertTrue(SpellCheck.matchCapitalization(e.getInvalidWord(), e.getSuggestions()).contains("Hello"));
  }
}
