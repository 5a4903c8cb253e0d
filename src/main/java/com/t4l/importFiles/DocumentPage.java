/*
 * Turns import sources (single image files, archived documents read from a stream, or HTML
 * archives in a directory) into a list of DocumentPage entries, and later turns those entries into
 * document nodes for import. A DocumentPageSource subclass fills the list through getPages,
 * reading MetaInfo previews whenever the source is not a plain image. getNodesToImport then parses
 * each source once and keeps the parsed document in a table while later pages still refer to it.
 * For each page it adds the matching image, canvas, animation or group canvas to the destination.
 * Thumbnails call requestPreview, which starts a background thread at most once per page; that
 * thread loads the preview and notifies the page's listeners, which repaint the thumbnail.
 */
package com.t4l.importFiles;

import com.google.common.collect.Lists;
import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.error.ErrorManager;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.image.NoIcon;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ThumbnailComponent;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.animation.VisualTreeAnimation;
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
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One importable page: the location it comes from, its index within that source, an optional
 * preview image, and listeners told when the preview changes; pages sort by source path, then page
 * number.
 */
public class DocumentPage implements Comparable<DocumentPage> {

    /**
     * A named producer of pages; the constructor rejects a null name with a NullPointerException.
     */
    public static abstract class DocumentPageSource {

	protected String name;

	DocumentPageSource(String name) {
	    if (name == null)
		throw new NullPointerException();
	    this.name = name;
	}

	public String getName() {
	    return name;
	}

	/**
	 * Appends this source's pages to dest; if cancellable is a TaskDescription, each page name is
	 * shown as its note.
	 */
	public abstract void getPages(List<DocumentPage> dest,
		Cancellable cancellable);

	/**
	 * Walks the previews in order, and the preview type decides what becomes a page. Example for a
	 * Share creator with previews [chapter, canvas, canvas, chapter]: the first chapter is skipped
	 * because canvasCtr is 0, the canvases become pages 0 and 1, and the second chapter ends the
	 * loop.
	 */
	void getPages(MetaInfo info, IOLocation src, List<DocumentPage> dest,
		Cancellable cancellable) {
	    // A throwaway TaskDescription is used when the caller has none, so the note updates below
	    // need no null checks.
	    TaskDescription taskDescription = (cancellable instanceof TaskDescription) ? (TaskDescription) cancellable
		    : new TaskDescription();
	    taskDescription.setIndeterminate(true);

	    Iterator<MetaInfo.Preview> previews = info.getPreviews();
	    int ctr = 0;
	  
	    
	    // The creator is matched as a case-insensitive substring, so any creator text containing
	    // "frames" counts.
	    boolean fromFrames=info.getValue("creator")!=null &&
	    		info.getValue("creator").toString().toLowerCase().contains("frames");
	    boolean fromShare=info.getValue("creator")!=null &&
	    		info.getValue("creator").toString().toLowerCase().contains("share");
		    
	    // ctr numbers every page created, including chapter pages from Frames, while canvasCtr
	    // counts only canvas pages.
	    int canvasCtr=0;
	    
	    while (previews.hasNext()) {
		MetaInfo.Preview p = previews.next();
		if (!("chapter".equals(p.getType()))) {
		    // An untyped preview becomes a page only when it is the last preview left; untyped
		    // previews earlier in the list are skipped.
		    boolean onlyOneCanvas = p.getType() == null
			    && !previews.hasNext();
		    if (onlyOneCanvas
			    || "canvas".equals(p.getType())) {
			DocumentPage page = new DocumentPage(src, p,
				ctr++);
			// Replaces the location name set by the constructor with this source's display name.
			page.sourceName = name;
			taskDescription.setNote(page.pageName);
			dest.add(page);
			canvasCtr++;
		    }
		} else {
		    if (fromFrames) {
			// documents from Frames: the chapter itself becomes a page
			DocumentPage page = new DocumentPage(src, p,
				ctr++);
			dest.add(page);
		    } else if(fromShare && canvasCtr>0) {
		    	// documents from Share: stop at a chapter once canvases were collected
		    	break;
		    }
		}
	    }
	}
    }

    /**
     * Source backed by a single location; a null name falls back to the location's own name.
     */
    public static class FileLocationSource extends DocumentPageSource {

	IOLocation file;

	public FileLocationSource(File file, String name) {
	    this(new FileLocation(file), name);
	}

	public FileLocationSource(IOLocation loc, String name) {
	    super((name == null) ? loc.getName() : name);
	    this.file = loc;
	}

	public IOLocation getFile() {
	    return file;
	}

	public void getPages(List<DocumentPage> dest, Cancellable cancellable) {
	    // The suffix alone decides the route: a readable image type yields one page numbered 0,
	    // and anything else is opened as an archive.
	    String suffix = MiscIO.getSuffix(file.getName(), true);
	    if (ImageUtilities.supportsReadingFileType(suffix)) {
		Dimension size = null;

		// size stays null, so the thumbnail placeholder falls back to 256 by 256.
		DocumentPage page = new DocumentPage(file, name, 0, size);
		dest.add(page);
	    } else { // not an image - try to read it as a pixie doc
		InputStream in = null;
		MetaInfo info = null;
		try {
		    in = file.createInputStream();
		    
		    // Wixie extensions use their own metadata reader, and every other archive uses the
		    // generic one.
		    if(WixieDocumentParser.acceptsExtension(suffix)) {
			info = WixieMetaInfo
			.fromStreamArchive(in, cancellable);
		    } else { 
			 info = MetaInfo.fromStreamArchive(in, cancellable);		    
		    }
		    getPages(info, file, dest, cancellable);
		} catch (Exception e) {
		    // A read failure is printed and leaves dest with only the pages added before the
		    // error, possibly none.
		    e.printStackTrace();
		} finally {
		    // The stream is closed on both success and failure, and errors from close are ignored.
		    if (in != null)
			try {
			    in.close();
			} catch (Exception e) {
			}
		}
	    }
	}
    }

    /**
     * Source backed by a directory holding an HTML archive; the name is passed through as given.
     */
    public static class DirLocationSource extends DocumentPageSource {

	IOLocation dir;

	public DirLocationSource(IOLocation loc, String name) {
	    super(name);
	    this.dir = loc;
	}

	public IOLocation getDirectory() {
	    return dir;
	}

	public void getPages(List<DocumentPage> dest, Cancellable cancellable) {
	    try {
		MetaInfo info = MetaInfo.fromHTMLArchive(dir, cancellable);
		getPages(info, dir, dest, cancellable);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Runs getNodesToImport and keeps only canvases: images are wrapped in a new canvas that takes
     * the image's name, existing canvases pass through, and every other node type is dropped.
     */
    public static void getCanvasesToImport(
	    List<? extends DocumentPage> pages, List<? super DocumentNode> dest,
	    TaskDescription taskDescription) {

	List<DocumentNode> tempDest = Lists.newArrayList();
	getNodesToImport(pages, tempDest, taskDescription);
	for (DocumentNode node : tempDest)
	    if (node instanceof VisualImage) {
		VisualCanvas canvas = Pixie.createCanvas((VisualImage) node);
		canvas.setName(node.getName());
		dest.add(canvas);
	    } else if (node instanceof VisualCanvas) {
		dest.add(node);
	    }
    }

    /**
     * Converts pages into nodes in list order. Pages that share a source reuse one parsed
     * document, so a multi-page file is parsed once, not once per page.
     */
    public static void getNodesToImport(
	    List<? extends DocumentPage> pages, List<? super DocumentNode> dest,
	    TaskDescription taskDescription) {

	// docTable holds parsed documents still needed by later pages; damaged holds sources that
	// failed, so their remaining pages are skipped without parsing again.
	Hashtable<IOLocation, DocumentNode> docTable = new Hashtable<IOLocation, DocumentNode>();
	HashSet<IOLocation> damaged = new HashSet<IOLocation>();

	taskDescription.setMaximum(pages.size());
	taskDescription.setIndeterminate(false);

	// lazy loading is switched off while importing and restored afterwards

	boolean lazyLoad = (PreferenceManager.roaming == null) ? true
		: PreferenceManager.roaming.getBoolean(
			"lazyLoad", true);
	if (PreferenceManager.roaming != null)
	    PreferenceManager.roaming.setBoolean("lazyLoad", false);

	int index = 0;
	try {
	while(index < pages.size()) {
	    DocumentPage page = pages.get(index);
	    // Cancellation is checked before each page is processed.
	    taskDescription.checkCancellation();
	    taskDescription.setProgress(index);
	    taskDescription.setNote(Strings.Get(
		    "PixieImportDialog.readingPageText", page.pageName));

	    if (!damaged.contains(page.source)) {
		DocumentNode node = docTable.get(page.source);

		// if we haven't seen this source yet, parse it
		if (node == null) {
		    try {
			node = createNode(page.source, page.pageName,
				page.pageNumber, taskDescription);
			// Results that are a single VisualCanvas are never kept, so another page from the same
			// source parses it again.
			if(!(node instanceof VisualCanvas))
			   // single canvases are not reused for later pages
			    docTable.put(page.source, node);
		    } catch (Exception e) {
			e.printStackTrace();
			damaged.add(page.source);
		    }
		}

		if (node != null) {
		    if (node instanceof VisualImage) {
			if (page.pageName != null)
			    node.setName(page.pageName);
			dest.add(node);
		    } else if (node instanceof VisualCanvas) {
			VisualCanvas canvas = (VisualCanvas) node;
			if (page.pageName != null)
			    canvas.setName(page.pageName);
			dest.add(canvas);
		    } else if (node instanceof Pixie3Document) {
			Pixie3Document doc = (Pixie3Document) node;
			VisualCanvasGroup group = doc
				.getPixiePageGroup();
			VisualCanvas canvas = group
				.getCanvas(page.pageNumber);
			// The clone is added instead of the group's own canvas, so the cached document can
			// later be released without affecting what was imported.
			dest.add((VisualCanvas) canvas.cloneNode());
		    } else if (node instanceof VisualTreeAnimation) {
			VisualTreeAnimation anim = (VisualTreeAnimation) node;
			if (page.pageName != null) {
			    anim.getVisualCanvasGroup().setName(page.pageName);
			}

			dest.add(anim);
		    } else if (node instanceof VisualCanvasGroup) {
			boolean consumed = false;
			// pages not described by metadata from a WB file: import all canvases at once
			if (!page.fromMeta && page.source !=null) {
			    String suffix = MiscIO.getSuffix(page.source.getPath(),
			    true);
			    if(Tech4Learning.getWBFileFilter().acceptsExtension(suffix)) {
		        	VisualCanvasGroup vcg = (VisualCanvasGroup)node;
		        	// the top level group is just a wrapper for this whole project
		        	VisualCanvas vc[];
		        	if(vcg.getChildAt(0) instanceof VisualCanvasGroup){
			        	// for projects, add the canvases of the nested group
		        		vcg = (VisualCanvasGroup)vcg.getChildAt(0);
		        		vc = vcg.getCanvases();
		        	} else {
		        		vc = vcg.getCanvases();
		        	}
	
		        	for(VisualCanvas c : vc) {
		        		dest.add(c);
		        	}
		        	consumed = true;
		        }		    	
			}

			// Otherwise exactly one canvas is added, chosen by this page's number.
			if (!consumed) {
			    VisualCanvasGroup vcg = (VisualCanvasGroup) node;
			    dest.add(vcg.getCanvas(page.pageNumber));
			}
			
		    } else {
			// An unsupported type marks the source damaged, which also forces the release step
			// below for this node.
			damaged.add(page.source);
			RuntimeException e = new RuntimeException(
				"unsupported document type \""
					+ node.getClass().getName() + "\"");
			e.printStackTrace();
		    }

		    // release the document once no later page needs it
			if (!morePagesFromSource(pages, index) || damaged.contains(page.source)) {
				// Example with pages [A0, A1, B0]: at index 0 A has a later page, so it stays in
				// docTable; at index 1 none remain, so A is cached and removed.
				node.cache();
				docTable.remove(page.source);
			}
		}
	    }

	    index++;
	}
	} finally {
	// Runs even when cancellation or a parse error escapes the loop, so the user's lazyLoad
	// setting is always put back.
	if (PreferenceManager.roaming != null) {
	    PreferenceManager.roaming.setBoolean("lazyLoad",
		    lazyLoad);
	}
	}
    } // end getNodesToImport
    
    /**
     * Scans only the entries after currentIndex and compares sources with equals, so the list need
     * not be sorted.
     */
    private static boolean morePagesFromSource(
    		List<? extends DocumentPage> array,
    		int currentIndex) {
    	int index=currentIndex+1;
    	while (index<array.size()) {
    		if(array.get(index).source.equals(array.get(currentIndex).source))
    			return true;
    		index++;
    	}
    	return false;
    }

    /**
     * Picks a parser by suffix. Images load from the file when file-backed and otherwise from the
     * URL, Wixie files are parsed with the requested page as target, and everything else goes
     * through DocumentParser.
     */
    private static DocumentNode createNode(IOLocation source, String pageName,
	    int pageNumber, Cancellable cancellable) throws Exception {
	String suffix = MiscIO.getSuffix(source.getName(), true);

	if (ImageUtilities.supportsReadingFileType(suffix)) {
	    if (source instanceof FileLocation) {
		FileLocation fl = (FileLocation) source;
		return new VisualImage(fl.getFile(), null);
	    } else {
		BufferedImage img = ImageUtilities.createBufferedImage(source
			.getURL());
		return new VisualImage(img);
	    }
	} else if (WixieDocumentParser.acceptsExtension(suffix)) {
	    WixieDocumentParser wdp = null;
	    if (source instanceof FileLocation) {
		FileLocation fl = (FileLocation) source;
		wdp = new WixieDocumentParser(fl.getFile());
	    } else {
		wdp = new WixieDocumentParser(source.getURL());
	    }
	    wdp.setTargetPageIndex(pageNumber);
	    return wdp.parse(cancellable);
	} else {
	    // other documents go through the generic DocumentParser
	    InputStream in = null;
	    try {
		DocumentParser parser = new DocumentParser();
		DocumentNode node = null;
		if (source instanceof K12ShareProjectLocation) {
		    // K12Share locations get their own TaskDescription, cancelled by a listener on the
		    // caller's cancellable, so cancelling the import also stops this parse.
		    TaskDescription taskDescription = new TaskDescription();
		    taskDescription.setIndeterminate(true);
		    cancellable.addCancelListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
			    taskDescription.cancel();

			}
		    });

		    node = parser.parse(null, source, taskDescription, false,
			    false);
		} else {
		    in = source.createInputStream();
		    node = parser.parse(in, source.toString(), cancellable);
		}
		return node;
	    } finally {
		if (in != null)
		    try {
			in.close();
		    } catch (Throwable t) {
			t.printStackTrace();
		    }
	    }
	}
    }

    public final IOLocation source;
    /**
     * Set only from metadata; when present, the preview fetch reads it instead of the source.
     */
    public final URL previewURL; // preview image URL, or null if none
    public final String pageName;
    /**
     * Archive entry name of the preview image; a null value means requestPreview never starts a
     * fetch.
     */
    final String imageName;
    public String sourceName;
    public final int pageNumber;
    /**
     * True only when the page came from a typed metadata preview; getNodesToImport uses false to
     * import WB projects whole.
     */
    public final boolean fromMeta;
    /**
     * Id from the metadata preview, or -1 for pages built without metadata.
     */
    final long pageObjectID;

    /**
     * Null until a preview is supplied or fetched; setPreview replaces it and notifies listeners.
     */
    BufferedImage preview;
    Dimension size; // size of the preview image

    /**
     * Builds a page from a metadata preview; an unnamed preview takes the source name with its
     * suffix removed.
     */
    private DocumentPage(IOLocation source, MetaInfo.Preview preview, int index) {
	this.source = source;
	this.sourceName = source.getName();
	this.pageName = (preview.getName() == null) ? MiscIO
		.getFileNameWithoutSuffix(sourceName) : preview.getName();
	this.pageNumber = index;
	this.preview = preview.getImage();
	this.previewURL = preview.getURL();
	this.size = preview.getImageSize();
	this.pageObjectID = preview.getID();
	this.imageName = preview.getImageName(); // may deliver null
	this.fromMeta = preview.getType() != null;
    }

    /**
     * Builds a page without metadata. imageName equals pageName, so requestPreview can still start
     * a fetch, and previewURL is null, so that fetch reads the source itself; size is copied.
     */
    private DocumentPage(IOLocation source, String pageName, int pageNumber,
	    Dimension size) {
	this.source = source;
	this.sourceName = source.getName();
	this.pageName = pageName;
	this.pageNumber = pageNumber;
	this.pageObjectID = -1;
	this.imageName = pageName;
	this.size = (size == null) ? null : new Dimension(size.width,
		size.height);
	this.fromMeta = false;
	this.previewURL = null;
    }

    /**
     * Returns the canvas's position within its parent, or 0 when it has no parent.
     */
    private static int getIndex(VisualCanvas vc) {
	DocumentNode n = vc.getParent();
	if (n == null)
	    return 0;
	return n.getIndex(vc);
    }

    public String toString() {
	return "DocumentPage[ src = \"" + source + "\", pageNumber = "
		+ pageNumber + ", pageName = \"" + pageName + "\"]";
    }

    protected PageThumbnailComponent createThumbnail(int width) {
	PageThumbnailComponent thumbnail = new PageThumbnailComponent(this, width);

	return thumbnail;
    }

    /**
     * White placeholder images shared by all pages, keyed by scaled size, so each size is drawn
     * only once.
     */
    private static Hashtable<Dimension, BufferedImage> EMPTY_THUMBNAILS = new Hashtable<Dimension, BufferedImage>();

    class PageThumbnailComponent extends ThumbnailComponent {

	private static final long serialVersionUID = 1L;
	int width;
	BufferedImage img;

	/**
	 * Starts the preview fetch and repaints on any property change of the page. The square buffer
	 * is 8 pixels smaller than width to match the 4-pixel insets, and the preferred height adds 20
	 * pixels.
	 */
	public PageThumbnailComponent(DocumentPage pg, int width) {
	    super();
	    this.width = width;
	    this.img = new BufferedImage(width - 8, width - 8,
		    BufferedImage.TYPE_INT_ARGB);
	    DocumentPage.this
		    .addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
			    PageThumbnailComponent.this.repaint();
			}
		    });

	    Dimension d = new Dimension(width, width + 20);
	    setInsets(new Insets(4, 4, 4, 4));
	    setPreferredSize(d);

	    DocumentPage.this.requestPreview();
	}

	public DocumentPage getPage() {
	    return DocumentPage.this;
	}

	public String getText() {
	    return pageName;
	}

	/**
	 * Returns the preview if it is loaded, and the white placeholder otherwise.
	 */
	public BufferedImage[] getImages() {
	    BufferedImage p = requestPreview();
	    if (p != null)
		return new BufferedImage[] { p };

	    return new BufferedImage[] { getMissingPreviewImage() };
	}

	private BufferedImage getMissingPreviewImage() {
	    Dimension size = DocumentPage.this.getSize();
	    if (size == null)
		size = new Dimension(256, 256);

	    // Scales the longer side to 256 and keeps the shorter side at least 1; for 800 by 600 the
	    // height becomes 600*256/800 = 192.
	    if (size.width > size.height) {
		size.height = Math.max(size.height * 256 / size.width, 1);
		size.width = 256;
	    } else {
		size.width = Math.max(size.width * 256 / size.height, 1);
		size.height = 256;
	    }

	    // Dimension compares by width and height, so pages of equal scaled size share one cached
	    // image.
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
     * Fires only when the reference changes, and it runs on the fetch thread, so listeners are
     * called from that thread.
     */
    protected void setPreview(BufferedImage bi) {
	if (preview != bi) {
	    BufferedImage oldPreview = preview;
	    preview = bi;
	    firePropertyChangeListeners("preview", oldPreview, preview);
	}
    }

    /**
     * Returns a copy, so the caller can resize it without changing the stored size.
     */
    private Dimension getSize() {
	if (size == null)
	    return null;
	return new Dimension(size.width, size.height);
    }

    Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

    public void addPropertyChangeListener(PropertyChangeListener l) {
	listeners.add(l);
    }

    /**
     * Each listener gets its own event, and an exception in one listener is printed without
     * stopping the rest.
     */
    private void firePropertyChangeListeners(String propertyName,
	    Object oldValue, Object newValue) {
	for (int index = 0; index < listeners.size(); index++) {
	    PropertyChangeListener l = listeners
		    .get(index);
	    try {
		l.propertyChange(new PropertyChangeEvent(this, propertyName,
			oldValue, newValue));
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    static BufferedImage brokenImage = null;

    /**
     * Built once from the look-and-feel icon "html.missingImage"; if that fails, a 64 by 64 image
     * with a NoIcon drawn at 16,16 is used instead.
     */
    private BufferedImage getBrokenImage() {
	if (brokenImage == null) {
	    try {
		Icon icon = UIManager.getIcon("html.missingImage");
		BufferedImage bi = new BufferedImage(icon.getIconWidth(),
			icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		brokenImage = bi;
	    } catch (Exception e) {
		ErrorManager.println(e);

		BufferedImage bi = new BufferedImage(64, 64,
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		new NoIcon(32, 32, 3, Color.gray, Color.lightGray).paintIcon(
			null, g, 16, 16);
		g.dispose();
		brokenImage = bi;
	    }
	}
	return brokenImage;
    }

    /**
     * Loads the preview in one of three ways: from previewURL, from the source itself when it is a
     * readable image, or from the archive entry named imageName. When XMLZipInputStream returns
     * null for that entry, the broken-image picture is used.
     */
    private Runnable fetchPreviewRunnable = new Runnable() {

	public void run() {
	    if (DocumentPage.this.previewURL != null) {
		setPreview(ImageUtilities
			.createBufferedImage(DocumentPage.this.previewURL));
	    } else {
		String suffix = MiscIO.getSuffix(source.getName(), true);
		if (ImageUtilities.supportsReadingFileType(suffix)) {
		    BufferedImage img = ImageUtilities
			    .getPreviewImage(DocumentPage.this.source.getURL());
		    setPreview(img);
		} else {
		    WixieDocumentParser.acceptsExtension(suffix);
		    InputStream in = null;
		    try {
			in = DocumentPage.this.source.createInputStream();

			in = XMLZipInputStream.read(in, imageName);

			BufferedImage img = null;
			if (in == null)
			    img = getBrokenImage();
			else
			    img = ImageIO.read(in);

			setPreview(img);
		    } catch (Exception e) {
			e.printStackTrace();
		    } finally {
			if (in != null)
			    try {
				in.close();
			    } catch (Throwable t) {
			    }
		    }
		}
	    }
	}
    };

    private Thread fetchPreviewThread;

    /**
     * Returns the loaded preview, or null while one is pending. The fetch thread is created under
     * the lock only when none exists yet, and the image arrives later through setPreview.
     */
    public BufferedImage requestPreview() {
	if (preview != null)
	    return preview;

	if (imageName != null) {
	    synchronized (this) {
		if (fetchPreviewThread == null) {
		    fetchPreviewThread = new Thread(
			    fetchPreviewRunnable,
			    "get preview for \"" + pageName + "\" from \""
				    + source.getPath() + "\"");
		    fetchPreviewThread.start();
		    return null;
		}
	    }
	}

	return null;
    }

    /**
     * Orders by source path first, then by page number within the same path.
     */
    public int compareTo(DocumentPage other) {
	int i = source.getPath().compareTo(other.source.getPath());
	if (i != 0)
	    return i;
	return pageNumber - other.pageNumber;
    }
}
