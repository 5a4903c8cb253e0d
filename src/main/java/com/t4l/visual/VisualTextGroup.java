/*
 * Applies text, fill and stroke settings across a group. Each setter passes the value to every
 * child that implements the matching interface (HasText, Fillable or HasStroke), skips the rest,
 * and then invalidates the whole group once. Each getter scans from the last child backwards and
 * reports the first matching child's value. When no child matches, it returns null, false or 0.
 * Transform changes go through setValue under the key "transform", and transform() rejects results
 * that cannot be inverted.
 */
package com.t4l.visual;

import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.net.URL;
import java.util.Map;

import javax.swing.text.AttributeSet;

public class VisualTextGroup extends VisualGroup implements Fillable, HasText,
        HasStroke, CanTransform {
    public static final long serialVersionUID = -345124L;

    protected VisualTextGroup(Object[] childen,
            StaxDocumentReader documentReader,
            DocumentAttributes documentAttributes,
            DocumentNodeParseContext context) {
        super(childen, documentReader, documentAttributes, context);
    }

    protected VisualTextGroup(Object[] childen, XMLTag tag,
            Map<String, URL> urlResourcMap) {
        super(childen, tag, urlResourcMap);
    }

    /**
     * Accepts any VisualGroup as a template, which lets a plain group become a text group.
     */
    protected VisualTextGroup(VisualGroup template) {
        super(template);
    }

    protected VisualTextGroup() {
    }

    protected VisualTextGroup(VisualTextGroup template) {
        super(template);
    }

    @Override
    public DocumentNode cloneNode() {
        return new VisualTextGroup(this);
    }

    /**
     * Children that are not HasText are skipped silently, so a group with only shapes is only
     * repainted.
     */
    public void setFont(Font font) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setFont(font);
            }
        }
        // Invalidation happens once after the loop rather than once per child.
        getRenderer().invalidate(this, null, true);
    }

    /**
     * Example: children [textA, shape, textB] give textB's font, and the scan stops there. A group
     * with no HasText child gives null.
     */
    public Font getFont() {
        Font font = null;
        // The labelled break only leaves this loop, the same as a plain break.
        nextScan: for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                font = ((HasText) child).getFont();
                break nextScan;
            }
        }
        return font;
    }

    public void setFill(Paint paint) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof Fillable) {
                ((Fillable) child).setFill(paint);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    /**
     * Same last-match rule as getFont, but it returns from inside the loop. The local paint is
     * used only as the null fallback.
     */
    public Paint getFill() {
        Paint paint = null;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof Fillable) {
                return ((Fillable) child).getFill();
            }
        }
        return paint;
    }

    /**
     * Each HasText child receives the same font name, and non-text children are left alone.
     */
    public void setFontName(String fontName) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setFontName(fontName);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    /**
     * Every HasText child receives the same size, so children with different sizes become equal.
     */
    public void setFontSize(float size) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setFontSize(size);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    /**
     * Passes the bold setting to each HasText child in order from index 0.
     */
    public void setFontBold(boolean isBold) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setFontBold(isBold);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    /**
     * Same distribution pattern as the other font setters, followed by one invalidation of the
     * whole group.
     */
    public void setFontStrikeThrough(boolean isStrikeThrough) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setFontStrikeThrough(isStrikeThrough);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    public void setFontSubscript(boolean isSubScript) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setFontSubscript(isSubScript);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    public void setFontSuperscript(boolean isSuperScript) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setFontSuperscript(isSuperScript);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    /**
     * The alignment int is passed through unchanged. Its meaning is defined by each HasText child.
     */
    public void setAlignment(int alignment) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setAlignment(alignment);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    public void setFontItalic(boolean italic) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setFontItalic(italic);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    public void setFontUnderline(boolean underline) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setFontUnderline(underline);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    /**
     * hyperlinkIncluded is handed to the last text child. Without a text child the answer is
     * false.
     */
    public boolean isFontUnderline(boolean hyperlinkIncluded) {
        boolean isUnderline = false;
        nextScan: for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                isUnderline = ((HasText) child)
                        .isFontUnderline(hyperlinkIncluded);
                break nextScan;
            }
        }
        return isUnderline;
    }

    /**
     * Reports only the last text child's strike-through state, even if earlier children differ.
     */
    public boolean isFontStrikeThrough() {
        boolean isStrikeThrough = false;
        nextScan: for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                isStrikeThrough = ((HasText) child).isFontStrikeThrough();
                break nextScan;
            }
        }
        return isStrikeThrough;
    }

    /**
     * Last HasText child decides. Default is false.
     */
    public boolean isFontSubscript() {
        boolean isSubScript = false;
        nextScan: for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                isSubScript = ((HasText) child).isFontSubscript();
                break nextScan;
            }
        }
        return isSubScript;
    }

    /**
     * Last HasText child decides. Default is false.
     */
    public boolean isFontSuperscript() {
        boolean isSuperScript = false;
        nextScan: for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                isSuperScript = ((HasText) child).isFontSuperscript();
                break nextScan;
            }
        }
        return isSuperScript;
    }

    /**
     * The default of 0 cannot be told apart from a text child whose alignment is 0.
     */
    public int getAlignment() {
        int alignment = 0;
        nextScan: for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                alignment = ((HasText) child).getAlignment();
                break nextScan;
            }
        }
        return alignment;
    }

    /**
     * Returns the last text child's attribute set, or null when the group has none.
     */
    public AttributeSet getAttributes() {
        AttributeSet as = null;
        nextScan: for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                as = ((HasText) child).getAttributes();
                break nextScan;
            }
        }
        return as;
    }

    /**
     * The same AttributeSet instance is handed to every HasText child.
     */
    public void setAttributes(AttributeSet as) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasText) {
                ((HasText) child).setAttributes(as);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    /**
     * The first HasStroke child found from the end decides. The result is null when there is none.
     */
    public Stroke getStroke() {
        Stroke stroke = null;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasStroke) {
                return ((HasStroke) child).getStroke();
            }
        }
        return stroke;
    }

    /**
     * Reads the stroke paint from the last HasStroke child, falling back to null.
     */
    public Paint getStrokePaint() {
        Paint paint = null;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasStroke) {
                return ((HasStroke) child).getStrokePaint();
            }
        }
        return paint;
    }

    /**
     * Unlike VisualShapeGroup, this returns only the last stroked child's own stroked shape, not
     * one built from the whole group's outline.
     */
    public Shape getStrokedShape() {
        Shape shape = null;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasStroke) {
                return ((HasStroke) child).getStrokedShape();
            }
        }
        return shape;
    }

    /**
     * Last HasStroke child decides. A group without one reports false.
     */
    public boolean isStrokeActive() {
        boolean active = false;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasStroke) {
                return ((HasStroke) child).isStrokeActive();
            }
        }
        return active;
    }

    /**
     * Stroke is pushed to HasStroke children only. No cached shapes are cleared here.
     */
    public void setStroke(Stroke stroke) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasStroke) {
                ((HasStroke) child).setStroke(stroke);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    /**
     * Switches stroke drawing on or off for each HasStroke child.
     */
    public void setStrokeActive(boolean strokeActive) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasStroke) {
                ((HasStroke) child).setStrokeActive(strokeActive);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    /**
     * Gives every HasStroke child the same stroke paint, then repaints.
     */
    public void setStrokePaint(Paint paint) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);
            if (child instanceof HasStroke) {
                ((HasStroke) child).setStrokePaint(paint);
            }
        }
        getRenderer().invalidate(this, null, true);
    }

    public void setTransform(AffineTransform transform) {
        // The transform is stored through the generic value mechanism under the key "transform".
        setValue("transform", transform);
    }

    /**
     * The requested transform is applied after the current one. Example: current translate(10,0)
     * and requested scale(2) send point (0,0) to (10,0), then to (20,0).
     */
    public void transform(AffineTransform transform) {
        AffineTransform transformed = getTransform();
        transformed.preConcatenate(transform);
        // A zero determinant means the result cannot be inverted, for example after scale(0,1).
        // The current, requested and combined transforms are printed to standard error, and it
        // throws before setTransform is reached.
        if (transformed.getDeterminant() == 0.0) {
            System.err.println(getTransform() + "\n" + transform + "\n"
                    + transformed);
            throw new RuntimeException(
                    "Transforming the current matrix as requested makes "
                            + "a non-invertible transform.");
        }
        // Only an invertible result is stored.
        setTransform(transformed);
    }
}
