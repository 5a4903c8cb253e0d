/*
 * Provides a toolbar of three buttons that switch the Pixie inspector between its default, paint
 * and library views. The buttons come from the frame's actions, and a change listener on the
 * inspector re-runs updateControls. updateControls sets each button's enabled state and marks the
 * button that matches the sheet the inspector is showing.
 */
package com.t4l.ib.pixie;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.ToolbarButton;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PixieInspectorTabs extends AbstractT4LToolbar {
    
    private static final long serialVersionUID = 1L;
    ToolbarButton libraryInspectorViewButton;
    ToolbarButton defaultInspectorViewButton;
    ToolbarButton paintInspectorViewButton;
    PixieFrame frame;
    
    public PixieInspectorTabs(PixieFrame frame) {
        super(true);
        
        this.frame = frame;
        
        libraryInspectorViewButton = frame.actions.makeToolbarButton(frame.actions.libraryInspectorView, false, false, true);
        defaultInspectorViewButton = frame.actions.makeToolbarButton(frame.actions.defaultInspectorView, false, false, true);
        paintInspectorViewButton = frame.actions.makeToolbarButton(frame.actions.paintInspectorView, false, false, true);
        
        // Buttons are laid out in default, paint, library order, which differs from the order they
        // were created in.
        add(defaultInspectorViewButton, 0, 0, true);
        add(paintInspectorViewButton, 0, 0, true);
        add(libraryInspectorViewButton, 0, 0, true);
        
        // Any inspector change event resyncs button state, so selection follows sheet switches
        // made from anywhere.
        frame.inspector.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateControls();
            }
        });
    }
    
    /**
     * Updates the enabled state of the inspector view buttons and selects the one
     * matching the sheet the inspector currently shows.
     */
    public void updateControls() {
        // The buttons are enabled when a document is open and the project view isn't showing.
        boolean canUsePaintTools = false;
        DocumentEditor documentEditor = frame.getDocumentEditor();
        boolean projectView = frame.projectMenu != null && frame.projectMenu.isVisible();
        
        paintInspectorViewButton.setEnabled(documentEditor != null && !projectView);
        libraryInspectorViewButton.setEnabled(documentEditor != null && !projectView);
        defaultInspectorViewButton.setEnabled(documentEditor != null && !projectView);
        
        // The paint-view action itself is enabled here whenever a document is open; this method
        // has no branch that disables it.
        if (documentEditor != null) {
            canUsePaintTools = true;
            frame.actions.paintInspectorView.setEnabled(canUsePaintTools);
        }
        
        InspectorSheet sheet = frame.inspector.getSheet();
        
        // The paint-mode lock sheet also counts as the paint view, so the paint button stays
        // selected while that lock notice replaces the paint tools.
        paintInspectorViewButton.setSelected(sheet == frame.paintToolsSheet
                || sheet == frame.inspector.paintLayerCollaborationLockSheet);
        libraryInspectorViewButton.setSelected(sheet == frame.libraryInspectorSheet);
        // Default is selected whenever neither of the other two buttons is, so exactly one button
        // ends up selected.
        defaultInspectorViewButton.setSelected(!paintInspectorViewButton.isSelected()
                && !libraryInspectorViewButton.isSelected());
    }
}
