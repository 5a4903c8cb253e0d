/*
 * Lets the user lock or unlock selected visual components from a check box in the object menu and
 * from a pair of contextual menu items. Every path ends in the static setLocked, which performs a
 * SetLockAction through the document editor's action manager; the instance version first turns off
 * text box editing on the selection. The valueIsAdjusting flag is raised while the check box is
 * set from the selection state, so the item listener does not turn that programmatic change into a
 * lock action. Static helpers report whether the active document's selection is locked or
 * unlocked.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetLockAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class LockEditor extends Editor {
    /**
     * Turns user toggles of lockItem into setLocked calls, and ignores events fired while
     * valueIsAdjusting is true.
     */
    ItemListener menuListener = new ItemListener(){
        public void itemStateChanged(ItemEvent e) {
            if(!valueIsAdjusting){
                if(e.getSource() == lockItem){
                    setLocked(lockItem.isSelected());
                }
            }
        }
    };
    /**
     * Set only around programmatic setSelected calls and cleared in finally blocks, so a thrown
     * exception cannot leave the listener muted.
     */
    boolean valueIsAdjusting=false;
    
	/** Creates a new instance of LockEditor */
    public LockEditor(ApplicationFrame appFrame) {
        super(appFrame);
        // Field initializers, lockItem's among them, have run once super returns, so the item
        // exists here.
        lockItem.addItemListener(menuListener);
    }

    /** <!-- createUpdateModel -->
     * Creates the UpdateModel for the Editor.<BR>
     * This model is used to determine which actions and/or XML names
     * should cause the appframe to call this object back with an update()
     * notification.
     */
    public UpdateModel createUpdateModel(){
        return new DefaultUpdateModel( this,
                null,
                new Class[]{SetLockAction.class});
    }

    /**
     * Ends text box editing on the current selection, then applies the lock state to the current
     * document editor through the static helper.
     */
    public void setLocked( boolean locked ) { 
        appFrame.setTextBoxEditing(getSelection(), false);
        setLocked(getDocumentEditor(), locked);
    }
    
    /**
     * Both building and performing the action can throw LockedException. Either one is printed,
     * and a failure while building skips perform.
     */
    public static void setLocked(DocumentEditor docEditor, boolean locked) {     
        SetLockAction action = null;
        try {
            action = new SetLockAction( docEditor.getActionManager().newActionContext(), locked ); 
        } catch (LockedException e) {
            e.printStackTrace();
            return;
        }
        try {
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
            e.printStackTrace();
        }
    }
        
    /**
     * Does nothing unless shouldShow allows it. Appends the check box after a separator when the
     * menu already has items, with its state taken from isSelectionLocked; errors are reported to
     * ErrorManager.
     */
    public void updateObjectMenu( JMenu menu ){
        if ( !shouldShow() ) 
            return;
        try {
            valueIsAdjusting=true;
            if (menu.getItemCount() > 0)
                menu.addSeparator();
            lockItem.setSelected(isSelectionLocked());
            menu.add( lockItem );
        } catch (Exception e) {
            System.err.println("Error setting up lock menu options...");
            ErrorManager.println(e);
        }finally{
            valueIsAdjusting=false;
        }
    }
    
    /**
     * Both contextual items are created together on the first updateContextualMenu call, so
     * checking one of them covers both.
     */
    public void updateEditorLocale( Locale l ) {
        lockItem.updateLocale(l);
        if (lockContextualItem!=null) {
            lockContextualItem.updateLocale(l);
            unlockContextualItem.updateLocale(l);
        }
    }
    
    public boolean acceptsSelection(){
        return acceptsLeadingSelection();
    }
    
    public boolean acceptsObject(DocumentNode obj) {
        return obj instanceof VisualComponent;
    }
    
    /**
     * Returns a single empty row of components.
     */
    public JComponent[][] getComponents(){
        return new JComponent[][]{new JComponent[0]};
    }
    
    /**
     * Waits in 50 ms steps until lockItem is set, then syncs the check box with the selection's
     * lock state without firing a lock action.
     */
    public void updateComponents(){
        while(lockItem==null){
            try{
                Thread.sleep(50);
            }catch(Exception e){
                Thread.yield();
            }
        }
        
        try{
            valueIsAdjusting=true;
            lockItem.setSelected(isSelectionLocked());
        }finally{
            valueIsAdjusting=false;
        }
    }
    
    LocalizedCheckBoxMenuItem lockItem = new LocalizedCheckBoxMenuItem("LockEditor.LockMenu");
    LocalizedMenuItem lockContextualItem, unlockContextualItem;
    public JMenuItem getUnlockContextualMenuItem() {
        return unlockContextualItem;
    }
    /**
     * Holds the object passed to the latest updateContextualMenu call; the shared listener selects
     * it before locking or unlocking.
     */
    DocumentNode[] contextualArray=new DocumentNode[0];
    /**
     * The items and their listener are built once and reused on later calls. If the clicked object
     * is in the selection, the whole selection decides: a locked member enables Unlock, an
     * unlocked member enables Lock, and any non-VisualMember disables both. Otherwise only the
     * clicked object counts. In either case areLocksAvailable can disable both items.
     */
    public void updateContextualMenu( JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        contextualArray = new DocumentNode[] {clickedObject};
        if (lockContextualItem==null) {
            lockContextualItem = new LocalizedMenuItem( "LockEditor.LockMenu" );
            unlockContextualItem = new LocalizedMenuItem( "LockEditor.UnlockMenu" );
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object src = e.getSource();
                    
                    // select the clicked object before changing its lock
                    select(contextualArray, false);
                    
                    if (src==lockContextualItem)
                        setLocked(true);
                    else
                        setLocked(false);
                }
            };
            lockContextualItem.addActionListener(actionListener);
            unlockContextualItem.addActionListener(actionListener);
        }
        boolean canLock=false, canUnlock=false;
        SelectionModel selectionModel = getSelectionModel();
        if (selectionModel.contains(contextualArray)) {
            DocumentNode[] selection = selectionModel.getSelection();
            for (int i=0 ; i<selection.length ; i++) {
                if (selection[i] instanceof VisualMember) {
                    VisualMember member = (VisualMember)selection[i];
                    if (member.isLocked())
                        canUnlock = true;
                    else
                        canLock = true;
                } else {
                    canUnlock = canLock = false; // if found a non-visualmember, also cannot unlock
                    break;
                }
            }
            boolean locksAvailable = areLocksAvailable(contextualArray);
            if (!locksAvailable)
                canUnlock=canLock=false;
        } else {
            // Requires clickedObject to be a VisualComponent, or this cast throws
            // ClassCastException.
            VisualComponent component = (VisualComponent)clickedObject;
            if (component instanceof VisualMember) {
                canUnlock = component.isLocked();
                canLock = !canUnlock;
            }
            boolean locksAvailable = areLocksAvailable(component);
            if (!locksAvailable)
                canUnlock=canLock=false;
        }
        // The items are added for any object except the canvas, which gets them only when
        // showContextualItemsForCanvas returns true.
        if (!(clickedObject instanceof VisualCanvas) || showContextualItemsForCanvas()) {
            lockContextualItem.setEnabled(canLock);
            unlockContextualItem.setEnabled(canUnlock);
            if (menu.getComponentCount()>0)
                menu.addSeparator();
            menu.add(lockContextualItem);
            menu.add(unlockContextualItem);
        }
    }
    
    /**
     * Returns false, so the canvas gets no lock items unless a subclass overrides this.
     */
    public boolean showContextualItemsForCanvas() {
        return false;
    }
    
    /**
     * True when any selected VisualComponent is locked, counting cloneable ones only when
     * includeCloneable is set. Returns true when there is no active document editor and false for
     * an empty selection.
     */
    public static boolean isSelectionLocked(DocumentManager docManager, boolean includeCloneable) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor==null)
            return true;

        DocumentNode[] nodes = docEditor.getSelectionModel().getSelection();
        if (nodes.length==0)
            return false;
        
        boolean found=false;
        for(int i=0;i<nodes.length;i++) {
            if(nodes[i] instanceof VisualComponent && nodes[i].isLocked() &&
                    (includeCloneable || !((VisualComponent)nodes[i]).isCloneable())){
                return true;
            }
        }
         return false;
    }
    /**
     * Leaves cloneable components out, so the menu check box shows only locks on non-cloneable
     * ones.
     */
    public boolean isSelectionLocked() {
        return isSelectionLocked(getDocumentManager(), false);
    }
    
    /**
     * True only when no selected VisualComponent is locked. Other nodes are ignored, so an empty
     * selection and a missing document editor both give true.
     */
    public static boolean isSelectionUnlocked(DocumentManager docManager){
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor==null)
            return true;

        Object[] nodes = docEditor.getSelectionModel().getSelection();
        boolean unlocked=true;
        for(int i=0;i<nodes.length;i++) {
             if(nodes[i] instanceof VisualComponent){
                if(((VisualComponent)nodes[i]).isLocked()){
                    unlocked = false;
                }
            }
        }
         return unlocked;
    }
    public boolean isSelectionUnlocked(){
        return isSelectionUnlocked(getDocumentManager());
    }
}
