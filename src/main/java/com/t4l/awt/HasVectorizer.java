/*
 * Declares getting and setting the Vectorizer that an object holds.
 */
package com.t4l.awt;

public interface HasVectorizer {
	public Vectorizer getVectorizer();

	public void setVectorizer(Vectorizer v);
}
