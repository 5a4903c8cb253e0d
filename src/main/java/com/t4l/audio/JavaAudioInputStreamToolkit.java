/*
 * Supplies audio input streams through Java Sound for files whose suffix is in a list taken from
 * preferences. The list is fixed when the class loads and checked first by the superclass; the
 * file header is then parsed to confirm that the system can read it. Stream creation returns null
 * on a read failure and reports the error instead of throwing.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.spi.mpeg.sampled.file.MpegAudioFileFormat;

public class JavaAudioInputStreamToolkit extends AudioInputStreamToolkit {

	public static final String[] SUFFIXES;
	
	/**
	 * Default space-separated list, replaced by the stored preference when preferences are
	 * available.
	 */
	private static String ALL_SUFFIXES = "wav wave aif aiff mp3";
	
	static{
		//the suffixes are read from the preferences once, when the class loads.
		if(PreferenceManager.roaming != null){
			ALL_SUFFIXES = PreferenceManager.roaming.getString("java.supportedAudio", ALL_SUFFIXES);
		}//end if
		SUFFIXES = ALL_SUFFIXES.split(" ");
	}
	
	public JavaAudioInputStreamToolkit() {
		super(SUFFIXES);
	}

	public boolean isSupported(File file) {

		if (!super.isSupported(file))
			return false;

		try {
			
			// Parsing the header here means a file with a listed suffix but unreadable contents is
			// rejected before any playback is attempted.
			AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
			
			String fileType = MiscIO.getSuffix(file);
			
			if ("wav".equals(fileType)
					&& (format instanceof MpegAudioFileFormat)
					) {
				//a .wav file that actually contains MP3 data is not supported
				return false;
			}//end if
			
			return true;

		} catch (UnsupportedAudioFileException e) {
			System.err.println("file: " + file.getAbsolutePath()
					+ " file.exists(): " + file.exists() + " file.length(): "
					+ file.length());
			ErrorManager.println(e);
			return false;
		} catch (IOException e) {
			System.err.println("file: " + file.getAbsolutePath()
					+ " file.exists(): " + file.exists() + " file.length(): "
					+ file.length());
			ErrorManager.println(e);
			return false;
		}

	}// end method

	public AudioInputStream getAudioInputStream(File audioFile,
			boolean blockUntilAvailable) {
		try {
			return AudioSystem
					.getAudioInputStream(audioFile);
		} catch (UnsupportedAudioFileException e) {
			ErrorManager.printOnce("JavaAudioToolkit: unsupported file: "
					+ audioFile.getAbsolutePath());
			// Callers receive null instead of an exception for unsupported or unreadable files, so
			// they must check for it.
			return null;
		} catch (IOException e) {
			System.err
					.println("JavaAudioToolkit: failed to create AudioInputStream, this error is ignored:");
			ErrorManager.println(e);
			return null;
		}

	}

}
