/*
 * Shows a modal open or save chooser built around a NovelLibraryPanel, with a list of special
 * folders on the left, a combo box holding the current folder and its ancestors, and buttons to
 * commit, cancel, browse, or choose or create a folder. One shared instance per mode lives in
 * static fields and is rebuilt when the owning frame changes. The static openFileDialog and
 * saveFileDialog entry points reconfigure that instance and show it only when shouldShow finds a
 * real special folder; otherwise they defer to MiscFileDialog. While the dialog is visible,
 * listeners write retObject and retValue and hide it, and openDialog and saveDialog read those
 * fields once setVisible(true) returns. The adjustingControls counter is raised around
 * programmatic updates so that listeners ignore the events those updates fire.
 */
package com.t4l.io.novel;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.job.JobManager;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.DVCameraLibraryObject;
import com.t4l.swing.library.FileLibraryObject;
import com.t4l.swing.library.LibraryFileLabelComparator;
import com.t4l.swing.library.LibraryQuery;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.LibrarySeparator;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A replacement for the MiscFileDialog class. This file dialog supports
 * searching and a list of special folders; it falls back to MiscFileDialog
 * when there are no special folders to show.
 * <p>
 * @see com.t4l.io.MiscFileDialog
 */

public class NovelFileChooser
{
	/**
	 * Mode constants passed to the constructor, setMode and shouldShow; setMode throws for any
	 * other value.
	 */
	public static int OPEN_DIALOG = 0;
	public static int SAVE_DIALOG = 1;
	/**
	 * Index in dirList that was selected when a dialog last closed; openDialog reselects
	 * lastOpenIndex when nothing is selected, and saveDialog records lastSaveIndex.
	 */
	private static int lastOpenIndex = 0;
	private static int lastSaveIndex = 0;

	/**
	 * Builds both shared choosers for the frame through MiscAWT's event-thread helper, keeping any
	 * chooser already bound to the same frame; exceptions are swallowed and the build time is
	 * printed in milliseconds.
	 */
	public static void initialize(final ApplicationFrame frame) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					MiscAWT.runInEventDispatchThread(true, new Runnable() {
						public void run() {
							//Preload the UI if possible
							long start = System.currentTimeMillis();
							if( novelFileChooser == null || novelFileChooser.frame != frame )
								novelFileChooser = new NovelFileChooser(frame, null, null, OPEN_DIALOG);
							if( novelSaveFileChooser == null || novelSaveFileChooser.frame != frame )
								novelSaveFileChooser = new NovelFileChooser(frame, null, null, SAVE_DIALOG);
							System.out.println("Novel FileChooser: " + (System.currentTimeMillis()-start) + " ms");
						}
					});
				} catch( Exception e ) {
					//Ignore
				}
			}
		};
		// The outer Runnable is run directly on the calling thread, which hands the work to the
		// event-thread helper.
		r.run();
	}

	/**
	 * Clears both choosers so that their localized text is rebuilt; only the open chooser's frame
	 * is used to recreate them, so if no open chooser exists they are recreated lazily on the next
	 * open or save call.
	 */
	public static void updateLocale(Locale newLocale) {
		//Recreate the choosers for the new locale
		ApplicationFrame frame = null;
		if( novelFileChooser != null )
			frame = novelFileChooser.frame;
		novelFileChooser = null;
		novelSaveFileChooser = null;
		if( frame != null )
			initialize(frame);
	}

	/**
	 * Returns the chooser's converted selections, or a one-element array from MiscFileDialog
	 * (which may hold null) when there are no special folders to show. In both cases retValue ends
	 * as OK_OPTION or 1.
	 */
	public static Object[] openFileDialog(ApplicationFrame frame, String title, FilenameFilter filter, String description) {
		// A chooser made for a different frame is replaced, so the dialog always has the requested
		// frame as its parent.
		if( novelFileChooser == null || novelFileChooser.frame != frame )
			novelFileChooser = new NovelFileChooser(frame, filter, description, OPEN_DIALOG);
		novelFileChooser.filter = filter;
		novelFileChooser.description = description;
		novelFileChooser.openTitle = title;
		// The filter and the current default locale are pushed to the panel on every call, because
		// the cached chooser may have been used with other settings.
		novelFileChooser.libraryPanel.setSupportedFilenameFilter(filter);
		novelFileChooser.libraryPanel.updateLocale(Locale.getDefault());
		if( novelFileChooser.shouldShow(OPEN_DIALOG) )
			return novelFileChooser.openDialog(frame);
		else {
			Object retObject = MiscFileDialog.openFileDialog(null, frame, filter, description);
			if( retObject != null )
				novelFileChooser.retValue = JOptionPane.OK_OPTION;
			else
				novelFileChooser.retValue = 1;
			return new Object[] { retObject };
		}
	}

	/**
	 * Sets up the shared save chooser with the default folder, the suggested name and the suffix,
	 * then shows it or falls back to MiscFileDialog. Returns the chosen File or null.
	 */
	public static Object saveFileDialog(File f, ApplicationFrame frame, String title, FilenameFilter filter, String name, String suffix) {
		if( novelSaveFileChooser == null || novelSaveFileChooser.frame != frame )
			novelSaveFileChooser = new NovelFileChooser(frame, null, title, SAVE_DIALOG);
		// A null filter becomes nullFilenameFilter, so the panel is given a filter that rejects
		// every name.
		if( filter == null )
			filter = nullFilenameFilter;
		novelSaveFileChooser.filter = filter;
		novelSaveFileChooser.description = title;
		novelSaveFileChooser.libraryPanel.setSupportedFilenameFilter(filter);
		novelSaveFileChooser.libraryPanel.updateLocale(Locale.getDefault());
		//If there's a default directory for this type of save, apply it
		File setCurrentDirectory = MiscFileDialog.getDefaultDirectory(title);
		if( setCurrentDirectory != null )
			novelSaveFileChooser.libraryPanel.populateList(new FileLibraryObject(novelSaveFileChooser.libraryPanel, setCurrentDirectory, null), true);
		else
			novelSaveFileChooser.libraryPanel.populateList(novelSaveFileChooser.lastLibraryDir, true);
		// Prefilling and selecting the name lets the user's typing replace the whole suggestion.
		novelSaveFileChooser.saveAsName.setText(name);
		novelSaveFileChooser.saveAsName.requestFocus();
		novelSaveFileChooser.saveAsName.selectAll();
		novelSaveFileChooser.saveFile = f;
		novelSaveFileChooser.saveTitle = title;
		novelSaveFileChooser.saveName = name;
		novelSaveFileChooser.saveSuffix = suffix;
		if( novelSaveFileChooser.shouldShow(SAVE_DIALOG) ) {
			// Special folders are made writable only for the modal session; the finally block
			// restores them even if saveDialog throws.
			MiscIO.setSpecialFoldersWritable();
			Object ret;
			try {
				ret = novelSaveFileChooser.saveDialog(frame);
			} finally {
				MiscIO.resetSpecialFolderWritability();
			}
			//Remember the last directory used for future use
			novelSaveFileChooser.lastLibraryDir = novelSaveFileChooser.libraryPanel.currentDirectory;
			//save off the directory as a default for this dialog for the future
			if( ret instanceof File ) {
				try {
					File newFile = (File) ret;
					// The parent of the chosen file becomes the default directory for this title;
					// a parentless path that is itself a directory is stored as is. Any Throwable
					// is ignored so that recording the default never affects the returned value.
					File p = newFile.getParentFile();
					if( p == null && newFile.isDirectory() )
						p = newFile;
					if( p != null )
						MiscFileDialog.setDefaultDirectory(title, p);
				} catch( Throwable t ) {
					//Ignore
				}
			}
			return ret;
		}
		// The fallback is parented to the chooser's own dialog rather than to the frame.
		Object retObject = MiscFileDialog.saveFileDialog(f, novelSaveFileChooser.dialog, title, name, suffix);
		if( retObject != null )
			novelSaveFileChooser.retValue = JOptionPane.OK_OPTION;
		else
			novelSaveFileChooser.retValue = 1;
		return retObject;
	}

	/**
	 * Refreshes both panels on the event dispatch thread, running at once if already there and
	 * queuing otherwise.
	 */
	public static void rebuildDialogs() {
		Runnable r = new Runnable() {
			public void run() {
				if( novelFileChooser != null )
					novelFileChooser.libraryPanel.update();
				if( novelSaveFileChooser != null )
					novelSaveFileChooser.libraryPanel.update();
			}
		};
		if( SwingUtilities.isEventDispatchThread() )
			r.run();
		else
			MiscAWT.invokeLater(r);
	}

	public static void setLibraryViewMode(LibraryViewPreference.Mode mode) {
	}

	/**
	 * Shared instances, one per mode; each keeps its dialog, panel and last state between calls.
	 */
	static NovelFileChooser novelFileChooser;
	static NovelFileChooser novelSaveFileChooser;
	/**
	 * Filter that accepts no file; saveFileDialog uses it when given a null filter.
	 */
	private static FilenameFilter nullFilenameFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return false;
		}
	};

	/**
	 * Owner of the dialog; openDialog and saveDialog rebuild the dialog when called with a
	 * different frame.
	 */
	ApplicationFrame frame;
	MinSizeDialog dialog;
	NovelLibraryPanel libraryPanel;
	/**
	 * Folder the save chooser last showed, as returned by the panel's currentDirectory; it is
	 * reopened when no per-title default exists.
	 */
	Object lastLibraryDir = null;
	JPanel searchPanel;
	FixedJList dirList;
	ImageySortedListModel dirModel;
	JScrollPane dirPane;
	JComboBox dirPath;
	ToolbarButton dirUp;
	FilenameFilter filter;
	String description;
	String openTitle;
	File saveFile;
	String saveTitle;
	String saveName;
	String saveSuffix;
	LocalizedButton browseButton;
	LocalizedButton folderButton;
	LocalizedButton cancelButton;
	LocalizedButton commitButton;
	LocalizedLabel saveAsLabel;
	JTextField saveAsName;
	LocalizedButton expandSaveAsButton;
	JSeparator separator = new JSeparator();
	JPanel saveAsPanel;
	/**
	 * A counter rather than a flag, so nested programmatic updates each raise and lower it; every
	 * listener returns early while it is above zero.
	 */
	private int adjustingControls = 0;
	JPopupMenu directoryMenu;
	LocalizedMenuItem addDirectory;

	/**
	 * Field initializers, including actionListener, run before this body, so the listener is
	 * already set when buttons register it. The dialog must be built here before setMode runs,
	 * because setMode toggles saveAsPanel, which getDialog creates.
	 */
	private NovelFileChooser(ApplicationFrame frame,
							 FilenameFilter filter,
							 String description,
							 int mode) {
		this.frame = frame;
		this.filter = filter;
		this.description = description;
		//Create the library panel
		libraryPanel = new NovelLibraryPanel(frame, filter, mode);
		// Reacts to three kinds of panel events: "lists.updated" refreshes the special folders
		// while the dialog is visible, "fileSelected" commits the selection, and any other
		// property is treated as a change of the current directory.
		libraryPanel.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if( adjustingControls > 0 )
					return;
				if( e.getPropertyName().equals("lists.updated") ) {
					if( dialog != null && dialog.isVisible() )
						updateLists();
				} else if( e.getPropertyName().equals("fileSelected") ) {
					// In save mode, picking an existing file copies its label into the name field
					// before commit, so that name is the one saved.
					if( NovelFileChooser.this.mode == SAVE_DIALOG ) {
						LibraryResourceLabel obj = (LibraryResourceLabel) libraryPanel.getSelectedValue();
						if( obj != null )
							saveAsName.setText(obj.getText());
					}
					commitButton.doClick();
				} else {
					// The path combo is rebuilt with the new directory at index 0 and then each
					// ancestor given by getParentObject. For example, Projects inside Documents
					// gives [Projects, Documents, ...], so index 1 is always the parent that dirUp
					// selects.
					adjustingControls++;
					//Rebuild the path control
					if( dirPath == null )
						return;
					Object oldV = e.getOldValue();
					if( oldV instanceof ResourceObject )
						oldV = ((ResourceObject) oldV).getName();
					Object newV = e.getNewValue();
					if( newV instanceof ResourceObject )
						newV = ((ResourceObject) newV).getName();
					dirPath.removeAllItems();
					Object obj = e.getNewValue();
					// A LibraryQuery, such as search results, has no folder chain, so the combo is
					// left empty and disabled.
					if( obj instanceof LibraryQuery )
						dirPath.setEnabled(false);
					else {
						dirPath.setEnabled(true);
						ResourceObject newValue = (ResourceObject) e.getNewValue();
						if( newValue != null ) {
							dirPath.addItem(newValue.getResourceLabel());
							ResourceObject parent = (ResourceObject) libraryPanel.getParentObject(newValue);
							while( parent != null ) {
								dirPath.addItem(parent.getResourceLabel());
								parent = (ResourceObject) libraryPanel.getParentObject(parent);
							}
							dirPath.setSelectedIndex(0);
						}
					}
					updateControls();
					adjustingControls--;
				}
			}
		});
		libraryPanel.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateControls();
			}
		});
		// The width is pinned to 200 while the preferred height is kept, so the search panel lines
		// up with the 200-wide folder list below it.
		searchPanel = libraryPanel.makeSearchPanel();
		Dimension d = searchPanel.getPreferredSize();
		d.width = 200;
		searchPanel.setMinimumSize(d);
		searchPanel.setPreferredSize(d);
		//Create the directory list
		dirModel = new ImageySortedListModel();
		dirModel.setComparator(new LibraryFileLabelComparator());
		dirList = new FixedJList(dirModel);
		ResourceLabelListCellRenderer renderer = new ResourceLabelListCellRenderer(LibraryViewPreference.Mode.list, dirList);
		renderer.setRenderingSize(new Dimension(24,24));
		renderer.setShowAddHotspot(ResourceLabelListCellRenderer.HotspotOption.off);
		renderer.setFontSize(12);
		if( OSTricks.usingWindows && !OSTricks.usingVista )
			renderer.setAntialiasFont(false);
		dirList.setCellRenderer(renderer);
		dirList.setBackground(Color.white);
		dirList.setOpaque(true);
		dirList.setVisibleRowCount(-1);
		dirList.setValueIsAdjusting(true);
		dirList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A selection loads that folder unless the change came from a programmatic update; the
		// counter is raised around the load so any change it fires is ignored.
		dirList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if( adjustingControls > 0 )
					return;
				adjustingControls++;
				loadSelectedDir();
				adjustingControls--;
			}
		});
		directoryMenu = new JPopupMenu();
		addDirectory = new LocalizedMenuItem("NovelFileChooser.AddDirectory");
		addDirectory.addActionListener(actionListener);
		directoryMenu.add(addDirectory);
		dirPane = new JScrollPane(dirList);
		dirPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		dirPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// If nothing is selected, the clicked row is selected. A click on a row that is already
		// selected fires no selection event, so the handler reloads it itself, which lets the user
		// go back to a special folder after browsing inside it.
		dirList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int sel = dirList.getSelectedIndex();
				if( sel == -1 ) {
					dirList.setSelectedIndex(dirList.locationToIndex(e.getPoint()));
				}
				Rectangle selBounds = dirList.getCellBounds(sel, sel);
				if( selBounds != null && selBounds.contains(e.getPoint()) ) {
					loadSelectedDir();
				}
			}
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
			// The popup trigger is checked on both press and release because platforms report it
			// on different events. The menu is shown later on the event queue, and a trigger that
			// arrives while the menu is open is consumed.
			private void maybeShowPopup(final MouseEvent e) {
				if( LibraryUtils.isPopupTrigger(e) ) {
					if( directoryMenu.isVisible() )
						e.consume();
					else {
						MiscAWT.invokeLater(new Runnable() {
							public void run() {
								directoryMenu.show(dirList, e.getX(), e.getY());
							}
						});
					}
				}
			}
		});
		d = dirPane.getPreferredSize();
		d.width = 200;
		dirPane.setMinimumSize(d);
		dirPane.setPreferredSize(d);
		dirPath = new JComboBox<>();
		dirPath.setEditable(false);
		dirPath.addActionListener(actionListener);
		ResourceLabelListCellRenderer r = new ResourceLabelListCellRenderer(LibraryViewPreference.Mode.list);
		r.setRenderingSize(new Dimension(18, 18));
		r.setFontSize(12);
		r.setPaintbackground(false);
		r.setPaintDecorations(false);
		if( OSTricks.usingWindows && !OSTricks.usingVista) {
		}
		r.setAntialiasFont(false);
		dirPath.setRenderer(r);
		// Inset given to the up-arrow toolbar button: 4 on Mac, 1 elsewhere.
		int inset = 1;
		if( OSTricks.usingMac )
			inset = 4;
		ImageIcon icon = Tech4Learning.getIcon("io/novel/resources/dialogBackArrow.png");
		dirUp = new ToolbarButton(icon, "NovelFileChooser.UpDir", inset, false, false);
		dirUp.addActionListener(actionListener);
		// The initial labels come from the default strings; setMode then sets per-mode text and
		// tooltips.
		browseButton = new LocalizedButton(Strings.getDefaultStrings(),"NovelFileChooser.Browse");
		folderButton = new LocalizedButton(Strings.getDefaultStrings(),"NovelFileChooser.ChooseFolder");
		cancelButton = new LocalizedButton(Strings.getDefaultStrings(),"NovelFileChooser.Cancel");
		commitButton = new LocalizedButton(Strings.getDefaultStrings(),"NovelFileChooser.Open");
		browseButton.setFont(Editor.defaultFont);
		folderButton.setFont(Editor.defaultFont);
		cancelButton.setFont(Editor.defaultFont);
		commitButton.setFont(Editor.defaultFont);
		browseButton.addActionListener(actionListener);
		folderButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		commitButton.addActionListener(actionListener);
		saveAsLabel = new LocalizedLabel(Strings.getDefaultStrings(), "NovelFileChooser.SaveAs");
		saveAsLabel.setFont(Editor.defaultFont);
		saveAsName = new LocalizedTextField(20);
		saveAsName.setFont(Editor.defaultFont);
		// Every edit to the name re-evaluates the buttons, so Save stays disabled while the field
		// is empty.
		saveAsName.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				updateControls();
			}
			public void insertUpdate(DocumentEvent e) {
				updateControls();
			}
			public void removeUpdate(DocumentEvent e) {
				updateControls();
			}
		});
		// Both arrow icons are made once; the expand button starts with the down arrow, and
		// expandSaveAsDialog swaps them.
		downIcon = makeArrowIcon(false);
		upIcon = makeArrowIcon(true);
		expandSaveAsButton = new LocalizedButton(downIcon);
		expandSaveAsButton.setUI(new CircleButtonUI(20));
		expandSaveAsButton.addActionListener(actionListener);
		// dialog is always null here, so the dialog is built now; making commit the default button
		// lets Enter trigger it.
		if( dialog == null || this.frame != frame ) {
			this.frame = frame;
			dialog = getDialog();
			dialog.getRootPane().setDefaultButton(commitButton);
			dialog.pack();
		}
		// mode starts at -1, so this call always applies labels and panel visibility; false defers
		// filling the lists until the dialog is shown.
		setMode(mode, false);
	}
	/**
	 * Index selected before the last real folder was chosen; loadSelectedDir compares against it
	 * to decide which way to step past a separator.
	 */
	int previousIndex = -1;
	Icon downIcon;
	Icon upIcon;

	/**
	 * Loads the selected special folder, or moves off a separator. Example: moving down from 2
	 * onto a separator at 4 selects 5, and moving up from 6 onto it selects 3. The move is queued
	 * because changing the selection inside the selection event is avoided, and the new selection
	 * then fires its own load.
	 */
	private void loadSelectedDir() {
		// Check for separator
		Object ob = dirList.getSelectedValue();
		if( ob instanceof JSeparator ) {
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					int curIndex = dirList.getSelectedIndex();
					if( previousIndex > curIndex )
						--curIndex;
					else
						++curIndex;
					dirList.setSelectedIndex(curIndex);
				}
			});
		} else {
			loadObject(ob);
			previousIndex = dirList.getSelectedIndex();
		}
	}

	/**
	 * Draws a 14x14 filled triangle with a 2-pixel pad: up is (2,12),(12,12),(7,2), and down is
	 * (2,4),(12,4),(7,14). It is wrapped with one pixel on the left and right, giving a 16x14
	 * icon.
	 */
	private Icon makeArrowIcon(boolean up) {
		int iconSize = 14;
		int pad = 2;
		BufferedImage bi = ImageUtilities.checkoutImage(iconSize, iconSize);
		Graphics2D g2 = bi.createGraphics();
		g2.setRenderingHints(ImageUtilities.qualityHints);
		g2.setColor(Color.darkGray);
		Polygon arrow = new Polygon();
		if( up ) {
			arrow.addPoint(pad, iconSize-pad);
			arrow.addPoint(iconSize-pad, iconSize-pad);
			arrow.addPoint((int)(iconSize*0.5), pad);
		} else {
			arrow.addPoint(pad, pad+pad);
			arrow.addPoint(iconSize-pad, pad+pad);
			arrow.addPoint((int)(iconSize*0.5), iconSize);
		}
		g2.fillPolygon(arrow);
		return new PaddedIcon(new ImageIcon(bi), new Insets(0, 1, 0, 1));
	}

	/**
	 * Wraps an icon with empty margins: the reported size grows by the insets, and painting is
	 * shifted by left and top, then shifted back so the caller's Graphics origin is unchanged. A
	 * 14x14 icon with insets (0,1,0,1) reports 16 wide and 14 high.
	 */
	class PaddedIcon implements Icon {
		Icon orig;
		Insets i;
		public PaddedIcon(Icon orig, Insets i) {
			this.orig = orig;
			this.i = i;
		}
		public int getIconHeight() {
			return orig.getIconHeight() + i.top + i.bottom;
		}
		public int getIconWidth() {
			return orig.getIconWidth() + i.left + i.right;
		}
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.translate(i.left, i.top);
			orig.paintIcon(c, g, x, y);
			g.translate(-i.left, -i.top);
		}
	}

	/**
	 * Returns true when the panel lists at least one special folder that is not a separator;
	 * entries that are not ResourceObjects are not counted. This also switches the panel into the
	 * given mode.
	 */
	public boolean shouldShow(int mode) {
		// Determine if there are any special folders
		libraryPanel.setMode(mode);
		Vector v = libraryPanel.getSpecialFolders();
		int ctr = 0;
		for( int i = 0; i < v.size(); i++ ) {
			Object o = v.get(i);
			if( o instanceof ResourceObject ) {
				ResourceObject ro = (ResourceObject) o;
				// skip over anything that is a separator...
				if( !(ro.getObject() instanceof LibrarySeparator) )
					ctr++;
			}
		}
		return ctr > 0;
	}

	/**
	 * Starts at -1 so the first setMode call is never skipped as unchanged.
	 */
	int mode = -1;
	/**
	 * Does nothing, including no list refresh, when the mode is unchanged; that is why openDialog
	 * and saveDialog also call updateLists directly. Otherwise it swaps button text and tooltips,
	 * shows the name row only for save and the search panel only for open, and repacks.
	 */
	public void setMode(int mode, boolean updateLists) {
		if( this.mode == mode )
			return;
		this.mode = mode;
		//Update all UI for the different states
		if( mode == OPEN_DIALOG ) {
			browseButton.setText(new LocalizedString.Basic("NovelFileChooser.Browse"));
			folderButton.setText(new LocalizedString.Basic("NovelFileChooser.ChooseFolder"));
			folderButton.setToolTipText(new LocalizedString.Basic("NovelFileChooser.ChooseFolderTip"));
			cancelButton.setText(new LocalizedString.Basic("NovelFileChooser.Cancel"));
			cancelButton.setToolTipText(new LocalizedString.Basic("NovelFileChooser.CancelOpenTip"));
			commitButton.setText(new LocalizedString.Basic("NovelFileChooser.Open"));
			commitButton.setToolTipText(new LocalizedString.Basic("NovelFileChooser.OpenTip"));
		} else if( mode == SAVE_DIALOG ) {
			browseButton.setText(new LocalizedString.Basic("NovelFileChooser.Browse"));
			folderButton.setText(new LocalizedString.Basic("NovelFileChooser.NewFolder"));
			folderButton.setToolTipText(new LocalizedString.Basic("NovelFileChooser.NewFolderTip"));
			cancelButton.setText(new LocalizedString.Basic("NovelFileChooser.Cancel"));
			cancelButton.setToolTipText(new LocalizedString.Basic("NovelFileChooser.CancelSaveTip"));
			commitButton.setText(new LocalizedString.Basic("NovelFileChooser.Save"));
			commitButton.setToolTipText(new LocalizedString.Basic("NovelFileChooser.SaveTip"));
		} else {
			throw new RuntimeException("Cannot set file chooser to mode: " + mode);
		}
		saveAsPanel.setVisible(mode==SAVE_DIALOG);
		searchPanel.setVisible(mode==OPEN_DIALOG);
		// Update the library panel mode
		libraryPanel.setMode(mode);
		if( updateLists )
			updateLists();
		if( dialog != null )
			dialog.pack();
	}

	/**
	 * Rebuilds the special-folder list on the event dispatch thread, at once if already there and
	 * queued otherwise. The counter is raised so that clearing and refilling the model does not
	 * load folders.
	 */
	public void updateLists() {
		if( dirModel == null )
			return;
		Runnable r = new Runnable() {
			public void run() {
				adjustingControls++;
				dirModel.removeAllElements();
				// The panel is forced back to this chooser's mode before its folders are read,
				// since shouldShow and setMode may have switched it.
				if( libraryPanel.getMode() != mode )
					libraryPanel.setMode(mode);
				Vector v = libraryPanel.getSpecialFolders();
				for( int i = 0; i < v.size(); i++ ) {
					ResourceObject lo = (ResourceObject) v.get(i);
					// Separators are stored as their raw object rather than as a label, which is
					// how loadSelectedDir recognises and skips them.
					if( lo instanceof LibrarySeparator.LibrarySeparatorResourceObject ) {
						dirModel.add(lo.getObject());
					} else {
						ResourceLabel l = libraryPanel.createLibraryObject(null, lo).getResourceLabel();
						dirModel.add(l);
					}
				}
				updateControls();
				adjustingControls--;
				// In open mode, camera presence is probed in a background job only while the
				// camera object is untested. The job then rebuilds the lists so the camera entry
				// shows the result.
				if( mode == OPEN_DIALOG ) {
					DVCameraLibraryObject cameraLibraryObject = libraryPanel.getCameraLibraryObject();
					if( !cameraLibraryObject.isTested() ) {
						JobManager.background.addJob(new Runnable() {
							public void run() {
								DVCameraLibraryObject cameraLibraryObject = libraryPanel.getCameraLibraryObject();
								cameraLibraryObject.isMissing();
								// force the lists to update completely so that the presence is appropriately rendered
								updateLists();
							}
						});
					}
				}
			}
		};
		if( SwingUtilities.isEventDispatchThread() )
			r.run();
		else
			MiscAWT.invokeLater(r);
	}

	/**
	 * Navigates the panel to a selection. ResourceObjects are shown directly,
	 * LibraryResourceLabels through their library object, and FileLabels only when they hold a
	 * directory or a URL the panel treats as a query; anything else is ignored. The work is queued
	 * so it runs after the current event, once adjustingControls has been lowered.
	 */
	private void loadObject(final Object sel) {
		if( sel == null )
			return;
		Runnable r = new Runnable() {
			public void run() {
				if( sel instanceof ResourceObject ) {
					libraryPanel.populateList(sel);
				} else if( sel instanceof LibraryResourceLabel ) {
					ResourceObject lo = ((LibraryResourceLabel)sel).getLibraryObject();
					if( lo != null )
						libraryPanel.populateList(lo, false);
				} else if( sel instanceof FileLabel ) {
					FileLabel label = (FileLabel)sel;
					File file = label.getFile();
					ExtendedURL url = label.getExtendedURL();
					if( file != null ) {
						if( file.isDirectory() )
							libraryPanel.populateList(file);
					} else if( url != null ) {
						if( libraryPanel.urlIsQuery(url.getURL()) ) {
							libraryPanel.populateList(url);
						}
					}
				}
			}
		};
		MiscAWT.invokeLater(r);
	}

	/**
	 * One listener for every button, the path combo and the menu item, dispatched by event source.
	 * The guard ignores events fired during programmatic updates, and the finally block lowers the
	 * counter even on early returns or exceptions.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if( adjustingControls > 0 )
				return;
			adjustingControls++;
			try {
				Object src = e.getSource();
				if( src == commitButton ) {
					if( mode == OPEN_DIALOG ) {
						// A null selection leaves the dialog open. The selections are cast to
						// LibraryResourceLabel.
						Object[] sel = libraryPanel.getSelectedValues();
						if( sel == null )
							return;
						LibraryResourceLabel[] objs = new LibraryResourceLabel[sel.length];
						for( int i = 0; i < sel.length; i++ )
							objs[i] = (LibraryResourceLabel) sel[i];
						// A single selected container navigates into it instead of returning; in
						// camera mode the selection is returned as the result.
						if( objs.length == 1 && objs[0].getLibraryObject().isResourceContainer() && !libraryPanel.isCameraMode() ) {
							loadObject(objs[0]);
							return;
						} else {
							retObject = new ResourceObject[objs.length];
							for( int i = 0; i < objs.length; i++ ) {
								retObject[i] = objs[i].getLibraryObject();
							}
							retValue = JOptionPane.OK_OPTION;
							dialog.setVisible(false);
						}
					} else if( mode == SAVE_DIALOG ) {
						// Check for correctness of the file entry
						Object obj = libraryPanel.currentDirectory;
						if( obj != null ) {
							File f = getFile(obj);
							String newName = saveAsName.getText();
							if( !newName.endsWith(saveSuffix) )
								newName += "." + saveSuffix;
							File testFile = new File(newName);
							File newFile;
							if( testFile.isAbsolute() ) {
								f = testFile.getParentFile();
								newName = testFile.getName();
								newFile = testFile;
							} else {
								newFile = new File(f, newName);
							}
							// Result 1 keeps the dialog open for another name, 2 closes it as
							// cancelled, and any other value accepts newFile.
							int check = MiscFileDialog.shouldWriteNewFile(commitButton, f, newName, false);
							if( check == 1 )
								return;
							if( check == 2 ) {
								retObject = null;
								retValue = 1;
								dialog.setVisible(false);
								return;
							}
							retObject = new Object[] { newFile };
							retValue = JOptionPane.OK_OPTION;
							dialog.setVisible(false);
						}
					}
				} else if( src == cancelButton ) {
					// Cancel reports 1 with no result and stops any camera preview before hiding
					// the modal dialog.
					retValue = 1;
					retObject = null;
					libraryPanel.stopCameraPreview();
					dialog.setVisible(false);
				} else if( src == folderButton ) {
					// In open mode, the folder button returns the selected container itself rather
					// than its contents; in save mode it creates a new folder.
					libraryPanel.stopCameraPreview();
					if( mode == OPEN_DIALOG ) {
						// Get the selected item and get or check the status
						LibraryResourceLabel obj = (LibraryResourceLabel) libraryPanel.getSelectedValue();
						if( obj != null ) {
							if( obj.getLibraryObject().isResourceContainer() ) {
								retValue = JOptionPane.OK_OPTION;
								retObject = new Object[] { obj.getLibraryObject() };
								dialog.setVisible(false);
							}
						}
					} else if( mode == SAVE_DIALOG ) {
						// Get the current directory and create a file accordingly
						createNewDirectory();
					}
				} else if( src == browseButton ) {
					// The chooser is hidden before the native dialog opens, with an 800 ms pause
					// on Mac 10.3 or later. The native result, which may be null, becomes the
					// single element of retObject.
					libraryPanel.stopCameraPreview();
					dialog.setVisible(false);
					if( OSTricks.OperatingSystem.MAC_10_3.matchesOrExceeds(OSTricks.getOS()) ) {
						try {
							Thread.sleep(800);
						} catch( Exception e2 ) {
							Thread.yield();
						}
					}
					if( mode == OPEN_DIALOG ) {
						retObject = new Object[] { MiscFileDialog.openFileDialog(null, browseButton, filter, description) };
					} else if( mode == SAVE_DIALOG ) {
						String newName = saveAsName.getText();
						if( newName == null || newName.length() <= 0 )
							newName = saveName;
						retObject = new Object[] { MiscFileDialog.saveFileDialog(saveFile, browseButton, saveTitle, newName, saveSuffix) };
					}
					if( retObject != null )
						retValue = JOptionPane.OK_OPTION;
					else
						retValue = 1;
				} else if( src == dirPath ) {
					// Choosing a path entry loads it through the queued loadObject.
					loadObject(dirPath.getSelectedItem());
				} else if( src == dirUp ) {
					// At most one entry means there is no parent. The counter is lowered around
					// setSelectedIndex so that the combo's action event, fired during that call,
					// passes the guard and reaches the dirPath branch, which loads the parent at
					// index 1.
					int size = dirPath.getModel().getSize();
					if( size <= 1 )
						return;
					adjustingControls--;
					dirPath.setSelectedIndex(1);
					adjustingControls++;
				} else if( src == expandSaveAsButton ) {
					expandSaveAsDialog(!expanded);
				} else if( src == addDirectory ) {
					// A cancelled folder pick throws UserCancelledException out of the listener
					// after the counter is lowered. Each folder is stored under the
					// library-directories key plus its absolute path, so adding the same folder
					// again overwrites its entry.
					File file = MiscFileDialog.openFolderDialog(null, addDirectory, null);
					if( file == null )
						throw new UserCancelledException();
					String key = file.getAbsolutePath();
					PreferenceManager.roaming.setString(NovelLibraryPanel.getNovelKey("library.directories") + "." + key, key);
					libraryPanel.update();
					updateLists();
				}
			} finally {
				adjustingControls--;
			}
		}
	};

	/**
	 * previousDim holds the expanded size captured before collapsing and restored when expanding.
	 * previousMin holds the minimum size from before the first collapse, which collapsing replaces
	 * with the compact size.
	 */
	private Dimension previousDim;
	private Dimension previousMin;
	/**
	 * Starts true because every directory control is visible when the dialog is built.
	 */
	boolean expanded = true;
	/**
	 * Collapses the save dialog to the name row or restores the full chooser. The icon is updated
	 * even when the state is unchanged. The dialog stays centred horizontally: collapsing from 600
	 * to 400 wide moves x right by 100, and expanding back moves it left by 100. It is resizable
	 * only when expanded.
	 */
	private void expandSaveAsDialog(boolean expand) {
		if( expand ) {
			expandSaveAsButton.setIcon(upIcon);
		} else {
			expandSaveAsButton.setIcon(downIcon);
		}
		if( expanded == expand )
			return;
		if( previousDim == null )
			previousDim = dialog.getMinimumSize();
		if( previousMin == null )
			previousMin = dialog.getMinimumSize();
		dirPath.setVisible(expand);
		dirUp.setVisible(expand);
		dirPane.setVisible(expand);
		libraryPanel.getDisplayPanel().setVisible(expand);
		folderButton.setVisible(expand);
		if( expand ) {
			Point p = dialog.getLocation();
			int widthChange = dialog.getSize().width - previousDim.width;
			//Restore the previous minimum size and then change the size
			dialog.setMinimumSize(previousMin);
			dialog.setSize(previousDim);
			dialog.pack();
			dialog.setLocation(p.x + (int) (widthChange*0.5), p.y);
		} else {
			Point p = dialog.getLocation();
			previousDim = dialog.getSize();
			dialog.pack();
			dialog.pack();
			Dimension newDim = dialog.getPreferredSize();
			int widthChange = previousDim.width - newDim.width;
			dialog.setMinimumSize(newDim);
			dialog.setSize(newDim);
			dialog.setLocation(p.x + (int) (widthChange*0.5), p.y);
		}
		expanded = expand;
		dialog.setResizable(expand);
	}

	/**
	 * Creates a folder in the current path entry (index 0). The default name is numbered from 2
	 * until MiscFileDialog.exists reports it free, as "Name (2)" on Windows style or "Name 2" on
	 * Mac, and is offered in a prompt. An empty or cancelled answer, or a conflict result of 1 or
	 * 2, stops.
	 */
	private void createNewDirectory() {
		//Get the current directory
		Object obj = dirPath.getSelectedItem();
		if( obj != null ) {
			File f = getFile(obj);
			String defaultName = Strings.Get("NovelFileChooser.NewFolder");
			if( OSTricks.usingMac )
				defaultName = Strings.Get("NovelFileChooser.UntitledFolder");
			String folderName = defaultName;
			boolean exists = MiscFileDialog.exists(new File(f, folderName));
			int ctr = 2;
			while( exists ) {
				//Search for a different new folder name
				if( OSTricks.usingMac )
					folderName = defaultName + " " + (ctr++);
				else
					folderName = defaultName + " (" + (ctr++) + ")";
				exists = MiscFileDialog.exists(new File(f, folderName));
			}
			String newFolderName = (String) JOptionPane.showInputDialog(frame, Strings.Get("NovelFileChooser.NewFolderName"), Strings.Get("NovelFileChooser.NewFolder"), JOptionPane.PLAIN_MESSAGE, null, null, folderName);
			//Check for user okay
			if( newFolderName != null && newFolderName.length() > 0 ) {
				//Check for conflicts
				int check = MiscFileDialog.shouldWriteNewFile(folderButton, f, newFolderName, true);
				//Check for user cancel
				if( check == 1 || check == 2 )
					return;
				//Create the new folder
				File newDirectory = new File(f, newFolderName);
				// mkdir creates only the last path element. On success the new folder is opened;
				// on failure an error naming its path is shown.
				boolean b = newDirectory.mkdir();
				if( b ) {
					//Re-create the necessary directory selections
					ResourceObject ro = libraryPanel.createLibraryObject(null, newDirectory);
					loadObject(ro);
				} else {
					ErrorDialog.show(Strings.Get("NovelFileChooser.CreateDirectoryError") + newDirectory.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Sets the enabled state of the up, commit and folder buttons. It is called from listeners
	 * during construction, so each component is null-checked.
	 */
	private void updateControls() {
		boolean enableDirUp = false;
		boolean enableCommitButton = false;
		boolean enableFolderButton = false;
		if( dirPath != null )
			enableDirUp = dirPath.getItemCount() > 1;
		// In save mode the folder button needs an existing writable folder, checked through WinJNI
		// on Windows. For commit, the permission result is then replaced by whether the name field
		// is non-empty.
		if( mode == SAVE_DIALOG ) {
			//Check for existence of current folder object
			Object obj = dirPath.getSelectedItem();
			if( obj != null ) {
				File f = getFile(obj);
				if( f != null ) {
					//Check for permissions
					boolean enableButtons = false;
					if( OSTricks.usingWindows )
						enableButtons = f.exists() && WinJNI.canWrite(f);
					else
						enableButtons = f.exists() && f.canWrite();
					enableCommitButton = enableButtons;
					enableFolderButton = enableButtons;
				}
			}
			enableCommitButton = saveAsName.getText().length() > 0;
		} else {
			// In open mode the folder button needs an enabled selection that is a local directory,
			// and commit needs any enabled selection; camera mode always enables commit.
			LibraryResourceLabel obj = (LibraryResourceLabel) libraryPanel.getSelectedValue();
			if( obj != null ) {
				Object o = obj.getLibraryObject();
				enableFolderButton = objectIsLocalFolder(o) && obj.isEnabled();
				enableCommitButton = obj.isEnabled();
			}
			if( libraryPanel.isCameraMode() ) // we want to open the camera!
				enableCommitButton = true;
		}
		if( commitButton != null )
			commitButton.setEnabled(enableCommitButton);
		if( folderButton != null )
			folderButton.setEnabled(enableFolderButton);
		if( dirUp != null )
			dirUp.setEnabled(enableDirUp);
	}

	//0 when the user confirmed, 1 when the user cancelled
	int retValue = -1;
	/**
	 * Written by actionListener while the modal dialog is showing; null after the dialog closes
	 * means nothing was chosen.
	 */
	Object[] retObject;
	boolean downloadingFile = false;
	private Dimension minDimension;

	/**
	 * Shows the chooser in open mode and blocks until it is hidden. Without remembered bounds it
	 * is centred on the frame and grown by 2 pixels: a frame at (100,100) of size 800x600 with a
	 * 500x400 dialog gives bounds (250,200,502,402).
	 */
	public Object[] openDialog(ApplicationFrame frame) {
		if( dialog == null || this.frame != frame ) {
			this.frame = frame;
			dialog = getDialog();
			dialog.getRootPane().setDefaultButton(commitButton);
			dialog.pack();
		}
		setMode(OPEN_DIALOG, true);
		//Place the dialog window appropriately -- unless remembered
		Rectangle prect = PreferenceManager.roaming.getRectangle("novel.file.chooser.open.bounds", null);
		if( prect != null ) {
			dialog.setBounds(prect);
		} else {
			dialog.invalidate();
			dialog.validate();
			dialog.pack();
			Rectangle db = dialog.getBounds();
			Rectangle fb = frame.getBounds();
			int cx = fb.x + (int)(fb.width * 0.5);
			int cy = fb.y + (int)(fb.height * 0.5);
			int nx = cx - (int)(db.width * 0.5);
			int ny = cy - (int)(db.height * 0.5);
			db.setFrame(nx, ny, db.width+2, db.height+2);
			dialog.setBounds(db);
		}
		libraryPanel.update();
		updateLists();
		int sel = dirList.getSelectedIndex();
		// Reselecting the last special folder fires the selection listener, which loads that
		// folder.
		if( sel == -1 ) {
			dirList.setSelectedIndex(lastOpenIndex);
		}
		updateControls();
		if( libraryPanel.isCameraMode() )
			libraryPanel.startCameraPreview();
		else
			libraryPanel.refresh();
		// The result is preset to cancel so that closing the window without a button press returns
		// null.
		retValue = 1;
		retObject = null;
		dialog.setTitle(openTitle);
		// setVisible blocks here because the dialog is modal; the code below runs after a listener
		// or the window close hides it.
		dialog.setVisible(true);
		//Remember the bounds for future use
		PreferenceManager.roaming.setRectangle("novel.file.chooser.open.bounds", dialog.getBounds());
		lastOpenIndex = dirList.getSelectedIndex();
		if( retObject == null )
			return null;
		//Convert the return values to the appropriate
		//object representation
		Vector returnVector = new Vector();
		for( int i = 0; i < retObject.length; i++ ) {
			if( retObject[i] instanceof File || retObject[i] instanceof VisualMember )
				returnVector.add(retObject[i]);
			else if( retObject[i] instanceof ResourceObject ) {
				addResourceObject((ResourceObject) retObject[i], returnVector, true);
			}
		}
		libraryPanel.stopCameraPreview();
		return returnVector.toArray();
	}

	/**
	 * Unwraps a resource into a returnable value. Files and VisualMembers are added as they are,
	 * and plain URLs are wrapped in ExtendedURL. An ExtendedURL container is expanded one level
	 * when recursive is true, and its child containers are added as URLs because children get
	 * recursive false. Other object types are dropped.
	 */
	private void addResourceObject(ResourceObject resObject, Vector v, boolean recursive) {
		Object obj = resObject.getObject();
		if( obj instanceof File || obj instanceof VisualMember ) {
			v.add(obj);
		} else if( obj instanceof ExtendedURL ) {
			// get sub-files/folders of the selected object
			if( recursive && resObject.isResourceContainer() ) {
				ResourceObject list[] = resObject.listChildren(null, null);
				for( int i = 0; i < list.length; i++ )
					addResourceObject(list[i], v, false);
			} else {
				v.add(obj);
			}
		} else if( obj instanceof URL ) {
			v.add(new ExtendedURL((URL)obj));
		}
	}

	/**
	 * Shows the chooser in save mode and returns the first result, or null when nothing was
	 * chosen.
	 */
	public Object saveDialog(ApplicationFrame frame) {
		if( dialog == null || this.frame != frame ) {
			this.frame = frame;
			dialog = getDialog();
			dialog.getRootPane().setDefaultButton(commitButton);
			dialog.pack();
		}
		setMode(SAVE_DIALOG, true);
		//Place the dialog window appropriately -- unless remembered
		Rectangle prect = PreferenceManager.roaming.getRectangle("novel.file.chooser.save.bounds", null);
		boolean ex = PreferenceManager.roaming.getBoolean("novel.file.chooser.save.expanded", false);
		// Remembered bounds are applied only when the dialog was last closed expanded; otherwise
		// it is packed and centred on the frame.
		if( prect != null && ex ) {
			dialog.setBounds(prect);
		} else {
			dialog.pack();
			Rectangle db = dialog.getBounds();
			Rectangle fb = frame.getBounds();
			int cx = fb.x + (int)(fb.width * 0.5);
			int cy = fb.y + (int)(fb.height * 0.5);
			int nx = cx - (int)(db.width * 0.5);
			int ny = cy - (int)(db.height * 0.5);
			db.setFrame(nx, ny, db.width, db.height);
			dialog.setBounds(db);
		}
		libraryPanel.update();
		updateLists();
		updateControls();
		// Expanding first restores the full layout, so a following collapse records the expanded
		// size in previousDim before shrinking.
		expandSaveAsDialog(true);
		if( !ex )
			expandSaveAsDialog(ex);
		retValue = 1;
		retObject = null;
		dialog.setTitle(saveTitle);
		dialog.setVisible(true);
		//Remember the bounds for future use
		PreferenceManager.roaming.setBoolean("novel.file.chooser.save.expanded", expanded);
		PreferenceManager.roaming.setRectangle("novel.file.chooser.save.bounds", dialog.getBounds());
		lastSaveIndex = dirList.getSelectedIndex();
		if( retObject == null || retObject.length == 0 )
			return null;
		return retObject[0];
	}

	/**
	 * True only for objects that resolve to a File that is a directory; URLs and queries give
	 * false.
	 */
	private boolean objectIsLocalFolder(Object obj) {
		File f = getFile(obj);
		if( f != null )
			return f.isDirectory();
		return false;
	}

	/**
	 * Peels wrappers in order, LibraryResourceLabel to library object, FileLabel to its file,
	 * ResourceObject to its object, and returns the File found or null. A label over a
	 * ResourceObject holding a File yields that File.
	 */
	private File getFile(Object obj) {
		//Get the file associated with this object
		if( obj instanceof LibraryResourceLabel )
			obj = ((LibraryResourceLabel)obj).getLibraryObject();
		if( obj instanceof FileLabel ) {
			FileLabel label = (FileLabel)obj;
			obj = label.getFile();
		}
		if( obj instanceof ResourceObject )
			obj = ((ResourceObject)obj).getObject();
		if( obj instanceof File ) {
			return (File)obj;
		}
		return null;
	}

	/**
	 * Builds the modal dialog; closing, closing by the window control, or iconifying it stops the
	 * camera preview. From top to bottom, the grid holds the name row with its separator, then the
	 * search panel with the path combo and up button, then the folder list beside the library
	 * display, then Browse beside a panel with the folder button on the left and Cancel and commit
	 * on the right. A spacer takes the extra width in that panel.
	 */
	private MinSizeDialog getDialog() {
		MinSizeDialog d = new MinSizeDialog(frame);
		d.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				libraryPanel.stopCameraPreview();
			}
			public void windowClosing(WindowEvent e) {
				libraryPanel.stopCameraPreview();
			}
			public void windowIconified(WindowEvent e) {
				libraryPanel.stopCameraPreview();
			}
		});
		d.setModal(true);
		JPanel contents = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 10;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.HORIZONTAL;
		saveAsPanel = new JPanel(new GridBagLayout());
		JPanel subPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		subPanel.add(saveAsLabel);
		subPanel.add(saveAsName);
		subPanel.add(expandSaveAsButton);
		saveAsPanel.add(subPanel, c);
		c.gridy++;
		c.weightx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		saveAsPanel.add(separator, c);
		c.insets = new Insets(0, 0, 0, 0);
		contents.add(saveAsPanel, c);
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 10;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.anchor = GridBagConstraints.NORTH;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0;
		c.anchor = GridBagConstraints.CENTER;
		contents.add(searchPanel, c);
		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		contents.add(dirPath, c);
		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		JToolBar tb = new JToolBar();
		tb.add(dirUp);
		contents.add(dirUp, c);
		c.gridx = 0;
		c.gridy++;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		contents.add(dirPane, c);
		c.gridx++;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		contents.add(libraryPanel.getDisplayPanel(), c);
		c.gridx = 0;
		c.gridy++;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		contents.add(browseButton, c);
		JPanel buttons = new JPanel(new GridBagLayout());
		c.gridx++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		contents.add(buttons, c);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.gridwidth = 1;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		buttons.add(folderButton, c);
		c.gridx++;
		c.weightx = 1;
		buttons.add(new JPanel(), c);
		c.insets = new Insets(0, 8, 0, 0);
		c.gridx++;
		c.weightx = 0;
		c.anchor = GridBagConstraints.EAST;
		buttons.add(cancelButton, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		buttons.add(commitButton, c);
		d.getContentPane().add(contents);
		d.pack();
		// The packed size becomes the floor that MinSizeDialog enforces.
		d.setMinimumSize(d.getPreferredSize());
		return d;
	}

	/**
	 * setMinimumSize only stores the value here without calling super, so the limit is enforced by
	 * the resize listener, which grows the chooser's dialog back. With a 500x400 minimum, a drag
	 * to 300x450 is reset to 500x450.
	 */
	class MinSizeDialog extends JDialog {
		Dimension minimumSize;
		public MinSizeDialog(Frame frame) throws HeadlessException {
			super(frame);
			addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent event) {
					int minWidth = dialog.getMinimumSize().width;
					int minHeight = dialog.getMinimumSize().height;
					dialog.setSize(
							dialog.getWidth() < minWidth ? minWidth : dialog.getWidth(),
							dialog.getHeight() < minHeight ? minHeight : dialog.getHeight());
				}
			});
		}
		public Dimension getMinimumSize() {
			if( minimumSize == null )
				return super.getMinimumSize();
			else
				return minimumSize;
		}
		public void setMinimumSize(Dimension minimumSize) {
			this.minimumSize = minimumSize;
		}
	}


	//Checks in the images of FileLabels as they are removed from the list
	class ImageySortedListModel extends SortedListModel {
		private void checkIn(Object o) {
			if( o instanceof FileLabel )
				((FileLabel)o).checkIn();
		}

		/**
		 * Checks in each element's image before clearing, so removed FileLabels release their
		 * images.
		 */
		public void removeAllElements() {
			int s = dirModel.getSize();
			for( int i = 0; i < s; i++ )
				checkIn(dirModel.getElementAt(i));
			super.removeAllElements();
		}

		/**
		 * The element is checked in before removal, whether or not it is in the list.
		 */
		public boolean removeElement(Object element) {
			checkIn(element);
			return super.removeElement(element);
		}
	}
}
