package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.image.thumbnail.BasicThumbnail;
import com.t4l.image.thumbnail.Thumbnail;
import com.t4l.util.ObservableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/** An IOLocation for a file or folder on a local disk. */
public class FileLocation extends AbstractLocation {

	/** The thumbnail style of a file: a thin white border with a small drop shadow. */
	public static final Thumbnail Border = new BasicThumbnail(3, 1, true);

	/** The thumbnail style of a framed page: a wide white frame with a drop shadow. */
	public static final Thumbnail Frame = new BasicThumbnail(6, 4, true);

	protected final File file;

	public FileLocation(File file) {
		// A null file fails at construction rather than on first use.
		if (file == null) throw new NullPointerException();
		this.file = file;
		// the disk can change at any time, so listings are always read again
		setDirectoryListingCacheActive(false);
	}

	public File getFile() {
		return file;
	}

	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return true;
	}

	@Override
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		File[] files = file.listFiles();
		// listFiles gives null when this isn't a directory or can't be read, and either way there
		// are no children.
		if (files == null) return;
		for (File child : files) {
			// A cancel stops the loop and leaves the children added so far in destination.
			if (cancellable != null && cancellable.isCancelled()) return;
			destination.add(new FileLocation(child));
		}
	}

	public boolean canRead() {
		return file.canRead();
	}

	public boolean canWrite() {
		// A file that isn't there yet can be written when its folder can be. The path is made
		// absolute first so a relative file still finds its folder.
		if (file.exists()) return file.canWrite();
		File parent = file.getAbsoluteFile().getParentFile();
		return parent != null && parent.canWrite();
	}

	public InputStream createInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public OutputStream createOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	public void delete() throws IOException {
		// Only a failed delete of a file that still exists is an error, so deleting something
		// already gone succeeds.
		if (!file.delete() && file.exists())
			throw new IOException("Could not delete \"" + file.getAbsolutePath() + "\"");
	}

	public boolean exists() {
		return file.exists();
	}

	public FileLocation getChild(String name) {
		// The child need not exist.
		return new FileLocation(new File(file, name));
	}

	@Override
	public int contains(String name) {
		// Checks the disk directly instead of reading the whole listing.
		File child = new File(file, name);
		if (!child.exists()) return -1;
		return child.isDirectory() ? 0 : 1;
	}

	public long getModificationDate() {
		return file.lastModified();
	}

	public String getName() {
		String name = file.getName();
		// a root such as "C:\" or "/" has no name of its own
		if (name.length() == 0) return file.getPath();
		return name;
	}

	public FileLocation getParent() {
		// A relative file is resolved against the working directory so it still has a parent. A
		// root has none.
		File parent = file.getAbsoluteFile().getParentFile();
		return parent == null ? null : new FileLocation(parent);
	}

	/** A file URI, the form IOLocationFactory reads back (as a K12Share path starts with "k12share:"). */
	public String getPath() {
		return file.toURI().toString();
	}

	public URL getURL() {
		try {
			// A file URI is absolute with a known scheme, so the checked exception is rewrapped as
			// unchecked.
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isAlias() {
		return Files.isSymbolicLink(file.toPath());
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isHidden() {
		return file.isHidden();
	}

	public boolean isSearchable() {
		return true;
	}

	public long length() {
		return file.length();
	}

	public void mkdir() throws IOException {
		// Also counts as done when the folder already exists.
		if (!file.mkdir() && !file.isDirectory())
			throw new IOException("Could not create \"" + file.getAbsolutePath() + "\"");
	}

	public FileLocation setName(String name) throws IOException {
		// The new name stays in the same folder. This location keeps naming the old file, and the
		// returned one names the renamed file.
		File dest = new File(file.getAbsoluteFile().getParentFile(), name);
		if (!file.renameTo(dest))
			throw new IOException("Could not rename \"" + file.getAbsolutePath() + "\" to \"" + name + "\"");
		return new FileLocation(dest);
	}

	@Override
	public Icon getIcon(Cancellable cancellable) {
		try {
			// If the system view returns null or throws, the generic folder or file icon is used.
			Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
			if (icon != null) return icon;
		} catch (RuntimeException e) {
			// fall back on the generic icons
		}
		return super.getIcon(cancellable);
	}
}
