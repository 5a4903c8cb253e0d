/*
 * Delivers transport messages in-process, stamping each with a per-layer index that starts at 0
 * and rises by one per send; the lock keeps two concurrent sends from getting the same index.
 */
package com.t4l.collaboration.local;

import com.t4l.collaboration.AbstractCollaborationTransportLayer;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationTransportLayer;
import com.t4l.collaboration.TransportMessage;

public class LocalCollaborationTransportLayer extends AbstractCollaborationTransportLayer implements
        CollaborationTransportLayer {
    int messageIndex = 0;

    @Override
    public synchronized void sendMessage(TransportMessage m) throws CollaborationException {
        m.setIndex(messageIndex++);
        distributeMessage(m);
    }

    public void shutdown() {
    }

    @Override
    public void sendMessage(TransportTarget target, TransportMessage m) throws CollaborationException {
        sendMessage(m);
    }
}
