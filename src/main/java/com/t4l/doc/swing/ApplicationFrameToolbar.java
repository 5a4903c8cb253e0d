/*
 * Decides whether to offer the save popup for the frame's current document. It is never offered
 * with no frame, for a networked group owned by someone else, or while the K12 share preference is
 * off; otherwise it is offered only while the document has no defined save model.
 */
package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.DocumentEditor;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.AbstractT4LToolbar;

/**
 * Doesn't have any dependencies on OS specific libraries.
 */
public abstract class ApplicationFrameToolbar extends AbstractT4LToolbar {

	private static final long serialVersionUID = 1L;
	private ApplicationFrame<?> frame;

	public ApplicationFrameToolbar(ApplicationFrame<?> frame, boolean opaque) {
		super(opaque);
		this.frame = frame;
	}
	
	public boolean isSavePopupAvailable() {
		if (frame == null) {
			return false;
		} else {
			
			DocumentEditor docEditor = frame.getDocumentEditor();
			CollaborationGroup collabGroup = frame.getCollaborationGroup();

			boolean isLocal = docEditor != null && collabGroup instanceof LocalCollaborationGroup;
			// Owned by this user when the group's owner equals its self member; a null group or a
			// local group never counts here.
			boolean isNetworkedAndMine = docEditor != null && collabGroup != null && !isLocal && collabGroup.getOwner().equals(collabGroup.getSelf());
			boolean isNetworkedAndShared = docEditor != null && collabGroup != null && !isLocal && !isNetworkedAndMine;  
			
			DocumentEditor.AbstractSaveModel saveModel = (docEditor != null) ? docEditor.getSaveModel() : null;
			// A missing editor or save model counts as never saved.
			boolean hasBeenSaved = (saveModel != null) ? saveModel.isDefined() : false;
			
			boolean showSavePopup;
			
			if (isNetworkedAndShared) {
				showSavePopup = false;
			} else if (!K12SharePreference.isEnabled()) {
				showSavePopup = false;
			} else {
				showSavePopup = !hasBeenSaved;
			}
			
			return showSavePopup;
		}
	}
	
}
