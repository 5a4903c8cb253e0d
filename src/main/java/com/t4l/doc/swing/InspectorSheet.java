package com.t4l.doc.swing;

import com.t4l.i18n.Localizable;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Interface representing an inspector sheet such as the {@link SimpleInspectorSheet}.
 *
 */
public interface InspectorSheet extends Localizable
{
    /** Returns the name of this sheet. */
    String getName();

    /** Returns the GUI panel containing the inspector sheet contents. */
    JPanel getContents();

    /** Returns true if the this sheet should be shown based on the current selection. */
    boolean shouldShow();

    /** Populates the given menu with anything that is needed. */
    void populateMenu(JMenu menu);

} // public interface InspectorSheet
