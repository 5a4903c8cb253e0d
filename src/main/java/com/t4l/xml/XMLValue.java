package com.t4l.xml;

/**
 * A run of text among the children of an XMLTag.
 */
public class XMLValue {
	private final String value;

	public XMLValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Returns the text unchanged, so printing a value prints its text.
		return value;
	}
}
