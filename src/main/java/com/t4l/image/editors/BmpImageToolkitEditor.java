/*
 * Settings panel for a format with no options: it shows a localized description, a separator and a
 * blank filler, reports the "BMP" suffix, and returns an empty settings map; saving and restoring
 * do nothing. The constructor builds the layout and then calls updateLocale, so the description
 * text is filled in at once.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSeparator;

public class BmpImageToolkitEditor extends ImageToolkitEditor {

    /**
     * Chooses between the basic and the full description string in getDescription.
     */
    boolean basicText;

    public BmpImageToolkitEditor(boolean basicText) {

        this.basicText = basicText;

        setLayout(new GridBagLayout());

        Insets normalInsets = Editor.normalInsets;
        Insets separatorInsets = new Insets(5, 0, 15, 0);
        JSeparator s = new JSeparator(JSeparator.HORIZONTAL);

        GridBagConstraints gbc;
        gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = normalInsets;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;

        // Row 0 spans both columns and stretches horizontally; row 1 reuses the same constraints
        // with wider top and bottom insets for the separator.
        add(description, gbc);

        gbc.insets = separatorInsets;
        gbc.gridy = 1;

        add(s, gbc);

        // fluff
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridy++;
        // The filler takes all spare vertical space (weighty 1.0), so the rows above stay pinned
        // to the top.
        gbc.weighty = 1.0;
        JPanel fluff = new JPanel();
        add(fluff, gbc);
        fluff.setOpaque(false);

        updateLocale(null);
    }

    @Override
    public String getDescription() {
        String r = null;

        if (basicText) {
            r = Strings.Get("ImageToolkitEditor.BMPDescriptionBasic");
        } else {
            r = Strings.Get("ImageToolkitEditor.BMPDescription");
        }

        return r;
    }

    @Override
    public String getFileSuffix() {
        return "BMP";
    }

    @Override
    public void saveSettings() {
    }

    @Override
    public void restoreSavedSettings() {
    }

    @Override
    public Map getSettings() {
        // A new empty table on each call, so a caller can change it without affecting this editor.
        return new Hashtable();
    }

    @Override
    public void updateLocale(Locale l) {
        description.setText(getDescription());
    }

}
