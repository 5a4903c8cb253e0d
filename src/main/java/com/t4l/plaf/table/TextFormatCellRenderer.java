/*
 * Renders a visual member's name as cell text. The cell is highlighted when the member or a child
 * is selected, and the name is in italics when the member is not visible. Both fonts are taken
 * from the label's font at construction.
 */
package com.t4l.plaf.table;

import com.t4l.ib.ImageBlender;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class TextFormatCellRenderer extends JLabel
implements TableCellRenderer {
    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
    
    Font visibleFont = null;
    Font invisibleFont = null;
    

    public TextFormatCellRenderer() {
        super();
        setOpaque(true);
        setBorder(UIManager.getBorder(
                (Object)noFocusBorder));
        visibleFont =  getFont();
        // Italic variant of the starting font, used for hidden members.
        invisibleFont =  visibleFont.deriveFont(Font.ITALIC);
    }

    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
        VisualMember vc = (VisualMember)value;

        isSelected = vc.isSelected() || vc.isParentOfSelected();
        setText(vc.getName());
        if (isSelected) {
            // Unlike the other renderers, unselected rows here are always white; the "indicated"
            // value is not read.
            setBackground(ImageBlender.MID_BLUE);
            setForeground(Color.WHITE);
        } else {
            setBackground(Color.WHITE);
            setForeground(Color.BLACK);
        }

        if (vc.isVisible()) {
            setFont(visibleFont);
        } else {
            setFont(invisibleFont);
        }
        return this;
    }

    /**
     * Empty overrides keep the per-cell setText, setFont and colour calls from triggering layout
     * or property-change events.
     */
    public void validate() {}

    public void revalidate() {}

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {}

    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}

}
