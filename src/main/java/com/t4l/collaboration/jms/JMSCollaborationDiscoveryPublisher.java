/*
 * Announces this program's group listings on the discovery topic and keeps re-announcing them.
 * publish records a listing and sends it at once. A daemon Timer runs PublishTask at a fixed rate
 * to resend every recorded listing. unpublish sends a removal notice only for listings still
 * recorded, then forgets them. The listings set is shared by caller threads and the timer thread,
 * so every access locks on it.
 */
package com.t4l.collaboration.jms;

import com.google.common.collect.Sets;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.discovery.CollaborationDiscoveryPublishMessage;
import com.t4l.collaboration.discovery.CollaborationDiscoveryUnpublishMessage;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

public class JMSCollaborationDiscoveryPublisher {

	public class PublishTask extends TimerTask {

		/**
		 * The timer thread holds the lock for a whole round, so publish and unpublish wait until
		 * it ends. A failed send is logged and the loop moves on to the next listing.
		 */
		public void run() {
			synchronized (listings) {
				for (JMSCollaborationGroupListing listing : listings) {
					try {
						sendPublishMessage(listing);
					} catch (JMSException e) {
						ErrorManager.println(e);
					}
				}
			}
		}

	}

	private final Session session;
	private final Collaborator collaborator;
	private final Timer timer;
	private final Set<JMSCollaborationGroupListing> listings = Sets
			.newHashSet();

	MessageProducer producer;

	public JMSCollaborationDiscoveryPublisher(Session session,
			Collaborator collaborator, Topic topic, long intervalMillis) throws JMSException {
		this.session = session;
		this.collaborator = collaborator;
		// A daemon timer does not keep the JVM alive after the other threads finish.
		timer = new Timer(true);
		// The first run has zero delay; later runs come every intervalMillis, which is the refresh
		// period receivers rely on.
		timer.scheduleAtFixedRate(new PublishTask(), 0, intervalMillis);
		producer = session.createProducer(topic);
	}

	/**
	 * Cancelling the timer stops republishing. No unpublish notices are sent for listings still in
	 * the set.
	 */
	public void stop() throws JMSException {
		timer.cancel();
		producer.close();
	}

	public void publish(JMSCollaborationGroupListing listing)
			throws JMSException {
		synchronized (listings) {
			// The set uses the listing's equals and hashCode, so an equal listing is not stored
			// twice, but it is still sent again below.
			listings.add(listing);
		}
		sendPublishMessage(listing);

	}

	public void unpublish(JMSCollaborationGroupListing listing)
			throws JMSException {
		synchronized (listings) {
			// Lookup is by equals, so a separately built listing matches only if it compares
			// equal. An unknown listing sends nothing.
			if (!listings.contains(listing)) {
				return;
			} else {

				// Sending and removing under one lock keeps the timer from republishing the
				// listing after its removal notice has gone out.
				sendUnpublishMessage(listing);
				listings.remove(listing);
			}
		}
	}

	private void sendPublishMessage(JMSCollaborationGroupListing listing)
			throws JMSException {
		CollaborationDiscoveryPublishMessage listingMessage = new CollaborationDiscoveryPublishMessage(
				listing);

		if (Debugger.Mask.LOG_COLLABORATION_DISCOVERY.isActive()) {
			System.out.println("discovery:publish:" + listingMessage);
		}

		// The payload is Java-serialized, so the message and the listing inside it must be
		// Serializable.
		ObjectMessage publishMessage = session.createObjectMessage(listingMessage);
		producer.send(publishMessage);
	}

	private void sendUnpublishMessage(JMSCollaborationGroupListing listing)
			throws JMSException {
		CollaborationDiscoveryUnpublishMessage unlistingMessage = new CollaborationDiscoveryUnpublishMessage(
				listing);

		if (Debugger.Mask.LOG_COLLABORATION_DISCOVERY.isActive()) {
			System.out.println("discovery:unpublish:" + unlistingMessage);
		}

		ObjectMessage unpublishMessage = session.createObjectMessage(unlistingMessage);
		producer.send(unpublishMessage);

	}

}
