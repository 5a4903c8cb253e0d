/*
 * Measures how often brush painting reaches the sampling point. ping counts calls and, at the
 * interval set by the debug.brushPollInterval preference, has one lazily created instance record
 * the time since its previous sample. After 300 intervals it prints their median and starts a new
 * batch.
 */
package com.t4l.ib.painttools;

import com.t4l.prefs.PreferenceManager;

import java.util.Arrays;

/** This class is used to tune brush drawing.
 */
public class BrushMetric {

	static BrushMetric instance;
	static int ctr = 0;
	
	public static void ping() {
		int max = PreferenceManager.roaming == null ? -1
				: PreferenceManager.roaming.getInt("debug.brushPollInterval", -1);
		if (max <= 0)
			return;
		
		// A poll interval of 3 samples on every fourth call, because ctr reads 0, 1 and 2 first
		// and then 3.
		if (ctr++ >= max) {
			if (instance == null)
				instance = new BrushMetric();
			instance.doPing();
			ctr = 0; 
		}
	}
	
	public static void reset() {
		if (instance != null)
			instance.doReset();
	}
	int SAMPLE_COUNT = 300;
	long[] intervals = new long[SAMPLE_COUNT];
	
	int index = 0;
	
	Long lastStamp;
	
	private BrushMetric() {}
	
	private void doPing() {
		Long currentStamp = new Long(System.currentTimeMillis());
		if (lastStamp != null) {
			long interval = currentStamp - lastStamp;
			intervals[index++] = interval;
		}
		lastStamp = currentStamp;
		
		if (index == intervals.length) {
			doReport();
			doReset();
		}
		
	}
	
	private void doReset() {
		index = 0;
	}
	
	private void doReport() {
		Arrays.sort(intervals);
		System.out.println("BrushMetric: median painting interval: " + intervals[intervals.length / 2]);
	}

}
