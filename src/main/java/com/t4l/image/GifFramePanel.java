/*
 * Settings panel for GIF frame export. It holds three mutually exclusive palette radio buttons, a
 * color-count slider and a diffusion checkbox, and stores them in roaming preferences under keys
 * that begin with settingsName. The constructor builds the controls and calls load. setSettings
 * switches the key prefix and loads again. load copies stored values into the controls, then runs
 * buttonListener, which sets which controls are enabled and has changeListener refresh the label
 * text. save writes each control back under the same keys.
 */
package com.t4l.image;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SettingsPanel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GifFramePanel extends SettingsPanel
{
    String settingsName;
    JRadioButton grays;
    JRadioButton basic;
    JRadioButton optimized;
    FloatSlider colorSlider = new FloatSlider(4f, 256f);
    JCheckBox diffusion;
    JLabel colorLabel;
    JPanel flow;
    
    public GifFramePanel()
    {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        Insets defaultInsets = new Insets(2, 5, 2, 5);
        c.gridx = 0;
        c.gridy = 0;
        c.insets = defaultInsets;
        c.anchor = GridBagConstraints.WEST;
        
        ButtonGroup group = new ButtonGroup();
        
        grays = new JRadioButton("Grayscale Palette", false);
        group.add(grays);
        c.gridy++;
        add(grays, c);
        
        basic = new JRadioButton("Basic Palette", false);
        group.add(basic);
        c.gridy++;
        add(basic, c);
        
        optimized = new JRadioButton("Optimized Palette", true);
        group.add(optimized);
        c.gridy++;
        add(optimized, c);
        
        flow = new JPanel(new FlowLayout());
        colorLabel = new JLabel(" ");
        // With minor ticks of 4 and snapping turned on, the slider moves in steps of 4 within the
        // 4 to 256 range given at construction.
        colorSlider.setMinorTickSpacing(4);
        colorSlider.setSnapToTicks(true);
        // Field initializers run before the constructor body, so changeListener already exists
        // here. It is registered before setValue so that a change event from that call can set the
        // label text.
        colorSlider.addChangeListener(changeListener);
        colorSlider.setValue(256);
        flow.add(colorLabel);
        flow.add(colorSlider);
        c.gridy++;
        add(flow, c);
        
        c.gridy++;
        diffusion = new JCheckBox("Use Diffusion", false);
        add(diffusion, c);
        
        grays.addActionListener(buttonListener);
        basic.addActionListener(buttonListener);
        optimized.addActionListener(buttonListener);
        
        // Until setSettings is called, settingsName is null, so the keys read here begin with the
        // text "null".
        load();
    }
    
    /**
     * The label and slider are enabled for the grayscale and optimized palettes; the basic palette
     * in GifImageToolkit.exportGif ignores the color count. stateChanged is called directly so the
     * label switches between "Grays" and "Colors" as the palette changes.
     */
    ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            colorLabel.setEnabled(optimized.isSelected() || grays.isSelected());
            colorSlider.setEnabled(optimized.isSelected() || grays.isSelected());
            changeListener.stateChanged(null);
            flow.setEnabled(optimized.isSelected());
        }
    };
    
    /**
     * w and h keep the largest label size seen so far, so the label never shrinks and the slider
     * does not shift when the text gets shorter, as from "Colors: (256) " to "Colors: (4) ".
     */
    ChangeListener changeListener = new ChangeListener() {
        int w = 0;
        int h = 0;
        public void stateChanged(ChangeEvent e)
        {
            if (grays.isSelected())
            {
                colorLabel.setText("Grays: (" + colorSlider.getValue() + ") ");
            }
            else
            {
                colorLabel.setText("Colors: (" + colorSlider.getValue() + ") ");
            }
            
            w = Math.max(w, colorLabel.getWidth());
            w = Math.max(w, colorLabel.getPreferredSize().width);
            h = Math.max(h, colorLabel.getHeight());
            h = Math.max(h, colorLabel.getPreferredSize().height);
            // The preferred size is fixed only after a non-zero width has been measured.
            if (w > 0)
            {
                colorLabel.setPreferredSize(new Dimension(w, h));
            }
        }
    };
    
    public boolean isDirty()
    {
        // Because this always returns true, a caller that checks it will save on every request.
        return true;
    }
    
    public boolean save()
    {
        PreferenceManager.roaming.setBoolean(settingsName + ".gifFrameExport.grays", grays.isSelected());
        PreferenceManager.roaming.setBoolean(settingsName + ".gifFrameExport.basic", basic.isSelected());
        PreferenceManager.roaming.setBoolean(settingsName + ".gifFrameExport.optimized", optimized.isSelected());
        PreferenceManager.roaming.setInt(settingsName + ".gifFrameExport.colors", colorSlider.getValue());
        PreferenceManager.roaming.setBoolean(settingsName + ".gifFrameExport.diffusion", diffusion.isSelected());
        return true;
    }
    
    public void load()
    {
        // Defaults of false, false, true select the optimized palette when nothing has been stored
        // yet.
        grays.setSelected(PreferenceManager.roaming.getBoolean(settingsName + ".gifFrameExport.grays", false));
        basic.setSelected(PreferenceManager.roaming.getBoolean(settingsName + ".gifFrameExport.basic", false));
        optimized.setSelected(PreferenceManager.roaming.getBoolean(settingsName + ".gifFrameExport.optimized", true));
        colorSlider.setValue(PreferenceManager.roaming.getInt(settingsName + ".gifFrameExport.colors", 256));
        diffusion.setSelected(PreferenceManager.roaming.getBoolean(settingsName + ".gifFrameExport.diffusion", false));
        
        // The event is passed as null because the listener never reads it. This syncs the enabled
        // state and the label after the values were set in code.
        buttonListener.actionPerformed(null);
    }
    
    public void setSettings(String name)
    {
        // Any unsaved values in the controls are replaced by the stored values under the new
        // prefix.
        settingsName = name;
        load();
    }
    
    public String getSettings()
    {
        return settingsName;
    }
}
