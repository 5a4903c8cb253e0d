package com.t4l.doc.swing;

import com.google.common.collect.Lists;
import com.t4l.action.ActionManager;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.util.List;

/** An inspector sheet that is shown when the locks for the current selection are not available. */
public class MemberCollaborationLockSheet extends SimpleInspectorSheet {
	/** The application frame. */
	ApplicationFrame appFrame;
	
	/**
	 * Instantiates a new collaboration lock sheet.
	 *
	 * @param appFrame the app frame
	 */
	public MemberCollaborationLockSheet(ApplicationFrame appFrame) {
		// There is no second argument here, so nothing is passed to the superclass beyond the
		// localization key.
		super("PixieInspector.MemberCollaborationLock",null);
		setApplicationFrame(appFrame);
	}
	
	/**
	 * Sets the application frame.
	 *
	 * @param appFrame the new application frame
	 */
	public void setApplicationFrame(ApplicationFrame appFrame) {
		this.appFrame = appFrame;
	}
	
	/** Returns true if this sheet applies in the current mode. */
	protected boolean appliesToCurrentMode() {
		return true;
	}
	
	/**
	 * Returns true if this sheet applies to the given selected node.
	 *
	 * @param obj the selected node
	 * @return true, if this sheet applies to it
	 */
	protected boolean appliesToObject(DocumentNode obj) {
		return true;
	}
	
	/** Returns true if some lock needed by the current selection is not available. */
	public boolean shouldShow() {
		// Without a document editor there is no selection to check, so the sheet stays hidden.
		if(appFrame.getDocumentEditor()==null) return false;
		if(!appliesToCurrentMode()) return false;
		
		DocumentNode[] sel = appFrame.getSelectionModel().getSelection();
		List<Lock> locks = Lists.newArrayList();
		
		for(DocumentNode obj:sel)
		{
			// A single selected node that does not apply hides the sheet for the whole selection.
			if(!appliesToObject(obj)) return false;
			// VisualMember nodes need locks on their descendants, while other non-null nodes need
			// only their property locks. Null entries are skipped.
			if(obj instanceof VisualMember) {
				locks.addAll(DocumentNodeLock.lockDescendants(obj));
			} else if(obj!=null) {
				locks.addAll(DocumentNodeLock.lockProperties(obj));
			}
		}
		ActionManager mgr = appFrame.getActionManager();
		// The sheet is shown only when an action manager exists and reports that some collected
		// lock is unavailable. The -1L is passed to it as is.
		if(mgr==null || mgr.areLocksAvailable(-1L,locks)) return false;
		return true;
	}
}
