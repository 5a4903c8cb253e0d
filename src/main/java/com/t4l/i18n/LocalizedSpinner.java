/*
 * JSpinner that takes its tool tip from a string key and commits typed text to its value as soon
 * as the formatter can parse it. init sets the tip and, for a default editor, hooks the text
 * field's document; each edit then queues a CommitChangeRunnable that does the commit.
 */
package com.t4l.i18n;

import com.t4l.awt.MiscAWT;
import com.t4l.util.Strings;

import java.text.ParseException;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Localizes a JSpinner. Commits edits while the user types.
 */
public class LocalizedSpinner extends JSpinner implements Localizable {
	private static final long serialVersionUID = 1L;

	String toolTipKey;

	public LocalizedSpinner(String theToolTipKey) {
		this.toolTipKey = theToolTipKey;
		// docListener is a field initializer, so it is already set when init runs here.
		init();
	}

	public LocalizedSpinner(SpinnerModel model, String theToolTipKey) {
		super(model);
		this.toolTipKey = theToolTipKey;
		init();
	}

	private void init() {
		updateLocale(null);

		if (getEditor() instanceof JSpinner.DefaultEditor) {
			JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) getEditor();

			editor.getTextField().getDocument().addDocumentListener(docListener);
		}
	}

	public void updateLocale(Locale l) {
		setToolTipText(Strings.Get(toolTipKey));
	}

	class CommitChangeRunnable implements Runnable {

		Document doc;

		public CommitChangeRunnable(Document doc) {
			this.doc = doc;
		}

		public void run() {
			if (getEditor() instanceof JSpinner.DefaultEditor) {
				JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) getEditor();

				JFormattedTextField tf = editor.getTextField();

				int start = tf.getSelectionStart();
				int end = tf.getSelectionEnd();

				String text = tf.getText();

				// only commit text the formatter can parse
				try {
					tf.getFormatter().stringToValue(text);
				} catch (ParseException e) {
					return;
				}

				try {
					commitEdit();

					// commitEdit may rewrite the text through the formatter; the saved selection
					// is put back only when the text is unchanged, so old offsets are not applied
					// to different text.
					if (tf.getText().equals(text)) {
						tf.setSelectionStart(start);
						tf.setSelectionEnd(end);
					}

				} catch (ParseException e1) {
					System.err.println("\"" + text + "\" " + start + " " + end);
					e1.printStackTrace();
				}
			}
		}
	}

	DocumentListener docListener = new DocumentListener() {

		public void changedUpdate(DocumentEvent e) {
			Document doc = e.getDocument();

			DefaultEditor editor = (DefaultEditor) getEditor();
			JTextField textField = editor.getTextField();

			// Empty text is skipped, and edits made while the field lacks focus, such as the
			// spinner rewriting it after a value change, do not queue a commit.
			if (doc.getLength() > 0 && textField.hasFocus()) {
				// Committing can change the document, which must not happen inside its own
				// listener, so the work is deferred.
				MiscAWT.invokeLater(new CommitChangeRunnable(doc));
			}
		}

		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
	};

	@Override
	public void setValue(Object newValue) {
		Object oldValue = getValue();
		
		// Equal values, including two nulls, return before reaching the model.
		if (Objects.equals(oldValue, newValue))
			return;

		super.setValue(newValue);
	}
}
