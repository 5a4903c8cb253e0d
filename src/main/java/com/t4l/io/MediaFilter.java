package com.t4l.io;

import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.image.ImageUtilities;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * A Filter to be used by a JFileChooser or File.listFiles()
 * to allow just those media files that can be opened with the settings specified.
 */
public class MediaFilter extends FileFilter implements FilenameFilter, java.io.FileFilter{

	boolean allowImages, allowMovies, allowAudio;
	String[] extras;

	/**
	 * Will allow just those file types that we know can
	 * be handled by this platform.
	 */
	public MediaFilter(boolean allowImages, boolean allowMovies, boolean allowAudio, String[] extras){
		this.allowImages = allowImages;
		this.allowMovies = allowMovies;
		this.allowAudio = allowAudio;
		// Extra types are lower-cased once here so accept can compare them with equals.
		this.extras = new String[extras.length];
		for (int i=0; i<extras.length; i++)
			this.extras[i] = extras[i].toLowerCase();
	}

	public String getDescription(){
		java.util.TreeSet list = new java.util.TreeSet();
		if(extras!=null){
			for (int i=0; i<extras.length; i++)
				list.add(extras[i]);
		}
		String[] array = (String[])list.toArray(new String[list.size()]);
		// For extras {"pdf","doc"} with media allowed this gives "Supported mediadoc,  and pdf
		// documents".
		String s = "";
		if (allowImages || allowMovies || allowAudio)
			s = "Supported media";
		if (array.length == 1){
			s = s + " and " + array[0] +" documents";
		}else if(array.length==0){
			s = s + "";
		}else{
			for (int i=0;i<array.length-1;i++) {
				s = s + array[i] +", ";
			}
			s = s + " and " + array[array.length-1] + " documents";
		}
		return s;
	}

	public boolean accept(File file){
		String type = MiscIO.getFileType(file, true);

		// Applications are rejected before the directory check, so a directory reported as "APPL"
		// is also hidden.
		if (type.equals("APPL"))	// ignore applications
			return false;

		if (file.isDirectory())
			return true;
		if (allowMovies && MovieUtilities.supportsReadingFileType(type))
			return true;
		if (allowImages && ImageUtilities.supportsReadingFileType(type))
			return true;
		if (allowAudio && AudioUtilities.supportsReadingFileType(type))
			return true;
		// Extras only match file types that are lower case, since they were lower-cased in the
		// constructor.
		if (extras!=null)
		for (int i=0; i<extras.length; i++){
			if (type.equals(extras[i]))
				return true;
		}
		return false;
	}

	/**
	 * Provide a means for this to be used as a
	 * FilenameFilter for JDK components.
	 */
	public final boolean accept(File dir, String name){
		File file = new File(dir, name);
		return accept(file);
	}

}
