/*
 * Builds the Swing panel that edits a LensFlare filter. Two sliders write the flare's scale and
 * length straight into the filter, and an angle dial moves the light through setLightAngle. The
 * shared adjustingControls flag makes listener callbacks return early in two cases: while
 * updatePanel copies filter values back into the controls, and while a handler is already running.
 * After each user edit, fireChangeListener notifies the editor's listeners. setImageFilter swaps
 * the filter without touching the controls, so updatePanel is what brings them in line.
 */
package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.LensFlare;
import com.t4l.swing.AnglePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LensFlareEditor extends ImageFilterEditor {
    
    /**
     * Keys for localized label and tooltip text. They are plain instance fields, not constants.
     */
    String DIAMETER_LABEL_KEY = "LensFlare.Diameter";
    String LENGTH_LABEL_KEY = "LensFlare.Length";
    String DIAMETER_TIP_KEY = "LensFlare.DiameterTip";
    String LENGTH_TIP_KEY = "LensFlare.LengthTip";
    String ANGLE_LABEL_KEY = "LensFlare.Angle";
    String ANGLE_TIP_KEY = "LensFlare.AngleTip";
    
    LensFlare filter;
    SimplePanel simplePanel;
    
    public LensFlareEditor(LensFlare ilrc) {
        super(ilrc);
        filter = ilrc;
        simplePanel = new SimplePanel();    
    }
        
    /**
     * Guard shared by every listener in the panel. It is true while code sets controls or a
     * handler is running, so any event this raises returns early instead of writing back to the
     * filter or firing a second notification.
     */
    boolean adjustingControls = false;
     class SimplePanel extends JPanel {
        LocalizedFloatSlider lengthSlider;
        LocalizedFloatSlider diameterSlider;
        AnglePanel anglePanel;
        LocalizedString angleTip;
        /**
         * One listener serves both sliders and dispatches on the event source. The diameter slider
         * maps to the filter's scale, not to a separate diameter property.
         */
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                if (adjustingControls) {
                    return;
                }
                adjustingControls = true;
                Object obj = ce.getSource();
                if (obj == lengthSlider) {
                    filter.setLength(lengthSlider.getFloatValue());
                }
                else if (obj == diameterSlider) {
                    filter.setScale(diameterSlider.getFloatValue());
                }
                // Fires after the filter has been updated, so listeners see the new value.
                fireChangeListener(ce);
                adjustingControls = false;
            }
        };
        
        public void updatePanel() {
            // The tip text is read again on each update rather than only once in the constructor.
            anglePanel.setToolTipText(angleTip.getLocalizedText());
            adjustingControls = true;
            lengthSlider.setFloatValue(filter.getLength());
            diameterSlider.setFloatValue(filter.getScale());

            // The angle is not stored; it is rebuilt from the light position. setLightAngle puts
            // the light where getLightAngle's atan2 returns the same angle, so the dial reads back
            // what was set, up to float rounding.
            anglePanel.setAngle(getLightAngle());
            adjustingControls = false;
        }


        public SimplePanel() {
            super(new GridBagLayout());
            angleTip = new LocalizedString.Basic(ANGLE_TIP_KEY);
            anglePanel = new AnglePanel();
            // Both sliders span 0 to 1.
            lengthSlider = new LocalizedFloatSlider(0, 1, LENGTH_TIP_KEY);
            diameterSlider = new LocalizedFloatSlider(0, 1, DIAMETER_TIP_KEY);
            
            anglePanel.setToolTipText(angleTip.getLocalizedText());
            // Turning the dial rewrites the light's X and Y through setLightAngle, then reports
            // the change with the dial as the event source.
            anglePanel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (adjustingControls) {
                        return;
                    }
                    adjustingControls = true;
                    setLightAngle(anglePanel.getAngle());
                    fireChangeListener(new ChangeEvent(anglePanel));
                    adjustingControls = false;
                }
            });
            lengthSlider.addChangeListener(changeListener);
            diameterSlider.addChangeListener(changeListener);
            
            // Layout: labels sit in column 0, right-aligned and fixed width, and sliders sit in
            // column 1, stretched to take all extra width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;

            LocalizedLabel diameterLabel = new LocalizedLabel(DIAMETER_LABEL_KEY);
            diameterLabel.setFont(Editor.defaultFont);
            add(diameterLabel, c);         
            c.gridy++;
            LocalizedLabel lengthLabel = new LocalizedLabel(LENGTH_LABEL_KEY);
            lengthLabel.setFont(Editor.defaultFont);
            add(lengthLabel, c);
                        
            // Back to row 0 for the second column, so each slider lines up with its label.
            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = c.BOTH;
            c.weightx = 1.0;
            add(diameterSlider, c); 
          
            c.gridy++;
            add(lengthSlider, c);
                  
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER; //end row
            c.weighty = 1.0;
            
            // Empty filler spanning the last row. Its weighty of 1 takes the spare height and
            // keeps the rows packed at the top.
            add(new JPanel(), c);
        }
    }
     
    /**
     * Angle of the light relative to the image center (0.5, 0.5), in the range 0 to 2pi, using the
     * same convention as setLightAngle: 0 is above the center, pi/2 is to its right.
     * For example, a light at (0.75, 0.75) gives 3pi/4.
     */
    private float getLightAngle() {
        float dx = filter.getLightX() - .5f;
        float dy = filter.getLightY() - .5f;
        // atan2 returns values from -pi to pi. With dx as the first argument and -dy as the
        // second, zero points toward smaller Y and pi/2 toward larger X.
        float a = (float)Math.atan2(dx, -dy);
        // Example: a light at (0.25, 0.5) gives atan2(-0.25, 0) = -pi/2, which becomes 3pi/2.
        if (a < 0) {
            a += pi2;
        }
        return a;
    }
    
     
    /**
     * One octant (pi/4) and a full turn (2pi); these bound the branches of setLightAngle.
     */
    float eight = (float)Math.PI/4f;
    float pi2 = 2* (float)Math.PI;
    // Places the light on a fixed offset from the center depending on the angle's octant
    private void setLightAngle(float angle) {
        
        // The -1 values never survive, because the final else catches every angle the other
        // branches miss.
        float nx = -1;
        float ny = -1;
        // The angle control gives -pi to pi; a negative angle is taken as its turn from 0 to 2pi.
        if (angle < 0) {
            angle += pi2;
        }
        // Angles below pi/4 land here. For example, angle 0 gives nx = 0.5, ny = 0.25.
        if (angle < eight) {
            ny = .25f;
            nx = .5f + (float)(Math.tan(angle) * ny);
        }
        else if (angle < Math.PI - eight) {
            // For example, angle pi/2 gives ny = 0.5 - 0.25 / tan(pi/2) = 0.5, so the light sits
            // at (0.75, 0.5).
            nx = .75f;
            ny = .5f - (float)(.25f / Math.tan(angle));
        }
        else if (angle < Math.PI + eight) {
            // Bottom side. Angle pi gives tan 0, so (0.5, 0.75); just past 3pi/4, tan is near -1,
            // so nx is near 0.75.
            ny = .75f;
            nx = .5f - (float)(Math.tan(angle) * .25f);
        }
        else if (angle < pi2 - eight) {
            // Left side. Angle 3pi/2 makes tan very large, so ny is near 0.5 and the light sits at
            // (0.25, 0.5).
            nx = .25f;
            ny = .5f + (float)(.25f / Math.tan(angle));            
        }
        else {
            // Top side again, for 7pi/4 up to 2pi. Here tan is negative, so at 7pi/4 nx = 0.5 -
            // 0.25 = 0.25: the top-left corner.
            ny = .25f;
            nx = .5f + (float)(Math.tan(angle) * ny);
        } 
        
        filter.setLightX(nx);
        filter.setLightY(ny);
    }
    
    /**
     * Returns the panel built in the constructor; it is the same instance on every call.
     */
    public JPanel getPanel() {
        return simplePanel;
    }
    
    public void updatePanel() {
        simplePanel.updatePanel();
    }
    
     /**
      * Only replaces the filter reference; the listeners read the field, so later edits go to the
      * new filter. The controls keep their old values until updatePanel is called.
      */
     public void setImageFilter(ImageFilter filter) {
        if (filter instanceof LensFlare) {
            this.filter = (LensFlare)filter;
        }
        else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
