package com.t4l.action;

import com.t4l.util.Strings;

/**
 * This should be thrown if a requested operation conflicts with a lock.
 */
public class LockedException extends Exception
{
    public LockedException()
    {
        // The default message is a localized string.
        super(Strings.Get("LockedException.Error"));
    }

    public LockedException(String s)
    {
        super(s);
    }

    public LockedException(String s, Throwable t)
    {
        super(s, t);
    }

    public LockedException(Throwable t)
    {
        super(Strings.Get("LockedException.Error"), t);
    }
}
