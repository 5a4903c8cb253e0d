/*
 * Represents a K12Share project as a folder, backed either by an existing Project or by a named
 * placeholder that is created on the server on demand. While no project exists, the explicit name,
 * extension and default flag hold the requested settings; createOnline hands them to the
 * connection, stores the returned project and clears them so the project's own values apply
 * afterwards. Writing goes to a child file named like the project itself. Thumbnails pick an icon
 * from the extension and, for native projects, download a preview; the prefixed path drives
 * equality and hashing.
 */
package com.t4l.io.location.cloud;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.MyK12ShareLocationBrowserUI;
import com.t4l.image.ImageUtilities;
import com.t4l.image.thumbnail.Thumbnail;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.net.AuthenticatingURL;
import com.t4l.online.Project;
import com.t4l.online.User;
import com.t4l.swing.TaskDescription;
import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Set;

public class K12ShareProjectLocation extends K12ShareLocation {

	/**
	 * Prepended to the path when usePrefix is set, and always used for equality and hashing.
	 */
	public static final String PREFIX = "k12share:";
	private static final BufferedImage htmlIcon = ImageUtilities.createBufferedImage(K12ShareProjectLocation.class.getResource("resources/chooserK12shareHTML.png"));
	private static final BufferedImage swfIcon = ImageUtilities.createBufferedImage(K12ShareProjectLocation.class.getResource("resources/chooserK12shareSWF.png"));
	private static final BufferedImage pdfIcon = ImageUtilities.createBufferedImage(K12ShareProjectLocation.class.getResource("resources/chooserK12sharePDF.png"));
	private static final BufferedImage movIcon = ImageUtilities.createBufferedImage(K12ShareProjectLocation.class.getResource("resources/chooserK12shareMOV.png"));
	/**
	 * Badge drawn in the corner of the thumbnail of a default project.
	 */
	private static final BufferedImage defaultProjectOverlay = ImageUtilities.createBufferedImage(Tech4Learning.class.getResource("swing/library/resources/iconMediaServer18.png"));
	/**
	 * Extension used for a placeholder when none was set explicitly.
	 */
	private static final String DEFAULT_EXTENSION = "share.html";
	private static final boolean DEFAULT_IS_DEFAULT = false;

	private final K12ShareLocation parent;
	private Project project;
	/**
	 * These three override the project's own values until createOnline clears them; a null means
	 * no override.
	 */
	private String explicitName = null;
	private String explicitExtension = null;
	private Boolean explicitIsDefault = null;

	/**
	 * Adds PREFIX to getPath() and, when set, also leaves the auth key out of getURL().
	 */
	private boolean usePrefix = false;
	/**
	 * Cached verified local copy of the meta file; stays null until getMetaChild succeeds.
	 */
	private IOLocation metaChild;

	public K12ShareProjectLocation(K12ShareLocation parent, Project directoryEntry) {
		super(parent.getConnection());
		this.parent = parent;
		this.project = directoryEntry;
	}

	public K12ShareProjectLocation(K12ShareLocation parent, String name) {
		super(parent.getConnection());
		this.parent = parent;
		this.project = null;
		this.explicitName = name;
	}

	protected boolean isDirectoryThumbnailSupported() {
		return true;
	}

	/**
	 * Checks run in order: endings ".swf", ".pdf", ".mov", then any ".native" in the extension;
	 * anything else, or no project, keeps the HTML icon. A preview that cannot be downloaded is
	 * printed and the HTML icon is kept.
	 */
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
		BufferedImage icon = htmlIcon;
		if (project != null && project.getExtension() != null) {
			if (project.getExtension().endsWith(".swf"))
				icon = swfIcon;
			else if (project.getExtension().endsWith(".pdf"))
				icon = pdfIcon;
			else if (project.getExtension().endsWith(".mov"))
				icon = movIcon;
			else if (project.getExtension().contains(".native")) {
				try {
					User user = parent.getConnection().getUser();
					// The preview is read from the project's public URL plus "/preview.png", with
					// the user's key added so the request is authorized.
					String urlString = MyK12ShareLocationBrowserUI.addAuthKey(user, project.getPublicURL() + "/preview.png");
					Image urlImage = ImageUtilities.createImage(MiscIO.download(new AuthenticatingURL(urlString), null, false), "png");
					if (urlImage != null) {
						icon = ImageUtilities.createBufferedImage(urlImage);
						icon = FileLocation.Border.create(icon, new Dimension(icon.getWidth(), icon.getHeight()));
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
		// Scaling happens before the badge is drawn, so the badge is always 18 by 18 pixels at
		// offset 2,2 whatever the requested size.
		icon = Thumbnail.Plain.create(icon, size);
		if (project != null && project.isDefault()) {
			Graphics2D g = (Graphics2D) icon.getGraphics();
			g.drawImage(defaultProjectOverlay, 2, 2, 18, 18, null);
			g.dispose();
		}
		return icon;
	}

	public InputStream createInputStream() throws IOException {
		return null;
	}

	/**
	 * Creates the project if needed, then writes to a child named after the project; a project
	 * "Report" writes file "Report" at the project root, since a name without a slash has an empty
	 * directory path.
	 */
	public OutputStream createOutputStream() throws IOException {
		createOnline();
		return getChild(getName()).createOutputStream();
	}

	public void putFile(File file, TaskDescription taskDescription) throws IOException {
		createOnline();
		// The cast holds because getChild here always returns a K12ShareProjectFileLocation.
		K12ShareProjectFileLocation child = (K12ShareProjectFileLocation) getChild(getName());
		child.putFile(file, taskDescription);
	}

	public void delete() {
	}

	public boolean exists() {
		return project != null;
	}

	public IOLocation getChild(String name) throws IOException {
		return new K12ShareProjectFileLocation(this, name);
	}

	/**
	 * Falls back to the current time when there is no project or the stored value is not a number;
	 * Long.parseLong also throws NumberFormatException on null. A value of "1500000000" becomes
	 * 1500000000000 milliseconds.
	 */
	public long getModificationDate() {
		long modDate = System.currentTimeMillis();
		if (project != null) {
			try {
				// the project reports its date in seconds
				modDate = Long.parseLong(project.getDateLastModified());
				modDate *= 1000;
			} catch (NumberFormatException nfe) {
			}
		}
		return modDate;
	}

	/**
	 * The explicit name wins, so a placeholder keeps its requested name until createOnline clears
	 * it, after which the project title is used.
	 */
	public String getName() {
		if (explicitName != null)
			return explicitName;
		else if (exists())
			return project.getTitle();
		else
			return null;
	}

	public IOLocation getParent() {
		return parent;
	}

	/**
	 * Reads "document/site_files.map" into a name-to-CRC table, then takes entries whose names
	 * contain "meta.xml" past position 0. Each one is downloaded to a temp file keeping its suffix
	 * (".xml" for "document/meta.xml"), and the first whose CRC matches is cached. A mismatch or
	 * IO error is reported and the next entry is tried; a null result is not cached, so later
	 * calls try again.
	 */
	public IOLocation getMetaChild() {
		if (metaChild == null) {
			final LocationFolderWriterDestination source = new LocationFolderWriterDestination(this);
			Hashtable<String, Long> fileMap = new Hashtable<String, Long>();
			AbstractExportWriter.readOldFiles(source, "document/site_files.map", fileMap);
			Set<String> resourcesNames = fileMap.keySet();
			for (String resourceName : resourcesNames) {
				if (resourceName.indexOf("meta.xml") > 0) {
					String rootName = MiscIO.getFileNameWithoutSuffix(resourceName);
					String suffix = "";
					if (resourceName.lastIndexOf(".") > 0) {
						suffix = resourceName.substring(resourceName.lastIndexOf("."), resourceName.length());
					}
					try {
						File tempFile = FileManager.createTempFile(-1, null, rootName, suffix, true);
						MiscIO.readFileFromInputStream(tempFile, source.getChildLocation(resourceName).createInputStream(), -1, suffix);
						long crc = MiscIO.getCRC(tempFile);
						if (crc == fileMap.get(resourceName)) {
							metaChild = new FileLocation(tempFile);
							break;
						} else {
							throw new IOException("The file download failed verification");
						}
					} catch (IOException e) {
						ErrorManager.catchError(null, e);
					}
				}
			}
		}
		return metaChild;
	}

	public void setUsePrefix(boolean usePrefix) {
		this.usePrefix = usePrefix;
	}

	public String getPath() {
		return getPath(usePrefix);
	}

	/**
	 * Uses the title when a project exists, otherwise the explicit name; if getParentPath() gives
	 * "/" and the title is "Report", the result is "/Report", or "k12share:/Report" with the
	 * prefix.
	 */
	public String getPath(boolean usePrefix) {
		String name = "";
		if (project != null)
			name = project.getTitle();
		else
			name = explicitName;
		String path = getParentPath() + name;
		if (usePrefix)
			path = PREFIX + path;
		return path;
	}

	public URL getURL() {
		return getURL(!usePrefix);
	}

	/**
	 * Adds "?authKey=" and the user's public key after the trailing slash; if the user lookup
	 * fails, the URL is returned without a key.
	 */
	public URL getURL(boolean includeAuthKey) {
		if (project == null)
			return null;
		try {
			String url = project.getPublicURL();
			if (!url.endsWith("/"))
				url += "/";
			if (includeAuthKey) {
				try {
					User user = parent.getConnection().getUser();
					url += "?authKey=" + user.getPublicKey();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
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
		return true;
	}

	public boolean isNavigable() {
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
		if (!exists())
			createOnline();
	}

	/**
	 * Needs an explicit name when no project exists, since that name is sent to the server; the
	 * connection records the new project as open.
	 */
	public void createOnline() throws IOException {
		if (exists())
			return;
		Project newProject = getConnection().createProject(explicitName, getExtension(), isDefault());
		project = newProject;
		explicitName = null;
		explicitIsDefault = null;
		explicitExtension = null;
	}

	public IOLocation setName(String s) throws IOException {
		throw new IOException("Cannot setName on K12ShareProjectLocation: Operation not supported");
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
	}

	public Project getProject() {
		return project;
	}

	public void setDefault(boolean isDefault) {
		explicitIsDefault = isDefault;
	}

	/**
	 * An explicit flag wins, then the project's own flag; a placeholder with neither reports
	 * false.
	 */
	public boolean isDefault() {
		if (explicitIsDefault != null)
			return explicitIsDefault;
		else if (exists())
			return project.isDefault();
		else
			return false;
	}

	public void setExtension(String newExtension) {
		explicitExtension = newExtension;
	}

	public String getExtension() {
		if (explicitExtension != null)
			return explicitExtension;
		else if (exists())
			return project.getExtension();
		else
			return DEFAULT_EXTENSION;
	}

	/**
	 * Compares prefixed paths, so two locations with the same parent path and project title are
	 * equal whatever their usePrefix setting or backing; hashCode uses the same path to stay
	 * consistent.
	 */
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof K12ShareProjectLocation))
			return false;
		String path1 = getPath(true);
		String path2 = ((K12ShareProjectLocation) other).getPath(true);
		return path1.equals(path2);
	}

	public int hashCode() {
		return getPath(true).hashCode();
	}

	public String toString() {
		return getName();
	}

}
