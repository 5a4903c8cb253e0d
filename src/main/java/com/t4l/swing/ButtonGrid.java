package com.t4l.swing;

import com.t4l.i18n.LocalizedString;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel of large action buttons laid out in rows, with optional controls
 * under them, shown in a dialog: clicking an action button closes the
 * dialog, and the listeners of that button carry out the action.
 * <p>
 * Subclasses supply the buttons; the layout is built the first time the
 * grid is shown, after the subclass is fully constructed.
 */
public abstract class ButtonGrid extends JPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * This guard keeps a second showDialog from adding the buttons and closeListener a second time.
   */
  boolean laidOut = false;

  ActionListener closeListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      // A grid that is not in a window has nothing to hide.
      Window w = SwingUtilities.getWindowAncestor(ButtonGrid.this);
      if (w != null)
        w.setVisible(false);
    }
  };

  public ButtonGrid()
  {
    super(new GridBagLayout());
  }

  /** The title of the dialog. */
  public abstract LocalizedString getHeader();

  /** The action buttons, row by row; a row may end in null cells. */
  public abstract AbstractButton[][] getActionButtons();

  /** Controls shown under the buttons, or null. */
  public abstract JComponent getControls();

  /** Controls shown on the left of the dialog's footer. */
  public abstract JComponent[] getFooterControls();

  /** Brings the controls up to date before the grid is shown. */
  public abstract void updateControls();

  /** Adds a listener to every action button. */
  public void addActionButtonActionListener(ActionListener l)
  {
    AbstractButton[][] rows = getActionButtons();
    for (int a = 0; a < rows.length; a++)
    {
      // Rows may differ in length, and null cells are skipped.
      for (int b = 0; b < rows[a].length; b++)
      {
        if (rows[a][b] != null)
          rows[a][b].addActionListener(l);
      }
    }
  }

  /** Lays out the buttons and controls, once. */
  protected void layoutGrid()
  {
    if (laidOut)
      return;
    // The flag is set first, so any later call returns at once.
    laidOut = true;
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(4, 4, 4, 4);
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;
    AbstractButton[][] rows = getActionButtons();
    // The widest row sets the column count, so the controls can span every column.
    int columns = 0;
    for (int a = 0; a < rows.length; a++)
    {
      columns = Math.max(columns, rows[a].length);
      for (int b = 0; b < rows[a].length; b++)
      {
        if (rows[a][b] == null)
          continue;
        c.gridx = b;
        c.gridy = a;
        add(rows[a][b], c);
        // Only buttons that are placed in the grid close the dialog.
        rows[a][b].addActionListener(closeListener);
      }
    }
    JComponent controls = getControls();
    if (controls != null)
    {
      c.gridx = 0;
      // The controls go in the row below the last button row.
      c.gridy = rows.length;
      // The span is at least 1, so the controls still get a cell when there are no buttons.
      c.gridwidth = Math.max(1, columns);
      // The extra height goes to the button rows, not to the controls.
      c.weighty = 0;
      add(controls, c);
    }
  }

  /** Shows this grid in a modal dialog, until an action button or Cancel is clicked. */
  public void showDialog(Component owner)
  {
    // Layout waits until now because getActionButtons is abstract and needs the subclass to be
    // fully constructed.
    layoutGrid();
    // This runs every time the grid is shown, not only the first time.
    updateControls();
    DialogFooter footer = DialogFooter.createDialogFooter(getFooterControls(),
        DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
    LocalizedString header = getHeader();
    QDialog.showDialog(owner, header == null ? null : header.getLocalizedText(), null, this,
        footer, true, null, null);
  }
}
