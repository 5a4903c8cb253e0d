package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.NaturalStringComparator;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds the available transitions for use by other plug-ins.
 * <br>
 * For example, you might want to use a plug-in transition for a widget you are writing.
 */
public class TransitionManager {

    /**
     * Maps each Transition to the TransitionRenderer that paints it. The keys are Transition
     * objects, not names.
     */
    static Hashtable map = new Hashtable();

    /**
     * Guards initialize() so the built-in renderers are registered only once, whether triggered by
     * the static block or by an explicit call.
     */
    private static boolean added = false;

    static {
        initialize();
    }

    /**
     * Get the list of available transitions clients may use.
     *
     * @param includeRandomTransition whether a "random" transition should be included in the list (this merely chooses a random transition).
     * @param includeNoneTransition   whether a "none" transition should be included in the list.
     * @return the list of available transitions.
     */
    public static Transition[] getTransitions(boolean includeRandomTransition, boolean includeNoneTransition) {
        // Speeds 0, 1 and 2 are all allowed here, and raster transitions are included.
        return getTransitions(includeRandomTransition, includeNoneTransition, true, new int[]{0, 1, 2});
    }

    /**
     * Get the list of available transitions clients may use based on their estimated performance.
     *
     * @param includeRandomTransition whether a "random" transition should be included in the list (this merely chooses a random transition).
     * @param includeNoneTransition   whether a "none" transition should be included in the list.
     * @param includeRasterTransitions passed to each renderer when asking for its transitions.
     * @param speeds the estimated performance values of the transitions to include.
     * @return the list of available transitions.
     * @see com.t4l.transition.TransitionRenderer#getEstimatedPerformance(com.t4l.transition.Transition, com.t4l.transition.TransitionOption)
     */
    public static Transition[] getTransitions(boolean includeRandomTransition, boolean includeNoneTransition, boolean includeRasterTransitions, int[] speeds) {
        // The natural string order sorts transitions by their string form, so "Slide 2" comes
        // before "Slide 10". Transitions that compare equal are merged into one.
        TreeSet<Transition> originalTransitions = new TreeSet<Transition>(new NaturalStringComparator());
        originalTransitions.addAll(map.keySet());

    	if(includeNoneTransition) {
            originalTransitions.add(DefaultTransitions.NoTransition);
        }

        Iterator<Transition> originalTransitionsIter = originalTransitions.iterator();
        Vector<Transition> list = new Vector<Transition>();
        while (originalTransitionsIter.hasNext()) {
            Transition originalTransition = originalTransitionsIter.next();

            if (originalTransition.equals(DefaultTransitions.NoTransition)) {
                // The "none" transition is listed without checking its speed.
                list.add(originalTransition);
                continue;
            }

            // A transition is listed only if its own renderer still reports it for the given
            // includeRasterTransitions flag and its estimated speed is one of the requested
            // values. Transitions from RandomTransition additionally need includeRandomTransition.
            TransitionRenderer t = (TransitionRenderer) map.get(originalTransition);
            // Get the set of transitions that will be used.
            Transition[] newTransitions = t.getTransitions(includeRasterTransitions);

            for (int i = 0; i < newTransitions.length; i++) {
                boolean hit = false;
                if (newTransitions[i].equals(originalTransition)) {
                    // The speed is estimated with a null option, so the renderer must accept null
                    // here.
                    int x = t.getEstimatedPerformance(originalTransition, null);
                    for (int j = 0; j < speeds.length; j++) {
                        if (speeds[j] == x) {
                            if(includeRandomTransition || !t.getClass().equals(RandomTransition.class)) {
                            	hit = true;
                            }
                        }
                    }
                    if (hit) {
                        list.add(originalTransition);
                    }
                }
            }
        }

        return list.toArray(new Transition[list.size()]);
    }

    /**
     * Each built-in renderer is added on its own, so one failing to build or register does not
     * stop the other; failures are only logged.
     */
    public static void initialize() {
        if (!added) {
            added = true;

            try {
            	addTransitionRenderer(new RandomTransition());
            } catch (Throwable t) {
                ErrorManager.println(t);
            }

            try {
            	addTransitionRenderer(new BricTransitionRenderer());
            } catch (Throwable t) {
                ErrorManager.println(t);
            }
        }
    }

    /**
     * Add a plug-in transition renderer.<br>
     *
     * @param r the transition renderer.
     */
    public static void addTransitionRenderer(TransitionRenderer r) {
        // If the renderer throws, it registers nothing.
        Transition[] transitions = new Transition[0];

        try {
            transitions = r.getTransitions(true);
        } catch (Throwable t) {
            System.err.println("An error occurred while getting the names of the supported transitions:");
            ErrorManager.println(t);
        }

        for (int i = 0; i < transitions.length; i++) {
            // The first renderer to claim a transition keeps it; a later renderer offering an
            // equal transition is ignored.
            if (!map.containsKey(transitions[i])) {
                // A null transition only fails while debugging.
                if (transitions[i] == null) {
                    // When not debugging, a null entry is still passed to Hashtable.put, which
                    // throws NullPointerException for null keys.
                    if (Debugger.isDebugging()) {
                        System.err.println(r.getClass().getName());
                        throw new NullPointerException();
                    }
                }
                map.put(transitions[i], r);
            }
        }
    }

    static private Vector previouslyTriedClasses = null;

    /**
     * Load a list of transitions from a list of transition render classes.
     *
     * @param c a list of classes to attempt to load as transition renderers.
     *          Classes that fail to load are ignored.
     */
    public static void loadClasses(Class[] c) {
        // The list is created only when a non-empty array is passed, so an empty first call leaves
        // it null and a loop over an empty array never touches it.
        if (previouslyTriedClasses == null && c.length > 0) previouslyTriedClasses = new Vector();

        for (int i = 0; i < c.length; i++) {

            // Each class is tried at most once over the life of the process, even if it failed; a
            // failed class is never retried.
            if (previouslyTriedClasses.contains(c[i]))
                continue;

            boolean success = false;
            previouslyTriedClasses.add(c[i]);

            try {
                // Needs a public no-argument constructor. Any failure, including a wrong type, is
                // swallowed silently.
                addTransitionRenderer((TransitionRenderer) c[i].newInstance());
                success = true;
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Get the list of available transition options for a transition type.
     *
     * @param type the transition whose options will be retrieved--as returned by {@link #getTransitions(boolean, boolean)}.
     * @return the array of transition options for the transition type.
     */
    public static TransitionOption[] getOptions(Transition type) {
        // The renderer lookup only checks that the type is registered; the options themselves come
        // from the Transition object.
        if (type == null) throw new NullPointerException("No transition name was provided.");
        // Just in case someone tries to use this class without calling
        // TransitionManager.initialize():
        initialize();
        TransitionRenderer r = (TransitionRenderer) map.get(type);
        if (r == null)
            throw new RuntimeException("No TransitionRenderer was found that supported \"" + type + "\".");
        try {
            return type.getOptions();
        } catch (Throwable t) {
            System.err.println("An error occurred while getting the options for the transition \"" + type + "\"");
            ErrorManager.println(t);
        }
        // There was an error, but it isn't important enough to abort.
        return new TransitionOption[0];
    }


    /**
     * One lock for all renderers: every paint, prepare, finish and isOpaque call runs one at a
     * time across threads, including the preview animator.
     */
    private static Object transitionLock = new Object();

    /**
     * Render the plug-in transition.
     *
     * @param g                     the graphics context to paint the transition.
     * @param bi1                   the first of two images to display.
     * @param bi2                   the second of two images to display.
     * @param type                  the transition to use.
     *                              This type was one of those returned by the {@link #getTransitions(boolean, boolean)} method.
     * @param options               the transition option.
     *                              The transition option was one of those used in the array returned from the
     *                              {@link #getOptions(Transition)} method.
     * @param progress              at what percentage the delta is (a value between <code>0</code> and
     *                              <code>1</code> inclusive).
     * @param drawEntireImage       whether to draw the image without regard to performance.
     * @return the rectangle of the image that was updated, or <code>null</code> if no renderer supports the transition.
     */
    public static Rectangle paintTransition(Graphics2D g, BufferedImage bi1, BufferedImage bi2, Transition type, TransitionOption options, float progress, boolean drawEntireImage) {
        // An unregistered type returns null without painting anything; the NullPointerException
        // below cannot be reached because r is always null inside this branch.
        TransitionRenderer r = (TransitionRenderer) map.get(type);
        if (r == null) {
            if (r == null || r.equals("")) {
                return null;
            }
            throw new NullPointerException("Didn't retrieve a plug-in to render the \"" + type + "\" transition.");
        }

        Throwable error = null;
        Rectangle returnValue = null;

        try {
            synchronized (transitionLock) {
                returnValue = r.paintTransition(g, bi1, bi2, type, options, progress, drawEntireImage);
            }
        } catch (Throwable t) {
            error = t;
        }

        // Runtime exceptions and errors are thrown again unchanged; checked throwables are logged
        // and wrapped, because this method declares none.
        if (error != null) {
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            } else if (error instanceof Error) {
                throw (Error) error;
            }
            System.err.println("The following error occurred while trying to paint the transition \"" + type + " " + options + "\":");
            ErrorManager.println(error);
            throw new RuntimeException("An error occurred while trying to paint the transition \"" + type + " " + options + "\".  See the error log for details.");
        }

        return returnValue;
    }

    /**
     * Render the plug-in transition.
     *
     * @param g               the graphics context to paint the transition.
     * @param img1            the first of two images to display.
     * @param img2            the second of two images to display.
     * @param type            the transition to use.
     *                        This type was one of those returned by the {@link #getTransitions(boolean, boolean)} method.
     * @param options         the transition option.
     *                        The transition option was one of those used in the array returned from the {@link #getOptions(Transition)} method.
     * @param progress        at what percentage the delta is (a value between <code>0</code> and<br> <code>1</code> inclusive).
     * @param drawEntireImage whether to draw without regard to performance.
     * @return the rectangle of the image that was updated, or <code>null</code> if no renderer supports the transition.
     */
    public static Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, Transition type, TransitionOption options, float progress, boolean drawEntireImage) {
        // Same contract as the BufferedImage overload: unknown types paint nothing and return
        // null.
        TransitionRenderer r = (TransitionRenderer) map.get(type);
        if (r == null) {
            if (r == null || r.equals("")) {
                return null;
            }
            throw new NullPointerException("Didn't retrieve a plug-in to render the \"" + type + "\" transition.");
        }

        Throwable error = null;
        Rectangle returnValue = null;

        try {
            synchronized (transitionLock) {
                returnValue = r.paintTransition(g, img1, img2, type, options, progress, drawEntireImage);
            }
        } catch (Throwable t) {
            error = t;
        }

        if (error != null) {
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            } else if (error instanceof Error) {
                throw (Error) error;
            }
            System.err.println("The following error occurred while trying to paint the transition \"" + type + " " + options + "\":");
            ErrorManager.println(error);
            throw new RuntimeException("An error occurred while trying to paint the transition \"" + type + " " + options + "\".  See the error log for details.");
        }

        return returnValue;
    }

    /**
     * Tell the plug-in transition renderer to prepare itself
     * for the next {@link #paintTransition(Graphics2D, BufferedImage, BufferedImage, Transition, TransitionOption, float, boolean)} method call.
     *
     * @param name    the transition to use.
     *                This type was one of those returned by the {@link #getTransitions(boolean, boolean)} method.
     * @param options the transition option.
     *                The transition option was one of those used in the array returned from the {@link #getOptions(Transition)} method.
     * @param d       the dimension of the viewing area.
     */
    public static void prepareTransition(Transition name, TransitionOption options, Dimension d) {
        TransitionRenderer r = null;
        // A null name or a name with no renderer returns quietly only if name.equals("") holds or
        // the name is null; any other unknown transition throws NullPointerException.
        if (name != null) r = (TransitionRenderer) map.get(name);
        if (r == null) {
            if (name == null || name.equals("")) {
                return;
            }
            throw new NullPointerException("Didn't retrieve a plug-in to render the \"" + name + "\" transition.");
        }

        Throwable error = null;

        try {
            synchronized (transitionLock) {
                r.prepareTransition(name, options, d);
            }
        } catch (Throwable t) {
            error = t;
        }

        if (error != null) {
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            } else if (error instanceof Error) {
                throw (Error) error;
            }
            System.err.println("The following error occurred while trying to paint the transition \"" + name + " " + options + "\":");
            ErrorManager.println(error);
            throw new RuntimeException("An error occurred while trying to paint the transition \"" + name + " " + options + "\".  See the error log for details.");
        }
    }

    /**
     * Tell the plug-in transition renderer that it has finished the transition.
     *
     * @param name    the transition to use.
     *                This type was one of those returned by the {@link #getTransitions(boolean, boolean)} method.
     * @param options the transition option.
     *                The transition option was one of those used in the array returned from the {@link #getOptions(Transition)} method.
     * @param d       the dimension of the viewing area.
     */
    public static void finishedTransition(Transition name, TransitionOption options, Dimension d) {
        TransitionRenderer r = null;
        // Same lookup rules as prepareTransition: null is ignored, and other unregistered
        // transitions throw.
        if (name != null) r = (TransitionRenderer) map.get(name);

        if (r == null) {
            if (name == null || name.equals("")) {
                return;
            }
            throw new NullPointerException("Didn't retrieve a plug-in to render the \"" + name + "\" transition.");
        }

        Throwable error = null;

        try {
            synchronized (transitionLock) {
                r.finishedTransition(name, options, d);
            }
        } catch (Throwable t) {
            error = t;
        }

        if (error != null) {
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            } else if (error instanceof Error) {
                throw (Error) error;
            }
            System.err.println("The following error occurred while trying to paint the transition \"" + name + " " + options + "\":");
            ErrorManager.println(error);
            throw new RuntimeException("An error occurred while trying to paint the transition \"" + name + " " + options + "\".  See the error log for details.");
        }
    }

    /**
     * Whether the specified transition and transition option completely covers
     * the entire image on its own.
     *
     * @param name    the transition to use.
     *                This type was one of those returned by the {@link #getTransitions(boolean, boolean)} method.
     * @param options the transition option.
     *                The transition option was one of those used in the array returned from the {@link #getOptions(Transition)} method.
     * @return <code>true</code> if the transition type completely covers the entire image,<br>
     *         <code>false</code> if this isn't necessarily the case.
     */
    public static boolean isOpaque(Transition name, TransitionOption options) {
        // A null transition, or one whose name is empty, is treated as not opaque without asking
        // any renderer; other unregistered transitions throw.
        if (name == null || name.getName().equals("")) {
            return false;
        }

        TransitionRenderer r = (TransitionRenderer) map.get(name);
        if (r == null) {
            throw new NullPointerException("Didn't retrieve a plug-in to render the \"" + name + "\" transition.");
        }

        Throwable error = null;

        boolean returnValue = false;

        try {
            synchronized (transitionLock) {
                returnValue = r.isOpaque(name, options);
            }
        } catch (Throwable t) {
            error = t;
        }

        if (error != null) {
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            } else if (error instanceof Error) {
                throw (Error) error;
            }
            System.err.println("The following error occurred while trying to paint the transition \"" + name + " " + options + "\":");
            ErrorManager.println(error);
            throw new RuntimeException("An error occurred while trying to paint the transition \"" + name + " " + options + "\".  See the error log for details.");
        }

        return returnValue;
    }

    /**
     * Name-based helpers for code that refers to transitions and options by their names.
     */
    public static class Legacy {

        /**
         * Whether the specified transition and transition option completely covers
         * the entire image on its own.
         * @param transitionName the name or localized name of the transition.
         * @param optionName the name of the transition option.
         * @return <code>true</code> if the transition type completely covers the entire image,<br>
         *         <code>false</code> if this isn't necessarily the case.
         */
        public static boolean isOpaque(String transitionName, String optionName) {
            // An unknown transition name gives null for both arguments, so the result is false.
            return TransitionManager.isOpaque(getTransitionByName(transitionName), getTransitionOptionByNames(transitionName, optionName));
        }

        /**
         * Get the names of all the possible options for a transition.
         *
         * @param transitionName the name or localized name of the transition.
         * @return the names of the transition options for the transition type.
         */
        public static String[] getOptions(String transitionName) {
            // This throws NullPointerException if no transition matches the name.
            Transition transition = getTransitionByName(transitionName);
            TransitionOption[] options = transition.getOptions();
            String[] optionNames = new String[options.length];
            for (int i = 0; i < options.length; i++) {
                optionNames[i] = options[i].getName();
            }
            return optionNames;
        }


        /**
         * Get the names of the available transitions.
         * @param includeRandomTransition whether a "random" transition should be included.
         * @param includeNoneTransition whether a "none" transition should be included.
         * @return the names of the available transitions.
         */
        public static String[] getNames(boolean includeRandomTransition, boolean includeNoneTransition) {
            Transition[] all = TransitionManager.getTransitions(includeRandomTransition,includeNoneTransition);
            String[] names = new String[all.length];
            for(int i = 0;i<names.length;i++) names[i]=all[i].getName();
            return names;
        }

        /**
         * Find a transition by its name or localized name, ignoring case.
         *
         * @param name the name of the transition.
         * @return the matching transition, or <code>null</code> if none matches.
         */
        public static Transition getTransitionByName(String name) {
            // "none" is matched exactly and case-sensitively before the search; "none" is not in
            // the map unless some renderer registered it.
            if("none".equals(name)) return DefaultTransitions.NoTransition;
            Set allTransitions = map.keySet();
            Iterator iter = allTransitions.iterator();
            while(iter.hasNext()) {
                Transition t = (Transition) iter.next();
                // Search order follows the Hashtable, so if two transitions share a name in
                // different case, which one is returned is undefined.
                if(t.getName().equalsIgnoreCase(name)||t.getLocalizedName().equalsIgnoreCase(name)){
                    return t;
                }
            }
            return null;
        }

        public static TransitionOption getTransitionOptionByNames(String transitionName,String optionName){
            Transition t = getTransitionByName(transitionName);
            if(t == null) return null;
            TransitionOption[] options = t.getOptions();
            for (int i = 0;i < options.length;i++){
                // Option names are matched exactly and case-sensitively, unlike transition names.
                if(options[i].getName().equals(optionName)) return options[i];
            }
            return null;
        }

        public static boolean isRandomTransition(String transitionName) {
            // The map is keyed by Transition, so looking up a String finds a renderer only if some
            // Transition's equals accepts it; otherwise the result is false.
            TransitionRenderer t = (TransitionRenderer) map.get(transitionName);
            if(t == null) return false;
            return t.getClass().equals(RandomTransition.class);
        }

    }
}
