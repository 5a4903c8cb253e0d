/*
 * Builds a page from one image and adds three pictures. It then moves the lower two of them up
 * together and checks the new order at the top of the page's children.
 */
package com.t4l.tree;

import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.ib.pixie.Pixie;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

/** Arrange > Bring Forward on several pictures of a page, as ChangeOrderAction performs it. */
public class DocumentNodeTest {
  /**
   * Runs once before the test, so preferences exist before any canvas is built.
   */
  @BeforeClass
  public static void preferences() {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
  }

  /** Two neighbouring pictures move up together past the picture above them. */
  @Test
  public void bringForwardMovesTwoNeighboursAsABlock() {
    VisualCanvas page = Pixie.createCanvas(new VisualImage(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB)));
    VisualImage a = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
    VisualImage b = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
    VisualImage c = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
    page.add(a);
    page.add(b);
    page.add(c);
    // The top index is read after the adds, so any children the page holds besides a, b and c
    // don't shift the checks.
    int last = page.getChildCount() - 1;

    page.moveUp(new DocumentNode[] { a, b }, null);

    // The order ended a, b, c before the move; the block keeps its own order and passes c.
    assertSame(c, page.getChildAt(last - 2));
    assertSame(a, page.getChildAt(last - 1));
    assertSame(b, page.getChildAt(last));
  }
}
