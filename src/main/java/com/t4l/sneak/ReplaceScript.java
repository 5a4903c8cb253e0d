/*
 * Regex search and replace over the Sneak text. The patterns are edited through a lazily built
 * panel whose fields write straight into searchFor and replaceWith.
 */
package com.t4l.sneak;

import com.t4l.i18n.LocalizedTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ReplaceScript implements SneakScript {
	EditorPanel panel;
	String searchFor;
	String replaceWith;

	public ReplaceScript() {
		this.searchFor = "";
		this.replaceWith = "";
	}

	public ReplaceScript(String searchFor, String replaceWith) {
		this.searchFor = searchFor;
		this.replaceWith = replaceWith;
	}

	@Override
	public String run(String text) {
		// An empty pattern would match at every position, so the text is returned unchanged
		// instead.
		if (searchFor.length() == 0) {
			return text;
		}

		// searchFor is a regular expression, and "$" and "\" in replaceWith are treated as group
		// references and escapes.
		return text.replaceAll(searchFor, replaceWith);
	}

	@Override
	public JPanel getPanel() {
		// Built once, so the same fields stay bound to this script.
		if (panel == null) {
			panel = new EditorPanel();
		}

		return panel;
	}

	@SuppressWarnings("serial")
	class EditorPanel extends JPanel {
		JTextField field1 = new LocalizedTextField(20);
		JTextField field2 = new LocalizedTextField(20);
		DocumentListener docListener = new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				// Any edit to either field copies both, so the two values always match what is
				// shown.
				searchFor = field1.getText();
				replaceWith = field2.getText();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

		};

		public EditorPanel() {
			super(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(3, 3, 3, 3);
			c.weightx = 0;
			c.weighty = 1;

			add(new JLabel("Search For:"), c);
			c.gridy++;
			add(new JLabel("Replace With:"), c);

			c.gridx++;
			c.gridy = 0;
			c.weightx += 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(field1, c);

			c.gridy++;
			add(field2, c);

			// The fields start from the current values, and the listeners are attached after that.
			field1.setText(searchFor);
			field2.setText(replaceWith);
			field1.getDocument().addDocumentListener(docListener);
			field2.getDocument().addDocumentListener(docListener);
		}
	}
}
