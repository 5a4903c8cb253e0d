/*
 * Saves a serializable object as a zip document, building the zip in a temp file before touching
 * the destination. run() writes the zip to the system temp directory through a ZipResourceManager:
 * meta.xml for DocumentNode objects, and document.xml always, the name the zip readers search for.
 * It then copies that zip next to the destination and checks the copy's length. It deletes the
 * destination and renames the copy into place, falling back to a direct copy. setTaskDescription
 * must be called before run() for progress and cancellation to reach a task.
 */
package com.t4l.xml;

import com.t4l.doc.MetaInfo;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockException;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.meta.MetaResourceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.Lock;
import java.util.zip.ZipOutputStream;

public class XMLZipSaxWriter {

    public final File file;
    public final XMLSaxSerializable obj;
    /**
     * Passed unchanged to ZipResourceManager.
     */
    boolean compareResources = true;
    final String originalXMLEntryName = "document.xml";
    /**
     * Optional lock on the destination; released and its channel closed just before the
     * destination is deleted.
     */
    FileLock fileLock = null;
    MetaInfo.EmbeddedPreviews embeddedPreview;
    TaskDescription taskDescription;

    public XMLZipSaxWriter(File file, XMLSaxSerializable obj, MetaInfo.EmbeddedPreviews embeddedPreview) throws IOException {
        this(file, obj, true, embeddedPreview);
    }

    public XMLZipSaxWriter(File file, XMLSaxSerializable obj, boolean compareResources,
            MetaInfo.EmbeddedPreviews embeddedPreview) throws IOException {
        this(file, obj, compareResources, null, embeddedPreview);
    }

    public XMLZipSaxWriter(File file, XMLSaxSerializable obj, boolean compareResources, FileLock fileLock, MetaInfo.EmbeddedPreviews embeddedPreview) throws IOException {
        if (file == null) {
            throw new NullPointerException(Strings.Get("XMLZipWriter.OutputDestinationNullError"));
        }

        this.file = file;
        this.obj = obj;
        this.compareResources = compareResources;
        this.fileLock = fileLock;
        this.embeddedPreview = embeddedPreview;
    }

    public void run() throws IOException {
        if (file.isDirectory()) {
            throw new IOException(Strings.Get("XMLZipWriter.NameSameAsDirectoryError", file.getName()));
        }

        File temp = File.createTempFile("doc", null);
        // File.createTempFile already created the file, so this call finds it existing and changes
        // nothing.
        temp.createNewFile();
        FileOutputStream fileOut;
        try {
            fileOut = new FileOutputStream(temp);
        } catch (IOException ioe) {
            // Logs the destination's state when the temp file cannot be opened, then rethrows.
            System.err.println("exists: " + file.exists() + " size: " + file.length());
            throw ioe;
        }

        try {
            ZipOutputStream out = new ZipOutputStream(new XMLZipOutputStream(fileOut));
            out.setMethod(ZipOutputStream.DEFLATED);
            // Deflate at level 9, the highest standard compression level.
            out.setLevel(9);

            ZipResourceManager zipResourceManager =  new ZipResourceManager(taskDescription, compareResources);
            // An XMLSaxDocumentWrapper is unwrapped only to find a DocumentNode; obj itself,
            // wrapper included, is what gets serialized.
            Object heart = obj;
            if (obj instanceof XMLSaxDocumentWrapper) {
                heart = ((XMLSaxDocumentWrapper)obj).obj;
            }

            Lock documentLock = null;

            if (heart instanceof DocumentNode) {
                DocumentNode node = (DocumentNode)heart;
                documentLock = node.getDocument().getDocumentLock();
                // The document lock is taken before MetaInfo reads the node and is then passed to
                // the XMLSaxResourceWriter for document.xml.
                documentLock.lock();
                MetaInfo metaInfo = new MetaInfo(node, embeddedPreview, file.getAbsolutePath());
                zipResourceManager.addUniqueResource( "meta.xml", new MetaResourceWriter( metaInfo, zipResourceManager ),  4);
            }

            zipResourceManager.addUniqueResource( originalXMLEntryName, new XMLSaxResourceWriter( obj, zipResourceManager, documentLock ),  4);
            // flush writes the registered entries into out; out.close() finishes the zip, and
            // fileOut is closed again in finally.
            zipResourceManager.flush( out );

            out.close();
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException ioex) {
                }

            }
        }

        if (taskDescription != null) {
            taskDescription.checkCancellation();
        }

        String errmsg = null;
        File tempFile = null;
        // Length of the finished zip, used to check the copy placed beside the destination.
        long fileSize = temp.length();
        try {

            // Under Sandbox no sibling temp file is made, and the zip is later copied straight
            // onto the destination.
            if (!Sandbox.isActive()) {
                // Created in the destination's own directory, so renameTo only moves it within
                // that directory.
                tempFile = File.createTempFile("~~~", ".tmp", file.getParentFile());
                if (tempFile == null) {
                    errmsg = Strings.Get("XMLZipWriter.CreateError");
                }
            }

            boolean copied = false;
            if (errmsg == null && tempFile != null) {
                try {
                    MiscIO.copyFile(temp, tempFile, taskDescription, Strings.Get("XMLZipWriter.FinishingMessage"));
                    copied = true;
                } catch (Exception e) {
                    errmsg = e.getLocalizedMessage();
                }
            }

            boolean deleteDestinationFile = false;
            // Replace the destination only when the sibling copy has the same length, or under
            // Sandbox where there is no sibling. A failed copy, or a short one such as 8192 of
            // 10240 bytes, goes to the error branch and leaves the destination untouched.
            if (copied && tempFile.length() == fileSize) {
                deleteDestinationFile = true;
            } else if (!copied && tempFile == null) {
                deleteDestinationFile = true;
            }

            if (deleteDestinationFile) {

                if (fileLock != null) {
                    try {
                        fileLock.release();
                        fileLock.channel().close();
                    } catch (IOException e) {
                        ErrorManager.println(e);
                    } finally {
                        fileLock = null;
                    }
                }

                boolean b = true;
                if (file.exists()) {
                    // A missing destination counts as deleted; only a failed delete of an existing
                    // file throws FileLockException.
                    b = file.delete();
                }

                if (!b) {
                    System.err.println("Cannot delete file: " + file);
                    errmsg = Strings.Get("XMLZipWriter.CouldNotDelete", file.getName());
                    throw new FileLockException(file, errmsg);
                }

                if (tempFile != null) {
                    // If renameTo fails, the temp zip is copied onto the destination before the
                    // finally block deletes both temp files.
                    if (!tempFile.renameTo(file)) {
                        MiscIO.copyFile(temp, file, taskDescription, Strings.Get("XMLZipWriter.FinishingMessage"));
                    }
                } else {
                    // Sandbox case: the system temp zip is copied directly onto the destination.
                    MiscIO.copyFile(temp, file, taskDescription, Strings.Get("XMLZipWriter.FinishingMessage"));
                }
            } else {
                // Diagnostics for a failed or short copy; the destination is not modified on this
                // path.
                System.err.println("copied: " + copied);
                System.err.println("tempsize before delete: " + fileSize);
                if (tempFile != null) {
                    System.err.println("tempFile: " + tempFile.getAbsolutePath());
                    System.err.println("tempFile.length(): " + tempFile.length() + " tempFile.exists(): " + tempFile.exists());
                    System.err.println("tempFile.canRead(): " + tempFile.canRead() + " tempFile.canWrite(): " + tempFile.canWrite());
                }
                if (file != null) {
                    System.err.println("file: " + file.getAbsolutePath());
                    System.err.println("file.length(): " + file.length() + " file.exists(): " + file.exists());
                    System.err.println("file.canRead(): " + file.canRead() + " file.canWrite(): " + file.canWrite());
                }
                if (temp != null) {
                    System.err.println("temp: " + temp.getAbsolutePath());
                    System.err.println("temp.length(): " + temp.length() + " temp.exists(): " + temp.exists());
                    System.err.println("temp.canRead(): " + temp.canRead() + " temp.canWrite(): " + temp.canWrite());
                }

                if (errmsg == null)
                    errmsg = Strings.Get("XMLZipWriter.CopyTempFileError", file.getName());

                // When the task was cancelled, the error is not thrown and run returns normally
                // with the destination unchanged.
                if (taskDescription == null || !taskDescription.isCancelled()) {
                    throw new RuntimeException(errmsg);
                }
            }

        } finally {
            // Both temp files are deleted on every exit, including exceptions from the delete,
            // rename or copy steps.
            temp.delete();
            if (tempFile != null)
                tempFile.delete();
        }
    }

    /**
     * Read by run() when it builds the ZipResourceManager and for the copy steps, so it must be
     * set before run() is called.
     */
    public void setTaskDescription(TaskDescription taskDescription) {
        this.taskDescription = taskDescription;
    }

}
