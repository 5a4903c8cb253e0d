/*
 * Hooks an ExitHandler into the macOS application quit event, whose listener runs the handler and
 * then decides whether the quit may go ahead.
 */
package com.t4l.exit;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.window.WindowManager;

/**
 * Handles Mac 1.4.1 application shutdown hooks.
 */
public class Mac141QuitHandler {

    static public long DELAY = 5000L; // 5 seconds
    
    public Mac141QuitHandler( final ExitHandler h ) throws Error {
        Application.getApplication().addApplicationListener( new ApplicationAdapter () {

            public void handleQuit( ApplicationEvent e ) {
                h.exit();
                // The handler runs first; the quit counts as handled only if no windows remain
                // open, otherwise it is refused.
                if ( WindowManager.getOpenWindowCount() == 0 ) {
                    e.setHandled( true );
                } else {
                    e.setHandled( false );
                }
            }
        } );
    }
}
