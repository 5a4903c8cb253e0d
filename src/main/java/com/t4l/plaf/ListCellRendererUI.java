/*
 * Renders list cells. For values that are JLabels, it copies layout, icons and optionally text
 * onto the default renderer label and adds an empty border of inset pixels on every side. Other
 * values keep the default rendering.
 */
package com.t4l.plaf;

import com.t4l.OSTricks;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

/**
 * This class controls the cell renderer of a list component.
 * 
 */
public class ListCellRendererUI extends DefaultListCellRenderer {
	int inset = 5;
	public ListCellRendererUI() {
		this(true);
	}
	public ListCellRendererUI(boolean showText) {
        this.showText = showText;
        // Runs after the field initializers, so on Windows this color replaces the system
        // highlight.
        if (OSTricks.usingWindows)
        {
        	selectedColor = new Color(152, 184, 254);
        }
    }

    public ListCellRendererUI(boolean showText, int inset)
    {
    	this(showText);
    	this.inset = inset;
    }
	boolean showText;

	protected Color selectedColor = SystemColor.textHighlight;
	protected Color lightSelectedColor = new Color(211, 243, 255);

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean hasFocus) {
		// A disabled list never shows a selection.
		if (!list.isEnabled())
			isSelected = false;

		JLabel label = (JLabel) super.getListCellRendererComponent(list, value,
				index, isSelected, hasFocus);

		if (value instanceof JLabel) {
			JLabel jl = (JLabel) value;
			label.setHorizontalAlignment(jl.getHorizontalAlignment());
			label.setHorizontalTextPosition(jl.getHorizontalTextPosition());
			label.setVerticalAlignment(jl.getVerticalAlignment());
			label.setVerticalTextPosition(jl.getVerticalTextPosition());
			label.setPreferredSize(jl.getPreferredSize());
			label.setMaximumSize(jl.getMaximumSize());
			label.setMinimumSize(jl.getMinimumSize());
		}
		
		if (value instanceof JLabel) {
			JLabel t = (JLabel) value;
			// With showText off only the icon is shown, and the text the superclass set from
			// toString is cleared.
			if (showText)
				label.setText(t.getText());
			else
				label.setText("");
			label.setIcon(t.getIcon());
			label.setDisabledIcon(t.getDisabledIcon());

			Border emptyBdr = BorderFactory.createEmptyBorder(inset, inset, inset, inset);
			label.setBorder(emptyBdr);

			// On Linux the label is made transparent, so no background is drawn for selected or
			// unselected cells. Elsewhere system text colors are used, with selectedColor for
			// selection.
			if (OSTricks.usingLinux)
				label.setOpaque(false);
			else {
				label.setBackground(isSelected ? selectedColor
						: SystemColor.text);
				label.setForeground(isSelected ? SystemColor.textHighlightText
						: SystemColor.textText);
			}
		}
		return label;

	}
}
