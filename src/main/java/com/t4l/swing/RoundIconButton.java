package com.t4l.swing;

import com.t4l.awt.ShadowIcon;
import com.t4l.i18n.LocalizedButton;

import javax.swing.ImageIcon;
import javax.swing.border.EmptyBorder;

/**
 * A borderless, non-opaque icon button that shows a shadowed
 * version of its icon on rollover and when pressed.
 *
 */
public class RoundIconButton extends LocalizedButton
{
	public RoundIconButton(javax.swing.ImageIcon icon)
	{	super(icon);
		// Non-opaque with an empty, unpainted border, so only the icon shows.
		setOpaque(false);
		setBorder(new EmptyBorder(0,0,0,0));
		setBorderPainted(false);
		setRolloverEnabled(true);

		// The rollover shadow is lighter than the pressed one; both icons are built from this
		// button, so they follow its icon.
		setRolloverIcon(new ShadowIcon(this, 0.3f));
		setPressedIcon(new ShadowIcon(this, 0.6f));
		}



 
	


}
