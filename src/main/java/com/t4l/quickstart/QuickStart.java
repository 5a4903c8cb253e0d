/*
 * Runs the class initialization steps chosen on the command line through ClassInitializer, then
 * idles and exits. The static block sets the t4l.headless property and pushes an AWT event queue
 * that drops invocation events whose runnable comes from ErrorManager. main parses the flags and
 * sets the debug level. It then runs the requested runtime, classpath and jar steps, each timed
 * and printed. Finally it sleeps until at least 15 seconds have passed since class load and calls
 * System.exit.
 */
package com.t4l.quickstart;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuickStart {

    /**
     * Initialized before the static block below, so every timing, including the 15-second pad,
     * counts from class load.
     */
    final static long startTime = System.currentTimeMillis();

    private static EventQueue errorEatingEventQueue;

    static {
        System.setProperty("t4l.headless", "true");
        errorEatingEventQueue = new ErrorEatingEventQueue();
        // Once pushed, this queue dispatches every event posted to the system queue from then on.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(errorEatingEventQueue);
    }

    public static void main(String[] args) {
        List arguments = parseArguments(args);
        // Runs before initialization, so ClassInitializer.debugging is already set when those
        // steps start.
        setDebugLevel(arguments);

        doClassInitialization(arguments);

        System.out.println("QuickStart: total: " + (System.currentTimeMillis() - startTime));

        // never return
        padExecutionTime();
        System.exit(0);
    }

    private static List parseArguments(String[] args) {
        if (args.length == 0) {
            // With no arguments, both the runtime and classpath steps run.
            args = new String[]{"-runtime", "-classpath"};
        }
        List arguments = new ArrayList();
        arguments.addAll(Arrays.asList(args));
        return arguments;
    }

    private static void doClassInitialization(List arguments) {
        // Each step is caught separately, so a failure in one is printed and the next step still
        // runs; -jar also needs jar paths elsewhere in the arguments.
        if (arguments.contains("-runtime")) {
            long time = System.currentTimeMillis();
            System.out.println("Quickstart: initialize runtime: start");
            try {
                ClassInitializer.initializeRuntime();
            } catch (Exception exp) {
                System.out.println(exp);
            }
            System.out.println("Quickstart: initialize runtime: " +
                (System.currentTimeMillis() - time));
        }
        if (arguments.contains("-classpath")) {
            long time = System.currentTimeMillis();
            System.out.println("Quickstart: initialize classpath: start");
            try {
                ClassInitializer.initializeClassPath();
            } catch (Exception exp) {
                System.out.println(exp);
            }
            System.out.println("Quickstart: initialize classpath: " +
                (System.currentTimeMillis() - time));
        }
        if (arguments.contains("-jar")) {
            long time = System.currentTimeMillis();
            System.out.println("Quickstart: initialize jars: start");
            try {
                initializeJars(arguments);
            } catch (Exception exp) {
                System.out.println(exp);
            }
            System.out.println("Quickstart: initialize jars: " + (System.currentTimeMillis() - time));
        }
    }

    private static void setDebugLevel(List arguments) {
        if (arguments.contains("-debug")) {
            // The level comes from the argument right after -debug: "-debug 3" gives 3. A missing
            // or non-numeric value prints the exception and leaves the level at 1.
            int i = arguments.indexOf("-debug");
            long debugLevel = 1L;
            try {
                String o = (String)(arguments.get(i + 1));
                debugLevel = Long.parseLong(o);
            }
            catch (Exception exp) {
                System.out.println(exp);
            }
            ClassInitializer.debugging = debugLevel;
        }
    }

    private static void initializeJars(List arguments) {
        // Every argument ending in .jar is initialized in order, wherever it appears; one failing
        // jar does not stop the others.
        for (int i = 0; i < arguments.size(); i++) {
            String arg = (String)arguments.get(i);
            if (arg.endsWith(".jar")) {
                try {
                    System.out.println("initialize:" + arg);
                    ClassInitializer.initializeJar(arg);
                }
                catch (Exception exp) {
                    System.out.println(exp);
                }
            }
        }
    }

    private static void padExecutionTime() {
        // Example: if 4000 ms have passed, it sleeps 11000 ms; at 15000 ms or more it returns at
        // once. An interrupt ends the sleep early without error.
        long elapsed  = System.currentTimeMillis() - startTime;
        if (elapsed < 15000L) {
            try {
                Thread.sleep(15000L - elapsed);
            } catch (InterruptedException exp) {
            }
        }
    }

    private static class ErrorEatingEventQueue extends EventQueue {
        protected void dispatchEvent(AWTEvent evt) {
            if (evt instanceof InvocationEvent) {
                try {
                    // Reads the private runnable field by reflection. Any runnable whose class
                    // name contains the ErrorManager class name, nested classes included, is
                    // dropped instead of dispatched.
                    Field runnableField = InvocationEvent.class.getDeclaredField("runnable");
                    runnableField.setAccessible(true);
                    Object runnable = runnableField.get(evt);
                    if (runnable instanceof Runnable &&
                        runnable.getClass().getName().indexOf("com.t4l.error.ErrorManager")  != -1) {
                        System.out.println("eating error event: " + runnable);
                        return;
                    }
                }
                catch (Exception exc) {
                    // If the reflective lookup fails, the exception is printed and the event is
                    // dispatched normally.
                    System.out.println(exc);
                }
            }
            super.dispatchEvent(evt);
        }
    }

}
