package com.t4l.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;
import com.t4l.text.Paragraph;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.text.StyleConstants;

import org.junit.Test;

/** Styled text pasted from the clipboard, as HTML or RTF. */
public class AttributedStringTransferableToolkitTest {

  /** Pastes a clipboard that offers the given flavors and data, one data object per flavor. */
  private static Paragraph paste(final DataFlavor[] flavors, final Object[] data) throws Exception {
    // Created only if no other test has set it up, so an existing manager is kept.
    if (PreferenceManager.roaming == null) {
      PreferenceManager.roaming = new PreferenceManager("test", new Properties());
    }
    Transferable t = new Transferable() {
      public DataFlavor[] getTransferDataFlavors() {
        return flavors;
      }
      public boolean isDataFlavorSupported(DataFlavor f) {
        return Arrays.asList(flavors).contains(f);
      }
      public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
        // Flavors and data are paired by index. A flavor that is not offered throws, as the
        // Transferable contract requires.
        int i = Arrays.asList(flavors).indexOf(f);
        if (i < 0) throw new UnsupportedFlavorException(f);
        return data[i];
      }
    };
    return (Paragraph) new AttributedStringTransferableToolkit().decodeTransferable(t, new String[] {"styled text"});
  }

  private static Paragraph pasteHTML(String html, String text) throws Exception {
    DataFlavor htmlFlavor = new DataFlavor("text/html;class=java.lang.String", "text/html");
    return paste(new DataFlavor[] {htmlFlavor, DataFlavor.stringFlavor}, new Object[] {html, text});
  }

  /** A font with two attributes closes whole: the styles outside it stay on the text after it. */
  @Test
  public void closingAFontWithTwoAttributesKeepsTheOuterStyles() throws Exception {
    // In "abc d", index 2 is "c", after the inner blue font has closed, and index 4 is "d", after
    // the red font and italics have closed.
    Paragraph p = pasteHTML("<html><body><u><i><font color=\"#ff0000\" size=\"5\">a<font color=\"#0000ff\">b</font>c"
        + "</font></i> d</u></body></html>", "abc d");
    assertEquals(Color.red, StyleConstants.getForeground(p.getAttributes(2)));
    assertTrue(StyleConstants.isUnderline(p.getAttributes(4)));
  }

  /** A span pushes no style; its end tag leaves the bold around it in place. */
  @Test
  public void closingASpanKeepsTheBoldAroundIt() throws Exception {
    // Index 2 is "c", after the span's end tag.
    Paragraph p = pasteHTML("<html><body><b>a<span>b</span>c</b></body></html>", "abc");
    assertTrue(StyleConstants.isBold(p.getAttributes(2)));
  }

  /** HTML offered without plain text falls back to the RTF on the clipboard. */
  @Test
  public void htmlWithoutPlainTextPastesTheRTF() throws Exception {
    DataFlavor htmlFlavor = new DataFlavor("text/html;class=java.lang.String", "text/html");
    // The clipboard offers HTML and RTF but no stringFlavor. The RTF data is given as a byte
    // stream.
    Paragraph p = paste(new DataFlavor[] {htmlFlavor, AttributedStringTransferable.RTFFlavor1},
        new Object[] {"<html><body>hello</body></html>", new ByteArrayInputStream("{\\rtf1\\ansi hello}".getBytes("US-ASCII"))});
    assertNotNull(p);
    // Trimmed so that whitespace around the text does not affect the comparison.
    assertEquals("hello", p.getText().trim());
  }
}
