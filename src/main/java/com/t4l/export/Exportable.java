/*
 * Minimal document view for export: a name, a width and a height. Exporter uses the width and
 * height as defaults. Also holds shared constant keys and canvas modes.
 */
package com.t4l.export;

public interface Exportable {

	String KEY_CANVAS_SCALE = "html.canvas.scale";
	
	String KEY_RSS_FEED = "html.rss.feed";
	
	int TILE_CANVAS_FILL = 0;
	int SCALE_CANVAS_FILL = 1;
	
	int CANVAS_FILL_MODE = TILE_CANVAS_FILL;
	
	int ANTIALIASED_IMAGE_RESAMPLING_FACTOR = 2;
	
	String SCALE_TO_FIT = "scale.to.fit";
	String SCALE_TO_WIDTH = "scale.to.width";
	String NO_SCALING = "scale.none";
	
	String getName();
	
	int getWidth();

	int getHeight();
	
}
