/*
 * Starts the updater: initializes the preference manager with its file, then shows the updater
 * frame.
 */
package com.t4l.update;

import com.t4l.prefs.PreferenceManager;

public class SoftwareUpdater {
	public static void main(String[] args) {
		PreferenceManager.initialize("Software Updater.prefs",null);
		UpdaterFrame f = new UpdaterFrame();
		f.show();
	}

}
