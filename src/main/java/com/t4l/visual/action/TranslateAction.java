/*
 * Moves a set of document nodes by a fixed offset, and undo moves them back by the negated offset.
 * The constructor can round the offset to whole units when an image is involved. It then clamps
 * each axis so that, when the canvas panel forbids off-screen dragging, at least a fifth of the
 * group's bounds stays on the canvas. Consecutive translations merge by summing their offsets.
 * doWork and undoWork act only on root objects. They redirect a scroll pane that wraps a netcast
 * channel to that channel, and they leave netcast channels and episodes unmoved.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.Rectangle2D;
import java.util.Collection;

public class TranslateAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;
	
	/**
	 * A mutable static switch, read only by the constructor, so changing it affects only actions
	 * built afterwards.
	 */
	public static boolean ROUND_IMAGE_TRANSLATIONS = false;
	
	/**
	 * A depth-first search through child arrays that stops at the first VisualImage found at any
	 * depth.
	 */
	protected static boolean containsVisualImage(Object[] obj) {
		for(int i = 0; i < obj.length; i++) {
			if(obj[i] instanceof VisualImage) { return true; }
			if(obj[i] instanceof DocumentNode) {
				DocumentNode node = (DocumentNode) obj[i];
				
				boolean found = containsVisualImage(node.getChildArray());
				
				if(found) {
					return found;
				}
			}
		}
		
		return false;
	}
	
	public TranslateAction(
			InitiatingActionContext context,
			DocumentNode[] obj, double dx, double dy, Object eventKey) throws LockedException {
		super(context, obj, eventKey);
		
		if(ROUND_IMAGE_TRANSLATIONS) {
			if(containsVisualImage(obj)) {
				// The int cast truncates toward zero, so the half is added or subtracted by sign
				// to round half away from zero. For example, 2.5 becomes 3, -2.5 becomes -3, and
				// -2.4 becomes -2.
				if(dx >= 0d) {
					dx = (int) (dx + 0.5d);
				} else {
					dx = (int) (dx - 0.5d);
				}
				if(dy >= 0d) {
					dy = (int) (dy + 0.5d);
				} else {
					dy = (int) (dy - 0.5d);
				}
			}
		}
		
		// Clamping runs after rounding, so a clamped offset can be fractional again.
		this.dx = restrictDX(context.getDocumentEditor(), obj, dx);
		this.dy = restrictDY(context.getDocumentEditor(), obj, dy);
		
		// An empty node array is rejected even though the offsets were already computed.
		if (obj.length == 0) {
			throw new IllegalArgumentException("Could not translate an empty set of objects.  obj.length = 0.");
		}
	}
	
	@Override
	public boolean abortIfLocked() {
		return false;
	}
	
	/**
	 * Returns an x offset that keeps at least 20% of the combined bounds' width inside the canvas.
	 * For example, with a canvas at x 0 and width 1000, bounds at x 100 and width 50, and dx -300,
	 * the new right edge is -150, which is below leftMin 10. The result is 10 - 150 = -140, which
	 * leaves 10 units, a fifth of the width, on the canvas.
	 */
	private static double restrictDX(DocumentEditor docEditor, DocumentNode[] obj, double dx) {
		VisualCanvasPanel vcp = null;
		if(docEditor.getRootFrame() instanceof ApplicationFrame) {
			vcp = ((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel();
		}
		// Clamping applies only when the root frame supplies a canvas panel and that panel has
		// off-screen dragging disabled. Otherwise dx is returned unchanged.
		if(vcp != null && ! vcp.isDraggingOffscreenEnabled()) {
			Rectangle2D oldRect = MiscAWT.getBounds(obj);
			Rectangle2D newRect = new Rectangle2D.Double(oldRect.getX() + dx, oldRect.getY(), oldRect.getWidth(), oldRect.getHeight());
			
			Rectangle2D canvasRect = vcp.getCanvas().getBounds();
			
			double leftMin = canvasRect.getX() + 0.2d * newRect.getWidth();
			double rightMax = canvasRect.getX() + canvasRect.getWidth() - 0.2d * newRect.getWidth();
			
			if(newRect.getX() + newRect.getWidth() < leftMin) {
				double acceptableDX = leftMin - (oldRect.getX() + oldRect.getWidth());
				
				return acceptableDX;
			} else if(newRect.getX() > rightMax) {
				double acceptableDX = rightMax - oldRect.getX();
				
				return acceptableDX;
			} else {
				return dx;
			}
		} else {
			return dx;
		}
	}
	
	/**
	 * Mirrors restrictDX on the vertical axis, using heights and the canvas top and bottom.
	 */
	private static double restrictDY(DocumentEditor docEditor, DocumentNode[] obj, double dy) {
		VisualCanvasPanel vcp = null;
		if(docEditor.getRootFrame() instanceof ApplicationFrame) {
			vcp = ((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel();
		}
		if(vcp != null && ! vcp.isDraggingOffscreenEnabled()) {
			Rectangle2D oldRect = MiscAWT.getBounds(obj);
			Rectangle2D newRect = new Rectangle2D.Double(oldRect.getX(), oldRect.getY() + dy, oldRect.getWidth(), oldRect.getHeight());
			
			Rectangle2D canvasRect = vcp.getCanvas().getBounds();
			
			double topMin = canvasRect.getY() + 0.2d * newRect.getHeight();
			double bottomMax = canvasRect.getY() + canvasRect.getHeight() - 0.2d * newRect.getHeight();
			
			if(newRect.getY() + newRect.getHeight() < topMin) {
				double acceptableDY = topMin - (oldRect.getY() + oldRect.getHeight());
				
				return acceptableDY;
			} else if(newRect.getY() > bottomMax) {
				double acceptableDY = bottomMax - oldRect.getY();
				
				return acceptableDY;
			} else {
				return dy;
			}
		} else {
			return dy;
		}
	}
	
	/**
	 * These hold the final offsets after rounding, clamping and any merging, and both doWork and
	 * undoWork read them.
	 */
	double dx,dy;
	
	@Override
	protected boolean isConsideringTree() {
		return false;
	}

	@Override
	public String toString() {
		return "TranslateAction[dx=" + dx + " dy=" + dy + " key=" + getEventKey() + "]";
	}

	@Override
	protected boolean concatenateAfter(ActionContext context, Action priorAction) {
		// The prior action is cast without a check. After the sum, this action's offsets equal the
		// total of both moves.
		TranslateAction t = (TranslateAction) priorAction;
		
		dx += t.dx;
		dy += t.dy;
		
		return true;
	}
	
	@Override
	public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
		// The lock set is derived from the changed nodes through DocumentNodeLock.lockDescendants.
		DocumentNode[] changedObjects = getChangedObjects(context, false);
		return DocumentNodeLock.lockDescendants(changedObjects);
	}

	@Override
	public void doWork(ActionContext context, TaskDescription task) {
		// The changed objects pass through DocumentNodeUtils.filterRootObjects before moving.
		// undoWork uses the same filter, so both act on the same nodes.
		DocumentNode[] obj = DocumentNodeUtils.filterRootObjects(getChangedObjects(context));
		
		for (int i = 0; i < obj.length; i++) {
			Object element = obj[i];

			if (element instanceof VisualMember) {
				VisualMember m = (VisualMember) element;
				// When a scroll pane's first child is a netcast channel, m becomes that channel.
				// The check below then skips it, so such a scroll pane is not moved at all.
				if(m instanceof VisualScrollPane &&((VisualScrollPane) m).getChildAt(0) instanceof VisualNetcastChannel) {
					m = (VisualMember) ((VisualScrollPane) m).getChildAt(0);
				}
				if(!(m instanceof VisualNetcastEpisode) && !(m instanceof VisualNetcastChannel)) {  // Don't translate netcasts or episodes.
					m.translate(dx, dy);
				}
			}
		}
	}
	
	@Override
	public void undoWork(ActionContext context, TaskDescription task) {
		DocumentNode[] obj = DocumentNodeUtils.filterRootObjects(getChangedObjects(context));

		for (int i = 0; i < obj.length; i++) {
			Object element = obj[i];

			if (element instanceof VisualMember) {
				VisualMember m = (VisualMember) element;
				if(m instanceof VisualScrollPane &&((VisualScrollPane) m).getChildAt(0) instanceof VisualNetcastChannel) {
					m = (VisualMember) ((VisualScrollPane) m).getChildAt(0);
				}
				if(!(m instanceof VisualNetcastEpisode) && !(m instanceof VisualNetcastChannel)) {  // Don't translate netcasts or episodes.
					// Undo applies the negated offsets, so it depends on dx and dy being unchanged
					// since doWork.
					m.translate(-dx, -dy);
				}
			}
		}
	}
}
