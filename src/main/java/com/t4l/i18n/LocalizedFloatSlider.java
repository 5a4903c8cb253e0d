/*
 * Float slider whose tooltip is a key looked up through the static Strings.Get.
 */
package com.t4l.i18n;

import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.util.Locale;

public class LocalizedFloatSlider extends FloatSlider implements Localizable {
	String tooltipKey;
	
	public LocalizedFloatSlider(String tooltipKey) {
		setTooltipKey(tooltipKey);
	}
	
	public LocalizedFloatSlider(float min, float max, String tooltipKey) {
		super(min, max);
		setTooltipKey(tooltipKey);
	}

	public LocalizedFloatSlider(int orientation, float min, float max, float value, int range, String tooltipKey) {
		super(orientation, min, max, value, range);
		setTooltipKey(tooltipKey);
	}

	public LocalizedFloatSlider(int orientation, float min, float max, float value, String tooltipKey) {
		super(orientation, min, max, value);
		setTooltipKey(tooltipKey);
	}
	
	public void setTooltipKey(String tooltipKey) {
		this.tooltipKey = tooltipKey;
		// Resolves the tooltip right away, so it shows before any locale change.
		updateLocale(Strings.GetLocale());
	}

	public void updateLocale(Locale l) {
		// The locale argument is ignored. The lookup depends on whatever locale Strings currently
		// holds.
		setToolTipText(Strings.Get(tooltipKey));
	}
}
