/*
 * Abstract Swing UI delegate for a timeline component that shows one visual track of canvases and
 * canvas groups above several audio tracks, with an optional time header carrying a draggable
 * thumb. A press picks one of four gestures: moving the thumb, resizing the selection by one edge
 * (EdgeDragInfo), rubber-band selection, or dragging the selected nodes (NodeDragInfo). Each drag
 * builds a Plan through AnimationRules and installs it as installedPlan while collaboration locks
 * are held; painting, the visual track iterator and hit testing then follow that plan, so the
 * timeline previews the change until release executes it and removePlan releases the locks. Cell
 * rectangles are stored on each node as transient target and current bounds during paint and read
 * back by hit testing, tooltips, buttons and editing, so those need at least one paint first.
 * Subclasses supply the time to x mapping, the preferred width, visual track painting and the
 * visual cell layout that runs at the start of every paint.
 */
package com.t4l.plaf;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.MouseTracker;
import com.t4l.awt.SimpleTextBox;
import com.t4l.collaboration.CollaborationException;
import com.t4l.datatransfer.JavaObjectTransferable;
import com.t4l.datatransfer.URLTransferable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.frames.FRWindow;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.image.NoIcon;
import com.t4l.image.pixel.Scaling;
import com.t4l.image.thumbnail.BasicThumbnail;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.math.LinearFunction;
import com.t4l.math.NumberLine;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JTimeline;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.LibraryFile;
import com.t4l.swing.resources.MinusIcon;
import com.t4l.swing.resources.PlusIcon;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.animation.AddNodesPlan;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.ReorderVisualElementsPlan;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualTreeAnimationComponent;
import com.t4l.visual.swing.VisualTreeAnimationSelectionModel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ComponentUI;

/**
 * Concrete subclasses must implement getTimeForX, getXForTime, getPreferredWidth, paintVisualTrack
 * and updateTimeFunctionAndVisualCellBounds; the two time mapping methods are treated as inverses
 * by snapping, nudging and drop handling.
 */
public abstract class VisualTreeAnimationComponentUI extends ComponentUI {

	/**
	 * Which end of a node's time span an Edge refers to: LEFT is the start time and RIGHT is the
	 * end time.
	 */
	public enum EdgeType {
		LEFT, RIGHT;
	}

	/**
	 * Shared by every instance: it sets the alignment of the name editing field when the UI is
	 * built and the label placement in paintAudioEntry (left inset versus centered).
	 */
	protected static boolean textAlignLeft = true;

	/**
	 * Image drawn under the mouse during a visual node drag; hotspot is the image point placed at
	 * the mouse position, and getDragImage puts it at the image center.
	 */
	static class DragImage {
		BufferedImage image;
		Point hotspot;

		public DragImage(BufferedImage image, Point hotspot) {
			this.image = image;
			this.hotspot = hotspot;
		}
	}

	/**
	 * Short aliases so the rest of the class can compare and build edges with LEFT and RIGHT
	 * unqualified.
	 */
	static EdgeType LEFT = EdgeType.LEFT;
	static EdgeType RIGHT = EdgeType.RIGHT;

	/**
	 * Thrown by the NodeDragInfo constructor when the current selection cannot be moved as one
	 * block; it keeps the LocalizedString as well as passing its text to Exception.
	 */
	static class IllegalDragOperation extends Exception {

		private static final long serialVersionUID = 1L;

		LocalizedString message;

		public IllegalDragOperation(LocalizedString message) {
			super(message.toString());
			this.message = message;
		}
	}

	/**
	 * Walks the visual track in display order, taking nodes either from a plan's stub iterator
	 * (resolved to live nodes by ID) or from the component's visual track list model. It skips
	 * nodes from another document and nodes being dragged, and looks one node ahead so hasNext
	 * only tests the cached node.
	 */
	private class VisualTrackIterator implements Iterator<DocumentNode> {

		/**
		 * Any change to the list marks the iterator corrupt, after which next() throws
		 * ConcurrentModificationException instead of returning a node from a changed list.
		 */
		ListDataListener dataListener = new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				corrupt = true;
			}

			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}
		};

		/**
		 * List mode source and read position; the list reference is dropped once the walk ends.
		 */
		ListModel list;
		int listIndex = 0;

		DocumentNode current;

		boolean corrupt = false;

		Iterator<Plan.VisualStubNode> iterator;

		/**
		 * Plan mode: stubs come from a plan, usually wrapped in an ExpandedIterator by
		 * getVisualTrackIterator.
		 */
		VisualTrackIterator(Iterator<Plan.VisualStubNode> iterator) {
			this.iterator = iterator;
			updateCurrent();
		}

		VisualTrackIterator(ListModel listModel) {
			list = listModel;

			updateCurrent();
		}

		/**
		 * Advances current to the next acceptable node, or null at the end. The document is
		 * re-read on each pass, and the loop keeps going while current belongs to a different
		 * document or isDragging reports it, so nodes carried by an active drag are missing from
		 * the track.
		 */
		private void updateCurrent() {
			Document doc;
			do {
				doc = (comp != null && comp.getVisualTreeAnimation() != null) ? comp.getVisualTreeAnimation()
						.getDocument() : null;

				if (iterator != null) {
					// Locks the stub iterator so its hasNext and next are taken as a pair;
					// ExpandedIterator's methods synchronize on the same monitor.
					synchronized (iterator) {
						if (iterator.hasNext()) {
							Plan.VisualStubNode stub = iterator.next();
							current = doc.getObjectByID(stub.getID());
						}
						else {
							iterator = null;
							current = null;
						}
					}
				}
				else if (list != null && listIndex < list.getSize()) {
					current = (DocumentNode) list.getElementAt(listIndex);
				}
				else {
					current = null;
				}
				// Incremented in both modes; only the list branch reads it.
				listIndex++;

				if (current == null) {
					if (list != null) {
						list.removeListDataListener(dataListener);
					}
					list = null;
				}
			}
			// A node from another document or a dragged node triggers another pass, so one call
			// can skip several nodes before settling.
			while ((current != null && current.getDocument() != doc)
					|| isDragging(current));
		}

		public boolean hasNext() {
			return current != null;
		}

		/**
		 * Returns the node found by the previous look-ahead and then looks ahead again.
		 */
		public DocumentNode next() {
			if (corrupt) {
				throw new ConcurrentModificationException();
			}

			DocumentNode returnValue = current;
			updateCurrent();
			return returnValue;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Immutable reference to one end of a node's time span. The two-argument constructor derives
	 * time from the node (start for LEFT, end for RIGHT); the three-argument one takes an explicit
	 * time, which NodeDragInfo.drag uses with times read from pixel positions and with a null node
	 * for an empty visual track.
	 */
	public static class Edge {
		public final EdgeType side;
		public final double time;
		public final DocumentNode node;

		Edge(DocumentNode node, double time, EdgeType side) {
			this.node = node;
			this.side = side;
			this.time = time;

			// With a two-value enum this rejects only a null side.
			if (! (side == EdgeType.LEFT || side == EdgeType.RIGHT)) {
				throw new IllegalArgumentException(
						"side must be LEFT or RIGHT");
			}
		}

		/**
		 * Only nodes handled by getStartTime and getEndTime are accepted here; anything else
		 * throws IllegalArgumentException.
		 */
		public Edge(DocumentNode node, EdgeType side) {
			this(node, (side == LEFT ? getStartTime(node) : getEndTime(node)),
					side);
		}

		public boolean isLeft() {
			return side == LEFT;
		}

		public boolean isRight() {
			return side == RIGHT;
		}

		/**
		 * The complement is rebuilt from the node, so its time is recomputed rather than copied
		 * from this edge.
		 */
		Edge createComplement() {
			EdgeType newSide = (side == LEFT ? RIGHT : LEFT);
			return new Edge(node, newSide);
		}

		public String toString() {
			if (side == LEFT)
				return "Edge[ left, " + node.getName() + ", " + time + " ]";
			else
				return "Edge[ right, " + node.getName() + ", " + time + " ]";
		}
	}

	/* Returns the start time of a visual frame or audio entry relative to its place in the animation,
	 * ignoring where it may be in the document tree.<br><br>
	 * Throws IllegalArgumentException if n is not a VisualCanvas, VisualCanvasGroup, or AudioEntry.
	 */
	protected static double getStartTime(DocumentNode n) {
		// Audio entries carry their own start time; canvases and groups need the root group to add
		// up the durations in front of them.
		if (n instanceof AudioEntry) {
			AudioEntry e = (AudioEntry) n;
			return e.getStartTime();
		}
		else if (n instanceof VisualCanvas) {
			VisualCanvas canvas = (VisualCanvas) n;
			// The canvas's document root must be a VisualTreeAnimation; the root group computes
			// the start from the canvas's place in the whole visual sequence, so nesting depth
			// does not change the result.
			VisualCanvasGroup visualRoot = ((VisualTreeAnimation) canvas
					.getDocument().getRoot()).getVisualCanvasGroup();
			return visualRoot.getStartTimeOfCanvas(canvas);
		}
		else if (n instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup) n;
			VisualCanvasGroup visualRoot = ((VisualTreeAnimation) vcg
					.getDocument().getRoot()).getVisualCanvasGroup();
			return visualRoot.getStartTimeOfGroup(vcg);
		}
		else {
			throw new IllegalArgumentException("unsupported object "
					+ n.getClass().getName());
		}
	}

	/**
	 * End time is start plus duration; for example a canvas starting at 4.0 with duration 2.5 ends
	 * at 6.5. Unsupported node types throw from getStartTime before the type checks here run.
	 */
	protected static double getEndTime(DocumentNode n) {
		double startTime = getStartTime(n);
		if (n instanceof AudioEntry) {
			AudioEntry e = (AudioEntry) n;
			return startTime + e.getDuration();
		}
		else if (n instanceof VisualCanvas) {
			VisualCanvas canvas = (VisualCanvas) n;
			return startTime + canvas.getDuration();
		}
		else if (n instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup) n;
			return startTime + vcg.getDuration();
		}
		else {
			throw new IllegalArgumentException("unsupported object "
					+ n.getClass().getName());
		}
	}

	/**
	 * Class-wide counter that gives each UI instance its own id.
	 */
	static int idCtr = 0;
	/**
	 * Appended to the transient-value keys below so that two UI instances showing the same nodes
	 * keep separate cached bounds and abbreviation flags.
	 */
	int id = idCtr++;

	public static final String DRAGGING_RECTANGLE = "draggingRectangle";

	/**
	 * Transient-value key for the per-node flag written by paintAudioEntry when a label was
	 * shortened, and read for tooltips.
	 */
	protected final String KEY_IS_ABBREVIATED_NAME = "VisualTreeAnimationComponentUI.abbreviatedName."
			+ id;

	protected static final BufferedImage sceneOverlay = Tech4Learning
			.getImage("plaf/resources/scenes_overlay.png");

	/**
	 * Key for where a node's cell should be, as set by layout; getBounds(node, false) reads it,
	 * and hit testing uses it.
	 */
	protected final String CELL_TARGET_BOUNDS = "VisualTreeAnimationComponentUI.cellBounds.target."
			+ id;

	/**
	 * Key for where a node's cell is drawn now; it differs from the target only while
	 * animatingTimer slides a cell during a node drag, and getBounds(node, true) reads it.
	 */
	protected final String CELL_CURRENT_BOUNDS = "VisualTreeAnimationComponentUI.cellBounds.current"
			+ id;

	/**
	 * Content height of an audio cell; getAudioTrackHeight adds the vertical insets, giving 25 + 2
	 * + 2 = 29 pixels per track, and the visual track uses the same height.
	 */
	protected int audioTrackHeight = 25;

	protected boolean headerVisible = true;

	/** The selection rectangle being dragged, or null. */
	protected Rectangle draggedRectangle;

	/**
	 * Padding inside each audio track row; cell rectangles are inset by top and bottom only.
	 */
	protected Insets audioInsets = new Insets(2, 2, 2, 2);

	protected Font trackNameFont = UIManager.getFont("Label.font").deriveFont(
			Font.ITALIC);

	/**
	 * Anchor point for shift-click range selection; cleared when its node is no longer selected.
	 */
	SelectionCenter selectionCenter;

	/**
	 * Listens to the selection model: first drops a stale shift-click anchor, then repaints the
	 * affected nodes.
	 */
	PropertyChangeListener selectionModelListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			updateSelection();

			repaintSelection(e);
		}

		private void repaintSelection(PropertyChangeEvent e) {
			// A lead change repaints only the old and new lead, either of which may be null.
			if ("lead.selection".equals(e.getPropertyName())) {
				DocumentNode oldLead = (DocumentNode) e.getOldValue();
				if (oldLead != null) {
					repaint(oldLead);
				}
				DocumentNode newLead = (DocumentNode) e.getNewValue();
				if (newLead != null) {
					repaint(newLead);
				}
			}
			else if ("selection".equals(e.getPropertyName())) {
				// A selection change delivers DocumentNode arrays for old and new values; both are
				// iterated, so neither may be null.
				DocumentNode[] oldSelection = (DocumentNode[]) e.getOldValue();
				for (DocumentNode n : oldSelection) {
					repaint(n);
				}
				DocumentNode[] newSelection = (DocumentNode[]) e.getNewValue();
				for (DocumentNode n : newSelection) {
					repaint(n);
				}

				// Scrolls the union of the newly selected cells into view.
				autoscroll(newSelection);
			}
		}
	};

	/**
	 * Turns changes of the selected time into thumb repaints.
	 */
	PropertyChangeListener timeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			// A missing old value counts as 0; repaintThumb itself only uses the new time.
			float oldValue = (e.getOldValue() == null ? 0
					: ((Number) e.getOldValue()).floatValue());
			repaintThumb(oldValue, ((Number) e.getNewValue()).floatValue());
		}
	};

	/**
	 * Focus changes repaint everything because paintFocus draws a border only while the component
	 * has focus.
	 */
	FocusListener focusListener = new FocusListener() {

		public void focusGained(FocusEvent e) {
			comp.repaint();
		}

		public void focusLost(FocusEvent e) {
			comp.repaint();
		}

	};

	/**
	 * Timestamp of the current mouse press, passed to Plan.execute when a drag ends; it is set on
	 * press and reset to -1 on release.
	 */
	long eventKey = -1;

	/**
	 * Any change to the visual track list invalidates and revalidates the parent so the preferred
	 * width is taken again, marks the expand and collapse buttons for rebuilding and repaints; the
	 * work is routed to the event dispatch thread through MiscAWT.
	 */
	ListDataListener visualTrackListener = new ListDataListener() {

		Runnable revalidateRunnable = new Runnable() {
			public void run() {
				comp.getParent().invalidate();
				comp.getParent().validate();
				buttonsDirty = true;
				comp.repaint();
			}
		};

		public void contentsChanged(ListDataEvent e) {
			MiscAWT.runInEventDispatchThread(true,
					false,
					revalidateRunnable);
		}

		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}

		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}
	};

	/**
	 * Set while selected nodes are being dragged; mousePressed never creates both this and
	 * edgeDragInfo, and mouseReleased clears both.
	 */
	protected NodeDragInfo nodeDragInfo;

	/**
	 * Set while one edge of the selection is being resized.
	 */
	protected EdgeDragInfo edgeDragInfo;

	/**
	 * Plan currently previewed; getPlan returns it, and painting and getVisualTrackIterator follow
	 * it.
	 */
	protected Plan installedPlan;

	/**
	 * Collaboration locks held for the current gesture; acquireLocks and setPlan add to them, and
	 * removePlan and displayPlan release them.
	 */
	protected Plan.LockInfo acquiredCollaborationLocks;

	/**
	 * State of dragging the selected nodes. When any visual node is selected, the mouse x picks a
	 * drop edge on the visual track and a reorder plan is built; when only audio is selected, a
	 * translate plan moves the entries by the time and track offset from the click.
	 */
	class NodeDragInfo {

		double clickedTime;
		double currentTime;
		int clickedAudioTrack;
		int currentAudioTrack;

		List<DocumentNode> allSelectedNodes;
		List<DocumentNode> visualNodes;
		List<AudioEntry> audioNodes;

		/**
		 * Creation time, used by isActive to tell a click from a drag.
		 */
		long startTime = System.currentTimeMillis();

		/**
		 * First plan recorded before the drag became active; a background thread installs it once
		 * the time threshold passes.
		 */
		private Plan pendingReorderPlan;

		/**
		 * Edge of the visual node next to which the dragged block would be dropped; paint draws a
		 * vertical line at its time.
		 */
		Edge visualDragEdge;

		/**
		 * visualTimeMin and visualTimeMax start at Double.MAX_VALUE and 0 so the first visual node
		 * sets both; together they span every selected visual node.
		 */
		double visualTimeMin;

		double visualTimeMax;

		/** Maps Long ID's to Doubles */
		Map<Long, Double> offset = new Hashtable<Long, Double>();

		DragImage dragImage = null; // dragImage should show a helpful affordance for visual node editing.

		/**
		 * Runs from mouseDragged, including the synthetic drag sent by mousePressed. It throws
		 * IllegalDragOperation when visual nodes are not consecutive siblings or audio lies
		 * outside their time range, and finishes with drag(e, false), which builds a plan and
		 * acquires locks without installing it.
		 */
		public NodeDragInfo(MouseEvent e) throws IllegalDragOperation {

			// clickedTime and clickedAudioTrack are the reference point for audio displacement;
			// drop resets the current values back to them.
			clickedTime = getTimeForX(e.getX());

			currentTime = clickedTime;

			// Snapshot of the selection at drag start; later selection changes do not alter the
			// dragged set.
			DocumentNode[] nodes = comp.getSelectionModel().getSelection();
			VisualCanvasGroup vcg = comp.getVisualTreeAnimation()
					.getVisualCanvasGroup();

			/* Splits the selection into visual and audio nodes, and verifies
			 * that the visual nodes are consecutive siblings and that all
			 * selected audio overlaps the selected visual time range. */
			visualNodes = new Vector<DocumentNode>();
			// Vectors are used for all three lists; contains() on them is what isDragging relies
			// on.
			audioNodes = new Vector<AudioEntry>();

			allSelectedNodes = new Vector<DocumentNode>();

			visualTimeMin = Double.MAX_VALUE;
			visualTimeMax = 0.0;

			// Computed even for visual drags; only the audio-only branch of drag() uses it.
			clickedAudioTrack = getAudioTrack(e.getY());

			for (int a = 0; a < nodes.length; a++) {
				allSelectedNodes.add(nodes[a]);

				double startTime;

				if (nodes[a] instanceof VisualCanvas) {
					VisualCanvas canvas = (VisualCanvas) nodes[a];
					startTime = vcg.getStartTimeOfCanvas(canvas);
					visualNodes.add(canvas);
					visualTimeMin = Math.min(visualTimeMin, startTime);
					visualTimeMax = Math.max(visualTimeMax, startTime
							+ canvas.getDuration());
				}
				else if (nodes[a] instanceof VisualCanvasGroup) {
					VisualCanvasGroup group = (VisualCanvasGroup) nodes[a];
					startTime = vcg.getStartTimeOfGroup(group);
					visualNodes.add(group);
					visualTimeMin = Math.min(visualTimeMin, startTime);
					visualTimeMax = Math.max(visualTimeMax, startTime
							+ group.getDuration());
				}
				else if (nodes[a] instanceof AudioEntry) {
					AudioEntry audio = (AudioEntry) nodes[a];
					startTime = audio.getStartTime();
					audioNodes.add(audio);
				}
				else {
					throw new RuntimeException(nodes[a].getClass().getName());
				}
				// Stores click time minus node start per node ID; for example a click at 5.0 on an
				// entry starting at 3.5 records 1.5.
				offset.put(nodes[a].getID(), new Double(clickedTime
						- startTime));
			}

			// Audio-only selections skip the checks below and get no drag image.
			if (visualNodes.size() > 0) {
				DocumentNode[] visualArray = visualNodes
						.toArray(new DocumentNode[visualNodes.size()]);
				// After sorting, the nodes must share one parent and occupy consecutive child
				// indices: indices 2, 3, 4 pass, while 2 and 4 throw noncontinuousFrames and
				// siblings under different parents throw mixedParents.
				Arrays.sort(visualArray, new VisualTreeAnimation.VisualComparator());

				DocumentNode parent = null;
				int lastIndex = -1;
				for (int a = 0; a < visualArray.length; a++) {
					if (a == 0) {
						parent = visualArray[0].getParent();
						lastIndex = parent.getIndex(visualArray[0]);
					}
					else {
						if (visualArray[a].getParent() != parent) {
							throw new IllegalDragOperation(
									new LocalizedString.Basic(
											"Frames.dragError.mixedParents"));
						}
						else {
							int index = parent.getIndex(visualArray[a]);
							if (index != lastIndex + 1) {
								throw new IllegalDragOperation(
										new LocalizedString.Basic(
												"Frames.dragError.noncontinuousFrames"));
							}
							else {
								lastIndex = index;
							}
						}
					}
				}

				// A one-interval number line over the selected visual span; every selected audio
				// entry must overlap it, otherwise audioOutsideVisualRange is thrown.
				NumberLine selectedVisualTime = new NumberLine();
				selectedVisualTime.add(visualTimeMin, visualTimeMax);

				for (int a = 0; a < audioNodes.size(); a++) {
					AudioEntry audio = audioNodes.get(a);

					if (!selectedVisualTime.collidesWith(audio.getStartTime(),
							audio.getStartTime() + audio.getDuration())) {
						throw new IllegalDragOperation(
								new LocalizedString.Basic(
										"Frames.dragError.audioOutsideVisualRange"));
					}
				}

				// Built only for visual drags; paint draws it at the mouse while a plan is
				// installed.
				dragImage = getDragImage(visualNodes, e.getPoint());
			}

			// Builds the first plan and takes locks straight away, so a later failure to lock is
			// detected before the drag becomes active.
			drag(e, false);
		}

		/**
		 * Maps a y coordinate to an audio track index, clamped to the existing tracks.
		 */
		protected int getAudioTrack(int y) {

			// Top of the audio area: the header (if shown) plus the visual track.
			int offset = (isHeaderVisible() ? getHeaderHeight() : 0)
					+ getVisualTrackHeight();

			// For example, with a 10-pixel header and 29-pixel tracks, y = 80 gives (80 - 39) / 29
			// = 1. Integer division truncates toward zero, so a point just above the audio area
			// also gives 0.
			int k = (y - offset) / getAudioTrackHeight();

			if (k < 0) {
				k = 0;
			}

			// With no audio tracks this clamps to -1.
			int max = comp.getVisualTreeAnimation().getAudioTrackCount();
			if (k >= max) {
				k = max - 1;
			}
			return k;
		}

		/**
		 * Finishes a node drag: a last drag installs the plan, the plan is executed only if it
		 * changes the document, and the call waits for that action before returning.
		 */
		public void drop(MouseEvent e) {
			drag(e, true);

			// Exceptions from any step are printed, and the finally block releases the plan and
			// locks in every case.
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			try {
				Plan reorderPlan = getPlan();
				// Takes the plan off the timeline and releases its locks before it is executed;
				// the plan object itself stays in the local variable.
				removePlan();

				if (reorderPlan != null) {
					String actionID = null;

					// A drop back onto the same place creates no action, so nothing is waited for.
					if (reorderPlan.modifiesDocument(docEditor.getDocument())) {
						actionID = reorderPlan
								.execute(docEditor, eventKey);
					}
					// Resets the audio drag position to the click so that a later drag computes
					// zero displacement.
					currentTime = clickedTime;
					currentAudioTrack = clickedAudioTrack;

					if (actionID != null) {
						docEditor.getActionManager().waitForAction(actionID);
					}
				}
				else {
					currentTime = clickedTime;
					currentAudioTrack = clickedAudioTrack;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				removePlan();
			}
		}

		/**
		 * Press-to-now time against the preference dragAndDrag.timeThreshold (default 300 ms);
		 * mouse distance is not considered, so a slow click also counts as a drag.
		 */
		public boolean isActive() {
			// active == not just a click, but the beginning of a drag

			long threshold = PreferenceManager.roaming.getLong(
					"dragAndDrag.timeThreshold",
					300L
					);

			boolean passedTimeThreshold = (System.currentTimeMillis() - startTime) > threshold;

			return passedTimeThreshold;
		}

		/**
		 * Recomputes the plan for the current mouse position. With initiatePlan false it only
		 * takes locks; with true it installs the plan (or schedules it until the drag is active).
		 * PlanException is swallowed so an invalid plan still shows, and a CollaborationException
		 * removes the plan.
		 */
		public void drag(MouseEvent e, boolean initiatePlan) {

			try {
				Plan reorderPlan;
				if (visualNodes.size() > 0) {
					// Probes the visual track at mid height so the vertical mouse position does
					// not matter for visual drops.
					int y = (isHeaderVisible() ? getHeaderHeight() : 0)
							+ getVisualTrackHeight() / 2;
					DocumentNode node = getDocumentNode(new Point(e.getX(), y));

					if (node == null) { // fix mouse drag off the end of the sequence
						Iterator<DocumentNode> iter = getVisualTrackIterator();
						DocumentNode last = null; // Could be first, too
						while (iter.hasNext()) {
							last = iter.next();
						}
						if (last == null) {
							// Empty visual track: an edge with no node at time 0 leads to an
							// append into the root group.
							visualDragEdge = new Edge(null, 0.0, LEFT);
						}
						else {
							// Past the last cell the drop goes after it; when the last node is a
							// child of an expanded group, the edge is placed on the group so the
							// block lands after the whole group.
							Rectangle r = getBounds(last, false);
							int edge = r.x + r.width;
							if (last.getParent() == comp
									.getVisualTreeAnimation()
									.getVisualCanvasGroup()) {
								visualDragEdge = new Edge(last, getTimeForX(edge),
										RIGHT);
							}
							else {
								visualDragEdge = new Edge(last.getParent(),
										getTimeForX(edge), RIGHT);
							}
						}

					}
					else {
						// The nearer edge of the node under the mouse wins, with ties going RIGHT;
						// for a cell spanning x 100 to 160 and the mouse at 125, the distances are
						// 25 and 35, giving a LEFT edge at the time for x 100.
						Rectangle r = getBounds(node, false);
						int leftDistance = Math.abs(e.getX() - r.x);
						int rightDistance = Math
								.abs(e.getX() - r.x - r.width);

						if (leftDistance < rightDistance) {
							visualDragEdge = new Edge(node,
									getTimeForX(r.x), LEFT);
						}
						else {
							visualDragEdge = new Edge(node,
									getTimeForX(r.x + r.width), RIGHT);
						}
					}

					// A LEFT edge uses TreePosition.forPreviousSibling of the node and a RIGHT
					// edge forSibling; with no node the position is a new child of the root group
					// with its sibling cleared.
					TreePosition dropPosition;
					if (visualDragEdge.node != null) {
						dropPosition = (visualDragEdge.isLeft() ? TreePosition
								.forPreviousSibling(visualDragEdge.node)
								: TreePosition
										.forSibling(visualDragEdge.node));
					}
					else { // empty visual track -- append to the VisualCanvasGroup
						dropPosition = TreePosition.forNewChild(comp
								.getVisualTreeAnimation().getVisualCanvasGroup());
						dropPosition.sibling = null;
					}

					DocumentNode[] visualNodesArray = visualNodes
							.toArray(new DocumentNode[visualNodes.size()]);
					// If sorting fails, the name and class of every node are printed before the
					// exception is rethrown.
					try {
						Arrays.sort(visualNodesArray,
								new VisualTreeAnimation.VisualComparator());
					}
					catch (RuntimeException sortEx) {
						for (DocumentNode n : visualNodesArray) {
							System.err.println(n.getName() + " "
									+ n.getClass().getName());
						}
						throw sortEx;
					}
					// The plan input lists the sorted visual nodes first, followed by the audio
					// entries in selection order.
					DocumentNode[] selectionArray = new DocumentNode[visualNodes
							.size()
							+ audioNodes.size()];
					System.arraycopy(visualNodesArray, 0, selectionArray, 0,
							visualNodesArray.length);
					for (int a = 0; a < audioNodes.size(); a++) {
						selectionArray[a + visualNodesArray.length] = audioNodes
								.get(a);
					}

					reorderPlan = AnimationRules.get().createReorderPlan(
							selectionArray, dropPosition);
				}
				else {
					// Audio-only drag. For example, a click at 2.0 s on track 0 and a mouse now at
					// 3.5 s on track 1 give a translation of +1.5 s and +1 track.
					currentTime = getTimeForX(e.getX());
					currentAudioTrack = getAudioTrack(e.getY());

					double timeDisplacement = currentTime - clickedTime;
					int trackDisplacement = currentAudioTrack
							- clickedAudioTrack;

					reorderPlan = AnimationRules.get().createTranslatePlan(
							audioNodes
									.toArray(new AudioEntry[audioNodes
											.size()]), timeDisplacement,
							trackDisplacement);
				}
				// Tags the plan; AnimationRules and paint code can read this value from the plan.
				reorderPlan.setValue("isReorder", Boolean.TRUE);
				if (initiatePlan) {
					// Once the press has passed the time threshold, each drag installs its new
					// plan directly.
					if (isActive()) {
						setPlan(reorderPlan);
					}
					else {
						// Before activation the plan is only locked, and a single waiting thread
						// is started; later plans built before activation are not stored, so the
						// first plan is the one installed when the threshold passes.
						acquireLocks(reorderPlan);
						if (pendingReorderPlan == null) {
							pendingReorderPlan = reorderPlan;
							// Polls isActive every 50 ms and then installs the plan on the event
							// dispatch thread.
							Thread setPlanThread = new Thread() {
								@Override
								public void run() {
									while (!isActive()) {
										try {
											Thread.sleep(50);
										}
										catch (Exception e) {
										}
									}
									SwingUtilities
											.invokeLater(new Runnable() {
												public void run() {
													// Skips installing when this drag has ended or
													// another has started, because nodeDragInfo no
													// longer points to this object.
													if (NodeDragInfo.this != nodeDragInfo) {
														return;
													}

													try {
														setPlan(pendingReorderPlan);
													}
													catch (CollaborationException e) {
														removePlan();
													}
												}
											});
								}
							};
							setPlanThread.start();
						}
					}
				}
				else {
					// Synthetic press drags and the constructor only accumulate locks; nothing is
					// previewed yet.
					acquireLocks(reorderPlan);
				}
				// The expand and collapse buttons depend on drag state, so they are rebuilt on the
				// next paint.
				buttonsDirty = true;
				// Validation records problems on the plan; paint and paintAudioEntry read
				// getValidationExceptions to color errors.
				AnimationRules
						.get()
						.validate(
								reorderPlan,
								comp.getVisualTreeAnimation().getDocument());
			}
			catch (AnimationRules.PlanException planEx) {
				// plan exceptions are visualized via color in the track
			}
			catch (CollaborationException collabEx) {
				removePlan();
			}

			comp.repaint();
		}

		/**
		 * Used by isDragging to hide the dragged nodes from the visual track while a plan is
		 * installed.
		 */
		public boolean contains(DocumentNode n) {
			return audioNodes.contains(n) || visualNodes.contains(n);
		}

	}

	/**
	 * Snap distance in pixels for audio edge resizing, read once when the class loads (default 8).
	 */
	private static final int DEFAULT_SNAP_TOLERANCE = PreferenceManager.roaming
			.getInt("draggingEdgeTolerance", 8);

	/**
	 * Resizes the selection by dragging one edge. The selection is stretched linearly around the
	 * opposite extreme of the whole selection, and a bisection search limits the stretch so that
	 * no selected audio entry overlaps an unselected entry on its track.
	 */
	class EdgeDragInfo {

		/**
		 * Edge grabbed at press time; its time stays the original position for the whole gesture.
		 */
		Edge draggedEdge;

		/**
		 * minTime and maxTime are the earliest start and latest end over every selected node; the
		 * side opposite the dragged edge is the fixed anchor.
		 */
		double minTime;

		double maxTime;

		/**
		 * Per audio track: occupied spans of unselected entries (plus a negative sentinel), and
		 * spans of selected entries, compared after each trial transform.
		 */
		NumberLine[] nonSelectedNumberLine;

		NumberLine[] selectedNumberLine;

		/**
		 * Built on press from the selection of that moment; the selection is not re-read while
		 * dragging.
		 */
		EdgeDragInfo(Edge clickedEdge) {

			draggedEdge = clickedEdge;

			VisualTreeAnimation anim = comp.getVisualTreeAnimation();

			// Arrays are sized by track count, so every track has a number line even when it is
			// empty.
			nonSelectedNumberLine = new NumberLine[anim.getAudioTrackCount()];
			selectedNumberLine = new NumberLine[anim.getAudioTrackCount()];

			minTime = Double.MAX_VALUE;
			maxTime = 0;

			for (int a = 0; a < anim.getAudioTrackCount(); a++) {
				nonSelectedNumberLine[a] = new NumberLine();
				// The sentinel interval from -10000 to just below 0 makes any selected entry
				// pushed to negative time collide, which keeps audio from starting before 0.
				nonSelectedNumberLine[a].add(-10000, -.00001);
				selectedNumberLine[a] = new NumberLine();

				AudioTrack t = anim.getAudioTrack(a);
				for (int b = 0; b < t.getAudioEntryCount(); b++) {
					AudioEntry e = t.getAudioEntry(b);

					Edge leftEdge = new Edge(e, LEFT);
					Edge rightEdge = new Edge(e, RIGHT);

					// Only selected audio widens the anchor span here; selected visual nodes are
					// added in the loop below.
					if (comp.getSelectionModel().contains(e)) {
						maxTime = Math.max(maxTime, rightEdge.time);
						minTime = Math.min(minTime, leftEdge.time);
					}

					if (comp.getSelectionModel().contains(e)) {
						selectedNumberLine[a].add(leftEdge.time,
								rightEdge.time);
					}
					else {
						nonSelectedNumberLine[a].add(leftEdge.time,
								rightEdge.time);
					}
				}
			}

			// Visual nodes add their spans to the anchor range but not to the number lines, so
			// they never cause collisions.
			DocumentNode[] s = comp.getSelectionModel().getSelection();
			for (int a = 0; a < s.length; a++) {
				if (s[a] instanceof VisualCanvas || s[a] instanceof VisualCanvasGroup) {
					Edge leftEdge = new Edge(s[a], LEFT);
					Edge rightEdge = new Edge(s[a], RIGHT);

					maxTime = Math.max(maxTime, rightEdge.time);
					minTime = Math.min(minTime, leftEdge.time);
				}
			}
		}

		/**
		 * Smallest distance in seconds between the dragged edge and the anchor, so the stretched
		 * span stays positive.
		 */
		double MINIMUM_TIME = .01;

		/**
		 * Converts the mouse x to a target time, searches for the farthest non-colliding target,
		 * and installs or locks a resize plan; when the search ends without a valid target the
		 * plan is removed.
		 */
		public void drag(MouseEvent e, boolean initiatePlan) {
			double time = getTimeForX(e.getX());

			// Only audio edges snap, to tick marks and to edges of unselected visual cells.
			if (draggedEdge.node instanceof AudioEntry) {
				time = snapToTime(time, DEFAULT_SNAP_TOLERANCE);
			}

			LinearFunction timeFunction;
			double binaryMin;
			double binaryMax;

			// Bisection bounds: a left edge searches between 0 and its original start, a right
			// edge between its original end and Double.MAX_VALUE.
			if (draggedEdge.isLeft()) {
				binaryMin = 0;
				binaryMax = draggedEdge.time;
			}
			else {
				binaryMin = draggedEdge.time;
				binaryMax = Double.MAX_VALUE;
			}
			boolean searching = false;
			boolean passed = false;

			int iter = 0;

			// Each pass clamps the target against the anchor, builds a linear map that pairs the
			// original edge time with the target and the anchor with itself, and tests the
			// transformed selected spans for collisions.
			SEARCH: while (true) {
				if (draggedEdge.isLeft()) {
					double endAnchorTime = edgeDragInfo.maxTime;
					double originalStartTime = draggedEdge.time;

					time = Math.min(time, endAnchorTime - MINIMUM_TIME);

					timeFunction = new LinearFunction(originalStartTime, time,
							endAnchorTime, endAnchorTime);

				}
				else {
					double beginAnchorTime = edgeDragInfo.minTime;
					double originalEndTime = draggedEdge.time;

					time = Math.max(time, beginAnchorTime + MINIMUM_TIME);

					timeFunction = new LinearFunction(originalEndTime, time,
							beginAnchorTime, beginAnchorTime);
				}

				// After 200 passes the loop stops only when the bounds are within 0.001; in that
				// case passed stays false and the plan is removed.
				if (++iter > 200) {
					if (binaryMax - binaryMin < .001) {
						break SEARCH;
					}
				}

				// Selected spans are transformed with the trial function per track and compared
				// with that track's unselected spans.
				NumberLine[] multipliedNumberLine = new NumberLine[selectedNumberLine.length];

				for (int a = 0; a < multipliedNumberLine.length; a++) {
					multipliedNumberLine[a] = selectedNumberLine[a]
							.transform(timeFunction);

					if (multipliedNumberLine[a]
							.collidesWith(nonSelectedNumberLine[a])) {
						// A collision means the target went too far: for a left edge, binaryMin
						// rises to the target; for a right edge, binaryMax falls to it; the next
						// target is the midpoint. For example, a right edge at 10 dragged to 20
						// that collides tries 15 next.
						if (draggedEdge.isLeft()) {
							binaryMin = time;
							time = (binaryMin + binaryMax) / 2;
						}
						else {
							binaryMax = time;
							time = (binaryMin + binaryMax) / 2;
						}
						searching = true;
						continue SEARCH;
					}
				}

				// The first target without collision is taken directly when no search was needed.
				if (!searching) {
					passed = true;
					break;
				}
				else {
					if (binaryMax - binaryMin < .001) {
						passed = true;
						break;
					}

					// During a search a clear target moves the opposite bound up to it, so the
					// search closes in on the farthest clear position; in the example, 15 clear
					// makes binaryMin 15 and tries 17.5, stopping once the bounds are within
					// 0.001.
					if (draggedEdge.isLeft()) {
						binaryMax = time;
						time = (binaryMin + binaryMax) / 2;
					}
					else {
						binaryMin = time;
						time = (binaryMin + binaryMax) / 2;
					}
				}
			}

			// The resize plan covers the whole selection, including visual nodes, under the same
			// time function.
			if (passed) {
				DocumentEditor docEditor = docManager
						.getSelectedDocumentEditor();
				try {
					DocumentNode[] selection = comp.getSelectionModel()
							.getSelection();
					Plan plan = AnimationRules.get().createResizePlan(
							selection, timeFunction);
					if (initiatePlan) {
						setPlan(plan);
					}
					else {
						acquireLocks(plan);
					}

					buttonsDirty = true;
					AnimationRules.get().validate(plan,
							docEditor.getDocument());
				}
				catch (AnimationRules.PlanException planEx) {
				}
				catch (CollaborationException collabEx) {
					removePlan();
				}
			}
			else {
				// No valid target means no preview and no locks.
				buttonsDirty = true;
				removePlan();
			}

			comp.repaint();
		}

		/**
		 * Ends an edge drag: a last drag installs the plan, which runs only if it changes the
		 * document; the call waits for that action, and the plan and locks are always removed.
		 */
		public void release(MouseEvent e) {
			drag(e, true);

			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			try {
				Plan plan = getPlan();
				// A plan that failed to install is null here, and nothing runs.
				if (plan != null && plan.modifiesDocument(docEditor.getDocument())) {
					String actionID = plan.execute(docEditor, eventKey);
					docEditor.getActionManager().waitForAction(actionID);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				removePlan();
			}
		}
	}

	/**
	 * Keyboard handling: the context-menu key opens the menu for the lead selection, and left and
	 * right arrows nudge a selection made only of audio entries.
	 */
	KeyAdapter keyListener = new KeyAdapter() {

		// Counts key releases other than the context-menu key; every press between two releases
		// passes the same value as the action event key.
		long keyEventKey = 0;

		// ID of the last nudge action, used to drop arrow presses that arrive while it is still
		// running.
		String lastKeyActionID = null;

		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) {
				e.consume();
				return;
			}

			// A new value after each release separates one key press sequence from the next.
			keyEventKey++;
		}

		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU
					&& comp.getVisualTreeAnimation() != null) {
				showContextualMenu();

				e.consume();
				return;
			}

			// Audio entries are collected from the selection to decide whether arrows apply.
			DocumentNode[] selection = comp.getSelectionModel().getSelection();
			List<AudioEntry> audioNodes = new Vector<AudioEntry>(
					selection.length);
			for (int a = 0; a < selection.length; a++) {
				if (selection[a] instanceof AudioEntry) {
					audioNodes.add((AudioEntry) selection[a]);
				}
			}

			// True only for a non-empty selection made entirely of audio entries.
			boolean selectionIsAllAudio = (selection.length == audioNodes
					.size() && selection.length > 0);

			// The event is consumed in the finally block, including when the press is ignored
			// because the previous nudge is still running.
			if (selectionIsAllAudio
					&& (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT)) {
				try {
					// ignore the key while the previous nudge is still being performed
					if (lastKeyActionID != null) {
						try {
							if (!docManager.getSelectedDocumentEditor()
									.getActionManager().isActionDone(
											lastKeyActionID)) {
								return;
							}
						}
						catch (ActionHandler.ActionErrorException ex) {
							ex.printStackTrace();
						}
					}
					// Left moves one step earlier and right one step later; Shift makes the step
					// ten times larger.
					if (e.getKeyCode() == KeyEvent.VK_LEFT) {
						lastKeyActionID = nudgeAudioEntries(-1, audioNodes, e
								.isShiftDown(), keyEventKey);
					}
					else {
						lastKeyActionID = nudgeAudioEntries(1, audioNodes, e
								.isShiftDown(), keyEventKey);
					}
				}
				finally {
					e.consume();
				}
			}
		}
	};

	/**
	 * Moves the entries by a step worth 5 pixels at the earliest entry's position and returns the
	 * action ID, or null after a beep when the move is invalid or null when locked. The list must
	 * not be empty, because the first element supplies the document.
	 */
	protected String nudgeAudioEntries(int pixels, List<AudioEntry> nodes,
			boolean isShiftDown, long eventKey) {

		// The earliest start gives the x where the pixel step is measured.
		double minTime = Double.MAX_VALUE;
		for (AudioEntry e : nodes) {
			minTime = Math.min(minTime, e.getStartTime());
		}
		int minX = getXForTime(minTime);

		// The step is measured through the subclass mapping rather than with a fixed scale; for
		// example, if 5 pixels there equal 0.25 s, left moves by -0.25 s and Shift+left by -2.5 s.
		double k0 = getTimeForX(minX);
		double k1 = getTimeForX(minX + 5);
		double scale = k1 - k0;
		if (isShiftDown) {
			scale *= 10;
		}

		double timeDisplacement = pixels * scale;

		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			AudioEntry[] audioNodes = nodes
					.toArray(new AudioEntry[nodes.size()]);
			Plan plan = AnimationRules.get().createTranslatePlan(audioNodes,
					timeDisplacement, 0);
			// Validation records problems on the plan; any recorded problem cancels the nudge with
			// a beep.
			AnimationRules.get().validate(plan, audioNodes[0].getDocument());
			if (plan.getValidationExceptions(audioNodes[0].getDocument())
					.size() > 0) {
				Toolkit.getDefaultToolkit().beep();
				return null;
			}
			else {
				// The key sequence counter becomes the event key, so each press of a held key
				// passes the same value.
				return plan.execute(docEditor, new Long(eventKey));
			}
		}
		catch (LockedException lockEx) {
			// A locked entry cancels the nudge silently apart from the printed trace.
			lockEx.printStackTrace();
			return null;
		}
		catch (AnimationRules.PlanException planEx) {
			Toolkit.getDefaultToolkit().beep();
			return null;
		}
	}

	/**
	 * Pixels scrolled per autoscroll tick.
	 */
	int AUTOSCROLL_INCREMENT = 20;

	/**
	 * Mouse handling for the timeline: a press chooses the gesture, drags update it, and a release
	 * finishes it; the listener also keeps the tooltip, resize cursor and horizontal autoscroll up
	 * to date.
	 */
	MouseInputAdapter mouseListener = new MouseInputAdapter() {

		// Start point of a rubber-band selection, or null when no rubber band is in progress.
		Point clickLoc;

		Point lastMouseLoc;

		// True while the press began in the header, so drags move the selected time.
		boolean movingThumb = false;

		// Autoscroll direction: a negative x scrolls left and a positive x scrolls right.
		Point autoscrollFocus;

		// Every 50 ms while the mouse is left or right of the viewport, it scrolls 20 pixels that
		// way and sends a synthetic drag so the current gesture follows the scrolled content. The
		// component's parent is cast to JViewport, so it must sit directly in a viewport.
		Timer autoscroll = new Timer(50, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JViewport viewport = (JViewport) comp.getParent();
				Rectangle rect = viewport.getViewRect();
				int newMouseX;

				// Scrolling left stops at x 0, and the synthetic drag lands one pixel left of the
				// new view.
				if (autoscrollFocus.x < 0) {
					Rectangle newRect = new Rectangle(rect.x
							- AUTOSCROLL_INCREMENT, rect.y, rect.width,
							rect.height);
					if (newRect.x < 0) {
						newRect.x = 0;
					}
					comp.scrollRectToVisible(newRect);
					newMouseX = newRect.x - 1;
				}
				else if (autoscrollFocus.x > 0) {
					Rectangle newRect = new Rectangle(rect.x
							+ AUTOSCROLL_INCREMENT, rect.y, rect.width,
							rect.height);

					// Scrolling right stops where the view reaches the component's right end, and
					// the synthetic drag lands one pixel past the new view.
					if (newRect.x > comp.getWidth() - rect.width) {
						newRect.x = comp.getWidth() - rect.width;
					}

					comp.scrollRectToVisible(newRect);
					newMouseX = newRect.x + newRect.width + 1;
				}
				else {
					return;
				}

				// The synthetic event goes through mouseDragged with initiatePlan true at the last
				// y; its x lies outside the view, so the timer keeps running until the mouse
				// returns or is released.
				mouseListener.mouseDragged(new MouseEvent(comp,
						MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
						0, newMouseX,
						lastMouseLoc.y, 1, false));
			}
		});

		// Locale-aware format for durations in tooltips.
		NumberFormat decimalFormat = NumberFormat.getInstance(Locale
				.getDefault());

		// Updates the tooltip and shows a resize cursor near an edge of a selected node that can
		// be dragged.
		public void mouseMoved(MouseEvent e) {
			updateToolTip(e);

			Edge edge = getEdge(e.getPoint());

			// Left edges are refused while visual nodes are selected, so those hovers keep the
			// default cursor.
			if (!isDraggingEdgeSupported(edge)) {
				edge = null;
			}

			if (edge == null) {
				comp.setCursor(Cursor.getDefaultCursor());
			}
			else if (edge.isLeft()) {
				comp.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
			}
			else if (edge.isRight()) {
				comp.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			}
		}

		// Builds a tooltip with the node's duration, placed under the cell, and adds the
		// HTML-encoded name for visual nodes and for audio entries whose painted label was
		// shortened.
		protected void updateToolTip(MouseEvent e) {
			DocumentNode n = getDocumentNode(e.getPoint());
			if (n == null) {
				comp.setToolTipText(null);
			}
			else {
				String name = n.getName();
				double duration;
				if (n instanceof VisualCanvas) {
					VisualCanvas canvas = (VisualCanvas) n;
					duration = canvas.getDuration();
				}
				else if (n instanceof VisualCanvasGroup) {
					VisualCanvasGroup canvas = (VisualCanvasGroup) n;
					duration = canvas.getDuration();
				}
				else if (n instanceof AudioEntry) {
					AudioEntry e2 = (AudioEntry) n;
					duration = e2.getDuration();
				}
				else
					throw new RuntimeException();

				// Uses target bounds, so the tooltip needs the node to have been painted.
				Rectangle r = getBounds(n, false);

				comp.setToolTipLocation(new Point(r.x, r.y + r.height));

				boolean isVisual = (n instanceof VisualCanvas || n instanceof VisualCanvasGroup);

				// Full audio names need no repetition, so only the duration is shown for them.
				if (isAbbreviatedName(n) || isVisual) {
					comp
							.setToolTipText("<html>"
									+ Strings
											.Get(
													"Frames.timelineToolip",
													decimalFormat
															.format(duration))
									+ "<br>" + HTMLUtils.encode(name)
									+ "</html>");
				}
				else {
					comp.setToolTipText("<html>"
							+ Strings.Get("Frames.timelineToolip",
									decimalFormat
											.format(duration))
							+ "</html>");
				}
			}
		}

		public void mouseExited(MouseEvent e) {
			comp.setToolTipText(null);
		}

		// Double clicks below the header act on the node under the mouse; header clicks are left
		// to press and drag handling.
		public void mouseClicked(MouseEvent e) {

			if (isHeaderVisible() && e.getY() < getHeaderHeight()) {
				return;
			}

			if (e.getClickCount() >= 2) {
				DocumentNode node = getDocumentNode(e.getPoint());

				if (node != null) {
					doubleClick(node);
				}
			}
		}

		// A group expands. A canvas inside an expanded nested group (its grandparent is not the
		// animation) collapses that group. An audio entry starts inline renaming.
		protected void doubleClick(DocumentNode node) {
			if (node instanceof VisualCanvasGroup) {
				comp.setExpanded(node, true);
			}
			else if (node instanceof VisualCanvas
					&& node.getParent() instanceof VisualCanvasGroup
					&& ! (node.getParent().getParent() instanceof VisualTreeAnimation)) {
				// Collapsing acts on the parent, so a double click anywhere in an expanded group
				// closes it.
				VisualCanvasGroup p = (VisualCanvasGroup) node.getParent();
				comp.setExpanded(p, false);

			}
			else if (node instanceof AudioEntry) {
				beginEditingName((AudioEntry) node);
			}
		}

		// Records the event key, takes focus, shows a popup if this is the trigger, then starts a
		// thumb move, an edge resize, a rubber band or a selection change. Edge and node presses
		// end with a synthetic drag that only takes locks.
		public void mousePressed(MouseEvent e) {

			// The press time becomes the event key for whatever plan this gesture executes.
			eventKey = new Long(e.getWhen());

			lastMouseLoc = e.getPoint();

			if (comp.isRequestFocusEnabled()) {
				comp.requestFocus();
			}

			// The popup opens on press here and also on release below, because the popup trigger
			// event differs by platform.
			if (e.isPopupTrigger() && comp.getVisualTreeAnimation() != null) {
				showContextualMenu(e.getPoint());
			}

			// A press in the header moves the selected time and makes the rest of the gesture do
			// the same.
			if (isHeaderVisible() && e.getY() < getHeaderHeight()) {
				movingThumb = true;
				moveTime(e);
				return;
			}

			movingThumb = false;

			DocumentNode node = getDocumentNode(e.getPoint());
			// Edge detection only looks at selected nodes, so resizing starts only on an edge of
			// the selection.
			Edge edge = getEdge(e.getPoint());
			boolean requiresCollaborationLocking = false;

			if (!isDraggingEdgeSupported(edge)) {
				edge = null;
			}

			// Edge resize takes precedence over node selection when both match.
			if (edge != null) {
				edgeDragInfo = new EdgeDragInfo(edge);
				requiresCollaborationLocking = true;
			}
			else if (node == null) {
				startSelectionDrag(e.getPoint());
			}
			else {
				clickLoc = null; // in case we are not doing a node selection drag

				VisualTreeAnimationSelectionModel s = comp.getSelectionModel();

				// Toggle-select uses Meta on Mac and Control elsewhere.
				if ((OSTricks.usingMac && e.isMetaDown())
						|| (!OSTricks.usingMac && e.isControlDown())) {

					if (s.contains(node)) {
						s.remove(node);
					}
					else {
						s.add(node);
					}

				}
				else if (e.isShiftDown()) {
					// The shift anchor is the center of the lead selection's cell and is kept
					// until that node leaves the selection. With no lead, the clicked node becomes
					// the only selection and no drag starts.
					if (selectionCenter == null) {
						DocumentNode n = comp.getSelectionModel()
								.getLeadSelection(); // record selection center dynamically
						if (n == null) {
							s.setSelection(new DocumentNode[] { node });
							return;
						}
						Rectangle r = getBounds(n, false);
						selectionCenter = new SelectionCenter(n.getID(), r.x
								+ r.width / 2, r.y
								+ r.height / 2);
					}
					// Selects every node whose cell intersects the rectangle spanning from the
					// anchor to the click.
					Rectangle rect = new Rectangle(selectionCenter.x,
							selectionCenter.y, 0, 0);
					rect.add(e.getPoint());
					DocumentNode[] nodes = getDocumentNodes(rect);
					comp.getSelectionModel().setSelection(nodes);
				}
				else {
					// Clicking a node that is already selected keeps the selection so that a drag
					// can move all of it.
					if (!comp.getSelectionModel().contains(node)) {
						s.setSelection(new DocumentNode[] { node });
					}
				}

				// Every node press tries to lock the nodes straight away through the synthetic
				// drag below.
				requiresCollaborationLocking = true;
			}

			if (requiresCollaborationLocking) {

				// A NOBUTTON drag at the press point passed with initiatePlan false: it builds
				// NodeDragInfo or updates the edge drag, which only acquires locks.
				mouseDragged(new MouseEvent(e.getComponent(),
						MouseEvent.MOUSE_DRAGGED,
						e.getWhen(), e.getModifiers(), e
								.getX(), e.getY(), e.getClickCount(), false,
						MouseEvent.NOBUTTON), false);
			}
		}

		// Stops autoscroll and finishes whichever gesture is active: an edge resize executes its
		// plan, a rubber band sets the final selection, an active node drag drops, and an inactive
		// one only releases its locks.
		public void mouseReleased(MouseEvent e) {
			autoscroll.stop();

			movingThumb = false;

			// The edge drag is finished while eventKey still holds the press time.
			if (edgeDragInfo != null) {
				edgeDragInfo.release(e);
				edgeDragInfo = null;
			}

			eventKey = -1;

			// Erases the rubber band at its last painted area before it is cleared.
			if (draggedRectangle != null) {
				comp.repaint(draggedRectangle);
				draggedRectangle = null;
			}

			// The final rubber-band selection uses the release point.
			if (clickLoc != null) {
				Rectangle tempDragRectangle = new Rectangle(clickLoc.x,
						clickLoc.y, 0, 0);
				tempDragRectangle.add(e.getX(), e.getY());
				DocumentNode[] nodes = getDocumentNodes(tempDragRectangle);
				comp.getSelectionModel().setSelection(nodes);
				clickLoc = null;
			}

			// A press released before the time threshold counts as a click, so its locks are
			// released without executing anything.
			if (nodeDragInfo != null) {
				if (nodeDragInfo.isActive()) {
					nodeDragInfo.drop(e);
				}
				else {
					removePlan();
				}
				nodeDragInfo = null;
				buttonsDirty = true;
				comp.repaint();
			}

			if (e.isPopupTrigger() && comp.getVisualTreeAnimation() != null) {
				showContextualMenu(e.getPoint());
			}
		}

		// Sets the component's selected time from the mouse x; timeListener then repaints the
		// thumb.
		protected void moveTime(MouseEvent e) {
			double time = getTimeForX(e.getX());
			comp.setSelectedTime(time);
		}

		// Real drags are allowed to install plans.
		public void mouseDragged(MouseEvent e) {
			mouseDragged(e, true);
		}

		// Updates autoscroll and then sends the drag to the active gesture in this order: thumb,
		// edge resize, rubber band, node drag. If none is active and something is selected, it
		// tries to start a node drag.
		private void mouseDragged(MouseEvent e, boolean initiatePlan) {

			JViewport viewport = (JViewport) comp.getParent();
			Rectangle view = viewport.getViewRect();

			lastMouseLoc = e.getPoint();

			// Starts autoscrolling only while the mouse x is outside the visible part of the
			// component.
			if (e.getX() < view.x) {
				autoscrollFocus = new Point(-1, 0);
				autoscroll.start();
			}
			else if (e.getX() > view.x + view.width) {
				autoscrollFocus = new Point(1, 0);
				autoscroll.start();
			}
			else {
				autoscroll.stop();
			}

			// Thumb moves skip every other gesture.
			if (movingThumb) {
				moveTime(e);
				return;
			}

			// An edge resize is handled completely by EdgeDragInfo.
			if (edgeDragInfo != null) {
				edgeDragInfo.drag(e, initiatePlan);
				return;
			}
			if (draggedRectangle != null) {
				comp.repaint(draggedRectangle);
			}
			// The rubber band updates the selection live on every drag.
			if (clickLoc != null) {
				draggedRectangle = new Rectangle(clickLoc.x, clickLoc.y, 0, 0);

				draggedRectangle.add(e.getX(), e.getY());
				comp.repaint(draggedRectangle);
				DocumentNode[] nodes = getDocumentNodes(draggedRectangle);
				comp.getSelectionModel().setSelection(nodes);
			}
			else if (nodeDragInfo != null) {
				nodeDragInfo.drag(e, initiatePlan);
			}
			else {
				if (comp.getSelectionModel().getSelection().length == 0) {
					return;
				}

				// Building NodeDragInfo checks the selection and takes locks; when it fails,
				// nodeDragInfo stays null and the next drag tries again.
				try {
					NodeDragInfo info = new NodeDragInfo(e);
					if (info.audioNodes.size() > 0
							|| info.visualNodes.size() >= 0) {
						nodeDragInfo = info;
						buttonsDirty = true;
						comp.repaint();
					}
				}
				catch (IllegalDragOperation dragEx) {
					// Failures are printed only for real drags; the synthetic press drag fails
					// silently.
					if (initiatePlan) {
						dragEx.printStackTrace();
					}
				}
			}
		}

		// Begins a rubber band at the press point; later drags read it.
		protected void startSelectionDrag(Point clickLoc) {
			this.clickLoc = clickLoc;
		}

	};

	/**
	 * The only component this UI serves; installUI, uninstallUI, paint and getPreferredSize reject
	 * any other.
	 */
	protected final VisualTreeAnimationComponent comp;

	/**
	 * Supplies the selected document editor for actions, locks and plan execution.
	 */
	protected final DocumentManager docManager;

	/**
	 * Returns the time of the nearest candidate x within tolerance, or the input time. Candidates
	 * are the subclass tick marks plus left and right edges of unselected visual cells. For
	 * example, a time at x 203 with tolerance 8 and an unselected cell edge at x 200 returns
	 * getTimeForX(200).
	 */
	protected double snapToTime(double time, int snapTolerance) {
		int x = getXForTime(time);

		// May be null when the subclass supplies no tick marks; the set is then created when the
		// first edge is found.
		Set<Integer> Xs = getTickMarks();

		Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
		while (visualTrack.hasNext()) {
			DocumentNode node = visualTrack.next();
			if (!comp.getSelectionModel().contains(node)) {
				Rectangle r = getBounds(node, false);

				// Only edges closer than the tolerance become candidates; drop passes
				// Integer.MAX_VALUE so that every edge qualifies and the nearest one wins.
				if (Math.abs(r.x - x) < snapTolerance) {
					if (Xs == null) {
						Xs = new HashSet<Integer>();
					}
					Xs.add(new Integer(r.x));
				}

				if (Math.abs((r.x + r.width) - x) < snapTolerance) {
					if (Xs == null) {
						Xs = new HashSet<Integer>();
					}

					Xs.add(new Integer(r.x + r.width));
				}
			}
		}

		// The candidate loop picks the smallest pixel distance; a tie keeps the first value the
		// set yields.
		if (Xs != null) {
			Iterator<Integer> iter = Xs.iterator();
			int bestX = -1;
			int bestDistance = Integer.MAX_VALUE;

			while (iter.hasNext()) {
				int x1 = iter.next().intValue();
				int distance = Math.abs(x - x1);

				if (distance < bestDistance) {
					bestX = x1;
					bestDistance = distance;
				}
			}

			if (bestX != -1 && bestDistance <= snapTolerance) {
				return getTimeForX(bestX);
			}

		}
		return time;
	}

	/**
	 * True when any node is an audio entry; false for an empty array.
	 */
	protected static boolean containsAudio(DocumentNode[] nodes) {
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] instanceof AudioEntry) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any node is a canvas or a canvas group; false for an empty array.
	 */
	protected static boolean containsVisual(DocumentNode[] nodes) {
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] instanceof VisualCanvas) {
				return true;
			}
			else if (nodes[a] instanceof VisualCanvasGroup) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Right edges can always be dragged; left edges only when the selection holds no canvas or
	 * group, so visual selections resize only at their end.
	 */
	protected boolean isDraggingEdgeSupported(Edge edge) {
		if (edge == null) {
			return false;
		}
		else if (edge.isLeft() && selectionContainsVisual()) {
			return false;
		}
		else {
			return true;
		}
	}

	/** Registers the document action listener and the listeners of the name editing text field. */
	protected VisualTreeAnimationComponentUI(VisualTreeAnimationComponent comp,
			DocumentManager docManager) {

		// Both are final and shared by every listener below.
		this.comp = comp;
		this.docManager = docManager;

		/**
		 * After actions that can change the animation, the Expand and Collapse buttons are marked dirty and the
		 * component is repainted.
		 */
		docManager.addActionListener(new ActionManagerListener() {
			// Reacts to actions from every editor of the document manager, not only this
			// component's own gestures.
			public void actionPerformed(ActionManagerEvent event) {

				if (event.getSourceAction() instanceof JTimeline.TranslateEntryAction
						|| event.getSourceAction() instanceof Plan.PlanAction
						|| event.getSourceAction() instanceof SetNameAction
						|| event.getSourceAction() instanceof ReorderAction
						|| event.getSourceAction() instanceof ChangeAudioEntryAction) {
					buttonsDirty = true;
					comp.repaint();
				}
			}
		});

		// The inline name field uses the plain label font; Escape cancels, Enter commits and
		// losing focus commits.
		textField.setFont(UIManager.getFont("Label.font"));

		// Follows the shared alignment flag so the field lines up with painted labels.
		if (textAlignLeft) {
			textField.setHorizontalAlignment(JTextField.LEFT);
		}
		else {
			textField.setHorizontalAlignment(JTextField.CENTER);
		}

		// Escape cancels and Enter commits.
		textField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					finishEditingName(false);
				}
				else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					finishEditingName(true);
				}
			}
		});

		// Losing focus commits; finishEditingName ignores the call when editing has already ended.
		textField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				finishEditingName(true);
			}
		});
	}

	/**
	 * True only while a node drag holds an installed plan, so dragged nodes stay visible in the
	 * track until the plan is installed.
	 */
	protected boolean isDragging(DocumentNode node) {
		if (nodeDragInfo != null && getPlan() != null) {
			return nodeDragInfo.contains(node);
		}

		return false;
	}

	/**
	 * Same test as containsVisual, applied to the current selection.
	 */
	protected boolean selectionContainsVisual() {
		DocumentNode[] n = comp.getSelectionModel().getSelection();
		for (int a = 0; a < n.length; a++) {
			if (n[a] instanceof VisualCanvas) {
				return true;
			}
			else if (n[a] instanceof VisualCanvasGroup) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Switches dropping on or off in the visual canvas panel of every open ApplicationFrame,
	 * casting each panel to DroppableVisualCanvasPanel.
	 */
	protected static void setVisualCanvasPanelDropEnabled(boolean b) {
		Frame[] f = Frame.getFrames();
		for (int a = 0; a < f.length; a++) {
			if (f[a] instanceof ApplicationFrame) {
				ApplicationFrame appFrame = (ApplicationFrame) f[a];
				DroppableVisualCanvasPanel vcp = (DroppableVisualCanvasPanel) appFrame
						.getVisualCanvasPanel();
				if (vcp != null) {
					vcp.setDropEnabled(b);
				}
			}
		}
	}

	/**
	 * Looks for an edge of a selected cell near p. The point must be inside the cell vertically
	 * and within the tolerance preference (default 4 pixels) of an edge; the nearer edge wins and
	 * ties go LEFT.
	 */
	protected Edge getEdge(Point p) {
		int tolerance = PreferenceManager.roaming.getInt("BorderMouseTolerance", 4);

		// Only selected nodes are tested, in selection order.
		DocumentNode[] n = comp.getSelectionModel().getSelection();
		for (int a = 0; a < n.length; a++) {
			Rectangle r = getBounds(n[a], false);
			// The first selected node without painted bounds ends the search with null, and nodes
			// after it are not tested.
			if (r == null) {
				return null;
			}

			if (p.y >= r.y && p.y < r.y + r.height) {
				int leftDistance = Math.abs(r.x - p.x);
				int rightDistance = Math.abs(r.x + r.width - p.x);

				if (leftDistance < tolerance && leftDistance <= rightDistance) {
					return new Edge(n[a], LEFT);
				}
				else if (rightDistance < tolerance && rightDistance <= leftDistance) {
					return new Edge(n[a], RIGHT);
				}
			}
		}

		return null;
	}

	/**
	 * Returns a DocumentNode or null that was drawn at the location specified by p.
	 */
	public DocumentNode getDocumentNode(Point p) {
		// check the visual track first so overlapping visual and audio frames get resolved properly
		int visualTrackStart = (isHeaderVisible() ? getHeaderHeight() : 0);
		// The visual band excludes its top row and includes its bottom row.
		int visualTrackEnd = visualTrackStart + getVisualTrackHeight();

		boolean insideVisualTrack = (p.y > visualTrackStart && p.y <= visualTrackEnd);

		if (insideVisualTrack) {
			double time = getTimeForX(p.x);
			Iterator<DocumentNode> visualTrack = getVisualTrackIterator();

			// First pass over painted cells; since cells are in order, reaching one that starts
			// right of p means p fell between cells, which triggers a search by time.
			boolean doHardSearch = false;
			SEARCH: while (visualTrack.hasNext()) {
				DocumentNode t = visualTrack.next();
				Rectangle r = getBounds(t, false);
				if (r == null) {
					return null;
				}
				if (r.contains(p)) {
					return t;
				}

				// Triggers the time-based search instead of giving up.
				if (r.x > p.x) {
					doHardSearch = true;
					break SEARCH;
				}
			}

			// Adds up durations from time 0 and returns the node whose span holds the time; with
			// durations 2, 3 and 1, time 4 falls in the second node (2 to 5).
			if (doHardSearch) {
				visualTrack = getVisualTrackIterator();
				// Starts at 0 and adds only durations, assuming the visual track starts at time 0
				// without gaps.
				double startTime = 0;
				while (visualTrack.hasNext()) {
					DocumentNode t = visualTrack.next();
					double duration;
					if (t instanceof VisualCanvas) {
						duration = ((VisualCanvas) t).getDuration();
					}
					else if (t instanceof VisualCanvasGroup) {
						duration = ((VisualCanvasGroup) t).getDuration();
					}
					else {
						throw new IllegalStateException(t.getClass()
								.getName());
					}

					double endTime = startTime + duration;

					if (time >= startTime && time <= endTime) {
						return t;
					}

					startTime = endTime;
				}
			}
		}

		// Audio entries are tested after the visual band so that the visual track wins where areas
		// overlap.
		ListModel[] audioTracks = comp.getAudioTracks();
		for (int a = 0; a < audioTracks.length; a++) {
			for (int b = 0; b < audioTracks[a].getSize(); b++) {
				DocumentNode t = (DocumentNode) audioTracks[a].getElementAt(b);

				Rectangle bounds = getBounds(t, false);

				if (bounds != null) {
					if (bounds.contains(p)) {
						return t;
					}
				}
			}
		}

		return null;
	}

	/** Returns all document nodes whose bounds intersect the rectangle */
	protected DocumentNode[] getDocumentNodes(Rectangle r) {
		// Visual cells come first in track order, then audio entries by track.
		Vector<DocumentNode> v = new Vector<DocumentNode>();

		Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
		while (visualTrack.hasNext()) {
			DocumentNode t = visualTrack.next();

			Rectangle bounds = getBounds(t, false);
			if (bounds != null) {
				if (bounds.intersects(r)) {
					v.add(t);
				}
			}
		}

		ListModel[] audioTracks = comp.getAudioTracks();
		for (int a = 0; a < audioTracks.length; a++) {
			for (int b = 0; b < audioTracks[a].getSize(); b++) {
				DocumentNode t = (DocumentNode) audioTracks[a].getElementAt(b);
				// Assumes each audio entry has painted bounds.
				if (getBounds(t, false).intersects(r)) {
					v.add(t);
				}
			}
		}

		return v.toArray(new DocumentNode[v.size()]);
	}

	/**
	 * The visual track uses the audio row height, insets included.
	 */
	public int getVisualTrackHeight() {
		return getAudioTrackHeight();
	}

	/**
	 * Row height including top and bottom insets.
	 */
	public int getAudioTrackHeight() {
		return audioTrackHeight + audioInsets.top + audioInsets.bottom;
	}

	/**
	 * Width can grow without limit while height stays at the preferred value.
	 */
	public Dimension getMaximumSize(JComponent jc) {
		Dimension d = getPreferredSize(jc);
		d.width = Integer.MAX_VALUE;
		return d;
	}

	/**
	 * Width can shrink to 50 pixels; height stays at the preferred value.
	 */
	public Dimension getMinimumSize(JComponent jc) {
		Dimension d = getPreferredSize(jc);
		d.width = 50;
		return d;
	}

	/**
	 * Fixed header height in pixels; it is added only while the header is visible.
	 */
	public int getHeaderHeight() {
		return 10;
	}

	/**
	 * Nodes whose current bounds are sliding toward their target; setBounds and the timer lock the
	 * set before touching it.
	 */
	protected Set<DocumentNode> animatingNodes = new HashSet<DocumentNode>();

	/**
	 * Every 40 ms moves each animating node's current bounds up to 30 pixels per side toward the
	 * target, repainting before and after. Nodes that reach the target (or had no current bounds)
	 * leave the set, and the timer stops once the set is empty. For example, x 100 with a target
	 * of 170 goes 130, 160, 170.
	 */
	protected Timer animatingTimer = new Timer(40, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			synchronized (animatingNodes) {
				Iterator<DocumentNode> iter = animatingNodes.iterator();
				while (iter.hasNext()) {
					DocumentNode node = iter.next();
					repaint(node);

					Rectangle target = (Rectangle) node
							.getTransientValue(CELL_TARGET_BOUNDS);
					Rectangle current = (Rectangle) node
							.getTransientValue(CELL_CURRENT_BOUNDS);

					// A node without current bounds jumps straight to its target.
					if (current == null) {
						node.setTransientValue(CELL_CURRENT_BOUNDS, target
								.clone());
						iter.remove();
					}
					else if (target.equals(current)) {
						// Reached targets stop animating; the node is repainted once more below.
						iter.remove();
					}
					else {
						node.setTransientValue(CELL_CURRENT_BOUNDS,
								progress(current, target));
					}

					repaint(node);
				}

				// Stops the timer once nothing is moving; setBounds starts it again.
				if (animatingNodes.size() == 0) {
					animatingTimer.stop();
				}
			}
		}

		// Moves each of the four sides independently and rebuilds width and height from them, so a
		// cell can slide and resize at once.
		Rectangle progress(Rectangle initialR, Rectangle finalR) {
			int x1 = initialR.x;
			int x2 = initialR.x + initialR.width;
			int y1 = initialR.y;
			int y2 = initialR.y + initialR.height;

			x1 = progress(x1, finalR.x);
			x2 = progress(x2, finalR.x + finalR.width);
			y1 = progress(y1, finalR.y);
			y2 = progress(y2, finalR.y + finalR.height);

			return new Rectangle(x1, y1, x2 - x1, y2 - y1);
		}

		// Maximum pixels per side per tick.
		int incr = 30;

		/** Incremental animation between two point values. */
		int progress(int initialValue, int finalValue) {
			// Steps toward the final value without overshooting it.
			if (initialValue < finalValue) {
				return Math.min(initialValue + incr, finalValue);
			}
			else {
				return Math.max(initialValue - incr, finalValue);

			}
		}
	});

	/**
	 * Stores a node's layout rectangle as its target. The current bounds follow immediately unless
	 * a node drag is active, in which case a change is animated by animatingTimer.
	 */
	protected void setBounds(DocumentNode node, Rectangle newBounds) {
		Rectangle oldBounds = (Rectangle) node
				.getTransientValue(CELL_TARGET_BOUNDS);
		// Nothing to do when the node never had bounds and none are given.
		if (oldBounds == null && newBounds == null) {
			return;
		}

		// Animation only happens during an active node drag, so ordinary relayouts jump.
		boolean animate = nodeDragInfo != null && nodeDragInfo.isActive();

		// Only a real change of existing bounds starts animating.
		if (oldBounds != null && newBounds != null
				&& !oldBounds.equals(newBounds) && animate) {
			synchronized (animatingNodes) {
				animatingNodes.add(node);
			}
			animatingTimer.start();
		}

		// Stores a clone so the caller's rectangle can be changed later without affecting the
		// node.
		node.setTransientValue(CELL_TARGET_BOUNDS, newBounds.clone());
		// Without animation, current equals target; with animation, only a node that has no
		// current bounds yet gets them.
		if (!animate) {
			node.setTransientValue(CELL_CURRENT_BOUNDS, newBounds.clone());
		}
		else if (animate
				&& node.getTransientValue(CELL_CURRENT_BOUNDS) == null) {
			node.setTransientValue(CELL_CURRENT_BOUNDS, newBounds.clone());
		}

		//setBounds() is called for Canvas, and for the parent of that Canvas.
		if (node instanceof VisualCanvas
				&& node.getParent() instanceof VisualCanvasGroup
				&& ! (node.getParent().getParent() instanceof VisualTreeAnimation)
				&& node.getParent().getIndex(node) == 0) {
			// The first child of an expanded nested group passes its rectangle to that group, so
			// the group's stored bounds match its first child's cell; the recursion stops at the
			// group because it is not a canvas.
			node = node.getParent();
			setBounds(node, newBounds);
		}
	}

	public void setHeaderVisible(boolean b) {
		headerVisible = b;
	}

	/**
	 * No tick marks by default; subclasses can return x positions that snapToTime treats as
	 * candidates.
	 */
	protected Set<Integer> getTickMarks() {
		return null;
	}

	public boolean isHeaderVisible() {
		return headerVisible;
	}

	/**
	 * Builds a stacked-thumbnail image of up to three visual nodes for the drag. Thumbnails fit 80
	 * by 80 at the animation's aspect ratio, get an Aqua frame 20 pixels larger, and are offset 10
	 * pixels diagonally; a group shows its first canvas and a transition canvas shows a rendered
	 * sample transition.
	 */
	protected DragImage getDragImage(List<DocumentNode> visualNodes,
			Point mouseLoc) {
		DocumentNode[] array = visualNodes
				.toArray(new DocumentNode[visualNodes.size()]);
		Arrays.sort(array, new VisualTreeAnimation.VisualComparator());

		// Only the last three nodes in visual order are drawn.
		int maxThumbnails = 3;
		if (array.length > maxThumbnails) {
			DocumentNode[] lastFew = new DocumentNode[maxThumbnails];
			System.arraycopy(array, array.length - lastFew.length, lastFew, 0,
					lastFew.length);
			array = lastFew;
		}

		// Thumbnail size keeps the aspect ratio of the animation's root group.
		Dimension originalSize = new Dimension(comp.getVisualTreeAnimation()
				.getVisualCanvasGroup().getWidth(), comp
				.getVisualTreeAnimation().getVisualCanvasGroup().getHeight());
		Dimension thumbnailSize = Scaling.scaleDimensionsProportionally(
				originalSize, new Dimension(80, 80));

		int hOffset = 5;
		int vOffset = 5;

		// The image grows 15 pixels per node in each direction; an 80 by 60 thumbnail with three
		// nodes gives a 125 by 105 image whose hotspot is (62, 52).
		BufferedImage bi = new BufferedImage(thumbnailSize.width
				+ (array.length)
				* (hOffset + 10),
				thumbnailSize.height + (array.length)
						* (vOffset + 10),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();

		for (int a = 0; a < array.length; a++) {
			VisualCanvas canvas = null;
			if (array[a] instanceof VisualCanvas) {
				canvas = (VisualCanvas) array[a];
			}
			else if (array[a] instanceof VisualCanvasGroup) {
				canvas = ((VisualCanvasGroup) array[a]).getCanvas(0);
			}

			if (canvas != null) {
				BufferedImage thumbnail1;
				// Transition thumbnails are painted into a checked-out buffer, which is checked
				// back in after use.
				if (canvas instanceof TransitionCanvas) {
					thumbnail1 = ImageUtilities.checkoutImage(
							thumbnailSize.width,
							thumbnailSize.height, BufferedImage.TYPE_INT_ARGB,
							true);
					TransitionCanvas tc = (TransitionCanvas) canvas;
					loadTransitionThumbnail(tc, thumbnail1);
				}
				else {
					thumbnail1 = canvas.getThumbnail(thumbnailSize);
				}
				// Adds the framed border, 20 pixels larger than the thumbnail, around each image.
				BufferedImage thumbnail2 = BasicThumbnail.Aqua.create(
						thumbnail1, new Dimension(thumbnailSize.width + 20,
								thumbnailSize.height + 20));
				// Each following node is drawn 10 pixels lower and further right.
				g.drawImage(thumbnail2, a * (hOffset + 5), a
						* (vOffset + 5), null);

				// Checks in the intermediate thumbnail after drawing.
				ImageUtilities.checkinImage(thumbnail1);
			}
		}

		g.dispose();

		// Hotspot at the image center, so the stack is centered on the mouse.
		return new DragImage(bi, new Point(bi.getWidth() / 2, bi.getHeight() / 2));
	}

	/**
	 * Returns the track whose bottom edge first lies below y. A point above the audio area gives 0
	 * and one below the last track gives the last index, which is -1 when there are no tracks.
	 * With a 10-pixel header and 29-pixel tracks, y = 70 passes 68 and stops at 97, giving 1.
	 */
	public int getAudioTrackIndexForY(int y) {
		int k = 0;
		if (isHeaderVisible()) {
			k += getHeaderHeight();
		}
		k += getVisualTrackHeight();

		// The track count comes from the component's list models.
		ListModel[] audioTracks = comp.getAudioTracks();

		for (int a = 0; a < audioTracks.length; a++) {
			k += getAudioTrackHeight();
			if (y < k) {
				return a;
			}
		}
		// Points below every track map to the last one.
		return audioTracks.length - 1;
	}

	/**
	 * Maps a pixel x to a time; subclasses define scale and offset.
	 */
	public abstract double getTimeForX(int x);

	/**
	 * Maps a time to a pixel x; snapping and nudging expect it to be the inverse of getTimeForX.
	 */
	public abstract int getXForTime(double time);

	/**
	 * Height reserves room for at least three audio tracks: with no tracks and the header shown,
	 * it is 29 + 3 × 29 + 10 = 126 pixels.
	 */
	public Dimension getPreferredSize(JComponent jc) {
		if (comp != jc)
			throw new IllegalArgumentException();

		int height = getVisualTrackHeight();
		// Fewer than three tracks still reserve three rows.
		height += Math.max(3, comp.getAudioTracks().length)
				* getAudioTrackHeight();

		if (isHeaderVisible()) {
			height += getHeaderHeight();
		}

		return new Dimension(getPreferredWidth(), height);
	}

	/**
	 * Width is left to subclasses, which know the time scale.
	 */
	public abstract int getPreferredWidth();

	/**
	 * Downloads a dropped URL to a temporary file while showing a task description, then passes
	 * the file to drop on this background thread.
	 */
	class DownloadThread extends Thread {
		ExtendedURL url;

		Point point;

		String name;

		DownloadThread(ExtendedURL url, Point point, String name) {
			this.url = url;
			this.point = point;
			this.name = name;
		}

		/**
		 * A failed download is printed, and no drop follows.
		 */
		public void run() {
			ApplicationFrame appFrame = getApplicationFrame();
			TaskDescription taskDescription = appFrame.createTaskDescription(
					"Download", "Title");

			File file = null;
			try {
				// Downloads through the authenticating form of the URL.
				file = MiscIO.downloadURLToTempFile(url
						.getAuthenticatingURL(), taskDescription);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				taskDescription.finish();
			}

			// Only a successfully downloaded file is dropped, with the name chosen when the
			// download was started.
			if (file != null) {
				drop(file, point, name);
			}
		}
	}

	/**
	 * Keeps only the File elements of a dropped list, in order.
	 */
	private File[] extractFiles(List<?> list) {
		Vector<File> files = new Vector<File>(list.size());
		for (int a = 0; a < list.size(); a++) {
			Object t = list.get(a);
			if (t instanceof File) {
				files.add((File) t);
			}
		}
		return files.toArray(new File[files.size()]);
	}

	/**
	 * Keeps only the ExtendedURL elements of a dropped list, in order.
	 */
	private ExtendedURL[] extractExtendedURLs(List<?> list) {
		Vector<ExtendedURL> urls = new Vector<ExtendedURL>(list.size());
		for (int a = 0; a < list.size(); a++) {
			Object t = list.get(a);
			if (t instanceof ExtendedURL) {
				urls.add((ExtendedURL) t);
			}
		}
		return urls.toArray(new ExtendedURL[urls.size()]);
	}

	/**
	 * Responds to drops of FR objects. If name is not null, uses that instead of the document file name when
	 * applicable. This value supplies the import name when a user drags and drops from the library.
	 */
	protected void drop(Object obj, Point loc, String name) {
		// Null when the component is not inside an ApplicationFrame; the branches below assume a
		// frame is present.
		ApplicationFrame appFrame = getApplicationFrame();
		// Canvases, groups and members first select the cell near the drop x, so the frame adds
		// them relative to that selection.
		if (obj instanceof VisualCanvas) {
			// Selecting the cell next to the drop x puts the insertion point there before the
			// frame adds the canvas.
			selectCanvas(loc.x);

			VisualCanvas canvas = (VisualCanvas) obj;
			appFrame.addCanvas(canvas,
					ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);

		}
		else if (obj instanceof VisualCanvasGroup) {
			selectCanvas(loc.x);

			VisualCanvasGroup group = (VisualCanvasGroup) obj;
			appFrame.addCanvas(group.getAllCanvases(),
					ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);

		}
		else if (obj instanceof VisualMember) {
			selectCanvas(loc.x);

			VisualMember member = (VisualMember) obj;
			FRWindow w = (FRWindow) (Object) appFrame;
			w.addAsCanvases(new VisualMember[] { member }, null);

		}
		else if (obj instanceof File) {
			// Files fall back to their name without extension when no name was supplied.
			File file = (File) obj;
			if (name == null) {
				name = MiscIO.getFileNameWithoutSuffix(file);
			}

			FRWindow w = (FRWindow) (Object) appFrame;

			// Animation files set the selected time to the snapped drop time before the frame adds
			// them.
			if (!file.isDirectory() && Tech4Learning.getFRVBDFileFilter().accept(
					file)) {

				double time = getTimeForX(loc.x);
				// Unlimited tolerance snaps to the nearest unselected cell edge or tick mark,
				// wherever it is.
				time = snapToTime(time, Integer.MAX_VALUE);
				comp.setSelectedTime(time);

				w.addFRFile(file);

			}
			else if (!file.isDirectory()
					&& AudioUtilities.getFilenameFilter().accept(file)) {
				double time = getTimeForX(loc.x);
				time = snapToTime(time, Integer.MAX_VALUE);
				comp.setSelectedTime(time);

				// Audio goes to the track under the drop point at the snapped time.
				int audioTrackIndex = getAudioTrackIndexForY(loc.y);

				w.addAudioFile(file, name,
						audioTrackIndex, true);

			}
			else {
				// Other files and folders are added after selecting the cell near the drop x.
				selectCanvas(loc.x);
				w.addFileOrFolder(file);
			}
		}
		else if (obj instanceof List<?>) {
			// Lists are handled as files when any File is present; otherwise a single ExtendedURL
			// is downloaded, and other lists are ignored.
			List<?> list = (List<?>) obj;

			File[] files = extractFiles(list);
			if (files.length > 0) {
				for (int a = 0; a < files.length; a++) {
					String myName = name;
					// The supplied name is used only for a single file; with several files each
					// keeps its own name.
					if (myName == null || files.length > 1) {
						myName = MiscIO.getFileNameWithoutSuffix(files[a]);
					}
					drop(files[a], loc, myName);

					// we should somehow wait for completion. This sleep is definitely dubious
					try {
						// Drops files one at a time, pausing and then waiting for the frame's
						// actions to finish before the next one.
						Thread.sleep(100);
					}
					catch (Exception e) {
					}
					appFrame.getActionManager().waitForActionsToFinish();
				}
				return;
			}

			// Only a list holding exactly one URL starts a download.
			ExtendedURL[] urls = extractExtendedURLs(list);
			if (urls.length == 1) {
				if (name == null) {
					name = urls[0].getName();
				}

				// Downloading runs off the event dispatch thread, and the file is dropped when the
				// download finishes.
				Thread downloadThread = new DownloadThread(urls[0], loc, name);
				downloadThread.start();
				return;
			}

		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Selects the visual node at the given x coordinate, or the node before it when x is nearer its left edge.
	 * Falls back to the last canvas when nothing is at x.
	 */
	private void selectCanvas(int x) {
		// Probes the middle of the visual track at x.
		int y = (isHeaderVisible() ? getHeaderHeight() : 0)
				+ getVisualTrackHeight() / 2;

		DocumentNode n = getDocumentNode(new Point(x, y));

		if (n == null) {
			n = comp.getVisualTreeAnimation().getVisualCanvasGroup()
					.getLastCanvas();
		}

		if (n == null) {
			return;
		}

		// Nearest edge decides: nearer the left edge selects the cell just before (probed 2 pixels
		// left of it), and nearer the right edge selects this cell. If nothing lies before it, the
		// selection is left unchanged.
		Rectangle r = getBounds(n, false);
		int d1 = Math.abs(r.x - x);
		int d2 = Math.abs(r.x + r.width - x);

		if (d1 < d2) {
			DocumentNode previous = getDocumentNode(new Point(r.x - 2, y));

			if (previous == null) {
				return;
			}

			comp.getSelectionModel().setSelection(
					new DocumentNode[] { previous });
		}
		else {
			comp.getSelectionModel().setSelection(new DocumentNode[] { n });
		}
	}

	/**
	 * x of an external drag over the component, drawn as a vertical line by paint; null when no
	 * external drag is over it.
	 */
	protected Integer dragLoc = null;

	/**
	 * Handles external drag and drop: it tracks the drag x for the marker line and sends dropped
	 * data to drop by flavor.
	 */
	protected DropTargetListener dropTargetListener = new DropTargetListener() {
		// Entering is treated like moving so the marker appears at once.
		public void dragEnter(DropTargetDragEvent e) {
			dragOver(e);
		}

		public void dragExit(DropTargetEvent e) {
			removeDragLoc();
		}

		// Repaints the 8-pixel strip around the old marker before clearing it.
		private void removeDragLoc() {
			if (dragLoc != null) {
				comp.repaint(dragLoc.intValue() - 4, 0, 8, comp.getHeight());
			}
			dragLoc = null;
		}

		// Repaints the strips around the old and new marker positions and always offers a copy.
		public void dragOver(DropTargetDragEvent e) {
			if (dragLoc != null) {
				comp.repaint(dragLoc.intValue() - 4, 0, 8, comp.getHeight());
			}
			dragLoc = new Integer(e.getLocation().x);
			comp.repaint(dragLoc.intValue() - 4, 0, 8, comp.getHeight());

			e.acceptDrag(DnDConstants.ACTION_COPY);
		}

		// Accepts the drop as a copy and checks each offered flavor in turn; every recognized
		// flavor is passed to drop, so a transferable offering several recognized flavors is
		// handled once for each.
		public void drop(DropTargetDropEvent e) {
			removeDragLoc();

			Transferable transferable = e.getTransferable();

			// Java object flavors are read as serialized objects, file lists may carry a library
			// name, and URL lists are passed on without a name.
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			try {
				e.acceptDrop(DnDConstants.ACTION_COPY);
				for (int a = 0; a < flavors.length; a++) {
					if (flavors[a].getMimeType().startsWith(
							JavaObjectTransferable.JVM_TRANSFER_NAME)) {
						InputStream in = (InputStream) transferable
								.getTransferData(flavors[a]);
						Object obj = JavaObjectTransferable
								.retrieveObject(in);
						VisualTreeAnimationComponentUI.this.drop(obj, e.getLocation(), null);
					}
					else if (flavors[a]
							.equals(DataFlavor.javaFileListFlavor)) {
						List<?> list = (List<?>) transferable
								.getTransferData(flavors[a]);
						// A single library file supplies its localized name for the import.
						String name = null;
						if (list.size() == 1
								&& list.get(0) instanceof LibraryFile) {
							LibraryFile lf = (LibraryFile) list.get(0);
							name = lf.getLocalizedName();
						}

						VisualTreeAnimationComponentUI.this.drop(list, e.getLocation(), name);

					}
					else if (flavors[a]
							.equals(URLTransferable.javaURLListFlavor)) {
						List<?> list = (List<?>) transferable
								.getTransferData(flavors[a]);

						VisualTreeAnimationComponentUI.this.drop(list, e.getLocation(), null);

					}
					System.out.println("flavors[" + a + "] = "
							+ flavors[a].getMimeType());
					try {
						Object obj = transferable
								.getTransferData(flavors[a]);
						System.out.println("\t" + obj.getClass().getName()
								+ " " + obj);
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
				// Reports success once all flavors have been checked.
				e.dropComplete(true);
			}
			catch (Exception ex) {
				// Any exception while reading data reports failure and rejects the drop.
				ex.printStackTrace();
				e.dropComplete(false);
				e.rejectDrop();
			}
		}

		public void dropActionChanged(DropTargetDragEvent e) {
		}
	};

	/**
	 * Registers focus, mouse, list, selection, selected-time and key listeners on the component,
	 * binds the editing shortcuts, and creates a DropTarget that attaches dropTargetListener to
	 * it.
	 */
	public void installUI(JComponent jc) {
		if (jc != comp) {
			throw new IllegalArgumentException();
		}

		super.installUI(comp);
		comp.addFocusListener(focusListener);

		comp.addMouseListener(mouseListener);
		comp.addMouseMotionListener(mouseListener);

		// Visual track changes revalidate the layout and rebuild the buttons.
		comp.getVisualTrack().addListDataListener(visualTrackListener);

		comp.getSelectionModel().addPropertyChangeListener(
				selectionModelListener);
		// Clears any stale anchor against the current selection.
		updateSelection();

		comp.addPropertyChangeListener("treeAnimation.selectedTime",
				timeListener);

		comp.addKeyListener(keyListener);

		installMenuShortcuts();

		// The DropTarget constructor registers itself with the component, so no reference is kept.
		new DropTarget(comp, dropTargetListener);
	}

	/**
	 * Shift-click anchor: the node ID it belongs to and the pixel center of that node's cell when
	 * the anchor was set.
	 */
	static class SelectionCenter {
		long nodeID;
		int x;
		int y;

		SelectionCenter(long nodeID, int x, int y) {
			this.nodeID = nodeID;
			this.x = x;
			this.y = y;
		}
	}

	/** Releases selection center when no longer appropriate. */
	private void updateSelection() {
		// Keeps the anchor only while a node with its ID is still selected.
		DocumentNode[] selection = comp.getSelectionModel().getSelection();

		if (selectionCenter != null) {
			for (DocumentNode n : selection) {
				if (selectionCenter.nodeID == n.getID()) {
					return;
				}
			}
		}

		selectionCenter = null;
	}

	/**
	 * Binds select all, copy, cut and paste to the first character of their localized shortcut
	 * strings combined with the platform menu modifier, and Delete and Backspace without modifiers
	 * to delete.
	 */
	protected void installMenuShortcuts() {
		int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

		// Only the first character of the localized string is used as the key.
		comp.getInputMap().put(KeyStroke.getKeyStroke(Strings.Get("Frames.selectAllShortcut").charAt(0), shortcut),
				"selectAll");

		comp.getActionMap().put("selectAll", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				selectAll();
			}
		});

		// Both Delete and Backspace map to the same action.
		comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
				"delete");

		comp.getActionMap().put("delete", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				delete();
			}
		});

		comp.getInputMap().put(KeyStroke.getKeyStroke(Strings.Get("Frames.copyShortcut").charAt(0), shortcut), "copy");

		comp.getActionMap().put("copy", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				copy();
			}
		});

		comp.getInputMap().put(KeyStroke.getKeyStroke(Strings.Get("Frames.cutShortcut").charAt(0), shortcut), "cut");

		comp.getActionMap().put("cut", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				cut();
			}
		});

		comp.getInputMap().put(KeyStroke.getKeyStroke(Strings.Get("Frames.pasteShortcut").charAt(0), shortcut), "paste");

		comp.getActionMap().put("paste", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				paste();
			}
		});
	}

	/**
	 * Returns the enclosing ApplicationFrame, or null when the component is elsewhere or not
	 * shown.
	 */
	protected ApplicationFrame getApplicationFrame() {
		Window w = SwingUtilities.getWindowAncestor(comp);

		if (w instanceof ApplicationFrame) {
			return (ApplicationFrame) w;
		}
		else {
			return null;
		}
	}

	/**
	 * Passes deletion to the frame, whose cast assumes it is also an FRWindow.
	 */
	public void delete() {
		FRWindow window = (FRWindow) (Object) getApplicationFrame();
		window.delete(true, true);
	}

	/**
	 * Copy runs before delete, so the clipboard holds the nodes before they are removed.
	 */
	public void cut() {
		copy();
		delete();
	}

	public void copy() {
		FRWindow window = (FRWindow) (Object) getApplicationFrame();
		window.copy();
	}

	public void paste() {
		FRWindow window = (FRWindow) (Object) getApplicationFrame();
		window.paste();
	}

	/**
	 * Wraps a plan's stub iterator and replaces each expanded node with stubs for its direct
	 * children, one level deep. hasNext fills a queue from the next underlying stub, and next
	 * takes from that queue.
	 */
	private class ExpandedIterator implements Iterator<Plan.VisualStubNode> {
		Iterator<Plan.VisualStubNode> iter;

		List<Plan.VisualStubNode> queue;

		ExpandedIterator(Iterator<Plan.VisualStubNode> iter) {
			this.iter = iter;
		}

		/**
		 * Refills the queue when empty: children for an expanded node, otherwise the stub itself.
		 * An expanded node with no children leaves the queue empty, and the recursive call moves
		 * on to the next stub.
		 */
		synchronized public boolean hasNext() {
			if (queue == null || queue.isEmpty()) {
				if (iter.hasNext()) {
					Plan.VisualStubNode stubNode = iter.next();
					DocumentNode node = comp.getVisualTreeAnimation()
							.getDocument().getObjectByID(stubNode
									.getID());

					// Expansion is read from the component, so the preview shows the same
					// expansion as the live track.
					if (comp.isExpanded(node)) {
						DocumentNode[] children = node.getChildArray();
						queue = new Vector<Plan.VisualStubNode>();

						for (DocumentNode n : children) {
							queue.add(new Plan.VisualStubNode(n));
						}

						return hasNext();
					}
					else {
						queue = new Vector<Plan.VisualStubNode>();
						queue.add(stubNode);

						return hasNext();
					}
				}
				else {
					// Reached only when the underlying iterator is exhausted.
					return iter.hasNext();
				}
			}
			else {
				return true;
			}
		}

		/**
		 * Falls back to the underlying iterator when next is called without a filled queue.
		 */
		synchronized public Plan.VisualStubNode next() {
			if (queue == null || queue.isEmpty()) {
				return iter.next();
			}
			else {
				return queue.remove(0);
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns the order the visual track should be shown in: during a plan other than
	 * AddNodesPlan, the plan's predicted order with expanded groups opened; otherwise the live
	 * list. Painting, hit testing, snapping and buttons therefore follow the preview.
	 */
	protected Iterator<DocumentNode> getVisualTrackIterator() {
		Plan plan = getPlan();
		// Plans that add nodes use the live list.
		if (plan != null && ! (plan instanceof AddNodesPlan)) {
			Iterator<Plan.VisualStubNode> planIterator = plan
					.getVisualTrackIterator(comp.getVisualTreeAnimation()
							.getDocument());
			Iterator<Plan.VisualStubNode> expandedIterator = new ExpandedIterator(
					planIterator);

			return new VisualTrackIterator(
					expandedIterator);
		}

		// Live mode walks the component's visual track list directly.
		return new VisualTrackIterator(comp.getVisualTrack());
	}

	/**
	 * Extends the selection to every node of each track that already has a selected node and keeps
	 * the lead; with nothing selected the result is empty. For example, one selected entry on
	 * audio track 2 selects all entries of track 2.
	 */
	public void selectAll() {
		DocumentNode[] selection = comp.getSelectionModel().getSelection();
		ListModel[] audioTracks = comp.getAudioTracks();

		// The visual track counts as selected when any of its nodes, in display order, is
		// selected.
		boolean isVisualTrackSelected = contains(getVisualTrackIterator(),
				selection);
		boolean[] isAudioTrackSelected = new boolean[audioTracks.length];
		for (int a = 0; a < audioTracks.length; a++) {
			isAudioTrackSelected[a] = contains(audioTracks[a], selection);
		}

		// A set removes duplicates between tracks.
		Set<DocumentNode> newSelection = new HashSet<DocumentNode>();
		if (isVisualTrackSelected) {
			add(getVisualTrackIterator(), newSelection);
		}

		for (int a = 0; a < isAudioTrackSelected.length; a++) {
			if (isAudioTrackSelected[a]) {
				add(audioTracks[a], newSelection);
			}
		}

		// The previous lead is passed along with the new array.
		DocumentNode oldLeadSelection = comp.getSelectionModel()
				.getLeadSelection();

		DocumentNode[] array = newSelection
				.toArray(new DocumentNode[newSelection.size()]);
		comp.getSelectionModel().setSelection(oldLeadSelection, array);
	}

	private void add(ListModel m, Set<DocumentNode> n) {
		for (int a = 0; a < m.getSize(); a++) {
			n.add((DocumentNode) m.getElementAt(a));
		}
	}

	private void add(Iterator<DocumentNode> iter, Set<DocumentNode> n) {
		while (iter.hasNext()) {
			n.add(iter.next());
		}
	}

	/**
	 * Identity test: true if any list element is one of the nodes.
	 */
	private boolean contains(ListModel m, DocumentNode[] nodes) {
		for (int b = 0; b < m.getSize(); b++) {
			Object e = m.getElementAt(b);
			for (int a = 0; a < nodes.length; a++) {
				if (e == nodes[a]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Identity test over an iterator; it stops at the first match.
	 */
	private boolean contains(Iterator<DocumentNode> m, DocumentNode[] nodes) {
		while (m.hasNext()) {
			DocumentNode e = m.next();
			for (int a = 0; a < nodes.length; a++) {
				if (e == nodes[a]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Formats seconds as [h:][m:]s.hh with hundredths truncated; for example 3725.5 gives
	 * "1:02:05.50" and 7.25 gives "7.25".
	 */
	public static String formatTime(double time) {
		// Fractional seconds only.
		double ms = time % 1;
		// Whole seconds within the minute; the +0.5 rounds away floating error in the subtraction.
		int s = ((int) (time - ms + .5)) % 60;
		// Total whole minutes, split into hours below when 60 or more.
		int min = ((int) (time - s - ms + .5)) / 60;
		int hr = 0;

		if (min >= 60) {
			hr = min / 60;
			min -= hr * 60;
		}

		StringBuffer sb = new StringBuffer();

		if (hr > 0) {
			sb.append(Integer.toString(hr));
			sb.append(':');
		}

		if (min > 0 || hr > 0) {
			if (min < 10 && hr > 0) {
				sb.append('0');
				sb.append(Integer.toString(min));
			}
			else {
				sb.append(Integer.toString(min));
			}
			sb.append(':');
		}

		// Seconds get a leading zero only when minutes or hours precede them.
		if (s < 10 && sb.length() > 0) {
			sb.append('0');
			sb.append(Integer.toString(s));
		}
		else {
			sb.append(Integer.toString(s));
		}
		sb.append('.');

		// Hundredths are truncated, not rounded, and padded to two digits.
		int msi = (int) (ms * 100);
		if (msi < 10) {
			sb.append('0');
			sb.append(Integer.toString(msi));
		}
		else {
			sb.append(Integer.toString(msi));
		}

		return sb.toString();
	}

	/**
	 * Keyboard form: centers the menu on the lead selection's cell; does nothing without a lead or
	 * its bounds.
	 */
	protected void showContextualMenu() {
		DocumentNode node = comp.getSelectionModel().getLeadSelection();
		if (node == null) {
			return;
		}
		Rectangle r = getBounds(node, false);
		if (r == null) {
			return;
		}
		showContextualMenu(new Point(r.x + r.width / 2, r.y + r.height / 2));
	}

	/**
	 * Empty here; subclasses override it to show a menu at p.
	 */
	protected void showContextualMenu(Point p) {

	}

	/**
	 * Default color of the columns painted behind groups and scene members; subclasses can
	 * override getSceneBackground, and null turns the columns off.
	 */
	private static Color sceneBackground = new Color(182, 199, 221);

	protected Color getSceneBackground() {
		return sceneBackground;
	}

	/**
	 * Client property key linking each expand or collapse button to its group.
	 */
	private static final String KEY_NODE = "t4lNode";

	/**
	 * Pool of buttons reused by index on each rebuild; unused ones are taken off the component but
	 * kept in the pool.
	 */
	protected transient List<AbstractButton> buttons;

	/**
	 * Places expand and collapse buttons from the current cell bounds. Each expanded group gets
	 * collapse buttons at the left of its first child and the right of its last child, and each
	 * collapsed non-empty top-level group gets an expand button at its right. Buttons are hidden
	 * during an active node drag.
	 */
	protected void updateExpandAndCollapseButtons() {
		if (buttons == null) {
			buttons = new ArrayList<AbstractButton>();
		}

		buttonsDirty = false;
		int buttonCtr = 0;

		// No buttons during an active node drag; the loop at the end removes them all.
		boolean showButtons = nodeDragInfo == null || !nodeDragInfo.isActive();

		if (showButtons) {
			// Buttons sit 3 pixels outside the cell edges.
			int k = 3;

			VisualTreeAnimation anim = comp
					.getVisualTreeAnimation();

			Set<VisualCanvasGroup> expandedGroups = new HashSet<VisualCanvasGroup>();

			Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
			while (visualTrack.hasNext()) {
				DocumentNode n = visualTrack.next();
				if (n instanceof VisualCanvas) {
					// A canvas whose grandparent is not the animation belongs to an expanded
					// nested group; the set makes each group get one pair.
					if (n.getParent().getParent() != anim) {
						VisualCanvasGroup expandedGroup = (VisualCanvasGroup) n
								.getParent();
						// add returns false for a group already handled, so later children of the
						// group are skipped.
						if (expandedGroups.add(expandedGroup)) {
							AbstractButton b1 = getButton(buttons, buttonCtr++, true,
									expandedGroup);
							AbstractButton b2 = getButton(buttons, buttonCtr++, true,
									expandedGroup);
							Rectangle r = getBounds(expandedGroup
									.getChildAt(0), false);
							if (r == null) {
								throw new NullPointerException();
							}

							// Vertically centered on the first child's cell and shifted 3 pixels
							// left of it.
							Rectangle leftBounds = new Rectangle(r.x - k,
									r.y + r.height / 2
											- b1.getHeight() / 2, b1
											.getWidth(),
									b1.getHeight());
							if (!b1.getBounds().equals(leftBounds)) {
								b1.setBounds(leftBounds);
							}

							// The right button aligns with the group's last child, which must have
							// painted bounds.
							DocumentNode lastChild = expandedGroup.getChildAt(expandedGroup.getChildCount() - 1);

							r = getBounds(lastChild, false);
							if (r == null) {
								System.err.println("the last child of "
										+ expandedGroup.getName() + " ("
										+ expandedGroup.getID()
										+ ") is " + lastChild.getName()
										+ " (" + lastChild.getID()
										+ ")");
								throw new NullPointerException();
							}

							// Right-aligned to the last child's cell plus 3 pixels.
							Rectangle rightBounds = new Rectangle(r.x + k
									+ r.width - b2.getWidth(),
									r.y + r.height / 2
											- b2.getHeight() / 2, b2
											.getWidth(),
									b2.getHeight());

							if (!b2.getBounds().equals(rightBounds)) {
								b2.setBounds(rightBounds);
							}
						}
					}
				}
				else if (n instanceof VisualCanvasGroup
						&& n.getParent().getParent() == anim
						&& n.getChildCount() > 0) {
					// Only top-level groups with children get an expand button.
					VisualCanvasGroup collapsedGroup = (VisualCanvasGroup) n;

					AbstractButton expandButton = getButton(buttons, buttonCtr++, false,
							collapsedGroup);
					Rectangle r = getBounds(collapsedGroup, false);
					if (r == null) {
						throw new NullPointerException();
					}

					// Right-aligned to the group's cell plus 3 pixels and vertically centered.
					Rectangle rightBounds = new Rectangle(r.x + k
							+ r.width
							- expandButton.getWidth(), r.y + r.height / 2
							- expandButton
									.getHeight() / 2, expandButton
							.getWidth(), expandButton.getHeight());

					if (!expandButton.getBounds().equals(rightBounds)) {
						expandButton.setBounds(rightBounds);
					}
				}
			}
		}

		// Takes unused pooled buttons off the component without discarding them.
		for (; buttonCtr < buttons.size(); buttonCtr++) {
			AbstractButton button = buttons.get(buttonCtr);
			if (button.getParent() == comp) {
				comp.remove(button);
			}
		}
	}

	/**
	 * Toggles the group's expansion and moves the selection with it: expanding a selected group
	 * selects its children instead, and collapsing while its children are selected selects the
	 * group instead.
	 */
	private ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			AbstractButton button = (AbstractButton) e.getSource();
			DocumentNode node = (DocumentNode) button
					.getClientProperty(KEY_NODE);

			// Reads and inverts the expansion state stored on the component.
			boolean expanded = comp.isExpanded(node);
			expanded = !expanded;
			comp.setExpanded(node, expanded);

			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			SelectionModel sm = docEditor.getSelectionModel();

			// Selection changes go through the document editor's selection model.
			if (expanded && sm.contains(node)) {
				sm.addObjects(node.getChildArray());
				sm.removeObject(node);
			}
			else if (!expanded && sm.contains(node.getChildArray())) {
				sm.addObject(node);
				sm.removeObjects(node.getChildArray());
			}
		}
	};

	/**
	 * 9-pixel minus and plus icons for collapse and expand.
	 */
	private static final Icon COLLAPSE_ICON = new MinusIcon(9, 9);

	private static final Icon EXPAND_ICON = new PlusIcon(9, 9);

	/**
	 * Reuses the pooled button at index or creates one, points it at the node, sets its icon and
	 * adds it to the component; the caller then sets its final bounds.
	 */
	private AbstractButton getButton(List<AbstractButton> list, int index, boolean collapse, DocumentNode node) {
		AbstractButton button;
		if (index < list.size()) {
			button = list.get(index);
		}
		else {
			button = new JButton();
			list.add(button);
			button.addActionListener(buttonListener);
			button.setUI(new SquareButtonUI());
		}

		button.putClientProperty(KEY_NODE, node);

		if (collapse) {
			button.setIcon(COLLAPSE_ICON);
		}
		else {
			button.setIcon(EXPAND_ICON);
		}

		// When the size differs from the preferred size, the button is parked at (-100, -100)
		// until the caller sets real bounds.
		Dimension d = button.getPreferredSize();

		if (!button.getSize().equals(d)) {
			button.setBounds( -100, -100, d.width, d.height);
		}

		// Re-adding a button that is already a child of the component is allowed by Swing.
		comp.add(button);
		return button;
	}

	/**
	 * Called at the start of every paint with the drag edge and visual nodes of an active node
	 * drag (null otherwise) and the current plan; subclasses compute the visual cell bounds that
	 * the rest of paint and hit testing read.
	 */
	protected abstract void updateTimeFunctionAndVisualCellBounds(Edge edge,
			List<DocumentNode> visualNodes, Plan plan);

	/**
	 * Returns the previewed plan, or null.
	 */
	public Plan getPlan() {
		return installedPlan;
	}

	/**
	 * Releases any held locks and clears the preview; calling it again only repaints.
	 */
	public void removePlan() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (acquiredCollaborationLocks != null) {
			acquiredCollaborationLocks.releaseLocks(docEditor);
			acquiredCollaborationLocks = null;
		}

		installedPlan = null;
		comp.repaint();
	}

	/**
	 * Releases any held locks and shows p without acquiring locks.
	 */
	public void displayPlan(Plan p) { // skips collaboration phase
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (acquiredCollaborationLocks != null) {
			acquiredCollaborationLocks.releaseLocks(docEditor);
			acquiredCollaborationLocks = null;
		}

		installedPlan = p;
		comp.repaint();
	}

	/**
	 * Acquires locks for p, combined with any already held, and returns whether locks are now
	 * held.
	 */
	public boolean acquireLocks(Plan p) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (acquiredCollaborationLocks != null) {
			acquiredCollaborationLocks = p.acquireCombinedLocks(docEditor,
					acquiredCollaborationLocks);
		}
		else {
			acquiredCollaborationLocks = p.acquireLocks(docEditor);
		}

		return acquiredCollaborationLocks != null;
	}

	/**
	 * Installs p as the preview and makes sure its locks are held, combined with earlier ones.
	 * Failing to lock removes the plan and throws CollaborationException; a null p just removes
	 * the current plan.
	 */
	public void setPlan(Plan p) throws CollaborationException {
		if (p == null) {
			removePlan();
			return;
		}

		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try {
			// Locks taken during the synthetic press drag are merged instead of taken again.
			if (acquiredCollaborationLocks != null) {
				acquiredCollaborationLocks = p.acquireCombinedLocks(docEditor,
						acquiredCollaborationLocks);
				installedPlan = p;
			}
			else {
				installedPlan = p;
				acquiredCollaborationLocks = installedPlan
						.acquireLocks(docEditor);
			}

			// A null lock result counts as a failure.
			if (acquiredCollaborationLocks == null) {
				throw new CollaborationException(Strings
						.Get("ActionHandler.AcquireLocksFailed"));
			}
		}
		catch (CollaborationException e) {
			removePlan();
			throw e;
		}

		comp.repaint();
	}

	/**
	 * Drawn over the drag image when the installed plan has validation problems.
	 */
	private static final Icon NO_ICON = new NoIcon(20, 20, 3);

	/**
	 * Paints in this order: subclass layout, backgrounds and scene columns, header, visual track,
	 * audio tracks, focus border, drop line and drag image, external drag marker, thumb, rubber
	 * band; finally it rebuilds the buttons if they are marked dirty.
	 */
	public void paint(Graphics g0, JComponent jc) {
		if (comp != jc) {
			throw new IllegalArgumentException();
		}

		ListModel[] audioTracks = comp.getAudioTracks();

		Plan plan = getPlan();

		// Only an active node drag affects layout and the drop line.
		NodeDragInfo nodeDrag = (nodeDragInfo != null && nodeDragInfo.isActive() ? nodeDragInfo
				: null);

		// Layout has to run first because everything below reads cell bounds.
		updateTimeFunctionAndVisualCellBounds((nodeDrag == null ? null
				: nodeDrag.visualDragEdge),
				(nodeDrag == null ? null
						: nodeDrag.visualNodes), plan);

		// The component is painted with Java2D, so a Graphics2D is required.
		final Graphics2D g = (Graphics2D) g0;
		// Background and scene columns are drawn only for opaque components.
		if (comp.isOpaque()) {
			Color bkgnd = comp.getBackground();
			g.setColor(bkgnd);
			g.fillRect(0, 0, comp.getWidth(), comp.getHeight());

			bkgnd = getSceneBackground();
			if (bkgnd != null) {
				g.setColor(bkgnd);

				double time = 0;
				// Scene columns cover the visual track and all but the last audio row, plus the
				// header; with a header and three audio tracks that is 29 + 58 + 10 = 97 pixels.
				int h = getVisualTrackHeight() + getAudioTrackHeight()
						* (audioTracks.length - 1);

				if (isHeaderVisible()) {
					h += getHeaderHeight();
				}

				// Walks the visual track in preview order and adds up durations, using the plan's
				// durations when a plan is installed, to place columns behind groups and behind
				// canvases inside a scene.
				Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
				Document doc = comp.getVisualTreeAnimation() == null ? null
						: comp.getVisualTreeAnimation()
								.getDocument();

				while (visualTrack.hasNext()) {
					DocumentNode n = visualTrack.next();

					// Dragged nodes are skipped and add no time.
					if (!isDragging(n)) {
						if (n instanceof VisualCanvasGroup) {
							VisualCanvasGroup vcg = (VisualCanvasGroup) n;
							// The duration comes from the plan while one is installed, so columns
							// follow a resize preview.
							double duration = (plan == null ? vcg.getDuration()
									: plan.getDuration(vcg));

							int startX = getXForTime(time);
							int endX = getXForTime(time + duration);

							g.fillRect(startX, 0, endX - startX, h);
							time += duration;
						}
						else if (n instanceof VisualCanvas) {
							VisualCanvas canvas = (VisualCanvas) n;
							double duration = (plan == null ? canvas
									.getDuration() : plan.getDuration(canvas));

							// A canvas is inside a scene when its grandparent is not the
							// animation; top-level canvases advance time without a column.
							boolean isInsideScene = !(canvas.getParent()
									.getParent() instanceof VisualTreeAnimation);

							// During a reorder preview, the canvas's start time and whether it
							// sits at the root come from the plan.
							if (plan instanceof ReorderVisualElementsPlan) {
								time = plan.getStartTime(doc,
										new Plan.VisualStubNode(canvas));
								ReorderVisualElementsPlan reorderPlan = (ReorderVisualElementsPlan) plan;
								isInsideScene = !reorderPlan
										.isCanvasAtVisualRoot(canvas);
							}

							if (isInsideScene) {
								int startX = getXForTime(time);
								int endX = getXForTime(time + duration);
								g.fillRect(startX, 0, endX - startX, h);
							}
							time += duration;
						}
						else {
							throw new RuntimeException();
						}
					} //  end if (!isDragging(n))
				} // end  (while visualTrack.hasNext())
				// When a reorder would insert into a scene, the column is widened at the drop edge
				// by the duration of the displaced nodes: backward for a left edge and forward for
				// a right edge.
				if (nodeDrag != null
						&& plan instanceof ReorderVisualElementsPlan
						&& !(((ReorderVisualElementsPlan) plan)
								.getInsertionPoint(doc).parent
								.getParent() instanceof VisualTreeAnimation)) {

					double t1 = nodeDrag.visualDragEdge.time;
					double t2 = t1;

					ReorderVisualElementsPlan reorderPlan = (ReorderVisualElementsPlan) plan;

					if (nodeDrag.visualDragEdge.isLeft()) {
						t1 -= reorderPlan
								.getDurationOfDisplacedVisualNodes(doc);
					}
					else {
						t2 += reorderPlan
								.getDurationOfDisplacedVisualNodes(doc);
					}

					int x1 = getXForTime(t1);
					int x2 = getXForTime(t2);

					// Gaps of 1 pixel or less are not drawn.
					if (x2 - x1 > 1) {
						g.fillRect(x1, 0, x2 - x1, h);
					}
				}
			}
		}

		// Header background is painted under the tracks; the thumb goes on top later.
		if (isHeaderVisible()) {
			paintHeaderBackground(g);
		}

		// Subclass paints visual cells; audio cells follow.
		paintVisualTrack(g);
		paintAudioTracks(g);

		if (comp.hasFocus()) {
			paintFocus(g);
		}

		// The drop line marks the edge where a visual drag would land.
		if (nodeDrag != null && nodeDrag.visualDragEdge != null) {
			int x = getXForTime(nodeDrag.visualDragEdge.time);

			g.setColor(Color.black);
			g.setStroke(new BasicStroke(2));
			g.drawLine(x, 0, x, comp.getHeight());
			g.setStroke(new BasicStroke(1));

			// The drag image is drawn at the pointer's screen position converted to component
			// coordinates.
			if (nodeDrag.dragImage != null && plan != null) {
				Point mouseLoc = new Point(MouseTracker.getX(),
						MouseTracker.getY());
				SwingUtilities.convertPointFromScreen(mouseLoc, comp);
				g.drawImage(
						nodeDrag.dragImage.image,
						mouseLoc.x
								- nodeDrag.dragImage.hotspot.x,
						mouseLoc.y
								- nodeDrag.dragImage.hotspot.y, null);

				Document doc = comp.getVisualTreeAnimation().getDocument();
				// An invalid plan shows NO_ICON centered on the drag image.
				if (installedPlan != null
						&& installedPlan.getValidationExceptions(doc).size() > 0) {
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setRenderingHint(
							RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);

					float centerX = mouseLoc.x
							- nodeDrag.dragImage.hotspot.x
							+ nodeDrag.dragImage.image
									.getWidth() / 2;
					float centerY = mouseLoc.y
							- nodeDrag.dragImage.hotspot.y
							+ nodeDrag.dragImage.image
									.getHeight() / 2;

					NO_ICON.paintIcon(jc, g2, (int)
							(centerX - NO_ICON.getIconWidth() / 2),
							(int) (centerY - NO_ICON.getIconHeight() / 2));
					g2.dispose();
				}
			}
		}

		// Marker for an external drag over the component.
		if (dragLoc != null) {
			int x = dragLoc.intValue();

			g.setColor(Color.black);
			g.setStroke(new BasicStroke(2));
			g.drawLine(x, 0, x, comp.getHeight());
			g.setStroke(new BasicStroke(1));
		}

		if (isHeaderVisible()) {
			paintHeaderForeground(g);
		}

		// Translucent black fill of the rubber-band rectangle.
		if (draggedRectangle != null) {
			g.setColor(new Color(0, 0, 0, 128));
			g.fillRect(draggedRectangle.x,
					draggedRectangle.y,
					draggedRectangle.width,
					draggedRectangle.height);
		}

		// Buttons are rebuilt last because they need the cell bounds set during this paint.
		if (buttonsDirty) {
			updateExpandAndCollapseButtons();
		}
	}

	/**
	 * Set when layout may have changed; the next paint rebuilds the expand and collapse buttons.
	 */
	protected boolean buttonsDirty = true;

	/**
	 * One reusable field for renaming audio entries in place.
	 */
	protected JTextField textField = new JTextField();

	/**
	 * Entry being renamed, or null when no rename is in progress.
	 */
	protected transient AudioEntry editNameAudioEntry = null;

	/**
	 * Covers the entry's cell with the text field, selects all of the current name and focuses the
	 * field; the entry must have been painted.
	 */
	protected void beginEditingName(AudioEntry e) {
		Rectangle r = getBounds(e, false);

		editNameAudioEntry = e;
		textField.setBounds(r);
		comp.add(textField);

		textField.setText(e.getName());

		textField.setVisible(true);
		textField.requestFocus();
		textField.selectAll();
	}

	/**
	 * Ends renaming: blank or unchanged text is not committed, text is cut to 128 characters, and
	 * a commit runs a SetNameAction. The field is always hidden and the entry cleared, so the
	 * focus-lost call that follows Enter finds nothing to do.
	 */
	protected void finishEditingName(boolean commit) {
		final int MAX = 128;
		try {
			// The guard turns repeat calls from key and focus listeners into no-ops.
			if (!textField.isVisible() || editNameAudioEntry == null) {
				return;
			}

			String s = textField.getText();

			// Blank names are never committed.
			if (s.length() == 0) {
				commit = false; // no blank names allowed
			}

			// Names are cut to 128 characters.
			if (s.length() > MAX) {
				s = s.substring(0, MAX);
			}

			// Compares after cutting, so unchanged text creates no action.
			if (editNameAudioEntry.getName().equals(s)) {
				commit = false; // don't commit a change if there is no change
			}

			if (commit) {
				try {
					DocumentEditor docEditor = docManager
							.getSelectedDocumentEditor();
					// The rename is performed as an undoable action through the action manager.
					Action action = new SetNameAction(docEditor
							.getActionManager().newActionContext(),
							new DocumentNode[] { editNameAudioEntry }, s);
					docEditor.getActionManager().perform(action);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// On cancel the field shows the stored name again.
				textField.setText(editNameAudioEntry.getName());
			}
		}
		finally {
			// Always hides the field and forgets the entry, even after a failed commit.
			textField.setVisible(false);
			editNameAudioEntry = null;
		}
	}

	/**
	 * Class-wide caches: a pair of sample frames per thumbnail size, and a temporary file per
	 * transition, option and size holding a rendered thumbnail.
	 */
	protected static Map<Dimension, BufferedImage[]> transitionFrames = new Hashtable<Dimension, BufferedImage[]>();

	/**
	 * Key is transition, option, width and height joined by spaces.
	 */
	protected static Map<String, File> transitionCachedImageTable = new Hashtable<String, File>();

	/**
	 * Fills bi with a sample of the canvas's transition half-way through. The first request for a
	 * size paints two sample frames (a red-to-yellow gradient with localized text A and a
	 * green-to-blue one with text B); each rendered result is written to a temporary file and
	 * later reloaded from it.
	 */
	protected void loadTransitionThumbnail(TransitionCanvas tc,
			BufferedImage bi) {
		Dimension size = new Dimension(bi.getWidth(), bi.getHeight());
		BufferedImage[] imgs = transitionFrames.get(size);
		// Sample frames are made once per size and kept for every later thumbnail.
		if (imgs == null) {
			imgs = new BufferedImage[2];
			transitionFrames.put(size, imgs);

			imgs[0] = ImageUtilities.checkoutImage(size.width,
					size.height, BufferedImage.TYPE_INT_ARGB);
			imgs[1] = ImageUtilities.checkoutImage(size.width,
					size.height, BufferedImage.TYPE_INT_ARGB);

			Color exampleTextColor = Color.black;

			// One text box draws both sample labels; only its text changes between frames.
			SimpleTextBox t = new SimpleTextBox("Default", 36,
					Strings.Get("VisualCanvasSlideShow.ExampleA"),
					exampleTextColor, true);
			t.setVerticalAlignment(.5f);

			Graphics2D g = imgs[0].createGraphics();
			g.setRenderingHints(VisualComponent.qualityHints);

			g.setPaint(new GradientPaint(0, 0, Color.red, imgs[0].getWidth(),
					imgs[0].getHeight(), Color.yellow));
			g.fillRect(0, 0, imgs[0].getWidth(), imgs[0].getHeight());

			t.setBounds(new Rectangle(0, 0, imgs[0].getWidth(), imgs[0]
					.getHeight()));
			t.draw(g, false, false);
			g.dispose();

			g = imgs[1].createGraphics();
			g.setPaint(new GradientPaint(0, imgs[1].getHeight(),
					Color.green, imgs[1].getWidth(), 0, Color.blue));
			g.fillRect(0, 0, imgs[1].getWidth(), imgs[1].getHeight());

			t.setText(Strings.Get("VisualCanvasSlideShow.ExampleB"));
			t.draw(g, false, false);
			g.dispose();
		}

		// Same transition, option and size reuse the cached file.
		String key = tc.getTransition() + " "
				+ tc.getTransitionOption() + " "
				+ bi.getWidth() + " " + bi.getHeight();

		File file = transitionCachedImageTable.get(key);
		try {
			// First render: white background, transition at 0.5 progress, then cached to a new
			// temporary file.
			if (file == null) {
				Graphics2D g = bi.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
				g.setRenderingHints(ImageUtilities.previewHints);

				TransitionManager.paintTransition(
						g,
						imgs[0],
						imgs[1],
						tc.getTransition(),
						tc.getTransitionOption(),
						.5f,
						true);
				g.dispose();

				file = FileManager.createTempFile();
				transitionCachedImageTable.put(key, file);

				MiscAWT.cache(bi, file);
			}
			else {
				// Later requests copy the cached pixels into bi from the file.
				MiscAWT.uncache(bi, file);
			}
		}
		catch (IOException e) {
			// I/O failures are rethrown as an unchecked TechnicalException carrying the cause.
			RuntimeException e2 = new TechnicalException();
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Uses current (on-screen) bounds, so it is false before the node is painted.
	 */
	protected boolean isShowingNode(DocumentNode node) {
		return isShowingRect(getBounds(node, true));
	}

	/**
	 * True when the rectangle overlaps the viewport's visible area; null counts as not showing.
	 */
	protected boolean isShowingRect(Rectangle bounds) {
		if (bounds == null) {
			return false;
		}

		JViewport view = (JViewport) comp.getParent();
		Rectangle viewRect = view.getViewRect();

		// Intersection already covers containment.
		return viewRect.contains(bounds)
				|| viewRect.intersects(bounds);
	}

	/**
	 * Scrolls to the union of the nodes' target cells; nodes without bounds are skipped and
	 * nothing scrolls when none have bounds.
	 */
	protected void autoscroll(DocumentNode[] nodes) {
		Rectangle sum = null;
		for (int a = 0; nodes != null && a < nodes.length; a++) {
			Rectangle r = getBounds(nodes[a], false);
			if (r != null) {
				if (sum == null) {
					sum = r;
				}
				else {
					sum.add(r);
				}
			}
		}

		if (sum != null) {
			// getBounds returns clones, so growing sum does not change stored bounds.
			comp.scrollRectToVisible(sum);
		}
	}

	/**
	 * Draws a 4-pixel translucent focus border around the visible part of the viewport rather than
	 * the whole component, so it stays in view while scrolling.
	 */
	protected void paintFocus(Graphics2D g) {
		Color c = MiscAWT.getFocusColor(.5f);
		g.setColor(c);

		// The parent must be a JViewport.
		JViewport viewport = (JViewport) comp.getParent();
		Rectangle r = viewport.getViewRect();

		g.setStroke(new BasicStroke(4));
		g.draw(r);
		g.setStroke(new BasicStroke(1));
	}

	/**
	 * Thumb image for the time header, chosen by platform.
	 */
	static BufferedImage thumb = (OSTricks.usingMac ? Tech4Learning
			.getImage("swing/resources/aquaHorizontalGuide.png") : Tech4Learning
			.getImage("swing/resources/horizontalGuide.png"));

	/**
	 * Area last covered by the thumb, repainted later to erase it.
	 */
	private Rectangle lastThumbRect = null;

	/**
	 * Default pause in milliseconds between coalesced thumb repaints.
	 */
	static final long DEFAULT_REPAINT_THUMB_PAUSE = 20L;

	/**
	 * Draws a red line at the selected time across the whole component with the thumb image
	 * centered on it, and records the area (2 pixels wider on each side) for later erasing.
	 */
	protected void paintHeaderForeground(Graphics2D g) {
		double time = comp.getSelectedTime();

		int x = getXForTime(time);

		g.setColor(Color.red);
		g.setStroke(new BasicStroke(1));

		g.drawLine(x, 0, x, comp.getHeight());
		g.drawImage(thumb, x - thumb.getWidth() / 2, 0, null);

		lastThumbRect = new Rectangle(x - thumb.getWidth() / 2 - 2, 0, thumb
				.getWidth()
				+ 4, comp.getHeight());
	}

	/**
	 * Pause in milliseconds between repaints of the thumb, read from the roaming preferences.
	 */
	static final long repaintThumbPause = (PreferenceManager.roaming == null ? DEFAULT_REPAINT_THUMB_PAUSE
			: PreferenceManager.roaming.getLong(
					"VisualTreeAnimationComponentUI.thumbnailRepaintPause",
					DEFAULT_REPAINT_THUMB_PAUSE));

	/**
	 * Coalesces thumb repaints: repaintThumb stores only the latest time, and this thread wakes
	 * after each pause, takes and clears that time, and repaints the old and new thumb areas. It
	 * ends after a pause without a new time; for example, ten time changes within one 20 ms pause
	 * cause one repaint.
	 */
	class RepaintThumbThread extends Thread {
		/**
		 * Latest time to draw, written and read under repaintThumbThreadLock.
		 */
		Double dirtyTime = null;

		/**
		 * Reused repaint rectangle, touched only by this thread.
		 */
		Rectangle r = new Rectangle();

		public RepaintThumbThread() {
			super("VTA: RepaintThumbThread");
		}

		/**
		 * Sleeps until the full duration has passed, even if sleep wakes early or is interrupted.
		 */
		private void pause(long millis) {
			long start = System.currentTimeMillis();

			LOOP: while (true) {
				long time = System.currentTimeMillis();
				long elapsed = time - start;

				if (elapsed >= millis) {
					break LOOP;
				}
				else {
					try {
						// Sleeps only the remaining time, at least 1 ms.
						long wait = Math.max(1, millis - elapsed);
						Thread.sleep(wait);
					}
					catch (Exception e) {
						Thread.yield();
					}
				}
			}
		}

		public void run() {
			while (true) {
				pause(repaintThumbPause);

				double newTime;

				// Taking and clearing the time under the lock lets repaintThumb see whether this
				// thread will still pick up its value.
				synchronized (repaintThumbThreadLock) {
					if (dirtyTime == null) {
						return;
					}

					newTime = dirtyTime.doubleValue();
					dirtyTime = null;
				}

				// Erases the thumb where it was last painted.
				if (lastThumbRect != null) {
					comp.repaint(lastThumbRect);
				}

				// Same geometry as paintHeaderForeground, so the new area covers the line and the
				// thumb image.
				int x = getXForTime(newTime);

				r.x = x - thumb.getWidth() / 2 - 2;
				r.y = 0;
				r.width = thumb.getWidth() + 4;
				r.height = comp.getHeight();

				comp.repaint(r);
			}
		}
	}

	/**
	 * Guards repaintThumbThread and its dirtyTime.
	 */
	Object repaintThumbThreadLock = new Object();

	RepaintThumbThread repaintThumbThread;

	/**
	 * Records the new time and starts a coalescing thread when none is running; the old time is
	 * not used.
	 */
	protected void repaintThumb(float oldTime, float newTime) {
		synchronized (repaintThumbThreadLock) {
			// a background thread coalesces thumb repaints to at most one per pause interval
			if (repaintThumbThread == null || !repaintThumbThread.isAlive()) {
				// A thread that has exited is replaced, so repaints resume after a quiet period.
				repaintThumbThread = new RepaintThumbThread();
				repaintThumbThread.start();
			}

			// A newer time replaces any time not yet painted.
			repaintThumbThread.dirtyTime = new Double(newTime);
		}

	}

	/**
	 * White header band with a gray line along its bottom.
	 */
	protected void paintHeaderBackground(Graphics2D g) {
		g.setColor(Color.white);
		int h = getHeaderHeight();
		g.fillRect(0, 0, comp.getWidth(), h);

		g.setColor(Color.gray);
		g.drawLine(0, h, comp.getWidth(), h);
	}

	/**
	 * False for nodes never painted, because the flag is missing.
	 */
	protected boolean isAbbreviatedName(DocumentNode n) {
		Boolean b = (Boolean) n
				.getTransientValue(KEY_IS_ABBREVIATED_NAME);
		if (b == null) {
			return false;
		}
		else {
			return b.booleanValue();
		}
	}

	/**
	 * Stored per node under this instance's key.
	 */
	protected void setAbbreviatedName(DocumentNode n, boolean b) {
		n.setTransientValue(KEY_IS_ABBREVIATED_NAME, b);
	}

	/**
	 * Subclasses draw the visual track cells.
	 */
	protected abstract void paintVisualTrack(Graphics2D g);

	/**
	 * Paints audio in two passes: the first computes every cell's bounds (from the plan's time and
	 * track during a preview) and collects selected cells into a focus area painted beneath; the
	 * second paints the entries themselves.
	 */
	protected void paintAudioTracks(Graphics2D g) {
		int yOffset = getVisualTrackHeight()
				+ (isHeaderVisible() ? getHeaderHeight() : 0);
		int y = yOffset;
		int h = getAudioTrackHeight();

		// Union of selected cells, painted as one focus shape.
		Area selectedAudioEntries = new Area();
		Plan plan = getPlan();

		ListModel[] audioTracks = comp.getAudioTracks();
		for (int a = 0; a < audioTracks.length; a++) {
			for (int b = 0; b < audioTracks[a].getSize(); b++) {
				AudioEntry e = (AudioEntry) audioTracks[a].getElementAt(b);

				double startTime = e.getStartTime();
				double endTime = startTime + e.getDuration();

				int trackIndex = a;

				// During a preview, the plan decides each entry's time span and track.
				if (plan != null) {
					startTime = plan.getStartTime(e);
					endTime = startTime + plan.getDuration(e);
					trackIndex = plan.getTrack(e);
				}

				int startX = getXForTime(startTime);
				int endX = getXForTime(endTime);

				// Row top is the audio area start plus the top inset plus track × row height; with
				// a header, track 1 starts at 39 + 2 + 29 = 70.
				Rectangle bounds = new Rectangle(startX, y
						+ audioInsets.top + trackIndex
						* h, endX - startX, h - audioInsets.bottom - audioInsets.top);

				// Stores the bounds on the entry; the second pass reads current bounds, which may
				// be mid-animation.
				setBounds(e, bounds);

				// An entry counts as modifying only when the plan changes it and lists it as
				// selected.
				boolean modifying = plan != null && plan.modifies(e)
						&& plan.isSelected(e);
				// Selected entries carried by a visual reorder are not drawn in their tracks.
				boolean paint = ! (modifying && plan instanceof ReorderVisualElementsPlan);

				if (comp.getSelectionModel().contains(e) && paint) {
					selectedAudioEntries.add(new Area(getBounds(e, true)));
				}
			}
		}

		if (!selectedAudioEntries.isEmpty()) {
			MiscAWT.paintFocus(g, selectedAudioEntries);
		}

		Document doc = comp.getVisualTreeAnimation() != null ? comp
				.getVisualTreeAnimation().getDocument() : null;

		for (int a = 0; a < audioTracks.length; a++) {
			for (int b = 0; b < audioTracks[a].getSize(); b++) {
				AudioEntry e = (AudioEntry) audioTracks[a].getElementAt(b);

				boolean modifying = plan != null && plan.modifies(e)
						&& plan.isSelected(e);
				boolean paint = ! (modifying && plan instanceof ReorderVisualElementsPlan);

				// Paint uses the same skip rule as the focus pass.
				if (paint) {
					Rectangle bounds = getBounds(e, true);

					// Entries the plan modifies are drawn at half opacity.
					if (modifying) {
						g.setComposite(AlphaComposite.getInstance(
								AlphaComposite.SRC_OVER, .5f));
					}
					else {
						g.setComposite(AlphaComposite.getInstance(
								AlphaComposite.SRC_OVER, 1));
					}
					// Any validation problem in the plan draws every entry in error colors.
					paintAudioEntry(g, e, bounds, plan != null
							&& plan.getValidationExceptions(doc).size() > 0);
				}
			}
		}
		// Restores full opacity for later painting.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
	}

	/**
	 * Two-tone fills and borders for the normal, selected and error states.
	 */
	private Color audioEntry1 = new Color(205, 224, 247);

	private Color audioEntry2 = new Color(177, 198, 229);

	private Color audioEntryBorder = new Color(158, 158, 158);

	private Color audioEntry1Selected = new Color(121, 140, 163);

	private Color audioEntry2Selected = new Color(93, 114, 145);

	private Color audioEntryBorderSelected = new Color(50, 50, 50);

	private Color audioEntry1Error = new Color(163, 121, 121);

	private Color audioEntry2Error = new Color(145, 93, 93);

	private Color audioEntryBorderError = new Color(50, 50, 50);

	/**
	 * Horizontal padding of the label, 5 pixels on each side.
	 */
	private Insets textInsets = new Insets(0, 5, 0, 5);

	/**
	 * Draws one audio cell: a two-tone fill split at mid height, the name shortened to fit, and a
	 * border, then records whether the name was shortened; off-screen cells are skipped without
	 * updating that flag.
	 */
	protected void paintAudioEntry(Graphics2D g, AudioEntry e,
			Rectangle bounds, boolean error) {

		// A negative width is rejected.
		if (bounds.width < 0) {
			throw new IllegalArgumentException();
		}
		// Off-screen cells are skipped, including their abbreviation flag.
		if (!isShowingRect(bounds)) {
			return;
		}

		Color bkgnd1;
		Color bkgnd2;
		Color border;
		Color textColor;

		// Error colors win over selection colors.
		if (error) {
			bkgnd1 = audioEntry1Error;
			bkgnd2 = audioEntry2Error;
			border = audioEntryBorderError;
			textColor = Color.white;
		}
		else if (comp.getSelectionModel().contains(e)) {
			bkgnd1 = audioEntry1Selected;
			bkgnd2 = audioEntry2Selected;
			border = audioEntryBorderSelected;
			textColor = Color.white;
		}
		else {
			bkgnd1 = audioEntry1;
			bkgnd2 = audioEntry2;
			border = audioEntryBorder;
			textColor = Color.black;
		}

		//draw the background
		int y = bounds.y + bounds.height / 2;
		// Upper half in the first color, lower half in the second.
		g.setColor(bkgnd1);
		g.fillRect(bounds.x, bounds.y, bounds.width, y - bounds.y);
		g.setColor(bkgnd2);
		g.fillRect(bounds.x, y, bounds.width, bounds.y + bounds.height - y);

		//draw the name
		g.setColor(textColor);
		// Same font as the name editing field.
		g.setFont(UIManager.getFont("Label.font"));

		String text = e.getName();
		int strippedChars = 0;

		Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);

		boolean abbreviated = false;

		// Removes one more character per pass and appends an ellipsis until the text fits within
		// the width minus 10 pixels; once at most one character would be left, the label becomes
		// empty, whose width ends the loop.
		while (r.getWidth() > 1
				&& r.getWidth() > bounds.width - textInsets.left
						- textInsets.right) {

			if (e.getName().length() - strippedChars <= 1) {
				text = "";
			}
			else {
				text = e.getName();
				strippedChars++;
				text = text.substring(0, text.length() - strippedChars)
						+ '\u2026';
				abbreviated = true;
			}

			r = g.getFontMetrics().getStringBounds(text, g);
		}

		// Baseline is the vertical center plus half the text height, raised 3 pixels.
		if (textAlignLeft) {
			g.drawString(text, bounds.x + textInsets.left,
					(float) (bounds.y + bounds.height / 2 + r.getHeight() / 2.0 - 3));
		}
		else {
			g.drawString(text, (float) (bounds.x + bounds.width / 2 - r
					.getWidth()
					/ 2.0), (float) (bounds.y + bounds.height / 2 + r
					.getHeight()
					/ 2.0 - 3));
		}

		// Border is drawn last, over the fill.
		g.setColor(border);
		g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);

		// Read by the tooltip, which adds the full name when it was shortened.
		setAbbreviatedName(e, abbreviated);
	}

	/**
	 * True when the node or any ancestor is selected.
	 */
	protected boolean isFocused(DocumentNode node) {
		if (comp.getSelectionModel().contains(node)) {
			return true;
		}
		else {
			node = node.getParent();
			if (node == null) {
				return false;
			}
			else {
				if (isFocused(node)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes the listeners added by installUI.
	 */
	public void uninstallUI(JComponent jc) {
		if (comp != jc) {
			throw new IllegalArgumentException();
		}

		super.uninstallUI(comp);
		comp.removeFocusListener(focusListener);

		comp.removeMouseListener(mouseListener);
		comp.removeMouseMotionListener(mouseListener);

		comp.getVisualTrack().removeListDataListener(visualTrackListener);

		comp.getSelectionModel()
				.removePropertyChangeListener(selectionModelListener);

		comp.removePropertyChangeListener(
				"treeAnimation.selectedTime",
				timeListener);

		comp.removeKeyListener(keyListener);
	}

	/**
	 * Uses ComponentUI's default update.
	 */
	public void update(Graphics g, JComponent jc) {
		super.update(g, jc);
	}

	/**
	 * Repaints the given node and any neighboring adornments (highlight, etc.)
	 */
	public void repaint(DocumentNode node) {
		// Adds a 5-pixel margin on each side so highlights drawn around the cell are also
		// repainted.
		Rectangle rect = getBounds(node, true);
		if (rect != null) {
			rect.x -= 5;
			rect.y -= 5;
			rect.width += 10;
			rect.height += 10;

			comp.repaint(rect);
		}
	}

	/**
	 * onScreen true reads the current (animated) bounds and false reads the target bounds; null
	 * when the node has not been laid out by this instance.
	 */
	public Rectangle getBounds(DocumentNode node, boolean onScreen) {
		String key;
		if (onScreen) {
			key = CELL_CURRENT_BOUNDS;
		}
		else {
			key = CELL_TARGET_BOUNDS;
		}

		Rectangle r = (Rectangle) node.getTransientValue(key);

		if (r == null) {
			return null;
		}
		else {
			// Returns a clone so callers can change the rectangle without altering the stored
			// bounds.
			return (Rectangle) r.clone();
		}
	}
}
