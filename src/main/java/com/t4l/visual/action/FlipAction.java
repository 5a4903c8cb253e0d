/*
 * Mirrors document nodes horizontally or vertically about the centre of a flip rectangle. Nodes
 * that accept a transform get a mirror matrix. Other fillable nodes that don't have multiple fills
 * get only their fill paint mirrored. A mirror about a fixed centre is its own inverse, so undo
 * simply runs doWork again.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class FlipAction extends AsynchronousAction
{
   private static final long serialVersionUID = 1L;

   /**
    * True mirrors left to right (x scaled by -1); false mirrors top to bottom.
    */
   boolean horizontal;
   /**
    * Either one rectangle shared by all nodes or one per node by index; if it is null or its first
    * entry is null, doWork computes and keeps the union bounds of the nodes.
    */
   Rectangle2D[] flipRects = null;

   public FlipAction(InitiatingActionContext context, DocumentNode[] nodes, boolean horizontal)
         throws LockedException
   {
      this(context, nodes, horizontal, (Rectangle2D) null);
   }

   public FlipAction(InitiatingActionContext context, DocumentNode[] nodes, boolean horizontal,
         Rectangle2D flipRectangle) throws LockedException
   {
      super(context, nodes);
      this.horizontal = horizontal;
      // A null rectangle is stored as a one-element array holding null, which doWork replaces with
      // the nodes' bounds.
      flipRects = new Rectangle2D[] { flipRectangle };
   }

   public FlipAction(InitiatingActionContext context, DocumentNode[] nodes, boolean horizontal,
         Rectangle2D[] flipRects) throws LockedException
   {
      super(context, nodes);
      this.horizontal = horizontal;
      this.flipRects = flipRects;
   }

   @Override
   public boolean concatenateAfter(ActionContext context, Action action)
   {
      return false;
   }

   /**
    * Returns the bounds of the objects without effects.
    *
    * @param objects
    * the group the bounds of which are to be returned
    * @return the bounds of all elements
    */
   public Rectangle2D getBounds(Object[] objects)
   {
      // Unions the bounds of every HasBounds entry, preferring bounds without effects; the
      // VisualMember cast fails for other HasBounds types, and the catch falls back to their plain
      // bounds. Returns null when no entry has bounds.
      Rectangle2D r = null;
      for (int i = 0; i < objects.length; i++)
      {
         if (objects[i] instanceof HasBounds)
         {
            if (r == null)
            {
               try
               {
                  r = ((VisualMember) objects[i]).getBoundsWithoutEffects();
               }
               catch (ClassCastException cce)
               {
                  r = ((HasBounds) objects[i]).getBounds();
               }
            }
            else
            {
               try
               {
                  r = r.createUnion(((VisualMember) objects[i]).getBoundsWithoutEffects());
               }
               catch (ClassCastException cce)
               {
                  r = r.createUnion(((HasBounds) objects[i]).getBounds());
               }
            }
         }
      }
      return r;
   }

   @Override
   protected boolean isConsideringTree()
   {
      return false;
   }

   @Override
   public void doWork(ActionContext context, TaskDescription description)
   {
      Object[] objects = getChangedObjects(context);

      AffineTransform[] transforms = new AffineTransform[objects.length];

      // The computed rectangle is stored back in flipRects, so undo flips about the same centre as
      // the first run.
      if (flipRects == null || flipRects[0] == null)
         flipRects = new Rectangle2D[] { getBounds(objects) };
      for (int i = 0; i < objects.length; i++)
      {
         Rectangle2D flipRectangle = null;
         // Falls back to the first rectangle when there is only one, when the array is shorter
         // than the node list, or when this node's entry is null.
         if (flipRects.length == 1 || flipRects.length <= i || flipRects[i] == null)
            flipRectangle = flipRects[0];
         else
            flipRectangle = flipRects[i];
         double centerX, centerY;
         centerX = flipRectangle.getX() + flipRectangle.getWidth() / 2;
         centerY = flipRectangle.getY() + flipRectangle.getHeight() / 2;
         // Combined as translate2 × flip × translate1, so a point moves to the origin, is
         // mirrored, then moves back. Example: a horizontal flip of a rect at x 10 with width 20
         // has centre 20; x 12 becomes -8, then 8, then 28.
         AffineTransform translate1 = AffineTransform.getTranslateInstance(-centerX,
               -centerY);
         AffineTransform flip;
         if (horizontal)
            flip = AffineTransform.getScaleInstance(-1, 1);
         else
            flip = AffineTransform.getScaleInstance(1, -1);
         AffineTransform translate2 = AffineTransform.getTranslateInstance(centerX,
               centerY);
         AffineTransform combined = new AffineTransform();
         combined.concatenate(translate2);
         combined.concatenate(flip);
         combined.concatenate(translate1);

         transforms[i] = combined;
      }
      for (int i = 0; i < objects.length; i++)
      {
         // Transformable nodes take the matrix and skip the paint step below.
         if (objects[i] instanceof CanTransform)
         {
            ((CanTransform) objects[i]).transform(transforms[i]);
            continue;
         }
         // Fillable nodes that are not transformable keep their geometry; only their single fill
         // paint is mirrored about the rectangle.
         if (objects[i] instanceof Fillable && !(objects[i] instanceof HasMultipleFills))
         {
            Rectangle2D flipRectangle = null;
            if (flipRects.length == 1 || flipRects.length <= i)
               flipRectangle = flipRects[0];
            else
               flipRectangle = flipRects[i];
            Paint p = ((Fillable) objects[i]).getFill();
            if (horizontal)
               ((Fillable) objects[i])
                     .setFill(VisualComponent.flipPaintHorizontal(p, flipRectangle));
            else
               ((Fillable) objects[i]).setFill(VisualComponent.flipPaintVertical(p,
                     flipRectangle));
         }
      }
   }

   @Override
   public void undoWork(ActionContext context, TaskDescription description)
   {
      // flipRects was fixed by the first doWork, so repeating the same mirror restores the
      // original.
      doWork(context, null);
   }

}
