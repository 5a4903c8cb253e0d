/*
 * Writes a small uncompressed SWF whose body holds 5000 bytes of seeded noise ahead of a tag 87,
 * and runs the generator's main on it. The output is then inflated and read back as the version,
 * the tag id, the bytes before that tag and the length of those after it. Random bytes don't
 * shrink under deflate, so the whole stream has to come through.
 */
package com.t4l.swf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

public class SWFSlideshowTemplateGeneratorTest {
  /** A template of data that does not shrink under deflate inflates whole, around the tag 87. */
  @Test
  public void templateOfIncompressibleDataInflatesWhole() throws Exception {
    byte[] noise = new byte[5000];
    new Random(7).nextBytes(noise);
    ByteBuffer body = ByteBuffer.allocate(6000).order(ByteOrder.LITTLE_ENDIAN);
    body.put((byte) 0).putShort((short) 0x0C00).putShort((short) 1); // empty RECT, rate, count
    // A length field of 0x3F marks a long header: the real length follows as a 32-bit int, so this
    // header takes 6 bytes.
    body.putShort((short) (77 << 6 | 0x3F)).putInt(noise.length).put(noise); // tag before
    body.putShort((short) (87 << 6 | 6)).putShort((short) 9).putInt(0); // the embed tag, id 9
    body.putShort((short) 0); // end tag
    ByteBuffer swf = ByteBuffer.allocate(8 + body.position()).order(ByteOrder.LITTLE_ENDIAN);
    swf.put(new byte[] {'F', 'W', 'S', 10}).putInt(swf.capacity()).put(body.array(), 0, body.position());
    File src = File.createTempFile("template", ".swf");
    File dest = File.createTempFile("template", ".bin");
    src.deleteOnExit();
    dest.deleteOnExit();
    Files.write(src.toPath(), swf.array());

    SWFSlideshowTemplateGenerator.main(new String[] {src.getPath(), dest.getPath()});

    Inflater inflater = new Inflater();
    inflater.setInput(Files.readAllBytes(dest.toPath()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    while (!inflater.finished()) {
      int n = inflater.inflate(chunk);
      // No output while the inflater wants more input means the data ended before its final block.
      if (n == 0 && inflater.needsInput()) throw new AssertionError("template data cut short");
      out.write(chunk, 0, n);
    }
    ByteBuffer template = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(10, template.getInt());
    assertEquals(9, template.getInt());
    byte[] pre = new byte[template.getInt()];
    template.get(pre);
    // 5 bytes of RECT, rate and count, plus the 6-byte long header, then the noise, which
    // therefore starts at offset 11.
    assertEquals(5 + 6 + noise.length, pre.length);
    assertArrayEquals(noise, java.util.Arrays.copyOfRange(pre, 11, pre.length));
    // Only the 2-byte end tag follows tag 87, and it must be all that is left.
    assertEquals(2, template.getInt());
    assertEquals(0, template.remaining() - 2);
  }
}
