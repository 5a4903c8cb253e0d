package com.t4l.io.novel;

import com.t4l.io.location.sidebar.SidebarLocation;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Used to make a ui widget that allows a user to edit a SidebarLocation.
 */
abstract class SidebarLocationEditor extends JPanel {
    private static final long serialVersionUID = 1L;

    public SidebarLocationEditor(LayoutManager layout) {
        super(layout);
    }

    public SidebarLocationEditor() {
    }

    /**
     * @return the created SidebarLocation
     */
    public abstract SidebarLocation getSidebarLocation();
}
