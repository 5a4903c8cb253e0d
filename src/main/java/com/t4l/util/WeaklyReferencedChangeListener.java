package com.t4l.util;

import java.lang.ref.WeakReference;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ChangeListener that only weakly references its target object, so the
 * listener doesn't keep the target from being garbage collected.
 * Events are ignored once the target is gone.
 */
public abstract class WeaklyReferencedChangeListener<T>
  implements ChangeListener
{
  WeakReference<T> reference;
  
  /**
   * Only this weak reference holds the target, so it must be kept alive elsewhere.
   */
  public WeaklyReferencedChangeListener(T object) {
    reference = new WeakReference<T>(object);
  }
  
  public final void
  stateChanged(ChangeEvent e) {
    // Read once into a local so the target cannot be collected between the check and the call.
    T object = reference.get();
    if (object != null) {
      stateChanged(object, e);
    }
  }
  
  public abstract void
  stateChanged(T object, ChangeEvent e);
}
