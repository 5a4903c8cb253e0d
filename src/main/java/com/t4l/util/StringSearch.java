package com.t4l.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Weighs how well search terms match text. A weight of 0 is an exact match, a positive weight a
 * partial one (lower is better: it counts the characters the match leaves over), and a negative
 * weight no match at all.
 */
public class StringSearch {
	/**
	 * Any negative weight means no match; best() and getBestMatches() rely only on the sign.
	 */
	private static final int NO_MATCH = -1;

	/** Query terms are separated by white space or by " OR ". */
	private static String[] splitQuery(String query) {
		// Example: "serif OR sans bold" gives ["serif", "sans", "bold"]. An empty or all-space
		// query gives no terms. " OR " is case-sensitive, so a lowercase "or" stays a term.
		List<String> terms = new ArrayList<String>();
		for (String part : query.split(" OR ")) {
			StringTokenizer st = new StringTokenizer(part);
			while (st.hasMoreTokens()) terms.add(st.nextToken());
		}
		return terms.toArray(new String[terms.size()]);
	}

	/** The words of text: its runs of letters and digits. */
	private static List<String> subWords(String text) {
		List<String> words = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		// The loop runs one step past the end, where a space is read, so the last word is still
		// added. Example: "Comic Sans MS" gives ["Comic", "Sans", "MS"].
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ' ';
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else if (sb.length() > 0) {
				words.add(sb.toString());
				sb.setLength(0);
			}
		}
		return words;
	}

	/**
	 * The weight of one term against one text: 0 when they are equal, the number of characters
	 * left over when one contains the other, else -1.
	 */
	private static int weigh(String term, String text, boolean ignoreCase, boolean ignoreWhitespace) {
		if (term == null || text == null) return NO_MATCH;
		// Spaces go before case is folded and before the empty-term check, so a term of only
		// spaces never matches.
		if (ignoreWhitespace) {
			term = term.replaceAll("\\s+", "");
			text = text.replaceAll("\\s+", "");
		}
		if (ignoreCase) {
			term = term.toLowerCase();
			text = text.toLowerCase();
		}
		if (term.length() == 0) return NO_MATCH;
		if (text.equals(term)) return 0;
		// Example: "sans" in "comicsans" weighs 9 - 4 = 5.
		if (text.indexOf(term) != -1) return text.length() - term.length();
		// The length check keeps an empty text, which every term contains, from counting as a
		// partial match.
		if (text.length() > 0 && term.indexOf(text) != -1) return term.length() - text.length();
		return NO_MATCH;
	}

	/**
	 * The lower of two weights, a negative one counting as absent; two negatives give b.
	 */
	private static int best(int a, int b) {
		if (a < 0) return b;
		if (b < 0) return a;
		return Math.min(a, b);
	}

	public static int weightedSearch(String query, String text, boolean ignoreCase) {
		return weightedSearch(query, text, ignoreCase, false);
	}

	/**
	 * @param ignoreWhitespace whether spaces count, so that "Comic Sans" meets "ComicSans".
	 */
	public static int weightedSearch(String query, String text, boolean ignoreCase, boolean ignoreWhitespace) {
		return weigh(query, text, ignoreCase, ignoreWhitespace);
	}

	/**
	 * @return the best weight of any query term against any of the words.
	 */
	public static int weightedSearch(String query, String[] words, boolean ignoreCase) {
		if (query == null || words == null) return NO_MATCH;
		int weight = NO_MATCH;
		String[] terms = splitQuery(query);
		for (String word : words) {
			// The whole query is weighed as well as each term, so a query with spaces can still
			// match a word equal to it.
			weight = best(weight, weigh(query, word, ignoreCase, false));
			for (String term : terms) {
				weight = best(weight, weigh(term, word, ignoreCase, false));
			}
		}
		return weight;
	}

	/**
	 * Weighs each term against the text and against each word in it.
	 * 
	 * @return the best weight found.
	 */
	public static int weightedSearchPlusSubWords(String[] terms, String text, boolean ignoreCase) {
		if (terms == null || text == null) return NO_MATCH;
		List<String> candidates = subWords(text);
		// The whole text is weighed too, so a term with spaces can match it.
		candidates.add(0, text);
		return weighAll(terms, candidates, ignoreCase);
	}

	public static int weightedSearchPlusSubWords(String[] terms, Vector<String> texts, boolean ignoreCase) {
		if (terms == null || texts == null) return NO_MATCH;
		List<String> candidates = new ArrayList<String>();
		for (String text : texts) {
			// A null text is skipped rather than ending the search.
			if (text == null) continue;
			candidates.add(text);
			candidates.addAll(subWords(text));
		}
		return weighAll(terms, candidates, ignoreCase);
	}

	private static int weighAll(String[] terms, Collection<String> candidates, boolean ignoreCase) {
		int weight = NO_MATCH;
		for (String term : terms) {
			if (term == null) continue;
			// A term of only spaces trims to empty and never matches.
			term = term.trim();
			for (String c : candidates) {
				weight = best(weight, weigh(term, c, ignoreCase, false));
			}
		}
		return weight;
	}

	/**
	 * @return whether any term of the query is found in the text.
	 */
	public static boolean search(String query, String text, boolean ignoreCase) {
		if (query == null || text == null) return false;
		String t = ignoreCase ? text.toLowerCase() : text;
		for (String term : splitQuery(query)) {
			// Any substring counts here; no weight is worked out.
			if (t.indexOf(ignoreCase ? term.toLowerCase() : term) != -1) return true;
		}
		return false;
	}

	/**
	 * Searches each piece of the text between the delimiter characters.
	 */
	public static boolean search(String query, String text, String delimiters, boolean ignoreCase) {
		if (text == null) return false;
		StringTokenizer st = new StringTokenizer(text, delimiters);
		while (st.hasMoreTokens()) {
			// Pieces are trimmed, so spaces around delimiters don't affect the match. A null query
			// finds nothing.
			if (search(query, st.nextToken().trim(), ignoreCase)) return true;
		}
		return false;
	}

	/**
	 * Groups the candidates that match a word of the index by their best weight, best first.
	 * Groups are added whole until maxNumber candidates are reached, so the result may hold more.
	 */
	public static Map<Integer, ArrayList<String>> getBestMatches(List<String> candidates, Vector<String> index, int maxNumber) {
		TreeMap<Integer, ArrayList<String>> byWeight = new TreeMap<Integer, ArrayList<String>>();
		for (String candidate : candidates) {
			int weight = NO_MATCH;
			for (String word : index) {
				weight = best(weight, weigh(candidate, word, true, false));
			}
			// Candidates matching no word go in no group.
			if (weight < 0) continue;
			ArrayList<String> group = byWeight.get(weight);
			if (group == null) {
				group = new ArrayList<String>();
				byWeight.put(weight, group);
			}
			group.add(candidate);
		}
		TreeMap<Integer, ArrayList<String>> result = new TreeMap<Integer, ArrayList<String>>();
		int count = 0;
		for (Map.Entry<Integer, ArrayList<String>> e : byWeight.entrySet()) {
			// The count is checked before a group is added: with maxNumber 2 and groups of 1 and
			// 3, all 4 come back. A maxNumber of 0 or less gives an empty map.
			if (count >= maxNumber) break;
			result.put(e.getKey(), e.getValue());
			count += e.getValue().size();
		}
		return result;
	}
}
