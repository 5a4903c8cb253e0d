/*
 * Loads one shared spelling dictionary for the current locale, then runs an interactive spell
 * check over a VisualTextBox's text or selection. The dictionary, its locale, the checker and the
 * ACTIVE flag are static, so every instance shares them; initialize must finish loading before
 * getSpellChecker returns a checker. check() tokenizes the text, and the library calls
 * MySpellCheckListener once per misspelling. The listener shows the modal SpellDialog and applies
 * the user's choice as a ReplaceTextAction through the document's action manager. updateLocale
 * clears the shared state and starts a new load.
 */
package com.t4l.spell;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryASpell;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.TechnicalException;
import com.t4l.action.ActionHandler;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogManager;
import com.t4l.swing.MessageDialog;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.zip.ZipInputStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Instances bind to one DocumentManager and hold per-run state (text, startOffset, dlg), while the
 * dictionary, the checker and the dialog labels are static and shared.
 */
public class SpellCheck {

	/**
	 * Becomes true only after a dictionary loads without an exception, and is reset by
	 * updateLocale; getSpellChecker and check both do nothing useful while it is false.
	 */
	private static boolean ACTIVE = false;

	public static boolean isActive() {
		return ACTIVE;
	}

	/**
	 * The box being checked, set by check(VisualTextBox); the listener reads its live text to
	 * locate each reported word.
	 */
	VisualTextBox text;

	/**
	 * Non-null means a load already succeeded, which makes initialize return at once; updateLocale
	 * sets it back to null.
	 */
	static SpellDictionary dict = null;

	static Locale dictLocale = null;

	Frame owner;

	DocumentManager docManager;

	/**
	 * Created anew by each check() run and used by the listener to ask the user about each word.
	 */
	private SpellDialog dlg = null;

	/**
	 * Roaming preference keys that getSpellChecker reads on every call to configure the checker.
	 */
	public static String SPELL_IGNOREUPPERCASE = "spellcheck.ignoreuppercase";
	public static String SPELL_IGNOREINTERNETADDRESSES = "spellcheck.ignoreinternetaddesses";
	public static String SPELL_IGNOREDIGITWORDS = "spellcheck.ignoredigitwords";
	public static String SPELL_IGNORESENTENCECAPITALIZATION = "spellcheck.ignoresentencecapitalization";

	private static String DISKMAP_KEY = "spellcheck.diskmap";
	private static String DISKMAP_CRC_KEY = "spellcheck.diskmap.crc";

	public static final String INLINE_SPELLHECK_PREF_KEY = "com.t4l.visual.spell.inline.active";
	public static boolean INLINE_SPELLCHECK_ALLOWED = true;
	public static boolean INLINE_SPELLCHECK_DEFAULT_ENABLED = true;

	/**
	 * Maps the whole file read-only, copies it into a byte array and closes the channel, then
	 * parses the first zip entry as an ISO-8859-1 word list into an in-memory hash-map dictionary;
	 * the file must be a zip archive.
	 */
	static SpellDictionary getDict(File file) throws IOException {
		FileChannel channel = new FileInputStream(file).getChannel();
		ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0,
				file.length());
		byte rawdata[] = new byte[buffer.capacity()];
		buffer.get(rawdata, 0, rawdata.length);
		channel.close();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
				rawdata));
		// Only the first entry is positioned and read; any later entries in the archive are
		// ignored.
		zip.getNextEntry();
		SpellDictionaryASpell dict = new SpellDictionaryHashMap(
				new InputStreamReader(zip, "ISO-8859-1"));
		zip.close();
		return dict;
	}

	static SpellDictionary getDict(URL url) throws IOException {
		return getDict(url.openStream());
	}

	/**
	 * Builds an in-memory map from the stream, then wraps that map in a disk-based dictionary; the
	 * stream is not closed here.
	 */
	static SpellDictionary getDict(InputStream is) throws IOException {
		MySpellDictionaryHashMap memDict = new MySpellDictionaryHashMap(
				new InputStreamReader(is, "ISO-8859-1"));
		return new SpellDictionaryDiskBased(memDict.getDictionary());
	}

	public static void initialize() {
		initialize(true);
	}

	/**
	 * Returns at once if a dictionary is loaded. Otherwise the load job resolves a locale key,
	 * picks the matching dictionary file and loads it. With scheduleJob true the job is queued
	 * with priority 50 and, when it runs, starts its own thread; with false it runs on the calling
	 * thread before this method returns.
	 */
	public static void initialize(boolean scheduleJob) {
		if (dict != null) {
			return;
		}

		Runnable job = new Runnable() {
			public void run() {
				long s = System.currentTimeMillis();

				File file = null;
				String locale = null;
				File dictionariesDirectory = null;
				try {
					dictionariesDirectory = MiscIO
							.getMediaDirectory("Dictionaries");
					// Missing roaming preferences or the value "default" both fall back to the key
					// of the JVM's default locale.
					if (PreferenceManager.roaming == null) {
						locale = "default";
					} else {
						locale = PreferenceManager.roaming.getString(
								"locale.key", "default");
					}
					if (locale == null || locale.equals("default")) {
						locale = Strings.LocaleToKey(Strings.DEFAULT_JVM_LOCALE);
					}
					// Maps locale keys to files: "en_GB" loads en_UK.dic, and any key not listed
					// here, such as "de" or "en_US", falls back to en_US.dic.
					if (locale.equals("en")) {
						file = new File(dictionariesDirectory, "en_US.dic");
					} else if (locale.equals("en_GB")) {
						file = new File(dictionariesDirectory, "en_UK.dic");
					} else if (locale.equals("en_CA")) {
						file = new File(dictionariesDirectory, "en_CA.dic");
					} else if (locale.equals("fr")) {
						file = new File(dictionariesDirectory, "fr.dic");
					} else if (locale.equals("pl")) {
						file = new File(dictionariesDirectory, "pl.dic");
					}
					else if( locale.equals("es") ){
						file = new File( dictionariesDirectory , "es.dic" );
					}
					else {
						file = new File(dictionariesDirectory, "en_US.dic");
					}
					dict = getDict(file);
					// These are set only after getDict returns, so a failed load leaves the
					// checker inactive and dictLocale unchanged.
					dictLocale = Localization.createLocale(locale);
					ACTIVE = true;
				} catch (Exception e) {
					// Diagnostic dump of the inputs used, so a missing directory or an empty file
					// can be told apart in the log.
					System.err.println("locale = \"" + locale + "\"");
					System.err.println("dictionariesDirectory = "
							+ dictionariesDirectory);
					if (dictionariesDirectory != null) {
						System.err.println("\texists() = "
								+ dictionariesDirectory.exists());
					}
					System.err.println("file = " + file);
					if (file != null) {
						System.err.println("\texists() = " + file.exists());
						System.err.println("\tlength() = " + file.length());
					}

					boolean showError = true;

					// The warning dialog is shown only when the configured media directory exists
					// and is readable; otherwise the failure is only logged.
					File mediaDir = new BetterFile(SystemConfiguration.mediaDirectory);
					showError = mediaDir != null && mediaDir.exists() && mediaDir.canRead();
					

					// Built only to give ErrorManager a logged exception; it is never thrown.
					Exception unsupported = new UnsupportedFileException(
							Strings.Get("SpellCheck.MissingDictionary"));
					if (showError) {
						DialogManager
								.showLater(new DialogManager.DialogRunnable() {
									@Override
									public void run(Frame frame) {
										MessageDialog
												.showWarningDialog(
														frame,
														Strings
																.Get("SpellCheck.MissingDictionary"));
									}
								});
					}
					ErrorManager.println(unsupported);
				}
				// Runs after success and after failure alike, so the canvases are asked to refresh
				// their spelling either way; after a failure dictLocale may print as null.
				System.out.println("Spell Checker Dictionary (" + dictLocale
						+ ") Loaded: "
						+ (System.currentTimeMillis() - s) + "ms");
				VisualCanvasPanel.checkCanvasesSpelling();
			}
		};

		if (scheduleJob) {
			Job bgJob = new Job() {
				@Override
				public int getPriority() {
					return 50;
				}

				@Override
				public void run() {
					// Loading runs on its own thread so the job runner is not held up while the
					// dictionary is parsed.
					new Thread(job, "Dictionary-Load").start();
				}
			};
			JobManager.initializer.addJob(bgJob);
		} else {
			job.run();
		}

	}

	/**
	 * The root frame becomes the parent of each modal SpellDialog.
	 */
	public SpellCheck(DocumentManager docManager) {
		this.docManager = docManager;
		owner = docManager.getRootFrame();
	}

	public SpellCheckSummary check(VisualTextBox text) {
		this.text = text;
		return check();
	}

	/**
	 * Requires an active checker, since getSpellChecker returns null until a dictionary has
	 * loaded.
	 */
	public static void ignore(String word) {
		SpellChecker checker = getSpellChecker();
		checker.ignoreAll(word);
	}

	/**
	 * A null word throws only while debugging and is otherwise ignored; a word the checker already
	 * accepts is not added again, which keeps duplicates out of the user dictionary.
	 */
	public static void learn(String word) {
		if (word == null) {
			if (Debugger.isDebugging()) {
				throw new NullPointerException();
			} else {
				return;
			}
		}
		SpellChecker checker = getSpellChecker();
		if (!checker.isCorrect(word)) {
			checker.addToDictionary(word);
		}
	}

	/**
	 * Path of the user's word list in the roaming preferences folder; learned words go to this
	 * dictionary.
	 */
	static String customDict = SystemConfiguration.roamingPreferencesFolder
			+ "custom.dic";

	private static SpellDictionary userDictionary;
	/**
	 * The flag is set before the load is tried, so a failed load is not retried and userDictionary
	 * stays null.
	 */
	private static boolean userDictionaryLoaded = false;

	protected static SpellDictionary getUserDictionary() {
		if (userDictionaryLoaded) {
			return userDictionary;
		}
		userDictionaryLoaded = true;
		File custom = new BetterFile(customDict);
		// A missing file is created empty, along with its parent folders; a creation failure is
		// only logged.
		if (!custom.exists()) {
			try {
				File parent = custom.getParentFile();
				parent.mkdirs();
				custom.createNewFile();
			} catch (IOException e) {
				System.err.println("Unable to create a custom dictionary at: "
						+ customDict);
				e.printStackTrace();
			}
		}
		// The dictionary is opened only when the file can be both read and written, since learned
		// words are written to it.
		if (custom.canRead() && custom.canWrite()) {
			try {
				userDictionary = new SpellDictionaryHashMap(custom);
			} catch (FileNotFoundException e) {
				System.err.println("File not found setting user directory to "
						+ custom.getAbsolutePath());
			} catch (IOException e) {
				System.err.println("IO error setting user directory to "
						+ custom.getAbsolutePath());
			}
		}
		return userDictionary;
	}

	/**
	 * Checker built lazily over dict and cleared by updateLocale so that the next one uses the new
	 * dictionary.
	 */
	private static SpellChecker spellCheck;

	/**
	 * Returns null while inactive. Builds the checker once and attaches the user dictionary if it
	 * loaded. The configuration is set again on every call, so preference changes take effect on
	 * the next check; the defaults are: digit words checked, internet addresses ignored, sentence
	 * capitalization checked, all-uppercase words ignored. Mixed-case words are always checked.
	 */
	public static SpellChecker getSpellChecker() {
		if (!isActive()) {
			return null;
		}
		if (spellCheck == null) {
			spellCheck = new SpellChecker(dict);
			SpellDictionary userDict = getUserDictionary();
			if (userDict != null) {
				spellCheck.setUserDictionary(userDict);
			}

		}
		Configuration config = spellCheck.getConfiguration();

		// The quoted names are the library's configuration keys, not the preference keys declared
		// above.
		config.setBoolean("SPELL_IGNOREDIGITWORDS",
				PreferenceManager.roaming.getBoolean(SPELL_IGNOREDIGITWORDS,
						false));

		config
				.setBoolean("SPELL_IGNOREINTERNETADDRESS",
						PreferenceManager.roaming.getBoolean(
								SPELL_IGNOREINTERNETADDRESSES, true));

		config.setBoolean("SPELL_IGNOREMIXEDCASE", false);

		config
				.setBoolean("SPELL_IGNORESENTENCECAPTILIZATION",
						PreferenceManager.roaming.getBoolean(
								SPELL_IGNORESENTENCECAPITALIZATION, false));

		config.setBoolean("SPELL_IGNOREUPPERCASE", PreferenceManager.roaming
				.getBoolean(SPELL_IGNOREUPPERCASE, true));

		return spellCheck;
	}

	/**
	 * Offset of the checked substring within the full text; the listener adds it to each word
	 * position the checker reports.
	 */
	int startOffset = 0;

	/**
	 * Returns an INACTIVE summary without showing anything when no dictionary is loaded. Otherwise
	 * checkSpelling blocks while the listener shows the modal dialog for each error. A cancel
	 * status gives CANCELED; OK and any other status give FINISHED. The finally block removes the
	 * listener so it does not pile up on the shared checker across runs.
	 */
	public SpellCheckSummary check() {
		SpellCheckSummary summary = new SpellCheckSummary();
		if (!isActive()) {
			summary.setStatus(SpellCheckSummary.STATUS_INACTIVE);
			return summary;
		}

		MySpellCheckListener myListener = new MySpellCheckListener(summary);
		try {
			// The message comes from the default string table and names the missing text object.
			if (text == null) {
				throw new IllegalArgumentException(Strings.getDefaultStrings()
						.get("SpellCheck.MissingTextObjectError"));
			}
			dlg = new SpellDialog(owner, Strings.Get("SpellCheck.DialogTitle"),
					true);
			SpellChecker spellCheck = getSpellChecker();
			spellCheck.addSpellCheckListener(myListener);
			spellCheck.reset(false);

			String str = text.getTextBox().getText();
			startOffset = 0;
			int sel[] = text.getSelection();
			// Example: text "Hello wrld" with selection {6,10} checks only "wrld" with startOffset
			// 6; an empty selection (end not greater than start) checks the whole text with offset
			// 0.
			if (sel[1] > sel[0]) {
				str = str.substring(sel[0], sel[1]);
				startOffset = sel[0];
			}

			StringWordTokenizer tokenizer = new StringWordTokenizer(str);
			int exitStatus = spellCheck.checkSpelling(tokenizer);

			if (exitStatus == SpellChecker.SPELLCHECK_OK) {
				summary.setStatus(SpellCheckSummary.STATUS_FINISHED);
			} else if (exitStatus == SpellChecker.SPELLCHECK_CANCEL) {
				summary.setStatus(SpellCheckSummary.STATUS_CANCELED);
			} else {
				summary.setStatus(SpellCheckSummary.STATUS_FINISHED);
			}
			return summary;
		} finally {
			spellCheck.reset(false);
			spellCheck.removeSpellCheckListener(myListener);
		}
	}

	/**
	 * Receives one callback per misspelling during checkSpelling and counts each outcome in the
	 * summary it was given.
	 */
	class MySpellCheckListener implements SpellCheckListener {
		SpellCheckSummary summary;

		public MySpellCheckListener(SpellCheckSummary summary) {
			this.summary = summary;
		}

		/**
		 * Guards against reentry: a callback that arrives while one is being handled is ignored,
		 * and the flag is cleared in finally.
		 */
		private boolean inSpellingError = false;

		public void spellingError(SpellCheckEvent event) {
			if (inSpellingError) {
				return;
			}
			inSpellingError = true;
			try {
				event.getSuggestions();
				// Example: startOffset 6, context position 0 and invalid word "wrld" give start 6
				// and end 10. The substring is compared with the reported word so that text
				// changed during the check is caught before any edit is made.
				int start = startOffset + event.getWordContextPosition();
				int end = start + event.getInvalidWord().length();
				String badWord = text.getText().substring(start, end);
				if (!event.getInvalidWord().equals(badWord)) {
					throw new TechnicalException("concurrency problem \""
							+ badWord + "\"!=\"" + event.getInvalidWord()
							+ "\"");
				}

				// The dialog is modal, so this call returns only after a button or the window
				// close has set the event's action.
				dlg.show(event);

				ReplaceTextAction action = null;

				DocumentEditor docEditor = docManager
						.getSelectedDocumentEditor();
				// By the log messages: 0 ignore, 1 ignore all, 2 replace, 3 replace all, 4 add to
				// dictionary; any other value, such as a cancel, changes nothing in the summary.
				short res = event.getAction();
				if (res == 0) {
					if (PreferenceManager.roaming
							.getBoolean(
									"verbose",
									false))
						System.out.println("SpellCheck: Choose to ignore \""
								+ event.getInvalidWord() + "\"");
					summary.incrementIgnoredWords();
				} else if (res == 1) {
					if (PreferenceManager.roaming
							.getBoolean(
									"verbose",
									false))
						System.out.println("SpellCheck: Choose to ignore all \""
								+ event.getInvalidWord() + "\"");
					summary.incrementIgnoredWords();
				} else if (res == 2) {
					if (PreferenceManager.roaming
							.getBoolean(
									"verbose",
									false))
						System.out.println("SpellCheck: Choose to replace \""
								+ event.getInvalidWord() + "\" with \""
								+ event.getReplaceWord() + "\".  start="
								+ start + " end=" + end);

					// Replaces start..end with the chosen word, then reapplies the attributes
					// found at start in the current paragraph to the range start..end.
					Paragraph newParagraph = replaceText(text.getTextBox()
							.getParagraph(), new AttributedString(event
							.getReplaceWord()), start, end);
					newParagraph.setAttributes(text.getTextBox().getParagraph()
							.getAttributes(start), start, end);

					try {
						// The caret goes right after the replacement only while the box is being
						// edited; -1 leaves it unset.
						int newSelectionPosition = (text.isEditing()) ? (start + event
								.getReplaceWord().length())
								: -1;
						action = new ReplaceTextAction(docEditor
								.getActionManager().newActionContext(), text,
								newParagraph, newSelectionPosition,
								newSelectionPosition,
								null);
						// A LockedException is caught and dropped, and the word is counted as
						// fixed in either case.
						docEditor.getActionManager().perform(action);
					} catch (LockedException e) {

					}
					summary.incrementFixedWords();
				} else if (res == 3) {
					if (PreferenceManager.roaming
							.getBoolean(
									"verbose",
									false))
						System.out.println("SpellCheck: Choose to replace all \""
								+ event.getInvalidWord() + "\" with \""
								+ event.getReplaceWord() + "\".  start="
								+ start + " end=" + end);
					// Counted on the raw paragraph text before replacing, and added to the summary
					// only when perform succeeds.
					int wordCount = count(text.getTextBox().getParagraph()
							.getText(), event.getInvalidWord());
					Paragraph newText = replaceAllText(text.getTextBox()
							.getParagraph(), event.getInvalidWord(),
							new AttributedString(event.getReplaceWord()));

					try {
						action = new ReplaceTextAction(docEditor
								.getActionManager().newActionContext(), text,
								newText, -1, -1, null);
						docEditor.getActionManager().perform(action);
						summary.incrementFixedWords(wordCount);
					} catch (LockedException e) {

					}
				} else if (res == 4) {
					if (PreferenceManager.roaming
							.getBoolean(
									"verbose",
									false))
						System.out
								.println("SpellCheck: Choose to add to dictionary \""
										+ event.getInvalidWord() + "\"");

					summary.incrementUnfixedWords();
				}
				// Waits until the queued edit has been applied, so the text is up to date before
				// the checker moves on to the next word.
				if (action != null) {
					docEditor.getActionManager().waitForAction(
							action.getActionID());
				}

			} catch (ActionHandler.ActionErrorException e) {
				e.printStackTrace();
			} finally {
				inSpellingError = false;
			}
		}

	}

	/**
	 * Counts occurrences that do not overlap, by jumping past each match. Example: count("aaaa",
	 * "aa") finds index 0, jumps to 2, finds index 2, jumps to 4 and returns 2.
	 */
	private int count(String text, String phrase) {
		int i = 0, count = 0;
		for (; i < text.length(); i += phrase.length()) {
			i = text.indexOf(phrase, i);
			if (i == -1) {
				return count;
			}
			count++;
		}
		return count;
	}

	/**
	 * Read once when the class loads and refreshed by updateLocale; only dialogs built after a
	 * refresh show the new text.
	 */
	static String ORG_STRING = Strings.Get("SpellCheck.OriginalLabel");
	static String WORD_STRING = Strings.Get("SpellCheck.WordLabel");
	static String SUG_STRING = Strings.Get("SpellCheck.SuggestionsLabel");

	static String CHANGE = Strings.Get("SpellCheck.ChangeButton");
	static String CHANGE_ALL = Strings.Get("SpellCheck.ChangeAllBUtton");
	static String IGNORE = Strings.Get("SpellCheck.IgnoreButton");
	static String IGNORE_ALL = Strings.Get("SpellCheck.IgnoreAllButton");
	static String ADD_WORD = Strings.Get("SpellCheck.AddWordButton");
	static String CANCEL = Strings.Get("SpellCheck.CancelButton");

	/**
	 * Modal dialog made once per check run; any form button hides it, which returns control to
	 * show(), and closing the window cancels the current event.
	 */
	class SpellDialog extends JDialog implements ActionListener, WindowListener {

		private final SpellForm form;
		private SpellCheckEvent event = null;

		public SpellDialog(Frame owner, String title, boolean modal) {
			super(owner, title, modal);
			this.form = new SpellForm();
			this.getContentPane().add(form);
			this.form.addActionListener(this);
			this.addWindowListener(this);
			pack();
			pack();
			// Reuses the last saved bounds when they still fall on screen; otherwise the dialog is
			// centered.
			if (!restoreSavedPosition()) {
				setLocationRelativeTo(null);
			}
		}

		/**
		 * setVisible blocks until the modal dialog is hidden; the bounds are saved after each
		 * close so the next dialog reopens in the same place.
		 */
		public void show(SpellCheckEvent e) {
			event = e;
			this.form.setSpellEvent(e);
			setVisible(true);
			savePosition();
		}

		private void savePosition() {
			PreferenceManager.roaming.setRectangle("spellCheckDialogBounds",
					getBounds());
		}

		/**
		 * Example: on a 1920x1080 screen, bounds saved at x=3000 do not intersect the screen
		 * rectangle, so false is returned and the caller centers the dialog.
		 */
		private boolean restoreSavedPosition() {

			Rectangle r = PreferenceManager.roaming.getRectangle(
					"spellCheckDialogBounds", null);
			if (r == null) {
				return false;
			}
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Rectangle screen = new Rectangle(0, 0, screenSize.width,
					screenSize.height);
			if (!screen.intersects(r) && !screen.contains(r)) {
				return false;
			}
			setBounds(r);
			return true;
		}

		/**
		 * Each form action hides the dialog, which ends the blocking show(); when the OSX103 flag
		 * is set the thread pauses 100 ms afterwards.
		 */
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
			if (OSTricks.usingOSX103) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {

				}
			}
		}

		public void windowOpened(WindowEvent e) {
		}

		/**
		 * Closing the window acts like the cancel button, so checkSpelling stops instead of
		 * waiting for an answer.
		 */
		public void windowClosing(WindowEvent e) {
			if (event != null) {
				event.cancel();
			}
		}

		public void windowClosed(WindowEvent e) {
		}

		public void windowIconified(WindowEvent e) {
		}

		public void windowDeiconified(WindowEvent e) {
		}

		public void windowActivated(WindowEvent e) {
		}

		public void windowDeactivated(WindowEvent e) {
		}

	};

	/**
	 * Panel showing the misspelled word, an editable replacement field, the suggestion list and
	 * the action buttons. Each button sets the event's action, then the same ActionEvent is passed
	 * on to the registered listeners, which is how the dialog learns to close.
	 */
	class SpellForm extends JPanel implements ActionListener,
			ListSelectionListener {
		JButton changeButton;
		JButton changeAllButton;
		JButton ignoreButton;
		JButton addWordButton;
		JButton cancelButton;
		JLabel wrongWordLabel;
		JTextField checkText;
		JList suggestList;

		protected SpellCheckEvent spellEvent;

		protected EventListenerList listenerList = new EventListenerList();

		public SpellForm() {
			wrongWordLabel = new JLabel();
			checkText = new LocalizedTextField();
			checkText.setToolTipText(Strings.getDefaultStrings().get(
					"SpellCheck.ReplaceWordfieldTip"));
			suggestList = new JList();
			suggestList.addListSelectionListener(this);
			JSeparator vSep = new JSeparator(SwingConstants.VERTICAL);
			GridBagLayout layout = new GridBagLayout();
			setLayout(layout);
			// Column 0 holds the labels and column 1 the fields; the vertical separator in column
			// 2 and the button panel in column 3 each span all three rows.
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(6, 6, 6, 6);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			add(new JLabel(ORG_STRING), gbc);

			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 1;
			gbc.weightx = 1;
			add(wrongWordLabel, gbc);

			// Vertical Separator goes here
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 3;
			gbc.gridx = 2;
			gbc.weightx = 0;
			add(vSep, gbc);

			gbc.gridx = 3;
			add(buttonsPanel(), gbc);

			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridx = 0;
			gbc.gridy = 1;
			add(new JLabel(WORD_STRING), gbc);

			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 1;
			add(checkText, gbc);

			gbc.anchor = GridBagConstraints.NORTHEAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx = 0;
			gbc.gridy = 2;
			add(new JLabel(SUG_STRING), gbc);

			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 1;
			gbc.weightx = 1;
			// Only the suggestion row has vertical weight, so extra height goes to the list.
			gbc.weighty = 1;
			JScrollPane scroll = new JScrollPane(suggestList);
			scroll.setToolTipText("Suggestions for misspelled word.");
			add(scroll, gbc);
		}

		/**
		 * Stacks the buttons in one column; the empty panel with weight 1 takes the spare space
		 * and pushes the cancel button to the bottom.
		 */
		private JPanel buttonsPanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			this.changeButton = new JButton(CHANGE);

			this.changeAllButton = new JButton(CHANGE_ALL);

			this.ignoreButton = new JButton(IGNORE);

			this.addWordButton = new JButton(ADD_WORD);

			this.cancelButton = new JButton(CANCEL);

			changeButton.addActionListener(this);
			changeAllButton.addActionListener(this);
			ignoreButton.addActionListener(this);
			addWordButton.addActionListener(this);
			cancelButton.addActionListener(this);

			changeButton.setToolTipText(Strings.getDefaultStrings().get(
					"SpellCheck.ChangeButtonTip"));
			changeAllButton.setToolTipText(Strings.getDefaultStrings().get(
					"SpellCheck.ChangeAllButtonTip"));
			ignoreButton.setToolTipText(Strings.getDefaultStrings().get(
					"SpellCheck.IgnoreButtonTip"));
			addWordButton.setToolTipText(Strings
					.Get("SpellCheck.AddButtonTip"));
			cancelButton.setToolTipText(Strings.getDefaultStrings().get(
					"SpellCheck.CancelButtonTip"));

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(3, 3, 3, 3);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;

			panel.add(this.changeButton, gbc);

			gbc.gridy++;
			panel.add(this.changeAllButton, gbc);

			gbc.gridy++;
			panel.add(new JSeparator(SwingConstants.HORIZONTAL), gbc);

			gbc.gridy++;
			panel.add(this.ignoreButton, gbc);

			gbc.gridy++;
			panel.add(new JSeparator(SwingConstants.HORIZONTAL), gbc);

			gbc.gridy++;
			panel.add(this.addWordButton, gbc);

			gbc.gridy++;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1;
			gbc.weighty = 1;
			panel.add(new JPanel(), gbc);

			gbc.gridy++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 0;
			gbc.weighty = 0;
			panel.add(this.cancelButton, gbc);
			return panel;
		}

		/**
		 * Sets the event's action from the button clicked, then forwards the event. For add word,
		 * if the field still holds the selected suggestion, the original word is added: invalid
		 * "wrld" with "world" selected and unchanged adds "wrld", while a field edited to "wrldz"
		 * adds "wrldz".
		 */
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj.equals(ignoreButton)) {
				spellEvent.ignoreWord(true);
			} else if (obj.equals(changeButton)) {
				spellEvent.replaceWord(checkText.getText(), false);
			} else if (obj.equals(changeAllButton)) {
				spellEvent.replaceWord(checkText.getText(), true);
			} else if (obj.equals(addWordButton)) {
				String inField = checkText.getText();
				Object selObj = this.suggestList.getSelectedValue();
				String selected = (selObj == null) ? "" : selObj.toString();

				String addString = (inField.equals(selected)) ? spellEvent
						.getInvalidWord() : inField;

				spellEvent.addToDictionary(addString);
			} else if (obj.equals(cancelButton)) {
				spellEvent.cancel();
			}

			fireActionEvent(e);
		}

		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				Object selectedValue = suggestList.getSelectedValue();
				if (selectedValue != null) {
					checkText.setText(selectedValue.toString());
				}
			}

		}

		public void addActionListener(ActionListener l) {
			listenerList.add(ActionListener.class, l);
		}

		public void removeActionListener(ActionListener l) {
			listenerList.remove(ActionListener.class, l);
		}

		/**
		 * EventListenerList stores class and listener pairs side by side, so the loop steps by two
		 * and reads the listener at i + 1.
		 */
		protected void fireActionEvent(ActionEvent e) {
			// Guaranteed to return a non-null array
			Object[] listeners = listenerList.getListenerList();
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ActionListener.class) {
					((ActionListener) listeners[i + 1]).actionPerformed(e);
				}
			}
		}

		/**
		 * Recases the suggestions to match the misspelled word, wraps plain strings in Word with
		 * score 0 for the list model, and preselects the first suggestion into the field; with no
		 * suggestions the field shows the misspelled word itself.
		 */
		public void setSpellEvent(SpellCheckEvent event) {
			spellEvent = event;

			DefaultListModel model = new DefaultListModel();
			List suggestions = matchCapitalization( event.getInvalidWord(), event
					.getSuggestions());
			// Place the word suggestions here.
			for (int i = 0; i < suggestions.size(); ++i) {
				Object obj = (suggestions.get(i));
				if( obj instanceof String ){
					obj = new Word((String) obj, 0);
				}
				model.addElement(obj);
			}
			suggestList.setModel(model);
			wrongWordLabel.setText(event.getInvalidWord());

			if (model.size() > 0) {
				suggestList.setSelectedIndex(0);
				// Default the word to the first suggestion.
				checkText.setText(((Word) model.get(0)).getWord());
			} else {
				// no suggestions so default to the same word 
				checkText.setText(event.getInvalidWord());
			}
		}

	}

	/**
	 * Records the span of each whole token equal to find, then replaces them from last to first
	 * via the stack so earlier offsets stay valid. Example: "teh cat teh" gives [0,3] and [8,11];
	 * replacing 8..11 first leaves 0..3 unchanged.
	 */
	private Paragraph replaceAllText(Paragraph original, String find,
			AttributedString replace) {
		String text = original.getText();

		StringWordTokenizer tokenizer = new StringWordTokenizer(text);
		Stack badPositions = new Stack();
		while (tokenizer.hasMoreWords()) {
			String w = tokenizer.nextWord();
			if (w.equals(find)) {
				int start = tokenizer.getCurrentWordPosition();
				int end = tokenizer.getCurrentWordEnd();
				badPositions.push(new int[] { start, end });
			}
		}

		Paragraph newParagraph = original;
		while (badPositions.size() > 0) {
			int badPosition[] = (int[]) badPositions.pop();
			newParagraph = replaceText(newParagraph, replace, badPosition[0],
					badPosition[1]);
		}
		return newParagraph;
	}

	/**
	 * Returns the original unchanged when the range is empty. Otherwise it clones the paragraph,
	 * deletes the range and inserts the new text at start, styled with the attributes found at
	 * start minus the misspelling underline and the alignment.
	 */
	public static Paragraph replaceText(Paragraph original,
			AttributedString newString, int start, int end) {
		if (start == end) {
			return original;
		}

		Paragraph copy = (Paragraph) original.clone();
		copy.delete(start, end);

		Paragraph newParagraph = new Paragraph(newString);
		AttributeSet attrs = original.getAttributes(start);

		// swap out red underline
		((MutableAttributeSet) attrs).removeAttribute(BasicElement.Misspelling);
		// swap out left,right,center alignment
		((MutableAttributeSet) attrs).removeAttribute(StyleConstants.Alignment);

		newParagraph.setAttributes(0, newParagraph.getLength(), attrs);

		copy.insert(newParagraph, start);
		return copy;
	}

	/**
	 * Prints the plain string together with its last character.
	 */
	public void explain(AttributedString s) {
		String message = MiscAWT.getString(s);
		System.out.println("String \"" + message + "\", last char='"
				+ message.charAt(message.length() - 1) + "'");
	}

	/**
	 * Does nothing when the locale equals the one already loaded. Otherwise it switches the string
	 * table's locale, clears the shared dictionary, checker and ACTIVE flag, reloads the dialog
	 * labels, asks the canvases to recheck, and schedules a new dictionary load.
	 */
	public static void updateLocale(Locale l) {
		// this is done globally
		if (l.equals(dictLocale)) {
			return;
		}
		Strings.getDefaultStrings().setLocale(l);

		ACTIVE = false;
		dict = null;
		dictLocale = null;
		spellCheck = null;

		ORG_STRING = Strings.Get("SpellCheck.OriginalLabel");
		WORD_STRING = Strings.Get("SpellCheck.WordLabel");
		SUG_STRING = Strings.Get("SpellCheck.SuggestionsLabel");

		CHANGE = Strings.Get("SpellCheck.ChangeButton");
		CHANGE_ALL = Strings.Get("SpellCheck.ChangeAllBUtton");
		IGNORE = Strings.Get("SpellCheck.IgnoreButton");
		IGNORE_ALL = Strings.Get("SpellCheck.IgnoreAllButton");
		ADD_WORD = Strings.Get("SpellCheck.AddWordButton");
		CANCEL = Strings.Get("SpellCheck.CancelButton");
		VisualCanvasPanel.checkCanvasesSpelling();
		initialize(true);
	}

	/**
	 * Example: for "WRLD" the suggestion "world" becomes "WORLD"; for "Wrld" it becomes "World";
	 * for a word that is neither, the same list object is returned. Word items come back as plain
	 * strings, and items of any other type pass through as they are.
	 */
	public static List matchCapitalization(String incorrectWord, List suggestions) {
		boolean allCaps = isAllCaps(incorrectWord);
		boolean initialCaps = isInitialCaps(incorrectWord);
		if (!allCaps && !initialCaps) {
			return suggestions;
		}
		List newSuggestions = new ArrayList();
		for( Iterator iter = suggestions.iterator(); iter.hasNext() ; ){
			Object item = iter.next();
			String word;
			if( item instanceof String ){
				word = (String) item;
			}
			else if( item instanceof Word ){
				word = ((Word)item).getWord();
			}
			else {
				newSuggestions.add(item);
				continue;
			}
			if (word.length() > 0) {
				// All-caps is tested first, so a word such as "A", which is both all caps and
				// initial caps, gets uppercase suggestions.
				if (allCaps) {
					newSuggestions.add(word.toUpperCase());
				} else if (initialCaps) {
					newSuggestions.add(Character.toUpperCase(word.charAt(0))
							+ word.substring(1));
				}
			} else {
				newSuggestions.add(word);
			}
		}
		return newSuggestions;
	}

	protected static boolean isAllCaps(String word) {
		// True for any word unchanged by upper-casing, including words with no letters such as
		// "123".
		return word.toUpperCase().equals(word);
	}

	protected static boolean isInitialCaps(String word) {
		if (word.length() > 0) {
			return Character.isUpperCase(word.charAt(0));
		}
		return false;
	}

}
