/*
 * Collects the settings an object animation editor shares: string keys for labels, tooltips and
 * choice lists, numeric defaults and limits for spinners and sliders, and property names.
 * Interface fields are implicitly public, static and final, so a class that implements this
 * interface can use every name unqualified, and nothing here holds state or runs code. Several int
 * constants are positions in the String arrays declared next to them, so each array's order and
 * its index constants must change together.
 */
package com.t4l.editor;

public interface ObjAnimationPropertiesConstants {
  //Property display labels
  static final String LABEL_PATH = "objAnimLabels.path";
  /**
   * Each label value is a dotted key rather than display text, and the same holds for the choice
   * and tooltip constants below.
   */
  static final String LABEL_DURATION = "objAnimLabels.duration";
  static final String LABEL_TRIGGER = "objAnimLabels.trigger";
  static final String LABEL_DELAY = "objAnimLabels.delay";
  static final String LABEL_TIMING = "objAnimLabels.timing";
  static final String LABEL_LOOP = "objAnimLabels.loop";
  static final String LABEL_SIZE = "objAnimLabels.size";
  static final String LABEL_STRETCH = "objAnimLabels.stretch";
  static final String LABEL_FADE = "objAnimLabels.fade";
  static final String LABEL_SECONDS_ABBREV = "objAnimLabels.seconds.abbrev";
  static final String LABEL_PREVIEW_SECTION = "objAnimLabels.preview.section";
  static final String LABEL_PREVIEW = "objAnimLabels.preview";

  /**
   * These six keys are listed in PATH_TYPE_SELECTION_TEXT, and their order there fixes the meaning
   * of the path index constants.
   */
  static final String PATH_TYPE_NONE = "objAnimProps.path.none";
  static final String PATH_TYPE_CUSTOM = "objAnimProps.path.custom";
  static final String PATH_TYPE_LINE = "objAnimProps.path.line";
  static final String PATH_TYPE_ARC = "objAnimProps.path.arc";
  static final String PATH_TYPE_OVAL = "objAnimProps.path.oval";
  static final String PATH_TYPE_RECTANGLE = "objAnimProps.path.rectangle";

  static final String PATH_SELECTION_TOOLTIP = "objAnimDetail.pathComboboxTip";

  static final String CREATE_PATH = "objAnimProps.create.path";
  static final String CREATE_PATH_TOOLTIP = "objAnim.createPathButtonTip";

  static final String SELECT_TRIGGER = "objAnimProps.select.trigger";
  static final String SELECT_TRIGGER_TOOLTIP = "objAnim.selectTriggerButtonTip";

  /**
   * These five keys are listed in TIMING_SELECTION_TEXT, and their order there gives the
   * TIMING_IDX_ values.
   */
  static final String TIMING_TYPE_EASE_IN_OUT = "objAnimProps.timing.easeInOut";
  static final String TIMING_TYPE_CONSTANT = "objAnimProps.timing.constant";
  static final String TIMING_TYPE_ACCELERATE = "objAnimProps.timing.accelerate";
  static final String TIMING_TYPE_DECELERATE = "objAnimProps.timing.decelerate";
  static final String TIMING_TYPE_BOUNCE = "objAnimProps.timing.bounce";

  static final String TIMING_SELECTION_TOOLTIP = "objAnimDetail.timingComboboxTip";

  // strings / keys used to identify looping option chosen by user
  static final String LOOP_TYPE_REVERSE = "objAnimProps.loop.reverse";
  static final String CYCLES_CONTINUOUS = "objAnimProps.cycles.continuous";
  static final String CYCLES_01 = "objAnimProps.cycles.01";
  static final String CYCLES_02 = "objAnimProps.cycles.02";
  static final String CYCLES_03 = "objAnimProps.cycles.03";
  static final String CYCLES_04 = "objAnimProps.cycles.04";
  static final String CYCLES_05 = "objAnimProps.cycles.05";
  static final String CYCLES_06 = "objAnimProps.cycles.06";
  static final String CYCLES_07 = "objAnimProps.cycles.07";
  static final String CYCLES_08 = "objAnimProps.cycles.08";
  static final String CYCLES_09 = "objAnimProps.cycles.09";
  static final String CYCLES_10 = "objAnimProps.cycles.10";

  static final String LOOP_CYCLES_TOOLTIP = "objAnimDetail.loopCyclesComboboxTip";

  // strings / keys used to identify trigger option chosen by user
  static final String TRIGGER_SELECTION_DELAY = "objAnimProps.trigger.delay";
  static final String TRIGGER_SELECTION_SELECT = "objAnimProps.trigger.select";
  static final String TRIGGER_SELECTION_CANVAS = "objAnimProps.trigger.canvas";

  static final String TRIGGER_SELECTION_TOOLTIP = "objAnimDetail.triggerComboboxTip";

  static final String SIZE_SPINNER_TOOLTIP = "objAnimDetail.sizeSpinnerTip";
  static final String STRETCH_SLIDER_TOOLTIP = "objAnimDetail.stretchSliderTip";

  //fade values
  static final String FADE_NONE = "objAnimProps.fade.none";
  static final String FADE_IN = "objAnimProps.fade.in";
  static final String FADE_OUT = "objAnimProps.fade.out";
  static final String FADE_COMBOBOX_TOOLTIP = "objAnimDetail.fadeComboBoxTip";

  static final String PREVIEW_REWIND_TOOLTIP = "objAnimDetail.preview.rewind";
  static final String PREVIEW_PLAY_TOOLTIP = "objAnimDetail.preview.play";
  static final String PREVIEW_PAUSE_TOOLTIP = "objAnimDetail.preview.pause";
  static final String PREVIEW_SLIDER_TOOLTIP = "objAnimDetail.preview.slider";

  /**
   * At this rate the initial 5-second duration spans 5 × 30 = 150 frames.
   */
  static final int DEFAULT_FRAMES_PER_SECOND = 30;
  static final double INITIAL_DURATION_SECONDS = 5;
  /**
   * Duration runs from 1 to 60 seconds in 0.5-second steps, which gives (60 − 1) / 0.5 + 1 = 119
   * possible values.
   */
  static final double MINIMUM_DURATION_SECONDS = 1.0;
  static final double MAXIMUM_DURATION_SECONDS = 60.0;
  static final double DURATION_INCREMENT_SECONDS = 0.5;
  static final double INITIAL_DELAY_SECONDS = 0.0;
  /**
   * Delay runs from 0 to 30 seconds in 0.5-second steps, which gives 61 possible values, starting
   * at 0.
   */
  static final double MINIMUM_DELAY_SECONDS = 0.0;
  static final double MAXIMUM_DELAY_SECONDS = 30.0;
  static final double DELAY_INCREMENT_SECONDS = 0.5;
  static final String[] TRIGGER_SELECTION_TEXT = {TRIGGER_SELECTION_DELAY,
    TRIGGER_SELECTION_SELECT, TRIGGER_SELECTION_CANVAS};
  /**
   * Index 0 of TRIGGER_SELECTION_TEXT is TRIGGER_SELECTION_DELAY, so the delay trigger is the
   * default.
   */
  static final int DEFAULT_TRIGGER_IDX = 0;
  static final String[] PATH_TYPE_SELECTION_TEXT = {PATH_TYPE_NONE, PATH_TYPE_CUSTOM,
    PATH_TYPE_LINE, PATH_TYPE_ARC, PATH_TYPE_OVAL, PATH_TYPE_RECTANGLE};
  static final String DEFAULT_PATH_TYPE = PATH_TYPE_LINE;
  static final int DEFAULT_PATH_TYPE_IDX = 2;
  /**
   * PATH_TYPE_NONE is the first entry of PATH_TYPE_SELECTION_TEXT, hence 0.
   */
  static final int PATH_TYPE_NONE_IDX = 0;
  /**
   * Equal horizontal and vertical offsets make the default line run diagonally, 300 across and 300
   * down.
   */
  static final int DEFAULT_LINE_END_OFFSET_H = 300;
  static final int DEFAULT_LINE_END_OFFSET_V = 300;
  static final int DEFAULT_ARC_WIDTH = 120;
  static final int DEFAULT_ARC_HEIGHT = 200;
  static final int DEFAULT_SPIRAL_COIL_GAP = 50;
  static final int DEFAULT_RECTANGLE_WIDTH = 500, DEFAULT_RECTANGLE_HEIGHT = 300;
  static final int DEFAULT_OVAL_WIDTH = 500, DEFAULT_OVAL_HEIGHT = 300;
  static final int DEFAULT_SPIRAL_SMALL_RADIUS = 0;
  static final int DEFAULT_SPIRAL_BIG_RADIUS = 800;
  static final int DEFAULT_SPIRAL_SMALL_ANGLE = 80;
  static final int DEFAULT_SPIRAL_BIG_ANGLE = -80;
  /**
   * Has eleven entries with continuous at index 0, so index n selects n cycles for n from 1 to 10.
   */
  static final String[] CYCLE_SELECTION_TEXT_INCLUDING_CONTINUOUS =
    {CYCLES_CONTINUOUS,
    CYCLES_01,
    CYCLES_02,
    CYCLES_03,
    CYCLES_04,
    CYCLES_05,
    CYCLES_06,
    CYCLES_07,
    CYCLES_08,
    CYCLES_09,
    CYCLES_10};

  /**
   * Has ten entries with no continuous choice, so index n selects n + 1 cycles.
   */
  static final String[] CYCLE_SELECTION_TEXT_NOT_INCLUDING_CONTINUOUS =
    {
    CYCLES_01,
    CYCLES_02,
    CYCLES_03,
    CYCLES_04,
    CYCLES_05,
    CYCLES_06,
    CYCLES_07,
    CYCLES_08,
    CYCLES_09,
    CYCLES_10};
  /**
   * Index 0 means a single cycle only in CYCLE_SELECTION_TEXT_NOT_INCLUDING_CONTINUOUS. In the
   * array that includes continuous, index 0 is CYCLES_CONTINUOUS.
   */
  static final int DEFAULT_LOOP_CYCLES_IDX = 0; // only once by default
  /**
   * Negative, so it cannot be confused with any real cycle count from 1 to 10.
   */
  static final int CYCLE_CONTINUOUSLY = -999;
  /**
   * Index 1 gives one cycle in CYCLE_SELECTION_TEXT_INCLUDING_CONTINUOUS, where index 0 is
   * continuous.
   */
  static final int DEFAULT_ROTATION_SPINS_IDX = 1; // one spin by default
  static final int DEFAULT_COLOR_CYCLES_IDX = 1; // one cycle by default

  static final String[] TIMING_SELECTION_TEXT =
    {
    TIMING_TYPE_EASE_IN_OUT,
    TIMING_TYPE_CONSTANT,
    TIMING_TYPE_ACCELERATE,
    TIMING_TYPE_DECELERATE,
    TIMING_TYPE_BOUNCE};
  /**
   * These values must match the positions of the keys in TIMING_SELECTION_TEXT. Reordering that
   * array without renumbering them changes which timing each index selects.
   */
  static final int TIMING_IDX_EASE_IN_OUT = 0;
  static final int TIMING_IDX_CONSTANT = 1;
  static final int TIMING_IDX_ACCELERATE = 2;
  static final int TIMING_IDX_DECELERATE = 3;
  static final int TIMING_IDX_BOUNCE = 4;
  static final int DEFAULT_TIMING_IDX = TIMING_IDX_EASE_IN_OUT;

  /**
   * Size runs from 0 to 1000 percent in steps of 10, which gives 101 values, and it starts at 100.
   */
  static final int INITIAL_SIZE_PERCENT = 100;
  static final int MINIMUM_SIZE_PERCENT = 0;
  static final int MAXIMUM_SIZE_PERCENT = 1000;
  static final int SIZE_INCREMENT_PERCENT = 10;

  /**
   * Stretch is symmetric around 0, and the ±95 limits keep it short of a full ±100 percent.
   */
  static final int MINIMUM_STRETCH_PERCENT = -95;
  static final int MAXIMUM_STRETCH_PERCENT = 95;
  static final int INITIAL_STRETCH_PERCENT = 0;

  /**
   * Initial and final opacity are both 1.0, so by default an object stays fully opaque from start
   * to end.
   */
  static final boolean INITIAL_FADE_VALUE = false;
  static final double INITIAL_OPACITY_VALUE = 1.0;
  static final double FINAL_OPACITY_VALUE = 1.0;

  static final int INITIAL_ROTATION_VALUE = 0;
  /**
   * The limit of 720 degrees is two full turns either way, and steps of 10 give 144 positions on
   * each side of 0.
   */
  static final int MINIMUM_NEGATIVE_ROTATION = -720; // in degrees
  static final int MAXIMUM_POSITIVE_ROTATION = 720;
  static final int ROTATION_INCREMENT_DEGREES = 10;

  /**
   * From 0 to either limit takes 128 / 8 = 16 steps.
   */
  static final int MINIMUM_BRIGHTNESS = -128; //max darkness
  static final int MAXIMUM_BRIGHTNESS = 128;
  static final int INITIAL_BRIGHTNESS = 0;
  static final int BRIGHTNESS_INCREMENT = 8;

  static final int PREVIEW_SLIDER_MINIMUM = 0;
  /**
   * 1000 is the upper end of the slider's integer scale, so 500 is its midpoint.
   */
  static final int PREVIEW_SLIDER_MAXIMUM = 1000;

  static final int SLIDER_NO_BORDER = 0;
  static final int SLIDER_BOTTOM_BORDER = 5;

  /**
   * These codes start at 1 and follow a different order from TRIGGER_SELECTION_TEXT. For example,
   * delay is index 0 there but TRIGGER_TYPE_DELAY is 2, so a list index must not be used as a
   * trigger type.
   */
  static final int TRIGGER_TYPE_COMPONENT = 1;
  static final int TRIGGER_TYPE_DELAY = 2;
  static final int TRIGGER_TYPE_PAGE = 3;

  static final int PREFERRED_SLIDER_WIDTH = 80; //pixels

  // Format string used for JTextField fields when one digit after decimal point is needed.
  // Format for one digit after decimal point is given by "#0.0" where there must be at least one
  // digit before the point. For example, 0.7 is shown and not .7
  static final String FORMAT_ONE_DECIMAL_PLACE = "#0.0";

  // sentinel for a double value that has not been set yet
  static final double UNINITIALIZED_DOUBLE = Double.MIN_VALUE;
  /**
   * These plain identifiers name animation properties, separate from the dotted display keys
   * above. PROPERTY_TIMING holds "timingIdx", so matching by string must use the constant rather
   * than the word "timing".
   */
  static final String PROPERTY_ACTIVE = "active";
  static final String PROPERTY_PATH_SHAPE = "shape";
  static final String PROPERTY_PATH_TYPE = "pathType";
  static final String PROPERTY_DURATION = "duration";
  static final String PROPERTY_TRIGGER = "trigger";
  static final String PROPERTY_INITIAL_DELAY = "initialDelay";
  static final String PROPERTY_TIMING = "timingIdx";
  static final String PROPERTY_LOOPING = "looping";
  static final String PROPERTY_RELATIVE_TIME = "relativeTime";
  static final String PROPERTY_OSCILLATING = "oscillating";
  static final String PROPERTY_LOOP_CYCLES = "loopCycles";
  static final String PROPERTY_LOOP_CTR = "loopCtr";
  static final String PROPERTY_SCALE_X = "scaleX";
  static final String PROPERTY_SCALE_Y = "scaleY";
  static final String PROPERTY_ROTATION = "rotation";
  static final String PROPERTY_SPIN_CYCLES = "spinCycles";
  static final String PROPERTY_FADING = "fading";
  static final String PROPERTY_INITIAL_OPACITY = "initialOpacity";
  static final String PROPERTY_FINAL_OPACITY = "finalOpacity";
  static final String PROPERTY_FILTER = "filter";
  static final String PROPERTY_COLOR_CYCLES = "colorCycles";
  static final String PROPERTY_TRIGGER_TYPE = "triggerType";
}
