/*
 * Keeps a Swing tree's selection in step with the selection model of the current document editor,
 * in both directions. A shared counter, adjustingSelection, stops each side's write from echoing
 * back. Document selection changes are queued through MiscAWT.invokeLater to
 * updateSelectionModelRunnable, which maps document nodes to tree paths, and treeSelectionListener
 * maps tree paths back to document nodes. Delete, Backspace and Clear become a RemoveAction, arrow
 * keys move, expand or collapse rows, and the context-menu key shows the popup. Name edits become
 * a SetNameAction run through the editor's action manager, and drops are ignored.
 */
package com.t4l.visual.swing;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.swing.BasicTree;
import com.t4l.visual.action.ChangeTransitionAction;
import com.t4l.visual.action.SetNameAction;

import java.awt.Rectangle;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * VisualTree is a BasicTree that does not support any data
 * drop operations.  It is meant to be subclassed by classes that understand
 * the types and meaning of their nodes and the drops that they accept.
 * <p>
 * Subclasses should override the method {@link #getIcon(TreeNode) getIcon} in order to provide
 * an icon for each node in the tree.
 * <p>
 * VisualTree also supports delete operations and editing node names within the tree.
 * <p>
 * The tree's selection model will be updated when the underlying document's selection model is updated;
 * likewise, tree selections will update the document's selection model.
**/
public abstract class VisualTree extends BasicTree
{
	
	// Fields
	
	SimpleDocumentManager docManager;
	/**
	 * Reentrancy counter shared by both sync directions. While it is above zero, each side returns
	 * early, so writing one selection doesn't trigger writing it back to the other. It is raised
	 * and lowered inside try/finally so an exception can't leave it stuck above zero.
	 */
	private int adjustingSelection=0;

	// Getters
	
	public DocumentEditor getDocumentEditor()
	{
		// Resolved on every call, so the tree follows whichever editor docManager has selected
		// now. It may be null, which the selection code checks.
		return docManager.getSelectedDocumentEditor();
	}


	//--------------------------------------------------------
	// Selection update 
	//--------------------------------------------------------
	
	/**
	 * This runnable is invoked when the document's selection changes; it copies
	 * that selection into the tree's selection.
	**/
	public Runnable updateSelectionModelRunnable = new Runnable() {
		// Scratch list reused across runs; it is cleared once the paths have been applied.
		Vector selectedPaths = new Vector();
		public void run()
		{
			// Skips the run when it was triggered by this tree's own write into the document
			// selection.
			if(adjustingSelection>0) return;
			DocumentEditor docEditor = getDocumentEditor();
			DocumentNode[] selection = docEditor==null
					? new DocumentNode[0]
					: docEditor.getSelectionModel().getSelection();
			// A missing editor or an empty document selection clears the tree selection.
			if(selection==null || selection.length==0)
			{
				setSelectionPath(null);
				return;
			}
			TreePath leadPath = null;
			DocumentNode lead = getDocumentEditor().getSelectionModel().getLeadingSelection();
			for(int i=0; i<selection.length; i++) {
				DocumentNode node = selection[i];
				// A node whose view can't be placed under the tree root gets a null path and is
				// left out of the tree selection.
				TreePath path = TreePosition.getTreeNodePath(node.getTreeNodeView(), getRoot());
				if(path!=null) {
					if(node==lead) leadPath = path;
					selectedPaths.add(path);
				}
				
			}
			adjustingSelection++;
			try {
				VisualTree.this.setSelectionPaths((TreePath[])selectedPaths.toArray(new TreePath[selectedPaths.size()]));
				if(leadPath!=null) {
					// The lead is cleared first, so the next call always moves it from null to
					// leadPath.
					VisualTree.this.setLeadSelectionPath(null);
					VisualTree.this.setLeadSelectionPath(leadPath);
				}
			} finally {
				adjustingSelection--;
			}
			selectedPaths.clear();
			// Scrolling happens after the counter is lowered, and only when a lead path was found.
			if(leadPath!=null) scrollPathToVisible(leadPath);
		}
	};

	private final TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent e)
		{
			if(adjustingSelection>0) return;
			adjustingSelection++;
			try {
			TreePath[] paths = getSelectionPaths();
			// getSelectionPaths can return null when nothing is selected; this treats it as an
			// empty array.
			if(paths==null) paths = new TreePath[0];
			DocumentNode[] selectedNodes = new DocumentNode[paths.length];
			TreePath leadingPath = getLeadSelectionPath();
			boolean leadCorrect = false;
			for(int i=0; i<selectedNodes.length; i++) {
				// leadCorrect records whether the tree's lead path is one of the selected paths.
				if(paths[i].equals(leadingPath)) leadCorrect=true;
				// Every selected tree node is cast to DocumentNode.TreeNodeView; any other node
				// type throws ClassCastException.
				selectedNodes[i] = ((DocumentNode.TreeNodeView)paths[i].getLastPathComponent()).getDocumentNode();
			}
			DocumentEditor docEditor = getDocumentEditor();
			SelectionModel selectionModel = docEditor==null ? null : docEditor.getSelectionModel();
			if(selectionModel!=null) {
				if(selectedNodes.length==0) { // We can't select no elements; if none are selected, the lead path is used instead
					// With neither a selection nor a lead, the document selection is left as it
					// is; the finally block still lowers the counter.
					if(leadingPath==null) return;
					selectedNodes = new DocumentNode[1];
					selectedNodes[0] = ((DocumentNode.TreeNodeView)leadingPath.getLastPathComponent()).getDocumentNode();
				}
				selectionModel.setSelection(selectedNodes);
				if(leadCorrect)	selectionModel.setLeadingSelection(((DocumentNode.TreeNodeView)leadingPath.getLastPathComponent()).getDocumentNode());
				else {
					// The tree's lead isn't among the selected paths, so the tree lead is reset to
					// the path of the document's leading selection, taken relative to the root's
					// document node.
					setLeadSelectionPath(TreePosition.getPath(selectionModel.getLeadingSelection(), ((DocumentNode.TreeNodeView)getModel().getRoot()).getDocumentNode()));
				}

			}
			} finally {
				adjustingSelection--;
			}
		}
	};
	
	
	
	
	//------------------------------------------------------------------------
	//  Constructors for the inherited TreeModel constructors
	//------------------------------------------------------------------------

	public VisualTree(Hashtable value, ApplicationFrame appFrame)
	{
		// Whatever model the superclass builds from value is replaced by an empty DefaultTreeModel
		// in initializeVisualTree; the same holds for every constructor.
		super(value);
		initializeVisualTree(appFrame);
	}


	public VisualTree(Object[] value, ApplicationFrame appFrame)
	{
		super(value);
		initializeVisualTree(appFrame);
	}


	public VisualTree(TreeModel newModel, ApplicationFrame appFrame)
	{
		super(newModel);
		initializeVisualTree(appFrame);
	}


	public VisualTree(TreeNode root, boolean askAllowsChildren, ApplicationFrame appFrame)
	{
		super(root,askAllowsChildren);
		initializeVisualTree(appFrame);
	}


	public VisualTree(TreeNode root, ApplicationFrame appFrame)
	{
		super(root);
		initializeVisualTree(appFrame);
	}


	public VisualTree(Vector value, ApplicationFrame appFrame)
	{
		super(value);
		initializeVisualTree(appFrame);
	}

	
	public VisualTree(ApplicationFrame appFrame)
	{
		initializeVisualTree(appFrame);
	}


	/**
	 * The context-menu key is handled on both press and release; each calls showPopupMenu and
	 * consumes the event.
	 */
	KeyListener keyListener = new KeyAdapter() {
		
		@Override
		public void keyReleased(KeyEvent e) {
			int keyCode = e.getKeyCode();
			if(keyCode==KeyEvent.VK_CONTEXT_MENU) {
				showPopupMenu();
				e.consume();
				return;
			}
		}
		@Override
		public void keyPressed(KeyEvent e) {
			int keyCode = e.getKeyCode();
			if(keyCode==KeyEvent.VK_CONTEXT_MENU) {
				showPopupMenu();
				e.consume();
				return;
			}
		}
		
	};
	
	@Override
	public void drop(TreeNode[] draggedNodes, TreePosition droppedPosition) {
		// Do nothing; this tree does not support drops
		
	}


	@Override
	public void drop(DropTargetDropEvent event, TreePosition droppedPosition) {
		// Do nothing; this tree does not support drops
	}


	@Override
	public Icon getIcon(TreeNode node) {
		return null;
	}

	
	@Override
	protected void processKeyEvent(KeyEvent e) {
		// Only KEY_PRESSED events go on; typed and released events return here and are not passed
		// to super.processKeyEvent.
		if(e.getID()!=KeyEvent.KEY_PRESSED) return;
		
		int keyCode = e.getKeyCode();
		if(keyCode==KeyEvent.VK_DELETE || keyCode==KeyEvent.VK_BACK_SPACE || keyCode==KeyEvent.VK_CLEAR) {
			try {
				// The result isn't used: the event is consumed either way. An
				// IllegalArgumentException is logged and the event stays unconsumed, so handling
				// continues below.
				if(deleteSelection()) {
				}
				e.consume();
			} catch(IllegalArgumentException e2) {
				ErrorManager.println(e2);
			} 
		}
		if(!e.isConsumed()) {
			// Arrow keys are tested against both their regular and keypad codes
			if(keyCode==KeyEvent.VK_DOWN || keyCode==KeyEvent.VK_KP_DOWN) {
				// Tree down
				doTreeDown(e);
			} else if(keyCode==KeyEvent.VK_UP || keyCode==KeyEvent.VK_KP_UP) {
				// Tree up
				doTreeUp(e);
			} else if(keyCode==KeyEvent.VK_RIGHT || keyCode==KeyEvent.VK_KP_RIGHT) {
				// Expand if not expanded
				int[] rows = getSelectionRows();
				boolean done = false;
				// Rows are visited from last to first, so expanding a lower row doesn't shift the
				// indices of the earlier rows still to be handled. For example, with rows {2,5},
				// row 5 is expanded first and row 2 keeps its index.
				for(int i=rows.length-1; i>=0; i--) {
					if(((TreeNode)getPathForRow(rows[i]).getLastPathComponent()).getChildCount()>0 && !isExpanded(rows[i])){
						expandRow(rows[i]);
						done = true;
					}
				}
			
				// If no selected row could be expanded, Right moves the selection down instead.
				if(done) {
					e.consume();
				} else doTreeDown(e);
			} else if(keyCode==KeyEvent.VK_LEFT || keyCode==KeyEvent.VK_KP_LEFT) {

				// Collapse if not collapsed
				int[] rows = getSelectionRows();
				boolean done = false;
				// Walks backwards for the same reason as the expand loop; if nothing collapses,
				// Left moves the selection up.
				for(int i=rows.length-1; i>=0; i--) {
					if(((TreeNode)getPathForRow(rows[i]).getLastPathComponent()).getChildCount()>0 && !isCollapsed(rows[i])){
						collapseRow(rows[i]);
						done = true;
					}
				}
			
				if(done) {
					e.consume();
				} else doTreeUp(e);
				
			}
			// Keys not handled above fall through to the BasicTree default handling.
			if(!e.isConsumed()) super.processKeyEvent(e);
		}
	}

	
	private void doTreeUp(KeyEvent e)
	{
		int[] rows = getSelectionRows();
		// The new row is one above the topmost selected row. With rows {3,4}, the new row is 2,
		// and Shift gives {2,3,4}. With no selection the minimum row is -1, so the result clamps
		// to 0.
		int[] newRows = new int[]{getMinSelectionRow()-1};
		if(newRows[0]<0) newRows[0] = 0;
		if(e.isShiftDown()) {
			int[] tmp = new int[rows.length+1];
			tmp[0] = newRows[0];
			for(int i=1; i<tmp.length; i++) tmp[i] = rows[i-1];
			newRows = tmp;
		}

		setSelectionRows(newRows);
		e.consume();
	}

	
	private void doTreeDown(KeyEvent e)
	{
		int[] rows = getSelectionRows();
		// Mirrors doTreeUp from the bottom. With rows {3,4} in a 5-row tree, 5 clamps to 4; Shift
		// appends, giving {3,4,4}.
		int[] newRows = new int[]{getMaxSelectionRow()+1};
		if(newRows[0]>=getRowCount()) newRows[0] = getRowCount()-1;
		if(e.isShiftDown()) {
			int[] tmp = new int[rows.length+1];
			tmp[tmp.length-1] = newRows[0];
			for(int i=0; i<tmp.length-1; i++) tmp[i] = rows[i];
			newRows = tmp;
		}
		setSelectionRows(newRows);
		e.consume();
	}

	private void initializeVisualTree(ApplicationFrame appFrame)
	{
		// The replacement model happens before listeners are attached, so the tree selection
		// listener below goes on the selection model in use after this call.
		setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));

		this.docManager = appFrame.getDocumentManager();
		appFrame.getSelectionModelDelegate().addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection)
			{
				// Deferred, so the runnable reads whichever editor is selected when it runs, not
				// when the event fired.
				MiscAWT.invokeLater(updateSelectionModelRunnable);
			}
			
		});
		docManager.addActionListener(new ActionManagerListener() {

			public void actionPerformed(ActionManagerEvent e)
			{
				Object src = e.getSourceAction();

				if(	src instanceof SetNameAction
					|| src instanceof ChangeTransitionAction)
				{
					// If it was a set name or transition change action, union the bounds of the selected rows and repaint them
					int[] sel = getSelectionRows();
					Rectangle repaint = null;
					if(sel!=null && sel.length>0) {
						for(int i=0; i<sel.length; i++) {
							// getRowBounds of each selected row is merged, giving one rectangle
							// that covers every selected row.
							if(repaint==null) repaint = getRowBounds(sel[i]);
							else repaint = repaint.union(getRowBounds(sel[i]));
						}
					}
					if(repaint!=null) VisualTree.this.repaint(repaint);
				}
			}
		});
		getSelectionModel().addTreeSelectionListener(this.treeSelectionListener);
		
		addKeyListener(keyListener);
	}

	public boolean deleteSelection()
	{
		DocumentEditor docEditor = getDocumentEditor();
		SelectionModel selectionModel = docEditor.getSelectionModel();
		try {
			// The removal covers the whole document selection, not only the rows visible in the
			// tree.
			RemoveAction removeAction = new RemoveAction(docEditor.getActionManager().newActionContext(), selectionModel.getSelection());
			// Searches upward from the row above the lead for the first row whose node isn't
			// selected, and makes it the selection after removal. Example: lead at row 5, rows 4
			// and 3 selected, row 2 not, so row 2 is selected afterwards. If none is found, no
			// selection-after is set.
			int row = getLeadSelectionRow()-1;
			TreePath path = null;
			while(row>=0) {
				path = getPathForRow(row);
				if(path==null) continue;
				DocumentNode node = ((DocumentNode.TreeNodeView)path.getLastPathComponent()).getDocumentNode();
				DocumentNode[] newSelection = new DocumentNode[]{node};
				if(!docEditor.getSelectionModel().contains(node)) {
					removeAction.setSelectionAfterAction(newSelection);
					break;
				}
				row--;
			}


			// If the action manager is locked, the LockedException is printed and false is
			// returned instead of true.
			docEditor.getActionManager().perform(removeAction);

			
			return true;
		} catch(LockedException e) {
			e.printStackTrace();
			return false;
		} 
	}

	@Override
	public boolean isEditingNameSupported()
	{
		return true;
	}

	@Override
	public void setName(TreeNode node, String newName, Object eventKey)
	{
		DocumentEditor docEditor = getDocumentEditor();
		// Only nodes that wrap a DocumentNode can be renamed, since the name change is applied to
		// that document node.
		if(!(node instanceof DocumentNode.TreeNodeView)) throw new RuntimeException("Cannot accept generic TreeNode instance");
		DocumentNode documentNode = ((DocumentNode.TreeNodeView)node).getDocumentNode();
		try {
			// eventKey is passed unchanged into the SetNameAction; a LockedException is only
			// printed.
			SetNameAction action = new SetNameAction(docEditor.getActionManager().newActionContext(), new DocumentNode[]{documentNode}, newName, eventKey);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}



}
