/*
 * Puts one or more URIs on the clipboard, offering the list as text/uri-list and the first URI's
 * content as a stream under its MIME type. The constructor converts each URI, settles the MIME
 * type and builds both flavors, which getTransferData then serves.
 */
package com.t4l.datatransfer;

import com.t4l.io.MimeTypes;
import com.t4l.net.AuthenticatingURL;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Vector;

public class URITransferable implements Transferable, ClipboardOwner {

    static public DataFlavor javaURIListFlavor;

    static {
        try {
            // If this throws, the flavor stays null, and so does each instance's list flavor.
            javaURIListFlavor = new DataFlavor("text/uri-list;class=java.lang.String", null);
        } catch (Exception e) {
        }
    }

    AuthenticatingURL[] url;
    File filePointer;
    String mimeType;
    HashSet set;
    DataFlavor inputStreamFlavor;
    DataFlavor listFlavor = javaURIListFlavor;

    public URITransferable(URI uri, String mimeType) {
        this(new URI[]{uri}, mimeType);
    }

    public URITransferable(URI[] uri, String mimeType) {
        this.url = new AuthenticatingURL[uri.length];
        for (int i = 0; i < uri.length; i++) {
            AuthenticatingURL url = null;
            try {
                // A URI that fails to convert leaves a null entry, which the list flavor skips
                // later.
                url = AuthenticatingURL.create(uri[i]);
            } catch (URISyntaxException e) {
            }

            this.url[i] = url;
        }
        this.mimeType = mimeType;

        // With no type given, the first URI decides: an existing local file is remembered and
        // typed by MimeTypes, otherwise the URL's file part is typed.
        if (this.mimeType == null) {
            File file = new File(uri[0]);
            if (file.exists()) {
                filePointer = file;
                this.mimeType = MimeTypes.getMimeType(filePointer);
            } else {
                this.mimeType = MimeTypes.getMimeType(this.url[0].getFile());
            }
        }
        set = new HashSet<DataFlavor>();
        try {
            // The MIME type string becomes the stream flavor; if its class cannot be loaded, the
            // trace is printed and the flavor stays null.
            inputStreamFlavor = new DataFlavor(this.mimeType);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Only the list flavor goes into the set, so that is the one flavor advertised.
        set.add(listFlavor);

    }


    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(inputStreamFlavor)) {
            try {
                // Only the first URI is streamed: a remembered file is read directly, otherwise
                // its URL is opened, and an IOException is rethrown unchecked.
                if (filePointer != null) {
                    return new FileInputStream(filePointer);
                } else {
                    return url[0].openStream();
                }
            } catch (IOException e) {
                throw new RuntimeException("The uri \"" + url[0].getURI() + "\" could not be read.");
            }
        } else if (flavor.equals(listFlavor)) {
            // The list is returned as a String, one URI per line, as the flavor declares.
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < url.length; i++) {
                if (url[i] != null) {
                    // For two URIs whose second failed to convert, the text is the first URI plus
                    // \r\n only.
                    list.append(url[i].getURI()).append("\r\n");
                }
            }
            return list.toString();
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
