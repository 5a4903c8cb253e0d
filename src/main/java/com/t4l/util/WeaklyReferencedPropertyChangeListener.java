package com.t4l.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * A PropertyChangeListener that only weakly references its target object, so
 * the listener doesn't keep the target from being garbage collected.
 * Events are ignored once the target is gone.
 */
public abstract class WeaklyReferencedPropertyChangeListener<T>
  implements PropertyChangeListener
{
  WeakReference<T> reference;
  
  /**
   * Only this weak reference holds the target, so it must be kept alive elsewhere.
   */
  public WeaklyReferencedPropertyChangeListener(T object) {
    reference = new WeakReference<T>(object);
  }
  
  public final void
  propertyChange(PropertyChangeEvent e) {
    // Read once into a local so the target cannot be collected between the check and the call.
    T object = reference.get();
    if (object != null) {
      propertyChange(object, e);
    }
  }
  
  public abstract void
  propertyChange(T object, PropertyChangeEvent e);
}
