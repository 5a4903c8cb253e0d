/*
 * Plays a movie file through a DSFiltergraph as a member of a visual document. Each constructor
 * points the source at a file and calls loadMovie. That call opens the graph, records duration and
 * display size, grabs the first frame into currentImage and caches it, then normally stops, so the
 * graph is disposed and only the still image remains. start reopens a graph when none exists,
 * rewinds, plays it and schedules an AnimatorThread every 25 ms that asks for repaints and loops
 * or stops at the end; stop cancels that task and disposes the graph. Once a load throws,
 * loadFailed stays set, later loads return at once and the broken image is shown.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WeaklyReferencedRunnable;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import de.rennotro.dsj.DSFiltergraph;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

public class VisualDSAnimationMember
    extends VisualAnimationMember
{
    /**
     * Unique ID for serialization.
     */
    public static final long serialVersionUID = 1945377754037544447L;

    /**
     * Returns a list of file extensions that we can read.
     *
     * If "restrictToCurrentPlatform" is set, only files that are viewable
     * via the current platform's toolkit
     * (e.g., Java, QuickTime, Windows Media Player)
     * will be supported.
     */
    public static String[] getSupportedFileTypes(boolean restrictToCurrentPlatform)
    {
        // When restricted and the DS library reports it is not working, the list stays empty, so
        // callers get a zero-length array rather than null.
        Vector<String> types = new Vector<String>();
        if (!restrictToCurrentPlatform || DSMiddleMan.isDSJavaWorking())
        {
            types.add("avi");
            types.add("wmv");
            types.add("mp4");
            types.add("mpg");
            types.add("mpeg");
            types.add("flv");
            types.add("asf");
            types.add("divx");
            types.add("dv");
            types.add("3gp");
        }
        return types.toArray(new String[types.size()]);
    }

    /**
     * -1 marks a size not yet read from a graph; movieGetImage refuses to draw while either
     * dimension is still -1.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    int frameIndex = 0;
    /**
     * Last frame copied out of the graph; it outlives the graph after stop, so getCurrentImage can
     * return it without reopening anything.
     */
    transient BufferedImage currentImage;
    /**
     * Cache file holding the first frame, written by loadMovie; writeObject stores it and
     * readObject restores it.
     */
    transient File keyframeImageCache;
    /**
     * Null whenever no graph is open: before loading, after a failed load, and after stop disposes
     * it.
     */
    transient DSFiltergraph movie;
    transient int time = 0;
    /**
     * Set from the graph's duration in loadMovie and returned unchanged by getDuration; 0 until
     * the first successful load.
     */
    int length = 0;
    /**
     * Transient, so it is null after deserialization; start recreates it when null.
     */
    transient AnimatorThread runnable = new AnimatorThread(this);
    transient long lastCall = 0;

    /**
     * Ticker passed to the background scheduler; the member is handed to the
     * WeaklyReferencedRunnable base and comes back as the run argument. Each tick does nothing
     * without a repaint target, or while the member is hidden or paused; otherwise it asks for a
     * repaint and checks for the end of the movie.
     */
    static class AnimatorThread extends WeaklyReferencedRunnable<VisualDSAnimationMember>
    {

        AnimatorThread(VisualDSAnimationMember anim)
        {
            super(anim);
        }

        @Override
        public void run(VisualDSAnimationMember anim)
        {
            if (anim.frame == null)
            {
                return;
            }
            if (!anim.isVisible())
            {
                return;
            }
            if (anim.isPaused())
            {
                return;
            }
            anim.needToRepaint();

            // At or past the end, a looping member is rewound to 0 without pausing the graph; any
            // other member calls stop, which disposes the graph.
            if (anim.movie.getTime() >= anim.movie.getDuration())
            {
                if (anim.isLooping())
                {
                    anim.movie.setTimeValue(0);
                }
                else
                {
                    anim.stop();
                }
            }
        }

    }

    /**
     * Constructs a member from the specified movie file.
     */
    public VisualDSAnimationMember(Repaintable frame, File file, Cancellable cancellable)
            throws Exception
    {
        // loadMovie fills imageWidth and imageHeight, so it must run before setBounds; a load
        // failure propagates out of the constructor.
        setRepaintable(frame);
        setSource(new SourceFile(file));
        setName(MiscIO.getHumanReadableFileName(file));
        loadMovie(true);
        setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
    }

    /**
     * Copies size and the still image but opens no graph; the copy opens its own graph later
     * through getCurrentImage, start or setTime.
     */
    public VisualDSAnimationMember(VisualDSAnimationMember original)
    {
        frame = original.getRepaintable();
        assign(original);

        imageWidth = original.imageWidth;
        imageHeight = original.imageHeight;
        // The copy refers to the same image object as the original, so with no graph its
        // getCurrentImage returns the original's frame.
        currentImage = original.currentImage;
    }

    /**
     * Constructs a member from the specified XML tag.
     */
    @SuppressWarnings("deprecation")
	public VisualDSAnimationMember(XMLTag tag, Map<String, URL> resourceTable, TaskDescription td)
            throws Exception
    {
        // Cancellation is checked before reading keys and again after the load; a null td skips
        // both checks.
        if (td != null)
        {
            td.checkCancellation();
        }
        loadKeys(tag, resourceTable);

        // The cast requires the source set by loadKeys to be a SourceFile; a null file throws the
        // RuntimeException below.
        File file = ((SourceFile)getSource()).getFile();
        if (file != null)
        {
            setSource(new SourceFile(file));
            setSource(new SourceFile(file));
            loadMovie(true);
            // A bounds value stored by the tag wins; only when none is stored is the movie's
            // display size used.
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
     * A file: URL under "animation" takes priority; otherwise the existing source file is used
     * only if it exists and is readable. Unlike the XML path, a load failure here is printed and
     * swallowed, leaving loadFailed set, so the member is still built and shows the broken image.
     */
    public VisualDSAnimationMember(DocumentAttributes attr, TaskDescription td)
    {
        super(attr);
        if (td != null)
        {
            td.checkCancellation();
        }
        File file = null;

        URL url = (URL)getValue("animation");

        if (url != null && url.toString().startsWith("file:"))
        {
            file = MiscFile.getFile(url);
        }
        else
        {
            // Also reached when the URL is null or not a file: URL; the cast requires a SourceFile
            // source.
            file = ((SourceFile)getSource()).getFile();
            if (!file.exists() || !file.canRead())
            {
                file = null;
            }
        }

        if (file != null)
        {
            setSource(new SourceFile(file));
            setSource(new SourceFile(file));
            try
            {
                loadMovie(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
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
     * Set true by the first failed load and never cleared, so later loadMovie calls return
     * immediately and getCurrentImage serves the broken image.
     */
    private boolean loadFailed = false;

    /**
     * Opens a graph for the source file, rewinds and pauses it, reads duration and display size,
     * grabs the first frame and caches it under the member's unique ID. With stopAfterLoad true it
     * then calls stop, which disposes the graph again; start and setTime pass false to keep it
     * open. Any exception clears the graph, swaps in the broken image, sets loadFailed and is
     * rethrown.
     */
    private void loadMovie(boolean stopAfterLoad)
            throws Exception
    {
        if (loadFailed)
        {
            return;
        }
        try
        {
            File file = ((SourceFile)getSource()).getFile();
            movie = DSFiltergraph.createDSFiltergraph(file.getAbsolutePath(), 2, null);

            length = movie.getDuration();

            movie.setTimeValue(0);
            movie.pause();

            Dimension d = movie.getDisplaySize();
            imageWidth = d.width;
            imageHeight = d.height;

            // The size must be stored before this call, because movieGetImage refuses to draw
            // while either dimension is -1.
            currentImage = movieGetImage();
            keyframeImageCache = MiscAWT.cache(getUniqueID(), currentImage);
            if (stopAfterLoad)
                stop();
            
        }
        catch (Exception e)
        {
            movie = null;
            currentImage = getBrokenCurrentImage();
            loadFailed = true;

            throw e;
        }
    }

    /**
     * Redraws the graph and paints its current frame into currentImage, allocating an ARGB buffer
     * of the display size only when none exists; the same buffer is reused and returned on each
     * call.
     */
    private BufferedImage movieGetImage()
    {
        if ((movie == null) || (imageWidth == -1) || (imageHeight == -1))
        {
            throw new NullPointerException("Can't get movie image before loading movie.");
        }

        if (currentImage == null)
        {
            currentImage = ImageUtilities.checkoutImage(imageWidth,
                    imageHeight,
                    BufferedImage.TYPE_INT_ARGB,
                    true);
        }
        movie.redraw();
        Graphics2D g = currentImage.createGraphics();
        g.drawImage(movie.getImage(), 0, 0, null);
        g.dispose();
        return currentImage;
    }

    /**
     * Running stays true, so a later start takes the resume branch instead of rewinding.
     */
    @Override
    public void pause()
    {
        setRunning(true);
        setPaused(true);
        if (movie != null)
        {
            movie.pause();
        }
    }

    /**
     * A paused member with an open graph just unpauses and resumes from the current time, without
     * rescheduling the ticker. Otherwise it opens a graph if none exists (load errors are printed,
     * not thrown), rewinds to 0, and only when a repaint target exists schedules the ticker every
     * 25 ms and plays.
     */
    @Override
    public void start()
    {
        setRunning(true);
        if (movie != null && isPaused())
        {
            setPaused(false);
            movie.play();
            return;
        }


        setPaused(false);
        frameIndex = 0;
        if (movie == null) {
        	try {
        		this.loadMovie(false);
        	}
        	catch( Exception e ) {
        		e.printStackTrace();
        	}
        }

        // Back to the beginning.
        if ( movie != null ) {
        	movie.setTimeValue(0);
        	if ((frame != null))
        	{
        		if (runnable == null)
        		{
        			runnable = new AnimatorThread(this);
        		}
        		BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, 25);
        		movie.play();
        	}
        }
    }

    /**
     * Cancels the ticker, then rewinds and grabs the first frame before disposing the graph;
     * movieGetImage needs the graph, so the grab must come first, and getCurrentImage then returns
     * that frame while movie is null.
     */
    @Override
    public synchronized void stop()
    {
        setRunning(false);
        if (runnable != null)
        {
            BackgroundRunnableScheduler.stopRunnable(runnable);
        }
        
        if ( this.movie != null ) {
        	movie.pause();
        	movie.setTimeValue(0);
        	currentImage = movieGetImage();
        	movie.stop();
        	movie.dispose();
        	movie = null;
        }
    }

    /**
     * Assigns values from the given member to this member.
     */
    @Override
    public void assign(Object obj)
    {
        super.assignMember((VisualMember)obj, false);
        if (obj instanceof VisualDSAnimationMember)
        {
            VisualDSAnimationMember other = (VisualDSAnimationMember)obj;
            imageWidth = other.imageWidth;
            imageHeight = other.imageHeight;
        }
    }

    /**
     * Creates a clone of this object.
     */
    @Override
    public DocumentNode cloneNode()
    {
        return new VisualDSAnimationMember(this);
    }

    @Override
    public double getDuration()
    {
        return length;
    }

    /**
     * Seeks the graph to the given value truncated to int, e.g. 1500.7 becomes 1500, then draws
     * getCurrentImage into the member's bounds. The graphics is shifted by the bounds' origin
     * before drawing and shifted back after, restoring the caller's transform. Returns null with
     * no graph, no image or on any exception; otherwise one rectangle of the member's width and
     * height at the origin.
     */
    @SuppressWarnings("deprecation")
	public Rectangle[] paint(Graphics2D g, float frame)
    {
    	if ( movie == null ) {
    		return null;
    	}

    	try {
    		movie.setTimeValue((int)frame);

    		BufferedImage bi = getCurrentImage();

    		if ((bi == null))
    		{
    			return null;
    		}
    		Rectangle2D r = getBounds(false, true);

    		g.translate(-r.getX(), -r.getY());
    		drawImage(g, bi, r, null);
    		g.translate(r.getX(), r.getY());

    		return new Rectangle[]{new Rectangle(0,0, getWidth(), getHeight())};
    	}
    	catch( Exception e ) {
    		e.printStackTrace();
    	}
    	return null;
    }

    transient int lastIndex = -1;

    /**
     * With no graph but a stored frame it returns that frame without loading; after a failed load
     * it returns the broken image. Otherwise it loads, which stops and disposes again, or redraws
     * from the open graph; exceptions are printed and the previous image is returned.
     */
    @Override
    public BufferedImage getCurrentImage()
    {
        if ((currentImage != null) && (movie == null))
        {
            return currentImage;
        }
        if (loadFailed)
        {
            return getBrokenCurrentImage();
        }

        try
        {
            if (movie == null)
            {
                loadMovie(true);
            }
            else
            {
                currentImage = movieGetImage();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return currentImage;
    }

    /**
     * Written first by writeObject; readObject reads and discards it without comparing.
     */
    private static final float version = 1.1f;

    /**
     * Field order must match readObject: version, base class data, width, height, then the cache
     * file.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException
    {
        out.writeFloat(version);
        super.writeObjectData(out);

        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
        out.writeObject(keyframeImageCache);
    }

    @Override
    protected boolean isToolkitSupported()
    {
        return DSMiddleMan.isDSJavaWorking();
    }

    /**
     * The graph is reloaded only when the library is usable; a failure is logged and stored under
     * a transient key instead of failing deserialization.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.readFloat();
        super.readObjectData(in);

        imageWidth = in.readInt();
        imageHeight = in.readInt();

        keyframeImageCache = (File)in.readObject();

        if (isToolkitSupported())
        {
            try
            {
                loadMovie(true);
            }
            catch (Exception e)
            {
                ErrorManager.println(e);
                setTransientValue("VisualAnimationMember.initialization.exception", e);
            }
        }
    }

    /**
     * The object returned by resolveUnsupportedDeserialization replaces the one just read.
     */
    private Object readResolve()
            throws ObjectStreamException
    {
        return resolveUnsupportedDeserialization();
    }

    /**
     * Returns 0 when no graph is open, as after stop or a load with stopAfterLoad, and when the
     * graph throws.
     */
    @Override
    public int getCurrentTime()
    {
        if (movie == null)
        {
            return 0;
        }
        
        try 
        {
            return movie.getTime();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Opens a graph if needed, clamps time between 0 and the graph's duration and seeks, e.g. -5
     * becomes 0 and 9000 against a duration of 8000 becomes 8000. Any failure, including a failed
     * load that leaves movie null, is silently ignored.
     */
    @Override
    public void setTime(int time)
    {
    	if ( movie == null ) {
    		try {
				loadMovie(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	try {
    		if ( time < 0 ) {
    			time = 0;
    		}
    		if ( time > movie.getDuration() ) {
    			time = movie.getDuration();
    		}
    		movie.setTimeValue( time );
    		needToRepaint();
    	}
    	catch( Exception e ) {
    	}
    	
    }
    
    BufferedImage mtImage = null;
    /**
     * Returns an image that represents this member's media type.
     */
    @Override
	public BufferedImage getMediaTypeImage()
    {
        // Loaded on the first call and reused for later calls.
        if ( mtImage == null ) {
    		mtImage = Tech4Learning.getImage("visual/animation/resources/ds_resource.png");
    	}
        return mtImage;
     }
}
