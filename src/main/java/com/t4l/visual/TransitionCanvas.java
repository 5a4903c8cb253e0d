/*
 * A canvas that animates a transition from the canvas before it to the canvas after it. The
 * transition and its option are stored as string keys, and the display name is rebuilt from them.
 * Before painting, uncache renders the previous canvas at its final tick and the next canvas at
 * its first tick into pooled images, and keeps them as temp-file caches. It records which neighbor
 * and which "dirty.time" each image came from, so isDirty can tell when they must be rebuilt.
 * doCache returns both images to the pool and drops them, so the next paint has to rebuild them.
 */
package com.t4l.visual;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.Strings;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

public class TransitionCanvas extends VisualCanvas implements Serializable
{
    public static final String TRANSITION_KEY = "TransitionCanvas.Transition";
    public static final String TRANSITION_OPTION_KEY = "TransitionCanvas.TransitionOption";

    /**
     * Paintable adapter that draws a wrapped canvas at one fixed tick and takes its size from that
     * canvas.
     */
    private final class CanvasAtTick implements Paintable
    {
        VisualCanvas c;
        int tick;

        public CanvasAtTick(VisualCanvas c, int tick)
        {
            this.c = c;
            this.tick = tick;

            if (c instanceof TransitionCanvas)
            {
                Thread.dumpStack();
                tick = DEFAULT_TICK; // WARNING: invalid
            }
        }

        public int getHeight()
        {
            return c.getHeight();
        }

        public int getWidth()
        {
            return c.getWidth();
        }

        public void paint(Graphics g, boolean topleft)
        {
            c.paint(tick, g, topleft);
        }
    }

    public TransitionCanvas(Transition transition, TransitionOption option, int width, int height)
    {
        super(null, width, height, false);
        setTransition(transition);
        setTransitionOption(option);
        setBackgroundFill(Color.white);
        setBackgroundFillActive(true);
    }

    /**
     * Copy constructor used by cloneNode.
     */
    public TransitionCanvas(TransitionCanvas c)
    {
        super(c);
    }

    public DocumentNode cloneNode()
    {
        return new TransitionCanvas(this);
    }

    /**
     * Only the transition's key is stored, so t must be non-null or getKey throws
     * NullPointerException.
     */
    public void setTransition(Transition t)
    {
        setValue(TRANSITION_KEY, t.getKey());
        update();
    }

    public void setTransitionOption(TransitionOption to)
    {
        // A null option is allowed and is stored as a null value.
        setValue(TRANSITION_OPTION_KEY, to == null ? null : to.getKey());
        update();
    }

    /**
     * Resolves the stored key by name and falls back to BricTransitionRenderer.BLEND when the name
     * is unknown or absent.
     */
    public Transition getTransition()
    {
        String transitionName = (String) getValue(TRANSITION_KEY);
        Transition t = TransitionManager.Legacy.getTransitionByName(transitionName);
        if (t == null)
            t = BricTransitionRenderer.BLEND;
        return t;
    }

    public TransitionOption getTransitionOption()
    {
        String transitionName = (String) getValue(TRANSITION_KEY);
        String transitionOptionName = (String) getValue(TRANSITION_OPTION_KEY);
        return TransitionManager.Legacy.getTransitionOptionByNames(transitionName, transitionOptionName);
    }

    public TransitionCanvas(StaxDocumentReader docReader, String resourceName, DocumentNodeParseContext context, boolean printErrors, TaskDescription td, ImageFilter tempFilter)
    {
        super(docReader, resourceName, context, printErrors, td, tempFilter);
    }

    public TransitionCanvas(XMLTag tag, Map<String, URL> resources, boolean printErrors, TaskDescription td, ImageFilter tempFilter)
    {
        super(tag, resources, printErrors, td, tempFilter);
    }

    public String getXMLObjectType()
    {
        return "transitionCanvas";
    }

    public boolean isAnimated()
    {
        return true;
    }

    /**
     * Rebuilds the display name as "base: transition" plus " option" when an option resolves, then
     * drops thumbnails so they show the new transition.
     */
    protected void update()
    {
        String name = Strings.Get("TransitionCanvas.BaseName"); //$NON-NLS-1$
        name += ": " + getTransition().getLocalizedName(); //$NON-NLS-1$
        if (getTransitionOption() != null)
            name += " " + getTransitionOption().getLocalizedName(); //$NON-NLS-1$
        setName(name);
        clearThumbnails();
    }

    /**
     * A transition canvas never holds children.
     */
    public boolean canAcceptChild(DocumentNode node)
    {
        return false;
    }

    /**
     * Hands both neighbor images back to the ImageUtilities pool and nulls the paintables, so the
     * next paint must call uncache again before drawing.
     */
    public synchronized void doCache()
    {
        super.doCache();
        if (prevPaintable instanceof BufferedImagePaintable)
            ImageUtilities.checkinImage(((BufferedImagePaintable) prevPaintable).getBufferedImage());
        if( nextPaintable instanceof BufferedImagePaintable )
            ImageUtilities.checkinImage(((BufferedImagePaintable) nextPaintable).getBufferedImage());
        prevPaintable = null;
        nextPaintable = null;
    }

    /**
     * The -1 values mean no neighbor image has been recorded yet, so the first reuse check in
     * uncache always fails.
     */
    long next_id = -1L;
    long next_dirty_time = -1L;
    long prev_id = -1L;
    long prev_dirty_time = -1L;
    /**
     * Size the neighbor images were rendered at; a resize forces them to be rendered again.
     */
    int cached_width = -1;
    int cached_height = -1;
    private static String PREVIOUS_CACHE_KEY = "previous.cache.image";
    private static String NEXT_CACHE_KEY = "next.cache.image";

    Paintable prevPaintable;
    Paintable nextPaintable;

    public synchronized void doUncache()
    {
        super.doUncache();

        uncache(true);
    }

    /**
     * Loads or renders the two neighbor images and wraps them as the prevPaintable and
     * nextPaintable used by paint. recacheNeighbors says whether a neighbor that was cached before
     * rendering is cached again afterwards.
     */
    public synchronized void uncache(boolean recacheNeighbors)
    {
        super.doUncache();

        VisualCanvas previousCanvas = getPreviousCanvas();
        VisualCanvas nextCanvas = getNextCanvas();

        BufferedImage prevImage = null, nextImage = null;

        int w = getWidth();
        int h = getHeight();

        // reuse the cached neighbor images only if the neighbors and the size are unchanged
        if (previousCanvas != null && prev_id == previousCanvas.getUniqueID() && previousCanvas.getValue("dirty.time") != null && prev_dirty_time == ((Long) previousCanvas.getValue("dirty.time")).longValue() && w == cached_width && h == cached_height)
        {
            try
            {
                prevImage = uncacheImage(null, PREVIOUS_CACHE_KEY);
            }
            catch (IOException e)
            {
            }
        }

        if (nextCanvas != null && next_id == nextCanvas.getUniqueID() && nextCanvas.getValue("dirty.time") != null && next_dirty_time == ((Long) nextCanvas.getValue("dirty.time")).longValue() && w == cached_width && h == cached_height)
        {
            try
            {
                nextImage = uncacheImage(null, NEXT_CACHE_KEY);
            }
            catch (IOException e)
            {
            }
        }

        // A null image here means there was no match or uncacheImage threw, and the IOException is
        // swallowed so the image is simply rendered again.
        if (prevImage == null)
        {
            boolean pCached = false;
            // A missing neighbor, or one that is itself a transition, is replaced by a plain black
            // canvas of this canvas's size.
            if (previousCanvas != null && !(previousCanvas instanceof TransitionCanvas))
            {
                pCached = previousCanvas.isCached();
                // A cached neighbor has to be uncached before it can be painted.
                if (pCached)
                    previousCanvas.uncache();
            }
            else
            {
                previousCanvas = new VisualCanvas(Color.black, getWidth(), getHeight());
            }

            prevImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB,true);
            // The outgoing side is the previous canvas at MAX_TICK, which is its last frame.
            previousCanvas.paint(MAX_TICK, prevImage, true, false, true);
            if (recacheNeighbors && pCached)
                previousCanvas.cache();

            try
            {
                // The cache id is the unique id followed by the digits 0001, so id 42 gives
                // 420001. The next image uses 0002, which gives 420002, so the two temp files
                // never share an id.
                long id = Long.decode(getUniqueID() + "0001");
                File cacheFile = FileManager.createTempFile(id, null, "tc_p", "img", true);
                cache(cacheFile, prevImage, "tc_p", PREVIOUS_CACHE_KEY);
                prev_id = previousCanvas.getUniqueID();
                // A neighbor with no "dirty.time" gets the current time stamped on it, so later
                // comparisons in isDirty have a value to match.
                if (previousCanvas.getValue("dirty.time") == null)
                    previousCanvas.setTransientValue("dirty.time", new Long(System.currentTimeMillis()));
                prev_dirty_time = ((Long) previousCanvas.getValue("dirty.time")).longValue();
            }
            catch (Exception excp)
            {
            }
        }

        if (nextImage == null)
        {
            boolean nCached = false;
            if (nextCanvas != null && !(nextCanvas instanceof TransitionCanvas))
            {
                nCached = nextCanvas.isCached();
                if (nCached)
                    nextCanvas.uncache();
            }
            else
            {
                nextCanvas = new VisualCanvas(Color.black, getWidth(), getHeight());
            }

            nextImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB,true);
            // The incoming side is the next canvas at MIN_TICK, which is its first frame.
            nextCanvas.paint(MIN_TICK, nextImage, true, false, true);
            if (recacheNeighbors && nCached)
                nextCanvas.cache();

            try
            {
                long id = Long.decode(getUniqueID() + "0002");
                File cacheFile = FileManager.createTempFile(id, null, "tc_n", "img", true);
                cache(cacheFile, nextImage, "tc_n", NEXT_CACHE_KEY);
                next_id = nextCanvas.getUniqueID();
                if (nextCanvas.getValue("dirty.time") == null)
                    nextCanvas.setTransientValue("dirty.time", new Long(System.currentTimeMillis()));
                next_dirty_time = ((Long) nextCanvas.getValue("dirty.time")).longValue();
            }
            catch (Exception excp)
            {
            }
        }

        cached_width = w;
        cached_height = h;

        prevPaintable = new BufferedImagePaintable(prevImage);
        nextPaintable = new BufferedImagePaintable(nextImage);
    }

    /**
     * percent is progress within this canvas on a 0 to 100 scale. Example: 50 draws the transition
     * at 0.5. A negative value falls back to the transition's preview progress, and anything above
     * 100 is clamped to 1.
     */
    public synchronized void paint(float percent, Graphics g, boolean topleft, boolean paintChildren, boolean includeTransitions)
    {
        // percent is within this canvas
        if (isDirty() || prevPaintable == null || nextPaintable == null)
            uncache();

        float progress = percent / 100f;

        if (progress < 0f)
            progress = getTransition().getPreviewProgress();
        else if (progress > 1f)
            progress = 1f;

        // Drawing goes through a clipped copy of g, so the rendering hints set here do not leak to
        // the caller's Graphics. The copy is disposed afterwards.
        Graphics g2 = g.create(0, 0, getWidth(), getHeight());
        paintBackgroundFill((Graphics2D) g2);
        RenderingHints hints = ((Graphics2D) g2).getRenderingHints();
        hints.putAll(ImageUtilities.previewHints);
        ((Graphics2D) g2).setRenderingHints(hints);
        TransitionManager.paintTransition((Graphics2D) g2, prevPaintable, nextPaintable, getTransition(), getTransitionOption(), progress,true);
        g2.dispose();
    }

	/**
	 * Only the superclass data is written. The recorded ids, times, sizes and paintables are not
	 * stored, so after reading, the paintables are null and the first paint rebuilds them.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException
	{
		super.writeObjectData(out);
	}
	private void readObject(java.io.ObjectInputStream in)throws IOException, ClassNotFoundException
	{
		super.readObjectData(in);
	}

    /**
     * Returns dirty when a neighbor differs from the one recorded by uncache, or its "dirty.time"
     * is missing or has changed. It also returns dirty when a neighbor that is not a transition
     * canvas is dirty itself. A missing neighbor alone does not count as dirty.
     */
    public boolean isDirty()
    {
       	VisualCanvas previousCanvas = getPreviousCanvas();
		if (previousCanvas != null && ((prev_id != previousCanvas.getUniqueID()) || (previousCanvas.getValue("dirty.time") == null) || ((prev_dirty_time != ((Long) previousCanvas.getValue("dirty.time")).longValue()))))
			return true;

		VisualCanvas nextCanvas = getNextCanvas();
		 if (nextCanvas != null && ((next_id != nextCanvas.getUniqueID()) || (nextCanvas.getValue("dirty.time") == null) || ((next_dirty_time != ((Long) nextCanvas.getValue("dirty.time")).longValue()))))
			 return true;

		if (getPreviousCanvas() != null && !(getPreviousCanvas() instanceof TransitionCanvas) && getPreviousCanvas().isDirty())
			return true;
		else if (getNextCanvas() != null && !(getNextCanvas() instanceof TransitionCanvas) && getNextCanvas().isDirty())
			return true;

		return super.isDirty();
    }
}
