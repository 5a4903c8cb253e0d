/*
 * Turns the stroke outline of each selected shape into a separate filled shape placed just above
 * its source, and switches the source's stroke off. The constructors filter the selection down to
 * shapes with an active stroke and reserve one ID per shape. doWork builds the copies, gives them
 * those IDs and selects them. undoWork removes the copies and switches the source strokes back on.
 */
package com.t4l.visual.action;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

public class ExtractStrokeAction extends AsynchronousAction
{
   private static final long serialVersionUID = 1L;

   public static VisualShape[] isolateStrokedShapes(Object[] selection,
         boolean throwExceptionIfNoneFound)
   {
      // Two passes: the first counts matches so the array is sized exactly, the second fills it in
      // selection order. Example: a stroked shape, an unstroked shape and a non-shape yield an
      // array of length 1.
      int ctr = 0;
      for (int i = 0; i < selection.length; i++)
         if (selection[i] instanceof VisualShape
               && ((VisualShape) selection[i]).isStrokeActive())
            ctr++;
      // With the flag false, an empty array is returned instead of throwing.
      if (ctr == 0 && throwExceptionIfNoneFound)
      {
         throw new RuntimeException(
               "No shapes with active strokes were found in the current selection.");
      }

      VisualShape[] strokedShapes = new VisualShape[ctr];
      ctr = 0;
      for (int i = 0; i < selection.length; i++)
         if (selection[i] instanceof VisualShape)
         {
            VisualShape shape = (VisualShape) selection[i];
            if (shape.isStrokeActive())
               strokedShapes[ctr++] = shape;
         }
      return strokedShapes;
   }

   public ExtractStrokeAction(InitiatingActionContext context)
         throws LockedException
   {
      // Throws before any action state exists when the selection holds no stroked shape.
      this(context, isolateStrokedShapes(context.getSelectionModel().getSelection(), true));
   }

   /**
    * One ID per extracted copy, indexed like the changed objects; reserved in the constructor and
    * reused on every doWork so a redo recreates each copy under the same ID.
    */
   long[] newStrokeIDs;

   public ExtractStrokeAction(InitiatingActionContext context,
         VisualShape[] shapes) throws LockedException
   {
      super(context, shapes);

      newStrokeIDs = new long[shapes.length];
      // Collects the IDs handed out in this loop, so two shapes in the same action don't receive
      // the same ID before any copy is in the document.
      Set<Long> generatedIDs = Sets.newHashSet();

      for (int i = 0; i < shapes.length; i++)
      {
         newStrokeIDs[i] = DocumentNodeUtils.generateUniqueID(-1,
               (DomDocument) context.getDocument(), generatedIDs);
      }
   }

   @Override
   protected void doWork(ActionContext context,
         TaskDescription taskDescription) throws Exception
   {
      DocumentNode[] changed = getChangedObjects(context);
      DocumentNode[] newSelection = new DocumentNode[changed.length];

      for (int i = 0; i < changed.length; i++)
      {
         VisualShape source = (VisualShape) changed[i];
         VisualCanvas canvas = source.getCanvas();
         // Insertion index one past the source, so the copy sits directly above it in the canvas
         // child order.
         int idx = canvas.getIndex(source) + 1;
         Shape shape = source.getStrokedShape();

         // Wrapping the stroked outline in an Area makes the copy a plain filled region whose fill
         // is the former stroke paint, so it renders where the stroke did.
         VisualShape copy = new VisualShape(new Area(shape));
         copy.setFillActive(true);
         copy.setFill(source.getStrokePaint());
         copy.setStrokeActive(false);
         copy.setTransform(source.getTransform());

         // The source stroke is switched off only after its outline and paint were read above, so
         // the outline is not drawn twice.
         source.setStrokeActive(false);

         // Re-checks the reserved ID against the current document and stores the result back, so
         // the next redo asks for the same ID again.
         newStrokeIDs[i] = DocumentNodeUtils.generateUniqueID(newStrokeIDs[i],
               (DomDocument) context.getDocument(), null);
         copy.requestID(newStrokeIDs[i]);

         DefaultTreeModel model = getTreeModel(context);
         TreePosition p = TreePosition.forChildIndex(canvas, idx);
         p.insertNode(copy, model, false);

         newSelection[i] = copy;
      }

      setSelectionAfterAction(newSelection);
   }

   @Override
   protected void undoWork(ActionContext context,
         TaskDescription taskDescription) throws Exception
   {
      // Removes the copies first, through the tree model when there is one, otherwise straight
      // from their parent.
      DocumentNode[] selection = getSelectionAfterAction(context);
      DefaultTreeModel treeModel = getTreeModel(context);
      for (int i = 0; i < selection.length; i++)
      {
         if (treeModel != null)
            treeModel.removeNodeFromParent(selection[i].getTreeNodeView());
         else
            selection[i].removeFromParent();
      }

      // Then switches strokes back on for the original shapes; the single-argument constructor
      // only admits shapes whose stroke was active.
      selection = getChangedObjects(context);
      for (int i = 0; i < selection.length; i++)
         ((VisualShape) selection[i]).setStrokeActive(true);
   }

   @Override
   protected boolean concatenateAfter(ActionContext context,
         Action earlierAction)
   {
      // Returns false for every earlier action, so this action is not combined with it.
      return false;
   }

}
