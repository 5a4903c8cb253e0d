/*
 * Starts the image application and keeps one live instance per JVM. main initializes sessions,
 * preferences, toolkits and a splash screen, then constructs the instance, which builds the main
 * frame on the AWT event thread and opens any existing files named in its arguments. A later
 * construction, once runtimeInstance is set, builds no frame; it queues either an open-files
 * runnable or a bring-to-front runnable for the existing frame. Those runnables, showWindow and
 * the registration thread all spin on runtimeInstance.finishedConstruction before touching the
 * frame, so both constructor branches set that flag last.
 */
package com.t4l.ib;

import com.t4l.Application;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Patterns;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.controls.VisualTransformHandles;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

public class ImageBlender extends Application {
	private static final String APPLICATION_NAME = "ImageBlender";
	private static final float APPLICATION_VERSION = 3.2f;

	static {
		// Runs when the class is initialized, so the name and version are registered before main
		// or any constructor executes.
		setApplication(APPLICATION_NAME, "IB", "ImageBlender",
		    APPLICATION_VERSION);
	}
	/** Scaling of imported images. */
	public static final String IMPORT_SCALING_KEY = "image.scaling";
	/** Scaling of imported images. */
	public static final String IMPORT_SCALING_SAVED_KEY = "image.scaling.saved";
	/** Do not scale imported images. */
	public static final int IMPORT_SCALING_ORIGINAL = 0;
	/** Scale imported images to large size. */
	public static final int IMPORT_SCALING_LARGE = 1;
	/** Scale imported images to medium size. */
	public static final int IMPORT_SCALING_MEDIUM = 2;
	/** Scale imported images to small size. */
	public static final int IMPORT_SCALING_SMALL = 3;

	/** Behavior when image file dropped on current image canvas. */
	public static final String DROP_FILE_KEY = "drop.key";
	/** Add dropped images to current image canvas. */
	public static final int DROP_ADD_TO_CURRENT = 0;
	/** Add dropped images to newly-created image canvas. */
	public static final int DROP_CREATE_NEW_DOC = 1;

	/** Application for IB to use for sharing. */
	public static final String SHARE_APPLICATION_KEY = "share.application";
	/** Always use WebBlender. */
	public static final String SHARE_APPLICATION_WEBBLENDER = "share.application.webblender";
	/** Always use PresentationBlender Share. */
	public static final String SHARE_APPLICATION_SHARE = "share.application.share";

	/** Default cursors. */
	public static final int CURSORS_STANDARD = 0;
	/** Crosshairs, others cursors where appropriate. */
	public static final int CURSORS_PRECISE = 1;
	/** Brush cursor, others cursor where appropriate. */
	public static final int CURSORS_BRUSH = 2;

	/** Cursors for IB to use. */
	public static final String CURSORS_KEY = "cursors.key";

	/** The singleton ImageBlender. */
	private static ImageBlender runtimeInstance = null;

	/**
	 * Assigned on the event thread by makeFrame; it stays null if the frame's constructor threw,
	 * and then the constructor exits.
	 */
	ImageBlenderFrame frame;

	// Used for opening files from Explorer/Finder (or the command line).
	class OpenFileRunnable implements Runnable {
		/**
		 * Opened in array order once the singleton has finished construction.
		 */
		File[] file;

		public OpenFileRunnable(File[] file) {
			this.file = file;
		}

		public void run() {
			// Polls every 25 ms until the singleton's frame is assigned and its startup files are
			// opened; if the sleep is interrupted it yields and keeps polling.
			while (!runtimeInstance.finishedConstruction) {
				try {
					Thread.sleep(25);
				} catch (Exception e) {
					Thread.yield();
				}
			}
			runtimeInstance.frame.toFront();
			runtimeInstance.frame.setState(Frame.NORMAL); // deminiaturize
			for (int i = 0; i < file.length; i++) {
				runtimeInstance.frame.open(file[i]);
			}
		}
	} // class OpenFileRunnable

	// Brings the existing window to the front.
	Runnable showRunnable = new Runnable() {
		public void run() {
			// Spins with yield rather than sleep until the singleton reports construction
			// finished.
			while (!runtimeInstance.finishedConstruction) {
				Thread.yield();
			}
			runtimeInstance.frame.toFront();
			runtimeInstance.frame.setState(Frame.NORMAL); // deminiaturize
		}
	};


	public ImageBlender(File[] file) {
		// Converts the files to path strings, so they go through the same existence checks as
		// command-line arguments.
		this(createStringArguments(file));
	}


	public ImageBlender(String[] args) {
		this(args, true); // show by default
	}


	/**
	 * Leaves runtimeInstance untouched and builds no frame.
	 */
	protected ImageBlender() {
	}


	// This is the real constructor.
	public ImageBlender(String[] args, boolean show) {
		int startCtr = 0;
		// A leading "-debug" turns on debugging here as well as in main.
		if (args.length > 0 && args[0] != null && args[0].equals("-debug")) {
			Debugger.setDebugging(true);
			startCtr++;
		}
		// The first instance becomes the singleton. The frame must be built on the event thread,
		// so this thread queues makeFrame and polls frameMade until it runs.
		if (runtimeInstance == null) {
			runtimeInstance = this;

			MiscAWT.invokeLater(makeFrame);
			while (frameMade == false) {
				try {
					Thread.sleep(25);
				} catch (Exception e) {
					Thread.yield();
				}
			}
			// A null frame means ImageBlenderFrame's constructor threw, so pending errors are
			// flushed and the JVM exits with status 1.
			if (frame == null) {
				ErrorManager.flush();
				System.exit(1);
			}
			// open any files named on the command line
			try {
				if (args != null && args.length >= 1) {
					// Each argument is tried as a path and nonexistent ones are skipped. An
					// exception from open is logged and stops the remaining files.
					for (int i = 0; i < args.length; i++) {
						File file = new File(args[i]);
						if (file.exists()) {
							frame.open(file);
						}
					}
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}

			// With show false the frame stays hidden here, though main still queues showWindow
			// afterwards.
			if (show) {
				if (frame != null) {
					frame.show();
				}
			}

			this.finishedConstruction = true;

		} else {
			// An instance already exists. Existing files are handed to its frame on the event
			// thread; for example, args {"missing.png"} with no such file queues neither runnable,
			// while an empty array only brings the window forward.
			if (args != null && args.length >= 1) {
				Vector files = new Vector();
				for (int i = 0; i < args.length; i++) {
					File file = new File(args[i]);
					if (file.exists())
						files.add(file);
				}
				if (files.size() > 0) {
					File[] fileArray = (File[]) files.toArray(new File[files.size()]);
					MiscAWT.invokeLater(new OpenFileRunnable(fileArray));
				}
			} else {
				MiscAWT.invokeLater(this.showRunnable);
			}
			// Set on this instance, although the queued runnables poll the singleton's flag.
			this.finishedConstruction = true;
		}
	}

	/**
	 * Other threads poll both flags. finishedConstruction is a plain boolean, so visibility of its
	 * writes is left to the threads they run on; frameMade is volatile.
	 */
	private boolean finishedConstruction = false;
	private volatile boolean frameMade = false;
	/**
	 * The finally block sets frameMade even when construction throws, so the constructor's wait
	 * loop always ends.
	 */
	private final Runnable makeFrame = new Runnable() {
		public void run() {
			try {
				frame = new ImageBlenderFrame(null);
			} catch (Throwable t) {
				frame = null;
				t.printStackTrace();
			} finally {
				frameMade = true;
			}
		}
	};

	private static SplashScreen splash;

	public static void main(String[] args) {
		if (args.length > 0 && args[0] != null && args[0].equals("-debug")) {
			Debugger.setDebugging(true);
		}

		// Session and preference setup happen before the consolidation check, which may hand the
		// arguments to another JVM and exit with status 0.
		SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);
		PreferenceManager.initialize(APPLICATION_NAME + " Prefs.pref",
		    "sysclock.cfg");
		if (!JVMConsolidator.initialize(ImageBlender.class, args)) {
			// not the (consolidated) JVM...abort
			System.out.println("Deferred to an existing JVM.  Shutting down...");
			System.exit(0);
			return;
		}

		PreferenceManager.roaming.setColor(
		    "scaleHandleColor", new Color(255, 255, 255));

		Image simage = Utilities.loadImage(ImageBlender.class
		    .getResource("resources/ibSplash.png"));
		BufferedImage bi = Utilities.makeBufferedImage(simage);
		splash = SplashScreen.createAndShowSplashScreen(bi);

		SplashScreen.setDisplayText(Strings.Get("ImageBlender.SettingLookAndFeel"));
		setLookAndFeel();
		SplashScreen.setDisplayText(Strings
		    .Get("ImageBlender.InitializingImageToolkits"));
		ImageUtilities.initialize();
		FileManager.initialize("ImageBlender tmp.log");
		OpenDocumentManager.addDocumentOpener(
		    ImageBlenderRegistrar.global,
		    ImageBlender.class);
		// These global flags are set before the instance is constructed, so they already hold when
		// the frame is built.
		VisualTransformHandles.SHOW_UNCLIPPED_SPACE = false;
		TranslateAction.ROUND_IMAGE_TRANSLATIONS = true;
		SpellCheck.INLINE_SPELLCHECK_ALLOWED = false;
		SplashScreen.setDisplayText(Strings.Get("ImageBlender.InitializingIO"));
		MovieUtilities.initialize();
		MiscIO.initialize();
		SplashScreen
		    .setDisplayText(Strings.Get("ImageBlender.InitializingAudio"));
		AudioUtilities.initialize();
		SplashScreen.setDisplayText(Strings.Get("ImageBlender.InitializingTTS"));
		Patterns.initialize();
		MemoryMonitor.initialize();
		SplashScreen
		    .setDisplayText(Strings.Get("ImageBlender.InitializingSpellCheck"));
		SpellCheck.initialize();
		SplashScreen.setDisplayText("");
		SplashScreen.setDisplayText(Strings.Get("ImageBlender.BuildingMainWindow"));
		Tablet.initialize();

		// Blocks until the frame is built and the command-line files are opened; showWindow is
		// then queued to display it.
		new ImageBlender(args);
		MiscAWT.invokeLater(showWindow);

		SplashScreen.setDisplayText("");

		// The registration check runs on its own thread so main can finish loading without waiting
		// on it.
		Thread checkRegThread = new Thread() {
			public void run() {
				checkRegistration();
			}
		};
		checkRegThread.start();
		SplashScreen
		    .setDisplayText(Strings.Get("ImageBlender.FinishedLoading"));
	}


	/**
	 * Catching Throwable turns errors as well as exceptions from the availability check into
	 * false.
	 */
	public static boolean isQTExportEnabled() {
		try {
			return MovieUtilities.isAvailable("mov");
		} catch (Throwable t) {
			return false;
		}
	}

	static Runnable showWindow = new Runnable() {
		public void run() {
			// Waits for the singleton's construction to finish, since frame is assigned on another
			// thread.
			while (!runtimeInstance.finishedConstruction) {
				Thread.yield();
			}
			runtimeInstance.frame.show();
		}
	};


	/**
	 * Disposes the splash only when already registered. It then waits for construction, shows the
	 * registration dialog if still unregistered, and finally reports missing files for the two
	 * named resource sets.
	 */
	public static void checkRegistration() {
		if (ImageBlenderRegistrar.global.isRegistered())
			splash.dispose();

		while (!runtimeInstance.finishedConstruction) {
			Thread.yield();
		}
		if (ImageBlenderRegistrar.global.isRegistered() == false) {
			ImageBlenderRegistrar.global.showDialog();
		}

		// display dialog for missing shape files
		MiscFileDialog.showMissingFilesDialog(APPLICATION_NAME, new String[] {
		    "Cool Shapes", "Blenders" });
	}

} // ImageBlender
