package com.t4l.about;

import com.t4l.util.WeakReferenceKey;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * Handles the about dialog for a frame.  This handler is installed
 * during <code>initialize()</code> to receive the "About" event
 * and then passes the event to the listener installed in the 
 * constructor, but only if the window parameter is "foremost."
 * @see initialize()
 * 
 * 
 */
public class FrameAboutHandler implements AboutDialogHandler {
    /**
     * Holds weak keys of every frame already given the shared window listener, so each frame gets
     * it once.
     */
    private static Vector frames = new Vector();
    /**
     * Shared by all instances: the one window most recently activated, held weakly.
     */
    private static WeakReferenceKey foremost = null;
    
    public boolean isForemost() {
        // Compares by identity with the referent, so a collected window is never foremost.
        return (foremost != null && frame == foremost.get());
    }
    
    /**
     * One listener is shared by all registered frames; activating any of them updates the shared
     * foremost key.
     */
    private static WindowListener windowListener = new WindowAdapter() {
        public void windowActivated(WindowEvent e) {
            foremost = new WeakReferenceKey(e.getWindow());
        }
    };
    
    /**
     * Listens for an "aboutDialogRequested" action.
     * This is passed to the object in the listener field, if it is not null.
     */
    private ActionListener listener;
    /**
     * Final so the foremost check always compares against the same frame.
     */
    private final Frame frame;
    
    /**
     * Sends the about dialog request to aboutHandler's
     * <code>aboutDialogRequested()</code> method. 
     */
    AboutDialogHandler aboutHandler;
    
    /**
     * Sets up the <code>FrameAboutHandler</code> to forward
     * <code>"aboutDialogRequested"</code> action messages to 
     * <code>listener</code> if <code>window</code> is the 
     * foremost window when the action message comes in.
     * This should be used to avoid sending "aboutDialogRequested"
     * to all windows at once all the time.  This object will
     * maintain a Vector of the window objects on which it has been
     * registered.
     * @param frame will be registered using a WeakReferenceKey.
     * @param listener will be called if <code>window</code> is
     * the foremost window of the application when it receives
     * an <code>aboutDialogRequested()</code> message.
     */
    public FrameAboutHandler(Frame frame, ActionListener listener, boolean makeForemostNow) {
        // Fields are set before initialize so a request arriving afterwards sees a complete
        // handler.
        this.frame = frame;
        this.listener = listener;
        initialize(frame, makeForemostNow);
    }
    
    public FrameAboutHandler(Frame frame, AboutDialogHandler aboutHandler, boolean makeForemostNow) {
        this.frame = frame;
        this.aboutHandler = aboutHandler;
        initialize(frame, makeForemostNow);
    }
    
    /**
     * contains relies on WeakReferenceKey equality to tell whether this frame already has the
     * listener.
     */
    private void initialize(final Frame frame, boolean makeForemostNow) {
        // check to see if this is a new frame
        if (! frames.contains(new WeakReferenceKey(frame))) {
            // Adding the listener twice would be harmless but is avoided by the check above.
            frame.addWindowListener(windowListener);
            frames.add(new WeakReferenceKey(frame));
        }
        if (makeForemostNow) {
            // Without this a handler whose frame was never activated would drop requests.
            foremost = new WeakReferenceKey(frame);
        }
    }
    
    /**
     * Checks to see if the listener field is not null and if
     * the associated frame is "foremost".  "Foremost" is defined
     * as the frame that last received a Window Activation action.
     */
    public void aboutDialogRequested() {
        // Requests for any frame but the last activated one are silently ignored.
        if (foremost != null && foremost.get() == frame) {
            if (listener != null) {
                // The command string sent here is "preferencesSelected", not an about command.
                listener.actionPerformed(new ActionEvent(listener, 0, "preferencesSelected"));
            }
            if (aboutHandler != null) {
                aboutHandler.aboutDialogRequested();
            }
        }
    }
    

    
    
}
