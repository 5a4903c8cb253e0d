package com.t4l.swing;

import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A combo box look for the Mac whose popup list is as wide as its widest
 * entry, even when that is wider than the combo box itself, so long entries
 * are not cut off.
 */
public class BetterAquaComboBoxUI extends BasicComboBoxUI
{
  protected ComboPopup createPopup()
  {
    return new BasicComboPopup(comboBox)
    {
      private static final long serialVersionUID = 1L;

      protected Rectangle computePopupBounds(int px, int py, int pw, int ph)
      {
        int listWidth = list.getPreferredSize().width;
        // The scroll bar only shows when there are more items than visible rows, so its width is
        // added only then.
        if (scroller.getVerticalScrollBar() != null
            && comboBox.getItemCount() > comboBox.getMaximumRowCount())
          listWidth += scroller.getVerticalScrollBar().getPreferredSize().width;
        listWidth += getInsets().left + getInsets().right;
        // Taking the larger width keeps the popup at least as wide as the combo box itself.
        return super.computePopupBounds(px, py, Math.max(pw, listWidth), ph);
      }
    };
  }
}
