/*
 * Implements an AttributedCharacterIterator over zero characters that still carries one attribute
 * map. Every navigation method returns DONE, and every index, bound and run boundary is 0.
 * Attribute queries read the map. The public constructor copies the map it is given; the protected
 * one can share it when the caller passes false. clone builds a new instance with its own copy of
 * the map.
 */
package com.t4l.text;

import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EmptyAttributedCharacterIterator implements AttributedCharacterIterator, Serializable {

    /**
     * These attributes apply to the whole empty text. When built with doClone false this is the
     * caller's own map, so the caller's later changes to it show through here.
     */
    Map<Attribute, Object> attributes;

    public EmptyAttributedCharacterIterator(
            Map<Attribute, Object> as) {
        this(as, true);
    }

    protected EmptyAttributedCharacterIterator(
            Map<Attribute, Object> as, boolean doClone) {
        if (doClone) {
            attributes = new HashMap<Attribute, Object>();
            attributes.putAll(as);
        } else {
            attributes = as;
        }
    }

    @Override
    public Object clone() {
        return new EmptyAttributedCharacterIterator(attributes, true);
    }

    @Override
    public char current() {
        return CharacterIterator.DONE;
    }

    @Override
    public char first() {
        return CharacterIterator.DONE;
    }

    @Override
    public int getBeginIndex() {
        return 0;
    }

    @Override
    public int getEndIndex() {
        return 0;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public char last() {
        return CharacterIterator.DONE;
    }

    @Override
    public char next() {
        return CharacterIterator.DONE;
    }

    @Override
    public char previous() {
        return CharacterIterator.DONE;
    }

    @Override
    public char setIndex(int position) {
        // Begin and end index are both 0, so 0 is the only legal position, and at the end index
        // CharacterIterator requires DONE to be returned.
        if (position != 0) {
            throw new IllegalArgumentException("Invalid index: " + position);
        }
        return CharacterIterator.DONE;
    }

    @Override
    public Set<Attribute> getAllAttributeKeys() {
        // This is a live key view of the internal map, unlike getAttributes, which hands back a
        // fresh copy.
        return attributes.keySet();
    }

    @Override
    public Object getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    @Override
    public Map<Attribute, Object> getAttributes() {
        Map<Attribute, Object> map = new HashMap<Attribute, Object>();
        map.putAll(attributes);
        return map;
    }

    /**
     * The single empty run both starts and ends at 0, whichever attributes are asked about.
     */
    @Override
    public int getRunLimit() {
        return 0;
    }

    @Override
    public int getRunLimit(Attribute attribute) {
        return 0;
    }

    @Override
    public int getRunLimit(Set<? extends Attribute> attributes) {
        return 0;
    }

    @Override
    public int getRunStart() {
        return 0;
    }

    @Override
    public int getRunStart(Attribute attribute) {
        return 0;
    }

    @Override
    public int getRunStart(Set<? extends Attribute> attributes) {
        return 0;
    }

    private static final long serialVersionUID = 1L;

}
