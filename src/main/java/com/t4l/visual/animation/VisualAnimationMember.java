package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceAwareInputStream;
import com.t4l.io.ResourceAwareOutputStream;
import com.t4l.io.ResourceManager;
import com.t4l.io.SerializableFile;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.jfx.JFXMiddleMan;
import com.t4l.net.AuthenticatingURL;
import com.t4l.qt.QTKitFileConverter;
import com.t4l.qt.QTMiddleMan;
import com.t4l.reflect.Reflection;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * This VisualLeaf component displays either an animated GIF, or hands the
 * animation off to a specific subclass that reads a movie that is supported by
 * the installed version of Quicktime or Direct Show.
 * 
 */
public abstract class VisualAnimationMember extends VisualMember implements Serializable {
    public static final long serialVersionUID = -1624566202273255785L;
    static Class<?>[] toolkitOrder;

    static {
        // On Windows XP, QuickTime is tried before JavaFX; everywhere else JavaFX comes first.
        // DirectShow is always last. Every factory loop walks this array and keeps the first
        // toolkit that both accepts the file and constructs without throwing.
        if (OSTricks.getOS().equals(OSTricks.OperatingSystem.WIN_XP)) {
            toolkitOrder = new Class[] { QTMiddleMan.class, JFXMiddleMan.class, DSMiddleMan.class };
        } else {
            toolkitOrder = new Class[] { JFXMiddleMan.class, QTMiddleMan.class, DSMiddleMan.class };
        }
    }

    // attribute keys

    /**
     * <code>AUTOPLAY_KEY</code> Key string to determine the value boolean state
     * of attribute
     */
    public static final String AUTOPLAY_KEY = "autoplay";

    /**
     * <code>LOOPING_KEY</code> Key string to determine the value boolean state
     * of attribute
     */
    public static final String LOOPING_KEY = "looping";

    /**
     * <code>SHOWCONTROLS_KEY</code> Key string to determine the value boolean
     * state of attribute
     */
    public static final String SHOWCONTROLS_KEY = "showControls";

    /**
     * <code>PREVIEW_IMAGE_KEY</code> Key string of the preview image attribute
     */
    public static final String PREVIEW_IMAGE_KEY = "preview.image";

    /**
     * <code>PREVIEW_KEY</code> Key string of the movie preview attribute
     */
    public static final String PREVIEW_KEY = "movie.preview";

    /**
     * <code>SOURCE_KEY</code> Key string of the source attribute
     */
    public static final String SOURCE_KEY = "source";

    /**
     * <code>EMBED_KEY</code> Key string to determine the value boolean state of
     * attribute
     */
    public static final String EMBED_KEY = "embed";

    /**
     * <code>INITIALIZATION_EXCEPTION_KEY</code> Key string of the transient
     * attribute holding an initialization exception
     */
    public static final String INITIALIZATION_EXCEPTION_KEY = "VisualAnimationMember.initialization.exception";

    /**
     * <code>IMAGE_BOUNDS_KEY</code> Key string of the bounds attribute
     */
    public static final String IMAGE_BOUNDS_KEY = "bounds";

    static final BufferedImage playButton = Tech4Learning.getImage("visual/controls/resources/play.png");

    static final BufferedImage stopButton = Tech4Learning.getImage("visual/controls/resources/stop.png");

    static final BufferedImage pauseButton = Tech4Learning.getImage("visual/controls/resources/pause.png");

    static final BufferedImage rewindButton = Tech4Learning.getImage("visual/controls/resources/rewind.png");

    static final BufferedImage forwardButton = Tech4Learning.getImage("visual/controls/resources/forward.png");

    static final BufferedImage scrubberLeftCap = Tech4Learning.getImage("visual/controls/resources/scrubber_leftcap.png");

    static final BufferedImage scrubberRightCap = Tech4Learning.getImage("visual/controls/resources/scrubber_rightcap.png");

    static final BufferedImage scrubber = Tech4Learning.getImage("visual/controls/resources/scrubber_middle.png");

    static final BufferedImage thumb = Tech4Learning.getImage("visual/controls/resources/thumb.png");

    // button constants
    /**
     * <code>PLAY_BUTTON</code> the integer constant for the play button.
     */
    public static final int PLAY_BUTTON = 0;

    /**
     * <code>REW_BUTTON</code> the integer constant for the rewind button.
     */
    public static final int REW_BUTTON = 1;

    /**
     * <code>FFW_BUTTON</code> the integer constant for the fast-forward button.
     */
    public static final int FFW_BUTTON = 2;

    /**
     * <code>SCRUBBER_BUTTON</code> the integer constant for the scrubber.
     */
    public static final int SCRUBBER_BUTTON = 3;

    /**
     * <code>THUMB_BUTTON</code> the integer constant for the scrubber thumb.
     */
    public static final int THUMB_BUTTON = 4;

    /**
     * This FileFilter will accept all GIF files.
     */
    public static SuffixFileFilter GIF_FILE_FILTER = new SuffixFileFilter("gif");

    /**
     * This FileFilter will accept all supported Quicktime files that are
     * supported by the current Quicktime file reader.
     */
    public static SuffixFileFilter CURRENT_QT_FILE_FILTER;

    /**
     * This FileFilter will accept all supported Direct Show files that are
     * supported by the current Direct Show file reader.
     */
    public static SuffixFileFilter CURRENT_DS_FILE_FILTER;

    /**
     * This FileFilter will accept all supported Java FX files that are
     * supported by the current Java FX file reader.
     */
    public static SuffixFileFilter CURRENT_JFX_FILE_FILTER;

    /**
     * This FileFilter will accept all files that are supported by the current
     * file readers.
     */
    public static CombinedFilenameFilter CURRENT_FILE_FILTER;

    /**
     * This FileFilter will accept all supported Quicktime files that abstractly
     * could be supported.
     * <p>
     * 
     * @see #CURRENT_QT_FILE_FILTER
     */
    public static SuffixFileFilter ABSTRACT_QT_FILE_FILTER;

    /**
     * This FileFilter will accept all supported Direct Show files that
     * abstractly could be supported.
     * <p>
     * 
     * @see #CURRENT_DS_FILE_FILTER
     */
    public static SuffixFileFilter ABSTRACT_DS_FILE_FILTER;

    /**
     * This FileFilter will accept all supported Java FX files that
     * abstractly could be supported.
     * <p>
     * 
     * @see #CURRENT_JFX_FILE_FILTER
     */
    public static SuffixFileFilter ABSTRACT_JFX_FILE_FILTER;

    /**
     * This FileFilter will accept all files that are abstractly supported.
     * <p>
     * 
     * @see #CURRENT_FILE_FILTER
     */
    public static CombinedFilenameFilter ABSTRACT_FILE_FILTER;

    static {
        // Each toolkit's extensions are fetched by reflection, so a toolkit class that is absent
        // or fails to load only leaves its filter empty and does not break this class. The arrays
        // start empty so that failure yields a filter that accepts nothing rather than null.
        String[] supportedQTTypesCurrent = new String[0];
        String[] supportedQTTypesAbstract = new String[0];
        try {
            // Passing TRUE asks for the types readable with what is installed now; passing FALSE
            // asks for the types the toolkit could read in principle. These two lists feed the
            // CURRENT_ and ABSTRACT_ filters.
            supportedQTTypesCurrent = (String[]) Reflection.invokeStaticMethod("com.t4l.visual.animation.VisualQTAnimationMember",
                    "getSupportedFileTypes", new Object[] { Boolean.TRUE });
            supportedQTTypesAbstract = (String[]) Reflection.invokeStaticMethod("com.t4l.visual.animation.VisualQTAnimationMember",
                    "getSupportedFileTypes", new Object[] { Boolean.FALSE });
        } catch (Throwable e) {
            ErrorManager.println(e);
        }
        CURRENT_QT_FILE_FILTER = new SuffixFileFilter(supportedQTTypesCurrent);
        ABSTRACT_QT_FILE_FILTER = new SuffixFileFilter(supportedQTTypesAbstract);
        String[] supportedDSTypesCurrent = new String[0];
        String[] supportedDSTypesAbstract = new String[0];
        try {
            supportedDSTypesCurrent = (String[]) Reflection.invokeStaticMethod("com.t4l.visual.animation.VisualDSAnimationMember",
                    "getSupportedFileTypes", new Object[] { Boolean.TRUE });
            supportedDSTypesAbstract = (String[]) Reflection.invokeStaticMethod("com.t4l.visual.animation.VisualDSAnimationMember",
                    "getSupportedFileTypes", new Object[] { Boolean.FALSE });
        } catch (Throwable e) {
            ErrorManager.println(e);
        }
        CURRENT_DS_FILE_FILTER = new SuffixFileFilter(supportedDSTypesCurrent);
        ABSTRACT_DS_FILE_FILTER = new SuffixFileFilter(supportedDSTypesAbstract);
        String[] supportedJFXTypesCurrent = new String[0];
        String[] supportedJFXTypesAbstract = new String[0];
        // JavaFX types are only queried when JavaFX works. Otherwise both JavaFX filters stay
        // empty, and no JavaFX member is ever chosen by extension.
        if (JFXMiddleMan.isJavaFXWorking()) {
            try {
                supportedJFXTypesCurrent = (String[]) Reflection.invokeStaticMethod("com.t4l.visual.animation.VisualJFXAnimationMember",
                        "getSupportedFileTypes", new Object[] { Boolean.TRUE });
                supportedJFXTypesAbstract = (String[]) Reflection.invokeStaticMethod("com.t4l.visual.animation.VisualJFXAnimationMember",
                        "getSupportedFileTypes", new Object[] { Boolean.FALSE });
            } catch (Throwable e) {
                ErrorManager.println(e);
            }
        }

        CURRENT_JFX_FILE_FILTER = new SuffixFileFilter(supportedJFXTypesCurrent);
        ABSTRACT_JFX_FILE_FILTER = new SuffixFileFilter(supportedJFXTypesAbstract);

        // On a Mac with working JavaFX, formats that QTKitFileConverter handles are added to the
        // JavaFX filters. The file-based createMember passes JavaFX candidates through
        // createCompatibleFile before construction.
        if (JFXMiddleMan.isJavaFXWorking() && OSTricks.usingMac) {
            CURRENT_JFX_FILE_FILTER.addSuffixes(QTKitFileConverter.getSupportedFiles());
            ABSTRACT_JFX_FILE_FILTER.addSuffixes(QTKitFileConverter.getSupportedFiles());
        }

        // Safe assignment
        CombinedFilenameFilter t = new CombinedFilenameFilter("Animation Files", GIF_FILE_FILTER);
        t.addFilter(CURRENT_QT_FILE_FILTER);
        t.addFilter(CURRENT_DS_FILE_FILTER);
        t.addFilter(CURRENT_JFX_FILE_FILTER);
        // The suffix string is assembled here but never read afterwards.
        StringBuffer sb = new StringBuffer();
        for (String suffix : SuffixFileFilter.getSuffixes(t)) {
            sb.append(suffix + " ");
        }
        CURRENT_FILE_FILTER = t;

        // Safe Assignment
        t = new CombinedFilenameFilter("Animation Files", GIF_FILE_FILTER);
        t.addFilter(ABSTRACT_QT_FILE_FILTER);
        t.addFilter(ABSTRACT_DS_FILE_FILTER);
        t.addFilter(ABSTRACT_JFX_FILE_FILTER);
        sb = new StringBuffer();
        for (String suffix : SuffixFileFilter.getSuffixes(t)) {
            sb.append(suffix + " ");
        }
        ABSTRACT_FILE_FILTER = t;
    }

    /**
     * This method checks the extension of the file and decides if it's a GIF.
     * <p>
     * If it's not a GIF, the installed QT or DS will attempt to load the file.
     * If that fails, false is returned.
     * 
     * @param file
     *            The file to test
     * @return A boolean representing if the file is readable.
     */
    public static boolean supportsFile(File file) {
        // Directories and unreadable files are rejected first, before any extension check or GIF
        // parsing is attempted.
        if (file.isDirectory() || !file.canRead()) {
            return false;
        }
        // When ANIMATION_ENABLED is false, this method reports every file as unsupported.
        if (!ANIMATION_ENABLED) {
            return false;
        }
        // A ".gif" file only counts as an animation if it actually has several frames. A still GIF
        // returns false here even though the combined filter would accept its extension.
        if (file.toString().toLowerCase().endsWith(".gif")) {
            return Gif.isAnimatedGif(file);
        }
        return CURRENT_FILE_FILTER.accept(file);
    }

    /**
     * Returns the audio files of this member; none by default.
     */
    public File[] getAudioFiles() {
        return new File[0];
    }

    /**
     * Returns true if the system supports reading the type automatically
     * without special parameters.
     */
    public static boolean supportsReadingFileType(String type) {
        // A null or empty type is rejected up front, so the filter lookups below never see it.
        if (type == null || type.length() == 0) {
            return false;
        }
        boolean supports = false;
        // Each check only runs while nothing has matched yet, except the QTKitFileConverter check,
        // which can always turn the result true. JavaFX filters are not consulted here.
        if (QTMiddleMan.isQTJavaWorking()) {
            supports = CURRENT_QT_FILE_FILTER.acceptsExtension(type);
        }
        if (QTKitFileConverter.isSupported(type)) {
            supports = true;
        }
        if (!supports && DSMiddleMan.isDSJavaWorking()) {
            supports = CURRENT_DS_FILE_FILTER.acceptsExtension(type);
        }
        if (!supports) {
            if (type.equalsIgnoreCase("gif")) {
                supports = true;
            }
        }
        return supports;
    }

    /**
     * This method takes the file specified and attempts the creation of a
     * VisualAnimationMember that wraps the media file. This will return a
     * VisualGIFAnimationMember, VisualJFXAnimationMember,
     * VisualQTAnimationMember or a VisualDSAnimationMember. An exception is
     * thrown if there is some problem doing so.
     * <p>
     * 
     * @param file
     *            The file to create the member with.
     * @param r
     *            The frame that needs repainting if necessary.
     * @param cancellable
     *            The object to wait to cancel on.
     * @return The created VisualMember object.
     * @throws Exception
     *             Usually I/O errors during the I/O operation.
     */
    public static VisualMember createMember(File file, Repaintable r, Cancellable cancellable, boolean createBrokenMemberIfNecessary)
            throws Exception {
        // The cancellable is only used for progress notes when it is a TaskDescription. Other
        // Cancellable types run without notes.
        TaskDescription td = null;
        if (cancellable instanceof TaskDescription) {
            td = (TaskDescription) cancellable;
        }
        if (td != null) {
            td.setNote(Strings.Get("importingFilesMessage2", file.getName()));
            td.setIndeterminate(true);
        }
        VisualMember ret = null;
        try {
            // GIFs bypass the toolkit loop entirely. An animated GIF becomes a
            // VisualGIFAnimationMember, and a still GIF is handed to the general VisualMember
            // factory as an ordinary image.
            if (file.toString().toLowerCase().endsWith(".gif")) {
                if (Gif.isAnimatedGif(file)) {
                    ret = new VisualGIFAnimationMember(r, file, cancellable);
                    if (td != null) {
                        td.finish();
                    }
                    return ret;
                } else {
                    // This cast throws ClassCastException if the cancellable is a Cancellable that
                    // is not a TaskDescription. The outer catch below then logs it, and the method
                    // falls through to the broken-member or unsupported-file path.
                    VisualMember[] m = VisualMember.createVisualMember(file, (TaskDescription) cancellable);
                    if (td != null) {
                        td.finish();
                    }
                    if (m != null && m.length > 0) {
                        return m[0];
                    }
                    return m[0];
                }
            }
            // The loop stops at the first toolkit that yields a member. A toolkit whose
            // constructor throws is logged and skipped, so the next toolkit in toolkitOrder gets a
            // chance at the same file.
            for (int i = 0; i < toolkitOrder.length && ret == null; i++) {
                if (toolkitOrder[i].equals(JFXMiddleMan.class) && CURRENT_JFX_FILE_FILTER.accept(file)) {
                    // JavaFX may need a converted copy of the file. A null result means no usable
                    // copy exists, and this toolkit is skipped.
                    File fileToWorkWith = VisualJFXAnimationMember.createCompatibleFile(file, file.getName(), td);
                    if (fileToWorkWith != null) {
                        try {
                            ret = new VisualJFXAnimationMember(r, fileToWorkWith, cancellable);
                        } catch (Throwable t) {
                            ErrorManager.println(t);
                        }
                    }
                } else if (toolkitOrder[i].equals(QTMiddleMan.class) && CURRENT_QT_FILE_FILTER.accept(file)) {
                    try {
                        ret = new VisualQTAnimationMember(r, file, cancellable);
                    } catch (Throwable t) {
                        ErrorManager.println(t);
                    }
                } else if (toolkitOrder[i].equals(DSMiddleMan.class) && CURRENT_DS_FILE_FILTER.accept(file)) {
                    try {
                        ret = new VisualDSAnimationMember(r, file, cancellable);
                    } catch (Throwable t) {
                        ErrorManager.println(t);
                    }
                }
            }
        } catch (Throwable t) {
            if (td != null) {
                td.finish();
            }
            t.printStackTrace();
        }
        if (ret == null) {
            // The broken member gets fresh, empty attributes, so it records no source for this
            // file.
            if (createBrokenMemberIfNecessary) {
                DocumentAttributes docAttr = new DocumentAttributes();
                return new VisualBrokenAnimationMember(docAttr, null);
            }
            System.err.println("file: " + file.getAbsolutePath());
            System.err.println("canRead(): " + file.canRead());
            // When the task was cancelled, the failure is reported as UserCancelledException
            // rather than as an unsupported file, letting callers tell the two apart.
            if (td != null && td.isCancelled()) {
                throw new UserCancelledException();
            }
            throw new UnsupportedFileException("Unable to read file: " + file.getName());
        }
        System.out.println("Created " + ret.getClass().getName() + " for " + file.getAbsolutePath());
        if (td != null) {
            td.finish();
        }
        return ret;
    }

    /**
     * This method attempts to download the file and then load the VisualMember
     * from that downloaded file.
     * 
     * @param url
     *            The file to create the member with.
     * @param r
     *            The frame that needs repainting if necessary.
     * @param cancellable
     *            The object to wait to cancel on.
     * @param createBrokenMemberIfNecessary
     *            If the file cannot be read as a movie and this parameter is
     *            true, a VisualBrokenAnimationMember will be returned.
     * @return The created VisualMember object.
     * @throws Exception
     *             Usually IOException or UserCancelledException during the I/O
     *             operation.
     */
    public static VisualMember createMember(AuthenticatingURL url, Repaintable r, Cancellable cancellable,
            boolean createBrokenMemberIfNecessary) throws Exception {
        String type = MiscIO.getFileType(url, true);
        String s = url.toString();
        String fileName = s.substring(s.lastIndexOf("/") + 1);
        fileName = MiscIO.getFileNameWithoutSuffix(fileName);
        File file = FileManager.createTempFile(-1, null, fileName, type, true);
        // The cancellable is cast to TaskDescription here without a check, so callers must pass a
        // TaskDescription or null.
        MiscIO.downloadURL(url, file, (TaskDescription) cancellable);
        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
        VisualMember m = createMember(file, r, cancellable, createBrokenMemberIfNecessary);
        // A downloaded movie exists only as a temp copy, so it is marked embedded. That makes the
        // output methods store the file data instead of a file name.
        if (m instanceof VisualAnimationMember) {
            VisualAnimationMember vam = (VisualAnimationMember) m;
            vam.setName(fileName);
            vam.setSourceFileEmbedded(true);
        }
        return m;
    }

    /**
     * This method reads a VisualAnimationMember from the XML data, returning
     * the member with the stream location after the ending marker of the tag.
     * 
     * @param docReader
     *            The document reader that contains this member.
     * @param context
     *            A collection of objects managed by the DocumentTree.
     * @param td
     *            The object to reset on, cancel on and use for loading.
     * @return The created member with the stream location after the end tag.
     */
    public static VisualMember read(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription td) {
        // The id is read before the attributes are loaded, because loading the keys advances the
        // reader past the start tag's event.
        XMLEvent event = docReader.currentEvent();
        String id = XMLUtils.getAttribute(event, "id", null);

        DocumentAttributes attr = new DocumentAttributes();
        attr.loadKeys(docReader, context);
        VisualAnimationMember returnValue = null;
        try {
            String animationResource = null;

            // Animations can be located in a file (which might be missing or
            // embedded), at a URL (which might be missing), or nowhere (a
            // broken link). The legacy properties read here are converted
            // into a Source value and then cleared.

            // Figure out the animation resource
            if (attr.getValue(SOURCE_KEY) instanceof SourceFile) {
                // animationResource is only used to choose a toolkit by suffix. It starts from any
                // SOURCE_KEY already present and is overwritten by whichever legacy property is
                // found below.
                animationResource = ((SourceFile) attr.getValue(SOURCE_KEY)).getFile().getPath();
            } else if (attr.getValue(SOURCE_KEY) instanceof SourceURL) {
                animationResource = ((SourceURL) attr.getValue(SOURCE_KEY)).url.toString();
            }

            // Read in the animation from file
            if (attr.containsKey("original_filename", true)) {
                // Save animation name
                animationResource = (String) attr.getValue("original_filename");

                // Container file for pre-embedded animations
                File anim = new File(animationResource);

                // Resolve the container relative to the XML reader
                File moved = docReader.resolveFile(anim);

                // Clear animation value
                attr.setValue("original_filename", null);

                // Update the source if there is none or the resolved file
                // exists
                if (attr.getValue(SOURCE_KEY) == null || moved.exists()) {
                    attr.setValue(SOURCE_KEY, new SourceFile(moved));
                }
            }

            // Read in the animation from URL
            else if (attr.containsKey("original_url", true)) {
                // Save animation name
                animationResource = (String) attr.getValue("original_url");

                // A malformed legacy URL aborts reading with a RuntimeException. The finally block
                // still creates the broken member and applies the id, but that exception
                // propagates past it.
                try {
                    // Container URL for URL sources
                    URL url = new URL(animationResource);

                    // Clear animation value
                    attr.setValue("original_url", null);

                    // Conditionally update source value (never replace source
                    // values)
                    if (attr.getValue(SOURCE_KEY) == null) {
                        attr.setValue(SOURCE_KEY, new SourceURL(url));
                    }
                } catch (MalformedURLException e) {
                    RuntimeException e2 = new RuntimeException();
                    e2.initCause(e);
                    throw e2;
                }
            }
            // Read in the animation from the "animation" property
            else {
                URL url = (URL) attr.getValue("animation");
                attr.setValue("animation", null);

                // Save animation name
                animationResource = (url == null ? null : url.toString());
                String path = (url == null ? null : url.toString());

                // Container file/URL for sources
                Source source;
                // Only "file:/" URLs become file sources; any other URL becomes a URL source, and
                // a missing value leaves no source.
                if (path != null && path.startsWith("file:/")) {
                    // Try the file the URL points to
                    File file = MiscFile.getFile(url);
                    path = file.getAbsolutePath();

                    // If it is missing, try the path from the file system root
                    if (!file.exists()) {
                        // When the URL's file is absent, the same path is retried with a leading
                        // separator. For example, "a/b.mov" becomes "/a/b.mov".
                        File f2 = new File(File.separator + path);
                        if (f2.exists()) {
                            file = f2;
                        }
                    }

                    source = new SourceFile(file);
                } else if (path != null) {
                    source = new SourceURL(url);
                } else {
                    source = null;
                }
                // Update the source if there is none or the new file exists
                if (attr.getValue(SOURCE_KEY) == null || source instanceof SourceFile
                        && ((SourceFile) source).getFile().exists()) {
                    attr.setValue(SOURCE_KEY, source);
                }
            }

            // Try to determine the type of the animation
            if (animationResource != null) {
                String resource = animationResource.toLowerCase();
                String fileType = MiscIO.getSuffix(resource, true);

                // GIF is decided by suffix alone here. The multi-frame check that createMember
                // does is not repeated when reading a document.
                if (fileType.equalsIgnoreCase("gif")) {
                    returnValue = new VisualGIFAnimationMember(attr, td);
                }
                for (int i = 0; i < toolkitOrder.length && returnValue == null; i++) {
                    try {
                        if (toolkitOrder[i].equals(JFXMiddleMan.class) && CURRENT_JFX_FILE_FILTER.acceptsExtension(fileType)) {
                            returnValue = new VisualJFXAnimationMember(attr, td);
                        } else if (toolkitOrder[i].equals(QTMiddleMan.class) && CURRENT_QT_FILE_FILTER.acceptsExtension(fileType)) {
                            returnValue = new VisualQTAnimationMember(attr, td);
                        } else if (toolkitOrder[i].equals(DSMiddleMan.class) && CURRENT_DS_FILE_FILTER.acceptsExtension(fileType)) {
                            returnValue = new VisualDSAnimationMember(attr, td);
                        }
                    } catch (VisualJFXAnimationMember.IncompatibleMovieException e) {
                        System.err.println("VisualAnimationMember: JFX could not read " + animationResource);
                    } catch (Throwable t) {
                        ErrorManager.println(t);
                    }
                }
            }
            // Every path ends with a member: when no toolkit matched or all failed, a broken
            // member keeps the attributes so they survive a later save.
            if (returnValue == null) {
                returnValue = new VisualBrokenAnimationMember(attr, td);
            }
        } finally {
            if (returnValue == null) {
                returnValue = new VisualBrokenAnimationMember(attr, td);
            }
            if (id != null) {
                // Long.parseLong throws if the id attribute is not numeric.
                returnValue.requestID(Long.parseLong(id));
            }
        }
        // Child content is loaded only after the member type has been chosen, because the concrete
        // subclass decides how it loads.
        returnValue.loadNoChildren(docReader, context, null);
        return returnValue;
    }

    /**
     * This method reads a VisualAnimationMember from the XML data.
     * 
     * @param tag
     *            The XMLTag that contains the representation of the member.
     * @param resourceTable
     *            The table used to read the data.
     * @param td
     *            The object to duplicate checked.
     * @return The created member.
     */
    public static VisualMember read(XMLTag tag, Map<String, URL> resourceTable, TaskDescription td) {
        try {
            // In this older XML form, "original_filename" takes precedence over "resource" for
            // choosing the type.
            XMLTag t = tag.getTag("original_filename");
            if (t == null) {
                t = tag.getTag("resource");
            }
            if (t != null) {
                String resource = t.getValue().toLowerCase();
                try {
                    // A GIF that fails to construct is logged and then offered to the toolkits by
                    // its suffix, like any other movie.
                    if (resource.endsWith(".gif")) {
                        return new VisualGIFAnimationMember(tag, resourceTable, td);
                    }
                } catch (Exception e) {
                    ErrorManager.println(e);
                }

                String fileType = MiscIO.getSuffix(resource, true);
                for (int i = 0; i < toolkitOrder.length; i++) {
                    try {
                        if (toolkitOrder[i].equals(JFXMiddleMan.class) && CURRENT_JFX_FILE_FILTER.acceptsExtension(fileType)) {
                            return new VisualJFXAnimationMember(tag, resourceTable, td);
                        } else if (toolkitOrder[i].equals(QTMiddleMan.class) && CURRENT_QT_FILE_FILTER.acceptsExtension(fileType)) {
                            return new VisualQTAnimationMember(tag, resourceTable, td);
                        } else if (toolkitOrder[i].equals(DSMiddleMan.class) && CURRENT_DS_FILE_FILTER.acceptsExtension(fileType)) {
                            return new VisualDSAnimationMember(tag, resourceTable, td);
                        }
                    } catch (Exception e) {
                        ErrorManager.println(e);
                    }
                }
            }
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        // This is reached when no tag names a resource, or when every candidate failed to
        // construct.
        return new VisualBrokenAnimationMember(tag, resourceTable, td);
    }

    /**
     * This method creates the VisualAnimationMember with the given Attributes.
     * 
     * @param attr
     *            The attributes for this member.
     */
    protected VisualAnimationMember(DocumentAttributes attr) {
        attributes = attr;
    }

    protected VisualAnimationMember() {
    }

    /**
     * The runtime state fields are transient and are not written by serialization.
     */
    transient boolean running = false;

    transient boolean paused = false;

    transient Repaintable frame;

    /** A skeletal implementation of a Source of animated media. */
    public abstract static class Source implements Serializable {
        private static final long serialVersionUID = 1L;
        protected final String type;

        /**
         * type is fixed per subclass: "file" or "url".
         */
        protected Source(String type) {
            this.type = type;
        }

        /**
         * Returns a String describing the known types of sources for an
         * animation.
         */
        public final String getType() {
            return type;
        }
    }

    /** A file source for an animation. */
    public static class SourceFile extends Source implements Serializable {
        private static final long serialVersionUID = 3L;
        static final String TYPE = "file";
        /**
         * file is transient because writeObject stores it explicitly, either as a resource name or
         * as the inline file data.
         */
        private transient File file;

        public SourceFile(File file) {
            super(TYPE);
            // A SourceFile always holds a file; the equality and hash methods depend on that.
            if (file == null) {
                throw new NullPointerException();
            }
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SourceFile)) {
                return false;
            }
            SourceFile sf = (SourceFile) obj;
            return file.equals(sf.file);
        }

        @Override
        public String toString() {
            return "SourceFile[ \"" + file.getAbsolutePath() + "\" ]";
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // The leading string tag tells readObject which form follows. "resource" writes only a
            // name into the stream's resource manager; "data" writes the file content inline.
            if (out instanceof ResourceAwareOutputStream) {
                out.writeObject("resource");

                ResourceAwareOutputStream r = (ResourceAwareOutputStream) out;
                ResourceManager resourceManager = r.getResourceManager();
                String name = resourceManager.addUniqueResource(file.getName(), new FileResourceWriter(file));
                out.writeObject(name);
            } else {
                out.writeObject("data");

                SerializableFile sf = new SerializableFile(file, false);
                out.writeObject(sf);
            }
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            String type = (String) in.readObject();
            if ("data".equals(type)) {
                SerializableFile sf = (SerializableFile) in.readObject();
                file = sf.getFile();
            } else if ("resource".equals(type)) {
                String name = (String) in.readObject();
                // The "resource" form requires the stream to be a ResourceAwareInputStream, or
                // this cast fails.
                ResourceAwareInputStream r = (ResourceAwareInputStream) in;
                File tempFile = r.getResources().get(name);

                // Move the resource to a new temporary file using the
                // original name
                File newFile = FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(name), MiscIO.getSuffix(name), true);
                // The newly created temp file is deleted so that renameTo can move the extracted
                // resource to that path. This gives it the original base name and suffix. The
                // result of renameTo is not checked.
                newFile.delete();
                tempFile.renameTo(newFile);

                file = newFile;
                System.out.println("## readObject() read \"" + name + "\" as \"" + file.getAbsolutePath() + "\" (" + file.length() + ")");
            } else {
                throw new RuntimeException("unexpected serialization type \"" + type + "\"");
            }
        }
    }

    /** A URL source for an animation. */
    public static class SourceURL extends Source {
        private static final long serialVersionUID = 1L;
        static final String TYPE = "url";
        public final URL url;

        /**
         * A SourceURL always holds a URL; the equality and hash methods depend on that.
         */
        public SourceURL(URL url) {
            super(TYPE);
            if (url == null) {
                throw new NullPointerException();
            }
            this.url = url;
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SourceURL)) {
                return false;
            }
            SourceURL su = (SourceURL) obj;
            return url.equals(su.url);
        }

        @Override
        public String toString() {
            return "SourceURL[ \"" + url.toString() + "\" ]";
        }
    }

    /**
     * Returns the source for this member, or null if there is none.
     * 
     * @see #setSource
     */
    public Source getSource() {
        return (Source) getValue(SOURCE_KEY);
    }

    /**
     * Sets the source for this VisualAnimationMember.
     * <p>
     * An IllegalArgumentException will be thrown if setSource is passed in an
     * unsupported source type. Use #getSupportedSourceTypes to retrieve a list
     * of supported types.
     * 
     * @param source
     *            the source to try to set
     * @return whether or not the set was successful
     * @exception IllegalArgumentException
     *                if being passed an illegal source
     * @see #getSupportedSourceTypes
     */
    public boolean setSource(Source source) {
        // The first supported type that matches is enough. A null source never passes isInstance,
        // so setSource(null) always throws.
        Class<?>[] supportedTypes = getSupportedSourceTypes();
        boolean isSupported = false;
        int i = 0;
        while (i < supportedTypes.length && !isSupported) {
            if (supportedTypes[i].isInstance(source)) {
                isSupported = true;
            }
            i++;
        }

        if (!isSupported) {
            StringBuffer sb = new StringBuffer();
            sb.append(getClass().getName() + ".setSource(..) only supports [ ");
            for (i = 0; i < supportedTypes.length; i++) {
                String name = supportedTypes[i].getName();
                // Only the simple class name goes into the message. For example,
                // "a.b.VisualAnimationMember$SourceFile" is shown as
                // "VisualAnimationMember$SourceFile".
                name = name.substring(name.lastIndexOf('.') + 1);
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(name);
            }
            sb.append("]. " + "Illegal attempt to use " + source);
            throw new IllegalArgumentException(sb.toString());
        }

        return setValue(SOURCE_KEY, source);
    }

    /**
     * Returns the modes of stream and file playback allowable by the
     * VisualAnimationMember objects.
     * <p>
     * Use getSupportedSourceTypes()[0] for the default source type.
     * 
     * @see #setSource
     */
    protected Class<?>[] getSupportedSourceTypes() {
        // By default only file sources are accepted. Subclasses may widen this list.
        return new Class[] { SourceFile.class };
    }

    @Override
    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
        String resourceName = null;

        // Figure out the source resource
        Source source = getSource();
        if (source instanceof SourceFile) {
            File file = ((SourceFile) source).file;
            // Embedded files and temp files are written as document resources, while other files
            // are referenced by name only. In this base class isSourceFileEmbedded always returns
            // true, so file sources are embedded unless a subclass overrides it.
            if (isSourceFileEmbedded() || FileManager.isTempFile(file)) {
                // Set up the resource
                String objName = MiscIO.getFileNameWithoutSuffix(file);
                objName = MiscIO.normalize(objName, true);
                objName = MiscIO.replaceText(objName, ".", "", true);
                objName = objName + "." + MiscIO.getSuffix(file);

                // Add the unique resource
                resourceName = rm.addUniqueResource(objName, new FileResourceWriter(file));

                writer.writeStartElement("property");
                writer.writeAttribute("key", "animation");
                writer.writeAttribute("type", "resource");
                writer.writeCharacters(resourceName);
                writer.writeEndElement();
            } else {
                writer.writeStartElement("property");
                writer.writeAttribute("key", "original_filename");
                writer.writeAttribute("type", "string");
                writer.writeCharacters(file.getName());
                writer.writeEndElement();
            }
        } else if (source instanceof SourceURL) {
            URL url = ((SourceURL) source).url;

            writer.writeStartElement("property");
            writer.writeAttribute("key", "original_url");
            writer.writeAttribute("type", "string");
            writer.writeCharacters(url.toString());
            writer.writeEndElement();
        } else if (source == null) {
            // Do nothing
        } else {
            throw new RuntimeException("unexpected source: " + source);
        }

        // getPreviewImage is evaluated twice here, but it caches its result after the first call.
        if (getPreviewImage() != null) {
            final BufferedImage bi = getPreviewImage();
            String name = rm.addUniqueResource("preview.png", new EncodedResourceWriter() {
                public void encodeResource(OutputStream out) throws IOException {
                    ImageUtilities.writePNG(bi, out);
                }

                public boolean isComparable() {
                    return true;
                }
            }, 3);

            writer.writeStartElement("property");
            writer.writeAttribute("key", PREVIEW_KEY);
            writer.writeAttribute("type", "resource");
            writer.writeCharacters(name);
            writer.writeEndElement();
        }

        // These source files are not needed for output if a file or URL is
        // specified.
        setValue("animation", null);
        setValue("original_filename", null);
        setValue("original_url", null);

        // We don't want to store the QuickTime movie preview attribute
        Object previewFile = getValue(PREVIEW_KEY);
        setValue(PREVIEW_KEY, null);

        super.outputXML(writer, rm);

        // Restore the QuickTime movie preview attribute
        setValue(PREVIEW_KEY, previewFile);
    }

    @Override
    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
        String resourceName = null;

        // Figure out the source resource
        Source source = getSource();
        if (source instanceof SourceFile) {
            File file = ((SourceFile) source).file;
            // Unlike the stream writer, this writer falls back to a filename reference when the
            // file no longer exists. Otherwise it would try to embed a missing file.
            if (!isSourceFileEmbedded() && !FileManager.isTempFile(file) || !file.exists()) {
                out.println(offset + "<original_filename>" + file.getName() + "</original_filename>");
            } else {
                // Set up the resource
                String objName = MiscIO.getFileNameWithoutSuffix(file);
                objName = MiscIO.normalize(objName, true);
                objName = MiscIO.replaceText(objName, ".", "", true);
                objName = objName + "." + MiscIO.getSuffix(file);

                // Add the unique resource
                resourceName = rm.addUniqueResource(objName, new FileResourceWriter(file));
                out.println(offset + "<key>animation</key>\n" + offset + "<resource>" + resourceName + "</resource>");
            }
        } else if (source instanceof SourceURL) {
            URL url = ((SourceURL) source).url;
            out.println(offset + "<original_url>" + url.toString() + "</original_url>");
        } else if (source == null) {
            // Do nothing
        } else {
            throw new RuntimeException("unexpected source: " + source);
        }

        if (getPreviewImage() != null) {
            final BufferedImage bi = getPreviewImage();
            String name = rm.addUniqueResource("preview.png", new EncodedResourceWriter() {
                public void encodeResource(OutputStream out) throws IOException {
                    ImageUtilities.writePNG(bi, out);
                }

                public boolean isComparable() {
                    return true;
                }
            }, 3);
            out.println(offset + "<key>" + PREVIEW_KEY + "</key>\n" + offset + "<resource>" + name + "</resource>");
        }

        // These source files are not needed for output if a file or URL is
        // specified.
        setValue("animation", null);

        // We don't want to store the QuickTime movie preview attribute
        Object previewFile = getValue(PREVIEW_KEY);
        setValue(PREVIEW_KEY, null);

        super.outputXML(out, offset, rm);

        // Restore the QuickTime movie preview attribute
        setValue(PREVIEW_KEY, previewFile);
    }

    @Override
    public String getXMLObjectType() {
        return "animation";
    }

    @Override
    public void setRepaintable(Repaintable r) {
        this.frame = r;
    }

    @Override
    public Repaintable getRepaintable() {
        return this.frame;
    }

    @Override
    protected void loadNoChildren(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription td) {
        super.loadNoChildren(docReader, context, td);
    }

    /**
     * The animation will start on the thread in which this is called.
     */
    public abstract void start();

    /**
     * The animation is stopped and the time is set to the start.
     */
    public abstract void stop();

    /**
     * The animation is stopped and the time remains at the current point.
     */
    public abstract void pause();

    /**
     * The animation's current time is set to the parameter.
     * 
     * @param ms
     *            The new time in milliseconds.
     */
    public abstract void setTime(int ms);

    /**
     * The animation's current time is set to the parameter multiplied by the
     * duration.
     * 
     * @param f
     *            The amount of percentage complete.
     */
    public void setTime(float f) {
        // The fraction is clamped to [0,1]. For example, with a duration of 8000 ms, 0.25 gives
        // 2000 and 1.5 gives 8000.
        if (f > 1) {
            f = 1f;
        }
        if (f < 0) {
            f = 0f;
        }
        int time = (int) (getDuration() * f);
        setTime(time);
    }

    /**
     * @return the length of the animation in milliseconds.
     */
    public abstract double getDuration();

    /**
     * @param v
     *            The percentage of time to skip, -100 through 100 for example.
     */
    public void incrementTime(float v) {
        int time = getCurrentTime();
        // v is a percentage of the duration. For example, with 10000 ms, v = -10 moves back 1000
        // ms. The result is not clamped here.
        int offset = (int) (getDuration() * (v / 100f));
        setTime(time + offset);
    }

    /**
     * @return A boolean representing the running state - if the animation is
     *         currently running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Sets the paused state.
     * 
     * @param paused
     *            A boolean representing if this animation should be paused.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * @return A boolean representing the paused state of this animation.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Sets the running state.
     * 
     * @param running
     *            A boolean representing if this animation should be currently
     *            running or not.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isAutoplay() {
        // An unset autoplay or show-controls value means true, and an unset looping value means
        // false. The setters only store a value when it differs from the current effective value.
        Boolean b = (Boolean) getValue(AUTOPLAY_KEY);
        if (b == null) {
            return true;
        }
        return b.booleanValue();
    }

    public void setAutoplay(boolean autoplay) {
        if (autoplay != isAutoplay()) {
            setValue(AUTOPLAY_KEY, new Boolean(autoplay));
        }
    }

    public boolean isLooping() {
        Boolean b = (Boolean) getValue(LOOPING_KEY);
        if (b == null) {
            return false;
        }
        return b.booleanValue();
    }

    public void setLooping(boolean loop) {
        if (loop != isLooping()) {
            setValue(LOOPING_KEY, new Boolean(loop));
        }
    }

    public boolean isShowingControls() {
        Boolean b = (Boolean) getValue(SHOWCONTROLS_KEY);
        if (b == null) {
            return true;
        }
        return b.booleanValue();
    }

    public void setShowingControls(boolean showcontrols) {
        if (showcontrols != isShowingControls()) {
            setValue(SHOWCONTROLS_KEY, new Boolean(showcontrols));
        }
    }

    /**
     * There always is an editable size for this kind of member.
     */
    public boolean supportsSettings() {
        return true;
    }

    public Rectangle2D getBounds(boolean applyTransform, boolean considerClipping) {
        Shape s = (Shape) getValue(IMAGE_BOUNDS_KEY);
        if (!(s instanceof Rectangle2D)) {
            // Without stored bounds, the default is 320x240 at the origin, and that default is not
            // stored. A non-rectangular shape is replaced by its bounding box, which is stored.
            if (s == null) {
                s = new Rectangle(320, 240);
            } else {
                s = MiscAWT.getBounds(s, null, null);
                setValue(IMAGE_BOUNDS_KEY, s);
            }
        }
        Rectangle2D r = (Rectangle2D) s;
        if (applyTransform) {
            r = getTransform().createTransformedShape(r).getBounds2D();
        }
        // A clone is returned so that callers cannot modify the stored bounds.
        return (Rectangle2D) r.clone();
    }

    @Override
    public void setUntransformedBounds(Rectangle2D newBounds) {
        setValue(IMAGE_BOUNDS_KEY, newBounds.clone());
    }

    @Override
    public Shape getUntransformedOutline(boolean includeStroke) {
        return getBounds(false, true);
    }

    @Override
    public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
        if (dest == null) {
            dest = new GeneralPath();
        } else {
            dest.reset();
        }
        Shape s = getBounds(false, true);
        dest.append(s, true);
        return dest;
    }

    @Override
    public void translateMember(double dx, double dy) {
        Rectangle2D r = getBounds(false, true);
        r = (Rectangle2D) MiscAWT.translate(r, dx, dy);
        setBounds(r);
        translateChildrenMembers(dx, dy);
    }

    protected void translateChildrenMembers(double dx, double dy) {
        for (int i = 0; i < getChildCount(); i++) {
            VisualMember m = (VisualMember) getChildAt(i);
            m.translate(dx, dy);
        }
    }

    @Override
    public boolean isRenderingConstant() {
        return false;
    }

    @Override
    public void paintMember(float frame, Graphics2D g) {
        // paint the animation
        if (g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS) == null) {
            g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
        }
        if (g.getRenderingHint(KEY_PLAYBACK_MODE) == null) {
            g.setRenderingHint(KEY_PLAYBACK_MODE, VALUE_PLAYBACK_MODE_FALSE);
        }
        boolean paintingControls = g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(
                VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
        if ((g.getRenderingHint(VisualComponent.KEY_RESOLUTION) != null && g.getRenderingHint(VisualComponent.KEY_RESOLUTION).equals(
                VALUE_RESOLUTION_QUALITY))
                || g.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE).equals(VisualComponent.VALUE_PLAYBACK_MODE_TRUE)) {
            paintingControls = true; // quality rendering and playback mode also paint the controls
        }
        BufferedImage bi = null;
        // While running, the live frame is painted; otherwise the preview image is painted.
        if (isRunning()) {
            bi = getCurrentImage();
        } else {
            bi = getPreviewImage();
        }
        if (bi != null) {
            if (isShowingControls() && paintingControls) {
                paintControls(g, bi);
            } else {
                drawImage(g, bi, getBounds(false, true), null);
            }
        } else {
            // With no frame and no preview, the media-type icon is centered on a white box. The
            // clip keeps an icon larger than the bounds from spilling outside.
            bi = getMediaTypeImage();
            if (bi != null) {
                Rectangle2D b = getBounds(false, true);
                Rectangle2D d = new Rectangle2D.Double(b.getCenterX() - bi.getWidth() * .5, b.getCenterY() - bi.getHeight() * .5,
                        bi.getWidth(), bi.getHeight());
                g.setColor(Color.white);
                g.fill(b);
                g.setColor(Color.darkGray);
                g.draw(b);
                Shape clip = g.getClip();
                g.setClip(b);
                drawImage(g, bi, d, null);
                g.setClip(clip);
            }
        }
    }

    private void paintControls(Graphics2D g, BufferedImage bi) {
        if (!isShowingControls()) {
            return;
        }
        AffineTransform originalTransform = g.getTransform();
        // The bar is a fixed pixel height: the button height plus 2. It is converted to member
        // units by dividing by the y scale, so the bar stays the same on-screen size at any zoom.
        double abstractControlHeight = (playButton.getHeight() + 2) / originalTransform.getScaleY();
        Rectangle2D r = getBounds(false, true);
        Rectangle2D nr = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight() - abstractControlHeight);
        // The frame is only drawn when room is left above the bar. A member shorter than the bar
        // shows only the controls.
        if (nr.getWidth() > 0 && nr.getHeight() > 0) {
            drawImage(g, bi, nr, null);
        }
        AffineTransform nt = new AffineTransform(originalTransform);
        nt.translate(r.getX(), nr.getMaxY());
        // Undoing the scale makes the controls image draw at device pixels, starting at the bottom
        // of the video area.
        nt.scale(1.0 / originalTransform.getScaleX(), 1.0 / originalTransform.getScaleY());
        int width = (int) (r.getWidth() * originalTransform.getScaleX() + .5);
        int height = (int) (r.getHeight() * originalTransform.getScaleY() + .5);
        int tx = 0;
        int ty = 0;
        // A negative scale (a flip) gives negative sizes. These are made positive and the draw
        // origin is shifted to compensate.
        if (width < 0) {
            tx = width;
            width = -width;
        }
        if (height < 0) {
            ty = height;
            height = -height;
        }
        g.setTransform(nt);
        if (width > 0 && height > 0) {
            g.drawImage(drawControlsImage(width, height, true), tx, ty, null);
        }
        g.setTransform(originalTransform);
    }

    transient int controlWidth = -1;

    transient BufferedImage controlsImage;

    transient Hashtable controlRects;

    public static final String CONTROLS_RECT = "controlsrect";

    public static final String PLAY_RECT = "playrect";

    public static final String REW_RECT = "rewrect";

    public static final String FFW_RECT = "ffwrect";

    public static final String THUMB_RECT = "thumbrect";

    public static final String SCRUBBER_RECT = "scrubberrect";

    public static boolean ANIMATION_ENABLED = true;

    public Hashtable getControlHotspots() {
        return controlRects;
    }

    protected BufferedImage drawControlsImage(int width, int height, boolean enabled) {
        // The cached image is reused when the width is unchanged. While the cache is valid, the
        // thumb position and button states are not redrawn.
        if (controlWidth == width && controlsImage != null) {
            return controlsImage;
        }
        if (controlsImage == null || controlsImage.getWidth() != width) {
            if (controlsImage != null) {
                // The old image is returned to the ImageUtilities pool before a new one of the new
                // width is checked out.
                ImageUtilities.checkinImage(controlsImage);
            }
            controlsImage = ImageUtilities.checkoutImage(width, playButton.getHeight() + 2);
        }
        if (controlRects == null) {
            controlRects = new Hashtable();
        }
        // The scrubber takes whatever width the buttons and caps leave, minus a 1-pixel margin. It
        // can become zero or negative on narrow members.
        int scrubberWidth = width - playButton.getWidth() - scrubberLeftCap.getWidth() - scrubberRightCap.getWidth()
                - rewindButton.getWidth() - forwardButton.getWidth() - 1;

        // height becomes the y offset of the bar within the given area. The hotspot rectangles are
        // in that area's coordinates.
        height -= controlsImage.getHeight();
        Rectangle2D rect = new Rectangle2D.Double(0, height, controlsImage.getWidth(), controlsImage.getHeight());
        controlRects.put(CONTROLS_RECT, rect);
        Graphics2D g = controlsImage.createGraphics();
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, controlsImage.getWidth(), controlsImage.getHeight());

        int x = 1;
        int y = 1;
        rect = new Rectangle2D.Double(x, height + y, playButton.getWidth(), playButton.getHeight());
        controlRects.put(PLAY_RECT, rect);
        if (isRunning() && !isPaused()) {
            g.drawImage(pauseButton, x, y, null);
        } else {
            g.drawImage(playButton, x, y, null);
        }
        if (buttonClick == PLAY_BUTTON) {
            g.setColor(clickColor);
            g.fillRect(x, y, pauseButton.getWidth(), pauseButton.getHeight());
        }
        x += playButton.getWidth();
        g.drawImage(scrubberLeftCap, x, y, null);
        x += scrubberLeftCap.getWidth();
        int scrubberStart = x;
        rect = new Rectangle2D.Double(x, height + y, scrubberWidth, scrubber.getHeight());
        controlRects.put(SCRUBBER_RECT, rect);

        g.drawImage(scrubber, scrubberStart, y, scrubberWidth, scrubber.getHeight(), null);
        x += scrubberWidth;
        g.drawImage(scrubberRightCap, x, y, null);
        x += scrubberRightCap.getWidth();
        rect = new Rectangle2D.Double(x, height + y, rewindButton.getWidth(), rewindButton.getHeight());
        controlRects.put(REW_RECT, rect);

        g.drawImage(rewindButton, x, y, null);
        if (buttonClick == REW_BUTTON) {
            g.setColor(clickColor);
            g.fillRect(x, y, rewindButton.getWidth(), rewindButton.getHeight());
        }
        x += rewindButton.getWidth();
        rect = new Rectangle2D.Double(x, height + y, forwardButton.getWidth(), forwardButton.getHeight());
        controlRects.put(FFW_RECT, rect);
        g.drawImage(forwardButton, x, y, null);
        if (buttonClick == FFW_BUTTON) {
            g.setColor(clickColor);
            g.fillRect(x, y, forwardButton.getWidth(), forwardButton.getHeight());
        }
        x += forwardButton.getWidth();
        if (enabled) {
            // The thumb is centered on the fraction played. For example, at 30% of a 200-pixel
            // scrubber it is centered 60 pixels into the track.
            double p = getCurrentTime() / getDuration();
            int sx = (int) (scrubberStart + scrubberWidth * p - thumb.getWidth() * .5);
            rect = new Rectangle2D.Double(sx, height + y, thumb.getWidth(), thumb.getHeight());
            controlRects.put(THUMB_RECT, rect);
            g.drawImage(thumb, sx, y, null);
        }
        // A disabled bar is drawn without a thumb and washed over with 50% light gray.
        if (!enabled) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g.setColor(Color.lightGray);
            g.fillRect(0, 0, controlsImage.getWidth(), controlsImage.getHeight());
        }
        g.dispose();
        return controlsImage;
    }

    transient Color clickColor = new Color(0, 0, 0, 100);

    transient int buttonClick = -1;

    /**
     * Sets the button click for the given constant integer.
     * 
     * @param c
     *            One of the discrete button click enum values. This parameter
     *            can be PLAY_BUTTON, REW_BUTTON or FFW_BUTTON, or less than 0
     *            to show no button as clicked.
     */
    public void setControllerButtonClick(int c) {
        buttonClick = c;
    }

    transient BufferedImage previewImage;

    /**
     * Returns the preview image for the animation member.
     */
    public BufferedImage getPreviewImage() {
        if (previewImage != null) {
            return previewImage;
        }
        // The preview comes from the cached image, then from the stored preview URL, then from a
        // copy of the current frame. Whichever succeeds is cached.
        Object previewFile = getValue("movie.preview");
        if (previewFile != null) {
            previewImage = ImageUtilities.createBufferedImage((URL) previewFile);
            if (previewImage != null) {
                return previewImage;
            }
        }
        BufferedImage ci = getCurrentImage();
        previewImage = ImageUtilities.copy(ci);
        return previewImage;
    }

    private static final float serializationVersion = 1.0f;

    // serializable
    @Override
    protected void writeObjectData(ObjectOutputStream out) throws IOException {
        // The version float is written first, and readObjectData reads and discards it in the same
        // position.
        out.writeFloat(serializationVersion);
        super.writeObjectData(out);

        // The preview travels as PNG data inside a SerializableFile. The temp file is deleted
        // after it is written.
        File file = FileManager.createTempFile(-1, null, "moviePreview", "png", true);
        PngImageToolkit.exportPNG(getPreviewImage(), file);
        out.writeObject(new SerializableFile(file, false));
        file.delete();
    }

    @Override
    protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readFloat();
        super.readObjectData(in);

        SerializableFile file = (SerializableFile) in.readObject();
        previewImage = ImageUtilities.createBufferedImage(file.getFile());
        // The received preview file is deleted once it has been decoded.
        file.getFile().delete();
    }

    @Override
    public void doCache() {
        if (previewImage != null) {
            cache(previewImage, "cached image path");
        }
        super.doCache();
    }

    @Override
    public void doUncache() {
        if (getValue("cached image path") != null) {
            try {
                previewImage = uncacheImage(null, "cached image path");
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
        super.doUncache();
    }

    /**
     * @return The current time.
     */
    public abstract int getCurrentTime();

    /**
     * @return The BufferedImage for the current frame.
     */
    public abstract BufferedImage getCurrentImage();

    /**
     * @return The generic image for the video.
     */
    public abstract BufferedImage getMediaTypeImage();

    /**
     * Flips the image within the specified bounds around the Y axis. If the
     * bounds parameter is null, the bounds of the VisualMember are used. <BR>
     * This method should be over-ridden to implement this mediatype's specific
     * flip regime. The default implementation does nothing.
     * 
     * @param r
     *            The bounds to flip. If null is passed, the members bounds are
     *            used.
     */
    public void flipHorizontal(Rectangle2D r) {
    }

    /**
     * Flips the image within the specified bounds around the X axis. If the
     * bounds parameter is null, the bounds of the VisualMember are used. <BR>
     * This method should be over-ridden to implement this mediatype's specific
     * flip regime. The default implementation does nothing.
     * 
     * @param r
     *            The bounds to flip. If null is passed, the members bounds are
     *            used.
     */
    public void flipVertical(Rectangle2D r) {
    }

    /**
     * This method queues a repaint of this member on its repaintable frame,
     * unless one is already queued.
     */
    protected void needToRepaint() {
        // This coalesces repaint requests: at most one runnable is queued until it runs and clears
        // the flag.
        if (repaintQueued) {
            return;
        }
        repaintQueued = true;
        MiscAWT.invokeLater(getRepaintRunnable());
    }

    transient boolean repaintQueued = false;

    transient Runnable repainterRunnable;

    transient BufferedImage brokenImage;

    private Runnable getRepaintRunnable() {
        if (repainterRunnable == null) {
            repainterRunnable = new Runnable() {
                public void run() {
                    if (frame != null) {
                        frame.repaint(VisualAnimationMember.this);
                    }
                    repaintQueued = false;
                }
            };
        }
        return repainterRunnable;
    }

    public boolean isSourceFileEmbedded() {
        return true;
    }

    // Serialization support
    protected abstract boolean isToolkitSupported();

    protected Object resolveUnsupportedDeserialization() throws ObjectStreamException {
        // This member is kept when its toolkit is available and initialization recorded no
        // exception. Otherwise it is rebuilt from its source with a working toolkit, or as a
        // broken member.
        if (isToolkitSupported() && getTransientValue(VisualAnimationMember.INITIALIZATION_EXCEPTION_KEY) == null) {
            return this;
        }
        try {
            VisualMember m;
            Source source = getSource();
            if (source instanceof SourceFile) {
                m = createMember(((SourceFile) source).getFile(), null, null, true);
            } else if (source instanceof SourceURL) {
                URL url = ((SourceURL) source).url;
                AuthenticatingURL authURL = new AuthenticatingURL(url);
                m = createMember(authURL, null, null, true);
            } else {
                // A null source reaches this line and throws NullPointerException at
                // source.getClass(). That exception is caught below, and this member is returned.
                throw new TechnicalException("unsupported source: " + source + " (" + source.getClass().getName() + ")");
            }
            // These persistent attributes are copied onto the replacement. Its id is also kept, so
            // references to this member still resolve.
            String[] attrs = { PREVIEW_KEY, IMAGE_BOUNDS_KEY, AUTOPLAY_KEY, EMBED_KEY, LOOPING_KEY, PREVIEW_IMAGE_KEY, SHOWCONTROLS_KEY,
                    SOURCE_KEY, };
            for (String attr : attrs) {
                m.setValue(attr, getValue(attr));
            }

            if (m instanceof VisualAnimationMember) {
                VisualAnimationMember vam = (VisualAnimationMember) m;
                if (previewImage != null) {
                    vam.previewImage = ImageUtilities.copy(previewImage);
                }
            }
            m.requestID(getID());
            System.err.println("VAM: resolved " + getClass().getName() + " to " + m.getClass().getName());
            return m;
        } catch (Exception e) {
            e.printStackTrace();
            return this;
        }
    }

    public void setSourceFileEmbedded(boolean b) {
        setValue(EMBED_KEY, b);
    }

    @Override
    public Shape getClipping() {
        // don't allow clipping
        return null;
    }

    @Override
    public void setClipping(Shape shape, boolean includeTransform) {
        // don't allow clipping
    }

    protected void paintBrokenMember(Graphics2D g) {
        // This assumes the KEY_INCLUDE_CONTROLS hint is already set, as paintMember does;
        // otherwise it throws NullPointerException.
        boolean paintingControls = g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(
                VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
        if (!paintingControls) {
            return;
        }
        BufferedImage bi = getMediaTypeImage();
        if (bi != null) {
            Rectangle2D r = getBounds(false, true);
            AffineTransform originalTransform = g.getTransform();
            AffineTransform nt = new AffineTransform(originalTransform);
            nt.translate(r.getX(), r.getY());
            nt.scale(1.0 / originalTransform.getScaleX(), 1.0 / originalTransform.getScaleY());
            g.setTransform(nt);
            // The icon sits 5 device pixels in from the top-left corner, whatever the zoom.
            g.drawImage(bi, 5, 5, null);
            g.setTransform(originalTransform);
        }
    }

    protected BufferedImage getBrokenCurrentImage() {
        if (previewImage != null) {
            return previewImage;
        }
        Object previewFile = getValue(PREVIEW_KEY);
        if (previewFile != null) {
            previewImage = ImageUtilities.createBufferedImage((URL) previewFile);
            if (previewImage != null) {
                return previewImage;
            }
        }
        // The gray placeholder is created once, at the member's size at that moment, and then
        // reused.
        if (brokenImage == null) {
            brokenImage = ImageUtilities.checkoutImage(getWidth(), getHeight());
            Graphics2D g = brokenImage.createGraphics();
            g.setColor(Color.gray);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.dispose();
        }
        return brokenImage;
    }
}
