/*
 * Lets the user rotate the selection with clockwise and counter-clockwise buttons and, optionally,
 * an angle dial. The buttons are driven by the mouse and key listeners, and the dial by the action
 * listener. With incremental rotation on, a press starts a worker thread that waits rotatePause ms
 * and then calls rotate every rotateSpeed ms until release or exit clears rotateRun.
 * updateComponents copies the model's rotation into the dial and raises the adjusting counter
 * meanwhile, so the dial's own event is not turned back into a rotation.
 */
package com.t4l.editor.gui;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * An editor for rotating the selection, with clockwise/counter-clockwise buttons and an optional angle dial.
 */
public class BasicRotatableEditor extends RotatableEditor
{
    /**
     * Field initializers run before any constructor body, so both default icons are loaded before
     * the second constructor passes them to setUpGUI.
     */
    ImageIcon cwIcon = ImageUtilities.getIcon(BasicRotatableEditor.class.getResource("resources/rotate_cw.png"));
    ImageIcon ccwIcon = ImageUtilities.getIcon(BasicRotatableEditor.class.getResource("resources/rotate_ccw.png"));

    /**
     * For the rotate run mode.
     */
    protected boolean rotateRun = false;

    /**
     * For the rotate run mode.
     */
    protected float rotateRunAngle = 0;

    /**
     * For the rotate run mode.  Ms between increments.
     */
    int rotateSpeed = 100;

    /**
     * For the rotate run mode.  Ms paused before repeated rotation starts.
     */
    int rotatePause = 500;

    /**
     * For the rotate run mode.  The most recently started worker thread.
     */
    volatile Thread rotater;

    Runnable rotateRunnable = new Runnable() {
        public void run()
        {
            try
            {
				// The first step waits for rotatePause, so a press shorter than that never reaches
				// the loop; mouseReleased then does a single step instead.
				Thread.sleep(rotatePause);
			}
            catch (InterruptedException e)
            {
				Thread.yield();
			}
            // rotateRun is a plain field written by the event thread; the loop ends when this
            // thread observes the false written on release or exit, or a newer worker replaces it.
            while (rotateRun && Thread.currentThread() == rotater) {
                rotate(rotateRunAngle);
                try {
					Thread.sleep(rotateSpeed);
				} catch (InterruptedException e) {
					Thread.yield();
				}
            }
        }
    };

    protected LocalizedButton clockwise;
    protected LocalizedButton counterClockwise;

    int adjusting = 0;

    ActionListener actionListener = new ActionListener()
    {
        public void actionPerformed (ActionEvent e)
        {
        	// Nonzero only while updateComponents sets the dial from the model, so an action event
        	// fired then is ignored.
        	if (adjusting > 0) return;
            Object src = e.getSource ();
            if (src == clockwise) {
                rotateClockwise();
            }
            else if (src == counterClockwise) {
                rotateCounterClockwise();
            }
            else if( src == anglePanel ) {
                // The dial reports radians while rotate takes degrees, hence the conversion.
                rotate ((float) Math.toDegrees(anglePanel.getAngle()), true, eventKey);
            }
        }
    };

    KeyListener keyListener = new KeyAdapter()
    {
        public void keyPressed (KeyEvent e)
        {
			if (e.getKeyCode () == KeyEvent.VK_ENTER ||
				e.getKeyCode () == KeyEvent.VK_SPACE)
			{
				if (e.getSource () == counterClockwise) {
					rotateCounterClockwise();
					// doClick then shows the button pressed, as a mouse click would.
					counterClockwise.doClick();
				} else if (e.getSource () == clockwise) {
					rotateClockwise();
					clockwise.doClick();
				}
			}
        }
    };

    MouseListener mouseListener = new MouseListener()
    {
        long mousePressed;

		public void mouseClicked(MouseEvent e) {}

		public void mousePressed(MouseEvent e)
		{
		    if( incrementalRotate ) {
		        Object src = e.getSource();
		        // The press time is kept so mouseReleased can tell a short tap from a held press.
		        mousePressed = e.getWhen ();
		        rotateRun = true;
		        if (src == clockwise) {
		            // The sign selects the direction; the worker passes this value to rotate on
		            // each tick.
		            rotateRunAngle = 0.19634954084937f;
		        } else if (src == counterClockwise) {
		            rotateRunAngle = -0.19634954084937f;
		        }
		        // A new thread is started on every press; only the most recent one keeps
		        // rotating, so an earlier worker still sleeping stops when it wakes.
		        Thread t = new Thread(rotateRunnable, "rotater");
		        rotater = t;
		        t.start();
		    }
		}

		public void mouseReleased(MouseEvent e)
		{
		    rotateRun = false;
		    // Example: pressed at 1000 and released at 1300 is 300 < 500, so one step is taken
		    // here; released at 1800, the worker has already rotated, so no extra step. With
		    // incrementalRotate off, the first test alone decides.
		    if( !incrementalRotate || e.getWhen() - mousePressed < rotatePause ) {
		        Object src = e.getSource();
		        if (src == clockwise) {
		            rotateClockwise();
		        } else if (src == counterClockwise) {
		            rotateCounterClockwise();
		        }
		    }
		    // The press time and step are reset so a later release without a matching press is not
		    // measured from this one.
		    mousePressed = 0;
		    rotateRunAngle = 0;
		}

		public void mouseEntered(MouseEvent e) {}

		public void mouseExited(MouseEvent e)
		{
		    // Leaving the button stops a held rotation the same way a release does, but with no
		    // single step.
		    rotateRun = false;
		    mousePressed = 0;
		    rotateRunAngle = 0;
		}
    };

    LocalizedLabel rotateLabel = new LocalizedLabel (Strings.getDefaultStrings(), "RotateLabel");
    AnglePanel anglePanel = new AnglePanel();
    JComponent weeToolbar;
    boolean showAnglePanel = false;
    boolean incrementalRotate = false;

    public BasicRotatableEditor(ApplicationFrame frame, ImageIcon newCwIcon, ImageIcon newCcwIcon)
    {
        // Uses the given icons with object menu mask 1 and contextual mask 0; the dial stays
        // hidden and incremental rotation stays off.
        super(frame, 1, 0);
        showAnglePanel = false;
        incrementalRotate = false;
        setUpGUI(newCwIcon, newCcwIcon);
    }

    public BasicRotatableEditor(ApplicationFrame frame)
    {
        // Hidden dial, no incremental rotation, and both menu masks set to 1.
        this(frame, false, false, 1, 1);
    }

   /**
    * An editor for the rotation of VisualComponents.
    */
    public BasicRotatableEditor(ApplicationFrame frame, boolean showAnglePanel, boolean incrementalRotate, int objectMenuMask, int contextualMenuMask)
    {
        super (frame, objectMenuMask, contextualMenuMask);
        this.showAnglePanel = showAnglePanel;
        this.incrementalRotate = incrementalRotate;
        setUpGUI(this.cwIcon, this.ccwIcon);
    }

    /**
     * The buttons are wired with mouse and key listeners, not the action listener; only the dial
     * reports through actionListener.
     */
    private void setUpGUI(ImageIcon theCwIcon, ImageIcon theCcwIcon)
    {
        clockwise = new LocalizedButton (theCwIcon);
        counterClockwise = new LocalizedButton (theCcwIcon);
        clockwise.setOpaque(false);
        counterClockwise.setOpaque(false);
        clockwise.setToolTipText(new LocalizedString.Basic("RotatableEditor.rotateClockwiseTip"));
        counterClockwise.setToolTipText(new LocalizedString.Basic("RotatableEditor.rotateCounterClockwiseTip"));
        anglePanel.setToolTipText(new LocalizedString.Basic("RotatableEditor.angleDialTip"));
        weeToolbar = createPanel (counterClockwise, clockwise, anglePanel);

        // The dial is sized to the clockwise button's preferred size so it lines up with the
        // buttons in the toolbar.
        Dimension buttonSize = clockwise.getPreferredSize();
        anglePanel.setPreferredSize(buttonSize);
        anglePanel.setMaximumSize(buttonSize);

        anglePanel.addActionListener(actionListener);
        clockwise.addKeyListener(keyListener);
        counterClockwise.addKeyListener(keyListener);
        clockwise.addMouseListener(mouseListener);
        counterClockwise.addMouseListener(mouseListener);
        clockwise.setBorderPainted(false);
        counterClockwise.setBorderPainted(false);

        installEventKeyListeners(anglePanel);
        // The dial is always created and wired, but shown only when requested.
        anglePanel.setVisible(showAnglePanel);
        clockwise.setBorder(new EmptyBorder(0,0,0,0));
        counterClockwise.setBorder(new EmptyBorder(0,0,0,0));
    }

    public AnglePanel getAnglePanel()
    {
        return anglePanel;
    }

    public boolean addToInspector (InspectorLayout layout)
    {
        layout.addRow (rotateLabel, weeToolbar, false);
        return true;
    }

    public JComponent[][] getComponents ()
    {
        // One row: the label beside the button toolbar, the same pair placed by addToInspector.
        return new JComponent[][] {{ rotateLabel, weeToolbar }};
    }

    public LocalizedButton getRotateClockwiseButton() {
        return clockwise;
    }

    public LocalizedButton getRotateCounterClockwiseButton() {
        return counterClockwise;
    }

    ////////////////////////////////////////////////////////
    // Editor interface implementations needing overridden:
	////////////////////////////////////////////////////////

    public boolean shouldShow()
    {
        // In marquee mode the editor shows only when the marquee has a selection; in every other
        // case, or without a canvas, the superclass decides.
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp != null) {
            ScrollablePreview.WorkspaceMode mode = vcp.getMode();
            if (mode == VisualCanvasPanel.MARQUEE_MODE) {
                MarqueeListener marqueeListener = VisualComponentControls.get(vcp, MarqueeListener.class);
                if (marqueeListener.hasSelection ()) {
                    return true;
                }
                return false;
            }
        }
        return super.shouldShow ();
    }

    public void updateComponents()
    {
        adjusting++;
        // getRotation is in degrees, and the dial takes radians.
        anglePanel.setAngle((float) Math.toRadians(getRotation()));
        adjusting--;
    }

    public void setAnglePanelVisible(boolean b)
    {
        anglePanel.setVisible(b);
    }
}
