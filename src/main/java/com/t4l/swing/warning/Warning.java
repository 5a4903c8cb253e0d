package com.t4l.swing.warning;

import com.t4l.i18n.LocalizedString;

import java.io.Serializable;

/**
 * <p>
 * A message which is normally displayed in the WarningDialog.
 * In addition to the actual warning text itself, this allows a parent component
 * to describe a general (collective) warning, such as:<br>
 * <li>There were 1600 serious errors encountered during (some operation).
 * <br>
 * This additional level of specificity makes the interfaces easier to use for
 * users, accounting for situations when the lists of warnings can grow large.
 * 
 */
public class Warning implements Serializable {
	private static final long serialVersionUID = 1L;

	final LocalizedString collectiveText;

	final LocalizedString text;

	final boolean canSubmit;

	/**
	 * <p>
	 * Construct a warning object, using the same text for the explicit and
	 * collective warning messages.
	 * 
	 * @param text
	 *            the warning to use
	 * @param canSubmit
	 *            determines whether of not the warning will appear on a submit
	 *            operation
	 */
	public Warning(final LocalizedString text, final boolean canSubmit) {
		// The same object serves as both texts, so collapsing similar warnings groups them by
		// their explicit text.
		this(text, text, canSubmit);
	}

	/**
	 * <p>
	 * Construct a warning object from localization keys for the explicit and
	 * collective warning messages.
	 * 
	 * @param textKey
	 *            the warning to use
	 * @param collectiveTextKey
	 *            the collective warning message to use
	 * @param canSubmit
	 *            determines whether of not the warning will appear on a submit
	 *            operation
	 */
	public Warning(final String textKey, final String collectiveTextKey,
			final boolean canSubmit) {
		super();
		// Both keys are wrapped without any check; a null key is passed straight to
		// LocalizedString.Basic.
		collectiveText = new LocalizedString.Basic(collectiveTextKey);
		this.text = new LocalizedString.Basic(textKey);
		this.canSubmit = canSubmit;
	}

	/**
	 * <p>
	 * Construct a warning object, using separate collective warning text.
	 * 
	 * @param text
	 *            the specific message text to use
	 * @param collectiveText
	 *            the collective (sub-category) warning to use
	 * @param canSubmit
	 *            determines whether of not the warning will appear on a submit
	 *            operation
	 */
	public Warning(final LocalizedString text,
			final LocalizedString collectiveText, final boolean canSubmit) {
		super();
		this.collectiveText = collectiveText;
		this.text = text;
		this.canSubmit = canSubmit;
	}

	/**
	 * <p>
	 * Get the more general version of the warning message.
	 * 
	 * @return the (collective) warning message
	 */
	public LocalizedString getCollectiveText() {
		return collectiveText;
	}

	/**
	 * <p>
	 * Get the explicit text of the warning message.
	 * 
	 * @return the explicit (non-collective) warning message
	 */
	public LocalizedString getText() {
		return text;
	}

	/**
	 * <p>
	 * Get the warning (for debugging purposes only).
	 * 
	 * @return the warning
	 */
	public String toString() {
		return "Warning[ text=\"" + text + "\", collectiveText=\""
				+ collectiveText + "\" canSubmit = " + canSubmit + " ]";
	}

	/**
	 * <p>
	 * Determines whether or not the warning will appear in a submit operation.
	 * 
	 * @return whether this warning should appear in a submit operation.
	 */
	public boolean canSubmit() {
		return canSubmit;
	}
}
