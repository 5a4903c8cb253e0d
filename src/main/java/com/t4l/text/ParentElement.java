/*
 * A tree node that is also a Swing text Element, holding an ordered Vector of child nodes and
 * taking its offsets from them. The tree methods (insert, remove, getChildAt, getIndex) and the
 * Element methods (getElement, getElementCount, getElementIndex) share that one child vector. A
 * node's start offset comes from its first child and its end offset from its last. The name passed
 * to the constructor also becomes the user object, and serialization writes only the child vector,
 * then re-links each child's parent on reading.
 */
package com.t4l.text;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Defines a composite element that can have a parent.
 */
public abstract class ParentElement extends Object implements Element, MutableTreeNode , Serializable {
  /**
   * Created lazily by insert, so null means no child was ever added; the count and leaf checks
   * treat null as zero children, while the accessors throw IllegalStateException.
   */
  protected Vector children = null;
  protected Document document;
  protected String name;
  protected MutableTreeNode parent;
  protected Object userObject;

  /**
   * Joins each child's toString with ", " and trims the trailing separator, so children A and B
   * give "{A, B}".
   */
  public String getChildString() {
    String s = "{";
    for (int i = 0; i < this.children.size(); i++) {
      s += ( children.get( i ) + ", ");
    }
    s = s.substring( 0, Math.max(0, s.length()-2 ) );
    s += "}";
    return s;
  }

  public ParentElement(String name) {
    this.name = name;
    this.setUserObject(name);
  }
 
  public abstract AttributeSet getAttributes();

  /**
   * The index must lie between 0 and the current size; this does not set the node's parent, which
   * stays a separate setParent call.
   */
  public void insert ( MutableTreeNode node, int index ) {
    if (children == null)
      children = new Vector();
    children.add(index, node);
  }

  public void remove ( int index ) {
    if ( children == null )
      throw new IllegalStateException("Illegal attempt to remove element index " + index + " when no elements existed.");
    children.remove( index );
  }

  /**
   * Vector.remove(Object) matches with equals, whereas getIndex matches by identity, so the two
   * can disagree for children that override equals.
   */
  public void remove ( MutableTreeNode node ) {
    if ( children == null )
      throw new IllegalStateException("Illegal attempt to remove an when no elements existed.  Element = " + node);
    children.remove( node );
  }

  public void setUserObject( Object obj ) {
    this.userObject = obj;
  }

  public Object getUserObject() {
    return userObject;
  }

  public Enumeration children() {
    return children.elements();
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public TreeNode getChildAt( int index ) {
    return (TreeNode) getElement( index );
  }

  public int getChildCount() {
    return getElementCount();
  }

  /**
   * Compares by reference, so only the very same node instance is found.
   */
  public int getIndex( TreeNode node ) {
    if ( children == null ) return -1;
    for ( int i = 0; i < getElementCount(); i++ ) {
      if ( getElement( i ) == node )
        return i;
    }
    return -1;
  }

  public TreeNode getParent() {
    return parent;
  }

  public boolean isLeaf() {
    return (children == null || children.size() == 0);
  }

  /**
   * Delegates to the parent's remove(MutableTreeNode); when the parent is a ParentElement that
   * removes this node from its child vector by equals.
   */
  public void removeFromParent() {
    MutableTreeNode parent = (MutableTreeNode) getParent();
    if ( parent == null )
      throw new NullPointerException("Illegal call to removeFromParent(): this node has no parent.");
    parent.remove( this );
  }

  public void setParent( MutableTreeNode node ) {
    this.parent = node;
  }

  public Document getDocument() {
    return document;
  }

  public Element getElement( int index ) {
    if ( children == null )
      throw new IllegalStateException("Illegal attempt to get a child of this paragraph when no children exist.");
    return (Element) children.get( index );
  }

  public int getElementCount() {
    if ( children == null )
      return 0;
    else
      return children.size();
  }

  /**
   * The offset must fall in [getStartOffset(), getEndOffset()); children are scanned in order for
   * the first whose range holds it, so children [0,5) and [5,9) map offset 6 to 1, while with
   * [0,3) and [5,9) offset 4 matches none and maps to the last child, 1.
   */
  public int getElementIndex( int index ) {
    if ( index < getStartOffset() )
      throw new IllegalArgumentException("Index (" + index  + ") is less than the start index of this paragraph (" + getStartOffset()  + ".");
    if ( index >= getEndOffset() )
      throw new IllegalArgumentException("Index (" + index  + ") is greater than or equal to the end index of this paragraph (" + getEndOffset()  + ".");
    Element e = null;
    for ( int i = 0; i < getElementCount(); i++ ) {
      e = getElement( i );
      if ( index >= e.getStartOffset() &&
        index < e.getEndOffset() )
        return i;
    }
    // No child contains the index: fall back to the last child
    if ( e != null )
      return getElementCount() - 1;
    throw new IllegalStateException("Illegal attempt to get the offset " + index + " within a paragraph: paragraph is undefined.");
  }

  /**
   * Taken from the last child, so it assumes children are kept in offset order.
   */
  public int getEndOffset() {
    if ( children == null )
      throw new IllegalStateException("Illegal attempt to get the end index of an undefined paragraph.");
    Element e = getElement( getElementCount() - 1 );
    return e.getEndOffset();
  }

  /**
   * Taken from the first child, so it is only as current as that child's own start offset.
   */
  public int getStartOffset() {
    if ( children == null )
      throw new IllegalStateException("Illegal attempt to get the start index of an undefined paragraph.");
    Element e = getElement( 0 );
    return e.getStartOffset();
  }

  public String getName() {
    return name;
  }

  public Element getParentElement() {
    return (Element) getParent();
  }

  /**
   * Only the child vector is written; name, document, parent and user object are not written here.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(children);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    children = (Vector)in.readObject();
    
    //Restore parent pointers for the children of this element
    for ( int i = 0; i < getElementCount(); i++ ) {
      Element e = getElement(i);
      if ( e instanceof ParentElement )
        ((ParentElement)e).setParent(this);
      else if ( e instanceof BasicElement )
        ((BasicElement)e).setParent(this);
    }
  }    

}
