/*
 * Builds and draws the screen-pixel outlines of the drag handles around a transformed rectangle,
 * keeping one reusable GeneralPath per Handle in the handles map. setHandlesUsed decides which
 * handles exist from the chosen HandleType values and then calls updateHandles. updateHandles maps
 * the abstract corners to screen space and reshapes each path, either as a centered square or as
 * an oriented corner or edge marker plus a rotation circle, depending on a roaming preference.
 * paint rebuilds the paths only when the abstract transform differs from the cached one, then
 * fills and outlines them. Hit testing, repaint and bounds all read the same paths, so they
 * reflect the last rebuild.
 */
package com.t4l.visual.controls;

import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public abstract class VisualTransformShapeHandles extends VisualTransformHandles {
	Color colorNormal;
	Color colorIndicated;
	Color colorSelected;
	/**
	 * Holds a key only for enabled handle types; each path object is kept and reset in place
	 * rather than replaced.
	 */
	protected Map<Handle, GeneralPath> handles;
	/**
	 * Copy of the transform used for the last rebuild; null forces a rebuild on the first paint.
	 */
	private AffineTransform lastAbstractTransform;
	private Set<HandleType> handleTypes;

	public VisualTransformShapeHandles(VisualCanvasPanel vcp, HandleType[] handleTypes, Color colorNormal, Color colorIndicated, Color colorSelected) {
		super(vcp, handleTypes);
		this.colorNormal = colorNormal;
		this.colorIndicated = colorIndicated;
		this.colorSelected = colorSelected;
	}

	@Override
	protected Handle getHandleIndex(Point2D p, boolean abstractSpace) {
		// The paths are in pixels, so an abstract point must be converted before testing
		// containment.
		if (abstractSpace) // get p into screen space
			p = vcp.transformToScreen(p);

		// Returns the first path containing the point; Hashtable iteration order is unspecified,
		// so overlapping handles may match either one.
		for (Handle h : handles.keySet()) {
			GeneralPath path = handles.get(h);
			if (path.contains(p.getX(), p.getY()))
				return h;
		}

		return null;
	}

	@Override
	protected void repaintHandle(Handle handle) {
		GeneralPath path = handles.get(handle);
		// Handles whose type is not enabled have no path and trigger no repaint.
		if (path != null)
			repaint(vcp, path.getBounds(), 4);
	}

	@Override
	protected void paint(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// update handles if necessary
		if ((lastAbstractTransform == null) || (!lastAbstractTransform.equals(abstractTransform))) {
			updateHandles();
			// A clone is stored because keeping the caller's instance would let later changes to
			// it compare equal and skip needed rebuilds.
			lastAbstractTransform = (AffineTransform) abstractTransform.clone();
		}

		// render handles
		for (Handle handle : handles.keySet()) {
			GeneralPath path = handles.get(handle);
			if (path != null) {
				// Only the current handle takes the selected or indicated color; every other
				// handle fills with the normal color.
				if (handle != currentHandle)
					g.setColor(colorNormal);
				else if (currentState == State.SELECTED)
					g.setColor(colorSelected);
				else if (currentState == State.INDICATED)
					g.setColor(colorIndicated);
				g.fill(path);
			}
		}
		// Outlines are stroked in a second pass so a neighboring fill cannot cover an earlier
		// handle's black edge.
		g.setColor(Color.black);
		for (Handle handle : handles.keySet()) {
			GeneralPath path = handles.get(handle);
			if (path != null)
				g.draw(path);
		}
	}

	@Override
	protected Set<HandleType> getHandlesUsed() {
		// A fresh set is returned so callers cannot change the stored handle types.
		Set<HandleType> copy = new HashSet<HandleType>();
		copy.addAll(handleTypes);
		return copy;
	}

	@Override
	protected void setHandlesUsed(HandleType[] incomingHandleTypes) {
		// Both collections are created on first use, then cleared and reused on later calls.
		if (handleTypes == null)
			handleTypes = new HashSet<HandleType>();
		if (handles == null)
			handles = new Hashtable<Handle, GeneralPath>();

		// save off handle type
		handleTypes.clear();
		for (HandleType t : incomingHandleTypes)
			handleTypes.add(t);

		// set up path objects for handles
		handles.clear();
		// CORNER adds four handles, EDGE four and CIRCLE one; duplicate types in the array
		// collapse in the set.
		if (handleTypes.contains(HandleType.CORNER)) {
			handles.put(Handle.NORTHWEST, new GeneralPath());
			handles.put(Handle.SOUTHWEST, new GeneralPath());
			handles.put(Handle.NORTHEAST, new GeneralPath());
			handles.put(Handle.SOUTHEAST, new GeneralPath());
		}
		if (handleTypes.contains(HandleType.EDGE)) {
			handles.put(Handle.NORTH, new GeneralPath());
			handles.put(Handle.SOUTH, new GeneralPath());
			handles.put(Handle.EAST, new GeneralPath());
			handles.put(Handle.WEST, new GeneralPath());
		}
		if (handleTypes.contains(HandleType.CIRCLE)) {
			handles.put(Handle.ROTATION, new GeneralPath());
		}

		// set up initial state
		updateHandles();
	}

	@Override
	public Rectangle getBounds() {
		Rectangle sum = null;

		for (Handle handle : handles.keySet()) {
			GeneralPath path = handles.get(handle);
			if (path != null) {
				Rectangle b = path.getBounds();
				// Skips empty paths, which come from reset handles or edges too short to draw, so
				// the result is null when nothing is visible.
				if ((b.width <= 0) || (b.height <= 0))
					continue;
				if (sum == null)
					sum = path.getBounds();
				else
					sum.add(path.getBounds());
			}
		}
		return sum;
	}

	// Note: These are screen handles, so they have to be recalculated any time the screen changes.
	@Override
	protected void updateHandles() {
		// if we have no base rectangle, we are inactive
		if (originalAbstractRect == null) {
			// With no base rectangle every path is emptied, so hit tests find nothing and
			// getBounds returns null.
			for (Handle handle : handles.keySet()) {
				GeneralPath path = handles.get(handle);
				if (path != null)
					path.reset();
			}
			return;
		}
		// The corners are read in the order upper-left, upper-right, lower-left, lower-right.
		Point2D[] points = getAbstractCorners();
		// get the pixel coordinates of the corners
		Point2D upperLeft = points[0];
		Point2D upperRight = points[1];
		Point2D lowerLeft = points[2];
		Point2D lowerRight = points[3];
		upperLeft = vcp.transformToScreen(upperLeft);
		upperRight = vcp.transformToScreen(upperRight);
		lowerLeft = vcp.transformToScreen(lowerLeft);
		lowerRight = vcp.transformToScreen(lowerRight);

		// get the midpoints of the edges of the bounding box.
		Point2D upperMiddle = midpoint(upperLeft, upperRight);
		Point2D lowerMiddle = midpoint(lowerLeft, lowerRight);
		Point2D leftMiddle = midpoint(upperLeft, lowerLeft);
		Point2D rightMiddle = midpoint(upperRight, lowerRight);

		// compute handle sizes
		int handleWidth = HandleSizePreference.getInt(new int[] { 8, 12, 16 });
		int handleHeight = handleWidth;
		// Example: with upperMiddle (50,10), lowerMiddle (50,90) and a size of 8, the angle is
		// atan2(-80,0) = -π/2, so the rotation center is (50,-14), three handle sizes beyond the
		// top edge.
		double centerVertAngle = Math.atan2((upperMiddle.getY() - lowerMiddle.getY()), (upperMiddle.getX() - lowerMiddle.getX()));
		Point2D rotationMiddle = new Point2D.Double(upperMiddle.getX() + 3 * handleHeight * Math.cos(centerVertAngle),
				upperMiddle.getY() + 3 * handleHeight * Math.sin(centerVertAngle));

		// Square mode centers a square whose side is handleWidth on each handle point, including
		// the rotation point.
		if (PreferenceManager.roaming.getBoolean("transformHandles.useSquares", false)) {
			double diameter = handleWidth;

			for (Handle handle : handles.keySet()) {
				GeneralPath path = handles.get(handle);
				if (path != null) {
					if (handle == Handle.NORTHWEST)
						defineSquare(path, upperLeft, diameter);
					else if (handle == Handle.NORTH)
						defineSquare(path, upperMiddle, diameter);
					else if (handle == Handle.NORTHEAST)
						defineSquare(path, upperRight, diameter);
					else if (handle == Handle.SOUTHWEST)
						defineSquare(path, lowerLeft, diameter);
					else if (handle == Handle.SOUTH)
						defineSquare(path, lowerMiddle, diameter);
					else if (handle == Handle.SOUTHEAST)
						defineSquare(path, lowerRight, diameter);
					else if (handle == Handle.WEST)
						defineSquare(path, leftMiddle, diameter);
					else if (handle == Handle.EAST)
						defineSquare(path, rightMiddle, diameter);
					else if (handle == Handle.ROTATION)
						defineSquare(path, rotationMiddle, diameter);
				}
			}
		} else {
			// Each reference pair names the two corners adjoining an anchor, or an edge's two
			// ends; the helpers skip handles absent from the map.
			defineCornerHandle(handles.get(Handle.NORTHWEST), handleWidth, handleHeight, upperLeft, lowerLeft, upperRight);
			defineCornerHandle(handles.get(Handle.NORTHEAST), handleWidth, handleHeight, upperRight, upperLeft, lowerRight);
			defineCornerHandle(handles.get(Handle.SOUTHEAST), handleWidth, handleHeight, lowerRight, upperRight, lowerLeft);
			defineCornerHandle(handles.get(Handle.SOUTHWEST), handleWidth, handleHeight, lowerLeft, lowerRight, upperLeft);

			defineEdgeHandle(handles.get(Handle.NORTH), handleWidth, handleHeight, upperMiddle, upperLeft, upperRight);
			defineEdgeHandle(handles.get(Handle.SOUTH), handleWidth, handleHeight, lowerMiddle, lowerRight, lowerLeft);
			defineEdgeHandle(handles.get(Handle.WEST), handleWidth, handleHeight, leftMiddle, lowerLeft, upperLeft);
			defineEdgeHandle(handles.get(Handle.EAST), handleWidth, handleHeight, rightMiddle, upperRight, lowerRight);

			if (handles.get(Handle.ROTATION) != null) {
				handles.get(Handle.ROTATION).reset();
				// The radius equals handleWidth, so the circle is twice as wide as a square
				// handle.
				double radius = handleWidth;
				Ellipse2D ellipse = new Ellipse2D.Double(rotationMiddle.getX() - radius, rotationMiddle.getY() - radius, 2.0 * radius, 2.0 * radius);
				handles.get(Handle.ROTATION).append(ellipse, false);
			}
		}

	}

	/**
	 * Draws a rectangle centered on the anchor, reaching handleWidth each way along the
	 * ref2-to-ref1 direction and handleHeight to one side at +90°, so the reference order chooses
	 * that side.
	 */
	private static void defineEdgeHandle(GeneralPath path, int handleWidth, int handleHeight, Point2D anchor, Point2D ref1, Point2D ref2) {
		if (path == null)
			return;
		path.reset();

		// Edges shorter than four handle widths get an empty path; with a size of 8 that is any
		// edge under 32 pixels.
		double distance = ref1.distance(ref2);
		// don't bother with edges if they are too short
		if (distance < (handleWidth * 4))
			return;

		// Example for NORTH: anchor (50,10), ref1 (10,10), ref2 (90,10), size 8 gives angle π, so
		// the points are (50,10), (42,10), (42,2), (58,2), (58,10), a tab above the top edge.
		double angle = Math.atan2(ref1.getY() - ref2.getY(), ref1.getX() - ref2.getX());
		// x & y components of handleWidth size along this angle, for the width side
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);

		// rotated by 90 degrees for the height side
		double cos2 = Math.cos(angle + Math.PI / 2.0);
		double sin2 = Math.sin(angle + Math.PI / 2.0);

		path.moveTo((float) anchor.getX(), (float) anchor.getY());
		path.lineTo((float) (anchor.getX() + cos * handleWidth), (float) (anchor.getY() + sin * handleWidth));
		path.lineTo((float) (anchor.getX() + cos * handleWidth + cos2 * handleHeight), (float) (anchor.getY() + sin * handleWidth + sin2 * handleHeight));
		path.lineTo((float) (anchor.getX() - cos * handleWidth + cos2 * handleHeight), (float) (anchor.getY() - sin * handleWidth + sin2 * handleHeight));
		path.lineTo((float) (anchor.getX() - cos * handleWidth), (float) (anchor.getY() - sin * handleWidth));
		path.closePath();
	}

	/**
	 * Draws an L-shaped bracket around the anchor, with arms running toward ref1 and toward ref2
	 * and a body on the outside of the corner.
	 */
	private static void defineCornerHandle(GeneralPath path, int handleWidth, int handleHeight, Point2D anchor, Point2D ref1, Point2D ref2) {
		if (path == null)
			return;
		path.reset();

		// Example: anchor (10,10), ref1 (10,90), ref2 (90,10), size 8 gives the points (10,10),
		// (10,18), (2,18), (2,2), (18,2), (18,10).
		double angle1 = Math.atan2(ref1.getY() - anchor.getY(), ref1.getX() - anchor.getX());
		double angle2 = Math.atan2(ref2.getY() - anchor.getY(), ref2.getX() - anchor.getX());

		// x & y components of handleWidth size along this angle, for the width side
		double cos1 = Math.cos(angle1);
		double sin1 = Math.sin(angle1);
		double cos2 = Math.cos(angle2);
		double sin2 = Math.sin(angle2);

		path.moveTo((float) anchor.getX(), (float) anchor.getY());
		path.lineTo((float) (anchor.getX() + cos1 * handleWidth), (float) (anchor.getY() + sin1 * handleWidth));
		path.lineTo((float) (anchor.getX() + cos1 * handleWidth - cos2 * handleHeight), (float) (anchor.getY() + sin1 * handleWidth - sin2 * handleHeight));
		path.lineTo((float) (anchor.getX() - cos1 * handleHeight - cos2 * handleHeight), (float) (anchor.getY() - sin1 * handleHeight - sin2 * handleHeight));
		path.lineTo((float) (anchor.getX() - cos1 * handleHeight + cos2 * handleWidth), (float) (anchor.getY() - sin1 * handleHeight + sin2 * handleWidth));
		path.lineTo((float) (anchor.getX() + cos2 * handleWidth), (float) (anchor.getY() + sin2 * handleWidth));
		path.closePath();
	}

	/**
	 * Has no null check; the only caller passes paths already found non-null.
	 */
	private static void defineSquare(GeneralPath path, Point2D center, double diameter) {
		path.reset();

		double x1, x2, y1, y2;
		x1 = center.getX() - diameter / 2.0;
		y1 = center.getY() - diameter / 2.0;
		x2 = center.getX() + diameter / 2.0;
		y2 = center.getY() + diameter / 2.0;
		path.moveTo((float) x1, (float) y1);
		path.lineTo((float) x2, (float) y1);
		path.lineTo((float) x2, (float) y2);
		path.lineTo((float) x1, (float) y2);
		path.closePath();
	}

}
