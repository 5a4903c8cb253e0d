/*
 * Records a drawn path as a doubly linked list of timestamped points and simplifies it on demand
 * into a Polygon2D of key points. Adding, changing, removing or clearing points, or changing
 * lineTolerance, drops cachedShape and calls fireChangeListeners; translate moves the cached shape
 * instead. getShape rebuilds the polygon from getKeyPoints only when the cache is empty, and
 * getKeyPoints runs lineTo over the whole list. Java serialization stores the text written by
 * output and restores it through clear(String).
 */
package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores a series of points as a linked list and reduces them to a polygon of key
 * points, skipping points while the path stays within the line tolerance of a
 * straight line.
 */

public class PolygonVectorizer extends Vectorizer implements Serializable {
    
    /**
     * Upper limit on the ratio of path length to straight-line distance: 1.03 lets a run of points
     * be up to 3% longer than its chord before a key point is needed.
     */
    protected float lineTolerance = 1.03f;
    protected Polygon2D cachedShape;

    protected Node head;
    protected Node tail;
    protected int size;
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The whole state arrives as one string and is rebuilt by clear(s); no fields go through
        // default serialization.
        String s = (String)in.readObject();
        clear(s);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        output(b, "");
        b.close();
        out.writeObject(new String(b.toByteArray()));
    }
    
    public void setShape(Shape s) {
        float f[] = new float[6];
        
        // Flattened with flatness 0.1 so curves arrive as line segments; move and line endpoints
        // become points, and close segments are skipped.
        PathIterator p = s.getPathIterator(null, 0.1f);
        clear();
        while (!p.isDone()) {
            int k = p.currentSegment(f);
            if (k == PathIterator.SEG_MOVETO) {
                addPoint(f[0], f[1]);
            } else if (k == PathIterator.SEG_LINETO) {
                addPoint(f[0], f[1]);
            }
            p.next();
        }
    }
    
    
    
    /**
     * Extends Point2D so distance() works between nodes; setLocation narrows to float.
     */
    class Node extends Point2D {
        float x;
        float y;
        long when;
        Node nextNode;
        Node prevNode;
 
        public Node(float x, float y, long when, Node insertAfterNode) {
            this.x = x;
            this.y = y;
            this.when = when;
            // Splices this node in after insertAfterNode, taking over its successor; with null the
            // node starts unlinked. addPoint passes the tail, so the new node has no successor.
            if (insertAfterNode != null) {
                nextNode = insertAfterNode.nextNode;
            }
            
            if (nextNode != null) {
                nextNode.prevNode = this;
            }
            prevNode = insertAfterNode;
            
            if (prevNode != null) {
                insertAfterNode.nextNode = this;
            }
        }
        
        public void setLocation(double x, double y) {
            this.x = (float)x;
            this.y = (float)y;
        }
        
        public double getX() {
            return x;
        }
        
        public double getY() {
            return y;
        }        
    }


    public PolygonVectorizer(InputStream in) throws IOException, NumberFormatException {
        super(in);
    }
        
    public PolygonVectorizer() {
        setLineTolerance(1.03f);
    }
    
    public PolygonVectorizer(float lineTolerance) {
        setLineTolerance(lineTolerance);
    }
    
    public PolygonVectorizer(Vectorizer v, float lineTolerance) {
        super(v);
        setLineTolerance(lineTolerance);
    }
    
    public PolygonVectorizer(Vectorizer v) {
        super(v);
        setLineTolerance(1.03f);
    }
    

    public synchronized void setLineTolerance(float f) {
        if (f != lineTolerance) {
            lineTolerance = f;
            cachedShape = null;
            fireChangeListeners();
        }
    }
    
    public synchronized float getLineTolerance() {
        return lineTolerance;
    }
    
    @Override
    public synchronized void translate(float dx, float dy, boolean notifyChangeListeners) {
        for (Node t = this.head; t != null; t = t.nextNode) {
            t.x += dx;
            t.y += dy;
        }
        // The cached polygon is moved rather than dropped, since shifting every point moves the
        // key points by the same amount.
        if (cachedShape != null) {
            AffineTransform shift = new AffineTransform();
            shift.translate(dx, dy);
            cachedShape.transform(shift);
        }
        if (notifyChangeListeners) {
            fireChangeListeners();
        }
    }
    
    public synchronized Point2D getPoint(int i) {
        Node t = head;
        // Walks i links from head, so cost grows with the index; a copy is returned, and editing
        // it leaves the node unchanged.
        for (int ctr = 0; ctr != i; ctr++) {
            t = t.nextNode;
        }
        return new Point2D.Float(t.x, t.y);
    }
    
    public synchronized void setPoint(int index, float x, float y, long when) {
        Node t = head;
        for (int ctr = 0; ctr != index; ctr++) {
            t = t.nextNode;
        }
        t.x = x;
        t.y = y;
        t.when = when;
        cachedShape = null;
        
        fireChangeListeners();
    }
    
    public synchronized int addPoint(float x, float y, long when) {
        // Appends after the current tail; for the first point, head and tail are the same node.
        tail = new Node(x, y, when, tail);
        if (head == null) {
            head = tail;
        }
        
        size++;
        cachedShape = null;
        
        fireChangeListeners();
        return size;
    }

    public void removePoint() {
        if (size == 0) {
            throw new RuntimeException("There are no points to delete.");
        } else if (head == null) {
            // nothing to do
        } else {
            // Drops the tail node; when it was the only node, head is cleared too.
            tail = tail.prevNode;
            if (tail != null) {
                tail.nextNode = null;
            } else {
                head = null;
            }
            size--;
            cachedShape = null;
            fireChangeListeners();
        }
    }


    @Override
    public synchronized Shape getShape() {
        if (cachedShape == null) {
            cachedShape = createShape();
        }
        return cachedShape;
    }
    
    public synchronized Polygon2D createShape() {
        Polygon2D p = new Polygon2D.Float();
        
        if (size == 0) {
            return p;
        }
        
        float[] array = getKeyPoints();
        for (int i = 0; i < array.length; i += 2) {
            p.addPoint(array[0 + i], array[1 + i]);
        }
        
        return p;
    }

    
    
    
    public synchronized float[] getKeyPoints() {
        if (head == null || tail == null) {
            return new float[0];
        }
        
        // Sized for every point being kept, then trimmed to the count lineTo reports.
        float[] array = new float[size * 2];
        int realArraySize = lineTo(head, tail, array, 0);
        float[] array2 = new float[realArraySize];
        System.arraycopy(array, 0, array2, 0, array2.length);
        return array2;
    }

    private int lineTo(Node first, Node last, float[] destArray, int arrayOffset) {
        // The start point is written unless it equals the pair just written, which avoids a
        // duplicate when a run begins where the previous one ended.
        if (arrayOffset < 2 || destArray[arrayOffset - 2] != first.x ||
                destArray[arrayOffset - 1] != first.y) {
            destArray[arrayOffset++] = first.x;
            destArray[arrayOffset++] = first.y;
        }
        
        if (first == last) {
            // Only add the start point.
            return arrayOffset;
        }

        Node lastAddedNode = first;
        double distanceFromLastNode = 0;
        // Greedy walk: from lastAddedNode, t starts at last and steps back while the path length
        // to t exceeds lineTolerance times the chord, stopping at the node after lastAddedNode. t
        // is then written and becomes the new start. For (0,0), (1,1), (2,0) with 1.03, the ratio
        // to (2,0) is 2.83 / 2 = 1.41, so t steps back to (1,1), where it is 1.0; (2,0) follows,
        // keeping all three points. For (0,0), (1,0), (2,0) the ratio is 1.0, so only the ends are
        // kept.
        for (; lastAddedNode != last; distanceFromLastNode = 0) {
            // Walk back from the end until the path to that node is close enough to a straight line.
            Node t = last;
            double totalDistance = seriesDistance(lastAddedNode, t);
            // distanceFromLastNode holds the length of the tail already stepped over, so
            // subtracting it leaves the path length from lastAddedNode to t.
            for (; (totalDistance - distanceFromLastNode) / lastAddedNode.distance(t) > lineTolerance && t.prevNode != lastAddedNode; t = t.prevNode) {
                distanceFromLastNode += t.distance(t.prevNode);
            }
            destArray[arrayOffset++] = t.x;
            destArray[arrayOffset++] = t.y;
            lastAddedNode = t;
        }
        
        return arrayOffset;
    }
    
    /**
     * Sums segment lengths from n1 along nextNode through n2, so n2 must come at or after n1; n1
     * == n2 gives 0 because the loop exits at once.
     */
    protected double seriesDistance(Node n1, Node n2) {
        double sum = 0;
        
        Node t1, t2;
        for (t1 = n1, t2 = t1.nextNode; t2 != n2.nextNode; t1 = t1.nextNode, t2 = t1.nextNode) {
            sum += t1.distance(t2);
        }
        return sum;
    }
    
    public synchronized int size() {
        return size;
    }
    
    public synchronized float[] getPoints(float[] array, int offset) {
        // The caller's array is used only if it has room for all points from offset; otherwise a
        // new array is filled from offset 0, so callers must use the returned array. Coordinates
        // are interleaved x, y.
        if (array == null || array.length - offset < size * 2) {
            array = new float[size * 2];
            offset = 0;
        }
        Node t = head;            
        for (int i = 0; i < size; i++) {
            if (t != null) {
                array[offset + 2 * i] = t.x;
                array[offset + 2 * i + 1] = t.y;
                t = t.nextNode;
            }
        }
        return array;
    }
    
    public synchronized long[] getTimes(long[] dest, int offset) {
        // Same reuse rule as getPoints, with one timestamp per point in list order.
        if (dest == null || dest.length - offset < size) {
            dest = new long[size];
            offset = 0;
        }
        int ctr = 0;
        for (Node n = head; n != null; n = n.nextNode) {
            dest[offset + ctr++] = n.when;
        }
        return dest;
    }
    
    @Override
    public synchronized void clear() {
        // Dropping head and tail releases the whole list; cachedShape is cleared and listeners are
        // notified.
        head = null;
        size = 0;
        tail = null;
        cachedShape = null;
        fireChangeListeners();
    }
    
}
