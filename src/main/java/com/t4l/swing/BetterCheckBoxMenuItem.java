package com.t4l.swing;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * The check box menu item the program's menus are built from; localized and
 * debugging menu items extend it.
 */
public class BetterCheckBoxMenuItem extends JCheckBoxMenuItem
{
  private static final long serialVersionUID = 1L;

  /**
   * These constructors only pass their arguments on to JCheckBoxMenuItem, so subclasses can build
   * on any of them.
   */
  public BetterCheckBoxMenuItem()
  {
    super();
  }

  public BetterCheckBoxMenuItem(String text)
  {
    super(text);
  }

  public BetterCheckBoxMenuItem(Action action)
  {
    super(action);
  }
}
