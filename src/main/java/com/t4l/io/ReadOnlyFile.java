/*
 * A File that always reports itself as unwritable. It can show a display name set through setName
 * in place of the last segment of its path.
 */
package com.t4l.io;

import java.io.File;
import java.net.URI;

public class ReadOnlyFile extends File {
	String name;

	public ReadOnlyFile(File file) {
		this(file.getAbsolutePath());
	}

	public ReadOnlyFile(String pathname) {
		super(pathname);
	}

	public ReadOnlyFile(URI uri) {
		super(uri);
	}

	public ReadOnlyFile(String parent, String child) {
		super(parent, child);
	}

	public ReadOnlyFile(File parent, String child) {
		super(parent, child);
	}

	@Override
	public String getName() {
		// A null name falls back to the name taken from the path.
		if (name != null)
			return name;
		else
			return super.getName();
	}

	public void setName(String _name) {
		name = _name;
	}
	@Override
	public int compareTo(File other) {
		if (other instanceof File)
			return super.compareTo(other);
		else
			return 0;
	}
	@Override
	public boolean canWrite() {
		return false;
	}

}
