/*
 * Reads GIF, PNG and JPEG images with the AWT default Toolkit and writes none. Each byte-array,
 * File and filename reader first checks the expected type or the name's suffix against the
 * readable list and returns null when it is unsupported. It then marks the task indeterminate,
 * decodes with Toolkit.createImage, copies the result through ImageUtilities.copy and flushes the
 * AWT image. The task description is checked for cancellation before and after decoding and
 * finished in a finally block, so it ends even when decoding throws.
 */
package com.t4l.image;

import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 
 * A simple image toolkit for when all you have is the built in java toolkits.
 * 
 */
@Deprecated
public class BasicJavaImageToolkit extends ImageToolkit {

    /**
     * The accepted suffixes; getReadableFileTypes hands out this same array rather than a copy.
     */
    String[] readTypes;
    
    public BasicJavaImageToolkit() {      
        readTypes = new String[] {"gif", "png", "jpg", "jpeg"};
    }
    
    @Override
    public String[] getReadableFileTypes() {        
        return readTypes;
    }
    
    @Override
    public String[] getWriteableFileTypes() {       
        // Empty because writeImage always throws.
        return new String[0];
    }


    @Override
    public Image createImage(byte[] array, int offset, int length, String expectedFileType, TaskDescription taskDescription) throws IOException {
        // An unsupported type yields null rather than an exception, so callers must handle a null
        // image.
        if (!ImageUtilities.supportsReadingFileType(this, expectedFileType)) {
            return null;
        }
        
        if (taskDescription != null) {
            taskDescription.setNote(Strings.Get("CreatingImage"));
            taskDescription.setIndeterminate(true);
            // Lets a task that is already cancelled stop before any decoding work.
            taskDescription.checkCancellation();
        }

        try {               
            // Toolkit images load asynchronously, so the copy made next is what forces the pixels
            // to be decoded. Flushing afterwards releases the toolkit image's resources, leaving
            // only the copy.
            Image i = Toolkit.getDefaultToolkit().createImage(array, offset, length);
            
            Image ret = ImageUtilities.copy(i);
            i.flush();
            return ret;
            
        }
        
        finally {
            // Runs on success and on exception. The last cancellation check gives a cancel that
            // arrived during decoding a chance to act before finish().
            if (taskDescription != null) {
                taskDescription.checkCancellation();
                taskDescription.finish();
            }
        }
        
    }

    @Override
    public Image createImage(byte[] array, String expectedFileType, TaskDescription taskDescription) throws IOException {
        if (!ImageUtilities.supportsReadingFileType(this, expectedFileType)) {
            return null;
        }
            
        if (taskDescription != null) {
            taskDescription.setNote(Strings.Get("CreatingImage"));
            taskDescription.setIndeterminate(true);
            taskDescription.checkCancellation();
        }

        try {                       
            
            Image i = Toolkit.getDefaultToolkit().createImage(array);
            
            Image ret = ImageUtilities.copy(i);
            i.flush();
            return ret;

            
        }     

        finally {
            if (taskDescription != null) {
                taskDescription.checkCancellation();
                taskDescription.finish();
            }
        }
        
    }

    @Override
    public Image createImage(File f, TaskDescription taskDescription) throws IOException {
        // The file name's suffix stands in for the expected type; the file contents are not
        // inspected before this check.
        if (!ImageUtilities.supportsReadingFileType(this, getSuffix(f.getName()))) {
            return null;
        }
        
        if (taskDescription != null) {
            taskDescription.setNote(Strings.Get("CreatingImage"));
            taskDescription.setIndeterminate(true);
            taskDescription.checkCancellation();
        }
        
        try {            
            
            // Passes the absolute path so the toolkit does not depend on the working directory to
            // find the file.
            Image i = Toolkit.getDefaultToolkit().createImage(f.getAbsolutePath());

            //force loading
            Image ret = ImageUtilities.copy(i);

            i.flush();
            
            return ret;

        }

        finally {
            if (taskDescription != null) {
                taskDescription.checkCancellation();
                taskDescription.finish();
            }
        }
        

            
    }
    
    @Override
    public Image createImage(String filename, TaskDescription taskDescription) throws IOException {
        if (!ImageUtilities.supportsReadingFileType(this, getSuffix(filename))) {
            return null;
        }
        
        if (taskDescription != null) {
            taskDescription.setNote(Strings.Get("CreatingImage"));
            taskDescription.setIndeterminate(true);
            taskDescription.checkCancellation();
        }
        
        try {            
            Image i = Toolkit.getDefaultToolkit().createImage(filename);
            Image ret = ImageUtilities.copy(i);
            i.flush();
            
            return ret;
           
        }

        finally {
            
            if (taskDescription != null) {
                taskDescription.checkCancellation();
                taskDescription.finish();
            }
        }
        
    }

    @Override
    public void writeImage(BufferedImage image, OutputStream out, String type, Map settings, TaskDescription taskDescription) throws IOException {
       
        // Writing is unsupported here, consistent with the empty writeable-types list.
        throw new UnsupportedOperationException();
        
    }

    @Override
    public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
        // Stream input goes through the inherited createImageUsingFile helper instead of a direct
        // toolkit call.
        return createImageUsingFile(in, expectedFileType, taskDescription);
    }
    
}
