/*
 * Replacement for the Jazzy spell checker's SpellCheckListener (com.swabunga.spell.event): told
 * of each spelling error a SpellChecker finds; it may answer through the event.
 */
package com.swabunga.spell.event;

public interface SpellCheckListener {
    void spellingError(SpellCheckEvent event);
}
