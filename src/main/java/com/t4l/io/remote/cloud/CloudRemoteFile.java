/*
 * Represents one entry of a cloud listing, built from an XML node and linked to its parent entry
 * so that a slash-separated path can be formed. Entries that carry a title are treated as files
 * and all others as directories; size and icon are not known.
 */
package com.t4l.io.remote.cloud;

import com.t4l.io.remote.RemoteFile;
import com.t4l.xml.DomUtils;

import javax.swing.Icon;

import org.w3c.dom.Node;

public class CloudRemoteFile implements RemoteFile {

    CloudRemoteFile parent;
    String type, name, id, title, desc, previewUrl;
    boolean isFile;

    /**
     * Missing child elements yield whatever DomUtils returns for them. When a title is present, it
     * replaces the name and marks the entry as a file.
     */
    public static CloudRemoteFile buildFile(Node n, CloudRemoteFile parent) {
        String id = DomUtils.getNodeValue(DomUtils.findChildNode(n, "id"));
        String type = DomUtils.getNodeValue(DomUtils.findChildNode(n, "type"));
        String desc = DomUtils.getNodeValue(DomUtils.findChildNode(n, "desc"));
        String pid = DomUtils.getNodeValue(DomUtils.findChildNode(n, "parentId"));
        String name = DomUtils.getNodeValue(DomUtils.findChildNode(n, "name"));
        String title = DomUtils.getNodeValue(DomUtils.findChildNode(n, "title"));
        String previewUrl = DomUtils.getNodeValue(DomUtils.findChildNode(n, "previewUrl"));
        name = title != null ? title : name;
        return new CloudRemoteFile(id, parent, type, name, desc,
                previewUrl, title != null);
    }

    public CloudRemoteFile(String id, CloudRemoteFile parent, String type,
            String title, String desc, String previewUrl, boolean isFile) {
        this.id = id;
        this.parent = parent;
        this.type = type;
        this.name = title;
        this.desc = desc;
        this.previewUrl = previewUrl;
        this.isFile = isFile;
    }

    public Icon getIcon() {
        return null;
    }

    /**
     * Walks up the parent chain and puts each ancestor's name and a slash in front, so root A,
     * folder B and file c give /A/B/c. Stopping when the chain leads back to this entry keeps a
     * cycle through it from looping forever.
     */
    public String getPath() {
        StringBuffer path = new StringBuffer();
        path.append(name);
        if (parent != null) {
            CloudRemoteFile ancestor = parent;
            while (ancestor != null && ancestor != this) {
                path.insert(0, "/"); //$NON-NLS-1$
                path.insert(0, ancestor.getName());
                ancestor = ancestor.getParentFile();
            }
        }
        path.insert(0, "/"); //$NON-NLS-1$
        return path.toString();
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        // -1 means the size is unknown.
        return -1;
    }

    public boolean isDirectory() {
        return !isFile;
    }

    public boolean isFile() {
        return isFile;
    }

    public CloudRemoteFile getParentFile() {
        return parent;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }
}
