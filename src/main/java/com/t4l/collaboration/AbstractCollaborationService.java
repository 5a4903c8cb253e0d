package com.t4l.collaboration;

import java.io.Serializable;
import java.util.concurrent.Executor;

/**
 * A collaboration service that is generified on the message type. The message type has to be transferrable over the transport layer, thus it is required to be
 * serializable.
 * 
 * @param <T>
 *            the payload type of the messages handled by this service
 */
public abstract class AbstractCollaborationService<T extends Serializable> {

    /**
     * Convenience class for implementing a collaboration service specific message listener.
     *
     * @param <T>
     *            the payload type of the messages handled by this listener
     */
    public abstract static class CollaborationServiceListener<T extends Serializable> implements CollaborationTransportLayer.TransportMessageListener {
	/**
	 * Only payloads of this class reach handleMessage; others are ignored without notice.
	 */
	final Class<T> messageClass;
	final Collaborator collaborator;
	final Executor distributionThread;

	/**
	 * Creates a new listener for the given transport layer messages
	 * 
	 * @param c
	 *            the collaborator, which takes the role of the recipient
	 * @param messageClass
	 *            the message class to filter received messages (for the correct interpretation of the payload)
	 * @param collaborationThread
	 *            the event distribution thread. Typically, that is going to be the EDT {@link javax.swing.SwingUtilities#invokeLater(Runnable)}.
	 */
	public CollaborationServiceListener(final Collaborator c, final Class<T> messageClass, final Executor collaborationThread) {
	    this.collaborator = c;
	    this.messageClass = messageClass;
	    this.distributionThread = collaborationThread;
	}

	@Override
	public void messageReceived(final TransportMessage received) {

		//Check, that this message is meant for this collaborator
		if ((received.getDestination().equals(CollaborationGroup.getTransportTarget(collaborator)) || received.getDestination().equals(
			CollaborationGroup.ALL_COLLABORATORS))) {

			if (messageClass.isInstance(received.getPayload())) {
			    // Handling is passed to the executor, so handleMessage runs on that thread rather
			    // than the transport thread and may run after messageReceived returns.
			    distributionThread.execute(new Runnable() {

				public void run() {
				    // The unchecked cast holds because isInstance was tested on the same payload
				    // above.
				    handleMessage(received, (T) received.getPayload());
				}

			    });
			}
		    }

	}

	/**
	 * Handles the message in a custom fashion. This method will always be called from the collaboration thread.
	 * <p>
	 * this method is only invoked under the following conditions.
	 * <li>The message was received as a broadcast or for this endpoint directly
	 * <li>The collaborator the service belongs to is the recipient of this message
	 * <li>The payload of the message is an instance of the messageClass defined in {@link AbstractCollaborationService}.
	 * 
	 * 
	 * @param received
	 *            the received transport message
	 * @param payload
	 *            the payload of the message
	 */
	protected abstract void handleMessage(TransportMessage received, T payload);
    }

    final private CollaborationTransportLayer transportLayer;
    final private Collaborator collaborator;
    final private CollaborationServiceListener<T> listener;
    private final String collaborationGroupID;

    /**
     * Constructor for a new service
     * 
     * @param collaborationGroupID
     *            the ID of the group of collaborators participating
     * @param self
     *            the collaborator this service belongs to
     * @param transportLayer
     *            the transport layer to receive messages from
     * @param messageClass
     *            the message class to filter received messages
     * @param distributionThread
     *            the {@link Executor} thread executing all operations, usually the {@link javax.swing.SwingUtilities#invokeLater(Runnable)}
     */
    public AbstractCollaborationService(final String collaborationGroupID, final Collaborator self, final CollaborationTransportLayer transportLayer,
	    final Class<T> messageClass, final Executor distributionThread) {
	this.collaborationGroupID = collaborationGroupID;
	this.collaborator = self;
	this.transportLayer = transportLayer;
	// The inner listener forwards to this service's handleMessage, so subclasses implement only
	// one method and get filtering and threading from the listener.
	this.listener = new CollaborationServiceListener<T>(self, messageClass, distributionThread) {

	    @Override
	    protected void handleMessage(final TransportMessage received, final T payload) {
	        AbstractCollaborationService.this.handleMessage(received, payload);
	    }

	};

	// Registering in the constructor means messages can be delivered to subclass code before the
	// subclass constructor has finished.
	transportLayer.addTransportMessageListener(listener);
    }

    protected abstract void handleMessage(TransportMessage received, T payload);

    protected String getCollaborationGroupID() {
	return collaborationGroupID;
    }

    protected CollaborationTransportLayer getTransportLayer() {
	return transportLayer;
    }

    protected Collaborator getCollaborator() {
	return collaborator;
    }

    /**
     * Stop the current service from receiving messages.
     * <p>
     * This method removes this service as listener from the transport layer. Child classes should be implemented in such a way, that sending actions does not cause
     * harm, even though they will not be received back.
     */
    public void stop() {
	// Removes the same listener instance that was registered, so only this service stops
	// receiving; messages already queued on the executor may still be handled.
	transportLayer.removeTransportMessageListener(listener);
    }
}
