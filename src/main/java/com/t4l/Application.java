/*
 * Holds the process-wide application identity, shared colour swatches and feature flags, and the
 * launch routines that check the Java version, OS, screen, CPU and RAM, install the look and feel,
 * and start one application instance. Static name and version fields are filled by setApplication,
 * and the getters and check messages read them afterwards. initialize lets the first instance
 * claim runtimeInstance and build its frame. Any later instance waits until that construction has
 * finished and then opens its files in an existing frame. Warnings are queued through
 * DialogManager, while fatal launch errors block on the event thread and then exit with status 1.
 */
package com.t4l;

import com.google.common.base.Predicate;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.tts.TalkingInterface;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.debug.Debugger;
import com.t4l.debug.ThreadSafetyMonitor;
import com.t4l.debug.gui.ThreadProfilerPanel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.plaf.PrefToolTipUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;
import com.t4l.qt.QTMiddleMan;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.DialogManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicToolBarUI;

public abstract class Application {

    /**
     * Captured once, when this class is first initialized, so it marks class loading rather than
     * any later launch step.
     */
    public static long applicationStartTime = System.currentTimeMillis();

    private static final String UNKNOWN_APPLICATION_NAME = "UNKNOWN_APPLICATION";
    private static final float UNKNOWN_APPLICATION_VERSION = 0f;

    public static Color SPLASH_SCREEN_TEXT_COLOR = Color.black;
    public static boolean SPLASH_SCREEN_CENTER_TEXT = false;
    public static int SPLASH_SCREEN_TEXT_LEFT_INSET = 6;
    public static GridBagConstraints ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = null;
    public static float ABOUT_DIALOG_BODY_TEXT_ALIGNMENT = 0f;
    public static GridBagConstraints ABOUT_DIALOG_LINK_CONSTRAINTS = null;

    private static String applicationName = null;
    private static String applicationAbbreviatedName = null;
    private static String applicationFamily = null;
    private static float applicationVersion = UNKNOWN_APPLICATION_VERSION;

    public static Color LIGHT_BLUE = new Color(238, 242, 251);
    public static Color MID_BLUE = new Color(152, 184, 254);
    public static final Color BLUE = Color.blue;

    public static Color LIGHT_ORANGE = new Color(253, 236, 196);
    public static Color MID_ORANGE = new Color(254, 235, 192);
    public static final Color ORANGE = Color.orange;

    static {
        // On Mac the orange and blue swatches are replaced before any other code can read them,
        // because a static initializer runs before the class is first used.
        if (OSTricks.usingMac) {
            MID_ORANGE = new Color(247, 220, 143);
            LIGHT_ORANGE = new Color(248, 230, 182);
            LIGHT_BLUE = new Color(224, 227, 243);
        }
    }

    //New Swatches
    public static Color lightPanelBorder = new Color(0x919191);
    public static Color lightPanel = new Color(0xe0e0e0);
    public static Color darkPanel = new Color(0xa0a0a0);
    public static Color workspaceBackground = new Color(0xc0c0c0);
    /**
     * The inspector colours copy the lightPanel reference at class initialization, so assigning a
     * new Color to lightPanel later does not change them.
     */
    public static Color inspectorBackground = lightPanel;
    public static Color inspectorLabelBackground = lightPanel;

    public static boolean isCollaborationAllowed = true;
    public static boolean isK12ShareAllowed = true;
    public static boolean isPics4LearningAllowed = true;
    public static boolean isFTPAllowed = true;
    public static boolean isMacAppStoreVersion = false;

    private static boolean isLookAndFeelSet = false;

    public static final String TALKING_KEY = "application.talking";
    public static final String TALKING_INTERFACE_KEY = "application.talking.interface";
    public static final String TALKING_INTERFACE_SELECTION_VALUE = "selection";
    public static final String TALKING_INTERFACE_EVERYTHING_VALUE = "everything";
    public static final String TALK_TOOLBAR_KEY = "application.talk.toolbar";

    /**
     * Falls back to the shared placeholder name until setApplication has run with a non-null name.
     */
    public static String getApplicationName() {
        if (applicationName != null) {
            return applicationName;
        } else {
            return UNKNOWN_APPLICATION_NAME;
        }
    }
    /**
     * Returns an application ID in the format "StealthyRobot1" (the major version
     * of the app, as an integer, is appended to the abbreviated
     * application name)
     */
    public static String getAbbreviatedApplicationID() {
        /// Get the rounded, integer version of the app
        int versionNumber = (int) (Math.floor(getApplicationMajorVersion()) + 0.5);
        return applicationAbbreviatedName + versionNumber;
    }

    public static String getAbbreviatedApplicationName() {
        if (applicationAbbreviatedName != null) {
            return applicationAbbreviatedName;
        } else {
            return UNKNOWN_APPLICATION_NAME;
        }
    }

    public static String getApplicationFamily() {
        if (applicationFamily != null) {
            return applicationFamily;
        } else {
            return UNKNOWN_APPLICATION_NAME;
        }
    }

    /**
     * The version counts as known only while applicationName is non-null, so a setApplication call
     * with a null name makes every version getter return 0.
     */
    public static float getApplicationVersion() {
        if (applicationName != null) {
            return applicationVersion;
        }
        return UNKNOWN_APPLICATION_VERSION;
    }

    /**
     * For example, when applicationVersion = 3.1, this method will return 3.0
     */
    public static float getApplicationMajorVersion() {
        if (applicationName != null) {
            return (float) Math.floor(applicationVersion);
        }
        return UNKNOWN_APPLICATION_VERSION;
    }

    /**
     * For example, when applicationVersion = 3.14523, this function will return 3.1
     */
    public static float getApplicationMinorVersion() {
        if (applicationName != null) {
            // Truncates to one decimal place: 3.14523 * 10 = 31.4523, floored to 31, divided by 10
            // gives 3.1.
            return (float) (Math.floor(applicationVersion * 10) / 10.0);
        }
        return UNKNOWN_APPLICATION_VERSION;
    }

    /**
     * Builds one block of text and prints it to standard output: all system properties sorted by
     * key, then a listing of every directory reached from the class path.
     */
    public static void profileEnvironment() {
        StringBuffer sb = new StringBuffer();
        sb.append("##################");
        sb.append("\nProfiling Environment:");
        try {
            Properties properties = System.getProperties();
            // Keys are copied into an array and sorted so the property dump has a stable
            // alphabetical order; a non-String key would throw and be caught below.
            Enumeration<Object> e = properties.keys();
            String keys[] = new String[properties.size()];
            int ctr = 0;
            while (e.hasMoreElements()) {
                keys[ctr++] = (String)e.nextElement();
            }
            Arrays.sort(keys);
            for (String key : keys) {
                sb.append("\n" + key + "=" + System.getProperty(key));
            }
            String classPath = System.getProperty("java.class.path");
            HashSet<File> dirs = new HashSet<File>();
            char s = File.pathSeparatorChar;
            // Splits the class path on the platform separator. For "lib/a.jar:classes" on Unix,
            // the parent "lib" of the existing jar is added along with the existing directory
            // "classes". The HashSet merges several jars that share one folder.
            while (classPath.length() > 0) {
                int i = classPath.indexOf(s);
                String path;
                if (i == -1) {
                    path = classPath;
                    classPath = "";
                } else {
                    path = classPath.substring(0, i);
                    classPath = classPath.substring(i + 1);
                }
                File f = new File(path);
                if (path.toLowerCase().endsWith(".jar") || path.toLowerCase().endsWith(".zip")) {
                    if (f.exists() && f.getParentFile().exists()) {
                        dirs.add(f.getParentFile());
                    }
                } else {
                    if (f.exists() && f.isDirectory()) {
                        dirs.add(f);
                    }
                }
            }
            Iterator<File> iter = dirs.iterator();
            while (iter.hasNext()) {
                File d = iter.next();
                profileEnvironment(d, sb, "", 0);
            }
        } catch (Throwable t) {
            ErrorManager.println(t);
        } finally {
            sb.append("\n##################");
            System.out.println(sb);
        }
    }

    /**
     * Writes one line per entry: directories start with "d" plus their modification date, and
     * files start with "-" plus date, length and CRC. The root is depth 0, and a directory at
     * depth 3 is listed without its children, so recursion stops there.
     */
    private static void profileEnvironment(File file, StringBuffer sb, String indention, int depth) {
        // Hidden entries are skipped along with everything beneath them.
        if (file.isHidden()) {
            return;
        }
        Date lastModified = new Date(file.lastModified());
        if (file.isDirectory()) {
            sb.append("\nd" + indention + " " + file.getName() + "\t" + lastModified);
            File children[] = file.listFiles();
            if (depth >= 3) {
                sb.append("\n*" + indention + "  (skipping children)");
            } else if (children == null) {
                sb.append("\n*" + indention + "  (children not available)");
            } else {
                for (int childIndex = 0; childIndex < children.length; childIndex++) {
                    profileEnvironment(children[childIndex], sb, indention + "  ", depth + 1);
                }
            }
        } else {
            long crc = MiscIO.getCRC(file);
            sb.append("\n-" + indention + " " + file.getName() + "\t" + lastModified + "\t" + file.length() + "\t" + crc);
        }
    }

    /**
     * Meant to be called once at startup; a different name only triggers a console warning, and
     * all four fields are still overwritten.
     */
    public static void setApplication(String appName, String appAbbr, String appFamily, float appVersion) {
        if (applicationName != null && !applicationName.equals(appName)) {
            System.err.println("Should not re-initialize application (" + applicationName + ") with: " + appName);
        }
        applicationName = appName;
        applicationVersion = appVersion;
        applicationAbbreviatedName = appAbbr;
        applicationFamily = appFamily;

        try {
            String isMacAppStoreString = System.getProperty("com.t4l.mac.app.store");
            // Boolean.parseBoolean is true only for "true", ignoring case, so a missing or other
            // value leaves the Mac App Store flag false.
            isMacAppStoreVersion = isMacAppStoreString != null && Boolean.parseBoolean(isMacAppStoreString);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }



    /**
     * Only on Windows, and only when QTMiddleMan reports QuickTime for Java as not working, it
     * queues a warning. The warning is parented on runtimeInstance.frame rather than the frame
     * passed to the callback, so runtimeInstance must be set by the time the dialog runs.
     */
    public static void checkQTJava(final String msg) {
        if (OSTricks.usingWindows) {
            if (!QTMiddleMan.isQTJavaWorking()) {
                DialogManager.showLater(new DialogManager.DialogRunnable() {
                    public void run(Frame frame) {
                        MessageDialog.showWarningDialog(runtimeInstance.frame, msg, "pixie.qterror");
                    }
                });
            }
        }
    }

    public static Predicate<CollaborationGroupListing> getCurrentVersionPredicate() {
        // The version is passed as text through Float.toString, so 3.1f becomes "3.1".
        return new CollaborationGroupListing.AppVersionPredicate(getApplicationName(), Float.toString(getApplicationVersion()));
    }

    /**
     * Runs in a fixed order: the Java version check first, which exits the process on failure,
     * then argument validation, then the skipOSCheck preference bypass, then the OS comparison.
     * Only Mac and Windows are compared; other systems pass silently.
     */
    protected static void checkOSRequirements(float requiredJavaVersion, OSTricks.OperatingSystem minMacOS, OSTricks.OperatingSystem minWinOS, String appName) {

        float currentJavaVersion = SystemConfiguration.getJavaVersion();
        if (currentJavaVersion < requiredJavaVersion) {
            System.err.println("Java Version Error: "+currentJavaVersion+"<"+requiredJavaVersion);
            String msg = Strings.Get("APPLICATION_JAVA_VERSION_ERROR", ""+currentJavaVersion, appName, ""+requiredJavaVersion);
            String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
            // showFatalLaunchingReportableError calls System.exit, so nothing below runs when Java
            // is too old.
            showFatalLaunchingReportableError(msg, title);
        }
        if (!minMacOS.type.equals(OSTricks.OperatingSystemType.MAC))
            throw new IllegalArgumentException("minMacOS must correpond to a Mac OS type");
        if (!minWinOS.type.equals(OSTricks.OperatingSystemType.WINDOWS))
            throw new IllegalArgumentException("minWinOS must correpond to a Windows OS type");

        // A roaming preference set to true skips only the OS comparison; the Java version and
        // argument checks above have already run.
        if (PreferenceManager.roaming.getBoolean("skipOSCheck", false)) {
            return ;
        }

        OSTricks.OperatingSystem os = OSTricks.getOS();
        boolean osFail = false;
        String requiredOSName = null;
        if (OSTricks.usingMac) {
            if (!os.matchesOrExceeds(minMacOS)) {
                osFail = true;
                requiredOSName = minMacOS.toString();
            }
        }
        else if (OSTricks.usingWindows) {
            if (!os.matchesOrExceeds(minWinOS)) {
                osFail = true;
                requiredOSName = minWinOS.toString();
            }
        }

        if (osFail) {
            System.err.println("Current OS: "+os);
            System.err.println("Required OS: "+requiredOSName);
            String msg = Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING", appName);
            msg += "\n"+Strings.Get("APPLICATION_MIN_REQUIREMENTS_OS", requiredOSName);
            msg += "\n\n"+Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING_MSG");
            String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
            showWarning(msg, title, "minimumOSVersion.warning");
        }
    }
    /**
     * Checks the main screen's dimensions against a given value and prints an
     * error message if either dimension is less than the provided value.
     *
     * This is suitable for applications (such as Digizine Builder) that have a minimum
     * screen dimension that they require, as opposed to applications (such as Stop Motion)
     * that do not have a minimum requirement irrespective of operating system.
     */
    public static boolean checkScreenRequirements(Frame host, Dimension requiredScreenSize, String appName, boolean exit, boolean makeWarningOptional, boolean checkDockSize) {
        // Returns true when the screen is smaller than required in width or height. With exit set,
        // that case never returns, because the fatal error path exits.
        boolean returnValue = false;
        boolean showedWarningAlready = false;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (screenSize.width < requiredScreenSize.width || screenSize.height < requiredScreenSize.height) {
            System.err.println("Current screen size: "+screenSize.width+"x"+screenSize.height);
            System.err.println("Required screen size: "+requiredScreenSize.width+"x"+requiredScreenSize.height);
            if (exit) {
                String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_ERROR",
                        new String[] {
                            ""+screenSize.width, ""+screenSize.height, appName,
                            ""+requiredScreenSize.width, ""+requiredScreenSize.height,
                        }
                );
                String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
                showFatalLaunchingError(msg, title);
            } else {
                String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_WARNING",
                        new String[]
                        {
                            ""+screenSize.width, ""+screenSize.height, appName,
                            ""+requiredScreenSize.width, ""+requiredScreenSize.height,
                        }
                );
                String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
                // A warning marked optional passes a preference key to showWarning, and a
                // mandatory one passes null instead.
                if (makeWarningOptional) {
                    showWarning(msg, title, "minimumScreenSize.warning");
                }else {
                    showWarning(msg, title, null);
                }
                showedWarningAlready = true;
            }
            returnValue = true;
        }

        // Check the available height: if the dock is turned on, the desktop portion is smaller,
        // and if it is too small we show a warning dialog.
        try {
            Insets insets = OSTricks.getScreenInsets();
            int realHeight = screenSize.height - insets.top - insets.bottom;
            // Subtracts the screen insets, such as the menu bar and dock, from the height and
            // allows 110 pixels of slack. For example, an 800-pixel screen with insets of 22 and
            // 70 leaves 708, which is not below 768 - 110 = 658, so no warning is shown.
            if (realHeight < requiredScreenSize.height - 110) {
                //make sure we haven't already shown it and that we want to check. We have a padding of 110.
                if(!showedWarningAlready && checkDockSize && OSTricks.usingMac) {
                    System.err.println("Monitor Size Warning: "+screenSize+" insets = "+insets+" Required Size = "+requiredScreenSize);
                    String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_WARNING_DOCK", ""+screenSize.height, ""+realHeight, appName);
                    String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
                    showWarning(msg, title, "monitor.height.warning");
                }
            }
        }catch(Throwable t){
        }

        return returnValue;

    }
    /**
     * Each array holds the minimum RAM in MB at index 0 and the minimum CPU speed in MHz at index
     * 1. The Mac or Windows array is chosen by platform. Any other platform is a fatal error when
     * exit is set and is otherwise not checked.
     */
    public static void checkCPURequirements(int [] mac, int [] win, String appName, boolean exit) {

        int requirements[];
        if (OSTricks.usingMac) {
            requirements = mac;
        } else if (OSTricks.usingWindows) {
            requirements = win;
        } else {
            if (exit) {
                String msg = Strings.Get("APPLICATION_UNSUPPORTED_PLATFORM_ERROR", appName, OSTricks.getOSNameString());
                String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
                showFatalLaunchingError(msg, title);
            }
            return ;
        }
        int ram = OSTricks.getRAM();
        int cpu = OSTricks.getCPU();
        // A value of -1 means the reading is unknown. It is mapped to Integer.MAX_VALUE so it can
        // never fall below a minimum, and it is logged as "Unknown".
        if (ram == -1) {
            ram = Integer.MAX_VALUE;
        }
        if (cpu == -1) {
            cpu = Integer.MAX_VALUE;
        }
        if ((ram != -1 && ram < requirements[0]) || (cpu != -1 && cpu < requirements[1])) {
            System.err.println("Minimum required RAM: "+requirements[0]+" MB");
            System.err.println("Minimum required CPU: "+requirements[1]+" MHz");
            if (ram != -1) {
                if (ram == Integer.MAX_VALUE) {
                    System.err.println("Current RAM: Unknown");
                } else {
                    System.err.println("Current RAM: "+ram+" MB");
                }
            }
            if (cpu != -1) {
                if (cpu == Integer.MAX_VALUE) {
                    System.err.println("Current CPU: Unknown");
                } else {
                    System.err.println("Current CPU: "+cpu+" MHz");
                }
            }
            if (exit) {
                String msg = Strings.Get("APPLICATION_MIN_REQUIREMENTS_ERROR", appName);
                msg += "\n\n"+Strings.Get("APPLICATION_MIN_REQUIREMENTS_MEMORY", requirements[0]);
                msg += "\n"+Strings.Get("APPLICATION_MIN_REQUIREMENTS_PROCESSOR", requirements[1]);
                String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
                showFatalLaunchingError(msg, title);
            } else {
                String msg = Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING", appName);
                msg += "\n\n"+Strings.Get("APPLICATION_MIN_REQUIREMENTS_MEMORY", requirements[0]);
                msg += "\n"+Strings.Get("APPLICATION_MIN_REQUIREMENTS_PROCESSOR", requirements[1]);
                msg += "\n\n"+Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING_MSG");
                String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
            showWarning(msg, title, "minimumRequirements.warning");

            }
        }
    }

    /**
     * Queued through DialogManager rather than shown at once. The supplied frame becomes the
     * parent, and the key is passed on as the dialog's do-not-show-again key.
     */
    public static void showWarning(final String message,final String errorTitle,final String doNotShowAgainKey) {
        DialogManager.showLater(new DialogManager.DialogRunnable() {
            public void run(Frame frame) {
                String [] buttons = {
                    Strings.Get("OK")
                };
                String dialogText = message;
                MessageDialog.showDialog(
                    frame, errorTitle,
                    MessageDialog.WARNING_ICON, dialogText,
                    null, buttons, null, null, doNotShowAgainKey, true, false
                );
            }
        });
    }

    /**
     * Shows a blocking error dialog on the event thread and returns only after it is dismissed,
     * then exits with status 1. A new Frame is created as the parent because no application frame
     * may exist yet.
     */
    private static void showFatalLaunchingError(final String errorMessage, final String errorTitle) {
        MiscAWT.invokeAndWait(new Runnable() {
            public void run() {
                Frame f = new Frame();
                f.setIconImage(Tech4Learning.frameIconImage);
                String [] buttons = {
                    Strings.getDefaultStrings().get("APPLICATION_EMAIL_OK_BUTTON")
                };
                String dialogText = errorMessage;
                MessageDialog.showDialog(
                    f, errorTitle,
                    MessageDialog.ERROR_ICON, dialogText,
                    null, buttons, null, null,
                    null, true, false
                );
            }
        });
        System.exit(1);
    }
    /**
     * Shows a fatal launch error with an 'OK' button and a button to e-mail
     * technical support, then exits the application.
     */
    private static void showFatalLaunchingReportableError(final String errorMessage, final String errorTitle) {
        MiscAWT.invokeAndWait(new Runnable() {
            public void run() {
                Frame f = new Frame();
                f.setIconImage(Tech4Learning.frameIconImage);
                String [] buttons = {
                    Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_BUTTON"),
                    Strings.Get("APPLICATION_EMAIL_OK_BUTTON")
                };
                String dialogText = errorMessage+"\n\n" + Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_MSG");
                int i = MessageDialog.showDialog(
                    f, errorTitle,
                    MessageDialog.ERROR_ICON, dialogText,
                    null, buttons, null, null,
                    null, true, false
                );
                // Index 0 is the tech-support button, listed first in buttons, and choosing it
                // opens a pre-filled mail message before the process exits.
                if (i == 0) {
                    String emailMessage = Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY1") + "\n\n"+errorMessage+"\n\n" + Strings.getDefaultStrings().get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY2");
                    OSTricks.openMailURL("support@vendor.example", errorTitle, emailMessage);
                }
            }
        });
        System.exit(1);

    }

    /**
     * Headless mode only marks the look and feel as set. A call from another thread re-invokes
     * this method on the event dispatch thread and returns, so everything below runs on the event
     * thread.
     */
    public static void setLookAndFeel() {
        if (GraphicsEnvironment.isHeadless())  {
            isLookAndFeelSet = true;
            return ;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            MiscAWT.runInEventDispatchThread(true, new Runnable() {
                public void run()  {
                    Application.setLookAndFeel();
                }
            });
            return ;
        }
        if (isLookAndFeelSet) {
            return ;
        }
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                if (screenSize.width<1024 || screenSize.height<768) {
                    UIPreference.setDefaultMode(UIPreference.Mode.smallScreen);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The flag is set before the look and feel is installed, so a repeated call returns early
        // and does not register a second preference listener.
        isLookAndFeelSet = true;
        boolean set = false;
        if (OSTricks.usingMac) {
            try {
                // On Mac, marking set as true is all this block does, so the system look-and-feel
                // fallback below is skipped and the current look and feel stays.
                set = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (OSTricks.usingLinux) {
            boolean testNimbus = false;
            if (Debugger.isDebugging()) {
                if (System.getProperty("java.version").indexOf("1.6.0_10") != -1) {
                }
            }
            try {
                if (!testNimbus) {
                    // On Linux the Substance Creme look and feel is installed, and the toolbar UI
                    // is reset to the basic Swing implementation.
                    UIManager.setLookAndFeel("org.jvnet.substance.skin.SubstanceCremeLookAndFeel");
                    UIManager.put("ToolBarUI", BasicToolBarUI.class.getName());
                    set = true;
                    try {
                        // The constant is looked up by reflection so that a missing Substance
                        // field or class only skips this option and does not abort the
                        // look-and-feel setup.
                        Class<?> c = Class.forName("org.jvnet.substance.SubstanceLookAndFeel");
                        java.lang.reflect.Field f = c.getField("NO_EXTRA_ELEMENTS");
                        UIManager.put(f.get(null), Boolean.TRUE);
                    }catch(Throwable t){
                        //just ignore it, it's not the end of the world
                    }
                }
                removeDejaVuFont();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Reached on Windows and on any platform where nothing above succeeded.
        if (!set) {
            try {
                String lf = UIManager.getSystemLookAndFeelClassName();
                System.out.println("Setting UIManager look and feel to "+lf);
                UIManager.setLookAndFeel(lf);
            }catch(Throwable e) {
                System.err.println("Application: Couldn't use the system look and feel: "+e);
            }
        }

        // Make sure these button texts are translated
        UIManager.put("OptionPane.okButtonText", Strings.getDefaultStrings().get("okButton"));
        // Enable pressing ENTER to cause a button to 'press', especially on MAC
        UIDefaults defaults = UIManager.getDefaults();
        // Binds both ENTER and SPACE to press and release the focused button.
        defaults.put("Button.focusInputMap",
            new UIDefaults.LazyInputMap(new Object[] {
                "ENTER", "pressed",
                "released ENTER", "released",
                "SPACE", "pressed",
                "released SPACE", "released",
            })
        );

        try {
            PrefToolTipUI.initialize();
        } catch (Throwable t) {
            ErrorManager.println(t);
        }

        // The talking interface runs only when talking is on and the interface mode is
        // "everything". It then listens to every mouse-motion event in the application.
        boolean talk = PreferenceManager.roaming.getBoolean(TALKING_KEY, false);
        String b = PreferenceManager.roaming.getString(TALKING_INTERFACE_KEY, TALKING_INTERFACE_SELECTION_VALUE);
        if (talk && b.equals(TALKING_INTERFACE_EVERYTHING_VALUE)) {
            TalkingInterface.getDefaultInterface().setRunning(true);
            Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }
        // Keeps the talking interface in step with later preference changes: either key change
        // re-reads both values, then starts and adds the AWT listener or stops and removes it.
        PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (TALKING_INTERFACE_KEY.equals(evt.getPropertyName()) || TALKING_KEY.equals(evt.getPropertyName())) {
                    boolean talk = PreferenceManager.roaming.getBoolean(TALKING_KEY, false);
                    String b = PreferenceManager.roaming.getString(TALKING_INTERFACE_KEY, TALKING_INTERFACE_SELECTION_VALUE);
                    if (talk && b.equals(TALKING_INTERFACE_EVERYTHING_VALUE)) {
                        TalkingInterface.getDefaultInterface().setRunning(true);
                        Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
                    } else {
                        TalkingInterface.getDefaultInterface().setRunning(false);
                        Toolkit.getDefaultToolkit().removeAWTEventListener(TalkingInterface.getDefaultInterface());
                    }
                }
            }
        });
    }

    /**
     * Swaps every UIManager default font of the DejaVu Sans family for Verdana, keeping its style
     * and size.
     */
    private static void removeDejaVuFont()  {
        Enumeration<Object> e = UIManager.getDefaults().keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof Font) {
                Font font = (Font)value;
                if (font.getFamily().equals("DejaVu Sans")) {
                    UIManager.put(key, new Font("Verdana", font.getStyle(), font.getSize()));
                }
            }
        }
    }

    public static class StubApplication extends Application {
        /**
         * Sets up the shared managers in a fixed order under one name: identity, preferences file
         * name+".pref", session, files, thread monitor. It then initializes the movie and image
         * utilities on the event thread.
         */
        public StubApplication(String name) {
            Application.setApplication(name, name, name, 0f);
            PreferenceManager.initialize(name+".pref", null);
            SessionManager.initialize(name, 0f, true);
            FileManager.initialize(name);
            new ThreadSafetyMonitor();
            MiscAWT.runInEventDispatchThread(true, new Runnable() {
                public void run() {
                    MovieUtilities.initialize();
                    ImageUtilities.initialize();
                }
            });
        }
    }

    /**
     * Returns the absolute paths in the same order as the given files.
     */
    protected static final String[] createStringArguments(File[] f) {
        String s[] = new String[f.length];
        for (int a = 0; a < f.length; a++) {
            s[a] = f[a].getAbsolutePath();
        }
        return s;
    }

    /**
     * Stays null unless a subclass's makeFrame assigns it.
     */
    public ApplicationFrame<?> frame = null;
    /**
     * Set by initializeFirstInstance, even on failure, and polled by later instances in
     * waitForFirstInstance.
     */
    public boolean finishedConstruction = false;
    public static Application runtimeInstance = null;

    protected void initialize(String[] args, boolean showImmediately) {
        boolean isFirstInstance = false;
        // The check and assignment of runtimeInstance happen under the class lock, so exactly one
        // concurrent caller becomes the first instance.
        synchronized (Application.class) {
            if (runtimeInstance == null) {
                runtimeInstance = this;
                isFirstInstance = true;
            }
        }
        args = preprocessArgs(args);
        if (isFirstInstance) {
            initializeFirstInstance(args, showImmediately);
        } else {
            initializeOtherInstance(args);
        }
    }

    /**
     * Removes "-debug" from any position and turns debugging on. Because the arguments pass
     * through a HashSet, duplicates are merged and the original order is not kept.
     */
    protected String[] preprocessArgs(String[] args) {
        HashSet values = new HashSet();
        values.addAll(Arrays.asList(args));
        if (values.contains("-debug")) {
            Debugger.setDebugging(true);
            values.remove("-debug");
        }
        return (String[]) values.toArray(new String[values.size()]);
    }

    protected void initializeFirstInstance(String[] args, boolean showImmediately) {
        try {
            try {
                // The frame is built synchronously on the event thread. If that throws, the
                // application tries to quit and returns, and the finally block still marks
                // construction as finished.
                MiscAWT.invokeAndWait(new Runnable() {
                    public void run() {
                        makeFrame();
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
                WindowManager.tryToQuit(false, true);
                return ;
            }
            File[] files = getFilesFor(args);
            // Each file opens independently; a failure is logged and the remaining files are still
            // tried.
            for (int i = 0; i < files.length; i++) {
                try {
                    frame.open(files[i]);
                } catch (Exception e) {
                    ErrorManager.println(e);
                }
            }
            if (showImmediately) {
                MiscAWT.invokeLater(new Runnable() {
                    public void run() {
                        frame.show();
                    }

                });
            }
        } finally {
            finishedConstruction = true;
        }
    }

    protected void makeFrame() {
    }

    protected void initializeOtherInstance(String[] args) {
        final File[] files = getFilesFor(args);
        MiscAWT.invokeLater(new Runnable() {
            public void run() {
                // Runs on the event thread, blocks until the first instance has finished
                // construction, then brings a frame forward and opens this instance's files in it.
                waitForFirstInstance();
                ApplicationFrame baseFrame = getValidFrame();
                showFrame(baseFrame);
                for (int i = 0; i < files.length; i++) {
                    baseFrame.open(files[i]);
                }
            }

        });
    }

    /**
     * Keeps only non-null arguments that name an existing file or directory, in argument order;
     * other arguments are dropped.
     */
    protected File[] getFilesFor(String[] args) {
        Vector files = new Vector();
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                File file = new File(args[i]);
                if (file.exists()) {
                    files.add(file);
                }
            }
        }
        return (File[]) files.toArray(new File[files.size()]);
    }

    protected static void waitForFirstInstance() {
        // Polls every 25 ms. If the sleep is interrupted, it yields and keeps polling.
        while (!runtimeInstance.finishedConstruction) {
            try {
                Thread.sleep(25);
            } catch (Exception e) {
                Thread.yield();
            }
        }
    }

    protected static void showFrame(ApplicationFrame f) {
        f.toFront();
        f.setState(Frame.NORMAL);
    }

    protected static void initializeDebugger(String[] args) {
        // Only a "-debug" in the first position counts here. Otherwise the SHOW_DEBUG_MENU key
        // from the default properties decides, and any failure reading it leaves debugging off.
        if (args.length > 0 && args[0] != null && args[0].equals("-debug")) {
            com.t4l.debug.Debugger.setDebugging(true);
        } else {
            boolean userSpecifiedInINI = false;
            try {
                userSpecifiedInINI = Boolean.parseBoolean(SystemConfiguration.getDefaultProperty(Debugger.Mask.SHOW_DEBUG_MENU.getPreferenceKey()));
            } catch (Throwable t) {
            }
            com.t4l.debug.Debugger.setDebugging(userSpecifiedInINI);
        }
    }

    private static boolean checkedRegistration = false;

    public static boolean checkedRegistration() {
        return checkedRegistration;
    }

    /**
     * The flag is set whether or not the dialog was needed, so checkedRegistration reports that
     * the check ran, not that the product is registered.
     */
    public static void checkRegistration(TrialPeriodRegistrar registrar) {
        if (!registrar.isRegistered()) {
            registrar.showDialog();
        }
        checkedRegistration = true;
    }

    protected static void checkProfiler() {
        // A missing roaming preference store counts as false here and as a zero delay below.
        boolean showProfiler = PreferenceManager.roaming == null? false : PreferenceManager.roaming.getBoolean("showProfilerAtStartup", false);
        if (showProfiler) {
            JFrame frame = ThreadProfilerPanel.createFrame(116);
            frame.pack();
            frame.setVisible(true);
            final JWindow window = new JWindow();
            long delay = PreferenceManager.roaming == null? 0 : PreferenceManager.roaming.getLong("showProfilerDelay", 0);
            if (delay > 0) {
                window.getContentPane().add(new JLabel(" The launch process will resume in "+delay+" milliseconds... "));
                MiscAWT.invokeLater(new Runnable() {
                    public void run() {
                        window.pack();
                        window.setVisible(true);
                    }
                });
                try {
                    // Blocks the calling thread for the configured delay while the notice window
                    // is visible, then queues a task to hide the window.
                    Thread.sleep(delay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            MiscAWT.invokeLater(new Runnable() {
                public void run() {
                    window.setVisible(false);
                }
            });
        }
    }

    /**
     * Prefers the foremost ApplicationFrame, otherwise the first instance's frame. If the chosen
     * frame is hidden, it falls back to the first visible frame and casts it to ApplicationFrame.
     */
    private ApplicationFrame getValidFrame() {
        ApplicationFrame frame = runtimeInstance.frame;
        if (WindowManager.getForemostFrame() instanceof ApplicationFrame) {
            frame = (ApplicationFrame) WindowManager.getForemostFrame();
        }
        if (!frame.isVisible()) {
            Frame[] visibleFrames = WindowManager.getVisibleFrames();
            if (visibleFrames.length > 0) {
                frame = (ApplicationFrame) visibleFrames[0];
            }
        }
        return frame;
    }
}
