package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import javax.swing.JSpinner;

import org.junit.Test;

public class FloatTextFieldTest {
  /** The canvas size fields snap typed sizes to whole steps within the bounds. */
  @Test
  public void constrainsCommittedValues() throws ParseException {
    FloatTextField field = new FloatTextField(4, 0, 10);
    field.setStepSize(0.5f);
    field.setConstrainingSteps(true);
    field.setText("3.7");
    field.commit();
    // With half steps, 3.7 lands on 3.5.
    assertEquals(3.5f, field.getFloat(), 0f);
    field.setText("40");
    field.commit();
    // 40 is past the upper bound and is held at 10.
    assertEquals(10f, field.getFloat(), 0f);
    field.setText("abc");
    try {
      field.commit();
      fail("text that is not a number was taken");
    } catch (ParseException e) {
      // A failed commit leaves the last good value in place.
      assertEquals(10f, field.getFloat(), 0f);
    }
  }

  /** The rotate field's spinner steps on from an angle set on it, within a changed maximum. */
  @Test
  public void spinnerStepsFromASetValue() {
    FloatPanel panel = new FloatPanel(6, -360, 360, 0, 1);
    panel.setFloat(10);
    panel.setMaximum(180);
    // The spinner's next value, 11, shows that setFloat reached its model and that the lower
    // maximum kept 10.
    assertEquals(11f, ((Number) ((JSpinner) panel.getComponent()).getNextValue()).floatValue(), 0f);
  }
}
