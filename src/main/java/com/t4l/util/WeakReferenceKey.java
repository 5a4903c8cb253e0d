package com.t4l.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A WeakReference whose equals and hashCode are based on the referenced object
 * (compared by identity), so it can serve as a weakly held key.
 */
public class WeakReferenceKey extends WeakReference {
  public WeakReferenceKey(Object referent) { super(referent); }
  public WeakReferenceKey(Object referent, ReferenceQueue q) { super(referent, q); }
  public boolean
  equals(Object obj) {
    if (!(obj instanceof WeakReferenceKey)) return false;
    if (this == obj) return true;
    // Identity comparison, so two keys whose referents are both collected become equal to each
    // other.
    return ((WeakReference)obj).get() == this.get();
  }
  public int
  hashCode() {
    // The hash follows the referent, so it changes once the referent is collected; remove the key
    // from hashed collections before that happens.
    return new HashCodeBuilder(35, 121).append(this.get()).toHashCode();
  }
}
