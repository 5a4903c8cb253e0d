/*
 * A toolbar that controls the zoom of the frame's current visual canvas. It holds a zoom-out
 * button, a slider and a zoom-in button, plus an optional button that pops up extra zoom actions.
 * updateControls rebuilds magToSlider, a linear map from magnification to slider position. In that
 * map the fit-to-window zoom sits at 0 and a magnification of 10 at 100. A slider change reaches
 * the canvas only when the adjustingSlider counter is zero. Canvas "zoom" property changes and
 * main panel resizes both rerun updateControls.
 */
package com.t4l.doc.swing;

import com.t4l.border.PartialLineBorder;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.LinearFunction;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.resources.TriangleIcon;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Panel containing a magnification control */
public class MagnificationPanel extends AbstractT4LToolbar
{

    private static final long   serialVersionUID = 1L;


    ApplicationFrame<?>         frame;

    Action[]                    additionalZoomActions;

    LocalizedButton             zoomOutButton;
    LocalizedButton             zoomInButton;

    LocalizedButton             zoomPopupButton;

    /**
     * The slider range is 0 to 100 and starts at 0. The zoom buttons step it by 10.
     */
    LocalizedSlider             zoomSlider       = new LocalizedSlider(0, 100, 0);
    /**
     * Rebuilt on each updateControls call that finds a canvas. It passes through the points (fit
     * zoom, 0) and (10, 100).
     */
    LinearFunction              magToSlider;
    boolean                     displayAdditionalActions;



    public MagnificationPanel(ApplicationFrame<?> frame, LocalizedButton zoomInButton, LocalizedButton zoomOutButton,
        Action[] additionalZoomActions, boolean displayAdditionalActions)
    {
        super(true);

        zoomPopupButton = new LocalizedButton(new TriangleIcon(3, 12, 12));
        zoomPopupButton.setToolTipText(new LocalizedString.Basic("ApplicationFrame.zoomPopupTip"));

        zoomPopupButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showPopup();
            }
        });

        this.frame = frame;
        this.displayAdditionalActions = displayAdditionalActions;
        this.zoomInButton = zoomInButton;
        this.zoomOutButton = zoomOutButton;
        this.additionalZoomActions = additionalZoomActions;

        zoomSlider.setToolTipText(new LocalizedString.Basic("Pixie.zoomTip"));

        installUI();

        zoomSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                VisualCanvasPanel vcp = MagnificationPanel.this.frame.getVisualCanvasPanel();

                if (vcp == null)
                    return;

                int sliderValue = zoomSlider.getValue();
                // The inverse map turns the slider position back into a magnification.
                double magnification = magToSlider.evaluateInverse(sliderValue);

                // Only user changes to the slider are applied to the canvas
                if (adjustingSlider == 0)
                    vcp.setZoom(magnification);
            }
        });

        frame.addVCPPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if (evt.getPropertyName().equals("zoom"))
                    updateControls();
            }
        });

        frame.getMainPanel().addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                updateControls();
            }
        });

        zoomSlider.setOpaque(false);

        updateControls();

    }
    
    
    /** Does what happens when you click a Zoom plus button. */
    public void zoomIn() {
        // Each step moves one tenth of the range, clamped to the slider bounds; for example, 95
        // becomes 105, which is clamped to 100. setValue fires stateChanged, which applies the
        // zoom because adjustingSlider is zero here.
        int sliderValue = zoomSlider.getValue();
        sliderValue += 10;
        sliderValue = Math.min(zoomSlider.getMaximum(), Math.max(sliderValue, zoomSlider.getMinimum()));
        zoomSlider.setValue(sliderValue);
    }
    
    
    /** Does what happens when you click a zoom minus button. */
    public void zoomOut() {
        // Mirrors zoomIn; for example, 5 becomes -5, which is clamped to 0.
        int sliderValue = zoomSlider.getValue();
        sliderValue -= 10;
        sliderValue = Math.min(zoomSlider.getMaximum(), Math.max(sliderValue, zoomSlider.getMinimum()));
        zoomSlider.setValue(sliderValue);
    }


    protected void installUI()
    {
        add(zoomOutButton, 8, 3, false);
        add(zoomSlider, 3, 3, true);

        if (displayAdditionalActions)
        {
            add(zoomInButton, 3, 3, false);
            add(zoomPopupButton, 0, 0, false);
        }
        else
        {
            add(zoomInButton, 3, 8, false);
        }

        setBorder(new PartialLineBorder(new Color(0x577DAE), true, false, false, false));

        Inspector.standardize(this, null);
    }

    static DecimalFormat format = new DecimalFormat("0");

    JPopupMenu           popupMenu;


    public void updateControls()
    {
        VisualCanvasPanel vcp = frame.getVisualCanvasPanel();

        // All zoom controls are enabled only when a canvas exists and is showing.
        zoomSlider.setEnabled(vcp != null && vcp.isShowing());

        Action zoomInAction = zoomInButton.getAction();
        Action zoomOutAction = zoomOutButton.getAction();

        zoomInAction.setEnabled(vcp != null && vcp.isShowing());
        zoomOutAction.setEnabled(vcp != null && vcp.isShowing());
        
        for (Action action : additionalZoomActions)
            action.setEnabled(vcp != null && vcp.isShowing());

        if (vcp == null)
            return;

        // While the counter is above zero, the setValue calls below only move the slider and do
        // not write the zoom back to the canvas. The finally block restores the count even on
        // failure.
        adjustingSlider++;

        try
        {
            double min = vcp.getZoom("ZOOM TO FIT");
            double[] range = vcp.getZoomRange();

            // The fit zoom is clamped into the canvas's allowed range, so slider position 0 is
            // always a reachable zoom.
            min = Math.max(range[0], min);
            min = Math.min(range[1], min);

            magToSlider = new LinearFunction(min, 0.0, 10.0, 100.0);

            double zoom = vcp.getZoom();

            // The slope is infinite when the clamped fit zoom equals 10, which leaves the map with
            // no width. The controls are then disabled and the slider is parked at its minimum.
            if (Double.isInfinite(magToSlider.slope))
            {
                zoomInButton.setEnabled(false);
                zoomSlider.setEnabled(false);
                zoomOutButton.setEnabled(false);

                zoomSlider.setValue(zoomSlider.getMinimum());
            }
            else
            {
                // Adding 0.5 before the cast rounds to the nearest position for non-negative
                // values. For example, with a fit zoom of 0.5 and a zoom of 1.0, the map gives
                // about 5.26, which becomes 5.
                int sliderValue = (int) (magToSlider.evaluate(zoom) + 0.5);

                sliderValue = Math.min(zoomSlider.getMaximum(), Math.max(sliderValue, zoomSlider.getMinimum()));

                zoomSlider.setValue(sliderValue);

                // The zoom-in action is turned off at the top of the slider and the zoom-out
                // action at the bottom, in addition to the canvas check above.
                zoomInAction.setEnabled(zoomInAction.isEnabled() && sliderValue != zoomSlider.getMaximum());
                zoomOutAction.setEnabled(zoomOutAction.isEnabled() && sliderValue != zoomSlider.getMinimum());
            }

            // The displayed text shows the zoom as a whole percentage, so 1.25 appears as "125".
            String text = Strings.Get("Pixie.zoomPercentTip", format.format(zoom * 100));
            zoomSlider.putClientProperty("TouchableSliderUI.displayedText", text);

        }
        finally
        {
            adjustingSlider--;
        }
    }

    /**
     * The counter is shared by updateControls and the slider listener; it marks the slider changes
     * that the code itself makes.
     */
    private int adjustingSlider;


    protected void showPopup()
    {
        if (popupMenu == null)
            popupMenu = new JPopupMenu();

        // The menu is rebuilt on every show, so its items follow the current
        // additionalZoomActions.
        popupMenu.removeAll();

        for (int i = 0; i < additionalZoomActions.length; i++)
        {
            JMenuItem menuItem = new JMenuItem(additionalZoomActions[i]);

            // Each item's label and tooltip come from localization keys made from the action's
            // NAME plus a "Menu" or "Tip" suffix.
            menuItem.setText(Strings.Get(additionalZoomActions[i].getValue(Action.NAME) + "Menu"));
            menuItem.setToolTipText(Strings.Get(additionalZoomActions[i].getValue(Action.NAME) + "Tip"));

            popupMenu.add(menuItem);
        }

        Rectangle bounds = zoomPopupButton.getBounds();

        // The menu opens just below the popup button, using the button's bounds in this panel.
        popupMenu.show(this, bounds.x, bounds.y + bounds.height);
    }

}
