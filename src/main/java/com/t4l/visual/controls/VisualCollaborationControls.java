/*
 * Shows a lock icon over a selected member whose property locks are unavailable. It supplies only
 * the two VisualOverlayControls hooks: shouldShow decides and getImage returns the shared image.
 */
package com.t4l.visual.controls;

import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.image.BufferedImage;

/**
 * Displays an overlay showing locked nodes.
 */
public class VisualCollaborationControls extends VisualOverlayControls {
	static BufferedImage lockImage = ImageUtilities.createBufferedImage(VisualCollaborationControls.class.getResource("resources/iconLocked.gif"));

	public VisualCollaborationControls(VisualCanvasPanel vcp, DocumentEditor documentEditor) {
		super(vcp, documentEditor);
	}
	
	/**
	 * With no editor or action manager the overlay stays hidden. The check passes key -1L and a
	 * property lock request named controlsDummy on the node.
	 */
	@Override
	protected boolean shouldShow(VisualMember selectedNode) {
		// Show the overlay when the node's property locks are not available
		return ((docEditor != null) && (docEditor.getActionManager() != null)) && ! docEditor.getActionManager().areLocksAvailable(-1L, DocumentNodeLock.lockProperties("controlsDummy",selectedNode));
	}
	
	@Override
	protected BufferedImage getImage() {
		return lockImage;
	}
	
}
