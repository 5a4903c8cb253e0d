package com.t4l.slideshow;

import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.Cacheable;
import com.t4l.debug.Debugger;
import com.t4l.importFiles.DocumentPage;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Defines a canvas slide.
 *
 */
public class VisualCanvasSlide implements Slide {
    /**
     * Shared across slides and keyed weakly by page list identity; entries expire after one
     * second, so a later load may rebuild the canvases.
     */
    static Map<List<DocumentPage>,Map<DocumentPage,VisualCanvas>> cache = new MapMaker().expiration(1000, TimeUnit.MILLISECONDS).weakKeys().makeMap();
    private final DocumentPage page;
    private final List<DocumentPage> pageList;
    VisualCanvas canvas;
    /**
     * Creates a canvas slide.
     *
     * @param page         the document page to show
     * @param pageList     the list of pages loaded together with this page
     */
    public VisualCanvasSlide(DocumentPage page, List<DocumentPage> pageList) {
        this.page = page;
        this.pageList = pageList;
    }

    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#getWidth()
     */
    public int getWidth() {
        // Width and height force the canvas to load, so even size queries can trigger an import.
        uncache();
        return canvas.getWidth();
    }

    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#getHeight()
     */
    public int getHeight() {
        uncache();
        return canvas.getHeight();
    }

    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#paint(java.awt.Graphics, boolean)
     */
    public void paint(Graphics g, boolean topleft) {
        uncache();
        if (Debugger.isDebugging()) {
            System.out.println("VisualCanvasSlide "+canvas.getBounds());
        }
        canvas.paint(g,topleft);
    }

    /* (non-Javadoc)
     * @see com.t4l.awt.Cacheable#cache()
     */
    public void cache() {
        // Caching hands the canvas back to its own cache and drops the reference; the next access
        // reloads it through the shared map.
        if (canvas != null) {
            canvas.cache();
            canvas = null;
        }
    }

    /* (non-Javadoc)
     * @see com.t4l.awt.Cacheable#uncache()
     */
    public void uncache() {
        if (canvas != null) {
            return;
        }
        //
        // load the map of pages to canvases if not done so.
        // This allows different slides pulled out of different
        // pages on a document to get loaded in one shot.
        //
        synchronized(pageList) {
            Map<DocumentPage,VisualCanvas> canvasMap = getCanvasMap(pageList);
            canvas = canvasMap.get(page);
        }
        // Fails with a NullPointerException if the import gave no canvas for this page.
        canvas.uncache();
    }

    /**
     * Returns a map of document pages to visual canvases for a given
     * list of document pages.
     *
     * @param pageList     the list of document pages to get the canvases for
     * @return             a map of document pages -> visual canvases
     */
    private Map<DocumentPage,VisualCanvas> getCanvasMap(final List<DocumentPage> pageList) {
        // The entry is read once; null means it is absent or has expired.
        Map<DocumentPage,VisualCanvas> cached = cache.get(pageList);
        if (cached != null) {
            return cached;
        }
        System.out.println("getting canvas map from: "+page.source);
        List<DocumentNode> canvases = Lists.newArrayList();
        TaskDescription td = new TaskDescription();
        DocumentPage.getCanvasesToImport(pageList,canvases,td);
        //
        // convert the canvas list into a map for quick lookup.
        //
        Map<DocumentPage,VisualCanvas> pageToCanvas = Maps.newHashMap();
        // Pages and imported nodes are paired by position; extra items on either side and nodes
        // that are not canvases are skipped, leaving those pages unmapped.
        for (int i=0;i<pageList.size() && i<canvases.size();i++) {
            DocumentNode node = canvases.get(i);
            if (node instanceof VisualCanvas) {
                pageToCanvas.put(pageList.get(i),(VisualCanvas)node);
            }
        }
        cache.put(pageList, pageToCanvas);
        return pageToCanvas;
    }

    /* (non-Javadoc)
     * @see com.t4l.awt.Cacheable#getCacheState()
     */
    public Cacheable.CacheState getCacheState() {
        // Holding a canvas means the slide is loaded, reported as UNCACHED; null means CACHED.
        return canvas != null ? Cacheable.CacheState.UNCACHED : Cacheable.CacheState.CACHED;
    }

    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#getAudioEntry()
     */
    public AudioEntry getAudioEntry() {
        uncache();
        return canvas.getAudioEntry();
    }

    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#getSlideHashCode()
     */
    public long getSlideHashCode() {
        // Equal pages give equal slide hash codes.
        return page.hashCode();
    }

    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#getName()
     */
    public String getName() {
        return MiscIO.getFileNameWithoutSuffix(page.source.getName())+": "+page.pageName;
    }

    public String getAlphabeticalID() {
        String number = page.pageNumber+"";
        // Zero-pads the page number to six digits so ids sort alphabetically in page order, e.g.
        // 42 becomes "000042".
        while (number.length() < 6) {
            number = "0"+number;
        }
        return MiscIO.getFileNameWithoutSuffix(page.source.getName())+": "+number;
    }

}
