/*
 * Represents one path on an FTP server as an IOLocation, backed by an FTPConnection that the child
 * and renamed locations built from it reuse. Constructors resolve the path and fill an FTPFile
 * with its type, size, timestamp and permissions. Children made from a directory listing wrap the
 * listed FTPFile directly, with no further query. Listings, transfers, renames and deletions hold
 * the connection's lock because they change its working directory before acting. Reads and writes
 * pass through a local temporary file, and exists, isDirectory and length read the cached FTPFile,
 * which mkdir, delete and putFile update in place.
 */
package com.t4l.io.location.ftp;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.location.AbstractLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationGroup;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.swing.TaskDescription;
import com.t4l.util.ObservableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.tree.TreePath;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;

public class FTPLocation extends AbstractLocation {
	
	/**
	 * Shared with every child and renamed location made from this one; it is also the lock object
	 * and the location group.
	 */
	private final FTPConnection connection;
	/**
	 * Cached server metadata: its type decides exists() and isDirectory(), and mkdir, delete and
	 * putFile change it locally instead of listing again.
	 */
	private FTPFile file;
	/**
	 * Full server path; for a listed child it is the parent path and the entry name joined by
	 * exactly one "/".
	 */
	private String path;
	/**
	 * Null for a root built from connection info without a filename, and for locations made
	 * through the public connection-and-path constructor.
	 */
	private FTPLocation parent;
	private String nickname = null;
	/**
	 * Children copy their parent's value, so a whole tree built by listing shares one initial
	 * path.
	 */
	private final String initialPath;
	
	/**
	 * Opens the connection's start directory as a parentless location; checked exceptions other
	 * than IOException are wrapped in an IOException.
	 */
	public FTPLocation(FTPCommons connectionInfo) throws IOException {
		connection = new FTPConnection(connectionInfo);
		try {
			initialPath = initializeFromFTPCommons(connectionInfo, null);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Names a file inside the start directory; null throws NullPointerException and "" throws
	 * IllegalArgumentException before any connection object is created.
	 */
	public FTPLocation(FTPCommons connectionInfo, String filename) throws IOException {
		if (filename == null)
			throw new NullPointerException();
		if (filename.length() == 0)
			throw new IllegalArgumentException();
		connection = new FTPConnection(connectionInfo);
		try {
			initialPath = initializeFromFTPCommons(connectionInfo, filename);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	
	/**
	 * Builds the FTPFile from connectionInfo's existence checks rather than from a listing:
	 * DIRECTORY or FILE when found, otherwise UNKNOWN, which makes exists() false.
	 */
	private String initializeFromFTPCommons(FTPCommons connectionInfo, String filename) throws Exception {
		FTPFile file;
		String string;
		synchronized (connection) {
			connection.connect();
			String path = connection.dir;
			file = new FTPFile();
			if (filename == null) {
				file.setName(path);
				if (connectionInfo.exists(connectionInfo.pwd())) {
					file.setType(FTPFile.DIRECTORY_TYPE);
				} else {
					file.setType(FTPFile.UNKNOWN_TYPE);
				}
			} else {
				// Joins with one slash: both "/pub/" and "/pub" with "a.txt" give "/pub/a.txt".
				path = path.endsWith("/") ? path + filename : path + "/" + filename;
				file.setName(path);
				if (connectionInfo.exists(connectionInfo.pwd(), filename)) {
					file.setType(FTPFile.FILE_TYPE);
				} else {
					file.setType(FTPFile.UNKNOWN_TYPE);
				}
			}
			this.path = path;
			string = this.path;
		}
		// A named file gets a parent only when its joined path holds a letter or digit; that
		// parent is a new root location with its own new connection.
		if (filename == null) {
			parent = null;
		} else if (filename != null && containsLetterOrDigit(string)) {
			parent = new FTPLocation(connectionInfo);
		} else {
			parent = null;
		}
		this.file = file;
		return string;
	}

	/**
	 * Uses Character.isLetterOrDigit, so non-ASCII letters count; an empty string gives false.
	 */
	private boolean containsLetterOrDigit(String string) {
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (Character.isLetterOrDigit(c))
				return true;
		}
		return false;
	}

	/**
	 * A path that does not exist falls back to the server's current directory, printing a warning
	 * unless the requested path was "".
	 */
	public FTPLocation(FTPConnection connection, String path) throws IOException {
		this(connection, path, true);
	}
	
	/**
	 * With correctNonexistentPath false, a missing path is kept as given with an UNKNOWN type and
	 * no listing is made.
	 */
	private FTPLocation(FTPConnection connection, String path, boolean correctNonexistentPath) throws IOException {
		this.connection = connection;
		synchronized (connection) {
			try {
				connection.connect();
				boolean queryFTPFile;
				if (connection.exists(path)) {
					connection.chdir(path);
					this.path = path;
					queryFTPFile = true;
				} else if (correctNonexistentPath) {
					this.path = connection.pwd();
					if (!path.equals(""))
						System.err.println("FTPLocation: warning the user requested \"" + path + "\", but we connected to \"" + this.path + "\"");
					queryFTPFile = true;
				} else {
					this.path = path;
					queryFTPFile = false;
				}
				if (queryFTPFile) {
					// "-ld" is passed as the LIST argument; the plain listing of the same working
					// directory is fetched for comparison.
					FTPFile[] item = getFiles("-ld");
					FTPFile[] allFiles = getFiles(null);
					// Matching listings mark the location a directory with a fresh FTPFile;
					// otherwise exactly one entry must come back, and any other count throws a
					// RuntimeException.
					if (equals(item, allFiles)) {
						file = new FTPFile();
						file.setType(FTPFile.DIRECTORY_TYPE);
					} else {
						if ((item.length != 1))
							throw new RuntimeException();
						file = item[0];
					}
					// The name is the requested path even after a fallback, while this.path and
					// the listing reflect the directory actually reached.
					file.setName(path);
				} else {
					file = new FTPFile();
					file.setName(path);
					file.setType(FTPFile.UNKNOWN_TYPE);
				}
			} catch (IOException e) {
				throw e;
			}
		}
		this.initialPath = path;
	}

	/**
	 * Compares entries pairwise by their string form; differing lengths return false at once, and
	 * two empty arrays are equal.
	 */
	private boolean equals(FTPFile[] item, FTPFile[] allFiles) {
		if (item.length != allFiles.length)
			return false;
		for (int i = 0; i < item.length; i++) {
			if (!item[i].toString().equals(allFiles[i].toString()))
				return false;
		}
		return true;
	}

	/**
	 * Drains the parse engine 20 entries at a time into one array, skipping a null page; a null
	 * argument lists the working directory.
	 */
	private FTPFile[] getFiles(String lsArgument) throws IOException {
		FTPClient client = connection.getClient();
		FTPListParseEngine engine;
		if (lsArgument == null) {
			engine = client.initiateListParsing();
		} else {
			engine = client.initiateListParsing(lsArgument);
		}
		Vector<FTPFile> result = new Vector<FTPFile>();
		while (engine.hasNext()) {
			FTPFile[] ftpFiles = engine.getNext(20);
			if (ftpFiles != null) {
				for (int i = 0; i < ftpFiles.length; i++) {
					result.add(ftpFiles[i]);
				}
			}
		}
		return result.toArray(new FTPFile[result.size()]);
	}

	/**
	 * Same lookup as the three-argument constructor, then replaces the parent; used by getChild
	 * and setName.
	 */
	private FTPLocation(FTPConnection connection, String path, FTPLocation parent, boolean correctNonexistentPath) throws IOException {
		this(connection, path, correctNonexistentPath);
		this.parent = parent;
	}

	/**
	 * Wraps a listing entry without contacting the server, e.g. parent "/pub" and entry "a" give
	 * "/pub/a"; parent must not be null.
	 */
	private FTPLocation(FTPConnection connection, FTPFile file, FTPLocation parent) {
		this.connection = connection;
		this.file = file;
		this.parent = parent;
		initialPath = parent.initialPath;
		if (!parent.path.endsWith("/")) {
			path = parent.path + "/" + file.getName();
		} else {
			path = parent.path + file.getName();
		}
	}

	@Override
	public IOLocationGroup getGroup() {
		return connection;
	}

	public String getInitialPath() {
		return initialPath;
	}

	public FTPConnection getConnection() {
		return connection;
	}

	public InetAddress getServer() {
		FTPClient client = connection.getClient();
		return client.getRemoteAddress();
	}

	/**
	 * Keeps everything up to and including the last "/", so "/pub/a.txt" gives "/pub/", and a path
	 * ending in "/" returns itself.
	 */
	@Override
	public String getParentPath() {
		if (parent == null)
			return null;
		int i = this.path.lastIndexOf('/');
		if (i == -1)
			return null;
		return path.substring(0, i + 1);
	}

	@Override
	public TreePath getTreePath(boolean shortAndSuccinct) {
		if (shortAndSuccinct) {
			// A leading slash yields an empty first element: "/pub/a" splits into "", "pub", "a".
			String[] elements = path.split("/");
			return new TreePath(elements);
		}
		return super.getTreePath(shortAndSuccinct);
	}

	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	@Override
	public boolean canRead() {
		return file.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION);
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	/**
	 * Creates the directory in getParentPath() under its real name, then marks the cached type so
	 * exists() and isDirectory() turn true without a re-list.
	 */
	@Override
	public void mkdir() throws IOException {
		synchronized (connection) {
			connection.mkdir(getParentPath(), getName(false));
			file.setType(FTPFile.DIRECTORY_TYPE);
		}
	}

	/**
	 * Matches the part before the first "/" against freshly listed child names, also accepting a
	 * listed name with one trailing "/"; the remainder resolves recursively on the match, so "a/b"
	 * finds "a" and then asks it for "b".
	 */
	@Override
	public IOLocation getChild(String name) throws IOException {
		int i = name.indexOf('/');
		String currentSearchTerm;
		String futureSearchTerm;
		if (i == -1) {
			currentSearchTerm = name;
			futureSearchTerm = null;
		} else {
			currentSearchTerm = name.substring(0, i);
			futureSearchTerm = name.substring(i + 1);
		}
		ObservableList<IOLocation> children = new ObservableList<IOLocation>();
		listChildren(children, new TaskDescription());
		for (int index = 0; index < children.size(); index++) {
			IOLocation c = children.get(index);
			String s = c.getName();
			boolean match = false;
			if (s.equals(currentSearchTerm))
				match = true;
			if (!currentSearchTerm.endsWith("/") && s.equals(currentSearchTerm + "/"))
				match = true;
			if (match) {
				if (futureSearchTerm == null)
					return c;
				return c.getChild(futureSearchTerm);
			}
		}
		// no matching child: refer to a location that may not exist yet
		String pathname = path + "/" + name;
		return new FTPLocation(connection, pathname, this, false);
	}

	/**
	 * Downloads the whole file into a temp file under the lock, closing the local file even if the
	 * transfer throws, then returns a stream that deletes the temp file on close.
	 */
	@Override
	public InputStream createInputStream() throws IOException {
		File tempFile = FileManager.createTempFile();
		FileOutputStream out = new FileOutputStream(tempFile);
		try {
			synchronized (connection) {
				connection.get(out, getPath(false));
			}
		} finally {
			out.close();
		}
		FileInputStream in = new FileInputStream(tempFile) {
			@Override
			public void close() throws IOException {
				super.close();
				tempFile.delete();
			}
		};
		return in;
	}

	@Override
	public String toString() {
		return "FTPLocation[ path = \"" + path + "\", connection = "+connection.toString(false)+" ]";
	}
	
	/**
	 * Nothing reaches the server until close(), which uploads through putFile and deletes the temp
	 * file; the flag, set in finally, makes later close calls skip the upload.
	 */
	@Override
	public OutputStream createOutputStream() throws IOException {
		File tempFile = FileManager.createTempFile();
		tempFile.createNewFile();
		FileOutputStream out = new FileOutputStream(tempFile) {
			boolean closed = false;

			@Override
			public void close() throws IOException {
				super.close();
				if (!closed) {
					try {
						putFile(tempFile, null);
					} finally {
						closed = true;
						tempFile.delete();
					}
				}
			}
		};
		return out;
	}

	/**
	 * Forwards writes to a store's data stream; close() closes it once, then reads the final reply
	 * with completePendingCommand and throws an IOException carrying the reply code and text on
	 * failure.
	 */
	static class FTPLocationOutputStream extends OutputStream {
		FTPClient client;
		OutputStream stream;
		private boolean closed = false;

		public FTPLocationOutputStream(FTPClient client, OutputStream storeFileStream) {
			this.client = client;
			this.stream = storeFileStream;
		}

		@Override
		public void write(int b) throws IOException {
			stream.write(b);
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			} else {
				stream.close();
				closed = true;
				if (!client.completePendingCommand()) {
					System.err.println("replyCode: "+client.getReplyCode());
					throw new IOException("Error transfering file "+client.getReplyCode()+": " + client.getReplyString());
				}
			}
		}

		@Override
		public boolean equals(Object obj) {
			return stream.equals(obj);
		}

		@Override
		public void flush() throws IOException {
			stream.flush();
		}

		@Override
		public int hashCode() {
			return stream.hashCode();
		}

		@Override
		public String toString() {
			return stream.toString();
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			stream.write(b, off, len);
		}

		@Override
		public void write(byte[] b) throws IOException {
			stream.write(b);
		}
	}

	/**
	 * Directories go through rmdir on the full path; files are deleted by bare name after changing
	 * into the containing directory; either way the cached type becomes UNKNOWN.
	 */
	@Override
	public void delete() throws IOException {
		if (getPath(false).equals("/"))
			throw new IOException("Can't delete \"/\"");
		synchronized (connection) {
			if (isDirectory()) {
				connection.rmdir(getPath(false), true);
			} else {
				int i = path.lastIndexOf('/');
				if (i != -1)
					connection.chdir(path.substring(0, i + 1));
				connection.delete(getName(false));
			}
			file.setType(FTPFile.UNKNOWN_TYPE);
		}
	}

	@Override
	public boolean exists() {
		int type = file.getType();
		return type != FTPFile.UNKNOWN_TYPE;
	}

	@Override
	public long getModificationDate() {
		// Returns 0 when the listing gave no timestamp, otherwise epoch milliseconds.
		if (file.getTimestamp() == null)
			return 0;
		return file.getTimestamp().getTimeInMillis();
	}

	@Override
	public String getName() {
		return getName(true);
	}

	@Override
	public String getName(boolean useNicknameIfPossible) {
		if (useNicknameIfPossible && nickname != null) {
			return nickname;
		} else {
			// The real name is the last path segment with one trailing "/" dropped, e.g.
			// "/pub/dir/" gives "dir".
			return cleanNameFromPath(path);
		}
	}

	@Override
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	@Override
	public String getNickname() {
		return nickname;
	}

	@Override
	public IOLocation getParent() {
		return parent;
	}

	@Override
	public boolean isAlias() {
		return file.isSymbolicLink();
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean isHidden() {
		String n = file.getName();
		// Entries "." and "..", bare or at the end of a path, never count as hidden.
		if (n.endsWith("/.") || n.equals(".") || n.endsWith("/..") || n.equals(".."))
			return false;
		return n.startsWith(".");
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public long length() {
		return file.getSize();
	}

	@Override
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		synchronized (connection) {
			String path = getPath(false);
			try {
				FTPClient client = connection.getClient();
				if (!client.changeWorkingDirectory(path))
					throw new IOException("Could not change to \"" + path + "\"");
				FTPListParseEngine engine = client.initiateListParsing(null, null);
				while (engine.hasNext()) {
					if (cancellable != null)
						if (cancellable.isCancelled() || cancellable.isFinished()){
							break;
						}
					FTPFile[] files = engine.getNext(20);
					Vector<FTPLocation> vector = new Vector<FTPLocation>();
					for (int i = 0; i < files.length; i++) {
						// Entries whose raw line fails the permission check get user read, write
						// and execute, so canRead() does not reject them.
						if (!hasValidPermissions(files[i].getRawListing())) {
							files[i].setPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION, true);
							files[i].setPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION, true);
							files[i].setPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION, true);
						}
						vector.add(new FTPLocation(connection, files[i], this));
					}
					destination.addAll(vector);
				}
			} catch (IOException e) {
				System.err.println("intercepted this error while retrieving children for \"" + path+"\"");
				// The error is rethrown unchecked only when printOnce returns true; otherwise the
				// partial listing stands.
				if(ErrorManager.printOnce(e)){
					throw new RuntimeException();
				}
			}
		}
	}

	/**
	 * Checks that the first character is '-' or 'd' and that the next nine follow the r, w, x
	 * pattern or '-'; positions past the end are skipped, so "" passes, "lrwxrwxrwx" fails at once
	 * and "-rwsr-xr-x" fails at 's'.
	 */
	private static boolean hasValidPermissions(String rawLSLine) {
		if (rawLSLine.length() >= 1) {
			char c = rawLSLine.charAt(0);
			if (!(c == '-' || c == 'd')) {
				return false;
			}
		}
		for (int i = 0; i < 3; i++) {
			if (rawLSLine.length() >= 2 + (3 * i)) {
				char c = rawLSLine.charAt(1 + (3 * i));
				if (!(c == '-' || c == 'r')) {
					return false;
				}
			}
			if (rawLSLine.length() >= 3 + (3 * i)) {
				char c = rawLSLine.charAt((2 + (3 * i)));
				if (!(c == '-' || c == 'w')) {
					return false;
				}
			}
			if (rawLSLine.length() >= 4 + (3 * i)) {
				char c = rawLSLine.charAt(3 + (3 * i));
				if (!(c == '-' || c == 'x')) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Renames inside the containing directory and returns a new location with the same parent;
	 * this object keeps the old path, e.g. "/pub/a.txt" renamed to "b.txt" yields "/pub/b.txt".
	 */
	@Override
	public IOLocation setName(String newName) throws IOException {
		synchronized (connection) {
			String path = getPath(false);
			int i = path.lastIndexOf('/');
			String parentPath;
			if (i == -1) {
				parentPath = newName;
			} else {
				parentPath = path.substring(0, i + 1);
			}
			// parentPath here ends with the "/" before the old name.
			connection.chdir(parentPath);
			connection.rename(getName(false), newName);
			return new FTPLocation(connection, path.substring(0, i + 1) + newName, parent, true);
		}
	}

	/**
	 * For a URL, a missing leading "/" is added to the stored path itself, so later plain calls
	 * see it too; the host name comes from the socket's remote address.
	 */
	public String getPath(boolean asURL) {
		if (!asURL)
			return path;
		if (!path.startsWith("/"))
			path = "/" + path;
		String port = connection.getPort() + "/";
		return "ftp://" + getServer().getHostName() + ":" + port + path;
	}
	

	public String getPath() {
		return getPath(true);
	}

	private static String cleanNameFromPath(String path) {
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		int i = path.lastIndexOf('/');
		if (i != -1) {
			path = path.substring(i + 1);
		}
		return path;
	}

	@Override
	public URL getURL() {
		String path = getPath();
		try {
			return new URL(path);
		} catch (MalformedURLException e) {
			// A malformed URL is printed and rethrown unchecked.
			System.err.println("path: \""+path+"\"");
			throw new RuntimeException(e);
		}
	}

	/**
	 * After the upload, records FILE type and the local length so exists() and length() reflect it
	 * without a re-list; description may be null.
	 */
	public void putFile(File file, TaskDescription description) throws IOException {
		synchronized (connection) {
			connection.put(file.getAbsolutePath(), getPath(false), true, description);
			this.file.setType(FTPFile.FILE_TYPE);
			this.file.setSize(file.length());
		}
	}
}
