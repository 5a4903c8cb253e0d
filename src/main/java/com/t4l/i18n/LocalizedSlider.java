package com.t4l.i18n;

import com.t4l.swing.BetterSlider;

import java.util.Locale;

import javax.swing.BoundedRangeModel;

/**
 * Only the tool tip is localized; the slider has no localized text.
 */
public class LocalizedSlider extends BetterSlider implements Localizable {

	LocalizedString localizedTooltip;

	public LocalizedSlider() {
		super();
	}

	/**
	 * @param brm
	 */
	public LocalizedSlider(BoundedRangeModel brm) {
		super(brm);
	}

	/**
	 * @param orientation
	 */
	public LocalizedSlider(int orientation) {
		super(orientation);
	}

	/**
	 * @param min
	 * @param max
	 */
	public LocalizedSlider(int min, int max) {
		super(min, max);
	}

	/**
	 * @param min
	 * @param max
	 * @param value
	 */
	public LocalizedSlider(int min, int max, int value) {
		super(min, max, value);
	}

	/**
	 * @param orientation
	 * @param min
	 * @param max
	 * @param value
	 */
	public LocalizedSlider(int orientation, int min, int max, int value) {
		super(orientation, min, max, value);
	}

	/**
	 * No range constructor is called, so the BetterSlider defaults apply.
	 */
	public LocalizedSlider(String toolTipKey) {
		setToolTipText(new LocalizedString.Basic(toolTipKey));
	}

	/**
	 * @param tooltip
	 *            the tooltip to set
	 */
	public void setToolTipText(LocalizedString tooltip) {
		localizedTooltip = tooltip;
		if (tooltip != null) {
			super.setToolTipText(tooltip.getLocalizedText());
		}
	}

	public LocalizedString getToolTipLocalizedText() {
		return localizedTooltip;
	}

	/**
	 * The argument is a key; as in LocalizedRadioButton, null clears both the key and the shown
	 * tip.
	 */
	@Override
	public void setToolTipText(String key) {
		if (key != null) {
			setToolTipText(new LocalizedString.Basic(key));
		} else {
			localizedTooltip = null;
			super.setToolTipText(null);
		}
	}

	public void updateLocale(Locale l) {
		if (localizedTooltip != null) {
			localizedTooltip.updateLocale(l);

			super.setToolTipText(localizedTooltip.getLocalizedText());
		}
	}

}
