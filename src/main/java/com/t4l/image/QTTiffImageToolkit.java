/*
 * Writes a BufferedImage as TIFF through QuickTime's graphics exporter, storing a dots-per-inch
 * value worked out from the settings. No type is offered for reading, and createImage throws for
 * any input. writeImage first turns the "tiff width", "tiff height" and "tiff resolution" settings
 * into a print size in inches and a resolution, then rejects pixel sizes over 6600. It then
 * exports to a temp file, copies that file into the stream, and in its finally block deletes the
 * file, disposes the QuickTime objects and closes the session it opened.
 */
package com.t4l.image;

import com.t4l.debug.Debugger;
import com.t4l.io.FileManager;
import com.t4l.qt.QTImage;
import com.t4l.util.Strings;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTConstants4;
import quicktime.std.image.GraphicsExporter;

public class QTTiffImageToolkit 
extends BasicRasterImageToolkit
implements StdQTConstants, StdQTConstants4 {

    /**
     * Empty, so this toolkit reports no readable type.
     */
    public static final String[] readable = new String[]{};
    public static final String[] writeable = new String[]{"tif"};
    
    public QTTiffImageToolkit () {
    }
    
    public String [] getReadableFileTypes () {
        return readable;
    }
    public String [] getWriteableFileTypes() {
        return writeable;
    }
    
    public Image createImage(InputStream in, String expectedFileType) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    public void writeImage(BufferedImage image, OutputStream out, 
            String type, Map settings) throws IOException {
        if (Debugger.isDebugging())
            System.out.println("Using QTTiffImageToolkit to write file");
        
        // Determine the resolution
        
        float ttwidth = getFloat(settings, "tiff width", -1);
        // A nonpositive value, such as the -1 default given here, keeps the print size at pixels
        // divided by 72.
        float ttheight = getFloat(settings, "tiff height", -1);
        
        if (Debugger.isDebugging())
            System.out.println("Thinking the stored dims are " + ttwidth + "x" + ttheight);
        
        // We start with the default resolution
        float resolution = 72.0f;
        
        // Set the print dimensions at the default resolution
        float printwidth = image.getWidth() / resolution;
        float printheight = image.getHeight() / resolution;
        // Any unit other than TIFF_UNIT_CM is treated as inches below.
        String dimensionUnit = getString(settings, "tiff dimensions unit", TiffImageToolkit.TIFF_UNIT_INCHES);
        String resolutionUnit = getString(settings, "tiff resolution unit", TiffImageToolkit.TIFF_UNIT_INCHES);

        if (ttwidth>0)
            printwidth = ttwidth;
        if (ttheight>0)
            printheight = ttheight;
        
        // Convert to inches
        if (dimensionUnit.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
            // Convert the printing width to inches
            printwidth = (float) (printwidth * .393700787);
            // Multiplying by about 0.3937 turns centimetres into inches, so 10 cm becomes 3.937
            // in.
            printheight = (float) (printheight * .393700787);
        }
        
        // Set the resolution (if set)
        float tres = getFloat(settings, "tiff resolution", -1);
        // Only a positive setting replaces 72; a per-centimetre value is multiplied by 2.54, so
        // 118.11 per cm gives about 300 dpi.
        if (tres>0) {
            resolution = tres;
            if (resolutionUnit.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
                // Convert to inches         
                resolution = (float) (resolution * 2.54);
            }
        }
        
        if (Debugger.isDebugging()) {
            System.out.println("Thinking the printwidth dims now are " 
                    + printwidth + "x" + printheight
                    + " at resolution " + resolution);
        }
        
        // Get the final dimensions in pixels
        int width = (int)(printwidth * resolution);
        // For example, 4 in at 300 dpi gives 1200 pixels; the cast truncates any fraction.
        int height = (int)(printheight * resolution);
        // Zero or negative results are raised to 1.
        if (width<=0) width = 1;
        if (height<=0) height = 1;

        if (Debugger.isDebugging()) {
            System.out.println("Thinking the real dims are " + width + "x" + height);
        }

        // Sizes over 6600 pixels are rejected before any QuickTime session is opened.
        if (width> 6600) throw new IllegalArgumentException(Strings.Get("TiffImageToolkit.WidthError") + width);
        if (height> 6600) throw new IllegalArgumentException(Strings.Get("TiffImageToolkit.HeightError") + height);

        int fileType = kQTFileTypeTIFF;
        
        File dest = null;
        
        boolean opened = false;

        GraphicsExporter grex = null;
        QDGraphics gw = null;
        try {
            if (Debugger.isDebugging()) {
                System.out.println("entering qt land");
            }
            QTSession.open();
            // Set only after open succeeds, so finally closes just a session that was opened here.
            opened = true;

            // Setup the GraphicsWorld with the BufferedImage
            QDRect rect = new QDRect(image.getWidth(), image.getHeight());
            // The GWorld takes the source image's own pixel size; the computed width and height
            // serve only the limit check above.
            gw = new QDGraphics(rect);

            // The export goes to this temp file, which finally deletes even when a later step
            // fails.
            dest = FileManager.createTempFile(-1, null, "temp", null, true);

            grex = new GraphicsExporter(fileType);

            if (Debugger.isDebugging()) {
                System.out.println("Setting the GraphicsExporter resolution: " + (int)resolution);
            }

            // The exporter takes whole dots per inch, so the resolution is truncated
            grex.setResolution((int)resolution,(int) resolution);

            QTImage.paintImageInGWorld(image, gw);
            grex.setInputGWorld(gw);
            // getQTFile is called with shouldExist true, so the file must exist before the call.
            dest.createNewFile();
            grex.setOutputFile(QTImageToolkit.getQTFile(dest, true));

            grex.doExport();

            FileInputStream in = new FileInputStream(dest);
            int tt = 0;
            byte[] scrap = new byte[4096];
            // Copies the exported file to out in 4096-byte chunks until read returns -1.
            while (tt!=-1) {
                tt = in.read(scrap);
                if (tt!=-1)
                    out.write(scrap, 0, tt);
            }
            if (Debugger.isDebugging()) {
                System.out.println("After export resolution: " + grex.getHorizontalResolution() + ", " + grex.getVerticalResolution());
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as QuickTime exceptions, are wrapped so callers only see
            // IOException.
            IOException e2 = new IOException();
            e2.initCause(e);
            throw e2;
        } finally {
            image.flush();
            if (dest!=null) {
                dest.delete();
            }
            if (gw!=null) {
                try {
                    gw.disposeQTObject();
                } catch (Exception e) {}
            }
            if (grex!=null) {
                try {
                    grex.disposeQTObject();
                } catch (Exception e) {}
            }
            if (opened) {
                // The session is closed last, after the GWorld and exporter have been disposed.
                QTSession.close();
            }
        }
    }
}
