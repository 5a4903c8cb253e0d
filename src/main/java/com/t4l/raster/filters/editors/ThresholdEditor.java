/*
 * Builds the panel that edits a Threshold filter's amount with a single slider from 0 to 1. Slider
 * changes are written into the filter and forwarded to the editor's listeners. updatePanel copies
 * the filter's amount back into the slider, and the shared adjustingControls flag stops that copy
 * from echoing back as an edit.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Threshold;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides the GUI component for editing a Threshold from the outside.
 *
 */
public class ThresholdEditor extends ImageFilterEditor {
    String AMOUNT_LABEL = "Amount:";

    Threshold	filter;
    SimplePanel simplePanel;

    public ThresholdEditor(Threshold filter) {
        super(filter);
        this.filter = filter;
        simplePanel = new SimplePanel();
    }

    /**
     * Set while the listener or updatePanel runs, so a change event raised inside either one is
     * ignored.
     */
    boolean adjustingControls = false;

    class SimplePanel extends JPanel
    {	FloatSlider amountSlider;

        /**
         * The event is forwarded on every pass through the guard, even if the amount did not
         * change.
         */
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (adjustingControls) return;
                adjustingControls = true;

                Object obj = e.getSource();

                if (obj == amountSlider)
                    filter.setAmount(amountSlider.getFloatValue());

                fireChangeListener(e);

                adjustingControls = false;
            }
        };

        public void updatePanel()
        {
            // The flag has to be raised before setFloatValue, because otherwise the slider's
            // change event would write the same value back and notify listeners.
            adjustingControls = true;
            amountSlider.setFloatValue(filter.getAmount());
            adjustingControls = false;
        }

        public SimplePanel()
        {	super(new GridBagLayout());

            amountSlider = new FloatSlider(0f, 1f);
            amountSlider.addChangeListener(changeListener);

            // The label sits in column 0 at its preferred size, and the slider sits in column 1
            // with weightx 1 so it takes all extra width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;

            add(new JLabel(AMOUNT_LABEL), c);

            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(amountSlider, c);

            c.gridy++;
            c.gridx = 0;
            // With weighty 1 this empty panel takes the spare height, keeping the row at the top.
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weighty = 1.0;
            add(new JPanel(), c);
        }
    }

    public JPanel getPanel()
    {	return simplePanel;
    }

    public void updatePanel()
    {	simplePanel.updatePanel();
    }

    /**
     * Accepts a Threshold or subclass and throws IllegalArgumentException otherwise. A null
     * argument reaches getName and throws NullPointerException. The slider is not moved until
     * updatePanel runs.
     */
    public void setImageFilter(ImageFilter filter)
    {	if (filter instanceof Threshold)
        this.filter = (Threshold) filter;
    else
        throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
    }
}
