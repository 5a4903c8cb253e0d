/*
 * Forwards listener events to a weakly held target, so registering the forwarder with an event
 * source does not keep the target reachable. The target is wrapped in a WeakReferenceKey. Each
 * event method checks the current referent with instanceof against the matching listener
 * interface, then casts and calls it. Events are therefore dropped once the target is collected or
 * when it lacks that interface. equals and hashCode follow the key, which compares referents by
 * identity.
 */
package com.t4l.util;

import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A listener that only weakly references the real listener and forwards each
 * event to it if it is still alive and implements the matching interface.
 */
public class WeaklyReferencedListener
  implements ChangeListener,
    DragSourceListener,  DragGestureListener,
    ActionListener, KeyListener, DropTargetListener,
    WindowFocusListener, SelectionListener,
    WindowListener
{
  /**
   * Compares and hashes by the identity of the live referent, as WeakReferenceKey defines.
   */
  WeakReferenceKey referent;

  public
  WeaklyReferencedListener(Object listener) {
    referent = new WeakReferenceKey(listener);
  }

  public boolean
  equals(Object obj) {
    if (!(obj instanceof WeaklyReferencedListener)) return false;
    if (this == obj) return true;
    WeaklyReferencedListener wl = (WeaklyReferencedListener)obj;
    // EqualsBuilder compares the two keys with their own equals. The result is true when both
    // referents are the same object, and also when both have been collected. A new wrapper around
    // the same listener therefore equals an earlier one.
    return new EqualsBuilder().append(this.referent,wl.referent).isEquals();
  }

  public int
  hashCode() {
    // The hash comes from the key's hashCode, which is built from the current referent.
    return new HashCodeBuilder().append(this.referent).toHashCode();
  }

  public void
  stateChanged(ChangeEvent e) {
    // instanceof is false for null, so this returns quietly when the target has been collected or
    // is not a ChangeListener.
    if (referent.get() instanceof ChangeListener)
      ((ChangeListener)referent.get()).stateChanged(e);
  }

  /**
   * This is the (single) method of a DragGestureListener
   * @param dge a Drag Gesture Event.
   */
  public void
  dragGestureRecognized(DragGestureEvent dge) {
    if (referent.get() instanceof DragGestureListener)
      ((DragGestureListener)referent.get()).dragGestureRecognized(dge);
  }

  public void
  actionPerformed(ActionEvent e) {
    // A target that implements several interfaces, such as both ActionListener and KeyListener,
    // gets both kinds of events through one wrapper registered with each source.
    if (referent.get() instanceof ActionListener)
      ((ActionListener)referent.get()).actionPerformed(e);
  }

  public void
  dragDropEnd(DragSourceDropEvent dsde) {
    // These DragSourceListener methods take drag-source event types. The compiler uses those types
    // to pick them over the DropTargetListener methods of the same names below.
    if (referent.get() instanceof DragSourceListener)
      ((DragSourceListener)referent.get()).dragDropEnd(dsde);
  }

  public void
  dragEnter(DragSourceDragEvent dsde) {
    if (referent.get() instanceof DragSourceListener)
      ((DragSourceListener)referent.get()).dragEnter(dsde);
  }

  public void
  dragExit(DragSourceEvent dse) {
    if (referent.get() instanceof DragSourceListener)
      ((DragSourceListener)referent.get()).dragExit(dse);
  }

  public void
  dragOver(DragSourceDragEvent dsde) {
    if (referent.get() instanceof DragSourceListener)
      ((DragSourceListener)referent.get()).dragOver(dsde);
  }

  public void
  dropActionChanged(DragSourceDragEvent dsde) {
    if (referent.get() instanceof DragSourceListener)
    ((DragSourceListener)referent.get()).dropActionChanged(dsde);
  }

  public void
  keyPressed(KeyEvent e) {
    if (referent.get() instanceof KeyListener)
    ((KeyListener)referent.get()).keyPressed(e);
  }

  public void
  keyReleased(KeyEvent e) {
    if (referent.get() instanceof KeyListener)
    ((KeyListener)referent.get()).keyReleased(e);
  }

  public void
  keyTyped(KeyEvent e) {
    if (referent.get() instanceof KeyListener)
    ((KeyListener)referent.get()).keyTyped(e);
  }

  /**
   * These DropTargetListener methods share names with the drag-source ones above and are told
   * apart only by their DropTarget event parameter types.
   */
  public void
  dragEnter(DropTargetDragEvent dtde) {
    if (referent.get() instanceof DropTargetListener)
      ((DropTargetListener)referent.get()).dragEnter(dtde);
  }

  public void
  dragExit(DropTargetEvent dte) {
    if (referent.get() instanceof DropTargetListener)
      ((DropTargetListener)referent.get()).dragExit(dte);
  }

  public void
  dragOver(DropTargetDragEvent dtde) {
    if (referent.get() instanceof DropTargetListener)
      ((DropTargetListener)referent.get()).dragOver(dtde);
  }

  public void
  drop(DropTargetDropEvent dtde) {
    if (referent.get() instanceof DropTargetListener)
      ((DropTargetListener)referent.get()).drop(dtde);
  }

  public void
  dropActionChanged(DropTargetDragEvent dtde) {
    if (referent.get() instanceof DropTargetListener)
      ((DropTargetListener)referent.get()).dropActionChanged(dtde);
  }

  public void
  windowGainedFocus(WindowEvent e) {
    // WindowFocusListener and WindowListener are checked separately, so a target that implements
    // only one of them receives only that interface's events.
    if (referent.get() instanceof WindowFocusListener)
      ((WindowFocusListener)referent.get()).windowGainedFocus(e);
  }

  public void
  windowLostFocus(WindowEvent e) {
    if (referent.get() instanceof WindowFocusListener)
      ((WindowFocusListener)referent.get()).windowLostFocus(e);
  }

  public void
  selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
    // The model and both selection arrays are passed through unchanged.
    if (referent.get() instanceof SelectionListener)
      ((SelectionListener)referent.get()).selectionChanged(selectionModel,oldSelection,newSelection);
  }

  public void
  windowOpened(WindowEvent e) {
    if (referent.get() instanceof WindowListener)
      ((WindowListener)referent.get()).windowOpened(e);
  }

  public void
  windowClosing(WindowEvent e) {
    if (referent.get() instanceof WindowListener)
      ((WindowListener)referent.get()).windowClosing(e);
  }

  public void
  windowClosed(WindowEvent e) {
    if (referent.get() instanceof WindowListener)
      ((WindowListener)referent.get()).windowClosed(e);
  }

  public void
  windowIconified(WindowEvent e) {
    if (referent.get() instanceof WindowListener)
      ((WindowListener)referent.get()).windowIconified(e);
  }

  public void
  windowDeiconified(WindowEvent e) {
    if (referent.get() instanceof WindowListener)
      ((WindowListener)referent.get()).windowDeiconified(e);
  }

  public void
  windowActivated(WindowEvent e) {
    if (referent.get() instanceof WindowListener)
      ((WindowListener)referent.get()).windowActivated(e);
  }

  public void
  windowDeactivated(WindowEvent e) {
    if (referent.get() instanceof WindowListener)
      ((WindowListener)referent.get()).windowDeactivated(e);
  }
}
