package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A dialog made of an optional icon, a content component and a
 * {@link DialogFooter}.
 * <p>
 * The static showDialog methods build, show and dispose such a dialog, and
 * return the option of the footer button that closed it (or -1 if the dialog
 * was closed otherwise).
 */
public class QDialog extends JDialog
{
  private static final long serialVersionUID = 1L;

  public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
  public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
  public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
  public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;
  public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;

  protected Icon icon;
  protected JComponent content;
  protected JComponent reminder;
  protected DialogFooter footer;

  public QDialog(Frame owner, String title, Icon icon, JComponent content, DialogFooter footer,
      boolean modal)
  {
    this((Window)owner, title, icon, content, footer, modal);
  }

  public QDialog(Dialog owner, String title, Icon icon, JComponent content, DialogFooter footer,
      boolean modal)
  {
    this((Window)owner, title, icon, content, footer, modal);
  }

  public QDialog(Window owner, String title, Icon icon, JComponent content, DialogFooter footer,
      boolean modal)
  {
    this(owner, title, icon, content, null, footer, modal);
  }

  /** A dialog (not modal) whose content and footer are set later. */
  public QDialog(Frame owner, String title)
  {
    this((Window)owner, title, null, null, null, null, false);
  }

  QDialog(Window owner, String title, Icon icon, JComponent content, JComponent reminder,
      DialogFooter footer, boolean modal)
  {
    // A modal dialog is application modal and blocks every window of the program, not just its
    // owner.
    super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
    this.icon = icon;
    this.content = content;
    this.reminder = reminder;
    this.footer = footer;
    layoutContents();
    // Closing the window from its title bar disposes the dialog.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  public void setContent(JComponent content)
  {
    this.content = content;
    layoutContents();
  }

  public void setFooter(DialogFooter footer)
  {
    this.footer = footer;
    layoutContents();
  }

  /** Lays out the icon, content, reminder and footer in a new content pane. */
  protected void layoutContents()
  {
    // A new content pane is built on every call, so setContent and setFooter rebuild everything.
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets(12, 12, 6, 6);
    // Column 0 holds the icon; with no icon the column stays empty and takes no width.
    if (icon != null)
    {
      panel.add(new JLabel(icon), c);
    }
    // The content fills column 1 and takes all extra space.
    c.gridx = 1;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    // The left inset is 12 with no icon and 6 beside one.
    c.insets = new Insets(12, icon == null ? 12 : 6, 6, 12);
    if (content != null)
      panel.add(content, c);
    if (reminder != null)
    {
      // The reminder goes under the content in column 1, keeping its own size.
      c.gridy++;
      c.weighty = 0;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(0, icon == null ? 12 : 6, 6, 12);
      panel.add(reminder, c);
    }
    if (footer != null)
    {
      // The footer spans both columns along the bottom.
      c.gridx = 0;
      c.gridy++;
      c.gridwidth = 2;
      c.weighty = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 6, 6, 6);
      panel.add(footer, c);
    }
    setContentPane(panel);
  }

  /** The footer button that was clicked last, or null. */
  public JComponent getSelectedButton()
  {
    return footer == null ? null : footer.getLastSelectedComponent();
  }

  /** The standard icon of a message type such as ERROR_MESSAGE, or null for PLAIN_MESSAGE. */
  public static Icon getIcon(int type)
  {
    switch (type)
    {
      case ERROR_MESSAGE:
        return UIManager.getIcon("OptionPane.errorIcon");
      case INFORMATION_MESSAGE:
        return UIManager.getIcon("OptionPane.informationIcon");
      case WARNING_MESSAGE:
        return UIManager.getIcon("OptionPane.warningIcon");
      case QUESTION_MESSAGE:
        return UIManager.getIcon("OptionPane.questionIcon");
    }
    // PLAIN_MESSAGE and unknown types give no icon.
    return null;
  }

  /**
   * Creates a panel with a bold message, a plain message under it and a
   * component under that; each may be null.
   * 
   * @param selectable whether the user can select (and copy) the text.
   */
  public static JComponent createContentPanel(String boldText, String plainText,
      JComponent innerComponent, boolean selectable)
  {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = new Insets(0, 0, 6, 0);
    if (boldText != null)
    {
      JTextArea bold = createTextArea(boldText, selectable);
      bold.setFont(bold.getFont().deriveFont(Font.BOLD));
      panel.add(bold, c);
      // A row is used only when something is added, so missing messages leave no gaps.
      c.gridy++;
    }
    if (plainText != null)
    {
      panel.add(createTextArea(plainText, selectable), c);
      c.gridy++;
    }
    if (innerComponent != null)
    {
      // The inner component takes any extra space.
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;
      panel.add(innerComponent, c);
    }
    return panel;
  }

  private static JTextArea createTextArea(String text, boolean selectable)
  {
    JTextArea t = new JTextArea(text);
    t.setFont(UIManager.getFont("Label.font"));
    t.setEditable(false);
    t.setOpaque(false);
    t.setLineWrap(true);
    t.setWrapStyleWord(true);
    // Without selection the text is not focusable and has no highlighter, so no selection can
    // show.
    t.setFocusable(selectable);
    if (!selectable)
      t.setHighlighter(null);
    // One column per character, from 1 up to 40: a 12-character message gets 12 columns, and a
    // 300-character one wraps at 40.
    t.setColumns(Math.min(40, Math.max(1, text.length())));
    return t;
  }

  /**
   * Shows a dialog, and returns the option of the footer button that closed
   * it (CANCEL_OPTION if it was closed otherwise and has a Cancel button), or
   * -1. When the dialog is not modal this returns -1 at once.
   * 
   * @param componentToFocus the component that gets the keyboard focus when
   *          the dialog opens; may be null.
   * @param reminder a component shown under the content, such as a "don't
   *          ask again" check box; may be null.
   */
  public static int showDialog(Component owner, String title, Icon icon, JComponent content,
      DialogFooter footer, boolean modal, Component componentToFocus, JComponent reminder)
  {
    // The owner's window, or no owner when owner is null.
    Window window = owner == null ? null : owner instanceof Window ? (Window)owner
        : SwingUtilities.getWindowAncestor(owner);
    QDialog dialog = new QDialog(window, title, icon, content, reminder, footer, modal);
    if (componentToFocus != null)
    {
      final Component focus = componentToFocus;
      // Focus is requested once the window has opened, since the component cannot take focus
      // before it is shown.
      dialog.addWindowListener(new WindowAdapter()
      {
        public void windowOpened(WindowEvent e)
        {
          focus.requestFocusInWindow();
        }
      });
    }
    // Packed before placement, so it is centered at its final size.
    dialog.pack();
    dialog.setLocationRelativeTo(window);
    // For a modal dialog this blocks until the dialog closes.
    dialog.setVisible(true);
    // A modeless dialog stays open, and no option is known yet.
    if (!modal)
      return -1;
    // Disposed here because the modal call returned only after the dialog closed.
    dialog.dispose();
    if (footer == null)
      return -1;
    int option = footer.getLastSelectedOption();
    // closing the window without a button counts as Cancel, where there is one
    if (option == -1 && footer.getLastSelectedComponent() == null
        && footer.getButton(DialogFooter.CANCEL_OPTION) != null)
      option = DialogFooter.CANCEL_OPTION;
    return option;
  }

  /**
   * Shows a dialog with a footer made by DialogFooter.createDialogFooter, and
   * returns the option that closed it, or -1.
   */
  public static int showDialog(Component owner, String title, int type, JComponent content,
      JComponent[] leftControls, int options, int defaultOption, Component componentToFocus,
      JComponent reminder, DialogFooter.EscapeKeyBehavior escapeKeyBehavior)
  {
    DialogFooter footer = DialogFooter.createDialogFooter(leftControls, options, defaultOption,
        escapeKeyBehavior);
    return showDialog(owner, title, getIcon(type), content, footer, true, componentToFocus,
        reminder);
  }

  /**
   * Shows a dialog with a bold message, a plain message and a component under
   * them, and returns the option that closed it, or -1.
   */
  public static int showDialog(Component owner, String title, int type, String boldText,
      String plainText, JComponent innerComponent, JComponent[] leftControls, int options,
      int defaultOption, Component componentToFocus, JComponent reminder,
      DialogFooter.EscapeKeyBehavior escapeKeyBehavior)
  {
    JComponent content = createContentPanel(boldText, plainText, innerComponent, true);
    return showDialog(owner, title, type, content, leftControls, options, defaultOption,
        componentToFocus, reminder, escapeKeyBehavior);
  }

  /**
   * Asks whether to save changes to a document.
   * 
   * @param documentName the name of the document, or null.
   * @param quitting whether the program is about to quit (rather than a
   *          window about to close).
   * @param canCancel whether a Cancel button is offered.
   * @return DialogFooter.SAVE_OPTION, DONT_SAVE_OPTION or CANCEL_OPTION.
   */
  public static int showSaveChangesDialog(Frame frame, String documentName, boolean quitting,
      boolean canCancel)
  {
    String boldText;
    if (documentName == null)
      boldText = Strings.Get(quitting ? "QDialog.saveChangesQuitting" : "QDialog.saveChanges");
    else
      boldText = Strings.Get(quitting ? "QDialog.saveChangesQuittingNamed" : "QDialog.saveChangesNamed",
          documentName);
    String plainText = Strings.Get("QDialog.saveChangesWarning");
    // Without Cancel, the Escape key does nothing.
    int options = canCancel ? DialogFooter.DONT_SAVE_CANCEL_SAVE_OPTION : DialogFooter.DONT_SAVE_SAVE_OPTION;
    int i = showDialog(frame, Strings.Get("QDialog.saveChangesTitle"), QUESTION_MESSAGE, boldText,
        plainText, null, null, options, DialogFooter.SAVE_OPTION, null, null,
        canCancel ? DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL
            : DialogFooter.EscapeKeyBehavior.DOES_NOTHING);
    // Anything else, including a window closed with no Cancel button offered, is reported as
    // CANCEL_OPTION.
    if (i == DialogFooter.SAVE_OPTION || i == DialogFooter.DONT_SAVE_OPTION)
      return i;
    return DialogFooter.CANCEL_OPTION;
  }
}
