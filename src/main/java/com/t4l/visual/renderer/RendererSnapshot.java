/*
 * Keeps a rendered image of a VisualMember so that members with the same master ID and look can
 * share it when painting. get builds a View (the transform plus the clip, stored as fractions of
 * the member's bounds), a MasterID and a Variation (cloned look elements plus a scale-free
 * transform). It then reuses a snapshot from the member's current set, from globalMap by an equal
 * View, or from globalMap by a covering View; failing those it constructs a new snapshot, which
 * registers itself in globalMap. Each snapshot holds its members through weak references, and each
 * member keeps its set of snapshots as a transient value; addMember and removeMember update both
 * sides. paint generates the image lazily, reloads it from its temp file through uncache, draws
 * it, and then lets considerCaching write it back. A timed background sweep drops unsubscribed
 * snapshots and caches them, and listeners are told of each step.
 */
package com.t4l.visual.renderer;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.geom.Clipper;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookBorder;
import com.t4l.raster.looks.LookEdge;
import com.t4l.raster.looks.LookEffect;
import com.t4l.raster.looks.LookElement;
import com.t4l.raster.looks.LookImageFilter;
import com.t4l.raster.looks.LookMask;
import com.t4l.raster.looks.LookTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A RendererSnapshot is an element that a VisualMemberRenderer can use to
 * paint itself quickly. RendererSnapshots come in certain variations, and
 * members with the same master ID and variation share a snapshot.
 * 
 * A given variation is valid for rendering under a given device transform.
 * The device transform is broken up into a zoom transform, and a rect which
 * indicates the clipping.
 */
public class RendererSnapshot
{
	/**
	 * Variation key.
	 */
	protected static String VARIATION_MARKER_KEY = RendererSnapshot.class.getName() + ".variationMarker";

	/**
	 * Bumps the member's variation marker, so snapshots made for its
	 * earlier appearance no longer match it.
	 */
	protected static void incrementVariationMarker(VisualMember m)
	{
		// The marker is stored as a transient Integer, and a missing value counts as 0, so the
		// first bump stores 1. Variation copies the marker into its hash and equals, so a snapshot
		// made before the bump can never match a Variation built after it.
		Integer i = (Integer) m.getTransientValue(VARIATION_MARKER_KEY);
		if (i == null)
			i = 0;
		i = i.intValue() + 1;
		m.setTransientValue(VARIATION_MARKER_KEY, i);
	}

	/**
	 * Accepts notice about various RendererSnapshot/VisualMember life stage changes.
	 */
	public static interface Listener
	{
		/**
		 * Accept information about a renderersnapshot state changing. (Usually an add
		 * or remove of the member from the rendersnapshot).
		 */
		public void addMember(RendererSnapshot snapshot, VisualMember member, boolean isNewTransition);
		/**
		 * Accept information about the rendering framework initializing a visualmember's transients. 
		 */
		public void createSet(VisualMember member, String key);
		/**
		 * Accept information about the rendering framework removing a visualmember's transients. 
		 */
		public void removeSet(VisualMember member, String key);
		/**
		 * Accept information about a renderersnapshot state changing. (Usually an add
		 * or remove of the member from the rendersnapshot).
		 */
		public void removeMember(RendererSnapshot snapshot, VisualMember member, boolean isNewTransition);
		/**
		 * Accept information about the caching status of a renderersnapshot. (Usually whether to flush or
		 * recreate an image from file)
		 */
		public void cache(RendererSnapshot renderer, CacheType type);
		/**
		 * Accept information about the existence of a renderersnapshot. (Usually when it is being disposed).
		 */
		public void dispose(RendererSnapshot renderer, DisposeType type);
		/**
		 * Accept information about the caching status of a renderersnapshot. (Usually whether to flush or
		 * recreate an image from file)
		 */
		public void uncache(RendererSnapshot renderer, UncacheType type);
		/**
		 * Accept information about what members/renderOptions etc were
		 * passed to a rendersnapshot's paint call.
		 */
		public void paint(RendererSnapshot renderer, VisualMember member, Map<VisualComponentRenderer.RenderOption, Object> options);

		/**
		 * The kind of change reported by cache(). It is chosen from whether an image and a file
		 * were present when cache() ran.
		 */
		public enum CacheType
		{
			/**
			 * No change in state resulted.
			 */
			REDUNDANT,
			/**
			 * Rendersnapshot had a memory cache mechanism removed, and a new file
			 * produced.
			 */
			WRITE_IMAGE_TO_FILE,
			/**
			 * Rendersnapshot had a memory cache mechanism removed, and in-memory
			 * image resetted.
			 */
			FLUSH_IMAGE_PRESERVE_FILE,
		}

		/**
		 * Reported by finalize, chosen from whether the snapshot still held an image, a file,
		 * both, or neither.
		 */
		public enum DisposeType
		{
			/**
			 * A file and image version exist, both are being removed.
			 */
			IMAGE_AND_FILE,
			/**
			 * A file version exists, is is being removed.
			 */
			FILE,
			/**
			 * An in-memory image version exists, is is being removed.
			 */
			IMAGE,
			/**
			 * Renderersnapshot was already cached/flushed, and did not remove an image or
			 * file
			 */
			NONE,
		}
		
		/**
		 * Reported by uncache: REDUNDANT when the image was already in memory, READ_FILE when it
		 * was reloaded from the file.
		 */
		public enum UncacheType
		{
			/**
			 * Step did nothing.
			 */
			REDUNDANT,
			/**
			 * A file was read
			 */
			READ_FILE
		}
	}
	/**
	 * Static and shared by every snapshot. Each notifying method walks it in registration order.
	 */
	static List<Listener> listeners = new ArrayList<Listener>();

	public static void addListener(Listener l)
	{
		// Skips a listener that is already registered (by equals), so that it hears each event
		// only once.
		if (listeners.contains(l))
			return;
		listeners.add(l);
	}

	public static void removeListener(Listener l)
	{
		listeners.remove(l);
	}

	/**
	 * Identifies a member by its master ID, or by its unique ID if it has
	 * no master ID.
	 * 
	 * This is used to identify VisualMembers under different contexts which need
	 * to be regarded as the same class for these purposes.
	 */
	public static class MasterID
	{
		final Long	masterID;
		final Long	uniqueID;
		protected MasterID(DocumentNode node)
		{
			Long m = node.getMasterID();
			Long u = node.getUniqueID();
			// A master ID takes priority and the unique ID is then discarded, so all members
			// sharing a master ID compare equal whatever their own unique IDs are.
			if (m != null)
			{
				masterID = m;
				uniqueID = null;
			}
			else
			{
				masterID = null;
				uniqueID = u;
			}
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof MasterID))
				return false;
			MasterID other = (MasterID) obj;

			// Two IDs match only when both carry equal master IDs, or both carry equal unique IDs.
			// A master-ID key never equals a unique-ID key, even when the two numbers are the
			// same.
			if (other.masterID != null && masterID != null)
				return masterID.equals(other.masterID);
			if (other.uniqueID != null && uniqueID != null)
				return uniqueID.equals(other.uniqueID);
			return false;
		}

		public int hashCode()
		{
			// Agrees with equals, because equal IDs always have the same field set and that
			// field's value.
			if (masterID != null)
				return masterID.hashCode();
			return uniqueID.hashCode();
		}
		
		public String toString()
		{
			if (masterID != null)
				return "ID[ m="+masterID.toString()+"]";
			return "ID[ u="+uniqueID+"]";
		}
	}

	/**
	 * Stores enough information about how the look of the VisualComponent changed, including the
	 * variation marker that is bumped when the VisualMember is permanently invalidated.
	 * 
	 * This will generate hash codes that can be used to find similar versions of the component,
	 * if differences between them can be ignored.
	 */
	public static class Variation
	{
		/**
		 * Fixed slots: 0 border, 1 edge, 2 effect, 3 mask, 4 image filter, 5 transform. A null
		 * slot means that element is unused in the look.
		 */
		LookElement[]	elements;
		AffineTransform	transform;
		int				variationMarker	= 0;
		final int		hashCode;
		protected Variation(VisualMember visualMember, VisualMember.MouseState mouseState)
		{
			// The hash is the marker plus the hash of each used element. equals compares slot by
			// slot, so the sum only narrows the candidates.
			int code = 0;
			Integer i = (Integer) visualMember.getTransientValue(VARIATION_MARKER_KEY);
			if (i != null)
			{
				variationMarker = i.intValue();
				code = variationMarker;
			}
			elements = new LookElement[6];
			Look look = visualMember.getLook(mouseState);
			LookBorder b = look.getBorder();
			if (b.isUsed())
			{
				// Each used element is cloned, so later edits to the member's Look cannot change a
				// Variation that is already a map key.
				b = b.cloneBorder();
				elements[0] = b;
				code += b.hashCode();
			}
			LookEdge e = look.getEdge();
			if (e.isUsed())
			{
				e = e.cloneEdge();
				elements[1] = e;
				code += e.hashCode();
			}
			LookEffect ef = look.getEffect();
			if (ef.isUsed())
			{
				ef = ef.cloneEffect();
				elements[2] = ef;
				code += ef.hashCode();
			}
			LookMask m = look.getMask();
			if (m.isUsed())
			{
				m = m.cloneMask();
				elements[3] = m;
				code += m.hashCode();
			}
			LookImageFilter lif = look.getImageFilter();
			if (lif.isUsed())
			{
				lif = lif.cloneImageFilter();
				elements[4] = lif;
				code += lif.hashCode();
			}
			LookTransform lt = look.getTransform();
			if (lt.isActive())
			{
				// The corners are made relative: all are shifted so the top-left sits at the
				// origin, then divided by the top-left to bottom-right distance. Example: tl
				// (10,10) and br (40,50) become (0,0) and (30,40); the distance is 50, so br is
				// stored as (0.6,0.8). A moved or uniformly scaled copy of the same shape
				// therefore yields equal corners. If tl or br is null, the divisor stays 1.
				lt = lt.cloneTransform();
				Point2D tl = lt.getTopLeft();
				Point2D tr = lt.getTopRight();
				Point2D bl = lt.getBottomLeft();
				Point2D br = lt.getBottomRight();
				if (tr != null && tl != null)
					tr.setLocation(tr.getX() - tl.getX(), tr.getY() - tl.getY());
				if (bl != null && tl != null)
					bl.setLocation(bl.getX() - tl.getX(), bl.getY() - tl.getY());
				if (br != null && tl != null)
					br.setLocation(br.getX() - tl.getX(), br.getY() - tl.getY());
				if (tl != null)
					tl.setLocation(0, 0);
				double divisor = 1;
				if (tl != null && br != null)
					divisor = br.distance(tl);

				if (tr != null)
					tr.setLocation(tr.getX() / divisor, tr.getY() / divisor);
				if (bl != null)
					bl.setLocation(bl.getX() / divisor, bl.getY() / divisor);
				if (br != null)
					br.setLocation(br.getX() / divisor, br.getY() / divisor);
				lt.setCorners(tl, tr, bl, br);
				elements[5] = lt;
				code += lt.hashCode();
			}
			// A copy, so the normalizing below leaves the member's own transform untouched.
			transform = new AffineTransform(visualMember.getTransform());

			// Normalize the scale out of the transform, dropping the translation
			double det = transform.getDeterminant();
			// When the determinant is negative (a reflection), the step is skipped and the
			// transform, translation included, is kept as given. Otherwise the four matrix entries
			// are divided by sqrt(det), which leaves unit area. Example: a uniform scale of 3
			// gives det 9 and divisor 3, so the entries become those of the identity.
			if (det < 0)
				;
			else
			{
				det = Math.sqrt(det);
				if (det != 0)
					transform.setTransform(transform.getScaleX() / det, transform.getShearY() / det, transform.getShearX() / det, transform.getScaleY() / det, 0, 0);
			}

			// The transform is left out of the hash, since equals compares it only within 1e-3, a
			// match that exact hashing cannot express.
			hashCode = code;
		}

		public int hashCode()
		{
			return hashCode;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof Variation))
				return false;
			Variation other = (Variation) obj;
			if (other.variationMarker != variationMarker)
				return false;
			for (int i = 0; i < elements.length; i++)
			{
				if (elements[i] == null && other.elements[i] == null)
					continue;
				if (elements[i] == null || other.elements[i] == null)
					return false;
				if (!elements[i].equals(other.elements[i]))
					return false;
			}
			if (!AffineTransformUtils.transformsEqual(transform, other.transform, 1e-3))
				return false;
			return true;
		}
		
		public String toString()
		{
			StringBuffer s = new StringBuffer("Variation[ t = "+transform);
			if (variationMarker != 0)
				s.append(", marker=" + variationMarker);
			for (int i=0; i<elements.length; i++)
			{
				s.append(", ");
				s.append(elements[i]);
			}
			s.append("]");
			return s.toString();
		}
	}

	public static class View
	{
		/**
		 * The visible part of the member as fractions of its bounds. (0,0,1,1), kept when no clip
		 * is given, means the whole member.
		 */
		final Rectangle2D	unitBounds	= new Rectangle2D.Float(0, 0, 1, 1);
		final AffineTransform	affineTransform;
		final RectangularTransform rectangularTransform;
		final double memberWidth;
		final double memberHeight;
		protected View(AffineTransform transform, Shape clip, Rectangle2D memberBounds)
		{
			if (memberBounds == null)
				throw new NullPointerException();
			memberWidth = memberBounds.getWidth();
			memberHeight = memberBounds.getHeight();
			if (transform == null)
			{
				affineTransform = new AffineTransform();
				rectangularTransform = new RectangularTransform();
			}
			else
			{
				// A transform that RectangularTransform rejects leaves rectangularTransform null,
				// while affineTransform still holds a copy.
				RectangularTransform rt = null;
				try
				{
					rt = new RectangularTransform(transform);
				}
				catch (RectangularTransform.NonRectangularTransformException nrte)
				{
					rt = null;
				}
				affineTransform = new AffineTransform(transform);
				rectangularTransform = rt;
			}

			// Example: member bounds (100,100,200,100) and clip bounds (150,100,300,400) overlap
			// in (150,100,150,100). This gives unitBounds (0.25,0,0.75,1): the right three
			// quarters of the width and the full height.
			if (clip != null)
			{
				Rectangle2D clipBounds = MiscAWT.getBounds(clip, null, null);

				Rectangle2D finalBounds = Clipper.clipToRect(clipBounds, memberBounds).getBounds2D();

				unitBounds.setFrame((finalBounds.getMinX() - memberBounds.getMinX()) / memberWidth, (finalBounds.getMinY() - memberBounds.getMinY()) / memberHeight, finalBounds.getWidth() / memberWidth,
						finalBounds.getHeight() / memberHeight);
			}
		}
		
		public void validate() throws InvalidViewException
		{
			// Rejects a view whose visible part is below 0.0001 of the member in either direction,
			// such as a clip that misses the member. get passes the exception on, so no snapshot
			// is made.
			if (unitBounds.getWidth()<0.0001 || unitBounds.getHeight()<0.0001)
				throw new InvalidViewException(this);
		}

		public boolean contains(View v )
		{			
			// Size of view bounds WRT RS's coord system
			double myWidth = memberWidth*affineTransform.getScaleX() + memberHeight*affineTransform.getShearX();
			double myHeight = memberWidth*affineTransform.getShearY() + memberHeight*affineTransform.getScaleY();
			
			double vWidth = v.memberWidth*v.affineTransform.getScaleX() + v.memberHeight*v.affineTransform.getShearX();
			double vHeight = v.memberWidth*v.affineTransform.getShearY() + v.memberHeight*v.affineTransform.getScaleY();
			
			if (!isSubset(unitBounds, v.unitBounds))
				return false;
			if (!(myWidth+0.0001>=vWidth && myHeight+0.0001>=vHeight))
				return false;
			return true;
		}
		
		Rectangle2D clipWithUnitBounds(Rectangle2D r)
		{			
			// Maps the unit fractions onto r. With r = (0,0,200,100) and unitBounds
			// (0.25,0,0.75,1), the result is (50,0,150,100).
			double w = r.getWidth();
			double h = r.getHeight();
			return new Rectangle2D.Double(r.getX()+(w*unitBounds.getX()), r.getY()+(h*unitBounds.getY()), unitBounds.getWidth()*w, unitBounds.getHeight()*h);
		}

		protected static boolean isSubset(Rectangle2D outer, Rectangle2D inner)
		{
			// Each edge is loosened by 0.0001, so equal rectangles count as subsets.
			return (outer.getMinX()-0.0001<inner.getMinX() && outer.getMaxX()+0.0001>inner.getMaxX() && outer.getMinY()-0.0001<inner.getMinY() && outer.getMaxY()+0.0001>inner.getMaxY());
		}
		
		public String toString()
		{
			return "View[ unitBounds = "+unitBounds + " transform = "+affineTransform+"]";
		}
		/**
		 * Does not do a lot of work ,but it is important that it pares down the number of
		 * other Views which might be equal - otherwise equals will be called quite a
		 * bit.
		 */
		public int hashCode()
		{
			// Uses only the visible area fraction, truncated to a whole percent, so views that
			// differ in transform or member size share a bucket. For example, unit bounds 0.75 by
			// 1 hash to 75.
			return (int) (unitBounds.getWidth() * unitBounds.getHeight() * 100);
		}
		
		public boolean equals(Object obj)
		{
			if (!(obj instanceof View))
				return false;
			View other = (View) obj;
			// Views are equal when unit bounds agree within 0.0001, transforms within 1e-3, and
			// member sizes within 1e-3.
			if (!isEquivalent(unitBounds, other.unitBounds))
				return false;
			if (!AffineTransformUtils.transformsEqual(affineTransform, other.affineTransform, 1e-3))
				return false;
			if (Math.abs(memberWidth-other.memberWidth)>1e-3)
				return false;
			if (Math.abs(memberHeight-other.memberHeight)>1e-3)
				return false;
			return true;
		}
	}
	
	protected static boolean isEquivalent(Rectangle2D r1, Rectangle2D r2)
	{
		// Compares all four edges within 0.0001 rather than exactly, so rounding in the
		// unit-bounds division does not split equal views.
		return (Math.abs(r1.getMinX()-r2.getMinX())<0.0001
				&& Math.abs(r1.getMaxX()-r2.getMaxX())<0.0001
				&& Math.abs(r1.getMinY()-r2.getMinY())<0.0001
				&& Math.abs(r1.getMaxY()-r2.getMaxY())<0.0001);
	}

	/**
	 * A simple key used for keeping track of all VisualMemberRendererSnapshots in the system. Helps with
	 * shared snapshots and garbage collection.
	 */
	private static class VariationIDKey
	{
		final Variation		variation;
		final MasterID masterID;

		protected VariationIDKey(MasterID id, Variation a)
		{
			// Both parts are required, since equals and hashCode dereference them without checks.
			if (id == null)
				throw new NullPointerException();
			if (a == null)
				throw new NullPointerException();
			masterID = id;
			variation = a;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof VariationIDKey))
				return false;
			VariationIDKey key = (VariationIDKey) obj;
			return key.masterID.equals(masterID) && key.variation.equals(variation);
		}

		public int hashCode()
		{
			// Reads the precomputed hash field of the variation directly.
			return masterID.hashCode() + variation.hashCode;
		}
	}

	static class InvalidViewException extends Exception
	{
		private static final long serialVersionUID = 1L;
		/**
		 * The view that failed validate, kept for the catcher.
		 */
		View view;

		InvalidViewException(View view)
		{
			this.view = view;
		}
	}

	/**
	 * Returns a snapshot for the member under the given transform and clipping,
	 * reusing a compatible existing snapshot where possible.
	 */
	public static RendererSnapshot get(VisualMember m, AffineTransform transform, Shape clipping, boolean createIfMissing) throws InvalidViewException
	{
		// Building and validating the View first means an empty clip throws before any lookup or
		// registration happens.
		View view = new View(transform, clipping, m.getBounds());
		view.validate();
		MasterID id = new MasterID(m);
		Variation variation = new Variation(m, VisualMember.MouseState.DEFAULT);

		// Passing false creates no set, but it still drops snapshots from another MasterID and
		// detaches the member from stale sets. A hit here returns without addMember, because the
		// set only holds snapshots the member was added to.
		Set<RendererSnapshot> currentSnapshots = getCurrentSnapshots(m, false);
		if (currentSnapshots != null)
		{
			for (Iterator<RendererSnapshot> iter = currentSnapshots.iterator(); iter.hasNext();)
			{
				RendererSnapshot s = iter.next();
				if (s.isCompatible(id, variation, view))
					return s;
			}
		}

		// Under the lock, globalMap is searched first for an equal View, then for any View that
		// contains the request. Entries whose snapshot was collected are skipped.
		synchronized (globalMap)
		{
			VariationIDKey k = new VariationIDKey(id, variation);
			Map<View, WeakReference<RendererSnapshot>> snapshotMap = globalMap.get(k);
			if (snapshotMap == null)
			{
				// The inner map is created here even when nothing will be found; the constructor
				// below then fills it.
				snapshotMap = new HashMap();
				globalMap.put(k, snapshotMap);
			}
			WeakReference<RendererSnapshot> ref = snapshotMap.get(view);
			RendererSnapshot snapshot = ref == null ? null : ref.get();
			if (snapshot != null)
			{
				snapshot.addMember(m);
				return snapshot;
			}
			// Look for a snapshot whose view covers the requested one
			for (Iterator<View> viewIter = snapshotMap.keySet().iterator(); viewIter.hasNext();)
			{
				View otherView = viewIter.next();
				if (otherView.contains(view))
				{
					RendererSnapshot compatible = snapshotMap.get(otherView).get();
					if (compatible != null)
					{
						compatible.addMember(m);
						return compatible;
					}
				}
			}
		}

		// Built outside the lock. The constructor takes the lock itself and registers under (id,
		// variation, view), replacing any collected entry for an equal view.
		RendererSnapshot newSnapshot = new RendererSnapshot(variation, view, id);
		newSnapshot.addMember(m);
		return newSnapshot;
	}

	/**
	 * Detaches the member from all its current snapshots. If permanent, the
	 * member's variation marker is bumped as well.
	 */
	public static void invalidate(VisualMember member, boolean permanent)
	{
		if (permanent)
			incrementVariationMarker(member);
		Set<RendererSnapshot> currentSnapshots = getCurrentSnapshots(member, false);
		if (currentSnapshots != null)
		{
			// Copied to an array because removeMember takes each snapshot out of this same set
			// during the loop.
			RendererSnapshot[] array = currentSnapshots.toArray(new RendererSnapshot[currentSnapshots.size()]);
			for (int i = 0; i < array.length; i++)
			{
				array[i].removeMember(member);
			}
		}
	}

	/**
	 * Global lookup for renderer snapshots.
	 * Maps VariationIDKey->View->[weak reference to snapshot]
	 */
	static Map<VariationIDKey, Map<View, WeakReference<RendererSnapshot>>>	globalMap;

	static
	{
		// The logging listener is added only when the roaming preferences exist and
		// RendererSnapshot.debug is true.
		if (PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("RendererSnapshot.debug", false))
		{
			addListener(new Listener()
			{

				private String describe(RendererSnapshot rs)
				{
					// Identifies a snapshot by its identity hash, since snapshots have no ID of
					// their own.
					return "snapshot[" + System.identityHashCode(rs) + "]";
				}
				private String describe(VisualMember m)
				{
					// Builds the unique ID followed by the capitals of the simple class name; for
					// example, TextShapeMember gives TSM.
					String s = "member["+m.getUniqueID();
					s+=" ";
					String className = m.getClass().getName();
					int i = className.lastIndexOf('.');
					className = className.substring(i+1);
					for (i=0; i<className.length(); i++)
					{
						char ch = className.charAt(i);
						if (Character.isUpperCase(ch))
							s+=ch;
					}
					s+="]";
					return s;
				}
				public void addMember(RendererSnapshot snapshot, VisualMember member, boolean newTransition)
				{
					String msg = "RS: addMember " + describe(snapshot) + " added " + describe(member);
					if (!newTransition)
						msg+=" (redundant)";
					System.out.println(msg);
				}

				public void createSet(VisualMember visualMember, String key)
				{
					System.out.println("RS: create set " + describe(visualMember) + " (\"" + key   + "\")");
					if (visualMember.getUniqueID()>50 && visualMember.getUniqueID()<60)
						System.err.println("i");
				}

				public void removeSet(VisualMember visualMember, String key)
				{
					System.out.println("RS: remove set " + describe(visualMember) + " (\"" + key   + "\")");
				}

				public void removeMember(RendererSnapshot snapshot, VisualMember member, boolean newTransition)
				{
					String msg = "RS: removeMember " + describe(snapshot) + " removed " + describe(member);
					if (!newTransition)
						msg+=" (redundant)";
					System.out.println(msg);
				}

				public void cache(RendererSnapshot renderer, CacheType type)
				{
					if (!CacheType.REDUNDANT.equals(type))
						System.out.println("RS: cache " + describe(renderer) + " - " + type);
				}

				public void dispose(RendererSnapshot renderer, DisposeType type)
				{
					if (!DisposeType.NONE.equals(type))
						System.out.println("RS: dispose " + describe(renderer) + " - " + type);
				}

				public void paint(RendererSnapshot renderer, VisualMember visualMember, Map<VisualComponentRenderer.RenderOption, Object> options)
				{
				}

				public void uncache(RendererSnapshot renderer, UncacheType type)
				{
					if (!UncacheType.REDUNDANT.equals(type))
						System.out.println("RS: uncache " + describe(renderer) + " - " + type);
				}
			});
		}
		
		// The map is created here, after the optional listener, and must exist before any snapshot
		// is constructed or looked up.
		globalMap = new HashMap();
		BackgroundRunnableScheduler.scheduleTimedRunnable(new Runnable()
				{
					public void run()
					{
						// The sweep removes entries whose snapshot was collected or has no
						// subscribers. removed may therefore hold null, which the second loop
						// skips. A removed snapshot that still has an image or a file is cached,
						// so its image goes to disk or is released; empty inner maps stay in
						// globalMap.
						Set<RendererSnapshot> removed = new HashSet<RendererSnapshot>();
						synchronized (globalMap)
						{
							for (Iterator<Map<View, WeakReference<RendererSnapshot>>> outerIter = globalMap.values().iterator(); outerIter.hasNext();)
							{
								Map<View, WeakReference<RendererSnapshot>> snapshotMap = outerIter.next();
								for (Iterator<WeakReference<RendererSnapshot>> innerIter = snapshotMap.values().iterator(); innerIter.hasNext();)
								{
									WeakReference<RendererSnapshot> ref = innerIter.next();
									RendererSnapshot s = ref.get();
									if (s == null || s.getSubscribedMemberCount() == 0)
									{
										innerIter.remove();
										removed.add(s);
									}
								}
							}
							
							for (Iterator<RendererSnapshot> iter = removed.iterator(); iter.hasNext();)
							{
								RendererSnapshot s = iter.next();
								if (s != null && (s.image != null || s.file != null))
									s.cache();
							}
						}						
					}
				}, 2000, true);
	}

	/**
	 * Held weakly so a snapshot never keeps its members alive. Every access synchronizes on this
	 * set.
	 */
	final Set<WeakReference<VisualMember>>	subscribedMembers		= new HashSet<WeakReference<VisualMember>>();
	final Variation						variation;
	final View					view;
	final MasterID masterID;
	
	/**
	 * After the first paint at least one of these is set: cache() moves the image out to file, and
	 * uncache() reads it back.
	 */
	BufferedImage				image;
	File						file;
	
	/**
	 * Private constructor. Use get/create pattern.
	 */
	private RendererSnapshot(Variation A, View view, MasterID id)
	{
		variation = A;
		this.view = view;
		masterID = id;
		// Registers itself, so later calls to get can find it by key and view.
		VariationIDKey k = new VariationIDKey(id, A);
		synchronized (globalMap)
		{
			Map<View, WeakReference<RendererSnapshot>> snapshotMap = globalMap.get(k);
			if (snapshotMap == null)
			{
				snapshotMap = new HashMap();
				globalMap.put(k, snapshotMap);
			}
			snapshotMap.put(view, new WeakReference(this));
		}
	}

	public void addMember(VisualMember m)
	{
		synchronized (subscribedMembers)
		{
			try
			{
				// Collected references are cleared during the scan. An existing subscription
				// returns early, but the finally block still runs, so the member's set gains this
				// snapshot and listeners are told in either case.
				for (Iterator<WeakReference<VisualMember>> iter = subscribedMembers.iterator(); iter.hasNext();)
				{
					WeakReference<VisualMember> ref = iter.next();
					VisualMember z = ref.get();
					if (z == null)
					{
						iter.remove();
					}
					else if (z == m)
					{
						return;
					}
				}
				subscribedMembers.add(new WeakReference(m));
			}
			finally
			{
				Set<RendererSnapshot> currentSnapshots = getCurrentSnapshots(m, true);
				// isNewTransition is true only when the member's set did not already hold this
				// snapshot; true here creates the set if needed.
				boolean b = currentSnapshots.add(this);
				for (Iterator<Listener> iter = listeners.iterator(); iter.hasNext();)
					iter.next().addMember(this, m, b);
			}
		}
	}

	public static Set<RendererSnapshot> getAllSnapshots()
	{
		// A fresh set holding the live snapshots, so callers can iterate it without the globalMap
		// lock.
		Set<RendererSnapshot> returnValue = new HashSet<RendererSnapshot>();
		synchronized (globalMap)
		{
			for (Iterator<Map<View, WeakReference<RendererSnapshot>>> outerIter = globalMap.values().iterator(); outerIter.hasNext();)
			{
				Map<View, WeakReference<RendererSnapshot>> snapshotMap = outerIter.next();

				for (Iterator<WeakReference<RendererSnapshot>> innerIter = snapshotMap.values().iterator(); innerIter.hasNext();)
				{
					WeakReference<RendererSnapshot> ref = innerIter.next();
					RendererSnapshot s = ref.get();
					if (s != null)
						returnValue.add(s);
				}
			}
		}
		return returnValue;
	}

	public static Set<RendererSnapshot> getMasterSnapshots(long masterID)
	{
		Set<RendererSnapshot> returnValue = new HashSet<RendererSnapshot>();
		synchronized (globalMap)
		{
			for (Iterator<VariationIDKey> keyIter = globalMap.keySet().iterator(); keyIter.hasNext();)
			{
				VariationIDKey key = keyIter.next();
				// Only keys built from a master ID take part; keys built from a unique ID are
				// skipped. The Long is unboxed, so values are compared, not identities.
				if (key.masterID.masterID != null && key.masterID.masterID == masterID)
				{
					Map<View, WeakReference<RendererSnapshot>> snapshotMap = globalMap.get(key);
					for (Iterator<WeakReference<RendererSnapshot>> innerIter = snapshotMap.values().iterator(); innerIter.hasNext();)
					{
						WeakReference<RendererSnapshot> ref = innerIter.next();
						RendererSnapshot s = ref.get();
						if (s != null)
							returnValue.add(s);
					}
				}
			}
		}
		return returnValue;
	}
	
	public static final String		CURRENT_SNAPSHOTS_KEY	= "RendererSnapshot.currentSet";

	public static Set<RendererSnapshot> getCurrentSnapshots(VisualMember m, boolean createIfAbsent)
	{
		// The per-member key appends the unique ID, so sets stored under a former unique ID remain
		// in the family and are cleaned up below.
		String key = CURRENT_SNAPSHOTS_KEY + m.getUniqueID();
		Set<RendererSnapshot> set = (Set) m.getTransientValue(key);
		if (set == null)
		{
			if (createIfAbsent)
			{
				set = new HashSet();
				m.setTransientValue(key, set);
				for (Iterator<Listener> iter = listeners.iterator(); iter.hasNext();)
					iter.next().createSet(m, key);
			}
		}
		else
		{
			// An existing set loses any snapshot whose MasterID no longer equals the member's, for
			// example after the member's master ID changed.
			MasterID j = new MasterID(m);
			Set<RendererSnapshot> snapshotsToRemoveMemberFrom = new HashSet<RendererSnapshot>();
			for (Iterator<RendererSnapshot> ii = set.iterator(); ii.hasNext();)
			{
				RendererSnapshot rs = ii.next();
				if (!rs.masterID.equals(j))
					ii.remove();
			}
			for (Iterator<RendererSnapshot> ii = snapshotsToRemoveMemberFrom.iterator(); ii.hasNext();)
			{
				RendererSnapshot rs = ii.next();
				rs.removeMember(m);
			}
		}

		// Every stale key is cleared before any snapshot is detached. removeMember calls back into
		// this method, and by then it finds no stale key left to process again.
		Map<String, Object> allSets = m.getTransientFamily(CURRENT_SNAPSHOTS_KEY);
		// Copy the keys, since the transient values are changed below
		String[] keys = allSets.keySet().toArray(new String[allSets.size()]);
		for (int i = 0; i < keys.length; i++)
		{
			if (!keys[i].equalsIgnoreCase(key))
			{
				m.setTransientValue(keys[i], null);
			}
		}

		for (int i = 0; i < keys.length; i++)
		{
			if (!keys[i].equalsIgnoreCase(key))
			{
				for (Iterator<Listener> iter = listeners.iterator(); iter.hasNext();)
					iter.next().removeSet(m, keys[i]);
				Set<RendererSnapshot> otherSet = (Set<RendererSnapshot>) allSets.get(keys[i]);
				// Copied so that removeAll does not alter the stale set itself. Snapshots also
				// present in the current set keep the member.
				otherSet = new HashSet<RendererSnapshot>(otherSet);
				if (set != null)
					otherSet.removeAll(set);
				for (Iterator<RendererSnapshot> iter = otherSet.iterator(); iter.hasNext();)
				{
					RendererSnapshot oldSnapshot = iter.next();
					oldSnapshot.removeMember(m);
				}
			}
		}
		return set;
	}

	/**
	 * Removes the member from this snapshot and from the member's current set of snapshots.
	 */
	public void removeMember(VisualMember m)
	{
		synchronized (subscribedMembers)
		{
			try
			{
				// As in addMember, the finally block runs even after the early return. Listeners
				// are told the removal was a real change only when the member's set actually held
				// this snapshot.
				for (Iterator<WeakReference<VisualMember>> iter = subscribedMembers.iterator(); iter.hasNext();)
				{
					WeakReference<VisualMember> ref = iter.next();
					VisualMember z = ref.get();
					if (z == null)
					{
						iter.remove();
					}
					else if (z == m)
					{
						iter.remove();
						return;
					}
				}
			}
			finally
			{
				Set<RendererSnapshot> currentSnapshots = getCurrentSnapshots(m, false);
				boolean returnValue = false;
				if (currentSnapshots != null)
					returnValue = currentSnapshots.remove(this);
				for (Iterator<Listener> iter = listeners.iterator(); iter.hasNext();)
					iter.next().removeMember(this, m, returnValue);
			}
		}
	}

	public static final String			CACHED_PROPERTY	= "RendererSnapshot.cached";
	public static boolean setCached(VisualMember m, boolean cached)
	{
		// Snapshots are reconsidered only when the value is being set to true and
		// setTransientValue returns true; its result is passed back to the caller.
		boolean b = m.setTransientValue(CACHED_PROPERTY, cached);
		if (b && cached)
		{
			Set<RendererSnapshot> set = getCurrentSnapshots(m, false);
			if (set != null)
			{
				for (Iterator<RendererSnapshot> iter = set.iterator(); iter.hasNext();)
				{
					RendererSnapshot renderer = iter.next();
					renderer.considerCaching();
				}
			}
		}
		return b;
	}

	protected static boolean isCached(VisualMember m)
	{
		// A member with no flag counts as uncached.
		Boolean b = (Boolean) m.getTransientValue(CACHED_PROPERTY);
		if (b == null)
			return false;
		return b.booleanValue();
	}

	protected void considerCaching()
	{
		synchronized (subscribedMembers)
		{
			// Returns at once when the image is not in memory, so cache() is never reached with
			// nothing to move.
			if (image == null)
				return;
			int uncachedMembers = 0;
			int cachedMembers = 0;
			// The scan stops at the first live uncached member. cache() runs only when every live
			// subscriber is marked cached, which includes the case where none remain.
			for (Iterator<WeakReference<VisualMember>> iter = subscribedMembers.iterator(); iter.hasNext() && uncachedMembers == 0;)
			{
				WeakReference<VisualMember> ref = iter.next();
				VisualMember z = ref.get();
				if (z == null)
				{
					iter.remove();
					continue;
				}
				boolean b = isCached(z);
				if (!b)
					uncachedMembers++;
				else
					cachedMembers++;
			}
			if (uncachedMembers == 0)
				cache();
		}
	}

	public boolean isCompatible(MasterID id, Variation A, View clipping)
	{
		// Needs an equal MasterID, an equal Variation, and a view of this snapshot that covers the
		// requested one.
		if (id.equals(masterID) && A.equals(variation))
		{
			if (view.contains(clipping))
			{
				return true;
			}
		}
		return false;
	}

	public int getSubscribedMemberCount()
	{
		// Clear out collected WeakRefs before counting.
		synchronized (subscribedMembers)
		{
			for (Iterator<WeakReference<VisualMember>> iter = subscribedMembers.iterator(); iter.hasNext();)
			{
				WeakReference<VisualMember> ref = iter.next();
				VisualMember m = ref.get();
				if (m == null)
					iter.remove();
			}
			return subscribedMembers.size();
		}
	}

	public boolean isCached()
	{
		// True whenever the image is not in memory, whether or not a file exists.
		return image == null;
	}

	public MasterID getMasterID()
	{
		return masterID;
	}

	public Variation getVariation()
	{
		return variation;
	}

	public View getView()
	{
		return view;
	}
	
	void cache()
	{
		Listener.CacheType type;

		// With an image and no file, the image is written to a new temp file and then checked in.
		// If writing fails, file is reset and the image is still checked in by the finally block.
		// A RuntimeException wrapping the IOException is then thrown, and listeners are not told.
		if (image != null && file == null)
		{
			try
			{
				file = FileManager.createTempFile(-1, null, "rendering", MiscAWT.getTempImageExt(), true);
				MiscAWT.cache(image, file);
			}
			catch (IOException e)
			{
				RuntimeException e2 = new RuntimeException();
				e2.initCause(e);
				file = null;
				throw e2;
			}
			finally
			{
				ImageUtilities.checkinImage(image);
				image = null;
			}
			type = Listener.CacheType.WRITE_IMAGE_TO_FILE;
		}
		else if (image != null && file != null)
		{
			ImageUtilities.checkinImage(image);
			image = null;
			type = Listener.CacheType.FLUSH_IMAGE_PRESERVE_FILE;
		}
		else if (image == null && file != null)
		{
			type = Listener.CacheType.REDUNDANT;
		}
		else
		{
			// With neither an image nor a file there is nothing to cache. The sweep and
			// considerCaching both check for this state before calling.
			throw new IllegalStateException();
		}

		for (Iterator<Listener> iter = listeners.iterator(); iter.hasNext();)
			iter.next().cache(this, type);
	}

	protected void finalize()
	{
		// When collected, the snapshot checks in any image and deletes any file. Each listener
		// receives the same type, derived from what was present.
		boolean hadImage = false;
		boolean hadFile = false;

		if (image != null)
		{
			hadImage = true;
			ImageUtilities.checkinImage(image);
			image = null;
		}
		if (file != null)
		{
			hadFile = true;
			file.delete();
			file = null;
		}

		for (Iterator<Listener> iter = listeners.iterator(); iter.hasNext();)
		{
			Listener.DisposeType type;

			if (hadImage && hadFile)
				type = Listener.DisposeType.IMAGE_AND_FILE;
			else if (!hadImage && hadFile)
				type = Listener.DisposeType.FILE;
			else if (hadImage && !hadFile)
				type = Listener.DisposeType.IMAGE;
			else
				type = Listener.DisposeType.NONE;
			iter.next().dispose(this, type);
		}
	}
	
	void uncache()
	{
		Listener.UncacheType type;
		
		// An image already in memory is left alone. With only a file, the image is read back and
		// the file is kept, so a later cache() can drop the image again as
		// FLUSH_IMAGE_PRESERVE_FILE.
		if (image != null)
		{
			type = Listener.UncacheType.REDUNDANT;
		}
		else if (image == null && file != null)
		{
			try
			{
				image = MiscAWT.uncache(null, file);
			}
			catch (IOException e)
			{
				RuntimeException e2 = new RuntimeException();
				e2.initCause(e);
				throw e2;
			}
			type = Listener.UncacheType.READ_FILE;
		}
		else
			throw new IllegalStateException();
		
		for (Iterator<Listener> iter = listeners.iterator(); iter.hasNext();)
			iter.next().uncache(this, type);
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public File getFile()
	{
		return file;
	}
	
	private void generateImage(VisualMember m)
	{
		// The member bounds are cut down by the view's unit bounds, so only the visible part is
		// rendered.
		Rectangle2D r = m.getBounds();
		r = view.clipWithUnitBounds(r);
		GeneralPath clippingPath = new GeneralPath();
		clippingPath.append(r, false);

		Rectangle effRect;
		try
		{
			effRect = MiscAWT.getBounds(clippingPath).getBounds().getBounds();
			// The image is at least 1x1 pixel, even for a sliver narrower than a pixel.
			if (effRect.width < 1)
				effRect.width = 1;
			if (effRect.height < 1)
				effRect.height = 1;
		}
		catch (EmptyShapeException e)
		{
			throw e;
		}
		image = ImageUtilities.checkoutImage(effRect.width, effRect.height);
		Graphics2D g = image.createGraphics();
		// The Clear composite sets every pixel to transparent before the member is painted.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());

		g.clipRect(0, 0, image.getWidth(), image.getHeight());
		g.setComposite(AlphaComposite.SrcOver);

		g.setRenderingHints(MiscAWT.getQualityHints());
		// The translation puts the corner of the clipped rectangle at the image's origin, so the
		// member paints into the image at the same offset.
		g.translate(-effRect.x, -effRect.y);
	
		// Marks the Graphics as a snapshot render; the member's renderer then paints with null
		// options.
		g.setRenderingHint(VisualMemberRenderer.KEY_SNAPSHOT, VisualMemberRenderer.VALUE_TRUE);
		m.getRenderer().paint(g, m, null);
		g.dispose();
	}
	
	public boolean isSubscribed(VisualMember m)
	{
		synchronized (subscribedMembers)
		{
			for (Iterator<WeakReference<VisualMember>> iter = subscribedMembers.iterator(); iter.hasNext();)
			{
				WeakReference<VisualMember> ref = iter.next();
				VisualMember z = ref.get();
				if (z == null)
				{
					iter.remove();
				}
				else if (z == m)
				{
					return true;
				}
			}
			return false;
		}
	}


	public void paint(Graphics2D g, Map<VisualComponentRenderer.RenderOption, Object> renderOptions, VisualMember m) throws RectangularTransform.NonRectangularTransformException
	{
		// Listeners are told of every paint before any image work starts.
		for (Iterator<Listener> iter = listeners.iterator(); iter.hasNext();)
			iter.next().paint(this, m, renderOptions);

		boolean topleft = VisualMemberRenderer.isTopLeft(renderOptions);
		
		// The first paint renders this member's appearance, and later subscribers reuse that
		// image.
		if (image == null && file == null)
			generateImage(m);
		try
		{
			// Makes sure the image is in memory, reading it back from the file when it was cached.
			uncache();
			
			Rectangle2D bounds = m.getBounds();
			// In top-left mode, the member's bounds are moved to the origin before the unit bounds
			// are applied.
			if (topleft)
				bounds.setRect(0, 0, bounds.getWidth(), bounds.getHeight());
			bounds = view.clipWithUnitBounds(bounds);
			// A copy, so the composite set below does not leak to the caller; it is disposed in
			// the inner finally.
			g = (Graphics2D) g.create();
			
			try
			{
				Composite origComposite = g.getComposite();
				// Under SrcOver, the existing alpha is multiplied by the member's alpha; for
				// example, 0.5 and 0.8 give 0.4. Any other composite is replaced by SrcOver with
				// the member's alpha alone.
				if (origComposite instanceof AlphaComposite && ((AlphaComposite) origComposite).getRule() == AlphaComposite.SRC_OVER)
				{
					float origAlpha = ((AlphaComposite) origComposite).getAlpha();
					float newAlpha = origAlpha * m.getAlpha();
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, newAlpha));
				}
				else
				{
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m.getAlpha()));
				}
	
				VisualComponent.drawImage(g, image, bounds.getBounds(), null);
			}
			finally
			{
				g.dispose();
			}

		}
		finally
		{
			// Runs even when drawing throws, so an image whose subscribers are all cached goes
			// straight back to file.
			considerCaching();
		}
	}
}
