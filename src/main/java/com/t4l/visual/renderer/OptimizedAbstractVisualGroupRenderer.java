/*
 * Group renderer that turns on snapshot caching when it is built.
 */
package com.t4l.visual.renderer;

public class OptimizedAbstractVisualGroupRenderer extends BasicAbstractVisualGroupRenderer {
	public OptimizedAbstractVisualGroupRenderer() {
		setSnapshotCachingEnabled(null, true);
	}

}
