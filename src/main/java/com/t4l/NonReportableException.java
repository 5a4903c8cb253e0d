/*
 * Unchecked exception offering the four standard RuntimeException constructors, with no state of
 * its own.
 */
package com.t4l;

public class NonReportableException extends RuntimeException {
	public NonReportableException() { super();	}
	public NonReportableException(String msg) { super(msg);	}
	public NonReportableException(Throwable cause) { super(cause); }
	public NonReportableException(String msg, Throwable cause) { super(msg,cause);}
}
