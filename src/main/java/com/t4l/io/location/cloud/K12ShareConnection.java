/*
 * Holds one logged-in session with the K12Share online service and passes project and file
 * operations through to it. The constructor normalizes the domain, reads the host and XML root
 * element from roaming preferences (falling back to the constants), logs in, and throws
 * IOException when no session comes back. It keeps a set of the projects it has opened, so
 * openProject and closeProject only reach the service for projects not yet opened or still open.
 * close() closes each one still in that set, and most other methods forward straight to the
 * K12Share object.
 */
package com.t4l.io.location.cloud;

import com.t4l.Application;
import com.t4l.io.location.IOLocationGroup;
import com.t4l.online.K12Share;
import com.t4l.online.OnlineAppSession;
import com.t4l.online.Project;
import com.t4l.online.ProjectFile;
import com.t4l.online.User;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class K12ShareConnection implements IOLocationGroup {

	private static final String HOST_URL = "k12share.com";
	private static final String ROOT_ELEM = "ShareOnline";

	private K12Share onlineApp;
	private User user;
	/**
	 * Projects currently opened through this connection; membership is decided by Project's own
	 * equals and hashCode.
	 */
	private Set openProjects = new HashSet();

	public K12ShareConnection(String username, String password, String domain) throws IOException {
		domain = cleanDomain(domain);
		String hostURL = PreferenceManager.roaming.getString( "share.online.domain", HOST_URL );
		String xmlRootElement = PreferenceManager.roaming.getString( "share.online.xml.root", ROOT_ELEM );
		onlineApp = new K12Share(Application.runtimeInstance, domain.toLowerCase(), hostURL, xmlRootElement, username, password, null);
		OnlineAppSession session = onlineApp.login();
		if (session == null)
			throw new IOException("Could not connect to K12Share");
		user = session.getUser();
	}

	/**
	 * Null or empty becomes "www"; otherwise the text is lowercased and a trailing host name and
	 * dot are stripped, e.g. "School.K12Share.com" becomes "school.k12share.com", then "school.",
	 * then "school".
	 */
	private String cleanDomain(String domain) {
		if (domain == null || domain.length() == 0)
			domain = "www";

		domain = domain.toLowerCase();

		if (domain.endsWith(HOST_URL))
			domain = domain.substring(0, domain.length() - HOST_URL.length());
		if (domain.endsWith("."))
			domain = domain.substring(0, domain.length() - 1);
		return domain;
	}

	/**
	 * Fetches the user from the service only when the login session supplied none, then keeps it
	 * for later calls.
	 */
	public User getUser() throws IOException {
		if (user == null)
			user = onlineApp.whoAmI();
		return user;
	}

	public void openProject(Project p) throws IOException {
		if (openProjects.contains(p))
			return;
		onlineApp.openProject(p);
		openProjects.add(p);
	}

	public boolean isProjectOpen(Project p) {
		return openProjects.contains(p);
	}

	public void closeProject(Project p) throws IOException {
		if (!openProjects.contains(p))
			return;
		onlineApp.closeProject(p);
		openProjects.remove(p);
	}

	/**
	 * The new project is added to the open set without an openProject call, so a later openProject
	 * on it returns at once.
	 */
	public Project createProject(String nameForNewProject, String extension, boolean isDefault) throws IOException {
		User me = getUser();
		Project newProject = onlineApp.createProjectEntry(nameForNewProject, me.getLanguage(), extension, isDefault);
		openProjects.add(newProject);
		return newProject;
	}

	public void close() throws IOException {
		// Iterates over a copy because closeProject removes entries from openProjects, and
		// changing the live set mid-iteration would throw ConcurrentModificationException.
		Set toClose = new HashSet(openProjects);
		for (Iterator iter = toClose.iterator(); iter.hasNext();) {
			closeProject((Project) iter.next());
		}
	}

	public void uploadFile(Project project, String name, String dirPath, File file, TaskDescription taskDescription) throws IOException {
		onlineApp.uploadFile(project, name, dirPath, file, taskDescription);
	}

	public byte[] downloadFile(ProjectFile fileToDownload) throws IOException {
		return onlineApp.downloadFile(fileToDownload);
	}

	public Project[] listAllProjects() throws IOException {
		return onlineApp.listAllProjects();
	}

	/**
	 * The default flag travels as the "setAsDefault" entry with value "1" or "0" through the
	 * generic project-info update.
	 */
	public void makeDefault(Project location, boolean newDefault) throws IOException {
		Map newValues = new HashMap();
		newValues.put("setAsDefault", newDefault ? "1" : "0");
		updateProjectInfo(location, newValues);
	}

	/**
	 * No consumers are tracked here: adding returns null and releasing does nothing.
	 */
	public Object addConsumer() {
		return null;
	}

	public void releaseConsumer(Object key) {
	}

	public void deleteProject(Project project) throws IOException {
		onlineApp.deleteProject(project);
	}

	public void startSaveSession(Project project) throws IOException {
		onlineApp.startSaveSession(project);
	}

	public void commitSaveSession(Project project) throws IOException {
		onlineApp.commitSaveSession(project);
	}

	public void cancelSaveSession(Project project) throws IOException {
		onlineApp.cancelSaveSession(project);
	}

	public void updateProjectInfo(Project project, Map newInfo) throws IOException {
		onlineApp.updateProjectInfo(project, newInfo);
	}

}
