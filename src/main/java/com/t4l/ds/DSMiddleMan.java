/*
 * Decides once, when the class loads, whether the DSJ library can be used, and exposes the answer
 * through isDSJavaWorking. The check runs only on Windows, and the roaming "ignoredsj" preference
 * can switch it off. The library is set up and queried through a fixed sequence of reflective
 * calls. Only if every call succeeds is the version string stored and the flag set.
 */
package com.t4l.ds;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.prefs.PreferenceManager;

import java.lang.reflect.Method;

/**
 * Sets up access to the DSJ library through reflection on Windows and
 * reports whether it is usable.
 */
public class DSMiddleMan
{

    private static boolean working = false;
    private static String version = null;

    static
    {
        evaluate();
    }

    private static void evaluate()
    {
        // The flag is reset first, so an early return or any failure leaves it false.
        working = false;
        if (! OSTricks.usingWindows)
            return;
        if ((PreferenceManager.roaming != null) &&
            (PreferenceManager.roaming.getBoolean ("ignoredsj", false)))
        {
            System.out.println ("Found preference to ignore DSJ");
            return;
        }
        try
        {
            // DSJ is reached by reflection so this class loads without it
            Class envClass = Class.forName ("de.rennotro.dsj.DSEnvironment");
            Method targetFunc = envClass.getMethod ("setSetupPath",
                new Class [] {String.class});
            targetFunc.invoke (null, new Object[] {SystemConfiguration.roamingPreferencesFolder});
            targetFunc = envClass.getMethod ("unlockDLL",
                new Class [] {String.class, Long.TYPE, Long.TYPE, Long.TYPE});
            // licence unlock values for the DSJ library
            targetFunc.invoke (null, new Object[] {
                "licensee@company.example", new Long (0),
                new Long (0), new Long (0)});
            // The DLL and jar version results are discarded, but an exception from either call
            // still marks the library unusable.
            targetFunc = envClass.getMethod ("getDllVersion", null);
            targetFunc.invoke (null, null);
            targetFunc = envClass.getMethod ("getJarVersion", null);
            targetFunc.invoke (null, null);
            targetFunc = envClass.getMethod ("getVersionInfo", null);
            version = (String) targetFunc.invoke (null, null);
            // This is set last, so it is true only after every reflective call above has returned.
            working = true;
        }
        catch (Throwable e)
        {
            // DSJ is not available
        }
        // This line is not reached on the Windows and preference early returns. The version stays
        // null unless getVersionInfo completed.
        System.out.println ("DSMiddleMan Reports Working:" + working +
            " Version:" + version);
    }

    public static boolean isDSJavaWorking() { return working; }

}
