package com.t4l.about;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.registrar.TrialPeriodRegistrar;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

/**
 * Manages creation of about dialogs that work with Mac OS X.
 * 
 */
public class AboutDialogManager {
    
    
    /**
     * Creates and returns a menu item (JMenuItem) to run the <code>AboutDialogHandler</code>
     * suitable for adding to the application's menu. 
     * @return a LocalizedMenuItem or <code>null</code> if there is a problem doing what was requested.
     */
    public static LocalizedMenuItem createAboutMenuItem(JFrame host, URL imgSource, TrialPeriodRegistrar registrar, String menuItemNameKey, String dialogTitleKey, LocalizedString dialogText) {
        // Passing null colors leaves the link with its default foreground and makes the body text
        // black.
        return createAboutMenuItem(host, imgSource, registrar, menuItemNameKey, dialogTitleKey, dialogText, null, null);
    }
    
    /**
     * Guards the Mac path so only the first call installs a handler; later calls on Mac return
     * null.
     */
    private static boolean calledBefore = false;
    /**
     * Creates and returns a menu item (JMenuItem) to run the <code>AboutDialogHandler</code>
     * suitable for adding to the application's menu. 
     * @return a LocalizedMenuItem or <code>null</code> if there is a problem doing what was requested.
     */
    public static LocalizedMenuItem createAboutMenuItem(JFrame host, URL imgSource, TrialPeriodRegistrar registrar, String menuItemNameKey, String dialogTitleKey, LocalizedString dialogText, Color textColor, Color linkColor) {
        // On Mac the caller's frame is replaced by a fresh JFrame, and only one about item is
        // built per run.
        if (OSTricks.usingMac) {
            if (calledBefore) {
                return null;
            }
            host = new JFrame();
            calledBefore = true;
        }
        // The final true makes this handler foremost at once, so the first About request is not
        // ignored.
        FrameAboutHandler handler = new FrameAboutHandler(host, new SimpleAboutDialogHandler(host, imgSource, registrar, dialogTitleKey, dialogText, textColor, linkColor), true);
        // A null action means an application menu handler took the request and no menu item is
        // needed.
        Action action = addAboutDialogHandler(handler, menuItemNameKey);
        if (action != null) {
            return new LocalizedMenuItem(action, menuItemNameKey);
        }
        return null;
    }


    
    /**
     * Throwable is caught because a missing Mac class surfaces as a linkage Error rather than an
     * Exception.
     */
    private static Action addAboutDialogHandler(final AboutDialogHandler handler, String name) {
        // try the Mac application menu handlers first, falling back to a menu action
        try {
            // Success leaves the event with the application menu, so there is no Swing action to
            // return.
            new Mac141AboutHandler(handler);
            return null;
        } catch (Throwable t) {
            try {
                new Mac131AboutHandler(handler);
                return null;
            } catch (Throwable t1) {
                Action aboutAction = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        handler.aboutDialogRequested();
                    }
                };
                // The name is the key as passed; LocalizedMenuItem is given the same key to
                // localize it.
                aboutAction.putValue(Action.NAME, name);
                return aboutAction;
            }
        }
    }

    
}
