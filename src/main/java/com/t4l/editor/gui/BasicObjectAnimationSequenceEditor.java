/*
 * An abstract editor for an object animation sequence that offers two levels of controls. The
 * compact row has an enable checkbox, a path combobox and an edit button; the edit button opens a
 * DetailedPanel with path, duration, trigger, delay, timing, loop, size, stretch and fade
 * controls, followed by a preview player. User changes are written to the selection through the
 * editor's setValue and setValues calls, and updateComponents and updateContents read the sequence
 * back into the controls. While they do, counters stay raised so the control listeners ignore the
 * programmatic changes. The preview's ObjectAnimationController adds a listener to the editor's
 * timer, turns wall-clock time into animation time, and keeps its slider and the
 * VisualPathControls time in step.
 */
package com.t4l.editor.gui;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.editor.ObjectAnimationSequenceEditor;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.plaf.RoundRectButtonUI;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.PaddedIcon;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetObjectAnimationValuesAction;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides a UI for specifying the properties of an object animation
 * sequence.
 */
public abstract class BasicObjectAnimationSequenceEditor
	extends ObjectAnimationSequenceEditor
{
    
    /**
     * An Editor with a single read-only, wrapping text area whose text follows the
     * VisualPathControls mode. Acceptance, selection handling and the update model are delegated
     * to the enclosing editor, so it is offered exactly where the outer editor is.
     */
    private class InstructionalTextEditor extends Editor
    {
        JTextArea	instructionalTextBox = new JTextArea();
        
        public InstructionalTextEditor(ApplicationFrame<?> appFrame)
        {
            super(appFrame);

            // Not editable and not focusable, so the area behaves like a multi-line label that
            // wraps at word boundaries.
            instructionalTextBox.setEditable(false);
            instructionalTextBox.setWrapStyleWord(true);
            instructionalTextBox.setLineWrap(true);
            instructionalTextBox.setFocusable(false);
            
            // The mode listener is attached from inside this document-change callback because the
            // path controls can be null when this editor is built. Every document change attaches
            // another listener to whatever controls exist at that moment.
            appFrame.getDocumentManager().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e)
                {
                    VisualPathControls vpc = BasicObjectAnimationSequenceEditor.this.getVisualPathControls();
                    if (vpc!=null)
                    {
                        vpc.addChangeListener(new ChangeListener() {
                            public void stateChanged(ChangeEvent e)
                            {
                                // update instructional text
                                VisualPathControls vpc = BasicObjectAnimationSequenceEditor.this.getVisualPathControls();
                                // Custom-path mode shows the create-path instruction and
                                // choose-trigger mode shows the trigger instruction; any other
                                // mode empties the box.
                                if (vpc.getMode()==VisualPathControls.MODE_CREATE_CUSTOM_PATH)
                                    instructionalTextBox.setText(Strings.Get("objAnimDetail.createPathInstruction"));
                                else if (vpc.getMode()==VisualPathControls.MODE_CHOOSE_TRIGGER)
                                    instructionalTextBox.setText(Strings.Get("objAnimDetail.chooseTriggerInstruction"));
                                else
                                    instructionalTextBox.setText("");
                            }
                        });
                    }
                }
            });
        }

        @Override
        public int getEditingPanelAlignment()
        {
            return 3;
        }

        @Override
        public boolean acceptsObject(DocumentNode obj)
        {
            // Delegating keeps this helper editor in step with the outer editor for every node.
            return BasicObjectAnimationSequenceEditor.this.acceptsObject(obj);
        }

        @Override
        public JComponent[][] getComponents()
        {
            return new JComponent[][] {
                    { instructionalTextBox }
            };
        }
        
        @Override
        public boolean addToInspector(InspectorLayout layout)
        {
            // Returning true reports that the text area was placed as a row of the inspector
            // layout.
            layout.addRow(instructionalTextBox, 0, true);
            return true;
        }
        
        @Override
        public boolean acceptsSelection()
        {
            return BasicObjectAnimationSequenceEditor.this.acceptsSelection();
        }
        
        @Override
        public UpdateModel createUpdateModel()
        {
            // The cast requires the outer editor's createUpdateModel to return a
            // DefaultUpdateModel, otherwise it throws ClassCastException; the clone is bound to
            // this helper editor.
            DefaultUpdateModel d = (DefaultUpdateModel) BasicObjectAnimationSequenceEditor.this.createUpdateModel();
            return d.clone(this);
        }
        
        /**
         * Left empty because the text changes only through the path-controls mode listener, not
         * through selection updates.
         */
        @Override
        public void updateComponents()
        {
        }
    };
    
    /**
     * Assigned as the last step of the constructor. The edit button's listener and
     * updateComponents both dereference it.
     */
    protected DetailedPanel detailedPanel = null;
    private final LocalizedCheckBox animationEnabledCheckbox = new LocalizedCheckBox("objAnim.animationCheckbox");
    private final LocalizedComboBox pathOptions = new LocalizedComboBox();
    private static final String FADE_IN_PATH_KEY = "objAnim.fadeInPathItem";
    private static final String FADE_OUT_PATH_KEY = "objAnim.fadeOutPathItem";

    /**
     * Raised while updateComponents writes the checkbox and combobox. Their listeners return early
     * while it is above zero, so values loaded from the model are not sent back as user edits.
     */
    private int adjusting = 0;

    private final LocalizedButton editPropertiesButton = new LocalizedButton("objAnim.editButton");
    
    public BasicObjectAnimationSequenceEditor(ApplicationFrame in_appFrame)
    {
        super(in_appFrame);

        animationEnabledCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e)
            {
                if (adjusting>0)
                    return;

                // Reached only for user clicks, because programmatic setSelected happens with
                // adjusting raised.
                setAnimationActive(animationEnabledCheckbox.isSelected());
            }
        });
        editPropertiesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Shows the detailed panel as a titled subpanel, together with its padded
                // instructional text wrapper.
                showSubpanel(detailedPanel, "objAnim.subpanel.title", detailedPanel.getInstructionalTextBox(),
                        false);
            }
        });
        pathOptions.setToolTipText(new LocalizedString.Basic("objAnim.optionsComboboxTip"));
        pathOptions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                if (adjusting>0)
                    return;

                // Every item is a LocalizedString.Basic added by populateComboBox, so the cast
                // holds; a null selection means nothing is chosen and nothing is written.
                LocalizedString.Basic v = (LocalizedString.Basic) pathOptions.getSelectedItem();
                if (v==null)
                    return;

                // Choosing custom toggles path creation on the visual controls: any other mode
                // switches to create mode, and create mode switches back to default. The pathType
                // is then still written below.
                if (v.getKey().equals("objAnimProps.path.custom"))
                {
                    VisualPathControls vpc = getVisualPathControls();
                    if (vpc.getMode() != VisualPathControls.MODE_CREATE_CUSTOM_PATH )
                        vpc.setMode(VisualPathControls.MODE_CREATE_CUSTOM_PATH);
                    else
                        vpc.setMode(VisualPathControls.MODE_DEFAULT);
                }
                
                // All changes for the chosen item go into one table, so they are applied together
                // in a single setValues call.
                Hashtable<String, Object> values = new Hashtable<String, Object>();
                values.put("pathType", v.getKey());
                // The fade entries are not real path types. Each stores pathType none with fading
                // on: fade in is opacity 0.0 to 1.0 and fade out is 1.0 to 0.0. Any other entry
                // turns fading off with both opacities at 1.0, so choosing line after fade in
                // removes the fade.
                if (v.getKey().equals(FADE_IN_PATH_KEY))
                {
                    values.put("pathType", "objAnimProps.path.none");
                    values.put("fading", Boolean.TRUE);
                    values.put("initialOpacity", new Double(0.0));
                    values.put("finalOpacity", new Double(1.0));
                }
                else if (v.getKey().equals(FADE_OUT_PATH_KEY))
                {
                    values.put("pathType", "objAnimProps.path.none");
                    values.put("fading", Boolean.TRUE);
                    values.put("initialOpacity", new Double(1.0));
                    values.put("finalOpacity", new Double(0.0));
                }
                else
                {
                    values.put("fading", Boolean.FALSE);
                    values.put("initialOpacity", new Double(1.0));
                    values.put("finalOpacity", new Double(1.0));
                }
                setValues(values, true, null);
            }
        });
        
        // Built last because the DetailedPanel constructor calls back into this editor for its
        // selection model, its listener helpers and allowsActionTriggers.
        detailedPanel = new DetailedPanel(this);
    }

    @Override
    public JComponent[][] getComponents()
    {
        // One row for the inspector; the detailed controls appear only in the subpanel.
        return new JComponent[][] {
            { animationEnabledCheckbox, pathOptions,
                editPropertiesButton }
        };
    }
    
    public Editor	createInstructionalText()
    {
        // Each call creates a new helper editor with its own text area and listeners.
        return new InstructionalTextEditor(appFrame);
    }

    @Override
    public void updateEditorLocale(Locale l)
    {
        super.updateEditorLocale(l);

        // The detailed panel is not among getComponents, so its labels and tooltips have to be
        // relocalized explicitly.
        Localization.update(detailedPanel, l);
    }

    @Override
    public void updateComponents()
    {
        // The counter is lowered in the finally block, so an exception part way through does not
        // leave the listeners muted.
        adjusting++;
        try
        {
            // Runs first; on its first call it also installs the detailed panel's listeners.
            detailedPanel.updateContents();

            boolean	isActive = isAnimationActive();
            animationEnabledCheckbox.setSelected(isActive);
            // The edit button stays usable only while the animation is active, because the
            // detailed panel has nothing to edit otherwise.
            editPropertiesButton.setEnabled(isActive);

            ObjectAnimationSequence	seq = getObjectAnimationSequence();
            if (seq!=null)
            {
                pathOptions.setEnabled(isActive);
                
                String	type = seq.getPathType();
                // The list is rebuilt with the custom option before matching, so the loop below
                // can find any stored path type key.
                populateComboBox(true);
                // Selects the first item whose key equals the stored path type. A fade setting is
                // stored as path type none, so the check below replaces that selection with a fade
                // entry.
                for (int i=0; i<pathOptions.getItemCount(); i++)
                {
                    LocalizedString.Basic s = (LocalizedString.Basic) pathOptions.getItemAt(i);
                    if (s.getKey().equals(type))
                    {
                        pathOptions.setSelectedIndex(i);
                        break;
                    }
                }
                
                // This reverses the mapping used by the combobox listener. Path none with
                // opacities 0.0 to 1.0 shows as fade in, and 1.0 to 0.0 shows as fade out; other
                // opacity pairs leave none selected.
                if(type.equals("objAnimProps.path.none"))
                {
                    if (seq.getInitialOpacity()==0.0 &&
                         seq.getFinalOpacity()==1.0)
                        pathOptions.setSelectedItem(new LocalizedString.Basic(FADE_IN_PATH_KEY));
                    else if (seq.getInitialOpacity()==1.0 &&
                             seq.getFinalOpacity()==0.0)
                        pathOptions.setSelectedItem(new LocalizedString.Basic(FADE_OUT_PATH_KEY));
                }
            }
            else
                pathOptions.setEnabled(false);
        }
        finally
        {
            // Lowered here, so listener events raised by the updates above have already been
            // ignored.
            adjusting--;
        }
    }
    
    /**
     * Converts a preview slider position into seconds as a fraction of the editor's duration. For
     * example, n 250 of 1000 with a 4-second duration gives 0.25 × 4 = 1.0. Subclasses can
     * override this to map time differently.
     */
    protected float handleAnimationPreviewSliderChange(float n, float SLIDER_MAXIMUM)
    {
        final float sliderFraction = n/SLIDER_MAXIMUM;
        return (float)(sliderFraction*getDuration());
    }

    /**
     * Fills the list in a fixed order: none, custom (when requested), line, arc, oval, rectangle,
     * then fade in and fade out. updateComponents calls it with the custom option included.
     */
    protected void populateComboBox(boolean includeCustomOption)
    {
        if (includeCustomOption && pathOptions.getItemCount()==6)
            return; // done
        if (!includeCustomOption && pathOptions.getItemCount()==5)
            return;
        
        pathOptions.removeAllItems();
        pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.none"));
        if (includeCustomOption)
        	pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.custom"));
        pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.line"));
        pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.arc"));
        pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.oval"));
        pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.rectangle"));
        pathOptions.addItem(new LocalizedString.Basic(FADE_IN_PATH_KEY));
        pathOptions.addItem(new LocalizedString.Basic(FADE_OUT_PATH_KEY));
    }
    
    /**
     * Read by DetailedPanel.installGUI. It decides whether the panel shows a trigger row (trigger
     * combobox, select-trigger button and delay) or a plain delay row.
     */
    protected abstract boolean allowsActionTriggers();
    
    /**
     * The detailed property grid for one sequence, ending in a preview player. It implements the
     * constants interface to reach the selection text arrays and the trigger type constants used
     * when matching items.
     */
    public static class DetailedPanel
        extends JPanel
        implements ObjAnimationPropertiesConstants
    {
        private static final long serialVersionUID = 1L;
        /**
         * Raised during updateContents and inside the control listeners. The listeners return
         * early while it is above zero, so controls set from the model, or events fired by a
         * listener's own updates, do not write values back.
         */
        int	isAdjustingSequence = 0;
        
        public JLabel pathLabel = new LocalizedLabel("objAnimLabels.path");
        public JLabel durationLabel = new LocalizedLabel("objAnimLabels.duration");
        public JLabel triggerLabel = new LocalizedLabel("objAnimLabels.trigger");
        public JLabel delayLabel = new LocalizedLabel("objAnimLabels.delay");
        public JLabel timingLabel = new LocalizedLabel("objAnimLabels.timing");
        public JLabel loopLabel = new LocalizedLabel("objAnimLabels.loop");
        public JLabel sizeLabel = new LocalizedLabel("objAnimLabels.size");
        public JLabel stretchLabel = new LocalizedLabel("objAnimLabels.stretch");
        public JLabel fadeLabel = new LocalizedLabel("objAnimLabels.fade");
        public JLabel percentSymbol = new JLabel("%");

        public JLabel previewSectionLabel = new LocalizedLabel("objAnimLabels.preview.section");
        public JLabel previewLabel = new LocalizedLabel("objAnimLabels.preview");

        
        /**
         * Loaded once for the class from resources beside DetailedPanel and shared by every panel.
         */
        static Icon horizIcon = new ImageIcon(DetailedPanel.class.getResource("resources/stretchHorizIcon.png"));
        static Icon vertIcon = new ImageIcon(DetailedPanel.class.getResource("resources/stretchVertIcon.png"));
        public JLabel stretchHorizIcon = new JLabel(horizIcon);
        public JLabel stretchVertIcon = new JLabel(vertIcon);
        /**
         * Holds the instructional text area with padding; it is what getInstructionalTextBox hands
         * out.
         */
        public JPanel instructionalTextBoxWrapper = new JPanel();
        public JTextArea instructionalTextBox = new JTextArea();
        
        public LocalizedCheckBox oscillateCheckbox = new LocalizedCheckBox("objAnimProps.loop.reverse");

        public final LocalizedComboBox pathComboBox = new LocalizedComboBox();
        public final LocalizedToggleButton createPathBtn;
        public final LocalizedSpinner duration;
        public final LocalizedComboBox triggerComboBox;
        public final LocalizedToggleButton selectTriggerBtn;
        public final LocalizedSpinner delay;
        public final JPanel delayPanel;
        public final JPanel durationPanel;
        public final LocalizedComboBox timingComboBox;
        public final LocalizedComboBox loopCycles;
        public final LocalizedComboBox fadeComboBox;
        public final LocalizedSpinner size;
        public final LocalizedSlider stretch;
        
        ObjectAnimationController m_controller;
        public JPanel	previewControls;
        public JSlider	previewSlider;
        
        BasicObjectAnimationSequenceEditor editor;
        List<JSeparator> separators;
        
        HierarchyListener hierarchyListener;
        
        /**
        *
        * This method will add <b>the capability</b> that the designer
        * will have when editing objectAnimationSequence. If the designer
        * selects animation properties of an object, detailed animation
        * panel will be active and have those capability added.
        */
       public DetailedPanel(BasicObjectAnimationSequenceEditor in_editor)
           throws IllegalArgumentException
       {
           super(new GridBagLayout());

           initLocalizedComboBox(pathComboBox, 
               "objAnimDetail.pathComboboxTip", PATH_TYPE_SELECTION_TEXT, 2 );
           
           createPathBtn = new LocalizedToggleButton(new LocalizedString.Basic("objAnimProps.create.path"));
           createPathBtn.setToolTipText(new LocalizedString.Basic("objAnim.createPathButtonTip"));
           
           // Duration in seconds: default 5.0, range 1.0 to 60.0, step 0.5, shown with one
           // decimal.
           duration = new LocalizedSpinner(new SpinnerNumberModel(5.0, 1.0, 60.0, 0.5),
                   "objAnimDetail.durationSpinnerTip");
           duration.setEditor(new JSpinner.NumberEditor(duration, "#0.0"));
           
           triggerComboBox = new LocalizedComboBox();
           initLocalizedComboBox(triggerComboBox, 
               "objAnimDetail.triggerComboboxTip", TRIGGER_SELECTION_TEXT, 0 );
           
           selectTriggerBtn = new LocalizedToggleButton(new LocalizedString.Basic("objAnimProps.select.trigger"));
           selectTriggerBtn.setToolTipText(new LocalizedString.Basic("objAnim.selectTriggerButtonTip"));

           // Start delay in seconds: default 0.0, range 0.0 to 30.0, step 0.5.
           delay = new LocalizedSpinner(new SpinnerNumberModel(0.0, 0.0, 30.0, 0.5),
                   "objAnimDetail.delaySpinnerTip");
           delay.setEditor(new JSpinner.NumberEditor(delay, "#0.0"));

           delayPanel = Editor.createPanel(delay, new LocalizedLabel("objAnimLabels.seconds.abbrev"));
           durationPanel = Editor.createPanel(duration, new LocalizedLabel("objAnimLabels.seconds.abbrev"));

           timingComboBox = new LocalizedComboBox();
           initLocalizedComboBox(timingComboBox, 
               "objAnimDetail.timingComboboxTip", TIMING_SELECTION_TEXT, 0 );
           
           loopCycles = new LocalizedComboBox();

           fadeComboBox = new LocalizedComboBox("objAnimDetail.fadeComboBoxTip");
           fadeComboBox.addItem(new LocalizedString.Basic("objAnimProps.fade.none"));
           fadeComboBox.addItem(new LocalizedString.Basic("objAnimProps.fade.in"));
           fadeComboBox.addItem(new LocalizedString.Basic("objAnimProps.fade.out"));

           // Overall size as a percentage: default 100, range 0 to 1000, step 10.
           size = new LocalizedSpinner(new SpinnerNumberModel(100, 0, 1000, 10),
                   "objAnimDetail.sizeSpinnerTip");

           // Stretch runs from -95 to 95, with 0 meaning no stretch. Negative values shrink the Y
           // scale and positive values shrink the X scale, so at the extremes the shrunk axis
           // keeps 5% of the size. The width is pinned at 80, and a tick spacing of 95 draws ticks
           // at -95, 0 and 95.
           stretch = new LocalizedSlider(JSlider.HORIZONTAL, -95, 95, 0);
           int defaultHeight = stretch.getPreferredSize().height;
           Dimension preferredDimension = new Dimension(80, defaultHeight);
           stretch.setPreferredSize(preferredDimension);
           stretch.setMinimumSize(preferredDimension);
           stretch.setMaximumSize(preferredDimension);
           stretch.setToolTipText(new LocalizedString.Basic("objAnimDetail.stretchSliderTip"));
           stretch.setMinorTickSpacing(95);
           stretch.setPaintTicks(true);

           previewControls = new JPanel(new GridBagLayout());
           // Not placed in the layout. The reset methods set it to 0 when entering preview and to
           // 1000 when leaving it.
           previewSlider = new JSlider(0, 1000);


           separators = new Vector<JSeparator>();

           // Tells the path controls whether fading is active, following whether this panel is
           // showing, and resets the preview when the panel is closed.
           hierarchyListener = new HierarchyListener()
           {
               public void hierarchyChanged(HierarchyEvent e)
               {
                   boolean isShowing = isShowing();
                   if(editor.getVisualPathControls() != null)
                       editor.getVisualPathControls().setFadingActive(isShowing);
               
                   // Reset controller when subpanel is closed.
                   // Width and height are checked to be nonzero because
                   // just opening the detailed view also sends an event
                   // with this change flag.
                   if (HierarchyEvent.SHOWING_CHANGED == e.getChangeFlags() &&
                       !isShowing &&
                       0 != (e.getComponent()).getWidth() &&
                       0 != (e.getComponent()).getHeight())
                   {
                       m_controller.pause();
                       // Pausing first removes the timer listener, so the slider change that
                       // follows sets time 0 without a later tick moving it on.
                       m_controller.slider.setValue(0);
                   }
               }
           };

           previewStartTime = 0;
           startWidth = 0;
           startHeight = 0;
           listenersInstalled = false;
           
           setOpaque(false);
           // Checked before any field uses the editor. installGUI, the controller and the listener
           // helpers below all depend on it.
           if (null == in_editor)
           {
               throw new IllegalArgumentException("Can't create a DetailedPanel with a null ObjAnimationEditor reference");
           }
           this.editor = in_editor;
           // Created before installGUI, which adds the controller as the last row of the grid.
           m_controller = new ObjectAnimationController(
               30, 
               in_editor.getSelectionModel());

           this.addHierarchyListener(hierarchyListener);

           // Needs editor and m_controller assigned, because it reads allowsActionTriggers and
           // adds the controller to the layout.
           installGUI();

           instructionalTextBox.setEditable(false);
           instructionalTextBox.setWrapStyleWord(true);
           instructionalTextBox.setLineWrap(true);
           instructionalTextBox.setFocusable(false);
           
           GridBagConstraints c;
           
           // Add the instructional text div
           instructionalTextBoxWrapper.setPreferredSize(new Dimension(100,50));
           instructionalTextBoxWrapper.setLayout(new GridBagLayout());
           c = new GridBagConstraints();
           c.weightx = 1.0;
           c.weighty = 1.0;
           c.fill = GridBagConstraints.BOTH;
           c.anchor = GridBagConstraints.SOUTH;
           c.insets = new Insets(0,10,0,10);
           instructionalTextBoxWrapper.add(instructionalTextBox, c);
           
           // Install listeners to respond to changes in the information we 
           // display.
           editor.installEventKeyListeners(delay);
           editor.installEventKeyListeners(duration);
           editor.installEventKeyListeners(size);
           editor.installListeners(stretch,
               EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));

           // The callback receives the panel as an argument instead of capturing it, and refreshes
           // separator visibility when UI preferences change.
           UIPreference.addChangeListener(new WeaklyReferencedChangeListener<DetailedPanel>(this) {
               @Override
               public void stateChanged(DetailedPanel panel, ChangeEvent e)
               {
                   panel.updateSeparators();
               }});
           // Applies the current preference once, because the listener fires only on later
           // changes.
           updateSeparators();
           
       } // method DetailedPanel

       /**
        * Hides every recorded separator on small screens to save vertical space, and shows them
        * otherwise.
        */
       private void updateSeparators()
       {
           for (JSeparator s : separators)
               s.setVisible(!(UIPreference.isSmallScreen()));
       }
       
       /**
        * Sets the positioning and layout of the panel.
        */
       protected void installGUI()
       {
           // Cleared because a new set of separators is recorded each time the grid is built.
           separators.clear();
           
           // A preferred width of 10 stops the combobox from widening the panel to fit its longest
           // item; the horizontal fill below then gives it the row's free width.
           Dimension d = pathComboBox.getPreferredSize();
           d.width = 10;
           pathComboBox.setPreferredSize((Dimension) d.clone());

           JPanel pathPanel = new JPanel(new GridBagLayout());
           GridBagConstraints c = new GridBagConstraints();
           c.gridx = 0;
           c.gridy = 0;
           c.weightx = 1;
           c.weighty = 1;
           c.insets = new Insets(0, 0, 0, 8);
           c.anchor = GridBagConstraints.WEST;
           c.fill = GridBagConstraints.HORIZONTAL;
           pathPanel.add(pathComboBox, c);
           
           // gridx is advanced twice, so column 1 stays empty and the create-path button sits in
           // column 2, anchored to the east edge.
           c.gridx++;
           c.weightx = 0;
           c.gridx++;
           c.anchor = GridBagConstraints.EAST;
           c.insets = new Insets(0,0,0,0);
           pathPanel.add(createPathBtn, c);
           
           JPanel stretchSliderRow = new JPanel(new GridBagLayout());
           c = new GridBagConstraints();
           c.gridx = 0;
           c.gridy = 0;
           c.weightx = 0.0;
           c.weighty = 1.0;
           c.fill = GridBagConstraints.NONE;
           stretchSliderRow.add(stretchHorizIcon, c);
           c.gridx++;
           c.weightx = 1.0;
           c.fill = GridBagConstraints.HORIZONTAL;
           stretchSliderRow.add(stretch, c);
           c.gridx++;
           c.weightx = 0.0;
           c.fill = GridBagConstraints.NONE;
           stretchSliderRow.add(stretchVertIcon, c);
           
           InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
           
           layout.addRow(pathLabel, pathPanel, true);

           layout.addRow(durationLabel, durationPanel, false);

           // When triggers are allowed, the trigger row carries the select button and the delay
           // field beside the combobox. Otherwise only a delay row is shown.
           if (editor.allowsActionTriggers())
               {
               
               JComponent[] triggerControls = {
                   selectTriggerBtn, delayPanel
               };
               layout.addRow(triggerLabel, 
                   Editor.createAlignedPanel(triggerComboBox, triggerControls), true);
               }
           else
               layout.addRow(delayLabel, delayPanel, false);

           layout.addRow(timingLabel, timingComboBox, false);

           layout.addGap(0, 4, 0);
           // Each separator the layout returns is kept so updateSeparators can hide it on small
           // screens.
           separators.add(layout.addSeparator());
           layout.addGap(0, 4, 0);

           layout.addRow(loopLabel, loopCycles, false);
           layout.addRow(null, oscillateCheckbox, false);

           layout.addGap(0, 4, 0);
           separators.add(layout.addSeparator());
           layout.addGap(0, 4, 0);

           layout.addRow(sizeLabel, Editor.createPanel(size, percentSymbol), false);

           layout.addRow(stretchLabel, stretchSliderRow, true);

           layout.addRow(fadeLabel, fadeComboBox, false);

           layout.addGap(0, 4, 0);
           separators.add(layout.addSeparator());
           layout.addGap(0, 4, 0);

           // The preview controller spans the row without a label, below the last separator.
           layout.addRow(m_controller, 2, true);

           layout.addGap(0, 4, 0);

           layout.addGap(0, 4, 0);
           
           ((JComponent) this).setBorder(new EmptyBorder(7, 7, 0, 7));
       }
       
       /** Returns the center of the selected visible elements' rectangles */
       protected Point2D getSelectionCenter()
       {
           // Takes the union of the bounds of the selected VisualMember nodes and returns its
           // centre. For example, bounds (0,0,10,10) and (20,0,10,10) unite to (0,0,30,10), giving
           // the centre (15,5). Expects at least one VisualMember in the selection, because
           // totalRect starts as null.
           DocumentNode[] selection;
           Rectangle2D totalRect = null;
           
           selection = editor.getSelection();
           
           for (int i = 0; i < selection.length; i++)
           {
               if (selection[i] instanceof VisualMember)
               {
                   VisualMember visElt = (VisualMember) (selection[i]);
                   if (null == totalRect)
                   {
                       totalRect = visElt.getBounds();
                   } else {
                           totalRect = totalRect.createUnion(visElt.getBounds());
                       }
               }
           }
           return new Point2D.Double(totalRect.getCenterX(), totalRect.getCenterY());
       } // getSelectionCenter
       
       /**
        * Set the first time installListeners runs. updateContents calls installListeners on every
        * refresh, so this flag makes the installation happen once.
        */
       private boolean listenersInstalled;
       
       /** Set up all the event handling, for buttons, etc.
        * 
        */
       private synchronized void installListeners()
       {
           if (listenersInstalled)
               return;
           
           listenersInstalled = true;
           
           ChangeListener changeListener = new ChangeListener() {
               public void stateChanged(ChangeEvent e)
               {
                   // Returns while updateContents is loading values, and when this listener's own
                   // writes trigger a nested event.
                   if (isAdjustingSequence>0)
                       return;
                   isAdjustingSequence++;
                   try {
                       if (e.getSource() == duration)
                           editor.setValue("duration",  duration.getValue(),  
                                   editor.getEventKey());
                       else if (e.getSource() == delay)
                           editor.setValue("initialDelay",  delay.getValue(),  
                                   editor.getEventKey());
                       else if ((e.getSource() == size) || (e.getSource() == stretch))
                           {
                           // Size and stretch are merged into two scale factors. For size 100 and
                           // stretch -20, scaleY = 100 × 80 / 100 = 80 and scaleX stays 100, so
                           // 1.0 and 0.8 are stored. For stretch 30, scaleX = 70 and 0.7 and 1.0
                           // are stored; stretch 0 stores size/100 on both axes.
                           double sizeCtlValue = ((Number) size.getValue()).doubleValue();
                           double scaleXfactor = sizeCtlValue;
                           double scaleYfactor = sizeCtlValue;
                           double stretchCtlValue = (new Integer (stretch.getValue())).doubleValue();
                           if (0 > stretchCtlValue)
                               scaleYfactor = (sizeCtlValue * (100 + stretchCtlValue)) / 100.0;
                           else if (0 < stretchCtlValue)
                               scaleXfactor = (sizeCtlValue * (100 - stretchCtlValue)) / 100.0;
                           Hashtable<String, Object> values = new Hashtable<String, Object>();
                           values.put("scaleX",  new Double(scaleXfactor/100.0));
                           values.put("scaleY",  new Double(scaleYfactor/100.0));
                           editor.setValues(values, editor.getEventKey());
                           }
                   } finally {
                       isAdjustingSequence--;
                   }
               }

           };

           ActionListener actionListener = new ActionListener() {

               public void actionPerformed(ActionEvent e)
               {
                   if (isAdjustingSequence>0)
                       return;
                   isAdjustingSequence++;
                   
                   try {
                       if (e.getSource() == oscillateCheckbox)
                           editor.setValue("oscillating",  oscillateCheckbox.isSelected());
                       else if (e.getSource() == loopCycles)
                       {
                           // When the list has the continuous entry, index 0 is stored as -999
                           // (repeat forever) and index n as n cycles. Without it, index n means n
                           // + 1 cycles. For example, index 2 stores 2 with the continuous entry
                           // and 3 without it.
                           int idx = loopCycles.getSelectedIndex();
                           if (loopCycles.contains("objAnimProps.cycles.continuous"))
                           {   // 0 => forever, else 1-based value for n cycles
                               if (0 == idx)
                                   editor.setValue("loopCycles", -999.0F, null);
                               else
                                   editor.setValue("loopCycles", idx, null);
                           } else
                           {   // idx is 0-based, so add 1 for n cycles
                               editor.setValue("loopCycles", idx + 1, null);
                           }
                       }
                       else if (e.getSource() == pathComboBox)
                       {
                           LocalizedString.Basic s = (LocalizedString.Basic) pathComboBox.getSelectedItem();
                           editor.setValue("pathType", s.getKey(), null);
                           // Choosing custom clicks the create-path button, which toggles the path
                           // controls' create mode through pathControlsModeActionListener.
                           if (s.getKey()=="objAnimProps.path.custom")
                               // this is a "custom" path, set path control mode
                               createPathBtn.doClick();
                       }
                       else if (e.getSource() == timingComboBox)
                           editor.setValue("timingIdx",  new Integer(timingComboBox.getSelectedIndex()), null);
                       else if (e.getSource() == fadeComboBox)
                       {
                           // Index 1 is fade in (opacity 0.0 to 1.0) and index 2 is fade out (1.0
                           // to 0.0), matching the order the items were added. Any other index,
                           // including none, clears fading with both opacities at 1.0.
                           if (fadeComboBox.getSelectedIndex()==1)
                           {
                               Hashtable<String, Object> values = new Hashtable<String, Object>();
                               values.put("fading", Boolean.TRUE);
                               values.put("initialOpacity", new Double(0.0));
                               values.put("finalOpacity", new Double(1.0));
                               editor.setValues(values, null);
                           }
                           else if (fadeComboBox.getSelectedIndex()==2)
                           {
                               Hashtable<String, Object> values = new Hashtable<String, Object>();
                               values.put("fading", Boolean.TRUE);
                               values.put("initialOpacity", new Double(1.0));
                               values.put("finalOpacity", new Double(0.0));
                               editor.setValues(values, null);
                           }
                           else
                           {
                               Hashtable<String, Object> values = new Hashtable<String, Object>();
                               values.put("fading", Boolean.FALSE);
                               values.put("initialOpacity", new Double(1.0));
                               values.put("finalOpacity", new Double(1.0));
                               editor.setValues(values, null);
                           }
                       }
                       else if (e.getSource() == triggerComboBox)
                       {
                           // The select entry stores triggerType 1.0, canvas stores 3.0 and delay
                           // stores 2.0. The select entry also clicks the select-trigger button if
                           // it is not already pressed, so the user can pick the trigger object on
                           // the canvas.
                           Object value = triggerComboBox.getSelectedItem();
                           String			key = ((LocalizedString.Basic)value).getKey();
                           if(("objAnimProps.trigger.select").equals(key))
                           {
                               editor.setValue("triggerType", 1.0F, null);
                               if(!selectTriggerBtn.isSelected())
                                   selectTriggerBtn.doClick();
                           }
                           else if (("objAnimProps.trigger.canvas").equals(key))
                           {
                        	   editor.setValue("triggerType", 3.0F, null);
                           }
                           else if(("objAnimProps.trigger.delay").equals(key))
                           {
                        	   editor.setValue("triggerType", 2.0F, null);
                           }
                           // Refreshes every control so the delay field and the select button
                           // appear or hide for the new trigger type. This runs with the counter
                           // raised, so events fired during the refresh are ignored.
                           editor.updateComponents();
                       }
                       } finally {
                           isAdjustingSequence--;
                       }
               }
           };
           
           // Spinners and the slider report through the change listener; the comboboxes and the
           // checkbox report through the action listener.
           duration.addChangeListener(changeListener);
           delay.addChangeListener(changeListener);
           pathComboBox.addActionListener(actionListener);
           triggerComboBox.addActionListener(actionListener);
           oscillateCheckbox.addActionListener(actionListener);
           loopCycles.addActionListener(actionListener);
           timingComboBox.addActionListener(actionListener);
           size.addChangeListener(changeListener);
           stretch.addChangeListener(changeListener);
           fadeComboBox.addActionListener(actionListener);

           // Each button toggles its own mode on the path controls: pressing it in any other mode
           // enters that mode, and pressing it again returns to default. The other button is then
           // unselected, because the two modes exclude each other.
           ActionListener pathControlsModeActionListener = new ActionListener()
           {
               public void actionPerformed(ActionEvent e)
               {
                   VisualPathControls vpc = editor.getVisualPathControls();
                   if (e.getSource() == selectTriggerBtn)
                   {
                       // toggle "select trigger" mode
                       if (vpc.getMode() != VisualPathControls.MODE_CHOOSE_TRIGGER )
                           vpc.setMode(VisualPathControls.MODE_CHOOSE_TRIGGER);
                       else
                           vpc.setMode(VisualPathControls.MODE_DEFAULT);
                       createPathBtn.setSelected(false);
                   }
                   else if (e.getSource() == createPathBtn)
                   {
                       // toggle "path create" mode
                       if (vpc.getMode() != VisualPathControls.MODE_CREATE_CUSTOM_PATH )
                           vpc.setMode(VisualPathControls.MODE_CREATE_CUSTOM_PATH);
                       else
                           vpc.setMode(VisualPathControls.MODE_DEFAULT);
                       selectTriggerBtn.setSelected(false);
                   }
               }
           };
           selectTriggerBtn.addActionListener(pathControlsModeActionListener);
           createPathBtn.addActionListener(pathControlsModeActionListener);
           // Both buttons mirror the path-controls mode, and the instructional text follows it. If
           // the controls are null on the first call, this listener is never added, because
           // installListeners does not run again.
           VisualPathControls vpc = editor.getVisualPathControls();
           if (vpc!=null)
           {
           	vpc.addChangeListener(new ChangeListener() {
           		public void stateChanged(ChangeEvent e)
           		{
           			VisualPathControls vpc = editor.getVisualPathControls();
           			selectTriggerBtn.setSelected( vpc.getMode()==VisualPathControls.MODE_CHOOSE_TRIGGER );
           			createPathBtn.setSelected( vpc.getMode()==VisualPathControls.MODE_CREATE_CUSTOM_PATH  );
           			if (selectTriggerBtn.isSelected() )
                          instructionalTextBox.setText(Strings.Get("objAnimDetail.chooseTriggerInstruction"));
           			else if (createPathBtn.isSelected() )
                          instructionalTextBox.setText(Strings.Get("objAnimDetail.createPathInstruction"));
           			else
                        instructionalTextBox.setText("");
           			}
           		});
           }
       } // installListeners

       /**
        * @return the instructional text box for inspection pane 
        */
       public JComponent getInstructionalTextBox()
       {
           // Returns the padded wrapper rather than the bare text area, so the caller shows it
           // with its insets.
           return instructionalTextBoxWrapper;
       }
       
       /**
        * Selects the item of a combobox that matches the given sequence.
        * @param cb
        * @param cbType
        * @param seq
        */
       private void setComboBoxValue(JComboBox cb, String cbType, ObjectAnimationSequence	seq)
       {
           for(int i=0; i<cb.getItemCount(); i++)
           {
               LocalizedString.Basic ls = (LocalizedString.Basic)cb.getItemAt(i);
               if(cbType.equals("path"))
               {
                   if(ls.getKey().equals(seq.getPathType()))
                       cb.setSelectedIndex(i);
               }
               else if(cbType.equals("timing"))
               {
                   if(ls.getKey().equals(TIMING_SELECTION_TEXT[seq.getTimingIdx()]))
                       cb.setSelectedIndex(i);
               }
               else if(cbType.equals("trigger"))
               {
                   if(seq.getTriggerType() == TRIGGER_TYPE_COMPONENT && ls.getKey().equals("objAnimProps.trigger.select"))
                       triggerComboBox.setSelectedIndex(i);
                   else if(seq.getTriggerType() == TRIGGER_TYPE_DELAY && ls.getKey().equals("objAnimProps.trigger.delay"))
                       triggerComboBox.setSelectedIndex(i);
                   else if(seq.getTriggerType() == TRIGGER_TYPE_PAGE && ls.getKey().equals("objAnimProps.trigger.canvas"))
                      triggerComboBox.setSelectedIndex(i);
               }
           }
       }
       
       /** Update the time, values, etc. shown in all of the components in the panel
        * to match the current object selection.
        * 
        * This is called each time the model char's current values are updated
        * due to animation, changing the selection, etc.
        */
       public void updateContents()
       {
           // Raised before installListeners, so no listener can act on the values this method is
           // about to load.
           isAdjustingSequence++;
           installListeners();
           
           try {
               ObjectAnimationSequence	seq = editor.getObjectAnimationSequence();
               // There are three cases. A disabled sequence greys out the whole panel. An enabled
               // sequence that is not previewing gets a full refresh. No sequence, or a running
               // preview, greys out the panel but keeps the player usable.
               if (seq!=null && !seq.isEnabled())
               {
                   // animation sequence is inactive
                   MiscAWT.setEnabled(this, false);
               }
               else if (seq!=null && !m_controller.playing && seq.isEnabled())
               {
                   // sequence active, not playing, so not in preview mode
                   MiscAWT.setEnabled(this, true);
                   // Re-enables the player and its section label after the whole panel has been
                   // enabled.
                   MiscAWT.setEnabled(m_controller, true);
                   MiscAWT.setEnabled(previewSectionLabel, true);

                   // A delay trigger shows the delay field, and a component trigger shows the
                   // select button instead. Any other trigger type hides both.
                   if(seq.getTriggerType() == TRIGGER_TYPE_DELAY)
                   {
                       // delay trigger selected
                       delayPanel.setVisible(true);
                       selectTriggerBtn.setVisible(false);
                   }
                   else if(seq.getTriggerType() == TRIGGER_TYPE_COMPONENT)
                   {
                       // mouse event trigger selected
                       delayPanel.setVisible(false);
                       selectTriggerBtn.setVisible(true);
                   }
                   else
                   {
                       delayPanel.setVisible(false);
                       selectTriggerBtn.setVisible(false);
                   }
                       
                   // Section for updating duration type spinner controls
                   duration.setValue(new Double (seq.getDuration()));                    
                   delay.setValue(new Double (seq.getInitialDelay()));
                   
                   // Set the "Path" combobox
                   setComboBoxValue(pathComboBox, "path", seq);
                   
                   // Set the "timing" combobox
                   setComboBoxValue(timingComboBox, "timing", seq);
                   
                   // Set the "trigger" combobox
                   setComboBoxValue(triggerComboBox, "trigger", seq);
                   
                   // Update the "oscillating" checkbox
                   oscillateCheckbox.setSelected(seq.isOscillating());
                   
                   // For relative time the continuous entry is not offered, so the index is cycles
                   // - 1. Otherwise index 0 stands for -999 (forever) and index n for n cycles.
                   // For example, 3 cycles is index 2 in the first case and index 3 in the second.
                   if (seq.isRelativeTime())
                       {
                       initLocalizedComboBox(loopCycles, 
                           "objAnimDetail.loopCyclesComboboxTip", CYCLE_SELECTION_TEXT_NOT_INCLUDING_CONTINUOUS, 0 );
                       loopCycles.setSelectedIndex(seq.getLoopCycles() - 1);
                       }
                   else
                       {
                       initLocalizedComboBox(loopCycles, 
                           "objAnimDetail.loopCyclesComboboxTip", CYCLE_SELECTION_TEXT_INCLUDING_CONTINUOUS, 0 );
                       if (-999 == seq.getLoopCycles())
                           loopCycles.setSelectedIndex(0);
                       else 
                           loopCycles.setSelectedIndex(seq.getLoopCycles());
                       }
                   
                   // The create-path button is visible only while the path type is custom.
                   createPathBtn.setVisible(
                		   ("objAnimProps.path.custom".equals( seq.getPathType()
                		   )));
                   
                   // Set the "fade" combobox
                   if(seq.getInitialOpacity() == 0.0 && seq.getFinalOpacity() == 1.0)
                       fadeComboBox.setSelectedIndex(1);
                   else if(seq.getInitialOpacity() == 1.0 && seq.getFinalOpacity() == 0.0)
                       fadeComboBox.setSelectedIndex(2);
                   else if(seq.getInitialOpacity() == 1.0 && seq.getFinalOpacity() == 1.0)
                       fadeComboBox.setSelectedIndex(0);
                       else
                       {
                         fadeComboBox.setSelectedIndex(-1);
                       }

                   // Update size and stretch
                   double xFactor = seq.getScaleX();
                   double yFactor = seq.getScaleY();
                   double max = Math.max(xFactor, yFactor);
                   size.setValue(new Integer( (int)((max * 100) + 0.5)));
                   double min = Math.min(xFactor, yFactor);
                   double extra = 1.0 - (min/max);
                   if(xFactor > yFactor)
                       {
                       stretch.setValue(-((int)((extra * 100) + 0.5)));
                       }
                   else
                       {
                       stretch.setValue((int)((extra * 100) + 0.5));
                       }              
                   // Recomputes the preview duration and runtime, because the sequence values may
                   // have just changed.
                   m_controller.updateCachedValues();
               }
               else // no sequence, or previewing
               {
                   // The player stays enabled so a running preview can still be stopped, or a
                   // selection without a sequence can still be scrubbed.
                   MiscAWT.setEnabled(this, false);
                   MiscAWT.setEnabled(m_controller, true);
                   MiscAWT.setEnabled(previewSectionLabel, true);
               }
           } finally {
               isAdjustingSequence--;
           }
       } // updateContents
       
       /**
        * Acts only when the animation manager's mode is 0. It then moves the mode to 2 and puts
        * the hidden preview slider at its start.
        */
       private void resetControlsForAnimationPreview()
       {
           if (0 != editor.getObjectAnimationMgr().getAnimationMode())
               return;
           previewSlider.setValue(0);
           editor.getObjectAnimationMgr().setAnimationMode((short) 2);
       }

       /**
        * The reverse of the method above: it acts only from mode 2, returning to mode 0 with the
        * hidden slider at its end.
        */
       private void resetControlsForPropertyEditing()
       {
           if (2 != editor.getObjectAnimationMgr().getAnimationMode())
               return;
           previewSlider.setValue(1000);
           editor.getObjectAnimationMgr().setAnimationMode((short) 0);
       }
       
       long previewStartTime;
       double startWidth;
       double startHeight;

       /**
        * The preview player row: a label, a rewind button, a play/pause toggle and a time slider.
        * Its time is stored in the canvas panel's VisualPathControls; the editor's timer advances
        * it while playing, and the slider both shows and sets it.
        */
       public class ObjectAnimationController
       extends JPanel
       {
           private static final long serialVersionUID = 2521194252148800353L;

           public static final String FPS_PROPERTY     = "fps key";
           public static final String TIME_PROPERTY    = "time key";
           public static final String PLAYING_PROPERTY = "playing key";
           
           private final BufferedImage stopImage = ImageUtilities.createBufferedImage(DetailedPanel.class.getResource("resources/stop.png"));
           private final BufferedImage fastForwardImage = ImageUtilities.createBufferedImage(DetailedPanel.class.getResource("resources/ff.png"));
           /**
            * There is no separate rewind image; the fast-forward image is mirrored horizontally.
            */
           private final BufferedImage rewindImage = ImageUtilities.flipHorizontal(fastForwardImage);
           private final BufferedImage playImage = ImageUtilities.createBufferedImage(DetailedPanel.class.getResource("resources/play.png"));
           
           private final ImageIcon playIcon = new ImageIcon(playImage);
           /**
            * Padded to the play image's size so the rewind and play buttons come out the same
            * size.
            */
           private final Icon rewindIcon = new PaddedIcon(new ImageIcon(rewindImage), 
                   new Rectangle(0,0,playImage.getWidth(), playImage.getHeight()));
           private final ImageIcon pauseIcon = new ImageIcon(stopImage);

           LocalizedToggleButton playButton = new LocalizedToggleButton(playIcon);
           LocalizedButton rewindButton;
           LocalizedSlider slider;
           /**
            * The slider's upper bound, 1000; time is mapped to and from slider positions as a
            * fraction of it.
            */
           private final int SLIDER_MAXIMUM;
           ActionListener buttonListener;
           /**
            * Raised while updateSlider or sliderListener sets the slider, so the slider's own
            * change event does not call setTime again.
            */
           int adjustingSlider;
           ChangeListener sliderListener;
           
           long lastStartTime;
           double selectionDuration;
           double selectionRuntime;
           boolean oneDurationPresent; // true if all enabled selected sequences share one positive duration
           
           ActionListener actionListener;
           
           public ObjectAnimationController(final int in_fps, SelectionModel selectionModel)
           {
               super(new GridBagLayout());
               playButton.setToolTipText(new LocalizedString.Basic("objAnimDetail.preview.play"));

               rewindButton = new LocalizedButton(rewindIcon);
               rewindButton.setToolTipText(new LocalizedString.Basic("objAnimDetail.preview.rewind"));

               slider = new LocalizedSlider(0, 1000);
               slider.setToolTipText(new LocalizedString.Basic("objAnimDetail.preview.slider"));
               SLIDER_MAXIMUM = 1000;

               buttonListener = new ActionListener() {
                   public void actionPerformed(ActionEvent e)
                   {
                       // The current icon tells the state. The play icon means start: enter
                       // preview mode and play. Otherwise leave preview mode and pause.
                       if (playButton == e.getSource())
                       {
                           if (playButton.getIcon() == playIcon)
                           {   // The icon indicates Play, so switch to animation mode and play:
                               DetailedPanel.this.resetControlsForAnimationPreview();
                               play();
                           } else
                           {   // The icon indicates Stop, so switch out of animation mode and pause:
                               DetailedPanel.this.resetControlsForPropertyEditing();
                               pause();
                           }
                       } else if (rewindButton == e.getSource())
                       {
                           // Rewind pauses before setting the slider to 0, so no timer tick can
                           // move the time forward again.
                           pause();
                           slider.setValue(0);
                       }
                   }
               };

               sliderListener = new ChangeListener() {
                   public void stateChanged(ChangeEvent e)
                   {
                       if (adjustingSlider>0)
                           return;
                       adjustingSlider++;
                       try {
                           // The editor maps the slider position to seconds, and setTime applies
                           // them to the path controls.
                           float time = editor.handleAnimationPreviewSliderChange(
                               slider.getValue(), SLIDER_MAXIMUM);
                           setTime(time);
                       } finally {
                           adjustingSlider--;
                       }
                   }               };
                   
               lastStartTime = 0;
               selectionDuration = 0;
               selectionRuntime = 0;
               oneDurationPresent = false;
               
               actionListener = new ActionListener() {
                   public void actionPerformed(ActionEvent e)
                   {
                       // Also checked here because a tick can arrive after pause.
                       if (!playing)
                           return;
                       
                       // Elapsed time is measured from lastStartTime, which play sets to the
                       // current time. A new play therefore counts from zero rather than from the
                       // slider's position.
                       float	elapsedTime = System.currentTimeMillis() - lastStartTime;
                       
                       // convert to seconds
                       elapsedTime /= 1000f;
                       
                       // Past the end, the time is clamped to the runtime and the player stops.
                       // For example, with a 5-second runtime, a tick at 5.03 seconds sets 5.0,
                       // leaves preview mode and pauses.
                       if (elapsedTime > selectionRuntime)
                       {
                           float time = (float) selectionRuntime;
                           setTime(time);
                           resetControlsForPropertyEditing();
                           pause();
                       } else
                       {
                           setTime( elapsedTime );
                       }
                   }
               };

               setOpaque(false);
               rewindButton.setUI( new RoundRectButtonUI());
               playButton.setUI( new RoundRectButtonUI());
               // The circle shape is passed to the buttons as a client property, so they are drawn
               // round by the RoundRectButtonUI installed above.
               Shape	circle = new Ellipse2D.Float(0,0,100,100);
               rewindButton.putClientProperty( "JButton.shape", circle );
               playButton.putClientProperty( "JButton.shape", circle );

               playButton.setIcon(playIcon);

               GridBagConstraints c = new GridBagConstraints();
               c.gridx = 0; c.gridy = 0;
               c.weightx = 0; c.weighty = 1;
               add(previewLabel, c);
               c.gridx++;
               add(rewindButton, c);
               c.gridx++;
               add(playButton, c);
               c.gridx++;
               
               // Width 10 lets the horizontal fill decide the slider's width; the height is fixed
               // at 25.
               Dimension	d = slider.getPreferredSize();
               d.width = 10;
               d.height = 25;
               slider.setPreferredSize((Dimension) d.clone());

               c.fill = GridBagConstraints.HORIZONTAL;
               c.weightx = 1;
               add(slider, c);

               playButton.addActionListener(buttonListener);
               rewindButton.addActionListener(buttonListener);
               // Set before sliderListener is added, so this initial value does not go through the
               // editor's slider mapping.
               slider.setValue(0);
               setTime(0f);

               slider.addChangeListener(sliderListener);

               // A new selection can have different durations and loop counts, so the cached
               // values are recomputed.
               selectionModel.addChangeListener(new SelectionListener()
               {
                   @Override
                   public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection,
                		   DocumentNode[] newSelection)
                   {
                       updateCachedValues();
                   }
               });
               
               // Only document actions that set animation values change durations or loops, so
               // other actions are ignored.
               editor.getDocumentManager().addActionListener(new ActionManagerListener() {
                   public void actionPerformed(ActionManagerEvent e)
                   {
                       if (e.getSourceAction() instanceof SetObjectAnimationValuesAction)
                           updateCachedValues();
                   }
               });
           }
           
           /**
            * Collects, from enabled sequences on selected visual members, the longest duration and
            * the longest runtime. Runtime is duration × loop cycles; it becomes Double.MAX_VALUE
            * for -999 and is doubled when oscillating. For example, two sequences of duration 2,
            * with 3 cycles and with 1 oscillating cycle, give runtimes 6 and 4, so 6 is kept.
            */
           protected void updateCachedValues()
           {
               SelectionModel model = editor.getSelectionModel();
               DocumentNode[] node = model.getSelection();
               double maxDuration = -1.0;
               double maxRuntime = -1.0;
               // Starts at the -1 sentinel, takes the first enabled sequence's raw duration, and
               // drops to -2 once a different one is seen.
               double onlyDuration = -1.0; // will be -2 if one is different from another
               for (int i=0; i<node.length; i++)
               {
                   if (node[i] instanceof VisualMember &&
                       ((VisualMember)node[i]).isObjectAnimationSupported() ) 
                   {
                       ObjectAnimationSequence seq = ((VisualMember)node[i]).getObjectAnimationSequence();
                       if (seq.isEnabled())
                       {
                           if (onlyDuration==-1f)
                               onlyDuration = seq.getDuration();
                           else if (onlyDuration!=seq.getDuration())
                               onlyDuration = -2f;
                           
                           VisualCanvas canvas = ((VisualMember)node[i]).getCanvas();
                           // Without a canvas the duration counts as 1 second; otherwise the
                           // sequence derives it from the canvas duration.
                           final double duration = canvas==null?1:seq.getDuration(canvas.getDuration());
                           maxDuration = Math.max(duration, maxDuration);
                           
                           final double runtime = seq.getLoopCycles() == -999 ? Double.MAX_VALUE : duration*seq.getLoopCycles();
                           maxRuntime = Math.max(
                                   seq.isOscillating() ? runtime*2 : runtime,
                                   maxRuntime);
                       }
                   }
               }
               // The -1 starting values are clamped to 0, so an empty selection gives 0 for both
               // duration and runtime.
               this.selectionDuration = Math.max(0.0, maxDuration);
               this.oneDurationPresent = onlyDuration > 0.0;
               this.selectionRuntime = Math.max(0.0, maxRuntime);
               // The slider is shown only when every enabled selected sequence shares one positive
               // raw duration, since a single slider position could not stand for differing
               // durations.
               this.slider.setVisible(this.oneDurationPresent);
               // Pulls the current time back inside the new duration.
               if (getTime() > selectionDuration)
                   setTime( (float) selectionDuration);
           }
           
           public float getDuration()
           {
               return (float) editor.getDuration();
           }

           /**
            * Does nothing if already playing. It records the start time, adds the tick listener to
            * the editor's timer and switches the button to pause. It then refreshes the editor,
            * and since playing is now true, updateContents greys the property controls out.
            */
           public void play()
           {
               if (playing)
                   return;
                lastStartTime = System.currentTimeMillis();
               
               playing = true;
               editor.getTimer().addActionListener(actionListener);
               
               playButton.setIcon(pauseIcon);
               playButton.setSelected(true);
               playButton.setToolTipText(new LocalizedString.Basic("objAnimDetail.preview.pause"));
               
               firePropertyChange(PLAYING_PROPERTY, false, true);

               editor.updateComponents();
           }

           /**
            * Does nothing if not playing. It removes the tick listener, restores the play button
            * and refreshes the editor so the property controls are enabled again.
            */
           public void pause()
           {
               if (!playing)
                   return;

               playing = false;
               editor.getTimer().removeActionListener(actionListener);
               
               playButton.setIcon(playIcon);
               playButton.setSelected(false);
               playButton.setToolTipText(new LocalizedString.Basic("objAnimDetail.preview.play"));
               
               firePropertyChange(PLAYING_PROPERTY, true, false);

               editor.updateComponents();
           }
           
           /**
            * Read by the timer tick and by DetailedPanel.updateContents to tell whether a preview
            * is running.
            */
           boolean	playing = false;

           public boolean isLooping()
           {
               return editor.isLooping();
           }

           public void setLooping(boolean b)
           {
               editor.setValue("looping", b);
           }

           public boolean isOscillating()
           {
               return editor.isOscillating();
           }

           public void setOscillating(boolean b)
           {
               editor.setValue("oscillating", b);
           }

           /**
            * The slider is refreshed after writing, because its position depends on the duration.
            */
           public void setDuration(float f, Object eventKey)
           {
               editor.setValue("duration", f, eventKey);
               updateSlider();
           }
           
           /**
            * Maps time to a slider position by taking time/selectionDuration modulo 1. A positive
            * time at an exact multiple of the duration shows the end, not the start. For example,
            * with duration 4, time 6 gives 1.5, then 0.5 and position 500; time 8 gives 2.0, then
            * 0, which becomes 1 and position 1000.
            */
           protected void updateSlider()
           {
               float	fraction = (float)(getTime()/selectionDuration);

               // wrap around fractional part
               fraction = fraction % 1f;
               if (fraction==0 && getTime()>0f)
                   fraction = 1f;
                       
               int		v = (int)(fraction * SLIDER_MAXIMUM);
               
               if (v>SLIDER_MAXIMUM)
                   v = SLIDER_MAXIMUM;
               
               // Raised around setValue so sliderListener does not convert this position back into
               // a time.
               adjustingSlider++;
               slider.setValue(v);
               adjustingSlider--;
           }
           
           public float getTime()
           {
               // The time lives in the canvas panel's path controls; with no panel it reads 0.
               VisualCanvasPanel	vcp = editor.getVisualCanvasPanel();
               if (vcp!=null)
                   return VisualPathControls.get(vcp).getTime();
               else
                   return 0f;
           }
           
           public void setTime(float t)
           {
               // Negative times are rejected. Callers clamp to 0 or to the runtime before calling.
               if (t<0)
                   throw new IllegalArgumentException("time = "+t);

               VisualCanvasPanel	vcp = editor.getVisualCanvasPanel();
               if (vcp!=null)
               {
                   VisualPathControls	vpc = VisualPathControls.get(editor.getVisualCanvasPanel());
                   // The slider is moved only when the path controls report that the time was
                   // applied.
                   if (vpc.setTime(t))
                       updateSlider();
               }
           }
       } // class ObjectAnimationController
    }

}
