package com.t4l.swing;

import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A JSlider that edits a float between a float minimum and maximum.
 * <p>
 * The underlying integer model always runs from 0 to <code>range</code>;
 * each integer position stands for a float evenly spaced between the float
 * minimum and maximum.
 */
public class FloatSlider extends JSlider
{
  /** The number of integer steps used when no range is given. */
  public static final int DEFAULT_RANGE = 1000;

  float floatMin, floatMax;

  public FloatSlider()
  {
    this(0f, 1f);
  }

  public FloatSlider(float min, float max)
  {
    this(SwingConstants.HORIZONTAL, min, max, min);
  }

  public FloatSlider(int orientation, float min, float max, float value)
  {
    this(orientation, min, max, value, DEFAULT_RANGE);
  }

  public FloatSlider(int orientation, float min, float max, float value, int range)
  {
    // The integer model runs from 0 to range and starts at 0. The float ends live only in floatMin
    // and floatMax.
    super(orientation, 0, range, 0);
    floatMin = min;
    floatMax = max;
    // This must come after floatMin and floatMax are set, because getIntForFloat reads them.
    setFloatValue(value);
    // Callers listen for each move as a "value" property change of the integer position.
    addChangeListener(new ChangeListener()
    {
      // This initializer runs after setFloatValue, so the first event reports the true old
      // position.
      int last = getValue();

      public void stateChanged(ChangeEvent e)
      {
        int old = last;
        last = getValue();
        // Component.firePropertyChange fires nothing when old and new are equal.
        firePropertyChange("value", old, last);
      }
    });
  }

  /** Rounds a float to the given number of decimal digits. */
  public static float round(float f, int digits)
  {
    double k = Math.pow(10, digits);
    // Example: round(3.14159f, 2) multiplies by 100 to get 314.159, rounds to 314 and gives 3.14.
    // Negative digits round to tens: round(1234f, -2) gives 1200.
    return (float)(Math.round(f * k) / k);
  }

  public float getFloatMinimum()
  {
    return floatMin;
  }

  public float getFloatMaximum()
  {
    return floatMax;
  }

  /** Changes the float minimum; the slider keeps its float value where it can. */
  public void setFloatMinimum(float f)
  {
    // The float value is read before the bounds change. The integer position stays put and would
    // stand for a different float afterward.
    float v = getFloatValue();
    floatMin = f;
    setFloatValue(v);
  }

  /** Changes the float maximum; the slider keeps its float value where it can. */
  public void setFloatMaximum(float f)
  {
    float v = getFloatValue();
    floatMax = f;
    setFloatValue(v);
  }

  /** The float that an integer position of this slider stands for. */
  public float getFloatForInt(int i)
  {
    int span = getMaximum() - getMinimum();
    // Equal integer ends would mean dividing by zero.
    if (span == 0)
      return floatMin;
    // Example: with range 1000, floatMin 0 and floatMax 2, position 250 gives 0 + 2 * 250 / 1000 =
    // 0.5.
    return floatMin + (floatMax - floatMin) * (i - getMinimum()) / span;
  }

  /** The integer position nearest to a float. */
  public int getIntForFloat(float f)
  {
    // Equal float ends would give 0/0, so the minimum position is returned instead.
    if (floatMax == floatMin)
      return getMinimum();
    float fraction = (f - floatMin) / (floatMax - floatMin);
    // Example: with floats 0 to 2 and range 1000, 0.5 gives fraction 0.25 and position 250.
    return getMinimum() + Math.round(fraction * (getMaximum() - getMinimum()));
  }

  public float getFloatValue()
  {
    return getFloatForInt(getValue());
  }

  /** Moves the slider to the step nearest a float value; a value outside the range goes to its end. */
  public void setFloatValue(float f)
  {
    setValue(getIntForFloat(f));
  }

  /**
   * Like setFloatValue, for values that may be anything: a value outside the
   * range (or not a number) is moved into it first, and a call made off the
   * event dispatch thread is handed on to that thread.
   */
  public void setFloatValueSafely(float f)
  {
    // Sorting the ends lets reversed bounds, with floatMin above floatMax, clamp correctly.
    float lo = Math.min(floatMin, floatMax), hi = Math.max(floatMin, floatMax);
    final float value = Float.isNaN(f) ? lo : Math.max(lo, Math.min(hi, f));
    if (SwingUtilities.isEventDispatchThread())
    {
      setFloatValue(value);
      return;
    }
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        setFloatValue(value);
      }
    });
  }

  /** Labels the slider at each of these values, written as numbers. */
  public void setLabels(float[] values)
  {
    DecimalFormat format = new DecimalFormat("#,##0.##");
    String[] text = new String[values.length];
    for (int a = 0; a < values.length; a++)
      text[a] = format.format(values[a]);
    setLabels(values, text);
  }

  /** Labels the slider at each of these values with the matching text. */
  public void setLabels(float[] values, String[] text)
  {
    Hashtable table = new Hashtable();
    for (int a = 0; a < values.length; a++)
      table.put(new Integer(getIntForFloat(values[a])), new JLabel(text[a]));
    setLabelTable(table);
    setPaintLabels(values.length > 0);
  }
}
