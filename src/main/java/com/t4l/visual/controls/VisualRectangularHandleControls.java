/*
 * Draws eight resize handles around a possibly rotated rectangle on a VisualCanvasPanel and tracks
 * which one the mouse is over or dragging. paintHandles maps the rectangle's corners into canvas
 * coordinates, rebuilds every handle polygon in the shared handles map through
 * calculateHandleShapes, and paints them. getHandle and getCursor then hit-test that same map, so
 * their answers reflect the last paint. The final mouse methods update indicatedHandle and
 * selectedHandle, repaint the affected handle bounds and then call the abstract do* hooks that
 * subclasses implement. During a drag, updateAnchor rescales the anchor rectangle and swaps
 * selectedHandle to its mirror when VisualTransformHandles reports a flip, keeping the cursor in
 * step.
 */
package com.t4l.visual.controls;

import com.t4l.awt.Polygon2D;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public abstract class VisualRectangularHandleControls extends VisualComponentControls {
	/**
	 * Member whose transform is added to the canvas transform when placing handles and whose
	 * rotation turns the resize cursor; while null, handles follow the canvas transform alone and
	 * cursors are not turned.
	 */
	VisualMember theMember = null;

	/**
	 * Handle under the mouse after the last move, painted light gray; cleared when a press lands
	 * on a handle.
	 */
	protected VisualTransformHandles.Handle indicatedHandle = null;

	/**
	 * Handle grabbed by the last press, painted gray; cleared on release and swapped to its mirror
	 * by updateAnchor.
	 */
	protected VisualTransformHandles.Handle selectedHandle = null;

	protected NormalVCPListener normalVCPListener;

	/**
	 * Shared by every instance, built on first use by getCursor and null until then.
	 */
	protected static Map<VisualTransformHandles.Handle, Cursor> cursors;

	/**
	 * Polygons in canvas pixel coordinates, keyed by handle; each paint replaces all eight
	 * entries, so before the first paint the map is empty and no handle can be hit.
	 */
	Map<VisualTransformHandles.Handle, Polygon2D> handles = new Hashtable<VisualTransformHandles.Handle, Polygon2D>();

	protected void paintHandles(Graphics2D g, AffineTransform screenTransform,
			Point2D upperLeft, Point2D upperRight, Point2D lowerLeft,
			Point2D lowerRight) {
		// Saved so the caller's transform is restored after the handles, which are drawn with a
		// different transform.
		AffineTransform oldT = g.getTransform();

		// Copied so concatenating the member transform below does not change the transform
		// returned by the panel.
		AffineTransform t = new AffineTransform(vcp.calculateTransform());

		if (theMember != null) {
			t.concatenate(theMember.getTransform());
		}

		// Each corner is overwritten in place, so the caller's four points come back in canvas
		// coordinates.
		t.transform(upperLeft, upperLeft);
		t.transform(upperRight, upperRight);
		t.transform(lowerLeft, lowerLeft);
		t.transform(lowerRight, lowerRight);

		calculateHandleShapes(upperLeft, upperRight, lowerLeft, lowerRight);

		// Dropping g's current transform keeps any scale or rotation in it off the handles, and
		// only the screen offset is applied back, so handle sizes stay in device pixels.
		g.setTransform(new AffineTransform());

		g.translate(screenTransform.getTranslateX(), screenTransform
				.getTranslateY());

		// Keys whose side handle was skipped for a short edge hold a polygon with no points.
		for (VisualTransformHandles.Handle h : handles.keySet()) {

			Polygon2D p = handles.get(h);

			if (p != null) {

				// Selection wins over hover: a handle that is both is painted gray.
				if (h == selectedHandle) {
					g.setColor(Color.gray);
				} else if (h == indicatedHandle) {
					g.setColor(Color.lightGray);
				} else {
					g.setColor(Color.white);
				}

				g.fill(p);
				g.setColor(Color.black);
				g.draw(p);
			}
		}

		g.setTransform(oldT);
	}

	/**
	 * Puts a new empty polygon under each of the eight keys, then fills them in. Corner handles
	 * are squares of side handleHeight lying outside each corner, built from two unit directions:
	 * h from upperLeft toward upperRight and v from lowerRight toward upperRight, so +v points
	 * away from the top edge. Side handles are centered on each edge midpoint, straddle the edge
	 * and stick out by handleHeight; they stay empty when the edge is too short.
	 */
	private void calculateHandleShapes(Point2D upperLeft, Point2D upperRight,
			Point2D lowerLeft, Point2D lowerRight) {

		handles.put( VisualTransformHandles.Handle.NORTHWEST , new Polygon2D.Float());
		handles.put( VisualTransformHandles.Handle.NORTH, new Polygon2D.Float());
		handles.put( VisualTransformHandles.Handle.NORTHEAST, new Polygon2D.Float());
		handles.put( VisualTransformHandles.Handle.SOUTHEAST, new Polygon2D.Float());
		handles.put( VisualTransformHandles.Handle.SOUTH, new Polygon2D.Float());
		handles.put( VisualTransformHandles.Handle.SOUTHWEST , new Polygon2D.Float());
		handles.put( VisualTransformHandles.Handle.EAST, new Polygon2D.Float());
		handles.put( VisualTransformHandles.Handle.WEST , new Polygon2D.Float());

		Point2D upperMiddle = midpoint(upperLeft, upperRight);
		Point2D lowerMiddle = midpoint(lowerLeft, lowerRight);
		Point2D leftMiddle = midpoint(upperLeft, lowerLeft);
		Point2D rightMiddle = midpoint(upperRight, lowerRight);

		// Zero makes the corner squares' arms along the edges vanish; the variable is reused below
		// as the side-handle size.
		int handleWidth = 0; // pixels
		// The same preference lookup also sets handleWidth later, so corner squares and side
		// handles share one pixel size.
		int handleHeight = HandleSizePreference.getInt(new int[] {7,17,27}); // pixels
		// Edge lengths in canvas pixels, measured along the transformed sides.
		double rectWidth = upperLeft.distance(upperRight);
		double rectHeight = upperLeft.distance(lowerLeft);

		float horizontalWidth = handleWidth;

		// With handleWidth at zero this only fires for edges shorter than 2 pixels, and the clamp
		// then yields 0 too, so both widths stay 0 here.
		if (horizontalWidth * 2f > ( rectWidth - 2.0) ){
			horizontalWidth = (float) Math.max(0, (rectWidth / 2.0) - 1.0);
		}
		float verticalWidth = handleWidth;

		if (verticalWidth * 2f > (rectHeight - 2.0) ){
			verticalWidth = (float) Math.max(0, (rectHeight / 2.0) - 1.0);
		}

		// Angle of the top edge, left to right; its cosine and sine form the unit vector h.
		double hAngle = Math.atan2(upperRight.getY() - upperLeft.getY(),
					upperRight.getX() - upperLeft.getX());
		// Angle of the right edge from bottom to top, giving the outward vector v for the top
		// side; measuring the actual edge keeps handles along the sides even when the transform
		// does not keep them perpendicular.
		double vAngle = Math.atan2(upperRight.getY() - lowerRight.getY(),
					upperRight.getX() - lowerRight.getX());

		double hCos = Math.cos(hAngle);
		double hSin = Math.sin(hAngle);
		double vSin = Math.sin(vAngle);
		double vCos = Math.cos(vAngle);

		// Closed outline of seven points; with zero widths the first, second, sixth and last
		// coincide with the corner, leaving a square with corners at the corner, corner plus
		// handleHeight along v, that point minus handleHeight along h, and corner minus
		// handleHeight along h.
		Polygon2D p = handles.get( VisualTransformHandles.Handle.NORTHWEST );

		p.addPoint(upperLeft.getX(), upperLeft.getY());
		p.addPoint(upperLeft.getX() + (horizontalWidth * hCos), upperLeft.getY()
				+ (horizontalWidth * hSin));

		p
				.addPoint(upperLeft.getX() + (horizontalWidth * hCos)
						+ (handleHeight * vCos), upperLeft.getY()
						+ (horizontalWidth * hSin) + (handleHeight * vSin));

		p.addPoint(upperLeft.getX() - (handleHeight * hCos)
				+ (handleHeight * vCos), upperLeft.getY()
				- (handleHeight * hSin) + (handleHeight * vSin));
		p.addPoint(upperLeft.getX() - (handleHeight * hCos)
				- (verticalWidth * vCos), upperLeft.getY() - (handleHeight * hSin)
				- (verticalWidth * vSin));

		p.addPoint(upperLeft.getX() - (verticalWidth * vCos), upperLeft.getY()
				- (verticalWidth * vSin));

		p.addPoint(upperLeft.getX(), upperLeft.getY());

		// Mirror of the northwest square: it extends along +h instead of -h, so it sits above and
		// right of the corner.
		p = handles.get(VisualTransformHandles.Handle.NORTHEAST);

		p.addPoint(upperRight.getX(), upperRight.getY());
		p.addPoint(upperRight.getX() - (horizontalWidth * hCos), upperRight
				.getY()
				- (horizontalWidth * hSin));

		p.addPoint(upperRight.getX() - (horizontalWidth * hCos)
				+ (handleHeight * vCos), upperRight.getY()
				- (horizontalWidth * hSin) + (handleHeight * vSin));

		p.addPoint(upperRight.getX() + (handleHeight * hCos)
				+ (handleHeight * vCos), upperRight.getY()
				+ (handleHeight * hSin) + (handleHeight * vSin));
		p.addPoint(upperRight.getX() + (handleHeight * hCos)
				- (verticalWidth * vCos), upperRight.getY()
				+ (handleHeight * hSin) - (verticalWidth * vSin));

		p.addPoint(upperRight.getX() - (verticalWidth * vCos), upperRight.getY()
				- (verticalWidth * vSin));

		p.addPoint(upperRight.getX(), upperRight.getY());

		// Same construction below the bottom-left corner, using -v instead of +v.
		p = handles.get(VisualTransformHandles.Handle.SOUTHWEST);
		p.addPoint(lowerLeft.getX(), lowerLeft.getY());
		p.addPoint(lowerLeft.getX() + (horizontalWidth * hCos), lowerLeft
				.getY()
				+ (horizontalWidth * hSin));

		p.addPoint(lowerLeft.getX() + (horizontalWidth * hCos)
				- (handleHeight * vCos), lowerLeft.getY()
				+ (horizontalWidth * hSin) - (handleHeight * vSin));
		p.addPoint(lowerLeft.getX() - (handleHeight * hCos)
				- (handleHeight * vCos), lowerLeft.getY() - (handleHeight * hSin)
				- (handleHeight * vSin));

		p.addPoint(lowerLeft.getX() - (handleHeight * hCos)
				+ (verticalWidth * vCos), lowerLeft.getY() - (handleHeight * hSin)
				+ (verticalWidth * vSin));

		p.addPoint(lowerLeft.getX() + (verticalWidth * vCos), lowerLeft.getY()
				+ (verticalWidth * vSin));

		p.addPoint(lowerLeft.getX(), lowerLeft.getY());

		// Below and right of the bottom-right corner, using +h and -v.
		p = handles.get( VisualTransformHandles.Handle.SOUTHEAST);
		p.addPoint(lowerRight.getX(), lowerRight.getY());

		p.addPoint(lowerRight.getX() - (horizontalWidth * hCos), lowerRight
				.getY()
				- (horizontalWidth * hSin));

		p.addPoint(lowerRight.getX() - (horizontalWidth * hCos)
				- (handleHeight * vCos), lowerRight.getY()
				- (horizontalWidth * hSin) - (handleHeight * vSin));
		p.addPoint(lowerRight.getX() + (handleHeight * hCos)
				- (handleHeight * vCos), lowerRight.getY()
				+ (handleHeight * hSin) - (handleHeight * vSin));

		p.addPoint(lowerRight.getX() + (handleHeight * hCos)
				+ (verticalWidth * vCos), lowerRight.getY()
				+ (handleHeight * hSin) + (verticalWidth * vSin));

		p.addPoint(lowerRight.getX() + (verticalWidth * vCos), lowerRight.getY()
				+ (verticalWidth * vSin));

		p.addPoint(lowerRight.getX(), lowerRight.getY());
		// From here handleWidth holds the preference size and drives the side handles.
		handleWidth = HandleSizePreference.getInt(new int[] {7,17,27});

		// add the handles in the middle of each side
		if (rectWidth > (2 * handleWidth)) {
			// Half the side-handle length; with a size of 7 this is 3.75, so the handle spans 7.5
			// pixels along the edge.
			horizontalWidth = (handleWidth + 0.5f) / 2f;

			// Caps the half-length at half of what is left of the edge after two handle sizes,
			// less 2 pixels. With size 7 and a 20-pixel edge, (20 - 14) / 2 - 2 = 1, so the handle
			// is 2 pixels long; an 18-pixel edge gives 0.
			if ( ((rectWidth - (2 * handleWidth))/2.0) - 2.0 < handleWidth){
				horizontalWidth = (float) Math.max(0, ((rectWidth - (2 * handleWidth))/2.0) - 2.0);
			}

			// Half-lengths of 0.5 or less build nothing, so the polygons stay empty and cannot be
			// hit; the 18-pixel edge above ends here.
			if ( horizontalWidth > 0.5 ) {
				// Rectangle spanning plus and minus horizontalWidth along h at the top midpoint,
				// pushed out by handleHeight along +v.
				p = handles.get(VisualTransformHandles.Handle.NORTH);

				p.addPoint(upperMiddle.getX() + (horizontalWidth * hCos),
						upperMiddle.getY() + (horizontalWidth * hSin));

				p.addPoint(upperMiddle.getX() - (horizontalWidth * hCos),
						upperMiddle.getY() - (horizontalWidth * hSin));
				p.addPoint(upperMiddle.getX() - (horizontalWidth * hCos)
						+ (handleHeight * vCos), upperMiddle.getY()
						- (horizontalWidth * hSin) + (handleHeight * vSin));
				p.addPoint(upperMiddle.getX() + (horizontalWidth * hCos)
						+ (handleHeight * vCos), upperMiddle.getY()
						+ (horizontalWidth * hSin) + (handleHeight * vSin));
				p.addPoint(upperMiddle.getX() + (horizontalWidth * hCos),
						upperMiddle.getY() + (horizontalWidth * hSin));

				// Same rectangle at the bottom midpoint, pushed out along -v.
				p = handles.get(VisualTransformHandles.Handle.SOUTH);

				p.addPoint(lowerMiddle.getX() + (horizontalWidth * hCos),
						lowerMiddle.getY() + (horizontalWidth * hSin));
				p.addPoint(lowerMiddle.getX() - (horizontalWidth * hCos),
						lowerMiddle.getY() - (horizontalWidth * hSin));
				p.addPoint(lowerMiddle.getX() - (horizontalWidth * hCos)
						- (handleHeight * vCos), lowerMiddle.getY()
						- (horizontalWidth * hSin) - (handleHeight * vSin));
				p.addPoint(lowerMiddle.getX() + (horizontalWidth * hCos)
						- (handleHeight * vCos), lowerMiddle.getY()
						+ (horizontalWidth * hSin) - (handleHeight * vSin));
				p.addPoint(lowerMiddle.getX() + (horizontalWidth * hCos),
						lowerMiddle.getY() + (horizontalWidth * hSin));
			}
		}
		// Left and right handles use the same sizing rules with the edge height and v in place of
		// the width and h.
		if (rectHeight > (2 * handleWidth)) {
			verticalWidth = (handleWidth + 0.5f) / 2f;

			if ( ((rectHeight - (2 * handleWidth))/2.0) - 2.0 < handleWidth){
				verticalWidth = (float) Math.max(0, ((rectHeight - (2 * handleWidth))/2.0) - 2.0);
			}

			if ( verticalWidth > 0.5 ) {

			// Spans plus and minus verticalWidth along v at the left midpoint and sticks out by
			// handleHeight along -h.
			p = handles.get(VisualTransformHandles.Handle.WEST);
			p.addPoint(leftMiddle.getX() + (verticalWidth * vCos), leftMiddle
					.getY()
					+ (verticalWidth * vSin));
			p.addPoint(leftMiddle.getX() - (verticalWidth * vCos), leftMiddle
					.getY()
					- (verticalWidth * vSin));
			p.addPoint(leftMiddle.getX() - (verticalWidth * vCos)
					- (handleHeight * hCos), leftMiddle.getY()
					- (verticalWidth * vSin) - (handleHeight * hSin));
			p.addPoint(leftMiddle.getX() + (verticalWidth * vCos)
					- (handleHeight * hCos), leftMiddle.getY()
					+ (verticalWidth * vSin) - (handleHeight * hSin));
			p.addPoint(leftMiddle.getX() + (verticalWidth * vCos), leftMiddle
					.getY()
					+ (verticalWidth * vSin));

			// Same shape at the right midpoint, sticking out along +h.
			p = handles.get(VisualTransformHandles.Handle.EAST);
			p.addPoint(rightMiddle.getX() + (verticalWidth * vCos), rightMiddle
					.getY()
					+ (verticalWidth * vSin));
			p.addPoint(rightMiddle.getX() - (verticalWidth * vCos), rightMiddle
					.getY()
					- (verticalWidth * vSin));
			p.addPoint(rightMiddle.getX() - (verticalWidth * vCos)
					+ (handleHeight * hCos), rightMiddle.getY()
					- (verticalWidth * vSin) + (handleHeight * hSin));
			p.addPoint(rightMiddle.getX() + (verticalWidth * vCos)
					+ (handleHeight * hCos), rightMiddle.getY()
					+ (verticalWidth * vSin) + (handleHeight * hSin));
			p.addPoint(rightMiddle.getX() + (verticalWidth * vCos), rightMiddle
					.getY()
					+ (verticalWidth * vSin));
			}
		}
	}

	/**
	 * Returns the first handle in map iteration order whose polygon contains the event point, or
	 * null. The point is compared directly with the stored polygon coordinates, and Hashtable
	 * iteration order is unspecified, so where polygons overlap either may be returned.
	 */
	public VisualTransformHandles.Handle getHandle(MouseEvent e) {
		Point p = e.getPoint();

		Point2D point2D = p;

		for (VisualTransformHandles.Handle h : handles.keySet()) {
			Polygon2D shape = handles.get(h);
			if (shape != null && shape.contains(point2D)) {
				return h;
			}
		}

		return null;
	}

	/**
	 * Hands the panel and its document editor to the superclass.
	 */
	public VisualRectangularHandleControls(VisualCanvasPanel vcp) {
		super(vcp, vcp.getDocumentEditor());
	}

	/**
	 * Runs after the base class has cleared selectedHandle, so subclasses see null there.
	 */
	protected abstract void doMouseReleased(MouseEvent e);

	/**
	 * Final so handle state is always updated before the subclass hook; repainting the released
	 * handle's bounds removes its gray fill.
	 */
	public final void mouseReleased(MouseEvent e) {

		if (selectedHandle != null) {
			vcp.repaint(handles.get(selectedHandle).getBounds());
		}
		selectedHandle = null;

		if (selectedHandle != null) {
			vcp.repaint(handles.get(selectedHandle).getBounds());
		}

		doMouseReleased(e);

	}

	/**
	 * Runs after selectedHandle is set from the press point and hover state is cleared.
	 */
	protected abstract void doMousePressed(MouseEvent e);

	/**
	 * A press off every handle sets selectedHandle to null; a press on one clears the hover state
	 * so the pressed handle paints gray, repainting the old hovered handle only when it differs.
	 */
	public final void mousePressed(MouseEvent e) {

		selectedHandle = getHandle(e);

		if (selectedHandle != null) {

			if (indicatedHandle != null) {

				if (indicatedHandle != selectedHandle) {
					vcp.repaint(handles.get(indicatedHandle).getBounds());
				}
				indicatedHandle = null;
			}
		}

		doMousePressed(e);
	}

	/**
	 * Runs after the hover state and cursor have been updated.
	 */
	protected abstract void doMouseMoved(MouseEvent e);

	public final void mouseMoved(MouseEvent e) {

		VisualTransformHandles.Handle oldIndicatedHandle = indicatedHandle;

		indicatedHandle = getHandle(e);

		// On a handle its bounds are repainted on every move; on leaving, the previously hovered
		// handle is repainted so its light gray goes away.
		if (indicatedHandle != null) {
			vcp.repaint(handles.get(indicatedHandle).getBounds());
		} else if (indicatedHandle != oldIndicatedHandle) {
			vcp.repaint(handles.get(oldIndicatedHandle).getBounds());
		}

		// getCursor returns null off the handles, and that null is passed on to the panel as is.
		Cursor c = getCursor(e);

		vcp.setContentCursor(c);

		doMouseMoved(e);
	}

	/**
	 * Finds the handle under the point and returns its resize cursor, turned to match the member's
	 * rotation, or null when nothing is hit. Unlike getHandle, the loop keeps the last match in
	 * iteration order rather than the first.
	 */
	public Cursor getCursor(MouseEvent e) {

		// updateAnchor reads this same map, so it relies on getCursor having run at least once
		// before a drag.
		if (cursors == null) {
			cursors = new HashMap<VisualTransformHandles.Handle, Cursor>();
			cursors.put(VisualTransformHandles.Handle.NORTHWEST, Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
			cursors.put(VisualTransformHandles.Handle.NORTH, Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
			cursors.put(VisualTransformHandles.Handle.NORTHEAST, Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
			cursors.put(VisualTransformHandles.Handle.WEST, Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
			cursors.put(VisualTransformHandles.Handle.EAST, Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			cursors.put(VisualTransformHandles.Handle.SOUTHWEST, Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
			cursors.put(VisualTransformHandles.Handle.SOUTH, Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
			cursors.put(VisualTransformHandles.Handle.SOUTHEAST, Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
		}

		int x = e.getX();
		int y = e.getY();

		VisualTransformHandles.Handle handle = null;

		for (VisualTransformHandles.Handle h : handles.keySet()) {
			Polygon2D shape = handles.get(h);
			if (shape != null && shape.contains(x, y)) {
				handle = h;
			}
		}

		if (handle == null)
			return null;

		// hack - forces rotation of cursor to accommodate rotation of selection
		// box

		if (theMember != null) {
			float degrees = theMember.getRotation();

			// Normalizes into the range 0 to 360 inclusive; NaN passes both loops untouched and
			// then matches no bucket below.
			while (degrees < 0.0f) {
				degrees += 360.0f;
			}
			while (degrees > 360.0f) {
				degrees -= 360.0f;
			}

			// Eight 45-degree buckets centered on multiples of 45, each step turning the cursor
			// one place clockwise. At 90 degrees, 90 < 112.5 gives two steps, so the north handle
			// shows the east cursor. From 337.5 up to 360 no branch matches, so the handle stays
			// as at 0.
			if (degrees < 22.5) {
				handle = rotate(handle, 0);
			} else if (degrees < 67.5) {
				handle = rotate(handle, 1);
			} else if (degrees < 112.5) {
				handle = rotate(handle, 2);
			} else if (degrees < 157.5) {
				handle = rotate(handle, 3);
			} else if (degrees < 202.5) {
				handle = rotate(handle, 4);
			} else if (degrees < 247.5) {
				handle = rotate(handle, 5);
			} else if (degrees < 292.5) {
				handle = rotate(handle, 6);
			} else if (degrees < 337.5) {
				handle = rotate(handle, 7);
			}

		}

		// Looks up the possibly turned handle in the shared map.
		return cursors.get(handle);
	}


	/**
	 * Steps the handle clockwise by n eighths of a turn.
	 */
   private VisualTransformHandles.Handle rotate(VisualTransformHandles.Handle handle, int n) {
	VisualTransformHandles.Handle t = handle;

	// Each pass moves one place around the ring NW, N, NE, E, SE, S, SW, W and back to NW, so 8
	// passes return the start; n of 0 or less leaves the handle unchanged, as does any value
	// outside these eight.
	for (; n > 0; n--) {
		switch (t) {

		case NORTHWEST:
			t = VisualTransformHandles.Handle.NORTH;
			break;
		case NORTH:
			t = VisualTransformHandles.Handle.NORTHEAST;
			break;
		case NORTHEAST:
			t = VisualTransformHandles.Handle.EAST;
			break;
		case EAST:
			t =  VisualTransformHandles.Handle.SOUTHEAST;
			break;
		case SOUTHEAST:
			t =  VisualTransformHandles.Handle.SOUTH;
			break;
		case SOUTH:
			t =  VisualTransformHandles.Handle.SOUTHWEST;
			break;
		case SOUTHWEST:
			t =  VisualTransformHandles.Handle.WEST;
			break;
		case WEST:
			t =  VisualTransformHandles.Handle.NORTHWEST;
			break;
		default:
			break;
		}
	}

	return t;
	}

	/**
	 * Returns the handle on the opposite side when the rectangle was flipped.
	 */
	protected VisualTransformHandles.Handle getFlippedHandle(VisualTransformHandles.Handle handle,
			boolean vertical, boolean horizontal) {
		// With neither flag set every handle maps to itself.
		if (!(horizontal || vertical))
			return handle;

		// Corners change under any flip: horizontal swaps west and east, vertical swaps north and
		// south, and both give the diagonal opposite, so NORTHWEST with both flags becomes
		// SOUTHEAST.
		if (handle == VisualTransformHandles.Handle.NORTHWEST) {
			if (horizontal && vertical) {
				return VisualTransformHandles.Handle.SOUTHEAST;
			}

			if (horizontal) {
				return VisualTransformHandles.Handle.NORTHEAST;
			}

			if (vertical) {
				return VisualTransformHandles.Handle.SOUTHWEST;
			}

		} else if (handle == VisualTransformHandles.Handle.NORTH) {
			// Side handles react only to the flip across their own axis: NORTH and SOUTH ignore a
			// horizontal flip, WEST and EAST a vertical one, and fall through to return the handle
			// unchanged.
			if (vertical) {
				return VisualTransformHandles.Handle.SOUTH;
			}

		} else if (handle == VisualTransformHandles.Handle.NORTHEAST) {
			if (horizontal && vertical) {
				return VisualTransformHandles.Handle.SOUTHWEST;
			}

			if (horizontal) {
				return VisualTransformHandles.Handle.NORTHWEST;
			}

			if (vertical) {
				return VisualTransformHandles.Handle.SOUTHEAST;
			}

		} else if (handle == VisualTransformHandles.Handle.WEST) {
			if (horizontal) {
				return VisualTransformHandles.Handle.EAST;
			}

		} else if (handle == VisualTransformHandles.Handle.EAST) {
			if (horizontal) {
				return VisualTransformHandles.Handle.WEST;
			}

		} else if (handle == VisualTransformHandles.Handle.SOUTHWEST) {
			if (horizontal && vertical) {
				return VisualTransformHandles.Handle.NORTHEAST;
			}

			if (horizontal) {
				return VisualTransformHandles.Handle.SOUTHEAST;
			}

			if (vertical) {
				return VisualTransformHandles.Handle.NORTHWEST;
			}

		} else if (handle == VisualTransformHandles.Handle.SOUTH) {
			if (vertical) {
				return VisualTransformHandles.Handle.NORTH;
			}

		} else if (handle == VisualTransformHandles.Handle.SOUTHEAST) {
			if (horizontal && vertical) {
				return VisualTransformHandles.Handle.NORTHWEST;
			}

			if (horizontal) {
				return VisualTransformHandles.Handle.SOUTHWEST;
			}

			if (vertical) {
				return VisualTransformHandles.Handle.NORTHEAST;
			}
		}

		return handle;
	}

	/**
	 * Called during a drag with the rectangle as it was and the current mouse point; returns the
	 * rescaled rectangle and, as side effects, updates selectedHandle and the cursor.
	 */
	protected Rectangle2D updateAnchor(Rectangle2D oldAnchor, Point2D mousePoint,
			boolean proportional, Rectangle2D constraint) {


		// Scaling and both flip checks use selectedHandle before the remapping below.
		Rectangle2D anchor = VisualTransformHandles.scaleRectangle(oldAnchor, mousePoint,
				selectedHandle, proportional, constraint, vcp);

		boolean flippedV = VisualTransformHandles.isFlippedVertical(oldAnchor, mousePoint, selectedHandle);
		boolean flippedH = VisualTransformHandles.isFlippedHorizontal(oldAnchor, mousePoint, selectedHandle);

		// The next drag step continues from the mirrored handle; the vertical flag goes first to
		// match the parameter order of getFlippedHandle.
		selectedHandle = getFlippedHandle(selectedHandle, flippedV, flippedH);

		// Uses the unturned cursor for the remapped handle, unlike getCursor, which turns it by
		// the member's rotation.
		vcp.setContentCursor(cursors.get(selectedHandle));

		return anchor;
	}


	/**
	 * Returns a new point halfway between the two; neither argument is changed.
	 */
	private static Point2D midpoint(Point2D first, Point2D second) {
		Point2D p = new Point2D.Double((first.getX() + second.getX()) / 2.0,
				(first.getY() + second.getY()) / 2.0);

		return p;
	}

}
