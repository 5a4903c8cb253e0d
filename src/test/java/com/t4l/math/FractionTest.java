package com.t4l.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FractionTest {
  /** The ruler's zoom labels read a scale as a whole number and a fraction. */
  @Test
  public void expressesScaleWithFraction() {
    // 2.5 splits into the whole part 2 and the fraction 1/2.
    assertEquals("2 1/2", Fraction.expressWithFraction(2.5));
    assertEquals("3/4", Fraction.expressWithFraction(0.75));
    // Zero prints as "0" alone.
    assertEquals("0", Fraction.expressWithFraction(0));
  }

  /** A canvas's cadence over its time scale is reduced when the smaller term divides the other. */
  @Test
  public void reducesWhenSmallerTermDivides() {
    // 3 divides 6, so 3/6 reduces to 1/2.
    Fraction f = new Fraction(3, 6);
    f.reduce();
    assertEquals("1/2", f.toString());
  }
}
