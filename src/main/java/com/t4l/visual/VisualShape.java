/*
 * Models an editable vector shape as parallel per-path arrays of untransformed point coordinates,
 * Bezier handle joints and closed flags, drawn through the transform stored under the "transform"
 * property. setShape turns any AWT Shape into those arrays by walking its PathIterator, and
 * VisualShapePathIterator turns them back into line and cubic segments, which createShape stores
 * under the shape key and returns with the transform applied. Derived geometry (transformed
 * outline, stroked outlines, clipped and unclipped areas) is built lazily into transient fields,
 * and point, joint, stroke and clipping edits call clearCachedInfo so it is rebuilt. While the
 * vectorizer-in-use flag is set, createShape takes its path from the attached Vectorizer instead,
 * and changes to points or joints clear that flag. cacheShapes and uncacheShapes move the cached
 * paths into and out of transient values keyed by the unique ID plus ".s.c." and a slot number.
 */
package com.t4l.visual;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CanTransform;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.HasVectorizer;
import com.t4l.awt.IsLine;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PathUtils;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangleReader;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.renderer.OptimizedVisualShapeRenderer;
import com.t4l.visual.renderer.VisualComponentRenderer;
import com.t4l.visual.renderer.VisualMemberRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.welvovo.geom.TransformUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class VisualShape extends VisualMember implements CanTransform, HasOptionalFill, HasStroke, HasVectorizer, IsLine, Serializable {
    
	public static final long serialVersionUID = 8990107446245254421L;

	/**
	 * Holds the untransformed outline as a GeneralPath once createShape has run; a loaded document
	 * may hold a URL here instead, which the XML constructors download and parse.
	 */
	private static final String SHAPE_KEY = "shape";

	private static final String XPOINTS_KEY = "xpoints";

	private static final String YPOINTS_KEY = "ypoints";

	private static final String JOINTS_KEY = "joints";

	private static final String CLOSED_KEY = "closed";

	/**
	 * Transient property holding either a live Vectorizer or a URL that getVectorizer loads into a
	 * SimpleVectorizer on first use.
	 */
	public static final String VECTORIZER_KEY = "vectorizer";

	/**
	 * Transient Boolean; when true, createShape reads the vectorizer's shape rather than the point
	 * arrays, and an absent value counts as false.
	 */
	public static final String VECTORIZER_IN_USE_KEY = "vectorizer in use";

	public static final String FILL_KEY = "fill";

	public static final String STROKE_FILL_KEY = "stroke fill";

	/**
	 * Holds the stroke in effect; OLD_STROKE_KEY is filled only while the PrintStream output runs,
	 * with its width divided by the transform's scale, and the stax constructor moves it here when
	 * this key is missing.
	 */
	public static final String STROKE_KEY = "new stroke";

	public static final String OLD_STROKE_KEY = "stroke";

	public static final String FILL_ACTIVE_KEY = "fill active";

	public static final String STROKE_ACTIVE_KEY = "stroke active";

	/**
	 * Transient Boolean read by isFinished; an absent value means finished, and the Vectorizer
	 * constructor is the one place that stores false.
	 */
	public static final String FINISHED_KEY = "finished";

	/**
	 * Compares two shapes point by point with a tolerance of .0001 on each coordinate and exact
	 * Joint equality; unlike isEquivalentTo it ignores closed flags and all other properties. Path
	 * and point counts are checked first, so the inner loop can index s2 with s1's lengths.
	 */
	public static boolean shapeEquals(VisualShape s1, VisualShape s2) {
		if (s1.getPathCount() != s2.getPathCount()) {
			return false;
		}
		for (int a = 0; a < s1.getPathCount(); a++) {
			if (s1.getPointCount(a) != s2.getPointCount(a)) {
				return false;
			}
			for (int b = 0; b < s1.xpoints[a].length; b++) {
				if (Math.abs(s1.xpoints[a][b] - s2.xpoints[a][b]) > .0001) {
					return false;
				}
				if (Math.abs(s1.ypoints[a][b] - s2.ypoints[a][b]) > .0001) {
					return false;
				}
				if (!s1.joints[a][b].equals(s2.joints[a][b])) {
					return false;
				}
			}
		}
		return true;
	}
    
    /**
     * Converts an old visual object to a visual shape.
     */
    public static VisualShape convertVisualBox(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
        // Loads the legacy data as a full shape, then builds a fresh shape whose only geometry is
        // the rectangle returned by the loaded shape's getBounds, keeping its fill and name but
        // switching the stroke off. The loaded outline is first set back with collapse, so the
        // points are rebuilt from it before the bounds are taken.
        VisualShape vm = new VisualShape(docReader, context, cancellable);
        vm.setShape(vm.getUntransformedOutline(false), true);
        VisualShape vc = new VisualShape();
        vc.setFill(vm.getFill());
        vc.setStrokeActive(false);
        vc.setShape(vm.getBounds(), true);
        vc.setName(vm.getName());
        return vc;
    }    
    /**
     * Outline with the transform applied, as createShape returns it; transform() keeps it across
     * clearCachedInfo by transforming it in place.
     */
    protected transient GeneralPath cachedShape = null;
    
    /**
     * Stroked untransformed outline, built with the stroke width divided by the transform's scale.
     */
    protected transient GeneralPath cachedStrokeShape = null;
    
    /**
     * Stroked outline built from the transformed outline at the full stroke width.
     */
    protected transient GeneralPath cachedTransformedStrokeShape = null;
    
    /**
     * Intersection of the clipping and the transformed outline, built on first use by intersects.
     */
    protected transient Area clippedShape = null;
    
    /**
     * Intersection of the clipping and the transformed stroked outline, built by intersects.
     */
    protected transient Area clippedStrokeShape = null;
    
    /**
     * Transformed outline minus the clipping, built by getUnclippedShape.
     */
    protected transient Area unclippedShape = null;

	/**
	 * One flag per path; a closed path gets an extra segment from its last point back to its
	 * first, plus a SEG_CLOSE, in VisualShapePathIterator.
	 */
	protected boolean closed[] = new boolean[0];

	/**
	 * Untransformed x coordinates indexed [path][point]; ypoints, joints and closed keep the same
	 * path count, and ypoints and joints the same point count per path, because each editor
	 * resizes all of them together.
	 */
	protected float xpoints[][] = new float[0][0];

	protected float ypoints[][] = new float[0][0];

	/**
	 * Per-point Bezier handles: dx1,dy1 is the incoming handle and dx2,dy2 the outgoing one, in
	 * untransformed units and three times the offset of the matching cubic control point.
	 */
	protected Joint joints[][] = new Joint[0][0];

	/**
	 * Shared two-point scratch shape, one path from (0,0) to (100,100), into which getHitInfo
	 * copies each segment in turn so its curve can be flattened; being static, one object serves
	 * all instances.
	 */
	private static VisualShape hitScratch = new VisualShape(new Line2D.Double(0,
			0, 100, 100), false);

	/**
	 * Scratch point reused by setPoint for the inverse-transformed location.
	 */
	private Point2D p;
    
    /**
     * Returns {path, point} for the segment starting at that point that passes nearest to p, or
     * null when no segment yields a line piece. Each segment, with its two joints, is copied into
     * hitScratch, flattened to line pieces within .1, and the squared distance from p to each
     * piece is compared with the best so far. Points come from getPoint, so p is taken in
     * transformed coordinates.
     */
    public int[] getHitInfo(Point2D p) {
        double pX = p.getX();
        double pY = p.getY();
        float[] f = new float[6];
        double oldX = 0.0;
        double oldY = 0.0;
        double minError = Double.MAX_VALUE;
        Line2D l = new Line2D.Double();

        // run this line through all our potential shapes
        int[] hitInfo = null;
		// Reused for both getPoint calls; setPoint copies its coordinates into hitScratch, so
		// overwriting it for the second point is harmless.
		Point2D p2 = new Point2D.Double();
		for (int path = 0; path < getPathCount(); path++) {
			for (int point = 0; point < getPointCount(path); point++) {
				try {
					// End point of the segment; the modulo maps the last point to 0, so the
					// segment from last back to first is also tested, even on open paths.
					int i2 = (point + 1) % getPointCount(path);
				    hitScratch.setPoint(0, 0, getPoint(point, path, p2));
					hitScratch.setPoint(1, 0, getPoint(i2, path, p2));
					hitScratch.setJoint(0,0,getJoint(point,path));
					hitScratch.setJoint(1,0,getJoint(i2,path));
				} catch (NoninvertibleTransformException e) {
					// A singular hitScratch transform is rethrown unchecked with the original
					// message.
					throw new RuntimeException(e.getMessage());
				}
				Shape s = hitScratch.getOutline(false);
				PathIterator i = s.getPathIterator(null, .1);
				while (!i.isDone()) {
					int k = i.currentSegment(f);
					// Only line pieces are measured; the MOVETO still updates oldX and oldY below,
					// so the first piece starts at the segment's start.
					if (k == PathIterator.SEG_LINETO) {
						l.setLine(oldX, oldY, f[0], f[1]);
						double error = l.ptSegDistSq(pX, pY);
						if (error < minError) {
							hitInfo = new int[] { path, point };
							minError = error;
						}
					}
					oldX = f[0];
					oldY = f[1];
					i.next();
				}
			}
		}
        return hitInfo;
    }
	/**
	 * Compact line saving.
	 */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		// Builds the outline so the shape key holds the current path before the properties are
		// written, and drops a vectorizer entry that is not a SimpleVectorizer.
		getUntransformedOutline(true);
		if (!(getVectorizer() instanceof SimpleVectorizer)) {
			setTransientValue(VECTORIZER_KEY, null);
		}
		super.outputXML(writer, rm);
	}
    /**
     * Builds a shape from a stax reader: reads keys, restores the outline from the shape key, and
     * ends finished, visible and not dirty. A cancelled Cancellable throws UserCancelledException
     * both before loading and after finish, so a cancel during the load still aborts.
     */
    public VisualShape(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
        super();
        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
        loadKeys(docReader, context);
        loadNoChildren(docReader, context, null);
        // fix in case the old stroke key is still around
        if (getValue(STROKE_KEY) == null && getValue(OLD_STROKE_KEY) != null) {
            // The old value is moved to the new key and the old key cleared, so getStroke reads it
            // and the old key only reappears during PrintStream output.
            setValue(STROKE_KEY, getValue(OLD_STROKE_KEY));
            setValue(OLD_STROKE_KEY, null);
        }
        Object obj = getValue(SHAPE_KEY);
        // A URL value means the outline is stored elsewhere; it is downloaded, parsed by
        // MiscAWT.inputShape and set with collapse, and any failure is only logged, leaving the
        // initial empty arrays.
        if (obj instanceof URL) {
            try {
                byte[] bb = MiscIO.download((URL) obj, null);
                String s = new String(bb);
                Shape outline = MiscAWT.inputShape(s);
                setShape(outline, true);
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        } else {
            // The shadow image path transient is read before setShape and put back afterwards when
            // present, so the loaded value is what remains.
            String s = (String)getTransientValue("shadow image path");
            // Keeps the loaded transform (resetTransform false) and collapses paths whose first
            // and last points coincide.
            setShape((Shape) getValue(SHAPE_KEY), true, false, false);
            if (s != null) {
                setTransientValue("shadow image path", s);
            }
        }
        // clip/background objects
        Shape clipping = getClipping();
        Rectangle2D clippingRect = RectangleReader.convert(clipping);
        Shape shapeOutline = getOutline(true, false, true, null);
        // When the clipping converts to a rectangle that the outline intersects, the clipping is
        // dropped.
        if (clippingRect != null && shapeOutline.intersects(clippingRect)) {
            setClipping(null);
        }
        // Marks the shape finished, forces it visible and clears the vectorizer flag, so the point
        // arrays drive createShape.
        finish(false);
        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
        // Cleared last because setShape and setValue above mark the shape dirty.
        setDirty(false);
    }
    
    /**
     * Same preparation as the stax outputXML, but also writes the stroke under the old key in
     * untransformed units while the parent writes the properties, and removes it afterwards.
     */
    public synchronized void outputXML(PrintStream out, String offset, ResourceManager rm) {
        getUntransformedOutline(true);
        // compact line saving
        if (!(getVectorizer() instanceof SimpleVectorizer)) {
            setTransientValue(VECTORIZER_KEY, null);
        }
        
        // add properties to read this with older readers
        addCompatibilityProperties();
        
        super.outputXML(out, offset, rm);
        
        // remove the properties we added
        removeCompatibilityProperties();
    }    
    /**
     * Add some compatibility stuff that will allow this to work on older versions.
     */
    private void addCompatibilityProperties() {
        // The factor is the square root of the transform's absolute determinant, the mean linear
        // scale: for a transform scaling both axes by 2 the determinant is 4, the factor 2, and a
        // width-3 stroke is written as 1.5. A singular transform gives 0, and nothing is written.
        Stroke s = getStroke();
        float factor = (float) Math.sqrt(Math.abs(getTransform().getDeterminant()));
        if (factor > 0) {
            Stroke compatibilityStroke = SetStrokeAction.multiplyStrokeWidth(1/factor, s);
            setValue(OLD_STROKE_KEY, compatibilityStroke);
        }
    }
    
    /**
     * Remove the compatibility stuff.
     *
     */
    private void removeCompatibilityProperties() {
        // Clears the old key so the in-memory properties match their state before the write.
        setValue(OLD_STROKE_KEY, null);
    }

    /**
     * Builds a shape from a parsed XMLTag and resource map in the same steps as the stax
     * constructor, without the stroke-key migration or the clipping check.
     */
    public VisualShape(XMLTag tag, Map<String, URL> resources, Cancellable cancellable) {
        super();
        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
        loadKeys(tag, resources);
        Object obj = getValue(SHAPE_KEY);
        if (obj instanceof URL) { // shape is in a file somewhere
            InputStream in = null;
            try {
                byte[] bb = MiscIO.download((URL) obj, null);
                String s = new String(bb);
                Shape outline = MiscAWT.inputShape(s);
                setShape(outline, true);
            } catch (Exception e) {
                ErrorManager.println(e);
                try {
                    in.close();
                } catch (Exception e2) {
                }
            }
        } else {
            String s = (String)getTransientValue("shadow image path");
            setShape((Shape) getValue(SHAPE_KEY), true, false, false);
            if (s != null) {
                setTransientValue("shadow image path", s);
            }
        }
        finish(false);
        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
        setDirty(false);
    }

    public static VisualShape convertVisualBox(XMLTag tag, Map<String, URL> resources, Cancellable cancellable) {
        // Same conversion as the stax convertVisualBox, reading from an XMLTag.
        VisualShape vm = new VisualShape(tag, resources, cancellable);
        vm.setShape(vm.getUntransformedOutline(false), true);
        VisualShape vc = new VisualShape();
        vc.setFill(vm.getFill());
        vc.setStrokeActive(false);
        vc.setShape(vm.getBounds(), true);
        vc.setName(vm.getName());
        return vc;
    }
	/**
	 * We do NOT look at the parent groups.
	 */
    public boolean contains(Point2D p) {
        // A hidden shape contains no point, and a point outside the clipping is rejected before
        // fill or stroke is tested.
        if (!isVisible()) {
            return false;
        }
        // clippings
        Shape clipping = getClipping();
        if (clipping != null && !clipping.contains(p)) {
            return false;
        }
        if (isFillVisible()) {
            // The fill is tested against getOutline(false); a hit returns at once without building
            // the stroke.
            Shape fillArea = getOutline(false);
            boolean b = fillArea.contains(p);
            if (b) {
                return true;
            }
        }
        if (isStrokeVisible()) {
            // The stroked shape is untransformed, so p is mapped through the inverse transform
            // before testing; transform with a null destination returns a new point, leaving the
            // caller's object untouched.
            Shape strokeArea = getStrokedShape();
            try {
                AffineTransform t = getTransform().createInverse();
                p = t.transform(p, null);
            } catch (NoninvertibleTransformException e) {
                throw new RuntimeException("The transformation of a shape must be invertible.");
            }
            if (strokeArea.contains(p)) {
                return true;
            }
        }
        return false;
    }
	/**
	 * We do NOT look at the parent groups.
	 */
    public boolean intersects(Rectangle2D r) {
        // clippings
        Shape clipping = getClipping();
        // Tests fill, then stroke, against r in transformed coordinates; with a clipping, the
        // clipped area is built once into clippedShape or clippedStrokeShape and reused until
        // clearCachedInfo or setClipping resets it.
        if (isFillVisible()) {
            if (clipping == null) {
                if (getOutline(true).intersects(r)) {
                    return true;
                }
            } else {
                if (clippedShape == null) {
                	clippedShape = new Area(clipping);
                    Area o = new Area(getOutline(true));
                	clippedShape.intersect(o);
                }
                if (clippedShape.intersects(r)) {
                    return true;
                }
            }
            
        }
        // we check the stroke if necessary
        if (isStrokeVisible() || !isFillVisible()) {
            // The stroke is tested when visible and also whenever the fill is not visible, so a
            // shape with neither visible still hits by its stroke geometry; without a clipping the
            // stroke result is returned directly.
            Shape s = getStrokedShape();
            AffineTransform t = getTransform();
            s = t.createTransformedShape(s);
            if (clipping == null) {
                return s.intersects(r);
            }
            if (clippedStrokeShape == null) {
                clippedStrokeShape = new Area(clipping);
                Area o = new Area(s);
                clippedStrokeShape.intersect(o);
            }
            if (clippedStrokeShape.intersects(r)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns null without a clipping; otherwise the outline from getOutline(false) minus the
     * clipping, cached and handed out as a new Area so callers cannot change the cache.
     */
    public synchronized Area getUnclippedShape() {
        Shape clipping = getClipping();
        if (clipping == null) {
        	return null;
        }
        if (unclippedShape == null) {
            unclippedShape = new Area(getOutline(false));
            unclippedShape.subtract(new Area(clipping));
        }
    	return new Area(unclippedShape);
    }
    
    /**
     * Caches are cleared first because clippedShape, clippedStrokeShape and unclippedShape all
     * depend on the clipping.
     */
    public void setClipping(Shape shape, boolean includeTransform) {
        clearCachedInfo();
        super.setClipping(shape, includeTransform);
    }
    
    /**
     * False when the stroke is inactive, its paint is null, a Color has alpha 0, or one of the
     * four gradient types has every color at alpha 0; any other paint type counts as visible.
     * Example: a GradientPaintExt with alphas 0 and 10 is visible.
     */
    public boolean isStrokeVisible() {
        if (!isStrokeActive()) {
            return false;
        }
        Paint p = getStrokePaint();
        if (p == null) {
            return false;
        }
        Color[] colors = null;
        if (p instanceof Color) {
            if (((Color)p).getAlpha() == 0) {
                return false;
            }
        } else if (p instanceof GradientPaintExt) {
            colors = ((GradientPaintExt)p).getColors();
        } else if (p instanceof RadialGradientPaintExt) {
            colors = ((RadialGradientPaintExt)p).getColors();
        } else if (p instanceof CircularGradientPaintExt) {
            colors = ((CircularGradientPaintExt)p).getColors();
        } else if (p instanceof AngularGradientPaint) {
            colors = ((AngularGradientPaint)p).getColors();
        }
        if (colors != null) {
            boolean invisible = true;
            for (int a = 0; a < colors.length; a++) {
                if (colors[a].getAlpha() > 0) {
                    invisible = false;
                }
            }
            return !invisible;
        }
        return true;
    }
    
    /**
     * Same rule as isStrokeVisible, applied to the fill activation and fill paint.
     */
    public boolean isFillVisible() {
        if (!isFillActive()) {
            return false;
        }
        Paint p = getFill();
        if (p == null) {
            return false;
        }
        Color[] colors = null;
        if (p instanceof Color) {
            if (((Color)p).getAlpha() == 0) {
                return false;
            }
        } else if (p instanceof GradientPaintExt) {
            colors = ((GradientPaintExt)p).getColors();
        } else if (p instanceof RadialGradientPaintExt) {
            colors = ((RadialGradientPaintExt)p).getColors();
        } else if (p instanceof CircularGradientPaintExt) {
            colors = ((CircularGradientPaintExt)p).getColors();
        } else if (p instanceof AngularGradientPaint) {
            colors = ((AngularGradientPaint)p).getColors();
        }
        if (colors != null) {
            boolean invisible = true;
            for (int a = 0; a < colors.length; a++) {
                if (colors[a].getAlpha() > 0) {
                    invisible = false;
                }
            }
            return !invisible;
        }
        return true;
    }


	public String getXMLObjectType() {
		return "shape";
	}

	/**
	 * Unlike shapeEquals, this also compares closed flags and uses a looser .001 tolerance, then
	 * defers to the parent comparison of properties.
	 */
	public boolean isEquivalentTo(Object obj, Set<String> keysToIgnore) {
		if (!(obj instanceof VisualShape)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		VisualShape v = (VisualShape) obj;
		if (xpoints.length != v.xpoints.length) {
			return false;
		}
		for (int a = 0; a < xpoints.length; a++) {
			if (xpoints[a].length != v.xpoints[a].length) {
				return false;
			}
			if (closed[a] != v.closed[a]) {
				return false;
			}
			for (int b = 0; b < xpoints[a].length; b++) {
				if (Math.abs(xpoints[a][b] - v.xpoints[a][b]) > .001) {
					return false;
				}
				if (Math.abs(ypoints[a][b] - v.ypoints[a][b]) > .001) {
					return false;
				}
				if (!joints[a][b].equals(v.joints[a][b])) {
					return false;
				}
			}
		}
		return super.isEquivalentTo(obj, keysToIgnore);
	}

	public synchronized boolean isPathClosed(int path) {
		return closed[path];
	}

    /**
     * Drops every derived geometry field, requests caching again, marks the shape dirty and
     * invalidates the renderer; a method that changes points, joints, stroke, clipping or closed
     * flags without calling it leaves stale paths for painting and hit tests.
     */
    protected synchronized void clearCachedInfo() {
        cachedShape = null;
        cachedStrokeShape = null;
        strokedOutline = null;
        cachedTransformedStrokeShape = null;
		needsToCache = true;
		setDirty(true);
		clippedShape = null;
		unclippedShape = null;
		clippedStrokeShape = null;
		cachedStrokeShape = null;
		getRenderer().invalidate(this, null, true);
    }
    
    /**
     * Deep-copies each cached path or area from s, because transform() changes cachedShape in
     * place and a shared path would let one shape's transform move the other's.
     */
    protected synchronized void cloneCachedInfo(VisualShape s) {
        if (s.cachedShape == null) {
            cachedShape = null;
        } else {
            cachedShape = (GeneralPath)s.cachedShape.clone();
        }
        if (s.cachedStrokeShape == null) {
            cachedStrokeShape = null;
        } else {
            cachedStrokeShape = (GeneralPath)s.cachedStrokeShape.clone();            
        }
        if (s.strokedOutline == null) {
            strokedOutline = null;
        } else {
            strokedOutline = (GeneralPath)s.strokedOutline.clone();            
        }
        if (s.cachedTransformedStrokeShape == null) {
            cachedTransformedStrokeShape = null;
        } else {
            cachedTransformedStrokeShape = (GeneralPath)s.cachedTransformedStrokeShape.clone();            
        }
        if (s.clippedShape == null) {
            clippedShape = null;
        } else {
            clippedShape = (Area)s.clippedShape.clone();
        }
        if (s.unclippedShape == null) {
            unclippedShape = null;
        } else {
            unclippedShape = (Area)s.unclippedShape.clone();
        }
        if (s.clippedStrokeShape == null) {
            clippedStrokeShape = null;
        } else {
            clippedStrokeShape = (Area)s.clippedStrokeShape.clone();
        }
        needsToCache = s.needsToCache;
    }

	/**
	 * Changing the closing segment means the point arrays no longer match the vectorizer's shape,
	 * so the flag is cleared along with the caches.
	 */
	public synchronized void setPathClosed(int path, boolean b) {
		closed[path] = b;
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
	}

	/**
	 * Copies properties through assignMember, then the caches and fresh per-path arrays; the Joint
	 * objects themselves are shared by reference. Any other argument type throws
	 * IllegalArgumentException.
	 */
	public synchronized void assign(Object c) {
		if (c instanceof VisualShape) {
			super.assignMember((VisualMember) c, true);
			VisualShape v = (VisualShape) c;
            cloneCachedInfo(v);
			setDirty(true);
			xpoints = new float[v.xpoints.length][];
			ypoints = new float[v.ypoints.length][];
			joints = new Joint[v.joints.length][];
			closed = new boolean[v.closed.length];
			for (int a = 0; a < v.xpoints.length; a++) {
				closed[a] = v.closed[a];
				xpoints[a] = new float[v.xpoints[a].length];
				System.arraycopy(v.xpoints[a], 0, xpoints[a], 0,
						v.xpoints[a].length);
				ypoints[a] = new float[v.ypoints[a].length];
				System.arraycopy(v.ypoints[a], 0, ypoints[a], 0,
						v.ypoints[a].length);
				joints[a] = new Joint[v.joints[a].length];
				System.arraycopy(v.joints[a], 0, joints[a], 0,
						v.joints[a].length);
			}
			// A CachingTexturePaint fill is cloned so the two shapes do not share one texture
			// cache.
			if (getFill() instanceof CachingTexturePaint) {
			    setFill( (Paint) ( (CachingTexturePaint) getFill()).clone());
			}
		} else {
			throw new IllegalArgumentException(
					"Was expecting a VisualShape, instead received a "
							+ c.getClass().getName());
		}
	}

	public synchronized boolean isFinished() {
		Boolean b = (Boolean) getTransientValue(FINISHED_KEY);
		if (b == null) {
			return true;
		} else {
			return b.booleanValue();
		}
	}

	/**
	 * Clearing the vectorizer flag makes later createShape calls build from the point arrays
	 * rather than the vectorizer.
	 */
	public synchronized void finish(boolean collapse) {
		setTransientValue(FINISHED_KEY, Boolean.TRUE);
		if (collapse) {
			collapse();
		}
		setValue("visible", Boolean.TRUE);
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
	}

	/**
	 * Removes one point by copying the parts before and after it into arrays one shorter; an index
	 * outside the path makes arraycopy throw, which is logged with the counts and rethrown.
	 * Example: deleting index 1 of [A,B,C] gives [A,C].
	 */
	public synchronized void deletePoint(int point, int path) {
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
		float x[] = xpoints[path];
		float y[] = ypoints[path];
		Joint j[] = joints[path];
		float newX[] = new float[x.length - 1];
		float newY[] = new float[y.length - 1];
		Joint newJ[] = new Joint[j.length - 1];

		try {
			System.arraycopy(x, 0, newX, 0, point);
			System.arraycopy(x, point + 1, newX, point, newX.length - point);
			System.arraycopy(y, 0, newY, 0, point);
			System.arraycopy(y, point + 1, newY, point, newY.length - point);
			System.arraycopy(j, 0, newJ, 0, point);
			System.arraycopy(j, point + 1, newJ, point, newJ.length - point);
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Working with point index: " + point
					+ " on path index: " + path
					+ "\nExisting number of points on path " + path + " = "
					+ xpoints[path].length);
			throw e;
		}

		xpoints[path] = newX;
		ypoints[path] = newY;
		joints[path] = newJ;
	}

	/**
	 * The closed flags are shortened along with the paths, so each remaining path keeps its own flag.
	 */
	public synchronized void deletePath(int path) {
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
		// Each array is rebuilt one shorter, with the paths after the removed index shifted down
		// by one.
		float newX[][] = new float[xpoints.length - 1][];
		float newY[][] = new float[ypoints.length - 1][];
		Joint newJ[][] = new Joint[joints.length - 1][];
		boolean newC[] = new boolean[closed.length - 1];

		System.arraycopy(xpoints, 0, newX, 0, path);
		System.arraycopy(xpoints, path + 1, newX, path, newX.length - path);

		System.arraycopy(ypoints, 0, newY, 0, path);
		System.arraycopy(ypoints, path + 1, newY, path, newY.length - path);

		System.arraycopy(joints, 0, newJ, 0, path);
		System.arraycopy(joints, path + 1, newJ, path, newJ.length - path);

		System.arraycopy(closed, 0, newC, 0, path);
		System.arraycopy(closed, path + 1, newC, path, newC.length - path);

		xpoints = newX;
		ypoints = newY;
		joints = newJ;
		closed = newC;
	}

	public String getDefaultRendererName() {
		return OptimizedVisualShapeRenderer.class.getName();
	}

	/**
	 * Appends an empty open path at the end; addPoint calls then fill it.
	 */
	public synchronized void addPath() {
		float newX[][] = new float[xpoints.length + 1][];
		float newY[][] = new float[ypoints.length + 1][];
		Joint newJ[][] = new Joint[joints.length + 1][];
		boolean newC[] = new boolean[closed.length + 1];

		System.arraycopy(xpoints, 0, newX, 0, xpoints.length);
		System.arraycopy(ypoints, 0, newY, 0, ypoints.length);
		System.arraycopy(joints, 0, newJ, 0, joints.length);
		System.arraycopy(closed, 0, newC, 0, closed.length);

		newX[newX.length - 1] = new float[0];
		newY[newY.length - 1] = new float[0];
		newJ[newJ.length - 1] = new Joint[0];
		newC[newC.length - 1] = false;

		xpoints = newX;
		ypoints = newY;
		joints = newJ;
		closed = newC;
	}

	/**
	 * Appends at the end without adjusting neighbors and returns the new point's index, which
	 * equals the old point count.
	 */
	public synchronized int addPoint(int path, float x, float y) {
		int index = xpoints[path].length;
		addPoint(path, index, x, y, false);
		return index;
	}
	
	/**
	 * Inserts (x,y) at index, in untransformed coordinates, with a default joint unless the
	 * neighbor adjustment below computes one.
	 */
	public synchronized void addPoint(int path, int index, float x, float y, boolean adjustNeighbors){
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
		Joint newJoint = new Joint();
		// Adjustment needs adjustNeighbors and either a closed path or an index from 1 to the
		// point count; left and right are taken modulo the point count, so index 0 on a closed
		// path pairs the last point with the first, and the path needs at least one point.
		if ( (adjustNeighbors && closed[path]) ||
				(adjustNeighbors && index > 0 && index <= xpoints[path].length)) { 
			// the new point lies between two existing points: adjust the
			// neighboring joints so the curve keeps its shape
			int left = (index-1+xpoints[path].length) % xpoints[path].length;
			int right = (index+xpoints[path].length) % xpoints[path].length;
			Joint leftJoint = joints[path][left];
			Joint rightJoint = joints[path][right];
			// When isSharp holds for both neighbors, a default joint is used and the neighbors are
			// left as they are.
			if (leftJoint.isSharp() && rightJoint.isSharp()) {
				// in this case, no one will know the difference
				newJoint = new Joint();
			} else {
				// in this case, there WILL be a visible difference, even if it is just
				// a minor one.
				// try to make a good guess
				
				// we're gonna be doing math with this stuff--let's do it as double
				// to avoid roundoff errors.
				double x0 = xpoints[path][left];
				double x1 = xpoints[path][right];
				double dx0 = leftJoint.dx2;
				double dx1 = rightJoint.dx1;
				double y0 = ypoints[path][left];
				double y1 = ypoints[path][right];
				double dy0 = leftJoint.dy2;
				double dy1 = rightJoint.dy1;
			    
			    // the equation for the outline of our segment is then:
			    //		   x(t) = at^3 + bt^2 + ct + d				
			    //		   y(t) = et^3 + ft^2 + gt + h
			    double xa = -2*x1 + dx1 + dx0 + 2*x0;
			    // With xa above, these are Hermite coefficients: x(0)=x0, x(1)=x1, x'(0)=dx0,
			    // x'(1)=dx1. Example: x0=0, x1=10, dx0=dx1=0 gives xa=-20, xb=30, so
			    // x(.5)=-2.5+7.5=5.
			    double xb = 3*x1 - dx1 - 2*dx0 - 3*x0;
			    double xc = dx0;
			    double xd = x0;
			    double ya = -2*y1 + dy1 + dy0 + 2*y0;
			    double yb = 3*y1 - dy1 - 2*dy0 - 3*y0;
			    double yc = dy0;
			    double yd = y0;
   
			    // we will divide the t parameter into increments of .05
			    Line2D l = new Line2D.Double();
			    double bestT = -1;
			    double minError = Double.MAX_VALUE;
			    // Samples the curve as chords .05 wide in t and keeps the start t of the chord
			    // closest to (x,y); bestT below 0 forces the first chord to be taken.
			    for (double t = 0; t<=.95; t += .05){
			        double t2 = t + .05;
			        l.setLine(
			                xa*t*t*t + xb*t*t + xc*t + xd,
							ya*t*t*t + yb*t*t + yc*t + yd,
							xa*t2*t2*t2 + xb*t2*t2 + xc*t2 + xd,
							ya*t2*t2*t2 + yb*t2*t2 + yc*t2 + yd
			        	);
			        double error = l.ptSegDistSq(x, y);
			        if (bestT < 0 || error < minError) {
			        	minError = error;
			        	bestT = t;
			        }
			    }
			    // midDx,midDy is the curve's derivative at bestT. Scaling tangents by bestT and
			    // 1-bestT reparameterizes each half of the split curve to [0,1], so the left
			    // neighbor's outgoing handle becomes dx0*bestT and the right's incoming handle
			    // dx1*(1-bestT). Example: bestT .5 halves both outer handles and gives the new
			    // point half the derivative on each side.
			    double midDx = ((3*xa*bestT*bestT) + (2*xb*bestT) + xc); 
			    double midDy = ((3*ya*bestT*bestT) + (2*yb*bestT) + yc); 
			    newJoint = new Joint(
				    (float)(midDx*bestT),
				    (float)(midDy*bestT),
				    (float)(midDx*(1-bestT)),
				    (float)(midDy*(1-bestT))
				    );
			    joints[path][left] = new Joint(
			    		leftJoint.dx1,
						leftJoint.dy1,
						(float)(dx0*bestT),
						(float)(dy0*bestT)
			    	);
			    joints[path][right] = new Joint(
			    		(float)(dx1*(1-bestT)),
						(float)(dy1*(1-bestT)),
						rightJoint.dx2,
						rightJoint.dy2
			    	);
			}
		}
		
		// Builds arrays one longer: the elements before index, the new point, then the rest
		// shifted up by one. Example: inserting at 1 into [A,B] gives [A,new,B].
		float[] newX = new float[xpoints[path].length+1];
		float[] newY = new float[ypoints[path].length+1];
		Joint[] newJ = new Joint[joints[path].length+1];
		
		// copy up to our index
		if (index != 0) {
			System.arraycopy(xpoints[path], 0, newX, 0, index);
			System.arraycopy(ypoints[path], 0, newY, 0, index);
			System.arraycopy(joints[path], 0, newJ, 0, index);
		}
		// copy our stuff
		newX[index] = x;
		newY[index] = y;
		newJ[index] = newJoint;
		// copy our next bits
		System.arraycopy(xpoints[path], index, newX, index+1, xpoints[path].length-index);
		System.arraycopy(ypoints[path], index, newY, index+1, ypoints[path].length-index);
		System.arraycopy(joints[path], index, newJ, index+1, joints[path].length-index);
		
		// put in the new arrays
		xpoints[path] = newX;
		ypoints[path] = newY;
		joints[path] = newJ;
	}

	/**
	 * Rejects path indexes outside [0, path count) with an explanatory
	 * ArrayIndexOutOfBoundsException.
	 */
	public synchronized int getPointCount(int path) {
		if (path >= xpoints.length) {
			throw new ArrayIndexOutOfBoundsException("Only " + xpoints.length
					+ " paths available; illegal request for path " + path);
		}
		if (path < 0) {
			throw new ArrayIndexOutOfBoundsException("Path " + path
					+ " must be non-negative.");
		}
		return xpoints[path].length;
	}

	public synchronized int getPathCount() {
		return xpoints.length;
	}

	/**
	 * Validates both indexes, then writes the stored untransformed coordinates into point,
	 * allocating a Point2D.Float when point is null.
	 */
	public synchronized Point2D getUntransformedPoint(int pointNumber,
			int pathNumber, Point2D point) {
		if (xpoints.length <= pathNumber) {
			throw new ArrayIndexOutOfBoundsException("Illegal path number: "
					+ pathNumber + ".  Only " + xpoints.length + " path[s] exist.");
		}
		if (0 > pathNumber) {
			throw new ArrayIndexOutOfBoundsException("Illegal path number: "
					+ pathNumber + ".  Path number must be positive.");
		}
		if (xpoints[pathNumber].length <= pointNumber) {
			throw new ArrayIndexOutOfBoundsException("Illegal point number: "
					+ pointNumber + ".  Only " + xpoints[pathNumber].length
					+ " points exist.");
		}
		if (0 > pointNumber) {
			throw new ArrayIndexOutOfBoundsException("Illegal point number: "
					+ pointNumber + ".  Point number must be positive.");
		}
		if (point == null) {
			point = new Point2D.Float();
		}
		point.setLocation(xpoints[pathNumber][pointNumber], ypoints[pathNumber][pointNumber]);
		return point;
	}

	/**
	 * Adds these four keys to the parent's set; Sets.union returns an unmodifiable view backed by
	 * both sets.
	 */
	protected Set<String> getDoNotMasterProperties() {
		return Sets.union(super.getDoNotMasterProperties(), ImmutableSet.of(
				FILL_ACTIVE_KEY, FINISHED_KEY, STROKE_ACTIVE_KEY,
				VECTORIZER_IN_USE_KEY));
	}

	/**
	 * Remove keys we don't need i.e. have set to defaults.
	 */
	public void trimProperties() {
		// Each key is removed when its value equals what the getter returns with the key absent,
		// so reading back is unchanged: fill, stroke paint and stroke equal to their defaults,
		// fill, stroke and finished flags true, vectorizer flag false, and an identity transform.
		super.trimProperties();
		if (getFill().equals(defaultFill)) {
			setValue(FILL_KEY, null);
		}
		if (isFillActive()) {
			setValue(FILL_ACTIVE_KEY, null);
		}
		if (isFinished()) {
			setValue(FINISHED_KEY, null);
		}
		if (isStrokeActive()) {
			setValue(STROKE_ACTIVE_KEY, null);
		}
		if (getStrokePaint().equals(defaultStrokeFill)) {
			setValue(STROKE_FILL_KEY, null);
		}
		if (getStroke().equals(defaultStroke)) {
			setValue(STROKE_KEY, null);
		}
		if (!isOriginalVectorizerInUse()) {
			setValue(VECTORIZER_IN_USE_KEY, null);
		}
		if (getTransform().isIdentity()) {
			setValue("transform", null);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the parent data, then the four arrays; readObject must read them in the same
        // order.
        super.writeObjectData(out);
		out.writeObject(xpoints);
		out.writeObject(ypoints);
		out.writeObject(joints);
		out.writeObject(closed);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
        // Reads in writeObject's order; the transient caches stay null and are rebuilt on demand.
        super.readObjectData(in);
		xpoints = (float[][]) in.readObject();
		ypoints = (float[][]) in.readObject();
		joints = (Joint[][]) in.readObject();
		closed = (boolean[]) in.readObject();
	}

	public synchronized boolean hasRectangularBounds() {
		// getMatrix fills {m00, m10, m01, m11, m02, m12}; entries 1 and 2 are the shear terms, and
		// when both are under .0001 the transform only scales and translates, keeping the bounds
		// axis-aligned.
		AffineTransform appliedTransform = getTransform();
		double d[] = new double[6];
		appliedTransform.getMatrix(d);
		if (Math.abs(d[1]) < .0001 && Math.abs(d[2]) < .0001) {
			return true;
		}
		return false;
	}

	public void setTransform(AffineTransform t) {
		// Turns the absolute target into a relative step: transform() pre-concatenates its
		// argument, so passing t times the current inverse leaves t. Null means identity; any
		// exception, including a singular current transform, is printed and the transform left
		// unchanged.
		try {
			if (t == null) {
			    t = new AffineTransform();    
			}
			AffineTransform i = getTransform().createInverse();
			AffineTransform completeTransform = (AffineTransform) t.clone();
			completeTransform.concatenate(i);
			transform(completeTransform);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rotation angle of the transform, converted to degrees.
	 */
	public float getRotation() {
		return (float) Math
				.toDegrees(AffineTransformUtils.getRotationAngle(getTransform()));
	}

	public synchronized void transform(AffineTransform t) {
		// Applies t on top of the current transform (new = t times current), leaving the points
		// untransformed. Identity is a no-op, and a result with zero determinant throws
		// IllegalArgumentException before anything is stored.
		if (t.isIdentity()) {
			return;
		}
		Object scaleFill = getDocument().getValue("alt.key.state"); // i.e. alt key
		if (scaleFill == null) {
			scaleFill = Boolean.FALSE;
		}
		// The stroke paint is mapped through t so gradients move with the shape.
		if (isStrokeActive()) {
			if (getStrokePaint() != null) {
				Paint paint = getStrokePaint();
				setStrokePaint(MiscAWT.transform(paint, t));
			}
		}
		VisualGroup g = getParentGroup(this);
		// Inside a table or clip-art group the stroke width grows with the square root of the
		// absolute determinant; a uniform scale by 3 triples it.
		if (getParent() instanceof VisualTable
				|| (g != null && g.isClipArt())) {
			float f = (float) Math.sqrt(Math.abs(t.getDeterminant()));
			if (f > 0) {
				SetStrokeAction.multiplyStrokeWidth(f, this);
			}
		}
		// transform the cached shape instead of recreating it from the points
		AffineTransform newTransform = new AffineTransform(getTransform());
		newTransform.preConcatenate(t);
		if (newTransform.getDeterminant() == 0.0) {
			throw new IllegalArgumentException("t = " + t + ", newTransform = " + newTransform);
		}
		setValue("transform", newTransform);
		// cachedShape already has the old transform applied, so transforming it by t gives the new
		// transformed outline; it is saved before clearCachedInfo and put back after, sparing a
		// rebuild.
		GeneralPath theShape = cachedShape; // store since clearCachedInfo() will clear it out
		if (cachedShape != null) {
			theShape.transform(t);
		}
		clearCachedInfo();
		cachedShape = theShape;
		setDirty(true);
		// fix the cached shapes
		for (int i = 0; i < 4; i++) {
			// Cached forms in slots 0 and 1 (shape key and cachedShape) are transformed by t,
			// while slots 2 and 3 (the stroke shapes) are cleared; the uncached path only serves
			// as a null check.
			String key = getUniqueID() + ".s.c." + i;
			Object val = getTransientValue(key);
			if (val != null) {
				try {
					GeneralPath gp = PathUtils.uncachePath(val);
					if (gp != null) {
						switch (i) {
						case 0: {
							setTransientValue(key, PathUtils.transform(val, t));
							break;
						}
						case 1: {
		    				setTransientValue(key, PathUtils.transform(val, t));
							break;
						}
						case 2:{
							setTransientValue(key, null);
							break;
						}
						case 3:{
							setTransientValue(key, null);
							break;
						}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Maps the fill through t with MiscAWT.transform and stores it through setFill, which marks
	 * the shape dirty.
	 */
	protected void transformFill(AffineTransform t) {
		Paint paint = getFill();
		Paint newPaint = MiscAWT.transform(paint, t);
		setFill(newPaint);
	}

	/**
	 * The same Point2D first receives the untransformed value and is then transformed in place.
	 */
	public synchronized Point2D getPoint(int pointNumber, int pathNumber,
			Point2D point) {
		point = getUntransformedPoint(pointNumber, pathNumber, point);
		getTransform().transform(point, point);
		return point;
	}

	/**
	 * Maps a transformed-coordinate point back through the inverse transform into the reused field
	 * p, then stores it; a singular transform throws NoninvertibleTransformException.
	 */
	public synchronized void setPoint(int pointNumber, int pathNumber,
			Point2D point) throws NoninvertibleTransformException {
		AffineTransform inverse = getTransform().createInverse();
		if (p == null) {
			p = new Point2D.Double();
		}
		inverse.transform(point, p);
		setUntransformedPoint(pointNumber, pathNumber, p);
	}

	public synchronized void setUntransformedPoint(int pointNumber,
			int pathNumber, Point2D point) {
		// A move within .0001 returns early, so caches and the vectorizer flag survive; an invalid
		// index makes the comparison throw, and the call then returns silently.
		try {
			if (Math.abs(xpoints[pathNumber][pointNumber] - point.getX()) < .0001
					&& Math.abs(ypoints[pathNumber][pointNumber] - point.getY()) < .0001) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
		xpoints[pathNumber][pointNumber] = (float) point.getX();
		ypoints[pathNumber][pointNumber] = (float) point.getY();
	}

	public synchronized void setJoint(int pointNumber, int pathNumber, Joint j) {
		// An equal joint returns early so caches survive.
		if (joints[pathNumber][pointNumber].equals(j)) {
			return;
		}
		clearCachedInfo();
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		joints[pathNumber][pointNumber] = j;
	}

	public synchronized void setJoint(int pointNumber, int pathNumber,
			float dx1, float dy1, float dx2, float dy2, int type) {
		// Only the four handle values are compared, so a call differing only in type returns
		// without storing.
		if (joints[pathNumber][pointNumber].equals(dx1, dy1, dx2, dy2)) {
			return;
		}
		clearCachedInfo();
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		joints[pathNumber][pointNumber] = new Joint(dx1, dy1, dx2, dy2, type);
	}

	public synchronized Joint getJoint(int pointNumber, int pathNumber) {
		return joints[pathNumber][pointNumber];
	}

	public synchronized boolean isFillActive() {
		// An absent value means the fill is active.
		Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
		if (b == null) {
			return true;
		} else {
			return b.booleanValue();
		}
	}

	public synchronized void setFillActive(boolean b) {
		// Returns when unchanged; otherwise stores the flag, invalidates the renderer and clears
		// the caches.
		if (b == isFillActive()) {
			return;
		}
		setValue(FILL_ACTIVE_KEY, new Boolean(b));
		getRenderer().invalidate(this, null, true);
		clearCachedInfo();
		setDirty(true);
	}

	public synchronized void setShape(Shape shape, boolean collapse) {
		// Also resets the transform and ignores the previous joint types.
		setShape(shape, collapse, true, false);
	}

	/**
	 * Set the shape.
	 *
	 * @param collapse True if the first and last points of a closed shape
	 * should be collapsed into a single point.
	 *
	 * @param resetTransform If true, the transform of this shape will be
	 * set to null.
	 *
	 * @param considerJoints If true and the existing shape has the same number
	 * of sub paths and the same number of points in each sub path, the existing
	 * joint types will be transferred to the new shape where possible.
	 */
	public synchronized void setShape(Shape shape, boolean collapse, boolean resetTransform, boolean considerJoints) {
		if (resetTransform) {
			setValue("transform", null);
		}
		// Joint types are read before the arrays are replaced so they can be reapplied when the
		// new shape has the same path and point counts.
		int[][] j = null;
		if (considerJoints) {
			j = new int[joints.length][];
			for (int a = 0; a < joints.length; a++) {
				j[a] = new int[joints[a].length];
				for (int b = 0; b < joints[a].length; b++) {
					j[a][b] = joints[a][b].getType();
				}
			}
		}
		clearCachedInfo();
		// A null shape leaves zero paths and returns without collapsing.
		if (shape == null) {
			xpoints = new float[0][0];
			ypoints = new float[0][0];
			joints = new Joint[0][0];
			closed = new boolean[0];
			return;
		}
		float f[] = new float[6];
		int k = -1;
		int paths[] = new int[0];
		// First pass counts points per subpath: each MOVETO starts a count of 1 and each LINETO,
		// QUADTO or CUBICTO adds one, while SEG_CLOSE adds none. Example: MOVETO, LINETO, LINETO,
		// CLOSE yields one path of 3 points.
		PathIterator i = shape.getPathIterator(new AffineTransform());
		while (!i.isDone()) {
			k = i.currentSegment(f);
			if (k == PathIterator.SEG_MOVETO) {
				int p2[] = new int[paths.length + 1];
				System.arraycopy(paths, 0, p2, 0, paths.length);
				paths = p2;
				paths[paths.length - 1] = 1;
			} else if (k == PathIterator.SEG_LINETO
					|| k == PathIterator.SEG_QUADTO
					|| k == PathIterator.SEG_CUBICTO) {
				paths[paths.length - 1]++;
			}
			i.next();
		}
		xpoints = new float[paths.length][];
		ypoints = new float[paths.length][];
		joints = new Joint[paths.length][];
		closed = new boolean[paths.length];
		for (int a = 0; a < paths.length; a++) {
			xpoints[a] = new float[paths[a]];
			ypoints[a] = new float[paths[a]];
			joints[a] = new Joint[paths[a]];
		}
		// Second pass fills the arrays; cx,cy track the current point so curve handles can be
		// derived from it.
		i = shape.getPathIterator(new AffineTransform());
		int currentRun = -1;
		float cx = 0;
		float cy = 0;
		int currentNode = 0;
		while (!i.isDone()) {
			k = i.currentSegment(f);
			if (k == PathIterator.SEG_MOVETO) {
				currentRun++;
				currentNode = 0;
				xpoints[currentRun][currentNode] = f[0];
				ypoints[currentRun][currentNode] = f[1];
				joints[currentRun][currentNode] = new Joint();
				closed[currentRun] = false;
				cx = f[0];
				cy = f[1];
			} else if (k == PathIterator.SEG_LINETO) {
				currentNode++;
				xpoints[currentRun][currentNode] = f[0];
				ypoints[currentRun][currentNode] = f[1];
				joints[currentRun][currentNode] = new Joint();
				cx = f[0];
				cy = f[1];
			} else if (k == PathIterator.SEG_QUADTO) {
				// A quadratic with start c, control q and end e gives handles 2(q-c) out of the
				// start and 2(e-q) into the end. Example: c=(0,0), q=(30,0), e=(30,30) gives
				// (60,0) and (0,60); VisualShapePathIterator divides by 3, placing cubic controls
				// at (20,0) and (30,10), the exact cubic form of that quadratic.
				currentNode++;
				xpoints[currentRun][currentNode] = f[2];
				ypoints[currentRun][currentNode] = f[3];
				joints[currentRun][currentNode - 1] = new Joint(
						joints[currentRun][currentNode - 1].dx1,
						joints[currentRun][currentNode - 1].dy1, -2 * cx + 2
								* f[0], -2 * cy + 2 * f[1]);
				joints[currentRun][currentNode] = new Joint(-2 * f[0] + 2 * f[2],
						-2 * f[1] + 2 * f[3], 0, 0);
				cx = f[2];
				cy = f[3];
			} else if (k == PathIterator.SEG_CUBICTO) {
				if (joints[currentRun].length == 0) {
					throw new IllegalStateException("Illegal PathIterator sequence: it did not begin with a SEG_MOVETO.");
				}
				// A cubic with controls c1 and c2 gives handles 3(c1-c) and 3(e-c2), which the
				// iterator's division by 3 turns back into c1 and c2; the end point's outgoing
				// handle stays zero until a following curve sets it.
				currentNode++;
				xpoints[currentRun][currentNode] = f[4];
				ypoints[currentRun][currentNode] = f[5];
				joints[currentRun][currentNode - 1] = new Joint(
						joints[currentRun][currentNode - 1].dx1,
						joints[currentRun][currentNode - 1].dy1, -3 * cx + 3
								* f[0], -3 * cy + 3 * f[1]);
				joints[currentRun][currentNode] = new Joint(-3 * f[2] + 3 * f[4],
						-3 * f[3] + 3 * f[5], 0, 0);
				cx = f[4];
				cy = f[5];
				} else if (k == PathIterator.SEG_CLOSE) {
				if (xpoints[currentRun][currentNode] != xpoints[currentRun][0]
						|| ypoints[currentRun][currentNode] != ypoints[currentRun][0]) {
					closed[currentRun] = true;
				}
				}
			i.next();
		}
		// Each point keeps its new handles but takes its old type through the Joint(Joint, int)
		// constructor; mismatched counts skip this, and a failing constructor leaves the new
		// joint.
		if (considerJoints) {
			if (joints.length == j.length) {
				for (int a = 0; a < joints.length; a++) {
					if (joints[a].length == j[a].length) {
						for (int b = 0; b < joints[a].length; b++) {
							try {
								Joint j2 = new Joint(joints[a][b], j[a][b]);
								joints[a][b] = j2;
							} catch (Exception e) {
								// don't care
							}
						}
					}
				}
			}
		}
		if (collapse) {
			collapse();
		}
	}

	public VisualShape(Vectorizer vectorizer) {
		// Starts a shape driven by the vectorizer and marked unfinished; with a SimpleVectorizer
		// it starts hidden.
		this();
		setVectorizer(vectorizer);
		setVisible(!(vectorizer instanceof SimpleVectorizer));
		setTransientValue(FINISHED_KEY, Boolean.FALSE);
	}

	/**
	 * On each vectorizer change, turns the fill off while a PolygonVectorizer has fewer than two
	 * points, restores the remembered fill state once it has more, and sets the in-use flag so
	 * createShape reads the vectorizer's shape.
	 */
	class VectorizerListener implements ChangeListener, Serializable {

		public static final String FILL_WAS_ON = "fill was on before";

		public void stateChanged(ChangeEvent e) {
			Vectorizer v = getVectorizer();
			if (v instanceof PolygonVectorizer && v.size() < 2) {
				// Stored only when absent, so repeated changes below two points keep the first
				// remembered state rather than the forced false.
				if (getTransientValue(FILL_WAS_ON) == null) {
					setTransientValue(FILL_WAS_ON, new Boolean(isFillActive()));
				}
				setFillActive(false);
			} else {
				Boolean b = (Boolean) getTransientValue(FILL_WAS_ON);
				if (b != null) {
					setFillActive(b.booleanValue());
				}
			}
			setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.TRUE);
		}
	}

	/**
	 * A single listener instance, so setVectorizer removes the same object it added.
	 */
	ChangeListener vectorizerListener = new VectorizerListener();

	public synchronized boolean isLine() {
        // True only for one path of exactly two points whose connecting handles, the first point's
        // outgoing and the second's incoming, are all zero, a straight segment.
        if (xpoints.length != 1) {
            return false;
        }
        if (xpoints[0].length != 2) {
            return false;
        }
        if (joints[0][0].dx2 == 0 && joints[0][0].dy2 == 0 && joints[0][1].dx1 == 0 && joints[0][1].dy1 == 0) {
            return true;
        }
        return false;        
	}

	public synchronized Vectorizer getVectorizer() {
		// A URL value is opened, parsed into a SimpleVectorizer and stored back, so later calls
		// get the object; an IOException is logged and rethrown as RuntimeException.
		Object v = getTransientValue(VECTORIZER_KEY);
		if (v == null) {
			return null;
		} else if (v instanceof Vectorizer) {
			return (Vectorizer) v;
		}
		try {
			InputStream in = ((URL) v).openStream();
			SimpleVectorizer d = new SimpleVectorizer(in);
			in.close();
			setTransientValue(VECTORIZER_KEY, d);
			return d;
		} catch (IOException e) {
			ErrorManager.println(e);
			throw new RuntimeException("The vectorizer could not be loaded.");
		}
	}

	public synchronized boolean isOriginalVectorizerInUse() {
		// An absent value counts as false.
		Boolean b = (Boolean) getTransientValue(VECTORIZER_IN_USE_KEY);
		if (b == null) {
			return false;
		} else {
			return b.booleanValue();
		}
	}

	public synchronized void setVectorizer(Vectorizer v) {
		// Moves the listener from any previous vectorizer to v, copies v's shape into the point
		// arrays without collapsing and with the transform reset, then sets the in-use flag; v
		// must not be null.
		Vectorizer myCurrentVectorizer = getVectorizer();
		if (myCurrentVectorizer != null) {
			myCurrentVectorizer.removeChangeListener(vectorizerListener);
		}
		setTransientValue(VECTORIZER_KEY, v);
		v.addChangeListener(vectorizerListener);
		setShape(v.getShape(), false);
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.TRUE);
	}

	public VisualShape(Shape shape, boolean shouldCollapse) {
		// Builds from an AWT shape with a reset transform, collapsing coinciding end points when
		// asked.
		this();
		setShape(shape, shouldCollapse);
	}
	
	/**
	 * Returned by getFill when the fill key is absent; trimProperties removes a fill equal to it.
	 */
	final static Paint defaultFill = new Color(235, 235, 235);

	final static Paint defaultStrokeFill = Color.black;

	public VisualShape() {
		// Stores the default fill and stroke paint explicitly rather than leaving the keys absent.
		super();
		setFill(defaultFill);
		setStrokePaint(defaultStrokeFill);
	}

	public VisualShape(Shape shape) {
		this(shape, false);
	}

	public boolean canAcceptChild(DocumentNode n) {
		return false;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public synchronized void setStrokeActive(boolean b) {
		// Returns when unchanged; otherwise stores the flag and clears caches, since
		// strokedOutline depends on it.
		if (b == isStrokeActive()) {
			return;
		}
		setValue(STROKE_ACTIVE_KEY, new Boolean(b));
		clearCachedInfo();
	}

	public synchronized boolean isStrokeActive() {
		Boolean b = (Boolean) getValue(STROKE_ACTIVE_KEY);
		if (b == null) {
			return true;
		} else {
			return b.booleanValue();
		}
	}

	public synchronized Paint getStrokePaint() {
		// An absent value gives the default stroke paint.
		Paint p = (Paint) getValue(STROKE_FILL_KEY);
		if (p == null) {
			return defaultStrokeFill;
		} else {
			return p;
		}
	}

	public synchronized void setStrokePaint(Paint paint) {
		// Only marks the shape dirty; the cached paths are geometry and do not depend on the
		// paint.
		setValue(STROKE_FILL_KEY, paint);
		setDirty(true);
	}

	/**
	 * Width 3, butt caps, miter joins with limit 10; getStroke returns it when no stroke is
	 * stored.
	 */
	final static Stroke defaultStroke = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);

	// serializes a sample shape once when the class is loaded
	static {
		// The stream wraps a ByteArrayOutputStream whose bytes are discarded, and any Throwable is
		// printed so class loading continues.
		Vectorizer v = new SimpleVectorizer();
		v.addPoint(0, 0);
		v.addPoint(100, 100);
		VisualShape s = new VisualShape(v);
		ObjectOutputStream out;
		try {
			out = new ObjectOutputStream(new ByteArrayOutputStream());
			s.writeObject(out);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Union of the untransformed outline and its stroked shape, built by
	 * getUntransformedOutline(true).
	 */
	protected transient GeneralPath strokedOutline;

	public synchronized Stroke getStroke() {
		Stroke stroke = (Stroke) getValue(STROKE_KEY);
		if (stroke == null) {
			return defaultStroke;
		}
		return stroke;
	}

	public synchronized void setStroke(Stroke stroke) {
		// An equal stroke returns early; otherwise both stroked outlines depend on the width, so
		// caches are cleared.
		Stroke currentStroke = getStroke();
		if (currentStroke != null && currentStroke.equals(stroke)) {
			return;
		}
		setValue(STROKE_KEY, stroke);
		clearCachedInfo();
	}
	
	public synchronized void flipHorizontal(Rectangle2D r) {
		// Flips through transform() about r, then clears the vectorizer flag and caches.
		transform(AffineTransformUtils.flipHorizontal(r));
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
	}

	public synchronized void flipVertical(Rectangle2D r) {
		transform(AffineTransformUtils.flipVertical(r));
		setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
		clearCachedInfo();
	}

	public VisualShape(VisualShape v) {
		// Copies everything through assign, so the copy shares no point arrays with v.
		assign(v);
	}

	public synchronized DocumentNode cloneNode() {
		return new VisualShape(this);
	}

	/**
	 * Returns the stroked outline of our shape, with or without the
	 * transform applied.
	 */
	public synchronized Shape getStrokedShape(boolean withTransform) {
		// Transformed requests stroke getOutline(false) at the stored width; untransformed
		// requests stroke the untransformed outline. Each variant has its own cache.
		if (withTransform) {
			return getStrokedShape(getOutline(false), withTransform);
		} else {
			return getStrokedShape(getUntransformedOutline(false), withTransform);
		}
	}

	public synchronized Shape getStrokedShape() {
		return getStrokedShape(false);
	}

	private synchronized Shape getStrokedShape(Shape outline, boolean withTransform) {
        // The outline argument is used only when the matching cache is empty; otherwise the cached
        // path is returned as it is, so callers must not modify it.
        if (withTransform) {
            if (cachedTransformedStrokeShape == null) {
                Shape s = getStroke().createStrokedShape(outline);
                if (s instanceof GeneralPath) {
                    cachedTransformedStrokeShape  = (GeneralPath )s;
                } else {
                    cachedTransformedStrokeShape = new GeneralPath(s);
                }
            }
            return cachedTransformedStrokeShape;
        } else {
            if (cachedStrokeShape == null) {
        		Stroke stroke = getStroke();
        		// The width is divided by the square root of the absolute determinant so the later
        		// transform restores it: under a uniform scale of 2 a width-3 stroke is built at
        		// 1.5 and shows 3 wide once transformed. A singular transform keeps the stored
        		// width.
        		float f = (float) Math.sqrt(Math.abs(getTransform().getDeterminant()));
        		if (f > 0) {
        			stroke = SetStrokeAction.multiplyStrokeWidth(1 / f, stroke);
        		}
        		Shape s = stroke.createStrokedShape(outline);
        		if (s instanceof GeneralPath) {
        			cachedStrokeShape = (GeneralPath) s;
        		} else {
        			cachedStrokeShape = new GeneralPath(s);
        		}
        	}
        	return cachedStrokeShape;
        }
	}

	public synchronized void setFill(Paint p) {
		setFill(p, true);
	}

	public synchronized void setFill(Paint p, boolean flagAsDirty) {
		// The renderer is invalidated on every call, the dirty flag only when flagAsDirty is true;
		// geometry caches are kept since they do not depend on the fill.
		setValue(FILL_KEY, p);
		getRenderer().invalidate(this, null, true);
		if (flagAsDirty) {
			setDirty(true);
		}
	}

	public synchronized Paint getFill() {
		// An absent value gives the default fill.
		Paint p = (Paint) getValue(FILL_KEY);
		if (p == null) {
			return defaultFill;
		} else {
			return p;
		}
	}

    /**
	 * Variant of translate that works when shape is rotated.
	 */
	public void translate(double dx, double dy) {
		// Pre-concatenating puts the translation after the current transform, in canvas axes even
		// when rotated; setTransform then turns this target into the step passed to transform, and
		// canvas thumbnails are cleared.
		if (dx == 0.0 && dy == 0.0) {
			return;
		}
		AffineTransform t = getTransform();
		t.preConcatenate(AffineTransform.getTranslateInstance(dx, dy));
		setTransform(t);
        VisualCanvas vc = getCanvas();
        if (vc != null) {
            vc.clearThumbnails();            
        }
	}

	/**
	 * Warning: clears all cached info
	 */
	public synchronized void translateMember(double dx, double dy) {
		// Moves through transform() directly, then clears every cache, including the transformed
		// cachedShape that transform keeps.
		transform(AffineTransform.getTranslateInstance(dx, dy));
		clearCachedInfo();
		clearCachedInfo();
		setDirty(true);
	}

	public Rectangle2D getScalingTransform(Rectangle2D oldBounds,
			Rectangle2D newBounds) {
		// Shrinks the requested bounds so the stroked shape stays inside the canvas; newBounds is
		// returned unchanged when there is no canvas, the stroke is inactive, or the current
		// stroked shape is not already inside the canvas.
		VisualCanvas c = getCanvas();
		if (c == null) {
			return newBounds;
		}
		Rectangle2D canvasBounds = c.getBounds();
		if (!isStrokeActive()) {
			return newBounds;
		}
		// x1,y1 is the top-left and x2,y2 the bottom-right of the request; each loop below moves
		// one edge in .5 steps and writes into newBounds, which is the caller's object.
		double x1, y1, x2, y2; // the requested bounds
		x1 = newBounds.getX();
		y1 = newBounds.getY();
		x2 = newBounds.getX() + newBounds.getWidth();
		y2 = newBounds.getY() + newBounds.getHeight();
		AffineTransform myTransform = getTransform();
		Stroke stroke = getStroke();
		GeneralPath originalShape = new GeneralPath();
		originalShape.append(getStrokedShape().getPathIterator(myTransform,
				.1f), false);
		originalShape.append(getUntransformedOutline(false).getPathIterator(
				myTransform, .1f), false);
		if (!( canvasBounds).contains( (Rectangle2D) originalShape.getBounds())) {
			return newBounds; // not within canvasbounds
		}
		GeneralPath original = (GeneralPath) getUntransformedOutline(false);
		GeneralPath scratch = new GeneralPath();
		boolean repeat = true;
		// Each pass scales the untransformed outline from oldBounds to the trial bounds, strokes
		// it, flattens it within .1 and takes its bounds; the right edge moves left until the
		// stroked right side no longer passes the canvas's. The decrement follows the test, so x2
		// ends .5 past the fitting value, which the next statement adds back.
		while (repeat) {
			newBounds.setRect(x1, y1, x2 - x1, y2 - y1);
			AffineTransform newTransform = AffineTransformUtils.createTransform(
					oldBounds, newBounds);
			scratch.reset();
			scratch.append(original, false);
			scratch.transform(newTransform);
			Shape scratch2 = stroke.createStrokedShape(scratch);
			scratch.reset();
			scratch.append(scratch2.getPathIterator(null, .1f), false);
			Rectangle2D scratchRect = (Rectangle2D) scratch.getBounds();
			repeat = scratchRect.getX() + scratchRect.getWidth() > canvasBounds.getX()
					+ canvasBounds.getWidth();
			x2 -= .5;
		}
		x2 += .5;
		repeat = true;
		// Same test for the left edge, moving right until the stroked left side is no longer left
		// of the canvas.
		while (repeat) {
			newBounds.setRect(x1, y1, x2 - x1, y2 - y1);
			AffineTransform newTransform = AffineTransformUtils.createTransform(
					oldBounds, newBounds);
			scratch.reset();
			scratch.append(original, false);
			scratch.transform(newTransform);
			Shape scratch2 = stroke.createStrokedShape(scratch);
			scratch.reset();
			scratch.append(scratch2.getPathIterator(null, .1f), false);
			Rectangle2D scratchRect = (Rectangle2D) scratch.getBounds();
			repeat = scratchRect.getX() < canvasBounds.getX();
			x1 += .5;
		}
		repeat = true;
		// Same test for the top edge, moving down until the stroked top is no longer above the
		// canvas.
		while (repeat) {
			newBounds.setRect(x1, y1, x2 - x1, y2 - y1);
			AffineTransform newTransform = AffineTransformUtils.createTransform(
					oldBounds, newBounds);
			scratch.reset();
			scratch.append(original, false);
			scratch.transform(newTransform);
			Shape scratch2 = stroke.createStrokedShape(scratch);
			scratch.reset();
			scratch.append(scratch2.getPathIterator(null, .1f), false);
			Rectangle2D scratchRect = (Rectangle2D) scratch.getBounds();
			repeat = scratchRect.getY() < canvasBounds.getY();
			y1 += .5;
		}
		repeat = true;
		// Same test for the bottom edge, moving up until the stroked bottom no longer passes the
		// canvas's.
		while (repeat) {
			newBounds.setRect(x1, y1, x2 - x1, y2 - y1);
			AffineTransform newTransform = AffineTransformUtils.createTransform(
					oldBounds, newBounds);
			scratch.reset();
			scratch.append(original, false);
			scratch.transform(newTransform);
			Shape scratch2 = stroke.createStrokedShape(scratch);
			scratch.reset();
			scratch.append(scratch2.getPathIterator(null, .1f), false);
			Rectangle2D scratchRect = (Rectangle2D) scratch.getBounds();
			repeat = scratchRect.getY() + scratchRect.getHeight() > canvasBounds.getY()
					+ canvasBounds.getHeight();
			y2 -= .5;
		}
		x2 += .5;
		// The adjusted newBounds is passed to the parent implementation.
		return super.getScalingTransform(oldBounds, newBounds);
	}

	/**
	 * Subclasses may override to create their own paths.
	 */
	protected synchronized GeneralPath createShape() {
		// With the vectorizer flag set, the vectorizer's shape is stored under the shape key and
		// returned without the transform. Otherwise the untransformed path under the shape key is
		// reused when the shape is clean, or rebuilt from the point arrays when dirty, and a copy
		// with the transform applied is returned.
		Boolean b = (Boolean) getTransientValue(VECTORIZER_IN_USE_KEY);
		if (b != null && b.booleanValue()) {
			Shape shape = getVectorizer().getShape();
			GeneralPath p = null;
			if (shape instanceof GeneralPath) {
				p = (GeneralPath) shape;
			} else {
				p = new GeneralPath(shape);
			}
			setValue(SHAPE_KEY, p);
			return p;
		} else {
			GeneralPath g;
			// clearCachedInfo marks the shape dirty, so any point or joint edit forces the rebuild
			// here.
			if (!isDirty() && (getValue(SHAPE_KEY) instanceof GeneralPath)) {
				g = (GeneralPath) getValue(SHAPE_KEY);
			} else {
				g = new GeneralPath();
				PathIterator p = new VisualShapePathIterator(this);
				g.append(p, true);
				setValue(SHAPE_KEY, g);
			}
			GeneralPath g2 = new GeneralPath();
			PathIterator p2 = g.getPathIterator(getTransform());
			g2.append(p2, true);
			return g2;
		}
	}
	
	protected synchronized void collapse() {
		// For each path whose first and last points coincide within .0001, the last point is
		// removed and the path closed; the first point takes the last point's incoming handle and
		// keeps its own outgoing one, so the closing curve keeps its shape. Example: [A,B,A'] with
		// A' equal to A becomes closed [A,B].
		Point2D p1 = new Point2D.Float();
		Point2D p2 = new Point2D.Float();
		for (int a = 0; a < getPathCount(); a++) {
			getPoint(0, a, p1);
			getPoint(getPointCount(a) - 1, a, p2);
			double dx = p1.getX() - p2.getX();
			if (dx < 0) {
				dx = -dx;
			}
			double dy = p1.getY() - p2.getY();
			if (dy < 0) {
				dy = -dy;
			}
			if (dx < .0001 && dy < .0001) {
				Joint j1 = getJoint(getPointCount(a) - 1, a);
				Joint j2 = getJoint(0, a);
				setJoint(0, a, new Joint(j1.dx1, j1.dy1, j2.dx2, j2.dy2));				
				deletePoint(getPointCount(a) - 1, a);
				setPathClosed(a, true);
			}
		}
	}

	public synchronized Shape getUntransformedOutline(boolean includeStroke) {
		// Ensures cachedShape exists (createShape also fills the shape key), then returns a copy
		// of the shape-key path, or of the cached strokedOutline, which merges it with its stroke
		// under non-zero winding. Callers get copies and may change them.
		if (cachedShape == null) {
			cachedShape = createShape();
		}
		Shape myShape = (Shape) getValue(SHAPE_KEY);
		if (myShape == null) {
			myShape = createShape();
			setValue(SHAPE_KEY, myShape);
		}
		if (includeStroke && isStrokeActive()) {
			if (strokedOutline == null) {
				strokedOutline = new GeneralPath(GeneralPath.WIND_NON_ZERO);
				strokedOutline.append(myShape, true);
				strokedOutline.append(getStrokedShape(), true);
			}
			return new GeneralPath(strokedOutline);
		} else {
			return new GeneralPath(myShape);
		}
	}

	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		// Fills dest, or a new path when dest is null, with the stroked shape followed by the
		// outline, or with the outline alone; the stroke is included only when requested and
		// active, and the parts are appended unconnected.
		if (cachedShape == null) {
			cachedShape = createShape();
		}
		Shape myShape = (Shape) getValue(SHAPE_KEY);
		if (myShape == null) {
			myShape = createShape();
			setValue(SHAPE_KEY, myShape);
		}
		
		// Overkill for the two-element array, but cheapest to write/read code
        final Shape[] shapesToMerge = (includeStroke && isStrokeActive()) ? 
                new Shape[] { getStrokedShape(), myShape }: 
                new Shape[] { myShape };
	    
	    if (dest == null) {
	        if (shapesToMerge.length > 0) {
	            dest = new GeneralPath(shapesToMerge[0]);
	        } else {
	            dest = new GeneralPath();
	        }
	        
	        for (int a = 1; a < shapesToMerge.length; a++) {
	            dest.append(shapesToMerge[a], false);
	        }
	    } else {
		    // dest is reset first, so its earlier content is discarded.
		    dest.reset();
	        for (int a = 0; a < shapesToMerge.length; a++) {
	            dest.append(shapesToMerge[a], false);
	        }
	    }
		return dest;
	}

	/**
	 * Paints this shape with its renderer at the given frame.
	 */
	public synchronized void paintMember(float frame, Graphics2D g) {
		// The frame goes to the renderer as the tick option, in a fresh map on each call.
		VisualMemberRenderer renderer = getRenderer();
        Map<VisualComponentRenderer.RenderOption, Object> options = new Hashtable<VisualComponentRenderer.RenderOption, Object>();
        options.put(VisualMemberRenderer.TICK_OPTION, new Float(frame));
		renderer.paint(g, this, options);
	}
	
	public void doCache() {
		// Moves the shape paths into transient storage, caches a texture fill unless in playback
		// mode, then lets the parent cache.
		cacheShapes();
		if (getFill() instanceof CachingTexturePaint) {
			if (!isInPlaybackMode()) { // if in playback mode, do not null out cache image under this condition
				( (CachingTexturePaint) getFill()).cache();
			}
		}
		super.doCache();
	}
	
	protected boolean isDirtyTrigger(PropertyChangeEvent e) {
		// Names containing ".s.c." are the transient slots that cacheShapes and transform write,
		// so storing them must not mark the shape dirty.
		String name = e.getPropertyName();
		if (name.contains(".s.c.")) {
			return false;
		}
		return super.isDirtyTrigger(e);
	}
	
	public void cacheShapes() {
		// Four slots: 0 the shape-key path, 1 cachedShape, 2 cachedStrokeShape, 3
		// cachedTransformedStrokeShape. Each GeneralPath present is converted by
		// PathUtils.cachePath, given the previous cached value, stored under the unique ID plus
		// ".s.c." and the slot, and its live reference nulled; uncacheShapes or the getters
		// restore it.
		long t  = System.currentTimeMillis();
		boolean isDirty = isDirty();
		Object[] gps = new Object[]{getValue(SHAPE_KEY), cachedShape, cachedStrokeShape, cachedTransformedStrokeShape};
		for (int i = 0; i < gps.length; i++) {
			if (gps[i] instanceof GeneralPath) {
				String key = getUniqueID() + ".s.c." + i;
				Object val = getTransientValue(key);
				try {
	    			val = PathUtils.cachePath(val, (GeneralPath)gps[i]);
					setTransientValue(key, val);
	    			switch (i) {
	    			case 0: {
	    				setValue(SHAPE_KEY, null);
	    				break;
	    			}
	    			case 1: {
	    				cachedShape = null;
	    				break;
	    			}
	    			case 2: {
	    				cachedStrokeShape = null;
	    				break;
	    			}
	    			case 3: {
	    				cachedTransformedStrokeShape = null;
	    				break;
	    			}
    				}
	    			// Clearing the shape key marks the shape dirty, so a shape that was clean
	    			// beforehand is set clean again.
	    			if (!isDirty) {
		    			setDirty(false);
	    			}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		t = System.currentTimeMillis() - t;
	}
	
	protected Cacheable.CacheState getShapesCacheState() {
		// Each slot that is null counts as CACHED and each live one as UNCACHED, merged with
		// combine.
		Cacheable.CacheState state = Cacheable.CacheState.NOT_APPLICABLE;
		state = state.combine(cachedShape == null ? Cacheable.CacheState.CACHED
				: Cacheable.CacheState.UNCACHED);
		state = state.combine(cachedStrokeShape == null ? Cacheable.CacheState.CACHED
				: Cacheable.CacheState.UNCACHED);
		state = state
				.combine(cachedTransformedStrokeShape == null ? Cacheable.CacheState.CACHED
						: Cacheable.CacheState.UNCACHED);
		state = state.combine(getValue(SHAPE_KEY) == null ? Cacheable.CacheState.CACHED
				: Cacheable.CacheState.UNCACHED);
		return state;
	}
	
	public void uncacheShapes() {
		// Restores a slot only when its live field is still null, so a path rebuilt meanwhile
		// wins; the dirty flag is put back to its earlier value after each restore.
		long t  = System.currentTimeMillis();
		boolean isDirty = isDirty();
		for (int i = 0; i < 4; i++) {
			String key = getUniqueID() + ".s.c." + i;
				Object val = getTransientValue(key);
			if (val != null) {
				try {
					switch (i) {
					case 0: {
						if (getValue(SHAPE_KEY) == null) {
							GeneralPath gp = PathUtils.uncachePath(val);
							setValue(SHAPE_KEY, gp);
						}
						break;
					}
					case 1: {
						if (cachedShape == null) {
							GeneralPath gp = PathUtils.uncachePath(val);
							cachedShape = gp;
						}
						break;
					}
					case 2: {
						if (cachedStrokeShape == null) {
							GeneralPath gp = PathUtils.uncachePath(val);
							cachedStrokeShape = gp;
						}
						break;
					}
					case 3: {
						if (cachedTransformedStrokeShape == null) {
							GeneralPath gp = PathUtils.uncachePath(val);
							cachedTransformedStrokeShape = gp;
						}
						break;
					}
					}
					setDirty(isDirty);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		t = System.currentTimeMillis() - t;
	}
	public void doUncache() {
		// After restoring, a dirty shape rebuilds its path through createShape, which rewrites the
		// shape key; the returned path itself is discarded.
		uncacheShapes();
		if (getFill() instanceof CachingTexturePaint) {
			( (CachingTexturePaint) getFill()).uncache();
		}
		if (isDirty()) {
			createShape();
		}
		super.doUncache();
	}
	
	public Cacheable.CacheState getCacheState() {		
		// Merges the parent's state, the four shape slots and, for a CachingTexturePaint fill, its
		// cached flag; other fills count as NOT_APPLICABLE.
		Cacheable.CacheState shapesCacheState = getShapesCacheState();
		Cacheable.CacheState fillCacheState = ( getFill() instanceof CachingTexturePaint) ? ( ( ( CachingTexturePaint ) getFill( ) ).isCached( ) ? Cacheable.CacheState.CACHED
				: Cacheable.CacheState.UNCACHED )
				: Cacheable.CacheState.NOT_APPLICABLE;
		return super.getCacheState().combine(shapesCacheState).combine(fillCacheState);
	}
	
    /**
     * Sets the unrotated bounds of this shape by transforming it from its
     * current bounds.
     */
    public void setUntransformedBounds(Rectangle2D bounds) {
        // Maps the bounds from getBoundsWithoutEffects onto bounds through transform(), so the
        // mapping is added on top of the current transform.
        Rectangle2D origBounds = getBoundsWithoutEffects();
        transform(TransformUtils.createAffineTransform(origBounds, bounds));
    }
    
    public boolean isObjectAnimationSupported() {
    	return true;
    }
    
   
    public Set<File> getCachedFilesForClipboard() {
    	// For a CachingTexturePaint stored under the fill key, adds its source and cache files to
    	// the parent's set; a default fill adds nothing.
    	Set<File> files = super.getCachedFilesForClipboard();
    	Object fill = getValue(FILL_KEY);
    	if ( fill instanceof CachingTexturePaint) {
    		CachingTexturePaint cachedFill = (CachingTexturePaint) fill;
    		if (cachedFill != null ) {
    			files.add(cachedFill.getFile());
    			files.add(cachedFill.getCacheFile());
    		}
    	}
    	return files;
    }    
    

	/**
	 * Snapshot of a shape's untransformed geometry, taken in the constructor as segment types with
	 * six coordinates each; iteration just walks ctr from 0 to total, and later edits to the shape
	 * do not affect it.
	 */
	static class VisualShapePathIterator implements PathIterator, Serializable {
		int types[];

		double segments[][];

		int total;

		/**
		 * Current segment; the constructor also uses it as the write index before resetting it to
		 * 0.
		 */
		int ctr = 0;

		public String toString() {
			// One line per segment; QUADTO is never produced, so it has no branch.
			String s = "";
			for (int a = 0; a < total; a++) {
				if (types[a] == SEG_MOVETO) {
					s += "MOVETO " + segments[a][0] + ", " + segments[a][1];
				} else if (types[a] == SEG_LINETO) {
					s += "LINETO " + segments[a][0] + ", " + segments[a][1];
				} else if (types[a] == SEG_CUBICTO) {
					s += "CUBIC " + segments[a][0] + ", " + segments[a][1]
							+ ", " + segments[a][2] + ", " + segments[a][3]
							+ ", " + segments[a][4] + ", " + segments[a][5];
				} else if (types[a] == SEG_CLOSE) {
					s += "CLOSE";
				}
				s += "\n";
			}
			return s;
		}

		public VisualShapePathIterator(VisualShape s) {
			// Emits per path a MOVETO to the first point and one segment per following point, and
			// for a closed path a segment back to the first point plus SEG_CLOSE.
			int pathCount = s.getPathCount();
			int a = 0;
			int b = 0;
			int segCount = 0;
			Point2D p = null;
			for (a = 0; a < pathCount; a++) {
				segCount += s.getPointCount(a);
			}
			// With no points the iterator yields MOVETO (0,0) and CLOSE; with exactly one point, a
			// MOVETO and a LINETO to that point, read from path 0, then CLOSE.
			if (segCount == 0) {
				total = 2;
				types = new int[] { SEG_MOVETO, SEG_CLOSE };
				segments = new double[][] { { 0, 0, 0, 0, 0, 0 },
						{ 0, 0, 0, 0, 0, 0 } };
				return;
			} else if (segCount == 1) {
				total = 3;
				types = new int[] { SEG_MOVETO, SEG_LINETO, SEG_CLOSE };
				p = s.getUntransformedPoint(0, 0, null);
				segments = new double[][] { { p.getX(), p.getY(), 0, 0, 0, 0 },
						{ p.getX(), p.getY(), 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } };
				return;
			}
			// Capacity is one segment per point plus three per path, room for the closing segment
			// and SEG_CLOSE; total later records how many were used. Example: a closed triangle
			// uses 5 of its 6 slots.
			segCount += pathCount * 3;
			types = new int[segCount];
			segments = new double[segCount][];
			for (a = 0; a < segments.length; a++) {
				segments[a] = new double[6];
			}
			ctr = 0;
			for (a = 0; a < s.xpoints.length; a++) {
				for (b = 0; b < s.xpoints[a].length; b++) {
					if (b == 0) {
						types[ctr] = SEG_MOVETO;
						segments[ctr][0] = s.xpoints[a][0];
						segments[ctr][1] = s.ypoints[a][0];
						ctr++;
					} else {
						Joint j1 = s.joints[a][b - 1];
						Joint j2 = s.joints[a][b];
						// The segment is straight when the previous point's outgoing handle and
						// this point's incoming handle are both under .0001 on each axis.
						if (Math.abs(j1.dx2) < .0001 && Math.abs(j1.dy2) < .0001
								&& Math.abs(j2.dx1) < .0001
								&& Math.abs(j2.dy1) < .0001) { // straight line
							types[ctr] = SEG_LINETO;
							segments[ctr][0] = s.xpoints[a][b];
							segments[ctr][1] = s.ypoints[a][b];
							ctr++;
						} else { // we need to include bezier control points
							types[ctr] = SEG_CUBICTO;
							float x1 = s.xpoints[a][b - 1];
							float x2 = s.xpoints[a][b];
							float y1 = s.ypoints[a][b - 1];
							float y2 = s.ypoints[a][b];
	    					// Cubic controls lie one third of a handle away: start plus outgoing/3
	    					// and end minus incoming/3. Example: start (0,0) with outgoing handle
	    					// (30,0) gives a first control of (10,0).
	    					segments[ctr][0] = j1.dx2/3+x1;
	    					segments[ctr][1] = j1.dy2/3+y1;
	    					segments[ctr][2] = x2-j2.dx1/3;
	    					segments[ctr][3] = y2-j2.dy1/3;
	    					segments[ctr][4] = x2;
	    					segments[ctr][5] = y2;
							ctr++;
						}
					}
				}
				if (s.isPathClosed(a)) {
					// The closing segment uses the last point's outgoing handle and the first
					// point's incoming handle, with the same straightness test.
					Joint j1 = s.joints[a][s.joints[a].length - 1];
					Joint j2 = s.joints[a][0];
					if (Math.abs(j1.dx2) < .0001 && Math.abs(j1.dy2) < .0001
							&& Math.abs(j2.dx1) < .0001
							&& Math.abs(j2.dy1) < .0001) { // straight line
						types[ctr] = SEG_LINETO;
						segments[ctr][0] = s.xpoints[a][0];
						segments[ctr][1] = s.ypoints[a][0];
						ctr++;
					} else { // we need to include bezier control points
						types[ctr] = SEG_CUBICTO;
						float x1 = s.xpoints[a][s.xpoints[a].length - 1];
						float x2 = s.xpoints[a][0];
						float y1 = s.ypoints[a][s.xpoints[a].length - 1];
						float y2 = s.ypoints[a][0];
    					segments[ctr][0] = j1.dx2/3+x1;
    					segments[ctr][1] = j1.dy2/3+y1;
    					segments[ctr][2] = x2-j2.dx1/3;
    					segments[ctr][3] = y2-j2.dy1/3;
    					segments[ctr][4] = x2;
    					segments[ctr][5] = y2;
						ctr++;
					}
					types[ctr] = SEG_CLOSE;
					ctr++;
				}
			}
			// Records the segments actually written and rewinds for iteration.
			total = ctr;
			ctr = 0;
		}

		public boolean isDone() {
			if (ctr >= total) {
				return true;
			} else {
				return false;
			}
		}

		public void next() {
			ctr++;
		}

		public int currentSegment(float f[]) {
			// Copies f.length values from the six stored, so f may hold at most 6; unused entries
			// of a MOVETO, LINETO or CLOSE are zero.
			for (int a = 0; a < f.length; a++) {
				f[a] = (float) segments[ctr][a];
			}
			return types[ctr];
		}

		public int currentSegment(double d[]) {
			// Same as the float form; d must not be longer than 6 or arraycopy throws.
			System.arraycopy(segments[ctr], 0, d, 0, d.length);
			return types[ctr];
		}

		public int getWindingRule() {
			// Even-odd winding, so overlapping subpaths alternate between inside and outside.
			return WIND_EVEN_ODD;
		}
	}
}
