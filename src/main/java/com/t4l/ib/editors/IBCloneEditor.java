/*
 * Shows size and softness sliders for the clone paint tool and keeps them in step with roaming
 * preferences. Moving a slider writes its value straight to the preference key defined on Clone,
 * with softness stored as a fraction of its 1 to 100 slider. Each call to getComponents or
 * updateComponents reads those preferences back into the sliders. The editor accepts an object
 * only while the canvas panel is in clone mode and the object is a VisualImage.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Clone;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.Brushes;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IBCloneEditor extends Editor {

    String SIZE = Strings.Get("IBCloneEditor.Size");
    String SOFTNESS = Strings.Get("IBCloneEditor.Softness"); 
        
    /**
     * Built during construction, and its constructor creates the size and softness sliders, so
     * those fields are set only once this initializer has run.
     */
    SimplePanel simplePanel = new SimplePanel();
        
    FloatSlider size;
    FloatSlider softness;
    
    private boolean adjustingControls = false;

    public IBCloneEditor(ApplicationFrame appFrame)
    {
    	// Passes clone mode as the only workspace mode for this editor.
    	super(appFrame, null, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.CLONE_MODE });
    }
    
    public UpdateModel createUpdateModel() { return null; }

    
    /**
     * Lays out three grid rows: an empty spacer panel in row 0, then a label beside its slider for
     * size and another for softness. Only the slider column takes extra width, through weightx 1
     * and horizontal fill.
     */
    class SimplePanel extends JPanel {
        public SimplePanel()
        {
            super(new GridBagLayout());

            size = new FloatSlider(1f, 200f);
            size.addChangeListener(new ChangeListener(){
                @Override
                public void stateChanged(ChangeEvent event) {
                    float v = size.getFloatValue();
                    PreferenceManager.roaming.setFloat(Clone.clone_size,v);
                }
            });
            softness = new FloatSlider(1f, 100f);
            softness.addChangeListener(new ChangeListener(){
                @Override
                public void stateChanged(ChangeEvent event) {
                    // Divides by 100 so the preference holds a fraction: a slider value of 40 is
                    // stored as 0.4, and updateSettings multiplies it back by 100 when reloading.
                    float v = softness.getFloatValue() / 100f;
                    PreferenceManager.roaming.setFloat(Clone.clone_softness,v);
                }
            });

            

            setOpaque(false);
            GridBagConstraints c = new GridBagConstraints();
            c.fill   = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weighty = 0.0; 
            c.gridwidth = 1;
            c.insets = normalInsets;
            c.anchor = GridBagConstraints.WEST;
            
            c.gridx = 0; c.weightx = 0;
            add(new JPanel(), c);
            c.gridy++; add(new JLabel(SIZE), c);
            c.gridx++; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1; add(size, c);
            
            // Resets the column, weight and fill that the previous slider changed, because the
            // same constraints object is reused for every cell.
            c.gridx = 0; c.weightx = 0; c.gridy++; c.fill = GridBagConstraints.NONE;
            add(new JLabel(SOFTNESS), c); 
            c.gridx++; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
            add(softness, c);
            
        }
    }
    
    public boolean acceptsSelection() 
    {
        return acceptsLeadingSelection();
    }
    
    public boolean acceptsObject(DocumentNode obj) 
    {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        // Without a canvas panel there is no mode to test, so nothing is accepted.
        if (vcp == null) return false;
        
        ScrollablePreview.WorkspaceMode mode = vcp.getMode();
        if (mode == ImageBlenderPreview.CLONE_MODE) 
            return obj instanceof VisualImage;
        
        return false;
    }
    
    /**
     * Copies the stored size and softness into the sliders, defaulting to 100 and to
     * Brushes.DEFAULT_SOFTNESS. Each read sits in its own try block, so a failure on one still
     * lets the other load, and the finally block clears adjustingControls whatever happens.
     */
    private void updateSettings()
    {
        try { 
            adjustingControls = true;
	    try {
                float sizeValue = PreferenceManager.roaming.getFloat(Clone.clone_size, 100);
                size.setFloatValue(sizeValue);
            } catch (Exception e) {
                
            }
            try {
                float softnessValue = PreferenceManager.roaming.getFloat(Clone.clone_softness, Brushes.DEFAULT_SOFTNESS);
                softness.setFloatValue(softnessValue * 100f);
            } catch (Exception e) {
                
            }
            
           
        } catch (Exception e) { 
        } finally {
            adjustingControls = false;
        }
    }

    public JComponent[][] getComponents()
    {
    	updateSettings();
        // One row holding one component, the slider panel.
        return new JComponent[][] {  { simplePanel  } };
    }
    
    public void updateComponents()
    {
    	updateSettings();
    }

}
