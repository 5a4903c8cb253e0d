/*
 * Builds the Swing panel that edits a Cool3D filter: a row of six shape toggle buttons and a
 * keypad-like grid of eight control buttons for rotation and zoom. Shape toggles fire the shared
 * actionListener directly. Control buttons act on mouse press: a background loop replays the
 * captured press on the event thread until release. The actionListener sets the shape on the
 * filter instance, writes rotation and camera location through Cool3D's static setters, then fires
 * the editor's change listeners. The adjustingControls flag is shared by both listeners and
 * updatePanel, so events raised while one of them runs are ignored rather than handled again.
 */
package com.t4l.raster.filters.editors;

import com.t4l.OSTricks;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.mac.MacSquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.raster.filters.Cool3D;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for one Cool3D filter; its panel is built once in the constructor and handed out
 * unchanged by getPanel.
 */
public class Cool3DEditor extends ImageFilterEditor {
    
    /**
     * Localization keys for the control tooltips; the digit is the button's place in a 1–9 keypad
     * grid (see rotationControls), and place 5, the centre, gets no button.
     */
    private static String CONTROL_BUTTON1_TIP = "Cool3D.CounterClockwise";
    private static String CONTROL_BUTTON2_TIP = "Cool3D.Up";
    private static String CONTROL_BUTTON3_TIP = "Cool3D.Clockwise";
    private static String CONTROL_BUTTON4_TIP = "Cool3D.Left";
    private static String CONTROL_BUTTON6_TIP = "Cool3D.Right";
    private static String CONTROL_BUTTON7_TIP = "Cool3D.Out";
    private static String CONTROL_BUTTON8_TIP = "Cool3D.Down";
    private static String CONTROL_BUTTON9_TIP = "Cool3D.In";
    
    String SHAPELABEL_KEY = "Cool3D.Shape";
    String CONTROLSLABEL_KEY = "Cool3D.Controls";
    
    /**
     * Read on every shape click, so replacing it through setImageFilter redirects later shape
     * changes to the new filter.
     */
    Cool3D filter;
    /**
     * Read only by setupShapeButtons while the panel is built, to preselect one toggle; with this
     * default the cube toggle starts selected.
     */
    String shape = Cool3D.CUBE;
    float xrot = 0;
    float yrot = 0;
    float zrot = 0;
    int camloc = 0;
    /**
     * Size of one rotation step: a control press sets one axis to plus or minus 0.15 and the other
     * two to 0, so holding a button for about one second sends roughly nine such steps (1000 ms /
     * 110 ms).
     */
    float rotspeed = 0.15f;
    
    int EFFECT_MIN = 0;
    int EFFECT_MAX = 100;
    int EFFECT_INIT = 50;
    
    //Toolbar components
    LocalizedToggleButton CUBE_BUTTON;
    LocalizedToggleButton SPHERE_BUTTON;
    LocalizedToggleButton CONE_BUTTON;
    LocalizedToggleButton PYRAMID_BUTTON;
    LocalizedToggleButton GEM_BUTTON;
    LocalizedToggleButton CYLINDER_BUTTON;
    
    LocalizedButton CONTROL_BUTTON1;
    LocalizedButton CONTROL_BUTTON2;
    LocalizedButton CONTROL_BUTTON3;
    LocalizedButton CONTROL_BUTTON4;
    LocalizedButton CONTROL_BUTTON5;
    LocalizedButton CONTROL_BUTTON6;
    LocalizedButton CONTROL_BUTTON7;
    LocalizedButton CONTROL_BUTTON8;
    LocalizedButton CONTROL_BUTTON9;
    
    SimplePanel simplePanel;
    
    /**
     * The panel is created here, after filter is set, so every button field exists before getPanel
     * or updatePanel can reach them.
     */
    public Cool3DEditor(Cool3D _filter) {
        super(_filter);
        filter = _filter;
        simplePanel = new SimplePanel();
    }
    
    /**
     * Re-entrancy guard: true while a listener or updatePanel is running, so any listener invoked
     * in the meantime returns at once instead of handling a nested event.
     */
    boolean adjustingControls = false;
    
    /**
     * The editor's visible panel; it owns the buttons' listeners and the press-and-hold repeat
     * machinery.
     */
    class SimplePanel extends JPanel {
        
        FloatSlider amountSlider;
        
        /**
         * Shared handler for shape toggles (registered as an action listener) and control buttons
         * (called with the event captured on mouse press); it identifies the button only by
         * comparing getSource against the button fields.
         */
        ActionListener actionListener = new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                if (adjustingControls) { return; }
                adjustingControls = true;
                
                Object source = e.getSource();
                
                // Set the shape
                String nshape = null;
                if (source == CUBE_BUTTON) {
                    nshape = Cool3D.CUBE;
                }
                if (source == SPHERE_BUTTON) {
                    nshape = Cool3D.SPHERE;
                }
                if (source == CONE_BUTTON) {
                    nshape = Cool3D.CONE;
                }
                if (source == PYRAMID_BUTTON) {
                    nshape = Cool3D.PYRAMID;
                }
                if (source == GEM_BUTTON) {
                    nshape = Cool3D.GEM;
                }
                if (source == CYLINDER_BUTTON) {
                    nshape = Cool3D.CYLINDER;
                }
                if (nshape != null) {
                    filter.setShape(nshape);
                }
                
                // Adjust the rotation
                float xrot = 0;
                float yrot = 0;
                float zrot = 0;
                // Camera location is read back from Cool3D each time, so zoom accumulates:
                // starting at 0, three zoom-out steps store 10, then 20, then 30.
                int camloc = Cool3D.getCAM_LOC();
                
                if (source == CONTROL_BUTTON1) {
                    xrot = -rotspeed;
                }
                if (source == CONTROL_BUTTON2) {
                    zrot = rotspeed;
                }
                if (source == CONTROL_BUTTON3) {
                    xrot = rotspeed;
                }
                if (source == CONTROL_BUTTON4) {
                    yrot = rotspeed;
                }
                if (source == CONTROL_BUTTON6) {
                    yrot = -rotspeed;
                }
                // Zoom Out
                if (source == CONTROL_BUTTON7) {
                    camloc += 10;
                }
                if (source == CONTROL_BUTTON8) {
                    zrot = -rotspeed;
                }
                if (source == CONTROL_BUTTON9) {
                    //Zoom In
                    camloc -= 10;
                }
                
                // All four setters run on every event, shape clicks included, so choosing a shape
                // clears the rotation values to 0 while keeping the camera location.
                Cool3D.setX_ROT(xrot);
                Cool3D.setY_ROT(yrot);
                Cool3D.setZ_ROT(zrot);
                Cool3D.setCAM_LOC(camloc);
                // Listeners are told only after Cool3D holds the new values; the guard is still
                // true here, so a listener that calls back into this panel's listeners is ignored.
                fireChangeListener(new ChangeEvent(this));
                adjustingControls = false;
            }
        };
        
        /**
         * Volatile because the mouse handlers write these on the event thread while the repeat
         * loop reads them on its own thread.
         */
        volatile boolean mousePressed = false;
        /**
         * Identifies the loop that should be running; a new press replaces it, so any older loop
         * sees a different thread here and stops, leaving one live loop.
         */
        volatile Thread repeatThread;
        
        /**
         * Resets the filter with the guard raised, so change or action events produced during the
         * reset are dropped by this panel's listeners.
         */
        public void updatePanel() {
            adjustingControls = true;
            filter.reset();
            adjustingControls = false;
        }
        
        /**
         * Written on each press and read later by the queued runnables; its source is the pressed
         * button, which is all actionListener needs to pick the step.
         */
        ActionEvent mouseActionEvent;
        MouseAdapter mouseAdapter = new MouseAdapter() {
            
            @Override
            public void mousePressed(MouseEvent e) {
                mousePressed = true;
                // The mouse event's id and parameter string become the id and command;
                // actionListener reads only the source.
                mouseActionEvent = new ActionEvent(e.getSource(), e.getID(), e.paramString());
                // controlButtonPressed serves only as a Runnable here, so its run method executes
                // on this new thread, and Thread.currentThread inside it returns this thread.
                Thread t = new Thread(controlButtonPressed);
                repeatThread = t;
                t.start();
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                // Clearing the flag ends the loop at its next check and also cancels any step
                // already queued but not yet run.
                mousePressed = false;
            }
        };
        
        // Repeats the control button action while the mouse stays pressed
        Thread controlButtonPressed = new Thread() {
            
            // Each pass replays the one event captured on press, so the held button keeps applying
            // the same step about every 110 ms until mouseReleased clears mousePressed; the loop
            // waits on this background thread and hands each step to the Swing event thread.
            @Override
            public void run() {
                // Captured once so both the loop and each queued runnable can tell whether a newer
                // press has taken over.
                final Thread self = Thread.currentThread();
                while (mousePressed && repeatThread == self) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Checked again on the event thread, since the button may be released
                            // or pressed anew between queuing and running.
                            if (mousePressed && repeatThread == self) {
                                actionListener.actionPerformed(mouseActionEvent);
                            }
                        }
                    });
                    try {
                        // Static Thread.sleep, so it pauses the thread running this loop; if it is
                        // interrupted the loop yields and then checks its conditions again.
                        sleep(110);
                    } catch (Exception e) { Thread.yield(); }
                }
            }
        };
        
        /**
         * Passes a change event on to the editor's listeners, with the guard raised so a change
         * caused during that call is not forwarded a second time.
         */
        ChangeListener changeListener = new ChangeListener() {
            
            public void stateChanged(ChangeEvent e) {
                if (adjustingControls) { return; }
                adjustingControls = true;
                
                fireChangeListener(e);
                
                adjustingControls = false;
            }
        };
        
        /**
         * Order matters: every button must exist before shapeControls and rotationControls add
         * them to the layout, and the toggles must be grouped before one is preselected.
         */
        public SimplePanel() {
            super(new GridBagLayout());
            
            //The Shape controls
            JLabel shapeslabel = new LocalizedLabel(SHAPELABEL_KEY);
            shapeslabel.setFont(Editor.defaultFont);
            shapeslabel.setOpaque(false);
            JLabel controlslabel = new LocalizedLabel(CONTROLSLABEL_KEY);
            controlslabel.setFont(Editor.defaultFont);
            controlslabel.setOpaque(false);
            
            // shape Buttons
            CUBE_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_cube_button.png")));
            CUBE_BUTTON.addActionListener(actionListener);
            // The shape constant itself serves as the localization key for the tooltip.
            CUBE_BUTTON.setToolTipText(new LocalizedString.Basic(Cool3D.CUBE));
            CUBE_BUTTON.setOpaque(false);
            
            SPHERE_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_sphere_button.png")));
            SPHERE_BUTTON.addActionListener(actionListener);
            SPHERE_BUTTON.setToolTipText(new LocalizedString.Basic(Cool3D.SPHERE));
            SPHERE_BUTTON.setOpaque(false);
            
            PYRAMID_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_pyramid_button.png")));
            PYRAMID_BUTTON.addActionListener(actionListener);
            PYRAMID_BUTTON.setToolTipText(new LocalizedString.Basic(Cool3D.PYRAMID));
            PYRAMID_BUTTON.setOpaque(false);
            
            CONE_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_cone_button.png")));
            CONE_BUTTON.addActionListener(actionListener);
            CONE_BUTTON.setToolTipText(new LocalizedString.Basic(Cool3D.CONE));
            CONE_BUTTON.setOpaque(false);
            
            GEM_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_gem_button.png")));
            GEM_BUTTON.addActionListener(actionListener);
            GEM_BUTTON.setToolTipText(new LocalizedString.Basic(Cool3D.GEM));
            GEM_BUTTON.setOpaque(false);
            
            CYLINDER_BUTTON = new LocalizedToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_cylinder_button.png")));
            CYLINDER_BUTTON.addActionListener(actionListener);
            CYLINDER_BUTTON.setToolTipText(new LocalizedString.Basic(Cool3D.CYLINDER));
            CYLINDER_BUTTON.setOpaque(false);
            
            // The group keeps at most one of the six shape toggles selected; selecting one
            // deselects the previous.
            ButtonGroup group = new ButtonGroup();
            group.add(CUBE_BUTTON);
            group.add(SPHERE_BUTTON);
            group.add(PYRAMID_BUTTON);
            group.add(CONE_BUTTON);
            group.add(GEM_BUTTON);
            group.add(CYLINDER_BUTTON);
            
            setupShapeButtons();
            
            //The Controls
            CONTROL_BUTTON1 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_spin_left_button.png")));
            // Control buttons get a mouse listener rather than an action listener, so they act on
            // press and repeat while held instead of firing once on release.
            CONTROL_BUTTON1.addMouseListener(mouseAdapter);
            CONTROL_BUTTON1.setToolTipText(new LocalizedString.Basic(CONTROL_BUTTON1_TIP));
            CONTROL_BUTTON1.setOpaque(false);
            
            CONTROL_BUTTON2 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_rot_up_button.png")));
            CONTROL_BUTTON2.addMouseListener(mouseAdapter);
            CONTROL_BUTTON2.setToolTipText(new LocalizedString.Basic(CONTROL_BUTTON2_TIP));
            CONTROL_BUTTON2.setOpaque(false);
            
            CONTROL_BUTTON3 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_spin_right_button.png")));
            CONTROL_BUTTON3.addMouseListener(mouseAdapter);
            CONTROL_BUTTON3.setToolTipText(new LocalizedString.Basic(CONTROL_BUTTON3_TIP));
            CONTROL_BUTTON3.setOpaque(false);
            
            CONTROL_BUTTON4 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_rot_left_button.png")));
            CONTROL_BUTTON4.addMouseListener(mouseAdapter);
            CONTROL_BUTTON4.setToolTipText(new LocalizedString.Basic(CONTROL_BUTTON4_TIP));
            CONTROL_BUTTON4.setOpaque(false);
            
            CONTROL_BUTTON6 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_rot_right_button.png")));
            CONTROL_BUTTON6.addMouseListener(mouseAdapter);
            CONTROL_BUTTON6.setToolTipText(new LocalizedString.Basic(CONTROL_BUTTON6_TIP));
            CONTROL_BUTTON6.setOpaque(false);
            
            CONTROL_BUTTON7 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_zoom_out_button.png")));
            CONTROL_BUTTON7.addMouseListener(mouseAdapter);
            CONTROL_BUTTON7.setToolTipText(new LocalizedString.Basic(CONTROL_BUTTON7_TIP));
            CONTROL_BUTTON7.setOpaque(false);
            
            CONTROL_BUTTON8 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_rot_down_button.png")));
            CONTROL_BUTTON8.addMouseListener(mouseAdapter);
            CONTROL_BUTTON8.setToolTipText(new LocalizedString.Basic(CONTROL_BUTTON8_TIP));
            CONTROL_BUTTON8.setOpaque(false);
            
            CONTROL_BUTTON9 = new LocalizedButton(ImageUtilities.getIcon(Cool3D.class.getResource(
            "resources/cool3d/cool3d_zoom_in_button.png")));
            CONTROL_BUTTON9.addMouseListener(mouseAdapter);
            CONTROL_BUTTON9.setToolTipText(new LocalizedString.Basic(CONTROL_BUTTON9_TIP));
            CONTROL_BUTTON9.setOpaque(false);
            
            // Chooses a platform button skin; both branches apply it to the same fourteen buttons,
            // six toggles and eight controls.
            if (OSTricks.usingMac) {
                CUBE_BUTTON.setUI(new MacSquareButtonUI(CUBE_BUTTON, false, false));
                SPHERE_BUTTON.setUI(new MacSquareButtonUI(SPHERE_BUTTON, false, false));
                PYRAMID_BUTTON.setUI(new MacSquareButtonUI(PYRAMID_BUTTON, false, false));
                CONE_BUTTON.setUI(new MacSquareButtonUI(CONE_BUTTON, false, false));
                GEM_BUTTON.setUI(new MacSquareButtonUI(GEM_BUTTON, false, false));
                CYLINDER_BUTTON.setUI(new MacSquareButtonUI(CYLINDER_BUTTON, false, false));
                
                CONTROL_BUTTON1.setUI(new MacSquareButtonUI(CONTROL_BUTTON1, false, false));
                CONTROL_BUTTON2.setUI(new MacSquareButtonUI(CONTROL_BUTTON2, false, false));
                CONTROL_BUTTON3.setUI(new MacSquareButtonUI(CONTROL_BUTTON3, false, false));
                CONTROL_BUTTON4.setUI(new MacSquareButtonUI(CONTROL_BUTTON4, false, false));
                CONTROL_BUTTON6.setUI(new MacSquareButtonUI(CONTROL_BUTTON6, false, false));
                CONTROL_BUTTON7.setUI(new MacSquareButtonUI(CONTROL_BUTTON7, false, false));
                CONTROL_BUTTON8.setUI(new MacSquareButtonUI(CONTROL_BUTTON8, false, false));
                CONTROL_BUTTON9.setUI(new MacSquareButtonUI(CONTROL_BUTTON9, false, false));
            } else {
                CUBE_BUTTON.setUI(new RoundedXPButtonUI());
                SPHERE_BUTTON.setUI(new RoundedXPButtonUI());
                PYRAMID_BUTTON.setUI(new RoundedXPButtonUI());
                CONE_BUTTON.setUI(new RoundedXPButtonUI());
                GEM_BUTTON.setUI(new RoundedXPButtonUI());
                CYLINDER_BUTTON.setUI(new RoundedXPButtonUI());
            
                CONTROL_BUTTON1.setUI(new RoundedXPButtonUI());
                CONTROL_BUTTON2.setUI(new RoundedXPButtonUI());
                CONTROL_BUTTON3.setUI(new RoundedXPButtonUI());
                CONTROL_BUTTON4.setUI(new RoundedXPButtonUI());
                CONTROL_BUTTON6.setUI(new RoundedXPButtonUI());
                CONTROL_BUTTON7.setUI(new RoundedXPButtonUI());
                CONTROL_BUTTON8.setUI(new RoundedXPButtonUI());
                CONTROL_BUTTON9.setUI(new RoundedXPButtonUI());
            }
            
            // Layout: row 0 holds the shape label and toolbar, row 1 the control label and
            // toolbar, and row 2 a filler; labels are anchored right and toolbars left so they
            // meet at the column edge.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = normalInsets;
            gbc.ipadx = 0;
            gbc.ipady = 0;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.NORTHEAST;
            add(shapeslabel, gbc);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridx++;
            add(shapeControls(), gbc);
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.gridx = 0;
            gbc.gridy++;
            add(controlslabel, gbc);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridx++;
            add(rotationControls(), gbc);
            // Only the filler carries weight, so it takes up all extra space and keeps the two
            // rows packed at the top-left.
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridheight = GridBagConstraints.REMAINDER;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            add(new JPanel(), gbc);
            
            setOpaque(false);
        }
        
        /**
         * Lays the toggles out as two rows of three; the second row uses gridy 2, but
         * GridBagLayout gives the empty row 1 no height, so the rows sit together.
         */
        private JComponent shapeControls() {
            JToolBar b = new JToolBar();
            b.setFloatable(false);
            b.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets = normalInsets;
            gbc.gridwidth = 1;
            
            gbc.gridy = 0;
            gbc.gridx = 0;
            b.add(CUBE_BUTTON, gbc);
            gbc.gridx = 1;
            b.add(SPHERE_BUTTON, gbc);
            gbc.gridx = 2;
            b.add(PYRAMID_BUTTON, gbc);
            
            gbc.gridy = 2;
            gbc.gridx = 0;
            b.add(CONE_BUTTON, gbc);
            gbc.gridx = 1;
            b.add(GEM_BUTTON, gbc);
            gbc.gridx = 2;
            b.add(CYLINDER_BUTTON, gbc);
            
            return b;
        }
        
        /**
         * Keypad grid: top row 1, 2, 3; middle row 4, empty centre, 6; bottom row 7, 8, 9,
         * matching the tooltip key numbers.
         */
        private JComponent rotationControls() {
            JToolBar b = new JToolBar();
            b.setFloatable(false);
            b.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets = normalInsets;
            gbc.gridwidth = 1;
            
            gbc.gridy = 0;
            gbc.gridx = 0;
            b.add(CONTROL_BUTTON1, gbc);
            gbc.gridx = 1;
            b.add(CONTROL_BUTTON2, gbc);
            gbc.gridx = 2;
            b.add(CONTROL_BUTTON3, gbc);
            
            gbc.gridy++;
            gbc.gridx = 0;
            b.add(CONTROL_BUTTON4, gbc);
            gbc.gridx = 2;
            b.add(CONTROL_BUTTON6, gbc);
            
            gbc.gridy++;
            gbc.gridx = 0;
            b.add(CONTROL_BUTTON7, gbc);
            gbc.gridx = 1;
            b.add(CONTROL_BUTTON8, gbc);
            gbc.gridx = 2;
            b.add(CONTROL_BUTTON9, gbc);
            
            return b;
        }
        
        /**
         * Compares references with ==, so a button is selected only when shape holds the very
         * Cool3D constant; with the default value the cube toggle is selected.
         */
        private void setupShapeButtons() {
            if (shape == Cool3D.CUBE) {
                CUBE_BUTTON.setSelected(true);
            }
            if (shape == Cool3D.SPHERE) {
                SPHERE_BUTTON.setSelected(true);
            }
            if (shape == Cool3D.CONE) {
                CONE_BUTTON.setSelected(true);
            }
            if (shape == Cool3D.PYRAMID) {
                PYRAMID_BUTTON.setSelected(true);
            }
            if (shape == Cool3D.GEM) {
                GEM_BUTTON.setSelected(true);
            }
            if (shape == Cool3D.CYLINDER) {
                CYLINDER_BUTTON.setSelected(true);
            }
        }
    }
    
    /**
     * Returns the same panel instance on every call.
     */
    @Override
    public JPanel getPanel() {
        return simplePanel;
    }
    
    @Override
    public void updatePanel() {
        simplePanel.updatePanel();
    }
    
    /**
     * Swaps only the filter reference; the panel, its selected toggle and the Cool3D static values
     * stay as they were. A null argument fails the instanceof test and then throws
     * NullPointerException from getName.
     */
    @Override
    public void setImageFilter(ImageFilter filter) {
        if (filter instanceof Cool3D) {
            this.filter = (Cool3D) filter;
        } else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " +
                filter.getName());
        }
    }
}
