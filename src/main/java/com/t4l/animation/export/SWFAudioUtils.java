/*
 * Checks whether an audio file can be loaded as SWF sound, and resamples an AudioEntry at low
 * quality when it cannot or when its duration looks changed.
 */
package com.t4l.animation.export;

import com.flagstone.transform.util.FSSoundConstructor;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.io.File;

public class SWFAudioUtils {
	
	public static boolean testAudioFile(File file) {
		// Only wav and mp3 suffixes pass, compared case-insensitively; any exception from setSound
		// is logged once and reported as false.
		String end = MiscIO.getSuffix(file).toLowerCase();
		if (!end.equals("wav") && !end.equals("mp3")) {
			return false;
		}
		FSSoundConstructor fsc = new FSSoundConstructor();
		try {
			fsc.setSound(file.getAbsolutePath());
			return true;
		} catch(Exception e) {
			ErrorManager.printOnce(e);
			return false;
		}
	}

	// Resamples the audio at low quality when its file was modified or cannot
	// be loaded as SWF sound; returns whether the result is usable.
	public static boolean resampleAudio(AudioEntry audio) {
		try {
			// A duration differing from the natural duration counts as modified only when the
			// entry is not looping.
			boolean isUnderlyingFileModified = audio.getDuration() != audio.getNaturalDuration() && !audio.isLooping();
			
			if (isUnderlyingFileModified || !testAudioFile(audio.getFile())) {
				
				AudioUtilities.resampleAudioEntry(audio, AudioUtilities.VALUE_QUALITY_LOW);
				
				if (testAudioFile(audio.getFile())) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} catch(Exception e) {
			ErrorManager.println(e);
			return false;
		}
		
	}
}
