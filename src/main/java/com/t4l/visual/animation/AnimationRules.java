package com.t4l.visual.animation;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.Function;
import com.t4l.math.LinearFunction;
import com.t4l.math.NumberRange;
import com.t4l.prefs.PreferenceManager;
import com.t4l.reflect.Reflection;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class AnimationRules {
	public static class PlanException extends Exception implements Serializable {
		private static final long serialVersionUID = 1L;
		protected final Plan plan;
		protected double[] times;
		public PlanException(double time, Plan plan, String localizationKey) {
			this(new double[] { time }, plan, localizationKey);
		}
		public PlanException(double time, Plan plan, LocalizedString localizedString) {
			this(new double[] { time }, plan, localizedString);
		}
		public PlanException(double[] times, Plan plan, String localizationKey) {
			this(times, plan, new LocalizedString.Basic(localizationKey));
		}
		public PlanException(double[] times, Plan plan, LocalizedString string) {
			super(string.getLocalizedText());
			this.plan = plan;
			if(times==null) this.times = new double[0];
			else {
				this.times = new double[times.length];
				System.arraycopy(times, 0, this.times, 0, times.length);
			}
		}
		public double[] getTimes() {
			double[] t = new double[times.length];
			System.arraycopy(times, 0, t, 0, t.length);
			return t;
		}
		public Plan getPlan() {
			return plan;
		}
	}

	
	public static class AudioCollisionException extends PlanException {
		private static final long serialVersionUID = 1L;
		Plan.AudioStubNode audio1, audio2;
		final double overlap;
		final NumberRange overlapRange;
		public AudioCollisionException(double time, Plan plan, Plan.AudioStubNode audio1, Plan.AudioStubNode audio2) {
			super( time,
					plan,
					new LocalizedString.Basic("AnimationRules.oneAudioOneAudioConflict",
						new String[] { 
							audio1.getName(),
							audio2.getName()
						}));
			this.audio1 = audio1;
			this.audio2 = audio2;
			
			// Each range spans from the audio's planned start to start plus duration. The overlap
			// width is used to rank alternative plans.
			NumberRange range1 = new NumberRange(plan.getStartTime(audio1), plan.getStartTime(audio1)+plan.getDuration(audio1) );
			NumberRange range2 = new NumberRange(plan.getStartTime(audio2), plan.getStartTime(audio2)+plan.getDuration(audio2) );
			overlapRange = range1.getOverlap(range2);
			overlap = overlapRange.getMax() - overlapRange.getMin();
		}
		public long[] getAudioIDs() {
			return new long[]{ audio1.getID(), audio2.getID() };
		}
		
		/**
		 * The id must belong to one of the two colliding entries; any other id is rejected.
		 */
		public void clipAudio(long id) throws PlanException {
			if(id==audio1.getID()) {
				clip(audio1);
			} 
			else if(id==audio2.getID()) {
				clip(audio2);
			}
			else throw new IllegalArgumentException("unrecognized id = "+id);
		}
		
		/**
		 * Shortens or shifts one audio entry so it no longer covers overlapRange, moving it only
		 * within the plan.
		 */
		private void clip(Plan.AudioStubNode audio) throws PlanException {
			//if audio begins before intersect region, we prefer to cut its duration
			if(overlapRange.getMin() > plan.getStartTime(audio)) {
				double availableTime = overlapRange.getMin() - plan.getStartTime(audio);
				double currentTime = plan.getDuration(audio);
				double newDuration = Math.min(currentTime, availableTime);
				plan.setAudioDuration(audio, newDuration, false);
			}
			//otherwise we move it forward in time and/or cut its duration
			else {
				double oldEndTime = plan.getStartTime(audio) + plan.getDuration(audio);
				double newStartTime = overlapRange.getMax();
				// The entry keeps its old end time. If it ends at or before the end of the
				// overlap, no positive duration remains and the conflict is reported instead.
				double newDuration = oldEndTime - newStartTime;
				if(newDuration<=0) {
					throw new PlanException(overlapRange.getMax(), plan, 
							new LocalizedString.Basic("AnimationRules.cannotResolveAudioConflict", audio.getName()));
				}
				plan.setAudioStartTime(audio, newStartTime, false);
				plan.setAudioDuration(audio, newDuration, false);
			}
		}
	}

	
	private static AnimationRules globalRules = null;
	private static AnimationRules defaultRules = new FramesAnimationRules();
	
	/**
	 * Affects get() only until globalRules has been cached.
	 */
	public static void setDefault(AnimationRules rules) {
		if(rules==null) throw new NullPointerException();
		defaultRules = rules;
	}
	
	/**
	 * The rules are resolved lazily once and cached. If the class named in preferences cannot be
	 * created, the default rules are used.
	 */
	public static AnimationRules get() {
		if(globalRules==null) {
			String className = PreferenceManager.roaming.getString("animationRules.className",null);
			if(className==null) {
				globalRules=defaultRules;
			}
			else {
				try {
					globalRules = (AnimationRules)Reflection.create(className,true);
				}
				finally {
					// Runs even when Reflection.create throws, so globalRules is never left null.
					// The exception still propagates to the caller.
					if(globalRules==null) globalRules=defaultRules;
				}
			}
		}
		return globalRules;
	}
	
	public AnimationRules() {
	}
 	
	public abstract Plan createReorderPlan(DocumentNode[] selection, TreePosition position) throws PlanException;
	
	/**
	 * Every selected node is recorded as selected in the plan, including types that are neither
	 * audio nor canvases. Audio is displaced only when at least one canvas or group was resized.
	 */
	public Plan createResizePlan(DocumentNode[] selection, LinearFunction timeFunction) throws PlanException {
		Plan plan = new Plan();
		int visualElements=0;
		for(int i=0; i < selection.length; i++) {
			if(selection[i] instanceof AudioEntry) {
				AudioEntry e = (AudioEntry)selection[i];
				double startTime = e.getStartTime();
				double endTime = e.getDuration()+startTime;
				double newStartTime = timeFunction.evaluate(startTime);
				double newEndTime = timeFunction.evaluate(endTime);
				// A time function that reverses time would give a negative duration, so it is
				// rejected.
				if(newEndTime < newStartTime) throw new IllegalArgumentException("end time ("+newEndTime+") < start time ("+newStartTime+")");
				plan.setAudioStartTime(e, newStartTime, true);
				plan.setAudioDuration(e, newEndTime-newStartTime, true);
			}
			else if(selection[i] instanceof VisualCanvas) {
				VisualCanvas canvas= (VisualCanvas)selection[i];
				adjustCanvasDuration(plan, canvas, timeFunction);
				visualElements++;
			}
			else if(selection[i] instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg = (VisualCanvasGroup)selection[i];
				for(int j=0; j < vcg.getCanvasCount(); j++) {
					VisualCanvas canvas = vcg.getCanvas(j);
					adjustCanvasDuration(plan, canvas, timeFunction);
				}
				visualElements++;
			}
			plan.selectedIDs.add( selection[i].getID() );
		}
		
		if(visualElements>0) {
			plan.displaceAudioAfterLastCanvasModification(selection[0].getDocument());
		}
		return plan;
	}
	
	private void adjustCanvasDuration(Plan plan, VisualCanvas canvas, Function timeFunction) {
		VisualTreeAnimation anim = (VisualTreeAnimation)canvas.getDocument().getRoot();
		double startTime = anim.getVisualCanvasGroup().getStartTimeOfCanvas(canvas);
		double endTime = startTime+canvas.getDuration();
		startTime = timeFunction.evaluate(startTime);
		endTime = timeFunction.evaluate(endTime);
		if(endTime < startTime) throw new IllegalArgumentException("end time ("+endTime+") < start time ("+startTime+")");
		double newDuration = endTime-startTime;
		// At least 600 units per second are used so the rescaled duration keeps sub-frame
		// precision. Adding .5 rounds to the nearest unit: 1.2345 s at 600 gives 741.2, which
		// becomes 741.
		int timeScale = Math.max(600, canvas.getTimeScale());
		int newCadence = (int)(newDuration*timeScale+.5);
		
		plan.setCanvasDuration(canvas, newCadence, timeScale, false);
	}
	
	public Plan createChangeDurationPlan(VisualCanvas[] canvas, float[] duration) throws PlanException {
		// Assumes every canvas belongs to the same document as canvas[0]. The duration array must
		// be at least as long as the canvas array.
		VisualTreeAnimation animation = (VisualTreeAnimation)canvas[0].getDocument().getRoot();
		VisualCanvasGroup visualRoot = animation.getVisualCanvasGroup();
		
		Plan plan = new Plan();
		for(int i=0; i < canvas.length; i++) {
			int timeScale = canvas[i].getTimeScale();
			// Truncates, unlike the resize path: 0.9999 s at 600 units becomes 599.
			int newCadence = (int)(duration[i]*timeScale);
			plan.setCanvasDuration(canvas[i], newCadence, timeScale, true);
		}
		plan.displaceAudioAfterLastCanvasModification(visualRoot.getDocument());
		return plan;
	}
	
	public Plan createChangeDurationPlan(AudioEntry[] audio, float duration) throws PlanException {
		Plan plan = new Plan();
		for(int i=0; i <audio.length; i++) {
			plan.setAudioDuration(audio[i], duration, true);
		}
		return plan;
	}
	
	public abstract Plan createTranslatePlan(AudioEntry[] audio, double shift, int track) throws PlanException;
	
	/**
	 * @param plan the plan to be validated using this implementation
	 * @param document the document the plan applies to
	 * @return the problems found; these are also stored in the plan
	 */
	public final List<PlanException> validate(Plan plan, Document document) {
		// Validation results are stored in the plan as well as returned.
		List<PlanException> list = new ArrayList<PlanException>();
		validateImplementation(plan, document, list);
		plan.setValidationExceptions(list);
		return list;
	}
	
	protected abstract void validateImplementation(Plan plan, Document document, List<PlanException> list);

	private List<TransitionCanvas> getTransitionCanvases(VisualCanvas[] canvases) {
		List<TransitionCanvas> list = new Vector<TransitionCanvas>(canvases.length);
		for(int i=0; i < canvases.length; i++) {
			if(canvases[i] instanceof TransitionCanvas) list.add((TransitionCanvas)canvases[i]);
		}
		return list;
	}
	
	public Plan createDistributeCanvasesPlan(AudioEntry audio, VisualCanvas[] canvases) throws LockedException, PlanException {
		VisualTreeAnimation animation = (VisualTreeAnimation)audio.getDocument().getRoot();
		// The audio is later moved to the start of the first given canvas, measured before
		// transitions are filtered out.
		double startTime = animation.getVisualCanvasGroup().getStartTimeOfCanvas(canvases[0]);
		double audioDuration = audio.getDuration();
		
		//ignore transition canvases, as long as they leave some of the audio duration to distribute
		List<TransitionCanvas> transitionCanvases = getTransitionCanvases(canvases);
		// Transition canvases are dropped only when at least one normal canvas remains and their
		// total time is shorter than the audio. Otherwise every canvas shares the full audio
		// duration equally.
		if(transitionCanvases.size()!=canvases.length) {
			double transitionCanvasDuration=0;
			List<VisualCanvas> normalCanvases = new Vector<VisualCanvas>();
			for(int i=0; i < canvases.length; i++) {
				if(transitionCanvases.contains(canvases[i])) transitionCanvasDuration += canvases[i].getDuration();
				else normalCanvases.add(canvases[i]);
			}
			if(transitionCanvasDuration < audioDuration) {
				audioDuration-=transitionCanvasDuration;
				canvases = normalCanvases.toArray(new VisualCanvas[normalCanvases.size()]);
			}
		}
		
		Plan plan = new Plan();
		double duration = audioDuration/canvases.length;
		int timescale = 600;
		// Rounding adds .5 before Math.round, so the cadence lands one tick above the rounded
		// value. With 10 s of audio over 3 canvases, 3.3333*600 = 2000, plus .5 rounds to 2001.
		// The canvases together cover at least the audio length, never less.
		int cadence = (int)Math.round(duration*timescale+.5);
		for(int i=0; i < canvases.length; i++) {
			plan.setCanvasDuration(canvases[i], cadence, timescale, true);
		}
		plan.setAudioStartTime(audio, startTime, true);
		plan.displaceAudioAfterLastCanvasModification(audio.getDocument());
		return plan;
	}
	
	/**
	 * @param tryOtherTracks if true, and if we get the same "this should start at X but
	 * 				there's a 15 second overlap" error, try the plan on another track
	 * 				to see if we can get a lesser overlap.
	 */
	public Plan createAddAudioPlan(Document document, AudioEntry newAudioEntry, boolean matchDuration, boolean selectNewAudio, int requestedTrackIndex, boolean tryOtherTracks) throws PlanException {
		VisualTreeAnimation anim = (VisualTreeAnimation)document.getRoot();
		Plan bestPlan=null; double smallestOverlap = Double.MAX_VALUE;
		for(int i=0; i < anim.getAudioTrackCount(); i++) {
			// Tracks are tried starting at the requested index and wrapping around. With 3 tracks
			// and a requested index of 2, the order is 2, 0, 1.
			int trackIndex = (i + requestedTrackIndex) % anim.getAudioTrackCount();
			AudioTrack audioTrack = anim.getAudioTrack(trackIndex);
			Plan plan = createAddAudioPlan(audioTrack, newAudioEntry, matchDuration, selectNewAudio);
			
			List<PlanException> problems = get().validate(plan, document);
			if(problems.size()==0) {
				//no problems: this is the ideal solution.
				return plan;
			}
			else if(problems.size()==1 && problems.get(0) instanceof AudioCollisionException) {
				AudioCollisionException aec = (AudioCollisionException)problems.get(0);
				// A collision plan is kept as a fallback only when the new audio's start lies
				// outside the overlap and the overlap is smaller than any seen so far. The first
				// plan with no problems is returned at once.
				if(!aec.overlapRange.contains(plan.getStartTime(newAudioEntry)) && aec.overlap<smallestOverlap) {
					bestPlan=plan;
					smallestOverlap = aec.overlap;
				}
			}
			else if(problems.size()==1 && problems.get(0) instanceof FramesAnimationRules.AudioSceneCollisionException) {
				FramesAnimationRules.AudioSceneCollisionException aec = (FramesAnimationRules.AudioSceneCollisionException)problems.get(0);
				if(!aec.overlapRange.contains(plan.getStartTime(newAudioEntry)) && aec.overlap<smallestOverlap) {
					bestPlan=plan;
					smallestOverlap = aec.overlap;
				}
			}
			// When other tracks are not wanted, only the requested track is tried. A plan with
			// unresolved problems then makes this method throw.
			if(!tryOtherTracks) break;
		}
		if(bestPlan==null) {
			// Reached when no track gave a clean plan or a single collision with a usable overlap.
			// The exception carries a null plan.
			throw new PlanException(newAudioEntry.getStartTime(), null, new LocalizedString.Basic("AudioError3", newAudioEntry.getName()));
		}
		return bestPlan;
	}

	public Plan createAddAudioPlan(AudioTrack destinationAudioTrack, AudioEntry newAudioEntry, boolean matchDuration, boolean selectNewAudio) {
		if(destinationAudioTrack==null) throw new NullPointerException("audio track is null");
		if(newAudioEntry==null) throw new NullPointerException("audio entry is null");
		DomDocument doc = destinationAudioTrack.getDocument();
		if(newAudioEntry.getDocument()==doc) throw new IllegalArgumentException("\""+newAudioEntry.getName()+"\" is already part of this document");
		// The entry gets an ID that is unique in the target document before it is planned, so the
		// plan and the selection can refer to it.
		newAudioEntry.requestID(DocumentNodeUtils.generateUniqueID((long)(Math.random()*Long.MAX_VALUE), doc, null));
		
		AddNodesPlan plan = new AddNodesPlan(TreePosition.forNewChild(destinationAudioTrack), new DocumentNode[]{ newAudioEntry }, AddAction.AddType.AUDIO, null);
		if(matchDuration) {
			//look for the canvas that overlaps the start time of the new AudioEntry.
			Plan.VisualStubNode canvas = plan.getCanvas(doc, plan.getStartTime(newAudioEntry)+.001); //look for the canvas just after the start time
			//if the audio extends past the canvas, increase the canvas's duration
			double canvasEndTime = canvas.getDuration()+plan.getStartTime(doc, canvas);
			double audioEndTime  = plan.getStartTime(newAudioEntry) + plan.getDuration(newAudioEntry);
			if(canvasEndTime < audioEndTime) {
				double newDuration = canvas.getDuration()+(audioEndTime-canvasEndTime);
				// Adding .99 rounds up, so the canvas is never shorter than the audio. For
				// example, 2.0004 s gives 1200.24, which becomes 1201.
				plan.setCanvasDuration(canvas, (int)(600*newDuration+.99), 600, false);
				// Lengthening the canvas pushes later content along, so audio after it is
				// displaced to follow.
				plan.displaceAudioAfterLastCanvasModification(doc);
			}
		}
		
		if(selectNewAudio) {
			plan.selectedIDs.add(newAudioEntry.getID());
		}
		
		return plan;
	}

	public void relayExceptions(ApplicationFrame<?> appFrame, List<PlanException> planExceptions) {
		// Exceptions are only printed here; appFrame is not used.
		for(int i=0; i < planExceptions.size(); i++) {
			planExceptions.get(i).printStackTrace();
		}
	}

	/**
	 * Creates a Plan to import the source animation into the destination animation/tree.
	 * @param pos the position of the subtree 
	 */
	public Plan createImportAnimationPlan(VisualTreeAnimation source, TreePosition pos, String name) {
		return	createImportAnimationPlan(source, pos, name, false);
	}
	/**
	 * Creates a Plan to import the source animation into the destination animation/tree.
	 * @param pos the position of the subtree 
	 */
	public Plan createImportAnimationPlan(VisualTreeAnimation source, TreePosition pos, String name, boolean preserveVisualTrack) {
		//group everything from the imported animation together.
		VisualTreeAnimation existingAnimation = (VisualTreeAnimation)pos.parent.getDocument().getRoot();
		VisualCanvasGroup newVisualTrack = source.getVisualCanvasGroup();
		DocumentNode[] newVisualData = newVisualTrack.getCanvases();
		
		// Multiple imported canvases are wrapped in one named group, but only when inserting
		// directly under a child of the animation root.
		if(!preserveVisualTrack && newVisualData.length>1 && pos.parent.getParent() instanceof VisualTreeAnimation) {
			//make all visual elements children of a single node
			VisualCanvasGroup newScene = new VisualCanvasGroup(false);
			for(DocumentNode n : newVisualData) newScene.add(n);
			newVisualData=new DocumentNode[] { newScene };
			newScene.setName(name);
		}
		else if(preserveVisualTrack) {
			//assume the visual track has already been grouped
			VisualCanvasGroup animationRoot = source.getVisualCanvasGroup();
			newVisualData = animationRoot.getChildArray();
		}
		AddNodesPlan plan = createAddVisualElementsPlan(newVisualData, pos, AddAction.AddType.NORMAL);
		//to determine which would be the 0 time relative to the start of the animation at pos,
		//we have to know whether pos.sibling is a canvas or a visual scene
		double startTime;
		// The imported audio must start where the imported visuals start. That point depends on
		// whether the nodes go first in a parent or after a sibling canvas or group.
		if(pos.sibling==null) {
			//imported timeline starts at beginning of the parent
			if(pos.parent==existingAnimation.getVisualCanvasGroup()) {
				startTime=0;
			}
			else if(pos.parent instanceof VisualCanvas) {
				throw new IllegalArgumentException("Cannot insert an animation inside a canvas");
			}
			else if (pos.parent instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg = (VisualCanvasGroup)pos.parent;
				startTime = existingAnimation.getVisualCanvasGroup().getStartTimeOfGroup(vcg);
			}
			else {
				throw new RuntimeException("unexpected condition");
			}
		}
		else if(pos.sibling instanceof VisualCanvas) {
			VisualCanvas canvas = (VisualCanvas)pos.sibling;
			//imported timeline starts at end of existing canvas
			double canvasStart = existingAnimation.getVisualCanvasGroup().getStartTimeOfCanvas(canvas);
			// Takes the sibling's duration from the plan, so changes the plan already makes are
			// included.
			double canvasDuration = plan.getDuration(canvas);
			startTime = canvasStart + canvasDuration;
		}
		else if(pos.sibling instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup)pos.sibling;
			double vcgStart = existingAnimation.getVisualCanvasGroup().getStartTimeOfGroup(vcg);
			double vcgDuration = plan.getDuration(vcg);
			startTime = vcgStart + vcgDuration;
		}
		else {
			throw new RuntimeException("unexpected condition");
		}
		// Source track j maps onto existing track j. The existing animation must have at least as
		// many audio tracks as the source.
		for(int j=0; j < source.getAudioTrackCount(); j++) {
			plan.addAudioTrack(source.getAudioTrack(j), existingAnimation.getAudioTrack(j), startTime, AddAction.AddType.NORMAL);
		}
		plan.displaceAudioAfterLastCanvasModification(existingAnimation.getDocument());
		return plan;
	}
	
	/**
	 * Create a new plan to add DocumentNodes to the document's visual track
	 * @param newVisualData the nodes to add
	 * @param pos the location in the tree to add the visual elements
	 */
	public AddNodesPlan createAddVisualElementsPlan(DocumentNode[] newVisualData, TreePosition pos, AddAction.AddType type) {
		return createAddVisualElementsPlan(newVisualData, pos, type, null);
	}
	
	/**
	 * Create a new plan to add DocumentNodes to the document's visual track
	 * @param newVisualData the nodes to add
	 * @param pos the location in the tree to add the visual elements
	 */
	public AddNodesPlan createAddVisualElementsPlan(DocumentNode[] newVisualData, TreePosition pos, AddAction.AddType type, DocumentNode[] selectionAfterAction) {
		// Only canvases and canvas groups may go into the visual track; anything else is rejected
		// before a plan is built.
		for(int i=0; i < newVisualData.length; i++) {
			if(!(newVisualData[i] instanceof VisualCanvas) && !(newVisualData[i] instanceof VisualCanvasGroup)) {
				throw new IllegalArgumentException("illegal object type "+newVisualData[i].getClass().getName());
			}
		}
		AddNodesPlan plan = new AddNodesPlan(pos, newVisualData, type, selectionAfterAction);
		plan.displaceAudioAfterLastCanvasModification(pos.parent.getDocument());
		return plan;
	}
	
	
	/** 
	 * Adds an audio track to the animation if it has fewer than 3.
	 */
	public void importAnimation(VisualTreeAnimation animation) {
		if(animation.getAudioTrackCount()<3) animation.add(new AudioTrack());
	}
	
	public RemoveNodesPlan createRemovePlan(DocumentNode[] selection) {
		RemoveNodesPlan plan = new RemoveNodesPlan(selection);
		// The selection must not be empty; its first node supplies the document.
		plan.displaceAudioAfterLastCanvasModification(selection[0].getDocument());
		return plan;
	}
	
}
