package com.t4l.transition;

import com.welvovo.animation2d.Animation2D;

import java.io.Serializable;

public class BricTransition extends Transition implements Serializable {
  /** class of the first transition's implementation */
  Class type;

  /** performance rating of this transition */
  int performance;

  /** one animation per option; mirrors the options array */
  Animation2D[] transitions;

  /** whether this transition is opaque */
  boolean         isOpaque   = true;

  public BricTransition(String nameKey, Animation2D transition) {
    this(0, nameKey, transition);
  }

  public BricTransition(int performance, String nameKey, Animation2D transition) {
    // A null option name list leaves the single animation as the only choice.
    this(performance, nameKey, null, new Animation2D[] {transition});
  }

  /**
   * Get transition animation 2D that implements the given transition option.
   * Returns the first animation when there is no choice to make, and null if the option is unknown.
   */
  public Animation2D getTransition2D(TransitionOption option) {
    // A single option, no options, or a null option all resolve to the first animation without
    // comparing, so transitions must hold at least one element.
    if (option == null || options.length == 1 || options.length == 0) {
      return transitions[0]; 
    }
    for (int i = 0; i < options.length; i++) {
      // options and transitions are matched by index, so transitions needs at least as many
      // entries as options or a match past its end throws.
      if(options[i].equals(option)) {
        return transitions[i];
      }
    }          
    
    // Reached only when several options exist and none equals the given one.
    return null;
  }

  /**
   * For debugging only
   */
  public String debug() {
    String list = "";
    for (int i = 0; i < transitions.length; i++) {
      if(i == 0) {
        list = transitions[i].toString();
      }
      else {
        list = list + ", " + transitions[i];
      }
    }
    return "BricTransition[ type = " + type + " {" + list + " }]";
  }
  /**
   * Creates a transition with performance rating 0.
   * 
   * @param nameKey transitions name key
   * @param optionNames options this transition has
   * @param transitions actual transitions for each option. Both options and transitions arrays are mirrored
   */
  public BricTransition(String nameKey, String[] optionNames, Animation2D[] transitions) {
    this(0, nameKey, optionNames, transitions);
  }

  
  /**
   * Executes the long version of this constructor with 0.5 preview progress and opaque set to true.
   */
  public BricTransition(int performance, String nameKey, String[] optionNames, Animation2D[] transitions) {
    // Preview is taken halfway, for example at 0.5 of the animation.
    this(performance, nameKey, optionNames, transitions, 0.5f, true);
  }
      
 
  /**
   * Basic constructor
   * @param performance performance rating
   * @param nameKey transitions name key
   * @param optionNames options this transition has
   * @param transitions actual transitions for each option
   * @param previewProgress progress of the transition animation at which the preview is taken
   * @param opaque whether this transition is opaque
   */
  public BricTransition(int performance, String nameKey, String[] optionNames, Animation2D[] transitions, float previewProgress, boolean opaque) {
    super(nameKey, optionNames, previewProgress);
    // type comes only from transitions[0], so a null or empty transitions array fails here with
    // NullPointerException or ArrayIndexOutOfBoundsException before any field is set.
    this.type             = transitions[0].getClass();
    this.performance      = performance;
    // The array is stored as given, not copied.
    this.transitions      = transitions;
    this.isOpaque         = opaque;
  }
  
  
}
