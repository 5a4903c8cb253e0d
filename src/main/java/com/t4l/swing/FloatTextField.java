package com.t4l.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.JTextField;

/**
 * A text field that edits a float between a minimum and a maximum. The up
 * and down arrow keys add or subtract the step size; Enter, the arrow keys
 * and leaving the field commit the typed text, and each commit that changes
 * the value notifies the ActionListeners.
 */
public class FloatTextField extends JTextField
{
  private static final long serialVersionUID = 1L;

  protected float min, max;
  protected float value;
  protected float stepSize = 1;
  protected boolean constrainingSteps = false;
  protected NumberFormat format;

  public FloatTextField(int columns, float min, float max)
  {
    super(columns);
    this.min = min;
    this.max = max;
    DecimalFormat f = new DecimalFormat();
    f.setMaximumFractionDigits(2);
    f.setGroupingUsed(false);
    format = f;
    // A new field starts at its minimum.
    value = min;
    setText(format.format(value));
    addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        int code = e.getKeyCode();
        if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN)
        {
          // The arrow key is consumed so that it only steps the value.
          e.consume();
          // The step starts from the typed text even if it is not yet committed. Text that is not
          // a number falls back to the last valid value.
          float f = getFloat();
          step(code == KeyEvent.VK_UP ? f + stepSize : f - stepSize);
        }
      }
    });
    addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent e)
      {
        try
        {
          commit();
        }
        catch (ParseException x)
        {
          // commit() put back the last valid value
        }
      }
    });
  }

  void step(float f)
  {
    float old = value;
    setFloat(f);
    // No event is posted when the step changes nothing. Example: with max 10 and value 10, the up
    // arrow leaves 10.
    if (value != old)
      postActionEvent();
  }

  /** The value, after the rules of this field: within the range, and on a step if constraining. */
  protected float constrain(float f)
  {
    if (constrainingSteps && stepSize > 0)
      f = min + Math.round((f - min) / stepSize) * stepSize;
    return Math.max(min, Math.min(max, f));
  }

  /**
   * Parses the text into the value, and shows the value in the field's format.
   * 
   * @throws ParseException if the text is not a number; the field then shows
   *           the last valid value again.
   */
  public void commit() throws ParseException
  {
    String text = getText().trim();
    ParsePosition pos = new ParsePosition(0);
    Number n = format.parse(text, pos);
    // Text with trailing characters, such as "12abc", is rejected even though the format would
    // parse its prefix. Empty text also fails, because parse returns null.
    if (n == null || pos.getIndex() != text.length())
    {
      setText(format.format(value));
      throw new ParseException("\"" + text + "\" is not a number", pos.getErrorIndex());
    }
    float old = value;
    value = constrain(n.floatValue());
    setText(format.format(value));
    if (value != old)
      postActionEvent();
  }

  /** The value of the typed text, or the last valid value if the text is not a number. */
  public float getFloat()
  {
    String text = getText().trim();
    ParsePosition pos = new ParsePosition(0);
    Number n = format.parse(text, pos);
    if (n == null || pos.getIndex() != text.length())
      return value;
    return constrain(n.floatValue());
  }

  public void setFloat(float f)
  {
    value = constrain(f);
    setText(format.format(value));
  }

  public float getStepSize()
  {
    return stepSize;
  }

  public void setStepSize(float stepSize)
  {
    this.stepSize = stepSize;
  }

  /** Whether every value is rounded to the nearest step from the minimum. */
  public void setConstrainingSteps(boolean b)
  {
    constrainingSteps = b;
    setFloat(value);
  }

  public void setNumberFormat(NumberFormat format)
  {
    // The value is read with the old format before it is replaced, so text typed in the old format
    // is kept.
    float f = getFloat();
    this.format = format;
    setFloat(f);
  }

  public void setMaximumFractionDigits(int digits)
  {
    float f = getFloat();
    // The format is cloned first, so a format passed to setNumberFormat is not changed.
    format = (NumberFormat)format.clone();
    format.setMaximumFractionDigits(digits);
    setFloat(f);
  }

  public void setMinimum(float min)
  {
    this.min = min;
    // The current value is pulled into the new range without posting an action event.
    setFloat(value);
  }

  public void setMaximum(float max)
  {
    this.max = max;
    setFloat(value);
  }
}
