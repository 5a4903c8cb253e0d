package com.t4l.collaboration;

/**
 * Receives notifications of messages.
 */
public interface CollaborationMessageListener
{
    /**
     * Called once for each message the group delivers to this listener.
     */
    void messageReceived(CollaborationMessage message);
}
