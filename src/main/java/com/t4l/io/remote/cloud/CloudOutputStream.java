/*
 * Output stream for a cloud location that opens a fresh Cloud connection whenever the base stream
 * asks for one.
 */
package com.t4l.io.remote.cloud;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;

import javax.swing.JFrame;

public class CloudOutputStream extends RemoteOutputStream {

    public CloudOutputStream(Remote remote) throws Exception {
        super(remote);
    }

    public Remote getNewRemote(JFrame frame) {
        return new Cloud(frame);
    }
}
