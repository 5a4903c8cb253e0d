/*
 * Exposes an Animation as a group of canvases. While isAnimation is true, the group holds at most
 * the first frame, and counts, durations, size, time scale and fill are answered from the
 * animation itself. Methods that need real canvases dump the stack and throw in that state. When
 * extraction is requested, every frame is rendered into its own VisualCanvas holding one
 * VisualImage, and isAnimation is cleared so the superclass behaviour applies.
 */
package com.t4l.visual;

import com.t4l.animation.Animation;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Iterator;

public class VisualCanvasAnimationGroup extends VisualCanvasGroup implements Serializable {

  /**
   * Stays true until every frame has been extracted.
   */
  boolean isAnimation=true;
  Animation animation;
  Dimension animationCanvasSize;
  Dimension animationThumbnailSize;
  Color animationBackgroundColor;
  boolean animationCreatePlaybackImages;

 
  public VisualCanvasAnimationGroup(final Animation animation, final TaskDescription taskDescription, final Dimension canvasSize, final Dimension thumbnailSize, final Color backgroundColor, final boolean createPlaybackImages, final boolean extract) {
    super(true);
    setName(animation.getName()+" "+Strings.Get("VisualCanvasGroup.Group"));
    this.animation=animation;
    // A null canvas size falls back to the animation's own width and height.
    if (canvasSize==null)
      this.animationCanvasSize=new Dimension(animation.getWidth(),animation.getHeight());
    else
      this.animationCanvasSize=canvasSize;
    animationThumbnailSize=thumbnailSize;
    animationBackgroundColor=backgroundColor;
    animationCreatePlaybackImages=createPlaybackImages;
    if (extract)
      extractAnimationCanvases(taskDescription);
    else
      extractAnimationCanvas(taskDescription,null,0);
  }
  
  /**
   * One image buffer is checked out for all frames and checked in afterwards. Extraction starts at
   * the current child count, so existing children count as frames already done.
   */
  private void extractAnimationCanvases(final TaskDescription taskDescription) {
    if (taskDescription!=null) {
      taskDescription.setMaximum(animation.getFrameCount());
      taskDescription.setProgress(0);
      taskDescription.setIndeterminate(false);
    }
    final BufferedImage bi=ImageUtilities.checkoutImage(animation.getWidth(),animation.getHeight());
    for (int frameIndex=getChildCount();frameIndex<animation.getFrameCount();frameIndex++)
      extractAnimationCanvas(taskDescription,bi,frameIndex);
    ImageUtilities.checkinImage(bi);
    isAnimation=false;
  }
  
  /**
   * Renders one frame into its own canvas and appends it; progress is reported as the frame index,
   * and cancellation is checked first.
   */
  private void extractAnimationCanvas(final TaskDescription taskDescription, BufferedImage bi, final int frameIndex) {
    if (taskDescription!=null) {
      taskDescription.checkCancellation();
      taskDescription.setProgress(frameIndex);
    }
    boolean disposeImage=false;
    if (bi==null) {
      bi=ImageUtilities.checkoutImage(animation.getWidth(),animation.getHeight());
      disposeImage=true;
    }
    final VisualCanvas vc=new VisualCanvas(Color.white,animationCanvasSize.width,animationCanvasSize.height);
    // A null background colour leaves the canvas unfilled.
    if (animationBackgroundColor==null)
      vc.setFillActive(false);
    else {
      vc.setFillActive(true);
      vc.setFill(animationBackgroundColor);
    }
    vc.setTimeScale(animation.getPreferredTimeScale());
    // The cadence is the frame's length expressed in the animation's preferred time scale.
    vc.setCadence(animation.getFrameLength(frameIndex,animation.getPreferredTimeScale()));
    vc.setName(animation.getName()+" "+Strings.Get("VisualCanvasGroup.Frame")+" "+(frameIndex+1));
    final Graphics2D g=bi.createGraphics();
    // The buffer is cleared to transparent before painting because it may still hold the previous
    // frame.
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0,0,bi.getWidth(),bi.getHeight());
    g.setComposite(AlphaComposite.SrcOver);
    animation.paint(g,frameIndex);
    g.dispose();
    // The second argument is the negation of the frame's alpha flag, so frames without alpha are
    // passed as true.
    final VisualImage vi=new VisualImage(bi,!animation.isFrameAlphaEnabled(frameIndex));
    vi.setName(animation.getName()+" "+Strings.Get("VisualCanvasGroup.Image")+" "+(frameIndex+1));
    vc.add(vi,true);
    // A thumbnail is ensured when playback images are requested or a thumbnail size was given.
    if (animationCreatePlaybackImages || animationThumbnailSize!=null)
      vc.guaranteeThumbnail(animationThumbnailSize,2.1474836E09F);
    vc.cache();
    add(vc);
  }

  /**
   * This and the similar overrides below refuse to run until all frames are extracted.
   */
  public VisualCanvas[] getAllCanvases() {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getAllCanvases();
  }

  public VisualCanvas getCanvas(final int i) {
    // Before extraction only index 0 exists; any other index returns null after dumping the stack.
    if (isAnimation && i!=0) {
      Thread.dumpStack();
      return null;
    }
    return super.getCanvas(i);
  }

  public VisualCanvas getCanvasAtTime(final double time) {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getCanvasAtTime(time);
  }

  public int getCanvasCount() {
    if (isAnimation)
      return animation.getFrameCount();
    return super.getCanvasCount();
  }

  public VisualCanvas[] getCanvases() {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getCanvases();
  }

  public Iterator getCanvasIterator() {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getCanvasIterator();
  }

  /**
   * Sums the frame lengths in a 1000-unit time scale and divides by 1000, so three frames of 100
   * units give 0.3.
   */
  public float getDuration() {
    if (isAnimation) {
      float duration=0;
      for (int i=0;i<animation.getFrameCount();i++)
        duration+=animation.getFrameLength(i,1000)/1000.0f;
      return duration;
    }
    return super.getDuration();
  }

  public double getDurationOfChild(final int index) {
    // The length is returned in the preferred time scale, not in seconds.
    if (isAnimation)
      return animation.getFrameLength(index, getPreferredTimeScale());
    return super.getDurationOfChild(index);
  }

  public Paint getFill() {
    // Before extraction the fill is the background colour, which is active only when it is
    // non-null.
    if (isAnimation)
      return animationBackgroundColor;
    return super.getFill();
  }

  public VisualCanvas getFirstCanvas() {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getFirstCanvas();
  }

  public int getHeight() {
    if (isAnimation)
      return (int)animationCanvasSize.getHeight();
    return super.getHeight();
  }

  public int getIndexOfCanvas(final VisualCanvas vc) {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getIndexOfCanvas(vc);
  }
  
  public VisualCanvas getLastCanvas() {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getLastCanvas();
  }

  public VisualCanvas getNextCanvas(final VisualCanvas v, final boolean loop) {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getNextCanvas(v, loop);
  }

  public int getPreferredTimeScale() {
    if (isAnimation)
      return animation.getPreferredTimeScale();
    return super.getPreferredTimeScale();
  }

  public VisualCanvas getPreviousCanvas(final VisualCanvas v, final boolean loop) {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getPreviousCanvas(v, loop);
  }

  public double getStartTimeOfCanvas(final VisualCanvas vc) {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getStartTimeOfCanvas(vc);
  }

  public double getStartTimeOfChild(final int index) {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getStartTimeOfChild(index);
  }

  public double getStartTimeOfGroup(final VisualCanvasGroup vcg) {
    if (isAnimation) {
      Thread.dumpStack();
      throw new IllegalStateException();
    }
    return super.getStartTimeOfGroup(vcg);
  }

  public int getWidth() {
    if (isAnimation)
      return (int)animationCanvasSize.getWidth();
    return super.getWidth();
  }

  public boolean isFillActive() {
    if (isAnimation)
      return animationBackgroundColor!=null;
    return super.isFillActive();
  }
  
  
  
}
