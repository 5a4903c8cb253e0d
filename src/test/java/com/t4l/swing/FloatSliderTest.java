package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class FloatSliderTest {
  /** Filter editors read and write amounts through the slider's float range. */
  @Test
  public void mapsFloatsOntoItsSteps() {
    FloatSlider slider = new FloatSlider(0.2f, 20f);
    slider.setFloatValue(10.1f);
    assertEquals(500, slider.getValue());
    assertEquals(10.1f, slider.getFloatValue(), 0.0001f);
    assertEquals(0.2f, slider.getFloatForInt(0), 0.0001f);
  }

  /** The stroke editor hands on widths outside the range through setFloatValueSafely. */
  @Test
  public void safeSetClampsAndPlainSetRefuses() {
    FloatSlider slider = new FloatSlider(0f, 1f);
    slider.setFloatValueSafely(3f);
    assertEquals(1f, slider.getFloatValue(), 0f);
    try {
      slider.setFloatValue(-0.5f);
      fail("a value below the minimum was taken");
    } catch (IllegalArgumentException e) {
      assertEquals(1f, slider.getFloatValue(), 0f);
    }
  }
}
