/*
 * Gathers image files, either the open documents after they are saved or the images in a folder or
 * file the user picks, writes their absolute paths to a list file and launches WebBlender or Share
 * on it. launchShare stores the host frame and the mode in static fields and runs
 * launchShareRunnable on a new thread, and dialogs are posted back to the event thread through
 * MiscAWT. The application path is resolved before any file is collected, so a missing application
 * ends the launch before the user is asked anything. On Windows the list file goes to
 * WinJNI.launchProcess; on Mac the list is written to the fixed OSX_LAUNCH_FILELIST path and only
 * the application is opened, while elsewhere the path and list file are passed as arguments.
 */
package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Vector;

public class ShareLauncher
{
	/**
	 * Set by launchShare and read by the worker thread, so it holds the frame from the most recent
	 * call.
	 */
	static ApplicationFrame host;

	static private class ShareNotFoundException extends Exception
	{
		ShareNotFoundException(String message)
		{
			super(message);
		}
	}

	/**
	 * True takes the files from the open documents; false asks the user for a folder.
	 */
	static boolean currentFiles = false;

	public static void launchShare(ApplicationFrame host, boolean currentFiles)
	{
		ShareLauncher.host = host;
		ShareLauncher.currentFiles = currentFiles;
		// The whole launch runs off the calling thread; UI work inside it is handed to the event
		// thread.
		Thread t = new Thread(launchShareRunnable);
		t.start();
	}

	static Runnable launchShareRunnable = new Runnable()
	{
		public void run()
		{
			String sap = null;
			try
			{
				sap = getShareApplicationPath();
			} catch (ShareNotFoundException sfne)
			{
				ErrorDialog.show(sfne.getMessage());
				return;
			} catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
			File[] filelist = null;
			// UserCancelledException from either source is not caught here, so it ends the thread
			// with nothing launched.
			if (currentFiles) filelist = getCurrentFiles();
			else filelist = getFilesFromFolder();
			// An empty result, such as a folder with no accepted images, only shows a message on
			// the event thread.
			if ((filelist == null) || (filelist.length == 0))
			{
				MiscAWT.invokeLater(new Runnable()
				{
					public void run()
					{
						MessageDialog.showMessageDialog(host, Strings.Get("Share.NoSupportedFiles"));
					}
				});
			} else
			{
				File temp = createSharingFile(filelist);
				// createSharingFile answers null after any write failure.
				if (temp == null) throw new RuntimeException("Something went wrong.");
				else
				{
					launchApplication(sap, temp);
				}
			}
		}

		private void launchApplication(String sap, File temp)
		{
			if (OSTricks.usingWindows) launchWindowsApplication(sap, temp);
			else launchUnixApplication(sap, temp);
		}

		private void launchUnixApplication(final String sap, final File temp)
		{
			// This flag only picks which error message is shown; an unset preference counts as
			// Share here.
			final boolean usingShare = PreferenceManager.roaming.getString("share.application", "share.application.share").equals("share.application.share");
			String[] commandLine = getCommandLine(sap, temp, usingShare);
			try
			{
				Process p = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
				// The process's standard error is merged into its standard output, so one stream
				// carries all terminal text.
				InputStream in = p.getInputStream();
				// Terminal output, errors included, is read to its end before the wait, so the
				// process never blocks on a full pipe; it is shown only when the exit code is nonzero.
				String output = new String(MiscIO.readInputStream(in, null, -1));
				int i = p.waitFor();
				if (i != 0)
				{
					//error
					String commandText = "[";
					// Quotes each argument and trims the last ", ", giving for example ["open",
					// "-a", "/Applications/X"].
					for (int j = 0; j < commandLine.length; j++)
					{
						commandText += "\"" + commandLine[j] + "\", ";
					}
					if (commandLine.length > 0) commandText = commandText.substring(0, commandText.length() - 2);
					commandText += "]";
					System.err.println("After calling " + commandText + " the following output from the terminal was received:\n" + output + "\n<end of terminal output>");
					MiscAWT.invokeLater(new Runnable()
					{
						public void run()
						{
							if (usingShare) MessageDialog.showErrorDialog(host, Strings.Get("PixieFrame.ErrorLaunchingShare"));
							else MessageDialog.showErrorDialog(host, Strings.Get("PixieFrame.ErrorLaunchingWebBlender"));
						}
					});
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private String[] getOSXCommandLine(String shareApplicationPath)
		{
			// Only the application is named; the list file is not on this command line.
			return new String[]{"open", "-a", shareApplicationPath};
		}

		private String[] getCommandLine(String shareApplicationPath, File sharingFile, boolean usingShare)
		{
			// Windows is launched through launchWindowsApplication and never reaches this method.
			if (OSTricks.usingWindows) throw new IllegalStateException("getCommandLine does not apply to Windows platforms");
			else if (OSTricks.usingMac)
			{
				return getOSXCommandLine(shareApplicationPath);
			} else
			{
				return getGenericCommandLine(shareApplicationPath, sharingFile);
			}
		}

		private String[] getGenericCommandLine(String shareApplicationPath, File sharingFile)
		{
			return new String[]{shareApplicationPath, sharingFile.getAbsolutePath()};
		}

		private void launchWindowsApplication(String sap, File temp)
		{
			WinJNI.launchProcess(new File(sap), temp.getAbsolutePath());
		}

		private File createSharingFile(File[] filelist)
		{
			File temp = null;
			try
			{
				// On Mac the fixed path is deleted and recreated so no earlier list survives;
				// elsewhere each launch gets a new temp file named files*.list.
				if (OSTricks.usingMac)
				{
					temp = new File(ApplicationFrame.OSX_LAUNCH_FILELIST);
					if (temp.exists()) temp.delete();
					temp.createNewFile();
				} else
				{
					temp = File.createTempFile("files", ".list");
				}
				FileOutputStream fout = new FileOutputStream(temp);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fout));
				// One absolute path per line with the platform line separator, in the default
				// charset; each path is also echoed to stdout.
				for (int i = 0; i < filelist.length; i++)
				{
					out.write(filelist[i].getAbsolutePath());
					out.newLine();
					System.out.println(filelist[i].getAbsolutePath());
				}
				out.close();
				fout.close();
			} catch (Exception e)
			{
				System.err.println(e);
				temp = null;
			}
			return temp;
		}
	};

	/**
	 * <p>Finds the path of the viewing application, WebBlender or Share, chosen by the
	 * "share.application" preference (WebBlender by default).</p>
	 *
	 * @return The path of the application.
	 *
	 * @throws ShareNotFoundException if no application could be found.
	 */
	public static String getShareApplicationPath() throws Exception {
		// An unset preference counts as WebBlender.
		boolean useWebBlender = PreferenceManager.roaming.getString("share.application", "share.application.webblender").equals("share.application.webblender");
		String path = getShareApplicationPath(useWebBlender);
		if (path == null) {
			String app = "Share";
			if (useWebBlender) {
				app = "WebBlender";
			}
			String msg = Strings.Get("PixieFrame.UnableToLaunch") + app + Strings.Get("PixieFrame.MakeSureThat") + Strings.Get("PixieFrame.IsProperlyInstalled", app);
			throw new ShareNotFoundException(msg);
		}
		return path;
	}

	/**
	 * <p>Requests the launch path to either the viewing application WebBlender or Share.</p>
	 * <p>If WebBlender is not found, Share is used as a backup. If this is not wanted, use {@link #getShareApplicationPath(boolean, boolean)}&nbsp;with the second value passed as "<code>false</code>".</p>
	 *
	 * @param usingWebBlender Whether WebBlender should be the application launched.
	 * @see #getShareApplicationPath(boolean, boolean)
	 */
	public static String getShareApplicationPath(boolean usingWebBlender)
	{
		return getShareApplicationPath(usingWebBlender, true);
	}

	/**
	 * @param usingWebBlender Whether WebBlender should be returned (or if Share is <em>not</em> returned).
	 * @param allowShareBackup If WebBlender isn't found, allows Share to be returned as a backup.
	 */
	public static String getShareApplicationPath(boolean usingWebBlender, boolean allowShareBackup)
	{
		String ret = null;
		if (usingWebBlender)
		{
			ret = SystemConfiguration.getApplicationPath("WebBlender", -1);
		}
		// Share is tried when WebBlender was not asked for, or when it was asked for, was not
		// found and backup is allowed; usingWebBlender is then set false so the preference saved
		// below names Share.
		if (!usingWebBlender || ((ret == null) && allowShareBackup))
		{
			usingWebBlender = false;
			ret = SystemConfiguration.getApplicationPath("WebBlender Share", -1);
		}
		if (ret != null)
		{
			// The preference is written only when it was unset and an application was found, so a
			// saved choice is never replaced; for example, unset with WebBlender missing and Share
			// found stores share.application.share.
			String savedValue = PreferenceManager.roaming.getString("share.application", null);
			if (savedValue == null)
			{
				if (usingWebBlender)
				{
					PreferenceManager.roaming.setString("share.application", "share.application.webblender");
				} else
				{
					PreferenceManager.roaming.setString("share.application", "share.application.share");
				}
			}
		}
		return ret;
	}

	private static File[] getCurrentFiles()
	{
		// Runs on the worker thread. A first pass only checks whether any editor is dirty or has
		// no file; if so the user is asked once, then a second pass selects and saves each such
		// editor and collects every editor's file, in editor order.
		DocumentManager docManager = host.getDocumentManager();
		int docs = docManager.getDocumentEditorCount();
		//ask each file if it was saved and if it has been altered since
		boolean needtosave = false;
		for (int i = 0; i < docs; i++)
		{
			DocumentEditor de = docManager.getDocumentEditor(i);
			File saved = null;
			if (de.getSaveModel() instanceof DocumentEditor.FileSaveModel)
			{
				saved = ((DocumentEditor.FileSaveModel) de.getSaveModel()).getFile();
			}
			if (de.isDirty() || (saved == null))
			{
				needtosave = true;
			}
		}
		if (needtosave)
		{
			int res = MessageDialog.showQuestionDialog(host, Strings.Get("PixieFrame.SaveAllOpen"), MessageDialog.NO_YES_OPTIONS);
			// Only answer 1 goes on; any other answer cancels the whole launch.
			if (res != 1)
			{
				throw new UserCancelledException();
			}
		}

		//make sure all files are saved
		try
		{
			// A 50 ms pause before saving starts; an interrupt just yields and carries on.
			Thread.sleep(50);
		} catch (InterruptedException e)
		{
			Thread.yield(); //OK.
		}
		Vector savedFiles = new Vector();
		for (int i = 0; i < docs; i++)
		{
			DocumentEditor de = docManager.getDocumentEditor(i);
			// Each editor is made the selected one before its save is requested.
			docManager.setSelectedDocumentEditor(de);
			File saved = null;
			if (de.getSaveModel() instanceof DocumentEditor.FileSaveModel)
			{
				saved = ((DocumentEditor.FileSaveModel) de.getSaveModel()).getFile();
			}
			if (de.isDirty() || (saved == null))
			{
				de.requestSave(false);
			}
			// The file is read again because requestSave may have just given the editor one.
			if (de.getSaveModel() instanceof DocumentEditor.FileSaveModel)
			{
				saved = ((DocumentEditor.FileSaveModel) de.getSaveModel()).getFile();
			}
			// Still no file after the save request means no file was chosen, which cancels the
			// launch.
			if (saved == null)
			{
				//user pressed cancel
				throw new UserCancelledException();
			} else
			{
				savedFiles.add(saved);
			}
			try
			{
				// A 50 ms pause between editors, with the same handling of interrupts as above.
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
				Thread.yield(); //OK.
			}
		}
		return (File[]) savedFiles.toArray(new File[savedFiles.size()]);
	}

	private static File[] getFilesFromFolder()
	{
		// The one-element array lets the runnable on the event thread hand the choice back to this
		// thread.
		final File[] chosenFile = new File[1];
		try
		{
			// invokeAndWait blocks the worker until the dialog closes; a failure here is treated
			// like a cancel.
			MiscAWT.invokeAndWait(new Runnable()
			{
				public void run()
				{
					File file = MiscFileDialog.openFolderDialog(null, host, null);
					if (file == null) chosenFile[0] = null;
					else chosenFile[0] = file;
				}
			});
		} catch (Exception e)
		{
			ErrorManager.println(e);
			chosenFile[0] = null;
		}
		if (chosenFile[0] == null)
		{
			throw new UserCancelledException();
		}

		File[] filelist;
		// A folder's entries are sorted with NaturalFileComparator(true); a single chosen file
		// becomes a list of one.
		if (chosenFile[0].isDirectory())
		{
			filelist = chosenFile[0].listFiles();
			Arrays.sort(filelist, new NaturalFileComparator(true));
		} else
		{
			filelist = new File[]{chosenFile[0]};
		}
		Vector usableFiles = new Vector();
		FilenameFilter imageFilter = Tech4Learning.getGraphicImageFileFilter();
		// Keeps non-directory, non-null entries that the image filter accepts, in sorted order;
		// the result can be empty.
		for (int i = 0; i < filelist.length; i++)
		{
			if (filelist[i] != null)
			{
				if (!filelist[i].isDirectory() && imageFilter.accept(filelist[i], filelist[i].getName()))
				{
					usableFiles.add(filelist[i]);
				}
			}
		}
		filelist = (File[]) usableFiles.toArray(new File[usableFiles.size()]);
		return filelist;
	}

}
