/*
 * Lays out a label beside a single row of toolbar buttons. When toggleButtons is true the buttons
 * act as a group: clicking one selects it and clears every other. The shared action listener that
 * gives this behaviour is attached when addToPanel builds the row, not in the constructor.
 */
package com.t4l.editor.widgets;

import com.t4l.swing.ToolbarButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SmallButtonsWidget implements Widgets {

	Vector listeners = new Vector();
	String label;
	JLabel jlabel;
	ToolbarButton[] buttons;
	boolean toogle;
	ActionListener actionListener;
	
	public SmallButtonsWidget(String label, ToolbarButton[] tbuttons, boolean toggleButtons) {
		this.label = label;
		buttons = tbuttons;
		toogle = toggleButtons;
		// Compares the event source with each button and selects only the match, so after any
		// click exactly one button in the array is selected.
		actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ToolbarButton b = (ToolbarButton)e.getSource();
				for (int i = 0; i < buttons.length; i++) {
					if (b.equals(buttons[i])) {
						buttons[i].setSelected(true);
					}
					else {
						buttons[i].setSelected(false);
					}
				}
			}
		};
		jlabel = new JLabel(label);
	}
	
	public void addToPanel(JPanel panel, GridBagConstraints c, int orientation) {
		
		GridBagConstraints cln = (GridBagConstraints)c.clone();
		
		if (orientation == HORIZONTAL) {
			c.gridx++;
			c.gridy = 0;
		}
		else {
			c.gridx = 0;
			c.gridy++;
		}
		
		JPanel buttonsPanel = new JPanel();
		// Zero rows with buttons.length columns puts all buttons on one row; an empty array would
		// give zero rows and zero columns, which GridLayout rejects.
		buttonsPanel.setLayout(new GridLayout(0, buttons.length));
		for (int i = 0; i < buttons.length; i++) {
			if (toogle) {
				buttons[i].addActionListener(actionListener);
			}
			buttonsPanel.add(buttons[i]);
		}
		
		// Label
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(jlabel, c);
		
		// Buttons
		
		c.insets.left = 6;
		// NONE keeps the button row at its preferred size, while weightx 1 still gives its cell
		// the spare width.
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.gridx++;
		panel.add(buttonsPanel, c);
		
		// Restore constrains
		
		c.insets = cln.insets;
		c.fill = cln.fill;
		c.gridwidth = cln.gridwidth;
		c.gridheight = cln.gridheight;
		c.weightx = cln.weightx;
		c.weighty = cln.weighty;
		c.anchor = cln.anchor;
		cln = null;
	}

	public JPanel getPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		addToPanel(panel, c, VERTICAL);
		return panel;
	}
	
	public void addListener(Object l) {
		listeners.add(l);
	}
	
	public void removeListener(Object l) {
		listeners.remove(l);
	}
	
	public void fireListener(Object l) {
		if (listeners == null) {
			return;
		}
		// Each ActionListener receives a new event whose source is l, with id 0 and an empty
		// command string.
		for (int a = 0; a < listeners.size(); a++)
			((ActionListener)listeners.elementAt(a)).actionPerformed(new ActionEvent(l, 0, "", 0));
	}
	
	public void setVisible(boolean b) {
		jlabel.setVisible(b);
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setVisible(b);
		}
	}
}
