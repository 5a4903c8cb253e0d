/*
 * Edits the color filter of selected images, buttons and clip-art groups in two ways: a compact
 * row of three preset toggles, and a detailed subpanel with sliders, an optional chroma key and
 * optional separate looks per mouse state. Preset clicks go through the inherited setMultiFilter.
 * Slider, checkbox, paste and drop changes go through setProperty or setProperties, using the same
 * property names that listProperties produces. The outer updateComponents runs after each
 * SetValueAction and forwards to DetailedPanel, pulling the current filter back into the widgets;
 * an adjusting counter keeps those programmatic updates from being sent back as edits.
 * PreviewPanelUI draws one thumbnail per mouse state and moves filters between states and members
 * through ClipboardSnippet by copy, paste and drag.
 */
package com.t4l.editor.gui;

import com.google.common.collect.ImmutableMap;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.Paintable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.LookEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.plaf.ButtonCluster;
import com.t4l.plaf.GradientButtonUI;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualPackageImageToolkit;
import com.t4l.visual.action.ChangeLookAction;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.controls.EyedropperListener;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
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
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

public abstract class BasicColorFilterEditor extends LookEditor {
    /**
     * Document value key that records whether rollover and pressed looks are edited separately;
     * setStatesActive writes it and areStatesActive reads it, inferring a value when none was ever
     * stored.
     */
    public static final String STATES_ACTIVE_KEY = "filter.states.active";
    public static final Icon NORMAL_ICON =
            new ImageIcon(com.t4l.editor.gui.BasicColorFilterEditor.class.getResource("resources/filter_none.png"));
    public static final Icon GRAYSCALE_ICON =
            new ImageIcon(com.t4l.editor.gui.BasicColorFilterEditor.class.getResource("resources/filter_bw.png"));
    public static final Icon SEPIA_ICON =
            new ImageIcon(com.t4l.editor.gui.BasicColorFilterEditor.class.getResource("resources/filter_sepia.png"));
    /**
     * Fully transparent sentinel color (alpha 0) put into the shared paint when an eyedropper
     * session starts; colorWellObserver ignores this exact value, so only a color picked
     * afterwards becomes the chroma key color.
     */
    static final Color RESET_COLOR = new Color(3, 2, 1, 0);
    LocalizedLabel colorLabel = new LocalizedLabel("WebBlender.colorLabel");
    LocalizedLabel appearanceLabel = new LocalizedLabel("imageModeEditorAppearanceLabel");
    JLabel spacer = new JLabel();
    JToolBar toolbar = new JToolBar();
    LocalizedToggleButton normalButton = new LocalizedToggleButton(NORMAL_ICON);
    LocalizedToggleButton sepiaButton = new LocalizedToggleButton(SEPIA_ICON);
    LocalizedToggleButton grayscaleButton = new LocalizedToggleButton(GRAYSCALE_ICON);
    LocalizedButton colorEditButton = new LocalizedButton("WebBlender.colorEdit");
    LocalizedButton appearanceEditButton = new LocalizedButton("imageModeEditorEdit");
    /**
     * Created during this object's field initialization, so the DetailedPanel constructor calls
     * includeChromaKey and includeMouseStates before any subclass field initializer or constructor
     * body has run; overrides must return a value that does not depend on subclass instance state.
     */
    com.t4l.editor.gui.BasicColorFilterEditor.DetailedPanel detailedPanel = new com.t4l.editor.gui.BasicColorFilterEditor.DetailedPanel();
    /**
     * A single listener serves all five buttons of the compact row: either edit button opens the
     * detailed subpanel, and each preset toggle applies its fixed filter constant to the
     * selection.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == colorEditButton || src == appearanceEditButton) {
                showSubpanel(detailedPanel, "ColorFilterEditor.subpanelTitle");
            } else if (src == normalButton) {
                setMultiFilter(LookEditor.NORMAL_FILTER, null);
            } else if (src == sepiaButton) {
                setMultiFilter(LookEditor.SEPIA_FILTER, null);
            } else if (src == grayscaleButton) {
                setMultiFilter(LookEditor.GRAY_FILTER, null);
            }
        }
    };

    /**
     * Builds the compact row, styles the three presets as one button cluster, and subscribes to
     * the document manager so the widgets follow document changes.
     */
    public BasicColorFilterEditor(ApplicationFrame appFrame) {
        super(appFrame);
        toolbar.add(normalButton);
        toolbar.add(sepiaButton);
        toolbar.add(grayscaleButton);
        normalButton.setToolTipText(new LocalizedString.Basic("WebBlender.noFilterTip"));
        sepiaButton.setToolTipText(new LocalizedString.Basic("WebBlender.sepiaFilterTip"));
        grayscaleButton.setToolTipText(new LocalizedString.Basic("WebBlender.grayscaleFilterTip"));
        ButtonCluster.install(toolbar, new GradientButtonUI(), true);

        normalButton.addActionListener(actionListener);
        sepiaButton.addActionListener(actionListener);
        grayscaleButton.addActionListener(actionListener);

        appearanceEditButton.addActionListener(actionListener);
        colorEditButton.addActionListener(actionListener);
        // Only SetValueAction events trigger a refresh; other action types leave the widgets
        // unchanged until something else calls updateComponents.
        appFrame.getDocumentManager().addActionListener(new ActionManagerListener() {
            public void actionPerformed(ActionManagerEvent e) {
                if (e.getSourceAction() instanceof SetValueAction) {
                    updateComponents();
                }
            }
        });
        spacer.setOpaque(false);
    }

    /**
     * Whether the detailed panel shows the state checkbox and the row of normal, rollover and
     * pressed previews; it is read once, while the panel is constructed.
     */
    public abstract boolean includeMouseStates();

    /**
     * Whether the detailed panel adds the chroma checkbox, eyedropper and tolerance slider rows;
     * it is read once, during construction, and the chroma listeners are attached either way.
     */
    public abstract boolean includeChromaKey();

    /**
     * Accepts a plain image, a button or group of buttons, or a group marked as clip art; any
     * other node is rejected.
     */
    public boolean acceptsObject(DocumentNode obj) {
        boolean isImage = obj instanceof VisualImage;
        boolean isGroup = VisualGroup.isButtonOrGroupOfButtons(obj);
        boolean isClipArt = (obj instanceof VisualGroup) && (((VisualGroup) obj).isClipArt());
        return isImage || isGroup || isClipArt;
    }

    public boolean acceptsSelection() {
        return acceptsAllInSelection(true);
    }

    /**
     * Returns two layout rows, each a label, a control and a button. updateComponents shows only
     * one of them: the preset row when no selected node is grouped or former clip art, and the
     * appearance row otherwise.
     */
    public JComponent[][] getComponents() {
        return new JComponent[][]{
                new JComponent[]{colorLabel, toolbar, colorEditButton},
                new JComponent[]{appearanceLabel, spacer, appearanceEditButton}
        };
    }

    /**
     * Starts from the leading selection and, when getGroup finds an enclosing group, returns that
     * group instead, so a member inside a group is previewed and copied as the whole group.
     */
    protected VisualMember getLeadMember() {
        DocumentNode node = getSelectionModel().getLeadingSelection();
        VisualMember member = null;
        if (node instanceof VisualMember) {
            member = (VisualMember) node;
        }
        VisualGroup group = getGroup(member);
        if (group != null) {
            member = group;
        }
        return member;
    }

    /**
     * Flattens a filter into the property table passed to setProperties and ChangeLookAction:
     * eight Float adjustments plus "image-file". "image-file" holds the filter's file, or
     * ChangeLookAction.VALUE_NO_FILE when the filter has none. Chroma settings are not part of the
     * table.
     */
    protected Hashtable<String, Object> listProperties(MultiFilter filter) {
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("opacity", new Float(filter.getOpacity()));
        table.put("brightness", new Float(filter.getBrightness()));
        table.put("contrast", new Float(filter.getContrast()));
        table.put("hue", new Float(filter.getHue()));
        table.put("lightness", new Float(filter.getLightness()));
        table.put("saturate", new Float(filter.getSaturate()));
        table.put("sepia", new Float(filter.getSepia()));
        table.put("sharpen", new Float(filter.getSharpen()));
        File file = filter.getFile();
        if (file != null) {
            table.put("image-file", filter.getFile());
        } else {
            table.put("image-file", ChangeLookAction.VALUE_NO_FILE);
        }
        return table;
    }

    /**
     * Turns the inherited member list into the members whose filters actually change: images and
     * groups are kept, and any other member is replaced by its enclosing group or dropped if it
     * has none. Example: members [G, C], where C is a non-image child of group G, give G once and
     * then map C to G, which is already present, so the result is [G].
     */
    protected VisualMember[] getMembers(boolean forEditing) {
        VisualMember[] members = super.getMembers(forEditing);
        // if an image or button is in a group being edited, don't include it in the list of items to modify
        Vector<VisualMember> v = new Vector<>();
        for (int i = 0; i < members.length; i++) {
            if (members[i] instanceof VisualImage) {
                v.add(members[i]);
            } else if (members[i] instanceof VisualGroup) {
                if (!v.contains(members[i])) {
                    v.add(members[i]);
                }
            } else {
                VisualGroup group = getGroup(members[i]);
                if (group != null && !v.contains(group)) {
                    v.add(group);
                }
            }
        }
        return v.toArray(new VisualMember[v.size()]);
    }

    /**
     * Refreshes the compact row and the detailed panel from the default-state filter. groupCount
     * goes up once for each selected node with an enclosing group and again for each image that
     * wasClipart, so one node can add two; only whether the count is zero matters.
     */
    public void updateComponents() {
        MultiFilter mf = getMultiFilter(VisualMember.MouseState.DEFAULT);
            DocumentNode[] nodes = getSelection();
            int groupCount = 0;
            for (int i = 0; i < nodes.length; i++) {
                VisualGroup group = getGroup(nodes[i]);
                if (group != null) {
                    groupCount++;
                }
                if (nodes[i] instanceof VisualImage && ((VisualImage) nodes[i]).wasClipart()) {
                    groupCount++;
                }
            }
            colorLabel.setVisible(groupCount == 0);
            toolbar.setVisible(groupCount == 0);
            colorEditButton.setVisible(groupCount == 0);
            appearanceLabel.setVisible(groupCount > 0);
            appearanceEditButton.setVisible(groupCount > 0);

            // While the preset row is showing, a toggle is selected only when the current filter
            // equals that preset; a custom or null filter leaves all three unselected.
            if (groupCount == 0) {
                if (mf != null && mf.equals(LookEditor.NORMAL_FILTER)) {
                    normalButton.setSelected(true);
                    grayscaleButton.setSelected(false);
                    sepiaButton.setSelected(false);
                } else if (mf != null && mf.equals(LookEditor.GRAY_FILTER)) {
                    normalButton.setSelected(false);
                    grayscaleButton.setSelected(true);
                    sepiaButton.setSelected(false);
                } else if (mf != null && mf.equals(LookEditor.SEPIA_FILTER)) {
                    normalButton.setSelected(false);
                    grayscaleButton.setSelected(false);
                    sepiaButton.setSelected(true);
                } else {
                    normalButton.setSelected(false);
                    grayscaleButton.setSelected(false);
                    sepiaButton.setSelected(false);
                }
            }

            // Runs even when the preset row is hidden, so the sliders stay in step with the
            // selection whichever row opened the subpanel.
            detailedPanel.updateComponents();
        }

    /**
     * Subpanel of sliders for the eight filter adjustments, optionally preceded by the chroma key
     * controls and by the mouse-state checkbox and previews. currentState picks which state's look
     * the sliders read and write while states are active.
     */
    class DetailedPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        LocalizedCheckBox buttonStates = new LocalizedCheckBox("ImageModeEditor.ButtonStatesCheckbox");
        LocalizedLabel rolloverLabel = new LocalizedLabel("ImageModeEditor.RolloverLabel");
        LocalizedLabel pressedLabel = new LocalizedLabel("ImageModeEditor.ClickedLabel");
        LocalizedLabel normalLabel = new LocalizedLabel("ImageModeEditor.NormalLabel");

        LocalizedToggleButton normalButton = new LocalizedToggleButton(null, (Icon) null);
        LocalizedToggleButton rolloverButton = new LocalizedToggleButton(null, (Icon) null);
        LocalizedToggleButton pressedButton = new LocalizedToggleButton(null, (Icon) null);

        LocalizedSlider chromaAmountSlider = new LocalizedSlider("FILTER_CHROMA_TOLERANCE_TIP");
        ToolbarButton eyedropperButton = new ToolbarButton(Tech4Learning.getIcon("resources/eyedropper.gif"),
                null, 5, false, true);
        LocalizedCheckBox chromaCheckBox = new LocalizedCheckBox("FILTER_CHROMA_LABEL");
        LocalizedLabel chromaColorLabel = new LocalizedLabel("FILTER_CHROMA_COLOR_LABEL");
        LocalizedLabel chromaAmontLabel = new LocalizedLabel("FILTER_CHROMA_TOLERANCE_LABEL");
        JSeparator chromaSep = getJSeparator(JSeparator.HORIZONTAL);

        LocalizedLabel opacityLabel = new LocalizedLabel("ColorFilterEditor.OpacityLabel");
        LocalizedLabel brightnessLabel = new LocalizedLabel("ColorFilterEditor.BrightnessLabel");
        LocalizedLabel contrastLabel = new LocalizedLabel("ColorFilterEditor.ContrastLabel");
        LocalizedLabel hueLabel = new LocalizedLabel("ColorFilterEditor.HueLabel");
        LocalizedLabel lightnessLabel = new LocalizedLabel("ColorFilterEditor.LightnessLabel");
        LocalizedLabel saturateLabel = new LocalizedLabel("ColorFilterEditor.SaturateLabel");
        LocalizedLabel sepiaLabel = new LocalizedLabel("ColorFilterEditor.SepiaLabel");
        LocalizedLabel sharpenLabel = new LocalizedLabel("ColorFilterEditor.SharpenLabel");

        LocalizedSlider opacitySlider = new LocalizedSlider("ColorFilterEditor.OpacityTip");
        LocalizedSlider brightnessSlider = new LocalizedSlider("ColorFilterEditor.BrightnessTip");
        LocalizedSlider contrastSlider = new LocalizedSlider("ColorFilterEditor.ContrastTip");
        LocalizedSlider hueSlider = new LocalizedSlider("ColorFilterEditor.HueTip");
        LocalizedSlider lightnessSlider = new LocalizedSlider("ColorFilterEditor.LightnessTip");
        LocalizedSlider saturateSlider = new LocalizedSlider("ColorFilterEditor.SaturateTip");
        LocalizedSlider sepiaSlider = new LocalizedSlider("ColorFilterEditor.SepiaTip");
        LocalizedSlider sharpenSlider = new LocalizedSlider("ColorFilterEditor.SharpenTip");
        /**
         * Reentrancy counter that is above zero while this panel pushes values into its own
         * widgets or handles a slider change. During that time updateComponents stops after
         * repainting, and the change and chroma listeners ignore events.
         */
        int adjusting = 0;
        VisualMember.MouseState currentState = VisualMember.MouseState.DEFAULT;
        /**
         * Each preview button switches which state the sliders edit; the checkbox turns separate
         * state looks on or off for every edited member.
         */
        ActionListener stateActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == normalButton) {
                    setState(VisualMember.MouseState.DEFAULT);
                } else if (e.getSource() == rolloverButton) {
                    setState(VisualMember.MouseState.ROLLOVER);
                } else if (e.getSource() == pressedButton) {
                    setState(VisualMember.MouseState.PRESSED);
                } else if (e.getSource() == buttonStates) {
                    setStatesActive(buttonStates.isSelected());
                }
            }
        };

        /**
         * Builds one CombinedAction so the flag and the looks change in a single perform: first a
         * SetValueAction storing b under STATES_ACTIVE_KEY on all members, then per-member look
         * changes. Enabling restores rollover and pressed filters saved by an earlier disable.
         * Disabling saves those filters as transient values and copies the default look's
         * properties onto both states. A LockedException is printed and the method returns.
         */
        public void setStatesActive(boolean b) {
            DocumentEditor docEditor = getDocumentEditor();
            try {
                VisualMember[] members = getMembers(true);
                Vector<Action> actions = new Vector<>();
                actions.add(new SetValueAction(docEditor.getActionManager().newActionContext(),
                        members, STATES_ACTIVE_KEY, new Boolean(b), null));
                // cache or uncache the multiFilters
                if (b) {
                    // when enabling states, restore multiFilters that were cached
                    for (int i = 0; i < members.length; i++) {
                        MultiFilter cachedRolloverFilter = (MultiFilter) members[i].getTransientValue("last.rollover.look");
                        // A member with no saved filter for this state, such as one never switched
                        // off, gets no action for it.
                        if (cachedRolloverFilter != null) {
                            Hashtable<String, Object> table = listProperties(cachedRolloverFilter);
                            actions.add(new ChangeLookAction(docEditor.getActionManager().newActionContext(),
                                    members[i], table, VisualMember.MouseState.ROLLOVER, null));
                        }
                        MultiFilter cachedPressedFilter = (MultiFilter) members[i].getTransientValue("last.pressed.look");
                        if (cachedPressedFilter != null) {
                            Hashtable<String, Object> table = listProperties(cachedPressedFilter);
                            actions.add(new ChangeLookAction(docEditor.getActionManager().newActionContext(),
                                    members[i], table, VisualMember.MouseState.PRESSED, null));
                        }
                    }
                } else {
                    // when disabling states, cache the multiFilters for rollover and pressed and then reset them to the normal look
                    EnumSet<VisualMember.MouseState> modes = EnumSet.of(VisualMember.MouseState.PRESSED, VisualMember.MouseState.ROLLOVER);
                    for (int i = 0; i < members.length; i++) {
                        // The saved copies are taken now, before the combined action is performed,
                        // so they hold the rollover and pressed looks as they were before
                        // disabling.
                        MultiFilter cachedRolloverFilter = members[i].getLook(VisualMember.MouseState.ROLLOVER).getImageFilter().createMultiFilter();
                        members[i].setTransientValue("last.rollover.look", cachedRolloverFilter);

                        MultiFilter cachedPressedFilter = members[i].getLook(VisualMember.MouseState.PRESSED).getImageFilter().createMultiFilter();
                        members[i].setTransientValue("last.pressed.look", cachedPressedFilter);

                        Hashtable<String, Object> table = listProperties(members[i].getLook(VisualMember.MouseState.DEFAULT).getImageFilter().createMultiFilter());
                        // One ChangeLookAction per member writes the default look's table to
                        // PRESSED and ROLLOVER together through the modes set.
                        actions.add(new ChangeLookAction(docEditor.getActionManager().newActionContext(), new VisualMember[]{members[i]}, table, modes, null));
                    }

                }
                CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(), actions);
                docEditor.getActionManager().perform(action);
            } catch (LockedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses the flag stored on the lead member if there is one. Otherwise states count as
         * active only when the rollover or pressed look differs from the default, so a member with
         * three equivalent looks reads as inactive. With no lead member, states are inactive.
         */
        public boolean areStatesActive() {
            VisualMember lead = getLeadMember();
            if (lead == null) {
                return false;
            }
            Boolean active = (Boolean) lead.getValue(STATES_ACTIVE_KEY);
            if (active == null) {
                Look normalLook = lead.getLook(VisualMember.MouseState.DEFAULT);
                Look rolloverLook = lead.getLook(VisualMember.MouseState.ROLLOVER);
                Look pressedLook = lead.getLook(VisualMember.MouseState.PRESSED);
                active = new Boolean(!(normalLook.isEquivalentTo(rolloverLook) && normalLook.isEquivalentTo(pressedLook)));
            }
            return active;
        }

        public VisualMember.MouseState getState() {
            return currentState;
        }

        /**
         * Changing the edited state only reloads the sliders and previews; the document is not
         * changed.
         */
        public void setState(VisualMember.MouseState state) {
            currentState = state;
            updateComponents();
        }

        /**
         * Lays out the optional state row and the slider panel, wires every control, and gives the
         * three state buttons their PreviewPanelUI renderers. changeListener and
         * chromaActionListener are declared further down, but as field initializers they are
         * already set when this body runs.
         */
        public DetailedPanel() {
            setOpaque(false);
            buttonStates.setToolTipText(new LocalizedString.Basic("ImageModeEditor.ButtonStatesCheckboxTip"));
            // slider panel
            JPanel sliderPanel = new JPanel();
            JPanel buttonRow = new JPanel(new GridBagLayout());
            InspectorGridBagLayout layout = new InspectorGridBagLayout(sliderPanel);
            layout.setRowGap(2);
            layout.setBorderInsets(4, 8, 4, 8);
            // chroma key panel
            if (includeChromaKey()) {
                Inspector.standardize(chromaCheckBox);
                Inspector.standardize(eyedropperButton);

                chromaCheckBox.setToolTipText("FILTER_CHROMA_LABEL_TIP");
                eyedropperButton.setToolTipText("FILTER_CHROMA_COLOR_TIP");
                JPanel smallPanel = new JPanel(new GridBagLayout());
                smallPanel.add(chromaCheckBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                smallPanel.add(eyedropperButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0
                        )
                );
                layout.addRow(smallPanel, 2, false);
                layout.addRow(chromaAmontLabel, chromaAmountSlider, true);
                layout.addRow(chromaSep, 0, true);
            }
            // add standard filter controls
            layout.addRow(opacityLabel, opacitySlider, true);
            layout.addRow(brightnessLabel, brightnessSlider, true);
            layout.addRow(contrastLabel, contrastSlider, true);
            layout.addRow(hueLabel, hueSlider, true);
            layout.addRow(lightnessLabel, lightnessSlider, true);
            layout.addRow(saturateLabel, saturateSlider, true);
            layout.addRow(sepiaLabel, sepiaSlider, true);
            layout.addRow(sharpenLabel, sharpenSlider, true);
            // add action listeners
            opacitySlider.addChangeListener(changeListener);
            brightnessSlider.addChangeListener(changeListener);
            contrastSlider.addChangeListener(changeListener);
            hueSlider.addChangeListener(changeListener);
            lightnessSlider.addChangeListener(changeListener);
            saturateSlider.addChangeListener(changeListener);
            sepiaSlider.addChangeListener(changeListener);
            sharpenSlider.addChangeListener(changeListener);
            chromaAmountSlider.addChangeListener(changeListener);
            eyedropperButton.addActionListener(chromaActionListener);
            chromaCheckBox.addActionListener(chromaActionListener);

            installListeners(opacitySlider, EnumSet.of(ComponentListenerType.ACTION_BUFFERING, ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB)
            );
            installListeners(brightnessSlider, EnumSet.of(ComponentListenerType.ACTION_BUFFERING, ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB)
            );
            installListeners(contrastSlider, EnumSet.of(ComponentListenerType.ACTION_BUFFERING, ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB)
            );
            installListeners(hueSlider, EnumSet.of(ComponentListenerType.ACTION_BUFFERING, ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB)
            );
            installListeners(lightnessSlider, EnumSet.of(ComponentListenerType.ACTION_BUFFERING, ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB)
            );
            installListeners(saturateSlider, EnumSet.of(ComponentListenerType.ACTION_BUFFERING, ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB)
            );

            installListeners(sepiaSlider, EnumSet.of(ComponentListenerType.ACTION_BUFFERING, ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB)
            );
            installListeners(sharpenSlider, EnumSet.of(ComponentListenerType.ACTION_BUFFERING, ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB)
            );

            installListeners(chromaAmountSlider, EnumSet.of(ComponentListenerType.ACTION_BUFFERING, ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB)
            );
            installListeners(chromaCheckBox, EnumSet.of(ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB));
            installListeners(eyedropperButton, EnumSet.of(ComponentListenerType.EVENT_KEY, ComponentListenerType.BACKGROUND_JOB));


            pressedButton.addActionListener(stateActionListener);
            rolloverButton.addActionListener(stateActionListener);
            normalButton.addActionListener(stateActionListener);
            buttonStates.addActionListener(stateActionListener);
            // configure panel
            setBorder(new EmptyBorder(7, 7, 7, 7));
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(3, 3, 3, 3);
            c.anchor = GridBagConstraints.WEST;
            // The checkbox and the preview row take the first two grid rows only when mouse states
            // are included; otherwise the slider panel sits at row 0.
            if (includeMouseStates()) {
                add(buttonStates, c);
                c.gridy++;
                c.fill = GridBagConstraints.HORIZONTAL;
                add(buttonRow, c);
                c.gridy++;
            }

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(3, 3, 3, 3);
            add(sliderPanel, c);
            // configure button panel
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            buttonRow.add(normalLabel, c);
            c.gridx++;
            buttonRow.add(rolloverLabel, c);
            c.gridx++;
            buttonRow.add(pressedLabel, c);
            c.gridx = 0;
            c.gridy++;
            buttonRow.add(normalButton, c);
            c.gridx++;
            buttonRow.add(rolloverButton, c);
            c.gridx++;
            buttonRow.add(pressedButton, c);

            normalButton.putClientProperty("standardize", Boolean.FALSE);
            rolloverButton.putClientProperty("standardize", Boolean.FALSE);
            pressedButton.putClientProperty("standardize", Boolean.FALSE);
            // Each preview button gets its own PreviewPanelUI bound to one mouse state; that UI
            // does the painting and the drag, drop and popup menu handling.
            normalButton.setUI(new PreviewPanelUI(normalButton, VisualMember.MouseState.DEFAULT));
            rolloverButton.setUI(new PreviewPanelUI(rolloverButton, VisualMember.MouseState.ROLLOVER));
            pressedButton.setUI(new PreviewPanelUI(pressedButton, VisualMember.MouseState.PRESSED));
        }

        /**
         * Repaints the previews on every call, nested ones included, then, unless already
         * adjusting, loads the current state's filter into the widgets. Signed properties stored
         * in -1..1 are mapped into 0..1 by 0.5*x+0.5 before setValue; opacity and sepia are used
         * as they are. Example: brightness -0.4 gives 0.3, which is 30 on a 0 to 100 slider.
         */
        protected void updateComponents() {
            normalButton.repaint();
            rolloverButton.repaint();
            pressedButton.repaint();
            if (adjusting > 0) {
                return;
            }
            adjusting++;
            try {
                MultiFilter mf = getMultiFilter(currentState);
                if (mf != null) {
                    setValue(opacitySlider, mf.opacity);
                    setValue(brightnessSlider, 0.5f * mf.brightness + 0.5f);
                    setValue(contrastSlider, 0.5f * mf.contrast + 0.5f);
                    setValue(hueSlider, 0.5f * mf.hue + 0.5f);
                    setValue(lightnessSlider, 0.5f * mf.lightness + 0.5f);
                    setValue(saturateSlider, 0.5f * mf.saturate + 0.5f);
                    setValue(sepiaSlider, mf.sepia);
                    setValue(sharpenSlider, 0.5f * mf.sharpen + 0.5f);
                    setValue(chromaAmountSlider, 0.5f * mf.chromaRange + 0.5f);
                    chromaCheckBox.setSelected(mf.isChromaKeying());
                    // The tolerance slider is usable only while chroma keying is on in the loaded
                    // filter.
                    chromaAmountSlider.setEnabled(mf.isChromaKeying());
                } else {
                    // With no filter to show, the sliders keep their previous positions and only
                    // the tolerance slider is disabled.
                    chromaAmountSlider.setEnabled(false);
                }

                VisualCanvasPanel vcp = getVisualCanvasPanel();
                // The eyedropper button mirrors the canvas mode, so leaving eyedropper mode some
                // other way also unselects the button at the next refresh.
                boolean eyedropperMode = vcp != null && (vcp.getMode() == VisualCanvasPanel.EYEDROPPER_MODE);
                eyedropperButton.setSelected(eyedropperMode);

                // When states are inactive, the normal preview shows as selected whatever
                // currentState is, and the rollover and pressed previews and labels are disabled.
                // PreviewPanelUI.getModes reads exactly this enabled pattern.
                boolean useStates = areStatesActive();
                normalButton.setSelected(!useStates || (currentState == VisualMember.MouseState.DEFAULT));
                rolloverButton.setSelected(useStates && (currentState == VisualMember.MouseState.ROLLOVER));
                pressedButton.setSelected(useStates && (currentState == VisualMember.MouseState.PRESSED));
                buttonStates.setSelected(useStates);
                rolloverButton.setEnabled(useStates);
                pressedButton.setEnabled(useStates);
                rolloverLabel.setEnabled(useStates);
                pressedLabel.setEnabled(useStates);
            } finally {
                adjusting--;
            }
        }

        /**
         * Maps a fraction in 0..1 onto the slider range, truncating toward zero: v = 0.337 on a 0
         * to 100 slider gives 33.
         */
        private void setValue(JSlider s, float v) {
            int range = s.getMaximum() - s.getMinimum();
            s.setValue((int) (v * range) + s.getMinimum());
        }

        /**
         * Registered only while an eyedropper session started by chromaActionHook is running. When
         * the canvas "mode" property changes to anything but eyedropper, it removes itself and
         * colorWellObserver, ending the session. Every property change it receives also refreshes
         * the panel.
         */
        PropertyChangeListener eyeDropperModeChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("mode") && evt.getNewValue() != VisualCanvasPanel.EYEDROPPER_MODE) {
                    getVisualCanvasPanel().removePropertyChangeListener(this);
                    PaintObservable.get(appFrame).deleteObserver(colorWellObserver);
                }
                updateComponents();
            }
        };
        /**
         * Notified through PaintObservable. While the canvas is still in eyedropper mode, it
         * applies the picked color as the chroma color and switches chroma on.
         */
        Observer colorWellObserver = new Observer() {
            public void update(Observable observable, Object arg) {
                final VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
                ScrollablePreview.WorkspaceMode mode = vcp.getMode();
                System.out.println("observed: " + mode);
                if (mode == VisualCanvasPanel.EYEDROPPER_MODE) {
                    Paint p = PaintObservable.get(appFrame).getPaint();
                    // the color well is always expected to return a Color object
                    if (!(p instanceof Color)) {
                        // Any Paint other than a Color stops here with an
                        // IllegalArgumentException, and no property is set.
                        throw new IllegalArgumentException("Cannot set the Chroma Key color to a Paint.");
                    }
                    // Skips the sentinel that chromaActionHook stores when the session starts.
                    if (RESET_COLOR.equals(p)) {
                        return;
                    }
                    setProperties(ImmutableMap.of("chroma-color", p,
                            "chroma-active", Boolean.TRUE), null, false, chromaActionHook);
                }
            }
        };
        /**
         * Starts an eyedropper session unless one is already running, which is judged by whether
         * eyeDropperModeChangeListener is registered on the canvas. The paint is reset to
         * RESET_COLOR before colorWellObserver is added, and the observer also ignores that value.
         */
        Runnable chromaActionHook = new Runnable() {
            public void run() {
                final VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
                if (!vcp.containsPropertyChangeListener(eyeDropperModeChangeListener)) {
                    vcp.addPropertyChangeListener(eyeDropperModeChangeListener);
                    EyedropperListener.enterWithMouseTrigger(vcp);
                    PaintObservable.get(appFrame).setPaint(RESET_COLOR);
                    PaintObservable.get(appFrame).addObserver(colorWellObserver);
                }
            }
        };
        /**
         * The eyedropper button toggles the session: it exits when already in eyedropper mode and
         * starts a session otherwise. The checkbox writes chroma-active directly. Both are ignored
         * while the panel is adjusting.
         */
        ActionListener chromaActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (adjusting > 0) {
                    return;
                }
                Object src = e.getSource();

                if (src == eyedropperButton) {
                    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
                    ScrollablePreview.WorkspaceMode mode = vcp.getMode();
                    if (mode == VisualCanvasPanel.EYEDROPPER_MODE) {
                        EyedropperListener.exit(vcp);
                    } else {
                        chromaActionHook.run();
                    }
                    updateComponents();
                } else if (src == chromaCheckBox) {
                    setProperty("chroma-active", chromaCheckBox.isSelected(), eventKey);
                }
            }
        };

        /**
         * Converts the slider position to a fraction v in 0..1 and writes the matching property,
         * mapping signed properties back with 2*v-1, the inverse of the mapping in
         * updateComponents. With states active only the edited state changes; otherwise all states
         * change together. Example: brightness at 75 on 0..100 gives v = 0.75 and stores 0.5. Any
         * updateComponents reached during the write only repaints.
         */
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (adjusting > 0) {
                    return;
                }
                adjusting++;
                try {
                    Object src = e.getSource();
                    JSlider s = (JSlider) src;
                    float v = ((float) (s.getValue() - s.getMinimum())) / (s.getMaximum() - s.getMinimum());

                    EnumSet<VisualMember.MouseState> modes;
                    if (areStatesActive()) {
                        // getState is the preview chosen last through setState, DEFAULT until one
                        // is chosen.
                        modes = EnumSet.of(getState());
                    } else {
                        modes = EnumSet.allOf(VisualMember.MouseState.class);
                    }

                    if (src == opacitySlider) {
                        setProperty("opacity", new Float(v), eventKey, modes);
                    } else if (src == brightnessSlider) {
                        setProperty("brightness", new Float(2 * v - 1), eventKey, modes);
                    } else if (src == contrastSlider) {
                        setProperty("contrast", new Float(2 * v - 1), eventKey, modes);
                    } else if (src == hueSlider) {
                        setProperty("hue", new Float(2 * v - 1), eventKey, modes);
                    } else if (src == lightnessSlider) {
                        setProperty("lightness", new Float(2 * v - 1), eventKey, modes);
                    } else if (src == saturateSlider) {
                        setProperty("saturate", new Float(2 * v - 1), eventKey, modes);
                    } else if (src == sepiaSlider) {
                        setProperty("sepia", new Float(v), eventKey, modes);
                    } else if (src == sharpenSlider) {
                        setProperty("sharpen", new Float(2 * v - 1), eventKey, modes);
                    } else if (src == chromaAmountSlider) {
                        // chroma-range uses the same signed mapping as the other -1..1 properties,
                        // matching the 0.5*x+0.5 used when loading it.
                        setProperty("chroma-range", new Float(2 * v - 1), eventKey, modes);

                    }
                } finally {
                    adjusting--;
                }
            }
        };
    }

    /**
     * Look and behavior for one mouse-state preview button. It paints the lead member as it
     * appears in mode, starts drags of that state's filter, accepts dropped or pasted filters,
     * files and images, and offers copy, paste, reset and assign-file in a popup menu.
     */
    class PreviewPanelUI extends BasicButtonUI {
        VisualMember.MouseState mode;
        AbstractButton button;
        DragSource dragSource = new DragSource();
        DropTarget dropTarget;
        Transferable transferable;
        DragGestureRecognizer dragRecognizer;
        FilenameFilter graphicFilter = Tech4Learning.getGraphicFileFilter();
        VisualPackageImageToolkit vpit = new VisualPackageImageToolkit();
        /**
         * Empty because drags are started by hand in mouseMotionListener; the recognizer created
         * in installUI is needed there to build a DragGestureEvent.
         */
        DragGestureListener dragListener = new DragGestureListener() {
            public void dragGestureRecognized(DragGestureEvent e) {
            }
        };
        DragSourceListener dragSourceListener = new DragSourceListener() {
            // Turns canvas drops back on, after mouseDragged turned them off, whatever the drop
            // outcome.
            public void dragDropEnd(DragSourceDropEvent dsde) {
                ((DroppableVisualCanvasPanel) appFrame.getVisualCanvasPanel()).setDropEnabled(true);
            }

            public void dragEnter(DragSourceDragEvent dsde) {
            }

            public void dragExit(DragSourceEvent dse) {
            }

            public void dragOver(DragSourceDragEvent dsde) {
            }

            public void dropActionChanged(DragSourceDragEvent dsde) {
            }
        };
        DropTargetListener dropTargetListener = new DropTargetListener() {
            DataFlavor[] df;

            public void dragEnter(DropTargetDragEvent e) {
            }

            // Refuses the drag when the preview is disabled or the flavors are not ones
            // VisualMember accepts. Otherwise it keeps a requested move and turns any other action
            // into copy. df is kept so drop can reuse it.
            public void dragOver(DropTargetDragEvent dtde) {
                if (!button.isEnabled()) {
                    dtde.rejectDrag();
                    return;
                }
                df = dtde.getCurrentDataFlavors();
                boolean dataFlavorAccepted = VisualMember.accepts(df);
                if (!dataFlavorAccepted) {
                    dtde.rejectDrag();
                    return;
                }
                try {
                    df = dtde.getCurrentDataFlavors();
                    dataFlavorAccepted = VisualMember.accepts(df);
                    if (!dataFlavorAccepted) {
                        dtde.rejectDrag();
                        return;
                    }
                    int preferredAction = dtde.getDropAction();
                    if (preferredAction == DnDConstants.ACTION_MOVE) {
                        dtde.acceptDrag(DnDConstants.ACTION_MOVE);
                    } else {
                        // by default copy it.
                        dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    }
                } catch (RuntimeException e2) {
                    // clear the drag state before rethrowing the exception
                    df = null;
                    transferable = null;
                    throw e2;
                }
            }

            public void dropActionChanged(DropTargetDragEvent e) {
            }

            public void dragExit(DropTargetEvent e) {
            }

            // The result is always reported through dropComplete in finally, and success stays
            // false on any early return or exception. The flavor check reuses df from the last
            // dragOver. The transferable is decoded preferring a Java object, then an image, then
            // files, before applyPasteOrDrop interprets it.
            public void drop(DropTargetDropEvent dtde) {
                boolean success = false;
                try {
                    if (!button.isEnabled()) {
                        dtde.rejectDrop();
                        return;
                    }
                    transferable = dtde.getTransferable();
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    boolean dataFlavorAccepted = VisualMember.accepts(df);
                    if (!dataFlavorAccepted) {
                        dtde.rejectDrop();
                        return;
                    }

                    String[] preferredTypes = new String[]{"java object", "image", "files"};
                    Object obj = ClipboardManager.decodeTransferable(transferable, preferredTypes);
                    success = applyPasteOrDrop(obj);

                } finally {
                    dtde.getDropTargetContext().dropComplete(success);
                }
            }
        };

        /**
         * Each drag event on an enabled preview snapshots this state's filter of the lead member
         * into a ClipboardSnippet, renders the button as the drag image and starts a drag. The
         * offset of -x, -y places the image's corner at the button's corner, so the image lines up
         * under the cursor. Exceptions are logged through ErrorManager instead of thrown.
         */
        MouseMotionListener mouseMotionListener = new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
                if (!button.isEnabled()) {
                    return;
                }
                try {
                    Vector<MouseEvent> list = new Vector<>();
                    list.add(e);
                    DragGestureEvent event = new DragGestureEvent(dragRecognizer, DnDConstants.ACTION_COPY, e.getPoint(),
                            list);
                    Object data = new ClipboardSnippet(mode, getLeadMember());
                    transferable = ClipboardManager.encodeTransferable(data);
                    // shut off drops onto the drawing so it doesn't interfere with the button drag
                    ((DroppableVisualCanvasPanel) appFrame.getVisualCanvasPanel()).setDropEnabled(false);
                    BufferedImage img = new BufferedImage(button.getWidth(), button.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = img.createGraphics();
                    button.paint(g);
                    g.dispose();
                    event.startDrag(null, img, new Point(-e.getX(), -e.getY()), transferable, dragSourceListener);
                } catch (Exception ex) {
                    ErrorManager.println(ex);
                }
            }

            public void mouseMoved(MouseEvent e) {
            }
        };
        AbstractAction copyAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                copy();
            }
        };
        AbstractAction pasteAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                paste();
            }
        };
        AbstractAction resetAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                reset();
            }
        };
        AbstractAction assignFileAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                assignFile();
            }
        };
        /**
         * The popup trigger is checked on both press and release because platforms differ in which
         * of the two events carries it.
         */
        MouseListener popupTriggerListener = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showContextualMenu((AbstractButton) e.getSource(), e.getX(), e.getY());
                }
            }

            public void mouseReleased(MouseEvent e) {
                mousePressed(e);
            }
        };

        /**
         * Only stores the state and the button; listeners and drag and drop support are attached
         * in installUI.
         */
        public PreviewPanelUI(AbstractButton button, VisualMember.MouseState mode) {
            this.mode = mode;
            this.button = button;
        }

        protected void showContextualMenu(AbstractButton button, int x, int y) {
            JPopupMenu menu = new JPopupMenu();
            LocalizedMenuItem copyItem = new LocalizedMenuItem(copyAction, "Copy");
            LocalizedMenuItem pasteItem = new LocalizedMenuItem(pasteAction, "Paste");
            LocalizedMenuItem resetItem = new LocalizedMenuItem(resetAction, "Reset");
            LocalizedMenuItem assignFileItem = new LocalizedMenuItem(assignFileAction, "AssignFile");

            menu.add(copyItem);
            menu.add(pasteItem);
            menu.add(resetItem);
            menu.add(assignFileItem);

            menu.show(button, x, y);
        }

        /**
         * Fixes the preview at 68 by 68 pixels and attaches the popup, drag and drop handling. The
         * recognizer advertises move only, but drags started in mouseMotionListener use copy.
         */
        public void installUI(JComponent c) {
            super.installUI(c);
            c.setPreferredSize(new Dimension(68, 68));
            c.addMouseListener(popupTriggerListener);
            c.addMouseMotionListener(mouseMotionListener);
            dragRecognizer = dragSource.createDefaultDragGestureRecognizer(c, DnDConstants.ACTION_MOVE, dragListener);
            dropTarget = new DropTarget(c, dropTargetListener);

        }

        /**
         * Puts this state's filter of the lead member on the clipboard as a ClipboardSnippet.
         */
        public void copy() {
            Object obj = new ClipboardSnippet(mode, getLeadMember());
            ClipboardManager.postClipboardContents(obj);
        }

        /**
         * Paste tries a Java object, then files, then an image, a different order from drop, which
         * tries an image before files. The result of applyPasteOrDrop is discarded.
         */
        public void paste() {
            String[] list = new String[]{"java object", "files", "image"};
            Object obj = ClipboardManager.getClipboardContents(list);
            applyPasteOrDrop(obj);
        }

        /**
         * Handles pasted or dropped data in order: a ClipboardSnippet copies its filter, a List is
         * narrowed to its first acceptable image file, a File sets image-file, and a BufferedImage
         * is first saved to a temporary PNG. Returns true when the data was handled; anything else
         * is logged to standard error and returns false.
         */
        protected boolean applyPasteOrDrop(Object incomingObject) {
            if (incomingObject instanceof ClipboardSnippet) {
                ClipboardSnippet s = (ClipboardSnippet) incomingObject;
                // A snippet is applied unless this is the default-state preview and it is
                // selected; true is returned either way, so a drop still reports success.
                if (mode != VisualMember.MouseState.DEFAULT || !button.isSelected()) {
                    Hashtable<String, Object> table = listProperties(s.getFilter());
                    setProperties(table, null, getModes(), false);
                }
                return true;
            }
            if (incomingObject instanceof List) {
                List<?> l = (List) incomingObject;
                // use the first image file in the list
                for (int i = 0; i < l.size(); i++) {
                    Object t = l.get(i);
                    if (t instanceof File) {
                        File f = (File) t;
                        if (ImageUtilities.accepts(f) || graphicFilter.accept(f.getParentFile(), f.getName())) {
                            incomingObject = t;
                            i = l.size();
                        }
                    }
                }
            }
            if (incomingObject instanceof File) {
                File f = (File) incomingObject;
                if (ImageUtilities.accepts(f) || graphicFilter.accept(f.getParentFile(), f.getName())) {
                    setProperty("image-file", f, null, getModes());
                    return true;
                }
                // An unsupported file becomes null, so the log line reports obj == null.
                incomingObject = null;
            }
            if (incomingObject instanceof BufferedImage) {
                BufferedImage bimg = (BufferedImage) incomingObject;
                try {
                    // The pixels are written to a fresh temporary PNG file, and that file is
                    // stored as image-file; a write failure is printed and reported as false.
                    File file = FileManager.createTempFile(-1, null, "image", "png", true);
                    ImageIO.write(bimg, "png", file);
                    setProperty("image-file", file, null, getModes());
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (incomingObject == null) {
                System.err.println("obj == null");
            } else {
                System.err.println("obj.getClass() = " + incomingObject.getClass());
            }
            return false;
        }

        /**
         * Applies the properties of a newly constructed MultiFilter, including its image-file
         * entry, to the states chosen by getModes.
         */
        public void reset() {
            MultiFilter defaultFilter = new MultiFilter();
            Hashtable<String, Object> table = listProperties(defaultFilter);
            setProperties(table, null, getModes(), false);
        }

        /**
         * Only the normal preview being enabled is the pattern updateComponents sets when states
         * are inactive; edits then apply to every mouse state. Otherwise only this preview's state
         * changes.
         */
        protected EnumSet<VisualMember.MouseState> getModes() {
            if (detailedPanel.normalButton.isEnabled() &&
                    !detailedPanel.rolloverButton.isEnabled() &&
                    !detailedPanel.pressedButton.isEnabled()) {
                return EnumSet.allOf(VisualMember.MouseState.class);
            }
            return EnumSet.of(mode);
        }

        /**
         * Opens a graphics file dialog over the detailed panel. Cancelling returns null and
         * changes nothing; a chosen file takes the same path as a dropped one.
         */
        public void assignFile() {
            File f = MiscFileDialog.openFileDialog(null, detailedPanel,
                    Tech4Learning.getGraphicImageFileFilter(),
                    Tech4Learning.getSupportedFilesText());
            if (f == null) {
                return;
            }
            applyPasteOrDrop(f);
        }

        /**
         * Paints a highlight or white background, a two-pixel bevel, and then the lead member
         * rendered in this preview's mouse state, fitted inside a 4-pixel margin and centered. At
         * the preferred 68 by 68 size, the member is fitted into a 60 by 60 box.
         */
        public void paint(Graphics graphics, JComponent c) {
            Graphics2D g = (Graphics2D) graphics;

            AbstractButton button = (AbstractButton) c;
            if (button.isSelected() && button.isEnabled()) {
                g.setColor(SystemColor.textHighlight);
            } else {
                g.setColor(Color.white);
            }
            int w = button.getWidth();
            int h = button.getHeight();
            g.fillRect(0, 0, w, h);
            // draw borders
            g.setColor(Color.white);
            g.drawLine(w - 1, 0, w - 1, h);
            g.drawLine(w - 2, 0, w - 2, h);
            g.drawLine(0, h - 2, w, h - 2);
            g.drawLine(0, h - 1, w, h - 1);
            if (button.isEnabled()) {
                g.setColor(Color.gray);
            } else {
                g.setColor(Color.lightGray);
            }
            g.drawLine(0, 0, w, 0);
            g.drawLine(0, 0, 0, h);
            if (button.isEnabled()) {
                g.setColor(Color.darkGray);
            } else {
                g.setColor(Color.gray);
            }
            g.drawLine(1, 1, w - 1, 1);
            g.drawLine(1, 1, 1, h - 1);
            VisualMember m = getLeadMember();
            if (m != null) {
                Rectangle r = m.getBounds().getBounds();
                Dimension newSize = Scaling.scaleDimensionsProportionally(new Dimension(r.width, r.height), new Dimension(w - 8, h - 8));
                BufferedImage image = ImageUtilities.checkoutImage(newSize.width, newSize.height,
                        BufferedImage.TYPE_INT_ARGB, true);
                Graphics2D g2 = image.createGraphics();
                g2.setRenderingHints(VisualComponent.qualityHints);
                // The KEY_MOUSE_MODE hint selects which state's look the member paints. Scaling
                // and then translating maps the member's bounds origin to the image's top-left
                // corner.
                g2.setRenderingHint(VisualComponent.KEY_MOUSE_MODE, mode);
                g2.scale(((double) newSize.width) / r.getWidth(), ((double) newSize.height) / r.getHeight());
                g2.translate(-r.x, -r.y);
                m.paint(g2, false);
                g2.dispose();
                // Disabled previews are drawn at half opacity, and the composite stays on g for
                // the rest of this paint.
                if (!button.isEnabled()) {
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                }
                g.drawImage(image, w / 2 - image.getWidth() / 2, h / 2 - image.getHeight() / 2, null);
                // The pooled image goes back to ImageUtilities after drawing and must not be used
                // after this call.
                ImageUtilities.checkinImage(image);
            }
        }
    }

    /**
     * Transfer object that carries one mouse state's filter between previews and members. Only
     * filter and mode are serialized, so a copy read back has no image in bi; bi is set only by
     * the constructor, and getWidth, getHeight and paint use it.
     */
    private static class ClipboardSnippet implements Paintable, Serializable {
        private static final long serialVersionUID = 1L;
        VisualMember.MouseState mode;
        MultiFilter filter;
        transient BufferedImage bi;

        public MultiFilter getFilter() {
            // Returns a clone, so the receiver can modify its filter without changing the
            // snippet's own copy.
            return (MultiFilter) filter.clone();
        }

        /**
         * The write order must match readObject: filter first, then mode.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject(filter);
            out.writeObject(mode);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            filter = (MultiFilter) in.readObject();
            mode = (VisualMember.MouseState) in.readObject();
        }

        /**
         * Captures the member's filter for mode and renders the member, at its own bounds size and
         * in that state, into a pooled image that serves as the snippet's Paintable form.
         */
        public ClipboardSnippet(VisualMember.MouseState mode, VisualMember m) {
            this.mode = mode;
            filter = m.getLook(mode).getImageFilter().createMultiFilter();

            Rectangle r = m.getBounds().getBounds();
            bi = ImageUtilities.checkoutImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g = bi.createGraphics();
            g.translate(-r.x, -r.y);
            g.setRenderingHints(VisualComponent.qualityHints);
            g.setRenderingHint(VisualComponent.KEY_MOUSE_MODE, mode);
            m.paint(g, false);
            g.dispose();
        }

        public int getHeight() {
            return bi.getHeight();
        }

        public int getWidth() {
            return bi.getWidth();
        }

        /**
         * Returns the pooled image when the snippet is garbage collected.
         */
        protected void finalize() {
            ImageUtilities.checkinImage(bi);
        }

        /**
         * The topleft flag is ignored; the image is always drawn at the origin.
         */
        public void paint(Graphics g, boolean topleft) {
            g.drawImage(bi, 0, 0, null);
        }

        public String toString() {
            return "ClipboardSnippet[ mode=" + mode + ", filter=" + filter + " ]";
        }
    }
}
