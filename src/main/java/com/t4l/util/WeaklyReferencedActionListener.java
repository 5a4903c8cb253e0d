package com.t4l.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

/**
 * An ActionListener that only weakly references its target object, so the
 * listener doesn't keep the target from being garbage collected.
 * Events are ignored once the target is gone.
 */
public abstract class WeaklyReferencedActionListener<T>
  implements ActionListener
{
  WeakReference<T> reference;
  
  /**
   * Only this weak reference holds the target, so it must be kept alive elsewhere.
   */
  public WeaklyReferencedActionListener(T object) {
    reference = new WeakReference<T>(object);
  }
  
  public final void
  actionPerformed(ActionEvent e) {
    // Read once into a local so the target cannot be collected between the check and the call.
    T object = reference.get();
    if (object != null) {
      actionPerformed(object, e);
    }
  }
  
  public abstract void
  actionPerformed(T object, ActionEvent e);
}
