package com.t4l.io.location;

import com.t4l.error.ErrorManager;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareRootLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.online.CredentialsException;
import com.t4l.online.IncompleteK12ShareDomainException;
import com.t4l.prefs.PreferenceManager;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/** Class that handles most of the creation of IOLocation objects
 *  and is responsible for popping up the K12Share login dialog when necessary
 */
public class IOLocationFactory {

	/** Create an IOLocation based on a URI string */
	public static IOLocation createIOLocation(String ioLocationPath) throws IOException {

		// Only the "file:" and "k12share:" schemes are recognised; any other string, including an
		// empty one, yields null rather than an exception.
		if (ioLocationPath.startsWith("file:")) { return createFileLocation(ioLocationPath); }
		if (ioLocationPath.startsWith("k12share:")) { return createK12ShareLocation(ioLocationPath); }

		return null;
	}

	/** Create a file or directory location based on the supplied file URI (file:/path/to/file) */
	public static FileLocation createFileLocation(String ioLocationPath) {
		try {
			URI uri = new URI(ioLocationPath);
			return new FileLocation(new File(uri));
		} catch (Throwable t) {
			System.err.println("Could not create FileLocation for: " + ioLocationPath);
			ErrorManager.println(t);
			return null;
		}
	}

	/** Create a K12ShareLocation based on the given k12share URI; the project name starts at index 10
	 */
	public static K12ShareLocation createK12ShareLocation(String ioLocationPath) throws IOException {

		// Index 10 is the length of "k12share:" plus one more character, so for "k12share:/Essay"
		// the project name is "Essay". A path shorter than 10 characters throws
		// StringIndexOutOfBoundsException.
		String projectName = ioLocationPath.substring(10);
		// Passing false means no login dialog appears here; without stored credentials the result
		// is null and so is the returned location.
		K12ShareSidebarLocation sidebarLoc = getK12ShareSidebarLocation(false, null);
		if (sidebarLoc != null) {
			// The root listing is built from the stored sidebar location, so an expired password
			// surfaces as an IOException from this call rather than as a prompt.
			K12ShareRootLocation rootLocation = (K12ShareRootLocation)sidebarLoc.createIOLocation(null);
			return (K12ShareLocation)rootLocation.getChild(projectName);
		} else {
			return null;
		}
	}

	/** Authenticate with K12Share, if necessary. Pops up the K12Share login dialog.
	 *  Optionally takes a given window to be the parent of the K12Share login dialog.
	 */
	public static K12ShareSidebarLocation authenticateIfNecessary(Window parentWindow) {

		K12ShareSidebarLocation sidebarLoc = getK12ShareSidebarLocation(false, parentWindow);

		// A stored, non-empty password is reused without contacting the server; only the save
		// listeners are told about it.
		if ((sidebarLoc != null) && (!sidebarLoc.getPassword().isEmpty())) {
			NovelSidebar.notifySaveListeners(sidebarLoc);
		} else {
			// An existing location with an empty password is handed on so the dialog opens
			// pre-filled with the stored user.
			sidebarLoc = doK12ShareAuthentication(parentWindow, sidebarLoc);
		}

		if (sidebarLoc == null) {
			System.err.println("User cancelled K12Share authentication.");
		}
		return sidebarLoc;
	}

	/** Pop up K12Share login dialog and return the resulting location, or null if the user cancelled.
	 */
	public static K12ShareSidebarLocation doK12ShareAuthentication(Window parentWindow, K12ShareSidebarLocation sidebarLoc) {

		if (sidebarLoc == null) {
			sidebarLoc = getK12ShareSidebarLocation(false, parentWindow);
		}
		if (sidebarLoc == null) {
			// A blank location gives the editor an empty form when nothing is stored.
			sidebarLoc = new K12ShareSidebarLocation();
		}

		K12ShareSidebarLocation newK12ShareLoc = (K12ShareSidebarLocation)
				NovelSidebar.showLocationEditor(parentWindow, null, sidebarLoc, null, false);


		if (newK12ShareLoc != null) {
			// The entered credentials are stored and broadcast only after checkLogin succeeds, so
			// a cancelled retry leaves the previous preference untouched.
			newK12ShareLoc = checkLogin(parentWindow, newK12ShareLoc);
			if (newK12ShareLoc != null) {
                PreferenceManager.roaming.setString("k12share.credentials", newK12ShareLoc.toString(false));
                NovelSidebar.notifySaveListeners(newK12ShareLoc);
            }
		}

		return newK12ShareLoc;
	}

	/** Check if the supplied K12ShareSidebarLocation can connect to K12Share,
	 *  and, if not, keep re-prompting the user until they either get it right or hit cancel
	 */
	public static K12ShareSidebarLocation checkLogin(Window parentWindow, K12ShareSidebarLocation sidebarLocation) {

		if (sidebarLocation == null) {
			return null;
		}

		// An empty password is filled from the session cache first, and the user is prompted only
		// when that cache has none for this user.
		if (sidebarLocation.getPassword().isEmpty()) {
			// try the session password for this user
			if (NovelSidebar.getSessionPassword(sidebarLocation) != null) {
				sidebarLocation.setPassword(NovelSidebar.getSessionPassword(sidebarLocation));
			} else {
				// otherwise prompt the user
				sidebarLocation = (K12ShareSidebarLocation) NovelSidebar.showLocationEditor(parentWindow, null, sidebarLocation, null, false);
				if (sidebarLocation == null) {
					return null;
				}
			}
		}

		boolean failed = false;
		try {
			// Building the root location is what actually contacts the server; its exceptions
			// decide which error the editor is reopened with.
			sidebarLocation.createIOLocation(null);
			// The password is cached for the session only after a successful connection.
			NovelSidebar.saveSessionPassword(sidebarLocation);
		} catch (IncompleteK12ShareDomainException ie) {
			sidebarLocation = (K12ShareSidebarLocation) NovelSidebar.showLocationEditor(parentWindow, null, sidebarLocation, ie, false);
			failed = true;
		} catch (CredentialsException ce) {
			// A rejected password is retried once with the session password before asking the
			// user, since the stored one may be stale.
			String k12ShareSessionPassword = NovelSidebar.getSessionPassword(sidebarLocation);
			if (k12ShareSessionPassword != null) {
				sidebarLocation.setPassword(k12ShareSessionPassword);
				try {
					sidebarLocation.createIOLocation(null); // try again with session password
				} catch (IOException ioe) {
					sidebarLocation = (K12ShareSidebarLocation) NovelSidebar.showLocationEditor(parentWindow, null, sidebarLocation, ioe, false);
					failed = true;
				}
			} else {
				sidebarLocation = (K12ShareSidebarLocation) NovelSidebar.showLocationEditor(parentWindow, null, sidebarLocation, ce, false);
				failed = true;
				if (sidebarLocation != null) {
					k12ShareSessionPassword = sidebarLocation.getPassword();
				}
			}
		} catch (IOException e) {
			sidebarLocation = (K12ShareSidebarLocation) NovelSidebar.showLocationEditor(parentWindow, null, sidebarLocation, e, false);
			failed = true;
		}

		if (failed) {
			// Recursion continues until a connection succeeds or the editor returns null, at which
			// point the null check at the top ends it. Each failure adds one stack frame.
			return checkLogin(parentWindow, sidebarLocation); // keep re-prompting the user until they give up (get it right or hit Cancel, returning null)
		} else {
			return sidebarLocation;
		}
	}

	/** Return the stored K12ShareSidebarLocation, checking the login and prompting the user if necessary. */

	public static K12ShareSidebarLocation getK12ShareSidebarLocation() {
		return getK12ShareSidebarLocation(true, null);
	}

	/** Read the stored k12share credentials and return a K12ShareSidebarLocation (null if no credentials are stored).
	 *  If checkLogin is true, the login is verified and the user is prompted as needed (null if the user hits Cancel).
	 */
	public static K12ShareSidebarLocation getK12ShareSidebarLocation(boolean checkLogin, Window parentWindow) {

		K12ShareSidebarLocation sidebarLocation = null;

		String credentials = PreferenceManager.roaming.getString("k12share.credentials", null);
		if (credentials != null) {
			try {
				// A parse failure is only printed, so malformed stored credentials make this
				// method return null just as missing ones do.
				sidebarLocation = (K12ShareSidebarLocation) SidebarLocation.parseXML(credentials);
				if (checkLogin) {
					sidebarLocation = checkLogin(parentWindow, sidebarLocation);
				} else {
					// just try to get the session password for this user
					if (sidebarLocation.getPassword().isEmpty() && NovelSidebar.getSessionPassword(sidebarLocation) != null) {
						sidebarLocation.setPassword(NovelSidebar.getSessionPassword(sidebarLocation));
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sidebarLocation;
	}

	/** Return whether a password is available. Never pops up a login dialog. */

	public static boolean isK12ShareAuthenticated() {
		K12ShareSidebarLocation k12ShareLocation = getK12ShareSidebarLocation(false, null);
		return ((k12ShareLocation != null) && (!k12ShareLocation.getPassword().isEmpty()));
	}



}
