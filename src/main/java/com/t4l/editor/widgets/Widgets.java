/*
 * Common contract for editor widgets: placing themselves into a GridBagLayout panel, building a
 * standalone panel, managing listeners and toggling visibility.
 */
package com.t4l.editor.widgets;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public interface Widgets {

	public static int HORIZONTAL = 0;
	public static int VERTICAL = 1;
	
	public void addToPanel(JPanel panel, GridBagConstraints c, int orientation);
	public JPanel getPanel();
	
	public void addListener(Object l);
	public void removeListener(Object l);
	public void fireListener(Object l);
	
	public void setVisible(boolean b);
}
