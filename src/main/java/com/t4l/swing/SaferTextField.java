package com.t4l.swing;

import java.awt.Dimension;

import javax.swing.JTextField;

/** A JTextField whose setText() and getPreferredSize() calls are
   synchronized on the handsOff object. If you need to temporarily
   block other threads from these calls, synchronize on handsOff.
*/
public class SaferTextField extends JTextField
{	Object handsOff = new Object();

	public SaferTextField()
	{	super();
	}

	public SaferTextField(int cols)
	{	super(cols);
	}

	public SaferTextField(String text)
	{	super(text);
	}
	
	/** Synchronized on handsOff.
	 */
	public Dimension getPreferredSize()
	{	synchronized(handsOff)
		{	return super.getPreferredSize();
		}
	}

/** Synchronized on handsOff; does nothing if the text is unchanged.
 */
	public void setText(String text)
	{	synchronized(handsOff)
		{	if(getText().equals(text)) return;
			super.setText(text);
		}
	}

	

}
