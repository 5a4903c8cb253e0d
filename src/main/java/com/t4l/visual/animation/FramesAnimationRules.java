package com.t4l.visual.animation;

import com.t4l.action.AddAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.NumberLine;
import com.t4l.math.NumberRange;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.QDialog;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * This class provides rules for correct animations. This class assumes that
 * audio tracks 0 and 1 are intended for visual elements and that audio track 2
 * is intended for background music. The class assumes there can be multiple
 * scenes (as opposed to no scenes, if scenes are not being used).
 */
public class FramesAnimationRules extends BasicAnimationRules {
	/**
	 * This exception describes an audio clip on track 0 or 1 that only
	 * partially overlaps a scene.
	 */
	public static class AudioSceneCollisionException extends AnimationRules.PlanException {
		private static final long serialVersionUID = 1L;
		final NumberRange overlapRange;
		final double overlap;
		Plan.AudioStubNode audio;
		Plan.VisualStubNode scene;

		/**
		 * Constructs an AudioSceneCollisionException.
		 * 
		 * @param time
		 *            the time associated with this conflict.
		 * @param plan
		 *            the Plan involved in this conflict.
		 * @param audio
		 *            the audio clip that crosses the scene boundary.
		 * @param scene
		 *            the scene involved in this conflict.
		 * @param sceneStartTime
		 *            the start time of the scene.
		 * @param sceneDuration
		 *            the duration of the scene.
		 */
		public AudioSceneCollisionException(double time, Plan plan,
			Plan.AudioStubNode audio, Plan.VisualStubNode scene, double sceneStartTime,
			double sceneDuration) {
			super(
				time,
				plan,
				new LocalizedString.Basic(
					"AnimationRules.oneSceneOneAudioConflict", new String[] {
						scene.getName(), audio.getName() }));
			NumberRange sceneRange = new NumberRange(sceneStartTime,
				sceneDuration + sceneStartTime);
			// The clip times are read from the plan rather than from the stub, so they reflect any
			// changes the plan has already made.
			double audioStartTime = plan.getStartTime(audio);
			double audioDuration = plan.getDuration(audio);
			NumberRange audioRange = new NumberRange(audioStartTime,
				audioDuration + audioStartTime);
			overlapRange = sceneRange.getOverlap(audioRange);
			// Length of the shared time. For example, a scene from 2 to 6 and a clip from 5 to 8
			// overlap over 5 to 6, giving 1.
			overlap = overlapRange.getMax() - overlapRange.getMin();
			this.audio = audio;
			this.scene = scene;
		}

		/**
		 * Clips the audio against the range where it overlaps the scene. This
		 * may change the start time of the audio, or it may just change the
		 * duration of the audio clip.
		 */
		public void clipAudio() throws AnimationRules.PlanException {
			// The audio starts before the scene overlap, so it is cut to end where the overlap
			// begins; the part before the scene is kept.
			if (overlapRange.getMin() > plan.getStartTime(audio)) {
				// Clip the duration of the audio clip so that it ends at the
				// start of the overlap.
				double availableTime = overlapRange.getMin()
					- plan.getStartTime(audio);
				double currentTime = plan.getDuration(audio);
				double newDuration = Math.min(currentTime, availableTime);
				plan.setAudioDuration(audio, newDuration, false);
			} else {
				// Move the start time of the audio clip to the end of the
				// overlap, keeping its end time.
				double oldEndTime = plan.getStartTime(audio)
					+ plan.getDuration(audio);
				double newStartTime = overlapRange.getMax();
				double newDuration = oldEndTime - newStartTime;
				// A clip that would end at or before the overlap end cannot be kept, so the
				// conflict is reported at the overlap's end time.
				if (newDuration <= 0) {
					throw new AnimationRules.PlanException(overlapRange.getMax(), plan,
						new LocalizedString.Basic(
							"AnimationRules.cannotResolveAudioConflict",
							audio.getName()));
				}
				plan.setAudioStartTime(audio, newStartTime, false);
				plan.setAudioDuration(audio, newDuration, false);
			}
		}
	}

	@Override
	protected void validateImplementation(Plan plan, Document document,
		List<AnimationRules.PlanException> exceptionList) {
		super.validateImplementation(plan, document, exceptionList);
		VisualTreeAnimation animation = (VisualTreeAnimation) document.getRoot();

		// Walk the visual track and check each scene against the audio.
		Iterator<Plan.VisualStubNode> visualTrack = plan.getVisualTrackIterator(document);
		// Start times are cumulative: each visual element begins where the previous one ends, so
		// startTime must advance for every element, not only for scenes.
		double startTime = 0;
		while (visualTrack.hasNext()) {
			Plan.VisualStubNode node = visualTrack.next();
			double duration = node.getDuration();
			if (node.getType() == Plan.VisualElementType.CANVAS_GROUP) {
				duration = node.getDuration();
				validateSceneAudioCollisions(plan, animation, node, startTime,
					duration, exceptionList);
			}
			startTime += duration;
		}
	}

	private void validateSceneAudioCollisions(Plan plan,
		VisualTreeAnimation anim, Plan.VisualStubNode scene, double startTime,
		double duration, List<AnimationRules.PlanException> exceptionList) {
		// Time range of the scene
		NumberRange sceneRange = new NumberRange(startTime, startTime
			+ duration, scene);
		// Check scene for collisions against audio tracks 0 and 1.
		for (int a = 0; a < 2; a++) {
			AudioTrack audioTrack = anim.getAudioTrack(a);
			Iterator<Plan.AudioStubNode> iter = plan.getAudioTrackIterator(
				anim.getDocument(), a);
			while (iter.hasNext()) {
				Plan.AudioStubNode node = iter.next();
				double audioStartTime = node.getStartTime();
				double audioDuration = node.getDuration();
				double audioEndTime = audioStartTime + audioDuration;

				// Compare the time range of the audio clip with the time range
				// of the scene.
				if (sceneRange.contains(audioStartTime, audioEndTime)) {
					// fully contained in scene. Great! No problem.
				} else if (sceneRange.collidesWith(audioStartTime, audioEndTime)) {
					// Partially contained in scene. Record a collision.
					Plan.AudioStubNode audioStub = new Plan.AudioStubNode(node.getID(),
						audioTrack.getID(), node.getName(), audioStartTime,
						audioDuration);
					// The collision is reported at the end of the shared range, which is the scene
					// boundary the clip crosses.
					double collisionTime = sceneRange
						.getOverlap(
							new NumberRange(audioStartTime, audioEndTime))
						.getMax();
					exceptionList.add(new AudioSceneCollisionException(
						collisionTime, plan, audioStub, scene, startTime,
						duration));
				} else {
					// No overlap whatsoever. Great.
				}
			}
		}
	}

	/**
	 * Check if the two given number lines can be unified. Only return true if
	 * the superclass allows it and, for tracks other than the background
	 * track, no new range crosses a scene boundary.
	 * 
	 * @param newlyTransformedNumberLine
	 *            In context of this software, this is the number line created
	 *            as a result of a copy/paste into Storyboard
	 */
	@Override
	protected boolean isValidUnion(NumberLine newlyTransformedNumberLine,
		NumberLine existingNumberLine, VisualTreeAnimation anim,
		int targetAudioTrack) {
		boolean b = super.isValidUnion(newlyTransformedNumberLine,
			existingNumberLine, anim, targetAudioTrack);
		if (!b) {
			return false;
		}

		// If the added track is for background music, then we do not need to
		// validate the scene boundaries.
		boolean backgroundAudioTrack = targetAudioTrack == 2;
		if (!backgroundAudioTrack) {
			// For unifications, perform validation that scenes do not collide

			// Get the ranges of the new number line
			NumberRange[] ranges = newlyTransformedNumberLine.getNumberRanges();

			// Span through visual elements to figure out their positions
			VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();
			for (int a = 0; a < visualRoot.getChildCount(); a++) {
				DocumentNode child = visualRoot.getChildAt(a);
				// Don't need to validate standalone canvases, since they act as
				// "scenes" themselves.
				if (child instanceof VisualCanvasGroup) {
					VisualCanvasGroup vcg = (VisualCanvasGroup) child;
					double startTime = visualRoot.getStartTimeOfGroup(vcg);
					double endTime = startTime + vcg.getDuration();
					NumberRange vcgRange = new NumberRange(startTime, endTime,
						vcg);
					for (int c = 0; c < ranges.length; c++) {
						// A range that lies fully inside or fully outside a scene is allowed; only
						// a range that straddles a scene boundary rejects the union.
						if (!vcgRange.contains(ranges[c])
							&& vcgRange.collidesWith(ranges[c])) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * If the destination is inside a scene, replace any VisualCanvasGroup
	 * nodes with their component VisualCanvas nodes, so that no scene gets
	 * nested.
	 */
	private DocumentNode[] flattenIfNecessary(DocumentNode[] visualNodes,
		TreePosition pos) {
		// The position counts as inside a scene when its parent's parent is a scene group; scenes
		// are then replaced by their canvases because scenes may not nest.
		if (pos.parent.getParent() instanceof VisualCanvasGroup) {
			List<VisualCanvas> flattenedList = new Vector<VisualCanvas>();
			for (int a = 0; a < visualNodes.length; a++) {
				if (visualNodes[a] instanceof VisualCanvas) {
					flattenedList.add((VisualCanvas) visualNodes[a]);
				} else if (visualNodes[a] instanceof VisualCanvasGroup) {
					VisualCanvasGroup vcg = (VisualCanvasGroup) visualNodes[a];
					VisualCanvas[] canvases = vcg.getAllCanvases();
					for (int b = 0; b < canvases.length; b++) {
						flattenedList.add(canvases[b]);
					}
				}
			}
			visualNodes = flattenedList.toArray(new VisualCanvas[flattenedList
				.size()]);
		}
		return visualNodes;
	}

	@Override
	public AddNodesPlan createAddVisualElementsPlan(
		DocumentNode[] newVisualData, TreePosition pos,
		final AddAction.AddType type) {
		newVisualData = flattenIfNecessary(newVisualData, pos);

		return super.createAddVisualElementsPlan(newVisualData, pos, type);
	}

	@Override
	public AddNodesPlan createAddVisualElementsPlan(
		DocumentNode[] newVisualData, TreePosition pos,
		final AddAction.AddType type, final DocumentNode[] selectionAfterAction) {

		newVisualData = flattenIfNecessary(newVisualData, pos);

		return super.createAddVisualElementsPlan(newVisualData, pos, type,
			selectionAfterAction);
	}

	/**
	 * Extract the scenes that are entirely contained in the given nodes:
	 * scenes given directly, and scenes whose canvases are all given.
	 */
	protected static VisualCanvasGroup[] getScenes(DocumentNode[] nodes) {
		Set<VisualCanvasGroup> VCGs = new HashSet<VisualCanvasGroup>();
		Set<VisualCanvasGroup> partialVCGs = new HashSet<VisualCanvasGroup>();
		Set<VisualCanvas> canvases = new HashSet<VisualCanvas>();
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] instanceof VisualCanvasGroup) {
				VCGs.add((VisualCanvasGroup) nodes[a]);
			} else if (nodes[a] instanceof VisualCanvas) {
				canvases.add((VisualCanvas) nodes[a]);
				// This assumes every given canvas has a VisualCanvasGroup parent; the cast fails
				// otherwise.
				partialVCGs.add((VisualCanvasGroup) nodes[a].getParent());
			}
		}
		// Scenes that are given directly need no completeness check.
		partialVCGs.removeAll(VCGs);
		Iterator<VisualCanvasGroup> iter = partialVCGs.iterator();
		while (iter.hasNext()) {
			VisualCanvasGroup vcg = iter.next();
			boolean entirelyPresent = true;
			// A scene counts as given only if every one of its canvases was selected. A scene with
			// zero canvases passes this check trivially.
			for (int a = 0; a < vcg.getCanvasCount() && entirelyPresent; a++) {
				if (!canvases.contains(vcg.getCanvas(a))) {
					entirelyPresent = false;
				}
			}
			if (entirelyPresent) {
				VCGs.add(vcg);
			}
		}
		return VCGs.toArray(new VisualCanvasGroup[VCGs.size()]);
	}

	/**
	 * Extract the audio that lies entirely within the time range of the given
	 * scene.
	 * 
	 * @param vcg
	 *            the scene.
	 */
	protected static AudioEntry[] getAudioForScene(VisualCanvasGroup vcg) {
		VisualTreeAnimation anim = (VisualTreeAnimation) vcg.getDocument()
			.getRoot();
		VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();
		double startTime = visualRoot.getStartTimeOfGroup(vcg);
		double endTime = startTime + vcg.getDuration();
		NumberRange range = new NumberRange(startTime, endTime, vcg);

		// Consider every audio track except the last one.
		// Select audio that is contained inside the scene lifetime.
		Set<AudioEntry> audio = new HashSet<AudioEntry>();
		// The last track is skipped as background music. Only clips lying wholly inside the scene
		// are kept; partial overlaps are excluded.
		for (int a = 0; a < anim.getAudioTrackCount() - 1; a++) {
			AudioTrack track = anim.getAudioTrack(a);
			for (int b = 0; b < track.getAudioEntryCount(); b++) {
				AudioEntry e = track.getAudioEntry(b);
				if (range.contains(e.getStartTime(), e.getStartTime()
					+ e.getDuration())) {
					audio.add(e);
				}
			}
		}
		return audio.toArray(new AudioEntry[audio.size()]);
	}

	/**
	 * Remove all audio elements from the given array that are already
	 * present on the plan. Entries of the given array that are present on the
	 * plan are set to null.
	 */
	private static AudioEntry[] getAudioNotAlreadyPresent(
		AudioEntry[] audioArray, Plan plan) {
		// How many audio items are not already present in the plan?
		int ctr = 0;
		// This mutates the caller's array: entries already in the plan are set to null. The second
		// pass then compacts the remaining entries in their order.
		for (int a = 0; a < audioArray.length; a++) {
			if (plan.contains(audioArray[a])) {
				audioArray[a] = null;
			} else {
				ctr++;
			}
		}
		AudioEntry[] newArray = new AudioEntry[ctr];
		ctr = 0;
		for (int a = 0; a < audioArray.length; a++) {
			if (audioArray[a] != null) {
				newArray[ctr++] = audioArray[a];
			}
		}
		return newArray;
	}

	/**
	 * Creates a plan to change the duration of one or more VisualCanvas
	 * objects.
	 */
	@Override
	public Plan createChangeDurationPlan(VisualCanvas[] canvas, float[] duration)
		throws AnimationRules.PlanException {
		Plan plan = new Plan();

		for (int a = 0; a < canvas.length; a++) {

			// Use a time scale of at least 600 units per second.
			int timeScale = Math.max(canvas[a].getTimeScale(), 600);
			int newCadence = (int) (duration[a] * timeScale);
			plan.setCanvasDuration(canvas[a], newCadence, timeScale, true);
		}
		// This uses canvas[0], so an empty array throws here after the loop. Audio is first
		// shifted after the last changed canvas, then realigned to the scenes.
		plan.displaceAudioAfterLastCanvasModification(canvas[0].getDocument());
		plan.displaceAudioRelativeToScenes(canvas[0].getDocument());
		return plan;
	}

	@Override
	public Plan createReorderPlan(DocumentNode[] selection,
		TreePosition newPosition) throws AnimationRules.PlanException {
		Plan plan = super.createReorderPlan(selection, newPosition);

		VisualCanvasGroup[] scenes = getScenes(selection);
		boolean parentIsScene = newPosition.parent.getParent() instanceof VisualCanvasGroup;
		// A reorder that would place one or more whole scenes inside another scene is refused; the
		// time points the UI at the drop position.
		if (scenes.length > 0 && parentIsScene) {
			Document doc = newPosition.parent.getDocument();
			VisualTreeAnimation anim = (VisualTreeAnimation) doc.getRoot();
			double time;
			// With no sibling the drop is at the start of the target scene; otherwise it is at the
			// sibling canvas, which is assumed to be a VisualCanvas.
			if (newPosition.sibling == null) {
				time = anim.getVisualCanvasGroup().getStartTimeOfGroup(
					(VisualCanvasGroup) newPosition.parent);
			} else {
				time = anim.getVisualCanvasGroup().getStartTimeOfCanvas(
					(VisualCanvas) newPosition.sibling);
			}

			// throw a plan exception about nesting the scene(s)
			if (scenes.length == 1) {
				LocalizedString string = new LocalizedString.Basic(
					"AnimationRules.singleNestedSceneError",
					scenes[0].getName());
				AnimationRules.PlanException nestException = new AnimationRules.PlanException(time, plan,
					string);
				throw nestException;
			}

			// Multiple scenes selected
			AnimationRules.PlanException nestException = new AnimationRules.PlanException(time, plan,
				"AnimationRules.multipleNestedScenesError");
			throw nestException;
		}
		return plan;
	}

	@Override
	public void importAnimation(VisualTreeAnimation animation) {
		super.importAnimation(animation);

		// On import, flatten nested scenes and scenes that audio only
		// partially overlaps. Scenes are tracked by ID and skipped if an
		// earlier flatten already removed them from the document.
		Set<Plan.VisualStubNode> scenesToFlatten = new HashSet<Plan.VisualStubNode>();

		DocumentNode visualRoot = animation.getVisualCanvasGroup();
		for (int a = 0; a < visualRoot.getChildCount(); a++) {
			if (visualRoot.getChildAt(a) instanceof VisualCanvasGroup) {
				VisualCanvasGroup scene = (VisualCanvasGroup) visualRoot
					.getChildAt(a);
				// Collect scenes nested inside this scene.
				for (int b = 0; b < scene.getChildCount(); b++) {
					if (scene.getChildAt(b) instanceof VisualCanvasGroup) {
						Plan.VisualStubNode nestedScene = new Plan.VisualStubNode(scene
							.getChildAt(b));
						scenesToFlatten.add(nestedScene);
					}
				}
			}
		}

		// Check audio/scene collisions.
		boolean repeat = true;
		// Flattening a scene changes the document, so validation is rerun until a pass reports no
		// audio/scene collision. Each pass flattens at least one reported scene, and the number of
		// scenes is finite, so the loop ends.
		while (repeat) {
			repeat = false;
			Plan plan = new Plan();
			List<AnimationRules.PlanException> list = plan
				.getValidationExceptions(animation.getDocument());
			for (int a = 0; a < list.size(); a++) {
				if (list.get(a) instanceof AudioSceneCollisionException) {
					AudioSceneCollisionException e = (AudioSceneCollisionException) list
						.get(a);
					scenesToFlatten.add(e.scene);
					repeat = true;
				}
			}
			for (Plan.VisualStubNode scene : scenesToFlatten) {
				// A scene may already be gone from the document because it was nested in, or equal
				// to, a scene flattened earlier in this pass; looking it up by ID skips those.
				if (animation.getDocument().getObjectByID(scene.id) != null) {
					flatten(animation, scene.id);
				}
			}
			// Without this clear, scenes already flattened would be looked up again on every later
			// pass.
			scenesToFlatten.clear();
		}
	}

	private void flatten(VisualTreeAnimation animation, long sceneID) {
		// Get the VisualCanvasGroup
		VisualCanvasGroup vcg = (VisualCanvasGroup) animation.getDocument()
			.getObjectByID(sceneID);
		// An unknown ID is treated as a caller error, because importAnimation checks presence
		// before calling.
		if (vcg == null) {
			throw new NullPointerException();
		}
		VisualCanvas[] canvases = vcg.getAllCanvases();
		VisualCanvasGroup parent = (VisualCanvasGroup) vcg.getParent();
		int index = parent.getIndex(vcg);
		parent.remove(index);
		// Inserting in reverse at the same index keeps the canvases in their original order where
		// the group stood. For example, canvases A,B,C at index 3 give A at 3, B at 4, C at 5.
		for (int a = canvases.length - 1; a >= 0; a--) {
			parent.insert(canvases[a], index);
		}
	}

	@Override
	public void relayExceptions(ApplicationFrame<?> appFrame,
		List<AnimationRules.PlanException> planExceptions) {
		if (planExceptions.size() == 0) {
			return;
		}

		System.err.println("FramesAnimationRules: listing "
			+ planExceptions.size() + " plan exceptions:");
		for (int a = 0; a < planExceptions.size(); a++) {
			ErrorManager.println(planExceptions.get(a));
		}

		// Collect the times of all problems, in sorted order.
		TreeSet<Double> times = new TreeSet<Double>();
		for (int a = 0; a < planExceptions.size(); a++) {
			AnimationRules.PlanException e = planExceptions.get(a);
			double[] t = e.getTimes();
			for (int b = 0; b < t.length; b++) {
				// The TreeSet drops duplicate times and sorts them, so times[0] below is the
				// earliest problem.
				times.add(new Double(t[b]));
			}
		}

		// A single problem shows its own message; several show a generic summary, with the first
		// exception's plan featured.
		if (planExceptions.size() == 1) {
			showPlanExceptionDialog((FRWindow) (Object) appFrame, planExceptions.get(0)
				.getPlan(), planExceptions.get(0).getLocalizedMessage(), times
				.toArray(new Double[times.size()]));
		} else {
			showPlanExceptionDialog((FRWindow) (Object) appFrame, planExceptions.get(0)
				.getPlan(), Strings.Get("AnimationRules.error.multipleProblems"),
				times.toArray(new Double[times.size()]));
		}
	}

	private Map<FRWindow, JComponent> contentPanels = new Hashtable<FRWindow, JComponent>();

	private void showPlanExceptionDialog(final FRWindow window,
		final Plan featuredPlan, final String message, final Double[] times) {
		// Swing components may only be touched on the event dispatch thread, so off-thread calls
		// re-enter this method there and return.
		if (!SwingUtilities.isEventDispatchThread()) {
			MiscAWT.runInEventDispatchThread(true, true, new Runnable() {
				public void run() {
					showPlanExceptionDialog(window, featuredPlan, message,
						times);
				}
			});
			return;
		}

		VisualTreeAnimationComponent comp = null;
		// The plan is shown in the storyboard if it is visible, otherwise in the timeline, and it
		// scrolls to the earliest problem time.
		if (window.storyboard.isShowing()) {
			comp = window.storyboard;
		} else if (window.timeline.isShowing()) {
			comp = window.timeline;
		}
		if (featuredPlan != null && comp != null) {
			comp.getUI().displayPlan(featuredPlan);
		}
		if (times.length > 0 && comp != null) {
			int x = comp.getUI().getXForTime(times[0]);
			comp.scrollRectToVisible(new Rectangle(x, 0, 1, 1));
		}

		// One warning dialog per window. A second report for the same window updates the open
		// dialog's text instead of stacking a new one; the entry stays in the map while the dialog
		// is showing.
		if (contentPanels.get(window) == null) {
			String dialogTitle = Strings.Get("AnimationRules.errorDialogTitle");
			JComponent myContent = QDialog.createContentPanel(null, message,
				null, true);
			contentPanels.put(window, myContent);
			// The UI changes below run only after this call returns, so the shown plan stays
			// visible while the warning is open.
			QDialog.showDialog(window, dialogTitle, QDialog.WARNING_MESSAGE,
				myContent, new JComponent[] {}, DialogFooter.CANCEL_OPTION,
				DialogFooter.CANCEL_OPTION, null, null,
				DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);

			// Remove the displayed plan from Timeline and Storyboard
			window.timeline.getUI().removePlan();
			window.storyboard.getUI().removePlan();
			contentPanels.remove(window);
		} else {
			JComponent myContent = contentPanels.get(window);
			Window w = SwingUtilities.getWindowAncestor(myContent);
			JTextComponent textComponent = getTextComponent(myContent);
			textComponent.setText(message);
			w.pack();
		}
	}

	private JTextComponent getTextComponent(JComponent jc) {
		if (jc instanceof JTextComponent) {
			return (JTextComponent) jc;
		}
		for (int a = 0; a < jc.getComponentCount(); a++) {
			if (jc.getComponent(a) instanceof JComponent) {
				JTextComponent jtc = getTextComponent((JComponent) jc
					.getComponent(a));
				if (jtc != null) {
					// Depth-first search: the first text component found in child order wins, and
					// null means the panel holds none.
					return jtc;
				}
			}
		}
		return null;
	}
}
