/*
 * Contract for objects that report whether they accept a ProgressListener and can store one.
 */
package com.t4l.image;

import com.sun.jimi.core.util.ProgressListener;

public interface HasProgressListener
{
    public boolean supportsProgressListener();
    public void setProgressListener(ProgressListener pl);
    public ProgressListener getProgressListener();
}
