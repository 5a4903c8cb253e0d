/*
 * Lays out the components of a fixed array of PreferenceOption objects in a single column and
 * forwards dirty checks, loading, saving and locale changes to each option in array order. The
 * panel is built inside the constructor, so the options array must be set first and must not be
 * null. The preference's display name is looked up from its key and looked up again on every
 * locale change.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JPanel;

public abstract class BasicPreference extends Preference {
    private static Strings strings = Strings.getDefaultStrings();

    private final String preferenceNameKey;
    private final PreferenceOption[] options;
    private JPanel panel;
    private final int priority;

    public BasicPreference(String preferenceNameKey, PreferenceOption[] options,
            PreferenceGroup group, int priority) {
        super (strings.get(preferenceNameKey), group);
        this.preferenceNameKey = preferenceNameKey;
        this.options = options;
        this.priority = priority;
        buildPanel();
    }

    public BasicPreference(String preferenceNameKey, PreferenceOption[] options, PreferenceGroup group) {
        // Callers that do not give a priority get Preference.MED_PRIORITY.
        this(preferenceNameKey, options, group, Preference.MED_PRIORITY);
    }

    public int getPriority() {
        return priority;
    }

    private void buildPanel() {
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.LINE_START;

        // REMAINDER makes each option component fill its row by itself, so options stack one per
        // row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(3, 3, 3, 0);

        for (int i = 0; i < options.length; i++) {
            panel.add(options[i].getComponent(), c);
            c.gridy++;
        }
        c.weightx = 1;
        // The filler goes in column 1 on the row after the last option, with weight 1 both ways,
        // so it takes the spare space and keeps the options top-left.
        c.gridx++;

        c.insets = new Insets(0, 3, 0, 0);

        c.weighty = 1;
        c.weightx = 1;

        panel.add(new JPanel(), c);
    }

    public boolean isDirty() {
        // Stops at the first dirty option. An empty array reports not dirty.
        for (int i = 0; i < options.length; i++) {
            if (options[i].isDirty())
                return true;
        }
        return false;
    }

    public void load() {
        for (int i = 0; i < options.length; i++) {
            options[i].load();
        }
    }

    public boolean save() {
        boolean saved = true;
        for (int i = 0; i < options.length; i++) {
            // The option's save is called before the && check, so every option is still saved
            // after an earlier one fails. The result is false if any option returned false, and
            // true for an empty array.
            saved = options[i].save() && saved;
        }
        return saved;
    }

    public JPanel getPanel() {
        return panel;
    }

    public void updatePreferenceLocale(Locale l) {
        strings.setLocale(l);
        // The name must be looked up again after setLocale because the superclass only holds the
        // resolved string.
        this.name = strings.get(preferenceNameKey);
        for (int i = 0; i < options.length; i++) {
            options[i].updatePreferenceLocale(l);
        }
    }
}
