package com.t4l.swing.library;

import com.t4l.Application;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.net.Server;
import com.t4l.swing.P4LBrowser;

/**
 * Static holder for the single Server used to check whether the Pics4Learning service can be
 * reached.
 */
public class Pics4Learning {

	private static Server server;
	
	/**
	 * Creates the server once; later calls do nothing, and the frame argument is not used.
	 */
	public static void initialize(ApplicationFrame<?> frame) {
		if(server != null) {
			return;
		}
		server = new Server("Pics4Learning", P4LBrowser.urlBase + "query.xml?status");
	}
	
	/**
	 * Return true if Pics4Learning is allowed and the Pics4Learning server
	 * is available.
	 * 
	 * @return boolean
	 */
	public static boolean isAvailable() {
		// The application-wide permission is checked before any server is created or contacted.
		if (!Application.isPics4LearningAllowed) {
			return false;
		}
		
		if(server == null) {
			initialize(null);
		}
		
		return server.isAvailable();
	}
	
	/**
	 * Return the status of the Pics4Learning service
	 * 
	 * @return int
	 */
	public static int getStatus() {
		if(server == null) {
			// STATUS_UNKNOWN is returned before initialize has run.
			return Server.STATUS_UNKNOWN;
		}
		
		return server.getStatus();
	}
	
	/**
	 * Return whether or not the Pics4Learning server has been tested.
	 * 
	 * @return boolean
	 */
	public static boolean isTested() {
		if(server == null) {
			return false;
		}
		
		return server.isTested();
	}

	/**
	 * Clear the cached testing data.
	 * 
	 */
	public static void reset() {
		if(server != null) {
			server.reset();
		}
	}
}
