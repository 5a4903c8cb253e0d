/*
 * Shows text cut to a maximum width with the Commons Lang StringUtils.abbreviate ellipsis while
 * keeping the uncut string in fullText. For example, "Hello world" at width 8 is displayed as
 * "Hello...".
 */
package com.t4l.swing;

import javax.swing.JLabel;

import org.apache.commons.lang.StringUtils;

/**
 * A label that truncates its text if it's longer than abbreviatedLength;
 */
public class AbbreviatedLabel extends JLabel {

    private final int abbreviatedLength;
    private String fullText;

    public AbbreviatedLabel(int abbreviatedLength) {
        this.abbreviatedLength = abbreviatedLength;
    }

    public AbbreviatedLabel(String text, int abbreviatedLength, int horizontalAlignment) {
        super(StringUtils.abbreviate(text, abbreviatedLength), horizontalAlignment);
        this.abbreviatedLength = abbreviatedLength;
        // JLabel's constructor passes the shortened text through the overridden setText while
        // abbreviatedLength is still 0, so fullText briefly holds the shortened text and must be
        // reset here.
        this.fullText = text;
    }
    
    public AbbreviatedLabel(String text, int abbreviatedLength) {
        super(StringUtils.abbreviate(text, abbreviatedLength));
        this.abbreviatedLength = abbreviatedLength;
        this.fullText = text;
    }

    @Override
    public void setText(String text) {
        // Widths of 4 or less show the text uncut.
        if (abbreviatedLength > 4) {
            super.setText(StringUtils.abbreviate(text, abbreviatedLength));
        } else {
            super.setText(text);
        }
        fullText = text;
    }

    public String getFullText() {
        return fullText;
    }
}
