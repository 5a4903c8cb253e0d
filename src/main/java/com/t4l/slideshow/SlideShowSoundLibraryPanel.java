/*
 * Provides an audio-only library panel, shown as icons without searching, dragging or the camera
 * and photo sources, that accepts only suffixes the audio filename filter allows. Choosing a sound
 * resolves it to a local file on a background thread, downloading URL entries to a temporary file,
 * then hands it to the editor as background sound on the event dispatch thread.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.slideshow.editor.SlideShowAudioEditor;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class SlideShowSoundLibraryPanel extends LibraryPanel {
	/**
	 * Receives the chosen background sound and supplies the header label factory passed to the
	 * superclass.
	 */
	SlideShowAudioEditor editor;
	
	@Override
	protected boolean allowDragging() {
		return false;
	}
	
	@Override
	public boolean isFileSuffixSupported(String suffix) {
		// The empty suffix is always accepted; otherwise a dummy name such as "test.mp3" for
		// suffix "mp3" is tested against the audio filter in the temp directory.
		return suffix.equals("") ||
			   getSupportedFilenameFilter().accept(FileManager.getTempDirectory(),"test."+suffix);
	}
	
	public SlideShowSoundLibraryPanel(ApplicationFrame frame, SlideShowAudioEditor editor) {
		super(frame,editor.getInspector().getHeaderLabelFactory(),true,false,false);
		this.editor = editor;
	}
	
	@Override
	public JPanel makeSearchPanel() {
		return super.makeSearchPanel();
	}
	
	@Override
	protected boolean allowSearching() {
		return false;
	}
	
	@Override
	protected Border createBorder() {
		return BorderFactory.createEmptyBorder();
	}
	
	@Override
	public LibraryViewPreference.Mode getViewMode(boolean interpretDefault) {
		return LibraryViewPreference.Mode.icon;
	}
	
	@Override
	public boolean allowDVCamera() {
		return false;
	}
	
	@Override
	protected boolean allowIPhoto() {
		return false;
	}
	
	@Override
	protected boolean allowPics4Learning() {
		return false;
	}

	
	@Override
	protected boolean shouldAddKey(String key) {
		// library.music is added without consulting the superclass.
		if ("library.music".equals(key))
			return true;
		// These five sources are kept only if the superclass accepts them; any other key is left
		// out.
		if ("library.sounds".equals(key) ||
			"library.itunes".equals(key) ||
			"library.mydocuments".equals(key) ||
			"library.mydesktop".equals(key) ||
			"library.directories".equals(key)) {
			return super.shouldAddKey(key);
		}
		return false;
	}
	
	@Override
	public String[] getSpecialKeys () {
		return new String[] {
			"library.mydocuments",
			"library.music",
			"library.itunes",
		};
	}
	
    @Override
	protected FilenameFilter getSupportedFilenameFilter() {
		return AudioUtilities.getFilenameFilter();
	}
	
	public void selectCurrentSound() {
		// Only a non-container resource label triggers selection; containers, other values and an
		// empty selection, since null fails instanceof, do nothing.
		Object sel = list.getSelectedValue();
		if (sel instanceof ResourceLabel) {
			ResourceLabel res = (ResourceLabel)sel;
			if (!res.isContainer()) {
				itemSelected(null);
			}
		}
	}

	/**
     * Sets the selected entry as the editor's background sound.
     *
     * @param name    the name or label for this entry
     * @param obj     the file object for this entry
     * @param p	      the point (canvas coordinates) to drop the image (if dropped)
     */
	@Override
	public void fileSelected ( final String name, final Object obj, Point2D p ) {
		// Resolving the file may download it, so this runs off the event dispatch thread and posts
		// the editor update back onto it.
		MiscAWT.runOffEventDispatchThread(false,new Runnable() {
			public void run() {
				File f = getSelectedSoundFile(name,obj);
				if (f != null) {
					final File chosenFile = f;
					MiscAWT.runInEventDispatchThread(false,new Runnable() {
						public void run() {
							editor.setBackgroundSound(true,chosenFile,name);
						}
					});
				}
			}

			// A File entry is returned as is and an ExtendedURL is downloaded to a temp file; any
			// other object, a cancelled download or a failed one yields null, and then no sound is
			// set.
			private File getSelectedSoundFile(String name, Object obj) {
				File f = null;
				if (obj instanceof File) {
					f = (File)obj;
				} else
				if (obj instanceof ExtendedURL) {
		            // Progress task from 0 to 100, labelled with the entry name.
		            TaskDescription td = frame.createTaskDescription(
		                                    0,100,
		                                    Strings.Get("SlideShow.ReadingFileText")+" "+name,
		                                    Strings.Get("SlideShow.ReadingFileTitle"));
					try {
						f = MiscIO.downloadURLToTempFile(((ExtendedURL)obj).getURL(),td);
						if (td.isCancelled()) {
							f = null;
						}
					} catch (Exception e) {
						ErrorManager.println(e);
						f = null;
					} finally {
						// Ends the progress task whether the download succeeds, is cancelled or
						// throws.
						td.finish();
					}
				} 
				return f;
			}
		});
	}
	
	@Override
	protected boolean supportsDefaultCategory() {
		return false;
	}
	
}
