/*
 * Project location whose URL is parsed from a separately supplied authorized address string, while
 * its path comes from a second wrapped location's name with the prefix "k12share:".
 */
package com.t4l.export;

import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;

import java.net.MalformedURLException;
import java.net.URL;

class MyK12ShareAuthorizedProjectLocation extends K12ShareProjectLocation {
	final String authorizedURLString;
	final K12ShareProjectLocation selectedLocation;
	MyK12ShareAuthorizedProjectLocation(K12ShareLocation parent, String name, String authorizedURLString, K12ShareProjectLocation location) {
		super(parent, name);
		this.authorizedURLString = authorizedURLString;
		selectedLocation = location;
	}
	/**
	 * Prints the stack trace and returns null if the stored string is not a well-formed URL.
	 */
	public URL getURL() {
		try {
			return new URL(authorizedURLString);
		}
		catch(MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}
	public String getPath() {
		return "k12share:" + selectedLocation.getName();
	}
}
