package com.t4l.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComponentUI;

/**
 * The JTimeline class is a delegate-based component that works as both a
 * graphically rendered and proportionally accurate timeline. JTimeline bases
 * its duration on the limitingTrack when one is set. The limiting track is
 * never mutable.
 */
public class JTimeline extends JComponent {
	/**
	 * This property is for the selection time of the timeline.
	 */
	public final static String SELECTED_TIME_PROPERTY = "selected time";

	/**
	 * This property is for the selection start time in a ranged selection.
	 */
	public final static String SELECTED_START_TIME_PROPERTY = "selected start time";

	/**
	 * This property is for the selection end time in a ranged selection.
	 */
	public final static String SELECTED_END_TIME_PROPERTY = "selected end time";

	/**
	 * This property is for the actual zoom property of the timeline.
	 */
	public final static String ZOOM_PROPERTY = "timeline zoom";

	/**
	 * This property is for the time selection enabled property.
	 */
	public final static String TIME_SELECTION_ENABLED = "time selection enabled";

	/**
	 * This property is for the tick length property.
	 */
	public final static String TICK_PROPERTY = "tick property";

	/**
	 * The FPS property refers to how many frames per second the current
	 * timeline captures.
	 */
	public final static String FPS_PROPERTY = "fps property";

	/**
	 * This property refers to how many tracks are on the current timeline.
	 */
	public final static String TRACK_COUNT_PROPERTY = "track count property";

	/**
	 * This property is about the limiting track used to determine how much
	 * time the timeline represents.
	 */
	public final static String LIMITING_TRACK_PROPERTY = "limiting track property";

	/**
	 * This property is for whether the thumb time is painted.
	 */
	public final static String PAINT_THUMB_TIME_PROPERTY = "paint thumb time";

	/**
	 * This property is for whether the tracks are drawn inverted.
	 */
	public final static String INVERTED_TRACKS_PROPERTY = "inverted tracks";

	/**
	 * This method checks to see if the list of documents can be translated in
	 * the X and Y direction provided.
	 *
	 * @param entries are the objects that will be translated.
	 * @param timeDisplacement is the X direction in which the object will be moved.
	 * @param trackDisplacement is the Y direction in which the object will be moved.
	 *
	 * @return true if the objects can be translated, otherwise false.
	 */
	public static boolean proofTranslation(DocumentNode[] entries, float timeDisplacement,
		int trackDisplacement) {
		// An empty selection can always be moved; entries[0] below is read only after this check.
		if (entries.length == 0) {
			return true;
		}

		VisualTreeAnimation anim = (VisualTreeAnimation) entries[0].getDocument()
										.getRoot();

		for (int a = 0; a < entries.length; a++) {
			TimelineTrack t = (TimelineTrack) entries[a].getParent();
			int index = t.getIndex(entries[a]);

			// This finds the track's position among the root's children so the destination track
			// is trackDisplacement positions away; a shift past either end makes getChildAt fail
			// instead of returning false.
			for (int b = 0; b < anim.getChildCount(); b++) {
				if (anim.getChildAt(b) == t) {
					TimelineTrack dest = (TimelineTrack) anim.getChildAt(b +
							trackDisplacement);

					if (!dest.canAcceptChild(entries[a])) {
						return false;
					}

					double time1 = t.getStartTimeOfChild(index) +
						timeDisplacement;
					double time2 = time1 + t.getDurationOfChild(index);

					for (int c = 0; c < dest.getChildCount(); c++) {
						AudioEntry x = (AudioEntry) dest.getChildAt(c);
						// x is the potentially offending audio entry in the
						// destination track.
						boolean isXInEntries = false;

						// Entries that are moved together are skipped, so a group can slide over
						// the places it now occupies.
						for (int d = 0; d < entries.length; d++) {
							if (entries[d] == x) {
								isXInEntries = true;
							}
						}

						if (!isXInEntries) {
							double t1 = x.getStartTime();
							double t2 = x.getStartTime() + x.getDuration();

							// the new start lies within x
							if ((time1 >= t1) && (time1 <= t2)) {
								return false;
							}

							// the new end lies within x
							if ((time2 >= t1) && (time2 <= t2)) {
								return false;
							}

							// the new range encloses x
							if ((time1 < t1) && (time2 > t2)) {
								return false;
							}
						}
					}
				}
			}
		}

		return true;
	}

	public static boolean proofInsertion(TimelineTrack track,
			AudioEntry entry, double startTime, double duration) {
		// The move fits only if the gap up to the next entry is at least the duration; a result of
		// -1 means the start is already inside another entry.
		return getInsertionLength(track, entry, startTime, duration) >= duration;
	}

	public static double getInsertionLength(TimelineTrack track,
			AudioEntry entry, double startTime, double duration) {
		// Double.MAX_VALUE marks that no later entry was found, so the whole duration fits.
		double nextStart = Double.MAX_VALUE;

		for (int a = 0; a < track.getChildCount(); a++) {
			AudioEntry c = (AudioEntry) track.getChildAt(a);

			if (c != entry) {
				double t1 = c.getStartTime();
				double t2 = c.getStartTime() + c.getDuration();

				// there is overlap.
				if ((startTime >= t1) && (startTime < t2)) {
					return -1.0;
				}

				if ((t1 > startTime) && (t1 < nextStart)) {
					nextStart = t1;
				}
			}
		}

		// For example, start 3 with the next entry at 5 allows a length of 2.
		return (nextStart == Double.MAX_VALUE) ? duration : (nextStart - startTime);
	}

	public void setTracks(ListModel v, int limitingIndex) {
		// Setting the same model again is a no-op, which keeps its listeners from being added
		// twice.
		if (v == tracks) {
			return;
		}
		if (tracks != null) {
			tracks.removeListDataListener(listDataListener);
			// The track change listeners move to the new model and receive a full contentsChanged,
			// since the track list they saw has been replaced.
			for (ListDataListener l : trackChangeListeners) tracks.removeListDataListener(l);
		}
		this.tracks = v;
		tracks.addListDataListener(listDataListener);
		for (ListDataListener l : trackChangeListeners) {
			tracks.addListDataListener(l);
			l.contentsChanged(new ListDataEvent(this, 0, 0, v.getSize()));
		}
		listDataListener.contentsChanged(new ListDataEvent(this, 0, 0, v.getSize()));

		// -1 means no limiting track; any other index must exist in the new model.
		if (limitingIndex != -1)
			setLimitingTrack((TimelineTrack) tracks.getElementAt(limitingIndex));
		else
			setLimitingTrack(null);
	}

	public void setTickLength(int i) {
		int oldTickLength = tickLength;
		tickLength = i;

		if (oldTickLength != i) {
			firePropertyChange(TICK_PROPERTY, oldTickLength, tickLength);
		}
	}

	public int getTickLength() {
		return tickLength;
	}

	public TimelineTrack getLimitingTrack() {
		return limitingTrack;
	}

	public int getFPS() {
		return fps;
	}

	public void setFPS(int newFPS) {
		int oldFPS = fps;
		fps = newFPS;

		if (fps != oldFPS) {
			firePropertyChange(FPS_PROPERTY, oldFPS, fps);
		}
	}

	public int getLimitingTrackIndex() {
		return indexOf((DocumentNode) limitingTrack);
	}

	private int indexOf(DocumentNode obj) {
		if (tracks == null) {
			return -1;
		}

		for (int a = 0; a < tracks.getSize(); a++) {
			if (tracks.getElementAt(a) == obj) {
				return a;
			}
		}

		return -1;
	}

	public boolean isInverted() {
		return inverted;
	}

	public boolean isFocusTraversable() {
		return true;
	}

	public double getSelectedTime() {
		return selectedTime;
	}

	public double getSelectionStartTime() {
		return selectionStartTime;
	}

	public double getSelectionEndTime() {
		return selectionEndTime;
	}

	public void setSelectedTime(double d) {
		double oldSelectedTime = selectedTime;
		selectedTime = d;

		if (oldSelectedTime != selectedTime) {
			firePropertyChange(SELECTED_TIME_PROPERTY, oldSelectedTime,
					selectedTime);
		}
	}

	public void setSelectionStartTime(double d) {
		double oldSelectionStart = selectionStartTime;
		selectionStartTime = d;

		if (oldSelectionStart != selectionStartTime) {
			firePropertyChange(SELECTED_START_TIME_PROPERTY, oldSelectionStart,
					selectionStartTime);
		}
	}

	public void setSelectionEndTime(double d) {
		double oldSelectionEnd = selectionEndTime;
		selectionEndTime = d;

		if (oldSelectionEnd != selectionEndTime) {
			firePropertyChange(SELECTED_END_TIME_PROPERTY, oldSelectionEnd,
					selectionEndTime);
		}
	}

	public boolean setInverted(boolean b) {
		if (inverted == b) {
			return false;
		}

		inverted = b;

		// The literal is the same string as INVERTED_TRACKS_PROPERTY, so listeners registered on
		// that constant get this event.
		firePropertyChange("inverted tracks", new Boolean(!b), new Boolean(b));
		notifyTimeChanged();

		return true;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float f) {
		float oldZoom = zoom;
		zoom = f;

		if (oldZoom != zoom) {
			firePropertyChange(ZOOM_PROPERTY, oldZoom, zoom);
		}
	}

	public void selectAll() {
		Vector v = new Vector();

		for (int a = 0; a < getTrackCount(); a++) {
			// Entries of the limiting track are never selected, matching its status as an
			// immutable track.
			if (a == getLimitingTrackIndex()) {
				continue;
			}

			TimelineTrack t = getTimelineTrack(a);

			for (int b = 0; b < t.getChildCount(); b++) {
				v.add(t.getChildAt(b));
			}
		}

		SelectionModel s = getSelectionModel();

		if (s == null) {
			throw new RuntimeException("No selection model available.");
		}

		s.setSelection(DocumentNodeUtils.toDocumentNodeArray(v));
	}

	public boolean showContextualMenu(MouseEvent e) {
		return false;
	}

	public Object getObjectAt(int x, int y) {
		double t = ui.getTimeForX(x);
		int i = ui.getTrackForY(y);
		// getTrackForY must return a valid index; the null test covers only a model that holds
		// null.
		TimelineTrack track = (TimelineTrack) tracks.getElementAt(i);

		if (track == null) {
			return null;
		}

		for (int a = 0; a < track.getChildCount(); a++) {
			double s = track.getStartTimeOfChild(a);

			// Both bounds are exclusive, so a point exactly on an entry's edge selects nothing.
			if ((t > s) && (t < (s + track.getDurationOfChild(a)))) {
				return track.getChildAt(a);
			}
		}

		return null;
	}

	public void setTimeSelectionEnabled(boolean b) {
		boolean oldB = timeSelectionEnabled;
		timeSelectionEnabled = b;

		if (b != oldB) {
			firePropertyChange(TIME_SELECTION_ENABLED, new Boolean(oldB),
					new Boolean(b));
		}
	}

	public void setLimitingTrack(TimelineTrack track) {
		TimelineTrack oldLimitingTrack = limitingTrack;
		limitingTrack = track;

		if (track != oldLimitingTrack) {
			firePropertyChange(LIMITING_TRACK_PROPERTY, oldLimitingTrack,
					track);
		}
	}

	public void resizeEntry(TimelineTrack t, int entryIndex, double startTime,
		double endTime) {
		if (proofInsertion(t, (AudioEntry) t.getChildAt(entryIndex), startTime,
					(endTime - startTime))) {
			try {
				final DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
				Action.InitiatingActionContext context = docEditor.getActionManager()
												.newActionContext();
				ChangeAudioEntryAction action = new ChangeAudioEntryAction(context,
						(AudioEntry) t.getChildAt(entryIndex), startTime, (endTime -
							startTime), (AudioTrack) t);
				// The hook refreshes the UI after the action runs, so the layout also updates
				// after undo or redo.
				action.addActionHook(new Runnable() {
						public void run() {
							notifyTimeChanged();
						}
					});
				docEditor.getActionManager().perform(action);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void translateEntries(List<AudioEntry> list, double timeDisplacement, int trackDisplacement,
		Object eventKey) {
		try {
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			Action action = new TranslateEntryAction(docEditor.getActionManager()
									.newActionContext(), list,
						(float) timeDisplacement, trackDisplacement,
						eventKey);
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public boolean isDraggingSupported(int trackIndex, int entryIndex) {
		TimelineTrack track = (TimelineTrack) tracks.getElementAt(trackIndex);

		if ((track instanceof AudioTrack) && (entryIndex >= 0) &&
				(entryIndex < track.getChildCount())) {
			return true;
		}

		return false;
	}

	public int getTrackCount() {
		return trackCount;
	}

	public boolean isTrackMutable(int trackIndex) {
		TimelineTrack t = getTimelineTrack(trackIndex);

		// The limiting track is never mutable.
		if (getLimitingTrack() == t) {
			return false;
		}

		// Only mutable timeline tracks can be changed.
		if (t instanceof MutableTimelineTrack) {
			return true;
		}

		return false;
	}

	public double getDuration() {
		// If there is a limiting track, its duration is the duration of the
		// whole timeline.
		if (limitingTrack != null) {
			// With a limiting track, longer entries in other tracks are outside the timeline's
			// duration.
			return getTrackDuration(limitingTrack);
		}

		double max = 0.0;

		for (int a = 0; a < tracks.getSize(); a++) {
			double t = getTrackDuration(getTimelineTrack(a));

			if (t > max) {
				max = t;
			}
		}

		return max;
	}

	public double getTrackDuration(TimelineTrack track) {
		// The track's duration is the end of its last child, which assumes children are ordered by
		// start time; an empty track gives 0.
		int i = track.getChildCount() - 1;

		// Return 0.0 if there isn't a length.
		if (i == -1) {
			return 0.0;
		}

		return track.getStartTimeOfChild(i) + track.getDurationOfChild(i);
	}

	public TimelineTrack getTimelineTrack(int a) {
		DocumentNode obj = (DocumentNode) tracks.getElementAt(a);

		if (obj instanceof TimelineTrack) {
			return (TimelineTrack) obj;
		} else if (obj == null) {
			throw new NullPointerException(
				"There was no track at index " + a + ".");
		} else {
			throw new ClassCastException("Illegal object type \"" +
				obj.getClass().getName() + "\"");
		}
	}

	public static DocumentNode[] getEntriesBetween(TimelineTrack track,
		double startTime, double endTime) {
		TreeMap entries = new TreeMap();

		for (int i = 0; i < track.getChildCount(); i++) {
			double entryStart = track.getStartTimeOfChild(i);
			double entryEnd = entryStart + track.getDurationOfChild(i);

			if ((entryStart >= startTime) && (entryEnd <= endTime)) {
				// The TreeMap returns entries sorted by start time; two entries with the same
				// start keep only the later one.
				entries.put(new Double(entryStart), track.getChildAt(i));
			}
		}

		return DocumentNodeUtils.toDocumentNodeArray(entries.values());
	}

	public int getIndexOf(TimelineTrack t) {
		return indexOf((DocumentNode) t);
	}

	public boolean isPaintingThumbTime() {
		return paintingThumbTime;
	}

	public boolean setPaintingThumbTime(boolean b) {
		if (b == paintingThumbTime) {
			return false;
		}

		paintingThumbTime = b;

		firePropertyChange("paint thumb time", new Boolean(!b), new Boolean(b));

		return true;
	}

	public void notifyTimeChanged() {
		// Time changes are dropped while the component is not showing; callers rely on the next
		// visible refresh to catch up.
		if (!isShowing()) {
			return;
		}

		Runnable r = new Runnable() {
				public void run() {
					ui.notifyTimeChanged();
					repaint();
				}
			};

		// UI updates run on the event dispatch thread: immediately when already on it, queued
		// otherwise.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			MiscAWT.invokeLater(r);
		}
	}

	public BasicTimelineUI getUI() {
		return ui;
	}

	public void setUI(ComponentUI ui) {
		// The cast means only a BasicTimelineUI may be installed here; any other UI throws
		// ClassCastException.
		this.ui = (BasicTimelineUI) ui;
		super.setUI(ui);
	}

	public Icon getIconForEntry(DocumentNode n) {
		return null;
	}

	public static class TranslateEntryAction extends Action {
		private static final long serialVersionUID = 1L;

		float timeDisplacement;
		int trackDisplacement;

		/**
		 * Creates a new TranslateEntryAction object. The TranslateEntryAction
		 * constructor contains all the information necessary to redo a
		 * translation.
		 *
		 * @param context is the context of the action to be performed.
		 * @param list is the list of the selected entries to be moved.
		 * @param timeDisplacement is the relative amount in seconds that the
		 *     entries will be moved in the horizontal plane.
		 * @param trackDisplacement is the relative number of tracks that the
		 *     entries will be moved in the vertical plane.
		 * @param eventKey is the key passed on to the action.
		 */
		public TranslateEntryAction(InitiatingActionContext context, List list,
			float timeDisplacement, int trackDisplacement, Object eventKey)
			throws LockedException {
			// The overlap check runs once at construction, so an invalid move throws before
			// anything is performed.
			super(context, DocumentNodeUtils.toDocumentNodeArray(list), eventKey);

			final DocumentNode[] obj = getChangedObjects(context);

			if (!proofTranslation(obj, timeDisplacement, trackDisplacement)) {
				throw new RuntimeException(
					"There were overlapping entries in the timeline.");
			}

			this.timeDisplacement = timeDisplacement;
			this.trackDisplacement = trackDisplacement;
		}

		protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
			TranslateEntryAction a = (TranslateEntryAction) earlierAction;

			// Merging with the earlier translation sums both offsets, so one undo reverses the
			// whole drag.
			timeDisplacement += a.timeDisplacement;
			trackDisplacement += a.trackDisplacement;

			return true;
		}

		protected void doWork(ActionContext context,
			TaskDescription taskDescription)
			throws Exception {
			move(context, timeDisplacement, trackDisplacement);
		}

		private void move(ActionContext context, float timeDisplacement,
			int trackDisplacement) {
			DocumentNode[] obj = getChangedObjects(context);

			VisualTreeAnimation anim = (VisualTreeAnimation) obj[0].getDocument()
											.getRoot();

			for (int a = 0; a < obj.length; a++) {
				DocumentNode t = obj[a];

				TimelineTrack p = (TimelineTrack) t.getParent();
				double start = p.getStartTimeOfChild(p.getIndex(t));

				for (int i = 0; i < anim.getChildCount(); i++) {
					if (anim.getChildAt(i) == p) {
						TimelineTrack t2 = (TimelineTrack) anim.getChildAt(i +
								trackDisplacement);

						// The node is removed before its new index is computed, so it is never
						// counted among the destination's children.
						t.removeFromParent();

						int newIndex = t2.getChildCount();

						for (int k = 0; k < t2.getChildCount(); k++) {
							// This takes the first child that starts after the new start,
							// or the end if none does, placing the moved entry at that position.
							if (t2.getStartTimeOfChild(k) > (start + timeDisplacement)) {
								newIndex = k;

								break;
							}
						}

						((AudioEntry) t).setStartTime(start + timeDisplacement);
						((DocumentNode) t2).insert(t, newIndex);
					}
				}
			}
		}

		protected void undoWork(ActionContext context,
			TaskDescription taskDescription)
			throws Exception {
			// Undo runs the same move with negated offsets and assumes the moved entries have not
			// been shifted since.
			move(context, -timeDisplacement, -trackDisplacement);
		}
	}

	/**
	 * Creates a new JTimeline object.
	 *
	 * @param tracks Is the list of timeline tracks.
	 * @param limitingIndex Is the index of the limiting track, or -1 for none.
	 * @param fps Is the frames-per-second of the timeline.
	 * @param selectionModel Is the selection model passed to the UI.
	 * @param docManager Is the document manager whose actions are performed
	 *     and listened to.
	 */
	public JTimeline(ListModel tracks, int limitingIndex, int fps, SelectionModel selectionModel,
			DocumentManager docManager) {
		// Tracks are set before the UI exists; notifyTimeChanged returns early while not showing,
		// so the null ui field is not touched here.
		setTracks(tracks, limitingIndex);
		setFPS(fps);
		refreshTrackInfo();

		setRequestFocusEnabled(true);
		setFocusable(true);

		this.docManager = docManager;
		setUI(new BasicTimelineUI(this, selectionModel));
		if (docManager != null)
			docManager.addActionListener(new ActionManagerListener() {
				public void actionPerformed(final ActionManagerEvent e) {
					final Action src = e.getSourceAction();
					boolean repaint = false;
					// A combined action triggers a repaint only when it contains a
					// ChangeAudioEntryAction, which it looks up by class name.
					if (src instanceof CombinedAction) {
						repaint = ((CombinedAction) src).containsAction(
								ChangeAudioEntryAction.class.getName());
					}
					if (src instanceof ChangeAudioEntryAction)
						repaint = true;
					if (repaint)
						repaint();
				}
			});
	}

	public boolean isTimeSelectionEnabled() {
		return timeSelectionEnabled;
	}

	public SelectionModel getSelectionModel() {
		if (docManager == null) {
			return null;
		}

		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		if (docEditor == null) {
			return null;
		}

		return docEditor.getSelectionModel();
	}

	private int tickLength = 5;

	private int fps; // in frames/second

	private int trackCount = 0;

	ListModel tracks;

	// The limiting track determines the duration of the timeline.
	private TimelineTrack limitingTrack;

	private double selectedTime;

	private double selectionStartTime;

	private double selectionEndTime;

	private float zoom;

	private boolean paintingThumbTime = true;

	private boolean inverted = false;

	private DocumentManager docManager;

	private final ListDataListener listDataListener = new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			refreshTrackInfo();
		}
		public void intervalAdded(ListDataEvent e) {
			refreshTrackInfo();
		}
	    public void intervalRemoved(ListDataEvent e) {
	    	refreshTrackInfo();
	    }
	};

	boolean timeSelectionEnabled = false;

	BasicTimelineUI ui;

	private void refreshTrackInfo() {
    	notifyTimeChanged();
    	int oldTrackCount = trackCount;
		// A null model counts as zero tracks; the property event and layout pass happen only when
		// the count changes.
		trackCount = tracks == null ? 0 : tracks.getSize();
		if (oldTrackCount != trackCount) {
    		firePropertyChange(TRACK_COUNT_PROPERTY, oldTrackCount, trackCount);
    		invalidate();
    		revalidate();
    	}
	}

	private Vector<TrackChangeListener> trackChangeListeners = new Vector<TrackChangeListener>();
	public void addTrackChangeListener(ChangeListener l) {
		// Each ChangeListener is wrapped so that any list change on the tracks reaches it as one
		// stateChanged with this timeline as the source.
		TrackChangeListener tcl = new TrackChangeListener(l, this);
		trackChangeListeners.add(tcl);
		if (tracks != null) tracks.addListDataListener(tcl);
	}
	public void removeTrackChangeListener(ChangeListener l) {
		Iterator<TrackChangeListener> it = trackChangeListeners.iterator();
		while (it.hasNext()) {
			TrackChangeListener tcl = it.next();
			// Matching is by identity, and every wrapper of a listener added more than once is
			// removed.
			if (tcl.changeListener == l) {
				it.remove();
				if (tracks != null) tracks.removeListDataListener(tcl);
			}
		}
	}

	static class TrackChangeListener implements ListDataListener {
		ChangeListener changeListener;
		Object eventSource;
		TrackChangeListener(ChangeListener l, Object eventSource) {
			this.changeListener = l;
			this.eventSource = eventSource;
		}
		public void intervalAdded(ListDataEvent e)
	    {
			contentsChanged(e);
	    }
		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
	    }
	    public void contentsChanged(ListDataEvent e) {
	        // A failing listener only prints its stack trace, so it cannot stop other listeners of
	        // the list model.
	        try {
				changeListener.stateChanged(new ChangeEvent(eventSource));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
	    }
	}
}
