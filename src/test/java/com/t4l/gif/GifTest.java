/*
 * Builds a two-frame animated GIF in memory with Gif, then decodes it with the standard ImageIO
 * reader, checking the frame count and each frame's centre colour.
 */
package com.t4l.gif;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

public class GifTest {
  /** The animated GIF export's encoder writes a GIF that another reader opens, frame by frame. */
  @Test
  public void encodesFramesThatImageIOReads() throws Exception {
    byte[] r = {0, (byte) 255, 0, 0}, g = {0, 0, (byte) 255, 0}, b = {0, 0, 0, (byte) 255};
    Gif gif = new Gif(new IndexColorModel(8, 4, r, g, b), 2);
    gif.setLogicalDisplay(new Dimension(8, 8), -1);
    Color[] colors = {Color.red, Color.blue};
    for (Color c : colors) {
      BufferedImage frame = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = frame.createGraphics();
      g2.setColor(c);
      g2.fillRect(0, 0, 8, 8);
      g2.dispose();
      // Each pass adds one frame filled wholly with its colour, so any pixel of frame i should
      // read back as colors[i].
      gif.addFrame(frame, false);
    }
    gif.setLoopCount(0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    gif.encode(out);

    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()))) {
      reader.setInput(in);
      // Passing true makes the reader scan the whole stream, so the count covers every frame
      // written, one per entry of colors.
      assertEquals(2, reader.getNumImages(true));
      // (4, 4) is the centre of the 8 by 8 frame, away from any edge.
      assertEquals(Color.red.getRGB(), reader.read(0).getRGB(4, 4));
      assertEquals(Color.blue.getRGB(), reader.read(1).getRGB(4, 4));
    }
  }
}
