/*
 * Shows the power menu in its own JWindow owned by the frame, dropped down just below the trigger
 * button. Escape hides the window, and opening it refreshes controls, localized text, size,
 * position, the visible card and any library panel before focus moves to the header.
 */
package com.t4l.swing.pm;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.Localization;
import com.t4l.swing.library.LibraryPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 * A popup menu window for application menus.
 * 
 */
public abstract class PowerMenuWindow extends PowerMenu {

    private static final long serialVersionUID = 1L;
    final JWindow window;
    protected final JFrame frame;

    protected PowerMenuWindow(JFrame frame, AbstractButton trigger) {

        super(trigger);
        window = new JWindow(frame);
        this.frame = frame;
        install(window.getContentPane());

        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        // Escape hides the window
        window.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKey, "exitWindow");
        // Bound under both input conditions, so Escape reaches the action from any focused
        // component in the window; SubpanelExecutor looks this action up by the "exitWindow" name.
        window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKey, "exitWindow");
        window.getRootPane().getActionMap().put("exitWindow", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                window.setVisible(false);
            }
        });

        // The two-line border, light blue outside and white inside, is added on every platform
        // except Mac.
        if (!OSTricks.usingMac) {
            ((JComponent) window.getContentPane()).setBorder(new CompoundBorder(new LineBorder(new Color(0x9AAFCA)), new LineBorder(
                    Color.WHITE)));
        }

        // Make the window focusable later on the event thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                window.setFocusable(true);
                window.setFocusableWindowState(true);
            }
        });
    }

    @Override
    public Component getComponent() {
        return window;
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Controls and localized text are updated before pack so the window is sized for its
            // final contents.
            updateControls();
            Localization.update(window.getContentPane(), Locale.getDefault());
            window.pack();
            // Example: a trigger at (40, 0) in its parent with height 24 gives (40, 24), which is
            // then turned into screen coordinates.
            Point p = triggerButton.getLocation();
            p.y += triggerButton.getHeight(); // go to the bottom to drop down
            SwingUtilities.convertPointToScreen(p, triggerButton.getParent());
            window.setLocation(p.x, p.y);

            // Without a default panel the "empty" card is shown.
            if (defaultPanel == null)
                cardLayout.show(cardPanel, "empty");
            else
                cardLayout.show(cardPanel, "default");

            window.setVisible(true);

            if (defaultPanel != null) {

                // Only the first LibraryPanel among the default panel's direct children is
                // refreshed.
                for (Component child : defaultPanel.getComponents()) {
                    if (child instanceof LibraryPanel) {
                        // Refresh library on open
                        ((LibraryPanel) child).update(true);
                        break;
                    }
                }
            }

            // Focus is requested in a later task, after the window has been shown.
            MiscAWT.invokeLater(new Runnable() {

                @Override
                public void run() {
                    header.grabFocus();
                }
            });

        } else {
            window.setVisible(false);
        }
    }

}
