/*
 * Acts as a bubble that forwards every text call and its fill to one text-bearing child. It finds
 * that child on each call by scanning children from index 1 and unwrapping a VisualScrollPane to
 * its first child. The array constructor accepts exactly one VisualTextBox and resets its
 * transform to identity. Because it implements HasMultipleFills, a VisualShapeGroup that contains
 * it is never marked uniform.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.text.HasText;

import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.AffineTransform;

import javax.swing.text.AttributeSet;

public class VisualTextBubble extends VisualBubble implements HasText, HasMultipleFills {
    private static final long serialVersionUID = 1L;

    public VisualTextBubble(VisualBubble tb) {
        super(tb);
    }

    protected VisualTextBubble(VisualMember vme) {
        super(vme);
    }

    protected VisualTextBubble(VisualTextBox[] children) {
        super(children);
        // The check runs after super has already received the array. Example: two text boxes print
        // two class lines to standard error and then raise IllegalArgumentException.
        if (children.length != 1) {
            for (int i = 0; i < children.length; i++) {
                System.err.println("contents[" + i + "].getClass() = " + children[i].getClass());
            }
            throw new IllegalArgumentException("this group should only contain 1 member");
        }
        children[0].getTransform();
        // Resets the text box to the identity transform.
        children[0].setTransform(new AffineTransform());
    }

    /**
     * Searches on every call rather than caching, so it follows the current children. Index 0 is
     * skipped.
     */
    private HasText getHasText() {
        for (int i = 1; i < getChildCount(); i++) {
            VisualMember vm = (VisualMember) getChildAt(i);
            // A scroll pane is looked through to its child at index 0, which is tested for HasText
            // instead.
            if (vm instanceof VisualScrollPane) {
                vm = (VisualMember) ((VisualScrollPane) vm).getChildAt(0);
            }
            if (vm instanceof HasText) {
                return (HasText) vm;
            }
        }
        // Having no text-bearing child makes every forwarding method below fail with
        // NullPointerException.
        throw new NullPointerException();
    }

    @Override
    public int getAlignment() {
        return getHasText().getAlignment();
    }

    @Override
    public AttributeSet getAttributes() {
        return getHasText().getAttributes();
    }

    @Override
    public Font getFont() {
        return getHasText().getFont();
    }

    @Override
    public boolean isFontStrikeThrough() {
        return getHasText().isFontStrikeThrough();
    }

    @Override
    public boolean isFontSubscript() {
        return getHasText().isFontSubscript();
    }

    @Override
    public boolean isFontSuperscript() {
        return getHasText().isFontSuperscript();
    }

    @Override
    public boolean isFontUnderline(boolean hyperlinkIncluded) {
        return getHasText().isFontUnderline(hyperlinkIncluded);
    }

    @Override
    public void setAlignment(int x) {
        getHasText().setAlignment(x);
    }

    @Override
    public void setAttributes(AttributeSet as) {
        getHasText().setAttributes(as);
    }

    @Override
    public void setFont(Font font) {
        getHasText().setFont(font);
    }

    @Override
    public void setFontBold(boolean b) {
        getHasText().setFontBold(b);
    }

    @Override
    public void setFontItalic(boolean b) {
        getHasText().setFontItalic(b);
    }

    @Override
    public void setFontName(String name) {
        getHasText().setFontName(name);
    }

    @Override
    public void setFontSize(float size) {
        getHasText().setFontSize(size);
    }

    @Override
    public void setFontStrikeThrough(boolean b) {
        getHasText().setFontStrikeThrough(b);
    }

    @Override
    public void setFontSubscript(boolean b) {
        getHasText().setFontSubscript(b);
    }

    @Override
    public void setFontSuperscript(boolean b) {
        getHasText().setFontSuperscript(b);
    }

    @Override
    public void setFontUnderline(boolean b) {
        getHasText().setFontUnderline(b);
    }

    @Override
    public Paint getFill() {
        // The text child is also cast to Fillable. If it does not implement Fillable, this throws
        // ClassCastException, and so does setFill.
        return ((Fillable) getHasText()).getFill();
    }

    @Override
    public void setFill(Paint paint) {
        ((Fillable) getHasText()).setFill(paint);
    }

    @Override
    protected boolean isHidingChildrenInTreeNodeView() {
        // Children are kept out of the tree node view, so the bubble appears as a single node.
        return true;
    }
}
