package com.t4l.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.util.Strings;

import java.net.URL;

import org.junit.Test;

public class ResourceMenuItemTest {

	/** Each Help item names the shipped help page, which the item finds, or a well-formed address; the update address is filled in. */
	@Test
	public void helpItemsNameTheHelpPageOrAnAddress() throws Exception {
		// These keys name local help files. Being enabled means the file was found.
		for (String key : new String[] { "PixieFrame.HelpPath", "PixieFrame.HelpPathWindows", "ImageBlenderFrame.HelpPath" }) {
			// an item that disables itself when its file is missing
			assertTrue(key, new ResourceMenuItem(Strings.getDefaultStrings(), "PixieFrame.PixieHelp", key, true).isEnabled());
		}
		// A non-null URL means each key's value parses as an address.
		for (String key : new String[] { "PixieFrame.menuHomePageURL", "Recipes4SuccessURL", "ParentGuidesURL", "TradingPostURL", "ImageBlenderFrame.IBUpdatesURL" }) {
			assertNotNull(key, new ResourceMenuItem(Strings.getDefaultStrings(), "Recipes4Success", key).getURL());
		}
		// The arguments fill the address template in order: locale, product, version and platform.
		URL updates = new URL(Strings.getDefaultStrings().get("Application.CheckForUpdatesURL", "en", "PXD", "4.0", "Linux"));
		assertEquals("locale=en&product=PXD&version=4.0&platform=Linux", updates.getQuery());
	}
}
