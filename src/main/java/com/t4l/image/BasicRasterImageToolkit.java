/*
 * Base class for toolkits whose subclasses supply a plain stream decoder and a plain encoder. Its
 * task-aware overrides wrap those two hooks with progress handling. Each wrapper sets an
 * indeterminate note, checks cancellation before and after the call, and finishes the task in a
 * finally block so the task ends even when the hook throws. No file-type checking happens here;
 * subclasses receive the type string as given.
 */
package com.t4l.image;

import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class BasicRasterImageToolkit extends ImageToolkit {

    
    @Override
    public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {        
        
        if (taskDescription != null) {
            taskDescription.setNote(Strings.Get("ReadingData"));
            taskDescription.setIndeterminate(true);
            taskDescription.checkCancellation();
        }

        try {               
            // Exceptions from the subclass decoder propagate unchanged after the finally block has
            // finished the task.
            return createImage(in, expectedFileType);
        }     

        finally {
            if (taskDescription != null) {
                taskDescription.checkCancellation();
                taskDescription.finish();
            }
        }
        
        
    }
    
    /**
     * Subclass hook that does the actual decoding; the task-aware overload calls it with the
     * progress handling around it.
     */
    public abstract Image createImage(InputStream in, String expectedFileType) throws IOException;
   
    @Override
    public void writeImage(BufferedImage image, OutputStream out, String type, Map<String, Object> settings, TaskDescription taskDescription) throws IOException {
        
        if (taskDescription != null) {
            taskDescription.setNote(Strings.Get("ReadingData"));
            taskDescription.setIndeterminate(true);
            taskDescription.checkCancellation();
        }

        try {               
            // Settings are passed to the subclass encoder unchanged.
            writeImage(image, out, type, settings);
        }     

        finally {
            if (taskDescription != null) {
                taskDescription.checkCancellation();
                taskDescription.finish();
            }
        }
        
        
    }
    
    /**
     * Subclass hook that encodes image into out as the given type.
     */
    public abstract void writeImage(BufferedImage image, OutputStream out, String type, Map<String, Object> settings) throws IOException;

}
