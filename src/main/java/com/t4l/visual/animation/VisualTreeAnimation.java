/*
 * Represents a movie as a document tree node whose first child is a VisualCanvasGroup of canvases
 * and whose other children are AudioTracks. When strict rules are on, a list-data listener
 * re-checks that layout after every change to the children. The constructors build the node from a
 * group, a track count, a copy, a StAX reader or an XMLTag. VisualComparator orders canvases and
 * groups by their start time in the owning movie's group. ExportableAnimation turns the canvases
 * into numbered frames, paints them, and collects their Bric animations.
 */
package com.t4l.visual.animation;

import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.Assignable;
import com.t4l.math.NumberLine;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.text.effects.BricAnimationGenerator;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class VisualTreeAnimation extends DocumentNode implements Assignable {

	/**
	 * Orders canvas and group nodes by start time, as reported by the group of the nearest
	 * VisualTreeAnimation at or above each node. Equal start times compare as 0.
	 */
	public static class VisualComparator implements Comparator<DocumentNode> {
		public int compare(DocumentNode n1, DocumentNode n2) {
			double time1 = getStartTime(n1);
			double time2 = getStartTime(n2);
			if (time1 < time2) {
				return -1;
			} else if (time1 > time2) {
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * Only VisualCanvas and VisualCanvasGroup nodes have a start time here; any other node
		 * type throws IllegalArgumentException with the class name.
		 */
		private double getStartTime(DocumentNode n) {
			VisualTreeAnimation anim = getAnimation(n);
			if (n instanceof VisualCanvas) {
				VisualCanvas vc = (VisualCanvas) n;
				return anim.getVisualCanvasGroup().getStartTimeOfCanvas(vc);
			} else if (n instanceof VisualCanvasGroup) {
				VisualCanvasGroup vc = (VisualCanvasGroup) n;
				return anim.getVisualCanvasGroup().getStartTimeOfGroup(vc);
			} else {
				throw new IllegalArgumentException(n.getClass().getName());
			}
		}

		/**
		 * Checks the node itself first and then walks up parent links. It returns null once it
		 * passes the root without finding a VisualTreeAnimation.
		 */
		private VisualTreeAnimation getAnimation(DocumentNode n) {
			if (n instanceof VisualTreeAnimation) {
				return (VisualTreeAnimation) n;
			} else if (n == null) {
				return null;
			} else {
				return getAnimation(n.getParent());
			}
		}
	}

	public static Dimension playbackImageSize = null;
	public static final String XML_TYPE = "movie";
	/**
	 * Always the same object as child 0. It is final so that references held elsewhere stay valid;
	 * assign() redefines this group in place instead of replacing it.
	 */
	final VisualCanvasGroup group;

	/**
	 * Any add, remove or change in the child list re-runs the layout check, so a disallowed edit
	 * throws from inside the call that made it.
	 */
	ListDataListener listDataListener = new ListDataListener() {

		public void contentsChanged(ListDataEvent e) {
			proofTreeIntegrity();
		}

		public void intervalAdded(ListDataEvent e) {
			proofTreeIntegrity();
		}

		public void intervalRemoved(ListDataEvent e) {
			proofTreeIntegrity();
		}
	};

	static final String FIRST_CHILD_ERROR = "The first element of a VisualTreeAnimation must always be a VisualCanvasGroup.  "
			+ "Removing this object is not allowed; if you wish to replace it, instead use VisualCanvasGroup.assign().  "
			+ "Other objects might have already made a pointer to this object, so redefining the existing group is better "
			+ "than replacing it.";

	/**
	 * Does nothing when strict rules are off. Otherwise child 0 must be a VisualCanvasGroup and
	 * every later child an AudioTrack, or a RuntimeException is thrown.
	 */
	private void proofTreeIntegrity() {
		if (!isStrictRules())
			return;

		if (getChildCount() == 0)
			throw new RuntimeException(FIRST_CHILD_ERROR);

		Object firstChild = getChildAt(0);
		if (!(firstChild instanceof VisualCanvasGroup)) {
			System.err.println("firstChild.getClass().getName() = "
					+ firstChild.getClass().getName());
			throw new RuntimeException(FIRST_CHILD_ERROR);
		}

		for (int i = 1; i < getChildCount(); i++) {
			Object child = getChildAt(i);
			if (!(child instanceof AudioTrack)) {
				throw new RuntimeException("getChildAt(" + i
						+ ") was an object of type "
						+ child.getClass().getName() + ".  "
						+ "Every element of this tree except the first node must"
						+ " be an AudioTrack.");
			}
		}
	}

	public static final String STRICT_RULES_KEY = "enforce order";

	public void setStrictRules(boolean strict) {
		setValue(STRICT_RULES_KEY, new Boolean(strict));
	}

	public boolean isStrictRules() {
		// strict rules are on unless explicitly turned off
		Boolean value = (Boolean) getValue(STRICT_RULES_KEY);
		if (value == null)
			return true;
		else
			return value.booleanValue();
	}

	/**
	 * The group is added before the listener is attached, so the single explicit check at the end
	 * is the only one run during construction.
	 */
	public VisualTreeAnimation(VisualCanvasGroup vcg) {
		group = vcg;
		add(group);
		addListDataListener(listDataListener);
		proofTreeIntegrity();
	}

	/**
	 * The tracks are added before the listener is attached, and no explicit check follows, so this
	 * constructor runs no layout check.
	 */
	public VisualTreeAnimation(int audioTrackCount) {
		group = new VisualCanvasGroup(true);
		add(group);
		for (int i = 0; i < audioTrackCount; i++)
			add(new AudioTrack());
		addListDataListener(listDataListener);
	}

	public void assign(Object obj) {
		assign(obj, true);
	}

	/**
	 * Copies values first, then redefines the existing group, then trims or pads the track
	 * children until the counts match. For example, with 4 children here and 2 in the source, the
	 * last child is removed twice and child 1 is assigned from the source's child 1. The casts
	 * rely on the source following the same layout. A non-VisualTreeAnimation argument throws
	 * IllegalArgumentException.
	 */
	public void assign(Object obj, boolean cloneChildren) {
		if (!(obj instanceof VisualTreeAnimation))
			throw new IllegalArgumentException("Object of class "
					+ obj.getClass().getName() + ".");
		VisualTreeAnimation t = (VisualTreeAnimation) obj;
		assignValues(t, true);
		group.assign(t.group, cloneChildren);
		while (getChildCount() > t.getChildCount())
			remove(getChildCount() - 1);
		while (getChildCount() < t.getChildCount())
			add(new AudioTrack());
		// Starts at 1 because child 0 is the group, which was already assigned above.
		for (int i = 1; i < getChildCount(); i++) {
			AudioTrack thisTrack = (AudioTrack) getChildAt(i);
			AudioTrack otherTrack = (AudioTrack) t.getChildAt(i);
			thisTrack.assign(otherTrack, cloneChildren);
		}
	}

	public void addCanvas(VisualCanvas vc) {
		group.add(vc);
	}

	/**
	 * Clones every child of the source and takes the cloned child 0 as the group. The listener is
	 * attached only after the children are added.
	 */
	public VisualTreeAnimation(VisualTreeAnimation source) {
		Vector children = new Vector();

		for (int i = 0; i < source.getChildCount(); i++)
			children.add(source.getChildAt(i).cloneNode());

		group = (VisualCanvasGroup) children.get(0);
		addAll(-1, children);
		addListDataListener(listDataListener);
	}

	/**
	 * The explicit check runs before the listener is attached. The group is read from child 0
	 * afterwards, once strict rules have confirmed its type.
	 */
	public VisualTreeAnimation(StaxDocumentReader docReader,
			DocumentNodeParseContext context, TaskDescription td) {
		loadKeys(docReader, context);
		loadChildren(context, true, td, docReader, DocumentNode.class);
		proofTreeIntegrity();
		addListDataListener(listDataListener);
		group = (VisualCanvasGroup) getChildAt(0);
	}

	/**
	 * Progress is set to this tag's offset from the root, but only when the task is determinate
	 * and the offset is below its maximum. The listener is attached before addAll, so the added
	 * children are checked under strict rules.
	 */
	public VisualTreeAnimation(XMLTag tag, Map<String, URL> resources,
			TaskDescription td) {
		loadKeys(tag, resources);
		addListDataListener(listDataListener);
		if (td != null && !td.isIndeterminate()) {
			int offset = XMLTag.getOffsetFromRoot(tag);
			if (offset < td.getMaximum())
				td.setProgress(offset);
		}
		Vector kiddos = new Vector();
		for (int i = 0; i < tag.getTagCount(); i++) {
			if (td != null)
				td.checkCancellation();
			XMLTag t = tag.getTag(i);
			// Only tags named "child", in any letter case, are read; every other tag is skipped.
			// Each child's "type" decides the node built for it, and an unknown type throws
			// IllegalArgumentException.
			if (t.getName().toLowerCase().equals("child")) {
				String type = t.getTag("type").getValue();
				if (type.equalsIgnoreCase("chapter")) {
					kiddos.add(new VisualCanvasGroup(t, resources, null,
							false, td, (ImageFilter) getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
				} else if (type.equalsIgnoreCase("pixie3")) {
					kiddos.add(new Pixie3Document(t, resources, null,
							false, td, (ImageFilter) getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
				} else if (type.equalsIgnoreCase("audiotrack")) {
					AudioTrack audio = new AudioTrack(t, resources,
							false, td);
					kiddos.add(audio);
				} else {
					throw new IllegalArgumentException(
							"Unexpected child type in the this animation: \""
									+ type + "\"");
				}
			}

		}
		addAll(-1, kiddos);
		group = (VisualCanvasGroup) getChildAt(0);

		if (td != null)
			td.checkCancellation();
	}

	/**
	 * Accepts a group only while slot 0 does not already hold one. Every AudioTrack is accepted,
	 * and any other node type is refused.
	 */
	public boolean canAcceptChild(DocumentNode node) {
		if (node instanceof VisualCanvasGroup) {
			if (getChildAt(0) instanceof VisualCanvasGroup)
				return false;
			else
				return true;
		} else if (node instanceof AudioTrack)
			return true;
		else
			return false;
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public DocumentNode cloneNode() {
		return new VisualTreeAnimation(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	public int getHeight() {
		return group.getHeight();
	}

	public int getWidth() {
		return group.getWidth();
	}

	/**
	 * Track indices are shifted by one past the group, so track 0 is child 1.
	 */
	public AudioTrack getAudioTrack(int index) {
		return (AudioTrack) getChildAt(index + 1);
	}

	/**
	 * The count excludes the group in slot 0.
	 */
	public int getAudioTrackCount() {
		return getChildCount() - 1;
	}

	public VisualCanvasGroup getVisualCanvasGroup() {
		return group;
	}

	/**
	 * Compiles the audio entries from tracks besides the last one into a number
	 * line.
	 */
	public NumberLine getNonDuckingAudioEntryNumberLine() {
		NumberLine numberLine = new NumberLine();
		// Stops before the last track. With 3 tracks only tracks 0 and 1 are read; with 0 or 1
		// track the loop does not run and an empty line is returned. Each entry adds the span from
		// its start to its start plus its duration.
		for (int i = 0; i < getAudioTrackCount() - 1; i++) {
			AudioTrack audioTrack = getAudioTrack(i);
			for (int j = 0; j < audioTrack.getAudioEntryCount(); j++) {
				AudioEntry entry = audioTrack.getAudioEntry(j);
				double startTime = entry.getStartTime();
				double duration = entry.getDuration();
				numberLine.add(startTime, startTime + duration);
			}
		}
		return numberLine;
	}

	/**
	 * An inner class, so it reads the enclosing movie's group. The frame map and Bric list are
	 * built once in the constructor, so later edits to the canvases are not reflected in them.
	 */
	public class ExportableAnimation extends AbstractAnimation
			implements BricAwareAnimation {

		/**
		 * Maps each movie-wide frame number, counted from 0, to the FrameInfo for that frame.
		 */
		Map frameInfoMap = new HashMap();
		ArrayList flashFrameList = new ArrayList();

		/**
		 * Read from preferences, with a default of 24, when this object is created.
		 */
		int FRAMES_PER_SECOND = PreferenceManager.roaming.getInt(
				"Frames.transitionRate", 24);

		int numberOfFrames, numberOfFlashFrames;

		/**
		 * Records which canvas and tick a movie-wide frame shows. totalTicks is the number of
		 * frames its canvas was split into.
		 */
		protected class FrameInfo {
			public int frameNumber;
			public VisualCanvas c;
			public float tick;
			public int totalTicks;

			public FrameInfo(int frameNumber, VisualCanvas canvas, float tick,
					int totalTicks) {
				this.frameNumber = frameNumber;
				this.c = canvas;
				this.tick = tick;
				this.totalTicks = totalTicks;
			}
		}

		public ExportableAnimation() {
			buildFrameInfoMap();
		}

		/**
		 * Example at 24 fps: an animated canvas lasting 0.5 seconds yields 12 frames, and frame k
		 * gets tick k*MAX_TICK/11, running from 0 to MAX_TICK. One lasting 0.05 seconds truncates
		 * to 1 frame and falls back to a single frame at DEFAULT_TICK. The Bric animations of
		 * every canvas are appended in canvas order.
		 */
		private void buildFrameInfoMap() {
			numberOfFrames = 0;
			for (int i = 0; i < group.getCanvasCount(); i++) {

				VisualCanvas canvas = group.getCanvas(i);

				boolean addSingleFrame = true;
				if (canvas.isAnimated()) {
					int numFramesInCanvas = (int) (canvas.getDuration()
							* FRAMES_PER_SECOND);

					// only add multiple frames if we found more than one
					if (numFramesInCanvas >= 2) {

						addSingleFrame = false;

						// add each of the animation frames
						for (int frame = 0; frame < numFramesInCanvas; frame++) {
							// get the tick we're at (based on how much of the canvas
							// we're currently on)
							float tick = (frame * VisualComponent.MAX_TICK)
									/ (float) (numFramesInCanvas - 1);

							// add the frame
							frameInfoMap.put(new Integer(numberOfFrames),
									new FrameInfo(numberOfFrames, canvas, tick,
											numFramesInCanvas));
							numberOfFrames++;
						}
					}
				}

				if (addSingleFrame) {
					frameInfoMap.put(new Integer(numberOfFrames),
							new FrameInfo(numberOfFrames, canvas,
									VisualComponent.DEFAULT_TICK, 1));
					numberOfFrames++;
				}

				flashFrameList
						.addAll(Arrays.asList(BricAnimationGenerator
								.generateBricAnimation2DList(canvas)));
			}

		}

		public int getFrameCount() {
			return numberOfFrames;
		}

		public AudioTrack getAudioTrack(int index) {
			return VisualTreeAnimation.this.getAudioTrack(index);
		}

		public int getAudioTrackCount() {
			return VisualTreeAnimation.this.getAudioTrackCount();
		}

		public int getHeight() {
			return VisualTreeAnimation.this.getHeight();
		}

		public int getWidth() {
			return VisualTreeAnimation.this.getWidth();
		}

		/**
		 * Splits the canvas duration evenly over its frames and truncates the result. For example,
		 * 0.5 seconds at timescale 600 over 12 frames gives 25. A single-frame canvas gets its
		 * whole duration, and an unknown frame number gets 0.
		 */
		public int getFrameLength(int which, int timescale) {

			FrameInfo info = (FrameInfo) frameInfoMap.get(new Integer(which));

			if (info != null) {
				return (int) (info.c.getDuration() * timescale / info.totalTicks);
			} else {
				return 0;
			}
		}

		/**
		 * Taken from the group's duration, not from a sum of the frame lengths.
		 */
		public double getLength() {
			return group.getDuration();
		}

		public String getName() {
			return VisualTreeAnimation.this.getName();
		}

		public int getPreferredTimeScale() {
			return group.getPreferredTimeScale();
		}

		public boolean isFrameAlphaEnabled(int frame) {
			return true;
		}

		private Set<Long> uncachedCanvases = new HashSet<Long>();

		/**
		 * The frame number is truncated to an int. canvasChange is true when the next frame is
		 * missing or shows a different canvas, so it marks a canvas's last frame. A cached canvas
		 * is uncached, and its ID recorded, while its frames are painted, then cached again at
		 * that last frame. The returned dirty area is the whole canvas; an unknown frame returns
		 * null.
		 */
		public Rectangle[] paint(java.awt.Graphics2D g, float frame) {
			FrameInfo frameInfo = (FrameInfo) frameInfoMap.get(new Integer(
					(int) frame));
			FrameInfo nextFrameInfo = (FrameInfo) frameInfoMap.get(new Integer(
					(int) frame + 1));

			boolean canvasChange = (nextFrameInfo == null)
					|| (frameInfo != null && frameInfo.c != nextFrameInfo.c);

			if (frameInfo != null) {
				// if the canvas is cached, uncache it while painting its frames
				// but remember which ones were uncached
				boolean isCached = frameInfo.c.isCached();
				if (isCached) {
					frameInfo.c.uncache();
					uncachedCanvases.add(frameInfo.c.getID());
				}

				frameInfo.c.paint(frameInfo.tick, g, true, true);

				// if this is the last frame of the current canvas and we've
				// uncached it, cache it again.
				if (canvasChange
						&& uncachedCanvases
								.contains(frameInfo.c.getID())) {
					frameInfo.c.cache();
				}

				return new Rectangle[] {
						new Rectangle(0, 0, frameInfo.c.getWidth(),
								frameInfo.c.getHeight()) };
			} else {
				return null;
			}
		}

		@Override
		public boolean isRenameable() {
			return false;
		}

		/**
		 * Always throws, which matches isRenameable returning false.
		 */
		public boolean setName(String name) {
			throw new UnsupportedOperationException();
		}

		// BricAware
		public int getBricAnimationCount() {
			// The count of the list built in the constructor, covering every canvas's Bric
			// animations in canvas order.
			return flashFrameList.size();
		}

		public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int i) {
			return (BricAnimationGenerator.BricAnimation2DInstance) flashFrameList.get(i);
		}
	}

}
