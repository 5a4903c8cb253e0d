/*
 * Runs the collaboration discovery network over an ActiveMQ connection made from a caller-supplied
 * factory. The constructor creates the connection and hands it to the superclass, start starts it,
 * and stop tears down the connection and any broker registered in this JVM under the connection's
 * broker name. main is a manual run that publishes a randomly numbered group, lists groups at
 * intervals, unpublishes it, and stops.
 */
package com.t4l.collaboration.jms.impl;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationIOException;
import com.t4l.collaboration.jms.JMSCollaborationNetwork;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Random;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;

public class ActiveMQCollaborationNetwork extends JMSCollaborationNetwork{

	ActiveMQConnectionFactory connectionFactory;
	Connection connection;
	
	public ActiveMQCollaborationNetwork(ActiveMQConnectionFactory connectionFactory, InetAddress localAddress) throws Exception {
		super(2000, localAddress);
		this.connectionFactory = connectionFactory;
		// the discovery messages are the program's own classes carrying JDK types
		connectionFactory.setTrustedPackages(Arrays.asList("com.t4l", "java"));
		
		// The connection is created but not started, so no messages are delivered until start is
		// called.
		connection = connectionFactory.createConnection();
		setConnection(connection);
	}
	
	@Override public void start() throws CollaborationIOException {
		try {
			connection.start();
		} catch(JMSException e) {
			// Clearing connection makes a later stop skip the JMS teardown.
			connection = null;
			throw new CollaborationIOException(e);
		}
		
	}
	
	/**
	 * Superclass cleanup runs first. The broker is then looked up by name in this JVM's
	 * BrokerRegistry; if one is found, it is stopped and awaited, and if the lookup gives null,
	 * that step is skipped.
	 */
	@Override public void stop() throws CollaborationException {
		super.stop();
		if(connection!=null) {
			try {
				String brokerName = ((ActiveMQConnection)connection).getBrokerName();
				connection.stop();
				BrokerService broker = BrokerRegistry.getInstance().lookup(brokerName);
				if(broker!=null) {
					try {
						broker.stop();
						broker.waitUntilStopped();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} catch(JMSException e) {
				throw new CollaborationIOException(e);
			} finally {
				// connection is cleared even when stopping throws, so a later stop does not touch
				// the half-stopped connection again.
				connection = null;
			}
		}
	}
	
	
	public static void main(String[] args) {
		try {
			String s = "peer://t4ldiscovery/discovery?persistent=false&multicast.joinInterface=192.168.21.106&multicast.discoveryHost=239.255.6.7";
			s = "peer://t4ldiscovery/discovery?persistent=false&multicast.joinInterface=192.168.21.106&multicast.discoveryHost=239.255.47.101";
			ActiveMQCollaborationNetwork network = new ActiveMQCollaborationNetwork(new ActiveMQConnectionFactory(s), null);
			
			network.start();
			network.listAvailableGroups();
			Thread.sleep(4000);
			network.listAvailableGroups();
			// A random suffix from 0 to 999 makes a clash with a group left over from an earlier
			// run unlikely.
			int next = new Random().nextInt(1000);
			System.out.println("next:"+next);
			CollaborationGroup group = network.publish("marbles:"+next, "icon", "test", "1.0");
			
			Thread.sleep(400000);
			
			network.listAvailableGroups();
			
			network.unpublish(group);
			
			Thread.sleep(400000);
			
			network.listAvailableGroups();
			
			network.stop();
			
			System.exit(0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	
	}
}
