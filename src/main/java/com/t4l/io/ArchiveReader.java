/*
 * Per-thread scratch space for archive work, kept in a static Hashtable that maps each Thread to
 * its own Hashtable. A thread's table holds string properties under one private key, a
 * TaskDescription under another, and extracted files under their string names. The private Object
 * keys can never equal a string, so file names never clash with them. Entries last until that same
 * thread calls clear(), and one thread never sees another's table. addResource stands apart: it
 * finds an entry name that a ZipOutputStream accepts.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * This class is for globally accessible properties and objects set/retrieved by
 * the individual ArchiveReader implementations.
 */
public class ArchiveReader
{

	public static boolean debugging = false;

	/**
	 * Keyed by Thread objects; Hashtable's synchronized methods let several threads add their own
	 * tables at once.
	 */
	private static Hashtable tables = new Hashtable();

	private static Object monitorKey = new Object();

	private static Object propertyKey = new Object();

	public static void setProperty(String propertyName, String propertyValue)
	{
		if (debugging)
			System.out.println("Setting \"" + propertyName + "\" to \"" + propertyValue
				+ "\" for thread: " + Thread.currentThread());
		Hashtable t = getMyHashtable();
		Properties p = (Properties) t.get(propertyKey);
		if (p == null)
		{
			p = new Properties();
			t.put(propertyKey, p);
		}
		p.setProperty(propertyName, propertyValue);
	}

	public static String getProperty(String propertyName)
	{
		if (debugging)
			System.out.println("Getting \"" + propertyName + "\" for thread: " + Thread.currentThread());
		Hashtable t = getMyHashtable();
		Properties p = (Properties) t.get(propertyKey);
		// Both missing cases throw instead of returning null, so setProperty must have been called
		// on the same thread first.
		if (p == null)
			throw new RuntimeException("Illegal attempt to retrieve property \""
				+ propertyName + "\" when no properties have been stored yet.");
		String s = (String) p.get(propertyName);
		if (s == null)
			throw new RuntimeException("Illegal attempt to retrieve property \""
				+ propertyName + "\" when it has not been stored yet.");
		return s;
	}

	public static void putTaskDescription(TaskDescription monitor)
	{
		if (debugging)
			System.out.println("Assigned TaskDescription for thread: " + Thread.currentThread());

		Hashtable t = getMyHashtable();
		t.put(monitorKey, monitor);
	}

	public static TaskDescription getTaskDescription()
	{
		if (debugging)
			System.out.println("Retrieving TaskDescription for thread: " + Thread.currentThread());

		Hashtable t = getMyHashtable();
		// Unlike getProperty, this returns null when no TaskDescription was stored.
		return (TaskDescription) t.get(monitorKey);
	}

	/**
	 * Creates the current thread's table on first use. getFile reads tables directly instead, so
	 * it throws where the other accessors would create an empty table.
	 */
	private static Hashtable getMyHashtable()
	{
		Thread thread = Thread.currentThread();
		Hashtable table = (Hashtable) tables.get(thread);
		if (table == null)
		{
			table = new Hashtable();
			tables.put(thread, table);
		}
		return table;
	}

	/**
	 * Returns the key name used when adding the resource to the archive.
	 */
	public static String addResource(String suggestedKeyName, String suffix, ZipOutputStream out)
	{
		boolean uniqueKey = false;
		long ctr = 2;
		// "png" and ".png" give the same names. A null suffix throws NullPointerException here.
		if (!suffix.startsWith("."))
			suffix = "." + suffix;
		String zipKey = suggestedKeyName + suffix;
		// Loops until putNextEntry accepts a name; e.g. "img" with "png" tries "img.png", then
		// "img 2.png", "img 3.png". Only a duplicate entry error counts as a clash; any other
		// exception is rethrown as a RuntimeException.
		while (!uniqueKey)
		{
			try
			{
				out.putNextEntry(new ZipEntry(zipKey));
				uniqueKey = true;
			} catch (Exception e)
			{
				if (debugging)
				{
					System.out.println("When trying to use the key \"" + zipKey
							+ "\", the following error occurred:");
					ErrorManager.println(e);
				}
				String msg = e.getMessage();
				if (!(e instanceof ZipException) || msg == null || !msg.startsWith("duplicate entry"))
					throw new RuntimeException(e);
			}

			if (!uniqueKey)
				zipKey = suggestedKeyName + " " + (ctr++) + suffix;
		}
		if (debugging)
			System.out.println("Identified \"" + zipKey
				+ "\" as a unique key name for suggested key \"" + suggestedKeyName
				+ "\".");
		// The returned name's entry is left open on out, so the caller writes that entry's bytes
		// next.
		return zipKey;
	}

	public static File getFile(String key)
	{
		Hashtable table = (Hashtable) tables.get(Thread.currentThread());
		if (table == null)
			throw new RuntimeException(
				"Illegal attempt to retrieve an archived file \""
					+ key
					+ "\" when no archive has been read.  Or else an archive was read under a different thread.");
		File file = (File) table.get(key);
		if (file == null)
			throw new IllegalArgumentException("No file \"" + key
				+ "\" was extracted from this archive.");
		if (debugging)
			System.out.println("Mapped key \"" + key + "\" to file: \""
				+ file.getAbsolutePath() + "\"");
		return file;
	}

	public static void putFile(String key, File file)
	{
		Hashtable table = getMyHashtable();
		if (debugging)
			System.out.println("Mapped file \"" + file.getAbsolutePath() + "to key \""
				+ key + "\"");
		table.put(key, file);
	}

	/**
	 * Clear things out that the current thread has written to the static fields.
	 */
	public static void clear()
	{
		// Drops this thread's whole table, including its properties and TaskDescription, not only
		// its files.
		Thread thread = Thread.currentThread();
		if (debugging)
			System.out.println("Cleared the file table.");
		tables.remove(thread);
	}

}
