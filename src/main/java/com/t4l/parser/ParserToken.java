/*
 * Holds one expression token. The first constructor takes an explicit type, while the String
 * constructor works out the type itself: it tries int parsing first, then double, and otherwise
 * falls back to ID. Whichever numeric field does not apply is left at -1.
 */
package com.t4l.parser;

/**
 * An expression token
 */
public class ParserToken {
	public static final int OPERATOR = 0;
	public static final int PUNCTUATION = 1;
	public static final int INTEGER = 2;
	public static final int NUMBER = 3;
	public static final int ID = 4;

	public final int type;
	public final String token;
	public final int intValue;
	public final double doubleValue;

	public ParserToken(int type, String token) {
		this.type = type;
		this.token = token;
		intValue = -1;
		doubleValue = -1;
	}

	public String toString() {
		return token;
	}

	/**
	 * "12" becomes INTEGER with intValue 12; "1.5" fails int parsing and becomes NUMBER 1.5; "x"
	 * fails both and becomes ID.
	 */
	public ParserToken(String token) {
		this.token = token;
		boolean foundInt = false;
		boolean foundDouble = false;
		int i = 0;
		double d = 0;
		try {
			i = Integer.parseInt(token);
			foundInt = true;
		} catch (NumberFormatException e) {
		}
		try {
			d = Double.parseDouble(token);
			foundDouble = true;
		} catch (NumberFormatException e) {
		}
		if (foundInt) {
			intValue = i;
			doubleValue = -1;
			type = INTEGER;
		} else if (foundDouble) {
			doubleValue = d;
			intValue = -1;
			type = NUMBER;
		} else {
			doubleValue = -1;
			intValue = -1;
			type = ID;
		}

	}

}
