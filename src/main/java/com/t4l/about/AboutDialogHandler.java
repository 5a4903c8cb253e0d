package com.t4l.about;

/**
 * Interface for an object that can display the about dialog.
 * 
 */
public interface AboutDialogHandler {
    /**
     * Called by an object that displays an about dialog.
     */
    public void aboutDialogRequested();
}
