/*
 * Builds two SWF tags and renders them with SWFRenderer into an SWFDocument. The first is a
 * JPEGEncodingTable holding the tables of a 5% quality JPEG, and the second is a DefineJPEGImage2
 * holding a complete 95% quality JPEG of one solid colour. The decoded image stored under id 1
 * must keep that colour within 8 per channel. The jpeg helper encodes with the first JPEG writer
 * ImageIO offers.
 */
package com.t4l.swf;

import static org.junit.Assert.assertEquals;

import com.flagstone.transform.FSMovie;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.image.JPEGEncodingTable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Test;

public class GlobalJPEGEncodingTableTest {
  /** A movie's JPEG that brings its own tables decodes with them, not with the movie's shared tables. */
  @Test
  public void imageWithItsOwnTablesKeepsThem() throws Exception {
    BufferedImage bi = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    g.setColor(new Color(200, 60, 30));
    g.fillRect(0, 0, 32, 32);
    g.dispose();
    // The shared tables are those of a low quality JPEG: its SOI, DQT and DHT segments and an EOI.
    byte[] low = jpeg(bi, .05f);
    ByteArrayOutputStream tables = new ByteArrayOutputStream();
    tables.write(low, 0, 2);
    // Walks the marker segments after SOI until it reaches the SOS marker 0xDA. Each segment is
    // two marker bytes plus a big-endian length at i+2 that counts itself, so the next marker lies
    // 2 + length bytes on; a length of 0x0043 (67), for example, advances 69 bytes.
    for (int i = 2; (low[i + 1] & 0xff) != 0xda; i += 2 + ((low[i + 2] & 0xff) << 8 | low[i + 3] & 0xff))
      if ((low[i + 1] & 0xff) == 0xdb || (low[i + 1] & 0xff) == 0xc4)
        tables.write(low, i, 2 + ((low[i + 2] & 0xff) << 8 | low[i + 3] & 0xff));
    // The last two bytes of the encoded file are its EOI marker.
    tables.write(low, low.length - 2, 2);

    SWFDocument doc = new SWFDocument();
    // The shared-table tag is placed before the image tag with id 1.
    new SWFRenderer(new ArrayList(Arrays.asList(FSMovie.fromTag(new JPEGEncodingTable(tables.toByteArray())),
        FSMovie.fromTag(new DefineJPEGImage2(1, jpeg(bi, .95f))))), null, doc);
    // Samples the centre of the 32 by 32 image. The margin of 8 per channel allows for the 95%
    // encoding's own loss.
    Color c = new Color(((BufferedImage) doc.get(1)).getRGB(16, 16));
    assertEquals(200, c.getRed(), 8);
    assertEquals(60, c.getGreen(), 8);
    assertEquals(30, c.getBlue(), 8);
  }

  private static byte[] jpeg(BufferedImage bi, float quality) throws Exception {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    // Explicit mode is required before setCompressionQuality can be called; in any other mode that
    // call throws IllegalStateException.
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(quality);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
    writer.setOutput(stream);
    // Passing null stream and image metadata leaves the writer's defaults in place.
    writer.write(null, new IIOImage(bi, null, null), param);
    // Closing the cache stream flushes its bytes into out before they are read.
    stream.close();
    writer.dispose();
    return out.toByteArray();
  }
}
