/*
 * Samples, at a fixed interval, the stack traces of every thread whose name fully matches a regex,
 * and collects them into a shared list. A dedicated thread sets running and started under the
 * profiler's lock, then loops between sleep and sample until stop clears running. Because the
 * sample comes after the sleep, one more sample is taken after stop if it lands during a sleep. At
 * most 9,999 traces are kept, and later matches only print progress messages.
 */
package com.t4l.debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ThreadProfiler {

	public static final String PROFILER_THREAD_NAME="T4L Thread Profiler";

	List<StackTraceElement[]> samples=new ArrayList<StackTraceElement[]>();
	
	boolean running=false,started=false;
	
	Pattern namePattern;
	int millisDelay;
	
	public ThreadProfiler(String threadNamePattern,int millisDelay) {
		this.namePattern=Pattern.compile(threadNamePattern);
		this.millisDelay=millisDelay;
	}
	
	Thread thread=new Thread(PROFILER_THREAD_NAME) {
		
		@Override
		public void run() {
			synchronized (ThreadProfiler.this) {
				running=true;
				started=true;
			}
			while (running) {
				try {
					sleep(millisDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
					running=false;
				}
				sample();
			}
		}
	};


	int sampleCtr=0;

	
	public void sample() {
		Map<Thread,StackTraceElement[]> map=Thread.getAllStackTraces();
		Iterator<Thread> i=map.keySet().iterator();
		while (i.hasNext()) {
			Thread thread=i.next();
			// matches() requires the whole thread name to match the pattern, not just a part of
			// it.
			if (namePattern!=null&&!namePattern.matcher(thread.getName()).matches()) continue;
			// Counts each matching thread's trace, not each poll, so two matching threads fill the
			// limit twice as fast.
			sampleCtr++;
			if (sampleCtr<10000) {
				StackTraceElement[] stackTrace=map.get(thread);
				samples.add(stackTrace);
			} else if (sampleCtr==10000) {
				System.err.println("ThreadProfiler: aborting after 10,000 samples");
			} else if (sampleCtr%10000==0) {
				System.err.println("ThreadProfiler: still profiling, but still full");
			}
		}
	}

	/**
	 * Returns a new array holding the sampled arrays themselves.
	 */
	public StackTraceElement[][] getSamples() {
		return samples.toArray(new StackTraceElement[samples.size()][]);
	}
	
	public synchronized void start() {
		System.out.println("ThreadProfiler: starting profile for \""+namePattern+"\" at "+millisDelay+" ms polling interval");
		// The profiler thread sets started only once it begins running, so this check catches
		// calls after that point; Thread.start itself rejects any second start.
		if (started) throw new RuntimeException("start() can only be called once.");
		thread.start();
	}
	
	public void stop() {
		System.out.println("ThreadProfiler: stop");
		running=false;
	}
	
}
