package com.t4l.spell;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Its own class, so that its JVM reads the configuration under no application's name. */
public class SimpleSpellCheckTest {
  /**
   * A tool with no application name, started as SimpleSpellCheck's main starts, finds the shipped
   * dictionary through the media folder its .ini names, with no setting given.
   */
  @Test
  public void findsTheShippedDictionaryWithNoApplicationName() {
    SpellCheck.initialize(false);
    assertTrue(SpellCheck.isActive());
    // A correctly spelt word gives null, not an empty array.
    assertNull(SimpleSpellCheck.checkSpelling("tobacco", null));
    String[] suggestions = SimpleSpellCheck.checkSpelling("tobako", null);
    // The suggestions are the failure message, so a miss shows what was offered.
    assertTrue(Arrays.toString(suggestions), Arrays.asList(suggestions).contains("Tobacco"));
  }
}
