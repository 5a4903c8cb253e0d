/*
 * Reads and writes the "cell background" value of table cells, where a cell is the ancestor of a
 * selected node whose parent is a VisualTable. getMember and getMembers climb from the selection
 * to those cells. getColor reports the lead cell's color with a fallback, and setColor applies one
 * color to every selected cell as a single SetValueAction.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetValueAction;

import java.awt.Color;

/**
 * Used to edit cell background values for table cells.
 */
public abstract class CellBackgroundEditor extends Editor {

	public CellBackgroundEditor(ApplicationFrame f) {
		super(f);
	}

	public UpdateModel createUpdateModel() {
		return new Editor.DefaultUpdateModel(this, new String[] { "cell background" });
	}

	public Color getColor() {
		VisualMember m = getMember();
		if (m == null)
			return Color.white;
		Color c = (Color) m.getValue("cell background");
		// With no stored value, a cell shows its table's fill when that fill is active and white
		// otherwise. A member whose parent is not a table also gets white.
		if (c == null) {
			if (m.getParent() instanceof VisualTable) {
				VisualTable t = (VisualTable) m.getParent();
				if (t.isFillActive())
					return (Color) t.getFill();
				else
					return Color.white;
			} else
				return Color.white;
		}
		return c;
	}

	public void setColor(Color c, Object eventKey) {
		try {
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			VisualMember[] members = getMembers();
			// An empty set of cells performs no action at all.
			if (members.length > 0) {
				SetValueAction a = new SetValueAction(docEditor.getActionManager().newActionContext(), members,
						"cell background", c, eventKey);
				docEditor.getActionManager().perform(a);
			}
		} catch (LockedException le) {
			le.printStackTrace();
		}
	}

	public VisualMember getMember() {
		DocumentNode node = getSelectionModel().getLeadingSelection();
		// Climbs until the node's parent is a table, so a leaf nested inside a cell resolves to
		// the cell itself. A node with no table ancestor yields null.
		while (node != null && !(node.getParent() instanceof VisualTable))
			node = node.getParent();
		if (node != null)
			return (VisualMember) node;
		else
			return null;
	}

	public VisualMember[] getMembers() {
		Object[] leaves = getSelectionModel().getLeafObjects();
		int ctr = 0;
		// The first pass replaces each leaf in the array with its cell, or with null, and counts
		// the cells. The second pass packs the non-null entries. Two leaves in one cell give that
		// cell twice.
		for (int i = 0; i < leaves.length; i++) {
			DocumentNode node = (DocumentNode) leaves[i];
			while (node != null && !(node.getParent() instanceof VisualTable))
				node = node.getParent();
			if (node == null || !(node.getParent() instanceof VisualTable))
				leaves[i] = null;
			else {
				leaves[i] = node;
				ctr++;
			}
		}
		VisualMember[] members = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < leaves.length; i++) {
			if (leaves[i] != null)
				members[ctr++] = (VisualMember) leaves[i];
		}
		return members;
	}

	public boolean acceptsSelection() {
		return acceptsLeafNodesInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		// The table itself is refused, while any node with a VisualTable anywhere above it is
		// accepted.
		if (obj instanceof VisualTable)
			return false;
		DocumentNode v = obj;
		while (v != null) {
			v = v.getParent();
			if (v instanceof VisualTable)
				return true;
		}
		return false;
	}
}
