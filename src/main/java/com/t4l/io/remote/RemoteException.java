package com.t4l.io.remote;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Extends IOException so it can be thrown from stream methods such as RemoteOutputStream.close.
 */
public class RemoteException extends IOException {
	
	/**
	 * Only the cause constructor sets this, so it is true only for a wrapped
	 * SocketTimeoutException.
	 */
	boolean isFatal=false;
	
	/**
	 * Constructor without a message.
	 */
	public RemoteException() {
		super();
	}

	/**
	 * Constructor annotated with specified message.
	 * @param message specified error or info message 
	 */
	public RemoteException(String message) {
		super(message);
	}

	/**
	 * Constructor that wraps root cause exception in this exception.
	 * A socket timeout marks the exception as fatal.
	 * @param cause root cause exception
	 */
	public RemoteException(Exception cause) {
		// initCause may be called only once, so this exception cannot later be given a different
		// cause.
		this.initCause(cause);
		if (cause instanceof SocketTimeoutException){
			isFatal=true;
		}
	}

	public boolean isFatal(){
		return isFatal;
	}
}
