package com.t4l.ds;

import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.JavaSourceGraph;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

public class DSMovieToolkit implements MovieToolkit
{

    public DSMovieToolkit()
    {
        // Construction fails outright unless DSMiddleMan reported the library as usable.
        if (! DSMiddleMan.isDSJavaWorking())
            throw new RuntimeException ("DSMovieToolkit: This MovieToolkit could not be constructed.");
    }

    /**
     *  Creates a new FrameImporter to import frames or animations from
     *  the specified file.
     */
    public FrameImporter getFrameImporter (File file)
    {
        // Returns null when the importer cannot be constructed; the error is logged rather than
        // thrown.
        FrameImporter fi = null;
        try
        {
            fi = new DSFrameImporter (file);
        }
        catch (Exception e)
        {
            ErrorManager.println (e);
        }

        return fi;
    }

    /**
     *  Returns a list of the file suffixes supported by this
     *  MovieToolkit, or null if this MovieToolkit can open the file
     *  if it can recognize the file itself.
     */
    public String[] getReadableFileSuffixes()
    {
        return new String[] {
            "wmv", "asf", "flv", "avi", "mp4", "mpg", "mpeg", "divx", "dv", "3gp"};
    }

    public String[] getWriteableFileSuffixes()
    {
        return null; // not supported
    }

    /**
     *  Asks this MovieToolkit to shutdown its internal resources.
     */
    public void shutdown()
    {
        ;
    }

    public boolean showSettingsDialog (String fileSuffix, ExportType exportType,
        Component host, Animation animation, PreferenceManager pref)
    {
        // nothing for this one yet
        return false;
    }

    /**
     *
     *  Exports a movie using the DirectShow framework.
     *
     */

    public File exportMovie (Animation animation,
        TaskDescription taskDescription, String fileSuffix,
        ExportType exportType, PreferenceManager prefs,
        Component host) throws MovieExportException
    {
        // First, create the destination file
        try
        {
            // The destination is a fresh temp file carrying the requested suffix, and it is the
            // file returned to the caller.
            File dest = FileManager.createTempFile (-1, null, "dsmovie", fileSuffix, true);
            // a listener that ignores graph events
            PropertyChangeListener pcl = new PropertyChangeListener() {
                public void propertyChange (PropertyChangeEvent evt) {;} 
            };
            DSFilterInfo filterInfo = DSFilterInfo.createFileInfo(dest.getAbsolutePath());
            filterInfo.setPreferredFormat(-2);

            // Frames per unit of animation length, e.g. 50 frames over a length of 2 gives 25.
            float fps = (float) (animation.getFrameCount() / animation.getLength());
            int timeScale = animation.getPreferredTimeScale();

            JavaSourceGraph sourceGraph =
                DSGraph.createJavaSourceGraph (4, 1, animation.getWidth(), animation.getHeight(),
                    fps, dest.getAbsolutePath(), filterInfo, true, pcl);


            float frameRate = sourceGraph.getFrameRate();
            int curTime = 0;
            Graphics2D g2 = null;
            Graphics2D fg2 = sourceGraph.getDrawingSurface();
            BufferedImage bi = new BufferedImage (animation.getWidth(),
                animation.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < animation.getFrameCount(); i++)
            {
                int length = animation.getFrameLength (i, timeScale);
                // framesToWrite is the number of output frames covering this frame's time span.
                int framesToWrite = Math.round ((curTime + length) * frameRate / timeScale) -
                    Math.round (curTime * frameRate / timeScale);
                System.err.println ("Frame: " + i + " of " + animation.getFrameCount() +
                    " (" + length + ")");

                g2 = bi.createGraphics();
                animation.paint (g2, i);
                g2.dispose();

                // The frame's image is drawn onto the graph's own drawing surface.
                fg2.drawImage (bi, 0, 0, null);
                // The frame is held by submitting it once for each output frame covering its
                // time span.
                for (int f = 0; f < framesToWrite; f++)
                {
                    sourceGraph.submitFrame();
                    sourceGraph.step(1);
                }
                curTime += length;
            }
            // Audio entries with zero or negative duration are skipped in the loop below; each
            // remaining entry is added at its start time.
            bi.flush();

            for (int i = 0; i < animation.getAudioTrackCount(); i++)
            {
                AudioTrack track = animation.getAudioTrack(i);
                for (int entryIndex = 0; entryIndex < track.getAudioEntryCount(); entryIndex++)
                {
                    if (track.getAudioEntry (entryIndex).getDuration() > 0)
                    {
                        AudioEntry entry = track.getAudioEntry (entryIndex);
                        DSFilterInfo audioFilter = DSFilterInfo.createFileInfo(entry.getFile().getAbsolutePath());
                        sourceGraph.setTimeValue((int) entry.getStartTime());
                        sourceGraph.addFilterToGraph(audioFilter);
                    }
                }
            }
            // The graph is stopped and disposed before the file is returned, so the output is
            // complete when the caller receives it.
            sourceGraph.stop();
            sourceGraph.dispose();

            return dest;
        }
        catch (IOException e)
        {
            throw new MovieExportException (e);
        }
    }

}
