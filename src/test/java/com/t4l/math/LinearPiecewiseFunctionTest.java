package com.t4l.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearPiecewiseFunctionTest {
  /** The ducking volume curve: constant before the first point, linear between, constant after. */
  @Test
  public void evaluatesPiecesBetweenAndAroundPoints() {
    LinearPiecewiseFunction f = new LinearPiecewiseFunction();
    f.add(0, 1);
    f.add(2, 0.5);
    f.add(4, 0.5);
    assertEquals(1, f.evaluate(-3), 1e-9);
    // Halfway from (0, 1) to (2, 0.5): 1 + (0.5 − 1) × 1/2 = 0.75.
    assertEquals(0.75, f.evaluate(1), 1e-9);
    assertEquals(0.5, f.evaluate(2), 1e-9);
    // Past the last point the value holds at 0.5.
    assertEquals(0.5, f.evaluate(10), 1e-9);
  }
}
