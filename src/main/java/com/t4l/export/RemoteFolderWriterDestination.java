/*
 * Folder export target on a remote server, rooted at the directory that was current when the
 * object was built. Paths given to its methods are resolved against that root and moved through
 * FTP output streams and the Remote put, get, delete and mkdir calls. The transfer methods rethrow
 * IOException and runtime exceptions and wrap other checked exceptions in IOException; the one
 * exception is delete, which returns false for a missing file.
 */
package com.t4l.export;

import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteOutputStream;
import com.t4l.io.remote.ftp.FTPCommonsRemoteFile;
import com.t4l.io.remote.ftp.FTPOutputStream;
import com.t4l.swing.TaskDescription;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

public class RemoteFolderWriterDestination implements FolderWriterDestination {
	
	Remote remote;
	RemoteFile rootDir;
	String indexName = "index.html";
	
	public RemoteFolderWriterDestination(Remote r) {
		remote = r;
		try {
			// The root is fixed here, so later changes to the remote's current directory do not
			// move it, though getName still reads the current directory.
			rootDir = remote.pwd();
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean isInitialized() { return true; }
	
	public String getName() {
		try {
			return MiscIO.getFileNameWithoutSuffix(remote.pwd().getName());
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Checks the root fixed at construction, not the current directory.
	 */
	public boolean destinationExists() { return remote.exists(rootDir); }
	
	public URL getIndexURL() { return null; }
	
	public void open() throws IOException { }
	public void close() throws IOException { }
	
	private String getFullPath(String path) {
		String rootPath = rootDir.getPath();
		// E.g. root "/site" and "img/a.png" give "/site/img/a.png"; root "/" gives "/img/a.png".
		if(rootPath.endsWith("/"))
			return rootPath + path;
		else return rootPath + "/" + path;
	}
	
	public OutputStream getOutputStream(String path) throws IOException {
		try {
			RemoteOutputStream out = new FTPOutputStream(remote);
			out.setFilename(getFullPath(path));
			return out;
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	public void putFile(String path, File sourceFile, TaskDescription taskDescription) throws IOException {
		try {
			// Joins the root and path with a slash, then uploads the local file to that remote
			// path.
			String dirPath = rootDir.getPath() + "/";
			path = dirPath + path;
			remote.put(sourceFile.getAbsolutePath(), FTPCommonsRemoteFile.createFTPFile(path, false), true, taskDescription);
		}
		catch(IOException e) {
			throw e;
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(e);
		}
	}
	
	public Reader getReader(String path) throws IOException {
		String name = MiscIO.getFileNameWithoutSuffix(path);
		String suffix = MiscIO.getSuffix(path);
		// The whole remote file is downloaded into this temporary local file before any reading
		// starts.
		final File tempFile = FileManager.createTempFile(-1, null, name, suffix, true);
		RemoteFile rf = FTPCommonsRemoteFile.createFTPFile(getFullPath(path), false);
		try {
			remote.get(tempFile.getAbsolutePath(), rf);
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(e);
		}
		// the downloaded temp file is removed once the reader is closed
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile))) {
			public void close() throws IOException {
				super.close();
				tempFile.delete();
			}
		};
		return in;
	}
	
	public void setIndexResourceName(String resourceName) throws IOException {
		indexName = resourceName;
	}
	
	public boolean delete(String pathName) throws IOException {
		RemoteFile rf = FTPCommonsRemoteFile.createFTPFile(getFullPath(pathName), false);
		try {
			remote.delete(rf);
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch (IOException e) {
			// A missing remote file is recognised only by this message text and reported as false
			// instead of thrown; a null message counts as empty.
			String msg = e.getMessage();
			if(msg == null) msg = "";
			if(msg.contains("No such file or directory"))
				return false;
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		return true;
	}
	
	public void mkdir() throws IOException {
		try {
			// Changes the remote's working directory to the root before the call and leaves it
			// there afterwards.
			remote.chdir(rootDir);
			remote.mkdir(null, null);
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(e);
		}
	}
	

	public void mkdir(String childDir) throws IOException {
		try {
			// Creates the named child directory directly under the root.
			remote.mkdir(rootDir, childDir);
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(e);
		}
	}
	
	public URL getBaseURL() throws IOException {
		return null;
	}
	
	public String getURLExtension() {
		return "";
	}

	@Override
	public IOLocation getChildLocation(String name) throws IOException {
		throw(new RuntimeException("This operation is not supported yet."));
	}

}
