/*
 * Handles actions from the name editor's contextual item: it selects the editor's contextual nodes
 * and then asks the editor to rename them.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.UserCancelledException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PxNameEditorContextualListener implements ActionListener {

    final PxNameEditor editor;

    PxNameEditorContextualListener(PxNameEditor editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Selection happens for every event source, before the source is checked, so even other
        // sources replace the current selection.
        editor.select(editor.contextualArray, true);
        if (src == editor.nameContextualItem) {
            try {
                editor.changeName();
            } catch (UserCancelledException ex) {
                return;
            }
        }
    }
}
