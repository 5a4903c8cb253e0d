package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A label whose text and tool tip are taken from a LocalizedString and
 * refreshed when the locale changes
 */
public class LocalizedLabel extends JLabel implements Localizable {
	LocalizedString localizedTooltip;
	LocalizedString localizedText;

	String suffix;

	public LocalizedLabel() {
		super();
	}

	/**
	 * @param image
	 */
	public LocalizedLabel(Icon image) {
		super(image);
	}

	/**
	 * @param strings
	 * @param key
	 */
	public LocalizedLabel(Strings strings, String key) {
		// The strings argument is not used; the key is resolved later through the global Strings
		// lookup.
		this(new LocalizedString.Basic(key));
	}

	/**
	 * @param strings
	 * @param key
	 * @param horizontalAlignment
	 */
	public LocalizedLabel(Strings strings, String key, int horizontalAlignment) {
		this(new LocalizedString.Basic(key), null, horizontalAlignment);
	}

	/**
	 * @param text2
	 */
	public LocalizedLabel(LocalizedString text2) {
		// The text is resolved once for the JLabel constructor and again by setText, which also
		// picks up a tool tip.
		super(text2.getLocalizedText());

		setText(text2);
	}

	/**
	 * @param theLocalizedText
	 * @param image
	 * @param horizontalAlignment
	 */
	public LocalizedLabel(LocalizedString theLocalizedText, Icon image, int horizontalAlignment) {
		super(theLocalizedText.getLocalizedText(), image, horizontalAlignment);
		setText(theLocalizedText);

	}

	/**
	 * @param key
	 */
	public LocalizedLabel(String key) {
		this(Strings.getDefaultStrings(), key);
	}

	/**
	 * @param strings
	 * @param key
	 * @param image
	 * @param horizontalAlignment
	 */
	public LocalizedLabel(Strings strings, String key, Icon image, int horizontalAlignment) {
		this(new LocalizedString.Basic(key), image, horizontalAlignment);

	}

	/**
	 * @param key
	 * @param horizontalAlignment
	 */
	public LocalizedLabel(String key, int horizontalAlignment) {
		this(Strings.getDefaultStrings(), key, horizontalAlignment);
	}

	/**
	 * @param key
	 * @param image
	 * @param horizontalAlignment
	 */
	public LocalizedLabel(String key, Icon image, int horizontalAlignment) {
		this(new LocalizedString.Basic(key), image, horizontalAlignment);

	}

	/**
	 * Assume that the suffix is immutable
	 * 
	 * @param strings
	 * @param key
	 * @param suffix
	 */
	public LocalizedLabel(Strings strings, String key, String suffix) {
		this(new LocalizedString.Complex().append(key).append(suffix));
	}

	/**
	 * @return the localizedText
	 */
	public LocalizedString getLocalizedText() {
		return localizedText;
	}

	/**
	 * @return the key of the text, or null if the text is not a basic
	 *         localized string
	 */
	public String getTextKey() {
		if (localizedText instanceof LocalizedString.Basic) {
			return ((LocalizedString.Basic) localizedText).getKey();
		}
		return null;
	}

	/**
	 * @param newText
	 *            the localizedText to set
	 */
	public void setText(LocalizedString newText) {
		localizedText = newText;

		if (localizedText instanceof LocalizedString.Basic) {
			LocalizedString.Basic b = ((LocalizedString.Basic) localizedText);

			// A tool tip is attached only when the bundle holds a non-empty "<key>Tip" entry that
			// differs from the key itself, e.g. "save" looks up "saveTip".
			String tipKey = b.getKey() + "Tip";

			String tip = Strings.Get(tipKey);
			if (tip == null) {
				tip = "";
			}
			if (tip.length() > 0 && !tip.equals(tipKey)) {
				setToolTipText(new LocalizedString.Basic(tipKey));
			}
		}

		// The text is re-resolved immediately, so a newly set LocalizedString shows in the current
		// locale.
		updateLocale(Strings.GetLocale());
	}

	public void updateLocale(Locale l) {
		// Labels built from an icon alone have no localized text, so locale changes leave them
		// untouched.
		if (localizedText == null)
			return;

		localizedText.updateLocale(l);
		// The String overload of JLabel.setText is used here, not the LocalizedString overload, so
		// the tip lookup is not repeated.
		setText(localizedText.getLocalizedText());

		if (localizedTooltip != null) {
			localizedTooltip.updateLocale(l);

			super.setToolTipText(localizedTooltip.getLocalizedText());
		}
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
}
