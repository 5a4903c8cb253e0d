/*
 * Checks that the TIFF export editor lowers the resolution in its settings when the typed print
 * size is too large for the highest resolution.
 */
package com.t4l.image.editors;

import static org.junit.Assert.assertEquals;

import com.t4l.prefs.PreferenceManager;

import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class TiffImageToolkitEditorTest {

	/** A print size too large for 600 dpi lowers the resolution that the export is given to 300 dpi. */
	@Test
	public void printSizeTooLargeForTheResolutionLowersIt() throws Exception {
		// The editor needs a roaming preference manager, so one backed by empty properties is
		// made, but only if no earlier test set one.
		if (PreferenceManager.roaming == null) {
			PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		}
		// The one-element array lets the lambda, which runs on the event thread, hand the new
		// editor back to the test.
		TiffImageToolkitEditor[] editor = new TiffImageToolkitEditor[1];
		SwingUtilities.invokeAndWait(() -> {
			editor[0] = new TiffImageToolkitEditor();
			editor[0].constrain.setSelected(false);
			editor[0].resolutions.setSelectedIndex(TiffImageToolkitEditor.RESOLUTION_HIGHEST_INDEX);
			editor[0].heightField.setFloat(1f);
			editor[0].widthField.setFloat(12f);
		});
		// The highest index was chosen, but the 12 by 1 size must bring the "tiff resolution"
		// setting down to 300.
		assertEquals(300f, ((Number) editor[0].getSettings().get("tiff resolution")).floatValue(), 0f);
	}
}
