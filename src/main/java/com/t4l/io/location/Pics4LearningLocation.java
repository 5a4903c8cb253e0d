/*
 * Each location wraps one library entry and a link to its parent, and the root is the only one
 * with a null parent. A category lists its children by parsing its own URL into entries, each
 * wrapped as a child location. An image reads straight from its URL. Every method that would
 * write, rename, delete or create throws an IOException. The picture for icons and thumbnails is
 * fetched once from the entry's "icon" value and then kept in memory.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.Pics4Learning;
import com.t4l.swing.library.Pics4LearningLibraryObject;
import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A read-only location in the Pics4Learning online photo library: a category query lists its
 * subcategories and images, and an image reads from its URL. The queries are those of
 * Pics4LearningLibraryObject.
 */
public class Pics4LearningLocation extends AbstractLocation {

	private final Pics4LearningLibraryObject libraryObject;
	private final Pics4LearningLocation parent;
	/**
	 * Null until getIconImage loads a usable icon. A failed load leaves it null, so the next call
	 * tries again.
	 */
	private transient BufferedImage iconImage;

	/** The root of the library. */
	public Pics4LearningLocation() {
		this(null, new Pics4LearningLibraryObject((LibraryPanel) null));
	}

	private Pics4LearningLocation(Pics4LearningLocation parent, Pics4LearningLibraryObject libraryObject) {
		this.parent = parent;
		this.libraryObject = libraryObject;
	}

	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	@Override
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		// An image, or an unavailable library, leaves destination untouched.
		if (!isDirectory() || !Pics4Learning.isAvailable()) return;
		// A null result from parsing is treated as a category with no children.
		Vector<ExtendedURL> v = libraryObject.parseURL(libraryObject.getURL().getURL(), cancellable);
		if (v == null) return;
		Vector<IOLocation> children = new Vector<IOLocation>();
		for (ExtendedURL eu : v) {
			// Children are only gathered here and reach destination in one addAll after the loop,
			// so a cancel adds none of them.
			if (cancellable != null && cancellable.isCancelled()) return;
			children.add(new Pics4LearningLocation(this, new Pics4LearningLibraryObject((LibraryPanel) null, eu)));
		}
		destination.addAll(children);
	}

	private BufferedImage getIconImage() {
		if (iconImage == null) {
			Object icon = libraryObject.getURL().get("icon");
			// Only a non-empty String value is fetched. Errors are logged and give null, which
			// sends callers to their fallback.
			if (icon instanceof String && ((String) icon).length() > 0) {
				try {
					iconImage = ImageUtilities.createBufferedImage(new URL((String) icon));
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		}
		return iconImage;
	}

	@Override
	public Icon getIcon(Cancellable cancellable) {
		BufferedImage bi = getIconImage();
		if (bi != null) return new ImageIcon(bi);
		return super.getIcon(cancellable);
	}

	@Override
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
		BufferedImage bi = getIconImage();
		// A category with no icon gets no thumbnail, because directory thumbnails are turned off
		// above.
		if (bi != null) return FileLocation.Border.create(bi, size);
		if (isDirectory()) return null;
		return super.getThumbnail(size, cancellable);
	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return false;
	}

	public InputStream createInputStream() throws IOException {
		if (isDirectory()) throw new IOException("\"" + getName() + "\" is a category.");
		return getURL().openStream();
	}

	public OutputStream createOutputStream() throws IOException {
		throw new IOException("The Pics4Learning library can't be written.");
	}

	public void delete() throws IOException {
		throw new IOException("The Pics4Learning library can't be changed.");
	}

	public boolean exists() {
		return true;
	}

	public IOLocation getChild(String name) throws IOException {
		// The children are listed again on every call, with no cancellation. The first exact name
		// match wins, and images are matched by the suffixed name that getName builds.
		for (IOLocation child : getChildren(null)) {
			if (child.getName().equals(name)) return child;
		}
		return null;
	}

	public long getModificationDate() {
		return 0;
	}

	/** An image's name carries the suffix of its file, so suffix filters (Projects > New) accept it. */
	public String getName() {
		String suffix = MiscIO.getSuffix(getURL().getPath());
		// If getSuffix gives "jpg" for the path, an image named Cat becomes Cat.jpg. A category,
		// or a path with no suffix, keeps the plain name.
		return isDirectory() || suffix.length() == 0 ? libraryObject.getName() : libraryObject.getName() + "." + suffix;
	}

	public IOLocation getParent() {
		return parent;
	}

	public String getPath() {
		return libraryObject.getURL().toString();
	}

	public URL getURL() {
		return libraryObject.getURL().getURL();
	}

	public boolean isAlias() {
		return false;
	}

	public boolean isDirectory() {
		return libraryObject.isResourceContainer();
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isSearchable() {
		return false;
	}

	public long length() {
		// A missing, non-String or unparseable "size" value gives a length of 0.
		Object size = libraryObject.getURL().get("size");
		if (size instanceof String) {
			try {
				return Long.parseLong((String) size);
			} catch (NumberFormatException e) {
				// the size is only shown, so an odd value is left out
			}
		}
		return 0;
	}

	public void mkdir() throws IOException {
		throw new IOException("The Pics4Learning library can't be changed.");
	}

	public IOLocation setName(String name) throws IOException {
		throw new IOException("The Pics4Learning library can't be changed.");
	}
}
