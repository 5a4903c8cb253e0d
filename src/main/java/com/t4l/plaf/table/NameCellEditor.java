/*
 * Edits a visual member's name in a table cell using a text field. getTableCellEditorComponent
 * stores the member in m, loads its name and colours the field. Losing focus ends the edit through
 * the overridden fireEditingStopped, which applies a changed name as a SetNameAction performed by
 * the frame's action manager. Any change reported by the document manager cancels the edit without
 * renaming.
 */
package com.t4l.plaf.table;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetNameAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;

@SuppressWarnings("serial")
public class NameCellEditor extends AbstractCellEditor
implements TableCellEditor {
    JTextField field;
    ApplicationFrame f;
    VisualMember m;

    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    @SuppressWarnings("synthetic-access")
    public NameCellEditor(ApplicationFrame f) {
        super();
        this.f = f;
        field = new LocalizedTextField();
        field.setBorder(new EmptyBorder(0, 0, 0, 0));
        field.setOpaque(true);

        // A document change cancels through the inherited path, which does not reach the
        // overridden fireEditingStopped, so no rename happens.
        f.getDocumentManager().addChangeListener(new ChangeListener() {
			@SuppressWarnings("synthetic-access")
            public void stateChanged(ChangeEvent e) {
                cancelCellEditing();
            }
        });

        field.addFocusListener(new FocusListener() {

			@SuppressWarnings("synthetic-access")
            public void focusGained(FocusEvent e) {
            }

			@SuppressWarnings("synthetic-access")
            public void focusLost(FocusEvent e) {
                // Losing focus commits the edit through the overridden fireEditingStopped, unless
                // the edit already ended (cancelled or stopped) and the table took the field away.
                if (field.getParent() != null)
                    fireEditingStopped();

            }

        });

    }

	@SuppressWarnings("cast")
    public boolean isCellEditable(EventObject evt) {
        // A mouse event starts editing only on a double click or more; keyboard events, other
        // events and a null event start it at once.
        if (evt instanceof MouseEvent)
            return ((MouseEvent)evt).getClickCount() >= 2;
        return true;
    }

    public static final Color MID_BLUE = new Color(152,184,254);

	public Component getTableCellEditorComponent(
            JTable table,
            Object value,
            boolean isSelected,
            int rowIndex,
            int vColIndex) {

        m = (VisualMember)value;
        field.setText(m.getName());

        // Colours mirror the renderers: the member's own selection state decides the highlight,
        // not the table's.
        isSelected = m.isSelected() || m.isParentOfSelected();
        if (isSelected) {
            field.setBackground(MID_BLUE);
            field.setForeground(Color.WHITE);
        } else {

            if (m.getValue("indicated") == null)
                field.setBackground(Color.WHITE);
            else
                field.setBackground((Color)m.getValue("indicated"));
            field.setForeground(Color.BLACK);
        }

        return field;

    }

	@SuppressWarnings("synthetic-access")
    protected void fireEditingStopped() {
        // The name changes only when a member is being edited, that member is still found in the
        // canvas document by its ID, and the text differs from its current name. Unchanged text
        // performs no action.
        String s = (String)getCellEditorValue();

        // change name
        if (m != null && f.getCanvas().getDocument().getObjectByID(m.getID()) != null &&
        		!m.getName().equals(s)) {
			try {
				// Renaming goes through an action performed by the frame's action manager. Any
				// exception here is dropped, and editing still ends below.
				SetNameAction action =
                        new SetNameAction(f.getDocumentEditor().getActionManager().newActionContext(),
                                new DocumentNode[]{m}, s, null);
                f.getActionManager().perform(action);
			} catch (Exception e) {}
        }

        // Editing ends through cancel, so listeners receive editingCanceled and the table removes
        // the field without calling setValueAt. The action above is the only write.
        super.cancelCellEditing();
    }

	public Object getCellEditorValue() {
        return field.getText();
    }


}
