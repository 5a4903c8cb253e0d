/*
 * Shows one content component as a floating panel on the palette layer of the trigger's enclosing
 * layered pane. The panel listens to mouse events on itself and on the trigger, both kept in
 * members: dragging moves the panel, and a pointer that moves outside every member hides it.
 * setLocation(Point) clamps against the container recorded while the layered pane was found, so
 * that lookup must run before any placement.
 */
package com.t4l;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.SoftBevelBorder;

public class JPalette extends JPanel implements MouseListener,MouseMotionListener
{
	JComponent def;
	boolean dragging = true;
	boolean closeOnMouseRelease = false;
	boolean closeOnMouseExit = false;
	boolean alwaysStayVisible = true;
	/**
	 * getLayeredPane sets this as a side effect to the last ancestor it visited, and setLocation
	 * uses it as the clamping bounds.
	 */
	Container container;
	JLayeredPane layeredPane;
	public Vector members = new Vector();
	GridBagConstraints c = new GridBagConstraints();

	public JPalette(Container trigger, JComponent def, Point where)
	{
		this(trigger, def, where, 3);
	}
	
	/**
	 * The order matters here: getLayeredPane must fill container before setLocation clamps against
	 * it. The trigger needs a JLayeredPane, JFrame, JWindow or JDialog ancestor, or else
	 * layeredPane is null.
	 */
	public JPalette(Container trigger, JComponent def, Point where,int margin)
	{
		super(new GridBagLayout());
		this.c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(margin, margin, margin, margin);
		layeredPane = getLayeredPane(trigger);
		addMember(this);
		addMember(trigger);
		this.def = def;
		updatePanel(def);
		layeredPane.add(this, JLayeredPane.PALETTE_LAYER);
		if (where != null)
			setLocation(where);
		this.setSize(this.getPreferredSize());
		this.setBorder(new CompoundBorder(LineBorder.createGrayLineBorder(), new SoftBevelBorder(0)));
	}

	/**
	 * Clamps the given Point in place, so the caller's object changes. For example, with a
	 * container 400 wide and a panel 100 wide, an x of 350 becomes 300. Because max runs before
	 * min, a panel wider than the container ends at a negative x.
	 */
	public void setLocation(Point p)
	{
		if (alwaysStayVisible)
		{
			p.x = Math.max(p.x, 0);
			p.x = Math.min(container.getWidth() - this.getWidth(), p.x);
			p.y = Math.max(p.y, 0);
			p.y = Math.min(container.getHeight() - this.getHeight(), p.y);
		}
		super.setLocation(p);
	}

	/**
	 * Replaces any earlier content so that only one component shows, laid out with the shared
	 * constraints c.
	 */
	public void updatePanel(JComponent newGuy)
	{
		this.removeAll();
		def = newGuy;
		add(def, c);
	}

	public JLayeredPane getLayeredPane(Container c)
	{
		for (Container t = c; t != null; t = t.getParent())
		{
			container = t;
			if (t instanceof JLayeredPane)
				return (JLayeredPane) t;
			if (t instanceof JFrame)
				return ((JFrame) t).getLayeredPane();
			if (t instanceof JWindow)
				return ((JWindow) t).getLayeredPane();
			if (t instanceof JDialog)
				return ((JDialog) t).getLayeredPane();
		}
		return null;
	}

	public void setDragging(boolean dragging)
	{
		this.dragging = dragging;
	}

	public void setCloseOnMouseExit(boolean closeOnMouseExit)
	{
		this.closeOnMouseExit = closeOnMouseExit;
	}

	public void setCloseOnMouseRelease(boolean closeOnMouseRelease)
	{
		this.closeOnMouseRelease = closeOnMouseRelease;
	}

	public void addMember(Component c)
	{
		members.add(c);
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
	}

	static Window getWindow(Container c)
	{
		for (; c != null; c = c.getParent())
		{
			if (c instanceof Window)
				return (Window) c;
		}
		return null;
	}

	private Point oldLoc = null;

	public void mousePressed(MouseEvent e)
	{
		oldLoc = e.getPoint();
	}

	public void mouseReleased(MouseEvent e)
	{
		if (closeOnMouseRelease)
			setVisible(false);
		oldLoc = null;
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
		if (closeOnMouseExit)
		{
			checkStatus(e);
		}
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseMoved(MouseEvent e)
	{
		checkStatus(e);
	}

	/**
	 * oldLoc stays at the press point. Because the palette moves with the pointer, each event's
	 * offset from oldLoc is the motion since the last move. For example, a press at (10,5)
	 * followed by a drag event at (14,5) shifts the panel right by 4.
	 */
	public void mouseDragged(MouseEvent e)
	{
		if (oldLoc == null)
			oldLoc = e.getPoint();
		if (dragging)
			translate(e.getPoint().x - oldLoc.x, e.getPoint().y - oldLoc.y);
	}

	public void checkStatus(MouseEvent e)
	{
		boolean ok = false;
		Point p = e.getPoint();
		// The pointer is mapped to screen coordinates once, then back into each member's
		// coordinates. converted is reset on each pass because convertPointFromScreen changes it
		// in place.
		SwingUtilities.convertPointToScreen(p, (Component)e.getSource());
				Point converted = new Point();
		for (int i = 0; i < members.size(); i++)
		{
			converted.x = p.x;
			converted.y = p.y;
			SwingUtilities.convertPointFromScreen(converted, (Component) members.elementAt(i));
			if ((((Component) members.elementAt(i)).contains(converted)))
				ok = true;
		}
		if (!ok)
			setVisible(false);
	}

	/**
	 * Detaches the listeners from every member, but members itself stays populated.
	 */
	public void dispose()
	{
		this.setVisible(false);
		layeredPane.remove(this);
		for (int i = 0; i < members.size(); i++)
		{
			((Component) members.elementAt(i)).removeMouseListener(this);
			((Component) members.elementAt(i)).removeMouseMotionListener(this);
		}
	}

	/**
	 * This calls the int overload, which in Component does not pass through the clamping
	 * setLocation(Point) override.
	 */
	public void translate(int dx, int dy)
	{
		Point p = this.getLocation();
		setLocation(p.x + dx, p.y + dy);
	}
}
