/*
 * Plays an animated GIF as a document member by decoding every frame once into cached image files
 * with per-frame delays, then showing those frames by index. extractGIFImages renders each frame
 * from the previous one, caches it with MiscAWT.cache and stores its delay in milliseconds; every
 * constructor but the copy constructor calls it for a file, an XML tag or document attributes.
 * start schedules an AnimatorThread every 25 ms that advances frameIndex once the current frame's
 * delay has passed, and getCurrentImage uncaches the frame at that index only when the index
 * changes. Serialization writes the cached frames either as named resources or as embedded file
 * data, plus delays and size.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.gif.Gif;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscFile;
import com.t4l.io.ResourceAwareInputStream;
import com.t4l.io.ResourceAwareOutputStream;
import com.t4l.io.ResourceManager;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WeaklyReferencedRunnable;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Map;

public class VisualGIFAnimationMember
    extends VisualAnimationMember
{
    /**
     * Specifies a unique ID for serialization.
     */
    public static final long serialVersionUID = -109626067789708727L;
    
    /**
     * One cache file per frame, parallel to delays; getFrameCount is its length.
     */
    File[] cachedImages;
    /**
     * Per-frame display time in milliseconds, filled by extractGIFImages from the GIF's hundredths
     * of a second.
     */
    int[] delays;

    private int imageWidth;

    private int imageHeight;
    /**
     * Index of the frame shown; advanced by the ticker, reset by start, and wrapped to 0 by
     * getCurrentImage when it runs past the end.
     */
    int frameIndex = 0;
    transient BufferedImage currentImage;

    /**
     * Read by the ticker; this field is separate from the base class's isPaused().
     */
    transient boolean isPaused = false;

    /**
     * Each tick returns early without a repaint target or while hidden; the first visible tick
     * only stamps lastCall. A frame advances once strictly more than its delay has passed since
     * lastCall: with a 100 ms delay, a tick 125 ms later moves on, one at exactly 100 ms waits.
     * Past the last frame it wraps to 0 for looping members or calls stop.
     */
    private static class AnimatorThread extends WeaklyReferencedRunnable<VisualGIFAnimationMember>
    {

        AnimatorThread(VisualGIFAnimationMember anim)
        {
            super(anim);
        }

        @Override
        public void run(VisualGIFAnimationMember anim)
        {
            if (anim.frame == null)
            {
                return;
            }
            if (!anim.isVisible())
            {
                return;
            }
            if (anim.lastCall == 0)
            {
                anim.lastCall = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - anim.lastCall <= anim.delays[anim.frameIndex])
            {
                return;
            }

            // The pause flag is checked only after the delay has elapsed and without touching
            // lastCall, so after unpausing the next tick advances at once.
            if (anim.isPaused)
                return;
            anim.frameIndex++;
            anim.lastCall = System.currentTimeMillis();
            anim.needToRepaint();

            if (anim.frameIndex >= anim.getFrameCount())
            {
                if (anim.isLooping())
                    anim.frameIndex = 0;
                else
                    anim.stop();
            }

        }

    }

    /**
     * Transient, so it is null after deserialization; start and stop recreate it when null.
     */
    transient AnimatorThread runnable = new AnimatorThread(this);

    /**
     * 0 means no tick has stamped a time yet; start does not reset it, so after a restart the
     * first frame's delay is measured from the last advance.
     */
    transient long lastCall = 0;

    /**
     * Constructs a member from the specified GIF file.
     */
    public VisualGIFAnimationMember(Repaintable frame, File file, Cancellable cancellable)
    {
        // Extraction fills imageWidth and imageHeight, so it must run before setBounds;
        // cancellation during extraction throws UserCancelledException out of the constructor.
        setSourceFileEmbedded(true);
        setRepaintable(frame);
        setSource(new SourceFile(file));
        extractGIFImages(file, cancellable);

        setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
    }

    public VisualGIFAnimationMember(VisualGIFAnimationMember original)
    {
        frame = original.getRepaintable();
        assign(original);

        imageWidth = original.imageWidth;
        imageHeight = original.imageHeight;

        int count = original.getFrameCount();

        // assign above pointed these fields at the original's arrays; new arrays replace them,
        // holding the same cache files as absolute paths and the same delays.
        cachedImages = new File[count];
        delays = new int[count];

        for (int i = 0; i < count; i++)
        {
            cachedImages[i] = original.cachedImages[i].getAbsoluteFile();
            delays[i] = original.delays[i];
        }
    }

    /**
     * Constructs a member from the specified XML tag.
     */
    public VisualGIFAnimationMember(XMLTag tag, Map<String, URL> resourceTable, TaskDescription td)
    {
        // Only a file: URL under "animation" is accepted; any other URL throws the
        // RuntimeException below.
        setSourceFileEmbedded(true);
        if (td != null)
        {
            td.checkCancellation();
        }
        loadKeys(tag, resourceTable);

        URL url = (URL)getValue("animation");

        if (url.toString().startsWith("file:"))
        {
            File file = MiscFile.getFile(url);
            setSource(new SourceFile(file));
            extractGIFImages(file, td);

            // A bounds value from the tag wins; otherwise the GIF's own size is used.
            if (getValue("bounds") == null)
            {
                Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
                setBounds(r);
            }
            if (td != null)
            {
                td.checkCancellation();
            }
        }
        else
        {
            throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
        }

    }


    /**
     * GIF members always report autoplay and never show controls.
     */
    @Override
    public boolean isAutoplay()
    {
        return true;
    }

    @Override
    public boolean isShowingControls()
    {
        return false;
    }

    /**
     * A file: URL under "animation" replaces the source; otherwise the source already set from the
     * attributes is used if it is a SourceFile. Any other source prints the member's id and name
     * to standard error and throws TechnicalException.
     */
    protected VisualGIFAnimationMember(DocumentAttributes attr, TaskDescription td)
    {
        super(attr);
        setSourceFileEmbedded(true);
        if (td != null)
        {
            td.checkCancellation();
        }
        URL url = (URL)getValue("animation");

        if (url != null && url.toString().startsWith("file:"))
        {
            File file = MiscFile.getFile(url);
            setSource(new SourceFile(file));
        }
        Source source = getSource();
        if (source instanceof SourceFile)
        {
            SourceFile sf = (SourceFile)source;
            File file = sf.getFile();
            extractGIFImages(file, td);

            if (getValue("bounds") == null)
            {
                Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
                setBounds(r);
            }

            if (td != null)
            {
                td.checkCancellation();
            }
        }
        else
        {
            System.err.println("id = " + getID() + " name = \"" + getName() + "\"");
            throw new TechnicalException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
        }
    }

    /**
     * A missing file is printed, not thrown, and the stream overload is never reached, so the
     * frame arrays and size keep their previous values.
     */
    public void extractGIFImages(File file, Cancellable cancellable)
    {
        try
        {
            extractGIFImages(new FileInputStream(file), cancellable);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resets the size to 0, then reads the size, loop count and frames; each frame is rendered
     * with the previous rendered image passed in and cached to its own file. Errors inside the
     * loop, including the cancellation thrown there, are printed and swallowed, leaving later
     * array entries null. uncache then runs, and a cancelled task is rethrown as
     * UserCancelledException at the end.
     */
    public void extractGIFImages(InputStream in, Cancellable cancellable)
    {
        imageWidth = 0;
        imageHeight = 0;
        try
        {
            Gif gif = new Gif(in);

            gif.getGifColorTable();

            // A loop count of zero means the animation repeats forever.
            int loops = gif.getLoopCount();
            // Any other loop count leaves the looping setting as it was.
            if (loops == 0)
            {
                setLooping(true);
            }

            Dimension d = gif.getSize();
            imageWidth = d.width;
            imageHeight = d.height;

            int count = gif.getFrameCount();

            cachedImages = new File[count];
            delays = new int[count];

            BufferedImage lastFrame = null;
            for (int i = 0; i < count; i++)
            {
                if (cancellable != null && cancellable.isCancelled())
                    throw new UserCancelledException();

                // GIF delays are in hundredths of a second.
                delays[i] = gif.getFrameAt(i).getDelay() * 10;

                BufferedImage bi = gif.renderFrame(i, lastFrame, false);

                cachedImages[i] = MiscAWT.cache(-1, bi);

                lastFrame = bi;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        uncache();
        
        if (cancellable != null && cancellable.isCancelled())
        {
            throw new UserCancelledException();
        }
    }

    @Override
    public void pause()
    {
        isPaused = false;
    }

    /**
     * A paused member just clears the base pause flag and returns, leaving the scheduled ticker
     * running; otherwise it rewinds to frame 0 and, only when a repaint target exists, schedules
     * the ticker every 25 ms.
     */
    @Override
    public void start()
    {
        setRunning(true);
        if (isPaused())
        {
            setPaused(false);
            return;
        }
        frameIndex = 0;

        if ( this.frame != null) {
	        if (runnable == null)
	        {
	            runnable = new AnimatorThread(this);
	        }
	
	        BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, 25);
        }
    }

    /**
     * The ticker is created when null so stopRunnable always receives a task; frameIndex stays
     * where playback stopped.
     */
    @Override
    public void stop()
    {
        setRunning(false);
        if (runnable == null)
        {
            runnable = new AnimatorThread(this);
        }
        BackgroundRunnableScheduler.stopRunnable(runnable);
    }

    /**
     * Assigns values from the given member to this member.
     */
    @Override
    public void assign(Object obj)
    {
        super.assignMember((VisualMember)obj, false);
        if (obj instanceof VisualGIFAnimationMember)
        {
            VisualGIFAnimationMember other = (VisualGIFAnimationMember)obj;

            cachedImages = other.cachedImages;
            imageWidth = other.imageWidth;
            imageHeight = other.imageHeight;

            delays = other.delays;
        }
    }

    /**
     * Creates a clone of this object.
     */
    @Override
    public DocumentNode cloneNode()
    {
        return new VisualGIFAnimationMember(this);
    }

    public int getFrameCount()
    {
        return cachedImages.length;
    }

    /**
     * Converts a frame's millisecond delay to the given timescale, rounding half up: 70 ms at
     * timescale 30 is 70*30/1000 = 2.1, plus 0.5 gives 2.6, cast to 2.
     */
    public int getFrameLength(int which, int timescale)
    {
        return (int)(delays[which] * timescale / 1000.0 + 0.5);
    }

    /**
     * Each frame at timescale 1000 is its delay in whole ms; the sum divided by 1000 is seconds,
     * so delays of 70, 70 and 100 give 0.24.
     */
    @Override
    public double getDuration()
    {
        double d = 0;

        for (int i = 0; i < getFrameCount(); i++)
        {
            d += getFrameLength(i, 1000);
        }
        d = d / 1000;

        return d;
    }

    /**
     * The float is truncated to a frame index and that frame is uncached fresh on every call,
     * independent of frameIndex and currentImage. An out-of-range index or cache error is printed
     * and returns null.
     */
    public Rectangle[] paint(Graphics2D g, float frame)
    {
        try
        {
            BufferedImage bi = MiscAWT.uncache(null, cachedImages[(int)frame]);

            if ((bi == null))
            {
                return null;
            }
            Rectangle2D r = getBounds(false, true);

            g.translate(-r.getX(), -r.getY());
            drawImage(g, bi, r, null);
            g.translate(r.getX(), r.getY());

            return new Rectangle[]
                    {new Rectangle(0, 0, getWidth(), getHeight())};
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Index of the frame now held in currentImage; -1 until the first uncache.
     */
    transient int lastIndex = -1;

    /**
     * Wraps an out-of-range frameIndex to 0 and returns currentImage when it already holds that
     * index; otherwise uncaches the frame file, passing the old image in. On IOException the
     * previous image stays and lastIndex is not updated, so the next call retries.
     */
    @Override
    public BufferedImage getCurrentImage()
    {
        if (frameIndex >= cachedImages.length)
            frameIndex = 0;
        if (frameIndex == lastIndex && currentImage != null)
            return currentImage;
        try
        {
            currentImage = MiscAWT.uncache(currentImage, cachedImages[frameIndex]);
            lastIndex = frameIndex;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return currentImage;
    }

    /**
     * readObject rejects any stream whose version differs from this value.
     */
    private static final float version = 1.4f;

    /**
     * After version and base data, writes a tag and then the frames. With a
     * ResourceAwareOutputStream each cache file is registered as a resource named from its index
     * and the member name, and the returned unique names are written; otherwise the files are
     * wrapped as SerializableFile. Delays, width and height follow, in the order readObject reads
     * them.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException
    {
        out.writeFloat(version);
        super.writeObjectData(out);
        if (out instanceof ResourceAwareOutputStream)
        {
            out.writeObject("resources");

            ResourceAwareOutputStream r = (ResourceAwareOutputStream)out;
            ResourceManager resourceManager = r.getResourceManager();

            String[] resourceNames = new String[cachedImages.length];
            for (int i = 0; i < cachedImages.length; i++)
            {
                resourceNames[i] = resourceManager.addUniqueResource("gif-frame-" + i +
                        " (" + getName() + ")", new FileResourceWriter(cachedImages[i]));
            }

            out.writeObject(resourceNames);
        }
        else
        {
            out.writeObject("data");
            SerializableFile[] sfs = new SerializableFile[cachedImages.length];
            for (int i = 0; i < cachedImages.length; i++)
            {
                sfs[i] = new SerializableFile(cachedImages[i], true);
            }
            out.writeObject(sfs);
        }
        out.writeObject(delays);

        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
    }

    /**
     * The tag chooses how frames come back: "data" unwraps the SerializableFile array, "resources"
     * looks each name up in the stream's resource table and requires the input to be a
     * ResourceAwareInputStream. Unknown tags throw IOException, and a frame file that does not
     * exist throws RuntimeException after all fields are read.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        float fileVersion = in.readFloat();
        if (fileVersion != version)
        {
            throw new UnsupportedOperationException(fileVersion + "!=" + version);
        }
        super.readObjectData(in);

        String type = (String)in.readObject();
        if ("data".equals(type))
        {
            SerializableFile[] sfs = (SerializableFile[])in.readObject();
            cachedImages = new File[sfs.length];

            for (int i = 0; i < sfs.length; i++)
            {
                cachedImages[i] = sfs[i].getFile();
            }
        }
        else if ("resources".equals(type))
        {
            String[] resourceNames = (String[])in.readObject();

            ResourceAwareInputStream r = (ResourceAwareInputStream)in;

            cachedImages = new File[resourceNames.length];
            for (int i = 0; i < resourceNames.length; i++)
            {
                cachedImages[i] = r.getResources().get(resourceNames[i]);
            }
        }
        else
        {
            throw new IOException("unrecognized type \"" + type + "\"");
        }

        delays = (int[])in.readObject();

        imageWidth = in.readInt();
        imageHeight = in.readInt();


        for (int i = 0; i < cachedImages.length; i++)
        {
            if (!cachedImages[i].exists())
            {
                throw new RuntimeException("Cached files are missing.");
            }
        }
    }

    /**
     * GIF playback needs no external toolkit check, so this is always true.
     */
    @Override
    protected boolean isToolkitSupported()
    {
        return true;
    }

    /**
     * Sums the frames before frameIndex at timescale 100, each rounded to hundredths, divides by
     * 100 and truncates to whole seconds: three 70 ms frames give 7+7+7 = 21, 0.21, then 0.
     */
    @Override
    public int getCurrentTime()
    {
        double d = 0;

        for (int i = 0; i < frameIndex; i++)
        {
            d += getFrameLength(i, 100);
        }
        d = d / 100;

        return (int)d;
    }

    /**
     * Ignored; GIF position moves only through the ticker and frameIndex.
     */
    @Override
    public void setTime(int time)
    {
    }


    /**
     * GIF members supply no media type image.
     */
    @Override
	public BufferedImage getMediaTypeImage()
     {
         return null;
     }


	/**
	 * The shadow is always reported off, and each shadow setter below ignores its argument.
	 */
	public boolean isShadowActive() {
		return false;
	}


	public void setShadowActive(boolean b) {
		
	}


	public void setShadowAlpha(float alpha) {
		
	}


	public void setShadowColor(Color color) {
		
	}


	public void setShadowDiffusion(float diffusion) {
		
	}

	public void setShadowOffset(float offset) {
		
	}


	public void setShadowTheta(float theta) {
		
	}

}
