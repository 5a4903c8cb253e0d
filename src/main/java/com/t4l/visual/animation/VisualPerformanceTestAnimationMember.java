package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.jfx.JFXMovieToolkit;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WeaklyReferencedRunnable;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Test animation that paints a white 800x600 frame showing the wall-clock millis and frame index,
 * advancing one frame per scheduler tick and stopping after frame 1000.
 */
public class VisualPerformanceTestAnimationMember extends VisualAnimationMember {

	private static final long	serialVersionUID	= -6186355534369036696L;
	private static String[]		supportedFileTypes	= null;
	private int					imageWidth;
	private int					imageHeight;
	private int					frameIndex			= 0;
	transient BufferedImage		currentImage;
	private boolean				loadFailed			= false;
	private BufferedImage		mediaTypeImage;
	private JLabel				label				= new JLabel();
	
	/**
	 * Transient, so it is null after deserialization; start() recreates it before scheduling.
	 */
	transient AnimatorThread runnable = new AnimatorThread(this);
	
	/**
	 * Holds the member weakly, so a scheduled tick does not keep a discarded member alive.
	 */
	static class AnimatorThread extends WeaklyReferencedRunnable<VisualPerformanceTestAnimationMember> {
		AnimatorThread(VisualPerformanceTestAnimationMember animation)
		{
			super(animation);
		}
		public void run(VisualPerformanceTestAnimationMember animation)
		{
			// Hidden or paused members skip the tick without advancing frameIndex, so the count
			// resumes where it left off.
			if (!animation.isVisible()) return;
			if (animation.isPaused()) return;
			animation.frameIndex++;
			animation.needToRepaint();
			
			// Stops once frameIndex reaches 1001, one tick past getFrameCount().
			if (animation.frameIndex > 1000)
			{
				animation.stop();
			}
		}
	}

	/**
	 * Creates a test animation for a specific file.
	 * 
	 * @param frame
	 * @param file
	 * @param cancellable
	 */
	public VisualPerformanceTestAnimationMember(Repaintable frame, File file, Cancellable cancellable)
			throws Exception
	{
		this.setRepaintable(frame);
		this.setSource(new VisualAnimationMember.SourceFile(file));
		this.setName(MiscIO.getHumanReadableFileName(file));

		loadAndPlay();

		this.setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
	}

	/**
	 * Copy constructor.
	 * 
	 * @param otherAnimationMember
	 */
	public VisualPerformanceTestAnimationMember(VisualPerformanceTestAnimationMember otherAnimationMember)
	{
		// The repaintable is shared with the source member, not copied.
		this.frame = otherAnimationMember.getRepaintable();

		this.assign(otherAnimationMember);
		imageWidth = otherAnimationMember.imageWidth;
		imageHeight = otherAnimationMember.imageHeight;
		

		// The same image object is shared, so both members draw into one buffer.
		currentImage = otherAnimationMember.currentImage;
	}

	/**
	 * XMLTag Constructor. This is used to create the animation from an XMLTag.
	 * 
	 * @param tag
	 * @param resourceTable
	 */
	public VisualPerformanceTestAnimationMember(XMLTag tag, Map<String, URL> resourceTable,
			TaskDescription td) throws Exception
	{
		if (td != null) td.checkCancellation();

		this.loadKeys(tag, resourceTable);

		File file = null;
		URL url = (URL) getValue("animation");
		// A file: URL under the "animation" key wins; otherwise the saved source file is used only
		// if it still exists and is readable.
		if (url != null && url.toString().startsWith("file:"))
		{
			file = MiscFile.getFile(url);
		} else
		{
			// Throws ClassCastException if the loaded source is not a SourceFile.
			File f = ((VisualAnimationMember.SourceFile) getSource()).getFile();
			if (f.exists() && f.canRead())
			{
				file = f;
			}
		}
		if (file != null)
		{
			this.setSource(new VisualAnimationMember.SourceFile(file));

			loadAndPlay();

			// Only a member saved without bounds gets the 800x600 default size.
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
	 * Creates the animation from the given document attributes.
	 * 
	 * @param attr
	 * @param td
	 */
	protected VisualPerformanceTestAnimationMember(DocumentAttributes attr, TaskDescription td)
	{
		super(attr);

		if (td != null) td.checkCancellation();

		File file = null;
		URL url = (URL) getValue("animation");
		if (url != null && url.toString().startsWith("file:"))
		{
			file = MiscFile.getFile(url);
		} else
		{
			File f = ((VisualAnimationMember.SourceFile) getSource()).getFile();
			if (f.exists() && f.canRead())
			{
				file = f;
			}
		}
		if (file != null)
		{
			this.setSource(new VisualAnimationMember.SourceFile(file));
			try {
				// Unlike the XMLTag constructor, a load failure here is logged and construction
				// continues.
				loadAndPlay();
			} catch (Exception e) {
				// a failed load leaves the broken image in place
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

	public static String[] getSupportedFileTypes()
	{
		// Lazily cached on first call; later calls return the same array.
		if (supportedFileTypes == null)
		{
			supportedFileTypes = JFXMovieToolkit.getSupportedFileSuffixes();
		}
		return supportedFileTypes;
	}
	
		
	private void loadAndPlay() throws Exception {
		
		// Once a load fails, later calls do nothing, so the broken image stays in place.
		if (loadFailed) return;
		if (getSource() == null) return;
		try {
			// Fixed test size, so bounds and the checked-out image are always 800x600 after a
			// load.
			imageWidth = 800;
			imageHeight = 600;
			label = new JLabel(String.valueOf(System.currentTimeMillis()));
			// Placed far off-screen; the label is only painted by hand into currentImage.
			label.setBounds(-1000, -1000, imageWidth, imageHeight);
			
		} catch (Exception e) {
			loadFailed = true;
			this.setBounds(new Rectangle2D.Double(0, 0, imageWidth, imageHeight));
			currentImage = getBrokenCurrentImage();
			throw e;
		}
	}


	public void pause()
	{
		// Counts as running so that a later stop() still clears the paused state.
		setRunning(true);
		setPaused(true);
	}

	/**
	 * Plays the animation from the beginning, or resumes it if paused.
	 */
	public void start()
	{
		setRunning(true);

		// Resuming keeps the current frameIndex; only a fresh start resets it to 0.
		if (isPaused())
		{
			setPaused(false);
			return;
		}

		frameIndex = 0;
		// Without a repaintable nothing is scheduled, though the member is still marked running.
		if (frame != null)
		{
			if (runnable == null) runnable = new AnimatorThread(this);
			BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, 1);

		}
	}

	/**
	 * Stops the animation if it has started.
	 */
	public void stop()
	{
		// Calling stop() on a member that is not running does nothing.
		if (!isRunning()) return;
		setRunning(false);
		setPaused(false);
		BackgroundRunnableScheduler.stopRunnable(runnable);
	}

	public void assign(Object obj)
	{
		// Copies the key/values first, then the size, but only when obj is the same type.
		super.assignMember((VisualMember) obj, false); // assign
		// key/values
		
		if (obj instanceof VisualPerformanceTestAnimationMember) {
			VisualPerformanceTestAnimationMember other = (VisualPerformanceTestAnimationMember) obj;
			imageWidth = other.imageWidth;
			imageHeight = other.imageHeight;
		}
	}

	public DocumentNode cloneNode()
	{
		return new VisualPerformanceTestAnimationMember(this);
	}

	/**
	 * Return the number of frames of this animation.
	 * 
	 * @return the frame count
	 */

	public int getFrameCount()
	{
		return 1000;
	}

	/**
	 * Return the length of the requested frame.
	 * 
	 * @param which
	 *            the index of the frame
	 * @param timescale
	 *            the timescale
	 * @return the length of the frame
	 */

	public int getFrameLength(int which, int timescale)
	{
		return 1;
	}

	public double getDuration()
	{
		// 1000 frames times a length of 1 gives a duration of 1000.
		return getFrameCount() * getFrameLength(0, 0);
	}

	/**
	 * Return the image for the current time of the animation.
	 * 
	 * @return Current image
	 * @see BufferedImage
	 */
	public BufferedImage getCurrentImage()
	{
		try {

			// Checked out once and reused; each call repaints the whole image.
			if (currentImage == null)
			{
				System.out.println("checking out image");
				currentImage = ImageUtilities.checkoutImage(imageWidth, imageHeight);
			}
			
			Graphics2D g = currentImage.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, imageWidth, imageHeight);
			// Sets the text every call, so each frame shows a new timestamp and index.
			label.setText(String.valueOf(System.currentTimeMillis()) + " " + frameIndex);
			label.paint(g);
			g.dispose();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return currentImage;
	}

	/**
	 * Return the current frame index of the animation.
	 * 
	 * @return index of the current frame
	 */

	public int getCurrentTime()
	{
		return frameIndex;
	}

	/**
	 * Set the frame index of the animation.
	 * 
	 * @param time
	 *            the index of the frame
	 */

	public void setTime(int time)
	{
		frameIndex = time;
	}

	/**
	 * Get an image that represents the type of this media type
	 * 
	 * @return an image that represents the type of this media type
	 */
	
	public BufferedImage getMediaTypeImage()
	{
		if (mediaTypeImage == null)
		{
			mediaTypeImage = Tech4Learning.getImage("visual/animation/resources/jfx_resource.png");
		}
		return mediaTypeImage;
	}

	private static final float	version	= 1.1f;

	/**
	 * Stream layout: version float, base data, width int, height int. readObject must read in the
	 * same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{

		out.writeFloat(VisualPerformanceTestAnimationMember.version);

		super.writeObjectData(out);

		// write project instance information
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);

	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The version is read and ignored, so all versions share one layout.
		in.readFloat();

		super.readObjectData(in);

		// resolve project instance information
		imageWidth = in.readInt();
		imageHeight = in.readInt();

		// Reloads on deserialization; failures are swallowed and leave the stored size in place.
		try {
			loadAndPlay();
		} catch (Exception e) {}

	}

	public Rectangle[] paint(Graphics2D g, float frame)
	{
		return null;
	}
	
	@Override
	protected boolean isToolkitSupported()
	{
		return true;
	}

}
