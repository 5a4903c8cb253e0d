/*
 * Popup menu tied to a button that opens after the button is held down for a short delay, or on a
 * plain click when there is no default action. Each press starts a background thread that sleeps
 * and then, if the press is still in progress, shows the menu through the event queue; the
 * button's mouse listeners set and clear that shared pressed flag. While the menu is visible,
 * extra listeners on the button map drags and releases into menu coordinates, so the user can
 * press, drag onto an item and release to choose it. When the menu hides, a release event is
 * replayed to the button's listeners.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PressupMenu extends JPopupMenu {
    
    /**
     * Milliseconds the button must stay pressed before the menu opens.
     */
    int PRESSUP_DELAY = 250;
    
    AbstractButton button;
    /**
     * When false, a quick click on the button also opens the menu.
     */
    boolean hasDefault = false;
    
    /**
     * Adds the drag and release listeners to the invoker when the menu opens and removes them when
     * it closes, so they are live only while it is shown.
     */
    PopupMenuListener popupMenuListener = new PopupMenuListener() {
        
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            JPopupMenu   popup = (JPopupMenu)e.getSource();
            Component    c     = popup.getInvoker();
            
            if (c instanceof AbstractButton) {
                ((AbstractButton)c).addMouseListener(mListener);
                ((AbstractButton)c).addMouseMotionListener(mmListener);
            }
            if (c instanceof JMenuItem) {
                ((JMenuItem)c).addMouseListener(mListener);
                ((JMenuItem)c).addMouseMotionListener(mmListener);
            }
            // On macOS, clears any highlight left from an earlier drag so no item starts out
            // selected or armed.
            if (OSTricks.usingMac) {
                for (int i = 0; i < popup.getComponentCount(); i++) {
                    c = popup.getComponent(i);
                    if (c instanceof AbstractButton) ((AbstractButton)c).setSelected(false);
                    if (c instanceof JMenuItem)      ((JMenuItem)c).setArmed(false);
                }
            }
            
            // Cleared so the close handler can tell whether a release on an item ended this
            // showing.
            mouseReleasedEvent = null;
        }
        
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            JPopupMenu   popup = (JPopupMenu)e.getSource();
            Component    c     = popup.getInvoker();
            
            if (c instanceof AbstractButton) {
                ((AbstractButton)c).removeMouseListener(mListener);
                ((AbstractButton)c).removeMouseMotionListener(mmListener);
            }
            if (c instanceof JMenuItem) {
                ((JMenuItem)c).removeMouseListener(mListener);
                ((JMenuItem)c).removeMouseMotionListener(mmListener);
            }
            // If no release on an item was recorded, a synthetic release at (1,1) on the button is
            // built; either way the event is then passed to each of the button's mouse listeners,
            // including the one here that clears the pressed flag.
            if (mouseReleasedEvent == null) mouseReleasedEvent = new MouseEvent(button, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 1, 1, false);
            
            if (mouseReleasedEvent != null) {
                MouseListener ml[] = button.getMouseListeners();
                for (int i = 0; i < ml.length; i++)
                    ml[i].mouseReleased(mouseReleasedEvent);
            }
        }
        
        public void popupMenuCanceled(PopupMenuEvent e) {}
        
    }; // popupMenuListener
    
    /**
     * Runs on the button while the menu is open, so the release point arrives in button
     * coordinates and must be shifted into menu coordinates.
     */
    MouseAdapter    mListener = new MouseAdapter(){
        @Override
        public void mouseReleased(MouseEvent e) {
            Component invoker = getInvoker();
            // The menu sits below the button when horizontal and to its right when vertical.
            // Example: a horizontal toolbar button 24 pixels high, released at (10, 40), maps to
            // (10, 16) in the menu.
            int x = e.getPoint().x - (isHorizontal() ? 0 : invoker.getWidth());
            int y = e.getPoint().y - (isHorizontal() ? invoker.getHeight() : 0);
            
            // Null when the point falls outside the menu.
            Component c = getComponentAt(x, y);
            
            boolean b = false;
            if (c instanceof AbstractButton || c instanceof JMenuItem) {
                b = true;
                boolean clicked = false;
                // A selected button or armed menu item is clicked; the release is stored so the
                // close handler replays it instead of a synthetic one.
                if (((AbstractButton)c).isSelected()) { ((AbstractButton)c).doClick(); clicked = true; }
                if (c instanceof JMenuItem && ((JMenuItem)c).isArmed()) { ((JMenuItem)c).doClick(); clicked = true; }
                if (clicked) { mouseReleasedEvent = e; setVisible(false); }
            }
            
            // Forwarding the release to children that are not items happens only on macOS.
            if (!OSTricks.usingMac) return;
            
            if (c != null && !b) {
                MouseEvent e2 = new MouseEvent(c, e.getID(), e.getWhen(), e.getModifiers(), x, y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
                // A scroll pane is retargeted to the view inside its viewport, though the event
                // keeps the scroll pane as its source.
                if (c instanceof JScrollPane) c = ((JViewport)((JScrollPane)c).getComponent(0)).getComponent(0);
                MouseListener ml[] = c.getMouseListeners();
                if (ml != null) {
                    for (int i = 0; i < ml.length; i++) {
                        ml[i].mouseReleased(e2);
                    }
                }
            }
        }
    };
    /**
     * On macOS only, tracks a drag from the held button across the menu and highlights the item
     * under the pointer.
     */
    MouseMotionListener mmListener = new MouseMotionListener(){
        public void mouseDragged(MouseEvent e) {
            if (!OSTricks.usingMac) return;
            Component invoker = getInvoker();
            int x = e.getPoint().x - (isHorizontal() ? 0 : invoker.getWidth());
            int y = e.getPoint().y - (isHorizontal() ? invoker.getHeight() : 0);
            Component c = getComponentAt(x, y);
            boolean b = false;
            if (c instanceof AbstractButton) { ((AbstractButton)c).setSelected(true); b = true; }
            if (c instanceof JMenuItem)      { ((JMenuItem)c).setArmed(true);         b = true; }
            
            // Every other child is cleared so at most one item looks highlighted.
            for (int i = 0; i < getComponentCount(); i++) {
                Component c2 = getComponent(i);
                if (c2 != c) {
                    if (c2 instanceof AbstractButton) ((AbstractButton)c2).setSelected(false);
                    if (c2 instanceof JMenuItem)      ((JMenuItem)c2).setArmed(false);
                }
            }
            // Children that are not items, such as a scroll pane's view, receive the drag as a
            // mouse move.
            if (c != null && !b) {
                MouseEvent e2 = new MouseEvent(c, e.getID(), e.getWhen(), e.getModifiers(), x, y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
                if (c instanceof JScrollPane) c = ((JViewport)((JScrollPane)c).getComponent(0)).getComponent(0);
                MouseMotionListener mml[] = c.getMouseMotionListeners();
                if (mml != null) {
                    for (int i = 0; i < mml.length; i++) {
                        mml[i].mouseMoved(e2);
                    }
                }
            }
        }
        public void mouseMoved(MouseEvent e) {} 
    };
    
    /**
     * Set on press and cleared on click, release or exit; the delay thread reads it after
     * sleeping.
     */
    boolean mousedown = false;
    MouseAdapter buttonAdapter = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            mousedown = true;
            // A new thread for each press keeps the sleep off the event thread.
            Thread t = new Thread (showPopup, "Show popup");
            t.start();
        }
        
        @Override
        public void mouseClicked(MouseEvent e) {
            mousedown = false;
            super.mouseClicked(e);
            
            // With no default action, a click opens the menu at once instead of waiting for the
            // delay.
            if (!hasDefault && !isShowing()) displayPopup.run();
        }
        
        @Override
        public void mouseExited(MouseEvent e) {
            mousedown = false;
            super.mouseExited(e);
        }
        
        @Override
        public void mouseReleased(MouseEvent e) {
            mousedown = false;
            super.mouseReleased(e);
        }
    };
    
    public PressupMenu(AbstractButton button, boolean hasDefault) {
        super();
        init (button, hasDefault);
    }
    public PressupMenu(String label, AbstractButton button, boolean hasDefault) {
        super(label);        
        init (button, hasDefault);
    }
    
    /**
     * The constructors call this once; another call would register the listeners a second time.
     */
    public void init (AbstractButton ab, boolean hasDefault) {
        addPopupMenuListener(popupMenuListener);
        
        this.hasDefault = hasDefault;
        button = ab;
        button.addMouseListener(buttonAdapter);
    }
    
    MouseEvent  mouseReleasedEvent = null;
    
    /**
     * If the button was released or left during the sleep, the menu is not shown.
     */
    Runnable showPopup = new Runnable() {
        public void run() {
            try { Thread.sleep(PRESSUP_DELAY); } catch (InterruptedException e) { Thread.yield(); }
            if (mousedown)
            MiscAWT.invokeLater (displayPopup); 
        }
    };
    
    /**
     * Toggles the menu: shows it beside the button, or if it already shows, hides it and clicks
     * any selected items.
     */
    Runnable displayPopup = new Runnable() {
        public void run () {
            if (!isShowing()) {
                if (isHorizontal()) show(button, 0, button.getHeight());
                else                show(button, button.getWidth(), 0);
            } else {
                boolean consumed = false;
                for (int i = 0; i < getComponentCount(); i++) {
                    Component c = getComponent(i);
                    if (c instanceof JMenuItem) {
                        JMenuItem   item = (JMenuItem)c;
                        // The menu is hidden before the click, so the item's action runs with the
                        // menu closed.
                        if (item.isSelected()) { setVisible(false); item.doClick(); consumed = true; }
                    }
                }
                if (!consumed) {
                    setVisible(false);
                }
            }
        }
    };
    
    
    /**
     * Treats the button as horizontal unless its parent is a vertical JToolBar or a Toolbar whose
     * orientation is not horizontal.
     */
    public boolean isHorizontal() {
        boolean is = true;
        Container container = button.getParent(); // may or may not be a Toolbar
        if (container instanceof JToolBar) {
            if (((JToolBar)container).getOrientation() == SwingConstants.VERTICAL) is = false;
        } else if (container instanceof Toolbar) {
            return ((Toolbar)container).orientation == SwingConstants.HORIZONTAL;
        }
        
        return is;
    }
}
