/*
 * On construction, adds and enables a Preferences menu item on the Apple application object.
 * Choosing it calls PreferenceManager.showPreferences and marks the event handled.
 */
package com.t4l.prefs;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**Class does self-init.
*/
public class Mac141PrefsHandler {

	public Mac141PrefsHandler()throws Error {
        Application.getApplication().addPreferencesMenuItem();
        Application.getApplication().setEnabledPreferencesMenu( true );
        
        Application.getApplication().addApplicationListener(new ApplicationAdapter() {
        	
        	public void handlePreferences(ApplicationEvent e) {
        		PreferenceManager.showPreferences();
        		e.setHandled(true);
        	}
        });
	}
	
}
