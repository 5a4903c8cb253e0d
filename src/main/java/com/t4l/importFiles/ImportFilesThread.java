/*
 * Runs an import on its own thread: it turns the selected locations into page sources, downloading
 * remote documents to temporary files first, then reads the pages of all sources at once into one
 * observable list. While that runs, the thread waits on its own monitor. It is woken by list
 * changes, by cancellation or by the last source finishing, and it stops waiting once collecting
 * ends or two pages from one source appear. Only in that multi-page case is a selection dialog
 * shown on the event thread; otherwise every collected page goes straight to the importer.
 * Temporary files are deleted in a finally block however the import ends.
 */
package com.t4l.importFiles;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.debug.Debugger;
import com.t4l.doc.collaboration.CollaborationHost;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.io.location.Pics4LearningLocation;
import com.t4l.io.location.SharedMediaLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/*
 * Advanced import document scans folders and finds all docs, adds them to a list that is passed to doc selection
 * window to display to user
 */
public class ImportFilesThread extends Thread {
	/**
	 * Shared counter that gives each new thread a distinct number in its name.
	 */
	private static int importPagesThreadID = 0;
	final IOLocation[] selectedLocs;
	ApplicationFrame<?> frame;
	PageImporter importer;
	/**
	 * Reads one source's pages into the shared list on a pool thread; the finally block reports
	 * completion even when reading throws, so the finished count can still reach the number of
	 * sources and the waiting loop in run can end.
	 */
	static class CollectPagesRunnable implements Runnable {
		DocumentPage.DocumentPageSource src;
		List<DocumentPage> pages;
		Cancellable cancellable;
		ImportFilesThread caller;
		CollectPagesRunnable(DocumentPage.DocumentPageSource src, List<DocumentPage> pages, Cancellable cancellable, ImportFilesThread caller) {
			this.src = src;
			this.pages = pages;
			this.cancellable = cancellable;
			this.caller = caller;
		}
		@Override public void run() {
			// When handed the import's shared TaskDescription it retitles that progress task; any
			// other Cancellable gets its title set on a throwaway instance.
			TaskDescription taskDescription = (cancellable instanceof TaskDescription) ? (TaskDescription) cancellable : new TaskDescription();
			taskDescription.setTitle(Strings.Get("ImportFiles.prepProgressDialogTitle"));
			try {
				src.getPages(pages, cancellable);
			} finally {
				caller.finishCollectingPages(src);
			}
		}
	}

	/**
	 * Filled completely by collectDocuments before any collector is submitted, because its size is
	 * the target that finishCollectingPages and isFinishedCollectingPages compare against.
	 */
	List<DocumentPage.DocumentPageSource> sources = new Vector<DocumentPage.DocumentPageSource>();

	/**
	 * Temporary downloads created in collectDocuments, removed by cleanup whether or not the
	 * import succeeds.
	 */
	Vector<File> filesToDelete = new Vector<File>();
	/**
	 * Written by every collector and later shown by the selection dialog; each change wakes the
	 * waiting loop in run through the listener added there.
	 */
	ObservableList<DocumentPage> allPages = new ObservableList<DocumentPage>();
	/**
	 * Assigned in run before any collector starts, since the last collector to finish calls finish
	 * on it.
	 */
	TaskDescription td;

	public ImportFilesThread(ApplicationFrame<?> frame, IOLocation[] selectedLocs, PageImporter importer) {
		super("ImportPagesThread id=" + importPagesThreadID++);
		this.selectedLocs = selectedLocs;
		this.frame = frame;
		this.importer = importer;
	}
	/**
	 * With no sources this is true at once, because both counts are zero, so the loop ends without
	 * waiting and nothing is imported.
	 */
	private boolean isFinishedCollectingPages() {
		return finishedSources == sources.size();
	}
	/**
	 * True as soon as two pages share a source. For pages from sources A, B, A, it returns true on
	 * the third page. With one page per source, every page can be imported without asking the
	 * user.
	 */
	private boolean isMultiPage() {
		HashSet<IOLocation> exists= new HashSet<IOLocation>();
		for(int i = 0; i < allPages.size(); i++) {
			DocumentPage p = allPages.get(i);
			if(exists.contains(p.source)) {
				return true;
			}
			exists.add(p.source);
		}
		return false;
	}

	private int finishedSources = 0;
	/**
	 * Called once per source by its collector; the call that brings the count to the number of
	 * sources finishes the progress task and wakes the loop in run.
	 */
	protected void finishCollectingPages(DocumentPage.DocumentPageSource src) {
		synchronized(this) {
			finishedSources++;
		}
		if(finishedSources == sources.size()) {
			td.finish();
			synchronized(this) {
				notify();
			}
		}
	}

	public void run() {
		try {
			collectDocuments();

			// Notifying on every list change lets the loop notice a second page from one source at
			// once, instead of at the next 100 ms poll.
			allPages.addSynchronizedListener(new ListDataListener() {
				public void contentsChanged(ListDataEvent e) {
					synchronized(ImportFilesThread.this) {
						ImportFilesThread.this.notify();
					}
				}
				public void intervalAdded(ListDataEvent e) {
					contentsChanged(e);
				}
				public void intervalRemoved(ListDataEvent e) {
					contentsChanged(e);
				}
			}, false);

			td = frame.createTaskDescription(
					Strings.Get(Application.getApplicationFamily() + "ImportDialog.progressDialogNote"),
					Strings.Get(Application.getApplicationFamily() + "ImportDialog.progressDialogTitle"));
			td.setIndeterminate(true);

			// Cancelling also wakes the loop, so it stops without waiting out the poll interval.
			td.addCancelListener(new ChangeListener() {
				@Override public void stateChanged(ChangeEvent e) {
					synchronized(ImportFilesThread.this) {
						ImportFilesThread.this.notify();
					}
				}
			});
			// At most eight sources are read at the same time; the rest wait in the pool's queue.
			ExecutorService collectPagesExecutor = Executors.newFixedThreadPool(8, new NamedThreadFactory("ImportFiles:CollectingPages"));
			try {
				for(int i = 0; i < sources.size(); i++) {
					DocumentPage.DocumentPageSource source = sources.get(i);
					CollectPagesRunnable thread = new CollectPagesRunnable(source, allPages, td, this);
					collectPagesExecutor.execute(thread);
				}

				// Leaves on cancellation, when every source is done, or as soon as one source has
				// given two pages; in that last case collectors keep running, and the dialog's
				// list can still grow while it is open.
				while(!td.isCancelled() && !isFinishedCollectingPages() && !isMultiPage()) {
					try {
						synchronized(this) {
							wait(100);
						}
					} catch(InterruptedException e1) {
						if(Debugger.isDebugging()) {
							e1.printStackTrace();
						}
					}
				}
			} finally {
				// shutdown refuses new tasks but lets queued and running collectors finish.
				collectPagesExecutor.shutdown();
			}


			// A cancelled import brings in nothing, though the finally block still deletes the
			// temp files.
			if(!td.isCancelled()) {
				final Vector<DocumentPage> selectedPages = new Vector<DocumentPage>();
				if(isMultiPage()) {
					try {
						// Builds and shows the dialog on the event thread and blocks until that
						// code returns; pages are kept only when OK was the footer button chosen
						// last, so closing any other way leaves the selection empty.
						MiscAWT.invokeAndWait(new Runnable() {
							public void run() {
								ImportFilesDialog dialog = new ImportFilesDialog(frame, allPages, td);
								dialog.pack();
								dialog.setLocationRelativeTo(null);
								dialog.setVisible(true);

								td.checkCancellation();

								JComponent actionButton = dialog.footer.getLastSelectedComponent();
								if (dialog.footer.getButton(DialogFooter.OK_OPTION) == actionButton) {
									DocumentPage[] selectedPageArray = dialog.getSelectedPages();
									for(int i = 0; i < selectedPageArray.length; i++) {
										selectedPages.add(selectedPageArray[i]);
									}
								}
							}
						});
					} catch(Exception e) {
						// A failure in the dialog step is only printed; the import then goes on
						// with whatever pages were added before it.
						e.printStackTrace();
					}
				} else {
					// No source gave more than one page, so everything collected is imported
					// without a dialog.
					selectedPages.addAll(allPages);
				}

				td.finish();

				if(selectedPages.size() > 0) {
					importer.importPages(selectedPages);
				}
			}
		} finally {
			cleanup();
		}
	}
	// Expands selected folders and turns each chosen location into a page source; remote documents are downloaded to temp files first.
	private void collectDocuments() {
		// Directories that can be navigated are expanded one level, keeping only the non-directory
		// children that pass the filter; any other selection is taken as it is.
		Vector<IOLocation> chosenDocs = new Vector<IOLocation>();
		ImportFilter importFilter = importer.getImportFilter();
		for(int i = 0; i < selectedLocs.length; i++) {
			if(selectedLocs[i].isDirectory() && selectedLocs[i].isNavigable()) {
				ObservableList<IOLocation> children = new ObservableList<IOLocation>();
				selectedLocs[i].listChildren(children, new TaskDescription());
				for(int j = 0; j < children.size(); j++) {
					IOLocation l = children.get(j);
					// The filter can reject a child by returning null, or hand back the location
					// that should be used in its place.
					l = importFilter.filter(l);
					if(l != null && !l.isDirectory()) {
						chosenDocs.add(l);
					}
				}

			} else {
				chosenDocs.add(selectedLocs[i]);
			}
		}

		for(int i = 0; i < chosenDocs.size(); i++) {
			IOLocation loc = chosenDocs.get(i);
			// The project is joined read-only, and its initial document bytes are written to a
			// temp file that is listed under the group name.
			if(loc instanceof CollaborationLocation) {
				CollaborationLocation cl = (CollaborationLocation) loc;
				try {
					CollaborationNetwork collaborationNetwork = ApplicationFrame.getCollaborationNetwork();
					TaskDescription taskDescription = frame.createTaskDescription(
							Strings.Get("PixieImportDialog.requestingProject", cl.getCollaborationGroupListing().getGroupName()),
							Strings.Get("PixieImportDialog.downloadProgressDialogTitle"));
					CollaborationGroup group = null;
					try {
						// A denied or timed-out request shows a message and leaves group null, so
						// the project is skipped; any other CollaborationException finishes the
						// progress task and is rethrown to the outer catch, which prints it.
						group = collaborationNetwork.joinReadOnly(cl.getCollaborationGroupListing(), taskDescription);
					} catch(CollaborationUserNotApprovedException.Denied e) {
						taskDescription.finish();
						MessageDialog.showMessageDialog(frame,
								Strings.Get("PixieImportDialog.Collaboration.RequestDeniedText", cl.getCollaborationGroupListing().getGroupName()),
								Strings.Get("PixieImportDialog.Collaboration.RequestDeniedTitle"));
					} catch(CollaborationUserNotApprovedException.TimedOut e) {
						taskDescription.finish();

						MessageDialog.showMessageDialog(frame,
								Strings.Get("PixieImportDialog.Collaboration.RequestTimedOutText", cl.getCollaborationGroupListing().getGroupName()),
								Strings.Get("PixieImportDialog.Collaboration.RequestTimedOutTitle"));
					} catch(CollaborationException e) {
						taskDescription.finish();
						throw e;
					}
					if(group != null) {
						taskDescription.setIndeterminate(true);
						taskDescription.setNote(Strings.Get("PixieImportDialog.downloadProgressText", group.getName()));
						try {
							CollaborationHost.GroupStartupInfo initial= (CollaborationHost.GroupStartupInfo) group.getResource("initial", "initial");
							String suffix;
							String appName = Application.getApplicationFamily();
							// The suffix depends on the application family, so the temp file gets
							// that family's document type; an unknown family throws, the catch
							// below prints it, and the location is skipped.
							if("Frames".equals(appName)) {
								suffix = Tech4Learning.F5D_FILE;
							} else if("Pixie".equals(appName)) {
								suffix = Tech4Learning.PIXIE_4_FILE;
							} else if("Share".equals(appName)) {
								suffix = Tech4Learning.SHARE_4_FILE;
							} else {
								throw new IllegalArgumentException("unrecognized application name \"" + appName + "\"");
							}
							File f = FileManager.createTempFile(-1L, null, "collab", suffix, true);
							MiscIO.writeBytesToFile(f, initial.documentBytes);
							filesToDelete.add(f);
							sources.add(new DocumentPage.FileLocationSource(f, cl.getCollaborationGroupListing().getGroupName()));
						} catch(Exception e) {
							e.printStackTrace();
						} finally {
							// The group is closed whether or not the write worked.
							if(group != null) {
								group.close();
							}
							taskDescription.finish();
						}
					}
				} catch(CollaborationException e) {
					e.printStackTrace();
				}
			} else if(loc instanceof MediaServerLocation) {
				// A media-server document is downloaded to a temp file that gets the same
				// family-based suffix.
				TaskDescription taskDescription = frame.createTaskDescription(
						Strings.Get("PixieImportDialog.downloadProgressText", loc.getName()),
						Strings.Get("PixieImportDialog.downloadProgressDialogTitle"));
				taskDescription.setIndeterminate(true);
				try {
					String suffix;
					String appName = Application.getApplicationFamily();
					if("Frames".equals(appName)) {
						suffix = Tech4Learning.F5D_FILE;
					} else if("Pixie".equals(appName)) {
						suffix = Tech4Learning.PIXIE_4_FILE;
					} else if("Share".equals(appName)) {
						suffix = Tech4Learning.SHARE_4_FILE;
					} else {
						throw new IllegalArgumentException("unrecognized application name \"" + appName + "\"");
					}
					File tempFile = FileManager.createTempFile(-1L, null, "import", suffix, true);
					URL url = ((MediaServerLocation) loc).getURL();
					MiscIO.downloadURL(url, tempFile, taskDescription);
					filesToDelete.add(tempFile);
					sources.add(new DocumentPage.FileLocationSource(tempFile, loc.getName()));
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					taskDescription.finish();
				}
			} else if(loc instanceof Pics4LearningLocation) {
				TaskDescription taskDescription = frame.createTaskDescription(
						Strings.Get("PixieImportDialog.downloadProgressText", loc.getName()),
						Strings.Get("PixieImportDialog.downloadProgressDialogTitle"));
				taskDescription.setIndeterminate(true);
				try {
					Pics4LearningLocation picsLoc = (Pics4LearningLocation) loc;
					URL url = picsLoc.getURL();
					// The temp file keeps the suffix of the URL's file path, so it has the same
					// type as the remote file.
					String suffix = MiscIO.getSuffix(url.getFile());
					File tempFile = FileManager.createTempFile(-1L, null, "import", suffix, true);
					MiscIO.downloadURL(url, tempFile, taskDescription);
					filesToDelete.add(tempFile);
					sources.add(new DocumentPage.FileLocationSource(tempFile, loc.getName()));
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					taskDescription.finish();
				}
			} else if(loc instanceof SharedMediaLocation) {
				// Shared media are read through their file proxy; the hidden check uses the shared
				// location itself.
				FileLocation proxyLoc = ((SharedMediaLocation) loc).getProxy();
				if(!loc.isHidden()) {
					sources.add(new DocumentPage.FileLocationSource(proxyLoc, proxyLoc.getName()));
				}
			} else if(loc instanceof FileLocation) {
				if(!loc.isHidden()) {
					// The page source is labelled with the file name minus its suffix.
					String name= MiscIO.getFileNameWithoutSuffix(loc.getName());
					sources.add(new DocumentPage.FileLocationSource(loc, name));
				}
			} else if(loc instanceof K12ShareProjectLocation){
				// A project location is read as a directory source rather than a single file.
				sources.add(new DocumentPage.DirLocationSource(loc, loc.getName()));
			}
		}
	}

	/**
	 * Deletes each recorded temp file; a failed deletion is printed and does not stop the rest.
	 */
	private void cleanup() {
		for(File f : filesToDelete) {
			try {
				MiscIO.deleteFile(f);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
