/*
 * Runs a full-screen slide show. Each slide is rendered off-screen into a window-sized image taken
 * from a local pool. A background worker thread compares the requested slide index with the
 * displayed one and animates a transition into a pooled image, which paintComponent draws. Only
 * three canvases (previous, current, next) hold images at a time; the others are written to cache
 * files keyed by window size and slide hash, in static tables shared by every instance. The
 * constructor loads settings and builds the window; start() shows it, and making MyWindow visible
 * starts the worker; stop() ends playback and hides the window, which ends the worker's loops. The
 * file also holds a looping transition preview panel and a recursive music file list.
 */
package com.t4l.slideshow;

import com.google.common.collect.MapMaker;
import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioPlaybackPlan;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.border.PartialLineBorder;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FloatingBorderLayout;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SlideShow extends javax.swing.JPanel {
    private static final long serialVersionUID = 1L;

    static boolean debug = false;

    /**
     * Button tiles indexed [column][sheet]. The static block below fills each one with the 70 x 70
     * tile at column i of control sheet j.
     */
    private static BufferedImage buttons[][] = new BufferedImage[5][3];

    /**
     * Incremented by each MyWindow to give it an id, which only appears in MyWindow.toString.
     */
    static int idCtr;

    static {

        // The three control sheets are loaded from resources next to this class. A null result
        // throws a RuntimeException, so the class fails to initialize rather than running with
        // missing button art.
        ImageUtilities.initialize();
        BufferedImage bi[] = new BufferedImage[3];
        bi[0] = ImageUtilities.createBufferedImage(SlideShow.class
                .getResource("resources/controls0.png"));
        bi[1] = ImageUtilities.createBufferedImage(SlideShow.class
                .getResource("resources/controls1.png"));
        bi[2] = ImageUtilities.createBufferedImage(SlideShow.class
                .getResource("resources/controls2.png"));
        if (bi[0] == null) {
            throw new RuntimeException("bi[0] is null");
        }
        if (bi[1] == null) {
            throw new RuntimeException("bi[1] is null");
        }
        if (bi[2] == null) {
            throw new RuntimeException("bi[2] is null");
        }

        // cut each control sheet into 70 x 70 button images
        for (int i = 0; i < buttons.length; i++) {
            for (int j = 0; j < buttons[i].length; j++) {
                buttons[i][j] = new BufferedImage(70, 70,
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = buttons[i][j].createGraphics();
                // Copies the source rectangle x 70*i to 70*(i+1), y 0 to 70 into the tile. For
                // example, i = 2 takes source pixels 140 to 210.
                g.drawImage(bi[j], 0, 0, 70, 70, 70 * i, 0, 70 * (i + 1), 70,
                        null);
                g.dispose();
            }
        }
    }

    /**
     * Animated 100 x 100 preview that loops between two sample frames, using whatever transition
     * and option are selected in the two combo boxes passed to the constructor.
     */
    public static class TransitionPreviewPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        /**
         * bi1 and bi2 are the two sample frames and bi3 is the output frame. All three are created
         * lazily by initialize().
         */
        BufferedImage bi1, bi3, bi2;

        /**
         * The transition that was last prepared, compared on every frame so a new combo box
         * selection finishes the old transition before preparing the new one.
         */
        Transition lastName = null;

        TransitionOption lastOption = null;

        @SuppressWarnings("unchecked")
        LocalizedComboBox transitionNameBox, transitionOptionBox;

        @SuppressWarnings("unchecked")
        public TransitionPreviewPanel(LocalizedComboBox nameBox,
                LocalizedComboBox optionBox) {
            transitionNameBox = nameBox;
            transitionOptionBox = optionBox;
        }

        /**
         * Progress of the previous frame. It is -1 until the first frame, which tells
         * getCurrentImage to prepare the transition for the first time.
         */
        float lastP = -1;

        @Override
        public Dimension getSize() {
            // Layout may query the size before the first paint, so the sample images are built
            // here as well. initialize() returns at once after its first run.
            initialize();
            return super.getSize();
        }

        @Override
        public void paintComponent(Graphics g) {
            if (bi1 == null) {
                initialize();
            }
            // Rendering failures are reported once through ErrorManager instead of escaping from
            // paint.
            try {
                BufferedImage current = getCurrentImage();
                ((Graphics2D) g)
                        .setRenderingHints(VisualComponent.qualityHints);
                // The 100 x 100 frame is stretched to the panel's current size.
                g.drawImage(current, 0, 0, getWidth(), getHeight(), null);
            }
            catch (RuntimeException e) {
                ErrorManager.printOnce(e);
            }
        }

        public static int DEFAULT_CYCLES = 2;

        /**
         * The timing fields are computed once per instance from these initial values, so changing
         * CYCLE_LENGTH later does not update HALF_CYCLE or CYCLE_OUT_SEGMENT.
         */
        public long CYCLE_LENGTH = 5000;

        public long CYCLE_IN_SEGMENT = 1300;

        /**
         * With the defaults, HALF_CYCLE is 2500 ms and CYCLE_OUT_SEGMENT is 3800 ms.
         */
        public long HALF_CYCLE = CYCLE_LENGTH / 2;

        public long CYCLE_OUT_SEGMENT = HALF_CYCLE + CYCLE_IN_SEGMENT;

        boolean isAnimating = true;

        /**
         * Counts how many more times startCycle() may run; each call decrements it.
         */
        int cyclesRemaining = DEFAULT_CYCLES;

        long currentCycleStart;

        Transition currentCycleTransition;

        TransitionOption currentCycleOption;

        Transition nextCycleTransition;

        TransitionOption nextCycleOption;

        /**
         * Records the cycle start time, promotes the queued transition and option to current,
         * marks the panel as animating, and prepares that transition for the panel's current pixel
         * size.
         */
        private void startCycle() {
            currentCycleStart = System.currentTimeMillis();
            currentCycleTransition = nextCycleTransition;
            currentCycleOption = nextCycleOption;
            isAnimating = true;

            TransitionManager.prepareTransition(currentCycleTransition,
                    currentCycleOption,
                    new Dimension(getWidth(), getHeight()));
            cyclesRemaining--;
        }

        /**
         * Marks that no cycle is running (start -1) and releases the current cycle's transition at
         * the panel size.
         */
        private void endCycle() {
            currentCycleStart = -1;
            TransitionManager.finishedTransition(currentCycleTransition,
                    currentCycleOption,
                    new Dimension(getWidth(), getHeight()));
        }

        /**
         * Returns the frame to draw. A new frame is rendered into bi3 only when the window is
         * active, or is a showing FullScreenWindow (&& binds tighter than ||). Otherwise bi3 is
         * returned with its previous contents.
         */
        public BufferedImage getCurrentImage() {
            // check to see if we should be animating
            if (currentCycleStart == -1) {
                if (cyclesRemaining > 0) {
                    // start the next cycle
                    startCycle();
                }
                else {
                    isAnimating = false;
                }
            }
            Window window = SwingUtilities.getWindowAncestor(this);
            if (window.isActive()
                    || window.isShowing()
                    && window instanceof FullScreenWindow) {

                BufferedImage img1 = bi1;
                BufferedImage img2 = bi2;
                Graphics2D g2 = bi3.createGraphics();

                // Progress comes from the wall clock modulo the cycle length, so it depends only
                // on the time and not on when painting started.
                float p = System.currentTimeMillis() % CYCLE_LENGTH;
                // 0 to 1300 ms blends bi1 into bi2, 1300 to 2500 holds at 1, 2500 to 3800 blends
                // bi2 back into bi1 with the images swapped, and the rest holds at 0 on bi1. For
                // example, at 3150 ms p = (3150 - 2500) / 1300 = 0.5 on the return blend.
                if (p < CYCLE_IN_SEGMENT) {
                    p = p / (float) CYCLE_IN_SEGMENT;
                }
                else if (p < HALF_CYCLE) {
                    p = 1f;
                }
                else if (p < CYCLE_OUT_SEGMENT) {
                    p = (p - HALF_CYCLE) / CYCLE_IN_SEGMENT;
                    // flip the images around
                    img1 = bi2;
                    img2 = bi1;
                }
                else {
                    p = 0f;
                }

                Transition transition = (Transition) transitionNameBox.getSelectedItem();
                TransitionOption option = (TransitionOption) transitionOptionBox.getSelectedItem();

                // With no transition the frame simply switches at the halfway point. Below 0.5 it
                // shows img1, otherwise img2, and the frame itself is returned instead of bi3.
                if (DefaultTransitions.NoTransition.equals(transition)) {
                    if (p < .5) {
                        return img1;
                    }
                    return img2;
                }

                Dimension d = new Dimension(img1.getWidth(), img1.getHeight());
                // The transition is prepared on the first frame. When the selected transition, or
                // its option (null-aware comparison), differs from the last one, the old pair is
                // finished before the new pair is prepared.
                if (lastP == -1) {
                    TransitionManager.prepareTransition(transition, option, d);
                }
                else if (lastName == null
                        || !lastName.equals(transition)
                        || lastOption == null && option != null
                        || lastOption != null && !lastOption.equals(option)) {
                    if (lastName != null) {
                        TransitionManager.finishedTransition(lastName,
                                lastOption, d);
                    }
                    TransitionManager.prepareTransition(transition, option, d);
                }

                lastName = transition;
                lastOption = option;

                // These hints favour speed because the preview is repainted continuously.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);
                g2
                        .setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                                RenderingHints.VALUE_COLOR_RENDER_SPEED);
                g2
                        .setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_SPEED);

                TransitionManager.paintTransition(g2, img1, img2, transition,
                        option, p, true);

                // If p has just reached 0 or 1 after an in-between value, a blend segment has
                // ended. The transition is finished and prepared again so the next segment starts
                // from fresh state; for example, lastP 0.98 followed by p = 1 at the hold.
                if ((p == 0 || p == 1) && lastP > 0 && lastP < 1) {
                    TransitionManager.finishedTransition(transition, option, d);
                    TransitionManager.prepareTransition(transition, option, d);
                }
                lastP = p;
                g2.dispose();
            }
            return bi3;
        }

        /**
         * Builds the sample frames once, guarded by bi1 being non-null. bi3 stays blank until the
         * first rendered frame.
         */
        private void initialize() {
            if (bi1 != null) {
                // already initialized
                return;
            }
            bi1 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
            bi2 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
            bi3 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
            Color exampleTextColor = java.awt.Color.black;

            // One text box is reused for both frames. Its bounds are set once; only the text is
            // swapped before drawing the second frame.
            SimpleTextBox t = new SimpleTextBox("Default", 72f, Strings
                    .Get("VisualCanvasSlideShow.ExampleA"), exampleTextColor,
                    true);
            t.setVerticalAlignment(0.5f);

            Graphics2D g = bi1.createGraphics();
            g
                    .setPaint(new GradientPaint(0f, 0f, Color.red, bi1
                            .getWidth(), bi1.getHeight(), Color.yellow));
            g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());
            t.setBounds(0, 0, bi1.getWidth(), bi1.getHeight());
            t.draw(g, false, false);
            g.dispose();

            g = bi2.createGraphics();
            // bi1's dimensions are used for bi2 as well, which is correct only because both images
            // are 100 x 100.
            g.setPaint(new GradientPaint(0f, bi1.getHeight(), Color.green, bi1
                    .getWidth(), 0f, Color.blue));
            g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());
            t.setText(Strings.Get("VisualCanvasSlideShow.ExampleB"));
            t.draw(g, false, false);
            g.dispose();
        }
    }

    /**
     * Collects every file accepted by the audio player's file filter under the media directory
     * Sounds/Music, searching subdirectories recursively. Each file becomes a FileLabel with a
     * 12-point font.
     */
    public static class MusicList {
        File directory = MiscIO.getMediaDirectory("Sounds" + File.separator
                + "Music");

        Vector<FileLabel> musicFiles = new Vector<FileLabel>();

        public MusicList() {
            FileFilter musicFilter = (FileFilter) SimpleAudioPlayer
                    .getFileFilter();
            loadDirectory(directory, musicFilter);
        }

        /**
         * Does nothing for a null directory, or when listFiles returns null or nothing. Entries
         * are sorted with NaturalFileComparator and walked depth first, so a subdirectory's files
         * are added at the point where that subdirectory falls in the sorted listing.
         */
        private void loadDirectory(File dir, FileFilter musicFilter) {
            if (dir == null) {
                return;
            }
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            Arrays.sort(files, new NaturalFileComparator(true));

            // optional localized names for the files in this directory
            Strings strings = null;
            // An optional index.properties file in each directory supplies localized names for the
            // labels. If loading fails, the exception is ignored and the labels get null strings.
            try {
                File localization = new File(dir, "index.properties");
                strings = Strings.loadStrings(localization, null);
            }
            catch (Exception e) {
            }

            for (int i = 0; i < files.length; i++) {
                // Hidden, unreadable and directory entries are skipped even when the filter
                // accepts them.
                if (musicFilter.accept(files[i]) && !files[i].isDirectory()
                        && !files[i].isHidden() && files[i].canRead()) {
                    FileLabel l = new FileLabel(files[i], strings);
                    l.updateIcon();
                    l.setFont(l.getFont().deriveFont(12f));
                    musicFiles.add(l);
                }
                if (files[i].isDirectory()) {
                    loadDirectory(files[i], musicFilter);
                }
            }
        }

        public File getDirectory() {
            return directory;
        }

        /**
         * Returns the live vector itself, so changes made by the caller affect this list.
         */
        public Vector<FileLabel> getMusicFiles() {
            return musicFiles;
        }
    }

    /**
     * Full-screen window whose content pane holds this panel. It is created in buildWindow and
     * disposed in stop.
     */
    FullScreenWindow window;

    /**
     * While true, the worker does not auto-advance; arrow keys and toolbar buttons still navigate.
     */
    boolean paused = false;

    SlideList slides;

    /**
     * Position in the slide list used by goNext and goPrevious, and passed on to setCanvas as the
     * requested index.
     */
    int slideCtr = 0;

    /**
     * Milliseconds a slide stays up before auto-advance, measured from lastTransitionFinished. It
     * is reset after every transition, and can be lengthened to the slide's audio.
     */
    long slideDuration;

    boolean muted = false;

    long lastTimeCanvasChanged = -1;

    /**
     * The worker auto-advances only while this is false. loadSettings clears it for automatically
     * changing shows. In the code shown it is a flag only and does not hide the toolbar.
     */
    boolean controlsVisible = true;

    float volume = 1.0f;

    /**
     * While true, paintComponent draws the loading message over the current image.
     */
    boolean idlerVisible = false;

    /**
     * Image drawn by paintComponent on the event thread. The worker replaces it during
     * transitions; drawing is synchronized on it, and transition frames are rendered while holding
     * the destination image's lock.
     */
    BufferedImage currentImage = null;

    /**
     * Background track, looped for the whole show by start and stopped in stop.
     */
    AudioEntry audio;

    VisualCanvasSlideShowSettings slideShowSettings;

    public SlideShow(javax.swing.JFrame host, Slide vc[],
            VisualCanvasSlideShowSettings settings) {
        // This sets the static flag, so console logging of image checkout and checkin turns on for
        // every instance.
        debug = true;
        this.host = host;
        slideShowSettings = settings;

        // Slides must be set before loadSettings, because its shuffle works on the slide list.
        setSlides(vc);

        loadSettings();
        buildWindow();

        // Only records index 0 as requested; nothing is rendered until the worker runs.
        setCanvas(0, false);
    }

    private void buildWindow() {
        setRequestFocusEnabled(true);

        // The worker thread is started when this window is made visible (see MyWindow.setVisible).
        window = new MyWindow(host);

        addKeyListener(keyListener);
        addFocusListener(focusListener);
        // Repaint events are ignored on every Java major version other than 1.5, unless the
        // roaming preference slideshow.ignoreRepaint overrides this.
        boolean ignoreRepaint = OSTricks.getMajorJavaVersion() != 1.5;
        ignoreRepaint = PreferenceManager.roaming
                .getBoolean("slideshow.ignoreRepaint", ignoreRepaint);
        window.setIgnoreRepaint(ignoreRepaint);
        window.getContentPane().add(this);

        controls = new NewControls();

        // The toolbar floats at the bottom of the panel. floating.duration (3500 by default) is
        // passed to FloatingBorderLayout.
        setLayout(new FloatingBorderLayout(this, true,
                PreferenceManager.roaming.getInt("floating.duration", 3500)));
        add(controls, "bottom");
    }

    /**
     * Applies the slide show settings: the background track and its volume, an immediate shuffle
     * for random order, and for automatic change the default slide duration with the controls flag
     * cleared so the worker advances on its own.
     */
    private void loadSettings() {
        slideBackgroundColor = java.awt.Color.black;

        if (slideShowSettings.isUsingBackgroundSound()) {
            setAudioTrack(slideShowSettings.getBackgroundSoundFile(),
                    slideShowSettings.getBackgroundSoundVolume());
        }
        else {
            setAudioTrack(null, 1.0f);
        }

        if (slideShowSettings.isOrderRandom()) {
            shuffle();
        }

        if (slideShowSettings.isChangingAutomatically()) {
            setSlideDurationInMillis(slideShowSettings.getDefaultSlideDurationInMillis());
            setControlsVisible(false);
        }
    }

    @Override
    public boolean isFocusTraversable() {
        return true;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        // Before the first slide is ready, the screen is filled with the blank colour.
        if (currentImage == null) {
            g2.setColor(blankScreenColor);
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        else {
            synchronized (currentImage) {
                // The image is drawn at its natural size with no scaling, because pooled images
                // are created at the window's size.
                g2.drawImage(currentImage, 0, 0, null);
                if (controlsVisible) {
                }
            }
        }

        if (idlerVisible) {
            paintIdler(g2);
        }

        if (Debugger.Mask.LOG_SLIDESHOW_FPS.isActive()) {
            countFPS();
        }
    }

    int count = 1;

    long lastTime;

    /**
     * Every 100th paint prints the time taken by those 100 frames. For example, a delta of 2000 ms
     * gives a frametime of 20 ms and 50 fps.
     */
    private void countFPS() {
        if (count++ % 100 == 0) {
            long now = System.currentTimeMillis();
            long delta = now - lastTime;
            lastTime = now;
            float frametime = delta / (float) 100;
            float fps = 1000f / frametime;
            System.out.println("SlideShow.fps: " + delta + " ms = " + fps
                    + " fps");
        }
    }

    private Color slideBackgroundColor = java.awt.Color.black;

    private final Color blankScreenColor = java.awt.Color.black;

    private SimpleTextBox stb;

    private java.awt.Shape textBackground;

    private java.awt.Shape backgroundOutline;

    private final AlphaComposite controlComposite = AlphaComposite
            .getInstance(AlphaComposite.SRC_OVER, 0.5f);

    private final java.awt.Color controlBackground = java.awt.Color.white;

    private final java.awt.Color idlerTextColor = java.awt.Color.black;

    /**
     * Draws the loading message centered in the window over a half-transparent rounded box. The
     * text box and both shapes are built on the first call and reused afterwards.
     */
    protected void paintIdler(Graphics2D g) {
        if (stb == null || textBackground == null || backgroundOutline == null) {
            // THE IDLE TEXT
            stb = new SimpleTextBox("Arial", 16f, Strings
                    .Get("VisualCanvasSlideShow.LoadingImages"), idlerTextColor, true);

            int x = window.getWindowWidth() / 2;
            // The box is 10 pixels wider and 2 pixels taller than the text.
            float w = stb.getWidth(g) + 10;
            float h = stb.getHeight(g) + 2;

            // create the text background
            {
                float strokeWidth = 10;
                float inset = 5;
                // The rounded rectangle spans w + 10 wide, starting at the window centre minus w/2
                // minus the 5-pixel inset. Its top is raised by half the stroke plus the inset,
                // which is 10 pixels in total.
                textBackground = new RoundRectangle2D.Float(
                        x - w / 2f - inset, window.getWindowHeight() / 2 - h
                                / 2f - strokeWidth / 2f - inset, w
                                + inset * 2, h, 15, 15);
                BasicStroke stroke = new BasicStroke(strokeWidth);
                java.awt.geom.Area area = new java.awt.geom.Area(stroke
                        .createStrokedShape(textBackground));
                // Subtracting the interior from the 10-pixel stroke leaves only the outer 5-pixel
                // ring, so the outline never covers the filled box.
                area.subtract(new java.awt.geom.Area(textBackground));
                backgroundOutline = new java.awt.geom.GeneralPath(area);

                stb.setBounds(x - w / 2f, window.getWindowHeight() / 2 - h
                        / 2f - strokeWidth / 2f - inset, w, h);
            }
        }

        g.setRenderingHints(VisualComponent.qualityHints);

        // The white fill and the dark outline are both painted at 50% alpha. The composite is
        // reset to plain SrcOver only before the text is drawn.
        g.setComposite(controlComposite);
        g.setColor(controlBackground);
        g.fill(textBackground);
        g.setColor(idlerTextColor);
        g.fill(backgroundOutline);
        g.setComposite(AlphaComposite.SrcOver);

        stb.draw(g, false, false);
    }

    long lastStartedSlideShow = 0;

    boolean runningSlideShow = false;

    BufferedImage bufferImage;

    public void start() throws Exception {
        // A looping show ends only through escape or the controls, so the user is told first, and
        // the code pauses 400 ms after the dialog.
        if (slideShowSettings.isLooping()) {
            MessageDialog.showDialog(host, "",
                    MessageDialog.INFORMATION_ICON, Strings.getDefaultStrings()
                            .getString(
                                    "VisualCanvasSlideShow.PressEscapeToEndSlideShow"),
                    null, new String[] { Strings.getDefaultStrings().getString(
                            "VisualCanvasSlideShow.OK") }, null, null,
                    "slideshow.howToExit", true);
            try {
                Thread.sleep(400);
            }
            catch (Exception e) {
            }
        }

        // The host frame ignores repaints while the show runs on Windows; stop() turns this back
        // on.
        if (OSTricks.usingWindows) {
            host.setIgnoreRepaint(true);
        }
        System.out.println(window);
        runningSlideShow = true;
        setMaximumSize(new Dimension(window.getWindowWidth(), window
                .getWindowHeight()));

        lastStartedSlideShow = System.currentTimeMillis();
        MiscAWT.runInEventDispatchThread(true, true, new Runnable() {
            @Override
            public void run() {
                window.activate(slideShowSettings.getDisplayMode());
            }
        });
        // Shows the pause button and clears the paused flag before the first slide is requested.
        resume();

        setCanvas(0, false);

        requestFocus();
        paintNow();

        if (audio != null) {
            // The looping track is given a duration of one week in seconds: 604800000 ms / 1000 =
            // 604800.0.
            long weekMillis = 1000L * 60 * 60 * 24 * 7;
            double week = weekMillis / 1000d;
            audio.setDuration(week);
            AudioPlaybackPlan plan = AudioPlaybackPlan.getLoopingPlan(audio);
            AudioUtilities.play(audio, plan, null);
        }
    }

    public void stop() {
        // Cleared first so any focus loss after this point returns early in focusListener instead
        // of calling stop again.
        runningSlideShow = false;
        pause();
        if (audio != null) {
            AudioUtilities.stop(audio);
        }
        if (slide_audio != null) {
            slide_audio.stopPlaying();
        }
        // Disposing the window makes window.isVisible() false, which ends both loops of the worker
        // thread.
        FullScreenWindow.dismissFullScreen();
        if (bufferImage != null) {
            // The off-screen buffer is returned to the shared ImageUtilities pool and dropped.
            ImageUtilities.checkinImage(bufferImage);
            bufferImage = null;
        }
        window.dispose();
        if (OSTricks.usingWindows) {
            host.setIgnoreRepaint(false);
        }
        host.repaint();

        // clean up the used canvases
        for (Slide slide : slides) {
            slide.cache();
        }
        if (nextCanvas != null) {
            nextCanvas.cache();
        }
        if (currentCanvas != null) {
            currentCanvas.cache();
        }
        if (previousCanvas != null) {
            previousCanvas.cache();
        }

        ActionManager.cleanMemory();
    }

    /**
     * Window subclass that starts a new slide show worker thread each time it is made visible,
     * after stamping lastTimeCanvasChanged.
     */
    class MyWindow extends FullScreenWindow {
        private static final long serialVersionUID = 1L;

        public MyWindow(JFrame host) {
            super(host);
            setFocusableWindowState(true);
        }

        int id = SlideShow.idCtr++;

        @Override
        public void setVisible(boolean b) {
            if (b) {
                lastTimeCanvasChanged = System.currentTimeMillis();
            }
            super.setVisible(b);

            if (b) {
                Thread painter = new Thread(slideShowWorker,
                        "Slide Show Worker");
                painter.start();
            }
        }

        @Override
        public String toString() {
            return "MyWindow[id = " + id + " super = " + super.toString()
                    + "]";
        }
    }

    /**
     * Reports whether any frame owns a visible MyWindow, from any SlideShow instance. lastValue is
     * used only to log when the answer changes.
     */
    public static boolean isPlaying() {
        Frame frames[] = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            Window[] ownedWindows = frames[i].getOwnedWindows();
            for (int j = 0; j < ownedWindows.length; j++) {
                if (ownedWindows[j] instanceof MyWindow
                        && ownedWindows[j].isVisible()) {
                    if (!lastValue) {
                        System.out.println("SWITCHED TO TRUE");
                    }
                    lastValue = true;
                    return true;
                }
            }
        }
        if (lastValue) {
            System.out.println("SWITCHED TO FALSE");
        }
        lastValue = false;
        return false;
    }

    static boolean lastValue;

    /**
     * Left and right move one slide as user requests. Space toggles pause, and escape ends the
     * show.
     */
    KeyListener keyListener = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            int code = e.getKeyCode();
            if (code == KeyEvent.VK_LEFT) {
                goPrevious(true);
            }
            else if (code == KeyEvent.VK_RIGHT) {
                goNext(true);
            }
            else if (code == KeyEvent.VK_SPACE) {
                // toggle pause
                if (SlideShow.this.isPaused()) {
                    SlideShow.this.resume();
                }
                else {
                    SlideShow.this.pause();
                }
            }
            else if (code == KeyEvent.VK_ESCAPE) {
                SlideShow.this.stop();
            }
        }
    };

    FocusListener focusListener = new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            if (!runningSlideShow)
                return;
            stop();
        }
    };

    protected void setControlsVisible(boolean b) {
        controlsVisible = b;
    }

    public void setSlides(Slide vc[]) {
        // Wraps the array in a new SlideList. The canvases already held are left untouched.
        slides = new SlideList(vc);
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Volume becomes 0 when muted and 1 otherwise, so unmuting sets full volume rather than the
     * background volume from the settings.
     */
    public void setMuted(boolean b) {
        muted = b;
        float volume = muted ? 0f : 1f;
        if (audio != null) {
            audio.setVolume(volume);
        }
        for (Slide slide : slides) {
            AudioEntry e = slide.getAudioEntry();
            if (e != null) {
                e.setVolume(volume);
            }
        }
        // Canvases restored from cache files carry their own AudioEntry objects, which may not be
        // the slides' entries, so these are updated too.
        for (UncachedCanvas c : new UncachedCanvas[] { previousCanvas,
                currentCanvas, nextCanvas }) {
            if (c != null && c.audioEntry != null) {
                c.audioEntry.setVolume(volume);
            }
        }
    }

    /**
     * The worker starts a transition whenever this differs from displayedCanvasIndex. The
     * displayed index is set to the index that was requested when the transition began, so a
     * request made mid-transition causes another transition.
     */
    int requestedCanvasIndex = -1;

    int displayedCanvasIndex = -1;

    UncachedCanvas currentCanvas;

    UncachedCanvas previousCanvas;

    UncachedCanvas nextCanvas;

    /**
     * Pool of window-sized images shared by canvases and transitions. checkoutImage pops from it
     * and checkinImage pushes back; both skip pooling while the DISABLE_IMAGE_FACTORY debug mask
     * is active.
     */
    private final java.util.Stack<BufferedImage> images = new java.util.Stack<BufferedImage>();

    private static int newImageCtr = 1;

    private BufferedImage checkoutImage() {
        if (images.size() > 0 && !Debugger.Mask.DISABLE_IMAGE_FACTORY.isActive()) {
            BufferedImage bi = images.pop();
            if (debug) {
                System.out.println("checkout " + bi);
            }
            ImageFactory.fixTigerImage(bi);
            return bi;
        }
        else {
            if (debug) {
                System.out.println("Creating new image " + (newImageCtr++)
                        + ": " + images.size());
            }

            // New images come from ImageUtilities on Linux and Windows 2000. Elsewhere they are
            // compatible images from the window's graphics configuration. Either way they are
            // sized to the window.
            if (OSTricks.usingLinux
                    || OSTricks.getOS().equals(
                            OSTricks.OperatingSystem.WIN_2000)) {
                return ImageUtilities.checkoutImage(window.getWindowWidth(),
                        window.getWindowHeight());
            }
            else {
                return window.getGC().createCompatibleImage(
                        window.getWindowWidth(), window.getWindowHeight());
            }
        }
    }

    private void checkinImage(BufferedImage bi) {
        if (bi == null || Debugger.Mask.DISABLE_IMAGE_FACTORY.isActive()) {
            return;
        }
        if (debug) {
            System.out.println("checkin " + bi);
        }
        ImageFactory.fixTigerImage(bi);

        images.add(bi);
    }

    /**
     * Centers the three held canvases on index. Canvases whose index matches a target slot are
     * reused, the rest are cached, and missing slots get new canvases, which are then loaded and
     * rendered.
     */
    private void uncacheCanvases(int index, boolean includeNeighbors) {
        if (slides.getNumSlides() == 0) {
            System.out.println("called uncacheCanvases with no slides");
            return;
        }
        // Wraps around the list. For example, with 5 slides and index 0 the targets are current 0,
        // next 1 and previous 4, and an index of -1 maps to 4.
        int i1 = (index + slides.getNumSlides()) % slides.getNumSlides();
        int i2 = (index + slides.getNumSlides() + 1) % slides.getNumSlides();
        int i3 = (index + slides.getNumSlides() - 1) % slides.getNumSlides();

        // Without neighbors only the current slot is filled. The -1 targets match no canvas, so
        // every old neighbor is cached.
        if (!includeNeighbors) {
            i2 = -1;
            i3 = -1;
        }

        UncachedCanvas[] newSet = new UncachedCanvas[3];

        UncachedCanvas[] oldSet = new UncachedCanvas[] { currentCanvas,
                nextCanvas, previousCanvas };

        for (int i = 0; i < oldSet.length; i++) {
            if (oldSet[i] == null) {
                continue;
            }
            // Each old canvas fills the first slot whose target matches its index. With one or two
            // slides several targets can be equal, so the remaining equal slots get new canvases
            // with their own images.
            int t = oldSet[i].index;
            if (t == i1) {
                newSet[0] = oldSet[i];
            }
            else if (t == i2) {
                newSet[1] = oldSet[i];
            }
            else if (t == i3) {
                newSet[2] = oldSet[i];
            }
            else {
                oldSet[i].cache();
            }
        }

        if (newSet[0] == null && i1 != -1) {
            newSet[0] = new UncachedCanvas(i1);
        }
        if (newSet[1] == null && i2 != -1) {
            newSet[1] = new UncachedCanvas(i2);
        }
        if (newSet[2] == null && i3 != -1) {
            newSet[2] = new UncachedCanvas(i3);
        }

        // uncache the new set
        for (int i = 0; i < newSet.length; i++) {
            try {
                if (newSet[i] != null) {
                    newSet[i].uncache();
                }
            }
            catch (Exception e) {
                // Remove the corrupted slide
                removeSlide(newSet[i].index);

                // Cache all the canvases that are ready, and null out the
                // currently prepared set of canvases
                for (int k = 0; k < newSet.length; k++) {
                    try {
                        newSet[k].cache();
                    }
                    catch (Exception ex) {
                        ErrorManager.println(ex);
                    }
                    newSet[k] = null;
                }

                // retry with the remaining slides, or give up if none are left
                if (slides.getNumSlides() == 0) {
                    this.stop();
                    MessageDialog.showErrorDialog(host, Strings
                            .getDefaultStrings().getString(
                                    "VisualCanvasSlideShow.CorruptImages"));
                }
                else {
                    uncacheCanvases(index, includeNeighbors);
                }
                return;
            }
            if (newSet[i] != null) {
                // The image is prepared right after loading succeeds, before the next slot is
                // loaded.
                newSet[i].prepImage();
            }
        }

        currentCanvas = newSet[0];
        nextCanvas = newSet[1];
        previousCanvas = newSet[2];
    }

    private void removeSlide(int index) {
        slides.remove(index);
    }

    static {
        // These assignments are kept even though the declarations appear later in the file,
        // because those declarations have no initializers. The tables are static, so cache files
        // are shared by all instances.
        cachedAudioFiles = new Hashtable<String, File>();
        cachedFiles = new Hashtable<Object, File>();
    }

    private static Hashtable<String, File> cachedAudioFiles;

    /**
     * One slide's window-sized rendering and audio, tied to the slide's position in the list at
     * creation time.
     */
    class UncachedCanvas {
        BufferedImage bi;

        AudioEntry audioEntry;

        Slide vc;

        int index;

        public UncachedCanvas(int i) {
            index = i;
            vc = slides.get(i);
        }

        /**
         * Key such as "1920x1080 12345 " built from the window size and the slide hash. A
         * different window size or slide hash gives a different cache entry.
         */
        public Object getKey() {
            String s = "";
            s += window.getWindowWidth() + "x" + window.getWindowHeight() + " ";
            s += vc.getSlideHashCode() + " ";

            return s;
        }

        /**
         * Loads the slide's content only if it has no image yet and no cache file exists for its
         * key. Exceptions propagate to uncacheCanvases, which treats the slide as corrupt.
         */
        public void uncache() throws RuntimeException {
            if (bi != null) {
                return;
            }
            Object key = getKey();
            if (!cachedFiles.containsKey(key)) {
                vc.uncache();
            }
        }

        public void prepImage() {
            if (bi != null) {
                return;
            }
            Object key = getKey();
            // Renders the slide with paintCanvas and takes its audio entry, or reads the cached
            // file into the pooled image and rebuilds audio from the cached audio path, muted if
            // needed.
            bi = checkoutImage();
            File file = cachedFiles.get(key);
            if (file == null) {
                if (debug) {
                    System.out.println("Rendered " + key);
                }
                paintCanvas(vc, bi);
                audioEntry = vc.getAudioEntry();
            }
            else {
                if (debug) {
                    System.out.println("Uncached " + key);
                }
                try {
                    bi = MiscAWT.uncache(bi, file);
                }
                catch (Exception e) {
                    // If reading the file fails, the error is reported once and bi keeps the
                    // checked-out image.
                    ErrorManager.printOnce(e);
                }

                String audioKey = key + " audio";
                this.audioEntry = null;
                File audioFile = cachedAudioFiles.get(audioKey);
                try {
                    if (audioFile != null) {
                        this.audioEntry = new AudioEntry(0, audioFile,
                                audioFile.getName());
                        if (muted) {
                            this.audioEntry.setVolume(0f);
                        }
                    }
                }
                catch (Exception e) {
                    ErrorManager.println(e);
                }
            }
        }

        /**
         * Always lets the slide drop its content. If an image was rendered, it is written to a
         * cache file once per key, the slide's audio file path is recorded once, and the image
         * goes back to the pool. bi is then null, so the next prepImage rebuilds it.
         */
        public void cache() {
            vc.cache();
            Object key = getKey();
            if (this.bi != null) {
                if (!cachedFiles.containsKey(key)) {
                    try {
                        File file = MiscAWT.cache(vc.getSlideHashCode(), bi);
                        if (debug) {
                            System.out.println("cached \"" + key + "\"");
                        }
                        cachedFiles.put(key, file);
                    }
                    catch (Exception e) {
                        ErrorManager.printOnce(e);
                    }
                }

                String audioKey = key + " audio";
                if (!cachedAudioFiles.containsKey(audioKey)) {
                    AudioEntry ae = vc.getAudioEntry();
                    if (ae != null) {
                        File file = ae.getFile();
                        cachedAudioFiles.put(audioKey, file);
                    }
                }
                checkinImage(this.bi);
                this.bi = null;
            }
        }
    }

    private static Hashtable<Object, File> cachedFiles;

    /**
     * Time the last transition ended; the worker's auto-advance timing is measured from here.
     */
    long lastTransitionFinished = 0;

    Runnable slideShowWorker = new Runnable() {
        @Override
        public void run() {
            long t = System.currentTimeMillis();
            // Waits about 500 ms after the window is shown before the first poll.
            while (System.currentTimeMillis() - t < 500) {
                try {
                    Thread.sleep(10);
                }
                catch (Exception e) {
                    java.lang.Thread.yield();
                }
            }
            System.out.println("reached 1");
            int focusCtr = 0;
            // The outer loop restarts the inner polling loop after an exception; both end once the
            // window is hidden.
            while (window.isVisible()) {
                System.out.println("reached 2");
                try {
                    while (window.isVisible()) {
                        t = System.currentTimeMillis();
                        try {
                            Thread.sleep(5);
                        }
                        catch (Exception e) {
                            java.lang.Thread.yield();
                        }

                        // While the requested slide is on screen, the worker asks for focus on the
                        // first 10 idle polls, clears the loading message, and auto-advances once
                        // slideDuration has passed since the last transition, but only when
                        // controls are hidden and the show is not paused.
                        if (requestedCanvasIndex == displayedCanvasIndex) {
                            if (focusCtr < 10) {
                                requestFocus();
                                grabFocus();

                                focusCtr++;
                            }

                            if (idlerVisible) {
                                idlerVisible = false;
                                paintNow();
                            }
                            else if (!controlsVisible && !paused) {
                                long t2 = System.currentTimeMillis();
                                if (t2 - lastTransitionFinished >= slideDuration) {
                                    goNext(false);
                                }
                            }
                        }
                        else {
                            // First slide: show the loading message and blend from a black image
                            // into the requested slide. Only the requested canvas is prepared
                            // first; its neighbors are prepared after the black image is returned
                            // to the pool.
                            if (currentImage == null) {
                                idlerVisible = true;
                                paintNow();
                                BufferedImage bi = checkoutImage();
                                Graphics g = bi.createGraphics();
                                g.setColor(blankScreenColor);
                                g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                                g.dispose();

                                currentImage = bi;

                                uncacheCanvases(requestedCanvasIndex, false);

                                idlerVisible = false;
                                transition(bi, currentCanvas.bi,
                                        BricTransitionRenderer.BLEND,
                                        requestedCanvasIndex);
                                controls.pageLabel.setText(currentCanvas.vc
                                        .getName());

                                // transition() has already set currentImage to the slide's image,
                                // so the black image can go back to the pool.
                                checkinImage(bi);
                                // prepare image
                                uncacheCanvases(requestedCanvasIndex, true);
                            }
                            else {
                                // detect what kind of transition we should go
                                // with
                                BufferedImage lastImage = currentImage;
                                // Uses an already prepared canvas for the transition if one holds
                                // the requested index. Otherwise the set is recentered first and
                                // the transition runs from the newly prepared canvas.
                                UncachedCanvas c[] = { previousCanvas,
                                        currentCanvas, nextCanvas };
                                boolean transitioned = false;
                                for (int i = 0; i < c.length; i++) {
                                    if (c[i] == null) {
                                        continue;
                                    }
                                    else if (c[i].index == requestedCanvasIndex
                                            && !transitioned) {
                                        idlerVisible = false;
                                        transition(currentImage, c[i].bi,
                                                slideShowSettings
                                                        .getTransitionName(),
                                                requestedCanvasIndex);
                                        controls.pageLabel.setText(c[i].vc
                                                .getName());
                                        transitioned = true;
                                    }
                                }
                                // uncache the entire list of canvases
                                uncacheCanvases(requestedCanvasIndex, true);
                                if (!transitioned) {
                                    c = new UncachedCanvas[] { previousCanvas,
                                            currentCanvas, nextCanvas };
                                    for (int i = 0; i < c.length; i++) {
                                        if (c[i] == null) {
                                            continue;
                                        }
                                        else if (c[i].index == requestedCanvasIndex) {
                                            idlerVisible = false;
                                            transition(
                                                    currentImage,
                                                    c[i].bi,
                                                    slideShowSettings
                                                            .getTransitionName(),
                                                    requestedCanvasIndex);
                                            controls.pageLabel.setText(c[i].vc
                                                    .getName());
                                            transitioned = true;
                                        }
                                    }
                                }
                                // The image shown before the transition usually belongs to a
                                // canvas. It goes back to the pool only if no held canvas still
                                // uses it and it is not already pooled, which avoids a second
                                // check-in after the canvas was cached.
                                if (previousCanvas == null
                                        || lastImage != previousCanvas.bi) {
                                    if (currentCanvas == null
                                            || lastImage != currentCanvas.bi) {
                                        if ((nextCanvas == null
                                                || lastImage != nextCanvas.bi)
                                                && !images.contains(lastImage)) {
                                            checkinImage(lastImage);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (IllegalStateException e) {
                    // IllegalStateException is reported only once; any other exception is logged
                    // every time.
                    ErrorManager.printOnce(e);
                }
                catch (Exception e) {
                    ErrorManager.println(e);
                }
            }
        }
    };

    public static void showDialog(JFrame host) {
        showDialog(host, null);
    }

    public static void showDialog(JFrame host, String title) {
        // Opens the slide show settings dialog centered on screen.
        VCSSDialog vcssDialog = new VCSSDialog(host, title);
        vcssDialog.pack();
        WindowManager.centerWindow(vcssDialog);
        vcssDialog.show();
    }

    public static void startSlideShow(javax.swing.JFrame host,
            VisualCanvas openDocs[]) {
        // Builds the settings dialog without showing it and starts the show from its current
        // settings.
        VCSSDialog vcssDialog = new VCSSDialog(host, null);
        vcssDialog.startSlideShow();
    }

    public static DisplayMode[] getDisplayModes() {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice();
        return gd.getDisplayModes();
    }

    public static DisplayMode getDefaultDisplayMode() {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice();
        return gd.getDisplayMode();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Only one of the play and pause buttons is visible at a time; pause hides pause and shows
     * play.
     */
    public void pause() {
        System.out.println("pausing");
        paused = true;

        controls.pauseButton.setVisible(false);
        controls.playButton.setVisible(true);
    }

    public void resume() {
        System.out.println("resuming");
        paused = false;

        controls.pauseButton.setVisible(true);
        controls.playButton.setVisible(false);
    }

    /**
     * Records the request for the worker. For user requests it also decides whether to show the
     * loading message at once.
     */
    public void setCanvas(int index, boolean userRequested) {
        if (debug) {
            System.out.println("requestedCanvasIndex = " + index);
        }
        requestedCanvasIndex = index;

        if (!userRequested) {
            return;
        }

        boolean available = false;
        boolean almostAvailable = false;
        UncachedCanvas c[] = { previousCanvas, currentCanvas, nextCanvas };
        for (int i = 0; i < c.length; i++) {
            if (c[i] != null) {
                if (c[i].index == requestedCanvasIndex) {
                    available = true;
                }
                // The message is skipped when a held canvas is within one index of the request,
                // including the wrap between the first and last slide. For example, with 10 slides
                // and canvases at 4, 5 and 6, a request for 7 is near and a request for 0 is not.
                if ((Math.abs(c[i].index - requestedCanvasIndex) <= 1.5)
                        || ((c[i].index == 0) && (requestedCanvasIndex == slides
                                .getNumSlides() - 1))
                        || ((requestedCanvasIndex == 0) && (c[i].index == slides
                                .getNumSlides() - 1))) {
                    almostAvailable = true;
                }
            }
        }

        if (!available && !almostAvailable) {
            idlerVisible = true;
        }
    }

    private void setSlideDurationInMillis(long ms) {
        slideDuration = ms;
    }

    protected void setAudioTrack(File file, float volume) {
        // A null file clears the background track. If the AudioEntry cannot be built, the stack
        // trace is printed and the previous track is kept.
        if (file == null) {
            audio = null;
        }
        else {
            try {
                audio = new AudioEntry(0, file, file.getName());
                audio.setVolume(volume);
                audio.setLooping(true);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps each option combo box to the transition whose options it currently lists. Guava's weak
     * keys compare by identity and do not keep discarded boxes reachable.
     */
    private static Map<LocalizedComboBox, Transition> lastTransitions;

    /**
     * Updates the list of transition options available for the given
     * transition. This method does nothing if the current list of options is the
     * list of options required for the given transition.
     *
     * @param selected
     *            The transition that has just been selected.
     */
    @SuppressWarnings("unchecked")
    public static void updateTransitionOptions(Transition selected,
            LocalizedComboBox transitionOptionBox) {
        if (selected == null) {
            return;
        }

        Object lastTransition = lastTransitions.get(transitionOptionBox);
        if (selected == lastTransition) {
            return;
        }
        lastTransitions.put(transitionOptionBox, selected);
        TransitionOption options[] = selected.getOptions();
        TransitionOption lastOption = (TransitionOption) transitionOptionBox
                .getSelectedItem();
        // The current selection is reselected if the new transition offers an equal option; with
        // nothing selected, the first option is the one looked for.
        if (lastOption == null && options.length > 0) {
            lastOption = options[0];
        }
        transitionOptionBox.removeAllItems();
        if (options.length > 0) {
            transitionOptionBox.setEnabled(true);
            for (int i = 0; i < options.length; i++) {
                transitionOptionBox.addItem(options[i]);
                if (options[i].equals(lastOption)) {
                    transitionOptionBox.setSelectedIndex(i);
                }
            }
        }
        else {
            // A transition without options disables the box and shows only NoOption.
            transitionOptionBox.setEnabled(false);

            transitionOptionBox.addItem(DefaultTransitions.NoOption);
        }
    }

    static {
        // Initializes lastTransitions.
        lastTransitions = new MapMaker().weakKeys().makeMap();
    }

    AudioEntry slide_audio = null;

    /**
     * Animates from bi1 to bi2 in a pooled image over the configured duration, then shows bi2
     * itself and marks the originally requested index as displayed. In every case, including
     * exceptions, the finally block switches slide audio and resets the slide duration.
     */
    private void transition(BufferedImage bi1, BufferedImage bi2,
            Transition transitionName, int originalRequestedIndex) {

        try {
            TransitionOption transitionOption = slideShowSettings
                    .getTransitionOption();

            // A null or Random transition is replaced with a random candidate, repeating until the
            // pick is not Random itself.
            while (transitionName == null
                    || transitionName.getName().equals("Random")) {
                Transition[] candidates = TransitionManager.getTransitions(
                        true, false, false, new int[] { 0, 1 });
                transitionName = candidates[(int) (Math.random() * candidates.length)];
            }

            // A transition other than the configured one, such as a random pick, gets a random
            // option from its own list, or null if it has none.
            if (!transitionName.equals(slideShowSettings.getTransitionName())) {
                TransitionOption[] options = transitionName.getOptions();
                if (options == null || options.length == 0) {
                    transitionOption = null;
                }
                else {
                    transitionOption = options[(int) (Math.random() * options.length)];
                }
            }

            BufferedImage dest = null;
            Dimension d2 = new Dimension(bi1.getWidth(), bi1.getHeight());
            if (transitionName != null) {
                TransitionManager
                        .prepareTransition(transitionName, transitionOption, d2);

                long t = System.currentTimeMillis();
                dest = checkoutImage();
                float progress = 0;
                boolean firstFrame = true;

                // A transition named None is painted once at full progress with no animation loop.
                if (transitionName.getName().equalsIgnoreCase("None")) {
                    progress = 1;
                    Graphics2D g = dest.createGraphics();

                    TransitionManager.paintTransition(g, bi1, bi2,
                            transitionName, transitionOption, progress,
                            firstFrame);
                    firstFrame = false;
                    g.dispose();

                    currentImage = dest;
                }
                else {
                    while (System.currentTimeMillis() - t < slideShowSettings
                            .getTransitionDurationInMillis()) {
                        // Progress is elapsed time over the duration, clamped to 0..1. For
                        // example, 250 ms into a 1000 ms transition gives 0.25.
                        progress = System.currentTimeMillis() - t;
                        progress /= slideShowSettings
                                .getTransitionDurationInMillis();
                        if (progress < 0) {
                            progress = 0;
                        }
                        if (progress > 1) {
                            progress = 1;
                        }
                        synchronized (dest) {
                            Graphics2D g = dest.createGraphics();

                            TransitionManager.paintTransition(g, bi1, bi2,
                                    transitionName, transitionOption, progress,
                                    firstFrame);
                            firstFrame = false;
                            g.dispose();
                        }
                        currentImage = dest;

                        paintNow();
                    }
                }
            }
            currentImage = bi2;
            paintNow();
            if (dest != null) {
                checkinImage(dest);
            }
            // Uses the index requested when this transition began, so a newer request stays
            // pending for the worker.
            displayedCanvasIndex = originalRequestedIndex;
            lastTransitionFinished = System.currentTimeMillis();

            TransitionManager
                    .finishedTransition(transitionName, transitionOption, d2);
        }
        finally {
            // We have to be aware of which slide is done transitioning, because
            // we may have moved to another slide during the transition
            if (slide_audio != null) {
                slide_audio.stopPlaying();
            }

            // Plays audio for the canvas that now holds the displayed index. Neighbors are checked
            // because the current slot may already have moved to another slide.
            UncachedCanvas displayedCanvas = currentCanvas;
            if (nextCanvas != null
                    && nextCanvas.index == displayedCanvasIndex) {
                displayedCanvas = nextCanvas;
            }
            else if (previousCanvas != null
                    && previousCanvas.index == displayedCanvasIndex) {
                displayedCanvas = previousCanvas;
            }

            Object obj = displayedCanvas.audioEntry;
            if (obj != null && runningSlideShow) {
                slide_audio = (AudioEntry) obj;
                final AudioEntry audioToPlay = slide_audio;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        audioToPlay.play(System.currentTimeMillis(), true);
                    }
                };
                thread.start();

                System.out.println("Waiting: "
                        + slideShowSettings.isWaitingForSound());
                System.out.println("Original: "
                        + slideShowSettings.getDefaultSlideDurationInMillis());
                System.out.println("Audio: " + slide_audio.getDuration());

                // When waiting for sound and the audio is longer, the slide lasts as long as the
                // audio. For example, 8.5 s of audio against a 5000 ms default gives 8500 ms.
                if (slideShowSettings.isWaitingForSound()
                        && slide_audio.getDuration() * 1000 > slideShowSettings
                                .getDefaultSlideDurationInMillis()) {
                    setSlideDurationInMillis((long) (slide_audio.getDuration() * 1000));
                }
                else {
                    setSlideDurationInMillis(slideShowSettings
                            .getDefaultSlideDurationInMillis());
                }
            }
            else {
                setSlideDurationInMillis(slideShowSettings
                        .getDefaultSlideDurationInMillis());
            }

        }
    }

    /**
     * Fits the slide inside the image at the smaller of the two scale ratios, centered on a
     * background fill.
     */
    protected void paintCanvas(Slide vc, BufferedImage bi) {
        float w, h, wRatio, hRatio, ratio;
        wRatio = bi.getWidth() / (float) vc.getWidth();
        hRatio = bi.getHeight() / (float) vc.getHeight();
        ratio = wRatio;
        // For example, a 1920 x 1080 image and an 800 x 600 slide give ratios 2.4 and 1.8. The 1.8
        // ratio yields a 1440 x 1080 area starting at x = 240.
        if (hRatio < ratio) {
            ratio = hRatio;
        }

        w = vc.getWidth() * ratio;
        h = vc.getHeight() * ratio;

        // COMPUTE MATRIX TO PUT COMPLETE CANVAS ONTO SCREEN
        AffineTransform stretch = AffineTransformUtils.createTransform(
                new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight()),
                new Rectangle2D.Double(bi.getWidth() / 2 - w / 2,
                        bi.getHeight() / 2 - h / 2, w, h));

        Graphics2D g = bi.createGraphics();
        g.setRenderingHints(VisualComponent.qualityHints);
        g.setColor(slideBackgroundColor);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.setTransform(stretch);
        vc.paint(g, true);
        g.dispose();
    }

    public void goNext(boolean userRequested) {
        // At the last slide a non-looping show stops. A looping show reshuffles (only for random
        // order) and wraps to 0; with 5 slides, 4 becomes 0.
        if (slideCtr == slides.getNumSlides() - 1) {
            if (!slideShowSettings.isLooping()) {
                stop();
                return;
            }
            shuffle();
        }
        slideCtr = (slideCtr + 1) % slides.getNumSlides();
        setCanvas(slideCtr, userRequested);
    }

    public void goPrevious(boolean userRequested) {
        // At slide 0 a non-looping show stops. A looping show reshuffles and wraps to the last
        // slide.
        if (slideCtr == 0) {
            if (!slideShowSettings.isLooping()) {
                stop();
                return;
            }
            shuffle();
        }
        slideCtr = (slideCtr - 1 + slides.getNumSlides()) % slides.getNumSlides();
        setCanvas(slideCtr, userRequested);
    }

    protected void shuffle() {
        // Only random-order shows are reshuffled.
        if (!slideShowSettings.isOrderRandom()) {
            return;
        }

        slides.shuffle();
    }

    protected void paintNow() {
        // Asks for an asynchronous window repaint while the window is visible. Swing may merge
        // several requests, so not every transition frame is necessarily painted.
        if (!window.isVisible()) {
            return;
        }

        window.repaint();
    }

    public void setHost(JFrame host) {
        this.host = host;
    }

    /**
     * Bottom toolbar with a sound toggle, the slide name label, previous, play and pause (only one
     * visible), stop and next.
     */
    class NewControls extends AbstractT4LToolbar {
        private static final long serialVersionUID = 1L;

        private JButton pauseButton;

        private JButton playButton;

        private JLabel pageLabel;

        public NewControls() {
            super(true);
            setLayout(new java.awt.GridBagLayout());

            String pathToMainIcon = "ib/pixie/resources/fullscreenVolume.png";

            JButton volumeButton = new ToolbarButton(pathToMainIcon,
                    "Pixie.fullscreen.volume", 5, false, true);
            add(volumeButton, 16, 24, false);

            volumeButton.setSelected(true);
            volumeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Selected means sound on; deselecting the button mutes the show.
                    setMuted(!volumeButton.isSelected());
                }
            });

            pageLabel = new JLabel();

            playButton = new ToolbarButton(
                    "ib/pixie/resources/fullscreenPlay.png",
                    "Pixie.fullscreen.play");
            playButton.setVisible(false);

            playButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SlideShow.this.resume();
                }
            });

            pauseButton = new ToolbarButton(
                    "ib/pixie/resources/fullscreenPause.png",
                    "Pixie.fullscreen.pause");
            pauseButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SlideShow.this.pause();
                }
            });

            JButton stopButton = new ToolbarButton(
                    "ib/pixie/resources/fullscreenStop.png",
                    "Pixie.fullscreen.stop");
            stopButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SlideShow.this.stop();
                }
            });

            JButton previousPageButton = new ToolbarButton(
                    "resources/statusPrevious.png", "Pixie.prevPage");
            previousPageButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.out.println("Clicked prev");
                    SlideShow.this.goPrevious(true);
                }
            });

            JButton nextPageButton = new ToolbarButton(
                    "resources/statusNext.png", "Pixie.nextPage");
            nextPageButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    System.out.println("Clicked next");
                    SlideShow.this.goNext(true);
                }
            });

            setBorder(new PartialLineBorder(new java.awt.Color(0x577DAE), true,
                    false, false, false));

            addGap();
            add(pageLabel, 16, 8, false);
            add(previousPageButton, 4, 4, false);
            add(playButton, 4, 4, false);
            add(pauseButton, 4, 4, false);
            add(stopButton, 4, 4, false);
            add(nextPageButton, 4, 16, false);
        }
    }

    /**
     * Frame that owns the full-screen window and anchors dialogs. On Windows it ignores repaints
     * while the show runs.
     */
    JFrame host = null;

    /**
     * Toolbar created in buildWindow; pause, resume and the worker's slide name updates all go
     * through it.
     */
    private NewControls controls;
}
