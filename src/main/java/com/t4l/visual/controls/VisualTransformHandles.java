/*
 * Abstract base for on-canvas transform handles: it tracks which handle the mouse is over or has
 * grabbed, turns drags into abstract-space points for a subclass, and supplies static helpers that
 * rescale a rectangle from a dragged handle. processMouseEvent hit-tests with getHandleIndex and
 * records the result through setHandle, which repaints and fires a SelectionChangedEvent. On a
 * drag it takes the handle's spot on the original rectangle, applies the current transform, snaps
 * the mouse to the guides and calls mouseDragged. reset stores the original rectangle and a new
 * transform, and the drag path does nothing until an original rectangle is set.
 */
package com.t4l.visual.controls;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Transform;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

/**
 * A VisualTransformHandles is a UI element for drawing and interacting with
 * handles that control transformation. VisualTransformHandles have a class, a
 * physical appearance, and can be in any of several states. The class parameter
 * is one of the HandleType enums, and controls how the handles should look and
 * move around. The state, which is "none", "indicated", or "selected",
 * controls how a particular handle should look. "Indicated" is when the mouse
 * moves over the handle (producing shading or some other feedback effect). The
 * drawing code is responsible for implementing the graphic effects appropriate
 * for transform handles in general and for the state of a particular one.
 */
public abstract class VisualTransformHandles {

	/**
	 * Canvas the handles belong to; it converts between screen and abstract space, supplies the
	 * guides and zoom, and receives the repaints.
	 */
	protected VisualCanvasPanel vcp;
	
	/**
	 * Handle families a subclass can show; setHandlesUsed stores them and getHandlesUsed reports
	 * them.
	 */
	public enum HandleType { CORNER, EDGE, CIRCLE };

	/**
	 * ROTATION is placed at the top centre of the original rectangle in processMouseEvent, the
	 * same spot as NORTH; scaleRectangle throws for it.
	 */
	public enum Handle { NORTHWEST, NORTH, NORTHEAST, WEST, EAST, SOUTHWEST, SOUTH, SOUTHEAST, ROTATION };

	/**
	 * A null handle is paired with NONE whenever nothing is under the mouse or grabbed.
	 */
	public enum State { NONE, INDICATED, SELECTED };
	
	/**
	 * fireChangeListeners picks which of these two methods to call from the event's class.
	 */
	public interface TransformHandleListener {
		public void selectionChanged( SelectionChangedEvent tse );
		public void transformChanged( TransformChangedEvent e );
	}
	
	public static class TransformChangedEvent extends ChangeEvent {
		private static final long serialVersionUID = 1L;
		public TransformChangedEvent( Object source ) {
			super( source );
		}
	}

	public static class SelectionChangedEvent extends ChangeEvent {
		private static final long serialVersionUID = 1L;
		public SelectionChangedEvent( Object source ) {
			super( source );
		}
	}
	
  /**
   * Changed only through setHandle in this class, which compares both fields before doing any
   * work.
   */
  Handle currentHandle = null;
  State currentState = State.NONE;
  
	/**
	 * Component-wise average, e.g. (0,0) and (10,4) give (5,2).
	 */
	protected static Point2D midpoint(Point2D a, Point2D b) {
		return new Point2D.Double( (a.getX()+b.getX())/2, (a.getY()+b.getY())/2 );
	}
	
	/**
	 * Controls whether the transformations are shown in unclipped space
	 */
	static public boolean SHOW_UNCLIPPED_SPACE = true;
	/**
	 * Global switch shared by every instance; when true, projectPointToTransformDirection also
	 * passes dragged points through VisualTransformControls.constrainMouseDrag.
	 */
	static public boolean CONSTRAIN_HANDLES = false;
	
	/**
	 * An abstract rectangle describing what region of absolute space the
	 * VisualTransformHandles should be displayed around. Can be null if it
	 * is unknown, but not all operations can be performed without knowing this.
	 */
	Rectangle2D originalAbstractRect;
	
	/**
	 * Stored as a clone by setTransform and handed out as a clone by getTransform; it stays null
	 * until setTransform runs, which reset does.
	 */
	Transform transform; 

	/**
	 * A list of TransformHandleListeners who want to be notified when something
	 * changes in this transform handle.
	 */
	Vector<TransformHandleListener> changeListeners = new Vector<TransformHandleListener>();
	
	/**
	 * setHandlesUsed runs before vcp is assigned, so a subclass's setHandlesUsed must not use vcp.
	 */
	public VisualTransformHandles( VisualCanvasPanel vcp, HandleType[] handleTypes ) {
		setHandlesUsed( handleTypes );
		this.vcp = vcp;
		vcp.addPropertyChangeListener( new PropertyChangeListener() {
			public void propertyChange( PropertyChangeEvent e ) {
				// A change to this canvas property drops any indicated or selected handle, which
				// repaints and fires a selection event.
				if( e.getPropertyName().equals( "VisualCanvas Property" ) )
					setHandle( null, State.NONE );
			}
		} );
	}
	
	protected abstract void setHandlesUsed( HandleType[] handleTypes );
	
	protected abstract Set<HandleType> getHandlesUsed();
	
	
	/**
	 * A listener already in the list is ignored, so adding it twice still gives one notification
	 * per event.
	 */
	public void addChangeListener(TransformHandleListener listener) {
		if (changeListeners.contains(listener)) return;
		changeListeners.add(listener);
	}
	
	public void removeChangeListener( TransformHandleListener listener ) {
  	changeListeners.remove( listener );
	}
		
	/**
	 * Walks the Vector by index; an exception from one listener is printed and swallowed so the
	 * later listeners still run, and ChangeEvents of any other class reach no listener.
	 */
	protected void fireChangeListeners(ChangeEvent e) {
		for (int i = 0; i < changeListeners.size(); i++) {
		  TransformHandleListener listener = changeListeners.get(i);
			try {
				if (e instanceof SelectionChangedEvent)
					listener.selectionChanged((SelectionChangedEvent)e);
				else if (e instanceof TransformChangedEvent)
					listener.transformChanged((TransformChangedEvent)e);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the point lies on no handle; processMouseEvent always passes false for
	 * requireExact.
	 */
	protected abstract Handle getHandleIndex( Point2D point, boolean requireExact );
	
	/**
	 * Scratch points reused across drag events; originalLocation and newLocation are replaced by
	 * the objects transformToAbstract returns.
	 */
	private Point2D originalLocation = new Point2D.Double(),
  								currentLocation = new Point2D.Double(),
  								newLocation = new Point2D.Double();
	/**
	 * Processes a mouse event. If the event is consumed (returns true), then
	 * don't pass it along to other MouseListeners.
	 */
	public boolean processMouseEvent(MouseEvent e, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Moving over a handle marks it indicated and consumes the event; moving off every handle
		// clears the state but leaves the event for other listeners.
		if (e.getID() == MouseEvent.MOUSE_MOVED) {
			Handle indicatedHandle = getHandleIndex(e.getPoint(), false);
			if (indicatedHandle != null) {
				setHandle(indicatedHandle, State.INDICATED);
				return true;
			} else {
				setHandle(null, State.NONE);
			}
		} else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			// A press off every handle changes nothing and is not consumed.
			Handle clickedHandle = getHandleIndex(e.getPoint(), false);
			if (clickedHandle != null) {
				setHandle(clickedHandle, State.SELECTED);
				return true;
			}
    } else if( e.getID() == MouseEvent.MOUSE_RELEASED ) {
      // Any release clears the handle, and the event is not consumed.
      setHandle( null, State.NONE );
		} else if( e.getID() == MouseEvent.MOUSE_DRAGGED && 
					     currentHandle != null && 
					     originalAbstractRect != null ) { 
      // Handle positions are read on the untransformed original rectangle in screen space, e.g.
      // screen rect (10,20,100,50) puts NORTHEAST at (110,20) and WEST at (10,45).
      Rectangle2D originalRect = vcp.transformToScreen( originalAbstractRect );
			if( currentHandle == Handle.NORTHWEST )
				originalLocation.setLocation( originalRect.getX(), originalRect.getY() );
			else if( currentHandle == Handle.NORTH )
				originalLocation.setLocation( originalRect.getCenterX(), originalRect.getY() );
			else if( currentHandle == Handle.NORTHEAST )
				originalLocation.setLocation( originalRect.getMaxX(), originalRect.getY() );
			else if( currentHandle == Handle.SOUTHWEST )
		    originalLocation.setLocation( originalRect.getX(), originalRect.getMaxY() );
			else if( currentHandle == Handle.SOUTH )
				originalLocation.setLocation( originalRect.getCenterX(), originalRect.getMaxY() );
			else if( currentHandle == Handle.SOUTHEAST )
				originalLocation.setLocation( originalRect.getMaxX(), originalRect.getMaxY() );
			else if( currentHandle == Handle.EAST )
			  originalLocation.setLocation( originalRect.getMaxX(), originalRect.getCenterY() );
			else if( currentHandle == Handle.WEST )
			  originalLocation.setLocation( originalRect.getX(), originalRect.getCenterY() );
			else if( currentHandle == Handle.ROTATION ) 
			  originalLocation.setLocation( originalRect.getCenterX(), originalRect.getY() );
			// Maps the chosen screen point back, giving the handle's untransformed position in
			// abstract space.
			originalLocation = vcp.transformToAbstract( originalLocation );
			// currentLocation becomes the spot where the handle now sits under the current
			// transform.
			transform.transform( originalLocation, currentLocation );
			newLocation.setLocation( e.getX(), e.getY() );
			// The mouse position is converted to abstract space before snapping, so the guides
			// work in the same units as the shape.
			newLocation = vcp.transformToAbstract( newLocation );
			Guides guides = vcp.getGuides();
			// Snap tolerance is pointWidth screen pixels expressed in abstract units; at zoom 2 it
			// covers half of pointWidth in abstract space.
			float precision = (float)(VisualShapeControls.pointWidth/vcp.getZoom() );
			// adjustPoint may move newLocation onto a nearby guide before the subclass sees it.
			guides.adjustPoint(newLocation, precision);
			
			// The raw modifier bits from the event are passed through for the subclass to read.
			mouseDragged( currentHandle, e.getModifiers(), originalLocation, currentLocation, newLocation );
			return true;
		} else if( e.getID() == MouseEvent.MOUSE_EXITED && 
				       currentHandle != null &&
				       currentState == State.SELECTED )
		  return true;
		// Drags without a handle or original rectangle and any other event types reach here
		// unconsumed; an exit while a handle is selected is consumed instead.
		return false;
	}
	
	public Handle getCurrentHandle() {
		return currentHandle;
	}
	
	public State getCurrentState() {
		return currentState;
	}
	
	public boolean isAntialiased() {
		return true;
	}
		
	/**
	 * True when a top handle is dragged below the original bottom or a bottom handle above the
	 * original top, e.g. y=20, height=50 and NORTH at y=80 gives true since 80>70. WEST, EAST and
	 * ROTATION always give false.
	 */
	public static boolean isFlippedVertical( Rectangle2D original, Point2D abstractPoint, Handle handle ) {
		if( handle == Handle.NORTHWEST ||
			  handle == Handle.NORTH ||
			  handle == Handle.NORTHEAST ) {
			if( abstractPoint.getY() > original.getY()+original.getHeight() )
				return true;
		} else if( handle == Handle.SOUTHWEST ||
						   handle == Handle.SOUTH ||
					  	 handle == Handle.SOUTHEAST ) {
			if( abstractPoint.getY() < original.getY() )
				return true;
		}
		return false;
	}
	
	/**
	 * Horizontal counterpart: true when a left handle passes the original right edge or a right
	 * handle passes the original left edge; NORTH, SOUTH and ROTATION always give false.
	 */
	public static boolean isFlippedHorizontal( Rectangle2D original, Point2D abstractPoint, Handle handle ) {
		if( handle == Handle.NORTHWEST ||
			  handle == Handle.WEST ||
			  handle == Handle.SOUTHWEST ) {
			if( abstractPoint.getX() > original.getX()+original.getWidth() )
				return true;
		} else if( handle == Handle.NORTHEAST ||
						   handle == Handle.EAST ||
					     handle == Handle.SOUTHEAST ) {
			if( abstractPoint.getX() < original.getX() )
				return true;
		}
		return false;
	}
	

	/**
	 * Scales a rectangle by moving the given handle to a point, optionally
	 * keeping its proportions and clipping the result to a constraint.
	 * 
	 * @return The new rectangle
	 */
	public static Rectangle2D scaleRectangle( Rectangle2D original, Point2D point, Handle handle, 
																						boolean proportional, Rectangle2D constraint, VisualCanvasPanel vcp ) {
		
		// The projection writes into point itself, so the caller's Point2D is changed by this
		// call.
		projectPointToTransformDirection( point, original, handle, proportional, vcp );
		
		double newX = point.getX(), newY = point.getY();
		double originalLeft = original.getX();
		double originalRight = original.getMaxX();
		double originalTop = original.getY();
		double originalBottom = original.getMaxY();
		
		// the corner/center of the new rectangle that should be kept fixed
		Point2D fixedPoint = new Point2D.Double(originalLeft,originalTop);
		// the NW corner of the new rectangle 
		Point2D northwest = new Point2D.Double(originalLeft,originalTop);
		// the SE corner of the new rectangle 
		Point2D southeast = new Point2D.Double(originalRight,originalBottom);

		// Only proportional edge drags change scale here; corners keep 1, as their point was
		// already projected onto the diagonal.
		double scale = 1;
		if( proportional ) {
			switch( handle ) {
				// For NORTH with top 0, bottom 100 and newY 20, scale is (100-20)/100 = 0.8.
				case NORTH : scale = (originalBottom-newY)/original.getHeight(); break;
				case SOUTH : scale = (originalTop-newY)/original.getHeight(); break;
				case EAST : scale = (newX-originalLeft)/original.getWidth(); break;
				case WEST : scale = (newX-originalRight)/original.getWidth(); break;
				default: break;
			}
		}
		
		// Avoid a zero scale factor.
		if( scale == 0 )
			scale = 0.01;
		
	  // Half the change in width for the proportional edge case, e.g. width 100 and scale 0.8 give
	  // -10, so NORTH's left moves in by 10 and its right by 10, keeping the rectangle centred on
	  // the fixed midpoint; with scale 1 it is 0.
	  double xCorrection = (scale*original.getWidth()-original.getWidth())/2;
	  double yCorrection = (scale*original.getHeight()-original.getHeight())/2;

	  // Each case puts fixedPoint opposite the dragged handle and moves only the coordinates that
	  // handle controls to the new point.
	  switch( handle ) {
			case NORTH :
				fixedPoint = new Point2D.Double((originalLeft+originalRight)/2,originalBottom);
			  northwest = new Point2D.Double(originalLeft-xCorrection,newY);
		    southeast = new Point2D.Double(originalRight+xCorrection,originalBottom);
				break;
			case SOUTH :
				fixedPoint = new Point2D.Double((originalLeft+originalRight)/2,originalTop);
		    northwest = new Point2D.Double(originalLeft-xCorrection,originalTop);
			  southeast = new Point2D.Double(originalRight+xCorrection,newY);
				break;
			case EAST :
				fixedPoint = new Point2D.Double(originalLeft,(originalTop+originalBottom)/2);
		    northwest = new Point2D.Double(originalLeft,originalTop-yCorrection);
			  southeast = new Point2D.Double(newX,originalBottom+yCorrection);
				break;
			case WEST :
				fixedPoint = new Point2D.Double(originalRight,(originalTop+originalBottom)/2);
		    northwest = new Point2D.Double(newX,originalTop-yCorrection);
			  southeast = new Point2D.Double(originalRight,originalBottom+yCorrection);
				break;
			case NORTHWEST :
				fixedPoint = new Point2D.Double(originalRight,originalBottom);
				northwest = new Point2D.Double(newX,newY);
				southeast = new Point2D.Double(originalRight,originalBottom);
				break;
			case NORTHEAST :
				fixedPoint = new Point2D.Double(originalLeft,originalBottom);
				northwest = new Point2D.Double(originalLeft,newY);
				southeast = new Point2D.Double(newX,originalBottom);
				break;
			case SOUTHWEST :
				fixedPoint = new Point2D.Double(originalRight,originalTop);
				northwest = new Point2D.Double(newX,originalTop);
				southeast = new Point2D.Double(originalRight,newY);
				break;
			case SOUTHEAST :
				fixedPoint = new Point2D.Double(originalLeft,originalTop);
				northwest = new Point2D.Double(originalLeft,originalTop);
				southeast = new Point2D.Double(newX,newY);
				break;
			// Only ROTATION reaches this, as every other Handle has a case.
			default : throw new RuntimeException("Unknown handle selected");
		}

	  // Starting from a zero-size rectangle at northwest and adding southeast normalises the
	  // result, so dragging a handle past the opposite side still gives positive width and height.
	  Rectangle2D newRect = new Rectangle2D.Float( (float)northwest.getX(), (float)northwest.getY(), 0, 0 );
		newRect.add( southeast );

	  Rectangle2D constrainedRect = newRect;
		if( constraint != null ) {
	    Rectangle2D t = new Rectangle2D.Float();
			// Clips to the constraint; constrainedRect keeps the clipped copy while newRect stays
			// unclipped for the proportional ratios below.
			Rectangle2D.intersect(constraint, newRect, t );
			constrainedRect = t;
		}
		if( proportional ) {
			// Keep the new rectangle from having a zero dimension.
      if( newRect.getWidth() == 0 || newRect.getHeight() == 0 ) {
        // A floor of 0.1 keeps currentXScale and currentYScale above zero, since they are divided
        // into properScale.
        newRect.setFrame( newRect.getX(), newRect.getY(), Math.max(newRect.getWidth(), 0.1),
                     Math.max(newRect.getHeight(), 0.1) );
      }
			// Instead of setting the new height/width to the computed values, modify them
			// to act like a constrained transform. To do this, find the smallest component
	    // that can be properly scaled by the dimension we're trying to scale by.
			double northSouthDistance = constrainedRect.getHeight();	
			// By default the usable size is the whole clipped rectangle.
			double eastWestDistance = constrainedRect.getWidth();
			// Since we're scaling proportionally, we have to correct for the fixed point
			// being in the center if that's the handle we're manipulating.
			if (handle == Handle.NORTH || handle == Handle.SOUTH) {
				// When scaling by the north or south, we compute the east-west distance
				// as twice the distance between the fixed point and the edge closest to it.
				double currentWDistance = Math.abs(fixedPoint.getX()-constrainedRect.getX());
				double currentEDistance = Math.abs(fixedPoint.getX()-constrainedRect.getMaxX());
				// For NORTH or SOUTH the fixed point is the bottom or top midpoint, so the width
				// must stay symmetric about it; twice the distance to the nearer clipped side is
				// used.
				eastWestDistance = 2*Math.min(currentWDistance,currentEDistance);
			}
			if (handle == Handle.EAST || handle == Handle.WEST) {
				// When scaling by the east or west, we compute the north-south distance
				// as twice the distance between the fixed point and the edge closest to it.
				double currentNDistance = Math.abs(fixedPoint.getY()-constrainedRect.getY());
				double currentSDistance = Math.abs(fixedPoint.getY()-constrainedRect.getMaxY());
				// Same idea for EAST or WEST, where the fixed point is the midpoint of the left or
				// right side.
				northSouthDistance = 2*Math.min(currentNDistance,currentSDistance);
			}

			// Keep both distances above a small minimum.
			northSouthDistance = Math.max(northSouthDistance,0.1);
			eastWestDistance = Math.max(eastWestDistance,0.1);
			// Ratios of usable size to original size, floored at 0.1 before dividing.
			double northSouthScale = northSouthDistance/original.getHeight();
			double eastWestScale = eastWestDistance/original.getWidth();
			// The smaller ratio is the largest uniform scale that fits both ways, e.g. 60 wide and
			// 80 tall from 100x100 give min(0.6, 0.8) = 0.6.
			double properScale = Math.min(eastWestScale, northSouthScale);
			double currentXScale = newRect.getWidth()/original.getWidth();
			// Factor that brings the current width to properScale, e.g. newRect width 80 of
			// original 100 gives 0.8, and 0.6/0.8 = 0.75 turns 80 into 60.
			double xRescale = properScale/currentXScale;
			double currentYScale = newRect.getHeight()/original.getHeight();
			double yRescale = properScale/currentYScale;
			// Rescaling is built around fixedPoint so the side or corner opposite the dragged
			// handle stays where it was.
			AffineTransform toProperScale = AffineTransformUtils.createScaleFromPoint(fixedPoint,xRescale,yRescale);
			newRect = AffineTransformUtils.transform( toProperScale, newRect );
			// The rescaled rectangle is clipped to the constraint once more.
			if( constraint != null  ) {
		    Rectangle2D t = new Rectangle2D.Float();
				Rectangle2D.intersect(constraint, newRect, t );
				newRect = t;
			}
		} else
			newRect = constrainedRect;
		return newRect;
	}
		
	/**
	 * Edge handles snap the point onto a line through the original rectangle, vertical for NORTH
	 * and SOUTH and horizontal for EAST and WEST. Corner handles snap onto the diagonal from the
	 * opposite corner only when proportional. ROTATION matches no case and leaves the point as it
	 * is.
	 */
	private static void projectPointToTransformDirection( Point2D point, Rectangle2D original, 
			                Handle handle, boolean proportional, VisualCanvasPanel vcp ) {
		switch( handle ) {
			case NORTH :
			case SOUTH :
				MiscAWT.snapPointToDirection( new Point2D.Double(original.getCenterX(),original.getY()), point, Math.PI/2 );
				if (CONSTRAIN_HANDLES)
					VisualTransformControls.constrainMouseDrag( handle, point, vcp );
				break;
			case EAST :
			case WEST :
				MiscAWT.snapPointToDirection( new Point2D.Double(original.getX(),original.getCenterY()), point, 0 );
				if (CONSTRAIN_HANDLES)
					VisualTransformControls.constrainMouseDrag( handle, point, vcp );
				break;
			case NORTHWEST :
				if( proportional ) {
					Point2D anchor = new Point2D.Double(original.getMaxX(),original.getMaxY());
					// Direction from the anchored south-east corner toward north-west, e.g.
					// atan2(-50,-100) for a 100x50 rectangle.
					double angle = Math.atan2( -original.getHeight(), -original.getWidth() );
					MiscAWT.snapPointToDirection( anchor, point, angle );
					if (CONSTRAIN_HANDLES) {
						// cos(angle)*diagonal equals -width and sin(angle)*diagonal equals -height
						// here, so the new point is anchor minus scale times (width, height).
						double diagonal = Math.sqrt(original.getWidth()*original.getWidth()+
								original.getHeight()*original.getHeight());
						Point2D constrainedP = new Point2D.Double(point.getX(),point.getY());
						// The constraint is applied to a copy, so only the resulting scale factor
						// feeds back into point.
						VisualTransformControls.constrainMouseDrag( handle, constrainedP, vcp );
						double scaleX = (anchor.getX()-constrainedP.getX())/original.getWidth();
						double scaleY = (anchor.getY()-constrainedP.getY())/original.getHeight();
						// The larger of the two ratios is kept and the point is placed back on the
						// diagonal, e.g. scale 0.5 on 100x50 puts it 50 left of and 25 above the
						// anchor.
						double scale = Math.max(scaleX,scaleY);
						point.setLocation(anchor.getX()+Math.cos(angle)*diagonal*scale, anchor.getY()+Math.sin(angle)*diagonal*scale);

					}
				}
				break;
			// North-east mirror of the case above: anchored at the south-west corner, x grows
			// rightward and y upward from it.
			case NORTHEAST :
				if( proportional ) {
					Point2D anchor = new Point2D.Double(original.getX(),original.getMaxY());
					double angle = Math.atan2( -original.getHeight(), original.getWidth() );
					MiscAWT.snapPointToDirection( anchor, point, angle );
					if (CONSTRAIN_HANDLES) {
						double diagonal = Math.sqrt(original.getWidth()*original.getWidth()+
								original.getHeight()*original.getHeight());
						Point2D constrainedP = new Point2D.Double(point.getX(),point.getY());
						VisualTransformControls.constrainMouseDrag( handle, constrainedP, vcp );
						double scaleX = (constrainedP.getX()-anchor.getX())/original.getWidth();
						double scaleY = (anchor.getY()-constrainedP.getY())/original.getHeight();
						double scale = Math.max(scaleX,scaleY);
						point.setLocation(anchor.getX()+Math.cos(angle)*diagonal*scale, anchor.getY()+Math.sin(angle)*diagonal*scale);

					}
				}
				break;
			// South-west mirror: anchored at the north-east corner, x grows leftward and y
			// downward from it.
			case SOUTHWEST :
				if( proportional ) {
					Point2D anchor = new Point2D.Double(original.getMaxX(),original.getY());
					double angle = Math.atan2( original.getHeight(), -original.getWidth() );
					MiscAWT.snapPointToDirection( anchor, point, angle );
					if (CONSTRAIN_HANDLES) {
					  double diagonal = Math.sqrt(original.getWidth()*original.getWidth()+
					  		original.getHeight()*original.getHeight());
					  Point2D constrainedP = new Point2D.Double(point.getX(),point.getY());
					  VisualTransformControls.constrainMouseDrag( handle, constrainedP, vcp );
					  double scaleX = (anchor.getX()-constrainedP.getX())/original.getWidth();
					  double scaleY = (constrainedP.getY()-anchor.getY())/original.getHeight();
					  double scale = Math.max(scaleX,scaleY);
					  point.setLocation(anchor.getX()+Math.cos(angle)*diagonal*scale, 
					  		              anchor.getY()+Math.sin(angle)*diagonal*scale);
					}
				}
				break;
			// South-east mirror: anchored at the north-west corner, both ratios grow away from it.
			case SOUTHEAST :
				if( proportional ) {
					Point2D anchor = new Point2D.Double(original.getX(),original.getY());
					double angle = Math.atan2( original.getHeight(), original.getWidth() );
					MiscAWT.snapPointToDirection( anchor, point, angle );
					if (CONSTRAIN_HANDLES) {
					  double diagonal = Math.sqrt(original.getWidth()*original.getWidth()+
					  		original.getHeight()*original.getHeight());					 
					  Point2D constrainedP = new Point2D.Double(point.getX(),point.getY());
					  VisualTransformControls.constrainMouseDrag( handle, constrainedP, vcp );
					  double scaleX = (constrainedP.getX()-anchor.getX())/original.getWidth();
					  double scaleY = (constrainedP.getY()-anchor.getY())/original.getHeight();
					  double scale = Math.max(scaleX,scaleY);
					  point.setLocation(anchor.getX()+Math.cos(angle)*diagonal*scale, 
					  		              anchor.getY()+Math.sin(angle)*diagonal*scale);
					}
				}
				break;
		}
	}

	/**
	 * originalPoint is the handle's untransformed abstract position, currentPoint its transformed
	 * position, and newPoint the mouse position after guide snapping.
	 */
	protected abstract void mouseDragged( Handle handle, int modifiers, Point2D originalPoint, 
																				Point2D currentPoint, Point2D newPoint );
	
	/**
	 * Called by setHandle for the handle losing and the handle gaining state, so a subclass can
	 * redraw just that area.
	 */
	protected abstract void repaintHandle(Handle currentHandle);

	protected void setHandle(Handle h, State s) {
		// An unchanged handle and state return early, so moving within one handle sends no events
		// and causes no repaints.
		if (h == currentHandle && s == currentState) return;
		// The old handle is repainted before the fields change and the new one after, so the old
		// highlight is cleared and the new one drawn.
		if (currentHandle != null) repaintHandle(currentHandle);
		currentState = s;
		currentHandle = h;
		if (currentHandle != null) repaintHandle(currentHandle);
		repaint();
		// Fires on any change of handle or state, including INDICATED turning into SELECTED on the
		// same handle.
		fireChangeListeners(new SelectionChangedEvent(this));
	}
	
	/**
	 * Grows the area by buffer on every side, e.g. (10,10,20,20) with buffer 6 repaints
	 * (4,4,32,32).
	 */
	protected static void repaint( JComponent jc, Rectangle r, int buffer ) {
		jc.repaint( (int)r.getX()-buffer,(int)r.getY()-buffer,
				(int)r.getWidth()+2*buffer,(int)r.getHeight()+2*buffer );
	}
	
	/**
	 * This controls how the handles appear. 
	 */
	protected abstract void paint( Graphics2D g2d, AffineTransform screenTransform, 
																			 AffineTransform abstractTransform );
	
	// Transform properties
	public Transform getTransform() { return (Transform)transform.clone(); }
	
	/**
	 * Lets a subclass choose the cursor for the handle under the event.
	 */
	public abstract Cursor getCursor( MouseEvent e );
	
	/**
	 * An equal transform returns false with no repaint or event. Otherwise the first repaint
	 * covers the old handle area and the second covers the new one, after updateHandles has run
	 * against the stored clone.
	 */
	public boolean setTransform(Transform t) {
		if( t.equals(transform) )
			return false;
		repaint();
		transform = (Transform)t.clone();
		updateHandles();
		repaint();
		fireChangeListeners(new TransformChangedEvent(this));
		return true;
	}
	
	public void repaint() {
		// A null bounds means nothing is repainted.
		Rectangle r = getBounds();
		if( r != null )
			VisualTransformHandles.repaint( vcp, getBounds(), 6 );
	}
	
	/**
	 * Pixel area of the handles, padded by 6 on each side when the canvas repaints it.
	 */
	protected abstract Rectangle getBounds();

	/**
	 * Resets the transformation. Also sets the original bounds.
	 */
	public void reset( Rectangle2D abstractRectangle ) {
		// Both branches install a freshly constructed Transform; a null rectangle also clears the
		// original, which keeps drags inert.
		if( abstractRectangle == null ) {
			originalAbstractRect = null;
			setTransform( new Transform() );
		} else {
			// A clone is stored so later changes to the caller's rectangle don't move the handles.
			originalAbstractRect = (Rectangle2D)abstractRectangle.clone();
			setTransform( new Transform() );
		}
	}
	
	public Rectangle2D getOriginalRectangle() { 
		return originalAbstractRect == null ? null : (Rectangle2D)originalAbstractRect.clone(); 
	}
	
	/**
	 * Needs both originalAbstractRect and transform set. The transformed corners come back in the
	 * order upper-left, upper-right, lower-left, lower-right.
	 */
	protected Point2D[] getAbstractCorners() {
		Point2D upperLeft = new Point2D.Double( originalAbstractRect.getX(), originalAbstractRect.getY() );
		Point2D upperRight = new Point2D.Double( originalAbstractRect.getX()+originalAbstractRect.getWidth(), 
				                                     originalAbstractRect.getY() );
		Point2D lowerRight = new Point2D.Double( originalAbstractRect.getX()+originalAbstractRect.getWidth(), 
                                             originalAbstractRect.getY()+originalAbstractRect.getHeight() );
		Point2D lowerLeft = new Point2D.Double( originalAbstractRect.getX(), 
                                            originalAbstractRect.getY()+originalAbstractRect.getHeight() );
		transform.transform( upperLeft, upperLeft );
		transform.transform( upperRight, upperRight );
		transform.transform( lowerRight, lowerRight );
		transform.transform( lowerLeft, lowerLeft );
		return new Point2D[] { upperLeft, upperRight, lowerLeft, lowerRight };
	}
	
	/**
	 * setTransform calls this after storing the new transform and before the second repaint.
	 */
	protected abstract void updateHandles();
}
