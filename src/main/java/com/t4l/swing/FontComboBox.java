package com.t4l.swing;

import com.t4l.awt.FontUtilities;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.plaf.FontCellRenderer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A combo box of the names of the font families the program offers, each
 * shown in its own font. ChangeListeners hear of every change of the
 * selection.
 */
public class FontComboBox extends LocalizedComboBox
{
  private static final long serialVersionUID = 1L;

  /**
   * Each listener is held once; adding it again has no effect.
   */
  Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();

  public FontComboBox(String toolTipKey)
  {
    super(toolTipKey);
    String[] fonts = FontUtilities.getAllFonts();
    // A null font list leaves the box empty.
    for (int a = 0; fonts != null && a < fonts.length; a++)
      addItem(fonts[a]);
    setRenderer(new FontCellRenderer(this));
    // Nothing is selected at first, so a chooser given no family shows none.
    setSelectedIndex(-1);
    addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        // A new selection also sends DESELECTED for the old item; firing only on SELECTED gives
        // one notice per change.
        if (e.getStateChange() == ItemEvent.SELECTED)
          fireChangeListeners();
      }
    });
  }

  /** Whether the font family of this name is listed; names match as FontUtilities.strip gives them. */
  public boolean containsFont(String name)
  {
    for (int a = 0; a < getItemCount(); a++)
    {
      if (FontUtilities.strip(String.valueOf(getItemAt(a))).equals(FontUtilities.strip(name)))
        return true;
    }
    return false;
  }

  /** Selects the font family of this name, if it is listed; names match as in containsFont. */
  public void setSelectedFont(String name)
  {
    // A name that is not listed leaves the selection unchanged.
    for (int a = 0; a < getItemCount(); a++)
    {
      if (FontUtilities.strip(String.valueOf(getItemAt(a))).equals(FontUtilities.strip(name)))
      {
        setSelectedIndex(a);
        return;
      }
    }
  }

  public void addChangeListener(ChangeListener l)
  {
    if (!changeListeners.contains(l))
      changeListeners.add(l);
  }

  public void removeChangeListener(ChangeListener l)
  {
    changeListeners.remove(l);
  }

  protected void fireChangeListeners()
  {
    ChangeEvent e = new ChangeEvent(this);
    // Iterates over a copy so a listener may add or remove listeners while being notified.
    for (ChangeListener l : new Vector<ChangeListener>(changeListeners))
      l.stateChanged(e);
  }
}
