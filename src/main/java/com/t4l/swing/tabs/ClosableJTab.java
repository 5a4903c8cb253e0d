/*
 * Adds a close button to the basic tab, with icons and enabled state that follow the tab's
 * selection. Clicking the button while it is enabled calls the abstract close method, and pressing
 * the mouse on it also selects the tab. layoutTab places the button before the label on Mac and
 * after it elsewhere, with the label taking any spare width.
 */
package com.t4l.swing.tabs;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.swing.TabbedComponentPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public abstract class ClosableJTab extends JTab implements ItemSelectable {
  
  /**
   * Shared icon set; Tech4Learning.getPIcon loads each icon from a pair of resource paths. The
   * three active icons are used while the tab is selected, and only inactiveIcon is used
   * otherwise.
   */
  static Icon
    inactiveIcon =
      Tech4Learning.getPIcon(
        "swing/tabs/resources/tabClose_inactive.png",
        "swing/tabs/resources/tabClose_inactive_win.png"),
    inactivePressedIcon =
      Tech4Learning.getPIcon(
        "swing/tabs/resources/tabClose_inactive_pressed.png",
        "swing/tabs/resources/tabClose_inactive_pressed_win.png"),
    inactiveRolloverIcon =
      Tech4Learning.getPIcon(
        "swing/tabs/resources/tabClose_inactive_rollover.png",
        "swing/tabs/resources/tabClose_inactive_rollover_win.png"),
    activeIcon =
      Tech4Learning.getPIcon(
        "swing/tabs/resources/tabClose.png",
        "swing/tabs/resources/tabClose_win.png"),
    activePressedIcon =
      Tech4Learning.getPIcon(
        "swing/tabs/resources/tabClose_pressed.png",
        "swing/tabs/resources/tabClose_pressed_win.png"),
    activeRolloverIcon =
      Tech4Learning.getPIcon(
        "swing/tabs/resources/tabClose_rollover.png",
        "swing/tabs/resources/tabClose_rollover_win.png");
  
  /**
   * Has no initializer, so the button assigned when the JTab constructor calls layoutTab is kept;
   * an initializer here would run after that call and reset the field.
   */
  CloseButton closeButton;
  
  public ClosableJTab(
      TabbedComponentPanel tabbedPanel,
      String name) {
    super(tabbedPanel, name);
  }
  
  public void layoutTab() {
    // Reuses the existing button if layoutTab runs again.
    if (closeButton == null) {
      closeButton = new CloseButton(inactiveIcon);
    }
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(4, 2, 4, 2);
    mainLabel =
      new JLabel(getName(), getIcon(), JLabel.LEADING);
    if (OSTricks.usingMac) {
      c.gridx = c.gridy = 0;
      c.weightx = c.weighty = 0.0;
      c.fill = GridBagConstraints.NONE;
      add(closeButton, c);
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      add(mainLabel, c);
    } else {
      c.gridx = c.gridy = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.weighty = 0;
      c.insets = new Insets(4, 4, 4, 4);
      add(mainLabel, c);
      c.gridx++;
      c.weightx = c.weighty = 0.0;
      c.fill = GridBagConstraints.NONE;
      add(closeButton, c);
    }
  }
  
  public boolean setSelected(boolean state) {
    // Icons are refreshed only when the selection actually changed, since JTab.setSelected returns
    // false otherwise.
    if (super.setSelected(state)) {
      closeButton.setIcon();
      return true;
    }
    return false;
  }

  public abstract void close();
      
  class CloseButton extends JButton {
    /**
     * Kept out of focus traversal and, through setRequestFocusEnabled(false), not focused by
     * clicks, so keyboard focus stays with the tab.
     */
    public boolean isFocusTraversable() {
      return false;
    }
    
    boolean pressed = false;
    public void setPressed(boolean state) {
      pressed = state;
    }
    public boolean isPressed() { return pressed; }
    
    boolean indicated = false;
    public void setIndicated(boolean state) {
      indicated = state;
    }
    public boolean isIndicated() { return indicated; }
    
    /**
     * When the tab is selected, the rollover, selected and normal icons switch to the active set
     * and the button is enabled. Otherwise the button is disabled and shows inactiveIcon as its
     * disabled icon.
     */
    private void setIcon() {
      if (ClosableJTab.this.isSelected()) {
        setRolloverIcon(activeRolloverIcon);
        setSelectedIcon(activePressedIcon);
        setIcon(activeIcon);
        setEnabled(true);
      } else {
        setDisabledIcon(inactiveIcon);
        setEnabled(false);
      }
      repaint();
    }
    
    /**
     * Selects the owning tab on mouse press, independently of the close action.
     */
    MouseListener mouseListener = new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        ClosableJTab.this.setSelected(true);
      }
    };
    
    ActionListener closeActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ClosableJTab.this.close();
      }
    };
    
    /**
     * Under Tiger the border is a 4 px empty border; elsewhere it is removed. Because the border
     * and content area are not painted, only the icon shows.
     */
    public CloseButton(Icon icon) {
      super(icon);
      setRolloverEnabled(true);
      if (OSTricks.usingTiger) {
        setBorder(new EmptyBorder(4, 4, 4, 4));
      } else {
        setBorder(null);
      }
      setBorderPainted(false);
      setOpaque(false);
      setBackground(null);
      setContentAreaFilled(false);
      addActionListener(closeActionListener);
      setRequestFocusEnabled(false);
      addMouseListener(mouseListener);
      if (OSTricks.usingWindows) {
        setMargin(new Insets(2, 2, 2, 2));
      }
    }
  }
}
