/*
 * Adds or clears soft links between visual members, with undo. One constructor names a link member
 * and a remove flag; the other clears every soft link of the changed members. doWork records each
 * changed member's soft links as IDs, plus those of the link member when it is found. It then
 * clears the link member's own links and applies the mode. undoWork resolves the recorded IDs
 * through the canvas document and re-adds them, the link member first.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

public class SetSoftlinkAction extends Action {
	/**
	 * Stays -1 when the removeall constructor is used.
	 */
	long linkID = -1;
	boolean remove = false;
	boolean removeall = false;
	/**
	 * One array of soft-link IDs per changed object, in the order of getChangedObjects.
	 */
	long [][]originalLinks;
	long [] linkMemberLinks;
	
	public SetSoftlinkAction(InitiatingActionContext initiatingActionContext, DocumentNode[] objects, VisualMember link,boolean remove) throws LockedException {
		super(initiatingActionContext, objects);
		this.linkID = link.getID();
		this.remove = remove;
	}

	public SetSoftlinkAction(InitiatingActionContext initiatingActionContext, DocumentNode[] objects, boolean removeall) throws LockedException {
		super(initiatingActionContext, objects);
		this.removeall = removeall;
		this.remove = true;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		Object [] changed = getChangedObjects(context);
		if(changed.length == 0)
			throw new IllegalArgumentException("There are no changed objects in the Action.");
		
		VisualCanvas vc = ((VisualMember)changed[0]).getCanvas();
		// Looks the link member up by ID through the first changed member's canvas document each
		// run, rather than keeping a reference.
		VisualMember linkMember = (VisualMember)vc.getDocument().getObjectByID(linkID);
		
		// Recorded again on every run of doWork, not only the first.
		originalLinks = new long[changed.length][];
		for(int i=0;i<changed.length;i++) {
			VisualMember member = (VisualMember)changed[i];
			
			Object links []= member.getSoftLinks();
			originalLinks[i] = new long[links.length];
			for(int j=0;j<links.length;j++) {
				Object lob = links[j];
				// A soft link is stored either as a member or as its ID; both are saved as the ID.
				if(lob instanceof VisualMember)
					originalLinks[i][j] = ((VisualMember)lob).getID();
				else
					originalLinks[i][j] = ((Long)lob).longValue();
			}
		}
		if(linkMember != null) {
			Object links []= linkMember.getSoftLinks();
			linkMemberLinks = new long[links.length];
			for(int i=0;i<links.length;i++) {
				Object lob = links[i];
				if(lob instanceof VisualMember)
					linkMemberLinks[i] = ((VisualMember)lob).getID();
				else if(lob instanceof Long)
					linkMemberLinks[i] = ((Long)lob).longValue();
			}
			// The link member's own soft links are cleared in every mode whenever it is found.
			linkMember.unSoftlinkAll();
		}
		
		// With removeall every link of the member is cleared; with remove alone the members stay
		// as they are; otherwise the link member is added.
		for(int i=0;i<changed.length;i++) {
			VisualMember member = (VisualMember)changed[i];
			if(removeall)
				member.unSoftlinkAll();
			else if(!remove)
				member.addSoftlink(linkMember);
		}
	}

	/**
	 * Resolves every recorded ID through the first changed member's canvas document, so undo
	 * depends on those IDs still being present there.
	 */
	protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		Object [] changed = getChangedObjects(context);
		VisualCanvas vc = ((VisualMember)changed[0]).getCanvas();
		VisualMember linkMember = (VisualMember)vc.getDocument().getObjectByID(linkID);
		if(linkMember != null) {
			linkMember.unSoftlinkAll();
			// linkMemberLinks is filled only when doWork found the link member.
			for(int i=0;i<linkMemberLinks.length;i++)
				linkMember.addSoftlink((VisualMember)vc.getDocument().getObjectByID(linkMemberLinks[i]));
		}
		for(int i=0;i<changed.length;i++) {
			VisualMember member = (VisualMember)changed[i];
			long [] storedLinks = originalLinks[i];
			// Clears the member before re-adding its recorded links, so links added in doWork do
			// not remain.
			member.unSoftlinkAll();
			for(int j=0;j<storedLinks.length;j++) {
				member.addSoftlink((VisualMember)vc.getDocument().getObjectByID(storedLinks[j]));
			}
		}
	}

	/**
	 * Soft-link changes are never merged; each one is its own undo step.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

}
