/*
 * Builds the Swing options panel for animated GIF export, covering palette choice, color count,
 * how many frames colors are gathered from, diffusion and looping. Every control is persisted in a
 * PreferenceManager under keys that begin with settingsName: load() copies stored values into the
 * controls and save() writes them back. Two listeners keep the slider label text and the enabled
 * states in step with the selected palette. Because load() calls setSelected, which fires no
 * action events, it invokes buttonListener itself at the end.
 */
package com.t4l.animation.export;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.SettingsPanel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the options panel for saving animated gifs.
 */
class GifAnimationPanel extends SettingsPanel {
    String settingsName;
    JRadioButton grays, basic, optimized;
    JSlider colorSlider = new BetterSlider(32, 256);
    JCheckBox diffusion;
    JRadioButton loopOnce, loopButton, loopForever;
    /**
     * The range tops out at 65535, the same number save() and load() use to mean "loop forever".
     */
    JSpinner loopCount = new JSpinner(new SpinnerNumberModel(1, 1, 65535, 1));
    JLabel colorLabel;
    /**
     * Reassigned in the constructor, first to the label/slider panel and then to the gather-colors
     * panel, so buttonListener's flow.setEnabled acts on the gather-colors panel.
     */
    JPanel flow;
    JComboBox comboBox;

    /**
     * This listener enables the color controls to match the selected palette
     * and refreshes the colorSliderLabel
     */
    ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
	    // Only the optimized and grays palettes take a color count, so the basic palette disables
	    // the label and the slider.
	    colorLabel.setEnabled(optimized.isSelected() || grays.isSelected());
	    colorSlider.setEnabled(optimized.isSelected() || grays.isSelected());
	    // The event is passed as null, which is harmless because stateChanged never reads it; the
	    // call is still needed because the label wording depends on whether grays is selected.
	    changeListener.stateChanged(null);
	    flow.setEnabled(optimized.isSelected());
        }
    };

    /**
     * This listener is for handling the change events updated colorSliderLabel
     * properly
     */
    ChangeListener changeListener = new ChangeListener() {
        // These hold the largest label size seen so far, so the label's preferred size only grows
        // and never shrinks when shorter text such as 32 replaces 256.
        int w = 0, h = 0;

        public void stateChanged(ChangeEvent e) {
	    if (grays.isSelected()) {
		colorLabel.setText(Strings.Get("GraysSliderLabel", colorSlider
				.getValue()));
	    } else {
		colorLabel.setText(Strings.Get("ColorsSliderLabel", colorSlider
				.getValue()));
	    }
	    w = Math.max(w, colorLabel.getWidth());
	    w = Math.max(w, colorLabel.getPreferredSize().width);
	    h = Math.max(h, colorLabel.getHeight());
	    h = Math.max(h, colorLabel.getPreferredSize().height);
	    // Before the label is laid out, getWidth() is 0 while the preferred size comes from the
	    // text, so w is 0 only if both are 0, and the override is then skipped.
	    if (w > 0)
	        colorLabel.setPreferredSize(new Dimension(w, h));
        }
    };

    PreferenceManager prefs;

    public GifAnimationPanel(PreferenceManager prefs) {
        this.prefs = prefs;
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        Insets defaultInsets = new Insets(2, 5, 2, 5);
        c.gridx = 0;
        c.gridy = 0;
        c.insets = defaultInsets;
        c.anchor = GridBagConstraints.WEST;

        // Place the radio buttons for Grays, Basic, and Optimized
        ButtonGroup group = new ButtonGroup();
        grays = new JRadioButton(Strings.Get("GrayscalePalette"), false);
        group.add(grays);
        c.gridy++;
        add(grays, c);

        basic = new JRadioButton(Strings.Get("BasicPalette"), false);
        group.add(basic);
        c.gridy++;
        add(basic, c);

        optimized = new JRadioButton(Strings.Get("OptimizedPalette"), true);
        group.add(optimized);
        c.gridy++;
        add(optimized, c);

        // This creates a panel for the label and slider.
        flow = new JPanel(new GridBagLayout());
        GridBagConstraints c2 = new GridBagConstraints();

        // Add the label and slider to the flow panel
        colorLabel = new JLabel(" ");
        colorSlider.setSnapToTicks(true);
        colorSlider.addChangeListener(changeListener);
        // This fires changeListener, which reads grays, so the radio buttons must already exist at
        // this point or a NullPointerException follows; the value 256 sizes the label for its
        // widest number.
        colorSlider.setValue(256); // so labels will be the max size possible
        c2.gridx = 0;
        c2.gridy = 0;
        c2.fill = GridBagConstraints.NONE;
        c2.anchor = GridBagConstraints.WEST;
        flow.add(colorLabel, c2);
        c2.gridx = 1;
        c2.gridy = 0;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        flow.add(colorSlider, c2);

        // Place the flow panel on the main panel
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        add(flow, c);

        c.fill = GridBagConstraints.NONE;
        c.gridy++;

        // Make the "Gather Colors" combobox
        flow = new JPanel(new FlowLayout()) {
            public void setEnabled(boolean b) {
                Component[] c = getComponents();
                for (int a = 0; a < c.length; a++) {
                    if (c[a] instanceof JComponent)
                    	((JComponent) c[a]).setEnabled(b);
                }
            }
        };
        String s = Strings.Get("GatherColors1") + " ";
        flow.add(new JLabel(s));
        comboBox = new JComboBox();
        comboBox.addItem(Strings.Get("GatherColorsSingle"));
        comboBox.addItem(Strings.Get("GatherColorsSecond"));
        comboBox.addItem(Strings.Get("GatherColorsThird"));
        comboBox.addItem(Strings.Get("GatherColorsFourth"));
        comboBox.addItem(Strings.Get("GatherColorsFifth"));
        comboBox.addItem(Strings.Get("GatherColorsTenth"));
        flow.add(comboBox);
        flow.add(new JLabel(Strings.Get("GatherColors2")));
        add(flow, c);

        // The Diffusion button
        c.gridy++;
        diffusion = new JCheckBox(Strings.Get("UseDiffusionCheckbox"), false);
        add(diffusion, c);

        // Looping buttons
        c.gridy++;
        add(new JSeparator(SwingConstants.HORIZONTAL), c);
        loopForever = new JRadioButton(Strings.Get("LoopForeverButton"));
        loopOnce = new JRadioButton(Strings.Get("LoopOnceButton"));
        loopButton = new JRadioButton(Strings.Get("Loop1") + " ");

        // Create a group of the radio buttons
        ButtonGroup bg = new ButtonGroup();
        bg.add(loopForever);
        bg.add(loopOnce);
        bg.add(loopButton);

        // Create panels for 2 rows of buttons
        JPanel loopFlow1 = new JPanel(new FlowLayout());
        JPanel loopFlow2 = new JPanel(new FlowLayout());
        c.gridy++;
        add(new JLabel(Strings.Get("LoopingOptions")), c);
        c.gridy++;
        add(loopFlow1, c);
        c.gridy++;
        add(loopFlow2, c);

        // Group the buttons in the 2 flow panels
        loopFlow1.add(loopOnce);
        loopFlow1.add(loopForever);
        loopFlow2.add(loopButton); // loop button
        loopFlow2.add(loopCount); // loop count
        loopFlow2.add(new JLabel(" " + Strings.Get("Loop2")));

        grays.addActionListener(buttonListener);
        basic.addActionListener(buttonListener);
        optimized.addActionListener(buttonListener);
        // Must be set before load(), which builds every preference key from this prefix.
        settingsName = "default";
        load();
    }


    /** @return null - this settings panel has no revert button */
    protected String getRevertText() {
        return null;
    }

    /** @return true */
    public boolean isDirty() {
        return true;
    }

    /**
     * Save the user settings.
     * 
     * @return true
     */
    public boolean save() {
        prefs.setBoolean(settingsName + ".gifAnimationExport.grays",
		grays.isSelected());
        prefs.setBoolean(settingsName + ".gifAnimationExport.basic",
		basic.isSelected());
        prefs.setBoolean(settingsName + ".gifAnimationExport.optimized",
		optimized.isSelected());
        
        prefs.setInt(settingsName + ".gifAnimationExport.colors",
		colorSlider.getValue());

        prefs.setBoolean(settingsName + ".gifAnimationExport.diffusion",
		diffusion.isSelected());

        // Looping is stored as one int: 1 for once, 65535 for forever, otherwise the spinner
        // value. A spinner value of 1 or 65535 therefore reloads as the once or forever button.
        if (loopButton.isSelected()) {
    		prefs.setInt(settingsName + ".gifAnimationExport.loop", 
    				((Number) loopCount.getValue()).intValue());
        } else if (loopOnce.isSelected()) {
    		prefs.setInt(settingsName + ".gifAnimationExport.loop", 1);
        } else if (loopForever.isSelected()) {
    		prefs.setInt(settingsName + ".gifAnimationExport.loop", 
    				65535);
        }
        // The combo index maps to a frame count: indices 0 through 4 map to 1 through 5, and index
        // 5 maps to 10. With no selection (index -1) the count stays 1.
        int frames = 1;
        if (comboBox.getSelectedIndex() == 0) frames = 1;
        if (comboBox.getSelectedIndex() == 1) frames = 2;
        if (comboBox.getSelectedIndex() == 2) frames = 3;
        if (comboBox.getSelectedIndex() == 3) frames = 4;
        if (comboBox.getSelectedIndex() == 4) frames = 5;
        if (comboBox.getSelectedIndex() == 5) frames = 10;
        prefs.setInt(settingsName + ".gifAnimationExport.colorFromFrames", 
		frames);
        return true;
    }

    /** Load the user settings. */
    public void load() {
        // The three buttons share a ButtonGroup, so setSelected(false) on the currently selected
        // member is ignored, and the last button set to true wins; the defaults select optimized.
        grays.setSelected(prefs.getBoolean(settingsName
				   + ".gifAnimationExport.grays", false));
        basic.setSelected(prefs.getBoolean(settingsName
				   + ".gifAnimationExport.basic", false));
        optimized.setSelected(prefs.getBoolean(settingsName
				   + ".gifAnimationExport.optimized", true));
        
        colorSlider.setValue(prefs.getInt(settingsName
			    + ".gifAnimationExport.colors", 256));
	
        diffusion.setSelected(prefs.getBoolean(settingsName
				   + ".gifAnimationExport.diffusion", false));

        // A missing key defaults to 65535, which selects loop forever.
        int i = prefs.getInt(settingsName + ".gifAnimationExport.loop", 65535);
	
        if (i == 1) {
            loopOnce.setSelected(true);	    
        } else if (i == 65535) {
            loopForever.setSelected(true);	    
        } else {
    		loopButton.setSelected(true);
    		// Any other stored count goes into the spinner, for example 3 selects loopButton and
    		// shows 3.
    		loopCount.setValue(new Integer(i));
        }
        int p = prefs.getInt(settingsName
		    + ".gifAnimationExport.colorFromFrames", 1);
        // This is the reverse of the mapping in save(); a stored count not in {1,2,3,4,5,10}, for
        // example 7, falls back to index 0.
        int c = 0;
        if (p == 1) c = 0;
        if (p == 2) c = 1;
        if (p == 3) c = 2;
        if (p == 4) c = 3;
        if (p == 5) c = 4;
        if (p == 10) c = 5;
        comboBox.setSelectedIndex(c);
        // setSelected above fires no action events, so this manual call brings the enabled states
        // and the slider label in line with the restored values.
        buttonListener.actionPerformed(null);
    }


	/**
	 * Set the name of the Preference object in our PreferenceManager that is 
	 * currently being represented by this panel.
	 * @param name
	 */
    public void setSettings(String name) {
		// The controls are reloaded from the new prefix, so any edits not yet saved under the old
		// name are lost.
		settingsName = name;
		load();
    }

    public String getSettings() {
		return settingsName;
    }
}
