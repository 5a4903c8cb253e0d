/*
 * Builds query URLs for the configured media server, downloads its XML category and image
 * listings, and turns them into ExtendedURL entries or library objects for a LibraryPanel. A local
 * folder is mapped to a server category path by getEncodedMediaPath and turned into a query URL.
 * parseURL fetches that URL and scans it line by line, and listChildren wraps the resulting
 * entries as MediaServerLibraryObject or Pics4LearningLibraryObject children. Category-list
 * lookups use the function.xml endpoint and keep each downloaded listing in a static cache, which
 * later lookups search by locale and by id or name. One static Server tracks availability and is
 * created once, either by initialize or on demand by isAvailable.
 */
package com.t4l.swing.library;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.net.Server;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Access to the hosted media server.
 */

public class MediaServer
{

	/**
	 * Shared availability tracker. It stays null until initialize or isAvailable runs, and until
	 * then the status getters below return fallback values.
	 */
	private static Server server;
	// The "MediaServer.serverURL" setting points the client at another server (e.g. a local one).
	private static final String serverURL = PreferenceManager.roaming == null ? "http://media.vendor.example/"
			: PreferenceManager.roaming.getString("MediaServer.serverURL", "http://media.vendor.example/");

	public static String getQueryBase()
	{
		return getQueryBase("library");
	}

	public static String getCategoryBase()
	{
		return getQueryBase() + "&category=library";
	}

	public static String getThemesBase()
	{
		return getQueryBase("themes");
	}

	/**
	 * Builds "<server>query.xml?&locale=<default locale>" and appends an appID and a root_cat
	 * parameter. The appID is left out when the abbreviated id text contains "null", and root_cat
	 * is left out when it is null. Example: locale en_US, id "X" and root_cat "themes" give
	 * "...query.xml?&locale=en_US&appID=X&root_cat=themes".
	 */
	public static String getQueryBase(String root_cat)
	{
		String appID = Application.getAbbreviatedApplicationID().contains("null") ? "" : "&appID=" + Application.getAbbreviatedApplicationID();
		String qb = serverURL + "query.xml?&locale=" + Locale.getDefault() + appID;

		if (root_cat != null)
			qb += "&root_cat=" + root_cat;

		return qb;
	}

	public static String getFunctionBase()
	{
		// Unlike getQueryBase, this always appends the appID, even when its text contains "null".
		return serverURL + "function.xml?&locale=" + Locale.getDefault() + "&appID=" + Application.getAbbreviatedApplicationID();
	}

	/**
	 * Creates the Server once, pointed at the query.xml endpoint. Any later call returns at once,
	 * so the first call fixes the address that is probed.
	 */
	public static void initialize(ApplicationFrame<?> frame, String regcode)
	{
		if (server != null)
			return;

		server = new Server("Media Server", serverURL + "query.xml");
	}

	public static boolean isAvailable()
	{
		// Lazy creation lets callers check availability without calling initialize first.
		if (server == null)
			initialize(null, null);

		return server.isAvailable();
	}

	/**
	 * Before any server exists this reports Server.STATUS_UNKNOWN instead of reading the null
	 * field; getStatusCode and isTested do the same with -1 and false.
	 */
	public static int getStatus()
	{
		if (server == null)
			return Server.STATUS_UNKNOWN;
		else
			return server.getStatus();
	}

	public static int getStatusCode()
	{
		if (server == null)
			return -1;
		else
			return server.getStatusCode();
	}

	public static boolean isTested()
	{
		if (server == null)
			return false;
		else
			return server.isTested();
	}

	public static void reset()
	{
		// Does nothing until a server has been created.
		if (server != null)
			server.reset();
	}

	/**
	 * Maps a local file to the server query that lists the same category, using the library's
	 * media-server root for both the local subdirectory and root_cat. Example: under root
	 * "library", "<mediaDir>/Backgrounds/Sky" encodes to "Backgrounds/Sky" and then to "299/Sky",
	 * giving "...&root_cat=library&category=299/Sky". Returns null when the file lies outside that
	 * directory or when the URL is malformed.
	 */
	public static URL getCorrespondingURLForLocalResource(LibraryPanel library, File file, ResourceObject parentObject)
	{
		String mediaServerRoot = library.getMediaServerRoot(parentObject);
		String epath = getEncodedMediaPath(file, mediaServerRoot);

		if (epath == null)
			return null; // this resource is not in the medialibrary dir

		// Every occurrence of the text is replaced, wherever it appears in the path.
		epath = epath.replaceAll("Backgrounds", "299"); // 299 is the online Backgrounds category

		URL url = null;

		try
		{
			// The parent's own root is used only when both library and parent are present;
			// otherwise the default "library" root applies.
			if (library != null && parentObject != null)
				url = new URL(getQueryBase(mediaServerRoot) + "&category=" + epath);
			else
				url = new URL(getQueryBase() + "&category=" + epath);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Lists a folder's children by querying its matching server category. With a list model, each
	 * entry is added through library.addToList and null is returned. Without one, an array of the
	 * same objects is built. Entries whose URL contains the Pics4Learning category base become a
	 * single aliased Pics4LearningLibraryObject. A cancel seen at any check returns null.
	 */
	public static ResourceObject[] listChildren(LibraryPanel library, File file, ResourceObject parentObject, SortedListModel lm, Cancellable cancellable, Vector<String> ignorableNames)
	{
		String picsBase = Pics4LearningLibraryObject.getPicsCategoryBase();

		URL url = getCorrespondingURLForLocalResource(library, file, parentObject);
		ResourceObject[] children = null;

		Vector<ExtendedURL> v = parseURL(url, parentObject, cancellable); // parse

		if (v == null)
			return null;

		if (lm != null) // add to list model
		{
			for (int i = 0; i < v.size(); i++)
			{
				if (cancellable != null && cancellable.isCancelled())
					return null;

				ExtendedURL eu = v.get(i);

				if (eu.toString().contains(picsBase))
				{
					Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library);
					lo.setParent(parentObject);
					lo.setName(Strings.Get("LibraryPanel.MediaFolder.Pics4LearningAlias"));
					library.addToList(lm, lo, null, cancellable);
				}
				else
				{
					boolean add = true;
					String cname = (String) eu.get("category_name");

					if (cname != null)
					{
						// The category name is lowercased before the lookup, so ignorableNames
						// must hold lowercase entries to match. Filtering happens only in this
						// list-model branch.
						if (ignorableNames != null && ignorableNames.contains(cname.toLowerCase()))
							add = false;
					}

					if (add)
					{
						if (cancellable != null && cancellable.isCancelled())
							return null;

						MediaServerLibraryObject lo = new MediaServerLibraryObject(library, v.get(i));
						lo.setParent(parentObject);
						library.addToList(lm, lo, null, cancellable);
					}
				}
			}

			// The list-model path returns null every time, so callers read its results from the
			// model.
			return null;
		}
		else
		// else return an array of ResourceObjects
		{
			children = new ResourceObject[v.size()];

			for (int i = 0; i < children.length; i++)
			{
				if (cancellable != null && cancellable.isCancelled())
					return null;

				ExtendedURL eu = v.get(i);

				ResourceObject lo;

				if (eu.toString().contains(picsBase))
				{
					lo = new Pics4LearningLibraryObject(library);
					((Pics4LearningLibraryObject) lo).setParent(parentObject);
					((Pics4LearningLibraryObject) lo).setName(Strings.Get("LibraryPanel.MediaFolder.Pics4LearningAlias"));
				}
				else
				{
					lo = new MediaServerLibraryObject(library, v.get(i));
					((MediaServerLibraryObject) lo).setParent(parentObject);
				}

				children[i] = lo;
			}

			// This final check makes a cancel during the last construction still yield null rather
			// than a full array.
			if (cancellable != null && cancellable.isCancelled())
				return null;

			return children;
		}
	}

	/**
	 * Finds the part of the file's absolute path below the media directory, or below its
	 * mediaServerRoot subdirectory when the root is not "library". It does this by cutting
	 * trailing segments off the path until it equals that directory, ignoring case. Separators
	 * become "/", spaces "+" and apostrophes backslash-escaped. Example: md "/m" and file "/m/Clip
	 * Art/Cats" give "Clip+Art/Cats".
	 */
	public static String getEncodedMediaPath(File file, String mediaServerRoot)
	{
		String p = file.getAbsolutePath();
		String sep = SystemConfiguration.getFileSeparator();

		String path = null;
		String md = SystemConfiguration.mediaDirectory;

		if (!mediaServerRoot.equalsIgnoreCase("library"))
		{
			if (!md.endsWith(sep))
				md += sep;
			md += mediaServerRoot;
		}

		// The trailing separator is dropped because the cut-down ancestors never end in one, and
		// the equality test would otherwise never match.
		if (md.endsWith(sep))
			md = md.substring(0, md.length() - 1);

		while (p != null)
		{
			if (p.equalsIgnoreCase(md))
			{
				path = file.getAbsolutePath();

				// When the file is the directory itself there is no relative part, so the
				// directory's own absolute path is kept.
				if (path.length() > p.length())
				{
					path = path.substring((p.length() + 1), path.length());
					path = MiscIO.replaceText(path, sep, "/", true);
				}
				else
					path = p;

				break;
			}
			else if (p.lastIndexOf(sep) > 0 && p.length() > md.length())
			{
				p = p.substring(0, p.lastIndexOf(sep));
			}
			else
			{
				p = null;
				break;
			}
		}

		if (path == null)
			return null;
		else
		{
			String epath = MiscIO.replaceText(path, " ", "+");
			epath = MiscIO.replaceText(epath, "'", "\\'");
			epath = epath.replace("Pixie+3+Activities", "Activities");
			return epath;
		}
	}

	public static Vector<ExtendedURL> parseURL(URL url, Object parentObject, Cancellable cancellable)
	{
		return parseURL(url, parentObject, cancellable, false);
	}

	/**
	 * Downloads the URL and reads it as ISO-8859-1, acting on lines that start with "<category",
	 * "<subcategory" or "<image>". A category tag yields one entry per category only for root
	 * queries (URL containing "category=root"). Subcategory blocks count only for non-root
	 * queries, while image blocks count for all queries, and both are handed to parseKeys. A
	 * failed download returns the empty vector; a parse error returns whatever was gathered before
	 * it.
	 */
	public static Vector<ExtendedURL> parseURL(URL url, Object parentObject, Cancellable cancellable, boolean categoryOnly)
	{
		TaskDescription monitor = new TaskDescription();
		if (cancellable != null)
			monitor.bind(cancellable);

		byte[] xml = null;
		Vector<ExtendedURL> v = new Vector<ExtendedURL>();

		try
		{
			xml = MiscIO.download(url, monitor);
			// A null download is turned into an exception so that it takes the same logged,
			// empty-result path as other failures.
			if (xml == null)
				throw new NullPointerException();
		}
		catch (Exception e)
		{
			if (monitor != null)
				monitor.checkCancellation();

			ErrorManager.println(e);
			return v;
		}

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(xml);
			Charset cs = Charset.forName("ISO-8859-1");
			InputStreamReader isr = new InputStreamReader(bais, cs);
			BufferedReader br = new BufferedReader(isr);
			String s2;

			// Debug aid: when the "MediaServer.debugURL" preference occurs in the lowercased URL,
			// every raw line is echoed to standard output. The phrase itself is not lowercased, so
			// only a lowercase phrase can match.
			String searchPhrase = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString("MediaServer.debugURL", null);
			boolean output = searchPhrase != null && url.toString().toLowerCase().contains(searchPhrase);
			if (output)
				System.out.println("## beginning output of " + url.toString());

			boolean isRootQuery = (url.toString().indexOf("category=root") != -1) ? true : false;

			String parent = null;

			for (s2 = br.readLine(); s2 != null; s2 = br.readLine())
			{
				if (output)
					System.out.println(s2);

				s2 = s2.trim();

				if (s2.startsWith("<category"))
				{
					// The first category tag's attributes become the only entry, rewritten as tag
					// lines that parseKeys can read. Example: <category id="7" name="Cats"> is
					// stripped to id="7" name="Cats" followed by a space. Splitting on the
					// quote-space pair gives id="7 and name="Cats, which become <id>7</id> and
					// <name>Cats</name>.
					if (categoryOnly)
					{
						s2 = s2.replace("<category", "");
						s2 = s2.replace(">", "");
						s2 = s2.trim();
						s2 += " ";
						String[] pairs = s2.split("\" ");
						String keyString = "";
						for (String pair : pairs)
						{
							String[] keyValue = pair.split("=\"");
							String key = keyValue[0];
							String value = "";
							if (keyValue.length == 2)
								value = keyValue[1];

							keyString += "<" + key + ">" + value + "</" + key + ">\n";
						}
						ExtendedURL eu = parseKeys(keyString);
						v.add(eu); // add.
						return v;
					}
					else
					{
						// parseTag returns the first double-quoted value, so this is the category
						// tag's first attribute.
						parent = parseTag(s2);

						if (isRootQuery)
						{
							ExtendedURL eu = new ExtendedURL(new URL(getQueryBase() + "&category=" + parent)); // set parent url
							eu.setName(parent); // set name
							if (parentObject != null)
								eu.put("parent", parentObject); // set parent
							v.add(eu); // add.
						}
					}
				}
				else if (s2.startsWith("<subcategory"))
				{
					if (!isRootQuery)
					{
						String k = "";
						// The opening tag line is skipped. The block's body lines are joined with
						// newlines until the closing tag or the end of input.
						s2 = br.readLine().trim();

						while (s2 != null && !s2.startsWith("</subcategory>"))
						{
							k += s2 + "\n";
							s2 = br.readLine();
							if (s2 != null)
								s2 = s2.trim();
						}

						ExtendedURL eu = parseKeys(k);

						if (eu != null)
						{
							if (parentObject != null)
								eu.put("parent", parentObject); // set parent
							v.add(eu); // add.
						}
					}
				}
				else if (s2.startsWith("<image>"))
				{
					String k = "";
					// This collects the body the same way as the subcategory case.
					s2 = br.readLine().trim();

					while (s2 != null && !s2.startsWith("</image>"))
					{
						k += s2 + "\n";
						s2 = br.readLine();
						if (s2 != null)
							s2 = s2.trim();
					}

					ExtendedURL eu = parseKeys(k);

					if (eu != null)
					{
						if (parentObject != null)
							eu.put("parent", parentObject); // set parent
						v.add(eu); // add.
					}
				}
			}

			br.close();
			isr.close();
			bais.close();
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}

		return v;
	}

	// Downloaded category listings, reused by later lookups.
	private static ArrayList<String> categoryListCache = new ArrayList<String>();

	/**
	 * Lists the direct child categories of a parent through the categorylist function, using the
	 * id from getOnlineCategoryForResourceObject. A file-backed parent is swapped for a
	 * MediaServerLibraryObject built from its server entry, so the children's "parent" values are
	 * server objects. Returns an empty vector when there is no id, the download fails or parsing
	 * throws.
	 */
	public static Vector<ExtendedURL> parseFunctionCategoryList(ResourceObject parent)
	{
		String appID = Application.getAbbreviatedApplicationID();
		String locale = Locale.getDefault().toString();

		String id = getOnlineCategoryForResourceObject(parent);

		Vector<ExtendedURL> childrenURLs = new Vector<ExtendedURL>();

		if (id != null)
		{

			if (parent instanceof FileLibraryObject)
			{
				URL parentURL = getCorrespondingURLForLocalResource(((FileLibraryObject) parent).getLibraryPanel(), ((FileLibraryObject) parent).getFile(), parent);

				if (parentURL != null)
				{
					Vector<ExtendedURL> eURLs = parseURL(parentURL, parent, null, true);

					if (!eURLs.isEmpty())
					{
						ExtendedURL fullParentURL = eURLs.get(0);
						parent = new MediaServerLibraryObject(((FileLibraryObject) parent).getLibraryPanel(), fullParentURL);
					}
				}
			}

			BufferedReader reader;

			String workingCategoryListing = null;

			for (String categoryList : categoryListCache)
			{
				// A cached listing is reused only if its own text contains "locale=<locale>" and
				// the exact "<id>…</id>" tag.
				if (categoryList.contains("locale=" + locale) && categoryList.contains("<id>" + id + "</id>"))
				{
					workingCategoryListing = categoryList;
					break;
				}
			}

			try
			{
				if (workingCategoryListing == null)
				{
					URL url = new URL(serverURL + "function.xml?&locale=" + locale + "&appID=" + appID + "&function=categorylist&id=" + id);

					workingCategoryListing = MiscIO.download(url);
					if (workingCategoryListing == null)
						return childrenURLs;

					categoryListCache.add(workingCategoryListing);
				}

				reader = new BufferedReader(new StringReader(workingCategoryListing));

				String line = reader.readLine();

				boolean foundCategory = false;
				// Finds the parent's id line, then tracks nesting: "<category>" raises the depth
				// and "</category>" lowers it. Only depth-1 entries, the direct children, are
				// recorded. Example: child opens (1, recorded), grandchild opens (2, skipped), two
				// closes (1, 0), and the parent's close reaches -1, which ends the walk.
				while (line != null && !foundCategory)
				{
					if (line.contains("<id>" + id + "</id>"))
					{
						foundCategory = true;

						int catDepth = 0;

						line = reader.readLine();

						while (catDepth >= 0 && line != null)
						{
							if (line.contains("<category>"))
							{
								catDepth++;

								if (catDepth == 1)
								{
									// The child's id, category_name, name and icon must be on the
									// next four lines, in that order.
									line = reader.readLine();
									String childID = stripTag("id", line);

									line = reader.readLine();
									String childCategoryName = stripTag("category_name", line);

									line = reader.readLine();
									String childDisplayName = stripTag("name", line);

									line = reader.readLine();
									String childIcon = stripTag("icon", line);

									String queryBase = "library";

									// Children are queried under the "backgrounds" root when the
									// parent id is "299" or the parent URL has
									// root_cat=backgrounds, and under "library" otherwise.
									if (id.equals("299") || (parent instanceof MediaServerLibraryObject && ((MediaServerLibraryObject) parent).getURL().getURL().toString().toLowerCase().contains("root_cat=backgrounds")))
										queryBase = "backgrounds";

									URL childURL = new URL(getQueryBase(queryBase) + "&category=" + childID);

									ExtendedURL fullChildURL = new ExtendedURL(childURL);

									fullChildURL.put("parent", parent);
									fullChildURL.put("id", childID);
									fullChildURL.put("category_name", childCategoryName);
									fullChildURL.put("name", childDisplayName);
									fullChildURL.put("icon", childIcon);

									childrenURLs.add(fullChildURL);
								}
							}
							else if (line.contains("</category>"))
							{
								catDepth--;
							}

							line = reader.readLine();
						}
					}
					line = reader.readLine();
				}
			}
			catch (Throwable t)
			{
				ErrorManager.println(t);
			}
		}

		return childrenURLs;
	}

	/**
	 * Rebuilds the id, category_name, name and icon for one category URL from a categorylist
	 * listing. The last "/" segment after "category=" is the target: a numeric segment is matched
	 * by id, any other segment by category_name, and with no category the root_cat name is sought.
	 * Example: "...?&locale=en_US&appID=X&root_cat=library&category=Animals/Cats" looks for the
	 * name "Cats". Returns null when nothing matches or an error occurs.
	 */
	public static ExtendedURL parseCategoryFromFunctionCategoryList(URL url)
	{
		String locale = url.toString().substring(url.toString().indexOf("locale="));
		// The locale value must be followed by "&", and the appID value too when present.
		locale = locale.substring(locale.indexOf("=") + 1, locale.indexOf("&"));
		String appID = Application.getAbbreviatedApplicationID();
		if (url.toString().indexOf("appID=") >= 0)
		{
			appID = url.toString().substring(url.toString().indexOf("appID="));
			appID = appID.substring(appID.indexOf("=") + 1, appID.indexOf("&"));
		}
		String rootCat = url.toString().substring(url.toString().indexOf("root_cat="));

		if (rootCat.indexOf("&") >= 0)
			rootCat = rootCat.substring(rootCat.indexOf("=") + 1, rootCat.indexOf("&"));
		else
			rootCat = rootCat.substring(rootCat.indexOf("=") + 1);

		String[] categories = null;
		try
		{
			// Without "category=", indexOf gives -1 and substring throws. The catch then leaves
			// categories null, so the root category is sought instead.
			String cat = url.toString().substring(url.toString().indexOf("category="));
			cat = cat.substring(cat.indexOf("=") + 1);
			categories = cat.split("/");
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}

		BufferedReader reader;

		String workingCategoryListing = null;

		for (String categoryList : categoryListCache)
		{
			// The cache is searched by locale text and root category name, not by the target
			// category.
			if (categoryList.contains("locale=" + locale) && categoryList.contains("<category_name>" + rootCat + "</category_name>"))
			{
				workingCategoryListing = categoryList;
				break;
			}
		}

		try
		{
			if (workingCategoryListing == null)
			{
				// parseURL is used to obtain the category ID #, which is
				// not available in a library URL.
				Vector<ExtendedURL> urls = parseURL(url, null, null, true);

				if (urls != null && !urls.isEmpty())
				{
					ExtendedURL extendedURL = urls.get(0);
					String id = (String) extendedURL.get("id");
					URL fURL = new URL(serverURL + "function.xml?&locale=" + locale + "&appID=" + appID + "&function=categorylist&id=" + id);
					workingCategoryListing = MiscIO.download(fURL);
				}

				if (workingCategoryListing == null)
					return null;

				categoryListCache.add(workingCategoryListing);

			}

			reader = new BufferedReader(new StringReader(workingCategoryListing));

			String line = reader.readLine();

			boolean foundCategory = false;
			String id = "";
			String categoryToFind = "";
			String idToFind = null;
			if (categories == null || categories.length == 0)
			{
				categoryToFind = rootCat;
			}
			else
			{
				// If category is a number, assign to <id>.
				String cat = categories[categories.length - 1]; // last category in list
				try
				{
					Integer.parseInt(cat);
					id = cat;
					idToFind = cat;
				}
				catch (NumberFormatException nfe)
				{
					// Not a number, categoryToFind = result.
					categoryToFind = cat;
				}
			}

			// In a name search, id keeps the most recent <id> line, so a match takes the id listed
			// just before the category_name line. In an id search, the match moves line forward
			// onto the category_name line.
			while (line != null && !foundCategory)
			{
				if (line.contains("<id>"))
				{
					if (idToFind == null)
					{

						id = stripTag("id", line);
					}
					else
					{
						// The whole id tag is compared, so only the exact id matches here.
						if (line.contains("<id>" + idToFind + "</id>")) // only iterate to <ID> if category is a number
						{
							foundCategory = true;
							line = reader.readLine();
						}
					}
				}

				// Category is found; line already iterated, so skip this iteration.
				if (foundCategory || line.contains("<category_name>" + categoryToFind + "</category_name>"))
				{
					foundCategory = true;
					String childID = id;

					// Category name is the current line, otherwise
					// the 'ID' that we used would get skipped in the
					// next iteration.
					String childCategoryName = stripTag("category_name", line);

					line = reader.readLine();
					String childDisplayName = stripTag("name", line);

					line = reader.readLine();
					String childIcon = stripTag("icon", line);

					ExtendedURL fullChildURL = new ExtendedURL(url);
					fullChildURL.put("id", childID);
					fullChildURL.put("category_name", childCategoryName);
					fullChildURL.put("name", childDisplayName);
					fullChildURL.put("icon", childIcon);
					return fullChildURL;
				}
				else
				{
					line = reader.readLine();
				}

			}
		}
		catch (Throwable t)
		{
			ErrorManager.println(t);
		}
		return null;
	}

	/**
	 * Removes the tag text, trims, and deletes every backslash, which undoes the escaping from
	 * getEncodedMediaPath. Example: stripTag("name", "  <name>Rock\'s</name>") gives "Rock's".
	 */
	private static String stripTag(String tag, String line)
	{
		line = line.replace("<" + tag + ">", "");
		line = line.replace("</" + tag + ">", "");
		line = line.trim();
		line = line.replace("\\", "");

		return line;
	}

	/**
	 * Returns the HTML-decoded text between the first two double quotes. When there are fewer than
	 * two quotes, substring throws and the result is null.
	 */
	private static String parseTag(String s)
	{
		try
		{
			String n = s.substring(s.indexOf("\"") + 1);
			n = n.substring(0, n.indexOf("\""));
			n = HTMLUtils.decode(n, false);

			return n;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads "<key>value</key>" lines into a map, HTML-decoding values and turning spaces into "+"
	 * in values that start with "http:/". With a "src" key, the entry's URL is that value;
	 * otherwise an "id" key gives a category query for it; with neither the result is null. Every
	 * pair is copied onto the ExtendedURL. An IOException becomes a RuntimeException with a
	 * localized message.
	 */
	private static ExtendedURL parseKeys(String keys)
	{
		try
		{
			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			BufferedReader br = new BufferedReader(new StringReader(keys));
			String nextLine = br.readLine();

			String key = null;
			String data = null;
			String s = "";

			while (nextLine != null)
			{
				// A value that spans lines is built by joining the trimmed lines with no separator
				// until the closing tag for the current key appears.
				s += nextLine;
				s = s.trim();

				if (key == null && s.charAt(0) == '<')
				{
					s = s.substring(1);
					key = s.substring(0, s.indexOf(">"));
					s = s.substring(key.length() + 1);
				}

				if (s.indexOf("</" + key + ">") != -1)
				{
					data = s.substring(0, s.indexOf("</" + key + ">"));

					if (data.startsWith("http:/")) // spaces in URLs become '+'
						data = MiscIO.replaceText(data, " ", "+");

					data = HTMLUtils.decode(data, false);

					hashtable.put(key, data);
					s = "";
					key = null;
				}

				nextLine = br.readLine();
			}

			if (hashtable.get("src") == null)
			{
				if (hashtable.get("id") == null)
					return null;

				ExtendedURL eu = new ExtendedURL(new URL(getQueryBase() + "&category=" + hashtable.get("id")));
				Enumeration<String> e = hashtable.keys();

				while (e.hasMoreElements())
				{
					String k = e.nextElement();
					eu.put(k, hashtable.get(k));
				}

				if (hashtable.get("name") != null)
					eu.setName(hashtable.get("name"));

				if (hashtable.get("category_name") != null)
					eu.put("category_name", hashtable.get("category_name"));

				if (hashtable.get("icon") != null)
					eu.put("icon", hashtable.get("icon"));

				return eu;
			}
			else
			{
				if (hashtable.get("src") == null)
					return null;

				ExtendedURL eu = new ExtendedURL(new URL(hashtable.get("src")));

				Enumeration<String> e = hashtable.keys();

				while (e.hasMoreElements())
				{
					String k = e.nextElement();
					eu.put(k, hashtable.get(k));
				}

				if (hashtable.get("name") != null)
					eu.setName(hashtable.get("name"));

				return eu;
			}
		}
		catch (IOException e)
		{
			ErrorManager.println(e);
			throw new RuntimeException(Strings.Get("LibraryPanel.ImageRetrieveError"));
		}
	}

	/**
	 * Strips the directory and extension, then asks the server's getname function for a localized
	 * name, keeping the text of the last line that starts with "<name". Example: "a/b/Cat.png"
	 * becomes "Cat". A dot at index 0 or 1 is not treated as an extension, so "a.png" is kept
	 * whole. Download or parse failures return the stripped name.
	 */
	public static String getName(String resource)
	{
		int idx = resource.lastIndexOf("/");

		if (idx > -1)
			resource = resource.substring(idx + 1);

		idx = resource.lastIndexOf(".");

		if (idx > 1)
			resource = resource.substring(0, idx);

		String q = getFunctionBase();
		q += "&function=getname&resource=" + resource;
		byte[] xml = null;

		try
		{
			URL url = new URL(q);
			xml = MiscIO.download(url, new TaskDescription());
			if (xml == null)
				throw new NullPointerException();
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return resource;
		}

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(xml);
			Charset cs = Charset.forName("ISO-8859-1");
			InputStreamReader isr = new InputStreamReader(bais, cs);
			BufferedReader br = new BufferedReader(isr);
			String s2;

			String localizedName = null;

			for (s2 = br.readLine(); s2 != null; s2 = br.readLine())
			{
				s2 = s2.trim();

				if (s2.startsWith("<name"))
				{
					String n = s2.substring(s2.indexOf(">") + 1);
					n = n.substring(0, n.indexOf("<"));
					localizedName = HTMLUtils.decode(n, false);
				}
			}

			br.close();
			isr.close();
			bais.close();
			return localizedName;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return resource;
		}
	}

	/**
	 * A media-server object supplies the "id" stored on its URL, and a file-backed object gets it
	 * from a categoryOnly query of its matching server URL. Any other object, or a lookup that
	 * finds nothing, yields null.
	 */
	public static String getOnlineCategoryForResourceObject(ResourceObject resourceObject)
	{
		Object idObject = null;

		if (resourceObject instanceof MediaServerLibraryObject)
		{
			ExtendedURL url = ((MediaServerLibraryObject) resourceObject).getURL();
			idObject = url.get("id");
		}
		else if (resourceObject instanceof FileLibraryObject)
		{
			FileLibraryObject fileLibraryObject = (FileLibraryObject) resourceObject;
			URL url = getCorrespondingURLForLocalResource(fileLibraryObject.getLibraryPanel(), fileLibraryObject.getFile(), resourceObject);

			if (url != null)
			{
				Vector<ExtendedURL> eURLs = parseURL(url, resourceObject, null, true);

				if (!eURLs.isEmpty())
				{
					idObject = eURLs.get(0).get("id");
				}
			}
		}

		if (idObject != null)
			return idObject.toString();
		else
			return null;
	}

	public static boolean isMediaServerResource(Object res)
	{
		// res must not be null, since its string form is read directly.
		String r = res.toString();
		// Matching is on the host text anywhere in the string, so any object whose string form
		// contains either host, or that starts with the set server address, counts.
		return r.indexOf("media.vendor.example") > -1 || r.indexOf("media2.vendor.example") > -1 || r.startsWith(serverURL);
	}
}
