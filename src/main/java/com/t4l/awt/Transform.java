/*
 * Wraps one of three transform kinds, affine, perspective or rectangular, and dispatches each
 * operation to whichever is set. Each constructor sets exactly one field, and the no-argument form
 * uses a new rectangular transform. Shapes go through createTransformedShape for affine
 * transforms; otherwise their path iterator is wrapped so every segment's coordinates are mapped
 * as they are read. clone, getTransform and createInverse all return new objects rather than
 * sharing the held transform.
 */
package com.t4l.awt;

import com.t4l.geom.RectangularTransform;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

import javax.media.jai.PerspectiveTransform;

public class Transform
{
   /**
    * Exactly one of these is non-null for any instance built by the constructors shown.
    */
   AffineTransform at;
   PerspectiveTransform pt;
   RectangularTransform rt;

   public Transform()
   {
      this(new RectangularTransform());
   }

   public Transform(RectangularTransform rect)
   {
      rt = rect;
   }

   public String toString()
   {
      // Checks the affine field first, whereas clone and transform check the rectangular one
      // first; with only one field set the order does not change the result.
      if (at != null)
         return "Transform[ " + at + " ]";
      else if (pt != null)
         return "Transform[ " + pt + " ]";
      else
         return "Transform[ " + rt + " ]";
   }

   public Object clone()
   {
      // Deep-copies the held transform so the clone can be changed independently.
      if (rt != null)
         return new Transform((RectangularTransform) rt.clone());
      else if (at != null)
         return new Transform((AffineTransform) at.clone());
      else
         return new Transform((PerspectiveTransform) pt.clone());
   }

   public boolean isIdentity()
   {
      if (at != null)
         return at.isIdentity();
      else if (rt != null)
         return rt.isIdentity();
      else
         return pt.isIdentity();
   }

   /**
    * Returns a copy, so callers cannot alter this transform through the result.
    */
   public Object getTransform()
   {
      if (rt != null)
         return rt.clone();
      else if (at != null)
         return at.clone();
      else
         return pt.clone();
   }

   public Transform(AffineTransform affine)
   {
      at = affine;
   }

   public Transform(PerspectiveTransform perspective)
   {
      pt = perspective;
   }

   public Point2D transform(Point2D src, Point2D dst)
   {
      if (rt != null)
         return rt.transform(src, dst);
      else if (at != null)
         return at.transform(src, dst);
      else
         return pt.transform(src, dst);
   }

   public PathIterator transform(final PathIterator pi)
   {
      return new PathIterator()
      {
         public int currentSegment(double[] d)
         {
            // Three points are mapped in place in the caller's array whatever the segment type;
            // slots beyond a segment's own points are mapped too but are not part of that segment.
            int k = pi.currentSegment(d);
            if (rt != null)
               rt.transform(d, 0, d, 0, 3);
            else if (at != null)
               at.transform(d, 0, d, 0, 3);
            else
               pt.transform(d, 0, d, 0, 3);

            return k;
         }

         public int currentSegment(float[] f)
         {
            int k = pi.currentSegment(f);
            if (rt != null)
               rt.transform(f, 0, f, 0, 3);
            else if (at != null)
               at.transform(f, 0, f, 0, 3);
            else
               pt.transform(f, 0, f, 0, 3);

            return k;
         }

         public int getWindingRule()
         {
            return pi.getWindingRule();
         }

         public boolean isDone()
         {
            return pi.isDone();
         }

         public void next()
         {
            pi.next();
         }
      };
   }

   public Transform createInverse() throws NoninvertibleTransformException, CloneNotSupportedException
   {
      // The inverse comes back wrapped in a new Transform of the same kind; failures from the
      // underlying inversion propagate.
      if (rt != null)
         return new Transform(rt.createInverse());
      else if (at != null)
         return new Transform(at.createInverse());
      else
         return new Transform(pt.createInverse());
   }

   public Shape transform(Shape shape)
   {
      if (shape == null)
         throw new NullPointerException("No shape was provided.");

      // Affine transforms map shapes directly; the other kinds rebuild the path point by point, so
      // curve control points are mapped like ordinary points.
      if (at != null)
         return at.createTransformedShape(shape);
      else
      {
         PathIterator src = shape.getPathIterator(null);
         // Carries over the source winding rule so the transformed shape fills the same regions.
         GeneralPath p = new GeneralPath(src.getWindingRule());
         p.append(transform(src), false);
         return p;
      }
   }
}
