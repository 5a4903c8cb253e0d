package com.t4l.audio;

import java.io.File;

public abstract class BasicAudioToolkit extends AudioToolkit {

	public BasicAudioToolkit() {}
	
	public BasicAudioToolkit(String[] fileSuffixes) {
		super(fileSuffixes);
	}

	/**
	 * Final, so every toolkit runs the same null checks, support check and blocking wait around
	 * its own doPlay.
	 */
	public final Playback play(AudioEntry audio, AudioPlaybackPlan.PlaybackIteration iteration) {
		if (audio == null)
			throw new NullPointerException();
		
		if(iteration == null)
			throw new NullPointerException();
	
		File file = audio.getFile();
		if(!isSupported(file))
			return BadPlayback.UNSUPPORTED;
		
		try{
			Playback returnValue = doPlay(audio, iteration);
			
			//if the playback was unsuccessful, return it (i.e. unsupported or broken).
			if(!(returnValue instanceof GoodPlayback))
				return returnValue;
			
			//otherwise, block until finished.
			GoodPlayback playback;
			
			try{
				iteration.blockUntilFinished(audio);
				return returnValue;//i.e. good playback
			}catch(AudioPlaybackPlan.PrematureStop stop){
				playback = GoodPlayback.PREMATURE_STOP;
			}//end try/catch
			
			return playback;
		}catch(UnsupportedOperationException e){
			return BadPlayback.UNSUPPORTED;
			
		}catch(Exception e){
			e.printStackTrace();
			return BadPlayback.ERROR;
		}//end try/catch
		
		
	}//end method
	
	protected abstract Playback doPlay(AudioEntry audio, AudioPlaybackPlan.PlaybackIteration iteration) 
		throws UnsupportedOperationException, Exception;
}//end class
