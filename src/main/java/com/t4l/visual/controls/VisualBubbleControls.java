/*
 * Lets the user drag the anchor point of one selected bubble on the canvas. A selection listener
 * keeps selectedBubble current. recalculateHandle places a screen-space circle and an image
 * rectangle on the anchor, and paint draws it in normal, hover or pressed form. In processEvent, a
 * press on the handle acquires locks keyed by the event time and stores the pointer-to-anchor
 * offset. Each drag then performs a locally buffered SetBubbleAnchorAction. Releasing, or another
 * control consuming the event, ends selection, which releases the locks and flushes the buffered
 * action.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/** Controls for moving a bubble's anchor point.
 */
public class VisualBubbleControls extends VisualComponentControls {
	/**
	 * selected is true only after a press acquired the locks, and only then do drags move the
	 * anchor. indicated marks hover.
	 */
	boolean selected = false;
	boolean indicated = false;
	
	/**
	 * The handle path and handleBounds are in screen coordinates. handleBounds is null whenever no
	 * handle is shown.
	 */
	GeneralPath handle = new GeneralPath();
	Rectangle handleBounds;
	BufferedImage handleImage;
	BufferedImage selectedHandleImage;
	BufferedImage indicatedHandleImage;

	VisualBubble selectedBubble;

	/**
	 * Lock owner key taken from the press timestamp; null outside a drag transaction.
	 */
	Long eventKey;
	
	SelectionListener selectionListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			updateSelectedBubble();
		}
	};
	
	public VisualBubbleControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
		
		vcp.getSelectionModel().addChangeListener(selectionListener);
	}

	/**
	 * Text boxes and then scroll panes are replaced by their parents, so a text box in a scroll
	 * pane in a bubble resolves to the bubble. The same bubble appearing twice counts once. Two
	 * different bubbles clear the handle and leave no bubble selected.
	 */
	private void updateSelectedBubble() {
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		VisualBubble found = null;
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualTextBox) {
				selection[i] = selection[i].getParent();
			}
			if (selection[i] instanceof VisualScrollPane) {
				selection[i] = selection[i].getParent();
			}
			if (selection[i] instanceof VisualBubble) {
				if (found == null || found == selection[i]) {
					found = (VisualBubble) selection[i];
					selection[i] = null; // don't process again
				} else {
					handle.reset();
					handleBounds = null;
					selectedBubble = null;
					return;
				}
			}
		}
		if (found != null) {
			if (selectedBubble != found) {
				// The old handle's area is repainted before switching and the new one's after, so
				// both areas are redrawn.
				repaintHandle(false);
				selectedBubble = found;
				repaintHandle(false);
			}
		} else {
			repaintHandle(false);
			selectedBubble = null;
		}
	}
	
	/**
	 * Recomputes the handle first, so the repaint covers the current position. andBubble also
	 * repaints the bubble itself, which a drag needs.
	 */
	protected void repaintHandle(boolean andBubble) {
		recalculateHandle();
		
		if (handle != null) {
			vcp.repaint(handle, 4, true);
		}
		if (handleBounds != null) {
			vcp.repaint(handleBounds, 4, true);
		}
		if (selectedBubble != null && andBubble) {
			vcp.getRepaintable().repaint(selectedBubble);
		}
	}

	/**
	 * Caches keyed by the preference's handle image: the once-darkened copy is used for hover and
	 * the twice-darkened copy for pressed, so each image is darkened only once.
	 */
	private Hashtable<BufferedImage,BufferedImage> twiceDarkened = new Hashtable<BufferedImage,BufferedImage>();
	private Hashtable<BufferedImage,BufferedImage> onceDarkened = new Hashtable<BufferedImage,BufferedImage>();
	
	protected void recalculateHandle() {
		handle.reset();
		
		// Bubbles inside a table and locked bubbles get no handle.
		if (selectedBubble == null ||
			selectedBubble.isDescendantOf(VisualTable.class) ||
			selectedBubble.isLocked()) {
			handleBounds = null;
			return;
		}
		
		Point2D p = selectedBubble.getBubbleAnchor();
		vcp.calculateTransform().transform(p, p);
		
		// A circle of radius 6, 12 pixels across, centred on the anchor's screen position.
		double r = 6.0;
		handle.append(new Ellipse2D.Double(
			p.getX() - r, p.getY() - r,
			2.0 * r, 2.0 * r), false);
		
		handleImage = (BufferedImage)HandleSizePreference.getObject(new Object[] {
			VisualTransformImageHandles.SMALL_CIRCLE,
			VisualTransformImageHandles.MEDIUM_CIRCLE,
			VisualTransformImageHandles.LARGE_CIRCLE});

		// onceDarkened is filled in the same branch, so the lookup below finds an entry whenever
		// twiceDarkened did.
		selectedHandleImage = twiceDarkened.get(handleImage);
		if (selectedHandleImage == null) {
			BufferedImage bi = handleImage;
			bi = ImageUtilities.darken(bi);
			onceDarkened.put(handleImage, bi);
			bi = ImageUtilities.darken(bi);
			selectedHandleImage = bi;
			twiceDarkened.put(handleImage, bi);
		}
		indicatedHandleImage = onceDarkened.get(handleImage);
		// Centres the image on the anchor. An anchor at (100,40) with a 16×16 image gives the
		// rectangle (92,32,16,16).
		handleBounds = new Rectangle(
			(int)(p.getX() - ((double)handleImage.getWidth()) / 2.0),
			(int)(p.getY() - ((double)handleImage.getHeight()) / 2.0),
			handleImage.getWidth(),
			handleImage.getHeight());
	}
	
	/** Not used.
	 */
	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}
	
	/**
	 * When another control takes a mouse event, any drag ends and the hover look is dropped.
	 */
	public void eventWasConsumed(AWTEvent e) {
		if(e instanceof MouseEvent) {
			setSelected(false);
			setIndicated(false);
		}
	}
	
	/**
	 * Leaving the selected state ends the transaction, releasing locks and flushing the buffered
	 * anchor action.
	 */
	protected void setSelected(boolean b) {
		if (selected == b) {
			return;
		}
		selected = b;
		if (!b) {
			endTransaction();
		}
		repaintHandle(false);
	}
	
	protected void setIndicated(boolean b) {
		// While the application is quitting, clearing the hover flushes any buffered action, even
		// when indicated is already false.
		if (!b && WindowManager.isTryingToQuit()) {
			try {
				ActionManager actionManager = (docEditor == null ? null : docEditor.getActionManager());
				if (actionManager != null) {
					actionManager.flushBufferedAction();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (indicated == b) {
			return;
		}
		indicated = b;
		repaintHandle(false);
	}
	
	/**
	 * Union of the circle and image bounds, grown by 5 on every side. An empty path yields null.
	 */
	public Rectangle getBounds(VisualComponent c) {
		if (handle == null) {
			return null;
		}
		try {
			Rectangle r = MiscAWT.getBounds(handle).getBounds();
			r.add(handleBounds);
			r.x -= 5;
			r.y -= 5;
			r.width += 10;
			r.height += 10;
			return r;
		} catch (EmptyShapeException e) {
			return null;
		}
	}
	
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		// Draws only in the pass with no component. Anchor type 20 gets no handle.
		if (c != null) {
			return false;
		}
		
		if (selectedBubble == null) {
			return false;
		} else if (selectedBubble.getAnchorType() == 20) {
			return false;
		}
		
		// Works on a copy so the transform and composite changes stay out of the caller's
		// graphics.
		g = (Graphics2D)g.create();
		
		recalculateHandle();

		g.setTransform(screenTransform);

		// draw
		
		BufferedImage img;
		Composite oldComposite = null;
		
		// Locked or cloneable bubbles show the plain image at 40% opacity whatever the hover or
		// press state.
		if (selectedBubble.isLocked() || selectedBubble.isCloneable()) {
			oldComposite = g.getComposite();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
			img = handleImage;
		} else {
			if (selected) {
				img = selectedHandleImage;
			} else if (indicated) {
				img = indicatedHandleImage;
			} else {
				img = handleImage;
			}
		}
		
		if (handleBounds != null) {
			g.drawImage(img,
				handleBounds.x, handleBounds.y,
				handleBounds.x + handleBounds.width, handleBounds.y + handleBounds.height,
				0, 0, img.getWidth(), img.getHeight(),
				null);
		}
		
		if (oldComposite != null) {
			g.setComposite(oldComposite);
		}
		
		return false;
	}
	
	/**
	 * Offset from pointer to anchor at press time. An anchor at (50,50) pressed at (45,52) gives
	 * dx 5 and dy -2, so a drag to (60,60) sets the anchor to (65,58).
	 */
	private double dx, dy;

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		// Acts only on events over no member.
		if (m != null || selectedBubble == null) {
			return false;
		} else if (selectedBubble.getAnchorType() == 20) {
			return false;
		} else if (!(e instanceof MouseEvent)) {
			return false;
		}
		
		if (selectedBubble.isLocked() || selectedBubble.isCloneable()) {
			return false;
		}
		
		MouseEvent me = (MouseEvent)e;
		
		// Drags are checked before the hit test, so the anchor keeps following after the pointer
		// leaves the handle.
		if (selected && me.getID() == MouseEvent.MOUSE_DRAGGED) {
			repaintHandle(true); // erase old one (prior to position change)
			setAnchor(p.getX() + dx, p.getY() + dy);
			repaintHandle(true);
			return true;
		}

		// handleBounds is null when recalculateHandle produced no handle.
		if (handleBounds == null || !handleBounds.contains(me.getPoint())) {
			if (handle.contains(me.getPoint())) {
			}
			setIndicated(false);
			return false;
		}
		
		if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			// If the locks can't be acquired the handle isn't selected, but the press is still
			// consumed.
			if (beginTransaction(me.getWhen())) {
				setSelected(true);
				Point2D anchor = selectedBubble.getBubbleAnchor();
				dx = anchor.getX() - p.getX();
				dy = anchor.getY() - p.getY();
			}
			return true;
		} else if (me.getID() == MouseEvent.MOUSE_RELEASED) {
			setSelected(false);
		} else if (me.getID() == MouseEvent.MOUSE_ENTERED ||
			me.getID() == MouseEvent.MOUSE_MOVED) {
			setIndicated(true);
		}
		
		return true;
	}
	
	/**
	 * Ends any earlier transaction first, then tries to lock the bubble and its descendants under
	 * the new key.
	 */
	private boolean beginTransaction(long timestamp) {
		endTransaction();
		eventKey = new Long(timestamp);
		return docEditor.getActionManager().acquireLocks(
			eventKey,
			DocumentNodeLock.lockDescendants(selectedBubble));
	}
	
	/**
	 * Releases locks only when a key exists and returns that result, otherwise false. The finally
	 * block always flushes the buffered action and clears the key, even if the release throws.
	 */
	private boolean endTransaction() {
		try {
			if (eventKey != null) {
				return docEditor.getActionManager().releaseLocks(
					eventKey,
					DocumentNodeLock.lockDescendants(selectedBubble));			
			}
			return false;
		} finally {
			try {
				docEditor.getActionManager().flushBufferedAction();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			eventKey = null;
		}
	}
	
	/**
	 * The action carries eventKey and is buffered locally; endTransaction flushes it. A
	 * LockedException is printed and the anchor is left unchanged.
	 */
	protected void setAnchor(double x, double y) {
		Point2D p = new Point2D.Double(x, y);
		
		try {
			SetBubbleAnchorAction action = new SetBubbleAnchorAction(
				docEditor.getActionManager().newActionContext(),
				selectedBubble, p, eventKey);
			action.setBufferedLocally(true);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}
	
}
