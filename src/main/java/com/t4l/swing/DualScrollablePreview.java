/*
 * Places two ScrollablePreview panels side by side, with optional panels under them, and keeps
 * their zoom and centre in step. A property change on either preview copies its zoom and centre to
 * the other, and a counter makes the listener ignore the events that this copying fires back.
 * Shift and Alt press and release keystrokes in the focused window run actions of the same name in
 * both previews' content panels, right first.
 */
package com.t4l.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class DualScrollablePreview extends JPanel
{
    ScrollablePreview left;
    ScrollablePreview right;

    public DualScrollablePreview(ScrollablePreview left, ScrollablePreview right)
    {
        // With null sub panels, no second grid row is created.
        this(left,right,null,null);
    }

    public DualScrollablePreview(ScrollablePreview left, ScrollablePreview right,JPanel leftPanel,JPanel rightPanel)
    {
        super(new GridBagLayout());

        // Configure gridBagConstraints for adding panels.
        GridBagConstraints c=new GridBagConstraints();
        c.gridx=0;c.gridy=0;c.weightx=1;c.weighty=1;
        c.fill=GridBagConstraints.BOTH;c.anchor=GridBagConstraints.CENTER;
        // A 5-pixel right inset here and a 5-pixel left inset on the right preview leave a
        // 10-pixel gap between them.
        c.insets=new Insets(0,0,0,5);

        // Install the right and left panels.
        add(left,c);
        // The right preview keeps weightx 1 in column 1, so both previews share extra width
        // equally.
        c.gridx++;
        c.insets=new Insets(0,5,0,0);
        add(right,c);

        // Install the optional sub panels below the left and
        // right panels.
        if (leftPanel!=null)
        {
            c.insets=new Insets(5,0,0,5);
            c.gridx=0;
            c.gridy=1;
            add(leftPanel,c);
        }
        if (rightPanel!=null)
        {
            c.insets=new Insets(5,5,0,0);
            c.gridx=1;
            c.gridy=1;
            add(rightPanel,c);
        }

        this.left=left;
        this.right=right;
        // Both fields are assigned first because the shared listener compares each event source
        // against them.
        left.addPropertyChangeListener(propertyListener);
        right.addPropertyChangeListener(propertyListener);

        JPanel panel=this;
        InputMap input=panel.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW);
        // The action's name is its key in this panel's InputMap and ActionMap, and it is also the
        // name looked up in each preview's content panel.
        Action action=new SimpleAction("shift Pressed");
        Object key=action.getValue("Name");
        // Pressing Shift already sets the Shift modifier in the event, so the pressed stroke
        // carries SHIFT_MASK, while the release stroke uses 0 and onKeyRelease true.
        KeyStroke keyStroke=KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT,InputEvent.SHIFT_MASK);
        input.put(keyStroke, key);
        panel.getActionMap().put(key, action);

        action=new SimpleAction("shift Released");
        key=action.getValue("Name");
        keyStroke=KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT,0,true);
        input.put(keyStroke, key);
        panel.getActionMap().put(key, action);

        action=new SimpleAction("alt Pressed");
        key=action.getValue("Name");
        keyStroke=KeyStroke.getKeyStroke(KeyEvent.VK_ALT,InputEvent.ALT_MASK);
        input.put(keyStroke, key);
        panel.getActionMap().put(key, action);

        action=new SimpleAction("alt Released");
        key=action.getValue("Name");
        keyStroke=KeyStroke.getKeyStroke(KeyEvent.VK_ALT,0,true);
        input.put(keyStroke, key);
        panel.getActionMap().put(key, action);
    }

    class SimpleAction extends AbstractAction
    {
        public SimpleAction(String name)
        {
            putValue("Name", name);
        }

        public void actionPerformed(ActionEvent e)
        {
            String s=(String)getValue("Name");
            // If either lookup returns null, the catch below swallows the failure, so a missing
            // right action also stops the left one from running.
            Action a1 = left.getContentPanel().getActionMap().get(s);
            Action a2 = right.getContentPanel().getActionMap().get(s);
            try
            {
                a2.actionPerformed(e);
                a1.actionPerformed(e);
            }
            catch(Exception max)
            {}

        }
    }

    PropertyChangeListener propertyListener=new PropertyChangeListener()
    {
        // A single counter is shared by both previews because one listener instance is registered
        // on each.
        int adjustingControls=0;
        public void propertyChange(PropertyChangeEvent e)
        {
            // Ignore the effect of adjusting the controls.
            // This is needed to avoid infinite loops as the
            // sizing operation is performed.
            if (adjustingControls>0) return;
            // For example, a zoom change on left sets right's zoom, and right fires an event while
            // the counter is 1, so that event returns at once and does not write back to left.
            adjustingControls++;
            try{
            Object source=e.getSource();
            if (source==left)
            {
                right.setZoom(left.getZoom());
                Point2D p = left.getCenter();
                if (p != null)
                {
                    right.setCenterX(p.getX());
                    right.setCenterY(p.getY());
                }
            }
            else if (source==right)
            {
                left.setZoom(right.getZoom());

                Point2D p = right.getCenter();
                if (p != null)
                {
                    left.setCenterX(p.getX());
                    left.setCenterY(p.getY());
                }
            }
            else
            {
                System.out.println(source);
            }}catch(Exception ee){}

            // Exceptions are caught before this point, so the counter returns to zero for the next
            // event.
            adjustingControls--;
        }
    };
}
