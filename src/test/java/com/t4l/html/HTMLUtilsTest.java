package com.t4l.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.t4l.export.html.HTMLResourceManager;
import com.t4l.ib.pixie.Pixie;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

/** The HTML export writes its link tags, and the library reads its names, through HTMLUtils. */
public class HTMLUtilsTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void preferences() {
    // Runs once before any test in the class, so every test finds the preferences initialized.
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
  }

  /** A linked file whose name has a space is linked by that name, with the space as %20. */
  @Test
  public void fileLinkKeepsASpaceInTheName() throws Exception {
    File file = tmp.newFile("my notes.txt");
    VisualCanvas page = Pixie.createCanvas(new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB)));
    String anchor = HTMLUtils.formatLinking(new Hyperlink(file), page, new HTMLResourceManager());
    // The anchor is the failure message, so a failed run shows the tag that was written; the
    // closing quote checks that the name ends the link.
    assertTrue(anchor, anchor.contains("my%20notes.txt\""));
  }

  /** Named entities decode to their characters. */
  @Test
  public void decodesNamedEntities() {
    // "&lt;3" checks that decoding stops at the entity's semicolon and leaves the following "3".
    assertEquals("Tom & Jerry <3", HTMLUtils.decode("Tom &amp; Jerry &lt;3", false));
  }
}
