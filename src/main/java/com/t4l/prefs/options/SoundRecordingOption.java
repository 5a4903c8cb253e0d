/*
 * Combo box for the "sound.recording" preference offering four quality values from AudioUtilities.
 * Its default index is the position of DEFAULT_QUALITY in the list, looked up for each new
 * instance rather than fixed.
 */
package com.t4l.prefs.options;

import com.t4l.audio.AudioUtilities;

public class SoundRecordingOption extends ComboBoxOption {
	public static final String	SOUND_RECORDING_PREFERENCE = "sound.recording";

	private static final String	LABEL_KEY = "prefsSoundRecordingLabel";
	private static final String	TOOLTIP_KEY = "prefsSoundRecordingTooltip";

	 /**
	  * Public and not final, and read each time an instance is constructed, so reassigning it
	  * affects only options created afterwards.
	  */
	 public static String 						DEFAULT_QUALITY = AudioUtilities.VALUE_QUALITY_HIGH;
    private static final PreferenceOptionValue[]	OPTION_VALUES = new PreferenceOptionValue[] {
			new PreferenceOptionValue(AudioUtilities.VALUE_QUALITY_LOW, "prefsSoundRecordingLow"),
			new PreferenceOptionValue(AudioUtilities.VALUE_QUALITY_MED, "prefsSoundRecordingMedium"),
			new PreferenceOptionValue(AudioUtilities.VALUE_QUALITY_HIGH, "prefsSoundRecordingHigh"),
			new PreferenceOptionValue(AudioUtilities.VALUE_QUALITY_BEST, "prefsSoundRecordingBest")
		};
  
	public SoundRecordingOption() {
		// getDefaultIndex must be static because it runs as a super argument, before the instance
		// exists.
		super(SOUND_RECORDING_PREFERENCE, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, getDefaultIndex());
	}

  private static int getDefaultIndex() {
    for(int i = 0; i < OPTION_VALUES.length; i++) {
      if(OPTION_VALUES[i].value.equals(DEFAULT_QUALITY)) return(i);
    }
    // A default that is not among the entries makes construction fail with a RuntimeException
    // naming that value.
    throw(new RuntimeException("unrecognized default value \"" + DEFAULT_QUALITY + "\""));
  }
}
