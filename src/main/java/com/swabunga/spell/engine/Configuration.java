package com.swabunga.spell.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the Jazzy spell checker's Configuration: the named settings of the spell check,
 * shared by every checker. Boolean settings are false and integer settings 0 until set, except
 * SPELL_THRESHOLD, the largest cost (see SpellDictionaryASpell) a suggestion may have, which
 * starts at two edits.
 */
public class Configuration {
    /**
     * One instance is shared by every caller of getConfiguration, which is why every accessor is
     * synchronized.
     */
    private static final Configuration SHARED = new Configuration();

    private final Map<String, Object> values = new HashMap<String, Object>();

    private Configuration() {
        // 2 * 100 = 200: two letters put in, taken out or changed.
        values.put("SPELL_THRESHOLD", Integer.valueOf(2 * SpellDictionaryASpell.COST_EDIT));
    }

    public static Configuration getConfiguration() {
        return SHARED;
    }

    public synchronized boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public synchronized void setBoolean(String key, boolean value) {
        values.put(key, Boolean.valueOf(value));
    }

    public synchronized int getInteger(String key) {
        Object o = values.get(key);
        // A key never set, or set only with setBoolean, reads as 0.
        return o instanceof Integer ? ((Integer) o).intValue() : 0;
    }

    public synchronized void setInteger(String key, int value) {
        values.put(key, Integer.valueOf(value));
    }
}
