/*
 * Creates dialogs through a replaceable process-wide factory and uses it to show modal OK and
 * OK/Cancel dialogs. The default factory climbs from the given component to the nearest Frame or
 * Dialog and wraps a modal JDialog around it. Each show method then lays the caller's content
 * above a DialogFooter and calls setVisible(true), which blocks on the modal dialog. A button
 * press hides the dialog first and then runs the matching Runnable.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public abstract class AbstractDialogFactory {

    /**
     * Shared by every caller of getGlobal until setGlobal replaces it.
     */
    private static AbstractDialogFactory globalFactory = new DefaultDialogFactory();

    public static void setGlobal(AbstractDialogFactory df) {
        // Passing null restores a fresh default factory, so getGlobal never returns null.
        if (df == null) {
            df = new DefaultDialogFactory();
        }
        globalFactory = df;
    }

    public static AbstractDialogFactory getGlobal() {
        return globalFactory;
    }

    public abstract  AbstractDialog createDialog(Component owner);

    static class DefaultDialogFactory extends AbstractDialogFactory {
        @Override
        public AbstractDialog createDialog(Component owner) {
            JDialogDialog d = null;
            // getWindowAncestor returns the nearest enclosing Window. One that is neither a Frame
            // nor a Dialog keeps the climb going, and the climb stops when the value becomes null.
            while (owner != null && !(owner instanceof Frame) && !(owner instanceof Dialog)) {
                owner = SwingUtilities.getWindowAncestor(owner);
            }
            if (owner == null) {
                // The owner must sit inside a Frame or Dialog hierarchy, otherwise no dialog is
                // built.
                throw new NullPointerException();
            }
            if (owner instanceof Frame) {
                d = new JDialogDialog((Frame)owner);
            }
            else if (owner instanceof Dialog) {
                d = new JDialogDialog((Dialog)owner);
            }
            // Modal, so the setVisible(true) call in the show methods blocks until a button hides
            // the dialog.
            d.setModal(true);
            return d;
        }
    }

    static class JDialogDialog extends JDialog implements AbstractDialog {
        private static final long serialVersionUID = 1L;

        public JDialogDialog() { }
        public JDialogDialog(Frame f) { super(f); }
        public JDialogDialog(java.awt.Dialog d) { super(d); }

        @Override
        public void setFrameIcon(Icon icon) {}

        /** Returns null if none exists. **/
        private Frame getFrame() {
            // Follows the owner chain upward, which passes through any intermediate dialogs, to
            // the first Frame.
            Window window = this;
            while (window != null && !(window instanceof Frame)) {
                window = window.getOwner();
            }
            return (Frame)window;
        }

        @Override
        public void setVisible(boolean visible) {
            if (visible) {
                Frame frame = getFrame();
                // Restores a minimized owning frame before showing, so the dialog does not open
                // while its frame is iconified.
                if (frame != null && frame.getState() == Frame.ICONIFIED) {
                    frame.setState(Frame.NORMAL);
                }
            }
            super.setVisible(visible);
        }

        @Override
        public void pack() {
            //Packed twice on purpose.
            super.pack();
            super.pack();
        }

    }

    /**
     * A single OK button whose listener closes the dialog and then runs okRunnable on the event
     * thread. A null okRunnable fails only when the button is clicked.
     */
    public final void showOKDialog(Component owner, JComponent content, final Runnable okRunnable) {
        final AbstractDialog dialog = createDialog(owner);
        DialogFooter dialogFooter = DialogFooter.createDialogFooter(DialogFooter.OK_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_NONDEFAULT);
        dialogFooter.getButton(DialogFooter.OK_OPTION).addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                okRunnable.run();
            }
        });
        // The button caption comes from the Strings lookup for the key "OK".
        dialogFooter.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("OK"));
        dialog.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        // The constraints object is reused, so these 8-pixel margins also apply to the footer
        // cell.
        c.insets = new Insets(8, 8, 8, 8);
        dialog.getContentPane().add(content, c);
        // The footer stretches only horizontally and has weighty 0, so all extra height goes to
        // the content in row 0.
        c.fill = GridBagConstraints.HORIZONTAL;
        // The footer goes in the same column, one row below the content.
        c.gridy = 1;
        c.weighty = 0.0;
        dialog.getContentPane().add(dialogFooter, c);
        dialog.setVisible(true);
    }

    /**
     * Same layout as showOKDialog, with a Cancel button that also hides the dialog first and then
     * runs cancelRunnable.
     */
    public final void showOKCancelDialog(Component owner, JComponent content, final Runnable okRunnable, final Runnable cancelRunnable) {
        final AbstractDialog dialog = createDialog(owner);
        DialogFooter dialogFooter = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_NONDEFAULT);
        dialogFooter.getButton(DialogFooter.OK_OPTION).addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                okRunnable.run();
            }
        });
        dialogFooter.getButton(DialogFooter.CANCEL_OPTION).addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                cancelRunnable.run();
            }
        });
        dialogFooter.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("OK"));
        dialogFooter.getButton(DialogFooter.CANCEL_OPTION).setText(Strings.Get("Cancel"));
        dialog.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(8, 8, 8, 8);
        dialog.getContentPane().add(content, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 1;
        c.weighty = 0.0;
        dialog.getContentPane().add(dialogFooter, c);
        dialog.setVisible(true);
    }

}
