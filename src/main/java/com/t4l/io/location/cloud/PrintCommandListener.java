/*
 * Writes each command and reply to the given writer exactly as received, with no added newline,
 * flushing after every write so output appears immediately.
 */
package com.t4l.io.location.cloud;

import com.t4l.io.location.IOLocationListener;

import java.io.PrintWriter;

/**
 * Logs commands and responses to a PrintWriter
 */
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
