/*
 * Round-trips an EmptyAttributedString that carries a TextAttribute.SIZE of 18 through Java object
 * serialization in memory. The copy that is read back must report the same size through its
 * iterator.
 */
package com.t4l.text;

import static org.junit.Assert.assertEquals;

import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class EmptyAttributedStringTest {
  /** An empty string with a size attribute reads back from serialization with that size. */
  @Test
  public void serializedStringReadsBackWithItsAttributes() throws Exception {
    EmptyAttributedString s = new EmptyAttributedString();
    s.addAttribute(TextAttribute.SIZE, Float.valueOf(18));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the output stream flushes it, so bytes holds the complete object before it is read
    // back.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(s);
    }
    EmptyAttributedString read = (EmptyAttributedString) new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // TextAttribute constants resolve to the same instances when deserialized, so a lookup keyed
    // by TextAttribute.SIZE finds the stored value.
    assertEquals(Float.valueOf(18), read.getIterator().getAttribute(TextAttribute.SIZE));
  }
}
