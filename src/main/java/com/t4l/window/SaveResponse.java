/*
 * Immutable record of a frame, whether it was saved or cancelled, and a title.
 */
package com.t4l.window;

import java.awt.Frame;

class SaveResponse {
	final boolean saved, cancelled;
	final String title;
	final Frame frame;

	SaveResponse(Frame frame, boolean saved, boolean cancelled, String title) {
		this.saved = saved;
		this.cancelled = cancelled;
		this.title = title;
		this.frame = frame;
	}
}
