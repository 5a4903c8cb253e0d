package com.t4l.util;

import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;

import java.lang.ref.WeakReference;

/**
 * A SelectionListener that only weakly references its target object, so the
 * listener doesn't keep the target from being garbage collected.
 * Events are ignored once the target is gone.
 */
public abstract class WeaklyReferencedSelectionListener<T>
  implements SelectionListener
{
  WeakReference<T> reference;
  
  /**
   * Only this weak reference holds the target, so it must be kept alive elsewhere.
   */
  public WeaklyReferencedSelectionListener(T object) {
    reference = new WeakReference<T>(object);
  }
  
  /**
   * Forwards the event to the abstract method if the target is still alive.
   * 
   * @param selectionModel The Selection Model whose selection has changed.
   * @param oldSelection The selection before the change.
   * @param newSelection The selection after the change.
   */
  public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
    // Read once into a local so the target cannot be collected before the call. This method is not
    // final, so a subclass can override it and skip the check.
    T object = reference.get();
    if (object != null) {
      selectionChanged(object, selectionModel, oldSelection, newSelection);
    }
  }
  
  public abstract void
  selectionChanged(T object, SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection);
}
