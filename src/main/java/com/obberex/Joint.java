package com.obberex;

import java.io.Serializable;

/** This class represents two control points set into one joint.
 * Two Joints can be blended between themselves
 * to produce a third (in between) joint with
 * {@link #blendJoints(com.obberex.Joint, com.obberex.Joint, float)}.
 */      
   public class Joint implements Serializable {
   private static final long serialVersionUID = -957195239775490734L;
   
   public float dx1=0, dy1=0, dx2=0, dy2=0;

   public String toString() {
      return "["+dx1+"]["+dy1+"]["+dx2+"]["+dy2+"]";
      }
   public Joint() { }     
   public Joint(float dx1,float dy1,float dx2,float dy2) {
      this.dx1=dx1;
      this.dy1=dy1;
      this.dx2=dx2;
      this.dy2=dy2;
      }
   public Joint(Joint j) {
      this.dx1=j.dx1;
      this.dx2=j.dx2;
      this.dy1=j.dy1;
      this.dy2=j.dy2;
      }
   /**
    * Compares all four floats with !=, so NaN fields never match; hashCode is not overridden to
    * agree.
    */
   public boolean equals(Object obj) {
      if (!(obj instanceof Joint)) return false;
      Joint j=(Joint)obj;
      if (j.dx1!=dx1) return false;
      if (j.dy1!=dy1) return false;
      if (j.dx2!=dx2) return false;
      if (j.dy2!=dy2) return false;
      return true;
      }
   /**
    * Linear blend: d=0 copies j1, d=1 copies j2, d=0.5 gives the midpoint; d outside 0..1
    * extrapolates. This joint's fields are overwritten, so it may be j1 or j2 itself.
    */
   public void blendJoints(Joint j1,Joint j2,float d) {
      dx1=j1.dx1*(1-d)+j2.dx1*d;
      dy1=j1.dy1*(1-d)+j2.dy1*d;
      dx2=j1.dx2*(1-d)+j2.dx2*d;
      dy2=j1.dy2*(1-d)+j2.dy2*d;
      }
   }
