/*
 * Builds a dialog with two tabs, a color chooser panel and a texture chooser panel, above a
 * right-aligned Cancel/OK pair. Clicking either button, or pressing Escape, records OK or CANCEL
 * in returnValue, hides the window and sets done. With modal set to true, a caller can show the
 * dialog, wait until it is hidden, then read getResults and getColor. getColor and setColor work
 * only on the color tab; nothing here reads the patterns tab.
 */
package com.t4l.ib;

import com.t4l.i18n.LocalizedButton;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.swing.SimpleTexturePaintChooserPanel;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
*	Dialog to allow a user to choose a single color or pattern.
*/
public class ColorPatternChooser extends JDialog
{
	SimpleColorChooserPanel colors;
	SimpleTexturePaintChooserPanel patterns;
	JTabbedPane tabs;

	/**
	 * Set to true whenever OK, Cancel or Escape hides the dialog; no method here resets it.
	 */
	private boolean done = false;
	/**
	 * Stays 0 until a choice is made, then holds OK or CANCEL; a second showing keeps the last
	 * value until a new choice overwrites it.
	 */
	private int returnValue = 0;

	public static final int OK = 1;
	public static final int CANCEL = 2;


    /**
     *	Construct the chooser dialog, modal if modal is true.
     */
     public ColorPatternChooser(Frame owner, String title, boolean modal)
     {
		super(owner, title, modal);

		colors = new SimpleColorChooserPanel();
		patterns = new SimpleTexturePaintChooserPanel();

		tabs = new JTabbedPane();
		tabs.setTabPlacement(JTabbedPane.TOP);

		tabs.add(colors, Strings.Get("ColorPatternChooser.Colors"));
		tabs.add(patterns, Strings.Get("ColorPatternChooser.Patterns"));

		Container c = getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		c.setLayout(gbl);

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		c.add(tabs, gbc);

		final LocalizedButton ok = new LocalizedButton(Strings.getDefaultStrings(), "ColorPatternChooser.OK");
		final LocalizedButton cancel = new LocalizedButton(Strings.getDefaultStrings(), "ColorPatternChooser.Cancel");

		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The button's window ancestor is this dialog, so hiding w hides the chooser.
				Window w = SwingUtilities.getWindowAncestor((Component)e.getSource());
				// Compares identity against the captured final locals; any other source leaves
				// returnValue and done untouched.
				if (e.getSource() == ok)
				{
					returnValue = OK;
					w.hide();
					done = true;
				}
				else if (e.getSource() == cancel)
				{
					returnValue = CANCEL;
					w.hide();
					done = true;
				}
			}
		};

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridy = 1;
		gbc.weighty = 0;

		// Empty filler in column 0 keeps weightx 1 from the tabs row, so it takes the spare width
		// and pushes the button panel to the right edge.
		c.add(new JPanel(), gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = 1;
		gbc.gridy = 1;
		gbc.gridx = 1;
		gbc.weighty = 0;
		gbc.weightx = 0;

		JPanel p = new JPanel();
		// Zero rows means as many as needed; two equal columns with a 5 pixel gap make Cancel and
		// OK the same width, with Cancel on the left.
		p.setLayout(new GridLayout(0,2,5,0));
		p.add(cancel);
		p.add(ok);
		c.add(p, gbc);

		ok.addActionListener(actionListener);
		cancel.addActionListener(actionListener);

		ok.setDefaultCapable(true);
		// Enter in any field now fires OK through the root pane's default button.
		getRootPane().setDefaultButton(ok);
		addCancelByEscapeKey();

		setResizable(false);

		// Sized before centering so centerWindow works from the final dimensions.
		pack();

        WindowManager.centerWindow(this);
    }


    private void addCancelByEscapeKey()
	{
		String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
		int noModifiers = 0;
		// The false flag binds the key press, not the release.
		KeyStroke escapeKey = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, noModifiers, false );
		// This input map fires while any component inside the root pane has focus, so Escape works
		// from either tab.
		InputMap inputMap = getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		inputMap.put( escapeKey, CANCEL_ACTION_KEY );
		AbstractAction cancelAction = new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				returnValue = CANCEL;
				// Cancel by Escape uses the same sequence as the Cancel button: result first, then
				// hide, then done.
				hide();
				done = true;
			}
		};
		getRootPane().getActionMap().put( CANCEL_ACTION_KEY, cancelAction );
    }


	/*
	*	Return OK or CANCEL, or 0 if neither was chosen
	*/
	 public int getResults() { return returnValue; }

    /**
     * Return the color.
     */
    public Color getColor()
    {
		return colors.getColor();
	}

	/**
	* Set the color
	*/
	 public void setColor(Color c)
	{
		colors.setColor(c);
	}

}
