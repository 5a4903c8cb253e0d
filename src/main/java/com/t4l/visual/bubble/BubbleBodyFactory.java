package com.t4l.visual.bubble;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.WaveStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.visual.VisualBubble;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Factory class that plots the body shape of a {@link BubbleBorder BubbleBorder}.
 */
public class BubbleBodyFactory {
	protected static int PADDING = 5;

	/**
	 * Generates an array of {@link java.awt.Shape Shape} objects which plot the specified body type
	 * within the specified content {@link java.awt.geom.Rectangle2D Rectangle2D} area, using the specified
	 * {@link java.awt.Stroke Stroke} object.
	 * @param bodyType The constant body type
	 * @param contentArea The content area
	 * @param stroke The stroke used for padding
	 * @return The array of generated body shapes
	 */
	public static synchronized Shape[] plotBody(int bodyType,Rectangle2D contentArea,Stroke stroke) {
		// PADDING is static and rewritten on every call, so the body builders read the value set
		// here; the method is synchronized so that concurrent calls with different strokes cannot
		// mix paddings. With a 1.5 stroke width, PADDING becomes (int) 6.5 = 6.
		PADDING = (int) (5.0f + SetStrokeAction.getStrokeWidth(stroke));

		Shape[] ret=null;

		// Unrecognised body types, including the default 10 from BubbleBorder, fall through to the
		// plain ellipse.
		if (bodyType == VisualBubble.BODY_BUBBLE)
			ret=bubbleBody(contentArea);
		else
		if (bodyType == VisualBubble.BODY_RECTANGLE)
			ret=rectBody(contentArea);
		else
		if (bodyType == VisualBubble.BODY_SPIKE)
			ret=spikeBody(contentArea);
		else
		if (bodyType == VisualBubble.BODY_BANNER0)
			ret=banner0Body(contentArea);
		else
		if (bodyType == VisualBubble.BODY_BANNER1)
			ret=banner1Body(contentArea);
		else
		if (bodyType == VisualBubble.BODY_ORNATE0)
			ret=ornate0Body(contentArea,stroke);
		else
		if (bodyType == VisualBubble.BODY_ORNATE1)
			ret=ornate1Body(contentArea,stroke);
		else
			ret=ellipseBody(contentArea);

		// Every builder plots relative to (0,0) and dereferences contentArea, so a null area fails
		// before this check; here the shapes are moved to the area's origin.
		if (contentArea != null) {
			AffineTransform at = AffineTransform.getTranslateInstance(contentArea.getX(), contentArea.getY());
			for (int i = 0; i < ret.length; i++)
				ret[i] = at.createTransformedShape(ret[i]);
		}

		return ret;
	}
	
	/**
	 * Generates an array of {@link java.awt.Shape Shape} objects which plot the specified {@link BubbleBorder BubbleBorder}'s
	 * body.
	 * @param border The specified BubbleBorder object
	 * @return The array of generated body shapes
	 */
	public static Shape[] plotBody(BubbleBorder border) {
		// A null stroke is passed when the stroke is inactive, so padding and ornate sizes then
		// rest on whatever width getStrokeWidth reports for null.
		Stroke stroke = null;
		if (border.isStrokeActive())
			stroke = border.getStroke();
		return plotBody(border.getBodyType(), border.getArea(), stroke);
	}
	
	/**
	 * Generates simple ellipse body.
	 * @param contentArea The content area
	 * @return The array of generated body shapes
	 */
	private static Shape[] ellipseBody(Rectangle2D contentArea) {
		double w = contentArea.getWidth();
		double h = contentArea.getHeight();

		// The ellipse fills the content area exactly, without the PADDING that the other bodies
		// add.
		Ellipse2D ellipse = BubbleUtils.inscribeEllipse(new Rectangle2D.Double(0, 0, w, h));
		return new Shape[] {ellipse};
	}

	/**
	 * Generates simple rectangular body.
	 * @param contentArea The content area
	 * @return The array of generated body shapes
	 */
	private static Shape[] rectBody(Rectangle2D contentArea) {
		float  w = (float) contentArea.getWidth();
		float  h = (float) contentArea.getHeight();
		// The rectangle grows by pad on every side; top and bottom edges are shallow quad curves
		// bowed one unit inward, and each curve's control x sits at (w + pad) / 2 rather than the
		// centre of the padded width.
		float pad = PADDING;

		GeneralPath path = new GeneralPath();

		path.moveTo(-pad, -pad);
		path.quadTo((w + pad) / 2, -pad + 1, w + pad, -pad);
		path.lineTo(w + pad, h + pad);
		path.quadTo((w + pad) / 2, h + pad - 1, -pad, h + pad);
		path.lineTo(-pad, -pad);
		path.closePath();

		return new Shape[] {path};
	}

	/**
	 * Generates Shape objects that plot a spiked elliptic body.
	 * @param contentArea The content area
	 * @return The array of generated body shapes
	 */
	private static Shape[] spikeBody(Rectangle2D contentArea) {
		GeneralPath path = new GeneralPath();
		/* Need to lessen ellipse dimensions (based on contentArea) since spikes are
		 * on outside of the ellipse. */
		double w = contentArea.getWidth() * 0.42;
		// The 0.42 factor leaves room for spikes of length circum / 25 outside the ellipse.
		double h = contentArea.getHeight() * 0.42;
		Ellipse2D ellipse = BubbleUtils.inscribeEllipse(new Rectangle2D.Double(0, 0, w, h));
		// Subtracting these negative centres shifts every point right and down by 0.8 of the
		// ellipse size, keeping spike tips in positive coordinates.
		double centerx = -ellipse.getWidth() * 0.8;
		double centery = -ellipse.getHeight() * 0.8;
	
		// This is 2*pi times the diagonal, used only to scale spacing; for a 42x42 ellipse it is
		// about 373, giving spikes about 15 long.
		double circum = 2 * Math.PI * Math.sqrt(ellipse.getWidth() * ellipse.getWidth() +
			ellipse.getHeight() * ellipse.getHeight());
		double length = circum / 25;
		double size = length;

		// The ring needs at least one point; pts[0] is read unconditionally.
		Point2D[] pts = BubbleUtils.plotPoints(ellipse.getWidth(), ellipse.getHeight(), length);
		Point2D pt1, pt2, ppt;

		// The first spike tip starts the path with moveTo; later tips are joined with lineTo.
		boolean bInit = false;
		pt1 = pts[0];
		for (int i = 1; i < pts.length; i++) {
			pt2 = pts[i];
			/* always get the point and perpindicular from the first point */
			ppt = BubbleUtils.perpindicularPoint(pt1, pt2, size);

			if (!bInit) {
				path.moveTo((float) (ppt.getX() - centerx), (float) (ppt.getY() - centery));
				bInit = true;
			} else {
				path.lineTo((float) (ppt.getX() - centerx), (float) (ppt.getY() - centery));
			}
			/* from the spike tip back down to the ellipse point */
			path.lineTo((float) (pt2.getX() - centerx), (float) (pt2.getY() - centery));
			pt1 = pts[i];
		}

		/* Add the last spike, back to the first point. */
		pt2 = pts[0];
		// Closes the ring with a spike between the last and the first point, so the outline is
		// continuous without closePath.
		ppt = BubbleUtils.perpindicularPoint(pt1, pt2, size);
		path.lineTo((float) (ppt.getX() - centerx), (float) (ppt.getY() - centery));
		path.lineTo((float) (pt2.getX() - centerx), (float) (pt2.getY() - centery));

		return new Shape[] {path};
	}

	/**
	 * Generates Shape objects that plot a bubble body.
	 * @param contentArea The content area
	 * @return The array of generated body shapes
	 */
	private static Shape[] bubbleBody(Rectangle2D contentArea) {

		Vector<Shape> paths = new Vector<Shape>();

		double w = contentArea.getWidth();
		double h = contentArea.getHeight();

		// Half-size negative centres shift the ring of circles so they surround the ellipse added
		// last.
		double centerx = -w * 0.5;
		double centery = -h * 0.5;

		double circum = 2 * Math.PI * Math.sqrt(w * w + h * h);
		double length = circum / 25;
		// Each circle has diameter size = 2 * diam = 1.32 * length and is offset by diam so it
		// centres on the midpoint; circles along the ring therefore overlap.
		double diam = length * 0.66;
		double size = diam * 2;
		double offsetx = diam;
		double offsety = diam;
	
		// Points are plotted on an ellipse shrunk by length so the circles stay near the area's
		// edge.
		Point2D[] pts = BubbleUtils.plotPoints(w - length, h - length, length);
		Point2D pt1, pt2, ppt;
	
		pt1 = pts[0];
		for (int i = 1; i < pts.length; i++) {
			pt2 = pts[i];
			/* a circle centered halfway between consecutive points */
			ppt = BubbleUtils.interpolatePoint(pt1, pt2, 0.5);
			paths.add(new Ellipse2D.Double(ppt.getX() - centerx - offsetx, ppt.getY() - centery - offsety, size, size));
			pt1 = pts[i];
		}

		/* Add the last circle, between the last and the first point. */
		pt2 = pts[0];
		ppt = BubbleUtils.interpolatePoint(pt1, pt2, 0.5);
		paths.add(new Ellipse2D.Double(ppt.getX() - centerx - offsetx, ppt.getY() - centery - offsety, size, size));
		// The full-size ellipse fills the middle; BubbleBorder unions all returned shapes into one
		// Area.
		paths.add(new Ellipse2D.Double(0, 0, w, h));

		return paths.toArray(new Shape[paths.size()]);
	}
	
	/**
	 * Generates Shape objects that plot a banner body.
	 * @param contentArea The specified contentArea
	 * @return The array of generated body shapes
	 */
	private static Shape[] banner0Body(Rectangle2D contentArea) {
		double w = contentArea.getWidth();
		double h = contentArea.getHeight();

		Rectangle2D r = new Rectangle2D.Double(-PADDING, -PADDING, w + (PADDING * 2), h + (PADDING * 2));

		float x, y, width, height;
		x = (float) r.getX();
		y = (float) r.getY();
		width = (float) r.getWidth();
		height = (float) r.getHeight();

		/* Create shape of the bend area. */
		GeneralPath bend = new GeneralPath();
		bend.moveTo(x, y);
		// This curve exists only to measure how far a bow of 0.2 of the width rises; it is not
		// returned.
		bend.quadTo(x + (width * 0.5f), y - (width * 0.2f), x + width, y);

		/* Get the bounds of the 'bend' shape in order to pass it along to the other shape creation. */
		Rectangle2D bendBounds = MiscAWT.getBounds(bend, null, null);
		// Half the measured bulge sets the depth of the top and bottom curves and the drop of the
		// lower corners.
		float bendOffset = (float) (bendBounds.getHeight() * 0.5f);

		GeneralPath path = new GeneralPath();
		path.moveTo(x, y);
		path.quadTo(x + (width * 0.5f), y - bendOffset, x + width, y);
		path.lineTo(x + width, y + height + bendOffset);
		path.quadTo(x + (width * 0.5f), y + height, x, y + height + bendOffset);
		path.lineTo(x, y);

		return new Shape[] {path};
	}

	/**
	 * Generates Shape objects that plot a banner body.
	 * @param contentArea The specified contentArea
	 * @return The array of generated body shapes
	 */
	private static Shape[] banner1Body(Rectangle2D contentArea) {
		Vector	paths = new Vector();
		double	w = contentArea.getWidth();
		double	h = contentArea.getHeight();
		Rectangle2D r = new Rectangle2D.Double(-PADDING, -PADDING, w + (PADDING * 2), h + (PADDING * 2));

		float x, y, width, height;
		x = (float) r.getX();
		y = (float) r.getY();
		width = (float) r.getWidth();
		height = (float) r.getHeight();

		/* Create shape of the bend area. */
		GeneralPath bend = new GeneralPath();
		bend.moveTo(x, y);
		// This bend scales by 0.1 of the unpadded width, unlike banner0Body which uses 0.2 of the
		// padded width.
		bend.quadTo(x + (width * 0.5f), y - ((float) w * 0.1f), x + width, y);

		/* Get the bounds of the 'bend' shape in order to pass it along to the other shape creation. */
		Rectangle2D bendBounds = MiscAWT.getBounds(bend, null, null);
		float bendOffset = (float) (bendBounds.getHeight() * 0.5f);
		// The side flaps are four bend offsets wide.
		float sideWidth = bendOffset * 4;

		/* One side piece; mirrored for the left and translated for the right. */
		GeneralPath path = new GeneralPath();

		// The flap starts at x = -1 so after mirroring or translating it overlaps the main body by
		// one unit.
		path.moveTo(-1, 0);
		path.quadTo(sideWidth / 2, bendOffset / 2, sideWidth, 0);
		path.lineTo(sideWidth, height + bendOffset);
		path.quadTo(0, height + bendOffset + (bendOffset / 2), -sideWidth, height + bendOffset);
		path.lineTo(-sideWidth, height + bendOffset - sideWidth * 0.52f);
		path.lineTo(-1, height + bendOffset - sideWidth * 0.5f);
		path.lineTo(-1, 0);

		AffineTransform leftm = new AffineTransform();
		// Scaling by -1 after the translate mirrors the flap about the left edge so it points
		// outward.
		leftm.translate(x, y + (2 * bendOffset));
		leftm.scale(-1.0, 1.0);
		GeneralPath leftPath = (GeneralPath) path.clone();
		leftPath.transform(leftm);

		AffineTransform rightm = new AffineTransform();
		rightm.translate(x + width, y + (2 * bendOffset));
		GeneralPath rightPath = (GeneralPath) path.clone();
		rightPath.transform(rightm);

		// The same path object is reused for the main banner; the flaps were cloned before the
		// reset.
		path.reset();
		// Even-odd filling makes the overlap between flaps and body render as a gap, which gives
		// the folded look.
		path.setWindingRule(GeneralPath.WIND_EVEN_ODD);

		path.moveTo(x, y - bendOffset);
		path.quadTo(x + (width * 0.5f), y, x + width, y - bendOffset);
		path.lineTo(x + width, y + height + bendOffset);
		path.quadTo(x + (width * 0.5f), y + height, x, y + height + bendOffset);
		path.lineTo(x, y - bendOffset);

		path.append(rightPath, false);
		path.append(leftPath, false);

		paths.add(path);

		return (Shape[]) paths.toArray(new Shape[paths.size()]);
	}

	/**
	 * Generates Shape objects that plot an ornate band body.
	 * @param contentArea The specified contentArea
	 * @param stroke The specified stroke
	 * @return The array of generated body shapes
	 */
	private static Shape[] ornate0Body(Rectangle2D contentArea,Stroke stroke) {
		float  width = (float)contentArea.getWidth();
		float height = (float)contentArea.getHeight();
		float sw = SetStrokeAction.getStrokeWidth( stroke );
		// Wave length and amplitude scale with the stroke width: a width of 1.5 gives 30 and 15.
		float wl = sw * 20;
		float wa = sw * 10;

		Rectangle2D r = new Rectangle2D.Double (-PADDING, -PADDING,
						width + (PADDING * 2), height + (PADDING * 2));

		// The wave rectangle is pushed out by half the amplitude so the wave straddles a line
		// beyond the padded box.
		Rectangle2D r2 = new Rectangle2D.Double (-PADDING - wa /2, -PADDING - wa / 2,
						width + (PADDING + wa/2) * 2, height + (PADDING + wa/2) * 2);

		WaveStroke waveStroke = new WaveStroke( (float)1.0, wl, wa );
		Shape shape0 = waveStroke.createStrokedShape(r2);
		// Stroking again with flipped phase gives the mirrored wave; together the two form a
		// braid.
		waveStroke.flipPhase();
		Shape shape1 = waveStroke.createStrokedShape(r2);

		GeneralPath path = new GeneralPath();
		path.setWindingRule(GeneralPath.WIND_NON_ZERO);
		path.append( shape0, false );
		path.append( shape1, true );
		path.append( r, false );

		return new Shape[] { path };
	}

	/**
	 * Generates Shape objects that plot an ornate band body.
	 * @param contentArea The specified contentArea
	 * @param stroke The specified stroke
	 * @return The array of generated body shapes
	 */
	private static Shape[] ornate1Body(Rectangle2D contentArea,Stroke stroke) {
		float  width = (float) contentArea.getWidth();
		float height = (float) contentArea.getHeight();
		float sw = SetStrokeAction.getStrokeWidth( stroke ) ;

		float wl = sw * 20;
		float wa = sw * 10;

		Rectangle2D r0 = new Rectangle2D.Double (-PADDING, -PADDING, width + (PADDING * 2), height + (PADDING * 2));
		// Only the horizontal extent is widened by half the amplitude; top and bottom stay at the
		// padded box.
		Rectangle2D r2 = new Rectangle2D.Double (-PADDING - wa / 2, -PADDING, width + (PADDING + wa / 2) * 2, height + (PADDING * 2));

		float l1 = (float) r2.getMinX();
		float t1 = (float) r2.getMinY();
		float r1 = (float) r2.getMaxX();
		float b1 = (float) r2.getMaxY ();

		float w1 = (float) r2.getWidth();
		float h1 = (float) r2.getHeight();

		// One spiral is built per side length; each starts at its own origin and is placed by a
		// transform below.
		GeneralPath hpath = cornuSpiral (0, 0, w1, wa);
		GeneralPath vpath = cornuSpiral (0, 0, h1, wa);

		Shape toppath = null, rightpath = null, bottompath = null, leftpath = null;

		/* The spirals are drawn left to right, so each side is
		   translated and rotated into place */
		AffineTransform at = new AffineTransform();
		at.translate( l1, t1 );
		toppath = at.createTransformedShape( hpath );
		at.setToIdentity();

		at.translate( r1, t1 );
		// Rotating about the corner turns the left-to-right spiral into a downward run along the
		// right edge.
		at.rotate (Math.PI/2, 0, 0);
		rightpath = at.createTransformedShape( vpath );
		at.setToIdentity();

		at.translate( r1, b1 );
		at.rotate (Math.PI);
		bottompath = at.createTransformedShape( hpath );
		at.setToIdentity();

		at.translate( l1, b1 );
		at.rotate( -Math.PI/2 );
		leftpath = at.createTransformedShape( vpath );

		GeneralPath path = new GeneralPath();
		// Even-odd filling lets the spiral loops show as holes where the curls overlap.
		path.setWindingRule( GeneralPath.WIND_EVEN_ODD );
		path.append( toppath, true );
		path.append( rightpath, true );
		path.append( bottompath, true );
		path.append( leftpath, true );

		// This transform is the identity, so result holds the same geometry as path.
		at.setToIdentity();
		Shape result = at.createTransformedShape(path);

		return new Shape[] { result };
	}

	/**
	 * Generates a cornu spiral with the specified parameters
	 * @param x x-coordinate of initial end point
	 * @param y y-coordinate of initial end point
	 * @param length length of spiral legs
	 * @param maxRadius radius of spiral curve
	 * @return The generated GeneralPath spiral
	 */
	private static GeneralPath cornuSpiral (float x, float y, float length, float maxRadius) {
		GeneralPath path = new GeneralPath ();

		float radius = 0;
		float x0 = 0, y0 = 0, x1 = 0, y1 = 0, cx = 0, cy = 0;

		x0 = x;
		y0 = y;

		float delta;		// Current angle of the spiral
		// 4.5 pi in quarter-turn steps gives 9 curve segments.
		float rotations = (float) (4.5 * Math.PI);	// maximum limit of rotation
		float qpi = (float) (Math.PI / 2.0f);

		// The radius grows by tightness per quarter turn: with maxRadius 15 this is 15 / 9 / 2,
		// about 0.83, reaching about 7.5 at the end.
		float tightness =  maxRadius / (rotations/qpi) / 2.0f;  // curve tightness

		path.moveTo (x0, y0);
		boolean ctrlPt = true;

		for (delta = 0; delta < rotations; delta += qpi) {
			x1 = (float) (x + radius * Math.sin (delta));
			y1 = (float) (y + radius * Math.cos (delta));
			// The control point alternates between the previous x and the new y so each quad curve
			// bends like a quarter circle.
			if (ctrlPt)
			{
				cx = x0;
				cy = y1;
			}
			else
			{
				cx = x1;
				cy = y0;
			}
			path.quadTo (cx, cy, x1, y1);
			ctrlPt = !ctrlPt;
			radius += tightness;
			x0 = x1;
			y0 = y1;
		}

		// Ends the spiral with a curve to the far end of the leg at the starting height.
		path.quadTo (x + length, y1, x + length, y);

		return path;
	}

	/**
	 * Generates a cornu spiral with the specified parameters
	 * @param x1 x-coordinate of initial end point
	 * @param y1 y-coordinate of initial end point
	 * @param width horizontal offset of the second spiral
	 * @param height vertical offset of the second spiral
	 * @param maxRadius radius of spiral curve
	 * @return The generated GeneralPath spiral
	 */
	private static GeneralPath cornuSpiral_withV(float x1, float y1, float width, float height, float maxRadius) {
		SimpleVectorizer vectorizer = new SimpleVectorizer();
		float x = 0, y = 0;

		float radius = 0;

		vectorizer.addPoint(x1 + ((float) (radius * Math.sin (0))), y1 + ((float) (radius * Math.cos (0))));

		double start		= Math.PI;
		double propStart	= 0;
		double inc = 0.5;
		double maxRot	= 4 * Math.PI;	/* full rotations */
		double incRadius = 1.5;

		// The angle runs downward from 4 pi to -pi/2, so the radius grows by 1.5 per 0.5 step,
		// about 44 steps.
		for (double propAng = propStart + maxRot; propAng >= -Math.PI/2; propAng -= inc) {
			x = (float) (radius * Math.sin(propAng + start));
			y = (float) (radius * Math.cos(propAng + start));

			vectorizer.addPoint(x + x1, y + y1);

			radius += incRadius;
		}

		/* The second spiral starts at the opposite corner. */
		x1 += width;
		y1 += height;

		// The second spiral starts at maxRadius and shrinks by 0.75 per step; the radius goes
		// negative if maxRadius is below about 19.
		radius = maxRadius;
		x = (float) (radius * Math.sin(maxRot)) + x1;
		y = (float) (radius * Math.cos(maxRot)) + y1;
		vectorizer.addPoint(x, y);

		double rotStart		= 0.0;
		double rotMax		= 4 * Math.PI;	/* full rotation */
		double rotInc		= 0.5;
		double decRadius	= 0.75;

		for (double rot = rotStart; rot <= rotMax; rot += rotInc) {
			x = (float) (radius * Math.sin(rot + rotStart));
			y = (float) (radius * Math.cos(rot + rotStart));

			vectorizer.addPoint(x + x1, y + y1);

			radius -= decRadius;
		}

		return (GeneralPath) vectorizer.getShape(false);
	}

	/**
	 * Generates a cornu spiral with the specified parameters
	 * @param x1 x-coordinate of initial end point
	 * @param y1 y-coordinate of initial end point
	 * @param width horizontal offset of the second spiral
	 * @param height vertical offset of the second spiral
	 * @param maxRadius radius of spiral curve
	 * @return The generated GeneralPath spiral
	 */
	private static GeneralPath cornuSpiralOLD(float x1, float y1, float width, float height, float maxRadius) {
		SimpleVectorizer vectorizer = new SimpleVectorizer();
		float x = 0, y = 0, radius = 0;

		vectorizer.addPoint(x1 + ((float) (radius * Math.sin (0))), y1 + ((float) (radius * Math.cos (0))));
           
		double start		= Math.PI;
		double propStart	= 0;
		double inc = 0.1;
		double maxRot	= 4 * Math.PI;	/* full rotations */
		double incRadius = 0.25;

		// Same two-spiral outline as cornuSpiral_withV, with finer 0.1 steps and a slower 0.25
		// radius change.
		for (double propAng = propStart + maxRot + (Math.PI/4); propAng >= 0; propAng -= inc)
		{
			x = (float) (radius * Math.sin(propAng + start));
			y = (float) (radius * Math.cos(propAng + start));

			vectorizer.addPoint(x + x1, y + y1);

			radius += incRadius;
		}

		x1 += width;
		y1 += height;

		radius = maxRadius;
		x = (float) (radius * Math.sin(maxRot)) + x1;
		y = (float) (radius * Math.cos(maxRot)) + y1;
		vectorizer.addPoint(x, y);

		double rotStart		= 0.0;
		double rotMax		= 4 * Math.PI;	/* full rotation */
		double rotInc		= 0.1;
		double decRadius	= 0.25;

		for (double rot = rotStart; rot <= rotMax; rot += rotInc) {
			x = (float) (radius * Math.sin(rot + rotStart));
			y = (float) (radius * Math.cos(rot + rotStart));

			vectorizer.addPoint(x + x1, y + y1);

			radius -= decRadius;
		}

		return (GeneralPath) vectorizer.getShape(false);
	}

}
