/*
 * Carries a fractional progress value from a source to ProgressListener callbacks, built on the
 * Swing change event.
 */
package com.t4l.event;

import javax.swing.event.ChangeEvent;

public class ProgressEvent extends ChangeEvent {

	/**
     * Serialization version.
     */
    private static final long serialVersionUID = 1L;

    double progress;
	
	public ProgressEvent( Object source, double progress ) {
		super( source );
			
		this.progress = progress;	
	}
	
	public String toString() {
		return "[ProgressEvent: progress = " + progress + " finished = " + isFinished () + " source = " + getSource() +"]";
	}

    /**
     * Finished means above 1 or within 0.01 of 1.0; for example 0.995 counts as finished, 0.98
     * does not.
     */
    public boolean isFinished() {
        if ( progress > 1 )
            return true; // just in case...
        else if ( Math.abs( progress - 1.0) < 0.01 )
            return true;
        else
            return false;
    }

	/**
	 * @return Returns the progress.
	 */
	public double getProgress() {
		return progress;
	}
	
}
