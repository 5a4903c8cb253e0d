package com.t4l.doc;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;

/** A saved or opened document comes back from the recent-documents list that the Open panel shows. */
public class RecentDocumentListTest {
  @Test
  public void openedDocumentIsListed() throws Exception {
    if (PreferenceManager.roaming == null) {
      PreferenceManager.roaming = new PreferenceManager("test", new Properties());
    }
    File file = File.createTempFile("recent", ".p4i");
    file.deleteOnExit();
    RecentDocumentList list = RecentDocumentList.get("test");
    list.documentOpened(file, System.currentTimeMillis());
    assertArrayEquals(new IOLocation[] { new FileLocation(file) }, list.getRecentFiles(1, -1, false));
  }
}
