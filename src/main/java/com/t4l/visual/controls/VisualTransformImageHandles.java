/*
 * Places square and round handle images around a shape's on-screen corners, edge midpoints and a
 * rotation spot, then hit-tests, repaints and paints them. updateHandles rebuilds the handles
 * table from the enabled handle types, converts the abstract corners to screen space, rotates each
 * square to the top edge's angle, and drops edge handles that would not fit or would overlap a
 * corner. paint calls it again whenever the abstract transform changes. Hit tests, repaint regions
 * and getBounds all read the screen-space bounds it stored. Rollover and selected variants of each
 * image are made once and shared through static caches.
 */
package com.t4l.visual.controls;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public abstract class VisualTransformImageHandles extends VisualTransformHandles {
	
	/**
	 * Keyed by the base handle image and shared by every instance, so each image is darkened only
	 * once; the selected cache holds the rollover image darkened a second time.
	 */
	protected static Hashtable<BufferedImage,BufferedImage> rolloverImages = new Hashtable<BufferedImage,BufferedImage>();
	protected static Hashtable<BufferedImage,BufferedImage> selectedImages = new Hashtable<BufferedImage,BufferedImage>();
	
	/**
	 * One handle's images and placement; init must run before anchor, because anchor reads the
	 * hotspot and image size that init sets.
	 */
	static class HandleImage {
		public void init(BufferedImage img, int hotspotX, int hotspotY) {
			hotspot = new Point(hotspotX,hotspotY);
			image = img;
			rollover = rolloverImages.get(img);
			if (rollover == null) {
				rollover = ImageUtilities.darken(img);
				rolloverImages.put(img, rollover);
			}
			selected = selectedImages.get(img);
			if (selected == null) {
				selected = ImageUtilities.darken(rollover);
				selectedImages.put(img, selected);
			}
		}

		/**
		 * Puts the hotspot at (x, y), truncating toward zero; for example, anchor (100.7, 50.2)
		 * with hotspot (9, 9) gives a top-left of (91, 41), sized to the image.
		 */
		public void anchor(double x, double y) {
			bounds.setFrame((int) (x - hotspot.x), (int) (y - hotspot.y), image
					.getWidth(), image.getHeight());
		}

		/**
		 * Returns a new rectangle, so callers such as the outer getBounds can grow it without
		 * moving the handle.
		 */
		public Rectangle getBounds() {
			return new Rectangle(bounds.x, bounds.y, bounds.width,
					bounds.height);
		}
		/**
		 * Rotation applied only when painting; hit tests and overlap checks use the unrotated
		 * bounds.
		 */
		AffineTransform transform;
		BufferedImage image;
		BufferedImage rollover;
		BufferedImage selected;
		/**
		 * Point inside the image, in pixels from its top-left, that lands on the anchor point.
		 */
		Point hotspot;
		Rectangle bounds = new Rectangle(0, 0, 0, 0);
	}

	public static BufferedImage LARGE_SQUARE =
			pad( Tech4Learning.getImage("visual/resources/handleLargeSquare.png") );
	public static BufferedImage LARGE_CIRCLE =
		pad( Tech4Learning.getImage("visual/resources/handleLargeRound.png") );
	public static BufferedImage MEDIUM_SQUARE =
			pad( Tech4Learning.getImage("visual/resources/handleMediumSquare.png") );
	public static BufferedImage MEDIUM_CIRCLE =
			pad( Tech4Learning.getImage("visual/resources/handleMediumRound.png") );
	public static BufferedImage SMALL_SQUARE =
			pad( Tech4Learning.getImage("visual/resources/handleSmallSquare.png") );
	public static BufferedImage SMALL_CIRCLE =
			pad( Tech4Learning.getImage("visual/resources/handleSmallRound.png") );

	/**
	 * Start as the shared static images; the constructor swaps in filtered versions when a filter
	 * is given, and the filter is applied to the result of ImageUtilities.copy rather than to the
	 * statics.
	 */
	private BufferedImage myLargeSquare = LARGE_SQUARE, myLargeCircle = LARGE_CIRCLE,
		myMediumSquare = MEDIUM_SQUARE, myMediumCircle = MEDIUM_CIRCLE,
		mySmallSquare = SMALL_SQUARE, mySmallCircle = SMALL_CIRCLE;

	/**
	 * Surrounds the image with a one-pixel transparent border, so a 9x9 image becomes an 11x11
	 * ARGB image.
	 */
	private static BufferedImage pad(BufferedImage image) {
		int margin = 1;
		BufferedImage padded = new BufferedImage(image.getWidth()+2*margin,
				image.getHeight()+2*margin,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = padded.createGraphics();
		g.drawImage(image,margin,margin,null);
		g.dispose();
		return padded;
	}

	/**
	 * Maps each visible handle to its placement; created lazily by updateHandles and locked while
	 * iterated.
	 */
	Hashtable<Handle,HandleImage> handles;
	private Set<HandleType> handleTypes;
	float opacity = 1.0f;

	/**
	 * The handles built by this first updateHandles call still use the unfiltered images. The
	 * first paint rebuilds them, because lastAbstractTransform is still null then, and so picks up
	 * the filtered ones.
	 */
	public VisualTransformImageHandles(VisualCanvasPanel vcp, HandleType[] handlesUsed, float opacity, MultiFilter filter) {
		super(vcp,handlesUsed);
		updateHandles();
		this.opacity = opacity;

		if (filter != null) {
			myLargeSquare = filter.filter(ImageUtilities.copy(myLargeSquare));
			myMediumSquare = filter.filter(ImageUtilities.copy(myMediumSquare));
			mySmallSquare = filter.filter(ImageUtilities.copy(mySmallSquare));
			myLargeCircle = filter.filter(ImageUtilities.copy(myLargeCircle));
			myMediumCircle = filter.filter(ImageUtilities.copy(myMediumCircle));
			mySmallCircle = filter.filter(ImageUtilities.copy(mySmallCircle));
		}
	}

	/**
	 * Replaces, rather than adds to, the enabled types; duplicates in the array collapse into one
	 * entry, and the handle table is rebuilt at once.
	 */
	protected void setHandlesUsed(HandleType[] types) {
		if (handleTypes == null)
			handleTypes = new HashSet<HandleType>();
		handleTypes.clear();
		for (HandleType handle : types)
			handleTypes.add(handle);
		updateHandles();
	}

	/**
	 * Returns a new set, so callers cannot change the enabled types without going through
	 * setHandlesUsed.
	 */
	protected Set<HandleType> getHandlesUsed() {
		Set<HandleType> copy = new HashSet<HandleType>();
		copy.addAll(handleTypes);
		return copy;
	}

	/**
	 * Handle bounds are stored in screen coordinates, so an abstract-space point is converted
	 * first. If handles overlap, the one found first in the table's unspecified enumeration order
	 * wins; returns null when no handle contains the point.
	 */
	protected Handle getHandleIndex(Point2D p, boolean abstractSpace) {
		if (abstractSpace)
			p = vcp.transformToScreen(p);
		synchronized (handles) {
			for (Enumeration<Handle> iter = handles.keys(); iter.hasMoreElements();) {
				Handle key = iter.nextElement();
				HandleImage handle = handles.get(key);
				if (handle.getBounds().contains(p))
					return key;
			}
		}
		return null;
	}

	/**
	 * Does nothing for a null handle or one no longer in the table, such as an edge handle dropped
	 * for lack of space.
	 */
	protected void repaintHandle(Handle handle) {
		HandleImage handleImage = (handle == null) ? null : handles.get(handle);
		if ((handle == null) || (handleImage == null) || (handleImage.image == null))
			return;
		vcp.repaint(handleImage.getBounds(), handleImage.image.getWidth() * 2, true);
	}

	/**
	 * Copy of the abstract transform at the last rebuild, used to detect when the abstract
	 * transform has changed.
	 */
	private AffineTransform lastAbstractTransform;
	protected void paint(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if ((lastAbstractTransform == null) || !lastAbstractTransform.equals(abstractTransform)) {
			updateHandles();
			// Cloned so that later changes to the caller's transform object still compare unequal
			// on the next paint.
			lastAbstractTransform = (AffineTransform) abstractTransform.clone();
		}
		synchronized (handles) {
			for (Enumeration<Handle> iter = handles.keys(); iter.hasMoreElements();) {
				Handle key = iter.nextElement();
				HandleImage handle = handles.get(key);
				Rectangle rect = handle.getBounds();
				BufferedImage image = handle.image;
				// Only the current handle changes look: the selected image while it is SELECTED,
				// the rollover image while INDICATED, and the base image otherwise.
				if ((currentHandle == key) && (currentState == State.SELECTED))
					image = handle.selected;
				else if ((currentHandle == key) && (currentState == State.INDICATED))
					image = handle.rollover;
				// A separate graphics object per handle keeps one handle's rotation and composite
				// from carrying into the next.
				Graphics2D g2 = (Graphics2D) g.create();
				if (handle.transform != null)
					g2.transform(handle.transform);
				g2.setRenderingHints(MiscAWT.getQualityHints());
				// The same alpha applies to every handle; 1.0 draws them fully opaque.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
				// Source and destination rectangles are the same size, so the image is copied at
				// one-to-one scale.
				g2.drawImage(image, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height,
						0, 0, rect.width, rect.height, null);
				g2.dispose();
			}
		}
	}

	/**
	 * Unions all handle bounds and widens the result by 50 pixels on every side; for example, one
	 * handle at (10, 20, 11, 11) gives (-40, -30, 111, 111). With no handles it returns an empty
	 * rectangle at the origin.
	 */
	protected Rectangle getBounds() {
		Rectangle sum = null;
		synchronized (handles) {
			for (Enumeration<Handle> iter = handles.keys(); iter.hasMoreElements();) {
				Handle key = iter.nextElement();
				HandleImage handleImage = handles.get(key);
				Rectangle rect = handleImage.getBounds();
				if (sum == null)
					sum = rect;
				else sum.add(rect);
			}
		}
		if (sum == null)
			return new Rectangle(0,0,0,0);
		sum.setFrame(sum.x-50,sum.y-50,sum.width+100,sum.height+100);
		return sum;
	}

	/**
	 * Each call puts fresh HandleImage objects for the enabled types, so transforms and bounds
	 * from earlier calls are discarded; with no original rectangle the table is simply emptied.
	 */
	@SuppressWarnings("unused")
	protected void updateHandles() {
		if (handles == null)
			handles = new Hashtable<Handle,HandleImage>();
		if (originalAbstractRect == null) {
			handles.clear();
			return;
		} else {
			if (handleTypes.contains(HandleType.CORNER)) {
				handles.put(Handle.NORTHWEST, new HandleImage());
				handles.put(Handle.NORTHEAST, new HandleImage());
				handles.put(Handle.SOUTHWEST, new HandleImage());
				handles.put(Handle.SOUTHEAST, new HandleImage());
			} else {
				handles.remove(Handle.NORTHWEST);
				handles.remove(Handle.NORTHEAST);
				handles.remove(Handle.SOUTHWEST);
				handles.remove(Handle.SOUTHEAST);
			}
			if (handleTypes.contains(HandleType.EDGE)) {
				handles.put(Handle.NORTH, new HandleImage());
				handles.put(Handle.EAST, new HandleImage());
				handles.put(Handle.SOUTH, new HandleImage());
				handles.put(Handle.WEST, new HandleImage());
			} else {
				handles.remove(Handle.NORTH);
				handles.remove(Handle.EAST);
				handles.remove(Handle.SOUTH);
				handles.remove(Handle.WEST);
			}
			if (handleTypes.contains(HandleType.CIRCLE)) {
				handles.put(Handle.ROTATION, new HandleImage());
			} else {
				handles.remove(Handle.ROTATION);
			}
		}

		if ((vcp == null) || (originalAbstractRect == null))
			return;

		// HandleSizePreference picks one of the three sizes; the same preference chooses
		// handleHeight below, so the rotation offset matches the circle size.
		BufferedImage squareImage = (BufferedImage) HandleSizePreference.getObject(
				new Object[]{mySmallSquare, myMediumSquare, myLargeSquare});
		BufferedImage circleImage = (BufferedImage) HandleSizePreference.getObject(
				new Object[]{mySmallCircle, myMediumCircle, myLargeCircle});

		// The first four points are read as upper-left, upper-right, lower-left and lower-right,
		// and are moved to screen space because handle images are drawn at a fixed pixel size.
		Point2D[] points = getAbstractCorners();
		Point2D upperLeft = points[0];
		Point2D upperRight = points[1];
		Point2D lowerLeft = points[2];
		Point2D lowerRight = points[3];

		upperLeft = vcp.transformToScreen(upperLeft);
		upperRight = vcp.transformToScreen(upperRight);
		lowerLeft = vcp.transformToScreen(lowerLeft);
		lowerRight = vcp.transformToScreen(lowerRight);

		Point2D upperMiddle = midpoint(upperLeft, upperRight);
		Point2D lowerMiddle = midpoint(lowerLeft, lowerRight);
		Point2D leftMiddle = midpoint(upperLeft, lowerLeft);
		Point2D rightMiddle = midpoint(upperRight, lowerRight);

		// Drop the edge handles when the shape is too small on screen to fit them.
		if (upperMiddle.distance(upperRight) < (squareImage.getWidth() / 2)) {
			handles.remove(Handle.NORTH);
			handles.remove(Handle.SOUTH);
		}
		// Half the right edge is compared with half the image height, truncated: with an
		// 11-pixel-tall image the limit is 5, so a right edge under 10 screen pixels long removes
		// both EAST and WEST.
		if (rightMiddle.distance(upperRight) < (squareImage.getHeight() / 2)) {
			handles.remove(Handle.EAST);
			handles.remove(Handle.WEST);
		}

		// Angle of the top edge on screen; every square handle is rotated by it about its own
		// anchor point, so the squares follow a rotated shape.
		double angle = Math.atan2(upperRight.getY() - upperLeft.getY(),
				upperRight.getX() - upperLeft.getX());

		final int handleHeight = HandleSizePreference.getInt(new int[]{
				mySmallCircle.getHeight(), myMediumCircle.getHeight(), myLargeCircle.getHeight()});
		// Points from the lower edge's midpoint toward the upper one, so the rotation handle sits
		// 1.5 circle heights beyond the top edge even when the shape is turned or flipped. For an
		// unrotated shape with upper middle (100, 50), lower middle (100, 150) and a 13-pixel
		// circle, the angle is -π/2 and the handle centre is (100, 30.5).
		double centerVertAngle = Math.atan2(upperMiddle.getY() - lowerMiddle.getY(),
				upperMiddle.getX() - lowerMiddle.getX());
		Point2D rotationMiddle = new Point2D.Double(
				upperMiddle.getX() + 1.5 * handleHeight * Math.cos(centerVertAngle),
				upperMiddle.getY() + 1.5 * handleHeight * Math.sin(centerVertAngle));

		HandleImage handle;
		// Each corner's hotspot is the image corner touching the shape corner, so before rotation
		// the square sits just outside it: bottom-right for NORTHWEST, bottom-left for NORTHEAST,
		// top-right for SOUTHWEST and top-left for SOUTHEAST.
		handle = handles.get(Handle.NORTHWEST);
			if (handle != null) {
				handle.init(squareImage,squareImage.getWidth(), squareImage.getHeight());
				handle.transform = AffineTransform.getRotateInstance(angle, upperLeft.getX(), upperLeft.getY());
				handle.anchor(upperLeft.getX(), upperLeft.getY());
			}

			handle = handles.get(Handle.NORTHEAST);
			if (handle != null) {
				handle.init(squareImage, 0, squareImage.getHeight());
				handle.transform = AffineTransform.getRotateInstance(angle, upperRight.getX(), upperRight.getY());
				handle.anchor(upperRight.getX(), upperRight.getY());
			}

			handle = handles.get(Handle.SOUTHWEST);
			if (handle != null) {
				handle.init(squareImage, squareImage.getWidth(), 0);
				handle.transform = AffineTransform.getRotateInstance(angle, lowerLeft.getX(), lowerLeft.getY());
				handle.anchor(lowerLeft.getX(), lowerLeft.getY());
			}

			handle = handles.get(Handle.SOUTHEAST);
			if (handle != null) {
				handle.init(squareImage, 0, 0);
				handle.transform = AffineTransform.getRotateInstance(angle, lowerRight.getX(), lowerRight.getY());
				handle.anchor(lowerRight.getX(),lowerRight.getY());
			}

			handle = handles.get(Handle.NORTH);
			if (handle != null) {
				// Edge hotspots are centred on the image side facing the shape, so the square is
				// centred on the edge midpoint just outside it.
				handle.init(squareImage, squareImage.getWidth() / 2,squareImage.getHeight());
				handle.transform = AffineTransform.getRotateInstance(angle, upperMiddle.getX(), upperMiddle.getY());
				handle.anchor(upperMiddle.getX(), upperMiddle.getY());

				// An edge handle whose bounds overlap either neighbouring corner handle is
				// removed, in addition to the length test above.
				HandleImage neighbor1 = handles.get(Handle.NORTHEAST);
				HandleImage neighbor2 = handles.get(Handle.NORTHWEST);
				if ((neighbor1.getBounds().intersects(handle.getBounds()))
						|| (neighbor2.getBounds().intersects(handle.getBounds())))
					handles.remove(Handle.NORTH);
			}

			handle = handles.get(Handle.SOUTH);
			if (handle != null) {
				handle.init(squareImage, squareImage.getWidth() / 2, 0);
				handle.transform = AffineTransform.getRotateInstance(angle, lowerMiddle.getX(), lowerMiddle.getY());
				handle.anchor(lowerMiddle.getX(), lowerMiddle.getY());

				HandleImage neighbor1 = handles.get(Handle.SOUTHEAST);
				HandleImage neighbor2 = handles.get(Handle.SOUTHWEST);
				if ((neighbor1.getBounds().intersects(handle.getBounds()))
						|| (neighbor2.getBounds().intersects(handle.getBounds())))
					handles.remove(Handle.SOUTH);
			}

			handle = handles.get(Handle.EAST);
			if (handle != null) {
				handle.init(squareImage, 0, squareImage.getHeight() / 2);
				handle.transform = AffineTransform.getRotateInstance(angle, rightMiddle.getX(), rightMiddle.getY());
				handle.anchor(rightMiddle.getX(), rightMiddle.getY());

				HandleImage neighbor1 = handles.get(Handle.NORTHEAST);
				HandleImage neighbor2 = handles.get(Handle.SOUTHEAST);
				if ((neighbor1.getBounds().intersects(handle.getBounds()))
						|| (neighbor2.getBounds().intersects(handle.getBounds())))
					handles.remove(Handle.EAST);
			}

			handle = handles.get(Handle.WEST);
			if (handle != null) {
				handle.init(squareImage, squareImage.getWidth(),squareImage.getHeight() / 2);
				handle.transform = AffineTransform.getRotateInstance(angle, leftMiddle.getX(), leftMiddle.getY());
				handle.anchor(leftMiddle.getX(), leftMiddle.getY());

				HandleImage neighbor1 = handles.get(Handle.NORTHWEST);
				HandleImage neighbor2 = handles.get(Handle.SOUTHWEST);
				if ((neighbor1.getBounds().intersects(handle.getBounds()))
						|| (neighbor2.getBounds().intersects(handle.getBounds())))
					handles.remove(Handle.WEST);
			}

			handle = handles.get(Handle.ROTATION);
			if (handle != null) {
				// The circle is centred on the computed point and is drawn unrotated, since its
				// transform stays null in a freshly built HandleImage.
				handle.init(circleImage, circleImage.getWidth() / 2, circleImage.getHeight() / 2);
				handle.anchor(rotationMiddle.getX(), rotationMiddle.getY());
			}
	}
}
