/*
 * Resolves files on disk: it turns URLs into local files, reports the current directory and
 * searches for a named file or folder. The search builds a list of roots from the Java class path
 * and the media folder, then tries each root in order with the single-root findFile. The first
 * match that passes an optional CriteriaChecker is returned. When nothing is found, the list of
 * roots tried is printed in full only the first time that exact list fails, and a short message is
 * printed after that. isBundle and isShellFolderOrDirectory are separate checks on single files.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.net.AuthenticatingURL;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Pattern;

public class MiscFile
{
	public static File getFile(AuthenticatingURL path)
	{
		File file;
		try
		{
			// Takes the decoded path from the URI; if building the URI fails, falls back to the
			// URL's raw file part.
			file = new File(path.getURI().getPath());
		}
		catch (Exception ex)
		{
			file = new File(path.getFile());
		}
		return file;
	}

	public static File getFile(URL path)
	{
		try
		{
			return getFile( new AuthenticatingURL(path));
		}
		catch (URISyntaxException e)
		{
			// A URL that cannot be wrapped as a URI gives null rather than an exception.
			return null;
		}
	}
	public static String getCurrentDirectory()
	{
		String ret = "";
		File dir = new File(".");
		try
		{
			ret = dir.getCanonicalPath();
		}
		catch (IOException e1)
		{
			ret = dir.getAbsolutePath();
		}
		// Ensures the result ends with a separator, so callers can append a file name directly.
		if( !ret.endsWith(File.separator) )
			ret = ret + File.separator;
		return ret;
	}

	public static File findFile(String name, PrintStream out)
	{
		return findFile(name, out, true, true, false);
	}

	/**
	 * Shared by all callers: it holds each list of search roots that has already been printed in
	 * full, so repeated failures print only a short message.
	 */
	private static Vector<String> printedLists = new Vector<String>();

	public static File findFile(String name, PrintStream out, boolean useJavaPath, boolean useMedia, boolean searchRecursivelyInside)
	{
		return findFile(name, out, useJavaPath, useMedia, searchRecursivelyInside, null);
	}

	public static File findFile(String name, PrintStream out, boolean useJavaPath, boolean useMedia, boolean searchRecursivelyInside, CriteriaChecker criteria)
	{
		Vector<String> paths = new Vector<String>();
		if (useJavaPath)
		{
			String s[] = SystemConfiguration.getJavaClassPath().split(File.pathSeparator);
			for (String t : s)
			{
				paths.add(t);
			}
		}
		if (useMedia)
		{
			paths.add(SystemConfiguration.getT4LMediaFolder());
		}
		// Roots are tried in order, so class path entries win over the media folder.
		for (int i = 0; i < paths.size(); i++)
		{
			File file = findFile(name, paths.get(i), searchRecursivelyInside);
			if (file != null && (criteria == null || criteria.accepts(file)))
			{
				return file;
			}
		}
		if (out != null)
		{
			String list = "";
			for (int i = 0; i < paths.size(); i++)
			{
				if (i > 0) list = list + "\n";
				list = list + "\t" + paths.get(i);
			}
			if (printedLists.indexOf(list) == -1)
			{
				printedLists.add(list);
				out.println("The file/folder named \"" + name + "\" was not found in any of the following directories, or their ancestors:\n" + list);
			}
			else
			{
				out.println("The file/folder named \"" + name + "\" was not found.");
			}
		}
		return null;
	}

	/**
	 * Tries path/name, then the same name in each ancestor of path, and finally, if asked, every
	 * entry below path. For example, with path "/a/b" and name "x", it tries "/a/b/x", then
	 * "/a/x", then "/x". A path without a separator means name is resolved against the working
	 * directory instead.
	 */
	public static File findFile(String name, String path, boolean searchRecursivelyInside)
	{
		// find file named name in folder (want ancestors and children for convenience )
		String originalPath = path;
		File file;
		if (path != null && path.indexOf(File.separator) != -1)
		{
			file = new File(path + File.separator + name);
		}
		else
		{
			path = "";
			file = new File(name);
		}
		if (file.exists()) return file;
		// needs finding
		path = file.getParent();
		if (path == null) path = "";
		while (file != null && !file.exists())
		{
			if (path.indexOf(File.separator) != -1)
			{
				path = path.substring(0, path.lastIndexOf(File.separator));
				file = new File(path + File.separator + name);
			}
			else
			{
				// Once no separator is left, the climb stops with no result.
				file = null;
			}
		}
		if (file != null && file.exists()) return file;
		if (searchRecursivelyInside)
		{
			// The recursive search starts from the root as given, not from the last ancestor
			// tried, and returns the first entry whose name matches exactly.
			file = new File(originalPath);
			if (file.isDirectory())
			{
				FileTreeIterator iter = new FileTreeIterator(new File(originalPath));
				while (iter.hasNext())
				{
					File f = iter.next();
					if (f.getName().equals(name))
					{
						return f;
					}
				}
			}
		}
		return null;
	}

	private static Pattern macBundleExtensionPattern = Pattern
			.compile(".*\\.(app|nib|pkg|mpkg|bundle|dvdproj|lproj|framework|key)$", Pattern.CASE_INSENSITIVE);

	public static boolean isBundle(File f)
	{
		// Outside macOS nothing is a bundle; on macOS only the file name's extension is checked,
		// ignoring case.
		if (!OSTricks.usingMac)
		{
			return false;
		}
		if (macBundleExtensionPattern.matcher(f.getName()).matches())
		{
			return true;
		}
		return false;
	}

	public static boolean isShellFolderOrDirectory( File f )
	{
		return f.getPath().startsWith( "ShellFolder") || f.isDirectory();
	}

    public static interface CriteriaChecker
	{
		public boolean accepts(File f);
	}
}
