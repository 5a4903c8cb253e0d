package com.t4l.doc.swing;

import static com.t4l.ProgramStart.call;
import static com.t4l.ProgramStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.t4l.ProgramStart;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/** Copy and paste over two pages of a started Pixie, and the order of a selection spread over them. */
public class ApplicationFrameTest {
  static PixieFrame frame;
  static VisualCanvas page1, page2;

  @BeforeClass
  public static void twoPagesWithPictures() throws Exception {
    frame = ProgramStart.start(() -> Pixie.main(new String[0]), "Pixie 4 Prefs.pref", PixieFrame.class, 240000);
    waitFor(() -> call(() -> frame.getVisualCanvasPanel() != null && frame.getCanvas() != null));
    page1 = call(frame::getCanvas);
    frame.addCanvas(ApplicationFrame.CanvasAdditionMode.MODE_TRANSPARENT, false);
    waitFor(() -> call(() -> frame.getDocumentEditor().getAllCanvases().length == 2));
    page2 = call(() -> frame.getDocumentEditor().getAllCanvases()[1]);
    // one picture on page 1, two on page 2
    pastePicture(page1);
    pastePicture(page2);
    pastePicture(page2);
    call(() -> { frame.getVisualCanvasPanel().setCanvas(page1); return null; });
  }

  private static void pastePicture(VisualCanvas page) throws Exception {
    int count = page.getChildCount();
    call(() -> {
      frame.getVisualCanvasPanel().setCanvas(page);
      frame.pasteObjects(new Object[] { new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB) });
      return null;
    });
    waitFor(() -> page.getChildCount() == count + 1);
  }

  /** Two pictures of page 2 stay selected while page 1 is shown: a copied picture is pasted into page 2 once. */
  @Test
  public void pasteOverTwoPicturesOfAnotherPageGoesInOnce() throws Exception {
    int count1 = page1.getChildCount(), count2 = page2.getChildCount();
    // a page holds its painting layer first and its name box last, the pictures between them
    DocumentNode[] pictures = { page2.getChildAt(1), page2.getChildAt(2) };
    call(() -> { frame.getSelectionModel().setSelection(new DocumentNode[] { pictures[0] }); return null; });
    frame.copy(); // off the event thread the copy is done on return

    // page 1 is shown again while the pictures of page 2 stay selected
    call(() -> {
      frame.getSelectionModel().setSelection(pictures);
      frame.getVisualCanvasPanel().setCanvas(page1);
      frame.paste();
      return null;
    });
    waitFor(() -> page2.getChildCount() > count2);
    Thread.sleep(2000);
    assertEquals(count2 + 1, page2.getChildCount());
    assertEquals(count1, page1.getChildCount());
  }

  /** A picture of page 2 and one at the same place on page 1, selected in that order, sort in page order. */
  @Test
  public void sortedSelectionFollowsThePages() throws Exception {
    DocumentNode first = page1.getChildAt(1);
    DocumentNode second = page2.getChildAt(1);
    DocumentNode[] sorted = call(() -> {
      frame.getSelectionModel().setSelection(new DocumentNode[] { second, first });
      return frame.getSortedSelection();
    });
    assertArrayEquals(new DocumentNode[] { first, second }, sorted);
  }
}
