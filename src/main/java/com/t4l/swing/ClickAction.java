package com.t4l.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/** An action that clicks a button, for example from a keyboard shortcut. */
public class ClickAction extends AbstractAction
{
  private static final long serialVersionUID = 1L;

  protected final AbstractButton button;
  protected final boolean showPress;

  /**
   * @param button the button to click.
   * @param showPress whether the button is seen pressed for a moment, as when
   *          clicked with the mouse.
   */
  public ClickAction(AbstractButton button, boolean showPress)
  {
    this.button = button;
    this.showPress = showPress;
  }

  public void actionPerformed(ActionEvent e)
  {
    // A disabled button is left alone.
    if (!button.isEnabled())
      return;
    // doClick() holds the button pressed for a moment; doClick(0) clicks it without the pause.
    if (showPress)
      button.doClick();
    else
      button.doClick(0);
  }
}
