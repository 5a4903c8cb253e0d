package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.junit.Test;

import com.t4l.util.ObservableList;

public class SortedListModelTest {
  private static String contents(SortedListModel m) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < m.getSize(); i++)
      sb.append(m.getElementAt(i));
    return sb.toString();
  }

  /** The library adds its children one by one and in bulk, and resorts on a new sort order. */
  @Test
  public void keepsElementsInOrder() {
    SortedListModel m = new SortedListModel();
    m.add("c");
    m.add("A");
    m.addAll(new Object[] { "d", "b" });
    // The default order ignores case, so "A" comes before "b".
    assertEquals("Abcd", contents(m));
    m.setComparator(Collections.reverseOrder(SortedListModel.DEFAULT_COMPARATOR));
    assertEquals("dcbA", contents(m));
    // Setting null neither resorts nor restores the default order: the list stays "dcbA" and "a"
    // lands last.
    m.setComparator(null);
    m.add("a");
    assertEquals("dcbAa", contents(m));
    // Removing an absent element returns false.
    assertFalse(m.removeElement("z"));
  }

  /** The layers table shows its list last first; a layer added on top keeps the selected one selected. */
  @Test
  public void invertedTableKeepsItsSelectionWhenAnElementIsAdded() {
    ObservableList<String> list = new ObservableList<String>();
    list.add("a");
    list.add("b");
    // true shows the list last first, so row 0 is "b".
    JTable table = new JTable(new VectorTableModel<String>(list, true));
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setRowSelectionInterval(0, 0);
    list.add("c");
    // "c" takes row 0, and the selection follows "b" to row 1.
    assertEquals("b", table.getModel().getValueAt(table.getSelectedRow(), 0));
  }
}
