package com.t4l.html;

import com.t4l.SystemConfiguration;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.io.File;

public class Links {

    public static String HYPERLINK_COLOR_STATES = "hyperlink.color.states";

    public static String formatHyperlink(String link) {
        boolean hasProtocol = link.indexOf("://") != -1;
        if (hasProtocol) {
            return link;
        }
        boolean isRelative = link.startsWith("./") || link.startsWith("../");
        if (isRelative) {
            return link;
        }
        File f = new File(link);
        if (f.exists()) {
            return "file:///" + link;
        }
        return "http://" + link;
    }

    /**
     * @param l
     * @param vcp
     * @return the link, with relative paths resolved against the document's save path
     */
    public static String formatPlaybackLink(String l, VisualCanvasPanel vcp) {

        boolean isRelative = l.startsWith("./") || l.startsWith("../");
        // The warning is shown for every relative link played, before any resolution.
        if (isRelative) {
            String msg = Strings.Get("Links.RelativeHyperlinkMessage");
            MessageDialog.showWarningDialog(vcp.getApplicationFrame(), msg,
                            "relative_link_preview");
            Object sp;
            // Without a String save path, the link stays relative and is passed on unchanged.
            if ((sp = vcp.getCanvas().getDocument().getValue("save_path")) != null && (sp instanceof String)) {
                String path = (String) sp;
                String sep = SystemConfiguration.getFileSeparator();
                // The file name is cut off and the separator kept: "/d/s/doc.x" gives "/d/s/", so
                // "./a" becomes "/d/s/a".
                int i = path.lastIndexOf(sep);
                if (i != -1) {
                    path = path.substring(0, i + 1);
                }
                if (l.startsWith("./")) {
                    l = path + l.substring(2, l.length());
                } else if (l.startsWith("../")) {
                    if (path.endsWith(sep)) {
                        path = path.substring(0, path.length() - 1);
                    }
                    // Each "../" drops one directory: with "/d/s", "../a" gives "/d" plus the
                    // separator plus "a", which is "/d/a".
                    while (l.startsWith("../")) {
                        int s = path.lastIndexOf(sep);
                        if (s != -1) {
                            path = path.substring(0, s);
                        }
                        l = l.substring(3, l.length());
                    }
                    l = path + sep + l;
                }
            }
        }
        return formatHyperlink(l);
    }

    public static boolean playbackJavascriptLink(String link, Frame owner) {
        // Only alert calls are handled; the message is the text between the first and last single
        // quote, or else double quote; a call without a pair of quotes shows an empty message.
        if (link.indexOf("javascript:alert(") != -1) {
            int a = link.indexOf("'"), b = link.lastIndexOf("'");
            if (b <= a) {
                a = link.indexOf('"');
                b = link.lastIndexOf('"');
            }
            // When no matched pair of quotes is found, b is not greater than a and the message is
            // empty.
            String s = b > a ? link.substring(a + 1, b) : "";
            MessageDialog.showWarningDialog(owner, s);
            return true;
        }
        return false;
    }

    public static String LINK_PAGE_TRANSITION_IDX = "page_transition_idx";
}
