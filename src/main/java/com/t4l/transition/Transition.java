/*
 * Holds one transition's name key, its options built from option-name keys, and the progress at
 * which previews show it. The key is stored in the LocalizedString.Basic base: getName returns the
 * key, and getLocalizedName returns the localized text.
 */
package com.t4l.transition;

import com.t4l.i18n.LocalizedString;

import java.io.Serializable;

/**
 * Contains all values/information/options for a transition. e.g., name of the
 * transition, options for the transition, etc
 * 
 * The name is a decent key.
 * 
 * OK to be persistent.
 */
public class Transition extends LocalizedString.Basic implements Serializable {
	// -----------------------------------------------
	private static final long serialVersionUID = 1;

	public static final float DEFAULT_PREVIEW_PROGRESS = 0.5f;

	TransitionOption[] options;

	// -----------------------------------------------
	/**
	 * Creates a transition with a default preview progress of 0.5f.
	 */
	public Transition(String nameKey, String[] optionNames) {
		this(nameKey, optionNames, DEFAULT_PREVIEW_PROGRESS);
	}

	float previewProgress;

	// -----------------------------------------------
	public Transition(String nameKey, String[] optionNames, float previewProgress) {
		super(nameKey);
		// Options are built before previewProgress is set; a null name array gives an empty
		// options array rather than null.
		createOptions(optionNames);
		this.previewProgress = previewProgress;
	}

	// -----------------------------------------------
	public TransitionOption[] getOptions() {
		return options;
	}

	// -----------------------------------------------
	public TransitionOption getDefaultOption() {
		// Returns the first option, or null when there are none, which is the case for a null or
		// empty option-name array.
		if( options == null || options.length == 0 ) {
			return null;
		}
		return options[0];
	}

	// -----------------------------------------------
	// -----------------------------------------------
	public String getName() {
		return getKey();
	}

	// -----------------------------------------------
	public String getLocalizedName() {
		return getLocalizedText();
	}

	// -----------------------------------------------
	// -----------------------------------------------
	private void createOptions(String[] optionNameKeys) {
		if( optionNameKeys == null ) {
			options = new TransitionOption[0];
		} else {
			options = new TransitionOption[optionNameKeys.length];
			for( int i = 0; i < optionNameKeys.length; i++ ) {
				// Each option is a new TransitionOption made from the key at the same index, so
				// the order of optionNames is kept.
				options[i] = new TransitionOption(optionNameKeys[i]);
			}
		}
	}

	// -----------------------------------------------
	// -----------------------------------------------
	public float getPreviewProgress() {
		return previewProgress;
	}
}
