package com.t4l.translate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads properties files into a PropertiesManager: the ".properties" entries of a jar, the
 * ".properties" files in a folder and its subfolders, or one ".properties" file. A file named
 * "Base_fr.properties" holds the French texts of "Base.properties"; comments above a property
 * of an original file are kept as its comment. This is the reverse of WriteProperties.
 */
public class ReadProperties
{
	/**
	 * Reads what it can; a file that can't be read is reported and left out.
	 */
	public void load(File file, PropertiesManager pm)
	{
		try
		{
			read(file, pm);
		}
		catch (IOException e)
		{
			// A failure is only printed. Whatever was read before it stays in pm.
			e.printStackTrace();
		}
	}

	private void read(File file, PropertiesManager pm) throws IOException
	{
		// Anything that is neither a folder nor a ".properties" file is opened as a jar. A file
		// that is not a jar throws an IOException, which load reports.
		if (file.isDirectory())
		{
			// The path starts empty, so base names are relative to the chosen folder.
			loadDirectory(file, "", pm);
		}
		else if (file.getName().endsWith(".properties"))
		{
			InputStream in = new FileInputStream(file);
			try
			{
				// A single file is read by its bare name, so its base name has no folder part.
				load(file.getName(), in, pm);
			}
			finally
			{
				in.close();
			}
		}
		else
		{
			JarFile jar = new JarFile(file);
			try
			{
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements())
				{
					JarEntry entry = entries.nextElement();
					if (entry.isDirectory() || !entry.getName().endsWith(".properties")) continue;
					InputStream in = jar.getInputStream(entry);
					try
					{
						load(entry.getName(), in, pm);
					}
					finally
					{
						in.close();
					}
				}
			}
			finally
			{
				jar.close();
			}
		}
	}

	private void loadDirectory(File dir, String path, PropertiesManager pm) throws IOException
	{
		File[] files = dir.listFiles();
		// listFiles returns null for a folder that can't be listed; that folder is skipped.
		if (files == null) return;
		for (int a = 0; a < files.length; a++)
		{
			String name = path + files[a].getName();
			if (files[a].isDirectory())
			{
				loadDirectory(files[a], name + "/", pm);
			}
			else if (name.endsWith(".properties"))
			{
				InputStream in = new FileInputStream(files[a]);
				try
				{
					load(name, in, pm);
				}
				finally
				{
					in.close();
				}
			}
		}
	}

	/**
	 * Reads one properties file.
	 * @param path the file's path with "/" separators, such as "com/t4l/Strings_fr.properties".
	 */
	void load(String path, InputStream in, PropertiesManager pm) throws IOException
	{
		// For "com/t4l/Strings_fr.properties", this gives the base name "com/t4l/Strings_fr".
		String baseName = path.substring(0, path.length() - ".properties".length());
		String language = null;
		int slash = baseName.lastIndexOf('/');
		// Only the last path segment is searched, and the first underscore there splits it.
		// "Strings_es_MX" gives the language "es_MX" and the base "Strings".
		int underscore = baseName.indexOf('_', slash + 1);
		if (underscore != -1)
		{
			language = baseName.substring(underscore + 1);
			baseName = baseName.substring(0, underscore);
			pm.addLanguage(language);
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
		StringBuffer comment = new StringBuffer();
		String line;
		while ((line = reader.readLine()) != null)
		{
			String trimmed = line.trim();
			if (trimmed.length() == 0)
			{
				// A blank line ends a comment, so a comment is kept only when it sits directly
				// above a property.
				comment.setLength(0);
				continue;
			}
			if (trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!')
			{
				String c = trimmed.substring(1);
				// Only the first space after the comment sign is dropped, so deeper indentation
				// survives.
				if (c.startsWith(" ")) c = c.substring(1);
				if (comment.length() > 0) comment.append('\n');
				comment.append(c);
				continue;
			}
			// A line that ends in an odd number of backslashes goes on in the next line.
			StringBuffer logical = new StringBuffer(line);
			// The loop also stops at the end of the file, so a trailing continuation just ends the
			// property.
			while (endsWithContinuation(logical) && (line = reader.readLine()) != null)
			{
				logical.append('\n').append(line);
			}
			Properties p = new Properties();
			// Each logical line is parsed by Properties on its own, so escapes and separators are
			// handled as Properties handles them.
			p.load(new StringReader(logical.toString()));
			Enumeration names = p.propertyNames();
			while (names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				add(pm, baseName, name, language, p.getProperty(name), comment.toString());
			}
			// The comment is reset after each property, so it belongs only to the first property
			// below it.
			comment.setLength(0);
		}
	}

	private static boolean endsWithContinuation(StringBuffer sb)
	{
		int count = 0;
		// Trailing backslashes are counted. Two of them are an escaped backslash; three are an
		// escaped backslash plus a continuation.
		for (int a = sb.length() - 1; a >= 0 && sb.charAt(a) == '\\'; a--)
			count++;
		return count % 2 == 1;
	}

	private void add(PropertiesManager pm, String baseName, String name, String language, String value, String comment)
	{
		String key = PropertiesManager.createKey(baseName, name);
		Hashtable entry = (Hashtable) pm.get(key);
		if (entry == null)
		{
			entry = new Hashtable();
			entry.put(PropertiesManager.BASENAME_KEY, baseName);
			entry.put(PropertiesManager.NAME_KEY, name);
			// An entry first seen in a translation gets an empty original and comment until the
			// original file is read.
			entry.put(PropertiesManager.ORIGINAL_KEY, "");
			entry.put(PropertiesManager.COMMENT_KEY, "");
			pm.addEntry(key, entry);
		}
		if (language == null)
		{
			entry.put(PropertiesManager.ORIGINAL_KEY, value);
			// Comments are kept only from original files; comments in translated files are
			// dropped.
			entry.put(PropertiesManager.COMMENT_KEY, comment);
		}
		else
		{
			entry.put(language, value);
		}
	}
}
