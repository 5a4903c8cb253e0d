package com.t4l.transition;

/**
 * Defines the constants used for the different 'engines' we run for
 * presentations/slideShows like IE, Flash, PDF, JS, Canvas etc.
 */
public interface PageTransitionConstants {
    /**
     * Zero is not handled by PageTransition.get and makes it throw.
     */
    public static final int PAGE_XTION_TYPE_UNDEFINED = 0;
    public static final int PAGE_XTION_TYPE_APP = 1;
    public static final int PAGE_XTION_TYPE_HTML_IE_PAGE_ENTER = 2;
    public static final int PAGE_XTION_TYPE_HTML_JS_CANVAS = 3;
    public static final int PAGE_XTION_TYPE_FLASH = 4;
    public static final int PAGE_XTION_TYPE_PDF = 5;

    /*
     The default options (if the user has not chosen a specific one for this
     slide or in a master settings object)
     */
    public static final String PAGE_XTION_DEFAULT_BLINDS_OPTION = "bricTransitions.options.vertical";
    public static final String PAGE_XTION_DEFAULT_BOX_OPTION = "bricTransitions.options.out";
    public static final String PAGE_XTION_DEFAULT_SPLIT_OPTION = "bricTransitions.options.verticalOut";
    public static final String PAGE_XTION_DEFAULT_WIPE_OPTION = "bricTransitions.options.right";
    /**
     * The default page transition duration in milliseconds.
     */
    public static final int PAGE_XTION_DURATION = 2000;
}
