package com.t4l.visual.netcast;

import static org.junit.Assert.assertTrue;

import com.t4l.io.NullResourceManager;
import com.t4l.prefs.PreferenceManager;

import java.io.StringWriter;
import java.net.URL;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

public class VisualNetcastEpisodeTest {
  /** An episode whose address is on the web, not a file, is saved with its address. */
  @Test
  public void savesAnEpisodeWithAWebAddress() throws Exception {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
    VisualNetcastEpisode episode = new VisualNetcastEpisode();
    episode.setValue("episode", new URL("http://127.0.0.1/show/episode1.mp3"));
    StringWriter out = new StringWriter();
    XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
    writer.writeStartElement("member");
    episode.outputXML(writer, new NullResourceManager());
    writer.writeEndElement();
    writer.close();
    assertTrue(out.toString(), out.toString().contains("episode1.mp3"));
  }
}
