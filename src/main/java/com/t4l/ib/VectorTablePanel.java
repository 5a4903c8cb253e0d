/*
 * Shows the elements of an ObservableList in a single-selection VectorTable with preview, name and
 * link-status columns, and keeps the frame's SelectionModel in step with the table's selection. A
 * drag reorder goes through a ChangeOrderAction when the frame has an ActionManager and otherwise
 * edits the list directly. A press in the link-status column of a row other than the selected one
 * performs a SetSoftlinkAction that toggles the link between the two members. adjustingGUI is a
 * nesting counter: while it is above zero the selection listener pushes nothing, and a mouse
 * release pushes the final selection once after the table has handled it.
 */
package com.t4l.ib;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.editors.IBMergeEditor;
import com.t4l.plaf.table.IconFormatCellRenderer;
import com.t4l.plaf.table.LinkedCellRenderer;
import com.t4l.plaf.table.NameCellEditor;
import com.t4l.plaf.table.TextFormatCellRenderer;
import com.t4l.swing.VectorTable;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetSoftlinkAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 This panel contains a scrolling table of list elements,
 showing a preview, the name and the soft link status of each element.
 */

public class VectorTablePanel<T> extends JPanel {

	/**
	 * Taken from the frame; repainted on each selection change when present.
	 */
	VisualCanvasPanel vcp;
	VectorTable table;
	ObservableList<T> vector;
	JScrollPane scroll;
	ApplicationFrame frame;
	/**
	 * The preview size sets the row height: 35 plus 12 gives rows 47 pixels high.
	 */
	int previewWidth = 35;
	int previewHeight = 35;
	/**
	 * A depth counter rather than a flag, so nested suspensions need matching releases.
	 */
	private int adjustingGUI;

    public VectorTablePanel(ObservableList<T> vector) {
        this(null, vector);
    }

    public VectorTablePanel(ApplicationFrame frame, ObservableList<T> vector)
    {
        this.frame = frame;
        vcp = frame.getVisualCanvasPanel();
        this.vector = vector;

        table = new VectorTable(vector, frame) {
            protected void reorder(Object obj, int oldindex, int newindex) {
                ActionManager actionManager = frame.getActionManager();
                // Without an action manager the list is changed directly, outside any action.
                if (actionManager == null)
                {
                    ObservableList<T> list = getVector();
                    int i = oldindex;
                    // newindex is already the final position once the element has been removed;
                    // e.g. moving 1 to 3 removes index 1 then inserts at 3.
                    if (inverted)
                    {
                        if (i < newindex) {
                            list.remove(i);
                            list.add(newindex, (T) obj);
                        } else {
                            list.remove(i);
                            list.add(newindex, (T) obj);
                        }
                    }
                    else
                    {
                        if (i < newindex) {
                            list.remove(i);
                            list.add(newindex, (T) obj);
                        } else {
                            list.remove(i);
                            list.add(newindex, (T) obj);
                        }
                    }
                }
                else
                {
                    try {
                        // The element is passed as a DocumentNode and is kept selected after the
                        // reorder.
                        ChangeOrderAction action = new ChangeOrderAction(actionManager.newActionContext(), 4, new DocumentNode[]{(DocumentNode) obj}, newindex);
                        action.setSelectionAfterAction(new DocumentNode[]{(DocumentNode) obj});
                        actionManager.perform(action);
                    }
                    catch (LockedException e)
                    {
                        // the reorder is skipped while the document is locked
                    }
                }
            }

            // The row indices are ignored; the delete is left to frame.delete(false).
            public void deleteKey(int[] i) {
                frame.delete(false);
            }

            protected void processEvent(AWTEvent e) {

                if (e instanceof MouseEvent)
                {
                    MouseEvent mouseEvent = (MouseEvent) e;

                    int id = mouseEvent.getID();
                    Point p = mouseEvent.getPoint();

                    int row = VectorTablePanel.this.table.rowAtPoint(p);
                    int column = VectorTablePanel.this.table.columnAtPoint(p);
                    int modelColumn = VectorTablePanel.this.table.convertColumnIndexToModel(column);

                    int srow = VectorTablePanel.this.table.getSelectedRow();

                    // A press in the link column of another row toggles its soft link to the selected row.
                    if (srow != -1 && srow != row && modelColumn == 2)
                    {

                        // In another row's link cell only a press acts; enter, exit and move still
                        // reach the table, and every other mouse event there is dropped, so the
                        // selected row does not change.
                        if (id == MouseEvent.MOUSE_PRESSED) {
                            VisualMember selected = (VisualMember)VectorTablePanel.this.table.getSelectedValues()[0];

                            // Rows run in reverse list order: with 5 rows, row 1 maps to list
                            // index 3.
                            VisualMember clicked = (VisualMember)VectorTablePanel.this.table.getVector().get(VectorTablePanel.this.table.getRowCount() - 1 - row);

                            boolean remove = false;

                            // An existing link makes the action remove it, so each press toggles
                            // the link.
                            if (clicked.isSoftlinkedTo(selected)) remove = true;

                            try {
                                ActionManager manager = frame.getDocumentEditor().getActionManager();
                                SetSoftlinkAction action = new SetSoftlinkAction(manager.getDocumentEditor().getActionManager().newActionContext(), new DocumentNode[]{selected}, clicked, remove);
                                // After the action the table is repainted and the merge editor's
                                // menu item, if one is stored on the editor, is refreshed.
                                action.addActionHook(new Runnable() {
                                    public void run()
                                    {
                                        VectorTablePanel.this.table.repaint();
                                        ActionManager manager = frame.getDocumentEditor().getActionManager();
                                        Object menu = manager.getDocumentEditor().get(IBMergeEditor.KEY_MERGE_EDITOR, null);
                                        if (menu != null) ((IBMergeEditor) menu).updateMenuItem();
                                    }
                                });
                                manager.perform(action);
                            } catch (LockedException e1) {
                                e1.printStackTrace();
                            }
                        } else if ((id == MouseEvent.MOUSE_ENTERED) || (id == MouseEvent.MOUSE_EXITED) || (id == MouseEvent.MOUSE_MOVED)) {
                            super.processEvent(e);
                        }
                    } else {
                        // Selection changes made while the table handles a release are held back,
                        // then the final selection is pushed once in finally, even when the table
                        // throws and the event is dropped.
                        boolean suspend = mouseEvent.getID() == MouseEvent.MOUSE_RELEASED;
                        if (suspend) VectorTablePanel.this.setAdjustingGUI(true);
                        try {
                            super.processEvent(e);
                        } catch (Exception ex) {
                            return;
                        } finally {
                            if (suspend) {
                                VectorTablePanel.this.setAdjustingGUI(false);
                                VectorTablePanel.this.frame.getSelectionModel().setSelection(getSelectedValues());
                            }
                        }
                    }
                } else {
                    super.processEvent(e);
                }
            }
        };
        table.setOpaque(true);
        table.setBackground(Color.white);
        table.setPreferredScrollableViewportSize(new Dimension(500, 200));
        table.setTableHeader(null);
        table.setRowHeight(previewHeight + 12);
        table.setBorder(new EmptyBorder(0, 0, 0, 0));
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        // Single selection keeps getSelectedValues at one element, which the link handling above
        // relies on.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addColumn(Strings.Get("VectorTablePanel.Preview")); // preview
        table.addColumn(Strings.Get("VectorTablePanel.Name")); // name
        table.addColumn(Strings.Get("VectorTablePanel.Status")); // link status

        // Only the name column can be edited, through NameCellEditor.
        table.setEditableColumn(1);

        int vcol = 0;
        // The preview and link columns are fixed at their renderers' WIDTH, so only the name
        // column changes width.
        TableColumn col = table.getColumnModel().getColumn(0);
        col.setCellRenderer(new IconFormatCellRenderer());
        col.setPreferredWidth(IconFormatCellRenderer.WIDTH);
        col.setMaxWidth(IconFormatCellRenderer.WIDTH);
        col.setMinWidth(IconFormatCellRenderer.WIDTH);

        col = table.getColumnModel().getColumn(1);
        col.setCellRenderer(new TextFormatCellRenderer());
        col.setCellEditor(new NameCellEditor(frame));

        col = table.getColumnModel().getColumn(2);
        col.setCellRenderer(new LinkedCellRenderer());
        col.setPreferredWidth(LinkedCellRenderer.WIDTH);
        col.setMaxWidth(LinkedCellRenderer.WIDTH);
        col.setMinWidth(LinkedCellRenderer.WIDTH);

        table.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent arg0) {
                // Each model change lays the columns out again.
                table.doLayout();
            }
        });

        table.doLayout();
        ListSelectionModel listSelectionModel = table.getSelectionModel();
        listSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skipped while a release is being handled; that path pushes the selection itself.
                if (isAdjustingGUI()) return;
                table.revalidate();
                SelectionModel selectionModel = frame.getSelectionModel();
                if (selectionModel != null) selectionModel.setSelection(table.getSelectedValues());
                if (vcp != null) vcp.repaint();
                int r = table.getRowCount();
                for (int i = 0; i < r; i++) {
                    table.getCellRect(i, 2, true);
                }

            }
        });

        // The vertical scrollbar is always shown and horizontal scrolling is never offered, so
        // cells are squeezed to the viewport width.
        scroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBackground(Color.white);
        scroll.setOpaque(true);
        scroll.getViewport().setBackground(Color.white);
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        add(scroll, constraints);

        setBackground(Color.white);
        setOpaque(true);
        validate();

    }

    public void showDialog()
    {
        // Setting scroll as the dialog's content moves it out of this panel, since a Swing
        // component has only one parent; the non-modal dialog is owned by a new JFrame.
        JDialog dialog = new JDialog(new JFrame(), Strings.Get("VectorTablePanel.VectorList"), false);
        dialog.setContentPane(scroll);
        dialog.setSize(new Dimension(200, 400));
        dialog.show();
    }

    /**
     * Lays out, repaints and then reinstalls the table's UI delegate.
     */
    public void updateTable() {
        table.doLayout();
        table.repaint();
        table.updateUI();
    }

    public void addListSelectionListener(ListSelectionListener l) {
        ListSelectionModel listSelectionModel = table.getSelectionModel();
        listSelectionModel.addListSelectionListener(l);
    }

    public JTable getTable() {
        return table;
    }

    /**
     * Calls must be paired: true adds one and false takes one away, so after true, true, false the
     * panel is still adjusting.
     */
    public void setAdjustingGUI(boolean b) {
        if (b)
            adjustingGUI++;
        else
            adjustingGUI--;
    }

    public boolean isAdjustingGUI() {
        return adjustingGUI > 0;
    }

    public Object[] getSelectedValues()
    {
        return table.getSelectedValues();
    }

    public int getRowCount() {
        return table.getRowCount();
    }

    public ListSelectionModel getSelectionModel() {
        return table.getSelectionModel();
    }

    /**
     * The field and the table both take the new list so later reads agree.
     */
    public void setVector(ObservableList<T> vector) {
        this.vector = vector;
        table.setVector(vector);
    }

    public boolean isDragging() {
        return table.isDragging();
    }
}
