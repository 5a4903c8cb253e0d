/*
 * Ties the generic remote output stream to WebDAV by making each connection it requests a WebDav
 * bound to the given frame.
 */
package com.t4l.io.remote.webdav;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;

import javax.swing.JFrame;

public class WebDavOutputStream extends RemoteOutputStream {

    public WebDavOutputStream(Remote remote) throws Exception {
        super(remote);
    }

    @Override
    public Remote getNewRemote(JFrame frame) {
        return new WebDav(frame);
    }
}
