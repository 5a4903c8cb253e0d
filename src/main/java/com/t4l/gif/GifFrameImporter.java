package com.t4l.gif;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioTrack;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

/**
 * Use a GIF as an animation source.
 */
public class GifFrameImporter extends FrameImporter {
   
  final Dimension d;
  final Gif gif;
   
  public boolean supportsTransparency() {
    return true;
  }
   
  public AudioTrack[] getAudioTracks() {
    return new AudioTrack[ 0 ];
  }
   
  /** Returns the size of the frames. */
  public Dimension getDimensions() {
    return new Dimension(d.width, d.height);
  }
   
  /** Returns the number of frames in the movie. */
  public int getEstimatedFrameCount() {
    return gif.getFrameCount();
  }
   
  /** Populates the given BufferedImage with the given frame
   * in the movie, returning whether or not a frame was added
   * successfully.
   */
  public boolean getFrame(int i, BufferedImage dest) {
    if (i >= gif.getFrameCount())
      return false;
    // renderFrame may return a different image. Then dest is cleared and the result drawn onto it,
    // so dest holds exactly that frame.
    BufferedImage x = gif.renderFrame(i, dest, true);
    if (x != dest) {
      Graphics2D g = dest.createGraphics();
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, dest.getWidth(), dest.getHeight());
      g.setComposite(AlphaComposite.SrcOver);
      g.drawImage(x, 0, 0, null);
      g.dispose();
    }

    return true;
  }
   
  /** Returns a new image of the requested movie frame. */
  public BufferedImage getFrame(int i) throws Exception {
    if (i >= gif.getFrameCount())
      return null;
    // ARGB keeps the GIF's transparent pixels.
    BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
    if (getFrame(i, bi)) {
      return bi;
    }
    bi.flush();
    return null;
  }
   
  /** Returns the delay of the given frame, in hundredths of a second. */
  public int getFrameLength(int i) {
    // GIF delays are in hundredths of a second, matching the time scale of 100.
    return gif.getFrameAt(i).getDelay();
  }
   
  /** Returns the number of time units in a second. */
  public int getTimeScale() {
    return 100;
  }
   
  /** Creates an importer that reads the given GIF file. */
  public GifFrameImporter(File file) throws Exception {
    super(file);
    FileInputStream in = null;
    // The stream is closed even when parsing throws.
    try {
      in = new FileInputStream(file);
      gif = new Gif(in);
    }
    finally {
      if (in != null)
        in.close();
    }
         
    d = gif.getSize();
  }
   
}
