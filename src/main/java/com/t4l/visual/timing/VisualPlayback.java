/*
 * Drives timed playback of the slides in a VisualCanvasPanel. Each time the panel's canvas
 * changes, resetCanvas schedules that canvas's audio and, when slides change automatically, a
 * ProgressPageItem. That item later moves the panel to the next sibling canvas with the configured
 * transition. get caches one instance per panel on the frame's root pane. The insideTransition
 * counter is shared between the page switch and the listener, so a canvas change made by playback
 * itself keeps its transition running and delays the new schedule by the transition length.
 */
package com.t4l.visual.timing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.VolumeControl;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.timing.AudioScheduleItem;
import com.t4l.timing.Playback;
import com.t4l.timing.ScheduleItem;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.transition.RandomTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

public class VisualPlayback extends Playback
{
	private static final String KEY = "VisualPlayback.vcp";
	/**
	 * Scheduled page advance for one canvas: start finds the next canvas and switches to it, while
	 * pause and flush do nothing.
	 */
	class ProgressPageItem implements ScheduleItem {
		VisualCanvas canvas;

		ProgressPageItem(VisualCanvas vc) {
			canvas = vc;
		}

		public void start(Playback playback, long startTime) {
			DocumentEditor de = vcp.getDocumentEditor();
			final VisualCanvasSlideShowSettings s = SlideShowEditor
					.getSlideShowSettings(de);

			VisualCanvas next = null;
			VisualCanvasGroup parent = (VisualCanvasGroup) canvas.getParent();
			if (parent != null) {
				// The next canvas is the following sibling; after the last child it wraps to the
				// first only when looping is on, otherwise there is none.
				int index = parent.getIndex(canvas);
				if (index == parent.getChildCount() - 1) {
					if (s.isLooping())
						next = (VisualCanvas) parent.getChildAt(0);
				} else {
					next = (VisualCanvas) parent.getChildAt(index + 1);
				}
			}

			// A group with a single child wraps back to the same canvas, which counts as nothing
			// to advance to.
			if (next == canvas)
				next = null;

			if (next != null) {
				final VisualCanvas nextF = next;
				Runnable r = new Runnable() {
					public void run() {
						// Re-posts itself so the canvas switch and the transition run on the event
						// dispatch thread.
						if (!SwingUtilities.isEventDispatchThread()) {
							MiscAWT.invokeLater(this);
							return;
						}

						Transition t = s.getTransitionName();
						TransitionOption to = s.getTransitionOption();
						int duration = (int) s.getTransitionDurationInMillis();
						PageTransitionObj pt = (PageTransitionObj) PageTransition
								.get(1, t, to,
										duration);
						// Raised around setCanvas so that, if the change reaches pageListener,
						// transitions are left running and resetCanvas offsets the new items by
						// the transition duration.
						insideTransition++;
						try {
							vcp.setCanvas(nextF);

							// For the "Random" setting a concrete transition is picked at random,
							// with a random option if it has any, and the computed duration is
							// kept.
							if (t.getKey().equals("Random")) {
								Transition newTrans = RandomTransition
										.getRandomTransition();
								TransitionOption[] tops = newTrans.getOptions();
								TransitionOption newTO = null;
								if (tops != null && tops.length != 0)
									newTO = tops[(int) (Math.random() * tops.length)];
								pt = new PageTransitionObj(newTrans, newTO,
										pt.d);
							}
							// This checks the configured transition, so a random pick still starts
							// a transition.
							if (!DefaultTransitions.NoTransition.equals(t))
								vcp.startTransition(canvas, nextF, pt);
						} finally {
							insideTransition--;
						}
					}
				};

				// The switch is passed as a callback to appFrame.loadCanvasFully together with the
				// next canvas.
				appFrame.loadCanvasFully(next, false, r);
			}
		}

		public void pause(Playback playback) {
		}

		public void flush(Playback playback) {
		}
	}

	/**
	 * Nesting count of page switches made by ProgressPageItem; it is nonzero only inside that
	 * runnable's try block.
	 */
	int insideTransition = 0;

	VisualCanvasPanel vcp;
	ApplicationFrame appFrame;

	/**
	 * volumeControl collects every scheduled AudioEntry, and duckingVolume is handed to each
	 * AudioScheduleItem.
	 */
	VolumeControl volumeControl = new VolumeControl();
	VolumeControl duckingVolume = new VolumeControl();

	PropertyChangeListener pageListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// On a canvas change, transitions are aborted only when the change did not come from a
			// page switch, and then the schedule is rebuilt.
			if ("VisualCanvas Property".equals(evt
					.getPropertyName())) {
				if (insideTransition == 0)
					vcp.abortTransitions();
				resetPage();
			}
		}
	};

	/**
	 * Looks up this panel's playback in a Hashtable held as a root pane client property, and
	 * creates a new one when the entry is missing or disposed.
	 */
	public static VisualPlayback get(ApplicationFrame af, VisualCanvasPanel p) {
		String vcpTableKey = "VisualPlayback.vcpTableKey";
		VCPKey vcpkey = new VCPKey(p);
		Hashtable<VCPKey, VisualPlayback> vcpTable = (Hashtable<VCPKey, VisualPlayback>) af
				.getRootPane().getClientProperty(vcpTableKey);
		if (vcpTable == null) {
			vcpTable = new Hashtable<VCPKey, VisualPlayback>();
			af.getRootPane().putClientProperty(vcpTableKey, vcpTable);
		}
		VisualPlayback vp = vcpTable.get(vcpkey);
		if (vp == null || vp.isDisposed()) {
			vp = new VisualPlayback(af, p);
			vcpTable.put(vcpkey, vp);
		}
		return vp;
	}

	/**
	 * Hashtable key that holds its panel weakly. The hash is the panel's hashCode taken at
	 * creation, and equality needs both panels still reachable and identical, so a key whose panel
	 * was collected matches no key.
	 */
	static class VCPKey {
		WeakReference<VisualCanvasPanel> ref;

		int hashCode;

		public VCPKey(VisualCanvasPanel p) {
			ref = new WeakReference<VisualCanvasPanel>(p);
			hashCode = p.hashCode();
		}

		public int hashCode() {
			return hashCode;
		}
		
		public boolean equals(Object object) {
			if (!(object instanceof VCPKey))
				return false;
			VCPKey other = (VCPKey) object;
			if (other.hashCode != this.hashCode)
				return false;
			VisualCanvasPanel pan_1 = this.ref.get();
			VisualCanvasPanel pan_2 = other.ref.get();
			if (pan_1 == null || pan_2 == null)
				return false;
			return pan_1 == pan_2;
		}
	}

	/**
	 * Registers as the panel's listener and schedules the current canvas at once.
	 */
	private VisualPlayback(ApplicationFrame af, VisualCanvasPanel p) {
		appFrame = af;
		vcp = p;
		appFrame.getRootPane().putClientProperty(KEY, this);

		vcp.addPropertyChangeListener(pageListener);

		resetCanvas();
	}

	public void resetPage() {
		super.resetPage();
		resetCanvas();
	}

	/**
	 * Set once the first audio item is scheduled. Later items start audioDelay milliseconds early,
	 * taken from the roaming preference with a default of 2000.
	 */
	private boolean addedFirstScheduledItem = false;
	private int audioDelay = PreferenceManager.roaming.getInt("audio.playback.headstart", 2000);
	
	private void resetCanvas() {
		if (vcp == null)
			return;
		if(isDisposed())
			return;

		VisualCanvas canvas = vcp.getCanvas();
		if (canvas != null) {
			DocumentEditor de = vcp.getDocumentEditor();
			final VisualCanvasSlideShowSettings s = SlideShowEditor
					.getSlideShowSettings(de);
			AudioEntry audio = canvas.getAudioEntry();

			if (audio != null) {
				volumeControl.add(audio);
				AudioScheduleItem audioTask = new AudioScheduleItem(audio,
						duckingVolume);
				long startTime = 0;
				// During a page switch with a 1000 ms transition, a later audio item starts at
				// 1000 - 2000 = -1000.
				if (insideTransition > 0)
					startTime += s.getTransitionDurationInMillis();

				// every item after the first starts early by the headstart preference
				if(addedFirstScheduledItem)
					startTime -= audioDelay;
				else
					addedFirstScheduledItem = true;
				
				addScheduleItem(audioTask, startTime, false);
			}

			addProgressScheduleItem();

			vcp.getSelectionModel().setSelection(new DocumentNode[] { canvas });
		}
	}

	/**
	 * Moves every audio entry from the old control to the new one; passing the current control
	 * does nothing.
	 */
	public void setVolumeControl(VolumeControl vc) {
		if (volumeControl == vc)
			return;

		AudioEntry[] audio = new AudioEntry[0];
		if (volumeControl != null) {
			audio = volumeControl.removeAll();
		}

		volumeControl = vc;
		volumeControl.add(audio);
	}

	public void setDuckingVolumeControl(VolumeControl vc) {
		duckingVolume = vc;
	}

	/**
	 * Schedules the page advance only when slides change automatically.
	 */
	private void addProgressScheduleItem() {
		DocumentEditor de = vcp.getDocumentEditor();
		VisualCanvasSlideShowSettings s = SlideShowEditor
				.getSlideShowSettings(de);
		if (s.isChangingAutomatically()) {
			long millis = s.getDefaultSlideDurationInMillis();
			boolean transitionExists = !DefaultTransitions.NoTransition.equals(s
					.getTransitionName());
			VisualCanvas canvas = vcp.getCanvas();
			AudioEntry audio = canvas.getAudioEntry();
			// A slide lasts at least as long as its audio length times 1000 plus one: a default of
			// 5000 and a duration of 7.5 give 7501.
			if (audio != null)
				millis = Math
						.max(millis, (long) (audio.getDuration() * 1000 + 1));
			ScheduleItem progressPageItem = new ProgressPageItem(canvas);
			// Unlike the audio offset, this needs a real transition: 7501 with a 1000 ms
			// transition during a switch becomes 8501.
			if (insideTransition > 0 && transitionExists)
				millis += s.getTransitionDurationInMillis();

			addScheduleItem(progressPageItem, millis, true);
		}
	}
}
