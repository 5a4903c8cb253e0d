/*
 * IOException for FTP failures that keeps a numeric server reply code. The code is given directly
 * or parsed from the message's first word, and is -1 when none parses.
 */
package com.t4l.io.location.ftp;

import java.io.IOException;

public class FTPException extends IOException  {

	private static final long serialVersionUID = 1L;
	int replyCode;
	public FTPException(int replyCode) {
		super(replyCode+"");
		this.replyCode = replyCode;
	}

	public FTPException(String s) {
		super(s);

		int i;
		// For example, "550 No such file" gives 550, and "Connection refused" or a null message
		// gives -1.
		i = s==null? -1 : s.indexOf(' ');
		String firstWord = s==null?"":s;
		if (i!=-1)
		  firstWord = s.substring(0,i);

		try {
			this.replyCode = Integer.parseInt(firstWord);
		}
		catch (Exception e) {
			this.replyCode = -1;
		}
	}

	public int getReplyCode() {
		return replyCode;
	}

	/**
	 * The message of e is parsed for a reply code as above, and e is kept as the cause.
	 */
	public FTPException(Exception e) {
		this(e.getMessage());
		super.initCause(e);
	}
}
