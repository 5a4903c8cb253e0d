/*
 * Edits a slide show's automatic advance, per-slide duration and looping through two check boxes,
 * a slider and a text label. Control events reach update, which either writes straight into
 * settings given to the constructor or performs an action through the document editor's action
 * manager. updateComponents then copies the settings back into the controls. A slider press takes
 * a lock on the root's "Root.SlideShowDuration" property under a fresh transaction ID, the value
 * is applied once the slider stops adjusting, and the lock is released by an action hook or by the
 * mouse release. The updatingControls counter keeps the listeners quiet while updateComponents
 * sets the controls.
 */
package com.t4l.slideshow.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.LinearFunction;
import com.t4l.prefs.general.UIPreference;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.action.SetSlideShowDurationAction;
import com.t4l.slideshow.action.SetSlideShowLoopingAction;
import com.t4l.swing.BetterSlider;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SlideShowDurationEditor extends SlideShowEditor {
  LocalizedLabel changePicturesLabel = new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.ChangePictures");
  LocalizedLabel durationLabel = new LocalizedLabel();
  LocalizedCheckBox repeatCheckBox = new LocalizedCheckBox("SlideShow.Repeat");
  LocalizedCheckBox automaticAdvanceCheckBox = new LocalizedCheckBox("SlideShow.AutomaticAdvance");
  BetterSlider durationSlider = new BetterSlider(0, 100);

  /**
   * Pairs MIN_DURATION with the slider minimum and MAX_DURATION with its maximum. evaluate turns
   * milliseconds into a slider position and evaluateInverse turns a position back. On a straight
   * line through those points, position 50 gives 250 + 50 × 9750 / 100 = 5125 ms. The block must
   * come after the durationSlider field so the slider exists when its bounds are read.
   */
  LinearFunction durationToSliderFunction;
  {
    durationToSliderFunction = new LinearFunction(MIN_DURATION, durationSlider
        .getMinimum(), MAX_DURATION, durationSlider.getMaximum());
  }

  /**
   * Above zero while updateComponents is writing into the controls. Without this guard, setValue
   * on the slider would fire change events that are taken as user edits and sent back into the
   * settings.
   */
  int updatingControls=0;
  
  /**
   * Rows of label and control cells; a null first cell leaves the label column empty for that row.
   */
  public JComponent[][] getComponents() {
    return new JComponent[][]{
        {null,automaticAdvanceCheckBox},
        {changePicturesLabel,durationSlider},
        {null,durationLabel},
        {null, repeatCheckBox}
    };
  }
    
  private static final int MIN_DURATION = 250;
  private static final int MAX_DURATION = 10000;
  
  /**
   * Works out what changed from which control fired. With predefined settings the value is set
   * directly and no action is made; otherwise one action is built and performed. Any exception is
   * logged rather than thrown into the Swing event.
   */
  protected void update(Object source) {
    if (updatingControls > 0) return;
    try {
      Action action = null;
      Action.InitiatingActionContext context = getDocumentEditor().getActionManager().newActionContext();
      if (source == repeatCheckBox) {
        if (isSlideShowSettingsPredefined()) {
          getSlideShowSettings().setLooping(repeatCheckBox.isSelected());
          updateComponents();
        } else
          action = new SetSlideShowLoopingAction(context,repeatCheckBox.isSelected());
      } else if (source == automaticAdvanceCheckBox) {
        boolean manually = !automaticAdvanceCheckBox.isSelected();
        if (isSlideShowSettingsPredefined()) {
          getSlideShowSettings().setChangingManually(manually);
          updateComponents();
        } else
          action = new SetSlideShowDurationAction(context,new Boolean(manually), null);
      } else if (source == durationSlider) {
        int sliderValue = durationSlider.getValue();
        // The cast drops the fractional milliseconds returned by evaluateInverse.
        int duration = (int) durationToSliderFunction.evaluateInverse(sliderValue);
        if (isSlideShowSettingsPredefined()) {
          getSlideShowSettings().setDefaultSlideDurationInMillis(duration);
          updateComponents();
        } else
          action = new SetSlideShowDurationAction(context,null,new Long(duration));
      }
      if (action != null) {
    	  // When a slider press holds the lock, the hook releases it with the same transaction ID
    	  // and property set once the action runs. It also clears the ID, so mouseReleased does
    	  // not release the lock a second time.
    	  if (sliderTransactionID != -1L)
    		  action.addActionHook(new ActionHook() {
    			  public void run(Action.ActionContext context,Action action) {
    				  context.getDocumentEditor().getActionManager().releaseLocks(sliderTransactionID, 
    						  DocumentNodeLock.lockProperties("Root.SlideShowDuration", SlideShowDurationEditor.this.getDocumentEditor().getDocument().getRoot()));
    				  sliderTransactionID = -1L;
    			  }
    		  });
        getDocumentEditor().getActionManager().perform(action);
      }
      updateComponents();
    } catch (Exception e) {
      ErrorManager.println(e);
    }
  }
  
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      update(e.getSource());
    }
  };
  
  /**
   * True once the slider has reported an adjusting value since the last press.
   */
  boolean sliderDragging = false;
  /**
   * The transaction whose lock is held, or -1 when none is.
   */
  long sliderTransactionID = -1L;
  
  /**
   * While the value is adjusting only the drag flag is set, so the settings are not changed on
   * every step; the final non-adjusting event applies the value. updateComponents still runs on
   * each event so the label follows the thumb.
   */
  ChangeListener durationChangeListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      if (updatingControls > 0) return;
      if (durationSlider.getValueIsAdjusting())
    	  doDrag();
      else
    	  finishDrag();
      updateComponents();
    }
    private void doDrag() {
    	sliderDragging = true;
    }
    
    private void finishDrag() {
    	// Applies the value only when a press acquired the lock; otherwise the change never
    	// reaches update.
    	if (sliderTransactionID != -1L)
    		update(durationSlider);
    	sliderDragging = false;
    }
  };
  
  LocalizedString afterString = new LocalizedString.Basic("SlideShowDurationEditor.After");
  LocalizedString secondString = new LocalizedString.Basic("SlideShowDurationEditor.Second");
  LocalizedString secondsString = new LocalizedString.Basic("SlideShowDurationEditor.Seconds");

  /**
   * Below 500 ms shows "0.25" and below 1000 ms shows "0.5"; anything else shows whole seconds
   * rounded down. So 5125 ms shows "5" with the plural word, while 1000 to 1999 ms show "1" with
   * the singular word.
   */
  private LocalizedString durationToString(int millis) { 
    String durString = "";
    if (millis < 500)
      durString = "0.25";
    else if (millis < 1000)
      durString = "0.5";
    else durString = Integer.toString(millis/1000);
    return new LocalizedString.Complex().append(afterString).append(" ").append(durString).append(" ").append(
        millis/1000 == 1 ? secondString : secondsString);
  }
  
  public SlideShowDurationEditor(ApplicationFrame frame,Inspector inspector,VisualCanvasSlideShowSettings settings) {
    super(frame,inspector,settings);
    
    // Keeps the preferred height but shrinks the preferred width to 10 pixels, leaving the width
    // to the layout.
    durationSlider.setPreferredSize(new Dimension(10,durationSlider.getPreferredSize().height));
    durationSlider.addChangeListener(durationChangeListener);
    repeatCheckBox.addActionListener(actionListener);
    automaticAdvanceCheckBox.addActionListener(actionListener);
    durationSlider.addMouseListener(new MouseAdapter() {
    	// Each press starts a new transaction. If the lock is refused the ID stays -1, so a drag
    	// cannot apply a value.
    	public void mousePressed(final MouseEvent e) {
    		sliderDragging = false;
    		sliderTransactionID = -1L;
            long transactionID = Action.ActionIDGenerator.nextLong();
            if (getDocumentEditor().getActionManager().acquireLocks(transactionID,
                    DocumentNodeLock.lockProperties("Root.SlideShowDuration", getDocumentEditor().getDocument().getRoot())))
            	sliderTransactionID = transactionID;
            else // lock not acquired: send the slider a release event to end the press
	    		MiscAWT.runInEventDispatchThread(false, new Runnable() {
	    			public void run() {
	    				durationSlider.dispatchEvent(
	    						new MouseEvent(durationSlider, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, e.getX(), e.getY(),
	    								0, false));
	    			}
	    		});
    	}
    	
        public void mouseReleased(final MouseEvent e) {
            // If a drag took place, the release happens in the action hook; this path covers a
            // click with no drag, and predefined settings, where no action or hook is made.
            if (!sliderDragging && sliderTransactionID != -1L) {
	            getDocumentEditor().getActionManager().releaseLocks(sliderTransactionID, 
	          		  DocumentNodeLock.lockProperties("Root.SlideShowDuration", getDocumentEditor().getDocument().getRoot()));
	            sliderTransactionID = -1L;
            }
        }
    });
    // Sets the initial tooltip text.
    updateEditorLocale(null);
  }
  
  public boolean shouldShow() {
    return true;
  }
  
  /**
   * Predefined settings are always accepted; otherwise the document must supply settings and the
   * frame must be in slide mode.
   */
  public boolean acceptsSelection() {
    if (isSlideShowSettingsPredefined()) return true;
    VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
    if (slideShowSettings == null) return false;
    return "APPLICATION_FRAME_SLIDE_MODE".equals(appFrame.getMode());
  }
  
  public boolean acceptsObject(DocumentNode obj) {
    return true;
  }
  
  public void updateComponents() {
    updatingControls++;
    try {
    VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
    // With no settings, every non-label control is disabled and nothing else changes; the finally
    // block still lowers the counter.
    setEnabled(slideShowSettings != null);
    if (slideShowSettings == null)
      return;
    // While a press holds the lock, the controls show the slider's own position instead of the
    // stored duration, so the slider is not pulled back to the old value mid-drag.
    if (sliderTransactionID != -1L) {
        int millis = (int)durationToSliderFunction.evaluateInverse(durationSlider.getValue());
    	String durationText = durationToString(millis).getLocalizedText();
        // Hands the slider UI the same text as the label; the label itself is hidden when the
        // touch screen preference is on.
        durationSlider.putClientProperty("TouchableSliderUI.displayedText", durationText);
    	durationLabel.setVisible(!UIPreference.isTouchScreen());
    	durationLabel.setText(durationText);
    } else {
	    automaticAdvanceCheckBox.setSelected(slideShowSettings.isChangingAutomatically());
	    float duration = slideShowSettings.getDefaultSlideDurationInMillis();
	    String durationText = durationToString((int) duration).getLocalizedText();
        durationSlider.putClientProperty("TouchableSliderUI.displayedText", durationText);
	    durationLabel.setVisible(!UIPreference.isTouchScreen());
	    durationLabel.setText(durationText);
	    // Stored durations outside 250 to 10000 ms map past the slider range and are clamped. For
	    // example, 20000 ms lands near 202 and is set to 100.
	    int sliderValue = (int) durationToSliderFunction.evaluate(duration);
	    if (sliderValue < durationSlider.getMinimum()) 
	      sliderValue = durationSlider.getMinimum();
	    if (sliderValue > durationSlider.getMaximum()) 
	      sliderValue = durationSlider.getMaximum();
	    
	    durationSlider.setValue(sliderValue);
    }
	    // The slider, label and repeat box are enabled only while automatic advance is checked.
	    durationSlider.setEnabled(automaticAdvanceCheckBox.isSelected());
	    durationLabel.setEnabled(automaticAdvanceCheckBox.isSelected());
	    repeatCheckBox.setEnabled(automaticAdvanceCheckBox.isSelected());
	    // Repeat shows unchecked whenever it is disabled, even if the settings still loop.
	    repeatCheckBox.setSelected(slideShowSettings.isLooping() && repeatCheckBox.isEnabled());
    } finally {
    updatingControls--;
    }
  }

  /**
   * Reloads the slider tooltip from the string table so it follows a locale change.
   */
  public void updateEditorLocale(Locale l) {
	  super.updateEditorLocale(l);
	  durationSlider.setToolTipText(Strings.Get("SlideShow.DurationSliderTip"));
  }
}
