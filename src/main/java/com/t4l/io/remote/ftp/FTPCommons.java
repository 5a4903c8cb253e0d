package com.t4l.io.remote.ftp;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.UploadInputStream;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;
import com.t4l.swing.TaskDescription;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.swing.JFrame;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Handles FTP connections and file listings/transfers using the Apache
 * Commons-NET FTP client (org.apache.commons.net.ftp.FTPClient)
 * 
 */
public class FTPCommons implements Remote {

	/**
	 * Prints each line of the last server reply to standard error; a multi-line reply yields
	 * several lines.
	 */
	public void dump() {
		String replies[];
		replies = this.ftp.getReplyStrings();

		for (int i = 0; i < replies.length; i++) {
			System.err.println(replies[i]);
		}
	}

	/**
	 * The javax.swing.JFrame this FTP client resides within. Used for
	 * popup messages.
	 */
	JFrame frame;

	/**
	 * The FTP client responsible for connections, file listings,
	 * directories, transfer type, etc.
	 */
	org.apache.commons.net.ftp.FTPClient ftp;

	/** 1 for active mode, 0 for passive mode, -1 to detect on connect */
	int connectMode;

	/**
	 * Transfer type: 2 for ASCII, 3 for binary. Defaults to binary.
	 */
	int type = 3;

	/** The port to use during connections */
	int port;

	/** The milliseconds used by the connection timeout. */
	int timeout;

	/** The host of this FTP client */
	String host;

	/** The user for this FTP client */
	String user;

	/** The password of this FTP client */
	String password;

	/**
	 * The path of the working directory last set through chdir.
	 */
	String dir;

	/**
	 * The current file being transferred (no path information is
	 * included.)
	 */
	String currentFilename;

	/**
	 * The total number of bytes being transferred from the client.
	 */
	long transferBytes;

	/**
	 * Creates a new FTPClient with no listener.
	 */
	public FTPCommons(JFrame frame) {
		ftp = new org.apache.commons.net.ftp.FTPClient();
		if (Debugger.isDebugging()) {
			ftp
					.addProtocolCommandListener(new PrintCommandListener(
							new PrintWriter(System.out)));
		}
		// Mode -1 is only stored here because the client is not yet connected; detection runs
		// later when connect() reapplies it.
		setConnectMode(-1);
		this.frame = frame;
	}

	/**
	 * Creates a client and loads the given FTPAccount into it.
	 * 
	 * @param frame
	 *            Parent frame for popup messages.
	 * @param account
	 *            The account whose fields are used.
	 */
	public FTPCommons(JFrame frame, FTPAccount account) throws Exception {
		// Fields are copied from the account in loadAccount order; chdir there does nothing useful
		// before connect, but its path is kept in dir.
		this(frame);
		loadAccount(account);
	}

	/**
	 * Returns the FTPClient being used internally.
	 */
	public FTPClient getFTPClient() {
		return ftp;
	}

	/**
	 * Returns the connection mode; returns the recommended option if the
	 * set option is automatic.
	 */
	public int getConnectMode() {
		return connectMode;
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Loads an account.
	 * 
	 * @param ra
	 *            The account to load; ignored unless it is an FTPAccount.
	 */
	public void loadAccount(RemoteAccount ra) throws Exception {
		// Any non-FTP account is silently ignored, leaving the previous settings in place.
		if (!(ra instanceof FTPAccount)) {
			return;
		}
		FTPAccount account = (FTPAccount) ra;
		setRemoteHost(account.getHost());
		setLogin(account.getUser(), account.getPassword());
		setConnectMode(account.getConnectMode());
		// The default directory is wrapped as a directory entry; this only records it and sends
		// CWD if a connection already exists.
		chdir(FTPCommonsRemoteFile.createFTPFile(account.getDefaultDir(),
				true));
		setPort(account.getPort());
		setTimeout(account.getTimeout());
	}

	/**
	 * Sets the remote host.
	 * 
	 * @param h
	 *            The host IP address or name.
	 */
	public void setRemoteHost(String h) {
		this.host = h;
	}

	public String getRemoteHost() {
		return host;
	}

	/**
	 * Sets the login
	 * 
	 * @param u
	 *            The username.
	 * @param p
	 *            The password
	 */
	public void setLogin(String u, String p) {
		user = u;
		password = p;
	}

	/**
	 * Returns the username for this client.
	 */
	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/** Sets the port */
	public void setPort(int p) {
		this.port = p;
		// Also set on the client so the next ftp.connect(host), which takes no port, uses it.
		ftp.setDefaultPort(p);
	}

	/** Sets the timeout */
	public void setTimeout(int t) {
		this.timeout = t;
		// Stored as the client's default so it applies to sockets opened by later connects.
		ftp.setDefaultTimeout(t);
	}

	/** Logs the command to the command listener */
	private void log(String cmd) {
		if (remoteListener != null) {
			remoteListener.logCommand(cmd);
		}
	}

	/**
	 * Logs the reply to the command listener. If cmd is null, then
	 * ftp.getReplyString() will be used.
	 */
	private void reply(String cmd) {
		// A null argument means "log whatever the server last replied".
		if (cmd == null)
			cmd = ftp.getReplyString();
		if (remoteListener != null) {
			remoteListener.logReply(cmd);
		}
	}

	/** Logs the bytes transferred */
	private void bytes(long b) {
		if (remoteListener != null) {
			remoteListener.bytesTransferred(b);
			// Reports both the running count and the total set by put, so a listener can compute a
			// fraction.
			remoteListener.bytesTransferred(b, transferBytes);
		}
	}

	public void chdir(RemoteFile dir) throws Exception {
		// A null directory leaves both the remembered path and the server's working directory
		// unchanged.
		if (dir == null) {
			return;
		}
		this.dir = dir.getPath();
		if (isConnected()) {
			ftp.changeWorkingDirectory(this.dir);
		}
	}

	public void cdup() throws Exception {
		ftp.cdup();
	}

	public RemoteFile pwd() throws Exception {
		return FTPCommonsRemoteFile.createFTPFile(ftp.printWorkingDirectory(),
				true);
	}

	public void rmdir(RemoteFile dir) throws Exception {
		rmdir(dir, false);
	}

	/**
	 * Removes the given directory. Paths ending in "." or ".." are
	 * ignored.
	 * 
	 * @param dir
	 *            The directory to remove.
	 * @param recurse
	 *            If <code>true</code>, will remove subdirectories
	 *            recursively.
	 * @throws Exception
	 *             On error.
	 */
	public void rmdir(RemoteFile dir, boolean recurse)
			throws Exception {
		// Refusing "." and ".." stops recursion from climbing back into the same or parent
		// directory.
		if (dir.getPath().endsWith("/.") || dir.getPath().equals(".")
				|| dir.getPath().endsWith("/..")
				|| dir.getPath().equals("..")) {
			return;
		}
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException(
					"This file is not a directory: " + dir.getPath());
		}
		// The working directory is saved so the finally block can restore it after recursive chdir
		// calls.
		RemoteFile currentDir = pwd();
		RemoteFile listing[] = dir(dir);

		try {
			// Walk through and delete directories first
			if (recurse) {
				for (int i = 0; i < listing.length; i++) {
					if (listing[i].isDirectory()) {
						String dirName = listing[i].getPath();
						// Listing entries hold bare names, so the child path is built as parent +
						// "/" + name, e.g. "/a" and "b" give "/a/b".
						String dpath = dir.getPath() + "/" + dirName;
						// Guards against an entry whose name is empty, which would rebuild the
						// parent's own path.
						if (dpath.equals(dir.getPath())) {
							continue;
						}
						chdir(dir);
						rmdir(listing[i], true);
					}
				}
			}
		} finally {
			chdir(currentDir);
		}
		// Files are deleted only after subdirectories, and only after the working directory is
		// restored; RMD then needs the directory to be empty.
		for (int i = 0; i < listing.length; i++) {
			if (listing[i].isFile()) {
				String filepath = dir.getPath() + "/" + listing[i].getPath();
				delete(FTPCommonsRemoteFile.createFTPFile(filepath, false));
			}
		}
		int reply = ftp.rmd(dir.getPath());
		String replyString = ftp.getReplyString();
		if (!FTPReply.isPositiveCompletion(reply)) {
			throw new IOException(replyString);
		}
	}

	public void rename(RemoteFile f, String t) throws Exception {
		// The local entry is renamed only when the server confirms; the cast assumes the file came
		// from this class.
		if (ftp.rename(f.getPath(), t)) {
			((FTPCommonsRemoteFile) f).file.setName(t);
		} else {
			throw new IOException(ftp.getReplyString());
		}
	}

	public void delete(RemoteFile file) throws Exception {
		String path = file.getPath();
		// Relative paths are made absolute against the current directory, avoiding a doubled slash
		// when it ends with "/".
		if (!path.startsWith("/")) {
			String t = pwd().getPath();
			if (t.endsWith("/")) {
				path = pwd().getPath() + path;
			} else {
				path = pwd().getPath() + "/" + path;
			}
		}
		boolean d = ftp.deleteFile(path);
		if (!d) {
			throw new IOException(ftp.getReplyString() + " " + path);
		}
	}

	/**
	 * Gets the remote file and streams it to the given local output
	 * stream. WARNING: The output stream is <b>not</b> closed by this
	 * object.
	 * 
	 * @param os
	 *            The stream where data from the client is to be transferred.
	 * @param file
	 *            The remote file to be downloaded.
	 */
	public void get(OutputStream os, RemoteFile file) throws Exception {
		// A failed retrieve is reported with the server's reply.
		if (!ftp.retrieveFile(file.getPath(), os)) {
			throw new IOException(ftp.getReplyString());
		}
	}

	/**
	 * Gets the remote file and returns it as a byte array in a memory
	 * stream. Convenience method for
	 * {@link #get(OutputStream, RemoteFile)}
	 */
	public byte[] get(RemoteFile file) throws Exception {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		get(bos, file);
		return bos.toByteArray();
	}

	/**
	 * Downloads the remote file and writes it to the given local file
	 * path.
	 */
	public void get(String local, RemoteFile file) throws Exception {
		java.io.FileOutputStream fos = new java.io.FileOutputStream(local);
		get(fos, file);
		// Not reached if get throws, so the local file stream stays open on failure.
		fos.close();
	}

	public void mkdir(RemoteFile dir, String name) throws Exception {
		if (dir == null) {
			dir = pwd();
		}
		// The caller's working directory is saved and restored so mkdir has no visible side effect
		// on success.
		RemoteFile cdir = pwd();
		chdir(dir);
		// Existing names are skipped, so creating an existing directory is not an error.
		if (!exists(dir, name)) {
			ftp.makeDirectory(name);
		}
		chdir(cdir);
	}

	/**
	 * Retrieves the file listing of the given path. To list the files in
	 * the current directory, pass in <code>null</code>.
	 * 
	 * @param path
	 *            The path whose listing is to be retrieved. If no path is
	 *            given, then the current pwd is used.
	 */
	public RemoteFile[] dir(RemoteFile path) throws Exception {
		// If pwd fails the listing returns null rather than throwing.
		if (path == null) {
			try {
				path = pwd();
			} catch (Exception e1) {
			}
		}

		if (path == null) {
			return null;
		}

		String currentWorkingDirectory = ftp.printWorkingDirectory();
		// The listing is taken by changing into the directory and back, so the server's working
		// directory is briefly different.
		if (!FTPReply.isPositiveCompletion(ftp.cwd(path.getPath()))) {
			throw new IOException(ftp.getReplyString());
		}
		FTPListParseEngine engine = ftp.initiateListParsing(null, null);
		FTPFile files[] = engine.getFiles();
		ftp.cwd(currentWorkingDirectory);
		RemoteFile ret[] = new RemoteFile[files.length];
		for (int i = 0; i < files.length; i++) {
			ret[i] = new FTPCommonsRemoteFile(files[i]);
		}
		// Entries are sorted with the project's comparator before returning.
		Arrays.sort(ret, new RemoteFile.RemoteFileComparator(false));
		return ret;
	}

	/**
	 * Determines if the given file name exists in the given directory.
	 * We assume the directory is pwd (current working directory) if it is
	 * null.
	 */
	public boolean exists(RemoteFile path, String file) {
		if (path == null) {
			try {
				path = pwd();
			} catch (Exception e1) {
			}
		}
		if (path == null) {
			return false;
		}
		try {
			RemoteFile listing[] = dir(path);
			for (int i = 0; i < listing.length; i++) {
				String name = listing[i].getPath();
				// Matches a bare name or a name ending in "/" or "\" plus the file, since servers
				// may return either form.
				if (name.equals(file) || name.endsWith("/" + file)
						|| name.endsWith("\\" + file)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			// Any listing failure counts as "does not exist".
			return false;
		}
	}

	public boolean exists(RemoteFile file) {
		String path = file.getPath();
		int i = path.lastIndexOf("/");
		// Index 0 means a root-level path like "/x"; its parent is the root directory.
		if (i >= 0) {
			FTPCommonsRemoteFile root = FTPCommonsRemoteFile.createFTPFile(
					i == 0 ? "/" : path.substring(0, i), true);
			String name = path.substring(i + 1, path.length());
			return exists(root, name);
		}
		return exists(null, path);
	}

	/**
	 * Sets the mode for connecting.
	 * 
	 * @param m
	 *            The new mode: 1 for active, 0 for passive. If this is -1
	 *            and the client is connected, a passive listing is tried;
	 *            active mode is chosen if it fails or is refused with 500,
	 *            otherwise passive mode.
	 */
	public void setConnectMode(int m) {
		connectMode = m;
		if (!isConnected()) {
			return;
		}
		// Detection tries a passive LIST; a 500 reply or any exception switches to active, any
		// other reply keeps passive.
		if (connectMode == -1) {
			ftp.enterLocalPassiveMode();
			try {
				ftp.listFiles();
				int reply = ftp.getReplyCode();
				if (reply == 500) {
					connectMode = 1;
				} else {
					connectMode = 0;
				}
			} catch (Exception e) {
				ErrorManager.println(e);
				connectMode = 1;
			}
		}
		if (connectMode == 0) {
			ftp.enterLocalPassiveMode();
		} else if (connectMode == 1) {
			ftp.enterLocalActiveMode();
		}
	}

	/**
	 * Sets the transfer type. This method will do nothing except set the
	 * number internally if the client is not connected.
	 * 
	 * @param type
	 *            The type: 2 for ASCII, 3 for binary.
	 */
	public void setType(int type) {
		this.type = type;
		if (isConnected()) {
			try {
				if (type == 2) {
					ftp.setFileType(FTPClient.ASCII_FILE_TYPE);
				} else if (type == 3) {
					ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
				}
				int reply = ftp.getReplyCode();
				String replyString = ftp.getReplyString();
				// A refused TYPE command closes the connection; the exception is then caught and
				// only printed, so callers see no error.
				if (!FTPReply.isPositiveCompletion(reply)) {
					quit();
					throw new Exception(replyString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public int getType() {
		return type;
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	/**
	 * Tests to see if the given file path is writable. Always returns
	 * <code>true</code> for FTP.
	 */
	public boolean canWrite(RemoteFile path) {
		return true;
	}

	boolean connectB = true;

	/** Called when creating a connection for the client */
	public void connect(RemoteFile path) throws Exception {
		if (!isConnected()) {
			connectB = true;
			String replyString = null;
			// Only the host is passed, so the port comes from setDefaultPort.
			ftp.connect(host);
			int reply;
			reply = ftp.getReplyCode();
			replyString = ftp.getReplyString();
			if (!FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new Exception(replyString);
			}
			// The login result is stored in connectB, but failure is decided from the reply code
			// below.
			connectB = ftp.login(user, password);
			reply = ftp.getReplyCode();
			replyString = ftp.getReplyString();
			if (!FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new Exception(replyString);
			}
			// Mode and type are reapplied now because setting them earlier, while disconnected,
			// only stored the values.
			setConnectMode(connectMode);
			setType(type);

			// A null path keeps the server's login directory.
			chdir(path);
		}
	}

	/**
	 * Sets the filename which we are currently uploading or downloading.
	 */
	public void setFilename(String currentFilename) {
		this.currentFilename = currentFilename;
	}

	public String getFilename() {
		return this.currentFilename;
	}

	/** Called when logging out of the client */
	public void quit() throws Exception {
		if (isConnected()) {
			try {
				// Disconnect runs even if logout throws, so the socket is always closed.
				ftp.logout();
			} finally {
				ftp.disconnect();
			}
		}
	}

	/**
	 * Tests to see if the current connection information is valid or not
	 * by connecting and logging out again.
	 */
	public boolean testConnection() {
		try {
			// Leaves the client disconnected on both success and failure.
			connect(null);
			quit();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Puts the given byte array to a remote file. This convenience method
	 * creates a byte array input stream.
	 */
	public void put(byte[] b, RemoteFile name) throws Exception {
		put(b, name, false);
	}

	/**
	 * Same as put(byte[], RemoteFile) with optional file overwriting.
	 * 
	 * @param b
	 *            The byte content.
	 * @param remote
	 *            The remote file to be written.
	 * @param overwrite
	 *            If true and the file exists, it will be deleted.
	 * @throws Exception
	 *             On error.
	 */
	public void put(byte[] b, RemoteFile remote, boolean overwrite) throws Exception {
		// Sets the total reported by bytes(); the file upload path does not set it.
		this.transferBytes = b.length;
		if (overwrite) {
			try {
				// Delete failures are ignored so overwriting a missing file still uploads.
				delete(remote);
			} catch (Exception e2) {
			}
		}
		java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(b);
		try {
			put(remote, bis);
		} finally {
			bis.close();
		}
	}

	/**
	 * Uploads the local file at the given path to the given remote file
	 * without overwriting.
	 */
	public void put(String localPath, RemoteFile name) throws Exception {
		put(localPath, name, false, null);
	}

	/**
	 * Puts the given file to the given remote file with optional file
	 * overwriting. WARNING: The input stream is closed after the data is
	 * written.
	 * 
	 * @param localPath
	 *            The path of the local file which will be read.
	 * @param remote
	 *            The remote file which will be written.
	 * @param overwrite
	 *            If true and the file exists, it will be deleted.
	 * @param taskDescription
	 *            Progress description; a new one is used if null.
	 * @throws Exception
	 *             On error.
	 */
	public void put(String localPath, RemoteFile remote, 
			boolean overwrite, TaskDescription taskDescription)
			throws Exception {
		if (taskDescription == null) {
			taskDescription = new TaskDescription();
		}
		if (overwrite) {
			taskDescription.setIndeterminate(true);
			try {
				delete(remote);
			} catch (Exception e2) {
			}
		}
		java.io.File file = new java.io.File(localPath);
		java.io.InputStream in;
		in = new java.io.FileInputStream(file);
		in = new UploadInputStream(in, file.length(),
				taskDescription,
				UploadInputStream.MessageType.UPLOADING);
		try {
			put(remote, in);
		} finally {
			in.close();
		}
	}

	/**
	 * Puts the given stream as the given remote file. The remote path is
	 * used as-is. The stream is not closed by this method.
	 */
	private void put(RemoteFile remote, java.io.InputStream
			input) throws Exception {
		if (remote == null) {
			throw new NullPointerException();
		}
		if (input == null) {
			throw new NullPointerException();
		}

		// Stream mode is set before every store.
		ftp.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
		ftp.storeFile(remote.getPath(), input);
		int reply = ftp.getReplyCode();
		String replyString = ftp.getReplyString();
		if (!FTPReply.isPositiveCompletion(reply)) {
			throw new IOException(replyString);
		}

	}

	public void abort() {
		// Clearing connectB marks the transfer as cancelled before ABOR is sent; failures of ABOR
		// are ignored.
		connectB = false;
		try {
			ftp.abort();
		} catch (Exception e4) {
		}
	}

	RemoteListener remoteListener = null;

	/**
	 * Only one listener is kept; adding another replaces it.
	 */
	public void addRemoteListener(RemoteListener ftpListener) {
		this.remoteListener = ftpListener;
	}

	public void removeRemoteListener(RemoteListener remoteListener) {
		if (remoteListener == this.remoteListener) {
			this.remoteListener = null;
		}
	}

	boolean ignoreExistingFiles = false;

	public void ignoreExistingFileCheck(boolean ignoreExistingFiles) {
		this.ignoreExistingFiles = ignoreExistingFiles;
	}

	public boolean isIgnoringExistingFileCheck() {
		return this.ignoreExistingFiles;
	}

	/**
	 * This protocol command listener only prints out the messages to the
	 * PrintWriter given at construction. Passwords are masked.
	 */

	static class PrintCommandListener implements ProtocolCommandListener {
		private final PrintWriter __writer;

		public PrintCommandListener(PrintWriter writer) {
			__writer = writer;
		}

		public void protocolCommandSent(ProtocolCommandEvent event) {
			// The password command is masked so debug output never shows credentials.
			if ("PASS".equalsIgnoreCase(event.getCommand())) {
				__writer.println("PASS *******");
			} else {
				__writer.print(event.getMessage());
			}
			__writer.flush();
		}

		public void protocolReplyReceived(ProtocolCommandEvent event) {
			__writer.print(event.getMessage());
			__writer.flush();
		}
	}
}
