package com.t4l.swing;

import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides a control for being able to edit an float attribute or property in
 * some object.
 */
public class FloatPanel extends JPanel {
    private boolean useSpinners = true;
    private JComponent component;
    /**
     * -1 means no bound has been set through setMinimum or setMaximum; setFloat tests for this
     * with "> -1".
     */
    private float max = -1;
    private float min = -1;
    private java.util.Vector<EventListener> listeners = new java.util.Vector<EventListener>();

    NumberFormat formatter;

    /**
     * Constructs a spinner control for editing floats.
     * 
     * @param columns
     *            The number of columns in the panel
     * @param min
     *            The minimum value that can be set in this panel
     * @param max
     *            The maximum value that can be set in this panel
     */
    public FloatPanel(int columns, float min, float max) {
        this(columns, min, max, true);
    }

    /**
     * Constructs a spinner control for editing floats or uses the alternative
     * means of a text box.
     * 
     * @param columns the number of columns
     * @param min the minimum
     * @param max the maximum
     * @param useSpinner if <code>true</code>, then use a spinner (if possible)
     */
    public FloatPanel(int columns, float min, float max, boolean useSpinner) {
        // The spinner starts at the midpoint with a step of 1; for example, min 0 and max 10 give
        // a starting value of 5.
        this(columns, min, max, (min + max) / 2f, 1.0f, useSpinner);
    }

    /**
     * Constructs a spinner control for editing floats, sets the value, and
     * the step size.
     * 
     * @param cols
     *            The number of columns in the panel
     * @param min
     *            The minimum value that can be set in this panel
     * @param max
     *            The maximum value that can be set in this panel
     * @param value
     *            The value or starting position of the spinner
     * @param stepSize
     *            The stepping or incrementation value
     */
    public FloatPanel(int cols, float min, float max, float value, float stepSize) {
        this(cols, min, max, value, stepSize, true);
    }

    /**
     * Constructs a spinner control for editing floats, sets the value, and
     * the step size.
     * 
     * @param cols
     *            The number of columns in the panel
     * @param min
     *            The minimum value that can be set in this panel
     * @param max
     *            The maximum value that can be set in this panel
     * @param value
     *            The value or starting position of the spinner
     * @param stepSize
     *            The stepping or incrementation value
     * @param useSpinner
     *            if <code>true</code>, then use a spinner (if possible).
     */
    public FloatPanel(int cols, float min, float max, float value, float stepSize, boolean useSpinner) {
        super(new GridBagLayout());

        useSpinners = useSpinner;
        if (useSpinner) {
            try {
                // The SpinnerNumberModel constructor throws IllegalArgumentException when value
                // lies outside [min, max]. The catch below then falls back to a text field.
                component = new JSpinner(new SpinnerNumberModel(value, min, max, stepSize));
                Dimension d = component.getPreferredSize();
                // Width grows by 10 pixels per column plus 30; for example, 5 columns give 80
                // pixels.
                d.width = cols * 10 + 30;
                component.setPreferredSize(d);
                ((JSpinner) component).addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        fireListeners();
                    }
                });

                ((JSpinner) component).setEditor(new BoundedSpinnerNumberEditor((JSpinner) component));

                // make sure the current selected text gets committed
                component.addFocusListener(new FocusListener() {
                    public void focusGained(FocusEvent e) {
                    }

                    // Commits typed text when focus leaves, so getFloat sees the edit without
                    // waiting for Enter.
                    public void focusLost(FocusEvent e) {
                        commit();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                useSpinners = false;
            }
        }

        if (!useSpinners) {
            FloatTextField textField = new FloatTextField(cols, min, max);
            textField.setFloat(value);
            textField.setStepSize(stepSize);
            textField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fireListeners();
                }
            });

            component = textField;
        }

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.CENTER;
        add(component, constraints);

        // set default number format
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);

        setNumberFormat(format);
    }

    /**
     * Gets the component used for editing the value.
     * 
     * @return the spinner or text field
     */
    public javax.swing.JComponent getComponent() {
        return component;
    }

    /**
     * Sets the enabled state for the text field and spinner.
     * 
     * @param enabled if <code>true</code>, then enabled
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        component.setEnabled(enabled);
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#setToolTipText(java.lang.String)
     */
    public void setToolTipText(String text) {
        component.setToolTipText(text);
    }

    /**
     * Forces anything that needs to be committed from the current panel to be
     * committed.  Most of the time this can be ignored because a regular commit
     * would have to be done to try and retrieve the value anyway.
     * 
     * @return <code>true</code> if the commit operation occurs successfully,
     *  <code>false</code> otherwise.
     */
    public boolean commit() {
        if (component instanceof JSpinner) {
            JSpinner spinner = (JSpinner) component;
            try {
                spinner.commitEdit();
                return true;
            } catch (Exception e) {
                ErrorManager.println(e);
                return false;
            }
        }

        // Any component that is not a spinner is the FloatTextField created in the constructor.
        FloatTextField textField = (FloatTextField) component;
        try {
            textField.commit();
            return true;
        } catch (Exception e) {
            ErrorManager.println(e);
            return false;
        }
    }

    /**
     * Gets the step size that is being used for the panel.
     * 
     * @return the step size
     */
    public float getStepSize() {
        if (component instanceof JSpinner) {
            JSpinner spinner = (JSpinner) component;
            return ((SpinnerNumberModel) spinner.getModel()).getStepSize().floatValue();
        }

        FloatTextField textField = (FloatTextField) component;
        return textField.getStepSize();
    }

    /**
     * Sets the step size that should be used for the panel.
     * 
     * @param stepSize the step size
     */
    public void setStepSize(float stepSize) {
        if (component instanceof JSpinner) {
            JSpinner spinner = (JSpinner) component;
            ((SpinnerNumberModel) spinner.getModel()).setStepSize(stepSize);
        } else {
            FloatTextField textField = (FloatTextField) component;
            textField.setStepSize(stepSize);
        }
    }

    /**
     * Sets the number format for this float panel.
     * 
     * @param format the number format to use
     */
    public void setNumberFormat(NumberFormat format) {
        formatter = format;
        // The spinner keeps its own editor format, so a stored formatter is applied only to the
        // text field.
        if (!useSpinners) {
            ((FloatTextField) component).setNumberFormat(formatter);
        }
    }

    /**
     * Displays the decimals if they should be shown.  This is useful if the
     * range for a float panel must be over a small set.
     * 
     * @param showDecimals if <code>true</code>, then display the decimal list
     * @param places the maximum number of decimal places to display
     */
    public void setShowDecimals(boolean showDecimals, int places) {
        // Builds a DecimalFormat pattern; for example, places 2 gives "#.##", while false or
        // places 0 gives "#".
        String formatString = "#";
        if (showDecimals && (places > 0)) {
            formatString += ".";
            for (int i = 0; i < places; i++) {
                formatString += "#";
            }
        }

        if (useSpinners) {
            JSpinner spinner = (JSpinner) component;
            spinner.setEditor(new JSpinner.NumberEditor(spinner, formatString));
        } else {
            formatter = new DecimalFormat(formatString);
            ((FloatTextField) component).setNumberFormat(formatter);
        }
    }

    /**
     * Sets the maximum number that should be allowed in this panel.
     * 
     * @param maximum the maximum number
     */
    public void setMaximum(float maximum) {
        max = maximum;

        if (useSpinners) {
            ((SpinnerNumberModel) (((JSpinner) component).getModel())).setMaximum((double) maximum);
        } else {
            ((FloatTextField) component).setMaximum(maximum);
        }
    }

    /**
     * Sets the minimum number that should be allowed in this panel.
     * 
     * @param minimum the minimum number
     */
    public void setMinimum(float minimum) {
        min = minimum;

        if (useSpinners) {
            ((SpinnerNumberModel) (((JSpinner) component).getModel())).setMinimum((double) minimum);
        } else {
            ((FloatTextField) component).setMinimum(minimum);
        }
    }

    /**
     * Gets the maximum number that is allowed in this panel.
     * 
     * @return the maximum
     */
    public float getMaximum() {
        return max;
    }

    /**
     * Gets the minimum number that is allowed in this panel.
     * 
     * @return the minimum
     */
    public float getMinimum() {
        return min;
    }

    /**
     * Gets the current float that is being displayed in this panel.
     * 
     * @return the float
     */
    public float getFloat() {
        if (component instanceof JSpinner) {
            return ((Number) ((JSpinner) component).getValue()).floatValue();
        }

        return ((FloatTextField) component).getFloat();
    }

    /**
     * Sets the current float that is being displayed in this panel.
     * 
     * @param value the float to display
     */
    public void setFloat(float value) {
        // Clamps only against bounds set through setMinimum or setMaximum, not against the
        // constructor's min and max. A bound of exactly -1 or lower is never applied.
        if (min > -1) {
            value = Math.max(value, min);
        }
        if (max > -1) {
            value = Math.min(value, max);
        }

        if (useSpinners) {
            ((JSpinner) component).setValue((double) value);
        } else {
            ((FloatTextField) component).setFloat(value);
        }
        // Fires even when the value does not change. With a spinner, the spinner's own change
        // event may already have fired the listeners once.
        fireListeners();
    }

    /**
     * Adds the specified action listener to the float panel.
     * 
     * @param l the listener to add
     */
    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    /**
     * Adds the specified change listener to the float panel.
     * 
     * @param l the listener to add
     */
    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    /**
     * Removes the action listener from the float panel.
     * 
     * @param l the listener to remove
     */
    public void removeActionListener(ActionListener l) {
        listeners.remove(l);
    }

    /**
     * Removes the listener from the float panel.
     * 
     * @param l the listener to remove
     */
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    /**
     * Fires the action and change listeners.
     */
    protected void fireListeners() {
        // Action and change listeners share one list, in the order they were added. An object that
        // is both kind gets both calls, and a listener that throws does not stop the rest.
        float f = getFloat();

        for (int i = 0; i < listeners.size(); i++) {
            Object obj = listeners.get(i);

            if (obj instanceof ActionListener) {
                try {
                    ((ActionListener) obj).actionPerformed(new ActionEvent(this, 0, "value changed to " + f));
                } catch (Exception e) {
                    e.printStackTrace();
                } // try-catch
            }	// if ActionListener

            if (obj instanceof ChangeListener) {
                try {
                    ((ChangeListener) obj).stateChanged(new ChangeEvent(this));
                } catch (Exception e) {
                    e.printStackTrace();
                } // try-catch
            }	// if ChangeListener
        }	// for i
    }	// method: fireListeners
}
