package com.t4l.prefs;

import java.util.Properties;

/**
 * Backend that reads and writes preferences as Properties. Callers should check canRead or
 * canWrite before load or save.
 */
public interface PreferenceStorageHandler{

    /**
     * Save properties to the preference storage.
     * 
     * @param prop The properties to save
     * @throws Exception if saving failed
     */
    void save(Properties prop) throws Exception;

    /**
     * Read properties from the preference storage.
     *
     * @return The properties loaded
     * @throws Exception If failed to load
     */
    Properties load() throws Exception;

    /**
     * Tells whether this handler can read preferences.
     *
     * @return true if loading may be tried
     */
    boolean canRead();

    /**
     * Tells whether this handler can write preferences.
     *
     * @return true if saving may be tried
     */
    boolean canWrite();

    /**
     * Tells whether this storage supports external resources.
     */
    boolean supportExternalResources();
}
