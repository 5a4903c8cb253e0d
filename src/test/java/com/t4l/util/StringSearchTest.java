package com.t4l.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringSearchTest {
  /** The library keeps weight 0 for exact matches, any other weight of 0 or more for partial ones. */
  @Test
  public void weighsExactPartialAndMissingMatches() {
    // With true as passed, case is ignored and this is an exact match.
    assertEquals(0, StringSearch.weightedSearch("Arial", "arial", true));
    assertTrue(StringSearch.weightedSearch("Arial", "Arial Black", true) > 0);
    // A miss gives a negative weight.
    assertTrue(StringSearch.weightedSearch("Verdana", "Arial", true) < 0);
    // A search word equal to a sub-word of the file name is an exact match.
    assertEquals(0, StringSearch.weightedSearchPlusSubWords(new String[] { "dog" }, "big_dog.png", true));
  }
}
