package com.t4l.ds;

import com.t4l.animation.AbstractVideoCapture;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

public class DSVideoCapture extends AbstractVideoCapture
{
    private DSFilterInfo[][] dsi;
    private DSFiltergraph dsfg;
    DSCapture.CaptureDevice vcd;

    /**
     * The graph reference is not cleared, so a second call disposes it again.
     */
    public void dispose()
    {
        if (dsfg != null)
            dsfg.dispose();
    }

    /**
     *  Returns the BufferedImage to paint into a graphics context
     *  when playing back the recording during the preview phase.
     *  Can return null if no preview is desired.
     */
    public BufferedImage getPlaythroughImage()
    {
        if (dsfg == null)
            return null;
        // Preview images come from the capture graph created in getSetupError, so that method has
        // to run first.
        return ((DSCapture) dsfg).getImage();
    }

    /**
     *  Sets up the capture graph on the first available device and
     *  returns null, meaning no setup error.
     */
    public String getSetupError (Dimension desiredCaptureSize)
    {
        // The device list is queried only once and reused on later calls.
        if (dsi == null)
            dsi = DSCapture.queryDevices();
        // Always takes entry [0][0] of the device table, the first available video device.
        dsfg = new DSCapture (0, dsi[0][0], false, DSFilterInfo.doNotRender(), null);
        return null;
    }

    /**
     *  Recording is not supported, so this always returns false.
     */
    public boolean isRecording() { return false; }

    /**
     *  Activates the capture device for previewing.
     */
    public void startPreviewing() throws Exception
    {
        ((DSCapture) dsfg).getActiveVideoDevice().activate();
    }

    /**
     *  Recording is not supported; does nothing.
     */
    public void startRecording() throws Exception
    {
    }

    /**
     *  Does nothing.
     */
    public void stopPreviewing() throws Exception {;}

    /**
     *  Recording is not supported; returns null.
     */
    public File stopRecording() throws Exception { return null; }
}
