/*
 * Holds a WebDAV listing entry as just a name and a file flag; the path and the name are the same
 * string, and it has no icon.
 */
package com.t4l.io.remote.webdav;

import com.t4l.io.remote.RemoteFile;

import javax.swing.Icon;

public class WebDavRemoteFile implements RemoteFile {

    boolean isFile;
    String name;

    public WebDavRemoteFile(String name, boolean isFile) {
        this.name = name;
        this.isFile = isFile;
    }

    public Icon getIcon() {
        return null;
    }

    public String getPath() {
        return name;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        // -1 marks the size as unknown.
        return -1;
    }

    public boolean isDirectory() {
        return !isFile;
    }

    public boolean isFile() {
        return isFile;
    }
}
