/*
 * Serializes an XMLSerializable into a deflated zip archive and then replaces the destination file
 * with it. run builds the archive in a system temp file through a ZipResourceManager, registering
 * main.xml and, for document nodes, a meta.xml entry. It then copies the result into a second temp
 * file beside the destination, deletes the old destination and renames the copy into place. A
 * TaskDescription set through setTaskDescription before run receives progress and can cancel, and
 * a FileLock held on the destination is released just before the old file is deleted.
 */
package com.t4l.xml;

import com.t4l.doc.MetaInfo;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockException;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.meta.MetaResourceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.Lock;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

public class XMLZipWriter {

    public final static String metaXMLEntryName = "meta.xml";

    final public File file;

    final public XMLSerializable obj;
    /**
     * Passed to ZipResourceManager; when true, resources whose output has identical size and
     * checksum are stored once.
     */
    boolean compareResources = true;
    String originalXMLEntryName = "main.xml";
    /**
     * Lock the caller holds on the destination; run releases it, closes its channel and clears
     * this field only after the copy has been verified, just before the old file is deleted.
     */
    FileLock fileLock = null;

    TaskDescription taskDescription;

    MetaInfo.EmbeddedPreviews embeddedPreview;

    public XMLZipWriter(final File destination, XMLSerializable object, MetaInfo.EmbeddedPreviews embeddedPreview) throws IOException {
        // Defaults to comparing resources and holding no destination lock.
        this(destination, object, true, null, embeddedPreview);
    }

    public XMLZipWriter(final File destination, XMLSerializable object, boolean compareResources, final FileLock lock, MetaInfo.EmbeddedPreviews embeddedPreview) throws IOException {
        if (destination == null)
            throw new NullPointerException(Strings.Get("XMLZipWriter.OutputDestinationNullError"));
        this.file = destination;
        this.obj = object;
        this.compareResources = compareResources;
        this.fileLock = lock;
        this.embeddedPreview = embeddedPreview;
    }

    public void run() throws IOException {
        if (file.isDirectory())
            throw new IOException(Strings.Get("XMLZipWriter.NameSameAsDirectoryError",
                    file.getName()));
        // saves first to a temporary file, then at the end it copies the file to
        // its destination
        // the reason is in case something goes wrong during the save process.
        File temp = File.createTempFile("xml", null);
        temp.createNewFile();
        FileOutputStream fileOut;
        try {
            fileOut = new FileOutputStream(temp);
        } catch (java.io.IOException e) {
            System.err.println("exists: " + file.exists() + " size: " + file.length());
            throw e;
        }

        try {
            final ZipOutputStream out = new ZipOutputStream(
                    new XMLZipOutputStream(fileOut));
            out.setMethod(ZipOutputStream.DEFLATED);
            out.setLevel(Deflater.BEST_COMPRESSION);

            ZipResourceManager zipResourceManager = new ZipResourceManager(this.taskDescription, compareResources);
            // The wrapper is unwrapped only to inspect its content; obj itself, wrapper included,
            // is still what gets written as main.xml.
            Object heart = obj;
            if (obj instanceof XMLDocumentWrapper) {
                heart = ((XMLDocumentWrapper) obj).obj;
            }

            Lock documentLock = null;
            if (heart instanceof DocumentNode) {
                DocumentNode node = (DocumentNode) heart;
                documentLock = node.getDocument().getDocumentLock();
                // The document's lock is taken before either entry is registered and is handed to
                // XMLResourceWriter along with obj; this method never unlocks it.
                documentLock.lock();

                MetaInfo metaInfo = new MetaInfo(node, embeddedPreview, file.getAbsolutePath());
                // Priority 4 is the first level flush visits, so this entry and main.xml are
                // written before entries registered at lower priorities.
                zipResourceManager.addUniqueResource(metaXMLEntryName, new MetaResourceWriter(metaInfo, zipResourceManager),
                        4);
            }

            zipResourceManager.addUniqueResource(originalXMLEntryName,
                    new XMLResourceWriter(obj, zipResourceManager, documentLock),
                    4);
            zipResourceManager.flush(out);

            // Closing the zip stream writes the archive's central directory; the temp file is
            // incomplete until this succeeds.
            out.close();

        } catch (IOException e) {
            // Only the underlying file stream is closed before the exception is rethrown.
            try {
                fileOut.close();
            } catch (IOException e2) {
            }
            throw e;
        }

        if (taskDescription != null) {
            // Cancellation is checked once the archive is complete and before the destination
            // directory is touched.
            taskDescription.checkCancellation();
        }

        String errmsg = null;
        // The second temp file is created in the destination's own directory so the final renameTo
        // does not have to move it between file systems.
        File tempFile = File.createTempFile("~~~", ".tmp", file.getParentFile());
        if (tempFile == null) {
            errmsg = Strings.Get("XMLZipWriter.CreateError");
        }
        boolean copied = false;
        try {
            MiscIO.copyFile(temp, tempFile, taskDescription,
                    Strings.Get("XMLZipWriter.FinishingMessage"));
            copied = true;
        } catch (Exception e) {
            // A failed copy is not rethrown here; its message is kept for the exception raised in
            // the else branch below.
            errmsg = e.getLocalizedMessage();
        }
        // The length is read before temp is deleted; matching it against tempFile's length is the
        // check that the copy is complete.
        long tempsize = temp.length();
        temp.delete();

        if (copied && tempsize == tempFile.length()) {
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
            boolean deleted = true;
            // A missing destination counts as deleted, so a first save goes straight to the
            // rename.
            if (file.exists()) {
                deleted = file.delete();
            }
            if (!deleted) {
                System.err.println("Cannot delete file: " + file);
                tempFile.delete();
                errmsg = Strings.Get("XMLZipWriter.CouldNotDelete", file.getName());
                // The new archive is discarded and the existing destination is left in place.
                throw new FileLockException(file, errmsg);
            } else {
                if (!tempFile.renameTo(file)) {
                    System.err.println("Cannot rename " + tempFile.getAbsolutePath() + " to " + file);
                    throw new IOException(Strings.Get("XMLZipWriter.CopyTempFileError", file.getName()));
                }
            }
        } else {
            // Reached when the copy threw or produced a file of a different length; the state of
            // all three files is printed before the copy is removed.
            System.err.println("copied: " + copied);

            System.err.println("tempsize before delete: " + tempsize);
            if (tempFile != null) {
                System.err.println("tempFile: " + tempFile.getAbsolutePath());
                System.err.println("tempFile.length(): " + tempFile.length()
                        + " tempFile.exists(): " + tempFile.exists());
                System.err.println("tempFile.canRead(): " + tempFile.canRead()
                        + " tempFile.canWrite(): " + tempFile.canWrite());
            }
            if (file != null) {
                System.err.println("file: " + file.getAbsolutePath());
                System.err.println("file.length(): " + file.length() + " file.exists(): "
                        + file.exists());
                System.err.println("file.canRead(): " + file.canRead() + " file.canWrite(): "
                        + file.canWrite());
            }
            if (temp != null) {
                System.err.println("temp: " + temp.getAbsolutePath());
                System.err.println("temp.length(): " + temp.length() + " temp.exists(): "
                        + temp.exists());
                System.err.println("temp.canRead(): " + temp.canRead() + " temp.canWrite(): "
                        + temp.canWrite());
            }
            tempFile.delete();
            if (errmsg == null) {
                errmsg = Strings.Get("XMLZipWriter.CopyTempFileError", file.getName());
            }
            // If the task was cancelled, run returns normally without replacing the destination.
            if (taskDescription == null || !taskDescription.isCancelled())
                throw new RuntimeException(errmsg);
        }

    }

    public void setTaskDescription(TaskDescription taskDescription) {
        this.taskDescription = taskDescription;
    }
}
