/*
 * Defines a low-priority general-group preference made of three boolean options, each deciding
 * whether the tool changes after a freehand, polygon or other shape is finished.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

public class DrawingShapePreference extends BasicPreference {

	private static final String DRAWING_SHAPE_PREFERENCE_NAME = "Preference.DrawingShape";
	/**
	 * Public keys let other code look up the stored values under the names given to the options.
	 */
	public static final String CHANGE_TOOLS_AFTER_FREEHAND_COMPLETION = "changeToolsAfterFreehandCompletion";
	public static final String CHANGE_TOOLS_AFTER_POLYGON_COMPLETION = "changeToolsAfterPolygonCompletion";
	public static final String CHANGE_TOOLS_AFTER_SHAPE_COMPLETION = "changeToolsAfterShapeCompletion";										 
	
	/**
	 * The last argument of each option is its default: freehand starts false, while polygon and
	 * shape completion start true.
	 */
	private static final PreferenceOption[] options = new PreferenceOption[] {
		new BooleanOption(CHANGE_TOOLS_AFTER_FREEHAND_COMPLETION, "prefsChangeToolsAfterFreehandLabel", "prefsChangeToolsAfterFreehandTip", false),
	  new BooleanOption(CHANGE_TOOLS_AFTER_POLYGON_COMPLETION, "prefsChangeToolsAfterPolygonLabel", "prefsChangeToolsAfterPolygonTip", true),
		new BooleanOption(CHANGE_TOOLS_AFTER_SHAPE_COMPLETION, "prefsChangeToolsAfterShapeLabel", "prefsChangeToolsAfterShapeTip", true)
	};

	public DrawingShapePreference() {
		super(DRAWING_SHAPE_PREFERENCE_NAME, options, PreferenceGroup.GENERAL_GROUP, Preference.LOW_PRIORITY);
	}
	
	
}
