/*
 * Lets the user pick the slideshow transition in two ways: four quick toolbar buttons, or a
 * detailed panel with a name box, an option box and a preview. A click on a button or a change in
 * a combo box either writes straight into predefined settings and refreshes the controls, or
 * builds a SlideShowChangeTransitionAction and runs it through the document editor's action
 * manager. updateComponents copies the current settings back into the controls. The
 * updatingControls counter, shared by both listeners and updateComponents, makes the listeners
 * ignore events raised while the code itself is setting controls. A Swing timer repaints whichever
 * previews are visible.
 */
package com.t4l.slideshow.editor;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.NaturalStringComparator;
import com.t4l.prefs.general.UIPreference;
import com.t4l.slideshow.SlideShow;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.action.SlideShowChangeTransitionAction;
import com.t4l.swing.ToolbarButton;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedActionListener;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;

/**
 * Editor for the slideshow transition.
 */
public class SlideShowTransitionEditor extends SlideShowEditor {
	/**
	 * Key passed to showSubpanel when the edit button opens the detailed panel.
	 */
	private static final String DETAILED_PANEL_KEY      = "SlideShow.TransitionEditor";

	/**
	 * Keys given to the four quick toolbar buttons, one per transition.
	 */
	private static final String MOTION_BLEND_KEY        = "SlideShow.MotionBlendTransition";
	private static final String CIRCLE_KEY              = "SlideShow.CircleTransition";
	private static final String SPLIT_KEY               = "SlideShow.SplitTransition";
	private static final String PUSH_KEY                = "SlideShow.PushTransition";

	/**
	 * Shared by the four quick buttons and the edit button, and tells them apart by event source.
	 * It returns at once while updatingControls is positive, so control changes made by
	 * updateComponents are not taken as user edits.
	 */
	ActionListener simpleTransitionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (updatingControls > 0) {
                return;
            }

            // The edit button only opens the detailed panel. The early return keeps it from
            // reaching the transition-changing code below.
            if (e.getSource() == editButton) {
                 showSubpanel(detailedPanel, DETAILED_PANEL_KEY);
                 return; 
            }

            Transition newTransition = null;
            // If the source matches none of the buttons, newTransition stays null and nothing is
            // applied.
            TransitionOption newTransitionOption = DefaultTransitions.NoOption;
            if (e.getSource() == motionBlendButton) {
               newTransition = BricTransitionRenderer.MOTION_BLEND;
               // Each quick button pairs its transition with a fixed option. For example, push
               // always starts with the "left" option.
               newTransitionOption = new TransitionOption("bricTransitions.options.out");
            } else if (e.getSource() == circleButton) {
               newTransition = BricTransitionRenderer.CIRCLE;
               newTransitionOption = new TransitionOption("bricTransitions.options.out");
            } else if (e.getSource() == pushButton) {
               newTransition = BricTransitionRenderer.PUSH;
               newTransitionOption = new TransitionOption("bricTransitions.options.left");
            } else if (e.getSource() == splitButton) {
               newTransition = BricTransitionRenderer.SPLIT;
               newTransitionOption = new TransitionOption("bricTransitions.options.horizontalIn");
            }

            if (newTransition != null) {
            	// hack, setting a default option here, as we don't know what it should be
               if (isSlideShowSettingsPredefined()) {
                     getSlideShowSettings().setTransitionName(newTransition);
                     getSlideShowSettings().setTransitionOption(newTransitionOption);
                     updateComponents();
               } else {
                  try {
                     SlideShowChangeTransitionAction action = new SlideShowChangeTransitionAction(
                        getDocumentEditor().getActionManager().newActionContext(), newTransition, newTransitionOption);
                     getDocumentEditor().getActionManager().perform(action);
                  } catch (Exception e2) {
                     e2.printStackTrace();
                  }
               }
            }
        }
	};

	/**
	 * Handles both combo boxes. It raises updatingControls itself, so events the boxes fire while
	 * being refilled or reselected below come back in here and return at once.
	 */
	ActionListener detailedTransitionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (updatingControls > 0) {
                return;
            }

            updatingControls++;
            try {

            // The option list is rebuilt for the newly chosen transition before the option is
            // read. That way the option read below belongs to the new transition.
            if (e.getSource() == transitionNameBox) {
               // update the options list when transition name box changes
               SlideShow.updateTransitionOptions((Transition)transitionNameBox.getSelectedItem(), transitionOptionBox);
            }

            // For predefined settings the selected name and option are looked up again through the
            // legacy registry by their names. A missing option passes a null option name.
            if (isSlideShowSettingsPredefined()) {
               Transition transition = (Transition)transitionNameBox.getSelectedItem();
               Transition newTransition = TransitionManager.Legacy.getTransitionByName(transition.getName());

               TransitionOption option = (TransitionOption)transitionOptionBox.getSelectedItem();
               TransitionOption newOption = TransitionManager.Legacy.getTransitionOptionByNames(transition.getName(), option != null ? option.getName() : null);

               getSlideShowSettings().setTransitionName(newTransition);
               getSlideShowSettings().setTransitionOption(newOption);
                  updateComponents();
            } else {
               // Only LockedException is caught on this path.
               try {
                  SlideShowChangeTransitionAction action = new SlideShowChangeTransitionAction(
                     getDocumentEditor().getActionManager().newActionContext(), 
                        (Transition)transitionNameBox.getSelectedItem(),
                        (TransitionOption)transitionOptionBox.getSelectedItem());
                  getDocumentEditor().getActionManager().perform(action);
               } catch (LockedException e1) {
                  e1.printStackTrace();
               }
            }

            } finally {
               // Runs in finally so the counter is restored even when an exception escapes.
               updatingControls--;
            }
        }
	};

	/**
	 * Both boxes are shared by the detailed panel and by the two preview panels, which read their
	 * selection.
	 */
	LocalizedComboBox transitionNameBox = new LocalizedComboBox(Strings.getDefaultStrings(), "SlideShow.TransitionBox", true);
	LocalizedComboBox transitionOptionBox = new LocalizedComboBox(Strings.getDefaultStrings(), "SlideShow.TransitionOptionBox");
	/**
	 * Re-entrancy guard, positive while code is setting controls. It is a counter rather than a
	 * flag because detailedTransitionListener calls updateComponents while already holding it. The
	 * count goes 1, 2, back to 1, then 0, so the guard is not dropped early.
	 */
	int updatingControls = 0;
   /**
    * Reads the same combo boxes as the detailed preview, so both show the transition currently
    * selected there.
    */
   SlideShow.TransitionPreviewPanel simplePreviewPanel = new SlideShow.TransitionPreviewPanel(transitionNameBox, transitionOptionBox);

	JToolBar toolbar = new JToolBar();
	
	/**
	 * This label is the one shown in the inspector row. createDetailedPanel makes its own separate
	 * label.
	 */
	LocalizedLabel transitionNameLabel = new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionName");
	/**
	 * Icons are loaded relative to the SlideShow class.
	 */
	ToolbarButton motionBlendButton = new ToolbarButton(new ImageIcon(SlideShow.class.getResource("resources/buttonTransitionBlend.png")), MOTION_BLEND_KEY, 2, false, false);
	ToolbarButton circleButton = new ToolbarButton(new ImageIcon(SlideShow.class.getResource("resources/buttonTransitionCircle.png")), CIRCLE_KEY, 2, false, false);
	ToolbarButton pushButton = new ToolbarButton(new ImageIcon(SlideShow.class.getResource("resources/buttonTransitionPush.png")), PUSH_KEY, 2, false, false);
	ToolbarButton splitButton = new ToolbarButton(new ImageIcon(SlideShow.class.getResource("resources/buttonTransitionSplit.png")), SPLIT_KEY, 2, false, false);
	LocalizedButton editButton = new LocalizedButton(Strings.getDefaultStrings(), "SlideShow.EditTransition");

   SlideShow.TransitionPreviewPanel detailedPreviewPanel = new SlideShow.TransitionPreviewPanel(transitionNameBox, transitionOptionBox);
   /**
    * Field initializers run in textual order. wrapPreviewPanel calls updatePreviewPanelSize, which
    * touches both preview panels, so both must be declared above this line or one would still be
    * null.
    */
   JPanel previewContainer = wrapPreviewPanel(simplePreviewPanel);
	JPanel detailedPanel = new JPanel();

   /**
    * Created and started by startPreviewPanels.
    */
   Timer transitionPainter;
   boolean showStopForSound = true;

	public SlideShowTransitionEditor (ApplicationFrame frame, Inspector inspector, VisualCanvasSlideShowSettings settings) {
		super(frame, inspector, settings);

		// loadTransitions fills the combo boxes and attaches their listener. createDetailedPanel
		// then lays those same boxes out.
		loadTransitions();
		createDetailedPanel();

      startPreviewPanels();

		motionBlendButton.addActionListener(simpleTransitionListener);
		circleButton.addActionListener(simpleTransitionListener);
		pushButton.addActionListener(simpleTransitionListener);
		splitButton.addActionListener(simpleTransitionListener);

		toolbar.add(motionBlendButton);
		toolbar.add(circleButton);
		toolbar.add(pushButton);
		toolbar.add(splitButton);

		// Shares the quick buttons' listener, which sends this source to the detailed panel.
		editButton.addActionListener(simpleTransitionListener);

      // Refreshes the controls when UI preferences change, for example a touch-screen setting that
      // hides the split button. The wrapper calls updateComponents by method name.
      UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener(this, "updateComponents"));
	}

   public boolean shouldShow() {
      return true;
   }

   private void startPreviewPanels() {
      // 50 ms between ticks is about 20 repaints per second.
      final int PAINT_DELAY = 50; // ms between each paint
      // The timer calls repaintPreviews by name through a weakly referencing wrapper.
      ActionListener actionListener = new BasicWeaklyReferencedActionListener(this, "repaintPreviews");
      transitionPainter = new Timer(PAINT_DELAY, actionListener);
      transitionPainter.start();
   }

   protected void repaintPreviews() {
      // only update widgets if they're visible
      if (simplePreviewPanel.isShowing()) {
         simplePreviewPanel.repaint();
      }
      if (detailedPreviewPanel.isShowing()) {
         detailedPreviewPanel.repaint();
      }
   }

   /**
    * Orders transitions by localized name using NaturalStringComparator. Inside a TreeSet, two
    * transitions with equal localized names count as one, and only the first is kept.
    */
   public static class TransitionComparator implements Comparator<Transition> {
      NaturalStringComparator nsc  = new NaturalStringComparator();
      public int compare(Transition lhs, Transition rhs) {
         return nsc.compare(lhs.getLocalizedName(), rhs.getLocalizedName());
      }
   }

	private void loadTransitions() {
        Transition[] transitions = TransitionManager.getTransitions(true, true, false, new int[]{ 0 });
        // sort the transitions and localize
        TreeSet<Transition> set = new TreeSet<Transition>(new TransitionComparator());
        // Null entries are skipped. updateLocale must run before add, because the set's comparator
        // orders by the localized name.
        for (int a = 0; a < transitions.length; a++) {
           if (transitions[a] != null) {
              transitions[a].updateLocale(Strings.GetLocale());
              set.add(transitions[a]);
           }
        }

        transitions = set.toArray(new Transition[set.size()]);

        // The box is cleared so repeated loads do not duplicate entries.
        transitionNameBox.removeAllItems();
        for (int a = 0; a < transitions.length; a++) {
		      transitionNameBox.addItem(transitions[a]);
		  }

        // Fills the option box for whatever item is selected after filling, normally the first
        // one.
        SlideShow.updateTransitionOptions((Transition)transitionNameBox.getSelectedItem(), transitionOptionBox);

        // Listeners are attached only after filling, so the selection events caused by addItem
        // never reach detailedTransitionListener or change any settings.
        transitionNameBox.addActionListener(detailedTransitionListener);
		     transitionOptionBox.addActionListener(detailedTransitionListener);
	}

	private void createDetailedPanel() {
		// Two-column grid: labels sit in column 0 with no extra width, and controls sit in column
		// 1, where weightx 1.0 gives them all spare width.
		detailedPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = normalInsets;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		LocalizedLabel transitionNameLabel = new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionName");
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		detailedPanel.add(transitionNameLabel, gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		detailedPanel.add(transitionNameBox, gbc);

		LocalizedLabel transitionOptionLabel = new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionOption");
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 0.0;
		detailedPanel.add(transitionOptionLabel, gbc);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		detailedPanel.add(transitionOptionBox, gbc);

		LocalizedLabel previewLabel = new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionPreview");
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weightx = 0.0;
		// Anchored to the top so the label lines up with the top of the taller preview.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		detailedPanel.add(previewLabel, gbc);

      // This local previewContainer shadows the field and wraps the detailed preview, not the
      // simple one.
      JPanel previewContainer = wrapPreviewPanel(detailedPreviewPanel);
      gbc.gridx = 1;
      gbc.gridy = 2;
      // NONE keeps the preview at its fixed square size instead of stretching to the cell.
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridheight = GridBagConstraints.REMAINDER;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      detailedPanel.add(previewContainer, gbc);
	}

    @Override
    public JComponent[][] getComponents () {
      // Two rows: the label, quick buttons and edit button, then the simple preview.
      return new JComponent[][] {
        { transitionNameLabel, toolbar, editButton },
        { previewContainer }
      };
   }

   @Override
   public boolean addToInspector (InspectorLayout layout) {
      // Same layout as getComponents, added row by row to the inspector; true reports that the
      // editor added itself.
      layout.addRow(transitionNameLabel, toolbar, false, editButton);
      layout.addRow(previewContainer, 0, false);
      return true;
   }

   /**
    * Wraps a preview panel with a box container, handles updating the preview size when UI preferences change.
    * @param previewPanel the preview panel to wrap
    * @return the wrapper
    */
   private JPanel wrapPreviewPanel(SlideShow.TransitionPreviewPanel previewPanel) {
      // A 1x1 grid makes the single preview fill the bordered container.
      JPanel previewContainer = new JPanel(new GridLayout(1, 1, 2, 2));
      previewContainer.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

      // Resizes both previews, not only the one passed in. Each call also registers another
      // preference listener, and this method runs once per wrapped panel.
      updatePreviewPanelSize();

      // update the preview size when UI preferences change
      UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener(this, "updatePreviewPanelSize"));

      previewContainer.add(previewPanel);
      return previewContainer;
   }

   /**
    * Updates the preview panel sizes
    */
   private void updatePreviewPanelSize() {
      // Previews are 80 by 80 pixels, or 50 by 50 on small screens.
      int pixels = 80;
      if (UIPreference.isSmallScreen()) {
         pixels = 50;
      }

      simplePreviewPanel.setPreferredSize(new Dimension(pixels, pixels));
      simplePreviewPanel.setMinimumSize(new Dimension(pixels, pixels));
      detailedPreviewPanel.setPreferredSize(new Dimension(pixels, pixels));
      detailedPreviewPanel.setMinimumSize(new Dimension(pixels, pixels));
   }

	public boolean acceptsSelection () {
      // Predefined settings are always accepted. Otherwise there must be settings and the
      // application frame must be in slide mode.
      if (isSlideShowSettingsPredefined()) {
         return true;
      }

      VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
		if (slideShowSettings == null) {
			return false;
		}

		return "APPLICATION_FRAME_SLIDE_MODE".equals(appFrame.getMode());
	}

	public boolean acceptsObject (DocumentNode obj) {
		return true;
	}

	// update components means check and update the values corresponding to the slide
    @Override
	public void updateComponents () {
		// Raised before touching any control so the listeners ignore the events. The finally block
		// lowers it again on every return, including the early ones.
		updatingControls++;
      try {
        VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
		    // The whole editor is disabled when there are no settings.
		    setEnabled(slideShowSettings != null);
		    if (slideShowSettings == null){
			    return;
		    }

		    Transition transition = slideShowSettings.getTransitionName();
		    TransitionOption transitionOption = slideShowSettings.getTransitionOption();
		    if (transition == null) {
            // A missing transition is shown as an empty selection instead of keeping the old
            // selection.
            transitionNameBox.setSelectedIndex(-1);
		    } else {
            transitionNameBox.setSelectedItem(transition);
        }
			  // The option list is rebuilt for the stored transition, even a null one, before the
			  // stored option is selected.
			  SlideShow.updateTransitionOptions(transition, transitionOptionBox);
        transitionOptionBox.setSelectedItem(transitionOption);

        boolean hideLastButton = false;

        if (UIPreference.isTouchScreen()) {
           // hide the last (split) button on touchscreens
           hideLastButton = true;
        }

        // Uses the JVM default locale. For example, "fr_CA" starts with "fr", so on a Mac the
        // split button is hidden.
        Locale locale = Locale.getDefault();
        if (OSTricks.usingMac && locale.toString().startsWith("fr")) {
           // hide the last (split) button on Mac with a French locale
           hideLastButton = true;
        }
        splitButton.setVisible(!hideLastButton);

        // With no transition, the quick buttons keep their previous selected state.
        if (transition == null) {
          return;
        }
            
		    // Each button is selected only when its transition equals the stored one. Any other
		    // transition leaves all four unselected.
		    motionBlendButton.setSelected(BricTransitionRenderer.MOTION_BLEND.equals(transition));
		    circleButton.setSelected(BricTransitionRenderer.CIRCLE.equals(transition));
		    pushButton.setSelected(BricTransitionRenderer.PUSH.equals(transition));
		    splitButton.setSelected(BricTransitionRenderer.SPLIT.equals(transition));
      } finally {
         updatingControls--;
      }
	}
}
