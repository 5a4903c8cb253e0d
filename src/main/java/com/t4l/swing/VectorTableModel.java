package com.t4l.swing;

import com.t4l.util.ObservableList;

import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Table model backed by an ObservableList, where each list element fills a whole row and the
 * column index is ignored when reading values.
 */
class VectorTableModel<T> extends DefaultTableModel implements TableModel {
  ObservableList<T> vector;
  boolean inverted = false;
  int columns = 1;
  Vector editableColumns = new Vector();
  Vector<ListDataToTableModelListener> listeners;

  public VectorTableModel(ObservableList<T> vector) {
    this(vector, false);
  }

  /**
   * if inverted, the 0th in the list will appear as last row, and the last in the list appears as the first row
   */
  public VectorTableModel(ObservableList<T> vector, boolean inverted) {
    this.inverted = inverted;
    setVector(vector);
  }

  /**
   * Passing the list already held does nothing. Otherwise every wrapped table listener moves from
   * the old list to the new one, so registered listeners keep getting events after the swap.
   */
  public void setVector(ObservableList<T> newVector) {
    if(newVector == vector) {
      return;
    }
    if(vector != null && listeners != null) {
      for (int index = 0; index < listeners.size(); index++) {
        vector.removeSynchronizedListener(listeners.get(index));
      }
    }
    vector = newVector;
    if(listeners != null) {
      for (int index = 0; index < listeners.size(); index++) {
        // Every wrapped listener is re-registered on the new list; a null newVector fails here
        // once any listener exists.
        vector.addSynchronizedListener(listeners.get(index), true);
      }
    }
  }

  /**
   * Keeps track of listeners added to the model and converting them to listeners for the collection.
   */
  private class ListDataToTableModelListener implements ListDataListener {
    /**
     * the table model listener to forward notifications to
     */
    TableModelListener tableModelListener;

    ListDataToTableModelListener(TableModelListener tableModelListener) {
      this.tableModelListener = tableModelListener;
    }

    public void contentsChanged(ListDataEvent e) {
      // A list that shrank reports its old rows, so they are mirrored against the old row count.
      forward(e, Math.max(vector.size(), e.getIndex1() + 1), TableModelEvent.UPDATE);
    }

    public void intervalAdded(ListDataEvent e) {
      forward(e, vector.size(), TableModelEvent.INSERT);
    }

    public void intervalRemoved(ListDataEvent e) {
      // Removed rows are mirrored against the row count before the removal.
      forward(e, vector.size() + e.getIndex1() - e.getIndex0() + 1, TableModelEvent.DELETE);
    }

    private void forward(ListDataEvent e, int rows, int type) {
      // List indexes are mirrored into row indexes when the model is inverted.
      int first = e.getIndex0();
      int last = e.getIndex1();
      if (inverted) {
        first = rows - e.getIndex1() - 1;
        last = rows - e.getIndex0() - 1;
      }
      tableModelListener.tableChanged(new TableModelEvent(VectorTableModel.this, first, last, TableModelEvent.ALL_COLUMNS, type));
    }

  }

  public Object getElementAt(int index) {
    if(vector == null) {
      return null;
    }
    // Locking on the list keeps the size read and get together, so an inverted index isn't
    // computed from a stale size.
    synchronized (vector) {
      if (inverted) {
        // With size 5, index 0 maps to element 4 and index 4 maps to element 0.
        return vector.get(vector.size() - index - 1);
      } else {
        return vector.get(index);
      }
    }
  }

  public int getRowCount() {
    if(vector == null) {
      return 0;
    }
    synchronized (vector) {
      return vector.size();
    }
  }

  public Class getColumnClass(int column) {
    return Object.class;
  }

  public boolean isCellEditable(int row, int col) {
    // Column numbers are compared as boxed Integers, so only columns passed to setEditableColumn
    // are editable.
    return editableColumns.contains(new Integer(col));
  }

  public Object getValueAt(int row, int col) {
    if(vector == null) {
      return null;
    }
    // Every column of a row returns the same list element.
    synchronized (vector) {
      if (inverted) {
        return vector.get(vector.size() - row - 1);
      } else {
        return vector.get(row);
      }
    }
  }

  public void setValueAt(Object obj, int row, int col) {
    // The row index is mapped to the list the same way as in getValueAt.
    synchronized (vector) {
      if (inverted) {
        vector.set(vector.size() - row - 1, (T) obj);
      } else {
        vector.set(row, (T) obj);
      }
    }
  }

  public void addTableModelListener(TableModelListener listener) {
    if(listeners == null) {
      listeners = new Vector<ListDataToTableModelListener>();
    }
    ListDataToTableModelListener l = new ListDataToTableModelListener(listener);
    listeners.add(l);
    // Throws if no list has been set yet, because the list is dereferenced directly here.
    vector.addSynchronizedListener(l, true);
  }

  public void removeTableModelListener(TableModelListener listener) {
    if(listeners == null) {
      return;
    }
    // The index advances only when nothing is removed, so adjacent wrappers for the same listener
    // are all removed.
    for(int index = 0; index < listeners.size(); ) {
      if(listeners.get(index).tableModelListener == listener) {
        vector.removeSynchronizedListener(listeners.get(index));
        listeners.remove(index);
      } else {
        index++;
      }
    }
  }

  public void setEditableColumn(int column) {
    editableColumns.add(new Integer(column));
  }

}
