package com.t4l.doc.swing;

import com.t4l.debug.Debugger;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * A scrollpane that, when the matching debug mask is active, tints the part of the pane below y=340 in translucent red and marks it
 * as the editor overhang zone.
 */
class InspectorScrollPane extends JScrollPane
{

    private static final long serialVersionUID = 1L;



    public InspectorScrollPane(JComponent component)
    {
        super(component);
    }


    /**
     * Draws on top of the already painted pane, so it runs after the children are painted. It does
     * nothing unless the debug mask is active, and the zone must be taller than zero rows.
     */
    private void tint(Graphics g)
    {
        if (!Debugger.Mask.SHOW_INSPECTOR_OVERHANG_ZONE.isActive())
            return;
        
        int width = getWidth();
        int height = getHeight();
        
        if (height - 340 > 0)
        {
            Color overhangColor = new Color(255, 0, 0, 125);
            g.setColor(overhangColor);
            g.fillRect(0, 340, width, height - 340);
            
            g.setColor(Color.white);
            // The two white diagonals form an X across the tinted zone, from its top corners to
            // the pane's bottom corners.
            g.drawLine(0, 340, width, height);
            g.drawLine(0, height, width, 340);
            
            // The label sits 10 pixels above the bottom, so it is drawn only when the zone is over
            // 30 pixels tall, keeping it clear of the zone's top edge.
            if (height - 370 > 0)
            {
                g.setColor(Color.black);
                g.drawString("** EDITOR OVERHANG ZONE **", 10, height - 10);
            }
        }
    }


    @Override
    public void paint(Graphics g)
    {
        // The tint is applied after super.paint so that it lies on top of the viewport and the
        // scrollbars.
        super.paint(g);
        tint(g);
    }
    

}
