/*
 * Detects once, lazily, whether JavaFX can be loaded and started inside Swing, and caches the
 * answer in static flags. The first call to isJavaFXPresent or isJavaFXWorking runs initialize. It
 * skips detection when the ignore preference is set or the display is headless. Otherwise it turns
 * off JavaFX implicit exit and runs the probe on the Swing event thread. The probe sets present
 * when the JFXPanel class loads and working when an instance can be built, and the initialized
 * flag keeps later calls from repeating it.
 */
package com.t4l.jfx;

import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.reflect.Reflection;

import java.awt.GraphicsEnvironment;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

/**
 * This class manages the creation of the JavaFX embedded Panel if and when the
 * platform supports it.
 */
public class JFXMiddleMan {

    /**
     * present means the JFXPanel class was found and working means an instance was created; both
     * stay false unless the probe succeeds.
     */
    private static boolean present = false;
    private static boolean working = false;
    private static boolean initialized = false;
    private static String version = "";
    private static final String IGNORE_PREF_KEY = "ignorejavafx";

    /**
     * Must run on the Swing event dispatch thread, which initialize arranges.
     */
    private static Runnable runnable = new Runnable() {

        public void run() {
            if (initialized) {
                return;
            }
            present = false;
            working = false;
            long startTime = System.currentTimeMillis();
            // Without roaming preferences the probe is skipped and both flags stay false, yet
            // initialized is still set, so detection is not retried.
            if (PreferenceManager.roaming != null) {
                //If JavaFX is not installed the class lookup will produce an exception
                try {
                    System.out.println("JFXMiddleMan Reports: Creating JavaFX Panel...");
                    Class<?> jfxPanelClass = Class.forName("javafx.embed.swing.JFXPanel");
                    present = true;
                    try {
                        // Creating a JFXPanel starts the JavaFX runtime, so this tests that JavaFX
                        // actually runs, not only that it is on the class path.
                        jfxPanelClass.newInstance();
                        working = true;
                        version = System.getProperty("javafx.runtime.version");
                    } catch (Throwable t) {
                        ErrorManager.println(t);
                        working = false;
                    }
                } catch (Throwable t) {
                    ErrorManager.println(t);
                    present = false;
                }
                System.out.println("JFXMiddleMan Reports: installed=" + present + ", working=" + working + ", version=" + version + ", time=" + (System.currentTimeMillis() - startTime));
            }
            initialized = true;
        }
    };

    private static void initialize() {
        if (initialized) {
            return;
        }
        // The ignore preference or a headless display ends detection for good; when both hold, the
        // headless message is the one printed.
        if ((PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean(IGNORE_PREF_KEY, false)) || GraphicsEnvironment.isHeadless()) {
            if (GraphicsEnvironment.isHeadless()) {
                System.out.println("JFXMiddleMan Reports: Cannot initialize JavaFX in headless mode.");
            } else {
                System.out.println("JFXMiddleMan Reports: Found registry key to ignore JavaFX.");
            }
            working = false;
            present = false;
            initialized = true;
            return;
        }
        try {
            // setImplicitExit(false) keeps the JavaFX runtime alive after its last window closes;
            // a failure here is only logged and detection continues.
            boolean invoked = Reflection.invokeMethod(Platform.class, null, "setImplicitExit", new Object[]{Boolean.FALSE});
            if (!invoked) {
                throw new TechnicalException("Platform.setImplicitExit(false) was not invoked");
            }
        } catch (Throwable t) {
            ErrorManager.println(t);
        }

        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                // Blocks until the probe finishes on the event thread; this branch never sets
                // initialized itself, so if the probe did not complete, a later call runs it
                // again.
                MiscAWT.invokeAndWait(runnable);
            } catch (Exception e) {
                e.printStackTrace();
                working = false;
                present = false;
            }
        }
    }

    public static boolean isJavaFXPresent() {
        initialize();
        return present;
    }

    public static boolean isJavaFXWorking() {
        initialize();
        return working;
    }

    public static void setIgnoreJFX(boolean ignore) {
        // Results are cached once detected, so this only affects detection that has not yet run in
        // this process.
        PreferenceManager.roaming.setBoolean(IGNORE_PREF_KEY, ignore);
    }
}
