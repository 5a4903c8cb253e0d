package com.t4l.swing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FloatSliderTest {
  /** Filter editors read and write amounts through the slider's float range. */
  @Test
  public void mapsFloatsOntoItsSteps() {
    FloatSlider slider = new FloatSlider(0.2f, 20f);
    slider.setFloatValue(10.1f);
    // (10.1 − 0.2) / (20 − 0.2) is 0.5 of the range, which is step 500 of 1000.
    assertEquals(500, slider.getValue());
    assertEquals(10.1f, slider.getFloatValue(), 0.0001f);
    assertEquals(0.2f, slider.getFloatForInt(0), 0.0001f);
  }

  /** Editors hand on stored values that may lie outside the slider's range. */
  @Test
  public void movesValuesOutsideTheRangeToItsEnds() {
    FloatSlider slider = new FloatSlider(0f, 1f);
    slider.setFloatValue(-0.5f);
    // A value below the minimum is set to the minimum.
    assertEquals(0f, slider.getFloatValue(), 0f);
    slider.setFloatMaximum(2f);
    slider.setFloatValue(3f);
    // Raising the maximum first lets 3 stop at the new end, 2.
    assertEquals(2f, slider.getFloatValue(), 0f);
  }
}
