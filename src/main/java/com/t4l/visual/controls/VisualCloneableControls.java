/*
 * Shows the overlay image loaded from resources/paintClone.png over selected members that report
 * themselves cloneable. VisualOverlayControls does the drawing; this class only answers shouldShow
 * and getImage.
 */
package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.image.BufferedImage;

/**
 * Displays an overlay showing cloneable nodes.
 */
public class VisualCloneableControls extends VisualOverlayControls {
	/**
	 * Loaded once at class initialisation and shared by every instance.
	 */
	static BufferedImage cloneableImage = ImageUtilities.createBufferedImage(VisualCloneableControls.class.getResource("resources/paintClone.png"));

	public VisualCloneableControls(VisualCanvasPanel vcp, DocumentEditor documentEditor) {
		super(vcp, documentEditor);
	}
	
	@Override
	protected boolean shouldShow(VisualMember selectedNode) {
		return selectedNode.isCloneable();
	}
	
	@Override
	protected BufferedImage getImage() {
		return cloneableImage;
	}
	
}
