package com.t4l.io.location;

/** IOLocation listener. */
public interface IOLocationListener {

	/** Called to log command used to create an IOLocation */
	public void logCommand(String command);

	/** Called to log reply to a command used to create an IOLocation */
	public void logReply(String reply);

}
