/*
 * Collects the results of a spellcheck run: counts of ignored, fixed and unfixed words, a count of
 * unavailable text boxes, and a status code. Every increment method refuses negative amounts, so
 * the counts never decrease. addValues adds another summary's counts into this one, leaving the
 * status unchanged.
 */
package com.t4l.spell;

import com.t4l.reflect.Reflection;

public class SpellCheckSummary {
	public static final int STATUS_FINISHED = 0;
	public static final int STATUS_CANCELED = 1;
	public static final int STATUS_IN_PROGRESS = 2;
	public static final int STATUS_INACTIVE = 3;
	
	private int ignoredWords = 0;
	private int fixedWords = 0;
	private int unfixedWords = 0;
	/**
	 * A new summary starts in progress.
	 */
	private int status = STATUS_IN_PROGRESS;
	private int textBoxesNotAvailable=0;
	
	public void setStatus(int newStatus) {
		// Only FINISHED, CANCELED and IN_PROGRESS are accepted; STATUS_INACTIVE and any other
		// value throw.
		if (newStatus!=SpellCheckSummary.STATUS_FINISHED && newStatus!=SpellCheckSummary.STATUS_CANCELED && newStatus!=SpellCheckSummary.STATUS_IN_PROGRESS) {
			throw new IllegalArgumentException("status = " + newStatus);
		}
		if (status==newStatus) return;
		status=newStatus;
	}
	
	public int getTextBoxesNotAvailable() {
		return textBoxesNotAvailable;
	}
	
	/**
	 * Adds the other summary's four counts to this one's; neither summary's status changes.
	 */
	public void addValues(SpellCheckSummary summary) {
		incrementFixedWords(summary.getFixedWords());
		incrementUnfixedWords(summary.getUnfixedWords());
		incrementIgnoredWords(summary.getIgnoredWords());
		incrementTextBoxesNotAvailable(summary.getTextBoxesNotAvailable());
	}
	
	public String toString() {
		return "SpellCheckSummary[ " + 
				"status = " +toString(getStatus()) + " " +
				"ignoredWords = " + ignoredWords + ", " +
				"fixedWords = " + fixedWords + ", " +
				"unfixedWords = " + unfixedWords + ", " +
				"textBoxesNotAvailable = " + textBoxesNotAvailable +
				" ]";
	}
	
	private String toString(int status) {
		// Passes the class and the boxed status code to Reflection.nameStaticField to get the text
		// shown after "status =".
		return Reflection.nameStaticField(SpellCheckSummary.class, new Integer(status));
	}
	
	public int getStatus() {
		return status;
	}
	
	public int getIgnoredWords() {
		return ignoredWords;
	}
	
	public int getFixedWords() {
		return fixedWords;
	}
	
	public int getUnfixedWords() {
		return unfixedWords;
	}
	
	public void incrementIgnoredWords() {
		incrementIgnoredWords(1);		
	}
	
	public void incrementIgnoredWords(int i) {
		if (i<0) throw new IllegalArgumentException();
		ignoredWords+=i;
	}
	
	public void incrementFixedWords() {
		incrementFixedWords(1);
	}
	
	public void incrementFixedWords(int i) {
		if (i<0) throw new IllegalArgumentException();
		fixedWords+=i;
	}
	
	public void incrementUnfixedWords() {
		incrementUnfixedWords(1);
	}
	
	public void incrementUnfixedWords(int i) {
		if (i<0) throw new IllegalArgumentException();
		unfixedWords+=i;
	}

	public void incrementTextBoxesNotAvailable(int i) {
		if (i<0) throw new IllegalArgumentException();
		textBoxesNotAvailable+=i;
	}
}
