/*
 * Plugs GIF reading into the movie toolkit interface: files that pass Gif.isGIF are opened through
 * GifFrameImporter. Writing is not offered, since no writable suffixes are listed and both the
 * settings dialog and export throw UnsupportedOperationException.
 */
package com.t4l.gif;

import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.awt.Component;
import java.io.File;

public class GifMovieToolkit implements MovieToolkit {
   
  public FrameImporter getFrameImporter( File file ) {
    // Non-GIF files yield null rather than an exception.
    if (!Gif.isGIF( file ))
      return null;
    try {
      return new GifFrameImporter(file);
    }
    catch (Exception e) {
      // Failures while parsing are reported through ErrorManager and also turned into null.
      ErrorManager.println(e);
      return null;
    }
  }
   
  public boolean isAvailable() {
    return true; // Always available because it is in Java.
  }
   
  public void shutdown() {
  }
   
  public String[] getWriteableFileSuffixes() {
    // An empty array means no export format is offered.
    return new String[0];
  }
   
  /** Returns the suffixes of files that can be imported. */
  public String[] getReadableFileSuffixes() {
    return new String[] { "GIF", "gif", "giff" };
  }
   
  public boolean showSettingsDialog( String fileSuffix, ExportType type, Component host,
                                     Animation animation, PreferenceManager prefs )
  {
    throw new UnsupportedOperationException();
  }
   
  public File exportMovie(Animation animation, TaskDescription taskDescription,
                          String fileSuffix, ExportType type,
                          PreferenceManager prefs, Component host)
    throws MovieExportException
  {
    throw new UnsupportedOperationException();
  }
         
}
