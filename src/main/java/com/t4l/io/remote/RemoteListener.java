/*
 * Callback receiving logged command and reply text and transferred byte counts.
 */
package com.t4l.io.remote;

public interface RemoteListener {
    public void logCommand(String commandString);
    public void logReply(String commandString);
    public void bytesTransferred(long bytes);
    public void bytesTransferred(long bytes, long timeElapsed);
}
