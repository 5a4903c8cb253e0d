/*
 * Serves a temporary folder of two categories and one 300-by-200 picture through MediaServerStub,
 * and points the browser's server setting at it. The test checks the category tree and a
 * category's thumbnails. Through Pics4LearningLocation it then checks the same listing, the
 * picture read as an IOLocation, and its passage through the project menu's image filter.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.ib.pixie.PixieProjectMenu;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.Pics4LearningLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.stubs.mediaserver.MediaServerStub;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class P4LBrowserTest {
  /**
   * The P4L browser lists the server's categories and a category's images, each with its address; the
   * main application's P4L entry (library, Projects > New), with its icon, reads the same server,
   * and Projects > New's filter keeps its images.
   */
  @Test
  public void listsCategoriesAndTheImagesOfOne() throws Exception {
    File folder = Files.createTempDirectory("p4l").toFile();
    new File(folder, "Animals/Cats").mkdirs();
    new File(folder, "Plants").mkdirs();
    ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "Plants/fern.png"));
    PreferenceManager.initialize("P4L Browser Test.pref", null);
    MediaServerStub stub = new MediaServerStub(folder);
    // Port 0 asks for any free port, which is why the address is taken back from the stub.
    stub.start(0);
    try {
      // The setting is written before the browser and the location are created.
      PreferenceManager.roaming.setString("P4LBrowser.serverURL", stub.getURL() + "p4l/");
      final P4LBrowser[] browser = new P4LBrowser[1];
      // Built on the event thread; the one-element array carries the browser out of the lambda.
      SwingUtilities.invokeAndWait(() -> browser[0] = new P4LBrowser(false, false));
      P4LBrowser b = browser[0];
      // The tree fills after the constructor returns, so the test waits up to 100 tries of 100 ms,
      // ten seconds in all, for both categories.
      for (int i = 0; i < 100 && b.treeModel.getChildCount(b.rootNode) < 2; i++) Thread.sleep(100);
      assertEquals(2, b.treeModel.getChildCount(b.rootNode));
      assertEquals("Animals", b.treeModel.getChild(b.rootNode, 0).toString());
      assertEquals("Cats", b.treeModel.getChild(b.treeModel.getChild(b.rootNode, 0), 0).toString());

      b.loadThumbnails(P4LBrowser.categoryQueryBase + "Plants", null);
      // Thumbnails also arrive after the call, so the same ten-second wait applies before the
      // first one is read.
      for (int i = 0; i < 100 && b.thumbPanel.getComponentCount() == 0; i++) Thread.sleep(100);
      ImageButton fern = (ImageButton) b.thumbPanel.getComponent(0);
      assertEquals("300", fern.getClientProperty("width"));
      // The src property is a full address that opens directly and gives back the 300-pixel-wide
      // picture.
      assertTrue(ImageIO.read(new URL((String) fern.getClientProperty("src"))).getWidth() == 300);

      Pics4LearningLocation entry = new Pics4LearningLocation();
      assertNotNull(entry.getThumbnail(new Dimension(64, 64), null));
      IOLocation[] categories = entry.getChildren(null);
      assertEquals(2, categories.length);
      assertEquals("Animals", categories[0].getName());
      // Index 1 is Plants, and its only child is the fern.
      IOLocation fernLocation = categories[1].getChildren(null)[0];
      // The filter keeps a location by handing back that same location.
      assertEquals(fernLocation, PixieProjectMenu.graphicImageLocFilter.filter(fernLocation));
      try (InputStream in = fernLocation.createInputStream()) {
        assertEquals(300, ImageIO.read(in).getWidth());
      }
    } finally {
      // In a finally block, so a failed assertion still shuts the server down.
      stub.stop();
    }
  }
}
