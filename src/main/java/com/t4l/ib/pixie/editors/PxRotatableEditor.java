/*
 * Fits the basic rotation editor to this program's rules: it sets custom clockwise and
 * counterclockwise icons and decides when the panel and free rotation appear. The panel is hidden
 * for text, in most workspace modes, and when the selection holds a text box. rotate first offers
 * a turn to the main image editor by direction. Only when that editor reports nothing done does it
 * fall back to the superclass's per-object rotation.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicRotatableEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import javax.swing.ImageIcon;

public class PxRotatableEditor extends BasicRotatableEditor {

    /**
     * The icons are loaded once per class, through the ImageBlender class's resources, and shared
     * by every instance.
     */
    public static final ImageIcon cwIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/rotate_cw.png")),
            ccwIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/rotate_ccw.png"));

    public PxRotatableEditor(ApplicationFrame frame) {
        super(frame, false, false, 3, 0);
        clockwise.setIcon(cwIcon);
        counterClockwise.setIcon(ccwIcon);
    }

    @Override
    public boolean isRotatingSeparately() {
        return true;
    }

    @Override
    public boolean acceptsObject(DocumentNode obj) {
        // Text and text bubbles are refused before the superclass test runs.
        if (VisualMemberUtils.isTextOrTextBubble(obj)) {
            return false;
        }
        return super.acceptsObject(obj);
    }

    @Override
    public boolean shouldShow() {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp != null) {
            ScrollablePreview.WorkspaceMode mode = vcp.getMode();
            // In marquee mode, visibility depends only on whether the marquee listener has a
            // selection; the object checks below are skipped.
            if (mode == VisualCanvasPanel.MARQUEE_MODE) {
                MarqueeListener marqueeListener = VisualComponentControls.get(vcp,
                        MarqueeListener.class);
                if (marqueeListener.hasSelection()) {
                    return true;
                }
                return false;
            } else if (mode != ScrollablePreview.DEFAULT_MODE) {
                //this doesn't open for other modes
                return false;
            }
        }
        //only accept objects if all selected work
        DocumentNode selection[] = appFrame.getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (!acceptsObject(selection[i])) {
                return false;
            }
        }
        //return true if there are no text boxes inside the selection
        DocumentNode descendantText = VisualMember.findInstance(selection,
                VisualTextBox.class, false);
        return descendantText == null;
    }

    @Override
    public boolean shouldShowFreeRotate() {
        Object obj[] = getSelectionModel().getSelection();
        for (int i = 0; i < obj.length; i++) {
            // The canvas itself or the main image anywhere in the selection hides free rotation;
            // otherwise the superclass decides.
            if (obj[i] instanceof VisualCanvas
                    || Pixie.isMainImage(obj[i])) {
                return false;
            }
        }
        return super.shouldShowFreeRotate();
    }

    @Override
    public void rotate(float degrees, boolean replacingTransform, Object eventKey) {
        boolean transformed;
        // Zero degrees counts as the non-negative direction, so it takes the same branch as a
        // clockwise turn.
        if (degrees >= 0) {
            transformed = PxMainImageEditor.transform(3, appFrame);
        } else {
            transformed = PxMainImageEditor.transform(2, appFrame);
        }
        if (transformed) {// rotation was handled by the main image editor
            // Resetting the run state keeps the superclass from carrying an angle over from a
            // rotation that the main image editor has already applied.
            rotateRun = false;
            rotateRunAngle = 0;
        } else {
            super.rotate(degrees, replacingTransform, eventKey);
        }
    }
}
