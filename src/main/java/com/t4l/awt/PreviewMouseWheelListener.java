/*
 * Turns mouse wheel motion into zoom or scroll changes on a ScrollablePreview, after first letting
 * the preview handle the event itself.
 */
package com.t4l.awt;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class PreviewMouseWheelListener implements MouseWheelListener {
    public enum Behavior {
        ZOOM, SCROLL, NONE
    }

    ScrollablePreview preview;
    public PreviewMouseWheelListener(ScrollablePreview preview) {
        this.preview = preview;
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        // A true return means the preview consumed the event.
        if (!preview.mouseWheelEvent(e)) {
            int notches = e.getWheelRotation();
            // Only the value none, in any letter case, turns the wheel off; which action runs
            // comes from the preview's getMouseWheelBehavior.
            boolean active = ! "none".equalsIgnoreCase(PreferenceManager.roaming.getString("workspace.scrollwheel", preview.getDefaultMouseWheelBehavior().toString()));
            if (!active) {
                return;
            }

            boolean zooming = preview.getMouseWheelBehavior() == Behavior.ZOOM;
            boolean scrolling = preview.getMouseWheelBehavior() == Behavior.SCROLL;

            if (zooming) {
                double n = 0.05;
                // Each notch moves zoom by 0.05 against the rotation: zoom 1.0 with rotation 2
                // becomes 0.9.
                double mag = preview.getZoom() - (double)notches * n;
                preview.setZoom(mag);
            } else if (scrolling) {
                double n = 5;
                // Moves five units per notch; with Alt held, the center moves horizontally instead
                // of vertically.
                if (e.isAltDown()) {
                    double x = preview.getCenterX() + notches * n;
                    preview.setCenterX(x);
                } else {
                    double y = preview.getCenterY() + notches * n;
                    preview.setCenterY(y);
                }
            }
        }
    }
}
