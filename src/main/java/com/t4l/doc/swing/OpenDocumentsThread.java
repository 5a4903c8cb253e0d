package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.MetaInfo;
import com.t4l.editor.ProjectEditor;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.swing.warning.Warning;
import com.t4l.swing.warning.WarningDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.nio.channels.OverlappingFileLockException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is the class of the background thread used to
 * open all of the documents listed in the application frame's waitingDocuments.
 */
final class OpenDocumentsThread extends Thread
{
	private final ApplicationFrame applicationFrame;

	/**
	 * A tiny class that breaks apart the "creator" label from the meta.xml file into
	 * an Application name and version number.
	 */
	class Creator
	{
		/**
		 * Kept verbatim so toString() and error messages show the creator text exactly as it was
		 * read, quotes included.
		 */
		final String originalText;
		String appName;  // the name when this document was created.
		float appVersion;  // version when this document was created.
		
		Creator(final String creatorString)
		{
			originalText = creatorString;
			final String quotesRemoved = MiscIO.replaceText(creatorString, "\"", "");
			// The version is taken after the last space, so an app name may contain spaces. For
			// example, "My App 2.5" gives the name "My App" and the version 2.5f. With no space,
			// appName stays null and appVersion stays 0.
			int i = quotesRemoved.lastIndexOf(' ');
			if (i != -1)
			{
				appName = quotesRemoved.substring(0, i);
				String appVersionString = quotesRemoved.substring(i + 1);
				try
				{
					// A NumberFormatException here falls back to treating the whole original text
					// as the name, with version 1.0f.
					appVersion = Float.parseFloat(appVersionString);
				}
				catch (NumberFormatException ex)
				{
					// version information that is not a number!
					appName = originalText;
					appVersion = 1.0f;
				}
			}
		}
		
		/**
		 * True only when the name matches this application, ignoring case, and the recorded
		 * version is newer than the running one. A null name or another application's name is
		 * never unsupported.
		 */
		public boolean isUnsupported()
		{
			float realAppVersion = Application.getApplicationVersion();
			if (appName != null && appName.equalsIgnoreCase(Application.getApplicationName()))
			{
				return appVersion > realAppVersion;
			}
			
			return false;
		}

		public String getApplicationName()
		{
			return appName;
		}

		public float getApplicationVersion()
		{
			return appVersion;
		}
		
		/**
		 * Returns the input String in the constructor.
		 */
		public String toString()
		{
			return originalText;
		}
	}

	/**
	 * Shared and incremented without synchronization; it only makes thread names distinct, so a
	 * repeated number affects nothing else.
	 */
	static int idCtr = 0;

	OpenDocumentsThread(ApplicationFrame applicationFrame)
	{
 		// With idCtr at 0, this thread is named "Open-Thread-0" and the counter becomes 1.
 		super("Open-Thread-" + idCtr++);
		
		this.applicationFrame = applicationFrame;
	}

	/**
	 * Opens the documents in the waitingDocuments list one after another until the list is empty.
	 */
	public void run()
	{
		/*
		 * First wait for the application frame to make itself visible to the user
		 */
		while (!applicationFrame.isVisible() && !WindowManager.systemClosing)
		{
			// Polls every 25 ms. An interrupt during the sleep only yields and keeps polling, so
			// the wait ends only when the frame is visible or the system is closing.
			try
			{
				Thread.sleep(25);
			}
			catch (Exception ex)
			{
				Thread.yield();
			}
		}
		
		/*
		 * The TaskDescription that the files will be opened in; it is created on this thread.
		 */
		TaskDescription td = null;
		
		// use the array so curry-like behavior can occur
		final boolean[] ready = {false};
		
		/*
		 * Store Exceptions and the file names that they occurred on so that they may be displayed later.
		 */
		Hashtable<OpenDocumentJob, Throwable> exceptions =
				new Hashtable<OpenDocumentJob, Throwable>();

		// The finally block always runs, whether the loop ends on an empty list, a cancel, system
		// closing or a failure in a dialog.
		try
		{
			// Each pass handles one job; the loop leaves only through a return.
			while (true)
			{
				OpenDocumentJob openDocumentJob = null;
				MetaInfo meta = null;
				String fileName = null;
				Creator creator = null;
				try
				{
					// check for EXIT condition
					if (WindowManager.systemClosing) return;

					/*
					 * Pop the next file off the waitingDocuments list and attempt to
					 * open it for parsing.
					 * Once we get a document, then immediately jump out of this sync block
					 * so we don't hold up other threads.
					 */
					synchronized (applicationFrame.waitingDocuments)
					{
						if (applicationFrame.waitingDocuments.size() <= 0)
						{
							// there is nothing left in the list, so THAT'S IT
							return;
						}

                        // Removed while holding the list lock, so two threads sharing the list
                        // never take the same job.
                        openDocumentJob = (OpenDocumentJob) applicationFrame.waitingDocuments.remove(0);
					}
					
					fileName = openDocumentJob.getName();
					
					/*
					 * If the file is already locked, then that probably means that it is
					 * open in another instance of the program.  So display a
					 * nice error instead of opening a corrupt copy of the file.
					 */
					if (! openDocumentJob.canOpen())
					{
						// Thrown on purpose so the outer catch records it; showExceptions treats
						// it as "already open" rather than as a parse error.
						throw new OverlappingFileLockException();
					}
					
					String title = Strings.Get(openDocumentJob.getDialogTitleKey());
					
					// A single TaskDescription is created for the first job and reused for every
					// later job in this run.
					if (td == null)
					{
						td = applicationFrame.createTaskDescription(
								Strings.Get("ApplicationFrame.OpeningProgressMessageReading"),
								title);
					}

					DocumentNode documentRoot = null;
					
					/*
					 * Track the amount of time that opening the file takes.
					 * Also provide nicer reporting of warnings if they occur.
					 */
					
					try
					{
						
						meta = openDocumentJob.getMetaInfo();
						if (meta != null && meta.getValue("creator") != null)
						{
							creator = new Creator((String) meta.getValue("creator"));
						}
						
						long time = System.currentTimeMillis();
						// If meta.xml gave no creator, this falls back to the creator stored on
						// the parsed root.
						documentRoot = openDocumentJob.getDocumentNode(applicationFrame, td);
						if (creator == null && documentRoot.getTransientValue("creator") != null)
						{
							creator = new Creator((String) documentRoot.getTransientValue("creator"));
						}
						
						time = System.currentTimeMillis() - time;
						
						System.out.println("Opening " + openDocumentJob.getName() + " took " + time + " ms");
					}
					catch (Throwable e)
					{
						// The creator is set before rethrowing so the outer catch can still check
						// isUnsupported, with "unknown" as the fallback.
						if (creator == null)
						{
							creator = new Creator("unknown");
						}
						
						// td was set before this try, so it is not null here.
						if (td.isCancelled())
						{
							/* 
							 * If the job was cancelled, then jump out of the entire OpenDocumentThread
							 * no need for further processing!
							 * 
							 * Also clear the waitingDocuments lists.
							 */
							applicationFrame.waitingDocuments.clear();
							
							try
							{
								openDocumentJob.cancel();
							}
							catch (Exception ex)
							{
								ErrorManager.println(ex);
							}
							
							return;
						}
						
						if (td.getWarningCount() > 0)
						{
							final Warning[] warnings = td.getWarnings();
							DialogManager.showLater(applicationFrame, new Runnable()
							{
								public void run()
								{
									WarningDialog dialog = new WarningDialog(applicationFrame,
											Strings.Get("ApplicationFrame.OpenDocumentWarningPrompt"),
											warnings, true);
									dialog.setVisible(true);
								}
							});
						}
						
						// Rethrown so the outer catch records the failure, unless it is a
						// UserCancelledException.
						throw e;
					}

					
					if (creator == null)
					{
						creator = new Creator("unknown");
					}
					
					if (td.isCancelled())
					{
						/* 
						 * If the job was cancelled, then jump out of the entire OpenDocumentThread
						 * no need for further processing!
						 * 
						 * Also clear the waitingDocuments lists.
						 */
						applicationFrame.waitingDocuments.clear();
						
						try
						{
							openDocumentJob.cancel();
						}
						catch (Exception e)
						{
							ErrorManager.println(e);
						}
						return;
					}

					if (td.getWarningCount() > 0)
					{
						final Warning[] warnings = td.getWarnings();
						DialogManager.showLater(applicationFrame, new Runnable()
						{
							public void run()
							{
								WarningDialog dialog = new WarningDialog(applicationFrame,
										Strings.Get("ApplicationFrame.OpenDocumentWarningPrompt"),
										warnings, true);
								dialog.setVisible(true);
							}
						});
					}
					
					// Named after the job's display name rather than any name produced by parsing.
					documentRoot.setName(fileName);
					
					openDocumentJob.addToRecentDocumentList(applicationFrame, documentRoot);

					/*
					 * Load the parsed document into the frame on the event dispatch thread.
					 */
					ApplicationFrame.LoadDocumentInvocation docLoader =
						applicationFrame.createLoadDocumentInvocation(documentRoot, openDocumentJob, creator.toString(), td);
					
					// A final copy, needed so the anonymous hook below can read the meta info.
					final MetaInfo metaF = meta;
					
					docLoader.addHook(applicationFrame.new LoadDocumentHook()
						{
							public void run(final ApplicationFrame appFrame, final DocumentNode newDocumentNode, OpenDocumentJob openDocJob)
							{
								// Determine whether or not we will open this document in fullscreen mode.
								final boolean metaFullscreen =
									metaF == null ? false
											: (Boolean.TRUE.equals(metaF.getValue("fullscreen")));
								final boolean documentRootFullscreen = ProjectEditor.isOpenFullscreen(newDocumentNode);
								final boolean fullscreen = metaFullscreen || documentRootFullscreen;
								
								/*
								 * Wait a number of event queue cycles before touching the canvas panel.
								 */
								MiscAWT.invokeLater(new Runnable()
								{
									int ctr = 0;
									
									// The default is 4 event queue passes, and the
									// "OpenDocumentJob.loopDelay" preference can override it when
									// roaming preferences exist.
									final int limit =
										PreferenceManager.roaming == null ? 4 
												: PreferenceManager.roaming.getInt(OpenDocumentJob.class.getSimpleName() + ".loopDelay", 4);
									
									public void run()
									{
										ctr++;
										// Re-posts itself until the limit is reached, so the
										// canvas work runs only after earlier queued events have
										// been handled.
										if (ctr < limit)
										{
											MiscAWT.invokeLater(this);
											return;
										}
										
										final VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
										if (vcp != null)
										{
											vcp.clearCache();
										}
										
										if (fullscreen && vcp != null)
										{
											// open the fullscreen frame to the first page
											VisualCanvas canvas = vcp.getCanvas();
											if(canvas == null)
											{
												// With no current canvas, this uses the first canvas
												// of the root's first child when that child is a
												// VisualCanvasGroup; otherwise canvas stays null.
												DocumentNode group = newDocumentNode.getDocument().getRoot().getChildAt(0);
												if (group instanceof VisualCanvasGroup)
												{
													canvas = ((VisualCanvasGroup) group).getFirstCanvas();
												}
											}
											vcp.showFullScreen(canvas, VisualCanvasPanel.DEFAULT_MODE);
										}
									}
								});
								
								MiscAWT.invokeLater(new Runnable()
								{
									public void run()
									{
										LibraryPanel libraryPanel = appFrame.getInspector().getLibrary();
										if (libraryPanel == null) return; // an inspector without a library
										ResourceObject defaultLibraryObject =
											ProjectEditor.getDefaultLibraryCategory(newDocumentNode, libraryPanel);

										libraryPanel.addDefaultCategoryToRoot(defaultLibraryObject);

										libraryPanel.populateList(defaultLibraryObject, false, true);
									}
								});
							}
						});

					// Blocks this thread until the load finishes on the event thread. A false
					// result means the load was cancelled.
					boolean success =
						((Boolean) MiscAWT.invokeAndWait(docLoader)).booleanValue();
					
					if (! success)
					{
						/*
						 * The load has been cancelled.  Jump out of the entire OpenDocumentsThread
						 * immediately (and stop loading all remaining documents).
						 */
						applicationFrame.waitingDocuments.clear();
							
						return;
					}

					// Loading went ahead, but a file from a newer version of this application
					// still gets a warning after it opens.
					if (creator.isUnsupported())
					{
						showVersionWarningDialog(creator);
					}
				}
				
				/*
				 * If an error occurred, record the exception and file name for later reporting.
				 */
				catch (Throwable e)
				{
					if (openDocumentJob != null)
					{
						synchronized(applicationFrame.waitingDocuments)
						{
							// Removes any remaining entry for this job from the list, under its
							// lock.
							applicationFrame.waitingDocuments.remove(openDocumentJob);
						}
						
						/*
						 * do not report UserCancelledExceptions
						 */
						if (e instanceof UserCancelledException)
						{
							/* Continue with the loop */
						}
						else
						{
							// A failure on a file from a newer version is reported as a version
							// mismatch, with the original error kept as the cause.
							if (creator != null && creator.isUnsupported())
							{
								String msg = Strings.Get("ApplicationFrame.WrongApplicationVersionError",
										new String[]{fileName, creator.toString(), Application.getApplicationName()});
								UnsupportedFileException e2 = new UnsupportedFileException(msg);
								e2.initCause(e);
								e = e2;
							}
							// Keyed by job, so each job keeps only one error.
							exceptions.put(openDocumentJob, e);
						}
					}
				}
			}
		}
		
		/*
		 * Report any exceptions, or otherwise finish the task.
		 */
		finally
		{
			if (exceptions.size() > 0)
			{
				// showExceptions always throws, so td.finish() is not called on this path; the
				// task is cancelled instead.
				showExceptions(td, exceptions);
			}
			else
			{
				if (td != null)
				{
					td.setIndeterminate(true);
					td.setNote(Strings.Get("ApplicationFrame.OpeningProgressMessageCleaning"));
				}
				// Runs only when every job succeeded.
				System.gc();
				System.runFinalization();
				
				if (td != null)
				{
					td.finish();
				}
			}

			ready[0] = true;
		}
	}

	void showVersionWarningDialog(final Creator creator)
	{
		String msg = Strings.Get("ApplicationFrame.WrongApplicationVersionWarning", creator.getApplicationName());
		
		MessageDialog.showWarningDialog(applicationFrame, msg, "oldVersionWarning");
	}

	private void showExceptions(TaskDescription td,
			Hashtable<OpenDocumentJob, Throwable> exceptions)
	{
		if (td != null)
		{
			td.cancel();
		}

		// Lists the failing names, one per line with three leading spaces, in Hashtable
		// enumeration order.
		String text = "";
		Enumeration<OpenDocumentJob> e = exceptions.keys();
		
		// for tracking the "singular" case (e.g. when only one
		// file errored out)
		
		int ctr = 0;
		// Starts true and becomes false as soon as any error is not a lock failure. With an empty
		// map it stays true.
		boolean allLockedExceptions = true;
		UserFriendlyException singularException = null;
		while (e.hasMoreElements())
		{
			OpenDocumentJob job = e.nextElement();
			if (ctr == 0)
			{
				text = "   " + job.getName() + "";
			}
			else
			{
				text += "\n   " + job.getName();
			}
			System.err.println("The file \"" + job.getName() + "\" could not be opened:");
			Throwable e2 = exceptions.get(job);
			
			ErrorManager.println(e2);
			
			if (! (e2 instanceof OverlappingFileLockException))
			{
				allLockedExceptions = false;
			}
			
			// singularException survives only when exactly one job failed and that error is a
			// UserFriendlyException; any second job resets it to null.
			if (ctr == 0 && e2 instanceof UserFriendlyException)
			{
				singularException = (UserFriendlyException) e2;
			}
			else
			{
				singularException = null;
			}
			
			ctr++;
		}

		/* Give nicer dialogs in the case of singular exceptions or all
		 * OverlappingFileLockExceptions.
		 */
		if (singularException != null)
		{
			/* Just throw the exception, the real "open error"
			 * has already been displayed.
			 */
			throw singularException;
		}
		else if (allLockedExceptions)
		{
			/* if all of the files were locked, then instead of 
			 * a traditional "there was an error opening" message,
			 * provide a dialog saying that "these files are already open".
			 */
			throw new UnsupportedFileException(Strings.Get("OpenErrorLocked", new String[] {text}));
		}
		else
		{
			throw new UnsupportedFileException(Strings.Get("OpenError", new String[] {text}));
		}
	}
}
