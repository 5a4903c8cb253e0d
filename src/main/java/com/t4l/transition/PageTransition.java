/*
 * Converts a chosen transition and option into the form each output target needs, such as an
 * in-app PageTransitionObj, an IE page-enter filter string or an iText PdfTransition. get
 * validates its arguments and dispatches on the target type constant, and resolvePageTransition
 * picks which transition applies to a slide. The IE and PDF mappers recognise the same six
 * BricTransitionRenderer transitions. They map option keys with fallbacks rather than rejecting
 * unknown ones.
 */
package com.t4l.transition;

import com.lowagie.text.pdf.PdfTransition;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.visual.VisualCanvas;

public class PageTransition implements PageTransitionConstants {
    /**
     * Thrown by both mappers when the transition matches none of the recognised ones. It carries
     * the rejected transition and option, and because it is an IllegalArgumentException it needs
     * no throws clause.
     */
    public static class UnsupportedTransitionException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        /**
         * Protected with no getters, so only subclasses and this package can read which pair was
         * rejected.
         */
        protected Transition transition;
        protected TransitionOption option;

        /**
         * Package-private, so only code in this package can throw it; no message is passed to the
         * superclass.
         */
        UnsupportedTransitionException(Transition transition, TransitionOption option) {
            this.transition = transition;
            this.option = option;
        }
    }

    static int type = PAGE_XTION_TYPE_UNDEFINED;

    /**
     * Falls back to PAGE_XTION_DURATION (2000) when roaming preferences are absent, and otherwise
     * reads pageTransition.duration, passing the same constant as the second argument.
     */
    public static int getDefaultDuration() {
        return PreferenceManager.roaming == null ? PAGE_XTION_DURATION
                : PreferenceManager.roaming.getInt("pageTransition.duration", PAGE_XTION_DURATION);
    }

    public static Object get(int type, Transition transition, TransitionOption option) {
        return get(type, transition, option, getDefaultDuration());
    }

    /**
     * Durations are in milliseconds, since the IE and PDF mappers divide by 1000. The return type
     * differs per target, so callers must cast according to the type they asked for.
     */
    public static Object get(int type, Transition transition, TransitionOption option, int duration) {
        if (null == transition) {
            throw new IllegalArgumentException("The transition argument is null in the PageTransition.get() method");
        }
        // Zero and negative durations are rejected. option is not checked here, yet the IE and PDF
        // mappers read its key for every transition except BLEND and COMB.
        if (0 >= duration) {
            throw new IllegalArgumentException(
                    "The duration argument is not greater than 0.0 in the PageTransition.get() method");
        }
        // PAGE_XTION_TYPE_UNDEFINED has no case, so it reaches the exception below, like any
        // unlisted value.
        switch (type) {
        case PAGE_XTION_TYPE_APP:
            return getT4LAppTransition(transition, option, duration);
        case PAGE_XTION_TYPE_FLASH:
            return getFlashTransition(transition, option, duration);
        case PAGE_XTION_TYPE_PDF:
            return getPDFTransition(transition, option, duration);
        case PAGE_XTION_TYPE_HTML_IE_PAGE_ENTER:
            return getHtmlIEPageEnterTransition(transition, option, duration);
        case PAGE_XTION_TYPE_HTML_JS_CANVAS:
            return getHtmlJSCanvasTransition(transition, option, duration);
        }
        throw new IllegalArgumentException("Do Not Recognize PAGE_XTION_TYPE in PageTransition.get() switch statement");
    }

    /**
     * The in-app target gets the raw values bundled without any mapping.
     */
    private static Object getT4LAppTransition(Transition transition, TransitionOption option, int duration) {
        return new PageTransitionObj(transition, option, duration);
    }

    private static String getHtmlJSCanvasTransition(Transition transition, TransitionOption option, int in_duration) {
        return null;
    }

    private static String getHtmlIEPageEnterTransition(Transition transition, TransitionOption option, int in_duration) {
        // Converted to seconds as text, e.g. 2000 ms gives "2.0" and 1500 gives "1.5".
        String duration = in_duration / 1000.0 + "";
        String IEtransformType = null;
        String IEotherParams = null;
        // Each recognised transition picks an IE filter name and its parameters. An option key not
        // listed for that transition falls back to one of the listed variants instead of being
        // rejected.
        if (BricTransitionRenderer.BLEND.equals(transition)) {
            IEtransformType = "Fade";
            IEotherParams   = "overlap=1.0";
        } else if (BricTransitionRenderer.BLINDS_2.equals(transition)) {
            // Keys are compared exactly. The default blinds key, bricTransitions.options.vertical,
            // matches neither listed key and so takes the fallback.
            if ("bricTransitions.options.down".equals(option.getKey())) {
                IEtransformType = "Blinds";
                IEotherParams = "direction='down'";
            } else if ("bricTransitions.options.right".equals(option.getKey())) {
                IEtransformType = "Blinds";
                IEotherParams = "direction='right'";
            } else {
                // Bypass argument exception for not supporting whichever direction
                // in this case....
                IEtransformType = "Blinds";
                IEotherParams = "direction='right'";
            }
        } else if (BricTransitionRenderer.BOX.equals(transition)) {
            if ("bricTransitions.options.in".equals(option.getKey())) {
                IEtransformType = "Iris";
                IEotherParams = "irisstyle='SQUARE', motion='in'";
            } else if ("bricTransitions.options.out".equals(option.getKey())) {
                IEtransformType = "Iris";
                IEotherParams = "irisstyle='SQUARE', motion='out'";
            } else {
                // Bypass argument exception for not supporting whichever direction
                // in this case....
                IEtransformType = "Iris";
                IEotherParams = "irisstyle='SQUARE', motion='out'";
            }
        } else if (BricTransitionRenderer.SPLIT.equals(transition)) {
            // SPLIT turns the key into separate orientation and motion parameters for Barn; an
            // unlisted key gets vertical and out.
            if ("bricTransitions.options.horizontalIn".equals(option.getKey())) {
                IEtransformType = "Barn";
                IEotherParams = "orientation='horizontal', motion='in'";
            } else if ("bricTransitions.options.horizontalOut".equals(option.getKey())) {
                IEtransformType = "Barn";
                IEotherParams = "orientation='horizontal', motion='out'";
            } else if ("bricTransitions.options.verticalIn".equals(option.getKey())) {
                IEtransformType = "Barn";
                IEotherParams = "orientation='vertical', motion='in'";
            } else if ("bricTransitions.options.verticalOut".equals(option.getKey())) {
                IEtransformType = "Barn";
                IEotherParams = "orientation='vertical', motion='out'";
            } else {
                // Bypass argument exception for not supporting whichever direction
                // in this case....
                IEtransformType = "Barn";
                IEotherParams = "orientation='vertical', motion='out'";
            }
        } else if (BricTransitionRenderer.COMB.equals(transition)) {
            // COMB ignores the option key and always emits the same fixed parameters.
            IEtransformType = "Slide";
            IEotherParams = "slidestyle=PUSH,Bands=5";
        } else if (BricTransitionRenderer.WIPE.equals(transition)) {
            // WIPE reuses the Blinds filter with bands=1, taking the direction from the option key
            // and defaulting to right.
            IEtransformType = "Blinds";
            if ("bricTransitions.options.right".equals(option.getKey())) {
                IEotherParams = "direction='right',bands=1";
            } else if ("bricTransitions.options.down".equals(option.getKey())) {
                IEotherParams = "direction='down',bands=1";
            } else if ("bricTransitions.options.left".equals(option.getKey())) {
                IEotherParams = "direction='left',bands=1";
            } else if ("bricTransitions.options.up".equals(option.getKey())) {
                IEotherParams = "direction='up',bands=1";
            } else {
                // Bypass argument exception for not supporting whichever direction
                // in this case....
                IEotherParams = "direction='right',bands=1";
            }
        } else {
            // Any other transition is rejected, with the transition and option attached.
            throw new UnsupportedTransitionException(transition, option);
        }
        // For BLEND at 2000 ms this builds
        // progid:DXImageTransform.Microsoft.Fade(duration=2.0,overlap=1.0).
        return (null != IEtransformType && null != IEotherParams) ? "progid:DXImageTransform.Microsoft."
                + IEtransformType + "(duration=" + duration + "," + IEotherParams + ")" : null;
    }

    private static String getFlashTransition(Transition transition, TransitionOption option, int duration) {
        return "";
    }

    /**
     * Follows the same recognition and fallback rules as the IE mapper, but each case yields a
     * PdfTransition type code instead of a filter string.
     */
    private static PdfTransition getPDFTransition(Transition transition, TransitionOption option, int duration)
            throws UnsupportedTransitionException {
        int UNDEFINED_TRANSITION = -1;
        int pdfTransitionType = UNDEFINED_TRANSITION;
        if (BricTransitionRenderer.BLEND.equals(transition)) {
            pdfTransitionType = 17;
        } else if (BricTransitionRenderer.BLINDS_2.equals(transition)) {
            // Option matching mirrors the IE mapper, including which variant each fallback picks,
            // so the two outputs stay in step for the same key.
            if ("bricTransitions.options.down".equals(option.getKey())) {
                pdfTransitionType = 6;
            } else if ("bricTransitions.options.right".equals(option.getKey())) {
                pdfTransitionType = 5;
            } else {
                // Bypass argument exception for not supporting whichever direction
                // in this case....
                pdfTransitionType = 5;
            }
        } else if (BricTransitionRenderer.BOX.equals(transition)) {
            if ("bricTransitions.options.in".equals(option.getKey())) {
                pdfTransitionType = 7;
            } else if ("bricTransitions.options.out".equals(option.getKey())) {
                pdfTransitionType = 8;
            } else {
                // Bypass argument exception for not supporting whichever direction
                // in this case....
                pdfTransitionType = 8;
            }
        } else if (BricTransitionRenderer.SPLIT.equals(transition)) {
            if ("bricTransitions.options.horizontalIn".equals(option.getKey())) {
                pdfTransitionType = 4;
            } else if ("bricTransitions.options.horizontalOut".equals(option.getKey())) {
                pdfTransitionType = 2;
            } else if ("bricTransitions.options.verticalIn".equals(option.getKey())) {
                pdfTransitionType = 3;
            } else if ("bricTransitions.options.verticalOut".equals(option.getKey())) {
                pdfTransitionType = 1;
            } else {
                // Bypass argument exception for not supporting whichever direction
                // in this case....
                pdfTransitionType = 1;
            }
        } else if (BricTransitionRenderer.COMB.equals(transition)) {
            pdfTransitionType = 28;
        } else if (BricTransitionRenderer.WIPE.equals(transition)) {
            if ("bricTransitions.options.right".equals(option.getKey())) {
                pdfTransitionType = 9;
            } else if ("bricTransitions.options.down".equals(option.getKey())) {
                pdfTransitionType = 12;
            } else if ("bricTransitions.options.left".equals(option.getKey())) {
                pdfTransitionType = 10;
            } else if ("bricTransitions.options.up".equals(option.getKey())) {
                pdfTransitionType = 11;
            } else {
                // Bypass argument exception for not supporting whichever direction
                // in this case....
                pdfTransitionType = 9;
            }
        } else {
            // Rejected the same way as in the IE mapper, so an unsupported transition fails for
            // both targets alike.
            throw new UnsupportedTransitionException(transition, option);
        }
        PdfTransition trObj = null;
        // Math.round on seconds sends any duration below 500 ms to 0, e.g. 400 ms gives round(0.4)
        // = 0.
        if (UNDEFINED_TRANSITION != pdfTransitionType) {
            // PdfTransition takes the duration in whole seconds, so 1500 ms becomes 2.
            trObj = new PdfTransition(pdfTransitionType, (int) Math.round(duration / 1000.0));
        }
        return trObj;
    }

    /**
     * resolve the page transition object (obj that contains transition type,
     * option, and duration) for a slide.
     * The active transition of the slide itself is used first; if there is none,
     * the active transition of the slideshow master is used; otherwise the
     * transition from the slideshow settings is used. If settings is null,
     * null is returned.
     * @param c VisualCanvas object that is currently being displayed and who's transition
     *          option we're resolving
     * @param master VisualCanvas object that contains the default transition option
     *          of the slideshow
     * @param settings slideshow default transition option if no master transition
     *          or individual slide transition exist return this one.
     * @return resolved transition option object to be used in the slideshow.
     */
    public static PageTransitionObj resolvePageTransition(
            VisualCanvas c, VisualCanvas master, VisualCanvasSlideShowSettings settings) {
        // A slide whose transition is set but inactive falls through to the master, and an
        // inactive master likewise falls through to the settings.
        if (null != c && null != c.getPageTransition() && c.isPageTransitionActive()) {
            return new PageTransitionObj(c.getPageTransition(), c.getPageTransitionOption(),
                    c.getPageTransitionDuration());
        }
        if (null != master && null != master.getPageTransition() && master.isPageTransitionActive()) {
            return new PageTransitionObj(master.getPageTransition(), master.getPageTransitionOption(),
                    master.getPageTransitionDuration());
        }
        if (null != settings) {
            // The settings duration is cast to int to match the PageTransitionObj constructor.
            return new PageTransitionObj(settings.getTransitionName(), settings.getTransitionOption(),
                    (int) settings.getTransitionDurationInMillis());
        }
        // Reached only when no source supplies a transition, including when all three arguments
        // are null.
        return null;
    }
}
