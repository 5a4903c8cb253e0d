package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.frames.FRWindow;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.action.ChangeOrderAction;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * An action that reorders a set of shapes.
 */
public class ReorderAction extends Action
{
	private static final long serialVersionUID = 1L;

	DocumentNode.TreeState treeStateBefore;
	DocumentNode.TreeState treeStateAfter;
	long commonParentID;
	TreePosition.SerializedTreePosition position;
	long[] nodes;

	/**
	 * Constructs an action for reordering shapes.
	 *
	 * @param context The action context.
	 * @param nodes The nodes being reordered.
	 * @param position Where the objects are being moved to.
	 * @throws LockedException Thrown if the nodes are locked.
	 */
	public ReorderAction(InitiatingActionContext context, DocumentNode[] nodes, TreePosition position)
			throws LockedException
	{
		super(context, nodes);
		FRWindow w = (FRWindow) (Object) context.getDocumentEditor().getRootFrame();
		JTree tree = (w == null) ? null : w.getFrameTree();
		// The stored ancestor is found by climbing from the nodes' common parent. It goes up one
		// extra level when a tree is shown and that parent is not the tree root, then one more
		// level if a parent exists. The tree state saved from it then covers every node that
		// moves.
		DocumentNode commonParent = TreePosition.findCommonParent(nodes);
		if (commonParent.getParent() != null)
		{
			commonParent = commonParent.getParent();
		}
		if ((tree != null) && (commonParent.getParent() != null) && (commonParent != tree.getModel().getRoot()))
		{
			commonParent = commonParent.getParent();
		}
		if ((commonParent != null) && (commonParent.getParent() != null))
		{
			commonParent = commonParent.getParent();
		}
		this.commonParentID = commonParent.getID();
		this.position = position.getSerializedCopy();
		this.nodes = convertNodesToIDs(nodes);
	}

	private static long[] convertNodesToIDs(DocumentNode[] nodes)
	{
		long[] ids = new long[nodes.length];
		for (int a = 0; a < nodes.length; a++)
		{
			ids[a] = nodes[a].getID();
		}
		return ids;
	}

	private static DocumentNode[] convertIDsToNodes(long[] nodes, Document dom)
	{
		DocumentNode[] result = new DocumentNode[nodes.length];
		for (int a = 0; a < nodes.length; a++)
		{
			result[a] = dom.getObjectByID(nodes[a]);
		}
		return result;
	}

	/**
	 * Should we repaint after performing this action?
	 *
	 * @param context The action context.
	 */
	public boolean isVisual(ActionContext context)
	{
		return ChangeOrderAction.isVisual(getChangedObjects(context, false));
	}

	/**
	 * Do the work for this action.
	 *
	 * @param context The action context.
	 * @param taskDescription For progress reporting on long operations.
	 */
	protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception
	{
		FRWindow w = (FRWindow) (Object) context.getDocumentEditor().getRootFrame();
		JTree tree = (w == null) ? null : w.getFrameTree();
		DocumentNode commonParent = context.getDocument().getObjectByID(commonParentID);
		// The first run does the real reorder and records the tree state before and after. A redo
		// just restores the after state.
		if (treeStateAfter == null)
		{
			if (tree != null)
			{
				treeStateBefore = commonParent.createTreeState(tree);
			}
			DocumentNode[] nodes = convertIDsToNodes(this.nodes, context.getDocument());
			TreePosition position = this.position.create(context.getDocument());
			DefaultTreeModel treeModel = (tree == null) ? null : (DefaultTreeModel) tree.getModel();
			// Inserting in reverse at one fixed position leaves the nodes in their original order:
			// inserting C, then B, then A at the same index gives A, B, C.
			for (int a = nodes.length - 1; a >= 0; a--)
			{
				position.insertNode(nodes[a], treeModel, true);
			}
			nodes = null;
			position = null;
			// The before state exists only when a tree was present. After inserting, it is
			// restored without undoing the moves, apparently to bring back expansion and
			// selection, and then the after state is captured.
			if (treeStateBefore != null)
			{
				commonParent.restoreTreeState(treeStateBefore, tree, false, true, true);
				treeStateAfter = commonParent.createTreeState(tree);
			}
		}
		else
		{
			commonParent.restoreTreeState(treeStateAfter, tree);
		}
	}

	/**
	 * Undo the work for this action.
	 *
	 * @param context The action context.
	 * @param taskDescription For progress reporting on long operations.
	 */
	protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception
	{
		FRWindow w = (FRWindow) (Object) context.getDocumentEditor().getRootFrame();
		// Undo assumes a root frame is present, unlike doWork, which allows a null window.
		JTree tree = w.getFrameTree();
		DocumentNode commonParent = context.getDocument().getObjectByID(commonParentID);
		commonParent.restoreTreeState(treeStateBefore, tree);
	}

	protected boolean concatenateAfter(ActionContext context, Action action)
	{
		return false;
	}
}
