package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Each resource is written to its own temporary file and indexed by name.
 */
public class TempFileResourceManager implements ReadableResourceManager, Serializable {

	private static final long serialVersionUID = 1L;

	static long idCtr = 0;

	/**
	 * Ids come from a static counter without synchronization, so they are unique only when
	 * instances are created on a single thread.
	 */
	long id = idCtr++;
	
	Hashtable<String, File> table = null;
	
	public String addUniqueResource(String name, ResourceWriter resourceWriter) {

		/* Verify that the hash table is non null. */
		if (table == null) {
			table = new Hashtable<String, File>();
		}

		/* Find a unique name. */
		String uniqueName = name;
		int ctr = 2;
		// A taken name gets " 2", " 3", and so on: a second "a.png" becomes "a.png 2".
		while (table.containsKey(uniqueName)) {
			uniqueName = name + " " + ctr;
			ctr++;
		}

		/* Create a new file for the extra resource. */
		File newFile = null;
		try {
			// The suffix comes from the original name, so renamed duplicates keep the right file
			// type.
			String suffix = MiscIO.getSuffix(name);
			newFile = FileManager.createTempFile(-1,null,null,suffix,true);
			FileOutputStream out = new FileOutputStream(newFile);
			resourceWriter.outputResource(out);
			out.close();
		} catch (IOException e) {
			// Only the message is kept; the stack trace of the IOException is lost.
			throw new RuntimeException(e.getMessage());
		}

		/* Cache the file. */
		table.put(uniqueName, newFile);

		/* Push this name back. */
		return uniqueName;
	}

	public Hashtable<String, File> getTable() {
		if (table == null) {
			table = new Hashtable<String, File>();
		}
		
		return table;
	}
	
	public String addUniqueResource(String name, ResourceWriter resourceWriter, int priority) {
		return addUniqueResource(name,resourceWriter);
	}

	public long getID() {
		return id;
	}
	
	/**
	 * The file is written even when the name already exists, but the table keeps the first file,
	 * so the new one is never referenced.
	 */
	public String addResource(String name, ResourceWriter resourceWriter) {

		/* Verify that the hash table is non null. */
		if (table == null)
			table = new Hashtable<String, File>();

		/* Create a new file for the extra resource. */
		File newFile = null;
		try {
			String suffix = MiscIO.getSuffix(name);
			newFile = FileManager.createTempFile(-1,null,null,suffix,true);
			FileOutputStream out = new FileOutputStream(newFile);
			resourceWriter.outputResource(out);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}

		/* Cache the file. */
		if (!table.containsKey(name))
			table.put(name, newFile);

		/* Push this name back. */
		return name;
	}
}
