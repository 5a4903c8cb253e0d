/*
 * Edits the fill of the lead Fillable through three views: a compact permanent panel, a
 * DetailedPanel that is built on first use, and a Fill submenu in the object menu. The permanent
 * panel holds two fill-type combo boxes, two color wells, a texture preview and an edit button.
 * The DetailedPanel adds a table of gradient colors, an opacity slider and on/off radio buttons.
 * updateComponents reads the current paint and pushes it into every control while
 * adjustingControls is raised, and listeners ignore events during that time. Outside such updates,
 * user events call setFillType, setColor, setOpacity, setFillActive and related methods. setColor
 * and setFill also record the chosen paint in the document editor under "fill." plus the lead
 * fillable's class name. While a text box is being edited, they stop there and schedule focus back
 * to the canvas.
 */
package com.t4l.editor.gui;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedColorWell;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.PreviewPaintPanel;
import com.t4l.table.TableCellColorWell;
import com.t4l.table.TableCellNumberSlider;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class BasicGradientFillableEditor extends FillableEditor {
    /**
     * The detailed panel's count menu also ends at 10, but its colors and opacity arrays are sized
     * with a literal 10, so changing this constant alone does not resize them.
     */
    public static final int MAX_COLORS_IN_GRADIENT = 10;

    /**
     * Copied from the two color wells at the end of each updateComponents call. lastUsedColor1 is
     * the fallback paint that typeListener tests when the lead selection has no fill.
     */
    Color lastUsedColor1 = Color.gray;
    Color lastUsedColor2 = Color.gray;

    /** Should images set as TexturePaints be stretched to the size of the shape, 
     * by default? 
     */
    boolean stretchImagesToFillSelection;

    /**
     * Field initializers such as colorWellActionListener, showDetailedPanelListener, editButton
     * and colorWellPanel run after super returns and before this body, so they are already
     * non-null when used below.
     */
    public BasicGradientFillableEditor(final ApplicationFrame appFrame,
        boolean showForNewShapes, boolean stretchImagesToFillSelection)
    {
        super(appFrame, showForNewShapes);
        this.stretchImagesToFillSelection = stretchImagesToFillSelection;

        // Only a SetFillAction leads to a refresh, and only while a document editor exists. The
        // refresh is actionUpdate, which rebuilds the fill menu and the preview panels.
        getDocumentManager().addActionListener(new ActionManagerListener() {
            @Override
            public void actionPerformed(ActionManagerEvent e) {
                Object src = e.getSourceAction();

                boolean repaint = false;

                if (src instanceof SetFillAction)
                    repaint = true;

                DocumentEditor docEditor = getDocumentEditor();

                if (docEditor == null)
                    return;

                if (repaint) {
                    actionUpdate();
                }
            }
        });

        // updateComponents later switches this text between FILL_COLOR and FILL_COLORS, depending
        // on whether the fill is a solid color or a gradient.
        colorWellLabel = new LocalizedLabel("FILL_COLOR");

        colorWell1 = new LocalizedColorWell(Color.black);
        colorWell2 = new LocalizedColorWell(Color.black);

        colorWell1.setToolTipKey("Frames.chooseFillColor");
        colorWell2.setToolTipKey("Frames.chooseFillColor");

        // Both wells share one listener, which tells them apart by event source and passes a
        // different negative index for each.
        colorWell1.addActionListener(colorWellActionListener);
        colorWell2.addActionListener(colorWellActionListener);

        installEventKeyListeners(colorWell1);
        installEventKeyListeners(colorWell2);
        installActionBufferingListeners(colorWell1);
        installActionBufferingListeners(colorWell2);

        // The two wells sit in cells 0 and 1 with zero weight. A transparent filler with weightx 1
        // takes all extra width, so the wells stay packed together instead of spreading across the
        // row.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;

        colorWellPanel.add(colorWell1, c);
        c.gridx++;
        colorWellPanel.add(colorWell2, c);
        c.gridx++;
        JPanel fluff = new JPanel();
        fluff.setOpaque(false);
        c.weightx = 1;
        colorWellPanel.add(fluff, c);
        colorWellPanel.setOpaque(false);

        // Two identical combo boxes exist because updateComponents shows comboBox1 beside
        // fillLabel when a fill is required, and comboBox2 beside fillCheckbox otherwise.
        comboBox1 = createComboBox();
        comboBox2 = createComboBox();

        // The checkbox drives the fill state directly. Programmatic setSelected calls in
        // updateComponents do not fire ActionEvents, so they do not reach setFillActive.
        fillCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setFillActive(fillCheckbox.isSelected());
            }
        });

        editButton.setToolTipText(new LocalizedString.Basic(
            "Frames.editFillOptions"));

        // Both buttons share one listener that dispatches by source. editButton opens the detailed
        // panel and changeFileButton opens the file chooser.
        editButton.addActionListener(showDetailedPanelListener);
        changeFileButton.addActionListener(showDetailedPanelListener);

        previewPanel.setPreferredSize(new Dimension(40, 30));
        previewPanel.setOpaque(false);
    }

    /**
     * The four item labels are created once, on the first call, and are then shared by both combo
     * boxes. This is why the listener can compare the selected item with == against the outer
     * label fields.
     */
    protected LocalizedComboBox createComboBox() {
        // show icons in addition to text
        if (colorLabel == null) {
        colorLabel = new LocalizedLabel("FILL_COLOR_POPUP",
            Tech4Learning
                .getIcon("editor/gui/resources/solidColor.png"), SwingConstants.LEADING);

        linearLabel = new LocalizedLabel("FILL_LINEAR_POPUP",
            Tech4Learning.getIcon("editor/gui/resources/linearGradient.png"), SwingConstants.LEADING);

        radialLabel = new LocalizedLabel("FILL_RADIAL_POPUP",
            Tech4Learning.getIcon("editor/gui/resources/radialGradient.png"), SwingConstants.LEADING);

        patternLabel = new LocalizedLabel("FILL_FILE_POPUP",
            Tech4Learning.getIcon("editor/gui/resources/otherFill.png"), SwingConstants.LEADING);
        }

        LocalizedComboBox cb = new LocalizedComboBox();
        cb.setRenderer(getLabelCellRenderer());

        cb.addItem(colorLabel);
        cb.addItem(linearLabel);
        cb.addItem(radialLabel);
        cb.addItem(patternLabel);

        cb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // updateComboBox selects items under a raised adjustingControls, so those
                // selections end here instead of changing the fill again.
                if (adjustingControls > 0)
                    return;

                LocalizedComboBox comboBox = (LocalizedComboBox) e.getSource();
                Object obj = comboBox.getSelectedItem();

                // Solid color maps to fill type 0 and linear maps to 1. Radial maps to 3, the same
                // code the detailed panel sends for a radial gradient whose circular box is
                // unchecked. The pattern entry does not set a type; it opens the file chooser.
                if (obj == colorLabel)
                    setFillType(0, null);

                else if (obj == linearLabel)
                    setFillType(1, null);

                else if (obj == radialLabel)
                    setFillType(3, null);

                else if (obj == patternLabel)
                    chooseFile();
            }
        });

        return cb;
    }

    /**
     * Supplies the stretch-to-fill default given to the constructor, so callers need not know it.
     */
    public boolean chooseTexturePaintFile() {
        return super.chooseTexturePaintFile(stretchImagesToFillSelection);
    }

    ActionListener showDetailedPanelListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == editButton) {
                showDetailedPanel();
            } else if (e.getSource() == changeFileButton) {
                chooseFile();
            }
        }
    };

    /**
     * Refreshes the Fill menu and both previews from the current paint. previewPanel2 is updated
     * only once the detailed panel has been built.
     */
    protected void actionUpdate() {
        updateFillMenu();

        previewPanel.setFill(getPaint());
        if (detailedPanel != null && detailedPanel.previewPanel2 != null)
            detailedPanel.previewPanel2.setFill(getPaint());
    }

    /**
     * Stays null until showDetailedPanel is first called. Every use of it is guarded by a null
     * check.
     */
    DetailedPanel detailedPanel;

    /**
     * updateComponents runs after the panel exists, so its call to detailedPanel.updatePanel fills
     * the new panel with the current fill before it is shown.
     */
    public void showDetailedPanel() {
        if (detailedPanel == null) {
            // component created lazily
            detailedPanel = new DetailedPanel();
        }

        updateComponents();
        showSubpanel(detailedPanel, "FILL_TITLE");
    }

    /**
     * The color is remembered under "fill." plus the lead fillable's class name before anything
     * else is checked; c is stored as the whole remembered fill whatever i is. If the lead is a
     * VisualTextBox, the key is "fill.com.t4l.visual.VisualTextBox", the same key getPaint reads
     * while a text box is being edited. The method returns false without applying the color when
     * there is no editor or lead fillable, or when handleTextBox takes over.
     */
    @Override
    public boolean setColor(int i, Color c, Object eventKey) {
        DocumentEditor docEditor = getDocumentEditor();

        if (docEditor == null)
            return false;

        Object obj = getLeadFillable();

        if (obj == null)
            return false;

        String key = "fill." + obj.getClass().getName();
        docEditor.set(key, c);

        if (handleTextBox())
            return false;

        return super.setColor(i, c, eventKey);
    }

    /**
     * Inside this class, the names colorLabel, changeFileButton and setColor refer to the inner
     * members, not the outer ones. The outer setColor(int, Color, Object) must therefore be called
     * as BasicGradientFillableEditor.this.setColor.
     */
    class DetailedPanel extends JPanel
    {
        /**
         * These keys are added to the type combo in this order, and the TYPE_*_INDEX values below
         * must keep matching that order.
         */
        private static final String TYPE_COLOR = "FILL_COLOR_BUTTON",
        TYPE_LINEAR = "FILL_LINEAR_GRADIENT_BUTTON",
            TYPE_RADIAL = "FILL_RADIAL_GRADIENT_BUTTON",
            TYPE_FILE = "FILL_FILE_BUTTON";

        private static final int TYPE_COLOR_INDEX = 0, TYPE_LINEAR_INDEX = 1,
            TYPE_RADIAL_INDEX = 2, TYPE_FILE_INDEX = 3;

        LocalizedLabel colorLabel = new LocalizedLabel("FILL_COLOR_LABEL");
        LocalizedLabel sliderLabel = new LocalizedLabel("FILL_OPACITY_LABEL");

        // Color Controls
        LocalizedColorWell colorWell = new LocalizedColorWell(Color.black);
        /**
         * The slider shows opacity as a percentage from 0 to 100.
         */
        LocalizedSlider slider = new LocalizedSlider(0, 100);

        /**
         * Splits the color into an opaque well color and a slider percentage, using integer
         * division. For example, alpha 128 gives 128 * 100 / 255 = 50.
         */
        public void setColor(Color c) {
            colorWell.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));

            slider.setValue(c.getAlpha() * 100 / 255);
        }

        // Gradient Controls
        LocalizedString header = new LocalizedString.Basic(
            "FILL_OPACITY_TABLE_HEADER");
        /**
         * The table has two columns: the stop color, and its opacity as a boxed Float from 0 to 1.
         * The color column's header is a single space.
         */
        DefaultTableModel tableModel = new DefaultTableModel(
            new Object[] { " ", header }, 0);
        JTable gradientColors = new JTable(tableModel);

        /**
         * updatePanel replaces colors with the paint's own array. opacity keeps its length of 10,
         * which is why the fill loop is bounded by the smaller of the two lengths.
         */
        Color[] colors = new Color[10];
        float[] opacity = new float[10];

        /**
         * Resizes the table to the chosen count even while controls are being adjusted, so
         * updatePanel can write rows right after selecting a count. Going from 5 to 3 removes the
         * last two rows; going up appends opaque white rows. Row inserts and deletes fire table
         * events whose column is -1, so the table listener never forwards them. Only a count
         * picked by the user reaches setNumberOfColors.
         */
        ActionListener numberOfColorsListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == numberOfColors) {
                    int k = getSelectedNumberOfColors();

                    if (tableModel.getRowCount() != k) {
                        while (tableModel.getRowCount() > k) {
                            tableModel.removeRow(tableModel.getRowCount() - 1);
                        }

                        while (tableModel.getRowCount() < k) {
                            // the table model stores objects, so the opacity is boxed
                            tableModel.addRow(new Object[] { Color.white,
                                new Float(1.0f) });
                        }
                    }

                    if (adjustingControls > 0)
                        return;

                    setNumberOfColors(getSelectedNumberOfColors(), eventKey);
                }

            }
        };

        /**
         * Sends the slider value as a fraction to setOpacity with index -3; for example, 75
         * becomes 0.75. Nothing is sent unless the lead selection is a Fillable.
         */
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (e.getSource() == slider) {
                    if (adjustingControls > 0)
                        return;

                    Object leadingSelection = selectionModel
                        .getLeadingSelection();

                    if (leadingSelection instanceof Fillable) {
                        setOpacity(-3, slider
                            .getValue() / 100f, eventKey);
                    }
                }

                if (adjustingControls > 0)
                    return;
            }
        };

        /**
         * Sends the well color with index -3 to the outer setColor, and only when the lead
         * selection is a Fillable.
         */
        ActionListener colorWellListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (adjustingControls > 0)
                    return;

                if (e.getSource() == colorWell) {
                    Object leadingSelection = selectionModel
                        .getLeadingSelection();

                    if (leadingSelection instanceof Fillable) {
                        BasicGradientFillableEditor.this.setColor(-3,
                            colorWell.getColor(), eventKey);
                    }
                }
            }
        };

        // Common Controls
        LocalizedLabel gradientLabel = new LocalizedLabel(
            "FILL_COLOR_NUMBER_LABEL");
        JScrollPane scrollPane;

        LocalizedCheckBox cyclic = new LocalizedCheckBox(
            "FILL_REPEATING_GRADIENT_BUTTON");
        LocalizedCheckBox circular = new LocalizedCheckBox(
            "FILL_CIRCULAR_GRADIENT_BUTTON");

        LocalizedRadioButton on = new LocalizedRadioButton("FILL_ON_BUTTON");

        LocalizedRadioButton off = new LocalizedRadioButton("FILL_OFF_BUTTON");

        LocalizedComboBox type = new LocalizedComboBox();
        LocalizedLabel typeLabel = new LocalizedLabel("FILL_TYPE_LABEL");

        LocalizedComboBox numberOfColors = new LocalizedComboBox();

        /**
         * A change of selection fires a DESELECTED event and then a SELECTED event, and only the
         * second one is handled. The radial choice sends type 2 when circular is checked and type
         * 3 when it is not. The file choice swaps the visible controls here and opens the chooser
         * only when the current fill is not already a texture. Because the lastUsedColor1 fallback
         * is a Color, a selection with no fill always opens the chooser.
         */
        ItemListener typeListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (adjustingControls > 0)
                    return;

                if (e.getStateChange() == ItemEvent.DESELECTED)
                    return;
                Paint oldPaint = null;

                Object leadingSelection = selectionModel.getLeadingSelection();

                if (leadingSelection instanceof Fillable)
                    oldPaint = ((Fillable) leadingSelection).getFill();

                if (oldPaint == null)
                    oldPaint = lastUsedColor1;

                if (type.getSelectedIndex() == TYPE_COLOR_INDEX)
                    setFillType(0, null);

                else if (type.getSelectedIndex() == TYPE_LINEAR_INDEX)
                    setFillType(1, null);

                else if (type.getSelectedIndex() == TYPE_RADIAL_INDEX) {
                    if (circular.isSelected())
                        setFillType(2, null);

                    else
                        setFillType(3, null);
                }

                else if (type.getSelectedIndex() == TYPE_FILE_INDEX) {
                    gradientLabel.setVisible(false);
                    scrollPane.setVisible(false);
                    numberOfColors.setVisible(false);

                    colorLabel.setVisible(false);
                    colorWell.setVisible(false);
                    sliderLabel.setVisible(false);
                    slider.setVisible(false);

                    textureLabel.setVisible(true);
                    changeFileButton.setVisible(true);
                    previewPanel2.setVisible(true);

                    cyclic.setVisible(false);
                    circular.setVisible(false);

                    if (!(oldPaint instanceof IsTexturePaint)) {
                        chooseFile();
                    }
                }
            }
        };

        /**
         * wasSelected is captured when the panel's fields are initialized, before on is selected,
         * so it starts false. Clicking off fires events from both radio buttons; comparing with
         * wasSelected acts only once per real change. Enabling type and typeLabel happens even
         * during adjustment, because it only changes the UI; setFillActive runs only for user
         * changes.
         */
        ItemListener itemListener = new ItemListener() {
            boolean wasSelected = on.isSelected();

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getSource() == on || e.getSource() == off) {
                    boolean b = on.isSelected();
                    if (b != wasSelected) {
                        type.setEnabled(b);
                        typeLabel.setEnabled(b);
                        if (adjustingControls == 0)
                            setFillActive(b);
                        wasSelected = b;
                    }

                }

                else if (e.getSource() == cyclic) {
                    if (adjustingControls > 0)
                        return;

                    setFillCyclic(cyclic.isSelected());

                } else if (e.getSource() == circular) {
                    if (adjustingControls > 0)
                        return;

                    setFillCircular(circular.isSelected());
                }

            }
        };

        /**
         * setEnabled is passed to each child, and also to the table and its header explicitly.
         */
        JPanel gradientPanel = new JPanel(new GridBagLayout()) {
            @Override
            public void setEnabled(boolean b) {
                for (int a = 0; a < getComponentCount(); a++) {
                    Component c = getComponent(a);
                    c.setEnabled(b);
                }

                gradientColors.setEnabled(b);
                gradientColors.getTableHeader().setEnabled(b);
            }
        };

        /**
         * These three controls are created in the constructor and are shown only for texture
         * fills. changeFileButton here is separate from the outer button of the same name.
         */
        JLabel textureLabel;

        JButton changeFileButton;
        PreviewPaintPanel previewPanel2;

        TableCellColorWell tableCellColorWell;
        TableCellNumberSlider tableCellNumberSlider;

        /**
         * Raising adjustingControls for the whole constructor lets the default selections made
         * near the end fire into the listeners without changing the document.
         */
        public DetailedPanel() {
            // suppress listener callbacks until initialization has ended
            adjustingControls++;
            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);

            setOpaque(false);

            installEventKeyListeners(numberOfColors);
            installEventKeyListeners(gradientColors);
            installEventKeyListeners(slider);
            installActionBufferingListeners(slider);
            installEventKeyListeners(colorWell);
            installActionBufferingListeners(colorWell);

            colorWell.setToolTipKey("Frames.chooseFillColor");

            // Only the width is overridden. The slider keeps its natural height but asks for 40
            // pixels, so the row stays narrow.
            Dimension sliderPreferredSize = slider.getPreferredSize();
            sliderPreferredSize.width = 40;
            slider.setPreferredSize(sliderPreferredSize);

            // The rows are added to the inspector layout in the order they appear on screen.
            layout.addRow(new LocalizedLabel("FILL_FILL_LABEL"), new JComponent[] { on, off });

            ButtonGroup group = new ButtonGroup();
            group.add(on);
            group.add(off);

            type.addItem(TYPE_COLOR);
            type.addItem(TYPE_LINEAR);
            type.addItem(TYPE_RADIAL);
            type.addItem(TYPE_FILE);

            layout.addRow(typeLabel, type, false);

            scrollPane = new JScrollPane(gradientColors);
            scrollPane.setOpaque(false);

            textureLabel = new JLabel(Strings.Get("FILL_PREVIEW_LABEL"));
            changeFileButton = new JButton(Strings.Get("CHANGE_FILE_BUTTON"));

            changeFileButton.addActionListener((new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    chooseFile();
                }
            }));

            previewPanel2 = new PreviewPaintPanel();

            previewPanel2.setPreferredSize(new Dimension(120, 90));

            layout.addRow(gradientLabel, numberOfColors, true);

            layout.addRow(scrollPane, 2, true);
            layout.addRow(cyclic, 2, false);
            layout.addRow(circular, 2, false);

            layout.addRow(colorLabel, colorWell, false);
            layout.addRow(sliderLabel, slider, true);
            layout.addRow(textureLabel, previewPanel2, false, changeFileButton);

            // The count choices are the strings "2" to "10", which getSelectedNumberOfColors
            // parses back to int.
            numberOfColors.addActionListener(numberOfColorsListener);
            numberOfColors.addItem("2");
            numberOfColors.addItem("3");
            numberOfColors.addItem("4");
            numberOfColors.addItem("5");
            numberOfColors.addItem("6");
            numberOfColors.addItem("7");
            numberOfColors.addItem("8");
            numberOfColors.addItem("9");
            numberOfColors.addItem("10");

            // One object serves as both editor and renderer for each column, so the color and
            // opacity columns draw and edit the same way.
            tableCellColorWell = new TableCellColorWell(gradientColors);
            gradientColors.getColumnModel().getColumn(0).setCellEditor(
                tableCellColorWell);
            gradientColors.getColumnModel().getColumn(0).setCellRenderer(
                tableCellColorWell);

            tableCellNumberSlider = new TableCellNumberSlider(gradientColors,
                new Float(0), new Float(1));

            gradientColors.getColumnModel().getColumn(1).setCellEditor(
                tableCellNumberSlider);
            gradientColors.getColumnModel().getColumn(1).setCellRenderer(
                tableCellNumberSlider);

            // The listeners are attached to the slider and color well that the cell editors
            // actually show, so edits inside the table get the same handling as the other
            // controls.
            installEventKeyListeners(tableCellNumberSlider.slider);
            installActionBufferingListeners(tableCellNumberSlider.slider);

            JComponent colorWellComp = (JComponent) tableCellColorWell
                .getTableCellEditorComponent(gradientColors, Color.black,
                    false, 0, 0);
            installEventKeyListeners(colorWellComp);
            installActionBufferingListeners(colorWellComp);

            // Only single-column cell updates are forwarded, one call per changed row, with the
            // row number as the stop index. For example, setting row 2's opacity to 0.5 calls
            // setOpacity(2, 0.5f, eventKey). Column reordering is turned off below, so view column
            // 0 or 1 always equals the model column read here.
            tableModel.addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e) {
                    if (adjustingControls > 0)
                        return;

                    int column = e.getColumn();
                    int a;
                    int row = e.getFirstRow();
                    int last = e.getLastRow();

                    if (column == 0 && row != -1)
                        for (a = row; a <= last; a++)
                            BasicGradientFillableEditor.this.setColor(a, (Color) gradientColors.getValueAt(a,
                                column), eventKey);

                    else if (column == 1 && row != -1)
                        for (a = row; a <= last; a++)
                            setOpacity(a, (Float) gradientColors.getValueAt(a,
                                column), eventKey);
                }
            });

            // The height fits three rows of at least 15 pixels, a header of at least 30 pixels,
            // and 5 pixels of slack. With 16-pixel rows and a header that still reports 0 before
            // layout, the result is 48 + 30 + 5 = 83.
            Dimension d = scrollPane.getPreferredSize();
            d.height = 3
                * Math.max(gradientColors.getRowHeight(), 15)
                + Math.max(30, gradientColors.getTableHeader().getHeight()) + 5;
            d.width = 100;

            scrollPane.setPreferredSize(d);

            scrollPane.getViewport().setBackground(
                UIManager.getColor("Panel.background"));

            // Set before any listener is attached, so radial selections default to the circular
            // type 2 without firing an event.
            circular.setSelected(true);
            gradientColors.getTableHeader().setReorderingAllowed(false);
            gradientColors.getTableHeader().setResizingAllowed(false);

            // All listeners go here
            colorWell.addActionListener(colorWellListener);
            // Listeners are attached only after every control is built, so none of them can run
            // against a half-built panel.
            slider.addChangeListener(changeListener);
            on.addItemListener(itemListener);
            off.addItemListener(itemListener);
            cyclic.addItemListener(itemListener);
            circular.addItemListener(itemListener);

            type.addItemListener(itemListener);
            type.addItemListener(typeListener);

            // and all defaults for radio buttons go here

            on.setSelected(true);
            type.setSelectedIndex(TYPE_COLOR_INDEX);
            // Calls the listener directly so the table holds the initial row count before the
            // panel is first shown; the count defaults to 2 if nothing is selected.
            numberOfColorsListener.actionPerformed(new ActionEvent(
                numberOfColors, -1, null));// fill the table with the initial rows

            // Setting both the minimum and maximum width fixes the color column at the editor's
            // preferred width plus 2 pixels, and the opacity column gets the rest.
            gradientColors.getColumnModel().getColumn(0).setMaxWidth(
                2 + tableCellColorWell.getPreferredWidth());
            gradientColors.getColumnModel().getColumn(0).setMinWidth(
                2 + tableCellColorWell.getPreferredWidth());

            gradientColors.setAutoscrolls(false);

            adjustingControls--;
        }

        /** Updates the controls of this panel to reflect the current fill. */
        public void updatePanel() {
            // The radio buttons show the state of an optional fill. Fillables without an optional
            // fill are always shown as on, with both buttons disabled. This runs from
            // updateComponents under a raised adjustingControls, so the selections made here do
            // not write back to the document.
            Object obj = getLeadFillable();
            boolean fillActive = true;

            if (obj instanceof HasOptionalFill) {
                HasOptionalFill h = (HasOptionalFill) obj;
                fillActive = h.isFillActive();

                if (fillActive)
                    on.setSelected(true);

                else
                    off.setSelected(true);

                on.setEnabled(true);
                off.setEnabled(true);
            }

            else {
                on.setSelected(true);
                on.setEnabled(false);
                off.setEnabled(false);
            }

            Paint p = getPaint();

            if (p == null)
                return;

            // Each branch selects the matching type, sets which control groups are visible and
            // enabled, and sets colors for the table fill below. Radial and circular gradients
            // differ only in the circular checkbox. An AngularGradientPaint is shown under the
            // linear type with both checkboxes hidden.
            if (p instanceof Color) {
                type.setSelectedIndex(TYPE_COLOR_INDEX);
                setColor((Color) p);
                colorLabel.setVisible(true);
                colorWell.setVisible(true);
                slider.setVisible(allowOpacityControl());
                sliderLabel.setVisible(allowOpacityControl());

                colorLabel.setEnabled(fillActive);
                colorWell.setEnabled(fillActive);
                slider.setEnabled(fillActive);
                sliderLabel.setEnabled(fillActive);

                gradientLabel.setVisible(false);
                scrollPane.setVisible(false);
                numberOfColors.setVisible(false);

                textureLabel.setVisible(false);
                previewPanel2.setVisible(false);
                changeFileButton.setVisible(false);

                cyclic.setVisible(false);
                circular.setVisible(false);

                colors = new Color[] { (Color) p };
            }

            else if (p instanceof GradientPaintExt) {
                type.setSelectedIndex(TYPE_LINEAR_INDEX);
                colors = ((GradientPaintExt) p).getColors();
                colorLabel.setVisible(false);
                colorWell.setVisible(false);
                slider.setVisible(false);
                sliderLabel.setVisible(false);

                gradientLabel.setVisible(true);
                scrollPane.setVisible(true);
                numberOfColors.setVisible(true);

                gradientLabel.setEnabled(fillActive);
                gradientColors.setEnabled(fillActive);
                gradientColors.getTableHeader().setEnabled(fillActive);
                scrollPane.setEnabled(fillActive);
                numberOfColors.setEnabled(fillActive);

                textureLabel.setVisible(false);
                previewPanel2.setVisible(false);
                changeFileButton.setVisible(false);

                cyclic.setVisible(true);
                cyclic.setEnabled(fillActive);
                circular.setVisible(false);
                // check box selection

                cyclic.setSelected(((GradientPaintExt) p).isCyclic());
                // Selecting the count runs numberOfColorsListener, which resizes the table to this
                // many rows before the loop below writes them.
                numberOfColors.setSelectedItem(Integer
                    .toString(((GradientPaintExt) p).getColors().length));
            }

            else if (p instanceof CircularGradientPaintExt) {
                type.setSelectedIndex(TYPE_RADIAL_INDEX);
                colors = ((CircularGradientPaintExt) p).getColors();
                colorLabel.setVisible(false);
                colorWell.setVisible(false);
                slider.setVisible(false);
                sliderLabel.setVisible(false);

                gradientLabel.setVisible(true);
                scrollPane.setVisible(true);
                numberOfColors.setVisible(true);

                gradientLabel.setEnabled(fillActive);
                gradientColors.setEnabled(fillActive);
                gradientColors.getTableHeader().setEnabled(fillActive);

                scrollPane.setEnabled(fillActive);
                numberOfColors.setEnabled(fillActive);

                textureLabel.setVisible(false);
                previewPanel2.setVisible(false);
                changeFileButton.setVisible(false);

                cyclic.setVisible(false);
                circular.setVisible(true);
                circular.setEnabled(fillActive);

                // check box selection
                circular.setSelected(true);

                numberOfColors.setSelectedItem(Integer
                    .toString(((CircularGradientPaintExt) p).getColors().length));
            }

            else if (p instanceof RadialGradientPaintExt) {
                colors = ((RadialGradientPaintExt) p).getColors();
                type.setSelectedIndex(TYPE_RADIAL_INDEX);

                gradientLabel.setVisible(true);
                scrollPane.setVisible(true);
                numberOfColors.setVisible(true);

                gradientLabel.setEnabled(fillActive);
                gradientColors.setEnabled(fillActive);
                gradientColors.getTableHeader().setEnabled(fillActive);
                scrollPane.setEnabled(fillActive);
                numberOfColors.setEnabled(fillActive);

                colorLabel.setVisible(false);
                colorWell.setVisible(false);
                slider.setVisible(false);
                sliderLabel.setVisible(false);

                textureLabel.setVisible(false);
                previewPanel2.setVisible(false);
                changeFileButton.setVisible(false);

                cyclic.setVisible(false);
                circular.setVisible(true);

                circular.setEnabled(fillActive);
                circular.setSelected(false);

                numberOfColors.setSelectedItem(Integer
                    .toString(((RadialGradientPaintExt) p).getColors().length));
            }

            else if (p instanceof AngularGradientPaint) {
                colors = ((AngularGradientPaint) p).getColors();
                type.setSelectedIndex(TYPE_LINEAR_INDEX);

                gradientLabel.setVisible(true);
                scrollPane.setVisible(true);
                numberOfColors.setVisible(true);

                gradientLabel.setEnabled(fillActive);
                gradientColors.setEnabled(fillActive);
                gradientColors.getTableHeader().setEnabled(fillActive);
                scrollPane.setEnabled(fillActive);
                numberOfColors.setEnabled(fillActive);

                colorLabel.setVisible(false);
                colorWell.setVisible(false);
                slider.setVisible(false);
                sliderLabel.setVisible(false);

                textureLabel.setVisible(false);
                previewPanel2.setVisible(false);
                changeFileButton.setVisible(false);

                cyclic.setVisible(false);
                circular.setVisible(false);

                numberOfColors.setSelectedItem(Integer
                    .toString(((AngularGradientPaint) p).getColors().length));
            }

            else if (p instanceof IsTexturePaint) {
                colors = new Color[0];
                type.setSelectedIndex(TYPE_FILE_INDEX);

                textureLabel.setEnabled(fillActive);
                previewPanel2.setEnabled(fillActive);
                changeFileButton.setEnabled(fillActive);

                gradientLabel.setVisible(false);
                scrollPane.setVisible(false);
                numberOfColors.setVisible(false);

                colorLabel.setVisible(false);
                colorWell.setVisible(false);
                slider.setVisible(false);
                sliderLabel.setVisible(false);

                textureLabel.setVisible(true);
                previewPanel2.setVisible(true);
                changeFileButton.setVisible(true);

                cyclic.setVisible(false);
                circular.setVisible(false);

                previewPanel2.setFill(p);
            }

            else if (p != null)
                throw new RuntimeException("Unexpected paint: "
                    + p.getClass().getName());

            // Splits each stop into an opaque color and an opacity. For example, (255, 0, 0, 51)
            // becomes opaque red with opacity 51 / 255 = 0.2. If a cell in that row is being
            // edited, the editor is updated too, so it does not show an old value. A texture gives
            // an empty array, so nothing is written.
            if (colors != null) {
                int a;

                for (a = 0; a < Math.min(opacity.length, colors.length); a++) {
                    opacity[a] = colors[a].getAlpha() / 255.0f;
                    colors[a] = new Color(colors[a].getRed(), colors[a]
                        .getGreen(), colors[a].getBlue());

                    gradientColors.setValueAt(colors[a], a, 0);

                    if (a == gradientColors.getEditingRow()) {
                        if (gradientColors.getEditingColumn() == 0)
                            tableCellColorWell.setEditingColor(colors[a]);

                        else
                            tableCellNumberSlider.setEditingValue(new Float(
                                opacity[a]));
                    }

                    gradientColors.setValueAt(new Float(opacity[a]), a, 1);
                }

                tableCellNumberSlider.setEnabled(allowOpacityControl());
                gradientColors.repaint();
            }
        }

        /** @return the currently selected number of colors in the gradient
         *         menu. */
        private int getSelectedNumberOfColors() {
            String s = (String) numberOfColors.getSelectedItem();

            if (s == null)
                return 2;

            return Integer.valueOf(s);
        }
    }

    // ////////////////////////////////////////////////////////////
    // start of code that controls the permanent panel
    // ////////////////////////////////////////////////////////////

    protected LocalizedButton editButton = new LocalizedButton("FILL_EDIT_BUTTON");

    /**
     * Shown only for fills that are neither a color nor a listed gradient, next to previewPanel,
     * and opens the file chooser.
     */
    protected LocalizedButton changeFileButton = new LocalizedButton(
        "BasicGradientFillableEditor.changeButton");

    protected LocalizedLabel fillLabel = new LocalizedLabel("FILL_FILL_LABEL");

    /**
     * Carries the same text as fillLabel. updateComponents shows the label when a fill is required
     * and the checkbox when the fill can be turned off.
     */
    protected LocalizedCheckBox fillCheckbox = new LocalizedCheckBox(
        "FILL_FILL_LABEL");

    protected LocalizedComboBox comboBox1;

    protected LocalizedComboBox comboBox2;

    protected LocalizedLabel previewLabel = new LocalizedLabel(Strings
        .Get("FILL_PREVIEW_LABEL"));

    protected LocalizedLabel colorWellLabel;

    protected LocalizedLabel multiColorWellLabel;

    protected LocalizedLabel colorLabel;

    protected LocalizedLabel linearLabel;

    protected LocalizedLabel radialLabel;

    protected LocalizedLabel patternLabel;

    protected PreviewPaintPanel previewPanel = new PreviewPaintPanel(2);

    protected LocalizedColorWell colorWell1;

    protected LocalizedColorWell colorWell2;

    /**
     * The wells send indices -3 and -4 to this class's setColor, so a text-box edit is recorded
     * and redirected before the superclass sees it.
     */
    ActionListener colorWellActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (adjustingControls > 0)
                return;

            if (e.getSource() == colorWell1) {
                setColor(-3, colorWell1
                    .getColor(), eventKey);
            }

            else if (e.getSource() == colorWell2) {
                setColor(-4, colorWell2
                    .getColor(), eventKey);
            }
        }
    };

    protected JPanel colorWellPanel = new JPanel(new GridBagLayout());

    /**
     * The time of the latest text-box redirect, which shiftFocusRunnable compares against.
     */
    private long shiftFocusTime;

    /**
     * Returns rows of label and controls. All four rows are always returned; updateComponents
     * hides the ones that do not apply. When getShowEditButton is false, the third row has only
     * the label and the color wells.
     */
    public JComponent[][] getComponents() {
        JComponent[] editComponents = getShowEditButton() ? new JComponent[] {
            colorWellLabel, colorWellPanel, editButton} : new JComponent[] {
            colorWellLabel, colorWellPanel};

        return new JComponent[][] { {fillLabel, comboBox1},
            {fillCheckbox, comboBox2}, editComponents,
            {previewLabel, previewPanel, changeFileButton}};

    }

    /** Return true for editors that have an edit button. */

    protected boolean getShowEditButton() {
        // Subclasses can override this to drop editButton from the third row.
        return true;
    }

    /**
     * Falls back to black when there is no editor. While a text box is being edited, it returns
     * the paint remembered for text boxes, or black if none is stored. Otherwise it returns the
     * superclass paint.
     */
    public Paint getPaint() {
        DocumentEditor docEditor = getDocumentEditor();

        if (docEditor == null)
            return Color.black;

        if (isEditingTextBox()) {
            String key = "fill."
                + com.t4l.visual.VisualTextBox.class.getName();

            return docEditor.get(key, Color.black);
        }

        return super.getPaint();
    }

    /**
     * Follows the same steps as setColor: remember the paint under the lead fillable's class key,
     * then stop and return null if a text box is being edited; otherwise let the superclass apply
     * it.
     */
    public SetFillAction setFill(Paint p, Object eventKey) {
        DocumentEditor docEditor = getDocumentEditor();

        if (docEditor == null)
            return null;

        Object obj = getLeadFillable();

        if (obj == null)
            return null;

        docEditor.set("fill." + obj.getClass().getName(), p);

        if (handleTextBox())
            return null;

        return super.setFill(p, eventKey);
    }

    /** Special logic while a text box is being edited: focus is shifted back
     * to the canvas. Return true to abort setting whatever thing needs to be
     * set. If false is returned then execution will continue as "normal".
     * PRE: Call after docEditor.set(); */

    protected boolean handleTextBox() {
        // Each call restarts the 400 ms wait in shiftFocusRunnable. With calls at 0 and 300 ms,
        // focus returns to the canvas only after about 700 ms, so a burst of changes such as a
        // slider drag moves focus just once.
        if (isEditingTextBox()) {
            shiftFocusTime = System.currentTimeMillis();
            MiscAWT.invokeLater(shiftFocusRunnable);
            return true;
        }

        return false;
    }

    /** @return true if opacity can be controlled in the detailed panel; false
     *         otherwise. */
    protected boolean allowOpacityControl() {
        return true;
    }

    private final Runnable shiftFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // Requeues itself until 400 ms have passed since the latest shiftFocusTime, then
            // focuses the canvas if an editor still exists.
            if (System.currentTimeMillis() - shiftFocusTime < 400) {
                MiscAWT.invokeLater(this);
            } else {
                DocumentEditor de = getDocumentEditor();

                if (de != null)
                    de.getVisualCanvasPanel().requestFocus();
            }
        }
    };

    /* Greater than zero while controls are being updated programmatically;
     * listeners ignore their events during that time. */

    public int adjustingControls = 0;

    public void updateComponents() {
        adjustingControls++;

        try {
            Paint p = getPaint();
            // A required fill always counts as active, so the checkbox is selected even while it
            // is hidden.
            boolean active = isFillRequired() || isFillActive();

            fillCheckbox.setSelected(active);
            fillLabel.setVisible(isFillRequired());

            fillCheckbox.setVisible(!isFillRequired());

            comboBox1.setVisible(fillLabel.isVisible());
            comboBox2.setVisible(fillCheckbox.isVisible());

            // AngularGradientPaint is not in this list, so an angular fill takes the preview
            // branch below, and updateComboBox selects the pattern entry for it.
            boolean isGradient = p instanceof GradientPaintExt
                || p instanceof RadialGradientPaintExt
                || p instanceof CircularGradientPaintExt;

            boolean isColorOrGradient = p instanceof Color || isGradient;
            if (isColorOrGradient) {
                colorWellLabel.setVisible(true);
                colorWellPanel.setVisible(true);
                editButton.setVisible(true);

                previewLabel.setVisible(false);
                previewPanel.setVisible(false);
                changeFileButton.setVisible(false);

                // For a solid color, the second well is hidden but still gets the color, so both
                // wells hold the same value. For a gradient, the wells show its first and last
                // stops.
                if (p instanceof Color) {
                    colorWellLabel.setText(new LocalizedString.Basic(
                        "FILL_COLOR"));

                    colorWell2.setVisible(false);
                    colorWell1.setColor((Color) p, false);
                    colorWell2.setColor((Color) p, false);
                }

                else if (isGradient) {
                    colorWellLabel.setText(new LocalizedString.Basic(
                        "FILL_COLORS"));

                    colorWell2.setVisible(true);

                    Color[] colors;

                    if (p instanceof GradientPaintExt) {
                        GradientPaintExt g = (GradientPaintExt) p;
                        colors = g.getColors();
                    } else if (p instanceof RadialGradientPaintExt) {
                        RadialGradientPaintExt g = (RadialGradientPaintExt) p;
                        colors = g.getColors();
                    } else {
                        CircularGradientPaintExt g = (CircularGradientPaintExt) p;
                        colors = g.getColors();
                    }

                    colorWell1.setColor(colors[0], false);
                    colorWell2.setColor(colors[colors.length - 1], false);
                }
            } else {
                previewPanel.setFill(p);
                colorWell2.setVisible(false);

                colorWellLabel.setVisible(false);
                colorWellPanel.setVisible(false);
                editButton.setVisible(false);

                previewLabel.setVisible(true);
                previewPanel.setVisible(true);
                changeFileButton.setVisible(true);
            }

            // Read after the wells are set, so these record the colors just shown.
            lastUsedColor1 = colorWell1.getColor();
            lastUsedColor2 = colorWell2.getColor();

            updateComboBox(p, comboBox1);
            updateComboBox(p, comboBox2);

            // Runs inside the raised counter, so the detailed panel's own setSelected calls also
            // do not reach the document.
            if (detailedPanel != null)
                detailedPanel.updatePanel();
        }

        finally {
            adjustingControls--;
        }
    }

    /**
     * Circular and radial gradients both select the radial entry. Any paint that is not a Color or
     * one of the three gradient types selects the pattern entry.
     */
    protected void updateComboBox(Paint p, LocalizedComboBox comboBox) {
        boolean isGradient = p instanceof GradientPaintExt
            || p instanceof RadialGradientPaintExt
            || p instanceof CircularGradientPaintExt;
        boolean isColorOrGradient = p instanceof Color || isGradient;

        if (isColorOrGradient) {
            if (p instanceof Color)
                comboBox.setSelectedItem(colorLabel);

            else if (isGradient) {
                if (p instanceof GradientPaintExt)
                    comboBox.setSelectedItem(linearLabel);
                else if (p instanceof RadialGradientPaintExt)
                    comboBox.setSelectedItem(radialLabel);
                else
                    comboBox.setSelectedItem(radialLabel);

            }
        }

        else
            comboBox.setSelectedItem(patternLabel);
    }

    /**
     * Every file-choice control in this class goes through here rather than calling
     * chooseTexturePaintFile directly.
     */
    private void chooseFile() {
        MiscAWT.runOffEventDispatchThread(false, new Runnable() {
            @Override
            public void run() {
                chooseTexturePaintFile();
            }
        });
    }

    // Object menu code starts here

    protected LocalizedMenuItem colorItem;

    protected LocalizedMenuItem offItem;

    protected LocalizedMenuItem onItem;

    protected LocalizedMenuItem fileItem;

    protected LocalizedMenu fillMenu;

    public void updateObjectMenu(JMenu objectMenu) {
        // A separator is added only when the menu already has items, so the Fill submenu never
        // starts with a divider.
        if (!shouldShow())
            return;

        if (objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();

        // The submenu and its four items are created once and reused. Later calls only attach the
        // submenu again and refresh its contents.
        if (fillMenu == null) {
            colorItem = new LocalizedMenuItem("FILL_SELECT_COLOR");
            offItem = new LocalizedMenuItem("FILL_TURN_OFF");
            onItem = new LocalizedMenuItem("FILL_TURN_ON");
            fileItem = new LocalizedMenuItem("FILL_SELECT_FILE");

            fillMenu = new LocalizedMenu("FILL_SUBMENU_NAME");

            ActionListener actionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Object src = e.getSource();

                    if (src == colorItem)
                        chooseColor(Strings.Get("COLOR_DIALOG_TITLE"));

                    else if (src == fileItem)
                        chooseFile();

                    else if (src == offItem)
                        setFillActive(false);

                    else if (src == onItem)
                        setFillActive(true);
                }
            };

            colorItem.addActionListener(actionListener);
            fileItem.addActionListener(actionListener);
            offItem.addActionListener(actionListener);
            onItem.addActionListener(actionListener);
        }

        objectMenu.add(fillMenu);
        updateFillMenu();
    }

    public void updateEditorLocale(Locale l) {
        super.updateEditorLocale(l);

        // The four items are created together, so a null onItem means the menu has not been built
        // yet.
        if (onItem != null) {
            onItem.setLocale(l);
            offItem.setLocale(l);
            colorItem.setLocale(l);
            fileItem.setLocale(l);
        }
    }

    protected void updateFillMenu() {
        if (fillMenu == null)
            return;

        // Rebuilds the menu each time. A required fill offers only color and file. An active
        // optional fill offers off, a separator, color and file. An inactive fill offers only on.
        fillMenu.removeAll();

        if (!isFillRequired()) {
            if (isFillActive()) {
                fillMenu.add(offItem);
                fillMenu.addSeparator();
                fillMenu.add(colorItem);
                fillMenu.add(fileItem);
            }

            else
                fillMenu.add(onItem);
        }

        else {
            fillMenu.add(colorItem);
            fillMenu.add(fileItem);
        }
    }
}
