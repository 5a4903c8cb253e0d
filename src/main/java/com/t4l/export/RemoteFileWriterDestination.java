/*
 * Single-file export target on a remote server. The file is written into whatever directory the
 * remote reports as current when getOutputStream is called, under the name given at construction.
 */
package com.t4l.export;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.ftp.FTPOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

public class RemoteFileWriterDestination implements FileWriterDestination {
	
	Remote remote;
	String fileName;
	
	public RemoteFileWriterDestination(Remote remote, String fileName) {
		if(remote == null)
			throw(new NullPointerException());
		if(fileName == null)
			throw(new NullPointerException());
		if(fileName.length() == 0)
			throw(new IllegalArgumentException());
		this.remote = remote;
		this.fileName = fileName;
	}
	
	public boolean isInitialized() { return true; }
	
	/**
	 * Names the export after the current remote directory without its suffix, not after fileName.
	 */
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
	
	public boolean destinationExists() {
		try {
			return remote.exists(remote.pwd(), fileName);
		}
		catch(Exception e) {
			// Any failure is logged and reported as not existing.
			ErrorManager.println(e);
			return false;
		}
	}
	
	public URL getIndexURL() { return null; }
	
	public void open() throws IOException { }
	public void close() throws IOException { }
	
	public OutputStream getOutputStream() throws IOException {
		try {
			// A slash is added only when missing, e.g. "/www" and "a.html" give "/www/a.html".
			// Checked exceptions other than IOException are wrapped in one.
			FTPOutputStream os = new FTPOutputStream(remote);
			String dir = remote.pwd().getPath();
			if(!dir.endsWith("/"))
				dir = dir + "/";
			os.setFilename(dir + fileName);
			return os;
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
	public Reader getReader() throws IOException { return null; }
	
}
