package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

/**
 * A place to read from and write to: a file or folder on disk, a list of recent documents, or a
 * folder on a remote server. Folders list their children into an ObservableList.
 */
public interface IOLocation {

	public boolean canRead();

	public boolean canWrite();

	public InputStream createInputStream() throws IOException;

	/**
	 * Read-only locations such as Pics4LearningLocation throw IOException from this method and
	 * from delete, mkdir and setName, rather than returning quietly.
	 */
	public OutputStream createOutputStream() throws IOException;

	public void delete() throws IOException;

	public boolean exists();

	/** Returns the child of this directory with the given name; it need not exist yet. */
	public IOLocation getChild(String name) throws IOException;

	/**
	 * 0 where the date isn't known, as Pics4LearningLocation returns.
	 */
	public long getModificationDate();

	public String getName();

	public IOLocation getParent();

	public String getPath();

	public URL getURL();

	public boolean isAlias();

	public boolean isDirectory();

	public boolean isHidden();

	public boolean isSearchable();

	/** Whether a directory is meant to be opened and browsed (rather than treated as one document). */
	public boolean isNavigable();

	/**
	 * 0 where the size isn't known, as Pics4LearningLocation returns when its size value is
	 * missing or not a number.
	 */
	public long length();

	public void mkdir() throws IOException;

	/** Renames this location and returns the location under its new name. */
	public IOLocation setName(String name) throws IOException;

	/** Adds the children of this directory to destination. */
	public void listChildren(ObservableList<IOLocation> destination, Cancellable cancellable);

	/** Returns the children of this directory. */
	public IOLocation[] getChildren(Cancellable cancellable);

	/**
	 * Whether this directory holds a child of the given name: -1 if it doesn't, 1 if that child is
	 * a file, 0 if it is a directory.
	 */
	public int contains(String name);

	/** Drops what this location has cached (such as its listing) so it is read again. */
	public void flush();

	/**
	 * Called before a listing is shown again: drops the cached data if it may be stale, and
	 * returns whether it did (so that the shown children must be cleared).
	 */
	public boolean requestFlush();

	public Icon getIcon(Cancellable cancellable);

	/**
	 * May return null: Pics4LearningLocation gives none for a category without an icon.
	 */
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable);

	/** The path from the root to this location: the locations themselves, or only their names if stringsOnly. */
	public TreePath getTreePath(boolean stringsOnly);

	public String getParentPath();

	/** The group (such as a shared server connection) this location belongs to, or null. */
	public IOLocationGroup getGroup();
}
