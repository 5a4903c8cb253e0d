/*
 * Gives the IOLocation implementations their shared behaviour on top of two abstract hooks.
 * listChildren calls the subclass's listChildren2 only when nothing is cached. It keeps a copy of
 * a finished, uncancelled listing until flush, requestFlush or turning the cache off drops it.
 * getChildren, contains and the folder thumbnail all build on listChildren. Icons fall back on
 * drawn images when the look and feel has none. Equality, hashing and toString all rest on
 * getPath.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.image.ImageUtilities;
import com.t4l.util.ObservableList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

/**
 * The common part of the IOLocations: directory listings (cached unless a subclass turns the cache
 * off), icons, thumbnails, tree paths and nicknames.
 */
public abstract class AbstractLocation implements IOLocation {

	/** The icon shown for a folder. */
	public static final Icon FOLDER_ICON = createFolderIcon();

	/** The icon shown for a file that has no thumbnail of its own. */
	protected static final Icon FILE_ICON = createFileIcon();

	private boolean directoryListingCacheActive = true;
	/**
	 * The last complete listing, or null when none is kept; it is read and written only inside
	 * blocks locked on this.
	 */
	private List<IOLocation> cachedChildren;
	private String nickname;

	private static Icon createFolderIcon() {
		Icon icon = UIManager.getIcon("FileView.directoryIcon");
		if (icon != null) return icon;
		// Drawn only when the look and feel supplies no folder icon: a 16x16 yellow tab and body
		// with a darker outline.
		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(0xe8c060));
		g.fillRect(1, 2, 6, 3);
		g.fillRect(1, 4, 14, 10);
		g.setColor(new Color(0xa07820));
		g.drawRect(1, 4, 14, 10);
		g.dispose();
		return new ImageIcon(bi);
	}

	private static Icon createFileIcon() {
		Icon icon = UIManager.getIcon("FileView.fileIcon");
		if (icon != null) return icon;
		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(3, 1, 10, 14);
		g.setColor(Color.gray);
		g.drawRect(3, 1, 10, 14);
		g.dispose();
		return new ImageIcon(bi);
	}

	/** Whether this location can draw a thumbnail of a directory from its contents. */
	protected abstract boolean isDirectoryThumbnailSupported();

	/** Adds the children of this directory to destination, reading them from the source. */
	protected abstract void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable);

	/** Turns the cache of directory listings on or off; turning it off drops what is cached. */
	public void setDirectoryListingCacheActive(boolean b) {
		synchronized (this) {
			directoryListingCacheActive = b;
			if (!b) cachedChildren = null;
		}
	}

	public boolean isDirectoryListingCacheActive() {
		return directoryListingCacheActive;
	}

	public void listChildren(ObservableList<IOLocation> destination, Cancellable cancellable) {
		List<IOLocation> cache;
		synchronized (this) {
			cache = cachedChildren;
		}
		// A cached listing is returned without calling listChildren2, so changes in the source
		// show only after a flush.
		if (cache != null) {
			destination.addAll(cache);
			return;
		}
		// Listing into a private list first lets an incomplete listing be kept out of the cache,
		// and destination receives everything in one addAll.
		ObservableList<IOLocation> list = new ObservableList<IOLocation>();
		listChildren2(list, cancellable);
		// A cancelled listing may be incomplete, so it is not cached, though destination still
		// receives it.
		if (directoryListingCacheActive && (cancellable == null || !cancellable.isCancelled())) {
			synchronized (this) {
				cachedChildren = new ArrayList<IOLocation>(list);
			}
		}
		destination.addAll(list);
	}

	public IOLocation[] getChildren(Cancellable cancellable) {
		ObservableList<IOLocation> list = new ObservableList<IOLocation>();
		listChildren(list, cancellable);
		return list.toArray(new IOLocation[list.size()]);
	}

	public int contains(String name) {
		for (IOLocation child : getChildren(null)) {
			// The first child whose name matches exactly, case included, decides the answer.
			if (name.equals(child.getName())) return child.isDirectory() ? 0 : 1;
		}
		return -1;
	}

	public void flush() {
		synchronized (this) {
			cachedChildren = null;
		}
	}

	/** This location can't tell whether what it cached is still current, so it always drops it. */
	public boolean requestFlush() {
		flush();
		return true;
	}

	public boolean isNavigable() {
		return isDirectory();
	}

	public Icon getIcon(Cancellable cancellable) {
		if (isDirectory()) return FOLDER_ICON;
		return FILE_ICON;
	}

	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
		if (isDirectory()) {
			if (isDirectoryThumbnailSupported()) return createDirectoryThumbnail(size, cancellable);
			return null;
		}
		URL url = getURL();
		if (url == null) return null;
		// Any RuntimeException while reading or framing the preview yields no thumbnail instead of
		// reaching the caller.
		try {
			BufferedImage bi = ImageUtilities.getPreviewImage(url);
			if (bi == null) return null;
			return FileLocation.Border.create(bi, size);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Draws the folder icon with the thumbnails of up to four of the folder's files laid over it
	 * in a grid.
	 */
	protected BufferedImage createDirectoryThumbnail(Dimension size, Cancellable cancellable) {
		// A null size gives a 64x64 thumbnail.
		int w = size == null ? 64 : size.width;
		int h = size == null ? 64 : size.height;
		BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		BufferedImage folder = new BufferedImage(FOLDER_ICON.getIconWidth(), FOLDER_ICON.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = folder.createGraphics();
		FOLDER_ICON.paintIcon(null, g2, 0, 0);
		g2.dispose();
		g.drawImage(folder, 0, 0, w, h, null);

		List<BufferedImage> thumbs = new ArrayList<BufferedImage>();
		// Each of the four grid cells is 3/8 of the thumbnail on each side, at least 1 pixel;
		// 64x64 gives 24x24 cells.
		Dimension cell = new Dimension(Math.max(1, w * 3 / 8), Math.max(1, h * 3 / 8));
		for (IOLocation child : getChildren(cancellable)) {
			// The loop stops after four thumbnails or on cancel; folders and hidden files are
			// skipped, and a file with no thumbnail uses no slot.
			if (thumbs.size() == 4 || (cancellable != null && cancellable.isCancelled())) break;
			if (child.isDirectory() || child.isHidden()) continue;
			BufferedImage t = child.getThumbnail(cell, cancellable);
			if (t != null) thumbs.add(t);
		}
		for (int i = 0; i < thumbs.size(); i++) {
			BufferedImage t = thumbs.get(i);
			// Columns start at w/8 and w/8 + 3w/8, rows at h/4 and h/4 + 3h/8, and each thumbnail
			// is centred in its cell; at 64x64, a 24x24 fourth thumbnail lands at (32, 40).
			int cx = w / 8 + (i % 2) * (w * 3 / 8) + (cell.width - t.getWidth()) / 2;
			int cy = h / 4 + (i / 2) * (h * 3 / 8) + (cell.height - t.getHeight()) / 2;
			g.drawImage(t, cx, cy, null);
		}
		g.dispose();
		return dest;
	}

	public TreePath getTreePath(boolean stringsOnly) {
		List<Object> elements = new ArrayList<Object>();
		IOLocation loc = this;
		while (loc != null) {
			// Inserting at the front turns the walk from here up to the root into root-first
			// order.
			elements.add(0, stringsOnly ? loc.getName() : loc);
			loc = loc.getParent();
		}
		return new TreePath(elements.toArray());
	}

	public String getParentPath() {
		IOLocation parent = getParent();
		return parent == null ? null : parent.getPath();
	}

	public IOLocationGroup getGroup() {
		return null;
	}

	public String getName(boolean useNicknameIfPossible) {
		// A nickname changes only this display name; getPath and equality ignore it.
		if (useNicknameIfPossible && nickname != null) return nickname;
		return getName();
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNickname() {
		return nickname;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		// Locations of different classes are never equal even with the same path, and a null path
		// equals nothing but the same object.
		if (obj == null || obj.getClass() != getClass()) return false;
		String p1 = getPath();
		String p2 = ((IOLocation) obj).getPath();
		return p1 != null && p1.equals(p2);
	}

	@Override
	public int hashCode() {
		String p = getPath();
		return p == null ? 0 : p.hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}
}
