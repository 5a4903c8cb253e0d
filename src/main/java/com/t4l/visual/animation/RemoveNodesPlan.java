/*
 * Removes a set of document nodes. It records their IDs, then hides those nodes from the visual
 * and audio track iterators and shortens each surviving canvas group by the duration of its
 * removed descendants. createActions turns the recorded IDs back into live nodes for a single
 * RemoveAction, and appends an AddAction for a default canvas when the canvas iteration comes up
 * empty. Only the ID set survives serialization, because the node set is transient.
 */
package com.t4l.visual.animation;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class RemoveNodesPlan extends Plan {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every filter and createActions consult these IDs; the transient node set is lost on
	 * deserialization.
	 */
	Set<Long> nodeIDs = new HashSet<Long>();
	transient Set<DocumentNode> nodes = new HashSet<DocumentNode>();

	public RemoveNodesPlan(DocumentNode nodes[]) {
		List<DocumentNode> list = new Vector<DocumentNode>();
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode nodeToRemove = nodes[i];
			if (nodes[i] instanceof VisualCanvas) {
				// Assumes a canvas's parent is always a VisualCanvasGroup; any other parent fails
				// the cast.
				VisualCanvasGroup vcg = (VisualCanvasGroup) ((VisualCanvas) nodes[i]).getParent();
				// removing every canvas of a nested group removes the group itself
				if ((!(vcg.getParent() instanceof VisualTreeAnimation))
						&& (vcg.getCanvasCount() - intersection(nodes, vcg.getAllCanvases()).length == 0)) {
					// Example: a nested group holds 3 canvases and all 3 are in nodes, so 3 - 3 =
					// 0 and the group is removed in their place. Groups directly under
					// VisualTreeAnimation are never substituted.
					nodeToRemove = vcg;
				}
			}
			// Each canvas of a fully removed group maps to that same group, so this check keeps it
			// in the list once.
			if (!list.contains(nodeToRemove))
				list.add(nodeToRemove);
		}
		remove(list.toArray(new DocumentNode[list.size()]));
	}

	/**
	 * Matches by identity (==), keeping array1's order.
	 */
	private static DocumentNode[] intersection(DocumentNode array1[], DocumentNode array2[]) {
		List<DocumentNode> list = new Vector<DocumentNode>();
		for (int i = 0; i < array1.length; i++) {
			DocumentNode node = array1[i];
			boolean contains = false;
			for (int j = 0; (j < array2.length) && !contains; j++) {
				if (array2[j] == node)
					contains = true;
			}
			if (contains)
				list.add(node);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/**
	 * Can be called more than once; both sets absorb duplicates.
	 */
	public void remove(DocumentNode nodes[]) {
		for (int i = 0; i < nodes.length; i++) {
			this.nodes.add(nodes[i]);
			nodeIDs.add(new Long(nodes[i].getID()));
		}

	}

	protected void toString(StringBuffer stringBuffer, boolean includeClassID) {
		if (includeClassID)
			stringBuffer.append("RemoveNodesPlan[ ");
		stringBuffer.append(" ids=" + nodeIDs + " ");
		super.toString(stringBuffer, false);
		if (includeClassID)
			stringBuffer.append("]");
	}

	public Iterator<Plan.VisualStubNode> getVisualTrackIterator(Document document) {
		return new RemoveVisualIterator(super.getVisualTrackIterator(document), document);
	}

	/**
	 * First pass nulls out removed canvases in the array from super and counts survivors; second
	 * pass compacts them. Example: 4 canvases with the 2nd removed gives ctr 3 and a new 3-element
	 * array in original order.
	 */
	protected Plan.VisualStubNode[] getCanvases(Plan.VisualStubNode canvasGroupNode, Document doc) {
		VisualStubNode canvases[] = super.getCanvases(canvasGroupNode, doc);
		int ctr = 0;
		for (int i = 0; i < canvases.length; i++) {
			if (nodeIDs.contains(canvases[i].id))
				canvases[i] = null;
			else
				ctr++;
		}
		VisualStubNode newArray[] = new VisualStubNode[ctr];
		ctr = 0;
		for (int i = 0; i < canvases.length; i++)
			if (canvases[i] != null)
				newArray[ctr++] = canvases[i];
		return newArray;
	}

	/**
	 * Look-ahead iterator: the constructor prefetches, so hasNext only tests nextNode and next
	 * returns the prefetched stub.
	 */
	class RemoveVisualIterator implements Iterator<Plan.VisualStubNode> {

		Iterator<Plan.VisualStubNode> origIterator;
		Plan.VisualStubNode nextNode;
		Document document;

		RemoveVisualIterator(Iterator<Plan.VisualStubNode> iterator, Document document) {
			origIterator = iterator;
			this.document = document;
			getNext();
		}

		public boolean hasNext() {
			return nextNode != null;
		}

		public Plan.VisualStubNode next() {
			Plan.VisualStubNode returnValue = nextNode;
			getNext();
			return returnValue;
		}

		private void getNext() {

			while (origIterator.hasNext()) {
				nextNode = origIterator.next();
				if (nodeIDs.contains(nextNode.getID())) {
					continue;
				}
				// shorten remaining groups by the duration of their removed children
				if (nextNode.getType() == Plan.VisualElementType.CANVAS_GROUP) {
					VisualCanvasGroup vcg = (VisualCanvasGroup) document.getObjectByID(nextNode.getID());
					double removedDuration = getDurationOfRemovedNodes(vcg);
					// Example: a group of duration 10 containing a removed canvas of duration 4 is
					// reported with duration 6. This changes the stub itself.
					nextNode.setDuration(nextNode.getDuration() - removedDuration);
				}
				return;
			}
			// A null nextNode marks the end of iteration.
			nextNode = null;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private double getDurationOfRemovedNodes(DocumentNode node) {
		return getDurationOfRemovedNodes(node, 0);
	}

	/**
	 * Recursion stops at a removed node, so a removed group's duration is counted once and its
	 * children are not added again.
	 */
	private double getDurationOfRemovedNodes(DocumentNode node, double sum) {
		if (nodeIDs.contains(node.getID())) {
			sum += getDuration(node);
		} else {
			for (int i = 0; i < node.getChildCount(); i++)
				sum = getDurationOfRemovedNodes(node.getChildAt(i), sum);
		}

		return sum;
	}

	private double getDuration(DocumentNode node) {
		if (node instanceof VisualCanvas)
			return ((VisualCanvas) node).getDuration();
		if (node instanceof VisualCanvasGroup)
			return ((VisualCanvasGroup) node).getDuration();
		// Any other node type among the removed IDs makes the duration lookup throw.
		throw new IllegalArgumentException("unsupported class type " + node.getClass().getName());
	}

	protected List<Action> createActions(DocumentEditor docEditor, Object eventKey) throws LockedException {
		List<Action> list = super.createActions(docEditor, eventKey);
		DocumentNode nodes[] = new DocumentNode[nodeIDs.size()];

		Iterator<Long> iter = nodeIDs.iterator();
		for (int i = 0; iter.hasNext(); i++)
			nodes[i] = docEditor.getDocument().getObjectByID(iter.next().longValue());
		Action removeAction = new RemoveAction(docEditor.getActionManager().newActionContext(), nodes);
		list.add(removeAction);

		// keep at least one canvas in the document
		if (!getVisualCanvasIterator(docEditor.getDocument()).hasNext()) {
			// When no canvas would remain, a default canvas is added to the root's canvas group as
			// a new frame, after the remove action.
			ApplicationFrame appFrame = docEditor.getRootFrame();
			VisualCanvas newCanvas = appFrame.createDefaultCanvas();
			VisualTreeAnimation root = (VisualTreeAnimation) docEditor.getDocument().getRoot();

			VisualCanvasGroup visualTrack = root.getVisualCanvasGroup();
			AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(), visualTrack, newCanvas,
					false, AddAction.AddType.NEW_FRAME);
			list.add(addAction);
		}
		return list;
	}

	public Iterator<Plan.AudioStubNode> getAudioTrackIterator(Document document, int audioTrackIndex) {
		return new RemoveAudioIterator(super.getAudioTrackIterator(document, audioTrackIndex));
	}

	class RemoveAudioIterator implements Iterator<Plan.AudioStubNode> {

		Iterator<Plan.AudioStubNode> origIterator;
		Plan.AudioStubNode nextNode;

		RemoveAudioIterator(Iterator<Plan.AudioStubNode> iterator) {
			origIterator = iterator;
			getNext();
		}

		public boolean hasNext() {
			return nextNode != null;
		}

		public Plan.AudioStubNode next() {
			Plan.AudioStubNode returnValue = nextNode;
			getNext();
			return returnValue;
		}

		/**
		 * Unlike the visual iterator, removed audio stubs are only skipped; no durations are
		 * adjusted.
		 */
		private void getNext() {

			while (origIterator.hasNext()) {
				nextNode = origIterator.next();
				if (!nodeIDs.contains(nextNode.getID()))
					return;
			}
			nextNode = null;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
