/*
 * A JLabel that acts as a button. A mouse listener recolors the text on hover, press and exit, and
 * fires the registered ActionListeners on a single click. Space, Accept and Enter keys, bound
 * while the label has focus, fire the same event. All recoloring goes through updateForeground,
 * which remembers the requested color but paints disabledColor while disabled. An optional popup
 * menu, created when the first item is added, opens on the platform's popup trigger.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/** A faux button made of a jlabel.*/
public class LabelButton extends JLabel
{
  Color indicatedColor;
  Color selectedColor;
  Color defaultColor;
  Color disabledColor = Color.gray;
  Vector listeners = new Vector();
  JPopupMenu popup;

  /**
   * Last color requested, kept even while disabled so that setEnabled(true) can show it again.
   */
  private Color currentColor;
  /**
   * Sends outside color changes through updateForeground so they are remembered and not painted
   * over the disabled color.
   */
  public void setForeground(Color color)
  {
    updateForeground(color);
  }

  private void updateForeground(Color color)
  {
    currentColor = color;
    if (isEnabled())
      super.setForeground(color);
    else
      super.setForeground(disabledColor);
  }

  public void addContextualMenuItem(JMenuItem i)
  {
    if (popup == null)
      popup = new JPopupMenu();
    popup.add(i);
  }

  MouseListener mouseListener = new MouseListener()
  {
    // Milliseconds when the popup last opened; -1 lets the first click through.
    long lastPopup = -1;

    // The popup trigger is checked on press, release and click because platforms report
    // isPopupTrigger on different events.
    public void mousePressed(MouseEvent e)
    {
      if (e.isPopupTrigger() && popup != null)
      {
        lastPopup = System.currentTimeMillis();
        popup.show (LabelButton.this, e.getX(), e.getY());
      }
      updateForeground(selectedColor);
    }

    public void mouseReleased(MouseEvent e)
    {
      if (e.isPopupTrigger() && popup != null)
      {
        lastPopup = System.currentTimeMillis();
        popup.show (LabelButton.this, e.getX(), e.getY());
      }
      updateForeground(defaultColor);
    }

    public void mouseEntered(MouseEvent e)
    {
      updateForeground(indicatedColor);
    }

    public void mouseClicked(MouseEvent e)
    {
      if (e.isPopupTrigger() && popup != null)
      {
        lastPopup = System.currentTimeMillis();
        popup.show (LabelButton.this, e.getX(), e.getY());
      }

      // ignore clicks that come right after a popup was shown
      if (e.getClickCount() == 1 && isEnabled()
          && System.currentTimeMillis() - lastPopup > 800)
      {
        // A click 500 ms after the popup opened is dropped and one 900 ms after fires; double
        // clicks, with a count of 2, never fire.
        fireActionEvent();
      }
    }

    public void mouseExited(MouseEvent e)
    {
      updateForeground(defaultColor);
    }
  };

  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    // Re-applies the remembered color so the switch to or from disabledColor shows at once.
    updateForeground(currentColor);
  }

  public void setText(String text)
  {
    if (text == null || text.length() == 0)
      text = " ";
    super.setText(text);
  }

  public LabelButton(String text)
  {
    super(text);
    // Hover color is one darker() step from the starting foreground, and pressed color is two
    // steps.
    defaultColor = getForeground();
    indicatedColor = defaultColor.darker();
    selectedColor = indicatedColor.darker();
    setOpaque(false);
    addMouseListener(mouseListener);

    InputMap inputMap = getInputMap();
    ActionMap actionMap = getActionMap();

    AbstractAction action = new AbstractAction()
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        fireActionEvent();
      }
    };
    // The action serves as its own ActionMap key, which ties the three keystroke bindings below to
    // it.
    actionMap.put(action, action);

    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), action);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ACCEPT, 0), action);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), action);
  }

  public void setPreferredSize(Dimension d)
  {
    super.setPreferredSize(d);
    // Also sets the minimum size, so layouts cannot shrink the button below the requested size.
    super.setMinimumSize(d);
  }

  public void addActionListener(ActionListener listener)
  {
    listeners.add(listener);
  }

  public void removeActionListener(ActionListener listener)
  {
    listeners.remove(listener);
  }

  protected void fireActionEvent()
  {
    // Each listener gets a new event with id 0 whose command is the current text.
    for (int i = 0; i < listeners.size(); i++)
      ((ActionListener) listeners.elementAt(i)).actionPerformed(new java.awt.event.ActionEvent(
          this, 0, getText()));
  }

}
