package com.t4l.io.remote.ftp;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;

import javax.swing.JFrame;

/**
 * Remote output stream that writes to a remote host over FTP.
 */

public class FTPOutputStream extends RemoteOutputStream {

	public FTPOutputStream(Remote remote) throws Exception {
		super(remote);
	}

	/**
	 * Streams get a fresh FTP client rather than sharing the dialog's.
	 */
	public Remote getNewRemote(JFrame frame) {
		return new FTPCommons(frame);
	}

}
