package com.t4l.plaf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.ButtonUI;

/**
 * Joins a row (or column) of buttons into one cluster: each button gets the
 * same look, and the client properties
 * {@link FilledButtonUI#HORIZONTAL_POSITION} and
 * {@link FilledButtonUI#VERTICAL_POSITION} tell it whether it is the first,
 * a middle, the last or the only button of the cluster.
 */
public class ButtonCluster
{
  /**
   * Clusters the buttons of a container, in the order the container holds
   * them. A JToolBar's own orientation is used; other containers are taken
   * as horizontal rows.
   * 
   * @param standardizeSizes whether every button gets the same preferred size.
   */
  public static void install(Container container, ButtonUI ui, boolean standardizeSizes)
  {
    List<AbstractButton> buttons = new ArrayList<AbstractButton>();
    for (Component c : container.getComponents())
    {
      // Components that aren't buttons are skipped and take no position in the cluster.
      if (c instanceof AbstractButton)
        buttons.add((AbstractButton)c);
    }
    // Toolbars keep their own orientation. Any other container is treated as a row.
    int orientation = container instanceof JToolBar ? ((JToolBar)container).getOrientation()
        : SwingConstants.HORIZONTAL;
    install(buttons.toArray(new AbstractButton[buttons.size()]), orientation, ui,
        standardizeSizes);
  }

  /** Clusters a horizontal row of buttons. */
  public static void install(AbstractButton[] buttons, ButtonUI ui, boolean standardizeSizes)
  {
    install(buttons, SwingConstants.HORIZONTAL, ui, standardizeSizes);
  }

  /**
   * Clusters buttons.
   * 
   * @param orientation SwingConstants.HORIZONTAL or VERTICAL.
   * @param ui the look every button gets.
   * @param standardizeSizes whether every button gets the same preferred size.
   */
  public static void install(AbstractButton[] buttons, int orientation, ButtonUI ui,
      boolean standardizeSizes)
  {
    String along = orientation == SwingConstants.VERTICAL ? FilledButtonUI.VERTICAL_POSITION
        : FilledButtonUI.HORIZONTAL_POSITION;
    String across = orientation == SwingConstants.VERTICAL ? FilledButtonUI.HORIZONTAL_POSITION
        : FilledButtonUI.VERTICAL_POSITION;
    for (int a = 0; a < buttons.length; a++)
    {
      String position;
      // Three buttons get first, middle and last. A single button gets only.
      if (buttons.length == 1)
        position = "only";
      else if (a == 0)
        position = "first";
      else if (a == buttons.length - 1)
        position = "last";
      else
        position = "middle";
      buttons[a].putClientProperty(along, position);
      // The cross axis is always "only", since a cluster is a single row or column.
      buttons[a].putClientProperty(across, "only");
      // Every button gets the same ui instance.
      buttons[a].setUI(ui);
    }
    // An empty array changes no sizes.
    if (standardizeSizes && buttons.length > 0)
    {
      int width = 0, height = 0;
      for (int a = 0; a < buttons.length; a++)
      {
        // A size set by an earlier call is cleared so it doesn't count toward the maximum. For
        // example, 60x22 and 80x24 both become 80x24.
        buttons[a].setPreferredSize(null);
        Dimension d = buttons[a].getPreferredSize();
        width = Math.max(width, d.width);
        height = Math.max(height, d.height);
      }
      for (int a = 0; a < buttons.length; a++)
        buttons[a].setPreferredSize(new Dimension(width, height));
    }
  }
}
