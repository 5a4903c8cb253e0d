package com.t4l.visual.text;

import com.t4l.geom.SerializableRectangle2D;
import com.t4l.visual.VisualTextBox;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * An internal class holding the changes (font scaling, character limit
 * and new bounds) that should be applied to a text box.
 *
 */
class TextRuleBehavior implements Serializable {

    private static final long serialVersionUID = 1L;
    public enum Status
    {
        INVALID,
        VALID,
        PARTIAL
    }
    /**
     * New behaviors start as VALID.
     */
    Status status = Status.VALID;
    
    
    /**
     * A null factor means no scaling; apply still rescales by 1.0 so the font is re-clamped.
     */
    Float fontScaleFactor;
    Integer charLimit;
    SerializableRectangle2D newBounds;
        
    /**
     * Set the scaling factor which <code>apply(VisualTextBox)</code> will
     * use to re-calculate the font size for the box.
     * @param scaleFactor
     */
    public void setFontScaleFactor (Float scaleFactor)
    {
        fontScaleFactor = scaleFactor;
    }
    
    public void setCharLimit (Integer i) {
        charLimit = i;
    }
    
    public void setNewBounds (Rectangle2D r)
    {
        if (r == null)
        {
            newBounds = null;
        }
        else
        {        
            newBounds = new SerializableRectangle2D(r);
        }
    }
    
    
    public Status getStatus ()
    {
        return status;
    }
    

    public Integer getCharLimit() {
        return charLimit;
    }
    
    
    public Rectangle2D getNewBounds ()
    {
        if (newBounds == null)
        {
            return null;
        }
        else
        {
            return new Rectangle2D.Double(newBounds.getX(), newBounds.getY(), newBounds.getWidth(), newBounds.getHeight());
        }
    }
    
    public Float getFontScaleFactor ()
    {
        return fontScaleFactor;
    }
    
    /**
     * Apply the set behavior changes to the <code>VisualTextBox</code> object.
     *
     */
    public void apply (VisualTextBox textBox)
    {
        float fontMin = TextRules.getFontMin();
        float fontMax = TextRules.getFontMax();
        if (fontScaleFactor != null)
        {
            // The scaled size is bounded by the global font limits from TextRules.
            textBox.scaleText(fontScaleFactor.floatValue(), fontMin, fontMax);
        }
        else
        {
            // cause the font to re-calculate to any changes
            textBox.scaleText(1.0, fontMin, fontMax);
        }
        if (charLimit != null) {
            String text = textBox.getText();
            // A limit at or past the current text length leaves the text as it is; a negative limit
            // throws StringIndexOutOfBoundsException.
            text = text.substring(0, Math.min(charLimit.intValue(), text.length()));
            textBox.setText(text);
        }
        if (newBounds != null)
        {
            // Bounds are applied last, after the font and text changes.
            textBox.setBounds (newBounds);
        }
    }
}
