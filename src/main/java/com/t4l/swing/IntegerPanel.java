/*
 * Wraps a JSpinner on a SpinnerNumberModel and relays the model's change events to two listener
 * lists of its own. A single model listener fires the ChangeListeners on every value change, then
 * fires the ActionListeners only while the adjusting counter is zero. setInt raises that counter
 * around its setValue call, so a value set in code still reaches the ChangeListeners but not the
 * ActionListeners. Both lists ignore duplicates, and each is copied before firing, so a listener
 * may add or remove listeners during a callback.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A spinner that edits an integer between a minimum and a maximum. Each
 * change the user makes notifies the ActionListeners, with this panel as the
 * source; setInt does not. The ChangeListeners hear of every change.
 */
public class IntegerPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  protected final JSpinner spinner;
  protected final SpinnerNumberModel model;
  Vector<ActionListener> listeners = new Vector<ActionListener>();
  Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();
  /**
   * This is a counter rather than a flag, so if a ChangeListener calls setInt during another
   * setInt, actions stay suppressed until the outermost call ends.
   */
  int adjusting = 0;

  public IntegerPanel(int min, int max, int value, int step)
  {
    super(new BorderLayout());
    setOpaque(false);
    // The start value is clamped because SpinnerNumberModel rejects a value outside min..max; for
    // example, min 0, max 10 and value 15 start at 10.
    model = new SpinnerNumberModel(Math.max(min, Math.min(max, value)), min, max, step);
    spinner = new JSpinner(model);
    spinner.setEditor(new BoundedSpinnerNumberEditor(spinner));
    add(spinner, BorderLayout.CENTER);
    model.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        fireChangeListeners();
        // The ChangeListeners run first, so they see the new value before any ActionListener does.
        if (adjusting == 0)
          fireActionListeners();
      }
    });
  }

  public int getInt()
  {
    return model.getNumber().intValue();
  }

  /** Sets the value, moved into the range, without notifying the listeners. */
  public void setInt(int value)
  {
    int min = ((Number)model.getMinimum()).intValue();
    int max = ((Number)model.getMaximum()).intValue();
    adjusting++;
    try
    {
      model.setValue(Integer.valueOf(Math.max(min, Math.min(max, value))));
    }
    finally
    {
      // This runs in finally so that a throwing setValue cannot leave the counter raised, which
      // would silence every later user edit.
      adjusting--;
    }
  }

  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    spinner.setEnabled(b);
  }

  public void setToolTipText(String text)
  {
    super.setToolTipText(text);
    spinner.setToolTipText(text);
  }

  public void addActionListener(ActionListener l)
  {
    if (!listeners.contains(l))
      listeners.add(l);
  }

  public void removeActionListener(ActionListener l)
  {
    listeners.remove(l);
  }

  public void addChangeListener(ChangeListener l)
  {
    if (!changeListeners.contains(l))
      changeListeners.add(l);
  }

  public void removeChangeListener(ChangeListener l)
  {
    changeListeners.remove(l);
  }

  protected void fireChangeListeners()
  {
    ChangeEvent e = new ChangeEvent(this);
    for (ChangeListener l : new Vector<ChangeListener>(changeListeners))
      l.stateChanged(e);
  }

  protected void fireActionListeners()
  {
    ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "value");
    for (ActionListener l : new Vector<ActionListener>(listeners))
      l.actionPerformed(e);
  }
}
