package com.t4l.swing;

import java.util.Map;

import javax.swing.JPanel;

/**
 * Applications should extend this class and provide or read and save data from
 * the passed map.
 */
public abstract class Accessory extends JPanel {

    private static final long serialVersionUID = 1L;

    public Accessory() {
        setOpaque(false);
    }

    public abstract void read(Map<String, Object> values);

    public abstract void save(Map<String, Object> values);

    /**
     * Returns defaultValue for a null map or missing key; any other value is true only if its text
     * equals "true", ignoring case.
     */
    public static boolean getBoolean(Map<String, Object> values, String key, boolean defaultValue) {
        if (values == null) {
            return defaultValue;
        }
        Object value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.toString());
    }
}
