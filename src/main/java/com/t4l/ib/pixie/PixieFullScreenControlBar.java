/*
 * Builds the control bar of a full-screen slideshow window: toolbar buttons, keyboard bindings for
 * paging, volume and pause, and a compact error display. While the window is visible, the bar
 * installs its own feedback manager, error handler and global dialog factory, so that dialogs open
 * as modal internal frames inside the window; when the window hides, it restores the originals it
 * captured in the constructor. A lazily created master Playback loops the slideshow's background
 * sound. The sound's volume is the product of the master volume, the settings volume and, when
 * ducking is on, the ducking volume. Both volume controls are also attached to every
 * VisualPlayback that getPlayback returns. The preferences dialog locks the document, edits a
 * cloned copy of the slideshow settings, and applies them through an action whose hook releases
 * the locks and refreshes the audio.
 */
package com.t4l.ib.pixie;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.VolumeControl;
import com.t4l.awt.MiscAWT;
import com.t4l.border.PartialLineBorder;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.error.IgnorableErrorHandler;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.action.ReplaceSettingsSlideShowAction;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.swing.AbstractDialog;
import com.t4l.swing.AbstractDialogFactory;
import com.t4l.swing.BlockingPane;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.FeedbackManager;
import com.t4l.swing.SmallViewFeedbackManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.timing.AudioScheduleItem;
import com.t4l.timing.Playback;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.timing.VisualPlayback;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MenuComponent;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class PixieFullScreenControlBar extends PixieStatusBar {
    /**
     * Volume listener attached to both volume controls; any change re-runs refreshBackgroundAudio,
     * which recomputes the background volume (the stored entry is not read here).
     */
    class ChangeMasterAudioVolumeListener implements ChangeListener {
        AudioEntry masterAudio;

        public ChangeMasterAudioVolumeListener(final AudioEntry masterAudio) {
            this.masterAudio = masterAudio;
        }

        public void stateChanged(final ChangeEvent e) {
            refreshBackgroundAudio();
        }
    }

    /**
     * Set once the window is hidden while no preferences dialog is open; from then on getPlayback
     * returns null, so pausing and control updates skip slide playback.
     */
    private boolean disposed = false;
    /**
     * Count of preferences dialogs currently open; the window's hide handler disposes the
     * playbacks only while this is zero.
     */
    private int showingPreferences = 0;
    /**
     * Created on first use by getMasterPlayback; in the shown code it holds only the
     * background-audio schedule item.
     */
    private Playback masterPlayback;
    protected FullScreenWindow window;
    /**
     * Shared with each VisualPlayback from getPlayback and multiplied into the background volume;
     * toggleVolume flips it between 0 and 1.
     */
    VolumeControl masterVolume = new VolumeControl();
    /**
     * Passed to each VisualPlayback as its ducking control; its value scales the background sound
     * only when the settings have ducking enabled.
     */
    VolumeControl duckingVolume = new VolumeControl();

    /**
     * Small error display placed in the bar: queued throwables are shown one at a time in a label
     * that fades in, stays for MAX_DURATION, then fades out.
     */
    static class SmallErrorHandler extends JComponent implements ErrorHandler {
        private static final long serialVersionUID = 1L;

        /**
         * displayedAt stays -1 until updateComponents first shows the record, so the display time
         * counts from first appearance, not from when the error was recorded.
         */
        class ThrowableRecord {
            final Throwable throwable;
            final long timeRecorded;
            long displayedAt = -1;

            ThrowableRecord(final Throwable throwable, final long timeRecorded) {
                this.throwable = throwable;
                this.timeRecorded = timeRecorded;
            }
        }

        /**
         * A single runnable shared by the list listener and the timer, so both schedule the same
         * refresh through MiscAWT.invokeLater.
         */
        Runnable updateComponentsRunnable = new Runnable() {
            public void run() {
                updateComponents();
            }
        };

        /**
         * Milliseconds a record stays on screen, measured from displayedAt, before its fade-out
         * begins.
         */
        private static long MAX_DURATION = 4000;
        /**
         * Queue of ThrowableRecords; the head (index 0) is the one being shown.
         */
        ObservableList records = new ObservableList();
        ListDataListener listDataListener = new ListDataListener() {
            public void contentsChanged(final ListDataEvent arg0) {
                MiscAWT.invokeLater(updateComponentsRunnable);
            }

            public void intervalAdded(final ListDataEvent e) {
                contentsChanged(e);
            }

            public void intervalRemoved(final ListDataEvent e) {
                contentsChanged(e);
            }
        };

        /**
         * Ticks every 50 ms while records exist, and each tick moves the label alpha by 10. A full
         * fade from 255 to 0 therefore takes 26 ticks, about 1.3 seconds.
         */
        Timer timer = new Timer(50, new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                MiscAWT.invokeLater(updateComponentsRunnable);
            }
        });

        JLabel label = new JLabel();

        SmallErrorHandler() {
            // Any add or remove on the queue triggers a refresh, which is how a new error first
            // becomes visible.
            records.addUnsynchronizedListener(listDataListener, false, false);

            // A single cell with full weights, so the label fills the whole component.
            setLayout(new GridBagLayout());
            final GridBagConstraints c = new GridBagConstraints();
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 0;
            c.gridy = 0;
            add(label, c);

        }

        /**
         * Errors are declined by returning false, as is any throwable once more than two records
         * are queued, so at most three wait at once. Throwables that IgnorableErrorHandler reports
         * as ignorable return true without being queued.
         */
        public boolean handleThrowable(final Object source, final Throwable t) {
            if (t instanceof Error) {
                return false;
            }
            if (records.size() > 2) {
                return false;
            }
            if (!IgnorableErrorHandler.isIgnorable(t)) {
                records.add(new ThrowableRecord(t, System.currentTimeMillis()));
            }
            return true;
        }

        /**
         * Only UserFriendlyException shows its own localized message; every other throwable shows
         * the generic "unknownError" string.
         */
        protected String getText(final Throwable t) {
            if (t instanceof UserFriendlyException) {
                return t.getLocalizedMessage();
            } else {
                return Strings.Get("unknownError");
            }
        }

        /**
         * Runs under the queue's lock. The component is visible only while records exist, and the
         * timer runs only then. For the head record: the first call stamps displayedAt; within
         * 4000 ms each tick raises alpha by 10 (capped at 255); after that each tick lowers it by
         * 10. At alpha 0 the head is removed. The removal fires the list listener, so the next
         * record starts from alpha 0 and fades in. Example: alpha 255 at 4000 ms reaches 5, then 0
         * on the 26th tick, and is removed.
         */
        protected void updateComponents() {
            synchronized (records) {
                setVisible(records.size() > 0);
                if (records.size() > 0) {
                    timer.start();
                    final long t = System.currentTimeMillis();
                    final ThrowableRecord record = (ThrowableRecord) records
                            .get(0);
                    if (record.displayedAt == -1) {
                        record.displayedAt = t;
                    }
                    label.setText(getText(record.throwable));
                    final long elapsed = t - record.displayedAt;
                    if (elapsed > MAX_DURATION) {
                        Color c = label.getForeground();
                        c = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math
                                .max(c.getAlpha() - 10, 0));
                        label.setForeground(c);

                        if (c.getAlpha() == 0) {
                            records.remove(0);
                        }
                    } else {
                        Color c = label.getForeground();
                        c = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math
                                .min(c.getAlpha() + 10, 255));
                        label.setForeground(c);
                    }
                } else {
                    timer.stop();
                }

                // Publishes the current visibility as a client property on the parent, for its
                // layout to read while an error is on screen.
                final JComponent parent = (JComponent) getParent();
                if (parent != null) {
                    parent.putClientProperty(
                            "FloatingBarLayout.forceVisible",
                            new Boolean(isVisible()));
                }
            }
        }
    }

    /**
     * Created in installUI and registered with ErrorManager only while the bar is active.
     */
    SmallErrorHandler errorHandler;
    /**
     * Captured in the constructor before any activation, and put back by setActive(false).
     */
    AbstractDialogFactory originalDialogFactory;
    FeedbackManager originalFeedbackManager;
    private static final long serialVersionUID = 1L;

    AbstractAction fullScreenPreviousAction;
    AbstractAction toggleVolumeAction;
    AbstractAction showPrefsAction;
    AbstractAction fullScreenNextAction;
    LocalizedButton saveButton;
    LocalizedButton prefsButton;
    LocalizedButton volumeButton;
    LocalizedButton pauseButton;
    LocalizedButton playButton;
    SmallViewFeedbackManager feedbackManager;

    /**
     * Pause and play route to setPaused, and save only clears its selected state. After any click,
     * updateControls is queued on the event thread.
     */
    ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
            final Object source = e.getSource();
            if (source == pauseButton) {
                setPaused(true);
            } else if (source == playButton) {
                setPaused(false);
            } else if (source == saveButton) {
                saveButton.setSelected(false);
            } 
            MiscAWT.invokeLater(new Runnable() {
                public void run() {
                    updateControls();
                }
            });
        }
    };

    /**
     * A dialog factory built to create instances of
     * <code>InternalFrameDialog</code>
     */
    AbstractDialogFactory customDialogFactory = new InternalFrameDialogFactory();

    /**
     * A <code>JInternalFrame</code> subclass that implements
     * <code>AbstractDialog</code>
     */
    class InternalFrameDialog extends JInternalFrame implements AbstractDialog {
        /**
         * Covers the whole window beneath the dialog while it shows: it sits on PALETTE_LAYER,
         * below the dialog's MODAL_LAYER.
         */
        private static final long serialVersionUID = 1L;
        final BlockingPane blocker = new BlockingPane();
        /**
         * True when this dialog did the pausing, so hiding it resumes playback only in that case.
         */
        boolean paused = false;

        /**
         * Both the blocker and the frame are added to the window's layered pane at once, so window
         * must already be set, as the outer constructor does before any dialog can be created.
         */
        public InternalFrameDialog() {
            blocker.setVisible(false);
            PixieFullScreenControlBar.this.window.getLayeredPane().add(blocker,
                    JLayeredPane.PALETTE_LAYER);
            PixieFullScreenControlBar.this.window.getLayeredPane().add(this,
                    JLayeredPane.MODAL_LAYER);
            if (!OSTricks.usingMac) {
                setFrameIcon(new ImageIcon(Tech4Learning.frameIconImage));
            }
        }

        /**
         * With null, as showPreferences passes, the frame is centred in its parent. Example: an
         * 800x600 parent and a 300x200 frame give location (250, 200).
         */
        public void setLocationRelativeTo(final Component w) {
            final int width = getWidth();
            final int height = getHeight();
            if (w == null) {
                final Dimension parentSize = getParent().getSize();
                setLocation(parentSize.width / 2 - width / 2, parentSize.height
                        / 2 - height / 2);
            } else {
                final Point center = new Point(w.getWidth() / 2,
                        w.getHeight() / 2);
                SwingUtilities.convertPoint(w, center, this);
                setLocation(center.x - width / 2, center.y - height / 2);
            }
        }

        /**
         * Showing pauses running playback, repaints inherited panel backgrounds, sizes the blocker
         * to the window, and shows the frame. makeModal then blocks, so it must follow
         * super.setVisible: otherwise isShowing is false and the loop exits at once. Hiding
         * resumes playback only if this dialog paused it, and returns focus to the canvas panel.
         */
        public void setVisible(final boolean b) {
            if (b) {
                if (!isPaused()) {
                    paused = true;
                    setPaused(true);
                }

                // Content is made opaque with a copied background so the internal frame does not
                // show the window through it.
                fixBackgroundColor(getContentPane());
                ((JComponent) getContentPane()).setOpaque(true);

            }
            final Dimension d = new Dimension(window.getWidth(), window
                    .getHeight());
            if (blocker != null) {
                blocker.setSize(d);
                blocker.setVisible(b);
            }
            super.setVisible(b);

            if (b && blocker != null) {
                makeModal();
            }
            if (!b) {
                if (paused) {
                    setPaused(false);
                }
                vcp.requestFocus();
            }
        }

        /**
         * Blocks the caller until the frame is hidden. On the event thread it pumps the system
         * queue itself, so the UI keeps working and setVisible(true) returns only after the dialog
         * closes; showPreferences relies on this to read the footer result. Off the event thread
         * it polls every 10 ms.
         */
        protected void makeModal() {
            try {
                if (SwingUtilities.isEventDispatchThread()) {
                    final EventQueue theQueue = getToolkit()
                            .getSystemEventQueue();
                    while (isShowing()) {
                        // getNextEvent blocks until an event arrives; an interruption ends the
                        // loop through the outer catch.
                        final AWTEvent event = theQueue.getNextEvent();
                        final Object source = event.getSource();
                        if (event instanceof ActiveEvent) {
                            ((ActiveEvent) event).dispatch();
                        } else if (source instanceof Component) {
                            final Component comp = (Component) source;
                            comp.dispatchEvent(event);
                        } else if (source instanceof MenuComponent) {
                            ((MenuComponent) source).dispatchEvent(event);
                        } else {
                            System.err.println("Unable to dispatch: " + event);
                        }
                    }
                } else {

                    while (isShowing()) {
                        try {
                            Thread.sleep(10);
                        } catch (final Exception e) {
                            /* IGNORED */
                        }
                    }

                }
            } catch (final InterruptedException ignored) {
            }

        }

        /**
         * Default panel color from the look and feel. goodBackground is a separate plain Color
         * with the same RGB; if the look and feel supplies a UIResource color, the copy is not
         * one.
         */
        private Color panelBackground = UIManager
                .getColor("Panel.background");
        private Color goodBackground = new Color(panelBackground
                        .getRed(), panelBackground.getGreen(),
                panelBackground.getBlue());

        /**
         * Walks every descendant; Color.equals compares RGB and alpha, so only components still on
         * the exact default background are changed.
         */
        private void fixBackgroundColor(final Component c) {
            if (c.getBackground().equals(panelBackground)) {
                c.setBackground(goodBackground);
            }
            if (c instanceof Container) {
                final Container container = (Container) c;
                for (int i = 0; i < container.getComponentCount(); i++) {
                    fixBackgroundColor(container.getComponent(i));
                }
            }
        }
    }

    /**
     * Every dialog it creates is an InternalFrameDialog inside this bar's window; the component
     * argument is ignored.
     */
    class InternalFrameDialogFactory extends AbstractDialogFactory {
        public InternalFrameDialogFactory() {
        }

        public AbstractDialog createDialog(final
        		Component c) {
            return new InternalFrameDialog();
        }
    }

    public PixieFullScreenControlBar(final PixieFrame frame,
            final FullScreenWindow window, final VisualCanvasPanel newCanvas) {
        super(frame, newCanvas);
        this.window = window;
        updateControls();

        saveButton.addActionListener(buttonListener);
        playButton.addActionListener(buttonListener);
        pauseButton.addActionListener(buttonListener);

        // Refreshes the buttons whenever the canvas panel reports a "VisualCanvas Property"
        // change.
        newCanvas.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                if ("VisualCanvas Property".equals(evt
                        .getPropertyName())) {
                    updateControls();
                }
            }
        });

        // The originals are read here, before the window is shown, because setActive(true)
        // replaces both globally.
        originalFeedbackManager = frame.getFeedbackManager();
        originalDialogFactory = AbstractDialogFactory.getGlobal();
        // Shown activates the bar. Hidden always deactivates it, but the playbacks are disposed,
        // and disposed set, only when no preferences dialog is open.
        window.addComponentListener(new ComponentAdapter() {
            public void componentShown(final ComponentEvent e) {
                setActive(true);
            }

            public void componentHidden(final ComponentEvent e) {
                if (showingPreferences == 0) {
                    final Playback pb1 = getPlayback();
                    final Playback pb2 = getMasterPlayback();
                    if (pb1 != null) {
                        pb1.dispose();
                    }
                    if (pb2 != null) {
                        pb2.dispose();
                    }
                    disposed = true;
                }
                setActive(false);
            }
        });

        // Keeps the volume button's selected state in step with the master volume.
        masterVolume.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                updateControls();

            }
        });
        // Schedules the background sound from the current settings as soon as the bar exists.
        refreshBackgroundAudio();

    }

    /**
     * Guards setActive so repeated show or hide events install or restore the globals only once
     * per transition.
     */
    private boolean active = false;

    private void setActive(final boolean b) {
        if (active == b) {
            return;
        }
        active = b;
        if (b) {
            frame.setFeedbackManager(feedbackManager);
            ErrorManager.addErrorHandler(errorHandler);
            AbstractDialogFactory.setGlobal(customDialogFactory);
        } else {
            frame.setFeedbackManager(originalFeedbackManager);
            AbstractDialogFactory.setGlobal(originalDialogFactory);

            ErrorManager.removeErrorHandler(errorHandler);
        }
    }

    private AudioEntry definedBackgroundAudio = null;

    /**
     * Brings the background sound into line with the slideshow settings. Sound off: any existing
     * entry is dropped. Same file still on: the entry is kept and only its volume is recomputed.
     * Otherwise the master playback is reset and a new looping entry is scheduled at time 0.
     * Volume example: master 1, settings volume 0.5 and ducking 0.4 give 0.2 with ducking on, and
     * 0.5 with it off.
     */
    protected void refreshBackgroundAudio() {
        final DocumentEditor docEditor = vcp.getDocumentEditor();
        final VisualCanvasSlideShowSettings settings = SlideShowEditor
                .getSlideShowSettings(docEditor);

        File file = settings.getBackgroundSoundFile();
        final boolean playAudio = settings.isUsingBackgroundSound();
        if (!playAudio) {
            file = null;
        }

        // The existing entry's file is compared with MiscIO.equals; a match with sound still on
        // leaves file null so no second entry is created.
        if (definedBackgroundAudio != null) {
            if (playAudio
                    && MiscIO.equals(definedBackgroundAudio.getFile(), file, 0x4000L)) {
                // the file is already defined. no need to add it again.
                file = null;
            } else {
                // On a change or when sound is off, the master playback is reset and the entry
                // forgotten, so the block below can schedule a replacement.
                getMasterPlayback().resetPage();
                definedBackgroundAudio = null;
            }
        }
        if (file != null) {

                try {
                    // If AudioEntry throws UnsupportedEncodingException, definedBackgroundAudio
                    // stays null and the volume step below is skipped.
                    definedBackgroundAudio = new AudioEntry(file);
                    definedBackgroundAudio.setName(file.getName());

                    if (definedBackgroundAudio != null) {
                        definedBackgroundAudio.setLooping(true);
                        // make it loop enough to keep an 'endless' loop
                        if (definedBackgroundAudio.isLooping()) {
                            // Sets the duration to 100000 times the natural duration so the loop
                            // does not end during a show.
                            definedBackgroundAudio
                                    .setDuration(definedBackgroundAudio
                                            .getNaturalDuration() * 100000);
                        }
                        // One listener watches both controls, so master or ducking changes re-run
                        // this method, which then only updates the volume.
                        final ChangeListener changeListener = new ChangeMasterAudioVolumeListener(
                                definedBackgroundAudio);
                        masterVolume.addChangeListener(changeListener);
                        duckingVolume.addChangeListener(changeListener);

                        final AudioScheduleItem item = new AudioScheduleItem(
                                definedBackgroundAudio, null);
                        getMasterPlayback().addScheduleItem(item, 0, false);
                    }

                } catch (final UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

        }
        if (definedBackgroundAudio != null) { // update volume if it already
            // exists

            final float master = masterVolume.get();
            final float backgroundVolume = settings
                    .getBackgroundSoundVolume();
            final float ducking = settings.isDucking() ? duckingVolume
                    .get() : 1;

            final float volume = master * backgroundVolume * ducking;
            definedBackgroundAudio.setVolume(volume);
        }
    }

    /**
     * Pauses or resumes slide playback and the background sound together, then refreshes the play
     * and pause buttons.
     */
    public void setPaused(final boolean b) {
        final VisualPlayback playback = getPlayback();
        if (playback != null) {
            playback.setPaused(b);
        }
        final Playback masterPlayback = getMasterPlayback();
        if (masterPlayback != null) {
            masterPlayback.setPaused(b);
        }
        updateControls();
    }

    /**
     * getMasterPlayback creates a playback when none exists, so the master playback's state
     * decides the answer here.
     */
    public boolean isPaused() {
        final Playback masterPlayback = getMasterPlayback();
        if (masterPlayback != null) {
            return masterPlayback.isPaused();
        }
        final VisualPlayback playback = getPlayback();
        if (playback != null) {
            return playback.isPaused();
        } else {
            return true;
        }
    }

    /**
     * Null after disposal. Otherwise it looks up the VisualPlayback for this frame and canvas
     * panel and reattaches the shared volume controls on each call.
     */
    protected VisualPlayback getPlayback() {
        if (disposed) {
            return null;
        }
        final VisualPlayback pb = VisualPlayback.get(frame, vcp);
        pb.setVolumeControl(masterVolume);
        pb.setDuckingVolumeControl(duckingVolume);
        return pb;
    }

    /**
     * Lazy creation, so callers never receive null from this method.
     */
    protected Playback getMasterPlayback() {
        if (masterPlayback == null) {
            masterPlayback = new Playback();
        }

        return masterPlayback;
    }

    /**
     * Marks the show view as current and shows exactly one of play and pause. After disposal the
     * playback is null and counts as not paused, so pause stays visible. The volume button is
     * selected above 0.5, and paging buttons are enabled only when a neighbour canvas exists.
     */
    protected void updateControls()
    {
        super.updateControls();
        viewShowButton.setSelected(true);
        viewPageButton.setSelected(false);
        viewStoryboardButton.setSelected(false);

        final VisualPlayback playback = getPlayback();
        final boolean paused = (playback == null) ? false : playback.isPaused();
        pauseButton.setVisible(!paused);
        playButton.setVisible(paused);

        volumeButton.setSelected(masterVolume.get() > .5);

        final VisualCanvas next = getCanvas(true);
        final VisualCanvas previous = getCanvas(false);

        previousPageButton.setEnabled(previous != null);
        nextPageButton.setEnabled(next != null);
    }

    /**
     * Builds the buttons from the frame's actions, replaces the paging buttons' actions with ones
     * that move the canvas panel, binds the keyboard, and lays out the bar. The error handler and
     * feedback manager are created here because setActive and the constructor use them.
     */
    protected void installUI() {
        saveButton = frame.actions.makeToolbarButton(
                frame.actions.saveImage, false, true);
        prefsButton = frame.actions.makeToolbarButton(
                frame.actions.slideshowPrefs, false, false);
        volumeButton = frame.actions.makeToolbarButton(
                frame.actions.volume, false, false);
        pauseButton = frame.actions.makeToolbarButton(
                frame.actions.slideshowPause, false, false);
        playButton = frame.actions.makeToolbarButton(
                frame.actions.slideshowPlay, false, false);

        feedbackManager = new SmallViewFeedbackManager();
        errorHandler = new SmallErrorHandler();

        // Reuses the page buttons' text and icons so the new actions look like the ones they
        // replace.
        fullScreenNextAction = new AbstractAction(nextPageButton.getText(),
                nextPageButton.getIcon()) {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(final ActionEvent e) {
                final VisualCanvas nextCanvas = getCanvas(true);
                if (nextCanvas != null) {
                    vcp.setCanvas(nextCanvas);
                }
            }
        };

        fullScreenPreviousAction = new AbstractAction(previousPageButton.getText(), 
                previousPageButton.getIcon()) {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(final ActionEvent e) {
                final VisualCanvas previous = getCanvas(false);
                if (previous != null) {
                    vcp.setCanvas(previous);
                }
            }
        };

        showPrefsAction = new AbstractAction(prefsButton.getText(), prefsButton
                .getIcon()) {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(final ActionEvent e) {
                showPreferences();
            }
        };

        toggleVolumeAction = new AbstractAction(volumeButton.getText(),volumeButton.getIcon()) {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(final ActionEvent e) {
                toggleVolume();
            }
        };

        prefsButton.setAction(showPrefsAction);
        nextPageButton.setAction(fullScreenNextAction);
        previousPageButton.setAction(fullScreenPreviousAction);
        volumeButton.setAction(toggleVolumeAction);

        // The platform's menu-shortcut modifier; shortcut plus right or left arrow pages forward
        // or back.
        final int shortcutKeyMask = Toolkit.getDefaultToolkit()
        		.getMenuShortcutKeyMask();
        VisualCanvasPanel.defineAction(vcp, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
                 shortcutKeyMask), fullScreenNextAction, true);
        VisualCanvasPanel.defineAction(vcp,KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 
        		shortcutKeyMask), fullScreenPreviousAction, true);

        // A second paging pair, period and comma, adds modifier bit 1 to the shortcut mask.
        VisualCanvasPanel.defineAction(vcp,KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
                 1 + shortcutKeyMask), fullScreenNextAction, true);
        VisualCanvasPanel.defineAction(vcp,KeyStroke.getKeyStroke(KeyEvent.VK_COMMA,
                 1 + shortcutKeyMask), fullScreenPreviousAction,
                true);

        // Shortcut plus period, without the extra bit, toggles the master volume.
        VisualCanvasPanel.defineAction(vcp,KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
                 shortcutKeyMask), toggleVolumeAction, true);

        // Space toggles pause, except while a text box is being edited, so typing a space does not
        // stop the show.
        VisualCanvasPanel.defineAction(vcp, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,
                0), new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                if (!vcp.isTextBoxInEditingMode()) {
                    setPaused(!isPaused());
                }
            }
        }, true);

        
        setLayout(new GridBagLayout());
        add(saveButton, 16, 4, false);
        add(prefsButton, 4, 16, false);

        addSeparator();

        add(viewLabel, 16, 24, false);
        add(viewPageButton, 4, 4, false);
        add(viewStoryboardButton, 4, 4, false);
        add(viewShowButton, 4, 0, false);

        addSeparator();

        add(talkButton, 16, 4, false);
        add(volumeButton, 4, 4, false);
        add(feedbackManager, 16, 16, false);
        add(errorHandler, 16, 16, false);
        addGap();
        add(pageLabel, 16, 4, false);
        add(previousPageButton, 4, 4, false);
        add(playButton, 4, 4, false);
        add(pauseButton, 4, 4, false);
        add(nextPageButton, 4, 16, false);

        saveButton.setToolTipText(new LocalizedString.Basic("Pixie.fullscreen.saveTip"));
        saveButton.setText(new LocalizedString.Basic("Pixie.fullscreen.save"));
        
       
        // Draws a line on one side of the bar's border only, in the given color.
        setBorder(new PartialLineBorder(new Color(0x577DAE), true, false,
                false, false));
    }

    /**
     * Null when the panel has no canvas or the current canvas has no neighbour in that direction.
     */
    private VisualCanvas getCanvas(final boolean next) {
        final VisualCanvas vc = vcp.getCanvas();
        if (vc != null) {
            if (next) {
                return vc.getNextCanvas();
            } else {
                return vc.getPreviousCanvas();
            }
        } else {
            return null;
        }
    }

    /**
     * Mute or full volume only: 0.3 becomes 1, and 0.8 becomes 0. The change listeners then update
     * the button and the background volume.
     */
    protected void toggleVolume() {
        final float v = masterVolume.get(); // toggle master volume
        if (v > 0.5) {
            masterVolume.set(0);
        } else {
            masterVolume.set(1);
        }
    }

    /**
     * Locks the whole document before editing a copy of the slide show settings. If the lock
     * fails, nothing is shown. Each exit path releases the locks exactly once: the action hook on
     * OK, the locked-error branch, or the cancel branch.
     */
    protected void showPreferences() {
        // One transaction ID ties lock acquisition to the single release on whichever path runs
        // below.
        final long transactionID = Action.ActionIDGenerator.nextLong();
        final Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock
        		.lockProperties(frame.getDocumentEditor().getDocument().getRoot());
        final boolean acquired = frame.getActionManager().acquireLocks(
                transactionID, locks);
        // Locks not acquired means no dialog; nothing is held, so nothing needs releasing.
        if (!acquired) {
            return;
        }

        // An inspector with no editors and no library, used only to host the slideshow sheet.
        final Inspector inspector = new Inspector(frame) {
            private static final long serialVersionUID = 1L;

            protected Editor[] createEditors() {
                return new Editor[] {};
            }

            public LibraryPanel getLibrary() {
                return null;
            }
        };

        // Headers are the panel background darkened by 20 per channel and clamped at 0. Example:
        // (238,238,238) becomes (218,218,218); a missing color falls back to gray (128,128,128),
        // giving (108,108,108).
        final HeaderLabelFactory headerLabelFactory = new HeaderLabelFactory() {

            public LocalizedLabel createHeader(final LocalizedString text) {
                final LocalizedLabel label = new LocalizedLabel(text);
                Color color = UIManager.getColor("Panel.background");
                if (color == null) {
                    color = Color.gray;
                }
                color = new Color(Math.max(0, color.getRed() - 20), Math.max(
                        0, color.getGreen() - 20), Math.max(0, color.getBlue() - 20));
                label.setBackground(color);
                label.setOpaque(true);
                label.setBorder(new EmptyBorder(3, 5, 3, 5));
                label.putClientProperty("standardize", Boolean.FALSE);
                label.putClientProperty("tintable", Boolean.FALSE);
                label.putClientProperty("JComponent.sizeVariant", "small");
                return label;
            }
        };

        inspector.setHeaderLabelFactory(headerLabelFactory);

        DocumentEditor docEditor = vcp.getDocumentEditor();
        final VisualCanvasSlideShowSettings oldSettings = SlideShowEditor
                .getSlideShowSettings(docEditor);
        // Edits go to a clone, so Cancel leaves the document's settings untouched.
        final VisualCanvasSlideShowSettings editableSettings = oldSettings
                .cloneSettings();

        final SlideshowInspectorSheet sheet = new SlideshowInspectorSheet(
                frame, inspector, editableSettings);

        inspector.addSheet(sheet);
        inspector.updateSheet();
        sheet.updateEditors(true);

        // Width follows the main inspector's maximum and height is fixed at 365.
        final Dimension size = new Dimension(frame.getInspector()
                .getMaximumWidth(), 365);
        inspector.setPreferredSize(size);

        final JPanel realContent = new JPanel(new GridBagLayout());

        final DialogFooter footer = DialogFooter.createDialogFooter(
                new JComponent[] {}, DialogFooter.OK_CANCEL_OPTION,
                DialogFooter.OK_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);

        final GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 10, 10);

        realContent.add(inspector, c);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0;
        realContent.add(footer, c);

        // While active, the global factory is customDialogFactory, so this yields an
        // InternalFrameDialog whose setVisible(true) blocks until it closes.
        final AbstractDialog dialog = AbstractDialogFactory.getGlobal()
        		.createDialog(window);
        dialog.getContentPane().add(realContent);

        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // The counter stops the window's hide handler from disposing playback while the dialog is
        // open; finally restores it even if showing throws.
        showingPreferences++;
        try {
            dialog.setVisible(true);
        } finally {
            showingPreferences--;
        }

        // OK is detected by comparing the footer's last selected component with its OK button;
        // anything else, including Escape, counts as cancel.
        if (footer.getLastSelectedComponent() == footer
                .getButton(DialogFooter.OK_OPTION)) {
            // the locks are released by the action hook
            docEditor = vcp.getDocumentEditor();
            final Action.InitiatingActionContext context = docEditor
                    .getActionManager().newActionContext();
            final Action action;
            try {
                action = new ReplaceSettingsSlideShowAction(context,
						editableSettings);
                // When the hook runs, it releases the locks and then reapplies the background
                // sound from the new settings.
                action.addActionHook(new ActionHook() {
                    public void run(final Action.ActionContext context,
                            final Action action) {
                        context.getDocumentEditor().getActionManager()
                                .releaseLocks(transactionID, locks);

                        refreshBackgroundAudio();
                    }
                });
                docEditor.getActionManager().perform(action);
            } catch (final LockedException e) {
                e.printStackTrace();
                frame.getActionManager().releaseLocks(transactionID, locks);
            }

        } else { // Cancelled
            // Cancel: the edited clone is discarded and the locks are released.
            frame.getActionManager().releaseLocks(transactionID, locks);

        }
    }

    /**
     * Recursively colors every JPanel and makes it opaque. Other JComponents keep their own color,
     * but their children are still visited.
     */
    protected void setBackground(final JComponent jc, final Color background) {
        if (jc instanceof JPanel) {
            jc.setBackground(background);
            jc.setOpaque(true);
        }
        for (int i = 0; i < jc.getComponentCount(); i++) {
            if (jc.getComponent(i) instanceof JComponent) {
                setBackground((JComponent) jc.getComponent(i), background);
            }
        }
    }
}
