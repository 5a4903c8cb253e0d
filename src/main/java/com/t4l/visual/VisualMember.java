/*
 * An abstract drawable member of a visual document that keeps its geometry, clipping, looks,
 * filters and cursor as key/value properties, and computes outlines and bounds from a
 * subclass-supplied untransformed outline. Bounds and outlines go through the transform, then the
 * clipping, then the default Look's bounds elements, and setBounds and
 * transform(RectangularTransform) run the Look step backwards to find the untransformed bounds a
 * subclass should adopt. Painting and caching go to a renderer, chosen per member and shared per
 * renderer class. Static createVisualMember overloads turn files, URLs, strings, images, lists and
 * arrays into members, using and then clearing the shared DRAG_HASHTABLE. Softlinks keep a mutual
 * list of member IDs, written to and read from the "softlinks" property and the object stream.
 */
package com.t4l.visual;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CanTransform;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.geom.Clipper;
import com.t4l.geom.RectangleReader;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileLockedException;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.raster.looks.LookElement;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.raster.looks.LookTransform;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.MediaServer;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.effects.ManagedTextAnimation;
import com.t4l.visual.renderer.GenericVisualMemberRenderer;
import com.t4l.visual.renderer.VisualComponentRenderer;
import com.t4l.visual.renderer.VisualMemberRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.jai.PerspectiveTransform;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.ObjectUtils;

/**
 * Almost all state lives in the property table inherited from VisualComponent under the key
 * constants below; values set with setTransientValue hold runtime-only data such as the renderer
 * instance, shadow path and filter cache.
 */
public abstract class VisualMember extends VisualComponent implements HasTransparency, Exportable {
	public static final String ALPHA_KEY = "alpha";
	public static final String TRANSFORM_KEY = "transform";
	public static final String VISIBLE_KEY = "visible";
	public static final String VISIBLE_FULLSCREEN_KEY = "visible.fullscreen";
	public static final String CLIPPING_SHAPE_VALUE = "clipping shape";
	public static final String LOOK_MOUSE_NULL = "look.default";
	public static final String LOOK_MOUSE_ROLLOVER = "look.rollover";
	public static final String LOOK_MOUSE_PRESSED = "look.pressed";
	public static final String RENDERER_INSTANCE = "renderer.instance";
	public static final String RENDERER_NAME = "renderer";
	/**
	 * Renderer instances keyed by class name, shared across all members, so members that resolve
	 * the same class name reuse one renderer object.
	 */
	private final static Map<String, VisualMemberRenderer<?>> renderers = new Hashtable<String, VisualMemberRenderer<?>>();
	public static final String BORDER_KEY = "border";
	public static final String BORDER_ACTIVE_KEY = "border on";
	public static final String FILTER_KEY = "filter";
	public static final String FILTER_ACTIVE_KEY = "filter active";
	public static final String FILTER_CACHED_IMAGE = "filtercache";
	public static final String CURSOR_KEY = "cursor";
	/**
	 * Transient absolute path of the shadow image, resolved from the "shadow" resource key in
	 * loadKeys and copied across by assignMember.
	 */
	public static final String SHADOW_IMAGE_PATH = "shadow image path";
	public static final String OBJECT_ANIMATION_SEQUENCE = "obj anim seq";

	/**
	 * Animated when a text effect animation is active, or when the subclass supports object
	 * animation and has a stored sequence that is both non-default and enabled;
	 * hasObjectAnimationSequence is checked first so the getter never creates a new sequence here.
	 */
	@Override
	public boolean isAnimated() {
		if (isTextEffectAnimationActive()) {
			return true;
		}
		if (isObjectAnimationSupported() && hasObjectAnimationSequence() && !getObjectAnimationSequence().isDefault() && getObjectAnimationSequence().isEnabled()) {
			return true;
		}
		return false;
	}

	@Override
	public void loadKeys(StaxDocumentReader docReader, DocumentNodeParseContext context) {
		super.loadKeys(docReader, context);
		// The "shadow" property holds a key into the document's resource map, not a path; the
		// resource it names is turned into a path below.
		String shadowKey = (String) getValue("shadow");
		if (shadowKey != null) {
			File file = null;
			String path = null;
			// URL, AuthenticatingURL and File resources become a File and then an absolute path, a
			// String resource is used as the path unchanged, and any other type or a missing key
			// leaves no shadow path set.
			Object resource = context.getResources().get(shadowKey);
			if (resource instanceof URL) {
				file = MiscFile.getFile((URL) resource);
			} else if (resource instanceof AuthenticatingURL) {
				file = MiscFile.getFile((AuthenticatingURL) resource);
			} else if (resource instanceof File) {
				file = (File) resource;
			} else if (resource instanceof String) {
				path = (String) resource;
			}

			if (file != null) {
				path = file.getAbsolutePath();
			}

			if (path != null) {
				setTransientValue(SHADOW_IMAGE_PATH, path);
			}
		}

		// Softlinks arrive as one text value of member IDs; they are parsed into softlinkIDs and
		// the property is then removed so the IDs live only in the transient list until outputXML
		// writes them back.
		if (getValue("softlinks") != null) {
			String softlinkText = (String) getValue("softlinks");
			long[] slinks = XMLUtils.parseLongArray(softlinkText);
			if (slinks.length > 0) {
				for (int i = 0; i < slinks.length; i++) {
					softlinkIDs.add(new Long(slinks[i]));
				}
			}
			setValue("softlinks", null);
		}
		// getLook creates and stores an empty Look for any state without one, so all three looks
		// exist after loading and each reports property changes through propertyListener, which
		// marks this member dirty.
		getLook(MouseState.DEFAULT).addPropertyChangeListener(propertyListener);
		getLook(MouseState.PRESSED).addPropertyChangeListener(propertyListener);
		getLook(MouseState.ROLLOVER).addPropertyChangeListener(propertyListener);
	}

	@Override
	public void loadKeys(XMLTag tag, Map<String, URL> resources) {
		// Same shadow, softlink and look-listener steps as the StAX loader above, but resources
		// come from the given map, so only URL values can match the first branch.
		super.loadKeys(tag, resources);
		String shadowKey = (String) getValue("shadow");
		if (shadowKey != null) {
			File file = null;
			String path = null;
			Object resource = resources.get(shadowKey);
			if (resource instanceof URL) {
				file = MiscFile.getFile((URL) resource);
			} else if (resource instanceof AuthenticatingURL) {
				file = MiscFile.getFile((AuthenticatingURL) resource);
			} else if (resource instanceof File) {
				file = (File) resource;
			} else if (resource instanceof String) {
				path = (String) resource;
			}

			if (file != null) {
				path = file.getAbsolutePath();
			}

			if (path != null) {
				setTransientValue(SHADOW_IMAGE_PATH, path);
			}
		}

		if (getValue("softlinks") != null) {
			String softlinkText = (String) getValue("softlinks");
			long[] slinks = XMLUtils.parseLongArray(softlinkText);
			if (slinks.length > 0) {
				for (int i = 0; i < slinks.length; i++) {
					softlinkIDs.add(new Long(slinks[i]));
				}
			}
			setValue("softlinks", null);
		}
		getLook(MouseState.DEFAULT).addPropertyChangeListener(propertyListener);
		getLook(MouseState.PRESSED).addPropertyChangeListener(propertyListener);
		getLook(MouseState.ROLLOVER).addPropertyChangeListener(propertyListener);
	}

	public abstract void assign(Object o);

	/**
	 * Copies component state from another VisualMember and then this class's extra state; the
	 * argument must be a VisualMember or an IllegalArgumentException is thrown before anything is
	 * copied.
	 */
	public void assignMember(VisualComponent c, boolean cloneChildren) {
		if (!(c instanceof VisualMember)) {
			throw new IllegalArgumentException("The argument should be a VisualMember, instead it was a " + c.getClass().getName());
		}
		assignComponent(c, cloneChildren);
		VisualMember other = (VisualMember) c;
		// The shadow path is transient, so it has to be copied here on its own.
		setTransientValue(SHADOW_IMAGE_PATH, other.getTransientValue(SHADOW_IMAGE_PATH));
		// The clipping is copied into a new GeneralPath so the two members do not share one
		// mutable shape, and it is stored with includeTransform false because it is already in
		// member coordinates.
		Shape oldClipping = ((VisualMember) c).getClipping();
		if (oldClipping != null) {
			setClipping(new GeneralPath(oldClipping), false);
		}
		// Drops the filtered-image cache, since cached images were keyed to the other member's
		// state.
		setTransientValue(CACHE_FILTER_KEY, null);
		setDirty(true);
	}

	@Override
	public boolean isEquivalentTo(Object o, Set<String> keysToIgnore) {
		if (!(o instanceof VisualMember)) {
			return false;
		}
		if (o == this) {
			return true;
		}
		VisualMember m = (VisualMember) o;

		// These getLook calls store an empty Look under any missing look key on both members, so
		// the superclass comparison sees the same set of look keys on each side even when one
		// member never touched its looks.
		getLook(MouseState.DEFAULT);
		getLook(MouseState.PRESSED);
		getLook(MouseState.ROLLOVER);

		m.getLook(MouseState.DEFAULT);
		m.getLook(MouseState.PRESSED);
		m.getLook(MouseState.ROLLOVER);

		return super.isEquivalentTo(m, keysToIgnore);
	}

	/**
	 * Accepts values from 0 to 1 inclusive; an out-of-range value throws before anything is
	 * stored.
	 */
	public void setAlpha(float alpha) {
		if (alpha < 0 || alpha > 1) {
			throw new IllegalArgumentException("The alpha value (" + alpha + ") must be between zero and one.");
		}
		setValue(ALPHA_KEY, new Float(alpha));
	}

	/**
	 * An absent alpha means fully opaque, which is why trimProperties can remove a stored 1.
	 */
	public float getAlpha() {
		Number value = (Number) getValue(ALPHA_KEY);
		if (value == null) {
			return 1.0F;
		}
		return value.floatValue();
	}

	public abstract Shape getUntransformedOutline(boolean includeStroke);

	@Override
	public Shape getOutline(boolean includeStroke) {
		GeneralPath path = new GeneralPath();
		return getOutline(includeStroke, true, true, path);
	}

	/**
	 * Builds the canvas-space outline into dest (a new path when dest is null) and returns dest.
	 * When the default Look is used, the clipping is not cut from the path; it only replaces the
	 * bounds the Look works from, and the Look's element bounds can then turn the outline into a
	 * plain rectangle.
	 */
	public GeneralPath getOutline(boolean includeStroke, boolean applyClipping, boolean applyLooks, GeneralPath dest) {
		if (dest == null) {
			dest = new GeneralPath();
		}
		getUntransformedOutline(includeStroke, dest);
		AffineTransform transform = getTransform();
		dest.transform(transform);

		// Bounds of the transformed but unclipped outline, used both to ask whether the Look is in
		// use and as the source quad for the corner remapping below.
		Rectangle2D bounds = MiscAWT.getBounds(dest, null, null);
		Look look = getLook(MouseState.DEFAULT);

		Shape clipping = (applyClipping ? getClipping() : null);

		// applyLooks false ignores the Look entirely, so clipping is then cut from the path.
		boolean lookUsed = (applyLooks && look.isUsed(bounds));

		// Clipping is cut from the path only when no Look takes over the bounds.
		if (clipping != null && !lookUsed) {
			// A non-null rectangle lets the cheaper rectangle clip be used; otherwise the clipping
			// is copied into an Area, moved into canvas space and intersected with the body.
			Rectangle2D clippingBounds = RectangleReader.convert(clipping, transform);
			if (clippingBounds != null) {
				Shape clippedBody = Clipper.clipToRect(dest, clippingBounds);
				dest.reset();
				dest.append(clippedBody, false);
			} else {
				Area clippingArea = new Area(clipping);
				clippingArea.transform(transform);
				Area body = new Area(dest);
				body.intersect(clippingArea);
				dest.reset();
				dest.append(body, false);
			}
		}
		// With a Look in use the result depends on the bounds the Look is given, not on the exact
		// path.
		if (lookUsed) {
			// The Look is cloned so the stored Look is not changed. A perspective map is built
			// from the unclipped bounds' corners to the Look's current corners, and the clipped
			// bounds' corners are sent through it, so the corners keep the same distortion while
			// covering only the clipped region.
			if (clipping != null && look.getTransform().hasCorners()) {
				look = (Look) look.clone();
				Point2D oldTL = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
				Point2D oldTR = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
				Point2D oldBL = new Point2D.Double(bounds.getMinX(), bounds.getMaxY());
				Point2D oldBR = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
				Point2D newTL = look.getTransform().getTopLeft();
				Point2D newTR = look.getTransform().getTopRight();
				Point2D newBL = look.getTransform().getBottomLeft();
				Point2D newBR = look.getTransform().getBottomRight();
				// getQuadToQuad takes the four source corners and then the four target corners,
				// each pair given in the same top-left, top-right, bottom-left, bottom-right
				// order.
				PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(oldTL.getX(), oldTL.getY(), oldTR.getX(), oldTR.getY(), oldBL.getX(), oldBL.getY(), oldBR.getX(), oldBR.getY(),
						newTL.getX(), newTL.getY(), newTR.getX(), newTR.getY(), newBL.getX(), newBL.getY(), newBR.getX(), newBR.getY());
				Rectangle2D clippedBounds = MiscAWT.getBounds(clipping, transform, null);
				look.getTransform().setCorners(pt.transform(new Point2D.Double(clippedBounds.getX(), clippedBounds.getY()), null),
						pt.transform(new Point2D.Double(clippedBounds.getMaxX(), clippedBounds.getY()), null),
						pt.transform(new Point2D.Double(clippedBounds.getX(), clippedBounds.getMaxY()), null),
						pt.transform(new Point2D.Double(clippedBounds.getMaxX(), clippedBounds.getMaxY()), null));
				bounds = clippedBounds;
			} else if (clipping != null) {
				Rectangle2D clippedBounds = MiscAWT.getBounds(clipping, transform, null);
				bounds = clippedBounds;
			}

			// Each non-effect Look element grows or moves the image bounds in turn; effect
			// elements are skipped, so the outline does not include them.
			LookRenderingInfo info = new LookRenderingInfo(bounds);
			LookElement[] elements = look.getElements();
			for (int i = 0; i < elements.length; i++) {
				if (!(elements[i] instanceof LookEffect)) {
					elements[i].applyBounds(info);
				}
			}
			// When the Look changed the bounds, the outline becomes that rectangle; otherwise the
			// clipped or unclipped path is kept.
			if (!info.getImageBounds().equals(bounds)) {
				dest.reset();
				Rectangle2D imageBounds = info.getImageBounds();
				dest.append(imageBounds, false);
			}
		}
		return dest;
	}

	public abstract GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest);

	/**
	 * A URL value is downloaded, parsed as a shape and written back in its place, so the download
	 * happens only on the first call; if download or parsing fails, null is written back and the
	 * clipping is gone.
	 */
	public Shape getClipping() {
		Object obj = getValue(CLIPPING_SHAPE_VALUE);
		Shape s = null;
		if (obj instanceof URL) {
			try {
				String s2 = new String(MiscIO.download(new AuthenticatingURL((URL) obj), null));
				s = MiscAWT.inputShape(s2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setValue("clipping shape", s);
		} else {
			s = (Shape) obj;
		}
		return s;
	}

	public final void setClipping(Shape s) {
		setClipping(s, true);
	}

	/**
	 * With includeTransform true, s is taken to be in canvas coordinates and brought into member
	 * space with the inverse transform; for example with a translate of (100, 0), a clip at x =
	 * 110 is stored at x = 10. The stored clipping is later mapped forward again by getOutline and
	 * getBounds.
	 */
	public void setClipping(Shape s, boolean includeTransform) {
		if (s != null && includeTransform) {
			AffineTransform t = getTransform();
			try {
				t = t.createInverse();
				s = t.createTransformedShape(s);
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		setValue("clipping shape", s);
		setDirty(true);
	}

	/**
	 * Returns a copy, or a new identity transform when none is stored, so callers may change the
	 * result without touching the member.
	 */
	public AffineTransform getTransform() {
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		if (t == null) {
			return new AffineTransform();
		}
		return new AffineTransform(t);
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	@Override
	public final Rectangle2D getBounds() {
		return getBounds(true);
	}

	/**
	 * Leaves out both look effects and the stroke.
	 */
	public final Rectangle2D getBoundsWithoutEffectsOrStroke() {
		return getBounds(false, false);
	}

	/**
	 * Returns the transformed bounds of this member, including the stroke but
	 * excluding look effects.
	 */
	public final Rectangle2D getBoundsWithoutEffects() {
		return getBounds(false);
	}

	/**
	 * Returns the bounds of the given component without look effects if it is
	 * a VisualMember, otherwise its regular bounds.
	 */
	public static Rectangle2D getBoundsWithoutEffects(VisualComponent c) {
		if (c instanceof VisualMember) {
			return ((VisualMember) c).getBoundsWithoutEffects();
		}
		return c.getBounds();
	}

	private final Rectangle2D getBounds(boolean includeEffects) {
		return getBounds(includeEffects, true);
	}

	/**
	 * Clipping follows the same rectangle-or-Area rule as getOutline. The clipping is copied into
	 * a new Area before it is transformed, so the stored clipping is not changed.
	 */
	private final Rectangle2D getBounds(boolean includeEffects, boolean includeStroke) {
		// Subclasses are relied on to return a new path when dest is null, since the result is
		// transformed in place.
		GeneralPath shape = getUntransformedOutline(includeStroke, null);
		AffineTransform transform = getTransform();
		shape.transform(transform);
		Shape abstractShape = shape;
		Shape clipping = getClipping();
		if (clipping != null) {
			Rectangle2D clippingRect = RectangleReader.convert(clipping, transform);
			if (clippingRect != null) {
				abstractShape = Clipper.clipToRect(shape, clippingRect);
			} else {
				Area clippingArea = new Area(clipping);
				clippingArea.transform(transform);
				Area shapeArea = new Area(shape);
				shapeArea.intersect(clippingArea);
				abstractShape = shapeArea;
			}
		}
		final Rectangle2D bounds;
		// An outline that bounds nothing (for example a single moveTo) makes the bounds call
		// throw. If the unclipped path starts with a moveTo, a zero-sized rectangle at that point
		// is returned and the Look adjustment is skipped; any other case rethrows.
		try {
			bounds = MiscAWT.getBounds(abstractShape, null, null);
		} catch (EmptyShapeException e) {
			PathIterator pathIterator = shape.getPathIterator(null);
			float[] coords = new float[6];
			int segmentType = pathIterator.currentSegment(coords);
			if (segmentType == (PathIterator.SEG_MOVETO)) {
				return new Rectangle2D.Float(coords[0], coords[1], 0f, 0f);
			} else {
				throw e;
			}
		}
		return getBoundsWithLook(bounds, includeEffects);
	}

	/**
	 * This method is used by getBounds to account for the effect of Looks in
	 * the resulting bounds of a VisualMember.
	 * 
	 * @param normalBounds
	 *            The bounds of the member as tentatively calculated, before
	 *            calculating the effect of the main Look, or any child
	 *            VisualMember Looks.
	 * @return A Rectangle2D which is the true bounds of the VisualMember.
	 */
	protected Rectangle2D getBoundsWithLook(Rectangle2D normalBounds, boolean includeEffects) {

		Look defaultLook = getLook(MouseState.DEFAULT);
		// Trivial bounds skip the Look check entirely and fall to the child check below.
		if (!LookRenderingInfo.isTrivial(normalBounds)) {
			LookRenderingInfo info = new LookRenderingInfo(normalBounds);
			if (defaultLook.isUsed(info)) {
				LookElement[] elements = defaultLook.getElements();
				for (int i = 0; i < elements.length; i++) {
					if (!(elements[i] instanceof LookEffect) || includeEffects) {
						elements[i].applyBounds(info);
					}
				}
				return info.getImageBounds();
			}
		}
		// Not rendered with our own look; children with looks may still
		// change the size of the bounds
		if (childrenHaveInUseLooks(normalBounds)) {
			// The copy keeps normalBounds unchanged for the caller.
			Rectangle2D bounds = (Rectangle2D) normalBounds.clone();
			Rectangle2D childBounds = getChildrenBounds(false);
			// Images keep their own size
			boolean isImage = (this instanceof VisualImage);
			if (childBounds != null && !isImage) {
				childBounds = getTransform().createTransformedShape(childBounds).getBounds2D();

				bounds.setRect(bounds.getX(), bounds.getY(), childBounds.getWidth(), childBounds.getHeight());
			}
			return bounds;
		}
		// If neither of the above conditions are satisfied, the bounds should
		// just be normalBounds.
		else {
			return normalBounds;
		}
	}

	/**
	 * @return whether any of the child VisualMembers of this member have
	 *         rendering looks
	 */
	private boolean childrenHaveInUseLooks(Rectangle2D bounds) {
		// Each child is cast to VisualMember, so all children must be members. The test uses this
		// member's bounds, not each child's, for every child.
		for (DocumentNode c : getChildArray()) {
			VisualMember child = (VisualMember) c;
			Look look = child.getLook(MouseState.DEFAULT);
			// Trivial bounds mean no child look can count as in use.
			if (!LookRenderingInfo.isTrivial(bounds)) {
				LookRenderingInfo info = new LookRenderingInfo(bounds);
				if (look.isUsed(info)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Bounds of the outline with stroke, before the transform, clipping or looks.
	 */
	public Rectangle2D getUntransformedBounds() {
		GeneralPath p = getUntransformedOutline(true, null);
		return MiscAWT.getBounds(p, null, null);
	}

	/** Returns the height of this object in pixels, rounded. */
	public int getHeight() {
		// Adding 0.5 before the int cast rounds to nearest for positive sizes: 10.5 gives 11 and
		// 10.4 gives 10.
		return (int) (getBounds().getHeight() + 0.5);
	}

	/** Returns the width of this object in pixels, rounded. */
	public int getWidth() {
		return (int) (getBounds().getWidth() + 0.5);
	}

	@Override
	public Cacheable.CacheState getCacheState() {
		// Combines the component's own cache state with the renderer's state for this member.
		Cacheable.CacheState rendererState = getRenderer().getCacheState(this);
		return super.getCacheState().combine(rendererState);
	}

	@Override
	protected void doCache() {
		// The lock is static, so caching is serialized across all members.
		synchronized (cachingLock) {
			Hashtable<CachedImageKey, Object> cachedTable = (Hashtable) getTransientValue(CACHE_FILTER_KEY);
			if (cachedTable != null) {
				Enumeration<CachedImageKey> e = cachedTable.keys();
				while (e.hasMoreElements()) {
					CachedImageKey key = e.nextElement();
					Object value = cachedTable.get(key);
					if (value instanceof BufferedImage) {
						BufferedImage bi = (BufferedImage) value;
						try {
							// The cache ID is the unique ID, then "000", then the key's sequence
							// number, read as a long; for unique ID 42 and key_id 7 this is
							// "420007". Any failure, such as a value too long for a long, leaves
							// that entry unchanged.
							long id = Long.decode(getUniqueID() + "000" + key.key_id);
							cachedTable.put(key, MiscAWT.cache(id, bi));
							// The table now holds what MiscAWT.cache returned, so the in-memory
							// image's resources are released.
							bi.flush();
						} catch (Exception ex) {
						}
					}
				}
				setTransientValue(CACHE_FILTER_KEY, cachedTable);
			}
			// The whole-member cached image is returned to ImageUtilities and dropped so it is
			// rebuilt later.
			if (cachedImage != null) {
				cachedImage.flush();
				ImageUtilities.checkinImage(cachedImage);
				cachedImage = null;
			}
		}
		// The renderer caches after the filter table and image are released, and the superclass
		// runs last.
		getRenderer().cache(this);
		super.doCache();
	}

	protected boolean isInPlaybackMode() {
		// False when the member is not on a canvas.
		return getCanvas() != null && getCanvas().vcpPlaybackMode();
	}

	public void setVisible(boolean b) {
		// Stored explicitly even for true, although an absent value also means visible;
		// trimProperties removes a true value.
		setValue(VISIBLE_KEY, new Boolean(b));
	}

	/**
	 * Sets whether or not the object should be shown in full screen mode. The
	 * object must still be visible (see setVisible( ) ), but may be hidden in
	 * full screen mode.
	 */
	public void setVisibleInFullScreen(boolean b) {
		setValue(VISIBLE_FULLSCREEN_KEY, new Boolean(b));
	}

	/**
	 * Returns whether the member will be displayed if its canvas goes into full
	 * screen mode.
	 */
	public boolean isVisibleInFullScreen() {
		Boolean b = (Boolean) getValue(VISIBLE_FULLSCREEN_KEY);
		if (b == null) {
			return true;
		}
		return b.booleanValue();
	}

	public void setBounds(Rectangle2D rect) {
		// When the default Look has corners, the bounds become the corner bounds of each Look that
		// has corners, set on clones stored through setLook so listeners move to the new objects;
		// the member's own geometry is left alone and the method returns early.
		Look mainLook = getLook(MouseState.DEFAULT);
		if (mainLook.getTransform().hasCorners()) {
			// All three states are visited; a state without corners is still replaced by a clone
			// of itself.
			for (MouseState m : MouseState.values()) {
				Look look = (Look) getLook(m).clone();
				LookTransform transform = look.getTransform();
				if (transform.hasCorners()) {
					transform.setCornerBounds(rect);
				}
				setLook(m, look);
			}
			return;
		}
		// The Look elements are inverted from last to first, the reverse of the order getBounds
		// applies them, so the result is the untransformed bounds whose Look-adjusted bounds equal
		// rect.
		LookRenderingInfo info = new LookRenderingInfo(rect);
		LookElement[] elements = mainLook.getElements();
		for (int i = elements.length - 1; i >= 0; i--) {
			if (!(elements[i] instanceof LookEffect)) {
				elements[i].applyInverseBounds(info);
			}
		}
		Rectangle2D inverseRect = info.getImageBounds();
		// A null inverse means the Look could not be inverted for rect.
		if (inverseRect == null) {
			throw new IllegalArgumentException();
		}

		// On failure the requested rectangle, its inverse and the Look are printed to standard
		// error before the exception goes on unchanged.
		try {
			setUntransformedBounds(inverseRect);
		} catch (RuntimeException e) {
			System.err.println("setBounds: rect = " + rect);
			System.err.println("setBounds: inverseRect = " + inverseRect);
			System.err.println("setBounds: mainLook = " + mainLook);
			throw e;
		}
	}

	public boolean isVisible() {
		Boolean b = (Boolean) getValue(VISIBLE_KEY);
		if (b == null) {
			return true;
		}
		return b.booleanValue();
	}

	@Override
	public final void paint(float tick, Graphics g, boolean topleft) {
		paint(tick, g, topleft, true, false);
	}

	public void resizeToScrollingPane(Rectangle2D viewportBounds) {
	}

	@Override
	public final void paint(float frame, Graphics g, boolean topleft, boolean includeChildren) {
		paint(frame, g, topleft, includeChildren, false);
	}

	public final void paint(Graphics g, boolean topleft, boolean includeChildren, boolean previewMode) {
		paint(0f, g, topleft, includeChildren, previewMode);
	}

	public String getDefaultRendererName() {
		return GenericVisualMemberRenderer.class.getName();
	}

	public VisualMemberRenderer getRenderer() {
		// Lookup order: the transient instance; otherwise a stored renderer name; otherwise a
		// per-class preference, falling back to getDefaultRendererName. The name is then resolved
		// through the shared map or by reflection, and setRenderer caches the instance on this
		// member.
		VisualMemberRenderer<?> renderer = (VisualMemberRenderer) getTransientValue(RENDERER_INSTANCE);
		if (renderer != null) {
			return renderer;
		}
		String className = (String) getValue(RENDERER_NAME);
		if (className == null) {
			String defaultClassName = getDefaultRendererName();
			// With roaming preferences present the key is the simple class name plus ".renderer",
			// so a class named VisualImage reads "VisualImage.renderer".
			if (PreferenceManager.roaming == null) {
				className = defaultClassName;
			} else {
				String s = getClass().getName();
				s = s.substring(s.lastIndexOf('.') + 1);
				className = PreferenceManager.roaming.getString(s + ".renderer", defaultClassName);
			}
		}

		// A renderer already made for this class name is reused, so members share one instance.
		renderer = renderers.get(className);

		if (renderer != null) {
			setRenderer(renderer);
		} else {
			renderer = getRenderer(className);
			setRenderer(renderer);
		}

		return renderer;
	}

	/**
	 * Creates the renderer with its no-argument constructor and adds it to the shared map; each
	 * reflection failure is rethrown as an unchecked TechnicalException with the original as its
	 * cause.
	 */
	protected VisualMemberRenderer getRenderer(String className) {
		try {
			Class c = Class.forName(className);
			VisualMemberRenderer<?> renderer = (VisualMemberRenderer) c.newInstance();
			renderers.put(className, renderer);
			return renderer;
		} catch (ClassNotFoundException e) {
			RuntimeException wrapped = new TechnicalException();
			wrapped.initCause(e);
			throw wrapped;
		} catch (InstantiationException e) {
			RuntimeException wrapped = new TechnicalException();
			wrapped.initCause(e);
			throw wrapped;
		} catch (IllegalAccessException e) {
			RuntimeException wrapped = new TechnicalException();
			wrapped.initCause(e);
			throw wrapped;
		}
	}

	/**
	 * The instance is kept as a transient value. The name is stored only when it differs from the
	 * default, so members using the default renderer carry no renderer property.
	 */
	public void setRenderer(VisualMemberRenderer<?> renderer) {
		setTransientValue(RENDERER_INSTANCE, renderer);
		String rendererName = renderer.getClass().getName();
		if (getDefaultRendererName().equals(rendererName)) {
			rendererName = null;
		}
		setValue(RENDERER_NAME, rendererName);
	}

	@SuppressWarnings("unchecked")
	public void paint(float tick, Graphics g, boolean topleft, boolean includeChildren, boolean previewMode) {
		// Every paint overload ends here; the tick, child, preview and top-left flags go to the
		// renderer as an options map rather than as arguments.
		VisualMemberRenderer renderer = getRenderer();
		Map<VisualComponentRenderer.RenderOption, Object> options = new Hashtable<VisualComponentRenderer.RenderOption, Object>();
		options.put(VisualComponentRenderer.TICK_OPTION, new Float(tick));
		options.put(VisualComponentRenderer.INCLUDE_CHILDREN_OPTION, new Boolean(includeChildren));
		options.put(VisualComponentRenderer.PREVIEW_MODE_OPTION, new Boolean(previewMode));
		options.put(VisualMemberRenderer.TOPLEFT_OPTION, new Boolean(topleft));
		renderer.paint((Graphics2D) g, this, options);
	}

	public abstract void paintMember(float tick, Graphics2D g);

	public final void paintMember(Graphics2D g) {
		paintMember(0f, g);
	}

	/**
	 * Rotation in degrees, taken from the current transform.
	 */
	public float getRotation() {
		AffineTransform transform = getTransform();
		return (float) Math.toDegrees(AffineTransformUtils.getRotationAngle(transform));
	}

	/**
	 * Clamps newBounds to the canvas rectangle from (0, 0) to its width and height, changes it in
	 * place and returns it, so the member must be on a canvas. For example (-10, 5, 100, 50) on an
	 * 80 by 40 canvas becomes (0, 5, 80, 35).
	 */
	public Rectangle2D getScalingTransform(Rectangle2D oldBounds, Rectangle2D newBounds) {
		getBounds();

		double x1 = newBounds.getX();
		double y1 = newBounds.getY();
		double x2 = newBounds.getX() + newBounds.getWidth();
		double y2 = newBounds.getY() + newBounds.getHeight();
		double w = getCanvas().getWidth();
		double h = getCanvas().getHeight();

		if (x1 < 0) {
			x1 = 0;
		}
		if (y1 < 0) {
			y1 = 0;
		}
		if (x2 > w) {
			x2 = w;
		}
		if (y2 > h) {
			y2 = h;
		}
		newBounds.setFrame(x1, y1, x2 - x1, y2 - y1);
		return newBounds;
	}

	/**
	 * Moves this object by the specified amount. The transform components will
	 * change, but the stroke and fill should not be affected.
	 */
	public void translate(double dx, double dy) {
		// dx and dy are in canvas coordinates. They are mapped through the linear part of the
		// inverse transform so fill, stroke, clipping and subclass geometry move in member space;
		// with a transform that scales by 2, a move of 10 becomes 5 in member space and shows as
		// 10 on the canvas.
		if (dx == 0 && dy == 0) {
			return;
		}
		double[] d = new double[6];
		AffineTransform transform;
		try {
			// setValue refuses transforms with a zero determinant, so the inverse normally exists.
			transform = getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getLocalizedMessage());
		}
		transform.getMatrix(d);
		double x = dx;
		double y = dy;
		// getMatrix gives m00, m10, m01, m11, m02, m12, so these lines apply the inverse's 2x2
		// part and leave out its translation, as a displacement needs.
		dx = x * d[0] + y * d[2];
		dy = x * d[1] + y * d[3];

		// The paints and clipping move before the subclass moves its own geometry in
		// translateMember.
		translateFill(dx, dy);
		translateStroke(dx, dy);
		translateClipping(dx, dy);
		translateMember(dx, dy);

		// A moved member makes the canvas's thumbnails out of date.
		VisualCanvas vc = getCanvas();
		if (vc != null) {
			vc.clearThumbnails();
		}
	}

	/**
	 * Moves the clipping shape by the specified amount. This should only be
	 * called by translate( ).
	 */
	protected void translateClipping(double dx, double dy) {
		// The clipping is already in member space, so it is moved by the member-space delta and
		// stored without going through the transform again.
		Shape shape = getClipping();
		if (shape != null) {
			shape = MiscAWT.translate(shape, dx, dy);
			setClipping(shape, false);
		}
	}

	/**
	 * Applies t to the stored clipping in member space and stores the result without the transform
	 * step.
	 */
	protected void transformClipping(AffineTransform t) {
		Shape shape = getClipping();
		shape = t.createTransformedShape(shape);
		setClipping(shape, false);
	}

	@Override
	public boolean canAcceptChild(DocumentNode n) {
		return true;
	}

	public boolean contains(Point2D p) {
		return contains(p, false);
	}

	public boolean contains(Point2D p, boolean ignoreVisibility) {
		// A hidden member contains no point unless ignoreVisibility is true.
		if (!ignoreVisibility && !isVisible()) {
			return false;
		}
		return super.contains(p);
	}

	@Override
	public boolean intersects(Rectangle2D r) {
		// Tests against the full outline with stroke, clipping and looks, so a Look that enlarges
		// the bounds enlarges the hit area too.
		return getOutline(true).intersects(r);
	}

	/** Moves the stroke by the specified amount. */
	protected void translateStroke(double dx, double dy) {
		// Only members that implement HasStroke have a stroke paint to move.
		if (this instanceof HasStroke) {
			final HasStroke s = (HasStroke) this;
			Paint oldStrokePaint = s.getStrokePaint();
			Paint newStrokePaint = MiscAWT.translate(oldStrokePaint, dx, dy);
			// setStrokePaint is called only when MiscAWT.translate returned a different object.
			if (newStrokePaint != oldStrokePaint) {
				s.setStrokePaint(newStrokePaint);
			}
		}
	}

	public static boolean accepts(DataFlavor[] flavors) {
		return true;
	}

	public boolean scalesProportionally() {
		return true;
	}

	public static final VisualMember[] createVisualMember(File file, TaskDescription taskDescription) throws Exception {
		return createVisualMember(file, taskDescription, null);
	}

	public static VisualMember[] createVisualMember(File file, TaskDescription taskDescription, ApplicationFrame f) throws Exception {
		// Without a TaskDescription, a frame may open a progress dialog, so the call is refused on
		// the Swing event thread in that case.
		if (taskDescription == null && f != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}

		// The cast to int gives the progress maximum; the file length is also compared with the
		// 300 KB threshold.
		int length = (int) file.length();

		TaskDescription tempTD = null;
		// 300k
		if (f != null && taskDescription == null && length > 300 * 1024) {
			// A temporary progress task is made only for large files when the caller gave none,
			// and the finally block finishes it.
			tempTD = f.createTaskDescription(Strings.Get("importingFilesMessage1"), Strings.Get("importingFilesTitle"));
			tempTD.setMaximum(length);
			tempTD.setIndeterminate(false);
			tempTD.setNote(Strings.Get("importingFilesMessage2", ""));
			tempTD.setProgress(0);
			tempTD.setIndeterminate(true);
			taskDescription = tempTD;
		}

		VisualMember[] ret = null;

		Exception observedException = null;
		try {
			// The file type from MiscIO decides the branch below, with the animation check running
			// first when animations are on.
			String type = MiscIO.getFileType(file, true);
			// When animations are supported, animated files are checked before
			// still images
			if (!SUPPORT_ANIMATIONS || !VisualAnimationMember.supportsFile(file)) {
				// Image files become one VisualImage; a failure here is only logged, leaving the
				// result null and leading to the unsupported-file error below.
				if (ImageUtilities.supportsReadingFileType(type)) {
					try {
						ret = new VisualMember[] { new VisualImage(file, taskDescription) };
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				} else if (VisualAnimationMember.supportsFile(file)) {
					Repaintable r = null;
					if (f != null) {
						r = f.getRepaintableDelegate();
					}
					VisualMember m = VisualAnimationMember.createMember(file, r, taskDescription, false);
					if (m != null) {
						ret = new VisualMember[] { m };
					}

				} else if (type.equals("rtf")) {
					// RTF is read into a styled document; a read error keeps whatever text was
					// parsed before it.
					DefaultStyledDocument doc = new DefaultStyledDocument();

					FileInputStream in = new FileInputStream(file);
					try {
						MiscAWT.getRTFEditorKit().read(in, doc, 0);
					} catch (IOException e) {
						// keep whatever was read
					} finally {
						in.close();
					}

					ret = new VisualMember[] { new VisualTextBox(doc) };
				} else if (SUPPORT_ANIMATIONS && type.equals("swf")) {
					// Returns at once, so the naming, source and library steps below do not run
					// for this type; the finally block still finishes the temporary task.
					return new VisualMember[] { new VisualSWFMember(file) };
				} else if (type.equals("txt") || type.equals("text")) {
					ret = new VisualMember[] { new VisualTextBox(MiscIO.readFile(file).toString(), false) };
				} else if (type.equals("zip") || type.equals("jar")) {
					// Archive types are refused outright, which skips the XML archive reader in
					// the last branch.
					throw new UnsupportedFileException("Sorry, can't read file: " + file.getName(), file.getName());
				} else {
					try {
						long time = System.currentTimeMillis();
						// Any other type is read as a zipped XML document, with entries named
						// "preview" passed to the reader as an extra argument.
						XMLZipSaxReader r = new XMLZipSaxReader(file, null, true, new String[] { "preview" }, taskDescription);
						r.read();
						DocumentNode[] c = createVisualComponent(r.getDocumentReader(), new DocumentNodeParseContext(file.toURI().toString(), r.getResourceMap()), false, true,
								taskDescription);
						for (int i = 0; i < c.length; i++) {
							String creator = (String) c[i].getValue("creator");
							Number internalVersion = (Number) c[i].getValue("internal_version");
							String savePath = (String) c[i].getValue("save_path");
							String suffix = savePath == null ? null : MiscIO.getSuffix(savePath, true);
							boolean missingTextInsets = internalVersion == null ? true : internalVersion.floatValue() < 0.15f;
							// Older documents, those without internal_version or with one below
							// 0.15, whose creator or save_path suffix matches these values have
							// every text box's insets set to zero.
							if (missingTextInsets && ("WebBlender".equals(creator) || "button".equals(suffix))) {
								stripTextInsets(c[i]);
							}
						}
						time = System.currentTimeMillis() - time;
						// Loads that take over two minutes are reported on standard output in
						// minutes.
						if (time > 2 * 60 * 1000) {
							double t = time / 60000.0;
							System.out.println("Loading a file took " + t + " min (" + file.getAbsolutePath() + ")");
						}
						VisualMember[] m = new VisualMember[c.length];
						for (int i = 0; i < c.length; i++) {
							// Loaded groups are marked as clip art, and also as buttons when the
							// file passes the button file filter.
							if (c[i] instanceof VisualGroup) {
								if (Tech4Learning.getButtonFileFilter().accept(file.getParentFile(), file.getName())) {
									c[i].setValue("button", Boolean.TRUE);
								}

								((VisualGroup) c[i]).setClipArt(true);
							}
							// A loaded canvas is cached and then turned into a single member
							// standing in for the whole canvas.
							if (c[i] instanceof VisualCanvas) {
								((VisualCanvas) c[i]).cache();

								m[i] = ((VisualCanvas) c[i]).convertToVisualMember(true);
							} else if (c[i] instanceof VisualMember) {
								m[i] = (VisualMember) c[i];
							} else {
								throw new RuntimeException("I saw a \"" + c[i].getClass().getName() + " and I was expecting a visual member...");
							}
						}
						// Null results are counted and left out: for [a, null, b] the count is 2
						// and ret becomes [a, b]; if all are null ret stays null and the file is
						// reported as unsupported.
						int nc = 0;
						for (int i = 0; i < m.length; i++) {
							if (m[i] != null) {
								nc++;
							}
						}
						if (nc > 0) {
							ret = new VisualMember[nc];
							nc = 0;
							for (int i = 0; i < m.length; i++) {
								if (m[i] != null) {
									ret[nc++] = m[i];
								}
							}
						}
					} catch (Exception e) {
						observedException = e;
					}
				}
			} else {
				Repaintable r = null;
				if (f != null) {
					r = f.getRepaintableDelegate();
				}
				VisualMember m = VisualAnimationMember.createMember(file, r, taskDescription, false);
				if (m != null) {
					ret = new VisualMember[] { m };
				}
			}
		} catch (UserCancelledException e) {
			// Cancellation is rethrown at once; other exceptions caught in the branches above are
			// logged or kept in observedException instead.
			throw e;
		} finally {
			// Runs on every exit, including the early return for the swf type.
			if (tempTD != null) {
				tempTD.finish();
			}
		}

		// checkCancellation is called after loading, even when loading succeeded, so a cancel
		// during the load still ends the call here.
		if (taskDescription != null) {
			taskDescription.checkCancellation();
		}

		// Each member gets the localized file name when it differs from the plain file name, the
		// file as its transient source, the drag name if one was set, and the library flag; the
		// drag table is then cleared.
		if (ret != null && ret.length > 0) {
			String localizedName = MiscIO.getLocalizedFilename(file);
			if (localizedName.equals(file.getName())) {
				localizedName = null;
			}
			// DRAG_HASHTABLE holds values left by a drag, and the drag name overrides the
			// localized name.
			String dname = DRAG_HASHTABLE.get("name");
			String library = DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			for (int i = 0; i < ret.length; i++) {
				if (localizedName != null) {
					ret[i].setName(localizedName);
				}
				ret[i].setTransientValue("source", file);
				if (dname != null) {
					ret[i].setName(dname);
				}
				if (library != null) {
					ret[i].setValue(LIBRARY_MEMBER, "true");
				}
			}
			DRAG_HASHTABLE.clear();
		} else {
			// A locked file is rethrown so the caller can report it; other saved exceptions are
			// logged, and the failure becomes an UnsupportedFileException after the file's details
			// are printed.
			if (observedException instanceof FileLockedException) {
				throw observedException;
			} else if (observedException != null) {
				ErrorManager.println(observedException);
			}
			System.err.println("file: " + file.getAbsolutePath());
			System.err.println("canRead(): " + file.canRead());
			System.err.println(MiscIO.getFileType(file, true));
			throw new UnsupportedFileException("Unable to read file: \"" + file + "\"", file.getName());
		}

		return ret;
	}

	public static VisualMember[] createVisualMember(AuthenticatingURL url, TaskDescription taskDescription) throws Exception {
		return createVisualMember(url, taskDescription, null);
	}

	/**
	 * Same flow as the File version for a URL: choose a name, find the type, build members, then
	 * tag them with source, name and library flag.
	 */
	public static VisualMember[] createVisualMember(AuthenticatingURL url, String name, TaskDescription taskDescription, ApplicationFrame f) throws Exception {
		if (taskDescription == null && f != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
		// Name order: the name argument, then the drag name, then the URL's file part, swapped for
		// the media server's name when the URL belongs to it and a name is found.
		String dragname = DRAG_HASHTABLE.get("name");
		if (name == null) {
			name = dragname;
			if (name == null) {
				name = url.getFile();
				if (MediaServer.isMediaServerResource(url)) {
					String mname = MediaServer.getName(name);
					if (mname != null) {
						name = mname;
					}
				}
				if (MediaServer.isMediaServerResource(url)) {
					String mname = MediaServer.getName(name);
					if (mname != null) {
						name = mname;
					}
				}
			}
		}

		if (taskDescription != null) {
			taskDescription.setNote(Strings.Get("IO.DownloadingFileMessageColon", name));
		}

		VisualMember[] ret = null;

		// The type comes from the URL, and the branches test animation (when animations are on),
		// image, animation again, RTF, text, archive, and otherwise a zipped XML document.
		String type = MiscIO.getFileType(url, true);

		if (SUPPORT_ANIMATIONS && VisualAnimationMember.supportsReadingFileType(type)) {
			Repaintable r = null;
			if (f != null) {
				r = f.getRepaintableDelegate();
			}
			VisualMember m = VisualAnimationMember.createMember(url, r, taskDescription, false);
			if (m != null) {
				ret = new VisualMember[] { m };
			}
		} else if (ImageUtilities.supportsReadingFileType(type)) {
			// The member is named after the last path part without its suffix, and the image is
			// downloaded to a local file before the VisualImage is built from it.
			String s = url.toString();
			String fileName = s.substring(s.lastIndexOf("/") + 1);
			fileName = MiscIO.getFileNameWithoutSuffix(fileName);

			File file = MiscIO.downloadURL(url, null, taskDescription);
			if (taskDescription != null) {
				taskDescription.checkCancellation();
			}
			// The final loop sets the resolved name whenever it is not null, so it replaces this
			// file name when one was found.
			VisualMember m = new VisualImage(file, null);
			m.setName(fileName);
			ret = new VisualMember[] { m };
		} else if (VisualAnimationMember.supportsReadingFileType(type)) {
			Repaintable r = null;
			if (f != null) {
				r = f.getRepaintableDelegate();
			}
			VisualMember m = VisualAnimationMember.createMember(url, r, taskDescription, false);
			if (m != null) {
				ret = new VisualMember[] { m };
			}
		} else if (type.equals("rtf")) {
			DefaultStyledDocument doc = new DefaultStyledDocument();

			InputStream in = url.openStream();
			try {
				MiscAWT.getRTFEditorKit().read(in, doc, 0);
			} catch (IOException e) {
				// keep whatever was read
			} finally {
				in.close();
			}

			ret = new VisualMember[] { new VisualTextBox(doc) };
		} else if (type.equals("txt") || type.equals("text")) {
			ret = new VisualMember[] { new VisualTextBox(MiscIO.readFile(url).toString(), false) };
		} else if (type.equals("zip") || type.equals("jar")) {
			throw new UnsupportedFileException("Sorry, can't read file: " + url.toString(), url.getFile());
		} else {
			try {
				XMLZipSaxReader r = new XMLZipSaxReader(url, -1L, null, new String[] { "preview" }, taskDescription);
				r.read();

				DocumentNode[] c = createVisualComponent(r.getDocumentReader(), new DocumentNodeParseContext(url.toString(), r.getResourceMap()), false, true, taskDescription);

				// A null parse result returns null from the whole call, skipping the drag-table
				// clear below.
				if (c == null) {
					return null;
				}
				for (int i = 0; i < c.length; i++) {
					String creator = (String) c[i].getValue("creator");
					Number internalVersion = (Number) c[i].getValue("internal_version");
					String savePath = (String) c[i].getValue("save_path");
					String suffix = savePath == null ? null : MiscIO.getSuffix(savePath, true);
					boolean missingTextInsets = internalVersion == null ? true : internalVersion.floatValue() < 0.15f;
					if (missingTextInsets && ("WebBlender".equals(creator) || "button".equals(suffix))) {
						stripTextInsets(c[i]);
					}
				}
				VisualMember[] m = new VisualMember[c.length];
				for (int i = 0; i < c.length; i++) {
					if (c[i] instanceof VisualCanvas) {
						m[i] = ((VisualCanvas) c[i]).convertToVisualMember(true);
					} else if (c[i] instanceof VisualMember) {
						m[i] = (VisualMember) c[i];
					} else {
						throw new RuntimeException("I saw a \"" + c[i].getClass().getName() + " and I was expecting a visual member...");
					}
				}

				ret = m;
			} catch (Exception e1) {
				ErrorManager.println(e1);
			}
		}

		if (ret != null && ret.length > 0) {
			// Only URLs whose text does not start with "file" get a persistent source, an
			// ExtendedURL stamped with the current time.
			if (!url.toString().startsWith("file")) {
				ExtendedURL eurl = new ExtendedURL(url.toString());
				eurl.put("timestamp", System.currentTimeMillis());
				for (int i = 0; i < ret.length; i++) {
					ret[i].setValue("source", eurl);
				}
			}
			String library = DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			for (int i = 0; i < ret.length; i++) {
				if (name != null) {
					ret[i].setName(name);
				}
				if (library != null) {
					ret[i].setValue(LIBRARY_MEMBER, "true");
				}
			}
			// The drag values belong to one drop and are cleared once used.
			DRAG_HASHTABLE.clear();
		} else {
			// Cancellation is checked first so a cancelled download shows as cancellation rather
			// than as an unreadable file.
			if (taskDescription != null) {
				taskDescription.checkCancellation();
			}
			throw new UnsupportedFileException("Sorry, can't read file: " + url.toString(), url.getFile());
		}

		return ret;
	}

	/**
	 * Depth-first: zeroes the insets of this node when it is a text box and then of every
	 * descendant.
	 */
	private static void stripTextInsets(DocumentNode c) {
		if (c instanceof VisualTextBox) {
			VisualTextBox vtb = ((VisualTextBox) c);
			vtb.setInsets(new Insets(0, 0, 0, 0));
		}
		for (int i = 0; i < c.getChildCount(); i++) {
			stripTextInsets(c.getChildAt(i));
		}
	}

	public static VisualMember[] createVisualMember(Object[] obj, TaskDescription td) throws Exception {
		return createVisualMember(obj, td, null);
	}

	/**
	 * Results from each non-null element are added in order; null elements and null results are
	 * skipped, and cancellation is checked before each element.
	 */
	public static VisualMember[] createVisualMember(Object[] obj, TaskDescription td, ApplicationFrame f) throws Exception {
		Vector<VisualMember> v = new Vector<VisualMember>();
		for (int i = 0; i < obj.length; i++) {
			if (td != null) {
				td.checkCancellation();
			}
			if (obj[i] != null) {
				VisualMember[] m = createVisualMember(obj[i], td, f);
				for (int j = 0; m != null && j < m.length; j++) {
					v.add(m[j]);
				}
			}
		}
		return v.toArray(new VisualMember[v.size()]);
	}

	public static VisualMember[] createVisualMember(Object obj, TaskDescription td) throws Exception {
		return createVisualMember(obj, td, null);
	}

	public static VisualMember[] createVisualMember(Object obj, TaskDescription td, ApplicationFrame f) throws Exception {
		if (td == null && f != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}

		// Arrays are unwrapped: a one-element array becomes its element, repeated through nesting,
		// so [[f]] becomes f, while a longer array becomes a Vector handled by the List branch.
		while (obj instanceof Object[]) {
			Object[] t = (Object[]) obj;
			if (t.length == 1) {
				obj = t[0];
			} else {
				Vector<Object> v = new Vector<Object>(t.length);
				for (int i = 0; i < t.length; i++) {
					v.add(t[i]);
				}
				obj = v;
			}
		}

		// A null after unwrapping, or a null to begin with, throws NullPointerException.
		if (obj == null) {
			throw new NullPointerException("There was no data provided to make a new object.");
		} else if (obj instanceof List) {
			List<?> list = (List<?>) obj;
			Vector<VisualMember> vector = new Vector<VisualMember>();
			for (int i = 0; i < list.size(); i++) {
				if (td != null) {
					td.checkCancellation();
				}
				VisualMember[] m;
				// List elements are not null-checked; File elements go straight to the File
				// overload and the rest come back through this method.
				if (list.get(i) instanceof File) {
					File file = (File) list.get(i);
					m = createVisualMember(file, td, f);
				} else {
					m = createVisualMember(list.get(i), td, f);
				}
				for (int j = 0; j < m.length; j++) {
					vector.add(m[j]);
				}
			}
			return vector.toArray(new VisualMember[vector.size()]);
		}

		else if (obj instanceof File && !((File) obj).isDirectory()) {
			// Only ordinary files are read; a directory falls to the last branch and is refused as
			// unsupported.
			return createVisualMember((File) obj, td, f);
		} else if (obj instanceof VisualMember) {
			return new VisualMember[] { (VisualMember) obj };
		}

		else if (obj instanceof Image) {
			// AWT images are copied into a BufferedImage first.
			BufferedImage bi = ImageUtilities.createBufferedImage((Image) obj);
			VisualImage i = new VisualImage(bi);
			return new VisualMember[] { i };
		} else if (obj instanceof AttributedString) {
			Paragraph p = new Paragraph((AttributedString) obj);
			VisualTextBox t = new VisualTextBox(p.createDocument(false));
			// This transient flag records that the text box came from styled text rather than a
			// file.
			t.setTransientValue("pasted from attributed string", Boolean.TRUE);
			return new VisualMember[] { t };
		}

		else if (obj instanceof Paragraph) {
			Paragraph p = (Paragraph) obj;
			VisualTextBox t = new VisualTextBox(p.createDocument(false));
			t.setTransientValue("pasted from attributed string", Boolean.TRUE);
			return new VisualMember[] { t };
		}

		else if (obj instanceof ExtendedURL) {
			// The ExtendedURL's name is passed on, so it takes priority over the drag name.
			ExtendedURL eurl = (ExtendedURL) obj;
			return createVisualMember(eurl.getAuthenticatingURL(), eurl.getName(), td, f);

		} else if (obj instanceof URL) {
			AuthenticatingURL aurl = new AuthenticatingURL((URL) obj);
			return createVisualMember(aurl, null, td, f);

		} else if (obj instanceof AuthenticatingURL) {

			return createVisualMember((AuthenticatingURL) obj, null, td, f);
		} else if (obj instanceof String) {
			String s = (String) obj;
			// A string ending in an image suffix is first tried as an image URL; any failure, or a
			// null image, falls through so the text becomes a text box. For example "hello" always
			// gives a text box.
			try {
				String suffix = MiscIO.getSuffix(s);
				if (ImageUtilities.supportsReadingFileType(suffix)) {
					URL url = new URL(s);
					BufferedImage bi = ImageUtilities.createBufferedImage(url);
					if (bi != null) {
						return new VisualMember[] { new VisualImage(bi) };
					}
				}
			} catch (Exception e) {
			}
			VisualTextBox t = new VisualTextBox(s, false);
			return new VisualMember[] { t };
		} else {
			// The unknown class name is printed before the error.
			System.err.println(obj.getClass().getName());
			throw new UnsupportedFileException("Unable to create object");
		}
	}

	/**
	 * Only StAX-based resources are handled; any other kind throws IllegalArgumentException.
	 */
	public static VisualMember createVisualMember(DocumentNodeFactory.DocumentResource parseInfo, TaskDescription td) {
		if (parseInfo instanceof DocumentNodeFactory.StaxDocumentResource) {
			return createVisualMember((DocumentNodeFactory.StaxDocumentResource) parseInfo, td);
		}
		throw new IllegalArgumentException("Unrecognized parse info");
	}

	private static VisualMember createVisualMember(DocumentNodeFactory.StaxDocumentResource parseInfo, TaskDescription td) {
		return DocumentNodeFactory.createVisualMember(parseInfo.docReader, parseInfo.loadContext, td);
	}

	/**
	 * The same Look object is a no-op. Otherwise the listener moves from the old Look to the new
	 * one and the member is marked dirty, so later changes inside the new Look also dirty this
	 * member.
	 */
	public void setLook(MouseState mouseState, Look value) {
		Look oldLook = getLook(mouseState);
		if (oldLook == value) {
			return;
		}
		final String key;

		if (mouseState == MouseState.DEFAULT) {
			key = LOOK_MOUSE_NULL;
		} else if (mouseState == MouseState.ROLLOVER) {
			key = LOOK_MOUSE_ROLLOVER;
		} else if (mouseState == MouseState.PRESSED) {
			key = LOOK_MOUSE_PRESSED;
		} else {
			throw new IllegalArgumentException("unrecognized state: " + mouseState);
		}
		// getLook never returns null, because it creates a Look when the key is empty.
		oldLook.removePropertyChangeListener(propertyListener);
		setValue(key, value);
		setDirty(true);
		if (value != null) {
			value.addPropertyChangeListener(propertyListener);
		}
	}

	/**
	 * Lazily creates and stores an empty Look for a state that has none, so reading a look can add
	 * a property.
	 */
	public Look getLook(MouseState mouseState) {
		final String key;
		if (mouseState == MouseState.DEFAULT) {
			key = LOOK_MOUSE_NULL;
		} else if (mouseState == MouseState.ROLLOVER) {
			key = LOOK_MOUSE_ROLLOVER;
		} else if (mouseState == MouseState.PRESSED) {
			key = LOOK_MOUSE_PRESSED;
		} else {
			throw new IllegalArgumentException("unrecognized state: " + mouseState);
		}
		Object obj = getValue(key);
		if (obj != null) {
			return (Look) obj;
		}
		obj = new Look();
		setValue(key, obj);

		return (Look) obj;
	}

	/**
	 * Case-insensitive: "Shape" and "shape" both match.
	 */
	public static boolean supportsXMLType(String type) {
		type = type.toLowerCase();
		if (type.equals("shape") || type.equals("table") || type.equals("group") || type.equals("image") || type.equals("text") || type.equals("box") || type.equals("scroll")
				|| type.equals("netcast")) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the fill by the specified amount. This should only be called by
	 * translate( ).
	 */
	protected void translateFill(double dx, double dy) {
		if (this instanceof Fillable) {
			final Fillable f = (Fillable) this;
			Paint newFill = MiscAWT.translate(f.getFill(), dx, dy);
			// ObjectUtils.equals handles nulls, and equal fills are not set again.
			if (ObjectUtils.equals(newFill, f.getFill())) {
				return;
			}
			f.setFill(newFill);
		}
	}

	/**
	 * Moves this object by the specified amount. The fill and stroke should not
	 * be affected, but the transform (and possibly clipping shape) are likely
	 * to change.
	 */
	public abstract void translateMember(double dx, double dy);

	/**
	 * Uses the untransformed bounds, unlike getOutline, which asks the Look about canvas-space
	 * bounds.
	 */
	public boolean isLookUsed(MouseState mode) {
		Look look = getLook(mode);
		return look.isUsed(getUntransformedBounds());
	}

	/**
	 * Starts at m itself and walks up the parents, skipping this member, so getParentTable(this)
	 * finds the nearest table above; null when none is found.
	 */
	public VisualTable getParentTable(DocumentNode m) {
		if (m instanceof VisualTable && m != this) {
			return (VisualTable) m;
		}
		if (m == null) {
			return null;
		}
		return getParentTable(m.getParent());
	}

	/**
	 * Same walk as getParentTable, looking for a bubble.
	 */
	public VisualBubble getParentBubble(DocumentNode m) {
		if (m instanceof VisualBubble && m != this) {
			return (VisualBubble) m;
		}
		if (m == null) {
			return null;
		}
		return getParentBubble(m.getParent());
	}

	/**
	 * Same walk as getParentTable, looking for a group.
	 */
	public VisualGroup getParentGroup(DocumentNode m) {
		if (m instanceof VisualGroup && m != this) {
			return (VisualGroup) m;
		}
		if (m == null) {
			return null;
		}
		return getParentGroup(m.getParent());
	}

	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		// Softlink IDs are written into the "softlinks" property before the superclass writes
		// properties, matching how loadKeys reads and then removes it.
		long[] slinks = new long[softlinkIDs.size()];
		if (slinks.length > 0) {
			for (int i = 0; i < softlinkIDs.size(); i++) {
				Long l = softlinkIDs.get(i);
				slinks[i] = (long) l;
			}
			setValue("softlinks", XMLUtils.toString(slinks));
		}
		super.outputXML(writer, rm);
	}

	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		// Same softlink step as the stream-writer version.
		long[] slinks = new long[softlinkIDs.size()];
		if (slinks.length > 0) {
			for (int i = 0; i < softlinkIDs.size(); i++) {
				Long l = softlinkIDs.get(i);
				slinks[i] = (long) l;
			}
			setValue("softlinks", XMLUtils.toString(slinks));
		}
		super.outputXML(out, offset, rm);
	}

	/**
	 * Can't do any skewing or rotation. Having this doesn't prevent you from
	 * doing scaling.
	 */
	public boolean hasRectangularBounds() {
		// Only the shear terms are tested, within 0.0001: a 180° rotation has zero shear and
		// passes, while a 90° rotation has shear of about ±1 and fails.
		AffineTransform t = getTransform();
		if (Math.abs(t.getShearX()) < .0001 && Math.abs(t.getShearY()) < .0001) {
			return true;
		}
		return false;
	}

	public boolean isTranslationTransform() {
		double[] d = new double[6];
		getTransform().getMatrix(d);
		// Both scale terms must be within 0.0001 of 1 and both shear terms within 0.0001 of 0; the
		// translation is ignored.
		if (Math.abs(d[0] - 1) < .0001 && Math.abs(d[1]) < .0001 && Math.abs(d[2]) < .0001 && Math.abs(d[3] - 1) < .0001) {
			return true;
		}
		return false;
	}

	@Override
	public VisualCanvas getCanvas() {
		// Walks up the parents to the nearest canvas; null when the member is not on one.
		DocumentNode p = getParent();
		while (p != null && !(p instanceof VisualCanvas)) {
			p = p.getParent();
		}
		if (p == null) {
			return null;
		}
		return (VisualCanvas) p;
	}

	/**
	 * A Cursor is stored as its integer type so the property is a plain number; any other value is
	 * stored as it is.
	 */
	public void setCursor(Object obj) {
		if (obj instanceof Cursor) {
			setValue("cursor", new Integer(((Cursor) obj).getType()));
		} else {
			setValue("cursor", obj);
		}
	}

	/**
	 * Order: an explicit cursor value, then a hyperlink's cursor at p, then the default cursor; an
	 * Integer that is not a predefined type also gives the default.
	 */
	public Cursor getCursor(Point2D p) {
		Object c = getValue(CURSOR_KEY);
		if (c == null) {
			Hyperlink link = getLink(p);
			if (link != null) {
				return link.getCursor();
			}
			return Cursor.getDefaultCursor();
		} else if (c instanceof Cursor) {
			return (Cursor) c;
		} else {
			try {
				return Cursor.getPredefinedCursor(((Integer) c).intValue());
			} catch (IllegalArgumentException e) {
				return Cursor.getDefaultCursor();
			}
		}
	}

	public ImageFilter[] getImageFilter() {
		return getRealImageFilter();
	}

	/**
	 * A single ImageFilter stored under the key is replaced in place by a one-element array, so
	 * every later read sees an array.
	 */
	public final ImageFilter[] getRealImageFilter() {
		if (getValue(FILTER_KEY) != null) {
			if (getValue(FILTER_KEY) instanceof ImageFilter) {
				setValue(FILTER_KEY, new ImageFilter[] { (ImageFilter) getValue(FILTER_KEY) });
			}
			return (ImageFilter[]) getValue(FILTER_KEY);
		}

		return null;
	}

	/**
	 * An explicit flag wins; without one, the filter is active whenever at least one non-null
	 * filter reports it is used.
	 */
	public boolean isFilterActive() {
		Boolean b = (Boolean) getValue(FILTER_ACTIVE_KEY);
		if (b == null) {
			return hasNonTrivialFilter();
		}
		return b.booleanValue();
	}

	/**
	 * Performs a rectangular transform on this member.
	 * 
	 * @param transform
	 *            the transform to apply
	 */
	public void transform(RectangularTransform transform) {
		if (this instanceof CanTransform) {
			CanTransform ct = (CanTransform) this;
			ct.transform(transform.createAffineTransform());
		} else {
			// Get the bounds of this member
			GeneralPath path = new GeneralPath();
			// this gets just the outline without the
			// transform so we add one
			getUntransformedOutline(true, path);
			// Bounds of the outline under the current transform, before any Look is applied.
			Rectangle2D oldBounds = MiscAWT.getBounds(path, getTransform(), null);
			// Get the current render bounds of the main look
			LookRenderingInfo info = new LookRenderingInfo(oldBounds);
			Look look = getLook(MouseState.DEFAULT);
			LookElement[] e = look.getElements();
			for (int i = 0; i < e.length; i++) {
				if (!(e[i] instanceof LookEffect)) {
					e[i].applyBounds(info);
				}
			}
			Rectangle2D bounds = info.getImageBounds();
			// Transform the bounds
			transform.transform(bounds, bounds);

			// Undo the Look's bounds on the transformed bounds
			info = new LookRenderingInfo(bounds);
			for (int i = e.length - 1; i >= 0; i--) {
				if (!(e[i] instanceof LookEffect)) {
					e[i].applyInverseBounds(info);
				}
			}
			Rectangle2D newBounds = info.getImageBounds();
			// And set the bounds using the "inverted" value.
			setUntransformedBounds(newBounds);
		}
	}

	public abstract void setUntransformedBounds(Rectangle2D bounds);

	/**
	 * Null filters in the array are skipped.
	 */
	private boolean hasNonTrivialFilter() {
		ImageFilter[] f = getImageFilter();
		if (f == null) {
			return false;
		}
		for (int i = 0; i < f.length; i++) {
			if (f[i] != null && f[i].isUsed()) {
				return true;
			}
		}
		return false;
	}

	public boolean setFilterActive(boolean b) {
		return setValue(FILTER_ACTIVE_KEY, b);
	}

	public ImageFilter[] getRootImageFilter() {
		ImageFilter rootFilter = (ImageFilter) getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		if (rootFilter != null) {
			return new ImageFilter[] { rootFilter };
		}
		return null;
	}

	public ImageFilter[] copyImageFilter() {
		ImageFilter[] org = getRealImageFilter();
		if (org == null) {
			return null;
		}
		ImageFilter[] copy = new ImageFilter[org.length];
		for (int i = 0; i < copy.length; i++) {
			copy[i] = (ImageFilter) org[i].clone();
		}
		return copy;
	}

	/**
	 * An empty array is stored as null. The member is marked dirty when filters are removed or
	 * when they would change the image.
	 */
	public void setImageFilter(ImageFilter[] f) {
		if ((f != null) && (f.length == 0)) {
			f = null;
		}
		setValue(FILTER_KEY, f);
		if (f == null || isUsed(f)) {
			setDirty(true);
		}
	}

	/**
	 * Any element that is not a MultiFilter counts as used, null included; a MultiFilter counts
	 * only when it reports being used.
	 */
	private boolean isUsed(ImageFilter[] f) {
		for (int i = 0; i < f.length; i++) {
			if (!(f[i] instanceof MultiFilter)) {
				return true;
			}
			if (((MultiFilter) f[i]).isUsed()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setDirty(boolean b) {
		super.setDirty(b);
		needsToCache = true;

		if (b) {
			// Invalidation is done while holding this member's monitor.
			synchronized (this) {
				getRenderer().invalidate(this, null, false);
			}
			Hashtable<CachedImageKey, Object> cachedTable = (Hashtable) getTransientValue(CACHE_FILTER_KEY);
			if (cachedTable != null) {
				cachedTable.clear();
			}
			if (getParent() instanceof VisualMember) {
				VisualMember m = (VisualMember) getParent();
				m.setDirty(true);
			}
			if (getCanvas() != null) {
				getCanvas().setDirty(b);
			}
		}
	}

	transient int cachedImageMode = -1;

	transient int cachedFlipMode = -1;

	transient float cachedRotation = 0;

	/**
	 * Transient key of the table that maps CachedImageKey to a filtered image or the value
	 * MiscAWT.cache gave back for it.
	 */
	String CACHE_FILTER_KEY = "cache.filter.table";

	/**
	 * Counter behind each new key's key_id, which goes into the cache IDs built in doCache and
	 * writeObjectData.
	 */
	private static int cik_prv_id = 0;

	/**
	 * Identifies one cached filtered image by member ID, size, rotation, flip mode and image mode,
	 * plus a key_id unique within the running process.
	 */
	class CachedImageKey implements Serializable {
		public static final long serialVersionUID = 5226617323146431629L;

		int key_id = cik_prv_id++;
		long id;

		int w;

		int h;

		int mode;

		float r;

		int flipMode;

		/**
		 * Prints the current stack to standard error each time a key is serialized, then uses
		 * default serialization.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			Thread.dumpStack();
			out.defaultWriteObject();
		}

		CachedImageKey(long id, int w, int h, float r, int flipMode, int mode) {
			this.id = id;
			this.w = w;
			this.flipMode = flipMode;
			this.h = h;
			this.r = r;
			this.mode = mode;
		}

		@Override
		public String toString() {
			// r, flipMode and key_id do not appear in the string.
			return id + "." + w + "." + h + "." + mode;
		}
	}

	/**
	 * Each filter changes the image in place, in array order, and the same image is returned; with
	 * no filters it comes back unchanged.
	 */
	public BufferedImage filterMember(BufferedImage bi) {
		ImageFilter[] filters = getImageFilter();
		if (filters == null) {
			return bi;
		}
		for (int i = 0; i < filters.length; i++) {
			filters[i].filter(bi);
		}
		return bi;
	}

	public enum MouseState {
		DEFAULT, ROLLOVER, PRESSED
	};

	/**
	 * True when the rollover or pressed look differs from the default one.
	 */
	public boolean hasModes() {
		return hasMode(MouseState.ROLLOVER) || hasMode(MouseState.PRESSED);
	}

	/**
	 * DEFAULT always counts. Any other state counts when its Look is not equivalent to the default
	 * Look; a state never set gets a fresh empty Look from getLook for the comparison.
	 */
	public boolean hasMode(MouseState m) {
		if (m == MouseState.DEFAULT) {
			return true;
		}
		Look defaultLook = getLook(MouseState.DEFAULT);
		Look alteredLook = getLook(m);

		boolean equals = (defaultLook.isEquivalentTo(alteredLook));
		return !equals;
	}

	@Override
	protected Set<String> getDoNotMasterProperties() {
		// Adds visibility, alpha, object animation and clipping to the superclass's set of
		// properties that are not taken from a master.
		return Sets.union(super.getDoNotMasterProperties(), ImmutableSet.of(VISIBLE_KEY, ALPHA_KEY, OBJECT_ANIMATION_SEQUENCE, CLIPPING_SHAPE_VALUE));
	}

	@Override
	public void trimProperties() {
		super.trimProperties();
		if (getTransform().isIdentity()) {
			setValue(TRANSFORM_KEY, null);
		}
		if (isVisible()) {
			setValue(VISIBLE_KEY, null);
		}
		if (getAlpha() == 1) {
			setValue(ALPHA_KEY, null);
		}
	}

	/**
	 * Identity when no transform is stored. setValue refuses zero-determinant transforms, but the
	 * stored object is still mutable and could have been made singular since.
	 */
	public AffineTransform getInverseTransform() {
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		if (t == null) {
			return new AffineTransform();
		}
		try {
			return t.createInverse();
		} catch (NoninvertibleTransformException e) {
			System.err.println(
					"The following error is odd, but not impossible, since we check transform when they're stored to make sure they're invertible.  But transforms are mutable, so it's possible someone transformed an AffineTransform since it put in this object.");
			throw new RuntimeException("The current transform was non-invertible: " + t);
		}
	}

	@Override
	public boolean setValue(String key, Object obj) {
		if (key.equals(TRANSFORM_KEY)) {
			AffineTransform t = (AffineTransform) obj;
			if (t != null && t.getDeterminant() == 0) {
				throw new RuntimeException("This transform has a determinant of zero; this makes it noninvertible: " + t);
			}
		}
		return super.setValue(key, obj);
	}

	/**
	 * Prints this member's index in its parent and the parent index of each softlinked member, so
	 * this member and every linked one need a parent and must resolve.
	 */
	public void println() {
		String s = "{";
		for (int i = 0; i < softlinkIDs.size(); i++) {
			VisualMember m = getSoftlinkMember(i);
			s = s + m.getParent().getIndex(m) + " ";
		}
		s = s + "}";
		System.out.println(getParent().getIndex(this) + ": " + s);
	}

	/**
	 * Walks up through member parents only, stopping at the first parent that is not a
	 * VisualMember; true when any enclosing group is a button.
	 */
	public boolean isInsideButton() {
		DocumentNode n = getParent();
		while (n instanceof VisualMember) {
			if (n instanceof VisualGroup) {
				VisualGroup g = (VisualGroup) n;
				if (g.isButton()) {
					return true;
				}
			}
			n = n.getParent();
		}
		return false;
	}

	/**
	 * True only when every descendant member is rendering-constant; the base class adds no test of
	 * its own, and children are cast to VisualMember.
	 */
	public boolean isRenderingConstant() {
		for (int i = 0; i < getChildCount(); i++) {
			VisualMember child = (VisualMember) getChildAt(i);
			if (!child.isRenderingConstant()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * IDs of softlinked members, resolved through the document with getObjectByID.
	 */
	transient Vector<Long> softlinkIDs = new Vector<Long>();
	
	/**
	 * Null for an index past the end; an ID the document cannot resolve also gives whatever
	 * getObjectByID returns for it.
	 */
	private VisualMember getSoftlinkMember(int index) {
		if (index >= softlinkIDs.size()) {
			return null;
		}
		Long l = softlinkIDs.get(index);
		return (VisualMember) getDocument().getObjectByID(l.longValue());
	}

	private boolean softlinkContains(long id) {
		for (int i = 0; i < softlinkIDs.size(); i++) {
			long l = softlinkIDs.get(i).longValue();
			if (l == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Joins m to this member's softlink group. m first leaves any group it had, then every member
	 * of the group has its list rebuilt as this member plus all the others except itself. For
	 * example, with A linked to B, A.addSoftlink(C) leaves A with [B, C], B with [A, C] and C with
	 * [A, B].
	 */
	public void addSoftlink(VisualMember m) {
		if (m == this) {
			return;
		}
		if (m == null) {
			return;
		}
		long mid = m.getID();
		if (softlinkContains(mid)) {
			return;
		}
		// Unlinking m first keeps it out of two groups at once.
		m.unSoftlinkAll();

		softlinkIDs.add(new Long(mid));

		for (int i = 0; i < softlinkIDs.size(); i++) {
			VisualMember m2 = getSoftlinkMember(i);
			m2.softlinkIDs.clear();
			m2.softlinkIDs.add(new Long(getID()));
			for (int j = 0; j < softlinkIDs.size(); j++) {
				long lid = softlinkIDs.get(j).longValue();
				if (lid != m2.getID()) {
					m2.softlinkIDs.add(new Long(lid));
				}

			}
		}
	}

	private void printSoftLinks() {
		System.err.println("ID: " + getID());
		String l = "[";
		for (int i = 0; i < softlinkIDs.size(); i++) {
			l += softlinkIDs.get(i) + ",";
		}
		l += "]";
		System.err.println("\t" + l);
	}

	/**
	 * Removes m's ID here and then this member's ID from m. The recursive call returns at once on
	 * its own return call, because the ID is already gone.
	 */
	public void removeSoftlink(VisualMember m) {
		if (m == this) {
			return;
		}
		if (m == null) {
			return;
		}
		long mid = m.getID();
		if (!softlinkContains(mid)) {
			return;
		}
		for (int i = 0; i < softlinkIDs.size(); i++) {
			Long l = softlinkIDs.get(i);
			if (l.longValue() == mid) {
				softlinkIDs.remove(i);
				break;
			}
		}
		m.removeSoftlink(this);
	}

	/**
	 * Takes the first link each time: a member that resolves is unlinked in both directions, and
	 * an ID that resolves to nothing is simply dropped, so the loop always empties the list.
	 */
	public void unSoftlinkAll() {
		while (softlinkIDs.size() > 0) {
			VisualMember m = getSoftlinkMember(0);
			if (m != null) {
				long mid = m.getID();
				for (int i = 0; i < softlinkIDs.size(); i++) {
					Long l = softlinkIDs.get(i);
					if (l.longValue() == mid) {
						softlinkIDs.remove(i);
						break;
					}
				}
				m.removeSoftlink(this);
			} else {
				softlinkIDs.remove(0);
			}
		}
	}

	/**
	 * Keys for the text effect animation name, its option and its active flag.
	 */
	public static final String TEXT_ANIMATION_ACTIVE_KEY = "VisualTextBox.ObjectAnimationActive";
	public static final String TEXT_ANIMATION_KEY = "VisualTextBox.ObjectAnimation";
	public static final String TEXT_ANIMATION_OPTION_KEY = "VisualTextBox.ObjectAnimationOption";

	@Override
	public void doUncache() {
		super.doUncache();
		getRenderer().uncache(this);
	}

	/**
	 * Never true for null or for this member itself.
	 */
	public boolean isSoftlinkedTo(VisualMember m) {
		if (m == null) {
			return false;
		}
		if (m == this) {
			return false;
		}
		long mid = m.getID();
		for (int i = 0; i < softlinkIDs.size(); i++) {
			Long l = softlinkIDs.get(i);
			if (((long) l) == mid) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The given members plus each one's softlinked members from the same document, each only once;
	 * the HashSet gives no set order, and unresolved links are skipped by the instanceof test.
	 */
	public static VisualMember[] getLinkedObjects(VisualMember[] obj) {
		HashSet<VisualMember> v = new HashSet<VisualMember>();
		for (int i = 0; i < obj.length; i++) {
			if (!v.contains(obj[i])) {
				v.add(obj[i]);
			}
			if (obj[i] instanceof VisualMember) {
				Object[] m = obj[i].getSoftLinks();
				for (int j = 0; j < m.length; j++) {
					if (m[j] instanceof VisualMember) {
						VisualMember vm = (VisualMember) m[j];
						if (!v.contains(vm) && vm.getDocument() == obj[i].getDocument()) {
							v.add(vm);
						}
					}
				}
			}
		}
		return v.toArray(new VisualMember[v.size()]);
	}

	/**
	 * Array in softlinkIDs order, where an ID that does not resolve leaves a null entry.
	 */
	public VisualMember[] getSoftLinks() {
		VisualMember[] links = new VisualMember[softlinkIDs.size()];
		for (int i = 0; i < links.length; i++) {
			links[i] = getSoftlinkMember(i);
		}
		return links;
	}

	@Override
	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		Hashtable<CachedImageKey, Object> cachedTable = (Hashtable) getTransientValue(CACHE_FILTER_KEY);
		if (cachedTable != null) {
			Enumeration<CachedImageKey> e = cachedTable.keys();
			while (e.hasMoreElements()) {
				CachedImageKey key = e.nextElement();
				Object value = cachedTable.get(key);
				if (value instanceof BufferedImage) {
					BufferedImage bi = (BufferedImage) value;
					try {
						long id = Long.decode(getUniqueID() + "000" + key.key_id);
						cachedTable.put(key, MiscAWT.cache(id, bi));
					} catch (Exception e1) {
					}
				}
			}
			setTransientValue(CACHE_FILTER_KEY, cachedTable);
		}
		long[] sl = new long[softlinkIDs.size()];
		for (int i = 0; i < softlinkIDs.size(); i++) {
			sl[i] = softlinkIDs.get(i).longValue();
		}
		out.writeObject(sl);
		super.writeObjectData(out);
	}

	@Override
	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Transient field initializers are not run again by Java deserialization, so the list may
		// be null here.
		if (softlinkIDs == null) {
			softlinkIDs = new Vector<Long>();
		}
		softlinkIDs.clear();
		long[] sl = (long[]) in.readObject();
		if (sl != null) {
			for (int i = 0; i < sl.length; i++) {
				softlinkIDs.add(new Long(sl[i]));
			}
		}
		super.readObjectData(in);
	}

	/**
	 * Makes newMember take the original's place: the same bounds or transform, its looks where
	 * they can be used, its link, clipping mapped to the new member's bounds, and its locked
	 * state.
	 */
	public static void assignInterestingAttributes(VisualMember originalMember, VisualMember newMember, boolean proportionalScaling) {

		/**
		 * 
		 * Reset bounds marker
		 * 
		 * Optionally set Affine transform
		 * 
		 * Set low-level properties
		 * 
		 */

		boolean hasEndpointsDefined = originalMember.getLook(VisualMember.MouseState.DEFAULT).getTransform().hasCorners();
		// Only a VisualImage receives copies of the original's looks.
		boolean newMemberAllowsLook = newMember instanceof VisualImage;

		if (!(newMember instanceof CanTransform)) {
			if (hasEndpointsDefined) {
				Point2D p1 = originalMember.getLook(VisualMember.MouseState.DEFAULT).getTransform().getTopLeft();
				Point2D p2 = originalMember.getLook(VisualMember.MouseState.DEFAULT).getTransform().getTopRight();
				Point2D p3 = originalMember.getLook(VisualMember.MouseState.DEFAULT).getTransform().getBottomLeft();
				Point2D p4 = originalMember.getLook(VisualMember.MouseState.DEFAULT).getTransform().getBottomRight();
				// For members that cannot take an affine transform, the corners give an
				// axis-aligned box: their average point is the center and each size is the average
				// of two opposite edges. Corners (0,0), (10,0), (0,20) and (10,20) give center
				// (5,10), width 10 and height 20, so bounds (0, 0, 10, 20).
				Point2D center = new Point2D.Double((p1.getX() + p2.getX() + p3.getX() + p4.getX()) / 4, (p1.getY() + p2.getY() + p3.getY() + p4.getY()) / 4);

				double width1 = p1.distance(p2);
				double width2 = p3.distance(p4);
				double width = (width1 + width2) / 2;
				double height1 = p1.distance(p3);
				double height2 = p2.distance(p4);
				double height = (height1 + height2) / 2;

				newMember.setBounds(new Rectangle2D.Double(center.getX() - width / 2, center.getY() - height / 2, width, height));
			}

			else {
				// Without corners, the original's stroke-inclusive bounds without effects are
				// used.
				newMember.setBounds(originalMember.getBoundsWithoutEffects());
			}
		}

		else {
			// Looks are copied only when the original has no corners and the new member is an
			// image.
			if (!hasEndpointsDefined && newMemberAllowsLook) {
				newMember.getLook(VisualMember.MouseState.DEFAULT).assign(originalMember.getLook(VisualMember.MouseState.DEFAULT));
				newMember.getLook(VisualMember.MouseState.ROLLOVER).assign(originalMember.getLook(VisualMember.MouseState.ROLLOVER));
				newMember.getLook(VisualMember.MouseState.PRESSED).assign(originalMember.getLook(VisualMember.MouseState.PRESSED));
			}

			if (proportionalScaling) {

				// Transformable groups that are buttons or not clip art use their applied
				// transform, and other members use their stored transform.
				AffineTransform ot;
				if (originalMember instanceof VisualShape) {
					ot = ((VisualShape) originalMember).getTransform();
				} else if (originalMember instanceof VisualTransformableGroup) {
					VisualTransformableGroup g = (VisualTransformableGroup) originalMember;
					if (g.isButton() || !g.isClipArt()) {
						ot = g.getAppliedTransform();
					} else {
						ot = originalMember.getTransform();
					}
				} else {
					ot = originalMember.getTransform();
				}

				AffineTransform ot2;
				if (newMember instanceof VisualShape) {
					ot2 = ((VisualShape) newMember).getTransform();
				} else if (newMember instanceof VisualTransformableGroup) {
					VisualTransformableGroup g = (VisualTransformableGroup) newMember;
					if (g.isButton() || !g.isClipArt()) {
						ot2 = g.getAppliedTransform();
					} else {
						ot2 = newMember.getTransform();
					}
				} else {
					ot2 = newMember.getTransform();
				}

				Rectangle2D originalBounds = originalMember.getUntransformedBounds();
				Rectangle2D newMemberBounds = newMember.getUntransformedBounds();

				double centerX = originalBounds.getCenterX();
				double centerY = originalBounds.getCenterY();

				double scaleX = originalBounds.getWidth() / newMemberBounds.getWidth();
				double scaleY = originalBounds.getHeight() / newMemberBounds.getHeight();
				// The smaller ratio fits the new member inside the original's area with its aspect
				// ratio kept. An original 100 by 50 and a new member 20 by 20 give ratios 5 and
				// 2.5, so the scale is 2.5 and the fitted box is 50 by 50 around the original's
				// center.
				double scale = Math.min(scaleX, scaleY);

				double sw = newMemberBounds.getWidth() * scale;
				double sh = newMemberBounds.getHeight() * scale;

				// originalBounds is a fresh result of getUntransformedBounds, so reusing it for
				// the fitted box does not change the original member.
				originalBounds.setRect(centerX - sw / 2, centerY - sh / 2, sw, sh);

				Point2D p1 = ot.transform(new Point2D.Double(originalBounds.getMinX(), originalBounds.getMinY()), null);
				Point2D p2 = ot.transform(new Point2D.Double(originalBounds.getMinX(), originalBounds.getMaxY()), null);
				Point2D p3 = ot.transform(new Point2D.Double(originalBounds.getMaxX(), originalBounds.getMaxY()), null);

				Point2D d1 = ot2.transform(new Point2D.Double(newMemberBounds.getMinX(), newMemberBounds.getMinY()), null);
				Point2D d2 = ot2.transform(new Point2D.Double(newMemberBounds.getMinX(), newMemberBounds.getMaxY()), null);
				Point2D d3 = ot2.transform(new Point2D.Double(newMemberBounds.getMaxX(), newMemberBounds.getMaxY()), null);

				// Three corners fix an affine map, so the new member's top-left, bottom-left and
				// bottom-right corners on the canvas are sent to the matching corners of the
				// fitted box.
				AffineTransform nt = AffineTransformUtils.createTransform(d1, d2, d3, p1, p2, p3);
				((CanTransform) newMember).transform(nt);

			} else {
				AffineTransform ot;
				if (originalMember instanceof VisualShape) {
					ot = ((VisualShape) originalMember).getTransform();
				} else if (originalMember instanceof VisualTransformableGroup) {
					VisualTransformableGroup g = (VisualTransformableGroup) originalMember;
					if (g.isButton() || !g.isClipArt()) {
						ot = g.getAppliedTransform();
					} else {
						ot = originalMember.getTransform();
					}
				} else {
					ot = originalMember.getTransform();
				}

				AffineTransform ot2;
				if (newMember instanceof VisualShape) {
					ot2 = ((VisualShape) newMember).getTransform();
				} else if (newMember instanceof VisualTransformableGroup) {
					VisualTransformableGroup g = (VisualTransformableGroup) newMember;
					if (g.isButton() || !g.isClipArt()) {
						ot2 = g.getAppliedTransform();
					} else {
						ot2 = newMember.getTransform();
					}
				} else {
					ot2 = newMember.getTransform();
				}

				Rectangle2D b = originalMember.getUntransformedBounds();
				Rectangle2D r = newMember.getUntransformedBounds();

				Point2D p1 = ot.transform(new Point2D.Double(b.getMinX(), b.getMinY()), null);
				Point2D p2 = ot.transform(new Point2D.Double(b.getMinX(), b.getMaxY()), null);
				Point2D p3 = ot.transform(new Point2D.Double(b.getMaxX(), b.getMaxY()), null);

				Point2D d1 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMinY()), null);
				Point2D d2 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMaxY()), null);
				Point2D d3 = ot2.transform(new Point2D.Double(r.getMaxX(), r.getMaxY()), null);

				// Without proportional scaling, the new member's corners go straight to the
				// original's corners, stretching it to the same box.
				AffineTransform nt = AffineTransformUtils.createTransform(d1, d2, d3, p1, p2, p3);
				((CanTransform) newMember).transform(nt);

				// When the original has corners, an image receives clones of all three looks, and
				// any other member takes the corners' bounds.
				if (hasEndpointsDefined) {
					if (newMemberAllowsLook) {
						for (MouseState m : MouseState.values()) {
							newMember.setLook(m, (Look) originalMember.getLook(m).clone());
						}
					}

					else {
						Rectangle2D correctBounds = originalMember.getLook(VisualMember.MouseState.DEFAULT).getTransform().getCornerBounds();
						newMember.setBounds(correctBounds);
					}
				}

			}

		}

		newMember.setLink(originalMember.getLink());

		// Scroll panes keep their own clipping; for others the clipping is cleared, or mapped from
		// the original's untransformed bounds to the new member's and stored in member space.
		if (!(newMember instanceof VisualScrollPane)) {
			Shape origClipping = originalMember.getClipping();
			if (origClipping == null) {
				newMember.setClipping(null);
			}

			else {
				Rectangle2D untransformedOrigBounds = originalMember.getUntransformedBounds();
				Rectangle2D untransformedNewBounds = newMember.getUntransformedBounds();
				RectangularTransform transform = new RectangularTransform(untransformedOrigBounds, untransformedNewBounds);
				newMember.setClipping(transform.createAffineTransform().createTransformedShape(origClipping), false);
			}
		}

		newMember.setLocked(originalMember.isLocked());
	}

	/**
	 * Depth-first, parent before children: a node of the wanted class is returned before the
	 * clip-art test, so a clip-art group of that class is still found, and only its children are
	 * skipped when searchClipArt is false.
	 */
	public static DocumentNode findInstance(DocumentNode node, Class<?> containedClass, boolean searchClipArt) {
		if (containedClass == null || node == null) {
			return null;
		}

		// If we're an instance of the class we're looking for, just return it
		if (containedClass.isInstance(node)) {
			return node;
		}

		// If it's clip art, do not search
		if (node instanceof VisualGroup && !searchClipArt && ((VisualGroup) node).isClipArt()) {
			return null;
		}
		return findInstance(node.getChildArray(), containedClass, searchClipArt);
	}

	/**
	 * Searches the given nodes and their descendants for an instance of the
	 * given class.
	 * 
	 * @param nodes
	 *            the set of nodes to search
	 * @param containedClass
	 *            the class to find
	 * @param searchUnungroupableGroups
	 *            if true, this method also visits the children of clip art
	 *            groups. Otherwise, it does not.
	 * @return the first found node that is an instance of the given class, or
	 *         <code>null</code> if it could not be found
	 */
	public static DocumentNode findInstance(DocumentNode[] nodes, Class<?> containedClass, boolean searchUnungroupableGroups) {
		if (nodes == null || containedClass == null) {
			return null;
		}
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode found = findInstance(nodes[i], containedClass, searchUnungroupableGroups);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public boolean hasTextEffectAnimation() {
		return getTextEffectAnimation() != null;
	}

	/**
	 * Active only when the flag is TRUE and an animation name is stored.
	 */
	public boolean isTextEffectAnimationActive() {
		return Boolean.TRUE.equals(getValue(TEXT_ANIMATION_ACTIVE_KEY)) && hasTextEffectAnimation();
	}

	/**
	 * A new ManagedTextAnimation is built from the stored name and option on each call, so
	 * changing it does not change the member.
	 */
	public ManagedTextAnimation getTextEffectAnimation() {
		String animation = (String) getValue(TEXT_ANIMATION_KEY);
		String option = (String) getValue(TEXT_ANIMATION_OPTION_KEY);
		if (animation != null) {
			return new ManagedTextAnimation(animation, option);
		}
		return null;
	}

	/**
	 * False removes the flag rather than storing Boolean.FALSE.
	 */
	public void setTextEffectAnimationActive(boolean active) {
		setValue(TEXT_ANIMATION_ACTIVE_KEY, active ? Boolean.TRUE : null);
	}

	/**
	 * Sets name, option and active flag together; null clears all three.
	 */
	public void setTextEffectAnimation(ManagedTextAnimation e) {
		setValue(TEXT_ANIMATION_KEY, e == null ? null : e.getName());
		setValue(TEXT_ANIMATION_OPTION_KEY, e == null ? null : e.getOption());
		setValue(TEXT_ANIMATION_ACTIVE_KEY, e == null ? null : Boolean.TRUE);
	}

	public boolean hasObjectAnimationSequence() {
		return getValue(OBJECT_ANIMATION_SEQUENCE) != null;
	}

	/**
	 * Throws unless the subclass supports object animation; otherwise creates and stores an empty
	 * sequence on first access.
	 */
	public ObjectAnimationSequence getObjectAnimationSequence() {
		if (!isObjectAnimationSupported()) {
			throw new UnsupportedOperationException("This type of VisualMember does not support Object Animation");
		}
		ObjectAnimationSequence s = (ObjectAnimationSequence) getValue(OBJECT_ANIMATION_SEQUENCE);
		if (s == null) {
			s = new ObjectAnimationSequence();
			setValue(OBJECT_ANIMATION_SEQUENCE, s);
		}
		return s;
	}

	/**
	 * The base class returns false, so all the object-animation accessors throw until a subclass
	 * returns true.
	 */
	public boolean isObjectAnimationSupported() {
		return false;
	}

	/**
	 * A null sequence is refused; clearObjectAnimationSequence is the way to remove one.
	 */
	public void setObjectAnimationSequence(ObjectAnimationSequence objectAnimationSequence) {
		if (!isObjectAnimationSupported()) {
			throw new UnsupportedOperationException("This type of VisualMember does not support Object Animation");
		}
		if (null == objectAnimationSequence) {
			throw new IllegalArgumentException("Can't attach an ObjectAnimationSequence with a null argument reference");
		}
		setValue(OBJECT_ANIMATION_SEQUENCE, objectAnimationSequence);

	}

	public void clearObjectAnimationSequence() {
		if (!isObjectAnimationSupported()) {
			throw new UnsupportedOperationException("This type of VisualMember does not support Object Animation");
		}
		setValue(OBJECT_ANIMATION_SEQUENCE, null);
	}

	/**
	 * Gathers the files from all descendant members into a sorted set; the base class adds none of
	 * its own.
	 */
	public Set<File> getCachedFilesForClipboard() {
		Set<File> returnValue = new TreeSet<File>();

		for (int i = 0; i < getChildCount(); i++) {
			DocumentNode child = getChildAt(i);
			if (child instanceof VisualMember) {
				returnValue.addAll(((VisualMember) child).getCachedFilesForClipboard());
			}
		}

		return returnValue;
	}

	/**
	 * Whole-member cached image, returned to ImageUtilities and cleared in doCache.
	 */
	transient BufferedImage cachedImage;

	public transient static boolean ALWAYS_ACCEPT_CHILDREN = false;

	/**
	 * When true, file loading checks for animation files before still images, and the swf type is
	 * accepted.
	 */
	public transient static boolean SUPPORT_ANIMATIONS = false;

	public static final String LIBRARY_MEMBER = "library member";

	/**
	 * Shared values from a drag, such as "name" and LIBRARY_MEMBER; the file and URL creators read
	 * them and then clear the whole table.
	 */
	public static final Hashtable<String, String> DRAG_HASHTABLE = new Hashtable<String, String>();

	/**
	 * One lock shared by all members, so only one member's doCache runs the cache conversion at a
	 * time.
	 */
	private static Object cachingLock = new Object();

	/**
	 * Attached to each Look in loadKeys and setLook; any change to a Look marks this member dirty,
	 * which also dirties its parents and canvas.
	 */
	PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			setDirty(true);
		}
	};

	private transient GeneralPath recycledPath;
}
