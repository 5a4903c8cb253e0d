/*
 * Provides a Swing panel for editing one color through a large two-dimensional picker, a vertical
 * slider strip, numeric HSB and RGB fields, a hex field and six mode buttons. The six float
 * components plus `color` and `originalColor` form the shared model. Every editing path (slider,
 * fields, hex, mouse or arrow keys on the picker) ends in `setColor(float, float, float, boolean,
 * boolean)`, which derives the other color model, updates the picker, preview, slider and fields,
 * then notifies change listeners. The `adjustingControls` flag stops those programmatic updates
 * from feeding back as user edits. The mode chooses which component the slider drives and which
 * paint the picker shows, and `save`, `load` and `isDirty` work against the saved color drawn in
 * the lower half of the preview.
 */
package com.t4l.swing;

import com.t4l.awt.ColorLocator;
import com.t4l.awt.HSBCirclePaint;
import com.t4l.awt.HSBRectanglePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.RGBRectanglePaint;
import com.t4l.i18n.Localizable;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.ColorStripSliderUI;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/** Provides a custom color editor panel. This control provides
 * the user with easy, usable controls for adjusting RGB and HSB colors. The
 * largest panel is adjustable by the HSB/RGB, depending on which mode is
 * active. Keyboard navigation is also provided. The panel is <i>not</i> limited
 * to 216 webcolors
 *
 * @see MiscAWT */
public class SimpleColorChooserPanel extends SaveablePanel
        implements ActionListener, Localizable
{

    /**
     * Returns the RGB complement of each channel, e.g. (10, 200, 255) becomes (245, 55, 0); alpha
     * is not carried over, so the result is opaque.
     */
    private Color invert(final Color c)
    {
        return(new Color(255-c.getRed(), 255-c.getGreen(),
                         255-c.getBlue()));
    }

    /** Wheel control is set so that it's markers represent "hue" */
    public static final int MODE_HUE = 1;
    /** Wheel control is set so that it's markers represent "saturation" */
    public static final int MODE_SAT = 2;
    /** Wheel control is set so that it's markers represent "brightness" */
    public static final int MODE_BRI = 3;
    /** Wheel control is set so that it's markers represent "red" */
    public static final int MODE_RED = 4;
    /** Wheel control is set so that it's markers represent "green" */
    public static final int MODE_GREEN = 5;
    /** Wheel control is set so that it's markers represent "blue" */
    public static final int MODE_BLUE = 6;

    /**
     * Holds one of the MODE_ constants once initialize has run (-1 before). The slider listener,
     * makeWheel, setColor, updateColors and the picker's mouse and key handlers all read it to
     * choose between HSB and RGB handling.
     */
    int CURRENT_MODE = -1;

    /**
     * The current color; when the websafe box is checked, setColor replaces it with the
     * websafe-rounded color after the components are stored.
     */
    Color color = Color.white;
    /**
     * The saved color: drawn in the bottom half of the preview, restored by load, compared by
     * isDirty and replaced by save or any setColor call with changeSavedColor true.
     */
    Color originalColor = Color.white ;
    /**
     * Vertical strip running from 0 to 1; its value is the component picked by CURRENT_MODE,
     * inverted in hue mode.
     */
    FloatSlider wheelSlider;

    LargePanel largePanel;
    JLabel colorPreviewLabel;
    /**
     * Checked out from ImageUtilities once and redrawn in place by makeColorPreview; the preview
     * label's icon wraps this same image, so a repaint is enough to show new contents.
     */
    BufferedImage colorPreview;
    /**
     * One pixel wide and as tall as the slider, drawn by makeWheel and tiled by the slider UI's
     * TexturePaint as the track.
     */
    BufferedImage hueWheel;

    JCheckBox websafeCheckbox;
    JCheckBox rybCheckbox;
    /**
     * The fields hold hue in degrees (0 to 360), saturation and brightness in percent (0 to 100)
     * and the RGB channels in 0 to 255; updateFields scales the floats into these units and
     * actionPerformed scales them back.
     */
    IntegerPanel hueField;
    IntegerPanel satField;
    IntegerPanel briField;
    IntegerPanel redField;
    IntegerPanel greField;
    IntegerPanel bluField;
    JTextField hexField;

    JLabel hueLabel;
    JLabel satLabel;
    JLabel briLabel;
    JLabel redLabel;
    JLabel greLabel;
    JLabel bluLabel;

    JLabel hexLabel;

    JRadioButton hueButton;
    JRadioButton satButton;
    JRadioButton briButton;
    JRadioButton redButton;
    JRadioButton greButton;
    JRadioButton bluButton;

    /**
     * Size in pixels of the preview image that makeColorPreview fills.
     */
    int previewWidth = 75;
    int previewHeight = 50;
    int wheelWidth = 250;
    int wheelHeight = 250;

    /**
     * Both the HSB and the RGB triple are kept, each component in 0 to 1; setColor takes one
     * triple and recomputes the other so they describe the same color.
     */
    float hue;
    float sat;
    float bri;
    float red;
    float green;
    float blue;

    /**
     * Created on the first addChangeListener call, so null means no listener was ever added.
     */
    Vector changeListeners;

    /** Adds a ChangeListener for when the current color changes */
    public void addChangeListener(javax.swing.event.ChangeListener c)
    {
        if (changeListeners == null)
        {
            changeListeners = new Vector();
        }

        changeListeners.add(c);
    }

    /** Removes a ChangeListener for when the current color changes */
    public void removeChangeListener(javax.swing.event.ChangeListener c)
    {
        // Removing before any listener was added does nothing.
        if (changeListeners == null) return;
        changeListeners.remove(c);
    }

    protected void fireChangeListeners()
    {
        if (changeListeners == null) return;
        // Each listener gets its own ChangeEvent with this panel as source; an exception from one
        // listener is printed and the loop goes on to the next.
        for (int i=0;i<changeListeners.size();i++)
        {
            try
            {
                ((ChangeListener) changeListeners.get(i)).
                stateChanged(new ChangeEvent(this));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the color white and the mode on brightness, as set up by initialize.
     */
    public SimpleColorChooserPanel()
    {
        initialize();
    }

    /** Initializes the panel with the Color c (by calling setColor(Color).<p>
     * @see #setColor(Color) */
    public SimpleColorChooserPanel(Color c)
    {
        initialize();
        // Calls the single-argument setColor, which passes changeSavedColor as true, so the given
        // color also becomes the saved color.
        setColor(c);
    }

    public void setSavedColor(Color c)
    {
        // Same effect as setColor(c): both the current and the saved color change.
        setColor(c, true);
    }

    public Color getSavedColor()
    {
        return(originalColor);
    }

    public void updateLocale(Locale l)
    {
        // A null locale falls back to Strings.GetLocale before the superclass is updated; the
        // label texts are then looked up by key through Strings.Get.
        if (l == null) l = Strings.GetLocale();

        super.updateLocale(l);

        String RYB_TEXT =      Strings.Get("rybMode");
        String HUELABEL =      Strings.Get("hueLabel");
        String SATLABEL =      Strings.Get("saturationLabel");
        String BRILABEL =      Strings.Get("brightnessLabel");
        String REDLABEL =      Strings.Get("redLabel");
        String GRELABEL =      Strings.Get("greenLabel");
        String BLULABEL =      Strings.Get("blueLabel");
        String HEXLABEL =      Strings.Get("hexLabel");
        String WEBSAFE_TEXT =  Strings.Get("websafeText");

        websafeCheckbox.setText(WEBSAFE_TEXT);
        rybCheckbox.setText(RYB_TEXT);

        hueLabel.setText(HUELABEL);
        satLabel.setText(SATLABEL);
        briLabel.setText(BRILABEL);
        redLabel.setText(REDLABEL);
        greLabel.setText(GRELABEL);
        bluLabel.setText(BLULABEL);
        hexLabel.setText(HEXLABEL);
    }

    public void load()
    {
        // Restores the saved color; setColor(Color) also reassigns originalColor to it and fires
        // the listeners.
        setColor(originalColor);
    }

    public boolean save()
    {
        // getColor returns the websafe-rounded color when that box is checked, so the saved color
        // becomes exactly what the user sees.
        originalColor = getColor();

        // set the " current " color, in case websafety changed it,
        // then fire the listeners with the original color...
        setColor(originalColor);

        // Saving cannot fail here.
        return true;
    }

    public boolean isDirty()
    {
        // Color.equals compares the packed RGB and alpha value, so any channel difference from the
        // saved color makes the panel dirty.
        return !getColor().equals(originalColor);
    }

    /** indicates if we are going to adjust the interface when "fireChange" is
     *  called - IE, you are adjusting the interface, not the user */
    private boolean adjustingControls=false;

    /**
     * Builds the controls in a fixed order: the checkboxes must exist before
     * LargePanel.updateColors reads them, and largePanel must be assigned before updateColors runs
     * because that method reads the field. Before layout the panel's width is 0, so updateColors
     * computes a negative size (0 - 10 + 0.5 truncates to -9); paintComponent recomputes it once
     * the panel has real bounds.
     */
    private void initialize()
    {
        websafeCheckbox = new JCheckBox();
        rybCheckbox     = new JCheckBox();

        // CURRENT_MODE still holds its field value of -1 here, so construction starts in
        // brightness mode.
        if (CURRENT_MODE < 0) CURRENT_MODE = MODE_BRI;

        // Starting values for the six components before any color is set.
        bri = 0.5f;
        sat = 0.5f;
        hue = 0.5f;
        blue = 0.5f;
        green = 0.5f;
        red = 0.5f;

        largePanel = new LargePanel(300);
        makeColorPreview();
        largePanel.updateColors();

        colorPreviewLabel = new JLabel();
        // The icon wraps colorPreview itself, so later redraws of that image appear after a
        // repaint.
        colorPreviewLabel.setIcon(new ImageIcon(colorPreview));

        // Vertical slider covering 0 to 1, starting at 0.
        wheelSlider = new FloatSlider(JSlider.VERTICAL, 0f,1f,0f);
        wheelSlider.addChangeListener
                (
                    new ChangeListener()
        {
            // Turns slider moves into setColor calls; skipped while adjustingControls is set,
            // because setColor moves the slider itself and would otherwise re-enter here.
            public void stateChanged(ChangeEvent e)
            {
                if (adjustingControls) return;
                float val =
                    wheelSlider.getFloatValue();;

                switch  (CURRENT_MODE)
                {
                case MODE_HUE :
                    // Example: slider at 0.25 gives hue 0.75; with the RYB box checked that value
                    // is then mapped through MiscAWT.RGBtoRYB.
                    val = 1.0f - val; // reverse the direction
                    if (rybCheckbox.isSelected())
                    {
                        val = MiscAWT.RGBtoRYB(val);
                    }
                    // changeSavedColor is false, so dragging never alters the saved color;
                    // setColor stores val as the new hue.
                    setColor(val, sat, bri, false, true);
                    break;
                case MODE_SAT :
                    sat = val;
                    setColor(hue, sat, bri, false, true);
                    break;
                case MODE_BRI :
                    bri = val;
                    setColor(hue, sat, bri, false, true);
                    break;
                case MODE_RED :
                    // RGB modes pass valuesAreHSB false, so setColor recomputes hue, saturation
                    // and brightness from the 8-bit channels.
                    red = val;
                    setColor(red, green, blue, false, false);
                    break;
                case MODE_GREEN :
                    green = val;
                    setColor(red, green, blue, false, false);
                    break;
                case MODE_BLUE :
                    blue = val;
                    setColor(red, green, blue, false, false);
                    break;
                }

                // setColor already ran updateColors; this second call rebuilds nothing because the
                // old values it tracks were just updated.
                largePanel.updateColors();
                repaint();
            }
        }
                );
        // Replaces the slider UI so its track is painted with a texture built from hueWheel.
        wheelSlider.setUI(new ColorStripSliderUI(wheelSlider,
                          Color.white,
                          Color.white, true, 20, 30)
        {
            Paint paint = null;

            // The texture is reused while it reads from the current hueWheel, which makeWheel
            // redraws in place. It is created again when makeWheel replaces the image.
            public Paint getTrackPaint(Point2D start, Point2D end)
            {
                // Paints the area using a texture so that the part
                // that's exposed continues to look ok
                makeWheel((int) start.getY(), (int) (end.getY() + 0.99f));
                // Identity check: a new TexturePaint is made only when makeWheel checked out a
                // different image; redraws into the same image show through the existing paint.
                if (paint == null || ((TexturePaint) paint).getImage() != hueWheel)
                {
                    paint = new TexturePaint(hueWheel,
                                             new Rectangle(0,0,
                                                     hueWheel.getWidth(), hueWheel.getHeight()));
                }
                return(paint);
            }

            // Draws the gradient of the mode's controlled component into hueWheel between rows
            // topY and bottomY, with the other components fixed at their current values. Example:
            // slider 200 px tall, track from y=20 to y=180, so height is 160; the 200-row image is
            // tall enough, and since 200 is not 160 it is redrawn in place.
            protected void makeWheel(int topY, int bottomY)
            {
                // Keeps at least 10 rows for the early-return comparison below.
                int height =Math.max(10, bottomY - topY);
                Graphics2D g;

                if (hueWheel != null &&
                        hueWheel.getHeight() >= wheelSlider.getHeight())
                {
                    // Skips redrawing only when the image is tall enough and its height equals the
                    // track span.
                    if (hueWheel.getHeight() == height) return;
                }
                else
                {
                    // When the image is missing or shorter than the slider, the old one is flushed
                    // and returned to the ImageUtilities pool and a new one the slider's current
                    // height is checked out.
                    if (hueWheel != null)
                    {
                        hueWheel.flush();
                        ImageUtilities.checkinImage(hueWheel);
                    }

                    // One pixel wide is enough because the TexturePaint tiles it across the
                    // track's width.
                    hueWheel = ImageUtilities.checkoutImage(1,
                                                            wheelSlider.getHeight(), BufferedImage.TYPE_INT_RGB,
                                                            true);
                }

                // Keeps red, green and blue within 0 to 1 before they are handed to
                // RGBRectanglePaint below.
                clampRGB();

                g = hueWheel.createGraphics();

                switch (CURRENT_MODE)
                {
                // Passes 1 for the other two arguments, so the hue strip does not depend on the
                // current saturation or brightness.
                case MODE_HUE :
                    g.setPaint(new HSBRectanglePaint(-3.0f,
                                                     1,  1,
                                                     new Rectangle(0, topY,
                                                                   hueWheel.getWidth(), bottomY-topY), false,
                                                     rybCheckbox.isSelected()));
                    break;
                case MODE_SAT :
                    // Fixes the current hue; only the RYB flag, not the websafe flag, reaches the
                    // strip's paint.
                    g.setPaint(new HSBRectanglePaint(hue,
                                                     -4.0f,
                                                     1,
                                                     new Rectangle(0, topY,
                                                                   hueWheel.getWidth(), bottomY-topY), false,
                                                     rybCheckbox.isSelected()));
                    break;
                case MODE_BRI :
                    g.setPaint(new HSBRectanglePaint(hue,
                                                     sat,
                                                     -4.0f,
                                                     new Rectangle(0, topY,
                                                                   hueWheel.getWidth(), bottomY-topY), false,
                                                     rybCheckbox.isSelected()));
                    break;
                case MODE_RED :
                    // RGB strips fix the two channels not under control at their current values
                    // and take no RYB flag.
                    g.setPaint(new RGBRectanglePaint(-4.0f,
                                                     green,  blue,
                                                     new Rectangle(0, topY,
                                                                   hueWheel.getWidth(), bottomY), false));
                    break;
                case MODE_GREEN :
                    g.setPaint(new RGBRectanglePaint(red,
                                                     -4.0f,
                                                     blue,
                                                     new Rectangle(0, topY,
                                                                   hueWheel.getWidth(), bottomY), false));
                    break;
                case MODE_BLUE :
                    g.setPaint(new RGBRectanglePaint(red,
                                                     green,
                                                     -4.0f,
                                                     new Rectangle(0, topY,
                                                                   hueWheel.getWidth(), bottomY), false));
                    break;
                }

                // Fills the whole image; the paint's rectangle decides where the gradient falls
                // within it.
                g.fillRect(0,0,hueWheel.getWidth(), hueWheel.getHeight());
            }
        });


        // Ranges match the units updateFields writes: degrees for hue, percent for saturation and
        // brightness, 0 to 255 for the channels.
        hueField = new IntegerPanel(0,360,0,10);
        satField = new IntegerPanel(0,100,0,10);
        briField = new IntegerPanel(0,100,0,10);
        redField = new IntegerPanel(0,255,0,10);
        greField = new IntegerPanel(0,255,0,10);
        bluField = new IntegerPanel(0,255,0,10);
        // Six-column hex field whose getKeyTypeWait is overridden to return 2000.
        hexField = new DataTextField(6)
        {
            protected long getKeyTypeWait()
            {
                return(2000);
            }
        };

        // All numeric fields and the hex field share actionPerformed, which tells them apart by
        // event source.
        hueField.addActionListener(this);
        satField.addActionListener(this);
        briField.addActionListener(this);
        redField.addActionListener(this);
        greField.addActionListener(this);
        bluField.addActionListener(this);

        hexField.addActionListener(this);

        hueButton = new JRadioButton();
        satButton = new JRadioButton();
        briButton = new JRadioButton();
        redButton = new JRadioButton();
        greButton = new JRadioButton();
        bluButton = new JRadioButton();

        // The group lets only one mode button be selected at a time.
        ButtonGroup group = new ButtonGroup();
        group.add(hueButton);
        group.add(satButton);
        group.add(briButton);
        group.add(redButton);
        group.add(greButton);
        group.add(bluButton);

        // Preselects the button matching the starting mode.
        switch (CURRENT_MODE)
        {
        case MODE_HUE :
            hueButton.setSelected(true);
            break;
        case MODE_SAT :
            satButton.setSelected(true);
            break;
        case MODE_BRI :
            briButton.setSelected(true);
            break;
        case MODE_RED :
            redButton.setSelected(true);
            break;
        case MODE_GREEN :
            greButton.setSelected(true);
            break;
        case MODE_BLUE :
            bluButton.setSelected(true);
            break;
        default :
            return;
        }

        // Each mode button reaches setMode through actionPerformed.
        hueButton.addActionListener(this);
        satButton.addActionListener(this);
        briButton.addActionListener(this);
        redButton.addActionListener(this);
        greButton.addActionListener(this);
        bluButton.addActionListener(this);

        hueLabel = new JLabel();
        satLabel = new JLabel();
        briLabel = new JLabel();
        redLabel = new JLabel();
        greLabel = new JLabel();
        bluLabel = new JLabel();
        hexLabel = new JLabel();



        // Layout: column 0 holds the picker over 8 rows, column 1 the slider, columns 2 to 4 the
        // preview on row 0 and label, field and button on rows 1 to 7, then the two checkboxes on
        // rows 8 and 9.
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = gbc.CENTER;
        gbc.fill = gbc.BOTH;
        gbc.gridheight = 8;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5,5,5,5);
        gbc.ipadx = 0;
        gbc.ipady = 0;

        // Only the picker takes extra space (weights 1); every later component is added with
        // weights 0.
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = gbc.BOTH;
        add(largePanel, gbc);


        gbc.gridx ++;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = gbc.VERTICAL;
        // The slider spans the same 8 rows and stretches vertically only.
        add(wheelSlider, gbc);


        // The preview takes the rest of the row.
        gbc.gridheight = 1;
        // Moves to column 2; gridheight is already 1 for the preview.
        gbc.gridx++;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = gbc.HORIZONTAL;
        add(colorPreviewLabel, gbc);

        // Rows 1 to 7 each hold a right-aligned label in column 2, a left-aligned field in column
        // 3 and, except for hex, a radio button in column 4.
        int gy = 0;
        gbc.insets = new Insets(2,2,2,2);
        // A 10-pixel top inset before the hue, red and hex rows, and 0 between rows of a group,
        // visually separates the HSB, RGB and hex groups.
        gbc.insets.top = 10;
        gbc.gridwidth = 1;
        gbc.fill = gbc.NONE;

        gy++;
        gbc.gridx = 2;
        gbc.gridy = gy;
        gbc.anchor = gbc.EAST;
        add(hueLabel, gbc);
        gbc.gridx = 3;
        gbc.gridy = gy;
        gbc.anchor = gbc.WEST;
        add(hueField, gbc);
        gbc.gridx++;
        add(hueButton, gbc);
        gbc.insets.top = 0;

        gy++;
        gbc.gridx = 2;
        gbc.gridy = gy;
        gbc.anchor = gbc.EAST;
        add(satLabel, gbc);
        gbc.gridx = 3;
        gbc.gridy = gy;
        gbc.anchor = gbc.WEST;
        add(satField, gbc);
        gbc.gridx++;
        add(satButton, gbc);

        gy++;
        gbc.gridx = 2;
        gbc.gridy = gy;
        gbc.anchor = gbc.EAST;
        add(briLabel, gbc);
        gbc.gridx = 3;
        gbc.gridy = gy;
        gbc.anchor = gbc.WEST;
        add(briField, gbc);
        gbc.gridx++;
        add(briButton, gbc);
        gbc.insets.top = 10;

        gy++;
        gbc.gridx = 2;
        gbc.gridy = gy;
        gbc.anchor = gbc.EAST;
        add(redLabel, gbc);
        gbc.gridx = 3;
        gbc.gridy = gy;
        gbc.anchor = gbc.WEST;
        add(redField, gbc);
        gbc.gridx++;
        add(redButton, gbc);
        gbc.insets.top = 0;

        gy++;
        gbc.gridx = 2;
        gbc.gridy = gy;
        gbc.anchor = gbc.EAST;
        add(greLabel, gbc);
        gbc.gridx = 3;
        gbc.gridy = gy;
        gbc.anchor = gbc.WEST;
        add(greField, gbc);
        gbc.gridx++;
        add(greButton, gbc);

        gy++;
        gbc.gridx = 2;
        gbc.gridy = gy;
        gbc.anchor = gbc.EAST;
        add(bluLabel, gbc);
        gbc.gridx = 3;
        gbc.gridy = gy;
        gbc.anchor = gbc.WEST;
        add(bluField, gbc);
        gbc.gridx++;
        add(bluButton, gbc);
        gbc.insets.top = 10;

        gy++;
        gbc.gridx = 2;
        gbc.gridy = gy;
        gbc.anchor = gbc.EAST;
        add(hexLabel, gbc);
        gbc.gridx = 3;
        gbc.gridy = gy;
        gbc.anchor = gbc.WEST;
        // The hex field takes two columns since it has no mode button.
        gbc.gridwidth = 2;
        add(hexField, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        // gbc.gridy was 7 for the hex row, so the checkboxes land on rows 8 and 9, below the
        // picker's eight rows.
        gbc.gridy++;
        gbc.fill = gbc.NONE;
        gbc.anchor = gbc.WEST;
        add(websafeCheckbox, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = gbc.NONE;
        gbc.anchor = gbc.WEST;
        add(rybCheckbox, gbc);

        // Shared by both checkboxes: updateColors sees the changed box and rebuilds the picker's
        // fill, the slider repaint makes makeWheel redraw the strip, and the preview is redrawn.
        ItemListener i =
            new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (adjustingControls) return;
                largePanel.updateColors();
                wheelSlider.repaint();
                repaint();
                makeColorPreview();
            }
        };

        rybCheckbox.addItemListener(i);
        websafeCheckbox.addItemListener(i);

        // Clicking fires actionPerformed, so setMode(MODE_BRI) runs and moves the slider to the
        // brightness value.
        briButton.doClick();

        // Fills in every label and checkbox text for the default locale.
        updateLocale(null);
    }

    public Color getColor()
    {
        // This is the websafe-rounded color if the websafe box was checked during the last
        // setColor.
        return(color);
    }


    public void setColor(Color color)
    {
        setColor(color, true);
    }


    /**
     * Central update: takes three components in 0 to 1, as HSB when valuesAreHSB is true and as
     * RGB otherwise, derives the other triple, stores color and, when asked or when none exists,
     * the saved color, then updates the picker, preview, websafe rounding, slider and fields.
     * adjustingControls stays true throughout so the control events these updates cause are
     * ignored, then listeners are fired.
     */
    public void setColor(float first, float second, float third,
                         boolean changeSavedColor,
                         boolean valuesAreHSB)
    {
        Color color;

        adjustingControls = true;

        if (valuesAreHSB)
        {
            hue = first;
            sat = second;
            bri = third;

            // Example: hue 0, saturation 1, brightness 0.5 gives red 128, so red becomes 128/255,
            // about 0.502; the RGB components always come back as multiples of 1/255.
            color = new Color(Color.HSBtoRGB(hue, sat, bri));
            red   = (float) color.getRed()   / 255.0f;
            green = (float) color.getGreen() / 255.0f;
            blue  = (float) color.getBlue()  / 255.0f;
        }
        else
        {
            red   = first;
            green = second;
            blue  = third;

            // The cast truncates, e.g. 0.5 * 255 = 127.5 becomes 127; hue, saturation and
            // brightness are then recomputed from those integers so both triples match the stored
            // color.
            color = new Color((int) (red   * 255.0f),
                              (int) (green * 255.0f),
                              (int) (blue  * 255.0f));

            float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
            hue = hsb[0];
            sat = hsb[1];
            bri = hsb[2];
        }

        // The saved color never includes websafe rounding, because it is taken before that step.
        if (changeSavedColor || originalColor == null) originalColor = color;

        this.color = color;

        // The fill is rebuilt before websafe rounding; the paints receive the websafe flag
        // themselves.
        largePanel.updateColors();
        makeColorPreview();
        colorPreviewLabel.repaint();

        // adjust if it's Websafe,
        if (websafeCheckbox.isSelected())
        {
            // Only this.color is rounded; the components keep their exact values, so the numeric
            // fields show the unrounded color while the hex field shows the rounded one.
            this.color = MiscAWT.makeWebsafe(this.color);
        }

        // Moves the slider to the mode's component, skipping the set when it already matches. In
        // hue mode the slider listener's mapping is reversed: RYBtoRGB first, then 1 minus the
        // value, so hue 0.75 without RYB puts the slider at 0.25.
        switch (CURRENT_MODE)
        {
        case MODE_HUE :
            if (hue != wheelSlider.getFloatValue())
            {
                float val = hue;
                if (rybCheckbox.isSelected())
                {
                    val = MiscAWT.RYBtoRGB(val);
                }
                val = 1.0f - val;
                wheelSlider.setFloatValue(val);
            }
            break;
        case MODE_SAT :
            if (sat != wheelSlider.getFloatValue())
            {
                wheelSlider.setFloatValue(sat);
            }
            break;
        case MODE_BRI :
            if (bri != wheelSlider.getFloatValue())
            {
                wheelSlider.setFloatValue(bri);
            }
            break;
        case MODE_RED :
            if (red != wheelSlider.getFloatValue())
            {
                wheelSlider.setFloatValue(red);
            }
            break;
        case MODE_GREEN :
            if (green != wheelSlider.getFloatValue())
            {
                wheelSlider.setFloatValue(green);
            }
            break;
        case MODE_BLUE :
            if (blue != wheelSlider.getFloatValue())
            {
                wheelSlider.setFloatValue(blue);
            }
            break;
        }

        // Repainting the slider makes getTrackPaint call makeWheel, so the strip reflects the new
        // fixed components.
        wheelSlider.repaint();

        // Drawn again after websafe rounding so the preview's top half shows the rounded color.
        makeColorPreview();
        updateFields();;

        // Cleared before notifying, so a listener that calls back into the panel is handled as a
        // normal update.
        adjustingControls = false;

        fireChangeListeners();
    }

    public void setColor(Color color, boolean changeSavedColor)
    {
        // Channels 0 to 255 become 0 to 1 and take the RGB path; the alpha of color is not used.
        setColor(color.getRed()   / 255.0f,
                 color.getGreen() / 255.0f,
                 color.getBlue()  / 255.0f, changeSavedColor, false);
    }

    /**
     * Top half shows the current color, bottom half the saved one. With the 75 by 50 size, the
     * whole image is filled with the current color, then rows 25 to 49 are overwritten with
     * originalColor; a null color in either place is drawn as white.
     */
    public void makeColorPreview()
    {
        Graphics2D g;

        if (colorPreview == null)
        {
            // Checked out once and reused on every later call.
            colorPreview = ImageUtilities.
                           checkoutImage(previewWidth,previewHeight,
                                         BufferedImage.TYPE_INT_RGB,
                                         true);
        }

        g = colorPreview.createGraphics();

        if (color != null)
        {
            g.setColor(color);
        }
        else
        {
            g.setColor(Color.white);
        }

        g.fillRect(0,0,previewWidth, previewHeight);

        if (originalColor != null)
        {
            g.setColor(originalColor);
        }
        else
        {
            g.setColor(Color.white);
        }

        g.fillRect(0,previewHeight/2, previewWidth, previewHeight/2);

        // Disposing releases the Graphics; the image stays in use by the preview label.
        g.dispose();
    }



    /**
     * Casts truncate, e.g. hue 0.999 shows as 359 and saturation 0.505 as 50; the hex text comes
     * from color, so it reflects websafe rounding.
     */
    private void updateFields()
    {
        int hue = (int) (this.hue*360);
        int sat = (int) (this.sat*100);
        int bri = (int) (this.bri*100);
        int red = (int) (this.red*255);
        int green=(int) (this.green*255);
        int blue= (int) (this.blue*255);

        hueField.setInt(hue);
        satField.setInt(sat);
        briField.setInt(bri);
        redField.setInt(red);
        greField.setInt(green);
        bluField.setInt(blue);

        hexField.setText(MiscAWT.RGBtoHex(color));
    }

    public void actionPerformed(ActionEvent e)
    {
        // Ignored while setColor or setMode is updating the controls, so programmatic changes
        // don't come back as edits.
        if (adjustingControls) return;

        if (e.getSource() instanceof IntegerPanel)
        {
            IntegerPanel o = (IntegerPanel) e.getSource();

            if (o == hueField)
            {
                // Example: 180 degrees becomes hue 0.5, combined with the current saturation and
                // brightness.
                hue = hueField.getInt() / 360.0f;
                setColor(hue, sat, bri, false, true);
            }
            else if (o == satField)
            {
                sat = satField.getInt() / 100.0f;
                setColor(hue, sat, bri, false, true);
            }
            else if (o == briField)
            {
                bri = briField.getInt() / 100.0f;
                setColor(hue, sat, bri, false, true);
            }
            else if (o == redField)
            {
                // A new channel value is combined with the other two current channels, e.g. 255
                // becomes red 1.0.
                int r = redField.getInt();
                setColor(r/255.0f, green, blue, false, false);
            }
            else if (o == greField)
            {
                int g = greField.getInt();
                setColor(red, g/255.0f, blue, false, false);
            }
            else if (o == bluField)
            {
                int b = bluField.getInt();
                setColor(red, green, b/255.0f, false, false);
            }
        }
        else if (e.getSource() == hexField)
        {
            Color c;

            try
            {
                String s = hexField.getText();
                // Color.decode reads a leading # as hex, so "ff8000" becomes "#ff8000", giving
                // (255, 128, 0).
                if (!s.startsWith("#")) s = "#" + s;
                c = Color.decode(s);
            }
            catch (Exception ex)
            {
                // Text that fails to decode is replaced with the current color's hex and that
                // color is applied again.
                hexField.setText(MiscAWT.RGBtoHex(color));
                c = color;
            }

            float[] rgb = new float[3];

            rgb[0] = c.getRed() / 255.0f;
            rgb[1] = c.getGreen() / 255.0f;
            rgb[2] = c.getBlue() / 255.0f;

            // Goes through the RGB path so HSB is recomputed from the parsed channels.
            setColor(rgb[0], rgb[1], rgb[2], false, false);
        }
        else if (e.getSource() == hueButton)
        {
            // Mode buttons switch which component the slider and picker work on.
            setMode(MODE_HUE);
        }
        else if (e.getSource() == satButton)
        {
            setMode(MODE_SAT);
        }
        else if (e.getSource() == briButton)
        {
            setMode(MODE_BRI);
        }
        else if (e.getSource() == redButton)
        {
            setMode(MODE_RED);
        }
        else if (e.getSource() == greButton)
        {
            setMode(MODE_GREEN);
        }
        else if (e.getSource() == bluButton)
        {
            setMode(MODE_BLUE);
        }
    }

    /** determines how the slider is configured.<p>
     *
     *
     * @return either MODE_HUE, MODE_SAT, MODE_BRI, MODE_RED,
     *             MODE_GREEN, or, MODE_BLUE
     *
     */
    public int getMode()
    {
        return(CURRENT_MODE);
    }
    /**
     * Accepts any int without checking; an unknown mode matches no case, leaving the slider where
     * it was. The fill is rebuilt first, then the slider is moved to the new mode's component with
     * adjustingControls set so the slider listener does not call setColor.
     */
    public void setMode(int mode)
    {
        CURRENT_MODE = mode;

        largePanel.updateColors();
        makeColorPreview();

        adjustingControls = true;

        switch (CURRENT_MODE)
        {
        case MODE_HUE :
        {
            // Hue mode always sets the slider, using the same RYB and inversion mapping as
            // setColor.
            float val = hue;
            if (rybCheckbox.isSelected())
            {
                val = MiscAWT.RYBtoRGB(val);
            }
            val = 1.0f - val; // reverse the direction
            wheelSlider.setFloatValue(val);
            break;
        }
        case MODE_SAT :
            if (sat != wheelSlider.getFloatValue())
            {
                wheelSlider.setFloatValue(sat);
            }
            break;
        case MODE_BRI :
            if (bri != wheelSlider.getFloatValue())
            {
                wheelSlider.setFloatValue(bri);
            }
            break;
        case MODE_RED :
            if (red != wheelSlider.getFloatValue())
            {
                wheelSlider.setFloatValue(red);
            }
            break;
        case MODE_GREEN :
            if (green != wheelSlider.getFloatValue())
            {
                wheelSlider.setFloatValue(green);
            }
            break;
        case MODE_BLUE :
            if (blue != wheelSlider.getFloatValue())
            {
                wheelSlider.setFloatValue(blue);
            }
            break;
        }

        adjustingControls = false;

        repaint();
    }

    /**
     * Pins each RGB component into 0 to 1.
     */
    private void clampRGB()
    {
        if (red < 0) red = 0;
        if (green < 0) green = 0;
        if (blue < 0) blue = 0;
        if (red > 1) red = 1;
        if (green > 1) green = 1;
        if (blue > 1) blue = 1;
    }

    public String getDialogTitle()
    {
        // The title is looked up by key through Strings.Get.
        return(Strings.Get("ColorDialog.title"));
    }

	/**
	 * Square picker whose fill, a paint chosen by mode, is queried through ColorLocator to turn
	 * points into colors and colors into points. Mouse presses, drags and arrow keys pick colors;
	 * painting draws the fill inset by dotRadius and an XOR ring at the current color.
	 */
	class LargePanel extends JPanel
	{
        /** Mouse Listener for the large panel. */
        MouseInputAdapter mouseListener = new MouseInputAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // Shifts the event by -(int)(dotRadius + 0.5), i.e. -5 for the default radius, to
                // match the dotRadius translation in paintComponent.
                e.translatePoint((int) -(dotRadius+.5), (int) -(dotRadius+.5));

                if (fill instanceof ColorLocator)
                {
                    Point p = e.getPoint();

                    // Snaps the press to the nearest point the fill can map, e.g. a press outside
                    // a circular fill.
                    p = ((ColorLocator) fill).getClosestPointTo(p);

                    float[] f;

                    boolean useHSB;

                    // HSB modes read HSB values and RGB modes read RGB, matching the valuesAreHSB
                    // flag passed to setColor.
                    if (CURRENT_MODE == MODE_SAT ||
                            CURRENT_MODE == MODE_HUE ||
                            CURRENT_MODE == MODE_BRI)
                    {
                        f = ((ColorLocator) fill).getHSB(p);

                        useHSB= true;
                    }
                    else
                    {
                        f = ((ColorLocator) fill).getRGB(p);
                        useHSB= false;
                    }

                    // A null result leaves the color and lastPoint unchanged.
                    if (f != null)
                    {
                        lastPoint = p;
                        setColor(f[0], f[1], f[2], false, useHSB);
                        repaint();
                    }
                }
                else if (!issuedWarning)
                {
                    issuedWarning = true;
                    System.err.println("WARNING: the fill of the large panel in the " +
                                       "SimpleColorChooser did not implement ColorLocator");
                }


                // Taking focus here lets the arrow keys reach keyListener.
                if (!hasFocus())
                {
                    requestFocus();
                }
            }

            public void mouseDragged(MouseEvent e)
            {
                // Dragging repeats the press handling at each new point.
                mousePressed(e);
            }
        };

        /** Whether the warning that the fill does not implement ColorLocator was issued */
        boolean issuedWarning = false;

        /**
         * Ring radius and margin around the fill, in pixels.
         */
        float dotRadius = 5;
        /* Key Listener for the large panel. */
        KeyListener keyListener = new KeyAdapter()
        {
            // Starts from a copy of lastPoint, or from the point the fill reports for the current
            // components, then moves one pixel per arrow key; other keys change nothing. The copy
            // keeps lastPoint intact unless the locator returns a color for the moved point.
            public void keyPressed(KeyEvent e)
            {
                if (fill instanceof ColorLocator)
                {
                    getColor();
                    Point p= null ;
                    if (lastPoint == null)
                    {
                        if (CURRENT_MODE == MODE_SAT ||
                                CURRENT_MODE == MODE_HUE ||
                                CURRENT_MODE == MODE_BRI)
                        {
                            p = ((ColorLocator) fill).getPoint(hue, sat, bri,true);
                        }
                        else
                        {
                            p = ((ColorLocator) fill).getPoint(red,
                                                               green,
                                                               blue,
                                                               false);
                        }
                    }
                    else
                    {
                        p = new Point(lastPoint.x, lastPoint.y);
                    }

                    boolean changed = false;

                    if (e.getKeyCode() == KeyEvent.VK_UP)
                    {
                        p.y--;changed = true;
                    }
                    else if (e.getKeyCode() == KeyEvent.VK_DOWN)
                    {
                        p.y++; changed = true;
                    }
                    else if (e.getKeyCode() == KeyEvent.VK_LEFT)
                    {
                        p.x--; changed = true;
                    }
                    else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                    {
                        p.x++; changed = true;
                    }

                    if (changed)
                    {
                        float[] f;
                        boolean useHSB;

                        if (CURRENT_MODE == MODE_SAT ||
                                CURRENT_MODE == MODE_HUE ||
                                CURRENT_MODE == MODE_BRI)
                        {
                            f = ((ColorLocator) fill).getHSB(p);
                            useHSB= true;
                        }
                        else
                        {
                            f = ((ColorLocator) fill).getRGB(p);
                            useHSB= false;
                        }

                        // A point the locator cannot map (null) is dropped, so the ring stays
                        // where it was.
                        if (f != null)
                        {
                            lastPoint=p;
                            setColor(f[0], f[1], f[2], false, useHSB);
                            repaint();
                        }
                    }
                }
                else if (!issuedWarning)
                {
                    issuedWarning = true;
                    // Printed at most once per panel, shared with the mouse handler and
                    // paintComponent through issuedWarning.
                    System.err.println("WARNING: the fill of the large panel in the " +
                                       "SimpleColorChooser did not implement ColorLocator");
                }
            }
        };

        public boolean isFocusTraversable()
        {
            // Lets focus traversal land on the panel so it can receive arrow keys.
            return(true);
        }

		Paint fill;

		/**
		 * Snapshot of the inputs at the last updateColors call; oldMode starts at -1, which
		 * matches no MODE_ constant, so the first call always builds a fill.
		 */
		int oldSize=-1;
        boolean wasUsingWebsafe;
        boolean wasUsingRYB;
		int oldMode=-1;

		float oldHue =-1;
		float oldBri =-1;
		float oldSat =-1;

		/** the red component for painting (independantly of hue) */
		float oldRed = -1;
		/** the green component for painting (independantly of hue) */
		float oldGreen  = -1;
		/** the blue component for painting (independantly of hue) */
		float oldBlue   = -1;


        /** The last point the mouse was at, to save time determining it */
        Point lastPoint = null;
        /** Determines, in addition to the selected color, if we need to redraw
         *the composition  */
		public void updateColors()
		{
			int size = (int) (Math.min(largePanel.getWidth(),
                                       largePanel.getHeight()) - 2 * dotRadius + .5);

			boolean mustUpdate = false;

			// Any of these structural changes forces a new fill regardless of the components.
			if ((size != oldSize) ||
                    ( wasUsingWebsafe!= websafeCheckbox.isSelected()) ||
                    ( CURRENT_MODE != oldMode)  ||
                    ( wasUsingRYB != rybCheckbox.isSelected()))
			{
				mustUpdate = true;
			}

			if (!mustUpdate)
			{
				// Otherwise only the component the fill is built around matters: in brightness
				// mode a hue change moves the ring but keeps the same circle.
				switch (CURRENT_MODE)
				{
				case MODE_HUE:
					mustUpdate = (hue != oldHue);
					break;
				case MODE_SAT:
					mustUpdate = (sat != oldSat);
					break;
				case MODE_BRI:
					mustUpdate = (bri != oldBri);
					break;
				case MODE_RED:
					mustUpdate = (red != oldRed);
					break;
				case MODE_GREEN:
					mustUpdate = (green != oldGreen);
					break;
				case MODE_BLUE:
					mustUpdate = (blue != oldBlue);
					break;
				}
			}

			if (mustUpdate)
			{
				switch (CURRENT_MODE)
				{
				case MODE_HUE:
					// Each mode fixes its own component at the current value; the HSB paints also
					// take the RYB flag and all paints take the websafe flag.
					largePanel.fill = new HSBRectanglePaint(
                        hue,
                        -2.0f,
                        -4.0f,
                        new Rectangle(0, 0, size, size), websafeCheckbox.isSelected(),
                        rybCheckbox.isSelected());
					break;
				case MODE_SAT:
					largePanel.fill = new HSBCirclePaint(
						-3.0f,
						sat,
                        -2.0f,
                        new Rectangle(0, 0, size, size), websafeCheckbox.isSelected(),
                        rybCheckbox.isSelected());
					break;
				case MODE_BRI:
					largePanel.fill = new HSBCirclePaint(
					    -3.0f,
                        -2.0f,
                        bri,
                        new Rectangle(0, 0, size, size), websafeCheckbox.isSelected(),
                        rybCheckbox.isSelected());
					break;
				case MODE_RED:
					largePanel.fill = new RGBRectanglePaint(
                        red,
                        -2.0f,
                        -4.0f,
                        new Rectangle(0, 0, size, size), websafeCheckbox.isSelected());
					break;
				case MODE_GREEN:
					largePanel.fill = new RGBRectanglePaint(
						-2.0f,
						green,
                        -4.0f,
                        new Rectangle(0, 0, size, size), websafeCheckbox.isSelected());
					break;
				case MODE_BLUE:
					largePanel.fill = new RGBRectanglePaint(
					    -2.0f,
					    -4.0f,
						blue,
                        new Rectangle(0, 0, size, size), websafeCheckbox.isSelected());
					break;
				}
                // A rebuilt fill may map the old point to a different color, so the ring position
                // is looked up again on the next paint.
                lastPoint = null;
			}

            // Even when the fill is reused, a component change repaints so the ring moves.
            if (red != oldRed || blue != oldBlue || green != oldGreen ||
                    hue != oldHue || sat != oldSat || bri != oldBri)
            {
                repaint();
            }

			// Stores this call's inputs for the next comparison.
			oldSize = size;
            wasUsingWebsafe = websafeCheckbox.isSelected();
            wasUsingRYB = rybCheckbox.isSelected();


			oldMode = CURRENT_MODE;
			oldRed = red; oldGreen = green; oldBlue = blue;
			oldHue = hue; oldSat = sat; oldBri = bri;
		}

		public LargePanel(int minimumSize)
		{
			// Minimum and preferred sizes are the same square.
			setMinimumSize(new Dimension(minimumSize, minimumSize));
			setPreferredSize(new Dimension(minimumSize, minimumSize));
            // The one adapter handles presses and, through the motion listener, drags.
            addMouseListener(mouseListener);
            addMouseMotionListener(mouseListener);
            addKeyListener(keyListener);

            setRequestFocusEnabled(true);
            // Repainting on focus changes adds or removes the focus border.
            addFocusListener(new FocusListener()
            {
                public void focusGained(FocusEvent e)
                {
                    repaint();
                }
                public void focusLost(FocusEvent e)
                {
                    repaint();
                }
            });
		}

		/**
		 * Paints antialiased: clears through super, refreshes the fill so size changes since
		 * layout are picked up, then draws inside a dotRadius margin.
		 */
		public void paintComponent(Graphics g)
		{
            Graphics2D g2 = (Graphics2D) g;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);

            super.paintComponent(g);

			updateColors();

            g2.translate(dotRadius,dotRadius);

            // Two passes, t = 1 and t = 2, each fill a shape grown by t pixels on every side in
            // getFocusColor(1 - t/6), about 0.83 then 0.67; the fill drawn next covers the middle,
            // leaving a band around it. Circle paints get an ellipse, rectangle paints a
            // rectangle.
            if (hasFocus())
            {
                // draw a fuzzy border around it
                for (int t=1;t<3;t++)
                {
                    g2.setColor(com.t4l.awt.MiscAWT.getFocusColor(1f-(((float) t)/6f)));

                    if (fill instanceof HSBCirclePaint)
                    {
                        Rectangle2D r =
                            ((HSBCirclePaint) fill).getBounds();
                        Ellipse2D e = new Ellipse2D.Float((float)(r.getX()  - t+.5),
                                                      (float)(r.getY()  - t+.5),
                                                      (float)(r.getWidth()  + 2*t),
                                                      (float)(r.getHeight() + 2*t));
                        g2.fill(e);
                    }
                    else if (fill instanceof com.t4l.awt.HSBRectanglePaint)
                    {
                        Rectangle2D r =
                            ((com.t4l.awt.HSBRectanglePaint) fill).getBounds();
                        r = new Rectangle2D.Float((float) (r.getX()  - t),
                                                  (float) (r.getY()  - t),
                                                  (float) (r.getWidth()  + 2*t),
                                                  (float) (r.getHeight() + 2*t));
                        g2.fill(r);
                    }
                    else if (fill instanceof com.t4l.awt.RGBRectanglePaint)
                    {
                        Rectangle2D r =
                            ((com.t4l.awt.RGBRectanglePaint) fill).getBounds();
                        r = new Rectangle2D.Float((float)(r.getX()  - t),
                                                  (float)(r.getY()  - t),
                                                  (float)(r.getWidth()  + 2*t),
                                                  (float)(r.getHeight() + 2*t));
                        g2.fill(r);
                    }
                }
            }

			g2.setPaint(fill);

			// Same size formula as updateColors, so the drawn square matches the fill's rectangle.
			int size = (int) (Math.min(this.getWidth(),
                                       this.getHeight()) - 2*dotRadius+.5);

			g2.fillRect(0, 0, size, size);

			// lastPoint is reused only when the fill's color there equals the HSB-derived current
			// color; otherwise the point is asked from the fill using the components of the mode's
			// model.
			if (fill instanceof ColorLocator)
			{
                Color theColor =
                    new Color(Color.HSBtoRGB(hue,sat,bri));

                Point p = null;

                if (lastPoint != null)
                {
                    Color  lastColor = ((ColorLocator) fill).getColor(lastPoint);

                    if (lastColor != null && lastColor.equals(theColor))
                    {
                        p = lastPoint;
                    }
                }

                if (p == null)
                {
                    if (CURRENT_MODE == MODE_SAT ||
                            CURRENT_MODE == MODE_HUE ||
                            CURRENT_MODE == MODE_BRI)
                    {
                        p = ((ColorLocator) fill).getPoint(hue, sat, bri, true);
                    }
                    else
                    {
                        p = ((ColorLocator) fill).getPoint(red, green, blue, false);
                    }
                }

				// XOR mode swaps black and white and alters other pixels reversibly, so the ring
				// differs from the colors beneath it.
				g2.setXORMode(Color.white);

                g2.setColor(Color.black);
                // Centers an 8-pixel ring on the point for the default radius: p.x = 10 gives x =
                // (int)(6.5) = 6 and width 8, spanning 6 to 14.
                g2.drawOval((int) (p.x - dotRadius + 1+.5), (int) (p.y - dotRadius + 1+.5),
                            (int) (2 * dotRadius - 2+.5),
                            (int) (2 * dotRadius - 2+.5));
                p = lastPoint;
			}
			else if (!issuedWarning)
			{
				issuedWarning = true;
				System.err.println("WARNING: the fill of the large panel in the " +
                                   "SimpleColorChooser did not implement ColorLocator");
			}
            // Undoes the margin translation for anything painted with this Graphics afterwards.
            g2.translate(-dotRadius,-dotRadius);
		}
	}
}
