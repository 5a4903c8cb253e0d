package com.t4l.visual.controls;

import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * A class that knows about the mode in a VisualCanvasPanel.
 */
public interface VisualCanvasPanelModeListener {
	
	/**
	 * Panel whose mode this listener reports on.
	 */
	public VisualCanvasPanel getVisualCanvasPanel();
	
	public ScrollablePreview.WorkspaceMode getMode();
	
}
