package com.t4l.parser;

/**
 * A very simple exception class for parser errors
 */
public class ParserException extends Exception {
	/**
	 * Carries only a message; nothing else about the failure is kept.
	 */
	public ParserException(String message) {
		super(message);
	}
	/**
	 * Leaves the message null.
	 */
	public ParserException() {
		super();
	}
}
