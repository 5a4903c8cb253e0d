/*
 * Puts one or more URLs on the clipboard, offering them as a java.util.List under the Java
 * URL-list flavor and the first URL's content as a stream under its MIME type. Plain URLs are
 * wrapped as ExtendedURL before the main constructor stores them and builds the flavors.
 */
package com.t4l.datatransfer;

import com.t4l.io.MimeTypes;
import com.t4l.net.ExtendedURL;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;

public class URLTransferable implements Transferable, ClipboardOwner {

    static public DataFlavor javaURLListFlavor;

    static {
        try {
            javaURLListFlavor = new DataFlavor("application/x-java-url-list; class=java.util.List", null);
        } catch (Exception e) {
        }
    }

    ExtendedURL[] url;
    String mimeType;
    HashSet set;
    DataFlavor inputStreamFlavor;
    DataFlavor listFlavor = javaURLListFlavor;

    public URLTransferable(URL url, String mimeType) {
        this(new URL[]{url}, mimeType);
    }

    public URLTransferable(URL[] url, String mimeType) {
        this(toExtendedURLs(url), mimeType);
    }

    /**
     * Wraps each URL in order, so index i of the result matches index i of the input.
     */
    private static ExtendedURL[] toExtendedURLs(URL[] url) {
        ExtendedURL[] extendedUrls = new ExtendedURL[url.length];
        for (int i = 0; i < url.length; i++) {
            extendedUrls[i] = new ExtendedURL(url[i]);
        }
        return extendedUrls;
    }

    public URLTransferable(ExtendedURL[] url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;

        // With no type given, the first URL's file name is typed by MimeTypes.
        if (this.mimeType == null) {
            this.mimeType = MimeTypes.getMimeType(this.url[0].getFileName());
        }
        set = new HashSet<DataFlavor>();
        try {
            inputStreamFlavor = new DataFlavor(this.mimeType);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The set holds only the list flavor, so that is the one flavor advertised.
        set.add(listFlavor);

    }


    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(inputStreamFlavor)) {
            try {
                // Only the first URL is streamed, opened through its authenticating form; a read
                // failure becomes an unchecked exception naming the URL.
                return url[0].getAuthenticatingURL().openStream();
            } catch (IOException e) {
                throw new RuntimeException("The url \"" + url[0] + "\" could not be read.");
            }
        } else if (flavor.equals(listFlavor)) {
            // A new Vector holding every URL in order is built on each call, so callers cannot
            // change this object's array through it.
            Vector<ExtendedURL> list = new Vector<ExtendedURL>();
            for (int i = 0; i < url.length; i++) {
                list.add(url[i]);
            }
            return list;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return (DataFlavor[]) set.toArray(new DataFlavor[set.size()]);
    }

    public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        return set.contains(dataFlavor);
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
