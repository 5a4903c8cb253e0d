/*
 * Abstract base for drawable nodes of a document tree. It holds static helpers that flip or
 * rescale paints, strokes, points and rectangles, and keeps per-node state in the node's value
 * maps. Reading goes through the two createVisualComponent factories, which pick a canvas,
 * transition canvas, chapter group or member from the "type" attribute. Writing goes through the
 * outputXML overloads, which trim properties and embed PNG preview resources made by a preview
 * maker before the parent writes the rest. A property-change listener registered at construction
 * marks the node dirty on the event thread; caching detaches it and uncaching attaches it again,
 * while cached images live in temporary files whose paths are kept in transient values.
 */
package com.t4l.visual;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.OSTricks;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CacheableCommons;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.CustomRenderingHintsKey;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.HasBounds;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.Repaintable;
import com.t4l.awt.ShrinkingLasso;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.FileResolver;
import com.t4l.io.ResourceManager;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.deprecated.LinkDeprecationFilter;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.geom.Clipper;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * Builds on DocumentNode and adds Paintable, HasBounds and Assignable; subclasses supply
 * getCanvas, getOutline, getBounds and the two paint methods that take a tick.
 */
public abstract class VisualComponent extends DocumentNode implements Paintable, HasBounds,
		Assignable {

	/**
	 * A hint to indicate the conditions under which the mouse is interacting
	 * with this component.
	 * 
	 * @see #KEY_MOUSE_PRESSED
	 * @see #KEY_MOUSE_LOCATION
	 */
	public static final RenderingHints.Key KEY_MOUSE_MODE = CustomRenderingHintsKey.getKey("mouseMode");

	/**
	 * A hint holding the location of the mouse.
	 * 
	 * @see #KEY_MOUSE_MODE
	 * @see #KEY_MOUSE_PRESSED
	 */
	public static final RenderingHints.Key KEY_MOUSE_LOCATION = CustomRenderingHintsKey.getKey("mouseLocation");

	/**
	 * A hint indicating whether the mouse is pressed.
	 */
	public static final RenderingHints.Key KEY_MOUSE_PRESSED = CustomRenderingHintsKey.getKey("mousePressed");

	/** Property marking this component as cloneable. */
	public static final String CLONE_KEY = "clone";

	/** Whether this visual component is scalable. */
	public static final String SCALABLE_KEY = "scalable";

	/**
	 * Transient-value key under which cache(BufferedImage) stores the absolute path of the
	 * component's cached image file; getCachedFile and uncacheImage(dest) read it back, and the
	 * dirty listener ignores changes to it.
	 */
	public static final String CACHE_IMAGE_PATH = "cached image path";

	/**
	 * Persistent value key holding this component's Hyperlink; setLink writes it, null included,
	 * and getLink and getLinks read it.
	 */
	public static final String HYPERLINK_KEY = "hyperlink";

	/**
	 * A hint controlling whether images should be antialiased or should depend
	 * on the conditions of the rendering Graphics.
	 */
	public static RenderingHints.Key KEY_ANTIALIAS_IMAGES = CustomRenderingHintsKey.getKey("always antialias images");

	/**
	 * The default value of the KEY_ANTIALIAS_IMAGES hint. This means the
	 * antialiasing should depend upon the graphics context.
	 */
	public static Boolean VALUE_ANTIALIAS_IMAGES_DEFAULT = Boolean.TRUE;

	/**
	 * The "turn-off" value of the KEY_ANTIALIAS_IMAGES hint.
	 */
	public static Boolean VALUE_ANTIALIAS_IMAGES_OFF = Boolean.FALSE;

	/**
	 * PreviewMaker sets this hint to VALUE_INCLUDE_CONTROLS_FALSE on each preview graphics it
	 * creates.
	 */
	public static final RenderingHints.Key KEY_INCLUDE_CONTROLS = CustomRenderingHintsKey.getKey("include controls");

	public static final Boolean VALUE_INCLUDE_CONTROLS_FALSE = Boolean.FALSE;

	public static final Boolean VALUE_INCLUDE_CONTROLS_TRUE = Boolean.TRUE;

	public static final RenderingHints.Key KEY_RENDER_SCALED_CONTROLS = CustomRenderingHintsKey.getKey("scaled controls");

	public static final Boolean VALUE_RENDER_SCALED_CONTROLS_FALSE = Boolean.FALSE;

	public static final Boolean VALUE_RENDER_SCALED_CONTROLS_TRUE = Boolean.TRUE;

	public static final RenderingHints.Key KEY_RENDER_OBJECTS = CustomRenderingHintsKey.getKey("render all objects");

	public static final Boolean VALUE_RENDER_ALL_OBJECTS = Boolean.TRUE;

	public static final Boolean VALUE_RENDER_SELECTED_OBJECTS = Boolean.FALSE;

	public static final RenderingHints.Key KEY_PLAYBACK_MODE = CustomRenderingHintsKey.getKey("playback mode");

	public static final Boolean VALUE_PLAYBACK_MODE_FALSE = Boolean.FALSE;

	public static final Boolean VALUE_PLAYBACK_MODE_TRUE = Boolean.TRUE;

	/**
	 * A key used on the top level component to hold the Repaintable object.
	 */
	protected static final String REPAINTABLE_KEY = "repaintable";

	public static final RenderingHints.Key KEY_RESOLUTION = CustomRenderingHintsKey.getKey("resolution");

	public static final Boolean VALUE_RESOLUTION_QUALITY = Boolean.TRUE;

	public static final Boolean VALUE_RESOLUTION_SPEED = Boolean.FALSE;

	public static final RenderingHints.Key KEY_THUMBNAIL_RENDER = CustomRenderingHintsKey.getKey("thumbnail render");

	public static final Boolean VALUE_THUMBNAIL_RENDER_FALSE = Boolean.FALSE;

	public static final Boolean VALUE_THUMBNAIL_RENDER_TRUE = Boolean.TRUE;

	/** The size of the large preview generated during export */
	public static final String EXPORT_LARGE_PREVIEW = "export.large.preview";

	/** A PreviewMaker object from the export process */
	public static final String EXPORT_PREVIEW_MAKER = "export.preview.maker";

	/** A PreviewMaker object from the export process */
	public static final String EXPORT_LARGE_PREVIEW_MAKER = "export.large.preview.maker";

	/** A flag used to indicate whether or not this component is dirty */
	public static final String DIRTY_KEY = "dirty";

	/** The time at which this visual component was last made dirty */
	public static final String DIRTY_TIME = "dirty.time";

	/**
	 * Whether or not this component is protected from deletion by the user.
	 */
	public static final String PROTECTED_KEY = "protected";

	/**
	 * Whether the printing rendering hint was specified and is true or false.
	 * This is read by drawImage().
	 */
	public static final RenderingHints.Key KEY_PRINTING = CustomRenderingHintsKey.getKey("printing");

	/**
	 * drawImage compares the KEY_PRINTING hint against this value, so any other value, including
	 * an absent hint, counts as not printing.
	 */
	public static final Boolean VALUE_PRINTING_TRUE = Boolean.TRUE;

	public static final Boolean VALUE_PRINTING_FALSE = Boolean.FALSE;

	/**
	 * The listener field is initialized before this body runs, so it is non-null here; registering
	 * it routes later property changes through isDirtyTrigger.
	 */
	public VisualComponent() {
		super.addPropertyChangeListener(dirtyListener);
	}

	/**
	 * Static, so paintAndCache and uncacheImage(BufferedImage) are serialized across every
	 * component, not just within one.
	 */
	private static Object cachingLock = new Object();

	/**
	 * Tick passed by the paint overloads that take no tick.
	 */
	public static int DEFAULT_TICK = -1;

	public static int MIN_TICK = 0;

	public static int MAX_TICK = 100;

	/**
	 * Makes this component mirror c: it rebuilds the child list, then copies c's values through
	 * assignValues. With cloneChildren, slot a pairs this component's a-th child with c's a-th
	 * child. A child of exactly the same class is reused and updated via assign; otherwise a clone
	 * of c's child takes its place. Without cloneChildren, c's own child nodes are installed
	 * rather than copies.
	 */
	protected void assignComponent(com.t4l.visual.VisualComponent c,
			boolean cloneChildren) {

		Vector<DocumentNode> newChildren = new Vector<DocumentNode>();

		if (cloneChildren) {
			// 1. replace our children with clones of the children of c,
			// reusing as many existing children as possible
			newChildren = new Vector<DocumentNode>();
			// newChildren gets exactly one entry per child of c, in c's order; existing children
			// are only candidates for reuse at the same index.
			for (int a = 0; a < c.getChildCount(); a++) {
				com.t4l.visual.VisualComponent child = (com.t4l.visual.VisualComponent) c
						.getChildAt(a);

				com.t4l.visual.VisualComponent existingChild = (a < getChildCount()) ? (com.t4l.visual.VisualComponent) getChildAt(a)
						: null;

				// if I already have the appropriate child, then reuse it, if it
				// is the same kind of component
				boolean reuse = existingChild != null
						&& existingChild.getClass().equals(child.getClass());

				com.t4l.visual.VisualComponent newChild;
				if (reuse) {
					newChild = existingChild;
					newChild.assign(child);
				} else {
					newChild = (com.t4l.visual.VisualComponent) child.cloneNode();

					// A fresh clone may carry an ID already held elsewhere in the document. If the
					// holder lies outside this subtree, a new unique ID is derived from the old
					// one; IDs held inside this subtree are left as they are.
					DocumentNode existingNode = getDocument().getObjectByID(
							newChild.getID());
					if (existingNode != null
							&& (!existingNode.isDescendantOf(this)))
						newChild.setID(DocumentNodeUtils.generateUniqueID(
								existingNode.getID(), getDocument(), null));
				}
				newChildren.add(newChild);
			}
			replaceAll(DocumentNodeUtils.toDocumentNodeArray(newChildren),
					newChildren.size());

			// 2. go through all object animation sequences once more, now
			// reestablishing proper trigger objects
			for (int a = 0; a < c.getChildCount(); a++) {

				com.t4l.visual.VisualComponent child = (com.t4l.visual.VisualComponent) c
						.getChildAt(a);
				if (child instanceof com.t4l.visual.VisualMember && ((com.t4l.visual.VisualMember) child).isObjectAnimationSupported()) {
					com.t4l.visual.VisualMember member = (com.t4l.visual.VisualMember) child;
					// newChildren.get(a) is the copy of c's a-th child, because pass one added
					// exactly one entry per child of c, in c's order.
					com.t4l.visual.VisualMember newMember = (com.t4l.visual.VisualMember) newChildren.get(a);

					if (member.hasObjectAnimationSequence()) {
						ObjectAnimationSequence seq = member
								.getObjectAnimationSequence();

						// The trigger is looked up in c's document. One equal to c is rewired to
						// this component, and one among c's children is rewired to the copy at the
						// same index. Any other trigger is left unchanged.
						com.t4l.visual.VisualComponent trigger = seq.getTriggerComponent(c.getDocument());
						if (trigger == c) {
							newMember.getObjectAnimationSequence().setTrigger(
									this);
						} else if ((trigger != null)
								&& (c.getIndex(trigger) != -1)) {
							// the trigger is one of the siblings
							int index = c.getIndex(trigger);
							com.t4l.visual.VisualMember newTrigger = (com.t4l.visual.VisualMember) newChildren
									.get(index);
							newMember.getObjectAnimationSequence().setTrigger(
									newTrigger);
						}
					}
				}
			}

		} else {
			// c's child nodes themselves are installed here, not copies.
			replaceAll(c.getChildArray(), c.getChildCount());
		}

		// now make this the same value
		assignValues(c, true);
	}

	/**
	 * Membership test by reference identity (==), not equals; an empty array gives false.
	 */
	private static boolean contains(Object[] array, Object element) {
		for (int a = 0; a < array.length; a++)
			if (array[a] == element)
				return true;
		return false;
	}

	/**
	 * Returns a paint mirrored left-to-right within r, for the texture and gradient types it
	 * knows. Texture images are flipped into a new CachingTexturePaint. Gradient types are rebuilt
	 * with their defining points or bounds mirrored, keeping their colors and intervals. Any other
	 * paint, null included, is returned unchanged.
	 */
	public static Paint flipPaintHorizontal(Paint p, Rectangle2D r) {
		if (p instanceof IsTexturePaint) {
			BufferedImage image1 = ((IsTexturePaint) p).getImage();
			BufferedImage image2 = MiscAWT.flipHorizontal(image1);
			image1.flush();

			Rectangle2D anchorRect = null;
			// An IsTexturePaint that is not a java.awt.TexturePaint is cast to CachingTexturePaint
			// to reach its anchor rectangle.
			if (p instanceof TexturePaint)
				anchorRect = MiscAWT.flipHorizontal(((TexturePaint) p)
						.getAnchorRect(), r);
			else
				anchorRect = MiscAWT.flipHorizontal(
						((CachingTexturePaint) p).getAnchorRect(), r);

			return new CachingTexturePaint(image2, anchorRect);
		} else if (p instanceof RadialGradientPaintExt) {
			Rectangle2D r2 = ((RadialGradientPaintExt) p).getBounds();
			r2 = MiscAWT.flipHorizontal(r2, r);
			return new RadialGradientPaintExt(r2, ((RadialGradientPaintExt) p)
					.getColors(), ((RadialGradientPaintExt) p).getIntervals());
		} else if (p instanceof GradientPaintExt) {
			Point2D p1 = ((GradientPaintExt) p).getStart();
			Point2D p2 = ((GradientPaintExt) p).getEnd();

			p1 = MiscAWT.flipHorizontal(p1, r);
			p2 = MiscAWT.flipHorizontal(p2, r);

			return new GradientPaintExt(p1, p2, ((GradientPaintExt) p)
					.getIntervals(), ((GradientPaintExt) p).getColors(),
					((GradientPaintExt) p).isCyclic());
		} else if (p instanceof CircularGradientPaintExt) {
			Point2D p1 = ((CircularGradientPaintExt) p).getPoint1();
			Point2D p2 = ((CircularGradientPaintExt) p).getPoint2();

			p1 = MiscAWT.flipHorizontal(p1, r);
			p2 = MiscAWT.flipHorizontal(p2, r);

			return new CircularGradientPaintExt(p1, p2,
					((CircularGradientPaintExt) p).getColors(),
					((CircularGradientPaintExt) p).getIntervals());
		} else if (p instanceof AngularGradientPaint) {
			Point2D p1 = ((AngularGradientPaint) p).getCenter();
			Point2D p2 = ((AngularGradientPaint) p).getPoint2();

			p1 = MiscAWT.flipHorizontal(p1, r);
			p2 = MiscAWT.flipHorizontal(p2, r);

			return new AngularGradientPaint(p1, p2,
					((AngularGradientPaint) p).getColors(),
					((AngularGradientPaint) p).getIntervals());
		}
		return p;
	}

	/**
	 * Vertical counterpart of flipPaintHorizontal: the same paint types and the same fallback of
	 * returning p unchanged, but mirrored top-to-bottom within r.
	 */
	public static Paint flipPaintVertical(Paint p, Rectangle2D r) {
		if (p instanceof IsTexturePaint) {
			BufferedImage image1 = ((IsTexturePaint) p).getImage();
			BufferedImage image2 = MiscAWT.flipVertical(image1);
			image1.flush();

			Rectangle2D anchorRect = null;
			if (p instanceof TexturePaint)
				anchorRect = MiscAWT.flipVertical(((TexturePaint) p)
						.getAnchorRect(), r);
			else
				anchorRect = MiscAWT.flipVertical(
						((CachingTexturePaint) p).getAnchorRect(), r);

			return new CachingTexturePaint(image2, anchorRect);
		} else if (p instanceof RadialGradientPaintExt) {
			Rectangle2D r2 = ((RadialGradientPaintExt) p).getBounds();
			r2 = MiscAWT.flipVertical(r2, r);
			return new RadialGradientPaintExt(r2, ((RadialGradientPaintExt) p)
					.getColors(), ((RadialGradientPaintExt) p).getIntervals());
		} else if (p instanceof GradientPaintExt) {
			Point2D p1 = ((GradientPaintExt) p).getStart();
			Point2D p2 = ((GradientPaintExt) p).getEnd();

			p1 = MiscAWT.flipVertical(p1, r);
			p2 = MiscAWT.flipVertical(p2, r);

			return new GradientPaintExt(p1, p2, ((GradientPaintExt) p)
					.getIntervals(), ((GradientPaintExt) p).getColors(),
					((GradientPaintExt) p).isCyclic());
		} else if (p instanceof CircularGradientPaintExt) {
			Point2D p1 = ((CircularGradientPaintExt) p).getPoint1();
			Point2D p2 = ((CircularGradientPaintExt) p).getPoint2();

			p1 = MiscAWT.flipVertical(p1, r);
			p2 = MiscAWT.flipVertical(p2, r);

			return new CircularGradientPaintExt(p1, p2,
					((CircularGradientPaintExt) p).getColors(),
					((CircularGradientPaintExt) p).getIntervals());
		} else if (p instanceof AngularGradientPaint) {
			Point2D p1 = ((AngularGradientPaint) p).getCenter();
			Point2D p2 = ((AngularGradientPaint) p).getPoint2();

			p1 = MiscAWT.flipVertical(p1, r);
			p2 = MiscAWT.flipVertical(p2, r);

			return new AngularGradientPaint(p1, p2,
					((AngularGradientPaint) p).getColors(),
					((AngularGradientPaint) p).getIntervals());

		}
		return p;
	}

	/**
	 * Builds the nodes for the element under the reader's current event from its "type" attribute.
	 * canvas and transitionCanvas give a one-element array of that canvas. chapter and pixie3 give
	 * a group node, or null when ignoreChapters is set. Any other type goes to DocumentNodeFactory
	 * as a member, while "undefined" first looks for the real type.
	 */
	public static DocumentNode[] createVisualComponent(
			StaxDocumentReader docReader, DocumentNodeParseContext context,
			boolean printErrors, boolean ignoreChapters, TaskDescription td) {
		XMLEvent e = docReader.currentEvent();
		String type = XMLUtils.getAttribute(e, "type");
		String resource = XMLUtils.getAttribute(e, "resource");

		List<String> nonVisualMembers = Arrays.asList(new String[] {
				"canvas", "transitionCanvas", "chapter", "pixie3" });

		DocumentNode ret[];

		if (type.equals("canvas"))
			ret = new VisualCanvas[] { new VisualCanvas(docReader, resource,
					context, printErrors, td, null ) };
		else if (type.equals("transitionCanvas"))
			ret = new TransitionCanvas[] { new TransitionCanvas(docReader,
					resource, context, printErrors, td, null ) };
		else if (type.equals("chapter")) {
			if (ignoreChapters)
				ret = null;
			else
				ret = new VisualCanvasGroup[] { new VisualCanvasGroup(docReader,
						context, null, false, td) };
		} else if (type.equals("pixie3")) {
			if (ignoreChapters)
				ret = null;
			else
				ret = new Pixie3Document[] { new Pixie3Document(docReader,
						context, null, false, td) };
		} else if (type.equals("undefined")) {
			// For "undefined", the type is reread from the current event unless there is none or
			// it is the document start; in that case events are consumed up to the first start
			// element. A stream error is swallowed, and whatever type was found so far is kept.
			try {
				if (docReader.currentEvent() != null
						&& !docReader.currentEvent().isStartDocument()) {
					type = XMLUtils.getAttribute(docReader.currentEvent(),
							"type");
					resource = XMLUtils.getAttribute(docReader.currentEvent(),
							"resource", null);
				} else {
					// advance to the first start element
					while (docReader.hasNext()) {
						XMLEvent event = docReader.nextEvent();
						if (event.isStartElement()) {
							type = XMLUtils.getAttribute(event, "type");
							resource = XMLUtils.getAttribute(event, "resource",
									null);
							break;
						}
					}
				}
			} catch (XMLStreamException ex) {

			}
			// Only the four non-member types recurse; everything else, including a type that still
			// reads "undefined", is built as a member.
			if (nonVisualMembers.contains(type))
				ret = createVisualComponent(docReader, context, printErrors,
						ignoreChapters, td);
			else
				ret = new VisualMember[] { DocumentNodeFactory
						.createVisualMember(docReader, context, td) };
		} else
			ret = new VisualMember[] { DocumentNodeFactory
					.createVisualMember(docReader, context, td) };

		return ret;

	}

	/**
	 * XMLTag counterpart: it steps into a nested "document" tag if present and reads the type from
	 * the value of its "type" child. Unlike the reader variant, chapter and pixie3 always yield
	 * null here.
	 */
	public static VisualComponent[] createVisualComponent(XMLTag tag,
			Map<String, URL> table, boolean printErrors, TaskDescription td) {
		if (tag.getTag("document") != null)
			tag = tag.getTag("document");

		XMLTag type = tag.getTag("type");

		if (type.getValue().equals("canvas"))
			return new VisualCanvas[] { new VisualCanvas(tag, table,
					printErrors, td, null ) };
		else if (type.getValue().equals("transitionCanvas"))
			return new TransitionCanvas[] { new TransitionCanvas(tag, table,
					printErrors, td, null ) };
		else if (type.getValue().equals("chapter")
				|| type.getValue().equals("pixie3"))
			return null;
		else
			return new VisualMember[] { DocumentNodeFactory
					.createVisualMember(tag, table, td) };

	}

	/**
	 * Rescales a stroke by the ratio of the two rectangles' areas; from 100x100 to 200x200 the
	 * factor is 4, so a 2-unit BasicStroke becomes 8 units wide. Dash lengths use the same factor,
	 * floored at 0.1 of their old length. A WaveStroke keeps width and amplitude at least 0.2 and
	 * wavelength at least 4. Other strokes are returned unchanged, and a zero-area original
	 * rectangle divides by zero.
	 */
	public static Stroke scale(Stroke s, Rectangle2D originalRect,
			Rectangle2D newRect) {

		float newRatio = (float) (newRect.getWidth() * newRect.getHeight());
		float oldRatio = (float) (originalRect.getWidth() * originalRect
				.getHeight());

		if (s instanceof BasicStroke) {
			BasicStroke b = (BasicStroke) s;
			float[] a = b.getDashArray();

			float newWidth = b.getLineWidth() * newRatio / oldRatio;

			if (a == null || a.length == 0)
				return new BasicStroke(newWidth, b.getEndCap(), b.getLineJoin(),
						b.getMiterLimit());
			else {
				// Each dash entry is scaled in place in the array from getDashArray before that
				// array goes to the new stroke; the dash phase is kept as it was.
				for (int i = 0; i < a.length; i++)
					a[i] = (float) (a[i] * Math.max(newRatio / oldRatio, 0.1));

				return new BasicStroke(newWidth, b.getEndCap(), b.getLineJoin(),
						b.getMiterLimit(), a, b.getDashPhase());
			}
		} else if (s instanceof WaveStroke) {
			WaveStroke w = (WaveStroke) s;
			float newWidth = w.getLineWidth() * newRatio / oldRatio;

			w = new WaveStroke((float) Math.max(0.2, newWidth),
					Math.max(4, w.getWaveLength() * newRatio / oldRatio),
					(float) Math.max(0.2, w.getWaveAmplitude() * newRatio
							/ oldRatio));

			return w;
		} else
			return s;
	}

	/**
	 * Moves a paint's geometry from originalRect into newRect, using the point and rectangle
	 * overloads below on its anchor rectangle, bounds or defining points. It then builds a new
	 * paint of the same kind with the same colors and intervals. Texture paints always come back
	 * as a CachingTexturePaint around the same image; unknown paint types are returned unchanged.
	 */
	public static Paint scale(Paint p, Rectangle2D originalRect,
			Rectangle2D newRect) {

		if (p instanceof IsTexturePaint) {
			Rectangle2D r = ((IsTexturePaint) p).getAnchorRect();
			scale(r, originalRect, newRect);

			return new CachingTexturePaint(((IsTexturePaint) p).getImage(), r);
		} else if (p instanceof RadialGradientPaintExt) {
			Rectangle2D r = ((RadialGradientPaintExt) p).getBounds();
			scale(r, originalRect, newRect);

			return new RadialGradientPaintExt(r, ((RadialGradientPaintExt) p)
					.getColors(), ((RadialGradientPaintExt) p).getIntervals());
		} else if (p instanceof GradientPaintExt) {
			Point2D p1 = ((GradientPaintExt) p).getStart();
			Point2D p2 = ((GradientPaintExt) p).getEnd();

			scale(p1, originalRect, newRect);
			scale(p2, originalRect, newRect);

			return new GradientPaintExt(p1, p2, ((GradientPaintExt) p)
					.getIntervals(), ((GradientPaintExt) p).getColors(),
					((GradientPaintExt) p).isCyclic());
		} else if (p instanceof CircularGradientPaintExt) {
			Point2D p1 = ((CircularGradientPaintExt) p).getPoint1();
			Point2D p2 = ((CircularGradientPaintExt) p).getPoint2();

			scale(p1, originalRect, newRect);
			scale(p2, originalRect, newRect);

			return new CircularGradientPaintExt(p1, p2,
					((CircularGradientPaintExt) p).getColors(),
					((CircularGradientPaintExt) p).getIntervals());
		} else if (p instanceof AngularGradientPaint) {
			Point2D p1 = ((AngularGradientPaint) p).getCenter();
			Point2D p2 = ((AngularGradientPaint) p).getPoint2();

			scale(p1, originalRect, newRect);
			scale(p2, originalRect, newRect);

			return new AngularGradientPaint(p1, p2,
					((AngularGradientPaint) p).getColors(),
					((AngularGradientPaint) p).getIntervals());
		}

		return p;
	}

	/* Sets the hyperlink of this object, or null for none */
	public void setLink(Hyperlink link) {
		setValue(HYPERLINK_KEY, link);
	}

	/**
	 * Sets the Repaintable on the top level VisualComponent.
	 */
	public void setRepaintable(Repaintable r) {
		// The Repaintable is stored only at the top of the chain of VisualComponent parents. A
		// node whose parent is not a VisualComponent is that top and keeps it as a transient
		// value. Any other node climbs to the top and delegates there, so one chain shares a
		// single Repaintable.
		if (!(getParent() instanceof VisualComponent)) {
			setTransientValue(REPAINTABLE_KEY, r);
			return;
		}

		VisualComponent c = this;
		while (c.getParent() instanceof VisualComponent)
			c = (VisualComponent) c.getParent();
		c.setRepaintable(r);
	}

	/*
	 * A Repaintable object to repaint when this VisualComponent changes in
	 * appearance, taken from the top level VisualComponent.
	 */
	public Repaintable getRepaintable() {
		// Mirrors setRepaintable by reading the transient value on the topmost VisualComponent
		// ancestor.
		if (!(getParent() instanceof VisualComponent))
			return (Repaintable) getTransientValue(REPAINTABLE_KEY);

		VisualComponent c = this;
		while (c.getParent() instanceof VisualComponent)
			c = (VisualComponent) c.getParent();
		return c.getRepaintable();
	}

	/**
	 * Returns the VisualCanvas that ultimately owns this VisualComponent.
	 */
	public abstract VisualCanvas getCanvas();

	/*
	 * @see #setLink
	 */
	public Hyperlink getLink() {
		return (Hyperlink) getValue(HYPERLINK_KEY);
	}

	/**
	 * True while the current appearance has not been written to the cache image. paintAndCache and
	 * cache(bi, key) skip work when it is false; doCache and a successful cache clear it, and
	 * doUncache sets it again.
	 */
	public boolean needsToCache = true;

	/**
	 * Returns a list of all hyperlinks for this object. This includes the
	 * hyperlink associated with this object and all its children.
	 */
	public Hyperlink[] getLinks() {
		// A leaf returns its own link; without one, it returns either an empty array or a single
		// blank Hyperlink, depending on includeEmptyLinks. A parent collects its own link first,
		// then the links of each child in child order, recursively.
		Hyperlink link = getLink();

		if (getChildCount() == 0) {
			if (link == null) {
				if (!includeEmptyLinks())
					return new Hyperlink[0];
				else
					return new Hyperlink[] { new Hyperlink() };
			} else
				return new Hyperlink[] { link };
		}

		Vector<Hyperlink> v = new Vector<Hyperlink>();
		if (link != null)
			v.add(link);

		for (int a = 0; a < getChildCount(); a++) {
			com.t4l.visual.VisualComponent c = (com.t4l.visual.VisualComponent) getChildAt(a);
			Hyperlink links[] = c.getLinks();
			for (int b = 0; b < links.length; b++)
				v.add(links[b]);
		}

		// drop empty links (type 0) if they are not wanted
		if (!includeEmptyLinks()) {
			// The index only advances when nothing is removed, because a removal shifts the next
			// entry into the current slot; for example, [none, file, none] leaves [file].
			for (int a = 0; a < v.size();) {
				Hyperlink l = v.get(a);
				if (l.getType() == Hyperlink.TYPE_NONE)
					v.remove(a);
				else
					a++;
			}
		}

		return v.toArray(new Hyperlink[v.size()]);
	}

	/**
	 * Returns whether or not empty hyperlinks (of type 0) should be included.
	 */
	protected boolean includeEmptyLinks() {
		// Subclasses return false to make getLinks drop TYPE_NONE links, so that leaves without a
		// link contribute nothing.
		return true;
	}

	/**
	 * Returns the Hyperlink that is positioned at the provided point.
	 */
	public Hyperlink getLink(Point2D p) {
		// A link on this component wins over any child link, wherever p falls.
		Hyperlink obj = getLink();
		if (obj != null)
			return obj;

		// visual members test their children against the transformed point
		Point2D p2 = p;
		// For a member, p is mapped through its transform, and the children are hit-tested in the
		// mapped coordinates.
		if (this instanceof VisualMember)
			p2 = ((VisualMember) this).getTransform().transform(p, null);

		// Children are tried from last to first, and the first that contains the point and yields
		// a link decides. A child that contains p but has no link does not stop the search.
		for (int a = getChildCount() - 1; a >= 0; a--) {
			com.t4l.visual.VisualComponent c = (com.t4l.visual.VisualComponent) getChildAt(a);
			if (c.contains(p2)) {
				obj = c.getLink(p2);
				if (obj != null)
					return obj;
			}
		}

		return null;
	}

	@Override
	public void resolveFiles(FileResolver resolver) {
		// fix up the file hyperlinks of this object
		Hyperlink[] links = getLinks();
		for (int a = 0; a < links.length; a++)
			if (links[a].getType() == Hyperlink.TYPE_FILE) {
				File originalFile = (File) links[a].getObject();
				File resolvedFile = resolver.resolve(originalFile, true);
				if (!resolvedFile.equals(originalFile)) {
					System.out.println("resolved \"" + originalFile.getPath()
							+ "\" to \"" + resolvedFile + "\"");
					links[a].setObject(resolvedFile);
				} else if (!originalFile.exists())
					System.out.println("could not resolve \""
							+ originalFile.getPath() + "\"");
			}

		// and the children too
		super.resolveFiles(resolver);
	}

	/**
	 * Returns whether this object has been marked as modified.
	 */
	public boolean isDirty() {

		// An absent flag reads as clean.
		Boolean b = (Boolean) getTransientValue(DIRTY_KEY);
		if (b == null)
			return false;
		return b.booleanValue();
	}

	/**
	 * Sets whether this component is dirty.
	 */
	public void setDirty(boolean b) {
		// The flag is written only when it changes, while every true call refreshes DIRTY_TIME; a
		// false call leaves DIRTY_TIME at its last value.
		Boolean oldValue = (Boolean) getTransientValue(DIRTY_KEY);
		if ((oldValue == null) || (oldValue.booleanValue() != b))
			setTransientValue(DIRTY_KEY, b);

		if (b)
			setTransientValue(DIRTY_TIME,
					new Long(System.currentTimeMillis()));
	}

	/**
	 * Whether this component has been protected from deletion actions
	 */
	public boolean isProtected() {
		Boolean b = (Boolean) getValue(PROTECTED_KEY);
		if (b == null)
			return false;
		return b.booleanValue();
	}

	/**
	 * set whether this should be protected from deletion
	 */
	public void setProtected(boolean value) {
		// Unprotecting stores null instead of FALSE, and isProtected treats null as false.
		if (value)
			setValue(PROTECTED_KEY, Boolean.TRUE);
		else
			setValue(PROTECTED_KEY, null);
	}

	@Override
	public void loadKeys(StaxDocumentReader docReader,
			DocumentNodeParseContext context) {
		// After the parent has loaded the stored keys, any loaded preview values are cleared;
		// setValue allows this because it only rejects non-null values for those two keys.
		super.loadKeys(docReader, context);

		setValue("large_preview", null);
		setValue("preview", null);

		// A TTSEntry audio value is tied to this component's document by setTextBoxRoot once
		// loading is done.
		if ((getValue(AudioUtilities.KEY_AUDIO) != null)
				&& (getValue(AudioUtilities.KEY_AUDIO) != null)
				&& (getValue(AudioUtilities.KEY_AUDIO) instanceof TTSEntry)) {
			Object ae = getValue(AudioUtilities.KEY_AUDIO);

			TTSEntry te = (TTSEntry) ae;
			te.setTextBoxRoot(getDocument());
		}
	}

	/*
	 * Loads the keys in 'tag' for this object, clears the preview keys and
	 * filters deprecated links.
	 */
	@Override
	public void loadKeys(XMLTag tag, Map<String, URL> resources) {
		// Same steps as the reader variant, then LinkDeprecationFilter runs on this component once
		// its keys, hyperlink included, are loaded.
		super.loadKeys(tag, resources);

		// first clear any derivative keys
		setValue("large_preview", null);
		setValue("preview", null);

		if ((getValue(AudioUtilities.KEY_AUDIO) != null)
				&& (getValue(AudioUtilities.KEY_AUDIO) != null)
				&& (getValue(AudioUtilities.KEY_AUDIO) instanceof TTSEntry)) {
			Object ae = getValue(AudioUtilities.KEY_AUDIO);

			TTSEntry te = (TTSEntry) ae;
			te.setTextBoxRoot(getDocument());
		}
		LinkDeprecationFilter.filter(this);
	}

	/**
	 * Same as requestID, but refuses the id -1.
	 */
	@Override
	public boolean requestID(long id) {
		// -1 is refused before the parent sees it, so this method never assigns that ID.
		if (id == -1)
			return false;
		return super.requestID(id);
	}

	// "preview" and "large_preview" are reserved and may only be cleared
	@Override
	public boolean setValue(String key, Object obj)
	{
		// Both checks run before super.setValue, so a non-null value for either reserved key
		// throws a RuntimeException and nothing is stored; null passes through, which is how
		// loadKeys clears them.
		if (key.equals("preview") && (obj != null))
			throw new RuntimeException(
					"The key \"preview\" is a reserved keyword; you cannot use it.");
		if (key.equals("large_preview") && (obj != null))
			throw new RuntimeException(
					"The key \"large_preview\" is a reserved keyword; you cannot use it.");
		return super.setValue(key, obj);
	}

	/**
	 * Returns a value specifying whether or not this object can be cloned.
	 */
	public boolean isCloneable() {
		// Defaults to false when the key is absent; setCloneable(false) stores null rather than
		// FALSE.
		return getBooleanValue(CLONE_KEY, false, false);
	}

	public void setCloneable(boolean clone) {
		setValue(CLONE_KEY, (clone) ? Boolean.TRUE : null);
	}

	/*
	 * @return Whether the component is scalable; true unless set otherwise.
	 */
	public boolean isScalable() {
		// Absent means scalable, so only an explicit FALSE turns scaling off.
		Boolean b = (Boolean) getValue(SCALABLE_KEY);
		if (b == null)
			return true;
		return b.booleanValue();
	}

	public void setScalable(boolean scalable) {
		setValue(SCALABLE_KEY, scalable);
	}

	public boolean intersects(Rectangle2D r) {
		// Tested against the absolute outline. Unlike contains, an EmptyShapeException from
		// getOutline reaches the caller here.
		return getOutline(true).intersects(r);
	}

	public boolean contains(Point2D p) {
		// A component whose outline is empty contains no point, so the exception becomes false.
		try {

			return getOutline(true).contains(p);
		} catch (EmptyShapeException e) {
			return false;
		}
	}

	public abstract Shape getOutline(boolean absolute);

	public abstract Rectangle2D getBounds();

	public Point2D getCenter() {
		// Center of getBounds, rounded to float precision.
		Rectangle2D r = getBounds();
		return new Point2D.Float((float) r.getCenterX(), (float) r.getCenterY());
	}

	@Override
	public void updateLocale(Locale l) {
		super.updateLocale(l);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
	}

	/**
	 * After the object data has been read, the transient text box root of a
	 * TTS audio entry is set again.
	 */
	@Override
	protected void readObjectData(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Once the parent has read the values, a TTSEntry audio value is tied to the document
		// again.
		super.readObjectData(in);

		Object obj = getValue(AudioUtilities.KEY_AUDIO);
		if (obj instanceof TTSEntry) {
			TTSEntry t = (TTSEntry) obj;
			t.setTextBoxRoot(getDocument());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Deserialization does not run this class's constructor, so the dirty listener is
		// registered here as the constructor would.
		super.addPropertyChangeListener(dirtyListener);
	}

	private void readObjectNoData() throws ObjectStreamException {
		// Runs when the stream holds no data for this class; the listener is registered the same
		// way.
		super.addPropertyChangeListener(dirtyListener);
	}

	/**
	 * Both hint sets are built once at class load and shared. paintAndCache and PreviewMaker use
	 * the quality set, and prep switches to the preview set when images are scaled up.
	 */
	public static RenderingHints qualityHints = getRenderingHints(true);

	public static RenderingHints previewHints = getRenderingHints(false);

	/**
	 * With quality true, every hint gets its quality or on value, with bilinear interpolation and
	 * pure stroke control. With quality false, the same hints get their speed or off value, with
	 * nearest-neighbour interpolation and normalized strokes.
	 */
	public static RenderingHints getRenderingHints(boolean quality) {
		RenderingHints h = null;

		if (quality) {
			h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			h.put(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			h.put(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			h.put(RenderingHints.KEY_DITHERING,
					RenderingHints.VALUE_DITHER_ENABLE);
			h.put(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			h.put(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			h
					.put(RenderingHints.KEY_RENDERING,
							RenderingHints.VALUE_RENDER_QUALITY);
			h.put(RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_PURE);
			h.put(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			h.put(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		} else {
			h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			h.put(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);
			h.put(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_SPEED);
			h.put(RenderingHints.KEY_DITHERING,
					RenderingHints.VALUE_DITHER_DISABLE);
			h.put(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			h.put(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);
			h.put(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_SPEED);
			h.put(RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_NORMALIZE);
			h.put(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			h.put(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		}

		return h;
	}

	/**
	 * Set by doCache and cleared by doUncache. getCacheState maps it to CACHED or UNCACHED, and
	 * PreviewMaker reads it directly to decide whether to cache again.
	 */
	private boolean isCached = false;

	@Override
	protected void doCache() {
		// The dirty listener is detached only after the parent cache step, so property changes
		// made during that step can still mark the component dirty.
		needsToCache = false;
		isCached = true;
		super.doCache();

		// stop tracking changes while cached
		super.removePropertyChangeListener(dirtyListener);
	}

	@Override
	protected void doUncache() {
		needsToCache = true;
		isCached = false;
		super.doUncache();
		// The dirty flag is cleared before the listener is attached again.
		setDirty(false);

		// resume tracking changes, once: uncache also runs on components that were never cached
		super.removePropertyChangeListener(dirtyListener);
		super.addPropertyChangeListener(dirtyListener);
	}

	// property names whose changes never make this component dirty
	static final String dirtyIgnorables[] = { REPAINTABLE_KEY,
			"paintingcanvasanimation", "name", "cached child index", DIRTY_KEY, DIRTY_TIME,
			"canvasanimationeditor.currenttarget", "resampled cached image path",
			CACHE_IMAGE_PATH, "last modified",
			"shadow image path", "prev.canvas.id",
			"next.canvas.id", "cached image transform",
			"cached untransformed clipping", "cache.filter.table",
			"cached image clipping", "cached image file path", "locked", "parent",
			"hiding children property", "id", "original id", "source",
			"RendererSnapshot.cached", "visualCanvasThumbnailManager",
			"cached image dy", "cached image dx",
			"preview", "large_preview" };

	/**
	 * A change whose old or new value is an instance of one of these classes never makes the
	 * component dirty.
	 */
	static final Class dirtyIgnorableClasses[] = { ObjectAnimationSequence.class };

	// marks this component dirty on the event dispatch thread when a relevant
	// property changes
	PropertyChangeListener dirtyListener = new PropertyChangeListener() {
		// Posted to the event thread by the listener. It clears the pending flag under the
		// listener's lock before setting dirty, and does nothing if the flag was already cleared;
		// a change arriving after that point can post a new runnable.
		class MakeDirtyRunnable implements Runnable {
			PropertyChangeEvent eventTrigger;

			/**
			 * Captured from ErrorManager when the runnable is created, which happens on the thread
			 * that reported the change.
			 */
			String stackTrace = ErrorManager.getStackTrace();

			MakeDirtyRunnable(PropertyChangeEvent e) {
				this.eventTrigger = e;
			}

			public void run() {
				synchronized (VisualComponent.this.dirtyListener) {
					if (!shouldMakeDirty)
						return;
					shouldMakeDirty = false;
				}
				setDirty(true);
			}
		}

		// True while a MakeDirtyRunnable is pending. It is guarded by the listener object and
		// keeps a burst of changes down to one posted runnable.
		boolean shouldMakeDirty = false;

		public void propertyChange(PropertyChangeEvent evt) {
			// Changes are ignored while the component is already dirty or a runnable is pending;
			// for example, three quick edits on a clean component post one runnable and set dirty
			// once.
			if (isDirtyTrigger(evt) && (!VisualComponent.this.isDirty())) {
				synchronized (VisualComponent.this.dirtyListener) {
					if (shouldMakeDirty)
						return;
					shouldMakeDirty = true;
				}
				MiscAWT.runInEventDispatchThread(false,
						new MakeDirtyRunnable(evt));
			}
		}
	};

	/** Override to specify certain events that should be ignored in particular */
	protected boolean isDirtyTrigger(PropertyChangeEvent e) {

		// Guava's Objects.equal treats two nulls as equal, so neither a null-to-null change nor
		// any change to an equal value is a trigger.
		if (Objects.equal(e.getOldValue(),e.getNewValue()))
			return false;

		String propertyName = e.getPropertyName();

		// Names match case-insensitively, so "Name" is ignored like "name". Any property starting
		// with "RendererSnapshot.currentSet", in any case, is ignored too.
		for (String s : dirtyIgnorables)
			if (s.equalsIgnoreCase(propertyName))
				return false;

		if (propertyName.toLowerCase().startsWith(
				"RendererSnapshot.currentSet".toLowerCase()))
			return false;

		for (Class<?> t : dirtyIgnorableClasses)
			if (t.isInstance(e.getOldValue()) || t.isInstance(e.getNewValue()))
				return false;

		return true;
	}

	/**
	 * Waits while the cache state is in flux, then returns whether this
	 * component can be uncached.
	 */
	public boolean isCached() {
		// While the state is FLUX, the calling thread polls every 10 ms and gives up with a
		// RuntimeException after 10 seconds. If the change in progress is recursive, it throws at
		// once instead of waiting. The result then comes from CacheableCommons.canUncache.
		if (getCacheState() == Cacheable.CacheState.FLUX) {
			if (isRecursiveCacheChange())
				throw new RuntimeException("undefined state");
			long start = System.currentTimeMillis();

			while (getCacheState() == Cacheable.CacheState.FLUX) {
				try {
					Thread.sleep(10);
				} catch (Exception ex) {
				}

				long elapsed = System.currentTimeMillis() - start;
				if (elapsed > 10000)
					throw new RuntimeException("timeout");
			}
		}
		return CacheableCommons.canUncache(this);
	}

	@Override
	public Cacheable.CacheState getCacheState() {
		// The node's own flag gives CACHED or UNCACHED, and that value is combined with the state
		// the parent class reports.
		Cacheable.CacheState myState = isCached ? Cacheable.CacheState.CACHED : Cacheable.CacheState.UNCACHED;
		return myState.combine(super.getCacheState());
	}

	public final void paint(Graphics g, boolean topleft, boolean includeChildren) {
		// DEFAULT_TICK (-1) is passed as the tick.
		paint(DEFAULT_TICK, g, topleft, includeChildren);
	}

	public final void paint(Graphics g, boolean topleft) {
		paint(DEFAULT_TICK, g, topleft);
	}

	public abstract void paint(float tick, Graphics g, boolean topleft);

	public abstract void paint(float tick, Graphics g, boolean topleft,
			boolean includeChildren);

	/**
	 * Renders this component at quality into i and caches it under the shared static lock, unless
	 * needsToCache is already false. The transform maps the component's size, enlarged to bounds
	 * where bounds is bigger, onto the image. A 400x200 component into a 200x100 image scales by
	 * 0.5 on both axes; bounds of 500x100 give w=500, h=200, so the scales are 0.4 and 0.5.
	 */
	protected void paintAndCache(BufferedImage i, Dimension bounds,
			boolean clearImageFirst) {
		synchronized (cachingLock) {
			if (!needsToCache) {
				return;
			}

			// The timestamp is taken before painting, so it marks when this cache pass started.
			lastCachedAt = System.currentTimeMillis();

			if (clearImageFirst)
				ImageUtilities.clearImage(i);
			Graphics2D g = (Graphics2D) i.getGraphics();
			AffineTransform oldT = g.getTransform();

			int w = getWidth();
			int h = getHeight();

			if (bounds != null) {
				if (w < bounds.width)
					w = bounds.width;
				if (h < bounds.height)
					h = bounds.height;
			}

			g.setTransform(AffineTransform.getScaleInstance(i.getWidth()
					/ (double) w,
					i.getHeight() / (double) h));
			g.setRenderingHints(qualityHints);
			// paint(g, true) uses DEFAULT_TICK. The previous transform is restored before the
			// image is cached, and only then is the graphics disposed.
			paint(g, true);
			g.setTransform(oldT);
			cache(i);
			g.dispose();
		}
	}

	// saves the bufferedimage to the cache. 'prefix' defines the prefix to the
	// unique name that the cache will have
	public File cache(BufferedImage bi, String prefix, String valueName)
			throws IOException {
		// Passing a null file makes the four-argument cache create a new temporary file.
		return cache(null, bi, prefix, valueName);
	}

	/**
	 * saves the bufferedimage to the cache. 'prefix' defines the prefix to the
	 * unique name that the cache will have
	 * 
	 * @param cacheFile
	 *            the file to use, if any. Otherwise, null to generate a new
	 *            file.
	 */
	public File cache(File cacheFile, BufferedImage bi, String prefix,
			String valueName) throws IOException {
		// Without a prefix, "img" is used. Without a file, a temporary file is created from the
		// component's unique ID, the prefix and the extension from MiscAWT.getTempImageExt. When
		// valueName is given, the file's absolute path is stored as a transient value under it.
		if (prefix == null)
			prefix = "img";

		if (cacheFile == null)
			cacheFile = FileManager.createTempFile(getUniqueID(), null, prefix,
					MiscAWT.getTempImageExt(), true);

		MiscAWT.cache(bi, cacheFile);

		if (valueName != null)
			setTransientValue(valueName, cacheFile.getAbsolutePath());
		return cacheFile;
	}

	protected void cache(BufferedImage bi) {
		// Stores under CACHE_IMAGE_PATH.
		cache(bi, CACHE_IMAGE_PATH);
	}

	protected void cache(BufferedImage bi, String key) {
		// nothing to do if the image is already cached and unchanged
		if ((!needsToCache) && (getTransientValue(key) != null))
			return;

		// The file is named with the prefix "cvc". After a successful write needsToCache is false,
		// so a second call with the same stored key returns early. An IOException is rethrown as a
		// RuntimeException carrying only its message.
		try {
			File file = cache(bi, "cvc", key);
			setTransientValue(key, file.getAbsolutePath());
			needsToCache = false;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public BufferedImage uncacheImage(BufferedImage dest) throws Exception {
		synchronized (cachingLock) {
			// Reads the path stored under CACHE_IMAGE_PATH while holding the static lock shared
			// with paintAndCache.
			return uncacheImage(dest, com.t4l.visual.VisualComponent.CACHE_IMAGE_PATH);
		}
	}

	public BufferedImage uncacheImage(BufferedImage dest, String valueName)
			throws IOException {

		// Without a stored path, this throws a RuntimeException naming the class, the component
		// and the key. If MiscAWT.uncache fails for any reason, the file is read again with
		// ImageUtilities.createBufferedImage, which is not given dest.
		String s = (String) getTransientValue(valueName);
		if (s == null)
			throw new RuntimeException("Attempt to uncache "
					+ getClass().getName() + ": \"" + toString()
					+ "\", but there was no file cache to read for the key \""
					+ valueName + "\".");
		File file = new File(s);
		BufferedImage bi;
		try {
			bi = MiscAWT.uncache(dest, file);
		} catch (Exception ex) {
			bi = ImageUtilities.createBufferedImage(file);
		}
		return bi;
	}

	/**
	 * Returns a set containing all keys that should not be mastered.
	 */
	@Override
	protected Set<String> getDoNotMasterProperties() {
		// Guava's Sets.union returns an unmodifiable view over both sets; the audio key and
		// "locked" are added to what the parent excludes.
		return Sets.union(super.getDoNotMasterProperties(), ImmutableSet.of(AudioUtilities.KEY_AUDIO, "locked"));
	}

	/**
	 * Removes the "locked" property from this component and its children where
	 * it is not needed.
	 */
	public void trimProperties() {
		// Recursive over all children; every unlocked node gets "locked" set to null. Both
		// outputXML overloads call this before anything is written.
		if (!isLocked())
			setValue("locked", null);

		for (int a = 0; a < getChildCount(); a++)
			((com.t4l.visual.VisualComponent) getChildAt(a)).trimProperties();
	}

	/**
	 * Chooses how export previews are built: true uses createPreviewImage at a bounded size, false
	 * renders the component at full size.
	 */
	boolean saveScaled = true;

	/**
	 * Default preview maker, created lazily by createPreviewImage and then reused for this
	 * component.
	 */
	PreviewMaker VCPreviewMaker;

	/**
	 * Outputs this object, with its preview images, to the document in xml
	 * format.
	 * 
	 * @param writer
	 *            The writer to which data is written.
	 */
	@Override
	public void outputXML(XMLStreamWriter writer, ResourceManager rm)
			throws XMLStreamException {

		// Properties are trimmed first, so the parent's output below sees the trimmed values.
		trimProperties();

		// Each preview is written before the parent's own output, as a property element with its
		// key, type "resource" and the resource name as text; the PNG is encoded by the writer
		// passed to addUniqueResource. Any exception while making or adding a preview is logged,
		// and export carries on without that preview.
		if (supportsPreview())
			try {
				if (saveScaled) {
					// Small previews fit within the square from getMaximumPreviewSize, which is
					// 150x150 unless the preference changes it.
					Dimension d = getMaximumPreviewSize();
					final BufferedImage bi = createPreviewImage(d);
					String name = rm.addUniqueResource("preview.png",
							new EncodedResourceWriter() {

								@Override
								public void encodeResource(OutputStream out)
										throws IOException {
									ImageUtilities.writePNG(bi, out);
								}

								public boolean isComparable() {
									return true;
								}
							}, 3);
					writer.writeStartElement("property");
					writer.writeAttribute("key", "preview");
					writer.writeAttribute("type", "resource");
					writer.writeCharacters(name);
					writer.writeEndElement();
				} else {
					Object obj = this;
					BufferedImage bi;
					// Canvases are painted at their own width and height into a checked-out image;
					// other components are rendered by MiscAWT.paint.
					if (obj instanceof VisualCanvas) {
						bi = ImageUtilities.checkoutImage(getWidth(),
								getHeight(), BufferedImage.TYPE_INT_ARGB);

						Graphics2D g = bi.createGraphics();
						paint(g, true);
						g.dispose();
					} else
						bi = MiscAWT.paint(new Object[] { this }, null, false,
								false, true);

					final BufferedImage bicopy = bi;
					String name = rm.addUniqueResource("preview.png",
							new EncodedResourceWriter() {

								@Override
								public void encodeResource(OutputStream out)
										throws IOException {
									ImageUtilities.writePNG(bicopy, out);
								}

								public boolean isComparable() {
									return true;
								}
							}, 3);
					writer.writeStartElement("property");
					writer.writeAttribute("key", "preview");
					writer.writeAttribute("type", "resource");
					writer.writeCharacters(name);
					writer.writeEndElement();
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}

		if (supportsLargePreview())
			try {
				if (saveScaled) {
					// Large previews fit within 250x250 unless a Dimension is stored as the
					// EXPORT_LARGE_PREVIEW transient value, which then replaces it; a value of any
					// other type is ignored.
					Dimension d = new Dimension(250, 250);

					// use an overridden preview size if one was set
					Object kd = getTransientValue(EXPORT_LARGE_PREVIEW);
					if (kd != null && kd instanceof Dimension)
						d = (Dimension) kd;

					final BufferedImage bi = createPreviewImage(d);
					String name = rm.addUniqueResource("large_preview.png",
							new EncodedResourceWriter() {

								@Override
								public void encodeResource(OutputStream out)
										throws IOException {
									ImageUtilities.writePNG(bi, out);
								}

								public boolean isComparable() {
									return true;
								}
							}, 3);
					writer.writeStartElement("property");
					writer.writeAttribute("key", "large_preview");
					writer.writeAttribute("type", "resource");
					writer.writeCharacters(name);
					writer.writeEndElement();
				} else {
					Object obj = this;
					BufferedImage bi;
					if (obj instanceof VisualCanvas) {
						bi = ImageUtilities.checkoutImage(getWidth(),
								getHeight(), BufferedImage.TYPE_INT_ARGB);

						Graphics2D g = bi.createGraphics();
						paint(g, true);
						g.dispose();
					} else
						bi = MiscAWT.paint(new Object[] { this }, null, false,
								false, true);

					final BufferedImage bicopy = bi;
					String name = rm.addUniqueResource("large_preview.png",
							new EncodedResourceWriter() {

								@Override
								public void encodeResource(OutputStream out)
										throws IOException {
									ImageUtilities.writePNG(bicopy, out);
								}

								public boolean isComparable() {
									return true;
								}
							}, 3);
					writer.writeStartElement("property");
					writer.writeAttribute("key", "large_preview");
					writer.writeAttribute("type", "resource");
					writer.writeCharacters(name);
					writer.writeEndElement();
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}

		super.outputXML(writer, rm);
	}

	@Override
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {

		// Same sequence as the XMLStreamWriter variant, but each preview is printed as a key line
		// followed by a resource line at the given offset.
		trimProperties();

		if (supportsPreview())
			try {
				if (saveScaled) {
					Dimension d = getMaximumPreviewSize();
					final BufferedImage bi = createPreviewImage(d);
					String name = rm.addUniqueResource("preview.png",
							new EncodedResourceWriter() {

								@Override
								public void encodeResource(OutputStream out)
										throws IOException {
									ImageUtilities.writePNG(bi, out);
								}

								public boolean isComparable() {
									return true;
								}
							}, 3);
					out.println(offset + "<key>preview</key>\n" + offset
							+ "<resource>" + name + "</resource>");
				} else {
					Object obj = this;
					BufferedImage bi;
					if (obj instanceof VisualCanvas) {
						bi = ImageUtilities.checkoutImage(getWidth(),
								getHeight(), BufferedImage.TYPE_INT_ARGB);

						Graphics2D g = bi.createGraphics();
						paint(g, true);
						g.dispose();
					} else
						bi = MiscAWT.paint(new Object[] { this }, null, false,
								false, true);

					final BufferedImage bicopy = bi;
					String name = rm.addUniqueResource("preview.png",
							new EncodedResourceWriter() {

								@Override
								public void encodeResource(OutputStream out)
										throws IOException {
									ImageUtilities.writePNG(bicopy, out);
								}

								public boolean isComparable() {
									return true;
								}
							}, 3);
					out.println(offset + "<key>preview</key>\n" + offset
							+ "<resource>" + name + "</resource>");
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}

		if (supportsLargePreview())
			try {
				if (saveScaled) {
					// This variant fits the large preview within 250x250 and does not read
					// EXPORT_LARGE_PREVIEW.
					Dimension d = new Dimension(250, 250);
					final BufferedImage bi = createPreviewImage(d);
					String name = rm.addUniqueResource("large_preview.png",
							new EncodedResourceWriter() {

								@Override
								public void encodeResource(OutputStream out)
										throws IOException {
									ImageUtilities.writePNG(bi, out);
								}

								public boolean isComparable() {
									return true;
								}
							}, 3);
					out.println(offset + "<key>large_preview</key>\n" + offset
							+ "<resource>" + name + "</resource>");
				} else {
					Object obj = this;
					BufferedImage bi;
					if (obj instanceof VisualCanvas) {
						bi = ImageUtilities.checkoutImage(getWidth(),
								getHeight(), BufferedImage.TYPE_INT_ARGB);

						Graphics2D g = bi.createGraphics();
						paint(g, true);
						g.dispose();
					} else
						bi = MiscAWT.paint(new Object[] { this }, null, false,
								false, true);

					final BufferedImage bicopy = bi;
					String name = rm.addUniqueResource("large_preview.png",
							new EncodedResourceWriter() {

								@Override
								public void encodeResource(OutputStream out)
										throws IOException {
									ImageUtilities.writePNG(bicopy, out);
								}

								public boolean isComparable() {
									return true;
								}
							}, 3);
					out.println(offset + "<key>large_preview</key>\n" + offset
							+ "<resource>" + name + "</resource>");
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}

		super.outputXML(out, offset, rm);
	}

	/**
	 * Create an image for use in a preview (render based on current contents but
	 * scale the size to the maximum dimensions specified)
	 */
	public BufferedImage createPreviewImage(Dimension d) {

		// The maker comes from the EXPORT_LARGE_PREVIEW_MAKER transient value when it holds a
		// VisualComponentPreviewMaker, for small and large previews alike; otherwise the lazily
		// created default PreviewMaker is used.
		VisualComponentPreviewMaker vcpmaker = null;

		Object tv = getTransientValue(EXPORT_LARGE_PREVIEW_MAKER);
		if (tv != null && tv instanceof VisualComponentPreviewMaker)
			vcpmaker = (VisualComponentPreviewMaker) tv;

		if (vcpmaker == null) {// construct the default maker
			if (VCPreviewMaker == null)
				VCPreviewMaker = new PreviewMaker();
			vcpmaker = VCPreviewMaker;
		}

		BufferedImage bi = vcpmaker.getPreview(this, d);

		return bi;
	}

	/**
	 * As an inner class, it takes the preview size from the enclosing component. c chooses the
	 * page, the cache state to restore, and what MiscAWT.paint renders for non-canvases.
	 */
	class PreviewMaker implements VisualComponentPreviewMaker {

		public BufferedImage getPreview(com.t4l.visual.VisualComponent c, Dimension d) {
			int w = com.t4l.visual.VisualComponent.this.getWidth();
			int h = VisualComponent.this.getHeight();

			// The smaller of the two ratios keeps the aspect ratio. For d = 150x150 and an 800x600
			// component, the ratios are 0.1875 and 0.25, so the image is 150x112 (112.5
			// truncated). A side that truncates to 0 is raised to 1.
			float widthRatio = d.width / (float) w;
			float heightRatio = d.height / (float) h;

			float ratio = Math.min(widthRatio, heightRatio);

			int newW = (int) (ratio * w);
			int newH = (int) (ratio * h);

			if (newW <= 0)
				newW = 1;

			if (newH <= 0)
				newH = 1;

			// Read from the field rather than isCached(), so nothing waits on a FLUX state here.
			// If the field was set, the finally block caches c again after rendering.
			boolean wasCached = c.isCached;

			try {
				BufferedImage bi;
				if (c instanceof VisualCanvas) {
					DocumentEditor doc = DocumentEditor.get(c.getDocument());
					if (doc != null) {
						int[] indices = doc.getPageIndexForComponent(c);
						// A canvas on exactly one page is previewed as that whole page: every
						// component of the page is uncached and painted in order into one scaled
						// image, each clipped to its canvas's width and height. The states
						// recorded beforehand through isCached() decide which components are
						// cached again in the finally block, even if painting fails.
						if (indices.length == 1) {
							// paint every component of the page
							BufferedImage bi1 = ImageUtilities.checkoutImage(
									newW, newH, BufferedImage.TYPE_INT_ARGB);

							Graphics2D g = bi1.createGraphics();
							g.addRenderingHints(qualityHints);
							g.setRenderingHint(KEY_INCLUDE_CONTROLS,
									VALUE_INCLUDE_CONTROLS_FALSE);
							AffineTransform t = new AffineTransform();
							t.setToScale(ratio, ratio);
							g.setTransform(t);

							VisualComponent[] components = doc
									.getPage(indices[0]);
							boolean[] cachedStates = new boolean[components.length];
							for (int a = 0; a < components.length; a++)
								cachedStates[a] = components[a].isCached();
							try {
								// uncache everything
								for (int a = 0; a < components.length; a++) {
									components[a].uncache();
									if (components[a] instanceof VisualCanvas) {
										VisualCanvas canvas = (VisualCanvas) components[a];
										Graphics2D g2 = (Graphics2D) g.create();
										g2.clipRect(0, 0, canvas.getWidth(),
												canvas.getHeight());
										canvas.paint(g2, false, false);
										g2.dispose();
									} else {
										VisualMember member = (VisualMember) components[a];
										VisualCanvas canvas = member.getCanvas();
										Graphics2D g2 = (Graphics2D) g.create();
										g2.clipRect(0, 0, canvas.getWidth(),
												canvas.getHeight());
										components[a].paint(g2, false);
										g2.dispose();
									}
								}
							} finally {
								// recache what was cached before
								for (int a = 0; a < components.length; a++)
									if (cachedStates[a])
										components[a].cache();
							}

							g.dispose();

							return bi1;
						}
					}

					// Canvases without an editor, or on zero or several pages, are painted alone
					// with quality hints at the computed scale.
					bi = ImageUtilities.checkoutImage(newW, newH,
							BufferedImage.TYPE_INT_ARGB);

					Graphics2D g = bi.createGraphics();
					g.addRenderingHints(qualityHints);
					g.setRenderingHint(KEY_INCLUDE_CONTROLS,
							VALUE_INCLUDE_CONTROLS_FALSE);
					AffineTransform t = new AffineTransform();
					t.setToScale(ratio, ratio);
					g.setTransform(t);
					VisualComponent.this.paint(g, true);
					g.dispose();
				} else
					bi = MiscAWT.paint(new Object[] { c }, null, false,
							false, true);

				return bi;
			} finally {
				if (wasCached)
					c.cache();
			}
		}
	}

	/**
	 * Shared by supportsPreview and supportsLargePreview, so both previews are on or off together.
	 */
	boolean supportsPrev = false;

	public boolean supportsPreview() {
		return supportsPrev;

	}

	public boolean supportsLargePreview() {
		return supportsPrev;

	}

	/** This will set small and large previews on at once */
	public void setSupportsPreview(boolean supportsPrev) {
		this.supportsPrev = supportsPrev;
	}

	public static Dimension getMaximumPreviewSize() {
		// A square bound taken from the roaming "preview.maxDimension" preference, defaulting to
		// 150.
		int size = PreferenceManager.roaming.getInt ("preview.maxDimension",
				150);
		return new Dimension(size, size);
	}

	/**
	 * Set at the start of each paintAndCache pass that paints; 0 until then.
	 */
	private long lastCachedAt = 0;

	public long getLastCachedAt() {
		return lastCachedAt;
	}

	protected File getCachedFile() {
		// Null when no cache path has been stored.
		String s = (String) getTransientValue(CACHE_IMAGE_PATH);
		if (s == null)
			return null;
		return new File(s);
	}

	/**
	 * Draws the given image onto the specified Graphics at the given bounds.
	 * CroppingRect specifies the sub image to draw onto the bounding rect. This
	 * method takes into account the current transforms of the graphics
	 * destination.
	 */
	public static void drawImage(Graphics2D g, BufferedImage bi,
			Rectangle2D bounds, Rectangle croppingRect) {
		if (bi == null)
			throw new NullPointerException("No buffered image was provided.");

		if (g == null)
			throw new NullPointerException("No graphics destination was provided.");

		// The printing hint counts only when it equals TRUE.
		boolean printing = VALUE_PRINTING_TRUE.equals(g
				.getRenderingHint(KEY_PRINTING));

		// determine if we need to antialias
		boolean useAntiAliasing = g.getRenderingHints().containsValue(
				RenderingHints.VALUE_ANTIALIAS_ON)
				&& AffineTransformUtils.isRotatedOrSkewed(g.getTransform())
				&& !printing;

		// Antialiasing starts on only when some hint value is VALUE_ANTIALIAS_ON, the transform
		// rotates or skews, and the target is not printing. On a Mac it is forced on whenever not
		// printing.
		if (OSTricks.usingMac && !printing)
			useAntiAliasing = true;

		String antiAliasString = String.valueOf(useAntiAliasing);

		// An "images.antialias" preference of "true" or "false" overrides that choice. Any other
		// value, a missing preference, or no roaming preferences at all leaves the computed value,
		// because the computed string is the default.
		String useAntialiasingPref = PreferenceManager.roaming == null ? antiAliasString
				: PreferenceManager.roaming.getString("images.antialias",
						antiAliasString);

		// the preference overrides the computed value
		if ("false".equals(useAntialiasingPref))
			useAntiAliasing = false;
		else if ("true".equals(useAntialiasingPref))
			useAntiAliasing = true;

		double x = bounds.getX(), y = bounds.getY(), w = bounds.getWidth(), h = bounds
				.getHeight();

		AffineTransform originalTransform = g.getTransform();

		// The top-left, top-right and bottom-left corners are taken into device space, and nothing
		// is drawn if either edge from the top-left is shorter than one device pixel; for example,
		// bounds 0.5 wide under an identity transform are skipped.
		Point2D p1 = originalTransform.transform(new Point2D.Double(
				bounds.getX(), bounds.getY()), null);
		Point2D p2 = originalTransform.transform(new Point2D.Double(bounds
				.getX()
				+ bounds.getWidth(), bounds.getY()), null);
		Point2D p3 = originalTransform.transform(new Point2D.Double(bounds
				.getX(), bounds.getY() + bounds.getHeight()), null);

		// if we take up less than 1 pixel, cease drawing
		if (p1.distance(p2) < 1)
			return;

		if (p1.distance(p3) < 1)
			return;

		// on windows, skip images whose visible part is smaller than a pixel
		Shape originalClipping = g.getClip();
		// On Windows, the clip and the bounds are both measured in device space, and nothing is
		// drawn when their overlap is under one pixel on either axis. Negative sizes from a
		// disjoint intersection are made positive first. Any failure here is logged and nothing is
		// drawn.
		if (OSTricks.usingWindows && originalClipping != null) {
			try {
				Rectangle2D clipBounds = MiscAWT.getBounds(originalClipping, g
						.getTransform(), null);

				Rectangle2D boundsBounds = MiscAWT.getBounds(bounds, g
						.getTransform(), null);

				Rectangle2D intersection = clipBounds
						.createIntersection(boundsBounds);
				double w2 = intersection.getWidth();
				double h2 = intersection.getHeight();

				if (w2 < 0)
					w2 = -w2;

				if (h2 < 0)
					h2 = -h2;

				if (w2 < 1 || h2 < 1)
					return;
			} catch (Exception ex) {
				ErrorManager.println(ex);
				return;
			}
		}

		// use an integer Rectangle when the bounds are whole numbers
		if (!(bounds instanceof Rectangle)) {
			// Bounds with whole-number values become a Rectangle, so the integer path below is
			// taken: (10.0, 20.0, 30.0, 40.0) becomes Rectangle(10, 20, 30, 40), while (10.5, 20,
			// 30, 40) stays on the fractional path.
			if (x - (int) x == 0 && y - (int) y == 0 && w - (int) w == 0
					&& h - (int) h == 0)
				bounds = new Rectangle((int) x, (int) y, (int) w, (int) h);
		}

		// optionally clip the image to its opaque pixels when printing on
		// windows
		GeneralPath imageClipping = null;
		boolean restoreClipping = false;

		// On Windows, the "printing.useClipping" preference controls pixel clipping: "true" always
		// clips, "false" never does, and any other value clips only while printing. The clip path
		// traces the image's pixels with ShrinkingLasso, and the original clip is restored in the
		// finally block.
		String useClipping = PreferenceManager.roaming == null ? null
				: PreferenceManager.roaming.getString("printing.useClipping",
						null);

		if (OSTricks.usingWindows
				&& ((printing && !"false".equals(useClipping)) || "true"
						.equals(useClipping))) {
			restoreClipping = true;
			imageClipping = new GeneralPath();
			ShrinkingLasso.tracePixels(imageClipping, bi, null, 5, 0);
		}

		try {
			if (bounds instanceof Rectangle) {
				Rectangle r2 = (Rectangle) bounds;
				// An empty target rectangle draws nothing; the finally block still restores the
				// transform.
				if (r2.width == 0 || r2.height == 0)
					return;

				// prep may switch to speed hints for strong upscaling; the hints it returns are
				// put back after drawing.
				RenderingHints oldHints = prep(g);

				if (croppingRect == null) {
					Rectangle s = new Rectangle(0, 0, bi.getWidth(), bi
							.getHeight());

					// preConcatenate applies the caller's transform after the image-to-bounds
					// mapping, so the whole image lands on r2 in the caller's coordinates.
					AffineTransform at = AffineTransformUtils
							.createTransform(s, r2);
					at.preConcatenate(originalTransform);
					g.setTransform(at);

					if (imageClipping != null)
						g.clip(imageClipping);

					_paintImage(g, bi, useAntiAliasing);
				} else {
					// With a cropping rectangle, the traced clip is cut to that rectangle and
					// moved from cropping coordinates onto r2, so it lines up with the cropped
					// source; drawImage then scales the cropped region into r2.
					if (imageClipping != null) {
						imageClipping = Clipper.clipToRect(
								imageClipping, croppingRect);
						imageClipping
								.transform(AffineTransformUtils
										.createTransform(croppingRect,
												r2));
						g.clip(imageClipping);
					}
					g.drawImage(bi, r2.x, r2.y, r2.x + r2.width, r2.y
							+ r2.height, croppingRect.x,
							croppingRect.y, croppingRect.x
									+ croppingRect.width,
							croppingRect.y + croppingRect.height, null);
				}

				if (oldHints != null)
					g.setRenderingHints(oldHints);
			} else {
				// The scale is read before translate and scale change the transform, so prep sees
				// the caller's scale rather than one multiplied by the bounds size.
				double originalScaleX = g.getTransform().getScaleX();
				g.translate(x, y);
				g.scale(w, h);

				RenderingHints oldHints = prep(g, originalScaleX);

				if (croppingRect == null) {
					Rectangle s = new Rectangle(0, 0, bi.getWidth(), bi
							.getHeight());
					// Fractional bounds are drawn through a unit square: the graphics maps
					// (0,0,1,1) onto the bounds, and the image is mapped onto that unit square.
					Rectangle d = new Rectangle(0, 0, 1, 1);
					AffineTransform at = AffineTransformUtils.createTransform(
							s, d);
					at.preConcatenate(g.getTransform());
					g.setTransform(at);
					if (imageClipping != null)
						g.clip(imageClipping);

					_paintImage(g, bi, useAntiAliasing);
				} else {
					if (imageClipping != null) {
						imageClipping = Clipper.clipToRect(imageClipping,
								croppingRect);
						imageClipping.transform(AffineTransformUtils
								.createTransform(croppingRect, new Rectangle(0,
										0, 1, 1)));
						g.clip(imageClipping);
					}
					g.drawImage(bi, 0, 0, 1, 1, croppingRect.x, croppingRect.y,
							croppingRect.x + croppingRect.width,
							croppingRect.y + croppingRect.height, null);
				}

				if (oldHints != null)
					g.setRenderingHints(oldHints);
			}
		} finally {
			// This also runs after the early returns inside the try, so the caller's transform is
			// always restored; the clip is reset only when pixel clipping was set up.
			g.setTransform(originalTransform);
			if (restoreClipping)
				g.setClip(originalClipping);
		}
	}

	/**
	 * With antialiasing, the image fills its own rectangle as a TexturePaint instead of going
	 * through drawImage, so it is rendered as a filled shape under the current hints.
	 */
	private static void _paintImage(Graphics2D g, BufferedImage bi,
			boolean useAntiAliasing) {
		if (useAntiAliasing) {
			// fill with a texture paint instead of drawing the image
			Rectangle s = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
			g.setPaint(new TexturePaint(bi, s));
			g.fill(s);
		} else
			g.drawImage(bi, 0, 0, null);
	}

	public static RenderingHints prep(Graphics2D g) {
		return prep(g, g.getTransform().getScaleX());
	}

	/**
	 * The absolute horizontal scale is used, so mirrored transforms count like unmirrored ones.
	 * Speed hints replace the current ones when the scale exceeds 2.5, or exceeds 1 while
	 * KEY_ANTIALIAS_IMAGES is VALUE_ANTIALIAS_IMAGES_OFF; scale -3 always switches, while 1.5
	 * switches only with that hint. The previous hints are returned for restoring, or null when
	 * nothing changed.
	 */
	public static RenderingHints prep(Graphics2D g, double scaleX) {
		if (scaleX < 0)
			scaleX = -scaleX;

		Object obj = g
				.getRenderingHint(com.t4l.visual.VisualComponent.KEY_ANTIALIAS_IMAGES);

		// switch to the speed hints when scaling up; returns the hints to
		// restore afterwards, or null if nothing changed
		if ((obj != null && obj.equals(VALUE_ANTIALIAS_IMAGES_OFF) && scaleX > 1)
				|| scaleX > 2.5)
			{
				RenderingHints hints = g.getRenderingHints();
				g.setRenderingHints(previewHints);

				return hints;
			}

		return null;
	}

	/**
	 * Maps p in place from original's coordinate frame into newRect's; with original (0,0,100,100)
	 * and newRect (50,50,200,200), (25,75) becomes (100,200). A zero-width or zero-height original
	 * gives infinite or NaN coordinates.
	 */
	public static void scale(Point2D p, Rectangle2D original, Rectangle2D newRect) {
		double x = p.getX();
		double y = p.getY();

		x = (x - original.getX()) / original.getWidth();
		x = x * newRect.getWidth() + newRect.getX();

		y = (y - original.getY()) / original.getHeight();
		y = y * newRect.getHeight() + newRect.getY();

		p.setLocation(x, y);
	}

	/**
	 * Only the offsets are scaled, with no translation: dx by the ratio of widths and dy by the
	 * ratio of heights, so going from 100 wide to 50 wide turns dx1 = 10 into 5. The joint type is
	 * kept, and a new Joint is returned.
	 */
	public static Joint scale(Joint j, Rectangle2D original, Rectangle2D newRect) {
		float dx1 = j.dx1;
		float dx2 = j.dx2;
		float dy1 = j.dy1;
		float dy2 = j.dy2;

		dx1 = (float) (dx1 * newRect.getWidth() / original.getWidth());
		dx2 = (float) (dx2 * newRect.getWidth() / original.getWidth());
		dy1 = (float) (dy1 * newRect.getHeight() / original.getHeight());
		dy2 = (float) (dy2 * newRect.getHeight() / original.getHeight());

		return new Joint(dx1, dy1, dx2, dy2, j.getType());
	}

	/**
	 * Moves r's origin like the point overload and scales its size by the width and height ratios,
	 * changing r in place; (10,10,20,20) from (0,0,100,100) into (0,0,200,100) becomes
	 * (20,10,40,20).
	 */
	public static void scale(Rectangle2D r, Rectangle2D original,
			Rectangle2D newRect) {
		double x = r.getX();
		double y = r.getY();

		x = (x - original.getX()) / original.getWidth();
		x = x * newRect.getWidth() + newRect.getX();

		y = (y - original.getY()) / original.getHeight();
		y = y * newRect.getHeight() + newRect.getY();

		double width = r.getWidth() * newRect.getWidth() / original.getWidth();
		double height = r.getHeight() * newRect.getHeight()
				/ original.getHeight();
		r.setRect(x, y, width, height);
	}

	/**
	 * Union of the children's getBounds, or null when there are no children or the union has zero
	 * width or height.
	 */
	public Rectangle2D getChildrenBounds(boolean absolute) {

		Object[] children = getChildArray();

		if (children.length == 0)
			return null;

		// For relative bounds, the union starts as a copy of the first child's bounds, and that
		// child is cast to VisualMember.
		Rectangle2D rect = absolute ? new Rectangle2D.Double()
				: (Rectangle2D) ((VisualMember) children[0]).getBounds().clone();

		for (int i = 0; i < children.length; i++) {
			rect.add(((VisualComponent) children[i]).getBounds());
		}

		if (rect.getWidth() == 0 || rect.getHeight() == 0)
			return null;
		return rect;
	}

	/**
	 * Returns true if any of the children of this component are animated.
	 */
	public boolean isAnimated() {
		// Depth-first, stopping at the first animated child; a leaf that does not override this
		// reports false.
		for (int i = 0; i < getChildCount(); i++)
			if (((com.t4l.visual.VisualComponent) getChildAt(i)).isAnimated())
				return true;
		return false;
	}

	/**
	 * Returns the visual canvas panel registered on the document root, or null
	 * if there is none.
	 */
	public VisualCanvasPanel getVisualCanvasPanel() {
		DocumentNode root = getDocument().getRoot();
		// The panel is held through a WeakReference on the root, so this returns null when none
		// was registered or the panel has been collected.
		WeakReference<VisualCanvasPanel> ref = (WeakReference<VisualCanvasPanel>) root
				.getTransientValue("VisualCanvasPanel key");
		if (ref == null)
			return null;

		return ref.get();
	}

	/**
	 * Transient, so it is null after deserialization; getCacheLock recreates it on demand.
	 */
	private transient Object _cacheLock = new Object();

	private static Object lockCheck = new Object();

	public Object getCacheLock() {
		// The static lockCheck makes creation atomic, so two threads asking at once get the same
		// lock object.
		synchronized (lockCheck) {
			if (_cacheLock == null)
				_cacheLock = new Object();
		}
		return _cacheLock;
	}

}
