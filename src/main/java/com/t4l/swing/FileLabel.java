/*
 * Shows a file, folder or URL as a label with a preview icon at most 128 by 128 pixels and a
 * display name. initialize records the target, computes the text and tooltip, and installs a quick
 * default icon through getDefaultImage. updateIcon later builds the real preview with makePreview,
 * which tries folder index icons, image and document previews, then the icon for the file type.
 * Each preview passes through getPreviewImage, which draws it into an image checked out from
 * ImageUtilities and checks the previous one back in. Static tables, shared by all labels, map a
 * file type, absolute path or URL text to a temporary file holding a cached image, so cache() can
 * drop a preview and uncache() can reload it.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.image.MutableBufferedImage;
import com.t4l.io.BetterFile;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.novel.NovelOpenPaneUI;
import com.t4l.net.ExtendedURL;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class FileLabel extends ResourceLabel {
	public static String INDEX_ICON = "index_icon.png";
	public static String INDEX_ICON_NEWHOTNESS = "index_icon.hng";
	/**
	 * Set by getDirectoryImage(null) to a copy of the system icon of a fresh temporary folder; it
	 * stays null until that succeeds.
	 */
	public static Object folderImage = null;
	public static final BufferedImage folderDocumentsWin = ImageUtilities
			.createBufferedImage(FileLabel.class
					.getResource("resources/libraryWinDocuments.png"));
	public static final BufferedImage folderPicturesWin = ImageUtilities
			.createBufferedImage(FileLabel.class
					.getResource("resources/libraryWinPictures.png"));
	public static final BufferedImage folderImageWin = ImageUtilities
			.createBufferedImage(FileLabel.class
					.getResource("resources/win_folder.png"));
	public static final BufferedImage folderImageMac = ImageUtilities
			.createBufferedImage(FileLabel.class
					.getResource("resources/mac_folder.png"));
	public static final BufferedImage blankIcon = ImageUtilities
			.createBufferedImage(FileLabel.class
					.getResource("resources/blankFileIcon.png"));
	/**
	 * A 1x1 transparent image, one of the shared images that checkIn, cache and getPreviewImage
	 * never check in.
	 */
	public static final BufferedImage clearIcon = new BufferedImage(1, 1,
			BufferedImage.TYPE_INT_ARGB);
	protected static BufferedImage blankIconImage;
	/**
	 * The first icon found is kept, and each call returns a copy, so callers may alter or check in
	 * their copy without touching the shared one. If the temporary file or its icon cannot be
	 * made, the bundled blank icon is used instead.
	 */
	protected static BufferedImage getBlankIconImage() {
		if (blankIconImage != null) {
			return ImageUtilities.copy(blankIconImage);
		}
		try {
			// the system icon of an empty temporary file serves as the blank icon
			File f = FileManager.createTempFile(-1, null, "blank", "", true);
			f.createNewFile();
			blankIconImage = ImageUtilities.getFileIconImage(f);
			// The file is only needed while its icon is read.
			f.delete();
		} catch (Exception e) {}
		if (blankIconImage == null) {
			blankIconImage = ImageUtilities
				.createBufferedImage(FileLabel.class
						.getResource("resources/blankFileIcon.png"));
		}
		return ImageUtilities.copy(blankIconImage);
	}

	public static final BufferedImage bustedIcon = ImageUtilities
			.createBufferedImage(FileLabel.class
					.getResource("resources/bustedFileIcon.png"));
	protected BufferedImage preview;

	/**
	 * Cancels any image load still running for this label, then returns the preview to
	 * ImageUtilities unless it is one of the shared static images, which other labels may still be
	 * showing.
	 */
	public void checkIn() {
		if (!taskDescription.isFinished()) {
			taskDescription.cancel();
		}
		if (preview != null
				&& (preview != blankIcon) && (preview != blankIconImage)
				&& (preview != clearIcon) && (preview != bustedIcon)
				&& (preview != folderImageMac)
				&& (preview != folderImageWin) && preview != folderImage) {
			ImageUtilities.checkinImage(preview);
		}
		preview = null;
	}

	private Object cacheLock = new Object();

	@Override
	public void cache() {
		if (cached)
			return;
		// A preview is saved to the disk cache only after updateIcon has run, and only when no
		// entry exists yet, so cache() never overwrites an image already stored for the same path
		// or URL.
		if (isUpdated()) {
			if (preview != null
					&& (preview != blankIcon)
					&& (preview != blankIconImage) && (preview != clearIcon)
					&& (preview != bustedIcon)
					&& (preview != folderImageMac)
					&& (preview != folderImageWin)
					&& preview != folderImage) {
				if (!hasCachedPreviewImage(this)) {
					putCachedPreviewImage(this, preview);
				}
				// Only MutableBufferedImage previews are checked in here; in every case the
				// reference is dropped and uncache() restores it from disk.
				if (preview instanceof MutableBufferedImage)
					ImageUtilities.checkinImage(preview);
				preview = null;
			}
		}
		super.cache();
	}

	@Override
	public void uncache() {
		super.uncache();
		// Reloads from the disk cache only when a real preview was built and none is held now.
		if (isUpdated() && preview == null) {
			preview = getCachedPreviewImage(this);
		}
	}

	/**
	 * Passed to the image loads in makePreview so that checkIn can cancel them; getPreviewImage
	 * also skips disk caching once it is cancelled.
	 */
	TaskDescription taskDescription = new TaskDescription();
	BetterFile file = null;
	/**
	 * The resolved target when the file is a link; makePreview, getObject and _isContainer prefer
	 * it over file.
	 */
	BetterFile linkFile = null;
	ExtendedURL url = null;
	public String text;
	public String tip;
	boolean drawBorders = false;
	/**
	 * Guards formatText so that the folder's index.properties is read at most once per label.
	 */
	boolean stringsLoaded = false;
	Strings strings;
	protected boolean showText = true;

	public FileLabel() {
	}

	public FileLabel(File file) throws RestrictedException {
		this(file, null);
	}

	public FileLabel(File file, Strings strings)
			throws FileLabel.RestrictedException {
		this();
		this.strings = strings;
		initialize(file, null);
	}

	public FileLabel(File file, Strings strings, boolean showText)
			throws FileLabel.RestrictedException {
		this();
		this.strings = strings;
		this.showText = showText;
		initialize(file, null);
	}

	public FileLabel(File file, Strings strings, boolean showText, int iconSize)
			throws FileLabel.RestrictedException {
		this();
		this.strings = strings;
		this.showText = showText;
		setIconSize(new Dimension(iconSize, iconSize));
		initialize(file, null);
	}

	public FileLabel(File file, Strings strings, boolean showText,
			int iconSize, boolean drawBorders)
			throws FileLabel.RestrictedException {
		this();
		this.strings = strings;
		this.showText = showText;
		setIconSize(new Dimension(iconSize, iconSize));
		this.drawBorders = drawBorders;
		initialize(file, null);
	}

	public FileLabel(URL url) throws FileLabel.RestrictedException {
		this(url, null);
	}

	public FileLabel(URL url, Strings strings)
			throws FileLabel.RestrictedException {
		this();
		this.strings = strings;
		initialize(null, new ExtendedURL(url));
	}

	public FileLabel(URL url, Strings strings, boolean showText)
			throws FileLabel.RestrictedException {
		this();
		this.strings = strings;
		this.showText = showText;
		initialize(null, new ExtendedURL(url));
	}

	public FileLabel(URL url, Strings strings, boolean showText, int iconSize)
			throws FileLabel.RestrictedException {
		this();
		this.strings = strings;
		this.showText = showText;
		setIconSize(new Dimension(iconSize, iconSize));
		initialize(null, new ExtendedURL(url));
	}

	public FileLabel(URL url, Strings strings, boolean showText, int iconSize,
			boolean drawBorders) throws FileLabel.RestrictedException {
		this();
		this.strings = strings;
		this.showText = showText;
		this.drawBorders = drawBorders;
		setIconSize(new Dimension(iconSize, iconSize));
		initialize(null, new ExtendedURL(url));
	}

	public FileLabel(ExtendedURL url, Strings strings, boolean showText,
			int iconSize, boolean drawBorders) throws RestrictedException {
		this();
		this.strings = strings;
		this.showText = showText;
		this.drawBorders = drawBorders;
		setIconSize(new Dimension(iconSize, iconSize));
		initialize(null, url);
	}

	public FileLabel(ExtendedURL url) throws FileLabel.RestrictedException {
		this();
		strings = null;
		initialize(null, url);
	}

	/**
	 * Unchecked, so callers need not catch it; initialize throws it with the absolute path for a
	 * restricted folder, and with no message when the folder comes from a URL.
	 */
	public static class RestrictedException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public RestrictedException() {
			super();
		}

		public RestrictedException(String s) {
			super(s);
		}
	}

	public void initialize(File file, ExtendedURL url)
			throws FileLabel.RestrictedException {
		// The field is set before getDefaultImage runs, because that method and getCacheKey read
		// it.
		this.file = BetterFile.getBetterFile(file);
		this.url = url;
		preview = getDefaultImage();
		if (file != null) {
			if (file.isDirectory() && NovelOpenPaneUI.isRestricted(file)) {
				throw new RestrictedException(file.getAbsolutePath());
			}
			// formatText may load index.properties from the file's folder to find a localized
			// name.
			text = formatText(file.getName(), file.getAbsolutePath());
			tip = text;
			if (file != null && MiscIO.isLink(file)) {
				linkFile = BetterFile.getBetterFile(MiscIO.resolveLink(file));
			}
		} else if (url != null) {
			// This reassigns the parameter, not the field, and is used only for the restriction
			// check below.
			file = url.createFile();
			if (file != null && file.isDirectory()
					&& NovelOpenPaneUI.isRestricted(file)) {
				throw new RestrictedException();
			}
			if (url.getName() != null) {
				text = url.getName();
			} else {
				text = formatText(url.getURL().getFile(), url.getURL().getPath());
			}
			// A URL without a query gets its file name from the URL as tooltip; a query URL uses
			// the display text instead.
			if (url.getURL().toString().indexOf("?") == -1) {
				tip = MiscIO.getFileName(url.getURL());
			} else {
				tip = text;
			}
			// The suffix is stripped after the tooltip is chosen, so only the visible text loses
			// it.
			text = MiscIO.getFileNameWithoutSuffix(text);
		}
		// With showText false the text field is still filled but the label shows none.
		if (showText) {
			setText(text);
		}
		setToolTipText(tip);
	}

	/**
	 * Tries, in order, the strings table keyed by the full name, MiscIO.getLocalizedName, and the
	 * name without its suffix; when that last step yields null or an empty string, def is
	 * returned.
	 */
	protected String formatText(String name, String def) {
		// When no strings were passed in, an index.properties file next to the file is loaded
		// once; a read failure is ignored and leaves strings null.
		if (strings == null && file != null && !stringsLoaded) {
			stringsLoaded = true;
			File test = new File(file.getParentFile(), "index.properties");
			if (test.exists() && test.canRead()) {
				try {
					strings = Strings.loadStrings(
							test, null);
				} catch (Exception e) {
				}
			}
		}
		if (strings != null) {
			String localized = strings.get(name);
			if (localized != null) {
				return localized;
			}
		}
		String mtest = MiscIO.getLocalizedName(name);
		if (mtest != null) {
			return mtest;
		} else {
			String text = MiscIO.getFileNameWithoutSuffix(name);
			if (text == null || text.length() <= 0) {
				text = def;
			}
			return text;
		}
	}

	public File getFile() {
		return file;
	}

	public URL getURL() {
		if (url == null)
			return null;
		return url.getURL();
	}

	public ExtendedURL getExtendedURL() {
		return url;
	}

	public void setFile(File file) throws FileLabel.RestrictedException {
		initialize(file, null);
	}

	/**
	 * Accepts a URL or an ExtendedURL; a URL is wrapped first, and any other type fails the cast
	 * with a ClassCastException.
	 */
	public void setURL(Object url) throws FileLabel.RestrictedException {
		if (url instanceof URL) {
			url = new ExtendedURL((URL) url);
		}
		initialize(null, (ExtendedURL) url);
	}

	@Override
	public boolean updateIcon() {
		if (!isUpdated()) {
			setUpdated(true);
			BufferedImage r = makePreview();
			if (r != null) {
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						firePropertyChange("iconupdated", null, getIcon());
					}
				});
			} else {
				setUpdated(false);
			}
		}
		return true;
	}

	private boolean isUpdated = false;

	@Override
	public boolean isUpdated() {
		return isUpdated;
	}

	public void setUpdated(boolean b) {
		isUpdated = b;
	}

	/**
	 * Overridable source of the preview file; here it is the label's own file, or null.
	 */
	protected BetterFile getThumbnailFile() {
		if (file == null)
			return null;
		return file;
	}

	/**
	 * Prefers the "thumbsrc" entry, then "icon", then the URL itself; a malformed entry falls
	 * through to the next choice. Requires url to be non-null.
	 */
	protected URL getThumbnailURL() {
		if (url.get("thumbsrc") != null) {
			try {
				return new URL((String) url.get("thumbsrc"));
			} catch (MalformedURLException ex) {
			}
		}
		if (url.get("icon") != null) {
			try {
				return new URL((String) url.get("icon"));
			} catch (MalformedURLException ex) {
			}
		}
		return url.getURL();
	}

	public static BufferedImage getDefaultFileTypeImage(String type, File file) {
		// Snippet and button types always get the blank icon.
		if (type.equalsIgnoreCase("snippet")
				|| type.equalsIgnoreCase("snippets")
				|| type.equalsIgnoreCase("button")
				|| type.equalsIgnoreCase("buttons")) {
			return getBlankIconImage();
		}
		BufferedImage bi = null;
		// A type already seen is read back from its cached temporary file; a read failure falls
		// through and builds the icon again.
		if (cachedIconTable.get(type) != null) {
			File f = (cachedIconTable.get(type));
			try {
				bi = MiscAWT.uncache(null, f);
			} catch (Exception e) {
				bi = null;
			}
			if (bi != null)
				return bi;
		}
		try {
			File temp = file;
			// With no file given, a temporary file with the type as suffix stands in so that the
			// system can supply its icon.
			if (temp == null) {
				temp = FileManager.createTempFile(-1, null, "temp", type, true);
			}
			bi = ImageUtilities.getFileIconImage(temp);
			// Icons for the "lnk" type are never stored by type, so each such file is looked up
			// afresh.
			if (bi != null && !type.equals("lnk")) {
				File f = (cachedIconTable.get(type));
				// The existing temporary file for a key is reused, so repeated stores do not
				// create new files.
				if (f == null)
					f = (FileManager.createTempFile(-1, null,  "fileLabel", MiscAWT
							.getTempImageExt(), true));
				MiscAWT.cache(bi, f);
				cachedIconTable.put(type, f);
			}
		} catch (Exception e) {
		}
		if (bi == null) {
			bi = getBlankIconImage();
		}
		return bi;
	}

	public static BufferedImage getDirectoryImage(File dir) {
		// A null dir asks for the generic folder icon. Otherwise the order is: disk cache by path,
		// INDEX_ICON_NEWHOTNESS in the folder, the Windows Documents or Pictures icon, INDEX_ICON,
		// then the system icon, then the bundled folder images.
		boolean defaultFolder = (dir == null);
		if (defaultFolder && folderImage != null
				&& folderImage instanceof BufferedImage)
			return ImageUtilities.copy((BufferedImage) folderImage);
		if (!defaultFolder) {
			String cacheKey = dir.getAbsolutePath();
			if (cachedIconTable.get(cacheKey) != null) {
				File f = (cachedIconTable.get(cacheKey));
				try {
					return MiscAWT.uncache(null, f);
				} catch (Exception e) {
				}
			}
		}
		BufferedImage bi = null;
		if (dir != null) {
			File icoFile = new File(dir, INDEX_ICON_NEWHOTNESS);
			if (icoFile.isFile()) {
				bi = ImageUtilities.createBufferedImage(icoFile);
			} else if (OSTricks.usingWindows
					&& dir != null
					&& SystemConfiguration.mydocuments != null
					&& dir.equals(new File(SystemConfiguration.mydocuments))) {
				bi = folderDocumentsWin;
			} else if (OSTricks.usingWindows
					&& dir != null
					&& SystemConfiguration.mypictures != null
					&& dir.equals(new File(SystemConfiguration.mypictures))) {
				bi = folderPicturesWin;
			}
			if (bi == null) {
				File iconFile = new File(dir, INDEX_ICON);
				if (iconFile.isFile()) {
					bi = (ImageUtilities.createBufferedImage(iconFile));
				}
			}
			if (bi != null) {
				String cacheKey = dir.getAbsolutePath();
				try {
					File f = (cachedIconTable.get(cacheKey));
					if (f == null)
						f = (FileManager.createTempFile(-1, null,
								"fileLabel", MiscAWT.getTempImageExt(), true));
					MiscAWT.cache(bi, f);
					cachedIconTable.put(cacheKey, f);
					// Marking the path as custom lets getDefaultImage and getCachedPreviewImage
					// restore hasCustomIcon later.
					cachedCustomIconTable.put(cacheKey, Boolean.TRUE);
				} catch (Exception e) {
				}
			}
		}
		if (bi == null) {
			try {
				// The generic icon comes from a new temporary folder, which is deleted once its
				// icon is read; a copy is kept in folderImage for later calls.
				if (dir == null)
					dir = (FileManager.createTempFolder("directory"));
				bi = ImageUtilities.getFileIconImage(dir);
				if (defaultFolder) {
					dir.delete();
					folderImage = ImageUtilities.copy(bi);
				}
			} catch (Exception e) {
			}
		}
		if (bi == null) {
			if (folderImage != null) {
				return ImageUtilities.copy((BufferedImage) folderImage);
			}	
			else if (OSTricks.usingMac) {
				return ImageUtilities.copy(folderImageMac);
			}  else {
				return ImageUtilities.copy(folderImageWin);
			}
		} 
		return bi;
	}

	/**
	 * Folder index icons come first; then previews of the file, or of the URL when the file is
	 * missing or is a directory; then the icon for the file type. The result is always passed
	 * through getPreviewImage.
	 */
	public BufferedImage makePreview() {
		BufferedImage image = null;
		boolean showBroken = false;
		File file = this.file;
		// Previews come from a link's target, while the type icon below still uses the link file
		// itself.
		if (linkFile != null) {
			file = linkFile;
		}
		if (file != null && file.isDirectory() && file.exists()) {
			File icoFile = new File(file, INDEX_ICON_NEWHOTNESS);
			if (icoFile.isFile()) {
				Image i = ImageUtilities.createBufferedImage(icoFile, taskDescription);
				if (i != null) {
					BufferedImage b = (ImageUtilities.createBufferedImage(i));
					image = getPreviewImage(b);
				}
			}
			if (image == null) {
				File iconFile = new File(file, INDEX_ICON);
				if (iconFile.isFile()) {
					Image i = ImageUtilities.createBufferedImage(iconFile, taskDescription);
					if (i != null) {
						BufferedImage b = (ImageUtilities.createBufferedImage(i));
						image = getPreviewImage(b);
					}
				}
			}
		}
		if (image == null) {
			try {
				File thumbnail = getThumbnailFile();

				// Only an existing non-directory file is previewed; otherwise the URL branch is
				// tried.
				if (thumbnail != null &&!thumbnail.isDirectory() 
						&& thumbnail.exists()) {
					if (ImageUtilities.accepts(thumbnail)) {
						image = ImageUtilities.getPreviewImage(thumbnail);
					} else if (MiscIO.getSuffix(thumbnail).equals("txt")
							|| MiscIO.getSuffix(thumbnail).equals("rtf")) {
						image = null;
					} else if (thumbnail != null
							&& thumbnail.getParentFile() != null
							&&(Tech4Learning.getGraphicImageFileFilter()
										.accept(thumbnail.getParentFile(),
												thumbnail.getName()) 
									|| Tech4Learning.getTech4LearningFileFilter()
										.accept(thumbnail.getParentFile(),
												thumbnail.getName()))) {
						// Tries the large preview embedded in the file, then a general preview,
						// then a separate preview file belonging to it.
						BufferedImage b = ImageUtilities
								.getLargePreviewImageFromT4LFile(thumbnail);
						if (b == null)
							b = ImageUtilities
									.getPreviewImage(thumbnail);
						if (b != null) {
							image = b;
						} else {
							File p = (ImageUtilities
									.getPreviewFileFromT4LFile(thumbnail));
							if (p != null)
								image = (ImageUtilities
										.createBufferedImage(p));
						}
					}
				} else if (url != null) {
					showBroken = true;
					URL thumburl = getThumbnailURL();
					// A query URL is shown as a folder, matching _isContainer.
					if (urlIsQuery(thumburl)) {
						image = getDirectoryImage(null);
					} else if (ImageUtilities.accepts(thumburl)) {
						image = (ImageUtilities.createBufferedImage(thumburl));
					} else if (MiscIO.getSuffix(thumburl.getFile())
							.equalsIgnoreCase("txt")
							|| MiscIO.getSuffix(thumburl.getFile())
									.equalsIgnoreCase("rtf")) {
						image = (ImageUtilities
								.createBufferedImage(FileLabel.class
										.getResource("resources/textFileIcon.png")));
					} else {
						BufferedImage b = ImageUtilities
								.getLargePreviewImageFromT4LFile(thumburl);
						if (b == null)
							b = ImageUtilities
									.getPreviewImage(thumburl);
						if (b != null) {
							image = b;
						} else {
							File p = ImageUtilities
									.getPreviewFileFromT4LFile(thumburl);
							if (p != null)
								image = ImageUtilities
										.createBufferedImage(p);
						}

					}
				}
			} catch (Exception e) {
			}
		}
			
		// The label counts as having a custom icon only when one of the steps above found an
		// image.
		setHasCustomIcon(image != null);
		if (image == null) {
			if (this.file != null) {
				image = getDefaultFileTypeImage(
						MiscIO.getSuffix(this.file.getAbsolutePath(), true, 10), this.file);
			} else if (url != null) {
				image = getDefaultFileTypeImage(
						MiscIO.getSuffix(url.getName() != null ? url.getName() : url.getURL().getFile(), true, 10), null);
			}
		}
		// getPreviewImage checks in the current preview before drawing, so an image that already
		// is the preview is returned as is; a null image becomes the busted icon.
		if (image == null || image != preview)
			image = getPreviewImage(image);
		return image;
	}

	/**
	 * Subclasses may override both limits; each is 128 pixels here.
	 */
	protected int getMaximumPreviewWidth() {
		return 128;
	}

	protected int getMaximumPreviewHeight() {
		return 128;
	}

	/**
	 * Images larger than the limits are scaled by the smaller of the two ratios. For a 400x200
	 * image, wratio is 0.32 and hratio 0.64, giving 128x64; a 1000x3 image gives 128x0, which is
	 * raised to 128x1. Smaller images keep their size.
	 */
	protected BufferedImage getPreviewImage(BufferedImage image) {
		if (image == null)
			image = (ImageUtilities.copy(bustedIcon));
		int w = image.getWidth();
		int h = image.getHeight();

		if (w > getMaximumPreviewWidth() || h > getMaximumPreviewHeight()) {
			double wratio = getMaximumPreviewWidth() * 1.0 / (w * 1.0);
			double hratio = getMaximumPreviewHeight() * 1.0 / (h * 1.0);
			double ratio = Math.min(wratio, hratio);

			w = (int) (w * ratio);
			h = (int) (h * ratio);
		}
		if (w == 0)
			w = 1;
		if (h == 0)
			h = 1;

		// Shared static images are never checked in; any other previous preview is, before a new
		// one is checked out.
		if (preview != null
				&& (preview != blankIcon) && (preview != blankIconImage)
				&& (preview != clearIcon) && (preview != bustedIcon)
				&& (preview != folderImageMac)
				&& (preview != folderImageWin)
				&& preview != folderImage) {
			ImageUtilities.checkinImage(preview);
		}
		preview = ImageUtilities.checkoutImage(w, h,
			BufferedImage.TYPE_INT_ARGB, true);
		// The fill color is cleared while drawing and restored afterwards; both hooks do nothing
		// in this class.
		Color c = fillIconColor();
		setFillIconColor(null);
		makeImage(image, preview);
		setFillIconColor(c);

		// Only previews built after updateIcon, or for folders whose flag getDefaultImage set, are
		// cached, and never when the load was cancelled or the image is 1x1.
		if (isUpdated() && !taskDescription.isCancelled() && w > 1
				&& h > 1) {
			putCachedPreviewImage(this, preview);
		}
		return preview;
	}

	@Override
	public BufferedImage getPreview() {
		return preview;
	}

	protected Color fillIconColor() {
		return null;
	}

	protected void setFillIconColor(Color c) {
	}

	/**
	 * dest is sized by getPreviewImage, so a larger source is scaled to fit and centered. For a
	 * 400x200 source in a 128x64 dest, the ratio is 0.32 and the offsets are 0. A smaller source
	 * is centered unscaled, and the clip limits drawing to the source's bounds.
	 */
	protected void makeImage(BufferedImage source, final BufferedImage dest) {
		Graphics2D g = (Graphics2D) dest.getGraphics();
		int padding = 0;
		AffineTransform oldT = g.getTransform();
		AffineTransform t = new AffineTransform();
		Rectangle2D r2 = new Rectangle2D.Double(0, 0, source.getWidth(), source
				.getHeight());
		boolean scale = dest.getWidth() < source.getWidth()
				|| dest.getHeight() < source.getHeight();
		if (scale) {
			int zx = dest.getWidth() - padding * 2;
			int zy = dest.getHeight() - padding * 2;
			double wRatio = zx / r2.getWidth();
			double hRatio = zy / r2.getHeight();
			double ratio = Math.min(wRatio, hRatio);
			t.translate(padding - (ratio * r2.getWidth() - zx) / 2.0,
					padding - (ratio * r2.getHeight() - zy) / 2.0);
			t.scale(ratio, ratio);
		} else {
			int ox = dest.getWidth() / 2 - source.getWidth() / 2;
			int oy = dest.getHeight() / 2 - source.getHeight() / 2;
			t.translate(ox, oy);
		}
		
		
		AffineTransform t2 = new AffineTransform(oldT);
		t2.concatenate(t);
		g.setTransform(t2);
		g.setClip(r2);
		g.setRenderingHints(ImageUtilities.qualityHints);
		g.drawImage(source, 0, 0, null);
		g.setTransform(oldT);
		// Borders are drawn only for files, not for directories.
		if (drawBorders) {
			if (file != null && (!file.isDirectory())) {
				g.setColor(Color.black);
				g.drawRect(0, 0, source.getWidth(), source.getHeight());
			}
		}
		g.dispose();
	}

	protected BufferedImage getDefaultImage() {
		// A preview already in the disk cache marks the label updated, so updateIcon will not
		// rebuild it. Directories are also marked updated, so their icon comes only from
		// getDirectoryImage and never from makePreview.
		BufferedImage bi = getCachedPreviewImage(this);
		if (bi == null) {
			if (file != null) {
				if (file.isDirectory()) {
					bi = getDirectoryImage(file);
					setUpdated(true);
					String cacheKey = file.getAbsolutePath();
					if (cachedCustomIconTable.containsKey(cacheKey)) {
						setHasCustomIcon(cachedCustomIconTable
								.get(cacheKey).booleanValue());
					}
				} else {
					bi = getDefaultFileTypeImage(MiscIO
							.getSuffix(file.getAbsolutePath(), true, 10), file);
				}
			} else if (url != null) {
				if (urlIsQuery(url.getURL())) {
					bi = getDirectoryImage(null);
				} else {
					bi = getDefaultFileTypeImage(MiscIO.getSuffix(url.getURL()
							.getFile(), true, 10), null);
				}
			}
		} else {
			setUpdated(true);
		}
		return getPreviewImage(bi);
	}

	/**
	 * Any "?" anywhere in the URL text counts as a query.
	 */
	protected boolean urlIsQuery(URL url) {
		String s = url.toString();
		return (s.indexOf("?") != -1);
	}

	@Override
	public int compareTo(Object obj) {
		if (!(obj instanceof FileLabel)) {
			throw new ClassCastException(
					"A FileLabel object expected, but got a " + obj.getClass());
		}
		String objtxt = ((FileLabel) obj).getText().toUpperCase();
		String mytxt = getText().toUpperCase();
		return mytxt.compareTo(objtxt);
	}

	/**
	 * Keys are file types, absolute paths or URL text; values are temporary files holding the
	 * cached images. Both tables are static and shared by every label.
	 */
	final static Hashtable<String, File> cachedIconTable = new Hashtable<String, File>();
	final static Hashtable<String, Boolean> cachedCustomIconTable = new Hashtable<String, Boolean>();

	/**
	 * Uses the absolute path when there is a file, the URL text otherwise, and null when there is
	 * neither.
	 */
	private static String getCacheKey(FileLabel label) {
		String cacheKey = null;
		if (label.file != null) {
			if (label.file.isDirectory()) {
				cacheKey = (label.file.getAbsolutePath());
			} else {
				cacheKey = label.file.getAbsolutePath();
			}
		} else if (label.url != null) {
			cacheKey = label.url.getURL().toString();
		}
		return cacheKey;
	}

	public static boolean hasCachedPreviewImage(FileLabel label) {
		String cacheKey = getCacheKey(label);
		if (cacheKey != null)
			return cachedIconTable.containsKey(cacheKey);
		return false;
	}

	/**
	 * An Error while reading is logged with the file path and rethrown; other exceptions yield
	 * null. The custom-icon flag is restored only when an image was read.
	 */
	public static BufferedImage getCachedPreviewImage(FileLabel label) {
		String cacheKey = getCacheKey(label);
		BufferedImage bi = null;
		if ((cacheKey != null) && (cachedIconTable.get(cacheKey) != null)) {
			File f = (cachedIconTable.get(cacheKey));
			try {
				bi = MiscAWT.uncache(null, f);
			} catch(Error e) {
				System.err.println("FileLabel.getCachedPreviewImage(...) failed with an error uncaching this file: " + f.getAbsolutePath());
				throw e;
			} catch (Exception e) {
				bi = null;
			}
		}
		if (bi != null && cachedCustomIconTable.containsKey(cacheKey)) {
			Boolean c = cachedCustomIconTable.get(cacheKey);
			label.setHasCustomIcon(c.booleanValue());
		}
		return bi;
	}

	/**
	 * Writes the image into the key's existing temporary file or a new one, and records whether
	 * the label has a custom icon; failures are ignored.
	 */
	public static void putCachedPreviewImage(FileLabel label, BufferedImage bi) {
		String cacheKey = getCacheKey(label);
		if (cacheKey != null) {
			if (cacheKey.indexOf("HugeJPG") != -1) {
				Thread.dumpStack();
			}
			try {
				File f = (cachedIconTable.get(cacheKey));
				if (f == null)
					f = (FileManager.createTempFile(-1, null, 
							"fileLabel", MiscAWT.getTempImageExt(), true));
				MiscAWT.cache(bi, f);
				cachedIconTable.put(cacheKey, f);
				cachedCustomIconTable.put(cacheKey, new Boolean(label
						.hasCustomIcon()));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public Object getObject() {
		if (linkFile != null)
			return linkFile;
		if (file != null)
			return file;
		if (url != null)
			return url;
		return null;
	}

	@Override
	protected boolean _isContainer() {
		if (linkFile != null)
			return linkFile.isDirectory();
		if (file != null)
			return file.isDirectory();
		if (url != null)
			return urlIsQuery(url.getURL());
		return false;
	}
}
