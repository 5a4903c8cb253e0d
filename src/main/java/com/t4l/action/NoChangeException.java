package com.t4l.action;

/**
 * This exception should be thrown when an operation didn't affect the
 * document in any way.
 */
public class NoChangeException extends Exception
{
    /**
     * Signals that an operation left the document as it was.
     */
    public NoChangeException()
    {
        super();
    }

    public NoChangeException(String s, Throwable t)
    {
        super(s, t);
    }

    public NoChangeException(String s)
    {
        super(s);
    }

    public NoChangeException(Throwable t)
    {
        super(t);
    }
}
