package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.awt.Cacheable;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.MetaInfo;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.xml.DomFactory;
import com.t4l.xml.DomUtils;
import com.t4l.xml.XMLZipInputStream;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defines a Wixie slide.
 *
 */
public class WixieSlide implements Slide {
    /**
     * Width and height come from the preview, so they are returned without loading the image.
     */
    final Dimension size;
    final IOLocation source;
    /**
     * Zip entry holding the preview image, read when no temp copy exists.
     */
    final String thumbnailEntryName;
    final String name;
    /**
     * In-memory image; null is reported as the CACHED state.
     */
    transient BufferedImage img = null;
    /**
     * Temp copy written by the first cache() that has an image; later cache() calls keep it rather
     * than rewrite it.
     */
    File cachedFile;
    /**
     * Zip entry of the page's XML, taken from the preview's reference value and parsed for the
     * sound.
     */
    final String canvasEntryName;
    int pageIndex;
    
    /**
     * Creates a Wixie slide
     * 
     * @param child        the Wixie file
     * @param pageIndex    the index of the page
     * @param preview      the preview info of the page
     */
    public WixieSlide(File child, int pageIndex, MetaInfo.Preview preview) {
        this.source = new FileLocation(child);
        this.pageIndex = pageIndex;
        this.size = preview.getImageSize();
        this.thumbnailEntryName = preview.getImageName();
        this.name = preview.getName();
        this.canvasEntryName = (String)preview.getValue("reference");
    }
    
    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#getWidth()
     */
    public int getWidth() {
        return size.width;
    }

    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#getHeight()
     */
    public int getHeight() {
        return size.height;
    }

    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#paint(java.awt.Graphics, boolean)
     */
    public void paint(Graphics g, boolean topleft) {
        // Loads img from the temp copy or the zip before drawing it at the origin.
        uncache();
        g.drawImage(img,0,0,null);
    }
    
    
    /* (non-Javadoc)
     * @see com.t4l.awt.Cacheable#cache()
     */
    public void cache() {
        // With nothing in memory, any existing temp copy is left untouched.
        if (img == null) {
            return;
        }
        try {
            // If a temp copy already exists the image is not saved again, yet the finally block
            // still checks it in and drops it.
            if (cachedFile != null) {
                return;
            }
            cachedFile = FileManager.createTempFile(-1,
                    null,
                    "wixieslide",MiscAWT.getTempImageExt(),
                    true);
            MiscAWT.cache(img,cachedFile);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after an IOException, so the image leaves memory even
            // when it could not be saved.
            ImageUtilities.checkinImage(img);
            img = null;
        }
    }

    /* (non-Javadoc)
     * @see com.t4l.awt.Cacheable#uncache()
     */
    public void uncache() {
        try {
            if (cachedFile != null) {
                // A copy made by cache() takes priority over rereading the zip.
                img = MiscAWT.uncache(null,cachedFile);
            } else {
                InputStream in = null;
                try {
                    in = source.createInputStream();
                    in = XMLZipInputStream.read(in,thumbnailEntryName);
                    img = ImageIO.read(in);
                } finally {
                    in.close();
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped so paint and
            // other callers need no throws clause.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.t4l.awt.Cacheable#getCacheState()
     */
    public Cacheable.CacheState getCacheState() {
        return img == null ? Cacheable.CacheState.CACHED : Cacheable.CacheState.UNCACHED;
    }

    /**
     * Set as the search begins, so later calls, even after a failed search, return the stored
     * audioEntry without reparsing.
     */
    private transient boolean searchedForSound = false;
    private transient AudioEntry audioEntry = null;
    
    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#getAudioEntry()
     */
    public AudioEntry getAudioEntry() {
        if (!searchedForSound) {
            synchronized(this) {
                searchedForSound = true;
                String soundEntryName = null;
                InputStream in = null;
                try {
                    try {
                        in = source.createInputStream();
                        in = XMLZipInputStream.read(in,canvasEntryName);
                        Document doc = DomFactory.parse(in);
                        // Scans every property element under the root for a soundURL key, compared
                        // case-insensitively.
                        NodeList nodes = DomUtils.getAllNamedNode(doc.getDocumentElement(),"property");
                        for (int i=0;i < nodes.getLength();i++) {
                            Node node = nodes.item(i);
                            NamedNodeMap attribs = node.getAttributes();
                            String key = attribs.getNamedItem("key").getTextContent();
                            if ("soundURL".equalsIgnoreCase(key)) {
                                Node firstChild = node.getFirstChild();
                                String v = firstChild.getNodeValue();
                                if (v.startsWith("project://")) {
                                    v = v.substring("project://".length());
                                    soundEntryName = v;
                                    break;
                                }
                            }
                        }
                    } finally {
                        in.close();
                    }
                    //
                    // if we have a sound entry name, let's try to load the sound file.
                    //
                    if (soundEntryName != null) {
                        in = null;
                        // The XML stream is closed by now, so a new one is opened to extract the
                        // sound entry.
                        try {
                            // The temp file keeps the entry's suffix, e.g. wav for sounds/a.wav.
                            String ext = MiscIO.getSuffix(soundEntryName);
                            File soundFile = FileManager.createTempFile(-1,
                                    null,
                                    "slideSound",ext,
                                    true);
                            FileOutputStream fileOut = new FileOutputStream(soundFile);
                            MiscIO.readInputStream(fileOut,
                                    XMLZipInputStream.read(in = source.createInputStream(),soundEntryName),
                                    null,-1);
                            fileOut.close();
                            audioEntry = new AudioEntry(soundFile);
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return audioEntry;
    } 
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Slides where no sound was found have no file to delete.
        if (audioEntry != null) {
            audioEntry.getFile().delete();
        }
    }
    
    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#getSlideHashCode()
     */
    public long getSlideHashCode() {
        // Path hash fills the upper 32 bits and the name hash is added; path hash 1 and name hash
        // 2 give 4294967298, while a negative name hash, being sign-extended, lowers the upper
        // half by one.
        return ((long)source.getPath().hashCode() << 32) + name.hashCode();
    }

    /* (non-Javadoc)
     * @see com.t4l.slideshow.Slide#getName()
     */
    public  String getName() {
        return name;
    }

    public String getAlphabeticalID() {
        // Zero-pads to six digits so IDs sort by page as text, e.g. 42 gives 000042; longer
        // numbers stay unpadded.
        String number = pageIndex+"";
        while (number.length() < 6) {
            number = "0"+number;
        }
        // The file name without suffix comes first, grouping a file's pages together.
        return MiscIO.getFileNameWithoutSuffix(source.getName())+": "+number;
    }

}
