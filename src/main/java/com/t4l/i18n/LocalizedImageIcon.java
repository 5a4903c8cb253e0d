/*
 * Image icon whose description can be a LocalizedString. The LocalizedString's current text is
 * returned on each read.
 */
package com.t4l.i18n;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class LocalizedImageIcon extends ImageIcon {
	private static final long serialVersionUID = 1L;

	LocalizedString description;
	
	public LocalizedImageIcon() { }

	public LocalizedImageIcon(byte[] imageData, String description) {
		super(imageData, description);
	}

	public LocalizedImageIcon(byte[] imageData) {
		super(imageData);
	}

	public LocalizedImageIcon(Image image, String description) {
		super(image, description);
	}

	public LocalizedImageIcon(Image image) {
		super(image);
	}

	public LocalizedImageIcon(String filename, String description) {
		super(filename, description);
	}

	public LocalizedImageIcon(String filename) {
		super(filename);
	}

	public LocalizedImageIcon(URL location, String description) {
		super(location, description);
	}

	public LocalizedImageIcon(URL location) {
		super(location);
	}
	
	/**
	 * Stores the value without resolving it. Passing null brings back the plain description given
	 * to the constructor.
	 */
	public void setDescription(LocalizedString s) {
		description = s;
	}
	
	@Override
	public String getDescription() {
		// The localized text is read on every call, so it follows the LocalizedString's latest
		// locale.
		if(description != null) {
			return description.getLocalizedText();
		} else {
			return super.getDescription();
		}
	}

}
