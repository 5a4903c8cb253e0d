/*
 * Keeps scaled preview images of one canvas as temporary image files, keyed per animation tick,
 * and repaints them when they are missing, too small or invalidated. getThumbnail reads a cached
 * file into the caller's image if it is large enough. Otherwise it paints the canvas into that
 * image outside the lock, then caches the result, and it starts again if an invalidation happened
 * in the meantime. A listener on the canvas's "dirty" property discards the cached files. Clones
 * share CachedImageFile objects, and each file is deleted only when its last consumer leaves. Map
 * access is guarded by a one-permit semaphore with a one-second timeout, and calls that cannot get
 * the permit return without acting.
 */
package com.t4l.visual;

import com.t4l.awt.MiscAWT;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.WeaklyReferencedPropertyChangeListener;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VisualCanvasThumbnail {

    /**
     * The thumbnail is held only through a WeakReference, so this listener does not keep it
     * reachable. Once the thumbnail is collected, events are ignored.
     */
    static private class DirtyListener extends WeaklyReferencedPropertyChangeListener<VisualCanvas> {
  WeakReference<VisualCanvasThumbnail> thumbnailRef;
  public DirtyListener(VisualCanvasThumbnail thumbnail) {
      super(thumbnail.getCanvas());
      thumbnailRef = new WeakReference<VisualCanvasThumbnail>(thumbnail);
  }

  public void propertyChange(VisualCanvas canvas, 
       PropertyChangeEvent e) {
      // Only a change of "dirty" to true drops cached images; a change to false, or to any other
      // property, is ignored.
      if ("dirty".equals(e.getPropertyName())) {
    if (Boolean.TRUE.equals(e.getNewValue())) {
        VisualCanvasThumbnail thumbnail = thumbnailRef.get();
        if (thumbnail != null)
      thumbnail.invalidate();
    }
      }
  }
    }

    /**
     * One temporary image file, shared by every thumbnail listed as a consumer (an original and
     * its clones). When the consumer set empties, the file is deleted and the field is set to
     * null, after which cache, uncache and addConsumer throw IllegalStateException.
     */
    private static class CachedImageFile {
  private File file;
  Set<WeakReference<VisualCanvasThumbnail>> consumers = new HashSet<WeakReference<VisualCanvasThumbnail>>();
  long lastWritten;
  Dimension dimensions;

  CachedImageFile() {
      // The checked IOException from creating the temp file is rethrown as an unchecked exception
      // with it as the cause.
      try {
    file = FileManager.createTempFile(-1, null, "thumbnail", MiscAWT.getTempImageExt(), true);
      } catch (IOException ioe) {
    RuntimeException e = new RuntimeException();
    e.initCause(ioe);
    throw e;
      }
  }

  /**
   * The lock covers only the disposed check, the timestamp and the recorded size; the slow write
   * runs outside it on the path captured here. lastWritten is what deleteFileImages(long) compares
   * with its cutoff.
   */
  void cache(BufferedImage img) throws IOException {
      File filePtr;

      synchronized(consumers) {
    if (file == null) throw new IllegalStateException("this cached image has already been disposed");
    lastWritten = System.currentTimeMillis();
    filePtr= file;

    dimensions = new Dimension(img.getWidth(), img.getHeight());
      }

      MiscAWT.cache(img, filePtr);
  }

  void uncache(BufferedImage dest) throws IOException {
      File filePtr;

      synchronized(consumers) {
    if (file == null) throw new IllegalStateException("this cached image has already been disposed");
    filePtr = file;
      }

      MiscAWT.uncache(dest, filePtr);
  }

  /**
   * Returns a copy, so callers cannot change the stored size. Before any cache call the size is
   * 0x0, which never covers a positive requested size.
   */
  public Dimension getDimensions() {
      if (dimensions == null) {
    return new Dimension(0, 0);
      } else {
    return new Dimension(dimensions.width, dimensions.height);
      }
  }

  /**
   * Duplicates are found by the identity of the referenced thumbnail, so a thumbnail is listed at
   * most once.
   */
  void addConsumer(VisualCanvasThumbnail t) {
      if (t == null) throw new NullPointerException();
      if (file == null) throw new IllegalStateException("this cached image has already been disposed");
      synchronized(consumers) {
    Iterator<WeakReference<VisualCanvasThumbnail>> iter = consumers.iterator();
    WeakReference<VisualCanvasThumbnail> ref;
    while(iter.hasNext() ){
        ref = iter.next();
        if (ref.get() == t) return;
    }
    consumers.add(new WeakReference<VisualCanvasThumbnail>(t));
      }
  }

  /**
   * Removes every entry whose referent is t. If the set is then empty, the file is detached under
   * the lock and deleted outside it; a failed delete throws RuntimeException, and the field is
   * already null at that point.
   */
  void removeConsumer(VisualCanvasThumbnail t) {
      File fileToDelete = null;
      synchronized(consumers) {
    Iterator<WeakReference<VisualCanvasThumbnail>> iter = consumers.iterator();
    WeakReference<VisualCanvasThumbnail> ref;
    while(iter.hasNext() ){
        ref = iter.next();
        if (ref.get() == t) iter.remove();
    }
    if (consumers.size() == 0) {
        fileToDelete = file;
        file = null;
    }
      }
      if (fileToDelete != null) {
            if (!fileToDelete.delete()) {
                throw new RuntimeException(
              "failed to delete " + fileToDelete.getAbsolutePath());
            }
      }
  }

    }


    /**
     * Shared, mutable upper bound on thumbnail width and height, read from roaming preferences
     * with a default of 100. The constructors, validateSize and getThumbnail only ever raise it,
     * and every thumbnail sized afterwards sees the new value.
     */
    public static int MAX_THUMBNAIL_DIMENSION = PreferenceManager.roaming.getInt("default.thumbnail.max.dimension", 100);

    /**
     * Current target size, derived from the canvas proportions and MAX_THUMBNAIL_DIMENSION, or set
     * directly by the three-argument constructor.
     */
    int imageWidth;
    int imageHeight;

    /**
     * Cached files keyed by getMapKey: milliseconds of the tick for an animated canvas, otherwise
     * the single default tick.
     */
    private Map<Number, CachedImageFile> fileImageMap = new Hashtable<Number, CachedImageFile>();

    // Constrain to only one thread reading/writing the thumbnail
    private static final int PERMIT_COUNT = 1;
    private Semaphore semaphore = new Semaphore(PERMIT_COUNT);
    /**
     * Records the thread that took the permit, so the same thread can call acquirePermit again
     * without waiting.
     */
    private Thread permitHolder;
    /**
     * True after setThumbnail. A stored image is then returned at any requested size, and
     * validateSize does not resize. deleteFileImages and painting clear it.
     */
    private boolean manuallyDefined=false;

    /**
     * Held weakly so a thumbnail does not keep its canvas alive; getThumbnail and validateSize do
     * nothing once the canvas is collected.
     */
    private final WeakReference<VisualCanvas> canvasRef;

    /**
     * Counts invalidations, so a painter can tell whether the cache was invalidated while it painted.
     */
    private int invalidationCount;

    /**
     * The size comes from Scaling.scaleDimensionsProportionally, applied to the canvas size and a
     * square of MAX_THUMBNAIL_DIMENSION on each side.
     */
    VisualCanvasThumbnail(VisualCanvas canvas) {
  if (canvas == null) throw new NullPointerException();
  canvasRef = new WeakReference<VisualCanvas>(canvas);
  Dimension canvasSize = new Dimension(canvas.getWidth(), canvas.getHeight());
  Dimension maxSize = new Dimension(MAX_THUMBNAIL_DIMENSION, MAX_THUMBNAIL_DIMENSION);
  Dimension thumbnailSize = Scaling.scaleDimensionsProportionally(canvasSize, maxSize);
  imageWidth = thumbnailSize.width;
  imageHeight = thumbnailSize.height;
  canvas.addPropertyChangeListener(new DirtyListener(this));
    }

    /** clones the thumbnail, but does not clone the canvas
     */
    VisualCanvasThumbnail(VisualCanvasThumbnail source, VisualCanvas canvas) {
  // Takes the source's permit before copying its map. Each shared file gains this thumbnail as a
  // consumer, so when either thumbnail drops the file it survives for the other.
  source.acquirePermit();
  try {
      canvasRef = new WeakReference<VisualCanvas>(canvas);
      this.imageHeight = source.imageHeight;
      this.imageWidth = source.imageWidth;
      Iterator<Number> iter = source.fileImageMap.keySet().iterator();
      Number key; CachedImageFile value;
      while(iter.hasNext()) {
    key = iter.next();
    value = source.fileImageMap.get(key);
    value.addConsumer(this);
    this.fileImageMap.put(key, value);
      }
  } finally {
    source.releasePermit();
  }
  // Unlike the one-argument constructor, canvas may be null here; then no dirty listener is added.
  if (canvas != null) canvas.addPropertyChangeListener(new DirtyListener(this));
    }

    /**
     * The given size replaces the computed one, and the shared maximum is raised to at least the
     * larger side: for example, 150x80 with a maximum of 100 makes it 150.
     */
    VisualCanvasThumbnail(VisualCanvas canvas, int width, int height) {
  this(canvas);
  imageWidth = width;
  imageHeight = height;
  MAX_THUMBNAIL_DIMENSION = Math.max(MAX_THUMBNAIL_DIMENSION, imageWidth);
  MAX_THUMBNAIL_DIMENSION = Math.max(MAX_THUMBNAIL_DIMENSION, imageHeight);
    }

    /**
     * Produces a new thumbnail over the same canvas that shares the cached files, rather than a
     * field-by-field copy.
     */
    protected Object clone() throws java.lang.CloneNotSupportedException {
  return(cloneThumbnails(getCanvas()));
    }

    public VisualCanvasThumbnail cloneThumbnails(VisualCanvas canvas) {
  return(new VisualCanvasThumbnail(this, canvas));
    }



    private void deleteFileImages() {
  deleteFileImages(Long.MAX_VALUE);
    }

    /**
     * Drops each entry whose file was written before lastValidTime; Long.MAX_VALUE drops all of
     * them. Removing this thumbnail as a consumer deletes the file once no other thumbnail uses
     * it. manuallyDefined is cleared even when nothing is removed.
     */
    private void deleteFileImages(long lastValidTime) {
  manuallyDefined= false;
  Iterator<Number> iter = fileImageMap.keySet().iterator();
  CachedImageFile file;
  while(iter.hasNext()) {
      file = fileImageMap.get(iter.next());
      if (file.lastWritten < lastValidTime) {
    file.removeConsumer(this);
    iter.remove();
      }
  }
    }

    public void invalidate() {
  invalidate(Long.MAX_VALUE);
    }

    /**
     * The counter is bumped even when nothing is deleted, so a getThumbnail painting at the same
     * time notices it. If the permit is not obtained within a second, the whole invalidation is
     * skipped.
     */
    public void invalidate(long lastValidTime) {
  if (!(acquirePermit())) return;
  try {
      invalidationCount++;
      deleteFileImages(lastValidTime);
  } finally {
      releasePermit();
  }
    }

    /**
     * Gives up this thumbnail's share of the files when it is collected.
     */
    protected void finalize() {
  deleteFileImages();
    }

    /**
     * Only grows the target. For example, with a target of 100x75 and a request of 200x150 that
     * was not set manually, the maximum becomes 200, the size is recomputed and every cached image
     * is discarded.
     */
    private void validateSize(int requiredWidth, int requiredHeight) {
  VisualCanvas canvas = getCanvas();
  if (canvas == null) return;

  if (!manuallyDefined &&
            (imageWidth < requiredWidth ||
             imageHeight < requiredHeight)) {
      MAX_THUMBNAIL_DIMENSION =
    Math.max(MAX_THUMBNAIL_DIMENSION,
         requiredWidth);
      MAX_THUMBNAIL_DIMENSION =
    Math.max(MAX_THUMBNAIL_DIMENSION,
       requiredHeight);
      Dimension canvasSize =
    new Dimension(canvas.getWidth(), canvas.getHeight());
      Dimension thumbnailSize =
    Scaling.scaleDimensionsProportionally(canvasSize,
            new Dimension(MAX_THUMBNAIL_DIMENSION,
              MAX_THUMBNAIL_DIMENSION));
      imageWidth= thumbnailSize.width;
      imageHeight= thumbnailSize.height;
      deleteFileImages();
  }
    }

    /**
     * Maps the canvas's full size onto the image: a canvas of 800x600 painted into 100x75 gives sx
     * = sy = 0.125. The scale is set before painting so the canvas can draw in its own
     * coordinates.
     */
    private void paintThumbnailImage(BufferedImage image, float tick) {
  VisualCanvas canvas = getCanvas();
  // Paint thumbnail
  manuallyDefined= false;
  double sx = ((double)(image.getWidth()))/canvas.getWidth();
  double sy = ((double)(image.getHeight()))/canvas.getHeight();
  Graphics2D g = image.createGraphics();
  // Must scale first
  g.scale(sx, sy);
  canvas.paint(tick, g, false);
  g.dispose();
    }

    /**
     * Also returns false when the permit could not be had in time.
     */
    public boolean hasThumbnail(float tick) {
  if (! acquirePermit()) return false;
  try {
      Number mapKey=getMapKey(tick);
      return(fileImageMap.containsKey(mapKey));
  } finally {
      releasePermit();
  }
    }

    /**
     * For an animated canvas the tick is truncated to whole milliseconds (2.5 gives 2500), so
     * ticks within the same millisecond share one entry. A non-animated canvas uses one key for
     * every tick.
     */
    private Number getMapKey(float tick){
  VisualCanvas canvas = getCanvas();
  Number mapKey;
  if (canvas.isAnimated()) {
      mapKey = new Integer((int)(1000*tick));
  }
  else {
      mapKey = new Integer(VisualCanvas.DEFAULT_TICK);
  }
  return(mapKey);
    }

    /**
     * invalidate clears all cached images under its own permit and bumps the counter, so a paint
     * in progress starts over and then finds this image. The image is stored under the tick's key
     * and marked manual, so later requests of any size return it.
     */
    public void setThumbnail(BufferedImage image, float tick) {
  invalidate();

  if (! (acquirePermit())) return;
  Number mapKey=getMapKey(tick);
  try {
      CachedImageFile file = new CachedImageFile();
      file.cache(image);
      file.addConsumer(this);
      fileImageMap.put(mapKey, file);
      manuallyDefined= true;
  } catch (IOException ioe) {
      RuntimeException e = new RuntimeException();
      e.initCause(ioe);
      throw e;
  } finally { releasePermit(); }
    }

    /**
     * Under the permit: the size is checked and the cached file is read into dest when it fits. On
     * a miss, the invalidation count is recorded and the permit released, and the canvas is
     * painted directly into dest at dest's size. The permit is then retaken and dest cached,
     * unless an invalidation came in between. If either permit attempt fails, dest may be left
     * unpainted or painted but uncached.
     */
    public void getThumbnail(BufferedImage dest, float tick) {
  if (dest == null) throw new NullPointerException();
  VisualCanvas canvas = getCanvas();
  if (canvas == null) return;

  if (! acquirePermit()) return;
  Number mapKey=getMapKey(tick);
  CachedImageFile file;
  int invalidationsBeforePaint;
  try {
      validateSize(dest.getWidth(), dest.getHeight());
      file = fileImageMap.get(mapKey);
      // Raises the shared maximum so the recomputed size covers dest.
      MAX_THUMBNAIL_DIMENSION =
    Math.max(MAX_THUMBNAIL_DIMENSION,
       dest.getWidth());
      MAX_THUMBNAIL_DIMENSION =
    Math.max(MAX_THUMBNAIL_DIMENSION,
       dest.getHeight());
      Dimension canvasSize =
    new Dimension(canvas.getWidth(), canvas.getHeight());
      Dimension thumbnailSize =
    Scaling.scaleDimensionsProportionally(canvasSize,
            new Dimension(MAX_THUMBNAIL_DIMENSION,
              MAX_THUMBNAIL_DIMENSION));
      if (file != null) {
    Dimension cachedSize = file.getDimensions();
    // A cached 100x75 image satisfies a request of 100x75 or smaller, but a request of 120x90
    // repaints. Manual images are used at any size.
    if (manuallyDefined || ((cachedSize.width >= dest.getWidth()) &&
          (cachedSize.height >= dest.getHeight()))) {
        try {
      file.uncache(dest);
      return;
        } catch (IOException ioe) {
      // if this fails, we'll just paint the thumbnail again
      // and resave it
      ioe.printStackTrace();
      // If reading fails, every cached image is cleared and the code falls through to a repaint.
      deleteFileImages();
        }
    }
      }
      imageWidth = thumbnailSize.width;
      imageHeight = thumbnailSize.height;
      invalidationsBeforePaint = invalidationCount;
  } finally {
      releasePermit();
  }

  // Painting runs without the permit, so other threads can invalidate or query meanwhile; the
  // counter check below detects this.
  paintThumbnailImage(dest, tick);

  if (! acquirePermit()) return;
  boolean retry = false;
  try {
      if (invalidationCount != invalidationsBeforePaint) {
    // assume another thread has invalidated this thumbnail, so try again
    retry = true;
      } else {
      try {
    file = new CachedImageFile();
    file.cache(dest);
    file.addConsumer(this);
    fileImageMap.put(mapKey, file);
      } catch (IOException ioe) {
    RuntimeException e = new RuntimeException();
    e.initCause(ioe);
    throw e;
      }
      }
  } finally { releasePermit(); }
  // Runs after the permit is released and repeats until a paint finishes with no invalidation in
  // between.
  if (retry) getThumbnail(dest, tick);
    }

    private VisualCanvas getCanvas() {
  return(canvasRef.get());
    }

    /**
     * For the thread already recorded as holder, returns true without taking another permit. Other
     * threads wait up to one second, and a timeout or interrupt gives false.
     */
    private boolean acquirePermit(){
  boolean acquired=true;
  if (permitHolder != Thread.currentThread()) {
      try {
    acquired=this.semaphore.tryAcquire(1, TimeUnit.SECONDS);
    if (acquired) permitHolder=Thread.currentThread();
      } catch (InterruptedException ie) {
    acquired=false;
      }
  }
  return(acquired);
    }

    private void releasePermit() {
  // Releases only while the permit is taken out, so the count never rises above one.
  if (this.semaphore.availablePermits() < PERMIT_COUNT) {
      this.semaphore.release();
  }
  permitHolder=null;
    }
}
