/*
 * Makes a paint well act as a toggle button: createButton builds a ToolbarButton whose item
 * listener copies the selected state into bufferSelection and fires an action event each time the
 * button becomes selected. Clicks and drags on the well are accepted only through canSetPaint,
 * that is only while the button is enabled and selected, and selection and enabled state are read
 * from and written to that button rather than kept here.
 */
package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.plaf.AbstractButtonUI;
import com.t4l.swing.PaintWell;
import com.t4l.swing.ToolbarButton;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

/**Adds checkbox support to PaintWell.
*/
public class SelectablePaintWell extends PaintWell
{

    public SelectablePaintWell(Color c, boolean clickable, int iWidth, int iHeight)
    {
        super(c,clickable,iWidth,iHeight);
        this.setSupportsPaints(true);
    }

    public AbstractButton createButton(Icon icon, int inset)
    {
        // The inset grows by 10, and by 20 more on Mac; an inset of 4 becomes 14, or 34 on Mac.
        inset += 10;
        if (OSTricks.usingMac) inset += 20;
        ToolbarButton button = new ToolbarButton(icon,null,inset,false,true);
        AbstractButtonUI.uninstallDarkenedIcons(button);
        button.indicatedShadow = 0.0f;
        button.selectedShadow = 0.0f;
        button.focusedShadow = 0.0f;
        button.setSuppressDoubleClickEvents(false);

        //5 pixels of padding on each side.
        button.setBorder(new EmptyBorder(5,5,5,5));
        button.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // bufferSelection keeps the last item state for canSetPaint; only a change to
                // selected fires an action event, and deselection fires nothing.
                bufferSelection = e.getStateChange() == ItemEvent.SELECTED;
                if (bufferSelection) fireActionEvent();
            }
        });
        return button;
    }

    protected boolean deselectButton()
    {
        return false;
    }

    /**
     * An action event is fired after the superclass click, on top of any event the item listener
     * fires.
     */
    public void doClick()
    {
        super.doClick();
        this.fireActionEvent();
    }

    public void updateUI()
    {
        super.updateUI();
        // After a UI update, a stack trace is printed to stderr when the button and its model
        // disagree about selection; no state is changed.
        if ((button != null) && (button.isSelected() != button.getModel().isSelected()))
            Thread.dumpStack();
    }

    boolean bufferSelection = false;

    public void setSelected(boolean b)
    {
        // While button is null isSelected reports false, so setSelected(false) returns here
        // without touching the button.
        if (b == this.isSelected()) return; //No need to do anything -- simply return.
        button.setSelected(b);
    }

    public boolean isSelected()
    {
        if (button == null) return false;
        return button.isSelected();
    }

    public void setEnabled(boolean b)
    {
        // The enabled state lives only on the button, so button must exist before this or
        // isEnabled is called.
        button.setEnabled(b);
    }

    public boolean isEnabled()
    {
        return button.isEnabled();
    }

    protected boolean processClick()
    {
        return canSetPaint();
    }

    protected boolean processDrag()
    {
        return canSetPaint();
    }

    /**
     * True only when the button is enabled and the last item event was a selection; processClick
     * and processDrag both answer with this.
     */
    public boolean canSetPaint()
    {
        return (button.isEnabled()) && (bufferSelection);
    }
}
