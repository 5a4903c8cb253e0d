package com.t4l.exit;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJQuitHandler;

public class Mac131QuitHandler {

    /**
     * Registration fails with an Error when the MRJ classes are not available, letting the caller
     * fall back.
     */
    public Mac131QuitHandler( final ExitHandler h ) throws Error {
        
    	final Runnable quittingRunnable = new Runnable() {

            public void run() {
                h.exit();
            }};

		MRJApplicationUtils.registerQuitHandler (new MRJQuitHandler () {
			// Exit runs on a new thread, and the thrown exception stops the system quit; whether
			// the application ends depends only on the exit handler.
			public void handleQuit() throws IllegalStateException {
				// run the exit stuff in a separate thread. This
                // to prevent deadlock in the case that some of
                // the exit stuff wants to spawn new windows or
                // request confirmation from a user (the later is a very
                // bad idea)
                Thread thread = new Thread( quittingRunnable );
                thread.start();
				
                // The OS X quit handler requires us to throw an exception 
				// to keep our application from being quit. Grr. 
				throw new IllegalStateException();					
			}
		});
    }
}
