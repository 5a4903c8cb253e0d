package com.t4l.collaboration.jms;

import com.t4l.collaboration.jms.impl.ActiveMQCollaborationNetwork;

import java.net.InetAddress;
import java.util.UUID;

import org.apache.activemq.ActiveMQConnectionFactory;

public class JMSCollaborationDiscoveryNetworkFactory {

	/**
	 * Supplies the interface to bind multicast to, and optionally the multicast host for a given
	 * server name.
	 */
	public interface InetAddressFactory {
		public InetAddress getLocalAddress() throws Exception;

		public InetAddress getRemoteAddress(String location) throws Exception;
	}

	public static class FailedConnectionException extends Exception {

		private static final long serialVersionUID = 1L;

	}

	public JMSCollaborationNetwork createDiscoveryNetwork(String topicServer,
			InetAddressFactory addressFactory) throws Exception {

		// each program's discovery server has a name of its own
		String brokerURI = "peer://t4ldiscovery/"
				+ topicServer + "-" + UUID.randomUUID()
				+ "?persistent=false&useJmx=false&multicast.useExponentialBackOff=false&multicast.initialReconnectDelay=100";

		// A null local address skips all setup and ends in FailedConnectionException at the
		// bottom.
		InetAddress localAddress = addressFactory.getLocalAddress();
		if (localAddress != null) {
			brokerURI += "&multicast.joinInterface="
					+ localAddress.getHostAddress();

			InetAddress multicastAddress = addressFactory
					.getRemoteAddress(topicServer);
			// With no remote address, the discoveryHost option is omitted and the broker keeps its
			// default.
			if (multicastAddress != null) {
				brokerURI += "&multicast.discoveryHost="
						+ multicastAddress.getHostAddress();
			}

			System.out.println("Creating discovery network with URI: "
					+ brokerURI);

			// The URI disables persistence and JMX, turns off exponential back-off, and sets a 100
			// ms initial reconnect delay.
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					brokerURI);
			return new ActiveMQCollaborationNetwork(connectionFactory,
					localAddress);
		}

		throw new FailedConnectionException();
	}

}
