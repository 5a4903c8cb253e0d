package com.t4l.io.remote.ftp;

import com.t4l.io.remote.RemoteFile;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.apache.commons.net.ftp.FTPFile;

/**
 * A file or directory on an FTP server, as commons-net lists it. A listed entry's path is its name
 * (relative to the directory listed); one made by createFTPFile has the path it was given.
 */
public class FTPCommonsRemoteFile implements RemoteFile {

	final FTPFile file;

	public FTPCommonsRemoteFile(FTPFile file) {
		this.file = file;
	}

	/** An entry for path that is a directory or a file as isDirectory says, without asking the server. */
	public static FTPCommonsRemoteFile createFTPFile(String path, boolean isDirectory) {
		FTPFile file = new FTPFile();
		// The whole path goes into FTPFile's name, which is why getPath returns it unchanged.
		file.setName(path);
		file.setType(isDirectory ? FTPFile.DIRECTORY_TYPE : FTPFile.FILE_TYPE);
		return new FTPCommonsRemoteFile(file);
	}

	public boolean isFile() {
		return file.isFile();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	/** The look and feel's folder or file icon. */
	public Icon getIcon() {
		return UIManager.getIcon(isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
	}

	public String getPath() {
		return file.getName();
	}

	/** The last element of the path. */
	public String getName() {
		String path = file.getName();
		if (path == null) return null;
		// A trailing slash is dropped except on the root: "/a/b/" becomes "/a/b", then gives "b".
		if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
		int i = path.lastIndexOf('/');
		// A path without a slash is its own name; the root "/" is returned as it is.
		if (i == -1 || path.length() == 1) return path;
		return path.substring(i + 1);
	}

	public long getSize() {
		return file.getSize();
	}

	@Override
	public String toString() {
		return getName();
	}
}
