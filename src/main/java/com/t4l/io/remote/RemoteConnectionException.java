package com.t4l.io.remote;

/**
 * A checked exception for connection failures, kept separate from RemoteException, which is an
 * IOException.
 */
public class RemoteConnectionException extends Exception {
    /**
     * <p> Constructs an <code>RemoteConnectionException</code> with <tt>null</tt>
     * as its error detail message.
     */
    public RemoteConnectionException() {
        // Leaves both the message and the cause null.
        super();
    }

    /**
     * <p> Constructs an <code>RemoteConnectionException</code> with the
     * specified detail message.
     *
     * @param message
     *		The detail message (which is saved for later retrieval
     *		by the {@link #getMessage()} method)
     */
    public RemoteConnectionException (String message) {
        // The message is stored as given and no cause is set.
        super(message);
    }

    /**
     * <p> Constructs an instance of this class with the specified cause.
     *
     * @param cause
     *		The cause (which is saved for later retrieval by the
     *		{@link #getCause()} method).  (A <tt>null</tt> value is
     *		permitted, and indicates that the cause is nonexistent or
     *		unknown.)
     */
    public RemoteConnectionException(Throwable cause) {
        // Wraps a cause, whose string becomes the detail message as Throwable defines it.
        super(cause);
    }

    /**
     * <p> Constructs an <code>RemoteConnectionException</code> with the specified detail
     * message and cause.
     *
     * <p> Note that the detail message associated with <code>cause</code> is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param message
     *		The detail message (which is saved for later retrieval
     *		by the {@link #getMessage()} method)
     * @param cause
     *		The cause (which is saved for later retrieval by the
     *		{@link #getCause()} method).  (A <tt>null</tt> value is
     *		permitted, and indicates that the cause is nonexistent or
     *		unknown.)
     */
    public RemoteConnectionException (String message, Throwable cause) {
        // Both the message and the cause are kept, and neither replaces the other.
        super(message, cause);
    }
}
