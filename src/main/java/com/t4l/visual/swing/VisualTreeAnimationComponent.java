package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.plaf.VisualTreeAnimationComponentUI;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ObservableList;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Swing component showing one visual track, built from the animation's canvas group with expanded
 * nodes replaced by their children, plus one audio track per animation child after the first. Its
 * selection model is kept in step with an external selection model once bind is called.
 */
public class VisualTreeAnimationComponent extends JComponent {
	private static final long serialVersionUID = 1L;
	private static final String uiClassID = "VisualTreeAnimationComponentUI";
	public static final String KEY_VISUAL_TREE_ANIMATION = "visualTreeAnimation";
	public static final String KEY_SELECTED_TIME = "treeAnimation.selectedTime";

	static int idCtr = 0;
	/**
	 * idCtr is static and unsynchronized, so ids are only unique while components are created on a
	 * single thread.
	 */
	String id = "VisualTreeAnimationComponent" + idCtr++;

	//when the component is adjusting we wish to act in response to selection 
	//events emanating from the selection model, but not to selection events generated 
	//by this (calling) class.
	//otherwise, when adjusting we do not wish to listen for selection events and 
	//then modify the selection on the model ourselves
	//useful for infinite loop detection
	boolean adjusting = false;

	VisualTreeAnimationSelectionModel selectionModel = new VisualTreeAnimationSelectionModel();
	ObservableList<DocumentNode> visualTrack = new ObservableList<DocumentNode>();

	/**
	 * Weak reference so a long-lived external selection model does not keep a discarded component
	 * alive. Once the component is collected, events are silently ignored.
	 */
	private static class OuterSelectionListener implements SelectionListener {
		WeakReference<VisualTreeAnimationComponent> ref;

		public OuterSelectionListener(VisualTreeAnimationComponent comp) {
			ref = new WeakReference<VisualTreeAnimationComponent>(comp);
		}

		@Override
		public void selectionChanged(
		    SelectionModel selectionModel,
		    DocumentNode[] oldSelection, 
		    DocumentNode[] newSelection
		) {
			if (newSelection == null)
				newSelection = new DocumentNode[0];
			VisualTreeAnimationComponent comp = ref.get();
			if (comp == null)
				return;
			if (comp.isAdjusting())
				//avoid an infinite loop by checking 
				//if we're adjusting or not
				return;

			VisualTreeAnimationSelectionModel innerModel = comp.getSelectionModel();
			ListModel visualTrack = comp.getVisualTrack();
			ListModel arr[] = comp.getAudioTracks();
			List<DocumentNode> newInnerSelection = new Vector<DocumentNode>();
			// A selected VisualMember maps to its canvas, so selecting a shape selects the row
			// that holds it. Nodes on no track are dropped, and duplicates are skipped so two
			// members of one canvas give one entry.
			for(DocumentNode n : newSelection) {
				if (n instanceof VisualMember) {
					VisualMember m = (VisualMember) n;
					n = m.getCanvas();
				}
				if (newInnerSelection.contains(n))
					continue;
				if (contains(visualTrack, n)) 
					newInnerSelection.add(n);
				else 
					for (ListModel l : arr) {
						if (contains(l, n)) 
							newInnerSelection.add(n);
					}
			}
			DocumentNode array[] = newInnerSelection.toArray(
			    new DocumentNode[newInnerSelection.size()]
			);
			// The adjusting flag stops InnerSelectionListener from echoing this change back to the
			// external model. The finally block clears the flag even if a listener throws.
			try {
				comp.setAdjusting(true);
				innerModel.setSelection(array);
			} finally {
				comp.setAdjusting(false);
			}
		}
	}

	/**
	 * Forwards inner selection changes (selection and lead) back to the external model. Both ends
	 * are weakly held, and it does nothing once either is collected.
	 */
	private static class InnerSelectionListener implements PropertyChangeListener {
		WeakReference<VisualTreeAnimationComponent> compRef;
		WeakReference<SelectionModel> externalRef;

		public InnerSelectionListener(
		    VisualTreeAnimationComponent comp,
		    SelectionModel externalModel
		) {
			compRef = new WeakReference<VisualTreeAnimationComponent>(comp);
			externalRef = new WeakReference<SelectionModel>(externalModel);
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			VisualTreeAnimationComponent comp = compRef.get();
			SelectionModel externalModel = externalRef.get();
			if (comp == null || externalModel == null)
				return;
			if (comp.isAdjusting())
				//avoid an infinite loop by checking 
				//if we're adjusting or not
				return;

			VisualTreeAnimationSelectionModel innerModel = comp.getSelectionModel();
			DocumentNode selection[] = innerModel.getSelection();
			DocumentNode lead = innerModel.getLeadSelection();
			// setAdjusting guards against OuterSelectionListener reacting to the change pushed
			// here.
			try {
				comp.setAdjusting(true);
				externalModel.setSelection(selection);
				externalModel.setLeadingSelection(lead);
			} finally {
				comp.setAdjusting(false);
			}
		}
	}

	/**
	 * Compares by identity, not equals, and scans the whole list, so it is linear in list size.
	 */
	private static boolean contains(ListModel list, DocumentNode n) {
		for (int a = 0; a < list.getSize(); a++)
			if (list.getElementAt(a) == n)
				return true;
		return false;
	}

	ListDataListener visualRootListener = new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			updateVisualTrackContents();
		}
		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}
		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}
	};

	/**
	 * Each time the animation client property changes, the listener moves from the old canvas
	 * group to the new one and expansion state is reset. Then the visual track is rebuilt from the
	 * new group, or emptied when it is null.
	 */
	public VisualTreeAnimationComponent() {
		addPropertyChangeListener(
		    KEY_VISUAL_TREE_ANIMATION,
		    new PropertyChangeListener() {

			// Remembers the canvas group being listened to, so the listener can be removed from it
			// on the next change.
			VisualCanvasGroup oldVCG = null;

			@Override
			public void propertyChange(PropertyChangeEvent evt) {

				if (oldVCG != null) {
					oldVCG.removeListDataListener(visualRootListener);
				}
				VisualTreeAnimation anim = (VisualTreeAnimation) evt.getNewValue();
				expandedSet.clear();
				VisualCanvasGroup vcg = (anim == null) ? null : anim.getVisualCanvasGroup();
				if (vcg != null) {
					vcg.addListDataListener(visualRootListener);
				}
				updateVisualTrackContents();
				oldVCG = vcg;

				// Invalidation is deferred to a later event-queue pass rather than done inside the
				// property-change callback.
				MiscAWT.invokeLater(new Runnable() {
					@Override
					public void run() {
						invalidate();
					}
				});
			}
		}
		);
		setFocusable(true);
		setRequestFocusEnabled(true);
	}


	public double getSelectedTime() {
		Number n = (Number) getClientProperty(KEY_SELECTED_TIME);
		if (n == null)
			return 0;
		return n.doubleValue();
	}

	/**
	 * Returns false and fires no property change when the time is unchanged, so listeners only see
	 * real changes.
	 */
	public boolean setSelectedTime(double d) {
		if (getSelectedTime() == d)
			return false;
		putClientProperty(KEY_SELECTED_TIME, new Double(d));
		return true;
	}

	public double getDuration() {
		VisualTreeAnimation anim = getVisualTreeAnimation();
		if (anim == null)
			return 0;
		// Assumes a non-null animation always has a canvas group; there is no null check here.
		return anim.getVisualCanvasGroup().getDuration();
	}

	/**
	 * Flattens the canvas group into the visual track. For example, children [A, B] with B
	 * expanded into [B1, B2] give [A, B1, B2].
	 */
	private void updateVisualTrackContents() {
		VisualTreeAnimation anim = getVisualTreeAnimation();
		VisualCanvasGroup vcg = (anim == null) ? null : anim.getVisualCanvasGroup();
		List<DocumentNode> newVisualTrack = new Vector<DocumentNode>(
		    (vcg == null) ? 0 : vcg.getChildCount()
		);
		for (int a = 0; vcg != null && a < vcg.getChildCount(); a++) {
			DocumentNode child = vcg.getChildAt(a);
			add(child, newVisualTrack);
		}
		DocumentNode array[] = newVisualTrack.toArray(
		    new DocumentNode[newVisualTrack.size()]
		);
		visualTrack.setAll(array);
	}

	/**
	 * Recursive: an expanded node contributes its descendants, never itself.
	 */
	private void add(DocumentNode node, List<DocumentNode> dest) {
		if (isExpanded(node)) {
			for (int a = 0; a < node.getChildCount(); a++)
				add(node.getChildAt(a), dest);
		} else {
			dest.add(node);
		}
	}

	Set<DocumentNode> expandedSet = new HashSet<DocumentNode>();

	public synchronized boolean isExpanded(DocumentNode node) {
		return expandedSet.contains(node);
	}

	public synchronized boolean isShowing(DocumentNode node) {
		ListModel model = getVisualTrack();
		for (int a = 0; a < model.getSize(); a++)
			if (model.getElementAt(a) == node) 
				return true;
		return false;
	}

	public synchronized boolean setExpanded(DocumentNode node, boolean expandedState) {
		boolean returnValue;
		if (expandedState)
			returnValue = expandedSet.add(node);
		else 
			returnValue = expandedSet.remove(node);
		// The track is rebuilt even when the set did not change.
		updateVisualTrackContents();
		return returnValue;
	}

	private boolean bindCalled = false;

	/**
	 * The external selection model and 
	 * document manager establish the context for this
	 * visual tree animation component.
	 * The external selection model describes document nodes that may be selected,
	 * and the external document manager allows actions to be performed
	 * on document nodes that may be selected
	 */
	public synchronized void bind(
	    SelectionModel externalSelectionModel, 
	    DocumentManager dm
	) {
		if (externalSelectionModel == null)
			throw new NullPointerException();

		// bind may be called once only; listeners added here are never removed.
		if (bindCalled)
			throw new IllegalStateException();
		bindCalled = true;

		final OuterSelectionListener outerListener = new OuterSelectionListener(this);
		//0. forward selection to the inner selection model 
		//and invert the relationship to that the inner 
		//selection model responds to changes by forwarding
		//events back out again
		externalSelectionModel.addChangeListener(outerListener);
		this.getSelectionModel().addPropertyChangeListener(
		    new InnerSelectionListener(this, externalSelectionModel)
		);

		//1. we cannot rely on events from the document manager
		//to know when the visual selection model should be updated
		//if the action includes changes to a VisualShape that is 
		//incomplete (recall being between mouse down and mouse up during 
		//two stage creation). Therefore such actions should be explicitly 
		//excluded and the repaint should be deferred until the action 
		//has been completed
		dm.addActionListener(new ActionManagerListener() {
			@Override
			public void actionPerformed(ActionManagerEvent e) {
				Action a = e.getSourceAction();
				// These action types can add, remove or reorder rows, so the track is rebuilt
				// before deciding whether to repaint.
				boolean possibleRestructure = (
				    (a instanceof ReorderAction) || (a instanceof AddAction) 
				    || (a instanceof RemoveAction) || (a instanceof Plan.PlanAction)
				);
				if (possibleRestructure)
					updateVisualTrackContents();
				if (
				    !a.isVisual(e.getContext()) 
				    && !(a instanceof SetDurationAction) 
				    && !possibleRestructure
				)
					return;

				// Any changed shape that is still being created, or text box still being edited,
				// suppresses the repaint entirely until a later action completes it.
				DocumentNode nodes[] = a.getChangedObjects(e.getContext(), false);
				for (int a2 = 0; a2 < nodes.length; a2++) {
					if (nodes[a2] instanceof VisualShape) {
						if (!((VisualShape) nodes[a2]).isFinished())
							return;
					} else if (nodes[a2] instanceof VisualTextBox) {
						if (((VisualTextBox) nodes[a2]).isEditing())
							return;
					}
				}

				if ((a instanceof SetDurationAction) || possibleRestructure) {
					//the layout may have changed, so re-layout everything
					invalidate();
					revalidate();
					repaint();
				} else {
					// Only the canvas rows touched by the action are repainted, not the whole
					// component.
					for (int a2 = 0; a2 < nodes.length; a2++) {
						DocumentNode vc = null;
						if (nodes[a2] instanceof VisualCanvas)
							vc = nodes[a2];
						else if (nodes[a2] instanceof VisualMember)
							vc = ((VisualMember) nodes[a2]).getCanvas();
						if (vc != null) {
							VisualTreeAnimationComponentUI ui = getUI();
							ui.repaint(vc);
						}
					}
				}
			}
		});

		//3. make sure that getSelectionModel().getSelection()
		//is the same as external.getSelection() as soon as we 
		//hit the EDT
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				outerListener.selectionChanged(
				    externalSelectionModel, 
				    new DocumentNode[0], 
				    externalSelectionModel.getSelection()
				);
			}
		});
	}

	public synchronized VisualTreeAnimationSelectionModel getSelectionModel() {
		return selectionModel;
	}

	Point loc = new Point(0, 0);

	/**
	 * Stores a copy, so later changes to the caller's Point have no effect.
	 */
	public void setToolTipLocation(Point p) {
		if (p == null) {
			throw new NullPointerException();
		}
		loc = new Point(p.x, p.y);
	}

	@Override
	public Point getToolTipLocation(MouseEvent e) {
		// A copy is returned so callers cannot change the stored location.
		return new Point(loc.x, loc.y);
	}

	public synchronized VisualTreeAnimation getVisualTreeAnimation() {
		return (VisualTreeAnimation) getClientProperty(KEY_VISUAL_TREE_ANIMATION);
	}

	//calling setUI is allowed (but that's not the usual configuration system)
	public synchronized VisualTreeAnimationComponentUI getUI() {
		return (VisualTreeAnimationComponentUI) ui;
	}

	/**
	 * Returns false when the flag already had the requested value. The flag is not synchronized
	 * and relies on single-threaded (EDT) use.
	 */
	protected boolean setAdjusting(boolean b) {
		if (adjusting == b)
			return false;
		adjusting = b;
		return true;
	}

	public boolean isAdjusting() {
		return adjusting;
	}

	@Override
	public String getUIClassID() {
		return uiClassID;
	}

	public synchronized ListModel getVisualTrack() {
		return visualTrack.getListModelView(true);
	}

	public synchronized ListModel[] getAudioTracks() {
		VisualTreeAnimation anim = getVisualTreeAnimation();
		if (anim == null)
			return new ListModel[0];
		// The animation's first child is the visual track; every later child is an audio track. An
		// animation with no children would give a negative array size here.
		ListModel arr[] = new ListModel[anim.getChildCount() - 1];
		for (int a = 1; a < anim.getChildCount(); a++)
			arr[a - 1] = anim.getChildAt(a).getListModelView();
		return arr;
	}

	/**
	 * Setting the same UI instance again is a no-op, so uninstall/install is skipped.
	 */
	public void setUI(VisualTreeAnimationComponentUI ui) {
		if (this.ui == ui)
			return;
		super.setUI(ui);
	}

	/**
	 * Sets the current VisualTreeAnimation.
	 *
	 * @param anim The new visual tree animation <i>(<b>null</b> is 
	 * acceptable)</i>
	 */
	public synchronized void setVisualTreeAnimation(VisualTreeAnimation anim) {
		putClientProperty(KEY_VISUAL_TREE_ANIMATION, anim);
	}
}
