/*
 * Base for services bound to one collaboration group: the constructor registers the service as the
 * group's message listener, and stop unregisters it and sets a flag subclasses can check.
 */
package com.t4l.doc.collaboration;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.doc.swing.ApplicationFrame;

public abstract class CollaborationService implements CollaborationMessageListener {

	protected final ApplicationFrame appFrame;
	protected final CollaborationGroup group;
	protected boolean stopped = false;
	
	public CollaborationService(ApplicationFrame appFrame, CollaborationGroup group) {
		this.appFrame = appFrame;
		this.group = group;
		group.addMessageListener(this);
	}
	
	public void stop() {
		stopped = true;
		group.removeMessageListener(this);
	}
}
