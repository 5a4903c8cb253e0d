/*
 * Plays a movie file through QuickTime for Java as an animated visual member. loadMovie opens the
 * source file, wraps it in a MoviePlayer, records the movie size and builds an off-screen
 * component, while getCurrentImage paints that component into a reused buffered image. start
 * schedules an AnimatorThread whose ticks count frames, request repaints and loop or stop the
 * movie at its end. Most entry points load the movie lazily when it is null, and the loadFailed
 * latch keeps a failed file from being reopened. Serialization stores only a version float, the
 * superclass data and the image size, and readObject reopens the movie.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.Repaintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTUtils;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WeaklyReferencedRunnable;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

import quicktime.QTException;
import quicktime.app.time.TaskAllMovies;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.MoviePlayer;
import quicktime.app.view.QTFactory;
import quicktime.app.view.QTImageProducer;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;

public class VisualQTAnimationMember extends VisualAnimationMember
{

	public static final long serialVersionUID = -7365657965015832973L;
	private int imageWidth, imageHeight;

	/** Set of supported file types */

	public static String[] getSupportedFileTypes(boolean restrictToCurrentPlatform)
	{
		// When restrictToCurrentPlatform is false, the six base suffixes are listed even if
		// QuickTime is not working, but "wmv" is still added only when QuickTime works and reports
		// WMV support; for example, false with QuickTime down gives six entries.
		Vector<String> v = new Vector<String>();
		if (!restrictToCurrentPlatform || QTMiddleMan.isQTJavaWorking())
		{
			v.add("avi");
			v.add("mov");
			v.add("mp4");
			v.add("m4v");
			v.add("mpg");
			v.add("mpeg");

			if (QTMiddleMan.isQTJavaWorking() && QTUtils.supportsWMV()) {
				v.add("wmv");
			}
		}
		return v.toArray(new String[v.size()]);
	}

	int frameIndex = 0;
	transient BufferedImage currentImage;
	transient MoviePlayer movie;
	transient JComponent qtjComponent;

	/**
	 * Forwards a mouse event to the QuickTime component.
	 * 
	 * @param p
	 *            the event location relative to the component size
	 * @param e
	 */
	public void processMouseEvent(Point2D p, MouseEvent e)
	{
		// A failed load sets loadFailed, so later events skip reopening and return at the null
		// check below.
		if (movie == null)
		{
			try {
				loadMovie();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (movie == null) return;

		// p is a fraction of the component size: p=(0.5, 0.25) on a 640x480 component gives (320,
		// 120). The copy is retargeted at qtjComponent.
		MouseEvent e2 = new MouseEvent(qtjComponent, e.getID(), e.getWhen(), e.getModifiers(),
				(int) (p.getX() * qtjComponent.getWidth()), (int) (p.getY() * qtjComponent.getHeight()),
				e.getClickCount(), false, e.getButton());
		try {
			// processMouseEvent is protected on Component, so it is called by reflection to
			// deliver the event directly; any failure is printed and ignored, and a repaint is
			// still requested.
			Method m = Component.class.getDeclaredMethod("processMouseEvent", MouseEvent.class);
			m.setAccessible(true);
			m.invoke(qtjComponent, e2);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		needToRepaint();
	}

	/**
	 * Transient fields are not initialized on deserialization, so this is null afterwards; start
	 * and stop recreate it when needed.
	 */
	transient AnimatorThread runnable = new AnimatorThread(this);
	transient long lastCall = 0;

	static class AnimatorThread extends WeaklyReferencedRunnable<VisualQTAnimationMember>
	{
		AnimatorThread(VisualQTAnimationMember anim)
		{
			super(anim);
		}

		/**
		 * Each tick returns early without a frame, without a movie, while invisible or while
		 * paused, so frameIndex counts only ticks that actually drove a repaint.
		 */
		public void run(VisualQTAnimationMember anim)
		{
			if (anim.frame == null || anim.movie == null) return;
			if (!anim.isVisible()) return;
			if (anim.isPaused()) return;
			anim.frameIndex++;
			anim.lastCall = System.currentTimeMillis();
			anim.needToRepaint();

			try {
				// The end is detected either way; looping rewinds to 0 and restores rate 1,
				// otherwise stop cancels this runnable. QuickTime errors here are swallowed.
				if (anim.movie.getMovie().isDone() || anim.movie.getTime() >= anim.movie.getDuration())
				{
					if (anim.isLooping())
					{
						anim.movie.setTime(0);
						anim.movie.setRate(1.0f);
					} else
					{
						anim.stop();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Initializes the animation from a specific movie file.
	 * 
	 * @param frame
	 * @param file
	 * @param cancellable
	 */
	public VisualQTAnimationMember(Repaintable frame, File file, Cancellable cancellable)
			throws Exception
	{
		this.setRepaintable(frame);
		this.setSource(new VisualAnimationMember.SourceFile(file));
		this.setName(MiscIO.getHumanReadableFileName(file));

		// imageWidth and imageHeight are only known after loadMovie, so bounds must be set
		// afterwards; a load failure propagates out of this constructor.
		loadMovie();

		this.setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
	}

	/**
	 * Copy constructor.
	 * 
	 * @param otherAnimationMember
	 */
	public VisualQTAnimationMember(VisualQTAnimationMember otherAnimationMember)
	{
		// The movie and component are not copied, so the copy opens its own movie lazily on first
		// use, while currentImage is shared with the original.
		this.frame = otherAnimationMember.getRepaintable();

		this.assign(otherAnimationMember);
		imageWidth = otherAnimationMember.imageWidth;
		imageHeight = otherAnimationMember.imageHeight;
		currentImage = otherAnimationMember.currentImage;
	}

	/**
	 * XMLTag Constructor. This is used to create the animation from an XMLTag.
	 * 
	 * @param tag
	 * @param resourceTable
	 */
	public VisualQTAnimationMember(XMLTag tag, Map<String, URL> resourceTable, TaskDescription td)
			throws Exception
	{
		if (td != null) td.checkCancellation();

		this.loadKeys(tag, resourceTable);

		// Assumes loadKeys restored a SourceFile source; any other source type fails this cast.
		File file = ((VisualAnimationMember.SourceFile) getSource()).getFile();
		if (file != null)
		{
			this.setSource(new VisualAnimationMember.SourceFile(file));

			loadMovie();

			// Bounds default to the movie size only when the stored attributes carry no "bounds".
			if (this.getValue("bounds") == null) // then
			// use
			// default
			{
				Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
				this.setBounds(r);
			}
			if (td != null) td.checkCancellation();

		} else
		{
			throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
		}
	}

	/**
	 * Creates the animation from the given document attributes.
	 * 
	 * @param attr
	 * @param td
	 */
	protected VisualQTAnimationMember(DocumentAttributes attr, TaskDescription td)
	{
		super(attr);

		if (td != null) td.checkCancellation();

		File file = ((VisualAnimationMember.SourceFile) getSource()).getFile();
		if (file != null)
		{
			this.setSource(new VisualAnimationMember.SourceFile(file));
			// Unlike the XML constructor, a load failure is only printed, so the member is still
			// built with the broken image and whatever size fields it already held.
			try {
				loadMovie();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (this.getValue("bounds") == null) // then
			// use
			// default
			{
				Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
				this.setBounds(r);
			}
			if (td != null) td.checkCancellation();

		} else
		{
			throw new RuntimeException(
					"I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
		}
	}

	/**
	 * Once true, loadMovie returns at once without throwing, leaving movie null for callers to
	 * test.
	 */
	private boolean	loadFailed	= false;

	private void loadMovie() throws Exception
	{
		if (loadFailed) return;
		try {
			QTFile f = new QTFile(((VisualAnimationMember.SourceFile) getSource()).getFile());

			// open the movie file
			QTFile newMovieFile = f;
			OpenMovieFile omf = OpenMovieFile.asRead(newMovieFile);
			Movie mov = Movie.fromFile(omf);
			movie = new MoviePlayer(mov);

			imageWidth = mov.getBounds().getWidth();
			imageHeight = mov.getBounds().getHeight();

			// off-screen component that renders the movie frames
			qtjComponent = QTFactory.makeQTJComponent(movie).asJComponent();
			// Sized to the movie but placed off-screen; it is never shown and only painted into
			// currentImage.
			qtjComponent.setBounds(-1000, -1000, imageWidth, imageHeight);
			TaskAllMovies.addMovieAndStart();

		} catch (Exception e) {
			// Failure leaves a broken placeholder image and a null movie, then rethrows so the
			// caller sees the cause once.
			loadFailed = true;
			currentImage = getBrokenCurrentImage();
			movie = null;
			throw e;
		}
	}

	public void pause()
	{
		// Running stays true so a later start resumes at the current time instead of rewinding.
		setRunning(true);
		setPaused(true);
		if (movie != null)
		{
			try {
				movie.setRate(0);
			} catch (StdQTException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays the movie from the beginning, or resumes it if paused.
	 */
	public void start()
	{
		if (movie == null)
		{
			try {
				loadMovie();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (movie == null) return;

		setRunning(true);

		// Resuming only restores rate 1; time, frameIndex and the already scheduled ticker are
		// kept.
		if (isPaused())
		{
			setPaused(false);
			try {
				movie.setRate(1.0f);
			} catch (StdQTException e) {
				e.printStackTrace();
			}
			return;
		}

		// A fresh start resets frameIndex, schedules ticks every 25 and rewinds the movie; without
		// a frame, running is set but nothing is scheduled or played.
		frameIndex = 0;
		if (frame != null)
		{
			if (runnable == null)
			{
				runnable = new AnimatorThread(this);
			}
			BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, 25);

			try {
				movie.setTime(0);
				movie.setRate(1.0f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops the movie if it has started.
	 */
	public void stop()
	{
		// Calls before start, or after a previous stop, do nothing.
		if (!isRunning()) return;
		setRunning(false);
		setPaused(false);
		// After deserialization runnable is null, so one is created to give stopRunnable an
		// object.
		if (runnable == null)
		{
			runnable = new AnimatorThread(this);
		}
		if (runnable != null) BackgroundRunnableScheduler.stopRunnable(runnable);
		if (movie != null)
		{
			try {
				movie.setRate(0);
				// Rewinds through the clamped setTime, which also requests a repaint.
				setTime(0);
			} catch (StdQTException e) {
				e.printStackTrace();
			}
		}
	}

	public void assign(Object obj)
	{
		// Key/value assignment comes from the superclass; the image size is copied only from
		// another member of this class.
		super.assignMember((VisualMember) obj, false); // assign
		// key/values

		if (obj instanceof VisualQTAnimationMember)
		{
			VisualQTAnimationMember other = (VisualQTAnimationMember) obj;
			imageWidth = other.imageWidth;
			imageHeight = other.imageHeight;
		}
	}

	public DocumentNode cloneNode()
	{
		return new VisualQTAnimationMember(this);
	}

	/**
	 * Return the duration of this animation
	 * 
	 * @return the duration of this animation
	 */

	public double getDuration()
	{
		// If the load fails, movie stays null and the duration is reported as 0.
		if (movie == null)
		{
			try {
				loadMovie();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// Reports 0 when the movie cannot be loaded; a QuickTime error while reading the duration
		// becomes a RuntimeException with it as the cause.
		if (movie == null) return 0;

		try {
			return movie.getDuration();
		} catch (StdQTException e) {
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}
	}

	transient int lastIndex = -1;

	/**
	 * Return the image for the current time of the animation.
	 * 
	 * @return Current image
	 * @see BufferedImage
	 */

	public BufferedImage getCurrentImage()
	{
		try {

			// On the first failure loadMovie throws after storing the broken image, which the
			// catch below then returns; on later calls loadFailed makes it return quietly and the
			// branch below supplies the broken image.
			if (movie == null) loadMovie();
			if (movie == null)
			{
				currentImage = getBrokenCurrentImage();
				return currentImage;
			}
			// Checked out once at the movie size and reused; each call repaints the component over
			// it.
			if (currentImage == null)
			{
				currentImage = ImageUtilities.checkoutImage(imageWidth, imageHeight);
			}
			Graphics2D g = currentImage.createGraphics();
			if (qtjComponent != null) qtjComponent.paint(g);
			g.dispose();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return currentImage;
	}

	/**
	 * Fetches the PICT for the given movie time, imports it through a GraphicsImporter and turns
	 * it into an AWT Image via QTImageProducer sized from the source rectangle. Returns null on
	 * any QTException.
	 */
	public Image grabMovieImage(Movie movie, int time)
	{

		try {
			Pict pict = movie.getPict(time);

			// prepend the 512-byte PICT header space
			byte[] newPictBytes = new byte[pict.getSize() + 512];
			// Copies pict.getSize() bytes starting at offset 512, leaving the first 512 bytes
			// zero.
			pict.copyToArray(0, newPictBytes, 512, newPictBytes.length - 512);
			pict = new Pict(newPictBytes);

			DataRef ref = new DataRef(pict, 1718909296, "PICT");
			GraphicsImporter gi = new GraphicsImporter(1346978644);
			GraphicsImporterDrawer gid = new GraphicsImporterDrawer(gi);

			gi.setDataReference(ref);
			QDRect rect = gi.getSourceRect();
			Dimension dim = new Dimension(rect.getWidth(), rect.getHeight());
			QTImageProducer ip = new QTImageProducer(gid, dim);
			Image image = Toolkit.getDefaultToolkit().createImage(ip);

			return image;

		} catch (QTException qte) {
			qte.printStackTrace();
		}
		return null;
	}

	/**
	 * Return the current time of the movie.
	 * 
	 * @return the current movie time
	 */

	public int getCurrentTime()
	{
		// Unlike setTime and getDuration, this never triggers a load and returns 0 when there is
		// no movie.
		if (movie == null) return 0;
		try {
			return movie.getTime();
		} catch (StdQTException e) {
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Set the current time of the movie, clamped to its duration.
	 * 
	 * @param time
	 *            the movie time
	 */

	public void setTime(int time)
	{
		if (movie == null)
		{
			try {
				loadMovie();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (movie == null) return;

		try {
			int t = time;
			// Clamped to [0, duration]: with duration 600, 750 becomes 600 and -5 becomes 0.
			// Errors are ignored silently.
			if (t < 0) t = 0;
			if (t > movie.getDuration()) t = movie.getDuration();

			movie.setTime(t);
			needToRepaint();
		} catch (Exception e) {
		}
	}

	BufferedImage	mtImage;

	/**
	 * Get an image that represents the type of this media type
	 * 
	 * @return an image that represents the type of this media type
	 */
	public BufferedImage getMediaTypeImage()
	{
		if (mtImage == null)
		{
			mtImage = Tech4Learning.getImage("visual/animation/resources/qt_resource.png");
		}
		return mtImage;
	}

	private static final float	version	= 1.2f;

	private void writeObject(ObjectOutputStream out) throws IOException
	{

		// The write order must match readObject; the version float is read back there but ignored.
		out.writeFloat(VisualQTAnimationMember.version);

		super.writeObjectData(out);

		// write project instance information
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.readFloat();

		super.readObjectData(in);

		// resolve project instance information
		imageWidth = in.readInt();
		imageHeight = in.readInt();

		// Reloading happens only when QuickTime works; a failure is stored as a transient value
		// instead of thrown, so deserialization itself still succeeds.
		if (isToolkitSupported())
		{
			try {
				loadMovie();
			} catch (Exception e) {
				ErrorManager.println(e);
				this.setTransientValue("VisualAnimationMember.initialization.exception", e);
			}
		}
	}

	private Object readResolve() throws ObjectStreamException
	{
		return resolveUnsupportedDeserialization();
	}

	protected boolean isToolkitSupported()
	{
		return QTMiddleMan.isQTJavaWorking();
	}

}
