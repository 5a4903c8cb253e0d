/*
 * Receives discovery announcements from a JMS topic and passes them to a JMSCollaborationNetwork.
 * The constructor subscribes a consumer and registers this object as its listener. onMessage
 * unwraps ObjectMessage payloads and sends publish notices to updateListing and unpublish notices
 * to removeListing. stop detaches the listener.
 */
package com.t4l.collaboration.jms;

import com.t4l.collaboration.discovery.CollaborationDiscoveryPublishMessage;
import com.t4l.collaboration.discovery.CollaborationDiscoveryUnpublishMessage;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

public class JMSCollaborationDiscoveryListener implements MessageListener {

	private final JMSCollaborationNetwork network;
	MessageConsumer consumer;

	public JMSCollaborationDiscoveryListener(JMSCollaborationNetwork network, Session session, Topic topic) throws JMSException {
		this.network = network;
		// The third argument is JMS noLocal, so messages sent on this session's own connection are
		// not delivered here, and the program does not see its own announcements.
		consumer = session.createConsumer(topic, null, true);
		consumer.setMessageListener(this);
	}	
	
	public void stop() throws JMSException {
		// A second call to stop does nothing, because consumer is null after the first.
		if (consumer != null) {
			consumer.setMessageListener(null);
			consumer = null;
		}
	}
	
	public void onMessage(Message message) {
		try {
			// Messages that are not ObjectMessage, and payloads of any other type, are dropped
			// without notice.
			if (message instanceof ObjectMessage) {
				Object nested = ((ObjectMessage) message).getObject();
				
				if (Debugger.Mask.LOG_COLLABORATION_DISCOVERY.isActive()) {
					System.out.println("discovery:" + nested);
				}
				
				if (nested instanceof CollaborationDiscoveryPublishMessage) {
					handlePublish((CollaborationDiscoveryPublishMessage) nested);	
				}
				else if (nested instanceof CollaborationDiscoveryUnpublishMessage) {
					handleUnpublish((CollaborationDiscoveryUnpublishMessage) nested);
				}
			}
		}
		catch (Exception e) {
			// Any failure, such as deserialization or the listing cast, is logged here so that the
			// consumer keeps delivering later messages.
			ErrorManager.println(e);
		}
	}
	
	private void handlePublish(CollaborationDiscoveryPublishMessage m) {
		// The cast assumes that every announced listing is a JMSCollaborationGroupListing.
		network.updateListing((JMSCollaborationGroupListing) m.listing);
	}
	
	private void handleUnpublish(CollaborationDiscoveryUnpublishMessage m) {
		System.out.println("handling unpublish: " + m.listing);
		network.removeListing((JMSCollaborationGroupListing) m.listing);
	}

}
