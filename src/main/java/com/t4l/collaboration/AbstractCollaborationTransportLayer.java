/*
 * Holds the set of transport listeners for subclasses. Subclasses implement both sendMessage
 * methods and call distributeMessage to hand each incoming message to every listener registered at
 * that moment.
 */
package com.t4l.collaboration;

import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class AbstractCollaborationTransportLayer implements CollaborationTransportLayer {

    /**
     * Because this is a set, adding the same listener twice registers it only once. Every access
     * synchronizes on this set.
     */
    private Set<TransportMessageListener> listeners = Sets.newHashSet();
    
    @Override
    public void addTransportMessageListener(TransportMessageListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeTransportMessageListener(TransportMessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    
    @Override
    public abstract void sendMessage(TransportMessage message) throws CollaborationException;

    @Override
    public abstract void sendMessage(TransportTarget target, TransportMessage message) throws CollaborationException;
    
    protected void distributeMessage(TransportMessage m) {
        List<TransportMessageListener> copiedListeners = null;
        synchronized (listeners) {
            // Listeners are copied under the lock and called outside it. This lets a listener add
            // or remove listeners during delivery without a ConcurrentModificationException, and
            // keeps slow listeners from blocking registration.
            copiedListeners = new LinkedList<TransportMessageListener>(listeners);
        }

        for (TransportMessageListener listener : copiedListeners) {
            listener.messageReceived(m);
        } 
        
    }
   

}
