/*
 * A directory that is always empty, with the fixed path "empty:" and an empty name. It reports
 * that it exists, is readable and is a directory, yet lists no children. Every call that would
 * read content, write, delete, create or rename throws an IOException.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.util.ObservableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** A directory with nothing in it: shown when there is no location to show. */
public class EmptyLocation extends AbstractLocation {

	public EmptyLocation() {
	}

	@Override
	protected boolean isDirectoryThumbnailSupported() {
		// With no children there is nothing to draw, so the inherited getThumbnail returns null
		// for it.
		return false;
	}

	@Override
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		// there are no children
	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return false;
	}

	public InputStream createInputStream() throws IOException {
		throw new IOException("An empty location has no content.");
	}

	public OutputStream createOutputStream() throws IOException {
		throw new IOException("An empty location can't be written.");
	}

	public void delete() throws IOException {
		throw new IOException("An empty location can't be deleted.");
	}

	public boolean exists() {
		return true;
	}

	/**
	 * No child is offered, not even one that does not exist yet, so callers get null.
	 */
	public IOLocation getChild(String name) throws IOException {
		return null;
	}

	public long getModificationDate() {
		return 0;
	}

	public String getName() {
		return "";
	}

	public IOLocation getParent() {
		return null;
	}

	/**
	 * Every EmptyLocation has this same path, so the inherited equals treats any two as equal.
	 */
	public String getPath() {
		return "empty:";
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
		throw new IOException("An empty location can't be created.");
	}

	public IOLocation setName(String name) throws IOException {
		throw new IOException("An empty location can't be renamed.");
	}
}
