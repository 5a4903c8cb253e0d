/*
 * Builds the Swing panel that edits a Swirl filter's diameter and angle with two localized
 * sliders, each running from 0 to 1. When a slider moves, the new value is written into the
 * filter, and listeners are notified through the inherited fireChangeListener, but only if the
 * value actually changed. updatePanel copies the filter's values back into the sliders. The outer
 * editor's adjustingControls flag is shared by both directions and keeps each one from triggering
 * the other.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Swirl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides the GUI component for editing a Swirl from the outside.
 *
 */
public class SwirlEditor extends ImageFilterEditor {
    // Keys for strings that may be translated into the language of country/locale
    String DIAMETER_LABEL_KEY   = "Swirl.Diameter";
    String ANGLE_LABEL_KEY      = "Swirl.Direction";
    String ANGLE_TIP_KEY        = "Swirl.DirectionTip";
    String DIAMETER_TIP_KEY     = "Swirl.DiameterTip";

    /**
     * The filter that the slider listener writes to and updatePanel reads from; setImageFilter
     * replaces it.
     */
    Swirl  filter;
    SimplePanel simplePanel;

    public SwirlEditor(Swirl filter) {
        super(filter);
        this.filter = filter;
        simplePanel = new SimplePanel();
    }

    /**
     * True while the listener or updatePanel is running, so slider events raised by programmatic
     * setFloatValue calls are dropped instead of being written back and re-fired.
     */
    boolean adjustingControls = false;

    class SimplePanel extends JPanel {
        LocalizedFloatSlider diameterSlider;
        LocalizedFloatSlider angleSlider;

        /**
         * A single listener serves both sliders and tells them apart by comparing the event source
         * by reference; events from any other source change nothing and fire nothing.
         */
        ChangeListener changeListener = new	ChangeListener()
                {	public void stateChanged(ChangeEvent e)
                    {	if (adjustingControls) return;
                    adjustingControls = true;

                    Object obj = e.getSource();
                    // The filter setter runs either way, but an event is forwarded only when the
                    // value differed. For example, if the angle slider reports 0.5 while the
                    // filter's angle is already 0.5, nothing is fired.
                    boolean fireChanges = false;

                    if (obj == angleSlider)
                    {	if (filter.getAngle() != angleSlider.getFloatValue())
                            fireChanges = true;

                        filter.setAngle(angleSlider.getFloatValue());
                    }
                    else if (obj == diameterSlider)
                    {	if (filter.getDiameter() != diameterSlider.getFloatValue())
                            fireChanges = true;

                        filter.setDiameter(diameterSlider.getFloatValue());
                    }

                    // The slider's own event is passed on, so downstream listeners see the slider
                    // as the source.
                    if (fireChanges)
                        fireChangeListener(e);

                    adjustingControls = false;
                }
                };

        public void updatePanel()
        {
            // Raising the flag first makes the listener ignore the change events that the two
            // setFloatValue calls below produce.
            adjustingControls = true;

            angleSlider.setFloatValue(filter.getAngle());
            diameterSlider.setFloatValue(filter.getDiameter());

            adjustingControls = false;
        }

        public SimplePanel()
        {	super(new GridBagLayout());

            angleSlider = new LocalizedFloatSlider(0f, 1f, ANGLE_TIP_KEY);
            diameterSlider = new LocalizedFloatSlider(0f, 1f, DIAMETER_TIP_KEY);

            angleSlider.addChangeListener(changeListener);
            diameterSlider.addChangeListener(changeListener);

            // Labels go in column 0, right-aligned and not stretched; sliders go in column 1 and
            // take all extra width. Row 0 holds the diameter controls and row 1 the angle
            // controls.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;

            LocalizedLabel diameterLabel = new LocalizedLabel(DIAMETER_LABEL_KEY);
            diameterLabel.setFont(com.t4l.editor.Editor.defaultFont);
            add(diameterLabel, c);
            c.gridy++;

            LocalizedLabel angleLabel = new LocalizedLabel(ANGLE_LABEL_KEY);
            angleLabel.setFont(com.t4l.editor.Editor.defaultFont);
            add(angleLabel, c);

            // Going back to row 0 puts each slider beside the label added for the same row above.
            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            add(diameterSlider, c);
            c.gridy++;
            add(angleSlider, c);
            c.gridy++;

            c.gridx = 0;
            // With weighty 1 this empty panel takes the spare height, pushing the rows to the top.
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
     * Accepts Swirl or any subclass of it. A null argument fails the instanceof test, and building
     * the message then throws NullPointerException from getName. The sliders keep their old
     * positions until updatePanel is called.
     */
    public void setImageFilter(ImageFilter filter)
    {	if (filter instanceof Swirl)
        this.filter = (Swirl) filter;
    else
        throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
    }
}
