/*
 * Connects the export options dialog to a set of animation exporters. When an export is requested,
 * it asks for a destination on the event thread, optionally wraps the animation in a scaled
 * version, and picks the exporter whose format list matches the type. That exporter runs under an
 * optional shared lock while a progress task is shown. Separate-thread requests re-enter export
 * synchronously and mark the dialog busy meanwhile. The exporter list is built once and cached,
 * and it receives shared values through a properties table.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.io.location.IOLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.Lock;

import javax.swing.JFrame;

public class AnimationExportHandler {

	protected static final float SMALL_FONT_SIZE = 11f;

	/**
	 * Saved to its backups after each export that returns normally; the constructor adds the
	 * roaming preferences as a backup.
	 */
	PreferenceManager preferences = new PreferenceManager(Strings.Get("ExportDialogPreferencesTitle"), new Properties());
	AnimationExportOptions animationExportOptions;
	Animation animation;
	Lock exportLock;
	ApplicationFrame<?> appFrame;
	AnimationExporter[] exporters;

	public AnimationExportHandler(ApplicationFrame<?> container, Animation animation, Lock exportLock, int buttonsPerRow) {
		this.appFrame = container;
		setExportLock(exportLock);
		preferences.addBackup(PreferenceManager.roaming);				
		// The exporters are built here while animation is still null, so the table lacks document,
		// width and height at first. Each later export refreshes those entries through
		// getAnimationExporter.
		animationExportOptions = new AnimationExportOptions( appFrame, animation,buttonsPerRow,getAnimationExporters());
		animationExportOptions.addExportListener(new AnimationExportOptions.ExportListener() {
			public void exportRequested(String type, String typeOptions, boolean scale, int width, int height, boolean runInSeparateThread) {
				export(type, typeOptions, scale, width, height, runInSeparateThread);
			}
		});
		setAnimation(animation);

	}

	public void showDialog() {
		animationExportOptions.showDialog(appFrame); 
	}

	/**
	 * Carries one export request to another thread; a width of -1 means no scaling.
	 */
	private class ExportRunnable implements Runnable {
		String type;
		String options;
		int width;
		int height;

		public ExportRunnable(String type, String options, int width, int height) {
			this.type = type;
			this.options = options;
			this.width = width;
			this.height = height; 
		}
		
		/**
		 * The busy flag is cleared in finally, so the dialog leaves its busy state even if the
		 * export throws, for example when the user cancels.
		 */
		public void run() {
			animationExportOptions.setExportInProgress(true);
			try {
				boolean scale = true;
				if (width == -1) {
					scale = false;
				}
				export(type, options, scale, width, height, false);
			} finally {
				animationExportOptions.setExportInProgress(false);
			}
		}		
	}
	
	/**
	 * Waits until time milliseconds have passed by the wall clock, sleeping 1 ms per step and
	 * ignoring interruptions.
	 */
	private void sleep(long time) {
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis()-start < time) {
			long remaining = time-(System.currentTimeMillis()-start);
			if (remaining < 1) {
				remaining = 1;
			}
			try {
				Thread.sleep(1);
			} catch (Exception ex) {
			}
		}
	}

	public AnimationExportOptions getAnimationExportOptions() { 
		return animationExportOptions;
	}

    /**
     * Any suffix other than GIF, ignoring case, gets the movie title. The starting folder is the
     * configured videos folder, used only if it exists.
     */
    public static IOLocation showSaveVideoDialog(final JFrame frame, String name, String suffix) {
    	boolean savingMovie = false;    	
    	savingMovie = !suffix.equalsIgnoreCase("GIF");
    	String title = savingMovie ? Strings.Get("SaveMovieAs") : Strings.Get("SaveAs");
    	File initDir = null;
    	if (SystemConfiguration.myvideos != null) {
	    	initDir = new File(SystemConfiguration.myvideos);
	    	if (!initDir.exists()) {
	    		initDir = null;
	    	}
    	}
    	return NovelSavePaneUI.showDialog("publishDialog.type", frame, title, initDir, name, suffix, null);
    }	

	public IOLocation export(String type, String typeOptions, boolean scale, int width, int height, boolean runInSeparateThread) { 		
		// The image type is handled entirely by the image save pane; no exporter runs and null is
		// returned.
		if (type.equals("image")) {
			ImageSaveLocationPane d = new ImageSaveLocationPane(appFrame, appFrame.getDocumentEditor(),false);
			d.showDialog("publishDialog.type"); 
			return null;
		} 
		
    	if (runInSeparateThread) {
    		Thread t = new Thread(new ExportRunnable(type, typeOptions, width, height),"export-thread");
    		t.start();
    		return null;
    	}
    	
		TaskDescription td = null;	
		String fileType = type;
		String f_fileType = fileType;
		// The save dialog runs on the event dispatch thread while this thread waits for the chosen
		// location.
		IOLocation dest = MiscAWT.invokeAndWait(new MiscAWT.Invocation<IOLocation>() {
			public IOLocation invoke() {
				return showSaveVideoDialog(appFrame, animation.getName(), f_fileType);
			}
		});

		if (dest == null) { 
			// Cancellation is signalled by an exception rather than a null return, so the
			// preferences below are not saved.
			throw new UserCancelledException();
		}
		
		// True whenever appFrame is non-null, since instanceof is false only for null here.
		if (appFrame instanceof ApplicationFrame) {
			sleep(250);
			td = appFrame.createTaskDescription( 0, 100, Strings.Get("Exporting..."), Strings.Get("Exporting"));
		}		 	
		
		long startTime = System.currentTimeMillis();
		IOLocation result = null; 
		try {
			result = export( td,dest,type,typeOptions,scale,width,height);
		} finally {
			if (td != null) {
				td.finish();
			}			
			System.out.println("export took "+((System.currentTimeMillis()-startTime)/1000.0)+" seconds");
		}	
		// Reached only if the export returned normally; an exception skips saving the preferences.
		preferences.saveToBackups();
		return result;

   	}

	/**
	 * With scale set, the animation is wrapped so exporters see the requested size. Brick-aware
	 * animations keep that ability through their own scaled wrapper.
	 */
	public IOLocation export(TaskDescription taskDescription, IOLocation dest, String type, String options, boolean scale, int width, int height) {	
		Animation t = animation;
		IOLocation returnValue = null;
		if (scale) {
			if (animation instanceof BricAwareAnimation) {
				t = new ScaledBricAwareAnimation((BricAwareAnimation)animation,true,width,height,false);
			} else {
				t = new ScaledAnimation(animation,true,width,height,false);
			}
		}
		// Chooses the first exporter whose format list contains type, ignoring case.
		AnimationExporter e = getAnimationExporter(type);
    	Object groupKey = null;
    	// The lock keeps exports by holders of the same lock from overlapping. The group consumer
    	// is registered while the lock is held, and both are released in finally.
    	if (exportLock != null) exportLock.lock();
    	try {
	    	if (dest.getGroup() != null) {
	    		groupKey = dest.getGroup().addConsumer();
	    	}				
			returnValue = e.exportMovie(t,options,taskDescription,dest,preferences);
    	} finally {
    		if (exportLock != null) exportLock.unlock();
    		if (groupKey != null) {
    			dest.getGroup().releaseConsumer(groupKey); 
    		}
    	}
    	return returnValue; 
    }

    Hashtable<String, Object> properties = new Hashtable<String, Object>();
    /**
     * Refreshes the shared properties on every call, but builds the exporter array only on the
     * first call and reuses it afterwards.
     */
    protected AnimationExporter[] getAnimationExporters() {
		// Export resources to whatever animation exporters are in this application.
		if (animation != null) {
			properties.put("document",animation);
			properties.put("width", new Double(animation.getWidth()));
			properties.put("height", new Double(animation.getHeight()));
		} else {
			properties.remove("document");
			properties.remove("width");
			properties.remove("height");
		}
		// Each call stores a new, separate PreferenceManager, which is not the preferences field
		// passed to exportMovie.
		properties.put("preferences",new PreferenceManager(Strings.Get("ExportDialogPreferencesTitle"), new Properties()));
		properties.put("custom-size",new Boolean(false));
		properties.put("autohide-control-bar",new Boolean(true));
		properties.put("hide-student-name",new Boolean(false));
		if (exporters == null) {		
			Vector<AnimationExporter> list = new Vector<AnimationExporter>();
			boolean addedQT = false;
			// The QuickTime exporter is tried only when the preference allows it, and the
			// preference defaults to on only on Windows. Any Throwable from its constructor makes
			// the handler fall back to the other exporter.
			if (PreferenceManager.roaming.getBoolean("animation.export.enableQT", OSTricks.usingWindows)) {
				try {
					list.add(new QTAnimationExporter(appFrame,properties));
					addedQT = true;
				} catch (Throwable t) {}
			}
			if (!addedQT) {
					list.add(new BricAnimationExporter(appFrame,properties));
			}
			list.add(new GifAnimationExporter(appFrame,properties));

			// List order decides which exporter wins when several accept the same format in
			// getAnimationExporter.
			exporters = list.toArray(new AnimationExporter[list.size()]);
		}
    	return exporters;
	}
    

	protected AnimationExporter getAnimationExporter(String fileType) {
		AnimationExporter[] e = getAnimationExporters();
		for (int i = 0; i < e.length; i++) {
			String[] s = e[i].getExportFormats();
			for (int j = 0; j < s.length; j++) {
				if (s[j].equalsIgnoreCase(fileType)) {
					return e[i];
				}
			}				 
		}
		return null; 
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;		
		animationExportOptions.setAnimation(animation);
    	// With a null animation, the audio and GIF-size flags keep their previous values.
    	if (animation != null) {
			java.io.File[] audioFiles = animation.getAudioFiles();
			animationExportOptions.setAudioPresent (audioFiles != null && audioFiles.length > 0);
			animationExportOptions.setGifSizeFine(GifAnimationExporter.canExport(animation,animation.getWidth(),animation.getHeight()));
    	}		
	}
	
	public void setExportLock(Lock lock) {
		exportLock = lock;
	}
	
}
