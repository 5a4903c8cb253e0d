package de.rennotro.dsj.src;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class RTSPSourceTest {

	/** A reference movie whose only dref url is not an rtsp address gives null instead of looping. */
	@Test(timeout = 10000)
	public void referenceMovieWithoutRtspUrlReturnsNull() throws Exception {
		String url = "http://a/b.mp4";
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[]{0, 0, 0, 40});
		b.write("dref".getBytes());
		b.write(new byte[8]);
		b.write("url ".getBytes());
		// One length byte is enough because the url is shorter than 256 bytes.
		b.write(new byte[]{0, 0, 0, (byte)url.length()});
		b.write(url.getBytes());
		File f = File.createTempFile("ref", ".mov");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(b.toByteArray());
		out.close();
		// The timeout makes the test fail if parsing loops over the entry instead of giving up.
		assertNull(RTSPSource.parseReferenceMovie(f.getAbsolutePath()));
	}
}
