/*
 * Models one animation applied to a paintable object. It covers motion along a path, scale and
 * rotation about the object's center, an opacity fade and an optional tweened filter, all driven
 * by a progress fraction from 0 to 1. convertToFraction turns a time into that fraction using
 * delay, duration, loop count and oscillation, and the timing curves then reshape it.
 * getTransformForFraction and paint turn the fraction into drawing state. Settings round-trip
 * through an XML element (createXMLDocument, load), which is also how copies are made. Setters
 * notify registered listeners only while the sequence is enabled.
 */
package com.t4l.obj.animation;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.SerializableShape;
import com.t4l.awt.ShapeUtils;
import com.t4l.debug.Debugger;
import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.error.ErrorManager;
import com.t4l.geom.MeasuredShape;
import com.t4l.geom.ShapeStringUtils;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.visual.VisualComponent;
import com.t4l.xml.DomFactory;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds every animation setting as a mutable field, with change events gated by m_enabled. XML
 * serves both as the persistence form and as the copy mechanism.
 */
public class ObjectAnimationSequence implements Serializable, ObjAnimationPropertiesConstants {
	private static final long serialVersionUID = 2503160486116202762L;

	/**
	 * Links a sequence to the component that starts it. It keeps a numeric id, which is
	 * serialized, and a weak reference to the live component, which is transient, so the id can
	 * still resolve the component after deserialization or garbage collection.
	 */
	static class Trigger implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Component id; it is refreshed from the live component whenever that component is still
		 * reachable.
		 */
		long id;
		transient WeakReference<VisualComponent> reference;
		
		/**
		 * Rejects null so that every Trigger built this way starts with a live reference and its
		 * id taken from that component.
		 */
		public Trigger(VisualComponent vc) {
			if (vc == null)
				throw new NullPointerException();			
			reference = new WeakReference<VisualComponent>(vc);
			refreshID();
		}
		
		/**
		 * Copies the id. It re-wraps the component only if it is still alive; otherwise the copy
		 * has a null reference and resolves by id alone.
		 */
		public Trigger(Trigger t) {
			id = t.id;
			VisualComponent vc = t.reference == null ? null : t.reference.get();
			if (vc != null) {
				reference = new WeakReference<VisualComponent>(vc);
			}
		}
		
		public Trigger(long id) {
			this.id = id;
		}
		
		/**
		 * Hashes only the id, while equals may instead compare live component identity.
		 */
		public int hashCode() {
			return new Long(id).hashCode();
		}
		
		/**
		 * Compares by component identity when both references are alive; otherwise it falls back
		 * to comparing ids.
		 */
		public boolean equals(Object obj) {
			if (!(obj instanceof Trigger))
				return false;
			Trigger t = (Trigger) obj;
			VisualComponent c1, c2;
			c1 = reference == null ? null : reference.get();
			c2 = t.reference == null ? null : t.reference.get();
			if (c1 != null && c2 != null)
				return c1 == c2;
			return id == t.id;
		}
		
		private void refreshID() {
			VisualComponent vc = reference == null ? null : reference.get();
			if (vc != null) {
				id = vc.getID();
			}
		}
		
		/**
		 * Resolves the component. It prefers the live weak reference, then looks the id up in the
		 * given document and caches the result. It returns null if neither finds it.
		 */
		VisualComponent getComponent(com.t4l.tree.Document doc) {
			refreshID();
			VisualComponent vc = reference == null ? null : reference.get();
			if (vc != null) {
				return vc;
			}
			vc = (VisualComponent) doc.getObjectByID(id);
			if (vc != null) {				
				reference = new WeakReference<VisualComponent>(vc);
			}
			return vc;
		}
	}
	
	/**
	 * Default straight-line path from (0,0) to (300,300). isDefault and the line path type compare
	 * against it.
	 */
	public static final GeneralPath defaultPath = ShapeStringUtils.createGeneralPath("m 0 0 l 300 300");
	
	/**
	 * Listeners are kept unique by addPropertyChangeListener.
	 */
	protected Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();
	
	protected MultiFilter filter;
	protected double finalOpacity = 1.0;
	protected double initialDelay = 0.0;
	protected boolean looping = false;
	protected boolean relativeTime = false;
	protected boolean oscillating = false;
	protected double initialOpacity = 1.0;
	protected double duration = 5.0;
	protected boolean fading = false;
	protected int loopCycles = 1;
	protected String m_AnimationPathType = "objAnimProps.path.line";
	/**
	 * Gate for all property change events; while false, setters change values silently.
	 */
	protected boolean m_enabled = false;
	/**
	 * Measured form of the path shape, used to find points at a fraction of its length. It is null
	 * when the path shape was set to null.
	 */
	private MeasuredShape measuredShape = null;
	protected double scaleX = 1.0;
	protected double scaleY = 1.0;
	protected Shape shape;
	/**
	 * Selects the timing curve; TIMING_IDX_CONSTANT leaves the fraction unchanged.
	 */
	protected int timingIdx = DEFAULT_TIMING_IDX;
	protected Trigger trigger;
	protected int triggerType = TRIGGER_TYPE_DELAY;
	protected double rotation = 0.0;
	
	/**
	 * True only when every field still holds the value the no-arg constructor leaves. That
	 * includes the line path shape and no trigger. An attached filter that reports itself unused
	 * still counts as default.
	 */
	public boolean isDefault() {
		if (filter != null && filter.isUsed())
			return false;
		if (finalOpacity != 1.0)
			return false;
		if (initialDelay != 0.0)
			return false;
		if (looping)
			return false;
		if (oscillating)
			return false;
		if (initialOpacity != 1.0)
			return false;
		if (duration != 5.0)
			return false;
		if (fading)
			return false;
		if (loopCycles != 1)
			return false;
		if (!"objAnimProps.path.line".equals(m_AnimationPathType))
			return false;
		if (m_enabled)
			return false;
		if (scaleX != 1.0)
			return false;
		if (scaleY != 1.0)
			return false;
		if (timingIdx != DEFAULT_TIMING_IDX)
			return false;
		if (trigger != null)
			return false;
		if (triggerType != TRIGGER_TYPE_DELAY)
			return false;
		if (rotation != 0.0)
			return false;
		if (!ShapeUtils.shapesEqual(shape, ObjectAnimationSequence.defaultPath))
			return false;
		return true;
	}
	
	/**
	 * setPathType builds the default line shape here, because shape is still null and the early
	 * return in setPathType does not apply.
	 */
	public ObjectAnimationSequence() {
		setPathType("objAnimProps.path.line");
	}
	
	/**
	 * Every field is set through load, so missing attributes take load's defaults rather than the
	 * field initializers.
	 */
	public ObjectAnimationSequence(Element element) {
		load(element);
	}
	
	public ObjectAnimationSequence(String xml) throws ParserConfigurationException, SAXException, IOException {
		this(parseElement(new ByteArrayInputStream(xml.getBytes("UTF-8")), true));
	}
	
	public ObjectAnimationSequence(ObjectAnimationSequence s) throws ParserConfigurationException, SAXException, IOException {
		this();
		assign(s);
	}
	
	/**
	 * Copies by serializing the source to a DOM and loading it. The trigger is then copied
	 * directly so the live component reference survives, since load rebuilds triggers from the id
	 * alone. Parser configuration failures are rethrown unchecked.
	 */
	public void assign(ObjectAnimationSequence s) {
		try {
			Document dom = s.createXMLDocument();
			Element root = dom.getDocumentElement();
			load(root);
			if (s.trigger != null) {
				trigger = new Trigger(s.trigger);
			}
		} catch (ParserConfigurationException e) {
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}
	}
	
	/**
	 * Returns a deep copy built through the copy constructor. Checked exceptions are wrapped in a
	 * RuntimeException, and runtime ones pass through unchanged.
	 */
	public Object clone() {
		try {
			return new ObjectAnimationSequence(this);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}
	}
	
	/**
	 * Returns the root element of the parsed stream. The stream is closed even on failure when
	 * requested, and errors from close are ignored.
	 */
	private static Element parseElement(InputStream is, boolean closeStreamWhenComplete) throws ParserConfigurationException, SAXException, IOException {
		try {
			Document dom = DomFactory.parse(is);
			return dom.getDocumentElement();
		} finally {
			if (closeStreamWhenComplete) {
				try {
					is.close();
				} catch (Throwable t) {
					
				}
			}
		}
	}
	
	public void addPropertyChangeListener(PropertyChangeListener p) {
		if (listeners.contains(p))
			return;
		listeners.add(p);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener p) {
		listeners.remove(p);
	}
	
	/**
	 * The boolean and double overloads box their values and defer to the Object overload, which
	 * repeats the m_enabled check.
	 */
	protected void firePropertyChangeListeners(String eventName, boolean oldValue, boolean newValue) {
		if (m_enabled)
			firePropertyChangeListeners(eventName, new Boolean(oldValue), new Boolean(newValue));
	}
	
	protected void firePropertyChangeListeners(String eventName, double oldValue, double newValue) {
		if (m_enabled)
			firePropertyChangeListeners(eventName, new Double(oldValue), new Double(newValue));
	}
	
	protected void firePropertyChangeListeners(String eventName, Object oldValue, Object newValue) {
		if (m_enabled) {
			for (int i = 0; i < listeners.size(); i++) {
				PropertyChangeListener l = listeners.get(i);
				// Each listener gets its own event. A RuntimeException from one listener is
				// printed and the loop continues to the rest.
				try {
					l.propertyChange(new PropertyChangeEvent(this, eventName, oldValue, newValue));
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Cubic curves. At progress 0.5 accelerate gives 0.125 and decelerate gives 1 - 0.125 = 0.875.
	 * Both keep 0 and 1 fixed.
	 */
	private double doAccelerateDecelerate(double progress, boolean accelerate) {
		if (accelerate)
			progress = Math.pow(progress, 3);
		else
			progress = 1.0 - Math.pow(1.0 - progress, 3);
		return progress;
	}
	
	/**
	 * Cubic polynomial evaluated at progress. At 0 it is a tiny negative value, clamped to 0, and
	 * at 1 the coefficients sum to 1.
	 */
	private double doEaseInOut(double progress) {
		double value = -9.930137e-17 - .11882344418770958 * progress + 3.3564703325631298 * Math.pow(progress, 2)
				- 2.23764688837542 * Math.pow(progress, 3);
		value = Math.max(value, 0.0);
		value = Math.min(value, 1.0);
		return value;
	}
	
	/**
	 * Draws one parabolic arc over [min, max]. Both ends return 1 and the midpoint returns 1 -
	 * height. For min .6, max .73, height .22 and progress .665, t = .5, the parabola is 0, and
	 * the result is .78.
	 */
	private static double calcBounce(double progress, double min, double max, double height) {
		// Progress within 1e-6 outside the range is snapped to the nearest end, and anything
		// further outside throws.
		if (progress < min) {
			if (Math.abs(progress - min) < .000001) {
				progress = min;
			} else {
				throw new IllegalArgumentException("progress = " + progress + " min = " + min);
			}
		}
		if (progress > max) {
			if (Math.abs(progress - max) < .000001)
				progress = max;
			else
				throw new IllegalArgumentException("progress = " + progress + " max = " + max);
		}
		if (max < min)
			throw new IllegalArgumentException("min = " + min + " max = " + max);
		// Maps progress linearly into 0..1 across the segment.
		final double t = (progress - min) / (max - min);
		// (2t-1)^2 is 1 at both ends and 0 in the middle, so subtracting height*(1 - parabola)
		// from 1 dips the curve most at the segment's center.
		final double parabola = (2.0 * t - 1.0) * (2.0 * t - 1.0);
		double distanceFromOne = 1.0 - parabola;
		distanceFromOne *= height;
		return 1.0 - distanceFromOne;
	}
	
	/**
	 * Piecewise curve built from calcBounce arcs.
	 */
	private static double doBounce(double progress) {
		// Each row is {segment boundary, arc height}. A segment runs from one row's boundary to
		// the next row's boundary, the last one running to 1.0, and uses the height of the row
		// where it starts.
		final double[][] stops = { { .6, .33 }, { .73, .22 }, { .82, .15 }, { .87, .1 }, { .91, .07 }, { .94, .04 } };
		// Progress at or past the first boundary uses the later, smaller arcs.
		if (!(progress < stops[0][0])) {
			final double t = progress;
			// -1 marks that no segment boundary was passed, meaning progress lies in the final
			// segment from .94 to 1.0.
			progress = -1.0;
			for (int i = 1; i < stops.length; i++) {
				if (t < stops[i][0]) {
					progress = calcBounce(t, stops[i - 1][0], stops[i][0], stops[i][1]);
					break;
				}
			}
			if (progress == -1.0) {
				progress = calcBounce(t, stops[stops.length - 1][0], 1.0, stops[stops.length - 1][1]);
			}
		} else {
			// The first segment is the rising half of an arc from -.6 to .6 with height 1. At
			// progress 0 t is .5, giving 0, and at .6 it gives 1, so motion first climbs from 0 to
			// 1.
			progress = calcBounce(progress, -stops[0][0], stops[0][0], 1.0);
		}
		return progress;
	}
	
	/**
	 * Dispatches to the curve for timingIdx. Any other index, including TIMING_IDX_CONSTANT,
	 * throws, so callers check for the constant index before calling.
	 */
	private double adjustForTiming(double fraction) {
		double progress = fraction;
		double newFraction = 0.0;
		
		switch (timingIdx) {
			case TIMING_IDX_EASE_IN_OUT: // ease in / ease out
				newFraction = doEaseInOut(progress);
				break;
			case TIMING_IDX_ACCELERATE: // accelerate
				newFraction = doAccelerateDecelerate(progress, true);
				break;
			case TIMING_IDX_DECELERATE: // decelerate
				newFraction = doAccelerateDecelerate(progress, false);
				break;
			case TIMING_IDX_BOUNCE: // bounce
				newFraction = doBounce(progress);
				break;
			default:
				throw new IllegalArgumentException("In ObjectAnimationSequence.adjustForTiming() unrecognized timingIdx "
						+ timingIdx + " as a parameter to the switch statement");
		}
		
		return newFraction;
	}
	
	public AffineTransform getTransformForTime(Paintable paintable, float time, float canvasDuration) {
		// The initial delay is subtracted only for delay-triggered animations. Click-triggered
		// ones are given time already measured from their start.
		float fraction = convertToFraction(time, getTriggerType() == TRIGGER_TYPE_DELAY, canvasDuration);
		// timing index 1 leaves the fraction unadjusted
		if (TIMING_IDX_CONSTANT != timingIdx)
			fraction = (float) adjustForTiming(fraction);
		// Clamps to 1 after the timing curve.
		if (fraction > 1.0f)
			fraction = 1.0f;
		return getTransformForFraction(paintable, fraction);
	}
	
	/**
	 * Builds the transform for an already timed fraction. Path motion is applied outermost. Scale
	 * and rotation are applied between translations to and from the object's center, so they pivot
	 * on that center rather than the origin.
	 */
	public AffineTransform getTransformForFraction(Paintable paintable, final float fraction) {
		double centerX = 0, centerY = 0;
		if (paintable instanceof HasBounds) {
			Rectangle2D bounds = ((HasBounds) paintable).getBounds();
			centerX = bounds.getCenterX();
			centerY = bounds.getCenterY();
		} else {
			// Without bounds the center is half the integer width and height, measured from the
			// paintable's own origin.
			centerX = paintable.getWidth() / 2;
			centerY = paintable.getHeight() / 2;
		}
		final AffineTransform transform = new AffineTransform();
		if (measuredShape != null) {
			final Point2D p = new Point2D.Double();
			// A zero-length path, such as the empty path for none or custom types, adds no
			// translation.
			if (measuredShape.getDistance() > 0) {
				// The point at fraction of the path's length, minus the path's starting move-to,
				// gives the offset, so fraction 0 leaves the object where it is.
				measuredShape.getPoint(fraction * measuredShape.getOriginalDistance(), p);
				transform.translate(p.getX() - measuredShape.getMoveToX(), p.getY() - measuredShape.getMoveToY());
			}
		}
		transform.translate(centerX, centerY);
		// Scale runs linearly from 1 to the target. For scaleX 2 at fraction .5 the x scale is
		// 1*.5 + 2*.5 = 1.5. Rotation likewise grows from 0 to its full angle.
		transform.scale(1.0f * (1.0f - fraction) + scaleX * fraction, 1.0f * (1.0f - fraction) + scaleY * fraction);
		transform.rotate(rotation * fraction);
		transform.translate(-centerX, -centerY);
		return transform;
	}
	
	/**
	 * Draws the paintable at the given raw fraction, applying the timing curve, the optional
	 * filter, the transform and interpolated opacity.
	 */
	public void paint(Graphics2D g, Paintable paintable, double fraction) {
		// Modify the fraction based on timingIdx
		if (TIMING_IDX_CONSTANT != timingIdx)
			fraction = adjustForTiming(fraction);
		// Clamps to 1, since the timing curve can be handed an out-of-range fraction.
		if (fraction > 1.0)
			fraction = 1.0;
		
		// What is the translation offset for the paintable?
		final double topY, leftX;
		// Used only to place the filtered image back at the paintable's top-left corner.
		if (paintable instanceof HasBounds) {
			Rectangle2D bounds = ((HasBounds) paintable).getBounds();
			leftX = bounds.getMinX();
			topY = bounds.getMinY();
		} else {
			leftX = 0;
			topY = 0;
		}
		
		BufferedImage bi = null;
		if (filter != null) {
			// Neutral starting filter for the tween. When fading, its opacity is set to the final
			// opacity before tweening.
			MultiFilter mf = new MultiFilter(0, 0, 0, 0, 0, 0, 0, false, null, 0, 1);
			if (isFading())
				mf.setOpacity((float) finalOpacity);
			// Blends from the neutral filter toward the configured one in proportion to the
			// fraction.
			mf = mf.tween(filter, (float) fraction);
			// Only a filter with a visible effect pays for rendering into an offscreen image. The
			// paintable is then swapped for one that draws the filtered image.
			if (mf.isUsed()) {
				bi = ImageUtilities.checkoutAnyImage(paintable.getWidth(), paintable.getHeight(),
						BufferedImage.TYPE_INT_ARGB, true);
				final Graphics2D g2 = bi.createGraphics();
				paintable.paint(g2, true);
				g2.dispose();
				mf.filter(bi);
				final BufferedImage biPtr = bi;
				paintable = new Paintable() {
					public int getHeight() {
						return biPtr.getHeight();
					}
					
					public int getWidth() {
						return biPtr.getWidth();
					}
					
					public void paint(Graphics g0, boolean topleft) {
						final Graphics2D g = (Graphics2D) g0;
						g.translate(leftX, topY);
						g.drawImage(biPtr, 0, 0, null);
					}
				};
			}
		}
		// Works on a copy of the graphics so the transform and composite do not leak back to the
		// caller. The copy is disposed at the end.
		g = (Graphics2D) g.create();
		final AffineTransform transform = getTransformForFraction(paintable, (float) fraction);
		g.transform(transform);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Linear opacity blend. Initial 1, final 0 and fraction .25 give alpha .75.
		final double alpha = initialOpacity * (1.0 - fraction) + finalOpacity * fraction;
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) alpha));
		paintable.paint(g, false);
		
		// Returns the offscreen image to the shared pool only after it has been drawn.
		if (bi != null) {
			ImageUtilities.checkinImage(bi);
		}
		
		g.dispose();
	}
	
	public double getDuration() {
		return duration;
	}
	
	/**
	 * Plays one pass, doubled if oscillating, times the loop count. For example, 5 seconds,
	 * oscillating, 3 cycles gives 30. A loop count of zero or less returns -1.
	 */
	public double getTotalDuration() {
		double d = getDuration();
		if (oscillating)
			d *= 2.0;
		if (loopCycles > 0)
			d *= loopCycles;
		else
			d = -1.0;
		return d;
	}
	
	public MultiFilter getFilter() {
		return filter;
	}
	
	public double getFinalOpacity() {
		return finalOpacity;
	}
	
	public double getInitialDelay() {
		return initialDelay;
	}
	
	public double getInitialOpacity() {
		return initialOpacity;
	}
	
	public int getTriggerType() {
		return triggerType;
	}
	
	/**
	 * Returns true only when the type actually changed. No property change event is fired.
	 */
	public boolean setTriggerType(int newType) {
		if (newType == triggerType)
			return false;
		if (newType != 2 && newType != 1 && newType != 3)
			throw new IllegalArgumentException("unrecognized argument (" + newType + ")");
		triggerType = newType;
		return true;
	}
	
	public int getLoopCycles() {
		return loopCycles;
	}
	
	public Shape getPath() {
		return shape;
	}
	
	public String getPathType() {
		return m_AnimationPathType;
	}
	
	public double getRotation() {
		return rotation;
	}
	
	public double getScaleX() {
		return scaleX;
	}
	
	public double getScaleY() {
		return scaleY;
	}
	
	public int getTimingIdx() {
		return timingIdx;
	}
	
	public VisualComponent getTriggerComponent(com.t4l.tree.Document doc) {
		if (trigger == null)
			return null;
		return trigger.getComponent(doc);
	}
	
	/**
	 * Resolves through the component, so it returns null if the trigger id no longer maps to a
	 * component in the document.
	 */
	public Long getTriggerID(com.t4l.tree.Document doc) {
		VisualComponent vc = getTriggerComponent(doc);
		if (vc == null)
			return null;
		return new Long(vc.getID());
	}
	
	public boolean isEnabled() {
		return m_enabled;
	}
	
	public boolean isRelativeTime() {
		return relativeTime;
	}
	
	public void setRelativeTime(boolean b) {
		if (relativeTime == b)
			return;
		final boolean prevValue = relativeTime;
		relativeTime = b;
		firePropertyChangeListeners("relativeTime", prevValue, relativeTime);
	}
	
	/**
	 * With relative time, the delay and duration are fractions of the frame duration. The time
	 * left after the delay is split across passes. For a frame of 10, delay .2, duration .5, 2
	 * loops and oscillation: 8 * .5 / 4 = 1.0.
	 */
	public double getDuration(double totalFrameDuration) {
		if (!isRelativeTime())
			return duration;
		if (getLoopCycles() <= 0)
			throw new RuntimeException("an animation cannot loop continuously and be set to relative time");
		final double possibleAnimationDuration = (totalFrameDuration * (1.0 - initialDelay));
		double cycles = loopCycles;
		if (isOscillating())
			cycles *= 2.0;
		return possibleAnimationDuration * duration / cycles;
	}
	
	/**
	 * Relative delay is a fraction of the frame. Delay .2 of a 10-second frame gives 2.
	 */
	public double getInitialDelay(double totalFrameDuration) {
		if (!isRelativeTime())
			return initialDelay;
		return totalFrameDuration * initialDelay;
	}
	
	public boolean isFading() {
		return fading;
	}
	
	public boolean isLooping() {
		return looping;
	}
	
	public boolean isOscillating() {
		return oscillating;
	}
	
	public boolean isTriggeredByClick() {
		return triggerType == TRIGGER_TYPE_COMPONENT || triggerType == TRIGGER_TYPE_PAGE;
	}
	
	/**
	 * DOM returns an empty string for a missing attribute, which yields the default. Parse errors
	 * are rethrown while debugging, and otherwise logged and replaced by the default.
	 */
	private static double getDouble(Element el, String propertyName, double defaultValue) {
		final String value = el.getAttribute(propertyName);
		if (value == null || value.length() == 0)
			return defaultValue;
		try {
			return Double.parseDouble(value);
		} catch (RuntimeException e) {
			if (Debugger.isDebugging())
				throw e;
			ErrorManager.println(e);
			return defaultValue;
		}
	}
	
	private static boolean getBoolean(Element el, String propertyName, boolean defaultValue) {
		final String value = el.getAttribute(propertyName);
		if (value == null || value.length() == 0)
			return defaultValue;
		try {
			return Boolean.parseBoolean(value);
		} catch (RuntimeException e) {
			if (Debugger.isDebugging())
				throw e;
			ErrorManager.println(e);
			return defaultValue;
		}
	}
	
	private static int getInteger(Element el, String propertyName, int defaultValue) {
		final String value = el.getAttribute(propertyName);
		if (value == null || value.length() == 0)
			return defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (RuntimeException e) {
			if (Debugger.isDebugging())
				throw e;
			ErrorManager.println(e);
			return defaultValue;
		}
	}
	
	private static String toString(Object obj) {
		return obj != null ? obj.toString() : null;
	}
	
	public void setDuration(double f) {
		if (duration == f)
			return;
		double oldDuration = duration;
		duration = f;
		firePropertyChangeListeners("duration", oldDuration, duration);
	}
	
	public void setFading(boolean b) {
		if (fading == b)
			return;
		boolean wasFading = fading;
		fading = b;
		firePropertyChangeListeners("fading", wasFading, fading);
	}
	
	/**
	 * Fires only when the filter really changes, judged by equals on non-null filters.
	 */
	public void setFilter(MultiFilter f) {
		if (filter != null && f != null && f.equals(filter))
			return;
		if (filter == null && f == null)
			return;
		MultiFilter oldFilter = filter;
		filter = f;
		firePropertyChangeListeners("filter", oldFilter, filter);
	}
	
	public void setFinalOpacity(double f) {
		if (f == finalOpacity)
			return;
		double wasFinalOpacity = finalOpacity;
		finalOpacity = f;
		firePropertyChangeListeners("finalOpacity", wasFinalOpacity, finalOpacity);
	}
	
	public void setInitialDelay(double f) {
		if (f == initialDelay)
			return;
		double oldDelay = initialDelay;
		initialDelay = f;
		firePropertyChangeListeners("initialDelay", oldDelay, initialDelay);
	}
	
	public void setInitialOpacity(double f) {
		if (f == initialOpacity)
			return;
		double wasInitialOpacity = initialOpacity;
		initialOpacity = f;
		firePropertyChangeListeners("initialOpacity", wasInitialOpacity, initialOpacity);
	}
	
	public void setLoopCycles(int c) {
		if (c == loopCycles)
			return;
		int previousLoopCycles = loopCycles;
		loopCycles = c;
		firePropertyChangeListeners("loopCycles", previousLoopCycles, loopCycles);
	}
	
	public void setLooping(boolean b) {
		if (looping == b)
			return;
		boolean wasLooping = looping;
		looping = b;
		firePropertyChangeListeners("looping", wasLooping, looping);
	}
	
	public void setOscillating(boolean b) {
		if (oscillating == b)
			return;
		boolean wasOscillating = oscillating;
		oscillating = b;
		firePropertyChangeListeners("oscillating", wasOscillating, oscillating);
	}
	
	/**
	 * Replaces the path unconditionally and always fires, even for an equal shape. The measured
	 * form is rebuilt so getTransformForFraction reads the new geometry.
	 */
	public void setPathShape(Shape s) {
		Shape oldShape = shape;
		if (s == null) {
			measuredShape = null;
		} else {
			measuredShape = new MeasuredShape(s);
		}
		shape = new SerializableShape(s);
		firePropertyChangeListeners("shape", oldShape, shape);
	}
	
	/** @param str either (custom, none, arc, line, rectangle, or oval) */
	public void setPathType(String str) {
		if (str == null)
			throw new NullPointerException();
		// The shape != null test makes the first call, from the constructor, build the preset even
		// though the type already matches.
		if (str.equals(m_AnimationPathType) && shape != null)
			return;
		// None and custom both start as an empty path; a custom path is expected to arrive later
		// through setPathShape or load.
		if (str.equals("objAnimProps.path.none")) {
			setPathShape(new GeneralPath());
		} else if (str.equals("objAnimProps.path.custom")) {
			setPathShape(new GeneralPath());
		} else if (str.equals("objAnimProps.path.arc")) {
			GeneralPath arc = new GeneralPath();
			arc.moveTo(0, 0);
			arc.curveTo(0f, 0f, 0f, 200f, 120f, 200f);
			setPathShape(arc);
		} else if (str.equals("objAnimProps.path.line")) {
			setPathShape(new GeneralPath(defaultPath));
		} else if (str.equals("objAnimProps.path.rectangle")) {
			Rectangle2D rect = new Rectangle2D.Double(0.0, 0.0, 500.0, 300.0);
			setPathShape(rect);
		} else if (str.equals("objAnimProps.path.oval")) {
			// A 500 by 300 ellipse mirrored about its own center with a -1 x-scale.
			Ellipse2D ellipse = new Ellipse2D.Double(0.0, 0.0, 500.0, 300.0);
			AffineTransform flipHorizontal = new AffineTransform();
			flipHorizontal.translate(ellipse.getCenterX(), ellipse.getCenterY());
			flipHorizontal.scale(-1.0, 1.0);
			flipHorizontal.translate(-ellipse.getCenterX(), -ellipse.getCenterY());
			GeneralPath path = new GeneralPath(ellipse);
			path.transform(flipHorizontal);
			setPathShape(path);
		} else {
			throw new IllegalArgumentException("unrecognized shape type \"" + str + "\"");
		}
		// Recorded only after the shape was built, so an unknown type throws before anything
		// changes.
		m_AnimationPathType = str;
	}
	
	public void setRotation(double theta) {
		if (rotation == theta)
			return;
		double oldRotation = rotation;
		rotation = theta;
		firePropertyChangeListeners("rotation", oldRotation, rotation);
	}
	
	public void setScaleX(double s) {
		if (s == scaleX)
			return;
		double oldScaleX = scaleX;
		scaleX = s;
		firePropertyChangeListeners("scaleX", oldScaleX, scaleX);
	}
	
	public void setScaleY(double s) {
		if (s == scaleY)
			return;
		double oldScaleY = scaleY;
		scaleY = s;
		firePropertyChangeListeners("scaleY", oldScaleY, scaleY);
	}
	
	/**
	 * The flag is updated before firing, so enabling sends an "active" event but disabling sends
	 * none.
	 */
	public void setEnabled(boolean b) {
		if (b == m_enabled)
			return;
		m_enabled = b;
		firePropertyChangeListeners("active", new Boolean(!b), new Boolean(b));
	}
	
	public void setTimingIdx(int i) {
		if (i == timingIdx)
			return;
		int oldTimingIdx = timingIdx;
		timingIdx = i;
		firePropertyChangeListeners("timingIdx", oldTimingIdx, timingIdx);
	}
	
	public boolean setTrigger(VisualComponent newTrigger) {
		Trigger t = newTrigger == null ? null : new Trigger(newTrigger);
		return setInternalTrigger(t);
	}
	
	/**
	 * Duplicate or equal triggers, compared by Trigger.equals, are ignored and report false.
	 */
	private boolean setInternalTrigger(Trigger newTrigger) {
		if (trigger == null && newTrigger == null)
			return false;
		if (trigger != null && newTrigger != null && trigger.equals(newTrigger))
			return false;
		Trigger oldTrigger = trigger;
		trigger = newTrigger;
		firePropertyChangeListeners("trigger", oldTrigger, trigger);
		return true;
	}
	
	/**
	 * Writes every setting as an attribute of a single root element. The names match those read
	 * back by load.
	 */
	private Document createXMLDocument() throws ParserConfigurationException {
		Document dom = DomFactory.newDocument();
		
		Element rootEle = dom.createElement("object-animation-sequence");
		dom.appendChild(rootEle);
		
		rootEle.setAttribute("duration", Double.toString(getDuration()));
		rootEle.setAttribute("fading", Boolean.toString(isFading()));
		rootEle.setAttribute("filter", toString(getFilter()));
		rootEle.setAttribute("finalOpacity", Double.toString(getFinalOpacity()));
		rootEle.setAttribute("initialOpacity", Double.toString(getInitialOpacity()));
		rootEle.setAttribute("initialDelay", Double.toString(getInitialDelay()));
		rootEle.setAttribute("loopCycles", Integer.toString(getLoopCycles()));
		rootEle.setAttribute("looping", Boolean.toString(isLooping()));
		rootEle.setAttribute("relativeTime", Boolean.toString(isRelativeTime()));
		rootEle.setAttribute("pathType", getPathType());
		rootEle.setAttribute("active", Boolean.toString(isEnabled()));
		rootEle.setAttribute("trigger", trigger == null ? null : Long.toString(trigger.id));
		rootEle.setAttribute("oscillating", Boolean.toString(isOscillating()));
		rootEle.setAttribute("rotation", Double.toString(getRotation()));
		rootEle.setAttribute("scaleX", Double.toString(getScaleX()));
		rootEle.setAttribute("scaleY", Double.toString(getScaleY()));
		rootEle.setAttribute("triggerType", Integer.toString(getTriggerType()));
		Shape theShape = getPath();
		// An empty or null path writes no shape attribute, which load reads back as an empty path.
		boolean emptyShape = theShape == null || MiscAWT.isEmpty(theShape);
		if (!emptyShape) {
			String shapeString = MiscAWT.toString(theShape);
			rootEle.setAttribute("shape", shapeString);
		}
		rootEle.setAttribute("timingIdx", Integer.toString(getTimingIdx()));
		return dom;
	}
	
	/**
	 * Serializes with indentation and decodes the bytes as UTF-8. Checked failures are wrapped
	 * unchecked.
	 */
	public String getXML() {
		try {
			Document dom = createXMLDocument();
			
			OutputFormat format = new OutputFormat(dom);
			format.setIndenting(true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLSerializer serializer = new XMLSerializer(bos, format);
			serializer.serialize(dom);
			return new String(bos.toByteArray(), "UTF-8");
		} catch (ParserConfigurationException e) {
			RuntimeException re = new RuntimeException();
			re.initCause(e);
			throw re;
		} catch (IOException e) {
			RuntimeException re = new RuntimeException();
			re.initCause(e);
			throw re;
		}
	}
	
	/**
	 * Applies every attribute through the setters. Missing attributes fall back to defaults, and a
	 * missing loopCycles becomes -999. While enabled, each changed setting fires an event.
	 */
	public void load(Element element) {
		setDuration(getDouble(element, "duration", 5));
		setFading(getBoolean(element, "fading", false));
		// Set early so the stored trigger type is in place before the rest of the settings.
		setTriggerType(getInteger(element, "triggerType", TRIGGER_TYPE_DELAY));
		{
			final String filterString = element.getAttribute("filter");
			try {
				if (filterString != null && !filterString.equals("")) {
					MultiFilter newFilter = new MultiFilter();
					newFilter.fromString(filterString);
					setFilter(newFilter);
				} else {
					setFilter(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				setFilter(null);
			}
		}
		// The field is assigned before the setter runs, so the setter sees no change and fires no
		// event for the final opacity.
		setFinalOpacity(finalOpacity = getDouble(element, "finalOpacity", 1.0));
		setInitialOpacity(getDouble(element, "initialOpacity", 1.0));
		setInitialDelay(getDouble(element, "initialDelay", 0.0));
		setLoopCycles(getInteger(element, "loopCycles", -999));
		setLooping(getBoolean(element, "looping", false));
		setRelativeTime(getBoolean(element, "relativeTime", false));
		// Selects the preset shape for the type first. The shape attribute read below then
		// replaces it.
		setPathType(element.getAttribute("pathType"));
		// When the stored value is true, settings applied after this line fire events, since the
		// gate is now open.
		setEnabled(getBoolean(element, "active", false));
		// A trigger id that cannot be parsed is printed and the sequence is left with no trigger.
		final String triggerValue = element.getAttribute("trigger");
		if (triggerValue == null || triggerValue.length() <= 0) {
			setInternalTrigger(null);
		} else {
			try {
				Trigger newTrigger = new Trigger(Long.parseLong(triggerValue));
				setInternalTrigger(newTrigger);
			} catch (Exception e) {
				e.printStackTrace();
				setInternalTrigger(null);
			}
		}
		setOscillating(getBoolean(element, "oscillating", false));
		setRotation(getDouble(element, "rotation", 0.0));
		setScaleX(getDouble(element, "scaleX", 1.0));
		setScaleY(getDouble(element, "scaleY", 1.0));
		{
			// A missing shape gives an empty path. A shape that fails to parse leaves a null
			// measured path, so no path motion is applied.
			final String shapeString = element.getAttribute("shape");
			if (shapeString == null || shapeString.length() <= 0) {
				setPathShape(new GeneralPath());
			} else {
				try {
					setPathShape(MiscAWT.inputShape(shapeString));
				} catch (Exception e) {
					e.printStackTrace();
					setPathShape(null);
				}
			}
		}
		setTimingIdx(getInteger(element, "timingIdx", DEFAULT_TIMING_IDX));
	}
	
	/**
	 * Maps elapsed time to a fraction in 0..1 of path progress, before any timing curve.
	 */
	public float convertToFraction(float inputTime, boolean includeDelay, float canvasDuration) {
		final int loopCount = getLoopCycles();
		// The delay is also measured in frame-relative terms when relative time is on.
		if (includeDelay)
			inputTime -= getInitialDelay(canvasDuration);
		// Times before the start, including within the delay, hold the object at its starting
		// state.
		if (inputTime < 0)
			return 0.0f;
		double duration = getDuration(canvasDuration);
		// Oscillating: each cycle spans two durations, forward then back. Duration 2 and time 3
		// give t = .75, in the backward half, so the fraction is 1 - .25/.5 = .5.
		if (isOscillating()) {
			double t = inputTime / (duration * 2);
			if (loopCount == -999) // loop indefinitely
				t %= 1.0d;
			else if (t > loopCount)
				return 0.0f; // finished: back at the start of the path
			else
				t %= 1.0d;
			// t near 0 gives 0 and t near .5 gives almost 1, so the fraction rises over the first
			// half and falls over the second.
			if (t < .5d) // forward half of the cycle
				return (float) (t / .5d);
			else
			// backward half of the cycle
			return (float) (1.0d - (t - .5d) / .5d);
		} else {
			double t = inputTime / duration;
			if (loopCount == -999) // loop indefinitely
				t %= 1.0d;
			else if (t > loopCount)
				return 1.0f; // finished: stay at the end of the path
			else
				t %= 1.0d;
			// An exact multiple of the duration wraps t to 0. For duration 2 and time 4, the
			// object shows the end of the path rather than jumping back to its start, while time 0
			// still gives 0.
			if (t == 0.0 && inputTime > .000000001) {
				return 1.0f;
			} else {
				return (float) t;
			}
		}
	}
}
