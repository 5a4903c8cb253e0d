/*
 * Collects named zip entries, each with a writer that produces its bytes and a priority, and later
 * writes them all to a ZipOutputStream. Names are stripped of unusual characters and made unique
 * ignoring case. When comparison is on, a resource whose output matches an earlier one in size and
 * CRC is not stored again and the earlier name is returned instead. flush writes entries from
 * priority 4 down to 0, repeating until none remain, so writers may register further resources
 * while they are being written; a compared writer's output is produced twice, once for comparison
 * and once when flushed.
 */
package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.CRC32OutputStream;
import com.t4l.io.CRCFakeOutputStream;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipResourceManager implements ResourceManager {

	/**
	 * A dot at index 0 or 1 is not treated as a suffix separator, so a taken ".png" becomes ".png
	 * 2" rather than " 2.png".
	 */
	private static final int MINIMUM_RESOURCE_KEY_ROOT_LENGTH = 2;

	TaskDescription taskDescription;
	
	boolean compareResources = true;

	/**
	 * Counts only non-null writers actually stored and serves as the progress total in flush;
	 * placeholders and resources matched by resourceCompare are not included.
	 */
	int resourceCount = 0;
	private int method = java.util.zip.ZipOutputStream.DEFLATED;
	public final static int DEFLATED = java.util.zip.ZipOutputStream.DEFLATED;
	public final static int STORED = java.util.zip.ZipOutputStream.STORED;

	public ZipResourceManager() {}

	public ZipResourceManager(TaskDescription taskDescription) {
		this.taskDescription = taskDescription;
	}
	public ZipResourceManager(TaskDescription taskDescription, boolean compareResources) {
		this.taskDescription = taskDescription;
		this.compareResources = compareResources;
	}
	public void setCompressionMethod(int method) {
		this.method = method;
	}
	public int getCompressionMethod() {
		return method;
	}

	/**
	 * Stored for a null writer so its name stays reserved; flush removes it without writing an
	 * entry, and calling it throws.
	 */
	private static ResourceWriter placeHolder = new ResourceWriter() {
		public void outputResource(OutputStream out) throws IOException {
			throw new UnsupportedOperationException();
		}
        public boolean isComparable() {
            return false;
        }
	};

	/**
	 * Upper-cased copies of every name handed out, which makes uniqueness case-insensitive.
	 */
	Vector<String> entryNames = new Vector<String>();

	Hashtable<String,ResourceWriter> writerTable = new Hashtable<String,ResourceWriter>();
	Hashtable<String,Number> priorityTable = new Hashtable<String,Number>();

	private static long idCtr = 0;
	public final long id = idCtr++;

	public long getID() {
		return id;
	}

	public void flush(ZipOutputStream out) throws IOException {
		if (taskDescription != null) {
			taskDescription.setProgress(0, resourceCount);
			taskDescription.setIndeterminate(false);
		}
		int ctr = 0;
		int priority;
		// Resources a writer registers while being output land in writerTable and are written in a
		// later pass, so the loop runs until the table is empty.
		while (writerTable.size() != 0) {
			// writes entries from the highest priority (4) down to the lowest (0)
			for (priority = 4; priority >= 0; priority--) {
				Integer priorityValue = new Integer(priority);
				Enumeration e = writerTable.keys();
				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					// Each key is expected to have a priorityTable entry, since both add methods
					// put the two together.
					if (priorityTable.get(key).equals(priorityValue)) {
						String name = (String) key;
						Object value = writerTable.get(key);
						if (value != placeHolder) {
							ctr++;
							ResourceWriter writer = (ResourceWriter) value;
							if (method == ZipOutputStream.DEFLATED) {
								out.putNextEntry(new ZipEntry(name));
							}

							if (taskDescription != null) {
								taskDescription.checkCancellation();
								taskDescription.setProgress(ctr, resourceCount);
								taskDescription.setNote(Strings.Get("XMLZipWriter.SaveProgressWritingNote")
										+ " " + name);
							}
							if (method == ZipOutputStream.DEFLATED) {
								writer.outputResource(out);
							} else if (method == ZipOutputStream.STORED) {
								// ZipOutputStream needs a STORED entry's size, compressed size and
								// CRC before putNextEntry, so the resource is rendered into memory
								// through a CRC stream first.
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								CRC32OutputStream crc = new CRC32OutputStream(bos);
								writer.outputResource(crc);
								bos.close();
								crc.close();
								byte[] bytes = bos.toByteArray();
								ZipEntry zipEntry = new ZipEntry(name);
								zipEntry.setMethod(ZipOutputStream.STORED);
								zipEntry.setCompressedSize(bytes.length);
								zipEntry.setSize(bytes.length);
								zipEntry.setCrc(crc.getChecksum());
								out.putNextEntry(zipEntry);
								out.write(bytes);
							}

							try {
								out.closeEntry();
							} catch (IOException e2) {
								System.err.println("Error occurred while trying to close zip entry \"" + name + "\" with a " + writer.getClass().getName());
								throw e2;
							}
						}
						// Placeholders are removed here as well, without producing an entry.
						writerTable.remove(name);
						priorityTable.remove(name);
					}
				}
			}
		}
		// Size and checksum records are cleared so later adds are not matched against resources
		// already flushed.
		sizeTable.clear();
	}

	/**
	 * Returns the name unchanged if its upper-case form is unused; otherwise inserts a space and
	 * the lowest free counter from 2 upward, e.g. with "image.png" taken it gives "image 2.png",
	 * then "image 3.png". The returned name is always recorded.
	 */
	public String getUniqueResourceName(String name) {
		if (entryNames.contains(name.toUpperCase())) {
			String root, suffix;
			int i = name.lastIndexOf(".");
			if (i != -1 && i >= MINIMUM_RESOURCE_KEY_ROOT_LENGTH) {
				root = name.substring(0, i);
				suffix = name.substring(i);
			} else {
				root = name;
				suffix = "";
			}
			root += " ";

			int ctr = 2;
			String newName = root + Integer.toString(ctr) + suffix;
			while (entryNames.contains(newName.toUpperCase())) {
				ctr++;
				newName = root + Integer.toString(ctr) + suffix;
			}
			name = newName;
		}
		entryNames.add(name.toUpperCase());
		return name;
	}

	public String addUniqueResource(String name, ResourceWriter writer) {
		return addUniqueResource(name, writer, 2);
	}

	/**
	 * Drops whitespace and characters above 255, pads short names and keeps at most the last 60 characters.
	 */
	private String strip(String s) {
		StringBuffer sb = new StringBuffer();
		for (int index=0; index<s.length(); index++) {
			char c = s.charAt(index);
			if ((int)c < 256 && !isWhitespace(c)) {
				sb.append(c);
			}
		}
		s = sb.toString();
		// For example, "a b" becomes "ab" and then "rsrcab"; a 70-character name keeps only its
		// final 60.
		if (s.length() < 3) { s = "rsrc" + s; }
		if (s.length() > 60) { s = s.substring(s.length() - 60); }
		return s;
	}
	
	private boolean isWhitespace(char c) {
		return c==' ' || c=='\t' || c=='\n';
	}
	
	/**
	 * The unique name is reserved before comparison, so when identical content is found the
	 * earlier name is returned and the reserved one stays in entryNames with no entry behind it.
	 */
	public String addUniqueResource(String name, ResourceWriter writer, int priority) {
		name = strip(name);
		String key = getUniqueResourceName(name);
		String resourcename = resourceCompare(key, writer);
		if (resourcename != null) {
			return resourcename;
		}
		if (writer == null) {
			writerTable.put(key, placeHolder);
		} else {
			resourceCount++;
			writerTable.put(key, writer);
		}
		priorityTable.put(key, new Integer(priority));
		return key;
	}
	
	/**
	 * Unlike addUniqueResource, an existing key is neither renamed nor replaced: the first writer
	 * stays and the same name is returned. Priority is fixed at 2 and no content comparison is
	 * done.
	 */
	public String addResource(String name, ResourceWriter writer) {
		name = strip(name);
		if (!writerTable.containsKey(name)) {
			if (writer == null) {
				writerTable.put(name, placeHolder);
			} else {
				resourceCount++;
				writerTable.put(name, writer);
			}
			priorityTable.put(name, new Integer(2));
			entryNames.add(name.toUpperCase());
		}
		return name;
	}

	/**
	 * Maps output size to a table of CRC checksums, each pointing to the first resource name that
	 * produced that size and checksum.
	 */
	Hashtable<Integer, Hashtable<Long, String>> sizeTable = new Hashtable<Integer, Hashtable<Long, String>>();
	
	public String resourceCompare(String name, ResourceWriter writer) {
		if (!compareResources) {
			return null;
		}
        if (writer == null || !writer.isComparable()) {
            return null;
        }
		if (writer instanceof EncodedResourceWriter) {
			((EncodedResourceWriter) writer).setCachingActive(true);
		}

		try {
	
			if (taskDescription != null) {
				taskDescription.checkCancellation();
				if (taskDescription.isFinished()) {
					throw new UserCancelledException();
				}
				taskDescription.setNote(Strings.Get("XMLZipWriter.SaveProgressComparingNote") + " " + name);
			}
	
			// identical resources are detected by matching size and checksum
			CRCFakeOutputStream out = new CRCFakeOutputStream();
			writer.outputResource(out);
			out.close();
			int size = out.size();
			Integer intKey = new Integer(size);
			Hashtable<Long,String> innerTable = sizeTable.get(intKey);
			// The first resource of a given size is recorded and reported as new.
			if (innerTable == null) {
				innerTable = new Hashtable<Long,String>();
				innerTable.put(new Long(out.getChecksum()), name);
				sizeTable.put(intKey, innerTable);
				return null;
			}
	
			Long longKey = new Long(out.getChecksum());
			String v = innerTable.get(longKey);
			if (v != null) {
				return v;
			}
			innerTable.put(longKey, name);
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public int getNumResources() {
		return resourceCount;
	}

}
