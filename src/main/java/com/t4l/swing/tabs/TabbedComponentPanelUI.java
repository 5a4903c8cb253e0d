/*
 * Declares the sizing and painting hooks that a tabbed component panel hands its look to: insets
 * for the tabs and the main panel, and painting of the background, main border, each tab, the tab
 * row and an overflow button, plus that button's size.
 */
package com.t4l.swing.tabs;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

public abstract class TabbedComponentPanelUI {
	public abstract Insets getTabInsets(TabbedComponentPanel t);
	public abstract Insets getMainPanelInsets(TabbedComponentPanel t);
	public abstract void paintBackground(Graphics g, TabbedComponentPanel t);
	public abstract void paintMainBorder(Graphics g, Rectangle r, TabbedComponentPanel t);

	public abstract void paintTab(Graphics g, JTab tab, TabbedComponentPanel t);
	public abstract Dimension getMoreButtonSize();
	public abstract void paintMoreButton(Graphics g, TabbedComponentPanel t, boolean isSelected, boolean hasFocus, Rectangle buttonRect);
	public abstract void paintTabRowBackground(Graphics g, TabbedComponentPanel t, Rectangle r);
};
