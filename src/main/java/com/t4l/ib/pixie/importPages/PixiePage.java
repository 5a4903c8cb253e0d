/*
 * Lists the pages found in importable files as lightweight records and later turns chosen records
 * back into canvases. getPages reads one source: a raster image gives a single page with its
 * preview, and any other file is read for metadata previews, each accepted preview becoming a
 * numbered page. getCanvases parses each source once, reuses the parsed node while later pages
 * still need it, and then caches and drops it. Previews named by an image entry load lazily on a
 * background thread, and the property-change listeners that fires are what make thumbnails
 * repaint.
 */
package com.t4l.ib.pixie.importPages;

import com.t4l.Cancellable;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ThumbnailComponent;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.wixie.WixieDocumentParser;
import com.t4l.wixie.WixieMetaInfo;
import com.t4l.xml.XMLZipInputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Describes one page of a pixie document. This description is rather
 * lightweight; it holds a reference to the page's source and at most a preview
 * image, not the page itself.
 */
public class PixiePage implements Comparable<PixiePage> {
	/**
	 * Canvases are appended to dest in the order of pages, so dest can end up shorter than pages
	 * when a source fails. Progress is set from 0 to pages.length - 1, and cancellation is checked
	 * before each page.
	 */
	public static void getCanvases(PixiePage[] pages, List<VisualCanvas> dest,
	        TaskDescription taskDescription) {
		Hashtable<IOLocation, DocumentNode> docTable = new Hashtable<IOLocation, DocumentNode>();
		HashSet<IOLocation> damaged = new HashSet<IOLocation>();
		taskDescription.setMaximum(pages.length);
		taskDescription.setIndeterminate(false);
		for (int i = 0; i < pages.length; i++) {
			taskDescription.checkCancellation();
			taskDescription.setProgress(i);
			taskDescription.setNote(Strings.Get(
			        "PixieImportDialog.readingPageText", pages[i].pageName));
			// Once a source is marked damaged, its remaining pages are skipped without another
			// parse attempt or message.
			if (!damaged.contains(pages[i].source)) {
				DocumentNode node = docTable.get(pages[i].source);
				if (node == null) {
					try {
						// A parse failure prints its stack trace and marks the source damaged, so
						// node stays null and nothing is added for this page.
						node = createNode(pages[i].source, taskDescription);
						docTable.put(pages[i].source, node);
					} catch (Exception e) {
						e.printStackTrace();
						damaged.add(pages[i].source);
					}
				}
				if (node != null) {
					// Image and canvas nodes get the page's name only when it is non-null;
					// otherwise the canvas keeps its own name.
					if (node instanceof VisualImage) {
						VisualCanvas canvas = Pixie
						        .createCanvas((VisualImage) node);
						if (pages[i].pageName != null) {
							canvas.setName(pages[i].pageName);
						}
						dest.add(canvas);
					} else if (node instanceof VisualCanvas) {
						VisualCanvas canvas = (VisualCanvas) node;
						if (pages[i].pageName != null) {
							canvas.setName(pages[i].pageName);
						}
						dest.add(canvas);
					} else if (node instanceof Pixie3Document) {
						Pixie3Document doc = (Pixie3Document) node;
						VisualCanvasGroup group = doc.getPixiePageGroup();
						VisualCanvas canvas = group
						        .getCanvas(pages[i].pageNumber);
						dest.add((VisualCanvas) canvas.cloneNode());
					} else {
						damaged.add(pages[i].source);
						RuntimeException e = new RuntimeException(
						        "unsupported document type \""
						                + node.getClass().getName() + "\"");
						e.printStackTrace();
					}
					// The node is released only after the last page that needs it, or as soon as
					// the source is damaged. For pages from sources A, A, B, A is parsed at index
					// 0, reused at index 1 and cached there. For A, B, A it stays in docTable
					// across B.
					if (!morePagesFromSource(pages, i)
					        || damaged.contains(pages[i].source)) {
						node.cache();
						docTable.remove(pages[i].source);
					}
				}
			}
		}
	}

	/**
	 * Scans every entry after currentIndex and compares sources with equals. Pages need not be
	 * sorted, but the cost of getCanvases grows with the square of the page count.
	 */
	private static boolean morePagesFromSource(PixiePage[] array,
	        int currentIndex) {
		for (int i = currentIndex + 1; i < array.length; i++) {
			if (array[i].source.equals(array[currentIndex].source)) { return true; }
		}
		return false;
	}

	/**
	 * The parser is chosen by suffix. Readable image types become a VisualImage, read straight
	 * from the file for a FileLocation and otherwise decoded from the URL. Wixie extensions go
	 * through WixieDocumentParser, and anything else goes to DocumentParser from an input stream.
	 * Exceptions propagate to getCanvases.
	 */
	private static DocumentNode createNode(IOLocation source,
	        Cancellable cancellable) throws Exception {
		String suffix = MiscIO.getSuffix(source.getName(), true);
		if (ImageUtilities.supportsReadingFileType(suffix)) {
			if (source instanceof FileLocation) {
				FileLocation fl = (FileLocation) source;
				return new VisualImage(fl.getFile(), null);
			}
			BufferedImage img = ImageUtilities.createBufferedImage(source
			        .getURL());
			return new VisualImage(img);
		} else if (WixieDocumentParser.acceptsExtension(suffix)) {
			WixieDocumentParser wdp = null;
			if (source instanceof FileLocation) {
				FileLocation fl = (FileLocation) source;
				wdp = new WixieDocumentParser(fl.getFile());
			} else {
				wdp = new WixieDocumentParser(source.getURL());
			}
			DocumentNode documentRoot = wdp.parse(cancellable);

			// A VisualCanvasGroup root is wrapped in a Pixie3Document built from all its canvases,
			// and any "slideshowSettings" value is carried over, so getCanvases picks the page by
			// pageNumber.
			if (documentRoot instanceof VisualCanvasGroup) {
				Pixie3Document pd = new Pixie3Document(
				        ((VisualCanvasGroup) documentRoot).getAllCanvases());
				VisualCanvasSlideShowSettings s = (VisualCanvasSlideShowSettings) documentRoot
				        .getValue("slideshowSettings");
				if (s != null) {
					pd.getDocument().setValue("slideshowSettings", s);
				}
				return pd;
			}
			return documentRoot;
		} else {
			InputStream in = null;
			try {
				in = source.createInputStream();
				DocumentParser parser = new DocumentParser();
				return parser.parse(in, null, cancellable);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Hidden locations add nothing. A failure while reading metadata is printed and swallowed, and
	 * any pages already appended for this source stay in dest.
	 */
	public static void getPages(IOLocation source, List<PixiePage> dest,
	        Cancellable cancellable) {
		if (source.isHidden()) { return; }
		String suffix = MiscIO.getSuffix(source.getName(), true);
		if (ImageUtilities.supportsReadingFileType(suffix)) {
			// A raster image yields exactly one page, numbered 0 and named after the file, with
			// its preview loaded immediately.
			BufferedImage img = ImageUtilities.getPreviewImage(source.getURL());
			PixiePage page = new PixiePage(source, source.getName(), 0, img);
			dest.add(page);
		} else {
			InputStream in = null;
			try {
				in = source.createInputStream();
				MetaInfo info = null;
				// Wixie extensions have their metadata read by WixieMetaInfo, and other files
				// through MetaInfo.fromStreamArchive on the same stream.
				if (WixieDocumentParser.acceptsExtension(suffix)) {
					info = new WixieMetaInfo(in, cancellable);
				} else {
					info = MetaInfo.fromStreamArchive(in, cancellable);
				}
				Iterator<MetaInfo.Preview> previews = info.getPreviews();
				int ctr = 0;
				while (previews.hasNext()) {
					MetaInfo.Preview p = previews.next();
					// A preview becomes a page when its type is "canvas", or when it has no type
					// and is the last one the iterator returns. ctr counts only accepted previews,
					// so previews typed other, canvas, canvas give page numbers 0 and 1.
					boolean onlyOneCanvas = p.getType() == null
					        && !previews.hasNext();
					if (onlyOneCanvas || "canvas".equals(p.getType())) {
						PixiePage page = new PixiePage(source, p, ctr++);
						dest.add(page);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/** The location of the file this page comes from. */
	public final IOLocation source;
	/**
	 * Label shown under the thumbnail, and the name getCanvases gives to image and canvas pages.
	 */
	public final String pageName;
	/**
	 * Preview ID from the metadata, or -1 for pages built from an image or a canvas.
	 */
	final long pageObjectID;
	/**
	 * Name of the archive entry holding the preview image; when null, requestPreview never starts
	 * a fetch.
	 */
	final String imageName;
	/**
	 * Position within the source, used to pick a canvas from a Pixie3Document and to order pages
	 * from the same path.
	 */
	final int pageNumber;
	/**
	 * Null until a preview is known; it is changed through setPreview so listeners hear about it.
	 */
	BufferedImage preview;
	final Dimension size;

	private PixiePage(IOLocation source, String pageName, int pageNumber,
	        BufferedImage img) {
		this.source = source;
		this.pageName = pageName;
		this.pageNumber = pageNumber;
		// The size comes from the preview image itself, and setPreview fires with no listeners
		// registered yet.
		this.size = new Dimension(img.getWidth(), img.getHeight());
		this.imageName = null;
		this.pageObjectID = -1;
		setPreview(img);
	}

	private PixiePage(IOLocation source, String pageName, int pageNumber,
	        Dimension size) {
		this.source = source;
		this.pageName = pageName;
		this.pageNumber = pageNumber;
		this.pageObjectID = -1;
		this.imageName = null;
		// Copies the passed Dimension so later changes to the caller's object do not reach this
		// page.
		this.size = new Dimension(size.width, size.height);
	}

	private PixiePage(IOLocation source, VisualCanvas canvas) {
		this.source = source;
		this.pageName = canvas.getName();
		this.pageNumber = getIndex(canvas);
		this.pageObjectID = -1;
		this.imageName = null;
		// The preview is rendered from the canvas at the maximum preview size, so size records the
		// preview's dimensions, not the canvas's.
		BufferedImage img = canvas.createPreviewImage(VisualCanvas
		        .getMaximumPreviewSize());
		setPreview(img);
		this.size = new Dimension(img.getWidth(), img.getHeight());
	}

	/**
	 * Position of the canvas among its parent's children, or 0 for a canvas with no parent.
	 */
	private static int getIndex(VisualCanvas vc) {
		DocumentNode n = vc.getParent();
		if (n == null) { return 0; }
		return n.getIndex(vc);
	}

	private PixiePage(IOLocation source, MetaInfo.Preview preview, int index) {
		this.source = source;
		// A preview without a name falls back to the file's name.
		this.pageName = preview.getName() == null ? source.getName() : preview
		        .getName();
		this.pageNumber = index;
		this.preview = preview.getImage();
		this.size = preview.getImageSize();
		this.pageObjectID = preview.getID();
		this.imageName = preview.getImageName();
	}

	public String toString() {
		return "PixiePage[ src = \"" + source + "\", pageNumber = "
		        + pageNumber + ", pageName = \"" + pageName + "\"]";
	}

	/**
	 * width is both the component's width and the base of its preferred height.
	 */
	protected PageThumbnailComponent createThumbnail(int width) {
		return new PageThumbnailComponent(this,
		        width);
	}

	/**
	 * Blank white placeholders shared by every page and keyed by size, so pages of the same shape
	 * reuse one image.
	 */
	private static Hashtable<Dimension, BufferedImage> EMPTY_THUMBNAILS = new Hashtable<Dimension, BufferedImage>();

	/**
	 * The thumbnail repaints on any property change of its page, and building it calls
	 * requestPreview, so creating a thumbnail is what starts a lazy preview load.
	 */
	class PageThumbnailComponent extends ThumbnailComponent {
		private static final long serialVersionUID = 1L;
		int width;
		BufferedImage img;

		public PageThumbnailComponent(PixiePage pg, int width) {
			this.width = width;
			// width must exceed 8, since BufferedImage rejects a zero or negative size.
			img = new BufferedImage(width - 8, width - 8,
			        BufferedImage.TYPE_INT_ARGB);
			PixiePage.this.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					PageThumbnailComponent.this.repaint();
				}
			});
			Dimension d = new Dimension(width, width + 20);
			setInsets(new Insets(4, 4, 4, 4));

			setPreferredSize(d);
			PixiePage.this.requestPreview();
		}

		public PixiePage getPage() {
			return PixiePage.this;
		}

		public String getText() {
			return PixiePage.this.pageName;
		}

		/**
		 * Returns the loaded preview if there is one, otherwise a white placeholder with the
		 * page's aspect ratio; the repaint on load swaps the real image in.
		 */
		public BufferedImage[] getImages() {
			BufferedImage p = PixiePage.this.requestPreview();
			if (p != null) {
				return new BufferedImage[] { p };
			}
			return new BufferedImage[] { getMissingPreviewImage() };
		}

		private BufferedImage getMissingPreviewImage() {
			// getSize returns a new Dimension, so scaling it below leaves the page's own size
			// untouched.
			Dimension size = PixiePage.this.getSize();
			if (size == null) {
				size = new Dimension(256, 256);
			}
			// make preview maximum widths and heights of 256 without changing
			// aspect ratio
			if (size.width > size.height) {
				size.height = Math.max(size.height * 256 / size.width, 1);
				size.width = 256;
			} else {
				size.width = Math.max(size.width * 256 / size.height, 1);
				size.height = 256;
			}
			// Dimension compares by width and height, so equal sizes find the same cached image.
			BufferedImage bi = EMPTY_THUMBNAILS.get(size);
			if (bi == null) {
				bi = new BufferedImage(size.width, size.height,
				        BufferedImage.TYPE_INT_RGB);
				Graphics2D g = bi.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
				g.dispose();
				EMPTY_THUMBNAILS.put(size, bi);
			}
			return bi;
		}

	}

	/**
	 * Fires only when the reference changes, so setting the same image or null over null sends no
	 * event. When called from the fetch thread, listeners run on that thread.
	 */
	protected void setPreview(BufferedImage bi) {
		if (preview != bi) {
			BufferedImage oldPreview = preview;
			this.preview = bi;
			firePropertyChangeListeners("preview", oldPreview, preview);
		}
	}

	public Dimension getSize() {
		return new Dimension(size.width, size.height);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		listeners.add(l);
	}

	/**
	 * Each listener gets its own event, and an exception from one is printed without stopping the
	 * others.
	 */
	private void firePropertyChangeListeners(String propertyName,
	        Object oldValue, Object newValue) {
		for (int i = 0; i < listeners.size(); i++) {
			PropertyChangeListener l = listeners.get(i);
			try {
				l.propertyChange(new PropertyChangeEvent(this, propertyName,
				        oldValue, newValue));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

	/**
	 * Returns the preview, or null if it isn't loaded yet. In that case, if the
	 * document names a preview image, a background thread is started to load
	 * it.
	 */
	public BufferedImage requestPreview() {
		// The fetch thread is created at most once per page. Later calls return null until
		// setPreview stores an image, and a failed fetch is not retried.
		if (this.preview != null) { return this.preview; }
		if (imageName != null) {
			synchronized (this) {
				if (this.fetchPreviewThread == null) {
					this.fetchPreviewThread = new Thread(
					        this.fetchPreviewRunnable,
					        "get preview for \"" + pageName + "\" from \""
					                + source.getPath() + "\"");
					this.fetchPreviewThread.start();
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Opens the source through XMLZipInputStream and walks the zip entries until one is named
	 * imageName, then decodes it with ImageIO. If no entry matches, reading fails or ImageIO
	 * returns null, preview stays null.
	 */
	private Runnable fetchPreviewRunnable = new Runnable() {
		public void run() {
			InputStream in = null;
			try {
				in = source.createInputStream();
				in = new XMLZipInputStream(in);
				ZipInputStream zipIn = new ZipInputStream(in);
				ZipEntry entry = zipIn.getNextEntry();
				while (entry != null) {
					if (entry.getName().equals(imageName)) {
						BufferedImage img = ImageIO.read(zipIn);
						setPreview(img);
						return;
					}
					entry = zipIn.getNextEntry();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Throwable t) {
					}
				}
			}
		}
	};
	private Thread fetchPreviewThread;

	/**
	 * Orders pages by source path, then by page number within the same path, so a sorted list
	 * groups each file's pages in page order.
	 */
	public int compareTo(PixiePage other) {
		int i = this.source.getPath().compareTo(other.source.getPath());
		if (i != 0) { return i; }
		return this.pageNumber - other.pageNumber;
	}
}
