/*
 * Wraps one media-server URL as a browsable library item. A URL that contains a query string
 * counts as a folder, and any other URL counts as a file. listChildren asks MediaServer to parse
 * the URL into child URLs, filters file children through the panel's filename filter, and then
 * either pushes each child into a list model or returns them as an array. searchChildren works
 * only on the root item: it builds a query URL and lists it the same way. Weight, name and parent
 * are stored as entries on the ExtendedURL itself.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Vector;

/**
 * Library item that represents a media object accessed on the Web/LAN server.
 */
public class MediaServerLibraryObject implements ResourceObject {

	/**
	 * Besides the address, this holds named entries read with get and put, such as "name",
	 * "weight", "parent", "size" and "icon".
	 */
	ExtendedURL url;

	LibraryPanel library;

	/**
	 * Only the root constructor sets this, and searchChildren returns an empty array for every
	 * other item.
	 */
	boolean isRoot = false;
	
	Comparator defaultComparator;
	
	/**
	 * Builds the root item, pointing at the server's category base URL and shown under the fixed
	 * name "Media Online".
	 */
	public MediaServerLibraryObject(LibraryPanel library) {
		this.library = library;
		url = new ExtendedURL(MediaServer.getCategoryBase());
		url.setName("Media Online");
		isRoot = true;
	}

    /**
     * Only the item whose URL string exactly equals the category base gets a key, so the root
     * created above returns "library.mediaserver" and every child returns null.
     */
    public String getLibraryKey() {
        if(url.toString().equals(MediaServer.getCategoryBase())) {
            return "library.mediaserver";
        }
        else {
            return null;
        }
    }

	public MediaServerLibraryObject(LibraryPanel library, ExtendedURL url) {
		this.library = library;
		this.url = url;
		// A weight or levenshtein entry that does not parse as an integer is printed and ignored,
		// leaving weight at -1. When both entries are present, the levenshtein value is applied
		// second, so it is the one kept.
		if (url.get("weight") != null) {
			try {
				int value = Integer.parseInt((String) url.get("weight"));
				setWeight(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (url.get("levenshtein") != null) {
			try {
				int value = Integer.parseInt((String) url.get("levenshtein"));
				setWeight(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public MediaServerLibraryObject(LibraryPanel library, URL url) {
		this(library, new ExtendedURL(url));
	}

	public String getName() {
		return url.getName();
	}

	public boolean isResourceContainer() {
		// Any '?' in the URL makes this a folder, so query results are browsed rather than opened.
		return urlIsQuery(url.getURL());
	}

	public ResourceObject[] listChildren(SortedListModel listModel,
			Cancellable cancellable) {
		// Returns null without contacting anything when the server is unavailable, and also when
		// parsing fails or the caller cancels.
		if (!MediaServer.isAvailable()) {
			return null;
		}
		ResourceObject[] children = null;
		Vector urls;

		urls = MediaServer.parseURL(url.getURL(), this, cancellable);
		if (urls == null) {
			return null;
		}
		// With a list model, each accepted child is added to the model as it is built and null is
		// returned. Without one, an array is returned instead.
		if (listModel != null) {
			for (int i = 0; i < urls.size(); i++) {
				if (cancellable != null && cancellable.isCancelled()) {
					return null;
				}
				boolean add = true;
				// Query URLs are folders and always pass. Only file URLs are checked against the
				// panel's filter, by file name alone, with no directory.
				if (library != null
						&& library.getSupportedFilenameFilter() != null
						&& !urlIsQuery(((ExtendedURL) urls.get(i)).getURL())) {
					add = library.getSupportedFilenameFilter().accept(null,
							((ExtendedURL) urls.get(i)).getFileName());
				}
				if (add) {
					MediaServerLibraryObject lo = new MediaServerLibraryObject(
							library, (ExtendedURL) urls.get(i));
					library.addToList(listModel, lo, null, cancellable);
				}
			}
			return null;
		} else {
			if (urls == null) {
				return null;
			}
			// The array keeps one slot per parsed URL, so children the filter rejects remain as
			// null entries that callers must skip.
			children = new ResourceObject[urls.size()];
			for (int i = 0; i < children.length; i++) {
				if (cancellable != null && cancellable.isCancelled()) {
					return null;
				}

				boolean add = true;
				if (library != null
						&& library.getSupportedFilenameFilter() != null
						&& !urlIsQuery(((ExtendedURL) urls.get(i)).getURL())) {
					FilenameFilter filter = library
							.getSupportedFilenameFilter();
					String fileName = ((ExtendedURL) urls.get(i))
							.getFileName();
					add = filter.accept(null, fileName);
				}

				if (add) {
					children[i] = new MediaServerLibraryObject(library,
							(ExtendedURL) urls.get(i));
				}
			}
			if (cancellable != null && cancellable.isCancelled()) {
				return null;
			}
			return children;
		}
	}

	public ExtendedURL getURL() {
		return url;
	}
	
	private boolean urlIsQuery(URL u) {
		String s = u.toString();
		return s.indexOf("?") != -1;
	}

	public Object getObject() {
		return url;
	}

	/**
	 * The parent is read from the URL's "parent" entry, which setParent writes. An ExtendedURL or
	 * URL is wrapped in a new item, a ResourceObject is returned as is, and any other value yields
	 * null.
	 */
	public ResourceObject getParentObject() {
		Object parent = url.get("parent");
		if (parent == null)
			return null;
		if (parent instanceof ExtendedURL)
			return new MediaServerLibraryObject(library, (ExtendedURL) parent);
		if (parent instanceof URL)
			return new MediaServerLibraryObject(library, (URL) parent);
		if (parent instanceof ResourceObject)
			return (ResourceObject) parent;
		return null;
	}

	public void setParent(Object parent) {
		url.put("parent", parent);
	}

	public ResourceLabel getResourceLabel() {
		return new URLLibraryFileLabel(this);
	}

	class URLLibraryFileLabel extends LibraryFileLabel {
		public URLLibraryFileLabel(MediaServerLibraryObject libraryObject) {
			super(libraryObject, MediaServerLibraryObject.this.library);
			this.initialize(null, libraryObject.getURL());
			if (!libraryObject.isResourceContainer()) {
				ExtendedURL eu = libraryObject.getURL();
				String n = (String) eu.get("name");
				String w = (String) eu.get("width");
				String h = (String) eu.get("height");
				String s = (String) eu.get("size");
				try {
					// Converts a byte count to kilobytes with integer division, so "2048" becomes
					// "2k" and "1500" becomes "1k". A missing or non-numeric size throws and is
					// silently ignored.
					s = (Integer.parseInt(s) / 1024) + "k";
				} catch (Throwable t) {
				}
				tooltip = null;
				this.setToolTipText(n);
			} else {
				ExtendedURL eu = libraryObject.getURL();
				if (eu.get("icon") != null) {
					this.setUpdated(false);
				}
			}
		}
	}

	public ResourceObject[] searchChildren(LibraryQuery query,
			SortedListModel listModel, boolean recursive,
			Cancellable cancellable) {
		if (!isRoot) {
			return new ResourceObject[0];
		}
        Vector<ResourceObject> children = new Vector<ResourceObject>();
        try {
            String word = query.getRawQuery(true);
            // The raw query is URL-encoded as UTF-8 and appended to the query base, so "red fox"
            // is sent as "&query=red+fox".
            String searchUrl = MediaServer.getQueryBase("") + "&query="
                    + URLEncoder.encode(word, "UTF-8");
            MediaServerLibraryObject searchObject = new MediaServerLibraryObject(
                    library, new URL(searchUrl));
            // Passing a null list model makes listChildren return an array, which may contain null
            // entries for filtered URLs. Those entries are skipped below.
            ResourceObject[] results = searchObject.listChildren(null, cancellable);
            if (results != null) {
                for (int i = 0; i < results.length; i++) {
                    if (results[i] != null) {
                        // In exact-match mode, only results with weight 0 are kept. Otherwise
                        // every result passes this step.
                        boolean add = (query.getExactMatchesOnly() && results[i].getWeight() == 0) || !query.getExactMatchesOnly();

                        if(add) {
                            if (!results[i].isResourceContainer()
                                    && library != null
                                    && library.getSupportedFilenameFilter() != null
                                    && !urlIsQuery(((ExtendedURL) results[i]
                                            .getObject()).getURL())) {
                                add = library.getSupportedFilenameFilter().accept(
                                        null,
                                        ((ExtendedURL) results[i].getObject())
                                                .getFileName());
                            }
                            if (add) {
                                if (listModel != null) {
                                    library.addToList(listModel, results[i], null, cancellable);
                                } else {
                                    children.add(results[i]);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		// When a list model was given, results went straight into it, so this array is empty. Any
		// exception stops the loop, and whatever was gathered so far is returned.
		return children.toArray(new ResourceObject[children.size()]);
    }

	public int getChildCount() {
		// Always -1, so asking for a count never triggers a server request.
		return -1;
	}

	public Comparator getSortOrderForChildren() {
		// Created once on first use and then shared by every later call on this item.
		if(defaultComparator==null) {
			defaultComparator = new LibraryFileLabelComparator();
		}
		return defaultComparator;
	}
	
	public boolean isMissing() {
		return false;
	}

	/**
	 * Field initializers run before any constructor body, so a weight parsed in the constructor is
	 * not reset by this -1 default.
	 */
	int weight = -1;
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	@Override
	public String toString() {
		if(url!=null) {
			// Gives the full URL, including any query string.
			return url.getURL().toString();
		}
		return super.toString();
	}

}
