/*
 * Presents one output file as a folder destination by writing each requested path as an entry of a
 * single ZipOutputStream over that file's stream. The stream is created in the constructor, and
 * each getOutputStream call starts an entry that its close ends, so entries must be written one at
 * a time, each closed before the next is requested. close finishes the archive and closes the file
 * stream. Folder operations such as mkdir, delete and reading do nothing or return null, and there
 * is no index URL.
 */
package com.t4l.export;

import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipWriterDestination  implements FolderWriterDestination {

	

public FileWriterDestination destination;

public ZipOutputStream zos;

    public ZipWriterDestination(FileWriterDestination destination) throws IOException {
        super();

    this.destination = destination;

        // Takes the file stream immediately, so an IOException from the wrapped destination
        // surfaces at construction, inside a writer generator's getWriter.
        OutputStream fileOut = destination.getOutputStream();
    zos = new ZipOutputStream(fileOut);

    }
    
    
   public String getName() { return destination.getName();} 

    public boolean destinationExists() { return destination.destinationExists(); } 
    
    /**
     * True from construction onward, because the stream is created in the constructor.
     */
    public boolean isInitialized()  {
        return zos != null;
    }
    
    public java.net.URL getIndexURL() { return null; }
    
    public OutputStream getOutputStream(String path) throws IOException {
        return new ZipEntryOutputStream(zos, path);
    }
    
    /**
     * Copies the file into its own entry and closes that entry, so another entry can follow.
     */
    public void putFile(String path, File sourceFile,TaskDescription taskDescription) throws IOException {
        OutputStream dest = getOutputStream(path);
        MiscIO.readInputStream(dest, new FileInputStream(sourceFile), taskDescription, sourceFile.length());
        dest.close();
    }

    public Reader getReader(String path) throws IOException { return null;}

    public void open() { }

    // closing an entry stream only ends the zip entry, leaving the archive open; an EPUB's
    // mimetype entry is stored, so its bytes are held until close gives its size and CRC
    private class ZipEntryOutputStream extends FilterOutputStream {
        private final ZipEntry entry;

        public ZipEntryOutputStream(ZipOutputStream zos, String filename) throws IOException {
            super(filename.equals("mimetype") ? new java.io.ByteArrayOutputStream() : zos);
            entry = new ZipEntry(filename);
            // Entries other than mimetype start at once and write straight through using the
            // archive's default compression.
            if (out == zos) zos.putNextEntry(entry);
        }
        
        public void close() throws IOException {
            if (out != zos) {
                byte[] data = ((java.io.ByteArrayOutputStream) out).toByteArray();
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(data);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zos.putNextEntry(entry);
                zos.write(data);
            }
            ZipWriterDestination.this.zos.closeEntry();
        }
    }

    /**
     * finish writes the archive's closing directory; close then closes the destination's output
     * stream.
     */
    public void close() throws IOException { zos.finish(); zos.close(); }

    public void setIndexResourceName(String resourceName ) throws IOException { }

    public boolean delete(String pathName) throws IOException { return false; }

    public void mkdir() throws IOException { }
    
    public void mkdir(String childDir) throws IOException { }
    
	public java.net.URL getBaseURL() throws IOException { return null; }
	
	public String getURLExtension() { return null; }
	
	public IOLocation getChildLocation(String name) throws IOException { throw new RuntimeException("This operation is not supported yet"); }
}
