/*
 * Shows one VisualCanvas of a document in a scrollable, zoomable Swing panel, sends mouse and key
 * input to a different listener for each workspace mode, and paints the canvas with a drop shadow,
 * a checkerboard behind transparent fills, and each visual component drawn through the normal
 * listener. Edit commands such as copy, cut, paste, delete, select all and translate go to the
 * ordered controls list, and the first control that returns true handles the command. The
 * DocumentEditor passed to the constructor supplies the selection model and the action manager,
 * and performed actions update the ruler highlight and mark the paint cache dirty. Static
 * WindowList listeners uncache the canvases of panels in the foremost window, cache all other
 * canvases, and leave full screen when a modal dialog opens. Playback mode adds canvas history,
 * animated page transitions between canvases, and heavyweight components placed over the canvas in
 * the frame's layered pane.
 */
package com.t4l.visual.swing;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.OSTricks;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.graphics.OptimizedGraphics2D;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.math.UnitConversion;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MeasuredScrollablePreview;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.swing.MimicMenu;
import com.t4l.swing.MimicMenuItem;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionConstants;
import com.t4l.transition.PageTransitionObj;
import com.t4l.transition.TransitionRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;
import com.t4l.util.WeakObservableList;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetUnitsAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.controls.EyedropperListener;
import com.t4l.visual.controls.FreehandListener;
import com.t4l.visual.controls.LineListener;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.PixieMarqueeListener;
import com.t4l.visual.controls.PolygonListener;
import com.t4l.visual.controls.ShapeListener;
import com.t4l.visual.controls.VisualBubbleControls;
import com.t4l.visual.controls.VisualCloneableControls;
import com.t4l.visual.controls.VisualCollaborationControls;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualCropControls;
import com.t4l.visual.controls.VisualInputMethodControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualPanAndZoomControls;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualPreviewControls;
import com.t4l.visual.controls.VisualScrollPaneControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTableControls;
import com.t4l.visual.controls.VisualTextControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.window.WindowList;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Abstract because each subclass supplies the panel used for full screen playback. The constructor
 * wires up all mode listeners and controls, so a panel is usable before any canvas is set. Most
 * methods return early while no canvas is set.
 */
public abstract class VisualCanvasPanel extends MeasuredScrollablePreview
	implements PageTransitionConstants {

	private static final long serialVersionUID = 1L;

	/**
	 * OPACITY_KEY is read as a transient value on members by containsOpaqueMembers. KEY_PAINTABLE
	 * is a client property that, when set, replaces normal painting in paintContents.
	 * VISUAL_CANVAS_PROPERTY is fired by doSetCanvas. ZOOM_TO_EVERYTHING is the zoom id that
	 * getZoom computes itself.
	 */
	public static final String
		VISUAL_COMPONENT_CONTROLS_KEY = "VisualCanvasPanel visual component controls",
		OPACITY_KEY = "temp.opacity",
		KEY_PAINTABLE = "vcp.paintable",
		
		/** the document root stores a weak reference to the VisualCanvasPanel
		    showing it under this key */
		VISUAL_CANVAS_PANEL_KEY = "VisualCanvasPanel key",
		
		VISUAL_CANVAS_PROPERTY = "VisualCanvas Property",
		ZOOM_TO_EVERYTHING = "ZOOM TO EVERYTHING";

	// ********* Workspace modes **********
	/**
	   The workspace modes supported by a VisualCanvasPanel.
	**/
	public enum VCPWorkspaceMode implements WorkspaceMode {
		FREEHAND_MODE, POLYGON_MODE, PLAYBACK_MODE, LINE_MODE, 
		SHAPE_MODE, MARQUEE_MODE, CROPPING_MODE, EYEDROPPER_MODE,
		PAN_AND_ZOOM_MODE
	}

	/**
	 * Each alias refers to the same enum instance, so code in this class compares modes with ==
	 * against getMode() and the mode field.
	 */
	public static final WorkspaceMode FREEHAND_MODE = VCPWorkspaceMode.FREEHAND_MODE;
	public static final WorkspaceMode POLYGON_MODE = VCPWorkspaceMode.POLYGON_MODE;
	public static final WorkspaceMode PLAYBACK_MODE = VCPWorkspaceMode.PLAYBACK_MODE;
	public static final WorkspaceMode LINE_MODE = VCPWorkspaceMode.LINE_MODE;
	public static final WorkspaceMode SHAPE_MODE = VCPWorkspaceMode.SHAPE_MODE;
	public static final WorkspaceMode MARQUEE_MODE = VCPWorkspaceMode.MARQUEE_MODE;
	public static final WorkspaceMode CROPPING_MODE = VCPWorkspaceMode.CROPPING_MODE;
	public static final WorkspaceMode EYEDROPPER_MODE = VCPWorkspaceMode.EYEDROPPER_MODE;
	public static final WorkspaceMode PAN_AND_ZOOM_MODE = VCPWorkspaceMode.PAN_AND_ZOOM_MODE;
	
	/**
	 * The canvas on display, or null when none. It is assigned only in doSetCanvas, which also
	 * moves listeners and the repaintable from the previous canvas.
	 */
	VisualCanvas canvas;
	/**
	 * The scroll pane's content panel, assigned in the constructor. Repaint regions, hit-test
	 * coordinates and cache image sizes are all measured against it.
	 */
	JPanel contents;
	/**
	 * Order matters: edit commands and translate go to the earliest control that accepts them,
	 * while hit tests in getComponentAtPoint check the controls from last to first.
	 */
	protected ObservableList<VisualComponentControls> controls = new ObservableList<VisualComponentControls>();
	/**
	 * Public and mutable, with no range check, so any float a caller stores here is used as given.
	 */
	public float dragAlpha = 0.5f;
	/**
	 * Created on the first ruler popup and reused after that, so its old children can be recycled
	 * into the mimic-item pools.
	 */
	JPopupMenu rulerContextualMenu;
	
	/**
	   Sets the opacity to be used when drawing the _dragged shape, between 0.0f
	   and 1.0f.  The value 0.5f is the default.
	  *
	  *@param f The transparency value.
	 **/
	public void setDragAlpha(float f) {
		this.dragAlpha = f;
	}

	/**
	 * Asks each control in list order to copy and stops at the first that returns true. The method
	 * returns false when no control handled the request.
	 */
	public boolean copySelection() {
		for (int i=0; i<controls.size(); i++) {
			if (controls.get(i).copySelection()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same first-taker pattern as copySelection, in the order of the controls list.
	 */
	public boolean selectAll() {
		for (int i=0; i<controls.size(); i++) {
			if (controls.get(i).selectAll()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pools of mimic items taken from the previous ruler popup. showRulerPopup pops from these
	 * before creating new items, so each popup reuses components where it can.
	 */
	private Stack<MimicMenuItem> menuItemsStack = null;
	private Stack<MimicMenu> menuStack = null;
	private Stack<MimicCheckBoxMenuItem> menuCheckBoxStack = null;
	
	/**
	 * This method is called by a ruler.
	 * 
	  *@param e the MouseEvent representing the click on the ruler.
	 **/
	@Override
	public boolean showRulerPopup(MouseEvent e) {
		// Menu items come only from an enclosing ApplicationFrame. Inside any other window the
		// array stays empty and the method returns false without showing a menu.
		Window w = SwingUtilities.getWindowAncestor(this); 
		JMenuItem[][] items = new JMenuItem[0][0];
		if (w instanceof ApplicationFrame) {
			items = ((ApplicationFrame)w).getRulerContextualMenuItems();
		}
		
		if (items.length == 0) {
			return false;
		}
		
		if (rulerContextualMenu == null) {
			rulerContextualMenu = new JPopupMenu();
		}
		
		//(re) add menu items to the menuItemsStack, and menu items to the menuStack
		if (menuItemsStack == null) {
			menuItemsStack = new Stack<MimicMenuItem>();
		}
		if (menuStack == null) {
			menuStack = new Stack<MimicMenu>();
		}
		if (menuCheckBoxStack == null) {
			menuCheckBoxStack = new Stack<MimicCheckBoxMenuItem>();
		}
		// Moves every mimic component of the last popup into its pool. The checkbox test runs
		// before the plain item test, so a component that matches both goes to the checkbox pool.
		for (int a=0; a<rulerContextualMenu.getComponentCount(); a++) {
			Object obj = rulerContextualMenu.getComponent(a);
			if (obj instanceof MimicMenu) {
				menuStack.push((MimicMenu)obj);
			} else if (obj instanceof MimicCheckBoxMenuItem) {
				menuCheckBoxStack.push((MimicCheckBoxMenuItem)obj);
			} else if (obj instanceof MimicMenuItem) {
				menuItemsStack.push((MimicMenuItem)obj);
			}
		}
		// The old children are removed only after they have been pooled, so the loop below can
		// reassign them to new source items.
		rulerContextualMenu.removeAll();
		
		// Each row of the array is one group, and a separator goes before every group except the
		// first. For example, {{a, b}, {c}} gives a, b, a separator, then c.
		for (int y=0; y<items.length; y++) {
			if (y != 0) {
				rulerContextualMenu.addSeparator();
			}
			for (int a=0; a<items[y].length; a++) {
				JMenuItem i = null;
				// JMenu and JCheckBoxMenuItem are tested before JMenuItem because both extend
				// JMenuItem. A submenu receives the item pools so its own children can be drawn
				// from them too.
				if (items[y][a] instanceof JMenu) {
					if (menuStack.size() == 0) {
						i = new MimicMenu((JMenu)items[y][a],menuItemsStack,menuCheckBoxStack);
					} else {
						MimicMenu menu = menuStack.pop();
						menu.assign((JMenu)items[y][a],menuItemsStack,menuCheckBoxStack);
						i = menu;
					}
				} else if (items[y][a] instanceof JCheckBoxMenuItem) {
					if (menuCheckBoxStack.size() == 0) {
						i = new MimicCheckBoxMenuItem((JCheckBoxMenuItem)items[y][a]);
					} else {
						MimicCheckBoxMenuItem checkBox = menuCheckBoxStack.pop();
						checkBox.assign((JCheckBoxMenuItem)items[y][a]);
						i = checkBox;
					}
				} else if (items[y][a] instanceof JMenuItem) {
					if (menuItemsStack.size() == 0) {
						i = new MimicMenuItem(items[y][a]);
					} else {
						MimicMenuItem menuItem = menuItemsStack.pop();
						menuItem.assign(items[y][a]);
						i = menuItem;
					}
				}
				// A null entry in the array matches no instanceof test, leaves i null, and is
				// skipped.
				if (i != null) {
					rulerContextualMenu.add(i);
				}
			}
		}
		
		// Shown at the click point in the coordinates of the ruler that fired the event. Consuming
		// the event keeps it from reaching other mouse handlers.
		rulerContextualMenu.show((Component)e.getSource(),e.getPoint().x,e.getPoint().y);
		e.consume();
		return true;
	}
	
	/**
	 * Uses the same first-taker pattern over the controls list as copySelection.
	 */
	public boolean duplicateSelection() {
		for (int i=0; i<controls.size(); i++) {
			if (controls.get(i).duplicateSelection()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean unselect() {
		for (int i=0; i<controls.size(); i++) {
			if (controls.get(i).unselect()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Undo and redo are handled here only during polygon drawing, where the polygon listener keeps
	 * its own point history. In every other mode these four methods return false.
	 */
	public boolean canUndo() {
		if (mode == POLYGON_MODE) {
			return polygonListener.canUndo();
		}
		return false;
	}
	
	public boolean canRedo() {
		if (mode == POLYGON_MODE) {
			return polygonListener.canRedo();
		}
		return false;
	}

	public boolean undo() {
		if (mode == POLYGON_MODE) {
			return polygonListener.undo();
		}
		return false;
	}

	public boolean redo() {
		if (mode == POLYGON_MODE) {
			return polygonListener.redo();
		}
		return false;
	}
	
	/**
	 * Delete, cut and paste also go through the controls in list order until one returns true.
	 */
	public boolean deleteSelection() {
		for (int i=0; i<controls.size(); i++) {
			if (controls.get(i).deleteSelection()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stops any text editing first, then duplicates only the root objects of the selection. It
	 * returns false when the selection is empty or when those roots do not share exactly one
	 * parent, because every clone is added under that one parent.
	 */
	public boolean duplicateSelection(final DocumentEditor docEditor, double offsetX, double offsetY) {
		VisualTextBox vtb = getApplicationFrame().getTextBoxInEditingMode();
		if (vtb != null) {
			vtb.setEditing(false, false);
		}
		SelectionModel m = docEditor.getSelectionModel();
		Object currentLead = m.getLeadingSelection();
		
		DocumentNode[] toDuplicate = DocumentNodeUtils.filterRootObjects(m.getSelection());
		if (toDuplicate.length == 0) {
			return false;
		}
		DocumentNode[] parents = DocumentNodeUtils.getParents(toDuplicate);
		if (parents.length != 1) {
			return false;
		}
		final DocumentNode parent = parents[0];
		
		// Sorting into the parent's child order keeps the clones in the same stacking order as
		// their originals.
		toDuplicate = parent.sortChildren(toDuplicate);
		
		final DocumentNode[] newSelection = new DocumentNode[toDuplicate.length];
		Object newLeadingSelection = null;
		
		// Clears the indicated flag on the originals before cloning, so the clones do not copy it.
		for (int a=0; a<toDuplicate.length; a++) {
			if (toDuplicate[a] instanceof VisualComponent) {
				((VisualComponent)toDuplicate[a]).setIndicated(false);
			}
		}
		int ctr = 0;
		// ctr counts only VisualComponents, so clones are packed at the front of newSelection in
		// parent order. Each clone is unlocked, not cloneable and not protected, and a
		// VisualMember clone is moved by the given offset, such as DUPLICATE_OFFSET.
		for (int a=0; a<toDuplicate.length; a++) {
			if (toDuplicate[a] instanceof VisualComponent) {
				newSelection[ctr] = ((VisualComponent)toDuplicate[a]).cloneNode();
				newSelection[ctr].setLocked(false);
				((VisualComponent)newSelection[ctr]).setCloneable(false);
				((VisualComponent)newSelection[ctr]).setProtected(false);
				if (((VisualComponent)newSelection[ctr]).isCloneable()) {
					((VisualComponent)newSelection[ctr]).setCloneable(false);
				}
				if (newSelection[ctr] instanceof VisualMember) {
					((VisualMember)newSelection[ctr]).translate(offsetX,offsetY);
				}
				
				// The clone of the current lead becomes the new lead. If the lead was not among
				// the duplicated roots, the first clone is used instead.
				if (toDuplicate[a] == currentLead) {
					newLeadingSelection = newSelection[ctr];
				}
				ctr++;
			}
		}
		
		if (newLeadingSelection == null) {
			newLeadingSelection = newSelection[0];
		}
		
		// The task description is created here on the calling thread. The worker finishes it in a
		// finally block, so the progress display ends even when the add fails with a
		// LockedException.
		final TaskDescription td = getApplicationFrame().createTaskDescription(
			Strings.Get("VisualCanvasPanel.DuplicatingAction"),	
			Strings.Get("VisualCanvasPanel.DuplicatingActionTitle"));
		
		// The AddAction runs through the document's action manager, inserts at the application
		// frame's add index, and marks the nodes as CLONED. The method returns true once the work
		// has been handed off, whatever the outcome of the add.
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			public void run() {
				try {
					AddAction addAction = new AddAction(
						docEditor.getActionManager().newActionContext(),
						parent,newSelection,getApplicationFrame().addIndex(),false,AddAction.AddType.CLONED,td
					);				
					docEditor.getActionManager().perform(addAction);
				} catch (LockedException e2) {
					e2.printStackTrace();
				} finally {
					td.finish();
				}
			}
		});
		
		
		return true;
	}

	public boolean cutSelection() {
		for (int i=0; i<controls.size(); i++) {
			if (controls.get(i).cutSelection()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean pasteFromClipboard() {
		for (int i=0; i<controls.size(); i++) {
			VisualComponentControls vcc = controls.get(i);
			
			if (vcc.pasteFromClipboard()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public double getZoom(String id) {
		// Finds the zoom at which the canvas and all of its children fit while the canvas center
		// stays fixed. Each extent is twice the larger distance from the center to either edge of
		// the union. For example, a canvas spanning 0..100 (center 50) with a child reaching 130
		// gives max(100, 160) = 160; a 320 pixel view then gives 2.0.
		if (ZOOM_TO_EVERYTHING.equals(id)) {
			int w = contents.getWidth();
			int h = contents.getHeight();
			Insets i = getContentInsets(w, h);
			int myWidth  = (int) (w - i.left - i.right + 0.5);
			int myHeight = (int) (h - i.top  - i.bottom + 0.5);

			// Custom code to calculate the zoom to all content.

			VisualCanvas c = getCanvas();
			// Without a canvas there is nothing to fit, so the zoom stays at 1.0.
			if (c == null) {
				return 1.0;
			}
			Rectangle2D r = c.getBounds();
			float cx = (float) r.getCenterX();
			float cy = (float) r.getCenterY();
			for (int a=0; a<c.getChildCount(); a++) {
				VisualMember m = (VisualMember)c.getChildAt(a);
				r.add(m.getBounds());
			}
			float width = (float) (Math.max(2*(cx-r.getX()),2*(r.getX()+r.getWidth()-cx)));
			float height = (float) (Math.max(2*(cy-r.getY()),2*(r.getY()+r.getHeight()-cy)));
			float widthRatio = myWidth / width;
			float heightRatio = myHeight / height;
			
			// The smaller ratio is used so that both the width and the height fit inside the view.
			float minRatio = Math.min(widthRatio, heightRatio);
			return minRatio;
		}
		return super.getZoom(id);
	}
	
	/** Note that this returns a copied array, so the result of this method
	 * should not be cast into an instance of VisualComponentControls[] and then
	 * mutated to change the controls in this VisualCanvasPanel; instead, the
	 * controls collection should be modified. */
	public VisualComponentControls[] getVisualComponentControls() {
		VisualComponentControls[] v = new VisualComponentControls[controls.size()];
		controls.toArray(v);
		return v;
	}
	
	/**
	 * Each selected object's screen bounds include the bounds its controls add and one pixel of
	 * padding on every side. The result is an empty rectangle when nothing contributes or the
	 * panel is not showing.
	 */
	public Rectangle getPaddedSelectionBounds() {
		Object[] obj = getSelectionModel().getSelection();
		
		return repaintable.getBounds(obj);
	}

	/**
	 * Outside an ApplicationFrame, for example in full screen, the method reports true without
	 * passing the wheel event to the superclass.
	 */
	@Override
	public boolean mouseWheelEvent(AWTEvent e) {
		if (!(SwingUtilities.getWindowAncestor(this) instanceof ApplicationFrame)) {
			return true;
		}
		return super.mouseWheelEvent(e);
	}
	
	/**
	 * Moves the selection forward through the cycle canvas, child 0, and so on up to the last
	 * child, then back to the canvas. With several children selected, the highest index counts.
	 * For example, with three children, child 1 goes to child 2 and child 2 goes to the canvas.
	 * When nothing on the canvas is selected, i stays at -1 and child 0 is chosen.
	 */
	public void incrementSelection() {
		if (canvas == null) {
			return;
		}
		SelectionModel sm = getSelectionModel();
		if (sm.contains(canvas)) {
			if (canvas.getChildCount() == 0) {
				return;
			}
			sm.setSelection(new DocumentNode[] {canvas.getChildAt(0)});
			return;
		}
		int i = -1;
		for (int a=0; a<canvas.getChildCount(); a++) {
			if (sm.contains(canvas.getChildAt(a))) {
				i = a;
			}
		}
		if (i == canvas.getChildCount()-1) {
			sm.setSelection(new DocumentNode[] {canvas});
		} else {
			sm.setSelection(new DocumentNode[] {canvas.getChildAt(i+1)});
		}
	}

	/**
	 * Runs the same cycle as incrementSelection in reverse, also starting from the highest
	 * selected index. With nothing selected, i becomes the child count, so the last child is
	 * chosen. On an empty canvas, i becomes 0 and the canvas itself is chosen.
	 */
	public void decrementSelection() {
		if (canvas == null) {
			return;
		}
		SelectionModel sm = getSelectionModel();
		if (sm.contains(canvas)) {
			if (canvas.getChildCount() == 0) {
				return;
			}
			sm.setSelection(new DocumentNode[] {
				canvas.getChildAt(canvas.getChildCount()-1)
			});
			return;
		}
		int i = -1;
		for (int a=0; a<canvas.getChildCount(); a++) {
			if (sm.contains(canvas.getChildAt(a))) {
				i = a;
			}
		}
		if (i == -1) {
			i = canvas.getChildCount();
		}
		if (i == 0) {
			sm.setSelection(new DocumentNode[] {canvas});
		} else {
			sm.setSelection(new DocumentNode[] {canvas.getChildAt(i-1)});
		}
	}

	/**
	 * Hit-tests a point in document coordinates. A control that claims the point on its own, with
	 * a null component, makes the method return null so that control gets the click. In marquee
	 * mode, selected leaf members under the point win first, and ignoreVisibility is passed to
	 * their contains test.
	 */
	public VisualComponent getComponentAtPoint(Point2D p, boolean canvasOnly, 
	float time, boolean ignoreSelectedObjects, boolean useRectangularBounds,
	boolean consultControls, boolean searchInside) {
		p = (Point2D)p.clone();
		
		if (consultControls) {
			for (int b=controls.size()-1; b>=0; b--) {
				VisualComponentControls vcc = controls.get(b);
				if (vcc.contains(null,p)) {
					return null;
				}
			}
		}
		
		if (getMode() == MARQUEE_MODE) {
			Object[] obj = getSelectionModel().getLeafObjects();
			for (int a=0; a<obj.length; a++) {
				if (obj[a] instanceof VisualMember) { //should be
					if (((VisualMember)obj[a]).contains(p,ignoreVisibility)) {
						return (VisualMember)obj[a];
					}
				}
			}
		}
		
		if (canvas == null) {
			return null;
		}
		
		// With canvasOnly false, the search covers every component of the document page holding
		// the canvas. Otherwise it covers the canvas and its direct children.
		VisualComponent[] components = getVisualComponents(canvasOnly);
		
		//start at the end because it is more likely that the object is higher up
		VisualComponent returnValue = getComponentAtPoint(components,p,time,
			ignoreSelectedObjects,useRectangularBounds,consultControls,searchInside
		);
		if (returnValue != null) {
			return returnValue;
		}
		
		// The canvas is the fallback hit when no component claimed the point.
		if (canvas.contains(p)) {
			return canvas;
		}
		
		return null;
	}

	/**
	 * Components are searched from the last to the first, so the one painted on top is found
	 * first. A control that claims a component at the point returns that component at once, before
	 * any geometric test.
	 */
	private VisualComponent getComponentAtPoint(VisualComponent[] components, 
	Point2D p, float time, boolean ignoreSelectedObjects, 
	boolean useRectangularBounds, boolean consultControls, boolean searchInside) {
		for (int a=components.length-1; a>=0; a--) {
			VisualComponent c = components[a];
			
			boolean b2 = true;
			if (ignoreSelectedObjects && c.isSelected()) {
				b2 = false;
			}
			if (isVisualComponentSelectable(c) && b2) {
				for (int b=controls.size()-1; b>=0; b--) {
					if (controls.get(b).contains(c,p)) {
						return c;
					}
				}
				Point2D myPoint = p;
				
				// For a member with an enabled animation at a time above zero, the point is mapped
				// through the inverse of the animation transform at that time, so the test matches
				// where the member is drawn. For a click-triggered sequence, time is measured from
				// the stored last start: time 5 with a last start of 3 gives 2, and with no start
				// stored the time is 0.
				if (time > 0 && c instanceof VisualMember 
				&& ((VisualMember)c).isObjectAnimationSupported()) {
					try {
						VisualMember m = (VisualMember)c;
						ObjectAnimationSequence seq = m.getObjectAnimationSequence();
						if (seq != null && seq.isEnabled()) {
							float adjustedTime = time;
							
							if (seq.isTriggeredByClick()) {
								Float lastStart = (Float)m.getTransientValue("VCP.lastObjectAnimationStart");
								if (lastStart == null) {
									adjustedTime = 0;
								} else {
									adjustedTime -= lastStart;
								}
							}
		
							AffineTransform transform = seq.getTransformForTime(
								c,adjustedTime,m.getCanvas().getDuration()).createInverse();
							
							myPoint = transform.transform(p,null);
						}
						
					} catch (NoninvertibleTransformException e) {
					}
				}
				
				// && binds tighter than ||, so the shape is tested exactly when
				// useRectangularBounds is false and the bounding box exactly when it is true.
				if (!useRectangularBounds && c.contains(myPoint)
				|| useRectangularBounds && c.getBounds().contains(myPoint)) {
					
					boolean skip = false;
					if (c instanceof VisualCanvas) {
						VisualCanvas canvas = (VisualCanvas)c;
						if (!canvas.isFillActive() && !canvas.isBackgroundFillActive()) {
							//a canvas whose fill is not active is ignored here
							skip = true;
						}
					}
					
					// With searchInside set, the children are searched with the mapped point and
					// the deepest hit wins. Otherwise, or when no child is hit, the container
					// itself is returned.
					if (!skip) {
						if (searchInside) {
							VisualComponent[] newComponents = new VisualComponent[c.getChildCount()];
							for (int b=0; b<newComponents.length; b++) {
								newComponents[b] = (VisualComponent)c.getChildAt(b);
							}
							VisualComponent returnValue = getComponentAtPoint(newComponents,
								myPoint,time,ignoreSelectedObjects,useRectangularBounds,
								consultControls,searchInside
							);
							if (returnValue != null) {
								return returnValue;
							}
						}
						return c;
					}
				}
			}
		}
		return null;
	}
	
	public boolean isIgnoringVisibility() {
		return ignoreVisibility;
	}
	
	/**
	 * Passed to the members' contains test during marquee-mode hit testing.
	 */
	boolean ignoreVisibility = false;
	
	/**
	 * The editor given to the constructor. It is the only source of the selection model and the
	 * action manager used by this panel.
	 */
	DocumentEditor docEditor;
	
	public void setIgnoreVisibility(boolean b) {
		ignoreVisibility = b;
	}
	
	/**
	 * Scalable components get handles. updateObjectBoundsOnRuler uses this test to decide which
	 * selected objects the ruler highlights.
	 */
	public boolean isDrawingHandles(VisualComponent c) {
		return c.isScalable();
	}

	public boolean isVisualComponentSelectable(VisualComponent c) {
		return true;
	}

	/**
	 * Moves the selection one screen pixel in the given direction, converted to document units by
	 * dividing by the renderer scale. At zoom 0.5 the step is 2 units. At zoom 4 it would be 0.25,
	 * which the half-unit floor below raises to 0.5. Any direction other than NORTH, SOUTH, EAST
	 * or WEST throws.
	 */
	public void nudge(int dir, Long eventKey) {
		if (canvas == null) {
			return;
		}
		AffineTransform rendererTransform = getRendererTransform();
		Action translateAction = null;
		float scaleX = 0,scaleY = 0;
		
		float rx = (float)rendererTransform.getScaleX();
		float ry = (float)rendererTransform.getScaleY();
		
		if (dir == SwingConstants.NORTH) {
			scaleY = -(1/ry);
		} else if (dir == SwingConstants.SOUTH) {
			scaleY = (1/ry);
		} else if (dir == SwingConstants.WEST) {
			scaleX = -(1/rx);
		} else if (dir == SwingConstants.EAST) {
			scaleX = (1/rx);
		} else {
			throw new IllegalArgumentException("The nudge argument should be one of "
				+ "the SwingConstants fields: NORTH, SOUTH, EAST, WEST.");
		}
		
		//nudge by at least half a unit
		if (scaleX < 0 && scaleX > -0.5) {
			scaleX = -0.5f;
		}
		if (scaleX > 0 && scaleX < 0.5) {
			scaleX = 0.5f;
		}
		if (scaleY < 0 && scaleY > -0.5) {
			scaleY = -0.5f;
		}
		if (scaleY > 0 && scaleY < 0.5) {
			scaleY = 0.5f;
		}
		
		DocumentNode[] obj = docEditor.getSelectionModel().getSelection();
		
		// On a canvas that constrains its children, the step is shortened so the selection's
		// bounds stay inside 0 to the canvas width and height. For example, bounds at x = 0.3 with
		// a step of -0.5 get a step of -0.3, which puts the left edge at exactly 0.
		if (canvas.isConstrainingChildren()) {			
			DocumentEditor docEditor = getDocumentEditor();
			if (obj == null) {
				obj = DocumentNodeUtils.filterRootObjects(docEditor.getSelectionModel().getSelection());
			}
			if (obj == null || obj.length == 0 || obj[0] == null) {
				return;
			}
			
			Rectangle2D r = MiscAWT.getBounds(obj);
			
			if (r == null) {
				return;
			}
			
			if (r.getX()+scaleX < 0) {
				scaleX = (float)(-r.getX());
			} else if (r.getX()+r.getWidth()+scaleX > canvas.getWidth()) {
				scaleX = (float)(canvas.getWidth()-r.getX()-r.getWidth());
			}
			if (r.getY()+scaleY < 0) {
				scaleY = (float)(-r.getY());
			} else if (r.getY()+r.getHeight()+scaleY > canvas.getHeight()) {
				scaleY = (float)(canvas.getHeight()-r.getY()-r.getHeight());
			}
		}
		
		// Controls get the first chance to translate, with an event key of 0. If none takes it, a
		// TranslateAction is built over the selected VisualMembers that are neither locked nor
		// cloneable, using the caller's event key and buffered locally. Any exception from
		// building or performing the action is ignored.
		if (!translate(scaleX,scaleY,new Long(0))) {
			try {
				Iterable<VisualMember> nudgeable = 
					Iterables.filter(Arrays.asList(obj),VisualMember.class);
				nudgeable = Iterables.filter(nudgeable, new Predicate<VisualMember>() {
					public boolean apply(VisualMember m) {
						return !m.isLocked() && !m.isCloneable();
					}
				});
				DocumentNode[] toNudge = Iterables.toArray(nudgeable,DocumentNode.class);
				
				if (toNudge.length > 0) {
					translateAction = new TranslateAction(
						docEditor.getActionManager().newActionContext(),toNudge,scaleX,scaleY,eventKey
					);
					translateAction.setBufferedLocally(true);
					docEditor.getActionManager().perform(translateAction);
				}
			} catch (Exception e) {
			}
		}
	}
	
	public boolean isDraggingOffscreenEnabled() {
		return false;
	}
	
	public boolean isTranslatable(VisualMember visualMember) {
		return true;
	}

	public boolean isPlaying() {
		return mode == PLAYBACK_MODE;
	}

	
	/**
	 * Walks the owner chain from this panel's window. A FullScreenWindow resolves to its host
	 * frame, so a full screen panel still finds the application frame that opened it. The method
	 * returns null when the chain has no ApplicationFrame.
	 */
	public ApplicationFrame<?> getApplicationFrame() {
		for (Window w = SwingUtilities.getWindowAncestor(this); w != null; w = w.getOwner()) {
			if (w instanceof ApplicationFrame) {
				return (ApplicationFrame<?>)w;
			} else if (w instanceof FullScreenWindow) {
				JFrame host = ((FullScreenWindow)w).getHost();
				if (host instanceof ApplicationFrame) {
					return (ApplicationFrame<?>)host;
				}
			}
		}
		
		return null;
	}
	
	@Override
	public ActionManager getActionManager() {
		return docEditor.getActionManager();
	}
	
	/**
	 * The selection is repainted both before and after the controls change. Repaint bounds include
	 * the bounds contributed by the controls, so the first repaint covers the old handles and the
	 * second covers the new ones.
	 */
	public void setShowNodeHandles(boolean b) {
		SelectionModel selectionModel = getSelectionModel();
		getRepaintable().repaint(selectionModel.getSelection());
		VisualComponentControls[] c = getVisualComponentControls();
		for (int a=0; a<c.length; a++) {
			if (c[a] instanceof VisualShapeControls) {
				((VisualShapeControls)c[a]).setActive(b);
			}
		}
		getRepaintable().repaint(selectionModel.getSelection());
	}
	
	public void setShowPaintHandles(boolean b) {
		boolean needToRepaint = false;
		VisualComponentControls[] c = getVisualComponentControls();
		for (int a=0; a<c.length; a++) {
			if (c[a] instanceof VisualPaintControls) {
				VisualPaintControls vpc = (VisualPaintControls)c[a];
				vpc.setActive(b);
				if (vpc.isActive() != b) {
					needToRepaint = true;
				}
			}
		}

		if (needToRepaint) {
			getRepaintable().repaint(getSelectionModel().getSelection());
		}
	}
	
	/**
	 * Uses the same before-and-after repaint as setShowNodeHandles, so the transform handle area
	 * is redrawn in both states.
	 */
	public void setShowTransformHandles(boolean b) {
		SelectionModel selectionModel = getSelectionModel();
		getRepaintable().repaint(selectionModel.getSelection());
		VisualComponentControls[] c = getVisualComponentControls();
		for (int a=0; a<c.length; a++) {
			if (c[a] instanceof VisualTransformControls) {
				((VisualTransformControls)c[a]).setActive(b);
			}
		}
		getRepaintable().repaint(selectionModel.getSelection());
	}
	
	/**
	 * Registered on the "mode" property in the constructor and remembers the previous mode itself.
	 * When the panel leaves freehand or polygon mode while the canvas's last child is an
	 * unfinished shape, that shape is either reverted or finished. Entering either drawing mode
	 * clears the selection.
	 */
	PropertyChangeListener modeChangeListener = new PropertyChangeListener() {
		WorkspaceMode oldMode = DEFAULT_MODE;
		
		public void propertyChange(PropertyChangeEvent evt) {
			WorkspaceMode mode = (WorkspaceMode)evt.getNewValue();
			if ((oldMode == FREEHAND_MODE || oldMode == POLYGON_MODE)
			&& getCanvas() != null && getCanvas().getChildCount() > 0) {
				VisualCanvas canvas = getCanvas();
				VisualMember m = (VisualMember)canvas.getChildAt(canvas.getChildCount()-1); //the shape that is still being drawn
				if (m instanceof VisualShape && !((VisualShape)m).isFinished()) {
					VisualShape c = (VisualShape)m;
					// A shape with exactly two vectorizer points is removed by popping and undoing
					// the last action. The panel's current AbstractAction is then cleared.
					if (c.getVectorizer().getPoints().length == 2) {
						try {
							Action a = docEditor.getActionManager().popSelfAction();
							a.undoAction(docEditor.getActionManager().getActionContext(), new TaskDescription());
							action = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Any other unfinished shape is finished and repainted. If finishMember
						// finds no segments, the shape is removed from its parent instead.
						try {
							finishMember(m,true);
							getRepaintable().repaint(new Object[] {m});
						} catch (EmptyShapeException e) {
							System.err.println("The mode was switched before a shape "
								+ "had the chance to finish.  The shape was removed.");
							((VisualShape)m).removeFromParent();
						}
					}
				} 
			}
			if (mode == FREEHAND_MODE || mode == POLYGON_MODE) {
				docEditor.getSelectionModel().setSelection(new DocumentNode[0]);
			}
			oldMode = mode;
		}
	};
	
	/**
	 * Shape template set by setShape or setShapeMode and returned by getShape.
	 */
	VisualShape draggingObject;
	/**
	 * Returns the shape being drawn by the listener for the current mode, unlocked first. It
	 * returns null in other modes, when no shape is in progress, or when the VisualShape is
	 * already finished.
	 */
	public VisualMember getModeShape() {
		VisualMember shape = null;
		if (getMode() == FREEHAND_MODE) {
			shape = freehandListener.getNewShape();
		} else if (getMode() == POLYGON_MODE) {
			shape = polygonListener.getNewShape();
		} else if (getMode() == SHAPE_MODE) {
			shape = shapeListener.getNewShape();
		}
		
		if (shape != null && (!(shape instanceof VisualShape) || !((VisualShape)shape).isFinished())) {
			shape.setLocked(false);
			return shape;
		}
		return null;
	}
	public VisualShape getShape() {
		if (draggingObject != null) {
			draggingObject.setLocked(false);
		}
		return draggingObject;
	}
	
	/**
	 * m must not be null, since it is unlocked and trimmed right after it is stored. Listeners get
	 * "shape change" with the old and new template.
	 */
	public void setShape(VisualShape m) {
		VisualShape oldmember = this.draggingObject;
		this.draggingObject = m;
		this.draggingObject.setLocked(false);
		this.draggingObject.trimProperties();
		firePropertyListeners("shape change",oldmember,this.draggingObject);
	}
	/**
	 * Like setShape, but switches to SHAPE_MODE before firing "shape change", so listeners already
	 * see the new mode.
	 */
	public void setShapeMode(VisualShape m) {
		VisualMember oldmember = this.draggingObject;
		this.draggingObject = m;
		this.draggingObject.setLocked(false);
		this.draggingObject.trimProperties();
		setMode(SHAPE_MODE);
		firePropertyListeners("shape change",oldmember,this.draggingObject);
	}
	
	/**
	 * Rebuilds a VisualShape from its vectorizer, then requires at least one segment. Path 0's
	 * closed flag is read before setShape and restored afterwards. A path with n points adds n - 1
	 * segments, so paths of 1 and 3 points give 0 + 2 = 2. Members that are not VisualShapes are
	 * left unchanged.
	 */
	public void finishMember(VisualMember c, boolean markAsFinished) throws EmptyShapeException {
		if (c instanceof VisualShape) {
			VisualShape s = (VisualShape)c;
			int segCount = 0;
			if (s.getVectorizer() != null) {
				boolean wasClosed = s.isPathClosed(0);
				s.setShape(s.getVectorizer().getShape(),false);
				if (wasClosed) {
					s.setPathClosed(0,true);
				}
			}
			for (int a=0; a<s.getPathCount(); a++) {
				for (int b=0; b<s.getPointCount(a); b++) {
					if (b > 0) {
						segCount++;
					}
				}
			}
	
			if (segCount < 1) {
				throw new EmptyShapeException();
			}
	
			if (markAsFinished) {
				s.finish(true);
			}
		}
	}
	
	/**
	 * Read only in the constructor, so changing it affects only panels built afterwards.
	 */
	public static boolean ADD_MARQUEE_LISTENER = true;
	
	MarqueeListener marqueeListener;
	VisualPreviewControls previewControls;
	EyedropperListener eyedropperListener;
	VisualCropControls cropListener;
	public VisualPanAndZoomControls panAndZoomListener;
	
	protected NormalVCPListener normalVCPListener; 
	protected FreehandListener freehandListener;
	protected PolygonListener polygonListener;
	protected ShapeListener shapeListener;
	protected LineListener lineListener;

	/**
	 * cacheDirty means the layer contents may differ from what was rendered. cacheCompletelyDirty
	 * forces a full re-render. Canvas and ruler property changes, resizes and some actions set
	 * both, and foreground painting with layer caching clears both after preparing the layers.
	 */
	private boolean cacheDirty = false;
	private boolean cacheCompletelyDirty = true;
	/**
	 * Layer 0 holds the objects painted below the uncached selection and layer 1 the objects
	 * painted above it.
	 */
	CachedLayer[] cachedLayers = new CachedLayer[] {
		new CachedLayer(), new CachedLayer()
	};

	/**
	 * One cached rendering layer. Its image is kept as a client property on the window's content
	 * pane rather than in this object, and renderedIDs records which component IDs the image
	 * currently shows, in paint order.
	 */
	class CachedLayer {
		JFrame frame;
		VisualCanvas renderedCanvas;
		long[] renderedIDs = new long[0];
		private Rectangle2D lastRect;
		boolean wasCanvasFillActive = false;

		/**
		 * Decides how much of the layer to re-render. A new canvas or a change in its fill forces
		 * a full render. Otherwise the current IDs are compared with renderedIDs, and any
		 * component that is still dirty forces a full render. Pure additions on top and pure
		 * removals get cheaper partial renders.
		 */
		public void prep(Object[] obj, float tick) {
			Object lastCanvas = ((JComponent)getFrame().getContentPane()).
				getClientProperty("vcp.cachedLayers.canvas");
			if (lastCanvas != canvas || wasCanvasFillActive != canvas.isFillActive()) {
				cacheCompletelyDirty = true;
				cacheDirty = true;
			}
			wasCanvasFillActive = canvas.isFillActive();
			((JComponent)getFrame().getContentPane()).putClientProperty(
				"vcp.cachedLayers.canvas",canvas);
			long[] ids = new long[obj.length];
			for (int a=0; a<obj.length; a++) {
				ids[a] = ((VisualComponent)obj[a]).getID();
			}

			if (cacheDirty || cacheCompletelyDirty) { //it has been dirtied by something else
				//do nothing!
			} else {
				if (ids.length != renderedIDs.length) {
					cacheDirty = true;
				} else { //same count
					for (int a=0; a<ids.length; a++) {
						Object t = canvas.getDocument().getObjectByID(ids[a]);
						if (t instanceof VisualComponent && ((VisualComponent)t).isDirty()) {
							cacheCompletelyDirty = true;
						}
						if (ids[a] != renderedIDs[a]) {
							cacheDirty = true;
						}
					}
				}
			}

			if (!cacheDirty && !cacheCompletelyDirty) {
				//nothing has changed!
				return;
			}

			boolean rendered = false;

			// If the old IDs are an unchanged prefix of the new ones, only the added objects are
			// drawn on top of the image. For example, rendered [1, 2] and now [1, 2, 5, 6] draws 5
			// and 6 only, in ABOVE mode without clearing.
			if (renderedIDs.length < ids.length && !cacheCompletelyDirty) {
				//check to see if the difference between the
				//new and old arrays are due solely to the addition
				//of new VisualComponents
				boolean lowerMatch = true;
				for (int a=0; a<renderedIDs.length; a++) {
					if (renderedIDs[a] != ids[a]) {
						lowerMatch = false;
					}
				}
				if (lowerMatch) {
					render(obj,tick,renderedIDs.length,ids.length-renderedIDs.length,ABOVE,null);
					rendered = true;
				}
			} else if (renderedIDs.length > ids.length && !cacheCompletelyDirty) {
				//check to see if the difference in the new and old arrays
				//can be solely attributed to the removal of some VisualComponents
				//if so, we will re-paint the regions surrounding them
				VisualComponent[] unloved = new VisualComponent[renderedIDs.length-ids.length];
				int ctr = 0;
				boolean dontPaint = false;
				for (int a=0; a<renderedIDs.length; a++) {
					long z = renderedIDs[a];
					boolean match = false;
					for (int b=0; b<ids.length; b++) {
						if (ids[b] == z) {
							match = true;
						}
					}
					if (!match) {
						VisualComponent vc = (VisualComponent)
							canvas.getDocument().getObjectByID(renderedIDs[a]);
						if (vc != null) {
							unloved[ctr++] = vc;
						} else {
							dontPaint = true;
						}
					}
				}
				if (!dontPaint) { //all of the old objects had perfectly fine entries!
					Rectangle2D dirty = MiscAWT.getBounds(unloved,null,false);
					if (dirty != null) {
						if (lastRect != null) {
							Rectangle2D.union(dirty,lastRect,dirty);
						}
						render(obj,tick,0,ids.length,REPLACE,dirty);
						rendered = true;
					}
				}
			}

			if (!rendered) {
				render(obj,tick,0,ids.length,REPLACE,null);				
			}

			// Recorded after every render, so the next prep compares against what the image now
			// shows.
			renderedIDs = ids;
		}

		/**
		 * REPLACE clears the image before painting, and ABOVE paints over what is already there.
		 */
		final int REPLACE = 0;
		final int ABOVE = 1;
		AffineTransform identity = new AffineTransform();
		/**
		 * Used to fill the clipped area of the lower layer before the canvas background is drawn.
		 */
		Color bkgnd = UIManager.getColor("Panel.background");

		/**
		 * Paints obj[offset] to obj[offset + len - 1] into the shared image. lastRect records the
		 * bounds of the whole object list, so a later removal can redraw the area they covered.
		 */
		private void render(Object[] obj, float tick, int offset, int len, int mode, Rectangle2D clipping) {
			lastRect = MiscAWT.getBounds(obj,null,false);
			AffineTransform transform = calculateTransform();
			BufferedImage bi = getImage();

			Graphics2D g = bi.createGraphics();
			RenderingHints hints = g.getRenderingHints();
			hints.putAll(VisualComponent.getRenderingHints(true));
			hints.put(VisualComponent.KEY_INCLUDE_CONTROLS,
				VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
			g.setRenderingHints(hints);
			if (getMode() == PLAYBACK_MODE) {
				g.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE,
					VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
			}

			// Drawing with the Clear composite sets every pixel of the image to fully transparent.
			if (mode == REPLACE) {
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0,0,bi.getWidth(),bi.getHeight());
			}

			// The clipping rectangle is in document coordinates. It is applied through the
			// document transform and then read back as integer device bounds, so the clip stays
			// correct after the transform is reset.
			if (clipping != null) {
				g.setTransform(transform);
				g.clip(clipping);
				g.setTransform(identity);
				Rectangle r = g.getClipBounds();
				g.setClip(r.x,r.y,r.width,r.height);
			}

			g.setComposite(AlphaComposite.SrcOver);
			Rectangle b = new Rectangle(0,0,bi.getWidth(),bi.getHeight());
			// Only the lower layer in REPLACE mode, and only with a clip present, gets the panel
			// color, the drop shadow and the canvas background, so the upper layer stays
			// transparent where nothing is drawn.
			if (this == cachedLayers[0] && mode==REPLACE && g.getClip() != null) {
				g.setPaint(bkgnd);
				Rectangle c = g.getClip().getBounds();
				g.fillRect(c.x,c.y,c.width,c.height);
				g.setTransform(transform);
				paintBackground(g, canvas, identity, transform);
			}
			g.setTransform(transform);
			
			if (clippingCanvas) {
				Rectangle canvasBounds = canvas.getRectangle();
				g.clip(canvasBounds);
			}
			
			try {
				g.setComposite(AlphaComposite.SrcOver);
				for (int a=offset; a<offset+len; a++) {
					if (obj[a] instanceof VisualComponent) {
						VisualComponent vc = (VisualComponent)obj[a];
						// A component's indicated flag is set again after painting if it was on
						// before.
						boolean wasIndicated = vc.isIndicated();
						paintVisualComponent(vc,tick,g,identity,transform,b);
						if (wasIndicated) {
							vc.setIndicated(true);
						}
					}
				}
			} catch (Exception e) {
				ErrorManager.println(e);
				throw new RuntimeException(e.getLocalizedMessage());
			}
			g.dispose();
		}

		/**
		 * Looked up once and then kept. The window ancestor must be a JFrame, because it is cast
		 * here.
		 */
		private JFrame getFrame() {
			if (frame == null) {
				frame = (JFrame)SwingUtilities.getWindowAncestor(VisualCanvasPanel.this);
			}
			return frame;
		}

		/**
		 * Reuses the stored image unless it is missing, smaller than the content panel, or much
		 * larger: 60% of its area above the panel's area. For example, a 500x400 panel (200000)
		 * with an 800x600 image (0.6 x 480000 = 288000) gets a new image. A new image starts
		 * blank, so the cache is marked completely dirty.
		 */
		public BufferedImage getImage() {
			BufferedImage bi = (BufferedImage)((JComponent)getFrame().getContentPane()).getClientProperty(getKey());
			if (bi == null) {
				cacheCompletelyDirty = true;
				bi = ImageUtilities.checkoutImage(contents.getWidth(),contents.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
				setBufferedImage(bi);
			} else {
				int w = bi.getWidth();
				int h = bi.getHeight();
				if (w < contents.getWidth() || h < contents.getHeight()
				|| 0.6 * w * h > contents.getWidth() * contents.getHeight()) {
					cacheCompletelyDirty = true;
					bi = ImageUtilities.checkoutImage(contents.getWidth(),contents.getHeight(),
						BufferedImage.TYPE_INT_ARGB);
					setBufferedImage(bi);
				}
			}
			return bi;
		}

		/**
		 * The image being replaced is checked back into the ImageUtilities pool before the new one
		 * is stored. Storing the image that is already there does nothing.
		 */
		public void setBufferedImage(BufferedImage bi) {
			String key = getKey();
			BufferedImage i = (BufferedImage)((JComponent)getFrame().getContentPane()).getClientProperty(key);
			if (i == bi) {
				return;
			}
			if (i != null) {
				ImageUtilities.checkinImage(i);
			}
			((JComponent)getFrame().getContentPane()).putClientProperty(key,bi);
		}

		/**
		 * The key depends on which slot of cachedLayers holds this object. A layer outside the
		 * array has no key and throws.
		 */
		public String getKey() {
			if (this == cachedLayers[0]) {
				return "vcp.cachedLayer.0";
			} else if (this == cachedLayers[1]) {
				return "vcp.cachedLayer.1";
			} else {
				throw new RuntimeException("Unrecognized cached layer.");
			}
		}
	}

	/**
	 * Cursors with their hotspot points. The constructor maps them to the drawing and eyedropper
	 * modes in cursorTable.
	 */
	public static final Cursor penCursor = createCursor("resources/pen.gif", new Point(7,0), "Pen");
	public static final Cursor pencilCursor = createCursor("resources/pencilLight.gif", new Point(4,15), "Pencil");
	public static final Cursor eyedropperCursor = createCursor("resources/eyedropper.gif", new Point(3,13), "Eyedropper");
	public static final Cursor crossHairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	
	/**
	 * On every window-list change, scans windows from the end of the array and stops at the first
	 * window holding showing panels. The canvases of those panels are uncached, and the canvas of
	 * every other live panel is cached. Dead weak references are pruned during the scan.
	 */
	static ChangeListener windowLayeringChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			Window[] windows = WindowList.getWindows(true,false);
			// Synchronized on the same list the constructor appends to, so registration and
			// pruning do not overlap.
			synchronized (vcpReferences) {
				Vector<VisualCanvasPanel> foremostVCPs = new Vector<VisualCanvasPanel>();
				for (int a=windows.length-1; a>=0 && foremostVCPs.size()==0; a--) {
					Iterator<WeakReference<VisualCanvasPanel>> iterator = vcpReferences.iterator();
					while (iterator.hasNext()) {
						WeakReference<VisualCanvasPanel> ref = iterator.next();
						VisualCanvasPanel vcp = ref.get();
						if (vcp == null) {
							iterator.remove();
							continue;
						}
						if (vcp.isShowing() && SwingUtilities.isDescendingFrom(vcp,windows[a])) {
							foremostVCPs.add(vcp);
						}
					}
				}
				Vector<VisualCanvas> canvasesToKeepUncached = new Vector<VisualCanvas>();
				for (int a=0; a<foremostVCPs.size(); a++) {
					VisualCanvasPanel vcp = foremostVCPs.get(a);
					VisualCanvas canvas =vcp.getCanvas();
					if (canvas != null && !canvasesToKeepUncached.contains(canvas)) {
						canvasesToKeepUncached.add(canvas);
						canvas.uncache();
					}
				}
				Iterator<WeakReference<VisualCanvasPanel>> iterator = vcpReferences.iterator();
				while (iterator.hasNext()) {
					WeakReference<VisualCanvasPanel> ref = iterator.next();
					VisualCanvasPanel vcp = ref.get();
					if (vcp != null) {
						VisualCanvas canvas = vcp.getCanvas();
						if (canvas != null && !canvasesToKeepUncached.contains(canvas)) {
							canvas.cache();
						}
					}
				}
			}
		}
	};
	/**
	 * Weak references keep this static list from holding panels in memory after they are
	 * discarded.
	 */
	private static Vector<WeakReference<VisualCanvasPanel>> vcpReferences =
		new Vector<WeakReference<VisualCanvasPanel>>();
	
	static {
		WindowList.addChangeListener(windowLayeringChangeListener);
	}
	
	/**
	 * The ruler listener is registered through a WeaklyReferencedListener, and the final field
	 * updateRulerBoundsListener holds it strongly, so the listener lives exactly as long as the
	 * panel.
	 */
	public VisualCanvasPanel(DocumentEditor editor) {
		docEditor = editor;
		updateRulerBoundsListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateObjectBoundsOnRuler();
			}
		};
		docEditor.getSelectionModel().addChangeListener(new WeaklyReferencedListener(updateRulerBoundsListener));
		// A change to the canvas, any ruler setting, the center or the zoom invalidates the whole
		// paint cache and repaints the content panel.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String s = e.getPropertyName();
				if (s.equals(VISUAL_CANVAS_PROPERTY) || s.equals("horizontal ruler visible property")
				|| s.equals("vertical ruler visible property") || s.equals("ruler resolution")
				|| s.equals("ruler units property") || s.equals("rulers visible property")
				|| s.equals("center") || s.equals("zoom")) {
					cacheDirty = true;
					cacheCompletelyDirty = true;
					getContentPanel().repaint();
				}
			}
		});
		// For each node lock in a locking message, the node is resolved in the shown canvas's
		// document, or in the editor's root document when no canvas is set. The panel repaints if
		// that node is selected, so lock indicators update.
		editor.getActionManager().addLockingListener(new CollaborationGroup.LockingListener() {
			public void onLockingMessage(CollaborationGroup.LockingMessage lockingMessage) {
				Lock[] locks = lockingMessage.getLocks();
				for (DocumentNodeLock lock : Iterables.filter(Arrays.asList(locks), DocumentNodeLock.class)) {
					VisualCanvas canvas = getCanvas();
					DomDocument doc = null;
					if (canvas == null) {
						doc = docEditor.getDocument().getRoot().getDocument();
					} else {
						doc = canvas.getDocument();
					}
					DocumentNode lockedNode = doc.getObjectByID(lock.getID());
					SelectionModel selectionModel = getSelectionModel();
					if (selectionModel.contains(lockedNode)) {
						repaint();
					}
				}
			}
		});
		editor.getActionManager().addActionListener(new ActionManagerListener() {
			// Compares two arrays as sets by identity: same length, and every element of the first
			// found in the second. Duplicates affect the result, so [a, a] and [a, b] compare
			// equal.
			private boolean equals(Object[] obj1, Object[] obj2) {
				if (obj1.length != obj2.length) {
					return false;
				}
				for (int a=0; a<obj1.length; a++) {
					Object t = obj1[a];
					boolean hit = false;
					for (int b=0; b<obj2.length; b++) {
						if (t == obj2[b]) {
							hit = true;
						}
					}
					if (!hit) {
						return false;
					}
				}
				return true;
			}
			
			// Skipped during freehand and polygon drawing. For other modes, any action updates the
			// ruler highlight. A finished or undone action, other than a text box keystroke,
			// invalidates the whole cache and repaints when the selection it restores differs from
			// the objects it changed.
			public void actionPerformed(ActionManagerEvent e) {
				if (getMode() != FREEHAND_MODE && getMode() != POLYGON_MODE) {
					ActionManager actionManager = getActionManager();
					if (actionManager == null) {
						return;
					}
					Object src = e.getSourceAction();
					updateObjectBoundsOnRuler();
					if (src instanceof Action && !(src instanceof VisualTextBoxKeyAction)) {
						Action a = (Action)src;
						Object[] k1 = null;
						Object[] k2 = null;
						if (a.getState() == Action.ActionState.STATE_FINISHED) {
							k1 = a.getSelectionAfterAction(actionManager.getActionContext());
							k2 = a.getChangedObjects(e.getContext(), false);
						} else if (a.getState() == Action.ActionState.STATE_UNDONE) {
							k1 = a.getSelectionBeforeAction(actionManager.getActionContext());
							k2 = a.getChangedObjects(e.getContext(), false);
						}
						if (k1 != null && k2 != null && !equals(k1,k2)) {
							cacheCompletelyDirty = true;
							cacheDirty = true;
							repaint();
						}
					}
					// The first changed node of a SetUnitsAction is taken to be the canvas, and
					// the rulers switch to its new units.
					if (src instanceof SetUnitsAction) {
						SetUnitsAction action = (SetUnitsAction)src;
						DocumentNode[] changedNodes = action.getChangedObjects(e.getContext());
						UnitConversion.Unit newUnits = ((VisualCanvas)changedNodes[0]).getUnits();
						setRulerUnits(newUnits);
					}
				}
			}
		});
		contents = getContentPanel();
		// A resize changes the size of the cache images, so both cache flags are set and the panel
		// repaints.
		contents.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				cacheDirty = true;
				cacheCompletelyDirty = true;
				contents.repaint();
			}
		});
		// Runs the spelling check again for every text box on a newly shown canvas.
		contents.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals(VISUAL_CANVAS_PROPERTY)) {
					checkCanvasSpelling();
				}
			}
		});
		cursorTable.put(FREEHAND_MODE, pencilCursor);
		cursorTable.put(POLYGON_MODE, penCursor);
		cursorTable.put(SHAPE_MODE, crossHairCursor);
		cursorTable.put(LINE_MODE, crossHairCursor);
		cursorTable.put(EYEDROPPER_MODE, eyedropperCursor);
		// The popup trigger is checked on both press and release because Swing platforms differ on
		// which of the two reports it.
		contents.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
		// One NormalVCPListener serves the default, playback and drawing modes. Marquee, cropping
		// and pan-and-zoom each get their own listener.
		normalVCPListener = new NormalVCPListener(this);
		WorkspaceMode[] modes = {DEFAULT_MODE, PLAYBACK_MODE, FREEHAND_MODE, POLYGON_MODE, LINE_MODE,
			SHAPE_MODE};
		for (WorkspaceMode m : modes) {
			addMouseListener(normalVCPListener, m);
			addMouseMotionListener(normalVCPListener, m);
			addKeyListener(normalVCPListener, m);
		}
		previewControls = new VisualPreviewControls(this);
		eyedropperListener = new EyedropperListener(this);
		if (ADD_MARQUEE_LISTENER) {
			marqueeListener = new PixieMarqueeListener(this, normalVCPListener);
			addMouseListener(marqueeListener, MARQUEE_MODE);
			addMouseMotionListener(marqueeListener, MARQUEE_MODE);
			addKeyListener(marqueeListener, MARQUEE_MODE);
		}
		cropListener = new VisualCropControls(this);
		addMouseListener(cropListener, CROPPING_MODE);
		addMouseMotionListener(cropListener, CROPPING_MODE);
		addKeyListener(cropListener, CROPPING_MODE);
		panAndZoomListener = new VisualPanAndZoomControls(this);
		addMouseListener(panAndZoomListener, PAN_AND_ZOOM_MODE);
		addMouseMotionListener(panAndZoomListener, PAN_AND_ZOOM_MODE);
		addKeyListener(panAndZoomListener, PAN_AND_ZOOM_MODE);
		setCanAcceptFocus(true);
		// These three controls are added before the list listener below is registered, so their
		// additions do not fire VISUAL_COMPONENT_CONTROLS_KEY. Every later add or removal does.
		controls.add(previewControls);
		controls.add(new VisualCollaborationControls(this, docEditor));
		controls.add(new VisualCloneableControls(this, docEditor));
		controls.addSynchronizedListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				firePropertyListeners(VISUAL_COMPONENT_CONTROLS_KEY, controls, controls);
			}
			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}
			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}
		}, false);
		controls.add(new VisualBubbleControls(this, docEditor));
		controls.add(new VisualScrollPaneControls(this, docEditor));
		controls.add(new VisualPathControls(this));
		controls.add(new VisualShapeControls(this, docEditor));
		controls.add(new VisualTextControls(this, docEditor));
		controls.add(new VisualInputMethodControls(this, docEditor));
		controls.add(new VisualTransformControls(this, docEditor, true));
		controls.add(new VisualPaintControls(this, docEditor));
		controls.add(new VisualTableControls(this, docEditor));
		// The drawing listeners are also controls, so they take part in hit testing, edit commands
		// and painting bounds like the others.
		freehandListener = new FreehandListener(this, docEditor, FREEHAND_MODE);
		shapeListener = new ShapeListener(docEditor, this);
		lineListener = new LineListener(docEditor, this);
		polygonListener = new PolygonListener(this, docEditor, POLYGON_MODE);
		controls.add(freehandListener);
		controls.add(shapeListener);
		controls.add(lineListener);
		controls.add(polygonListener);
		if (ADD_MARQUEE_LISTENER) {
			controls.add((VisualComponentControls)marqueeListener);
		}
		controls.add(cropListener);
		controls.add(panAndZoomListener);
		addPropertyChangeListener("mode", modeChangeListener);
		// Registers the panel for the window-layering listener, which caches or uncaches its
		// canvas as windows change order.
		synchronized (vcpReferences) {
			vcpReferences.add(new WeakReference<VisualCanvasPanel>(this));
		}
	}
	
	/**
	 * Removes every control whose runtime class is c or a superclass of c. The index advances only
	 * when nothing is removed, because a removal shifts the next control into the current slot.
	 */
	protected void removeVisualComponentControls(Class<?> c) {
		int a = 0;
		while (a < controls.size()) {
			if (controls.get(a).getClass().isAssignableFrom(c)) {
				controls.remove(a);
			} else {
				a++;
			}
		}
	}
	
	/**
	 * Keeps only the selected components that draw handles, moving them to the front of a new
	 * array, and highlights their combined bounds in screen coordinates on the rulers. An empty
	 * result, or bounds that cannot be computed, clears the highlight.
	 */
	public void updateObjectBoundsOnRuler() {
		Object[] obj = docEditor.getSelectionModel().getSelection();
		int ctr = 0;
		for (int a=0; a<obj.length; a++) {
			if (obj[a] instanceof VisualComponent && isDrawingHandles((VisualComponent)obj[a])) {
				ctr++;
			} else {
				obj[a] = null;
			}
		}
		if (obj.length != ctr) {
			Object[] t = new Object[ctr];
			ctr = 0;
			for (int a=0; a<obj.length; a++) {
				if (obj[a] != null) {
					t[ctr++] = obj[a];
				}
			}
			obj = t;
		}
		if (obj.length == 0) {
			setRulerHighlightBounds(null);
		} else {
			Rectangle2D r = MiscAWT.getBounds(obj);
			if (r == null) {
				setRulerHighlightBounds(null);
			} else {
				r = transformToScreen(r);
				setRulerHighlightBounds(r.getBounds());
			}
		}
	}
	
	/**
	 * On a popup trigger, stops mouse tracking in the normal listener, then hit-tests the shown
	 * canvas's own children with controls consulted, at time 0. The event is consumed only if
	 * showContextualMenu reports that it showed a menu.
	 */
	protected void maybeShowPopup(MouseEvent e) {
		if (isPopupTrigger(e)) {
			normalVCPListener.setMouseActive(false, e);
			Point2D p = transformToAbstract(e.getPoint());
			VisualComponent c = getComponentAtPoint(p, true, 0, false, false, true, false);
			if (showContextualMenu(getMode(), c, e)) {
				e.consume();
			}
		}
	}
	
	/**
	 * Checks the canvas of every visible ApplicationFrame's panel.
	 */
	public static void checkCanvasesSpelling() {
		Frame[] f = Frame.getFrames();
		for (int a=0; a<f.length; a++) {
			if (f[a].isVisible() && f[a] instanceof ApplicationFrame) {
				VisualCanvasPanel vcp = ((ApplicationFrame)f[a]).getVisualCanvasPanel();
				if (vcp != null) {
					vcp.checkCanvasSpelling();
				}
			}
		}
	}
	
	public void checkCanvasSpelling() {
		VisualCanvas vc = getCanvas();
		if (vc == null) {
			return;
		}
		for (int i=0; i<vc.getChildCount(); i++) {
			checkSpelling((VisualMember)vc.getChildAt(i));
		}
	}
	
	/**
	 * Descends through groups until it reaches text boxes. A text box is checked and repainted but
	 * not searched further.
	 */
	private void checkSpelling(VisualMember m) {
		if (m instanceof VisualTextBox) {
			((VisualTextBox)m).checkSpelling();
			getRepaintable().repaint(m);
			return;
		}
		for (int a=0; a<m.getChildCount(); a++) {
			checkSpelling((VisualMember)m.getChildAt(a));
		}
	}
	
	/**
	 * Marks the cache completely dirty before the superclass reset, so the next paint rebuilds all
	 * layers.
	 */
	public void clearCache() {
		cacheCompletelyDirty = true;
		reset();
		repaint();
	}
	
	public void repaint(Shape shape, boolean inScreenSpace) {
		repaint(shape, 0, inScreenSpace);
	}
	
	/**
	 * Converts the shape's bounds to screen space if needed and widens them by one pixel plus
	 * padding on the left and top and two plus padding on the right and bottom, so rounded edges
	 * are covered. For example, (10.6, 20.2, 5, 5) with padding 0 repaints (9, 19, 8, 8). An empty
	 * shape repaints nothing.
	 */
	public void repaint(Shape shape, int padding, boolean inScreenSpace) {
		if (shape == null) {
			return;
		}
		Rectangle2D r = null;
		if (shape instanceof Rectangle2D) {
			r = (Rectangle2D)shape;
		} else {
			try {
				r = MiscAWT.getBounds(shape,null,null);
			} catch (EmptyShapeException e) {
				return;
			}
		}
		if (!inScreenSpace) {
			r = transformToScreen((Shape)r).getBounds2D();
		}
		int x = (int)r.getX()-1-padding;
		int y = (int)r.getY()-1-padding;
		int x2 = (int)(r.getX()+r.getWidth()+2)+padding;
		int y2 = (int)(r.getY()+r.getHeight()+2)+padding;
		getContentPanel().repaint(x,y,x2-x,y2-y);
	}
	
	/**
	 * Returns a component's screen bounds, padded by one pixel on each side. A canvas group that
	 * contains the shown canvas maps to that canvas, and a component inside scroll panes maps to
	 * the outermost pane, so the whole pane repaints. Objects that are not components give null.
	 */
	public Rectangle getBounds(Object obj, boolean consultControls) {
		if (obj instanceof VisualCanvasGroup && canvas != null 
		&& ((VisualCanvasGroup)obj).getIndex(canvas) != -1) {
			obj = canvas;
		}
		if (!(obj instanceof VisualComponent)) {
			return null;
		}
		VisualComponent c = (VisualComponent)obj;
		while (c.getParent() instanceof VisualScrollPane) {
			c = (VisualScrollPane)c.getParent();
		}
		Rectangle2D r;
		if (c instanceof VisualCanvas) {
			r = c.getBounds();
		} else {
			r = MiscAWT.getBounds(new Object[] {c});
		}
		AffineTransform in = calculateTransform();
		Rectangle r2 = in.createTransformedShape(r).getBounds();
		r2.x--;
		r2.y--;
		r2.width += 2;
		r2.height += 2;
		Point zero = new Point(1,1);
		// When large-repaint logging is active, the first rectangle that covers the point (1, 1)
		// dumps a stack trace, and a second trace names the control that made it grow that far.
		if (Debugger.Mask.LOG_LARGE_REPAINTS.isActive() && r2.contains(zero)) {
			System.err.println("Always zeroed");
			Thread.dumpStack();
			zero = null;
		}
		// Controls can widen the bounds, for example to cover handles drawn outside the component.
		if (consultControls) {
			for (int a=0; a<controls.size(); a++) {
				Rectangle r3 = controls.get(a).getBounds(c);
				if (r3 != null) {
					r2.add(r3);
				}
				if (Debugger.Mask.LOG_LARGE_REPAINTS.isActive() && zero != null && r2.contains(zero)) {
					System.err.println(controls.get(a) + " zeroed");
					Thread.dumpStack();
					zero = null;
				}
			}
		}
		return r2;
	}
	
	/**
	 * Builds the panel with all of its listeners first, then shows the canvas through the normal
	 * setCanvas path.
	 */
	public VisualCanvasPanel(DocumentEditor editor, VisualCanvas canvas) {
		this(editor);
		setCanvas(canvas);
	}
	
	// Note: this is a "weak" property change listener, in that it only holds
	// a weak reference to the associated VisualCanvasPanel.
	static class ResolutionPropertyChangeListener implements PropertyChangeListener {
		WeakReference<VisualCanvasPanel> ref;
		
		ResolutionPropertyChangeListener(VisualCanvasPanel vcp) {
			ref = new WeakReference<VisualCanvasPanel>(vcp);
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			VisualCanvasPanel vcp = ref.get();
			if (vcp == null) {
				return;
			}
			
			if (e.getPropertyName().equals("resolution")) {
				vcp.setResolution(vcp.canvas.getResolution());
			}
		}
	}
	
	/**
	 * doSetCanvas moves this listener from the previous canvas to the new one, so only the shown
	 * canvas updates the resolution.
	 */
	PropertyChangeListener resolutionPropertyListener = new ResolutionPropertyChangeListener(this);
	
	/**
	 * Follows a hyperlink by type. Page links pick the next canvas from the document's canvas
	 * group. URL, e-mail and file links open outside the application, leaving full screen first
	 * except on Windows. A null link gives type 0 and does nothing.
	 */
	public void gotoLink(Hyperlink link) {
		SelectionModel model = getSelectionModel();
		VisualCanvas canvas = getCanvas();
		VisualCanvas nextCanvas = null;

		int type = link!=null ? link.getType() : 0;
		if (type != 0) {
			if (type == 3) { //first page
				Object root = canvas.getDocument().getRoot();
				if (root instanceof VisualCanvasGroup) {
					VisualCanvasGroup g = (VisualCanvasGroup)root;
					nextCanvas = g.getFirstCanvas();
				}
			} else if (type == 1) { //next page
				Object root = canvas.getDocument().getRoot();
				if (root instanceof VisualCanvasGroup) {
					VisualCanvasGroup g = (VisualCanvasGroup)root;
					nextCanvas = g.getNextCanvas(canvas,true);
				}
			} else if (type == 2) { //previous page
				DocumentNode root = canvas.getDocument().getRoot();
				if (root instanceof VisualCanvasGroup) {
					VisualCanvasGroup g = (VisualCanvasGroup)root;
					nextCanvas = g.getPreviousCanvas(canvas,true);
				}
			} else if (type == 4) { //last page
				DocumentNode root = canvas.getDocument().getRoot();
				if (root instanceof VisualCanvasGroup) {
					VisualCanvasGroup g = (VisualCanvasGroup)root;
					nextCanvas = g.getLastCanvas();
				}
			} else if (type == 11) { //URL
				// The text is passed through Links.formatPlaybackLink before it is opened.
				String text = link.getObject().toString();
				String l = Links.formatPlaybackLink(text,this);
				if (FullScreenWindow.isFullScreen() && !OSTricks.usingWindows) {
					FullScreenWindow.dismissFullScreen();
				}
				OSTricks.openURL(l);
			} else if (type == 10) { //javascript alert
				// Only text containing the alert marker is played back, and only when not in full
				// screen.
				String text = link.getObject().toString();
				if (!text.contains("javascript:alert(")) {
					return;
				}
				if (!FullScreenWindow.isFullScreen()) {
					Links.playbackJavascriptLink(text, getApplicationFrame());
				}
			} else if (type == 7) { //file
				File file = (File)link.getObject();
				// A missing file is looked for under the same name in the folder of the saved
				// document. If it is still missing, a UserFriendlyException with the file name is
				// thrown.
				if (!file.exists()) {
					DocumentEditor docEditor = getDocumentEditor();
					File savedFile = docEditor.getSaveModel() instanceof DocumentEditor.FileSaveModel ?
						((DocumentEditor.FileSaveModel)docEditor.getSaveModel()).getFile() : null;
					if (savedFile != null) {
						File possibleReplacement = new File(savedFile.getParentFile(),file.getName());
						if (possibleReplacement != null && possibleReplacement.exists()) {
							file = possibleReplacement;
						}
					}
				}
				if (!file.exists()) {
					throw new UserFriendlyException(Strings.Get("Tech4Learning.filenotfound",file.getName()));
				}
				
				if (FullScreenWindow.isFullScreen() && !OSTricks.usingWindows) {
					FullScreenWindow.dismissFullScreen();
				}
				OSTricks.openFileForHyperlink(file);
			} else if (type == 9) { //e-mail
				String text = link.getObject().toString();
				// A bare address gets the scheme added, so the system mail handler receives a
				// mailto URL.
				if (!text.startsWith("mailto:")) {
					text = "mailto:"+text;
				}
				if (FullScreenWindow.isFullScreen() && !OSTricks.usingWindows) {
					FullScreenWindow.dismissFullScreen();
				}
				OSTricks.openURL(text);
			} else if (type == 8) { //visual member
				nextCanvas = (VisualCanvas)link.getResolvedObject(getCanvas());
			}
		}
		// A transition runs only when one can be resolved for the target canvas. The leading
		// selection moves to the new canvas in either case.
		if (nextCanvas != null && canvas != nextCanvas) {
			PageTransitionObj pto = 
				resolvePageTransition(nextCanvas);
			if (pto != null) {
				startTransition(canvas,nextCanvas,
					PageTransition.get(1,
						pto.t, pto.o, pto.d)
				);
			}
			model.setLeadingSelection(nextCanvas);
		}
	}

	/**
	 * Subclasses can override how the transition into a canvas is chosen.
	 */
	protected PageTransitionObj resolvePageTransition(VisualCanvas nextCanvas) {
		return PageTransition.resolvePageTransition(nextCanvas, null, null);
	}
	
	/**
	 * Stores the current time as an abort stamp. Each running transition timer stops once it sees
	 * a stamp later than its own start, so transitions started afterwards are not affected.
	 */
	public void abortTransitions() {
		Long value = new Long(System.currentTimeMillis());
		putClientProperty("transition.abort",value);
		repaint();
	}
	
	/**
	 * Both canvases must map to exactly one document page, or nothing happens. The start page is
	 * rendered at the current preview time and the end page at time 0 into pooled images sized to
	 * the start page's canvas, and these are stored as client properties for the paintable below.
	 */
	public void startTransition(final VisualCanvas startingCanvas, final VisualCanvas endCanvas,
	Object pageTransition) {
		DocumentEditor docEditor = getDocumentEditor();
		int[] index1 = docEditor.getPageIndexForComponent(startingCanvas);
		int[] index2 = docEditor.getPageIndexForComponent(endCanvas);
		if (index1.length != 1 || index2.length != 1) {
			return;
		}
		VisualComponent[] page1 = docEditor.getPage(index1[0]);
		VisualComponent[] page2 = docEditor.getPage(index2[0]);

		int w = page1[0].getCanvas().getWidth();
		int h = page1[0].getCanvas().getHeight();
		BufferedImage img1 = ImageUtilities.checkoutAnyImage(w,h,
			BufferedImage.TYPE_INT_ARGB,true);	
		Graphics2D g1 = img1.createGraphics();
		float time = VisualPreviewControls.get(this).getTime();
		for (int a=0; a<page1.length; a++) {
			page1[a].paint(time, g1, false);
		}
		g1.dispose();
		BufferedImage img2 = ImageUtilities.checkoutAnyImage(w,h,
			BufferedImage.TYPE_INT_ARGB,true);
		Graphics2D g2 = img2.createGraphics();
		for (int a=0; a<page2.length; a++) {
			page2[a].paint(0,g2,false);
		}
		g2.dispose();

		putClientProperty("transition.image1",img1);
		putClientProperty("transition.image2",img2);
		TransitionRenderer bricTrans = new BricTransitionRenderer();
		putClientProperty("transition.renderer", bricTrans);

		final int duration = endCanvas.getPageTransitionDuration();

		// Every 50 ms the timer repaints and stores progress as elapsed divided by duration. For
		// example, 250 ms of a 1000 ms transition gives 0.25. Once elapsed exceeds the duration,
		// or an abort is seen, it stops, returns both images to the pool and removes the
		// paintable, so normal painting resumes.
		Timer timer = new Timer(50,new ActionListener() {
			long start = System.currentTimeMillis();
			public void actionPerformed(ActionEvent e) {
				boolean stop = false;
				Long lastAbort = (Long)getClientProperty("transition.abort");
				if (lastAbort != null && lastAbort > start) {
					stop = true;
				}
				if (!stop) {
					repaint();
				}
				long elapsed = System.currentTimeMillis()-start;
				putClientProperty("transition.progress",
					new Float(elapsed*1.0f/duration));
				if (duration < elapsed) {
					stop = true;
				}
				if (stop) {
					( (Timer)e.getSource() ).stop();
					BufferedImage img1 = (BufferedImage)
						getClientProperty("transition.image1");
					BufferedImage img2 = (BufferedImage)
						getClientProperty("transition.image2");
					putClientProperty("transition.image1",null);
					putClientProperty("transition.image2",null);
					ImageUtilities.checkinImage(img1);
					ImageUtilities.checkinImage(img2);
					putClientProperty("transition.renderer",null);
					putClientProperty("transition.progress",new Float(0));

					putClientProperty(KEY_PAINTABLE,null);
				}
			}
		});
		timer.start();

		// While installed under KEY_PAINTABLE, this object replaces the normal canvas painting in
		// paintContents. It blends the two page images at the stored progress.
		putClientProperty(KEY_PAINTABLE,new Paintable() {
			@Override
			public int getHeight() {
				return startingCanvas.getHeight();
			}
			@Override
			public int getWidth() {
				return startingCanvas.getWidth();
			}
			@Override
			public void paint(Graphics g, boolean topleft) {
				BufferedImage img1 = (BufferedImage)
					getClientProperty("transition.image1");
				BufferedImage img2 = (BufferedImage)
					getClientProperty("transition.image2");
				TransitionRenderer trObj = (TransitionRenderer)
					getClientProperty("transition.renderer");
				Float transitionProgress = (Float)
					getClientProperty("transition.progress");

				if (null == transitionProgress) {
					transitionProgress = new Float(0);
				}

				// The pageTransition argument is cast on every paint, so it must be a
				// PageTransitionObj.
				PageTransitionObj pto = (PageTransitionObj)pageTransition;
				trObj.paintTransition((Graphics2D)g, img1, img2,
					pto.t, pto.o, transitionProgress.floatValue(), true);
			}
		});
	}

	/**
	 * Playback navigation history. historyPos counts the entries pushed, and leaving playback mode
	 * clears the list.
	 */
	WeakObservableList canvasHistory = new WeakObservableList();
	int historyPos = 0;

	public final void setCanvas(VisualCanvas canvas) {
		setCanvas(canvas, true);
	}
	
	/**
	 * The previously shown canvas, used to detach listeners and to fire VISUAL_CANVAS_PROPERTY
	 * only on a real change.
	 */
	VisualCanvas lastCanvasUsed = null;
	
	public final void setCanvas(final VisualCanvas canvas, final boolean appendToHistory) {
		setCanvas(canvas, appendToHistory, false);
	}
	
	/**
	 * A canvas whose children are cached is first loaded fully by the application frame, which
	 * then calls this method again, so the switch can happen later than the call. Canvases with no
	 * child caching switch at once.
	 */
	public final void setCanvas(final VisualCanvas canvas, final boolean appendToHistory,
	final boolean force) {
		if (canvas != null && Cacheable.CacheState.NOT_APPLICABLE != 
		canvas.getChildrenCacheState()) {
			getApplicationFrame().loadCanvasFully(canvas,false,new Runnable() {
				public void run() {
					setCanvas(canvas, appendToHistory, force);
				}
			});
			
			return;
		}
		
		doSetCanvas(canvas, appendToHistory, force);
	}
			
	protected void doSetCanvas(VisualCanvas canvas, boolean appendToHistory, boolean force) {
		// In playback, the outgoing canvas is pushed onto the history. The first push records the
		// current canvas. Later pushes first drop entries past historyPos, unless the target is
		// already at the top.
		if (mode == PLAYBACK_MODE && appendToHistory) {
			if (canvasHistory.size() == 0) {
				canvasHistory.add(this.canvas);
				historyPos++;
			} else if (canvasHistory.peek(true) != canvas) {
				for (int a=canvasHistory.size()-1; a>historyPos; a--) {
					canvasHistory.remove(a);
				}
				canvasHistory.add(this.canvas);
				historyPos++;
			}
		}
		
		
		if (lastCanvasUsed != null) {
			lastCanvasUsed.removePropertyChangeListener(resolutionPropertyListener);
		}
		this.canvas = canvas;
		if (canvas != null) {
			this.canvas.addPropertyChangeListener(resolutionPropertyListener);
			setRulerUnits(canvas.getUnits());
			setResolution(canvas.getResolution());
			// The canvas sends its repaint requests to this panel from now on.
			canvas.setRepaintable(getRepaintable());
			setGuides(canvas.getGuides());
			Window w = SwingUtilities.getWindowAncestor(this);
			// A canvas shown in an active full screen window is zoomed to fit.
			if (w instanceof FullScreenWindow && FullScreenWindow.isFullScreen()) {
				setZoom("ZOOM TO FIT");
			}
		}
		
		repaint();

		// Only a real change fires the property and swaps caching. With automatic caching, the new
		// canvas is uncached and the old one cached. The old canvas loses its repaintable only if
		// it still points at this panel, so a claim by another panel stays.
		if (lastCanvasUsed != canvas) {
			firePropertyListeners(VISUAL_CANVAS_PROPERTY,lastCanvasUsed,canvas);
			
			if (isAutomaticCaching() && this.canvas != null) {
				this.canvas.uncache();
			}
			if (lastCanvasUsed != null) {
				if (lastCanvasUsed.getRepaintable() == getRepaintable()) {
					lastCanvasUsed.setRepaintable(null);
				}
				
				if (isAutomaticCaching()) {
					lastCanvasUsed.cache();
				}
			}
		}

		lastCanvasUsed = this.canvas;
		
		// A new weak reference to this panel is stored on the document root each time a canvas is
		// set.
		if (this.canvas != null) {
			WeakReference<VisualCanvasPanel> ref = new WeakReference<VisualCanvasPanel>(this);
			this.canvas.getDocument().getRoot().setTransientValue(VISUAL_CANVAS_PANEL_KEY,ref);
		}
	}
	
	private boolean _useAutomaticCaching = true;
	
	public void setAutomaticCaching(boolean b) {
		_useAutomaticCaching = b;
	}
	
	public boolean isAutomaticCaching() {
		return _useAutomaticCaching;
	}
	
	public VisualCanvas getCanvas() {
		return canvas;
	}

	@Override
	public int getContentsWidth() {
		// -1 tells the scroll pane there is no content.
		if (canvas == null) {
			return -1;
		}
		return canvas.getWidth();
	}

	@Override
	public int getContentsHeight() {
		if (canvas == null) {
			return -1;
		}
		return canvas.getHeight();
	}

	//******************* Selection handles *****************
	public Color selectionShadow = new Color(0,0,0,75);
	public Color selectionHighlight = new Color(255,255,255,90);
	protected Color canvasShadow = new Color(0,0,0,55);
	protected Color canvasShadowT = new Color(0,0,0,0);
	protected int transparentCheckerSize = 30;
	/**
	 * Static, so the checkerboard is built once and shared by all panels.
	 */
	protected static Paint checkerFill = null;
	

	/**
	 * Holds the panel weakly, so a canvas that keeps this repaintable does not keep the panel
	 * alive. Each method does nothing once the panel is gone, and most also skip work while it is
	 * not showing.
	 */
	static class VCPRepaintable implements Repaintable {
		WeakReference<VisualCanvasPanel> ref;

		VCPRepaintable(VisualCanvasPanel vcp) {
			ref = new WeakReference<VisualCanvasPanel>(vcp);
		}

		public void repaintAll() {
			VisualCanvasPanel vcp = ref.get();
			if (vcp == null) {
				return;
			}

			vcp.getContentPanel().repaint();
		}

		/**
		 * Unions the padded bounds of each object, including what controls add. An empty rectangle
		 * comes back when nothing contributes.
		 */
		public Rectangle getBounds(Object[] obj) {
			VisualCanvasPanel vcp = ref.get();
			if (vcp == null) {
				return new Rectangle(0,0,0,0);
			}

			//No need to waste a lot of time
			if (!vcp.isShowing()) {
				return new Rectangle(0,0,0,0);
			}

			Rectangle r = null;

			for (int a=0; a<obj.length; a++) {
				Rectangle r2 = vcp.getBounds(obj[a],true);
				if (r2 != null && r == null) {
					r = r2;
				} else if (r2 != null) {
					r.add(r2);
				}
			}

			if (r == null) {
				r = new Rectangle(0,0,0,0);
			}

			return r;
		}

		public void repaint(Object[] obj) {
			VisualCanvasPanel vcp = ref.get();
			if (vcp == null) {
				return;
			}

			//No need to waste a lot of time
			if (!vcp.isShowing()) {
				return;
			}

			vcp.contents.repaint(getBounds(obj));

			vcp.fireRepaintListeners();
		}

		/**
		 * A NullPointerException while computing bounds is logged instead of propagated.
		 */
		public void repaint(Object obj) {
			VisualCanvasPanel vcp = ref.get();
			if (vcp == null) {
				return;
			}

			if (obj == null) {
				return;
			}

			//No need to waste a lot of time
			if (!vcp.isShowing()) {
				return;
			}

			try {
				Rectangle r = vcp.getBounds(obj,true);
				if (r == null) {
					return;
				}
				vcp.contents.repaint(r);	

				vcp.fireRepaintListeners();
			} catch (NullPointerException e) {
				ErrorManager.println(e);
			}
		}

		/**
		 * A null rectangle throws. A rectangle reaching outside the content panel is clipped to it
		 * in place, so the caller's rectangle changes too: (-5, 10, 50, 20) in a 100x100 panel
		 * becomes (0, 10, 45, 20).
		 */
		public void repaint(Rectangle r) {
			VisualCanvasPanel vcp = ref.get();
			if (vcp == null) {
				return;
			}

			if (r == null) {
				throw new NullPointerException("Illegal request to repaint a null rectangle.");
			}
			if (r.x < 0
			|| r.y < 0
			|| r.width > vcp.contents.getWidth()
			|| r.height > vcp.contents.getHeight()) {
				Rectangle inter = r.intersection(new Rectangle(0,0,
					vcp.contents.getWidth(),vcp.contents.getHeight()));
				r.setRect(inter);	
			}

			vcp.contents.repaint(r);

			vcp.fireRepaintListeners();
		}
	}

	protected Repaintable repaintable = new VCPRepaintable(this);

	Vector<ChangeListener> repaintListeners;

	/**
	 * Fired whenever a region of the Visual Canvas Panel is repainted.	
	 */
	private void fireRepaintListeners() {
		if (repaintListeners == null) {
			return;
		}

		for (int a=0; a<repaintListeners.size(); a++) {
			ChangeListener c = repaintListeners.get(a);
			try {
				c.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void removeRepaintListener(ChangeListener c) {
		if (repaintListeners == null) {
			return;
		}
		repaintListeners.remove(c);
	}
	
	/**
	 * Reports true while a text box is editing or a selected leaf lies inside a VisualTable.
	 */
	@Override
	public boolean handleFocusTraversalKeys() {
		boolean isText = isTextBoxInEditingMode();
		if (isText) {
			return true;
		}
		Object[] obj = getSelectionModel().getLeafObjects();
		
		for (int a=0; a<obj.length; a++) {
			DocumentNode v = (DocumentNode)obj[a];
			if (v.isDescendantOf(VisualTable.class)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The list is created on the first add. A listener equal to one already present is not added
	 * twice.
	 */
	public void addRepaintListener(ChangeListener c) {
		if (repaintListeners == null) {
			repaintListeners = new Vector<ChangeListener>();
		}
		//no duplicates allowed!
		if (repaintListeners.contains(c)) {
			return;
		}
		repaintListeners.add(c);
	}

	//should always be a weak repaintable instance
	public Repaintable getRepaintable() {
		return repaintable;
	}
	
	public DocumentEditor getDocumentEditor() {
		return docEditor;
	}

	/**
	 * Stored as a negative, so the default false leaves image antialiasing on.
	 */
	private boolean antialiasingImagesDisabled;
	
	public final void setAntialiasingImages(boolean b) {
		antialiasingImagesDisabled = !b;
	}
	
	public final boolean isAntialiasingImages() {
		return !antialiasingImagesDisabled;
	}
	
	/**
	 * Wraps the graphics in OptimizedGraphics2D. An installed KEY_PAINTABLE, such as a running
	 * page transition, takes over: background, then the paintable in document coordinates, then
	 * the border, and normal canvas painting is skipped.
	 */
	@Override
	protected void paintContents(Graphics2D g, AffineTransform screenTransform,
	AffineTransform abstractTransform, Rectangle2D bounds) {
		g = new OptimizedGraphics2D(g);
	
		Paintable paintable = (Paintable)getClientProperty(KEY_PAINTABLE);
		if (paintable != null) {
			paintBackground(g, canvas, screenTransform, abstractTransform);
			g.setTransform(abstractTransform);
			paintable.paint(g.create(), false);
			paintCanvasBorder(g, canvas, screenTransform, abstractTransform);
			return;
		}
		if (antialiasingImagesDisabled) {
			g.setRenderingHint(VisualComponent.KEY_ANTIALIAS_IMAGES,
					VisualComponent.VALUE_ANTIALIAS_IMAGES_OFF);
		} else {
			g.setRenderingHint(VisualComponent.KEY_ANTIALIAS_IMAGES,
					VisualComponent.VALUE_ANTIALIAS_IMAGES_DEFAULT);
		}
		paintCanvas(canvas, g, screenTransform, abstractTransform, bounds);
	}

	/**
	 * When true, components are clipped to the canvas rectangle while they paint.
	 */
	private boolean clippingCanvas = false;
	
	public final boolean isClippingCanvas() {
		return clippingCanvas;
	}
	
	public final void setClippingCanvas(boolean b) {
		clippingCanvas = b;
	}
	
	/**
	 * When set, replaces the checkerboard shown behind a transparent or inactive canvas fill.
	 */
	private Color previewBGFill = null;
	
	public final void setPreviewBGFill(Color color) {
		previewBGFill = color;
	}
	// ************* Painting onto the Graphics ***************
	
	private static int shadowSize = 15;
	
	/**
	 * Static tiles shared by all panels and built by the first paint. The shadow colors come from
	 * the panel that builds them.
	 */
	private static BufferedImage shadowTopRight,shadowRight,shadowBottomRight,
		shadowBottom,shadowBottomLeft,shadowLeft,shadowTopLeft;
	
	/**
	 * The right and bottom tiles are linear fades, and the top-right and bottom-right corners
	 * radial fades. The left-side tiles are the right-side ones turned 180 degrees: top-left from
	 * bottom-right, bottom-left from top-right, left from right.
	 */
	private void createShadow() {
		if (shadowRight != null) {
			return;
		}
		
		Paint p = null;
		p = new CircularGradientPaintExt(
			new Point2D.Double(shadowSize*0.6666,shadowSize*0.3333),
			new Point2D.Double(0,shadowSize),
			new Color[] {canvasShadow, canvasShadowT},
			new float[] { 1 }, null);
		shadowTopRight = fillShadow(p);
		
		p = new GradientPaintExt(0,shadowSize*0.5f,shadowSize,shadowSize*0.5f,
			new float[] {1},new Color[] {canvasShadow,canvasShadowT},false,null);
		shadowRight = fillShadow(p);
		
		p = new CircularGradientPaintExt(
			new Point2D.Double(shadowSize*0.6666,shadowSize*0.6666),
			new Point2D.Double(0,0),
			new Color[] { canvasShadow, canvasShadowT},
			new float[] { 1 }, null
		);
		shadowBottomRight = fillShadow(p);
		
		p = new GradientPaintExt(shadowSize*0.5f,0,shadowSize*0.5f,shadowSize,
			new float[] {1},new Color[] {canvasShadow,canvasShadowT},false,null);
		shadowBottom = fillShadow(p);
	
		shadowBottomLeft = flipShadow(shadowTopRight);
		shadowLeft = flipShadow(shadowRight);
		shadowTopLeft = flipShadow(shadowBottomRight);
	}
	
	/**
	 * Clears the tile to transparent first, so the gradient's own alpha is what ends up in the
	 * image.
	 */
	private BufferedImage fillShadow(Paint p) {
		BufferedImage i = ImageUtilities.checkoutImage(shadowSize,shadowSize,
			BufferedImage.TYPE_INT_ARGB,false);
		Graphics2D g = i.createGraphics();
		
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0,0,i.getWidth(),i.getHeight());
		g.setPaint(p);
		g.setComposite(AlphaComposite.SrcOver);
		g.fillRect(0,0,i.getWidth(),i.getHeight());
		g.dispose();
		return i;
	}
	
	/**
	 * Swapping both source corners in drawImage turns the tile 180 degrees.
	 */
	private BufferedImage flipShadow(BufferedImage p) {
		BufferedImage i = ImageUtilities.checkoutImage(shadowSize,shadowSize,
			BufferedImage.TYPE_INT_ARGB,false);
		Graphics2D g = i.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0,0,i.getWidth(),i.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		g.drawImage(p,0,0,shadowSize,shadowSize,shadowSize,shadowSize,0,0,null);
		g.dispose();
		return i;
	}
	
	/**
	 * Accumulated shadow painting time and a call counter. The total is printed and reset after
	 * roughly every hundred paints.
	 */
	long timer = 0;
	int ctr = 0;
	
	/**
	 * Shadow tiles are drawn in document coordinates, each shadowSize divided by the zoom, so they
	 * stay shadowSize pixels on screen. At scale 2 each tile spans 7.5 units, or 15 pixels.
	 */
	protected void paintBackground(Graphics2D g, VisualCanvas paintedCanvas,
	AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (paintedCanvas == null) {
			return;
		}
		
		Rectangle canvasBounds = paintedCanvas.getRectangle();
		
		long start = System.currentTimeMillis();
		
		double abX = shadowSize / abstractTransform.getScaleX();
		double abY = shadowSize / abstractTransform.getScaleY();
				
		createShadow();
		
		g.drawImage(shadowTopRight,(int)canvasBounds.getMaxX(),(int)canvasBounds.getY(),
				(int)(canvasBounds.getMaxX()+abX),(int)(canvasBounds.getY()+abY),
				0, 0,shadowSize,shadowSize,null);
		
		g.drawImage(shadowRight,(int)canvasBounds.getMaxX(),(int)(canvasBounds.getY()+abY),
				(int)(canvasBounds.getMaxX()+abX),(int)canvasBounds.getMaxY(),
				0, 0,shadowSize,shadowSize,null);
		
		g.drawImage(shadowBottomRight,(int)canvasBounds.getMaxX(),(int)canvasBounds.getMaxY(),
				(int)(canvasBounds.getMaxX()+abX),(int)(canvasBounds.getMaxY()+abY),
				0, 0,shadowSize,shadowSize,null);
		
		g.drawImage(shadowBottom,(int)canvasBounds.getX(),(int)canvasBounds.getMaxY(),
				(int)canvasBounds.getMaxX(),(int)(canvasBounds.getMaxY()+abY),
				0, 0,shadowSize,shadowSize,null);
		
		g.drawImage(shadowBottomLeft,(int)(canvasBounds.getX()-abX),(int)(canvasBounds.getMaxY()),
				(int)(canvasBounds.getX()),(int)(canvasBounds.getMaxY()+abY),
				0, 0,shadowSize,shadowSize,null);
		
		g.drawImage(shadowLeft,(int)(canvasBounds.getX()-abX),(int)(canvasBounds.getY()+abY),
				(int)(canvasBounds.getX()),(int)(canvasBounds.getMaxY()),
				0, 0,shadowSize,shadowSize,null);
		
		g.drawImage(shadowTopLeft,(int)(canvasBounds.getX()-abX),(int)(canvasBounds.getY()),
				(int)(canvasBounds.getX()),(int)(canvasBounds.getY()+abY),
				0, 0,shadowSize,shadowSize,null);
		
		if (ctr++ > 100) {
			System.out.println("Painting Timer: "+timer);
			timer = 0;
			ctr = 0;
		}
		
		timer += System.currentTimeMillis()-start;
		
		Paint fill = paintedCanvas.getFill();
		// The backdrop is drawn when the canvas fill is not opaque or not active, so transparency
		// shows against it.
		if (fill.getTransparency() != Transparency.OPAQUE 
		|| !paintedCanvas.isFillActive()) {
			if (previewBGFill == null) {
				if (checkerFill == null) {
					BufferedImage bi = ImageUtilities.checkoutImage(
						transparentCheckerSize*2,transparentCheckerSize*2);
					Graphics2D g3 = bi.createGraphics();
					g3.setColor(Color.lightGray);
					g3.fillRect(0,0,bi.getWidth(),bi.getHeight());
					g3.setColor(Color.white);
					g3.fillRect(0,0,transparentCheckerSize,transparentCheckerSize);
					g3.fillRect(transparentCheckerSize,transparentCheckerSize,
						transparentCheckerSize,transparentCheckerSize);
					g3.dispose();
					checkerFill = new TexturePaint(bi,new Rectangle(0,0,
						bi.getWidth(),bi.getHeight()));
				}
				// The backdrop is drawn in screen space, so checker squares keep their pixel size
				// at any zoom. The document transform is restored afterwards.
				g.setTransform(screenTransform);
				g.setPaint(checkerFill);
				Rectangle2D b = transformToScreen(canvasBounds);
				g.fill(b);
				g.setTransform(abstractTransform);
			} else {
				g.setTransform(screenTransform);
				g.setPaint(previewBGFill);
				Rectangle2D b = transformToScreen(canvasBounds);
				g.fill(b);
				g.setTransform(abstractTransform);
			}
		}
	}
	
	public boolean isDrawingBorderOnTop() {
		return false;
	}
	
	/**
	 * Draws a one-pixel black frame around the canvas in screen space. When the border is drawn on
	 * top, the frame is one pixel wider on the left and on the right.
	 */
	public void paintCanvasBorder(Graphics2D g, VisualCanvas paintedCanvas,
	AffineTransform screenTransform, AffineTransform abstractTransform) {
		Rectangle canvasBounds = paintedCanvas.getRectangle();
		Rectangle2D rect = transformToScreen(canvasBounds);
		if (isDrawingBorderOnTop()) {
			rect.setRect(rect.getX()-1,rect.getY(),rect.getWidth()+2,rect.getHeight());
		}
		g.setTransform(screenTransform);
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.black);
		g.draw(rect);
		g.setTransform(abstractTransform);
	}
	
	/**
	 * Returns the canvas followed by the children below the first object. For example, a first
	 * object at index 3 gives canvas, c0, c1, c2. An empty list or a canvas first gives nothing,
	 * and an index below zero gives only the canvas.
	 */
	protected Object[] getObjectsBelow(Object[] obj) {
		if (obj.length == 0 || obj[0] instanceof VisualCanvas) {
			return new Object[0];
		}

		VisualCanvas myCanvas = getCanvas();
		
		int i = myCanvas.getIndex((VisualMember)obj[0]);
		if (i < 0) {
			i = 0;
		}
		
		Object[] t = new Object[i+1];
		t[0] = myCanvas;
		for (int z=0; z<i; z++) {
			t[z+1] = myCanvas.getChildAt(z);
		}
		return t;
	}
	
	/**
	 * Returns the children above the last object. For example, five children with the last object
	 * at index 2 give c3 and c4. When the last object is not a member, all children are above. An
	 * empty list gives the canvas and all of its children.
	 */
	protected Object[] getObjectsAbove(Object[] obj) {
		VisualCanvas myCanvas = getCanvas();
		int c = myCanvas.getChildCount();
		if (obj.length > 0) {
			if (obj[obj.length-1] instanceof VisualMember) {
				int i = myCanvas.getIndex((VisualMember)obj[obj.length-1]);
				if (++i == c) {
					return new Object[0];
				}
				Object[] t = new Object[c-i];
				for (int a=0; a<t.length; a++) {
					t[a] = myCanvas.getChildAt(i+a);
				}
				return t;
			} else {
				if (c == 0) {
					return new Object[0];
				}
				//all of the canvas's children are above
				return myCanvas.getChildArray();
			}
		}
		
		//nothing is in the selection, it's all above
		Object[] t = new Object[myCanvas.getChildCount()+1];
		t[0] = myCanvas;
		for (int z=0; z<myCanvas.getChildCount(); z++) {
			t[z+1] = myCanvas.getChildAt(z);
		}
		return t;
	}
	
	
	
	/**
	 * Unwraps nested scroll panes through their first child before checking whether a top-level
	 * text box is editing.
	 */
	public boolean isTextBoxInEditingMode() {
		VisualCanvas vc = getCanvas();
		if (vc == null) {
			return false;
		}
		Object[] obj = vc.getChildArray();
		for (int a=0; a<obj.length; a++) {
			while (obj[a] instanceof VisualScrollPane) {
				obj[a] = ((VisualScrollPane)obj[a]).getChildAt(0);
			}
			
			if (obj[a] instanceof VisualTextBox && ((VisualTextBox)obj[a]).isEditing()) {
				return true;
			}
		}
		
		return false;
	}
	
	protected Object[] uncachedComponents;
	
	/**
	 * Collects the selection plus its linked objects, removing duplicates, and keeps the shown
	 * canvas and members on it, each raised to its top-level ancestor. The result is the
	 * continuous run of canvas children from the lowest to the highest index. For example, indices
	 * 2 and 5 give children 2 to 5. With the canvas selected, the run starts with the canvas and
	 * child 0.
	 */
	protected Object[] getUncachedComponents() {
		DocumentNode[] obj = getSelectionModel().getSelection();
		
		Vector<VisualMember> selectedVisualMembers = new Vector<VisualMember>();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) {
				selectedVisualMembers.add((VisualMember)obj[i]);
			}
		}
		
		
		VisualMember[] linked = VisualMember.getLinkedObjects(selectedVisualMembers.toArray(new VisualMember[0]));
		
		// Here, we use a set in order to remove duplicates from the following list.
		Set<DocumentNode> allObjects = new HashSet<DocumentNode>();
		allObjects.addAll(Arrays.asList(obj));
		allObjects.addAll(Arrays.asList(linked));
		obj = allObjects.toArray(new DocumentNode[allObjects.size()]);
		
		VisualCanvas myCanvas = getCanvas();
		
		// lowestIndex starts above every valid index, so the first member found sets it.
		int ctr = 0,highestIndex = -1, lowestIndex = myCanvas.getChildCount()+1;
		boolean includesCanvas = false;
		for (int a=0; a<obj.length; a++) {
			if (obj[a] instanceof VisualComponent) {
				if (obj[a] instanceof VisualCanvas) {
					if (obj[a] == myCanvas) {
						includesCanvas = true;
						ctr++;
					} else {
						obj[a] = null;
					}
				} else if (obj[a] instanceof VisualMember) {
					VisualMember m = (VisualMember)obj[a];
					if (m.getCanvas() == myCanvas) {
						ctr++;
						while (m.getParent() instanceof VisualMember) {
							m = (VisualMember)m.getParent();
						}
						obj[a] = m;
						int i = myCanvas.getIndex(m);
						if (i > highestIndex) {
							highestIndex = i;
						}
						if (i < lowestIndex) {
							lowestIndex = i;
						}
					} else {
						obj[a] = null;
					}
				}
			} else {
				obj[a] = null;
			}
		}
		
		if (ctr == 0) {
			return new Object[0];
		}
		
		ctr = 0;
		int span = highestIndex-lowestIndex+1;
		if (includesCanvas) {
			span = highestIndex + 2;
		}
		Object[] t = new Object[span];
		
		if (includesCanvas) {
			t[ctr++] = myCanvas;
			for (int a=0; a<=highestIndex; a++) {
				t[ctr++] = myCanvas.getChildAt(a);
			}
			return t;
		}
		
		for (int a=lowestIndex; a<=highestIndex; a++) {
			t[ctr++] = myCanvas.getChildAt(a);
		}
		
		return t;
	}
	
	//return "true" only if all objects on the canvas are fully opaque
	private boolean containsOpaqueMembers() {
		// Without a canvas the answer is false. A member with no stored opacity counts as opaque,
		// and any value below 0.999 counts as translucent.
		VisualCanvas vc = getCanvas();
		if (vc == null) {
			return false;
		}
		
		for (int a=0; a<vc.getChildCount(); a++) {
			VisualMember m = (VisualMember)vc.getChildAt(a);
			Number n = (Number)m.getTransientValue(OPACITY_KEY);
			if (n != null && n.floatValue() < 0.999) {
				return false;
			}
		}
		
		return true;
	}
	
	protected boolean shouldUseQualityRenderingHints() {
		return true;
	}

	protected void paintCanvas(VisualCanvas paintedCanvas, Graphics2D g, AffineTransform screenTransform, 
	AffineTransform abstractTransform, Rectangle2D bounds) {
		paintCanvas(paintedCanvas,0.0f,g,screenTransform,abstractTransform,bounds);
	}
	
	/**
	 * Heavyweight components are rechecked on every paint, so they follow mode and window changes.
	 * In playback the rendering hints leave out controls and turn the playback hint on, and in
	 * every other mode they include controls.
	 */
	protected void paintCanvas(VisualCanvas paintedCanvas, float frame, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {

		processHeavyweightComponents();

		if (canvas == null) {
			paintEmptyContents(g, contents.getWidth(), contents.getHeight());
			return;
		}

		RenderingHints hints = g.getRenderingHints();
		hints.putAll(VisualComponent.getRenderingHints(shouldUseQualityRenderingHints()));
		hints.put(VisualComponent.KEY_INCLUDE_CONTROLS,
				VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		hints.put(VisualComponent.KEY_PLAYBACK_MODE,
				VisualComponent.VALUE_PLAYBACK_MODE_FALSE);
		
		if (getMode() == PLAYBACK_MODE) {
			hints.put(VisualComponent.KEY_INCLUDE_CONTROLS,
					VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
			hints.put(VisualComponent.KEY_PLAYBACK_MODE,
					VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
		} else {
			hints.put(VisualComponent.KEY_INCLUDE_CONTROLS,
					VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
			hints.put(VisualComponent.KEY_PLAYBACK_MODE,
					VisualComponent.VALUE_PLAYBACK_MODE_FALSE);
		}
		g.setRenderingHints(hints);

		paintBackground(g, paintedCanvas, screenTransform, abstractTransform);
		paintForeground(g, frame, paintedCanvas, screenTransform, abstractTransform, bounds);
	}

	/**
	 * When canvasOnly is false and the canvas belongs to exactly one page, that page's components
	 * are returned. Otherwise the result is the canvas followed by its direct children.
	 */
	protected VisualComponent[] getVisualComponents(boolean canvasOnly) {
		VisualCanvas vc = getCanvas();
		if (vc == null) {
			return new VisualComponent[0];
		}
		if (!canvasOnly) {
			int[] pages = getDocumentEditor().getPageIndexForComponent(vc);
			if (pages.length == 1) {
				return getDocumentEditor().getPage( pages[0] );
			}
		}
		
		VisualComponent[] array = new VisualComponent[vc.getChildCount()+1];
		array[0] = vc;
		for (int a=0; a<vc.getChildCount(); a++) {
			array[a+1] = (VisualComponent)vc.getChildAt(a);
		}
		return array;
	}

	protected void paintForeground(Graphics2D g, float frame, VisualCanvas paintedCanvas, 
	AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
		if (shouldUseCachingInPaintCanvas()) {
		}
		boolean useCachingScheme = false;
		if (useCachingScheme) {
			try {
				Shape oldClip = g.getClip();
	
				uncachedComponents = getUncachedComponents();
	
				Object[] lowerObjects = getObjectsBelow(uncachedComponents);
				Object[] upperObjects = getObjectsAbove(uncachedComponents);	
	
				cachedLayers[0].prep(lowerObjects, frame);
				cachedLayers[1].prep(upperObjects, frame);
	
				cacheDirty = false;
				cacheCompletelyDirty = false;
	
				g.setTransform(screenTransform);
				BufferedImage bi = cachedLayers[0].getImage();
				g.drawImage(bi, 0, 0, null);
				g.setTransform(abstractTransform);
	
				for (int z=0; z<uncachedComponents.length; z++) {
					paintVisualComponent((VisualComponent)uncachedComponents[z],frame,g,
						screenTransform,abstractTransform,bounds);
				}
	
				g.setTransform(screenTransform);
				if (cachedLayers[1].renderedIDs.length != 0) {
					g.drawImage(cachedLayers[1].getImage(),0,0,null);
				}
	
				if (oldClip != null) {
					g.setTransform(abstractTransform);
					g.setClip(oldClip);
					oldClip = null;
				}
	
				//only if the document root object is selected
				paintVisualComponent(null,frame,g,screenTransform,abstractTransform,bounds);
			} catch (NoninvertibleTransformException e) {
				ErrorManager.println(e);
				throw new RuntimeException(e.getLocalizedMessage());
			}
				
			if (isDrawingBorderOnTop()) {
				paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);
			}
		} else {
			// Paints the border first unless it belongs on top, then the canvas, then every
			// component from getVisualComponents(false), clipped to the canvas when clipping is
			// on.
			if (!isDrawingBorderOnTop()) {
				paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);
			}
			
			Shape oldClip = null;
			
			Rectangle canvasBounds = paintedCanvas.getRectangle();
			
			try {
				//paint the canvas itself
				paintVisualComponent(paintedCanvas,frame,g,screenTransform,abstractTransform,bounds);
								
				if (clippingCanvas) {
					oldClip = g.getClip();
					g.clip(canvasBounds);
				}
				
				//now the objects on the canvas
				VisualComponent[] visualComponents = getVisualComponents(false);
				for (int a=0; a<visualComponents.length; a++) {
					try {
						paintVisualComponent(visualComponents[a],frame,g,
							screenTransform,abstractTransform,bounds);
					} catch (RuntimeException e) {
						System.err.println("The following exception occurred when painting "
							+ "child " + (a+1) + " of " + paintedCanvas.getChildCount());
						if (oldClip != null) {
							g.setClip(oldClip);
						}
						throw e;
					}
				}
	
				if (oldClip != null) {
					g.setTransform(abstractTransform);
					g.setClip(oldClip);
					oldClip = null;
				}
	
				//only if the document root object is selected
				paintVisualComponent(null,frame,g,screenTransform,abstractTransform,bounds);
					
				if (isDrawingBorderOnTop()) {
					paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);
				}
			} catch (NoninvertibleTransformException t) {
				t.printStackTrace();
			}
			
			// Restores the clip and the document transform, so the caller gets the graphics in the
			// state it passed in.
			if (oldClip != null) {
				g.setClip(oldClip);
			}
			g.setTransform(abstractTransform);
		}
	}
	
	protected boolean shouldUseCachingInPaintCanvas() {
		return containsOpaqueMembers();
	}

	/**
	 * The boolean returned here is true if the object should be drawn
	 * in "outline-dragging" mode.  This method is to be overriden in
	 * subclasses wishing to extend this functionality.
	*
	 * The default implementation of this method returns 'false' for the
	 * VisualCanvas and while the transform controls are dragging, and
	 * 'true' otherwise.
	*
	 */
	public boolean isDrawingOutline(VisualComponent c) {
		if (c instanceof VisualCanvas) {
			return false;
		}
		VisualTransformControls vtc = VisualComponentControls.get(this,VisualTransformControls.class);
		if (vtc != null && vtc.isDragging()) {
			return false;
		}
		
		return true;
	}
	
	Point2D scratchPoint1 = new Point2D.Float();
	Point2D scratchPoint2 = new Point2D.Float();
	Rectangle2D.Float scratchRect = new Rectangle2D.Float();
	
	/**
	 * Client property key on the root pane for the set of heavyweight members currently attached
	 * to that window's layered pane.
	 */
	private static final String KEY_FRAME_HEAVYWEIGHT_SET = "vcp_app_heavyweight_list";
	public static final double DUPLICATE_OFFSET = 20.0;
	AbstractAction action;
	/**
	 * Strong reference that keeps the weakly registered ruler listener alive while the panel
	 * exists.
	 */
	private final ChangeListener updateRulerBoundsListener;
	
	/**
	 * Sorts every heavyweight member of the canvas into show or hide. Any member attached earlier
	 * but not in the show list is hidden too. Shown members are attached and positioned, hidden
	 * ones removed and disposed. The window ancestor must be a RootPaneContainer, since it is cast
	 * here.
	 */
	protected void processHeavyweightComponents() {
		RootPaneContainer frame = (RootPaneContainer)SwingUtilities.getWindowAncestor(this);
		if (frame == null) {
			return;
		}

		Vector<HeavyweightVisualMember> componentsToShow = new Vector<HeavyweightVisualMember>();
		Vector<HeavyweightVisualMember> componentsToHide = new Vector<HeavyweightVisualMember>();
		processHeavyweightComponents(canvas,componentsToShow,componentsToHide);

		@SuppressWarnings("unchecked")
		Set<HeavyweightVisualMember> set = (Set<HeavyweightVisualMember>)
			frame.getRootPane().getClientProperty(KEY_FRAME_HEAVYWEIGHT_SET);

		Iterator<HeavyweightVisualMember> iter = set==null ? null : set.iterator();
		while (iter != null && iter.hasNext()) {
			HeavyweightVisualMember t = iter.next();
			if (!componentsToShow.contains(t)) {
				componentsToHide.add(t);
			}
		}

		for (int a=0; a<componentsToShow.size(); a++) {
			HeavyweightVisualMember c = componentsToShow.get(a);
			addHeavyweightMember(frame,c);
		}
		for (int a=0; a<componentsToHide.size(); a++) {
			HeavyweightVisualMember c = componentsToHide.get(a);
			removeHeavyweightMember(frame,c);
		}
	}

	/**
	 * A heavyweight member is shown only in playback mode and only when this panel's window is the
	 * foremost frame or a FullScreenWindow. The whole member tree is searched.
	 */
	protected void processHeavyweightComponents(VisualComponent vc,
	Vector<HeavyweightVisualMember> componentsToShow,
	Vector<HeavyweightVisualMember> componentsToHide) {
		if (vc != null) {
			Window window = SwingUtilities.getWindowAncestor(this);
			boolean foremostWindow = window == WindowManager.getForemostFrame();
			
			for (int a=0; a<vc.getChildCount(); a++) {
				VisualMember c = (VisualMember)vc.getChildAt(a);

				if (c instanceof HeavyweightVisualMember) {
					HeavyweightVisualMember heavy = (HeavyweightVisualMember)c;
					boolean show = foremostWindow || window instanceof FullScreenWindow;
					
					if (getMode() == PLAYBACK_MODE && show) {
						componentsToShow.add(heavy);
					} else {
						componentsToHide.add(heavy);
					}
				}

				processHeavyweightComponents(c,componentsToShow,componentsToHide);
			}
		}
	}

	/**
	 * The component goes into the layered pane's modal layer only the first time the member enters
	 * the set. On every call its bounds are converted from document space to the content panel and
	 * then to the layered pane, and resizing is deferred to a later event only when the bounds
	 * differ.
	 */
	private void addHeavyweightMember(RootPaneContainer frame, HeavyweightVisualMember c) {
		Window window = SwingUtilities.getWindowAncestor((Component)frame.getContentPane());
		
		@SuppressWarnings("unchecked")
		Set<HeavyweightVisualMember> set = (Set<HeavyweightVisualMember>)
			frame.getRootPane().getClientProperty(KEY_FRAME_HEAVYWEIGHT_SET);
		if (set == null) {
			set = new HashSet<HeavyweightVisualMember>();
			frame.getRootPane().putClientProperty(KEY_FRAME_HEAVYWEIGHT_SET,set);
		}

		Component comp = c.getHeavyweightComponent(true,window);
		if (comp == null) {
			return;
		}
		if (set.add(c)) {
			GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 0;
			c2.gridy = 0;
			c2.weightx = 1.0;
			c2.weighty = 1.0;
			c2.gridwidth = GridBagConstraints.REMAINDER;
			c2.gridheight = GridBagConstraints.REMAINDER;
			frame.getLayeredPane().add(comp,JLayeredPane.MODAL_LAYER);
		}

		//place the component over the member's bounds on screen
		Rectangle r = transformToScreen(c.getBounds()).getBounds();
		r = SwingUtilities.convertRectangle(getContentPanel(), r, frame.getLayeredPane());
		
		Rectangle r2 = comp.getBounds();
		if (!r2.equals(r)) {
			MiscAWT.invokeLater(new ResizeRunnable(comp,r));
		}
	}

	/**
	 * Copies the rectangle, so later changes to the caller's rectangle do not affect the deferred
	 * resize.
	 */
	static class ResizeRunnable implements Runnable {
		Component comp;
		Rectangle rect;

		ResizeRunnable(Component c, Rectangle r) {
			this.comp = c;
			this.rect = new Rectangle(r);
		}

		public void run() {
			comp.setBounds(rect);
		}
	}

	/**
	 * Only a member that was in the set is detached and disposed, so calling this again for the
	 * same member does nothing.
	 */
	private void removeHeavyweightMember(RootPaneContainer frame, HeavyweightVisualMember c) {
		@SuppressWarnings("unchecked")
		Set<HeavyweightVisualMember> set = (Set<HeavyweightVisualMember>)
			frame.getRootPane().getClientProperty(KEY_FRAME_HEAVYWEIGHT_SET);
		if (set != null && set.remove(c)) {
			Window window = SwingUtilities.getWindowAncestor((Component)frame.getContentPane());
			Component comp = c.getHeavyweightComponent(false,window);
			if (comp != null) {
				if (comp.getParent() != null) {
					comp.getParent().remove(comp);
				}
				c.disposeHeavyweightComponent(window);
			}
		}
	}

	/**
	 * In full screen, members marked as hidden there are skipped. Everything else, including the
	 * null call for root-selection drawing, is painted by the normal listener.
	 */
	public void paintVisualComponent(VisualComponent c, float frame, Graphics2D g,
	AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) 
	throws NoninvertibleTransformException {
		if (c instanceof VisualMember) {
			VisualMember m = ((VisualMember)c);
			if (FullScreenWindow.isFullScreen() && !m.isVisibleInFullScreen()) {
				return;
			}
		}
		normalVCPListener.paint(g, c, frame, this, screenTransform, abstractTransform);
	}

	// ******************** Automatic positioning methods on VisualMembers ***************
	public static void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
		Rectangle2D cbounds = c.getBounds();
		Rectangle2D mbounds = m.getBounds();
		double x = 20;
		double y = 20;
		double width = cbounds.getWidth()-40;
		double height = cbounds.getHeight()-40;
		double z = Math.min(width, height);
		double ratio = z / Math.max(mbounds.getWidth(),mbounds.getHeight());
		double tx = 0,ty = 0;
		if (mbounds.getX() < x) {
			tx = x-mbounds.getX();
		}
		if (mbounds.getY() < y) {
			ty = y-mbounds.getY();
		}
		if (mbounds.getX()+mbounds.getWidth() > cbounds.getWidth()) {
			tx = cbounds.getWidth()-(mbounds.getX()+mbounds.getWidth());
		}
		if (mbounds.getY()+mbounds.getHeight() > cbounds.getHeight()) {
			ty = cbounds.getHeight()-(mbounds.getY()+mbounds.getHeight());
		}
		ratio = Math.min(ratio,1);
		if (ratio < 1 || tx != 0 || ty != 0) {
			Rectangle2D newBounds = new Rectangle2D.Double(
				mbounds.getX()+tx,mbounds.getY()+ty,
				mbounds.getWidth()*ratio,mbounds.getHeight()*ratio
			);
			m.setBounds(newBounds);
		}
	}
	
	public SelectionModel getSelectionModel() {
		return docEditor.getSelectionModel();
	}
	
	public void setMode(WorkspaceMode mode, AbstractAction action) {
		setAction(action);
		setMode(mode);
	}
	
	/**
	 * Offered to controls in list order, and the first control that returns true handles the move.
	 */
	public boolean translate(double dx, double dy, Object eventKey) {
		for (int a=0; a<controls.size(); a++) {
			if (controls.get(a).translate(dx,dy,eventKey)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void setMode(WorkspaceMode mode) {
		setMode(mode,true);
	}
	
	/**
	 * Entering playback clears the selection and ends editing in top-level text boxes, unwrapping
	 * one scroll pane level. Any other mode clears the playback history and sends a mouse-exited
	 * event to those text boxes.
	 */
	@Override
	public void setMode(WorkspaceMode mode, boolean fireListeners) {
		super.setMode(mode, fireListeners);
		if (mode == PLAYBACK_MODE) {
			docEditor.getSelectionModel().setSelection(new DocumentNode[0]);
			if (canvas == null) {
				return;
			}
			for (int i=0; i<canvas.getChildCount(); i++) {
				VisualComponent c = (VisualComponent)canvas.getChildAt(i);
				if (c instanceof VisualScrollPane) {
					c = (VisualComponent)((VisualScrollPane)c).getChildAt(0);
				}
				if (c instanceof VisualTextBox) {
					ApplicationFrame appFrame = getApplicationFrame();
					if (appFrame != null) {
						appFrame.setTextBoxEditing((VisualTextBox)c,false);
					}
				}
			}
		} else {
			canvasHistory.clear();
			
			if (canvas == null) {
				return;
			}
			
			for (int i=0; i<canvas.getChildCount(); i++) {
				VisualComponent c = (VisualComponent)canvas.getChildAt(i);
				if (c instanceof VisualScrollPane) {
					c = (VisualComponent)((VisualScrollPane)c).getChildAt(0);
				}
				if (c instanceof VisualTextBox) {
					((VisualTextBox)c).setMouse(null, MouseEvent.MOUSE_EXITED, true);
				}
			}
		}
	}
	
	public boolean showContextualMenu(WorkspaceMode mode, VisualComponent vc, MouseEvent e) {
		//don't actually do anything here except override this method.
		return false;
	}
	
	/**
	 * action must not be null, since equals is called on it. Change listeners get the same mode as
	 * old and new, so they refresh for the new action with no mode change.
	 */
	public void setAction(AbstractAction action) {
		if (!action.equals(getAction())) {
			this.action = action;
			WorkspaceMode oldMode = getMode();
			refreshCursor();
			fireChangeListeners(oldMode,oldMode);
		}
	}
	public AbstractAction getAction() {
		return action;
	}
	
	/**
	 * Binds the keystroke in both input maps to a new unique Integer id. With
	 * checkForEditingTextBox set and an ApplicationFrame ancestor, the action runs only in
	 * playback while no text box is editing. In any other window it runs unconditionally.
	 */
	public static void defineAction(JComponent jc, KeyStroke keyStroke, javax.swing.Action action,
	boolean checkForEditingTextBox) {
		Integer id = new Integer(actionCtr++);
		jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, id);
		jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, id);
		AbstractAction newAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				Window window = SwingUtilities.getWindowAncestor(jc);
				boolean consume = true;
				if (window instanceof ApplicationFrame && checkForEditingTextBox) {
					ApplicationFrame af = (ApplicationFrame)window;
					consume = !af.isTextBoxInEditingMode()
					&& af.getVisualCanvasPanel().getMode() == VisualCanvasPanel.PLAYBACK_MODE;
				}
				
				if (consume) {
					action.actionPerformed(new ActionEvent(action,0,null));
				}
			}
		};
		jc.getActionMap().put(id, newAction);
	}
	
	/**
	 * Shared by all panels, so two full screen sessions cannot be set up at once.
	 */
	private static Object vcpFullScreenLock = new Object();
	private static int actionCtr = 0;
	
	/**
	 * Builds a black FullScreenWindow owned by the application frame and fills it with the
	 * subclass's panel showing startCanvas, with Escape bound to exit. If anything throws before
	 * setup completes, the finally block dismisses full screen again.
	 */
	public void showFullScreen(VisualCanvas startCanvas, WorkspaceMode mode) {
		synchronized(vcpFullScreenLock) {
			if (FullScreenWindow.isFullScreen()) {
				return; //cannot have two full screen windows open at the same time
			}
			
			boolean finished = false;
			try {
				final ApplicationFrame<?> appFrame = getApplicationFrame();
				final FullScreenWindow fullScreenWindow = new FullScreenWindow(appFrame);
				fullScreenWindow.setBackground(Color.black);
				fullScreenWindow.setLayout(new GridBagLayout());
				final VisualCanvasPanel fullScreenPreview = createFullScreenPanel(fullScreenWindow);
				fullScreenPreview.setPaintingFocus(false);
				fullScreenPreview.setContentInsets(new Insets(0,0,0,0));
				fullScreenPreview.setPanelBackground(Color.black);
				fullScreenPreview.setBackground(Color.black);
				fullScreenPreview.setBorder(null);
				fullScreenPreview.setIncludeLineBorders(false);
				
				class SetupTearDown implements ComponentListener, WindowListener {
					public void windowActivated(WindowEvent e) {}
					public void windowClosed(WindowEvent e) {}
					public void windowClosing(WindowEvent e) {
						tearDown(e.getWindow());
					}
					public void windowDeactivated(WindowEvent e) {}
					public void windowDeiconified(WindowEvent e) {}
					public void windowIconified(WindowEvent e) {}
					public void windowOpened(WindowEvent e) {}
					public void componentMoved(ComponentEvent e) {}
					public void componentResized(ComponentEvent e) {}
					public void componentShown(ComponentEvent e) {
						setup();
					}
					public void componentHidden(ComponentEvent e) {
						tearDown((Window)e.getComponent());
					}

					/**
					 * Both closing and hiding the window lead to tearDown, so these flags make
					 * setup and tearDown run at most once each.
					 */
					private boolean setupCalled = false;
					private boolean tearDownCalled = false;
					
					private void setup() {
						if (setupCalled) {
							return;
						}
						setupCalled = true;
						fullScreenPreview.setMode(mode);
						fullScreenPreview.processHeavyweightComponents();
						
						VisualCanvasPanel otherVCP = appFrame.getVisualCanvasPanel();
						if (otherVCP != null) {
							otherVCP.processHeavyweightComponents();
						}					
					}

					/**
					 * Hands the canvas shown in full screen back to the application frame's panel,
					 * detaches the full screen panel, hides its heavyweights, and forces this
					 * panel back to startCanvas.
					 */
					private void tearDown(Window fullScreenWindow) {
						if (tearDownCalled) {
							return;
						}
						tearDownCalled = true;
						
						if (appFrame != null) {
							VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
							VisualCanvas vc = fullScreenPreview.getCanvas();
							
							if (vcp != null) {
								vcp.setCanvas(vc);
							}
							
							fullScreenPreview.setCanvas(null);
							
							fullScreenPreview.tearDownFullscreen();
							fullScreenPreview.processHeavyweightComponents();
							setCanvas(startCanvas,true,true);
						}
					}
				}
				
				final SetupTearDown setupTearDown = new SetupTearDown();
				
				fullScreenPreview.setMode(mode);
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.gridheight = GridBagConstraints.REMAINDER;
				c.weightx = 1;
				c.weighty = 1;
				c.fill = GridBagConstraints.BOTH;
				fullScreenWindow.add(fullScreenPreview,c);
				// Set after the panel is added to the window, so the canvas is shown inside its
				// final container.
				fullScreenPreview.setCanvas(startCanvas);
				fullScreenPreview.setScrollbarVisible(false);
				defineAction(fullScreenPreview,KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),fullScreenExitAction,true);
				fullScreenWindow.addComponentListener(setupTearDown);
				fullScreenWindow.addWindowListener(setupTearDown);
				fullScreenWindow.activate(null);
				
				fullScreenPreview.setZoom("ZOOM TO FIT");
				
				finished = true;
			} finally {
				if (!finished) {
					try {
						FullScreenWindow.dismissFullScreen();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	/**
	 * Subclasses create the panel that runs inside the full screen window.
	 */
	protected abstract VisualCanvasPanel createFullScreenPanel(FullScreenWindow fullScreenWindow);
	
	/**
	 * Hook that runs during full screen teardown, after the full screen panel has released its
	 * canvas.
	 */
	protected void tearDownFullscreen() {
		
	}
	
	static {
		// While in full screen, any modal dialog in the window list dismisses full screen.
		WindowList.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (FullScreenWindow.isFullScreen()) {
					Window[] w = WindowList.getWindows(false,false);
					for (int a=0; a<w.length; a++) {
						if (w[a] instanceof Dialog && ((Dialog)w[a]).isModal()) {
							FullScreenWindow.dismissFullScreen();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Bound to Escape in full screen panels through defineAction.
	 */
	private static javax.swing.Action fullScreenExitAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;
		public void actionPerformed(ActionEvent e) {
			FullScreenWindow.dismissFullScreen();
		}
	};
}
