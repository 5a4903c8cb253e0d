/*
 * Turns clipboard contents carried as serialized Java objects into the kind of value a caller asks
 * for, and wraps Serializable objects for the clipboard. decodeTransferable scans the offered
 * flavors in order and reads only those whose MIME type starts with
 * application/x-java-serialized-object. It returns the first value that matches a requested kind,
 * trying styled text before plain text and image files before any files. encodeTransferable hands
 * Serializable objects to SerializedTransferable, and getSupportingClassNames reports no names.
 */
package com.t4l.datatransfer;

import com.t4l.Tech4Learning;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.text.Paragraph;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * A TransferableToolkit used for decoding serialized byte blocks.  It works to
 * generate Transferables of these structures, as well.
 */

public class SerializedTransferableToolkit extends AbstractTransferableToolkit {

    public Object decodeTransferable(Transferable transferable, String[] preferredType) throws Exception {
        // These flags gate every return below; a value that matches no requested kind falls
        // through and the next flavor is tried.
        boolean wantsJavaObject = supportsPreferredType(preferredType, "java object"),
                wantsString = supportsPreferredType(preferredType, "plain text"),
                wantsAttrString = supportsPreferredType(preferredType, "styled text"),
                wantsImage = supportsPreferredType(preferredType, "image"),
                wantsFiles = supportsPreferredType(preferredType, "files"),
                wantsImageFiles = supportsPreferredType(preferredType, "image files");

        DataFlavor[] flavors = transferable.getTransferDataFlavors();

        //Go through each of the flavors and extract the data.
        for (int flavorIndex = 0; flavorIndex < flavors.length; flavorIndex++) {
            // Anything thrown while handling one flavor is logged by the catch below, and the loop
            // goes on to the next flavor.
            try {
                if (flavors[flavorIndex].getMimeType().startsWith("application/x-java-serialized-object")) {
                    Object obj = transferable.getTransferData(flavors[flavorIndex]);
                    if (obj instanceof String && (wantsString || wantsAttrString)) {
                        String s = ((String) obj);
                        // Text holding {\rtf1 anywhere is parsed as RTF from that point; for
                        // ab{\rtf1 ...} parsing starts at index 2, dropping the prefix.
                        int i = s.indexOf("{\\rtf1");
                        if (i != -1 && wantsAttrString) {
                            DefaultStyledDocument doc = new DefaultStyledDocument();

                            s = s.substring(i);
                            //So let's try to parse RTF
                            InputStream in = new ByteArrayInputStream(s.getBytes());
                            RTFEditorKit rtfKit = new RTFEditorKit();
                            try {
                                rtfKit.read(in, doc, 0);
                                return new Paragraph(doc);
                            } catch (Throwable t) {
                                System.err.println("The clipboard contents contained \"{\\rtf1\", " +
                                        "but RTF data was not successfully extracted.");
                            } finally {
                                in.close();
                            }
                        }

                        if (wantsString) {
                            // The original string is returned, prefix included. A String is
                            // returned nowhere else, so a styled-only request without usable RTF
                            // skips it.
                            return obj;
                        }
                    }

                    if ((obj instanceof File || obj instanceof File[]) && wantsImageFiles) {
                        File[] files;
                        if (obj instanceof File[]) {
                            files = (File[]) obj;
                        } else {
                            files = new File[]{(File) obj};
                        }
                        boolean ok = true;
                        // Every file must pass the graphic image filter; the loop stops at the
                        // first rejection, and an empty File[] counts as image files.
                        for (int fileIndex = 0; fileIndex < files.length && ok; fileIndex++) {
                            if (!Tech4Learning.getGraphicImageFileFilter().accept(files[fileIndex].getParentFile(), files[fileIndex].getName())) {
                                ok = false;
                            }
                        }
                        if (ok) {
                            // On a rejection the same value may still be returned below when plain
                            // files were requested.
                            return obj;
                        }
                    }

                    if (obj instanceof Image && wantsImage) {
                        return obj;
                    }
                    if (obj instanceof java.text.AttributedString && wantsAttrString) {
                        return obj;
                    }
                    if ((obj instanceof File || obj instanceof File[]) && wantsFiles) {
                        return obj;
                    }

                    // A java object request only gets values that are none of the kinds handled
                    // above.
                    if (wantsJavaObject && !(obj instanceof String) && !(obj instanceof AttributedString) && !(obj instanceof Image) && !(obj instanceof File) && !(obj instanceof File[])) {
                        return obj;
                    }
                }
            } catch (Throwable e) {
                ErrorManager.println(e);
            }
        }
        return null;
    }

    /**
     * This method returns a transferable from the object specified.  If the object is of a type
     * that is not supported, null is returned.
     */
    public Transferable encodeTransferable(Object object) throws Exception {

        // Failures are logged only when clipboard logging is active, and the method then returns
        // null.
        try {
            if (object instanceof Serializable) {
                return new SerializedTransferable((Serializable) object);
            }
            return null;
        } catch (Exception e) {
            if (Debugger.Mask.LOG_CLIPBOARD_ACTIVITY.isActive()) {
                ErrorManager.println(e);
            }
        }
        return null;
    }

    /**
     * This method returns the class names of all of the types of objects this transferable
     * tool kit supports.
     */
    public Set<String> getSupportingClassNames(DataFlavor[] flavors) {
        // A new empty set is returned for any flavors, so this toolkit advertises no class names.
        return new TreeSet<String>();
    }
}
