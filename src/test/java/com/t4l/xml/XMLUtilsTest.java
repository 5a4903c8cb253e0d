package com.t4l.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

import com.t4l.audio.tts.TTSEntry;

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
}
