/*
 * Forwards each command and reply string unchanged to the given PrintWriter, flushing after every
 * write; no separators or newlines are added.
 */
package com.t4l.io.location.webdav;

import com.t4l.io.location.IOLocationListener;

import java.io.PrintWriter;

class PrintCommandListener implements IOLocationListener {
	private final PrintWriter __writer;

	public PrintCommandListener(PrintWriter writer) {
		__writer = writer;
	}

	public void logCommand(String cmd) {
		__writer.print(cmd);
		__writer.flush();
	}

	public void logReply(String reply) {
		__writer.print(reply);
		__writer.flush();
	}
}
