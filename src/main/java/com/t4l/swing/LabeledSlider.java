/*
 * Wraps a FloatSlider with a small label that shows its formatted value between a prefix and
 * suffix, placed by GridBagLayout according to labelOrientation. Slider changes are passed on to
 * this panel's own change listeners, with the panel as source, and then refresh the label. The
 * label's sizes are fixed once from its initial text, and it skips revalidation caused by its own
 * setText, so value changes repaint without laying out the panel again. Localized prefix, suffix
 * and tooltip take over from the plain strings once set.
 */
package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Simple slider wrapper that displays the value of the slider.*/

public class LabeledSlider extends JPanel implements Localizable
{
  class FixedWidthLabel extends JLabel
  {
    /**
     * Maps each thread to a one-element counter of setText calls in progress on it; weak keys let
     * finished threads be collected.
     */
    WeakHashMap depthByThread = null;

    public FixedWidthLabel()
    {
    }

    public void setText(String text)
    {
      // Created on first use, because an overridden method called during JLabel's own construction
      // runs before this class's field initializers.
      if (depthByThread == null)
        depthByThread = new WeakHashMap();
      int depth[] = (int[])depthByThread.get(Thread.currentThread());
      if (depth == null)
      {
        depth = new int[1];
        depthByThread.put(Thread.currentThread(), depth);
      }
      // While the counter is above zero, any revalidate made from inside super.setText is skipped;
      // it drops back afterwards so outside revalidations still go through.
      depth[0]++;
      super.setText(text);
      depth[0]--;
    }

    // Revalidation is blocked while the text is being updated; the
    // per-thread depth is kept in a weak hash map keyed on threads.
    public void revalidate()
    {
      if (depthByThread == null)
        depthByThread = new WeakHashMap();
      int depth[] = (int[])depthByThread.get(Thread.currentThread());
      if (depth == null || depth[0] == 0)
        super.revalidate();
    }
  }

  Vector listeners = new Vector();
  JLabel jlabel;
  FloatSlider slider;
  String prefix = "Value:";
  String suffix = "";
  LocalizedString abstractPrefix = null;
  LocalizedString abstractSuffix = null;
  NumberFormat formatter = new DecimalFormat("#,###,###");
  boolean focusTraversable;
  private LocalizedString tooltip;

  public LabeledSlider(float min, float max)
  {
    // Defaults are an initial value of min, the grouped integer format, prefix "Value:" and an
    // empty suffix.
    this(min, max, min, null, null, null, true);
  }

  public LabeledSlider(float min, float max, boolean focusTraversable)
  {
    this(min, max, min, null, null, null, focusTraversable);
  }

  public LabeledSlider(float min, float max, float val, NumberFormat formatter,
      String prefix, String suffix, boolean focusTraversable)
  {
    if (formatter != null)
      this.formatter = formatter;
    if (prefix != null)
      this.prefix = prefix;
    if (suffix != null)
      this.suffix = suffix;

    jlabel = new FixedWidthLabel();
    Font f = jlabel.getFont();
    jlabel.setFont(f.deriveFont(10f));
    this.focusTraversable = focusTraversable;
    slider = new FloatSlider(min, max);
    // A non-traversable slider does not request focus when clicked.
    if (!focusTraversable)
      slider.setRequestFocusEnabled(false);
    setFloatValue(val);
    updateLabel();

    // Size is fixed from the first text plus 2 pixels; because text changes do not revalidate,
    // longer later text does not enlarge the label.
    Dimension d = jlabel.getPreferredSize();
    d.width += 2;
    jlabel.setPreferredSize(d);
    jlabel.setMaximumSize(d);
    jlabel.setMinimumSize(d);

    slider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent event)
      {
        // Listeners run before the label refreshes, so reading getLabel().getText() there still
        // shows the previous value.
        fireChangeListener(slider);
        updateLabel();
      }
    });
    setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;

    // With the default BOTTOM the slider takes cell (0,0) and the label (0,1). LEFT puts the label
    // first in row 0. Any other value puts it to the right with no horizontal weight.
    if (labelOrientation() == SwingConstants.LEFT)
    {
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.EAST;
      add(jlabel, constraints);
      constraints.gridx++;
    }

    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.CENTER;
    add(slider, constraints);

    if (labelOrientation() != SwingConstants.LEFT)
    {
      if (labelOrientation() == SwingConstants.BOTTOM)
        constraints.gridy++;
      else
      {
        constraints.gridx++;
        constraints.weightx = 0;
      }
      constraints.anchor = GridBagConstraints.WEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      add(jlabel, constraints);
    }
  }

  protected int labelOrientation()
  {
    return SwingConstants.BOTTOM;
  }

  public FloatSlider getSlider()
  {
    return slider;
  }

  public JLabel getLabel()
  {
    return jlabel;
  }

  public void updateLabel()
  {
    updateLabel(slider.getFloatValue());
  }

  /**
   * Example: 12345.6 with the default format, prefix and suffix gives "Value: 12,346 ", with a
   * trailing space from the empty suffix.
   */
  private void updateLabel(float displayedValue)
  {
    // updates the label without updating the slider position
    // (sometimes it's convenient to separate)
    String s = formatter.format(displayedValue);
    String mySuffix = suffix;
    String myPrefix = prefix;
    if (abstractSuffix != null)
      mySuffix = abstractSuffix.getLocalizedText();
    if (abstractPrefix != null)
      myPrefix = abstractPrefix.getLocalizedText();
    jlabel.setText(myPrefix + " " + s + " " + mySuffix);
  }

  public void setValue(int val)
  {
    setFloatValue((float) val);
  }

  public void setFloatValue(float val)
  {
    slider.setFloatValue(val);
    updateLabel();
  }

  public void setFloatValueSafely(float val)
  {
    slider.setFloatValueSafely(val);
    // Labels the passed value itself rather than reading it back from the slider.
    updateLabel(val);
  }

  public int getValue()
  {
    return slider.getValue();
  }

  public float getFloatValue()
  {
    return slider.getFloatValue();
  }

  /**
   * Plain setters do not refresh the label; the change shows at the next updateLabel, and a
   * LocalizedString set for the same slot takes precedence.
   */
  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  public void setSuffix(String suffix)
  {
    this.suffix = suffix;
  }

  public void setSuffix(LocalizedString suffix)
  {
    abstractSuffix = suffix;
  }

  public void setPrefix(LocalizedString prefix)
  {
    abstractPrefix = prefix;
  }

  public static float round(float f, int digits)
  {
    return FloatSlider.round(f, digits);
  }

  public float getFloatForInt(int i)
  {
    return slider.getFloatForInt(i);
  }

  public float getFloatMaximum()
  {
    return slider.getFloatMaximum();
  }

  public float getFloatMinimum()
  {
    return slider.getFloatMinimum();
  }

  public void setLabels(float[] v)
  {
    slider.setLabels(v);
  }

  public void setLabels(float[] f, String[] s)
  {
    slider.setLabels(f, s);
  }

  public void addChangeListener(Object listener)
  {
    listeners.add(listener);
  }

  public void removeChangeListener(Object listener)
  {
    if (listeners == null)
      return;
    listeners.remove(listener);
  }

  /**
   * The argument is not used; every registered entry is treated as a ChangeListener and receives a
   * new event whose source is this panel.
   */
  public void fireChangeListener(Object listener)
  {
    if (listeners == null)
      return;
    for (int i = 0; i < listeners.size(); i++)
      ((ChangeListener) listeners.elementAt(i)).stateChanged(new ChangeEvent(
          this));
  }

  public void setVisible(boolean visible)
  {
    // Only the children are hidden; the panel's own visibility is unchanged.
    jlabel.setVisible(visible);
    slider.setVisible(visible);
  }

  public void setToolTipText(String text)
  {
    // the tooltip is shown on the slider
    slider.setToolTipText(text);
  }

  public void setToolTipText(LocalizedString text)
  {
    tooltip = text;
    updateLocale(null);
  }

  /**
   * The locale argument is ignored, so setToolTipText can pass null; the tooltip is re-read from
   * its LocalizedString.
   */
  public void updateLocale(Locale l)
  {
    if (tooltip != null)
      slider.setToolTipText(tooltip.getLocalizedText());
  }
  
  public void setFloatMaximum(float f)
  {
    slider.setFloatMaximum(f);
  }
  
  public void setFloatMinimum(float f)
  {
    slider.setFloatMinimum(f);
  }
}
