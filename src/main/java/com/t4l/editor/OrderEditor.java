/*
 * Builds four menu items that move document nodes forward, backward, to front or to back in draw
 * order. A click on any of them reaches one shared listener, which calls a method that wraps an
 * operation code from 0 to 3 in a ChangeOrderAction and passes it to the document's action
 * manager. The enabled state of the items is recomputed from canMoveUp and canMoveDown whenever
 * the document manager reports a ChangeOrderAction. acceptsSelection decides whether the current
 * selection can be reordered at all. A second set of items, created on first use, serves the popup
 * menu for a single clicked node.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedActionListener;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * OrderEditor.java<br>
 * 
 * The editor that backs the Order menus, that allows the selection of objects
 * to be moved up and down in the draw chain. See class com.t4l.tree.action.ChangeOrderAction
 * for more details.
 * 
 */
public class OrderEditor extends Editor {
	/** The bring forward menu item. **/
	LocalizedMenuItem moveUp;
	/** The send backward menu item. **/
	LocalizedMenuItem moveDown;
	/** The bring to front menu item. **/
	LocalizedMenuItem toFront;
	/** The send to back menu item. **/
	LocalizedMenuItem toBack;
	
	/**
	 * Performs the move up action, which moves the objects one step toward the
	 * front of their draw order.
	 */
	public void moveUp() {
		// The action gets a fresh context from the manager; code 0 is one step forward.
		DocumentEditor docEditor = getDocumentEditor();
		try {
			// operation 0: move up
			ChangeOrderAction action = new ChangeOrderAction(docEditor.getActionManager().newActionContext(), appFrame, 0);
			// perform may throw LockedException, which the empty catch below swallows, so the draw
			// order stays unchanged and nothing is reported.
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {}

	}
	/**
	 * Performs the move down action, which moves the objects one step toward the
	 * back of their draw order.
	 */
	public void moveDown() {
		DocumentEditor docEditor = getDocumentEditor();
		try {
			// operation 1: move down
			ChangeOrderAction action = new ChangeOrderAction(docEditor.getActionManager().newActionContext(), appFrame, 1);
			// Code 1 is one step backward; a LockedException is dropped the same way as in moveUp.
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {}
	
	}
	/** Returns a DefaultUpdateModel for the ChangeOrderAction. **/
	public UpdateModel createUpdateModel() {
		// The update model is tied to ChangeOrderAction as its only action class.
		return new DefaultUpdateModel(this, new Class[] {ChangeOrderAction.class});
	}
	
	/**
	 * Moves the selected objects to the front of their draw order.
	 */
	public void moveToFront() {
		DocumentEditor docEditor = getDocumentEditor();
		try {
			// operation 2: move to front
			ChangeOrderAction action = new ChangeOrderAction(docEditor.getActionManager().newActionContext(), appFrame, 2);
			// Code 2 moves the nodes to the front.
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {}
	
	}
	/**
	 * Move the selected objects to the back of their draw order.
	 */
	public void moveToBack() {
		DocumentEditor docEditor = getDocumentEditor();
		try {
			// operation 3: move to back
			ChangeOrderAction action = new ChangeOrderAction(docEditor.getActionManager().newActionContext(), appFrame, 3);
			// Code 3 moves the nodes to the back.
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {}

	}
	
	/**
	 * The superclass is built with the editor and passes it back to actionPerformed along with the
	 * event.
	 */
	static class OrderActionListener extends WeaklyReferencedActionListener<OrderEditor> {
		public OrderActionListener(OrderEditor object) { super(object); }
		public void actionPerformed(OrderEditor editor, ActionEvent e) {
			Object src = e.getSource();
			// Dispatch compares the event source by identity with the four main items; any other
			// source is ignored.
			if(src == editor.moveUp) {
				editor.moveUp();
			} else if(src == editor.moveDown) {
				editor.moveDown();
			} else if(src == editor.toFront) {
				editor.moveToFront();
			} else if(src == editor.toBack) {
				editor.moveToBack();
			}
		}
	}
	
	/**
	 * Field initializers run after super() and before the constructor body, so this listener
	 * already exists when the constructor attaches it to the items.
	 */
	ActionListener actionListener = new OrderActionListener(this);
	
	/**
	 * These four popup items stay null until updateContextualMenu first runs.
	 */
	LocalizedMenuItem contextualToFront;
	LocalizedMenuItem contextualMoveUp;
	LocalizedMenuItem contextualToBack;
	LocalizedMenuItem contextualMoveDown;
	/**
	 * Guards updateContextualMenu so the popup listener is attached only once.
	 */
	boolean contextListenerAdded;
	
	/**
	 * Creates a new OrderEditor instance for the given application
	 */
	public OrderEditor(ApplicationFrame appFrame) {
		super(appFrame);
		// Each item gets a localized label, a localized shortcut string and its string key.
		moveUp = makeMenuItem(Strings.Get("OrderEditor.BringForwardMenu"), 
				Strings.Get("OrderEditor.BringForwardShortcut"), 
				"OrderEditor.BringForwardMenu");
		moveDown = makeMenuItem(Strings.Get("OrderEditor.SendBackwardMenu"), 
				Strings.Get("OrderEditor.SendBackwardShortcut"), 
				"OrderEditor.SendBackwardMenu");
		toFront = makeMenuItem(Strings.Get("OrderEditor.BringToFrontMenu"), 
				Strings.Get("OrderEditor.BringToFrontShortcut"), 
				"OrderEditor.BringToFrontMenu");
		toBack = makeMenuItem(Strings.Get("OrderEditor.SendToBackMenu"), 
				Strings.Get("OrderEditor.SendToBackShortcut"), 
				"OrderEditor.SendToBackMenu");
		moveUp.addActionListener(actionListener);
		moveDown.addActionListener(actionListener);
		toFront.addActionListener(actionListener);
		toBack.addActionListener(actionListener);
		
		// Refreshes enabled state after every ChangeOrderAction; for example, after a move to
		// front, the forward and to-front items can become disabled.
		getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				if(e.getSourceAction() instanceof ChangeOrderAction)
					updateComponents();
			}
		});
	}
	
	/**
	 * Rejects marquee mode, a panel with no canvas, a leading canvas or canvas group, and
	 * selections spread over several parents or canvases.
	 */
	public boolean acceptsSelection() {
		VisualCanvas currentCanvas = null;
		// check if current canvas is the same as selected objects
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if(vcp != null) {
			ScrollablePreview.WorkspaceMode mode = vcp.getMode();
			if(mode == VisualCanvasPanel.MARQUEE_MODE)
				return false;
			currentCanvas = vcp.getCanvas();
		}
			
		// A canvas panel that exists but shows no canvas leaves nothing to reorder.
		if(vcp != null && vcp.getCanvas() == null)
			return false;
			
		VisualCanvas leadingCanvas = null;
		DocumentNode leading = getSelectionModel().getLeadingSelection();
		if(leading instanceof VisualCanvas ||  leading instanceof VisualCanvasGroup)
			return false;
		if(leading instanceof VisualMember)
			leadingCanvas = ((VisualMember)leading).getCanvas();
		// A leading member on a canvas other than the one shown is rejected.
		if(leadingCanvas != null && leadingCanvas != currentCanvas)
			return false;
			
		DocumentNode[] obj = getSelectionModel().getSelection();
		// Only the filtered root objects are checked for a shared parent.
		obj = DocumentNodeUtils.filterRootObjects(obj);
		DocumentNode parent = null;
		for(int i = 0; i < obj.length; i++) {
			// A null entry fails instanceof and is skipped.
			if(obj[i] instanceof DocumentNode) {
				DocumentNode objParent = obj[i].getParent();
				if(obj[i] instanceof VisualCanvas) return false;
				// The first member-parented node fixes the canvas when the leading node gave none;
				// a later node on another canvas rejects the selection.
				if(objParent instanceof VisualMember) {
					if(leadingCanvas == null)
						leadingCanvas = ((VisualMember)objParent).getCanvas();
					else if(((VisualMember)objParent).getCanvas() != leadingCanvas)
						return false;
				}
				
				// Every root object needs the same parent; for nodes under A, A, then B, the third
				// iteration returns false.
				if(parent != null && parent != objParent)
					return false;
				parent = objParent;
			}
		}
		
		// An empty selection reaches this line and is accepted.
		return true;
	}
	
	public boolean acceptsObject(DocumentNode obj) {
		// Canvases and canvas groups are refused; a null argument fails both instanceof tests and
		// is refused too.
		if(obj instanceof VisualCanvas || obj instanceof VisualCanvasGroup) return false;
		return (obj instanceof DocumentNode);
	}
	
	public JComponent[][] getComponents() { 
		// One row with no components, so the editor adds nothing beyond its menus.
		return new JComponent[][] { new JComponent[0] };
	}
	
	/**
	 * Determines if the given DocumentNode can move up in draw order.
	 *
	 * @return true if the objects can move up, false otherwise
	 * 
	 * @see com.t4l.tree.DocumentNode
	 * @see com.t4l.tree.DocumentNode#canMoveUp
	 */
	public boolean canMoveUp(DocumentNode obj[]) {
		// Locks are checked first; the result is true when at least one parent accepts the move,
		// unless a node is a locked VisualComponent.
		boolean locksAvailable = areLocksAvailable(obj);
		if(!locksAvailable) return false;
		boolean canMoveUp = false;
		DocumentNode parents[] = DocumentNodeUtils.getParents(obj);
		// With no parents there is nowhere to move, so the answer is false.
		if(parents.length == 0) return false;
		for(int i = 0; i < parents.length; i++) {
			if(parents[i].canMoveUp(obj)) 
				canMoveUp = true;
		}
		
		for(int i = 0; i < obj.length; i++) {
			if(obj[i] instanceof VisualComponent) {
				VisualComponent v = (VisualComponent)obj[i];
				// A single locked visual node vetoes the move for the whole group.
				if(v.isLocked()) return false;
			}
		}
		
		return canMoveUp;
	}
	/**
	 * Determines if the given DocumentNode can move down in draw order.
	 *
	 * @return true if the objects can move down, false otherwise
	 * 
	 * @see com.t4l.tree.DocumentNode
	 * @see com.t4l.tree.DocumentNode#canMoveDown
	 */
	public boolean canMoveDown(DocumentNode obj[]) {
		// Mirrors canMoveUp, asking each parent about moving down.
		boolean locksAvailable = areLocksAvailable(obj);
		if(!locksAvailable) return false;
		boolean canMoveDown = false;
		DocumentNode parents[] = DocumentNodeUtils.getParents(obj);
		if(parents.length == 0) return false;
		for(int i = 0; i < parents.length; i++) {
			if(parents[i].canMoveDown(obj)) 
				canMoveDown = true;
		}
		
		for(int i = 0; i < obj.length; i++) {
			if(obj[i] instanceof VisualComponent) {
				VisualComponent v = (VisualComponent)obj[i];
				if(v.isLocked()) return false;
			}
		}
		
		return canMoveDown;
	}
	
	public void updateComponents() {
		// Reads the selectionModel field directly and applies both answers to the main items.
		DocumentNode obj[] = selectionModel.getSelection();
		setMoveUpEnabled(canMoveUp(obj));
		setMoveDownEnabled(canMoveDown(obj));
	}
	public void setMoveUpEnabled(boolean b) {
		// Bring forward and bring to front always share one enabled state.
		moveUp.setEnabled(b);
		toFront.setEnabled(b);
	}
	public void setMoveDownEnabled(boolean b) {
		// Send backward and send to back likewise share one state.
		moveDown.setEnabled(b);
		toBack.setEnabled(b);
	}
	public void updateObjectMenu(JMenu objectMenu) {
		// A separator is added only when the menu already holds items, so the menu never starts
		// with one.
		if(!shouldShow()) return;
		if(objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(toFront);
		objectMenu.add(moveUp);
		objectMenu.add(toBack);
		objectMenu.add(moveDown);
	}
	
	public void updateEditorLocale(Locale l) {
		moveUp.updateLocale(l);
		moveDown.updateLocale(l);
		toFront.updateLocale(l);
		toBack.updateLocale(l);
		// All four popup items are created together, so checking one for null covers the others.
		if(contextualToFront != null) {
			contextualToFront.updateLocale(l);
			contextualMoveUp.updateLocale(l);
			contextualToBack.updateLocale(l);
			contextualMoveDown.updateLocale(l);
		}
	}
	
	public boolean useContextualMenus() { return true; }
	
	/**
	 * Holds the node clicked last; the popup listener reads it when an item is chosen.
	 */
	DocumentNode contextualObjectArray[] = new DocumentNode[0];
	
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		if(!useContextualMenus()) return;
		// No order items appear while a text box is being edited.
		if(appFrame.isTextBoxInEditingMode()) return;
		if(!shouldShow()) return;
		
		
		// The popup items have no shortcut (null) and are reused across popups.
		if(contextualToFront == null) {
			contextualToFront = makeMenuItem(Strings.Get("OrderEditor.BringToFrontMenu"), 
				null, 
				"OrderEditor.BringToFrontMenu");
			contextualMoveUp = makeMenuItem(Strings.Get("OrderEditor.BringForwardMenu"), 
				null, 
				"OrderEditor.BringForwardMenu");
			contextualToBack = makeMenuItem(Strings.Get("OrderEditor.SendToBackMenu"), 
				null, 
				"OrderEditor.SendToBackMenu");
			contextualMoveDown = makeMenuItem(Strings.Get("OrderEditor.SendBackwardMenu"), 
				null, 
				"OrderEditor.SendBackwardMenu");
		}
		
		// Only the clicked node is tested for enabling, not the whole selection.
		contextualObjectArray = new DocumentNode[] { clickedObject };
		
		boolean canMoveUp = canMoveUp(contextualObjectArray);
		boolean canMoveDown = canMoveDown(contextualObjectArray);
		
		contextualMoveUp.setEnabled(canMoveUp);
		contextualToFront.setEnabled(canMoveUp);
		contextualMoveDown.setEnabled(canMoveDown);
		contextualToBack.setEnabled(canMoveDown);
		
		// Later calls only refresh the clicked node and the enabled states.
		if(!contextListenerAdded) {
			contextListenerAdded = true;
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Selects the clicked node before dispatching, because the move methods take
					// no nodes and act through a new ChangeOrderAction.
					select(contextualObjectArray, false);
					if(e.getSource() == contextualMoveUp) moveUp();
					else if(e.getSource() == contextualMoveDown) moveDown();
					else if(e.getSource() == contextualToBack) moveToBack();
					else if(e.getSource() == contextualToFront) moveToFront();
				}
			};
			
			contextualToFront.addActionListener(actionListener);
			contextualToBack.addActionListener(actionListener);
			contextualMoveUp.addActionListener(actionListener);
			contextualMoveDown.addActionListener(actionListener);
		}
		
		// Same separator rule as the object menu, applied to the popup.
		if(menu.getComponentCount() > 0)
			menu.addSeparator();
		menu.add(contextualToFront);
		menu.add(contextualMoveUp);
		menu.add(contextualToBack);
		menu.add(contextualMoveDown);
	}
}
