package com.t4l.xml;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

import com.t4l.audio.tts.TTSEntry;
import com.t4l.raster.looks.Look;

public class XMLUtilsTest {

	/** A page's speech text with spaces and commas is read back as it was saved, without quotes. */
	@Test
	public void speechTextSurvivesSaveAndRead() throws Exception {
		TTSEntry entry = new TTSEntry();
		entry.setString("Hello there, class");
		StringWriter xml = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
		XMLUtils.encode(writer, "sound", null, entry, null);
		writer.close();
		TTSEntry read = (TTSEntry) XMLUtils.decodeNode(xml.toString(), new HashMap<>());
		assertEquals("Hello there, class", read.getString());
	}

	/** A shape whose path is long enough to reach the reader in several pieces is read back whole. */
	@Test
	public void longShapeIsReadBackWhole() throws Exception {
		GeneralPath path = new GeneralPath();
		for (int i = 0; i < 40; i++)
			path.append(new Ellipse2D.Double(i * 10, i * 5, 8, 8), false);
		StringWriter xml = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
		XMLUtils.encode(writer, "shape", null, path, null);
		writer.close();
		Shape read = (Shape) XMLUtils.decodeNode(xml.toString(), new HashMap<>());
		assertEquals(new Rectangle(0, 0, 398, 203), read.getBounds());
	}

	/** A look whose name has a character beyond Latin-1 is saved and read back with its name. */
	@Test
	public void lookNameSurvivesSaveAndRead() throws Exception {
		Look look = new Look();
		look.setName("Price \u20ac");
		StringWriter xml = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
		XMLUtils.encode(writer, "look", null, look, null);
		writer.close();
		Look read = (Look) XMLUtils.decodeNode(xml.toString(), new HashMap<>());
		assertEquals("Price \u20ac", read.getName());
	}

	/** A file reference written by the tag-string encoder is read back as the same file. */
	@Test
	public void fileReferenceSurvivesTagStringSaveAndRead() throws Exception {
		XMLTag tag = new XMLParser(XMLUtils.encode(new File("pictures/cat.png"), null)).getTags().getTag(0);
		assertEquals(new File("pictures/cat.png"), XMLUtils.decode(tag, null));
	}
}
