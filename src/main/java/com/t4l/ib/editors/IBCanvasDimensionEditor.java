/*
 * Builds and runs a dialog that changes the size and resolution of the current canvas. The outer
 * editor owns the shared width, height, resolution and checkbox controls, and its inner panel lays
 * them out, keeps them consistent and applies them. load copies the canvas size and resolution
 * into the fields, the units listener converts the field values and their limits whenever the unit
 * changes, and the constrain listener keeps the aspect ratio. save turns the entered values into a
 * dimension, a resize type and an anchor, and hands them to setDimensions and then setUnits. A
 * shared adjustingControls counter keeps programmatic field updates from re-triggering the
 * listeners.
 */
package com.t4l.ib.editors;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.math.UnitConversion;
import com.t4l.math.UnitConversion.Unit;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ResizeCanvasAction;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editing happens in the inner DetailedPanel dialog; getComponents reports a single empty row, so
 * nothing is shown inline.
 */
public class IBCanvasDimensionEditor extends CanvasDimensionsEditor {
    /**
     * Pixel bounds for each side; the units listener converts them into the chosen unit to limit
     * the fields, and a canvas already larger than MAX_SIZE raises the upper limit to its own
     * size.
     */
    public static int MAX_SIZE = 2500;
    public static int MIN_SIZE = 1;
    FloatPanel widthField = new FloatPanel(8,0,3000);
    FloatPanel heightField = new FloatPanel(8,0,3000);
    /**
     * Preset pixel densities for the resolution combo: the first list while the resolution units
     * read per inch, the second after switching to per centimetre.
     */
    static String[] unitsInches = {"600", "300", "150", "72"};
    static String[] unitsMetric = {"200", "120", "60", "28"};
    /**
     * Editable, so any density may be typed; getResolution parses its text and falls back to the
     * canvas value when parsing fails.
     */
    JComboBox resolution = new JComboBox(unitsInches);
    LocalizedCheckBox proportional = new LocalizedCheckBox(
        "IBCanvasDimensionEditor.ConstrainProportions");
    /**
     * When ticked, save asks for an ANCHOR resize and the anchor grid is shown; when clear, save
     * asks for a SCALE resize and the grid is hidden.
     */
    LocalizedCheckBox scale = new LocalizedCheckBox(
        "IBCanvasDimensionEditor.ResizeCanvasOnly");
    /**
     * Built during field initialisation, after the controls above because initialisers run in
     * textual order, but before the constructor body assigns appFrame, so the panel's constructor
     * cannot use appFrame.
     */
    DetailedPanel detailedPanel = new DetailedPanel();
    ApplicationFrame appFrame;
    public IBCanvasDimensionEditor(ApplicationFrame appFrame) {
        super(appFrame);
        this.appFrame = appFrame;
    }
    Unit lastUnits = Unit.PIXELS;
    /**
     * Dialog body: holds the unit, resolution and anchor controls and translates between them and
     * the canvas.
     */
    class DetailedPanel extends SaveablePanel {
        LocalizedLabel unitsLabel = new LocalizedLabel(
            Strings.getDefaultStrings(),"IBCanvasDimensionEditor.Units");
        LocalizedLabel widthLabel = new LocalizedLabel(
            Strings.getDefaultStrings(),"IBCanvasDimensionEditor.Width");
        LocalizedLabel heightLabel = new LocalizedLabel(
            Strings.getDefaultStrings(),"IBCanvasDimensionEditor.Height");
        LocalizedLabel resolutionLabel = new LocalizedLabel(
            Strings.getDefaultStrings(),"IBCanvasDimensionEditor.Resolution");
        LocalizedLabel anchorLabel = new LocalizedLabel(
            Strings.getDefaultStrings(),"IBCanvasDimensionEditor.Anchor");
        LocalizedButton crop = new LocalizedButton(
            Strings.getDefaultStrings(),"IBCanvasDimensionEditor.CropToSelection");
        JComboBox units = new JComboBox();
        JComboBox resolutionUnits = new JComboBox();
        JPanel cardPanel;
        JToggleButton ANCHOR_BUTTON1;
        JToggleButton ANCHOR_BUTTON2;
        JToggleButton ANCHOR_BUTTON3;
        JToggleButton ANCHOR_BUTTON4;
        JToggleButton ANCHOR_BUTTON5;
        JToggleButton ANCHOR_BUTTON6;
        JToggleButton ANCHOR_BUTTON7;
        JToggleButton ANCHOR_BUTTON8;
        JToggleButton ANCHOR_BUTTON9;

        private final String ANCHOR_BUTTON1_TIP = 
            Strings.Get("IBCanvasDimensionEditor.AnchorTopLeft");
        private final String ANCHOR_BUTTON2_TIP = 
            Strings.Get("IBCanvasDimensionEditor.AnchorTop");
        private final String ANCHOR_BUTTON3_TIP = 
            Strings.Get("IBCanvasDimensionEditor.AnchorTopRight");
        private final String ANCHOR_BUTTON4_TIP = 
            Strings.Get("IBCanvasDimensionEditor.AnchorCenterLeft");
        private final String ANCHOR_BUTTON5_TIP = 
            Strings.Get("IBCanvasDimensionEditor.AnchorCenter");
        private final String ANCHOR_BUTTON6_TIP = 
            Strings.Get("IBCanvasDimensionEditor.AnchorCenterRight");
        private final String ANCHOR_BUTTON7_TIP = 
            Strings.Get("IBCanvasDimensionEditor.AnchorBottomLeft");
        private final String ANCHOR_BUTTON8_TIP = 
            Strings.Get("IBCanvasDimensionEditor.AnchorBottom");
        private final String ANCHOR_BUTTON9_TIP = 
            Strings.Get("IBCanvasDimensionEditor.AnchorBottomRight");
        public boolean isDirty() {
            return false;
        }
        /**
         * Shows the anchor grid only while the canvas-only resize box is ticked.
         */
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if(adjustingControls>0) return;
                Object src = e.getSource();
                if(src==scale) {
                    detailedPanel.setAnchorControlsVisible(scale.isSelected());
                }
            }
        };
        /**
         * Runs when the unit combo changes and once at the end of the constructor; the event
         * argument is never read, so it may be null. It stores the unit's display name in the
         * document editor, converts the field values from lastUnits to the new unit, resets the
         * field limits, and chooses the decimals and the resolution combo state.
         */
        ActionListener unitsListener = new ActionListener() {
            MeasuredDimension2D max = new MeasuredDimension2D(MAX_SIZE,
                                                              MAX_SIZE);
            MeasuredDimension2D min = new MeasuredDimension2D(MIN_SIZE,
                                                              MIN_SIZE);
            NumberFormat pixelFormat = NumberFormat.getIntegerInstance();
            NumberFormat decimalFormat = NumberFormat.getInstance();
            public void actionPerformed(ActionEvent e) {
                // Raised for the whole method so the setFloat calls below do not make the
                // constrain listener rescale the other field; the early return below lowers it
                // again to keep the count balanced.
                adjustingControls++;
                DocumentEditor docEditor = getDocumentEditor();
                docEditor.set("onscreen units name",
                        units.getSelectedItem().toString());
                Unit realUnits;
                // The combo position decides the unit, so the order of the addItem calls in the
                // constructor must match these cases.
                switch(units.getSelectedIndex()) {
                    case 0: realUnits = Unit.INCHES; break;
                    case 1: realUnits = Unit.CENTIMETERS; break;
                    case 2: realUnits = Unit.PIXELS; break;
                    case 3: realUnits = Unit.PERCENTAGE; break;
                    default:
                            throw new RuntimeException("Unrecognized unit type."
                                    + "  Should be INCHES, CENTIMETERS, POINTS"
                                    + ", " + "or PIXELS.");
                }
                VisualCanvas vc = getVisualCanvas();
                if(vc==null) { adjustingControls--; return; }
                double dpi = vc.getResolution();
                dpi = getResolution();
                // Percentages are relative to the current canvas, so the fields are recomputed
                // only when arriving from another unit; re-selecting percentage leaves them alone.
                if(realUnits==Unit.PERCENTAGE) {
                    if(lastUnits!=Unit.PERCENTAGE) {
                        max.setUnits(Unit.PERCENTAGE, dpi);
                        min.setUnits(Unit.PERCENTAGE, dpi);
                        float maxWidth, maxHeight;
                        // Upper limit in pixels: an 800 pixel wide canvas gets 2500, so the width
                        // maximum becomes 2500 / 800 * 100 = 312.5 percent.
                        maxWidth = Math.max(MAX_SIZE,
                                vc.getWidth());
                        maxHeight = Math.max(MAX_SIZE,
                                vc.getHeight());
                        MeasuredDimension2D d = new MeasuredDimension2D
                            (widthField.getFloat(),
                             heightField.getFloat(),
                             lastUnits);
                        widthField.setMaximum(maxWidth
                                             /
                                             vc.getWidth()*100.0f);
                        // When this quotient comes out as zero the minimum is forced to 1 percent,
                        // so the field does not accept 0.
                        float minWidth = MIN_SIZE / vc.getWidth() * 100;
                        if(minWidth==0 && realUnits==Unit.PERCENTAGE)
                            minWidth = 1.0f;
                        widthField.setMinimum(minWidth);
                        heightField.setMaximum(maxHeight
                                               /
                                               vc.getHeight()*100.0f);
                        float minHeight = MIN_SIZE / vc.getHeight() * 100;
                        if(minHeight==0 && realUnits==Unit.PERCENTAGE)
                            minHeight = 1.0f;
                        heightField.setMinimum(minHeight);
                        // Field values are brought to pixels first and then expressed relative to
                        // the canvas: 400 pixels on an 800 pixel canvas shows 50.
                        d.setUnits(Unit.PIXELS,dpi);
                        d.setWidth     (d.getWidth() / vc.getWidth() * 100.0);
                        d.setHeight    (d.getHeight()/ vc.getHeight()* 100.0);
                        heightField.setFloat((float)d.getHeight());
                        widthField.setFloat ((float)d.getWidth());
                    }
                }
                else {
                    // Limits are computed in pixels and then converted into the target unit at the
                    // current dpi, so the same bounds apply whatever unit is shown.
                    float maxWidth, maxHeight;
                    maxWidth = Math.max(MAX_SIZE,
                            vc.getWidth());
                    maxHeight = Math.max(MAX_SIZE,
                            vc.getHeight());
                    max.setUnits(Unit.PIXELS, dpi);
                    min.setUnits(Unit.PIXELS, dpi);
                    max.setSize(maxWidth,
                            maxHeight);
                    min.setSize(MIN_SIZE, MIN_SIZE);
                    max.setUnits(realUnits, dpi);
                    min.setUnits(realUnits, dpi);
                    MeasuredDimension2D d;
                    // Percentage has no absolute size of its own, so it is first turned back into
                    // pixels: 50 percent of an 800 pixel canvas gives 400 pixels before conversion
                    // to realUnits.
                    if(lastUnits==Unit.PERCENTAGE) {
                        d = new MeasuredDimension2D
                            (widthField.getFloat() * vc.getWidth() / 100.0f,
                             heightField.getFloat() * vc.getHeight() / 100.0f,
                             Unit.PIXELS);
                    } else {
                        d = new MeasuredDimension2D
                            (widthField.getFloat(),
                             heightField.getFloat(),
                             lastUnits);
                    }
                    d.setUnits(realUnits, dpi);
                    widthField.setMaximum((float)max.getWidth());
                    widthField.setMinimum((float)min.getWidth());
                    heightField.setMaximum((float)max.getHeight());
                    heightField.setMinimum((float)min.getHeight());
                    heightField.setFloat((float)d.getHeight());
                    widthField.setFloat((float)d.getWidth());
                }
                // Pixels and percentages show whole numbers; inches and centimetres show two
                // decimals.
                if(realUnits==Unit.PIXELS ||
                   realUnits==Unit.PERCENTAGE) {
                    widthField.setShowDecimals(false, 0);
                    heightField.setShowDecimals(false, 0);
                } else {
                    widthField.setShowDecimals(true, 2);
                    heightField.setShowDecimals(true, 2);
                }
                if(realUnits==Unit.PIXELS) {
                    resolution.setEnabled(false);
                } else if (realUnits==Unit.INCHES) {
                    resolution.setEnabled(true);
                } else if (realUnits==Unit.CENTIMETERS) {
                    resolution.setEnabled(true);
                } else if (realUnits==Unit.PERCENTAGE) {
                    resolution.setEnabled(false);
                }
                // Remembered so the next unit change and save know which unit the field values are
                // in.
                lastUnits = realUnits;
                // This last call sets the final state: the resolution combo is disabled for
                // percentage and enabled for every other unit.
                resolution.setEnabled(realUnits!=Unit.PERCENTAGE);
                adjustingControls--;
            }
        };
        /**
         * With proportions constrained, an edit of either field rewrites the other; the counter
         * stops that rewrite from bouncing back into this listener.
         */
        ChangeListener constrainListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if(adjustingControls>0) return;
                Object src = e.getSource();
                if(proportional.isSelected()) {
                    if(src==widthField) {
                        adjustingControls++;
                        // Index 3 is the percent entry, where both sides scale by the same
                        // percent, so the value is copied unchanged.
                        if(units.getSelectedIndex()==3) {
                            heightField.setFloat(widthField.getFloat());
                        } else {
                            // proportion is width over height: with 1.333 for an 800 by 600
                            // canvas, a width of 400 gives a height of 300.
                            heightField.setFloat(widthField.getFloat()
                                                / proportion);
                        }
                        adjustingControls--;
                    } else if (src==heightField) {
                        adjustingControls++;
                        if(units.getSelectedIndex()==3) {
                            widthField.setFloat(heightField.getFloat());
                        } else {
                            widthField.setFloat(heightField.getFloat()
                                               * proportion);
                        }
                        adjustingControls--;
                    }
                }
            }
        };
        ItemListener proportionalListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(e.getSource() == proportional) {
                    if(proportional.isSelected()) {
                    }
                }
            }
        };
        /**
         * Width divided by height, set from the canvas in the constructor and from the field
         * values in load; read by the constrain listener.
         */
        float proportion;
        /**
         * Replaces every entry of the combo with the given strings, in order.
         */
        private void addComboBoxItems(JComboBox box, String[] items) {
            box.removeAllItems();
            for(int i=0; i<items.length; i++) {
                box.addItem(items[i]);
            }
        }
        /**
         * Builds the grid layout and wires the listeners, then loads the canvas values and runs
         * the units listener once so the limits and display format match the loaded unit.
         */
        public DetailedPanel() {
            VisualCanvas vc = getVisualCanvas();
            // Initial aspect ratio; load replaces it from the field values.
            proportion = (float)vc.getWidth() / (float)vc.getHeight();
            widthField.addChangeListener(constrainListener);
            heightField.addChangeListener(constrainListener);

            setLayout(new GridBagLayout());

            // This order fixes the indices the units listener reads: 0 inches, 1 centimetres, 2
            // pixels, 3 percent.
            units.addItem(Strings.Get("IBCanvasDimensionEditor.in"));
            units.addItem(Strings.Get("IBCanvasDimensionEditor.cm"));
            units.addItem(Strings.Get("IBCanvasDimensionEditor.pixels"));
            units.addItem(Strings.Get("IBCanvasDimensionEditor.percent"));
            
            proportional.setSelected(true);
            proportional.addItemListener(proportionalListener);
            // Index 0 means the resolution combo holds pixels per inch and index 1 pixels per
            // centimetre; getResolution and load branch on this index.
            resolutionUnits.addItem(Strings.Get("IBCanvasDimensionEditor.pixelsPerIn"));
            resolutionUnits.addItem(Strings.Get("IBCanvasDimensionEditor.pixelsPerCm"));
            resolutionUnits.addItemListener(new ItemListener() {
                // Previous index, so each switch is converted once even though a selection change
                // delivers both a deselect and a select event.
                int lastI = 0;
                public void itemStateChanged(ItemEvent e) {
                    if(adjustingControls>0) return;
                    adjustingControls++;
                    float f;
                    int i = resolutionUnits.getSelectedIndex();
                    // getResolution now sees index 0 and reads the per-centimetre text as per
                    // inch, so this step multiplies it by 2.54: 118 becomes about 299.7 and 300 is
                    // selected.
                    if(i==0 && lastI!=0) {
                        f = getResolution();
                        f = (float)(
                            1.0 / UnitConversion.centimetersToInches(1/f));
                        addComboBoxItems(resolution, unitsInches);
                        // Adding 0.5 before the cast rounds a positive value to the nearest
                        // integer, matching the whole-number presets.
                        int rounded = (int)(f+0.5);
                        resolution.setSelectedItem("" + rounded);
                    } else if(i==1 && lastI!=1) {
                        // getResolution() already reads the field as per-cm, so convert back twice
                        f = getResolution();
                        // Field text of 300 first reads as about 762, and the two divisions by
                        // 2.54 bring it to about 118.1, shown as 118.
                        f = (float)(
                            1.0 / UnitConversion.inchesToCentimeters(1/f));
                        f = (float)(
                            1.0 / UnitConversion.inchesToCentimeters(1/f));
                        addComboBoxItems(resolution, unitsMetric);
                        int rounded = (int)(f+0.5);
                        resolution.setSelectedItem("" + rounded);
                    }
                    lastI = i;
                    adjustingControls--;
                }});
            scale.addChangeListener(changeListener);

            // One card is an empty panel and the other, named controls, holds the anchor grid;
            // setAnchorControlsVisible switches between them.
            cardPanel = new JPanel(new CardLayout(0,0));
            cardPanel.add(Strings.Get("IBCanvasDimensionEditor.34"), new JPanel());
            cardPanel.add("controls", anchorControls());

            // Three column grid: labels in column 0, editors in columns 1 and 2, with the
            // checkboxes and the anchor area spanning the rows below.
            GridBagConstraints c = new GridBagConstraints();
            // LHS
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0; c.weighty = 1;
            c.insets = Editor.normalInsets;
            c.anchor = GridBagConstraints.EAST;
            add(unitsLabel,c); c.gridy++;
            add(widthLabel,c); c.gridy++;
            add(heightLabel,c); c.gridy++;
            add(resolutionLabel,c);

            // Edit controls (center column)
            c.gridx ++;
            c.gridy = 0;
            c.fill = c.NONE;
            c.anchor = c.WEST;
            c.gridwidth = 2;
            add(units, c); c.gridy++;
            add(widthField, c); c.gridy++;
            add(heightField, c); c.gridy++;
            c.gridwidth = 1;
            add(resolution,c);
            // Editable so densities outside the presets can be typed; its preferred width is
            // pinned to 100 pixels.
            resolution.setEditable(true);
            Dimension d = resolution.getPreferredSize();
            d.width = 100;
            resolution.setPreferredSize(d);
            c.gridx++;
            add(resolutionUnits, c);
            c.gridy++;

            // miscellaneous options (bottom)
            c.gridx = 0;
            c.gridwidth = 3;
            c.fill = c.HORIZONTAL;
            c.anchor = c.EAST;
            add(proportional,c); c.gridy++;
            add(scale,c); c.gridy++;

            // Anchor controls
            c.weightx = 2;
            add(new JSeparator(JSeparator.HORIZONTAL), c); 
            c.weightx = 0;
            c.gridy++;
            c.gridwidth = 1;
            c.fill = c.NONE;
            c.anchor = c.NORTHEAST;
            add(anchorLabel,c); 
            c.gridx++;
            c.anchor = c.WEST;
            c.gridwidth = 2;
            add(cardPanel, c);

            JComponent jc;
            // Step constraining and three fraction digits apply only when the panel's editor is a
            // FloatTextField; other components keep their defaults.
            jc = widthField.getComponent();
            if(jc instanceof FloatTextField) {
                ((FloatTextField) jc).setConstrainingSteps(true);
                ((FloatTextField) jc).setMaximumFractionDigits(3);
            }
            jc = heightField.getComponent();
            if(jc instanceof FloatTextField) {
                ((FloatTextField) jc).setConstrainingSteps(true);
                ((FloatTextField) jc).setMaximumFractionDigits(3);
            }
            // Registered only after the combo is filled, so adding the items does not run the
            // listener.
            units.addActionListener(unitsListener);
            load();
            // Run once more with no event, which the listener tolerates since it never reads it,
            // so limits and format are set even if load leaves the selection unchanged.
            unitsListener.actionPerformed(null);
        }
        /**
         * Applies the dialog: reads the anchor, the resolution and the entered size, then calls
         * setDimensions followed by setUnits; it always returns true.
         */
        public boolean save() throws Exception {
            // Defaults to 5, the centre; the buttons share a ButtonGroup, so at most one test
            // below matches, numbered row by row from 1 top left to 9 bottom right.
            int selectedAnchor = 5;
            if(ANCHOR_BUTTON1.isSelected()) selectedAnchor=1;
            if(ANCHOR_BUTTON2.isSelected()) selectedAnchor=2;
            if(ANCHOR_BUTTON3.isSelected()) selectedAnchor=3;
            if(ANCHOR_BUTTON4.isSelected()) selectedAnchor=4;
            if(ANCHOR_BUTTON5.isSelected()) selectedAnchor=5;
            if(ANCHOR_BUTTON6.isSelected()) selectedAnchor=6;
            if(ANCHOR_BUTTON7.isSelected()) selectedAnchor=7;
            if(ANCHOR_BUTTON8.isSelected()) selectedAnchor=8;
            if(ANCHOR_BUTTON9.isSelected()) selectedAnchor=9;
            VisualCanvas vc = getVisualCanvas();
            MeasuredDimension2D d;
            float resolution = getResolution();
            // Percent values become pixels of the current canvas and then the canvas's own unit;
            // other units are passed on as typed, tagged with lastUnits.
            if(lastUnits == Unit.PERCENTAGE) {
                float widthPercentage =
                    widthField.getFloat() / 100.0f * (float) vc.getWidth();
                float heightPercentage =
                    heightField.getFloat() / 100.0f * (float) vc.getHeight();
                d = new MeasuredDimension2D
                    (widthPercentage,
                     heightPercentage,
                     Unit.PIXELS);
                d.setUnits(vc.getUnits(), resolution);
            } else {
                d = new MeasuredDimension2D
                    (widthField.getFloat(),
                     heightField.getFloat(),
                     lastUnits);
            }
            ResizeCanvasAction.Type resizeType;
            // Ticked means resize the canvas only, so the anchor decides placement; otherwise the
            // content is scaled.
            if(scale.isSelected()) {
                resizeType = ResizeCanvasAction.Type.ANCHOR;
            } else {
                resizeType = ResizeCanvasAction.Type.SCALE;
            }
            setDimensions(d, resizeType, selectedAnchor, resolution, null);
            setUnits(d.getUnits(), resolution, true, false);
            return true;
        }
        /**
         * Re-entrancy counter shared by the listeners: while it is above zero they ignore events,
         * so every increment must be matched by a decrement, including on early returns.
         */
        int adjustingControls = 0;
        /**
         * Copies the canvas into the controls: picks the unit entry and step size, shows the size
         * in that unit, recomputes proportion and shows the resolution rounded in the current
         * resolution unit.
         */
        public void load() {
            adjustingControls++;
            setAnchorControlsVisible(scale.isSelected());
            Unit unit = getUnits();
            VisualCanvas vc = getVisualCanvas();
            if(vc==null) { adjustingControls --; return; }
            lastUnits = unit;
            if(unit == Unit.INCHES) {
                units.setSelectedIndex(0);
                // Inch fields step by an eighth of an inch.
                widthField.setStepSize(0.125f);
                heightField.setStepSize(0.125f);
            }
            else if(unit == Unit.CENTIMETERS) {
                units.setSelectedIndex(1);
                widthField.setStepSize(1.0f);
                heightField.setStepSize(1.0f);
            }
            else if(unit == Unit.PIXELS) {
                units.setSelectedIndex(2);
                widthField.setStepSize(1.0f);
                heightField.setStepSize(1.0f);
            }
            else if(unit == Unit.POINTS) {
                units.setSelectedIndex(3);
                widthField.setStepSize(1.0f);
                heightField.setStepSize(1.0f);
            }
            // The canvas dimension is converted to the editor's unit at the canvas's own
            // resolution before it is displayed.
            MeasuredDimension2D d = vc.getDimension2D();
            d.setUnits(getUnits(),vc.getResolution());
            int roundingPrecision = 3;
            if(getUnits()==Unit.POINTS || getUnits()==Unit.PIXELS) {
                roundingPrecision = 0;
            }
            widthField.setFloat((float)d.getWidth());
            heightField.setFloat((float)d.getHeight());
            // Taken from the displayed values, so it matches what the constrain listener rescales.
            proportion = widthField.getFloat() / heightField.getFloat();
            float f;
            int i;
            if(resolutionUnits.getSelectedIndex()==0) {
                f = (float)vc.getResolution();
                i = (int)(f+0.5);
                if(Math.abs(i-f)<0.001) f = i;
                resolution.setSelectedItem("" + i);
            } else {
                f = (float)vc.getResolution();
                // Per-inch density to per-centimetre: 300 becomes about 118.1, shown as 118.
                f = (float)(
                    1.0 / UnitConversion.inchesToCentimeters(1/f));
                i = (int)(f+0.5);
                if(Math.abs(i-f)<0.001) f = i;
                resolution.setSelectedItem("" + i);
            }
            adjustingControls--;
        }
        /**
         * Parses the combo text as a density; with per-centimetre units selected it is turned into
         * per inch, so 118 gives about 299.7. Text that does not parse falls back to the canvas
         * resolution, which is written back into the combo rounded.
         */
        public float getResolution() {
            String s = (String)resolution.getSelectedItem();
            float f;
            int i;
            try {
                f = Float.parseFloat(s);
                i = resolutionUnits.getSelectedIndex();
                if(i==1) {
                    f = (float)(
                        1.0/UnitConversion.centimetersToInches(1/f));
                }
                return f;
            } catch(Exception e) {
                VisualCanvas vc = getVisualCanvas();
                f = (float)vc.getResolution();
                i = resolutionUnits.getSelectedIndex();
                if(i==1) {
                    f = (float)(
                        1.0 / UnitConversion.inchesToCentimeters(1/f));
                }
                // Raised so writing the fallback into the combo is ignored by the listeners that
                // check the counter.
                adjustingControls++;
                resolution.setSelectedItem("" + (int)(f+0.5));
                adjustingControls--;
                return f;
            }
        }
        /**
         * Shows or hides the anchor label together with the card panel's anchor grid.
         */
        public void setAnchorControlsVisible(boolean v) {
            anchorLabel.setVisible(v);
            if(v) {
                ((CardLayout)cardPanel.getLayout()).show(cardPanel,"controls");
            } else {
                ((CardLayout)cardPanel.getLayout()).show(cardPanel,"blank");
            }
        }
        /**
         * Maps the selected anchor button to the matching SwingConstants compass value, row by row
         * from top left; -1 when none is selected.
         */
        public int getAnchorConstant() {
            if(ANCHOR_BUTTON1.isSelected()) return SwingConstants.NORTH_WEST;
            if(ANCHOR_BUTTON2.isSelected()) return SwingConstants.NORTH;
            if(ANCHOR_BUTTON3.isSelected()) return SwingConstants.NORTH_EAST;
            if(ANCHOR_BUTTON4.isSelected()) return SwingConstants.WEST;
            if(ANCHOR_BUTTON5.isSelected()) return SwingConstants.CENTER;
            if(ANCHOR_BUTTON6.isSelected()) return SwingConstants.EAST;
            if(ANCHOR_BUTTON7.isSelected()) return SwingConstants.SOUTH_WEST;
            if(ANCHOR_BUTTON8.isSelected()) return SwingConstants.SOUTH;
            if(ANCHOR_BUTTON9.isSelected()) return SwingConstants.SOUTH_EAST;
            return -1;
        }
        /**
         * Creates the nine anchor toggle buttons with icons loaded relative to ImageBlender,
         * groups them so only one is selected, centre first, and lays them out as a three by three
         * grid inside a non-floating toolbar.
         */
        private JComponent anchorControls() {
            ANCHOR_BUTTON1 = new JToggleButton(
                    ImageUtilities.getIcon(ImageBlender.class.getResource("resources/canvas/anchor1.png")));
            ANCHOR_BUTTON2 = new JToggleButton(
                    ImageUtilities.getIcon(ImageBlender.class.getResource("resources/canvas/anchor2.png")));
            ANCHOR_BUTTON3 = new JToggleButton(
                    ImageUtilities.getIcon(ImageBlender.class.getResource("resources/canvas/anchor3.png")));
            ANCHOR_BUTTON4 = new JToggleButton(
                    ImageUtilities.getIcon(ImageBlender.class.getResource("resources/canvas/anchor4.png")));
            ANCHOR_BUTTON5 = new JToggleButton(
                    ImageUtilities.getIcon(ImageBlender.class.getResource("resources/canvas/anchor5.png")));
            ANCHOR_BUTTON6 = new JToggleButton(
                    ImageUtilities.getIcon(ImageBlender.class.getResource("resources/canvas/anchor6.png")));
            ANCHOR_BUTTON7 = new JToggleButton(
                    ImageUtilities.getIcon(ImageBlender.class.getResource("resources/canvas/anchor7.png")));
            ANCHOR_BUTTON8 = new JToggleButton(
                    ImageUtilities.getIcon(ImageBlender.class.getResource("resources/canvas/anchor8.png")));
            ANCHOR_BUTTON9 = new JToggleButton(
                    ImageUtilities.getIcon(ImageBlender.class.getResource("resources/canvas/anchor9.png")));

            //set tooltip texts on toggle buttons
            ANCHOR_BUTTON1.setToolTipText(ANCHOR_BUTTON1_TIP);
            ANCHOR_BUTTON2.setToolTipText(ANCHOR_BUTTON2_TIP);
            ANCHOR_BUTTON3.setToolTipText(ANCHOR_BUTTON3_TIP);
            ANCHOR_BUTTON4.setToolTipText(ANCHOR_BUTTON4_TIP);
            ANCHOR_BUTTON5.setToolTipText(ANCHOR_BUTTON5_TIP);
            ANCHOR_BUTTON6.setToolTipText(ANCHOR_BUTTON6_TIP);
            ANCHOR_BUTTON7.setToolTipText(ANCHOR_BUTTON7_TIP);
            ANCHOR_BUTTON8.setToolTipText(ANCHOR_BUTTON8_TIP);
            ANCHOR_BUTTON9.setToolTipText(ANCHOR_BUTTON9_TIP);

            //disable opacity
            ANCHOR_BUTTON1.setOpaque(false);
            ANCHOR_BUTTON2.setOpaque(false);
            ANCHOR_BUTTON3.setOpaque(false);
            ANCHOR_BUTTON4.setOpaque(false);
            ANCHOR_BUTTON5.setOpaque(false);
            ANCHOR_BUTTON6.setOpaque(false);
            ANCHOR_BUTTON7.setOpaque(false);
            ANCHOR_BUTTON8.setOpaque(false);
            ANCHOR_BUTTON9.setOpaque(false);
            // Set initial selection
            ANCHOR_BUTTON5.setSelected(true); // center is selected initially
            // group the toggle buttons
            ButtonGroup group = new ButtonGroup();
            group.add(ANCHOR_BUTTON1);
            group.add(ANCHOR_BUTTON2);
            group.add(ANCHOR_BUTTON3);
            group.add(ANCHOR_BUTTON4);
            group.add(ANCHOR_BUTTON5);
            group.add(ANCHOR_BUTTON6);
            group.add(ANCHOR_BUTTON7);
            group.add(ANCHOR_BUTTON8);
            group.add(ANCHOR_BUTTON9);

            //create and fill the toolbar
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets = Editor.normalInsets;
            gbc.gridwidth = 1;

            gbc.gridy = 0; gbc.gridx = 0;
            toolBar.add(ANCHOR_BUTTON1,gbc); 

            gbc.gridx = 1;
            toolBar.add(ANCHOR_BUTTON2,gbc); 

            gbc.gridx = 2;
            toolBar.add(ANCHOR_BUTTON3,gbc); gbc.gridy++;


            gbc.gridx = 0;
            toolBar.add(ANCHOR_BUTTON4,gbc); 

            gbc.gridx = 1;
            toolBar.add(ANCHOR_BUTTON5,gbc); 

            gbc.gridx = 2;
            toolBar.add(ANCHOR_BUTTON6,gbc); 
            gbc.gridy++;

            gbc.gridx = 0;
            toolBar.add(ANCHOR_BUTTON7,gbc); 

            gbc.gridx = 1;
            toolBar.add(ANCHOR_BUTTON8,gbc); 

            gbc.gridx = 2;
            toolBar.add(ANCHOR_BUTTON9,gbc); 

            return toolBar;
        }
    }
    /**
     * Usable while a selection exists, but no document object is accepted for direct editing.
     */
    public boolean acceptsSelection() {
        return true;
    }
    public boolean acceptsObject(DocumentNode obj) {
        return false;
    }
    /**
     * One row with no components: the editor contributes nothing inline and works through its
     * dialog.
     */
    public JComponent[][] getComponents() {
        return new JComponent[][] { new JComponent[0] };
    }
    /**
     * Refreshes the dialog fields from the current canvas.
     */
    public void updateComponents() {
        detailedPanel.load();
    }
    public boolean isPreservingSelection() {
        return true;
    }
    /**
     * Works on the single current canvas.
     */
    public VisualCanvas[] getCanvases() {
        return new VisualCanvas[] { getVisualCanvas() };
    }
    /**
     * Reloads before showing so the dialog opens with the canvas's present size, unit and
     * resolution.
     */
    public void showDialog() {
        detailedPanel.load();
        detailedPanel.showDialog(appFrame, Strings.Get("IBCanvasDimensionEditor.ImageSize"), true, false);
    }
}
