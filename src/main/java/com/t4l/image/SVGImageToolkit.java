package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.svg.VisualCanvasToSvg;
import com.t4l.svg.SVGRasterizer;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * This is used to load and save SVG files.  The save is implemented
 * as an export of the Visual Canvas hierarchy.  Reading rasterizes the
 * file with SVGRasterizer and is only offered when RASTERIZE_OK is set.
 */
      
public class SVGImageToolkit extends ImageToolkit {
    /**
     * Read only on the first getReadableFileTypes call; changing it after that has no effect,
     * because the result is cached.
     */
    static public boolean RASTERIZE_OK = false;
    /**
     * Null when Batik cannot be loaded, since the constructor's failure is caught.
     */
    final static public SVGImageToolkit instance = getSVGImageToolkit();
    static public String[] readable;
    static final public String[] writeable = new String[] {"svg"};
     
    private static SVGImageToolkit getSVGImageToolkit() {
        try {
            return new SVGImageToolkit();
        } catch (Throwable t) {
            return null;
        }
    }

    // Constructor
    public SVGImageToolkit() throws ClassNotFoundException {
        // Loading may fail with an Error rather than a ClassNotFoundException,
        // so everything is caught here.
        try {
            // Loading this Batik class proves the SVG generator is present; any failure is turned
            // into ClassNotFoundException.
            Class.forName("org.apache.batik.svggen.ExtensionHandler");
        } catch (Throwable t) {
            ErrorManager.println(t);
            throw new ClassNotFoundException();
        }
    }

    public String [] getReadableFileTypes () {
        if (readable==null) {
            if (RASTERIZE_OK) {
                readable = new String[] {"svg"};
            } else {
                // Easy reuse
                readable = new String[0];
            }
        }
        return readable;
    }
    public String [] getWriteableFileTypes() {
        return writeable;
    }
    
    public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
        if (expectedFileType!=null && !ImageUtilities.supportsReadingFileType(this, expectedFileType)){
            return null;
        }
        
        // Failures are logged and reported as no image.
        try {
            SVGRasterizer rasterizer = new SVGRasterizer(in);
            return rasterizer.getImage();
        } catch (Exception e) {
            ErrorManager.println(e);
            return null;
        } 
    }
    
    public void writeImage(BufferedImage image, OutputStream out, 
            String type, Map settings, TaskDescription taskDescription) throws IOException {
        writeImage(new BufferedImagePaintable(image), out, type, settings, taskDescription);
    }
    
    /**
     *@throws IllegalArgumentException The paintable is of a kind that
     * cannot be exported by this class.
     * @throws IOException Writing to the stream failed.
     * @throws NullPointerException The paintable is null.
     *@see VisualCanvasToSvg#write for possible runtime exceptions.
     */
    public void writeImage(Paintable paintable, OutputStream out, 
            String type, Map settings, TaskDescription taskDescription) throws IOException {
        if (taskDescription!=null) {
            taskDescription.setNote(Strings.Get("ReadingData"));
            taskDescription.setIndeterminate(true);
            taskDescription.checkCancellation();
        }
        
        // Non-canvas paintables are wrapped in a canvas the same size; only images and visual
        // members can be wrapped.
        if (!(paintable instanceof VisualCanvas)) {
            // Wrap the paintable in a canvas so that it can be exported
            VisualCanvas canvas = new VisualCanvas(null, paintable.getWidth(), paintable.getHeight());
            if (paintable instanceof BufferedImagePaintable) {
                VisualImage i = new VisualImage(((BufferedImagePaintable)paintable).getBufferedImage());
                canvas.add(i, true);
            } else if (paintable instanceof VisualMember) {
                canvas.add((VisualMember)paintable);
            } else {
                System.err.println("The SVGImageToolkit only supports VisualCanvases.  (not \"" 
                        + paintable.getClass().getName() + "\")");
                throw new IllegalArgumentException();
            }
            paintable = canvas;
        }
        
        VisualCanvasToSvg tosvg = new VisualCanvasToSvg((VisualCanvas)paintable);
        try {
            // The SVG text is always encoded as UTF-8; closing the writer also closes the caller's
            // stream.
            OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
            tosvg.write(w);
            w.close();
        } finally {
            if (taskDescription!=null) {
                taskDescription.checkCancellation();
                taskDescription.finish();
            }
        }
    }
}
