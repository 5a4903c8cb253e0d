/*
 * Exercises RecentDocumentList against the roaming preference store, installing an in-memory one
 * when none has been set up yet. The first test records one opened temporary file and reads it
 * back as a FileLocation. The second test clears the default list and builds an Open Recent menu
 * after the first open. It then records two later opens, one and two seconds on, and reads the
 * visible entries in menu order.
 */
package com.t4l.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;

import org.junit.Test;

import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;

/** A saved or opened document comes back from the recent-documents list that the Open panel shows. */
public class RecentDocumentListTest {
  @Test
  public void openedDocumentIsListed() throws Exception {
    // Both tests guard this way, so either can run first or after another test that already set
    // the roaming store.
    if (PreferenceManager.roaming == null) {
      PreferenceManager.roaming = new PreferenceManager("test", new Properties());
    }
    File file = File.createTempFile("recent", ".p4i");
    file.deleteOnExit();
    RecentDocumentList list = RecentDocumentList.get("test");
    list.documentOpened(file, System.currentTimeMillis());
    // Asking for a single entry means the freshly opened file must be the newest in the "test"
    // list; the arrays compare by FileLocation equality.
    assertArrayEquals(new IOLocation[] { new FileLocation(file) }, list.getRecentFiles(1, -1, false));
  }

  /** Documents opened after the Open Recent menu was built show in it newest first. */
  @Test
  public void openRecentMenuListsNewestFirst() throws Exception {
    if (PreferenceManager.roaming == null) {
      PreferenceManager.roaming = new PreferenceManager("test", new Properties());
    }
    RecentDocumentList list = RecentDocumentList.get();
    // Clearing first keeps files left by other tests out of the menu, so exactly three entries are
    // expected.
    list.clearRecentFiles();
    File[] files = new File[3];
    for (int i = 0; i < files.length; i++) {
      files[i] = File.createTempFile("recent" + i, ".p4i");
      files[i].deleteOnExit();
    }
    long now = System.currentTimeMillis();
    list.documentOpened(files[0], now);
    RecentDocumentMenu menu = new RecentDocumentMenu(new JFrame(), null, 10);
    // The menu is built and placed in a File menu before the later opens, so the test shows that
    // it picks up documents opened after it was made.
    new JMenu("File").add(menu);
    list.documentOpened(files[1], now + 1000);
    list.documentOpened(files[2], now + 2000);

    List<String> shown = new ArrayList<String>();
    for (int i = 0; i < menu.getItemCount(); i++) {
      // Only visible OpenMenuItem entries are counted; any other kind of item, and any hidden one,
      // is skipped.
      if (menu.getItem(i) instanceof RecentDocumentMenu.OpenMenuItem && menu.getItem(i).isVisible()) {
        shown.add(menu.getItem(i).getText());
      }
    }
    // The timestamps now, now+1000 and now+2000 make files[2] the newest, so the expected order is
    // the reverse of the opening order.
    assertEquals(Arrays.asList(files[2].getName(), files[1].getName(), files[0].getName()), shown);
  }
}
