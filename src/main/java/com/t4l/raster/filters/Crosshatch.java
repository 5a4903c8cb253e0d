/*
 * A Stipple that sets its pattern to PATTERN_CROSSHATCH after the parent constructor runs and has
 * no editor: getEditor returns null and setEditor ignores its argument.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;

public class Crosshatch extends Stipple {
    public Crosshatch() {
        super();
        pattern = PATTERN_CROSSHATCH;
    }

    public String getName() {
        return "fxCrosshatch";
    }

    public ImageFilterEditor getEditor() {
        return null;
    }

    public void setEditor(ImageFilterEditor editor) {
        //do nothing
    }
}
