/*
 * Wraps the HTTP proxy settings panel with OK, Cancel and Revert buttons and can show it in its
 * own dialog. Editing is allowed only when the roaming preferences can be written; otherwise every
 * child of the settings panel is disabled, a notice is shown and OK is the only button. The
 * buttons share one listener that saves or reloads through the wrapped panel and hides the dialog,
 * after which showDialog reports whether Cancel was used.
 */
package com.t4l.swing;

import com.t4l.net.HttpProxyPanel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ProxyPanel extends SaveablePanel {
    
    SaveablePanel   proxyPanel = new HttpProxyPanel();
    JButton       ok = new JButton ("OK"), cancel = new JButton ("Cancel"), 
    revert = new JButton ("Revert");
    /**
     * Set when the dialog was dismissed with Cancel.
     */
    private boolean   cancelled = false;
    public  boolean   isDirty() { return proxyPanel.isDirty(); }
    
    /**
     * Cancel hides without saving and Revert reloads stored values; OK saves before hiding, so if
     * save throws, the trace is printed and the dialog stays open.
     */
    ActionListener  actionListener = new ActionListener () {
        public void actionPerformed (ActionEvent e) {
            
            if (e.getSource() == cancel) { cancelled = true; dialog.hide(); }
            try {
                if (e.getSource() == revert) { load(); }
                if (e.getSource() == ok) {
                    cancelled = false;
                    save(); dialog.hide();
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    };
    
    /**
     * Created anew by each showDialog call; the button handlers hide whichever dialog was made
     * last.
     */
    JDialog dialog;
    
    public void load() throws Exception { 
        proxyPanel.load();
    }
    
    public boolean save() throws Exception { 
        // A read-only panel reports that nothing was saved.
        if (!isEnabled()) return false;
        return proxyPanel.save();
    }
    
    public ProxyPanel () {
        setLayout (new GridBagLayout());
        
        GridBagConstraints  c = new GridBagConstraints ();
        
        c.gridx = 0; c.gridy = 0;
        c.weightx = 1; c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets (5,5,5,5);
        add (proxyPanel, c);
        
        c.gridy++;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        
        FlowLayout 	flowLayout = new FlowLayout ();
        flowLayout.setHgap(6);
        flowLayout.setAlignment (FlowLayout.RIGHT);
        JPanel	buttonRow = new JPanel (flowLayout);
        
        // Must run before the buttons are chosen, since the branch below reads the result.
        setEnabled (PreferenceManager.roaming.canWrite());
        if (!isEnabled()) {
            disablePanel(proxyPanel);
            add (new JLabel ("You must be an administrator to edit these settings."), c);
            buttonRow.add (ok);
        } else {
            buttonRow.add (cancel);
            buttonRow.add (revert);
            buttonRow.add (ok);
        }
        
        c.gridy++;
        add (buttonRow, c);
        
        ok.addActionListener (actionListener);
        cancel.addActionListener (actionListener);
        revert.addActionListener (actionListener);
        ok.setDefaultCapable(true);
    }
    
    /**
     * Disables every descendant depth first; the container passed in keeps its own state.
     */
    public static void   disablePanel (Container c) {
        Component    components[] = c.getComponents();
        for (int i = 0; i < components.length; i++) {
            components[i].setEnabled(false);
            if (components[i] instanceof Container) {
                disablePanel((Container)components[i]);
            }
        }
    }
    
    public int showDialog (JFrame host, String name, boolean modal) {
        dialog = new JDialog(host, name, modal);
        JPanel  contents = this;
        // OK becomes the button that Enter presses.
        dialog.getRootPane().setDefaultButton(ok);
        
        dialog.setContentPane(contents);
        dialog.pack();
        WindowManager.centerWindow(dialog);
        // For a modal dialog this blocks until a button or the window control hides it, so the
        // flag below reflects the user's choice; a modeless one returns at once.
        dialog.show();
        
        // Returns 2 when the cancelled flag is set and 1 otherwise; Cancel sets the flag, OK
        // clears it, and closing the window leaves it unchanged.
        if (cancelled) return 2;
        
        return 1;
    }
    
}
