/*
 * Unchecked exception with an optional message and no behaviour beyond RuntimeException.
 */
package com.t4l;

public class DebuggerException extends RuntimeException {
	public DebuggerException(String message) {
		super(message);
	}
	public DebuggerException() {
		super();
	}
}
