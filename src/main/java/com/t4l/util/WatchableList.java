/*
 * Declares a List that notifies Swing ListDataListener and TableModelListener observers and can
 * reorder its elements in place; each move method returns a boolean, and setTableModel links a
 * TableModel.
 */
package com.t4l.util;

import java.util.List;

import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public interface WatchableList extends List
{

	public void addListDataListener(ListDataListener listDataListener);

	public void removeListDataListener(ListDataListener listDataListener);

	public void addTableModelListener(TableModelListener listDataListener);

	public void removeTableModelListener(TableModelListener listDataListener);

	/**
	 * Takes a change type and a from-to index range to announce to the registered listeners.
	 */
	public void fireListeners(int changeType, int from, int to);

	public boolean moveUp(Object obj);

	public boolean moveUp(Object [] obj);

	public boolean toBack(Object [] obj);

	public boolean toIndex(Object obj[], int to);

	public boolean toFront(Object [] obj);

	public boolean moveDown(Object obj[]);

	public boolean moveDown(Object obj);

	public void setTableModel(TableModel model);
}
