package com.swabunga.spell.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.language.DoubleMetaphone;

/**
 * Replacement for the Jazzy spell checker's SpellDictionaryASpell: a dictionary that files its
 * words under their phonetic codes (commons-codec's Double Metaphone), so that a misspelt word
 * finds the words that sound like it. Subclasses keep the words of each code.
 *
 * The cost of a suggestion is its edit distance from the misspelt word: COST_EDIT for each
 * letter put in, taken out or changed, COST_SWAP for two neighbouring letters swapped and
 * COST_CASE for a letter that differs only in case.
 */
public abstract class SpellDictionaryASpell implements SpellDictionary {
    public static final int COST_EDIT = 100;
    /**
     * A swap costs less than the two changes it replaces (200), and a case change far less than
     * any edit.
     */
    public static final int COST_SWAP = 90;
    public static final int COST_CASE = 10;

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";

    private final DoubleMetaphone phonetic = new DoubleMetaphone();

    /**
     * @param phonetic a file of phonetic rules; only null, for the built-in Double Metaphone codes,
     *            is taken
     */
    public SpellDictionaryASpell(File phonetic) {
        if (phonetic != null)
            throw new IllegalArgumentException("Phonetic rule files are not read: " + phonetic);
    }

    /** The words filed under a phonetic code; never null. */
    public abstract List getWords(String code);

    /** The phonetic code a word is filed under. */
    public String getCode(String word) {
        String code = phonetic.doubleMetaphone(word);
        // A word with no code is filed under the empty code rather than null, so map keys and
        // lookups never see null.
        return code == null ? "" : code;
    }

    /** Whether the dictionary holds the word, or its lower-case form when it is capitalized. */
    public boolean isCorrect(String word) {
        List words = getWords(getCode(word));
        if (words.contains(word))
            return true;
        String lower = word.toLowerCase();
        // Only a word that changes when lowered is looked up twice.
        return !lower.equals(word) && words.contains(lower);
    }

    public List getSuggestions(String word, int threshold, List l) {
        return getSuggestions(word, threshold, null, l);
    }

    /**
     * Adds to l, nearest first, a Word for each word of the dictionary that is at most threshold
     * away from the given one. The candidates are the words filed under the word's phonetic code,
     * under the codes of the words one edit away from it, and under the codes one edit away from
     * its code.
     *
     * @param matrix a work area for the edit distances, used when it is large enough, or null
     */
    public List getSuggestions(String word, int threshold, int[][] matrix, List l) {
        // Insertion order keeps the word's own code first, and each code is looked up only once
        // however many edits produce it.
        Set<String> codes = new LinkedHashSet<String>();
        String code = getCode(word);
        codes.add(code);
        String lower = word.toLowerCase();
        // These edits use lower-case letters only; their codes are added, not the edited strings
        // themselves.
        for (String v : edits(lower, LETTERS))
            codes.add(getCode(v));
        // Codes one edit away are added as they are; one that no word has gives an empty list from
        // getWords.
        for (String v : edits(code, "AFHJKLMNPRSTX0"))
            codes.add(v);

        List<Word> found = new ArrayList<Word>();
        Set<String> seen = new HashSet<String>();
        for (String c : codes) {
            for (Object o : getWords(c)) {
                String candidate = (String) o;
                // A word filed under several of the codes is measured and added once.
                if (!seen.add(candidate))
                    continue;
                // Measured against the word as given, so a letter differing only in case costs
                // COST_CASE.
                int cost = editDistance(word, candidate, matrix);
                if (cost <= threshold)
                    found.add(new Word(candidate, cost));
            }
        }
        Collections.sort(found, new Comparator<Word>() {
            public int compare(Word a, Word b) {
                // Costs are non-negative, so the difference can't overflow; the sort is stable, so
                // equal costs keep the order found, own code first.
                return a.getCost() - b.getCost();
            }
        });
        // Earlier entries of l stay ahead of the new ones; only the new ones are sorted.
        l.addAll(found);
        return l;
    }

    /** The strings one edit (a letter taken out, swapped, changed or put in) away from s. */
    private static List<String> edits(String s, String alphabet) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < s.length(); i++) {
            // For length n and k letters: n removals, n - 1 swaps, n * k changes and (n + 1) * k
            // insertions; "cat" with 26 letters gives 3 + 2 + 78 + 104 = 187 strings, repeats and
            // "cat" itself included.
            r.add(s.substring(0, i) + s.substring(i + 1));
            if (i + 1 < s.length())
                r.add(s.substring(0, i) + s.charAt(i + 1) + s.charAt(i) + s.substring(i + 2));
            for (int k = 0; k < alphabet.length(); k++)
                r.add(s.substring(0, i) + alphabet.charAt(k) + s.substring(i + 1));
        }
        for (int i = 0; i <= s.length(); i++)
            for (int k = 0; k < alphabet.length(); k++)
                r.add(s.substring(0, i) + alphabet.charAt(k) + s.substring(i));
        return r;
    }

    /** The cost of turning a into b, with the costs given at the top of this class. */
    static int editDistance(String a, String b, int[][] matrix) {
        int n = a.length(), m = b.length();
        // Only the row count and the length of matrix[0] are checked; otherwise a fresh (n + 1) x
        // (m + 1) table is made.
        int[][] d = matrix != null && matrix.length > n && matrix[0].length > m ? matrix : new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++)
            d[i][0] = i * COST_EDIT;
        for (int j = 0; j <= m; j++)
            d[0][j] = j * COST_EDIT;
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                char x = a.charAt(i - 1), y = b.charAt(j - 1);
                int change = x == y ? 0
                        : Character.toLowerCase(x) == Character.toLowerCase(y) ? COST_CASE : COST_EDIT;
                // Change (or keep) the letter, take a letter out of a, or put one in.
                int best = Math.min(d[i - 1][j - 1] + change, Math.min(d[i - 1][j], d[i][j - 1]) + COST_EDIT);
                // x != y keeps a pair like "aa" from counting as a swap of equal letters.
                if (i > 1 && j > 1 && x == b.charAt(j - 2) && a.charAt(i - 2) == y && x != y)
                    best = Math.min(best, d[i - 2][j - 2] + COST_SWAP);
                d[i][j] = best;
            }
        }
        // "Teh" to "the" costs 100: 10 for T to t and 90 for swapping "eh", within the default
        // threshold of 200.
        return d[n][m];
    }
}
