/*
 * Declares the window operations that dialog code relies on, so callers can drive a dialog without
 * knowing its concrete window class; RootPaneContainer adds getContentPane.
 */
package com.t4l.swing;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;

public interface AbstractDialog extends RootPaneContainer {
    public abstract String getTitle();
    public abstract void dispose();
    public abstract void setResizable(boolean resizable);
    public abstract boolean isResizable();
    public abstract void setTitle(String title);
    public abstract void pack();
    public abstract void setVisible(boolean visible);
    public abstract boolean isVisible();
    public abstract void setLocationRelativeTo(Component owner);
    public abstract void setFrameIcon(Icon icon);
}
