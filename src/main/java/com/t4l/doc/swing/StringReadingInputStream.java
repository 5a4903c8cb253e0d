package com.t4l.doc.swing;

import com.google.common.base.Charsets;
import com.t4l.xml.XMLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Arrays;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Rewrites elements of the form <string>"..."</string> in the wrapped stream:
 * the quoted content is decoded and passed on as plain, XML-escaped text
 * without the surrounding quotes.
 */
public class StringReadingInputStream extends InputStream {

  /**
   * The leading '<' is consumed by readParent before STRING_CHARS is compared.
   */
  private static byte[] STRING_CHARS;
  private static byte[] END_CHARS;
  static {
    try {
      STRING_CHARS = "string>\"".getBytes(Charsets.US_ASCII.name());
      END_CHARS = "</string>".getBytes(Charsets.US_ASCII.name());
    } catch (UnsupportedEncodingException ignore) {
    }
  }

  final BufferedInputStream parent;
  ByteArrayInputStream interpreted;
  byte[] stringChars = new byte[STRING_CHARS.length];
  byte[] endChars = new byte[END_CHARS.length];

  public StringReadingInputStream(InputStream parent) {
    this.parent = new BufferedInputStream(parent);
  }

  @Override
  public void close() throws IOException {
    parent.close();
    if (interpreted != null) interpreted.close();
  }

  @Override
  public synchronized int read() throws IOException {
    // A pending rewritten element is served in full before any more bytes come from parent.
    if (interpreted != null) return readInterpreted();
    else return readParent();
  }

  private int readInterpreted() throws IOException {
    int toReturn = interpreted.read();
    // Dropping the drained buffer sends the next read back to parent.
    if (interpreted.available() == 0) {
      interpreted = null;
    }
    return toReturn;
  }

  private int readParent() throws IOException {
    int toReturn = parent.read();
    // The '<' is returned now, and the rest of the element follows from interpreted.
    if (toReturn == '<') {
      tryToInterpretString();
    }
    return toReturn;
  }

  private void tryToInterpretString() throws IOException {
    // The mark covers the read-ahead, so reset can return to just after the '<' when the element
    // is not a quoted string.
    parent.mark(STRING_CHARS.length + 1);
    parent.read(stringChars);
    if (!Arrays.equals(STRING_CHARS, stringChars)) {
      parent.reset();
      return;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int next = -1;
    while ((next = parent.read()) != -1) {
      // A quote ends the content only when "</string>" follows it directly; otherwise the quote is
      // kept as content and reading goes on. End of stream also ends the content.
      if (next == '\"') {
        parent.mark(END_CHARS.length + 1);
        parent.read(endChars);
        if (Arrays.equals(END_CHARS, endChars)) {
          break;
        } else {
          parent.reset();
          baos.write(next);
        }
      } else {
        baos.write(next);
      }
    }
    // The content bytes are read as UTF-8, so multi-byte characters stay whole, before the
    // quotes are restored for decoding. Bytes that are not UTF-8 (a main.xml written in a
    // one-byte platform charset) are read as ISO-8859-1, one char per byte.
    String inner;
    try {
      inner = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(baos.toByteArray())).toString();
    } catch (CharacterCodingException e) {
      inner = new String(baos.toByteArray(), Charsets.ISO_8859_1.name());
    }
    inner = XMLUtils.decodeString('\"' + inner + '\"');
    String interpretedString = "string>" + StringEscapeUtils.escapeXml(inner)
        + "</string>";
    interpreted = new ByteArrayInputStream(interpretedString.getBytes(Charsets.UTF_8.name()));
  }
}
