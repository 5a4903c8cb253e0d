package com.t4l.raster.looks.maker;

import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookRendering;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Builds a look: one editor for each part of the look (border, edge, effect, mask and
 * transform) beside a preview of the look applied to a sample image.
 */
public class LookMaker extends JPanel {

    private static final long serialVersionUID = 1L;

    /** the look being edited */
    Look currentLook;

    /** the image the preview applies the look to */
    BufferedImage sampleImage;

    private final JLabel preview = new JLabel();
    private final LookMakerBorderEditor borderEditor;
    private final LookMakerEdgeEditor edgeEditor;
    private final LookMakerEffectEditor effectEditor;
    private final LookMakerMaskEditor maskEditor;
    private final LookMakerTransformEditor transformEditor;

    public LookMaker(BufferedImage sampleImage) {
        super(new BorderLayout());
        this.sampleImage = sampleImage;
        borderEditor = new LookMakerBorderEditor(this);
        edgeEditor = new LookMakerEdgeEditor(this);
        effectEditor = new LookMakerEffectEditor(this);
        maskEditor = new LookMakerMaskEditor(this);
        transformEditor = new LookMakerTransformEditor(this);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Border", borderEditor);
        tabs.addTab("Edge", edgeEditor);
        tabs.addTab("Effect", effectEditor);
        tabs.addTab("Mask", maskEditor);
        tabs.addTab("Transform", transformEditor);
        add(tabs, BorderLayout.CENTER);
        add(preview, BorderLayout.EAST);
        // This is called last because it hands a part to every editor and renders into the preview
        // label, so all of these must exist first.
        setLook(new Look());
    }

    /**
     * Edits the given look: each editor gets its part of it.
     */
    public void setLook(Look look) {
        // This is set before the editors get their parts, so the updatePreview call at the end
        // renders this look.
        currentLook = look;
        borderEditor.setLookBorder(look.getBorder());
        edgeEditor.setLookEdge(look.getEdge());
        effectEditor.setLookEffect(look.getEffect());
        maskEditor.setLookMask(look.getMask());
        transformEditor.setLookTransform(look.getTransform());
        updatePreview();
    }

    public Look getLook() {
        return currentLook;
    }

    /**
     * Applies the look, as it is now, to the sample image and shows the result.
     */
    void updatePreview() {
        // A null look or a null sample image clears the preview instead of failing.
        if (currentLook == null || sampleImage == null) {
            preview.setIcon(null);
            return;
        }
        // Each preview renders into a new rendering of the sample image, so earlier previews leave
        // nothing behind.
        LookRendering rendering = new LookRendering(sampleImage, false);
        currentLook.apply(rendering);
        preview.setIcon(new ImageIcon(rendering.getImage(false)));
        preview.repaint();
    }
}
