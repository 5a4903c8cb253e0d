package com.t4l.swing;

import com.t4l.math.Length;
import com.t4l.prefs.PreferenceManager;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * A spinner that edits a {@link Length}, such as "0.5 in". The value keeps
 * the unit it is shown in; typing a number with the name of another unit
 * (such as "2 cm") switches to that unit. Each unit has its own minimum,
 * maximum and step.
 */
public class LengthSpinner extends JSpinner
{
  private static final long serialVersionUID = 1L;

  /** The model: a Length moved by the step of its own unit, within that unit's bounds. */
  static class LengthModel extends AbstractSpinnerModel
  {
    private static final long serialVersionUID = 1L;

    /**
     * Maps keyed by unit. A unit missing from min or max is unbounded on that side; a unit missing
     * from step moves by 1.
     */
    final Map<Length.Unit, Length> min, max, step;
    Length value;

    LengthModel(Length value, Map<Length.Unit, Length> min, Map<Length.Unit, Length> max,
        Map<Length.Unit, Length> step)
    {
      this.min = min;
      this.max = max;
      this.step = step;
      this.value = constrain(value);
    }

    /** The length within the bounds of its unit. */
    Length constrain(Length length)
    {
      Length.Unit unit = length.getUnit();
      // With min 0.1 in, a value of 0.05 in becomes 0.1 in; the unit is never changed here.
      double v = length.getValue(unit);
      Length lo = min.get(unit), hi = max.get(unit);
      if (lo != null)
        v = Math.max(v, lo.getValue(unit));
      if (hi != null)
        v = Math.min(v, hi.getValue(unit));
      return new Length(v, unit);
    }

    public Object getValue()
    {
      return value;
    }

    public void setValue(Object v)
    {
      if (!(v instanceof Length))
        throw new IllegalArgumentException("Not a Length: " + v);
      Length length = constrain((Length)v);
      // The same unit and number fire no event, so listeners hear only of real changes.
      if (length.getUnit().equals(value.getUnit())
          && length.getValue(length.getUnit()) == value.getValue(value.getUnit()))
        return;
      value = length;
      fireStateChanged();
    }

    Length getNeighbor(int direction)
    {
      Length.Unit unit = value.getUnit();
      Length s = step.get(unit);
      double d = s == null ? 1 : s.getValue(unit);
      double v = value.getValue(unit) + direction * d;
      Length lo = min.get(unit), hi = max.get(unit);
      // The 1e-9 tolerance lets a step that lands on a bound through rounding still count; for
      // example, 0.9 + 0.1 does not come out as exactly 1.0. Null tells the spinner the arrow
      // cannot move.
      if ((lo != null && v < lo.getValue(unit) - 1e-9) || (hi != null && v > hi.getValue(unit) + 1e-9))
        return null;
      // A neighbor inside the bounds is returned as it is; setValue still constrains it.
      return new Length(v, unit);
    }

    public Object getNextValue()
    {
      return getNeighbor(1);
    }

    public Object getPreviousValue()
    {
      return getNeighbor(-1);
    }
  }

  final List<Length.Unit> units = new ArrayList<Length.Unit>();
  final String preferenceKey;

  /**
   * @param value the starting value, in the default unit.
   * @param min the least length in each unit.
   * @param max the greatest length in each unit.
   * @param step the step of the arrows in each unit.
   * @param defaultUnit the unit shown first.
   * @param units the units the user may type; null for those of the tables.
   * @param preferenceKey the preference that remembers the unit the user
   *          picked last; may be null.
   */
  public LengthSpinner(double value, Map<Length.Unit, Length> min, Map<Length.Unit, Length> max,
      Map<Length.Unit, Length> step, Length.Unit defaultUnit, Length.Unit[] units,
      String preferenceKey)
  {
    this.preferenceKey = preferenceKey;
    if (units != null)
    {
      for (Length.Unit u : units)
        this.units.add(u);
    }
    else
    {
      // Without a units list, the units are those of min, then those of max not already present,
      // in that order.
      this.units.addAll(min.keySet());
      for (Length.Unit u : max.keySet())
      {
        if (!this.units.contains(u))
          this.units.add(u);
      }
    }
    // The default unit is always listed, so it can be typed and found.
    if (!this.units.contains(defaultUnit))
      this.units.add(defaultUnit);

    Length.Unit unit = defaultUnit;
    if (preferenceKey != null && PreferenceManager.roaming != null)
    {
      // A remembered name that matches no listed unit is ignored, and the default unit stays.
      Length.Unit saved = findUnit(PreferenceManager.roaming.getString(preferenceKey, null));
      if (saved != null)
        unit = saved;
    }
    // value is read in the default unit; the remembered unit is applied afterwards.
    Length start = new Length(value, defaultUnit);
    start.setUnit(unit);
    setModel(new LengthModel(start, min, max, step));

    DefaultEditor editor = new DefaultEditor(this);
    final JFormattedTextField field = editor.getTextField();
    field.setEditable(true);
    field.setFormatterFactory(new DefaultFormatterFactory(new LengthFormatter()));
    field.setColumns(5);
    setEditor(editor);
    // Shows the starting value in the field, since the editor was replaced after the model was
    // set.
    field.setValue(getValue());

    if (preferenceKey != null)
    {
      // Every change stores the current unit, even when the unit itself did not change.
      addChangeListener(new javax.swing.event.ChangeListener()
      {
        public void stateChanged(javax.swing.event.ChangeEvent e)
        {
          if (PreferenceManager.roaming != null)
            PreferenceManager.roaming.setString(LengthSpinner.this.preferenceKey,
                ((Length)getValue()).getUnit().toString());
        }
      });
    }
  }

  Length.Unit findUnit(String name)
  {
    if (name == null)
      return null;
    for (Length.Unit u : units)
    {
      // Names match ignoring case and surrounding spaces.
      if (u.toString().equalsIgnoreCase(name.trim()))
        return u;
    }
    return null;
  }

  /** Shows a Length as its number and unit, and reads "number [unit]" back. */
  class LengthFormatter extends DefaultFormatter
  {
    private static final long serialVersionUID = 1L;

    /**
     * Up to three decimals without trailing zeros: 2 shows as "2", 0.5 as "0.5", 1.23456 as
     * "1.235".
     */
    final DecimalFormat format = new DecimalFormat("0.###");

    LengthFormatter()
    {
      setOverwriteMode(false);
      // Text commits only when the edit is accepted, not on every keystroke, so partial input such
      // as "2 c" is never parsed.
      setCommitsOnValidEdit(false);
    }

    public String valueToString(Object value) throws ParseException
    {
      // Anything other than a Length shows as empty.
      if (!(value instanceof Length))
        return "";
      Length length = (Length)value;
      Length.Unit unit = length.getUnit();
      return format.format(length.getValue(unit)) + " " + unit;
    }

    public Object stringToValue(String text) throws ParseException
    {
      String s = text.trim();
      ParsePosition pos = new ParsePosition(0);
      // Parses the leading number only; pos then marks where the unit begins. For "2 cm" this
      // gives 2, and the rest is "cm".
      Number n = format.parse(s, pos);
      if (n == null)
        throw new ParseException("\"" + text + "\" is not a length", pos.getErrorIndex());
      String rest = s.substring(pos.getIndex()).trim();
      // A number typed without a unit keeps the unit shown now.
      Length.Unit unit = ((Length)getValue()).getUnit();
      if (rest.length() > 0)
      {
        unit = findUnit(rest);
        if (unit == null)
          throw new ParseException("\"" + rest + "\" is not a unit", pos.getIndex());
      }
      // Not constrained here; the model's setValue constrains the value when the spinner commits
      // it.
      return new Length(n.doubleValue(), unit);
    }
  }

  /** The width of the text field, in columns. */
  public int getColumns()
  {
    return ((DefaultEditor)getEditor()).getTextField().getColumns();
  }

  public void setColumns(int columns)
  {
    ((DefaultEditor)getEditor()).getTextField().setColumns(columns);
    revalidate();
  }
}
