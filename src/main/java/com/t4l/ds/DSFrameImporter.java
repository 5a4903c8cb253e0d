/*
 * Imports video frames from a file through a DirectShow filtergraph from the DSJ library. The
 * constructor opens the file once to read its duration, display size and estimated frame count,
 * then releases the graph. Each later frame request opens a fresh graph, seeks, paints into an
 * image and releases the graph again through stop(), so no graph stays open between calls. Audio
 * tracks, frame lengths and time scale are not reported.
 */
package com.t4l.ds;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioTrack;
import com.t4l.image.ImageUtilities;

import de.rennotro.dsj.DSFiltergraph;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

public class DSFrameImporter extends FrameImporter
{
    int frameIndex = 0;
    DSFiltergraph movie;
    Dimension movieDimension;
    transient int time = 0;
    int duration = 0;
    int frameCount = 0;

    public DSFrameImporter (File file)
    {
        super (file);
        try
        {
            // Passing true keeps only the measured fields. A failure is printed rather than
            // thrown, leaving those fields at zero or null.
            loadMovie (true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public AudioTrack[] getAudioTracks() { return null;}

    public Dimension getDimensions() { return movieDimension; }

    public int getEstimatedFrameCount() { return frameCount; }

    public BufferedImage getFrame (int frameNumber) throws Exception
    {
        // The image is checked out of the shared ImageUtilities pool. It goes back to the pool if
        // the frame could not be drawn.
        BufferedImage image = ImageUtilities.checkoutImage
            (movieDimension.width, movieDimension.height);
        if (getFrame (frameNumber, image))
            return image;
        ImageUtilities.checkinImage (image);
        return null;
    }

    public boolean getFrame (int frameNumber, BufferedImage dest) throws Exception
    {
        // The graph is rebuilt here because both the constructor and every earlier call end by
        // disposing it.
        loadMovie (false);
        float frameRate = movie.getFrameRate();
        movie.setTimeValue ((int) (frameNumber * frameRate));
        Graphics2D g = dest.createGraphics();
        movie.paint (g);
        g.dispose();
        stop();
        return true;
    }

    public int getFrameLength (int frameNumber) { return 0; }

    public int getTimeScale() { return 0; }

    private void loadMovie (boolean stopAfterLoad) throws Exception
    {
        movie = DSFiltergraph.createDSFiltergraph
			(file.getAbsolutePath(), 2, null);
        duration = movie.getDuration();
        movie.setTimeValue (0);
        movie.pause();
        movieDimension = movie.getDisplaySize();
        float frameRate = movie.getFrameRate();
        frameCount = (int) (duration / frameRate);
        if (stopAfterLoad)
            stop();
    }

    public void stop()
    {
        // The null check makes repeated calls harmless. Clearing the field marks the graph as
        // released until the next load.
        if (movie != null)
        {
            movie.stop();
            movie.dispose();
            movie = null;
        }
    }
}
