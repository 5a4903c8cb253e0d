/*
 * Runs calls to the static methods of JChantSR, JChantTTS, JChantAgent, JChantConsole and
 * JDragonBar on one worker thread per instance, after init has loaded up to three native
 * libraries. A post pushes a message code, a wait flag, a target and, for the array overloads, an
 * argument array onto parallel stacks under this object's monitor. It also starts the worker when
 * none is running. While any listener is registered, run pumps messages for the first listener,
 * then runs and pops only the newest entry, so entries run newest first. Waiting posts block until
 * a finish clears the shared waiting flag.
 */
package com.tellavik;

import java.util.EmptyStackException;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.Vector;

/**
 * Runnable so that the posting methods can hand this instance to a new Thread as its worker; every
 * piece of state the worker touches lives on the instance, apart from the static flags and Class
 * caches.
 */
public class JChantThread implements Runnable
{
	/**
	 * Instance for commands to the library whose load sets bTellaVikLoaded; init creates it only
	 * when that load succeeds, so it stays null otherwise.
	 */
	public static JChantThread
		oJChantThread = null;
	/**
	 * Created by init only when the agents library loads; being a separate instance, it has its
	 * own stacks, listeners, waiting flag and worker thread, independent of oJChantThread.
	 */
	public static JChantThread
		oJChantAgentThread = null;
	/**
	 * Created by init only when the consoles library loads, with its own stacks and worker like
	 * the other two instances.
	 */
	public static JChantThread
		oJChantConsoleThread = null;
	/**
	 * bInitialized makes the library loading in init happen once. Each library flag starts true in
	 * init and is cleared only if its System.loadLibrary call throws UnsatisfiedLinkError. run
	 * tests the matching flag before each library call, and bChantConsolesLoaded gates the
	 * JDragonBar calls as well as the JChantConsole ones.
	 */
	public static boolean
		bInitialized = false,
		bTellaVikLoaded = false,
		bChantAgentsLoaded = false,
		bChantConsolesLoaded = false;
	/**
	 * At most the first three characters of java.version parsed as a number. It is set on every init call,
	 * not only the first.
	 */
	public static Float
		JavaVersion;
	/**
	 * Built from the double 1.4, so the value is held at float precision, the same boxed type that
	 * JavaVersion holds.
	 */
	public static Float
		JavaVersion14 = new Float(1.4);
	/**
	 * Codes that select the case in run: the SR group from 1000, TTS from 2000, agent from 3000,
	 * console from 4000 and JDragonBar from 5000. NoDispatchMessage, 0, has no case, so an entry
	 * carrying it is never popped by run. The constructor leaves one such entry at the bottom of
	 * the code stack, so once every posted entry is popped, the worker peeks 0 and does nothing.
	 */
	public static final int
		NoDispatchMessage = 0,
		ChantSRAddResource = 1000,
		ChantSRAnswerCall = 1001,
		ChantSRCorrectWords = 1002,
		ChantSRDefineResource = 1003,
		ChantSRDisableResource = 1004,
		ChantSRDisableRule = 1005,
		ChantSRDisconnectCall = 1006,
		ChantSREnableResource = 1007,
		ChantSREnableResourceExclusive = 1008,
		ChantSREnableRule = 1009,
		ChantSRExportResource = 1010,
		ChantSRGeneratePhonemes = 1011,
		ChantSRGetNumberProperty = 1012,
		ChantSRGetResourceCount = 1013,
		ChantSRGetResourceByteArrayProperty = 1014,
		ChantSRGetResourceLargeNumberProperty = 1015,
		ChantSRGetResourceNumberProperty = 1016,
		ChantSRGetResourceStringProperty = 1017,
		ChantSRGetStringProperty = 1018,
		ChantSRGetVocabType = 1019,
		ChantSRGrammarElementAddChild = 1020,
		ChantSRGrammarElementCreate = 1021,
		ChantSRGrammarElementDelete = 1022,
		ChantSRGrammarElementGetAttribute = 1023,
		ChantSRGrammarElementInsertBefore = 1024,
		ChantSRGrammarElementSave = 1025,
		ChantSRGrammarElementSetAttribute = 1026,
		ChantSRImportResource = 1027,
		ChantSRInvokeResource = 1028,
		ChantSRIsResourceEnabled = 1029,
		ChantSRIsSupported = 1030,
		ChantSRPauseRecording = 1031,
		ChantSRPlaybackWords = 1032,
		ChantSRRegisterCallback = 1033,
		ChantSRRemoveResource = 1034,
		ChantSRResumeRecording = 1035,
		ChantSRRetainResource = 1036,
		ChantSRSetCallbackFunction = 1037,
		ChantSRSetMicOn = 1038,
		ChantSRSetNumberProperty = 1039,
		ChantSRSetStringProperty = 1040,
		ChantSRShowDialog = 1041,
		ChantSRStartRecording1 = 1042,
		ChantSRStartRecording2 = 1043,
		ChantSRStartRecording3 = 1044,
		ChantSRStartRecording4 = 1045,
		ChantSRStartRecording5 = 1046,
		ChantSRStartRecording6 = 1047,
		ChantSRStopRecording = 1048,
		ChantSRUnregisterCallback = 1049,
		ChantSRDelete = 1050,
		ChantSRGetOwnerHandleFor = 1051,
		ChantSROSDispatchMessage = 1052,
		ChantSRHasEvent = 1053,
		ChantSRFireCommandTableEvent = 1054,
		ChantSRFireFocusControlEvent = 1055,
		ChantTTSAnswerCall = 2000,
		ChantTTSDefineResource = 2001,
		ChantTTSDisableResource = 2002,
		ChantTTSDisconnectCall = 2003,
		ChantTTSEnableResource = 2004,
		ChantTTSExportResource = 2005,
		ChantTTSGetNumberProperty = 2006,
		ChantTTSGetResourceCount = 2007,
		ChantTTSGetResourceByteArrayProperty = 2008,
		ChantTTSGetResourceLargeNumberProperty = 2009,
		ChantTTSGetResourceNumberProperty = 2010,
		ChantTTSGetResourceStringProperty = 2011,
		ChantTTSGetStringProperty = 2012,
		ChantTTSImportResource = 2013,
		ChantTTSInvokeResource = 2014,
		ChantTTSIsResourceEnabled = 2015,
		ChantTTSIsSupported = 2016,
		ChantTTSPausePlayback = 2017,
		ChantTTSRegisterCallback = 2018,
		ChantTTSRemoveResource = 2019,
		ChantTTSResumePlayback = 2020,
		ChantTTSRetainResource = 2021,
		ChantTTSSetCallbackFunction = 2022,
		ChantTTSSetMuteOn = 2023,
		ChantTTSSetNumberProperty = 2024,
		ChantTTSSetStringProperty = 2025,
		ChantTTSShowDialog = 2026,
		ChantTTSStartPlayback1 = 2027,
		ChantTTSStartPlayback2 = 2028,
		ChantTTSStartPlayback3 = 2029,
		ChantTTSStartPlayback4 = 2030,
		ChantTTSStopPlayback = 2031,
		ChantTTSUnregisterCallback = 2032,
		ChantTTSDelete = 2033,
		ChantTTSGetOwnerHandleFor = 2034,
		ChantTTSOSDispatchMessage = 2035,
		ChantTTSHasEvent = 2036,
		ChantAgentGetNumberProperty = 3000,
		ChantAgentSetImage = 3001,
		ChantAgentSetNumberProperty = 3002,
		ChantAgentSetStringProperty = 3003,
		ChantAgentSetTTSMouth = 3004,
		ChantAgentSetViseme = 3005,
		ChantAgentShow = 3006,
		ChantAgentDelete = 3007,
		ChantAgentOSDispatchMessage = 3008,
		ChantConsoleGetNumberProperty = 4000,
		ChantConsoleGetStringProperty = 4001,
		ChantConsoleSetCallbackFunction = 4002,
		ChantConsoleSetNumberProperty = 4003,
		ChantConsoleSetStringProperty = 4004,
		ChantConsoleShow = 4005,
		ChantConsoleDelete = 4006,
		ChantConsoleOSDispatchMessage = 4007,
		DragonBarSetCallbackFunction = 5000,
		DragonBarSetStringProperty = 5001,
		DragonBarShow = 5002,
		DragonBarShowMessage = 5003,
		DragonBarShowStockMessage = 5004,
		DragonBarStatusGet = 5005,
		DragonBarDelete = 5006,
		DragonBarOSDispatchMessage = 5007;
	/**
	 * Typed targets for the current entry, written only in run, first by the listener pump and
	 * then by the class test on the top target, and read by the cases. Each keeps its last value
	 * until overwritten, so it can outlive the entry that set it.
	 */
	private JChantTTS
		ttsTarget;
	private JChantSR
		srTarget;
	private JChantAgent
		agentTarget;
	private JChantConsole
		consoleTarget;
	private JDragonBar
		dragonBarTarget;
	private volatile int
		queueIndex;
	/**
	 * Worker running run for this instance, or null before the first post and after a run loop
	 * ends. Posts test and set it while holding this object's monitor.
	 */
	private volatile Thread
		workerThread;
	/**
	 * Integer codes, newest on top. It is created here rather than in the constructor because the
	 * constructor pushes its NoDispatchMessage entry before it creates the other stacks.
	 */
	private volatile Stack
		messageCodes = new Stack();
	/**
	 * One Boolean per entry, popped in step with messageCodes. Like messageCodes, it holds one
	 * more entry than targetStack: the true flag pushed by the constructor.
	 */
	private volatile Stack
		waitFlags;
	/**
	 * Listeners added by register. run keeps looping only while this is non-empty and pumps
	 * messages for its first element only. Vector methods lock on the Vector itself, not on this
	 * object.
	 */
	private volatile Vector
		listeners;
	/**
	 * targetStack holds one target per posted entry. argStack holds one array per entry posted
	 * through an array overload, so its depth can be lower than targetStack's. Because every stack
	 * is LIFO and each case pops exactly what its post pushed, the top array always belongs to the
	 * top code, as long as each code is posted with the overload its case expects.
	 */
	private volatile Stack
		targetStack,
		argStack;
	/**
	 * Set true by the waiting post overloads and cleared by finishCommand,
	 * finishCommandWithArgs or the end of run. The posting thread blocks until it is false.
	 */
	private volatile boolean
		waiting;
	/**
	 * Held by a waiting post for its whole call, so only one caller relies on waiting at a time.
	 */
	private final Object
		postLock = new Object();
	/**
	 * Class objects shared by all instances. They are looked up on first need in run through
	 * classForName and then reused for every isInstance test.
	 */
	static Class
		classJChantTTS,
		classJChantSR,
		classJChantAgent,
		classJChantConsole,
		classJDragonBar;

	/**
	 * Loads the three libraries under one of two name sets chosen by djPrefix: the names beginning
	 * with d when true, the others when false. Each load is tried on its own, so a missing
	 * consoles library, for example, leaves bTellaVikLoaded true and creates oJChantThread but not
	 * oJChantConsoleThread. Only the first call loads anything, but every call recomputes
	 * JavaVersion.
	 */
	public static void init(boolean djPrefix)
	{
		if (!bInitialized) {
			// Set before any load, so a second call skips loading and instance creation even if
			// every load failed here.
			bInitialized = true;
			// All three flags start true, and each catch below clears only its own flag.
			bTellaVikLoaded = true;
			bChantAgentsLoaded = true;
			bChantConsolesLoaded = true;
			if (djPrefix) {
				// Each load has its own try, so an UnsatisfiedLinkError from one library does not
				// stop the loads after it.
				try {
					System.loadLibrary("djspeechkit");
				}
				catch (UnsatisfiedLinkError e) {
					bTellaVikLoaded = false;
				}
				try {
					System.loadLibrary("djspeechkitconsoles");
				}
				catch (UnsatisfiedLinkError e) {
					bChantConsolesLoaded = false;
				}
				try {
					System.loadLibrary("djspeechkitagents");
				}
				catch (UnsatisfiedLinkError e) {
					bChantAgentsLoaded = false;
				}
			}
			else {
				try {
					System.loadLibrary("jspeechkit");
				}
				catch (UnsatisfiedLinkError e) {
					bTellaVikLoaded = false;
				}
				try {
					System.loadLibrary("jspeechkitconsoles");
				}
				catch (UnsatisfiedLinkError e) {
					bChantConsolesLoaded = false;
				}
				try {
					System.loadLibrary("jspeechkitagents");
				}
				catch (UnsatisfiedLinkError e) {
					bChantAgentsLoaded = false;
				}
			}
			// Instances exist only for loaded libraries, so each static reference stays null when
			// its load failed.
			if (bTellaVikLoaded) {
				oJChantThread = new JChantThread();
			}
			if (bChantAgentsLoaded) {
				oJChantAgentThread = new JChantThread();
			}
			if (bChantConsolesLoaded) {
				oJChantConsoleThread = new JChantThread();
			}
		}
		String version;
		// The "1.2" default applies only when the property is absent. For example, "1.8.0_292"
		// becomes "1.8" and parses as 1.8, while "11.0.2" becomes "11." and parses as 11.0. A
		// value shorter than three characters is used whole, so "17" parses as 17.0.
		version = System.getProperty("java.version", "1.2");
		version = version.substring(0, Math.min(3, version.length()));
		// A prefix that is not a number makes the Float constructor throw NumberFormatException
		// out of init; for "9-ea", the prefix "9-e" fails that way. The throw comes after loading,
		// when bInitialized is already true.
		JavaVersion = new Float(version);
	}

	/**
	 * Seeds messageCodes and waitFlags with one bottom entry, code NoDispatchMessage with flag
	 * true, and pushes no target or argument for it. With nothing posted, run's switch therefore
	 * matches no case and leaves the stacks as they are.
	 */
	public JChantThread()
	{
		pushMessageCode(JChantThread.NoDispatchMessage);
		waitFlags = new Stack();
		pushWaitFlag(true);
		waiting = false;
		listeners = new Vector();
		targetStack = new Stack();
		argStack = new Stack();
		queueIndex = 0;
	}

	/**
	 * Removes the top argument array and throws EmptyStackException if no array is queued.
	 */
	private void popArgs()
	{
		argStack.pop();
	}

	/**
	 * Drops the top entry from the code, wait-flag and target stacks, in that order. If
	 * targetStack is empty, the first two stacks are already popped when EmptyStackException is
	 * thrown. It neither clears waiting nor notifies, so a thread blocked in a waiting post stays
	 * blocked.
	 */
	public void popFunction()
	{
		popMessageCode();
		popWaitFlag();
		popTarget();
	}

	/**
	 * Same as popFunction, plus the top argument array. run calls it directly for the event and
	 * fire cases, which release no waiting post. finishCommandWithArgs calls it for the commands
	 * that carry arrays.
	 */
	public void popFunctionWithArgs()
	{
		popMessageCode();
		popWaitFlag();
		popTarget();
		popArgs();
	}

	private void popMessageCode()
	{
		messageCodes.pop();
	}

	private void popWaitFlag()
	{
		waitFlags.pop();
	}

	private void popTarget()
	{
		targetStack.pop();
	}

	/**
	 * Pops an entry posted without an array, then clears waiting and wakes one thread waiting on
	 * this monitor. waiting is a single flag for the instance, so finishing any entry, even one
	 * from a no-wait post, releases whichever thread is blocked in a waiting post.
	 */
	private void finishCommand()
	{
		popFunction();
		waiting = false;
		// notify throws IllegalMonitorStateException unless this monitor is held. When called from
		// run, the lock is already held and is simply re-entered.
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Array-carrying counterpart of finishCommand. It also pops argStack, so it throws
	 * EmptyStackException when the entry had no array queued.
	 */
	private void finishCommandWithArgs()
	{
		popFunctionWithArgs();
		waiting = false;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Pushes nothing. It only wakes one thread waiting on this monitor, and only when a worker
	 * exists.
	 */
	public void postJChantThread()
	{
		if (workerThread != null) {
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Posts an entry without arguments and blocks until some entry finishes or the worker's run
	 * loop ends. postLock is shared with the array overload. Returning does not prove this entry
	 * ran: the loop may have ended because no listener was registered, or another entry's finish
	 * may have cleared waiting.
	 */
	public void postJChantThread(int messageCode, Object target)
	{
		synchronized (postLock) {
			// Set before the push. If it were set after the monitor is released, the worker could
			// finish the entry and clear waiting first, and this thread would then wait with
			// nothing left to clear it.
			waiting = true;
			synchronized (this) {
				// Pushed while holding this monitor, which run also holds while it picks and runs
				// an entry, so the worker never sees a half-pushed entry.
				pushMessageCode(messageCode);
				pushWaitFlag(false);
				pushTarget(target);
				// The worker is started on first use, and again after a previous run loop ended and
				// cleared workerThread. It exits at once if no listener is registered, and the
				// caller is then released without the command having run.
				if (workerThread == null) {
					// The new Thread runs this instance's run, so it works on these stacks; its
					// daemon status is inherited from the posting thread.
					workerThread = new Thread(this);
					workerThread.start();
				}
			}
			// An interrupt ends the wait early and is swallowed without restoring the thread's
			// interrupt status. The entry stays queued and may run after the method has returned.
			try {
				// If the worker already finished an entry between the push and here, waiting is
				// false and the call returns at once.
				if (waiting) {
					synchronized (this) {
						notify();
						// wait releases this monitor so the worker can enter its locked block. The
						// loop tests waiting again after every wake-up, including spurious ones.
						while (waiting) {
							wait();
						}
					}
				}
			}
			catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Pushes an entry without arguments and returns at once, without taking postLock or setting
	 * waiting. Because the stacks are LIFO, quick posts A then B run B first, then A. This entry's
	 * later finish still clears waiting and can release an unrelated waiting post.
	 */
	public void postJChantThreadNoWait(int messageCode, Object target)
	{
		synchronized (this) {
			pushMessageCode(messageCode);
			pushWaitFlag(false);
			pushTarget(target);
			if (workerThread == null) {
				workerThread = new Thread(this);
				workerThread.start();
			}
			// Wakes one thread waiting on this monitor. run never waits on it, so the worker picks
			// the entry up on its next pass.
			notify();
		}
	}

	/**
	 * Same as the argument-free waiting post, but also pushes args. The array itself is queued,
	 * and the worker reads its elements by fixed index. Their count and boxed types must therefore
	 * match what the code's case in run casts to, such as Integer for int and Boolean for boolean.
	 */
	public void postJChantThread(int messageCode, Object target, Object[] args)
	{
		synchronized (postLock) {
			waiting = true;
			synchronized (this) {
				pushMessageCode(messageCode);
				pushWaitFlag(false);
				pushTarget(target);
				pushArgs(args);
				if (workerThread == null) {
					workerThread = new Thread(this);
					workerThread.start();
				}
			}
			try {
				if (waiting) {
					synchronized (this) {
						notify();
						while (waiting) {
							wait();
						}
					}
				}
			}
			catch (InterruptedException e) {
			}
		}
	}

	/**
	 * No-wait form with an array. The caller gets control back before the worker reads args, so
	 * changes made to the array's elements before the entry runs are seen by the worker.
	 */
	public void postJChantThreadNoWait(int messageCode, Object target, Object[] args)
	{
		synchronized (this) {
			pushMessageCode(messageCode);
			pushWaitFlag(false);
			pushTarget(target);
			pushArgs(args);
			if (workerThread == null) {
				workerThread = new Thread(this);
				workerThread.start();
			}
			notify();
		}
	}

	/**
	 * A null array is queued like any other. Each case then skips its library call but still pops
	 * the array and finishes the entry.
	 */
	private void pushArgs(Object[] args)
	{
		argStack.push(args);
	}

	private void pushMessageCode(int messageCode)
	{
		messageCodes.push(new Integer(messageCode));
	}

	private void pushWaitFlag(boolean waitFlag)
	{
		waitFlags.push(new Boolean(waitFlag));
	}

	private void pushTarget(Object target)
	{
		targetStack.push(target);
	}

	/**
	 * Vector allows duplicates, so a listener registered twice needs two unregister calls before
	 * it leaves. Registering does not start the worker; the next post does.
	 */
	public void register(Object listener)
	{
		listeners.addElement(listener);
	}

	/**
	 * Removes the first element equal to listener, if there is one. When the last one goes, run
	 * leaves its loop at the next check even if entries are still queued, and those entries stay
	 * on the stacks for a later worker.
	 */
	public void unregister(Object listener)
	{
		listeners.removeElement(listener);
	}

	/**
	 * Worker loop. Each pass first pumps messages for the first listener. Then, under this
	 * object's monitor, it looks only at the newest entry, runs the library method that entry's
	 * code names and pops it; older entries wait for later passes. It never waits on the monitor,
	 * so it polls, pausing 5 ms after each message pump. Exceptions from casts or library calls
	 * end the loop through the finally block.
	 */
	public void run()
	{
		Object
			code,
			listener,
			target;
		Object[]
			args;
		try {
		// Tested again on every pass, so unregistering the last listener from any thread ends the
		// worker after its current pass.
		while (!listeners.isEmpty()) {
			code = null;
			listener = null;
			target = null;
			// A concurrent unregister can empty the Vector between the isEmpty test and this read,
			// which then throws NoSuchElementException. The catch turns that into no pump for this
			// pass.
			try {
				listener = listeners.firstElement();
			}
			catch (NoSuchElementException e) {
				listener = null;
			}
			if (listener != null) {
				// The ternary fills the Class cache on first use and reuses it afterwards. A
				// listener that matches a type also becomes that type's target field, so a later
				// entry whose target is null or unmatched runs against this listener.
				if ((classJChantTTS == null ? (classJChantTTS = JChantThread.classForName("com.tellavik.JChantTTS")) : classJChantTTS).isInstance(listener)) {
					ttsTarget = (JChantTTS)listener;
					if (bTellaVikLoaded)
						JChantTTS.OSDispatchMessage(ttsTarget.toString(), ttsTarget);
					// The 5 ms pause follows each matching pump, so with one matching listener a
					// pass takes about 5 ms or more. A listener that matches none of the five
					// classes gets no pump and no pause. Interrupts during the pause are dropped.
					try {
						Thread.sleep((long)5);
					}
					catch (InterruptedException e) {
					}
				}
				if ((classJChantSR == null ? (classJChantSR = JChantThread.classForName("com.tellavik.JChantSR")) : classJChantSR).isInstance(listener)) {
					srTarget = (JChantSR)listener;
					if (bTellaVikLoaded)
						JChantSR.OSDispatchMessage(srTarget.toString(), srTarget);
					try {
						Thread.sleep((long)5);
					}
					catch (InterruptedException e) {
					}
				}
				if ((classJChantAgent == null ? (classJChantAgent = JChantThread.classForName("com.tellavik.JChantAgent")) : classJChantAgent).isInstance(listener)) {
					agentTarget = (JChantAgent)listener;
					if (bChantAgentsLoaded)
						JChantAgent.OSDispatchMessage(agentTarget.toString(), agentTarget);
					try {
						Thread.sleep((long)5);
					}
					catch (InterruptedException e) {
					}
				}
				if ((classJChantConsole == null ? (classJChantConsole = JChantThread.classForName("com.tellavik.JChantConsole")) : classJChantConsole).isInstance(listener)) {
					consoleTarget = (JChantConsole)listener;
					if (bChantConsolesLoaded)
						JChantConsole.OSDispatchMessage(consoleTarget.toString(), consoleTarget);
					try {
						Thread.sleep((long)5);
					}
					catch (InterruptedException e) {
					}
				}
				if ((classJDragonBar == null ? (classJDragonBar = JChantThread.classForName("com.tellavik.JDragonBar")) : classJDragonBar).isInstance(listener)) {
					dragonBarTarget = (JDragonBar)listener;
					// JDragonBar calls are gated on bChantConsolesLoaded, both here and in its
					// cases below.
					if (bChantConsolesLoaded)
						JDragonBar.OSDispatchMessage(dragonBarTarget.toString(), dragonBarTarget);
					try {
						Thread.sleep((long)5);
					}
					catch (InterruptedException e) {
					}
				}
			}
			// Posts push under this lock too, so no entry is added while a command runs.
			synchronized (this) {
			// With only the constructor's bottom entry left, targetStack is empty, the typed
			// fields keep their values, and the code peek below finds NoDispatchMessage.
			if (!targetStack.empty()) {
				target = null;
				try {
					target = targetStack.peek();
				}
				catch (EmptyStackException e) {
					target = null;
				}
				// Classes are tried in the order TTS, SR, agent, console, JDragonBar, and only the
				// first match is stored. A target of none of these classes changes no field.
				if (target != null) {
					if ((classJChantTTS == null ? (classJChantTTS = JChantThread.classForName("com.tellavik.JChantTTS")) : classJChantTTS).isInstance(target))
						ttsTarget = (JChantTTS)target;
					else if ((classJChantSR == null ? (classJChantSR = JChantThread.classForName("com.tellavik.JChantSR")) : classJChantSR).isInstance(target))
						srTarget = (JChantSR)target;
					else if ((classJChantAgent == null ? (classJChantAgent = JChantThread.classForName("com.tellavik.JChantAgent")) : classJChantAgent).isInstance(target))
						agentTarget = (JChantAgent)target;
					else if ((classJChantConsole == null ? (classJChantConsole = JChantThread.classForName("com.tellavik.JChantConsole")) : classJChantConsole).isInstance(target))
						consoleTarget = (JChantConsole)target;
					else if ((classJDragonBar == null ? (classJDragonBar = JChantThread.classForName("com.tellavik.JDragonBar")) : classJDragonBar).isInstance(target))
						dragonBarTarget = (JDragonBar)target;
				}
			}
			code = null;
			try {
				// Peeks rather than pops: the entry stays queued until its case pops it, so a case
				// that throws leaves the entry on top.
				code = messageCodes.peek();
			}
			catch (EmptyStackException e) {
				code = null;
			}
			// A code with no case, such as NoDispatchMessage, is neither run nor popped. While
			// such a code is on top, the entries under it are not reached.
			if (code != null) {
				// Each case reads the top argument array by fixed index and unboxes with casts. A
				// short array or a wrong element type throws on the worker thread, which ends run
				// and releases a waiting caller without finishing the entry. When a library flag
				// is false, the native
				// call is skipped but the entry is still finished, so the caller is released.
				switch ((Integer)code) {
					// ******************************************************************
					// * ChantSR functions
					// ******************************************************************
					case JChantThread.ChantSRAddResource:
						// Pattern shared by most cases: peek the newest array, unbox its elements
						// by index, call the static method with the target's toString and the
						// target itself, then call finishCommandWithArgs. For args {Integer 2,
						// Integer 5, "abc"}, this calls AddResource with 2, 5 and "abc". A null
						// array or a false library flag skips only the call.
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								String stringArg2 = (String)args[2];
								// If srTarget is null, because neither this entry nor any earlier
								// one set it, toString throws NullPointerException and run ends
								// with the entry still queued.
								JChantSR.AddResource(srTarget.toString(), srTarget, intArg0, intArg1, stringArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRAnswerCall:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantSR.AnswerCall(srTarget.toString(), srTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRCorrectWords:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								String stringArg2 = (String)args[2];
								int intArg3 = ((Integer)args[3]).intValue();
								JChantSR.CorrectWords(srTarget.toString(), srTarget, intArg0, intArg1, stringArg2, intArg3);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRDefineResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								int intArg4 = ((Integer)args[4]).intValue();
								int intArg5 = ((Integer)args[5]).intValue();
								// Reads six elements but passes nine values, inserting a literal 0
								// after intArg2. For args {1, "g", 2, 3, 4, 5}, the call receives
								// 1, "g", 2, 0, 3, 4, 5.
								JChantSR.DefineResource(srTarget.toString(), srTarget, intArg0, stringArg1, intArg2, 0, intArg3, intArg4, intArg5);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRDisableResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.DisableResource(srTarget.toString(), srTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRDisableRule:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								String stringArg0 = (String)args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.DisableRule(srTarget.toString(), srTarget, stringArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRDisconnectCall:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantSR.DisconnectCall(srTarget.toString(), srTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSREnableResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.EnableResource(srTarget.toString(), srTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSREnableResourceExclusive:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.EnableResourceExclusive(srTarget.toString(), srTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSREnableRule:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								String stringArg0 = (String)args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.EnableRule(srTarget.toString(), srTarget, stringArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRExportResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								String stringArg2 = (String)args[2];
								String stringArg3 = (String)args[3];
								int intArg4 = ((Integer)args[4]).intValue();
								JChantSR.ExportResource(srTarget.toString(), srTarget, intArg0, stringArg1, stringArg2, stringArg3, intArg4);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGeneratePhonemes:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								String stringArg0 = (String)args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								JChantSR.GeneratePhonemes(srTarget.toString(), srTarget, stringArg0, intArg1, intArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGetNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantSR.GetNumberProperty(srTarget.toString(), srTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGetResourceCount:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								JChantSR.GetResourceCount(srTarget.toString(), srTarget, intArg0, intArg1, intArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGetResourceByteArrayProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								JChantSR.GetResourceByteArrayProperty(srTarget.toString(), srTarget, intArg0, intArg1, intArg2, intArg3);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGetResourceLargeNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								JChantSR.GetResourceLargeNumberProperty(srTarget.toString(), srTarget, intArg0, intArg1, intArg2, intArg3);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGetResourceNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								JChantSR.GetResourceNumberProperty(srTarget.toString(), srTarget, intArg0, intArg1, intArg2, intArg3);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGetResourceStringProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								JChantSR.GetResourceStringProperty(srTarget.toString(), srTarget, intArg0, intArg1, intArg2, intArg3);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGetStringProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantSR.GetStringProperty(srTarget.toString(), srTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGetVocabType:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantSR.GetVocabType(srTarget.toString(), srTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGrammarElementAddChild:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.GrammarElementAddChild(srTarget.toString(), srTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGrammarElementCreate:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								JChantSR.GrammarElementCreate(srTarget.toString(), srTarget, intArg0, stringArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGrammarElementDelete:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantSR.GrammarElementDelete(srTarget.toString(), srTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGrammarElementGetAttribute:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								JChantSR.GrammarElementGetAttribute(srTarget.toString(), srTarget, intArg0, stringArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGrammarElementInsertBefore:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								JChantSR.GrammarElementInsertBefore(srTarget.toString(), srTarget, intArg0, intArg1, intArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGrammarElementSave:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								JChantSR.GrammarElementSave(srTarget.toString(), srTarget, intArg0, stringArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRGrammarElementSetAttribute:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								String stringArg2 = (String)args[2];
								JChantSR.GrammarElementSetAttribute(srTarget.toString(), srTarget, intArg0, stringArg1, stringArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRImportResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								String stringArg2 = (String)args[2];
								JChantSR.ImportResource(srTarget.toString(), srTarget, intArg0, stringArg1, stringArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRInvokeResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.InvokeResource(srTarget.toString(), srTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRIsResourceEnabled:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.IsResourceEnabled(srTarget.toString(), srTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRIsSupported:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.IsSupported(srTarget.toString(), srTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRPauseRecording:
						// Cases that take no array read nothing from argStack and finish with
						// finishCommand, which leaves argStack untouched, so these entries do not
						// change its depth.
						if (bTellaVikLoaded)
							JChantSR.PauseRecording(srTarget.toString(), srTarget);
						finishCommand();
						break;
					case JChantThread.ChantSRPlaybackWords:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantSR.PlaybackWords(srTarget.toString(), srTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRRegisterCallback:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantSR.RegisterCallback(srTarget.toString(), srTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRRemoveResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								String stringArg2 = (String)args[2];
								JChantSR.RemoveResource(srTarget.toString(), srTarget, intArg0, intArg1, stringArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRResumeRecording:
						if (bTellaVikLoaded)
							JChantSR.ResumeRecording(srTarget.toString(), srTarget);
						finishCommand();
						break;
					case JChantThread.ChantSRRetainResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.RetainResource(srTarget.toString(), srTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRSetCallbackFunction:
						if (bTellaVikLoaded)
							JChantSR.SetCallbackFunction(srTarget.toString(), srTarget);
						finishCommand();
						break;
					case JChantThread.ChantSRSetMicOn:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								// args[0] must be a Boolean; any other type throws
								// ClassCastException on the worker.
								boolean booleanArg0 = ((Boolean)args[0]).booleanValue();
								JChantSR.SetMicOn(srTarget.toString(), srTarget, booleanArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRSetNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantSR.SetNumberProperty(srTarget.toString(), srTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRSetStringProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								JChantSR.SetStringProperty(srTarget.toString(), srTarget, intArg0, stringArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRShowDialog:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								String stringArg2 = (String)args[2];
								String stringArg3 = (String)args[3];
								JChantSR.ShowDialog(srTarget.toString(), srTarget, intArg0, intArg1, stringArg2, stringArg3);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRStartRecording1:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								// The recording starts read exactly eight elements, indices 0 to
								// 7. A longer array is accepted and its extra elements are
								// ignored. A shorter one throws ArrayIndexOutOfBoundsException.
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								int intArg4 = ((Integer)args[4]).intValue();
								int intArg5 = ((Integer)args[5]).intValue();
								int intArg6 = ((Integer)args[6]).intValue();
								int intArg7 = ((Integer)args[7]).intValue();
								JChantSR.StartRecording1(srTarget.toString(), srTarget, intArg0, intArg1, intArg2, intArg3, intArg4, intArg5, intArg6, intArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRStartRecording2:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								String stringArg4 = (String)args[4];
								int intArg5 = ((Integer)args[5]).intValue();
								int intArg6 = ((Integer)args[6]).intValue();
								int intArg7 = ((Integer)args[7]).intValue();
								JChantSR.StartRecording2(srTarget.toString(), srTarget, intArg0, intArg1, intArg2, intArg3, stringArg4, intArg5, intArg6, intArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRStartRecording3:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								String stringArg0 = (String)args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								int intArg4 = ((Integer)args[4]).intValue();
								int intArg5 = ((Integer)args[5]).intValue();
								int intArg6 = ((Integer)args[6]).intValue();
								int intArg7 = ((Integer)args[7]).intValue();
								JChantSR.StartRecording3(srTarget.toString(), srTarget, stringArg0, intArg1, intArg2, intArg3, intArg4, intArg5, intArg6, intArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRStartRecording4:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								String stringArg0 = (String)args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								String stringArg4 = (String)args[4];
								int intArg5 = ((Integer)args[5]).intValue();
								int intArg6 = ((Integer)args[6]).intValue();
								int intArg7 = ((Integer)args[7]).intValue();
								JChantSR.StartRecording4(srTarget.toString(), srTarget, stringArg0, intArg1, intArg2, intArg3, stringArg4, intArg5, intArg6, intArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRStartRecording5:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								// Element 0 is cast to byte[] and passed on as is, so the call
								// receives the caller's own array.
								byte[] byteArrayArg0 = (byte[])args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								int intArg4 = ((Integer)args[4]).intValue();
								int intArg5 = ((Integer)args[5]).intValue();
								int intArg6 = ((Integer)args[6]).intValue();
								int intArg7 = ((Integer)args[7]).intValue();
								JChantSR.StartRecording5(srTarget.toString(), srTarget, byteArrayArg0, intArg1, intArg2, intArg3, intArg4, intArg5, intArg6, intArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRStartRecording6:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								byte[] byteArrayArg0 = (byte[])args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								String stringArg4 = (String)args[4];
								int intArg5 = ((Integer)args[5]).intValue();
								int intArg6 = ((Integer)args[6]).intValue();
								int intArg7 = ((Integer)args[7]).intValue();
								JChantSR.StartRecording6(srTarget.toString(), srTarget, byteArrayArg0, intArg1, intArg2, intArg3, stringArg4, intArg5, intArg6, intArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRStopRecording:
						if (bTellaVikLoaded)
							JChantSR.StopRecording(srTarget.toString(), srTarget);
						finishCommand();
						break;
					case JChantThread.ChantSRUnregisterCallback:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantSR.UnregisterCallback(srTarget.toString(), srTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSRDelete:
						if (bTellaVikLoaded)
							JChantSR.Delete(srTarget.toString(), srTarget);
						finishCommand();
						break;
					case JChantThread.ChantSRGetOwnerHandleFor:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								String stringArg0 = (String)args[0];
								JChantSR.GetOwnerHandleFor(srTarget.toString(), srTarget, stringArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantSROSDispatchMessage:
						// Runs the same pump as the listener step, but for this entry's target, so
						// a target that is not the first listener can be pumped on request.
						if (bTellaVikLoaded)
							JChantSR.OSDispatchMessage(srTarget.toString(), srTarget);
						finishCommand();
						break;
					// Calls a Java event object on the worker instead of a library method, so no
					// library flag is tested. It pops with popFunctionWithArgs, leaving waiting
					// and the monitor alone, so a thread blocked in a waiting post is not released
					// by this entry. A null events object still has its entry popped.
					case JChantThread.ChantSRHasEvent:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							JChantSREvents stEvents = (JChantSREvents)args[0];
							Object oArg1 = args[1];
							Object oArg2 = args[2];
							if (stEvents != null)
								stEvents.hasEvent(oArg1, oArg2);
						}
						popFunctionWithArgs();
						break;
					// args[0] is the command table, and args[1], a String, and args[2], an
					// Integer, are passed to fireCommandTableEvent. Like the event case, this case
					// releases no waiting post.
					case JChantThread.ChantSRFireCommandTableEvent:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							JCommandTable commandTable = (JCommandTable)args[0];
							if (commandTable != null)
								commandTable.fireCommandTableEvent((String)args[1], ((Integer)args[2]).intValue());
						}
						popFunctionWithArgs();
						break;
					// Same array layout as the command-table case, but it fires the focus-control
					// event.
					case JChantThread.ChantSRFireFocusControlEvent:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							JCommandTable commandTable = (JCommandTable)args[0];
							if (commandTable != null)
								commandTable.fireFocusControlEvent((String)args[1], ((Integer)args[2]).intValue());
						}
						popFunctionWithArgs();
						break;
					// ******************************************************************
					// * ChantTTS functions
					// ******************************************************************
					case JChantThread.ChantTTSAnswerCall:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantTTS.AnswerCall(ttsTarget.toString(), ttsTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSDefineResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								int intArg4 = ((Integer)args[4]).intValue();
								// Five elements become eight values, with two literal zeros after
								// intArg2. For args {1, "v", 2, 3, 4}, the call receives 1, "v",
								// 2, 0, 0, 3, 4.
								JChantTTS.DefineResource(ttsTarget.toString(), ttsTarget, intArg0, stringArg1, intArg2, 0, 0, intArg3, intArg4);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSDisableResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantTTS.DisableResource(ttsTarget.toString(), ttsTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSDisconnectCall:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantTTS.DisconnectCall(ttsTarget.toString(), ttsTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSEnableResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantTTS.EnableResource(ttsTarget.toString(), ttsTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSExportResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								String stringArg2 = (String)args[2];
								String stringArg3 = (String)args[3];
								int intArg4 = ((Integer)args[4]).intValue();
								JChantTTS.ExportResource(ttsTarget.toString(), ttsTarget, intArg0, stringArg1, stringArg2, stringArg3, intArg4);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSGetNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantTTS.GetNumberProperty(ttsTarget.toString(), ttsTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSGetResourceCount:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								// The TTS resource calls read one int fewer than their SR
								// counterparts: two here against three for the SR resource count.
								JChantTTS.GetResourceCount(ttsTarget.toString(), ttsTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSGetResourceByteArrayProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								JChantTTS.GetResourceByteArrayProperty(ttsTarget.toString(), ttsTarget, intArg0, intArg1, intArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSGetResourceLargeNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								JChantTTS.GetResourceLargeNumberProperty(ttsTarget.toString(), ttsTarget, intArg0, intArg1, intArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSGetResourceNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								JChantTTS.GetResourceNumberProperty(ttsTarget.toString(), ttsTarget, intArg0, intArg1, intArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSGetResourceStringProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								JChantTTS.GetResourceStringProperty(ttsTarget.toString(), ttsTarget, intArg0, intArg1, intArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSGetStringProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantTTS.GetStringProperty(ttsTarget.toString(), ttsTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSImportResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								String stringArg2 = (String)args[2];
								JChantTTS.ImportResource(ttsTarget.toString(), ttsTarget, intArg0, stringArg1, stringArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSInvokeResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantTTS.InvokeResource(ttsTarget.toString(), ttsTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSIsResourceEnabled:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantTTS.IsResourceEnabled(ttsTarget.toString(), ttsTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSIsSupported:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantTTS.IsSupported(ttsTarget.toString(), ttsTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSPausePlayback:
						if (bTellaVikLoaded)
							JChantTTS.PausePlayback(ttsTarget.toString(), ttsTarget);
						finishCommand();
						break;
					case JChantThread.ChantTTSRegisterCallback:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantTTS.RegisterCallback(ttsTarget.toString(), ttsTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSRemoveResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantTTS.RemoveResource(ttsTarget.toString(), ttsTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSResumePlayback:
						if (bTellaVikLoaded)
							JChantTTS.ResumePlayback(ttsTarget.toString(), ttsTarget);
						finishCommand();
						break;
					case JChantThread.ChantTTSRetainResource:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantTTS.RetainResource(ttsTarget.toString(), ttsTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSSetCallbackFunction:
						if (bTellaVikLoaded)
							JChantTTS.SetCallbackFunction(ttsTarget.toString(), ttsTarget);
						finishCommand();
						break;
					case JChantThread.ChantTTSSetMuteOn:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								boolean booleanArg0 = ((Boolean)args[0]).booleanValue();
								JChantTTS.SetMuteOn(ttsTarget.toString(), ttsTarget, booleanArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSSetNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantTTS.SetNumberProperty(ttsTarget.toString(), ttsTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSSetStringProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								JChantTTS.SetStringProperty(ttsTarget.toString(), ttsTarget, intArg0, stringArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSShowDialog:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								String stringArg2 = (String)args[2];
								JChantTTS.ShowDialog(ttsTarget.toString(), ttsTarget, intArg0, intArg1, stringArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSStartPlayback1:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								String stringArg0 = (String)args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								int intArg4 = ((Integer)args[4]).intValue();
								int intArg5 = ((Integer)args[5]).intValue();
								int intArg6 = ((Integer)args[6]).intValue();
								int intArg7 = ((Integer)args[7]).intValue();
								JChantTTS.StartPlayback1(ttsTarget.toString(), ttsTarget, stringArg0, intArg1, intArg2, intArg3, intArg4, intArg5, intArg6, intArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSStartPlayback2:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								byte[] byteArrayArg0 = (byte[])args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								int intArg4 = ((Integer)args[4]).intValue();
								int intArg5 = ((Integer)args[5]).intValue();
								int intArg6 = ((Integer)args[6]).intValue();
								int intArg7 = ((Integer)args[7]).intValue();
								JChantTTS.StartPlayback2(ttsTarget.toString(), ttsTarget, byteArrayArg0, intArg1, intArg2, intArg3, intArg4, intArg5, intArg6, intArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSStartPlayback3:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								String stringArg0 = (String)args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								String stringArg4 = (String)args[4];
								int intArg5 = ((Integer)args[5]).intValue();
								int intArg6 = ((Integer)args[6]).intValue();
								int intArg7 = ((Integer)args[7]).intValue();
								JChantTTS.StartPlayback3(ttsTarget.toString(), ttsTarget, stringArg0, intArg1, intArg2, intArg3, stringArg4, intArg5, intArg6, intArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSStartPlayback4:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								byte[] byteArrayArg0 = (byte[])args[0];
								int intArg1 = ((Integer)args[1]).intValue();
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								String stringArg4 = (String)args[4];
								int intArg5 = ((Integer)args[5]).intValue();
								int intArg6 = ((Integer)args[6]).intValue();
								int intArg7 = ((Integer)args[7]).intValue();
								JChantTTS.StartPlayback4(ttsTarget.toString(), ttsTarget, byteArrayArg0, intArg1, intArg2, intArg3, stringArg4, intArg5, intArg6, intArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSStopPlayback:
						if (bTellaVikLoaded)
							JChantTTS.StopPlayback(ttsTarget.toString(), ttsTarget);
						finishCommand();
						break;
					case JChantThread.ChantTTSUnregisterCallback:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantTTS.UnregisterCallback(ttsTarget.toString(), ttsTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSDelete:
						if (bTellaVikLoaded)
							JChantTTS.Delete(ttsTarget.toString(), ttsTarget);
						finishCommand();
						break;
					case JChantThread.ChantTTSGetOwnerHandleFor:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bTellaVikLoaded) {
								String stringArg0 = (String)args[0];
								JChantTTS.GetOwnerHandleFor(ttsTarget.toString(), ttsTarget, stringArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantTTSOSDispatchMessage:
						if (bTellaVikLoaded)
							JChantTTS.OSDispatchMessage(ttsTarget.toString(), ttsTarget);
						finishCommand();
						break;
					// TTS counterpart of the SR event case: it runs hasEvent on the worker and
					// releases no waiting post.
					case JChantThread.ChantTTSHasEvent:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							JChantTTSEvents ttsEvents = (JChantTTSEvents)args[0];
							Object oArg1 = args[1];
							Object oArg2 = args[2];
							if (ttsEvents != null)
								ttsEvents.hasEvent(oArg1, oArg2);
						}
						popFunctionWithArgs();
						break;
					case JChantThread.ChantAgentGetNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							// Agent cases test bChantAgentsLoaded rather than bTellaVikLoaded, and
							// the console cases below test bChantConsolesLoaded.
							if (bChantAgentsLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantAgent.GetNumberProperty(agentTarget.toString(), agentTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantAgentSetImage:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantAgentsLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								int intArg2 = ((Integer)args[2]).intValue();
								int intArg3 = ((Integer)args[3]).intValue();
								int intArg4 = ((Integer)args[4]).intValue();
								JChantAgent.SetImage(agentTarget.toString(), agentTarget, intArg0, stringArg1, intArg2, intArg3, intArg4);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantAgentSetNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantAgentsLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantAgent.SetNumberProperty(agentTarget.toString(), agentTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantAgentSetStringProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantAgentsLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								JChantAgent.SetStringProperty(agentTarget.toString(), agentTarget, intArg0, stringArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantAgentSetTTSMouth:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantAgentsLoaded) {
								// Each of the eight elements must be a Byte. An Integer such as 3
								// throws ClassCastException, because a cast from Object to Byte
								// does no numeric conversion.
								byte byteArg0 = ((Byte)args[0]).byteValue();
								byte byteArg1 = ((Byte)args[1]).byteValue();
								byte byteArg2 = ((Byte)args[2]).byteValue();
								byte byteArg3 = ((Byte)args[3]).byteValue();
								byte byteArg4 = ((Byte)args[4]).byteValue();
								byte byteArg5 = ((Byte)args[5]).byteValue();
								byte byteArg6 = ((Byte)args[6]).byteValue();
								byte byteArg7 = ((Byte)args[7]).byteValue();
								JChantAgent.SetTTSMouth(agentTarget.toString(), agentTarget, byteArg0, byteArg1, byteArg2, byteArg3, byteArg4, byteArg5, byteArg6, byteArg7);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantAgentSetViseme:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantAgentsLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantAgent.SetViseme(agentTarget.toString(), agentTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantAgentShow:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantAgentsLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								// Show reads an Integer, a Boolean and a String in that order; the
								// console Show case uses the same layout.
								boolean booleanArg1 = ((Boolean)args[1]).booleanValue();
								String stringArg2 = (String)args[2];
								JChantAgent.Show(agentTarget.toString(), agentTarget, intArg0, booleanArg1, stringArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantAgentDelete:
						if (bChantAgentsLoaded)
							JChantAgent.Delete(agentTarget.toString(), agentTarget);
						finishCommand();
						break;
					case JChantThread.ChantAgentOSDispatchMessage:
						if (bChantAgentsLoaded)
							JChantAgent.OSDispatchMessage(agentTarget.toString(), agentTarget);
						finishCommand();
						break;
					case JChantThread.ChantConsoleGetNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantConsolesLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantConsole.GetNumberProperty(consoleTarget.toString(), consoleTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantConsoleGetStringProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantConsolesLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JChantConsole.GetStringProperty(consoleTarget.toString(), consoleTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantConsoleSetCallbackFunction:
						if (bChantConsolesLoaded)
							JChantConsole.SetCallbackFunction(consoleTarget.toString(), consoleTarget);
						finishCommand();
						break;
					case JChantThread.ChantConsoleSetNumberProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantConsolesLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JChantConsole.SetNumberProperty(consoleTarget.toString(), consoleTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantConsoleSetStringProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantConsolesLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								JChantConsole.SetStringProperty(consoleTarget.toString(), consoleTarget, intArg0, stringArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantConsoleShow:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantConsolesLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								boolean booleanArg1 = ((Boolean)args[1]).booleanValue();
								String stringArg2 = (String)args[2];
								JChantConsole.Show(consoleTarget.toString(), consoleTarget, intArg0, booleanArg1, stringArg2);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.ChantConsoleDelete:
						if (bChantConsolesLoaded)
							JChantConsole.Delete(consoleTarget.toString(), consoleTarget);
						finishCommand();
						break;
					case JChantThread.ChantConsoleOSDispatchMessage:
						if (bChantConsolesLoaded)
							JChantConsole.OSDispatchMessage(consoleTarget.toString(), consoleTarget);
						finishCommand();
						break;
					// Tests the console flag, since init loads no separate library for JDragonBar.
					case JChantThread.DragonBarSetCallbackFunction:
						if (bChantConsolesLoaded)
							JDragonBar.SetCallbackFunction(dragonBarTarget.toString(), dragonBarTarget);
						finishCommand();
						break;
					case JChantThread.DragonBarSetStringProperty:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantConsolesLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								JDragonBar.SetStringProperty(dragonBarTarget.toString(), dragonBarTarget, intArg0, stringArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.DragonBarShow:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantConsolesLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								JDragonBar.Show(dragonBarTarget.toString(), dragonBarTarget, intArg0);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.DragonBarShowMessage:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantConsolesLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								String stringArg1 = (String)args[1];
								JDragonBar.ShowMessage(dragonBarTarget.toString(), dragonBarTarget, intArg0, stringArg1);
							}
						}
						finishCommandWithArgs();
						break;
					case JChantThread.DragonBarShowStockMessage:
						args = null;
						try {
							args = (Object[])argStack.peek();
						}
						catch (EmptyStackException e) {
							args = null;
						}
						if (args != null) {
							if (bChantConsolesLoaded) {
								int intArg0 = ((Integer)args[0]).intValue();
								int intArg1 = ((Integer)args[1]).intValue();
								JDragonBar.ShowStockMessage(dragonBarTarget.toString(), dragonBarTarget, intArg0, intArg1);
							}
						}
						finishCommandWithArgs();
						break;
					// Reads no arguments but finishes with finishCommandWithArgs, so it also pops
					// the top of argStack. An entry for this code needs an array pushed with it,
					// and any array, even an empty or null one, serves.
					case JChantThread.DragonBarStatusGet:
						if (bChantConsolesLoaded)
							JDragonBar.StatusGet(dragonBarTarget.toString(), dragonBarTarget);
						finishCommandWithArgs();
						break;
					case JChantThread.DragonBarDelete:
						if (bChantConsolesLoaded)
							JDragonBar.Delete(dragonBarTarget.toString(), dragonBarTarget);
						finishCommand();
						break;
					case JChantThread.DragonBarOSDispatchMessage:
						if (bChantConsolesLoaded)
							JDragonBar.OSDispatchMessage(dragonBarTarget.toString(), dragonBarTarget);
						finishCommand();
						break;
				}
			}
			}
		}
		}
		finally {
			// Clearing workerThread lets the next post start a fresh worker. A waiting caller is
			// released as the loop ends.
			workerThread = null;
			// An entry whose case threw is still on the stacks. A later post pushes above it, and
			// the new worker runs it again once the newer entries are popped.
			waiting = false;
			synchronized (this) {
				notify();
			}
		}
		// Reached only when no listeners remain. The static oJChantThread is cleared whichever
		// instance this is.
		oJChantThread = null;
	}

	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error,
	 * so the lookups inside run's ternaries need no try. Such an Error ends run through its
	 * finally block.
	 */
	static Class classForName(String pathAndClassName)
	{
		try {
			return Class.forName(pathAndClassName);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
