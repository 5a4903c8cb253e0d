/*
 * A TechnicalException subclass, built with or without a message.
 */
package com.t4l.awt;

import com.t4l.TechnicalException;

public class EmptyShapeException extends TechnicalException {

	public EmptyShapeException(String s) {
		super(s);
	}

	public EmptyShapeException() {
	}

}
