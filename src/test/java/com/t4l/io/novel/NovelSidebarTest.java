/*
 * Checks that NovelSidebar.notifySaveListeners reaches its save listeners each time it is given
 * the same account entry, even after that entry's password has changed.
 */
package com.t4l.io.novel;

import static org.junit.Assert.assertEquals;

import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.prefs.PreferenceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.junit.Test;

public class NovelSidebarTest {

	/** Saving the K12Share entry again after its password was edited tells the save listeners once more. */
	@Test
	public void editedK12ShareEntryIsAnnouncedAgain() {
		PreferenceManager.initialize("NovelSidebarTest", null);
		final int[] saves = new int[1];
		NovelSidebar.addSaveListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saves[0]++;
			}
		});
		K12ShareSidebarLocation account = new K12ShareSidebarLocation();
		account.setName("sam");
		account.setPassword("secret");
		NovelSidebar.notifySaveListeners(account);
		account.setPassword("changed");
		NovelSidebar.notifySaveListeners(account);
		// Two notices give two counts; the count would be 1 if the second notice were dropped as a
		// repeat of the same entry.
		assertEquals(2, saves[0]);
	}
}
