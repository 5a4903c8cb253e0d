package com.t4l.visual.job;

import static org.junit.Assert.assertFalse;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JFrame;

import org.junit.Test;

public class RenderThumbnailJobTest {
  /** A job waiting for an unfinished last shape ends once that shape is removed. */
  @Test
  public void endsWhenTheUnfinishedShapeIsRemoved() throws Exception {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
    VisualCanvas canvas = new VisualCanvas(Color.white, 40, 30);
    VisualShape shape = new VisualShape(new Rectangle(5, 5, 10, 10), true);
    shape.setTransientValue(VisualShape.FINISHED_KEY, Boolean.FALSE);
    canvas.add(shape, false);
    Thread thread = new Thread(new RenderThumbnailJob(new JFrame(), canvas, 0, new Dimension(20, 15), null, null));
    thread.setDaemon(true);
    thread.start();
    Thread.sleep(300);
    // Under the canvas's lock, as its getChildAt takes it: the job then never holds a read permit
    // while the removal's nested change waits for all of them.
    synchronized (canvas) {
      canvas.remove(shape);
    }
    thread.join(5000);
    assertFalse(thread.isAlive());
  }
}
