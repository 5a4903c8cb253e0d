/*
 * Base class for animation exporters that render a movie to a temporary file and then copy or
 * upload it to a chosen location. exportMovie stores its inputs in the inherited properties map
 * and then calls export, which reads them back out of that map. export gets the destination from
 * the subclass, wraps the animation in a scaled version at the stored width and height, and has
 * the subclass write a temp file through exportAsTempFile. It then moves that file to the
 * destination, adjusting the destination's suffix if the temp file's suffix differs, and shows a
 * completion dialog. getDestination(String) lets a subclass take the stored destination or ask the
 * user for one.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit.ExportType;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.Exporter;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.io.SessionManager;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.DialogManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.SubmitSessionLogComponent;
import com.t4l.swing.warning.Warning;
import com.t4l.swing.warning.WarningDialog;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.FileDialog;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public abstract class AnimationExporter extends Exporter
{
	private AnimationExportSettings animationExportSettings = new AnimationExportSettings();
	
	public AnimationExporter(ApplicationFrame<?> appFrame, Hashtable<String, Object> properties)
	{
		super(appFrame, properties);
	}

	public abstract Object[] getMovieTypeDescription(String fileFormat, PreferenceManager prefs);
	
	public abstract boolean isMovieTypeEditable(String fileFormat);
	
	public abstract boolean editMovieType(String fileFormat, JFrame f, Animation document, PreferenceManager prefs);

	public IOLocation exportMovie(Animation animation, String exportType, TaskDescription td, IOLocation dest, PreferenceManager prefs)
	{

		// The option must be set before export runs, since export reads it back through
		// getExportSettings.
		getExportSettings().setOption(exportType);
		
		// Then set the export properties
		properties.put("document", animation);
		properties.put("preferences", prefs);
		properties.put("destination", dest);
		properties.put("taskDescription", td);

		// Taking width and height from the animation itself means the scaled wrapper in export
		// keeps the original size on this path.
		properties.put("width", animation.getWidth());
		properties.put("height", animation.getHeight());
		
		return export(appFrame);		
	}

	/**
	 * Returns the destination of the export operation.
	 */
	protected abstract IOLocation getDestination();
	
	@Override
	public final IOLocation export(final Component comp)
	{
		// This runs before the try block, so any exception it throws leaves export without the
		// cleanup and the completion dialog below.
		IOLocation dest = getDestination();

		Animation animation = (Animation)properties.get("document");
		TaskDescription taskDescription = (TaskDescription)properties.get("taskDescription");
		if (taskDescription == null)
		{
			// A created task description is stored back in properties, because the completion
			// runnable later reads it from there.
			taskDescription = appFrame.createTaskDescription("", Strings.Get("PixieExportDialog.fileDialogTitle"));
			properties.put("taskDescription", taskDescription);
		}
		PreferenceManager prefs = (PreferenceManager)properties.get("preferences");

		ExportType settings = getExportSettings().getOption();
		
		// Both keys must hold Number values here; exportMovie puts them in, and other callers of
		// export must do the same.
		int width = ((Number)properties.get("width")).intValue();
		int height = ((Number)properties.get("height")).intValue();


		// The Bric-aware wrapper is chosen when possible so that capability carries over to the
		// scaled animation.
		if(animation instanceof BricAwareAnimation)
		{
			animation = new ScaledBricAwareAnimation((BricAwareAnimation)animation, true, width, height, false);
		} else
		{
			animation = new ScaledAnimation(animation, true, width, height, false);
		}

		// A key is taken only when the destination has a group, and the finally block releases it
		// with the same test.
		Object locationConsumerKey = (dest !=null) && (dest.getGroup() != null) ? dest.getGroup().addConsumer() : null;

		/*
		 * Try to export/upload a movie. The temp movie file is deleted afterwards.
		 */
		try
		{
			String suffix = MiscIO.getSuffix(dest.getName());
			
			// Maps two suffixes to the names passed to exportAsTempFile, so "clip.3gp" yields
			// "3GPP" and "tape.dv" yields "DVC"; other suffixes pass through as they are.
			if(suffix.toUpperCase().equals("3GP"))
				suffix = "3GPP";
			if(suffix.toUpperCase().equals("DV"))
				suffix = "DVC";
			
			if(settings == ExportType.DEFAULT){
				settings = ExportType.USER_CHOICE;
			}
						
			TaskDescription uploadTask = null;
			// A progress subtask is created for any non-file destination, and for a file only when
			// it is on a different volume from the temp directory; otherwise null is passed to the
			// copy.
			if(dest instanceof FileLocation)
			{
				File file = ((FileLocation)dest).getFile();
				if(!MiscIO.isCommonVolume(file, FileManager.getTempDirectory()))
					uploadTask = taskDescription.createSubTask();
			} else
			{
				uploadTask = taskDescription.createSubTask();
			}
			
			File tempFile = exportAsTempFile(animation, taskDescription, suffix, settings, prefs, comp);
	
			try
			{
				// Determine if the file got renamed since the outset of the operation:
				// the temp file carries the suffix the movie was actually saved with
				String realSuffix = MiscIO.getSuffix(tempFile);
				// If the writer saved with another suffix, the destination is renamed to match.
				// For example, dest "movie.mp4" with temp file "x.mov" becomes "movie.mov", made
				// unique, and a rename warning is added.
				if(!realSuffix.equalsIgnoreCase(MiscIO.getSuffix(dest.getName())))
				{
					String nameWithoutSuffix = MiscIO.getFileNameWithoutSuffix(dest.getName());
					if(Sandbox.isActive())
					{
						// When the sandbox is active, the renamed file goes into the videos folder
						// from SystemConfiguration rather than beside the requested destination.
						String s = SystemConfiguration.myvideos + nameWithoutSuffix + "." + realSuffix;
						dest = new FileLocation(new File(s));
					} else
					{
						dest = dest.getParent().getChild(nameWithoutSuffix + "." + realSuffix);
					}
					dest = MiscIO.getUniqueFile(dest); // check for duplicate names
					taskDescription.addWarning(new Warning(new LocalizedString.Basic("VideoUpload.RenameWarning", dest.getName()), false));
				}
				dest.flush();
				
				// Any existing file at the destination is removed before the copy.
				if(dest.exists())
					dest.delete();
				
				long time = System.currentTimeMillis();
				if(dest instanceof K12ShareProjectLocation) {
					((K12ShareProjectLocation) dest).setExtension("frames.mov");
				}	
				MiscIO.copyAndDelete(tempFile, dest, uploadTask, comp);
				time = System.currentTimeMillis() - time;
				System.out.println("wrote/uploaded to " + dest.getPath()+" : " + time+" ms");
			} finally {
					// The temp file is deleted whether or not the copy succeeded.
					if(tempFile != null && tempFile.exists())
					tempFile.delete();
			}
			taskDescription.finish();
			
		}catch(UserCancelledException e){		
			// A user cancel is rethrown to the caller, while any other failure is printed and
			// cancels the task, and export still returns dest.
			throw e;
		}catch(Throwable t){
			t.printStackTrace();
			taskDescription.cancel();
		}finally{
			if(locationConsumerKey != null){
				dest.getGroup().releaseConsumer(locationConsumerKey);					
			}
			final IOLocation destIO = dest;
			// A K12Share destination counts as valid without a content check; any other
			// destination must exist and be non-empty.
			boolean destIsValid = dest instanceof K12ShareProjectLocation || (dest.exists() && (dest.length() > 0));

			if(taskDescription.isFinished() && destIsValid)
			{
				SwingUtilities.invokeLater(new Runnable(){
					public void run()
					{
						// While a modal FileDialog is open, the runnable queues itself again, so
						// the completion dialog waits until that dialog closes.
						if(WindowManager.isModalDialogShowing(FileDialog.class))
						{
							SwingUtilities.invokeLater(this);
						} else
						{
							TaskDescription taskDescription = (TaskDescription)properties.get("taskDescription");
							showPublishComplete(destIO, taskDescription.getWarnings());
						}
					}});
			}
																		
		}

		return dest;
	}

	/**
	 * Exports the animation by applying the given settings 
	 * to create a temp file and returns that temp file.
	 */
	protected abstract File exportAsTempFile(Animation animation, TaskDescription taskDescription, 
											String suffix, ExportType exportType, PreferenceManager prefs, Component comp) throws MovieExportException;

	
	@Override
	protected AnimationExportSettings getExportSettings()
	{
		return animationExportSettings;
	}
	
	protected void showPublishComplete(final IOLocation exportedLoc, final Warning[] warnings)
	{
		DialogManager.showLater(appFrame, new Runnable(){
			public void run()
			{
				// The Launch button is offered only for a non-null, non-FTP location.
				boolean launch = exportedLoc != null && !(exportedLoc instanceof FTPLocation);
				LocalizedButton launchButton = new LocalizedButton("Launch");
				LocalizedButton okButton = new LocalizedButton("OK");
				
				boolean submittableWarnings = WarningDialog.canSubmit(warnings);
				SubmitSessionLogComponent submit = new SubmitSessionLogComponent("Publish Complete Warning", "Publish Complete Warning", true, null);
				
				LocalizedButton[] buttons;
				String text;
				
				if(launch)
				{
					buttons = new LocalizedButton[] {launchButton, okButton};
					text = Strings.Get("FinishedMessage");
				} else
				{
					buttons = new LocalizedButton[] {okButton};
					text = Strings.Get("FinishedMessageNoLaunch");
				}
				
				// The warning header is shown only when there is at least one warning.
				String warningHeader = (warnings.length == 0) ? null : Strings.Get("VideoExport.ErrorDescription");
				JComponent content = WarningDialog.createWarningContent(text, warningHeader, warnings, true);
				
				JComponent[] leftControls = new JComponent[0];
				// The submit-log control appears only when session log upload is allowed and the
				// warnings can be submitted.
				if(SessionManager.canUploadSessionLog() && submittableWarnings)
				{
					leftControls = new JComponent[] {submit};
				}
				DialogFooter dialogFooter = new DialogFooter(leftControls,
															 buttons,
															 true,
															 buttons[0]);
				QDialog dialog = new QDialog(appFrame, Strings.Get("FinishedExportingDialogTitle"), MessageDialog.INFORMATION_ICON, content, dialogFooter, true);
				dialog.pack();
				dialog.setLocationRelativeTo(appFrame);
				dialog.setVisible(true);

				// Short-circuit evaluation means the file is opened only when Launch was pressed;
				// a failed open only prints an error.
				if(dialog.getSelectedButton() == launchButton && !OSTricks.open(exportedLoc))
				{
					System.err.println(Strings.Get("OpenError", exportedLoc.getPath()));
				}
			}});
	}
	
	/**
	 * Returns the location to which the exporter is to export, 
	 * which is either grabbed from the given prop or acquired using
	 * a export dialog.
	 */
	protected IOLocation getDestination(final String fileType)
	{
		IOLocation destProperty = (IOLocation)properties.get("destination");
		
		if(destProperty == null)
		{
			// A one-element array lets the anonymous runnable hand the chosen location back to
			// this method.
			final IOLocation[] dest = new IOLocation[1];	
			final Animation animation = (Animation)properties.get("document");

			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					dest[0] = AnimationExportHandler.showSaveVideoDialog(appFrame, animation.getName(), fileType);
				}
			});
			
			// A null choice from the save dialog is treated as a user cancel.
			if(dest[0] == null)
				throw new UserCancelledException();
			return dest[0];
		} else
		{
			return destProperty;
		}
	}
}
