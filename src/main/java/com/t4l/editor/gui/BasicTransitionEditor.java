/*
 * Builds and drives a Swing panel for choosing a page transition: a wrapping icon list of
 * available transitions, on/off radio buttons, an options combo box and a duration spinner. User
 * actions flow from the listeners into the inherited setters (setPageTransition,
 * setTransitionActive, setPageTransitionOption, setPageTransitionDuration). updateComponents
 * copies the backing state back into the controls. The shared adjusting counter is raised during
 * every programmatic update so the listeners ignore the events those updates fire. The constructor
 * must build the GUI, then install listeners, then load the list, so each step finds the
 * components it touches.
 */
package com.t4l.editor.gui;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TransitionEditor;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.TooltippedJList;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *
 * Edits page transitions
 *
 **/
public abstract class BasicTransitionEditor extends TransitionEditor
{
    /**
     * Draws each list entry as a ResourceLabel in icon mode with two fixed columns; it is created
     * in initGUI because it needs the transitions list.
     */
    ResourceLabelListCellRenderer resourceLabelListCellRenderer;

    /**
     * Its items are rebuilt by refreshOptionsComboBox whenever the shown transition changes.
     */
    public LocalizedComboBox options = new LocalizedComboBox();

    protected LocalizedLabel transitionsLabel = new LocalizedLabel("TransitionsLabel");
    protected JList transitions = new TooltippedJList();
    protected JScrollPane transitionScrollPane;
    
    protected LocalizedRadioButton onButton = new LocalizedRadioButton("STROKE_ON_BUTTON");
    protected LocalizedRadioButton offButton = new LocalizedRadioButton("STROKE_OFF_BUTTON");

    protected LocalizedLabel optionsLabel = new LocalizedLabel("TransitionsOptionsLabel");
    protected LocalizedLabel previewLabel =
        new LocalizedLabel("TransitionsPreviewLabel");
    

    public LocalizedLabel durationLabel = new LocalizedLabel("DURATION_LABEL");
    /**
     * Defaults to 2.0 seconds and allows 0.5 to 20.0 in steps of 0.5; its change listener forwards
     * the value as a double.
     */
    public LocalizedSpinner duration =
        new LocalizedSpinner(new SpinnerNumberModel(2.0, 0.5, 20.0, 0.5),
        "textPageTransitionDurationTip");
    public LocalizedLabel secondsLabel =
        new LocalizedLabel("SlideShowDurationEditor.Seconds");

    protected Insets normalInsets = new Insets(3, 3, 3, 3);
    protected Insets indentInsets = new Insets(3, 10, 3, 3);

    // whether we're programatically restoring for a selection
    protected int adjusting = 0;

    // index restored when the list selection is cleared
    int lastSelectedIndex = 0;

    /**
     * Construct a new BasicTransitionEditor.
     * @param appFrame the ApplicationFrame in which the editor will be used.
     */
    public BasicTransitionEditor(ApplicationFrame appFrame)
    {
        super(appFrame);

        initGUI();
        installListeners();
        loadTransitions();

    }

    private void initGUI()
    {
        // The renderer is given the list itself so it can size its two columns against it.
        resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.FixedColumnCount(LibraryViewPreference.Mode.icon, 2, transitions);
        resourceLabelListCellRenderer.setPaintDecorations(false);
        
        transitions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        transitions.setBackground(Color.white);
        transitions.setOpaque(true);
        transitions.setCellRenderer(resourceLabelListCellRenderer);
        // With HORIZONTAL_WRAP, a visible row count of -1 lets Swing wrap cells into as many rows
        // as the list width requires, giving a grid rather than a single line.
        transitions.setVisibleRowCount(-1);
        transitions.setValueIsAdjusting(true);
        transitions.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // Screens shorter than 890 pixels get a shorter list; for example, a 768-pixel-high screen
        // gets 122 instead of 248.
        int scrollPaneHeight = 248;
        if (Toolkit.getDefaultToolkit().getScreenSize().height < 890)
            scrollPaneHeight = 122;

        transitionScrollPane = new JScrollPane(transitions);
        transitionScrollPane.validate();
        // Minimum and preferred size share the 255-pixel width, so layouts cannot shrink the list
        // below it.
        transitionScrollPane.setMinimumSize(new java.awt.Dimension(255, scrollPaneHeight));
        transitionScrollPane.setPreferredSize(new java.awt.Dimension(255, scrollPaneHeight));
        transitionScrollPane.validate();

        optionsLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
    }

    private void installListeners()
    {
        transitions.addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    // A negative index means the selection was cleared, by the user or by
                    // clearSelection in updateComponents. It is put back to lastSelectedIndex so
                    // one entry always stays selected. That reselection fires this listener again
                    // with a valid index.
                    int i = transitions.getSelectedIndex();
                    if(i < 0)
                    {
                        transitions.setSelectedIndex(lastSelectedIndex);
                        transitions.ensureIndexIsVisible(lastSelectedIndex);
                        return;
                    } else {
                        lastSelectedIndex = i;
                    }
                    // The index is remembered before this check, so programmatic selections still
                    // update lastSelectedIndex but never call setPageTransition.
                    if(adjusting > 0) return;

                    // List entries are ResourceLabels wrapping TransitionObjects, which in turn
                    // wrap the Transition. loadTransitions fills the list in that shape.
                    ResourceLabel label =
                    	(ResourceLabel)transitions.getSelectedValue();
                    TransitionLibraryObject.TransitionObject libraryObject = (TransitionLibraryObject.TransitionObject) label.getObject();
                    Transition transition =
                        (Transition)libraryObject.getObject();
                    setPageTransition(transition, null, -1);
                }
            });

        // One listener serves both radio buttons and tells them apart by event source.
        final ActionListener activeButtonListeners = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if(adjusting > 0) return;
                    if(e.getSource() == onButton)
                    {
                        setTransitionActive(true);
                        // Turning the transition on with none chosen selects the first entry,
                        // which through the selection listener sets a transition; if that entry
                        // was already selected no event fires, so it is set directly.
                        if(getTransition() == null)
                        {
                            ResourceLabel label = (ResourceLabel)transitions.getSelectedValue();
                            if(transitions.getSelectedIndex() == 0 && label != null)
                                setPageTransition((Transition)((TransitionLibraryObject.TransitionObject)label.getObject()).getObject(), null, -1);
                            else
                                transitions.setSelectedIndex(0);
                        }
                    }
                    else if(e.getSource() == offButton)
                    {
                        setTransitionActive(false);
                    }
                }
            };

        onButton.addActionListener(activeButtonListeners);
        offButton.addActionListener(activeButtonListeners);

        ActionListener optionListener = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A disabled combo box means there is no real option to choose, so null is
                    // passed instead of the placeholder item.
                    if(adjusting > 0) return;
                    TransitionOption option =
                        (TransitionOption)options.getSelectedItem();
                    if(!options.isEnabled())
                        option = null;
                    setPageTransitionOption(option);
                }
            };

        options.addActionListener(optionListener);
        
        duration.addChangeListener(new ChangeListener() {            
            public void stateChanged(ChangeEvent e) {
                if (adjusting > 0)
                    return;

                double durationValue = ((Number) duration.getValue()).doubleValue();
                setPageTransitionDuration( durationValue );
            }
        });
    }
    
    
    protected void refreshOptionsComboBox()
    {
    	
        // Removing and adding items fires combo action events. The counter keeps optionListener
        // from treating the rebuild as a user choice.
        adjusting++;
        try {
            // The previous choice is kept so that it stays selected if the new transition offers
            // an equal option. For example, if it equals the third option, then at i = 2 the count
            // is 3 and index 2 is selected.
            TransitionOption option = (TransitionOption) options.getSelectedItem();
            options.removeAllItems();
            Transition transition = getTransition();
            TransitionOption[] transitionOptions = null;
            if (transition != null) {
                transitionOptions = transition.getOptions();
            }
            // A missing transition or an empty options list disables the box and shows only
            // DefaultTransitions.NoOption.
            if (transitionOptions == null || transitionOptions.length == 0) {
                options.setEnabled(false);
                options.addItem(DefaultTransitions.NoOption);
            } else {
                // Real options are editable only while the on button is selected.
                options.setEnabled(onButton.isSelected());
                for (int i = 0; i < transitionOptions.length; i++) {
                    options.addItem(transitionOptions[i]);
                    if (transitionOptions[i].equals(option)) {
                        if (options.getItemCount() > i) {
                            options.setSelectedIndex(i);
                        }
                    }
                }
            }
            // Only the width is forced to 20; the height stays at the combo box's own preferred
            // height.
            Dimension preferredSize = options.getPreferredSize();
            preferredSize.width = 20;
            
            options.setMaximumSize(preferredSize);
            options.setPreferredSize(preferredSize);
        } finally {
            adjusting--;
        }    	
    }

    /**
     * A single preview canvas is created lazily at 10 by 10 for the first non-null transition,
     * then retargeted on later updates instead of being rebuilt.
     */
    private TransitionCanvas dummyCanvas;

    // Update the controls from their backing objects
    public void updateComponents()
    {
        adjusting++;
        try
        {
            Transition transition = getTransition();
            TransitionOption option = getTransitionOption();
            boolean active = isTransitionActive();

            // Exactly one button ends up selected: on requires both an active flag and a
            // transition.
            onButton.setSelected(active && transition != null);
            offButton.setSelected(!active || transition == null);

            // set the preview
            if(transition != null)
            {
                if(dummyCanvas == null)
                    dummyCanvas =
                        new TransitionCanvas(transition, option, 10, 10);
                else
                {
                    dummyCanvas.setTransition(transition);
                    dummyCanvas.setTransitionOption(option);
                }
                
                // Linear search for the entry whose Transition equals the current one. That entry
                // is selected, scrolled into view, and given the shared preview canvas.
                int i = 0;
                for(i = 0; i < transitions.getModel().getSize(); i++)
                {
                    TransitionLibraryObject.TransitionObject o = (TransitionLibraryObject.TransitionObject)
                    ((ResourceLabel)transitions.getModel().getElementAt(i)).getObject();
                    if(o.getObject().equals(transition))
                    {
                        transitions.setSelectedIndex(i);
                        transitions.ensureIndexIsVisible(i);
                        o.setTransitionCanvas(dummyCanvas);
                        break;
                    }
                }
                transitions.setSelectedValue(transition, true);
            }
            else
            {
                // The selection listener reselects lastSelectedIndex. Because adjusting is raised,
                // that selection does not change the transition.
                transitions.clearSelection();
            }
            
            duration.setValue(getTransitionDuration());

            // The combo box is rebuilt only after the transition is known. The stored option is
            // then reapplied in case the rebuild left a different item selected.
            refreshOptionsComboBox();
            
            if(option != null) options.setSelectedItem(option);
            // The list and spinner follow the on button, so they are disabled while the transition
            // is off.
            transitionScrollPane.setEnabled(onButton.isSelected());
            duration.setEnabled(onButton.isSelected());
        }
        finally
        {
            adjusting--;
        }
    }

    protected void loadTransitions()
    {
        // The list is filled through MiscAWT.runInEventDispatchThread with
        // loadTransitionsRunnable, not directly.
        MiscAWT.runInEventDispatchThread(true, loadTransitionsRunnable);
    }

    private final Runnable loadTransitionsRunnable =
        new Runnable()
        {
            public void run()
            {
                adjusting++;
                try
                {

                    // Each available ResourceObject is turned into its ResourceLabel, the element
                    // type that the selection listener and updateComponents cast back. An empty
                    // array leaves the list empty.
                    ResourceObject[] objects = getAvailableTransitions();
                    ResourceLabel[] labels = new ResourceLabel[objects.length];
                    for (int i=0; i < objects.length; i++)
                    {
                        labels[i] = objects[i].getResourceLabel();
                    }

                    transitions.setListData(labels);
                    
                    // Scrolls the list back to its first entry after each reload.
                    transitions.ensureIndexIsVisible(0);
                }
                finally
                {
                    adjusting--;
                }
            }
        };


    public void updateEditorLocale(Locale locale) {
        // The superclass handles the locale change first; the controls are then refreshed from the
        // backing state so they reflect the new locale.
        super.updateEditorLocale(locale);
        updateComponents();
    }
}
