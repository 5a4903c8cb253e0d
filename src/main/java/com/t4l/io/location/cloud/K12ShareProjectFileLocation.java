/*
 * Represents one file inside a K12Share project, addressed by a directory path and a name within
 * that project. Reading opens the project on the connection, downloads the whole file into memory
 * and returns it as a byte stream. Writing buffers into a temp file and uploads it through putFile
 * when the stream is closed. Either constructor ties the file to its parent's project; the string
 * constructor leaves the ProjectFile unset until a download fills it in. Listing, renaming,
 * deleting and size queries return fixed values.
 */
package com.t4l.io.location.cloud;

import com.t4l.Cancellable;
import com.t4l.io.FileManager;
import com.t4l.io.location.IOLocation;
import com.t4l.online.Project;
import com.t4l.online.ProjectFile;
import com.t4l.swing.TaskDescription;
import com.t4l.util.ObservableList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class K12ShareProjectFileLocation extends K12ShareLocation {

	private final String name;
	private final String dirPath;
	private final K12ShareLocation parent;
	private final Project project;
	/**
	 * Null until this location is built from a listed file or a first successful download supplies
	 * it.
	 */
	private ProjectFile file;

	public K12ShareProjectFileLocation(K12ShareProjectLocation parent, ProjectFile file) {
		super(parent.getConnection());
		this.parent = parent;
		this.project = parent.getProject();
		this.file = file;
		this.dirPath = file.getDirPath();
		this.name = file.getName();
	}

	/**
	 * Splits at the last slash: "images/a/b.png" gives dirPath "images/a" and name "b.png", while
	 * "b.png" gives dirPath "" and the name unchanged.
	 */
	public K12ShareProjectFileLocation(K12ShareProjectLocation parent, String name) {
		super(parent.getConnection());
		this.parent = parent;
		this.project = parent.getProject();
		this.file = null;

		int lastSlash = name.lastIndexOf('/');
		if (lastSlash == -1) {
			this.dirPath = "";
			this.name = name;
		} else {
			this.dirPath = name.substring(0, lastSlash);
			this.name = name.substring(lastSlash + 1);
		}
	}

	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	public InputStream createInputStream() throws IOException {
		if (!exists())
			throw new IOException("Cannot create input stream for non-existent project");
		// Opening first is required before downloading; repeated calls cost nothing because the
		// connection skips projects already open.
		getConnection().openProject(project);
		// Without a known ProjectFile, a descriptor is built from the project's id and type plus
		// this name, directory path and an empty final field.
		ProjectFile fileToDownload = (file != null ? file : new ProjectFile(project.getId(), project.getType(), name, name, dirPath, ""));
		byte[] fileBytes = getConnection().downloadFile(fileToDownload);
		if (fileBytes == null)
			throw new IOException("Unable to download " + name);
		// Keeps the built descriptor so later reads reuse it instead of building a new one.
		if (fileBytes != null && file == null)
			file = fileToDownload;
		return new ByteArrayInputStream(fileBytes);
	}

	public OutputStream createOutputStream() throws IOException {
		final File tempFile = FileManager.createTempFile();
		// The data is buffered in a temp file and uploaded when the stream is closed
		OutputStream os = new FileOutputStream(tempFile) {
			// Guards against a second close uploading again; super.close still runs on each call.
			boolean open = true;

			public void close() throws IOException {
				super.close();
				if (open) {
					open = false;
					long startTime = System.currentTimeMillis();
					putFile(tempFile, null);
					// Elapsed time is in milliseconds, so the rate is bytes per millisecond; with
					// zero elapsed time the double division yields Infinity or NaN instead of
					// throwing.
					double time = (System.currentTimeMillis() - startTime);
					double rate = (double)tempFile.length() / time;
					System.out.println( "K12: done: " + getName() + " " + (System.currentTimeMillis() - startTime) + " " + rate );
				}
			}
		};
		return os;
	}

	public void delete() throws IOException {
	}

	/**
	 * Only checks that the parent had a project when this location was built; the server is not
	 * asked whether the file exists.
	 */
	public boolean exists() {
		return project != null;
	}

	public IOLocation getChild(String name) throws IOException {
		return null;
	}

	public long getModificationDate() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public IOLocation getParent() {
		return parent;
	}

	/**
	 * The directory path is not part of this path, only the parent's path and the file name.
	 */
	public String getPath() {
		return getParentPath() + getName();
	}

	/**
	 * With a public URL "P", dirPath "img" and name "a.png", the result is "P/img/a.png"; a
	 * malformed result is printed and null is returned.
	 */
	public URL getURL() {
		if (project == null)
			return null;
		try {
			String url = project.getPublicURL();
			// Ensures exactly one slash between the project URL and the file path.
			if (!url.endsWith("/"))
				url += "/";
			if (dirPath != null && dirPath.length() > 0)
				url += dirPath + "/";
			url += name;
			return new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isAlias() {
		return false;
	}

	public boolean isDirectory() {
		return false;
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
	}

	public IOLocation setName(String s) throws IOException {
		return null;
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
	}

	/**
	 * Uploads under this location's name and directory path inside its project.
	 */
	public void putFile(File file, TaskDescription taskDescription) throws IOException {
		getConnection().uploadFile(project, name, dirPath, file, taskDescription);
	}

}
