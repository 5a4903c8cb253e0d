/*
 * Unchecked exception that carries the time limit an operation exceeded; every constructor stores
 * that timeout for getTimeout, and the one-argument form builds its message from it, stating the
 * value in ms.
 */
package com.t4l.util;

public class TimeoutRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	long timeout; 
	
	public TimeoutRuntimeException(long timeout)
	{
		this(timeout, "An operation took too long to execute ("+timeout+" ms)");
	}

	public TimeoutRuntimeException(long timeout, String message, Throwable cause)
	{
		super(message, cause);
		this.timeout = timeout;
	}

	public TimeoutRuntimeException(long timeout, String message)
	{
		super(message);
		this.timeout = timeout;
	}

	public TimeoutRuntimeException(long timeout, Throwable cause)
	{
		super(cause);
		this.timeout = timeout;
	}
	
	public long getTimeout()
	{
		return timeout;
	}
}
