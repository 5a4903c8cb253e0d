/*
 * Converts library resource objects to and from compact strings of the form "encoding:path" so
 * they can be stored and rebuilt later. ResourceType maps each short encoding to a type and
 * supplies a root prefix, which is stripped when encoding and prepended again when decoding.
 * getStringRepresentationOfResourceObject picks the type from the object's class and location, and
 * cleanPath or getNiceURLPathFor turns an empty path into "root".
 * getResourceObjectFromStringRepresentation reads the type back, uses uncleanPath to turn "root"
 * into an empty path where it needs to, and builds the matching library object for the panel.
 * Every type except user directories is rebuilt only when honorAppPreference is set and the
 * matching roaming preference is on; otherwise the result is null.
 */
package com.t4l.swing.library;

import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.net.URL;

public class ResourceObjectFactory
{
	/** The various types of Resource Objects that are supported by the system */
	public enum ResourceType
	{
		/** Represents an item in the clip art library */
		CLIP_ART("library"),
		/** Represents an item in the Pics 4 Learning library */
		P4L("pics"),
		/** Represents an iPhoto library */
		IPHOTO("iphoto"),
		/** Represents an ITunes library */
		ITUNES("itunes"),
		/** Represents an item in the Photos library */
		PHOTOS("photo"),
		/** Represents an item in the My Pictures library */
		PICTURES("picture"),
		/** Represents an item in the My Documents library */
		DOCUMENTS("documents"),
		/** Represents an item in the Backgrounds library */
		BACKGROUNDS("backgrounds"),
		/** Represents an item that appears in the User Directory Library */
		USER_DIRECTORY("user.directory");

		/** String encoding that represents this resource type */
		private String stringEncoding = null;

		/** Use the String encoding */
		private ResourceType(final String stringEncoding)
		{
			this.stringEncoding = stringEncoding;
		}

		/** Gets a type corresponding to the specified String encoding, or null */
		public static ResourceType getTypeForEncoding(final String stringEncoding)
		{
			// This is a linear scan over the constants; the encodings are distinct literals, so at
			// most one matches.
			for (final ResourceType type : ResourceType.values())
			{
				// The argument sits on the right of equals, so a null argument matches nothing and
				// returns null instead of throwing.
				if (type.stringEncoding.equals(stringEncoding))
				{
					return type;
				}
			}
			// An unknown encoding ends up here; in the decoder a null type falls through every
			// branch, so the result is null.
			return null;
		}

		/** Gets a prefix that should be removed from locations before encoding, as for example the root URLs for the type */
		public static String getURLPrefix(final ResourceType type)
		{
			// The type must not be null, because switching on a null enum throws
			// NullPointerException.
			switch (type)
			{
				case CLIP_ART:
				{
					// When the local directory is missing, the prefix is "" and every path starts
					// with it, which is why the encoder skips CLIP_ART in that case.
					return (MiscIO.getMediaDirectory("Clip Art") == null) ? "" : MiscIO.getMediaDirectory("Clip Art").getPath();
				}
				case P4L:
				{
					return Pics4LearningLibraryObject.getPicsQueryBase();
				}
				// An empty prefix leaves the whole path in the encoding; for USER_DIRECTORY that
				// is the full absolute path.
				case IPHOTO:
				case ITUNES:
				case USER_DIRECTORY:
				{
					// No useful prefix
					return "";
				}
				case PHOTOS:
				{
					// PHOTOS has the same empty-prefix rule as CLIP_ART, and the encoder checks
					// for it in the same way.
					return (MiscIO.getMediaDirectory("Photos") == null) ? "" : MiscIO.getMediaDirectory("Photos").getPath();
				}
				case PICTURES:
				{
					return SystemConfiguration.mypictures;
				}
				case DOCUMENTS:
				{
					return SystemConfiguration.mydocuments;
				}
				case BACKGROUNDS:
				{
					return MediaServer.getQueryBase("backgrounds");
				}
				default:
				{
					return "";
				}
			}
		}

		/** The encoding to use when converting this instance to a String */
		public String getStringEncoding()
		{
			return this.stringEncoding;
		}
	}

	/** Creates a resource object from the specified string encoding. The library panel is used
	 *  by the LibraryObject creators. Unless the flag is set, only user directories are created;
	 *  otherwise the preferences for each type get honored in object creation */
	public static ResourceObject getResourceObjectFromStringRepresentation(final String stringRepresentation, final LibraryPanel libraryPanel,
			final boolean honorAppPreference)
	{
		// A null string gives a null object, so it never reaches split.
		if (stringRepresentation == null)
		{
			return null;
		}

		// type:encoded path
		final String[] parts = stringRepresentation.split(":", 2);
		// The split limit of 2 keeps any later colons in the path, so "user.directory:C:/x" splits
		// into "user.directory" and "C:/x". A string without a colon gives a one-element array;
		// only the iPhoto and iTunes branches check the length, so the other types need the colon.
		final ResourceType resourceType = ResourceType.getTypeForEncoding(parts[0]);
		ResourceObject resourceObject = null;
		// Because && short-circuits, libraryPanel is only dereferenced for the preference lookup
		// when the type matches and the flag is set.
		if ((resourceType == ResourceType.CLIP_ART) && honorAppPreference && PreferenceManager.roaming.getBoolean("library.clipart", libraryPanel.getApplicationFrame().getMediaLibraryDefaultState("library.clipart")))
		{
			// Use the local clip art if it exists, otherwise the corresponding server clip art
			final File mediaDirectory = MiscIO.getMediaDirectory("Clip Art");
			// With no local Clip Art directory, this branch leaves the result null.
			if (mediaDirectory != null)
			{
				// uncleanPath turns "root" back into "", so "library:root" resolves to the media
				// directory followed by "/".
				final String resourcePath = mediaDirectory.toString() + "/" + ResourceObjectFactory.uncleanPath(parts[1]);
				File file = new File(resourcePath);
				// When the path does not exist locally, the equivalent location on the media
				// server is used instead.
				if (!file.exists())
				{
					// resourceObject is still null when it is passed here.
					final URL url = MediaServer.getCorrespondingURLForLocalResource(libraryPanel, file, resourceObject);
					ExtendedURL eu = MediaServer.parseCategoryFromFunctionCategoryList(url);
					// If no category can be parsed from the URL, the raw URL is wrapped and named
					// after the local file.
					if (eu == null)
					{
						eu = new ExtendedURL(url);
						eu.setName(file.getName());
					}

					resourceObject = new MediaServerLibraryObject(libraryPanel, eu);
				}
				else if (file.getName().equals("Clip Art"))
				{
					// Use the standard library panel
					resourceObject = libraryPanel.createLibraryObject("library.clipart", new File(resourcePath));
				}
				else
				{
					// It is a normal directory
					resourceObject = new FileLibraryObject(libraryPanel, new File(resourcePath), null);
				}
			}
		}
		else if ((resourceType == ResourceType.IPHOTO) && honorAppPreference && PreferenceManager.roaming.getBoolean("library.iphoto", libraryPanel.getApplicationFrame().getMediaLibraryDefaultState("library.iphoto")))
		{
			// "iphoto" without a colon gives an object with an empty name.
			final String name = (parts.length > 1) ? parts[1] : "";
			resourceObject = new IPhotoLibraryObject(libraryPanel, name);
		}
		else if ((resourceType == ResourceType.ITUNES) && honorAppPreference && PreferenceManager.roaming.getBoolean("library.itunes", libraryPanel.getApplicationFrame().getMediaLibraryDefaultState("library.itunes")))
		{
			final String name = (parts.length > 1) ? parts[1] : "";
			resourceObject = new ITunesLibraryObject(libraryPanel, name);
		}
		else if (resourceType == ResourceType.P4L && honorAppPreference && PreferenceManager.roaming.getBoolean("library.pics4learning", libraryPanel.getApplicationFrame().getMediaLibraryDefaultState("library.pics4learning")))
		{
			final StringBuilder urlPath = new StringBuilder();
			String name = null;
			// The path is not uncleaned here, so "root" is sent literally as the category. For
			// example, "pics:Animals/Dogs" becomes the prefix plus
			// "&category=Animals&subcategory=Dogs" with the name "Dogs", and "pics:root" becomes
			// "&category=root" with the name "Pics4Learning".
			urlPath.append(ResourceType.getURLPrefix(ResourceType.P4L));
			final String resourcePath = parts[1];
			final String[] resourcePathComponents = resourcePath.split("/");
			urlPath.append("&category=");
			for (int i = 0; i < resourcePathComponents.length; i++)
			{
				if (i > 0)
				{
					urlPath.append("&subcategory=");
				}
				urlPath.append(resourcePathComponents[i]);

				// The name is overwritten on every pass, so it ends up as the last path component,
				// or "Pics4Learning" for the whole path "root".
				if (resourcePath.equals("root"))
				{
					name = "Pics4Learning";
				}
				else
				{
					name = resourcePathComponents[i];
				}
			}
			final ExtendedURL url = new ExtendedURL(urlPath.toString());
			url.setName(name);
			resourceObject = new Pics4LearningLibraryObject(libraryPanel, url);
		}
		else if (resourceType == ResourceType.BACKGROUNDS && honorAppPreference && PreferenceManager.roaming.getBoolean("library.backgrounds", libraryPanel.getApplicationFrame().getMediaLibraryDefaultState("library.backgrounds")))
		{
			String urlPath = MediaServer.getQueryBase("Backgrounds");
			String category = ResourceObjectFactory.uncleanPath(parts[1]);
			// An empty category, which comes from "root", falls back to 299; the encoder also
			// treats a category=299 URL as a backgrounds location.
			if (category.isEmpty())
			{
				category = "299";
			}
			urlPath = urlPath + "&category=" + category;
			// A malformed URL or any failure during parsing is logged, and the result stays null.
			try
			{
				final ExtendedURL url = MediaServer.parseCategoryFromFunctionCategoryList(new URL(urlPath));
				// If parsing returns null, no object is built.
				if (url != null)
				{
					resourceObject = new MediaServerLibraryObject(libraryPanel, url);
				}
			} catch (final Throwable t)
			{
				ErrorManager.println(t);
			}
		}
		else if ((resourceType == ResourceType.DOCUMENTS) && honorAppPreference && PreferenceManager.roaming.getBoolean("library.mydocuments", libraryPanel.getApplicationFrame().getMediaLibraryDefaultState("library.mydocuments")))
		{
			// For "documents:root", the path becomes the prefix followed by "/".
			final String resourcePath = ResourceType.getURLPrefix(ResourceType.DOCUMENTS) + "/" + ResourceObjectFactory.uncleanPath(parts[1]);
			resourceObject = new FileLibraryObject(libraryPanel, new File(resourcePath), null);
			((FileLibraryObject) resourceObject).setShouldListServerChildren(false);
		}
		else if ((resourceType == ResourceType.PHOTOS) && honorAppPreference && PreferenceManager.roaming.getBoolean("library.photo", libraryPanel.getApplicationFrame().getMediaLibraryDefaultState("library.photo")))
		{
			final String resourcePath = ResourceType.getURLPrefix(ResourceType.PHOTOS) + "/" + ResourceObjectFactory.uncleanPath(parts[1]);
			resourceObject = new FileLibraryObject(libraryPanel, new File(resourcePath), null);
			((FileLibraryObject) resourceObject).setShouldListServerChildren(false);
		}
		else if ((resourceType == ResourceType.PICTURES) && honorAppPreference && PreferenceManager.roaming.getBoolean("library.mypictures", libraryPanel.getApplicationFrame().getMediaLibraryDefaultState("library.mypictures")))
		{
			final String resourcePath = ResourceType.getURLPrefix(ResourceType.PICTURES) + "/" + ResourceObjectFactory.uncleanPath(parts[1]);
			resourceObject = new FileLibraryObject(libraryPanel, new File(resourcePath), null);
			((FileLibraryObject) resourceObject).setShouldListServerChildren(false);
		}
		else if (resourceType == ResourceType.USER_DIRECTORY)
		{
			// The path is used as written, with no uncleaning, because the encoder keeps the
			// leading separator for this type.
			final String resourcePath = parts[1];
			final File file = new File(resourcePath);
			// This is the only type built whatever honorAppPreference says; paths that are missing
			// or are not directories give null.
			if (file.exists() && file.isDirectory())
			{
				resourceObject = new FileLibraryObject(libraryPanel, file, null);
				((FileLibraryObject) resourceObject).setShouldListServerChildren(false);
			}
		}

		return resourceObject;
	}

	/** Gets a String encoding of a resource object such that it can be reinstantiated by
	 *  the getResourceObjectFromStringRepresentation method */
	public static String getStringRepresentationOfResourceObject(final ResourceObject resourceObject)
	{
		// A null object encodes as "", which the decoder turns back into null because "" matches
		// no type.
		if (resourceObject == null)
		{
			return "";
		}

		StringBuilder stringRep = new StringBuilder();
		if (resourceObject instanceof FileLibraryObject)
		{
			final FileLibraryObject fileLO = (FileLibraryObject) resourceObject;
			final File file = fileLO.getFile();
			String filePath = (file == null) ? "" : file.getAbsolutePath();
			// The order matters because the first matching prefix wins. USER_DIRECTORY comes last
			// because its empty prefix matches every path and so acts as the fallback.
			final ResourceType[] fileResourceTypes = new ResourceType[]
					{ ResourceType.CLIP_ART, ResourceType.DOCUMENTS, ResourceType.PHOTOS, ResourceType.PICTURES, ResourceType.USER_DIRECTORY };

			for (final ResourceType type : fileResourceTypes)
			{
				// CLIP_ART and PHOTOS are skipped when their directory is missing, since their
				// empty prefix would otherwise claim every file.
				if ((filePath.startsWith(ResourceType.getURLPrefix(type))) && ((type != ResourceType.CLIP_ART) || (MiscIO.getMediaDirectory("Clip Art") != null)) && ((type != ResourceType.PHOTOS) || (MiscIO.getMediaDirectory("Photos") != null)))
				{
					stringRep.append(type.getStringEncoding());
					// For example, with the prefix "/home/u/Documents", the file
					// "/home/u/Documents/Art" leaves "/Art", and cleanPath turns that into
					// "documents:Art".
					filePath = filePath.substring(ResourceType.getURLPrefix(type).length());
					stringRep.append(":");
					// USER_DIRECTORY keeps its leading separator so the decoder gets back an
					// absolute path.
					stringRep.append(ResourceObjectFactory.cleanPath(filePath, type != ResourceType.USER_DIRECTORY));
					break;
				}
			}
		}
		else if (resourceObject instanceof IPhotoLibraryObject)
		{
			final String name = resourceObject.getName();
			stringRep.append(ResourceType.IPHOTO.getStringEncoding());
			stringRep.append(":");
			// The name is written unescaped; the decoder's two-part split keeps any colons inside
			// it.
			stringRep.append(name);
		}
		else if (resourceObject instanceof ITunesLibraryObject)
		{
			final String name = resourceObject.getName();
			stringRep.append(ResourceType.ITUNES.getStringEncoding());
			stringRep.append(":");
			stringRep.append(name);
		}
		else if (resourceObject instanceof MediaServerLibraryObject)
		{
			final MediaServerLibraryObject mediaServerLO = (MediaServerLibraryObject) resourceObject;
			final ExtendedURL url = mediaServerLO.getURL();

			if (url != null)
			{
				String urlPath = url.getURL().toString();
				if (urlPath == null)
				{
					urlPath = "";
				}
				// The URL counts as a background if it contains the backgrounds query base
				// (ignoring case) or the category 299 query; every other media server object is
				// encoded as clip art.
				final boolean isBackground = ((urlPath.toLowerCase().contains(ResourceType.getURLPrefix(ResourceType.BACKGROUNDS).toLowerCase())) || urlPath.toLowerCase().contains("root_cat=library&category=299"));

				if (isBackground)
				{
					stringRep.append(ResourceType.BACKGROUNDS.getStringEncoding());
					// The encoded path is built from the category names of the object's ancestors,
					// not from the URL itself.
					urlPath = ResourceObjectFactory.getNiceURLPathFor(mediaServerLO);
				}
				else
				{
					stringRep.append(ResourceType.CLIP_ART.getStringEncoding());
					urlPath = ResourceObjectFactory.getNiceURLPathFor(mediaServerLO);
				}
				stringRep.append(":");
				stringRep.append(urlPath);
			}
		}
		else if (resourceObject instanceof Pics4LearningLibraryObject)
		{
			final Pics4LearningLibraryObject p4LLO = (Pics4LearningLibraryObject) resourceObject;
			final ExtendedURL url = p4LLO.getURL();
			if (url != null)
			{
				String urlPath = url.getURL().toString();
				String urlName = url.getName();
				if (urlPath == null)
				{
					urlPath = "";
				}
				if (urlName == null)
				{
					urlName = "";
				}
				// The encoded path comes from the object's position in the tree, so the URL and
				// name read above do not end up in the string.
				urlPath = ResourceObjectFactory.getNiceURLPathFor(p4LLO);
				stringRep.append(ResourceType.P4L.getStringEncoding());
				stringRep.append(":");
				stringRep.append(urlPath);
			}
		}
		else
		{
			// An unsupported class encodes as "", which decodes to null.
			System.err.println("Don't support string encoding of " + resourceObject.getClass());
			stringRep = new StringBuilder("");
		}

		return stringRep.toString();
	}

	/** Cleans up the specified path so that it will be a reasonable portion of the encoding - removing
	 *  leading file separators and fixing "root" */
	private static String cleanPath(String path, final boolean stripLeadingFileSeparator)
	{
		// Only one leading separator is removed, and only for types whose prefix was stripped.
		if (stripLeadingFileSeparator)
		{
			if (path.startsWith(File.separator))
			{
				path = path.substring(1);
			}
		}

		// "C:" is removed anywhere in the path and backslashes become slashes, so the Windows user
		// path "C:\Docs\Art" encodes as "/Docs/Art".
		path = path.replace("C:", "");
		path = path.replace("\\", "/");
		// A file equal to its prefix leaves an empty path, which is written as "root".
		if (path.isEmpty())
		{
			path = "root";
		}
		return path;
	}

	/** Cleans up the path to remove "root" */
	private static String uncleanPath(String path)
	{
		// Only the exact string "root" is reversed, so a path such as "root/x" is kept as it is.
		if (path.equals("root"))
		{
			path = "";
		}
		return path;
	}

	/** Generates an appropriate String representation of the library object's path to use in the encoded string representation */
	private static String getNiceURLPathFor(final ResourceObject resourceObject)
	{
		final StringBuilder urlPathRep = new StringBuilder();
		// The object adds its own segment unless it is a Pics4Learning root or has no parent.
		// Media server objects contribute their URL's category_name.
		if ((!(resourceObject instanceof Pics4LearningLibraryObject) || !((Pics4LearningLibraryObject) resourceObject).isRoot) && (resourceObject.getParentObject() != null))
		{
			if (resourceObject instanceof MediaServerLibraryObject)
			{
				urlPathRep.append(((MediaServerLibraryObject) resourceObject).getURL().get("category_name"));
			}
			else
			{
				urlPathRep.append(resourceObject.getName());
			}
		}
		ResourceObject parent = resourceObject.getParentObject();

		// The loop walks up the tree, prepending one segment per ancestor, until it reaches the
		// clip art library. It also stops early at the backgrounds library, at a server node whose
		// URL contains category 65 or 299, or at a Pics4Learning root.
		while ((parent != null) && (!"library.clipart".equals(parent.getLibraryKey())))
		{
			if (("library.backgrounds".equals(parent.getLibraryKey())) || ((parent instanceof MediaServerLibraryObject) && (((MediaServerLibraryObject) parent).getURL().getURL().toString().contains("category=65"))) || ((parent instanceof MediaServerLibraryObject) && (((MediaServerLibraryObject) parent).getURL().getURL().toString().contains("category=299"))) || ((parent instanceof Pics4LearningLibraryObject) && (((Pics4LearningLibraryObject) parent).isRoot)))
			{
				break;
			}
			else
			{
				// For example, Dogs under Animals under the clip art root yields "Animals/Dogs".
				if (resourceObject instanceof MediaServerLibraryObject)
				{
					urlPathRep.insert(0, ((MediaServerLibraryObject) parent).getURL().get("category_name") + "/");
				}
				else
				{
					urlPathRep.insert(0, (parent.getName() + "/"));
				}
			}

			parent = parent.getParentObject();
		}

		// Top-level nodes produce no segments and are encoded as "root", which the decoder maps
		// back to the base location.
		if (urlPathRep.length() == 0)
		{
			urlPathRep.append("root");
		}

		return urlPathRep.toString();
	}
}
