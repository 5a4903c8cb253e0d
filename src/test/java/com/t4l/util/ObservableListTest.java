package com.t4l.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.ListDataEvent;

import org.junit.Test;

public class ObservableListTest {
  /** A WeakObservableList reports its changes through the ObservableList of references behind it. */
  @Test
  public void weakListChangesReachListenersOfItsBackingList() {
    WeakObservableList<String> weak = new WeakObservableList<String>();
    final List<Integer> types = new ArrayList<Integer>();
    // weak.list is the backing list of references. The listener records one entry per change it
    // reports.
    weak.list.addSynchronizedChangeListener(e -> types.add(Integer.valueOf(-1)));
    weak.add("a");
    weak.add("b");
    weak.remove(0);
    // Two adds and one remove give three changes.
    assertEquals(3, types.size());
    // Removing index 0 leaves "b" first.
    assertEquals("b", weak.get(0));
  }

  /** A child-list listener indexes a removed range in the old contents, as DocumentNode does. */
  @Test
  public void listChangeListenerSeesContentsFromBeforeTheChange() {
    ObservableList<String> list = new ObservableList<String>();
    list.addAll(Arrays.asList("a", "b", "c"));
    final List<String> removed = new ArrayList<String>();
    list.addSynchronizedListener(new ObservableList.ListChangeListener<String>() {
      public void listChanged(ObservableList<String> newList, List<String> oldList, ListDataEvent e) {
        if (e.getType() == ListDataEvent.INTERVAL_REMOVED) {
          // The range indexes the old contents. In the new list, index 1 is already "c".
          for (int i = e.getIndex0(); i <= e.getIndex1(); i++) removed.add(oldList.get(i));
        }
      }
    });
    list.remove(1);
    assertEquals(Arrays.asList("b"), removed);
    assertEquals(Arrays.asList("a", "c"), list);
  }

  /** replaceAll only tells the tree model when setAll reports a change. */
  @Test
  public void setAllReportsWhetherTheContentsChanged() {
    ObservableList<String> list = new ObservableList<String>();
    assertTrue(list.setAll("x", "y"));
    // Setting the same contents again is no change and returns false.
    assertFalse(list.setAll("x", "y"));
    // The List form replaces the whole contents, as the array form does.
    assertTrue(list.setAll(Arrays.asList("y")));
    assertEquals(1, list.size());
  }
}
