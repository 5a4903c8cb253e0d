/*
 * Maps export resource names to writers, prefixing each name with a directory taken from an
 * explicit per-resource assignment or else from a suffix filter. Names pass through filterName
 * before they are stored, so stored keys and returned names carry that prefix. With
 * compareResources on, each comparable writer is rendered once in resourceCompare, and a match on
 * output size and checksum makes addUniqueResource return the earlier name instead of adding an
 * entry.
 */
package com.t4l.export.html;

import com.t4l.export.AbstractExportWriter;
import com.t4l.io.CRCFakeOutputStream;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.util.Hashtable;
import java.util.Map;

public class HTMLResourceManager implements ResourceManager {
	TaskDescription taskDescription;
	boolean compareResources = true;

	public void addTypeFilter(String type, String dir) {
		this.typeFilterTable.put(type, dir);
	}

	public void clearTypeFilter() {
		this.typeFilterTable.clear();
	}

	public void assignDirectoryForResource(String directory, String resource) {
		if (directory == null)
			directory = ROOT_DIRECTORY;

		this.resourceDirectoryTable.put(resource, directory);
	}

	public String getDirectoryForResource(String resourceName) {
		String assignedDirectory = this.resourceDirectoryTable
				.get(resourceName);

		if (assignedDirectory != null) {
			// A null directory was stored as the ROOT_DIRECTORY constant itself, so this identity
			// test finds it and reports null without consulting the type filter.
			if (assignedDirectory == ROOT_DIRECTORY) {
				return null;
			} else {
				return assignedDirectory;
			}
		}

		// The suffix is lower-cased before lookup, so only filters registered in lower case can
		// match; a "*" entry is the fallback for every other suffix.
		String suffix = MiscIO.getSuffix(resourceName).toLowerCase();

		if (this.typeFilterTable.containsKey(suffix))
			return typeFilterTable.get(suffix);

		if (this.typeFilterTable.containsKey("*"))
			return this.typeFilterTable.get("*");

		return null;
	}

	public String filterName(String name) {
		String resourceName = stripResourceName(name);
		String dir = getDirectoryForResource(name);

		// The directory is joined with no separator added, so it needs its own trailing slash,
		// e.g. "images/" turns "My Pic.PNG" into "images/mypic.png"; with no directory the name
		// comes back unstripped.
		if (dir != null) {
			if (!name.startsWith(dir))
				name = dir + resourceName;
		}

		return name;
	}

	public HTMLResourceManager() {

	}

	public HTMLResourceManager(TaskDescription taskDescription) {
		this.taskDescription = taskDescription;
	}

	public HTMLResourceManager(TaskDescription taskDescription,
			boolean compareResources) {
		this.taskDescription = taskDescription;
		this.compareResources = compareResources;
	}

	public Map<String, ResourceWriter> getResourceTable() {
		return resourceTable;
	}

	private static long idCtr = 0;
	/**
	 * Each instance takes the next value of the class-wide counter, starting at 0.
	 */
	private final long myID = HTMLResourceManager.idCtr++;

	public long getID() {
		return myID;
	}

	public String addUniqueResource(String resourceName,
			ResourceWriter writer, int priority) {
		return addUniqueResource(resourceName, writer);
	}

	public String addUniqueResource(String resourceName, ResourceWriter writer) {
		String name;

		resourceName = filterName(resourceName);
		name = resourceName;

		int ctr = 2;
		// On a clash the counter goes before the suffix and the candidate is refiltered, e.g.
		// "a.png" then "a2.png", "a3.png" until a free key turns up.
		while (resourceTable.containsKey(name)) {
			String suffix = MiscIO.getSuffix(resourceName);
			String fname = MiscIO.getFileNameWithoutSuffix(resourceName);
			name = fname + (ctr++) + "." + suffix;
			name = filterName(name);
		}

		// If identical content is already stored, its earlier name is returned and nothing new is
		// added.
		String comparedName = resourceCompare(name, writer);

		if (comparedName != null) {
			return comparedName;
		} else {
			if (writer != null) {
				resourceTable.put(name, writer);
			} else {
				resourceTable.put(name, AbstractExportWriter.PLACE_HOLDER_WRITER);
			}

			return name;
		}
	}

	public static String stripResourceName(String name) {
		return stripResourceName(name, true);
	}

	/**
	 * Removes all characters except alphanumerics, '.' and '-'.
	 */
	public static String stripResourceName(String name, boolean toLower) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);

			if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'))
					|| ((ch >= '0') && (ch <= '9')) || (ch == '.') || (ch == '-'))
				sb.append(ch);
		}

		// A leading dot gets a prefix, so ".png" becomes "untitled.png" by default; "My Photo
		// (1).JPG" gives "myphoto1.jpg" and empty input stays empty.
		if (sb.indexOf(".") == 0)
			sb.insert(0, "Untitled");

		if (toLower)
			return sb.toString().toLowerCase();
		else
			return sb.toString();
	}

	public String addResource(String resourceName, ResourceWriter writer) {
		resourceName = filterName(resourceName);

		// An existing name keeps its first writer; the later writer is dropped but the same
		// filtered name is returned.
		if (!resourceTable.containsKey(resourceName)) {
			if (writer != null) {
				resourceTable.put(resourceName, writer);
			} else {
				resourceTable.put(resourceName, AbstractExportWriter.PLACE_HOLDER_WRITER);
			}
		}

		return resourceName;
	}

	public String resourceCompare(String name, ResourceWriter writer) {
		if (!compareResources)
			return null;

		if ((writer == null) || (!writer.isComparable()))
			return null;

		if (writer instanceof EncodedResourceWriter) {
			((EncodedResourceWriter) writer).setCachingActive(true);
		}

		try {

			if (this.taskDescription != null)
				taskDescription.setNote(Strings.Get("HTMLWriter.ComparingResources")
						+ ": " + name);

			CRCFakeOutputStream out = new CRCFakeOutputStream();
			writer.outputResource(out);
			out.close();

			int size = out.size();
			Object key = new Integer(size);
			// Output size maps to an inner table of checksum to first name seen, so resources
			// count as identical only when both match.
			Hashtable innerTable = (Hashtable) sizeTable.get(key);

			if (innerTable == null) {
				innerTable = new Hashtable();
				innerTable.put(new Long(out.getChecksum()), name);
				sizeTable.put(key, innerTable);
			} else {
				key = new Long(out.getChecksum());

				String v = (String) innerTable.get(key);

				if (v != null)
					return v;

				innerTable.put(key, name);
			}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public void setTaskDescription(TaskDescription taskDescription) {
		this.taskDescription = taskDescription;
	}

	protected Map<String, ResourceWriter> resourceTable = new Hashtable<String, ResourceWriter>();

	Hashtable sizeTable = new Hashtable();
	Hashtable bytesTable = new Hashtable();
	Hashtable byteDumpTable = new Hashtable();

	private Hashtable<String, String> typeFilterTable = new Hashtable<String, String>();
	private Hashtable<String, String> resourceDirectoryTable = new Hashtable<String, String>();

	private static final String ROOT_DIRECTORY = "root directory";
}
