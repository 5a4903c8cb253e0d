package com.t4l.visual.animation;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.DocumentEditor;
import com.t4l.math.LinearFunction;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.ReorderAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A plan for reordering visual canvases or canvas groups within the visual
 * scene.
 */
public class ReorderVisualElementsPlan extends Plan {

	private static final long serialVersionUID = 1L;

	/** a list of node IDs for the canvas objects that will be reordered */
	List<Long> visualNodesToInsert = new ArrayList<Long>();

	/** the insertion point for the reordered visual nodes */
	TreePosition.SerializedTreePosition visualNodeInsertionPoint = null;

	/**
	 * Normalize the audio selection to include any audio tracks underyling the
	 * given visual nodes.
	 * 
	 * @param visualNodes
	 *            the canvas objects that will be reordered
	 * @param audioNodes
	 *            the audio nodes that the user originally selected to be
	 *            (macro-)moved (to follow the movement of the visual canvases
	 *            or canvas groups)
	 * @return the updated audio selection
	 */
	protected static AudioEntry[] reviseAudioSelection(DocumentNode[] visualNodes, AudioEntry[] audioNodes) {
		// Starts from the caller's selection so the original entries keep their order and stay
		// ahead of any added sounds.
		List<AudioEntry> sounds = new Vector<AudioEntry>();
		for (int i = 0; i < audioNodes.length; i++) {
			sounds.add(audioNodes[i]);
		}
		// A scene counts as fully moved either when it is selected itself or when every one of its
		// canvases is selected individually.
		Set<VisualCanvasGroup> scenes = new HashSet<VisualCanvasGroup>();
		Map<VisualCanvasGroup, Set<VisualCanvas>> partialScenes = new Hashtable<VisualCanvasGroup, Set<VisualCanvas>>();
		for (int i = 0; i < visualNodes.length; i++) {
			if (visualNodes[i] instanceof VisualCanvasGroup) {
				VisualCanvasGroup scene = (VisualCanvasGroup) visualNodes[i];
				scenes.add(scene);
			} else if (visualNodes[i] instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas) visualNodes[i];
				// Only canvases whose parent's parent is a group are tracked as part of a scene; a
				// canvas sitting directly under the visual root adds no scene sounds.
				if (canvas.getParent().getParent() instanceof VisualCanvasGroup) {
					VisualCanvasGroup scene = (VisualCanvasGroup) canvas.getParent();
					Set<VisualCanvas> partialScene = partialScenes.get(scene);
					if (partialScene == null) {
						partialScene = new HashSet<VisualCanvas>();
						partialScenes.put(scene, partialScene);
					}
					partialScene.add(canvas);
					// Equality with the canvas count promotes the scene once all its canvases are
					// selected; a canvas listed twice adds nothing to the set, so it cannot
					// trigger this early.
					if (partialScene.size() == scene.getCanvasCount()) {
						scenes.add(scene);
					}
				}
			}
		}
		Iterator<VisualCanvasGroup> iter = scenes.iterator();
		while (iter.hasNext()) {
			VisualCanvasGroup scene = iter.next();
			AudioEntry[] soundsInScene = scene.getSoundsInsideScene();
			for (AudioEntry e : soundsInScene) {
				// The contains check keeps a sound that the user selected and that also lies
				// inside a scene from being listed twice.
				if (!sounds.contains(e)) {
					sounds.add(e);
				}
			}
		}
		return sounds.toArray(new AudioEntry[sounds.size()]);
	}

	protected ReorderVisualElementsPlan(DocumentNode[] visualNodes, TreePosition pos, AudioEntry[] originalAudioNodes,
			double audioDisplacement) throws AnimationRules.PlanException {
		// The widened audio selection is the one that gets shifted and marked modified; only the
		// caller's original entries become selected.
		AudioEntry[] audioNodes = ReorderVisualElementsPlan.reviseAudioSelection(visualNodes, originalAudioNodes);
		// only a negligible, non-positive displacement leaves the audio untouched
		if (!(Math.abs(audioDisplacement) < 0.001) || !(audioDisplacement <= 0)) {
			// With points (0, d) and (1, 1 + d) the mapping is t -> t + d, so every revised entry
			// moves by the displacement; for example, d = 2.5 turns 4.0 into 6.5.
			translateAudio(audioNodes, new LinearFunction(0, 0 + audioDisplacement, 1, 1 + audioDisplacement), 0, false,
					false);
		}
		for (int i = 0; i < originalAudioNodes.length; i++) {
			selectedIDs.add(originalAudioNodes[i].getID());
		}
		for (int i = 0; i < audioNodes.length; i++) {
			setModified(audioNodes[i].getID(), true);
		}
		for (int i = 0; i < visualNodes.length; i++) {
			visualNodesToInsert.add(new Long(visualNodes[i].getID()));
			selectedIDs.add(new Long(visualNodes[i].getID()));
		}
		visualNodeInsertionPoint = pos.getSerializedCopy();
		// With no visual nodes this reads the first audio entry, so the constructor needs at least
		// one node of either kind.
		Document doc = (visualNodes.length > 0 ? visualNodes[0].getDocument() : audioNodes[0].getDocument());
		// Runs last, because it relies on the insertion point and node list set above and on the
		// modified marks that keep the revised audio out of the displacement.
		displaceAudioAfterLastCanvasModification(doc);
	}

	public TreePosition getInsertionPoint(Document doc) {
		return visualNodeInsertionPoint.create(doc);
	}

	/**
	 * @return the minimum start time among the nodes to be inserted (according
	 *         to the unchanged visual root node)
	 */
	private double getOriginalStartTime(Document document) {
		// Starts at Double.MAX_VALUE so any real start time wins; with no nodes to insert that
		// value comes back unchanged.
		double min = Double.MAX_VALUE;
		VisualCanvasGroup visualRoot = ((VisualTreeAnimation) document.getRoot()).getVisualCanvasGroup();
		for (int i = 0; i < visualNodesToInsert.size(); i++) {
			DocumentNode n = document.getObjectByID(visualNodesToInsert.get(i).longValue());
			double t;
			if (n instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas) n;
				t = visualRoot.getStartTimeOfCanvas(canvas);
			} else {
				VisualCanvasGroup vcg = (VisualCanvasGroup) n;
				t = visualRoot.getStartTimeOfGroup(vcg);
			}
			min = Math.min(t, min);
		}
		return min;
	}

	/**
	 * @return the maximum end time of the objects to be inserted.
	 */
	private double getOriginalEndTime(Document document) {
		// Starts at 0, which assumes end times are never negative; with no nodes this returns 0.
		double max = 0;
		VisualCanvasGroup visualRoot = ((VisualTreeAnimation) document.getRoot()).getVisualCanvasGroup();
		for (int i = 0; i < visualNodesToInsert.size(); i++) {
			DocumentNode n = document.getObjectByID(visualNodesToInsert.get(i).longValue());
			double t;
			if (n instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas) n;
				t = visualRoot.getStartTimeOfCanvas(canvas);
				t += canvas.getDuration();
			} else {
				VisualCanvasGroup vcg = (VisualCanvasGroup) n;
				t = visualRoot.getStartTimeOfGroup(vcg);
				t += vcg.getDuration();
			}
			max = Math.max(t, max);
		}
		return max;
	}

	/**
	 * @return the start time of the insertion point, based on the old visual
	 *         root.
	 */
	private double getInsertionTime(Document document) {
		VisualCanvasGroup visualRoot = ((VisualTreeAnimation) document.getRoot()).getVisualCanvasGroup();
		TreePosition pos = visualNodeInsertionPoint.create(document);

		// The moved nodes that lie before the insertion point are taken out first, so their total
		// is subtracted from the anchor time to get the time in the reordered timeline.
		double durationOfPrecedingMovedNodes = 0;
		for (int i = 0; i < visualNodesToInsert.size(); i++) {
			DocumentNode node = document.getObjectByID(visualNodesToInsert.get(i).longValue());
			if (pos.isAfter(node)) {
				if (node instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas) node;
					durationOfPrecedingMovedNodes += vc.getDuration();
				} else if (node instanceof VisualCanvasGroup) {
					VisualCanvasGroup vcg = (VisualCanvasGroup) node;
					durationOfPrecedingMovedNodes += vcg.getDuration();
				}
			}
		}
		// With no sibling the nodes go first under the parent, so the anchor is the parent's
		// start; otherwise they follow the sibling, so the anchor is the sibling's end.
		if (pos.sibling == null) {
			if (pos.parent instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas) pos.parent;
				return visualRoot.getStartTimeOfCanvas(canvas) - durationOfPrecedingMovedNodes;
			} else if (pos.parent instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg = (VisualCanvasGroup) pos.parent;
				return visualRoot.getStartTimeOfGroup(vcg) - durationOfPrecedingMovedNodes;
			}
		} else {
			if (pos.sibling instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas) pos.sibling;
				return visualRoot.getStartTimeOfCanvas(canvas) + canvas.getDuration() - durationOfPrecedingMovedNodes;
			} else if (pos.sibling instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg = (VisualCanvasGroup) pos.sibling;
				return visualRoot.getStartTimeOfGroup(vcg) + vcg.getDuration() - durationOfPrecedingMovedNodes;
			}
		}
		// Reached only when the anchor is neither a canvas nor a canvas group.
		throw new RuntimeException("unexpected condition");
	}

	/**
	 * @return the total duration of the visual nodes that will be moved.
	 */
	public double getDurationOfDisplacedVisualNodes(Document document) {
		double duration = 0;
		Iterator<Long> iter = visualNodesToInsert.iterator();
		while (iter.hasNext()) {
			DocumentNode n = document.getObjectByID(iter.next());
			if (n instanceof VisualCanvas) {
				duration += ((VisualCanvas) n).getDuration();
			} else if (n instanceof VisualCanvasGroup) {
				duration += ((VisualCanvasGroup) n).getDuration();
			}
		}
		return duration;
	}

	@Override
	public void displaceAudioAfterLastCanvasModification(Document document) {
		double insertionTime = getInsertionTime(document);
		double duration = getDurationOfDisplacedVisualNodes(document);
		double origVisualStartTime = getOriginalStartTime(document);
		double origVisualEndTime = getOriginalEndTime(document);
		VisualTreeAnimation anim = (VisualTreeAnimation) document.getRoot();
		for (int i = 0; i < anim.getAudioTrackCount(); i++) {
			AudioTrack track = anim.getAudioTrack(i);
			for (int j = 0; j < track.getAudioEntryCount(); j++) {
				AudioEntry audio = track.getAudioEntry(j);
				double audioStartTime = audio.getStartTime();
				if (!modifies(audio)) {
					// The 0.001 tolerance treats audio that starts within a millisecond of the
					// insertion time as lying inside the range. Entries this plan already modifies
					// are skipped, so audio that moved with the visuals is not shifted a second
					// time.
					if (audioStartTime + 0.001 > insertionTime && audioStartTime < origVisualStartTime) {
						// audio between the insertion point and the moved
						// nodes is pushed later by their duration
						setAudioStartTime(audio, audio.getStartTime() + duration, false);
					} else if (origVisualEndTime < audioStartTime + 0.001
							&& audioStartTime + 0.001 < insertionTime + duration) {
						// audio between the moved nodes and the insertion
						// point is pulled earlier by their duration
						setAudioStartTime(audio, audio.getStartTime() - duration, false);
					}
				}
			}// for (j...)
		}// for (i...)
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		toString(sb, true);
		return sb.toString();
	}

	protected void toString(StringBuffer sb, boolean includeClassID) {
		if (includeClassID) {
			sb.append("ReorderVisualElementsPlan[ ");
		}
		super.toString(sb, false);
		if (visualNodesToInsert.size() > 0) {
			sb.append(" { inserting: " + visualNodesToInsert + " at " + visualNodeInsertionPoint + " }");
		}
		if (includeClassID) {
			sb.append(" ]");
		}
	}

	public boolean modifies(DocumentNode n) {
		// A reorder that leaves the nodes where they are does not count as modifying them.
		if (isReorderUsed(n.getDocument()) && visualNodesToInsert.contains(n.getID())) {
			return true;
		}
		return super.modifies(n);
	}

	/**
	 * @return true if the nodes are not one contiguous run or would actually
	 *         be moved; false if the reorder leaves them where they are.
	 */
	private boolean isReorderUsed(Document doc) {
		if (visualNodesToInsert.size() == 0) {
			return false;
		}
		// test 1: determine if there is only one continuous sequence
		for (int i = 0; i < visualNodesToInsert.size() - 1; i++) {// for-i (1)
			DocumentNode t1 = doc.getObjectByID(visualNodesToInsert.get(i).longValue());
			DocumentNode t2 = doc.getObjectByID(visualNodesToInsert.get(i + 1).longValue());
			DocumentNode parent = t1.getParent();
			if (parent != t2.getParent()) {
				// reorder is used (disjoint nodes in sets)
				return true;
			}
			int index1 = parent.getIndex(t1);
			int index2 = parent.getIndex(t2);
			if (index1 != index2 - 1) {
				// reorder is used (unmoved nodes remain in between this set)
				return true;
			}
		}// for (1)
		// test 2: determine whether the insertion point differs from the
		// current position of the sequence
		DocumentNode node = doc.getObjectByID(visualNodesToInsert.get(0).longValue());
		DocumentNode parent = node.getParent();
		TreePosition insertionPoint = visualNodeInsertionPoint.create(doc);
		if (parent != insertionPoint.parent) {
			// reorder is used (inserted under a different parent)
			return true;
		}
		int index = parent.getIndex(node);
		// Any of these three placements puts the run back at its current spot.
		if (insertionPoint.sibling == node) {
			// inserted next to itself: no displacement
			return false;
		} else if (index > 0 && insertionPoint.sibling == parent.getChildAt(index - 1)) {
			// inserted after its current predecessor: no displacement
			return false;
		} else if (index == 0 && insertionPoint.sibling == null) {
			// already the first child and inserted at the start: no displacement
			return false;
		}
		return true;
	}

	protected List<Action> createActions(DocumentEditor docEditor, Object eventKey) throws LockedException {
		List<Action> returnValue = super.createActions(docEditor, eventKey);
		DocumentNode[] nodes = new DocumentNode[visualNodesToInsert.size()];
		Iterator<Long> iter = visualNodesToInsert.iterator();
		for (int ctr = 0; iter.hasNext();) {
			nodes[ctr++] = docEditor.getDocument().getObjectByID(iter.next().longValue());
		}
		TreePosition position = visualNodeInsertionPoint.create(docEditor.getDocument());
		returnValue.add(new ReorderAction(docEditor.getActionManager().newActionContext(), nodes, position));
		return returnValue;
	}

	/**
	 * Lists the canvases of the given group as they will be after the
	 * reorder: moved nodes are left out of their old place and added at the
	 * insertion point.
	 */
	protected VisualStubNode[] getCanvases(VisualStubNode canvasGroupNode, Document doc) {
		// The moved nodes are emitted where the position points: first when the sibling is null
		// and the parent is this group, otherwise right after the sibling. They are skipped
		// wherever they currently sit.
		TreePosition pos = visualNodeInsertionPoint.create(doc);
		VisualCanvasGroup vcg = (VisualCanvasGroup) doc.getObjectByID(canvasGroupNode.getID());
		List<VisualStubNode> returnValue = new Vector<VisualStubNode>();
		if (pos.sibling == null && pos.parent == vcg) {
			for (int i = 0; i < visualNodesToInsert.size(); i++) {
				long id = visualNodesToInsert.get(i).longValue();
				returnValue.add(new VisualStubNode(doc.getObjectByID(id)));
			}
		}
		for (int i = 0; i < vcg.getChildCount(); i++) {
			DocumentNode n = vcg.getChildAt(i);
			if (n instanceof VisualCanvas && !visualNodesToInsert.contains(n.getID())) {
				returnValue.add(new VisualStubNode(n));
			} else if (n instanceof VisualCanvasGroup && !visualNodesToInsert.contains(n.getID())) {
				VisualStubNode groupNode = new VisualStubNode(n);
				// Nested groups that are not moved are flattened into their canvases through
				// recursion.
				VisualStubNode[] canvases = getCanvases(groupNode, doc);
				for (VisualStubNode t : canvases) {
					returnValue.add(t);
				}
			}
			if (n == pos.sibling) {
				for (int j = 0; j < visualNodesToInsert.size(); j++) {
					long id = visualNodesToInsert.get(j).longValue();
					returnValue.add(new VisualStubNode(doc.getObjectByID(id)));
				}
			}
		}
		return returnValue.toArray(new VisualStubNode[returnValue.size()]);
	}

	public Iterator<VisualStubNode> getVisualTrackIterator(Document document) {
		VisualTreeAnimation anim = (VisualTreeAnimation) document.getRoot();
		VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();
		TreePosition pos = (visualNodeInsertionPoint == null ? null : visualNodeInsertionPoint.create(document));

		List<VisualStubNode> newList = new ArrayList<VisualStubNode>(visualRoot.getChildCount());

		// The same placement rule as getCanvases, applied only to top-level children of the visual
		// root.
		if (pos != null && pos.sibling == null && pos.parent == visualRoot) {
			for (int i = 0; i < visualNodesToInsert.size(); i++) {
				DocumentNode n = document.getObjectByID(visualNodesToInsert.get(i).longValue());
				newList.add(new VisualStubNode(n));
			}
		}
		for (int i = 0; i < visualRoot.getChildCount(); i++) {
			DocumentNode child = visualRoot.getChildAt(i);
			if (!visualNodesToInsert.contains(new Long(child.getID()))) {
				// nodes which are moved are skipped here
				VisualStubNode stub = new VisualStubNode(child);
				double duration = stub.getDuration();
				Iterator<Long> iter = visualNodesToInsert.iterator();
				while (iter.hasNext()) {
					DocumentNode node = document.getObjectByID(iter.next());
					double nodeDuration;
					if (node instanceof VisualCanvas) {
						nodeDuration = ((VisualCanvas) node).getDuration();
					} else if (node instanceof VisualCanvasGroup) {
						nodeDuration = ((VisualCanvasGroup) node).getDuration();
					} else {
						throw new RuntimeException("unexpected condition: " + node);
					}
					// The child that receives the insertion grows by each moved node coming from
					// elsewhere. Any other child shrinks by each moved node it directly contains.
					if (visualNodeInsertionPoint.getParentID().longValue() == child.getID()) {
						if (node.getParent() == child) {
							continue;
						} else {
							duration += nodeDuration;
						}
					} else {
						if (node.getParent() == child) {
							duration -= nodeDuration;
						}
					}
				}
				// Clamps tiny negative floating-point leftovers, for example -1e-12, to zero,
				// while larger negative values pass through unchanged.
				if (Math.abs(duration) < 0.001 && duration < 0) {
					duration = 0;
				}
				stub.setDuration(duration);
				newList.add(stub);
			}
			if (pos != null && pos.sibling == child && pos.parent == visualRoot) {
				for (int j = 0; j < visualNodesToInsert.size(); j++) {
					DocumentNode n = document.getObjectByID(visualNodesToInsert.get(j).longValue());
					newList.add(new VisualStubNode(n));
				}
			}
		}
		return newList.iterator();
	}

	public long[] getAllNodeIDs() {
		long[] returnValue = super.getAllNodeIDs();
		// The set merges the inherited ids with the nodes to insert without duplicates; the order
		// of the resulting array is unspecified.
		Set<Long> set = new HashSet<Long>();
		for (int i = 0; i < returnValue.length; i++) {
			set.add(returnValue[i]);
		}
		set.addAll(visualNodesToInsert);
		int ctr = 0;
		long[] array = new long[set.size()];
		Iterator<Long> iter = set.iterator();
		while (iter.hasNext()) {
			array[ctr++] = iter.next().longValue();
		}
		return array;
	}

	public double getDuration(VisualCanvasGroup vcg) {
		double duration = super.getDuration(vcg);
		if (visualNodeInsertionPoint != null) {
			Document doc = vcg.getDocument();
			TreePosition pos = visualNodeInsertionPoint.create(doc);
			// A group that contains the insertion point at any depth keeps the duration of nodes
			// moved within it. Only when it is the direct parent does it gain nodes that come from
			// outside.
			if (pos.parent == vcg || vcg.isAncestorOf(pos.parent)) {
				// inserting a node as a child of this node should increment
				// its duration due to the reordering action
				if (pos.parent == vcg) {
					for (int i = 0; i < visualNodesToInsert.size(); i++) {
						DocumentNode node = doc.getObjectByID(visualNodesToInsert.get(i).longValue());
						if (!vcg.isAncestorOf(node)) {
							if (node instanceof VisualCanvas) {
								duration += getDuration((VisualCanvas) node);
							} else if (node instanceof VisualCanvasGroup) {
								duration += getDuration((VisualCanvasGroup) node);
							}
						}
					}
				}
			} else {
				// nodes moved out of this group to an insertion point
				// outside of it reduce its duration
				for (int i = 0; i < visualNodesToInsert.size(); i++) {
					DocumentNode node = doc.getObjectByID(visualNodesToInsert.get(i).longValue());
					if (vcg.isAncestorOf(node)) {
						if (node instanceof VisualCanvas) {
							duration -= getDuration((VisualCanvas) node);
						} else if (node instanceof VisualCanvasGroup) {
							duration -= getDuration((VisualCanvasGroup) node);
						}
					}
				}
			}
		}
		return duration;
	}

	public boolean isCanvasAtVisualRoot(VisualCanvas canvas) {
		if (visualNodesToInsert.contains(canvas.getID())) {
			Document doc = canvas.getDocument();
			TreePosition pos = visualNodeInsertionPoint.create(doc);
			// A moved canvas is judged by where it will land, not by its current parent.
			return (pos.parent.getParent() instanceof VisualTreeAnimation);
		} else {
			return (canvas.getParent().getParent() instanceof VisualTreeAnimation);
		}
	}
}
