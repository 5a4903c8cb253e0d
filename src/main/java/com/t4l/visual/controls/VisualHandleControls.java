/*
 * Draws interactive handles over one visual component on a canvas and lets the user move them with
 * the mouse or the arrow keys. Subclasses supply the handle count, each handle's logical anchor,
 * its colors and how an anchor is moved. defineHandles turns the anchors into screen-space shapes
 * in the handles vector, which painting, hit testing, bounds and repainting all read. A mouse
 * press picks a handle and starts a lock transaction, each drag step acquires locks on the
 * selection before moving the anchor, and a release frees whatever locks are held.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Vector;

public abstract class VisualHandleControls extends VisualComponentControls
{
	//################################################################
	//# B.1 Variables (DEFINE control points in a logical coordinate system)
	//################################################################
	boolean active = true;
	/**
	 * One GeneralPath per handle index, in screen coordinates; rebuilt in place by defineHandles,
	 * so its size always ends equal to getHandleCount after that call.
	 */
	Vector handles = new Vector();
	/**
	 * Scratch rectangle shared by repaintHandle and getBounds; its contents are overwritten on
	 * each use.
	 */
	final Rectangle rectangle = new Rectangle();
	/**
	 * Screen-space point shared by contains and processMouseEvent; getHandleIndex tests this field
	 * rather than its argument, so it must be set first.
	 */
	final Point2D point = new Point2D.Double();
	/**
	 * True between a press on a handle and the matching release.
	 */
	boolean consumingDragEvents;
	/**
	 * Index of the handle under the pointer, or -1 for none.
	 */
	int indicatedHandle = -1;
	int selectedHandle = -1;
	/**
	 * Anchor minus press point in logical units, so the dragged handle keeps its grab offset
	 * instead of jumping to the pointer.
	 */
	float offsetX = 0;
	float offsetY = 0;
	
	//################################################################
	//# B.2 Constructor
	//################################################################
	public VisualHandleControls(com.t4l.visual.swing.VisualCanvasPanel vcp)
	{
		super(vcp, vcp.getDocumentEditor());

		// Asks that defineHandles, named by string, run again when the handle-size preference
		// changes, so the shapes follow the new size.
		HandleSizePreference.addChangeListener(new BasicWeaklyReferencedChangeListener(this, "defineHandles"));
	}

	//################################################################
	//# B.3 Define handles
	//################################################################
	protected final void defineCircle(Point2D p, GeneralPath path)
	{
		// One of the listed sizes is chosen by the handle-size preference.
		int radius = 	HandleSizePreference.getInt(new int[]{8,12,16});
		
		p = vcp.transformToScreen(p);
		// The ellipse's top-left corner sits radius pixels up and left of the screen point.
		path.append( new Ellipse2D.Float( (float)p.getX()-radius, (float)p.getY()-radius, radius, radius), false );
	}
	private final AffineTransform transform = new AffineTransform();

	protected final void defineArrowFromBase(Point2D base, double angle, GeneralPath path)
	{
		float multiplier = HandleSizePreference.getFloat(new float[] {1,2,3});
		Point2D p = vcp.transformToScreen(base);
		// Unit triangle with its base on the origin and its tip at x=1, so the arrow points away
		// from the anchor.
		path.moveTo( 0, -.5f );
		path.lineTo( 1, 0f );
		path.lineTo( 0, .5f );
		path.closePath();
		transform.setToIdentity();
		transform.translate(p.getX(), p.getY());
		// The transform runs rotate, then scale, then translate on each point: with multiplier 2
		// the arrow is 24 pixels long, turned by angle and moved onto the anchor. path.transform
		// also moves any segments already in path, so callers pass an emptied path, as
		// defineHandles does.
		transform.scale( 12*multiplier, 12*multiplier );
		transform.rotate( angle );
		path.transform( transform );
	}

	protected final void defineArrowFromCenter(Point2D base, double angle, GeneralPath path)
	{
		float multiplier = HandleSizePreference.getFloat(new float[] {1,2,3});
		Point2D p = vcp.transformToScreen(base);
		// Same triangle shifted half a unit left, so the anchor falls midway along the arrow.
		path.moveTo( -.5f, -.5f );
		path.lineTo( .5f, 0f );
		path.lineTo( -.5f, .5f );
		path.closePath();
		transform.setToIdentity();
		transform.translate(p.getX(), p.getY());
		transform.scale( 12*multiplier, 12*multiplier );
		transform.rotate( angle );
		path.transform( transform );
	}


	//################################################################
	//# B.4 Define handles
	//################################################################
	protected abstract int getHandleCount( );

	protected void defineHandle(int index, GeneralPath path)
	{
		// width/2 is integer division: with width 7 the corners sit 3 pixels from the anchor on
		// each side.
		int width = HandleSizePreference.getInt(new int[]{7,15,25});
		Point2D p = vcp.transformToScreen( getHandleAnchor(index) );
		path.moveTo( (float)p.getX() - width/2, (float)p.getY() - width/2 );
		path.lineTo( (float)p.getX() + width/2, (float)p.getY() - width/2 );
		path.lineTo( (float)p.getX() + width/2, (float)p.getY() + width/2 );
		path.lineTo( (float)p.getX() - width/2, (float)p.getY() + width/2 );
		path.closePath();
	}
	
	
	protected abstract VisualComponent getComponent( );
	
	
	protected final void defineHandles( )
	{
		// Paths are reused by index and reset rather than reallocated, and surplus trailing paths
		// are dropped after the loop.
		int count = getHandleCount();
		for(int index = 0; index < count; index++)
		{
			GeneralPath path;
			if (index < handles.size())
			{
				path = (GeneralPath)handles.get(index);
				path.reset();
			}
			else
			{
				path = new GeneralPath();
				handles.add(path);
			}
			defineHandle(index, path);
		}
		//Remove extra slots from the vector
		while(handles.size() > count)
			handles.remove(handles.size()-1);
	}
	
	
	
	
	//################################################################
	//# B.5 Public control interface
	//################################################################
	public boolean contains( VisualComponent component, Point2D abstractPoint )
	{
		if (component==getComponent())
		{
			// The logical point is mapped to screen space because the handle shapes live there.
			vcp.calculateTransform().transform( abstractPoint, point );
			defineHandles();
			for(int index = 0; index < handles.size(); index++)
			{
				if ( ((Shape)handles.get(index)).contains( point ) )
				{
					return true;
				}
			}
		}
		return false;
	}
		
	/**
	 * Ends a drag when another part consumed the release, so locks are not left held.
	 */
	public void eventWasConsumed(java.awt.AWTEvent e)
	{
		if (e.getID()==MouseEvent.MOUSE_RELEASED && e instanceof MouseEvent)
		{
			if (heldLocks!=null)
			{
				docEditor.getActionManager().releaseLocks(transactionID, heldLocks);
				heldLocks = null;
			}
			setDragging( false );
		}
	}

	//################################################################
	//# B.6 friendly API
	//################################################################
	public boolean isActive() 
	{
		return active;
	}
	
	public void setActive(boolean value) 
	{
		if (value==active)
			return;
		this.active = value;
		// Turning the controls on rebuilds the shapes before repainting; turning them off only
		// repaints the old shapes.
		repaint(active);
	}
	
	protected void repaint(boolean redefine)
	{
		if (redefine)
			defineHandles();
		for(int index = 0; index < handles.size(); index++)
			repaintHandle(index);
	}

	protected void repaintHandle(int handleIndex)
	{
		// -1 means no handle, and indexes past the vector are ignored, so callers may pass stale
		// indexes.
		if (handleIndex==-1)
			return;
		if (handleIndex>=handles.size())
			return;
		GeneralPath shape = (GeneralPath)handles.get(handleIndex);
		MiscAWT.getBounds( shape, null, rectangle );
		// A 5-pixel margin on each side covers the stroke and antialiasing: bounds (20,20,10,10)
		// become (15,15,20,20).
		rectangle.x -= 5;
		rectangle.y -= 5;
		rectangle.width += 10;
		rectangle.height += 10;
		vcp.repaint( rectangle );
	}
	
	protected abstract Color getHandleFill(  int handleIndex );

	protected abstract Color getHandleBorder(  int handleIndex );

	protected  boolean isHandleAntialiased(  int handleIndex  )
	{
		return true;
	}

	public final boolean paint(Graphics2D g, VisualComponent c, java.awt.geom.AffineTransform screenTransform, java.awt.geom.AffineTransform abstractTransform )
	{
		// Returns false, painting nothing, when inactive or when c is not this controller's
		// component, so the caller can paint it another way.
		if (!isActive() || c!=getComponent())
			return false;

		defineHandles();
		
		
		//Create a copy of the Graphics2D object so that we can set the transform.
		g = (Graphics2D)g.create();
		
		//Paint the wrapped component without its own handles, then the handles on top.
		g.setTransform(abstractTransform);
		// The component is painted under the abstract transform, and the screen-space handles
		// under the screen transform.
		if (c!=null)
			c.paint(g, false);
		g.setTransform(screenTransform);
		g.setStroke( new BasicStroke(1) );
		for(int index = 0; index < handles.size(); index++)
		{
			if (isHandleAntialiased(index))
			{
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			}
			else
			{
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				g.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE );
			}
			GeneralPath handle = (GeneralPath)handles.get(index);
			g.setColor( getHandleFill(index) );
			g.fill(handle);
			g.setColor( getHandleBorder(index) );
			g.draw( handle );
		}
		g.dispose();
		return true;
	}
	
	public final java.awt.Rectangle getBounds(  )
	{
		// Built from the current shapes without calling defineHandles; returns null when there are
		// no handles.
		java.awt.Rectangle r = null;
		
		//For each handle, get the bounds
		//This does NOT assume that the handles follow any particular order.
		//Calculate the whole bounds
		for(int index = 0; index < handles.size(); index++)
		{
			GeneralPath path = (GeneralPath)handles.get(index);
			if (index==0)
			{
				r = new java.awt.Rectangle();
				MiscAWT.getBounds( path, null, r );
			}
			else
			{
				MiscAWT.getBounds( path, null, rectangle );
				r.add(rectangle);
			}
		}
		return r;
	}
	
	//################################################################
	//# B.7 Event handling
	//################################################################
	public final boolean processEvent(java.awt.AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform)
	{
		if (!isActive() || m!=getComponent())
			return false;
		if (e instanceof MouseEvent)
		{
			MouseEvent me = (MouseEvent)e;
			return processMouseEvent(me, m, p, screenTransform, abstractTransform);
		}
		else if (e instanceof java.awt.event.KeyEvent)
		{
			java.awt.event.KeyEvent ke = (java.awt.event.KeyEvent)e;
			return processKeyEvent(ke, m, screenTransform, abstractTransform);
		}
		return false;
	}
	
	protected void nudge(int handle, int dx, int dy, boolean shiftModifier)
	{
		Point2D p = getHandleAnchor( handle );
		// Dividing by the screen scale makes one key press move the handle one screen pixel: at
		// scale 2 a step is 0.5 logical units, or 5 with Shift.
		double sx = 1 / vcp.calculateTransform().getScaleX();
		if (shiftModifier)
			sx *= 10;
		p.setLocation( p.getX()+dx*sx, p.getY()+dy*sx );
		// The shift flag passed on is always false, since Shift here only enlarges the step.
		setHandleAnchor( handle, (float)p.getX(), (float)p.getY(), false );
	}
	
	
	protected boolean processKeyEvent(java.awt.event.KeyEvent e, VisualMember m, java.awt.geom.AffineTransform screenTransform, java.awt.geom.AffineTransform abstractTransform)
	{
		// Keys are ignored, and the event left unconsumed, when no handle is selected.
		int handle = getSelectedHandle();
		if (handle==-1)
			return false;
		
		int code = e.getKeyCode();
		
		if (code==java.awt.event.KeyEvent.VK_UP)
		{
			nudge(handle, 0, -1, e.isShiftDown());
			return true;
		}
		else if (code==java.awt.event.KeyEvent.VK_DOWN)
		{
			nudge(handle, 0, 1, e.isShiftDown());
			return true;
		}
		else if (code==java.awt.event.KeyEvent.VK_LEFT)
		{
			nudge(handle, -1, 0, e.isShiftDown());
			return true;
		}
		else if (code==java.awt.event.KeyEvent.VK_RIGHT)
		{
			nudge(handle, 1, 0, e.isShiftDown());
			return true;
		}
		return false;
	}

	
	public Cursor getCursor(MouseEvent e, Point2D p)
	{
		if (getIndicatedHandle()!=-1)
			return Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
		return null;
	}
	protected int getHandleIndex(Point2D p)
	{
		for(int index = 0; index < handles.size(); index++)
		{
			GeneralPath path = (GeneralPath)handles.get(index);
			// Returns the lowest matching index, so overlapping handles resolve to the earlier
			// one.
			if ( path.contains(point) )
				return index;
		}
		return -1;
	}
	/**
	 * Identifies one press-to-release gesture for lock acquisition and release.
	 */
	private long transactionID = -1;
	/**
	 * Locks taken during the current drag; null when none are held.
	 */
	private Collection<? extends Lock> heldLocks = null;
	protected boolean processMouseEvent(MouseEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform)
	{
		point.setLocation( e.getX(), e.getY() );
		
		if (e.getID()==MouseEvent.MOUSE_PRESSED)
		{
			// Each press starts a new transaction ID before any drag step asks for locks.
			transactionID = Action.ActionIDGenerator.nextLong();
			
			// Shapes are rebuilt first so the hit test matches the current zoom and anchors.
			defineHandles();
			int currentHandle = getHandleIndex(point);
			setSelectedHandle(currentHandle);
			setIndicatedHandle(currentHandle);

			if (currentHandle!=-1)
			{
				setDragging( true );
				
				
				Point2D realLoc = getHandleAnchor(currentHandle);
				// p is the logical point, so the offset is in logical units.
				offsetX = (float)(realLoc.getX() - p.getX());
				offsetY = (float)(realLoc.getY() - p.getY());

				return true;
			}
		}
		
		else if (e.getID()==MouseEvent.MOUSE_RELEASED)
		{
			if (isDragging())
			{
				if (heldLocks!=null)
				{
					docEditor.getActionManager().releaseLocks(transactionID, heldLocks);
					heldLocks = null;
				}
				
				setDragging( false );
				return true;
			}
		}
		
		else if (e.getID()==MouseEvent.MOUSE_MOVED || e.getID()==MouseEvent.MOUSE_ENTERED)
		{
			// Hover only updates the indicated handle; it consumes the event when the pointer is
			// over a handle.
			defineHandles();
			int currentHandle = -1;
			for(int index = 0; currentHandle==-1 && index < handles.size(); index++)
			{
				GeneralPath path = (GeneralPath)handles.get(index);
				if ( path.contains(point) )
					currentHandle = index;
			}
			setIndicatedHandle(currentHandle);
			return getIndicatedHandle()!=-1;
		}
		
		else if (e.getID()==MouseEvent.MOUSE_ENTERED)
		{
			setIndicatedHandle( -1 );
		}
		
		else if (e.getID()==MouseEvent.MOUSE_DRAGGED && isDragging())
		{
			// Locks covering the selected nodes and their descendants are requested on every drag
			// step under the same transaction ID.
			DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
			Collection<? extends Lock> locks = DocumentNodeLock.lockDescendants(selection);
			
			if (vcp.getActionManager().acquireLocks(transactionID, locks))
			{
				heldLocks = locks;
				// The old area is repainted before the anchor moves and the new one after, so no
				// trace of the handle is left behind; shapes are rebuilt only when setHandleAnchor
				// reports a change.
				repaintHandle(selectedHandle);
				if ( setHandleAnchor( selectedHandle, (float)p.getX()+offsetX, (float)p.getY()+offsetY, e.isShiftDown() ))
				{
					defineHandles();
					repaintHandle(selectedHandle);
				}
			}
			else
			{
				// If acquiring fails, the anchor is not moved and any locks recorded by an earlier
				// drag step are kept, so MOUSE_RELEASED still releases them.
			}
			
			// Drag events are consumed while dragging even when locks were refused.
			return true;
		}
		return false;
	}
	
	//################################################################
	//# B.N Abstract API
	//################################################################
	protected abstract Point2D getHandleAnchor( int handleIndex );
	/**
	 * Returns whether the anchor changed; shiftKey passes the drag's Shift state to the subclass.
	 */
	protected abstract boolean setHandleAnchor( int handle, float x, float y, boolean shiftKey );

	//################################################################
	//# B.X State
	//################################################################
	protected final boolean isDragging() 
	{
		return consumingDragEvents;
	}
	protected final int getSelectedHandle()
	{
		return selectedHandle;
	}
	protected final int getIndicatedHandle()
	{
		return indicatedHandle;
	}
	private final boolean setDragging(boolean dragging)
	{
		if (this.consumingDragEvents==dragging)
			return false;
		this.consumingDragEvents = dragging;
		// Repaints every handle without rebuilding shapes, so colors that depend on drag state
		// refresh.
		repaint(false);
		return true;
	}
	protected final boolean setIndicatedHandle(int handle)
	{
		if (this.indicatedHandle==handle)
			return false;
		// Both the old and new handle areas are repainted so each shows its changed state.
		repaintHandle(indicatedHandle);
		indicatedHandle = handle;
		repaintHandle(handle);
		return true;
	}
	protected final boolean setSelectedHandle(int handle)
	{
		if (this.selectedHandle==handle)
			return false;
		// Repaints the previous and new selection; -1 clears the selection.
		repaintHandle(selectedHandle);
		selectedHandle = handle;
		repaintHandle(handle);
		return true;
	}
	
	
}
