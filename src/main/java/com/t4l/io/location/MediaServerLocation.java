/*
 * Read-only IOLocation for one media-server entry, described by an ExtendedURL that holds both the
 * address and keyed metadata such as "weight", "icon", "thumbsrc" and "parent". An entry whose URL
 * contains a '?' counts as a directory. Its children come from MediaServer.parseURL, and each
 * returned ExtendedURL is wrapped in a new MediaServerLocation. Other entries are read by opening
 * their URL as a stream. Writing, renaming, deleting and mkdir all throw IOException. The static
 * getActivities picks the Activities category whose name starts with the requested language code.
 */
package com.t4l.io.location;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.MediaServer;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.ChangeListener;

public class MediaServerLocation extends AbstractLocation {
	ExtendedURL url;


	/** Get the Activities directory in the language of the given locale.
	*/
	public static MediaServerLocation getActivities(final Locale locale) {

		// Find the abbreviated language name, e.g., "fr" for french.
		final String name = locale.toString();
		// Reduces a locale string to its language part, e.g. "fr_CA" becomes "fr", while a plain
		// "fr" has no '_' and is kept whole.
		final int pos = name.indexOf('_');
		final String loc = (pos == -1 ? name : name.substring(0, pos));

		// The query itself is fixed to locale=en_US; the language choice is made afterwards by
		// matching category names against the language code.
		try {
			// Get a list of the Activities categories into a vector.
			final Vector<ExtendedURL> cats = MediaServer.parseURL(new URL(
					(PreferenceManager.roaming == null ? "http://content.example/"
					: PreferenceManager.roaming.getString("MediaServer.serverURL", "http://content.example/")) + "query.xml?"
					+ "&locale=en_US"
					+ "&appID="
					+ Application.getAbbreviatedApplicationID()
					+ "&root_cat=library&category=Activities"), null, null);

			// Return only the activities directory with the
			// language requested.
			for (int i = 0; i < cats.size(); ++i) {
				// The first category whose name starts with the language code wins, so "fr" also
				// matches a name such as "french".
				if (cats.get(i).getName().startsWith(loc)) {
					return new MediaServerLocation(cats.get(i));
				}
			}
			// No category matched; failures in the request or the parsing are caught below and
			// also produce null.
			return null;

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public MediaServerLocation(ExtendedURL url) {
		this.url = url;
	}

	public int getWeight() {
		if (url != null) {
			Object o = url.get("weight");
			if (o != null) {
				// The weight is stored as a string; a value that is not an integer makes parseInt
				// throw NumberFormatException to the caller.
				return Integer.parseInt((String)o);
			}
		}
		return 0;
	}

	public Icon getIcon(Cancellable cancellable) {
		// getIconImage may return null, in which case there is no icon.
		BufferedImage bi = getIconImage();
		if (bi == null) return null;
		return new ImageIcon(bi);
	}

	protected BufferedImage getIconImage() {
		// An empty or missing "icon" entry means there is no icon. A load failure is logged and
		// also gives null.
		final String path = (String)url.get("icon");
		if (path != null && path.length() > 0) {
			try {
	      URL thumbURL = new URL(path);
		  	return ImageUtilities.createBufferedImage(thumbURL);
			} catch (Exception e) {
				ErrorManager.println(e);
				return null;
			}
		} else return null;
	}

	public java.awt.image.BufferedImage getThumbnail(Dimension dim, Cancellable cancellable) {
		// Tries the "thumbsrc" image first. If it fails to load, the error is logged and the
		// method falls through to the icon, then to a directory thumbnail, and finally to null for
		// plain files.
		if (url.get("thumbsrc") != null) {
	    try {
	      URL thumbURL = new URL((String)url.get("thumbsrc"));
	      BufferedImage bi = ImageUtilities.createBufferedImage(thumbURL);
	      return FileLocation.Border.create(bi, dim);
	    } catch (Exception e) {
	      ErrorManager.println(e);
	    }
		}
		BufferedImage bi = getIconImage();
		if (bi != null) return FileLocation.Border.create(bi, dim);

		if (isDirectory()) {
			return createDirectoryThumbnail(dim, cancellable);
		} else {
			return null;
		}
	}

	private static String getRootURL(Locale locale) {
		String media_media = MediaServer.getQueryBase("templates");
		// Appends the locale's language, e.g. "&category=fr", to the templates query base.
		media_media += "&category=" + locale.getLanguage();
		return media_media;
	}

	public MediaServerLocation(String name) {
		// Builds the root templates query for the default strings' locale, then overrides the
		// display name on the new URL.
		this(new ExtendedURL(getRootURL(Strings.getDefaultStrings().getLocale())));
		url.setName(name);
	}

	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	protected void listChildren2(ObservableList<IOLocation> destination, final Cancellable cancellable) {
		// The adapter forwards cancellation to the caller's Cancellable; without one (the sidebar
		// lists with none) there is nothing to forward.
		Vector children = MediaServer.parseURL(getURL(), this, cancellable == null ? null : new TaskDescription() {
			public boolean cancel() {
				return cancellable.cancel();
			}
			public boolean isCancelled() {
				return cancellable.isCancelled();
			}
			public void removeCancelListener(ChangeListener listener) {
				cancellable.removeCancelListener(listener);
			}
			public void addCancelListener(ChangeListener listener) {
				cancellable.addCancelListener(listener);
			}
		});
		// parseURL returned nothing, so the destination is left unchanged.
		if (children == null) return;

		// replace each ExtendedURL in place with a location wrapping it
		for (int i = 0; i < children.size(); ++i) {
			// On cancellation the method returns before addAll, so a partly converted list is
			// never added.
			if (cancellable != null && cancellable.isCancelled()) return;

			ExtendedURL u = (ExtendedURL)children.get(i);
			MediaServerLocation newLoc = new MediaServerLocation(u);
			// The same Vector is reused, so after this loop it holds MediaServerLocations rather
			// than ExtendedURLs.
			children.setElementAt(newLoc, i);
		}
		destination.addAll(children);
	}
	public String toString() {
		return "MediaServerLocation[ url = \"" + url.getURL().toString() + "\" name = \"" + getName() + "\" ]";
	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return false;
	}

	public InputStream createInputStream() throws IOException {
		return getURL().openStream();
	}

	public OutputStream createOutputStream() throws IOException {
		throw new IOException("unsupported operation");
	}

	public void delete() throws IOException {
		throw new IOException("unsupported operation");
	}

	public boolean exists() {
		return true;
	}

	public IOLocation getChild(String name) throws IOException {
		ObservableList<IOLocation> children = new ObservableList<IOLocation>();
		// Lists every child with a fresh TaskDescription and returns the first whose name matches
		// ignoring case, or null if none does.
		listChildren(children, new TaskDescription());
		for (int i = 0; i < children.size(); ++i) {
			IOLocation l = children.get(i);
			if (l.getName().equalsIgnoreCase(name)) return l;
		}
		return null;
	}

	public long getModificationDate() {
		return 0;
	}

	public String getName() {
		return url.getName();
	}

	public IOLocation getParent() {
		// The "parent" entry may hold an ExtendedURL, a plain URL or a MediaServerLocation, and
		// each is turned into a location. Any other type is treated like a missing parent.
		Object o = url.get("parent");
		if (o == null) {
			return null;
		} else if (o instanceof ExtendedURL) {
			return new MediaServerLocation((ExtendedURL)o);
		} else if (o instanceof URL) {
			return new MediaServerLocation(new ExtendedURL((URL)o));
		} else if (o instanceof MediaServerLocation) {
			return (MediaServerLocation)o;
		} else {
			return null;
		}
	}

	public String getPath() {
		return url.getURL().toString();
	}
	public boolean equals(Object obj) {
		if (!(obj instanceof MediaServerLocation)) return false;
		MediaServerLocation other = (MediaServerLocation)obj;
		// Two locations are equal when their URL strings are equal, whatever their names or
		// metadata.
		return other.getURL().toString().equals(getURL().toString());
	}

	public URL getURL() {
		return url.getURL();
	}

	public boolean isAlias() {
		return false;
	}

	public boolean isDirectory() {
		return urlIsQuery(url.getURL());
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
		throw new IOException("unsupported operation");
	}

	public IOLocation setName(String n) throws IOException {
		throw new IOException("unsupported operation");
	}

	/** does URL contain a query (?xxx) */
	private boolean urlIsQuery(URL url) {
		String str = url.toString();
		return str.indexOf("?") != -1;
	}
}
