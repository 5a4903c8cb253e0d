/*
 * Renders a table cell as a link-state icon with a matching tooltip for a visual component.
 * getTableCellRendererComponent sets the colours and calls setUpIcon to choose the icon. The
 * active icon appears when the component or a child is selected. The linked icon appears when the
 * component is soft-linked to the table's first selected member, and the inactive icon otherwise.
 * Each icon is loaded once, on first use, and cached in its field.
 */
package com.t4l.plaf.table;

import com.t4l.image.ImageUtilities;
import com.t4l.swing.VectorTable;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class LinkedCellRenderer extends JLabel
implements TableCellRenderer {
	String inactive_tooltip_text = "Click here to link this layer to the currently selected layer.";
	String linked_tooltip_text = "Click here to unlink this layer.";
	/**
	 * Null, so selected rows show no tooltip.
	 */
	String active_tooltip_text = null;
	
    private static final long serialVersionUID = 1L;

    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    public LinkedCellRenderer() {
        super();
        setOpaque(true);
        setBorder(UIManager.getBorder(
                (Object)noFocusBorder));
        // With no table and no component, this picks the inactive icon, so the label has an icon
        // before its first cell.
        setUpIcon(null,null,false);
    }

    
    
    public static final Color MID_BLUE = new Color(152,184,254);
    public static int WIDTH = 24;

	ImageIcon inactive;
	ImageIcon active;
	ImageIcon linked;

	private void setUpIcon(JTable table, VisualComponent c, boolean isSelected) {
		if (isSelected) {
			if (active == null)
	    		active = new ImageIcon(ImageUtilities.createImage(LinkedCellRenderer.class.getResource("resources/layersActive.png")));

			setIcon(active);
			setToolTipText(active_tooltip_text);
		} else {
			boolean isLinked = false;
			// Link state is checked only when the table is a VectorTable with a selected row;
			// otherwise the cell counts as unlinked.
			if (table != null && c != null && table instanceof VectorTable) {
				int s = ((VectorTable)table).getSelectedRow();
				if (s > -1) {
					// Only the first selected value is compared, and both it and c are cast to
					// VisualMember.
					VisualMember mem = (VisualMember)((VectorTable)table).getSelectedValues()[0];
					isLinked = ((VisualMember)c).isSoftlinkedTo(mem);
				}
			}
			
			if (isLinked) {	
				if (linked == null)
					linked = new ImageIcon(ImageUtilities.createImage(LinkedCellRenderer.class.getResource("resources/layersLinked.png")));

				setIcon(linked);
				setToolTipText(linked_tooltip_text);
			} else {
				if (inactive == null)
	    			inactive = new ImageIcon(ImageUtilities.createImage(LinkedCellRenderer.class.getResource("resources/layersInactive.png")));

	    		setIcon(inactive);
				setToolTipText(inactive_tooltip_text);
			}
		}
	}

    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
        VisualComponent vc = (VisualComponent)value;

        // The table's own selection flag is ignored in favour of the component's state, and
        // setUpIcon receives this recomputed value.
        isSelected = vc.isSelected() || vc.isParentOfSelected();
		setUpIcon(table, vc, isSelected);
		if (isSelected) {
            setBackground(MID_BLUE);
            setForeground(Color.WHITE);
        } else {

            if (vc.getValue("indicated") == null)
                setBackground(Color.WHITE);
            else
                setBackground((Color)vc.getValue("indicated"));

            setForeground(Color.BLACK);
        }

        return this;

    }

 

    /**
     * Empty overrides keep the per-cell setIcon, tooltip and colour calls from triggering layout
     * or property-change events.
     */
    public void validate() {}

    public void revalidate() {}

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {}

    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}


}
