package com.t4l.swing.pm;

import com.t4l.UserCancelledException;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public abstract class SubpanelExecutor<T> {
    public final void execute(T subpanel, Map<String, Object> options) throws Exception {
        try {
            doExecute(subpanel, options);
            // The menu is hidden only after doExecute returns normally.
            hidePowerMenu(subpanel);
        } catch (Exception e) {
            boolean cancelled = false;
            // A cancellation leaves the menu open so the user can try again, and its exception is
            // dropped without being rethrown.
            if (e instanceof UserCancelledException) {
                // user cancelled: nothing to report
                cancelled = true;
            }
            if (!cancelled) {
                // attempt to hide the power menu:
                hidePowerMenu(subpanel);
                // Other failures also close the menu and are only printed here; execute never
                // rethrows them.
                e.printStackTrace();
            }
        }
    }

    protected void hidePowerMenu(T subpanel) {
        if (subpanel instanceof JComponent) {
            JComponent jc = (JComponent) subpanel;
            Window w = SwingUtilities.getWindowAncestor(jc);
            if (w instanceof JFrame || w instanceof JWindow) {
                RootPaneContainer jf = (RootPaneContainer) w;
                ActionEvent event = new ActionEvent(this, 0, "escape");
                // This relies on the "escape" action bound by PowerMenuPanel on the frame, or the
                // "exitWindow" action bound by PowerMenuWindow on its window; if the window has no
                // such action, get returns null and this line throws.
                jf.getRootPane().getActionMap().get(w instanceof JFrame ? "escape" : "exitWindow").actionPerformed(event);
            } else {
                System.err.println("SubpanelExecutor: no window found to dismiss PowerPanel");
            }
        } else {
            System.err.println("SubpanelExecutor: subpanel was not a JComponent");
        }
    }

    protected abstract void doExecute(T subpanel, Map<String, Object> options) throws Exception;
}
