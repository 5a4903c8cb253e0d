/*
 * Base for controls that draw a small image over selected members; subclasses choose which members
 * get it and which image is drawn. Painting happens only in the pass made without a component,
 * once for each selected visual member. The control never claims points or events, and paint
 * always returns false.
 */
package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public abstract class VisualOverlayControls extends VisualComponentControls {
    protected abstract boolean shouldShow(VisualMember member);
    protected abstract BufferedImage getImage();
    
    public VisualOverlayControls(VisualCanvasPanel vcp,
            DocumentEditor docEditor) {
        super(vcp, docEditor);
    }

	public boolean contains(VisualComponent c, Point2D p) {
        return false;
    }

    public void eventWasConsumed(AWTEvent e) {
    }

    public boolean paint(Graphics2D g, VisualComponent c,
            AffineTransform screenTransform, AffineTransform abstractTransform) {
        // Calls for a specific component are skipped, so each overlay is drawn once, in the pass
        // made without one.
        if (c != null) {
            return false;
        }
        
        for (DocumentNode selectedNode : docEditor.getSelectionModel().getSelection()) {
        	if (!(selectedNode instanceof VisualMember)) {
        		continue;
        	}
            if (shouldShow((VisualMember) selectedNode)) {
                paintOverlay(g, (VisualMember) selectedNode);
            }
        }
        return false;
    }

    /**
     * Draws the overlay image near the top-left corner of the member, if it fits inside its bounds.
     */
    private void paintOverlay(Graphics2D g, VisualMember c) {
        Rectangle2D bounds = c.getBounds();
        
        BufferedImage image = getImage();
        // draw the image
        int offset = (int) Math.min((bounds.getWidth() - image.getWidth()) / 2.0, 5);
        offset = Math.max(0, offset);
        if (bounds.getWidth() <= offset * 2 + image.getWidth() ||
                bounds.getHeight() <= offset * 2 + image.getHeight()) {
            return;
        }
        // The image is drawn at its natural size, as the source and destination rectangles match.
        g.drawImage(image, (int)bounds.getX() + offset, (int)bounds.getY() + offset,
                (int)bounds.getX() + offset + image.getWidth(),
                (int)bounds.getY() + offset + image.getHeight(), 0, 0,
                image.getWidth(), image.getHeight(), null);
    }

    public boolean processEvent(AWTEvent e, VisualMember c, Point2D p,
            AffineTransform screenTransform, AffineTransform abstractTransform) {
        return false;
    }
}
