/*
 * Lets the user pick how large handles are drawn, storing the choice as a string in the roaming
 * preferences and turning it into a concrete small, medium or large size for other code. The
 * constructor fills a labeled combo box and watches both the stored key and UIPreference. That
 * lets checkForChange notify the static change listeners whenever the resolved mode differs from
 * the last one seen. getInt, getFloat and getObject pick one of three values by that resolved
 * mode, while load, isDirty and save compare the unresolved stored mode with the combo box.
 */
package com.t4l.prefs.general;

import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HandleSizePreference extends Preference
{
    public final static String PREFERENCE_KEY = "handleSize";

    /**
     * uiDefault means no explicit choice; getMode resolves it through UIPreference, so only the
     * other three reach callers.
     */
    public enum Mode {uiDefault, small, medium, large};

    static Strings strings = Strings.getDefaultStrings();

    JPanel panel;
    LocalizedComboBox comboBox = new LocalizedComboBox();
    JLabel label = new JLabel(strings.get("prefsHandleSize"));

    /**
     * Static, so all instances share one record of the last resolved mode; null means none has
     * been seen yet.
     */
    private static Mode lastMode = null;

    public HandleSizePreference()
    {
        super(strings.get("Preference.HandleSize"),
              PreferenceGroup.ACCESSIBILITY_GROUP);

        comboBox.setToolTipText(new LocalizedString.Basic("prefsHandleSizeTooltip"));

        panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        panel.add(label, c);

        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(comboBox, c);

        comboBox.addItem(new LocalizedString.Basic("HandleSizePreference.defaultLabel"));
        comboBox.addItem(new LocalizedString.Basic("HandleSizePreference.smallLabel"));
        comboBox.addItem(new LocalizedString.Basic("HandleSizePreference.mediumLabel"));
        comboBox.addItem(new LocalizedString.Basic("HandleSizePreference.largeLabel"));

        PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals(PREFERENCE_KEY))
                    checkForChange();
            }
        });

        // Gets this object and the method name to call when UIPreference changes, since switching
        // to or from touch screen can change the resolved handle size.
        UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<HandleSizePreference>(this, "checkForChange"));

        // Records the starting mode; on the first instance lastMode is still null, so the
        // listeners also fire.
        checkForChange();
    }

    private static void checkForChange() {
    	Mode currentMode = getMode();
    	// Listeners fire only when the resolved mode changes, e.g. small to medium, not when
    	// stored text changes to a value resolving the same.
    	if (lastMode == null || !lastMode.equals(currentMode))
    		fireChangeListeners();
    	lastMode = currentMode;
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }


    // change listeners

    protected static Vector<WeaklyReferencedChangeListener<?>> changeListeners = new Vector<WeaklyReferencedChangeListener<?>>();
    public static void addChangeListener(WeaklyReferencedChangeListener<?> l) {
		// Duplicates, as judged by equals, are ignored so a listener is notified once per change.
		if (changeListeners.contains(l))
			return;
		changeListeners.add(l);
	}
    public static void removeChangeListener(WeaklyReferencedChangeListener<?> l) {
		changeListeners.remove(l);
	}
    protected static void fireChangeListeners() {
    	for (ChangeListener l : changeListeners) {
    		// Each listener is called in its own try so one that throws does not stop the rest.
    		try {l.stateChanged(new ChangeEvent(HandleSizePreference.class));}
    		catch (Exception e) {e.printStackTrace();}
    	}
    }


    public static Mode getMode()
    {
        Mode mode = getExactMode();

        if (mode.equals(Mode.uiDefault)) {
            if (UIPreference.getMode() == UIPreference.Mode.touchScreen) {
                return Mode.medium;
            } else {
                return Mode.small;
            }
        } else {
            return mode;
        }
    }

    /**
     * Arrays are ordered small, medium, large and need at least three entries; e.g. with no stored
     * choice on a touch screen, {4, 8, 12} gives 8.
     */
    public static int getInt(int[] array) {
        Mode mode = getMode();
        switch(mode) {
            case small:
                return array[0];
            case medium:
                return array[1];
            case large:
                return array[2];
            default:
                throw new RuntimeException();
        }
    }

    public static Object getObject(Object[] array) {
        Mode mode = getMode();
        switch(mode) {
            case small:
                return array[0];
            case medium:
                return array[1];
            case large:
                return array[2];
            default:
                throw new RuntimeException();
        }
    }

    public static float getFloat(float[] array) {
        Mode mode = getMode();
        switch(mode) {
            case small:
                return array[0];
            case medium:
                return array[1];
            case large:
                return array[2];
            default:
                throw new RuntimeException();
        }
    }

    private static Mode getExactMode()
    {
        // Stored text is matched against the enum names; missing or unrecognized text falls back
        // to uiDefault.
        String s = PreferenceManager.roaming.getString(PREFERENCE_KEY, "uiDefault");
        if (s.equals(Mode.small.toString()))
        {
            return Mode.small;
        }
        else if (s.equals(Mode.medium.toString()))
        {
            return Mode.medium;
        }
        else if (s.equals(Mode.large.toString()))
        {
            return Mode.large;
        }
        else
            return Mode.uiDefault;
    }


    @Override
    public void load() throws Exception {
        // Show the current settings
        Mode mode = getExactMode();

        // Combo indexes follow the order items were added in the constructor: 0 default, 1 small,
        // 2 medium, 3 large.
        if (mode.equals(Mode.uiDefault))
        {
            comboBox.setSelectedIndex(0);
        }
        else if (mode.equals(Mode.small))
        {
            comboBox.setSelectedIndex(1);
        }
        else if (mode.equals(Mode.medium))
        {
            comboBox.setSelectedIndex(2);
        }
        else if (mode.equals(Mode.large))
        {
            comboBox.setSelectedIndex(3);
        }
    }

    public boolean isDirty()
    {
        // Both sides are unresolved, so picking Small while the stored value is uiDefault counts
        // as a change even though both resolve to small.
        Mode current = getExactMode();
        Mode displayed = getDisplayedMode();
        return !current.equals(displayed);
    }

    private Mode getDisplayedMode()
    {
        if (comboBox.getSelectedIndex() == 1)
            return Mode.small;
        else if (comboBox.getSelectedIndex() == 2)
            return Mode.medium;
        else if (comboBox.getSelectedIndex() == 3)
            return Mode.large;
        else
            return Mode.uiDefault;
    }

    /**
     * Save the settings.
     */
    public boolean save() throws Exception
    {
        Mode m = getDisplayedMode();

        // Writes the enum name, such as "medium", which getExactMode matches on the next read.
        PreferenceManager.roaming.setString(PREFERENCE_KEY, m.toString());

        return true;
    }

    /**
     * Update the locale.
     */
    @Override
    public void updatePreferenceLocale(Locale l)
    {
        strings.setLocale(l);
        // name is the inherited title, refreshed from the newly localized strings along with the
        // label and combo items.
        name = strings.get("Preference.HandleSize");
        label.setText(strings.get("prefsHandleSize"));
        comboBox.updateLocale(l);
    }
}
