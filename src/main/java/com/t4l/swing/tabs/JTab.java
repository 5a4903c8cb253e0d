/*
 * A focusable, selectable tab panel whose look is painted by its TabbedComponentPanel's UI, with
 * its label and other children drawn on top. Selection changes notify ItemListeners. The space key
 * notifies ActionListeners, and the left and right arrows move keyboard focus to the previous or
 * next component. A mouse press focuses the tab and selects it if it is not already selected.
 */
package com.t4l.swing.tabs;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JTab extends JPanel implements ItemSelectable {
  
  public boolean isFocusTraversable() {
    return true;
  }
  
  /**
   * Each new tab takes the next value of this static counter as its ID.
   */
  private static int IDctr = 0;
  private final int id = IDctr++;
  protected String name;
  boolean selected;
  TabbedComponentPanel tabbedPanel;
  
  public final int getID() { return id; }
  
  /**
   * Returns a one-element array holding this tab when it is selected, otherwise an empty array.
   */
  public Object[] getSelectedObjects() {
    if (isSelected()) {
      return new Object[] { this };
    } else {
      return new Object[] { };
    }
  }
  
  protected Vector itemListeners;
  
  public void addItemListener(ItemListener listener) {
    if (itemListeners == null) {
      itemListeners = new Vector();
    }
    // The list is created on the first add. Duplicate registrations are ignored, so each listener
    // is notified once per change.
    if (itemListeners.contains(listener)) {
      return;
    }
    itemListeners.add(listener);
  }
  
  public void removeItemListener(ItemListener listener) {
    if (itemListeners == null) {
      return;
    }
    itemListeners.remove(listener);
  }
  
  protected void fireItemListeners() {
    if (itemListeners == null) {
      return;
    }
    // Each listener gets its own ItemEvent reporting the state at firing time. An exception from
    // one listener is printed, and the loop continues with the next.
    for (int i = 0; i < itemListeners.size(); i++) {
      ItemListener listener =
        (ItemListener) itemListeners.get(i);
      try {
        listener.itemStateChanged(
          new ItemEvent(
            this,
            ItemEvent.ITEM_STATE_CHANGED,
            this,
            isSelected() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  public TabbedComponentPanel getTabbedComponentPanel() {
    return tabbedPanel;
  }
  
  public JTab(TabbedComponentPanel tabbedPanel) {
    this.tabbedPanel = tabbedPanel;
    setRequestFocusEnabled(true);
    addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        repaint();
      }
      public void focusLost(FocusEvent e) {
        repaint();
      }
    });
    // Both listeners are shared static instances that find their tab through the event source.
    addMouseListener(mouseListener);
    addKeyListener(keyListener);
    setBackground(null);
  }
  
  /**
   * One instance serves every tab. It focuses the pressed tab and selects it only if it is not
   * already selected, so repeated clicks fire no item events.
   */
  private static MouseListener mouseListener =
    new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        JTab tab = (JTab) e.getSource();
        tab.requestFocus();
        if (!tab.isSelected()) {
          tab.setSelected(true);
        }
      }
    };
    
  private static KeyListener keyListener =
    new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Space is matched by key character and the arrows by key code; focus moves in the focus
        // manager's traversal order.
        if (e.getKeyChar() == ' ') {
          ((JTab) e.getSource()).fireActionListeners();
        } else
        if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
          FocusManager.getCurrentManager().focusNextComponent(
            (JTab) e.getSource());
        } else
        if (e.getKeyCode() == KeyEvent.VK_LEFT) {
          FocusManager.getCurrentManager().focusPreviousComponent(
            (JTab) e.getSource());
        }
      }
    };
  
  Vector listeners;
  public void addActionListener(ActionListener listener) {
    if (listeners == null) {
      listeners = new Vector();
    }
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
  public void removeActionListener(ActionListener listener) {
    if (listeners != null) {
      listeners.remove(listener);
    }
  }
  protected void fireActionListeners() {
    if (listeners == null) {
      return;
    }
    // Each listener gets a fresh ActionEvent with id 0 and command "select tab"; a failing
    // listener is printed and skipped.
    for (int i = 0; i < listeners.size(); i++) {
      ActionListener listener =
        (ActionListener) listeners.get(i);
      try {
        listener.actionPerformed(
          new ActionEvent(this, 0, "select tab"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  public Icon getIcon() {
    return null;
  }
  /**
   * setName runs before layoutTab, so mainLabel is still null then, and the label is created with
   * the name already set. layoutTab is overridable and runs inside this constructor, before any
   * subclass field initializers.
   */
  public JTab(TabbedComponentPanel tabbedPanel, String name) {
    this(tabbedPanel);
    setName(name);
    layoutTab();
  }
  /**
   * Always null, so a background lookup that starts from a tab carries on to its parent.
   */
  public Color getBackground() {
    return null;
  }
  protected JLabel mainLabel;
  public void layoutTab() {
    setLayout(new GridBagLayout());
    mainLabel =
      new JLabel(getName(), getIcon(), JLabel.LEADING);
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = c.gridy = 0;
    c.weighty = c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(4, 2, 4, 2);
    add(mainLabel, c);
  }

  public void paint(Graphics g) {
    // The UI paints the tab shape first, then the label and other children are painted over it.
    tabbedPanel.getTabbedUI().paintTab(g, this, tabbedPanel);
    paintChildren(g);
  }
  
  public boolean isSelected() {
    return selected;
  }
  
  /**
   * Returns true only when the state changed; in that case it also repaints and fires the item
   * listeners.
   */
  public boolean setSelected(boolean state) {
    if (state != selected) {
      selected = state;
      repaint();
      fireItemListeners();
      return true;
    }
    return false;
  }
      
  public String getName() {
    return name;
  }
  
  /**
   * The name is stored in this class's own field, which getName returns. A null name is rejected,
   * and an equal name changes nothing. The label text is updated only once layoutTab has created
   * the label.
   */
  public void setName(String name) {
    if (name == null) {
      throw new IllegalArgumentException("New name is null.");
    }
    if (this.name == null || !this.name.equals(name)) {
      this.name = name;
      if (mainLabel != null) {
        mainLabel.setText(name);
      }
    }
  }
}
