/*
 * BubbleBorder is a VisualShape whose outline is rebuilt from values stored under string keys: an
 * area rectangle, a body type, a tail type, and a tail angle and distance. updateBorder asks
 * BubbleBodyFactory and, unless the tail type is TAIL_NULL, BubbleTailFactory for shapes. It
 * unions every shape with positive width and height into one Area and installs that Area as the
 * shape. setArea triggers this rebuild, while the type, angle and distance setters only store
 * their value and do not call updateBorder. The tail point is derived from the area's centre plus
 * the tail angle and distance.
 */
package com.t4l.visual.bubble;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualShape;
import com.t4l.xml.StaxDocumentReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class BubbleBorder extends VisualShape
{
	private static final long serialVersionUID = 1L;

	/*
	 * XML Tags
	 */
	   
	/**
	 * The Tag identifying the bubble area
	 */
	static final String AREA_TYPE_KEY = "basic.border.area";
	/**
	 * The Tag identifying the bubble body type
	 */
	static final String BODY_TYPE_KEY = "basic.border.body";
	/**
	 * The Tag identifying the bubble tail type
	 */
	static final String TAIL_TYPE_KEY = "basic.border.tail";
	/**
	 * The Tag identifying the bubble tail angle
	 */
	static final String TAIL_ANGLE_TYPE_KEY = "basic.border.tail.angle";
	/**
	 * The Tag identifying the bubble tail distance
	 */
	static final String TAIL_DISTANCE_TYPE_KEY = "basic.border.tail.distance";

	/**
	 * Reused point objects that getCenterPoint and getTailPoint return. Callers get the same
	 * instance each time, so a later call changes an earlier result. Being transient, they are
	 * null after deserialization and are then recreated lazily.
	 */
	private transient Point2D _centerPoint = new Point2D.Double();
	private transient Point2D _tailPoint = new Point2D.Double();

	/**
	 * Shapes from the last updateBorder. tailShapes is null when the tail type is TAIL_NULL.
	 */
	private transient Shape[] bodyShapes;
	private transient Shape[] tailShapes;
        
	public BubbleBorder(VisualShape source) {
		super(source);
		updateBorder();
	}

	public BubbleBorder(Rectangle2D area) {
		// setArea runs updateBorder before the fill and stroke below are set, so the round 1.5
		// stroke takes part only from the next rebuild.
		setArea(area);
		if (null==super.getFill())
			setFill(Color.WHITE);
		else
			setFill(super.getFill());
		setFillActive(super.isFillActive());
		setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
	}

	@Override
	public synchronized DocumentNode cloneNode()
	{
		return new BubbleBorder(this);
	}

	public BubbleBorder(StaxDocumentReader docReader,DocumentNodeParseContext context, Cancellable cancellable)
	{
		super(docReader,context, cancellable);
		updateBorder();
	}

	public Rectangle2D getArea()
	{
		Object o = getValue(AREA_TYPE_KEY);
		// The stored area may be any Shape. It is reduced to its bounding box here, so a
		// non-rectangular value loses its outline.
		if (o instanceof Shape)
			o = ((Shape)o).getBounds2D();
		return (Rectangle2D) o;
	}

	public void setArea(Rectangle2D value) {
		setValue(AREA_TYPE_KEY, value);
		updateBorder();
	}

	/**
	 * The body type sits in bits 8–15 and the tail type in bits 0–7, so 0x0305 sets body 3 and
	 * tail 5. getType packs them back; anything above 255 in either part is cut to its low byte.
	 */
	public void setType(int value) {
		setBodyType((value >> 8) & 0xff);
		setTailType((value) & 0xff);
	}

	public int getType() {
		return (getBodyType() << 8) | getTailType();
	}

	public int getBodyType() {
		Number n = (Number) getValue(BODY_TYPE_KEY);
		if (n==null)
			return VisualBubble.BODY_ELLIPSE;
		return n.intValue();
	}

	public void setBodyType(int value) {
		if (getBodyType() == value)
			return;
		setValue(BODY_TYPE_KEY, new Integer(value));
	}

	public int getTailType() {
		Number n = (Number) getValue(TAIL_TYPE_KEY);
		if (n==null)
			return VisualBubble.TAIL_CURVED;
		return n.intValue();
	}

	public void setTailType(int value) {
		if (getTailType() == value)
			return;
		setValue(TAIL_TYPE_KEY, new Integer(value));
	}  

	@Override
	public synchronized void transform(AffineTransform t) {
		if (t.isIdentity())
			return;
		// The area is transformed to its new bounds and the border rebuilt; cached data is dropped.
		Rectangle2D area = getArea();
		if (area != null)
			setArea(t.createTransformedShape(area).getBounds2D());
		clearCachedInfo();
		setDirty(true);
	}

	public synchronized Rectangle2D getBodyBounds() {
		// The body is replotted rather than read from bodyShapes. Each shape contributes both its
		// own bounds and the bounds of its outline under the current stroke, so the result
		// includes the stroke width. If every shape is empty, a zero-size rectangle at the area
		// centre is returned.
		Shape[] bodyShapes = BubbleBodyFactory.plotBody(this);
		Rectangle2D sum=null;
		Area area = new Area();
		for (int i = 0; i < bodyShapes.length; i++) {
			Rectangle2D bounds = bodyShapes[i].getBounds2D();
			if (!(bounds.getWidth() > 0 && bounds.getHeight() > 0))
				continue;
			Rectangle2D bodyBounds = MiscAWT.getBounds(bodyShapes[i]);
			Rectangle2D strokedBounds = MiscAWT.getBounds(getStroke().createStrokedShape(bodyShapes[i]));
			if (null==sum)
				sum = bodyBounds;
			else
				sum.add(bodyBounds);
			sum.add(strokedBounds);
		}
		if (null==sum) {
			Rectangle2D area1 = getArea();
			return new Rectangle2D.Double(area1.getCenterX(),area1.getCenterY(),0,0);
		}
		return sum;
	}


	public synchronized void updateBorder() {
		if (getArea() == null)
			return;

		/* Calculate the Area shape of this Bubble Border (body plus tail). */
		bodyShapes = BubbleBodyFactory.plotBody(this);

		/* Tail type 20 means no tail. */
		if (getTailType() != VisualBubble.TAIL_NULL) {
			tailShapes = BubbleTailFactory.plotTail(this);
		} else {
			tailShapes = null;
		}

		Area bodyArea = new Area();
		/* Add bubble area shapes to the area of this shape. */
		for (int i = 0; i < bodyShapes.length; i++) {
			Rectangle2D bounds = bodyShapes[i].getBounds2D();
			if (!(bounds.getWidth() > 0 && bounds.getHeight() > 0))
				continue;
			bodyArea.add(new Area(bodyShapes[i]));
		}
		/* Add tail shapes to the area of this shape. */
		if (tailShapes != null)
		{
			for (int i = 0; i < tailShapes.length; i++)
			{
				Rectangle2D bounds = tailShapes[i].getBounds2D();
				if (!(bounds.getWidth() > 0 && bounds.getHeight() > 0))
					continue;
				bodyArea.add(new Area(tailShapes[i]));
			}
		}

		/* Store the combined area as this shape, keeping fill and stroke paint. */
		Paint fill = getFill();
		Paint strokePaint = getStrokePaint();
		setShape(bodyArea, false);
		setFill(fill);
		setStrokePaint(strokePaint);

		Stroke origStroke = getStroke();
		
		// This forces round joins and caps. setStroke is called only when the helpers return a
		// different object from the current stroke.
		Stroke stroke = SetStrokeAction.setStrokeJoin(BasicStroke.JOIN_ROUND, origStroke);

		stroke = SetStrokeAction.setStrokeCap(BasicStroke.CAP_ROUND, stroke);
		if (origStroke != stroke)
			setStroke(stroke);
	}

	/*
	 * The tail angle of the bubble.
	 */
	public double getTailAngle() {
		Number n = (Number) getValue(TAIL_ANGLE_TYPE_KEY);
		if (n==null)
			return Math.PI / 4d;
		return n.doubleValue();
	}

	/**
	 * @see #getTailAngle
	 */
	public void setTailAngle(double value) {
		double tailAngle = getTailAngle();
		if (tailAngle == value)
			return;
                  
		// This moves the angle into [0, 2π]. Negatives are raised by 2π until non-negative, and
		// larger values are reduced modulo 2π, so -π/2 becomes 3π/2 and 7π becomes π. The equality
		// test above compares the raw value, not the normalised one.
		for (tailAngle = value; tailAngle < 0; tailAngle += Math.PI * 2) ;
		if (tailAngle > Math.PI * 2)
			tailAngle = tailAngle % (Math.PI * 2);
	
		setValue(TAIL_ANGLE_TYPE_KEY, new Double(tailAngle));
	}

	/*
	 * The tail distance of the bubble.
	 */
	public double getTailDistance() {
		Number n = (Number) getValue(TAIL_DISTANCE_TYPE_KEY);
		if (n==null)
			return 200d;
		return n.doubleValue();
	}

	/**
	 * @see #getTailDistance
	 */
	public void setTailDistance(double value) {
		double tailDistance = getTailDistance();
		if (tailDistance == value)
			return;

		setValue(TAIL_DISTANCE_TYPE_KEY, new Double(value));
	}

	/*
	 * Center point of the container area. 
	 */
	public Point2D getCenterPoint() {
		Rectangle2D area = getArea();

		if (_centerPoint == null)
			_centerPoint = new Point2D.Double();
		// The centre is relative to the area's origin (half width, half height), not its absolute
		// centre. An area must be set, since a null area is dereferenced here.
		_centerPoint.setLocation (area.getWidth() * 0.5, area.getHeight() * 0.5);

		return _centerPoint;
	}

	/*
	 * Tail point of the bubble.
	 */
	public Point2D getTailPoint() {
		Point2D centerPoint = getCenterPoint();
		double tailAngle = getTailAngle();
		double tailDistance = getTailDistance();

		// With the default angle π/4, distance 200 and a 100×50 area, the centre is (50, 25) and
		// the tail is about (191.4, 166.4). A positive angle moves the tail toward larger y.
		double x = centerPoint.getX() + Math.cos(tailAngle) * tailDistance;
		double y = centerPoint.getY() + Math.sin(tailAngle) * tailDistance;

		if (_tailPoint == null)
			_tailPoint = new Point2D.Double();
		_tailPoint.setLocation(x, y);

		return _tailPoint;
	}

	/**
	 * @see #getTailPoint
	 */
	public void setTailPoint(Point2D value)
	{
		Rectangle2D area = getArea();
		// This centre is the area's absolute centre, so value is read in the area's own
		// coordinates. atan2 yields an angle in (-π, π], which setTailAngle then maps into [0,
		// 2π].
		Point2D centerPoint = new Point2D.Double(area.getCenterX(), area.getCenterY());

		setTailDistance(centerPoint.distance(value));
		setTailAngle(Math.atan2(value.getY() - centerPoint.getY(), value.getX() - centerPoint.getX()));
	}
}
