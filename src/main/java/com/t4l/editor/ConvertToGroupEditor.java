/*
 * Offers a menu item that replaces each selected top-level visual member with a group, built by
 * repainting the member into recorded drawing instructions and turning each instruction into its
 * own shape or image. The item's enabled state is refreshed after every document action and on
 * updateComponents. convertToGroup reduces the selection to distinct outermost members, locks
 * their descendants under one random transaction id, and builds a ReplaceAction per resulting
 * group. It performs them as one CombinedAction whose hook releases the locks. createGroup blanks
 * the member's three looks while painting, restores them on every exit, and gives the group clones
 * of them.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.CombinedAction;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.graphics.BasicShapeInstruction;
import com.t4l.graphics.DrawInstruction;
import com.t4l.graphics.FillInstruction;
import com.t4l.graphics.FlattenTextGraphics2D;
import com.t4l.graphics.GraphicInstruction;
import com.t4l.graphics.GraphicsWriter;
import com.t4l.graphics.ImageInstruction;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.raster.looks.Look;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.util.Collection;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Converts all selected visual members to groups
 * 
 */
public class ConvertToGroupEditor extends Editor {

	/**
	 * Label comes from the key passed to the constructor; enabled only while some selected node is
	 * non-empty.
	 */
	LocalizedMenuItem convertToGroupMenuItem;

	/**
	 * Registered with the document manager in the constructor; re-evaluates the menu item after
	 * each action.
	 */
	ActionManagerListener actionListener = new ActionManagerListener() {

		public void actionPerformed(ActionManagerEvent evt) {
			updateMenuItemState();
		}
	};

	public ConvertToGroupEditor(ApplicationFrame appFrame) {
		this(appFrame, "Inspector.ConvertToGroup");
	}

	public ConvertToGroupEditor(ApplicationFrame appFrame, String menuItemKey) {
		super(appFrame);
		convertToGroupMenuItem = new LocalizedMenuItem(menuItemKey);
		convertToGroupMenuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				convertToGroup();
			}
		});
		getDocumentManager().addActionListener(actionListener);
	}

	@Override
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		convertToGroupMenuItem.updateLocale(locale);
	}

	/**
	 * Climbs while the parent is a VisualMember and returns the topmost such ancestor, or the node
	 * itself if its parent is not one; non-members give null.
	 */
	private VisualMember getCanvasChild(DocumentNode n) {
		if (!(n instanceof VisualMember)) {
			return null;
		}
		VisualMember current = (VisualMember) n;
		while (current.getParent() instanceof VisualMember) {
			current = (VisualMember) current.getParent();
		}
		return current;
	}

	public boolean convertToGroup() {

		try {
		
		DocumentEditor docEditor = getDocumentEditor();

		if (docEditor == null) {
			return false;
		}

		DocumentNode[] selection = getSelection();

		appFrame.setTextBoxEditing(selection, false);

		// Several selected nodes inside the same top-level member collapse to one entry, so that
		// member is converted once.
		Vector<DocumentNode> canvasChildren = new Vector<DocumentNode>();

		for (int i = 0; i < selection.length; i++) {

			VisualMember m = getCanvasChild(selection[i]);

			if ((m != null) && !canvasChildren.contains(m)) {
				canvasChildren.add(m);
			}

		}

		// The same random id and lock collection are used both for the error-path release and in
		// the hook, tying release to this acquisition.
		final long transactionID = new Random().nextLong();
		
		final Collection<? extends DocumentNodeLock.LockDescendants> locks = DocumentNodeLock.lockDescendants(canvasChildren);
		
		appFrame.getActionManager().acquireLocks(transactionID, locks);
				
		Vector<Action> actions = new Vector<Action>();

		for (int c = 0; c < canvasChildren.size(); c++) {
			VisualMember m = (VisualMember) canvasChildren.get(c);
			AbstractVisualGroup group;
			try {
				group = createGroup(m);
			}
			catch (RuntimeException e) {
				// If createGroup throws, for example IllegalArgumentException when nothing was
				// painted, the locks are released before rethrowing; the outer catch then returns
				// false.
				docEditor.getActionManager().releaseLocks(transactionID, locks);
				throw e;
			}
			// A null group means every instruction was empty or unsupported; that member is left
			// unchanged.
			if (group != null) {
				actions.add(new ReplaceAction(docEditor.getActionManager().newActionContext(), m, group));
			}

		}

		final CombinedAction finalAction = new CombinedAction(docEditor.getActionManager().newActionContext(), actions);
		

		// Locks stay held until the combined action runs this hook, which releases them through
		// the action context's editor.
		finalAction.addActionHook(new ActionHook() {

			@Override
			public void run(Action.ActionContext c, Action action) {
				c.getDocumentEditor().getActionManager().releaseLocks(transactionID, locks);
			}});
		
		docEditor.getActionManager().perform(finalAction);

		return true;
		
		}
		catch (Exception e) {
			// Any failure is printed and reported as false instead of propagating.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { ReplaceAction.class });
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsAllInSelection(false);
	}

	protected void updateMenuItemState() {
		try {
			// With an empty selection isEmpty() returns true, so the item is disabled.
			convertToGroupMenuItem.setEnabled(!isEmpty());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false at the first non-empty node; an empty selection counts as empty.
	 */
	protected boolean isEmpty() {
		DocumentNode[] n = getSelection();
		for (int j = 0; j < n.length; j++) {

			if (!isEmpty(n[j]))
				return false;
		}
		return true;
	}

	/**
	 * Non-Paintable nodes count as non-empty. A scroll pane with a visible vertical scroll bar or
	 * an active background fill is non-empty; otherwise its first child is judged. A text box is
	 * empty only with no background fill and zero-length text, and any other type counts as
	 * non-empty.
	 */
	protected boolean isEmpty(DocumentNode n) {

		if (!(n instanceof Paintable)) {
			return false;
		}

		if (n instanceof VisualScrollPane) {
			VisualScrollPane vsp = (VisualScrollPane) n;
			if (vsp.isVerticalScrollBarVisible()) {
				return false;
			}
			if (vsp.isBackgroundFillActive()) {
				return false;
			}
			n = n.getChildAt(0);
		}

		if (n instanceof VisualTextBox) {
			VisualTextBox vtb = (VisualTextBox) n;
			if (vtb.isBackgroundFillActive()) {
				return false;
			}

			if (vtb.getText().length() > 0) {
				return false;
			}
			else {
				return true;
			}

		}

		return false;
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {

		// Accepts only a node whose top-level member is or contains a VisualTextBox and which is
		// not itself, nor lies inside, a table, netcast or group; a non-member yields a null
		// top-level member and is rejected.
		boolean returnValue =

		isOrContainsText(getCanvasChild(obj)) &&

		!(obj instanceof VisualTable) &&

		!obj.isDescendantOf(VisualTable.class) &&

		!(obj instanceof VisualNetcast) &&

		!obj.isDescendantOf(VisualNetcast.class) &&

		!(obj instanceof VisualGroup) &&

		!obj.isDescendantOf(VisualGroup.class)

		;

		return returnValue;
	}

	protected AbstractVisualGroup createGroup(DocumentNode n) {

		if (!(n instanceof VisualMember)) {
			return null;
		}

		VisualMember v1 = (VisualMember) n;
		GraphicsWriter w1 = new GraphicsWriter(false);
		// Controls are excluded from the recording via this rendering hint.
		w1.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);

		Look normalLook, pressedLook, rolloverLook;

		normalLook = v1.getLook(VisualMember.MouseState.DEFAULT);
		pressedLook = v1.getLook(VisualMember.MouseState.PRESSED);
		rolloverLook = v1.getLook(VisualMember.MouseState.ROLLOVER);

		// Blank looks make the recording capture only the member's own content; the originals
		// saved above are restored on each return or throw below.
		v1.setLook(VisualMember.MouseState.DEFAULT, new Look());
		v1.setLook(VisualMember.MouseState.PRESSED, new Look());
		v1.setLook(VisualMember.MouseState.ROLLOVER, new Look());

		// Painting through a FlattenTextGraphics2D that wraps w1 makes w1 collect the instructions
		// the member produced.
		v1.paint(new FlattenTextGraphics2D(w1, true), false);

		GraphicInstruction[] graphics1 = w1.getInstructions(true);

		// No instructions means nothing was drawn: looks are restored, the node is printed, and
		// the exception lets convertToGroup release its locks.
		if (graphics1.length == 0) {
			v1.setLook(VisualMember.MouseState.DEFAULT, normalLook);
			v1.setLook(VisualMember.MouseState.PRESSED, pressedLook);
			v1.setLook(VisualMember.MouseState.ROLLOVER, rolloverLook);
			TreePosition.println(n);
			throw new IllegalArgumentException();
		}

		Vector visualMembers = new Vector();

		for (int i = 0; i < graphics1.length; i++) {

			VisualMember newMember = null;

			// Instructions are tested in this order: shape instructions keep fill and stroke,
			// fills keep only fill, draws keep only stroke, and images keep their destination
			// rectangle; each copies transform and opacity.
			if (graphics1[i] instanceof BasicShapeInstruction) {

				BasicShapeInstruction basic = (BasicShapeInstruction) graphics1[i];

				VisualShape newShape = new VisualShape();

				newShape.setShape(basic.getShape(), true);

				newShape.setFill(basic.getFillPaint());
				newShape.setStroke(basic.getStroke());
				newShape.setStrokePaint(basic.getStrokePaint());
				newShape.transform(basic.getTransform());
				newShape.setAlpha(basic.getOpacity());
				newShape.setFillActive(true);
				newShape.setStrokeActive(true);

				newMember = newShape;
			}
			else if (graphics1[i] instanceof FillInstruction) {

				FillInstruction fill = (FillInstruction) graphics1[i];

				VisualShape newShape = new VisualShape();

				newShape.setShape(fill.getShape(), true);
				newShape.transform(fill.getTransform());
				newShape.setFill(fill.getFillPaint());
				newShape.setAlpha(fill.getOpacity());
				newShape.setFillActive(true);
				newShape.setStrokeActive(false);

				newMember = newShape;
			}
			else if (graphics1[i] instanceof DrawInstruction) {

				DrawInstruction draw = (DrawInstruction) graphics1[i];

				VisualShape newShape = new VisualShape();

				newShape.setShape(draw.getShape(), true);
				newShape.setFillActive(false);
				newShape.setStroke(draw.getStroke());
				newShape.setStrokePaint(draw.getStrokePaint());
				newShape.transform(draw.getTransform());
				newShape.setAlpha(draw.getOpacity());
				newShape.setStrokeActive(true);

				newMember = newShape;
			}
			else if (graphics1[i] instanceof ImageInstruction) {

				ImageInstruction image = (ImageInstruction) graphics1[i];

				VisualImage newImage = new VisualImage(image.getImage());
				newImage.setBounds(image.getDestRect());
				newImage.transform(image.getTransform());
				newImage.setAlpha(image.getOpacity());

				newMember = newImage;
			}
			else {
				// Unsupported instructions are logged and skipped, since newMember stays null.
				ErrorManager.printOnce("unsupported instruction type: \"" + graphics1[i].getClass().getName() + "\"");
			}

			// Shapes whose outline path is empty are dropped, so they add nothing invisible to the
			// group.
			if (newMember instanceof VisualShape) {
				VisualShape shape = (VisualShape) newMember;

				GeneralPath path = new GeneralPath();
				shape.getOutline(false, true, true, path);

				if (MiscAWT.isEmpty(path)) {
					newMember = null;
				}
			}

			if (newMember != null) {
				visualMembers.add(newMember);
			}

		}

		// the instructions may have produced no drawable members at all.

		Object[] members = visualMembers.toArray();

		// When every instruction was dropped, looks are restored and null returned, so the caller
		// skips this member.
		if (members.length == 0) {
			v1.setLook(VisualMember.MouseState.DEFAULT, normalLook);
			v1.setLook(VisualMember.MouseState.PRESSED, pressedLook);
			v1.setLook(VisualMember.MouseState.ROLLOVER, rolloverLook);
			return null;
		}

		// Members are passed in instruction order, so their stacking follows the original paint
		// order.
		AbstractVisualGroup newGroup = VisualGroup.factory.createGroup(visualMembers.toArray());

		// Clones keep the group and the restored original from sharing the same Look objects.
		newGroup.setLook(VisualMember.MouseState.DEFAULT, (Look) normalLook.clone());
		newGroup.setLook(VisualMember.MouseState.PRESSED, (Look) pressedLook.clone());
		newGroup.setLook(VisualMember.MouseState.ROLLOVER, (Look) rolloverLook.clone());

		v1.setLook(VisualMember.MouseState.DEFAULT, normalLook);
		v1.setLook(VisualMember.MouseState.PRESSED, pressedLook);
		v1.setLook(VisualMember.MouseState.ROLLOVER, rolloverLook);

		return newGroup;

	}

	/**
	 * Depth-first search that stops at the first VisualTextBox; null gives false.
	 */
	private static boolean isOrContainsText(DocumentNode n) {

		if (n == null) {
			return false;
		}

		if (n instanceof VisualTextBox) {
			return true;
		}

		for (int i = 0; i < n.getChildCount(); i++) {
			if (isOrContainsText(n.getChildAt(i))) {
				return true;
			}
		}

		return false;

	}

	@Override
	public JComponent[][] getComponents() {
		// One empty row, so this editor contributes no inspector components.
		return new JComponent[][] { new JComponent[] {} };
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		if (shouldShow()) {
			objectMenu.add(convertToGroupMenuItem);
		}
	}

	@Override
	public void updateComponents() {
		updateMenuItemState();
	}

}
