/*
 * Shows a set of components only while a list has items and an optional condition holds, and shows
 * the empty label otherwise. Visibility is set on construction and on every list data event.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedLabel;

import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ListVisibilityListener implements ListDataListener
{
  JList list;
  JComponent components[];
  LocalizedLabel emptyLabel;
  MiscAWT.Invocation<Boolean> condition;
  
  public ListVisibilityListener(JList list, JComponent components[], LocalizedLabel emptyLabel, MiscAWT.Invocation<Boolean> condition)
  {
    this.list = list;
    // The copy means later changes to the caller's array do not change which components are
    // toggled.
    this.components = Arrays.copyOf(components, components.length);
    this.emptyLabel = emptyLabel;
    this.condition = condition;
    updateVisibility();
  }

  private void updateVisibility()
  {
    boolean visible = list.getModel().getSize()>0;
    if (condition != null)
      visible = visible && condition.invoke();
    for (JComponent jc : components)
      jc.setVisible(visible);
    if (emptyLabel != null)
      emptyLabel.setVisible(!visible);
  }
  
  public void contentsChanged(ListDataEvent e)
  {
    updateVisibility();
  }

  public void intervalAdded(ListDataEvent e)
  {
    contentsChanged(e);
  }

  public void intervalRemoved(ListDataEvent e)
  {
    contentsChanged(e);
  }

}
