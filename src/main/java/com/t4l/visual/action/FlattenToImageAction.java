/*
 * Replaces a set of visual members with one raster image painted from them, which an optional
 * filter can alter. doWork records each member's position, removes the members, paints them, and
 * inserts the image into their parent under the reserved ID. undoWork deletes the image and
 * reinserts the recorded members. setImageFilter takes effect only if it is called before doWork.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.image.BufferedImage;

public class FlattenToImageAction extends Action
{
   VisualCanvas oldParent, newParent, parent;
   ImageFilter filter;
   /**
    * Position records of the removed members, built in doWork and cleared after undo; undoWork
    * needs them to put the members back.
    */
   ChildData[] originals;

   /**
    * ID the image asks for, reserved in the constructor so a redo recreates the image under the
    * same ID.
    */
   long newGuyID = -1;

   public FlattenToImageAction(InitiatingActionContext context, Object[] members)
         throws LockedException
   {
      // Entries that are not visual members are dropped here; if none remain, the main constructor
      // throws.
      this(context, isolateVisualMembers(members));
   }

   public FlattenToImageAction(InitiatingActionContext context, VisualMember member)
         throws LockedException
   {
      this(context, new VisualMember[] { member });
   }

   public FlattenToImageAction(InitiatingActionContext context, VisualMember[] members)
         throws LockedException
   {
      super(context, members);

      if (members.length == 0)
      {
         throw new IllegalArgumentException("Illegal attempt to flattern zero members.");
      }

      newGuyID = DocumentNodeUtils.generateUniqueID(-1, members[0].getDocument(), null);

   }

   public void setImageFilter(ImageFilter filter)
   {
      this.filter = filter;
   }

   public static VisualMember[] isolateVisualMembers(Object[] selection)
   {
      int ctr = 0;
      for (int i = 0; i < selection.length; i++)
         if (selection[i] instanceof VisualMember)
            ctr++;
      VisualMember[] result = new VisualMember[ctr];
      ctr = 0;
      for (int i = 0; i < selection.length; i++)
         if (selection[i] instanceof VisualMember)
            result[ctr++] = (VisualMember) selection[i];
      return result;
   }

   @Override
   public boolean concatenateAfter(ActionContext context, Action a)
   {
      return false;
   }

   @Override
   protected void doWork(ActionContext context, TaskDescription taskDescription)
         throws Exception
   {
      DocumentNode[] originalObjects = getChangedObjects(context);
      originals = new ChildData[originalObjects.length];

      // Both checks throw before anything is removed, so a bad selection leaves the document
      // unchanged.
      for (int i = 0; i < originalObjects.length; i++)
      {
         if (originalObjects[i] == null)
         {
            throw new NullPointerException("There was no object");
         }
         if (((VisualMember) originalObjects[i]).getParent() == null)
         {
            throw new NullPointerException("There was no parent");
         }
         originals[i] = new ChildData(originalObjects[i]);
      }
      // The image goes into the first member's parent, whose child order is also used to sort the
      // members.
      VisualComponent parent = (VisualComponent) ((VisualMember) originalObjects[0]).getParent();
      originalObjects = parent.sortChildren(originalObjects);
      // The last sorted member's index minus the number of other members. Example: members at 2, 5
      // and 7 give 7 - 2 = 5, the slot the top member falls to once the two below it are gone.
      int highestIndex = parent.getIndex(originalObjects[originalObjects.length - 1])
            - (originalObjects.length - 1);

      // Removal runs backwards, from the last record to the first.
      for (int i = originals.length - 1; i >= 0; i--)
      {
         originals[i].remove(context);
      }

      BufferedImage bi = MiscAWT.paint(originalObjects, null, false, false, true);
      if (filter != null)
         filter.filter(bi);

      VisualImage newImage;

      // When the first member is an image selection, the result stays an image selection that
      // carries its transient values and its outline mapped through its transform.
      if (originalObjects[0] instanceof ImageSelection)
      {
         ImageSelection old = (ImageSelection) originalObjects[0];
         newImage = new ImageSelection(bi);
         newImage.setTransientValues(old.getTransientValues());
         ((ImageSelection) newImage).setShape(old.getTransform().createTransformedShape(
               old.getShape()));
      }
      else
      {
         newImage = new VisualImage(bi);
      }

      // Sized to the combined bounds of the removed members, so the image covers the area they
      // occupied.
      newImage.setBounds(MiscAWT.getBounds(originalObjects));

      TreePosition p = TreePosition.forChildIndex(parent, highestIndex);
      p.insertNode(newImage, getTreeModel(context), false);

      // The -1 branch adopts the ID the inserted image received; otherwise the image asks for the
      // reserved ID.
      if (newGuyID == -1)
      {
         newGuyID = newImage.getID();
      }
      else
      {
         newImage.requestID(newGuyID);
      }

      setSelectionAfterAction(new DocumentNode[] { newImage });
   }

   @Override
   protected void undoWork(ActionContext context, TaskDescription taskDescription)
         throws Exception
   {
      DocumentNode[] theGroup = getSelectionAfterAction(context);
      // Deletes the image, reinserts each member from its record and makes those members the
      // selection before the action.
      TreePosition.removeNodeFromParent(getTreeModel(context), theGroup);
      DocumentNode[] newSelection = new DocumentNode[originals.length];

      for (int i = 0; i < originals.length; i++)
      {
         DocumentNode c = originals[i].reinsert(context);
         newSelection[i] = c;
      }

      setSelectionBeforeAction(newSelection);
      // The records are dropped; the next doWork rebuilds them.
      originals = null;
   }
}
