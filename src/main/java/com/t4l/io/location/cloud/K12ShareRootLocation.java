/*
 * Acts as the top of the K12Share tree: a directory that always exists, has path "/" and a
 * localized name, and lists one project location per project on the server. It reports itself as
 * not writable and has no parent or URL. Its stream calls return null, and delete and mkdir do
 * nothing.
 */
package com.t4l.io.location.cloud;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.IOLocation;
import com.t4l.online.Project;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class K12ShareRootLocation extends K12ShareLocation {

	public K12ShareRootLocation(K12ShareConnection connection) {
		super(connection);
	}

	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	public boolean canWrite() {
		return false;
	}

	/**
	 * Cancellation is checked before each project is added, and locations already added stay in
	 * the destination. A null project array adds nothing, and an IO error is logged and ends the
	 * listing.
	 */
	public void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		try {
			Project[] projects = getConnection().listAllProjects();
			if (projects == null)
				return;
			for (int i = 0; i < projects.length; i++) {
				if (cancellable != null && cancellable.isCancelled())
					return;
				IOLocation childLocation = createChildLocation(projects[i]);
				destination.add(childLocation);
			}
		} catch (IOException e) {
			ErrorManager.println(e);
		}
	}

	public InputStream createInputStream() throws IOException {
		return null;
	}

	public OutputStream createOutputStream() throws IOException {
		return null;
	}

	public void delete() throws IOException {
	}

	public boolean exists() {
		return true;
	}

	public long getModificationDate() {
		return 0;
	}

	public String getName() {
		return Strings.Get("NovelSidebar.K12Share.Name");
	}

	public IOLocation getParent() {
		return null;
	}

	public String getPath() {
		return "/";
	}

	public URL getURL() {
		return null;
	}

	public boolean isAlias() {
		return false;
	}

	public boolean isDirectory() {
		return true;
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isSearchable() {
		return false;
	}

	public long length() {
		return 0;
	}

	public void mkdir() throws IOException {
	}

	public IOLocation setName(String s) throws IOException {
		return null;
	}

}
