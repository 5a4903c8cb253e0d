/*
 * Editing controls for tables on a visual canvas. When a cell and its table are both selected,
 * clipboard, delete, drop and select-all requests act on that cell; otherwise they fall back to
 * the superclass. Every cell swap goes through replaceCellChild, which performs an undoable
 * ReplaceCellAction holding serialized copies of the new and old members. A mouse press on a
 * selected table either starts a divider drag or changes the cell selection. A drag stores its
 * divider index, table and key in fields that later MOUSE_DRAGGED events turn into
 * DragTableDividerAction steps, and MOUSE_RELEASED clears them. Tab and the arrow keys move the
 * selection from cell to cell.
 */
package com.t4l.visual.controls;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.renderer.OriginalTableRenderer;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.AttributedString;
import java.util.HashSet;
import java.util.List;

public class VisualTableControls extends VisualComponentControls {
	/**
	 * Non-null only while a divider drag is in progress; processEvent checks it before any other
	 * handling, and getCursor returns it unchanged.
	 */
	Cursor draggingCursor;
	/**
	 * Index of the row divider being dragged, or -1 when none; handleDividerEvent sets it and
	 * MOUSE_RELEASED resets it.
	 */
	int draggingVDivider;
	/**
	 * Index of the column divider being dragged, or -1 when none; processEvent checks this one
	 * before the row divider.
	 */
	int draggingHDivider;
	VisualTable draggedTable;
	/**
	 * Timestamp made on the press that starts a drag and passed as the event key to every
	 * DragTableDividerAction of that drag, so steps of one drag share a key.
	 */
	Object draggedKey;
	
	public VisualTableControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
	}
	
	/**
	 * A selected cell is cloned onto the clipboard, and true is returned so the superclass does
	 * not also copy the table.
	 */
	public boolean copySelection() {
		VisualMember cellChild = getSelectedCellChild();
		if (cellChild != null) {
			ClipboardManager.setClipboardContents(cellChild.cloneNode());
			return true;
		}
		return super.copySelection();
	}

	/**
	 * Unlike copySelection, the member itself goes to the clipboard, not a clone.
	 */
	public boolean cutSelection() {
		VisualMember cellChild = getSelectedCellChild();
		if (cellChild != null) {
			ClipboardManager.setClipboardContents(cellChild); // the deleteCell() method does not remove the VisualMember from the table, but rather
																// replaces the VisualMember with a blank textbox.
			deleteCell(cellChild);
			return true;
		}
		return super.cutSelection();
	}
	

	/**
	 * Returns true without recording an action when the cell is already empty, so clearing a blank
	 * cell adds no undo step.
	 */
	public boolean deleteSelection() {
		VisualMember cellChild = getSelectedCellChild();
		if (cellChild != null) {
			VisualMember m = cellChild;
			// Cells normally hold a scroll pane around a text box, so the pane's first child is
			// the member tested for emptiness.
			if (m instanceof VisualScrollPane) {
				m = (VisualMember)m.getChildAt(0);
			}
			if (m instanceof VisualTextBox && ((VisualTextBox)m).getTextLength()==0) {
				return true;
			}
			deleteCell(cellChild);
			return true;
		}
		return super.deleteSelection();
	}	

	/** This method deletes the given VisualMember and replaces it with a blank VisualScrollPane. */
	private void deleteCell(VisualMember m) {
		// The blank cell has the same shape that drop and paste produce for text: a text box
		// inside a scroll pane.
		VisualTextBox tb = new VisualTextBox("", false);
		VisualScrollPane t = VisualScrollPane.create(tb, false, false, null);
		VisualTable table = getVisualTable(m);
		replaceCellChild(table, m, t);
	}
	
	/**
	 * Walks up the parent chain until a parent is a VisualTable, stopping at the first parent that
	 * is not a VisualMember. Throws NullPointerException when no table is found, so callers must
	 * pass a member that lies inside a table.
	 */
	private VisualTable getVisualTable(VisualMember m) {
		VisualTable table = null;
		VisualMember current = m;
		while (current != null) {
			DocumentNode parent = current.getParent();
			if (parent instanceof VisualTable) {
				current = null;
				table = (VisualTable) parent;
			} else if (parent instanceof VisualMember) {
				current = (VisualMember) parent;
			} else {
				current = null;
			}
		}
		if (table == null) throw new NullPointerException();
		return table;
	}
	
	/**
	 * Accepts exactly one member of the listed kinds, and cellAccepts must also allow it, which
	 * rules out tables and netcasts even nested inside groups. Only the topmost canvas member
	 * under the point decides the outcome. A dropped text box is made web safe and wrapped in a
	 * scroll pane, as pasteFromClipboard does.
	 */
	public boolean drop(Object[] obj, VisualMember[] m, Point2D p, int dropAction) throws LockedException {
		if (m == null || m.length != 1 || !(m[0] instanceof VisualGroup || m[0] instanceof VisualImage
				|| m[0] instanceof VisualScrollPane || m[0] instanceof VisualShape
				|| m[0] instanceof VisualAnimationMember || m[0] instanceof HeavyweightVisualMember
				|| m[0] instanceof VisualTextBox)) {
			if (m != null && m.length > 0) System.err.println("Cannot drop a \"" + m[0].getClass().getName() + "\" into a table.");
			return false;
		}
		if (!cellAccepts(m[0])) return false;
		// Canvas children are hit-tested in abstract coordinates, so the screen point is converted
		// first.
		p = vcp.transformToAbstract(p);
		VisualCanvas vc = vcp.getCanvas();
		if (vc == null) return false;
		VisualTable table = null;
		VisualMember oldChild = null;
		for (int i=vc.getChildCount()-1; i>=0; i--) //start at top, then work our way down and the most recently added objects will be given precedence
		{
			VisualMember child = (VisualMember)vc.getChildAt(i); //check to see if we found the table
			if (!child.contains(p)) continue;
			// If the topmost member under the point is not a table, the drop is refused, even when
			// a table lies beneath it.
			if (!(child instanceof VisualTable)) return false;
			table = (VisualTable)child;
			oldChild = table.getChildAt(p);
			// A locked table or a locked target cell refuses the drop.
			if (table.isLocked() || oldChild.isLocked()) return false;
			if (m[0] instanceof VisualTextBox) {
				((VisualTextBox)m[0]).makeWebSafe();
				// The wrapped member is written back into the caller's array, replacing the text
				// box there.
				m[0] = VisualScrollPane.create(m[0], false, false, null);
				if (((VisualScrollPane)m[0]).isVerticalScrollBarCapable()) ((VisualScrollPane)m[0]).setVerticalScrollBarVisible(true);
			}
			replaceCellChild(table, oldChild, m[0]);
			return true;
		}
		return false;
	}

	/**
	 * Reports no hit for any component and point.
	 */
	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}
	
	/** Returns a selected member whose parent table is also selected, or null if there is none. */
	private VisualMember getSelectedCellChild() {
		VisualMember cellChild = null;
		Object[] t = docEditor.getSelectionModel().getSelection();
		VisualTable table = null;
		// Compares every pair of selected objects; only a member whose direct parent is the
		// selected table counts, so a text box inside a cell's scroll pane does not match, only
		// the pane does. If several pairs match, the last one found wins.
		for (int i=0; i<t.length; i++) {
			if (t[i] instanceof VisualTable) {
				for (int j=0; j<t.length; j++) {
					if (t[j] instanceof VisualMember && i!=j) {
						if (((VisualMember)t[j]).getParent() == t[i]) {
							table = (VisualTable) t[i];
							cellChild = (VisualMember) t[j];
						}
					}
				}
			}
		}
		return cellChild;
	}
	
	/**
	 * If every selected leaf is one table or lies inside it, the selection becomes all of that
	 * table's children plus the table. Returns false when the leaves span two tables or include
	 * something outside a table, or when the children are already selected. An empty selection
	 * leaves theTable null and falls back to the superclass.
	 */
	public boolean selectAll() {
		DocumentNode[] s = vcp.getSelectionModel().getLeafObjects();
		VisualTable theTable = null;
		for (int i=0; i<s.length; i++) {
			DocumentNode v = s[i];
			if (!(v instanceof VisualTable || v.isDescendantOf(VisualTable.class))) return false;
			while (!(v instanceof VisualTable)) v = v.getParent();
			if (theTable != null && v != theTable) return false;
			theTable = (VisualTable) v;
		}
		if (theTable != null) {
			DocumentNode[] children = theTable.getChildArray();
			if (vcp.getSelectionModel().contains(children)) return false;
			DocumentNode[] array = new DocumentNode[children.length+1];
			System.arraycopy(children, 0, array, 0, children.length);
			// The table is appended after its cells, so the selection keeps the cell-plus-table
			// pairing that getSelectedCellChild looks for.
			array[array.length-1] = theTable;
			vcp.getSelectionModel().setSelection(array);
			return true;
		}
		return super.selectAll();
	}
	
	/**
	 * Needs a selected cell with neither the cell nor its table locked. Clipboard content is then
	 * turned into one VisualMember: a list gives its first element, a file is loaded, an array
	 * gives its first member, and text types become a text box. Text is then wrapped in a scroll
	 * pane before cellAccepts decides.
	 */
	public boolean pasteFromClipboard() {
		VisualMember cellChild = getSelectedCellChild();
		if (cellChild == null || cellChild.isLocked()) return false;
		VisualTable table = getVisualTable(cellChild);
		if (table.isLocked()) return false;
		String[] flavors = {"java object", "styled text", "plain text", "files"};
		Object obj = ClipboardManager.getClipboardContents(flavors);
		if (obj instanceof List) obj = ((List)obj).get(0);
		if (obj instanceof File) {
			try {
				// If loading fails, the exception is dropped and obj stays a File, which the
				// instanceof check below rejects, so paste returns false.
				obj = VisualMember.createVisualMember((File)obj, null);
			} catch (Exception e) {}
		}
		if (obj instanceof VisualMember[]) obj = ((VisualMember[])obj)[0];
		if (obj instanceof String) obj = new VisualTextBox((String)obj, false); //convert string to VisualTextBox
		else if (obj instanceof AttributedString) {
			VisualTextBox tb = new VisualTextBox("", false);
			tb.insert((AttributedString)obj);
			obj = tb;
		} else if (obj instanceof Paragraph) {
			VisualTextBox tb = new VisualTextBox("", false);
			tb.insert((Paragraph)obj);
			obj = tb;
		}
		// Wrapping every pasted text box in a scroll pane keeps pasted cells the same shape as
		// those made by deleteCell and drop.
		if (obj instanceof VisualTextBox) { //wrap text in a VisualScrollPane
			((VisualTextBox)obj).makeWebSafe();
			obj = VisualScrollPane.create((VisualTextBox) obj, false, false, null);
			if (((VisualScrollPane)obj).isVerticalScrollBarCapable()) ((VisualScrollPane)obj).setVerticalScrollBarVisible(true);
		}
		if (!(obj instanceof VisualMember)) return false;
		if (!cellAccepts(obj)) return false;
		VisualMember m = (VisualMember) obj;
		m.setLocked(false); //just in case it's locked
		replaceCellChild(table, cellChild, m);
		return true;
	}
	
	/**
	 * Recurses through groups, so a table or netcast at any depth of nested groups is refused. Any
	 * other object, including one that is not a VisualMember, is accepted.
	 */
	private boolean cellAccepts(Object obj) {
		if (obj instanceof VisualTable || obj instanceof VisualNetcast) return false;
		if (obj instanceof VisualGroup) {
			VisualGroup g = (VisualGroup) obj;
			for (int i=0; i<g.getChildCount(); i++) {
				if (!cellAccepts(g.getChildAt(i))) return false;
			}
		}
		return true;
	}
	
	private void replaceCellChild(VisualTable table, VisualMember existingChild, VisualMember newChild) {
		if (existingChild == null) throw new NullPointerException();
		// The incoming member is unlocked and given the old cell's properties before the swap.
		newChild.setLocked(false);
		table.copyCellProperties(existingChild, newChild, false);
		// A cell that spans several grid slots appears in each of them, so this scan keeps the
		// last slot where the existing child is found. The two indexes are then passed in the
		// order ReplaceCellAction uses to index getChildLocations().
		VisualMember[][] loc = table.getChildLocations();
		int row = -1;
		int col = -1;
		for (int y=0; y<loc.length; y++) {
			for (int x=0; x<loc[y].length; x++) {
				if (loc[y][x] == existingChild) {
					row = x;
					col = y;
				}
			}
		}		
		table.getIndex(existingChild);
		try {
			boolean makeTransparent = false;
			// A member already in this document, such as one dragged from the canvas, is first
			// removed by its own RemoveAction, and the replace action is then marked transparent.
			if (newChild.getDocument() == table.getDocument()) {
				//remove the member child from the document if it's there
				RemoveAction preAction = new RemoveAction(docEditor.getActionManager().newActionContext(), new DocumentNode[]{newChild});
				docEditor.getActionManager().perform(preAction);
				makeTransparent = true;
			}
			ReplaceCellAction action = new ReplaceCellAction(docEditor.getActionManager().newActionContext(), table, col, row, newChild);
			action.setTransparent(makeTransparent);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Undoable swap of the member at one grid slot. Both members are kept as serialized files: the
	 * new one is written in the constructor and the old one on the first doWork, so each redo or
	 * undo reads a fresh member from its file. The cell currently at the slot and the table are
	 * passed to the superclass as the affected nodes.
	 */
	static class ReplaceCellAction extends Action {
		private static final long serialVersionUID = 1l;
    	int row;
    	int col;
    	/**
    	 * Serialized copy of the incoming member; readObject turns it back into a new instance on
    	 * each doWork.
    	 */
    	SerializableFile newMember;
    	/**
    	 * Stays null until the first doWork, so undoWork relies on doWork having run first.
    	 */
    	SerializableFile oldMember;
    	
	    public ReplaceCellAction(InitiatingActionContext context, VisualTable table, int col, int row, VisualMember newGuy) throws LockedException {
	    	super(context, new DocumentNode[]{table.getChildAt(col, row), table}, new DocumentNode[]{table}, new DocumentNode[]{table});
	    	this.col = col;
	    	this.row = row;
	    	newMember = new SerializableFile(writeObject(newGuy, true), true);
	    }
	    
	    /**
	     * Never merges with an earlier action, so each cell replacement is its own undo step.
	     */
	    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
	    	return false;
	    }
	
	    /**
	     * Finds the one table among the changed objects and throws if a second, different table is
	     * present. The old member is snapshotted only once, so redo does not overwrite it with the
	     * member that an earlier redo inserted.
	     */
	    protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
	    	Object[] obj = getChangedObjects(context);
	    	VisualTable table = null;
	    	for (int i=0; i<obj.length; i++) {
	    		if (obj[i] instanceof VisualTable && table != obj[i]) {
	    			if (table != null) throw new IllegalArgumentException("You cannot insert a table inside a table.");
	    			else table = (VisualTable) obj[i];
	    		}
	    	}
	    	VisualMember[][] loc = table.getChildLocations();
	    	int i = table.getIndex(loc[col][row]);
	    	if (oldMember == null) oldMember = new SerializableFile(writeObject(table.getChildAt(i), true), true);
	    	VisualMember w = loc[col][row];
	    	table.remove(i);
	    	VisualMember m = (VisualMember) readObject(newMember.getFile());
	    	table.add(m, col, row);
	    	// Every slot that pointed at the removed member now points at the new one, so a merged
	    	// cell stays merged. For example, a cell spanning slots [0][0] and [0][1] has both
	    	// slots set to m.
	    	for (int y=0; y<loc.length; y++) {
	    		for (int x=0; x<loc[y].length; x++) {
	    			if (loc[y][x] == w) loc[y][x] = m;
	    		}
	    	}
	    	table.setChildLocations(loc);
	    	// Leaves the new member and its table selected, the pairing the cell commands expect.
	    	context.getDocumentEditor().getSelectionModel().setLeadingSelection(m);
	    	setSelectionAfterAction(new DocumentNode[]{m, table});
	    }
	
	    /**
	     * Reverses doWork: removes the member now at the slot and inserts a fresh copy of the old
	     * member at the same child index, so the table's child order is restored along with the
	     * grid slots.
	     */
	    protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
	    	Object[] obj = getChangedObjects(context, false);
	    	VisualTable table = null;
	    	for (int i=0; i<obj.length; i++) {
	    		if (obj[i] instanceof VisualTable && table != obj[i]) {
	    			if (table != null) throw new IllegalArgumentException("You cannot insert a table inside a table.");
	    			else table = (VisualTable) obj[i];
	    		}
	    	}
	    	VisualMember[][] loc = table.getChildLocations();
	    	int i = table.getIndex(loc[col][row]);
	    	VisualMember w = loc[col][row];
	    	table.remove(i);
	    	VisualMember m = (VisualMember) readObject(oldMember.getFile());
	    	table.insert(m, i);
	    	for (int y=0; y<loc.length; y++) {
	    		for (int x=0; x<loc[y].length; x++) {
	    			if (loc[y][x] == w) loc[y][x] = m;
	    		}
	    	}
	    	table.setChildLocations(loc);
	    }
	}
	
	/**
	 * Sets either the row or the column fractions of one table, chosen by rows. oldPercents holds
	 * the fractions from before the first step, captured by doWork or carried forward by
	 * concatenateAfter.
	 */
	static class DragTableDividerAction extends Action {
		private static final long serialVersionUID = 1l;
		boolean rows;
		float[] percents;
		float[] oldPercents;
		
	    public DragTableDividerAction(InitiatingActionContext context, VisualTable t, boolean rows, float[] percents, Object eventKey) throws LockedException {
	    	super(context, new DocumentNode[]{t}, new DocumentNode[]{t}, new DocumentNode[]{t}, eventKey);
	    	this.rows = rows;
	    	this.percents = percents;
	    }
	    
	    /**
	     * Accepts the merge and takes the earlier action's oldPercents, so undoing a merged drag
	     * returns the table to its sizes from before the drag started. The earlier action must be
	     * a DragTableDividerAction because of the cast.
	     */
	    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
	    	DragTableDividerAction other = (DragTableDividerAction) earlierAction;
	    	oldPercents = other.oldPercents;
	    	return true;
	    }
	
	    protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
	    	Object[] obj = getChangedObjects(context);
	    	VisualTable t = (VisualTable) obj[0];
	    	// Captures the current fractions only if nothing was inherited, which keeps the
	    	// pre-drag values across merged steps.
	    	if (oldPercents == null) {
	    		if (rows) oldPercents = t.getRowPercents();
	    		else oldPercents = t.getColPercents();
	    	}
	    	if (rows) t.setRowPercents(percents);
	    	else t.setColPercents(percents);
	    }
	
	    protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
	    	Object[] obj = getChangedObjects(context);
	    	VisualTable t = (VisualTable) obj[0];
	    	if (rows) t.setRowPercents(oldPercents);
	    	else t.setColPercents(oldPercents);
	    }
	}
	
	/**
	 * Clearing the cursor ends any divider drag, so later drag events are no longer taken as
	 * divider moves and getCursor stops forcing the resize cursor.
	 */
	public void eventWasConsumed(AWTEvent e) {
		draggingCursor = null;
	}
	
	
	/**
	 * Together with thinStroke2 this draws a 6-unit dash and gap pattern; the phases 6 and 0 shift
	 * the two passes by one dash, so white dashes fill the black gaps and the grid shows on light
	 * and dark fills alike.
	 */
	BasicStroke thinStroke1 = new BasicStroke(1.0f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_ROUND,
            5.0f, new float[]{6.0f, 6.0f}, 6.0f);
	BasicStroke thinStroke2 = new BasicStroke(1.0f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_ROUND,
            5.0f, new float[]{6.0f, 6.0f}, 0.0f);

	/**
	 * Handles only tables and returns false for anything else. After the table paints itself, a
	 * selected table whose stroke is inactive gets a dashed white and black grid overlay; the
	 * stroke, hints and transform are restored afterward.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c instanceof VisualTable) {
			VisualTable t = (VisualTable) c;
			g.setTransform(abstractTransform);
			t.paint(g, false);
			if (!t.isStrokeActive() && t.isSelected()) {
				Stroke oldStroke = g.getStroke();
				RenderingHints h = g.getRenderingHints();
				g.setRenderingHints(VisualComponent.previewHints);
				g.setColor(Color.white);
				OriginalTableRenderer.paintGrid(g, t, thinStroke1, false, false);
				g.setColor(Color.black);
				OriginalTableRenderer.paintGrid(g, t, thinStroke2, false, false);
				g.setRenderingHints(h);
				g.setStroke(oldStroke);
				g.setTransform(abstractTransform);
			}
			return true;
		} else return false;
	}
	
	/**
	 * Order matters: a divider drag in progress is handled first, whatever member m is. Then the
	 * event must hit a table that no higher canvas member covers. Presses on a selected table
	 * start a drag or change the cell selection, mouse moves are consumed over dividers, and key
	 * presses move the cell selection.
	 */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (m == null || m.isLocked()) return false;
		VisualCanvas vc = vcp.getCanvas();
		
		if (draggingCursor != null && e instanceof MouseEvent) {
			if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
				try {
					DragTableDividerAction action;
					if (draggingHDivider != -1) {
						// Rebuilds absolute column edges, where edges[i] is the right edge of
						// column i. Example: tableX 100, width 200 and percents {0.25, 0.25, 0.5}
						// give edges {150, 200, 300}. Dragging divider 0 to x=130 passes the
						// clamps, which keep at least 10 units on each side (110 to 190), and
						// converts back to {0.15, 0.35, 0.5}.
						float tableX = (float) draggedTable.getBounds().getX();
						float tableW = (float) draggedTable.getBounds().getWidth();
						float[] percents = draggedTable.getColPercents();
						float[] edges = new float[percents.length];
						for (int index=0; index<percents.length; index++) {
							if (index > 0) edges[index] = edges[index-1] + percents[index]*tableW;
							else edges[index] = tableX + percents[index]*tableW;
						}
						edges[draggingHDivider] = (float) p.getX(); //set edge to new edge position
						// Keeps at least 10 units between this edge and the previous one, or the
						// table's left side for the first divider.
						if (draggingHDivider > 0) { //check for min column width
							if (edges[draggingHDivider] < (edges[draggingHDivider-1] + 10)) {
								edges[draggingHDivider] = edges[draggingHDivider-1] + 10;
							}
						} else if (edges[draggingHDivider] < tableX + 10) edges[draggingHDivider] = tableX + 10; 
						// Keeps at least 10 units before the next edge, so the neighbouring column
						// cannot shrink below that either.
						if (draggingHDivider < edges.length-1) {
							if (edges[draggingHDivider] > edges[draggingHDivider+1] - 10) {
								edges[draggingHDivider] = edges[draggingHDivider+1] - 10;
							}
						}
						// Each fraction is the gap to the previous edge over the table width; the
						// first is measured from the table's left side.
						for (int index=edges.length-1; index>=0; index--) {
							if (index == 0) {
								percents[index] = (edges[index]-tableX)/tableW;
							} else {
								percents[index] = (edges[index]-edges[index-1])/tableW;
							}
						}
						action = new DragTableDividerAction(docEditor.getActionManager().newActionContext(), draggedTable, false, percents, draggedKey);
					} else if (draggingVDivider != -1) {
						// Same edge, clamp and fraction steps as the column branch, along y with
						// the table's top and height.
						float tableY = (float) draggedTable.getBounds().getY();
						float tableH = (float) draggedTable.getBounds().getHeight();
						float[] percents = draggedTable.getRowPercents();
						float[] edges = new float[percents.length];
						for (int index=0; index<percents.length; index++) {
							if (index > 0) edges[index] = edges[index-1] + percents[index]*tableH;
							else edges[index] = tableY + percents[index]*tableH;
						}
						edges[draggingVDivider] = (float) p.getY(); //set edge to new edge position
						if (draggingVDivider > 0) { //check for min row height
							if (edges[draggingVDivider] < (edges[draggingVDivider-1] + 10)) {
								edges[draggingVDivider] = edges[draggingVDivider-1] + 10;
							}
						} else if (edges[draggingVDivider] < tableY + 10) edges[draggingVDivider] = tableY + 10; 
						if (draggingVDivider < edges.length-1) {
							if (edges[draggingVDivider] > edges[draggingVDivider+1] - 10) {
								edges[draggingVDivider] = edges[draggingVDivider+1] - 10;
							}
						}
						for (int index=edges.length-1; index>=0; index--) {
							if (index == 0) {
								percents[index] = (edges[index]-tableY)/tableH;
							} else {
								percents[index] = (edges[index]-edges[index-1])/tableH;
							}
						}
						action = new DragTableDividerAction(docEditor.getActionManager().newActionContext(), draggedTable, true, percents, draggedKey);
					} else throw new RuntimeException();
					docEditor.getActionManager().perform(action);
				} catch (LockedException ex) { ex.printStackTrace(); }
				return true;
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				draggingCursor = null;
				draggingVDivider = -1;
				draggingHDivider = -1;
				draggedTable = null;
				return true;
			}
		}
		if (!(m instanceof VisualTable)) return false;
		VisualTable table = (VisualTable)m;
		if (p != null && m.contains(p)) {
			int i = vc.getIndex(table);
			//if a child above this table in the layer stack contains this point, then we're not interested in this event; allow it to pass through
			//otherwise, we want the event for ourselves
			for (int index=i+1; index<vc.getChildCount(); index++) {
				VisualMember child = (VisualMember)vc.getChildAt(index);
				if (child.contains(p)) return false;
			}
			MouseEvent mouse = (MouseEvent) e;
			if (mouse.getID() == MouseEvent.MOUSE_PRESSED) {
				// A press on an unselected table is not handled here and ends with a false return.
				if (m.isSelected()) {
					draggingVDivider = -1; //reset to -1, indicating that we're not dragging any dividers now
					draggingHDivider = -1; //reset to -1, indicating that we're not dragging any dividers now
					// A press near a divider starts a drag; the new timestamp key marks every step
					// of this drag.
					if (handleDividerEvent(mouse, p, (VisualTable)m)) {
						draggedKey = new Long(System.currentTimeMillis());
						return true;
					}
					VisualMember inner = table.getChildAt(p);
					// The add-or-remove modifier is Meta on Mac and Control on Windows; on any
					// other platform it is never set.
					boolean shouldMakeNonContiguousSelection = OSTricks.usingMac && mouse.isMetaDown() || OSTricks.usingWindows && mouse.isControlDown();
					if (inner != null) {
						// Clicking an unselected cell while something outside this table is
						// selected, or Alt-clicking, is left unhandled.
						if (!inner.isSelected() && isOtherMemberSelected(table)) return false;
						if (mouse.isAltDown()) return false;
						if (shouldMakeNonContiguousSelection) {
							if (inner.isSelected()) docEditor.getSelectionModel().removeObject(inner);
							else {
								docEditor.getSelectionModel().addObjects(new DocumentNode[]{inner, table});
								docEditor.getSelectionModel().setLeadingSelection(inner);
							}
						} else {
							// Shift-click extends a rectangular range from the leading selection;
							// if consumeShiftClick cannot place that selection in the grid, a
							// plain click follows. A plain click on an already selected cell
							// returns false and leaves the selection alone.
							if (!mouse.isShiftDown() || !consumeShiftClick(table, inner, docEditor)) {
								if (inner.isSelected()) return false;
								docEditor.getSelectionModel().setSelection(new DocumentNode[]{inner, table});
								docEditor.getSelectionModel().setLeadingSelection(inner);
							}
						}
					} else {
						if (shouldMakeNonContiguousSelection) {
							if (table.isSelected()) docEditor.getSelectionModel().removeObject(table);
							else docEditor.getSelectionModel().addObject(table);
						} else {
							docEditor.getSelectionModel().setSingleSelection(table);
						}
					}
					// Runs after every selection change here, so several text boxes are never
					// selected while one is editing.
					proofSelection();
					return true;
				}
			} else if (mouse.getID() == MouseEvent.MOUSE_MOVED) {
				// A mouse move is consumed only when it is over a divider, which getCursor reports
				// by returning a cursor.
				Cursor c = getCursor(mouse, p);
				if (c != null) return true;
			}
		}
		// Keys act only while a cell and its table are selected. Tab and Shift-Tab wrap around the
		// table; arrows do not wrap and are ignored while any selected text box is editing.
		if (e instanceof KeyEvent && e.getID() == KeyEvent.KEY_PRESSED) {
			VisualMember child = getSelectedCellChild();
			if (child == null) return false;
			KeyEvent k = (KeyEvent) e;
			if (k.getKeyCode() == KeyEvent.VK_TAB) {
				if (k.isShiftDown()) return transferCellFocus((VisualTable)m, -1, 0, true);
				else return transferCellFocus((VisualTable)m, 1, 0, true);
			} else {
				Object[] sel = docEditor.getSelectionModel().getSelection();
				for (int i=0; sel != null && i<sel.length; i++)
					//if user is editing text, don't eat keys
					if ((sel[i] instanceof VisualTextBox) && ((VisualTextBox)sel[i]).isEditing()) return false; 
				if (k.getKeyCode() == KeyEvent.VK_LEFT) return transferCellFocus((VisualTable)m, -1, 0, false);
				else if (k.getKeyCode() == KeyEvent.VK_RIGHT) return transferCellFocus((VisualTable)m, 1, 0, false);
				else if (k.getKeyCode() == KeyEvent.VK_UP) return transferCellFocus((VisualTable)m, 0, -1, false);
				else if (k.getKeyCode() == KeyEvent.VK_DOWN) return transferCellFocus((VisualTable)m, 0, 1, false);
			}
		}
		return false;
	}

	/**
	 * Finds the grid range of the leading selection and of the clicked cell; a scroll pane's child
	 * is first replaced by the pane, since cells hold panes. It then selects every member inside
	 * the bounding rectangle and deselects every other cell. Example: leading selection at column
	 * 0 row 0, click at column 2 row 1, selects columns 0 to 2 and rows 0 to 1, six slots. Returns
	 * false when the leading selection is not in the grid.
	 */
	private boolean consumeShiftClick(VisualTable table, VisualMember clicked, DocumentEditor docEditor) {
		DocumentNode selected = docEditor.getSelectionModel().getLeadingSelection();
		if (selected.getParent() instanceof VisualScrollPane) selected = selected.getParent();
		int selectedMinColumn = -1;
		int selectedMaxColumn = -1;
		int selectedMinRow = -1;
		int selectedMaxRow = -1;
		int clickedMinColumn = -1;
		int clickedMaxColumn = -1;
		int clickedMinRow = -1;
		int clickedMaxRow = -1;
		VisualMember[][] cells = table.getChildLocations();
		// A merged cell fills several slots, so its min and max widen to cover all of them.
		for (int column=0; column<cells.length; column++) {
			for (int row=0; row<cells[column].length; row++) {
				if (cells[column][row] == clicked) {
					if (clickedMinColumn == -1) {
						clickedMinColumn = clickedMaxColumn = column;
						clickedMinRow = clickedMaxRow = row;
					} else {
						clickedMinColumn = Math.min(clickedMinColumn, column);
						clickedMaxColumn = Math.max(clickedMaxColumn, column);
						clickedMinRow = Math.min(clickedMinRow, row);
						clickedMaxRow = Math.max(clickedMaxRow, row);
					}
				}
				if (cells[column][row] == selected) {
					if (selectedMinColumn == -1) {
						selectedMinColumn = selectedMaxColumn = column;
						selectedMinRow = selectedMaxRow = row;
					} else {
						selectedMinColumn = Math.min(selectedMinColumn, column);
						selectedMaxColumn = Math.max(selectedMaxColumn, column);
						selectedMinRow = Math.min(selectedMinRow, row);
						selectedMaxRow = Math.max(selectedMaxRow, row);
					}
				}
			}
		}
		if (selectedMinColumn == -1) return false;
		HashSet keepers = new HashSet();
		int minColumn = min(selectedMinColumn, selectedMaxColumn, clickedMinColumn, clickedMaxColumn);
		int maxColumn = max(selectedMinColumn, selectedMaxColumn, clickedMinColumn, clickedMaxColumn);
		int minRow = min(selectedMinRow, selectedMaxRow, clickedMinRow, clickedMaxRow);
		int maxRow = max(selectedMinRow, selectedMaxRow, clickedMinRow, clickedMaxRow);
		for (int column=minColumn; column<=maxColumn; column++) {
			for (int row=minRow; row<=maxRow; row++) {
				keepers.add(cells[column][row]);
			}
		}
		// Only grid members can land in the removal set, so the table itself stays selected.
		HashSet remove = new HashSet();
		for (int column=0; column<cells.length; column++) {
			for (int row=0; row<cells[column].length; row++) {
				if (!keepers.contains(cells[column][row])) remove.add(cells[column][row]);
			}
		}
		docEditor.getSelectionModel().addObjects(keepers);
		docEditor.getSelectionModel().removeObjects(remove);
		docEditor.getSelectionModel().setLeadingSelection(selected);
		return true;
	}
	
	/**
	 * Largest and smallest of four ints, used for the bounding range in consumeShiftClick.
	 */
	private int max(int a, int b, int c, int d) {
		return Math.max(a, Math.max(b, Math.max(c, d)));
	}
	private int min(int a, int b, int c, int d) {
		return Math.min(a, Math.min(b, Math.min(c, d)));
	}
	
	/**
	 * True when any selected node other than t itself lies outside t.
	 */
	private boolean isOtherMemberSelected(VisualTable t) {
		DocumentNode[] z = vcp.getDocumentEditor().getSelectionModel().getSelection();
		for (int i=0; i<z.length; i++) {
			if (z[i] != t) {
				DocumentNode v = z[i];
				if (!v.isDescendantOf(t)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Moving forward, rows and then columns are scanned in reading order and the last selected
	 * slot is kept; moving backward, the scan runs in reverse and keeps the first one in reading
	 * order. The move therefore starts from the leading end of a multi-cell selection. With
	 * overlap, the column wraps onto the next or previous row and rows wrap around the table.
	 * Example: 3 columns, 2 rows, selected slot column 2 row 1, Tab gives column 3, which wraps to
	 * column 0 row 2, and then to row 0.
	 */
	private boolean transferCellFocus(VisualTable table, int colOffset, int rowOffset, boolean overlap) {
		VisualMember[][] m = table.getChildLocations();
		int r = -1;
		int c = -1;
		if (rowOffset >= 0 && colOffset >= 0) {
			for (int row=0; row<m[0].length; row++) {
				for (int col=0; col<m.length; col++) {
					if (m[col][row].isSelected()) {
						r = row;
						c = col;
					}
				}
			}
		} else {
			for (int row=m[0].length-1; row>=0; row--) {
				for (int col=m.length-1; col>=0; col--) {
					if (m[col][row].isSelected()) {
						r = row;
						c = col;
					}
				}
			}
		}
		// No selected slot means nothing to move from.
		if (r == -1 && c == -1) return false;
		int tableRows = table.getRows();
		int tableCols = table.getCols();
		int newRow = r + rowOffset;
		int newCol = c + colOffset;
		if (overlap) {
			while (newCol < 0) {
				newCol += tableCols;
				newRow--;
			}
			while (newCol >= tableCols) {
				newCol -= tableCols;
				newRow++;
			}
			while (newRow < 0) newRow += tableRows;
			while (newRow >= tableRows) newRow -= tableRows;
		}
		// Without overlap, a move past any edge returns false instead of changing the selection.
		if (newCol < 0 || newCol >= tableCols) return false;
		if (newRow < 0 || newRow >= tableRows) return false;
		return vcp.getSelectionModel().setSelection(new DocumentNode[]{table, m[newCol][newRow]});
	}
	
	/**
	 * Replaces each scroll pane with its text box and nulls any earlier duplicate, so a box
	 * selected both directly and through its pane counts once. When more than one text box is
	 * selected and any is editing, editing is switched off for all of them.
	 */
	private void proofSelection() {
		Object[] obj = docEditor.getSelectionModel().getSelection();
		int textBoxCount = 0;
		int editingCount = 0;
		for (int i=0; i<obj.length; i++) {
			if (obj[i] instanceof VisualScrollPane) obj[i] = ((VisualScrollPane)obj[i]).getChildAt(0);
			for (int j=i+1; j<obj.length; j++) {
				if (obj[j] == obj[i]) obj[i] = null;
			}
			if (obj[i] instanceof VisualTextBox) {
				textBoxCount++;
				if (((VisualTextBox)obj[i]).isEditing()) editingCount++;
			}
		}
		if (textBoxCount > 1 && editingCount > 0) {
			for (int i=0; i<obj.length; i++) {
				if (obj[i] instanceof VisualTextBox) vcp.getApplicationFrame().setTextBoxEditing((VisualTextBox) obj[i], false);
			}
		}
	}

	/**
	 * edges[i] is the right edge of column i: x plus width times the running sum of fractions.
	 * Example: x 100, width 200 and {0.25, 0.25, 0.5} give {150, 200, 300}. The last entry is the
	 * table's right side, which the divider loops skip.
	 */
	private static float[] getColumnEdges(VisualTable table) {
		float[] percents = table.getColPercents();
		float[] edges = new float[percents.length];
		Rectangle2D bounds = table.getBounds();
		float x = (float)bounds.getX();
		float w = (float)bounds.getWidth();
		float sum = 0.0f;
		for (int i=0; i<edges.length; i++) {
			edges[i] = (percents[i] + sum)*w + x;
			sum += percents[i];
		}
		return edges;
	}

	/**
	 * Same running sum as getColumnEdges, along y with the table's height.
	 */
	private static float[] getRowEdges(VisualTable table) {
		float[] percents = table.getRowPercents();
		float[] edges = new float[percents.length];
		Rectangle2D bounds = table.getBounds();
		float y = (float)bounds.getY();
		float h = (float)bounds.getHeight();
		float sum = 0.0f;
		for (int i=0; i<edges.length; i++) {
			edges[i] = (percents[i] + sum)*h + y;
			sum += percents[i];
		}
		return edges;
	}
	
	/**
	 * Column dividers are tested first, so at a crossing the column divider wins. A point within 3
	 * units of an interior edge starts a drag unless it falls inside some cell shrunk by 3 units
	 * on each side, which only happens where a merged cell spans across that divider. A hit
	 * records the cursor, the divider index and the table; a miss clears draggedTable.
	 */
	protected boolean handleDividerEvent(MouseEvent m, Point2D p, VisualTable table) {
		float[] xs = getColumnEdges(table);
		float[] ys = getRowEdges(table);
		
		for (int i=0; i<xs.length-1; i++) {
			if (Math.abs(p.getX() - xs[i]) < 3) {
				//make sure that this point on the divider does not lie inside any cell
				VisualMember[][] cellLocations = table.getChildLocations();
				Point2D edgePoint = new Point2D.Float(xs[i], (float)p.getY());
				boolean failed = false;
				for (int row=0; row<cellLocations.length; row++) {
					for (int col=0; col<cellLocations[row].length; col++) {
						Rectangle2D cellBounds = cellLocations[row][col].getBounds();
						// The 3-unit inset keeps a cell that only borders the divider from
						// blocking it, while a cell spanning the divider still does.
						cellBounds.setFrame(cellBounds.getX()+3, cellBounds.getY()+3, cellBounds.getWidth()-6, cellBounds.getHeight()-6);
						if (cellBounds.contains(edgePoint)) failed = true;
					}
				}
				if (!failed) {
					draggingCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
					draggingHDivider = i;
					draggedTable = table;
					return true;
				}
			}
		}
		for (int i=0; i<ys.length-1; i++) {
			if (Math.abs(p.getY() - ys[i]) < 3) {
				//make sure that this point on the divider does not lie inside any cell
				VisualMember[][] cellLocations = table.getChildLocations();
				Point2D edgePoint = new Point2D.Float((float)p.getX(), ys[i]);
				boolean failed = false;
				for (int row=0; row<cellLocations.length; row++) {
					for (int col=0; col<cellLocations[row].length; col++) {
						Rectangle2D cellBounds = cellLocations[row][col].getBounds();
						cellBounds.setFrame(cellBounds.getX()+3, cellBounds.getY()+3, cellBounds.getWidth()-6, cellBounds.getHeight()-6);
						if (cellBounds.contains(edgePoint)) failed = true;
					}
				}
				if (!failed) {
					draggingCursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
					draggingVDivider = i;
					draggedTable = table;
					return true;
				}
			}
		}
		draggedTable = null;
		return false;
	}
	
	/**
	 * Applies the same divider tests as handleDividerEvent but records no state. The active drag
	 * cursor takes precedence. Only the topmost canvas member under the point is examined, so a
	 * table covered there by another member gets no resize cursor.
	 */
	public Cursor getCursor(MouseEvent e, Point2D p) {
		if (draggingCursor != null) return draggingCursor;
		VisualCanvas vc = vcp.getCanvas();
		for (int i=vc.getChildCount()-1; i>=0; i--) //start at top, then work our way down
		{
			VisualMember m = (VisualMember)vc.getChildAt(i); //check to see if we found the table
			if (!m.contains(p)) continue;
			if (m instanceof VisualTable) {
				VisualTable table = (VisualTable)m;
				float[] xs = getColumnEdges(table);
				float[] ys = getRowEdges(table);
				
				for (int z=0; z<xs.length-1; z++) {
					if (Math.abs(p.getX() - xs[z]) < 3) {
						//make sure that this point on the divider does not lie inside any cell
						VisualMember[][] cellLocations = table.getChildLocations();
						Point2D edgePoint = new Point2D.Float(xs[z], (float)p.getY());
						boolean failed = false;
						for (int row=0; row<cellLocations.length; row++) {
							for (int col=0; col<cellLocations[row].length; col++) {
								Rectangle2D cellBounds = cellLocations[row][col].getBounds();
								cellBounds.setFrame(cellBounds.getX()+3, cellBounds.getY()+3, cellBounds.getWidth()-6, cellBounds.getHeight()-6);
								if (cellBounds.contains(edgePoint)) failed = true;
							}
						}
						if (!failed) return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
					}
				}
				for (int z=0; z<ys.length-1; z++) {
					if (Math.abs(p.getY() - ys[z]) < 3) {
						//make sure that this point on the divider does not lie inside any cell
						VisualMember[][] cellLocations = table.getChildLocations();
						Point2D edgePoint = new Point2D.Float((float)p.getX(), ys[z]);
						boolean failed = false;
						for (int row=0; row<cellLocations.length; row++) {
							for (int col=0; col<cellLocations[row].length; col++) {
								Rectangle2D cellBounds = cellLocations[row][col].getBounds();
								cellBounds.setFrame(cellBounds.getX()+3, cellBounds.getY()+3, cellBounds.getWidth()-6, cellBounds.getHeight()-6);
								if (cellBounds.contains(edgePoint)) failed = true;
							}
						}
						if (!failed) return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
					}
				}
			}
			// Any topmost member that is not a table, or a table point away from every divider,
			// ends the search with no cursor.
			return null;
		}
		return null;
	}
}
