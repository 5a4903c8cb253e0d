/*
 * Treats a group of shapes as one shape for fill and stroke. Getters read the last child, and
 * setters push the value to every child. Five boolean flags record whether all children share
 * stroke paint, stroke, stroke-active, fill-active and fill. proofVisualShapeProperties computes
 * the flags after parse-based construction and after assign from a source that is not a
 * VisualShapeGroup. Each setter sets its own flag afterwards. A nested VisualShapeGroup counts as
 * uniform only when its own five flags are all true, so the check relies on inner groups having
 * computed their flags already.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.net.URL;
import java.util.Map;

class VisualShapeGroup extends VisualFillableGroup implements HasOptionalFill,
        HasMultipleStrokes {
    public static final long serialVersionUID = -345128L;

    /**
     * True when every child is known to share one stroke paint. It is set by
     * proofVisualShapeProperties or setStrokePaint.
     */
    boolean strokePaintEqual = false;

    /**
     * True when every child is known to share one Stroke. It is set by proofVisualShapeProperties
     * or setStroke.
     */
    boolean strokeEqual = false;

    /**
     * True when every child agrees on whether its stroke is drawn.
     */
    boolean strokeActiveEqual = false;

    /**
     * True when every child agrees on whether its fill is drawn.
     */
    boolean fillActiveEqual = false;

    /**
     * True when every child is known to share one fill Paint. It is set by
     * proofVisualShapeProperties or setFill.
     */
    boolean fillEqual = false;

    protected VisualShapeGroup(Object[] childen,
            StaxDocumentReader documentReader,
            DocumentAttributes documentAttributes, DocumentNodeParseContext context) {
        super(childen, documentReader, documentAttributes, context);
        // Runs after super so the parsed children are already attached and can be compared.
        proofVisualShapeProperties();
    }

    protected VisualShapeGroup(Object[] childen, XMLTag tag,
            Map<String, URL> urlResourceMap) {
        super(childen, tag, urlResourceMap);
        proofVisualShapeProperties();
    }

    /**
     * Leaves all five flags false, and no comparison is made.
     */
    protected VisualShapeGroup() {
    }

    /**
     * Sets all five flags true only if every child matches the first on stroke-active,
     * fill-active, fill, stroke and stroke paint, and no child reports multiple fills or strokes.
     * Any mismatch returns early with every flag false, so the flags are all-or-nothing here.
     */
    private void proofVisualShapeProperties() {
        // An empty group returns before the reset, so the flags keep whatever values they had
        // (false right after construction).
        if (getChildCount() == 0) {
            return;
        }

        // The flags are cleared first, so every early return below leaves the group marked
        // non-uniform.
        strokePaintEqual = false;
        strokeEqual = false;
        strokeActiveEqual = false;
        fillActiveEqual = false;
        fillEqual = false;

        // The first child supplies the reference values that every later child must equal.
        VisualMember child1 = (VisualMember) getChildAt(0);

        boolean strokeActive;
        boolean fillActive;
        Stroke stroke1;
        Paint fill1;
        Paint strokePaint1;

        // A nested group can be the reference only when its own five flags are all true; otherwise
        // its last-child values would not stand for all of its members.
        if (child1 instanceof VisualShapeGroup) {
            VisualShapeGroup child = (VisualShapeGroup) child1;
            if (child.strokePaintEqual && child.strokeEqual
                    && child.strokeActiveEqual && child.fillActiveEqual
                    && child.fillEqual) {
                strokeActive = ((HasStroke) child1).isStrokeActive();
                fillActive = ((HasOptionalFill) child1).isFillActive();
                fill1 = ((Fillable) child1).getFill();
                stroke1 = ((HasStroke) child1).getStroke();
                strokePaint1 = ((HasStroke) child1).getStrokePaint();
            } else {
                return;
            }
        } else if (child1 instanceof HasMultipleFills
                || child1 instanceof HasMultipleStrokes) {
            // Children holding several fills or strokes have no single value to compare, so the
            // group cannot be uniform.
            return;
        } else {
            strokeActive = ((HasStroke) child1).isStrokeActive();
            fillActive = ((HasOptionalFill) child1).isFillActive();
            fill1 = ((Fillable) child1).getFill();
            stroke1 = ((HasStroke) child1).getStroke();
            strokePaint1 = ((HasStroke) child1).getStrokePaint();
        }

        // Example: children A, B, C where B's stroke differs from A's. B fails the stroke check,
        // the method returns there, and C is never looked at.
        for (int i = 1; i < getChildCount(); i++) {
            VisualMember child = (VisualMember) getChildAt(i);

            if (((HasStroke) child).isStrokeActive() != strokeActive) {
                return;
            }

            if (((HasOptionalFill) child).isFillActive() != fillActive) {
                return;
            }

            // Values are compared with equals on the child's result against the first child's
            // value.
            if (!((Fillable) child).getFill().equals(fill1)) {
                return;
            }

            if (!((HasStroke) child).getStroke().equals(stroke1)) {
                return;
            }

            if (!((HasStroke) child).getStrokePaint().equals(strokePaint1)) {
                return;
            }

            // Nested groups and multi-fill or multi-stroke children are screened the same way as
            // the first child.
            if (child instanceof VisualShapeGroup) {
                VisualShapeGroup g = (VisualShapeGroup) child;
                if (g.strokePaintEqual && g.strokeEqual && g.strokeActiveEqual
                        && g.fillActiveEqual && g.fillEqual) {
                    // nested group is uniform, keep checking
                } else {
                    return;
                }
            } else if (child instanceof HasMultipleFills
                    || child instanceof HasMultipleStrokes) {
                return;
            }

        }

        // Reached only when every child passed every check.
        strokePaintEqual = true;
        strokeEqual = true;
        strokeActiveEqual = true;
        fillActiveEqual = true;
        fillEqual = true;
    }

    public VisualShapeGroup(VisualShapeGroup template) {
        super(template);
    }

    @Override
    public void assign(Object srcValue) {
        // The superclass copies first, so the children already reflect the source before the flags
        // are copied or recomputed.
        super.assign(srcValue);
        // A group source already carries its flags and they are copied directly. Any other source
        // has them recomputed from the new children.
        if (srcValue instanceof VisualShapeGroup) {
            VisualShapeGroup psrc = (VisualShapeGroup) srcValue;
            fillEqual = psrc.fillEqual;
            strokeEqual = psrc.strokeEqual;
            strokePaintEqual = psrc.strokePaintEqual;
            strokeActiveEqual = psrc.strokeActiveEqual;
            fillActiveEqual = psrc.fillActiveEqual;
        } else {
            proofVisualShapeProperties();
        }
    }

    @Override
    public DocumentNode cloneNode() {
        return new VisualShapeGroup(this);
    }

    /**
     * The last child's setting stands for the group. An empty group reports false.
     */
    public boolean isFillActive() {
        if (getChildCount() == 0) {
            return false;
        }
        return ((HasOptionalFill) getChildAt(getChildCount() - 1))
                .isFillActive();
    }

    /**
     * Pushes the value to every child, so afterwards they agree and fillActiveEqual can be set
     * without a check. The whole group is then invalidated for repainting.
     */
    public void setFillActive(boolean fillActive) {
        for (int i = 0; i < getChildCount(); i++) {
            ((HasOptionalFill) getChildAt(i)).setFillActive(fillActive);
        }
        fillActiveEqual = true;
        getRenderer().invalidate(this, null, true);
    }

    public Paint getStrokePaint() {
        if (getChildCount() == 0) {
            // An empty group returns VisualShape.defaultFill as its stroke paint.
            return VisualShape.defaultFill;
        }
        return ((HasStroke) getChildAt(getChildCount() - 1)).getStrokePaint();
    }

    public Stroke getStroke() {
        if (getChildCount() == 0) {
            // An empty group falls back to VisualShape.defaultStroke, so getStrokedShape still has
            // a Stroke to use.
            return VisualShape.defaultStroke;
        }
        return ((HasStroke) getChildAt(getChildCount() - 1)).getStroke();
    }

    public boolean isStrokeActive() {
        if (getChildCount() == 0) {
            return false;
        }
        return ((HasStroke) getChildAt(getChildCount() - 1)).isStrokeActive();
    }

    public void setStrokePaint(Paint paint) {
        for (int i = 0; i < getChildCount(); i++) {
            ((HasStroke) getChildAt(i)).setStrokePaint(paint);
        }
        strokePaintEqual = true;
        getRenderer().invalidate(this, null, true);
    }

    public void setStroke(Stroke stroke) {
        for (int i = 0; i < getChildCount(); i++) {
            ((HasStroke) getChildAt(i)).setStroke(stroke);
        }
        strokeEqual = true;
        // Only setStroke clears cached shapes, because getStrokedShape depends on the stroke,
        // while paint and active flags do not change geometry.
        clearCachedShapes(true);
        getRenderer().invalidate(this, null, true);
    }

    public void setStrokeActive(boolean strokeActive) {
        for (int i = 0; i < getChildCount(); i++) {
            ((HasStroke) getChildAt(i)).setStrokeActive(strokeActive);
        }
        strokeActiveEqual = true;
        getRenderer().invalidate(this, null, true);
    }

    @Override
    public void setFill(Paint paint) {
        // The superclass applies the paint, and this class then records that the fill is now
        // shared.
        super.setFill(paint);
        fillEqual = true;
        getRenderer().invalidate(this, null, true);
    }

    public Shape getStrokedShape() {
        // Applies the last child's stroke (or the default stroke) to the group's untransformed
        // outline.
        return getStroke().createStrokedShape(getUntransformedOutline(false));
    }

    @Override
    public ImageFilter[] getImageFilter() {
        // Without filters of its own the group uses the root's filters. Otherwise its own array is
        // passed to Chromakey.replaceChromaValues together with the root's filters and then
        // returned.
        ImageFilter[] filters = super.getImageFilter();
        if (filters == null) {
            return getRootImageFilter();
        } else {
            Chromakey.replaceChromaValues(getRootImageFilter(), filters);
            return filters;
        }
    }
}
