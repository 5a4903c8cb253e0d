/*
 * Manages animation options for animation members that are not GIF members. The static
 * setAnimationSettings performs one SetAnimationOptionsAction carrying the loop, show-controls and
 * autoplay flags. The listener registered with the document manager calls updateComponents
 * whenever such an action runs. getAnimation finds the member to work on, preferring the leading
 * selection.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetAnimationOptionsAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import javax.swing.JComponent;

/**
 * Animation member editor
 */
public class AnimationMemberEditor extends Editor {

	public static void setAnimationSettings(DocumentEditor docEditor, boolean newLoop, boolean newShowControls, boolean newAutoplay) {

		// A LockedException is swallowed, so a locked document leaves the options unchanged with
		// no message shown.
		try {

			SetAnimationOptionsAction action = new SetAnimationOptionsAction(docEditor.getActionManager().newActionContext(),
					newLoop,
					newShowControls,
					newAutoplay);
			docEditor.getActionManager().perform(action);

		} catch(LockedException e) {



		}

	}

	public AnimationMemberEditor(ApplicationFrame<?> appFrame) {
		super(appFrame);

		// actionListener is a field initializer, which Java runs before this constructor body, so
		// it is already set when registered here.
		getDocumentManager().addActionListener(actionListener);

	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this,new Class[] {SetAnimationOptionsAction.class});
	}

	ActionManagerListener actionListener = new ActionManagerListener() {
		public void actionPerformed(ActionManagerEvent e) {

			if(e.getSourceAction() instanceof SetAnimationOptionsAction) {
				updateComponents();
			}

		}
	};

	public JComponent[][] getComponents() {
		return new JComponent[][] {
				new JComponent[] { }
		};
	}

	public void updateComponents() {

	}

	public boolean acceptsObject(DocumentNode obj) {

		// GIF animation members are excluded even though they are VisualAnimationMembers.
		return (obj instanceof VisualAnimationMember) && !(obj instanceof VisualGIFAnimationMember);

	}

	public boolean acceptsSelection() {
		// Checks the selection's leaf objects rather than the top-level selection.
		return acceptsAllObjects(this.getSelectionModel().getLeafObjects(), true);
	}

	public VisualAnimationMember getAnimation() {

		Object obj = selectionModel.getLeadingSelection();

		// The leading selection wins. Otherwise the first qualifying entry in selection order is
		// returned, or null if there is none.
		if((obj instanceof VisualAnimationMember) && !(obj instanceof VisualGIFAnimationMember)) {
			return (VisualAnimationMember)obj;
		}

		Object[] t = selectionModel.getSelection();

		for(int a=0; a<t.length; a++) {
			if((t[a] instanceof VisualAnimationMember) && !(t[a] instanceof VisualGIFAnimationMember)) {
				return (VisualAnimationMember)t[a];
			}
		}

		return null;

	}

}
