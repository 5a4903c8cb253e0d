/*
 * Opens a zipped document package, keeps each entry's bytes in memory in package order, and lets
 * the user read and edit one entry at a time as text before writing all entries back to the same
 * file. Selecting an entry in the list calls showEntry, which first commits the text area into the
 * map under the previously shown name, so edits survive switching between entries. Scripts and the
 * canvas viewer work on the same map and text area, and save commits the shown text before it
 * writes.
 */
package com.t4l.sneak;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.xml.XMLZipInputStream;
import com.t4l.xml.XMLZipOutputStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A developer's window that looks into a document package: it lists the entries of the zipped
 * document, shows the text of the selected entry for editing, runs scripts over it, shows its
 * canvases, and writes the package back. Texts are kept as ISO-8859-1, one character for each
 * byte, so an entry that is not edited is written back unchanged.
 */
public class Sneak extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * ISO-8859-1 maps each of the 256 byte values to one character and back, so new String
	 * followed by getBytes returns the same bytes; a character typed above 255 is written as '?'.
	 */
	private static final String CHARSET = "ISO-8859-1";

	/** The document that is open. */
	File currentFile;

	/** The name of the entry whose text is shown. */
	String currentZipEntryName;

	/** The bytes of every entry, in the order of the package. */
	final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

	/**
	 * Holds the entry names in the same order as the entries map, for the list to show.
	 */
	final DefaultListModel entryModel = new DefaultListModel();
	final JList entryList = new JList(entryModel);
	final JTextArea textArea = new JTextArea();
	final JButton openButton = new JButton("Open...");
	final JButton saveButton = new JButton("Save");
	final JButton replaceButton = new JButton("Replace...");
	final JButton canvasesButton = new JButton("Examine Canvases");

	public static void main(final String[] args) {
		// Runs before any window exists; the window is then built on the Swing event thread, and a
		// first argument names a document to open at once.
		PreferenceManager.initialize("Sneak.prefs", null);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Sneak sneak = new Sneak();
				sneak.setVisible(true);
				if (args.length > 0) {
					sneak.open(new File(args[0]));
				}
			}
		});
	}

	public Sneak() {
		super("Sneak");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		entryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips events fired while a selection is still moving, and the empty selection
				// left when open clears the model.
				if (!e.getValueIsAdjusting() && entryList.getSelectedValue() != null) {
					showEntry((String) entryList.getSelectedValue());
				}
			}
		});

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == openButton) {
					// Starts the chooser at the open document; with nothing open it gets null and
					// uses its default folder.
					JFileChooser chooser = new JFileChooser(currentFile);
					if (chooser.showOpenDialog(Sneak.this) == JFileChooser.APPROVE_OPTION) {
						open(chooser.getSelectedFile());
					}
				} else if (src == saveButton) {
					save();
				} else if (src == replaceButton) {
					runScript(new ReplaceScript());
				} else if (src == canvasesButton) {
					// Stores the shown text into the entries map first, so the viewer is handed
					// unsaved edits.
					commitText();
					new CanvasViewer().handleImages(Sneak.this);
				}
			}
		};
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton[] array = { openButton, saveButton, replaceButton, canvasesButton };
		for (int a = 0; a < array.length; a++) {
			array[a].addActionListener(actionListener);
			buttons.add(array[a]);
		}
		// Disables Save, Replace and Examine Canvases, since nothing is open yet.
		updateControls();

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(entryList), new JScrollPane(textArea));
		split.setDividerLocation(220);
		getContentPane().add(buttons, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		setSize(new Dimension(900, 700));
	}

	void updateControls() {
		boolean open = currentFile != null;
		saveButton.setEnabled(open);
		replaceButton.setEnabled(currentZipEntryName != null);
		canvasesButton.setEnabled(currentZipEntryName != null);
	}

	/**
	 * Reads every entry of a document package.
	 */
	public void open(File file) {
		// Reads into a separate map so a failed read returns before any state changes, leaving the
		// previous document shown and intact.
		Map<String, byte[]> read = new LinkedHashMap<String, byte[]>();
		try {
			InputStream fileIn = new FileInputStream(file);
			try {
				ZipInputStream in = new ZipInputStream(new XMLZipInputStream(fileIn));
				for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// ZipInputStream reports end of stream at the end of the current entry, so
					// this copies one entry's bytes.
					readInputStream(out, in);
					read.put(entry.getName(), out.toByteArray());
					in.closeEntry();
				}
			} finally {
				fileIn.close();
			}
		} catch (IOException e) {
			ErrorManager.println(e);
			JOptionPane.showMessageDialog(this, "\"" + file.getName() + "\" could not be read: " + e.getMessage());
			return;
		}
		currentFile = file;
		// Cleared before the list is refilled, so the showEntry that selecting the XML entry
		// triggers does not commit the old document's text into the new map.
		currentZipEntryName = null;
		textArea.setText("");
		entries.clear();
		entries.putAll(read);
		entryModel.removeAllElements();
		for (Iterator<String> i = entries.keySet().iterator(); i.hasNext();) {
			entryModel.addElement(i.next());
		}
		setTitle("Sneak - " + file.getName());
		updateControls();
		// The document's XML is shown first.
		for (int a = 0; a < entryModel.size(); a++) {
			if (((String) entryModel.get(a)).toLowerCase().endsWith(".xml")) {
				entryList.setSelectedIndex(a);
				break;
			}
		}
	}

	void showEntry(String name) {
		commitText();
		currentZipEntryName = name;
		try {
			// ISO-8859-1 is a charset every Java platform supports; the catch exists because new
			// String declares UnsupportedEncodingException, an IOException.
			textArea.setText(new String(entries.get(name), CHARSET));
		} catch (IOException e) {
			ErrorManager.println(e);
		}
		// Puts the caret, and so the view, at the start of the entry.
		textArea.setCaretPosition(0);
		updateControls();
	}

	/** Keeps the edited text as the bytes of its entry. */
	void commitText() {
		// With no entry shown there is nothing to store, as after open and before any selection.
		if (currentZipEntryName == null) return;
		try {
			entries.put(currentZipEntryName, textArea.getText().getBytes(CHARSET));
		} catch (IOException e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Replaces the text of the shown entry; the file is written only by save().
	 */
	public void setText(String text) {
		textArea.setText(text);
		commitText();
	}

	void runScript(SneakScript script) {
		int answer = JOptionPane.showConfirmDialog(this, script.getPanel(), "Run Script", JOptionPane.OK_CANCEL_OPTION);
		if (answer == JOptionPane.OK_OPTION) {
			// The script runs on the text as it stands in the area, including edits not yet
			// committed.
			setText(script.run(textArea.getText()));
		}
	}

	/**
	 * Writes every entry back into the document package.
	 */
	void save() {
		// Without this, edits to the shown entry made since it was selected would not reach the
		// file.
		commitText();
		try {
			OutputStream fileOut = new FileOutputStream(currentFile);
			try {
				// Each entry gets a fresh ZipEntry carrying only its name, so its bytes are kept
				// but times and other header fields read at open are not.
				ZipOutputStream out = new ZipOutputStream(new XMLZipOutputStream(fileOut));
				for (Iterator<Map.Entry<String, byte[]>> i = entries.entrySet().iterator(); i.hasNext();) {
					Map.Entry<String, byte[]> entry = i.next();
					out.putNextEntry(new ZipEntry(entry.getKey()));
					out.write(entry.getValue());
					out.closeEntry();
				}
				// finish completes the zip without closing fileOut, which the finally block closes
				// even when writing fails.
				out.finish();
			} finally {
				fileOut.close();
			}
		} catch (IOException e) {
			ErrorManager.println(e);
			JOptionPane.showMessageDialog(this, "\"" + currentFile.getName() + "\" could not be written: " + e.getMessage());
		}
	}

	/**
	 * Copies what is left of <code>in</code> into <code>out</code>; neither is closed.
	 */
	public static void readInputStream(OutputStream out, InputStream in) throws IOException {
		// A 10,000-byte entry is copied in reads of up to 4096 bytes, such as 4096, 4096 and 1808,
		// and then -1 ends the loop.
		byte[] buffer = new byte[4096];
		int k;
		while ((k = in.read(buffer)) != -1) {
			out.write(buffer, 0, k);
		}
	}
}
