/*
 * Lets the user mark the selected visual components as scalable or not through a check box in the
 * object menu. Toggling the item builds a SetScalableAction and performs it through the document's
 * action manager, which records each component's earlier flag so the change can be undone.
 * updateObjectMenu sets the check box from the selection and raises valueIsAdjusting meanwhile, so
 * the item listener does not treat that as a user toggle.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualComponent;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * An editor for deciding if a selection is or is not scalable into a printed area.
 */
public class BasicScalingEditor extends Editor
{
    /**
     * An action for setting the scale-ability of a selection of objects.
     */
    public static class SetScalableAction extends AsynchronousAction
    {
		private static final long serialVersionUID = 1L;
	
		Hashtable<Long, Boolean> original;
        boolean newState;
        
        public SetScalableAction(InitiatingActionContext context, boolean newState) throws LockedException
        {
        	// Only root VisualComponents from the current selection become the action's objects.
        	this(context, isolateScalableComponents(context.getSelectionModel().getSelection()), newState);
        }
    
        protected SetScalableAction(InitiatingActionContext context, DocumentNode[] objects, boolean newState) throws LockedException
        {
            super(context, objects);
            this.newState = newState;
            // Stop if no objects are changed because the action is called on an object that is not a VisualComponent
            if (getChangedObjects(context).length == 0) throw new IllegalArgumentException();
        }
    
        protected static DocumentNode[] isolateScalableComponents(DocumentNode[] obj)
        {
			// get just the VisualComponents out of the selection
			List<DocumentNode> scalableComponents = new ArrayList<DocumentNode>();
			for (int i=0; i<obj.length; i++) {
				if (obj[i] instanceof VisualComponent) {
					scalableComponents.add(obj[i]);
				}
			}
			// ensure that non-root objects in the container are not added to the action
			return DocumentNodeUtils.filterRootObjects(DocumentNodeUtils.toDocumentNodeArray(scalableComponents));
        }

        public boolean concatenateAfter(ActionContext context, Action next)
        {
            // Returning false keeps each toggle as its own undo step.
            return false;
        }
    
        public void doWork(ActionContext context, TaskDescription taskDescription)
        {
            DocumentNode[] obj = getChangedObjects(context);
            // The earlier flags are captured only on the first run, so a redo after an undo keeps
            // the first snapshot and does not overwrite it with newState.
            if (original == null) {
                original = new Hashtable<Long, Boolean>();
                for (int i = 0; i < obj.length; i++) {
                    VisualComponent c = (VisualComponent) obj[i];
                    original.put(c.getID(), c.isScalable());
                }
            }
            for (int i = 0; i < obj.length; i++) {
                VisualComponent c = (VisualComponent) obj[i];
                c.setScalable(newState);
            }
        }
    
        public void undoWork(ActionContext context, TaskDescription taskDescription)
        {
            Object[] obj = getChangedObjects(context);
            for (int i = 0; i < obj.length; i++) {
                VisualComponent c = (VisualComponent)obj[i];
                // Looks up each component's flag by ID in the snapshot taken by doWork.
                c.setScalable(original.get(c.getID()));
            }
        }
    }

    ItemListener menuListener = new ItemListener()
    {
		public void itemStateChanged(ItemEvent e)
		{
			// Raised by updateObjectMenu while it sets the check box, so that setSelected call
			// does not trigger an action.
			if (valueIsAdjusting > 0) return;
			if (e.getSource() == scalableItem) {
				setScalable(scalableItem.isSelected());
			}
		}
    };

    int valueIsAdjusting = 0;

    LocalizedCheckBoxMenuItem scalableItem = new LocalizedCheckBoxMenuItem("ScalingEditor.ScalingMenu");

    public void setScalable(boolean b)
    {
        // Text box editing on the selection is ended before the scalable change is applied.
        appFrame.setTextBoxEditing(getSelection(), false);
        setScalable(getDocumentEditor(), b);
    }

    public static void setScalable(DocumentEditor docEditor, boolean b)
    {
        try
        {
			Action action = new SetScalableAction(docEditor.getActionManager().newActionContext(), b);
			docEditor.getActionManager().perform(action);
		}
        catch (LockedException e)
        {
			// A locked document only prints the trace, so nothing is changed. An
			// IllegalArgumentException from an empty selection is not caught here and reaches the
			// caller.
			e.printStackTrace();
		}
    }

    public BasicScalingEditor (ApplicationFrame<?> appFrame)
    {
    	super(appFrame);
        scalableItem.addItemListener(menuListener);
    }
    ///////////////////////////////////////////////////
    // Editor interface implementations needing overridden:
    ///////////////////////////////////////////////////

    public Editor.UpdateModel createUpdateModel()
    {
		// Lists SetScalableAction as the action type this editor's update model is built around.
		return new DefaultUpdateModel(this, new Class[] { SetScalableAction.class });
    }

    public boolean acceptsSelection()
    {
    	return acceptsAllInSelection(true);
    }
    
    public boolean acceptsObject(DocumentNode obj)
    {
		return obj instanceof VisualComponent;
    }

    public boolean isSelectionScalable()
    {
        return isSelectionScalable(getDocumentManager());
    }

    /**
     * Returns true if any selected VisualComponent is scalable, or if no document editor is selected.
     * An empty selection is not scalable.
     */
    public static boolean isSelectionScalable(DocumentManager docManager)
    {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        // With no document editor selected, the method reports scalable.
        if (docEditor == null) return true;
        Object[] obj = docEditor.getSelectionModel().getSelection();
        if( obj.length == 0 ) {
            return false;
        }
        // Example: a selection of a non-visual node, a component with the flag off and one with it
        // on gives true at the third element; if none has the flag on, the result is false.
        for(int i=0; i<obj.length; i++) {
            if( obj[i] instanceof VisualComponent ) {
                VisualComponent vc = (VisualComponent) obj[i];
                if( vc.isScalable() ) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateObjectMenu(JMenu menu)
    {
        if (!shouldShow()) {
            return;
        }
        try {
            valueIsAdjusting++;
            // The check box shows whether any selected component is scalable.
            scalableItem.setSelected(isSelectionScalable());
            menu.add(scalableItem);
        } catch (Exception e) {
            System.err.println("Error setting up scalable menu options...");
            ErrorManager.println(e);
        } finally {
            // The counter is lowered in finally, so an error while building the menu still leaves
            // the listener active.
            valueIsAdjusting--;
        }
    }

    public JComponent[][] getComponents()
    {
        // One empty row: this editor adds no inspector controls, only the menu item.
        return new JComponent[][] { {} };
    }

    public void updateComponents()
    {
    }
}
