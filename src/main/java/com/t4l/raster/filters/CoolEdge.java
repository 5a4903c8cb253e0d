/*
 * Masks an image with a shape. filterSource builds a visual member from src, sizes it to the
 * image, paints it to an image, and composites that over the source with DstIn, so only pixels
 * under the shape keep their alpha. filterRunning is true while this work runs and is read through
 * isFilterRunning.
 */
package com.t4l.raster.filters;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.CoolEdgeEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class CoolEdge extends SourceFilter {
    private static final long serialVersionUID = 1L;
    Object src = null;

    public CoolEdge() {
        this(null);
    }

    public CoolEdge(Object src) {
        setSrc(src);
    }

    /**
     * A null source is replaced by the editor's default edge; a NullPointerException is thrown
     * only when that default is also null.
     */
    public void setSrc(Object src) {
        if (src == null) {
            src = CoolEdgeEditor.getDefaultEdge();
        }
        if (src == null) {
            throw new NullPointerException();
        }
        this.src = src;
    }

    public Object getSrc() {
        return src;
    }

    public String getName() {
        return "fxCoolEdge";
    }

    boolean filterRunning = false;

    public void filterSource(BufferedImage bi) {
        filterRunning = true;
        VisualMember cooledge = null;
        try {
            // Only the first created member is used. Any exception here, including one from an
            // empty result array, is printed and leads to the early return below, leaving bi
            // unchanged.
            cooledge = VisualMember.createVisualMember(src, null)[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cooledge == null) {
            System.err.println("No valid shape specified for CoolEdge filter to use.");
            filterRunning = false;
            return;
        }

        //turn off the alt key state
        cooledge.getDocument().setValue("alt.key.state", Boolean.FALSE);

        Rectangle2D nrect = new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight());
        cooledge.setBounds(nrect);
        BufferedImage edge = MiscAWT.paint(new Object[]{cooledge}, null, false, false, true);

        ImageUtilities.prepImageForTiger(bi, true);
        ImageUtilities.prepImageForTiger(edge, true);

        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        //keep only the parts of the image covered by the edge shape
        g.setComposite(AlphaComposite.DstIn);
        // DstIn scales each source pixel's alpha by the edge pixel's alpha: 255 keeps the pixel, 0
        // clears it, and 128 roughly halves its opacity.
        g.drawImage(edge, 0, 0, null);
        g.dispose();

        ImageUtilities.checkinImage(edge);

        filterRunning = false;
    }

    /**
     * The copy holds the same src object reference; the editor is not copied.
     */
    public Object clone() {
        return new CoolEdge(src);
    }

    transient CoolEdgeEditor editor;

    /**
     * The transient editor is created lazily on the first request.
     */
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new CoolEdgeEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof CoolEdgeEditor) {
            this.editor = (CoolEdgeEditor) editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new CoolEdgeEditor(this);
        }
    }

    public boolean isFilterRunning() {
        return filterRunning;
    }
}
