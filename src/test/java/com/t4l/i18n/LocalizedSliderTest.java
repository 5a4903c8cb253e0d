package com.t4l.i18n;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocalizedSliderTest {

	/** A filter editor's slider, its tip then cleared through the plain Swing setter. */
	@Test
	public void nullTipKeyClearsTheTip() {
		LocalizedSlider slider = new LocalizedSlider("ColorFilterEditor.OpacityTip");
		slider.setToolTipText((String) null);
		assertNull(slider.getToolTipText());
		assertNull(slider.getToolTipLocalizedText());
	}
}
