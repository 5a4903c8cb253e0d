package com.t4l.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.stream.events.XMLEvent;

import org.junit.Test;
import org.w3c.dom.Element;

import com.t4l.doc.swing.StringReadingInputStream;

public class StaxDocumentReaderTest {
  static final String DOC = "<?xml version=\"1.0\"?><document type=\"canvas\" creator=\"Pixie\" creator_version=\"3\" internal_version=\"0.2\">"
      + "<property key=\"look.default\" type=\"look\"><look a=\"1\"><part>x</part></look></property><next/></document>";

  /** The header is read ahead, but reading still starts at the root, as VisualCanvas expects. */
  @Test
  public void readsHeaderWithoutConsumingTheRoot() throws Exception {
    StaxDocumentReader r = new StaxDocumentReader(new StringReader(DOC));
    assertEquals("canvas", r.getDocumentType());
    assertEquals("Pixie", r.getCreator());
    assertEquals(0.2f, r.getDocumentInternalVersion(), 1e-6);
    XMLEvent e = r.nextEvent();
    while (!e.isStartElement()) e = r.nextEvent();
    assertEquals("document", e.asStartElement().getName().getLocalPart());
  }

  /** XMLUtils reads a "look" value as DOM: the element nested in the property whose start it has just read. */
  @Test
  public void readsTheNestedElementAsDom() throws Exception {
    StaxDocumentReader r = new StaxDocumentReader(new StringReader(DOC));
    XMLEvent e;
    do {
      e = r.nextEvent();
    } while (!(e.isStartElement() && e.asStartElement().getName().getLocalPart().equals("property")));
    Element look = StaxDocumentReader.readNextElement(r);
    assertEquals("1", look.getAttribute("a"));
    assertEquals("x", look.getElementsByTagName("part").item(0).getTextContent());
    assertTrue(r.nextEvent().isEndElement());
    e = r.nextEvent();
    assertTrue(e.isStartElement());
    assertEquals("next", e.asStartElement().getName().getLocalPart());
  }

  /** An older document's main.xml, read through StringReadingInputStream as XMLZipSaxReader does, keeps accented text. */
  @Test
  public void olderStringValueKeepsAccentedText() throws Exception {
    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><document type=\"canvas\" creator=\"Pixie\" creator_version=\"3\""
        + " internal_version=\"0.2\"><string>\"Gr\u00fc\u00dfe\"</string></document>";
    StaxDocumentReader r = new StaxDocumentReader(new StringReadingInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    XMLEvent e;
    do {
      e = r.nextEvent();
    } while (!(e.isStartElement() && e.asStartElement().getName().getLocalPart().equals("string")));
    StringBuilder text = new StringBuilder();
    for (e = r.nextEvent(); e.isCharacters(); e = r.nextEvent()) text.append(e.asCharacters().getData());
    assertEquals("Gr\u00fc\u00dfe", text.toString());
  }

  /** A current document's quoted attribute keeps its entity; only documents with the old DTD are filtered. */
  @Test
  public void quotedEntityInCurrentDocumentIsKept() throws Exception {
    StaxDocumentReader r = new StaxDocumentReader(new StringReader(
        "<?xml version=\"1.0\"?><document type=\"canvas\" creator=\"Tom &amp; Jerry\" internal_version=\"0.2\"/>"));
    assertEquals("Tom & Jerry", r.getCreator());
  }
}
