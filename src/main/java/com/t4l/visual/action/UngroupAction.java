/*
 * Replaces each selected group with its members at the group's position on its canvas, and undo
 * removes those members and reinserts the groups. The constructor keeps only VisualGroup inputs
 * and rejects an empty result. doWork records a ChildData per group, removes the group, and
 * inserts its members from the group's former index. It reports progress across all members and
 * makes them the selection after the action. undoWork takes that selection to remove the members,
 * then reinserts the recorded groups.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class UngroupAction extends AsynchronousAction {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Counts first, then fills an exact-size array, keeping input order. For example, [group,
	 * shape, group] gives a two-element array.
	 */
	public static VisualGroup[] isolateVisualGroups(Object[] obj) {
		int count = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualGroup) {
				++count;
			}
		}
		VisualGroup[] vg = new VisualGroup[count];
		
		count = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualGroup) {
				vg[count++] = (VisualGroup) obj[i];
			}
		}
		
		return vg;
	}
	
	public UngroupAction(InitiatingActionContext context, Object[] objects) throws LockedException {
		super(context, isolateVisualGroups(objects));
		
		// Thrown when none of the inputs was a VisualGroup.
		if (getChangedObjects(context).length == 0) {
			throw new RuntimeException("No objects were provided to ungroup.");
		}
	}
	
    @Override
	public boolean shouldRunInsideAWT(ActionContext context) {
		return false;
	}

	@Override
	protected void doWork(ActionContext context, TaskDescription task) throws Exception {
		task.setCancellable(false);
		task.setIndeterminate(true);
		task.setNote(Strings.Get("UngroupAction.feedbackSetup"));
		
		DocumentNode[] obj = getChangedObjects(context);
		Vector<DocumentNode> newSelection = new Vector<DocumentNode>();
		
		// Recreated on every run, with one slot per group. The loop below fills each slot at the
		// index of the group's position in the sorted array.
		originals = new ChildData[obj.length];
		
		HashSet<VisualCanvas> canvases = new HashSet<VisualCanvas>();

		for (int i = 0; i < obj.length; i++) {
			VisualCanvas vc = ((VisualGroup) obj[i]).getCanvas();

			if (!canvases.contains(vc)) {
				canvases.add(vc);
			}
		}
		
		boolean sorted = false;

		// The total member count of all groups, used as the progress maximum.
		int max = 0;
		for (int i = obj.length - 1; i >= 0; --i) {
			VisualGroup group = (VisualGroup) obj[i];
			max += group.getChildCount();
		}
		
		if(obj.length > 1000) {
			System.out.println("UngroupAction: ungrouping into " + obj.length + " children");
		}
		
		int ctr = 0;
		
        for (Iterator<VisualCanvas> iterator = canvases.iterator(); iterator.hasNext();) {
        	VisualCanvas vc = iterator.next(); 
            
            // Sorting happens once, with the first canvas's visual root, and the sorted array
            // replaces obj for every canvas. From then on, indexes into originals follow the
            // sorted order.
            if(! sorted) {
            	sorted = true;
            	obj = vc.getVisualRoot().sortChildren(obj);
            }
            
            for (int i = obj.length - 1; i >= 0; --i) {
                VisualGroup group = (VisualGroup) obj[i];
                
                if (group.getCanvas() == vc) {
                	originals[i] = new ChildData(group);

                    // The index is read before the group is removed, because the members must be
                    // inserted where the group sat.
                    int index = vc.getIndex(group);

                    originals[i].remove(context);
                    
                    VisualMember[] members = group.ungroup();
                    // Progress becomes determinate once the first group's members are known.
                    task.setIndeterminate(false);
                    
                    for (int j = 0; j < members.length; j++) {

                    	++ctr;
                    	task.setNote(Strings.Get("UngroupAction.feedbackText", ctr));
                    	task.setProgress(ctr, max);

                    	// Members keep their order. A group at index 3 with three members yields
                    	// insert positions 3, 4 and 5.
                    	TreePosition position = TreePosition.forChildIndex(vc, index + j);
                    	position.insertNode(members[j], getTreeModel(context), false);
                    	newSelection.add(members[j]);
                    }
                }
            }
        }
		
		// undoWork reads this selection back to find which nodes to remove.
		setSelectionAfterAction(DocumentNodeUtils.toDocumentNodeArray(newSelection));
	}

	@Override
	protected void undoWork(ActionContext context, TaskDescription task) throws Exception {
		DocumentNode[] obj = getSelectionAfterAction(context);

		TreePosition.removeNodeFromParent(getTreeModel(context), obj);
		
		// remove the ungrouped members and reinsert the original groups, which become the selection
		
		DocumentNode[] newSelection = new DocumentNode[originals.length];

		// Groups are reinserted in sorted-array order, and the restored groups become the
		// selection before the action.
		for (int i = 0; i < originals.length; i++) {
			DocumentNode restored = originals[i].reinsert(context);
			newSelection[i] = restored;
		}
		
		setSelectionBeforeAction(newSelection);
	}

	/**
	 * Holds one record per ungrouped group, in sorted order. It is null until doWork has run.
	 */
	ChildData[] originals;

	@Override
	protected boolean concatenateAfter(ActionContext context, Action priorAction) {
		return false;
	}
}
