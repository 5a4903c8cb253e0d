/*
 * Wraps an Apache Commons Net FTPClient together with its connection settings (host, login, port,
 * timeout, transfer mode and type, working directory) so callers can list, read, write, rename and
 * delete remote files. Most public operations first call ensureConnection, which reconnects
 * through connect when the client is closed or a NOOP fails. connect then reapplies the stored
 * mode, type and directory. Failures surface as FTPException, which carries a server reply code
 * where one is known. A registry of consumer keys and a Swing timer log out once no consumer has
 * been registered for over two seconds.
 */
package com.t4l.io.location.ftp;

import com.t4l.error.ErrorManager;
import com.t4l.io.UploadInputStream;
import com.t4l.io.location.IOLocationGroup;
import com.t4l.io.remote.RemoteListener;
import com.t4l.io.remote.ftp.DebugFTPClient;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.HashSet;

import javax.swing.Timer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPConnection implements IOLocationGroup {
	FTPClient ftp;
	int connectMode;
	/**
	 * Transfer type code: setType maps 2 to ASCII and 3 to binary, so the default is binary.
	 */
	int type = 3;
	int port;
	int timeout;
	String host;
	String user;
	String password;
	/**
	 * The last directory set by chdir or successfully listed by dir(). connect changes back to it
	 * after a reconnect.
	 */
	String dir;
	String currentFilename;

	/**
	 * Copies the settings of an existing FTPCommons session and shares its client. The working
	 * directory is asked from the server, so this constructor sends an FTP command and may throw
	 * IOException.
	 */
	public FTPConnection(FTPCommons remote) throws IOException {
		this.ftp = remote.getFTPClient();
		this.connectMode = remote.getConnectMode();
		this.type = remote.getType();
		this.port = ftp.getDefaultPort();
		this.timeout = ftp.getDefaultTimeout();
		this.host = remote.getRemoteHost();
		this.user = remote.getUser();
		this.password = remote.getPassword();
		this.dir = ftp.printWorkingDirectory();
		this.currentFilename = remote.getFilename();
	}

	/**
	 * Starts with a fresh DebugFTPClient and no host or login, so callers set these before
	 * connect. A shutdown hook logs out at JVM exit if the client is still connected.
	 */
	public FTPConnection() {
		ftp = new DebugFTPClient(new FTPClient());
		Runtime.getRuntime().addShutdownHook(
				new Thread("closing FTP connection") {
						public void run() {
							try {
								quit();
							}
							catch (IOException e) {
								e.printStackTrace();
							}

						}
					});
	}
	/**
	 * Handles two cases. A closed client is reconnected in place. An open client is probed with
	 * NOOP, and if that fails it is quit and replaced before connect. IOExceptions raised while
	 * reconnecting are rethrown unchecked, so callers that declare FTPException can still receive
	 * a RuntimeException.
	 */
	private void ensureConnection() {
		try {
			if (ftp.isConnected() == false) {
				Thread.dumpStack();
				System.err.println("FTP isConnected() was false.");
				connect();
				System.err.println("FTP: reconnected successfully.");
			}
			else {
				// Connection is still open, but is it still alive?
				// Send a NOOP; if that fails, reconnect with a fresh client.
				try {
					ftp.sendNoOp();
				}
				catch (IOException e) {
					Thread.dumpStack();
					System.err.println("FTP sendNoOp() failed.");
					try {
						ftp.quit();
					}
					catch (IOException e2) {
						ErrorManager.println(e2);
					}
					// The replacement is a plain FTPClient. connect reapplies port and timeout
					// from the fields, which is why the setters store them locally as well as on
					// the client.
					ftp = new FTPClient();
					connect();
					System.err.println("FTP: reconnected successfully. " + ftp.sendNoOp());
				}

			}
		}
		catch (IOException e) {
			RuntimeException e2 = new RuntimeException("FTP: an error occurred while reconnecting.");
			e2.initCause(e);
			throw e2;
		}
	}

	public String toString() {
		return toString(false);
	}

	public String toString(boolean includePassword) {
		if (includePassword) return "FTPConnect[ host=" + host + " user=" + user + " password=" + this.password + " port=" + port + " timeout=" + timeout + " mode=" + connectMode + " ]";
		return "FTPConnect[ host=" + host + " user=" + this.user + " port=" + port + " timeout=" + timeout + " mode=" + connectMode + " ]";
	}

	public void setRemoteHost(String host) {
		String t = host.toLowerCase();
		if (t.startsWith("ftp:")) host = host.substring("ftp:".length());
		t = host.toLowerCase();
		if (t.startsWith(":")) host = host.substring(":".length());
		t = host.toLowerCase();
		if (t.startsWith("/")) host = host.substring("/".length());
		t = host.toLowerCase();
		if (t.startsWith("/")) host = host.substring("/".length());
		this.host = host;
	}

	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	public void setPort(int port) {
		this.port = port;
		this.ftp.setDefaultPort(port);
	}

	public int getPort() {
		return this.ftp.getDefaultPort();
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
		this.ftp.setDefaultTimeout(timeout);
	}

	public int getTimeout() {
		return this.ftp.getDefaultTimeout();
	}

	/**
	 * A null dir does nothing. The field is updated before the server call, so a later reconnect
	 * returns to the requested path.
	 */
	public void chdir(String dir) throws FTPException {
		ensureConnection();
		if (dir == null)
			return;
		this.dir = dir;
		try {
			ftp.changeWorkingDirectory(dir);
		}
		catch (Exception e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Returns the present working directory, as reported by the FTP server.
	 */
	public String pwd() throws FTPException {
		ensureConnection();
		try {
			return ftp.printWorkingDirectory();
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Paths ending in "." or ".." are skipped, so listing entries for the directory itself or its
	 * parent cause no recursion. Subdirectories are removed first (only with recurse), then plain
	 * files, then the directory itself via RMD. A non-positive reply becomes an FTPException with
	 * that code.
	 */
	public void rmdir(String dir, boolean recurse) throws FTPException {
		if (dir.endsWith("/.") || dir.equals("."))
			return;
		if (dir.endsWith("/..") || dir.equals(".."))
			return;

		FTPFile[] listing = dir(dir);
		if (recurse) {
			for (int i = 0; i < listing.length; i++) {
				if (listing[i].isDirectory()) {
					String dirName = listing[i].getName();
					String dpath = dir + "/" + dirName;
					if (dpath.equals(dir))
						continue;

					rmdir(dpath, true);
				}
			}
		}
		for (int i = 0; i < listing.length; i++) {
			if (listing[i].isFile()) {
				String filepath = dir + "/" + listing[i].getName();
				delete(filepath);
			}
		}
		try {
			int reply = ftp.rmd(dir);
			if (!FTPReply.isPositiveCompletion(reply)) {
				throw new FTPException(reply);
			}
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Renames a file or directory.
	 */
	public void rename(String f, String t) throws FTPException {
		ensureConnection();
		try {
			if (!ftp.rename(f, t))
				throw new FTPException(ftp.getReplyString() + " " + f);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Deletes a file; relative paths are resolved against the working
	 * directory. To delete directories, use rmdir().
	 */
	public void delete(String file) throws FTPException {
		ensureConnection();
		// Example: "a.txt" with a working directory of "/home" becomes "/home/a.txt".
		if (!file.startsWith("/"))
			file = pwd() + "/" + file;
		try {
			boolean d = ftp.deleteFile(file);
			if (!d)
				throw new FTPException(ftp.getReplyString() + " " + file);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Downloads the given file, writing its contents to the OutputStream.
	 */
	public void get(OutputStream os, String file) throws FTPException {
		ensureConnection();
		try {
			if (!ftp.retrieveFile(file, os))
				throw new FTPException(ftp.getReplyString() + " " + file);
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Buffers the whole remote file in memory.
	 */
	public byte[] get(String file) throws FTPException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		get(bos, file);
		return bos.toByteArray();
	}

	/**
	 * local is a local file path. Its previous contents are replaced by the download.
	 */
	public void get(String local, String file) throws FTPException, IOException {

		FileOutputStream fos = new FileOutputStream(local);
		get(fos, file);
		fos.close();
	}

	/**
	 * Changes into dir to create name there, then changes back to the previous working directory.
	 * A null dir means the current directory. Creation is skipped when exists already finds the
	 * name.
	 */
	public void mkdir(String dir, String name) throws FTPException {
		ensureConnection();
		if (dir == null)
			dir = pwd();
		String cdir = pwd();
		chdir(dir);
		if (!exists(dir, name)) {
			try {
				ftp.makeDirectory(name);
			}
			catch (IOException e) {
				throw new FTPException(e);
			}
		}
		chdir(cdir);
	}

	/**
	 * A null path falls back to pwd(). If that fails, the method returns null instead of throwing.
	 * A successful listing records path as the stored directory.
	 */
	public FTPFile[] dir(String path) throws FTPException {
		ensureConnection();
		if (path == null) {
			try {
				path = pwd();
			}
			catch (Exception e1) {}
		}
		if (path == null)
			return null;
		try {
			FTPFile[] files = ftp.listFiles(path);
			dir = path;
			return files;
		}
		catch (IOException ex) {
			throw new FTPException(ex);
		}
	}

	/**
	 * Matches a listing entry whose name is exactly file or ends with "/file" or "\file", so
	 * listings that return paths also match. The root with an empty name counts as existing. Any
	 * exception, including a failed listing, yields false.
	 */
	public boolean exists(String path, String file) {

		if (path == null) {
			try {
				path = pwd();
			}
			catch (Exception e1) {}
		}
		if (path == null)
			return false;

		try {
			FTPFile[] listing = dir(path);
			if (path.equals("/") && file.equals(""))
				return true;
			for (int i = 0; i < listing.length; i++) {
				String name = listing[i].getName();

				if (name.equals(file) || name.endsWith("/" + file) || name.endsWith("\\" + file))
					return true;
			}
			return false;
		}
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * A path whose only "/" is at the start, such as "/a", is looked up in the root directory.
	 */
	public boolean exists(String path) {

		// Example: "/a/b.txt" checks "b.txt" in "/a", while "b.txt" with no slash checks the
		// working directory.
		int i = path.lastIndexOf("/");
		if (i >= 0) {
			String root = i == 0 ? "/" : path.substring(0, i);
			String file = path.substring(i + 1, path.length());
			return exists(root, file);
		}
		else
			return exists(null, path);
	}

	// Modes: -1 = auto-detect, 0 = passive, 1 = active
	public void setConnectMode(int m) {
		connectMode = m;
		if (isConnected() == false)
			return;
		if (connectMode == -1) {
			ftp.enterLocalPassiveMode();
			try {
				ftp.listFiles();
				int reply = ftp.getReplyCode();
				if (reply == 500) {
					connectMode = 1;
				}
				else connectMode = 0;
			}
			catch (Exception e) {
				ErrorManager.println(e);
				connectMode = 1;
			}
		}
		if (connectMode == 0)
			ftp.enterLocalPassiveMode();
		else if (connectMode == 1)
			ftp.enterLocalActiveMode();
	}

	/**
	 * Values other than 2 or 3 leave the client's type unchanged. A non-positive reply quits the
	 * connection, and the resulting FTPException is caught and printed here. Callers detect the
	 * failure only through isConnected() turning false, which connect checks.
	 */
	public void setType(int type) {
		this.type = type;
		if (isConnected()) {
			try {
				if (type == 2)
					ftp.setFileType(FTP.ASCII_FILE_TYPE);
				else if (type == 3)
					ftp.setFileType(FTP.BINARY_FILE_TYPE);
				int reply = ftp.getReplyCode();
				if (!FTPReply.isPositiveCompletion(reply)) {
					quit();
					throw new FTPException(reply);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	/**
	 * Set to true at the start of a connect, then to the login result, and cleared by abort.
	 */
	boolean connectB = true;

	/**
	 * Port and timeout are applied even when the client is already connected, but an open
	 * connection is otherwise left as it is. The order is: connect, check the greeting, log in,
	 * check the reply, then mode, type and directory. Each failed reply quits and throws
	 * FTPException with that code.
	 */
	public void connect() throws SocketException, IOException {

		ftp.setDefaultPort(port);
		ftp.setDefaultTimeout(timeout);

		if (!ftp.isConnected()) {

			connectB = true;

			String replyString = null;
			ftp.connect(host);

			int reply = ftp.getReplyCode();

			if (!FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new FTPException(reply);
			}
			connectB = ftp.login(user, password);

			reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new FTPException(reply);
			}
			setConnectMode(connectMode);
			setType(type);
			// setType swallows its own failure but disconnects, so a closed client here means
			// setting the type failed.
			if (!ftp.isConnected())
				throw new FTPException("FTP: setting the transfer type failed.");
			chdir(dir);
		}
	}

	public void setFilename(String currentFilename) {
		this.currentFilename = currentFilename;
	}

	/**
	 * Disconnects even when logout throws. An exception from disconnect replaces one from logout.
	 */
	public void quit() throws FTPException {
		if (isConnected()) {
			try {
				ftp.logout();
			}
			catch (IOException e) {
				throw new FTPException(e);
			}
			finally {
				try {
					ftp.disconnect();
				}
				catch (IOException e) {
					throw new FTPException(e);
				}
			}
		}
	}

	/**
	 * Time of the most recent releaseConsumer, in milliseconds. The watcher compares it against
	 * 2000.
	 */
	long lastRelease = -1;
	/**
	 * Ticks every 2000 ms while running. It quits once no consumers remain and more than 2000 ms
	 * have passed since the last release, then stops itself.
	 */
	javax.swing.Timer consumerWatcher = new javax.swing.Timer(2000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				long elapsed = System.currentTimeMillis() - lastRelease;
				if (activeConsumers.size() == 0 && elapsed > 2000) {
					try {
						quit();
						consumerWatcher.stop();
					}
					catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}
		});
	HashSet activeConsumers = new HashSet();

	/**
	 * Returns a random Double key that is not already registered, retrying on a collision. The key
	 * must be passed back to releaseConsumer.
	 */
	public synchronized Object addConsumer() {
		Double key;
		do {
			key = new Double(Math.random());
		}
		while (activeConsumers.contains(key));
		activeConsumers.add(key);
		return key;
	}

	/**
	 * Removing the last key starts the watcher, so the connection logs out on a later tick,
	 * roughly two to four seconds afterwards, unless a consumer is added first.
	 */
	public synchronized void releaseConsumer(Object key) {
		activeConsumers.remove(key);
		lastRelease = System.currentTimeMillis();
		if (activeConsumers.size() == 0) {
			consumerWatcher.start();
		}
	}

	/**
	 * Any exception, including unchecked ones, yields false. On success the connection is closed
	 * again.
	 */
	public boolean testConnection() {
		try {
			connect();
			quit();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public void put(byte[] b, String name) throws FTPException, IOException {
		put(b, name, false);
	}

	public FTPClient getClient() {
		return this.ftp;
	}
	/**
	 * With overwrite set, failures from delete other than the expected 550 are printed, and the
	 * upload still proceeds.
	 */
	public void put(byte[] b, String name, boolean overwrite) throws FTPException, IOException {

		ensureConnection();
		if (overwrite) {
			try {
				delete(name);
			}
			catch (FTPException e) {
				int replyCode = e.getReplyCode();
				switch (replyCode) {
					// The file doesn't exist.
					// This is normal since we're preparing
					// to overwrite and therefore might not
					// delete the file.
					case 550:
						break;
					default:
						// Something's broke!
						e.printStackTrace();
						break;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		try {
			put(name, bis);
		}
		finally {
			bis.close();
		}
	}

	public void put(String localPath, String name) throws FTPException, IOException {
		put(localPath, name, false, null);
	}

	/**
	 * A null taskDescription is replaced by a new one, so the progress calls need no null checks.
	 * With overwrite set, every delete failure is ignored. The local file's length and
	 * taskDescription go to UploadInputStream, and the stream is closed in every case.
	 * IOExceptions are logged with both paths and rethrown as FTPException.
	 */
	public void put(String localPath, String name, boolean overwrite, TaskDescription taskDescription) throws FTPException, IOException {
		if (taskDescription == null) taskDescription = new TaskDescription();
		ensureConnection();
		if (overwrite) {
			try {
				taskDescription.setIndeterminate(true);
				taskDescription.setNote(Strings.Get("FTPLocation.statusUpdate.deletingExistingFile", name));
				delete(name);
			}
			catch (Exception e) {}
		}
		File file = new File(localPath);
		FileInputStream fis = new FileInputStream(file);
		UploadInputStream measuredIn = new UploadInputStream(fis, file.length(), taskDescription,
				UploadInputStream.MessageType.UPLOADING);
		try {
			put(name, measuredIn);
		}
		catch (IOException e) {
			System.err.println("name = \"" + name + "\"");
			System.err.println("localPath = \"" + localPath + "\" (exists = " + new File(localPath).exists() + ")");
			throw new FTPException(e);
		}
		finally {
			measuredIn.close();
		}
	}

	/**
	 * First sends MKD for the parent path including its trailing slash, ignoring the result, so
	 * uploads into an existing folder still proceed. For example, "/a/b/c.txt" sends MKD "/a/b/".
	 * Success is judged by the reply code after storeFile. An FTPException is rethrown as is
	 * rather than wrapped again by the IOException handler.
	 */
	public void put(String remote, InputStream input) throws FTPException {
		ensureConnection();
		try {
			int i = remote.lastIndexOf("/");
			if (i != -1) {
				String parentPath = remote.substring(0, i + 1);
				ftp.makeDirectory(parentPath);
			}

			ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			ftp.storeFile(remote, input);
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				throw new FTPException(reply);
			}
		}
		catch (FTPException e) {
			throw e;
		}
		catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Clears connectB and asks the client to abort. Any error is ignored.
	 */
	public void abort() {

		this.connectB = false;
		try {
			this.ftp.abort();
		}
		catch (Exception e) {
		}
	}

	// Listener
	RemoteListener remoteListener = null;

	public void addRemoteListener(RemoteListener remoteListener) {
		this.remoteListener = remoteListener;
	}

	public void removeRemoteListener(RemoteListener remoteListener) {
		if (remoteListener == this.remoteListener) this.remoteListener = null;
	}

	/**
	 * Stored flag, read back through isIgnoringExistingFileCheck.
	 */
	boolean ignoreExistingFiles = false;

	public void ignoreExistingFileCheck(boolean ignoreExistingFiles) {
		this.ignoreExistingFiles = ignoreExistingFiles;
	}

	public boolean isIgnoringExistingFileCheck() {
		return ignoreExistingFiles;
	}
}
