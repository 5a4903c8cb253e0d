/*
 * Holds the volume curve of one audio entry and, when ducking applies, a ducking curve built from
 * its grandparent animation's non-ducking ranges, both as protected fields for subclasses.
 */
package com.t4l.audio;

import com.t4l.math.Function;
import com.t4l.visual.animation.VisualTreeAnimation;

public abstract class BasicPlaybackIterationListener implements
		AudioPlaybackPlan.PlaybackIterationListener {

	protected Function volumeFunction;
	/**
	 * Stays null unless every ducking condition checked in the constructor holds.
	 */
	protected Function duckingFunction;
	
	public BasicPlaybackIterationListener(AudioEntry audioEntry, boolean includeDucking) {
		
		volumeFunction = audioEntry.getVolumeFunction();
		if(includeDucking && audioEntry.isDucking()
				&& audioEntry.getParent() != null && audioEntry.getParent().getParent() instanceof VisualTreeAnimation){
			VisualTreeAnimation anim = (VisualTreeAnimation)audioEntry.getParent().getParent();
			duckingFunction = Ducking.getDuckingVolumeFunction(anim.getNonDuckingAudioEntryNumberLine());
		}
	}

}
