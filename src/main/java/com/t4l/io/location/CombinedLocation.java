package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * A read-only directory that shows several source directories as one: folders of the same name
 * are merged into one nested CombinedLocation, a file that stands in more than one source is
 * listed once (from the first source), and the extra files are listed beside them.
 */
public class CombinedLocation extends AbstractLocation {

	private final IOLocation parent;
	private final String name;
	private IOLocation[] directories;
	private IOLocation[] files;
	private final Comparator<IOLocation> comparator;

	/**
	 * @param directories the source directories (null entries are skipped)
	 * @param files locations listed as children of this directory as they are
	 * @param comparator the order of the children, or null to keep the order of the sources
	 */
	public CombinedLocation(IOLocation parent, String name, IOLocation[] directories, IOLocation[] files, Comparator<IOLocation> comparator) {
		this.parent = parent;
		this.name = name;
		// Unlike the setters, the constructor keeps the caller's arrays without copying them.
		this.directories = directories == null ? new IOLocation[0] : directories;
		this.files = files == null ? new IOLocation[0] : files;
		this.comparator = comparator;
		// the sources can change (see setSourceDirectories)
		setDirectoryListingCacheActive(false);
	}

	public IOLocation[] getSourceDirectories() {
		return directories.clone();
	}

	public void setSourceDirectories(IOLocation[] directories) {
		this.directories = directories == null ? new IOLocation[0] : directories.clone();
		flush();
	}

	public void setFiles(IOLocation[] files) {
		this.files = files == null ? new IOLocation[0] : files.clone();
		flush();
	}

	/**
	 * The weight that orders a child among its siblings (lower sorts earlier): a media server
	 * location's own weight, and for a combined location the lowest weight of its sources.
	 */
	public int getSortingWeight(IOLocation child) {
		if (child instanceof MediaServerLocation) {
			return ((MediaServerLocation) child).getWeight();
		}
		if (child instanceof CombinedLocation) {
			// Null sources and nested CombinedLocations are skipped. Sources of weight 3 and 1
			// give 1, and with no counted source the weight is 0.
			boolean found = false;
			int weight = 0;
			for (IOLocation source : ((CombinedLocation) child).directories) {
				if (source == null || source instanceof CombinedLocation) continue;
				int w = getSortingWeight(source);
				if (!found || w < weight) weight = w;
				found = true;
			}
			return weight;
		}
		return 0;
	}

	/** Creates the location that merges the folders of one name; subclasses keep their own kind. */
	public CombinedLocation makeCombinedLocation(IOLocation parent, String name, IOLocation[] directories, IOLocation[] files, Comparator<IOLocation> comparator) {
		return new CombinedLocation(parent, name, directories, files, comparator);
	}

	@Override
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		Map<String, List<IOLocation>> folders = new LinkedHashMap<String, List<IOLocation>>();
		Map<String, IOLocation> documents = new LinkedHashMap<String, IOLocation>();
		for (IOLocation source : directories) {
			if (source == null) continue;
			// Cancelling returns before anything reaches destination, so a cancel noticed between
			// sources gives an empty listing, not a partial one.
			if (cancellable != null && cancellable.isCancelled()) return;
			ObservableList<IOLocation> children = new ObservableList<IOLocation>();
			source.listChildren(children, cancellable);
			for (IOLocation child : children) {
				// Names are matched ignoring case, so "Docs" and "docs" merge. The merged folder
				// takes the name from the first source that has it.
				String key = child.getName().toLowerCase();
				// Only a navigable directory is merged. Anything else is kept like a file, and the
				// first source wins.
				if (child.isDirectory() && child.isNavigable()) {
					List<IOLocation> list = folders.get(key);
					if (list == null) {
						list = new ArrayList<IOLocation>();
						folders.put(key, list);
					}
					list.add(child);
				} else if (!documents.containsKey(key)) {
					documents.put(key, child);
				}
			}
		}
		List<IOLocation> result = new ArrayList<IOLocation>();
		for (List<IOLocation> list : folders.values()) {
			IOLocation first = list.get(0);
			// The merged folder is built through makeCombinedLocation, with this as parent and the
			// same comparator, so nested levels keep both.
			result.add(makeCombinedLocation(this, first.getName(), list.toArray(new IOLocation[list.size()]), null, comparator));
		}
		// Without a comparator the order is merged folders, then source files, then the extra
		// files, each in order of first appearance.
		result.addAll(documents.values());
		// Extra files are added as they are, even when a source already has a child of the same
		// name.
		for (IOLocation file : files) {
			if (file != null) result.add(file);
		}
		if (comparator != null) Collections.sort(result, comparator);
		destination.addAll(result);
	}

	private IOLocation getFirstSource() {
		for (IOLocation source : directories) {
			if (source != null) return source;
		}
		return null;
	}

	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return true;
	}

	@Override
	public Icon getIcon(Cancellable cancellable) {
		IOLocation source = getFirstSource();
		if (source != null) return source.getIcon(cancellable);
		return super.getIcon(cancellable);
	}

	@Override
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
		IOLocation source = getFirstSource();
		if (source != null) {
			BufferedImage bi = source.getThumbnail(size, cancellable);
			if (bi != null) return bi;
		}
		return super.getThumbnail(size, cancellable);
	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return false;
	}

	public InputStream createInputStream() throws IOException {
		throw new IOException("\"" + name + "\" is a folder.");
	}

	public OutputStream createOutputStream() throws IOException {
		throw new IOException("\"" + name + "\" can't be written.");
	}

	public void delete() throws IOException {
		throw new IOException("\"" + name + "\" can't be deleted.");
	}

	public boolean exists() {
		return true;
	}

	public IOLocation getChild(String name) throws IOException {
		for (IOLocation child : getChildren(null)) {
			// Unlike the merging in the listing, this lookup is case-sensitive.
			if (child.getName().equals(name)) return child;
		}
		return null;
	}

	public long getModificationDate() {
		// The newest modification date among the sources, or 0 when there are none.
		long date = 0;
		for (IOLocation source : directories) {
			if (source != null) date = Math.max(date, source.getModificationDate());
		}
		return date;
	}

	public String getName() {
		return name;
	}

	public IOLocation getParent() {
		return parent;
	}

	public String getPath() {
		// Without a parent the path is "combined:" + name. Under a parent with path P it is "P/" +
		// name.
		String parentPath = parent == null ? "combined:" : parent.getPath() + "/";
		return parentPath + name;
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
		return true;
	}

	public long length() {
		return 0;
	}

	public void mkdir() throws IOException {
		throw new IOException("\"" + name + "\" can't be created.");
	}

	public IOLocation setName(String name) throws IOException {
		throw new IOException("\"" + this.name + "\" can't be renamed.");
	}
}
