/*
 * Echoes each FTP command sent and each reply received to a writer, flushing after every message
 * so output appears at once; a PASS command is written with a masked argument instead of its real
 * text.
 */
package com.t4l.io.location.ftp;

import com.t4l.io.location.IOLocationListener;

import java.io.PrintWriter;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

/**
 * Echoes the FTP commands sent and the replies received to a writer.
 */
class PrintCommandListener implements ProtocolCommandListener, IOLocationListener {
	private final PrintWriter __writer;

	public PrintCommandListener(PrintWriter writer) {
		__writer = writer;
	}

	/**
	 * The match on PASS ignores case; the masked line keeps the CRLF ending of an FTP command.
	 */
	public void protocolCommandSent(ProtocolCommandEvent event) {
		// never echo the password
		if ("PASS".equalsIgnoreCase(event.getCommand())) {
			logCommand("PASS ******\r\n");
		} else {
			logCommand(event.getMessage());
		}
	}

	public void protocolReplyReceived(ProtocolCommandEvent event) {
		logReply(event.getMessage());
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
