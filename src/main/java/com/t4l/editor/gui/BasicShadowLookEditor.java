/*
 * Edits a look's shadow or reflection effect through Swing controls that read and write named
 * entries in the inherited property table. Toolbars of drop, reflection and perspective toggles,
 * checkboxes and switch buttons choose and enable the effect. A detailed subpanel holds sliders
 * and an angle panel for its numeric settings. Each user action goes through actionListener or
 * changeListener, which put the changed keys into a Hashtable, pass it to setProperties and then
 * call updateComponents so every duplicate control matches the stored values again. The shared
 * adjusting counter makes both listeners ignore events raised while updateComponents is writing to
 * the controls.
 */
package com.t4l.editor.gui;

import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.LookEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.plaf.BevelButtonUI;
import com.t4l.plaf.ButtonCluster;
import com.t4l.plaf.SwitchButtonUI;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.ModalUIControls;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BasicShadowLookEditor extends LookEditor {
    /**
     * Upper limits for the stored values. A slider's fraction of its range is multiplied by the
     * matching limit when writing, and the stored value is divided by it when reading back. For
     * example, a 0 to 100 slider at 25 gives a shadow amount of 0.25 × 20 = 5.0, or a reflection
     * amount of 0.25 × 1.0 = 0.25.
     */
    static float  SHADOW_MAX = 20.0f;
    static float  REFLECTION_MAX = 1.0f;
    static float  SHADOW_OFFSET_MAX = 100.0f;

    // Offset between the angle panel's zero and the stored shadow angle
    private final float ANGLE_OFFSET = -(float)Math.PI / 2.0f;
    
    protected static final BufferedImage SHADOW_DROP_IMAGE =
        Tech4Learning.getImage("editor/gui/resources/shadow_drop.png");
    protected static final BufferedImage SHADOW_REFLECTION_IMAGE =
        Tech4Learning.getImage("editor/gui/resources/shadow_reflection.png");
    protected static final BufferedImage SHADOW_PERSPECTIVE_IMAGE =
        Tech4Learning.getImage("editor/gui/resources/shadow_perspective.png");

    /**
     * Height of the tallest of the three images. Each icon below is built with bounds of its own
     * image width and this common height.
     */
    private static final int maxIconHeight =
        Math.max(Math.max(SHADOW_DROP_IMAGE.getHeight(),
                          SHADOW_REFLECTION_IMAGE.getHeight()),
                 SHADOW_PERSPECTIVE_IMAGE.getHeight());
    
    /**
     * One icon instance is shared by the matching toggle in all three toolbars.
     */
    protected static final Icon SHADOW_DROP_ICON =
        new PaddedIcon(SHADOW_DROP_IMAGE,
                       new Rectangle(0, 0, SHADOW_DROP_IMAGE.getWidth(),
                                     maxIconHeight));
    protected static final Icon SHADOW_REFLECTION_ICON =
        new PaddedIcon(SHADOW_REFLECTION_IMAGE,
                       new Rectangle(0, 0,
                                     SHADOW_REFLECTION_IMAGE.getWidth(),
                                     maxIconHeight));
    protected static final Icon SHADOW_PERSPECTIVE_ICON =
        new PaddedIcon(SHADOW_PERSPECTIVE_IMAGE,
                       new Rectangle(0, 0,
                                     SHADOW_PERSPECTIVE_IMAGE.getWidth(),
                                     maxIconHeight));

    /**
     * modalControls supplies the single row that getComponents returns, and detailedModalControls
     * supplies the first two rows of the detailed panel. Both are filled in init(), which runs
     * after all field initializers.
     */
    ModalUIControls modalControls = new ModalUIControls();
    ModalUIControls detailedModalControls = new ModalUIControls();
    
    protected LocalizedLabel
        shadowToolbarLabel = new LocalizedLabel("BasicShadowLookEditor.ShadowToolbarLabel"),
        shadowSwitchLabel = new LocalizedLabel("BasicShadowLookEditor.ShadowCheckbox"),
        shadowSwitchLabel2 = new LocalizedLabel("BasicShadowLookEditor.ShadowCheckbox");
    /**
     * shadow1 and switchButton1 are the two alternative activation controls of the main row.
     * shadow2 and switchButton2 play the same role in the detailed panel. They are separate
     * components that updateComponents keeps showing the same state.
     */
    protected LocalizedCheckBox
        shadow1 = new LocalizedCheckBox("BasicShadowLookEditor.ShadowCheckbox", true),
        switchButton1 = new LocalizedCheckBox("BasicShadowLookEditor.ShadowCheckbox", true);
    LocalizedCheckBox shadow2 = new LocalizedCheckBox("BasicShadowLookEditor.ShadowCheckbox", true);
    protected LocalizedCheckBox switchButton2 =
        new LocalizedCheckBox("BasicShadowLookEditor.ShadowCheckbox", true);
    /**
     * Three toolbars hold identical drop, reflection and perspective toggles. Set 1 sits in the
     * main row, and sets 2 and 3 sit in the detailed panel's rows. A click on any copy is handled
     * the same way.
     */
    JToolBar shadowToolbar1 = new JToolBar();
    LocalizedToggleButton shadowDrop1 = new LocalizedToggleButton(SHADOW_DROP_ICON),
        shadowReflection1 = new LocalizedToggleButton(SHADOW_REFLECTION_ICON),
        shadowPerspective1 = new LocalizedToggleButton(SHADOW_PERSPECTIVE_ICON);
    JToolBar shadowToolbar2 = new JToolBar();
    LocalizedToggleButton shadowDrop2 = new LocalizedToggleButton(SHADOW_DROP_ICON),
        shadowReflection2 = new LocalizedToggleButton(SHADOW_REFLECTION_ICON),
        shadowPerspective2 = new LocalizedToggleButton(SHADOW_PERSPECTIVE_ICON);
    JToolBar shadowToolbar3 = new JToolBar();
    LocalizedToggleButton shadowDrop3 = new LocalizedToggleButton(SHADOW_DROP_ICON),
        shadowReflection3 = new LocalizedToggleButton(SHADOW_REFLECTION_ICON),
        shadowPerspective3 = new LocalizedToggleButton(SHADOW_PERSPECTIVE_ICON);
    protected LocalizedButton editButton = new LocalizedButton("BasicShadowLookEditor.Edit");
    /**
     * amount and opacity serve both shadow and reflection effects, and the key they write depends
     * on whether shadowReflection1 is selected. distance only applies to drop shadows.
     */
    LocalizedSlider
        opacity = new LocalizedSlider(),
        amount = new LocalizedSlider(),
        distance = new LocalizedSlider("BasicShadowLookEditor.AnglePanelTip");
    /**
     * The angle panel's value differs from the stored shadow-angle by ANGLE_OFFSET, which is added
     * on write and subtracted on read.
     */
    AnglePanel angle = new AnglePanel(false);
    LocalizedLabel opacityLabel = new LocalizedLabel("BasicShadowLookEditor.OpacityLabel");
    LocalizedLabel angleLabel = new LocalizedLabel("BasicShadowLookEditor.AngleLabel");
    LocalizedLabel distanceLabel = new LocalizedLabel("BasicShadowLookEditor.DistanceLabel");
    LocalizedLabel amountLabel = new LocalizedLabel("BasicShadowLookEditor.AmountLabel");

    /**
     * A counter rather than a flag, because the outer updateComponents calls
     * detailedPanel.updateComponents. The inner finally block decrements only its own increment,
     * so the listeners stay suppressed until the outer call also finishes.
     */
    private int adjusting = 0;
    
    ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Without this guard, values set programmatically during a resync would be written
            // back as if the user had changed them.
            if (adjusting > 0) return;
            Component src = ((Component)e.getSource());
            Hashtable<String,Object> table = new Hashtable<String,Object>();

            // The edit button only opens the detailed subpanel. It returns before setProperties,
            // so no property changes.
            if (src == editButton) {
                showSubpanel(detailedPanel,
                             Strings.Get("BasicShadowLookEditor.SubpanelTitle"));
                return;
            } else if (src == switchButton1) {
                table.put("effect-active", new Boolean(switchButton1.isSelected()));

            } else if (src == shadow1) {
                table.put("effect-active", new Boolean(shadow1.isSelected()));

            } else if (src == shadow2) {
                table.put("effect-active", new Boolean(shadow2.isSelected()));

            } else if (src == switchButton2) {
                table.put("effect-active", new Boolean(switchButton2.isSelected()));

            } else if (src == shadowDrop1 || src == shadowDrop2 ||
                       src == shadowDrop3) {
                table.put("effect-active", Boolean.TRUE);
                table.put("shadow-type", "drop");
                table.put("effect", "shadow");

            } else if (src == shadowReflection1 || src == shadowReflection2 ||
                       src == shadowReflection3) {
                table.put("effect-active", Boolean.TRUE);
                table.put("effect", "reflection");

            } else if (src == shadowPerspective1 || src == shadowPerspective2 ||
                       src == shadowPerspective3) {
                table.put("effect-active", Boolean.TRUE);
                table.put("effect", "shadow");
                table.put("shadow-type", "perspective");
            }
            // Action events pass a null event key and false for the last argument.
            // updateComponents then re-syncs the sibling controls; for example, clicking
            // shadowDrop2 also selects shadowDrop1 and shadowDrop3 and deselects every other
            // toggle.
            setProperties(table, null, false);
            updateComponents();
        }
    };

    ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (adjusting > 0) return;
                
            Component src = (Component)e.getSource();
            Hashtable<String,Object> table = new Hashtable<String,Object>();

            // The slider position becomes a 0 to 1 fraction of its range before scaling. With min
            // 0, max 100 and value 50, the fraction is 0.5, giving shadow-amount 10.0 or
            // reflection-amount 0.5.
            if (src == amount) {
                float fraction = (float)(amount.getValue() -
                                         amount.getMinimum()) /
                    (amount.getMaximum() - amount.getMinimum());
                // shadowReflection1 is selected exactly when the effect is an active reflection
                // after updateComponents, so it tells which effect the amount belongs to.
                if (shadowReflection1.isSelected()) {
                    table.put("reflection-amount", new Float(fraction * REFLECTION_MAX));
                } else {
                    table.put("shadow-amount", new Float(fraction * SHADOW_MAX));
                }

            } else if (src == distance) {
                // Same mapping as amount. A 0 to 100 slider at 40 gives 0.4 × 100 = 40.0 for
                // shadow-offset.
                float fraction = (float)(distance.getValue() -
                                         distance.getMinimum()) /
                    (distance.getMaximum() - distance.getMinimum());
                table.put("shadow-offset", new Float(fraction * SHADOW_OFFSET_MAX));

            } else if (src == angle) {
                // Java's % keeps the sign of the dividend, so the stored angle can be negative. A
                // panel angle of π stores π/2, while a panel angle of 0 stores -π/2 rather than
                // 3π/2.
                float angle_radians =
                    (float)((angle.getAngle() + ANGLE_OFFSET) % (Math.PI * 2));
                table.put("shadow-angle", new Float(angle_radians));

            } else if (src == opacity) {
                float fraction = (float)(opacity.getValue() -
                                         opacity.getMinimum()) /
                    (opacity.getMaximum() - opacity.getMinimum());
                if (shadowReflection1.isSelected()) {
                    table.put("reflection-opacity", new Float(fraction));
                } else {
                    table.put("shadow-opacity", new Float(fraction));
                }
            }
            // Change events pass the inherited eventKey. The last argument is true only when the
            // source component carries a non-null "componentBuffering" client property.
            setProperties(table, eventKey,
                          ((JComponent)src).getClientProperty("componentBuffering") != null);
            updateComponents();
        }
    };
    
    /**
     * Subpanel shown by the edit button. It is laid out once at construction and rewritten from
     * the property table by its own updateComponents.
     */
    class DetailedPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		public DetailedPanel() {
            super(new GridBagLayout());
            setOpaque(false);
            GridBagConstraints c = new GridBagConstraints();

            // The real rows go into an inner panel that fills the outer one, with a 5-pixel inset
            // on every side.
            JPanel contents = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(5, 5, 5, 5);
            add(contents, c);
            InspectorGridBagLayout layout = new InspectorGridBagLayout(contents);
            
            angle.putClientProperty("use.aqua.lookAndFeel", Boolean.TRUE);

            // These two rows come from detailedModalControls indices 0 and 1. They are requested
            // here during field initialization, before init() adds controls to
            // detailedModalControls.
            layout.addRow(detailedModalControls.getIdentifier(0),
                          detailedModalControls.getLHS(0), false, detailedModalControls.getRHS(0));
            layout.addRow(detailedModalControls.getIdentifier(1),
                          detailedModalControls.getLHS(1), false, detailedModalControls.getRHS(1));
            
            layout.addRow(angleLabel, angle, false);
            layout.addRow(distanceLabel, distance, true);
            layout.addRow(amountLabel, amount, true);
            layout.addRow(opacityLabel, opacity, true);
            // Only the preferred width is overridden; each slider keeps its default preferred
            // height.
            distance.setPreferredSize(new Dimension(20, distance.getPreferredSize().height));
            amount.setPreferredSize(new Dimension(20, amount.getPreferredSize().height));
            opacity.setPreferredSize(new Dimension(20, opacity.getPreferredSize().height));

            // The sliders and the angle panel all feed the shared changeListener, which tells them
            // apart by event source.
            distance.addChangeListener(changeListener);
            amount.addChangeListener(changeListener);
            angle.addChangeListener(changeListener);
            opacity.addChangeListener(changeListener);
            installEventKeyListeners(distance);
            installEventKeyListeners(amount);
            installEventKeyListeners(angle);
            installEventKeyListeners(opacity);
            installActionBufferingListeners(distance);
            installActionBufferingListeners(amount);
            installActionBufferingListeners(angle);
            installActionBufferingListeners(opacity);

            angle.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.AnglePanelTip"));
        }

        /**
         * Sets visibility, tooltips, set-1 toggle states and the slider positions from the
         * property table. Values stay 0 for any setting the current effect does not use, so the
         * sliders show their minimum in that case.
         */
        public void updateComponents() {
            adjusting++;
            try {
                String effect = (String)getProperty("effect");
                Boolean active = (Boolean)getProperty("effect-active");
                float opac = 0;
                float ang = 0;
                float amt = 0;
                float dist = 0;

                // effect-active is unboxed here, so it must be set whenever effect is non-empty. A
                // null or empty effect short-circuits before the unboxing.
                if (effect == null || effect.equals("") || active == false) {                
                    shadow1.setSelected(false);
                    switchButton1.setSelected(false);
                    switchButton2.setSelected(false);
                    opacity.setVisible(false);
                    opacityLabel.setVisible(false);
                    angle.setVisible(false);
                    angleLabel.setVisible(false);
                    distance.setVisible(false);
                    distanceLabel.setVisible(false);
                    amount.setVisible(false);
                    amountLabel.setVisible(false);

                    shadowReflection1.setSelected(false);
                    shadowDrop1.setSelected(false);
                    shadowPerspective1.setSelected(false);
                } else {
                    // From here on, the relevant numeric properties for the chosen effect must be
                    // present, since each is cast to Number and unboxed.
                    shadow1.setSelected(true);
                    switchButton1.setSelected(true);
                    switchButton2.setSelected(true);
                    if (effect.equals("reflection")) {
                        amount.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.AmountReflectionSliderTip"));
                        opacity.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.OpacityReflectionSliderTip"));
                        shadowReflection1.setSelected(true);
                        shadowDrop1.setSelected(false);
                        shadowPerspective1.setSelected(false);
                        // Opacity is stored directly as a 0 to 1 fraction, while the amount is
                        // normalized by REFLECTION_MAX.
                        opac = ((Number)getProperty("reflection-opacity")).floatValue();
                        amt = ((Number)getProperty("reflection-amount")).floatValue() / REFLECTION_MAX;
                        
                        angle.setVisible(false);
                        angleLabel.setVisible(false);
                        distance.setVisible(false);
                        distanceLabel.setVisible(false);
                        amount.setVisible(true);
                        amountLabel.setVisible(true);
                        opacity.setVisible(true);
                        opacityLabel.setVisible(true);
                    } else {
                        if (effect.equals("shadow")) {
                            amount.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.AmountShadowSliderTip"));
                            opacity.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.OpacityShadowSliderTip"));
                            // A shadow effect requires shadow-type to be set, because it is
                            // compared with equals on the stored value.
                            String type = (String)getProperty("shadow-type");
                            if (type.equals("drop")) {
                                shadowReflection1.setSelected(false);
                                shadowDrop1.setSelected(true);
                                shadowPerspective1.setSelected(false);
                                opac = ((Number)getProperty("shadow-opacity")).floatValue();
                                amt = ((Number)getProperty("shadow-amount")).floatValue() / SHADOW_MAX;
                                ang = ((Number)getProperty("shadow-angle")).floatValue();
                                // Drop shadows use all four controls. A stored offset of 40 gives
                                // dist 0.4, and an amount of 5 gives amt 0.25.
                                dist = ((Number)getProperty("shadow-offset")).floatValue() / SHADOW_OFFSET_MAX;

                                opacity.setVisible(true);
                                opacityLabel.setVisible(true);
                                angle.setVisible(true);
                                angleLabel.setVisible(true);
                                distance.setVisible(true);
                                distanceLabel.setVisible(true);
                                amount.setVisible(true);
                                amountLabel.setVisible(true);
                            } else if (type.equals("perspective")) {
                                shadowReflection1.setSelected(false);
                                shadowDrop1.setSelected(false);
                                shadowPerspective1.setSelected(true);
                                opac = ((Number)getProperty("shadow-opacity")).floatValue();
                                amt = ((Number)getProperty("shadow-amount")).floatValue() / SHADOW_MAX;

                                angle.setVisible(false);
                                angleLabel.setVisible(false);
                                distance.setVisible(false);
                                distanceLabel.setVisible(false);
                                amount.setVisible(true);
                                amountLabel.setVisible(true);
                                opacity.setVisible(false);
                                opacityLabel.setVisible(false);
                            } else {
                                // For an unknown type or effect, visibility is left as it was, and
                                // the values stay 0. The sliders therefore move to their minimum
                                // and the angle panel to π/2.
                                System.err.println("Unrecognized shadow type = \"" + type + "\"");
                            }
                        } else {
                            System.err.println("Unrecognized effect type = \"" + effect + "\"");
                        }
                    }
                }
                // The (int) cast truncates, so a round trip can lose precision. With a 0 to 100
                // range, an opacity of 0.255 shows 25, and reading that back gives 0.25.
                opacity.setValue((int)(opac * (opacity.getMaximum() - opacity.getMinimum())) + opacity.getMinimum());
                amount.setValue((int)(amt * (amount.getMaximum() - amount.getMinimum())) + amount.getMinimum());
                
                // This is the inverse of the change listener's offset. Adding 2π keeps the result
                // non-negative for stored angles down to -2.5π. A stored -π/2 shows 0, π/2 shows
                // π, and the default 0 shows π/2.
                ang = (float)((ang - ANGLE_OFFSET + Math.PI * 2) % (Math.PI * 2));
                angle.setAngle(ang);
                distance.setValue((int)(dist * (distance.getMaximum() -
                                                distance.getMinimum())) + distance.getMinimum());
            } finally {
                adjusting--;
            }
        }
    }
    
    /**
     * Field initializers run in textual order, so this must stay below every control and listener
     * that the DetailedPanel constructor uses; otherwise they would still be null.
     */
    DetailedPanel detailedPanel = new DetailedPanel();
    
    /**
     * Both constructors run the superclass setup first, then wire the controls in init().
     */
    public BasicShadowLookEditor(final ApplicationFrame appFrame) {
        super(appFrame);
        init();
    }

    public BasicShadowLookEditor(final ApplicationFrame appFrame,
                                   final Inspector inspector,
                                   final ScrollablePreview.WorkspaceMode[] workspaceModes) {
        super(appFrame, inspector, workspaceModes);
        init();
    }
    
    /**
     * Populates the toolbars, registers the listeners, and assigns controls to the two
     * ModalUIControls sets.
     */
    private void init() {
        shadowToolbar1.add(shadowDrop1);
        shadowToolbar1.add(shadowReflection1);
        shadowToolbar1.add(shadowPerspective1);
        shadowToolbar1.setFloatable(false);

        shadowToolbar2.add(shadowDrop2);
        shadowToolbar2.add(shadowReflection2);
        shadowToolbar2.add(shadowPerspective2);
        shadowToolbar2.setFloatable(false);

        shadowToolbar3.add(shadowDrop3);
        shadowToolbar3.add(shadowReflection3);
        shadowToolbar3.add(shadowPerspective3);
        shadowToolbar3.setFloatable(false);

        // Each toolbar gets its own BevelButtonUI instance.
        ButtonCluster.install(shadowToolbar1, new BevelButtonUI(), true);
        ButtonCluster.install(shadowToolbar2, new BevelButtonUI(), true);
        ButtonCluster.install(shadowToolbar3, new BevelButtonUI(), true);
        
        switchButton1.addActionListener(actionListener);
        switchButton2.addActionListener(actionListener);
        shadow1.addActionListener(actionListener);
        shadowDrop1.addActionListener(actionListener);
        shadowReflection1.addActionListener(actionListener);
        shadowPerspective1.addActionListener(actionListener);
        shadow2.addActionListener(actionListener);
        shadowDrop2.addActionListener(actionListener);
        shadowReflection2.addActionListener(actionListener);
        shadowPerspective2.addActionListener(actionListener);
        shadowDrop3.addActionListener(actionListener);
        shadowReflection3.addActionListener(actionListener);
        shadowPerspective3.addActionListener(actionListener);
        editButton.addActionListener(actionListener);
        
        // Event-key listeners go on shadow1, shadow2 and the nine toggles only. The switch buttons
        // and the edit button get none.
        installEventKeyListeners(shadow1);
        installEventKeyListeners(shadowDrop1);
        installEventKeyListeners(shadowReflection1);
        installEventKeyListeners(shadowPerspective1);
        installEventKeyListeners(shadow2);
        installEventKeyListeners(shadowDrop2);
        installEventKeyListeners(shadowReflection2);
        installEventKeyListeners(shadowPerspective2);
        installEventKeyListeners(shadowDrop3);
        installEventKeyListeners(shadowReflection3);
        installEventKeyListeners(shadowPerspective3);
        
        angle.setPreferredSize(new Dimension(80, 80));

        shadowDrop1.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.DropShadowTip"));
        shadowPerspective1.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.PerspectiveShadowTip"));
        shadowReflection1.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.ReflectionShadowTip"));
        shadowDrop2.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.DropShadowTip"));
        shadowPerspective2.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.PerspectiveShadowTip"));
        shadowReflection2.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.ReflectionShadowTip"));
        shadowDrop3.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.DropShadowTip"));
        shadowPerspective3.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.PerspectiveShadowTip"));
        shadowReflection3.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.ReflectionShadowTip"));
        
        switchButton1.setUI(new SwitchButtonUI());
        switchButton2.setUI(new SwitchButtonUI());
        
        // Index 0 of the main row gets two alternatives: the checkbox with toolbar 1, and a
        // labelled switch marked for touch-screen mode. Both carry the edit button.
        modalControls.addControls(shadow1, shadowToolbar1, false, editButton, 0);
        modalControls.addControls(shadowSwitchLabel, switchButton1,
                                  false, editButton, UIPreference.Mode.touchScreen, 0);

        // The detailed panel repeats the pair at index 0 without an edit button. Index 1 adds
        // toolbar 3, marked for touch-screen mode.
        detailedModalControls.addControls(shadow2, shadowToolbar2,
                                          false, null, 0);
        detailedModalControls.addControls(shadowSwitchLabel2,
                                          switchButton2, false, null,
                                          UIPreference.Mode.touchScreen, 0);
        detailedModalControls.addControls(shadowToolbarLabel,  shadowToolbar3,
                                          false, null, UIPreference.Mode.touchScreen, 1);
    }

    /**
     * Returns one row: the identifier, left-hand and right-hand components of modalControls index
     * 0.
     */
    @Override
	public JComponent[][] getComponents() {
        return new JComponent[][] {
            { modalControls.getIdentifier(0),
              modalControls.getLHS(0),
              modalControls.getRHS(0),
            }
        };
    }

    /**
     * Runs the detailed panel's resync first, then overrides the toggle and activation states for
     * every copy, so all three toolbars and all four activation controls agree.
     */
    @Override
	public void updateComponents() {
        adjusting++;
        try {
            detailedPanel.updateComponents();
            
            String shadowType = (String)getProperty("shadow-type");
            String effectType = (String)getProperty("effect");
            Boolean effectActive = (Boolean)getProperty("effect-active");
        
            // The && chain unboxes effectActive only after the string tests pass. A null
            // effect-active is therefore read only when the effect matches.
            boolean dropSelected = "shadow".equals(effectType) &&
                "drop".equals(shadowType) && effectActive;
            shadowDrop1.setSelected(dropSelected);
            shadowDrop2.setSelected(dropSelected);
            shadowDrop3.setSelected(dropSelected);

            boolean perspectiveSelected = "shadow".equals(effectType) &&
                "perspective".equals(shadowType) && effectActive;
            shadowPerspective1.setSelected(perspectiveSelected);
            shadowPerspective2.setSelected(perspectiveSelected);
            shadowPerspective3.setSelected(perspectiveSelected);

            boolean reflectionSelected =
                "reflection".equals(effectType) && effectActive;
            shadowReflection1.setSelected(reflectionSelected);
            shadowReflection2.setSelected(reflectionSelected);
            shadowReflection3.setSelected(reflectionSelected);
        
            // Both effect kinds count as on for the activation controls. An active reflection
            // checks shadow1, shadow2 and both switches, just as an active drop or perspective
            // shadow does.
            boolean shadowSelected = ("reflection".equals(effectType) ||
                                      "shadow".equals(effectType)) &&
                effectActive;
            shadow1.setSelected(shadowSelected);
            shadow2.setSelected(shadowSelected);
            switchButton1.setSelected(shadowSelected);
            switchButton2.setSelected(shadowSelected);
        } finally {
            adjusting--;
        }
    }
}
