/*
 * On the event thread, builds a 300 by 200 ScrollablePreview over 800 by 600 contents and moves
 * the horizontal scrollbar while the zoom is zero. It then sets the zoom to 1 and reads the center
 * x before and after a second scrollbar move; the two readings must differ.
 */
package com.t4l.swing;

import static org.junit.Assert.assertNotEquals;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.prefs.PreferenceManager;

public class ScrollablePreviewTest {

	/** A scrollbar moved while the zoom is zero leaves later scrollbar moves still moving the center. */
	@Test
	public void scrollbarMovesCenterAfterMoveAtZeroZoom() throws Exception {
		// An in-memory roaming preference store is created only when none exists, so a store left
		// by an earlier test is kept.
		if (PreferenceManager.roaming == null) {
			PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		}
		final double[] centers = new double[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ScrollablePreview preview = new ScrollablePreview() {
					// No wheel behavior and an empty paint leave only the preview's scrolling and
					// zoom logic at work.
					public PreviewMouseWheelListener.Behavior getDefaultMouseWheelBehavior() { return PreviewMouseWheelListener.Behavior.NONE; }
					protected void paintContents(Graphics2D g, AffineTransform oldTransform, AffineTransform rendererTransform, Rectangle2D clipBounds) {}
					public int getContentsWidth() { return 800; }
					public int getContentsHeight() { return 600; }
				};
				preview.setSize(300, 200);
				// Lays out the scrollbars for the new size before their values are set.
				preview.doLayout();
				// The range is set before the zoom, so that a zoom of 0 lies inside it.
				preview.setZoomRange(0, 10);
				preview.setZoom(0);
				// This is the move made at zero zoom, whose after-effects the rest of the test
				// checks.
				preview.getHorizontalScrollBar().setValue(300);
				preview.setZoom(1);
				centers[0] = preview.getCenterX();
				preview.getHorizontalScrollBar().setValue(600);
				centers[1] = preview.getCenterX();
			}
		});
		// A delta of 0.0 makes any change at all in the center count as a pass.
		assertNotEquals(centers[0], centers[1], 0.0);
	}
}
