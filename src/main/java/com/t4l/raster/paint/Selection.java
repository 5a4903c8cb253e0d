/*
 * Holds integer codes for rectangle, oval, lasso and wand selection, plus two dotted key strings.
 */
package com.t4l.raster.paint;

public class Selection {
	public static int MODE_RECT = 0;
	public static int MODE_OVAL = 1;
	public static int MODE_LASSO = 2;
	public static int MODE_WAND = 3;
	
	public static String TYPE_KEY = "selection.type";
	public static String WAND_TOLERANCE = "selection.wand.tolerance";
}
