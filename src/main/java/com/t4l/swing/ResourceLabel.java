/*
 * A base JLabel for library entries (files, URLs, resource objects) that rebuilds its icon on a
 * shared pool of four threads, paints overlay buttons on itself, and turns mouse input into action
 * events and audio previews. A renderer calls getPreview(callback), which returns the current
 * preview at once and may schedule a RenderRunnable; those runnables run newest-first, and images
 * over 1024 pixels also wait for a single-owner lock in largeImageQueue. The static paint methods
 * both draw the folder/add and play/stop buttons and record where they were drawn in hotspot and
 * playspot. The mouse handlers then hit-test those rectangles: mousePressed arms a pressed flag,
 * mouseClicked acts only if the flag is still set, and movement or dragging clears it. Audio goes
 * through the shared SimpleAudioPlayerManager, matched by File identity.
 */
package com.t4l.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.audio.SimpleAudioPlayerManager;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.util.concurrent.NamedThreadFactory;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JLabel;
import javax.swing.JList;

@SuppressWarnings("all")
public abstract class ResourceLabel extends JLabel implements Comparable,
		MouseListener, MouseMotionListener {

	/**
	 * Will return true if the specified point is within the "plus" or folder
	 * clickable area
	 */
	public boolean isHotspotClick(Point p) {
		// A deselected label has no active buttons, so clicks on its bottom corner fall through to
		// normal selection.
		if (!isSelected()) {
			return false;
		}
		// Only the hit test is switched off here; paintHotspot still draws the button.
		if (!hotspotActive) {
			return false;
		}
		Rectangle h = getHotspot();
		return h.contains(p);
	}

	/**
	 * Will return true if the specified point is within the "play archive"
	 * clickable area
	 */
	public boolean isPlayspotClick(Point p) {
		// Unlike the hotspot, the playspot has no separate active switch.
		if (!isSelected()) {
			return false;
		}
		Rectangle h = getPlayspot();
		return h.contains(p);
	}

	public abstract boolean updateIcon();

	public abstract boolean isUpdated();

	public abstract Object getObject();

	/**
	 * Only stored and reported by the methods below; nothing else in this class reads it.
	 */
	protected boolean cached = false;

	public void cache() {
		cached = true;
	}

	public void uncache() {
		cached = false;
	}

	public boolean isCached() {
		return cached;
	}

	protected abstract boolean _isContainer();

	private boolean isContainer = false;

	private boolean isContainerTested = false;

	/**
	 * Calls _isContainer at most once per label and caches the answer, so a subclass's answer
	 * cannot change after the first call.
	 */
	public boolean isContainer() {
		if (!isContainerTested) {
			isContainer = _isContainer();
			isContainerTested = true;
		}
		return isContainer;
	}

	/**
	 * Computed once and cached. Only URL or ExtendedURL objects whose protocol does not start with
	 * "file" count as remote; an "http" URL gives false, while a "file" URL, a File or any other
	 * object gives true.
	 */
	public boolean isLocalResource() {

		if (!isLocalResourceTested) {
			URL u = null;

			if (getObject() instanceof ExtendedURL) {
				u = ((ExtendedURL) getObject()).getURL();
			}

			if (getObject() instanceof URL) {
				u = (URL) getObject();
			}

			if ((u != null) && (u.getProtocol().startsWith("file"))) {
				u = null;
			}
			isLocalResource = (u == null);

			isLocalResourceTested = true;
		}

		return isLocalResource;
	}

	public abstract BufferedImage getPreview();

	boolean isLocalResource = true;

	boolean isLocalResourceTested = false;

	/**
	 * -1 is the default for labels that do not report a child count.
	 */
	public int getChildCount() {
		return -1;
	}

	/**
	 * Returns whatever preview exists now; a rebuild is only scheduled when a callback is given
	 * and the icon is not yet up to date, and the callback hears about the result later through
	 * update.
	 */
	public BufferedImage getPreview(RendererCallback callback) {

		if ((callback != null) && (!isUpdated())) {
			startIconUpdate(callback);
		}

		return getPreview();
	}

	/**
	 * Shared by every label, so only one oversized image across all labels can hold the lock at a
	 * time.
	 */
	private static RenderQueue largeImageQueue = new RenderQueue();

	boolean isUpdating = false;

	/**
	 * Each instance takes the next id and appends it to a shared list when it is created.
	 */
	abstract static class RenderRunnable implements Runnable {

		static Vector<Integer> ids = new Vector<Integer>();

		static int idCtr = 0;

		Integer id = new Integer(idCtr++);

		RenderRunnable() {
			synchronized (ids) {
				ids.add(id);
			}
		}

		public void run() {

			// The id list and the ordering decision are guarded together so two pool threads
			// cannot both claim the last slot.
			synchronized (ids) {
				int size = ids.size();
				if (size == 0)
					return;

				// Only the newest pending id may run; an older one resubmits itself and tries
				// again later. With ids [1,2,3], runnable 1 sees 3 at the end and requeues, 3 runs
				// and removes itself, and then 2 can proceed.
				if (!ids.get(size - 1).equals(id)) {
					executor.execute(this);
					return;
				}
				ids.remove(size - 1);
			}

			update();
		}

		abstract void update();
	}

	private static ExecutorService executor = Executors.newFixedThreadPool(4,
			new NamedThreadFactory("ResourceLabel"));

	/**
	 * Returns at once if the icon is current or a rebuild for this label is already running;
	 * otherwise queues the work on the shared pool.
	 */
	public void startIconUpdate(final RendererCallback callback) {

		if (isUpdated() || isUpdating)
			return;

		final RenderRunnable updater = new RenderRunnable() {
			protected void update() {

				isUpdating = true;

				try {

					// The delay before rendering is 200 ms, or 500 ms for a non-container File
					// longer than 10 * 1024 = 10240 bytes. An 8 KB file waits 200 ms and a 12 KB
					// file waits 500 ms.
					int snooze = 200;

					if (!isContainer()) {
						Object o = getObject();
						if (o instanceof File) {
							long l = ((File) o).length();
							if (l > 10 * 1024) {
								snooze = 500;
							}
						}
					}

					try {
						Thread.sleep(snooze);
					} catch (InterruptedException e) {
						Thread.yield();
					}

					if (callback != null) {

						// The callback is asked again after each wait, so if it stops reporting
						// the label as renderable, the icon is simply not rebuilt.
						boolean isRenderable = callback.isRenderable(ResourceLabel.this);

						if (isRenderable) {

							Object obj = getObject();
							if (obj instanceof File) {
								File file = (File) obj;
								long startTime = System.currentTimeMillis();

								Dimension d = ImageUtilities
										.readImageDimensions(file);

								// Only images wider or taller than 1024 pixels are serialized;
								// readImageDimensions may return null, in which case the file
								// renders without the lock.
								if ((d != null)
										&& ((d.getWidth() > 1024) || (d
												.getHeight() > 1024))) {
									largeImageQueue.addToQueue(ResourceLabel.this);
									// Polls every 500 ms until this label owns the lock or the
									// callback no longer wants it rendered.
									while ((isRenderable)
											&& (!largeImageQueue.lock(ResourceLabel.this))) {

										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											Thread.yield();
										}
										isRenderable = callback.isRenderable(ResourceLabel.this);
									}
								}
							}
							isRenderable = callback.isRenderable(ResourceLabel.this);

							// @TODO the return from this method is ignored?
							try {
								if (isRenderable) {
									updateIcon();
								}
							} finally {
								// Runs even when the label was never queued; release only clears
								// the lock if this label holds it.
								largeImageQueue.release(ResourceLabel.this);
							}
						}
					} else {
						// With no callback there is no renderability check and the icon is rebuilt
						// unconditionally.
						updateIcon();
					}

					Object o = getObject();

					if (o instanceof ResourceObject) {
						// These updates can only turn the label off: a missing resource or an
						// unreadable or absent file disables it, but nothing here re-enables it.
						setEnabled(isEnabled()
								&& (!((ResourceObject) o).isMissing()));
					}

					if (o instanceof File) {
						File f = BetterFile.getBetterFile((File) o);
						setEnabled(isEnabled() && f.exists() && f.canRead());
					}

					if (callback != null) {
						// Called whether or not updateIcon ran, so the callback is told the
						// attempt has finished.
						callback.update(ResourceLabel.this);
					}
				} finally {
					isUpdating = false;
				}
			}
		};

		executor.execute(updater);
	}

	/**
	 * The getter returns this same Dimension instance and the setter stores the caller's instance
	 * as is.
	 */
	Dimension defaultIconDimension = new Dimension(32, 32);

	public Dimension getIconSize() {
		return defaultIconDimension;
	}

	public void setIconSize(Dimension i) {
		defaultIconDimension = i;
	}

	/**
	 * Orders labels by their text, ignoring case; any other type throws ClassCastException.
	 */
	public int compareTo(Object obj) {
		if (!(obj instanceof ResourceLabel)) {
			throw new ClassCastException(
					"A ResourceLabel object expected, but got a "
							+ obj.getClass());
		}
		return getText().compareToIgnoreCase(
				((ResourceLabel) obj).getText());
	}

	boolean isSelected = false;

	public void setSelected(boolean isSelected) {

		// Only the selected-to-deselected transition stops audio; reselecting or deselecting twice
		// does nothing extra.
		if ((this.isSelected) && (!isSelected)) {
			// stop the audio if deselected
			stopAudio();
		}

		this.isSelected = isSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	boolean isPressed = false;

	public void setPressed(boolean isPressed) {
		this.isPressed = isPressed;
	}

	public boolean isPressed() {
		return isPressed;
	}

	boolean hotspotActive = true;

	Rectangle hotspot = new Rectangle(0, 0, 0, 0);

	/**
	 * Stores the caller's rectangle itself; the int overload below then changes that same
	 * rectangle in place.
	 */
	public void setHotspot(Rectangle r) {
		hotspot = r;
	}

	public void setHotspot(int x, int y, int w, int h) {
		hotspot.setRect(x, y, w, h);
	}

	public Rectangle getHotspot() {
		return hotspot;
	}

	boolean isPlayPressed = false;

	public void setPlayPressed(boolean isPressed) {
		isPlayPressed = isPressed;
	}

	public boolean isPlayPressed() {
		return isPlayPressed;
	}

	Rectangle playspot = new Rectangle(0, 0, 0, 0);

	public void setPlayspot(Rectangle r) {
		playspot = r;
	}

	public void setPlayspot(int x, int y, int w, int h) {
		playspot.setRect(x, y, w, h);
	}

	public Rectangle getPlayspot() {
		return playspot;
	}

	/**
	 * Every button image is loaded once, when the class initializes, from paths relative to
	 * LibraryFileLabel.
	 */
	public static BufferedImage addButton = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/buttonLibraryInsert.png"));

	static BufferedImage dirClosedButton = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/buttonLibraryFolder.png"));

	static BufferedImage dirOpenButton = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/buttonLibraryOFolder.png"));

	static BufferedImage playButton = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/buttonLibraryPlay.png"));

	static BufferedImage playUnselectedButton = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/buttonLibraryPlayUnselected.png"));

	static BufferedImage stopButton = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/buttonLibraryStop.png"));

	public static BufferedImage webResourceIcon14 = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/iconMediaServer14.png"));

	public static BufferedImage webResourceIcon18 = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/iconMediaServer18.png"));

	public static BufferedImage webResourceIcon14d = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/iconMediaServer14_d.png"));

	public static BufferedImage webResourceIcon18d = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/iconMediaServer18_d.png"));

	/**
	 * Added to both folder button dimensions. At 0 the folders draw at their natural size.
	 */
	private static int folderSizeOffset = 0;

	/**
	 * Draws at the bottom-right corner of bounds. When selected, it shows the open folder for
	 * containers or the add button otherwise, and records the drawn area as the hotspot. When not
	 * selected, only containers get a closed folder, and the hotspot keeps its previous value.
	 */
	public static void paintHotspot(Graphics g, ResourceLabel label,
			boolean isSelected, Rectangle bounds) {

		if (!label.isEnabled()) {
			return;
		}

		boolean isDirectory = label.isContainer();

		if (isSelected) {

			int x = bounds.x;
			int y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;

			int bw = w;
			int bh = h;

			// The 1-pixel shift while pressed gives the button a pushed-in look, and the recorded
			// hotspot moves with it.
			if (label.isPressed()) {
				x++;
				y++;
			}

			if (isDirectory) {
				bw = dirOpenButton.getWidth();
				bh = dirOpenButton.getHeight();

				bw += folderSizeOffset;
				bh += folderSizeOffset;

				g.drawImage(dirOpenButton, x + (w - bw), y + (h - bh), bw, bh,
						null);

			} else {
				bw = addButton.getWidth();
				bh = addButton.getHeight();

				// Placed so its bottom-right corner meets the corner of bounds. With bounds at
				// (0,0) sized 100x80 and a 16x16 image, it draws at (84,64).
				g.drawImage(addButton, x + (w - bw), y + (h - bh), null);

			}

			label.setHotspot(x + (w - bw), y + (h - bh), bw, bh);

		} else {

			if (isDirectory) {
				int bw = dirClosedButton.getWidth();
				int bh = dirClosedButton.getHeight();

				int x = bounds.x;
				int y = bounds.y;
				int w = bounds.width;
				int h = bounds.height;

				bw += folderSizeOffset;
				bh += folderSizeOffset;

				g.drawImage(dirClosedButton, x + (w - bw), y + (h - bh), bw, bh,
						null);
			}
		}
	}

	/**
	 * Only non-container labels whose resolved File is supported by SimpleAudioPlayer get a
	 * button. It is a stop icon while this label's file is playing, a play icon when the label is
	 * selected, and a faded play icon otherwise.
	 */
	public static void paintPlaybutton(Graphics g2, ResourceLabel label,
			boolean isSelected, Rectangle bounds, boolean listView) {

		if (!label.isEnabled()) {
			return;
		}

		boolean isDirectory = label.isContainer();

		if (!isDirectory) {
			// Works on a copy so the alpha composite set below does not leak into the caller's
			// Graphics.
			Graphics2D g = (Graphics2D) g2.create();

			Object obj = label.getObject();
			File file = getResourceFile(obj);

			if ((file == null) || (!SimpleAudioPlayer.supportsFile(file))) {
				return;
			}

			BufferedImage icon = null;

			if (isSelected) {
				if (label.isPlayingAudio()) {
					icon = stopButton;
				} else {
					icon = playButton;
				}
			} else {
				icon = playUnselectedButton;
				// Unselected rows draw the play icon at 80% opacity.
				g.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.8f));
			}

			// maybe it would better to pin the dwidth and dheight to something
			// fixed or predictable so the playback button does not drift?
			int bw = icon.getWidth();
			int bh = icon.getHeight();

			int x = bounds.x;
			int y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;

			if (label.isPlayPressed()) {
				x++;
				y++;
			}

			// In list view the button sits one button width plus 3 pixels left of the bottom-right
			// corner, leaving room for the hotspot button. For w=100 and bw=16 it lands at x+65;
			// in grid view it sits at the bottom-left.
			if (listView) {
				g.drawImage(icon, x + (w - (bw * 2) - 3), y + (h - bh), null);
				label.setPlayspot(x + (w - (bw * 2) - 3), y + (h - bh), bw, bh);
			} else {
				g.drawImage(icon, x, y + (h - bh), null);
				label.setPlayspot(x, y + (h - bh), bw, bh);
			}

			g.dispose();
		}
	}

	/**
	 * Unwraps in order: label to its object, ResourceObject to its inner object, VisualComponent
	 * to the File of its AudioEntry. Anything that is not a File at the end gives null.
	 */
	public static File getResourceFile(Object obj) {
		if (obj instanceof ResourceLabel) {
			obj = ((ResourceLabel) obj).getObject();
		}
		if (obj instanceof ResourceObject) {
			obj = ((ResourceObject) obj).getObject();
		}
		if (obj instanceof VisualComponent) {

			Object ae = ((VisualComponent) obj)
					.getValue(AudioUtilities.KEY_AUDIO);

			if ((ae != null) && (ae instanceof AudioEntry)) {
				obj = ((AudioEntry) ae).getFile();
			}
		}

		if (!(obj instanceof File)) {
			return null;
		}

		return (File) obj;
	}

	public static void paintWebResource(Graphics g, ResourceLabel label,
			boolean isSelected, boolean draggable, Rectangle bounds,
			boolean listView) {

		// The badge is skipped only when the label is both disabled and remote.
		if ((!label.isEnabled()) && (!label.isLocalResource())) {
			return;
		}

		// Drawn at fixed offsets from the Graphics origin, not from bounds, so the caller must
		// translate to the cell first.
		int x = 0;
		int y = 0;

		if (listView) {
			g.drawImage(webResourceIcon14, x + 5, y + 2, 14, 14, null);
		} else {
			g.drawImage(webResourceIcon18, x + 2, y + 2, 18, 18, null);
		}
	}

	/**
	 * Draws up to three overlapping photo frames with the image inside the last one, and a focus
	 * outline around the whole stack when selected.
	 */
	public static void drawStackedImage(Graphics2D g2, BufferedImage image,
			Rectangle bounds, boolean isSelected, boolean scaleToFit) {

		Rectangle scratch = null;

		double[][] points = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
				{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

		// Fits the image's aspect ratio inside bounds and centres it, using only the bounds size,
		// not bounds.x or bounds.y. For a 120x90 area and a 400x200 image, ratio = min(0.3, 0.45)
		// = 0.3, giving 120x60 at (0,15).
		if (scaleToFit) {

			int nw = bounds.width;
			int nh = bounds.height;
			int w = image.getWidth();
			int h = image.getHeight();

			double wratio = ((nw * 1.0) / (w * 1.0));
			double hratio = ((nh * 1.0) / (h * 1.0));
			double ratio = Math.min(wratio, hratio);

			nw = (int) (w * ratio);
			nh = (int) (h * ratio);
			int x = (int) ((bounds.width * 0.5) - (nw * 0.5));
			int y = (int) ((bounds.height * 0.5) - (nh * 0.5));
			scratch = new Rectangle(x, y, nw, nh);

		} else {

			scratch = new Rectangle(bounds);

		}

		// Below 60 pixels in either direction there is no room for a stack, so a single frame is
		// drawn.
		if (scratch.getWidth() < 60 || scratch.getHeight() < 60) {
			_drawFrame(g2, scratch);
		} else {

			// The 15 pixels taken off each side leave room for the two later frames, which shift
			// by (6,5) and then (5,6), 11 pixels in total.
			scratch.width = scratch.width - 15;
			scratch.height = scratch.height - 15;
			_drawFrame(g2, scratch);

			// Twelve points trace the outline of the stack clockwise. Each frame fills the corners
			// it contributes, and the entries are completed across the three passes before the
			// path is built.
			if (isSelected) {
				points[0][0] = scratch.getMinX();
				points[0][1] = scratch.getMinY();
				points[1][0] = scratch.getMaxX();
				points[1][1] = scratch.getMinY();
				points[2][0] = scratch.getMaxX();
				points[10][1] = scratch.getMaxY();
				points[11][0] = scratch.getMinX();
				points[11][1] = scratch.getMaxY();
			}

			scratch.x = scratch.x + 6;
			scratch.y = scratch.y + 5;
			_drawFrame(g2, scratch);

			if (isSelected) {
				points[2][1] = scratch.getMinY();
				points[3][0] = scratch.getMaxX();
				points[3][1] = scratch.getMinY();
				points[4][0] = scratch.getMaxX();
				points[8][1] = scratch.getMaxY();
				points[9][0] = scratch.getMinX();
				points[9][1] = scratch.getMaxY();
				points[10][0] = scratch.getMinX();
			}

			scratch.x = scratch.x + 5;
			scratch.y = scratch.y + 6;
			_drawFrame(g2, scratch);

			if (isSelected) {
				points[4][1] = scratch.getMinY();
				points[5][0] = scratch.getMaxX();
				points[5][1] = scratch.getMinY();
				points[6][0] = scratch.getMaxX();
				points[6][1] = scratch.getMaxY();
				points[7][0] = scratch.getMinX();
				points[7][1] = scratch.getMaxY();
				points[8][0] = scratch.getMinX();

				GeneralPath outline = new GeneralPath();
				outline.moveTo(points[0][0], points[0][1]);
				for (int i = 1; i < points.length; i++) {
					outline.lineTo(points[i][0], points[i][1]);
				}
				outline.closePath();

				MiscAWT.paintFocus(g2, outline, false);
			}
		}

		if (scaleToFit) {
			g2.setRenderingHints(ImageUtilities.qualityHints);
			// Draws inside the 6-pixel inset of the last frame, stretched to that area; the aspect
			// ratio was already fitted above.
			g2.drawImage(image, scratch.x + 6, scratch.y + 6,
					scratch.width - 12, scratch.height - 12, null);

		} else {

			int nw = scratch.width - 12;
			int nh = scratch.height - 12;
			int w = image.getWidth();
			int h = image.getHeight();

			double wratio = ((nw * 1.0) / (w * 1.0));
			double hratio = ((nh * 1.0) / (h * 1.0));
			// Uses max, so the image fills the frame interior and is cropped by the clip, rather
			// than letterboxed.
			double ratio = Math.max(wratio, hratio);

			// Ratios between 0.8 and 1.8 snap to 1 so near-native images are not resampled. For a
			// 100x100 interior and an 80x120 image, max(1.25, 0.833) = 1.25 snaps to 1, and the
			// image draws at 80x120, clipped.
			if (((ratio >= 1) && (ratio < 1.8))
					|| ((ratio <= 1) && (ratio > 0.8))) {
				ratio = 1;
			}

			nw = (int) (w * ratio);
			nh = (int) (h * ratio);
			// Centred within the interior size and shifted by a fixed 18 pixels rather than by
			// scratch.x or scratch.y.
			int x = (int) ((((scratch.width - 12) * 0.5) - (nw * 0.5)))
					+ 6 * 3;
			int y = (int) ((((scratch.height - 12) * 0.5) - (nh * 0.5)))
					+ 6 * 3;

			Graphics2D g = (Graphics2D) g2.create();
			g.clipRect(scratch.x + 6, scratch.y + 6, scratch.width - 12,
					scratch.height - 12);

			g.setRenderingHints(ImageUtilities.qualityHints);
			g.drawImage(image, x, y, nw, nh, null);

			g.dispose();
		}

	}

	static Color[] frameColors = {new Color(221, 221, 221, 124),
			new Color(221, 221, 221), new Color(242, 242, 242),
			new Color(255, 255, 255), new Color(180, 180, 174),
			new Color(221, 221, 221, 124), new Color(255, 255, 255),};

	/**
	 * Fills nested rectangles, each inset 1 pixel further, one per colour. The seven colours give
	 * a 6-pixel graded border, and the last colour fills the interior.
	 */
	private static void _drawFrame(Graphics2D g, Rectangle bounds) {

		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width;
		int h = bounds.height;

		for (int i = 0; i < frameColors.length; i++) {
			g.setColor(frameColors[i]);
			g.fillRect(x + i, y + i, w - (i * 2), h - (i * 2));
		}
	}

	Vector listeners = new Vector();

	public void addActionListener(ActionListener actionListener) {
		listeners.add(actionListener);
	}

	public void removeListener(ActionListener actionListener) {
		listeners.remove(actionListener);
	}

	/**
	 * Notifies listeners in the order they were added, on the caller's thread.
	 */
	public void fireActionListeners(ActionEvent e) {
		for (int i = 0; i < listeners.size(); i++) {
			ActionListener a = (ActionListener) listeners.get(i);
			a.actionPerformed(e);
		}

	}

	float volume = 1;

	public void setPlaybackVolume(float volume) {
		this.volume = volume;

		File file = getResourceFile(this);

		// The new volume reaches the player only if the manager's current File is the very same
		// instance as this label's, compared by reference; otherwise it is only remembered for the
		// next play.
		if (SimpleAudioPlayerManager.commonManager.getFile() == file) {
			SimpleAudioPlayerManager.commonManager.setVolume(volume);
		}
	}

	public float getPlaybackVolume() {
		return volume;
	}

	/**
	 * Returns without playing when the label resolves to no File.
	 */
	private void playFile(ResourceLabel label, final Runnable repaintHook) {

		final File file = getResourceFile(label);
		if (file == null)
			return;

		// defer the play command for a few event queue iterations
		MiscAWT.invokeLater(new Runnable() {

			int ctr = 0;

			public void run() {
				// Reposts itself three times before playing, so playback starts only after the
				// following event queue iterations.
				if (ctr < 3) {
					ctr++;
					MiscAWT.invokeLater(this);
					return;
				}

				try {
					// The same hook fills both callback slots of play, so the list repaints on
					// each of them. Any failure is printed and swallowed.
					SimpleAudioPlayerManager.commonManager.play(file, false,
							volume, repaintHook, repaintHook);
				} catch (Throwable t) {
					t.printStackTrace();
				}

			}
		});
	}

	private void stopAudio() {

		File file = getResourceFile(this);

		SimpleAudioPlayerManager.commonManager.stop(file);
	}

	public static void stopAllPlayback() {
		SimpleAudioPlayerManager.commonManager.stop();
	}

	/**
	 * Any drag cancels a pending press, so releasing over a button after dragging does not trigger
	 * it.
	 */
	public void mouseDragged(MouseEvent e) {
		setPressed(false);
		setPlayPressed(false);
	}

	/**
	 * Besides cancelling presses, swaps the tooltip for a hint while the pointer is over the
	 * hotspot or playspot. The first original tooltip is saved in tooltip and put back once the
	 * pointer leaves them or the label is not selected.
	 */
	public void mouseMoved(MouseEvent e) {
		setPressed(false);
		setPlayPressed(false);
		if (isSelected()) {
			if (isHotspotClick(e.getPoint())) {
				if (tooltip == null)
					tooltip = getToolTipText();
				if (isContainer()) {
					setToolTipText(Strings
							.Get("LibraryFileLabel.ClickToOpenFolderTip"));
				} else {
					setToolTipText(Strings
							.Get("LibraryFileLabel.ClickToAddFileTip"));
				}
			} else if (isPlayspotClick(e.getPoint())) {
				if (tooltip == null) {
					tooltip = getToolTipText();
				}
				if (isPlayingAudio()) {
					setToolTipText(Strings
							.Get("LibraryFileLabel.ClickToStopPreviewTip"));
				} else {
					setToolTipText(Strings
							.Get("LibraryFileLabel.ClickToPreviewTip"));
				}
			} else {
				if ((tooltip != null) && (!getToolTipText().equals(tooltip))) {
					setToolTipText(tooltip);
				}
			}
		} else {
			if ((tooltip != null) && (!getToolTipText().equals(tooltip))) {
				setToolTipText(tooltip);
			}
		}
	}

	/**
	 * True only when this label's supported audio File is the same instance the shared manager
	 * holds, compared by reference, not by path.
	 */
	public boolean isPlayingAudio() {
		Object obj = getObject();
		File file = getResourceFile(obj);
		if ((file == null) || (!SimpleAudioPlayer.supportsFile(file))) {
			return false;
		}

		boolean isSamePlayer = false;

		isSamePlayer = (SimpleAudioPlayerManager.commonManager.getFile() == file);

		return isSamePlayer;
	}

	public void setHotspotActive(boolean b) {
		hotspotActive = b;
	}

	String tooltip;

	/**
	 * Multi-clicks are ignored. A button fires only if mousePressed armed it and the click is
	 * still inside the same rectangle; the hotspot sends the label text as its command and the
	 * play button sends "play " plus the text.
	 */
	public void mouseClicked(MouseEvent e) {

		if (e.getClickCount() > 1) {
			return;
		}

		if (isPressed() && isHotspotClick(e.getPoint())) {
			ActionEvent a = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
					getText());
			fireActionListeners(a);
			setPressed(false);
		} else if (isPlayPressed() && isPlayspotClick(e.getPoint())) {

			ActionEvent a = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
					"play " + getText());
			fireActionListeners(a);
			setPlayPressed(false);

			Runnable audioHook = null;

			// Inside a JList, the hook repaints every row from the first to the last selected
			// index, sorted, so the play/stop icon updates when playback changes state.
			if (e.getComponent() instanceof JList) {
				final JList list = (JList) e.getComponent();
				audioHook = new Runnable() {
					public void run() {
						int[] i = list.getSelectedIndices();
						Arrays.sort(i);
						if (i.length > 0) {
							int index1 = i[0];
							int index2 = i[i.length - 1];
							list
									.repaint(list.getUI().getCellBounds(list,
											index1, index2));
						}
					}
				};
			}

			if (!isPlayingAudio()) {
				playFile(this, audioHook);
			} else {
				stopAudio();
				if (audioHook != null) {
					audioHook.run();
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {

		// Only the first click of a sequence can arm a button.
		if (e.getClickCount() != 1) {
			return;
		}

		// The hotspot is tested first, so where the two rectangles overlap the hotspot wins.
		if (isHotspotClick(e.getPoint())) {
			setPressed(true);
		} else if (isPlayspotClick(e.getPoint())) {
			setPlayPressed(true);
		}
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Keeps labels as a stack without duplicates plus a single lock owner. lock() does not look at
	 * the stack order: whichever polling label asks first while the lock is free gets it.
	 */
	static class RenderQueue extends Stack {

		ResourceLabel lock = null;

		public synchronized void addToQueue(ResourceLabel label) {
			// Re-adding a label moves it to the top instead of storing it twice.
			if (contains(label)) {
				remove(label);
			}
			push(label);
		}

		public synchronized boolean lock(ResourceLabel label) {
			// The current owner may call lock again and still get true.
			if ((lock != null) && (lock != label)) {
				return false;
			}
			lock = label;
			return true;
		}

		public synchronized void release(ResourceLabel label) {
			remove(label);
			if (lock == label) {
				lock = null;
			}
		}
	}

	/**
	 * Only stored and reported here; subclasses or callers decide what it means.
	 */
	private boolean _hasCustomIcon = false;

	public boolean hasCustomIcon() {
		return _hasCustomIcon;
	}

	public void setHasCustomIcon(boolean value) {
		_hasCustomIcon = value;
	}
}
