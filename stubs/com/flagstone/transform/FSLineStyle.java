/*
 * FSLineStyle: how the outline of a shape is drawn.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.linestyle.LineStyle;
import com.flagstone.transform.linestyle.LineStyle1;
import com.flagstone.transform.linestyle.MorphLineStyle;

import java.util.ArrayList;
import java.util.List;

public abstract class FSLineStyle {
    /** The line style this one was decoded from, or null for one made by the program. */
    LineStyle origin;

    /** The line style that encodes this one. */
    LineStyle toLineStyle() {
        // Line styles built by the program throw here unless a subclass overrides this; Transform
        // 2 encodes any line style.
        if (origin == null)
            throw new IllegalStateException(getClass().getSimpleName() + " cannot be encoded");
        return origin;
    }

    static FSLineStyle from(LineStyle l) {
        FSLineStyle r;
        if (l instanceof LineStyle1) {
            LineStyle1 s = (LineStyle1) l;
            r = new FSSolidLine(s.getWidth(), FSColor.from(s.getColor()));
        } else if (l instanceof MorphLineStyle) {
            MorphLineStyle m = (MorphLineStyle) l;
            r = new FSMorphSolidLine(m.getStartWidth(), m.getEndWidth(), FSColor.from(m.getStartColor()),
                    FSColor.from(m.getEndColor()));
        } else {
            // Line styles the renderer does not draw (those of DefineShape4) are kept for encoding only.
            r = new FSLineStyle() {
            };
        }
        r.origin = l;
        return r;
    }

    static ArrayList from(List<? extends LineStyle> lines) {
        ArrayList r = new ArrayList();
        if (lines != null)
            for (LineStyle l : lines)
                r.add(from(l));
        return r;
    }

    static <T extends LineStyle> List<T> toLineStyles(List lines) {
        List<T> r = new ArrayList<T>();
        if (lines != null)
            for (Object l : lines)
                r.add((T) ((FSLineStyle) l).toLineStyle());
        return r;
    }
}
