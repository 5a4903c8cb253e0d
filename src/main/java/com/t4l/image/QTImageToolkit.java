package com.t4l.image;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.qt.QTImage;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.QTImageProducer;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTConstants4;
import quicktime.std.image.GraphicsExporter;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

/** Reads and writes some image formats through QuickTime for Java. */
public class QTImageToolkit extends ImageToolkit 
implements StdQTConstants, StdQTConstants4 {
    /** Make sure dependencies are working. */
    public QTImageToolkit() throws QTException, NoClassDefFoundError {
        // The toolkit refuses to exist unless QuickTime for Java reports itself working, so
        // callers can treat a failed constructor as "this toolkit is unavailable".
        boolean b = QTMiddleMan.isQTJavaWorking();
        if (!b) { throw new QTException("QTJava is not installed"); }
    }
    
    /** Create the image using QT media tools.  */
    public Image createImage(byte[] array, int offset, int length, String expectedFileType, TaskDescription taskDescription) throws IOException {
        // PDF is only handled on a Mac; elsewhere, and for any type this toolkit doesn't list as
        // readable, the answer is null rather than an exception.
        if (!OSTricks.usingMac && expectedFileType!=null && expectedFileType.equalsIgnoreCase("pdf")) {
            return null;
        }
        if (expectedFileType!=null && !ImageUtilities.supportsReadingFileType(this, expectedFileType)) {
            return null;
        }
        // Cancellation is checked before any QuickTime session is opened, so a cancelled task
        // leaves nothing to clean up.
        if (taskDescription!=null) {
            taskDescription.setNote(Strings.Get("ReadingData"));
            taskDescription.setIndeterminate(true);
            taskDescription.checkCancellation();
        }
        
        // Just in case
        byte[] borrowedArray = null;
        
        // Only a session this method opened is closed in the finally block; if QTSession.open
        // throws, no close is attempted.
        boolean opened = false;
        
        Pict pict = null;
        DataRef ref = null;
        GraphicsImporter myGraphicsImporter = null;
        Image image=null;
        try {
            QTSession.open();
            opened = true;
            // PICT data is tried through createImageFromPict first; any exception there falls
            // through to the general GraphicsImporter route below.
            if (expectedFileType!=null && (expectedFileType.equalsIgnoreCase("pict") || expectedFileType.equalsIgnoreCase("pct"))) {
                try {
                    image = createImageFromPict(MiscIO.readInputStream(new ByteArrayInputStream(array, offset, length), null, -1));
                    if (image!=null) return image;
                } catch (Exception ex) {
                    // We'll let the QT stuff try
                }
            }
            byte[] array2;
            // With a zero offset the caller's array is handed to QuickTime as is, with no copy.
            if (offset==0) {
                array2 = array;
            } else {
                // Copy the slice into a pooled array that starts at zero
                borrowedArray = Closet.getByteArray(length);
                array2 = borrowedArray;
                System.arraycopy(array, offset, array2, 0, length);
            }
            // The handle wraps array2, so a borrowed array must stay out of the pool until the
            // DataRef is disposed.
            ref = new DataRef(new QTHandle(array2));

            myGraphicsImporter= new GraphicsImporter(ref);
            pict = myGraphicsImporter.getAsPicture();
            
            // The main route sizes the image from the importer's bounds; any Throwable here is
            // logged and the slower producer-based route is used instead.
            try {
                QDRect r = myGraphicsImporter.getBoundsRect();
                image = QTImage.getImageFromPict(pict,new Dimension(r.getWidth(),r.getHeight()));
            } catch (Throwable e) {
                ErrorManager.println(e);
                
                GraphicsImporterDrawer myDrawer = new GraphicsImporterDrawer(myGraphicsImporter);
                Dimension imageSize = new Dimension(myDrawer.getOriginalSize().getWidth(),
                        myDrawer.getOriginalSize().getHeight());
                QTImageProducer qtProducer = new QTImageProducer(myDrawer, imageSize);
                image = Toolkit.getDefaultToolkit().createImage(qtProducer);
                // The drawer keeps using the importer and its data, so they stay alive
                myGraphicsImporter = null;
                ref = null;
                borrowedArray = null;
                return image;
            }
        } catch (QTException e) {
            // QuickTime failures are reported as an IOException with the original as its cause, so
            // callers only need to handle IOException.
            IOException e2 = new IOException();
            e2.initCause(e);
            throw e2;
        } finally {
            // Each dispose swallows its own QTException so that one failure never skips the
            // remaining cleanup, the pool return or the session close.
            if (pict!=null) {
                try {
                    pict.disposeQTObject();
                } catch (QTException e) {
                    // Ignore
                }
            }
            if (myGraphicsImporter!=null) {
                try {
                    myGraphicsImporter.disposeQTObject();
                } catch (QTException e) {
                    // Ignore
                }
            }
            if (ref!=null) {
                try {
                    ref.disposeQTObject();
                } catch (QTException e) {
                    // Ignore
                }
            }
            // The borrowed array goes back to the pool only after the DataRef built on it has been
            // disposed.
            if (borrowedArray!=null)
                Closet.putByteArray(borrowedArray);
            
            // The session is closed last, after every QuickTime object made inside it has been
            // disposed.
            if (opened) {
                QTSession.close();
            }
            // A cancellation raised here replaces whatever result or exception the try block
            // produced.
            if (taskDescription!=null) {
                taskDescription.checkCancellation();
                taskDescription.finish();
            }
        }

        return image;
    }
    
    /** Create the image using QT media tools.  */
    public Image createImage(byte[] array, String expectedFileType, TaskDescription taskDescription) throws IOException {
        // Reads the whole array, from index zero to its full length.
        return createImage(array, 0, array.length, expectedFileType, taskDescription);
    }
    
    // Creates an image that can be read in multiple times
    public Image createImage(File f, TaskDescription taskDescription) throws IOException {
        // Check if we allow this extension
        String type = getSuffix(f.getName());
        // The type comes only from the file name's suffix; the file's contents are not inspected
        // before this check.
        if (!OSTricks.usingMac && type!=null && type.equalsIgnoreCase("pdf")) {
            return null;
        }
        if (type!=null && !ImageUtilities.supportsReadingFileType(this, type)) {
            return null;
        }
        
        if (taskDescription!=null) {
            taskDescription.setNote(Strings.Get("ReadingData"));
            taskDescription.setIndeterminate(true);
            taskDescription.checkCancellation();
        }

        boolean opened = false;

        GraphicsImporter myGraphicsImporter = null;
        Pict pict = null;
        BufferedImage imageFromPict = null;
        try {

            QTSession.open();
            opened = true;
            if (type!=null && (type.equalsIgnoreCase("pict") || type.equalsIgnoreCase("pct"))) {
                try {
                    // PICT files are read fully into memory and decoded directly; on any exception
                    // the GraphicsImporter route is tried.
                    return createImageFromPict(MiscIO.readInputStream(new FileInputStream(f), null, -1));
                } catch (Exception ex) {
                    // We'll let the QT stuff try
                }
            }
            myGraphicsImporter= new GraphicsImporter(new QTFile(f));
            pict = myGraphicsImporter.getAsPicture();
            
            try {
                QDRect r = myGraphicsImporter.getBoundsRect();
                imageFromPict = QTImage.getImageFromPict(pict,new Dimension(r.getWidth(),r.getHeight()));
            } catch (Throwable e) {
                ErrorManager.println(e);
                
                // The fallback builds its drawer from a freshly resolved QTFile, which must exist,
                // rather than reusing the importer.
                QTFile imageFile = getQTFile(f, true);
                GraphicsImporterDrawer myDrawer = new GraphicsImporterDrawer(imageFile);
                QTImageProducer qtProducer = new QTImageProducer(myDrawer, 
                        new Dimension(myDrawer.getOriginalSize().getWidth(),
                                myDrawer.getOriginalSize().getHeight()));
                return Toolkit.getDefaultToolkit().createImage(qtProducer);
            }
        } catch (QTException e) {
            IOException e2 = new IOException();
            e2.initCause(e);
            throw e2;
        } finally {
            if (pict!=null) {
                try {
                    pict.disposeQTObject();
                } catch (Exception e) {
                    // Ignore
                }
            }
            if (myGraphicsImporter!=null) {
                try {
                    myGraphicsImporter.disposeQTObject();
                } catch (Exception e) {
                    // Ignore
                }
            }
            if (opened) {
                QTSession.close();
            }
            if (taskDescription!=null) {
                taskDescription.checkCancellation();
                taskDescription.finish();
            }
        }
        
        return imageFromPict;
    }
    
    /** Create the image using QT media tools.  Note this one writes and
     * reads to a temp file, so the stream needs to be a plain input 
     * stream.
     */
    public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
        return createImageUsingFile(in, expectedFileType, taskDescription);
    }
    
    /** Create the image using QT media tools.  */
    public Image createImage(String filename, TaskDescription taskDescription) throws IOException {
        // The PDF check runs here as well, before the File is built and checked again by the
        // file-based method.
        String type = getSuffix(filename);
        if (!OSTricks.usingMac && type!=null && type.equalsIgnoreCase("pdf")) {
            return null;
        }
        return createImage(new File(filename), taskDescription);
    }
    
    /** Write the image to the stream using QT media tools.
     * The supported types are psd, bmp, pict (or pct) and tiff;
     * the settings are not used.
     */
    public void writeImage(BufferedImage image, OutputStream out, 
    String type, Map settings, TaskDescription taskDescription) throws IOException {
        writeImage2(image, null, out, type, settings, taskDescription);
    }
    
    /** Please see the JavaDocs for ImageUtilities.writeImage.  
     * 
     *@throws UnsupportedOperationException A file type was requested that was 
     * not recognized by this class.
     * @throws IOException The destination file cannot be written.
     * @throws NullPointerException The paintable is null.
     */
    public void writeImage(Paintable paintable, File file, 
            String type, Map settings, TaskDescription taskDescription) throws IOException {
        
        BufferedImage extraImage = null;
        BufferedImage image;
        // A BufferedImagePaintable's image is exported directly; only other paintables are painted
        // into a borrowed image.
        if (paintable instanceof BufferedImagePaintable) {
            image = ((BufferedImagePaintable)paintable).image;
        } else {
            // Paint the paintable onto a borrowed image with a white background
            extraImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), 2, false);
            Graphics2D g = extraImage.createGraphics();
            g.setColor(Color.white);
            // The background is filled white first, so areas the paintable leaves untouched are
            // white in the output.
            g.fillRect(0,0,paintable.getWidth(), paintable.getHeight());
            paintable.paint(g, true);
            g.dispose();
            image = extraImage;
        }
        writeImage2(image, file, null, type, settings, taskDescription);
        // extraImage is null when the image was used directly.
        ImageUtilities.checkinImage(extraImage);
    }
    
    /** Write the image using QT media tools, either to the given file or,
     * when the file is null, through a temp file to the output stream.
     * The supported types are psd, bmp, pict (or pct) and tiff;
     * the settings are not used.
     */
    private void writeImage2(BufferedImage image, File file, OutputStream out, 
    String type, Map settings, TaskDescription taskDescription) throws IOException {
        // Types are matched by substring, in order, so "image/tiff" selects TIFF, while "tif"
        // contains none of the keys and is rejected.
        String suffix = type.toLowerCase();
        int fileType;
        // Image formats and PICS
        if (suffix.indexOf("psd")!=-1) {
            fileType = kQTFileTypePhotoShop;
        }
        else if (suffix.indexOf("bmp")!=-1) {
            fileType = kQTFileTypeBMP;
        }
        else if (suffix.indexOf("pict")!=-1 || suffix.indexOf("pct")!=-1) {
            fileType = kQTFileTypePicture;
        }
        else if (suffix.indexOf("tiff")!=-1) {
            fileType = kQTFileTypeTIFF;
        }
        else {
            // Throw an exception since this is an unsupported format
            System.err.println("The file format " + suffix + " is not supported by this image toolkit.");
            
            throw new UnsupportedOperationException();
        }
        
        File dest = null;
        
        if (taskDescription!=null) {
            taskDescription.setNote(Strings.Get("WritingImage"));
            taskDescription.setIndeterminate(true);
            taskDescription.checkCancellation();
        }
        
        boolean opened = false;
        try {
        	
            // Only close the session afterwards if it is opened here
            if (!QTSession.isInitialized()) {
                // We need QTSession
                Thread.dumpStack();
                QTSession.open();
                opened = true;
            }
            // Setup the GraphicsWorld with the BuffedImage
            QDRect rect = new QDRect(image.getWidth(), image.getHeight());
            QDGraphics gw = new QDGraphics(rect);
            
            // Create the exporter
            File theRealDest = file;
            if (theRealDest==null) {
                // With no destination file, the export goes to a temp file whose bytes are then
                // copied to the stream.
                theRealDest = FileManager.createTempFile(-1, null, "temp", null, true);
            }

            GraphicsExporter grex = new GraphicsExporter(fileType);
            
            // The image must be painted into the GWorld before the GWorld is given to the
            // exporter.
            QTImage.paintImageInGWorld(image, gw);
            grex.setInputGWorld(gw);
            // The file is created first because getQTFile is called with shouldExist true and
            // fails for a missing file.
            theRealDest.createNewFile();
            grex.setOutputFile(getQTFile(theRealDest, true));
            grex.doExport();

            // Write the file to the output stream
            if (file!=null) return;
            FileInputStream in = new FileInputStream(theRealDest);
            int t = 0;
            byte[] scrap = new byte[1024];
            while (t!=-1) {
                t = in.read(scrap);
                if (t!=-1)
                    out.write(scrap, 0, t);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException e2 = new IOException();
            e2.initCause(e);
            throw e2;
        } finally {
            if (opened) {
                QTSession.close();
            }
        }
        
        if (dest!=null) {
            dest.delete();
        }
    }
    
    String[] readableTypes = null;
    public String[] getReadableFileTypes() {
        // Take advantage of caching
        if (readableTypes==null) {
            // The list is built once and cached; usingMac decides whether "pdf" and "pic" are
            // included.
            if (OSTricks.usingMac) {
                readableTypes = new String[]{"tiff","pict","psd","gif","jpg","jpeg",
                        "bmp",
                        "GIFf",
                        "PNGf",
                        "pct","tif",
                        "pdf",
                        "BMPf",
                        "pic"
                };
            } else {
                readableTypes = new String[]{"tiff","pict","psd","gif","jpg","jpeg",
                        "bmp",
                        "GIFf",
                        "PNGf",
                        "pct","tif",
                        "BMPf"
                };
            }
        }
        
        return readableTypes;
    }
    
    String[] writeableTypes = {"psd", "bmp", "pict", "tiff"};
    public String[] getWriteableFileTypes() {
        return writeableTypes;
    }
    
    /** Create an image from the given PICT data.
     */
    public static Image createImageFromPict ( byte[] array ) throws Exception {
        Image image = null;
        try {
            // This opens its own session, so it can be called with or without one already open.
            QTSession.open() ;
    	    
            //creating Pict from input byte array
            Pict pict = new Pict( array );
            
    	    //getting image size from the byte array
            int h = ( (array[6] & 0xff) * 256) + (array [7] & 0xff);
            int w = ( (array[8] & 0xff) * 256) + (array [9] & 0xff);
            
    	    //creating image object from Pict
            image = QTImage.getImageFromPict( pict, new Dimension( w, h ) );
        } finally {
            QTSession.close() ;
        }
        
        return image;
    }
    
    /** Creates a QTFile for the given file, trying several forms of its path.
     */
    public static QTFile getQTFile(File f, boolean shouldExist) throws QTException {
        // The filename may have spaces in it
        QTFile file;
        // Three forms of the path are tried in turn: as given, absolute, then from the file URL;
        // each stage fails over when the file must exist but doesn't.
        try {
            file = new QTFile(f);
            if (shouldExist && !file.exists())
                throw new QTException("File doesn't exist.");
        } catch (QTException e) {
            // Try an absolute path instead
            try {
                file = new QTFile(f.getAbsoluteFile());
                if (shouldExist && !file.exists())
                    throw new QTException("File doesn't exist.");
            } catch (QTException e2) {
                try {
                    String fn = f.toURI().toURL().toString();
                    // Dropping the first five characters removes the "file:" scheme, e.g.
                    // "file:/a%20b.tif" becomes "/a%20b.tif".
                    file = new QTFile(fn.substring(5));
                    if (shouldExist && !file.exists())
                        throw new QTException("File doesn't exist.");
                } catch (Exception e3) {
                    // All attempts failed
                    QTException e4 = new QTException("File could not be found: " + f);
                    throw e4;
                }
            }
        }
        return file;
    }
}
