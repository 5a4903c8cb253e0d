package com.t4l.swing;

import com.t4l.OSTricks;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Ensures that the JPopup menu highlights the first item of the menu.
 */
public class FixedPopupMenu extends JPopupMenu {
    /**
     * The listener for complying with highlighting the proper menu item.
     */
    protected static PopupMenuListener popupMenuListener;

    static {
        // Shared by every instance. Just before the menu shows, the first child is selected and
        // armed and all other children are cleared, so the first item is highlighted on opening.
        popupMenuListener = new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                JPopupMenu popup = (JPopupMenu) e.getSource();
                for (int i = 0; i < popup.getComponentCount(); i++) {
                    Component c = popup.getComponent(i);
                    if (i == 0) {
                        if (c instanceof AbstractButton) {
                            ((AbstractButton) c).setSelected(true);
                        }
                        if (c instanceof javax.swing.JMenuItem) {
                            ((javax.swing.JMenuItem) c).setArmed(true);
                        }
                    } else {
                        if (c instanceof AbstractButton) {
                            ((AbstractButton) c).setSelected(false);
                        }
                        if (c instanceof javax.swing.JMenuItem) {
                            ((javax.swing.JMenuItem) c).setArmed(false);
                        }
                    }
                }
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                //do nothing
            }

            public void popupMenuCanceled(PopupMenuEvent event) {
                // do nothing
            }
        };
    }

    /**
     * Constructs a JPopup menu that works on both Windows and Mac OS X.
     */
    public FixedPopupMenu() {
        super();
        addPopupMenuListener(popupMenuListener);
    }

    /**
     * Constructs a JPopup menu that works on both Windows and Mac OS X.
     * 
     * @param label
     *            The label of the Popup menu
     */
    public FixedPopupMenu(String label) {
        super(label);
        addPopupMenuListener(popupMenuListener);
    }

    /**
     * Sets the currently <em>selected</em> component of this popup menu. On a
     * Mac this has the side effect of marking all other components as not
     * selected or armed.
     * 
     * @param c -
     *            A component in this popup menu to make the currently selected
     *            component.
     */
    public void setSelected(Component c) {
        super.setSelected(c);

        //Fix highlighting bug on Mac when the MRJ version is 3.x
        if (OSTricks.usingMac && System.getProperty("mrj.version", "").startsWith("3.")) {
            for (int i = 0; i < getComponentCount(); i++) {
                Component other = getComponent(i);
                // Exactly one menu item ends up armed and selected, namely c; every other item is
                // cleared.
                if (c != other && other instanceof javax.swing.JMenuItem) {
                    ((javax.swing.JMenuItem) other).setArmed(false);
                    ((javax.swing.JMenuItem) other).setSelected(false);
                } else if (c == other && other instanceof javax.swing.JMenuItem) {
                    ((javax.swing.JMenuItem) c).setArmed(true);
                    ((javax.swing.JMenuItem) other).setSelected(true);
                }
            }
            this.repaint();
        }
    }
}
