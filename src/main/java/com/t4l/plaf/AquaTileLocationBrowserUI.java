package com.t4l.plaf;

import com.t4l.swing.location.LocationBrowser;

import java.awt.Color;

import javax.swing.JComponent;

/** The tile browser with the Mac look: a white list whose tiles are drawn by AquaThumbnailLabelUI. */
public class AquaTileLocationBrowserUI extends TileLocationBrowserUI {

	public AquaTileLocationBrowserUI(LocationBrowser browser) {
		super(browser);
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// This runs after super.installUI, so this UI and these backgrounds replace the ones it
		// set.
		thumbnail.setUI(new AquaThumbnailLabelUI());
		list.setBackground(Color.white);
		// The viewport is also white, so the area beyond the last tile matches the list.
		scrollPane.getViewport().setBackground(Color.white);
	}
}
