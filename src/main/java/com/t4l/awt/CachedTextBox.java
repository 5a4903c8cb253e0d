/*
 * Caches the line layouts that TextBox builds, keeping one stored result and the keys that
 * describe it, so repeated layout requests with the same render context, width, line limit,
 * selection and writing-lines flag skip TextBox.createLayouts. getLayouts builds a TextKey for
 * each request, returns a copy of the stored layouts on a match, and otherwise lays the text out
 * again and records both the requested key and a key holding the height actually used. Setters
 * that change how text is laid out or shown call clearCache before delegating. Justification is
 * applied to each returned copy rather than to the stored array. The cache fields and the caching
 * flag are read and written under lock.
 */
package com.t4l.awt;

import com.t4l.text.AttributeSetSource;

import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.text.AttributedString;

public abstract class CachedTextBox extends TextBox {

    /**
     * Guards isCaching, the stored layouts, both keys and cachedDrawnString inside clearCache, the
     * caching accessors and getLayouts.
     */
    protected Object lock = new Object();
    private boolean isCaching = true;

    /**
     * Clears the cache only when the flag actually changes, so setting the current value again
     * keeps stored layouts.
     */
    public void setAntialias(boolean antialias) {
        if (this.isAntialiasOn() != antialias) {
            super.setAntialias(antialias);
            clearCache();
        }
    }

    public void setFractionalMetrics(boolean fractionalMetrics) {
        if (this.isFractionalMetricsOn() != fractionalMetrics) {
            super.setFractionalMetrics(fractionalMetrics);
            clearCache();
        }
    }

    public void setCachingEnabled(boolean enabled) {
        synchronized (this.lock) {
            this.isCaching = enabled;
        }
    }

    public boolean isCachingEnabled() {
        synchronized (this.lock) {
            return isCaching;
        }
    }

    @Override
    public void setJustification(float newJustification) {
        // While the box is locked, justification changes are ignored entirely.
        if (locked) return;

        // The cache is cleared only when the value changes to one above 0.0001; getLayouts skips
        // justify at or below that threshold.
        if (newJustification != this.justification && newJustification > 0.0001) clearCache();
        super.setJustification(newJustification);
    }

    /**
     * Key of the last request that missed; an exact match against it is always a hit.
     */
    private TextKey lastRequestKey = null;
    /**
     * Same as the request key but with maxHeight replaced by the height the built layouts occupy.
     */
    private TextKey lastResultKey = null;
    /**
     * Unjustified output of createLayouts, shared by every hit and never handed out directly.
     */
    private TextLine[] cachedLayouts = null;

    /**
     * The keys are left in place; getLayouts treats a null layout array as a miss regardless of
     * them.
     */
    protected void clearCache() {
        synchronized (this.lock) {
            this.cachedLayouts = null;
            this.cachedDrawnString = null;
        }
    }

    long lifespan = 10000;

    public TextLine[] getLayouts(AttributeSetSource source, FontRenderContext frc, AttributedString attrString, float width, int maxLineCount, float maxHeight,
            TextBox.SelectionBehavior includeSelection) {

        // Selection endpoints are copied first so hidden selection can be encoded as -1 without
        // touching the fields.
        int s1 = this.selection1, s2 = this.selection2;
        if (this.editingMode == false || includeSelection == TextBox.SelectionBehavior.HIDE) {
            //selection was hidden if we were told to hide it or if we were not actually being edited
            s1 = s2 = -1;
        }

        String text = "";

        synchronized (this.lock) {
            // When caching is off, the final branch below lays out on every call and stores
            // nothing.
            if ((this.isCaching)) {
                frc = filterFRC(frc);
                TextKey key = new TextKey(
                        frc,
                        width,
                        maxLineCount,
                        maxHeight,
                        s1, s2,
                        text, isShowingWritingLines());


                // A hit needs either the exact request key or a stored result key that fits inside
                // the new request, whose height allowance must not exceed the one the layouts were
                // built with, for example a result 35 high built for 40 reused for a request of 38.
                if (this.cachedLayouts != null && this.lastResultKey != null &&
                        ((this.lastResultKey.subsetOf(
                        key, includeSelection == TextBox.SelectionBehavior.IGNORE) &&
                        key.maxHeight <= this.lastRequestKey.maxHeight) ||
                        this.lastRequestKey.equals(key))) {
                    // Hits return a fresh array so justify or the caller can change entries
                    // without altering the cached array.
                    TextLine[] layouts = copyLayouts(this.cachedLayouts);
                    if (this.justification > 0.0001) {
                        layouts = justify(layouts, this.justification, width);
                    }
                    return layouts;
                }
                // Miss: the unjustified result becomes the new cache entry before a copy is
                // justified and returned.
                TextLine[] layouts = TextBox.createLayouts(source, frc, attrString, width, maxLineCount, maxHeight, s1, s2, isShowingWritingLines());
                this.cachedLayouts = layouts;
                this.lastRequestKey = key;
                // The result key records the height the layouts actually used, not the requested
                // maximum, so a later request with a smaller allowance that still fits can reuse them.
                this.lastResultKey = new TextKey(
                        frc,
                        width,
                        maxLineCount,
                        getHeight(layouts),
                        s1, s2,
                        text, isShowingWritingLines());

                layouts = copyLayouts(layouts);
                if (this.justification > 0.0001) {
                    layouts = justify(layouts, this.justification, width);
                }
                return layouts;

            }
            TextLine[] layouts = TextBox.createLayouts(source, frc, attrString, width, maxLineCount, maxHeight, s1, s2, isShowingWritingLines());
            if (this.justification > 0.0001) {
                layouts = justify(layouts, this.justification, width);
            }
            return layouts;
        }
    }

    AttributedString cachedDrawnString = null;

    /**
     * AttributedString does not override equals, so this is a reference check: only the same
     * instance passed again returns the cached prepared string.
     */
    protected AttributedString prepForDrawing(AttributedString string) {
        if (this.cachedDrawnString != null && this.cachedDrawnString.equals(string)) return this.cachedDrawnString;
        AttributedString returned = new AttributedString(string.getIterator());
        cachedDrawnString = super.prepForDrawing(string);
        return cachedDrawnString;
    }

    private DetailedTextLayout[] copyLayouts(DetailedTextLayout[] layouts) {
        DetailedTextLayout[] copy = new DetailedTextLayout[layouts.length];
        System.arraycopy(layouts, 0, copy, 0, layouts.length);
        return copy;
    }

    /**
     * Shallow copy: the TextLine objects are shared, only the array is new.
     */
    private TextLine[] copyLayouts(TextLine[] layouts) {
        TextLine[] copy = new TextLine[layouts.length];
        System.arraycopy(layouts, 0, copy, 0, layouts.length);
        return copy;
    }

    /**
     * Toggling editing mode can show or hide the selection in getLayouts, so the cache is cleared;
     * an unchanged mode returns false without delegating.
     */
    public boolean setEditing(boolean editing) {
        if (this.editingMode == editing) return false;
        clearCache();
        return super.setEditing(editing);
    }

    /**
     * Sets the selection points between two points.
     *
     * @param selection1
     * @param selection2
     * @return whether the method did anything
     */
    public boolean setSelection(int selection1, int selection2) {
        // The cache survives only when both the old and the new selection are empty (selection2 of
        // -1 or equal endpoints); for example moving a caret from (3,3) to (5,5) keeps it, but
        // (3,3) to (3,7) clears it.
        boolean needsToCache = true;
        if ((this.selection2 == -1 || this.selection1 == this.selection2) && (selection2 == -1 || selection1 == selection2)) {
            needsToCache = false;
        }
        if (needsToCache) {
            clearCache();
        }
        return super.setSelection(selection1, selection2);
    }

    /**
     * Describes one layout request or result; equals and subsetOf decide cache hits in getLayouts.
     */
    class TextKey {

        final FontRenderContext fontRenderContext;
        final float width;
        final int maxLineCount;
        final float maxHeight;
        final int selection1, selection2;
        final String text;
        final boolean writingLines;

        public String toString() {
            return "key[" + width + ", " + maxLineCount + ", " + maxHeight + ", " +
                    selection1 + ", " + selection2 + ", \"" + text + "\", " + fontRenderContext +
                    ", writingLines = " + writingLines+ "]";
        }

        public TextKey(FontRenderContext frc, float width, int maxLineCount, float maxHeight, int selection1, int selection2, String text, boolean writingLines) {
            this.fontRenderContext = frc;
            this.width = width;
            this.maxLineCount = maxLineCount;
            this.maxHeight = maxHeight;
            this.selection1 = selection1;
            this.text = text;
            this.selection2 = selection2;
            this.writingLines = writingLines;
        }

        public int hashCode() {
            // Consistent with equals because equal keys always share width and maxHeight.
            return (int) (this.width * this.maxHeight);
        }

        public boolean equals(Object obj) {

            if (!(obj instanceof TextKey)) return false;
            if (obj == this) return true;

            TextKey key = (TextKey) obj;
            // Equality is subsetOf with selection considered, plus an identical height allowance.
            if (!this.subsetOf(key, false)) return false;
            if (key.maxHeight != this.maxHeight) return false;
            if (this.writingLines != key.writingLines) return false;

            return true;
        }

        /**
         * Returns true if this key would produce drawing commands identical to
         * those of the passed-in key. If true, then this key should be
         * re-issued.
         *
         * @param key
         * @return whether the drawing would be similar
         */
        public boolean subsetOf(TextKey key, boolean ignoreSelection) {
            // Selection stops mattering when the caller asks to ignore it or when neither key has
            // a selection.
            boolean selectionUnimportant = ignoreSelection;
            if (this.selection2 == -1 && key.selection2 == -1) selectionUnimportant = true;
            if (!selectionUnimportant && (this.selection1 != key.selection1 || this.selection2 != key.selection2)) return false;
            // This key's height must not exceed the other's, so a result built within a smaller
            // height can serve a larger allowance.
            if (this.maxHeight > key.maxHeight) return false;
            if ((key.maxLineCount != this.maxLineCount) || (key.width != this.width)) return false;
            // Render contexts are compared by antialiasing and fractional metrics only, ignoring
            // transforms.
            if (!CachedTextBox.equals(this.fontRenderContext, key.fontRenderContext, false)) return false;
            if (!key.text.equals(this.text)) return false;
            if (this.writingLines != key.writingLines) return false;

            return true;
        }
    }

    /**
     * Contexts match when they are the same object, or when antialiasing and fractional metrics
     * agree and, if requested, both transforms are null or equal.
     */
    public static boolean equals(FontRenderContext first, FontRenderContext second, boolean includeTransforms) {
        if (first == second) return true;
        if (first.isAntiAliased() != second.isAntiAliased()) return false;
        if (first.usesFractionalMetrics() != second.usesFractionalMetrics()) return false;
        if (includeTransforms) {
            AffineTransform firstTransform = first.getTransform();
            AffineTransform secondTransform = second.getTransform();
            if (firstTransform != null && secondTransform != null) {
                if (!firstTransform.equals(secondTransform)) return false;
            } else if (firstTransform != null || secondTransform != null) {
                return false;
            }
        }
        return true;
    }

}
