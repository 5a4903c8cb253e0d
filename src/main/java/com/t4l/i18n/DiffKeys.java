/*
 * Swing tool that compares two properties files by key and can rewrite either one. Editing either
 * path field reruns refreshChanges, which loads both files through KeyUtils.getTable into t1 and
 * t2, sorts keys into three Difference lists and prints a report. The Resave buttons are enabled
 * only after a successful compare, because resave reads t1 and t2: it walks one file's keys, asks
 * in a modal dialog about each differing value, and writes the chosen lines back.
 */
package com.t4l.i18n;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DiffKeys extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Builds and shows the window on the event thread; a failure to set the system look and feel
	 * is printed and the default one is kept.
	 */
	public static void main(String args[]) {
		MiscAWT.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					String lf = UIManager.getSystemLookAndFeelClassName();
					UIManager.setLookAndFeel(lf);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				DiffKeys d = new DiffKeys();
				d.pack();
				d.setVisible(true);
				d.setDefaultCloseOperation(EXIT_ON_CLOSE);
			}
		});
	}

	/**
	 * One key's values from file A (valueA) and file B (valueB), where null means the key is
	 * absent from that file. The key must not be null because sorting compares keys only.
	 */
	static class Difference implements Comparable<Difference> {
		String key;
		String valueA, valueB;

		public Difference(String key, String valueA, String valueB) {
			if (key == null)
				throw new NullPointerException();
			this.key = key;
			this.valueA = valueA;
			this.valueB = valueB;
		}

		@Override
		public int compareTo(Difference o) {
			return key.compareTo(o.key);
		}
	}

	JLabel fileALabel = new JLabel("File A:"), fileBLabel = new JLabel("File B:");
	JTextField fileAField = new JTextField(""), fileBField = new JTextField("");
	JButton fileAChange = new JButton("Change"), fileBChange = new JButton("Change");
	JButton fileAResave = new JButton("Resave & Merge"), fileBResave = new JButton("Resave & Merge");
	JTextArea textArea = new JTextArea();
	JScrollPane scrollPane = new JScrollPane(textArea);


	File fileA, fileB;
	/**
	 * Any insert, removal or change in either path field reruns the whole comparison, so typing a
	 * path reloads both files on each keystroke.
	 */
	DocumentListener docListener = new DocumentListener() {
		@Override
		public void changedUpdate(DocumentEvent e) {
			refreshChanges();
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

	/**
	 * The Change buttons put the chosen path in a field, which triggers a compare through
	 * docListener; the Resave buttons rewrite file A or file B.
	 */
	ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == fileAChange) {
				File file = KeyUtils.openPropertiesFile(DiffKeys.this);
				if (file != null)
					fileAField.setText(file.getAbsolutePath());
			} else if (e.getSource() == fileBChange) {
				File file = KeyUtils.openPropertiesFile(DiffKeys.this);
				if (file != null)
					fileBField.setText(file.getAbsolutePath());
			} else if (e.getSource() == fileAResave) {
				resave(true);
			} else if (e.getSource() == fileBResave) {
				resave(false);
			}
		}
	};

	/**
	 * Tables and lists from the last compare; all are null when it failed, and the Resave buttons
	 * are disabled then.
	 */
	Hashtable<String, String> t1 = null;
	Hashtable<String, String> t2 = null;
	Vector<Difference> missingFromT1 = null;
	Vector<Difference> missingFromT2 = null;
	Vector<Difference> differences = null;

	public DiffKeys() {
		super("DiffKeys");
		getContentPane().setLayout(new GridBagLayout());

		// Row 0 holds file A's label, its stretching path field and two buttons, row 1 does the
		// same for file B, and row 2 holds the report area, which spans all columns and takes all
		// spare space.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		getContentPane().add(fileALabel, c);

		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(fileAField, c);

		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		getContentPane().add(fileAChange, c);

		c.gridx++;
		getContentPane().add(fileAResave, c);

		c.gridx = 0;
		c.gridy++;

		c.fill = GridBagConstraints.NONE;
		getContentPane().add(fileBLabel, c);

		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(fileBField, c);

		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		getContentPane().add(fileBChange, c);

		c.gridx++;
		getContentPane().add(fileBResave, c);

		c.gridy++;
		c.gridx = 0;

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		getContentPane().add(scrollPane, c);

		fileAField.getDocument().addDocumentListener(docListener);
		fileBField.getDocument().addDocumentListener(docListener);

		fileAChange.addActionListener(actionListener);
		fileBChange.addActionListener(actionListener);

		fileAResave.addActionListener(actionListener);
		fileBResave.addActionListener(actionListener);

		// The listeners are attached first, so restoring saved paths here fires refreshChanges and
		// fills the report before the window is shown.
		fileAField.setText(Preferences.userNodeForPackage(DiffKeys.class).get("fileA", ""));
		fileBField.setText(Preferences.userNodeForPackage(DiffKeys.class).get("fileB", ""));

		scrollPane.setPreferredSize(new Dimension(500, 500));
	}

	/**
	 * Rebuilds one file against the other: true writes file A, taking new values from file B. All
	 * content is collected before the file is opened, so a UserCancelledException from
	 * askToChange, which is not caught here, leaves the file as it was.
	 */
	public void resave(boolean changeFileA) {
		File myFile = changeFileA ? fileA : fileB;

		try {
			// Comment lines are taken only from the file being written, so its own comments stay
			// in place and the other file's are not copied.
			Vector<String> myKeys = KeyUtils.getKeys(changeFileA ? fileA : fileB, true);
			Vector<String> otherKeys = KeyUtils.getKeys(changeFileA ? fileB : fileA, false);
			StringBuffer data = new StringBuffer();
			for (int a = 0; a < myKeys.size(); a++) {
				String key = myKeys.get(a);

				if (key.startsWith("#")) {
					data.append(key + "\r");
					continue;
				}

				String valueA = t1.get(key);
				String valueB = t2.get(key);

				String myValue;
				String newValue;

				if (changeFileA) {
					myValue = valueA;
					newValue = valueB;
				} else {
					myValue = valueB;
					newValue = valueA;
				}

				// Example, writing A with title=Hi in A and title=Hello in B: Change writes
				// title=Hello and Reject keeps title=Hi. For a key only in A, newValue is null,
				// and choosing Remove returns null so the key is dropped.
				if (!myValue.equals(newValue))
					newValue = askToChange(key, myValue, newValue);

				if (newValue != null)
					data.append(key + "=" + newValue + "\r");
			}

			// A second pass offers keys found only in the other file, appended after this file's
			// own keys; keys in both were handled above.
			for (int a = 0; a < otherKeys.size(); a++) {
				String key = otherKeys.get(a);
				String valueA = t1.get(key);
				String valueB = t2.get(key);

				String myValue;
				String newValue;

				if (changeFileA) {
					myValue = valueA;
					newValue = valueB;
				} else {
					myValue = valueB;
					newValue = valueA;
				}

				// Accepting writes the other file's value; rejecting returns myValue, which is
				// null here, so nothing is written.
				if (myValue == null) {
					newValue = askToChange(key, myValue, newValue);
					if (newValue != null)
						data.append(key + "=" + newValue + "\r");
				}
			}

			// Written in ISO-8859-1, the charset KeyUtils reads with, and each line ends in "\r".
			// refreshChanges then reloads both files so the report and t1/t2 match the new
			// content.
			FileOutputStream out = new FileOutputStream(myFile);

			PrintStream ps = new PrintStream(out, true, "ISO-8859-1");
			ps.print(data.toString());
			ps.close();
			refreshChanges();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a modal dialog with the other file's value, this file's value and a free comment box,
	 * and returns the value the user picks; either may be null. The wording follows which value is
	 * null: only newValue null reads as removed, only myValue null reads as added, and anything
	 * else reads as changed.
	 */
	private String askToChange(final String key, final String myValue, final String newValue) {
		String prompt;
		String replaceWithNew;
		String replaceWithMine;
		if (myValue != null && newValue == null) {
			prompt = "The key \"" + key + "\" was removed.";
			replaceWithNew = "Remove";
			replaceWithMine = "Keep";
		} else if (myValue == null && newValue != null) {
			prompt = "The key \"" + key + "\" was added.";
			replaceWithNew = "Add";
			replaceWithMine = "Reject";
		} else {
			prompt = "The key \"" + key + "\" was changed.";
			replaceWithNew = "Change";
			replaceWithMine = "Reject";
		}

		final JDialog jd = new JDialog(this, "\"" + key + "\"", true);
		// One-element arrays let the button listeners pass results out of the anonymous classes.
		final String[] returnValue = new String[] { null };
		final boolean[] exitedNormally = new boolean[] { false };
		JButton newButton = new JButton(replaceWithNew), myButton = new JButton(replaceWithMine);
		newButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				returnValue[0] = newValue;
				exitedNormally[0] = true;
				jd.setVisible(false);
			}
		});
		myButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				returnValue[0] = myValue;
				exitedNormally[0] = true;
				jd.setVisible(false);
			}
		});

		JTextArea newText = new JTextArea(newValue + "");
		JTextArea myText = new JTextArea(myValue + "");
		JTextArea comment = new JTextArea("");

		newText.setWrapStyleWord(true);
		newText.setLineWrap(true);
		newText.setEditable(false);
		myText.setWrapStyleWord(true);
		myText.setLineWrap(true);
		myText.setEditable(false);
		comment.setWrapStyleWord(true);
		comment.setLineWrap(true);

		JScrollPane newScroll = new JScrollPane(newText);
		JScrollPane myScroll = new JScrollPane(myText);
		JScrollPane commentScroll = new JScrollPane(comment);

		newScroll.setPreferredSize(new Dimension(300, 90));
		myScroll.setPreferredSize(new Dimension(300, 90));
		commentScroll.setPreferredSize(new Dimension(300, 90));

		jd.getContentPane().setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		// Column 0 stacks the prompt, the other file's value, this file's value and the comment
		// box; column 1 places each button beside the value it selects.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.insets = new Insets(4, 4, 4, 4);

		jd.getContentPane().add(new JLabel(prompt), c);
		c.gridy++;
		jd.getContentPane().add(newScroll, c);
		c.gridy++;
		jd.getContentPane().add(myScroll, c);
		c.gridy++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		jd.getContentPane().add(commentScroll, c);
		c.gridwidth = 1;
		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridy = 1;
		jd.getContentPane().add(newButton, c);
		c.gridy++;
		jd.getContentPane().add(myButton, c);

		jd.pack();
		jd.setLocationRelativeTo(null);
		jd.setVisible(true);

		// Closing the window without choosing leaves exitedNormally false and cancels the whole
		// resave.
		if (!exitedNormally[0]) {
			throw new UserCancelledException();
		}

		// Comments are only printed to standard output; they are not written to either file.
		if (comment.getText().length() != 0)
			System.out.println("Comments for \"" + key + "\":\n" + comment.getText());

		return returnValue[0];
	}

	/**
	 * Compares the files, and writes any differences to the output textarea
	 */
	public void refreshChanges() {
		try {
			fileA = new File(fileAField.getText());
			fileB = new File(fileBField.getText());

			// save filenames into preferences so we have persistence
			// between runs of the tool.
			Preferences.userNodeForPackage(DiffKeys.class).put("fileA", fileAField.getText());
			Preferences.userNodeForPackage(DiffKeys.class).put("fileB", fileBField.getText());

			// Example: A {a=1, b=2} and B {b=3, c=4} give missingFromT2 [a], differences [b: 2 vs
			// 3] and missingFromT1 [c].
			if (fileA.exists() && fileB.exists()) {
				try {
					t1 = KeyUtils.getTable(fileA);
					t2 = KeyUtils.getTable(fileB);

					missingFromT1 = new Vector<Difference>();
					missingFromT2 = new Vector<Difference>();
					differences = new Vector<Difference>();

					// t1 is walked for keys missing from B or holding another value; the pass over
					// t2 only looks for keys missing from A, so each shared key is compared once.
					Enumeration<String> e1 = t1.keys();

					while (e1.hasMoreElements()) {
						String key = e1.nextElement();
						String value = t1.get(key);
						String value2 = t2.get(key);
						if (value2 == null) {
							missingFromT2.add(new Difference(key, value, null));
							continue;
						}
						if (!value2.equals(value)) {
							differences.add(new Difference(key, value, value2));
						}
					}

					Enumeration<String> e2 = t2.keys();
					while (e2.hasMoreElements()) {
						String key = e2.nextElement();
						if (!t1.containsKey(key)) {
							missingFromT1.add(new Difference(key, null, t2.get(key)));
						}
					}

					output(fileA, fileB, missingFromT1, missingFromT2, differences);
				} catch (IOException e) {
					// A read error clears all comparison state, which disables the Resave buttons
					// in the finally block.
					e.printStackTrace();
					t1 = null;
					t2 = null;
					missingFromT1 = null;
					missingFromT2 = null;
					differences = null;
				}
			} else {
				// If either file is missing, the report names each missing path instead of listing
				// keys.
				StringBuffer sb = new StringBuffer();
				sb.append("An error occurred.\n\n");
				if (!fileA.exists())
					sb.append("The file \"" + fileAField.getText() + "\" does not exist.\n\n");
				if (!fileB.exists())
					sb.append("The file \"" + fileBField.getText() + "\" does not exist.\n\n");
				textArea.setText(sb.toString());
				t1 = null;
				t2 = null;
				missingFromT1 = null;
				missingFromT2 = null;
				differences = null;
			}
		} finally {
			// Runs on every outcome; Resave is allowed only when the last compare loaded both
			// tables.
			fileAResave.setEnabled(differences != null);
			fileBResave.setEnabled(differences != null);
		}
	}

	private void output(File f1, File f2, Vector<Difference> missingFromT1, Vector<Difference> missingFromT2,
	        Vector<Difference> differences) {
		StringBuffer output = new StringBuffer();
		// Sorting by key happens in place, so the fields passed in become sorted as well.
		Collections.sort(missingFromT1);
		Collections.sort(missingFromT2);
		Collections.sort(differences);

		String name1 = f1.getName();
		String name2 = f2.getName();

		// Two files with the same name in different folders are told apart by their full paths.
		if (name1.equals(name2)) {
			name1 = f1.getAbsolutePath();
			name2 = f2.getAbsolutePath();
		}

		name1 = "\"" + name1 + "\"";
		name2 = "\"" + name2 + "\"";

		if (missingFromT1.size() > 0) {
			output.append("The following " + missingFromT1.size() + " keys exist in " + name2 + " but not in " + name1
			        + ":\n");
			for (int a = 0; a < missingFromT1.size(); a++) {
				String key = missingFromT1.get(a).key;
				String value = missingFromT1.get(a).valueB;
				output.append(key + "=" + value + "\n");
			}
		} else {
			output.append(name1 + " contained all the keys in " + name2 + "\n");
		}

		output.append("\n");

		if (missingFromT2.size() > 0) {
			output.append("The following " + missingFromT2.size() + " keys exist in " + name1 + " but not in " + name2
			        + ":\n");
			for (int a = 0; a < missingFromT2.size(); a++) {
				String key = missingFromT2.get(a).key;
				String value = missingFromT2.get(a).valueA;
				output.append(key + "=" + value + "\n");
			}
		} else {
			output.append(name2 + " contained all the keys in " + name1 + "\n");
		}

		output.append("\n");

		if (differences.size() > 0) {
			output.append("The following " + differences.size()
			        + " keys were different in the two files.\nIn the following list "
			        + "keys from " + name1 + " will be preceded by a "
			        + "by \'>\', and keys from " + name2 + " will be preceded by \'<\'\n");
			// Each differing key prints two lines: '>' with file A's value, then '<' with file B's
			// value.
			for (int a = 0; a < differences.size(); a++) {
				String key = differences.get(a).key;
				output.append(">" + key + "=" + differences.get(a).valueA + "\n");
				output.append("<" + key + "=" + differences.get(a).valueB + "\n");
			}
		} else {
			output.append("There were no differences in the values of "
			        + "shared keys between the two files.\n");
		}

		textArea.setText(output.toString());
	}

}
