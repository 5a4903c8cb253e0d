/*
 * Gathers the selected visual members into one new group that is inserted where they sat in their
 * canvas. In button mode, a lone selected group is replaced by a clip-art copy with every scroll
 * bar hidden. The constructor filters the selection and reserves the group's ID. doWork records,
 * removes and regroups the members, and undoWork, which needs those records, deletes the group and
 * reinserts the members.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;

public class GroupAction extends AsynchronousAction
{
   private static final long serialVersionUID = 1L;

   /**
    * Two passes: the first counts the members so the array is sized exactly, the second copies
    * them in selection order.
    */
   public static VisualMember[] isolateVisualMembers(Object[] selection)
   {
      int ctr = 0;
      for (int i = 0; i < selection.length; i++)
         if (selection[i] instanceof VisualMember)
            ctr++;

      VisualMember[] members = new VisualMember[ctr];
      ctr = 0;
      for (int i = 0; i < selection.length; i++)
         if (selection[i] instanceof VisualMember)
            members[ctr++] = (VisualMember) selection[i];

      return members;
   }

   public GroupAction(InitiatingActionContext context) throws LockedException
   {
      this(context, context.getSelectionModel().getSelection(), false);
   }

   /**
    * When true, doWork marks the group as a button.
    */
   boolean asButton = false;
   /**
    * Member position records from the last doWork; undoWork reads them, then clears them.
    */
   ChildData[] originals;

   public GroupAction(InitiatingActionContext context, Object[] selection)
         throws LockedException
   {
      this(context, selection, false);
   }

   public GroupAction(InitiatingActionContext context, Object[] selection,
         boolean asButton) throws LockedException
   {
      super(context, isolateVisualMembers(selection));

      // Reads back what the superclass stored, so the check covers the filtered members, not the
      // raw selection.
      selection = getChangedObjects(context);
      if (selection.length == 0)
      {
         throw new IllegalArgumentException(
               "There are no VisualMembers in the current selection.");
      }

      this.asButton = asButton;

      newGuyID = DocumentNodeUtils.generateUniqueID(-1, (DomDocument) context
            .getDocument(), null);
   }

   /**
    * Field initializers run before the constructor body, so this -1 does not overwrite the ID
    * reserved there; the ID is passed back to the generator on every doWork so a redo keeps it.
    */
   long newGuyID = -1;

   @Override
   protected void doWork(ActionContext context, TaskDescription taskDescription)
         throws Exception
   {
      DocumentNode[] members = getChangedObjects(context);

      originals = new ChildData[members.length];
      for (int i = 0; i < members.length; i++)
      {
         originals[i] = new ChildData(members[i]);
      }

      VisualCanvas vc = ((VisualMember) members[0]).getCanvas();

      // Sorted into child order so the last entry is the topmost member.
      members = members[0].getParent().sortChildren(members);

      // The topmost member's index minus the members below it, which is its slot once they are
      // removed. Example: members at 1, 4 and 6 give 6 - 2 = 4.
      int highestIndex = vc.getIndex(members[members.length - 1])
            - (members.length - 1);

      for (int i = originals.length - 1; i >= 0; i--)
      {
         originals[i].remove(context);
      }

      AbstractVisualGroup newGroup = null;
      // Button mode with a lone group clones that group instead of nesting it in a new one; the
      // original is still removed above.
      if (asButton && members.length == 1 && members[0] instanceof VisualGroup)
      {
         newGroup = (VisualGroup) ((VisualGroup) members[0]).cloneNode();
      }
      else
      {
         newGroup = VisualGroup.factory.createGroup(members);
      }

      newGuyID = DocumentNodeUtils.generateUniqueID(newGuyID, newGroup
            .getDocument(), null);
      newGroup.requestID(newGuyID);

      if (newGroup instanceof VisualGroup)
      {
         VisualGroup vg = (VisualGroup) newGroup;
         // Regular groups are set to not be clip art; button mode turns it back on below.
         vg.setClipArt(false);

         if (asButton)
         {
            disableScrollBars(vg);
            vg.setClipArt(true);
            vg.setValue("button", Boolean.TRUE);
            vg.recalculateOutline();
         }
      }

      TreePosition p = TreePosition.forChildIndex(vc, highestIndex);
      p.insertNode(newGroup, getTreeModel(context), false);

      setSelectionAfterAction(new DocumentNode[] { newGroup });
   }

   /**
    * Recurses through nested groups and hides both scroll bars of each scroll pane found at any
    * depth.
    */
   private void disableScrollBars(VisualGroup group)
   {
      for (int i = 0; i < group.getChildCount(); i++)
      {
         if (group.getChildAt(i) instanceof VisualScrollPane)
         {
            ((VisualScrollPane) group.getChildAt(i)).setVerticalScrollBarVisible(false);
            ((VisualScrollPane) group.getChildAt(i)).setHorizontalScrollBarVisible(false);
         }
         else if (group.getChildAt(i) instanceof VisualGroup)
         {
            disableScrollBars((VisualGroup) group.getChildAt(i));
         }
      }
   }

   @Override
   protected void undoWork(ActionContext context, TaskDescription taskDescription)
         throws Exception
   {
      // Removes the group, then reinserts each member from its record and restores the members as
      // the selection before the action.
      TreePosition.removeNodeFromParent(getTreeModel(context),
            getSelectionAfterAction(context));

      DocumentNode[] newSelection = new DocumentNode[originals.length];

      for (int i = 0; i < originals.length; i++)
      {
         DocumentNode c = originals[i].reinsert(context);
         newSelection[i] = c;
      }

      setSelectionBeforeAction(newSelection);
      originals = null;
   }

   @Override
   protected boolean concatenateAfter(ActionContext context, Action earlierAction)
   {
      return false;
   }
}
