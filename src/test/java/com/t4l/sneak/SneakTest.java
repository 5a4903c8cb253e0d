/*
 * Opens saved Pixie documents in Sneak through Sneak.main, waits for its window by title, selects
 * the "canvas.xml" entry, opens "Examine Canvases", clicks checkboxes and Commit, and reads back
 * the entry's text. All component access goes through ProgramStart.call. The first test also
 * installs a RepaintManager that counts dirty regions added off the event thread. Three helpers
 * walk open frames and component trees to find a window by title, the first CardLayout container
 * and buttons by their text.
 */
package com.t4l.sneak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;
import com.t4l.doc.MetaInfo;
import com.t4l.ib.pixie.Pixie;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualDocumentRendererTest;
import com.t4l.visual.VisualImage;
import com.t4l.xml.XMLSaxDocumentWrapper;
import com.t4l.xml.XMLZipSaxWriter;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SneakTest {
  /**
   * A main-application document given on Sneak's command line is listed (its window touched only on
   * the event thread), "Examine Canvases" on a page's entry shows that page with its image's flags,
   * and a changed flag is committed to the entry's text.
   */
  @Test
  public void listsADocumentFromTheCommandLineAndShowsAPage() throws Exception {
    // Preferences are loaded before Sneak starts; PreferenceManager.roaming is written to once the
    // window is up.
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
    // The saved document is expected to list document.xml, canvas.xml and canvas 2.xml among its
    // entries.
    File file = VisualDocumentRendererTest.savedDocument();

    final AtomicInteger offEventThread = new AtomicInteger();
    // Installed before Sneak.main so that every repaint requested while Sneak builds and fills its
    // window is counted; the test requires the count to stay zero.
    RepaintManager.setCurrentManager(new RepaintManager() {
      public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        if (!SwingUtilities.isEventDispatchThread()) offEventThread.incrementAndGet();
        super.addDirtyRegion(c, x, y, w, h);
      }
    });
    Sneak.main(new String[] { file.getPath() });
    PreferenceManager.roaming.setString("BugReport.serverURL", "http://127.0.0.1:1/"); // an error's log goes nowhere
    // waitFor only polls until the window is showing; find runs again below to get the frame
    // itself.
    ProgramStart.waitFor(() -> find(Sneak.class, "Sneak - " + file.getName()) != null);
    final Sneak sneak = find(Sneak.class, "Sneak - " + file.getName());
    assertEquals("repaints asked off the event thread", 0, offEventThread.get());
    // The list model is copied on the event thread.
    List<Object> entries = ProgramStart.call(() -> Collections.list(sneak.entryModel.elements()));
    assertTrue(entries.toString(), entries.contains("document.xml") && entries.contains("canvas.xml")
        && entries.contains("canvas 2.xml"));

    ProgramStart.call(() -> {
      sneak.entryList.setSelectedValue("canvas.xml", false);
      sneak.canvasesButton.doClick();
      return null;
    });
    JFrame viewer = find(JFrame.class, "Examine Canvases");
    // One card is expected, for the single selected page.
    Container cards = ProgramStart.call(() -> cards(viewer.getContentPane()));
    assertEquals(1, cards.getComponentCount());

    // The page's picture, saved as the programs write properties, is ticked Main; ticking Background
    // and Commit write both flags in that form.
    assertTrue("Main ticked", ProgramStart.call(() -> ProgramStart.find(cards, "Main").isSelected()));
    // Both clicks and the read happen in one event-thread call, so the text returned already holds
    // the commit.
    String text = ProgramStart.call(() -> {
      ProgramStart.find(cards, "Background").doClick();
      ProgramStart.find(viewer.getContentPane(), "Commit").doClick();
      return sneak.textArea.getText();
    });
    assertTrue(text, text.contains("<property key=\"background image\" type=\"boolean\">true</property>")
        && text.contains("<property key=\"main image\" type=\"boolean\">false</property>"));
  }

  /**
   * On a page whose second picture is its background, ticking that picture's Delete and Commit
   * takes the picture out of the entry's text.
   */
  @Test
  public void deletesABackgroundPictureAfterTheFirst() throws Exception {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
    // This test builds its own one-page document: a canvas made from one image, plus a second
    // image flagged as the background.
    VisualCanvas page = Pixie.createCanvas(new VisualImage(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB)));
    VisualImage background = new VisualImage(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB));
    background.setValue("background image", Boolean.TRUE);
    page.add(background);
    File file = File.createTempFile("background", ".p4i");
    file.deleteOnExit();
    // The document is written as a zipped file with previews of all canvases, then opened in
    // Sneak.
    new XMLZipSaxWriter(file, new XMLSaxDocumentWrapper(new Pixie3Document(new VisualCanvas[] { page }),
        file.getName(), file.getPath()), MetaInfo.EmbeddedPreviews.ALL_CANVASES).run();

    Sneak.main(new String[] { file.getPath() });
    ProgramStart.waitFor(() -> find(Sneak.class, "Sneak - " + file.getName()) != null);
    final Sneak sneak = find(Sneak.class, "Sneak - " + file.getName());
    String text = ProgramStart.call(() -> {
      // A viewer left by the other test has the same title, and find returns the first showing
      // match, so that viewer is disposed first.
      JFrame earlier = find(JFrame.class, "Examine Canvases");
      if (earlier != null) earlier.dispose();
      sneak.entryList.setSelectedValue("canvas.xml", false);
      sneak.canvasesButton.doClick();
      Container viewer = find(JFrame.class, "Examine Canvases").getContentPane();
      List<AbstractButton> deletes = new ArrayList<AbstractButton>();
      buttons(viewer, "Delete (upon commit)", deletes);
      // One Delete button per picture, in component order; index 1 is the background image added
      // second.
      assertEquals(2, deletes.size());
      deletes.get(1).doClick();
      ProgramStart.find(viewer, "Commit").doClick();
      return sneak.textArea.getText();
    });
    assertTrue(text, !text.contains("<property key=\"background image\" type=\"boolean\">true</property>"));
  }

  /**
   * Collects every AbstractButton whose text equals the given text, depth first and including
   * nested containers.
   */
  private static void buttons(Container c, String text, List<AbstractButton> found) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) found.add((AbstractButton) child);
      if (child instanceof Container) buttons((Container) child, text, found);
    }
  }

  /**
   * Returns the first showing frame of the given class whose title matches exactly, or null when
   * there is none.
   */
  private static <T extends Frame> T find(Class<T> c, String title) {
    for (Frame f : Frame.getFrames()) {
      if (c.isInstance(f) && f.isShowing() && title.equals(f.getTitle())) return c.cast(f);
    }
    return null;
  }

  /**
   * Depth-first search returning the first container laid out by a CardLayout, or null.
   */
  private static Container cards(Container c) {
    if (c.getLayout() instanceof CardLayout) return c;
    for (Component child : c.getComponents()) {
      if (child instanceof Container) {
        Container found = cards((Container) child);
        if (found != null) return found;
      }
    }
    return null;
  }
}
