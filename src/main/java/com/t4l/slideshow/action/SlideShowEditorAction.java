/*
 * Base for the slide-show settings actions. Each subclass is built with the document root as its
 * only node, and with the current selection passed for both selection arguments of
 * AsynchronousAction.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;

public abstract class SlideShowEditorAction extends AsynchronousAction {

	/** Serial ID */
	private static final long serialVersionUID = 1L;

	public SlideShowEditorAction(
			Action.InitiatingActionContext newActionContext) throws LockedException {
		super(newActionContext, new DocumentNode[] { newActionContext
				.getDocument().getRoot() }, newActionContext
				.getSelectionModel().getSelection(), newActionContext
				.getSelectionModel().getSelection());
	}
}
