/*
 * Turns the brush editor into the smudge tool's panel for the smudge workspace mode. Through the
 * key and flag overrides, size is the only brush setting offered. Size is stored under the liquify
 * paint tool's own key, and the softness, type and 3D keys are null. The panel also hides the 3D,
 * color cycle, mirror, softness and toolbar controls. It accepts only images, and only while the
 * canvas panel is in smudge mode.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Liquify;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;

import javax.swing.JComponent;

public class PxSmudgePainterEditor extends PxBrushPainterEditor {

    public PxSmudgePainterEditor(ApplicationFrame appFrame) {
        super(appFrame, new ScrollablePreview.WorkspaceMode[]{ImageBlenderPreview.SMUDGE_MODE});
    }

    @Override
    public JComponent[][] getComponents() {
        // The outline color is set after the superclass builds the components, so it is applied
        // again each time they are requested.
        JComponent components[][] = super.getComponents();
        brushPreview.outlineColor = Color.darkGray;
        return components;
    }

    @Override
    public boolean acceptsObject(DocumentNode obj) {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        // Without a canvas panel, no mode can be read, so every object is refused.
        if (vcp == null) {
            return false;
        }
        ScrollablePreview.WorkspaceMode mode = vcp.getMode();
        if (mode == ImageBlenderPreview.SMUDGE_MODE) {
            // Outside smudge mode every object is refused, even an image.
            return obj instanceof VisualImage;
        }
        return false;
    }

    @Override
    protected String getAbstractSizeKey() {
        return "abstract_liquify_size";
    }

    @Override
    protected String getSizeKey() {
        // Reusing the liquify tool's own size key lets the slider value reach the paint tool that
        // does the smudging.
        return Liquify.liquify_size;
    }

    @Override
    protected String getSoftnessKey() {
        // Null keys go with the hidden softness, type and 3D controls below, so those settings are
        // not stored for this tool.
        return null;
    }

    @Override
    protected String getTypeKey() {
        return null;
    }

    @Override
    protected String getListenerKey() {
        return "handled_liquify_preview";
    }

    @Override
    protected boolean show3DBrushOptions() {
        return false;
    }

    @Override
    protected boolean showColorCycle() {
        return false;
    }

    @Override
    protected boolean showMirrorOptions() {
        return false;
    }

    @Override
    protected boolean showSoftnessControls() {
        return false;
    }

    @Override
    protected boolean showBrushToolbar() {
        return false;
    }

    @Override
    protected String get3DBrushKey() {
        return null;
    }

    @Override
    protected Paint getBrushPreviewColor() {
        return Color.gray;
    }
}
