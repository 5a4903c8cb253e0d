/*
 * Stacks a status label above a progress bar and passes on calls that set the value, maximum, text
 * and indeterminate mode.
 */
package com.t4l.image;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Method;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class ProgressPanel extends JPanel
{
	/**
	 * The range starts at 0 to 100 until setMaximum changes it; the bar's model clamps any value
	 * outside the range to the nearest end.
	 */
	JProgressBar bar = new JProgressBar( 0, 100 );
	JLabel label = new MinimumWidthLabel();
	
	public ProgressPanel()
	{
		super( new GridBagLayout() );
		
		// Widgets
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = new Insets( 4, 4, 4, 4 );
		add( label, c );
		c.gridy++;
		add( bar, c );
	}
	
	// Goodies
	
	public void setMaximum( int maximum )
	{
		bar.setMaximum( maximum );
	}
	
	public void setValue( int value )
	{
		bar.setValue( value );
	}
	
	public void setIndeterminate( boolean indeterminate )
	{
		// Called reflectively; any failure is ignored
		try
		{
			// If the lookup or call throws, for example on a JProgressBar without
			// setIndeterminate, the bar simply keeps its current mode.
			Method m = JProgressBar.class.getMethod( "setIndeterminate", new Class[] { boolean.class } );
			m.invoke( bar, new Object[] { new Boolean( indeterminate ) } );
		}
		catch ( Throwable t )
		{
		}
	}
	
	public void setText( String text )
	{
		label.setText( text );
	}
}
