package com.t4l.image;

import javax.swing.JLabel;

/** A JLabel that refuses to have null text.  It also has a definite non-zero width. */
class MinimumWidthLabel extends JLabel
{
    /**
     * A JLabel whose text is never null or empty, so it keeps a non-zero width.
     */
    public MinimumWidthLabel()
    {
        super();
    }

    public MinimumWidthLabel(final String s)
    {
        super(s);
    }

    @Override
    public void setText(String s)
    {
        // A single space keeps a text height and width, so the layout does not collapse when the
        // text is cleared.
        if (s == null || s.length() == 0) s = " ";
        super.setText(s);
    }
}
