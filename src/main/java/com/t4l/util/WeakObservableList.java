/*
 * Provides a List whose elements are held through WeakReference or SoftReference objects kept in a
 * backing ObservableList, so list membership does not keep elements reachable. Each write wraps
 * its values with makeReference, and each read unwraps them with Reference.get. A collected
 * element therefore reads as null while still counting toward size.
 */
package com.t4l.util;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

public class WeakObservableList<T>
  extends AbstractList<T>
{
  private boolean usingSoftReferences = false;
  public boolean isUsingSoftReferences() {
    return usingSoftReferences;
  }
  public void setUsingSoftReferences(boolean useSoftReferences) {
    usingSoftReferences = useSoftReferences;
  }

  public WeakObservableList() { }
  public WeakObservableList(boolean useSoftReferences) {
    this();
    setUsingSoftReferences(useSoftReferences);
  }
  public WeakObservableList(WeakObservableList<T> w) {
    // The reference kind is set before addAll, so the copied elements are wrapped with the
    // source's kind. Collected elements of w are copied as references to null.
    this.setUsingSoftReferences(w.usingSoftReferences);
    this.addAll(w);
  }
  public boolean isEmpty() {
    // The list counts as empty when every element has been collected, even while size() is above
    // zero.
    for (T element : this) {
      if (element != null) return false;
    }
    return true;
  }

  ObservableList<Reference<T>> list = new ObservableList<Reference<T>>();

  private Reference<T>
  makeReference(T obj) {
    if (usingSoftReferences) return new SoftReference<T>(obj);
    return new WeakReference<T>(obj);
  }
  
  private Collection<Reference<T>>
  makeCollectionReference(Collection<? extends T> c) {
    // Wrapping into one ArrayList lets the backing list receive the whole batch in a single addAll
    // call.
    ArrayList<Reference<T>> refList = new ArrayList<Reference<T>>(c.size());
    for (T element : c) {
      refList.add(makeReference(element));
    }
    return refList;
  }

  public synchronized Object
  clone() {
    return new WeakObservableList<T>(this);
  }

  public T
  get(int index) {
    //Dereference...
    return list.get(index).get();
  }

  public int size() { return list.size(); }
  public void add(int index, T element) {
    list.add(index, makeReference(element));
  }
  public boolean
  add(T element) {
    return list.add(makeReference(element));
  }
  public boolean
  addAll(Collection<? extends T> collection) {
    Collection<Reference<T>> refCollection = makeCollectionReference(collection);
    return list.addAll(refCollection);
  }
  public boolean
  addAll(int index, Collection<? extends T> collection) {
    Collection<Reference<T>> refCollection = makeCollectionReference(collection);
    return list.addAll(index, refCollection);
  }
  public void clear() { list.clear(); }
  public T remove(int index) {
    return list.remove(index).get();
  }
  public T
  set(int index, T element) {
    return list.set(index, makeReference(element)).get();
  }
  
  public T peek(boolean ignoreNullElements) {
    // Scans from the end. With ignoreNullElements false it returns the last element even if that
    // element is null; with true it skips nulls, so [a, null] gives a. An empty list gives null
    // either way.
    for (int i = size()-1; i >= 0; i--) {
      T element = get(i);
      if (!ignoreNullElements) return element;
      if (element != null) return element;
    }
    return null;
  }

}
