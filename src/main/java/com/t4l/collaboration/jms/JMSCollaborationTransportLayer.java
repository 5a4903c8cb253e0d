/*
 * Carries collaboration messages over one ActiveMQ topic. The constructor opens a connection,
 * session, producer and consumer on the topic named by the caller. sendMessage stamps and
 * publishes each TransportMessage, and the inner listener receives every message on the topic,
 * including this layer's own, then passes it to distributeMessage on a single named worker thread.
 * After a send fails, the layer marks the network down and from then on delivers messages only
 * locally. The messageQueue counter rises on each send and falls when a message sourced from this
 * collaborator comes back, so it counts round trips still in flight.
 */
package com.t4l.collaboration.jms;

import com.t4l.collaboration.AbstractCollaborationTransportLayer;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationIOException;
import com.t4l.collaboration.CollaborationTransportLayer;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.TransportMessage;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQMessage;

public class JMSCollaborationTransportLayer extends AbstractCollaborationTransportLayer {

	/**
	 * Counter shared by all instances; each new layer takes the next value as its layerID, which
	 * only tags log lines, so the first layer gets 1.
	 */
	private static int layerIDs = 0;
	private int layerID = ++layerIDs;
	private Connection connection;

	protected Session session;
	protected Topic topic;
	protected MessageProducer producer;
	protected MessageConsumer consumer;
	private JMSCollaborationGroupListener consumerListener;
	/**
	 * A single thread means received messages reach distributeMessage one at a time, in the order
	 * the listener submitted them; shutdown also schedules close on this thread.
	 */
	private ScheduledExecutorService messageThread = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(
		"JMSCollaborationTransportLayer.MessageThread"));
	private final Collaborator self;
	int messageIndex = 0; // absolute order of messages sent by this layer

	// messages sent by this layer that have not yet come back from the topic
	AtomicInteger messageQueue = new AtomicInteger(0);
	/**
	 * Set on the first failed send and never cleared in this class, which switches sendMessage to
	 * local-only delivery.
	 */
	private boolean networkDown = false;

	public JMSCollaborationTransportLayer(InetSocketAddress address, String topicName, Collaborator self) throws CollaborationException,
		JMSException {
		super();
		this.self = self;

		try {
			String tcpAddress = "tcp://" + address.getAddress().getHostAddress() + ":" + address.getPort();
			// The failover transport wraps the single TCP endpoint and stops retrying after two
			// reconnect attempts, so an unreachable broker shows up as a JMSException from send,
			// which sets networkDown.
			String failoverAddress = "failover:(" + tcpAddress + ")?maxReconnectAttempts=2";
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(failoverAddress);
			// the messages are the program's own classes carrying JDK types
			connectionFactory.setTrustedPackages(Arrays.asList("com.t4l", "java"));
			connection = connectionFactory.createConnection();
			((ActiveMQConnection) connection).setUseAsyncSend(true);
			connection.start();
			// Non-transacted session with automatic acknowledgement; the producer and consumer
			// both come from this one session on the same topic.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			topic = session.createTopic(topicName);
			producer = session.createProducer(topic);
			consumer = session.createConsumer(topic);
			consumerListener = new JMSCollaborationGroupListener();
			consumer.setMessageListener(consumerListener);
		} catch(JMSException e) {
			throw new CollaborationIOException(e);
		}
	}

	/**
	 * Synchronized with sendMessage, so a send cannot run while the JMS objects are being closed.
	 * A second call skips the JMS part because connection is then null, but still shuts down the
	 * executor.
	 */
	public synchronized void close() throws CollaborationException {
		try {
			if(connection != null) {
				producer.close();
				consumer.close();
				// close connection should close session, et al
				connection.close();
			}
			connection = null;
		} catch(JMSException e1) {
			ErrorManager.println(e1);
		}
		messageThread.shutdown();
	}

	/**
	 * Releases the connection if close was never called; any exception is printed rather than
	 * rethrown.
	 */
	protected void finalize() {
		try {
			close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stamps the message with this layer's next index, starting at 0, marks it not received, and
	 * publishes it as an ObjectMessage. On failure it delivers the message locally and then sends
	 * a TransportDownMessage carrying the exception, so local listeners learn the network is gone.
	 */
	@Override synchronized public void sendMessage(TransportMessage m) throws CollaborationException {
		if (networkDown) {
			// out of network
			distributeMessage(m);
			return;
		}
		m.setIndex(messageIndex);
		m.setReceived(false);
		messageIndex++;
		// Warns once more than ten sent messages have not yet echoed back from the topic, for
		// example when 11 are outstanding.
		if(messageQueue.get() > 10) {
			System.out.println("JMSCTL: " + layerID + ": messages queued: " + messageQueue.get());
		}
		messageQueue.incrementAndGet();
		if(Debugger.Mask.LOG_COLLABORATION_COLLAB.isActive()) {
			System.out.println("collab: sent: " + layerID + ": " + m);
		}
		try {
			ObjectMessage objectMessage = session.createObjectMessage(m);
			producer.send(objectMessage);
		} catch(JMSException e) {
			networkDown = true;
			distributeMessage(m);
			distributeMessage(new TransportMessage.TransportDownMessage(e));
		}
	}

	@Override public void sendMessage(CollaborationTransportLayer.TransportTarget target, TransportMessage m) throws CollaborationException {
		// the target is ignored; every message goes to the whole topic
		sendMessage(m);
	}

	/**
	 * Called by the session's delivery thread; it only decodes the message and adjusts the
	 * counter, while distribution runs later on messageThread.
	 */
	public class JMSCollaborationGroupListener implements MessageListener {

		/**
		 * Set to the current time on every incoming message, before any type check.
		 */
		long lastRecd = System.currentTimeMillis();
		@SuppressWarnings("unchecked")
		@Override public void onMessage(final Message jmsMessage) {
			try {
				long recd = System.currentTimeMillis();
				lastRecd = recd;
				if(jmsMessage instanceof ObjectMessage) {
					
					ObjectMessage objectMessage = (ObjectMessage) jmsMessage;
					final Serializable payload = objectMessage.getObject();

					if(Debugger.Mask.LOG_COLLABORATION_COLLAB.isActive()) {
						int size = ((ActiveMQMessage) objectMessage).getSize();
						System.out.println("collab: recd: " + layerID + ": " + size + ": " + payload);
					}
					if(payload instanceof TransportMessage) {
						TransportMessage received = (TransportMessage)payload;
						// The cast expects a set source to be a collaborator target; any other
						// type throws ClassCastException, which the catch below logs, and the
						// message is dropped.
						CollaborationGroup.CollaboratorTransportTarget t = (CollaborationGroup.CollaboratorTransportTarget)received.getSource();
						if(t!=null) {
							// our own message came back from the topic
							if(self.equals(t.getCollaborator())) {
								messageQueue.decrementAndGet();
							}
						}
						
						messageThread.submit(new Runnable() {
							@Override public void run() {
								distributeMessage((TransportMessage) payload);
							}
						});
					}
				}

			} catch(Exception e) {
				// Any failure, including deserialization errors from getObject, is logged and that
				// message skipped, so the listener keeps receiving later ones.
				ErrorManager.println(e);
			}
		}
	}

	/**
	 * Returns at once. close runs on messageThread after two seconds, so distributions already
	 * queued there, or submitted during the delay, run first.
	 */
	public void shutdown() {
		messageThread.schedule(new Runnable() {
			@Override public void run() {
				try {
					close();
				} catch(CollaborationException e) {
					e.printStackTrace();
				}
			}
		}, 2, TimeUnit.SECONDS);
	}
}
