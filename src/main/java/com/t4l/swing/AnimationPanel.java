package com.t4l.swing;

import com.t4l.animation.Animation;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Plays an {@link Animation}: each frame is shown for the length the
 * animation gives it.
 */
public class AnimationPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  protected Animation animation;
  protected boolean looping;
  protected boolean scaleToFit;
  protected int frame = 0;
  /**
   * The real delay is set for each frame in scheduleNextFrame.
   */
  protected Timer timer = new Timer(0, new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      nextFrame();
    }
  });

  /**
   * @param animation the animation to play; may be null.
   * @param looping whether the animation starts over after its last frame.
   * @param scaleToFit whether frames are scaled to fit this panel.
   */
  public AnimationPanel(Animation animation, boolean looping, boolean scaleToFit)
  {
    this.looping = looping;
    this.scaleToFit = scaleToFit;
    // The timer fires once and each frame schedules the next, so frames can have different
    // lengths.
    timer.setRepeats(false);
    setAnimation(animation);
  }

  /** Replaces the animation, stopped at its first frame. */
  public void setAnimation(Animation animation)
  {
    // The timer is stopped first so a pending tick does not advance the new animation.
    stop();
    this.animation = animation;
    frame = 0;
    // A null animation keeps the previous preferred size.
    if (animation != null)
      setPreferredSize(new Dimension(animation.getWidth(), animation.getHeight()));
    revalidate();
    repaint();
  }

  public Animation getAnimation()
  {
    return animation;
  }

  /** Plays the animation from its current frame. */
  public void start()
  {
    if (animation == null || animation.getFrameCount() == 0)
      return;
    scheduleNextFrame();
  }

  public void stop()
  {
    timer.stop();
  }

  public boolean isPlaying()
  {
    return timer.isRunning();
  }

  void scheduleNextFrame()
  {
    // A frame length of 0 or less is raised to 1 ms; restart uses this initial delay.
    timer.setInitialDelay(Math.max(1, animation.getFrameLength(frame, 1000)));
    timer.restart();
  }

  void nextFrame()
  {
    // A tick may still arrive after setAnimation(null).
    if (animation == null)
      return;
    int next = frame + 1;
    if (next >= animation.getFrameCount())
    {
      // Without looping, playback ends and the last frame stays shown.
      if (!looping)
        return;
      next = 0;
    }
    frame = next;
    repaint();
    scheduleNextFrame();
  }

  protected void paintComponent(Graphics g0)
  {
    super.paintComponent(g0);
    if (animation == null || animation.getFrameCount() == 0)
      return;
    Graphics2D g = (Graphics2D)g0.create();
    int w = animation.getWidth(), h = animation.getHeight();
    if (scaleToFit && w > 0 && h > 0)
    {
      // k fits the whole frame while keeping its aspect ratio. For example, a 100x50 animation in
      // a 300x300 panel gets k = 3 and is drawn 300x150, 75 pixels from the top.
      double k = Math.min(getWidth() / (double)w, getHeight() / (double)h);
      g.translate((getWidth() - w * k) / 2, (getHeight() - h * k) / 2);
      g.scale(k, k);
    }
    else
    {
      // An unscaled frame is centered; it may overhang a small panel.
      g.translate((getWidth() - w) / 2, (getHeight() - h) / 2);
    }
    // The clip hides anything a frame paints outside its own bounds.
    g.clipRect(0, 0, w, h);
    animation.paint(g, frame);
    g.dispose();
  }
}
