package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Transform;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.text.effects.BasicCanvasEffects;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

/** 
 * Controls that let the user pan and zoom a target rectangle
 * over the canvas.
 */ 
public class VisualPanAndZoomControls extends VisualRectangularHandleControls
										  implements KeyListener,
										  			 MouseListener,
										  			 MouseMotionListener {
	
	private static final String	TARGET_RECTANGLE_PROPERTY	= "target_rectangle";
	
	/**
	 * Field initializers run after super() and before the rest of this body, so modeListener,
	 * selectionListener and actionListener are already assigned when they are registered here.
	 */
	public VisualPanAndZoomControls(VisualCanvasPanel vcp) {
		super(vcp);

		// listen for changes to the vcp.mode
		vcp.addPropertyChangeListener(modeListener);
		vcp.getSelectionModel().addChangeListener(selectionListener);
		
		vcp.getDocumentEditor().getActionManager().addActionListener(
				actionListener);
	}
	
	Point2D	originalDragLocation = null;
	
	/**
	 * while dragging, either resizes the target rectangle by the selected
	 * handle or pans it within the canvas, then repaints and consumes
	 * the event.
	 */
	public void mouseDragged(MouseEvent e) {
		
		if (!isActive()) {
			return;
		}
		
		Point2D dragPoint = vcp.transformToAbstract(e.getPoint());
		
		Rectangle2D originalTarget = getTargetRectangle();
		
		if (originalTarget == null) {
			return;
		}
		
		// The target is stored as proportions of the canvas, so it is scaled up to canvas units
		// before being compared with the drag point. On an 800x600 canvas, (0.25, 0.5, 0.5, 0.25)
		// becomes (200, 300, 400, 150).
		Rectangle2D target = getConcreteTarget(vcp.getCanvas(), originalTarget);
		
		VisualCanvas canvas = vcp.getCanvas();
		
		if (selectedHandle != null) {
			Rectangle2D newTarget = updateAnchor(target,
												 dragPoint,
												 true,
												 canvas.getBounds());
			
			if (newTarget.getWidth() < 1 || newTarget.getHeight() < 1) {
				// canvas shrank to nothing!  maintain the min width (i.e., 
				// 1 pix) with the correct aspect ratio
				double newWidth = Math.max(newTarget.getWidth(), 1);
				// The height follows from the width and the canvas aspect ratio. On an 800x600
				// canvas a width of 1 gives a height of 0.75.
				double newHeight = newWidth * canvas.getHeight() / canvas.getWidth(); 
				newTarget.setFrame( newTarget.getX(),
									newTarget.getY(),
									newWidth,
									newHeight);
			}
			Rectangle2D abstractTarget = getAbstractTarget(canvas, newTarget);
			setTargetRectangle(abstractTarget);
		} else {
			// handle scrolling within the canvas. this is a little
			// trickier since we have to move everything around.
			if (originalDragLocation == null) {
				return;
			}
			
			// The offset is measured from the previous drag event, not from the press, because
			// originalDragLocation is moved forward after each step.
			AffineTransform translate = AffineTransform.getTranslateInstance(
						dragPoint.getX() - originalDragLocation.getX(), 
						dragPoint.getY() - originalDragLocation.getY());
			
			Rectangle2D newTarget = 
				AffineTransformUtils.transform(translate, target);
			
			// now fit this in the canvas
			
			if (newTarget.getX() < 0) {
				// get to left edge
				newTarget.setFrame(
						0, newTarget.getY(),
						newTarget.getWidth(), newTarget.getHeight());
			}

			// The left and top clamps run before the right and bottom ones. If the target is
			// larger than the canvas, the later clamp wins: x ends at canvas width minus target
			// width, which is negative.
			if (newTarget.getY() < 0) {
				// get to top edge
				newTarget.setFrame(
						newTarget.getX(), 0,
						newTarget.getWidth(), newTarget.getHeight());
			}

			if (newTarget.getMaxX() > canvas.getWidth()) {
				// get to right edge
				newTarget.setFrame(
						canvas.getWidth() - newTarget.getWidth(), newTarget.getY(),
						newTarget.getWidth(), newTarget.getHeight());
			}
			
			if (newTarget.getMaxY() > canvas.getHeight()) {
				// get to bottom edge
				newTarget.setFrame(
						newTarget.getX(), canvas.getHeight() - newTarget.getHeight(),
						newTarget.getWidth(), newTarget.getHeight());
			}
			
			// The target is converted back to proportions so it keeps the same relative place if
			// the canvas size changes.
			Rectangle2D abstractTarget = getAbstractTarget(canvas, newTarget);
			setTargetRectangle(abstractTarget);
			
			// update original drag point
			originalDragLocation = dragPoint;
		}
		vcp.repaint();
		e.consume();
	}

	/**
	 * converts an absolute x,y and width,height into proportions of the
	 * canvas width and height.
	 * 
	 * @param  canvas
	 * @param  concreteTarget
	 * @return rectangle2D
	 */
	private Rectangle2D getAbstractTarget(VisualCanvas canvas,
			Rectangle2D concreteTarget) {
		
		// This is the inverse of getConcreteTarget. On an 800x600 canvas, (200, 300, 400, 150)
		// becomes (0.25, 0.5, 0.5, 0.25). A canvas of zero width or height yields infinite or NaN
		// values.
		Rectangle2D abstractTarget = 
			new Rectangle2D.Double (concreteTarget.getX() / canvas.getWidth(),
									concreteTarget.getY() / canvas.getHeight(),
									concreteTarget.getWidth() / canvas.getWidth(),
									concreteTarget.getHeight() / canvas.getHeight());
		
		return abstractTarget;
	}
	
	/**
	 * We store abstractTarget x,y and width,height as proportions of canvas width
	 * and height, so we convert to an absolute x,y and width,height with
	 * our knowledge of the canvas.
	 * 
	 * @param  canvas
	 * @param  abstractTarget
	 * @return rectangle2D
	 */
	private Rectangle2D getConcreteTarget(VisualCanvas canvas,
			Rectangle2D abstractTarget) {
		
		Rectangle2D concreteTarget = 
			new Rectangle2D.Double (abstractTarget.getX() * canvas.getWidth(),
									abstractTarget.getY() * canvas.getHeight(),
									abstractTarget.getWidth() * canvas.getWidth(),
									abstractTarget.getHeight() * canvas.getHeight());
		
		return concreteTarget;
	}

	/**
	 * a listener for mode changes.  entering the pan and zoom mode
	 * prepares it, leaving it cleans up; either way the window is repainted.
	 */
	PropertyChangeListener modeListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("mode")) {
				// Modes are compared by identity, and only a real change into or out of pan and
				// zoom mode triggers preparation or cleanup.
				boolean wasInPanAndZoomMode = 
					e.getOldValue() == VisualCanvasPanel.PAN_AND_ZOOM_MODE;
				
				boolean nowInPanAndZoomMode = 
					e.getNewValue() == VisualCanvasPanel.PAN_AND_ZOOM_MODE;
				
				if (nowInPanAndZoomMode != wasInPanAndZoomMode) {
					if (nowInPanAndZoomMode) {
						preparePanAndZoomMode();
					} else  {
						leavePanAndZoomMode();
					}
					Window w = SwingUtilities.getWindowAncestor(vcp);
					if (w != null) {
						w.repaint();
					}
				}
			}
		}
		
	};
	
	BufferedImage canvasImage = null;
	
	/**
	 * grabs an image of the current canvas and saves it.
	 */
	protected void preparePanAndZoomMode() {
		VisualCanvas canvas = vcp.getCanvas();
		if (canvas != null) {
			// checkout a new image each time because we don't know
			// if we're dealing with the same canvas or not.
			canvasImage = ImageUtilities.checkoutImage(
					canvas.getWidth(), canvas.getHeight());
			// The snapshot is taken when the mode is entered, so later canvas changes do not show
			// in it until the mode is entered again.
			canvas.paint(canvasImage);
		}
	}
	
	/**
	 * checkin the old image and clear the pointer
	 */
	protected void leavePanAndZoomMode() {
		// This is called even when no image was checked out, in which case canvasImage is null.
		ImageUtilities.checkinImage(canvasImage);
		canvasImage = null;
	}
	
	/**
	 * switch back to the default mode when the selection changes
	 */
	SelectionListener selectionListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel , DocumentNode[] oldSelection, DocumentNode[] newSelection){  
			// Any selection change while in pan and zoom mode exits to the default mode, and that
			// change in turn runs leavePanAndZoomMode through modeListener.
			if (vcp.getMode() == VisualCanvasPanel.PAN_AND_ZOOM_MODE) {
				// select is deemed to exit pan and zoom
				vcp.setMode(ScrollablePreview.DEFAULT_MODE);
			}
		}
	};
	ActionManagerListener actionListener = new ActionManagerListener() {

		public void actionPerformed(ActionManagerEvent e) {
			if (vcp.getMode() != VisualCanvasPanel.PAN_AND_ZOOM_MODE) {
				// we only care if we're in pan and zoom mode
				return;
			}
			
			// Only actions that report themselves visual for the event context end the mode. Other
			// actions leave the target untouched.
			if (e.getSourceAction() instanceof com.t4l.action.Action 
				&& e.getSourceAction().isVisual(e.getContext()) ) {
				    // a visual action is deemed to exit pan and zoom
					vcp.setMode(ScrollablePreview.DEFAULT_MODE);
			}
		}
	};
	
	/**
	 * no-op
	 */
	@Override
	public void doMouseMoved(MouseEvent e) {
	}
	
	/**
	 * in pan and zoom mode every location is claimed.
	 */
	@Override
	public boolean contains(VisualComponent c, Point2D p) {
		// Claiming every point while in this mode lets these controls receive all mouse events
		// over the panel.
		if (vcp.getMode() == VisualCanvasPanel.PAN_AND_ZOOM_MODE) {
			return true;
		}
		
		return false;
	}

	@Override
	public void eventWasConsumed(AWTEvent e) {
		
	}
	
	PropertyChangeSupport	propertyChangeSupport = new PropertyChangeSupport(
			this);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	Rectangle2D targetRectangle = null;
	
	/**
	 * set the current target rectangle and fire a property change event.
	 * 
	 * @param  target
	 */
	public void setTargetRectangle(Rectangle2D target) {
		Rectangle2D oldTarget = targetRectangle; 
		targetRectangle = target;
		// PropertyChangeSupport sends no event when the old and new values are equal and non-null.
		propertyChangeSupport.firePropertyChange(TARGET_RECTANGLE_PROPERTY,
				oldTarget, target);
	}

	/**
	 * if the targetRectangle hasn't been set, then set it to the 
	 * default zoom rectangle. 
	 * 
	 * a targetRectangle has been set, use the existing value
	 * 
	 * @return rectangle2D
	 */
	public Rectangle2D getTargetRectangle() {
		// If there is no canvas, the target stays null and the default is tried again on the next
		// call.
		if (targetRectangle == null) {
			Rectangle2D newTarget = null;
			if (vcp.getCanvas() != null) {
				// The shared default is cloned so that later setFrame calls on the target never
				// alter the constant.
				newTarget = (Rectangle2D)
							BasicCanvasEffects.DEFAULT_ZOOM_RECTANGLE.clone();
			}
			setTargetRectangle(newTarget);
		}
		
		return targetRectangle;
	}

	/**
	 * paints the target rectangle and its handles while in pan and zoom mode.
	 */
	@Override
	public boolean paint(Graphics2D g, VisualComponent c,
			AffineTransform screenTransform, AffineTransform abstractTransform) {
		
		if (!isActive()) {
			return false;
		}
		
		if (vcp.getMode() != VisualCanvasPanel.PAN_AND_ZOOM_MODE) {
			return false;
		}
		// This paints only on the pass with no component, so the overlay is drawn once for the
		// whole canvas.
		if (c != null) {
			return false;
		}

		Rectangle2D target = getTargetRectangle();
		Rectangle2D concreteTarget = getConcreteTarget(vcp.getCanvas(), target);
		
		VisualTransformControls vtc = VisualComponentControls.get(vcp,
				VisualTransformControls.class);
		
		if (vtc == null) {
			return false;
		}
		
		Transform transform = vtc.getTransform();
		
		if (transform != null) {
			target = transform.transform(target).getBounds2D();
		}

		Rectangle2D screenTransformedTarget = vcp.transformToScreen(concreteTarget);
		
		// Working on a copy keeps the transform and colors set here from leaking into the caller's
		// Graphics2D.
		g = (Graphics2D) g.create();
		g.setTransform(screenTransform);
		
		Color lightGray = new Color(Color.lightGray.getRed(), Color.lightGray
				.getGreen(), Color.lightGray.getBlue(), 128);
		Color darkGray = new Color(Color.darkGray.getRed(), Color.DARK_GRAY
				.getGreen(), Color.darkGray.getBlue(), 200);
		
		g.setColor(lightGray);
		g.fill(screenTransformedTarget);
		g.setColor(darkGray);
		g.draw(screenTransformedTarget);
		
		// The handles are given in canvas units, in the order top-left, top-right, bottom-left,
		// bottom-right.
		paintHandles(g, screenTransform, 
						new Point2D.Double(concreteTarget.getX(), concreteTarget.getY()),
						new Point2D.Double(concreteTarget.getMaxX(), concreteTarget.getY()),
						new Point2D.Double(concreteTarget.getX(), concreteTarget.getMaxY()),
						new Point2D.Double(concreteTarget.getMaxX(), concreteTarget.getMaxY()));

		return true;
	}

	@Override
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p,
			AffineTransform screenTransform, AffineTransform abstractTransform) {
		// no-op
		return false;
	}

	/**
	 * no-op
	 */
	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * if the press falls within the target rectangle, remember its
	 * location as the start of a pan; otherwise clear it.
	 */
	@Override
	public void doMousePressed(MouseEvent e) {
		
		if (!isActive()) {
			return;
		}
		
		Point2D mouseLocation = vcp.transformToAbstract(e.getPoint());
		
		Rectangle2D abstractTarget = getTargetRectangle();
		// A press outside the target clears the drag start, so a later drag without a selected
		// handle does nothing.
		Rectangle2D target = abstractTarget == null ? null
				: getConcreteTarget(vcp.getCanvas(), abstractTarget);
		
		if (target != null && target.contains(mouseLocation)) {
			originalDragLocation = mouseLocation;
		}
		else {
			originalDragLocation=null;
		}

	}
	
	/**
	 * very simple: we're done.  set originalDragLocation
	 * to null again
	 */
	@Override
	public void doMouseReleased(MouseEvent e) {
		// Clearing this ends the pan, so stray drags after release are ignored until the next
		// press inside the target.
		originalDragLocation = null;
	}
	
	boolean isActive = true;
	
	public boolean isActive() {
		
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}


}
