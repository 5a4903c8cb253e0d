/*
 * Runs a Swing editor for translating resource-bundle keys: a file is read by ReadProperties into
 * a PropertiesManager, which maps each key to a Hashtable of fields (name, base name, original
 * text, comment, and one entry per language code). The key list, search and navigation all select
 * list rows, and each selection goes through loadKey, which first writes the previous key's text
 * areas back with saveKey. currentLanguage chooses what is edited: when it is null the original
 * and comment are editable, otherwise only the translation for that language is. Loading, saving,
 * exports and the TMX conversions run on new threads, while list rebuilds are posted to the event
 * thread. The fields dirtyProject and saving are shared between those threads and the event
 * thread.
 */
package com.t4l.translate;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.io.location.IOLocation;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ModalDialogFeedbackManager;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.TMXResourceBundle;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main window, also acting as the DocumentOpener that the recent-documents menu calls back into;
 * all editing state lives in its fields and is reached from the listeners and worker threads
 * below.
 */
public class Translate extends JFrame implements DocumentOpener {
	/**
	 * Passed to SessionManager.initialize in main as the session version.
	 */
	public static final float version = 0.01F;

	/**
	 * Created in the constructor; building it also assigns the five button fields below, so they
	 * stay null until then.
	 */
	HorizontalToolbar toolbar;
	ToolbarButton openButton;
	ToolbarButton saveButton;
	ToolbarButton prevButton;
	ToolbarButton nextButton;
	ToolbarButton googleButton;

	/**
	 * Menu items are built by field initializers before the constructor body runs; their listeners
	 * and shortcuts are attached in the constructor.
	 */
	JMenu fileMenu = new JMenu("File");

	JMenuItem openMenuItem = new JMenuItem("Open");
	JMenuItem openDirectoryMenuItem = new JMenuItem("Open from Folder");
	JMenuItem saveMenuItem = new JMenuItem("Save");
	JMenuItem resumeTranslation = new JMenuItem("Resume Translation");
	RecentDocumentMenu recentDocuments;
	JMenu exportToJar = new JMenu("Export to JAR");
	JMenuItem exportAllToJarMenuItem = new JMenuItem("Export All");
	JMenuItem exportCurrentToJarMenuItem = new JMenuItem("Export Current Language");
	JMenu exportToFolder = new JMenu("Export to Folder");
	JMenuItem exportAllToFolderMenuItem = new JMenuItem("Export All");
	JMenuItem exportCurrentToFolderMenuItem = new JMenuItem("Export Current Language");
	JMenuItem exportAllToFlatten = new JMenuItem("Export All Flattened");
	JMenuItem convertToTMX = new JMenuItem("Convert resource bundle to TMX");
	JMenuItem dumpTMXES = new JMenuItem("Dump TMX to Properties");
	JMenuItem exitMenuItem = new JMenuItem("Exit");

	JMenu settingsMenu = new JMenu("Settings");
	/**
	 * When checked, loadListSafe hides keys that already have non-empty text in currentLanguage;
	 * it has no effect while the default language is active.
	 */
	JCheckBoxMenuItem showOnlyEmptyKeys;

	JMenuItem searchMenuItem = new JMenuItem("Find");
	JMenuItem searchAgainMenuItem = new JMenuItem("Find Again");
	JMenuItem clearSearchMenuItem = new JMenuItem("Clear Search");
	/**
	 * Checked exactly when currentLanguage is null; setupUI resets it on every menu rebuild.
	 */
	JCheckBoxMenuItem defaultLanguage;
	JMenuItem addLanguageMenuItem;
	JMenuItem addSearchKeys;
	JMenuItem addSearchKeyAll;
	JMenuItem addWeightKeys;

	JMenu navigationMenu = new JMenu("Navigation");
	JMenuItem nextMenuItem = new JMenuItem("Next Key");
	JMenuItem prevMenuItem = new JMenuItem("Previous Key");

	/**
	 * Reassigned by each load or save worker; finishing the task is what dismisses its progress
	 * dialog.
	 */
	TaskDescription taskDescription;
	JDialog progressDialog;

	/**
	 * Holds one PropertiesLabel per visible key in case-insensitive order, so a list index is a
	 * position in the filtered list, not in currentProperties.
	 */
	DefaultListModel model;
	JList keys;
	JTextArea originalArea;
	JTextArea textArea;
	JTextArea commentArea;
	JScrollPane keysPane;
	JScrollPane originalPane;
	JScrollPane textPane;
	JScrollPane commentPane;
	JLabel statusLabel = new JLabel(" ");
	JLabel keyStatusLabel = new JLabel(" ");

	/**
	 * searchString is compiled as a regular expression; searchIndex picks which match to select, 0
	 * meaning the first.
	 */
	String searchString = "";
	int searchIndex = 0;
	/**
	 * These flags choose which text searchKeys joins per key: the label, the name and base name
	 * fields, and all other field values.
	 */
	boolean searchLabels = true;
	boolean searchKeys = false;
	boolean searchValues = true;
	boolean searchIgnoreCase = true;

	SearchPanel searchPanel = new SearchPanel();
	SearchDialogPanel searchDialogPanel = new SearchDialogPanel();
	NewLanguagePanel newLanguagePanel = new NewLanguagePanel();

	/**
	 * Null until the first document is opened; openDocument replaces it with a fresh manager for
	 * every load.
	 */
	PropertiesManager currentProperties = null;
	File currentFile = null;
	/**
	 * Null means the default-language mode in which only the original and comment are edited;
	 * otherwise it holds a code such as "fr" or "pt_BR".
	 */
	String currentLanguage = null;

	/**
	 * Dispatches by comparing the event source with the exact button and menu-item instances, so
	 * every source must be one of these fields. Passing a null file to saveFile makes it ask for a
	 * target; the "current language" exports substitute DEFAULT_LANGUAGE when no language is
	 * selected.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj == openButton || obj == openMenuItem) {
				loadFile(false);
			} else if (obj == openDirectoryMenuItem) {
				loadFile(true);
			} else if (obj == saveButton || obj == saveMenuItem) {
				// Writes back to the file that was opened, without any dialog.
				saveFile(currentFile, false, null);
			} else if (obj == resumeTranslation) {
				resumeTranslation();
			} else if (obj == exportAllToJarMenuItem) {
				saveFile(null, false, null);
			} else if (obj == exportCurrentToJarMenuItem) {
				String xl = currentLanguage;
				if (xl == null) {
					xl = PropertiesManager.DEFAULT_LANGUAGE;
				}
				saveFile(null, false, xl);
			} else if (obj == exportAllToFolderMenuItem) {
				saveFile(null, true, null);
			} else if (obj == exportCurrentToFolderMenuItem) {
				String xl = currentLanguage;
				if (xl == null) {
					xl = PropertiesManager.DEFAULT_LANGUAGE;
				}
				saveFile(null, true, xl);
			} else if (obj == exportAllToFlatten) {
				saveAsFlattened();
			} else if (obj == convertToTMX) {
				convertPropertiesToTMX();
			} else if (obj == dumpTMXES) {
				dumpTMXToProperties();
			} else if (obj == prevButton || obj == prevMenuItem) {
				navList(-1);
			} else if (obj == nextButton || obj == nextMenuItem) {
				navList(1);
			} else if (obj == googleButton) {
				checkGoogle();
			} else if (obj == exitMenuItem) {
				exit();
			}
		}
	};
	
	/**
	 * Moves the selection by delta and ignores moves past either end, so Prev on the first row
	 * does nothing. With no selection the index is -1, so Next selects row 0 and Prev asks for -2,
	 * which is ignored. The list's selection listener then loads the key.
	 */
	private void navList(int delta) {
		int i = keys.getSelectedIndex() + delta;
		if (i >= 0 && i < model.getSize()) {
			keys.setSelectedIndex(i);
			keys.ensureIndexIsVisible(i);
		}
	}

	/**
	 * Builds the toolbar and fills the outer button fields; the icons are loaded from a resources
	 * folder next to the Translate class.
	 */
	class HorizontalToolbar extends Toolbar {
		public HorizontalToolbar() {
			init();
		}

		public void init() {
			String openDesc = "Open a JAR file.";
			openButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/open.png")), openDesc);
			openButton.setText("Open");
			String saveDesc = "Save a JAR file.";
			saveButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/save.png")), saveDesc);
			saveButton.setText("Save");
			String prevDesc = "Previous key.";
			prevButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/prev.png")), prevDesc);
			prevButton.setText("Prev");
			String nextDesc = "Next key.";
			nextButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/next.png")), nextDesc);
			nextButton.setText("Next");
			String googleDesc = "Check Google Translate.";
			googleButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/google.png")),
					googleDesc);
			googleButton.setText("Google");

			add(openButton);
			add(saveButton);
			addSeparator();

			add(prevButton);
			add(nextButton);
			addSeparator();

			add(googleButton);

			// All buttons share the frame's actionListener, which tells them apart by identity.
			openButton.addActionListener(actionListener);
			saveButton.addActionListener(actionListener);
			prevButton.addActionListener(actionListener);
			nextButton.addActionListener(actionListener);
			googleButton.addActionListener(actionListener);
		}
	}

	/**
	 * Builds menus, the key list, the three text areas and the layout. Document-dependent items
	 * stay disabled and the Settings menu stays empty until setupUI runs after a load.
	 */
	public Translate() {
		super("Translate");
		toolbar = new HorizontalToolbar();
		recentDocuments = new RecentDocumentMenu(this, this, 25);
		searchPanel.addActionListener(searchListener);
		searchPanel.setVisible(false);

		JMenuBar menuBar = new JMenuBar();

		fileMenu.add(openMenuItem);
		fileMenu.add(openDirectoryMenuItem);
		fileMenu.add(recentDocuments);
		fileMenu.add(resumeTranslation);
		// Resume is only offered when a previous save has recorded last.file in the roaming
		// preferences.
		if (PreferenceManager.roaming.getFile("last.file", null) == null) {
			resumeTranslation.setEnabled(false);
		}
		fileMenu.add(saveMenuItem);
		fileMenu.addSeparator();

		exportToJar.add(exportAllToJarMenuItem);
		exportToJar.addSeparator();
		exportToJar.add(exportCurrentToJarMenuItem);

		exportToFolder.add(exportAllToFolderMenuItem);
		exportToFolder.addSeparator();
		exportToFolder.add(exportCurrentToFolderMenuItem);

		fileMenu.add(exportToJar);
		fileMenu.add(exportToFolder);
		
		fileMenu.add(exportAllToFlatten);
		fileMenu.add(convertToTMX);
		fileMenu.add(dumpTMXES);

		if (OSTricks.usingWindows) {
			fileMenu.addSeparator();
			fileMenu.add(exitMenuItem);
			exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_MASK));
		}

		navigationMenu.add(searchMenuItem);
		navigationMenu.add(searchAgainMenuItem);
		navigationMenu.addSeparator();
		navigationMenu.add(nextMenuItem);
		navigationMenu.add(prevMenuItem);

		// nothing to search or navigate until a document is loaded
		searchMenuItem.setEnabled(false);
		searchAgainMenuItem.setEnabled(false);
		nextMenuItem.setEnabled(false);
		prevMenuItem.setEnabled(false);

		openMenuItem.setMnemonic('O');
		saveMenuItem.setMnemonic('S');

		// The platform's menu shortcut modifier, so the same shortcuts follow the usual convention
		// on each system.
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

		openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutKeyMask));
		// "Open from Folder" is Shift plus the Open shortcut.
		openDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.SHIFT_MASK + shortcutKeyMask));
		saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask));
		// Shortcut+Enter and Shortcut+Backspace step through the key list via navList.
		nextMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, shortcutKeyMask));
		prevMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, shortcutKeyMask));

		openMenuItem.addActionListener(actionListener);
		openDirectoryMenuItem.addActionListener(actionListener);
		saveMenuItem.addActionListener(actionListener);
		resumeTranslation.addActionListener(actionListener);
		exportAllToJarMenuItem.addActionListener(actionListener);
		exportCurrentToJarMenuItem.addActionListener(actionListener);
		exportAllToFolderMenuItem.addActionListener(actionListener);
		exportCurrentToFolderMenuItem.addActionListener(actionListener);
		exportAllToFlatten.addActionListener(actionListener);
		convertToTMX.addActionListener(actionListener);
		dumpTMXES.addActionListener(actionListener);
		exitMenuItem.addActionListener(actionListener);
		nextMenuItem.addActionListener(actionListener);
		prevMenuItem.addActionListener(actionListener);

		menuBar.add(fileMenu);
		menuBar.add(settingsMenu);
		menuBar.add(navigationMenu);
		setJMenuBar(menuBar);

		JLabel keysLabel = new JLabel("Keys:");
		JLabel origLabel = new JLabel("Original: ");
		JLabel textLabel = new JLabel("Text:");
		JLabel commentLabel = new JLabel("Comment:");

		model = new DefaultListModel();
		keys = new JList(model);
		keys.setVisibleRowCount(-1);
		keys.setValueIsAdjusting(true);
		keys.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		keys.setCellRenderer(new TranslateListCellRendererUI(true, 2));

		// Loading a key also records its position in last.key.index, which Resume Translation
		// later passes back as the row to reselect. Clearing the selection reports index -1 and is
		// ignored, so list rebuilds do not load anything here.
		keys.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int ind = keys.getSelectedIndex();
				if (ind >= 0) {
					Object sel = keys.getSelectedValue();
					if (sel instanceof PropertiesLabel) {
						PropertiesLabel o = (PropertiesLabel) sel;
						loadKey(o.key);
						PreferenceManager.roaming.setInt("last.key.index", keys.getSelectedIndex());
					}
				}
			}
		});
		keysPane = new JScrollPane();
		keysPane.setViewportView(keys);
		keysPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		keysPane.setPreferredSize(new Dimension(200, 400));
		keysPane.setMinimumSize(new Dimension(100, 400));

		// Shared preferred and minimum sizes for the original, text and comment panes.
		Dimension dim = new Dimension(400, 100);
		Dimension min = new Dimension(200, 100);
		originalArea = new JTextArea();
		originalArea.setLineWrap(true);
		originalArea.setWrapStyleWord(true);

		originalPane = new JScrollPane();
		originalPane.setViewportView(originalArea);
		originalPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		originalPane.setPreferredSize(dim);
		originalPane.setMinimumSize(min);

		textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);

		textPane = new JScrollPane();
		textPane.setViewportView(textArea);
		textPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		textPane.setPreferredSize(dim);
		textPane.setMinimumSize(min);

		commentArea = new JTextArea();
		commentArea.setLineWrap(true);
		commentArea.setWrapStyleWord(true);

		commentPane = new JScrollPane();
		commentPane.setViewportView(commentArea);
		commentPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		commentPane.setPreferredSize(dim);
		commentPane.setMinimumSize(min);

		// All field initializers run before this body, so textFont is still null here and every
		// area gets a 12-point copy of the text area's default font.
		if (textFont == null) {
			textFont = originalArea.getFont().deriveFont(12.0F);
		}
		originalArea.setFont(textFont);
		textArea.setFont(textFont);
		commentArea.setFont(textFont);

		// Settings items report to languageActionListener, but they are only placed in the
		// Settings menu by setupUI.
		showOnlyEmptyKeys = new JCheckBoxMenuItem("Show only Empty");
		showOnlyEmptyKeys.addActionListener(languageActionListener);

		defaultLanguage = new JCheckBoxMenuItem("Default");
		defaultLanguage.setSelected(true);
		defaultLanguage.addActionListener(languageActionListener);
		addLanguageMenuItem = new JMenuItem("Add Language");
		addLanguageMenuItem.addActionListener(languageActionListener);

		addSearchKeys = new JMenuItem("Add Keywords");
		addSearchKeys.addActionListener(languageActionListener);
		addSearchKeys.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, shortcutKeyMask));

		addSearchKeyAll = new JMenuItem("Add Weight and Keywords to All");
		addSearchKeyAll.addActionListener(languageActionListener);

		addWeightKeys = new JMenuItem("Add Weight Key");
		addWeightKeys.addActionListener(languageActionListener);
		addWeightKeys.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, shortcutKeyMask));

		// Find and Find Again go to searchListener, which keeps the search state in the fields
		// above.
		searchMenuItem.addActionListener(searchListener);
		searchMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, shortcutKeyMask));
		searchAgainMenuItem.addActionListener(searchListener);
		searchAgainMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, shortcutKeyMask));
		clearSearchMenuItem.addActionListener(languageActionListener);
		

		Container container = getContentPane();

		GridBagLayout gbl = new GridBagLayout();
		container.setLayout(gbl);

		GridBagConstraints gbc = new GridBagConstraints();

		JPanel leftPanel = new JPanel(new GridBagLayout());

		// Left column: the "Keys:" label takes no extra height and the list pane below it takes
		// all spare height.
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		leftPanel.add(keysLabel, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy++;
		gbc.weighty = 1.0;
		leftPanel.add(keysPane, gbc);

		JPanel rightPanel = new JPanel(new GridBagLayout());

		// Right column: three label and pane pairs stacked in one column; each pane has weighty 1
		// so spare height is split evenly among them, while labels keep their natural height.
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		rightPanel.add(origLabel, gbc);
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		rightPanel.add(originalPane, gbc);
		gbc.gridy++;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		rightPanel.add(textLabel, gbc);
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		rightPanel.add(textPane, gbc);
		gbc.gridy++;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		rightPanel.add(commentLabel, gbc);
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		rightPanel.add(commentPane, gbc);

		// The divider starts at 200 pixels, the same as the key pane's preferred width.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(200);

		// Content rows: the toolbar across both columns, the split pane that absorbs extra height,
		// a status row, and the search panel, which stays hidden until Find is used.
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		container.add(toolbar, gbc);

		gbc.gridy++;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		container.add(splitPane, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		// Left status label shows the key counts written by loadListSafe; the right one shows the
		// current key's base name set by loadKey.
		container.add(keyStatusLabel, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		container.add(statusLabel, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(1, 1, 1, 1);
		container.add(searchPanel, gbc);

		// Closing the window does nothing by itself so that the close request goes through exit(),
		// which offers to save first.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
	}

	/**
	 * Next and Find Again increment searchIndex and undo the step when no further match exists, so
	 * the selection stays on the last match. Previous decrements it, never below 0. Editing the
	 * search text keeps searchIndex unless the text becomes empty: after stepping to the third
	 * match (index 2), typing a new phrase selects that phrase's third match, or shows the alert
	 * if it has fewer.
	 */
	ActionListener searchListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == searchMenuItem) {
				searchPanel.setVisible(true);
				searchString = searchPanel.getText();
				if (searchString.length() == 0) {
					searchIndex = 0;
				}
				searchAgainMenuItem.setEnabled(searchString.length() > 0);
			} else if (e.getSource() == searchAgainMenuItem) {
				if (searchString.length() > 0) {
					searchIndex++;
					if (!searchKeys()) {
						searchIndex--;
					}
				}
			} else if (e.getSource() == searchPanel) {
				int id = e.getID();
				// Closing the panel clears the phrase and disables Find Again but leaves
				// searchIndex as it was.
				if (id == SearchPanel.CLOSE_EVENT) {
					searchPanel.setVisible(false);
					searchString = "";
					searchAgainMenuItem.setEnabled(false);
				} else if (id == SearchPanel.CHANGE_SEARCH_EVENT) {
					searchString = searchPanel.getText();
					if (searchString.length() == 0) {
						searchIndex = 0;
					}
					searchAgainMenuItem.setEnabled(searchString.length() > 0);
					if (searchString.length() > 0) {
						if (!searchKeys()) {
							searchPanel.setAlertMessage("Phrase not found.");
							searchPanel.setAlertVisible(true);
						} else {
							searchPanel.setAlertVisible(false);
						}
					}
				} else if (id == SearchPanel.NEXT_EVENT) {
					if (searchString.length() > 0) {
						searchIndex++;
						if (!searchKeys()) {
							searchIndex--;
						}
					}
				} else if (id == SearchPanel.PREVIOUS_EVENT) {
					if (searchString.length() > 0) {
						searchIndex--;
						if (searchIndex < 0) {
							searchIndex = 0;
						}
						if (!searchKeys()) {
							searchIndex++;
						}
					}
				}
			}
		}
	};

	/**
	 * Selects the (searchIndex + 1)-th key whose text matches the search pattern.
	 */
	private boolean searchKeys() {
		// In ignore-case mode both the pattern source and the searched text are lowercased instead
		// of using a case-insensitive flag. Text that is not a valid regular expression, such as
		// "(", makes Pattern.compile throw PatternSyntaxException out to the listener.
		Pattern pattern = null;
		if (searchIgnoreCase) {
			pattern = Pattern.compile(searchString.toLowerCase());
		} else {
			pattern = Pattern.compile(searchString);
		}
		int matchCount = 0;
		// Only rows in the model are searched, so keys hidden by "Show only Empty" cannot be
		// found. The order of fields inside each joined string follows the Hashtable's key order.
		for (int i = 0; i < model.size(); i++) {
			PropertiesLabel pl = (PropertiesLabel) model.get(i);
			Hashtable t = pl.value;
			// pl.value is the same Hashtable held in currentProperties, so edits already committed
			// by saveKey are searchable.
			Object[] list = t.keySet().toArray();
			String s = "";
			if (searchLabels) {
				s = s + pl.getText() + " ";
			}
			for (int j = 0; j < list.length; j++) {
				if (searchKeys && t.get(list[j]) != null && (list[j].equals(PropertiesManager.NAME_KEY) || list[j].equals(PropertiesManager.BASENAME_KEY))) {
					s = s + t.get(list[j]).toString() + " ";
				}
				if (searchValues && t.get(list[j]) != null && !list[j].equals(PropertiesManager.NAME_KEY) && !list[j].equals(PropertiesManager.BASENAME_KEY)) {
					s = s + t.get(list[j]).toString() + " ";
				}
			}
			if (searchIgnoreCase) {
				s = s.toLowerCase();
			}
			Matcher matcher = pattern.matcher(s);
			if (matcher.find()) {
				matchCount++;
				// Counts matching rows and selects the (searchIndex + 1)-th one; with matches at
				// rows 3, 7 and 9 and searchIndex 1, row 7 is selected.
				if (matchCount > searchIndex) {
					keys.setSelectedIndex(i);
					keys.ensureIndexIsVisible(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reopens the last saved file and reselects the remembered row, or no row when the index
	 * preference is missing (-1). An unreadable or missing file raises a RuntimeException to the
	 * caller.
	 */
	private void resumeTranslation() {
		File o = PreferenceManager.roaming.getFile("last.file", null);
		int i = PreferenceManager.roaming.getInt("last.key.index", -1);
		if (o.exists() && o.canRead()) {
			openDocument(o, i);
		} else {
			throw new RuntimeException("Unable to resume with file: " + o.getAbsolutePath());
		}
	}

	/**
	 * Commits the current key first so dirtyProject includes unsaved typing, and only asks when a
	 * file is open and has changes.
	 */
	private void checkForSave() {
		saveKey(currentKey);
		if (currentFile != null && dirtyProject) {
			int n = JOptionPane.showConfirmDialog(this, "Save changes to current translation?", "Save Changes", JOptionPane.YES_NO_OPTION);
			if (n == JOptionPane.YES_OPTION) {
				// saving is set before the worker starts so the wait loop below cannot see false
				// before the write has begun; the worker clears it on success or failure, and the
				// loop polls every 50 ms.
				saving = true;
				saveFile(currentFile, false, null);
				// the save runs on its own thread; wait until it has finished
				while (saving) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						Thread.yield();
					}
				}
			}
		}
	}

	/**
	 * Only returns control to the system after any requested save has finished.
	 */
	protected void exit() {
		checkForSave();
		System.exit(0);
	}

	Font textFont = null;

	/**
	 * The key whose values are shown in the text areas; null means the areas are blank. It must be
	 * written back with saveKey before it is replaced.
	 */
	Object currentKey;

	/**
	 * Saves the previous key, clears the three areas and then fills them from the key's Hashtable.
	 * A missing field is null, and setText(null) leaves that area empty. The translation area is
	 * only filled when a language is active.
	 */
	private void loadKey(Object key) {
		if (currentKey != null) {
			saveKey(currentKey);
		}
		currentKey = key;
		originalArea.setText("");
		commentArea.setText("");
		textArea.setText("");
		if (currentKey == null) {
			return;
		}
		Hashtable t = (Hashtable) currentProperties.get(currentKey);
		originalArea.setText((String) t.get(PropertiesManager.ORIGINAL_KEY));
		commentArea.setText((String) t.get(PropertiesManager.COMMENT_KEY));
		if (currentLanguage != null) {
			textArea.setText((String) t.get(currentLanguage));
		}
		statusLabel.setText((String) t.get(PropertiesManager.BASENAME_KEY));
	}

	/**
	 * Writes the areas back only when some area differs from the stored value; then all shown
	 * fields are rewritten and the project becomes dirty. A stored null never equals the area
	 * text, so a key without a comment is written back with "" and counts as changed the first
	 * time it is left.
	 */
	private void saveKey(Object key) {
		if (key == null) {
			return;
		}
		Hashtable t = (Hashtable) currentProperties.get(key);
		if (t == null) {
			return;
		}
		String originalText = (String) t.get(PropertiesManager.ORIGINAL_KEY);
		String commentText = (String) t.get(PropertiesManager.COMMENT_KEY);
		String textText = "";
		// With no language active textText stays "", which matches the blank, read-only
		// translation area, so that area never causes a change.
		if (currentLanguage != null) {
			textText = (String) t.get(currentLanguage);
		}

		if (!originalArea.getText().equals(originalText) || !commentArea.getText().equals(commentText) || !textArea.getText().equals(textText)) {
			dirtyProject = true;
			t.put(PropertiesManager.ORIGINAL_KEY, originalArea.getText());
			t.put(PropertiesManager.COMMENT_KEY, commentArea.getText());
			if (currentLanguage != null) {
				t.put(currentLanguage, textArea.getText());
			}
		}
	}

	/**
	 * Copies the key set before looping, so only keys present at the start are visited while
	 * entries are being added; the new ".keys" and ".weight" entries would be skipped by the
	 * suffix checks anyway.
	 */
	private void makeSearchKeysAll() {
		Set keySet = currentProperties.keySet();
		Vector v = new Vector();
		v.addAll(keySet);
		for (int i = 0; i < v.size(); i++) {
			Object key = v.get(i);
			makeSearchKey(key);
			makeWeightKey(key);
		}
	}

	/**
	 * For a key such as "title" adds "title.keys" with the same base name, the name suffixed with
	 * ".keys" and an empty original. Returns false and changes nothing for a null or unknown key,
	 * a key already ending in ".keys" or ".weight", or when the derived key exists.
	 */
	private boolean makeSearchKey(Object key) {
		if (key == null) {
			return false;
		}
		Hashtable t = (Hashtable) currentProperties.get(key);
		if (t == null) {
			return false;
		}
		if (key.toString().endsWith(".keys") || key.toString().endsWith(".weight")) {
			return false;
		}
		String searchKey = key.toString() + ".keys";
		if (currentProperties.get(searchKey) != null) {
			return false;
		}
		Hashtable n = new Hashtable();
		n.put(PropertiesManager.BASENAME_KEY, t.get(PropertiesManager.BASENAME_KEY));
		n.put(PropertiesManager.NAME_KEY, t.get(PropertiesManager.NAME_KEY) + ".keys");
		n.put(PropertiesManager.ORIGINAL_KEY, "");

		currentProperties.addEntry(searchKey, n);
		dirtyProject = true;
		return true;
	}

	/**
	 * Same rules as makeSearchKey, but adds "<key>.weight" with an original value of "0".
	 */
	private boolean makeWeightKey(Object key) {
		if (key == null) {
			return false;
		}
		Hashtable t = (Hashtable) currentProperties.get(key);
		if (t == null) {
			return false;
		}
		if (key.toString().endsWith(".keys") || key.toString().endsWith(".weight")) {
			return false;
		}
		String searchKey = key.toString() + ".weight";
		if (currentProperties.get(searchKey) != null) {
			return false;
		}
		Hashtable n = new Hashtable();
		n.put(PropertiesManager.BASENAME_KEY, t.get(PropertiesManager.BASENAME_KEY));
		n.put(PropertiesManager.NAME_KEY, t.get(PropertiesManager.NAME_KEY) + ".weight");
		n.put(PropertiesManager.ORIGINAL_KEY, "0");

		currentProperties.addEntry(searchKey, n);
		dirtyProject = true;
		return true;
	}

	/**
	 * Set by saveKey and the key generators, cleared after a load or a successful save;
	 * checkForSave only prompts while it is true.
	 */
	boolean dirtyProject = false;
	JFileChooser fileChooser = new JFileChooser();

	public void open(IOLocation location) {

	}

	/**
	 * Opens without reselecting any row.
	 */
	public void openDocument(File file) {
		openDocument(file, -1);
	}

	/**
	 * Does all loading on a new thread, so checkForSave can wait for a save without blocking the
	 * event thread. currentKey is cleared before the empty manager is installed so that
	 * loadKey(null) has nothing to write back; pending edits were already committed by
	 * checkForSave.
	 */
	public void openDocument(File file, int index) {
		Runnable runnable = new Runnable() {
			public void run() {
				PreferenceManager.roaming.setString("last.directory", file.getParent());
				checkForSave();
				// The progress dialog shows while its task is unfinished; finishing the task hides it.
				taskDescription = new TaskDescription("Loading: " + file.getName(), "Loading");
				progressDialog = new ModalDialogFeedbackManager(Translate.this, taskDescription);
				progressDialog.show();

				currentKey = null;
				currentProperties = new PropertiesManager();
				keys.clearSelection();
				keys.removeAll();
				model.removeAllElements();
				loadKey(null);

				// Set before reading so later saves and the recent list refer to this file.
				currentFile = file;

				System.currentTimeMillis();

				ReadProperties reader = new ReadProperties();
				reader.load(currentFile, currentProperties);
				taskDescription.finish();
				// Reading fills the manager without touching the text areas, so a freshly loaded
				// document starts clean.
				dirtyProject = false;
				RecentDocumentList.get().documentOpened(file);
				
				// The list rebuild is posted to the event thread and selects the requested row
				// once the list exists.
				loadList(index);
				setupUI();
			}
		};

		Thread t = new Thread(runnable);
		t.start();
	}

	/**
	 * Starts in the last directory used. The directory flag limits the chooser to folders;
	 * otherwise a file or a folder may be picked.
	 */
	private void loadFile(final boolean directory) {

		String last = PreferenceManager.roaming.getString("last.directory", null);
		if (last != null) {
			fileChooser.setCurrentDirectory(new File(last));
		}

		if (directory) {
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else {
			// Accepts a file or a folder here, and only folders for "Open from Folder". If the
			// chooser is cancelled, nothing is opened.
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}
		if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = fileChooser.getSelectedFile();

		if (f == null) {
			return;
		}
		openDocument(f);
	}

	/**
	 * True while a save or flattened export is writing; checkForSave waits on it.
	 */
	boolean saving = false;

	/**
	 * A null file means "ask for a target", with folder choosing between a folder dialog and a JAR
	 * file dialog; a null language writes all languages, otherwise only that one.
	 * addOldJarResources is passed as true only when writing to the supplied file, and false for
	 * any target picked in a dialog.
	 */
	private void saveFile(final File file, final boolean folder, final String language) {
		Runnable runnable = new Runnable() {
			File f;
			public void run() {
				if (currentKey != null) {
					saveKey(currentKey);
				}

				boolean addOldJarResources = true;
				f = file;
				if (f == null) {
					// Suggests the opened file's base name plus " Properties", so "App.jar"
					// suggests "App Properties".
					final String sug = MiscIO.getFileNameWithoutSuffix(currentFile.getName()) + " Properties";
					try {
						// The dialog is run on the event thread and waited for; f is a field of
						// the runnable so the inner runnable can assign it.
						MiscAWT.invokeAndWait(new Runnable() {
							public void run() {
								if (folder) {
									f = MiscFileDialog.saveFolderDialog(null, Translate.this, "Export to Folder", sug);
								} else {
									f = MiscFileDialog.saveFileDialog(null, Translate.this, sug, "jar");
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}

					addOldJarResources = false;
					if (f == null) {
						return;
					}
				}

				taskDescription = new TaskDescription("Saving: " + f.getName(), "Saving");
				progressDialog = new ModalDialogFeedbackManager(Translate.this, taskDescription);
				progressDialog.show();

				long start = System.currentTimeMillis();
				saving = true;

				WriteProperties writer = new WriteProperties(f.getAbsolutePath());
				try {
					writer.write(currentProperties, false, addOldJarResources, language);
				} catch (Exception e) {
					e.printStackTrace();
					taskDescription.finish();
					saving = false;
					JOptionPane.showMessageDialog(Translate.this, "Unable to save: " + e.getMessage(), "Save Failed", JOptionPane.ERROR_MESSAGE);
					return;
				}

				taskDescription.finish();

				// Records the opened file rather than the export target, so Resume Translation
				// reopens the source document.
				PreferenceManager.roaming.setFile("last.file", currentFile);
				saving = false;
				dirtyProject = false;
				System.out.println("Save took: " + (System.currentTimeMillis() - start) + "ms");
			}
		};

		Thread t = new Thread(runnable);
		t.start();
	}

	/**
	 * Writes one flattened properties file per language beside the chosen file: the default
	 * language goes to name.properties and the others to name_code.properties. Choosing
	 * "Strings.properties" with languages fr and de_CH gives Strings.properties,
	 * Strings_fr.properties and Strings_de_CH.properties.
	 */
	private void saveAsFlattened() {
		Runnable runnable = new Runnable() {
			public void run() {
				if (currentKey != null) {
					saveKey(currentKey);
				}

				String sug = MiscIO.getFileNameWithoutSuffix(currentFile.getName());
				File f = MiscFileDialog.saveFileDialog(null, Translate.this, sug, "properties");
				
				if (f == null) {
					return;
				}
				
				File parent = f.getParentFile();
				String name = MiscIO.getFileNameWithoutSuffix(f);

				taskDescription = new TaskDescription("Saving: " + f.getName(), "Saving");
				progressDialog = new ModalDialogFeedbackManager(Translate.this, taskDescription);
				progressDialog.show();

				long start = System.currentTimeMillis();
				saving = true;

				Vector languages = currentProperties.getAvailableLanguages();
				// Makes sure the default language gets its own file even when it is not listed
				// among the available languages.
				if (!languages.contains(PropertiesManager.DEFAULT_LANGUAGE)) {
					languages.add(PropertiesManager.DEFAULT_LANGUAGE);
				}
				
				for (int i = 0; i < languages.size(); i++) {
					String lang = (String) languages.get(i);
					File target = null;
					if (lang.equals(PropertiesManager.DEFAULT_LANGUAGE)) {
						target = new File(parent, name + ".properties");
					} else {
						target = new File(parent, name + "_" + lang + ".properties");
					}
					WriteProperties writer = new WriteProperties(target.getAbsolutePath());
					// A language that fails to write is printed and skipped; the remaining
					// languages are still written.
					try {
						writer.writeFlattened(currentProperties, lang);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				taskDescription.finish();

				PreferenceManager.roaming.setFile("last.file", currentFile);
				saving = false;
				dirtyProject = false;
				System.out.println("Save took: " + (System.currentTimeMillis() - start) + "ms");
			}
		};

		Thread t = new Thread(runnable);
		t.start();
	}

	/**
	 * Reads the chosen properties file as the default bundle and every other ".properties" file in
	 * its folder as a translation, then writes name.xml beside it in TMX form. Only keys of the
	 * default bundle become translation units.
	 */
	private void convertPropertiesToTMX() {
		Runnable runnable = new Runnable() {
			public void run() {
				String sep = "\\";
				if (OSTricks.usingMac) {
					sep = "/";
				}
				
				String last = PreferenceManager.roaming.getString("last.directory", null);
				if (last != null) {
					fileChooser.setCurrentDirectory(new File(last));
				}

				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
					return;
				}

				File f = fileChooser.getSelectedFile();

				if (f == null) {
					return;
				}
				
				String name = MiscIO.getFileNameWithoutSuffix(f);
				
				File xml = new File(f.getParentFile(), name + ".xml");
				
				ResourceBundle defaultBundle = ExternalResourceBundle.getBundle(f);
				File[] files = f.getParentFile().listFiles();
				Hashtable bundles = new Hashtable();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					String s;
					if (file != f && file.getName().endsWith(".properties")) {
						s = file.getName();
						if (s.endsWith(".properties")) {
							// Drops the 11-character ".properties" suffix.
							s = s.substring(0, s.length() - 11);
						}
						
						String basePath = "";
					    if (s.indexOf(sep) != -1) {
					    	basePath = s.substring(0, s.lastIndexOf(sep) + 1);
					    }
						
						String tokenizerString = s;
					    if (tokenizerString.indexOf(sep) != -1) {
					    	tokenizerString = tokenizerString.substring(tokenizerString.lastIndexOf(sep) + 1, tokenizerString.length());
					    }

						// the bundle file name is base_language[_country[_variant]]
						String language = null;
					    String country = null;
					    String variant = null;
					    // The first token is skipped as the base name: "Strings_de_CH" gives
					    // language "de" and country "CH", so the bundle is stored under "de_CH". A
					    // base name that itself has an underscore shifts the parts, so
					    // "My_Strings_fr" yields "Strings_fr". A file with no underscore is stored
					    // under "", which the writer skips, and files that resolve to the same
					    // code replace one another.
					    StringTokenizer st = new StringTokenizer(tokenizerString, "_");
					    st.nextToken();
					    
					    if (st.hasMoreTokens()) {
					    	language = st.nextToken();
					    }
					    
					    if (st.hasMoreTokens()) {
					    	country = st.nextToken();
					    }
					    
					    if (st.hasMoreTokens()) {
					    	variant = st.nextToken();
					    }
					    
					    String l = "";
					    if (variant != null) {
					    	l = language + "_" + country + "_" + variant;
					    } else if (country != null) {
					    	l = language + "_" + country;
					    } else if (language != null) {
					    	l = language;
					    }

				    	bundles.put(l, ExternalResourceBundle.getBundle(file));
					}
				}

				OutputStream out;
				try {
					out = new FileOutputStream(xml);
					
					// The declared encoding matches the bytes written; getBytes("ISO-8859-1")
					// replaces characters outside that set with '?'.
					String h = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
					h += "<tmx version=\"1.4\">\n";
					h += "	<header\n";
					h += "		creationtool=\"Sample Vendor Tool\"\n";
					h += "		creationtoolversion=\"0.01\"\n";
					h += "		datatype=\"PlainText\"\n";
					h += "		segtype=\"sentence\"\n";
					h += "		adminlang=\"en-us\"\n";
					h += "		srclang=\"EN\"\n";
					h += "		o-tmf=\"\">\n";
					h += "	</header>\n";
					h += "	<body>\n";
					out.write(h.getBytes("ISO-8859-1"));
					
					Enumeration e = defaultBundle.getKeys();
					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();
						String line = "		<tu tuid=\"" + escapeXML(key) + "\" datatype=\"plaintext\">\n";
						out.write(line.getBytes("ISO-8859-1"));
						// The default bundle is always written under the language tag "en",
						// followed by one variant per other bundle in Hashtable order.
						formatTUV(out, defaultBundle, "en", key);
						Enumeration keys = bundles.keys();
						while (keys.hasMoreElements()) {
							String lang = (String) keys.nextElement();
							if (lang.length() > 0) {
								formatTUV(out, (ResourceBundle) bundles.get(lang), lang, key);
							}
						}
						line = "		</tu>\n";
						out.write(line.getBytes("ISO-8859-1"));
					}
					
					h = "	</body>\n";
					h += "</tmx>\n";
					out.write(h.getBytes("ISO-8859-1"));
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		Thread t = new Thread(runnable);
		t.start();
	}
	
	/**
	 * Reads the chosen TMX file three times and writes three bundles beside it: name.properties
	 * from "en", name_es.properties from "es" and name_fr.properties from "fr".
	 */
	private void dumpTMXToProperties() {
		Runnable runnable = new Runnable() {
			public void run() {
				String sep = "\\";
				if (OSTricks.usingMac) {
					sep = "/";
				}
				
				String last = PreferenceManager.roaming.getString("last.directory", null);
				if (last != null) {
					fileChooser.setCurrentDirectory(new File(last));
				}

				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
					return;
				}

				File f = fileChooser.getSelectedFile();

				if (f == null) {
					return;
				}
				
				String name = MiscIO.getFileNameWithoutSuffix(f);
				
				File properties = new File(f.getParentFile(), name + ".properties");
				write_properties("en", f, properties);
				
				properties = new File(f.getParentFile(), name + "_es.properties");
				write_properties("es", f, properties);
				
				properties = new File(f.getParentFile(), name + "_fr.properties");
				write_properties("fr", f, properties);
			}
		};
		
		Thread t = new Thread(runnable);
		t.start();
	}


	/**
	 * Writes every key with a non-empty value for the language into a properties file encoded as
	 * ISO-8859-1. If the TMX cannot be read, tmx stays null and the getKeys call fails inside the
	 * second try, so the trace is printed and no file is written.
	 */
	private void write_properties(String language, File tmxFile, File properties) {
		TMXResourceBundle tmx = null;
		try {
			tmx = new TMXResourceBundle(tmxFile, language);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			String p = "";
			StringOutputStream sos = new StringOutputStream(p);
			Enumeration keys = tmx.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = tmx.getString(key, null);
				if (value != null && value.length() > 0) {
					WriteProperties.writeProperty(sos, key, value);
				}
			}
			byte[] b = sos.toString().getBytes("ISO-8859-1");
			FileOutputStream fos = new FileOutputStream(properties);
			fos.write(b, 0, b.length);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one tuv element only when the bundle has a non-empty value for the key; getString
	 * throws MissingResourceException for an absent key, which the catch swallows.
	 */
	private void formatTUV(OutputStream out, ResourceBundle bundle, String lang, String key) {
		try {
			String value = bundle.getString(key);
			if (value == null || value.length() < 1) {
				return;
			}
			if (value.startsWith("Ajustar el t")) {
				System.out.println(value);
			}
			
			// These lines use ISO-8859-1, the same encoding as the surrounding lines.
			String line = "			<tuv xml:lang=\"" + lang + "\">\n";
			out.write(line.getBytes("ISO-8859-1"));
			line = "				<seg>" + escapeXML(value) + "</seg>\n";
			out.write(line.getBytes("ISO-8859-1"));
			line = "			</tuv>\n";
			out.write(line.getBytes("ISO-8859-1"));
		} catch (Exception e) {
			// a key missing from this bundle is simply skipped
		}
	}

	// Escapes markup characters so text cannot break the surrounding XML.
	private static String escapeXML(String s) {
		// "&" is replaced first so the entities produced by the later replacements are not escaped
		// again: "a<b & c" becomes "a&lt;b &amp; c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void loadList() {
		loadList(-1);
	}
	
	/**
	 * Callers include worker threads, so the rebuild is posted to the event thread where Swing
	 * models may be changed.
	 */
	private void loadList(final int selectIndex) {
		Runnable r = new Runnable() {
			public void run() {
				loadListSafe(selectIndex);
			}
		};
		MiscAWT.invokeLater(r);
	}

	/**
	 * Clears the list and blanks the areas through loadKey(null), which also commits the current
	 * key, then adds every key sorted case-insensitively, skipping those that "Show only Empty"
	 * hides.
	 */
	private void loadListSafe(int selectIndex) {
		keys.clearSelection();
		keys.removeAll();
		model.removeAllElements();
		loadKey(null);
		Object o;
		int ctr = 0;
		Vector v = new Vector(currentProperties.keySet());
		Collections.sort(v, new CaseInsensitiveComparator());
		Hashtable h;
		Iterator it = v.iterator();
		while (it.hasNext()) {
			boolean add = true;
			o = it.next();
			h = (Hashtable) currentProperties.get(o);
			if (showOnlyEmptyKeys.isSelected() && currentLanguage != null) {
				Object c = h.get(currentLanguage);
				if (c != null && ((String) c).length() != 0) {
					add = false;
				}
			}
			if (add) {
				model.addElement(new PropertiesLabel(o, h));
				ctr++;
			}
		}
		// selectIndex is a position in the rebuilt, possibly filtered list, and an out-of-range
		// value selects nothing.
		if (selectIndex != -1 && selectIndex < model.getSize()) {
			keys.setSelectedIndex(selectIndex);
			keys.ensureIndexIsVisible(selectIndex);
		}
		// Shows visible over total keys, for example "12 (40)" when the filter hides 28 of 40
		// keys.
		keyStatusLabel.setText("" + ctr + " (" + v.size() + ")");
	}

	/**
	 * adjustingControls is raised for the whole rebuild so languageActionListener ignores events
	 * fired while menu items change. In default mode only the original and comment are editable,
	 * in a language mode only the translation; opacity follows editability.
	 */
	private void setupUI() {
		adjustingControls++;

		originalArea.setEditable(currentLanguage == null);
		commentArea.setEditable(currentLanguage == null);
		textArea.setEditable(currentLanguage != null);

		originalArea.setOpaque(currentLanguage == null);
		commentArea.setOpaque(currentLanguage == null);
		textArea.setOpaque(currentLanguage != null);

		settingsMenu.removeAll();
		settingsMenu.add(showOnlyEmptyKeys);
		settingsMenu.addSeparator();
		settingsMenu.add(defaultLanguage);
		defaultLanguage.setSelected(currentLanguage == null);

		// Each language code is split on "_" into a Locale, so "pt_BR" becomes an item showing the
		// language's display name in the default locale followed by "(pt_BR)".
		// languageActionListener later matches that "(code)" suffix, and a code that yields no
		// Locale gets no menu item.
		Vector languages = currentProperties.getAvailableLanguages();
		for (int i = 0; i < languages.size(); i++) {
			String l = (String) languages.get(i);

			String language = null;
		    String country = null;
		    String variant = null;
		    StringTokenizer st = new StringTokenizer(l, "_");
		    if (st.hasMoreTokens()) {
		    	language = st.nextToken();
		    }
		    if (st.hasMoreTokens()) {
		    	country = st.nextToken();
		    }
		    if (st.hasMoreTokens()) {
		    	variant = st.nextToken();
		    }
			Locale loc = null;
		    if (variant != null) {
		    	loc = new Locale(language, country, variant);
		    } else if (country != null) {
		    	loc = new Locale(language, country);
		    } else if (language != null) {
		    	loc = new Locale(language);
		    }

			if (loc != null) {
				String dis = loc.getDisplayLanguage() + " (" + l + ")";
				JCheckBoxMenuItem m = new JCheckBoxMenuItem(dis);
				m.setSelected(currentLanguage != null && currentLanguage.equals(l));
				m.addActionListener(languageActionListener);
				settingsMenu.add(m);
			} else {
				System.err.println("Unable to create a locale for " + l);
			}
		}
		settingsMenu.addSeparator();
		settingsMenu.add(addLanguageMenuItem);
		settingsMenu.addSeparator();
		settingsMenu.add(addWeightKeys);
		settingsMenu.add(addSearchKeys);
		settingsMenu.add(addSearchKeyAll);
		googleButton.setEnabled(currentLanguage != null);
		searchMenuItem.setEnabled(true);
		searchAgainMenuItem.setEnabled(searchString.length() > 0);
		nextMenuItem.setEnabled(true);
		prevMenuItem.setEnabled(true);

		// Repaints the list so the italic marking follows the new language.
		keys.updateUI();
		adjustingControls--;
	}

	int adjustingControls = 0;
	/**
	 * Handles the Settings menu. The filter and key generators rebuild the list and menus; every
	 * other item ends in setLanguage.
	 */
	ActionListener languageActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls > 0) {
				return;
			}
			String result = null;
			JMenuItem item = (JMenuItem) e.getSource();
			
			if (item == showOnlyEmptyKeys) {
				loadList();
				setupUI();
				return;
			} else if (item == addSearchKeys) {
				int i = keys.getSelectedIndex();
				Object sel = keys.getSelectedValue();
				if (sel instanceof PropertiesLabel) {
					PropertiesLabel o = (PropertiesLabel) sel;
					boolean b = makeSearchKey(o.key);
					if (b) {
						// i + 1 selects the row after the original key, which is the new entry
						// when nothing sorts between them, as with "title" followed by
						// "title.keys".
						loadList(i + 1);
						setupUI();
					}
					return;
				}
			} else if (item == addSearchKeyAll) {
				makeSearchKeysAll();
				loadList();
				setupUI();
				return;
			} else if (item == addWeightKeys) {
				int i = keys.getSelectedIndex();
				Object sel = keys.getSelectedValue();
				if (sel instanceof PropertiesLabel) {
					PropertiesLabel o = (PropertiesLabel) sel;
					boolean b = makeWeightKey(o.key);
					if (b) {
						loadList(i + 1);
						setupUI();
					}
					return;
				}
			} else if (item == addLanguageMenuItem) {
				// Only a dialog result of 1 adds a language; the code is built as language, then
				// "_country", then "_variant" only when a country exists, so a Locale with
				// language "de" and country "CH" gives "de_CH".
				int dialogResult = MessageDialog.showWarningDialog(Translate.this, "Add Language", 0x0000023A);
				if (dialogResult == 1) {
					Locale nl = newLanguagePanel.getSelectedLocale();
					String n = nl.getLanguage();
					if (nl.getCountry() != null && nl.getCountry().length() > 0) {
						n += "_" + nl.getCountry();
						if (nl.getVariant() != null && nl.getVariant().length() > 0) {
							n += "_" + nl.getVariant();
						}
					}
					currentProperties.addLanguage(n);
					setupUI();
				}
				return;
			}

			// a language item's text ends with "(code)"; anything else selects the default language
			if (item != defaultLanguage && item.isSelected()) {
				String t = item.getText();
				Vector languages = currentProperties.getAvailableLanguages();
				for (int i = 0; i < languages.size(); i++) {
					String l = (String) languages.get(i);
					if (t.indexOf("(" + l + ")") != -1) {
						result = l;
						break;
					}
				}
			}
			setLanguage(result);
		}
	};

	/**
	 * Does nothing when the language is unchanged. Otherwise the current key is saved under the
	 * old language, then currentKey is cleared so loadKey(k) does not save the old translation
	 * into the new language before reloading the same key.
	 */
	private void setLanguage(String l) {
		if (l != null && l.equals(currentLanguage)) {
			return;
		}
		if (l == null && currentLanguage == null) {
			return;
		}
		saveKey(currentKey);
		Object k = currentKey;
		currentKey = null;
		currentLanguage = l;
		setupUI();
		loadKey(k);
	}

	/**
	 * Sets the application identity and initializes the preference store, which the Translate
	 * constructor reads, so main creates it first.
	 */
	static class StubApp extends Application {
		StubApp() {
			setApplication("Translate", "TRANSLATE", "Translate", 1.1f);
			PreferenceManager.initialize("Translate Prefs.pref", "sysclock.cfg");
		}
	}

	/**
	 * Order matters: preferences, session and file manager first, then the look and feel, and only
	 * then the frame, whose constructor and renderer rely on both.
	 */
	public static void main(String[] args) {
		new StubApp();
		SessionManager.initialize("Translate", version, true);
		FileManager.initialize("Translate tmp.log");
		setLookAndFeel();
		Translate t = new Translate();	
		t.pack();
		WindowManager.centerWindow(t);
		t.setVisible(true);
	}

	/**
	 * Must run before any component is created so all of them use the system look and feel; on
	 * failure the default look and feel stays.
	 */
	private static void setLookAndFeel() {
		try {
			String lf = UIManager.getSystemLookAndFeelClassName();
			System.out.println("Setting UIManager look and feel to " + lf);
			UIManager.setLookAndFeel(lf);
		} catch (Throwable e) {
			System.err.println("Translate: Couldn't use the system look and feel: " + e);
		}
	}

	/**
	 * List element pairing a key with its field table; the table is the same object held in
	 * currentProperties, and the shown text is the key's name field.
	 */
	class PropertiesLabel extends JLabel {
		Object key;
		Hashtable value;

		public PropertiesLabel(Object key, Hashtable value) {
			this.key = key;
			this.value = value;
			setText((String) value.get(PropertiesManager.NAME_KEY));
		}
	}

	/**
	 * Compares uppercased strings, so "apple" and "Apple" are equal; Collections.sort is stable,
	 * so such keys keep their key-set order.
	 */
	public class CaseInsensitiveComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			String s1 = o1.toString().toUpperCase();
			String s2 = o2.toString().toUpperCase();
			return s1.compareTo(s2);
		}
	}

	/**
	 * Shows keys that have no text in the current language in italics.
	 */
	class TranslateListCellRendererUI extends ListCellRendererUI {
		/**
		 * Fonts are taken from "Label.font" when the renderer is built, after setLookAndFeel has
		 * run.
		 */
		Font defaultFont = UIManager.getFont("Label.font");
		Font italicFont = defaultFont.deriveFont(Font.ITALIC);

		private TranslateListCellRendererUI(boolean showText, int inset) {
			super(showText, inset);
		}

		/**
		 * Only in a language mode: a key with missing or empty text for currentLanguage gets the
		 * italic font and, when not selected, the lightSelectedColor background; other keys are
		 * given the default font explicitly.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			if (currentLanguage != null) {
				Object sel = model.getElementAt(index);
				if (sel instanceof PropertiesLabel) {
					Font f = defaultFont;
					PropertiesLabel o = (PropertiesLabel) sel;
					Hashtable t = (Hashtable) currentProperties.get(o.key);
					if (t.get(currentLanguage) == null || ((String) t.get(currentLanguage)).length() <= 0) {
						if (!isSelected) {
							label.setBackground(lightSelectedColor);
						}
						f = italicFont;
					}
					label.setFont(f);
				}
			}

			return label;
		}
	}

	/**
	 * Opens the translation web page for the original text with English as source and the first
	 * two characters of the language code as target, so "pt_BR" becomes "pt". The text is
	 * URL-encoded only on Windows, and any failure is printed.
	 */
	private void checkGoogle() {
		if (currentLanguage == null) {
			return;
		}
		try {
			String check = originalArea.getText();
			String sl = currentLanguage.substring(0, 2);
			if (OSTricks.usingWindows) {
				check = URLEncoder.encode(check, "UTF-8");
			}
			String googleURL = "http://translate.google.com/translate_t?text=" + check + "&langpair=en|" + sl;
			OSTricks.openURL(googleURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two-row panel with a "Search" label above a localized text field; getText and setText pass
	 * straight through to the field.
	 */
	class SearchDialogPanel extends JPanel {
		JTextField textField = new LocalizedTextField(10);

		public SearchDialogPanel() {
			super(new GridLayout(2, 1));
			add(new JLabel("Search"), 0);
			add(textField, 1);
		}

		public String getText() {
			return textField.getText();
		}

		public void setText(String text) {
			textField.setText(text);
		}
	}
}
