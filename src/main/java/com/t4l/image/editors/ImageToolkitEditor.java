/*
 * Abstract base for per-format export settings panels. It owns the wrapped, read-only, transparent
 * description area that subclasses put at the top of their layout. It also holds a lazily created
 * listener list: subclasses call firePropertyChangeListeners when a control changes, and each
 * listener gets a PropertyChangeEvent with this panel as source. Subclasses supply the suffix,
 * description, settings map, and saving and restoring.
 */
package com.t4l.image.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.i18n.Localizable;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public abstract class ImageToolkitEditor extends JPanel implements Localizable {

    /**
     * Stays null until the first listener is added; firing checks for that and returns early.
     */
    Vector listeners = null;
    JTextArea description = new JTextArea();

    public ImageToolkitEditor() {
        super();

        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setOpaque(false);
        description.setEditable(false);

        // Rounds the dialog font size to the nearest point; for example, 12.6 + 0.5 truncates to
        // 13.
        Font font = new Font("Dialog", Font.PLAIN, (int) (MiscAWT.getDialogFontSize() + .5f));
        description.setFont(font);
        description.setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    public abstract String getFileSuffix();

    public void setDescriptionVisible(boolean b) {
        description.setVisible(b);
    }

    public abstract String getDescription();

    public abstract void saveSettings();

    public abstract void restoreSavedSettings();

    public abstract Map getSettings();

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listeners == null)
            listeners = new Vector();

        // Duplicate registrations are ignored, so a listener is called once per event.
        if (listeners.contains(listener))
            return;

        listeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listeners == null)
            return;
    }

    protected void firePropertyChangeListeners(String property, Object oldV, Object newV) {
        if (listeners == null)
            return;

        // Each listener gets a fresh event; a RuntimeException from one is printed and the loop
        // goes on to the rest.
        for (int i = 0; i < listeners.size(); i++) {
            try {
                PropertyChangeListener l = (PropertyChangeListener) listeners.get(i);

                l.propertyChange(new PropertyChangeEvent(this, property, oldV, newV));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
