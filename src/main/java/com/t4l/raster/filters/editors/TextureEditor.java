/*
 * Builds the panel that edits a Texture filter: a combo box of six named textures, a 0-to-1 height
 * slider and an angle panel. Picking a texture name turns it into a bundled GIF resource URL,
 * which is set on the filter only when it differs from the current texture. Changes from the
 * slider or angle panel go straight into the filter and always notify listeners. The shared
 * adjustingControls flag blocks feedback between user events and updatePanel.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Texture;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides the GUI component for editing a Texture from the outside.
 *
 */
public class TextureEditor extends ImageFilterEditor {
    /**
     * These strings are shown to the user, and the texture names are also matched in the combo box
     * listener. Renaming one of them keeps the display and the lookup consistent.
     */
    String AMOUNT_LABEL         = "Height:";
    String TEXTURE_LABEL        = "Textures:";
    String CHOOSERBUTTONTEXT    = "Select...";
    String ANGLE_LABEL          = "Angle:";
    String BRICKS1              = "Bricks 1";
    String BRICKS2              = "Bricks 2";
    String BURLAP               = "Burlap";
    String METALSKID            = "Metal Skid";
    String STUCCO               = "Stucco";
    String WOODGRAIN            = "Woodgrain";

    Texture	filter;
    SimplePanel simplePanel;

    public TextureEditor(Texture filter) {
        super(filter);
        this.filter = filter;
        simplePanel = new SimplePanel();
    }

    boolean adjustingControls = false;

    class SimplePanel extends JPanel {
        JComboBox texturesBox;
        FloatSlider amountSlider;
        AnglePanel anglePanel;

        /**
         * Shared by amountSlider and anglePanel. Any event that gets past the guard is forwarded,
         * even when the written value equals the old one.
         */
        ChangeListener changeListener = new ChangeListener()
        {	public void stateChanged(ChangeEvent e)
            {	if (adjustingControls) return;
                adjustingControls = true;

                Object obj = e.getSource();

                if (obj == amountSlider)
                    filter.setAmount(amountSlider.getFloatValue());
                else if (obj == anglePanel)
                    filter.setAngle(anglePanel.getAngle());

                fireChangeListener(e);

                adjustingControls = false;
            }
        };

        public void updatePanel()
        {
            adjustingControls = true;

            // Only the height slider is refreshed here; the combo box and the angle panel keep
            // their current state.
            amountSlider.setFloatValue(filter.getAmount());

            adjustingControls = false;
        }

        public SimplePanel()
        {	super(new GridBagLayout());

            String[] textureList = {BRICKS1, BRICKS2, BURLAP, METALSKID, STUCCO, WOODGRAIN};
            texturesBox = new JComboBox(textureList);
            // The index is selected before the action listener is attached, so no event fires and
            // the filter's texture is not set during construction.
            texturesBox.setSelectedIndex(0);
            texturesBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (adjustingControls) return;
                    adjustingControls = true;
                    // The items are the six strings in textureList, so the cast always succeeds
                    // and one of the branches below matches.
                    String sel = (String)texturesBox.getSelectedItem();
                    URL url = null;
                    // Each path is resolved relative to the Texture class's package. getResource
                    // returns null if a file is missing, and the null check below then skips the
                    // update.
                    if (sel.equals(BRICKS1))
                        url = Texture.class.getResource("resources/textures/bricks1.gif");
                    else if (sel.equals(BRICKS2))
                        url = Texture.class.getResource("resources/textures/bricks2.gif");
                    else if (sel.equals(BURLAP))
                        url = Texture.class.getResource("resources/textures/burlap.gif");
                    else if (sel.equals(METALSKID))
                        url = Texture.class.getResource("resources/textures/metalskid.gif");
                    else if (sel.equals(STUCCO))
                        url = Texture.class.getResource("resources/textures/stucco.gif");
                    else if (sel.equals(WOODGRAIN))
                        url = Texture.class.getResource("resources/textures/woodgrain.gif");

                    // Choosing the entry that is already active gives an equal URL, so neither the
                    // setter nor the event runs.
                    if ((url != null) && (!url.equals(filter.getTexture()))) {
                        filter.setTexture(url);
                        // A new ChangeEvent is built with the combo box as its source, because
                        // listeners receive ChangeEvents and this handler has an ActionEvent.
                        fireChangeListener(new ChangeEvent(e.getSource()));
                    }
                    adjustingControls = false;
                }
            });

            amountSlider = new FloatSlider(0f, 1f);
            amountSlider.addChangeListener(changeListener);

            // Displacement editing and tick painting are turned off, so the panel shows only the
            // angle control.
            anglePanel = new AnglePanel(true);
            anglePanel.setEditingDisplacement(false);
            anglePanel.setPaintingTicks(false);

            anglePanel.addChangeListener(changeListener);

            // The layout has three rows, each with a right-aligned label in column 0 and a control
            // in column 1 that takes the extra width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.weightx = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;

            add(new JLabel(TEXTURE_LABEL), c);

            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(texturesBox, c);

            // The anchor, fill and weightx are reset at the start of each row, because the
            // previous row's control left them at WEST, BOTH and 1.
            c.gridy++;
            c.gridx = 0;
            c.weightx = 0;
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
            c.weightx = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;

            add(new JLabel(ANGLE_LABEL), c);

            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(anglePanel, c);

            c.gridy++;
            c.gridx = 0;
            // The empty panel with weighty 1 absorbs the spare height below the three rows.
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
     * Accepts Texture or any subclass of it, and throws IllegalArgumentException otherwise. A null
     * argument makes the message's getName call throw NullPointerException instead.
     */
    public void setImageFilter(ImageFilter	filter)
    {	if (filter instanceof Texture)
        this.filter = (Texture) filter;
    else
        throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
    }
}
