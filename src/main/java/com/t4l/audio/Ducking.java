package com.t4l.audio;

import com.t4l.math.ConstantFunction;
import com.t4l.math.Function;
import com.t4l.math.LinearPiecewiseFunction;
import com.t4l.math.NumberLine;
import com.t4l.math.NumberRange;
import com.t4l.prefs.PreferenceManager;

public class Ducking {
	
	public static float getDuckingVolume(){
		return PreferenceManager.roaming.getFloat("Audio.duckingVolume", 0.65f);
	}
	
	public static float getFadeDuration(){
		return PreferenceManager.roaming.getFloat("Audio.fadeDuration", 0.45f);
	}

	/**
	 * Returns a volume function that lowers the volume during the given ranges,
	 * fading down before each range and back up after it.
	 * @param nonDuckingNumberLine
	 * @return
	 */
	public static Function getDuckingVolumeFunction(NumberLine nonDuckingNumberLine){
	
		NumberRange[] ranges = nonDuckingNumberLine.getNumberRanges();
		
		// With no ranges the volume stays at 1 everywhere.
		if (ranges.length == 0) {
			return new ConstantFunction(1);
		}
		LinearPiecewiseFunction volumeFunction = new LinearPiecewiseFunction();
		
		float duckedVolume = getDuckingVolume(); 
		float fadeDuration = getFadeDuration();
		
		// The fade down starts one fade length before the first range, so the volume reaches the
		// ducked level just as that range begins.
		volumeFunction.add(ranges[0].getMin() - fadeDuration
				, 1.0);
		volumeFunction.add(ranges[0].getMin()
				, duckedVolume);
		
		double lastEndTime = ranges[0].getMax();
		
		for(int i = 1; i < ranges.length; i++){
			
			double startTime = ranges[i].getMin();
			
			// only fade back up if the gap is long enough for a fade out and in.
			if(startTime - lastEndTime > 2 * fadeDuration){
				volumeFunction.add(ranges[i - 1].getMax(), duckedVolume);
				volumeFunction.add(ranges[i - 1].getMax() + fadeDuration, 1.0);
				
				volumeFunction.add(ranges[i].getMin() - fadeDuration, 1.0);
				volumeFunction.add(ranges[i].getMin(), duckedVolume);
			}
			
			lastEndTime = ranges[i].getMax();
			
		}
	
		// After the last range the volume returns to 1 over one fade length.
		volumeFunction.add(ranges[ranges.length - 1].getMax(), duckedVolume);
		volumeFunction.add(ranges[ranges.length - 1].getMax() + fadeDuration, 1.0);
		
		return volumeFunction;
	}
}
