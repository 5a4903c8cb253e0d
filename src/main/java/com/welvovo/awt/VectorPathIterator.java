/*
 * Records the segments of a path in a growable list so they can be walked like an ordinary
 * PathIterator and also read, overwritten, appended or removed by index. The PathIterator
 * constructor drains the given iterator once and copies each segment's type and six coordinates
 * into an Entry. The Shape constructors pass in the shape's own iterator. One cursor is shared by
 * the iteration methods: next advances it, isDone compares it with the list size, currentSegment
 * reads at it, and reset or setPosition move it.
 */
package com.welvovo.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.Vector;

/**
 * An implementation of the PathIterator interface which supports a simple random access.
 * Segments can be read, replaced or removed by index.
 */

public class VectorPathIterator implements PathIterator {

   /**
    * Holds one segment: its PathIterator type code and its own copy of the coordinates, so later
    * changes to the caller's array do not reach it.
    */
   class
   Entry {
      /**
       * The type of the entry
       */
      int t;

      /**
       * The coeffecients of the entry.
       */
      double[] d; 
         
      public
      Entry( int type, double[] d ) {
         t = type;
         assign(d);
      }
      
      public 
      void assign( double[] d ) {
         // The array is sized from the first input only; later calls copy into that same array, so
         // an input longer than the first makes arraycopy throw.
         if (this.d == null)
            this.d = new double[d.length];
         
         System.arraycopy(d,0,this.d,0,d.length);
      }

      public
      Entry( Entry e ) 
      {
         t = e.t;
         assign(e.d);
      }
      
      public 
      Object clone()
      {
         return new Entry(this);
      }
   }
   
   Vector data = new Vector();
   
   public Object 
   clone() {
      return new VectorPathIterator( this );
   }
   
   public
   VectorPathIterator( VectorPathIterator other )  {
      for (int i=0;i<other.data.size();i++) {
         // Each entry is cloned, so the two iterators share no coordinate arrays; the cursor
         // restarts at 0 instead of copying the other's position.
         data.add( ((Entry)(other.data.get(i))).clone() );
      }
      
      windingRule = other.windingRule;
      ctr = 0;
   }

   public
   VectorPathIterator(Shape s) { this( s, null ); }

   public
   VectorPathIterator(Shape s, AffineTransform at ) { 
      this(s.getPathIterator( at )); 
   }

   public 
   VectorPathIterator() {
   }
   
   public 
   VectorPathIterator( Shape s, AffineTransform at, double flatness ) { 
   this(s.getPathIterator( at, flatness )); 
   }
   
   public 
   VectorPathIterator( PathIterator pi ) { 
      this(); 
      windingRule = pi.getWindingRule();
      while (!pi.isDone()) {
         // A fresh six-element array per segment, because currentSegment may fill up to six values
         // (three points for a cubic) and Entry keeps whatever length it is given.
         double pt[] = new double[6];
         int type = pi.currentSegment(pt);
         data.add( new Entry(type,pt) );
         pi.next();
      }
   }

   /**
    * Adds a segment to the end of the path.
    * A type of -1 becomes a move for the first segment and a line otherwise.
    */
   public void 
   add( int type, double[] d ) {
      // On an empty path, add(-1, pt) stores a SEG_MOVETO; a second add(-1, pt) then stores a
      // SEG_LINETO.
      if (type == -1) {
         if (getSize() == 0) 
            type = PathIterator.SEG_MOVETO;
         else 
            type = PathIterator.SEG_LINETO;
      }

      data.add( new Entry(type,d) );
   }

  public void
   setSegment(int i, double[] d) {
      // Overwrites coordinates in place and keeps the segment's type.
      Entry e = (Entry)data.get(i);
      e.assign(d);
   }
   

   public void
   setSegment(int i, float[] f) {
      // Widens the first six floats, so f needs six elements even for a line segment.
      double[] d =  { f[0], f[1], f[2], f[3], f[4], f[5] };
      setSegment( i, d );
   }


   public void 
   add( int type, float[] f ) {
      double[] d =  { f[0], f[1], f[2], f[3], f[4], f[5] };
      add( type, d );
   }
   
   /**
    * Index read by currentSegment; it runs from 0 up to the size, where the size means done.
    */
   int ctr = 0;
   int windingRule = WIND_EVEN_ODD;
   
   
   /**
    * Resets to the beginning of the vector.
    */
   public void reset() {
      ctr = 0;
   }
   
   
   public boolean 
   isDone() {
      // An empty path is done at once.
      if (ctr == data.size()) 
         return true;
      return false;
   }
   
   public void
   next() {
      ctr++;
   }
   
   public int 
   currentSegment( double[] d ) {
      return getSegment( ctr, d );
   }
   
   public int 
   getSegment( int i, double[] d ) {
      Entry e = (Entry) data.get( i );
      // Copies all six values whatever the segment type, so d must hold at least six doubles.
      d[0] = e.d[0];
      d[1] = e.d[1];
      d[2] = e.d[2];
      d[3] = e.d[3];
      d[4] = e.d[4];
      d[5] = e.d[5];
      return e.t;
   }
   
   
   public int 
   getSegment( int i, float[] f ) {
      Entry e = (Entry) data.get( i );

      f[0] = (float) e.d[0];
      f[1] = (float) e.d[1];
      f[2] = (float) e.d[2];
      f[3] = (float) e.d[3];
      f[4] = (float) e.d[4];
      f[5] = (float) e.d[5];
      return e.t;
   }
   
   
   public int 
   currentSegment( float[] f ) {
      return getSegment( ctr, f );
   }

   public int
   getWindingRule() {
      return windingRule;
   }

   public boolean
   setWindowRule( int i ) {
      // Reports whether the rule changed: on a new iterator, setting WIND_NON_ZERO returns true,
      // and repeating it returns false.
      if (i == windingRule) 
         return false;
      windingRule = i;
      return true;
   }
   
   /**
    * Returns the current number of segments in the path.
    */
   public int getSize() {
      return data.size();
   }
   
   /**
    * Moves the current iteration position to the given index.
    * Returns false if the position was already there.
    */
   public boolean setPosition( int i ) {
      // The position must name an existing segment: with 4 segments only 0 to 3 pass, so the done
      // state cannot be set here.
      if (i < 0) 
         throw new IllegalArgumentException( "Illegal attempt to set the position to a value less than zero. (" + i + ")" );
      if (i >= data.size()) 
         throw new IllegalArgumentException( "Illegal attempt to set the position to a value greater than the number of entries. "
                                             + " ( i = " + i + " getSize() = " + data.size() +")");
      if (ctr == i) return false;
      ctr = i;
      return true;
   }

   public float
   getSegmentX(int i) {
      Entry e = (Entry)data.get(i);
      return (float) e.d[0];
   }

   public float
   getSegmentY(int i) {
      Entry e = (Entry)data.get(i);
      return (float) e.d[1];
   }
   
   public float[]
   getSegment(int i) {
      float retval[] = new float[6];
      Entry e = (Entry)data.get(i);
      retval[0] = (float) e.d[0];
      retval[1] = (float) e.d[1];
      retval[2] = (float) e.d[2];
      retval[3] = (float) e.d[3];
      retval[4] = (float) e.d[4];
      retval[5] = (float) e.d[5];
      return retval;
   }

   public int
   getSegmentType(int i) {
      Entry e = (Entry) data.get(i);
      return e.t;
   }

   public Object
   remove(int index) {
      // Later segments shift down one index; the cursor is not adjusted.
      return data.remove(index);
   }
}
