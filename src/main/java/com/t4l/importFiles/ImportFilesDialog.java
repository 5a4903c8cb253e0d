/*
 * Collects import sources and then shows thumbnails of the imported pages, grouped by source, so
 * the user can pick which pages to keep. showImportDialog decides where the locations come from: a
 * location passed in, the platform file dialog, or a custom open pane. A non-empty result goes to
 * a new ImportFilesThread. A dialog instance watches an ObservableList of pages that is filled
 * elsewhere. Changes flow through three lists: allPages, then the cached and sorted allThumbnails,
 * then thumbnailSelection, each driving the next through listeners. The TaskDescription controls
 * the spinner, the OK button and cancellation, and userChangedSelection stops the automatic
 * select-all once the user picks pages by hand.
 */
package com.t4l.importFiles;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.sidebar.ActivitiesSidebarLocation;
import com.t4l.io.location.sidebar.CollaborationSidebarLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.Pics4LearningSidebarLocation;
import com.t4l.io.novel.NovelOpenPaneUI;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.plaf.SpinningProgressBarUI;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.T4LOpenLocationPane;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.location.LocationPane;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Dialog that shows thumbnails of the pages being imported, grouped by source,
 * and lets the user choose which of them to import.
 */
public class ImportFilesDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Open-pane UI whose single commit button has two modes. It opens a directory when exactly one
	 * navigable directory is selected; otherwise it imports the selection, or the whole current
	 * directory when nothing is selected.
	 */
	static class NovelImportOpenPaneUI extends NovelOpenPaneUI {
		public NovelImportOpenPaneUI(LocationPane locationPane) {
			super(locationPane);
			// Called here so the button's label and enabled state match the initial selection
			// before the user does anything.
			updateSelection();
		}

		@Override
		protected void updateSelection() {
			updateCommitButton();
		}
		
		@Override
		protected void updateCommitButton() {
			if (isReadyToOpenDirectory() != null) {
				commitButton.setText(Strings.Get("ImportDialog.openButton"));
				commitButton.setEnabled(true);
			} else {
				commitButton.setText(Strings.Get("ImportDialog.importButton"));
				commitButton.setEnabled(isValidSelectionToImport());
			}
		}
		
		// return true if the user has selected either nothing, or a bunch of files but not a navigable directory.
		private boolean isValidSelectionToImport() {
			IOLocation[] sel = locationPane.getSelectionModel().getSelection();
			if (sel.length == 0) {
				return true;	// import whole directory
			}
			for (int a = 0; a < sel.length; a++) {
				if (sel[a].isDirectory() && sel[a].isNavigable()) {
					return false;
				}
			}
			return true;
		}
		
		// If the user has selected a single navigable directory, then return that directory.
		private IOLocation isReadyToOpenDirectory() {
			IOLocation[] sel = locationPane.getSelectionModel().getSelection();
			if (sel.length == 1 && sel[0].isDirectory() && sel[0].isNavigable()) return sel[0];
			return null;
		}
		
		/**
		 * Set only when commit is pressed with an empty selection; showImportDialog reads it after
		 * the pane closes to import the whole directory.
		 */
		private IOLocation selectedDirectory = null;
		
		protected IOLocation getSelectedDirectory() {
			return selectedDirectory;
		}
		
		@Override
		protected boolean commitButtonPressed() {
			IOLocation loc = isReadyToOpenDirectory();
			if (loc != null) {
				locationPane.getLocationHistory().append(loc);
				return false;
			} else {
				IOLocation[] sel = locationPane.getSelectionModel().getSelection();
				if (sel.length == 0) {
					selectedDirectory = locationPane.getLocationHistory().getLocation();
					return true;	// there will be nothing in the sel array, but we have finished.
				}
				return super.commitButtonPressed();
			}
		}
	}
	
	/**
	 * Both branches run the same Runnable: directly when already on the event dispatch thread,
	 * otherwise through MiscAWT.invokeLater. An ImportFilesThread is started only when at least
	 * one location results; cancelling any dialog leaves the array empty.
	 */
	public static void showImportDialog(
			final ApplicationFrame<?> frame, 
			final ApplicationFrame.ImportDocumentSource source,
			final IOLocation indicatedLocation,
			final ImportFilter importFilter, 
			final PageImporter pageImporter, 
			final String titleKey) {
		Runnable r = new Runnable() {
			public void run() {
				// Starts empty so every cancel or failed-authentication path falls through to
				// "nothing to import".
				IOLocation[] selectedLocs = new IOLocation[0];
				if (indicatedLocation == null) {
					if (ApplicationFrame.ImportDocumentSource.FILE.equals(source)) {
						File[] files = MiscFileDialog.openFileDialog(
								null, 
								frame, 
								importFilter.createFilenameFilter(), 
								Strings.Get(titleKey), 
								importFilter.getDescription(), 
								true, 
								true);
					
						// A null or zero-length result from the file dialog is treated as a
						// cancel.
						if (files == null || files.length == 0) {
							selectedLocs = new IOLocation[0];
						} else {
							ArrayList<FileLocation> fileLocations = new ArrayList<FileLocation>();
							for (File file : files) {
								fileLocations.add(new FileLocation(file));
							}
							selectedLocs = fileLocations.toArray(new FileLocation[fileLocations.size()]);
						}
					} else {
						T4LOpenLocationPane openPane = new T4LOpenLocationPane(new String[0], true);
						openPane.setFilter(importFilter);
						// Default sidebar entries for the pane. The Mac list also includes the
						// home folder.
						String[] appDefaultSidebarLocs = null;
						if (OSTricks.usingMac) {
							appDefaultSidebarLocs = new String[] {
								SystemConfiguration.mydocuments,
								SystemConfiguration.desktop,
								SystemConfiguration.home,				
								SystemConfiguration.mypictures
							};
						} else {
							appDefaultSidebarLocs = new String[] {
								SystemConfiguration.mydocuments,
								SystemConfiguration.desktop,
								SystemConfiguration.mypictures
							};
						}
						
						openPane.putClientProperty(
								"defaultLocations.paths.open",
								appDefaultSidebarLocs);
						
						NovelImportOpenPaneUI ui = new NovelImportOpenPaneUI(openPane);
						
						// The collaboration location is offered only when collaboration is both
						// initialized and enabled in preferences.
						if (ApplicationFrame.isCollaborationInitialized() && CollaborationPreference.isEnabled()) {
							ui.addSidebarLocation(new CollaborationSidebarLocation(ApplicationFrame.getCollaborationNetwork()));
						}
						ui.addSidebarLocation(new ActivitiesSidebarLocation());
						if (Application.isPics4LearningAllowed) {
							ui.addSidebarLocation(new Pics4LearningSidebarLocation());
						}
						// For these four sources the pane is locked to one kind of sidebar
						// location, with no browse button and no way to add locations. Only
						// ACTIVITIES and PICS4LEARNING keep the navigation row. Any other source
						// reaching here keeps the full sidebar.
						if (   ApplicationFrame.ImportDocumentSource.K12SHARE.equals(source)
							|| ApplicationFrame.ImportDocumentSource.COLLABORATION.equals(source)
							|| ApplicationFrame.ImportDocumentSource.ACTIVITIES.equals(source)
							|| ApplicationFrame.ImportDocumentSource.PICS4LEARNING.equals(source)) {
							
							// a specific source was chosen: hide the browse button and
							// restrict the sidebar to that source's location type.
							ui.setBrowseButtonVisible(false);
							NovelSidebar sidebar = ui.getSidebar();
							
							if (ApplicationFrame.ImportDocumentSource.K12SHARE.equals(source)) {
								sidebar.setSidebarLocationTypes(new Class[] { K12ShareSidebarLocation.class });
							} else if (ApplicationFrame.ImportDocumentSource.COLLABORATION.equals(source)) {
								sidebar.setSidebarLocationTypes(new Class[] { CollaborationSidebarLocation.class });
							} else if (ApplicationFrame.ImportDocumentSource.ACTIVITIES.equals(source)) {
								sidebar.setSidebarLocationTypes(new Class[] { ActivitiesSidebarLocation.class });
							} else if (ApplicationFrame.ImportDocumentSource.PICS4LEARNING.equals(source)) {
								sidebar.setSidebarLocationTypes(new Class[] { Pics4LearningSidebarLocation.class });
							}
							sidebar.setAddLocationEnabled(false);
							
							boolean showNav = source == ApplicationFrame.ImportDocumentSource.ACTIVITIES || source == ApplicationFrame.ImportDocumentSource.PICS4LEARNING;
							ui.setNavigationRowVisible(showNav);
						}
						
						boolean showIt = true;
						// K12SHARE needs an authenticated location first. A null result skips the
						// pane, so selectedLocs stays empty and no import starts.
						if (ApplicationFrame.ImportDocumentSource.K12SHARE.equals(source)) {
							K12ShareSidebarLocation authenticatedLoc = IOLocationFactory.authenticateIfNecessary(frame);
							showIt = authenticatedLoc != null;
						}
						if (showIt) {
							openPane.setUI(ui);
							openPane.putClientProperty("suffixes", importFilter.getSuffixes());
							selectedLocs = openPane.showDialog(null, frame, Strings.Get(titleKey));
							// An empty result with a recorded directory means the user committed
							// with nothing selected, so that directory itself becomes the single
							// import location.
							if (selectedLocs.length == 0 && ui.getSelectedDirectory() != null) {
								selectedLocs = new IOLocation[] { ui.getSelectedDirectory() };
							}
						}
					}
				} else {
					selectedLocs = new IOLocation[] { indicatedLocation };
				}

				if (selectedLocs.length > 0) {
					ImportFilesThread thread = new ImportFilesThread(frame, selectedLocs, pageImporter);
					thread.start();
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			MiscAWT.invokeLater(r);
		}
	}
	
	/**
	 * Orders thumbnails of the same source by ascending page number, and different sources by
	 * comparing their paths as strings. Example: pages 3 and 1 of "/a/x" sort as 1, 3, and all of
	 * them come before pages of "/b/y".
	 */
	Comparator<DocumentPage.PageThumbnailComponent> thumbnailComparator = new Comparator<DocumentPage.PageThumbnailComponent>() {
		public int compare(DocumentPage.PageThumbnailComponent o1, DocumentPage.PageThumbnailComponent o2) {
			DocumentPage p1 = o1.getPage();
			DocumentPage p2 = o2.getPage();
			
			if (p1.source.equals(p2.source)) {
				return p1.pageNumber - p2.pageNumber;
			}
			return p1.source.getPath().compareTo(p2.source.getPath());
		}
	};
	
	ApplicationFrame frame;
	
	/**
	 * The label's key is prefixed with the application family, so each family can have its own
	 * text.
	 */
	LocalizedLabel header = new LocalizedLabel(Application.getApplicationFamily() + "ImportDialog.selectPagesLabel");
	LocalizedButton selectAllButton = new LocalizedButton("ImportDialog.selectAllButton");
	LocalizedButton unselectAllButton = new LocalizedButton("ImportDialog.unselectAllButton");
	/**
	 * The extra buttons sit beside OK and Cancel, and the Escape key triggers Cancel.
	 */
	DialogFooter footer = DialogFooter.createDialogFooter(
			new JComponent[] { selectAllButton, unselectAllButton }, 
			DialogFooter.OK_CANCEL_OPTION, 
			DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
	JPanel thumbnailPanel = new JPanel(new GridBagLayout());
	/**
	 * Horizontal scrolling is disabled because populateThumbnailPanel wraps rows to the viewport
	 * width instead.
	 */
	JScrollPane scrollPane = new JScrollPane(
			thumbnailPanel, 
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	
	/**
	 * Shared with whatever produces pages; updateAllThumbnails reads it while holding its lock.
	 */
	final ObservableList allPages;
	final TaskDescription taskDescription;
	
	/**
	 * Once true, newly arriving thumbnails are no longer added to the selection automatically.
	 * selectAll leaves it unchanged; every other selection method sets it.
	 */
	private boolean userChangedSelection = false;
	// all the thumbnails corresponding to allPages.
	ObservableList allThumbnails = new ObservableList<DocumentPage.PageThumbnailComponent>();
	
	/**
	 * Cancel also cancels the task. OK is not handled here, and the buttons only change
	 * thumbnailSelection.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == selectAllButton) {
				selectAll();
			} else if (e.getSource() == unselectAllButton) {
				unselectAll();
			} else if (e.getSource() == footer.getButton(DialogFooter.CANCEL_OPTION)) {
				taskDescription.cancel();
			}
		}
	};
	
	JProgressBar progress = SpinningProgressBarUI.create(); 
	
	/**
	 * Builds a fresh array of thumbnails for every page while holding the allPages lock. Each
	 * thumbnail comes from the cache, so component identity is stable. The array is sorted and
	 * then swapped into allThumbnails in one setAll, which fires the allThumbnails listener.
	 */
	Runnable updateAllThumbnails = new Runnable() {
		public void run() {
			synchronized (allPages) {
				// this object is not immutable.  So sync it!
				DocumentPage.PageThumbnailComponent[] newThumbnailArray = new DocumentPage.PageThumbnailComponent[allPages.size()];
				for (int a = 0; a < allPages.size(); a++) {
					DocumentPage page = (DocumentPage) allPages.get(a);
					newThumbnailArray[a] = getThumbnail(page);
				}
				Arrays.sort(newThumbnailArray, thumbnailComparator);		// sort by path of pages/page numbers
				allThumbnails.setAll(newThumbnailArray);
			}
		}
	};
	/**
	 * Any change, including additions and removals, schedules a full rebuild; nothing is updated
	 * incrementally.
	 */
	ListDataListener allPagesListener = new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			MiscAWT.invokeLater(updateAllThumbnails);
		}

		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
			
		}

		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}
	};
	protected ImportFilesDialog(ApplicationFrame f, final ObservableList allPages, TaskDescription taskDescription) {
		// The final argument makes the dialog modal.
		super(f, Strings.Get(Application.getApplicationFamily() + "ImportDialog.dialogTitle"), true);
		
		this.allPages = allPages;
		this.taskDescription = taskDescription;
		
		this.taskDescription.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				updateProgress();
			}
		});
		
		// A cancel that starts from the task is turned into a Cancel button click on the event
		// thread. That click goes through actionListener, which calls taskDescription.cancel
		// again.
		taskDescription.addCancelListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						footer.getButton(DialogFooter.CANCEL_OPTION).doClick();
					}
				});
			}
		});
		frame = f;

		
		// The header and the spinner share the first grid cell, one anchored west and one east.
		// The scroll pane takes all extra height in the second row and the footer sits below it.
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.insets = new Insets(8, 8, 8, 8);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		getContentPane().add(header, c);
		
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2, 2, 2, 8);
		getContentPane().add(progress, c);
		
		c.weightx = 1.0;
		c.insets = new Insets(8, 8, 8, 8);
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.gridy++;
		getContentPane().add(scrollPane, c);
		c.weighty = 0.0;
		c.gridy++;
		getContentPane().add(footer, c);

		scrollPane.setPreferredSize(new Dimension(400, 400));
		setResizable(true);
		setMinimumSize(new Dimension(300, 300));
		
		// Row wrapping depends on the viewport width, so every resize rebuilds the thumbnail
		// layout.
		scrollPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				populateThumbnailPanel();
			}
		});
		
		footer.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("ImportDialog.importButton"));
		footer.getButton(DialogFooter.CANCEL_OPTION).setText(Strings.Get("Cancel"));
		
		// Keeps the thumbnails' own selected flags in step with the list. It enables Select All
		// unless every thumbnail is selected, Unselect All when any is, and OK when any is.
		// updateProgress also sets OK's enabled state, so whichever runs last decides.
		thumbnailSelection.addSynchronizedListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				// make sure that only the selected thumbnails are indicated selected.
				for (int a = 0; a < allThumbnails.size(); a++) {
					DocumentPage.PageThumbnailComponent c = (DocumentPage.PageThumbnailComponent) allThumbnails.get(a);
					c.setSelected(thumbnailSelection.contains(c));
				}
				selectAllButton.setEnabled(thumbnailSelection.size() != allThumbnails.size());
				unselectAllButton.setEnabled(thumbnailSelection.size() > 0);
				footer.getButton(DialogFooter.OK_OPTION).setEnabled(thumbnailSelection.size() > 0);
			}

			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}
			
		}, false);
		allPages.addSynchronizedListener(allPagesListener, true);
		
		// thumbnailsLoaded remembers the last count laid out, so a rebuild that only reorders or
		// replaces items of the same count does not relayout the panel.
		allThumbnails.addSynchronizedListener(new ListDataListener() {
			int thumbnailsLoaded = 0;
			public void contentsChanged(ListDataEvent e) {
				if (thumbnailsLoaded != allThumbnails.size()) {
					// if the number of thumbnails changed, then recalculate the UI.
					populateThumbnailPanel();
					thumbnailsLoaded = allThumbnails.size();
				}
				// until the user changes the selection, select all pages.
				if (! userChangedSelection) {
					thumbnailSelection.setAll(allThumbnails);
				}
				
			}

			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}
			
		}, true);
		// Builds thumbnails for pages that were already in the list before the listener was
		// attached.
		MiscAWT.invokeLater(updateAllThumbnails);

		selectAllButton.addActionListener(actionListener);
		unselectAllButton.addActionListener(actionListener);
		footer.getButton(DialogFooter.CANCEL_OPTION).addActionListener(actionListener);
		
		updateProgress();
		
		thumbnailPanel.setBackground(Color.white);
		thumbnailPanel.setOpaque(true);
	}
	
	/**
	 * Hides the spinner and enables OK once the task has finished. Until then OK stays disabled
	 * even if pages are selected. The work is posted through MiscAWT.invokeLater rather than
	 * applied inline.
	 */
	private void updateProgress() {
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				boolean done = taskDescription.isFinished();
				progress.setVisible(! done);
				footer.getButton(DialogFooter.OK_OPTION).setEnabled(done);
			}
		});
	}
	

	/**
	 * Pages come back in thumbnailSelection order. That follows sorted order after select-all or a
	 * range replace, but follows click order after Ctrl-clicks.
	 */
	public DocumentPage[] getSelectedPages() {
		DocumentPage[] p = new DocumentPage[thumbnailSelection.size()];
		for (int a = 0; a < p.length; a++) {
			p[a] = ((DocumentPage.PageThumbnailComponent) thumbnailSelection.get(a)).getPage();
		}
		return p;
	}
	/**
	 * Ctrl toggles one thumbnail. Shift replaces the selection with the range from the anchor. A
	 * plain click selects only this thumbnail.
	 */
	private MouseListener thumbnailMouseListener = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			DocumentPage.PageThumbnailComponent tc = (DocumentPage.PageThumbnailComponent) e.getSource();
			tc.requestFocus();
			if (e.isControlDown()) {
				toggleSelection(tc);
			} else if (e.isShiftDown()) {
				shiftSelection(tc);
			} else {
				setSelection(tc);
			}
		}
	};
	
	/**
	 * Space adds the focused thumbnail without removing others. Arrows move: Ctrl moves focus
	 * only, Shift adds the range from the anchor to the target, and a plain arrow selects the
	 * target alone. A key that finds no target is not consumed.
	 */
	private KeyListener thumbnailKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			DocumentPage.PageThumbnailComponent tc = (DocumentPage.PageThumbnailComponent) e.getSource();
			if (e.getKeyCode() == KeyEvent.VK_SPACE) {
				guaranteeSelected(tc);
				e.consume();
				return;
			}
			DocumentPage.PageThumbnailComponent newTC = getThumbnail(tc, e);
			if (newTC != null) {
				if (e.isControlDown()) {
					newTC.requestFocus();
				} else if (e.isShiftDown()) {
					int index1 = lastClickedThumbnail == null ? 0 : allThumbnails.indexOf(lastClickedThumbnail);
					int index2 = allThumbnails.indexOf(newTC);
					setSelection(index1, index2, false);
				} else {
					setSelection(newTC);
				}
				e.consume();
			}
		}

		// Steps one pixel at a time from the thumbnail's center along the arrow's axis. It skips
		// headers and filler panels, and continues past a group header into the next group.
		// Example: Right from a thumbnail centered at x=52 checks x=53, 54 and so on until it
		// reaches the next thumbnail.
		private DocumentPage.PageThumbnailComponent getThumbnail(DocumentPage.PageThumbnailComponent startingPoint, KeyEvent e) {
			int dx = 0;
			int dy = 0;
			if (e.getKeyCode() == KeyEvent.VK_LEFT) {
				dx = -1;
			} else if (e.getKeyCode() == KeyEvent.VK_UP) {
				dy = -1;
			} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
				dx = 1;
			} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
				dy = 1;
			}
			if (dx == 0 && dy == 0) return null;
			
			// Walk from the center of the component in the given direction
			// and return the first other thumbnail found.
			Point center = new Point(startingPoint.getX() + startingPoint.getWidth() / 2, startingPoint.getY() + startingPoint.getHeight() / 2);
			// The larger panel dimension bounds the walk; falling off the panel returns null.
			int range = Math.max(thumbnailPanel.getWidth(), thumbnailPanel.getHeight());
			for (int a = 0; a < range; a++) {
				center.x += dx;
				center.y += dy;
				Component c = thumbnailPanel.getComponentAt(center);
				if (c instanceof DocumentPage.PageThumbnailComponent && c != startingPoint) {
					return (DocumentPage.PageThumbnailComponent) c;
				}
			}
			return null;
		}
	};
	/**
	 * Keeps one component per page, so a rebuild reuses the same objects. Selection membership and
	 * the listeners attached in getThumbnail survive rebuilds because of this.
	 */
	private Hashtable<DocumentPage, DocumentPage.PageThumbnailComponent> pageToThumbnailMap = new Hashtable<DocumentPage, DocumentPage.PageThumbnailComponent>();
	/**
	 * The thumbnail is created at thumbnailWidth and its mouse and key listeners are added only on
	 * first creation.
	 */
	private DocumentPage.PageThumbnailComponent getThumbnail(DocumentPage page) {
		DocumentPage.PageThumbnailComponent thumb = pageToThumbnailMap.get(page);
		if (thumb == null) {
			thumb = page.createThumbnail(thumbnailWidth);
			thumb.addMouseListener(thumbnailMouseListener);
			thumb.setFocusable(true);
			thumb.setRequestFocusEnabled(true);
			thumb.addKeyListener(thumbnailKeyListener);
			pageToThumbnailMap.put(page, thumb);
		}
		return thumb;
	}
	
	/**
	 * Rebuilds the whole panel. Each new source starts a full-width header row, and its thumbnails
	 * then flow left to right. Once the running width x passes the viewport width, a stretching
	 * filler ends the row and the thumbnail starts a new one. Example: with a 400-pixel viewport
	 * and 80-pixel thumbnails, x goes 108, 204, 292, 380, then 468, which wraps, so four fit per
	 * row.
	 */
	private void populateThumbnailPanel() {
		thumbnailPanel.removeAll();	
		thumbnailPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.WEST;

		
		IOLocation lastSrc = null;
		int rowInset = 12;
		int x = rowInset;
		// The width is 0 before the dialog is laid out, which puts each thumbnail on its own row
		// until the resize listener runs this again.
		int width = scrollPane.getViewport().getWidth();
		
		for (int a = 0; a < allThumbnails.size(); a++) {
			DocumentPage.PageThumbnailComponent thumbnail = (DocumentPage.PageThumbnailComponent) allThumbnails.get(a);
			IOLocation src = thumbnail.getPage().source;
			// Relies on thumbnails being sorted so that all pages of one source are adjacent;
			// otherwise a source would get several headers.
			if (! src.equals(lastSrc)) {

				c.gridy++;
				c.gridx = 0;
				c.insets = new Insets(8, 8, 8, 8);
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				
				// The page's sourceName is preferred, with the location's name as a fallback;
				// either way the suffix is stripped.
				String name = thumbnail.getPage().sourceName;
				if (name == null) {
					name = src.getName();
				}
				name = MiscIO.getFileNameWithoutSuffix(name);
				LocalizedLabel header = new LocalizedLabel(
						Strings.Get(
								Application.getApplicationFamily() + "ImportDialog.pagesFromLabel", 
								name));
				thumbnailPanel.add(header, c);
				c.fill = GridBagConstraints.NONE;
				c.weightx = 0.0;
				c.gridy++;
				c.gridx = 0;
				c.gridwidth = 1;
				lastSrc = src;			// start a new group of thumbnails...
				x = rowInset;
			}
			Dimension d = thumbnail.getPreferredSize();
			// Uses the insets left over from the previous placement, so the first thumbnail after
			// a header counts the header's 8+8 padding.
			x += c.insets.left + c.insets.right + d.width;
			if (x > width) {
				c.gridx++;
				c.insets = new Insets(0, 0, 0, 0);
				// The filler takes all the spare width, which keeps the row's thumbnails packed to
				// the left.
				c.weightx = 1.0;
				JPanel fluff = new JPanel();
				fluff.setOpaque(false);
				thumbnailPanel.add(fluff, c);
				// Restarts the count with this thumbnail's width plus its left and right insets,
				// 12 and 4.
				x = d.width + rowInset + 4;
				c.gridy++;
				c.gridx = 0;
			}
			// The first thumbnail in each row gets the wider row inset on its left.
			if (c.gridx == 0) {
				c.insets = new Insets(4, rowInset, 4, 4);
			} else {
				c.insets = new Insets(4, 4, 4, 4);
			}
			c.weightx = 0.0;
			
			thumbnailPanel.add(thumbnail, c);
			c.gridx++;
		}
		// The final filler takes all spare height, pinning the rows to the top of the panel.
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		c.weighty = 1.0;
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		thumbnailPanel.add(fluff, c);
		thumbnailPanel.revalidate();
		thumbnailPanel.repaint();
	}
	
	/**
	 * Passed to createThumbnail; changing it affects only thumbnails created after the change.
	 */
	static int thumbnailWidth = 80;

	/**
	 * Holds thumbnail components rather than pages, in the order they were added.
	 */
	ObservableList thumbnailSelection = new ObservableList();
	/**
	 * Anchor for Shift ranges; when null, ranges start at index 0.
	 */
	DocumentPage.PageThumbnailComponent lastClickedThumbnail;
	
	/**
	 * Removing a thumbnail leaves the anchor unchanged; only adding one moves it.
	 */
	private void toggleSelection(DocumentPage.PageThumbnailComponent thumbnail) {
		userChangedSelection = true;
		if (thumbnailSelection.contains(thumbnail)) {
			thumbnailSelection.remove(thumbnail);
		} else { 
			thumbnailSelection.add(thumbnail);
			lastClickedThumbnail = thumbnail;
		}
	}


	/**
	 * Never removes anything, so pressing Space twice keeps the thumbnail selected.
	 */
	private void guaranteeSelected(DocumentPage.PageThumbnailComponent thumbnail) {
		userChangedSelection = true;
		if (! thumbnailSelection.contains(thumbnail)) {
			thumbnailSelection.add(thumbnail);
			lastClickedThumbnail = thumbnail;
		}
		
	}
	/**
	 * Returns early when this is already the only selection, which avoids a needless change event;
	 * in that case focus is not requested again.
	 */
	private void setSelection(DocumentPage.PageThumbnailComponent thumbnail) {
		userChangedSelection = true;
		if (thumbnailSelection.size() == 1 && thumbnailSelection.get(0) == thumbnail) {
			return;
		}
		thumbnailSelection.setAll(thumbnail);
		lastClickedThumbnail = thumbnail;
		thumbnail.requestFocus();
	}

	/**
	 * Replaces the selection with the inclusive range from the anchor to this thumbnail and leaves
	 * the anchor where it was, so repeated Shift-clicks pivot on one point.
	 */
	private void shiftSelection(DocumentPage.PageThumbnailComponent thumbnail) {
		userChangedSelection = true;
		int startingIndex = lastClickedThumbnail == null ? 0 : allThumbnails.indexOf(lastClickedThumbnail);
		int endIndex = allThumbnails.indexOf(thumbnail);
		setSelection(startingIndex, endIndex, true);
	}
	
	/**
	 * Works for either index order. Example: anchor 5 and end 2 give indices 2 through 5, four
	 * thumbnails. Replacing keeps the anchor. Adding skips thumbnails already selected, moves the
	 * anchor to endIndex and focuses it.
	 */
	private void setSelection(int startingIndex, int endIndex, boolean replace) {
		int min = Math.min(startingIndex, endIndex);
		int max = Math.max(startingIndex, endIndex);
		DocumentPage.PageThumbnailComponent[] newSelection = new DocumentPage.PageThumbnailComponent[max - min + 1];
		for (int a = min; a <= max; a++) {
			newSelection[a - min] = (DocumentPage.PageThumbnailComponent) allThumbnails.get(a);
		}
		if (replace) {
			thumbnailSelection.setAll(newSelection);
		} else {
			for (int a = 0; a < newSelection.length; a++) {
				DocumentPage.PageThumbnailComponent c = newSelection[a];
				if (! thumbnailSelection.contains(c)) thumbnailSelection.add(c);
			}
			lastClickedThumbnail = (DocumentPage.PageThumbnailComponent) allThumbnails.get(endIndex);
			lastClickedThumbnail.requestFocus();
		}
	}
	
	private void unselectAll() {
		userChangedSelection = true;
		thumbnailSelection.clear();
	}
	
	/**
	 * Leaves userChangedSelection as it was, so pages that arrive later are still auto-selected
	 * only if the user has not changed the selection by hand.
	 */
	private void selectAll() {
		thumbnailSelection.setAll(allThumbnails);
	}

	
}
