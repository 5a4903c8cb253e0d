/*
 * Stores a default font name and a size of 24 in the roaming preferences, loads a
 * TextBoxPreference inside ProgramStart.call, and checks that its size slider reads 24 within 0.5.
 */
package com.t4l.prefs.general;

import static org.junit.Assert.assertEquals;

import com.t4l.ProgramStart;
import com.t4l.prefs.PreferenceManager;

import java.util.Properties;

import org.junit.Test;

/** The text box defaults load even when the stored default font is not installed here. */
public class TextBoxPreferenceTest {
  @Test
  public void loadWithAShortFontNameThatIsNotInstalledStillSetsTheSize() throws Exception {
    // A manager made earlier in this JVM is kept, and only a missing one is replaced with an empty
    // one.
    if (PreferenceManager.roaming == null) {
      PreferenceManager.roaming = new PreferenceManager("test", new Properties());
    }
    PreferenceManager.roaming.setString("textbox.font.default", "Qqq");
    PreferenceManager.roaming.setFloat("textbox.fontsize.default", 24f);
    float size = ProgramStart.call(() -> {
      TextBoxPreference pref = new TextBoxPreference();
      pref.load();
      return pref.fontSizeSlider.getFloatValue();
    });
    assertEquals(24f, size, 0.5f);
  }
}
