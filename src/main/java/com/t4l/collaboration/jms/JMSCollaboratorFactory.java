/*
 * Builds a SimpleCollaborator for the local user from a JMS connection's client ID, the user.name
 * system property, and the OS name and version joined by a space.
 */
package com.t4l.collaboration.jms;

import com.t4l.OSTricks;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.SimpleCollaborator;

import javax.jms.Connection;
import javax.jms.JMSException;

public class JMSCollaboratorFactory {
	public static Collaborator getCollaborator(Connection connection) throws JMSException {
		System.out.println("JMSCollaboratorFactory: " + connection.getClientID());
		return new SimpleCollaborator(connection.getClientID(), System.getProperty("user.name"),
			OSTricks.getOSNameString() + " " + OSTricks.getOSVersionString());
	}
}
