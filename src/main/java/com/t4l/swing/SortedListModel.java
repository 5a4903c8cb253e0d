package com.t4l.swing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A ListModel that keeps its elements sorted by a Comparator. With no
 * comparator, elements stay in the order they were added.
 */
public class SortedListModel extends AbstractListModel
{
  private static final long serialVersionUID = 1L;

  /**
   * Orders Comparable elements of the same class by their natural order, and
   * everything else by its text, ignoring case.
   */
  public static final Comparator DEFAULT_COMPARATOR = new Comparator()
  {
    public int compare(Object o1, Object o2)
    {
      if (o1 == o2)
        return 0;
      // A null element sorts before everything else.
      if (o1 == null)
        return -1;
      if (o2 == null)
        return 1;
      // Only same-class elements use compareTo, since compareTo across classes may throw
      // ClassCastException.
      if (o1 instanceof Comparable && o1.getClass().equals(o2.getClass()))
        return ((Comparable)o1).compareTo(o2);
      return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
    }
  };

  protected final List<Object> elements = new ArrayList<Object>();
  protected Comparator comparator;

  public SortedListModel()
  {
    this(DEFAULT_COMPARATOR);
  }

  public SortedListModel(Comparator comparator)
  {
    this.comparator = comparator;
  }

  /** Changes the order of this model, and sorts the elements it holds. */
  public void setComparator(Comparator comparator)
  {
    int size;
    synchronized (this)
    {
      this.comparator = comparator;
      // A null comparator leaves the elements in their current order.
      if (comparator != null)
        Collections.sort(elements, comparator);
      size = elements.size();
    }
    // Events are fired after the lock is released, so listeners never run while holding it.
    if (size > 0)
      fireContentsChanged(this, 0, size - 1);
  }

  public Comparator getComparator()
  {
    return comparator;
  }

  public synchronized int getSize()
  {
    return elements.size();
  }

  public int size()
  {
    return getSize();
  }

  public synchronized Object getElementAt(int index)
  {
    return elements.get(index);
  }

  /** The index an element is inserted at: after every element that sorts before or with it. */
  private int getInsertionIndex(Object element)
  {
    // With no comparator, new elements go at the end.
    if (comparator == null)
      return elements.size();
    int low = 0, high = elements.size();
    while (low < high)
    {
      int mid = (low + high) / 2;
      // Using <= moves past equal elements, so a new element lands after those equal to it, and
      // equal elements keep the order they were added in.
      if (comparator.compare(elements.get(mid), element) <= 0)
        low = mid + 1;
      else
        high = mid;
    }
    return low;
  }

  /** Inserts an element where it belongs in the order. */
  public void add(Object element)
  {
    int index;
    synchronized (this)
    {
      index = getInsertionIndex(element);
      elements.add(index, element);
    }
    fireIntervalAdded(this, index, index);
  }

  /** Inserts several elements where they belong in the order. */
  public void addAll(Object[] newElements)
  {
    // An empty array returns before firing, since it would make an interval that ends before it
    // starts.
    if (newElements.length == 0)
      return;
    int oldSize, size;
    synchronized (this)
    {
      oldSize = elements.size();
      for (int a = 0; a < newElements.length; a++)
        elements.add(newElements[a]);
      if (comparator != null)
        Collections.sort(elements, comparator);
      size = elements.size();
    }
    // Sorting may move any old element, so the old range is reported changed and the tail added:
    // with 3 held and 2 added, 0-2 changed and 3-4 added.
    if (oldSize > 0)
      fireContentsChanged(this, 0, oldSize - 1);
    fireIntervalAdded(this, oldSize, size - 1);
  }

  /** Removes an element; returns false if this model did not hold it. */
  public boolean removeElement(Object element)
  {
    int index;
    synchronized (this)
    {
      // Found by equals(); only the first equal element is removed.
      index = elements.indexOf(element);
      if (index < 0)
        return false;
      elements.remove(index);
    }
    fireIntervalRemoved(this, index, index);
    return true;
  }

  public void removeAllElements()
  {
    int size;
    synchronized (this)
    {
      size = elements.size();
      elements.clear();
    }
    if (size > 0)
      fireIntervalRemoved(this, 0, size - 1);
  }
}
