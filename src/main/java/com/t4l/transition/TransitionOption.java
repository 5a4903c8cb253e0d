package com.t4l.transition;

import com.t4l.i18n.LocalizedString;

import java.io.Serializable;

/**
 * One option of a transition (a direction, a size, ...). The name is its key; options with the
 * same key are equal.
 *
 * OK to be persistent.
 */
public class TransitionOption extends LocalizedString.Basic implements Serializable {
	private static final long serialVersionUID = 1;

	public TransitionOption(String nameKey) {
		super(nameKey);
	}

	public String getName() {
		// The name is the key and stays the same in every locale; getLocalizedName gives the
		// translated text.
		return getKey();
	}

	public String getLocalizedName() {
		return getLocalizedText();
	}
}
