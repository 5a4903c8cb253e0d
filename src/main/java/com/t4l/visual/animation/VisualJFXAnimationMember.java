/*
 * Wraps a movie file or URL as an animated visual member that plays through JavaFX media classes.
 * Each constructor resolves a source and calls load. load builds a JFXPanel holding a MediaView,
 * polls until the media reports its size, and sizes the member from that size or from fallbacks.
 * start sets looping, plays, and hands an AnimatorThread to the background scheduler; that thread
 * requests repaints, pauses hidden members, stops when the canvas stops showing and handles the
 * end of playback. getCurrentImage paints the offscreen panel into a reused buffer, and
 * serialization writes the dimensions and source, then reloads on read when JavaFX works.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.Repaintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.jfx.JFXMiddleMan;
import com.t4l.jfx.JFXMovieToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedRunnable;
import com.t4l.visual.VisualMember;
import com.t4l.visual.job.CropJob;
import com.t4l.xml.XMLTag;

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

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.swing.JLabel;

/**
 *  Provides a visual representation for a JFX media file.
 */
public class VisualJFXAnimationMember extends VisualAnimationMember {
	private static final long serialVersionUID = -6186355534369036696L;

	/**
	 * Thrown by the DocumentAttributes constructor when createCompatibleFile returns null for the
	 * member's file.
	 */
	public static class IncompatibleMovieException extends TechnicalException {
		private static final long serialVersionUID = 1L;

		public IncompatibleMovieException(String msg) {
			super(msg);
		}
	}

	/**
	 * Pixel size of the media. load sets it from the Media, from a 640x480 fallback, or from the
	 * broken image. assign copies it and writeObject serializes it.
	 */
	private int imageWidth, imageHeight;

	/**
	 * The transient player, panel and image are never serialized; readObject rebuilds them by
	 * calling load.
	 */
	transient BufferedImage currentImage;
	transient JFXPanel jfxPanel;
	transient MediaPlayer jfxMediaPlayer;
	 
	/**
	 * Set by a failed load; every later load returns at once, so jfxMediaPlayer stays null and
	 * callers fall back to the broken image or to zero.
	 */
	private boolean loadFailed = false;

	private BufferedImage mediaTypeImage;

	/**
	 * Null after deserialization because it is transient; start recreates it when needed.
	 */
	transient AnimatorThread runnable = new AnimatorThread(this);

	JLabel label;

	/**
	 * This is the version of this class that is written to the serialized stream.
	 */
	private static final float version = 1.1f;

	static class AnimatorThread extends WeaklyReferencedRunnable<VisualJFXAnimationMember> {
		/**
		 * True when the member was running and its canvas was showing on the previous run. A later
		 * run uses it to notice the canvas disappearing and stop playback.
		 */
		private boolean isBeingViewed = false;

		AnimatorThread(VisualJFXAnimationMember animation) {
			super(animation);
		}

		public void run(VisualJFXAnimationMember animation) {
			// Nothing to drive until a frame exists and load has produced a player.
			if (animation.frame == null || animation.jfxMediaPlayer == null) {
				return;
			}
			if (!animation.isVisible()) {
				animation.pause();
				return;
			}
			if (animation.isPaused()) {
				return;
			}

			// Stops only after the canvas was seen showing, so a member whose canvas has never
			// shown is not stopped here.
			if (isBeingViewed && !animation.getVisualCanvasPanel().isShowing()) {
				animation.stop();
				isBeingViewed = false;
				return;
			}

			isBeingViewed = animation.isRunning() && animation.getVisualCanvasPanel().isShowing();
			
			animation.needToRepaint();

			// The end is detected by exact equality of current time and cycle duration. A looping
			// member rewinds to zero and a non-looping one stops; either way the viewing flag
			// resets.
			if (animation.jfxMediaPlayer.getCurrentTime().equals(animation.jfxMediaPlayer.getCycleDuration())) {
				if (animation.isLooping()) {
					animation.jfxMediaPlayer.seek(Duration.ZERO);
				} else {
					animation.stop();
				}
				isBeingViewed = false;
			}
		}
	}

	public VisualJFXAnimationMember(Repaintable frame, File file, Cancellable cancellable) throws Exception {
		setRepaintable(frame);
		setSource(new SourceFile(file));

		setName(MiscIO.getHumanReadableFileName(file));

		// load fills imageWidth and imageHeight before the bounds are taken from them; load
		// failures propagate to the caller.
		load(cancellable);
		setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
	}

	public VisualJFXAnimationMember(Repaintable frame, URL url, Cancellable cancellable) throws Exception {
		setRepaintable(frame);
		setSource(new SourceURL(url));

		setNameFromURL(url);
		// Provisional 320x240 bounds hold until load reports the real size and the next line
		// replaces them.
		setBounds(new Rectangle(0, 0, 320, 240));
		load(cancellable);
		setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
	}

	public VisualJFXAnimationMember(VisualJFXAnimationMember otherAnimationMember) {
		frame = otherAnimationMember.getRepaintable();
		assign(otherAnimationMember);
		imageWidth = otherAnimationMember.imageWidth;
		imageHeight = otherAnimationMember.imageHeight;
		// The copy refers to the same image buffer as the original until its own load or
		// getCurrentImage replaces it.
		currentImage = otherAnimationMember.currentImage;
	}

	/**
	 * Sets the animation name based upon the filename embedded in the URL.
	 */
	protected void setNameFromURL(URL url) {
		String fullText = url.toString();
		int lastSlash = fullText.lastIndexOf('/');

		String urlText = fullText.substring(lastSlash + 1);
		if (urlText.length() != 0) {
			setName(urlText);
		} else {
			// use the path segment in front of the trailing slash
			int nextLastSlash = fullText.lastIndexOf('/', lastSlash - 1);
			urlText = fullText.substring(nextLastSlash + 1, lastSlash);
			setName(urlText);
		}
	}

	public VisualJFXAnimationMember(XMLTag tag, Map<String, URL> resourceTable, TaskDescription td) throws Exception {

		if (td != null)
			td.checkCancellation();

		// loadKeys restores the source and the stored values, including any saved bounds checked
		// below.
		loadKeys(tag, resourceTable);

		File file = getSource() instanceof SourceFile ? ((SourceFile) getSource()).getFile() : null;
		URL url = getSource() instanceof SourceURL ? ((SourceURL) getSource()).url : null;

		// if neither are here then I don't want to go on
		if (file == null && url == null) {
			throw new RuntimeException(
					"I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
		}
		load(td);

		// Media-sized bounds are applied only when the tag carried no bounds of its own.
		if (getValue("bounds") == null) {
			Rectangle2D bounds = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
			setBounds(bounds);
		}

		if (td != null) {
			td.checkCancellation();
		}

	}

	/**
	 * Converts the input file into a format that is compatible with JFX, if
	 * necessary.
	 */
	public static File createCompatibleFile(File fileIn, String name, TaskDescription td) {
		// Returns the input when JavaFX supports it, otherwise the result of convertToMP4, which
		// the caller treats as incompatible when null.
		File fileToWorkWith = null;

		if (JFXMovieToolkit.isFileSupported(fileIn)) {
			fileToWorkWith = fileIn;
		} else {
			fileToWorkWith = JFXMovieToolkit.convertToMP4(fileIn, td);
			if (td != null)
				td.setNote(Strings.Get("importingFilesMessage2", name));
		}
		return fileToWorkWith;
	}

	protected VisualJFXAnimationMember(DocumentAttributes attr, TaskDescription td) {

		super(attr);

		if (td != null)
			td.checkCancellation();

		File file = getSource() instanceof SourceFile ? ((SourceFile) getSource()).getFile() : null;
		URL url = getSource() instanceof SourceURL ? ((SourceURL) getSource()).url : null;

		if (file != null) {
			File newFile = createCompatibleFile(file, getName(), td);

			if (newFile == null) {
				throw new IncompatibleMovieException("the file \"" + file.getAbsolutePath()
						+ "\" could not be converted to a JFX-compatible file.");
			} else {
				file = newFile;
				// The converted file replaces the source, so later loads read the converted MP4
				// instead of the original.
				setSource(new SourceFile(file));
			}
		}

		// if neither are here then I don't want to go on
		if (file == null && url == null) {
			throw new TechnicalException(
					"I couldn't read an animation file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
		}

		// Failures here are printed and swallowed, so construction still completes with whatever
		// size load left behind.
		try {
			load(td);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// if we don't have bounds, set them
		if (getValue("bounds") == null) {
			// Falls back to 640x480 when load left either dimension at zero.
			if (imageWidth == 0 || imageHeight == 0) {
				imageWidth = 640;
				imageHeight = 480;
			}
			Rectangle2D bounds = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
			setBounds(bounds);
		}

		if (td != null) {
			td.checkCancellation();
		}

	}

	protected Class<?>[] getSupportedSourceTypes() {
		return new Class[] { SourceFile.class, SourceURL.class };
	}

	public static String[] getSupportedFileTypes(boolean restrictToCurrentPlatform) {
		Vector<String> types = new Vector<String>();
		// With restrictToCurrentPlatform false, m4v and mp4 are always listed; with true, they are
		// listed only when JavaFX works, otherwise the array is empty.
		if (!restrictToCurrentPlatform || JFXMiddleMan.isJavaFXWorking()) {
			types.add("m4v");
			types.add("mp4");
		}
		return types.toArray(new String[types.size()]);
	}

	private void load(Cancellable cancellable) throws Exception {
		// A fresh TaskDescription lets the polling loop call isCancelled without a null check.
		if (cancellable == null)
			cancellable = new TaskDescription();

		Source source = getSource();

		if (loadFailed) {
			return;
		}

		if (source != null) {
			try {
				// Constructing a JFXPanel initializes the JavaFX runtime, which the Media and
				// MediaPlayer below depend on.
				jfxPanel = new JFXPanel();
				BorderPane borderPane = new BorderPane();

				URL url;
				if (source instanceof SourceFile) {
					url = ((SourceFile) source).getFile().toURI().toURL();
				} else if (source instanceof SourceURL) {
					url = ((SourceURL) source).url;
				} else {
					throw new RuntimeException("unexpected condition: source = " + source);
				}
	
				
		        final Media media = new Media(url.toString());
		        
		        // A one-element array lets the anonymous error handler publish the exception to
		        // the polling loop on this thread.
		        final MediaException[] error = new MediaException[] {null};
		          // setup error handler on media
		          media.setOnError(new Runnable() {
		              @Override
		              public void run() {
		                    MediaException e = media.getError();
		                    error[0] = e;
		                  }
		          });
		        
		        jfxMediaPlayer = new MediaPlayer(media);
		        MediaView mediaView = new MediaView(jfxMediaPlayer);
				
				
				borderPane.setCenter(mediaView);
				// The Scene is built and attached on the JavaFX application thread; load does not
				// wait for it to finish.
				Platform.runLater(new Runnable() {
					public void run() {
						Scene scene = new Scene(borderPane, Color.ALICEBLUE);
						
						jfxPanel.setScene(scene);
					}
				});

				// wait until the media reports its dimensions, an error occurs, or 10 seconds pass
				long startTime = System.currentTimeMillis();
				// Polls every 10 ms. It ends when both dimensions are nonzero, throws on
				// cancellation, rethrows a reported media error, or breaks after 10 seconds with a
				// one-time log message.
				while (media.getWidth() == 0 || media.getHeight() == 0) {
					if (cancellable.isCancelled()) {
						throw new UserCancelledException();
					}

					try {
						Thread.sleep(10);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (error[0] != null) {
						// Prints diagnostics; if any getter throws, the stored media error is
						// thrown instead.
						try {
							System.err.println("media.getHeight() = " + media.getHeight());
							System.err.println("media.getWidth() = " + media.getWidth());
							System.err.println("media.getSource() = " + media.getSource());
							System.err.println("media.getDuration() = " + media.getDuration());
							System.err.println("media.getMarkers() = " + media.getMarkers());
							System.err.println("media.getMetaData() = " + media.getMetadata());
						} catch (Throwable e) {
							throw error[0];
						}
						throw error[0];
					}
					
					long elapsed = System.currentTimeMillis() - startTime;
					if (elapsed > 10000) {
						ErrorManager.printOnce("VisualJFXAnimationMember: it took over 10 seconds to retrieve the dimensions for " + url.toString());
						break;
					}
				}
				
				// Example: a timeout that leaves width at 0 gives a 640x480 member.
				if (media.getWidth() > 0 && media.getHeight() > 0) {
					imageWidth = media.getWidth();
					imageHeight = media.getHeight();
				} else {
					imageWidth = 640;
					imageHeight = 480;
				}	
				
				// The panel and label sit offscreen at -1000,-1000 at media size; getCurrentImage
				// paints the panel directly into its buffer.
				jfxPanel.setBounds(-1000,-1000,imageWidth, imageHeight);
				if (label == null) label = new JLabel();
				label.setBounds(-1000, -1000, imageWidth, imageHeight);

			} catch (Exception e) {
				// Marked first so no later call retries. Cancellation is rethrown without a broken
				// image.
				loadFailed = true;
				if (e instanceof UserCancelledException)
					throw (UserCancelledException) e;
				try {
					// The broken image defines size and bounds, and the player is cleared. The
					// original exception is then rethrown, logged by the inner catch and thrown
					// again; if the broken image itself fails, that failure is logged and thrown
					// instead.
					currentImage = getBrokenCurrentImage();
					imageWidth = currentImage.getWidth();
					imageHeight = currentImage.getHeight();
					setBounds(new Rectangle2D.Double(0, 0, imageWidth, imageHeight));
					jfxMediaPlayer = null;
					throw e;
				} catch (Exception e2) {
					ErrorManager.println(e);
					throw e2;
				}
			}
		}
	}

	/**
	 * Interrupts the currently running animation.
	 */
	public void pause() {
		if (jfxMediaPlayer != null) {
			jfxMediaPlayer.pause();
			// Running and paused are both left true, so stop still acts on a paused member and
			// start resumes it without rewinding.
			setRunning(true);
			setPaused(true);
		}
	}

	/**
	 * Starts animating the JFX sequence.
	 */
	public void start() {
		if (jfxMediaPlayer == null) {
			try {
				// Lazy load on first use; failures are printed, and the null check below then
				// skips playback.
				load(null);
			} catch (Exception e1) {
				e1.printStackTrace();

			}
		}

		if (jfxMediaPlayer == null) {
			return;
		}

		if (isLooping()) {
			// A cycle count of -1 equals MediaPlayer.INDEFINITE, so a looping member repeats
			// without limit.
			jfxMediaPlayer.setCycleCount(-1);
		} else {
			jfxMediaPlayer.setCycleCount(1);
		}
		jfxMediaPlayer.play();

		// Only a start from the stopped state rewinds to zero; resuming after pause continues from
		// the current time.
		if (!isPaused()) {
			jfxMediaPlayer.seek(Duration.ZERO);
		}

		setPaused(false);
		setRunning(true);
		// The animator is scheduled only when a repaintable frame is set, so members without one
		// play without repaints.
		if (frame != null) {
			if (runnable == null)
				runnable = new AnimatorThread(this);

			BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, 1);
		}
	}

	/**
	 * Stops operation
	 */
	public void stop() {
		// Returns early unless running; because pause keeps running true, paused members can still
		// be stopped here.
		if (!isRunning()) {
			return;
		}
		if (jfxMediaPlayer != null) {
			jfxMediaPlayer.stop();
		}
		setRunning(false);
		setPaused(false);
		BackgroundRunnableScheduler.stopRunnable(runnable);
	}

	/**
	 * This data object copies the simple values from another object. It's used when
	 * one wants a copy in order to make certain changes.
	 */
	public void assign(Object obj) {
		// The false argument is passed to assignMember; only the dimensions are copied here, never
		// the player or panel, so a copy loads its own media lazily.
		super.assignMember((VisualMember) obj, false);
		if (obj instanceof VisualJFXAnimationMember) {
			VisualJFXAnimationMember other = (VisualJFXAnimationMember) obj;
			imageWidth = other.imageWidth;
			imageHeight = other.imageHeight;
		}
	}

	/**
	 * Creates a copy of this JFX object.
	 */
	public DocumentNode cloneNode() {
		return new VisualJFXAnimationMember(this);
	}

	/**
	 * Gets the duration of this animation.
	 * 
	 * @return the physical duration of this JFX object.
	 */
	public double getDuration() {
		if (jfxMediaPlayer == null) {
			try {
				load(null);
			} catch (Exception e1) {
				e1.printStackTrace();

			}
		}
		if (jfxMediaPlayer != null) {
			// Cycle duration in milliseconds; 0 when load has failed.
			return jfxMediaPlayer.getCycleDuration().toMillis();
		} else {
			return 0;
		}
	}

	/**
	 * Retrieves the current image from JFX.
	 * 
	 * @return the current JFX image.
	 */
	public BufferedImage getCurrentImage() {

		try {

			if (jfxMediaPlayer == null) {
				load(null);
			}

			if (jfxMediaPlayer == null) {
				currentImage = getBrokenCurrentImage(); 
				return currentImage;
			}

			// The buffer is checked out once at media size and reused for every later frame.
			if (currentImage == null) {
				System.out.println("checking out image");
				currentImage = ImageUtilities.checkoutImage(imageWidth, imageHeight);
			}

			long start = System.currentTimeMillis();
			boolean isEmpty = true;
			int ctr = 0;
			
			// the timeout can be adjusted via the roaming preferences
			long TIMEOUT = PreferenceManager.roaming==null?700:PreferenceManager.roaming.getLong("JFX.posterTimeout", 700);
			
			// Paints the panel into the buffer every 20 ms until CropJob finds non-empty bounds or
			// the timeout passes; the last paint is returned even if still empty.
			while (System.currentTimeMillis() - start < TIMEOUT && isEmpty) {
				ctr++;
				Graphics2D g = currentImage.createGraphics();
				if (jfxPanel != null)
					jfxPanel.paint(g);
				g.dispose();
				isEmpty = CropJob.getNonEmptyBounds(currentImage) == null;
				if (isEmpty)
					try {
						Thread.sleep(20);
					} catch (Exception e) {
					}
			}
			if (ctr > 1) {
				System.err.println("VJFXAM: required " + ctr + " iterations to render. " + (System.currentTimeMillis() - start) + " ms, isEmpty = " + isEmpty);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentImage;
	}

	/**
	 * Returns the current playback time.
	 * 
	 * @return the current time in milliseconds, or 0 if nothing is loaded.
	 */
	public int getCurrentTime() {
		if (jfxMediaPlayer == null) {
			return 0;
		}
		// Milliseconds truncated to int.
		return (int) jfxMediaPlayer.getCurrentTime().toMillis();
	}

	/**
	 * Seeks to the given moment; failures while seeking are ignored.
	 * @param time the moment of the animation to be set.
	 */
	public void setTime(int time) {
		if (jfxMediaPlayer == null) {
			try {
				load(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (jfxMediaPlayer == null) {
			return;
		}
		try {
			// Seek takes milliseconds; exceptions from seeking or repainting are ignored.
			jfxMediaPlayer.seek(Duration.millis(time));
			needToRepaint();
		} catch (Exception e) {
		}
	}

	// *****************************************************
	// * Convenience methods *
	// *****************************************************

	/**
	 * Gets an icon for JFX.
	 * 
	 * @return the icon
	 */
	public BufferedImage getMediaTypeImage() {
		// Loaded on first request and cached in the field.
		if (mediaTypeImage == null)
			mediaTypeImage = Tech4Learning.getImage("visual/animation/resources/jfx_resource.png");
		return mediaTypeImage;
	}

	/**
	 * Writes this object.
	 * 
	 * @param out the stream to which the object should be written.
	 * @exception IOException
	 */
	private void writeObject(ObjectOutputStream out) throws java.io.IOException {
		// version number
		out.writeFloat(version);
		// The order of version, superclass data, width, height and source must match readObject
		// exactly.
		super.writeObjectData(out);
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
		out.writeObject(getSource());
	}

	/**
	 * Reads this object in.
	 * 
	 * @param in the stream from which the object should be read.
	 * @exception IOException
	 * @exception ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		// version number; read but not used
		in.readFloat();
		// Reads the same fields in the same order that writeObject wrote them.
		super.readObjectData(in);
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		setSource((Source) in.readObject());

		// initialize only if the jfx plug-in is found, otherwise, we
		// don't instantiate it
		if (isToolkitSupported()) {
			// A load failure is stored under a transient key rather than thrown, so
			// deserialization still completes.
			try {
				load(null);
			} catch (Exception e) {

				ErrorManager.println(e);

				// if there is a problem, store the exception so the
				// appropriate message can be displayed
				setTransientValue("VisualAnimationMember.initialization.exception", e);
			}
		}
		return;
	}

	private Object readResolve() throws ObjectStreamException {
		// Lets resolveUnsupportedDeserialization return a different object in place of this one
		// after reading.
		return resolveUnsupportedDeserialization();
	}

	protected boolean isToolkitSupported() {
		return JFXMiddleMan.isJavaFXWorking();
	}

	/**
	 * Returns null without drawing anything.
	 */
	public Rectangle[] paint(Graphics2D g, float frame) {
		// we don't use this method
		return null;
	}
}
