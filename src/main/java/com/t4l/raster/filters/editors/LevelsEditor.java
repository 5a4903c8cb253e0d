/*
 * Builds the panel that edits a Levels filter. A channel combo box picks red, green, blue or all
 * colors, and the high, mid and low sliders read and write that channel's values. Moving high or
 * low pushes the other slider so that high never ends up below low. Switching channel reloads all
 * three sliders through updatePanel. The shared adjustingControls flag keeps the setter calls in
 * updatePanel and in the clamping code from re-entering the slider listener.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Levels;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LevelsEditor extends ImageFilterEditor {
    
    /**
     * These display strings are also the combo box items, and the handlers pick a channel by
     * comparing the selected item against them with equals.
     */
    String HIGH_LABEL = "High:";
    String MID_LABEL = "Mid:";
    String LOW_LABEL = "Low:";
    String CHANNEL_LABEL = "Channel:";
    String ALLCOLORS = "All Colors";
    String RED = "Red";
    String GREEN = "Green";
    String BLUE = "Blue";
    
    Levels filter;
    SimplePanel simplePanel;
    
    public LevelsEditor(Levels ilrc) {
        super(ilrc);
        filter = ilrc;
        simplePanel = new SimplePanel();    
    }
    
    
    boolean adjustingControls = false;
     class SimplePanel extends JPanel {
        JComboBox channelBox;
        FloatSlider highSlider;
        FloatSlider midSlider;
        FloatSlider lowSlider;
        /**
         * One listener serves all three sliders and dispatches on the event source, applying the
         * value to whichever channel is selected.
         */
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                if (adjustingControls) {
                    return;
                }
                adjustingControls = true;
                
                // Any item other than Red, Green or Blue, including "All Colors", maps to
                // MODE_ALL.
                String sel = (String)channelBox.getSelectedItem();
                int t = -1;
                if (sel.equals(RED)) {
                    t = Levels.MODE_RED;
                }
                else if (sel.equals(GREEN)) {
                    t = Levels.MODE_GREEN;
                } 
                else if (sel.equals(BLUE)) {
                    t = Levels.MODE_BLUE;
                }
                else {
                    t = Levels.MODE_ALL;
                }
                Object obj = ce.getSource();
                if (obj == highSlider) {
                    filter.setHigh(t, highSlider.getFloatValue());
                    
                    // Keeps high at or above low. Example: dragging high to 0.3 while low is 0.4
                    // sets low to 0.3 as well, and both are stored. Any event the low slider
                    // raises returns early because the flag is set.
                    if (highSlider.getFloatValue() <= lowSlider.getFloatValue()) {
                        lowSlider.setFloatValue(highSlider.getFloatValue());
                        filter.setLow(t, lowSlider.getFloatValue());
                    }
                    
                }
                else if (obj == midSlider) {
                    // Mid is not clamped against high or low.
                    filter.setMid(t, midSlider.getFloatValue());
                }
                else if (obj == lowSlider) {
                    filter.setLow(t, lowSlider.getFloatValue());
                    // Mirror of the high case: raising low past high drags high up to match.
                    if (highSlider.getFloatValue() <= lowSlider.getFloatValue()) {
                        highSlider.setFloatValue(lowSlider.getFloatValue());
                        filter.setHigh(t, highSlider.getFloatValue());
                    }
                }
                // Sends one notification per user move, even when clamping changed two values.
                fireChangeListener(ce);
                adjustingControls = false;
            }
        };
        
        /**
         * The flag matters here. Without it, setting high before low would run the slider
         * listener's clamping against the stale low value and could overwrite the stored low.
         */
        public void updatePanel() {
            adjustingControls = true;
            // The combo handler also calls this with the flag already true. The false set at the
            // end clears it before the handler's own reset runs.
            String sel = (String)channelBox.getSelectedItem();
            int t = -1;
            if (sel.equals(RED)) {
                t = Levels.MODE_RED;
            }
            else if (sel.equals(GREEN)) {
                t = Levels.MODE_GREEN;
            } 
            else if (sel.equals(BLUE)) {
                t = Levels.MODE_BLUE;
            }
            else {
                t = Levels.MODE_ALL;
            }
            
            highSlider.setFloatValue(filter.getHigh(t));
            midSlider.setFloatValue(filter.getMid(t));
            lowSlider.setFloatValue(filter.getLow(t));
            adjustingControls = false;
        }


        public SimplePanel() {
            super(new GridBagLayout());
            // Index 0, "All Colors", is the starting selection.
            String []list = {ALLCOLORS, RED, GREEN, BLUE};
            channelBox = new JComboBox(list);
            channelBox.setSelectedIndex(0);
            // A channel switch changes only which values are shown, not the filter, so no change
            // event is fired.
            channelBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (adjustingControls) {
                        return;
                    }
                    adjustingControls = true;
                    String sel = (String)channelBox.getSelectedItem();
                    int t = -1;
                    if (sel.equals(ALLCOLORS)) {
                        t = Levels.MODE_ALL;
                    }
                    else if (sel.equals(RED)) {
                        t = Levels.MODE_RED;
                    }
                    else if (sel.equals(GREEN)) {
                        t = Levels.MODE_GREEN;
                    } 
                    else if (sel.equals(BLUE)) {
                        t = Levels.MODE_BLUE;
                    }
                    // t stays -1 only for an item outside the list; updatePanel works out the mode
                    // again by itself.
                    if (t > -1) {
                        updatePanel();
                    }
                    adjustingControls = false;
                }            
            });
            // All three sliders span 0 to 1.
            highSlider = new FloatSlider(0, 1);
            highSlider.addChangeListener(changeListener);
            midSlider = new FloatSlider(0, 1);
            midSlider.addChangeListener(changeListener);
            lowSlider = new FloatSlider(0, 1);
            lowSlider.addChangeListener(changeListener);
            
            
            // Four rows of label and control. Labels sit in column 0, right-aligned and fixed
            // width, and controls sit in column 1, taking the extra width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            
            add(new JLabel(CHANNEL_LABEL), c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = c.BOTH;
            c.weightx = 1.0;
            add(channelBox, c);
            
            c.gridy++;
            c.gridx = 0;
            // The constraints are reset on each row, because the previous row left them set for
            // column 1.
            c.weighty = 0;
            c.weightx = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            add(new JLabel(HIGH_LABEL), c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = c.BOTH;
            c.weightx = 1.0;
            add(highSlider, c);
            
            c.gridy++;
            c.gridx = 0;
            c.weighty = 0;
            c.weightx = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            add(new JLabel(MID_LABEL), c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = c.BOTH;
            c.weightx = 1.0;
            add(midSlider, c);
            
            c.gridy++;
            c.gridx = 0;
            c.weighty = 0;
            c.weightx = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            add(new JLabel(LOW_LABEL), c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = c.BOTH;
            c.weightx = 1.0;
            add(lowSlider, c);
                        
            // Filler row whose weighty of 1 takes the spare height and keeps the rows at the top.
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER; //end row
            c.weighty = 1.0;
            
            add(new JPanel(), c);
        }
    }
    
    public JPanel getPanel() {
        return simplePanel;
    }
    
    public void updatePanel() {
        simplePanel.updatePanel();
    }
    
    /**
     * Swaps the filter reference only; call updatePanel afterwards to show the new filter's
     * values.
     */
    public void setImageFilter(ImageFilter filter) {
        if (filter instanceof Levels) {
            this.filter = (Levels)filter;
        }
        else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
