package com.t4l.swing.library;

import com.t4l.io.BetterFile;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.util.CollectionFactory;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class SearchCache
{
	/** A search entry - caches the words that we will search on, as well as the children
	 * (for directories, which might be bundles). */
	public static class SearchEntry implements Serializable
	{
		public SearchEntry(String[] searchWords, String[] childrenKeys)
		{
			this.searchWords = searchWords;
			this.chidrenKeys = childrenKeys;
		}
		String[] searchWords;
		String[] chidrenKeys;
		public String[] getChidrenKeys()
		{
			return this.chidrenKeys;
		}
		public String[] getSearchWords()
		{
			return this.searchWords;
		}
	}

	/** Caches the searches for the specified existing file or directory, and its children,
	 *  on a background thread */
	public static void add(final BetterFile file, final FilenameFilter filter)
	{
		if (file == null)
		{
			return;
		}

		if (!file.exists())
		{
			return;
		}

		// This check is outside the lock and is repeated in cacheFileSearch, so two quick calls
		// may both start threads, but entries are only written once per key.
		if (cache.containsKey(file.getAbsolutePath()))
		{
			return;
		}

		final Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				final long start = System.currentTimeMillis();
				cacheFileSearch(file, filter);
				int keys = 0;
				final String info = "";

				// The count is taken under the cache lock because the map is shared with other
				// caching threads.
				synchronized (cache)
				{
					keys = CollectionFactory.countKeys(cache);
				}

				System.err.println("Cached Search " + file.getName() + ": " + (System.currentTimeMillis() - start) + "ms " + keys + " keys");
				System.err.println("   " + info);
			}
		};

		new Thread(r, "Caching Search: " + file.getName()).start();
	}

	// The search cache: maps key String (absolute path) to a search entry which caches searchable words
	// and file's children
	static Map cache = CollectionFactory.getHashMap(false);

	public static void putSearchEntry(final Object key, final SearchEntry se)
	{
		synchronized (cache)
		{
			cache.put(key, se);
		}
	}

	public static SearchEntry getSearchEntry(final Object key)
	{
		synchronized (cache)
		{
			return (SearchEntry) cache.get(key);
		}
	}

	// Add entries for the file, and for all of its children if it is a directory
	public static void cacheFileSearch(final BetterFile file, final FilenameFilter filter)
	{
		if (file == null)
		{
			return;
		}

		if (!file.exists())
		{
			return;
		}

		synchronized (cache)
		{
			// The absolute path is the key both here and for children, so an already cached
			// subtree stops the recursion.
			if (cache.containsKey(file.getAbsolutePath()))
			{
				return;
			}
		}

		boolean shouldSearch = false;
		ResourceBundle res = null;

		// Bundles are treated like files: their metadata comes from the parent's index.properties
		// and their contents are not walked.
		if (file.isDirectory() && (!MiscFile.isBundle(file)))
		{
			// The file properties get checked within the directory
			final File rf = new File(file, "index.properties");
			if (rf.exists() && rf.canRead())
			{
				res = ExternalResourceBundle.getBundle(rf, Strings.preferenceLocale);
			}
			shouldSearch = (file.canRead());
		}
		else
		{
			// The file properties get checked within the parent directory
			final File rf = new File(file.getParentFile(), "index.properties");
			if (rf.exists() && rf.canRead())
			{
				res = ExternalResourceBundle.getBundle(rf, Strings.preferenceLocale);
			}
			// Plain files must pass the filter, be visible, not start with "." and be readable;
			// directories need only be readable and are not filtered themselves.
			shouldSearch = ((filter == null || (filter.accept(file.getParentFile(), file.getName()))) && (!file.isHidden()) && (!file.getName().startsWith(".")) && (file.canRead()));
		}
		if (shouldSearch)
		{
			final String filename = file.getName();
			final String name = com.t4l.io.MiscIO.getFileNameWithoutSuffix(filename);

			// Generate our search words - for example
			// Dog_Walking.jpg words = Dog_Walking.jpg, Dog_Walking, dog, walking
			final Vector searchWords = new Vector();
			boolean addedFilename = false;
			if (res != null)
			{
				try
				{
					// ResourceBundle.getString throws MissingResourceException for a missing key,
					// so a file lacking a title skips its ".keys" lookup as well through the catch
					// below.
					if (res.getString(filename) != null)
					{
						searchWords.add(filename);
						searchWords.add(res.getString(filename));
						addedFilename = true;
					}
					if (res.getString((filename + ".keys")) != null)
					{
						final String keys = res.getString((filename + ".keys"));
						final StringTokenizer st = new StringTokenizer(keys, ",");
						while (st.hasMoreTokens())
						{
							searchWords.add(st.nextToken().trim());
						}
					}
				} catch (final Throwable t)
				{
					// No metadata for the file.
				}
			}

			// The filename-derived words are used only when index.properties gives no title, e.g.
			// "Dog_Walking.jpg" adds "Dog_Walking.jpg", "Dog_Walking", "Dog", "Walking".
			if (!addedFilename)
			{
				searchWords.add(filename);
				searchWords.add(name);

				if (name.indexOf(" ") != -1)
				{
					final StringTokenizer st = new StringTokenizer(name, " ");
					while (st.hasMoreTokens())
					{
						searchWords.add(st.nextToken().trim());
					}
				}
				if (name.indexOf("_") != -1)
				{
					final StringTokenizer st = new StringTokenizer(name, "_");
					while (st.hasMoreTokens())
					{
						searchWords.add(st.nextToken().trim());
					}
				}
			}

			final String key = file.getAbsolutePath();
			String[] children = null;
			final String[] keyWords = (String[]) searchWords.toArray(new String[searchWords.size()]);

			if (file.isDirectory() && (!MiscFile.isBundle(file)))
			{
				// listFiles returns null when the directory cannot be listed, which would throw
				// here despite the canRead check.
				final File[] f = file.listFiles(filter);
				children = new String[f.length];

				for (int i = 0; i < f.length; i++)
				{
					children[i] = f[i].getAbsolutePath();
				}
			}

			final SearchEntry entry = new SearchEntry(keyWords, children);
			// The entry is stored before recursing so children see their parent already cached.
			putSearchEntry(key, entry);

			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
				{
					cacheFileSearch(new BetterFile(children[i]), filter);
				}
			}
		}

	}

	public static void main(final String[] args)
	{
		final File file = MiscIO.getMediaDirectory("Clip Art");
		add(BetterFile.getBetterFile(file), null);
	}
}
