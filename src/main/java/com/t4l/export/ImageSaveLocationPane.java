/*
 * Lets the user pick where to save a document's pages as JPG or PNG images, and then writes them.
 * The constructor adds an ImageAccessory panel whose controls choose the file type, image size,
 * which pages to export and one of six page layouts; the chosen type is kept in the
 * KEY_IMAGE_SUFFIX client property, which listeners keep in step with the chooser's own suffix.
 * After showDialog returns a location, save splits the page indices into ImageFile groups sized by
 * the cell layout and gives each a location. It asks before replacing files, then starts a
 * background thread. That thread renders each group through refineCellLayout and PagePaintable and
 * writes it with ImageIO, reading the checkboxes, size combos and suffix at that time.
 */
package com.t4l.export;

import com.t4l.Tech4Learning;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Dimension2D;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Paintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationGroup;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.plaf.BevelButtonUI;
import com.t4l.plaf.ButtonCluster;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;

/**
 * Visual component that allows a user to choose an IO location to which they want to save an image.
 * This subclass of {@link T4LSaveLocationPane T4LSaveFileChooser} has extra options like whether
 * to sequence page file names, for example.
 * <p/>
 * <br/><br/>
 * The suffix is updated whenever the image suffix, suffix or directory property changes.
 *
 */
public class ImageSaveLocationPane extends T4LSaveLocationPane {

	private static final long serialVersionUID = 1L;

	/**
	 * Icons are loaded as resources relative to Tech4Learning; each is shared by a Format constant
	 * and by its toggle button, which shows it scaled to 18.
	 */
	protected static final Icon fullPageIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintPage1.png"));
	protected static final Icon comicBookIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintComic6.png"));
	protected static final Icon tentIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintTent2.png"));
	protected static final Icon bookletIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintCard2.png"));
	protected static final Icon postcardIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintComic4.png"));
	protected static final Icon tradingCardIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintCards9.png"));

	/**
	 * Each constant pairs a layout icon with localization keys for its name and tooltip; setFormat
	 * maps a constant onto the toggle buttons, and getCellLayout maps the selected toggle onto a
	 * cell grid.
	 */
	public static enum Format {
		NORMAL(fullPageIcon,			"ImageExport.FullPageName", 		"ImageExport.FullPageTip"),
		TABLETENT(tentIcon,				"ImageExport.TentPageName",			"ImageExport.TentPageTip"),
		POSTCARD(postcardIcon,			"ImageExport.PostcardPageName",		"ImageExport.PostcardPageTip"),
		BOOKLET(bookletIcon,			"ImageExport.BookletPageName",		"ImageExport.BookletPageTip"),
		COMICBOOK6(comicBookIcon,		"ImageExport.ComicPageName",		"ImageExport.ComicPageTip"),
		TRADINGCARDS(tradingCardIcon,	"ImageExport.TradingCardPageName",	"ImageExport.TradingCardPageTip");
		
		public final Icon icon;
		public final LocalizedString tooltip;
		public final LocalizedString name;
		/**
		 * The keys are wrapped in LocalizedString.Basic, so the text is looked up through
		 * localization rather than stored here.
		 */
		private Format(Icon icon, String nameKey, String tooltipLocalizationKey) {
			this.icon = icon;
			this.name = new LocalizedString.Basic(nameKey);
			this.tooltip = new LocalizedString.Basic(tooltipLocalizationKey);
		}
	}

	/**
	 * This client property value defines the suffix of the file to save. Default is jpg.
	 */
	public static final String KEY_IMAGE_SUFFIX = ImageSaveLocationPane.class.getName() + ".imageSuffix";
	public static final String KEY_FORMAT = ImageSaveLocationPane.class.getName() + ".format";
	
	/**
	 * Client property value should be a Boolean.
	 * When TRUE, multiple pages will be saved as name 1.ext, name 2.ext,...
	 * When FALSE and each file holds one page, files are named after the page titles.
	 */
	public static final String KEY_SEQUENCE_PAGE_NAMES = ImageSaveLocationPane.class.getName() + ".sequencePageNames";
	public static final String KEY_TRANSPARENT_BACKGROUND = ImageSaveLocationPane.class.getName() + ".transparentBackground";
	
	private static final Strings strings = Strings.getDefaultStrings();

	/**
	 * There is one toggle per Format; ImageAccessory puts them in a ButtonGroup so that at most
	 * one is selected, and getCellLayout reads which one it is.
	 */
	LocalizedToggleButton fullPage = new LocalizedToggleButton(new ScaledIcon(fullPageIcon, 18));
	LocalizedToggleButton comic = new LocalizedToggleButton(new ScaledIcon(comicBookIcon, 18));
	LocalizedToggleButton tent = new LocalizedToggleButton(new ScaledIcon(tentIcon, 18));
	LocalizedToggleButton booklet = new LocalizedToggleButton(new ScaledIcon(bookletIcon, 18));
	LocalizedToggleButton postcard = new LocalizedToggleButton(new ScaledIcon(postcardIcon, 18));
	LocalizedToggleButton tradingCard = new LocalizedToggleButton(new ScaledIcon(tradingCardIcon, 18));
	JToolBar toolbar = new JToolBar();
	LocalizedLabel xLabel = new LocalizedLabel("x");

	LocalizedLabel layoutLabel = new LocalizedLabel("ImageExport.LayoutLabel");
	LocalizedLabel shareLabel = new LocalizedLabel("ImageExport.ShareLabel");
	LocalizedLabel sizeLabel = new LocalizedLabel("ImageExport.SizeLabel");

	/**
	 * Item 0 is the "all pages" entry and each page follows in order, so item index equals page
	 * index plus one.
	 */
	LocalizedComboBox shareComboBox = new LocalizedComboBox();
	LocalizedCheckBox transparentCheckBox = new LocalizedCheckBox("ImageExport.TransparentCheckbox");
	LocalizedCheckBox hideNamesCheckBox = new LocalizedCheckBox("ExportSubpanel.hideNameCheckBox");

	LocalizedLabel fileTypeLabel = new LocalizedLabel("ImageExport.TypeLabel");
	JPanel typeRow = new JPanel(new GridBagLayout());	
	/**
	 * Which radio button is selected decides the image suffix through updateControls; updateSuffix
	 * goes the other way and clicks a button to match the suffix.
	 */
	JRadioButton jpg = new JRadioButton("JPG");
	JRadioButton png = new JRadioButton("PNG");
	
	/**
	 * These combos are editable and hold the page-0 size and the Auto text; refineCellLayout
	 * parses any other entry as an int.
	 */
	JComboBox heightComboBox = new JComboBox<>();
	JComboBox widthComboBox = new JComboBox<>();

	final ApplicationFrame host;
	final DocumentEditor document;
	
	/** This default width and height are the width and height of the first page of the document. */
	final int defaultPageWidth, defaultPageHeight;
	
	/**
	 * This constructor modifies the UI so that it is appropriate for use when exporting an image.
	 * Extra buttons, panels and combo boxes may appear.
	 * <p/>
	 * This constructor calls the other
	 * 
	 * @see #ImageSaveLocationPane(ApplicationFrame, DocumentEditor, boolean)
	 */
	public ImageSaveLocationPane(ApplicationFrame host, DocumentEditor document) {
		this(host,document,true);
	}

	/**
	 * This constructor modifies the UI so that it is appropriate for use when exporting an image.
	 * Extra buttons, panels and combo boxes may appear.
	 */
	public ImageSaveLocationPane(ApplicationFrame host, DocumentEditor document, boolean showHideNames) {
		super("");
		setUI(new NovelSavePaneUI(this));
		
		this.host = host;
		this.document = document;
		// Page 0 must exist here, because its size is read before the accessory is built.
		defaultPageWidth = document.getPageWidth(0);
		defaultPageHeight = document.getPageHeight(0);

		// The accessory is built only after host, document and the default sizes are assigned,
		// because its constructor reads all of them.
		setAccessory(new ImageAccessory(showHideNames));
		setSaveName(document.getName());
		putClientProperty("validateNewFile", Boolean.FALSE);
		
		// By default, multi-page exports are named with numbers rather than page titles.
		setSequencePageNames(true);
		
		// Keeps the radio buttons and the chooser suffix in step whenever the image suffix, the
		// chooser suffix or the directory flag changes. It is added after the accessory, so the
		// accessory's own setup does not trigger it; the accessory calls updateSuffix directly
		// instead.
		PropertyChangeListener suffixListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateSuffix();
			}
		};
		addPropertyChangeListener(ImageSaveLocationPane.KEY_IMAGE_SUFFIX, suffixListener);
		addPropertyChangeListener("suffix", suffixListener);
		addPropertyChangeListener("directory", suffixListener);
	}
	
	public void setSequencePageNames(boolean sequence) {
		putClientProperty(KEY_SEQUENCE_PAGE_NAMES, sequence);
	}
	
	public boolean isSequencePageNames() {

		// A missing property counts as true, matching the constructor's default.
		Boolean sequence = (Boolean) getClientProperty(KEY_SEQUENCE_PAGE_NAMES);
		if (sequence == null) sequence = true;
		return sequence;
	}

	/**
	 * Clicking a radio button fires the accessory's listener, which rewrites KEY_IMAGE_SUFFIX as
	 * "jpg" or "png". For example, "JPEG" or an empty suffix clicks jpg and leaves the property as
	 * "jpg".
	 */
	private void updateSuffix() {
		
		String suffix = getImageSuffix();
		if (suffix == null || suffix.length() == 0 || suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("jpeg")) {
			jpg.doClick();
		} else if (suffix.equalsIgnoreCase("png")) {
			png.doClick();
		} else {
			// any other suffix falls back to jpg
			jpg.doClick();
		}
		
		// don't save with suffix if this image is being saved as a directory
		if (!isDirectory()) {
			// The chooser suffix is left empty in directory mode, because save adds the suffix to
			// each child file name instead.
			setSuffix(suffix);
		}
		else {
			setSuffix("");
		}
	}

	public void setTransparent(boolean transparent) {

		this.transparentCheckBox.setSelected(transparent);
	}

	public void setHideNames(boolean hideNames) {

		this.hideNamesCheckBox.setSelected(hideNames);
	}

	/**
	 * Set the page of the document whose image should be exported.
	 */
	public void setSelectedPageIndex(int pageIndex) {
		
		// The index is shifted past the "all pages" item: page 2 selects item 3, and -1 selects
		// item 0, which means all pages.
		shareComboBox.setSelectedIndex(pageIndex+1);
	}

	/**
	 * Only selection state is set, so no action event fires; getCellLayout reads the new state the
	 * next time it is called.
	 */
	public void setFormat(Format format) {
		
		fullPage.setSelected(Format.NORMAL.equals(format));
		booklet.setSelected(Format.BOOKLET.equals(format));
		comic.setSelected(Format.COMICBOOK6.equals(format));
		tent.setSelected(Format.TABLETENT.equals(format));
		postcard.setSelected(Format.POSTCARD.equals(format));
		tradingCard.setSelected(Format.TRADINGCARDS.equals(format));
	}
	
	/**
	 * A null result from the superclass means the user cancelled. Otherwise save may call this
	 * method again when the user refuses to overwrite files, which reopens the chooser.
	 */
	public IOLocation showDialog(String preferenceKey) {
		
		String title = Strings.getDefaultStrings().get("ImageExport.DialogTitle");
		
		IOLocation originalLoc = super.showDialog(preferenceKey, host, title);

		if (originalLoc == null) return null;
		
		return save(originalLoc, preferenceKey);
	}
	
	/**
	 * Every cell starts at the page-0 size; refineCellLayout later resizes a copy. Tent and
	 * booklet also mark cells as flipped, and booklet passes an explicit cell order. Full page,
	 * and any state with no toggle selected, falls through to a single cell.
	 */
	public CellLayout getCellLayout() {
		int cellWidth = defaultPageWidth;
		int cellHeight = defaultPageHeight;
		
		CellLayout layout;
		
		if (this.tent.isSelected()) {
			layout = new CellLayout(cellWidth, cellHeight, 2, 1);
			layout.setFlipped(0, true);
		}
		else if (booklet.isSelected()) {
			
			layout = new CellLayout(cellWidth, cellHeight, 2, 2, new int[]{0,3,1,2});
			layout.setFlipped(0, true);
			layout.setFlipped(1, true);
		}
		else if (postcard.isSelected()) {
			
			layout = new CellLayout(cellWidth, cellHeight, 2, 2);
		}
		else if (tradingCard.isSelected()) {
			layout = new CellLayout(cellWidth, cellHeight, 3, 3);
		}
		else if (comic.isSelected()) {
			layout = new CellLayout(cellWidth, cellHeight, 3, 2);
		}
		else {
			layout = new CellLayout(cellWidth, cellHeight, 1, 1);
		}
		
		return layout;
	}
	
	/**
	 * Holds "jpg" or "png" once updateControls has run, which the accessory constructor does.
	 */
	public String getImageSuffix() {
		return (String) getClientProperty(KEY_IMAGE_SUFFIX);
	}
	
	public void setImageSuffix(String suffix) {
		putClientProperty(KEY_IMAGE_SUFFIX, suffix);
	}
	
	/**
	 * Starts exporting the images in the background and returns {@code originalLoc},
	 * or returns null if saving was cancelled or the locations could not be resolved.
	 */
	public IOLocation save(IOLocation originalLoc, String preferenceKey) {
		
		
		// A group consumer is held while locations are resolved and released in the outer finally;
		// the exporter thread takes its own key, so the group stays in use until writing ends.
		final IOLocationGroup group = originalLoc.getGroup();
		Object groupKey = null;
		if (group != null) {
			groupKey = group.addConsumer();
		}
		try {
		
			String suffix = getImageSuffix();
			
			final Vector<ImageFile> imageFiles = new Vector<ImageFile>();
			Iterator<Integer> pageIndexIterator = getPageIndexIterator();
			CellLayout layout = getCellLayout();
			Set<String> newlyCreatedNames = new HashSet<String>();

			// Pages are split into files of at most the layout's cell count, so the last file may
			// be partly filled; for example, a 4-cell layout with 10 pages gives files of 4, 4 and
			// 2 pages.
			while (pageIndexIterator.hasNext()) {
				Vector<Integer> pageIndices = new Vector<Integer>();
				while (pageIndexIterator.hasNext() && pageIndices.size() < layout.getCellCount()) {
					pageIndices.add(pageIndexIterator.next());
				}
				String pageName = null;
				// Titles are used only for one-page files with sequencing off, and duplicates gain
				// a counter: two pages titled "Intro" become "Intro" and "Intro 2". The set covers
				// every earlier name, so a page whose own title is "Intro 2" moves on to "Intro
				// 3".
				if (pageIndices.size() == 1 && !isSequencePageNames()) {
					String baseName = document.getPageName(pageIndices.get(0));
					if (newlyCreatedNames.add(baseName)) pageName = baseName;
					else {
						int ctr = 2;
						while (!newlyCreatedNames.add(baseName+" "+ctr)) {
							ctr++;
						}
						pageName = baseName+" "+ctr;
					}
				}
				else if (!isSequencePageNames()) {
					// Files holding several pages always get a null name, so they are numbered
					// even with sequencing off.
					System.err.println("nonsequential page names only affect image export with one page per file");
				}
				
				imageFiles.add(new ImageFile(layout, pageIndices, pageName));
			}
			
			try {
				
				// In directory mode the files go inside the chosen location. For example, a
				// directory "Story" with 3 numbered PNG files gives "Story 1.png", "Story 2.png"
				// and "Story 3.png", while a single file is named "Story.png" or after its page
				// title.
				if (isDirectory()) {
					if (imageFiles.size() == 1) {
						ImageFile page = imageFiles.get(0);
						if (page.name != null) {
							page.setLocation(originalLoc.getChild(page.name+"."+suffix));
						}
						else {
							page.setLocation(originalLoc.getChild(originalLoc.getName()+"."+suffix));
						}
					} else {
						for (int i=0; i<imageFiles.size(); i++) {
							ImageFile page = imageFiles.get(i);
							IOLocation newLocation;
							if (page.name != null) {	// page name sequencing not on
								newLocation = originalLoc.getChild(page.name+"."+suffix);
							}
							else {
								newLocation = originalLoc.getChild(originalLoc.getName()+" "+(i+1)+"."+suffix);
							}
							page.setLocation(newLocation);
						}
					}
				} else {						
					if (imageFiles.size() == 1) {
						ImageFile page = imageFiles.get(0);
						// A single file is written to exactly the chosen location, and its
						// page-title name is not used.
						page.setLocation(originalLoc);
					} else {
						// Several files become numbered siblings named from the chosen name with
						// its last extension removed: "trip.jpg" with 2 files gives "trip 1.jpg"
						// and "trip 2.jpg".
						IOLocation parent = originalLoc.getParent();
						String filename = originalLoc.getName();
						if (filename.indexOf('.') != -1) {
							filename = filename.substring(0, filename.lastIndexOf('.'));
						}
							
						for (int i=0; i<imageFiles.size(); i++) {
							ImageFile page = imageFiles.get(i);
							IOLocation newLocation = parent.getChild(filename+" "+(i+1)+"."+suffix);
							page.setLocation(newLocation);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			Vector<IOLocation> alreadyExists = new Vector<IOLocation>();
			Vector<IOLocation> unwritable = new Vector<IOLocation>();
					
			// Existing files are looked for only in file mode; in directory mode no existing
			// children are checked before writing.
			if (!isDirectory()) {
				for (int i=0; i<imageFiles.size(); i++) {
					ImageFile page = imageFiles.get(i);
					IOLocation loc = page.getLocation();
					if (loc.exists()) {
						alreadyExists.add(loc);
						if (!loc.canWrite()) {
							unwritable.add(loc);
						}
					}
				}
			}

			String errorMessage = null;
			
			
			// Read-only files take priority over files that merely exist. For both prompts, a
			// choice of 0 or less returns null, 1 reopens the chooser through showDialog, and any
			// higher choice carries on and overwrites.
			if (unwritable.size() > 0) {
				if (unwritable.size() == 1) {
					String name = unwritable.get(0).getName();
					errorMessage = strings.get("IO.ReplaceFileErrorMessage", name);
				} else {
					errorMessage = strings.get("IO.ReplaceFilesErrorMessage");
				}
				
				int choice = MessageDialog.showQuestionDialog(host, errorMessage, MessageDialog.CANCEL_OK_OPTIONS, strings.get("IO.FilenameErrorTitle"));
				
				if (choice <= 0) {
					// user clicks cancel
					return null;
				} else if (choice == 1) {
					// supposed to click no, so reshow the dialog
					return showDialog(preferenceKey);
				} else {
					// user clicks yes.
					// continue process of saving, overwriting the files
					}
			} else if (alreadyExists.size() > 0) {
				if (alreadyExists.size() == 1) {
					
					String name = alreadyExists.get(0).getName();
					errorMessage = strings.get("IO.ReplaceFileMessage", name);
				} else {
					errorMessage = strings.get("IO.ReplaceFilesMessage");
				}
				
				int choice = MessageDialog.showQuestionDialog(host, errorMessage, MessageDialog.CANCEL_NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));
				
				if (choice <= 0) {
					// user clicks cancel
					return null;
				} else if (choice == 1) {
					// supposed to click no, so reshow the dialog
					return showDialog(preferenceKey);
				} else {
					// user clicks yes.
					// continue process of saving, overwriting the files
				}
			}

			
			// This runs after save has returned. It reads the suffix, checkboxes and size combos
			// only as each file is written, so it sees the control values of that moment.
			Thread exporter = new Thread() { public void run() {
				String suffix = getImageSuffix();
				TaskDescription taskDescription = host.createTaskDescription(0, imageFiles.size(),
						strings.get("ImageExport.ExportDialogMessage", 1, imageFiles.size()),
						strings.get("ImageExport.ExportDialogTitle", suffix.toUpperCase())); //$NON-NLS-1$

				// The thread takes its own group key because the outer finally releases the first
				// key as soon as the thread has started.
				final Object groupKey = group != null ? group.addConsumer() : null;
				try {
					if (isDirectory()) {
						// In directory mode the directory is created before any child file is
						// written.
						originalLoc.mkdir();
					}

					// Progress is reported before each file is written, so the note reads "i+1 of
					// n" while file i is in progress.
					for (int i=0 ; i<imageFiles.size(); i++) {
						taskDescription.checkCancellation();
						taskDescription.setNote(strings.get("ImageExport.ExportDialogMessage", i+1, imageFiles.size())); //$NON-NLS-1$
						taskDescription.setProgress(i);

						ImageFile img = imageFiles.get(i);
						img.write();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The task is finished and the group released even when a write fails; an
					// IOException is only printed, so the files after the failing one are not
					// written.
					taskDescription.finish();
					if (groupKey != null) group.releaseConsumer(groupKey);
				}
			}};
			exporter.start();
		} finally {
			if (groupKey != null) group.releaseConsumer(groupKey);
		}
		// The location is returned at once, while files may still be being written in the
		// background.
		return originalLoc;
	}
	
	/**
	 * With a single page chosen, that page is repeated once per cell, so a multi-cell layout gives
	 * one file with every cell showing that page; for example, a 4-cell postcard layout of page 2
	 * gives [2, 2, 2, 2].
	 */
	protected Iterator<Integer> getPageIndexIterator() {
		
		CellLayout layout = getCellLayout();
		Vector<Integer> pageIndices = new Vector<Integer>();
		
		int comboBoxIndex = shareComboBox.getSelectedIndex();
		if (comboBoxIndex == 0) {
			// all pages
			for (int i=0; i<this.document.getPageCount(); i++) {
				pageIndices.add(new Integer(i));
			}
		} else {
			// one page
			for (int i=0; i<layout.getCellCount(); i++) {
				pageIndices.add(new Integer(comboBoxIndex-1));
			}
		}
		return pageIndices.iterator();
	}

	/**
	 * Returns a copy so that the shared layout given to every ImageFile is never changed. A
	 * one-cell layout takes its default size from its own page rather than from page 0, so pages
	 * of other sizes keep their own aspect ratio.
	 */
	protected CellLayout refineCellLayout(CellLayout layout, List<Integer> pageIndices) {
		boolean widthAuto = Strings.Get("ImageExport.AutoText").equals(widthComboBox.getSelectedItem());
		boolean heightAuto = Strings.Get("ImageExport.AutoText").equals(heightComboBox.getSelectedItem());
		
		// A combo counts as Auto only when its selected item equals the localized Auto text; any
		// other entry is parsed as an int and would throw NumberFormatException if it were not
		// numeric.
		float myDefaultWidth = defaultPageWidth, myDefaultHeight = defaultPageHeight;
		if (layout.getCellCount() == 1) {
			myDefaultWidth = document.getPageWidth(pageIndices.get(0));
			myDefaultHeight = document.getPageHeight(pageIndices.get(0));
		}
		
		if (widthAuto  && heightAuto) {
			// neither specified. Maximize one way or the other.
			CellLayout copy = layout.cloneLayout();
			Dimension2D defaultPageSize = new Dimension2D(myDefaultWidth, myDefaultHeight);
			Dimension2D maxDefaultCellSize = new Dimension2D(myDefaultWidth/copy.getColumns(), myDefaultHeight/copy.getRows());
			Dimension2D scaledDefaultCellSize = Dimension2D.scaleDimensionsProportionally(defaultPageSize, maxDefaultCellSize);
			copy.setCellWidth(scaledDefaultCellSize.width);
			copy.setCellHeight(scaledDefaultCellSize.height);
			return copy;
		}
		else if (!widthAuto && !heightAuto) {
			// both specified.
			float w = Integer.parseInt((String)widthComboBox.getSelectedItem());
			float h = Integer.parseInt((String)heightComboBox.getSelectedItem());
			
			CellLayout copy = layout.cloneLayout();
			copy.setCellWidth(w/copy.getColumns());
			copy.setCellHeight(h/copy.getRows());
			return copy;
		}
		else if (widthAuto && !heightAuto) {
			// height specified
			float h = Integer.parseInt((String)heightComboBox.getSelectedItem());
			// With only the height given, the width follows the page aspect ratio: a height of 600
			// over 2 rows on an 800 by 600 page gives cells 300 tall and 400 wide.
			float cellHeight = h/layout.getRows();
			float cellWidth = cellHeight * myDefaultWidth / myDefaultHeight;
			
			CellLayout copy = layout.cloneLayout();
			copy.setCellWidth(cellWidth);
			copy.setCellHeight(cellHeight);
			return copy;
		}
		else if (!widthAuto && heightAuto) {
			// width specified
			float w = Integer.parseInt((String)widthComboBox.getSelectedItem());
			// With only the width given, the height follows the page aspect ratio: a width of 800
			// over 2 columns on an 800 by 600 page gives cells 400 wide and 300 tall.
			float cellWidth = w/layout.getColumns();
			float cellHeight = cellWidth * myDefaultHeight / myDefaultWidth;
			
			CellLayout copy = layout.cloneLayout();
			copy.setCellWidth(cellWidth);
			copy.setCellHeight(cellHeight);
			return copy;
		}
		
		// The four branches above cover every combination of the two flags, so this line only
		// satisfies the compiler.
		throw new IllegalStateException();
	}

	// A class for image export
	// that supports multiple images per file.
	// So there might be one file with 4 or 9 cells,
	// or there might be 6 files with one cell each.
	class ImageFile {
		/**
		 * Set by save before the exporter thread calls write; writeImage opens its stream from it.
		 */
		IOLocation location;
		CellLayout cellLayout;
		List<Integer> pageIndices;
		/**
		 * A page-title file name, or null when the file is to be numbered.
		 */
		String name;
		public ImageFile(CellLayout layout, List<Integer> pageIndices, String pageName) {
			this.cellLayout = layout;
			this.pageIndices = pageIndices;
			this.name = pageName;
		}
		public IOLocation getLocation() {
			return location;
		}
		public void setLocation(IOLocation loc) {
			this.location = loc;
		}

		/**
		 * Steps: size a copy of the layout, get a blank image of that size, paint one
		 * PagePaintable per page index into the cells, and encode the result. The image is always
		 * checked back in, even when painting or writing fails.
		 */
		public void write() throws IOException {
			
			CellLayout localLayout = refineCellLayout(cellLayout, pageIndices);
			
			BufferedImage img = getImage(localLayout.getWidth(), localLayout.getHeight());
			try {
				Paintable[] paintables = new Paintable[pageIndices.size()];
				for (int i=0; i<paintables.length; i++) {
					// The transparent checkbox is passed as disablePageBackground, so a
					// transparent export also drops the page's own background fill.
					paintables[i] = new PagePaintable(document,
							pageIndices.get(i), hideNamesCheckBox.isSelected(), transparentCheckBox.isSelected());
				}
	
				Graphics2D g = img.createGraphics();
				localLayout.paintCells(g, paintables);
				g.dispose();
				
				writeImage(img);
			}
			finally {
				ImageUtilities.checkinImage(img);
			}
		}

		/**
		 * JPG uses an RGB image that is always filled white, because the format has no alpha. Any
		 * other suffix uses ARGB and is filled white unless the transparent checkbox is ticked.
		 */
		protected BufferedImage getImage(int w, int h) {
			
			int type;
			boolean fill;
			String suffix = getImageSuffix();
			if (suffix.equalsIgnoreCase("jpg") ) {
				type = BufferedImage.TYPE_INT_RGB;
				fill = true;
			}
			else {
				type = BufferedImage.TYPE_INT_ARGB;
				fill = !transparentCheckBox.isSelected();
			}
			
			BufferedImage bi = ImageUtilities.checkoutImage(w, h, type, true);
			if (fill) {
				Graphics2D g = bi.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
				g.dispose();
			}

			return bi;
		}
		/**
		 * The lower-cased suffix is used as the ImageIO format name. Any error from close is
		 * swallowed, including the NullPointerException thrown when createOutputStream failed and
		 * out is still null, so the exception from opening or writing is the one that reaches the
		 * caller.
		 */
		protected void writeImage(BufferedImage img) throws IOException {
			String suffix = getImageSuffix();
			OutputStream out = null;
			try {
				out = getLocation().createOutputStream();
				ImageIO.write(img, suffix.toLowerCase(), out);
	        } finally {
	        	try {
	        		out.close();
	        	}
	        	catch (Exception e) {}
	        }
		}
	}
	
	/**
	 * Paints one document page at that page's own size; the two flags come from the hide-names and
	 * transparent checkboxes at the time the file is written.
	 */
	static class PagePaintable implements Paintable {
		DocumentEditor docEditor;
		int pageIndex;
		boolean hideStudentName;
		boolean disablePageBackground;
		public PagePaintable(DocumentEditor docEditor, int pageIndex, boolean hideStudentName, boolean disablePageBackground) {
			this.docEditor=docEditor;
			this.pageIndex= pageIndex;
			this.hideStudentName = hideStudentName;
			this.disablePageBackground = disablePageBackground; 
		}
		
		public int getWidth() {
			return docEditor.getPageWidth(pageIndex);
		}
		
		public int getHeight() {
			return docEditor.getPageHeight(pageIndex);
		}
		
		@Override
		public void paint(Graphics g, boolean topleft) {
			
			Graphics2D g2 = (Graphics2D) g.create();
			
			VisualComponent[] page = docEditor.getPage(pageIndex);
			// Only root objects are painted; each one paints its own children.
			page = DocumentNodeUtils.filterRootObjects(page);
			

			for (int i=0; i<page.length; i++) {
				if (page[i] != null) {
					boolean wasCached = page[i].isCached();
					boolean wasBackgroundFilled=false;
					
					boolean wasFilled=false;
					
					// The first root object is treated as the page background. Its fills are
					// switched off only for this paint and switched back on afterwards, and only
					// if they were on before.
					if (i==0 && page[0] instanceof HasOptionalFill && disablePageBackground) {
						wasFilled = ((HasOptionalFill) page[0]).isFillActive();
						((HasOptionalFill) page[0]).setFillActive(false);
					}
					
					if (i==0 && page[0] instanceof BackgroundFillable && disablePageBackground) {
						wasBackgroundFilled = ((BackgroundFillable) page[0]).isBackgroundFillActive();
						((BackgroundFillable) page[0]).setBackgroundFillActive(false);
					}
					
					// With names hidden, a canvas is clipped to its own bounds and paints itself,
					// then each child that is not a name text box; other components paint
					// normally.
					if (hideStudentName && page[i] instanceof VisualCanvas) {
						VisualCanvas vc = (VisualCanvas) page[i];
						Graphics2D g3= (Graphics2D) g2.create();
						g3.clipRect(0, 0, vc.getWidth(), vc.getHeight());
						vc.paint(g3, false, false);
						for (int j=0; j<vc.getChildCount(); j++) {
							VisualMember member = (VisualMember) vc.getChildAt(j);
							if (!VisualTextBox.isNameTextBox(member)) {
								member.paint(g3, false);
							}
						}
						g3.dispose();
					}
					else {
						page[i].paint(g2, false);
					}

					if (wasFilled) ((HasOptionalFill) page[0]).setFillActive(true);;
					if (wasBackgroundFilled) ((BackgroundFillable) page[0]).setBackgroundFillActive(true);
					
					// Components that reported being cached before painting have cache called on
					// them again afterwards.
					if (wasCached) page[i].cache();
					
				}
			}
			g2.dispose();
		}
	}

	/**
	 * Reads the currently selected layout, so it follows whichever toggle is selected when it is
	 * called.
	 */
	protected int getRowCount() {
		
		return this.getCellLayout().getRows();
	}
	
	protected int getColumnCount() {
		
		return this.getCellLayout().getColumns();
	}

	/**
	 * Holds the export options shown beside the chooser; its listener turns control changes into
	 * the image suffix and valid size entries.
	 */
	public class ImageAccessory extends JPanel {
	
		private static final long serialVersionUID = 1L;

		ActionListener actionListener = new ActionListener() {
			// Counts nested calls: combo and radio changes made from inside the handler fire
			// events again, and the counter makes those inner calls return at once.
			int adjustingControls = 0;
			@Override
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0) return;
				adjustingControls++;
				try {
					// An invalid size entry is reset before updateControls runs; toggle clicks
					// need no extra step because getCellLayout reads the toggles directly.
					if (e.getSource() == widthComboBox || e.getSource() == heightComboBox) {
						validateDimensions();
					}
					else if (e.getSource() instanceof LocalizedToggleButton) {
						
					}
					
					updateControls();
				}
				finally {
					adjustingControls--;
				}
			}
			
		};
	
		public ImageAccessory(boolean showHideNames) {
			
			super(new GridBagLayout());
	
			toolbar.setFloatable(false);
			toolbar.add(fullPage);
			toolbar.add(tent);
			toolbar.add(booklet);
			toolbar.add(postcard);
			toolbar.add(comic);
			toolbar.add(tradingCard);
			
			// Hosts whose class name contains "com.t4l.frames" get other tooltip keys and another
			// "all pages" label; either branch adds the "all pages" item first, which keeps item 0
			// as all pages.
			if (host.getClass().getName().contains("com.t4l.frames")) {
				//use frames button tips
				fullPage.setToolTipText(new LocalizedString.Basic("Frames.ImageExport.FullPageTip"));
				comic.setToolTipText(new LocalizedString.Basic("Frames.ImageExport.ComicPageTip"));
				tradingCard.setToolTipText(new LocalizedString.Basic("Frames.ImageExport.TradingCardPageTip"));
				booklet.setToolTipText(new LocalizedString.Basic("Frames.ImageExport.BookletPageTip"));
				postcard.setToolTipText(new LocalizedString.Basic("Frames.ImageExport.PostcardPageTip"));
				tent.setToolTipText(new LocalizedString.Basic("Frames.ImageExport.TentPageTip"));
				shareComboBox.setToolTipText(new LocalizedString.Basic("Frames.ImageExport.PagesTip"));
				//use frames drop down label
				shareComboBox.addItem(new LocalizedString.Basic("Frames.ImageExport.AllPages"));
				shareLabel.setText(new LocalizedString.Basic("Frames.ImageExport.ShareLabel"));
			}
			else {
				fullPage.setToolTipText(Format.NORMAL.tooltip);
				comic.setToolTipText(Format.COMICBOOK6.tooltip);
				tradingCard.setToolTipText(Format.TRADINGCARDS.tooltip);
				booklet.setToolTipText(Format.BOOKLET.tooltip);
				postcard.setToolTipText(Format.POSTCARD.tooltip);
				tent.setToolTipText(Format.TABLETENT.tooltip);
				shareComboBox.setToolTipText(new LocalizedString.Basic("ImageExport.PagesTip"));
				shareComboBox.addItem(new LocalizedString.Basic("ImageExport.AllPages"));
			}
	
			JPanel sizeRow = new JPanel(new GridBagLayout());
			
			// Column 0 holds the labels, right-aligned in rows 0 to 3 (type, size, pages, layout).
			// Row 0 also holds the type radios, a stretching filler and the transparent checkbox,
			// and rows 1 to 3 hold the matching controls, spanning from column 1.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty= 1;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(3,3,3,3);
			
			add(fileTypeLabel, c);
			c.gridy++;
			add(sizeLabel, c);
			c.gridy++;
			add(shareLabel, c);
			c.gridy++;
			add(layoutLabel, c);
	
			c.gridx++;
			c.gridy = 0;
			c.gridwidth = 1;
			add(typeRow, c);
	
			c.gridx++;
			c.weightx =1;
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			add(fluff, c);

			c.weightx =0;
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			add(transparentCheckBox, c);
			c.gridy++;
						
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridx = 1;
			c.anchor = GridBagConstraints.WEST;
			add(sizeRow, c);
	
			c.gridy++;
			add(shareComboBox, c);
			c.gridy++;
			add(toolbar, c);
			
			// The hide-names checkbox takes row 4, which has no label.
			if (showHideNames) {
				
				c.gridy++;
				add(hideNamesCheckBox, c);
			}
			
			for (int i=0; i<document.getPageCount(); i++) {
				shareComboBox.addItem(document.getPageName(i));
			}
	
			
			// Set after every page title has been added, so the combo cannot shrink below its
			// widest entry.
			shareComboBox.setMinimumSize(shareComboBox.getPreferredSize());

			// typeRow
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets(0,0,0,3);
	
			typeRow.add(jpg, c);
			c.gridx++;
			typeRow.add(png, c);
			typeRow.setOpaque(false);
	
			// sizeRow
			c = new GridBagConstraints();
			
			c.gridx = 0;
			c.gridy = 0;
			c.insets= new Insets(0,3,0,3);
			c.weightx = 1;
			c.weighty = 1;
			
	
			sizeRow.add(widthComboBox, c);
			c.gridx++;
			sizeRow.add(xLabel, c);
			c.gridx++;
			sizeRow.add(heightComboBox, c);
			
			ButtonGroup layoutGroup = new ButtonGroup();
			layoutGroup.add(tent);
			layoutGroup.add(fullPage);
			layoutGroup.add(comic);
			layoutGroup.add(booklet);
			layoutGroup.add(tradingCard);
			layoutGroup.add(postcard);
			
			// The default full-page selection is clicked before any listener is attached, so it
			// does not run updateControls.
			fullPage.doClick();
			
			jpg.addActionListener(actionListener);
			png.addActionListener(actionListener);
			
			comic.addActionListener(actionListener);
			tent.addActionListener(actionListener);
			fullPage.addActionListener(actionListener);
			booklet.addActionListener(actionListener);
			postcard.addActionListener(actionListener);
			tradingCard.addActionListener(actionListener);
			shareComboBox.addActionListener(actionListener);
	
			ButtonGroup typeGroup = new ButtonGroup();
			typeGroup.add(jpg);
			typeGroup.add(png);
	
			ButtonCluster.install(toolbar, new BevelButtonUI(), true);
			// Sets the image suffix to "jpg", since png is not yet selected, and hides the
			// transparent checkbox.
			updateControls();
			
			jpg.setToolTipText(strings.get("ImageExport.JPGTip"));
			png.setToolTipText(strings.get("ImageExport.PNGTip"));
			
			widthComboBox.setToolTipText(strings.get("ImageExport.WidthTip"));
			heightComboBox.setToolTipText(strings.get("ImageExport.HeightTip"));
	
			setOpaque(false);
			comic.setOpaque(false);
			fullPage.setOpaque(false);
			jpg.setOpaque(false);
			png.setOpaque(false);
			shareComboBox.setOpaque(false);
			tent.setOpaque(false);
			toolbar.setOpaque(false);
			transparentCheckBox.setOpaque(false);
			hideNamesCheckBox.setOpaque(false);
			sizeRow.setOpaque(false);
			xLabel.setOpaque(false);
			widthComboBox.setOpaque(false);
			heightComboBox.setOpaque(false);
			postcard.setOpaque(false);
			tradingCard.setOpaque(false);
			shareComboBox.setOpaque(false);
	
			// Items are added before the listeners, so adding the first item, which selects it,
			// fires nothing; a page 0 of 800 by 600 starts with "800" and "600" selected and Auto
			// as the second choice.
			widthComboBox.setEditable(true);
			heightComboBox.setEditable(true);
			
			widthComboBox.addItem(Integer.toString(defaultPageWidth));
			widthComboBox.addItem(Strings.Get("ImageExport.AutoText"));

			heightComboBox.addItem(Integer.toString(defaultPageHeight));
			heightComboBox.addItem(Strings.Get("ImageExport.AutoText"));
			
			widthComboBox.addActionListener(actionListener);
			heightComboBox.addActionListener(actionListener);

			// Syncs the radio buttons and the chooser suffix once, because the constructor adds
			// its suffix listeners only after this.
			updateSuffix();
		}
	
		/**
		 * Any invalid entry is replaced with the page-0 size; the setSelectedItem call fires an
		 * action event that the listener's counter ignores.
		 */
		protected void validateDimensions() {
			String widthString = (String) widthComboBox.getSelectedItem();
			String heightString = (String) heightComboBox.getSelectedItem();
			if (!validateDimension(widthString)) {
				widthComboBox.setSelectedItem(Integer.toString(defaultPageWidth));
			}
			if (!validateDimension(heightString)) {
				heightComboBox.setSelectedItem(Integer.toString(defaultPageHeight));
			}
		}

		/**
		 * A changed client property fires the KEY_IMAGE_SUFFIX listener, which calls updateSuffix.
		 * A hidden transparent checkbox keeps its state, but getImage ignores it for JPG.
		 */
		protected void updateControls() {

			if (png.isSelected()) {
				setImageSuffix("png");
			}
			else  {
				setImageSuffix("jpg");
			}
			
			transparentCheckBox.setVisible(png.isSelected());
		}
	
		/**
		 * Accepts the Auto text or a positive int; null, "0", "-5" and "abc" are rejected.
		 */
		protected boolean validateDimension(String string) {
			if (string == null) return false;
			if (string.equals(Strings.Get("ImageExport.AutoText"))) return true;
			try {
				int i = Integer.parseInt(string);
				return i>0;
			}
			catch (NumberFormatException e) {
				return false;
			}
		}
	}
}
