/*
 * Turns a parsed login response into a session. A User found in the response yields a session.
 * Otherwise any Organization elements raise IncompleteK12ShareDomainException listing them, and
 * none gives IOException "Invalid login".
 */
package com.t4l.online;

import java.io.IOException;

import org.w3c.dom.Node;

public class OnlineAppSessionFactory {
	public OnlineAppSession createSession(Node response) throws IOException {
		User user = new UserFactory().createUser(response);
		if (user != null) {
			return new OnlineAppSession(user);
		}
		else {
			Organization[] organizations = (Organization[])new OrganizationFactory().createOnlineEntityList(response, "//Organization",
					Organization.class);
			if (organizations != null && organizations.length > 0) {
				throw new IncompleteK12ShareDomainException(organizations);
			}
			else {
				throw new IOException("Invalid login");
			}
		}
	}
}
