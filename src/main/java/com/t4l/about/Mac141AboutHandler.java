/*
 * Adds and enables the application menu's About item, then installs a listener that passes About
 * events to the stored handler, skipping a FrameAboutHandler that is not foremost, and marks each
 * passed event handled.
 */
package com.t4l.about;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

public class Mac141AboutHandler {
    private static AboutDialogHandler handler = null;
    public Mac141AboutHandler(AboutDialogHandler handler) throws Error {
        Application.getApplication().addAboutMenuItem();
        Application.getApplication().setEnabledAboutMenu(true);
        Application.getApplication().addApplicationListener(new ApplicationAdapter() {
            public void handleAbout(ApplicationEvent e) {
                if (Mac141AboutHandler.handler instanceof FrameAboutHandler && ! ((FrameAboutHandler) Mac141AboutHandler.handler).isForemost()) {
                    return;
                }
                Mac141AboutHandler.handler.aboutDialogRequested();
                e.setHandled(true);
            }
        });
        // The listener reads this static field only when an event arrives, so it calls the handler
        // assigned by the most recent construction.
        Mac141AboutHandler.handler = handler;
    }
}
