package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Paintable;
import com.t4l.doc.Assignable;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The VisualCanvasGroup class is a means to group VisualCanvases together. In
 * this sense, it can be thought of as a playlist.
 */
public class VisualCanvasGroup extends DocumentNode implements Assignable, Fillable, HasBounds,
		HasOptionalFill, HasMultipleFills, Serializable, TimelineTrack, Paintable {
	public static class MissingCanvasException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		public MissingCanvasException(String s) {
			super(s);
		}
	}

	/**
	 * This fixed value must stay the same for saved groups to deserialize.
	 */
	public static final long serialVersionUID = 8251963L;

	/**
	 * This is the stored key for the accepts-groups flag; it is also read back from documents.
	 */
	public static final String ACCEPT_CANVAS_GROUPS_KEY = "nested";

	// BEGIN constructors
	/** constructs a new, empty VisualCanvasGroup. */
	public VisualCanvasGroup(boolean acceptsCanvasGroups) {
		setAcceptsCanvasGroups(acceptsCanvasGroups);
		addVCGListDataListener();
	}

	// BEGIN methods
	public Iterator<VisualCanvas> getCanvasIterator() {
		return new VCGIterator(this);
	}

	public boolean containsGroups() {
		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			if (getChildAt(childIndex) instanceof VisualCanvasGroup)
				return true;
		}
		return false;
	}

	/** returns the canvas playing at time t. */
	public VisualCanvas getCanvasAtTime(double t) {
		// Walks children in playback order, subtracting each child's duration until t falls inside
		// one. It recurses into nested groups with the remaining local time. A child that is
		// neither a canvas nor a group makes the cast fail.
		float duration;
		Object obj;

		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			obj = getChildAt(childIndex);
			// BEGIN getChild()
			if (obj instanceof VisualCanvas)
				duration = ((VisualCanvas) obj).getDuration();
			else
				duration = ((VisualCanvasGroup) obj).getDuration();
			// END getChild()
			if (t < duration) {
				// BEGIN getChild()
				if (obj instanceof VisualCanvas)
					return (VisualCanvas) obj;
				else
					return ((VisualCanvasGroup) obj).getCanvasAtTime(t);
				// END getChild()
			}
			t -= duration;
		} // close for childIndex

		// Returned when t is at or beyond the total duration; for a negative t the first child is
		// returned instead.
		return null;
	}// public VisualCanvas getCanvasAtTime(double t)
		// BEGIN getSoundsInsideScene

	/**
	 * Returns all of the sound entries that begin and end during the time
	 * frame of this group.
	 */
	public AudioEntry[] getSoundsInsideScene() {
		// returns all of the audio that happens within this group (not just
		// where this group happens.)
		// gets the root VisualTreeAnimation to get background sound and the
		// scene information.
		if (!(getDocument().getRoot() instanceof VisualTreeAnimation)) {
			// Without a VisualTreeAnimation root there is no audio to search, so an empty array is
			// returned.
			return new AudioEntry[0];
		}
		VisualTreeAnimation anim = (VisualTreeAnimation) getDocument().getRoot();
		VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();
		// finds out where here is.
		double startTime = visualRoot.getStartTimeOfGroup(this);

		// finds out where we end
		double endTime = startTime + getDuration();

		// move the start time back a little, to allow for floating-point
		// arithmetic errors
		startTime -= .00001D;
		endTime += .00001D;

		AudioEntry entry;
		AudioTrack track;
		double eStart, eEnd;
		List<AudioEntry> sounds = new Vector<AudioEntry>();
		boolean insideScene;
		// Only audio tracks 0 and 1 of the root animation are scanned.
		for (int trackIndex = 0; trackIndex < 2; trackIndex++) {
			track = anim.getAudioTrack(trackIndex);
			for (int entryIndex = 0; entryIndex < track.getAudioEntryCount(); entryIndex++) {
				entry = track.getAudioEntry(entryIndex);
				eStart = entry.getStartTime();
				eEnd = eStart + entry.getDuration();

				// An entry counts only if it lies entirely within the group; entries that overlap
				// an edge are left out.
				insideScene = (startTime < eStart) && (eEnd < endTime);
				if (insideScene) {
					sounds.add(entry);
				}
			}
		}

		return sounds.toArray(new AudioEntry[sounds.size()]);
	}

	// END getSoundsInsideScene

	/** returns the duration of a child */
	public double getDurationOfChild(int childIndex) {
		Object obj = getChildAt(childIndex);
		if (obj instanceof VisualCanvas)
			return ((VisualCanvas) obj).getDuration();
		else if (obj instanceof VisualCanvasGroup)
			return ((VisualCanvasGroup) obj).getDuration();
		else if (obj == null)
			throw new NullPointerException("Null child found at index " + childIndex
					+ ".  getChildCount()=" + getChildCount());
		else
			throw new RuntimeException("Unexpected child of class " + obj.getClass().getName());
	}

	/** Returns whether the fill of the first canvas is active. */
	public boolean isFillActive() {
		// The group's fill state and paint are read from its first canvas only, while setters
		// apply to every nested canvas.
		if (getCanvasCount() == 0)
			return false;

		return getCanvas(0).isFillActive();
	}

	public void setFillActive(boolean active) {
		VisualCanvas[] vc;

		vc = getCanvases();
		for (int i = 0; i < vc.length; i++) {
			vc[i].setFillActive(active);
		}
	}// public void setFillActive(boolean active)

	public Paint getFill() {
		if (getCanvasCount() == 0)
			return Color.white;
		return getCanvas(0).getFill();
	}// public Paint getFill()

	public void setFill(Paint paint) {
		VisualCanvas[] vc;

		vc = getCanvases();
		for (int i = 0; i < vc.length; i++) {
			vc[i].setFill(paint);
		}
	}// public void setFill(Paint paint)

	/**
	 * Gets the start time of the desired child.
	 * 
	 * @param childIndex
	 *            The index of the child to check.
	 * @return The start time of the specified child.
	 */
	public double getStartTimeOfChild(int childIndex) {
		double sum = 0;

		// Sums the durations of all earlier siblings; childIndex 0 gives 0.
		for (int i = 0; i <= childIndex - 1; i++) {
			sum += getDurationOfChild(i);
		}
		return sum;
	}// public double getStartTimeOfChild(int childIndex)

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// A leading format float and the accepts-groups flag come before the node data; readObject
		// must consume them in the same order.
		oos.writeFloat(1.0f);
		oos.writeBoolean(acceptsCanvasGroups());
		super.writeObjectData(oos);
	}

	private void readObject(ObjectInputStream ois) throws java.io.IOException,
			ClassNotFoundException {
		// The format value is read and ignored, but it must still be consumed to keep the stream
		// aligned.
		ois.readFloat();
		this.setAcceptsCanvasGroups(ois.readBoolean());
		// The cache fields are transient, so after deserialization they hold Java defaults (0)
		// rather than -1. A cached duration of 0 would be returned as valid, so both fields are
		// reset before any children are read back.
		cachedDuration = -1;
		cachedCanvasCount = -1;
		// Listeners are not restored by deserialization; without this, later child changes would
		// not invalidate the caches.
		addVCGListDataListener();
		super.readObjectData(ois);
	}

	/** Clears the thumbnails of all of the child canvases. */
	public void clearThumbnails() {
		VisualCanvas[] canvases;
		canvases = getCanvases();
		for (int i = 0; i < canvases.length; i++) {
			canvases[i].clearThumbnails();
		}
	}// public void clearThumbnails()

	public VisualCanvasGroup(StaxDocumentReader docReader,
			DocumentNodeParseContext parseContext, Dimension thumbnailSize, boolean printErrors,
			TaskDescription td) {
		addVCGListDataListener();

		loadKeys(docReader, parseContext);

		loadChildren(parseContext, true, td, docReader, DocumentNode.class);
		// Nested groups pass through unchanged; every canvas is given a thumbnail when a size is
		// given and is then cached. Any other node type makes loading fail.
		for (DocumentNode node : getChildArray()) {
			if (!(node instanceof VisualCanvasGroup)) {
				if (node instanceof VisualCanvas) {
					if (thumbnailSize != null) {
						((VisualCanvas) node).guaranteeThumbnail(thumbnailSize);
					}
					((VisualCanvas) node).cache();
				} else {
					throw new IllegalArgumentException(
							"Unexpected child type in the this chapter: \""
									+ node.getXMLObjectType() + "\", " + node.getID());
				}
			}
		}
	}

	/**
	 * Legacy constructor that reads this group from an XMLTag.
	 */
	public VisualCanvasGroup(XMLTag tag, Map<String, URL> resources, Dimension thumbnailSize,
			boolean printErrors, TaskDescription td, ImageFilter tempFilter) {
		// I take all the attributes, even though the only ones I really care
		// about for the chapter are the child tags.
		this.addVCGListDataListener();

		loadKeys(tag, resources);

		String type;

		Vector kiddos;

		kiddos = new Vector();
		XMLTag childTag;
		VisualCanvas cb;

		// Progress is set up only when the caller's description is already determinate.
		if ((td != null) && (!td.isIndeterminate())) {
			td.setIndeterminate(false);
			td.setMaximum(tag.getTagCount() - 1);
			td.setProgress(0);
		}

		// Only tags named "child" (in any case) are turned into nodes; other tags are ignored.
		// Each tag is disposed once parsed.
		for (int i = 0; i < tag.getTagCount(); i++) {
			if (td != null) {
				td.checkCancellation();
				td.setProgress(i);
			}
			// for each of the child nodes, make a canvas or group and add it to me.
			childTag = tag.getTag(i);
			if (childTag.getName().toLowerCase().equals("child")) {
				type = childTag.getTag("type").getValue();
				if (type.equals("chapter")) {
					kiddos.add(new VisualCanvasGroup(childTag, resources, thumbnailSize, printErrors, td,
							tempFilter));
				} else if (type.equals("canvas") || type.equals("transitionCanvas")) {
					if (type.equals("canvas"))
						cb = new VisualCanvas(childTag, resources, printErrors, td, tempFilter);
					else
						cb = new TransitionCanvas(childTag, resources, printErrors, td, tempFilter);
					if (thumbnailSize != null) {
						System.out.println("VCG:: getting thumbnail for: " + cb.getID());
						cb.guaranteeThumbnail(thumbnailSize);
					}
					kiddos.add(cb);
					cb.cache();
				} else {
					throw new IllegalArgumentException(
							"Unexpected child type in the this chapter: \"" + type + "\"");
				}
				childTag.dispose();
			}
		}
		if (td != null) {
			td.setIndeterminate(true);
		}
		// Children are gathered first and added in one call, so the list listeners fire once
		// rather than per child.
		this.addAll(-1, kiddos);
		// Cancellation after the loop is reported as UserCancelledException, but only after the
		// parsed children have been added.
		if (td != null && td.isCancelled()) {
			throw new UserCancelledException();
		}
	}

	public String getXMLObjectType() {
		return "chapter";
	}// public String getXMLObjectType()

	/**
	 * Returns the number of canvases contained all of the nested VisualCanvas
	 * groups.
	 */
	public int getCanvasCount() {
		// A count of zero is never treated as cached, so an empty group rescans its children on
		// every call; only a positive count short-circuits.
		if (cachedCanvasCount > 0)
			return cachedCanvasCount;

		int sum = 0;
		Object obj;

		// Width and height are recomputed as a side effect of counting, as the maximum over all
		// nested canvases. They are rebuilt only when the count is not cached, so they can lag
		// behind a canvas that was resized without changing the child list.
		int lastWidth = cachedWidth;
		int lastHeight = cachedHeight;
		cachedWidth = 0;
		cachedHeight = 0;

		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			// BEGIN getChild()
			obj = getChildAt(childIndex);
			if (obj instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg = ((VisualCanvasGroup) obj);

				sum += vcg.getCanvasCount();
				if (vcg.cachedWidth > cachedWidth)
					cachedWidth = vcg.cachedWidth;
				if (vcg.cachedHeight > cachedHeight)
					cachedHeight = vcg.cachedHeight;
			} else if (obj instanceof VisualCanvas) {
				sum++;
				VisualCanvas vc = ((VisualCanvas) obj);
				int w = vc.getWidth();
				int h = vc.getHeight();
				if (w > cachedWidth)
					cachedWidth = w;
				if (h > cachedHeight)
					cachedHeight = h;
			} else
				throw new RuntimeException("The child at index " + childIndex
						+ " of this CanvasGroup (" + toString()
						+ ") was not a CanvasGroup or a VisualCanvas.  It was a \""
						+ obj.getClass().getName() + "\"");
			// END getChild()
		}

		cachedCanvasCount = sum;
		// If every child reports a zero size (or there are no children), the previous non-zero
		// width and height are kept rather than dropping to zero.
		if ((cachedWidth <= 0) && (lastWidth > 0))
			cachedWidth = lastWidth;
		if ((cachedHeight <= 0) && (lastHeight > 0))
			cachedHeight = lastHeight;
		return sum;
	}// public int getCanvasCount()

	public VisualCanvas[] getAllCanvases() {
		int c = getCanvasCount();
		if (c <= 0)
			return new VisualCanvas[0];
		VisualCanvas canvases[] = new VisualCanvas[c];
		for (int i = 0; i < c; i++) {
			canvases[i] = getCanvas(i);
		}
		return canvases;
	}

	public VisualCanvas getCanvas(int i) {
		Object obj;
		int innerChildren;
		VisualCanvasGroup childGroup;
		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			obj = getChildAt(childIndex);
			// When the remaining index has reached zero, the first canvas at or after this child
			// is the answer. An empty nested group falls through and is skipped with no change to
			// the index.
			if (i == 0) {
				if (!(obj instanceof VisualCanvasGroup)) {
					if (obj instanceof VisualCanvas) {
						return (VisualCanvas) obj;
					} else {
						throw new RuntimeException("The child at index " + childIndex
								+ " of this CanvasGroup (" + toString()
								+ ") was not a CanvasGroup or a VisualCanvas.  It was a \""
								+ obj.getClass().getName() + "\"");
					}
				} else {
					childGroup = (VisualCanvasGroup) obj;
					if (childGroup.getCanvasCount() > 0) {
						return ((VisualCanvasGroup) obj).getCanvas(0);
					}
				}
			}

			// Skips whole subtrees by their canvas count. Example: children [group of 3, canvas]
			// with i = 3: the group is skipped (i becomes 0), and the next child is returned.
			if (obj instanceof VisualCanvasGroup) {
				innerChildren = ((VisualCanvasGroup) obj).getCanvasCount();
				if (i < innerChildren)
					return ((VisualCanvasGroup) obj).getCanvas(i);
				i -= innerChildren;
			} else if (obj instanceof VisualCanvas)
				i--;
			else
				throw new RuntimeException("The child at index " + childIndex
						+ " of this CanvasGroup (" + toString()
						+ ") was not a CanvasGroup or a VisualCanvas.  It was a \""
						+ obj.getClass().getName() + "\"");
		}
		// Reached when i is negative or not less than getCanvasCount().
		return null;
	}// public VisualCanvas getCanvas(int i)

	/**
	 * Cloning constructor.
	 * 
	 * @param cg
	 *            The group to copy.
	 */
	public VisualCanvasGroup(VisualCanvasGroup cg) {
		this(cg, true);
	}

	/**
	 * Cloning constructor.
	 */
	public VisualCanvasGroup(VisualCanvasGroup cg, boolean cloneChildren) {
		this.addVCGListDataListener();
		assign(cg, cloneChildren);
	}

	/** Invalidates the cached values of this group and its group ancestors whenever the children change. */
	private void addVCGListDataListener() {
		// The listener walks up through every VisualCanvasGroup ancestor, because a parent's
		// cached duration and count include this group's totals. The walk stops at the first
		// ancestor that is not a group.
		this.addListDataListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				DocumentNode t = VisualCanvasGroup.this;
				while (t instanceof VisualCanvasGroup) {
					VisualCanvasGroup vcg = (VisualCanvasGroup) t;
					vcg.cachedDuration = -1;
					vcg.cachedCanvasCount = -1;
					t = t.getParent();
				}
			}

			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}
		});
	}

	/**
	 * Creates a VisualCanvasGroup (with no lookup support like audio or visual
	 * filters) that has frames representing each frame of the animation.
	 * 
	 * @param taskDescription
	 *            The task description.
	 */
	public VisualCanvasGroup(Animation animation, TaskDescription taskDescription, Dimension canvasSize,
			Dimension thumbSize, Color fillPaint, boolean createPlaybackImages) {
		this(true);

		// null canvas will default to the animation size
		if (canvasSize == null) {
			canvasSize = new Dimension(animation.getWidth(), animation.getHeight());
		}

		if (taskDescription != null) {
			taskDescription.setMaximum(animation.getFrameCount());
			taskDescription.setProgress(0);
			taskDescription.setIndeterminate(false);
		}

		VisualCanvas vc;
		VisualImage vi;
		BufferedImage frameImage;

		Graphics g;
		Graphics2D g2D;

		// One scratch image is reused for every frame and returned at the end. VisualImage must
		// therefore take its own copy of the pixels for the frames to differ.
		frameImage = ImageUtilities.checkoutImage(animation.getWidth(), animation.getHeight());

		for (int f = 0; f < animation.getFrameCount(); f++) {
			if (taskDescription != null) {
				taskDescription.checkCancellation();
				taskDescription.setProgress(f);
			}
			// create the canvas, with the frame image inside it

			vc = new VisualCanvas(Color.white, canvasSize.width, canvasSize.height);

			if (fillPaint == null) {
				vc.setFillActive(false);
			} else {
				vc.setFillActive(true);
				vc.setFill(fillPaint);
			}
			vc.setTimeScale(animation.getPreferredTimeScale());
			vc.setCadence(animation.getFrameLength(f, animation.getPreferredTimeScale()));
			vc.setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Frame") + " " + (f + 1));

			g = frameImage.createGraphics();
			g2D = (Graphics2D) g;
			// Clearing to full transparency first keeps pixels from the previous frame out of this
			// one.
			g2D.setComposite(AlphaComposite.Clear);
			g2D.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
			g2D.setComposite(AlphaComposite.SrcOver);
			animation.paint(g2D, f);
			g.dispose();
			vi = new VisualImage(frameImage, !animation.isFrameAlphaEnabled(f));
			vi.setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Image") + " " + (f + 1));
			vc.add(vi, true);
			// When playback images are requested without a thumbnail size, guaranteeThumbnail is
			// called with null.
			if (createPlaybackImages || thumbSize != null) {
				vc.guaranteeThumbnail(thumbSize);
			}

			vc.cache();// cache the newly created thumbnail

			this.add(vc);
		} // close for f
		ImageUtilities.checkinImage(frameImage);
		setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Group"));
	}

	/** Assigns to the values from the canvas specified. */
	public void assign(Object obj) {
		assign(obj, true);
	}

	public void assign(Object obj, boolean shouldCloneChildren) {
		if (!(obj instanceof VisualCanvasGroup)) {
			throw new IllegalArgumentException("Illegal attempt to assign a VisualCanvasGroup from a "
					+ obj.getClass().getName() + ".");
		}

		VisualCanvasGroup cg = (VisualCanvasGroup) obj;

		setAcceptsCanvasGroups(cg.acceptsCanvasGroups());
		// Existing children are removed before the source's children are attached, so assignment
		// replaces rather than appends.
		removeAll();
		boolean thisIsRoot = (this.getParent() == null);

		Vector list;
		// Without cloning, the source's own child nodes are added here, so the same nodes are
		// shared by two groups.
		if (shouldCloneChildren) {
			list = new Vector();
			for (int childIndex = 0; childIndex < cg.getChildCount(); childIndex++) {
				// MUST check class of child!
				DocumentNode child = cg.getChildAt(childIndex);
				if (child instanceof VisualCanvas) {
					child = ((VisualCanvas) child).cloneNode();
				} else if (child instanceof VisualCanvasGroup) {
					child = (VisualCanvasGroup) ((VisualCanvasGroup) child).clone(shouldCloneChildren);
				} else {
					child = child.cloneNode();
				}
				list.add(child);
			}
		} else {
			list = new Vector();
			for (int childIndex = 0; childIndex < cg.getChildCount(); childIndex++) {
				list.add(cg.getChildAt(childIndex));
			}
		}
		this.addAll(-1, list);

		// Values are assigned after the children, so the accepts-groups flag set above is
		// overwritten by the source's stored value.
		assignValues(cg, false);
	}// public void assign(Object obj, boolean shouldCloneChildren)

	/**
	 * Returns true.
	 */
	public boolean getAllowsChildren() {
		return true;
	}

	public DocumentNode cloneNode() {
		return new VisualCanvasGroup(this);
	}

	public Object clone(boolean cloneComplexTypes) {
		return new VisualCanvasGroup(this, cloneComplexTypes);
	}

	public boolean acceptsCanvasGroups() {
		Boolean b = (Boolean) getValue(ACCEPT_CANVAS_GROUPS_KEY);
		// A group that has never stored the flag accepts nested groups.
		if (b == null)
			return true;
		return b;
	}// public boolean acceptsCanvasGroups()

	public void setAcceptsCanvasGroups(boolean accepts) {
		setValue(ACCEPT_CANVAS_GROUPS_KEY, new Boolean(accepts));
	}// public void setAcceptsCanvasGroups(boolean accepts)

	public boolean canAcceptChild(DocumentNode node) {
		if (node instanceof VisualCanvas) {
			return true;
		} else if (node instanceof VisualCanvasGroup && acceptsCanvasGroups()) {
			return true;
		}
		return false;
	}

	public double getStartTimeOfGroup(VisualCanvasGroup vcg) {
		// throws exceptions on errors
		if (vcg == this)
			return 0;
		DocumentNode p = vcg.getParent();
		if (p == null)
			throw new IllegalArgumentException(
					"The group argument does not belong to this group.  (It has no parent.)");
		// valid1 records whether this group is an ancestor. valid2 becomes false if any node below
		// this group on the path is not a VisualCanvasGroup, since the summing loop casts every
		// parent.
		boolean valid1 = false;
		boolean valid2 = true;
		if (!(p instanceof VisualCanvasGroup))
			valid2 = false;
		if (p == this)
			valid1 = true;
		while (p != null) {
			p = p.getParent();
			if (p == this)
				valid1 = true;
			if (!(p instanceof VisualCanvasGroup))
				if (!valid1)
					valid2 = false;
		}
		if (!valid1)
			throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
		if (!valid2)
			throw new RuntimeException(
					"This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");

		double sum = 0;

		// Now for the good part: I take the last object in the path
		// (it must be a VisualCanvasGroup), and add up all of the children
		// up to it that are before it.

		int index;
		DocumentNode child = vcg;
		VisualCanvasGroup group = (VisualCanvasGroup) child.getParent();
		// The loop climbs one level at a time, adding the durations of the siblings before the
		// current node, until it reaches this group.
		index = group.getIndex(child); // index will always * not* be -1.
		Object obj;
		while (true) {
			// we'll return when we're done.
			for (int childIndex = 0; childIndex < index; childIndex++) {
				obj = group.getChildAt(childIndex);
				// BEGIN getChild()
				if (obj instanceof VisualCanvas)
					sum += ((VisualCanvas) obj).getDuration();
				else
					sum += ((VisualCanvasGroup) obj).getDuration();
				// END getChild()
			} // close for childIndex loop.
			if (group == this) {
				return sum;
			} else {
				child = group;
				group = (VisualCanvasGroup) group.getParent();
				if (group == null)
					throw new NullPointerException(
							"Either the validation for this method"
									+ " is implemented wrong, or this tree structure was changed"
									+ " by another thread while performing this operation.");
				index = group.getIndex(child);
				// keep looking on the next level up.
			}// close else group != this
		} // close while true loop
	}// public double getStartTimeOfGroup(VisualCanvasGroup vcg)

	/**
	 * Returns the time at which the canvas provided will start playing.
	 */
	public double getStartTimeOfCanvas(VisualCanvas vc) {
		// throws exceptions on errors
		if (vc == null) {
			return 0;
		}
		DocumentNode p = vc.getParent();
		if (p == null)
			throw new IllegalArgumentException(
					"This canvas does not belong to this group.  (It has no parent.)");
		boolean valid1 = false;
		boolean valid2 = true;
		if (!(p instanceof VisualCanvasGroup))
			valid2 = false;
		if (p == this)
			valid1 = true;
		while (p != null) {
			p = p.getParent();
			if (p == this)
				valid1 = true;
			if (!(p instanceof VisualCanvasGroup))
				if (!valid1)
					valid2 = false;
		}
		if (!valid1)
			throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
		if (!valid2)
			throw new RuntimeException(
					"This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");

		double sum = 0;

		// Now for the good part: I take the last object in the path
		// (it must be a VisualCanvasGroup), and add up all of the children
		// up to it that are before it.

		int index;
		DocumentNode child = vc;
		VisualCanvasGroup group = (VisualCanvasGroup) child.getParent();
		index = group.getIndex(child); // index will always * not* be -1.
		Object obj;
		while (true) {
			// we'll return when we're done.
			for (int childIndex = 0; childIndex < index; childIndex++) {
				obj = group.getChildAt(childIndex);
				// BEGIN getChild()
				if (obj instanceof VisualCanvas)
					sum += ((VisualCanvas) obj).getDuration();
				else
					sum += ((VisualCanvasGroup) obj).getDuration();
				// END getChild()
			} // close for childIndex loop.
			if (group == this) {
				return sum;
			} else {
				child = group;
				group = (VisualCanvasGroup) group.getParent();
				if (group == null)
					throw new NullPointerException(
							"Either the validation for this method"
									+ " is implemented wrong, or this tree structure was changed"
									+ " by another thread while performing this operation.");
				index = group.getIndex(child);
				// keep looking on the next level up.
			}// close else group != this
		} // close while true loop
	}// public double getStartTimeOfCanvas(VisualCanvas vc)

	/**
	 * Returns the index of the canvas provided among all of the canvases in
	 * this group.
	 */
	public int getIndexOfCanvas(VisualCanvas vc) throws MissingCanvasException {
		// throws exceptions on errors
		DocumentNode p = vc.getParent();
		if (p == null)
			throw new MissingCanvasException(
					"This canvas does not belong to this group.  (It has no parent.)");
		boolean valid1 = false;
		boolean valid2 = true;
		if (!(p instanceof VisualCanvasGroup))
			valid2 = false;
		if (p == this)
			valid1 = true;
		while (p != null) {
			p = p.getParent();
			if (p == this)
				valid1 = true;
			if (!(p instanceof VisualCanvasGroup))
				if (!valid1)
					valid2 = false;
		}
		if (!valid1)
			throw new MissingCanvasException("This group is not an ancestor of the canvas provided.");
		if (!valid2)
			throw new RuntimeException(
					"This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");

		// This works like the start-time search, but it counts canvases instead of adding
		// durations. This gives the flat index used by getCanvas.
		int sum = 0;

		// Now for the good part: I take the last object in the path
		// (it must be a VisualCanvasGroup), and add up all of the children
		// up to it that are before it.

		int index;
		DocumentNode child = vc;
		VisualCanvasGroup group = (VisualCanvasGroup) child.getParent();
		index = group.getIndex(child); // index will always * not* be -1.
		Object obj;
		while (true) {
			// we'll return when we're done.
			for (int childIndex = 0; childIndex < index; childIndex++) {
				obj = group.getChildAt(childIndex);
				// BEGIN getChild()
				if (obj instanceof VisualCanvas)
					sum++;
				else
					sum += ((VisualCanvasGroup) obj).getCanvasCount();
				// END getChild()
			} // close for childIndex loop.
			if (group == this) {

				return sum;
			} else {
				child = group;
				group = (VisualCanvasGroup) group.getParent();
				if (group == null)
					throw new NullPointerException(
							"Either the validation for this method"
									+ " is implemented wrong, or this tree structure was changed"
									+ " by another thread while performing this operation.");
				index = group.getIndex(child);
				// keep looking on the next level up.
			}// close else group != this
		} // close while true loop
	}

	public VisualCanvas getNextCanvas(VisualCanvas v, boolean loop) {
		int i = getIndexOfCanvas(v);

		// getIndexOfCanvas throws rather than returning -1, so this branch is not reached by a
		// foreign canvas.
		if (i == -1) {
			throw new IllegalArgumentException("The Canvas wasnt a child of this group");
		}

		// The last canvas wraps to the first only when loop is set; otherwise null is returned.
		if (i == (getCanvasCount() - 1)) {
			if (loop)
				return getCanvas(0);
			else
				return null;
		}

		return getCanvas(i + 1);
	}

	public VisualCanvas getPreviousCanvas(VisualCanvas v, boolean loop) {
		int i = getIndexOfCanvas(v);

		if (i == -1) {
			throw new IllegalArgumentException("The Canvas wasnt a child of this group");
		}

		// The first canvas wraps to the last only when loop is set.
		if (i == 0) {
			if (loop)
				return getCanvas(getCanvasCount() - 1);
			else
				return null;
		}

		return getCanvas(i - 1);
	}

	public int getHeight() {
		getCanvasCount();// refreshes cachedHeight
		return cachedHeight;
	}

	transient float cachedDuration = -1;

	transient int cachedCanvasCount = -1;

	transient int cachedWidth = -1;

	transient int cachedHeight = -1;

	public void resetCachedValues() {
		cachedDuration = -1;
		cachedCanvasCount = -1;
	}

	protected void initializeChildren(ObservableList<DocumentNode> children) {
		super.initializeChildren(children);
		// This is a second invalidation path: any child-list change clears this group's duration
		// and count, but not the ancestors' values.
		children.addSynchronizedChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				resetCachedValues();
			}
		});

	}

	public float getDuration() {
		// A negative duration marks the cache as stale. The sum is in float, so long chapters
		// accumulate rounding in the cached total.
		if (cachedDuration < 0) {
			float sum = 0;
			for (int i = 0; i < this.getChildCount(); i++) {
				sum += this.getDurationOfChild(i);
			}// for children
			cachedDuration = sum;
		}
		return cachedDuration;
	}// getDuration()

	public int getPreferredTimeScale() {
		Stack timeScales = new Stack();
		Integer scale;
		// get the available time scales
		for (int i = 0; i < getCanvasCount(); i++) {
			scale = new Integer(getCanvas(i).getTimeScale());
			if (!timeScales.contains(scale))
				timeScales.add(scale);
		}
		// find a common multiple of all the time scales
		if (timeScales.size() == 0)
			return 1;
		// Folds the distinct time scales into one common multiple by stepping up by the running
		// value until each next scale divides it. Example: scales 6 and 4 start at 4, then test 8
		// and 12; 12 is divisible by 6, so the result is 12. The result can grow to the product of
		// all distinct scales.
		scale = (Integer) timeScales.pop();
		int timeScale, step;
		timeScale = scale.intValue();
		while (timeScales.size() > 0) {
			scale = (Integer) timeScales.pop();
			step = timeScale;
			while (((timeScale % scale.intValue())) != 0) {
				timeScale += step;
			}
		}// while more scales to compare
		return timeScale;
	}// public int getPreferredTimeScale()

	public int getWidth() {
		getCanvasCount();// refreshes cachedWidth
		return cachedWidth;
	}

	/** Gets child number 0 as a Canvas. */
	public VisualCanvas getFirstCanvas() {
		return getCanvas(0);
	}

	/** Gets the last child as a single Canvas. */
	public VisualCanvas getLastCanvas() {
		int i = getCanvasCount();
		// An empty group returns null here, while getCanvas(0) on an empty group also returns
		// null.
		if (i == 0)
			return null;
		return getCanvas(i - 1);
	}

	/** Gets all of the VisualCanvases herein contained, may be recursive. */
	public VisualCanvas[] getCanvases() {
		VisualCanvas[] canvases = new VisualCanvas[getCanvasCount()];
		for (int i = 0; i < canvases.length; i++) {
			canvases[i] = getCanvas(i);
		}
		return canvases;
	}// public VisualCanvas[] getCanvases()

	// BEGIN HasBounds implementation

	public Rectangle2D getBounds() {
		// Bounds and center come from the first canvas only; an empty group returns null.
		VisualCanvas firstCanvas = getCanvas(0);
		if (firstCanvas != null) {
			return firstCanvas.getBounds();
		}
		return null;
	}

	public Point2D getCenter() {
		VisualCanvas firstCanvas = getCanvas(0);
		if (firstCanvas != null) {
			return firstCanvas.getCenter();
		}
		return null;
	}

	// END HasBounds implementation

	// BEGIN Paintable implementation
	public void paint(java.awt.Graphics g, boolean topleft) {
		// Only the first canvas is painted; on an empty group firstCanvas is null and this call
		// throws.
		VisualCanvas firstCanvas = getCanvas(0);
		firstCanvas.paint(g, topleft);
	}

	// END Paintable implementation
}// public class VisualCanvasGroup
