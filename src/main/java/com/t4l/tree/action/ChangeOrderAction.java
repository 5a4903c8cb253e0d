/*
 * Reorders a group of sibling document nodes as an undoable asynchronous action: up, down, to the
 * front, to the back or to an index. The constructor rejects an empty selection or one spread over
 * several parents, and keeps only the parent's ID so each context can look the parent up again.
 * doWork records the child order before and after the move as pre-move indexes. undoWork replays
 * those two lists to put every child back, so it needs a prior doWork to have filled them.
 */
package com.t4l.tree.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualMember;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

public class ChangeOrderAction extends AsynchronousAction {

	private static final long serialVersionUID = 1L;
	public static final int TYPE_MOVE_UP = 0;
	public static final int TYPE_MOVE_DOWN = 1;
	public static final int TYPE_TO_FRONT = 2;
	public static final int TYPE_TO_BACK = 3;
	public static final int TYPE_TO_INDEX = 4;
	/**
	 * Chooses the move in doWork by matching one of the TYPE_ constants; any other value moves
	 * nothing but still records the orders.
	 */
	int type;
	/**
	 * Read only for TYPE_TO_INDEX; it stays 0 unless a constructor taking insertAt sets it after
	 * delegating.
	 */
	int insertAt;
	long parentID;
	/**
	 * Indexes 0 to n-1, one per child before the move.
	 */
	Vector<Integer> before;
	/**
	 * For each new position, the index that child held before the move: with children A, B, C and
	 * C sent to the front, this is [2, 0, 1].
	 */
	Vector<Integer> after;

	public ChangeOrderAction(Action.InitiatingActionContext actionContext,
			int type, DocumentNode[] objects) throws LockedException {
		super(actionContext, DocumentNodeUtils.filterRootObjects(objects));
		this.type = type;
		DocumentNode[] obj = getChangedObjects(actionContext);
		if (obj.length == 0) {
			throw new RuntimeException("At least one object must be selected");
		}
		// Indexing obj[0] is possible only because the empty case has already thrown.
		DocumentNode parent = obj[0].getParent();
		parentID = parent.getID();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i].getParent() != parent) {
				throw new RuntimeException(
						"All the elements of a  move up/move down command must share the same parent.");
			}
		}
	}

	public ChangeOrderAction(Action.InitiatingActionContext actionContext,
			ApplicationFrame frame, int type) throws LockedException {
		this(
				actionContext,
				type,
				frame.getDocumentEditor().getSelectionModel()
						.getSelection());
	}

	public ChangeOrderAction(Action.InitiatingActionContext actionContext,
			ApplicationFrame frame, int type, int insertAt)
			throws LockedException {
		this(actionContext, frame, type);
		this.insertAt = insertAt;
	}

	public ChangeOrderAction(Action.InitiatingActionContext actionContext,
			int type, DocumentNode[] objects, int insertAt)
			throws LockedException {
		this(actionContext, type, objects);
		this.insertAt = insertAt;
	}

	@Override
	public List<? extends Lock> getRequiredLocks(Action.ActionContext context) {
		DocumentNode parent = context.getDocument().getObjectByID(
				parentID);
		// Locks the parent's children, since the action rewrites the parent's child order.
		return Arrays.asList( new DocumentNodeLock.LockChildren( parent ));
	}

	@Override
	public boolean concatenateAfter(Action.ActionContext context, Action previous) {
		// This action is never merged with the previous one.
		return false;
	}

	@Override
	public boolean isVisual(Action.ActionContext context) {
		return isVisual(getChangedObjects(context));
	}

	/**
	 * Returns true on the first VisualMember found; an empty array gives false.
	 */
	public static boolean isVisual(Object[] obj) {
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void doWork(Action.ActionContext actionContext,
			TaskDescription taskDescription) {
		DocumentNode[] obj = getChangedObjects(actionContext);
		DefaultTreeModel treeModel = actionContext
				.getDocumentEditor().getRootFrame().getTreeModel();
		DocumentNode parent = actionContext.getDocument().getObjectByID(
				parentID);
		parent.sortChildren(obj);
		// Maps each child to its pre-move index, so the order after the move can be recorded as
		// indexes.
		Hashtable<DocumentNode, Integer> temp = new Hashtable<DocumentNode, Integer>();
		before = new Vector<Integer>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			temp.put(parent.getChildAt(i), i);
			before.add(i);
		}
		switch (type) {
		case TYPE_MOVE_UP:
			parent.moveUp(obj, treeModel);
			break;
		case TYPE_MOVE_DOWN:
			parent.moveDown(obj, treeModel);
			break;
		case TYPE_TO_FRONT:
			parent.toFront(obj, treeModel);
			break;
		case TYPE_TO_BACK:
			parent.toBack(obj, treeModel);
			break;
		case TYPE_TO_INDEX:
			parent.toIndex(obj, insertAt, treeModel);
			break;
		}
		after = new Vector<Integer>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			Integer i2 = temp.get(parent.getChildAt(i));
			after.add(i2);
		}
		setSelectionAfterAction(obj);
	}

	@Override
	public void undoWork(Action.ActionContext actionContext,
			TaskDescription taskDescription) {
		DefaultTreeModel treeModel = actionContext
				.getDocumentEditor().getRootFrame().getTreeModel();
		Hashtable<Integer, DocumentNode> temp = new Hashtable<Integer, DocumentNode>();
		DocumentNode[] obj = getSelectionAfterAction(actionContext);
		DocumentNode parent = actionContext.getDocument().getObjectByID(
				parentID);
		// Maps each pre-move index to the node now at that position: for after [2, 0, 1] and
		// children C, A, B this gives 2 to C, 0 to A and 1 to B.
		for (int i = 0; i < after.size(); i++) {
			Integer i2 = after.get(i);
			temp.put(i2, parent.getChildAt(i));
		}
		// For each position in the old order, any misplaced node is removed and reinserted there:
		// C, A, B becomes A, C, B at position 0, then B moves to position 1.
		for (int i = 0; i < before.size(); i++) {
			Integer i2 = before.get(i);
			DocumentNode currentChild = parent.getChildAt(i);
			DocumentNode intendedChild = temp.get(i2);
			if (currentChild != intendedChild) {
				TreePosition.removeNodeFromParent(treeModel,
						new DocumentNode[] { intendedChild });
				TreePosition p = TreePosition.forChildIndex(parent, i);
				p.insertNode(intendedChild, treeModel, false);
			}
		}
		setSelectionBeforeAction(obj);
	}

	public int getType() {
		return type;
	}

}
