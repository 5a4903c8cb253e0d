/*
 * Maintains a group of visual members and a cached outline of the group built from its children.
 * The untransformed outline is stored as a regular value. The transformed outline and bounds sit
 * in transient values and are derived lazily from that outline and the group's transform.
 * Construction detaches members from their common parent, adds them as children, may pull shared
 * looks and animation up to the group, and then fills every cache. Outlines can be swapped into a
 * compact cached form and are restored around XML output and serialization; changes to the child
 * list and translation keep the outline in step.
 */
package com.t4l.visual;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.t4l.TechnicalException;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PathUtils;
import com.t4l.error.ErrorManager;
import com.t4l.geom.AreaX;
import com.t4l.geom.RectangleReader;
import com.t4l.html.Hyperlink;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.Look;
import com.t4l.text.effects.TextAnimationManager;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.ObservableList;
import com.t4l.visual.effects.ManagedTextAnimation;
import com.t4l.visual.renderer.OptimizedAbstractVisualGroupRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLTag;
import com.t4l.geom.Clipper;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Subclasses need a no-argument constructor, because cloneNode finds it by reflection. A null
 * untransformed outline is how isCachedShapes decides the shapes are held in cached form.
 */
public abstract class AbstractVisualGroup extends VisualMember implements Serializable {
	private static final long serialVersionUID = 3351972209152835859L;
	/**
	 * Stored with setValue, so it travels with the node's persisted values. Null means the outline
	 * is either held in cached form or not yet computed.
	 */
	protected static final String UNTRANSFORMED_OUTLINE_KEY = "untransformed member outline";
	/**
	 * Mostly kept in the transient values and derived from the untransformed outline and the
	 * group's transform.
	 */
	protected static final String TRANSFORMED_OUTLINE_KEY = "transformed member outline";
	/**
	 * Transient. getTransformedBounds derives it from the transformed outline on first access, and
	 * translate shifts it instead of recomputing it.
	 */
	protected static final String TRANSFORMED_BOUNDS_KEY = "transformed member bounds";
	/**
	 * Read by both constructors and after deserialization to hide the children in the tree view.
	 */
	public static boolean HIDE_CHILDREN_OF_GROUPS = false;

	/**
	 * Decides whether outlines fall back to a bounding rectangle. When checkForComplexParents is
	 * true, any enclosing VisualGroup already marked complex makes this true without counting.
	 * Otherwise the answer is memoized in the transient value "isComplex": the group is complex
	 * once its leaf count reaches MAX_LEAF_NODES or its weighted segment count reaches
	 * MAX_SHAPE_COMPLEXITY.
	 */
	protected boolean isComplex(boolean checkForComplexParents) {
		if (checkForComplexParents) {
			DocumentNode node = this;
			// The walk continues only while the node is a VisualGroup, so the first ancestor of
			// another type ends the search. Only a cached TRUE counts; an unset or FALSE value
			// moves on to the parent.
			while (node instanceof VisualGroup) {
				Boolean b = (Boolean)node.getTransientValue("isComplex");
				if (b != null && b.booleanValue())
					return true;
				node = node.getParent();
			}
		}
		Boolean isComplex = (Boolean)getTransientValue("isComplex");
		// Computed once and kept until the transient value is cleared. Shape complexity is
		// measured only when the leaf count stays under its limit.
		if (isComplex == null) {
			// Too many leaf nodes?
			int leafNodeCount = getLeadNodeCount(this, 0, MAX_LEAF_NODES);
			if (leafNodeCount >= MAX_LEAF_NODES) {
				isComplex = Boolean.TRUE;
			} else {
				// Too many total detected vertices?
				int complexity = getShapeComplexity(this, 0, MAX_SHAPE_COMPLEXITY, new GeneralPath());
				if (complexity >= MAX_SHAPE_COMPLEXITY) {
					isComplex = Boolean.TRUE;
				} else {
					isComplex = Boolean.FALSE;
				}
			}
			setTransientValue("isComplex", isComplex);
		}
		return isComplex.booleanValue();
	}

	/**
	 * Counts childless descendants depth-first, adding to value. A node with no children counts
	 * itself, so an empty group yields value + 1. Recursion stops once the running count exceeds
	 * max, so the result can pass max by one; callers only test it with >=.
	 */
	private static int getLeadNodeCount(DocumentNode node, int value, int max) {
		int count = node.getChildCount();
		if (count == 0) {
			value++;
		} else {
			for (int a = 0; a < count; a++) {
				DocumentNode child = node.getChildAt(a);
				value = getLeadNodeCount(child, value, max);
				if (value > max)
					return value;
			}
		}
		return value;
	}

	/**
	 * Only the segment type returned by currentSegment is used, so the coordinates written here
	 * are discarded.
	 */
	private static float[] scratchArray = new float[6];
	/**
	 * Sums a weighted vertex count over every non-group descendant. Each line or close segment
	 * adds 1, each quadratic or cubic curve adds 10, and moves add nothing. For example, a path of
	 * one move, three lines and a close scores 4, while four cubics plus a close score 41. Nested
	 * groups recurse with the same running total, and the scratch path is reset and refilled for
	 * each member.
	 */
	private static int getShapeComplexity(DocumentNode node, int value, int max, GeneralPath scratchShape) {
		int count = node.getChildCount();
		for (int a = 0; a < count; a++) {
			DocumentNode child = node.getChildAt(a);
			if (child instanceof AbstractVisualGroup) {
				value = getShapeComplexity(child, value, max, scratchShape);
			} else if (child instanceof VisualMember) {
				VisualMember m = (VisualMember)child;
				scratchShape.reset();
				m.getOutline(false, false, false, scratchShape);
				PathIterator i = scratchShape.getPathIterator(null);
				while (!i.isDone()) {
					int segmentType = i.currentSegment(scratchArray);
					switch (segmentType) {
						case PathIterator.SEG_LINETO :
						case PathIterator.SEG_CLOSE :
							value++;
							break;
						case PathIterator.SEG_QUADTO :
						case PathIterator.SEG_CUBICTO :
							value += 10;
							break;
						default : // do nothing here, moves don't add to the shape complexity.
					}
					i.next();
					// Returning max rather than the overshooting value makes the caller's >= test
					// fire.
					if (value > max)
						return max;
				}
			}
		}
		return value;
	}
	// Both limits can be tuned through the roaming preferences.
	private static final int MAX_LEAF_NODES = PreferenceManager.roaming == null ? 350 : PreferenceManager.roaming.getInt("Group.leafNodeLimit", 350);
	private static final int MAX_SHAPE_COMPLEXITY = PreferenceManager.roaming == null ? 2500 : PreferenceManager.roaming.getInt("Group.shapeComplexityLimit", 2500);

	/**
	 * Construct a valid empty group.  This is needed
	 * for the clone method and the XML parser.
	 */
	protected AbstractVisualGroup() {
	}
	/**
	 * Construct a group from an array of Visual Elements.
	 * @param obj	All the objects to group
	 * @param docReader	The StaxDocumentReader this is being created by, if any.
	 * @param groupProperties	The group properties to pass up.
	 * @param context	The parse context used when loading from the reader.
	 */
	protected AbstractVisualGroup(Object[] obj, StaxDocumentReader docReader, DocumentAttributes groupProperties, DocumentNodeParseContext context) {
		// Groups the given members on the StAX reader path. Keys and attributes load first, so any
		// stored outline is available before children are added. Null entries are skipped. Any
		// other non-VisualMember, or members whose non-null parents differ, throw
		// IllegalArgumentException.
		if (HIDE_CHILDREN_OF_GROUPS)
			setHidingChildrenInTreeNodeView(true);
		if (docReader != null)
			loadKeys(docReader, context);
		if (groupProperties != null) {
			attributes.mergeAttributes(groupProperties);
		}

		// Prefers the stored untransformed outline. Otherwise it derives one by applying the
		// inverse of the group transform to the stored transformed outline.
		Shape shape = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
		if (shape == null) {
			Shape transformedShape = (Shape)getValue(TRANSFORMED_OUTLINE_KEY);
			AffineTransform tx = getTransform();
			try {
				shape = tx.createInverse().createTransformedShape(transformedShape);
			} catch (NoninvertibleTransformException e) {
				// Can't generate the logical shape.  Leave it null so it will
				// be generated later.
			}
		}

		// add all the elements
		DocumentNode parent = null;
		// Collects the accepted members in their original order for a single addAll.
		Vector kiddos = new Vector();
		if (obj != null) {
			for (int a = 0; a < obj.length; a++) {
				if (!(obj[a] instanceof VisualMember) && obj[a] != null)
					throw new IllegalArgumentException("At least one of the objects being grouped was not a VisualMember.  The object at index " + a + " was a " + obj[a].getClass().getName() + ".");

				if (obj[a] instanceof VisualMember) {
					try {
						// add to this group
						DocumentNode p = ((VisualMember)obj[a]).getParent();
						if (p != null) {
							if (parent == null)
								parent = p;
							else if (parent != p)
								throw new IllegalArgumentException("When grouping objects, all the objects being grouped must have the same parent.");
							p.remove((VisualMember)obj[a]);
						}
						kiddos.add(obj[a]);
					} catch (IllegalArgumentException e) {
						throw e;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Clearing first means the child-list listener sees a null outline and skips recalculating
		// for each added member. The local shape still holds the loaded outline.
		clearCachedShapes(true);
		addAll(-1, kiddos);

		// Only freshly created groups pull shared looks and animation up from their children;
		// loaded documents keep what they stored.
		if (docReader == null) {
			consolidateLooks();
			consolidateAnimation();
		}

		// check if file was written by an old version
		boolean writtenInOldVersion = false;
		// For documents with an internal version below 0.1, the stored outline is discarded and
		// rebuilt from the children.
		if (docReader != null)
			writtenInOldVersion = docReader.getDocumentInternalVersion() < 0.1f;

		if (shape != null && !writtenInOldVersion) {
			// The getters and doRecalculate work with GeneralPath values, so other Shape types are
			// converted before storing.
			if (!(shape instanceof GeneralPath))
				shape = new GeneralPath(shape);
			setValue(UNTRANSFORMED_OUTLINE_KEY, shape);
		} else {
			recalculateOutline();
		}

		// Calling these getters fills the bounds and outline caches now. getTransformedBounds also
		// builds the transformed outline from the untransformed one.
		getTransformedBounds(); // get bounds
		getUntransformedBounds(); // get bounds
		getTransformedOutline();
		getUntransformedOutline();
	}
	/**
	 * Construct a group from an array of Visual Elements.
	 * @param obj	All the objects to group
	 * @param tag	The XML tag to load keys from, if any.
	 * @param resources	The resources referenced by the tag.
	 */
	protected AbstractVisualGroup(Object[] obj, XMLTag tag, Map<String, URL> resources) {
		// Runs the same grouping steps as the StAX constructor, for the XMLTag path. It reads only
		// the stored untransformed outline and has no fallback that inverts the transformed
		// outline.
		if (HIDE_CHILDREN_OF_GROUPS)
			setHidingChildrenInTreeNodeView(true);

		if (tag != null)
			loadKeys(tag, resources);

		// add all the elements
		DocumentNode parent = null;
		Vector kiddos = new Vector();
		if (obj != null) {
			for (int a=0;a<obj.length;a++) {
				if (!(obj[a] instanceof VisualMember) && obj[a]!=null) throw new IllegalArgumentException("At least one of the objects being grouped was not a VisualMember.  The object at index " + a + " was a " + obj[a].getClass().getName() + ".");
				if (obj[a] instanceof VisualMember) {
					try {
						// add to this group
						DocumentNode p = ((VisualMember)obj[a]).getParent();
						if (p!=null) {
							if (parent==null) parent = p; else if (parent!=p) throw new IllegalArgumentException("When grouping objects, all the objects being grouped must have the same parent.");
							p.remove((VisualMember)obj[a]);
						}
						kiddos.add(obj[a]);
					} catch (IllegalArgumentException e) {
						throw e;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Read before clearCachedShapes wipes it, so the loaded outline can be put back below.
		Shape shape = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
		clearCachedShapes(true);
		addAll(-1, kiddos);

		if (tag == null) {
			consolidateLooks();
			consolidateAnimation();
		}

		// check if file was written by an old version
		boolean writtenInOldVersion = false;
		if (tag != null)
			writtenInOldVersion = XMLDocumentWrapper.getInternalVersion(tag) < 0.1f;
		
		if (shape != null && !writtenInOldVersion) {
			if (!(shape instanceof GeneralPath))
				shape = new GeneralPath(shape);
			setValue(UNTRANSFORMED_OUTLINE_KEY, shape);
		} else {
			recalculateOutline();
		}
		
		getTransformedBounds(); // get bounds
		getUntransformedBounds(); // get bounds
		getTransformedOutline();
		getUntransformedOutline();
	}

	/**
	 * Serializes the outlines in their live form. If they are held in cached form they are
	 * restored first, and the finally block caches them again even when writing fails.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		boolean cachedShapes = isCachedShapes();
		if (cachedShapes)
			uncacheShapes();
		try {
			super.writeObjectData(out);
		} finally {
			if (cachedShapes)
				cacheShapes();
		}
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Only the tree-view hiding flag is restored here; the outline caches rebuild lazily on
		// first access.
		super.readObjectData(in);
		if (HIDE_CHILDREN_OF_GROUPS)
			setHidingChildrenInTreeNodeView(true);
	}

	/**
	 * If every child has the same animated state and, when animated, the same text effect name and
	 * option, that effect is set on the group. This happens only when TextAnimationManager offers
	 * the effect for this group. In every case each child's text effect animation is then
	 * deactivated, even when nothing moved to the group. Returns at once if getChildAt(0) yields
	 * null.
	 */
	protected void consolidateAnimation() {
		VisualMember m = (VisualMember)getChildAt(0);
		if (m == null)
			return;
		boolean animated = m.isAnimated();
		String animation = null;
		String animationOption = null;
		if (animated && m.getTextEffectAnimation() != null) {
			ManagedTextAnimation a = m.getTextEffectAnimation();
			animation = a.getName();
			animationOption = a.getOption();
		}
		boolean canConsolidate = true;
		// Having canConsolidate in the loop condition stops the scan at the first mismatch.
		for (int a = 1; canConsolidate && a < getChildCount(); a++) {
			m = (VisualMember)getChildAt(a);
			if (animated != m.isAnimated()) {
				canConsolidate = false;
			} else if (animated && (m.getTextEffectAnimation() == null
					|| !StringUtils.equals(animation, m.getTextEffectAnimation().getName())
					|| !StringUtils.equals(animationOption, m.getTextEffectAnimation().getOption()))) {
				canConsolidate = false;
			}
		}
		if (canConsolidate) {
			String[] possibilities = TextAnimationManager.getNames(new VisualMember[]{this});
			// An effect the manager does not list for this group is not applied.
			if (!ArrayUtils.contains(possibilities, animation))
				animated = false;
			if (animated && animation != null) {
				setTextEffectAnimation(new ManagedTextAnimation(animation, animationOption));
			}
		}
		// Ensure nothing on the children is animated.
		for (int a = 0; a < getChildCount(); a++) {
			m = (VisualMember)getChildAt(a);
			m.setTextEffectAnimationActive(false);
		}
	}

	/**
	 * Moves a shared default look up to the group. If every child's DEFAULT look is equivalent to
	 * the first child's, that look is assigned to every mouse state of the group, and every
	 * mouse-state look of every child is reset to a fresh Look. Layout-only groups keep their
	 * children's looks.
	 */
	protected void consolidateLooks() {
		VisualMember m = (VisualMember)getChildAt(0);
		if (m == null)
			return;
		Look look = m.getLook(VisualMember.MouseState.DEFAULT);
		if (isLayoutOnly(this))
			return;
		// verify each item's mode and compare to the first
		boolean canConsolidate = true;
		for (int a = 1; a < getChildCount() && canConsolidate; a++) {
			m = (VisualMember)getChildAt(a);
			Look l = m.getLook(VisualMember.MouseState.DEFAULT);
			if (!look.isEquivalentTo(l)) {
				canConsolidate = false;
			}
		}
		if (canConsolidate) {
			// Just copy the look to all the modes
			Look emptyLook = new Look();
			// The group must take the shared look before the children are reset. look is the first
			// child's own DEFAULT Look instance, which the loop below overwrites with the empty
			// look.
			for (MouseState mode : MouseState.values()) {
				getLook(mode).assign(look);
			}
			for (int a = 0; a < getChildCount(); a++) {
				m = (VisualMember)getChildAt(a);
				for (MouseState mode : MouseState.values()) {
					m.getLook(mode).assign(emptyLook);
				}
			}
		}
	}

	/**
	 * If every child's alpha lies within 0.01 of the first child's, that alpha moves to the group
	 * and each child is set to 1.0. For example, children at 0.5, 0.505 and 0.495 give the group
	 * 0.5, while a child at 0.52 prevents the move.
	 */
	protected void consolidateAlpha() {
		VisualMember m = (VisualMember)getChildAt(0);
		float alpha = m.getAlpha();
		// check the other alphas are all the same
		boolean canConsolidate = true;
		for (int a = 1; a < getChildCount(); a++) {
			m = (VisualMember)getChildAt(a);
			if (Math.abs(alpha - m.getAlpha()) > 0.01) {
				canConsolidate = false;
			}
		}
		if (canConsolidate) {
			setAlpha(alpha);
			for (int a = 0; a < getChildCount(); a++) {
				m = (VisualMember)getChildAt(a);
				m.setAlpha(1.0f);
			}
		}
	}

	/**
	 * Depth-first; true if n itself or any descendant is locked.
	 */
	private boolean areAnyChildrenLocked(VisualComponent n) {
		if (n.isLocked())
			return true;
		for (int a = 0; a < n.getChildCount(); a++) {
			VisualComponent t = (VisualComponent)n.getChildAt(a);
			if (areAnyChildrenLocked(t))
				return true;
		}
		return false;
	}

	/**
	 * Clones through the subclass's no-argument constructor, made accessible so it works even if
	 * private. It copies members including children and both outline values, then requests this
	 * node's ID for the copy. The transient caches on this node are cleared first. Shapes of
	 * unlisted Shape types are copied through AreaX. Any reflection failure prints the class name
	 * and is rethrown as a RuntimeException wrapping the cause.
	 */
	public DocumentNode cloneNode() {
		try {
			Constructor[] constructors = getClass().getDeclaredConstructors();
			Constructor constructor = null;
			for (int a = 0; a < constructors.length; a++) {
				if (constructors[a].getParameterTypes().length == 0) {
					constructor = constructors[a];
					constructor.setAccessible(true);
				}
			}
			if (constructor == null)
				throw new NoSuchMethodException();
			AbstractVisualGroup g = (AbstractVisualGroup)constructor.newInstance();
			long id = getID();
			g.assignMember(this, true);
			clearCachedShapes(false);
			g.cloneShape(this, UNTRANSFORMED_OUTLINE_KEY, /* useArea = */true);
			g.cloneShape(this, TRANSFORMED_OUTLINE_KEY, /* useArea = */true);
			g.requestID(id);
			return g;
		} catch (NoSuchMethodException e) {
			System.err.println("this.getClass() = " + getClass().getName());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		} catch (InstantiationException e) {
			System.err.println("this.getClass() = " + getClass().getName());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		} catch (IllegalAccessException e) {
			System.err.println("this.getClass() = " + getClass().getName());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		} catch (InvocationTargetException e) {
			System.err.println("this.getClass() = " + getClass().getName());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}
	}
	/**
	 * Assign all the members of the supplied object to
	 * this object.
	 * @param obj		The object to assign up from.
	 */
	public void assign(Object obj) {
		if (obj==null) {
			throw new NullPointerException("Illegal attempt to assign a VisualGroup from a null object.");
		} else if (!(obj instanceof AbstractVisualGroup)) {
			throw new IllegalArgumentException("VisualGroup.assign() can only be used with VisualGroups.  Illegal attempt to assign a \"" + obj.getClass().getName() + "\".");
		}
		AbstractVisualGroup g = (AbstractVisualGroup)obj;
		long id = g.getID();
		clearCachedShapes(true);
		// copy member fields
		assignMember(g, /* includeKids = */true);
		// Cleared again after assignMember, so the outline values come only from cloneShape below.
		clearCachedShapes(true);
		// restore id from source for undo.
		requestID(id);
		setDirty(true);
		// clone cached shapes
		cloneShape(g, UNTRANSFORMED_OUTLINE_KEY, /* useArea = */false);
		cloneShape(g, TRANSFORMED_OUTLINE_KEY, /* useArea = */false);
		// Ensure that the untransformed outline was copied accurately.
		Shape oldValue = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
		if (oldValue == null) {
			recalculateOutline();
		}
	}
	protected Set<String> getDoNotMasterProperties() {
		// The untransformed outline is excluded from mastering, in addition to the properties the
		// superclass excludes.
		return Sets.union(super.getDoNotMasterProperties(), ImmutableSet.of(UNTRANSFORMED_OUTLINE_KEY));
	}

	/**
	 * Converts the live outlines into the form PathUtils.cachePath produces, passing in any
	 * previous cached value. The result is stored transiently under a key prefixed with this
	 * node's ID, and the live value is set to null, which is what isCachedShapes tests. The
	 * transformed outline is converted only when the parent is a VisualGroup. IOExceptions are
	 * printed and the shape stays live.
	 */
	private void cacheShapes() {
		long t = System.currentTimeMillis();
		boolean isDirty = isDirty();
		if (getValue(UNTRANSFORMED_OUTLINE_KEY) instanceof Shape) {
			String key = getKeyForTransientCache(this, UNTRANSFORMED_OUTLINE_KEY);
			Object val = getTransientValue(key);
			try {
				val = PathUtils.cachePath(val, (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY));
				setTransientValue(key, val);
				setValue(UNTRANSFORMED_OUTLINE_KEY, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (getParent() instanceof VisualGroup)
		if (getValue(TRANSFORMED_OUTLINE_KEY) instanceof Shape) {
			String key = getKeyForTransientCache(this, TRANSFORMED_OUTLINE_KEY);
			Object val = getTransientValue(key);
			try {
				val = PathUtils.cachePath(val, (Shape)getValue(TRANSFORMED_OUTLINE_KEY));
				setTransientValue(key, val);
				setValue(TRANSFORMED_OUTLINE_KEY, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Restores the flag only for a node that was clean, so caching never leaves a clean node
		// dirty.
		if (!isDirty)
			setDirty(isDirty);
		t = System.currentTimeMillis() - t;
	}

	/**
	 * Writes XML with the outlines live: they are restored if cached, then cached again in finally
	 * even if writing fails.
	 */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		boolean cachedShapes = isCachedShapes();
		if (cachedShapes)
			uncacheShapes();
		try {
			super.outputXML(writer, rm);
		} finally {
			if (cachedShapes)
				cacheShapes();
		}
	}
	/**
	 * Same restore and re-cache sequence for the PrintStream output.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		boolean cachedShapes = isCachedShapes();
		if (cachedShapes)
			uncacheShapes();
		try {
			super.outputXML(out, offset, rm);
		} finally {
			if (cachedShapes)
				cacheShapes();
		}
	}
	private boolean isCachedShapes() {
		// A group whose outline was never computed also counts as cached. uncacheShapes then finds
		// no cached value and leaves it null.
		return getValue(UNTRANSFORMED_OUTLINE_KEY) == null;
	}

	protected boolean isDirtyTrigger(PropertyChangeEvent e) {
		// Changes to the outline and bounds caches never mark the group dirty; other properties
		// are decided by the superclass.
		String propertyName = e.getPropertyName();
		if (AbstractVisualGroup.UNTRANSFORMED_OUTLINE_KEY.equals(propertyName)
				|| AbstractVisualGroup.TRANSFORMED_OUTLINE_KEY.equals(propertyName)
				|| AbstractVisualGroup.TRANSFORMED_BOUNDS_KEY.equals(propertyName))
			return false;
		return super.isDirtyTrigger(e);
	}

	/**
	 * Reverses cacheShapes. For each outline whose live value is null, a cached value under the
	 * ID-prefixed key is turned back into a GeneralPath. The cached value is kept, so a later
	 * cacheShapes can pass it to PathUtils.cachePath again. A clean node is left clean.
	 */
	private void uncacheShapes() {
		long t = System.currentTimeMillis();
		boolean isDirty = isDirty();
		if (getValue(UNTRANSFORMED_OUTLINE_KEY) == null) {
			String key = getKeyForTransientCache(this, UNTRANSFORMED_OUTLINE_KEY);
			Object val = getTransientValue(key);
			if (val != null) {
				try {
					GeneralPath gp = PathUtils.uncachePath(val);
					if (gp != null)
						setValue(UNTRANSFORMED_OUTLINE_KEY, gp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (getValue(TRANSFORMED_OUTLINE_KEY) == null) {
			String key = getKeyForTransientCache(this, TRANSFORMED_OUTLINE_KEY);
			Object val = getTransientValue(key);
			if (val != null) {
				try {
					GeneralPath gp = PathUtils.uncachePath(val);
					if (gp != null)
						setValue(TRANSFORMED_OUTLINE_KEY, gp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!isDirty)
			setDirty(isDirty);
		t = System.currentTimeMillis() - t;
	}
	public void doCache() {
		// Superclass caching runs first, then the outlines are converted.
		super.doCache();
		cacheShapes();
	}
	public void doUncache() {
		super.doUncache();
		uncacheShapes();
	}
	public void doCacheChildren() {
		// Cache any children that aren't cached yet.
		for (int a = 0; a < getChildCount(); a++) {
			VisualComponent n = (VisualComponent)getChildAt(a);
			if (n != null && !n.isCached()) {
				n.cache();
			}
		}
	}
	public void doUncacheChildren() {
		// The children are deliberately not uncached here.
	}
	public void _uncacheChildren() {
		// uncache the children.
		for (int a = 0; a < getChildCount(); a++) {
			DocumentNode n = getChildAt(a);
			// The instanceof test on a DocumentNode only filters out null children.
			if (n instanceof DocumentNode) {
				n.uncache();
			}
		}
	}
	/**
	 * Remove the cached shapes.
	 * @param includeUntransformedOutline whether to include the untransformed outline.
	 */
	public void clearCachedShapes(boolean includeUntransformedOutline) {
		// The untransformed outline is cleared only on request, since rebuilding it means
		// recalculating from every child. The transformed outline, the bounds and both cached
		// forms are always dropped, because they are derived from it.
		if (includeUntransformedOutline) {
			setValue(UNTRANSFORMED_OUTLINE_KEY, null);
		}
		setTransientValue(TRANSFORMED_OUTLINE_KEY, null);
		setTransientValue(TRANSFORMED_BOUNDS_KEY, null);
		setTransientValue(getKeyForTransientCache(this, UNTRANSFORMED_OUTLINE_KEY), null);
		setTransientValue(getKeyForTransientCache(this, TRANSFORMED_OUTLINE_KEY), null);
	}

	/**
	 * Copies the source's value under key into this node according to its concrete type. AreaX,
	 * Rectangle2D and GeneralPath are cloned; other Shapes become an AreaX or a GeneralPath as
	 * useArea chooses. Null stays null, and any non-Shape throws IllegalArgumentException naming
	 * its class. The cached form under the source's ID-prefixed key is then copied to this node's
	 * own key.
	 */
	private void cloneShape(AbstractVisualGroup source, String key, boolean useArea) {
		Object obj = source.getValue(key);
		if (obj instanceof AreaX) {
			setValue(key, ((AreaX)obj).clone());
		} else if (obj instanceof Rectangle2D) {
			setValue(key, ((Rectangle2D)obj).clone());
		} else if (obj instanceof GeneralPath) {
			setValue(key, ((GeneralPath)obj).clone());
		} else if (obj instanceof Shape) {
			if (useArea) {
				System.err.println("Cloning VisualGroup (key=\"" + key + "\"): Using Area to clone Shape, this is slow and shouldn't be used but is not critical. Shape class is: " + obj.getClass());
				setValue(key, new AreaX((Shape)obj));
			} else {
				setValue(key, new GeneralPath((Shape)obj));
			}
		} else if (obj != null) {
			throw new IllegalArgumentException(obj.getClass().getName());
		} else {
			setValue(key, null);
		}
		String sourceKey = getKeyForTransientCache(source, key);
		String myKey = getKeyForTransientCache(this, key);
		Object val = source.getTransientValue(sourceKey);
		setTransientValue(myKey, val);

		// Remove the cached data from the source.
		setTransientValue(sourceKey, null);
	}

    private String getKeyForTransientCache(DocumentNode node,
    		String key) {
    	// Prefixing with the node's unique ID keeps the cached forms of different nodes apart; ID
    	// 42 gives "42.untransformed member outline".
    	return node.getUniqueID() + "." + key;
    }

    protected void initializeChildren(ObservableList<DocumentNode> children) {
		super.initializeChildren(children);
		// Recalculate the outline when the children change.
		children.addSynchronizedChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Shape shape = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
				// Do not recalculate if the shape hasn't been calculated yet.
				if (shape != null) {
					recalculateOutline();
				}
				getRenderer().invalidate(AbstractVisualGroup.this, null, /* isUndoable = */false);
			}
		});
	}
	/**
	 * Sets the untransformed outline of the group by calculating
	 * an AreaX of all the logical children.
	 */
	public synchronized void recalculateOutline() {
		// Refresh the shape of this object in all parent objects
		DocumentNode t = this;
		while (t != null) {
			if (t instanceof AbstractVisualGroup)
				((AbstractVisualGroup)t).doRecalculate();
			t = t.getParent();
		}
	}

	/**
	 * Rebuilds the untransformed outline from the children in this group's coordinates. A complex
	 * group gets only the union of its children's bounds as one rectangle. Otherwise each child's
	 * outline is clipped and unioned into an AreaX: the raw outline for images, the group outline
	 * for nested groups, the unstroked outline for others, plus the stroked shape when a stroke is
	 * active. An empty group keeps an empty outline.
	 */
	private void doRecalculate() {
		Shape shape = (Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
		GeneralPath result = null;

		// Temporary area used to build the outline; the final outline is
		// stored in result.
		AreaX untransformedMemberOutline = new AreaX();

		// Reuse the shape if possible.
		if (shape instanceof GeneralPath) {
			result = (GeneralPath)shape;
			result.reset();
			result.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		} else {
			result = new GeneralPath();
		}

		// always assign, even if it is the same
		setValue(UNTRANSFORMED_OUTLINE_KEY, result);

		final int childCount = getChildCount();
		if (childCount == 0) {
			return;
		}

		// Passing true also treats this group as complex when an enclosing VisualGroup is marked
		// complex.
		if (isComplex(true)) {
			Rectangle2D sum = null;
			for (int a = 0; a < getChildCount(); a++) {
				VisualMember child = (VisualMember)getChildAt(a);
				Rectangle2D bounds = child.getBounds();
				if (sum == null) {
					sum = bounds;
				} else {
					sum.add(bounds);
				}
			}
			result.append(sum, /* connect = */false);
			return;
		}
		AffineTransform myTransform = getTransform();
		float maxScale = (float)Math.max(Math.abs(myTransform.getScaleX()), Math.abs(myTransform.getScaleY()));

		AreaX memberOutline = new AreaX();
		for (int a = 0; a < childCount; a++) {
			Object obj = getChildAt(a);
			boolean isGroup = obj instanceof AbstractVisualGroup;
			// Each child's own clipping limits its contribution. Images are added unclipped using
			// their raw outline.
			Shape untransformedClipping = ((VisualMember)obj).getClipping();
			Shape newShape;
			if (obj instanceof VisualImage) {
				newShape = ((VisualImage)obj).getOutline(/* raw = */true);
				untransformedClipping = null;
			} else if (isGroup) {
				newShape = ((AbstractVisualGroup)obj).getUntransformedOutline();
			} else {
				newShape = ((VisualMember)obj).getUntransformedOutline(/* includeStroke = */false);
			}
			// Include the stroke of non-group children in the outline.
			Shape strokedShape = null;
			if (!isGroup && obj instanceof HasStroke && ((HasStroke)obj).isStrokeActive()) {
				strokedShape = ((HasStroke)obj).getStrokedShape();
			}

			// t transforms from the untransformed shape of the child to the
			// coordinate system of this group
			AffineTransform t = ((VisualMember)obj).getTransform();

			Rectangle2D clippingRect = null;
			AreaX clippingArea = null;
			// A clip that RectangleReader can read as a rectangle goes to Clipper.clipToRect; any
			// other clip shape becomes an AreaX that is intersected with the flattened shape.
			if (untransformedClipping != null) {
				Shape clipping = t.createTransformedShape(untransformedClipping);
				clippingRect = RectangleReader.convert(clipping);
				if (clippingRect == null)
					clippingArea = new AreaX(clipping);
			}
			addToOutline(t, newShape, clippingRect, clippingArea, untransformedMemberOutline);
			if (strokedShape != null)
				addToOutline(t, strokedShape, clippingRect, clippingArea, untransformedMemberOutline);
		}
		// A non-complex group with children whose contributions are all empty, for example because
		// every child is clipped away, fails here.
		if (untransformedMemberOutline.isEmpty())
			throw new TechnicalException("The outline is empty.");
		// Appending fills the same path object already stored under the key.
		result.append(untransformedMemberOutline, /* connect = */true);
	}

	/**
	 * Transforms newShape by t into group coordinates, flattens curves to line segments within
	 * 0.05, clips the result and unions it into the accumulating area. With a rectangular clip,
	 * Clipper.clipToRect applies t and the rectangle together, so the clipped path is flattened
	 * without a further transform, and a null result adds nothing.
	 */
	private static void addToOutline(AffineTransform t, Shape newShape, Rectangle2D clippingRect, AreaX clippingArea, AreaX untransformedMemberOutline) {
		float flatness = 0.05f;
		AreaX scratch;
		if (clippingRect != null) {
			GeneralPath clippedPath = Clipper.clipToRect(newShape, t, clippingRect);
			if (clippedPath == null) {
				scratch = null;
			} else {
				GeneralPath flattenedPath = new GeneralPath();
				flattenedPath.append(clippedPath.getPathIterator(null, flatness), /*connect = */false);
				scratch = new AreaX(flattenedPath);
			}
		} else {
			GeneralPath flattenedPath = new GeneralPath();
			flattenedPath.append(newShape.getPathIterator(t, flatness), /*connect = */false);
			scratch = new AreaX(flattenedPath);

			if (clippingArea != null) {
				scratch.intersect(clippingArea);
			}
		}
		if (scratch != null) {
			untransformedMemberOutline.add(scratch);
		}
	}

	public synchronized Shape getUntransformedOutline(boolean includeStroke) {
		// Returns a new GeneralPath each call, so callers may modify it. includeStroke has no
		// effect here.
		return new GeneralPath(getUntransformedOutline());
	}

	/**
	 * Copies the untransformed outline into the given path.
	 * @return dest, or a new path if dest is null.
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		// A null dest gets a new path. A given dest is emptied and set to even-odd winding before
		// the outline is appended.
		if (dest == null) {
			dest = new GeneralPath();
		} else {
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		dest.append(getUntransformedOutline(), /* connect = */true);
		return dest;
	}
	/**
	 * Uses the cached bounds; a non-rectangle Shape found there is reduced to its bounds without
	 * being stored back. On a miss, the bounds of the transformed outline are computed and cached.
	 * If there is no outline, the result is null and nothing is cached.
	 */
	protected Rectangle2D getTransformedBounds() {
		Object obj = getTransientValue(TRANSFORMED_BOUNDS_KEY);
		if (!(obj instanceof Rectangle2D) && obj != null) {
			obj = MiscAWT.getBounds((Shape)obj, null, null);
		}
		Rectangle2D r = (Rectangle2D)obj;
		if (r == null) {
			Shape outline = getTransformedOutline();
			if (outline != null) {
				r = MiscAWT.getBounds(outline, null, null);
				setTransientValue(TRANSFORMED_BOUNDS_KEY, r);
			}
		}
		return r;
	}
	/**
	 * A non-GeneralPath Shape is converted to a new path on each call without being stored. When
	 * the value is null, a clean node first tries its cached form, and any failure is printed
	 * before falling through. A dirty node, or one with no cached form, recalculates from its
	 * children, which also rebuilds every enclosing group.
	 */
	protected GeneralPath getUntransformedOutline() {
		// this is the untransformed outline converted into a GeneralPath for performance
		Object obj = getValue(UNTRANSFORMED_OUTLINE_KEY);
		if (!(obj instanceof GeneralPath) && obj != null) {
			obj = new GeneralPath((Shape)obj);
		}
		GeneralPath untransformedMemberOutline = (GeneralPath)obj;
		if (untransformedMemberOutline == null) {
			if (!isDirty()) {
				String key = getKeyForTransientCache(this, UNTRANSFORMED_OUTLINE_KEY);
				Object val = getTransientValue(key);
				if (val != null) {
					try {
						GeneralPath gp = PathUtils.uncachePath(val);
						setValue(UNTRANSFORMED_OUTLINE_KEY, gp);
						return gp;
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			recalculateOutline();
			untransformedMemberOutline = (GeneralPath)getValue(UNTRANSFORMED_OUTLINE_KEY);
		}
		return untransformedMemberOutline;
	}

	/**
	 * Uses the transient outline if present. On a miss, a clean node tries its cached form first.
	 * Otherwise the group transform is applied to the untransformed outline and the result is kept
	 * transiently.
	 */
	protected Shape getTransformedOutline() {
		Shape transformedMemberOutline = (Shape)getTransientValue(TRANSFORMED_OUTLINE_KEY);
		if (transformedMemberOutline == null) {
			if (!isDirty()) {
				String key = getKeyForTransientCache(this, TRANSFORMED_OUTLINE_KEY);
				Object val = getTransientValue(key);
				if (val != null) {
					try {
						GeneralPath gp = PathUtils.uncachePath(val);
						setValue(TRANSFORMED_OUTLINE_KEY, gp);
						return gp;
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			// no direct access for members, needs to be transformed
			AffineTransform transform = getTransform();
			transformedMemberOutline = transform.createTransformedShape(getUntransformedOutline());
			setTransientValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline);
		}
		return transformedMemberOutline;
	}
	public Rectangle2D getUntransformedBounds() {
		GeneralPath area = getUntransformedOutline();
		// Bounds of the untransformed outline with no transform applied.
		return MiscAWT.getBounds(area, /* transform = */null, null);
	}
	public Rectangle2D getUntransformedBounds(AffineTransform transform) {
		GeneralPath area = getUntransformedOutline();
		// Bounds of the untransformed outline after applying transform; a null transform gives the
		// plain bounds.
		return MiscAWT.getBounds(area, transform, /* dst = */null);
	}
	/**
	 * Dropped only for threads currently inside translateMember; calls from other threads still go
	 * through.
	 */
	public void setDirty(boolean b) {
		// ignore dirty calls made while the children are being translated
		Thread currentThread = Thread.currentThread();
		if (translateMemberThreads != null && translateMemberThreads.contains(currentThread)) {
			return;
		}
		super.setDirty(b);
	}

	/**
	 * Threads currently inside translateMember. It is transient, so it is created lazily again
	 * after deserialization.
	 */
	transient private Set<Thread> translateMemberThreads;
	/**
	 * Moves every child by dx, dy and shifts a copy of the untransformed outline by the same
	 * offset instead of recalculating it. For example, an outline whose bounds start at (10, 10)
	 * starts at (15, 8) after dx=5, dy=-2. The current thread is registered during the loop so
	 * setDirty on this group is ignored, and a reentrant call from the same thread throws
	 * IllegalStateException. The transient caches are then cleared and later derived from the
	 * shifted outline.
	 */
	public synchronized void translateMember(double dx, double dy) {
		GeneralPath untransformedOutline = new GeneralPath(getUntransformedOutline());
		Thread currentThread = Thread.currentThread();
		if (translateMemberThreads == null)
			translateMemberThreads = new HashSet<Thread>();
		if (!translateMemberThreads.add(currentThread))
			throw new IllegalStateException();
		try {
			for (int a = 0; a < getChildCount(); a++) {
				Object obj = getChildAt(a);
				((VisualMember)obj).translate(dx, dy);
			}
		} finally {
			translateMemberThreads.remove(currentThread);
		}
		untransformedOutline.transform(AffineTransform.getTranslateInstance(dx, dy));
		setValue(UNTRANSFORMED_OUTLINE_KEY, untransformedOutline);
		clearCachedShapes(false);
	}

	/**
	 * Shifts the cached transformed outline and bounds by dx, dy instead of rebuilding them. The
	 * shifted outline is stored before super.translate and again afterward, together with the
	 * shifted bounds, so these values are the ones in place once the call returns.
	 */
	public void translate(double dx, double dy) {
		Rectangle2D transformedBounds = getTransformedBounds();
		transformedBounds = (Rectangle2D)MiscAWT.translate(transformedBounds, dx, dy);
		Shape transformedMemberOutline = MiscAWT.translate(getTransformedOutline(), dx, dy);
		setTransientValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline);
		super.translate(dx, dy);
		setTransientValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline);
		setTransientValue(TRANSFORMED_BOUNDS_KEY, transformedBounds);
	}

	/**
	 * Returns a copy of the transformed outline, so callers cannot alter the cache. includeStroke
	 * has no effect here.
	 */
	public Shape getOutline(boolean includeStroke) {
		Shape shape = getTransformedOutline();
		if (shape instanceof GeneralPath) {
			return (Shape)((GeneralPath)shape).clone();
		} else {
			return new GeneralPath(shape);
		}
	}
	
	public String getDefaultRendererName() {
		return OptimizedAbstractVisualGroupRenderer.class.getName();
	}

	/**
	 * The group paints nothing itself.
	 */
	public void paintMember(float tick, Graphics2D g) {
	}

	
	/**
	 * Decides whether the group only arranges its children. Clip art, groups inside a table and
	 * groups with an enabled object animation are never layout-only. Otherwise the result is true
	 * as soon as any child has one of these: a type other than shape, group or image; a
	 * layout-only VisualGroup; an enabled object animation; modes; more than one link; a link
	 * differing from the first child's; or an active non-default effect on a non-default DEFAULT
	 * look.
	 */
	public static boolean isLayoutOnly(AbstractVisualGroup group) {
		if (VisualGroup.isClipArt(group) || group.getParentTable(group) != null) {
			return false;
		}

		if (group.isObjectAnimationSupported() && group.getObjectAnimationSequence() != null && group.getObjectAnimationSequence().isEnabled()) {
			return false;
		}
		Hyperlink groupLink = group.getLink();
		// A missing link on the group, like a missing link on a child, is compared as an empty
		// Hyperlink.
		if (groupLink == null) {
			groupLink = new Hyperlink();
		}
		Hyperlink childrenLink = null;
		for (int i = 0; i < group.getChildCount(); i++) {
			VisualMember m = (VisualMember)group.getChildAt(i);
			if (!(m instanceof VisualShape || m instanceof VisualGroup || m instanceof VisualImage)) {
				return true;
			}
			if (m instanceof VisualGroup) {
				if (isLayoutOnly((VisualGroup)m))
					return true;
			}
			if (m.isObjectAnimationSupported() && m.getObjectAnimationSequence() != null && m.getObjectAnimationSequence().isEnabled()) {
				return true;
			}
			if (m.hasModes()) {
				return true;
			}
			Hyperlink[] links = m.getLinks();
			if (links.length > 1) {
				return true;
			}
			Hyperlink thisChildLink = (links.length != 0 && links[0] != null) ? links[0]
					: new Hyperlink();
			if (i == 0) {
				childrenLink = thisChildLink;
			} else if (!childrenLink.equals(thisChildLink)) {
				return true;
			}

			Look look = m.getLook(MouseState.DEFAULT);
			if (look != null && !look.isDefault() && look.getEffect().isActive() && !look.getEffect().isDefault()) {
				return true;
			}
		}
		try {
			// True only when the children share a real link that differs from the group's. For
			// example, an unlinked group whose children all share one link target is not
			// layout-only in reverse: it returns true. A NullPointerException in this test is
			// logged and treated as false.
			return (groupLink.equals(childrenLink) || childrenLink.getType() == Hyperlink.TYPE_NONE) ? false
					: true;
		} catch (NullPointerException npe) {
			ErrorManager.println(npe);
			return false;
		}
	}
}
