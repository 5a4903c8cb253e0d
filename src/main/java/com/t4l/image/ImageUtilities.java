/*
 * Reads, writes, converts, inspects and previews images through a registry of pluggable
 * ImageToolkit classes. initialize builds this registry once. It holds a table from lower-case
 * suffix to an ordered array of toolkit instances, plus an alias table such as jpeg to jpg. The
 * readers walk that array until a toolkit returns an Image, and fall back to every constructed
 * toolkit for an unknown suffix. Writing dispatches on suffix to one fixed toolkit per format.
 * Many working and result images come from a shared ImageFactory pool via checkoutImage and go
 * back through checkinImage; an image must not be used after it is checked in.
 */
package com.t4l.image;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.jpeg.JPEGMetaData;
import com.t4l.image.pixel.GenericImageSinglePassIterator;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.prefs.PreferenceManager;
import com.t4l.reflect.Reflection;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualDocumentRenderer;
import com.t4l.xml.XMLZipInputStream;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * This class is used to make life with Images a little easier to deal with. Some misc tricks are included such as
 * Images to/from byte arrays, etc.
 */
public class ImageUtilities {

    /**
     * Returns a new TYPE_INT_ARGB image with red, green and blue scaled to 80% and alpha kept; any
     * other type throws IllegalArgumentException. It works one row at a time through a single int
     * buffer as wide as the image.
     */
    public static BufferedImage darken(BufferedImage bi) {
        if (bi.getType() != BufferedImage.TYPE_INT_ARGB)
            throw new IllegalArgumentException("unsupported image type " + bi.getType());
        // The copy has the same size and type, so the source pixels are never modified.
        BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(), bi.getType());
        int w = bi.getWidth();
        int[] row = new int[w];
        for (int y = 0; y < bi.getHeight(); y++) {
            bi.getRaster().getDataElements(0, y, w, 1, row);
            for (int x = 0; x < w; x++) {
                int argb = row[x];
                // Masking with 0xFF after each shift keeps every channel in 0..255, even though >>
                // copies the sign bit into the alpha.
                int a = (argb >> 24) & 0xFF;
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = (argb >> 0) & 0xFF;
                // The compound multiply narrows back to int by truncation, e.g. 255 becomes 204
                // (from 204.0) and 101 becomes 80 (from 80.8).
                r *= 0.8;
                g *= 0.8;
                b *= 0.8;
                // After scaling every channel is still in 0..255, so adding the shifted bytes
                // cannot carry into a neighbouring channel; the alpha byte is put back unchanged.
                argb = (a << 24) + (r << 16) + (g << 8) + b;
                row[x] = argb;
            }
            copy.getRaster().setDataElements(0, y, w, 1, row);
        }
        return copy;
    }

    /**
     * Largest image size, read once at class load from the roaming preferences image.maxSize.width
     * and image.maxSize.height. Each is 2048 when no roaming preferences exist, and 2048 is also
     * the default handed to getInt. It is a public mutable field, so any caller can replace or
     * alter it.
     */
    public static Dimension maximumSize = new Dimension(
            (PreferenceManager.roaming == null) ? 2048 : PreferenceManager.roaming.getInt(
                    "image.maxSize.width", 2048), (PreferenceManager.roaming == null) ? 2048
                    : PreferenceManager
                            .roaming.getInt("image.maxSize.height", 2048));

    /**
     * Maps a lower-case canonical suffix to the toolkits that read it, in the order they are
     * tried. Only initialize fills it, and a suffix with no usable toolkit has no entry at all.
     */
    private static Map<String, ImageToolkit[]> readingMap = new Hashtable<String, ImageToolkit[]>();
    /**
     * Holds every toolkit that initialize managed to construct, one instance per class, in
     * construction order. It is the fallback list when a suffix has no readingMap entry, and
     * getReadableToolkits scans it.
     */
    private static Vector<ImageToolkit> allToolkits = new Vector<ImageToolkit>();
    /**
     * Set in the finally of initialize, so it becomes true even when initialization throws part
     * way through.
     */
    private static boolean initialized = false;

    /**
     * Maps an alias suffix to its canonical suffix, e.g. "jpeg" to "jpg" and "tiff" to "tif".
     * Lookups replace a key by its value before consulting readingMap.
     */
    private static Map<String, String> suffixMap = new java.util.Hashtable<String, String>();
    /**
     * Maps the BufferedImage type that the default screen configuration creates for a transparency
     * mode to that mode; stays null in a headless environment.
     */
    protected static Hashtable<Integer, Integer> compatibleImageTable;

    /**
     * Builds the reader registry and, on a display, warms up file-chooser support. It is
     * synchronized and guarded by initialized, so repeated or concurrent calls do the work once.
     * The createImage readers and getFilenameFilter call it first. supportsReadingFileType,
     * getReadableFileTypes and accepts do not, so they see empty tables until it has run.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Aliases are set up before the toolkit table. The pict and pic aliases exist only on a
        // Mac, matching the Mac-only pct reader list below.
        suffixMap.put("jpeg", "jpg");
        if (OSTricks.usingMac) {
            suffixMap.put("pict", "pct");
            suffixMap.put("pic", "pct");
        }
        suffixMap.put("tiff", "tif");

        // fake suffixes for windows icon and cursor
        suffixMap.put("jpgf", "jpg");
        suffixMap.put("bmpf", "bmp");
        suffixMap.put("pngf", "png");

        // Each list is in preference order, because createImage tries toolkits from first to last;
        // for jpg, BricImageToolkit is asked before ImageIOToolkit.
        Hashtable<String, String[]> readingClassnameMap = new Hashtable<String, String[]>();
        try {
            System.out.println("Image Utilities starting init");
            SplashScreen.setDisplayText(Strings.Get("ImageUtilities.InitializingImageToolkits"));
            final long startTime = System.currentTimeMillis();
            readingClassnameMap.put("jpg", new String[] {
                    "com.t4l.image.BricImageToolkit",
                    "com.t4l.image.ImageIOToolkit",
                    "com.t4l.image.JpegImageToolkit",
                    "com.t4l.image.BasicJavaImageToolkit"
            });
            readingClassnameMap.put("png", new String[] {
                    "com.t4l.image.BricImageToolkit",
                    "com.t4l.image.BasicJavaImageToolkit",
                    "com.t4l.image.ImageIOToolkit"
            });
            readingClassnameMap.put("bmp", new String[] {
                    "com.t4l.image.BricImageToolkit",
                    "com.t4l.image.ImageIOToolkit",
                    "com.t4l.image.JimiImageToolkit"
            });
            readingClassnameMap.put("gif", new String[] {
                "com.t4l.image.BasicJavaImageToolkit"
            });
            if (OSTricks.usingMac) {
                readingClassnameMap.put("pct", new String[] {
                    "com.t4l.image.JimiImageToolkit"
                });
            }

            readingClassnameMap.put("xpm", new String[] {
                "com.t4l.image.JimiImageToolkit"
            });
            readingClassnameMap.put("xbm", new String[] {
                "com.t4l.image.JimiImageToolkit"
            });

            // The svg list exists only when SVGImageToolkit reports RASTERIZE_OK; otherwise svg
            // has no entry and svg files go down the all-toolkits path.
            if (SVGImageToolkit.RASTERIZE_OK == true) {
                readingClassnameMap.put("svg", new String[] {
                    "com.t4l.image.SVGImageToolkit"
                });
            }
            readingClassnameMap.put("tif", new String[] {
                "com.t4l.image.TiffImageToolkit"
            });

            // Disabled class names are removed before anything is constructed, so a disabled
            // toolkit is never instantiated through a list it was removed from.
            disableToolkits(readingClassnameMap);

            // Maps a class name to its instance, so a class listed under several suffixes is
            // constructed once and shared; BasicJavaImageToolkit, for one, appears for jpg, png
            // and gif.
            Hashtable<String, ImageToolkit> toolkitInstances = new Hashtable<String, ImageToolkit>();
            {
                Iterator<String> i = readingClassnameMap.keySet().iterator();
                final Vector<String> keys = new Vector<String>();
                while (i.hasNext()) {
                    keys.add(i.next());
                }

                for (int a = 0; a < keys.size(); a++) {
                    String key = keys.get(a);
                    String[] names = readingClassnameMap.get(key);
                    Vector<ImageToolkit> toolkitList = new Vector<ImageToolkit>();
                    for (int c = 0; c < names.length; c++) {
                        // A class whose construction failed is not stored, so it is attempted
                        // again for each later suffix that lists it. Each time toolkit stays null
                        // and the class contributes nothing.
                        ImageToolkit toolkit = toolkitInstances.get(names[c]);
                        if (toolkit == null)
                            try {
                                // The class is loaded by name through reflection and built with
                                // its no-argument constructor. A missing class or library
                                // therefore fails here with a Throwable, which is caught below and
                                // does not stop the other toolkits.
                                Class classObject = Class.forName(names[c]);
                                Constructor constructor = classObject.getDeclaredConstructor();
                                toolkit = (ImageToolkit) constructor.newInstance();
                                toolkitInstances.put(names[c], toolkit);
                                allToolkits.add(toolkit);
                            } catch (Throwable t) {
                                ErrorManager.printOnce("The toolkit \"" + names[c] + "\" could not be constructed.");
                            }

                        // A toolkit is kept for this suffix only if its own getReadableFileTypes
                        // lists the suffix, compared ignoring case. A null toolkit yields the
                        // empty array, so it is skipped.
                        String[] readableTypes = new String[0];
                        if (toolkit != null) {
                            readableTypes = toolkit.getReadableFileTypes();
                        }
                        boolean hit = false;
                        for (int b = 0; b < readableTypes.length && !hit; b++) {
                            if (readableTypes[b].equalsIgnoreCase(key)) {
                                hit = true;
                            }
                        }

                        if (hit)
                            toolkitList.add(toolkit);
                    }

                    // If every toolkit was disabled, failed to construct or declined the suffix,
                    // the suffix is dropped from readingMap, and supportsReadingFileType then
                    // reports it unreadable.
                    if (toolkitList.size() > 0)
                        readingMap.put(key, toolkitList.toArray(new ImageToolkit[toolkitList.size()]));
                    else
                        readingMap.remove(key);
                }
            }
            SplashScreen.setDisplayText("");

            if (Debugger.isDebugging()) {
                System.err.println("Toolkits Initialized (" + (System.currentTimeMillis() - startTime) + " ms)");
            }

            // Only with a display: the default screen configuration is probed with a 16x16 image
            // for each transparency mode.
            if (!GraphicsEnvironment.isHeadless()) {
                gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
                compatibleImageTable = new Hashtable<Integer, Integer>();
                BufferedImage test = gc.createCompatibleImage(16, 16, Transparency.TRANSLUCENT);
                // If two modes yield the same image type, the later put wins, so the order
                // translucent, opaque, bitmask decides which mode such a type maps to.
                compatibleImageTable.put(new Integer(test.getType()), new Integer(Transparency.TRANSLUCENT));
                // Each probe image is handed to the pool instead of being dropped, so the pool
                // owns it from here on.
                checkinImage(test);
                test = gc.createCompatibleImage(16, 16, Transparency.OPAQUE);
                compatibleImageTable.put(new Integer(test.getType()), new Integer(Transparency.OPAQUE));
                checkinImage(test);
                test = gc.createCompatibleImage(16, 16, Transparency.BITMASK);
                compatibleImageTable.put(new Integer(test.getType()), new Integer(Transparency.BITMASK));
                checkinImage(test);
            }

            // Constructs and discards one JFileChooser, so the cost of first construction is paid
            // here and its elapsed time is printed. Any exception is logged and not rethrown.
            Runnable runnable = new Runnable() {
                public void run() {
                    long t = System.currentTimeMillis();
                    if (OSTricks.usingVista && Debugger.isDebugging()) {
                        Thread.dumpStack();
                    }

                    try {
                        if (Debugger.isDebugging()) {
                            System.out.println("FileChooser fsv: "
                                    + (System.currentTimeMillis() - t));
                        }
                        t = System.currentTimeMillis();

                        @SuppressWarnings("unused")
                        JFileChooser fileChooser = new JFileChooser();
                    } catch (Throwable e) {
                        ErrorManager.println(e);
                    }

                    long fc = System.currentTimeMillis() - t;
                    System.out.println("FileChooser: " + fc + " ms");
                }
            };
            // On a Mac outside the sandbox, the warm-up is queued through MiscAWT.invokeLater and
            // is skipped entirely when headless.
            if (OSTricks.usingMac && Sandbox.isActive() == false) {
                if (!GraphicsEnvironment.isHeadless()) {
                    MiscAWT.invokeLater(runnable);
                }
            } else {

                boolean runFixes = true;
                // On Vista or later, the code tries to instantiate com.t4l.io.VistaFileChooser by
                // reflection. If that succeeds, runFixes becomes false, and both the desktop scan
                // and the JFileChooser warm-up are skipped. Any failure leaves runFixes true and
                // is printed only when debugging.
                if (OSTricks.usingVistaOrLater) {
                    try {
                        Class c = Class.forName("com.t4l.io.VistaFileChooser");
                        c.newInstance();
                        runFixes = false;
                    } catch (Throwable t) {
                        runFixes = true;
                        if (Debugger.isDebugging()) {
                            ErrorManager.println(t);
                        }
                    }
                }

                // This branch runs only when not on a Mac or when the sandbox is active. On a Mac
                // the second test is therefore false, and no background work runs there.
                if (runFixes == true && (!OSTricks.usingMac || Sandbox.isActive() == false)) {

                    // Runs on its own thread. It lists the desktop folder, then lists each shell
                    // folder or directory inside it and discards the results. Only after that does
                    // it queue the JFileChooser warm-up. Errors from the scan and from queuing are
                    // swallowed.
                    Runnable chooserFix = new Runnable() {

                        public void run() {

                            long t = System.currentTimeMillis();

                            try {
                                File file = new File(SystemConfiguration.desktop);
                                if (file.isDirectory()) {
                                    File[] flist = file.listFiles();

                                    for (int i = 0; i < flist.length; i++) {
                                        if (MiscFile.isShellFolderOrDirectory(flist[i])) {
                                            flist[i].listFiles();
                                        }
                                    }
                                }

                            } catch (Throwable ex) {
                            }

                            System.out.println("FileChooser Initializer: " + (System.currentTimeMillis() - t) + "ms");

                            try {
                                MiscAWT.invokeLater(runnable);
                            } catch (Exception e) {
                            }
                        }
                    };

                    // The thread is started and not joined, so initialize returns without waiting
                    // for the desktop scan.
                    new Thread(chooserFix, "FileChooser Initializer").start();
                }
            }

        } catch (Throwable t) {
            // Any failure is only logged. The finally still marks initialization done, leaving
            // readingMap with whatever was registered before the failure.
            ErrorManager.println(t);
        } finally {
            initialized = true;
        }
    }

    /**
     * Reads the whitespace-separated words of the roaming preference image.toolkit.disable and
     * nulls out every class name that contains any word as a substring. For example, "Jimi"
     * removes com.t4l.image.JimiImageToolkit from the bmp, pct, xpm and xbm lists. The arrays in
     * the map are edited in place, and any array that lost names is then replaced by a compacted
     * copy.
     */
    private static void disableToolkits(Map<String, String[]> suffixToClassnames) {
        try {
            String pref = PreferenceManager.roaming == null ? "" : PreferenceManager.roaming.getString(
                    "image.toolkit.disable", "");
            StringTokenizer tokenizer = new StringTokenizer(pref);
            String[] disabledWords = new String[tokenizer.countTokens()];
            for (int a = 0; a < disabledWords.length; a++)
                disabledWords[a] = tokenizer.nextToken();

            // Iterates a copy of the key set; the put below only replaces values for keys that
            // already exist.
            Set<String> keys = new HashSet<String>(suffixToClassnames.keySet());
            Iterator<String> iter = keys.iterator();
            // A disable message is printed once per call, even though the same class name appears
            // under several suffixes.
            HashSet<String> messages = new HashSet<String>();
            while (iter.hasNext()) {
                String key = iter.next();
                String[] classnames = suffixToClassnames.get(key);

                int removed = 0;

                for (int a = 0; a < classnames.length; a++) {
                    // The null test ends the inner loop as soon as a word removes the name, so
                    // each name is counted at most once and removed matches the number of nulls.
                    for (int b = 0; classnames[a] != null && b < disabledWords.length; b++) {
                        if (classnames[a].contains(disabledWords[b])) {
                            String message = "ImageUtilities: disabled \"" + classnames[a] + "\"";
                            if (messages.add(message)) {
                                System.out.println(message);
                            }
                            classnames[a] = null;
                            removed++;
                        }
                    }
                }

                if (removed != 0) {
                    // Example: jpg with four names and one disabled gives an array of three in the
                    // original order. If every name is removed the array is empty, and initialize
                    // then drops that suffix.
                    String[] newList = new String[classnames.length - removed];
                    int ctr = 0;
                    for (int a = 0; a < classnames.length; a++) {
                        if (classnames[a] != null)
                            newList[ctr++] = classnames[a];
                    }

                    suffixToClassnames.put(key, newList);
                }
            }
        } catch (Throwable t) {
            // Any failure, such as an unreadable preference, leaves the map as edited so far, and
            // initialization carries on.
            t.printStackTrace();
        }
    }

    /**
     * Writes with no settings; the toolkit receives a null map.
     */
    public static void writeBMP(BufferedImage bi, OutputStream out) throws IOException {
        writeBMP(bi, out, null);
    }

    /**
     * Uses the ImageIO toolkit on Java 1.5 or later and the Jimi toolkit before that. Both receive
     * the bmp suffix and the caller's settings.
     */
    public static void writeBMP(BufferedImage bi, OutputStream out, Map<String, Object> settings) throws IOException {
        if (SystemConfiguration.getJavaVersion() >= 1.5f) {
            ImageIOToolkit.instance.writeImage(bi, out, "bmp", settings, null);
        } else {
            JimiImageToolkit.instance.writeImage(bi, out, "bmp", settings, null);
        }
    }

    public static void writeGIF(BufferedImage bi, OutputStream out) throws IOException {
        writeGIF(bi, out, null);
    }

    /**
     * GIF is always written by the shared GifImageToolkit instance.
     */
    public static void writeGIF(BufferedImage bi, OutputStream out, Map<String, Object> settings) throws IOException {
        GifImageToolkit.instance.writeImage(bi, out, "gif", settings, null);
    }

    public static void writeJPEG(BufferedImage bi, OutputStream out) throws IOException {
        writeJPEG(bi, out, null);
    }

    /**
     * JPEG is always written by ImageIOToolkit, whatever the reading order for jpg is.
     */
    public static void writeJPEG(BufferedImage bi, OutputStream out, Map<String, Object> settings) throws IOException {
        ImageIOToolkit.instance.writeImage(bi, out, "jpg", settings, null);
    }

    public static void writePNG(BufferedImage bi, OutputStream out) throws IOException {
        writePNG(bi, out, null);
    }

    /**
     * PNG goes through the four-argument writeImage of PngImageToolkit, unlike the other formats,
     * which pass a fifth null argument.
     */
    public static void writePNG(BufferedImage bi, OutputStream out, Map<String, Object> settings) throws IOException {
        PngImageToolkit.instance.writeImage(bi, out, "png", settings);
    }

    /**
     * Opens dest, writes, and closes in finally, ignoring close errors. The file is created or
     * truncated before encoding starts.
     */
    public static void writeJPEG(BufferedImage bi, File dest, Map<String, Object> settings) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            writeJPEG(bi, out, settings);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same open, write and close pattern around the suffix dispatcher. An unrecognised suffix
     * leaves an empty file, because the stream is opened before the dispatch.
     */
    public static void writeImage(BufferedImage bi, File file, String suffix, Map<String, Object> settings)
            throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            writeImage(bi, out, suffix, settings);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same open, write and close pattern for a Paintable.
     */
    public static void writeImage(Paintable paintable, File file, String suffix, Map<String, Object> settings)
            throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            writeImage(paintable, out, suffix, settings);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Accepts either a bare type or a filename, because filterFileType lower-cases the text and
     * keeps what follows the first dot: "Photo.TIFF" gives "tiff". This is a fixed list that never
     * consults the toolkits. The suffix must not be null, because the equals calls run on the
     * filtered value.
     */
    public static boolean supportsWritingFileType(String suffix) {
        suffix = filterFileType(suffix);
        if (suffix.equals("jpeg") || suffix.equals("jpg")) {
            return true;
        } else if (suffix.equals("tiff") || suffix.equals("tif")) {
            return true;
        } else if (suffix.equals("bmp") || suffix.equals("gif")) {
            return true;
        } else if (suffix.equals("png") || suffix.equals("svg")) {
            return true;
        } else if (suffix.equals("pict") || suffix.equals("pct")) {
            return true;
        }
        return false;
    }

    /**
     * A BufferedImagePaintable is written straight from its image. Any other Paintable is painted
     * at its own width and height onto a pooled ARGB image, then written and checked back into the
     * pool.
     */
    public static void writeImage(Paintable p, OutputStream out, String suffix, Map<String, Object> settings)
            throws IOException {
        if (p instanceof BufferedImagePaintable) {
            BufferedImage bi = ((BufferedImagePaintable) p).getBufferedImage();
            writeImage(bi, out, suffix, settings);
            return;
        }

        BufferedImage bi = checkoutImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi.createGraphics();
        // The white fill happens unless the settings map holds "Transparent Background" as true;
        // without the fill, uncovered areas stay as the checked-out image left them.
        boolean trans = ImageToolkit.getBoolean(settings, "Transparent Background", false);
        if (!trans) {
            g.setColor(Color.white);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        }
        p.paint(g, true);
        g.dispose();
        writeImage(bi, out, suffix, settings);
        checkinImage(bi);
    }

    /**
     * Dispatches on the filtered suffix, compared ignoring case. The pairs jpg/jpeg, pict/pct and
     * tif/tiff each reach the same writer. A suffix that matches none writes nothing and raises no
     * error.
     */
    public static void writeImage(BufferedImage bi, OutputStream out, String suffix, Map<String, Object> settings)
            throws IOException {

        suffix = filterFileType(suffix);

        if (suffix.equalsIgnoreCase("jpeg") || suffix.equalsIgnoreCase("jpg")) {
            writeJPEG(bi, out, settings);
        } else if (suffix.equalsIgnoreCase("bmp")) {
            writeBMP(bi, out, settings);
        } else if (suffix.equalsIgnoreCase("gif")) {
            writeGIF(bi, out, settings);
        } else if (suffix.equalsIgnoreCase("png")) {
            writePNG(bi, out, settings);
        } else if (suffix.equalsIgnoreCase("svg")) {
            // A ClassNotFoundException from constructing SVGImageToolkit is rethrown as an
            // unchecked RuntimeException, with the original kept as the cause.
            try {
                SVGImageToolkit s = new SVGImageToolkit();
                s.writeImage(bi, out, "svg", settings, null);
            } catch (ClassNotFoundException e) {
                RuntimeException e2 = new RuntimeException();
                e2.initCause(e);
                throw e2;
            }
        } else if (suffix.equalsIgnoreCase("pict") || suffix.equalsIgnoreCase("pct")) {
            // The PICT and TIFF writers are new instances on each call, and always receive the
            // short suffixes "pct" and "tif".
            ImageToolkit t = new JimiImageToolkit();
            t.writeImage(bi, out, "pct", settings, null);
        } else if (suffix.equalsIgnoreCase("tif") || suffix.equalsIgnoreCase("tiff")) {
            ImageToolkit t = new TiffImageToolkit();
            t.writeImage(bi, out, "tif", settings, null);
        }
    }

    /**
     * Since arrays don't have the contains() method...
     */
    public static boolean supportsReadingFileType(ImageToolkit t, String type) {
        // A null or empty type gives false. The filtered type is compared with each of the
        // toolkit's types after lower-casing them. Aliases are not applied, so "jpeg" matches only
        // a toolkit that lists "jpeg" itself.
        if (type == null || type.length() == 0)
            return false;

        type = filterFileType(type);

        String[] s = t.getReadableFileTypes();
        for (int b = 0; b < s.length; b++) {
            if (s[b].toLowerCase().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value passed to this method can either be a filename or a file type. Both are accepted.
     */
    public static boolean supportsReadingFileType(String type) {
        // Example: "Photo.JPEG" filters to "jpeg", the alias table turns that into "jpg", and the
        // answer is whether readingMap has a jpg entry.
        if (type == null || type.length() == 0)
            return false;

        type = filterFileType(type);

        if (suffixMap.containsKey(type)) {
            type = suffixMap.get(type);
        }

        if (readingMap.containsKey(type))
            return true;
        return false;
    }

    /**
     * Lists every readable suffix in lower case. These are the readingMap keys plus each alias
     * whose target is readable, so a readable jpg also adds "jpeg" and "jpgf". Vector.contains
     * keeps duplicates out. The order follows Hashtable iteration and is not sorted.
     */
    public static String[] getReadableFileTypes() {
        Vector<String> list = new Vector<String>();
        Iterator<String> i = readingMap.keySet().iterator();
        while (i.hasNext()) {
            String s = i.next();
            s = s.toLowerCase();
            if (!list.contains(s)) {
                list.add(s);
            }
        }

        i = suffixMap.keySet().iterator();
        while (i.hasNext()) {
            String s = i.next();
            String v = suffixMap.get(s);
            if (readingMap.containsKey(v)) {
                s = s.toLowerCase();
                if (!list.contains(s)) {
                    list.add(s);
                }
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Maps a MIME type to a suffix by prefix. The specific types are tested before the generic
     * rules because those would give other answers; "image/x-portable-graymap" must become "pgm",
     * not "portable". A null mime throws.
     */
    public static String convertMimeTypeToFileType(String mime) {
        if (mime.startsWith("image/florian"))
            return "flo";

        if (mime.startsWith("image/g3fax"))
            return "g3";

        if (mime.startsWith("image/x-cmu-raster"))
            return "ras";

        if (mime.startsWith("image/x-xbitmap"))
            return "xbm";

        if (mime.startsWith("image/x-xpixmap"))
            return "xpm";

        if (mime.startsWith("image/x-xwindowdump"))
            return "xwd";

        if (mime.startsWith("image/x-portable-anymap"))
            return "pnm";

        if (mime.startsWith("image/x-portable-bitmap"))
            return "pbm";

        if (mime.startsWith("image/x-portable-graymap"))
            return "pgm";

        if (mime.startsWith("image/x-quicktime"))
            return "qtif";

        if (mime.startsWith("image/x-jg"))
            return "art";

        if (mime.startsWith("image/x-icon"))
            return "ico";

        if (mime.startsWith("image/x-dwg"))
            return "dxf";

        if (mime.startsWith("image/jutvision"))
            return "jut";

        if (mime.startsWith("image/vasa"))
            return "mcf";

        if (mime.startsWith("image/naplps"))
            return "nap";

        if (mime.startsWith("image/x-niff"))
            return "nif";

        // Keeps the leading letters after the prefix: "image/x-png" gives "png". Stopping at the
        // first non-letter drops any parameters, so "image/svg+xml" gives "svg" and "image/jpeg;
        // q=1" gives "jpeg".
        if (mime.startsWith("image/x-")) {
            StringBuffer sb = new StringBuffer();
            mime = mime.substring("image/x-".length());
            int ctr = 0;
            while (ctr < mime.length() && Character.isLetter(mime.charAt(ctr))) {
                sb.append(mime.charAt(ctr++));
            }
            return sb.toString();
        }

        // Plain "image/" with nothing after it returns an empty string rather than null; anything
        // not starting with "image/" is logged and returns null.
        if (mime.startsWith("image/")) {
            StringBuffer sb = new StringBuffer();
            mime = mime.substring("image/".length());
            int ctr = 0;
            while (ctr < mime.length() && Character.isLetter(mime.charAt(ctr))) {
                sb.append(mime.charAt(ctr++));
            }
            return sb.toString();
        }

        System.err.println("ImageUtilities could not map the mime type " + "\"" + mime + "\"" + " to a specific file suffix.");
        return null;
    }

    /**
     * Converts each suffix to one MIME type, matching exactly and case-sensitively, and gathers
     * the results in a TreeSet, so duplicates collapse and the output is sorted. Example: {"jpg",
     * "jpeg", "png"} gives ["image/jpeg", "image/x-png"]. Here png has no explicit entry and falls
     * to the "image/x-" rule. Note that "pict" gives "image/pict" while "pct" gives
     * "image/x-pict".
     */
    public static String[] convertFileTypesToMimeTypes(String[] fileTypes) {
        final TreeSet<String> set = new TreeSet<String>();

        for (int a = 0; a < fileTypes.length; a++) {
            if (fileTypes[a].equals("gif")) {
                set.add("image/gif");
            } else if (fileTypes[a].equals("jpeg") || fileTypes[a].equals("jpe") || fileTypes[a].equals("jpg")
                    || fileTypes[a].equals("jfif")) {
                set.add("image/jpeg");
            } else if (fileTypes[a].equals("bm") || fileTypes[a].equals("bmp")) {
                set.add("image/bmp");
            } else if (fileTypes[a].equals("ief") || fileTypes[a].equals("iefs")) {
                set.add("image/ief");
            } else if (fileTypes[a].equals("pic") || fileTypes[a].equals("pict")) {
                set.add("image/pict");
            } else if (fileTypes[a].equals("fif")) {
                set.add("image/fif");
            } else if (fileTypes[a].equals("flo")) {
                set.add("image/florian");
            } else if (fileTypes[a].equals("g3")) {
                set.add("image/g3fax");
            } else if (fileTypes[a].equals("tiff") || fileTypes[a].equals("tif")) {
                set.add("image/tiff");
            } else if (fileTypes[a].equals("ras")) {
                set.add("image/x-cmu-raster");
            } else if (fileTypes[a].equals("xbm")) {
                set.add("image/x-xbitmap");
            } else if (fileTypes[a].equals("xpm")) {
                set.add("image/x-xpixmap");
            } else if (fileTypes[a].equals("xwd")) {
                set.add("image/x-xwindowdump");
            } else if (fileTypes[a].equals("pnm")) {
                set.add("image/x-portable-anymap");
            } else if (fileTypes[a].equals("pbm")) {
                set.add("image/x-portable-bitmap");
            } else if (fileTypes[a].equals("pgm")) {
                set.add("image/x-portable-graymap");
            } else if (fileTypes[a].equals("qif") || fileTypes[a].equals("qtif") || fileTypes[a].equals("qti")) {
                set.add("image/x-quicktime");
            } else if (fileTypes[a].equals("art")) {
                set.add("image/x-jg");
            } else if (fileTypes[a].equals("ico")) {
                set.add("image/x-icon");
            } else if (fileTypes[a].equals("dxf")) {
                set.add("image/x-dwg");
            } else if (fileTypes[a].equals("jut")) {
                set.add("image/jutvision");
            } else if (fileTypes[a].equals("mcf")) {
                set.add("image/vasa");
            } else if (fileTypes[a].equals("pct")) {
                set.add("image/x-pict");
            } else if (fileTypes[a].equals("nap") || fileTypes[a].equals("naplps")) {
                set.add("image/naplps");
            } else if (fileTypes[a].equals("nif")) {
                set.add("image/x-niff");
            } else {
                set.add("image/x-" + fileTypes[a]);
            }
        }

        return set.toArray(new String[set.size()]);
    }

    /**
     * TYPE_INT_RGB is reported opaque without reading pixels. TYPE_INT_ARGB is copied in one bulk
     * read into a Closet array, which is returned afterwards. Every other type goes through
     * PixelGrabber. A byte array result, or any unknown array type, throws RuntimeException.
     */
    public static boolean isPartiallyTransparent(BufferedImage bi) {
        if (bi.getType() == BufferedImage.TYPE_INT_RGB)
            return false;
        if (bi.getType() == BufferedImage.TYPE_INT_ARGB) {
            int[] i = com.t4l.Closet.getIntArray(bi.getWidth() * bi.getHeight());
            bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), i);

            boolean allNegativeOnes = true;

            boolean ret = false;
            for (int a = 0; a < i.length; a++) {
                // The arithmetic shift maps alpha 0xFF to -1, and such pixels are skipped. Every
                // other alpha maps into -128..127 and so differs from 0xFF, so the first such
                // pixel ends the scan with true.
                int x = i[a] >> 24;
                if (x == -1 && allNegativeOnes) {
                    continue;
                }
                if ((i[a] >> 24) != 0xFF) {
                    ret = true;
                    break;
                }
                allNegativeOnes = false;
            }
            com.t4l.Closet.putIntArray(i);
            return ret;
        }

        // Grabs the whole image without forcing RGB. A failed grab or an interrupted wait throws
        // RuntimeException with an explanatory message.
        PixelGrabber grabber = new PixelGrabber(bi, 0, 0, bi.getWidth(), bi.getHeight(), false);
        String errmsg = null;
        try {
            if (!grabber.grabPixels()) {
                errmsg = "Can't grab pixels from image.";
            }
        } catch (InterruptedException e) {
            errmsg = "Interrupted grabbing pixels from image.";
        }

        if (errmsg != null)
            throw new RuntimeException("ImageUtilities: " + errmsg);

        boolean allNegativeOnes = true;

        Object obj = grabber.getPixels();
        if (obj instanceof int[]) {
            int[] i = (int[])obj;
            for (int a = 0; a < i.length; a++) {
                int x = i[a] >> 24;
                if (x == -1 && allNegativeOnes) {
                    continue;
                }
                if ((i[a] >> 24) != 0xFF) {
                    return true;
                }
                allNegativeOnes = false;
            }

            com.t4l.Closet.putIntArray(i);
            return false;
        } else if (obj instanceof byte[]) {
            throw new RuntimeException(
                    "isPartiallyTransparent() doesn't know how to work with byte-based images.  "
                            + "Only int-based images are supported.");
        } else {
            throw new RuntimeException(
                    "isPartiallyTransparent() could not recognize the format of the image.  "
                            + "Type \"" + obj.getClass().getName() + "\" is not supported.");
        }
    }

    /**
     * A null r means the whole image; the result is true when every pixel in r has alpha 0.
     */
    public static boolean isFullyTransparent(BufferedImage bi, Rectangle r) {
        if (r == null)
            r = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());

        return isTransparent(bi, 0, r);
    }

    public static boolean isTransparent(BufferedImage bi, int highestAlpha) {
        return isTransparent(bi, highestAlpha, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
    }

    /**
     * True when every alpha in r is at most highestAlpha; for example, highestAlpha 10 accepts
     * alpha 10 and rejects 11. Any type other than TYPE_INT_ARGB returns false without reading
     * pixels, even if it has an alpha channel. r must lie inside the image.
     */
    public static boolean isTransparent(BufferedImage bi, int highestAlpha, Rectangle r) {
        if (bi.getType() != BufferedImage.TYPE_INT_ARGB)
            return false;

        int[] i = com.t4l.Closet.getIntArray(r.width * r.height);
        try {
            bi.getRaster().getDataElements(r.x, r.y, r.width, r.height, i);
            int a = 0;

            for (a = 0; a < i.length; a++) {
                // The alpha is masked to 0..255 before the comparison, so alpha 0xFF compares as
                // 255 and not as -1.
                i[a] = (i[a] >> 24) & 0xFF;
                if (i[a] > highestAlpha)
                    return false;
            }

            return true;
        }

        finally {
            // The finally returns the Closet array on both the early false exit and the true
            // result.
            com.t4l.Closet.putIntArray(i);
        }
    }

    /**
     * Returns true if the specified file is an image that is supported.
     */
    public static boolean accepts(File file) {
        // The answer depends on the tables built by initialize, which this method does not call,
        // so every file is rejected before initialization.
        return supportsReadingFileType(MiscIO.getFileType(file, true));
    }

    public static boolean accepts(URL url) {
        return supportsReadingFileType(MiscIO.getFileType(url, true));
    }

    /**
     * Built lazily by getFilenameFilter and then kept.
     */
    private static com.t4l.io.SuffixFileFilter imageFilenameFilter;

    /**
     * Calls initialize first so the filter sees the full table. The filter is built once, so later
     * changes to the tables are not reflected in it.
     */
    public static com.t4l.io.SuffixFileFilter getFilenameFilter() {
        initialize();
        if (imageFilenameFilter == null) {
            imageFilenameFilter = new com.t4l.io.SuffixFileFilter(getReadableFileTypes());
        }
        return imageFilenameFilter;
    }

    /**
     * An existing file path wins. Otherwise the string must parse as a URL, and a malformed one
     * throws RuntimeException naming it.
     */
    public static Image createImage(String fileName) {
        initialize();

        File test = new File(fileName);
        if (test.exists()) {
            return createImage(test);
        }

        try {
            URL url = new URL(fileName);
            return createImage(url);
        } catch (java.net.MalformedURLException e) {
            throw new RuntimeException("Unable to locate the file/URL: \"" + fileName + "\".");
        }
    }

    public static Image createImage(File f) {
        return createImage(f, null);
    }

    /**
     * A null, missing or directory file gives null. Example: "photo.JPEG" is lower-cased to
     * "jpeg", mapped to "jpg", and the jpg toolkits are tried in registry order. A file with no
     * suffix, or with a suffix that has no entry, is tried against every constructed toolkit. The
     * first non-null Image wins; a null result or a thrown error moves on to the next toolkit, and
     * null is returned when all fail.
     */
    public static Image createImage(File f, TaskDescription taskDescription) {
        if (f == null || !f.exists() || f.isDirectory()) {
            return null;
        }

        initialize();

        String suffix = MiscIO.getSuffix(f);
        // An empty suffix is treated the same as no suffix.
        if (suffix != null && suffix.length() == 0) {
            suffix = null;
        }

        ImageToolkit[] toolkits = null;
        if (suffix != null) {
            suffix = suffix.toLowerCase();

            if (suffixMap.containsKey(suffix)) {
                suffix = suffixMap.get(suffix);
            }

            if (readingMap.containsKey(suffix)) {
                toolkits = readingMap.get(suffix);
            }
        }

        if (toolkits == null) {
            if (Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive()) {
                System.out.println("\t... using all toolkits (\"" + suffix + "\")");
            }

            toolkits = allToolkits.toArray(new ImageToolkit[allToolkits.size()]);
        }

        for (int a = 0; a < toolkits.length; a++) {
            ImageToolkit toolkit = toolkits[a];

            try {
                Image i = toolkit.createImage(f, taskDescription);
                if (i == null) {
                    continue;
                }

                if (Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive()) {
                    System.out.println(" ... used " + toolkit.getClass().getName() + " to read a file (\""
                            + f.getAbsolutePath() + "\")");
                }

                return i;
            } catch (Throwable t) {
                if (Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive()) {
                    System.err.println(" ... the " + toolkit.getClass().getName() + " failed to read a file (\""
                            + f.getAbsolutePath() + "\")");
                    // With image logging on, every failing toolkit is named, but only the last
                    // toolkit's error is printed in full.
                    if (a == toolkits.length - 1) {
                        ErrorManager.println(t);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns an ARGB BufferedImage. When conversion already produced a new ARGB image, that image
     * is returned directly. When b is itself an ARGB BufferedImage, createBufferedImage hands back
     * the same object, so it is drawn onto a pooled image to make a separate copy.
     */
    public static BufferedImage copy(Image b) {
        BufferedImage bi = createBufferedImage(b);
        if (bi != b && bi.getType() == BufferedImage.TYPE_INT_ARGB) {
            return bi;
        }

        BufferedImage bi2 = checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = bi2.createGraphics();
        g2.drawImage(bi, 0, 0, null);
        g2.dispose();
        return bi2;
    }

    /**
     * A BufferedImage is returned unchanged, whatever its type. Otherwise the image data becomes a
     * MutableBufferedImage with the source colour model and a copy of its properties. getData's
     * raster is used directly when it is writable, and is otherwise copied into a compatible
     * writable raster.
     */
    public static BufferedImage createBufferedImage(RenderedImage i) {
        if (i instanceof BufferedImage) {
            return (BufferedImage)i;
        }

        Hashtable<String, Object> hashtable = new Hashtable<String, Object>();

        WritableRaster raster;
        if (i.getData() instanceof WritableRaster) {
            raster = (WritableRaster)i.getData();
        } else {
            raster = i.getData().createCompatibleWritableRaster();
            raster.setDataElements(0, 0, i.getData());
        }

        String[] keys = i.getPropertyNames();
        if (keys != null)
            for (int a = 0; a < keys.length; a++) {
                hashtable.put(keys[a], i.getProperty(keys[a]));
            }

        return new MutableBufferedImage(i.getColorModel(), raster, false, hashtable);
    }

    /**
     * Decodes the bytes using the expected suffix and converts the result; returns null when no
     * toolkit can read them.
     */
    public static BufferedImage createBufferedImage(byte[] array, String expectedFileType) {
        Image i = createImage(array, expectedFileType);
        return createBufferedImage(i);
    }

    /**
     * AlphaComposite.Clear sets every pixel to zero, fully transparent black, whatever was there
     * before.
     */
    public static void clearImage(BufferedImage bi) {
        Graphics2D g = bi.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.dispose();
    }

    /**
     * Stores c.getRGB() as the raw int of every pixel, row by row and with no compositing, so the
     * image must have a one-int-per-pixel raster such as TYPE_INT_ARGB. On TYPE_INT_RGB the alpha
     * of c has no effect on the colour.
     */
    public static void clearImage(BufferedImage bi, Color c) {
        int w = bi.getWidth();

        int[] array = com.t4l.Closet.getIntArray(w);
        int value = c.getRGB();
        for (int x = 0; x < array.length; x++)
            array[x] = value;
        for (int y = 0; y < bi.getHeight(); y++) {
            bi.getRaster().setDataElements(0, y, w, 1, array);
        }
        com.t4l.Closet.putIntArray(array);
    }

    public static Image downloadImage(String address, TaskDescription taskDescription) throws Exception {
        return downloadImage(new URL(address), taskDescription);
    }

    /**
     * For a file: URL whose path FileManager treats as temporary, the file is read in place. Any
     * other URL is downloaded and decoded using the suffix of the URL text. Errors are logged and
     * give null, so apart from the null check, failures do not reach the caller as exceptions.
     */
    public static Image downloadImage(URL url, TaskDescription taskDescription) throws Exception {
        if (url == null)
            throw new NullPointerException("The URL provided in a call to downloadImage() was null.");

        Image i = null;

        try {
            try {
                String str = url.toString();
                // Stripping "file:" leaves the rest of the URL text as a path, so
                // "file:/tmp/a.png" becomes "/tmp/a.png". Any failure here is ignored, and the
                // download path below is used instead.
                if (str.startsWith("file:")) {
                    str = str.substring("file:".length());
                    if (str.startsWith("\\"))
                        str = str.substring(0);

                    File f = new File(str);
                    if (com.t4l.io.FileManager.isTempFile(f)) {
                        i = createImage(f);
                    }
                }
            } catch (Exception e) {
            }

            if (i == null) {
                // The whole resource is downloaded into a byte array and decoded through the
                // byte-array reader.
                i = createImage(MiscIO.download(url, taskDescription), MiscIO.getSuffix(url.toString(), false));
            }
        } catch (Exception e) {
            ErrorManager.println(e);
        }

        if (i != null) {
            if (Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive()) {
                System.out.println(" ... successfully downloaded " + "\"" + url + "\"");
            }
        }

        return i;
    }

    public static BufferedImage createBufferedImage(File file) {
        return createBufferedImage(file, null);
    }

    /**
     * createImage returns null for an unreadable file, and createBufferedImage passes null
     * through, so such a file yields null. Only an exception thrown while reading or converting
     * becomes a NonReportedException carrying the localized unsupported-file message.
     */
    public static BufferedImage createBufferedImage(File file, TaskDescription taskDescription) {
        if (file == null)
            throw new NullPointerException("The file provided in a call to createBufferedImage() was null.");

        try {
            return createBufferedImage(createImage(file, taskDescription));
        } catch (Exception e) {
            throw new com.t4l.error.NonReportedException(Strings.Get(
                    "ImageUtilities.UnsupportedFileError", file.getName()));
        }
    }

    public static BufferedImage createBufferedImage(URL url) {
        return createBufferedImage(url, null);
    }

    /**
     * Unlike the File variant, no exception is wrapped; the result is null when the download or
     * decoding fails.
     */
    public static BufferedImage createBufferedImage(URL url, TaskDescription taskDescription) {
        if (url == null)
            throw new NullPointerException("The url provided in a call to createBufferedImage() was null.");

        return createBufferedImage(createImage(url, taskDescription));
    }

    public static BufferedImage createBufferedImage(String fileName) {
        return createBufferedImage(createImage(fileName));
    }

    public static Image createImage(URL url) {
        return createImage(url, null);
    }

    /**
     * Errors are printed together with the URL, and the result is null.
     */
    public static Image createImage(URL url, TaskDescription td) {
        if (url == null)
            throw new NullPointerException("The url provided in a call to createImage() was null.");

        try {
            return downloadImage(url, td);
        } catch (Exception e) {
            System.err.println("The following error occurred while trying to create the image " + "\"" + url + "\"");
            ErrorManager.println(e);
        }

        return null;
    }

    /**
     * Returns an empty array if no toolkits were found.
     */
    protected static ImageToolkit[] getReadableToolkits(String suffix) {
        // Uses each toolkit's own readable types instead of readingMap. The result therefore
        // follows construction order, ignores aliases, and can include a toolkit that was
        // registered only under other suffixes.
        suffix = filterFileType(suffix);

        Iterator<ImageToolkit> iter = allToolkits.iterator();
        Vector<ImageToolkit> returnValue = new Vector<ImageToolkit>();
        while (iter.hasNext()) {
            ImageToolkit t = iter.next();
            if (supportsReadingFileType(t, suffix))
                returnValue.add(t);
        }

        return returnValue.toArray(new ImageToolkit[returnValue.size()]);
    }

    /**
     * Lower-cases the text and keeps what follows the first dot: "Image.PNG" gives "png",
     * "a.tar.gz" gives "tar.gz", and "png" stays "png". Null stays null.
     */
    private static String filterFileType(String fileType) {
        if (fileType == null) {
            return null;
        }

        fileType = fileType.toLowerCase();

        int j = fileType.indexOf('.');
        if (j != -1) {
            fileType = fileType.substring(j + 1);
        }

        return fileType;
    }

    /**
     * Same lookup as the File reader, except that a null suffix is allowed and simply selects
     * every toolkit. Each toolkit receives the suffix after alias mapping, so "tiff" arrives as
     * "tif".
     */
    public static Image createImage(byte[] data, String suffix) {
        initialize();

        suffix = filterFileType(suffix);

        ImageToolkit[] toolkits = null;
        if (suffix != null) {
            if (suffixMap.containsKey(suffix)) {
                suffix = suffixMap.get(suffix);
            }

            if (readingMap.containsKey(suffix)) {
                toolkits = readingMap.get(suffix);
            }
        }

        if (toolkits == null) {
            if (Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive()) {
                System.out.println("\t... used all toolkits (\"" + suffix + "\")");
            }

            toolkits = allToolkits.toArray(new ImageToolkit[allToolkits.size()]);
        }

        for (int a = 0; a < toolkits.length; a++) {
            ImageToolkit toolkit = toolkits[a];

            try {
                Image i = toolkit.createImage(data, suffix, null);
                if (i == null) {
                    continue;
                }

                if (Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive()) {
                    System.out.println(" ... used " + toolkit.getClass().getName()
                            + " to read a byte array (of type " + "\"" + suffix + "\")");
                }

                return i;
            } catch (Throwable t) {
                if (Debugger.Mask.LOG_IMAGE_ACTIVITY.isActive()) {
                    System.err.println(" ... the " + toolkit.getClass().getName()
                            + " failed to read a byte array (of type " + "\"" + suffix + "\")");
                }
            }
        }

        // Printed when every candidate toolkit returned null or threw, including when no toolkit
        // was constructed.
        System.err.println("There were no toolkits available to read this image.");
        return null;
    }

    /**
     * Returns null when the URL cannot be read as an image.
     */
    public static ImageIcon getIcon(URL iconPath) {
        Image i = createImage(iconPath);
        if (i == null) {
            return null;
        }

        return new ImageIcon(i);
    }

    /**
     * Returns a new, unpooled ARGB image mirrored left to right. The transform swaps the corner
     * points (0,0) and (w,0) and sends (0,h) to (w,h), so each x becomes w - x.
     */
    public static BufferedImage flipHorizontal(BufferedImage bi) {
        BufferedImage bi2 = createBufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi2.createGraphics();

        AffineTransform t = com.t4l.awt.AffineTransformUtils.createTransform(new Point(0, 0), new Point(bi.getWidth(),
                0), new Point(0, bi.getHeight()), new Point(bi.getWidth(), 0),
                new Point(0, 0), new Point(bi.getWidth(), bi.getHeight()));
        g.setTransform(t);
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return bi2;
    }

    /**
     * Redraws any BufferedImage onto a pooled TYPE_INT_ARGB image of the same size. The source is
     * left untouched and is not checked in.
     */
    private static BufferedImage convertToIntImage(BufferedImage bi) {
        BufferedImage d = checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = d.createGraphics();
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return d;
    }

    /**
     * One MediaTracker for the whole class, created with a throwaway Canvas at class load. Callers
     * synchronize on it, so only one image is tracked at a time, under id 0.
     */
    private static java.awt.MediaTracker mediaTracker = new java.awt.MediaTracker(new Canvas());

    /**
     * Null gives null. A BufferedImage of a standard type is returned as it is when already
     * TYPE_INT_ARGB, and is otherwise redrawn into a pooled ARGB copy. Any other image, including
     * a TYPE_CUSTOM buffer, goes to ImageLoader first. If that throws, MediaTracker waits for the
     * image to load, and it is drawn at its reported size into a pooled ARGB image.
     */
    public static BufferedImage createBufferedImage(Image image) {
        if (image == null) {
            return null;
        }

        if (image instanceof BufferedImage && ((BufferedImage)image).getType() != BufferedImage.TYPE_CUSTOM) {
            @SuppressWarnings("cast")
            BufferedImage bi = (BufferedImage)image;
            if (bi.getType() != BufferedImage.TYPE_INT_ARGB) {
                bi = convertToIntImage(bi);
            }
            return bi;
        }

        int w = -1;
        int h = -1;

        // Only a warning and a logged stack trace; conversion still goes ahead.
        if (image.getClass().getName().indexOf("apple.awt.CImage") != -1) {
            System.err.println("ImageUtilities was passed an apple.awt.CImage.  This usually causes a fatal system "
                    + "error.");

            ErrorManager.println(new Exception("Dump Stack"));
        }

        try {
            return com.t4l.image.ImageLoader.createImage(image);
        } catch (Throwable t) {
            BufferedImage bi;
            synchronized (mediaTracker) {
                mediaTracker.addImage(image, 0);
                try {
                    mediaTracker.waitForAll();
                } catch (InterruptedException e) {
                    System.err.println(e);
                    System.err.println("Cause: " + e.getCause());
                    System.err.println("Message: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // removeImage runs in finally, so an interrupted wait does not leave the image
                    // registered with the shared tracker.
                    mediaTracker.removeImage(image);
                }

                w = image.getWidth(null);
                h = image.getHeight(null);
                bi = checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
                Graphics2D g = bi.createGraphics();
                g.drawImage(image, 0, 0, w, h, null);
                g.dispose();
            }
            return bi;
        }
    }

    /**
     * Created on first use by getFileSystemView and reused afterwards.
     */
    static FileSystemView fileSystemView = null;

    private static FileSystemView getFileSystemView() {
        if (fileSystemView == null) {
            fileSystemView = FileSystemView.getFileSystemView();
        }
        return fileSystemView;
    }

    /**
     * Returns null for a null, missing or unreadable file. On a Mac it tries the Aqua file icon at
     * 128x128. On Linux it uses the icon path from JNI. On Windows it tries the native icon, then
     * ShellFolder. On a Mac it also tries MacMiscIO. The last resort is the Swing FileSystemView
     * icon at its own size. Each failure is caught, and the next source is tried.
     */
    public static BufferedImage getFileIconImage(File file) {
        if (file == null || file.exists() == false || file.canRead() == false) {
            return null;
        }

        if (OSTricks.usingMac) {
            try {
                Icon icon = (Icon) Reflection.create("com.apple.laf.AquaIcon$FileIcon", new Object[] {
                        file, new Integer(128), new Integer(128)
                }, true);

                BufferedImage bi = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bi.createGraphics();
                // Scales the icon to fill 128x128; a 32x32 icon, for example, is drawn with a
                // factor of 4 on both axes.
                g.scale(bi.getWidth() / (double) icon.getIconWidth(), bi.getHeight() / (double) icon.getIconHeight());
                icon.paintIcon(null, g, 0, 0);
                g.dispose();
                return bi;

            } catch (Throwable t) {
                ErrorManager.println(t);
            }
        }

        if (OSTricks.usingLinux) {
            try {
                String iconPath = com.t4l.util.jni.LinuxJNI.getIconPathForFile(file.getAbsolutePath());
                if (iconPath != null && iconPath.length() > 0) {
                    File f = new File(iconPath);
                    String ext = MiscIO.getSuffix(f.getName(), true);
                    // SVG icon files get a rasterizer attempt at 64x64 first. An exception or a
                    // null image falls through to the general reader below.
                    if (ext.equals("svg") == true) {
                        try {
                            com.t4l.svg.SVGRasterizer rasterizer = new com.t4l.svg.SVGRasterizer(f);
                            BufferedImage bi = rasterizer.getImage(64, 64);
                            if (bi != null) {
                                return bi;
                            }
                        } catch (Exception e) {
                            // flow control
                        }
                    }
                    {
                        BufferedImage image = createBufferedImage(f);
                        if (image != null) {
                            return image;
                        }
                    }
                }
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }

        if (OSTricks.usingWindows) {
            try {
                BufferedImage bi = com.t4l.util.jni.WinJNI.getIcon(file);
                if (bi != null) {
                    return bi;
                }
            } catch (Throwable e) {
                if (Debugger.isDebugging()) {
                    ErrorManager.println(e);
                }
            }

            // Reached when the native call throws or returns null. sun.awt.shell.ShellFolder is
            // looked up by reflection and asked for getIcon(true). Any exception falls through to
            // the FileSystemView fallback.
            try {
                Class c = Class.forName("sun.awt.shell.ShellFolder");
                Method m = c.getMethod("getShellFolder", new Class[] {
                    File.class
                });
                Object obj = m.invoke(null, new Object[] {
                    file
                });

                Method m2 = c.getMethod("getIcon", new Class[] {
                    boolean.class
                });
                Image i = (Image) m2.invoke(obj, new Object[] {
                    Boolean.TRUE
                });
                if (i != null) {
                    if (i instanceof BufferedImage) {
                        // copy gives the caller its own ARGB image instead of the shell's image
                        // object.
                        return copy((BufferedImage) i);
                    } else {
                        return createBufferedImage(i);
                    }
                }
            } catch (Exception e) {
            }

        } else if (OSTricks.usingMac) {

            try {
                Class c = Class.forName("com.t4l.mac.MacMiscIO");
                Method m = c.getMethod("getFileIconImage", new Class[] {
                    File.class
                });
                Image i = (Image) m.invoke(null, new Object[] {
                    file
                });
                if (i != null) {
                    return createBufferedImage(i);
                }
            }

            catch (Exception e) {
            }

        }

        Icon icon = null;

        try {
            // An exception from the view is treated as having no icon.
            icon = getFileSystemView().getSystemIcon(file);
        } catch (Exception e) {
            // flow control
        }

        if (icon == null) {
            return null;
        }

        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        // A pooled image sized to the icon's own width and height.
        BufferedImage bi = checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return bi;
    }

    /**
     * Wraps the result of getPreviewImage, and returns null when no preview could be made.
     */
    public static ImageIcon getPreviewIcon(File file) {
        BufferedImage preview = getPreviewImage(file);
        if (preview != null) {
            return new ImageIcon(preview);
        }
        return null;
    }

    /**
     * A malformed URL is printed and gives null.
     */
    public static File getPreviewFileFromT4LFile(File file) {
        try {
            return getPreviewFileFromT4LFile(file.toURI().toURL());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Extracts the preview.png entry to a temp file. Returns null when the suffix is not a
     * document type or the entry is absent.
     */
    public static File getPreviewFileFromT4LFile(URL url) {
        return getXMLZipEntryAsFile(url, "preview.png");
    }

    /**
     * A directory gives null. A URL conversion failure becomes IllegalArgumentException, with the
     * cause kept.
     */
    public static BufferedImage getPreviewImage(File file) {
        if (file.isDirectory()) {
            return null;
        }

        try {
            return getPreviewImage(file.toURI().toURL());
        } catch (MalformedURLException e) {
            IllegalArgumentException e2 = new IllegalArgumentException();
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Returns the first image that any source yields, trying each in order. It looks for embedded
     * preview.png and then preview.jpg, then the thumbnail in a JPEG's metadata, then a document
     * rendered into the chooser preview box. After that it tries a scaled copy of the image, and
     * last the full image when it is small enough.
     */
    public static BufferedImage getPreviewImage(URL url) {
        String suffix = MiscIO.getSuffix(url.toString(), true);

        {
            // For suffixes outside the document file filter, getXMLZipEntryAsImage returns null
            // without opening the URL, so these lookups cost little for plain images.
            BufferedImage bi = getXMLZipEntryAsImage(url, "preview.png");
            if (bi != null) {
                return bi;
            }
            bi = getXMLZipEntryAsImage(url, "preview.jpg");
            if (bi != null) {
                return bi;
            }
        }

        try {
            if ("jpeg".equals(suffix) || "jpg".equals(suffix)) {
                InputStream in = null;
                try {
                    in = url.openStream();
                    // processException is overridden with an empty body so that an error in one
                    // marker is ignored instead of being reported. A null thumbnail falls through
                    // to the later steps.
                    JPEGMetaData metaData = new JPEGMetaData(url.openStream(), true) {

                        @Override
                        protected void processException(Exception e, String marker) {
                        }
                    };
                    BufferedImage jpegThumb = metaData.getThumbnail();
                    if (jpegThumb != null) {
                        return jpegThumb;
                    }
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // A document is rendered at its preferred size scaled to fit
            // JFileChooserImagePreview.width by height. Exceptions from this block and from the
            // JPEG block are printed and do not stop the later steps.
            if (Tech4Learning.getTech4LearningFileFilter().acceptsExtension(suffix)) {

                InputStream in = url.openStream();
                try {

                    VisualDocumentRenderer vdr = new VisualDocumentRenderer(in, null);

                    Dimension realSize = vdr.getPreferredSize();
                    Dimension maxSize = new Dimension(JFileChooserImagePreview.width, JFileChooserImagePreview.height);
                    Dimension scaledSize = com.t4l.image.pixel.Scaling.scaleDimensionsProportionally(realSize,
                            maxSize);

                    Image image = vdr.createImage(scaledSize.width, scaledSize.height);
                    if (image != null) {
                        return createBufferedImage(image);
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            System.err.println("The following error occurred while creating a thumbnail for \"" + url.toString()
                    + "\", but it was not presented to the user.");
            com.t4l.error.ErrorManager.println(e);
        }

        {
            Dimension maxSize = new Dimension(JFileChooserImagePreview.width, JFileChooserImagePreview.height);
            try {
                Dimension originalSize = readImageDimensions(url);
                if (originalSize != null) {
                    Dimension destSize = com.t4l.image.pixel.Scaling.scaleDimensionsProportionally(originalSize,
                            maxSize);

                    // When the original is smaller than the fitted size in both dimensions, it is
                    // loaded at full size instead of being enlarged.
                    if (originalSize.width < destSize.width && originalSize.height < destSize.height) {
                        return createBufferedImage(url);
                    }

                    // Clamped to 1 so that an extreme aspect ratio never gives a zero-width or
                    // zero-height target.
                    if (destSize.width < 1) {
                        destSize.width = 1;
                    }

                    if (destSize.height < 1) {
                        destSize.height = 1;
                    }

                    BufferedImage scaledCopy = com.t4l.image.pixel.Scaling.scale(url, BufferedImage.TYPE_INT_ARGB, destSize);
                    if (scaledCopy != null) {
                        return scaledCopy;
                    }
                }
            } catch (GenericImageSinglePassIterator.NonSinglePassException e) {
                // flow control
            } catch (RuntimeException e) {
                // Any other runtime error is rethrown with the URL in the message and the original
                // as cause. A NonSinglePassException instead lets the code continue to the
                // full-size fallback.
                RuntimeException e2 = new RuntimeException("An error occurred scaling " + url.toString());
                e2.initCause(e);
                throw e2;
            }
        }

        Dimension imageSize = readImageDimensions(url);
        // Sets 793,100 pixels as the largest image loaded whole: 1024x768 (786,432) passes, while
        // 1000x800 (800,000) returns null. Unknown dimensions skip this limit.
        long maxPixels = 793100L;

        if (imageSize != null && (imageSize.width * imageSize.height) > maxPixels) {
            return null;
        }

        // A type with no reader gives null instead of a failed load.
        if (!accepts(url)) {
            return null;
        }

        return createBufferedImage(url);
    }

    /**
     * A malformed URL gives null.
     */
    public static BufferedImage getLargePreviewImageFromT4LFile(File file) {
        try {
            return getLargePreviewImageFromT4LFile(file.toURI().toURL());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Looks only for the large_preview.png entry and returns null when it is absent.
     */
    public static BufferedImage getLargePreviewImageFromT4LFile(URL url) {
        BufferedImage bi = getXMLZipEntryAsImage(url, "large_preview.png");
        if (bi != null) {
            return bi;
        }
        return null;
    }

    /**
     * finds an entry inside the specified .xml file that is zipped up. If found, creates a temp file of it and returns
     * the tempfile
     * 
     * @return File
     */
    public static File getXMLZipEntryAsFile(URL url, String name) {
        // Opens only URLs whose suffix the document file filter accepts. The stream is wrapped by
        // XMLZipInputStream and read as a zip, and entries are scanned in order until one's name
        // equals name exactly. That entry's bytes are copied into a new temp file named after it.
        // Any IOException, including data that is not a valid zip, gives null, and both streams
        // are closed in finally.
        String suffix = MiscIO.getSuffix(url.toString(), true);

        if (!Tech4Learning.getTech4LearningFileFilter().acceptsExtension(suffix)) {
            return null;
        }

        InputStream in = null;
        ZipInputStream zipIn = null;
        try {
            in = url.openStream();
            zipIn = new ZipInputStream(new XMLZipInputStream(in));

            ZipEntry e = zipIn.getNextEntry();
            int ctr = 0;
            while (e != null && !e.getName().equals(name)) {
                e = zipIn.getNextEntry();
                ctr++;
            }

            if (e != null) {
                String type = MiscIO.getSuffix(e.getName());
                File returnValue = com.t4l.io.FileManager.createTempFile(-1, com.t4l.io.FileManager.getTempDirectory(),
                        MiscIO.getFileNameWithoutSuffix(e.getName()), type, true);
                OutputStream fileOut = null;
                try {
                    fileOut = new FileOutputStream(returnValue);
                    byte[] b = new byte[4096];
                    int len;
                    // Reading from the ZipInputStream stops at the end of the current entry, so
                    // only the matched entry is copied.
                    while ((len = zipIn.read(b)) > 0) {
                        fileOut.write(b, 0, len);
                    }
                } finally {
                    if (fileOut != null) {
                        try {
                            fileOut.close();
                        } catch (Throwable t) {
                        }
                    }
                }

                return returnValue;
            }
        } catch (IOException e) {
            // this will include the "not a valid zip file"
        } finally {
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (Throwable t) {
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                }
            }
        }

        return null;
    }

    /**
     * finds an entry inside the specified .xml file that is zipped up. If found, creates an Image of it and returns it
     *
     * 
     * @return BufferedImage
     */
    public static BufferedImage getXMLZipEntryAsImage(URL url, String name) {
        // Same scan as getXMLZipEntryAsFile, but the entry is read into memory and decoded
        // according to its own suffix; the result is null when no toolkit can read it.
        String suffix = MiscIO.getSuffix(url.toString(), true);

        if (!Tech4Learning.getTech4LearningFileFilter().acceptsExtension(suffix)) {
            return null;
        }

        InputStream in = null;
        ZipInputStream zipIn = null;
        try {
            in = url.openStream();
            zipIn = new ZipInputStream(new XMLZipInputStream(in));

            ZipEntry e = zipIn.getNextEntry();
            int ctr = 0;
            while (e != null && !e.getName().equals(name)) {
                e = zipIn.getNextEntry();
                ctr++;
            }

            if (e != null) {
                long size = e.getSize();
                String type = MiscIO.getSuffix(e.getName());
                // getSize is -1 when the zip header does not record the size, so the buffer is
                // presized only for a known positive size.
                ByteArrayOutputStream out = size <= 0 ? new ByteArrayOutputStream() : new ByteArrayOutputStream(
                        (int) size);
                try {
                    byte[] b = new byte[4096];
                    int len;
                    while ((len = zipIn.read(b)) > 0) {
                        out.write(b, 0, len);
                    }
                } finally {
                    out.close();
                }
                return createBufferedImage(out.toByteArray(), type);
            }
        } catch (IOException e) {
            // this will include the "not a valid zip file"
        } finally {
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (Throwable t) {
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                }
            }
        }

        return null;
    }

    /**
     * Shared pool behind the checkout and checkin methods; an image must not be used after it has
     * gone back through checkinImage.
     */
    static ImageFactory imageFactory = new ImageFactory();
    /**
     * The default screen configuration, set by initialize when a display is present; otherwise it
     * stays null.
     */
    static GraphicsConfiguration gc;

    public static BufferedImage checkoutImage(int w, int h) {
        return imageFactory.checkoutImage(w, h);
    }

    /**
     * Passes false as the clear flag; callers that need blank pixels use the four-argument
     * overload with true.
     */
    public static BufferedImage checkoutImage(int w, int h, int type) {
        return imageFactory.checkoutImage(w, h, type, false);
    }

    public static BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear) {
        return imageFactory.checkoutAnyImage(w, h, type, clear);
    }

    /**
     * This doesn't use the checkout-checkin system.
     */
    public static BufferedImage createBufferedImage(int width, int height, int type, boolean alphaPremultiply) {
        BufferedImage bi = new MutableBufferedImage(width, height, type);
        prepImageForTiger(bi, false);
        return bi;
    }

    public static BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
        return imageFactory.checkoutImage(w, h, type, clear);
    }

    /**
     * Does nothing unless checkOS is true, the system is Tiger and image is non-null. In that case
     * it writes pixel (0,0) back with its own value, leaving the pixels unchanged. The image must
     * be at least 1x1.
     */
    public static void prepImageForTiger(BufferedImage image, boolean checkOS) {
        if (checkOS == false) {
            return;
        }

        if (OSTricks.usingTiger == false) {
            return;
        }

        if (image == null) {
            return;
        }

        image.setRGB(0, 0, image.getRGB(0, 0));
    }

    /**
     * Hands the image back to the shared pool; the caller must stop using it afterwards.
     */
    public static void checkinImage(BufferedImage image) {
        imageFactory.checkinImage(image);
    }

    /**
     * In proportional mode both sides are scaled by the smaller ratio. For 400x200 into 100x100
     * the ratios are 0.25 and 0.5, giving 100x50. Sizes are truncated, then clamped to at least 1,
     * so 1000x2 gives 100x0 and then 100x1. If the size is unchanged the same image is returned,
     * and it is not checked in even when checkInOriginalImage is true. Otherwise the result is a
     * pooled ARGB image.
     */
    public static BufferedImage createScaledImage(BufferedImage bi, int width, int height, boolean proportional,
            boolean checkInOriginalImage) {
        int nw = width;
        int nh = height;

        int w = bi.getWidth();
        int h = bi.getHeight();

        if (proportional) {
            double wratio = (nw * 1.0) / (w * 1.0);
            double hratio = (nh * 1.0) / (h * 1.0);
            double ratio = Math.min(wratio, hratio);
            nw = (int) (w * ratio);
            nh = (int) (h * ratio);
        }

        if (nw == w && nh == h) {
            return bi;
        }

        if (nw < 1) {
            nw = 1;
        }

        if (nh < 1) {
            nh = 1;
        }

        BufferedImage dest = checkoutImage(nw, nh, BufferedImage.TYPE_INT_ARGB, true);
        com.t4l.image.pixel.Scaling.scale(bi, dest);
        if (checkInOriginalImage) {
            checkinImage(bi);
        }
        return dest;
    }

    /**
     * Built once at class load. RenderingHints is a mutable map, so changing one of these shared
     * objects affects every user.
     */
    public static RenderingHints qualityHints = getRenderingHints(true);
    public static RenderingHints previewHints = getRenderingHints(false);

    /**
     * True gives quality rendering with antialiasing and bilinear interpolation. False gives speed
     * rendering with antialiasing off and nearest-neighbour interpolation. A new object is built
     * on each call.
     */
    public static RenderingHints getRenderingHints(boolean quality) {
        RenderingHints h = null;
        if (quality) {
            h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
            h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        } else {
            h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
            h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
            h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }
        return h;
    }

    /**
     * like readImageDimensions(URL).
     * 
     * @return Dimension
     */
    public static Dimension readImageDimensions(File file) {
        // A URL conversion failure becomes IllegalArgumentException, with the cause kept.
        try {
            return readImageDimensions(file.toURI().toURL());
        } catch (java.net.MalformedURLException e) {
            IllegalArgumentException e2 = new IllegalArgumentException(e);
            throw e2;
        }
    }

    /**
     * Reads the dimensions of the image at the given URL, or returns null if they could not be read.
     * 
     * @return Dimension
     */
    public static Dimension readImageDimensions(URL url) {
        // Any exception from ImageSize.get is logged and gives null.
        try {
            return ImageSize.get(url);
        } catch (Exception e) {
            ErrorManager.println(e);
        }

        return null;
    }

    /**
     * Copies the rectangle row by row into a pooled image from checkoutImage(w, h), so unlike
     * BufferedImage.getSubimage the result shares no pixels with source. The raw row copy needs
     * both images to use the same int-per-pixel layout, and r must lie within source.
     */
    public static BufferedImage getSubimage(BufferedImage source, Rectangle r) {
        BufferedImage dest = checkoutImage(r.width, r.height);
        int[] row = com.t4l.Closet.getIntArray(r.width);

        for (int y = r.y; y < r.y + r.height; y++) {
            source.getRaster().getDataElements(r.x, y, r.width, 1, row);
            dest.getRaster().setDataElements(0, y - r.y, r.width, 1, row);
        }
        com.t4l.Closet.putIntArray(row);
        return dest;
    }

}
