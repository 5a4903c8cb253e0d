package com.t4l.swing;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * A number editor for a JSpinner with a SpinnerNumberModel: a typed number
 * outside the model's bounds is moved to the nearest bound, where the
 * standard editor would throw the typed text away.
 */
public class BoundedSpinnerNumberEditor extends JSpinner.NumberEditor
{
  private static final long serialVersionUID = 1L;

  public BoundedSpinnerNumberEditor(JSpinner spinner)
  {
    super(spinner);
    // The spinner must have a SpinnerNumberModel, or this cast throws ClassCastException.
    final SpinnerNumberModel model = (SpinnerNumberModel)spinner.getModel();
    NumberFormatter formatter = new NumberFormatter(getFormat())
    {
      private static final long serialVersionUID = 1L;

      public Object stringToValue(String text) throws ParseException
      {
        Object value = super.stringToValue(text);
        // Clamping while parsing lets out-of-range text commit as the bound instead of being
        // rejected.
        return clamp(model, value);
      }
    };
    // The parsed value takes the model's class, for example Integer, so the model gets the type it
    // holds.
    formatter.setValueClass(model.getValue().getClass());
    JFormattedTextField field = getTextField();
    field.setFormatterFactory(new DefaultFormatterFactory(formatter));
    field.setEditable(true);
  }

  /** The value, or the model's minimum or maximum when the value lies past it. */
  static Object clamp(SpinnerNumberModel model, Object value)
  {
    if (!(value instanceof Number))
      return value;
    // The comparison is done in doubles, so Integer and Double bounds behave alike; for example,
    // 150 typed with a maximum of 100 gives 100.
    double d = ((Number)value).doubleValue();
    Object min = model.getMinimum();
    Object max = model.getMaximum();
    // A bound that is not a Number, such as null, leaves that side open.
    if (min instanceof Number && d < ((Number)min).doubleValue())
      return min;
    if (max instanceof Number && d > ((Number)max).doubleValue())
      return max;
    return value;
  }
}
