/*
 * Builds a one-slider panel that edits a Mosaic filter's amount. Slider moves are written to the
 * filter and then reported through fireChangeListener. updatePanel copies the filter's amount back
 * into the slider while the adjustingControls flag makes the slider's own events return early, so
 * that copy is not written back or reported.
 */
package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Mosaic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MosaicEditor extends ImageFilterEditor {
    
    String AMOUNT_LABEL_KEY = "Mosaic.Amount";
    String AMOUNT_TIP_KEY = "Mosaic.AmountTip";
    
    Mosaic filter;
    SimplePanel simplePanel;
    
    public MosaicEditor(Mosaic ilrc) {
        super(ilrc);
        filter = ilrc;
        simplePanel = new SimplePanel();    
    }
        
    /**
     * True while a handler runs or updatePanel sets the slider, so the events raised then are
     * ignored.
     */
    boolean adjustingControls = false;
     class SimplePanel extends JPanel {
        LocalizedFloatSlider amountSlider;
        
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                if (adjustingControls) {
                    return;
                }
                adjustingControls = true;
                Object obj = ce.getSource();
                if (obj == amountSlider) {                
                    filter.setAmount(amountSlider.getFloatValue());
                }
                
                // Fires whatever the event source is; only amountSlider is registered with this
                // listener.
                fireChangeListener(ce);
                adjustingControls = false;
            }
        };
        
        public void updatePanel() {
            adjustingControls = true;
            amountSlider.setFloatValue(filter.getAmount());
            adjustingControls = false;
        }


        public SimplePanel() {
            super(new GridBagLayout());
            // The range stops at 0.9, so the user cannot set an amount above 0.9 from this panel.
            amountSlider = new LocalizedFloatSlider(0f, .9f, AMOUNT_TIP_KEY);
            amountSlider.addChangeListener(changeListener);
            
            // The label sits in column 0, right-aligned, and the slider in column 1, taking the
            // extra width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            LocalizedLabel localizedLabel = new LocalizedLabel(AMOUNT_LABEL_KEY);
            localizedLabel.setFont(Editor.defaultFont);
            add(localizedLabel, c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = c.BOTH;
            c.weightx = 1.0;
            add(amountSlider, c);
            
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER; //end row
            c.weighty = 1.0;
            
            // Filler row whose weighty of 1 keeps the slider row at the top.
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
      * Swaps the filter reference only; updatePanel has to run before the slider shows the new
      * amount.
      */
     public void setImageFilter(ImageFilter filter) {
        if (filter instanceof Mosaic) {
            this.filter = (Mosaic)filter;
        }
        else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
