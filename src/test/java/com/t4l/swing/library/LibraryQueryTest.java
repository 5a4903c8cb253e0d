package com.t4l.swing.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LibraryQueryTest {
	/** A search for two words, widened with singular and plural forms, keeps each form a term of its own. */
	@Test
	public void pluralFormsOfSeveralWordsAreSeparateTerms() {
		LibraryQuery lq = new LibraryQuery("cats OR dogs", null);
		lq.setExactMatchesOnly(true); // as the main application's library searches
		lq.setUsePlurizationCombinations(true);
		// Each form is its own OR term: the words as typed first, then their other forms.
		assertEquals("cats OR dogs OR cat OR dog", lq.getQuery());
	}
}
