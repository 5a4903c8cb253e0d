/*
 * Checkbox option for the boolean preference "image.soundplay", defaulting to true; BooleanOption
 * does the rest.
 */
package com.t4l.prefs.options;

public class SoundForNewImageOption extends BooleanOption {
  private static final String LABEL_KEY = "prefsSoundForNewImageLabel";
  private static final String TOOLTIP_KEY = "prefsSoundForNewImageTooltip";
  private static final boolean DEFAULT_VALUE = true;
  
  public SoundForNewImageOption() {
    super("image.soundplay", LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
  }
}
