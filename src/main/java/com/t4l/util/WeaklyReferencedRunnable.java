package com.t4l.util;

import java.lang.ref.WeakReference;

/**
 * A Runnable that only weakly references its target object and does nothing
 * once the target has been garbage collected.
 */
public abstract class WeaklyReferencedRunnable<T>
  implements Runnable
{
  WeakReference<T> ref;

  public WeaklyReferencedRunnable(T obj) {
    this.ref = new WeakReference<T>(obj);
  }

  public final void
  run() {
    // The target is held by a local for the length of run(obj), so it cannot be collected while
    // the work runs.
    T obj = ref.get();
    if (obj == null) return;
    run(obj);
  }

  protected abstract void
  run(T obj);
}
