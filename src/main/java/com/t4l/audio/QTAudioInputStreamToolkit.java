/*
 * Decodes audio files that QuickTime can open into Java Sound AudioInputStream objects. Depending
 * on two roaming preferences, a file is first resampled into a WAV copy and may then be handed to
 * the Java Sound toolkit. Otherwise the file's sound track is read through QuickTime and wrapped
 * in a SoundMediaInputStream. Failures are printed and yield null rather than an exception.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;

public class QTAudioInputStreamToolkit extends AudioInputStreamToolkit 
{
	public QTAudioInputStreamToolkit() 
	{
		super(QTAudioToolkit.SUFFIXES);
		
		// Construction fails when QuickTime for Java is not usable, so the toolkit cannot be
		// created on such a machine.
		if (!QTMiddleMan.isQTJavaWorking())
		{
			throw new java.lang.RuntimeException(
				"QTAudioInputStreamToolkit " +
				"will not load because " +
				"QTMiddleMan suggests " +
				"that QTJ is not correctly " +
				"set up on this computer."
			);			
		}
	}
	
	@Override
	public AudioInputStream getAudioInputStream(File audioFile, boolean blockUntilAvailable)
	{
		// Loading here always blocks; a caller that will not wait gets null at once.
		if (!blockUntilAvailable)
		{
			return null;
		}
		
		AudioInputStream audioIn = null;
		
		try 
		{
			File convertedWAVFile = null;
			
			// On by default. A failed resample is logged once and the original file is read
			// instead.
			if (PreferenceManager.roaming.getBoolean("quicktime.convertAudioToWav",true)) 
			{
				try 
				{	
					convertedWAVFile = MiscQT.resampleAudioFile(
						audioFile, AudioUtilities.VALUE_QUALITY_DEFAULT
					);
					
					audioFile = convertedWAVFile;
				} 
				catch (Exception e) 
				{
					ErrorManager.printOnce(e);
				}									
			} 
			
			// Unless the QuickTime reader is enabled (off by default), Java Sound reads the
			// converted file first and its stream is returned when non-null. Otherwise reading
			// falls through to QuickTime.
			if (!PreferenceManager.roaming.getBoolean("quicktime.enableAudioReader",false))
			{
				try
				{
					JavaAudioInputStreamToolkit javaToolkit = 
						new JavaAudioInputStreamToolkit();
						
					audioIn = javaToolkit.getAudioInputStream(convertedWAVFile,true);
					
					if (audioIn != null)
					{
						return audioIn;	
					}
				}
				catch (Exception les)
				{
					// fall back to reading through QuickTime
					ErrorManager.printOnce(les);
				}	
			}
			
			
			int soundMediaCtr = 0;
			Movie movie = MiscQT.readMovie(audioFile);
			
			for (int trackIndex = 0; trackIndex < movie.getTrackCount(); ++trackIndex)
			{
				// QuickTime track indices start at 1.
				Track t = movie.getTrack(trackIndex+1);					
				Media media = t.getMedia();
				
				if (media instanceof SoundMedia)
				{
					soundMediaCtr++;
				}
			}
			
			// Files with more than one sound track are rejected; with exactly one, the loops below
			// pick it.
			if (soundMediaCtr > 1)
			{
				return null;
			}		
			
			SoundMedia sound = null;	
				
			for (int trackIndex = 0; trackIndex < movie.getTrackCount(); ++trackIndex)
			{
				Track t = movie.getTrack(trackIndex+1);					
				Media media = t.getMedia();
				
				if (media instanceof SoundMedia)
				{
					sound = (SoundMedia)media;
				}
			}
			
			sound = null;	
				
			for (int trackIndex = 0; trackIndex < movie.getTrackCount(); ++trackIndex)
			{
				Track t = movie.getTrack(trackIndex+1);					
				Media media = t.getMedia();
				
				if (media instanceof SoundMedia)
				{
					sound = (SoundMedia)media;
				}
			}
			
			// A movie with no sound track gives null.
			if (sound == null)
			{
				return null;
			}
			
			int sampleSizeInBits = ((SoundDescription)sound.getSampleDescription(1)).getSampleSize();
			int channels = ((SoundDescription)sound.getSampleDescription(1)).getNumChannels();
			
			int sampleCount = sound.getSampleCount();
			
			float sampleRate = ((SoundDescription)sound.getSampleDescription(1)).getSampleRate();  
			
			// Samples are signed except at 8 bits, and big-endian. For example, 16-bit stereo at
			// 44100 Hz gives AudioFormat(44100, 16, 2, true, false).
			AudioFormat audioFormat = new AudioFormat(sampleRate, sampleSizeInBits, channels, sampleSizeInBits != 8,false);
			
			QTAudioToolkit.SoundMediaInputStream inputStream = new QTAudioToolkit.SoundMediaInputStream(sound,movie,audioFormat);
			
			
			// The converted WAV copy is deleted through the stream's finalize hook rather than
			// here, since the movie being read comes from that copy.
			if (convertedWAVFile != null)
			{
				inputStream.addFinalizeHook(
					new QTAudioToolkit.DeleteFileRunnable(
						convertedWAVFile
					)	
				);
			}
			
			
			// The sample count becomes the stream's length in frames.
			audioIn = new AudioInputStream(
				inputStream, 
				audioFormat,
				sampleCount
			);
		}
		catch (StdQTException sqte)
		{ 
			sqte.printStackTrace();
			audioIn = null;
		}
		catch (QTException qte)
		{
			qte.printStackTrace();
			audioIn = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			audioIn = null;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			audioIn = null;
		}
		
		
									
		return audioIn;
	}
}
