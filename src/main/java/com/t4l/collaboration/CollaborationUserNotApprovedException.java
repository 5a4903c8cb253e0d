package com.t4l.collaboration;

/**
 * Thrown if the user has not been approved for an action.
 */
public class CollaborationUserNotApprovedException extends CollaborationException
{
    private static final long serialVersionUID = 1L;

    /**
     * These subclasses tell apart a request that expired from one that was refused.
     */
    public static class TimedOut extends CollaborationUserNotApprovedException
    {

    }

    public static class Denied extends CollaborationUserNotApprovedException
    {

    }

    /**
     * Protected, so only the subclasses can be created.
     */
    protected CollaborationUserNotApprovedException()
    {
    }

}
