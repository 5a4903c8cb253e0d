/*
 * Feeds a DownloadPanel a slow 2 MB stream through a URL with its own stream handler. The panel's
 * button is clicked once to start and, once reading has begun, again to cancel. Two latches link
 * the threads: reading opens at the first read call and closed opens when the stream is closed,
 * and the test waits on each in turn. The target file is looked up under the URL's last path
 * segment and deleted afterwards.
 */
package com.t4l.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class DownloadPanelTest {

	/** Cancel during a download stops reading the file and closes its stream. */
	@Test
	public void cancelStopsTheDownload() throws Exception {
		CountDownLatch reading = new CountDownLatch(1), closed = new CountDownLatch(1);
		// a 2 MB file that arrives 1 KB every 5 ms
		InputStream slow = new InputStream() {
			// 2 << 20 is 2,097,152 bytes, the same figure getContentLength reports.
			int left = 2 << 20;

			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) == -1 ? -1 : b[0];
			}

			public int read(byte[] b, int off, int len) throws IOException {
				reading.countDown();
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// An interrupt during the sleep becomes an InterruptedIOException, so a
					// reading thread that is interrupted ends its read with an error.
					throw new InterruptedIOException();
				}
				if (left == 0)
					return -1;
				// Each call delivers at most 1 KB and never more than is left; the buffer's
				// contents are left untouched and only the count is returned.
				int n = Math.min(Math.min(len, 1024), left);
				left -= n;
				return n;
			}

			public void close() {
				closed.countDown();
			}
		};
		// Giving the handler to the URL constructor lets the made-up slow scheme open without a
		// registered protocol handler.
		URL url = new URL(null, "slow:/files/DownloadPanelTest.bin", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() {
					}

					public int getContentLength() {
						return 2 << 20;
					}

					public InputStream getInputStream() {
						return slow;
					}
				};
			}
		});
		File dest = new File("DownloadPanelTest.bin");
		assertFalse(dest.exists());
		try {
			DownloadPanel panel = new DownloadPanel(url);
			// The first click starts the download; invokeAndWait runs it on the event thread and
			// waits for it to finish.
			SwingUtilities.invokeAndWait(panel.button::doClick);
			assertTrue(reading.await(5, TimeUnit.SECONDS));
			// The second click comes once data is flowing, and it is the cancel.
			SwingUtilities.invokeAndWait(panel.button::doClick);
			// The whole file takes about 2048 reads of 5 ms, close to ten seconds, so a close
			// within two seconds comes from the cancel rather than from reaching the end.
			assertTrue("the download goes on after Cancel", closed.await(2, TimeUnit.SECONDS));
			assertEquals("Download", panel.button.getText());
		} finally {
			dest.delete();
		}
	}
}
