/*
 * Models a timeline track as a document node with a single leaf child that starts at 0 and lasts
 * the track's adjustable duration. The child names the track as its parent, while the track's own
 * parent is whatever setParent last stored. Index 0 is the only accepted child index; any other
 * index raises IllegalArgumentException.
 */
package com.t4l.swing.timeline;

import com.t4l.tree.DocumentNode;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * SimpleTimelineTrack is a TimelineTrack with exactly one child,
 * which starts at time 0 and lasts for the track's duration.
 *
 */
public class SimpleTimelineTrack extends DocumentNode implements TimelineTrack {
  /**
   * A shared enumeration that never yields an element; the leaf child returns it from children().
   */
  public static final Enumeration emptyEnumeration = new Enumeration() {
            public boolean hasMoreElements() {
                return false;
            }

            public Object nextElement() {
                return null;
            }
  };

  /**
   * Neither the track nor its child supports cloning; both throw UnsupportedOperationException.
   */
  public DocumentNode cloneNode()
    {
        throw new UnsupportedOperationException("SimpleTimelineTrack.cloneNode");
    }

    /**
     * Created once per track, so getChildAt, getIndex and children() all refer to this same
     * instance.
     */
    DocumentNode onlyChild =
        new DocumentNode() {
            public Enumeration children()
            {
                return emptyEnumeration;
            }
            public boolean getAllowsChildren()
            {
                return false;
            }
            public DocumentNode getChildAt(int nothing)
            {
                return null;
            }
            public int getChildCount()
            {
                return 0;
            }
            public int getIndex(TreeNode n)
            {
                return -1;
            }
            // Returns the enclosing track, regardless of the track's own stored parent.
            public DocumentNode getParent()
            {
                return SimpleTimelineTrack.this;
            }
            public boolean isLeaf()
            {
                return true;
            }
            public DocumentNode cloneNode()
            {
                throw new UnsupportedOperationException("SimpleTimelineTrack.inner.cloneNode");
            }
			public String getXMLObjectType() {
				return "node";
			}
        };
    /**
     * Defaults to 1.0 and is stored unchecked by setDuration; it gives both the track's length and
     * the child's length.
     */
    double duration = 1.0;
    DocumentNode parent;

    public Enumeration children()
    {
        // A fresh one-shot enumeration on each call: it yields the child once, then
        // hasMoreElements is false and nextElement returns null.
        return new Enumeration() {
            boolean goneYet = false;
            public boolean hasMoreElements() { return !goneYet; }
            public Object nextElement() {
                if (!goneYet) {
                    goneYet = true;
                    return onlyChild;
                }
                return null;
            }
        };
    }

    public boolean getAllowsChildren()
    {
        return true;
    }
    public DocumentNode getChildAt(int i)
    {
        if (i != 0) throw new IllegalArgumentException("This node only has 1 entry.");
        return onlyChild;
    }
    public int getChildCount()
    {
        return 1;
    }
    /**
     * Matches by identity, so only the exact child instance gives 0.
     */
    public int getIndex(DocumentNode n)
    {
        if (n == onlyChild) return 0;
        return -1;
    }
    public void setParent(DocumentNode d)
    {
        this.parent = d;
    }
    public DocumentNode getParent()
    {
        return parent;
    }
    public boolean isLeaf()
    {
        return false;
    }
    public double getDurationOfChild(int i)
    {
        if (i != 0) throw new IllegalArgumentException("This track only has 1 entry.");
        return duration;
    }
    public double getDuration()
    {
        return duration;
    }
    public void setDuration(double d)
    {
        duration = d;
    }
    public double getStartTimeOfChild(int i)
    {
        if (i != 0) throw new IllegalArgumentException("This track only has 1 entry.");
        return 0;
    }
	public String getXMLObjectType() {
		return "node";
	}
};
