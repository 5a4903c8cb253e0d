/*
 * Serves a temporary folder tree through MediaServerStub and points the roaming preferences at the
 * stub's address. It then reads the French Activities folder through MediaServerLocation: its
 * name, its children, a picture's thumbnail and the bytes of an activity file.
 */
package com.t4l.io.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.PreferenceStorageHandler;
import com.t4l.stubs.mediaserver.MediaServerStub;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaServerLocationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The Activities folder of the asked language is found on the media server, listed and read. */
	@Test
	public void readsTheActivitiesOfALanguageFromTheMediaServer() throws Exception {
		File media = tmp.newFolder("media");
		// An English folder exists too, so the lookup must choose the folder by language.
		new File(media, "Activities/en").mkdirs();
		File fr = new File(media, "Activities/fr");
		fr.mkdirs();
		byte[] activity = "a French activity".getBytes("UTF-8");
		Files.write(new File(fr, "Les formes.p4i").toPath(), activity);
		// The PNG gives a child that has a picture for a thumbnail.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(fr, "Chat.png"));

		MediaServerStub server = new MediaServerStub(media);
		// Port 0 lets the system choose a free port, and getURL reports the address in use.
		server.start(0);
		try {
			final Properties settings = new Properties();
			settings.setProperty("MediaServer.serverURL", server.getURL());
			// The storage handler loads only the server address and saves nothing, so the test
			// leaves no preferences behind.
			PreferenceManager.roaming = new PreferenceManager(new PreferenceStorageHandler() {
				public void save(Properties prop) {}
				public Properties load() { return settings; }
				public boolean canRead() { return true; }
				public boolean canWrite() { return false; }
				public boolean supportExternalResources() { return false; }
			});

			// The language of Locale.FRENCH is "fr", the name of the folder created above.
			MediaServerLocation activities = MediaServerLocation.getActivities(Locale.FRENCH);
			assertEquals("fr", activities.getName());
			IOLocation[] items = activities.getChildren(null); // as the sidebar lists it
			assertEquals(2, items.length);
			// Chat is expected first, and both names come without their .png and .p4i suffixes.
			assertEquals("Chat", items[0].getName());
			assertNotNull(((MediaServerLocation) items[0]).getThumbnail(new Dimension(64, 64), null));
			assertEquals("Les formes", items[1].getName());
			assertFalse(items[1].isDirectory());
			try (InputStream in = items[1].createInputStream()) {
				assertArrayEquals(activity, MiscIO.readInputStream(in, null, -1));
			}
		} finally {
			// The finally block stops the server even when an assertion fails.
			server.stop();
		}
	}
}
