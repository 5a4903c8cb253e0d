/*
 * Read-only pseudo-directory that lists one RecentDocumentList, chosen by an optional key. The
 * display name is looked up from Strings using the key. Each listing asks the list for recent
 * files and drops temp files. It keeps K12Share entries only while K12Share is enabled, and it
 * stops at the limit set in the preferences. The location reports itself as an alias with no
 * parent. Reading, writing and other changes all throw IOException.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.doc.RecentDocumentList;
import com.t4l.io.FileManager;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.TaskDescription;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////////////////

/** IOLocation that provides a listing of recently used documents
*/

public class RecentDocumentListLocation extends AbstractLocation {
	RecentDocumentList list;
	String name;


	//////////////////////////////////////////////////////////////////////////////////

	public RecentDocumentListLocation() {
		this(null);
	}

	public String getRecentListKey() {
		return list.getKey();
	}

	public RecentDocumentListLocation(String key) {
		// An empty key is turned into null, so "" and null share the default list and the name
		// "recentDocList.name".
		if (key != null && key.length() == 0) key = null;

		list = RecentDocumentList.get(key);

		if (key == null) {
			name = Strings.Get("recentDocList.name");
		} else {
			// For example, the key "abc" looks up "recentDocList.abc.name".
			name = Strings.Get("recentDocList." + key + ".name");
		}
	}

	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		// The limit comes from the roaming preferences and defaults to 10 entries.
		int limit = PreferenceManager.roaming.getInt("RecentDocumentsLimitPreference", 10);
		IOLocation[] files = list.getRecentFiles(limit, -1L, false);

		// skip temp files, and K12Share locations when K12Share is disabled
		Vector<IOLocation> locs = new Vector<IOLocation>();
		// The loop stops once limit entries are kept, so skipped entries do not reduce the count.
		// With a limit of 3 and files [temp, a, b, c, d], the kept entries are a, b and c.
		for (int i = 0; i < files.length && locs.size() < limit; ++i) {
			IOLocation loc = files[i];
			if (loc instanceof FileLocation) {
				if (FileManager.isTempFile(((FileLocation)loc).getFile())) {
					continue;
				}
			} else if (loc instanceof K12ShareLocation) {
				// K12Share entries skip the generic add below and are kept only while the
				// preference is enabled.
				if (K12SharePreference.isEnabled()) {
					locs.add(loc);
				}
				continue;
			}

			// File locations that are not temp files, and locations of any other type, are kept.
			locs.add(loc);
		}
		destination.addAll(locs);
	}

	//////////////////////////////////////////////////////////////////////////////////

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return false;
	}

	public InputStream createInputStream() throws IOException {
		throw new IOException();
	}

	public OutputStream createOutputStream() throws IOException {
		throw new IOException();
	}

	public void delete() throws IOException {
		throw new IOException();
	}

	public boolean exists() {
		return true;
	}

	public IOLocation getChild(String name) throws IOException {
		// Builds the full filtered listing and returns the first name that matches ignoring case,
		// or null if none does.
		IOLocation[] locs = getChildren(new TaskDescription());
		for (int i = 0; i < locs.length; ++i) {
			if (locs[i].getName().equalsIgnoreCase(name)) return locs[i];
		}
		return null;
	}

	public long getModificationDate() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public IOLocation getParent() {
		return null;
	}

	public String getPath() {
		// For example, a list named "Recent" has the path "recent:Recent".
		return "recent:" + name;
	}

	public URL getURL() {
		return null;
	}

	public boolean isAlias() {
		return true;
	}

	public boolean isDirectory() {
		return true;
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isSearchable() {
		return false;
	}

	public long length() {
		return 0;
	}

	public void mkdir() throws IOException {
		throw new IOException();
	}

	public IOLocation setName(String name) throws IOException {
		throw new IOException();
	}
}
