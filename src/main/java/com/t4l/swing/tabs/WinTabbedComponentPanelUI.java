/*
 * Paints a tabbed component panel using colours from the Swing UIManager. Tabs have cut lower
 * corners, and the main panel is framed twice. When tabs exist, a band of five lines runs along
 * the main panel's bottom edge. The band's last, darker colour also draws the separator at the top
 * of the tab row and the top edge of each unselected tab, while a selected tab's top edge is left
 * undrawn. Backgrounds come from the nearest component with a non-null background. paintMoreButton
 * calls getMoreButtonSize before drawing because that call sets the bounds of both overflow text
 * boxes.
 */
package com.t4l.swing.tabs;

import com.t4l.awt.SimpleTextBox;
import com.t4l.swing.TabbedComponentPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;

public class WinTabbedComponentPanelUI extends TabbedComponentPanelUI {
	/**
	 * Fill colours are re-read from the UIManager on each paintTab call, while the two frame
	 * colours are fixed in the constructor.
	 */
	Color selectedFill, inactiveFill, selectedFrame, inactiveFrame;
    int height = 18;
    
    /**
     * The two copies of the overflow label differ only in colour; getMoreButtonSize gives both the
     * same bounds, so either one draws in the same place.
     */
    SimpleTextBox moreButtonText = new SimpleTextBox("Arial", 12, ">>", Color.darkGray, true);
    SimpleTextBox selectedMoreButtonText = new SimpleTextBox("Arial", 12, ">>", Color.black, true);
    FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
    /**
     * Horizontal padding around the overflow label: getMoreButtonSize adds it to the width, and
     * paintMoreButton shifts the text right by its left part.
     */
    Insets moreButtonInsets = new Insets(0,4,0,4);
    
    public void paintMoreButton(Graphics g, TabbedComponentPanel t, boolean isSelected, boolean hasFocus, Rectangle buttonRect)
    {
        Graphics2D g2 = (Graphics2D)g;
        // Clears the whole button area with the panel's effective background before drawing the
        // label.
        g2.setColor(getBackground(t));
        g2.fillRect(0,0, buttonRect.width, buttonRect.height);
        // Called here also for its side effect of setting both text boxes' bounds before they are
        // drawn.
        Dimension d = getMoreButtonSize();
        // Right-aligns the label and centres it vertically; for a 40 by 20 button and a 23 by 14
        // size, the origin moves to (21, 3).
        g2.translate(buttonRect.width - d.width + moreButtonInsets.left, buttonRect.height / 2 - d.height / 2);
        
        Rectangle2D r;
        Color color;
        if (isSelected) {
            r = selectedMoreButtonText.draw(g2, false, false);
            color = selectedMoreButtonText.getColor();
        } else {
            r = moreButtonText.draw(g2, false, false);
            color = moreButtonText.getColor();
        }            
        // The dotted focus box starts two pixels left of the text and is four pixels taller than
        // the drawn text bounds.
        if (hasFocus) {
            g2.setColor(color);
            g2.setStroke(dottedStroke);
            g2.drawRect(-2, 0, (int)r.getWidth()  + 2, (int)r.getHeight()+4);
        }
    }
    
    /**
     * Measures the selected label, rounds each side up by adding 1 and truncating, then adds the
     * insets; text of 14.3 by 13.8 gives 23 by 14. Both text boxes also receive the unrounded
     * bounds.
     */
    public Dimension getMoreButtonSize()
    {
        float width = selectedMoreButtonText.getWidth(frc, 999);
        float height = selectedMoreButtonText.getHeight(frc);
        selectedMoreButtonText.setBounds(new Rectangle2D.Float(0,0, width, height));
        moreButtonText.setBounds(new Rectangle2D.Float(0,0,width, height));
        return new Dimension( (int)(1 + width) + moreButtonInsets.left + moreButtonInsets.right,
               (int)(1+ height) + moreButtonInsets.top + moreButtonInsets.bottom);     
    }
    
    public WinTabbedComponentPanelUI() {
    	selectedFrame = UIManager.getColor("TabbedPane.darkShadow");
    	inactiveFrame = new Color(140,140,140);
    }

	BasicStroke plainStroke = new BasicStroke(1);
	/**
	 * One-pixel dash, then one-pixel gap; used for focus rectangles on tabs and on the overflow
	 * button.
	 */
	BasicStroke dottedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10.0f,
                                          new float[] {1.0f, 1.0f}, 0.0f);


	public void paintTab(Graphics g, JTab tab, TabbedComponentPanel t)
	{
	    Graphics2D g2 = (Graphics2D)g;
	    // With antialiasing off, the one-pixel strokes and corner cuts land on whole pixels.
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);

	    // Clears the tab rectangle first, so the cut corners outside the tab shape show the tabbed
	    // pane background.
	    g2.setPaint(UIManager.getColor("TabbedPane.background"));
	    g2.fillRect(0, 0, tab.getWidth(), tab.getHeight());
	    Shape tabShape = getTabShape(tab.getWidth(), tab.getHeight());
	    Shape tabOutline = getTabOutline(tab.getWidth(), tab.getHeight());
		if (tab.isSelected()) {
			selectedFill = UIManager.getColor("TabbedPane.highlight");
			g2.setPaint(selectedFill);
		} else {
			inactiveFill = UIManager.getColor("TabbedPane.light");
			g2.setPaint(inactiveFill);
		}
		g2.fill(tabShape);
		g2.setStroke(plainStroke);
		// A selected tab is framed with the open outline, leaving its top edge undrawn; an
		// unselected tab is framed with the closed polygon, which includes the top edge.
		if (tab.isSelected()) {
			g2.setPaint(selectedFrame);
			g2.draw(tabOutline);
		} else {
			g2.setPaint(inactiveFrame);
			g2.draw(tabShape);
		}

		if (tab.hasFocus()) {
			g2.setStroke(dottedStroke);
			// Both focus boxes end at height minus 4, and the unselected one starts a pixel lower;
			// for an 18-pixel tab, the selected box spans y 1 to 14 and the unselected box spans y
			// 2 to 14.
			if (tab.isSelected()) {
			    g2.drawRect(2,1, tab.getWidth()-5, tab.getHeight()-5);
			} else {
			    g2.drawRect(2,2, tab.getWidth()-5, tab.getHeight()-6);
			}
		}

		// Unselected tabs get a top line in the band's dark colour, matching the separator drawn
		// by paintTabRowBackground.
		if (!tab.isSelected()) {
			g2.setStroke(plainStroke);
			g.setColor(band[band.length-1]);
			g.drawLine(0,0, tab.getWidth()-1,0);
		}
	}

	/**
	 * Closed polygon with two-pixel diagonal cuts at the lower corners; for a 60 by 18 tab the
	 * points run (0,0), (0,15), (2,17), (57,17), (59,15), (59,0), and the shape closes back along
	 * y 0.
	 */
	protected Shape getTabShape(int tabWidth, int tabHeight)
	{
		Polygon p = new Polygon();
		p.addPoint(0, 0);
		p.addPoint(0, tabHeight-3);
		p.addPoint(2, tabHeight-1);
		p.addPoint(tabWidth-3, tabHeight-1);
		p.addPoint(tabWidth-1, tabHeight-3);
		p.addPoint(tabWidth-1, 0);
		return p;
	}

	/**
	 * Uses the same points as getTabShape but stays open, so drawing it omits the top edge from
	 * (59,0) back to (0,0).
	 */
	protected Shape getTabOutline(int tabWidth, int tabHeight)
	{
		GeneralPath p = new GeneralPath();
		p.moveTo(0,0);
		p.lineTo(0, tabHeight-3);
		p.lineTo(2, tabHeight-1);
		p.lineTo(tabWidth-3, tabHeight-1);
		p.lineTo(tabWidth-1, tabHeight-3);
		p.lineTo(tabWidth-1, 0);
		return p;
	}

	public Insets getTabInsets(TabbedComponentPanel t)
	{
		return new Insets(0,0,0,0);
	}

	public Insets getMainPanelInsets(TabbedComponentPanel t)
	{
	    // With tabs, the bottom inset equals the number of band lines, leaving room for the band
	    // drawn by paintMainBorder.
	    if (t.getTabCount() > 0) return new Insets(5,5,band.length,5);
	    return new Insets(5,5,5,5);
	}

	/**
	 * Four highlight rows, then a dark shadow row, read when the object is created; the last entry
	 * also serves as the separator colour for the tab row and unselected tabs.
	 */
	Color[] band = new Color[] {
		UIManager.getColor("TabbedPane.highlight"),
		UIManager.getColor("TabbedPane.highlight"),
		UIManager.getColor("TabbedPane.highlight"),
		UIManager.getColor("TabbedPane.highlight"),
		UIManager.getColor("TabbedPane.darkShadow")
	};

	public void paintMainBorder(Graphics g, Rectangle r, TabbedComponentPanel t)
	{
	    int k = band.length;
	    // k lengthens both frames downward over the band when tabs exist.
	    if (t.getTabCount() == 0) k = 0;
		g.setColor(Color.lightGray);
		g.drawRect(r.x - 2, r.y - 2, r.width+3, r.height+1+k);
		g.setColor(Color.gray);
		g.drawRect(r.x - 1, r.y - 1, r.width+1, r.height+1+k);

		// The band is drawn for two or more tabs, or for a single tab when showsOnlyOneTab is
		// true; for r at (5,5) sized 100 by 50, its lines fall at y 56 to 60.
		if ((t.getTabCount() > 0) && ((t.getTabCount() != 1)||t.showsOnlyOneTab())) {
			for (int i = 0; i < band.length; i++) {
				g.setColor(band[i]);
				g.drawLine(r.x, r.y + r.height + i + 1, r.x + r.width-1, r.y + r.height + i + 1);
			}
		}
	}

	public void paintTabRowBackground(Graphics g, TabbedComponentPanel t, Rectangle r)
	{
	    g.setColor(getBackground(t));
	    g.fillRect(0,0, (int)r.getWidth() + 1, (int)r.getHeight() + 1);
	    g.setColor(band[band.length-1]);
	    // The separator is inset five pixels from each end; adding .99 before truncating rounds a
	    // fractional width up unless the fraction is under .01.
	    g.drawLine(5, 0, (int)(r.getWidth() + .99)-5, 0);
	}

	/**
	 * Takes the first non-null background from c or its ancestors, stopping after c itself if it
	 * is not a Container, and falls back to the UIManager's Panel.background.
	 */
	private Color getBackground(Component c)
	{
	    Color bkgnd = null;
	    while(bkgnd == null && c != null)
	    {
	        bkgnd = c.getBackground();
	        if (c instanceof Container)
	            c = ((Container)c).getParent();
	        else
	            c = null;
        }

	    if (bkgnd == null)
	        bkgnd = UIManager.getColor("Panel.background");
	    return bkgnd;
	}

	public void paintBackground(Graphics g, TabbedComponentPanel t)
	{
	    g.setColor(getBackground(t));
	    g.fillRect(0,0, t.getWidth(), t.getHeight());
	}


}
