/*
 * A Swing editor for a word list stored as the first entry of a zip-compressed file. loadFile
 * reads that entry's lines into allWords on a background thread, and updateFilteredWords copies
 * the words that match the search text into filteredWords, which backs the JList. Adding, removing
 * and editing change allWords and set documentDirty, and every change is followed by a refilter.
 * updateControls derives the enabled actions and the window title from currentFile, documentDirty
 * and the selection. A counter of running background jobs drives the spinner, and opening a file
 * or closing the window first goes through promptToSave.
 */
package com.t4l.spell;

import com.t4l.io.SessionManager;
import com.t4l.io.SuffixFilenameFilter;
import com.t4l.plaf.ButtonCluster;
import com.t4l.plaf.RoundTextFieldUI;
import com.t4l.plaf.SpinningProgressBarUI;
import com.t4l.plaf.SquareButtonUI;
import com.t4l.plaf.VerticalGradientPanelUI;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.DialogFooter.EscapeKeyBehavior;
import com.t4l.swing.QDialog;
import com.t4l.swing.resources.MinusIcon;
import com.t4l.swing.resources.PlusIcon;
import com.t4l.util.ObservableList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;

/**
 * Utility for modifying .DIC files.
 * 
 */
public class DictionaryEdit extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * The window is built on the event thread; DO_NOTHING_ON_CLOSE leaves the decision to exit to
	 * the windowClosing listener, which asks promptToSave first.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SessionManager.initialize("Dictionary Edit", 1.0f, false);

				DictionaryEdit f = new DictionaryEdit();
				f.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				f.pack();
				f.setVisible(true);
			}
		});
	}

	/**
	 * ISO-8859-1 maps every char to one byte; it decodes both zip entry names and word lines, and
	 * the same charset on output writes a file back in the encoding it was read with.
	 */
	static Charset inCharSet = Charset.forName("ISO-8859-1");
	static Charset outCharSet = Charset.forName("ISO-8859-1");
	
	
	
	/**
	 * allWords is the whole dictionary and is assumed sorted by addWord's insertion scan;
	 * filteredWords is the subset currently shown.
	 */
	ObservableList<String> allWords = new ObservableList<String>(), filteredWords = new ObservableList<String>();

	/**
	 * The list shows filteredWords, so selected indices are positions in the filtered view, not in
	 * allWords; removeWord turns them back into strings before removing.
	 */
	JList<String> list = new JList<>(filteredWords.getListModelEDTMirror());
	JScrollPane listScrollPane = new JScrollPane(list);
	JProgressBar indicator = SpinningProgressBarUI.create();
	JTextField searchField = new JTextField(20);

	/**
	 * Set by addWord and removeWord and cleared only by a successful save; it gates the Save
	 * action and the close prompt.
	 */
	boolean documentDirty = false;
	File currentFile = null; // When null, there should be no data in the
								// "filteredWords" list.
	String zipEntryName = null;

	JPanel upperRow = new JPanel(new GridBagLayout()), lowerRow = new JPanel(new GridBagLayout());

	AbstractAction openFile = new AbstractAction("Open") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent e) {
			openFile();
		}
	};
	AbstractAction saveFile = new AbstractAction("Save") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent e) {
			saveFile();
		}
	};
	/**
	 * The add and remove actions have empty names because the constructor gives them plus and
	 * minus icons instead.
	 */
	AbstractAction addWord = new AbstractAction("") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent e) {
			addWord();
		}
	};
	AbstractAction removeWord = new AbstractAction("") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent e) {
			removeWord();
		}
	};
	AbstractAction editWord = new AbstractAction("Edit") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent e) {
			editWord();
		}
	};

	DictionaryEdit() {
		GridBagConstraints c = new GridBagConstraints();

		// =====================================================================
		// Upper row of window
		// =====================================================================
		getContentPane().setLayout(new GridBagLayout());
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		getContentPane().add(upperRow, c);
		// =====================================================================
		// Middle row of window
		// =====================================================================
		c.gridy++;
		// Only the middle row has vertical weight, so the word list takes all extra height when
		// the window is resized.
		c.weighty = 1;
		getContentPane().add(listScrollPane, c);
		// =====================================================================
		// Lower row of window
		// =====================================================================
		c.gridy++;
		c.weighty = 0;
		getContentPane().add(lowerRow, c);

		// =====================================================================
		// Upper row components
		// =====================================================================
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(4, 4, 4, 4);
		upperRow.add(searchField, c);
		c.gridx++;
		c.weightx = 0;
		upperRow.add(indicator, c);

		// =====================================================================
		// Lower row components
		// =====================================================================
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		JButton addButton = new JButton(addWord);
		JButton removeButton = new JButton(removeWord);
		JButton editButton = new JButton(editWord);
		lowerRow.add(addButton, c);
		c.gridx++;
		lowerRow.add(removeButton, c);
		c.gridx++;
		lowerRow.add(editButton, c);
		c.gridx++;
		c.weightx = 1;
		// The transparent filler takes all spare width (weightx 1), which keeps the three buttons
		// packed at the left.
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		lowerRow.add(fluff, c);
		lowerRow.setUI(new VerticalGradientPanelUI(Color.white, Color.lightGray));

		// =====================================================================
		// Install customizations (and further customize individual components)
		// =====================================================================
		ButtonCluster.install(new JButton[] { addButton, removeButton, editButton }, 0,
				new SquareButtonUI(), false);
		// "SwingLargeIconKey" is the value of Action.LARGE_ICON_KEY, which JButton reads as its
		// icon.
		addWord.putValue("SwingLargeIconKey", new PlusIcon(12, 12));
		removeWord.putValue("SwingLargeIconKey", new MinusIcon(12, 12));
		// The platform menu shortcut mask makes these Ctrl+O and Ctrl+S, or Command on a Mac.
		openFile.putValue(AbstractAction.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		saveFile.putValue(AbstractAction.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(new JMenuItem(openFile));
		fileMenu.add(new JMenuItem(saveFile));
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);

		list.setFixedCellHeight(20);
		list.setFixedCellWidth(400);
		// Remove and Edit depend on the selection, so every selection change re-evaluates them.
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent e) {
				updateControls();
			}
		});

		searchField.setUI(new RoundTextFieldUI());
		// Inserts, removals and attribute changes all run a fresh filter on a new thread, once per
		// keystroke.
		searchField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateFilteredWords();
			}
		});

		// With no file loaded, this first call disables Save, Add and the search field.
		updateControls();
		listScrollPane.setPreferredSize(new Dimension(300, 300));

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (promptToSave()) {
					System.exit(0);
				}
			}
		});

	}

	/**
	 * Remove needs at least one selected row, Edit exactly one, Add only an open file (even an
	 * empty one), and search at least one word. incrementIndicator(0) refreshes the spinner's
	 * visibility without changing the count.
	 */
	protected void updateControls() {
		saveFile.setEnabled(currentFile != null && documentDirty);
		int i = list.getSelectedIndex();
		int[] rows = list.getSelectedIndices();
		removeWord.setEnabled(i >= 0);
		editWord.setEnabled(i >= 0 && rows.length == 1);
		addWord.setEnabled(currentFile != null);
		searchField.setEnabled(allWords.size() > 0);

		incrementIndicator(0);

		if (currentFile == null) {
			setTitle("Dictionary Edit");
		} else {
			setTitle("Dictionary Edit - " + currentFile.getName());
		}
	}

	/**
	 * Prompts the user to save changes. Returns false if the operation was
	 * cancelled; true otherwise.
	 */
	private boolean promptToSave() {
		// With no file or no unsaved changes there is nothing to lose, so the caller may proceed.
		if (currentFile == null)
			return true;
		if (!documentDirty)
			return true;
		int i = QDialog.showDialog(
				this,
				"Save File",
				QDialog.QUESTION_MESSAGE,
				"Save the file \"" + currentFile.getName() + "\" before closing?",
				"Your changes will be lost if you don't save them.",
				null,
				null,
				DialogFooter.DONT_SAVE_SAVE_OPTION,
				DialogFooter.SAVE_OPTION,
				null,
				null,
				EscapeKeyBehavior.DOES_NOTHING);
		// Proceed on "Don't Save", or on "Save" only when saveFile succeeds; any other answer, or
		// a failed save, cancels the caller's action.
		if (i == DialogFooter.DONT_SAVE_OPTION)
			return true;
		if (i == DialogFooter.SAVE_OPTION && saveFile())
			return true;
		return false;
	}

	public void openFile() {
		if (!promptToSave())
			return;
		// The AWT FileDialog returns null from getFile when cancelled; the path is the directory
		// string followed by the file name.
		FileDialog fd = new FileDialog(this, "Open Dictionary");
		fd.setFilenameFilter(new SuffixFilenameFilter("dic"));
		fd.setVisible(true);
		if (fd.getFile() == null)
			return;
		File file = new File(fd.getDirectory() + fd.getFile());
		// A missing or unreadable file is ignored without a message and the current document stays
		// loaded.
		if (file.exists() && file.canRead()) {
			loadFile(file);
		}
	}

	/**
	 * Clears both lists and sets currentFile on the calling thread, then reads on a worker thread;
	 * a null file leaves the empty, no-document state.
	 */
	public void loadFile(File file) {

		allWords.clear();
		filteredWords.clear();

		currentFile = file;

		if (file != null) {

			Thread thread = new Thread("Loading \"" + file.getName() + "\"...") {
				@Override
				public void run() {
					FileInputStream fileIn = null;
					ZipInputStream zipIn = null;
					try {
						incrementIndicator(1);
						// If another loadFile has replaced currentFile before this worker runs, it
						// gives up; the finally block still balances the spinner count.
						if (file != currentFile)
							return;
						fileIn = new FileInputStream(currentFile);
						// Only the first zip entry is read, and its name is kept so saveFile
						// writes an entry of the same name.
						zipIn = new ZipInputStream(fileIn, inCharSet);
						ZipEntry e = zipIn.getNextEntry();
						if (e == null)
							throw new IOException("No zip entry found in \"" + currentFile.getName() + "\"");
						zipEntryName = e.getName();
						// Each line becomes one word; readLine strips the line terminators, so an
						// empty line is stored as an empty word.
						BufferedReader br = new BufferedReader(new InputStreamReader(zipIn, inCharSet));
						String s = br.readLine();
						while (s != null) {
							allWords.add(s);
							s = br.readLine();
						}
						System.out.println("Read " + allWords.size() + " words");
					} catch (IOException e) {
						e.printStackTrace();
						return;
					} finally {
						try {
							if (zipIn != null)
								zipIn.close();
						} catch (IOException ignore) {
						}
						try {
							if (fileIn != null)
								fileIn.close();
						} catch (IOException ignore) {
						}

						// Runs on success, failure and early return alike, so the +1 above is
						// always undone and the view refreshes.
						incrementIndicator(-1);
						updateControls();
						updateFilteredWords();
					}
				}
			};
			thread.start();
		}

	}

	/**
	 * The search text is read on the calling thread and filtering runs on a new thread. An empty
	 * phrase copies every word; otherwise the match is a case-sensitive substring test, so "ear"
	 * keeps "heart" and "early" but not "Ear".
	 */
	private void updateFilteredWords() {
		final String searchPhrase = searchField.getText();
		Thread thread = new Thread("Filtering Words...") {
			@Override
			public void run() {
				incrementIndicator(1);
				try {
					if (searchPhrase.length() == 0) {
						filteredWords.setAll(allWords);
					} else {
						filteredWords.clear();
						List<String> newList = new ArrayList<String>();
						for (String s : allWords) {
							if (s.contains(searchPhrase)) {
								newList.add(s);
							}
						}
						filteredWords.setAll(newList);
					}
				} finally {
					incrementIndicator(-1);
					// The final control update is posted to the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updateControls();
						}
					});
				}
			}
		};
		thread.start();
	}

	/**
	 * Count of background jobs in progress, changed only on the event thread because off-thread
	 * calls are reposted there. A load (+1) and a filter (+1) give 2; when the load ends it drops
	 * to 1 and the spinner stays visible until it reaches 0.
	 */
	int indicatorValue = 0;

	@SuppressWarnings("javadoc")
	private void incrementIndicator(final int i) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					incrementIndicator(i);
				}
			});
			return;
		}
		indicatorValue += i;
		indicator.setVisible(indicatorValue > 0);
	}

	/**
	 * On OK the text is inserted and the view refiltered; Cancel or Escape leaves the dictionary
	 * unchanged.
	 */
	public void addWord() {

		JTextField textField = new JTextField();

		int i = QDialog.showDialog(
				this,
				"Add Word",
				QDialog.QUESTION_MESSAGE,
				"Type the word you would like to add:",
				"This text is case sensitive.",
				textField,
				null,
				DialogFooter.OK_CANCEL_OPTION,
				DialogFooter.OK_OPTION,
				null,
				null,
				EscapeKeyBehavior.TRIGGERS_CANCEL);

		if (i == DialogFooter.OK_OPTION) {
			String word = textField.getText();
			if (addWord(word)) {
				updateFilteredWords();
			}
		}

	}

	/**
	 * A word may not contain CR or LF because each word is saved as one line; an empty string
	 * passes.
	 */
	private boolean validateNewWord(String newWord) {
		char[] ch = newWord.toCharArray();
		for (char c : ch) {
			if (c == '\n' || c == '\r') {
				QDialog.showDialog(this, "Error", QDialog.ERROR_MESSAGE, null, "The word \"" + newWord
						+ "\" contains one or more line breaks.", null, null, DialogFooter.OK_OPTION,
						DialogFooter.OK_OPTION, null, null, EscapeKeyBehavior.TRIGGERS_DEFAULT);
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds the specified word to this dictionary in "alphabetical" order. If
	 * successful, the document will become "dirty."
	 */
	private boolean addWord(String word) {
		// Linear scan for the first word greater than the new one by String.compareTo, which
		// orders by char code, so uppercase sorts before lowercase. Example: for [apple, cherry],
		// adding "banana" compares >0 with apple and <0 with cherry, so it goes in at index 1. An
		// equal word is rejected, and a word greater than all is appended.
		if (!validateNewWord(word))
			return false;
		int index;
		for (index = 0; index < allWords.size(); index++) {
			String v = allWords.get(index);
			int k = word.compareTo(v);
			if (k == 0) {
				QDialog.showDialog(this, "Error", QDialog.ERROR_MESSAGE, "Duplicate Word", "The word \"" + word
						+ "\" already exists.", null, null, DialogFooter.OK_OPTION, DialogFooter.OK_OPTION, null,
						null, EscapeKeyBehavior.TRIGGERS_DEFAULT);
				return false;
			} else if (k < 0) {
				allWords.add(index, word);
				documentDirty = true;
				return true;
			}
		}
		allWords.add(allWords.size(), word);
		documentDirty = true;
		return true;
	}

	/**
	 * Every selected index is resolved to its string through the list model and that string is
	 * removed by value from allWords; a single refilter follows.
	 */
	public void removeWord() {
		int[] i = list.getSelectedIndices();
		for (int k : i) {
			String s = list.getModel().getElementAt(k);
			removeWord(s);
		}
		updateFilteredWords();
	}

	/**
	 * Removes the specified word from this dictionary. If successful, the
	 * document will become "dirty."
	 */
	private void removeWord(String s) {
		// A word that is not found shows an error and leaves the dirty flag as it was.
		if (allWords.remove(s)) {
			documentDirty = true;
		} else {
			QDialog.showDialog(this, "Error", QDialog.ERROR_MESSAGE, "Word Not Found", "The word \"" + s
					+ "\" could not be removed, because it could not be found.", null, null, DialogFooter.OK_OPTION,
					DialogFooter.OK_OPTION, null, null, EscapeKeyBehavior.TRIGGERS_DEFAULT);
		}
	}

	/**
	 * The new text is validated before the old word is removed, so text with a line break leaves
	 * the old word in place. Confirming unchanged text removes and re-adds the same word: the list
	 * looks the same but the document becomes dirty.
	 */
	public void editWord() {
		String oldWord = list.getSelectedValue();
		JTextField textField = new JTextField(oldWord);

		int i = QDialog.showDialog(
				this,
				"Edit Word",
				QDialog.QUESTION_MESSAGE,
				"Change \"" + oldWord + "\" to:",
				"This text is case sensitive.",
				textField,
				null,
				DialogFooter.OK_CANCEL_OPTION,
				DialogFooter.OK_OPTION,
				null,
				null,
				EscapeKeyBehavior.TRIGGERS_CANCEL);

		if (i == DialogFooter.OK_OPTION) {
			String newWord = textField.getText();
			if (validateNewWord(newWord)) {
				removeWord(oldWord);
				addWord(newWord);
				updateFilteredWords();
			}
		}

	}

	/**
	 * Returns true only after the new file is in place and the dirty flag is cleared; every
	 * failure shows a dialog and returns false.
	 */
	public boolean saveFile() {
		FileOutputStream fileOut = null;
		ZipOutputStream zipOut = null;
		File tempFile = null;
		try {
			incrementIndicator(1);
			// The words are written to a temporary file first; the old file is then deleted, and if
			// it still exists afterwards the save reports failure.
			tempFile = File.createTempFile("dic", null, currentFile.getAbsoluteFile().getParentFile());
			fileOut = new FileOutputStream(tempFile);
			zipOut = new ZipOutputStream(fileOut, outCharSet);
			// Level 9 is the strongest deflate compression.
			zipOut.setLevel(9);
			zipOut.putNextEntry(new ZipEntry(zipEntryName));
			// Every word is followed by '\n', the line form that loadFile reads back with
			// readLine.
			OutputStreamWriter writer = new OutputStreamWriter(zipOut, outCharSet);
			for (String s:allWords) {
				writer.write(s);
				writer.append('\n');
			}
			// Flushing pushes the writer's buffered chars into the zip stream before the entry is
			// closed.
			writer.flush();
			zipOut.closeEntry();
			zipOut.close();
			currentFile.delete();
			if (currentFile.exists()) {
				QDialog.showDialog(
						this,
						"Error",
						QDialog.ERROR_MESSAGE,
						"Could not save.",
						"The file \""
								+ currentFile.getName()
								+ "\" could not be deleted. Please check your permissions (or manually delete the file) and try again.",
						null, null, DialogFooter.OK_OPTION, DialogFooter.OK_OPTION, null, null,
						EscapeKeyBehavior.TRIGGERS_DEFAULT);
				return false;
			}
			if (!tempFile.renameTo(currentFile))
				throw new IOException("Could not rename \"" + tempFile.getName() + "\" to \""
						+ currentFile.getName() + "\"");
			documentDirty = false;
			return true;
		} catch (Exception e) {
			QDialog
					.showDialog(
							this,
							"Error",
							QDialog.ERROR_MESSAGE,
							"An error occurred while saving.",
							"See the console for more details.",
							null, null, DialogFooter.OK_OPTION, DialogFooter.OK_OPTION, null, null,
							EscapeKeyBehavior.TRIGGERS_DEFAULT);
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (zipOut != null)
					zipOut.close();
			} catch (IOException ignore) {
			}
			try {
				if (fileOut != null)
					fileOut.close();
			} catch (IOException ignore) {
			}
			// The temporary file is deleted only while the target still exists, that is after a
			// completed rename or when the original could not be deleted; if the original is gone
			// but the rename failed, the temporary file keeps the only copy of the words.
			if (tempFile != null && currentFile.exists())
				tempFile.delete();
			// Undoes the +1 made at the start, whether the save succeeded or not.
			incrementIndicator(-1);
			updateControls();
		}
	}

}
