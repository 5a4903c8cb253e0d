/*
 * Builds a Swing control bar that drives a DSFiltergraph and reshapes its controls to suit the
 * kind of graph attached. Plain movies get step buttons and a time field. DVDs get menu navigation
 * plus chapter and title pickers, DV and HDV tapes get transport buttons, capture graphs a state
 * label and record button, and BDA graphs an EPG text area in place of the slider. Editable movies
 * gain a selection row. Graph events arrive through propertyChange, a low-priority UpdateThread
 * polls the play position every updateRate milliseconds, and the updatingSlider flag marks
 * programmatic slider moves so the slider listener does not seek back. A global
 * KeyEventDispatcher, registered in setFiltergraph and removed on CLOSED, maps keys to playback,
 * volume and DVD navigation.
 */
package de.rennotro.dsj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * Lays itself out as a BorderLayout: a thin raised strip North, the volume/stop/play group West,
 * the position slider (or export panel, or EPG area) in Center, a type-specific controlPanel East,
 * and South either a thin strip or the editing row. It listens to the attached graph for its event
 * codes and to the keyboard focus manager for application-wide key presses.
 */
public class SwingMovieController extends JPanel implements KeyEventDispatcher, PropertyChangeListener {
    /**
     * Graph currently driven. It is null before one is set and again after a CLOSED event, which
     * is why the listeners check it before acting.
     */
    private DSFiltergraph filtergraph;
    /**
     * Width follows the media width, falling back to 320 when that reports 0. Height is 32, or 40
     * while the editing row is shown. getPreferredSize returns this value as is.
     */
    private Dimension preferredSize;
    private JButton volumeButton, playButton, stopButton, stepBackButton, stepForwardButton,
            chapterPrevButton, chapterNextButton,
            recordButton, referenceRecordButton;
    private VolumeDialog volumeDialog;
    private JProgressBar progressBar;
    private JSlider positionSlider;
    private ImageIcon playIcon, pauseIcon, stepForwardIcon;
    private JPanel controlPanel;
    private JPanel exportPanel;
    private JPanel southPanel, editingPanel;
    private JLabel captureStateLabel, exportLabel;
    /**
     * True while the controller itself moves positionSlider. PositionSliderChangeListener returns
     * early while it is set, so a programmatic update never turns into a seek on the graph.
     */
    private boolean updatingSlider;
    /**
     * Pause flag of UpdateThread. The thread waits while it is true, and it is flipped only
     * through pauseOrResume so each change happens under the thread's monitor.
     */
    private boolean threadPaused;
    private boolean enabled;
    /**
     * suppressChapterEvents blocks chapter playback while the chapter list is refilled. exporting
     * is true from EXPORT_STARTED or SAVE_STARTED until endExport. editingControlsShown tells
     * event handlers whether selectionBar may be used. showSelectionText lets the idle selection
     * text be drawn. keyDispatcherRegistered keeps the dispatcher from being added twice.
     */
    private boolean suppressChapterEvents, threadRunning, exporting, exportNearlyDone,
            editingControlsShown, showSelectionText = true, keyDispatcherRegistered;
    private JTextField timeField, selectionField;
    private JTextArea epgArea;
    private float volume;
    private LookAndFeel savedLookAndFeel;
    private SelectionBar selectionBar;
    /**
     * Sleep in milliseconds between two UpdateThread polls, so the default gives two slider
     * updates per second; setUpdateRate changes it.
     */
    private int updateRate = 500;
    /**
     * lastType is the graph type whose controls are built; starting at -1 makes the first graph
     * always build them. selectionMark is the selection end in media time while a selection is
     * shown and Integer.MAX_VALUE when none is. dragStart is the lower limit for dragging the end.
     * frameDurationMs is one frame's length for formatTime. When durationMs is 0, slider and time
     * updates are skipped. frameDisplayMode chooses frame counts over clock time.
     */
    private int lastType = -1, exportProgress, dragStart, selectionMark = Integer.MAX_VALUE,
            frameDurationMs, recordingCounter, durationMs, frameDisplayMode;
    private long duration;
    private UpdateThread updateThread;

    /**
     * Builds the default movie-style controls with no graph. A graph is attached later through
     * setFiltergraph, which also starts the polling thread and key handling.
     */
    public SwingMovieController() {
        preferredSize = new Dimension(320, 32);

        init(null);
    }

    /**
     * Builds the bar for the given graph straight away; the graph's media width sets the bar
     * width.
     */
    public SwingMovieController(DSFiltergraph filtergraph) {
        preferredSize = new Dimension(320, 32);

        init(filtergraph);
    }

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    /**
     * Creates every fixed part of the bar, then hands controlPanel to setFiltergraph or
     * initDefaultControls. The look and feel active on entry is saved first and set again at the
     * end, and setFiltergraph restores it for tape layouts too. Any exception is printed and
     * leaves the bar partly built.
     */
    private void init(DSFiltergraph filtergraph) {
        try {
            savedLookAndFeel = UIManager.getLookAndFeel();
            if (filtergraph != null) {
                this.filtergraph = filtergraph;
                // Only the width is taken from the media; the bar itself keeps its 32 pixel
                // height.
                preferredSize = new Dimension((int) this.filtergraph.getMediaDimension().getWidth(), 32);
                if (preferredSize.getWidth() == 0) {
                    preferredSize = new Dimension(320, 32);
                }
            }

            setLayout(new BorderLayout());
            setPreferredSize(new Dimension((int) preferredSize.getWidth(), 32));

            // Raised strip above the controls. southPanel below is its twin, which
            // showEditingControls swaps out for the editing row and hideEditingControls puts back.
            JPanel jp = new JPanel();
            jp.setPreferredSize(new Dimension((int) preferredSize.getWidth(), 4));
            jp.setBorder(new BevelBorder(BevelBorder.RAISED));
            add("North", jp);

            southPanel = new JPanel();
            southPanel.setPreferredSize(new Dimension((int) preferredSize.getWidth(), 4));
            southPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
            add("South", southPanel);

            // Kept off-screen until EXPORT_STARTED or SAVE_STARTED puts it in the Center slot in
            // place of the slider; endExport takes it out again.
            exportPanel = new JPanel(new BorderLayout());
            progressBar = new JProgressBar(0, 100);
            progressBar.setPreferredSize(new Dimension(230, 15));
            exportLabel = new JLabel("exporting", JLabel.CENTER);
            exportPanel.add("North", exportLabel);
            exportPanel.add("Center", progressBar);

            exportPanel.setBackground(Color.darkGray);
            exportLabel.setForeground(Color.white);

//volume, stop, play
            JPanel vp = new JPanel(new GridLayout(1, 3));
            vp.setBackground(Color.gray);
            vp.setPreferredSize(new Dimension(75, 20));
            vp.setBorder(new EmptyBorder(0, 5, 0, 0));

            volumeButton = new JButton(new ImageIcon(loadImage("img/Volume16.gif")));
            volumeButton.setFocusPainted(false);
            volumeButton.addActionListener(new VolumeButtonListener(this));

            playIcon = new ImageIcon(loadImage("img/Play16.gif"));
            pauseIcon = new ImageIcon(loadImage("img/Pause16.gif"));
            playButton = new JButton(playIcon);
            // DV cameras get a disabled main play button; their playback runs through the tape
            // buttons built in setFiltergraph.
            if (this.filtergraph != null) {
                playButton.setEnabled(!(this.filtergraph instanceof DSDVCam));
            }
            playButton.setFocusPainted(false);
            playButton.addActionListener(new PlayButtonListener(this));

            stopButton = new JButton(new ImageIcon(loadImage("img/Stop16.gif")));
            stopButton.setToolTipText("stop (cancel when exporting)");
            stopButton.setFocusPainted(false);
            // While an export runs, stop cancels a movie export instead of stopping the graph. In
            // both cases the main play button goes back to the play icon, and graph errors are
            // ignored.
            stopButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    try {
                        DSFiltergraph graph = SwingMovieController.this.filtergraph;
                        if (graph != null) {
                            if (exporting) {
                                if (graph.type == DSFiltergraph.MOVIE) ((DSMovie) graph).cancelExport();
                            } else graph.stop();
                            playButton.setIcon(playIcon);
                        }
                    } catch (Exception ex) {
                    }
                }
            });


            vp.add(volumeButton);
            vp.add(stopButton);
            vp.add(playButton);

            add("West", vp);

            // Without a graph the slider spans 0..100. With one it spans the graph's duration, so
            // a slider value is a media time that can be passed straight to setTimeValue.
            int duration = 100;
            if (filtergraph != null) {
                duration = filtergraph.getDuration();
                if (duration >= 2147463647) {
                    positionSlider = new JSlider(0, 100, 0);
                    positionSlider.setEnabled(false);
                }
            }
            try {
                // Major ticks fall every 36000 units when the duration is above 36000 and every
                // 600 otherwise: a 120000 long movie gets a tick every 36000, a 30000 long one
                // every 600. The same rule is applied again in setFiltergraph.
                positionSlider = new JSlider(0, duration, 0);
                positionSlider.setBackground(Color.darkGray);
                positionSlider.setForeground(Color.lightGray);
                positionSlider.setMajorTickSpacing(duration > 36000 ? 36000 : 600);
                positionSlider.setPaintTicks(true);
                positionSlider.setPreferredSize(new Dimension(250, 23));
                // A Metal look-and-feel client property that fills the track up to the thumb;
                // other looks and feels ignore it.
                positionSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);
                positionSlider.addChangeListener(new PositionSliderChangeListener(this));
                add("Center", positionSlider);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Loaded here, before controlPanel is filled, because initDefaultControls uses this
            // icon for its step forward button.
            stepForwardIcon = new ImageIcon(loadImage("img/StepForward16.gif"));
            controlPanel = new JPanel(new GridLayout(1, 2));
            // With a graph, setFiltergraph fills controlPanel for the graph's type; without one
            // the movie-style default controls are built.
            if (this.filtergraph != null) {
                setFiltergraph(this.filtergraph);
            } else {
                initDefaultControls();
            }
            add("East", controlPanel);

            try {
                // Puts back the look and feel saved on entry; a failure here is ignored.
                UIManager.setLookAndFeel(savedLookAndFeel);
            } catch (Exception ex) {
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Attaches a graph and adapts the bar to it; inactive graphs are ignored. Polling is paused
     * and updatingSlider is set for the whole rebuild so neither the thread nor the slider
     * listener acts on half-built controls, and both are released at the end. Controls are rebuilt
     * only when the type differs from lastType, so a second graph of the same type keeps the
     * existing buttons, which still work because every listener reads the filtergraph field.
     * GRAPH_CHANGED calls this again with the refreshed graph.
     */
    public void setFiltergraph(DSFiltergraph fg) {
        try {
            if (!fg.getActive()) return;

            // pauseOrResume(false) pauses the thread only when it is running; a paused thread
            // stays paused.
            if (updateThread != null) updateThread.pauseOrResume(false);
            updatingSlider = true;

            // The bar grows to 40 only when the same editable movie is set again. A non-editable
            // movie, or any other graph while a selection bar exists, drops the editing row.
            int height = 32;
            if (fg == filtergraph && filtergraph instanceof DSMovie) {
                if (!((DSMovie) filtergraph).getEditable()) hideEditingControls();
                else height = 40;
            } else if (selectionBar != null) hideEditingControls();

            filtergraph = fg;
            duration = filtergraph.getDuration();

            try {
                // Frame length from the frame rate: 25 fps gives (int)(1000/25) = 40, and 29.97
                // fps gives (int)33.37 = 33. A graph that cannot report a rate falls back to 40.
                frameDurationMs = (int) (1000f / filtergraph.getFrameRate());
            } catch (DSJException ex) {
                frameDurationMs = 40;
            }
            positionSlider.setMaximum((int) duration);
            // From here on the graph's events reach propertyChange, which picks its action from
            // the event code.
            filtergraph.addPropertyChangeListener(this);
            durationMs = (int) duration;

            // Layout work happens only on a type change; lastType is updated after the branch so
            // the next call can compare.
            if (filtergraph.type != lastType) {

                // DVD layout. Any editing row is removed first. controlPanel then gets a cross of
                // menu buttons (West), chapter step buttons around a chapter picker (Center) and a
                // title picker (East).
                if (filtergraph instanceof DSDvd) {
                    if (selectionBar != null) {
                        remove(editingPanel);
                        selectionBar = null;
                        setPreferredSize(new Dimension((int) preferredSize.getWidth(), 32));
                        add("South", southPanel);
                    }

                    controlPanel.removeAll();
                    controlPanel.setLayout(new BorderLayout());
                    controlPanel.setBackground(Color.gray);
                    controlPanel.setPreferredSize(new Dimension(224, 20));
                    controlPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

// menu navigation
                    JPanel mp = new JPanel(new BorderLayout());
                    mp.setBackground(Color.gray);
                    mp.setBorder(new EmptyBorder(0, 4, 0, 4));
                    JPanel lp = new JPanel(new BorderLayout());
                    lp.setBackground(Color.gray);
                    lp.add("North", Box.createRigidArea(new Dimension(8, 6)));
                    JButton left = new JButton(new ImageIcon(loadImage("img/left.gif")));
                    left.setPreferredSize(new Dimension(8, 8));
                    left.setBorderPainted(false);
                    left.setFocusPainted(false);
                    left.setBackground(Color.gray);
                    // Each arrow and the centre button send one checked navigation command to the
                    // DVD; failures are ignored.
                    left.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent e) {
                            if (filtergraph != null) {
                                try {
                                    ((DSDvd) filtergraph).navigateChecked(DSDvd.NAV_LEFT, 0, 0);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    });
                    lp.add("Center", left);
                    lp.add("South", Box.createRigidArea(new Dimension(8, 6)));
                    mp.add("West", lp);
                    JPanel cmp = new JPanel(new BorderLayout());
                    JButton up = new JButton(new ImageIcon(loadImage("img/up.gif")));
                    up.setPreferredSize(new Dimension(10, 6));
                    up.setFocusPainted(false);
                    up.setBorderPainted(false);
                    up.setBackground(Color.gray);
                    up.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent e) {
                            if (filtergraph != null) {
                                try {
                                    ((DSDvd) filtergraph).navigateChecked(DSDvd.NAV_UP, 0, 0);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    });
                    cmp.add("North", up);
                    JButton center = new JButton(new ImageIcon(loadImage("img/enter.gif")));
                    center.setPreferredSize(new Dimension(10, 8));
                    center.setFocusPainted(false);
                    center.setBorderPainted(false);
                    center.setBackground(Color.gray);
                    center.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent e) {
                            if (filtergraph != null) {
                                try {
                                    ((DSDvd) filtergraph).navigateChecked(DSDvd.NAV_SELECT, 0, 0);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    });
                    cmp.add("Center", center);
                    JButton down = new JButton(new ImageIcon(loadImage("img/down.gif")));
                    down.setPreferredSize(new Dimension(10, 6));
                    down.setFocusPainted(false);
                    down.setBorderPainted(false);
                    down.setBackground(Color.gray);
                    down.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent e) {
                            if (filtergraph != null) {
                                try {
                                    ((DSDvd) filtergraph).navigateChecked(DSDvd.NAV_DOWN, 0, 0);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    });
                    cmp.add("South", down);
                    mp.add("Center", cmp);
                    JPanel rp = new JPanel(new BorderLayout());
                    rp.setBackground(Color.gray);
                    rp.add("North", Box.createRigidArea(new Dimension(8, 6)));
                    JButton right = new JButton(new ImageIcon(loadImage("img/right.gif")));
                    right.setPreferredSize(new Dimension(8, 8));
                    right.setFocusPainted(false);
                    right.setBorderPainted(false);
                    right.setBackground(Color.gray);
                    right.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent e) {
                            if (filtergraph != null) {
                                try {
                                    ((DSDvd) filtergraph).navigateChecked(DSDvd.NAV_RIGHT, 0, 0);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    });
                    rp.add("Center", right);
                    rp.add("South", Box.createRigidArea(new Dimension(8, 6)));
                    mp.add("East", rp);

//chapters
                    JPanel chp = new JPanel(new BorderLayout());

                    // Steps one chapter back; the matching button on the other side steps one
                    // forward.
                    chapterPrevButton = new JButton(new ImageIcon(loadImage("img/StepBack16.gif")));
                    chapterPrevButton.setPreferredSize(new Dimension(22, 20));
                    chapterPrevButton.setFocusPainted(false);
                    chapterPrevButton.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent e) {
                            try {
                                if (filtergraph != null) ((DSDvd) filtergraph).chapterStep(-1);
                            } catch (Exception ex) {
                            }
                        }
                    });

                    // Entry 0 is a label, so a picker index equals the chapter number it shows:
                    // choosing "chapter 3" at index 3 calls playChapter(3).
                    String[] chapters = new String[1];
                    chapters[0] = "chapter: ";
                    final JComboBox chapterDropDown = new JComboBox(chapters);
                    for (int i = 0; i < ((DSDvd) filtergraph).getNumChapters(); i++) {
                        chapterDropDown.addItem("chapter " + String.valueOf(i + 1));
                    }
                    chapterDropDown.setBorder(new LineBorder(Color.darkGray, 2));
                    chapterDropDown.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent e) {
                            try {
                                // Skipped while the title listener refills the list, because
                                // removing and adding items can change the selection and fire
                                // action events that would otherwise start playback.
                                if (!suppressChapterEvents)
                                    ((DSDvd) filtergraph).playChapter(chapterDropDown.getSelectedIndex());
                            } catch (Exception ex) {
                            }
                        }
                    });

                    chapterNextButton = new JButton(new ImageIcon(loadImage("img/StepForward16.gif")));
                    chapterNextButton.setPreferredSize(new Dimension(22, 20));
                    chapterNextButton.setFocusPainted(false);
                    chapterNextButton.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent e) {
                            try {
                                if (filtergraph != null) ((DSDvd) filtergraph).chapterStep(1);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    chp.add("West", chapterPrevButton);
                    chp.add("Center", chapterDropDown);
                    chp.add("East", chapterNextButton);

                    String[] titles = new String[1];
                    titles[0] = "title: ";
                    // Same label-first scheme as the chapters: index n selects "title n".
                    final JComboBox titleSelect = new JComboBox(titles);
                    for (int i = 0; i < ((DSDvd) filtergraph).getNumTitles(); i++) {
                        titleSelect.addItem("title " + String.valueOf(i + 1));
                    }
                    titleSelect.setBorder(new LineBorder(Color.darkGray, 2));
                    // A title switch returns that title's chapter count, and the chapter picker is
                    // refilled to match. The flag is cleared in finally so an exception cannot
                    // leave chapter choices blocked.
                    titleSelect.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent e) {
                            try {
                                suppressChapterEvents = true;
                                int numChapters = ((DSDvd) filtergraph).gotoTitle(titleSelect.getSelectedIndex());
                                chapterDropDown.removeAllItems();
                                chapterDropDown.addItem("chapter: ");
                                for (int i = 0; i < numChapters; i++) {
                                    chapterDropDown.addItem("chapter " + String.valueOf(i + 1));
                                }
                            } catch (Exception ex) {
                            } finally {
                                suppressChapterEvents = false;
                            }
                        }
                    });


                    controlPanel.add("West", mp);
                    controlPanel.add("Center", chp);
                    controlPanel.add("East", titleSelect);

                } else if (filtergraph instanceof DSDVCam || filtergraph instanceof DSHDVTape) {
                    if (selectionBar != null) hideEditingControls();

                    playButton.setEnabled(false);

                    controlPanel.removeAll();
                    controlPanel.setLayout(new BorderLayout());
                    controlPanel.setBackground(Color.gray);
                    controlPanel.setPreferredSize(new Dimension(310, 20));
                    controlPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

                    final JPanel transp = new JPanel(new GridLayout(1, 3));
                    transp.setPreferredSize(new Dimension(70, 20));

                    JPanel transFunc = new JPanel(new GridLayout(1, 6));
                    transFunc.setPreferredSize(new Dimension(140, 20));

                    JButton rew1 = new JButton(new ImageIcon(loadImage("img/Rewind16.gif")));
                    rew1.setToolTipText("rewind");
                    rew1.setFocusPainted(false);
                    rew1.addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent e) {
                            try {
                                if (filtergraph != null) ((AVCDevice) filtergraph).rewind();
                            } catch (Exception ex) {
                            }
                        }
                    });

                    // Shares the rewind icon with rew1 and the fast-forward pair does the same;
                    // only the tooltips tell them apart.
                    JButton rew2 = new JButton(new ImageIcon(loadImage("img/Rewind16.gif")));
                    rew2.setToolTipText("bwd. scan");
                    rew2.setFocusPainted(false);
                    rew2.addActionListener(new BackwardScanListener(this));

                    stepBackButton = new JButton(new ImageIcon(loadImage("img/StepBack16.gif")));
                    stepBackButton.setToolTipText("step bwd");
                    stepBackButton.setFocusPainted(false);
                    stepBackButton.addActionListener(new TapeStepBackListener(this));

                    stepForwardButton = new JButton(new ImageIcon(loadImage("img/StepForward16.gif")));
                    stepForwardButton.setToolTipText("stepFwd");
                    stepForwardButton.setFocusPainted(false);
                    stepForwardButton.addActionListener(new TapeStepForwardListener(this));

                    JButton ff2 = new JButton(new ImageIcon(loadImage("img/FastForward16.gif")));
                    ff2.setToolTipText("scan fwd.");
                    ff2.setFocusPainted(false);
                    ff2.addActionListener(new ForwardScanListener(this));

                    JButton ff1 = new JButton(new ImageIcon(loadImage("img/FastForward16.gif")));
                    ff1.setToolTipText("ffwd");
                    ff1.setFocusPainted(false);
                    ff1.addActionListener(new FastForwardListener(this));

                    // The tape's own play button, passed to both play and stop listeners so they
                    // can swap its icon.
                    final JButton tPlay = new JButton(new ImageIcon(loadImage("img/Play16.gif")));
                    tPlay.setFocusPainted(false);
                    tPlay.addActionListener(new TapePlayListener(this, tPlay));

                    JButton tStop = new JButton(new ImageIcon(loadImage("img/Stop16.gif")));
                    tStop.setFocusPainted(false);
                    tStop.addActionListener(new TapeStopListener(this, tPlay));

                    recordButton = new JButton(new ImageIcon(loadImage("img/Rec16.gif")));
                    recordButton.setFocusPainted(false);
                    // A DV camera allows recording in camera mode, or in any operation mode other
                    // than preview.
                    if (filtergraph instanceof DSDVCam)
                        recordButton.setEnabled(((DSDVCam) filtergraph).getDeviceMode() == DSDVCam.CAMERA || ((DSDVCam) filtergraph).getOperationMode() != DSDVCam.PREVIEW);
                    recordButton.addActionListener(new TapeRecordListener(this));


                    transp.add(tPlay);
                    transp.add(tStop);
                    transp.add(recordButton);

                    controlPanel.add("West", transp);

                    timeField = new JTextField("00:00:00");
                    timeField.setFont(new Font("Dialog", Font.BOLD, 12));
                    timeField.setEditable(false);
                    timeField.setBackground(Color.darkGray);
                    timeField.setForeground(Color.white);
                    timeField.setBorder(null);
                    timeField.setHorizontalAlignment(JTextField.CENTER);
                    timeField.setPreferredSize(new Dimension(60, 20));
                    controlPanel.add("Center", timeField);

                    transFunc.add(rew1);
                    transFunc.add(rew2);
                    transFunc.add(stepBackButton);
                    transFunc.add(stepForwardButton);
                    transFunc.add(ff2);
                    transFunc.add(ff1);
                    controlPanel.add("East", transFunc);

                    try {
                        UIManager.setLookAndFeel(savedLookAndFeel);
                    } catch (Exception ex) {
                    }

                    // Sets enablement from the device's current modes; later DV_STATE_CHANGED and
                    // HDV_STATE_CHANGED events call enableDVControls again.
                    if (filtergraph instanceof DSDVCam) enableDVControls(((DSDVCam) filtergraph).getDeviceMode(), ((DSDVCam) filtergraph).getOperationMode());
                    else if (filtergraph instanceof DSHDVTape) enableDVControls(((DSHDVTape) filtergraph).getDeviceMode(), ((DSHDVTape) filtergraph).getOperationMode());

                } else if (filtergraph instanceof DSCapture) {
                    if (selectionBar != null) {
                        remove(editingPanel);
                        setPreferredSize(new Dimension((int) preferredSize.getWidth(), 32));
                        selectionBar = null;
                        add("South", southPanel);
                    }

                    controlPanel.removeAll();
                    controlPanel.setBackground(Color.gray);
                    controlPanel.setPreferredSize(new Dimension(80, 20));
                    controlPanel.setLayout(new BorderLayout());
                    controlPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

                    JPanel gridPanel = new JPanel(new GridLayout(2, 1));
                    captureStateLabel = new JLabel("preview", JLabel.CENTER);
                    captureStateLabel.setPreferredSize(new Dimension(58, 20));
                    gridPanel.add(captureStateLabel);
                    gridPanel.setBackground(Color.gray);
                    // A timeField made by an earlier layout is reused. It starts empty, and
                    // UpdateThread writes the two values of getFrameDropInfo into it while
                    // recording.
                    if (timeField == null) {
                        timeField = new JTextField("00:00:00");
                        timeField.setFont(new Font("Dialog", Font.BOLD, 12));
                        timeField.setEditable(false);
                        timeField.setBackground(Color.darkGray);
                        timeField.setForeground(Color.white);
                        timeField.setBorder(null);
                        timeField.setHorizontalAlignment(JTextField.CENTER);
                        timeField.setPreferredSize(new Dimension(60, 20));
                    }
                    timeField.setText("");
                    gridPanel.add(timeField);

                    recordButton = new JButton(new ImageIcon(loadImage("img/Rec16.gif")));
                    recordButton.getAccessibleContext().setAccessibleName("rec");
                    recordButton.setFocusPainted(false);
                    recordButton.setPreferredSize(new Dimension(22, 20));
                    recordButton.setEnabled(((DSCapture) filtergraph).getState() != DSCapture.PREVIEW);
                    recordButton.addActionListener(new CaptureRecordListener(this));

                    controlPanel.add("Center", gridPanel);
                    controlPanel.add("East", recordButton);

                } else if (filtergraph instanceof DSBDAGraph) {
                    if (selectionBar != null) {
                        remove(editingPanel);
                        selectionBar = null;
                        setPreferredSize(new Dimension((int) preferredSize.getWidth(), 32));
                        add("South", southPanel);
                    }

                    epgArea = new JTextArea();
                    epgArea.setFont(new Font("Dialog", Font.PLAIN, 11));
                    epgArea.setBorder(new EmptyBorder(0, 2, 0, 2));
                    epgArea.setBackground(Color.gray);

                    remove(positionSlider);
                    JScrollPane sp = new JScrollPane(epgArea);
                    sp.setBorder(new EmptyBorder(0, 0, 0, 0));
                    sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                    add("Center", sp);

                } else {
                    initDefaultControls();
                }

                lastType = filtergraph.type;

                // A slider removed for a BDA graph is replaced by a new one when a graph of
                // another kind follows. containsSlider only checks this panel's direct children.
                if (!(filtergraph instanceof DSBDAGraph)) {
                    boolean hasSlider = containsSlider();
                    if (!hasSlider) {
                        positionSlider = new JSlider(0, filtergraph.getDuration(), 0);
                        positionSlider.setBackground(Color.darkGray);
                        positionSlider.setForeground(Color.lightGray);
                        positionSlider.setMajorTickSpacing(filtergraph.getDuration() > 36000 ? 36000 : 600);
                        positionSlider.setPaintTicks(true);
                        positionSlider.setPreferredSize(new Dimension(250, 23));
                        positionSlider.putClientProperty("JSlider.isFilled", Boolean.TRUE);
                        positionSlider.addChangeListener(new PositionSliderChangeListener(this));
                        add("Center", positionSlider);
                    }
                }
            }

            // Height stays 32, or 40 when the editable movie was set again above.
            preferredSize = new Dimension((int) filtergraph.getMediaDimension().getWidth(), height);
            if (preferredSize.getWidth() == 0) {
                preferredSize = new Dimension(320, height);
            }

            // The editing row is added once per movie; a non-null selectionBar means it is already
            // shown.
            if ((filtergraph instanceof DSMovie) && ((DSMovie) filtergraph).getEditable() && selectionBar == null) {
                showEditingControls();
            }

            // Resyncs range, ticks and thumb to the graph. updatingSlider is still true, so
            // setValue here does not seek.
            try {
                positionSlider.setMaximum(filtergraph.getDuration());
                positionSlider.setMajorTickSpacing(filtergraph.getDuration() > 36000 ? 36000 : 600);
                positionSlider.setValue(filtergraph.getTime());
            } catch (Exception ex) {
            }

            updatingSlider = false;
            try {
                // The controller is added to the global focus manager only once, so arrow keys and
                // space reach the graph from any component that is not a text component.
                if (!keyDispatcherRegistered) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
                    keyDispatcherRegistered = true;
                }
            } catch (Exception ex) {
            }

            // The first call starts the polling thread; later calls resume the one paused at the
            // top.
            if (updateThread == null) {
                updateThread = new UpdateThread();
                updateThread.start();
            } else {
                updateThread.pauseOrResume(true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks only at this panel's direct children and stops at the first JSlider found.
     */
    private boolean containsSlider() {
        boolean hasSlider = false;
        for (int i = 0; i < getComponentCount(); i++) {
            if (getComponent(i) instanceof JSlider) {
                hasSlider = true;
                break;
            }
        }
        return hasSlider;
    }

    /**
     * id indexes this panel's direct children in add order. After construction without a graph
     * that is 0 North strip, 1 South strip, 2 West group, 3 slider, 4 control panel; other layouts
     * change the order.
     */
    public void setColor(int id, Color color) {
        getComponent(id).setBackground(color);
    }

    /**
     * Takes at least five entries; a null entry keeps the current icon. Entries 1 and 2 replace
     * the play and pause icons that the listeners and UpdateThread swap in later, not the icon
     * shown right now.
     */
    public void setIcons(ImageIcon[] icons) {
        if (icons[0] != null) volumeButton.setIcon(icons[0]);
        if (icons[1] != null) playIcon = icons[1];
        if (icons[2] != null) pauseIcon = icons[2];
        if (icons[3] != null) stepBackButton.setIcon(icons[3]);
        if (icons[4] != null) stepForwardButton.setIcon(icons[4]);
    }

    /**
     * Switches the main buttons and the slider together and records the state for getEnabled. Step
     * buttons exist only in some layouts, hence the null checks. SINK_STATE_CHANGED events call
     * this with 0 or 1.
     */
    public void setEnabled(boolean b) {
        volumeButton.setEnabled(b);
        stopButton.setEnabled(b);
        playButton.setEnabled(b);
        if (stepBackButton != null) stepBackButton.setEnabled(b);
        if (stepForwardButton != null) stepForwardButton.setEnabled(b);
        positionSlider.setEnabled(b);
        enabled = b;

        if (b) {
            updatingSlider = true;
            updatingSlider = false;
        }
    }

    public boolean getEnabled() {
        return enabled;
    }

/**
 * sets the update delay for slider
 * @param msec delay in milliseconds
 */
    public void setUpdateRate(int msec) {
        updateRate = msec;
    }

    /**
     * Reads a classpath resource from the root into a byte array sized by available() and builds
     * the image from those bytes. If that throws, for example because a missing resource gives a
     * null stream, the same name is tried as a file path relative to the working directory.
     * Returns null when both attempts fail.
     */
    private Image loadImage(String imageString) {
        Image im = null;
        try {
            InputStream is = getClass().getResourceAsStream("/" + imageString);
            byte[] imbuffer = new byte[is.available()];
            int len;
            // Keeps reading until the buffer is full or the stream reports its end.
            for (int offset = 0; offset < imbuffer.length; offset += len) {
                len = is.read(imbuffer, offset, is.available());
                if (len < 0) break;
            }
            im = Toolkit.getDefaultToolkit().createImage(imbuffer);
        } catch (Exception ex) {
            try {
                im = Toolkit.getDefaultToolkit().createImage(new File(imageString).getAbsolutePath());
            } catch (Exception simplyFail) {
            }
        }

        return im;
    }

    /**
     * Handles key presses from anywhere in the application except text components, so typing in a
     * field never triggers playback. Returning true consumes the key and false passes it on. Space
     * toggles between rate 0 and 1, rewinding to 0 first when at the end, but then falls through
     * and still returns false. For other graphs up and down change the volume and left and right
     * step one frame. DVDs map arrows, Enter, Backspace and Escape to menu navigation.
     */
    public boolean dispatchKeyEvent(java.awt.event.KeyEvent evt) {
        if (evt.getID() == KeyEvent.KEY_PRESSED && !(evt.getSource() instanceof JTextComponent)) {
            if (evt.getKeyCode() == KeyEvent.VK_SPACE) {
                try {
                    if (filtergraph != null) {
                        if (filtergraph.getTime() >= filtergraph.getDuration())
                            filtergraph.setTimeValue(0);
                        filtergraph.setRate(filtergraph.getRate() == 0 ? 1.0f : 0.0f);
                    }
                } catch (Exception ex) {
                    System.out.println(evt.getID());
                    return true;
                }
            }

            // Arrow keys mean volume and frame steps for every graph except a DVD, where they move
            // the menu cursor.
            if (!(filtergraph instanceof DSDvd)) {
                if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
                    adjustVolume(-0.1f);
                } else if (evt.getKeyCode() == KeyEvent.VK_UP) {
                    adjustVolume(0.1f);
                } else if (evt.getKeyCode() == KeyEvent.VK_LEFT) {
                    stepBy(-1);
                } else if (evt.getKeyCode() == KeyEvent.VK_RIGHT) {
                    stepBy(1);
                } else return false;
            } else {
                if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
                    ((DSDvd) filtergraph).navigate(DSDvd.NAV_DOWN);
                } else if (evt.getKeyCode() == KeyEvent.VK_UP) {
                    ((DSDvd) filtergraph).navigate(DSDvd.NAV_UP);
                } else if (evt.getKeyCode() == KeyEvent.VK_LEFT) {
                    ((DSDvd) filtergraph).navigate(DSDvd.NAV_LEFT);
                } else if (evt.getKeyCode() == KeyEvent.VK_RIGHT) {
                    ((DSDvd) filtergraph).navigate(DSDvd.NAV_RIGHT);
                } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    ((DSDvd) filtergraph).navigate(DSDvd.NAV_SELECT);
                } else if (evt.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    ((DSDvd) filtergraph).navigate(DSDvd.NAV_ROOT);
                } else if (filtergraph.disposed || evt.getKeyCode() != KeyEvent.VK_ESCAPE) {
                    return false;
                } else {
                    ((DSDvd) filtergraph).navigate(DSDvd.NAV_TITLE_MENU);
                }
            }
            return true;
        } else return false;
    }

    /**
     * Steps the graph by the given number of frames, then moves the slider without seeking and,
     * for movie and plain graph types, shows the new time. Stepping can dispose the graph, so that
     * is checked before reading its time. When durationMs is 0 no display update is made.
     */
    private void stepBy(int step) {
        if (filtergraph != null) {
            try {
                filtergraph.step(step);
                if (filtergraph.disposed) return;
                if (durationMs != 0) {
                    updatingSlider = true;
                    int newTime = filtergraph.getTime();
                    positionSlider.setValue(newTime);
                    if (filtergraph.type == DSFiltergraph.MOVIE || filtergraph.type == DSFiltergraph.GRAPH)
                        timeField.setText(formatTime(newTime, false));
                    updatingSlider = false;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Works on a 0..100 scale: the graph volume is read, diff is added, and the result is applied
     * only when it stays strictly between 50 and 100, the volume slider's range. At 75 an up key
     * gives 75.1 and setVolume(0.751); at 99.95 the change is dropped.
     */
    private void adjustVolume(float diff) {
        try {
            if (filtergraph != null) volume = filtergraph.getVolume() * 100f;
            if (filtergraph != null && volume + diff > 50 && volume + diff < 100) {
                volume += diff;
                filtergraph.setVolume(volume / 100f);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Builds the movie-style controlPanel: step back, time field, step forward. For SBE graphs the
     * step buttons are replaced by a reference-record button West and a content-record button
     * East. Both record buttons are always created, but only SBE graphs show them.
     */
    private void initDefaultControls() {
        controlPanel.removeAll();
        controlPanel.setLayout(new BorderLayout());
        controlPanel.setBackground(Color.gray);
        controlPanel.setPreferredSize(new Dimension(110, 20));
        controlPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

        stepBackButton = new JButton(new ImageIcon(loadImage("img/StepBack16.gif")));
        stepBackButton.setFocusPainted(false);
        stepBackButton.setPreferredSize(new Dimension(25, 20));
        stepBackButton.addActionListener(new StepBackButtonListener(this));

        timeField = new JTextField("00:00:00");
        timeField.setFont(new Font("Dialog", Font.BOLD, 12));
        timeField.setEditable(false);
        timeField.setBackground(Color.darkGray);
        timeField.setForeground(Color.white);
        timeField.setBorder(null);
        timeField.setHorizontalAlignment(JTextField.CENTER);
        timeField.setPreferredSize(new Dimension(60, 20));

        stepForwardButton = new JButton(stepForwardIcon);
        stepForwardButton.setFocusPainted(false);
        stepForwardButton.setPreferredSize(new Dimension(25, 20));
        stepForwardButton.addActionListener(new StepForwardButtonListener(this));

        referenceRecordButton = new JButton(new ImageIcon(loadImage("img/Rec16.gif")));
        referenceRecordButton.setToolTipText("reference record");
        referenceRecordButton.setPreferredSize(new Dimension(25, 20));
        referenceRecordButton.setFocusPainted(false);

        // From the second press on, a capture file name numbered with recordingCounter is set
        // before recording, so each recording gets its own file; the first press uses the file the
        // graph already has. The counter is shared with the content-record button. referenceRecord
        // gets -3000 and 3000.
        referenceRecordButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                try {
                    if (recordingCounter > 0)
                        ((DSStreamBufferGraph) filtergraph).setCaptureFile("C://myRecording" + recordingCounter + ".dvr-ms");
                    recordingCounter++;
                    ((DSStreamBufferGraph) filtergraph).referenceRecord(-3000, 3000);
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }
            }
        });

        if (filtergraph != null && filtergraph.type == DSFiltergraph.SBE) controlPanel.add("West", referenceRecordButton);
        else controlPanel.add("West", stepBackButton);
        controlPanel.add("Center", timeField);

        recordButton = new JButton(new ImageIcon(loadImage("img/Rec16.gif")));
        recordButton.setToolTipText("content record");
        recordButton.setPreferredSize(new Dimension(25, 20));
        recordButton.setFocusPainted(false);

        // Same numbering as the reference-record button, but starts a plain record on the stream
        // buffer graph.
        recordButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                try {
                    if (recordingCounter > 0)
                        ((DSStreamBufferGraph) filtergraph).setCaptureFile("C://myRecording" + recordingCounter + ".dvr-ms");
                    recordingCounter++;
                    ((DSStreamBufferGraph) filtergraph).record();

                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }
            }
        });

        if (filtergraph != null && filtergraph.type == DSFiltergraph.SBE) controlPanel.add("East", recordButton);
        else controlPanel.add("East", stepForwardButton);
    }

    /**
     * Called with a device's control and tape modes from setFiltergraph and from the state-change
     * events. Children of controlPanel from index 4 on follow controlStatus > 0, and the record
     * button follows tapeStatus != 0.
     */
    public void enableDVControls(int controlStatus, int tapeStatus) {
        for (int i = 4; i < controlPanel.getComponentCount(); i++)
            controlPanel.getComponent(i).setEnabled(controlStatus > 0);

        recordButton.setEnabled(tapeStatus != 0);
    }

    /**
     * Maps the capture state to label text: PREVIEW shows "preview", ARMED shows "ready" and any
     * other state "grabbing". Record is enabled for any state above 0.
     */
    public void enableCaptureControls(int controlStatus) {
        captureStateLabel.setText(controlStatus == DSCapture.PREVIEW ? "preview" : (controlStatus == DSCapture.ARMED ? "ready" : "grabbing"));
        recordButton.setEnabled(controlStatus > 0);
    }


    /**
     * Removes the editing row and puts the thin south strip back, shrinking the bar to 32. A null
     * selectionBar means the row is already gone, so a repeated call does nothing.
     */
    public void hideEditingControls() {
        if (selectionBar == null) return;
        remove(editingPanel);
        setPreferredSize(new Dimension((int) preferredSize.getWidth(), 32));
        preferredSize = new Dimension((int) preferredSize.getWidth(), 32);
        this.editingControlsShown = false;
        add("South", southPanel);
        selectionBar = null;
    }

    /**
     * Replaces the south strip with the editing row: selection text West, selection bar Center,
     * and loop, play-selection and recue toggles East, each icon chosen from the movie's current
     * setting. The bar grows to 40 and the enclosing frame is repacked. selectionMark is reset, so
     * no selection is drawn until one is dragged. filtergraph must be a DSMovie; any exception
     * leaves the row partly built.
     */
    public void showEditingControls() {
        try {
            ImageIcon loopImage = new ImageIcon(loadImage("img/Loop.gif"));
            ImageIcon noLoopImage = new ImageIcon(loadImage("img/noLoop.gif"));
            ImageIcon playSelImage = new ImageIcon(loadImage("img/PlaySel.gif"));
            ImageIcon noPlaySelImage = new ImageIcon(loadImage("img/noPlaySel.gif"));
            ImageIcon recueImage = new ImageIcon(loadImage("img/Recue.gif"));
            ImageIcon noRecueImage = new ImageIcon(loadImage("img/noRecue.gif"));

            editingControlsShown = true;

            editingPanel = new JPanel(new BorderLayout());
            editingPanel.setBackground(Color.gray);

            remove(southPanel);
            setPreferredSize(new Dimension((int) preferredSize.getWidth(), 40));
            editingPanel.setPreferredSize(new Dimension((int) preferredSize.getWidth(), 10));

            JPanel sfContainer = new JPanel(new GridLayout(1, 1));
            sfContainer.setBackground(Color.gray);

            selectionField = new JTextField(" 0 - 0 ");
            selectionField.setHorizontalAlignment(JTextField.CENTER);
            selectionField.setBorder(new EmptyBorder(0, 0, 0, 0));
            selectionField.setFont(new Font("Dialog", Font.BOLD, 9));
            selectionField.setBackground(Color.darkGray);
            selectionField.setForeground(Color.white);
            sfContainer.add(selectionField);
            sfContainer.setPreferredSize(new Dimension(75, 10));
            sfContainer.setBorder(new EmptyBorder(1, 5, 0, 3));
            editingPanel.add("West", sfContainer);

//boolean settings
            JPanel bs = new JPanel(new GridLayout(1, 3));
            bs.setBackground(Color.gray);
            bs.setPreferredSize(new Dimension(110, 10));
            bs.setBorder(new EmptyBorder(0, 0, 0, 5));

            // The on or off icon comes from the movie's current loop setting, and the toggle
            // listener keeps icon and tooltip in step afterwards.
            final JButton loopStatus = new JButton(((DSMovie) filtergraph).getLoop() ? loopImage : noLoopImage);
            loopStatus.setToolTipText("loop " + (((DSMovie) filtergraph).getLoop() ? "active" : "inactive"));

            loopStatus.setFocusPainted(false);
            loopStatus.addActionListener(new LoopToggleListener(this, loopStatus, loopImage, noLoopImage));
            bs.add(loopStatus);

            final JButton playSelStatus = new JButton(((DSMovie) filtergraph).getPlaySelection() ? playSelImage : noPlaySelImage);
            playSelStatus.setToolTipText("play selection: " + (((DSMovie) filtergraph).getPlaySelection() ? "active" : "inactive"));
            playSelStatus.setFocusPainted(false);
            playSelStatus.addActionListener(new PlaySelectionToggleListener(this, playSelStatus, playSelImage, noPlaySelImage));
            bs.add(playSelStatus);

            final JButton recueStatus = new JButton(((DSMovie) filtergraph).getRecueOnStop() ? recueImage : noRecueImage);
            recueStatus.setToolTipText("recue on stop " + (((DSMovie) filtergraph).getRecueOnStop() ? "active" : "inactive"));
            recueStatus.setFocusPainted(false);
            recueStatus.addActionListener(new RecueToggleListener(this, recueStatus, recueImage, noRecueImage));

            bs.add(recueStatus);

            editingPanel.add("East", bs);
            selectionBar = new SelectionBar();
            selectionBar.setBorder(new EmptyBorder(1, 1, 1, 1));

            editingPanel.add("Center", selectionBar);

            add("South", editingPanel);
            add("East", controlPanel);

            preferredSize = new Dimension((int) preferredSize.getWidth(), 40);
            selectionMark = Integer.MAX_VALUE;

            // Repacking lets the window grow to the taller bar; the controller must sit inside a
            // Frame for findFrame to end.
            findFrame(this).pack();
        } catch (Exception ex) {
        }
    }


    /**
     * Walks up the parent chain until it meets a Frame; the walk only ends there.
     */
    private Frame findFrame(Component c) {
        if (c instanceof Frame) return (Frame) c;
        return findFrame(c.getParent());
    }

    /**
     * In frame mode the value is printed raw, e.g. "Fr.:250". Otherwise time is in ms: 3725040
     * gives hours 1, mins (125040/60000) 2 and secs (5040/1000) 5, so "01:02:05". With inclFrames
     * and 40 ms frames the remainder 40 gives frame 1, and hours and minutes are not padded:
     * "1:2:05.01"; hours appear only when above 0.
     */
    final String formatTime(int time, boolean inclFrames) {
        if (frameDisplayMode == DSMovie.TIME_FORMAT_FRAMES) return "Fr.:" + String.valueOf(time);
        int hours = time / 3600000;
        int mins = (time % 3600000) / 60000;
        int secs = (time % 60000) / 1000;
        if (inclFrames) {
            int frames = (time % 1000) / frameDurationMs;
            return (hours > 0 ? String.valueOf(hours) + ":" : "") +
                    String.valueOf(mins) + ":" +
                    (secs < 10 ? "0" : "") + String.valueOf(secs) + "." +
                    (frames < 10 ? "0" : "") + String.valueOf(frames);
        }
        return (hours < 10 ? "0" : "") + String.valueOf(hours) + ":" +
                (mins < 10 ? "0" : "") + String.valueOf(mins) + ":" +
                (secs < 10 ? "0" : "") + String.valueOf(secs);
    }

    /**
     * Dispatches on the int carried in the event's new value; export progress also carries its
     * percent in the old value. Any exception in a handler is swallowed, so an unexpected event
     * never reaches the graph's event source.
     */
    public void propertyChange(PropertyChangeEvent pce) {
        int eventCode = Integer.valueOf(pce.getNewValue().toString());
        try {
            switch (eventCode) {
                // Unhooks the key dispatcher, stops the poll thread and drops the graph, so every
                // later action sees null. It returns instead of breaking, which skips the shared
                // handling below.
                case DSFiltergraph.CLOSED : {
                    try {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
                        keyDispatcherRegistered = false;
                    } catch (Exception ex) {
                    }
                    if (updateThread != null) {
                        updateThread.stopThread();
                        updateThread = null;
                    }
                    filtergraph = null;
                    return;
                }
                case DSFiltergraph.INITIALIZED : {
                    // A freshly initialised movie starts with no selection drawn.
                    if (editingControlsShown)
                        selectionBar.clearSelection(selectionBar);
                    break;
                }
                // Moves the thumb to 0 with updatingSlider set, so the reset does not seek.
                case DSFiltergraph.IP_READY : {
                    updatingSlider = true;
                    try {
                        positionSlider.setValue(0);
                    } catch (Exception ex) {
                    }
                    updatingSlider = false;
                    break;
                }
                case DSFiltergraph.DV_STATE_CHANGED : {
                    enableDVControls(((DSDVCam) filtergraph).getDeviceMode(), ((DSDVCam) filtergraph).getOperationMode());
                    break;
                }
                case DSFiltergraph.FORMAT_CHANGED :
                case DSFiltergraph.FRAME_NOTIFY :
                case DSFiltergraph.BUFFERING :
                case DSFiltergraph.BUFFER_COMPLETE :
                case DSFiltergraph.BDA_PRG_CHANGED : {
                    break;
                }
                case DSFiltergraph.CAP_STATE_CHANGED : {
                    enableCaptureControls(((DSCapture) filtergraph).getState());
                    break;
                }
                // The progress percent is read from the old value. At 100 the bar is shown full
                // and the thread delivering the event sleeps one second. -1 turns the bar
                // indeterminate and relabels it "closing file".
                case DSFiltergraph.EXPORT_PROGRESS : {
                    exportProgress = Integer.valueOf(pce.getOldValue().toString());
                    progressBar.setValue(exportProgress);
                    exportNearlyDone = exportProgress > 20;
                    if (exportProgress >= 100 || (exportProgress == 0 && exportNearlyDone)) {
                        progressBar.setValue(100);
                        try {
                            Thread.currentThread().sleep(1000);
                        } catch (Exception ex) {
                        }
                    } else if (exportProgress == -1) {
                        if (!progressBar.isIndeterminate()) progressBar.setIndeterminate(true);
                        exportLabel.setText("closing file");
                    }
                    break;
                }
                // At the end of playback an export is wound up. Without an export, and when the
                // movie does not loop, the thumb is synced and the play icon restored; a looping
                // graph keeps showing pause.
                case DSFiltergraph.DONE : {
                    if (exporting) endExport();
                    else if (!filtergraph.getLoop()) {
                        updatingSlider = true;
                        positionSlider.setValue(filtergraph.getTime());
                        updatingSlider = false;
                        playButton.setIcon(playIcon);
                    }
                    break;
                }
                case DSFiltergraph.HDV_STATE_CHANGED : {
                    enableDVControls(((DSHDVTape) filtergraph).getDeviceMode(), ((DSHDVTape) filtergraph).getOperationMode());
                    break;
                }
                // Fetches the current graph object for this graph's ID and rebuilds against it,
                // then realigns the selection handles if the editing row is shown.
                case DSFiltergraph.GRAPH_CHANGED : {
                    setFiltergraph(DSEnvironment.getGraph(filtergraph.getID()));
                    repaint();
                    if (editingControlsShown)
                        selectionBar.refreshHandles(selectionBar);
                    break;
                }
                // frameDisplayMode switches formatTime between clock time and frame counts, and
                // the slider's maximum is read from the graph again.
                case DSFiltergraph.TIME_FORMAT_CHANGED : {
                    frameDisplayMode = DSJUtils.getEventValue_int(pce);
                    positionSlider.setMaximum(filtergraph.getDuration());
                    break;
                }
                // Replaces the EPG text with one line per entry of the current channel; a failure
                // leaves the area empty.
                case DSFiltergraph.EPG : {
                    epgArea.setText("");
                    try {
                        EPGData[] epgData = ((DSBDAGraph) filtergraph).getCurrentChannelEPG();
                        for (int i = 0; i < epgData.length; i++) {
                            epgArea.append(epgData[i].toString());
                            epgArea.append("\n");
                        }
                    } catch (Exception ex) {
                    }
                    break;
                }
                // Swaps the slider for the export panel, labels it for export or save, hides the
                // editing row of an editable movie and repacks. exporting makes the stop button
                // cancel and DONE end the export.
                case DSFiltergraph.EXPORT_STARTED :
                case DSFiltergraph.SAVE_STARTED : {
                    remove(positionSlider);
                    exportLabel.setText(eventCode == DSFiltergraph.EXPORT_STARTED ? "exporting" : "saving file");
                    add("Center", exportPanel);
                    if (filtergraph instanceof DSMovie && ((DSMovie) filtergraph).getEditable()) hideEditingControls();
                    exportPanel.repaint();
                    findFrame(this).pack();
                    exportProgress = 0;
                    exporting = true;
                    break;
                }
                // The last phase has no measurable progress, so the bar turns indeterminate.
                case DSFiltergraph.EXPORT_FINISHING : {
                    if (!progressBar.isIndeterminate()) progressBar.setIndeterminate(true);
                    exportLabel.setText("closing file");
                    break;
                }
                case DSFiltergraph.EXPORT_DONE :
                case DSFiltergraph.SAVE_DONE : {
                    if (exporting) endExport();
                    break;
                }
                // Value 0 disables the controls and 1 enables them; any other value leaves them as
                // they are.
                case DSFiltergraph.SINK_STATE_CHANGED : {
                    if(DSJUtils.getEventValue_int(pce) == 0) setEnabled(false);
                    else if(DSJUtils.getEventValue_int(pce) == 1) setEnabled(true);
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Undoes EXPORT_STARTED: the progress bar is reset, the export panel is removed and the slider
     * comes back to Center. An editable movie gets its editing row back at height 40, with
     * selectionMark reset so no stale selection is drawn. The frame is repacked to fit.
     */
    private void endExport() {
        progressBar.setIndeterminate(false);
        exporting = false;
        remove(exportPanel);
        if (filtergraph instanceof DSMovie && ((DSMovie) filtergraph).getEditable()) {
            remove(southPanel);
            setPreferredSize(new Dimension((int) preferredSize.getWidth(), 40));
            add("South", editingPanel);
            preferredSize = new Dimension((int) preferredSize.getWidth(), 40);
            selectionMark = Integer.MAX_VALUE;
        }
        add("Center", positionSlider);
        findFrame(this).pack();
        positionSlider.repaint();
        exportProgress = 0;
    }



// ************ INNER CLASSES *********************

    private final class VolumeDialog extends JDialog {
        private final SwingMovieController owner;
        private JSlider volumeSlider;

        /**
         * Opens at once as an undecorated, non-modal popup owned by a new Frame, placed 15 pixels
         * right of and 90 pixels above the parent's screen position plus the offsets. The slider
         * spans 50..100, so a graph volume below 0.5 is shown as 50: a volume of 0.8 starts the
         * thumb at 80. VolumeSliderFocusListener closes it once the slider loses the focus.
         */
        private VolumeDialog(JComponent parent, int xoff, int yoff) {
            super(new Frame(), false);
            owner = SwingMovieController.this;
            try {

                setUndecorated(true);
                setSize(new Dimension(25, 90));
                JPanel p = new JPanel(new GridLayout(1, 0));
                p.setBorder(new BevelBorder(BevelBorder.RAISED));
                p.setPreferredSize(new Dimension(28, 88));
                float volume = filtergraph.getVolume();
                if (volume < 0.5) volume = 0.5f;
                if (filtergraph != null) {
                    volumeSlider = new JSlider(JSlider.VERTICAL, 50, 100, (int) (volume * 100));
                }
                volumeSlider.addChangeListener(new VolumeSliderChangeListener(this, SwingMovieController.this));
                p.add(volumeSlider);
                getContentPane().add(p);
                pack();
                setLocation(parent.getLocationOnScreen().x + xoff + 15, parent.getLocationOnScreen().y + yoff - 90);
                setVisible(true);

                volumeSlider.addFocusListener(new VolumeSliderFocusListener(this, SwingMovieController.this));

            } catch (Exception ex) {
            }
        }

    }

    /**
     * Polls the graph from its own minimum-priority thread. It shares threadPaused and
     * threadRunning with the controller, reads the current filtergraph on every pass, and is
     * started once by setFiltergraph and ended by CLOSED.
     */
    private final class UpdateThread extends Thread {
        private final SwingMovieController owner;

        private UpdateThread() {
            super();
            owner = SwingMovieController.this;
        }

        /**
         * b false pauses and b true resumes; a call that asks for the current state returns at the
         * guard. pauseOrResume(false) with threadPaused false sets it true, and a second such call
         * does nothing. Resuming calls notify to wake the run loop from its wait; it is
         * synchronized because wait and notify need this monitor.
         */
        private synchronized void pauseOrResume(boolean b) {
            if (threadPaused != b) return;
            threadPaused = !b;
            if (b) {
                notify();
            }
        }

        /**
         * A paused thread is woken first, otherwise it would wait forever and never see
         * threadRunning turn false; the loop then ends after its current sleep.
         */
        public final void stopThread() {
            if (threadPaused) pauseOrResume(true);
            threadRunning = false;
        }

        public final void run() {
            this.setPriority(Thread.MIN_PRIORITY);
            threadRunning = true;
            while (threadRunning) {
                try {
                    if (filtergraph != null && !filtergraph.disposed) {
                        // Only a playing graph (rate not 0) moves the slider and time field, and
                        // the main play button is switched to the pause icon if it still shows
                        // play.
                        if (filtergraph.getRate() != 0) {
                            if (playButton.getIcon().equals(playIcon))
                                playButton.setIcon(pauseIcon);
                            if (durationMs != 0) {
                                updatingSlider = true;
                                int newTime = filtergraph.getTime();
                                // The thumb is left alone while the user is dragging it.
                                if (!positionSlider.getValueIsAdjusting())
                                    positionSlider.setValue(newTime);
                                if (filtergraph.type == DSFiltergraph.MOVIE  ||  filtergraph.type == DSFiltergraph.GRAPH || filtergraph.type == DSFiltergraph.EDITABLE)
                                    timeField.setText(formatTime(newTime, false));
                                updatingSlider = false;
                            }
                        }
                        // Tape devices show the tape time whether or not they play. Capture graphs
                        // show the two values of getFrameDropInfo only while recording.
                        if (filtergraph.type == DSFiltergraph.DV || filtergraph.type == DSFiltergraph.HDV) timeField.setText(formatTime(filtergraph.getTime(), false));
                        else if (filtergraph.type == DSFiltergraph.CAPTURE && ((DSCapture) filtergraph).getState() == DSCapture.RECORDING) {
                            int[] v = ((DSCapture) filtergraph).getFrameDropInfo();
                            timeField.setText(v[0] + " / " + v[1]);
                        }
                    }
                    // Sleeps updateRate ms, then blocks in wait while paused. Exceptions,
                    // including interrupts, are swallowed and the loop goes on.
                    this.sleep(updateRate);
                    synchronized (this) {
                        while (threadPaused) this.wait();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Draws the movie's selection as a gray span between two white handles on a 10 pixel tall bar,
     * mapping media time to pixels by duration divided by width. Drawing goes through an
     * off-screen image that setBounds drops on resize. selectionMark equal to Integer.MAX_VALUE
     * means no selection is shown, only the empty bar.
     */
    private final class SelectionBar extends JPanel {
        private final SwingMovieController owner;
        private BufferedImage buffer;
        private Graphics2D bufferGraphics;
        private Rectangle2D.Double startHandle, endHandle;
        private boolean draggingStart, draggingEnd;

        private SelectionBar() {
            owner = SwingMovieController.this;
            setBackground(Color.black);
            startHandle = new Rectangle2D.Double(0, 1, 6, 8);
            endHandle = new Rectangle2D.Double(0, 1, 6, 8);
            addMouseListener(new SelectionBarMouseListener(this, SwingMovieController.this));
            addMouseMotionListener(new SelectionBarMotionListener(this, SwingMovieController.this));
            editingControlsShown = true;
        }

        /**
         * Paints the buffer, then copies it scaled to the component size. Besides drawing, it
         * writes the selection times into selectionField, so the text follows every repaint.
         */
        public final void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (buffer == null) {
                buffer = new BufferedImage(getWidth(), 10, BufferedImage.TYPE_INT_RGB);
                bufferGraphics = buffer.createGraphics();
                bufferGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            }
            bufferGraphics.setColor(new Color(230, 230, 230));
            bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
            // A light line remains at the top and bottom while the rows between are cleared to the
            // background colour.
            bufferGraphics.clearRect(0, 1, getWidth(), getHeight() - 2);

            if (selectionMark == Integer.MAX_VALUE) {
                g.drawImage(buffer, 0, 0, getWidth(), getHeight(), null);
                return;
            }

            // Media time per pixel: a 60000 long movie on a 300 pixel bar gives 200, so a
            // selection from 10000 to 30000 fills pixels 50 to 150.
            float factor = (float) filtergraph.getDuration() / getWidth();

            bufferGraphics.setColor(Color.gray);
            int start = (int) (((DSMovie) filtergraph).getSelectionStart() / factor);
            int end = (int) (((DSMovie) filtergraph).getSelectionEnd() / factor);
            bufferGraphics.fillRect(start, 1, end - start, getHeight() - 2);

            bufferGraphics.setColor(Color.white);

            bufferGraphics.fill(startHandle);
            bufferGraphics.fill(endHandle);

            bufferGraphics.setColor(Color.gray);
            // Two gray lines at offsets 2 and 3 draw a grip in the middle of each 6 pixel wide
            // handle.
            bufferGraphics.drawLine((int) startHandle.x + 2, 1, (int) startHandle.x + 2, 8);
            bufferGraphics.drawLine((int) startHandle.x + 3, 1, (int) startHandle.x + 3, 8);
            bufferGraphics.drawLine((int) endHandle.x + 2, 1, (int) endHandle.x + 2, 8);
            bufferGraphics.drawLine((int) endHandle.x + 3, 1, (int) endHandle.x + 3, 8);

            String startText, endText;
            // While a handle is dragged, only the time of that edge is shown, frames included; at
            // rest the range is shown when showSelectionText allows.
            if (draggingStart) {
                selectionField.setText(formatTime(((DSMovie) filtergraph).getSelectionStart(), true));
            } else if (draggingEnd) {
                selectionField.setText(formatTime(((DSMovie) filtergraph).getSelectionEnd(), true));
            } else if (showSelectionText) {
                startText = formatTime(((DSMovie) filtergraph).getSelectionStart(), true);
                endText = formatTime(((DSMovie) filtergraph).getSelectionEnd(), true);
                // The frame part after the '.' is cut off: with 40 ms frames, 10200 to 80000
                // formats as "0:10.05" and "1:20.00" and shows as "0:10 - 1:20".
                selectionField.setText(startText.substring(0, startText.indexOf(".")) + " - " + endText.substring(0, endText.indexOf(".")));
            }

            g.drawImage(buffer, 0, 0, getWidth(), getHeight(), null);
        }

        /**
         * Runs on every resize. It drops the buffer so the next paint makes one of the new width,
         * and recentres both handles on the selection's pixel positions; handles are 6 wide, so
         * each starts 3 pixels left of its point.
         */
        public final void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            buffer = null;
            float factor = (float) filtergraph.getDuration() / getWidth();
            int start = (int) (((DSMovie) filtergraph).getSelectionStart() / factor);
            int end = (int) (((DSMovie) filtergraph).getSelectionEnd() / factor);

            startHandle.setRect(start - 3, 1, 6, 8);
            endHandle.setRect(end - 3, 1, 6, 8);

            repaint();
        }

        /**
         * Hides the selection on the bar without changing the movie's selection.
         */
        void clearSelection(SelectionBar sb) {
            selectionMark = Integer.MAX_VALUE;
            sb.repaint();
        }

        /**
         * Recomputes both handle positions from the movie's selection with the bar's current
         * width. When the two ends fall on the same pixel, or the end test passes, selectionMark
         * is reset and the selection is no longer drawn.
         */
        void refreshHandles(SelectionBar sb) {
            float factor = (float) filtergraph.getDuration() / sb.getWidth();
            int start = (int) (((DSMovie) filtergraph).getSelectionStart() / factor);
            int end = (int) (((DSMovie) filtergraph).getSelectionEnd() / factor);
            if (start == end || end >= filtergraph.getDuration()) selectionMark = Integer.MAX_VALUE;
            else {
                sb.startHandle.setRect(start - 3, 1, 6, 8);
                sb.endHandle.setRect(end - 3, 1, 6, 8);
            }
            sb.repaint();
        }


        /**
         * Converts x to media time and moves the selection start there when it lies before
         * selectionMark. During a start drag the mark holds the current end, and for a new
         * selection it is MAX_VALUE, so any point counts. With factor 200, x 50 gives 10000.
         * dragStart stays as the lower limit for the end drag that follows; negative x changes
         * nothing.
         */
        void dragStartHandle(SelectionBar sb, int x) {
            float factor = (float) filtergraph.getDuration() / sb.getWidth();
            dragStart = (int) (x * factor);
            if (dragStart >= 0) {
                if (dragStart < selectionMark) {
                    ((DSMovie) filtergraph).setSelection(dragStart, ((DSMovie) filtergraph).getSelectionEnd());
                    sb.startHandle.setRect(x - 3, 1, 6, 8);
                }
                sb.repaint();
            }

        }

        /**
         * Sets selectionMark to the media time at x, which also makes the selection drawable. A
         * time beyond the duration returns early with the mark already set. The end moves only
         * while it stays after dragStart: with dragStart 10000 and factor 200, x 40 gives 8000 and
         * is refused.
         */
        void dragEndHandle(SelectionBar sb, int x) {
            float factor = (float) filtergraph.getDuration() / sb.getWidth();
            selectionMark = (int) (x * factor);
            if (selectionMark > filtergraph.getDuration()) return;
            if (selectionMark > dragStart) {
                ((DSMovie) filtergraph).setSelection(((DSMovie) filtergraph).getSelectionStart(), selectionMark);
                sb.endHandle.setRect(x - 3, 1, 6, 8);
            }
            sb.repaint();

        }
    }

// ************ LISTENERS *********************

    /** Opens the volume slider above the volume button, or closes it when it is open. */
    private static final class VolumeButtonListener implements ActionListener {
        private final SwingMovieController c;

        VolumeButtonListener(SwingMovieController c) {
            this.c = c;
        }

        /**
         * A second press closes the open popup; without a graph no popup is opened.
         */
        public final void actionPerformed(ActionEvent e) {
            if (c.volumeDialog != null) {
                c.volumeDialog.dispose();
                c.volumeDialog = null;
            } else if (c.filtergraph != null) {
                c.volumeDialog = c.new VolumeDialog(c.volumeButton, 0, 0);
            }
        }
    }

    /** Toggles between play and pause; at the end of the media playing restarts from 0. */
    private static final class PlayButtonListener implements ActionListener {
        private final SwingMovieController c;

        PlayButtonListener(SwingMovieController c) {
            this.c = c;
        }

        public final void actionPerformed(ActionEvent e) {
            DSFiltergraph graph = c.filtergraph;
            if (graph == null) return;
            try {
                // Rate 0 means paused or stopped, so the press starts playback and a non-zero rate
                // means it pauses.
                if (graph.getRate() == 0) {
                    if (graph.getTime() >= graph.getDuration()) graph.setTimeValue(0);
                    graph.play();
                    c.playButton.setIcon(c.pauseIcon);
                } else {
                    graph.pause();
                    c.playButton.setIcon(c.playIcon);
                }
            } catch (Exception ex) {
            }
        }
    }

    /** Moves the graph to the slider's position when the user moves the slider. */
    private static final class PositionSliderChangeListener implements ChangeListener {
        private final SwingMovieController c;

        PositionSliderChangeListener(SwingMovieController c) {
            this.c = c;
        }

        public final void stateChanged(ChangeEvent e) {
            // Updates made by the controller itself set updatingSlider and are not sent back.
            if (c.updatingSlider || c.filtergraph == null) return;
            try {
                // The slider value is a media time, so it is handed to the graph unchanged and
                // echoed in the time field.
                int time = ((JSlider) e.getSource()).getValue();
                c.filtergraph.setTimeValue(time);
                if (c.timeField != null) c.timeField.setText(c.formatTime(time, false));
            } catch (Exception ex) {
            }
        }
    }

    /** Steps the graph one frame back. */
    private static final class StepBackButtonListener implements ActionListener {
        private final SwingMovieController c;

        StepBackButtonListener(SwingMovieController c) {
            this.c = c;
        }

        public final void actionPerformed(ActionEvent e) {
            c.stepBy(-1);
        }
    }

    /** Steps the graph one frame forward. */
    private static final class StepForwardButtonListener implements ActionListener {
        private final SwingMovieController c;

        StepForwardButtonListener(SwingMovieController c) {
            this.c = c;
        }

        public final void actionPerformed(ActionEvent e) {
            c.stepBy(1);
        }
    }

    /** Base of the tape transport buttons: runs one command on the AV/C device. */
    private abstract static class TapeCommandListener implements ActionListener {
        final SwingMovieController c;

        TapeCommandListener(SwingMovieController c) {
            this.c = c;
        }

        /**
         * Casts the graph to AVCDevice; only the tape layout attaches these listeners, and
         * failures of the command are ignored.
         */
        public final void actionPerformed(ActionEvent e) {
            try {
                if (c.filtergraph != null) run((AVCDevice) c.filtergraph);
            } catch (Exception ex) {
            }
        }

        abstract void run(AVCDevice device);
    }

    private static final class BackwardScanListener extends TapeCommandListener {
        BackwardScanListener(SwingMovieController c) {
            super(c);
        }

        void run(AVCDevice device) {
            device.scanBwd();
        }
    }

    private static final class TapeStepBackListener extends TapeCommandListener {
        TapeStepBackListener(SwingMovieController c) {
            super(c);
        }

        void run(AVCDevice device) {
            device.stepBwd();
        }
    }

    private static final class TapeStepForwardListener extends TapeCommandListener {
        TapeStepForwardListener(SwingMovieController c) {
            super(c);
        }

        void run(AVCDevice device) {
            device.stepFwd();
        }
    }

    private static final class ForwardScanListener extends TapeCommandListener {
        ForwardScanListener(SwingMovieController c) {
            super(c);
        }

        void run(AVCDevice device) {
            device.scanFwd();
        }
    }

    private static final class FastForwardListener extends TapeCommandListener {
        FastForwardListener(SwingMovieController c) {
            super(c);
        }

        void run(AVCDevice device) {
            device.fastFwd();
        }
    }

    /** Plays the tape, or pauses it while it plays; the button shows the other command. */
    private static final class TapePlayListener implements ActionListener {
        private final SwingMovieController c;
        private final JButton button;

        TapePlayListener(SwingMovieController c, JButton button) {
            this.c = c;
            this.button = button;
        }

        public final void actionPerformed(ActionEvent e) {
            DSFiltergraph graph = c.filtergraph;
            if (graph == null) return;
            try {
                // The device's transport state decides between pause and play, so the icon
                // reflects what the tape is doing.
                if (((AVCDevice) graph).getExtTransportState() == AVCDevice.ED_MODE_PLAY) {
                    graph.pause();
                    button.setIcon(c.playIcon);
                } else {
                    graph.play();
                    button.setIcon(c.pauseIcon);
                }
            } catch (Exception ex) {
            }
        }
    }

    /** Stops the tape and puts the play icon back on the tape's play button. */
    private static final class TapeStopListener implements ActionListener {
        private final SwingMovieController c;
        private final JButton playButton;

        TapeStopListener(SwingMovieController c, JButton playButton) {
            this.c = c;
            this.playButton = playButton;
        }

        public final void actionPerformed(ActionEvent e) {
            try {
                if (c.filtergraph != null) c.filtergraph.stop();
                playButton.setIcon(c.playIcon);
            } catch (Exception ex) {
            }
        }
    }

    /** Records onto the tape. */
    private static final class TapeRecordListener implements ActionListener {
        private final SwingMovieController c;

        TapeRecordListener(SwingMovieController c) {
            this.c = c;
        }

        public final void actionPerformed(ActionEvent e) {
            try {
                // Checks the two tape graph types in turn; any other graph is ignored.
                if (c.filtergraph instanceof DSDVCam) ((DSDVCam) c.filtergraph).record();
                else if (c.filtergraph instanceof DSHDVTape) ((DSHDVTape) c.filtergraph).record();
            } catch (Exception ex) {
            }
        }
    }

    /** Starts recording of a capture graph. */
    private static final class CaptureRecordListener implements ActionListener {
        private final SwingMovieController c;

        CaptureRecordListener(SwingMovieController c) {
            this.c = c;
        }

        public final void actionPerformed(ActionEvent e) {
            try {
                if (c.filtergraph instanceof DSCapture) ((DSCapture) c.filtergraph).record();
            } catch (Exception ex) {
            }
        }
    }

    /** Base of the editing toggles: flips one setting of the movie and shows it on the button. */
    private abstract static class MovieToggleListener implements ActionListener {
        final SwingMovieController c;
        private final JButton button;
        private final ImageIcon onIcon, offIcon;
        private final String text;

        MovieToggleListener(SwingMovieController c, JButton button, ImageIcon onIcon, ImageIcon offIcon, String text) {
            this.c = c;
            this.button = button;
            this.onIcon = onIcon;
            this.offIcon = offIcon;
            this.text = text;
        }

        /**
         * Reads the setting, writes its opposite and updates icon and tooltip to match: loop off
         * becomes on, showing the loop icon and "loop active". A graph that is not a movie is left
         * alone.
         */
        public final void actionPerformed(ActionEvent e) {
            if (!(c.filtergraph instanceof DSMovie)) return;
            try {
                DSMovie movie = (DSMovie) c.filtergraph;
                boolean on = !get(movie);
                set(movie, on);
                button.setIcon(on ? onIcon : offIcon);
                button.setToolTipText(text + (on ? "active" : "inactive"));
            } catch (Exception ex) {
            }
        }

        abstract boolean get(DSMovie movie);

        abstract void set(DSMovie movie, boolean on);
    }

    private static final class LoopToggleListener extends MovieToggleListener {
        LoopToggleListener(SwingMovieController c, JButton button, ImageIcon onIcon, ImageIcon offIcon) {
            super(c, button, onIcon, offIcon, "loop ");
        }

        boolean get(DSMovie movie) {
            return movie.getLoop();
        }

        void set(DSMovie movie, boolean on) {
            movie.setLoop(on);
        }
    }

    private static final class PlaySelectionToggleListener extends MovieToggleListener {
        PlaySelectionToggleListener(SwingMovieController c, JButton button, ImageIcon onIcon, ImageIcon offIcon) {
            super(c, button, onIcon, offIcon, "play selection: ");
        }

        boolean get(DSMovie movie) {
            return movie.getPlaySelection();
        }

        void set(DSMovie movie, boolean on) {
            movie.setPlaySelection(on);
        }
    }

    private static final class RecueToggleListener extends MovieToggleListener {
        RecueToggleListener(SwingMovieController c, JButton button, ImageIcon onIcon, ImageIcon offIcon) {
            super(c, button, onIcon, offIcon, "recue on stop ");
        }

        boolean get(DSMovie movie) {
            return movie.getRecueOnStop();
        }

        void set(DSMovie movie, boolean on) {
            movie.setRecueOnStop(on);
        }
    }

    /** Sets the graph's volume from the volume slider (50..100). */
    private static final class VolumeSliderChangeListener implements ChangeListener {
        private final VolumeDialog dialog;
        private final SwingMovieController c;

        VolumeSliderChangeListener(VolumeDialog dialog, SwingMovieController c) {
            this.dialog = dialog;
            this.c = c;
        }

        /**
         * Slider values 50..100 are kept as the controller's volume and sent as 0.5..1.0: 80 gives
         * setVolume(0.8).
         */
        public final void stateChanged(ChangeEvent e) {
            if (c.filtergraph == null) return;
            try {
                c.volume = dialog.volumeSlider.getValue();
                c.filtergraph.setVolume(c.volume / 100f);
            } catch (Exception ex) {
            }
        }
    }

    /** Closes the volume slider when it loses the focus. */
    private static final class VolumeSliderFocusListener extends FocusAdapter {
        private final VolumeDialog dialog;
        private final SwingMovieController c;

        VolumeSliderFocusListener(VolumeDialog dialog, SwingMovieController c) {
            this.dialog = dialog;
            this.c = c;
        }

        /**
         * Disposes the popup and clears the controller's reference only when it still points here,
         * so a reference to another dialog is kept.
         */
        public final void focusLost(FocusEvent e) {
            dialog.dispose();
            if (c.volumeDialog == dialog) c.volumeDialog = null;
        }
    }

    /**
     * Picks up a selection handle, or starts a new selection where the bar is pressed; releasing
     * puts both handles onto the movie's selection.
     */
    private static final class SelectionBarMouseListener extends MouseAdapter {
        private final SelectionBar bar;
        private final SwingMovieController c;

        SelectionBarMouseListener(SelectionBar bar, SwingMovieController c) {
            this.bar = bar;
            this.c = c;
        }

        /**
         * Hit tests use y 1, inside the handles' vertical span, so only the x position decides.
         * Handles are picked only while a selection is shown; the limit the dragged edge may not
         * cross is stored before the drag starts.
         */
        public final void mousePressed(MouseEvent e) {
            if (!(c.filtergraph instanceof DSMovie)) return;
            DSMovie movie = (DSMovie) c.filtergraph;
            boolean shown = c.selectionMark != Integer.MAX_VALUE;
            if (shown && bar.startHandle.contains(e.getX(), 1)) {
                // The start may move up to the current end.
                bar.draggingStart = true;
                c.selectionMark = movie.getSelectionEnd();
            } else if (shown && bar.endHandle.contains(e.getX(), 1)) {
                bar.draggingEnd = true;
                c.dragStart = movie.getSelectionStart();
            } else {
                // A new selection starts at the pressed point and is drawn once the end is dragged.
                c.selectionMark = Integer.MAX_VALUE;
                bar.dragStartHandle(bar, e.getX());
                bar.draggingEnd = true;
            }
        }

        /**
         * Ending a drag realigns both handles with the selection now held by the movie, which may
         * hide it when the ends meet.
         */
        public final void mouseReleased(MouseEvent e) {
            boolean dragged = bar.draggingStart || bar.draggingEnd;
            bar.draggingStart = false;
            bar.draggingEnd = false;
            if (dragged && c.filtergraph instanceof DSMovie) bar.refreshHandles(bar);
        }
    }

    /** Moves the handle picked up by SelectionBarMouseListener. */
    private static final class SelectionBarMotionListener extends MouseAdapter {
        private final SelectionBar bar;
        private final SwingMovieController c;

        SelectionBarMotionListener(SelectionBar bar, SwingMovieController c) {
            this.bar = bar;
            this.c = c;
        }

        /**
         * Forwards the pointer's x to the handle picked at press time; a press that picked nothing
         * was turned into an end drag, so the new selection grows from its start.
         */
        public final void mouseDragged(MouseEvent e) {
            if (!(c.filtergraph instanceof DSMovie)) return;
            if (bar.draggingStart) bar.dragStartHandle(bar, e.getX());
            else if (bar.draggingEnd) bar.dragEndHandle(bar, e.getX());
        }
    }
}
