/*
 * Merges canvas members into one flattened image from a group of three Object-menu items. Each
 * menu item maps to a merge mode. merge collects the members for that mode, sorts them into canvas
 * order and paints them into a VisualImage. It then performs one CombinedAction that sets soft
 * links on the members, adds the image and removes the originals. updateObjectMenu installs the
 * items and then calls updateMenuItem, which enables each item from the leading selection and its
 * canvas. acceptsSelection also stores this editor in the document editor under KEY_MERGE_EDITOR.
 */
package com.t4l.ib.editors;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetSoftlinkAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class IBMergeEditor extends Editor {
    
    
    /**
     * Mode codes passed to merge; the action listener picks one from the clicked menu item.
     */
    static int MERGE_ALL = 0;
    
    
    static int MERGE_VISIBLE = 1;
    
    
    static int MERGE_LINKED = 2;
    
    
    /**
     * Key under which acceptsSelection registers this editor with the document editor on every
     * call.
     */
    public static String KEY_MERGE_EDITOR = "merge.editor";
    
    
    JMenuItem mergeAllItem;

    
    JMenuItem mergeVisibleItem;

    
    JMenuItem mergeLinkedItem;


    public IBMergeEditor(ApplicationFrame af) {
        super(af);

        mergeAllItem = new JMenuItem(Strings.Get("IBMergeEditor.MergeAllLayers"));
        mergeVisibleItem =
                new JMenuItem(Strings.Get("IBMergeEditor.MergeVisibleLayers"));
        mergeLinkedItem =
                new JMenuItem(Strings.Get("IBMergeEditor.MergeLinkedLayers"));

        mergeAllItem.addActionListener(actionListener);
        mergeVisibleItem.addActionListener(actionListener);
        mergeLinkedItem.addActionListener(actionListener);
    }


    public UpdateModel createUpdateModel() {
        // Built over AddAction and RemoveAction, the two action types that merge itself places
        // inside its CombinedAction.
        return new DefaultUpdateModel(this, new Class[] { AddAction.class, RemoveAction.class });
    }


    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            // Starts at -1, so a source that matches none of the three items reaches merge with no
            // valid mode. No branch there collects members, the list stays empty and merge returns
            // before building any action.
            int mode = -1;

            if (src == mergeAllItem) {
                mode = MERGE_ALL;
            } else if (src == mergeVisibleItem) {
                mode = MERGE_VISIBLE;
            } else if (src == mergeLinkedItem) {
                mode = MERGE_LINKED;
            }
            merge(mode);
        }
    };


    public void merge(int mode) {
        try {
            Vector actions = new Vector();
            VisualCanvas canvas = appFrame.getCanvas();
            DocumentEditor docEditor = appFrame.getDocumentEditor();

            SelectionModel selectionModel = docEditor.getSelectionModel();

            VisualMember leadingMember =
                    (VisualMember) selectionModel.getLeadingSelection();
            // Insertion index for the merged image: the leading member's position on the canvas,
            // except in MERGE_ALL, where it is reset to 0.
            int index = canvas.getIndex(leadingMember);

            Vector members = new Vector();

            if (mode == MERGE_ALL) {
                index = 0;
                DocumentNode children[] = canvas.getChildArray();

                for (int i = 0; i < children.length; i++) {
                    members.add(children[i]);
                }
            } else if (mode == MERGE_VISIBLE) {
                DocumentNode children[] = canvas.getChildArray();

                for (int i = 0; i < children.length; i++) {
                    if (((VisualMember) children[i]).isVisible()) {
                        members.add(children[i]);
                    }
                }
            } else if (mode == MERGE_LINKED) {
                // The leading member comes first, followed by every object from getSoftLinks.
                // sortChildren below then puts them into canvas order.
                Object softLinks[] = leadingMember.getSoftLinks();
                members.add(leadingMember);

                for (int i = 0; i < softLinks.length; i++) {
                    members.add(softLinks[i]);
                }
            }

            DocumentNode list[] =
                    (DocumentNode[]) members.toArray(new DocumentNode[members.size()]);

            // Returns with no action when nothing was collected, for example MERGE_VISIBLE on a
            // canvas whose children are all hidden.
            if ((list == null) || (list.length == 0)) {
                return;
            }

            list = canvas.sortChildren(list);

            actions.add(new SetSoftlinkAction(docEditor.getActionManager()
                    .newActionContext(), list, true));

            // The image is painted from list while the members are still on the canvas; their
            // RemoveAction comes after the add in the combined action.
            BufferedImage newImage =
                    MiscAWT.paint(list, null, false, false, true);

            VisualImage background = new VisualImage(newImage);
            // The bounds come from the merged members, so the image covers the area they spanned.
            background.setBounds(MiscAWT.getBounds(list));

            AddAction addBackgroundAction =
                    new AddAction(docEditor.getActionManager()
                            .newActionContext(), canvas,
                            new DocumentNode[] { background }, index, false,
                            AddAction.AddType.NORMAL, null);

            actions.add(addBackgroundAction);

            actions.add(new RemoveAction(docEditor.getActionManager()
                    .newActionContext(), list));

            // The three steps reach the action manager as one CombinedAction, in this order: set
            // softlinks, add the image, remove the members.
            CombinedAction action =
                    new CombinedAction(docEditor.getActionManager()
                            .newActionContext(),
                            (Action[]) actions.toArray(new Action[actions.size()]));
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
            e.printStackTrace();
        }
    }


    public boolean acceptsSelection() {
        // Side effect on every call: registers this editor under KEY_MERGE_EDITOR before
        // acceptsLeadingSelection decides the result.
        appFrame.getDocumentEditor().set(KEY_MERGE_EDITOR, this);

        return acceptsLeadingSelection();
    }


    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualMember) {
            return true;
        }

        return false;
    }


    public JComponent[][] getComponents() {
        // A single empty row: this editor contributes menu items only and no panel components.
        return new JComponent[][] { new JComponent[0] };
    }


    public void updateComponents() {
    }


    public void updateMenuItem() {
        Object obj = getLeadingSelection();

        // When the leading selection is not a VisualMember, all three items keep their previous
        // enabled states.
        if (obj instanceof VisualMember) {
            // Linked merge needs getLinkedObjects to report more than one object for the leading
            // member.
            mergeLinkedItem.setEnabled((VisualMember
                    .getLinkedObjects(new VisualMember[] { (VisualMember) obj }).length > 1));

            VisualCanvas canvas = ((VisualMember) obj).getCanvas();

            if (canvas == null) {
                mergeVisibleItem.setEnabled(false);
                mergeAllItem.setEnabled(false);
            } else {
                // Example: a canvas with one child disables both items. With three children and a
                // hidden leading member, only Merge All stays enabled.
                mergeVisibleItem.setEnabled((canvas.getChildCount() > 1)
                        && ((VisualMember) obj).isVisible());
                mergeAllItem.setEnabled(canvas.getChildCount() > 1);
            }
        }
    }


    public void updateObjectMenu(JMenu menu) {
        // Adds nothing when shouldShow is false. Otherwise it inserts a separator only if the menu
        // already holds items.
        if (!shouldShow()) {
            return;
        }

        if (menu.getItemCount() > 0) {
            menu.addSeparator();
        }
        menu.add(mergeAllItem);
        menu.add(mergeVisibleItem);
        menu.add(mergeLinkedItem);

        updateMenuItem();
    }
}
