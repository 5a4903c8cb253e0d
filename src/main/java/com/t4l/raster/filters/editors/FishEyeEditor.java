/*
 * Builds a panel of two sliders that edit a FishEye filter's diameter and curvature, each ranging
 * from 0 to 1, and passes real value changes on to the editor's listeners. The slider listener
 * writes values into the filter and fires only when a value differs. updatePanel pushes filter
 * values back into the sliders with adjustingControls set, so that push neither writes back into
 * the filter nor fires.
 */
package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.FishEye;
import com.t4l.raster.filters.ImageFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FishEyeEditor extends ImageFilterEditor {
    String DIAMETER_LABEL_KEY = "FishEye.Diameter";
    String AMOUNT_LABEL_KEY = "FishEye.Amount";
    String DIAMETER_TIP_KEY = "FishEye.DiameterTip";
    String AMOUNT_TIP_KEY = "FishEye.AmountTip";

    FishEye filter;
    SimplePanel simplePanel;

    public FishEyeEditor(FishEye filter) {
        super(filter);
        this.filter = filter;

        simplePanel = new SimplePanel();

    }

    /**
     * Shared by the slider listener and updatePanel; while true, slider events are ignored.
     */
    boolean adjustingControls = false;

    class SimplePanel extends JPanel {
        LocalizedFloatSlider diameterSlider;
        LocalizedFloatSlider curvatureSlider;

        /**
         * The event is forwarded only when the new value differs from the filter's, e.g. dragging
         * diameter from 0.5 to 0.6 fires, while an event that leaves it at 0.5 does not; the
         * setter runs either way.
         */
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (adjustingControls)
                    return;
                adjustingControls = true;
                Object obj = e.getSource();
                boolean fireChanges = false;
                if (obj == curvatureSlider) {
                    if (filter.getCurvature() != curvatureSlider.getFloatValue())
                        fireChanges = true;
                    filter.setCurvature(curvatureSlider.getFloatValue());
                } else if (obj == diameterSlider) {
                    if (filter.getDiameter() != diameterSlider.getFloatValue())
                        fireChanges = true;
                    filter.setDiameter(diameterSlider.getFloatValue());
                }
                if (fireChanges == true)
                    fireChangeListener(e);

                adjustingControls = false;

            }

        };

        public void updatePanel() {
            adjustingControls = true;
            curvatureSlider.setFloatValue(filter.getCurvature());
            diameterSlider.setFloatValue(filter.getDiameter());
            adjustingControls = false;
        }

        public SimplePanel() {
            super(new GridBagLayout());

            curvatureSlider = new LocalizedFloatSlider(0f, 1f, AMOUNT_TIP_KEY);
            diameterSlider = new LocalizedFloatSlider(0f, 1f, DIAMETER_TIP_KEY);

            curvatureSlider.addChangeListener(changeListener);
            diameterSlider.addChangeListener(changeListener);

            // Column 0 holds right-aligned labels and column 1 the sliders that take spare width;
            // the amount label sits beside the curvature slider.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = ImageFilterEditor.normalInsets;

            LocalizedLabel diameterLabel = new LocalizedLabel(DIAMETER_LABEL_KEY);
            diameterLabel.setFont(Editor.defaultFont);
            add(diameterLabel, c);
            c.gridy++;
            LocalizedLabel amountLabel = new LocalizedLabel(AMOUNT_LABEL_KEY);
            amountLabel.setFont(Editor.defaultFont);
            add(amountLabel, c);
            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(diameterSlider, c);
            c.gridy++;
            add(curvatureSlider, c);
            c.gridy++;
            // An empty panel spanning the last row takes all extra height, keeping the controls at
            // the top.
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weighty = 1;
            add(new JPanel(), c);
        }

    }

    @Override
    public JPanel getPanel() {
        return simplePanel;
    }

    @Override
    public void updatePanel() {
        simplePanel.updatePanel();
    }

    /**
     * Accepts only a FishEye; since the slider listener reads the outer filter field, later slider
     * changes go to the new filter.
     */
    @Override
    public void setImageFilter(ImageFilter filter) {
        if (filter instanceof FishEye)
            this.filter = (FishEye) filter;
        else
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
    }

}
/*
 * END FILE: FishEyeEditor.java
 */

// [eof]
