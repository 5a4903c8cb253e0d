/*
 * Registers an MRJ about handler that passes each About request to the given handler, except when
 * that handler is a FrameAboutHandler whose frame is not foremost.
 */
package com.t4l.about;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;

public class Mac131AboutHandler {
    public Mac131AboutHandler(final AboutDialogHandler handler) throws Error {
        MRJApplicationUtils.registerAboutHandler(new MRJAboutHandler() {
            public void handleAbout() {
                if (handler instanceof FrameAboutHandler && ! ((FrameAboutHandler) handler).isForemost()) {
                    return;
                }
                handler.aboutDialogRequested();
            }
        });
    }
}
