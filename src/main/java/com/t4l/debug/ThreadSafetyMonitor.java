/*
 * Watches for thread deadlock patterns by having a Timer periodically evaluate
 * ThreadConditionMonitor tasks against snapshots of all thread stacks. Each Condition matches
 * thread names and stack frames with the wildcard textMatch, and a monitor is true only when all
 * of its conditions hold. On the tick where a monitor becomes true its consequences run;
 * repeatable ones also run on every later true tick, and resolved consequences run once it becomes
 * false again. The blocked-EDT monitor posts a ping to the Swing event queue on each tick, treats
 * a stale ping as a hang, and publishes the result through the static responsiveness flag. Weak
 * references to each instance let the static interval setter reach every live monitor, which then
 * rebuilds its timer.
 */
package com.t4l.debug;

import com.t4l.TechnicalException;
import com.t4l.io.VistaFileChooser;
import com.t4l.mac.jni.MacSandboxFileChooser;
import com.t4l.prefs.PreferenceManager;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class ThreadSafetyMonitor {

	/**
	 * Weak references, so registration alone does not keep a monitor alive; cleared entries stay
	 * in the list.
	 */
	static List<WeakReference<ThreadSafetyMonitor>> monitors=new Vector<WeakReference<ThreadSafetyMonitor>>();
	
	/**
	 * Met when some thread whose name matches threadName has any frame matching elementText.
	 */
	static class AnyStackTraceElementCondition extends Condition {

		final String elementText,threadName;
        
		AnyStackTraceElementCondition(String elementText,String threadName) {
			this.elementText=elementText;
			this.threadName=threadName;
		}

		@Override
		public boolean isMet(Map<Thread, StackTraceElement[]> stackTraces) {
			Iterator<Thread> iter=stackTraces.keySet().iterator();
			while (iter.hasNext()) {
				Thread thread=iter.next();
				String name=thread.getName();
				if (textMatch(name,threadName)) {
					StackTraceElement[] lines=stackTraces.get(thread);
					for (StackTraceElement e:lines) {
						if (textMatch(e.toString(),elementText)) {
							return true;
						}
					}
				}
			}
			return false;
		}

	}
	
	/**
	 * Checks only element 0 of each trace, which in Java is the most recently entered frame.
	 */
	static class BottomStackTraceElementCondition extends Condition {
		
		final String elementText,threadName;
		
		BottomStackTraceElementCondition(String elementText,String threadName) {
			this.elementText=elementText;
			this.threadName=threadName;
		}

		@Override
		public boolean isMet(Map<Thread,StackTraceElement[]> stackTraces) {
			Iterator<Thread> iter=stackTraces.keySet().iterator();
			while (iter.hasNext()) {
				Thread thread=iter.next();
				String name=thread.getName();
				if (textMatch(name,threadName)) {
					StackTraceElement[] e=stackTraces.get(thread);
					// Empty traces, such as those of threads not yet running, are skipped.
					if (e.length>0&&textMatch(e[0].toString(),elementText)) return true;
				}
			}
			return false;
		}
		
	}
	
	static abstract class Condition {
	
		public abstract boolean isMet(Map<Thread,StackTraceElement[]> stackTraces);

	}

	
	/**
	 * Run by the Timer; the conditionTrue field remembers the previous tick's result for edge
	 * detection.
	 */
	static class ThreadConditionMonitor extends TimerTask {
	
		List<Condition> conditions=new Vector<ThreadSafetyMonitor.Condition>();
		
		private boolean conditionTrue=false;

		String name;
		
		Set<Runnable> repeatingRunnables=new HashSet<>();
		
		List<Runnable> runnables=new Vector<>(),resolvedRunnables=new Vector<>();
		
		public ThreadConditionMonitor(String name) {
			this.name=name;
		}
		
		public void addAnyCondition(String bottomStackTraceElement,String threadName) {
			conditions.add(new AnyStackTraceElementCondition(bottomStackTraceElement,threadName));
		}
		
		public void addBottomCondition(String bottomStackTraceElement,String threadName) {
			conditions.add(new BottomStackTraceElementCondition(bottomStackTraceElement,threadName));
		}

		public void addConsequence(Runnable runnable,boolean repeatable) {
			runnables.add(runnable);
			if (repeatable) repeatingRunnables.add(runnable);
		}
		
		public void addResolvedConsequence(Runnable runnable) {
			resolvedRunnables.add(runnable);
		}
		
		/**
		 * All conditions are tested against one shared snapshot, and a monitor with no conditions
		 * is never met.
		 */
		public boolean isConditionMet() {
			Map<Thread, StackTraceElement[]> stackTraces=Thread.getAllStackTraces();
			for (Condition c:conditions) {
				if (!c.isMet(stackTraces)) return false;
			}
			if (conditions.size()>0) return true;
			return false;
		}
		
		/**
		 * For example, with ticks true, true, false: the first tick prints "failed" and runs every
		 * consequence, the second runs only the repeatable ones, and the third prints "passed" and
		 * runs the resolved consequences.
		 */
		@Override
		public final void run() {
			boolean currentValue=isConditionMet();
			if (currentValue) {
				if (!conditionTrue) System.err.println("ThreadSafetyMonitor: condition \""+name+"\" failed.");
				for (Runnable r:runnables) {
					if (conditionTrue&&repeatingRunnables.contains(r)) {
						r.run();
					} else if (!conditionTrue) {
						r.run();
					}
				}
			} else {
				if (conditionTrue) System.err.println("ThreadSafetyMonitor: condition \""+name+"\" passed.");
			}
			if (conditionTrue&&!currentValue) {
				for (Runnable r:resolvedRunnables) {
					r.run();
				}
			}
			conditionTrue=currentValue;
		}
		
	}

	public static void dumpAllThreads() {
		dumpAllThreads(null,false);
	}
	
	/**
	 * When considerExtraneousConditions is set and any thread's top frame is one of the listed
	 * native file-dialog methods, only a note is printed and nothing is dumped.
	 */
	private static void dumpAllThreads(String header,boolean considerExtraneousConditions) {
		Map<Thread, StackTraceElement[]> map=Thread.getAllStackTraces();
		if (considerExtraneousConditions) {
     		Iterator<Thread> i=map.keySet().iterator();
			while (i.hasNext()) {
				Thread thread=i.next();
				StackTraceElement[] elements=map.get(thread);
				if (elements.length>0&&elements[0].getClassName().equals(VistaFileChooser.class.getName())&&elements[0].getMethodName().equals("handleSaveDialog")) {
					System.err.println("Safe condition observed: VistaFileChooser.handleSaveDialog()");
					return;
				} else if (elements.length>0&&elements[0].getClassName().equals(VistaFileChooser.class.getName())&&elements[0].getMethodName().equals("handleOpenDialog")) {
					System.err.println("Safe condition observed: VistaFileChooser.handleOpenDialog()");
					return;
				} else if (elements.length>0&&elements[0].getClassName().equals(MacSandboxFileChooser.class.getName())&&elements[0].getMethodName().equals("showDialogNative")) {
					System.err.println("Safe condition observed: MacSandboxFileChooser.showDialogNative()");
					return;
				}
			}
		}
		if (header!=null) {
			System.err.println(header);
		}
		Iterator<Thread> i=map.keySet().iterator();
		while (i.hasNext()) {
			Thread thread=i.next();
			StackTraceElement[] elements=map.get(thread);
			System.err.println("Thread: "+thread.getName());
			for (int j=0;j<elements.length;j++) {
				System.err.println("\t"+elements[j]);
			}
		}
	}

	/**
	 * Live monitors are copied out while holding the Vector's lock, and each is then updated
	 * outside it; cleared references yield null and are skipped.
	 */
	public static void setStaticEDTPingInterval(long ms) {
		ThreadSafetyMonitor[] array;
		synchronized (monitors) {
			array=new ThreadSafetyMonitor[monitors.size()];
			Iterator<WeakReference<ThreadSafetyMonitor>> iter=monitors.iterator();
			int ctr=0;

			while (iter.hasNext()) array[ctr++]=iter.next().get();
		}
		for (ThreadSafetyMonitor m:array) {
			if (m!=null) m.setEDTPingInterval(ms);
		}
	}

	/**
	 * Wildcard match: the pieces between '*' must appear in text in order, and a final piece with
	 * no '*' only has to be contained. For example, "sun.awt.*.startSecondaryEventLoop" finds
	 * "sun.awt." first, then looks for ".startSecondaryEventLoop" in the rest.
	 */
	public static boolean textMatch(String text,String matchPhrase) {
		if ("*".equals(matchPhrase)) return true;
		String remainingText=text;
		String remainingPhrase=matchPhrase;
		int i=0;
		do {
			if (!remainingPhrase.contains("*")) {
				return remainingText.contains(remainingPhrase);
			}
			int index=remainingPhrase.indexOf('*');
			String currentPhrase=remainingPhrase.substring(0,index);
			remainingPhrase=remainingPhrase.substring(index+1);
			if (currentPhrase.length()>0) {
				int index2=remainingText.indexOf(currentPhrase);
				if (index2==-1) return false;
				remainingText=remainingText.substring(index2+currentPhrase.length());
			}
			// Stops matching once either the phrase or the text is used up.
			if (remainingPhrase.length()==0||remainingText.length()==0) return true;
		} while (++i<=1000);
		// guard against endless looping
		throw new IllegalStateException();
	}

	/**
	 * Null until the first EDT check; until then the EDT is reported as responsive.
	 */
	private static Boolean isEventDispatchThreadResponsive=null;

	public static boolean isEventDispatchThreadResponsive() {
		Boolean responsive=isEventDispatchThreadResponsive;
		return responsive==null||responsive.booleanValue();
	}

	/**
	 * The blocked-EDT threshold and polling period, in milliseconds.
	 */
	long edtPingInterval=2000;
	
	public ThreadSafetyMonitor() {
		monitors.add(new WeakReference<>(this));
		reset();
	}
	
	/**
	 * A TimerTask cannot be scheduled twice, so each reset cancels the old timer and builds fresh
	 * monitor tasks.
	 */
	protected synchronized void reset() {
		
		if (timer!=null) {
			timer.cancel();
			timer.purge();
		}
		
		ThreadConditionMonitor fileChooserVsDragAndDropMonitor=new ThreadConditionMonitor("drag-and-drop while vista file chooser is visible");

		// Both conditions must hold: the event thread's top frame is in handleSaveDialog, and some
		// thread's top frame is in startSecondaryEventLoop.
		fileChooserVsDragAndDropMonitor.addBottomCondition("com.t4l.*.VistaFileChooser.handleSaveDialog","AWT-EventQueue");
		
		fileChooserVsDragAndDropMonitor.addBottomCondition("sun.awt.*.startSecondaryEventLoop","*");
		
		// Registered as repeatable, so while the condition lasts it sends Escape on every 2-second
		// tick if the roaming preference enables it.
		fileChooserVsDragAndDropMonitor.addConsequence(new Runnable() {
			
			@Override
			public void run() {
				if (PreferenceManager.roaming!=null&&PreferenceManager.roaming.getBoolean("ThreadSafetyMonitor.vistaDnD.response", false)) {
					try {
						Robot robot=new Robot();
						robot.keyPress(KeyEvent.VK_ESCAPE);
						robot.keyRelease(KeyEvent.VK_ESCAPE);
					} catch (AWTException e) {
						e.printStackTrace();
					}
				}
				
			}
		},true);
		
		// When the condition clears, a stack trace is printed from a freshly created
		// TechnicalException.
		fileChooserVsDragAndDropMonitor.addResolvedConsequence(new Runnable() {
			@Override
			public void run() {
				Exception e=new TechnicalException();
				e.printStackTrace();
			}
		});

		edtMonitor=new ThreadConditionMonitor("Blocked EDT Monitor") {
			
			long lastExecuted=-1;
			
			@Override
			public boolean isConditionMet() {
				boolean returnValue=false;
				// Elapsed time is measured from the previous tick, not from now. For example, with
				// a 2000 ms interval, a previous tick at t=10000 and the last ping at 7500,
				// elapsed is 2500 and the EDT counts as blocked.
				long elapsed=lastExecuted-lastEDTThreadPing;
				// No ping has landed yet when lastEDTThreadPing is -1, so the first tick never
				// reports a block.
				if (lastEDTThreadPing!=-1&&(elapsed>edtPingInterval)) returnValue=true;
				long time=System.currentTimeMillis();
				lastExecuted=time;
				SwingUtilities.invokeLater(pingEDTRunnable);
				isEventDispatchThreadResponsive=!returnValue;
				return returnValue;
			}

		};

		// Not repeatable, so the dump prints once each time the EDT becomes blocked, not on every
		// tick.
		edtMonitor.addConsequence(new Runnable() {
			@Override
			public void run() {
				dumpAllThreads("The AWT thread appeared locked (for \""+edtPingInterval+"\" ms).  Below is a list of stack traces:",true);
			}
		},false);
		
		
		// Both tasks share this one timer thread; the EDT monitor's first run and period both
		// equal the current interval.
		timer=new Timer("com.t4l.debug.ThreadSafetyMonitor");
		timer.scheduleAtFixedRate(fileChooserVsDragAndDropMonitor,2000,2000);
		timer.scheduleAtFixedRate(edtMonitor,edtPingInterval,edtPingInterval);		
		
	}
	
	private long lastEDTThreadPing=-1;
	
	Runnable pingEDTRunnable=new Runnable() {
		
		@Override
		public void run() {
			// Runs on the event dispatch thread; the timer thread reads this value.
			lastEDTThreadPing=System.currentTimeMillis();
		}
		
	};
	
	Timer timer;

	ThreadConditionMonitor edtMonitor;

	public void setEDTPingInterval(long ms) {
		// Setting the same value does nothing; a new value rebuilds the timer so the new period
		// takes effect.
		if (edtPingInterval==ms) return;
		edtPingInterval=ms;
		reset();
	}
	
	
	
}
