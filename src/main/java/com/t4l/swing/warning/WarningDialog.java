package com.t4l.swing.warning;

import com.t4l.io.SessionManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.QDialog;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * <p>
 * This class presents a dialog showing a list of warnings to the user.
 * 
 */
public class WarningDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * <p>
	 * Determine whether or not the user can upload the warnings.
	 * 
	 * @param warnings
	 *            the warnings which the user has the option of uploading
	 * @return true if the user can upload the warnings.
	 */
	public static boolean canSubmit(final Warning[] warnings) {
		// The upload option is shown only if the session log can be uploaded and at least one
		// warning allows submission.
		if (!SessionManager.canUploadSessionLog()) {
			return false;
		}
		for (final Warning w : warnings) {
			if (w.canSubmit()) {
				return true;
			}
		}
		// An empty warnings array yields false.
		return false;
	}

	/**
	 * <p>
	 * Creates a series of messages to display to the user. This code-path can
	 * be used to preview the messages the WarningDialog will display to the
	 * user, as well as to create custom variants of the warning dialog.
	 * 
	 * @param warnings
	 *            the warnings to list
	 * @param collapseSimilarWarnings
	 *            if true, then the warning dialog will use the
	 *            collective warning text instead of the explicit warning
	 *            under the following conditions:<br>
	 *            <li>The number of instances of the warning type exceeds one.
	 *            <br>
	 * @return the warning messages, post processing
	 */
	public static String[] getWarningSummaries(final Warning[] warnings,
			final boolean collapseSimilarWarnings) {
		// Both branches drop duplicate strings but keep the order in which each string first
		// appears.
		final List<String> returnValue = new Vector<String>();
		if (!collapseSimilarWarnings) {
			for (final Warning w : warnings) {
				final String explicitText = w.getText().getLocalizedText();
				if (!returnValue.contains(explicitText)) {
					returnValue.add(explicitText);
				}
			}
		} else {
			// First pass: count how many warnings share each localized collective text.
			final Map<String, Integer> collections = new Hashtable<String, Integer>();
			for (final Warning w : warnings) {
				final String key = w.getCollectiveText().getLocalizedText();
				Integer lastValue = collections.get(key);
				if (lastValue == null) {
					lastValue = 0;
				}
				collections.put(key, lastValue + 1);
			}
			// Second pass: texts shared by two or more warnings collapse to one collective line; a
			// text used once shows the explicit text. Example: warnings A, A, B with collective
			// texts X, X, Y give "X" and then B's explicit text.
			for (final Warning w : warnings) {
				final String collectiveText = w.getCollectiveText().getLocalizedText();
				final Integer occurrences = collections.get(collectiveText);
				// Every key was counted in the first pass, so occurrences is never null here.
				if (occurrences > 1) {
					if (!returnValue.contains(collectiveText)) {
						returnValue.add(collectiveText);
					}
				} else {
					final String explicitText = w.getText().getLocalizedText();
					if (!returnValue.contains(explicitText)) {
						returnValue.add(explicitText);
					}
				}
			}
		}
		return returnValue.toArray(new String[returnValue.size()]);
	}

	/**
	 * <p>
	 * Create the component for displaying the warnings.
	 * 
	 * @param boldPrompt
	 *            the prompt which appears in bold at the top of the content.
	 *            Usually, this is the action which caused the warning dialog to
	 *            be presented, e.g. "The following wagons are missing brakes:".
	 * @param warningHeader
	 *            a header to add after the bold text and before the warnings
	 *            themselves.
	 * @param warnings
	 *            the warnings to enumerate into the warning dialog
	 * @param collapseSimilarWarnings
	 *            if true, then the warning dialog will use the
	 *            collective warning text instead of the explicit warning
	 *            under the following conditions:<br>
	 *            <li>The number of instances of the warning type exceeds one.
	 *            <br>
	 * @return the warning content component
	 */
	public static JComponent createWarningContent(final String boldPrompt,
			String warningHeader, final Warning[] warnings,
			final boolean collapseSimilarWarnings) {
		final String warningMessages[] = getWarningSummaries(warnings,
				collapseSimilarWarnings);

		// Gather error messages properly formatted:
		final StringBuffer warningBuffer = new StringBuffer();
		for (final String s : warningMessages) {
			// This substring test also skips a message that already appears inside a longer one
			// that came before it.
			if (warningBuffer.indexOf(s) == -1) {
				warningBuffer.append(s + "\n\n");
			}
		}
		if (warningHeader == null) {
			// trim() drops the trailing blank lines after the last message; the leading newline
			// puts a gap under the bold prompt.
			return QDialog.createContentPanel(boldPrompt, "\n"
					+ warningBuffer.toString().trim(), null, true);
		}
		warningHeader = warningHeader + "\n\n";
		return QDialog.createContentPanel(boldPrompt, "\n" + warningHeader
				+ warningBuffer.toString().trim(), null, true);
	}

	/**
	 * <p>
	 * The submission component.
	 */
	protected SubmitSessionLogComponent submit = new SubmitSessionLogComponent(
			"Warning Dialog", "Warning Dialog", true, null);

	/**
	 * <p>
	 * The footer which contains the buttons at the bottom of this dialog.
	 */
	protected DialogFooter footer = DialogFooter.createDialogFooter(
			new JComponent[] { submit }, DialogFooter.OK_OPTION,
			DialogFooter.EscapeKeyBehavior.TRIGGERS_DEFAULT);

	/**
	 * <p>
	 * The content for this dialog, above the buttons.
	 */
	protected JComponent content;

	/**
	 * <p>
	 * Create a WarningDialog based on the supplied parameters.
	 * 
	 * @param parent
	 *            the owner of this WarningDialog.
	 * @param warningPrompt
	 *            the prompt which appears in bold at the top of the content.
	 *            Usually, this is the action which caused the warning dialog to
	 *            be presented, e.g. "The following wagons are missing brakes:".
	 * @param warnings
	 *            the warnings to enumerate into the window.
	 * @param collapseSimilarWarnings
	 *            if true, then the warning dialog will use the
	 *            collective warning text instead of the explicit warning
	 *            under the following conditions:<br>
	 *            <li>The number of instances of the warning type exceeds one.
	 *            <br>
	 */
	public WarningDialog(final Frame parent, final String warningPrompt,
			final Warning[] warnings, final boolean collapseSimilarWarnings) {
		super(parent, true);
		setTitle(Strings.Get("WarningDialog.title"));
		// This must run before installUI so the footer is laid out with the submit button's final
		// visibility.
		submit.setVisible(canSubmit(warnings));
		content = createWarningContent(warningPrompt, null, warnings,
				collapseSimilarWarnings);
		footer.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("OK"));
		// content must already exist, because installUI adds it to the layout.
		installUI();
		pack();
	}

	/**
	 * <p>
	 * Calls any code which will help the WarningDialog to display itself
	 * properly.
	 */
	protected void installUI() {

		// This code places all components in their proper place.

		// 1. The content:

		this.setLayout(new GridBagLayout());

		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(15, 15, 15, 15);
		add(content, c);

		// 2. The footer:

		c.fill = GridBagConstraints.HORIZONTAL;
		// The footer goes in the row below the content, stretches across the width, and takes no
		// extra vertical space.
		c.gridy++;
		c.weighty = 0.0;
		add(footer, c);
	}
}
