/*
 * Records planned changes to an animation tree, keyed by node ID: audio start times, durations and
 * track indices, canvas cadences and time scales, forced-modified flags, the selection to apply
 * afterward, and arbitrary serializable values. Each query returns the planned value when one is
 * stored and otherwise falls back to the live node. The stub classes and iterators present the
 * timeline as it would look after the plan, with start times found by summing planned durations in
 * order, and the displace methods use that timeline to move audio along with the visual changes.
 * execute validates the plan through AnimationRules, builds actions with createActions (one
 * PlanAction unless overridden), and performs them; PlanAction applies the stored values and keeps
 * the originals for undo. Locks taken with acquireLocks are held in lockInfo until releaseLocks is
 * called.
 */
package com.t4l.visual.animation;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.math.Function;
import com.t4l.math.LinearFunction;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
* A Plan describes how a subtree can be modified (audio start times, durations and
* tracks, and canvas cadences and time scales). The Plan itself can be turned into
* an Action, thus affecting the subtree.
*/
public class Plan implements java.io.Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	* If a Plan modifies the document in any way, it will do so by
	* acquiring a collection of DocumentNodeLock.LockProperties objects and
	* requesting that the Action Manager lock those objects in preparation for the
	* changes it is about to make.  In order to release the locks, both the ID that
	* was used and the collection of DocumentNodeLock.LockProperties objects must
	* be specified.
	*/
	public static class LockInfo {
		/**
		 * Transaction under which the locks were requested; releaseLocks hands the same ID back
		 * together with the properties so the action manager can match them.
		 */
		public long transactionID;
		public Collection<? extends com.t4l.collaboration.locking.DocumentNodeLock.LockProperties> lockProperties;

		public LockInfo(
			long transactionID,
			Collection<? extends com.t4l.collaboration.locking.DocumentNodeLock.LockProperties> lockProperties) {

			this.transactionID = transactionID;
			this.lockProperties = lockProperties;
		}

		/**
		 * Releases the locks first, then flushes any buffered action. A failure while flushing is
		 * printed and swallowed, so the caller goes on even though the locks are already gone.
		 */
		public void releaseLocks(DocumentEditor docEditor) {
			docEditor.getActionManager().releaseLocks(transactionID, lockProperties);
			try {
				docEditor.getActionManager().flushBufferedAction();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	* This class is a serializable stub representation of a DocumentNode. It allows a Plan
	* to be serialized without the entire subtree, and it can describe the state a node
	* would have once the Plan is applied.
	*/
	public static class StubNode implements java.io.Serializable {
		
		private static final long serialVersionUID = 1L;
		
		long id;
		long parentID;
		String name;
		
		/**
		 * When the node has no parent, parentID keeps the field default of 0.
		 */
		private StubNode(DocumentNode node) {
			setID(node.getID());
			setName(node.getName());
			if (node.getParent() != null)
				setParentID(node.getParent().getID());
		}

		/**
		 * Builds a stub from plain values rather than from a live node; the stub subclasses use
		 * it.
		 */
		private StubNode(long id, long parentID, String name) {
			setID(id);
			setName(name);
			setParentID(parentID);
		}

		public long getParentID() {
			return parentID;
		}

		protected void setParentID(long parentID) {
			this.parentID = parentID;
		}

		public long getID() {
			return id;
		}

		public String getName() {
			return name;
		}

		protected void setID(long id) {
			this.id = id;
		}

		/**
		 * Rejects null, so every stub has a name that toString and the MissingCanvasException
		 * messages can print.
		 */
		protected void setName(String name) {
			if (name == null)
				throw new NullPointerException();
			this.name = name;
		}
	}
	
	/**
	 * Tags the kind of visual node a stub was built from. CanvasStubIterator expands CANVAS_GROUP
	 * stubs into their canvases and passes the other two kinds through unchanged.
	 */
	protected enum VisualElementType {
		CANVAS,
		CANVAS_GROUP,
		TRANSITION_CANVAS,
		;
	}
	
	/**
	* This class is a stub representation of a VisualElement (VisualCanvas or VisualCanvasGroup).
	* It allows Plan objects to be serialized without the entire subtree, and contains
	* information about a VisualElement that hasn't actually taken place yet.
	* @see com.t4l.visual.animation.Plan.StubNode
	*/
	public static class VisualStubNode extends StubNode {
		
		private static final long serialVersionUID = 1L;
		
		double duration;
		VisualElementType type;
		
		/**
		 * TransitionCanvas is tested before VisualCanvas because this branch reads a transition as
		 * a VisualCanvas; in the other order a transition would be tagged CANVAS. The duration
		 * taken here is the live one, and callers such as getVisualTrackIterator overwrite it with
		 * the planned duration. Any other node type throws.
		 */
		public VisualStubNode(DocumentNode node) {
			super(node);
			if (node instanceof TransitionCanvas) {
				setType(VisualElementType.TRANSITION_CANVAS);
				setDuration(((VisualCanvas)node).getDuration());
			}
			else if (node instanceof VisualCanvas) {
				setType(VisualElementType.CANVAS);
				setDuration(((VisualCanvas)node).getDuration());
			}
			else if (node instanceof VisualCanvasGroup) {
				setType(VisualElementType.CANVAS_GROUP);
				setDuration(((VisualCanvasGroup)node).getDuration());
			}
			else
				throw new IllegalArgumentException("unsupported node type " + node.getClass().getName());
		}
		
		private VisualStubNode(long id, long parentID, String name, double duration, VisualElementType type) {
			super(id, parentID, name);
			setDuration(duration);
			setType(type);
		}
		
		public double getDuration() {
			return duration;
		}
		
		public VisualElementType getType() {
			return type;
		}
		
		@Override
		public String toString() {
			return "VisualStubNode[ type=" + type + " duration=" + duration + " id=" + id + " name=" + name
			  + " parentID=" + parentID + " ]";
		}
		
		/**
		 * A zero duration is allowed and a negative one is refused.
		 */
		protected void setDuration(double duration) {
			if (duration < 0)
				throw new IllegalArgumentException("duration=" + duration);
			this.duration = duration;
		}
		
		protected void setType(VisualElementType type) {
			if (type == null)
				throw new NullPointerException();
			this.type = type;
		}
	}
	
	/**
	* This class is a stub representation of an AudioEntry, allowing a Plan to be serialized without
	* sending the entire subtree.  It also acts as the intermediate representation before a Plan is
	* applied.
	*/
	public static class AudioStubNode extends StubNode {
		
		private static final long serialVersionUID = 1L;
		
		double startTime;
		double duration;
		
		/**
		 * Copies the live start time and duration. getAudioTrackIterator then overwrites them with
		 * the planned values. Unlike VisualStubNode, the setters accept any value, negative ones
		 * included.
		 */
		protected AudioStubNode(AudioEntry e) {
			super(e);
			setStartTime(e.getStartTime());
			setDuration(e.getDuration());
		}
		
		protected AudioStubNode(long id, long parentID, String name, double startTime, double duration) {
			super(id, parentID, name);
			setStartTime(startTime);
			setDuration(duration);
		}
		
		public double getStartTime() {
			return startTime;
		}
		
		public double getDuration() {
			return duration;
		}
		
		protected void setStartTime(double d) {
			startTime = d;
		}
		
		protected void setDuration(double d) {
			duration = d;
		}
	}
    
	/**
	 * Applies a Plan to the document as an undoable action. The changed objects given to the
	 * superclass are the plan's nodes, resolved against the context's document when the action is
	 * built.
	 */
	public static class PlanAction extends AsynchronousAction {
		
		private static final long serialVersionUID = 1L;
		
		Plan plan;
		
		/**
		 * Filled only on the first doWork and keyed by node ID. Start time, duration, cadence and
		 * time scale are stored only when the plan changes them, while the track index is stored
		 * for every audio entry.
		 */
		Map<Long,Double> originalAudioStartTime;
		Map<Long,Double> originalAudioDuration;
		Map<Long,Integer> originalAudioTrack;
		Map<Long,Integer> originalCanvasCadence;
		Map<Long,Integer> originalCanvasTimescale;
		DocumentNode.TreeState visualRootBefore;
		DocumentNode.TreeState visualRootAfter;
		
		private PlanAction(InitiatingActionContext context, Plan plan, Object eventKey) throws LockedException {
			super(context, plan.getAllNodes(context.getDocument()), eventKey);
			this.plan = plan;
		}
		
		public boolean isVisual(ActionContext actionContext) {
			return false;
		}
		
		/**
		 * Resolves the nodes, records their originals the first time, writes every planned value,
		 * and then sets the selection that follows the action.
		 */
		protected void doWork(ActionContext context, TaskDescription taskDesc) throws Exception {
			
			DocumentNode[] nodes = getChangedObjects(context);
			// For an AddNodesPlan the node list is resolved from the document again when the
			// action runs, rather than taken from the changed objects recorded at construction.
			if (plan instanceof com.t4l.visual.animation.AddNodesPlan)
				nodes = plan.getAllNodes(context.getDocument());			
			VisualTreeAnimation anim = (VisualTreeAnimation)context.getDocument().getRoot();
			
			// The originals are captured once only. A rerun, or an action that already took its
			// maps from an earlier action in concatenateAfter, keeps the first snapshot, so undo
			// goes back to the state before the first run.
			if (originalAudioStartTime == null) {
				originalAudioStartTime = new Hashtable<Long,Double>();
				originalAudioDuration = new Hashtable<Long,Double>();
				originalAudioTrack = new Hashtable<Long,Integer>();
				originalCanvasCadence = new Hashtable<Long,Integer>();
				originalCanvasTimescale = new Hashtable<Long,Integer>();
				for (int a=0; a<nodes.length; a++) {
					Long id = new Long(nodes[a].getID());
					if (nodes[a] instanceof AudioEntry) {
						AudioEntry e = (AudioEntry)nodes[a];
						// The comparison is exact. Unchanged values are not stored, and undoWork
						// then keeps the entry's current value for them.
						if (plan.getStartTime(e) != e.getStartTime())
							originalAudioStartTime.put(id, new Double(e.getStartTime()));
						if (plan.getDuration(e) != e.getDuration())
							originalAudioDuration.put(id, new Double(e.getDuration()));
						// Track indices are the root's child index minus one: child 0 of the
						// animation root is not counted as an audio track. An entry under root
						// child 3 is recorded as track 2, and changeAudio adds the one back.
						int index = anim.getIndex(e.getParent()) - 1;
						originalAudioTrack.put(id, new Integer(index));
					} else if (nodes[a] instanceof VisualCanvas) {
						VisualCanvas canvas = (VisualCanvas)nodes[a];
						if (plan.getCadence(canvas) != canvas.getCadence())
							originalCanvasCadence.put(id, canvas.getCadence());
						if (plan.getTimeScale(canvas) != canvas.getTimeScale())
							originalCanvasTimescale.put(id, canvas.getTimeScale());
					}
				}
			}
			
			// Every audio entry gets its start time, duration and track written, even when they
			// are unchanged. Every canvas gets its cadence and time scale written.
			for (int a=0; a<nodes.length; a++) {
				if (nodes[a] instanceof AudioEntry) {
					AudioEntry e = (AudioEntry)nodes[a];
					double newStartTime = plan.getStartTime(e);
					double newDuration = plan.getDuration(e);
					int newTrackIndex = plan.getTrack(e);
					changeAudio(e, anim, newStartTime, newDuration, newTrackIndex);
				}
				else if (nodes[a] instanceof VisualCanvas) {
					VisualCanvas canvas = (VisualCanvas)nodes[a];
					canvas.setCadence(plan.getCadence(canvas));
					canvas.setTimeScale(plan.getTimeScale(canvas));
				}
			}
		
			// Ordinary plans select exactly what the plan asks for. An AddNodesPlan selects the
			// whole node list when it asks for any selection at all, and leaves the selection
			// unset when its request is empty.
			DocumentNode[] requestedPostActionSelection = plan.getSelectionAfterAction(context.getDocument());
			if (!(plan instanceof com.t4l.visual.animation.AddNodesPlan))
				setSelectionAfterAction(requestedPostActionSelection);
			else if (requestedPostActionSelection.length != 0)
				setSelectionAfterAction(nodes);
		}
		
		/**
		 * Takes an audio-track index and converts it to a root child index by adding one, so track
		 * 0 means root child 1. The entry is moved only when that child differs from its current
		 * parent: it is removed first and then added to the new track. Start time and duration are
		 * always written.
		 */
		private void changeAudio(AudioEntry e, VisualTreeAnimation anim, double newStartTime, double newDuration, int newTrackIndex) {
			newTrackIndex++;
			int oldTrackIndex = anim.getIndex(e.getParent());
			if (oldTrackIndex != newTrackIndex) {
				e.getParent().remove(e);
				anim.getChildAt(newTrackIndex).add(e);
			}
			e.setStartTime(newStartTime);
			e.setDuration(newDuration);
		}

		/**
		 * Start time and duration fall back to the entry's current values when no original was
		 * recorded. The track is always restored, so doWork must have run and filled
		 * originalAudioTrack for every audio entry. Otherwise the unboxing throws a
		 * NullPointerException. Canvas values are restored only when they were recorded.
		 */
		protected void undoWork(ActionContext context, TaskDescription taskDesc) throws Exception {
			
			DocumentNode[] nodes = getChangedObjects(context);
			VisualTreeAnimation anim = (VisualTreeAnimation)context.getDocument().getRoot();
			
			for (int a=0; a<nodes.length; a++) {
				Long id = new Long(nodes[a].getID());
				if (nodes[a] instanceof AudioEntry) {
					AudioEntry e = (AudioEntry)nodes[a];
					Double newStartTime = originalAudioStartTime.get(id);
					if (newStartTime == null)
						newStartTime = new Double(e.getStartTime());
					Double newDuration = originalAudioDuration.get(id);
					if (newDuration == null)
						newDuration = new Double(e.getDuration());
					int newTrackIndex = originalAudioTrack.get(id).intValue();
					changeAudio(e, anim, newStartTime.doubleValue(), newDuration.doubleValue(), newTrackIndex);
				} else if (nodes[a] instanceof VisualCanvas) {
					VisualCanvas canvas = (VisualCanvas)nodes[a];
					Integer cadence = originalCanvasCadence.get(id);
					Integer timescale = originalCanvasTimescale.get(id);
					if (cadence != null)
						canvas.setCadence(cadence.intValue());
					if (timescale != null)
						canvas.setTimeScale(timescale.intValue());
				}
			}
		}
		
		/**
		 * Takes over the earlier action's originals, so undoing the merged action returns to the
		 * state before the earlier one. Because the maps are now non-null, this action's doWork
		 * does not capture them again. The cast requires the earlier action to be a PlanAction,
		 * and the method always accepts the merge.
		 */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			PlanAction earlier = (PlanAction)earlierAction;
			originalAudioStartTime = earlier.originalAudioStartTime;
			originalAudioDuration = earlier.originalAudioDuration;
			originalAudioTrack = earlier.originalAudioTrack;
			visualRootBefore = earlier.visualRootBefore;
			originalCanvasCadence = earlier.originalCanvasCadence;
			originalCanvasTimescale = earlier.originalCanvasTimescale;
			return true;
		}
	}
    
	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		toString(stringBuffer, true);
		return stringBuffer.toString();
	}

	/**
	 * Appends one block for each ID from getAllNodeIDs, holding only the values this plan stores
	 * for it. Passing false for includeClassID leaves out the opening and closing wrapper, so a
	 * caller can embed these fields in its own text.
	 */
	protected void toString(StringBuffer stringBuffer, boolean includeClassID) {
		if (includeClassID) 
		   stringBuffer.append("ReorderPlan[ ");
			
		long[] ids = getAllNodeIDs();

		for	(int a=0; a < ids.length; a++) {
		
			stringBuffer.append(" { id=" + ids[a]);
            
			// The long is boxed to a Long, which matches the map's keys.
			if	(audioEntryStartTimes.containsKey(ids[a]))
				stringBuffer.append(" startTime=" + audioEntryStartTimes.get(new Long(ids[a])));
            
			if	(audioEntryDurations.containsKey(ids[a]))
				stringBuffer.append(" duration=" + audioEntryDurations.get(new Long(ids[a])));
		
			if	(audioEntryTracks.containsKey(ids[a]))
				stringBuffer.append(" track=" + audioEntryTracks.get(new Long(ids[a])));
            
			if	(canvasCadences.containsKey(ids[a]))
				stringBuffer.append(" cadence=" + canvasCadences.get(new Long(ids[a])));
            
			if	(canvasTimescales.containsKey(ids[a]))
				stringBuffer.append(" timeScale=" + canvasTimescales.get(new Long(ids[a])));
			
			stringBuffer.append(" }");
		}
		

		stringBuffer.append(" appliedConstraints=" + appliedConstraints);

		if	(includeClassID) 
			stringBuffer.append(" ]");
	}

	/**
	 * A plan built this way stores nothing, so every getter falls back to the live node until
	 * values are set.
	 */
	protected Plan() {}

	/**
	 * Wraps the fixed displacement in a LinearFunction and delegates, so the same rules as the
	 * Function constructor apply.
	 */
	protected Plan(AudioEntry[] audio, double timeDisplacement, int trackDisplacement, boolean appliedConstraints) throws AnimationRules.PlanException {
		this(audio, new LinearFunction(0,0+timeDisplacement,1,1+timeDisplacement), trackDisplacement, appliedConstraints);
	}

	/**
	 * Delegates with selectAfterAction set to true, so every translated entry is selected after
	 * the action.
	 */
	protected Plan(AudioEntry[] audio, Function timeFunction, int trackDisplacement, boolean appliedConstraints) throws AnimationRules.PlanException {
		translateAudio(audio, timeFunction, trackDisplacement, appliedConstraints, true);

	}
	
	/**
	 * Returns the planned cadence, or the canvas's own cadence when the plan has none for it.
	 */
	public int getCadence(VisualCanvas canvas) {
		Integer i = canvasCadences.get(canvas.getID());
		if (i == null)
			return canvas.getCadence();
		return i.intValue();
	}

	/**
	 * Returns the planned time scale, or the canvas's own time scale when the plan has none for
	 * it.
	 */
	public int getTimeScale(VisualCanvas canvas) {
		Integer i = canvasTimescales.get(canvas.getID());
		if (i == null)
			return canvas.getTimeScale();
		return i.intValue();
	}
		
	/**
	 * Stores both values together; the planned duration is later computed as cadence divided by
	 * time scale, so 48 and 24 give 2.0.
	 */
	protected void setCanvasDuration(VisualCanvas canvas, int cadence, int timeScale, boolean selectAfterAction) {
  	  	canvasCadences.put(canvas.getID(), new Integer(cadence));
        canvasTimescales.put(canvas.getID(), new Integer(timeScale));
        if (selectAfterAction)
        	selectedIDs.add(canvas.getID());
	}
	
	/**
	 * Replaces the whole selection rather than adding to it.
	 */
	public void setSelectionAfterAction(DocumentNode[] nodes) {

		selectedIDs.clear();
		for (DocumentNode n : nodes) {
			selectedIDs.add(n.getID());
		}

	}
	
	/**
	 * Canvas-group stubs are refused, while canvas and transition-canvas stubs are accepted.
	 */
	protected void setCanvasDuration(VisualStubNode canvas, int cadence, int timeScale, boolean selectAfterAction) {
		if (canvas.getType() == VisualElementType.CANVAS_GROUP)
			throw new IllegalArgumentException();
  	  	canvasCadences.put(canvas.getID(), new Integer(cadence));
        canvasTimescales.put(canvas.getID(), new Integer(timeScale));
        if (selectAfterAction)
        	selectedIDs.add(canvas.getID());
    }
    
	/**
	 * The selection ID is added before the start time is stored.
	 */
	protected void setAudioStartTime(AudioEntry audio, double startTime, boolean selectAfterAction) {
		if (audio == null) throw new NullPointerException();
        if (selectAfterAction)
          	selectedIDs.add(new Long(audio.getID()));
		audioEntryStartTimes.put(audio.getID(), startTime);
	}
	
	protected void setAudioStartTime(AudioStubNode audio, double startTime, boolean selectAfterAction) {
		if (audio == null) throw new NullPointerException();
    	if (selectAfterAction)
        	selectedIDs.add(new Long(audio.getID()));
    	audioEntryStartTimes.put(audio.getID(), startTime);
	}
    
    protected void setValidationExceptions(List<AnimationRules.PlanException> exceptions) {
    	validationExceptions = exceptions;
    }
    
    /**
     * Validates only when no list is cached. The field is transient, so a deserialized plan
     * validates again on its first request.
     */
    public List<AnimationRules.PlanException> getValidationExceptions(Document document) {
    	if (validationExceptions == null) {
    		AnimationRules.get().validate(this, document);
    	}
    	return validationExceptions;
    }
	

	protected void setAudioDuration(AudioEntry audio, double duration, boolean selectAfterAction) {
		if (audio == null) throw new NullPointerException();
    	
        if (selectAfterAction)
        	selectedIDs.add(new Long(audio.getID()));
    	audioEntryDurations.put(audio.getID(), duration);
	}

	protected void setAudioDuration(AudioStubNode audio, double duration, boolean selectAfterAction) {
		if (audio == null) throw new NullPointerException();
    	if (selectAfterAction)
        	selectedIDs.add(new Long(audio.getID()));
		audioEntryDurations.put(audio.getID(), duration);
	}
	
	protected void setAudioTrack(AudioEntry audio, int track, boolean selectAfterAction) {
		if (audio == null) throw new NullPointerException();
        if (selectAfterAction)
      	  selectedIDs.add(new Long(audio.getID()));
		audioEntryTracks.put(audio.getID(), track);
	}
	
	/**
	 * Starts from the planned start and duration when a start time is already stored, so repeated
	 * translations add up: start 10 and duration 4 shifted by +2 and then by +3 ends at start 15
	 * with duration 4. A stored start time therefore needs a stored duration, which this method
	 * always stores with it. A function that makes the end earlier than the start throws. Entries
	 * handled before a failing one keep their new values, and selection IDs are added before any
	 * check.
	 */
	protected void translateAudio(AudioEntry[] audio, Function timeFunction, int trackDisplacement,
		boolean appliedConstraints, boolean selectAfterAction) throws AnimationRules.PlanException {
		
		if (audio == null) throw new NullPointerException();
		if (timeFunction == null) throw new NullPointerException();
        
        if (selectAfterAction) {
    		for (int a=0; a<audio.length; a++)
    			selectedIDs.add(new Long(audio[a].getID()));
        }
        
        // appliedConstraints is only ever set to true here, never cleared.
        if (appliedConstraints)
        	this.appliedConstraints = true;
		
        for (int a=0; a<audio.length; a++) {
			
			Long id = new Long(audio[a].getID());
			
			double startTime = audio[a].getStartTime();
			double endTime = startTime + audio[a].getDuration();
			
			if	(audioEntryStartTimes.containsKey(id)) {
				startTime = audioEntryStartTimes.get(id).doubleValue();
				endTime = startTime + audioEntryDurations.get(id).doubleValue();
			}
			
			double newStartTime = timeFunction.evaluate(startTime);
			double newEndTime = timeFunction.evaluate(endTime);
			if (newEndTime < newStartTime) {
				System.err.println(timeFunction);
				throw new IllegalArgumentException("Cannot rearrange audio such that the end time ("
				  + newEndTime + ") is before the start time (" + newStartTime + ").");
			}
		  
			audioEntryStartTimes.put(id, newStartTime);
			audioEntryDurations.put(id, newEndTime - newStartTime);
			
			AudioTrack track = (AudioTrack)audio[a].getParent();
			VisualTreeAnimation anim = (VisualTreeAnimation)audio[a].getDocument().getRoot();
			// The track is found from the live parent, with the same minus-one offset between root
			// child index and track index.
			int index = anim.getIndex(track) - 1;
			
			if (audioEntryTracks.containsKey(id))
				index = audioEntryTracks.get(id).intValue();
			
			// A planned track replaces the live one before the displacement is added. With three
			// audio tracks, index 2 plus displacement 1 gives 3, which is out of range and throws.
			index += trackDisplacement;
			
			if (index >= anim.getAudioTrackCount() || index < 0)
				throw new IllegalArgumentException("No AudioTrack at index " + index);
			
			audioEntryTracks.put(id, new Integer(index));
		}
	}
	
	/**
	 * Builds a snapshot list with one stub for each top-level child of the visual root. Each stub
	 * carries its planned duration: a canvas's cadence divided by its time scale, or a group's sum
	 * over its canvases.
	 */
	public Iterator<VisualStubNode> getVisualTrackIterator(Document document) {
		VisualTreeAnimation anim = (VisualTreeAnimation)document.getRoot();
		VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();
		List<VisualStubNode> newList = new ArrayList<VisualStubNode>(visualRoot.getChildCount());
		for (int a=0; a<visualRoot.getChildCount(); a++) {
			DocumentNode child = visualRoot.getChildAt(a);
			VisualStubNode stub = new VisualStubNode(child);
			// A TransitionCanvas also takes this branch, because it is handled as a VisualCanvas.
			if (child instanceof VisualCanvas)
				stub.setDuration(getDuration(((VisualCanvas)child)));
			else if (child instanceof VisualCanvasGroup)
				stub.setDuration(getDuration(((VisualCanvasGroup)child)));
			newList.add(stub);
		}
		return newList.iterator();
	}

	/**
	 * Flattens the top-level stubs into canvas stubs, in timeline order.
	 */
	public Iterator<VisualStubNode> getVisualCanvasIterator(Document document) {
		Iterator<VisualStubNode> iter = getVisualTrackIterator(document);
		return new CanvasStubIterator(iter, document);
	}
	
	/**
	 * Keeps at least one stub in pendingElements while any remain. It fills the queue in the
	 * constructor and again after each next, so hasNext only has to check the queue. A group with
	 * no canvases adds nothing, and the while loop moves on to the next top-level stub.
	 */
	private class CanvasStubIterator implements Iterator<VisualStubNode> {
		Iterator<VisualStubNode> visualTrackIterator;
		Document doc;
		List<VisualStubNode> pendingElements = new Vector<VisualStubNode>();
		
		CanvasStubIterator(Iterator<VisualStubNode> visualTrackIterator, Document doc) {
			this.visualTrackIterator = visualTrackIterator;
			this.doc = doc;
			queueNext();
		}
		
		private void queueNext() {
			while(pendingElements.size() == 0 && visualTrackIterator.hasNext()) {
				VisualStubNode next = visualTrackIterator.next();
				if (next.getType() == VisualElementType.CANVAS_GROUP) {
					VisualStubNode[] c = getCanvases(next, doc);
					for (int a=0; a<c.length; a++)
						pendingElements.add(c[a]);
				}
				else if (next.getType() == VisualElementType.CANVAS ||
				  next.getType() == VisualElementType.TRANSITION_CANVAS) {
					pendingElements.add(next);
				}
			}
		}
	
		public boolean hasNext() {
			return pendingElements.size() > 0;
		}
	
		/**
		 * The finally block refills the queue even when next throws because the iterator is
		 * exhausted.
		 */
		public VisualStubNode next() {
			try {
				if (pendingElements.size() <= 0)
					throw new RuntimeException("no more elements");
				return pendingElements.remove(0);
			} finally {
				queueNext();
			}
		}
	
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Looks up the live group by the stub's ID; an ID the document does not resolve gives an empty
	 * array. Each canvas stub carries its planned duration.
	 */
	protected VisualStubNode[] getCanvases(VisualStubNode canvasGroupNode, Document doc) {
		VisualCanvasGroup vcg = (VisualCanvasGroup)doc.getObjectByID(canvasGroupNode.getID());
		VisualCanvas[] canvases = (vcg == null) ? new VisualCanvas[0] : vcg.getAllCanvases();
		VisualStubNode[] returnValue = new VisualStubNode[canvases.length];
		for (int a=0; a<canvases.length; a++) {
			VisualStubNode canvasStub = new VisualStubNode(canvases[a]);
			canvasStub.setDuration(getDuration(canvases[a]));
			returnValue[a] = canvasStub;
		}
		return returnValue;
	}

	public boolean isSelected(DocumentNode n) {
		return selectedIDs.contains(n.getID());
	}
	
	/**
	 * True when any node the plan holds values for counts as modified under modifies.
	 */
	public boolean modifiesDocument(Document doc) {
		long[] ids = getAllNodeIDs();
		for (long id : ids) {
			DocumentNode n = doc.getObjectByID(id);
			if (modifies(n))
				return true;
		}
		return false;
	}
	
	/**
	 * A forced TRUE flag wins. Otherwise only duration, start time and duration changes larger
	 * than 0.0001 count. A canvas whose cadence and time scale both change but keep the same
	 * ratio, such as 24/12 becoming 48/24, is not counted, and neither is a track change. Groups
	 * and other node types return false unless forced.
	 */
	public boolean modifies(DocumentNode n) {
		
		if (Boolean.TRUE.equals(forcedModifiedState.get(n.getID())))
			return true;
			
		if (n instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas)n;
			if (Math.abs(vc.getDuration() - getDuration(vc)) > 0.0001)
				return true;
		}
		else if (n instanceof AudioEntry) {
			AudioEntry e = (AudioEntry)n;
			if (Math.abs(e.getStartTime() - getStartTime(e)) > 0.0001)
				return true;
			if (Math.abs(e.getDuration() - getDuration(e)) > 0.0001)
				return true;
		}
		return false;
	}

	/**
	 * Only a stored start time counts; a plan that holds just a duration or a track for the entry
	 * returns false.
	 */
	public boolean contains(AudioEntry e) {
		return audioEntryStartTimes.containsKey(new Long(e.getID()));
	}

	/**
	 * Both values are widened to double so the division is not an integer division: 36 and 24 give
	 * 1.5. A zero time scale gives Infinity, or NaN when the cadence is zero as well.
	 */
	public double getDuration(VisualCanvas canvas) {
		double cadence = getCadence(canvas);
		double timescale = getTimeScale(canvas);
		return cadence / timescale;
	}

	/**
	 * Sums the planned durations of the group's canvases, reached through getCanvasCount and
	 * getCanvas.
	 */
	public double getDuration(VisualCanvasGroup vcg) {
		double duration = 0;
		for (int a=0; a<vcg.getCanvasCount(); a++) {
			VisualCanvas canvas = vcg.getCanvas(a);
			duration += getDuration(canvas);
		}
		return duration;
	}

	public double getStartTime(AudioEntry e) {
		Double value = audioEntryStartTimes.get(new Long(e.getID()));
		if (value == null)
			return e.getStartTime();
		return value.doubleValue();
	}

	public double getDuration(AudioEntry e) {
		Double value = audioEntryDurations.get(new Long(e.getID()));
		if (value == null)
			return e.getDuration();
		return value.doubleValue();
	}

	/**
	 * The fallback reads the live track and assumes that the track's parent is the animation root,
	 * using the same minus-one index offset as translateAudio.
	 */
	public int getTrack(AudioEntry e) {
		Integer value = audioEntryTracks.get(new Long(e.getID()));
		if (value == null) {
			AudioTrack track = (AudioTrack)e.getParent();
			VisualTreeAnimation anim = (VisualTreeAnimation)track.getParent();
			return anim.getIndex(track) - 1;
		}
		return value.intValue();
	}
	
	/**
	 * For stubs there is no live parent to read, so the caller supplies the track to use when the
	 * plan holds none.
	 */
	public int getTrack(AudioStubNode e, int defaultTrack) {
		Integer value = audioEntryTracks.get(new Long(e.getID()));
		if (value == null)
			return defaultTrack;
		return value.intValue();
	}

	public double getStartTime(AudioStubNode e) {
		Double value = audioEntryStartTimes.get(new Long(e.getID()));
		if (value == null)
			return e.getStartTime();
		return value.doubleValue();
	}

	public double getDuration(AudioStubNode e) {
		Double value = audioEntryDurations.get(new Long(e.getID()));
		if (value == null)
			return e.getDuration();
		return value.doubleValue();
	}
	
	/**
	 * The union of the IDs that have a planned start time, cadence or duration, with duplicates
	 * merged. The order comes from a HashSet, so callers must not rely on it.
	 */
	public long[] getAllNodeIDs() {
		Set<Long> ids = new HashSet<Long>();
		ids.addAll(audioEntryStartTimes.keySet());
		ids.addAll(canvasCadences.keySet());
		ids.addAll(audioEntryDurations.keySet());
		
		int ctr = 0;
		long[] array = new long[ids.size()];
		Iterator<Long> iter = ids.iterator();
		while (iter.hasNext())
			array[ctr++] = iter.next().longValue();
		
		return array;
	}
	
	/**
	 * Returns an array parallel to getAllNodeIDs, with each entry resolved through the document's
	 * getObjectByID.
	 */
	public DocumentNode[] getAllNodes(Document doc) {
		long[] ids = getAllNodeIDs();
		DocumentNode[] array = new DocumentNode[ids.length];
		int ctr = 0;
		for (int a=0; a<ids.length; a++)
			array[ctr++] = doc.getObjectByID(ids[a]);
		return array;
	}
	
	/**
	 * Resolves the selected IDs in HashSet order.
	 */
	public DocumentNode[] getSelectionAfterAction(Document doc) {
		DocumentNode[] array = new DocumentNode[selectedIDs.size()];
		Iterator<Long> iter = selectedIDs.iterator();
		int ctr = 0;
		while (iter.hasNext())
			array[ctr++] = doc.getObjectByID(iter.next().longValue());
		return array;
	}
	
	/**
	 * Wraps the whole plan in a single PlanAction under a fresh action context. execute also
	 * handles lists of several actions.
	 */
	protected List<Action> createActions(DocumentEditor docEditor, Object eventKey) throws LockedException {
		PlanAction action = new PlanAction(docEditor.getActionManager().newActionContext(), this, eventKey);
		Vector<Action> actions = new Vector<Action>();
		actions.add(action);
		return actions;
	}
	
	/**
	 * Validation runs before anything is built. If any exceptions are reported, they are relayed
	 * to the root frame and null is returned. Otherwise one action is performed as it is, and
	 * several are wrapped in a CombinedAction that always recalculates the selection that follows.
	 * The returned value is the performed action's ID.
	 */
	public final String execute(DocumentEditor docEditor, Object eventKey) throws LockedException, AnimationRules.PlanException {
		AnimationRules.get().validate(this, docEditor.getDocument());
		
		List<AnimationRules.PlanException> list = getValidationExceptions(docEditor.getDocument());
		if (list.size() > 0) {
			AnimationRules.get().relayExceptions(docEditor.getRootFrame(), list);
			return null;
		}
		List<Action> actions = createActions(docEditor, eventKey);
		
		Action finalAction = null;
		if (actions.size() == 0)
			finalAction = null;
		else if (actions.size() == 1)
			finalAction = actions.get(0);
		else {
			CombinedAction combinedAction = new CombinedAction(docEditor.getActionManager().newActionContext(), actions); 
			combinedAction.setUseSubActionPostSelections(CombinedAction.PostActionSelection.RECALCULATE_ALWAYS);
			finalAction = combinedAction;
		}
		
		docEditor.getActionManager().perform(finalAction);
		return finalAction.getActionID();
	}

	/**
	 * Keeps each audio entry at the same offset from the canvas playing at its start. The 0.001
	 * nudge makes an entry that starts exactly on a boundary belong to the later canvas, and
	 * entries past the end use the last canvas. Example: an entry at 5.0 on a canvas starting at
	 * 4.0 has offset 1.0; if the plan moves that canvas to 6.0, the entry moves to 7.0. The loop
	 * covers every audio track except the highest-indexed one, and an entry whose canvas is not in
	 * the planned timeline is left as it is.
	 */
	public void displaceAudioRelativeToCanvases(Document document) {
		VisualTreeAnimation a = (VisualTreeAnimation)document.getRoot();
		VisualCanvasGroup visualRoot = a.getVisualCanvasGroup();
		for (int aa=0; aa<a.getAudioTrackCount()-1; aa++) {
			AudioTrack t = a.getAudioTrack(aa);
			for (int bb=0; bb<t.getAudioEntryCount(); bb++) {
				AudioEntry e = t.getAudioEntry(bb);
				VisualCanvas c = visualRoot.getCanvasAtTime(e.getStartTime()+0.001);
				if (c == null)
					c = visualRoot.getLastCanvas();
				double relativeStartTime = e.getStartTime() - visualRoot.getStartTimeOfCanvas(c);
				relativeStartTime = Math.max(0, relativeStartTime);
				try {
					double newCanvasStartTime = getStartTime(document, c);
					setAudioStartTime(e, newCanvasStartTime + relativeStartTime, false);
				
				} catch (MissingCanvasException missing) {
					// ignore
				}				
			}
		}
	}

	/**
	 * LEFT measures an entry's offset from the anchor scene's start, and RIGHT measures it from
	 * the scene's end.
	 */
	enum Side { LEFT, RIGHT };
	
	/**
	 * Anchors each entry that the plan does not already modify to a scene, which is a canvas
	 * group. An entry on a canvas inside a group keeps its offset from that group's start;
	 * example: a scene at 10 with an entry at 13 gives offset 3, and moving the scene to 20 puts
	 * the entry at 23. An entry on a top-level canvas, or past the end, keeps its offset from the
	 * end of the nearest earlier group. With no group to anchor to, the entry is left unchanged.
	 */
	public void displaceAudioRelativeToScenes(Document document) {
		VisualTreeAnimation a = (VisualTreeAnimation)document.getRoot();
		VisualCanvasGroup visualRoot = a.getVisualCanvasGroup();
		for (int aa=0; aa<a.getAudioTrackCount()-1; aa++) {
			AudioTrack t = a.getAudioTrack(aa);
			for (int bb=0; bb<t.getAudioEntryCount(); bb++) {
				AudioEntry e = t.getAudioEntry(bb);
				// Entries the plan already moves are skipped, so explicit edits are not
				// overwritten.
				if (!modifies(e)) {
					VisualCanvas canvas = visualRoot.getCanvasAtTime(e.getStartTime()+0.001);
					VisualCanvasGroup sceneAnchor = null;
					Side anchorSide = Side.LEFT;
					double relativeStartTimeToAnchor;
					VisualCanvas danglingCanvas = null;
					if (canvas == null) {
						if (visualRoot.getChildCount() == 0)
							relativeStartTimeToAnchor = e.getStartTime(); // unchanged
						else {
							VisualCanvas lastCanvas = visualRoot.getLastCanvas();
							if (lastCanvas.getParent() == visualRoot) {
								relativeStartTimeToAnchor = -1; // placeholder until a scene anchor is found
								danglingCanvas = lastCanvas;
							} else {
								sceneAnchor = (VisualCanvasGroup)lastCanvas.getParent();
								anchorSide = Side.RIGHT;
								// The live duration is used here, but the new position below uses
								// the planned duration from getDuration(document, sceneAnchor).
								relativeStartTimeToAnchor = (e.getStartTime()-(visualRoot.getStartTimeOfGroup(sceneAnchor) + sceneAnchor.getDuration()));
							}
						}
					}
					else if (canvas.getParent() == visualRoot) {
						relativeStartTimeToAnchor = -1; // placeholder until a scene anchor is found
						danglingCanvas = canvas;
					} else if (canvas.getParent().getParent() instanceof VisualCanvasGroup) {
						sceneAnchor = (VisualCanvasGroup)canvas.getParent();
						relativeStartTimeToAnchor = e.getStartTime() - visualRoot.getStartTimeOfGroup(sceneAnchor);
					}
					else {
						throw new RuntimeException("unexpected condition");
					}
					if (danglingCanvas != null) {
						int canvasIndex = visualRoot.getIndex(danglingCanvas);
						// Walks back from the dangling canvas and stops once the first group is
						// found, so the nearest earlier group becomes the anchor with RIGHT side.
						// Example: a scene from 10 to 18 and an entry at 20 give offset 2; if the
						// plan starts the scene at 12 with a planned duration of 6, the entry
						// moves to 20.
						for (int i=canvasIndex; i>=0; i--) {
							if (sceneAnchor != null)
								break;
							if (visualRoot.getChildAt(i) instanceof VisualCanvasGroup) {
								sceneAnchor = (VisualCanvasGroup)visualRoot.getChildAt(i);
								anchorSide = Side.RIGHT;
								relativeStartTimeToAnchor = (e.getStartTime()-(visualRoot.getStartTimeOfGroup(sceneAnchor) + sceneAnchor.getDuration()));
							}
						}
						if (sceneAnchor == null) {
							relativeStartTimeToAnchor = e.getStartTime(); // unchanged
						}
						else {
							// When an anchor was found, the -1 placeholder must have been replaced
							// by a real offset.
							if (relativeStartTimeToAnchor == -1)
								throw new RuntimeException("unexpected condition");
						}
					}
					// A negative offset is raised to 0, which puts an entry that started inside
					// the anchor at the anchor's edge.
					relativeStartTimeToAnchor = Math.max(0, relativeStartTimeToAnchor);
					
					try {
						if (sceneAnchor != null) {
							double newSceneStartTime = getStartTime(document, sceneAnchor);
							if (Side.LEFT.equals(anchorSide)) {
								System.out.println("sound\"" + e.getName() + "\" relativeStartTimeToAnchor=" + relativeStartTimeToAnchor + " newSceneStartTime=" + newSceneStartTime);
								setAudioStartTime(e, newSceneStartTime + relativeStartTimeToAnchor, false);									
							} else {
								double sceneEndTime = newSceneStartTime + getDuration(document, sceneAnchor);
								setAudioStartTime(e, sceneEndTime + relativeStartTimeToAnchor, false);									
							}
						}
					
					} catch (MissingCanvasException missing) {
						// ignore
					}
				}
			}
		}
	}
	
	/**
	 * Planned duration of a group found by ID in the document; a group the document does not
	 * resolve gives 0.
	 */
	private double getDuration(Document doc, VisualCanvasGroup canvasGroup) {
		VisualStubNode[] canvases = getCanvases(new VisualStubNode(canvasGroup), doc);
		double sum = 0;
		for (int a=0; a<canvases.length; a++)
			sum += canvases[a].getDuration();
		return sum;
	}
	
	/**
	 * Walks the live canvases and the planned flattened canvases together from the end, as long as
	 * IDs and durations match. The earliest canvas in that unchanged tail marks the point after
	 * which audio shifts by the difference between its planned and live start. Example: canvases
	 * A(2), B(3), C(4) where the plan shortens A to 1: B and C match, originalMax is 2, newMax is
	 * 1, so audio on every track starting after 1.999 moves 1 earlier. When even the last canvas
	 * differs, originalMax stays at MAX_VALUE and no entry qualifies.
	 */
	public void displaceAudioAfterLastCanvasModification(Document document) {
		VisualTreeAnimation a =(VisualTreeAnimation)document.getRoot();
		VisualCanvasGroup visualRoot = a.getVisualCanvasGroup();
		Iterator<VisualStubNode> iter = getVisualCanvasIterator(document);
		List<VisualStubNode> list = new ArrayList<VisualStubNode>(visualRoot.getChildCount());
		while (iter.hasNext())
			list.add(iter.next());
		int i = list.size() - 1;
		double originalMax = Double.MAX_VALUE;
		double newMax = Double.MAX_VALUE;
		for (int aa=visualRoot.getCanvasCount()-1; aa>=0; aa--) {
			if (i < 0)
				if (originalMax == Double.MAX_VALUE)
					return; // plan does not change timing at all
				else
					break;
			VisualStubNode newNode = list.get(i);
			DocumentNode oldNode = (DocumentNode)visualRoot.getCanvas(aa);
			if (oldNode.getID() != newNode.getID())
				break;
			double oldDuration = getDuration(oldNode);
			if (!(Math.abs(oldDuration - newNode.getDuration()) < 0.00001))
				break;
			originalMax = getStartTime(oldNode);
			// The planned start is the planned end time minus the planned duration.
			newMax = getEndTime(list, newNode) - newNode.getDuration();
			i--;
		}
		double audioDisplacement = newMax - originalMax;
		// The 0.001 margin makes an entry starting exactly at the boundary move as well.
		originalMax -= 0.001;
		for (int aa=0; aa<a.getAudioTrackCount(); aa++) {
			AudioTrack t = a.getAudioTrack(aa);
			for (int bb=0; bb<t.getAudioEntryCount(); bb++) {
				AudioEntry e = t.getAudioEntry(bb);
				if (e.getStartTime() > originalMax)
					setAudioStartTime(e, e.getStartTime() + audioDisplacement, false);
			}
		}
	}

	/**
	 * Running sum of durations up to and including the given stub, matched by identity. Throws
	 * when the stub is not in the list.
	 */
	private double getEndTime(List<VisualStubNode> list, VisualStubNode node) {
		double t = 0;
		for (int a=0; a<list.size(); a++) {
			t += list.get(a).getDuration();
			if (list.get(a)==node)
				return t;
		}
		throw new RuntimeException("unexpected condition");
	}

	/**
	 * Climbs to the outermost canvas group ancestor and asks it for the node's start time, so the
	 * result is live timing and not planned timing.
	 */
	private double getStartTime(DocumentNode node) {
		VisualCanvasGroup parent = (VisualCanvasGroup)node.getParent();
		while (parent.getParent() instanceof VisualCanvasGroup)
			parent = (VisualCanvasGroup)parent.getParent();
		if (node instanceof VisualCanvas) {
			VisualCanvas canvas = (VisualCanvas)node;
			return parent.getStartTimeOfCanvas(canvas);
		}
		if (node instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup)node;
			return parent.getStartTimeOfGroup(vcg);
		}
		throw new RuntimeException("unexpected class " + node.getClass().getName());
	}

	/**
	 * The live duration, as opposed to the planned getDuration overloads.
	 */
	private double getDuration(DocumentNode node) {
		if (node instanceof VisualCanvas) {
			VisualCanvas canvas = (VisualCanvas)node;
			return canvas.getDuration();
		}
		if (node instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup)node;
			return vcg.getDuration();
		}
		throw new RuntimeException("unexpected class " + node.getClass().getName());
	}
	
	/**
	 * TRUE makes modifies report the node as changed whatever its values. A stored FALSE is never
	 * read as a veto, because modifies only tests for TRUE.
	 */
	protected void setModified(long nodeID, boolean forcedModifiedState) {
		this.forcedModifiedState.put(nodeID, forcedModifiedState);
	}
    
    /**
     * Walks the planned timeline until the canvas whose span covers the time. With durations 2 and
     * 3, time 4 returns the second, since 2 ≤ 4 < 5. A negative time returns the first canvas, a
     * time past the end returns the last, and an empty timeline returns null.
     */
    public VisualStubNode getCanvas(Document doc, double time) {
    	Iterator<VisualStubNode> iter = getVisualCanvasIterator(doc);
    	double currentTime = 0;
    	VisualStubNode current = null;
    	while (iter.hasNext()) {
    		current = iter.next();
    		if (time < currentTime + current.getDuration())
    			return current;
    		currentTime += current.getDuration();
    	}
    	return current;
    }
    
    /**
     * The planned start of a canvas is the sum of the planned durations before it: after durations
     * 2 and 3, the third canvas starts at 5. Canvases are matched by ID.
     */
    public double getStartTime(Document doc, VisualStubNode canvas) {
    	Iterator<VisualStubNode> iter = getVisualCanvasIterator(doc);
    	double currentTime = 0;
    	VisualStubNode current = null;
    	while (iter.hasNext()) {
    		current = iter.next();
    		if (current.getID() == canvas.getID())
    			return currentTime;
    		currentTime += current.getDuration();
    	}
    	throw new MissingCanvasException("the canvas \"" + canvas.getName()+"\" (id=" + canvas.getID() + ") was not found");
    }
    
    /**
     * Unchecked, as a subclass of IllegalArgumentException. The displace methods catch it and
     * leave the affected entry where it is.
     */
    public static class MissingCanvasException extends IllegalArgumentException {
    	
    	private static final long serialVersionUID = 1L;

    	public MissingCanvasException(String s) {
    		super(s);
    	}
    }
    
    /**
     * Same walk as the stub overload, matched by the live canvas's ID.
     */
    public double getStartTime(Document doc, VisualCanvas canvas) throws MissingCanvasException {
    	Iterator<VisualStubNode> iter = getVisualCanvasIterator(doc);
    	double currentTime = 0;
    	VisualStubNode current = null;
    	while (iter.hasNext()) {
    		current = iter.next();
    		if (current.getID() == canvas.getID())
    			return currentTime;
    		currentTime += current.getDuration();
    	}
    	throw new MissingCanvasException("the canvas \"" + canvas.getName()+"\" (id=" + canvas.getID() + ") was not found");
    }
    
    /**
     * Walks only the top-level elements, so only a group directly under the visual root can be
     * found.
     */
    public double getStartTime(Document doc, VisualCanvasGroup canvasGroup) throws MissingCanvasException {
    	Iterator<VisualStubNode> iter = getVisualTrackIterator(doc);
    	double currentTime = 0;
    	VisualStubNode current = null;
    	while (iter.hasNext()) {
    		current = iter.next();
    		if (current.getID() == canvasGroup.getID())
    			return currentTime;
    		currentTime += current.getDuration();
    	}
    	throw new MissingCanvasException("the canvas group \"" + canvasGroup.getName()+"\" (id=" + canvasGroup.getID() + ") was not found");
    }
    
    /**
     * Scans every entry on every track and keeps those whose planned track equals the index, so
     * entries planned to move into the track are included and entries moving out are left out.
     * Each stub carries its planned start time and duration.
     */
    public Iterator<AudioStubNode> getAudioTrackIterator(Document document, int audioTrackIndex) {
    	VisualTreeAnimation anim = (VisualTreeAnimation)document.getRoot();
    	List<AudioStubNode> list = new ArrayList<AudioStubNode>();
    	for (int a=0; a<anim.getAudioTrackCount(); a++) {
    		AudioTrack track = anim.getAudioTrack(a);
    		for (int b=0; b<track.getAudioEntryCount(); b++) {
    			AudioEntry audioEntry= track.getAudioEntry(b);
    			if (getTrack(audioEntry) == audioTrackIndex) {
    				AudioStubNode n = new AudioStubNode(audioEntry);
    				n.setStartTime(getStartTime(audioEntry));
    				n.setDuration(getDuration(audioEntry));
    				list.add(n);
    			}
    		}
    	}
    	return list.iterator();
    }
    
    public boolean hasAcquiredLocks(DocumentEditor docEditor) {
    	return lockInfo != null;
    }
    
    /**
     * Any locks already held are released first. The plan's nodes are then locked under a freshly
     * generated transaction ID. If the action manager refuses, lockInfo becomes null and null is
     * returned.
     */
    public LockInfo acquireLocks(DocumentEditor docEditor) {
        if	(lockInfo != null)
            releaseLocks(docEditor);
                
        DocumentNode[] selection = getAllNodes(docEditor.getDocument());
        Collection<? extends DocumentNodeLock.LockProperties>
          currentLocks = DocumentNodeLock.lockProperties(selection);
        long transactionID = (lockInfo == null) ? -1 : lockInfo.transactionID;
        
        if	(transactionID == -1) 
          transactionID = Action.ActionIDGenerator.nextLong();
          
        if	(docEditor.getActionManager().acquireLocks(transactionID, currentLocks))
            lockInfo = new LockInfo(transactionID, currentLocks);
        else 
            lockInfo = null;
		
        return lockInfo;
    }
    
    /**
     * Union of both arrays with duplicates dropped, in HashSet order.
     */
    private static DocumentNode[] merge(DocumentNode[] array1, DocumentNode[] array2) {
    	Set<DocumentNode> set = new HashSet<DocumentNode>();
    	for (DocumentNode n : array1)
    		set.add(n);
    	for (DocumentNode n : array2)
    		set.add(n);
    	return set.toArray(new DocumentNode[set.size()]);
    }
    
    /**
     * Requests the previous plan's locks together with this plan's locks, under the previous
     * transaction ID, or a new one when that ID is -1. The stored LockInfo lists only this plan's
     * lock properties, so releasing it releases only those. previousPlanLockInfo must not be null.
     */
    public LockInfo acquireCombinedLocks(DocumentEditor docEditor, LockInfo previousPlanLockInfo) {
        DocumentNode[] selection = getAllNodes(docEditor.getDocument());
        Collection<? extends DocumentNodeLock.LockProperties>
          currentLocks = DocumentNodeLock.lockProperties(selection);
        Set<DocumentNodeLock.LockProperties> allLocks = new HashSet<DocumentNodeLock.LockProperties>();
        allLocks.addAll(previousPlanLockInfo.lockProperties);
        allLocks.addAll(currentLocks);
        long transactionID = previousPlanLockInfo.transactionID;
        
        if	(transactionID == -1) 
          transactionID = Action.ActionIDGenerator.nextLong();
          
        if	(docEditor.getActionManager().acquireLocks(transactionID, allLocks))
            lockInfo = new LockInfo(transactionID, currentLocks);
        else 
            lockInfo = null;
		
        return lockInfo;
    }
    
    /**
     * Does nothing when no locks are held, and clears lockInfo after releasing.
     */
    public void releaseLocks(DocumentEditor docEditor) {
        if	(lockInfo != null) {
            lockInfo.releaseLocks(docEditor);
            lockInfo = null;
        }
    }
    
    /**
     * A null value removes the key, because Hashtable refuses null values. Values that are not
     * Serializable are refused so the plan itself can still be serialized.
     */
    public void setValue(String key, Object value) {
    	if (value == null) {
    		values.remove(key);
    		return;
    	}
    	if (!(value instanceof Serializable))
    		throw new IllegalArgumentException("value must be serializable (" + value.getClass().getName() + ")");
    	values.put(key, value);
    }
    
    public Object getValue(String key) {
    	return values.get(key);
    }

    boolean appliedConstraints = false;
    /**
     * All maps are keyed by node ID and are Hashtables, so null keys and null values are refused.
     */
    Map<Long, Double> audioEntryStartTimes = new Hashtable<Long, Double>();
    Map<Long, Double> audioEntryDurations = new Hashtable<Long, Double>();
    Map<Long, Integer> canvasCadences = new Hashtable<Long, Integer>();
    Map<Long, Integer> canvasTimescales = new Hashtable<Long, Integer>();
    Map<String, Object> values = new Hashtable<String, Object>();
    Map<Long, Boolean> forcedModifiedState = new Hashtable<Long, Boolean>();
    
    /**
     * Transient, so it is dropped on serialization and getValidationExceptions validates again.
     */
    transient List<AnimationRules.PlanException> validationExceptions;

	Map<Long, Integer> audioEntryTracks = new Hashtable<Long, Integer>();

	/**
	 * IDs to select after the action. They are added by the setters when selectAfterAction is
	 * true, and replaced by setSelectionAfterAction.
	 */
	Set<Long> selectedIDs = new HashSet<Long>();
    
	/**
	 * Transient, so held locks are not carried across serialization; hasAcquiredLocks tests only
	 * this field.
	 */
	transient LockInfo lockInfo;
}
