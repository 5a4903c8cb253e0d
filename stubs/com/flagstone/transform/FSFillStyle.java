/*
 * FSFillStyle: how a shape is filled.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.BitmapFill;
import com.flagstone.transform.fillstyle.FillStyle;
import com.flagstone.transform.fillstyle.GradientFill;
import com.flagstone.transform.fillstyle.GradientType;
import com.flagstone.transform.fillstyle.MorphBitmapFill;
import com.flagstone.transform.fillstyle.MorphGradient;
import com.flagstone.transform.fillstyle.MorphGradientFill;
import com.flagstone.transform.fillstyle.MorphSolidFill;
import com.flagstone.transform.fillstyle.SolidFill;

import java.util.ArrayList;
import java.util.List;

public abstract class FSFillStyle {
    /** The fill style this one was decoded from, or null for one made by the program. */
    FillStyle origin;

    /** The fill style that encodes this one. */
    FillStyle toFillStyle() {
        if (origin == null)
            throw new IllegalStateException(getClass().getSimpleName() + " cannot be encoded");
        return origin;
    }

    static FSFillStyle from(FillStyle f) {
        FSFillStyle r;
        if (f instanceof SolidFill) {
            r = new FSSolidFill(FSColor.from(((SolidFill) f).getColor()));
        } else if (f instanceof BitmapFill) {
            BitmapFill b = (BitmapFill) f;
            r = new FSBitmapFill(FSBitmapFill.type(b.isTiled(), b.isSmoothed()), b.getIdentifier(),
                    FSCoordTransform.from(b.getTransform()));
        } else if (f instanceof GradientFill) {
            GradientFill g = (GradientFill) f;
            r = new FSGradientFill(gradientType(g.getType()), FSCoordTransform.from(g.getTransform()),
                    FSGradient.from(g.getGradients()));
        } else if (f instanceof MorphSolidFill) {
            MorphSolidFill m = (MorphSolidFill) f;
            r = new FSMorphSolidFill(FSColor.from(m.getStartColor()), FSColor.from(m.getEndColor()));
        } else if (f instanceof MorphBitmapFill) {
            MorphBitmapFill m = (MorphBitmapFill) f;
            r = new FSMorphBitmapFill(m.getIdentifier(), FSCoordTransform.from(m.getStartTransform()),
                    FSCoordTransform.from(m.getEndTransform()));
        } else if (f instanceof MorphGradientFill) {
            MorphGradientFill m = (MorphGradientFill) f;
            List<com.flagstone.transform.fillstyle.Gradient> start = new ArrayList<com.flagstone.transform.fillstyle.Gradient>();
            for (MorphGradient g : m.getGradients())
                start.add(g.getStart());
            r = new FSMorphGradientFill(gradientType(m.getType()), FSCoordTransform.from(m.getStartTransform()),
                    FSCoordTransform.from(m.getEndTransform()), FSGradient.from(start));
        } else {
            // Fills the renderer does not draw (focal gradients) are kept for encoding only.
            r = new FSFillStyle() {
            };
        }
        r.origin = f;
        return r;
    }

    static ArrayList from(List<FillStyle> fills) {
        ArrayList r = new ArrayList();
        if (fills != null)
            for (FillStyle f : fills)
                r.add(from(f));
        return r;
    }

    static List<FillStyle> toFillStyles(List fills) {
        List<FillStyle> r = new ArrayList<FillStyle>();
        if (fills != null)
            for (Object f : fills)
                r.add(((FSFillStyle) f).toFillStyle());
        return r;
    }

    /** 16 for a linear gradient, 18 for a radial one, as in SWF. */
    private static int gradientType(GradientType t) {
        return t == GradientType.RADIAL ? 18 : 16;
    }
}
