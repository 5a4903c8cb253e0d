/*
 * Routes mouse, key and input-method events on a canvas panel to the text box being edited, and
 * turns typed characters into undoable actions on the document editor's action manager.
 * processEvent filters each event. mouseEvent maps the point into text box space to enter editing
 * or move the caret. keyEvent converts keys through a hidden text area into queued inputs, which a
 * later event-thread runnable batches into actions. Selection and focus listeners track which text
 * box is focused and deactivate the previous one. A shared static list of panels feeds a timed
 * blinker that toggles the caret, and an input-method handler keeps composed text inline in the
 * box.
 */
package com.t4l.visual.controls;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionManager;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.action.LockedException;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFontAction;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.FontEditor;
import com.t4l.editor.LinkEditor;
import com.t4l.error.ErrorManager;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.action.InvalidKeyActionException;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.text.TextRules;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.lang.ref.WeakReference;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * One instance exists per canvas panel. The constructor wires listeners and registers the instance
 * in the editor, so get can return all controls of one editor.
 */
public class VisualTextControls extends VisualComponentControls
{
	/**
	 * The panel's selection, cached in the constructor; the focus, command and input-method code
	 * reads the leading text box from it.
	 */
	SelectionModel selectionModel;

	/**
	 * Registered as an after-change listener, so focus state is recomputed once the new leading
	 * selection is in place.
	 */
	SelectionListener leadingSelectionChangeListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			updateFocusedTextBox();
		}
	};

	/**
	 * Registered as a pre-change listener, so updateFocusedTextBox also runs before the selection
	 * changes, while the old leading selection is still readable.
	 */
	SelectionListener leadingSelectionListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			updateFocusedTextBox(); 
		}
	};
	
	/**
	 * Attached to the content panel. updateFocusedTextBox only treats a box as focused while that
	 * panel has focus, so a focus loss unfocuses the current box.
	 */
	FocusListener vcpFocusListener = new FocusListener() {
		public void focusGained(FocusEvent e) {
			updateFocusedTextBox();
		}
		public void focusLost(FocusEvent e) {
			// When focus moves to a component whose string form contains LibraryPanel, the box is
			// deactivated as if the selection were empty. A null opposite component leaves
			// emptySelection false.
			Component opposite = e.getOppositeComponent();
			boolean emptySelection = false;
			if(opposite != null && opposite.toString().contains("LibraryPanel")) {
				emptySelection = true;
			}
			
			updateFocusedTextBox(emptySelection);
		}
	};
	
	/**
	 * The text box last treated as focused, kept so it can be deactivated once another box, or
	 * none, takes the lead.
	 */
	private VisualTextBox lastLeadingFocusedTextBox = null;
	
	/**
	 * Same as passing false; used by both selection listeners and on focus gain.
	 */
	public void updateFocusedTextBox() {
		updateFocusedTextBox(false);
	}
	
	/**
	 * Unwraps the leading selection to a text box. If the previous focused box differs and belongs
	 * to the current document, its instructional text is hidden. If that box is also in use and
	 * its property locks are free, TextRules deactivates it, passing emptySelection through. The
	 * new box then shows instructional text, and every other text box on the canvas hides it; only
	 * boxes whose state changed are repainted.
	 */
	public void updateFocusedTextBox(boolean emptySelection) {
		DocumentNode n = selectionModel.getLeadingSelection();
		VisualTextBox currentLeadingFocusedTextBox = null;
		if(n instanceof VisualBubble) { n = ((VisualBubble)n).getChildAt(1);  } // a bubble holds its text box as the second child
		// A scroll pane holds its text box as child 0. This unwrap runs after the bubble step, so
		// a bubble that holds a scroll pane also resolves to the text box.
		if(n instanceof VisualScrollPane) { n = n.getChildAt(0); }
		if(vcp.getContentPanel().hasFocus() && n instanceof VisualTextBox) {
			// Only a text box in the focused content panel counts as focused
			currentLeadingFocusedTextBox = (VisualTextBox)n;
		}
		
		DocumentEditor docEditor = vcp.getDocumentEditor();
		Document currentDoc = docEditor == null ? null : docEditor.getDocument();
		ActionManager actionManager = docEditor == null ? null : docEditor.getActionManager();
		
		// When the previous box belongs to another document, or there is no editor or action
		// manager, it is left as is unless a new focused box replaces it below.
		if(docEditor != null
		&& lastLeadingFocusedTextBox != null
		&& lastLeadingFocusedTextBox != currentLeadingFocusedTextBox 				
		&& lastLeadingFocusedTextBox.getDocument() == currentDoc && actionManager != null) {
			lastLeadingFocusedTextBox.updateInstructionalText(false);
			// Deactivation needs a used box whose property locks are available, with -1 passed as
			// the first argument. Otherwise the box is only repainted and forgotten.
			if(!lastLeadingFocusedTextBox.isUnused()
			&& docEditor.getActionManager().areLocksAvailable(-1, DocumentNodeLock.lockProperties(lastLeadingFocusedTextBox))) {
				TextRules.get().deactivateTextBox(actionManager, lastLeadingFocusedTextBox, emptySelection);
			}
			vcp.getRepaintable().repaint(lastLeadingFocusedTextBox);
			lastLeadingFocusedTextBox = null;
		}
		if(currentLeadingFocusedTextBox != null) {
			currentLeadingFocusedTextBox.updateInstructionalText(true);
			vcp.getRepaintable().repaint(currentLeadingFocusedTextBox);
			lastLeadingFocusedTextBox = currentLeadingFocusedTextBox;
		}
		// The full canvas walk also clears hints on boxes that were never tracked as
		// lastLeadingFocusedTextBox; the boolean from updateInstructionalText decides whether each
		// needs a repaint.
		VisualTextBox[] textBoxes = getTextBoxes();
		for(int i = 0; i < textBoxes.length; i++) {
			if(textBoxes[i] != currentLeadingFocusedTextBox) {
				if(textBoxes[i].updateInstructionalText(false)) {
					vcp.getRepaintable().repaint(textBoxes[i]);
				}
			}
		}
	}
	
	/**
	 * Collects every text box in the canvas tree, depth first in child order, including boxes
	 * nested in groups, scroll panes or tables.
	 */
	public VisualTextBox[] getTextBoxes() {
		java.util.Vector<VisualTextBox> list = new java.util.Vector<VisualTextBox>();
		getTextBoxes(vcp.getCanvas(), list);
		return list.toArray(new VisualTextBox[list.size()]);
	}
	
	/**
	 * Recursive helper. A matching text box is added and its own children are still visited; a
	 * null node ends that branch.
	 */
	private void getTextBoxes(DocumentNode n, java.util.Vector<VisualTextBox> dest) {
		if(n == null) { return; }
		if(n instanceof VisualTextBox) {
			dest.add((VisualTextBox)n);
		}
		for(int i = 0; i < n.getChildCount(); i++) {
			getTextBoxes(n.getChildAt(i), dest);
		}
	}

	/**
	 * Pairs a panel with its selection model through weak references, so the static models list
	 * does not hold closed panels. showCursor is the caret blink phase last applied for this pair.
	 */
	static class Entry
	{
		WeakReference<VisualCanvasPanel> vcp; 
		WeakReference<SelectionModel> model;
		boolean showCursor = false;
		
		public Entry(VisualCanvasPanel panel) {
			this(panel, panel.getSelectionModel());
		}
		
		public Entry(VisualCanvasPanel panel, SelectionModel selection) {
			vcp = new WeakReference<VisualCanvasPanel>(panel);
			model = new WeakReference<SelectionModel>(selection);
		}
		
		/**
		 * Returns {panel, model}, or null once either referent has been collected; the blinker
		 * removes entries that return null.
		 */
		public Object[] getData() {
			Object panelObj = vcp.get();
			Object modelObj = model.get();
			if(panelObj == null || modelObj == null) {
				return null;
			} else {
				return new Object[] { panelObj, modelObj };
			}
		}
		
		/**
		 * Two entries are equal when they refer to the identical panel and model objects.
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (!(obj instanceof Entry)) {
				return false;
			}

			Entry e = (Entry) obj;
			Object[] data1 = getData();
			Object[] data2 = e.getData();
			
			if(data1[0] != data2[0]) { return false; }
			if(data1[1] != data2[1]) { return false; }			
			return true;
		}
	}
	
	/**
	 * Static registry shared by all instances and read by the blinker; all access synchronizes on
	 * the vector itself.
	 */
	private static Vector<Entry> models = new Vector<Entry>();
	
	/**
	 * Each construction passes blinker and 500 to the background scheduler and adds an Entry for
	 * the panel, so the static list grows by one entry per instance. Input-method support is
	 * skipped when OSTricks.usingOSX102 is set. The instance is also appended, through a weak
	 * reference, to a vector stored in the editor under textControlsList, which is created on
	 * first use.
	 */
	public VisualTextControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
		BackgroundRunnableScheduler.scheduleTimedRunnable(blinker, 500);
		
		this.selectionModel = vcp.getSelectionModel();

		if(!OSTricks.usingOSX102) {
			vcp.setContentInputMethodRequests(inputMethodHandler);
			vcp.getContentPanel().addInputMethodListener(inputMethodHandler);
			selectionModel.addChangeListener(inputMethodHandler);
		}
		selectionModel.addPreChangeListener(leadingSelectionListener);
		selectionModel.addChangeListener(leadingSelectionChangeListener);
		vcp.getContentPanel().addFocusListener(vcpFocusListener);
		synchronized(models) {
			models.addElement(new Entry(vcp));
		}
		// The cast relies on the value under textControlsList always being this vector of weak
		// references.
		Vector<WeakReference<VisualTextControls>> v = (Vector<WeakReference<VisualTextControls>>)docEditor.get("textControlsList", null);
		if(v == null) {
			v = new Vector<WeakReference<VisualTextControls>>();
			docEditor.set("textControlsList", v);
		}
		v.add(new WeakReference<VisualTextControls>(this));
	}
	
	/**
	 * Returns the live controls registered for the editor and skips collected references. A null
	 * editor or a missing list gives an empty array. The stored vector itself is not pruned.
	 */
	public static VisualTextControls[] get(DocumentEditor docEditor) {
		if(docEditor == null) {
			return new VisualTextControls[0];
		}
		Vector<WeakReference<VisualTextControls>> v = (Vector<WeakReference<VisualTextControls>>)docEditor.get("textControlsList", null);
		if(v == null)  {
			return new VisualTextControls[0];
		}
		java.util.Vector<VisualTextControls> list = new java.util.Vector<VisualTextControls>();
		for(WeakReference<VisualTextControls> ref : v) {
			VisualTextControls c = ref.get();
			if(c != null) {
				list.addElement(c);
			}
		}
		return list.toArray(new VisualTextControls[list.size()]);
	}
	
	public boolean contains(VisualComponent c, Point2D p) { 	
		return false;
	}
	
	public void eventWasConsumed(AWTEvent e) {
		
	}
	
	/**
	 * Shared I-beam cursor returned by getCursor.
	 */
	public static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
	
	/**
	 * Found lazily in keyEvent among the panel's controls. While it reports dragging, keys are
	 * consumed without editing.
	 */
	VisualTransformControls transformControls;
	
	/**
	 * Returns the text cursor only when the leading selection is an editing text box that contains
	 * p. Null means these controls supply no cursor.
	 */
	public Cursor getCursor(MouseEvent e, Point2D p) {
		Object obj = vcp.getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing() && ((VisualTextBox) obj).contains(p)) {
			return textCursor;
		}
		return null;
	}
	
	/**
	 * Handles only text boxes that are not inside a netcast and that the panel allows to be
	 * selected. Mouse events go to mouseEvent. A key event reaches keyEvent only when the box or
	 * one of its ancestors is selected and no other box claims the key. When the event is
	 * consumed, the selection is rebuilt as the box plus all its ancestors below the canvas, with
	 * the box leading.
	 */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Works on a copy, so nothing done with p reaches the caller's point object.
		if(p != null) { p = (Point2D)p.clone(); }
		if(!(m instanceof VisualTextBox)) { return false; }

	  if(m.isDescendantOf(VisualNetcast.class)) { return false; }
		if(!vcp.isVisualComponentSelectable(m)) { return false; }
		VisualTextBox t = (VisualTextBox)m;
		
		boolean consumed = false;
		
		if(t != null) {
			if(e instanceof MouseEvent) {
				MouseEvent mouse = (MouseEvent)e;
				if(mouseEvent(mouse, t, p)) { consumed = true; }
			} else if(e instanceof KeyEvent) {
				
				// If t is unselected but a text box under the same top-level member is selected,
				// the key is left for that box.
				if(!t.isSelected() && t.getParent() instanceof VisualMember) {
					VisualMember x = t;
					while(x.getParent() instanceof VisualMember) {
						x = (VisualMember)x.getParent();
					}
					if(containsSelectedTextBox(x)) {
						return false;
					}
				}
				
				// Checks each top-level canvas child for a selected inner text box. A different
				// box that is editing, or that is selected directly or through its parent while t
				// is not, takes the key instead.
				VisualCanvas vc = vcp.getCanvas();
				for(int i = 0; i < vc.getChildCount(); i++) {
					VisualMember child = (VisualMember)vc.getChildAt(i);
					VisualTextBox innerBox = findInnerSelectedTextBox(child);
					boolean hasSelection = (innerBox != null && (innerBox.isSelected() || innerBox.getParent().isSelected()));						
					if(innerBox != t) { // HOWEVER, don't bother checking this if the selected innerBox === t
						if(innerBox != null && (innerBox.isEditing() || (hasSelection && !t.isSelected()))) { return false; } // if one is editing, bomb out
					}
				}
				
				KeyEvent k = (KeyEvent)e;
				
				// Ignore keys without a character while mouse button 1 is down
				if(k.getKeyChar() == KeyEvent.CHAR_UNDEFINED
						&& (k.getModifiersEx() & KeyEvent.BUTTON1_DOWN_MASK) > 0) { return false; }
				
				// Tab keys within a table are not handled here
				if(t.isDescendantOf(VisualTable.class) && k.getKeyCode() == KeyEvent.VK_TAB) { return false; }
				
				// Walks up until a selected member is found; keys are handled only for boxes
				// inside the selection.
				boolean isChildOfSelectedMember = t.isSelected();
				VisualMember m2 = t;
				while(!isChildOfSelectedMember && (m2.getParent() instanceof VisualMember)) {
					m2 = ((VisualMember)m2.getParent());
					isChildOfSelectedMember = m2.isSelected();
				}

				if(isChildOfSelectedMember) {
					KeyResponse r = keyEvent((KeyEvent)e, t);
					
					// ConsumeAndEdit also adds t to the selection and enters editing before
					// consuming; Consume only consumes.
					if(KeyResponse.ConsumeAndEdit.equals(r)){
						vcp.getSelectionModel().addObject(t);
						enterEditingModeIfPossible(t);
						
						consumed = true;
						k.consume();
					} else if(KeyResponse.Consume.equals(r)) {
						consumed = true;
						k.consume();
					}
				}
			}
		}
		
		// Counts the levels from t up to the canvas, then fills the array in that order. For
		// example, t in a scroll pane in a group gives {t, scrollPane, group}, with the top-level
		// member last.
		if(consumed) {
			SelectionModel selection = vcp.getSelectionModel();

			int levels = 0;
			DocumentNode node = t;
			while(!(node instanceof VisualCanvas)) {
				node = node.getParent();
				levels++;
			}
			
			DocumentNode array[] = new DocumentNode[levels];
			levels = 0;
			node = t;
			while(!(node instanceof VisualCanvas)) {
				array[levels] = node;
				node = node.getParent();
				levels++;
			}
			
			selection.setSelection(array);
			selection.setLeadingSelection(t);
		}
		return consumed;
	}
	
	/**
	 * Depth-first search that returns the first selected text box, visiting children from last to
	 * first. A scroll pane's text box counts as selected when either the box or the pane is
	 * selected.
	 */
	private VisualTextBox findInnerSelectedTextBox(VisualMember m) {
		if(m instanceof VisualTextBox
		&& ((VisualTextBox)m).isSelected()) {
			return (VisualTextBox)m;
		}
		if(m instanceof VisualScrollPane) {
			VisualMember child = (VisualMember)m.getChildAt(0);
			if(child instanceof VisualTextBox
			&& (child.isSelected() || m.isSelected())) {
				return (VisualTextBox)child;
			}
		}
		for(int i = m.getChildCount() - 1; i >= 0; i--) {
			VisualMember t = (VisualMember)m.getChildAt(i);
			VisualTextBox b = findInnerSelectedTextBox(t);
			if(b != null) {
				return b;
			}
		}
		return null;
	}
	
	/**
	 * Searches the descendants of m, not m itself, for a selected text box. The children of a text
	 * box are not visited.
	 */
	private boolean containsSelectedTextBox(VisualMember m) {
		for(int i = 0; i < m.getChildCount(); i++) {
			VisualMember t = (VisualMember)m.getChildAt(i);
			if(t instanceof VisualTextBox) {
				if(t.isSelected()) { return true; }
				continue;
			}
			if(containsSelectedTextBox(t)) { return true; }
		}
		return false;
	}
	
	/**
	 * Draws nothing and returns false for every component.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}
	
	/**
	 * True when m or any VisualMember ancestor is locked. The walk stops at the first parent that
	 * is not a VisualMember.
	 */
	private boolean isLocked(VisualMember m) {
		while(m != null) {
			if(m.isLocked()) { return true; }
			if(m.getParent() instanceof VisualMember) {
				m = (VisualMember)m.getParent();
			} else {
				m = null;
			}
		}
		return false;
	}
	
	/**
	 * Pushes the current text box state to the inspector. It records the box fill for the panel,
	 * then refreshes the fill editors, every LinkEditor in the inspector sheet and the font
	 * editors. Nothing happens when no text box resolves from the leading selection.
	 */
	protected void updateEditors() {
		VisualTextBox t = getVisualTextBox();
		if(t == null) { return; }
		
		Paint p = t.getFill();
		FillableEditor.recordPaint(p, vcp);
		FillableEditor.updateComponents(docEditor);
		Editor editors[] = vcp.getApplicationFrame().getInspector().getEditorInspectorSheet().getEditors(LinkEditor.class);
		for(int i = 0; i < editors.length; i++) {
			editors[i].updateComponents();
		}
		FontEditor.update(docEditor);
	}
	
	/**
	 * Invalidates the rendering of every VisualGroup from m up through its VisualMember ancestors,
	 * so enclosing groups redraw after text inside them changes.
	 */
	protected static void updateGroups(VisualMember m) {
		if(m instanceof VisualGroup) {
			m.getRenderer().invalidate(m, null, false);
		}
		Object obj = m.getParent();
		if(obj instanceof VisualMember) {
			updateGroups((VisualMember)obj);
		}
	}
	
	/**
	 * Ignores locked boxes. It also ignores boxes whose container, after skipping a scroll pane or
	 * text bubble, is not a canvas, a table or a button group. p is in canvas space. The inverse
	 * transforms of the container and its ancestors are composed to get the point in container
	 * space, and t's inverse transform then gives the point in text box space.
	 */
	public boolean mouseEvent(MouseEvent e, VisualTextBox t, Point2D p) {
		if(isLocked(t)) { return false; }
		VisualComponent c = (VisualComponent)t.getParent();
		VisualScrollPane scrollParent = null;
		VisualTextBubble textBubbleParent = null;
		if(c instanceof VisualScrollPane) { scrollParent = (VisualScrollPane)c; }
		else if(c instanceof VisualTextBubble) { textBubbleParent =(VisualTextBubble)c; }

		if(c instanceof VisualScrollPane || c instanceof VisualTextBubble) { c = (VisualComponent)c.getParent(); }

		// Plain groups are rejected; only a button group lets clicks reach its text box.
		if(c instanceof VisualGroup && !((VisualGroup)c).isButton()) { return false; }
		
		if(!(c instanceof VisualCanvas) && !(c instanceof VisualTable) && !(c instanceof VisualGroup)) { return false; }

		// All four points start as p. If a transform cannot be inverted, the stack trace is
		// printed and the points not yet computed stay in canvas space.
		Point2D pointInCanvasSpace = p;
		Point2D pointInScrollpaneSpace = pointInCanvasSpace;
		Point2D pointInTextBubbleSpace = pointInCanvasSpace;
		Point2D pointInTextboxSpace = pointInCanvasSpace;
		
		try {
			DocumentNode parentOfTextbox = null;
			if(scrollParent != null) { parentOfTextbox = scrollParent; }
			else if(textBubbleParent != null) { parentOfTextbox = textBubbleParent; }
			else {  parentOfTextbox = c; }
			
			AffineTransform canvasSpaceToParentSpace = new AffineTransform();
			DocumentNode child = parentOfTextbox;
			
			// Each ancestor's inverse is concatenated on the right, so the outermost inverse is
			// applied to a point first. The walk ends at the first node that is not a
			// VisualMember.
			while(child instanceof VisualMember) {
				AffineTransform parentSpaceToChildSpace = ((VisualMember)child).getTransform().createInverse();
				canvasSpaceToParentSpace.concatenate(parentSpaceToChildSpace);
				child = child.getParent();
			}
			Point2D pointInParentSpace = canvasSpaceToParentSpace.transform(pointInCanvasSpace, null);
			if(scrollParent != null) { pointInScrollpaneSpace = pointInParentSpace; }
			AffineTransform textboxSpaceToParentSpace = t.getTransform();
			AffineTransform parentSpaceToTextboxSpace = textboxSpaceToParentSpace.createInverse();
			pointInTextboxSpace = parentSpaceToTextboxSpace.transform(pointInParentSpace, null);
		} catch(NoninvertibleTransformException ex) {
			ex.printStackTrace();
		}
		
		// A press inside the box area either enters editing or lets an editing box handle the
		// press in its own space. A press outside ends editing of t.
		if(e.getID() == MouseEvent.MOUSE_PRESSED) {
			// Consume the mouse event if the textBox was pressed
			if((scrollParent != null && scrollParent.getBounds(false, true).contains(pointInScrollpaneSpace))
			|| (textBubbleParent != null && textBubbleParent.contains(pointInTextBubbleSpace)) 
			|| (scrollParent == null && textBubbleParent == null && t.getBounds(false, true).contains(pointInTextboxSpace))) {
				// A click count of 2 or more on a box that is not editing tries to enter editing
				// and refreshes the inspector sheet on success. A single click does nothing here
				// unless the box is already editing.
				if(!t.isEditing() && e.getClickCount() > 1) {
					boolean entered = enterEditingModeIfPossible(t); 
					
					if(entered) {
						docEditor.getRootFrame().getInspector().updateSheet();
					}
				} else {
					// When handleMouseEvent reports true, enclosing groups, the inspector editors
					// and the box are refreshed.
					if(t.isEditing() && t.handleMouseEvent(e, pointInTextboxSpace)) {
						updateGroups(t);
						updateEditors();
						docEditor.getRepaintable().repaint(new Object[] { t });
					}
				}
				if(t.isEditing()) {
					updateEditors();
					return true;
				}
			} else { // if it was not pressed inside of the box, then we can stop editing it
				vcp.getApplicationFrame().setTextBoxEditing(t, false);
				docEditor.getRepaintable().repaint(new Object[] { t });
			}
		} else if(e.getID() == MouseEvent.MOUSE_DRAGGED) {
			// Consume the mouse event if the textBox is being edited
			if(t.isEditing()) {		
				if(t.handleMouseEvent(e, pointInTextboxSpace)) {
					updateGroups(t);
					updateEditors();
					docEditor.getRepaintable().repaint(new Object[] { t });
				}

				return true;
			}
		}
		// For other events, or a press that left the box not editing, the event counts as handled
		// only if t is editing and the point lies inside it.
		return (t.isEditing() && t.contains(pointInTextboxSpace));
	}
	
	/**
	 * A caret change moves the selection to the hit's insertion index with end -1, which marks a
	 * collapsed caret. A text change only refreshes. Any other ID is printed as a warning and left
	 * unhandled.
	 */
	public boolean inputMethod(InputMethodEvent i, VisualTextBox t) {
		if(i.getID() == InputMethodEvent.CARET_POSITION_CHANGED) {
			TextHitInfo hit = i.getCaret();
			i.consume();
			if(hit != null) {
				int index = hit.getInsertionIndex();
				t.setSelection(index, -1);
			}
			updateGroups(t);
			docEditor.getRepaintable().repaint(new Object[] { t });
			return true;
		} else if(i.getID() == InputMethodEvent.INPUT_METHOD_TEXT_CHANGED) {
			updateGroups(t);
			docEditor.getRepaintable().repaint(new Object[] { t });
			return true;
		} else {
			System.out.println("WARNING: Unrecognized InputMethodListener ID: " + i.getID());
			return false;
		}
	}
	
	private Paint getFill(VisualTextBox t) {
		return t.getFill();
	}

	
	/**
	 * ID of the last action performed from typed input. The queue runnable waits on it before each
	 * input so key actions run in order.
	 */
	protected String lastKeyActionID = null;
	
	/**
	 * Result of keyEvent: Consume swallows the key, Ignore lets it pass, and ConsumeAndEdit also
	 * selects the box and enters editing.
	 */
	enum KeyResponse {
		Consume,
		Ignore,
		ConsumeAndEdit;
	}
	
	/**
	 * A JTextArea whose processKeyEvent is public, so keyEvent can feed it key events and read
	 * back the text Swing would insert.
	 */
	private static class MyTextArea extends JTextArea {
		private static final long serialVersionUID = 1L;

		public MyTextArea() {
			super();
		}
		
		public void processKeyEvent(KeyEvent e) {
			super.processKeyEvent(e);
		}
	}
	
	/**
	 * Scratch area that is never shown; it is emptied after each key, so it only ever holds the
	 * text of one event.
	 */
	MyTextArea textArea = new MyTextArea();

	/**
	 * Classifies a key. Navigation keys move the caret only while editing. Unmodified backspace
	 * and delete are queued for an editing box. Other keys are typed into the scratch text area to
	 * learn what text they produce. Any input is queued only after enterEditingModeIfPossible
	 * succeeds, and clearTextInputRunnable is posted to the event thread to apply the queue.
	 */
	protected KeyResponse keyEvent(KeyEvent e, VisualTextBox t) {
		if(isLocked(t)) { return KeyResponse.Ignore; }
		// The lookup runs until a transform control is found; if several exist, the last one in
		// the array wins.
		if(transformControls == null) {
			VisualComponentControls array[] = vcp.getVisualComponentControls();
			for(int i = 0; i < array.length; i++) {
				if(array[i] instanceof VisualTransformControls) {
					transformControls = (VisualTransformControls)array[i];
				}
			}
		}
		if(transformControls != null && transformControls.isDragging()) {
			return KeyResponse.Consume;
		}
		boolean shouldMakeEvent = false;
		String newText = null;
		
		// Only KEY_PRESSED moves the caret. The matching typed and released events are consumed
		// but change nothing; for a box that is not editing, all of them are ignored.
		if(e.getKeyCode() == KeyEvent.VK_HOME
				|| e.getKeyCode() == KeyEvent.VK_END
				|| e.getKeyCode() == KeyEvent.VK_UP
				|| e.getKeyCode() == KeyEvent.VK_DOWN
				|| e.getKeyCode() == KeyEvent.VK_LEFT
				|| e.getKeyCode() == KeyEvent.VK_RIGHT) {
			if(t.isEditing()) {
				if(e.getID() == KeyEvent.KEY_PRESSED) {
					t.processSpecialKey(e.getKeyCode(), e.getModifiers());
					updateEditors();
					updateGroups(t);
					docEditor.getRepaintable().repaint(new Object[] { t });
					guaranteeCaretIsVisible();
					return KeyResponse.ConsumeAndEdit;
				}
				return KeyResponse.Consume;
			} else {
				return KeyResponse.Ignore;
			}
		} else if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE
				|| e.getKeyCode() == KeyEvent.VK_DELETE) {
			// Backspace or delete with a modifier, or any event other than a press, is consumed
			// without action. An unmodified press queues an input with null text only when t is
			// already editing, and falls to Ignore otherwise.
			if(e.getID() == KeyEvent.KEY_PRESSED && e.getModifiers() == 0) {
				if(t.isEditing()) {
					shouldMakeEvent = true;
				}
			} else {
				return KeyResponse.Consume;
			}
		} else {
			boolean process = true;
			
			// Shortcut keys (Command on Mac, Control anywhere) and the page keys are never typed
			// into the text.
			if((OSTricks.usingMac && (e.getModifiers() & KeyEvent.META_MASK) > 0) ||
					(e.getModifiers() & KeyEvent.CTRL_MASK) > 0) {
				process = false;
			}

			if(e.getKeyCode() == KeyEvent.VK_PAGE_UP ||
			   e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) { 
				process = false; 
			}
			
			if(process) {
				// A copy of the event aimed at the scratch area. For a KEY_TYPED 'a', the area's
				// text becomes "a", which is taken as the text to insert and then cleared. Pressed
				// and released events of character keys leave it empty and fall through to Ignore.
				KeyEvent textAreaEvent =
					new KeyEvent(textArea, e.getID(), e.getWhen(), e.getModifiers(),
							e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
				textArea.processKeyEvent(textAreaEvent);
		
				if(textArea.getText().length() > 0) {
					newText = textArea.getText();
					textArea.setText("");
					shouldMakeEvent = true;
				}
			}
		}
		// The input is queued only if editing can be entered. The queue is drained later on the
		// event dispatch thread, so several quick keys can be merged into one action.
		if(shouldMakeEvent && enterEditingModeIfPossible(t)) {
			synchronized(textInputQueue) {
				textInputQueue.add(new TextInput(t, newText, e));
			}
			SwingUtilities.invokeLater(clearTextInputRunnable);
			
			return KeyResponse.ConsumeAndEdit;
		} else {
			return KeyResponse.Ignore;
		}
	}

	
	/**
	 * One queued input: string holds typed text, or is null for a key such as delete, which is
	 * replayed from event.
	 */
	static class TextInput
	{
		String string;
		KeyEvent event;
		VisualTextBox textBox;
		
		TextInput(VisualTextBox textBox, String string, KeyEvent event) {
			this.string = string;
			this.event = event;
			this.textBox = textBox;
		}
	}
	
	/**
	 * Filled by keyEvent and emptied by clearTextInputRunnable; both synchronize on the list
	 * itself.
	 */
	List<TextInput> textInputQueue = new ArrayList<TextInput>();
	
	/**
	 * Takes a snapshot of the queue and, before each input, waits for the previous key action.
	 * Consecutive typed strings for one box collect in textRun. The run is performed as one action
	 * when the box changes, when a non-text key arrives, or when the batch ends. Attributes come
	 * from the font editor, plus a foreground for a solid recorded fill color, and are rebuilt
	 * only when the target box changes.
	 */
	Runnable clearTextInputRunnable = new Runnable() {
		public void run() {
			TextInput inputs[];
			
			synchronized(textInputQueue) {
				inputs = textInputQueue.toArray(new TextInput[textInputQueue.size()]);
				textInputQueue.clear();
			}
			
			VisualTextBox inUseTextBox = null;
			
			SimpleAttributeSet attributes = null;
			
			try {
				StringBuffer textRun = new StringBuffer();

				for(TextInput input : inputs) {
					try {
						docEditor.getActionManager().waitForAction(lastKeyActionID);
					} catch(ActionHandler.ActionErrorException e) {
						e.printStackTrace();
					}
					
					// For the first input inUseTextBox is null, but textRun is still empty, so the
					// flush returns at once.
					if(inUseTextBox != input.textBox) {
						flushTextRun(textRun, attributes, inUseTextBox, true);
						inUseTextBox = input.textBox;
						
						attributes = new SimpleAttributeSet();
						FontEditor.assignFontAttributes(docEditor, attributes);
						HasOptionalFill hof = FillableEditor.getRecordedPaint(vcp);
						if(hof.isFillActive() && hof.getFill() instanceof Color) {
							Color c = (Color)hof.getFill();
							attributes.addAttribute(StyleConstants.Foreground, c);
						}
					}
					
					Action action = null;
					// Enter in a bulleted list right after another line break, with a collapsed
					// caret, ends the list. Pending text is flushed and the bullet type is stored
					// as none. Unless the caret is at the end, a SetFontAction also clears the
					// bullet on the character at the caret. Example: caret 10, a line break at 9
					// and length 20 give a font change on 10 to 11.
					boolean newLineAdded = "\n".equals(input.string) || "\r".equals(input.string);
					boolean isInList = attributes.getAttribute(BasicElement.BulletType) != null
								&& !attributes.getAttribute(BasicElement.BulletType).equals(BasicElement.BULLET_TYPE_NONE);

					
					if(newLineAdded
					&& input.textBox.isEditing()
					&& isInList
					&& input.textBox.isEditing()) {
						int s[] = input.textBox.getSelection();
						if(s[1] == -1 && s[0] >= 1) {
							char c = input.textBox.getText().charAt(s[0] - 1);
							if(c == '\n' || c == '\r') {
								flushTextRun(textRun, attributes, input.textBox, true);
								attributes.addAttribute(BasicElement.BulletType, BasicElement.BULLET_TYPE_NONE);
								FontEditor.storeFontAttributes(docEditor, attributes);
								// At the end of the text, continue drops the newline itself, so
								// only the stored bullet change remains.
								if(s[0] == input.textBox.getTextLength()) { continue; }
								action = new SetFontAction(
													docEditor.getActionManager().newActionContext(),
													new DocumentNode[] { input.textBox },
													attributes,
													new int[] { s[0], s[0] + 1 }, null);
							}
						}
					}
					// Typed text is accumulated. A null string is a key action such as delete,
					// which first flushes pending text so edits keep their order.
					if(action == null) {
						if(input.string != null) {
							textRun.append(input.string);
						} else {
							flushTextRun(textRun, attributes, input.textBox, true);
							action = new VisualTextBoxKeyAction(
									docEditor.getActionManager().newActionContext(),
									input.textBox, input.event, attributes);
						}
					}
					if(action != null) {
						executeAction(action);
					}
				}
				// The last flush does not wait, since nothing else in this batch follows it.
				flushTextRun(textRun, attributes, inUseTextBox, false);
			} catch(LockedException lockedEx) {
				lockedEx.printStackTrace();
			} catch(InvalidKeyActionException keyEx) {
				ErrorManager.println(keyEx);
			}
		}
		// Performs textRun as one key action on vtb with attributes, optionally waits for it, and
		// always empties the buffer, even when the action fails. An empty run does nothing.
		private void flushTextRun(StringBuffer textRun, SimpleAttributeSet attributes, VisualTextBox vtb, boolean waitForCompletion) throws LockedException, InvalidKeyActionException {
			if(textRun.length() == 0) { return; }
			try {
				Action action = new VisualTextBoxKeyAction(
						docEditor.getActionManager().newActionContext(),
						vtb, textRun.toString(), attributes);
				executeAction(action);
				if(waitForCompletion) {
					try {
						docEditor.getActionManager().waitForAction(lastKeyActionID);
					} catch(ActionHandler.ActionErrorException e) {
						e.printStackTrace();
					}
				}
			} catch(Action.MissingObjectException e) {
				ErrorManager.println(e);
			} finally {
				textRun.delete(0, textRun.length());
			}
		}
		// Adds the caret-visibility hook, performs the action and remembers its ID for the next
		// wait.
		private void executeAction(Action action) throws LockedException {
			action.addActionHook(caretVisible);
			docEditor.getActionManager().perform(action);
			lastKeyActionID = action.getActionID();
		}
	};
	
	/**
	 * Action hook that scrolls to the caret; when run off the event dispatch thread, it reposts
	 * itself through MiscAWT.invokeLater.
	 */
	protected Runnable caretVisible = new Runnable() {
		public void run() {
			if(SwingUtilities.isEventDispatchThread()) {
				guaranteeCaretIsVisible();
			} else {
				MiscAWT.invokeLater(this);
			}
		}
	};
	
	/**
	 * Only a text box inside a scroll pane is scrolled: the scroll bars are updated, then the pane
	 * scrolls to the caret bounds. If the caret plus the box's top and bottom insets fits in the
	 * pane, the target grows by those insets and one extra unit on each side. Example: caret
	 * height 14, insets 4 and 4 and pane height 100 give a target 24 tall, starting 5 above the
	 * caret.
	 */
	protected void guaranteeCaretIsVisible() {
		Object lead = selectionModel.getLeadingSelection();
		VisualScrollPane scrollPane = null;
		if(lead instanceof VisualScrollPane) {
			scrollPane = (VisualScrollPane)lead;
			lead = ((VisualScrollPane)lead).getChildAt(0);
		}
		Insets contentInsets = new Insets(0, 0, 0, 0);
		if(lead instanceof VisualTextBox) {
			if(((VisualTextBox)lead).getParent() instanceof VisualScrollPane) {
				VisualTextBox textBox = (VisualTextBox)lead;
				scrollPane = (VisualScrollPane)textBox.getParent();
				contentInsets = textBox.getInsets();
			}
		}
		
		if(lead instanceof VisualTextBox && scrollPane != null) {
			VisualTextBox t = (VisualTextBox)lead;
			if(t.isEditing()) {
				Shape shape = t.getCaretShape();
				Rectangle2D caretBounds = (shape == null ? null : MiscAWT.getBounds(shape, null, null));
				if(caretBounds != null && caretBounds.getHeight() + contentInsets.top + contentInsets.bottom < scrollPane.getHeight()) {
					// If the total height of the caret bounds and insets is less than the total height of the scroll pane, then show the insets too
					caretBounds.setFrame(caretBounds.getX(), caretBounds.getY() - contentInsets.top - 1, caretBounds.getWidth(), caretBounds.getHeight() + contentInsets.top + contentInsets.bottom + 2);
				}
				if(caretBounds != null) {
					scrollPane.updateScrollBars(null, true, false);
					scrollPane.scrollTo(caretBounds);
				}
			}
		}
	}
	
	/**
	 * Visits every registered panel and drops entries whose panel or model has been collected. For
	 * each remaining panel it finds the leading text box, looking through a button group or scroll
	 * pane. For a visible panel whose box is editing with a collapsed caret, the phase is on
	 * during the second half of each wall-clock second. A repaint is issued only when the phase
	 * flips.
	 */
	private static Runnable blinker = new Runnable() {
		public String toString() { return "blinker"; }
		public void run() {
			if(models == null) { return; }
			synchronized(models) {
				Iterator<Entry> iter = models.iterator();
				while(iter.hasNext()) {
					Entry e = iter.next();
					Object data[] = e.getData();
					if(data == null) {
						iter.remove();
						continue;
					}
					VisualCanvasPanel vcp = (VisualCanvasPanel)data[0];
					SelectionModel selectionModel = (SelectionModel)data[1];
					
					
					DocumentNode s = selectionModel.getLeadingSelection();
					VisualGroup g = null;
					if(s instanceof VisualGroup && ((VisualGroup)s).isButton()) {
						g = (VisualGroup)s;
						s = getVisualTextBox((VisualGroup)s);
					}
					if(s instanceof VisualScrollPane) {
						s = ((VisualScrollPane)s).getChildAt(0);
					}
					if(s instanceof VisualTextBox && ((JComponent)data[0]).isVisible()) {
						VisualTextBox t = (VisualTextBox)s;
						if(t.isEditing()) {
							int i[] = t.getSelection();
							// A caret is either a start with end -1, or equal start and end; a
							// range selection does not blink.
							if((i[0] != -1 && i[1] == -1) || (i[0] == i[1] && i[0] != -1)) {
								long time = System.currentTimeMillis();
								boolean showCursor = (time % 1000) > 500;
								// Example: at a time ending in 750 ms showCursor is true; if the
								// entry held false, the box is repainted, or for a button its
								// invalidated group.
								if(showCursor != e.showCursor) {
									t.drawCursor = e.showCursor;
									e.showCursor = showCursor;
									if(g != null) {
										g.getRenderer().invalidate(g, null, false);
										vcp.getRepaintable().repaint(g);
									} else {
										vcp.getRepaintable().repaint(t);
									}
								}
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * A single object that serves as the input method requests, the input method listener and a
	 * selection listener; the constructor registers it.
	 */
	InputMethodHandler inputMethodHandler = new InputMethodHandler();
	
	/**
	 * Keeps composed, uncommitted input-method text inline in the target box. composedTextStart
	 * and composedTextEnd mark its range in the box text and are null when none is shown.
	 * Committed text is performed as an undoable key action and remembered so
	 * cancelLatestCommittedText can remove it. The request methods report offsets as if the
	 * composed text were absent.
	 */
	class InputMethodHandler
	implements InputMethodRequests, InputMethodListener, SelectionListener
	{
		/**
		 * Mutable int holder for the offsets; a null field stands for no range.
		 */
		class Int { int value = 0; public Int(int i) { value = i; } public Int() { } }
		/**
		 * Text box targeted by input methods. It is set from the leading selection and kept when
		 * the selection moves to something that is not a text box.
		 */
		private VisualTextBox tb = null;
		
		private AttributedString composedText;
		private String composedTextContent;
		private Int composedTextStart;
		private Int composedTextEnd;
		
		private AttributedString latestCommittedText;
		private Int latestCommittedTextStart;
		
		/**
		 * Tries to enter editing first; the caret moves only if tb is then editing and not locked.
		 */
		public void caretPositionChanged(InputMethodEvent e) {
			enterEditingModeIfPossible(tb);
			
			if(tb != null && !isLocked(tb) && tb.isEditing()) {
				setInputMethodCaretPosition(e);
			} else {
				return; // do not consume the event
			}
		}
		
		/**
		 * Replaces the old composed text with the event's text, then places the caret within the
		 * new composed text.
		 */
		public void inputMethodTextChanged(InputMethodEvent e) {
			enterEditingModeIfPossible(tb);

			if(tb != null && !isLocked(tb) && tb.isEditing()) {
					
				replaceInputMethodText(e);
				setInputMethodCaretPosition(e);

			} else {
				return; // do not consume the event
			}
		}
		
		/**
		 * Normalizes tb's selection to an ordered {start, end}. No selection gives the whole text,
		 * a caret (end -1) gives an empty range at it, and a range is put in order; for example,
		 * {7, 3} becomes {3, 7}.
		 */
		private int[] grabSelection() {			
			int selection[] = tb.getSelection();
			if(selection[0] == -1 && selection[1] == -1) {
				selection[0] = 0;
				selection[1] = tb.getTextLength();
			} else if(selection[1] == -1) {
				selection[1] = selection[0];
			} else {
				selection = new int[] { Math.min(selection[0], selection[1]), Math.max(selection[0], selection[1]) };
			}
			
			return selection;
		}

		/**
		 * Removes the composed range from the given box directly, not through an action. It then
		 * collapses the caret at the range start and clears all composed state. Does nothing when
		 * no composed text exists.
		 */
		public void deleteComposedText(VisualTextBox tb) {
			if(composedTextStart != null) {
				int removeOffs = composedTextStart.value;
				
				tb.delete(removeOffs, composedTextEnd.value);
				tb.setSelection(removeOffs, removeOffs);
				
				composedTextEnd = null;
				composedTextStart = null;
				composedText = null;
				composedTextContent = null;
				
				updateGroups(tb);
				vcp.getRepaintable().repaint(tb);
			}
		}
		
		/**
		 * The event text holds committed characters first, then composed ones. The committed
		 * prefix replaces the selection through an undoable action, and the caret moves after it.
		 * The rest is inserted directly and tracked as composed. Example: "abc" with commitCount 1
		 * at caret 5 commits "a" at 5, then composes "bc" at 6 to 8.
		 */
		private void replaceInputMethodText(InputMethodEvent e) {
			int commitCount = e.getCommittedCharacterCount();
			AttributedCharacterIterator text = e.getText();
			
			deleteComposedText(tb);

			if(text != null) {
				text.first();
				int committedTextStartIndex = 0;
				
				int selection[] = grabSelection();
				latestCommittedTextStart = null;
				
				if(commitCount > 0) {
					committedTextStartIndex = selection[0];
					String textContents = MiscAWT.getString(text);
					
					// Only attributes that BasicElement supports are kept. They are read at the
					// iterator's first character and applied to the whole string.
					Hashtable<AttributedCharacterIterator.Attribute, Object> attrs = new Hashtable<AttributedCharacterIterator.Attribute, Object>();
					Map<AttributedCharacterIterator.Attribute, Object> map = text.getAttributes();
					Iterator<AttributedCharacterIterator.Attribute> iter = map.keySet().iterator();
					while(iter.hasNext()) {
						AttributedCharacterIterator.Attribute attr = iter.next();
						if(BasicElement.supportsAttribute(attr)) {
							attrs.put(attr, map.get(attr));
						}
					}
					
					AttributedString newCommitedText = new AttributedString(textContents.substring(0, commitCount), attrs);
					// The remaining composed part is read from the same string, with the filtered
					// attributes.
					text = new AttributedString(textContents, attrs).getIterator();
					
					latestCommittedText = newCommitedText;
					latestCommittedTextStart = new Int(committedTextStartIndex);
				
					try {
						Action action = new VisualTextBoxKeyAction(
								docEditor.getActionManager().newActionContext(),
								tb, selection[0], selection[1], newCommitedText);

						action.addActionHook(new RepaintRunnable(tb));
						action.addActionHook(caretVisible);
						
						docEditor.getActionManager().perform(action);
					} catch(LockedException ex) {
						ex.printStackTrace();
					}
					
					tb.setSelection(committedTextStartIndex + commitCount, committedTextStartIndex + commitCount);
					
					selection = grabSelection();
				}

				int composedTextIndex = commitCount;
				
				if(composedTextIndex < text.getEndIndex()) {
			
					createComposedString(composedTextIndex, text);
		
					SimpleAttributeSet attrSet = new SimpleAttributeSet();
					attrSet.addAttribute(StyleConstants.ComposedTextAttribute, composedText);
					tb.setSelection(selection[0], selection[0]);
					tb.insert(composedText);
					tb.setSelection(selection[0], selection[0] + text.getEndIndex() - composedTextIndex);
					
					updateGroups(tb);
					vcp.getRepaintable().repaint(tb);
	
					selection = grabSelection();
	
					composedTextStart = new Int(selection[1] - composedTextContent.length());
					composedTextEnd = new Int(selection[1]);
				}
			}
		}
		
		/**
		 * Copies the characters from composedIndex to the iterator's end into composedTextContent;
		 * composedText carries no attributes.
		 */
		private void createComposedString(int composedIndex, AttributedCharacterIterator text) {
			StringBuffer strBuf = new StringBuffer();
			for (char c = text.setIndex(composedIndex); c != AttributedCharacterIterator.DONE; c = text.next()) {
				strBuf.append(c);
			}

			composedTextContent = new String(strBuf);
			composedText = new AttributedString(composedTextContent, new Hashtable());
		}
		
		/**
		 * Selects from the composed start to the caret's insertion index within the composed text.
		 * A null caret collapses the selection at the composed start.
		 */
		private void setInputMethodCaretPosition(InputMethodEvent e) {
			if(composedTextStart != null) {
				int dot1 = composedTextStart.value;
				int dot2 = dot1;
				
				TextHitInfo caretPos = e.getCaret();
				
				if(caretPos != null) {
					int index = caretPos.getInsertionIndex();
					dot2 += index;
				}
				
				tb.setSelection(dot1, dot2);
			}
		}
		
		/**
		 * When the target box changes, composed text left in the old box is removed so it is not
		 * kept there as uncommitted text.
		 */
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			
			VisualTextBox oldTB = tb;
			
			Object obj = selectionModel.getLeadingSelection();
			
			if(obj instanceof VisualScrollPane) {
				obj = ((VisualScrollPane)obj).getChildAt(0);
			}

			if(obj instanceof VisualTextBox) {
				tb = (VisualTextBox)obj;
			}

			if(oldTB != tb) {				
				if(oldTB != null) {
					deleteComposedText(oldTB);
				}
			}

		}
	
		/**
		 * Maps the caret to a committed-text offset. Before the composed range it is unchanged,
		 * inside the range it maps to the range start, and after it the composed length is
		 * subtracted. Example: composed 4 to 6 and caret 9 give 7.
		 */
		public int getInsertPositionOffset() {
			if(tb == null) { return 0; }
			int composedStartIndex = 0;
			int composedEndIndex = 0;
			if(composedTextStart != null) {
				composedStartIndex = composedTextStart.value;
				composedEndIndex = composedTextEnd.value;
			}
			int caretIndex = grabSelection()[0];

			if (caretIndex < composedStartIndex) {
				return caretIndex;
			} else if (caretIndex < composedEndIndex) {
				return composedStartIndex;
			} else {
				return caretIndex - (composedEndIndex - composedStartIndex);
			}
		}
		
		/**
		 * Takes the hit's location, or the whole box when there is no hit or the character index
		 * is -1. The bounds go through vcp.transformToScreen and then SwingUtilities to screen
		 * coordinates, with each corner rounded to the nearest pixel.
		 */
		public Rectangle getTextLocation(TextHitInfo hit) {
			if(tb == null) { return new Rectangle(0, 0, 0, 0); }
			
			Rectangle2D bounds = null;
			if(hit == null || hit.getCharIndex() == -1) {
				bounds = vcp.transformToScreen(tb.getBounds());
			} else {
				bounds = vcp.transformToScreen(tb.getTextLocation(hit));
			}
			
			Point topLeft = new Point(
					(int)(bounds.getX() + 0.5),
					(int)(bounds.getY() + 0.5));
			Point bottomRight = new Point(
					(int)(bounds.getX() + bounds.getWidth() + 0.5),
					(int)(bounds.getY() + bounds.getHeight() + 0.5));
			SwingUtilities.convertPointToScreen(topLeft, vcp.getContentPanel());
			SwingUtilities.convertPointToScreen(bottomRight, vcp.getContentPanel());
			Rectangle result = new Rectangle(topLeft);
			result.add(bottomRight);

			return result;
			
		}

		
		/**
		 * Inverse of getTextLocation: screen point to content panel coordinates, then
		 * vcp.transformToAbstract, then the box's own hit test.
		 */
		public TextHitInfo getLocationOffset(int x, int y) {
			if(tb == null) { return TextHitInfo.beforeOffset(0); }
			Point p = new Point(x, y);
			SwingUtilities.convertPointFromScreen(p, vcp.getContentPanel());
			Point2D p2 = vcp.transformToAbstract(p);
			return tb.getTextHitInfo(p2);
		}
		
		/**
		 * Box text length minus the length of any composed text.
		 */
		public int getCommittedTextLength() {
			if(tb == null) { return 0; }
			int length = tb.getTextLength();
			if(composedTextContent != null) {
				length -= composedTextContent.length();
			}
			return length;
		}
		
		/**
		 * Reads the range, given in committed offsets, from the box text while skipping the
		 * composed range. Example: composed 4 to 6 and range 2 to 8 return box text 2 to 4 plus 6
		 * to 10. Errors such as out-of-range indexes are reported and give an empty result, and
		 * the result carries no attributes.
		 */
		public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex, AttributedCharacterIterator.Attribute[] attributes) {
			if(tb == null) {
				return new AttributedString("").getIterator(attributes);
			}
			
			int composedStartIndex = 0;
			int composedEndIndex = 0;
			
			if(composedTextStart != null) {
				composedStartIndex = composedTextStart.value;
				composedEndIndex = composedTextEnd.value;
			}

			String committed = "";
			
			try {
				String s = tb.getText();
				if(beginIndex < composedStartIndex) {
					if(endIndex <= composedStartIndex) {
						committed = s.substring(beginIndex, endIndex);
					} else {
						int firstPartLength = composedStartIndex-beginIndex;
						committed = s.substring(beginIndex, beginIndex + firstPartLength) + s.substring(composedEndIndex, endIndex + (composedEndIndex - composedStartIndex));
					}
				} else {
					int startIndex = beginIndex + (composedEndIndex - composedStartIndex);
					if(endIndex > beginIndex) {
						committed = s.substring(startIndex, endIndex + (composedEndIndex - composedStartIndex));
					} 
				}
			} catch(Exception e) {
				ErrorManager.println(e);
			}
			
			return new AttributedString(committed).getIterator();
		}


		/**
		 * Clears composed text, then deletes the most recently committed text at its recorded
		 * start and returns it. Returns null when no commit is remembered, and an empty iterator
		 * when there is no target box.
		 */
		public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
			if(tb == null) {
				return new AttributedString("").getIterator();
			}

			deleteComposedText(tb);
			if(latestCommittedText == null || latestCommittedTextStart == null) {
				return null;
			}
			AttributedCharacterIterator result = latestCommittedText.getIterator();
			int removeOffs = latestCommittedTextStart.value;
			// Removed through an undoable action, like the commit, so a later undo of the commit
			// does not delete other text.
			try {
				Action action = new VisualTextBoxKeyAction(
						docEditor.getActionManager().newActionContext(),
						tb, removeOffs, removeOffs + result.getEndIndex(), (AttributedString) null);
				docEditor.getActionManager().perform(action);
			} catch(LockedException ex) {
				ex.printStackTrace();
			}
			tb.setSelection(removeOffs, removeOffs);
			latestCommittedText = null;
			latestCommittedTextStart = null;
			updateGroups(tb);
			vcp.getRepaintable().repaint(tb);
			return result;
		}
		

		/**
		 * Returns the normalized selection of the box with its attributes; with no selection, this
		 * is the whole text.
		 */
		public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
			if(tb == null) {
				return new AttributedString("").getIterator(attributes);
			}
			
			int selection[] = grabSelection();
			
			AttributedString attributed = tb.getAttributedString();
			
			return attributed.getIterator(attributes, selection[0], selection[1]);
		}
	}
	
	/**
	 * Resolves the text box that commands act on. A group gives its button box, or null when the
	 * group is not a button. A table gives its first selected cell box, or else its first cell
	 * box. A scroll pane's box or a plain text box is used as is.
	 */
	protected VisualTextBox getVisualTextBox() {
		Object obj = selectionModel.getLeadingSelection();
		if(obj instanceof VisualGroup) {
			return getVisualTextBox((VisualGroup)obj);
		} else if(obj instanceof VisualTable) {
			VisualTable t = (VisualTable)obj;
			for(int i = 0; i < t.getChildCount(); i++) {
				VisualMember child = (VisualMember)t.getChildAt(i);
				if(child instanceof VisualScrollPane) {
					child = (VisualMember)((VisualScrollPane)child).getChildAt(0);
				}
				if(child instanceof VisualTextBox) {
					if(child.isSelected()) {
						return (VisualTextBox)child;
					}
				}
 			}
			for(int i = 0; i < t.getChildCount(); i++) {
				VisualMember child = (VisualMember)t.getChildAt(i);
				if(child instanceof VisualScrollPane) {
					child = (VisualMember)((VisualScrollPane)child).getChildAt(0);
				}
				if(child instanceof VisualTextBox) {
					return (VisualTextBox)child;
				}
 			}
		}
		
		if(obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if(obj instanceof VisualTextBox) {
			return (VisualTextBox)obj;
		}
		return null;
	}
	
	/**
	 * Searches a group marked as a button, from its last child to its first, for a scroll pane or
	 * text box; setting i to -1 ends the loop after the first match.
	 */
	private static VisualTextBox getVisualTextBox(VisualGroup g) {
		Object obj = null;
		Boolean button = (Boolean)g.getValue("button");
		if(button != null && button.equals(Boolean.TRUE)) {
			for(int i = g.getChildCount() - 1; i >= 0; i--) {
				VisualMember m = (VisualMember)g.getChildAt(i);
				if(m instanceof VisualScrollPane || m instanceof VisualTextBox) {
					obj = m;
					i = -1;
				}
			}
		}
		if(obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if(obj instanceof VisualTextBox) {
			return (VisualTextBox)obj;
		}
		return null;
	}
	
	/**
	 * While editing, copies the selected range of the box's paragraph to the clipboard. Returns
	 * true for any editing box, even when nothing is selected.
	 */
	@Override
	public boolean copySelection() {
		Object obj = selectionModel.getLeadingSelection();
		if(obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if(obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
			VisualTextBox t = (VisualTextBox)obj;
			int i[] = t.getSelection();
			if(i[0] != -1 && i[1] != -1 && i[0] != i[1]) {
				int min = Math.min(i[0], i[1]);
				int max = Math.max(i[0], i[1]);
				
				Paragraph p = new Paragraph(t.getTextBox().getParagraph(), min, max);
				
				ClipboardManager.setClipboardContents(p);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Runs the base deletion first, then, for an editing box, replays a delete key press through
	 * keyEvent, which queues it like typed input.
	 */
	public boolean deleteSelection() {
		super.deleteSelection();
		Object obj = selectionModel.getLeadingSelection();
		if(obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if(obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
			VisualTextBox t = (VisualTextBox)obj;
			
			if(t.isEditing()) {
				keyEvent(new KeyEvent(vcp, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, '?'), t);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For an editing box, a range collapses to a caret at its first stored index; a caret or no
	 * selection ends editing instead.
	 */
	@Override
	public boolean unselect() {
		Object obj = selectionModel.getLeadingSelection();
		if(obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if(obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
			VisualTextBox t = (VisualTextBox)obj;
			
			if(t.isEditing()) {
				int[] i = t.getSelection();
				
				if(i[0] != -1 && i[1] != -1) {
					t.setSelection(i[0], -1);
				} else {
					vcp.getApplicationFrame().setTextBoxEditing(t, false);
				}
				vcp.repaint();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Selects from 0 to the length of the box's attributed string, then refreshes groups and
	 * editors.
	 */
	@Override
	public boolean selectAll() {
		Object obj = selectionModel.getLeadingSelection();
		if(obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if(obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
			VisualTextBox t = (VisualTextBox)obj;
			
			if(t.isEditing()) {
				String text = MiscAWT.getString(t.getAttributedString());
				t.setSelection(0, text.length());
				updateGroups(t);
				updateEditors();
			}
			vcp.repaint();
			return true;
		}
		return false;
	}

	/**
	 * Copies the range like copySelection, then deletes it with a delete-key action. Lock and key
	 * failures are ignored, and the clipboard stays set.
	 */
	@Override
	public boolean cutSelection() {
		Object obj = selectionModel.getLeadingSelection();
		if(obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if(obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
			VisualTextBox t = (VisualTextBox)obj;
			int i[] = t.getSelection();
			if(i[0] != -1 && i[1] != -1 && i[0] != i[1]) {
				int min = Math.min(i[0], i[1]);
				int max = Math.max(i[0], i[1]);
				
				Paragraph p = new Paragraph(t.getTextBox().getParagraph(), min, max);

				ClipboardManager.setClipboardContents(p);
				try {
					Action action = new VisualTextBoxKeyAction(docEditor.getActionManager().newActionContext(), t, new KeyEvent(
						vcp, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
							0, KeyEvent.VK_DELETE, ' '), null);
					action.addActionHook(caretVisible);
					docEditor.getActionManager().perform(action);
				} catch(LockedException ex) {
				} catch(InvalidKeyActionException ex) {
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Asks the clipboard for a Java object, then styled text, then plain text. Plain strings
	 * become AttributedStrings with no attributes. Paragraphs and attributed strings replace the
	 * current selection through an undoable action, but only a paragraph paste adds the
	 * caret-scroll hook. A lock failure returns false, as does a box that is not editing.
	 */
	@Override
	public boolean pasteFromClipboard() {
		Object obj = selectionModel.getLeadingSelection();

		if(obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		Object p = ClipboardManager.getClipboardContents(new String[] { "java object", "styled text", "plain text" });
		
		if(obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
			if(p instanceof String) {
				p = new AttributedString((String)p, new Hashtable());
			}
			if(p instanceof Paragraph) {
				VisualTextBox t = (VisualTextBox)obj;
				int i[] = t.getSelection();
				try {
					Action action = new VisualTextBoxKeyAction(docEditor.getActionManager().newActionContext(), t, i[0], i[1], (Paragraph)p);
					action.addActionHook(caretVisible);
					docEditor.getActionManager().perform(action);
					return true;
				} catch(LockedException e) {
					return false;
				}
			}
			if(p instanceof AttributedString) {
				VisualTextBox t = (VisualTextBox)obj;
				int i[] = t.getSelection();
				try {
					Action action = new VisualTextBoxKeyAction(docEditor.getActionManager().newActionContext(), t, i[0], i[1], (AttributedString)p);
					docEditor.getActionManager().perform(action);
					return true;
				} catch(LockedException e) {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * True only when tb is non-null, neither it nor any ancestor is locked, and the application
	 * frame accepts it as the editing box.
	 */
	private boolean enterEditingModeIfPossible(VisualTextBox tb) {
		if(tb != null && !isLocked(tb)) {
			if(vcp.getApplicationFrame().setTextBoxEditing(tb, true)) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Action hook that refreshes the enclosing groups and repaints the member when run.
	 */
	class RepaintRunnable implements Runnable {
		VisualMember m;
		public RepaintRunnable(VisualMember m) {
			this.m = m;
		}
		public void run() {
			updateGroups(m);
			vcp.getRepaintable().repaint(m);
		}
	}
	
}
