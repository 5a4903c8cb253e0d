/*
 * Builds a slide show as a frame-based animation at a fixed 24 frames per second. Each source
 * slide becomes a BasicSlide, neighbouring slides are joined by runs of one-frame
 * TransitionSlides, and an optional solid colour fades in at the start and out at the end. The
 * constructor reads timing, transition and audio choices from the settings, builds the frame array
 * in createSlides, then lays background music copies end to end over the total duration. paint
 * draws one frame at a time through a cache of rendered slide images, and uses static fields to
 * prepare each transition with TransitionManager once and finish it when it changes.
 */
package com.t4l.slideshow;

import com.t4l.animation.AbstractAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.math.MathG;
import com.t4l.math.NumberLine;
import com.t4l.prefs.PreferenceManager;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.HiddenNamePaintable;
import com.t4l.visual.VisualCanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;

public class SlideShowAnimation extends AbstractAnimation {

    // default animation always runs at 24 fps
    private static final int FRAME_RATE = 24;

    /**
     * A single animation frame whose display time is kept as the fraction numerator/denominator
     * seconds, so callers can read it in any time unit.
     */
    abstract class Slide {

        int numerator;

        int denominator;

        public Slide(int numerator, int denominator) {
            setDuration(numerator, denominator);
        }

        /**
         * Rescales the fraction with integer division, which truncates: 49/24 s read in
         * milliseconds gives 49*1000/24 = 2041.
         */
        public int getDuration(int denominator) {
            return numerator * denominator / this.denominator;
        }

        public double getDuration() {
            return (double)numerator / (double)denominator;
        }

        /**
         * A zero denominator is rejected so that both getDuration forms stay defined; the
         * numerator is not checked.
         */
        public void setDuration(int numerator, int denominator) {
            if (denominator == 0) {
                throw new IllegalArgumentException("denominator = 0");
            }

            this.denominator = denominator;
            this.numerator = numerator;
        }

        public abstract void paint(Graphics2D g);

        public abstract int getWidth();

        public abstract int getHeight();

    }

    // the last transition rendered.
    static Transition lastTransitionName = null;

    /**
     * Options of the last prepared transition; it is static, so it is shared by every instance,
     * and prepTransition compares against it.
     */
    static TransitionOption lastTransitionOptions = null;
    
    /**
     * Progress of the most recently painted TransitionSlide; a lower progress on the next
     * transition frame marks the start of a new transition run.
     */
    static float lastTransitionProgress = 0.0f;

    static Transition[] transitionNames = TransitionManager.getTransitions(false, false);

    /**
     * Output size; slide images are scaled to it, and both slides of a transition must match it
     * exactly.
     */
    Dimension bounds;

    Slide[] slides;

    /**
     * Default seconds per slide, rounded to whole frames when each BasicSlide is built.
     */
    float slideDuration;

    /** should audio take precedence over the "normal" slide show duration? */
    boolean waitForAudio;

    /** transition length in seconds, taken from the settings */
    float transitionDuration;

    /**
     * Transition from the settings, used for every slide-to-slide transition; null makes
     * addTransition ask for a random one.
     */
    Transition permanentTransitionName;

    TransitionOption permanentTransitionType;

    /**
     * Colour that the show fades in from and out to; null disables both fades.
     */
    Color initialColor;

    /**
     * One 1/24 s frame that renders the transition between two slides at a fixed progress
     * fraction.
     */
    class TransitionSlide extends Slide {

        Slide slide1, slide2;

        float progress;

        Transition transitionName;

        TransitionOption transitionOptions;

        /**
         * Without an explicit transition, the frame looks up the "Random" transition.
         */
        public TransitionSlide(float progress, Slide slide1, Slide slide2) {
            this(progress, slide1, slide2, true); // default to random
        }

        /**
         * The private constructor runs with random lookup off, then the given transition and
         * options are stored.
         */
        public TransitionSlide(float progress, Slide slide1, Slide slide2, Transition transitionName, TransitionOption transitionOptions) {
            this(progress, slide1, slide2, false);
            this.transitionName = transitionName;
            this.transitionOptions = transitionOptions;
        }

        public Transition getTransitionName() {
            return transitionName;
        }

        public TransitionOption getTransitionOptions() {
            return transitionOptions;
        }

        public int getWidth() {
            return Math.max(slide1.getWidth(), slide2.getWidth());
        }

        public int getHeight() {
            return Math.max(slide1.getHeight(), slide2.getHeight());
        }

        private TransitionSlide(float progress, Slide slide1, Slide slide2, boolean findRandomTransition) {
            // Every transition frame lasts exactly one frame period, 1/24 s.
            super(1, FRAME_RATE);

            this.slide1 = slide1;
            this.slide2 = slide2;

            // verify each slide has the right dimensions
            if (slide1.getWidth() != bounds.width || slide1.getHeight() != bounds.height)
                throw new IllegalArgumentException(
                    "the first slide is " + slide1.getWidth() + "x" + slide1.getHeight() +
                    " but it should be " + bounds.width + "x" + bounds.height);

            if (slide2.getWidth() != bounds.width || slide2.getHeight() != bounds.height)
                throw new IllegalArgumentException(
                    "the second slide is " + slide2.getWidth() + "x" + slide2.getHeight() +
                    " but it should be " + bounds.width + "x" + bounds.height);


            this.progress = progress;
            if (findRandomTransition)
                transitionName = TransitionManager.Legacy.getTransitionByName("Random");
        }

        /**
         * Progress falls below the last painted value only when a new run begins, so first forces
         * prepTransition to re-prepare even when consecutive runs use the same transition and
         * options.
         */
        public void paint(Graphics2D g) {

            boolean first = progress < lastTransitionProgress;
            prepTransition(transitionName, transitionOptions, first);

            // Clears to full transparency before the transition paints over it, so nothing from
            // the previous frame shows through.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, bounds.width, bounds.height);
            g.setComposite(AlphaComposite.SrcOver);

            // Both casts rely on addTransition only ever pairing BasicSlides: the slide vector
            // entries or the solid colour slide.
            BufferedImage image1 = getBufferedImage((BasicSlide)slide1);
            BufferedImage image2 = getBufferedImage((BasicSlide)slide2);

            TransitionManager.paintTransition(g, image1, image2, transitionName, transitionOptions, progress, true);
            lastTransitionProgress = progress;
        }


    }

    /**
     * prepare the TransitionManager for the new transition or start/end transition.
     * do nothing if the transition has not changed.
     */
    private void prepTransition(Transition transitionName, TransitionOption transitionOptions, boolean first) {
        if (!first && ObjectUtils.equals(transitionName, lastTransitionName) && ObjectUtils.equals(transitionOptions, lastTransitionOptions))
            return;
        if (lastTransitionName != null) {
            try {
                TransitionManager.finishedTransition(lastTransitionName, lastTransitionOptions, bounds);
            }
            catch (Exception ex) {
                ErrorManager.println(ex);
            }
        }
        lastTransitionName = transitionName;
        lastTransitionOptions = transitionOptions;
        if (lastTransitionName != null)
            TransitionManager.prepareTransition(lastTransitionName, lastTransitionOptions, bounds);
    }


    /**
     * A frame that shows one wrapped slide for its whole duration, drawn from the image cache.
     */
    class BasicSlide extends Slide {

        /* package */ CenteredPaintable slide;

        public BasicSlide(float duration, CenteredPaintable slide) {
            // Rounds seconds to the nearest whole frame: 2.03 s gives 48.72 + 0.5, truncated to
            // 49/24 s.
            super((int)((duration * FRAME_RATE) + .5), FRAME_RATE);
            this.slide = slide;
        }

        public BasicSlide(int numer, int denom, CenteredPaintable slide) {
            super(numer, denom);
            this.slide = slide;
        }

        public File getAudioFile() {
            return slide.getAudioFile();
        }

        public void paint(Graphics2D g) {
            BufferedImage img = getBufferedImage(this);
            g.drawImage(img, 0, 0, null);
        }

        /** paints the slide scaled to the animation bounds, for the image cache */
        /* package */ void paintForCachedImage(Graphics2D g) {
            // Scales from slide size to the animation bounds; an 800x600 slide in 400x300 bounds
            // is halved on both axes.
            g.scale((double)bounds.width / slide.getWidth(), (double)bounds.height / slide.getHeight());
            slide.paint(g, true);
        }

        public int getWidth() {
            return slide.getWidth();
        }

        public int getHeight() {
            return slide.getHeight();
        }

    }

    boolean isLooping = false;
    boolean isHidingStudentName = false;

    /**
     * Background music entries, exposed as audio track 0.
     */
    AudioTrack backgroundTrack = new AudioTrack();

    /**
     * First background entry, or null when no background audio was added.
     */
    public AudioEntry getBackgroundAudioEntry() {
        if (backgroundTrack.getChildCount() > 0) {
            return backgroundTrack.getAudioEntry(0);
        }
        return null;
    }

    double duration = 0;

    /**
     * Per-slide audio, each entry placed at its slide's start time; exposed as every track index
     * other than 0.
     */
    AudioTrack slideTrack = new AudioTrack();

    /**
     * bounds must be set before wrapSlides and createSlides, because CenteredPaintable and
     * TransitionSlide read it; getDuration needs the frames that createSlides builds.
     */
    public SlideShowAnimation(Dimension size, Paintable[] slides, VisualCanvasSlideShowSettings settings, Color padWithColor, boolean loop) {
        super();
        bounds = new Dimension(size.width, size.height);
        slideDuration = settings.getDefaultSlideDurationInSecs();
        transitionDuration = settings.getTransitionDurationInSecs();
        waitForAudio = settings.isWaitingForSound();
        initialColor = padWithColor;
        isLooping = loop;
        isHidingStudentName = settings.isHideStudentName();
        // A looping show has no fade in or out, so the colour is dropped.
        if (isLooping)
            initialColor = null;
        permanentTransitionName = settings.getTransitionName();
        permanentTransitionType = settings.getTransitionOption();

        if (isHidingStudentName)
            slides = hideStudentName(slides);

        CenteredPaintable[] centeredSlides = wrapSlides(slides);

        try{
            // creates the slide objects and adds the slides' audio entries to this.slideTrack
            createSlides(centeredSlides, settings.isDucking());
        }catch(RuntimeException ex){
            // Runtime exceptions pass through unchanged; checked audio exceptions are logged and
            // rethrown with a readable message.
            throw ex;
        }
        catch (Exception ex) {
            ErrorManager.println(ex);
            throw new RuntimeException("An audio-related problem occured while preparing the slides of this slide show.");
        }
        // Includes transition frames, not only slide time.
        double totalDuration = getDuration();
        File bgSound = settings.getBackgroundSoundFile();
        if (settings.isUsingBackgroundSound() && bgSound != null && bgSound.canRead()) {
            try {
                AudioEntry backgroundMusic = new AudioEntry(bgSound);
                backgroundMusic.setVolume(settings.getBackgroundSoundVolume());
                
                // Copies are placed back to back, each start advancing by the music length plus
                // 0.01 s. With 10 s music and a 25 s show, copies start at 0, 10.01 and 20.02, and
                // the last is trimmed to 4.98 s.
                for(double startTime = 0.; startTime<totalDuration; startTime += (backgroundMusic.getDuration() + 0.01)){
                    AudioEntry entry = new AudioEntry(settings.getBackgroundSoundFile());
                    entry.setVolume(settings.getBackgroundSoundVolume());
                    entry.setStartTime(startTime);
                    entry.setDuration(Math.min(totalDuration - startTime, entry.getNaturalDuration()));
                    entry.setLooping(true);
                    if(settings.isDucking())
                        entry.setDucking(true);
                    backgroundTrack.addAudioEntry(entry, startTime);
                }
                
                // add fade out of last audio piece
                // ----------------------
                int total = backgroundTrack.getAudioEntryCount();
                if(total > 0) {
                    AudioEntry lastAudio = backgroundTrack.getAudioEntry(total-1);
                    // Fade length comes from the roaming preferences when they exist, otherwise 3
                    // s; zero or less disables the fade.
                    final float FADE_OUT_DURATION = 
                            PreferenceManager.roaming == null
                            ? 3.f
                            : PreferenceManager.roaming.getFloat("SlideShowAnimation.defaultFadeOut", 3.f);
                    if((FADE_OUT_DURATION) > 0) {
                        // The fade starts its length before the piece ends, clamped at 0: a 4.98 s
                        // piece with a 3 s fade starts fading at 1.98 s.
                        lastAudio.setFadeOutTime(
                                Math.max(0.0, lastAudio.getDuration() - FADE_OUT_DURATION));
                    }
                }

            } catch (UnsupportedEncodingException ex) {
                // An encoding problem is only reported, and construction continues without the
                // remaining background setup; other checked exceptions abort it.
                ErrorManager.catchError(this, ex);
            }
            catch(RuntimeException ex){
                throw ex;
            }
            catch(Exception ex){
                ErrorManager.println(ex);
                throw new RuntimeException("The background audio could not be loaded.");
            }
        }
    }

    /**
     * @return the duration in seconds
     */
    public double getDuration() {
        // Sums every frame at millisecond precision, so each frame's duration is truncated first:
        // 49/24 s counts as 2.041 s.
        double sum = 0;
        for (int i = 0; i < slides.length; i++) {
            sum += slides[i].getDuration(1000) / 1000.;
        }
        return sum;
    }

    /**
     * Returns a new array in which each VisualCanvas is wrapped in a HiddenNamePaintable; other
     * entries are kept as they are, and the input array is not changed.
     */
    static Paintable[] hideStudentName(Paintable[] array) {
        Paintable[] newArray = new Paintable[array.length];
        for (int i = 0; i < array.length; i++) {
            if (array[i] instanceof VisualCanvas) {
                newArray[i] = new HiddenNamePaintable((VisualCanvas) array[i]);
            } else {
                newArray[i] = array[i];
            }
        }
        return newArray;
    }


    public AudioTrack getAudioTrack(int index) {
        if(index==0)
            return backgroundTrack;
        else
            return slideTrack;
    }

    public int getAudioTrackCount() {
        // the background track and the slide audio track
        return 2;
    }

    /**
     * Wraps plain paintables to the bounds; existing CenteredPaintables are reused after their
     * bounds are reset, so they share state with the caller.
     */
    private CenteredPaintable[] wrapSlides(Paintable[] paintables) {
    	CenteredPaintable[] wrapped = new CenteredPaintable[paintables.length];
    	for (int x = 0; x<paintables.length; x++) {
            if (!(paintables[x] instanceof CenteredPaintable)) {
                wrapped[x] = new CenteredPaintable(paintables[x], bounds);
            } else {
                CenteredPaintable centered = ((CenteredPaintable) paintables[x]);
                centered.setBounds(bounds);

                wrapped[x] = (CenteredPaintable) paintables[x];
            }
        }
        return wrapped;
    }

    /**
     * Undoes the wrapping from wrapSlides; any other paintable is returned unchanged.
     */
    public Paintable getOriginalSlide(Paintable slide) {
        if(slide instanceof CenteredPaintable)
            return ((CenteredPaintable)slide).p;
        return slide;
    }

    /**
     * Appends the transition frames between two slides and returns the seconds they add.
     */
    private double addTransition(Vector<Slide> frames, Slide slide1, Slide slide2, boolean specialCaseBlend) {
        Transition transitionName = permanentTransitionName;
        TransitionOption transitionOptions = permanentTransitionType;

        // Rounds toward fewer frames: 1 s gives 23.5, truncated to 23. The loop below then adds 22
        // frames at progress 1/23 to 22/23, leaving out 0 and 1, which the slides themselves show.
        // Durations of 0.5 s or less add no frames.
        int frameCount = (int)(transitionDuration*FRAME_RATE - .5);
        if (specialCaseBlend) {
            // Fades to and from the solid colour always blend for 24 frames, whatever the settings
            // say.
            frameCount = FRAME_RATE; // 1 second for cross-blends
            transitionName = BricTransitionRenderer.BLEND;
        }

        double time = 0.0;

        if (transitionName == null || !transitionName.getKey().equals("none")) {
            for (int i = 1; i < frameCount; i++) {
                // With no fixed transition, the first frame picks one, and the rest of the run
                // reuses that choice so the run stays consistent.
                if (transitionName == null) {
                    TransitionSlide x = new TransitionSlide((float) i / frameCount, slide1, slide2);
                    frames.add(x);
                    transitionName = x.getTransitionName();
                    transitionOptions = x.getTransitionOptions();
                } else {
                    frames.add(new TransitionSlide((float) i / frameCount, slide1, slide2,
                            transitionName, transitionOptions));
                }
                time += 1.0 / FRAME_RATE;
            }
        }
        
        return time;
    }
    

    /**
     * 
     * add AudioEntries to this.slideTrack[], and slides[] data.
     * 
     * @param centeredSlides
     * @param duckingForSlides
     * @throws UnsupportedEncodingException
     */
    private void createSlides(CenteredPaintable[] centeredSlides, boolean duckingForSlides) throws UnsupportedEncodingException {
        // The colour slide is a single 1/24 s frame, used as the blend endpoint and as the closing
        // frame.
        BasicSlide solidColorPaintable = new BasicSlide(1, FRAME_RATE, new CenteredPaintable(new ColorPaintable(initialColor), bounds));
        Vector<Slide> frames = new Vector<Slide>();
        BasicSlide[] vector = null;
        
        double totalTimeSoFar = 0.0;
        vector = new BasicSlide[centeredSlides.length];
        for (int x = 0; x<vector.length;x++) {
            vector[x] = new BasicSlide(slideDuration, centeredSlides[x]);
        }
        
        if(initialColor != null) {
            // Uses vector[0], so at least one slide is needed when a colour is set.
            totalTimeSoFar += addTransition(frames, solidColorPaintable, vector[0], true);
        }
        // create a number line to keep track of
        // the continuities of the audio slide entries
        NumberLine audioNumberLine = new NumberLine();
        
        for(int x=0; x<vector.length; x++){
            File audioFile = vector[x].getAudioFile();
            AudioEntry audio = (audioFile == null) ? null : new AudioEntry(audioFile); 
            // This local duration shadows the field; it is the slide's rounded duration in
            // seconds.
            double slideDuration = vector[x].getDuration();

            // if the audio is longer than silence, expand the image to match the length of audio
            if (waitForAudio && audio != null) {

                // The slide stretches to the audio length plus 0.01 s, rounded up to a whole
                // frame: 3.2 s of audio on a 2 s slide gives 3.21 * 24 = 77.04, so 78/24 = 3.25 s.
                // Slides already longer than their audio keep their length.
                if (audio.getNaturalDuration() + .01 > slideDuration) {
                    double audioDuration = audio.getNaturalDuration() + .01;
                    vector[x].setDuration(MathG.ceilInt((audioDuration) * FRAME_RATE), FRAME_RATE);
                }
            }
            // allow audio to play for entire slide
            else if (audio != null && audio.getDuration() > slideDuration - .01) {
                // Otherwise audio longer than the slide is cut to end 0.01 s before the slide
                // does.
                audio.setDuration(slideDuration - .01);
                audio.setLooping(true);
            }

            if(audio != null){
                // totalTimeSoFar already counts the earlier transitions, so the audio starts
                // exactly with its slide.
                this.slideTrack.addAudioEntry(audio, totalTimeSoFar);
                audioNumberLine.add(totalTimeSoFar, totalTimeSoFar + vector[x].getDuration());
            }
            frames.add(vector[x]);
            totalTimeSoFar += vector[x].getDuration();

            // A transition follows every slide except the last, unless looping, when the modulo
            // joins the last slide back to the first.
            if (x != centeredSlides.length-1 || isLooping){
                BasicSlide next = vector[(x+1) % centeredSlides.length];
                totalTimeSoFar += addTransition(frames, vector[x], next, false);
            }
        }

        if (initialColor != null && !isLooping) {
            totalTimeSoFar += addTransition(frames, vector[vector.length-1], solidColorPaintable, true); // fade to last image and fade out;
            frames.add(solidColorPaintable);
        }
        slides = frames.toArray(new Slide[frames.size()]);
        
        if(duckingForSlides) {
            // Gives the background track the intervals where slide audio plays, for use in
            // ducking.
            backgroundTrack.setNonDuckingNumberLine(audioNumberLine);
        }
    }

    public int getHeight() {
        return bounds.height;
    }

    public int getWidth() {
        return bounds.width;
    }

    public int getFrameLength(int which, int denominator) {
        // A one-frame show is reported as two frames (see getFrameCount), so its duration is split
        // in two: 49 units give 24 and 25.
        if (slides.length == 1) {
            // workaround.
            int totalTime = slides[0].getDuration(denominator);
            int t1 = totalTime / 2;
            int t2 = totalTime - t1;
            if (which == 0) {
                return t1;
            }
            return t2;
        }
        return slides[which].getDuration(denominator);
    }

    /**
     * Get the slides in the paintable.
     * Transition slides are skipped.
     */
    public Paintable[] getSlides() {
        Vector<Paintable> v = new Vector<Paintable>();
        for (int i = 0; i<slides.length; i++) {
            if (slides[i] instanceof BasicSlide)
                v.add(((BasicSlide)slides[i]).slide);
        }
        return v.toArray(new Paintable[v.size()]);
    }

    /**
     * Counts BasicSlides while scanning and returns the first transition frame found after slide
     * i; frames of an opening colour blend come before any slide and match only i == -1.
     */
    public Transition getTransition(int i) {
        int slideCtr = 0;
        for (int x = 0; x<slides.length; x++) {
            if (slides[x] instanceof BasicSlide)
                slideCtr++;
            else if (slides[x] instanceof TransitionSlide)
                if (i==slideCtr-1)
                    return ((TransitionSlide)slides[x]).transitionName;
        }
        return DefaultTransitions.NoTransition;
    }

    public float getTransitionDuration(int i) {
        // Returns the settings value for any index, including the 1 s colour blends.
        return transitionDuration;
    }

    public TransitionOption getTransitionOption(int i) {
        int slideCtr = 0;
        for (int x = 0; x<slides.length; x++) {
            if (slides[x] instanceof BasicSlide)
                slideCtr++;
            else if (slides[x] instanceof TransitionSlide)
                if (i==slideCtr-1)
                    return ((TransitionSlide)slides[x]).transitionOptions;
        }
        return DefaultTransitions.NoOption;
    }

    /**
     * The closing colour frame is a BasicSlide, so it is counted here and returned by getSlides.
     */
    public int getSlideCount() {
        int ctr = 0;
        for (int x = 0; x<slides.length; x++) {
            if (slides[x] instanceof BasicSlide)
                ctr++;
        }
        return ctr;
    }

    public float getSlideDuration(int slide) {
        int ctr = 0;
        for (int x = 0; x<slides.length; x++) {
            if (slides[x] instanceof BasicSlide) {
                if (slide == ctr)
                    return slides[x].getDuration(1000) / 1000.0f;
                ctr++;
            }
        }
        return ctr;
    }
    
    /**
     * Rendered slide images, checked out of the ImageUtilities pool and returned with checkinImage
     * when released.
     */
    private final Hashtable<BasicSlide, BufferedImage> cachedBasicSlides = new Hashtable<BasicSlide, BufferedImage>();

    /**
     * Keeps only the images that the given frame draws (one slide or a transition's two) and
     * returns every other image to the pool, removing entries through the iterator while
     * iterating.
     */
    private void releaseUnusedImages(Slide slide) {
        BasicSlide[] basicSlides = new BasicSlide[0];
        if (slide instanceof BasicSlide)
            basicSlides = new BasicSlide[] {(BasicSlide)slide};
        else if (slide instanceof TransitionSlide) {
            TransitionSlide ts = (TransitionSlide)slide;
            basicSlides = new BasicSlide[] {(BasicSlide)ts.slide1, (BasicSlide)ts.slide2};
        }


        Iterator<BasicSlide> it = cachedBasicSlides.keySet().iterator();
        while (it.hasNext()) {
            BasicSlide cachedSlide = it.next();
            if (!ArrayUtils.contains(basicSlides, cachedSlide)) {
                BufferedImage img = cachedBasicSlides.get(cachedSlide);
                ImageUtilities.checkinImage(img);
                it.remove();
            }
        }
    }

    /**
     * Renders the slide at its own size into a pooled ARGB image on first use, then serves it from
     * the cache.
     */
    BufferedImage getBufferedImage(BasicSlide basicSlide) {
        BufferedImage img = cachedBasicSlides.get(basicSlide);
        if (img == null) {
            img = ImageUtilities.checkoutImage(basicSlide.slide.getWidth(), basicSlide.slide.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g = img.createGraphics();
            basicSlide.paintForCachedImage(g);
            g.dispose();
            cachedBasicSlides.put(basicSlide, img);
        }

        return img;
    }

    private void releaseAllImages() {
        Iterator<BasicSlide> it = cachedBasicSlides.keySet().iterator();
        while(it.hasNext()) {
            BasicSlide cachedSlide = it.next();
            BufferedImage img = cachedBasicSlides.get(cachedSlide);
            ImageUtilities.checkinImage(img);
            it.remove();
        }
    }
    /**
     * draw the frame on the buffered image, returning a list of the rectangles on the image
     * used for the frame; this is always the whole image area.
     */
    public Rectangle[] paint(Graphics2D g, float frame) {
        if (slides.length == 1) {
            slides[0].paint(g);
            return new Rectangle[] {new Rectangle(0,0, getWidth(), getHeight())};
        }

        // The fractional frame is truncated to an index: 3.7 draws frame 3.
        Slide slide = slides[(int)frame];
        releaseUnusedImages(slide);
        slide.paint(g);

        // Only painting exactly the last index finishes the active transition and empties the
        // image cache.
        if (frame == slides.length - 1) {
            // after the last frame, finish the current transition and free the cached images
            prepTransition(null, null, true);
            releaseAllImages();
        }

        return new Rectangle[] {new Rectangle(0,0, bounds.width, bounds.height)};
    }

    public int getFrameCount() {
        if (slides.length == 1)
            return 2; // workaround
        return slides.length;
    }


    /**
     * Paintable that fills the whole animation bounds with one colour, whatever size it is asked
     * to draw.
     */
    class ColorPaintable implements com.t4l.awt.Paintable {

        Color myColor = Color.black;

        public ColorPaintable(Color color) {
            this.myColor = color;
        }

        public int getWidth() { return bounds.width; }

        public int getHeight() { return bounds.height; }

        public void paint(Graphics g, boolean topleft) {
            g.setColor(myColor);
            g.fillRect(0, 0, bounds.width, bounds.height);
        }

    }

}
