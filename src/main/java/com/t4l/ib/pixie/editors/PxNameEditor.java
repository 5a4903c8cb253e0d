/*
 * Adapts the generic name editor to this program: it keeps text, text bubbles, the main image and
 * the background image out of renaming, and it sets localized dialog strings. The strings are read
 * at construction and read again on every locale change, then pushed to the superclass dialog
 * setters. The listener in the same package reads contextualArray and nameContextualItem directly,
 * selecting the array and then starting changeName.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.NameEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.ib.pixie.Pixie;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMemberUtils;

import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PxNameEditor extends NameEditor {

    /**
     * Each value is read from the string table once, when the instance is created, so
     * updateEditorLocale has to refresh it later.
     */
    String DIALOG_MSG = Strings.Get("PxNameEditor.NameEditorTitleLabel"),
            DIALOG_TITLE = Strings.Get("PxNameEditor.NameEditorDialogTitle"),
            editMemberMenu = Strings.Get("PxNameEditor.NameEditorMenuItem");
    /**
     * This is compared by identity in the contextual listener and relocalized on a locale change,
     * which is why it is cast to Localizable there.
     */
    JMenuItem nameContextualItem;
    ApplicationFrame frame;

    public PxNameEditor(ApplicationFrame frame) {
        super(frame);
        this.frame = frame;
        setDialogMessage(DIALOG_MSG);
        setDialogTitle(DIALOG_TITLE);
    }

    @Override
    protected LocalizedMenuItem getEditMenuItem() {
        // The same string key that fills editMemberMenu is passed here, so the menu item and that
        // field show the same label.
        return makeMenuItem(null, null, true, "PxNameEditor.NameEditorMenuItem");
    }

    @Override
    public boolean acceptsObject(DocumentNode obj) {
        // Any one of these three checks is enough to refuse the node; only nodes that pass all
        // three reach the superclass's own test.
        if (VisualMemberUtils.isTextOrTextBubble(obj)
                || Pixie.isMainImage(obj)
                || Pixie.isBackgroundImage(obj)) {
            return false;
        }
        return super.acceptsObject(obj);
    }
    /**
     * The array starts empty, so a selection made from it before it is reassigned selects nothing.
     */
    DocumentNode contextualArray[] = new DocumentNode[0];

    @Override
    public void updateContextualMenu(JPopupMenu menu,
            DocumentNode clickedObject,
            Point2D p) {
    }

    @Override
    public void updateEditorLocale(Locale locale) {
        // The superclass is updated first, then the cached strings are re-read and re-applied,
        // because the dialog keeps whatever text it was last given.
        super.updateEditorLocale(locale);
        DIALOG_MSG = Strings.Get("PxNameEditor.NameEditorTitleLabel");
        DIALOG_TITLE = Strings.Get("PxNameEditor.NameEditorDialogTitle");
        setDialogMessage(DIALOG_MSG);
        setDialogTitle(DIALOG_TITLE);
        if (nameContextualItem != null) {
            ((Localizable) nameContextualItem).updateLocale(locale);
        }
    }
}
