/*
 * Keeps a separate table of values for each thread, keyed by the Thread object in one static
 * Hashtable. Each table holds string properties, one TaskDescription and File objects mapped by
 * key. A separate helper adds a zip entry under a name not yet used in the stream. Every accessor
 * goes through getMyHashtable, which creates the calling thread's table on first use, except
 * getFile, which needs a table to exist already. A thread's entries last until that same thread
 * calls clear, so values stored on one thread are not visible to another.
 */
package com.obberex;

import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * This class can associate distinct instances of variables with each thread in
 * the running application.
 * 
 */
public class ArchiveReader {

	/**
	 * When true, each operation prints a trace line naming the current thread to standard output.
	 */
	public static boolean debugging = false;

	/**
	 * Maps each Thread to its own Hashtable; that inner table mixes the two private marker objects
	 * below with the String keys given to putFile.
	 */
	private static Hashtable tables = new Hashtable();

	/**
	 * Private marker keys: being plain Objects, they can never equal a String file key stored in
	 * the same per-thread table.
	 */
	private static Object monitorKey = new Object();

	private static Object propertyKey = new Object();

	public static void setProperty(String key, String value) {
		if (debugging) System.out.println("Setting \"" + key + "\" to \"" + value + "\" for thread: " + Thread.currentThread());
		Hashtable table = getMyHashtable();
		Properties props = (Properties) table.get(propertyKey);
		// The Properties object is created lazily, on the first setProperty call made by this
		// thread.
		if (props == null) {
			props = new Properties();
			table.put(propertyKey, props);
		}
		props.setProperty(key, value);
	}

	public static String getProperty(String key) {
		if (debugging) System.out.println("Getting \"" + key + "\" for thread: " + Thread.currentThread());
		Hashtable table = getMyHashtable();
		Properties props = (Properties) table.get(propertyKey);
		// These lookups go through getMyHashtable, which creates the thread's table if needed, so
		// a thread that never stored a property reaches this exception rather than a no-table
		// error.
		if (props == null) throw new RuntimeException("Illegal attempt to retrieve property \"" + key + "\" when no properties have been stored yet.");
		String val = (String) props.get(key);
		if (val == null) throw new RuntimeException("Illegal attempt to retrieve property \"" + key + "\" when it has not been stored yet.");
		return val;
	}

	public static void putTaskDescription(TaskDescription monitor) {
		if (debugging) System.out.println("Assigned TaskDescription for thread: " + Thread.currentThread());
		Hashtable table = getMyHashtable();
		table.put(monitorKey, monitor);
	}

	public static TaskDescription getTaskDescription() {
		if (debugging) System.out.println("Retrieving TaskDescription for thread: " + Thread.currentThread());
		Hashtable table = getMyHashtable();
		// Returns null when this thread has stored no TaskDescription.
		return (TaskDescription) table.get(monitorKey);
	}

	private static Hashtable getMyHashtable() {
		Thread thread = Thread.currentThread();
		Hashtable table = (Hashtable) tables.get(thread);
		if (table == null) {
			table = new Hashtable();
			tables.put(thread, table);
		}
		return table;
	}

	/**
	 * Returns the entry name actually used. The first try is gestalt + ext, then "gestalt 2.ext",
	 * "gestalt 3.ext" and so on, for example "img.png" and then "img 2.png". An ext without a
	 * leading dot gets one. Only a duplicate entry error from putNextEntry counts as a taken name;
	 * any other exception is rethrown as a RuntimeException.
	 */
	public static String addResource(String gestalt, String ext, ZipOutputStream out) {
		boolean uniqueName = false;
		// Numbering starts at 2 because the bare name counts as the first copy.
		long ctr = 2;
		if (!ext.startsWith(".")) ext = "." + ext;
		String name = gestalt + ext;
		while (!uniqueName) {
			try {
				out.putNextEntry(new ZipEntry(name));
				uniqueName = true;
			} catch (Exception e) {
				if (ArchiveReader.debugging) {
					System.out.println("When trying to use the key \"" + name + "\", the following error occurred:");
					ErrorManager.println(e);
				}
				String msg = e.getMessage();
				if (!(e instanceof ZipException) || msg == null || !msg.startsWith("duplicate entry")) throw new RuntimeException(e);
			}
			if (!uniqueName) name = gestalt + " " + ctr++ + ext;
		}
		if (ArchiveReader.debugging) System.out.println("Identified \"" + name + "\" as a unique key name for suggested key \"" + gestalt + "\".");
		return name;
	}

	public static File getFile(String key) {
		// Looks up the table directly instead of through getMyHashtable, so a thread that never
		// stored anything gets an error rather than a new empty table.
		Hashtable table = (Hashtable) tables.get(Thread.currentThread());
		if (table == null) throw new RuntimeException("Illegal attempt to retrieve an archived file \"" + key + "\" when no archive has been read.  Or else" + " an archive was read under a different thread.");

		File f = (File) table.get(key);
		if (debugging && f != null) System.out.println("Mapped key \"" + key + "\" to file: \"" + f.getAbsolutePath() + "\"");
		if (f == null) throw new IllegalArgumentException("No file \"" + key + "\" was extracted from this archive.");
		return f;
	}

	public static void putFile(String key, File f) {
		Hashtable table = getMyHashtable();
		if (debugging) System.out.println("Mapped file \"" + f.getAbsolutePath() + "to key \"" + key + "\"");
		table.put(key, f);
	}

	public static void clear() {
		Thread thread = Thread.currentThread();
		if (debugging) System.out.println("Cleared the file table.");
		// Drops this thread's properties, TaskDescription and file mappings at once; the next
		// store creates a fresh table.
		tables.remove(thread);
	}

}
