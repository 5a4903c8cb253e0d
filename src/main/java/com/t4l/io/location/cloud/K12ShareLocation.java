/*
 * Base for every K12Share location: it holds the shared connection, reports that connection as the
 * location group, and resolves children by name. Children built from directory entries must be
 * projects.
 */
package com.t4l.io.location.cloud;

import com.t4l.io.location.AbstractLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationGroup;
import com.t4l.online.OnlineEntity;
import com.t4l.online.Project;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public abstract class K12ShareLocation extends AbstractLocation {

	private final K12ShareConnection onlineAppConnection;

	public K12ShareLocation(K12ShareConnection onlineAppConnection) {
		this.onlineAppConnection = onlineAppConnection;
	}

	public K12ShareConnection getConnection() {
		return onlineAppConnection;
	}

	public IOLocationGroup getGroup() {
		return getConnection();
	}

	/**
	 * Any entry other than a Project is rejected with IllegalArgumentException.
	 */
	protected IOLocation createChildLocation(OnlineEntity directoryEntry) {
		if (directoryEntry instanceof Project) {
			return new K12ShareProjectLocation(this, (Project) directoryEntry);
		} else
			throw new IllegalArgumentException("Invalid K12ShareLocation");
	}

	/**
	 * Searches the full child list (no cancellation) for the first exact name match; with no match
	 * it returns a new placeholder project location for that name, so the result is never null.
	 */
	public IOLocation getChild(final String name) throws IOException {
		final IOLocation[] children = getChildren(null);
		IOLocation location = (IOLocation) CollectionUtils.find(Arrays.asList(children), new Predicate() {
			public boolean evaluate(Object candidate) {
				return name.equals(((IOLocation) candidate).getName());
			}
		});
		if (location == null) {
			location = new K12ShareProjectLocation(this, name);
		}
		return location;
	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return true;
	}

}
