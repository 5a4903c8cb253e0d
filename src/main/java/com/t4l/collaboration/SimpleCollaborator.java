/*
 * Immutable collaborator identity holding an ID, a user name and an operating-system name;
 * equality and hashing use only the ID and user name, and the text form is the user name alone.
 */
package com.t4l.collaboration;

import com.google.common.base.Objects;

public class SimpleCollaborator implements Collaborator{

	private static final long serialVersionUID = 2L;


	private final String collaboratorID;
	private final String userName;
	private final String osName;

	
	public SimpleCollaborator(String collaboratorID, String userName, String osName) {
		this.collaboratorID = collaboratorID;
		this.userName = userName;
		this.osName = osName;
	}

	@Override
	public String getCollaboratorID() {
		return collaboratorID;
	}
	
	@Override
	public String getUserName() {
		return userName;
	}
	
	@Override
	public String toString() {
		return getUserName();
	}
	
	
	/**
	 * osName is not compared, so two collaborators differing only in operating system are equal;
	 * hashCode uses the same two fields to stay consistent with this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof SimpleCollaborator) {
			SimpleCollaborator rhs = (SimpleCollaborator) obj;
			return Objects.equal(collaboratorID, rhs.collaboratorID) 
					&& Objects.equal(userName, rhs.userName);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(collaboratorID, userName);
	}

	@Override
	public String getOperatingSystem() {
		return osName;
	}
}
