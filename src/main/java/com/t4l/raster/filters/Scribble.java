/*
 * A Stipple that draws with the scribble pattern and offers no editor: getEditor returns null and
 * setEditor does nothing.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;

public class Scribble extends Stipple {
    public Scribble() {
        super();
        pattern = PATTERN_SCRIBBLE;
    }

    @Override
    public String getName() { return "fxScribble"; }
    @Override
    public ImageFilterEditor getEditor() { return null; }
    @Override
    public void setEditor(ImageFilterEditor e) {}

    

}
