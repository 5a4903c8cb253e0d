package com.t4l.collaboration;

import java.io.Serializable;

/**
 * Defines a network-agnostic way to send messages and receive them through listeners.
 */
public interface CollaborationTransportLayer
{

    /**
     * Adds a listener to the transport layer
     */
    void addTransportMessageListener(TransportMessageListener Listener);

    /**
     * A marker for destinations. It is Serializable so a target can travel inside messages.
     */
    interface TransportTarget extends Serializable
    {};

    /**
     * Removes a listener from the transport layer
     */
    void removeTransportMessageListener(TransportMessageListener Listener);

    /**
     * Sends a message.
     */
    void sendMessage(TransportMessage m) throws CollaborationException;

    /**
     * Sends a message to the given target.
     */
    void sendMessage(TransportTarget to, TransportMessage m) throws CollaborationException;

    /**
     * Listens for received messages.
     */
    public interface TransportMessageListener
    {
        /**
         * a message has been received
         */
        void messageReceived(TransportMessage p);
    }

    /**
     * Called once, when the transport is no longer needed.
     */
    void shutdown();
}
