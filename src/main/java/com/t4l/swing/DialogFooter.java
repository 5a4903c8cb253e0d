package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The row of controls at the bottom of a dialog: optional controls on the
 * left, and the controls that dismiss the dialog (OK, Cancel, ...) on the
 * right.
 * <p>
 * The footer remembers which dismiss control was clicked last (see
 * {@link #getLastSelectedComponent()}), and when it closes its window
 * automatically, a modal dialog can ask the footer afterwards which button
 * closed it. The escape key clicks the dismiss control marked as its trigger.
 */
public class DialogFooter extends JPanel
{
  private static final long serialVersionUID = 1L;

  /** What the escape key does in a footer made by createDialogFooter. */
  public static enum EscapeKeyBehavior
  {
    /** Escape clicks the Cancel button. */
    TRIGGERS_CANCEL,
    /** Escape clicks the default button. */
    TRIGGERS_DEFAULT,
    /** Escape clicks the only button that is not the default one. */
    TRIGGERS_NONDEFAULT,
    /** Escape does nothing. */
    DOES_NOTHING
  }

  /** Single options, also returned by QDialog.showDialog. */
  public static final int OK_OPTION = 0;
  public static final int CANCEL_OPTION = 2;
  public static final int SAVE_OPTION = 3;
  public static final int DONT_SAVE_OPTION = 4;

  /** Option sets: the buttons that a footer holds, left to right. */
  public static final int OK_CANCEL_OPTION = 100;
  public static final int DONT_SAVE_SAVE_OPTION = 101;
  static final int DONT_SAVE_CANCEL_SAVE_OPTION = 102;

  /** The client property of a button that holds its option. */
  static final String PROPERTY_OPTION = "DialogFooter.option";
  /** The client property of a button that the escape key should click. */
  static final String PROPERTY_ESCAPE_KEY_TRIGGER = "DialogFooter.escapeKeyTrigger";

  protected final JComponent[] leftControls;
  protected final JComponent[] dismissControls;
  protected final boolean autoClose;
  protected final JComponent defaultButton;
  protected JComponent lastSelectedComponent;

  ActionListener dismissListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      // The clicked control is recorded before the window is hidden. A caller that waits for a
      // modal dialog to close can therefore already read it.
      lastSelectedComponent = (JComponent)e.getSource();
      if (autoClose)
      {
        // A footer that is not inside a window has no ancestor, and then nothing is hidden.
        Window w = SwingUtilities.getWindowAncestor(DialogFooter.this);
        if (w != null)
          w.setVisible(false);
      }
    }
  };

  /**
   * @param leftControls controls shown on the left; may be null.
   * @param dismissControls controls shown on the right that dismiss the dialog.
   * @param autoClose whether clicking a dismiss control hides this footer's window.
   * @param defaultButton the button made the default button of the root pane; may be null.
   */
  public DialogFooter(JComponent[] leftControls, JComponent[] dismissControls, boolean autoClose,
      JComponent defaultButton)
  {
    // GridBagLayout puts the left controls, a stretching filler and the dismiss controls in one
    // row, one grid column each.
    super(new GridBagLayout());
    // Null control arrays become empty arrays, so no later loop has to check for null.
    this.leftControls = leftControls == null ? new JComponent[0] : leftControls;
    this.dismissControls = dismissControls == null ? new JComponent[0] : dismissControls;
    this.autoClose = autoClose;
    this.defaultButton = defaultButton;

    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 1;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(3, 3, 3, 3);
    for (int a = 0; a < this.leftControls.length; a++)
    {
      add(this.leftControls[a], c);
      c.gridx++;
    }
    // The filler is the only cell with horizontal weight. It takes all the spare width, which
    // pushes the dismiss controls to the right edge.
    c.weightx = 1;
    // The filler is not opaque, so the footer's own background shows through it.
    add(new JPanel()
    {
      { setOpaque(false); }
    }, c);
    c.gridx++;
    c.weightx = 0;
    c.anchor = GridBagConstraints.EAST;
    for (int a = 0; a < this.dismissControls.length; a++)
    {
      add(this.dismissControls[a], c);
      c.gridx++;
      // Only AbstractButtons get the dismiss listener. Any other dismiss control neither records
      // itself as last selected nor closes the window.
      if (this.dismissControls[a] instanceof AbstractButton)
        ((AbstractButton)this.dismissControls[a]).addActionListener(dismissListener);
    }

    // WHEN_IN_FOCUSED_WINDOW makes escape work wherever the focus is in the window, not only when
    // the footer has it.
    getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        "DialogFooter.escape");
    getActionMap().put("DialogFooter.escape", new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e)
      {
        AbstractButton b = getEscapeKeyTrigger();
        // A trigger that is hidden or disabled is not clicked. doClick fires the button's action
        // listeners, so dismissListener records and closes just as for a mouse click.
        if (b != null && b.isShowing() && b.isEnabled())
          b.doClick();
      }
    });
  }

  /** Makes this footer's default button the default button of its root pane. */
  public void addNotify()
  {
    // The root pane can only be found once the footer is in a component hierarchy, which it is not
    // while its constructor runs.
    super.addNotify();
    if (defaultButton instanceof JButton)
    {
      JRootPane root = SwingUtilities.getRootPane(this);
      if (root != null)
        root.setDefaultButton((JButton)defaultButton);
    }
  }

  /** The dismiss control that the escape key clicks, or null. */
  protected AbstractButton getEscapeKeyTrigger()
  {
    // Dismiss controls are searched before left controls. If several buttons are marked, the first
    // dismiss control marked wins.
    List<JComponent> all = new ArrayList<JComponent>();
    for (int a = 0; a < dismissControls.length; a++)
      all.add(dismissControls[a]);
    for (int a = 0; a < leftControls.length; a++)
      all.add(leftControls[a]);
    for (JComponent c : all)
    {
      if (c instanceof AbstractButton
          && Boolean.TRUE.equals(c.getClientProperty(PROPERTY_ESCAPE_KEY_TRIGGER)))
        return (AbstractButton)c;
    }
    return null;
  }

  /** The dismiss control that was clicked last, or null if none was clicked. */
  public JComponent getLastSelectedComponent()
  {
    return lastSelectedComponent;
  }

  /** The option (such as OK_OPTION) of the dismiss control that was clicked last, or -1. */
  int getLastSelectedOption()
  {
    if (lastSelectedComponent == null)
      return -1;
    Object option = lastSelectedComponent.getClientProperty(PROPERTY_OPTION);
    // A missing or non-Integer option gives -1, the same as when nothing was clicked.
    return option instanceof Integer ? ((Integer)option).intValue() : -1;
  }

  /** The button of this footer that stands for an option such as OK_OPTION, or null. */
  public JButton getButton(int option)
  {
    for (int a = 0; a < dismissControls.length; a++)
    {
      Object value = dismissControls[a].getClientProperty(PROPERTY_OPTION);
      if (value instanceof Integer && ((Integer)value).intValue() == option
          && dismissControls[a] instanceof JButton)
        return (JButton)dismissControls[a];
    }
    return null;
  }

  /** Gives these buttons the same preferred size: the largest of their preferred sizes. */
  public static void normalizeButtons(JButton[] buttons)
  {
    int width = 0, height = 0;
    for (int a = 0; a < buttons.length; a++)
    {
      // The preferred size is cleared first so that each button's natural size is measured, not a
      // size fixed by an earlier call. Example: preferred widths 60 and 75 give both buttons a
      // width of 75 and the larger of their heights.
      buttons[a].setPreferredSize(null);
      Dimension d = buttons[a].getPreferredSize();
      width = Math.max(width, d.width);
      height = Math.max(height, d.height);
    }
    for (int a = 0; a < buttons.length; a++)
      buttons[a].setPreferredSize(new Dimension(width, height));
  }

  public static JButton createOKButton()
  {
    return createOKButton(false);
  }

  /** @param escapeKeyIsTrigger whether the escape key clicks this button. */
  public static JButton createOKButton(boolean escapeKeyIsTrigger)
  {
    return createButton(OK_OPTION, Strings.Get("OK"), escapeKeyIsTrigger);
  }

  /** @param escapeKeyIsTrigger whether the escape key clicks this button. */
  public static JButton createCancelButton(boolean escapeKeyIsTrigger)
  {
    return createButton(CANCEL_OPTION, Strings.Get("Cancel"), escapeKeyIsTrigger);
  }

  static JButton createSaveButton(boolean escapeKeyIsTrigger)
  {
    return createButton(SAVE_OPTION, Strings.Get("Save"), escapeKeyIsTrigger);
  }

  static JButton createDontSaveButton(boolean escapeKeyIsTrigger)
  {
    return createButton(DONT_SAVE_OPTION, Strings.Get("DontSave"), escapeKeyIsTrigger);
  }

  private static JButton createButton(int option, String text, boolean escapeKeyIsTrigger)
  {
    JButton button = new JButton(text);
    // The option is stored as an Integer; getButton and getLastSelectedOption only accept an
    // Integer.
    button.putClientProperty(PROPERTY_OPTION, new Integer(option));
    if (escapeKeyIsTrigger)
      button.putClientProperty(PROPERTY_ESCAPE_KEY_TRIGGER, Boolean.TRUE);
    return button;
  }

  /** The single options of an option set, in the order their buttons are shown. */
  static int[] getOptions(int options)
  {
    switch (options)
    {
      case OK_OPTION:
      case CANCEL_OPTION:
      case SAVE_OPTION:
      case DONT_SAVE_OPTION:
        return new int[] { options };
      case OK_CANCEL_OPTION:
        // Arrays list buttons left to right, so OK and Save end up rightmost.
        return new int[] { CANCEL_OPTION, OK_OPTION };
      case DONT_SAVE_SAVE_OPTION:
        return new int[] { DONT_SAVE_OPTION, SAVE_OPTION };
      case DONT_SAVE_CANCEL_SAVE_OPTION:
        return new int[] { DONT_SAVE_OPTION, CANCEL_OPTION, SAVE_OPTION };
    }
    // An unknown option set throws rather than producing a footer with no buttons.
    throw new IllegalArgumentException("Unrecognized option set: " + options);
  }

  private static int getDefaultOption(int[] options)
  {
    for (int a = 0; a < options.length; a++)
    {
      // The default is the first OK or Save option, otherwise the rightmost one. Example:
      // {DONT_SAVE, CANCEL, SAVE} gives SAVE, and {CANCEL} gives CANCEL. getOptions never returns
      // an empty array, so the fallback index is valid.
      if (options[a] == OK_OPTION || options[a] == SAVE_OPTION)
        return options[a];
    }
    return options[options.length - 1];
  }

  public static DialogFooter createDialogFooter(int options, EscapeKeyBehavior escapeKeyBehavior)
  {
    return createDialogFooter(new JComponent[0], options, escapeKeyBehavior);
  }

  public static DialogFooter createDialogFooter(JComponent[] leftControls, int options,
      EscapeKeyBehavior escapeKeyBehavior)
  {
    return createDialogFooter(leftControls, options, getDefaultOption(getOptions(options)),
        escapeKeyBehavior);
  }

  /**
   * Creates a footer that closes its window when one of its buttons is clicked.
   * 
   * @param leftControls controls shown on the left; may be null.
   * @param options an option set such as OK_CANCEL_OPTION, or a single option.
   * @param defaultOption the option whose button is the default button, or -1 for none.
   * @param escapeKeyBehavior which button, if any, the escape key clicks.
   */
  public static DialogFooter createDialogFooter(JComponent[] leftControls, int options,
      int defaultOption, EscapeKeyBehavior escapeKeyBehavior)
  {
    int[] list = getOptions(options);
    JButton[] buttons = new JButton[list.length];
    JButton defaultButton = null;
    for (int a = 0; a < list.length; a++)
    {
      // getOptions only yields these four options, so every other value here means Don't Save.
      if (list[a] == OK_OPTION)
        buttons[a] = createOKButton(false);
      else if (list[a] == CANCEL_OPTION)
        buttons[a] = createCancelButton(false);
      else if (list[a] == SAVE_OPTION)
        buttons[a] = createSaveButton(false);
      else
        buttons[a] = createDontSaveButton(false);
      // A defaultOption of -1 matches no button, so the footer then has no default button.
      if (list[a] == defaultOption)
        defaultButton = buttons[a];
    }

    JButton trigger = null;
    if (escapeKeyBehavior == EscapeKeyBehavior.TRIGGERS_DEFAULT)
    {
      // With no default button, the escape key clicks nothing.
      trigger = defaultButton;
    }
    else if (escapeKeyBehavior == EscapeKeyBehavior.TRIGGERS_CANCEL)
    {
      for (int a = 0; a < list.length; a++)
      {
        // If the set has no Cancel button, the escape key clicks nothing.
        if (list[a] == CANCEL_OPTION)
          trigger = buttons[a];
      }
    }
    else if (escapeKeyBehavior == EscapeKeyBehavior.TRIGGERS_NONDEFAULT)
    {
      JButton nonDefault = null;
      int count = 0;
      // With no default button, every button counts as non-default.
      for (int a = 0; a < buttons.length; a++)
      {
        if (buttons[a] != defaultButton)
        {
          nonDefault = buttons[a];
          count++;
        }
      }
      // Escape is bound only when exactly one button is non-default. Example: OK_CANCEL_OPTION
      // with default OK binds Cancel. DONT_SAVE_CANCEL_SAVE_OPTION with default Save has two
      // non-default buttons and binds none.
      if (count == 1)
        trigger = nonDefault;
    }
    if (trigger != null)
      trigger.putClientProperty(PROPERTY_ESCAPE_KEY_TRIGGER, Boolean.TRUE);

    normalizeButtons(buttons);
    // Footers made here always close their window when a button is clicked.
    return new DialogFooter(leftControls, buttons, true, defaultButton);
  }
}
