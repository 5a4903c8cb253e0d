/*
 * Contract for a destination made of many named resources under one folder. It covers writing or
 * copying resources, reading them back, deleting them, creating directories, and resolving URLs
 * and child locations.
 */
package com.t4l.export;

import com.t4l.io.location.IOLocation;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

public interface FolderWriterDestination extends WriterDestination {
	public OutputStream getOutputStream(final String resourceName)
			throws IOException;

	/**
	 * Copies an existing local file into the destination under resourceName.
	 */
	public void putFile(String resourceName, File file, TaskDescription hackedTaskDescription)
			throws IOException;

	public Reader getReader(String resourceName) throws IOException;

	public void setIndexResourceName(String resourceName) 
			throws IOException;

	public boolean delete(String resourceName) throws IOException;

	public void mkdir() throws IOException;

	public void mkdir(String theDirectoryName) throws IOException;

	public URL getBaseURL() throws IOException;

	public String getURLExtension();

	public boolean destinationExists();
	
	public IOLocation getChildLocation(String theName) throws IOException;	

}
