/*
 * Declares a single no-argument callback, preferencesRequested, returning nothing.
 */
package com.t4l.prefs;

public interface PreferenceHandler {
    void preferencesRequested();
}
