/*
 * Presents a folder under the shared media folder as a read-only location. File operations are
 * forwarded to a wrapped FileLocation, and the display names of children come from a per-language
 * index properties file. Listing reads the wrapped folder's children and drops the index files and
 * the icon. It then renames each remaining child, sorts by optional weight and then by name, and
 * wraps each as a child of this location. An icon file in the folder, once loaded, is cached and
 * used for both the icon and the thumbnail.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalStringComparator;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A read-only location backed by a folder in the shared media folder. Child
 * names and their order are localized through index properties files, and an
 * optional index icon is used as the folder's icon and thumbnail.
 */
public class SharedMediaLocation extends AbstractLocation {

	/**
	 * File in this folder that supplies its icon and thumbnail; listChildren2 hides it from the
	 * listing.
	 */
	protected static final String ICON_NAME = "index_icon.png";
	/**
	 * Every content operation is forwarded to this folder, so its children must also be
	 * FileLocations for the casts in getPropertiesFile and listChildren2.
	 */
	FileLocation proxy;
	IOLocation parent;
	Locale locale;
	String name;

	/**
	 * Builds the path from the media folder, "Activities" and the language code, so an English
	 * locale looks in .../Activities/en; returns null when that folder is missing, and a null
	 * locale falls back to the default.
	 */
	public static SharedMediaLocation getActivities(Locale l) {
		if (l == null)
			l = Locale.getDefault();

		String name = "Activities";
		String localeAbbr = l.getLanguage();
		File file = new File(SystemConfiguration.getT4LMediaFolder() + name + File.separator + localeAbbr);
		if (!file.exists())
			return null;
		return new SharedMediaLocation(null, name, new FileLocation(file), l);
	}

	public SharedMediaLocation(File file) {
		this(null, file.getName(), new FileLocation(file), null);
	}

	/**
	 * The given name is looked up as a key in the messages bundle and replaced by its value when
	 * one exists, otherwise kept as is; a null name throws NullPointerException and a null locale
	 * becomes the default.
	 */
	private SharedMediaLocation(IOLocation parent, String name, FileLocation file, Locale locale) {
		if (locale == null)
			locale = Locale.getDefault();
		if (name == null)
			throw new NullPointerException();

		this.parent = parent;
		this.locale = locale;

		String localizedName = name;
		Strings strings = Strings.loadStrings("com.t4l.resources.messages", locale);
		if (strings != null) {
			if (strings.get(name) != null)
				localizedName = strings.get(name);
		}
		this.name = localizedName;
		proxy = file;
	}

	public FileLocation getProxy() {
		return proxy;
	}

	@Override
	public String getPath() {
		return proxy.getPath();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public boolean isDirectory() {
		return proxy.isDirectory();
	}

	@Override
	public IOLocation getParent() {
		return parent;
	}

	@Override
	public IOLocation getChild(String name) throws IOException {
		return proxy.getChild(name);
	}

	@Override
	public void mkdir() throws IOException {
		throw new IOException();
	}

	@Override
	public URL getURL() {
		return proxy.getURL();
	}

	@Override
	public IOLocation setName(String s) throws IOException {
		throw new IOException();
	}

	@Override
	public InputStream createInputStream() throws IOException {
		return proxy.createInputStream();
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		return proxy.createOutputStream();
	}

	@Override
	public long length() {
		return proxy.length();
	}

	@Override
	public void delete() throws IOException {
		throw new IOException();
	}

	@Override
	public boolean exists() {
		return proxy.exists();
	}

	@Override
	public long getModificationDate() {
		return proxy.getModificationDate();
	}

	@Override
	public boolean isHidden() {
		return proxy.isHidden();
	}

	@Override
	public boolean isSearchable() {
		return true;
	}

	@Override
	public boolean isAlias() {
		return proxy.isAlias();
	}

	@Override
	public boolean canRead() {
		return proxy.canRead();
	}

	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return true;
	}

	/**
	 * Shared by all Listing comparisons so that names containing numbers sort naturally.
	 */
	private static NaturalStringComparator stringComparator = new NaturalStringComparator(true);

	/**
	 * Cached icon image, filled lazily by getSharedMediaIcon and not serialized.
	 */
	transient BufferedImage image;

	/**
	 * Pairs a child with its display name and sort weight while a listing is built; name must be
	 * set before sorting.
	 */
	static class Listing implements Comparable<Listing> {
		float weight = 0f;
		IOLocation loc;
		String name;

		Listing(IOLocation loc) {
			this.loc = loc;
		}

		/**
		 * Lower weight sorts first, so with the default of 0 an entry weighted -1 precedes
		 * unweighted ones and one weighted 2 follows them; ties go to natural name order and then
		 * to the full path.
		 */
		@Override
		public int compareTo(Listing o) {

			if (weight < o.weight)
				return -1;
			if (weight > o.weight)
				return 1;

			int i = stringComparator.compare(name, o.name);
			if (i != 0)
				return i;
			return loc.getPath().compareTo(o.loc.getPath());
		}
	}

	/**
	 * Tries index_<language>.properties, then a prefix cut at the first underscore if the language
	 * has one, then index.properties; for French that is index_fr.properties and then
	 * index.properties, and null is returned when none exists.
	 */
	public FileLocation getPropertiesFile() {

		String localeName = locale.getLanguage();
		IOLocation child = proxy.getChild("index_" + localeName + ".properties");

		if (!child.exists()) {

			if (localeName.contains("_")) {
				String abbrLocaleName = localeName.substring(0, localeName.indexOf('_'));
				child = proxy.getChild("index_" + abbrLocaleName + ".properties");
			}

			if (!child.exists()) {
				child = proxy.getChild("index.properties");
			}
		}
		if (!child.exists())
			child = null;

		return (FileLocation) child;
	}

	public File getFile() {
		return proxy.getFile();
	}

	/**
	 * Runs in three phases with a cancellation check between each: gather children, localize and
	 * weigh them, then sort and publish. A cancel raises UserCancelledException, so nothing
	 * reaches destination until the final loop.
	 */
	@Override
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		checkCancellable(cancellable);

		ObservableList<IOLocation> incoming = new ObservableList<IOLocation>();
		proxy.listChildren(incoming, cancellable);

		Map<String, Listing> map = new HashMap<String, Listing>();

		for (IOLocation l : incoming) {
			String name = l.getName();

			// Any index*.properties file and the icon are metadata for this folder, not content,
			// so they never appear as children.
			boolean isPropertiesFile = name.startsWith("index") && name.endsWith(".properties");
			boolean isIconFile = name.equals(ICON_NAME);
			if (isPropertiesFile || isIconFile)
				continue;
			else {
				// Keyed by the real file name, which is also the key used in the properties file.
				map.put(name, new Listing(l));
			}
		}

		checkCancellable(cancellable);

		Strings localization = null;
		FileLocation localizationFile = getPropertiesFile();
		if (localizationFile != null)
			localization = Strings.loadStrings(localizationFile.getFile(), null);

		for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
			String filename = iter.next();
			Listing listing = map.get(filename);

			// A localized name replaces only the base name: with "song.mp3=Chanson" the child
			// shows as "Chanson.mp3"; files without a suffix take the value unchanged.
			String localizedName = (localization == null) ? null : localization.get(filename);
			if (localizedName == null)
				listing.name = filename;
			else {
				String suffix = MiscIO.getSuffix(filename);
				if (suffix != null && suffix.length() > 0)
					listing.name = localizedName + "." + suffix;
				else
					listing.name = localizedName;
			}

			// An optional "<filename>.weight" entry, such as "song.mp3.weight=2", sets the sort
			// weight; an unparsable value is printed and the weight stays 0.
			String w = localization == null ? null : localization.get(filename + ".weight");
			if (w != null) {
				try {
					listing.weight = Float.parseFloat(w);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		checkCancellable(cancellable);

		Listing[] listings = map.values().toArray(new Listing[map.size()]);
		Arrays.sort(listings);

		for (Listing l : listings) {
			// Each child keeps this location as parent and the same locale; its constructor may
			// rename it again if the messages bundle has a key equal to the localized name.
			destination.add(new SharedMediaLocation(this, l.name, (FileLocation) l.loc, locale));
		}

		checkCancellable(cancellable);
	}

	/**
	 * A null Cancellable never cancels.
	 */
	private void checkCancellable(Cancellable c) {
		if (c != null && c.isCancelled())
			throw new UserCancelledException();
	}

	@Override
	protected BufferedImage createDirectoryThumbnail(Dimension size, Cancellable cancellable) {
		BufferedImage bi = getSharedMediaIcon();
		if (bi != null)
			return bi;

		return super.createDirectoryThumbnail(size, cancellable);
	}

	/**
	 * Loads the icon file on first use; if it is missing or fails to load, the field stays null
	 * and the next call tries again, while errors are only printed.
	 */
	protected BufferedImage getSharedMediaIcon() {
		if (image == null) {
			try {
				IOLocation iconLoc = getChild(ICON_NAME);
				if (iconLoc.exists())
					image = ImageUtilities.createBufferedImage(iconLoc.getURL());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return image;
	}

	@Override
	public Icon getIcon(Cancellable cancellable) {
		BufferedImage bi = getSharedMediaIcon();
		if (bi != null)
			return new ImageIcon(bi);
		return super.getIcon(cancellable);
	}

	@Override
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
		BufferedImage bi = getSharedMediaIcon();
		if (bi != null)
			return bi;

		if ((bi = super.getThumbnail(size, cancellable)) != null)
			return bi;

		return proxy.getThumbnail(size, cancellable);
	}

}
