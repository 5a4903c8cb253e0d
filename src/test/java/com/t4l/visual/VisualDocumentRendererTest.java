package com.t4l.visual;

import static org.junit.Assert.assertEquals;

import com.t4l.doc.MetaInfo;
import com.t4l.ib.pixie.Pixie;
import com.t4l.prefs.PreferenceManager;
import com.t4l.xml.XMLSaxDocumentWrapper;
import com.t4l.xml.XMLZipSaxWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

public class VisualDocumentRendererTest {
  /** A document the main application saves is drawn by the renderer, through its first page. */
  @Test
  public void drawsTheFirstPageOfAMainApplicationDocument() throws Exception {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
    File file = savedDocument();

    try (InputStream in = new FileInputStream(file)) {
      VisualDocumentRenderer renderer = new VisualDocumentRenderer(in, null);
      assertEquals(new Dimension(200, 100), renderer.getPreferredSize());
      BufferedImage image = renderer.createImage(20, 10);
      Color drawn = new Color(image.getRGB(10, 5));
      assertEquals(Color.RED.getRed(), drawn.getRed(), 4);
      assertEquals(0, drawn.getGreen(), 4);
    }
  }

  /** Saves, as the main application does, a document of two pages: a red 200x100 picture, then a blank one. */
  public static File savedDocument() throws Exception {
    BufferedImage red = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = red.createGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 200, 100);
    g.dispose();
    VisualCanvas page1 = Pixie.createCanvas(new VisualImage(red));
    VisualCanvas page2 = Pixie.createCanvas(new VisualImage(new BufferedImage(300, 300, BufferedImage.TYPE_INT_ARGB)));
    File file = File.createTempFile("render", ".p4i");
    file.deleteOnExit();
    new XMLZipSaxWriter(file, new XMLSaxDocumentWrapper(new Pixie3Document(new VisualCanvas[] { page1, page2 }),
        file.getName(), file.getPath()), MetaInfo.EmbeddedPreviews.ALL_CANVASES).run();
    return file;
  }
}
