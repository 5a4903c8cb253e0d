/*
 * Builds and runs a dialog that collects slide show options across three tabs: a picture folder,
 * playback settings, and optional background music. Each tab restores its values from
 * PreferenceManager.roaming when it is constructed, and writes them back only when the remember
 * checkbox is selected at start time. Pressing Show spawns a background thread that gathers slides
 * from the folder, sorts them, builds a VisualCanvasSlideShowSettings from the tabs and starts a
 * SlideShow. The field startSlideShowThread keeps a second start from beginning while one is
 * running. Clicking the music tab's stop button is the shared way to silence preview audio on tab
 * changes, Show, Cancel and hide.
 */
package com.t4l.slideshow;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.image.ImageUtilities;
import com.t4l.importFiles.DocumentPage;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.NaturalStringComparator;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.editor.SlideShowTransitionEditor;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.wixie.WixieMetaInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <p>A dialog for choosing settings for a slide show.</p>
 * 
 * <p>This dialog is used to choose what images will be shown, in
 * what order, background music, default slide 
 * duration and 
 * transitions, etc. Modality is faked.</p>
 * 
 */
@SuppressWarnings("serial")
public class VCSSDialog extends FakeModalDialog {
	private static final long serialVersionUID = 1L;
	
	/**
	 * AUTO advances slides after the configured duration, MANUAL leaves advancing to the viewer;
	 * SettingsTab.getMode maps change box index 0 to AUTO and every other index to MANUAL.
	 */
	public enum SlideshowMode { AUTO, MANUAL }
	
	/**
	 * Cancel stops any preview sound and hides the dialog through the overridden hide, which also
	 * records the current tab.
	 */
	LocalizedButton cancel = new LocalizedButton(Strings.getDefaultStrings(), 
			"VisualCanvasSlideShow.Cancel");
	
	/**
	 * Show is made the root pane's default button at the end of the constructor, so Enter triggers
	 * a start.
	 */
	LocalizedButton show = new LocalizedButton(Strings.getDefaultStrings(), 
			"VisualCanvasSlideShow.Show");

	/**
	 * When selected at start time, the start thread calls save on all three tabs before the slides
	 * are gathered.
	 */
	LocalizedCheckBox checkbox = new LocalizedCheckBox(
			"VisualCanvasSlideShow.RememberSettings", true);
	
	LocalizedTabbedPane tabs = new LocalizedTabbedPane(Strings.getDefaultStrings());
	
	/**
	 * The three tabs are built in the constructor after the button row is laid out; each tab
	 * constructor ends by calling its own load.
	 */
	SourceTab sourceTab;
	SettingsTab settingsTab;
	MusicTab musicTab;
	
	/**
	 * Parent for error dialogs and for the SlideShow window created by the start thread.
	 */
	JFrame host;
	
	// not shown
	LocalizedButton export = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Export");
	
	/**
	 * Constructor.
	 * 
	 * @param host		the parent frame, if it exists
	 * @param title		the title for this dialog; if null, it will
	 * 					use a default localized title
	 */
	public VCSSDialog(JFrame host, String title) {
		super(host);
		
		if(title != null)
			setTitle(title);
		else
			setTitle(Strings.Get("VisualCanvasSlideShow.SlideShowOptions"));
		
		this.host = host;

		// Row 0 holds the tabs across the full width and takes all extra space. Row 1 holds the
		// checkbox, which stretches in column 0, and Cancel and Show at their natural size. All
		// cells share the 10 pixel insets.
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(10, 10, 10, 10);
		
		getContentPane().add(tabs, c);

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		getContentPane().add(checkbox, c);

		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		getContentPane().add(cancel, c);
		
		c.gridx++;
		getContentPane().add(show, c);
		
		sourceTab = new SourceTab();
		settingsTab = new SettingsTab();
		musicTab = new MusicTab();
		
		checkbox.setToolTipText(Strings.Get("pictureView.rememberSettings"));
		
		tabs.add(sourceTab, "VisualCanvasSlideShow.Source");
		tabs.add(settingsTab, "VisualCanvasSlideShow.Settings");
		tabs.add(musicTab, "VisualCanvasSlideShow.Music");
		
		// Any tab switch stops preview playback; doClick goes through the music tab's sound
		// listener, so the play and stop buttons swap back too.
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				musicTab.stopButton.doClick();
			}
		});
		
		// Stops preview audio first, then ignores the click while an earlier start thread is still
		// alive.
		show.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				musicTab.stopButton.doClick();
				
				if(startSlideShowThread != null && startSlideShowThread.isAlive())
					return;
	
				startSlideShow();
			}
		});
		
		export.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportSlideShow();
			}
		});
		
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				musicTab.stopButton.doClick();
				hide();
			}
		});
		
		// retrieve which tab was last visited
		int i = PreferenceManager.roaming.getInt("slideshow.lastTabShown", 0);
		
		// prevent bad values from causing an exception
		if(i < 0 || i >= tabs.getTabCount())
			i = 0;
		
		tabs.setSelectedIndex(i);
		
		show.setDefaultCapable(true);
		getRootPane().setDefaultButton(show);
	}
	
	/**
	 * Hides the dialog and opens an export dialog for an 800x600 SlideShowAnimation with an empty
	 * canvas array. The initial color is null when looping and black otherwise. The duration is
	 * converted from milliseconds to seconds, for example 5000 becomes 5.0. The sound file is used
	 * only when the music tab's include checkbox is on. The parent must be an ApplicationFrame, or
	 * the cast throws ClassCastException.
	 */
	public void exportSlideShow() {
		setVisible(false);

		Color initialColor = settingsTab.isLooping() ? null : Color.black;		
		VisualCanvasSlideShowSettings settings =
			new VisualCanvasSlideShowSettings("SlideShowSettings.");
		
		settings.setDefaultSlideDurationInSecs(settingsTab.getDuration() / 1000f);
		settings.setWaitingForSound(true);
		settings.setTransitionName(settingsTab.getTransitionName());
		settings.setTransitionOption(settingsTab.getTransitionOption());
		
		File audioFile = musicTab.getFile();
		if(!musicTab.isActive())
			audioFile = null;
		settings.setBackgroundSoundFile(audioFile);
		
		SlideShowAnimation animation = new SlideShowAnimation(new Dimension(800, 600), new VisualCanvas[0],
				settings, initialColor, false);
		
		AnimationExportDialog d = new AnimationExportDialog((ApplicationFrame) getParent(), animation);
		d.show();
	}

	/**
	 * Invoked by Cancel and by the start thread just before the show begins; it stores the
	 * selected tab index for the next construction and stops preview audio.
	 */
	@Override
	public void hide() {
		// save this tab as the one to show by default next time
		PreferenceManager.roaming.setInt("slideshow.lastTabShown", tabs.getSelectedIndex());
		musicTab.stopButton.doClick();
		super.hide();
	}

	/**
	 * Holds the most recent start thread. It is cleared on the empty-folder paths and after the
	 * show starts. On the exception path it keeps pointing at a thread that has died, which the
	 * isAlive check in the Show listener tolerates.
	 */
	Thread startSlideShowThread;
	
	/**
	 * Creates, but does not start, the worker that gathers slides and launches the show. The sort
	 * comparators live as fields of the anonymous thread.
	 */
	private Thread createStartThread() {
		return new Thread("startSlideShowThread") { 
			Comparator<Object> stringComparator = new NaturalStringComparator(false);
			// Orders slides by the natural string comparison of their getAlphabeticalID values.
			Comparator<Slide> alphabetical = new Comparator<Slide>() {
				public int compare(Slide vc1, Slide vc2) {
					return stringComparator.compare(
						vc1.getAlphabeticalID(), vc2.getAlphabeticalID());
				}
			};
			
			// Guava's Ordering.reverse flips the alphabetical comparator for the
			// inverse-alphabetical option.
			Comparator<Slide> alphabeticalInverse = Ordering.from(alphabetical).reverse();

			public void run() {
				// With no folder chosen, the user is asked for one. chooseFolder blocks this
				// thread through invokeAndWait, so the check just below sees the result. A second
				// null means the chooser was cancelled, and the thread ends without starting
				// anything.
				if(sourceTab.getFile() == null) {
					sourceTab.chooseFolder();
					if(sourceTab.getFile() == null) return;
				}

				// Settings are persisted only when the remember checkbox is selected; otherwise
				// the next dialog restores the previously saved values.
				if(checkbox.isSelected()) {
					sourceTab.save();
					musicTab.save();
					settingsTab.save();
				}
				
				// The music file is left null when background sound is switched off, and that null
				// later also drives setUsingBackgroundSound(false).
				File musicFile = null;
				if(musicTab.isActive())
					musicFile = musicTab.getFile();

				// query the display mode once and use it both for the slide size
				// and for the settings
				DisplayMode dm = SlideShow.getDefaultDisplayMode();
				Dimension d = new Dimension(dm.getWidth(), dm.getHeight());
				
				Slide[] canvases = new Slide[0];
				if(sourceTab.getFile() == null) {
					if(canvases.length == 0) {
						startSlideShowThread = null;
						MessageDialog.showErrorDialog(host, 
							Strings.getDefaultStrings().getString("VisualCanvasSlideShow.NoOpenDocuments"));
					}
				} else {
					// getSlides throws UnsupportedFileException when the folder lists nothing that
					// matches. That case becomes an empty array, which is reported with the
					// folder's name before the thread ends.
					try {
						canvases = getSlides(sourceTab.getFile(), d);
					} catch(UnsupportedFileException e) {
						canvases = new Slide[0];
					}
					
					if(canvases.length == 0) {
						startSlideShowThread = null;
						MessageDialog.showErrorDialog(host, 
							Strings.Get("VisualCanvasSlideShow.NoSupportedImages", sourceTab.getFile().getName()));
						return;
					}
				}
				System.out.println("VCSSDialog: " + canvases.length + " slides");

				// Order box index 0 sorts A to Z and index 1 sorts Z to A. Random, at index 2, is
				// passed to the settings instead. Any other index keeps the natural file order
				// that getSlides produced.
				if(settingsTab.isAlphabetical())
					Arrays.sort(canvases, alphabetical);
				else if(settingsTab.isInverseAlphabetical())
					Arrays.sort(canvases, alphabeticalInverse);
				
				VisualCanvasSlideShowSettings settings = 
					new VisualCanvasSlideShowSettings("SlideShowSettings.");
				settings.setTransitionName(settingsTab.getTransitionName());
				settings.setTransitionOption(settingsTab.getTransitionOption());
				settings.setOrderRandom(settingsTab.isOrderRandom());
				settings.setDisplayMode(dm);
				settings.setLooping(settingsTab.isLooping());
				settings.setWaitingForSound(true);
				settings.setBackgroundSoundFile(musicFile);
				settings.setUsingBackgroundSound(musicFile != null);

				// A slide duration is set only in AUTO mode; MANUAL mode sets the
				// changing-manually flag instead.
				if(settingsTab.getMode() == SlideshowMode.AUTO)
					settings.setDefaultSlideDurationInSecs(
							settingsTab.getDuration() / 1000f);
				
				settings.setChangingManually(settingsTab.getMode() != SlideshowMode.AUTO);

				// The dialog is hidden before the SlideShow is built, so the show does not open
				// behind it.
				hide();
				
				// A failure in start is logged and rethrown as a RuntimeException whose message is
				// built from two localized halves around the cause's message. That exception ends
				// this thread.
				SlideShow vcss = new SlideShow(host, canvases, settings);
				try {
					vcss.start();
				} catch(Exception ex) {
					ErrorManager.println(ex);
					throw new RuntimeException(
						  Strings.Get("VisualCanvasSlideShow.UnableToStart1")
						+ ex.getLocalizedMessage()
						+ Strings.Get("VisualCanvasSlideShow.UnableToStart2"));
				}
				startSlideShowThread = null;
			}
		};
	}
	
	/**
	 * Each call replaces the field with a fresh thread; only the Show listener checks whether an
	 * earlier one is still alive.
	 */
	public void startSlideShow() {
		// start a thread that handles the potentially long
		// process of collecting all the animations for a slide show
		
		startSlideShowThread = createStartThread();
		startSlideShowThread.start();
	}
	
	/**
	 * Returns one slide per image file and one or more per Pixie or Wixie document in the folder,
	 * in natural file order. For example, two images and a Wixie with three previews give five
	 * slides, and the Wixie's slides sit at the Wixie's sorted position. The method throws
	 * UnsupportedFileException when listing fails or nothing matches.
	 */
	public static Slide[] getSlides(File directory, Dimension d) {
		// allow reading of image files, Wixies, and Pixies
		SuffixFileFilter filter = 
			Tech4Learning.getGraphicFileFilter()
			.merge(ImageUtilities.getFilenameFilter()
			.merge(Tech4Learning.getPixie3FileFilter()
			.merge(Tech4Learning.getPixie4FileFilter()
			.merge(Tech4Learning.getPixieMobileFileFilter()
			.merge(Tech4Learning.getWixieFileFilter())))));
		
		// The cast picks the listFiles(FilenameFilter) overload; listFiles returns null when the
		// path is not a readable directory.
		File children[] = directory.listFiles((FilenameFilter) filter);

		if (children != null)
			Arrays.sort(children, new NaturalFileComparator(true));
		
		if (children == null || children.length == 0)
			throw new UnsupportedFileException(
					Strings.Get("VisualCanvasSlideShow.NoSupportedFilesDirectory"));
			
		Vector<Slide> v = new Vector<Slide>();
		for (File child : children) {
			// Directories whose names pass the suffix filter are skipped.
			if(child.isDirectory()) continue;
			
			// Anything that passes neither image filter is one of the document types merged into
			// the filter above, and it is expanded into several slides.
			if (Tech4Learning.getGraphicFileFilter().accept(child, child.getName())
					|| ImageUtilities.getFilenameFilter().accept(child, child.getName())) {
				ImageFileSlide slide = new ImageFileSlide(child);
				v.add(slide);
				// Caching runs on the caller's thread, which is the start thread when called from
				// Show, as each image slide is collected.
				slide.cache();
			} else {
				v.addAll(getMultiPageSlides(child));
			}
		}
		
		return v.toArray(new Slide[v.size()]);
	}

	
	/**
	 * @param	file	a Pixie or Wixie file
	 * @return	a Collection of Slides, one per page/preview
	 */
	private static Collection<? extends Slide> getMultiPageSlides(File file) {
		List<Slide> slides = Lists.newArrayList();
		
		List<DocumentPage> dest = Lists.newArrayList();
		DocumentPage.FileLocationSource p =
				new DocumentPage.FileLocationSource(file, null);
		
		p.getPages(dest, null);
		
		if(Tech4Learning.getWixieFileFilter().accept(file)) {
			try {
				MetaInfo metaInfo = 
					WixieMetaInfo.fromFileArchive(file, null);
				
				Iterator<MetaInfo.Preview> iter = metaInfo.getPreviews();
				
				// Preview index passed to each WixieSlide: 0 for the first preview, 1 for the
				// second, and so on.
				int ctr = 0;
				while(iter.hasNext()) {
					MetaInfo.Preview preview = iter.next();
					slides.add(
						new WixieSlide(file, ctr++, 
							preview));
				}
			} catch(RuntimeException e) {
				throw e;
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			for(DocumentPage page : dest)
				slides.add(new VisualCanvasSlide(page, dest));
		}
		
		return slides;
	}

	/**
	 * Source tab that holds the picture folder, shows its name, and stores its absolute path under
	 * the slideshow.folder preference.
	 */
	class SourceTab extends SaveablePanel {
		LocalizedButton selectFolder = new LocalizedButton(Strings.getDefaultStrings(), 
				"VisualCanvasSlideShow.ChangeFolder");
		LocalizedLabel folderLabel = new LocalizedLabel(Strings.getDefaultStrings(), 
				"VisualCanvasSlideShow.SelectedFolderNone");
		
		LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.SelectPicturesForSlideShow");
		
		/**
		 * Stays null until load finds a saved folder that still exists, or the user picks one.
		 */
		File selectedFolder;
		
		public SourceTab() {
			setLayout(new GridBagLayout());
			
			GridBagConstraints c = new GridBagConstraints();
			
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5, 5, 5, 5);
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.WEST;
			add(label, c);
			
			// The useOpenDocuments preference is written as false every time this tab is built.
			PreferenceManager.roaming.setBoolean("slideshow.useOpenDocuments", false);

			c.gridy++;
			c.insets = new Insets(5, 25, 5, 5);
			add(folderLabel, c);
			
			c.gridy++;
			add(selectFolder, c);

			// An empty panel with vertical weight takes up the spare height so the label and
			// button stay at the top.
			c.gridy++;
			c.weighty = 1;
			JPanel fluff = new JPanel();
			add(fluff, c);
			
			selectFolder.setToolTipText(
					Strings.Get("pictureViewer.changeFolder"));
			
			// show the folder chooser when the button is pressed
			selectFolder.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chooseFolder();
				}
			});
			
			// make transparent
			setOpaque(false);
			selectFolder.setOpaque(false);
			fluff.setOpaque(false);
			
			load();
		}

		/**
		 * Prompts the user with a folder chooser dialog.
		 * 
		 * If not called on the event dispatch thread, it will run with invokeAndWait.
		 */
		public void chooseFolder() {
			Runnable r = new Runnable() {
				public void run() {
					// show choose folder dialog
					String title = Strings.Get("VisualCanvasSlideShow.SelectFolder");
					
					if(MiscFileDialog.getDefaultDirectory(
							title) == null) {
						MiscFileDialog.setDefaultDirectory(title,
								new File(SystemConfiguration.mypictures));
					}

					File folder = MiscFileDialog.openFolderDialog(
						getFile(), selectFolder, title);
					
					if (folder != null && folder.isDirectory())
						setFile(folder);
				}
			};
			
			if(SwingUtilities.isEventDispatchThread())
				r.run();
			else {
				try { MiscAWT.invokeAndWait(r); } 
				catch (Exception e) {e.printStackTrace();}
			}
		}
		
		@Override
		public boolean isDirty() {
			return false;
		}

		@Override
		public void load() {
			String s = PreferenceManager.roaming.getString("slideshow.folder", null);
			if(s != null) {
				File f = new File(s);
				if(f.exists())
					setFile(f);
			}
		}

		@Override
		public boolean save() {
			File f = getFile();
			if(f != null) {
				PreferenceManager.roaming.setString("slideshow.folder", 
					f.getAbsolutePath());
			}
			return true;
		}
		
		public File getFile() {
			return selectedFolder;
		}

		/**
		 * f must be non-null because its name is put into the label text.
		 */
		public void setFile(File f) {
			selectedFolder = f;
			folderLabel.setText(Strings.Get(
					"VisualCanvasSlideShow.SelectedFolder", f.getName()));
		}
	}
	
	/**
	 * Settings tab. The change box has Automatically at 0 and Manually at 1. The order box has
	 * Alphabetical at 0, InverseAlphabetical at 1, Random at 2, and DocumentOrder at 3 until
	 * updateOrderOptions removes it. It also holds the transition and option boxes, the repeat
	 * checkbox, the duration in seconds, and a live transition preview.
	 */
	class SettingsTab extends SaveablePanel {
		LocalizedLabel changeLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.ChangePicture");
		LocalizedLabel orderLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.FileOrder");
		LocalizedLabel transitionNameLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.TransitionType");
		LocalizedLabel transitionOptionLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.Options");
		LocalizedLabel durationLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.Duration");
		LocalizedLabel previewLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.Preview");
		
		LocalizedComboBox changeBox = new LocalizedComboBox(Strings.getDefaultStrings(),
			"VisualCanvasSlideShow.ChangeBox");
		LocalizedComboBox orderBox = new LocalizedComboBox(Strings.getDefaultStrings(),
			"VisualCanvasSlideShow.OrderBox");

		JPanel previewContainer;
		
		LocalizedComboBox transitionNameBox = new LocalizedComboBox();
		LocalizedComboBox transitionOptionBox = new LocalizedComboBox();
		
		LocalizedCheckBox repeatCheckbox = new LocalizedCheckBox(
				"VisualCanvasSlideShow.RepeatSlideShow");
		
		FloatPanel durationSpinner = 
			new FloatPanel(2, 1, 10, 5, (float) 0.5);
		
		/**
		 * The preview panel is handed both transition boxes and paints from their current
		 * selections.
		 */
		JPanel previewPanel = new SlideShow.TransitionPreviewPanel(
				transitionNameBox, transitionOptionBox);
	
		/**
		 * The list from TransitionManager is replaced below by a sorted copy. Null entries are
		 * dropped, and the TreeSet discards any transition its comparator rates equal to one
		 * already added.
		 */
		Transition transitions[];
		
		public SettingsTab() {
			setLayout(new GridBagLayout());
			Insets normal = new Insets(5, 5, 5, 5);
			Insets verticalIndent = new Insets(20, 5, 5, 5);
			
			GridBagConstraints c = new GridBagConstraints();
			
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.insets = normal;
			c.anchor = GridBagConstraints.EAST;
			
			// Column 0 holds the right-aligned labels. The order label's row is followed by a skip
			// of two, leaving row 2 for the repeat checkbox, so the labels line up with rows 0, 1,
			// 3 and 4 of column 1.
			add(changeLabel); c.gridy++;
			
			c.insets = verticalIndent;
			add(orderLabel, c); c.gridy+=2;
			add(transitionNameLabel, c); c.gridy++;
			c.insets = normal;
			add(transitionOptionLabel, c);
		
			// English symbols keep the decimal separator a period in every locale, and "#.##"
			// shows at most two decimals: 2.5 shows as "2.5" and 3.0 as "3".
			durationSpinner.setNumberFormat(
					new DecimalFormat(
							"#.##",
							new DecimalFormatSymbols(Locale.ENGLISH)
					)
			);
			
			durationSpinner.setToolTipText(
					Strings.Get("pictureViewer.durationTip"));
			changeBox.setToolTipText(
					Strings.Get("pictureViewer.changeTip"));
			orderBox.setToolTipText(
					Strings.Get("pictureViewer.orderTip"));
			transitionNameBox.setToolTipText(
					Strings.Get("pictureViewer.transitionNameTip"));
			transitionOptionBox.setToolTipText(
					Strings.Get("pictureViewer.transitionOptionTip"));
			
			repeatCheckbox.setToolTipText(
					Strings.Get("pictureViewer.repeatTip"));
			
			changeBox.addItem("VisualCanvasSlideShow.Automatically");
			changeBox.addItem("VisualCanvasSlideShow.Manually");
			
			orderBox.addItem("VisualCanvasSlideShow.Alphabetical");
			orderBox.addItem("VisualCanvasSlideShow.InverseAlphabetical");
			orderBox.addItem("VisualCanvasSlideShow.Random");
			orderBox.addItem("VisualCanvasSlideShow.DocumentOrder");
			
			transitions = TransitionManager.getTransitions(
					true, false, false, new int[] {0});
			
			TreeSet<Transition> set = new TreeSet<Transition>(
					new SlideShowTransitionEditor.TransitionComparator()
			);
		
			for(int i = 0; i < transitions.length; i++)
				if(transitions[i] != null) {
					// Each transition is switched to the current locale before it goes into the
					// sorted set.
					transitions[i].updateLocale(Strings.GetLocale());
					set.add(transitions[i]);
				}
			transitions = set.toArray(new Transition[set.size()]);
			
			for(int i = 0; i < transitions.length; i++)
				transitionNameBox.addItem(transitions[i]);

			// The option box starts with the options of the first sorted transition; load then
			// restores the saved choice.
			SlideShow.updateTransitionOptions((Transition) transitionNameBox.getSelectedItem(),
					transitionOptionBox);
			
			c.gridy = 0; c.gridx = 1;
			c.insets = normal;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			add(changeBox, c); c.gridy++;
			c.insets = verticalIndent;
			add(orderBox, c); c.gridy++;
			c.insets = normal;
			add(repeatCheckbox, c); c.gridy++;
			c.insets = verticalIndent;
			add(transitionNameBox, c); c.gridy++;
			c.insets = normal;
			add(transitionOptionBox, c); c.gridy++;

			JPanel fluff = new JPanel();
			add(fluff, c);
			
			// Column 2 holds the duration label in row 0 and the preview label in row 3. Column 3
			// holds the spinner and, from row 3 down, the bordered preview container.
			c.gridx = 2; c.gridy = 0;
			c.anchor = GridBagConstraints.EAST;
			c.insets = normal;
			add(durationLabel, c); c.gridy += 3;
			c.insets = verticalIndent;
			add(previewLabel, c);
			
			
			c.gridx = 3; c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			c.insets = normal;
			c.fill = GridBagConstraints.NONE;
			add(durationSpinner, c);
			c.gridy += 3;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.insets = verticalIndent;
			c.gridheight = GridBagConstraints.REMAINDER;
			previewContainer = new JPanel(new GridBagLayout());
			add(previewContainer, c);
			
			previewContainer.setBorder(new RoundedBorder());
			
			c.gridx = c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(2, 2, 2, 2);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridheight = GridBagConstraints.REMAINDER;
			previewContainer.add(previewPanel, c);
			// The preview keeps a 90 by 90 pixel size as both its preferred and minimum size.
			previewPanel.setPreferredSize(new Dimension(90, 90));
			previewPanel.setMinimumSize(new Dimension(90, 90));
			
			// Duration controls are enabled only for index 0 (Automatically); the duration is
			// ignored in manual mode.
			changeBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean b = (changeBox.getSelectedIndex() == 0);
					durationLabel.setEnabled(b);
					durationSpinner.setEnabled(b);
				}
			});
			
			// Changing the transition repopulates the option box. This is also why load must
			// restore the transition name before its option. Errors are printed so that one
			// failing transition does not break the combo box.
			transitionNameBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						SlideShow.updateTransitionOptions((Transition) transitionNameBox.getSelectedItem(),
								transitionOptionBox);
					} catch( Exception e2 ){
						e2.printStackTrace();
					}
				}
			});
			
			// Starts the preview repainting thread when the window opens; that thread ends once
			// the dialog is no longer visible.
			VCSSDialog.this.addWindowListener( new WindowAdapter(){
				public void windowOpened(WindowEvent e) {
					Thread transitionPainter = new Thread(transitionPainterRunnable);
					transitionPainter.start();
				}
		    });
			
			// make all transparent
			setOpaque(false);
			
			fluff.setOpaque(false);
			transitionNameBox.setOpaque(false);
			transitionOptionBox.setOpaque(false);
			durationSpinner.setOpaque(false);
			orderBox.setOpaque(false);
			changeBox.setOpaque(false);
			repeatCheckbox.setOpaque(false);
			previewContainer.setOpaque(false);
			
			load();
		}
		
		// repaints the transition preview while the dialog is visible
		Runnable transitionPainterRunnable = new Runnable() {
			public void run() {
				while(VCSSDialog.this.isVisible()) {
					try { Thread.sleep(50);
						} catch(Exception e) { Thread.yield(); }
					previewPanel.repaint();
				}
			}
		};
		
		public boolean isInverseAlphabetical() {
			return (orderBox.getSelectedIndex() == 1);
		}
		
		public boolean isAlphabetical() {
			return (orderBox.getSelectedIndex() == 0);
		}
		
		/**
		 * The show flag is fixed to false, so a box with four items loses index 3 (DocumentOrder),
		 * and a box already down to three is left alone. Since load ends here, the box offers
		 * three orders.
		 */
		private void updateOrderOptions() {
			boolean showDocumentOrder =
				false;
			
			if(showDocumentOrder) {
				// already in there?
				if(orderBox.getItemCount() == 4)
					return;
				orderBox.addItem("VisualCanvasSlideShow.DocumentOrder");
			} else {
				// already removed?
				if(orderBox.getItemCount() == 3)
					return;
				orderBox.removeItemAt(3);
			}
		}

		public boolean isDirty() {
			return false;
		}
		
		public SlideshowMode getMode() {
			if(changeBox.getSelectedIndex() == 0)
				return SlideshowMode.AUTO;
			return SlideshowMode.MANUAL;
		}
		
		/**
		 * Converts the spinner's seconds to whole milliseconds by truncation: 2.5 gives 2500, and
		 * 1.2345 gives 1234.
		 */
		public long getDuration() {
			float f = durationSpinner.getFloat();
			return (long) (f * 1000);
		}
		
		public boolean isOrderRandom() {
			return (orderBox.getSelectedIndex() == 2);
		}

		public boolean isLooping() {
			return repeatCheckbox.isSelected();
		}
		
		public Transition getTransitionName() {
			return (Transition) transitionNameBox.getSelectedItem();
		}
		
		public TransitionOption getTransitionOption() {
			return (TransitionOption) transitionOptionBox.getSelectedItem();
		}
		
		/**
		 * Each preference is restored in its own try block, so one bad value cannot stop the rest.
		 * When a saved value matches no item and leaves a box with no selection, the earlier
		 * index, or 0, is selected. Transition names match through Transition equality with a
		 * name-only instance, defaulting to "Random". The order and change boxes store their item
		 * keys as strings.
		 */
		public void load() {
			try {
				int oldIndex = transitionNameBox.getSelectedIndex();
				if(oldIndex == -1)
					oldIndex = 0;
				transitionNameBox.setSelectedItem(
					new Transition(
						PreferenceManager.roaming.getString("slideshow.transitionName", "Random"),
						null
					)
				);

				if(transitionNameBox.getSelectedIndex() == -1)
					transitionNameBox.setSelectedIndex(oldIndex);
			} catch(Exception e) { e.printStackTrace(); }
			try {
				int oldIndex = transitionOptionBox.getSelectedIndex();
				if(oldIndex == -1)
					oldIndex = 0;
				transitionOptionBox.setSelectedItem(
					new TransitionOption(
						PreferenceManager.roaming.getString("slideshow.transitionOption", "")));
				if(transitionOptionBox.getSelectedIndex() == -1)
					transitionOptionBox.setSelectedIndex(oldIndex);
			} catch(Exception e) {	}

			try {
				int oldIndex = orderBox.getSelectedIndex();
				if(oldIndex == -1)
					oldIndex = 0;
				orderBox.setSelectedItem(
					PreferenceManager.roaming.getString("slideshow.order", null));
				if(orderBox.getSelectedIndex() == -1)
					orderBox.setSelectedIndex(oldIndex);
			} catch(Exception e) {	}
			try {
				int oldIndex = changeBox.getSelectedIndex();
				if(oldIndex == -1)
					oldIndex = 0;
				changeBox.setSelectedItem(
					PreferenceManager.roaming.getString("slideshow.change", null));
				if(changeBox.getSelectedIndex() == -1)
					changeBox.setSelectedIndex(oldIndex);
			} catch(Exception e) {	}
			repeatCheckbox.setSelected(
			PreferenceManager.roaming.getBoolean("slideshow.repeating", false));
			try {
			// The duration defaults to 5 seconds when no value is saved.
			durationSpinner.setFloat(
				PreferenceManager.roaming.getFloat("slideshow.duration", 5));
			} catch(Exception e) {	}
			
			updateOrderOptions();
		}

		/**
		 * The transition box must have a selection here; the option is saved only when one is
		 * selected. Order and change are stored as the item key strings that load matches against.
		 */
		public boolean save() {
			PreferenceManager.roaming.setString("slideshow.transitionName", 
				((Transition) transitionNameBox.getSelectedItem()).getName());
			if(transitionOptionBox.getSelectedItem() != null)
				PreferenceManager.roaming.setString("slideshow.transitionOption", 
					((TransitionOption) transitionOptionBox.getSelectedItem()).getName());
			PreferenceManager.roaming.setString("slideshow.order", 
					(String) orderBox.getSelectedItem());
			PreferenceManager.roaming.setString("slideshow.change", 
					(String) changeBox.getSelectedItem());
			PreferenceManager.roaming.setBoolean("slideshow.repeating", 
					repeatCheckbox.isSelected());
			PreferenceManager.roaming.setFloat("slideshow.duration", 
					durationSpinner.getFloat());
			
			return true;
		}
	}
	
	/**
	 * Music tab that picks a background track from the bundled music list or any readable audio
	 * file. A SimpleAudioPlayer previews the track, and the play and stop buttons swap visibility
	 * to match playback.
	 */
	class MusicTab extends SaveablePanel {
		LocalizedCheckBox includeButton = new LocalizedCheckBox(
			"VisualCanvasSlideShow.PlayBackgroundSound");
		JList list = new JList();
		LocalizedButton chooseButton = new LocalizedButton(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.UseAFile");
		LocalizedButton playButton = new LocalizedButton(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.PlaySound");
		LocalizedButton stopButton = new LocalizedButton(Strings.getDefaultStrings(),
		"VisualCanvasSlideShow.StopSound");
		JScrollPane scroll = new JScrollPane(list);

		LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.SelectedAudioTrackNone");
		
		/**
		 * Null until a track is restored by load or chosen from the list or the file dialog.
		 */
		File selectedFile = null;
		
		SlideShow.MusicList musicList = new SlideShow.MusicList();
		
		/**
		 * Created lazily on the first Play and reused for later files when
		 * SimpleAudioPlayer.supportsFile accepts them.
		 */
		SimpleAudioPlayer sap;
		
		public MusicTab() {
			setLayout(new GridBagLayout());
			
			list.setListData(musicList.getMusicFiles());
			list.setCellRenderer(new ListCellRendererUI(true, 1));
			list.setVisibleRowCount(8);
			
			GridBagConstraints c = new GridBagConstraints();
			
			c.gridy = 0;
			c.gridx = 0;
			c.insets = new Insets(5, 5, 5, 5);
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1;
			c.weighty = 0;
			c.gridwidth = 2;
			add(includeButton, c);
			
			// The row index advances twice, so row 1 stays empty and the list or the notice lands
			// in row 2.
			c.gridy++;
			c.insets = new Insets(5, 25, 5, 55);
			c.gridy++;
			c.weighty = 1;
			
			c.fill = GridBagConstraints.NONE;
			
			// With no bundled music, a read-only wrapped notice takes the list's place.
			if(musicList.getMusicFiles().isEmpty()) {
				LocalizedTextArea text = new LocalizedTextArea(
						"VisualCanvasSlideShow.SlideShowMusicNotFound");
				text.setFont(label.getFont());
				
				text.setLineWrap(true);
				text.setOpaque(false);
				text.setWrapStyleWord(true);
				text.setEditable(false);
			
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.NORTHWEST;
				add(text, c);
			} else {
				c.weightx = 1;
				c.fill = GridBagConstraints.BOTH;
				add(scroll, c);
			}
			
			c.anchor = GridBagConstraints.WEST;
			c.gridy++;
			c.weighty = 0;
			
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			c.insets = new Insets(5, 25, 5, 5);
			
			// A preferred width of 4 keeps long track names from widening the layout;
			// setSelectedFile also caps the label's maximum size.
			label.setPreferredSize(new Dimension(4, label.getPreferredSize().height));
			add(label, c);
			
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(5, 5, 5, 55);
			
			// Play and Stop share one cell; only one of them is visible at a time and both are
			// equalized to the same size.
			add(playButton, c);
			add(stopButton, c);
			
			c.gridy++;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 2;
			c.gridx = 0;
			c.insets = new Insets(5, 25, 5, 55);
			
			
			add(chooseButton, c);
			
			// The file dialog starts from the current file unless getDialogFile returns null.
			// Files whose type AudioUtilities cannot read are rejected with an error that names
			// the file.
			chooseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					File file = getDialogFile();
					
					file = MiscFileDialog.openFileDialog(
							file, 
							chooseButton, 
							SimpleAudioPlayer.getFileFilter(),
							Strings.Get("VisualCanvasSlideShow.SupportedAudioFiles")
					);

					if (file != null) {
						if(AudioUtilities.supportsReadingFileType(
								MiscIO.getFileType(file, true))) {
							setSelectedFile(file, null);
						} else {
							MessageDialog.showErrorDialog(host, 
								Strings.Get("VisualCanvasSlideShow.CouldNotRead", file.getName()));
						}
					}
				}
			});
		
			playButton.setToolTipText(
				Strings.Get("pictureViewer.previewSoundTip"));
			stopButton.setToolTipText(
				Strings.Get("pictureViewer.stopSoundTip"));
			chooseButton.setToolTipText(
				Strings.Get("pictureViewer.useFileButtonTip"));
			
			// Choosing a list row selects its file and uses the row's label text as the display
			// name.
			list.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					FileLabel l = (FileLabel) list.getSelectedValue();
					setSelectedFile(l.getFile(), l.getText());
				}
			});

			includeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateEnabledState();
				}
			});

			playButton.addActionListener(soundActionListener);
			stopButton.addActionListener(soundActionListener);
			
			MiscAWT.equalizeButtons( new JComponent[] {
				playButton,
				stopButton
			} );
			
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			updateEnabledState();
			
			setOpaque(false);
			chooseButton.setOpaque(false);
			includeButton.setOpaque(false);
			playButton.setOpaque(false);
			stopButton.setOpaque(false);
			// Stop starts hidden because nothing is playing yet.
			stopButton.setVisible(false);
			
			MiscAWT.equalizeButtons( new JComponent[] {	playButton,	stopButton } );
			
			load();
		}
		
		/**
		 * A counter greater than zero means soundActionListener is running. Player change events
		 * are ignored then, because the listener sets the button visibility itself when it
		 * finishes.
		 */
		int adjustingControls = 0;
		
		ChangeListener sapChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(adjustingControls > 0) return;
				
				if(sap == null) return;
				
				playButton.setVisible(!sap.isPlaying());
				stopButton.setVisible(sap.isPlaying());
			}
		};
		
		/**
		 * Play builds a new player when none exists or supportsFile rejects the file; otherwise it
		 * stops the existing player and gives it the new file, then starts it. Stop halts any
		 * existing player. Playback errors are swallowed, and at the end the buttons reflect
		 * whether the player is playing.
		 */
		ActionListener soundActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				adjustingControls++;
				
				if(e.getSource() == playButton) {
					if(getFile() != null) {
						if(sap == null || !SimpleAudioPlayer.supportsFile(getFile())) {
							try { sap = SimpleAudioPlayer.getAudioPlayer(
								getFile());
							sap.addChangeListener(sapChangeListener); } 
							catch(Throwable e1) { e1.printStackTrace(); }
						} else {
							try { sap.stop();
							sap.setFile(getFile()); } 
							catch(Exception e1) { }
						}
						
						try { sap.start(false); }
						catch(Exception e1) { }
					}
				} else if(e.getSource() == stopButton) {
					if(sap != null) {
						try { sap.stop(); }
						catch(Exception e1) { }
					}
				}
				
				if(sap != null) {
					playButton.setVisible(!sap.isPlaying());
					stopButton.setVisible(sap.isPlaying());
				}
				
				adjustingControls--;
			}
		};

		/**
		 * List, label and choose button follow the include checkbox, while Play additionally needs
		 * a selected file. Unchecking include stops any preview that is playing.
		 */
		private void updateEnabledState() {
			boolean b = includeButton.isSelected();
			list.setEnabled(b);
			scroll.setEnabled(b);
			label.setEnabled(b);
			chooseButton.setEnabled(b);
			playButton.setEnabled(b && (getFile() != null));
			
			if(!b && sap != null) {
				try { sap.stop(); }
				catch(Exception e) {}
			}
		}
		
		public File getFile() {
			return selectedFile;
		}
		
		/**
		 * Depends only on the checkbox, so a caller can get true while getFile is still null.
		 */
		public boolean isActive() {
			return includeButton.isSelected();
		}
		
		/**
		 * Stops preview audio before changing the file. With a null name, the list is searched for
		 * the same file to borrow its label and select its row. Selecting a row fires the list
		 * listener, which calls back here with the label text, and the index check keeps this from
		 * repeating. A file not in the list shows its own file name, so file must then be
		 * non-null.
		 */
		public void setSelectedFile(File file, String name) {
			// stop any sound before showing a new selected file
			stopButton.doClick();
			selectedFile = file;

			if(name == null) {
				for(int i = 0; i < list.getModel().getSize(); i++) {
					FileLabel l = (FileLabel) list.getModel().getElementAt(i);
					if(!l.getFile().equals(file)) continue;
					
					name = l.getText(); 
					
					if(list.getSelectedIndex() != i)
						list.setSelectedIndex(i);
				}
				if(name == null) name = selectedFile.getName();
			}
			// The preferred size is taken before the text changes and then used as the maximum
			// size.
			Dimension d = label.getPreferredSize();
			label.setText(Strings.Get(
					"VisualCanvasSlideShow.SelectedAudioTrack", name));
			
			// don't allow the label to cause resizing
			label.setMaximumSize(d);
			
			playButton.setEnabled(getFile() != null);
		}

		public boolean isDirty() {
			return false;
		}

		/**
		 * The include flag is always written; the file path is written only when a file is set, so
		 * clearing nothing keeps the old path.
		 */
		public boolean save() {
			PreferenceManager.roaming.setBoolean("slideshow.audioOn", includeButton.isSelected());
			File file = getFile();
			if(file != null) {
				String s = file.getAbsolutePath();
				PreferenceManager.roaming.setString("slideshow.audioFile", s);
			}
			return true;
		}

		/**
		 * Sound defaults to off. A saved file that no longer exists is skipped, and
		 * updateEnabledState runs last to bring the controls in line with the restored checkbox.
		 */
		public void load() {
			includeButton.setSelected(PreferenceManager.roaming.getBoolean
				("slideshow.audioOn", false));
			
			String s = PreferenceManager.roaming.getString("slideshow.audioFile", null);
			if(s != null) {
				File f = new File(s);
				if(f.exists())
					setSelectedFile(f, null);
			}

			updateEnabledState();
		}
		
		/**
		 * The test is a substring match on absolute paths. With a music directory of /music, the
		 * file /music/a.wav gives null, so the chooser opens at its default location, while
		 * /home/b.wav is returned.
		 */
		private File getDialogFile() {
			File file = getFile();
			if(file == null)
				return null;
			
			// files inside the music list's directory don't seed the file dialog
			if(musicList != null && musicList.getDirectory() != null
					&& file.getAbsolutePath().
					indexOf(musicList.getDirectory().getAbsolutePath()) != -1) {
				return null;
			}
			return file;
		}
	}
}
