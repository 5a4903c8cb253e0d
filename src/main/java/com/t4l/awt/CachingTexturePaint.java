package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.JpegImageToolkit;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.BytesOnlyObjectOutputStream;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceAwareInputStream;
import com.t4l.io.ResourceAwareOutputStream;
import com.t4l.io.ResourceManager;
import com.t4l.io.SerializableFile;
import com.t4l.visual.VisualMember;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * A Paint that tiles a texture image like TexturePaint, but keeps the image
 * in a temporary cache file and can release it from memory until it is needed.
 * To get the image out of a CachingTexturePaint, call getImage().
 */
public class CachingTexturePaint implements Paint, IsTexturePaint, Serializable {

   static final long serialVersionUID = 7472684760983368502L;

   transient File cacheFile;
   transient File orgFile;
   transient String orgName = "pattern.png";
   transient int imageW, imageH;
   transient Rectangle2D anchor;
   transient BufferedImage txtr;
   transient CachingPaintContext lastContext;

   private transient AffineTransform transform;

   /**
    * Creates a new CachingTexturePaint object that uses the default extension to create
    * a cache file.
    *
    * @param txtr specifies pattern image.
    * @param anchorRect defines texture anchor Rectangle, or null for the image bounds.
    */
   public CachingTexturePaint(BufferedImage txtr, Rectangle2D anchorRect) {
      this(txtr,anchorRect,-1,-1);
   }

   /**
    * Creates a new CachingTexturePaint object that uses the default extension to create
    * a cache file.
    *
    * @param txtr specifies pattern image.
    * @param anchorRect defines texture anchor Rectangle, or null for the image bounds.
    * @param maxWidth the maximum allowed width.
    * @param maxHeight the maximum allowed height.
    */
   public CachingTexturePaint(BufferedImage txtr, Rectangle2D anchorRect,
      int maxWidth, int maxHeight) {

      if (txtr == null)
         throw new NullPointerException();

      // Scaling happens only when both limits are positive, so -1 (as the shorter constructor
      // passes) disables it. Once scaled, the stored size and the PNG copy both come from the
      // scaled image.
      if (maxWidth > 0 && maxHeight > 0 && (txtr.getWidth() > maxWidth || txtr.getHeight() > maxHeight)) {
         txtr = ImageUtilities.createScaledImage(txtr, maxWidth, maxHeight, true, true);
      }
      imageW = txtr.getWidth();
      imageH = txtr.getHeight();

      this.txtr = txtr;
      if (anchorRect == null)
         anchor = new Rectangle2D.Double(0, 0, txtr.getWidth(), txtr.getHeight());
      else
         anchor = (Rectangle2D) anchorRect.clone();
      // The PNG copy in orgFile identifies this paint in equals, toString and the Closet keys, so
      // it must exist before any of those run. Checked exceptions are logged and rethrown
      // unchecked; runtime exceptions pass through unchanged.
      try {
         orgFile = FileManager.createTempFile(-1, null, "image", "png",true);
         PngImageToolkit.exportPNG(txtr, orgFile);
      } catch (Exception e) {
         if (e instanceof RuntimeException){
            throw (RuntimeException)e;
         }
         ErrorManager.println(e);
         throw new RuntimeException(e.getMessage());
      }
      // The cache file is written but the image is not released, so the caller's image stays in
      // memory.
      cache(false);
      transform = new AffineTransform();
   }

   /**
    * Returns the texture's pixels, read from the cache file and kept
    * in the Closet for a short time.
    */
   protected int[] getSourceArray() {
         // The key uses the original file's path, so paints derived from one file share the same
         // pixel array.
         String key = "CachingTexturePaint int[] " + orgFile.getAbsolutePath();
         int[] array = (int[]) Closet.get(key);
         if (array == null) {
            // The array holds imageW * imageH ints, one per pixel, for example 6000 for a 100 x 60
            // image.
            array = Closet.getIntArray(imageH * imageW);
            try {
               MiscAWT.uncache(cacheFile, array);
            } catch (IOException e) {
               ErrorManager.println(e);
               throw new RuntimeException(e.getMessage());
            }
         }
         // Every call re-puts the array, which restarts its 6000 hold in the Closet even when the
         // array was found there.
         Closet.put(key, array, 6000, false);

      return array;
   }

   public CachingTexturePaint(TexturePaint texturePaint) {
      this(texturePaint.getImage(), texturePaint.getAnchorRect());
   }

   public CachingTexturePaint(CachingTexturePaint paint, Rectangle2D newAnchorRect){
      this(paint,newAnchorRect,paint.getTransform());
   }

   public CachingTexturePaint(CachingTexturePaint paint, Rectangle2D newAnchorRect, AffineTransform newTransform) {

      // Files are copied only when they are not already application temp files, so a derived paint
      // usually shares the same cache and original files as its source.
      this.txtr = paint.txtr;

      this.cacheFile = ensureApplicationTempFile(paint.cacheFile);
      this.orgFile = ensureApplicationTempFile(paint.orgFile);
      orgName = paint.orgName;
      this.anchor = (Rectangle2D) newAnchorRect.clone();
      this.imageW = paint.imageW;
      this.imageH = paint.imageH;
      // A null transform becomes the identity. The given transform is cloned, so later changes to
      // it by the caller have no effect here.
      if (newTransform == null) newTransform = new AffineTransform();
      this.transform = (AffineTransform) newTransform.clone();
   }

   public CachingTexturePaint(CachingTexturePaint paint) {
      this(paint, paint.getAnchorRect(), paint.getTransform());

   }

   /**
    * Creates a new CachingTexturePaint object.
    *
    * @param file specifies pattern image.
    * @param anchorRect defines texture anchor Rectangle, or null for the image bounds.
    */
   public CachingTexturePaint(File file, Rectangle2D anchorRect) {
      this(file, anchorRect, -1, -1);
   }

   /**
    * Creates a new CachingTexturePaint object.
    *
    * @param file specifies pattern image.
    * @param anchorRect defines texture anchor Rectangle, or null for the image bounds.
    * @param maxWidth the maximum allowed width.
    * @param maxHeight the maximum allowed height.
    */
   public CachingTexturePaint(File file, Rectangle2D anchorRect, int maxWidth, int maxHeight) {

      // The name comes from the source file even when the pixels are later rescaled into a
      // different temp file.
      setName(file.getName());

      try {

         BufferedImage bi = ImageUtilities.createBufferedImage(file);
         // If the file cannot be read as a plain image, it is loaded as visual members and
         // rendered to one image. Each member is then cached to free its memory.
         if (bi == null) {
            VisualMember[] m = VisualMember.createVisualMember(file,null);
            bi = MiscAWT.paint(m,null,false,false,true);
            for (int z=0; z < m.length; z++) {
               m[z].cache();
            }
         }
         txtr = bi;
         imageW = txtr.getWidth();
         imageH = txtr.getHeight();
         if (anchorRect == null)
            this.anchor = new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight());
         else
            this.anchor = (Rectangle2D) anchorRect.clone();
         // A scaled copy becomes orgFile. Otherwise the source file itself, copied into a temp
         // file if needed, serves as the original.
         if (!scaleToSize(maxWidth, maxHeight, MiscIO.getSuffix(file))) {
            this.orgFile = ensureApplicationTempFile(file);
         }
      } catch (Exception e) {
         if (e instanceof RuntimeException){
            throw (RuntimeException)e;
         }
         ErrorManager.println(e);
         throw new RuntimeException(e.getMessage());
      }

      // Unlike the image constructor, this constructor releases the image right after writing the
      // cache file.
      cache();
      
      transform = new AffineTransform();

   }

   public AffineTransform getTransform() {

      return (AffineTransform) transform.clone();
   }

   /**
    * Returns true only when the image was scaled and a new original file was written. Any export
    * failure is logged and reported as false, so the caller falls back to the unscaled source
    * file.
    */
   private boolean scaleToSize(int w, int h, String fileType) {

      // A missing suffix is treated as PNG. JPG sources stay JPG so the scaled copy keeps their
      // format, and all other types become PNG.
      if (fileType == null) fileType = "png";
      // never scale if it is a GIF
      if (w > 0 && h > 0 && txtr != null && !fileType.equalsIgnoreCase("gif")
         && (txtr.getWidth() > w || txtr.getHeight() > h)) {
         txtr = ImageUtilities.createScaledImage(txtr, w, h, true, true);
         imageW = txtr.getWidth();
         imageH = txtr.getHeight();
         try {
            if (fileType != null && fileType.equalsIgnoreCase("jpg")) {
               orgFile = FileManager.createTempFile(-1, null, "image", "jpg",true);
               JpegImageToolkit.exportJPEG(txtr, orgFile, false);
            } else {
               orgFile = FileManager.createTempFile(-1, null, "image", "png",true);
               PngImageToolkit.exportPNG(txtr, orgFile);
            }
            cache();
         } catch (Exception e) {
            ErrorManager.println(e);
            return false;
         }
         return true;
      }
      return false;
   }

   private File ensureApplicationTempFile(File file) {

      // Files already managed as temp files are reused as they are, with no copy made.
      if (FileManager.isTempFile(file)) return file;
      try {
         File tempFile = FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(file.getName()), MiscIO.getSuffix(file),true);
         MiscIO.copyFile(file,tempFile);
         return tempFile;

      } catch (IOException e) {

         throw new RuntimeException(e.getMessage());

      }
   }

   public File getFile(){
      // The PNG is created lazily the first time it is needed, and the paint's name is changed to
      // the new file's name.
      if (orgFile == null){
         try {

            orgFile = FileManager.createTempFile(-1, null, "pattern", "png",true);
            this.setName(orgFile.getName());
            PngImageToolkit.exportPNG(txtr,orgFile);
         } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
         }
      }
      return orgFile;
   }

   public File getCacheFile(){
      return cacheFile;
   }

   public String getName(){
       return orgName;
   }

   public void setName(String name){
      orgName = name;
   }


   public String toString() {
      return "CachingTexturePaint[ id=" + id + " orgFile=" + orgFile.getAbsolutePath() + " anchor=" + getAnchorRect() + "]";
   }

   public void cache() {
      cache(true);
   }

   protected void cache(boolean release){
      try {
         if (txtr != null) {
            // The cache file is written only once. Later calls reuse it even if txtr has since
            // changed.
            if (cacheFile == null) {
               cacheFile = FileManager.createTempFile(-1, null, "cvc", MiscAWT.getTempImageExt(),true);
               MiscAWT.cache(txtr, cacheFile);
            }
            // A released image is checked back in, and txtr becomes null. That null is what
            // isCached, getImage and createContext test for.
            if (release) {
               ImageUtilities.checkinImage(txtr);
               txtr = null;
            }
         }

      // Drops the last paint context's state, since that state may hold data from the image being
      // released.
      if(lastContext != null) lastContext.clean_up();

      } catch (IOException e) {
         ErrorManager.println(e);
         throw new RuntimeException(e.getMessage());
      }

   }

   /*
    * Does nothing.
    */
   public void uncache() {
   }

   /**
    * Loads the texture image back from the cache file if it has been released.
    */
   protected void uncacheImage(){
      if (txtr == null) {
         BufferedImage bi;
         try {
            // If the fast uncache fails, the file is read as an ordinary image. If both fail, the
            // file details are printed and an NPE is thrown.
            bi = MiscAWT.uncache(null,cacheFile);
         } catch (Exception e) {
            ErrorManager.printOnce(e);
            bi = ImageUtilities.createBufferedImage(cacheFile);
         }
         if (bi == null) {
            System.err.println("cacheFile = " + cacheFile);
            System.err.println("exists = " + cacheFile.exists());
            System.err.println("length = " + cacheFile.length());
            throw new NullPointerException();
         }
         txtr = bi;
      }
   }

   /**
    * Create and return a PaintContext used to generate a pattern.
    * The bounding box is transformed by the specified AffineTransform
    * and used to determine the device space bounding box.
    *
    * @param colorModel the ColorModel that receives the Paint data. This is used only as a hint.
    * @param deviceBounds the device space bounding box of the graphics primitive
    * being rendered.
    * @param userBounds the user space bounding box of the graphics primitive
    * being rendered.
    * @param baseTransform the AffineTransform from user space into device space.
    * @param hints the RenderingHints object that the PaintContext conforms to.
    * @see java.awt.PaintContext
    * @see java.awt.image.ColorModel
    * @see java.awt.Rectangle
    * @see java.awt.geom.Rectangle2D
    * @see java.awt.geom.AffineTransform
    */
   public PaintContext createContext(ColorModel colorModel, Rectangle deviceBounds, Rectangle2D userBounds,
                                     AffineTransform baseTransform,
                                     RenderingHints hints) {

      AffineTransform newTransform = new AffineTransform(baseTransform);
      newTransform.concatenate(transform);

      // uncache() is empty, so the image is not reloaded here. The context works from the cache
      // file instead.
      if (txtr == null)
         uncache();

      // Antialiasing is on unless the hints explicitly set it to a value other than
      // VALUE_ANTIALIAS_ON.
      Object t = hints != null ? hints.get(RenderingHints.KEY_ANTIALIASING) : null;
      boolean antialias;
      if (t == null)
         antialias = true;
      else
         antialias = t.equals(RenderingHints.VALUE_ANTIALIAS_ON);

      // The key includes id, so each instance, including clones, gets its own contexts. Contexts
      // are reused only for the same file, combined transform and antialias setting.
      String key = "CachingTexturePaintContext " + orgFile.getAbsolutePath() + " " + newTransform + " " + antialias + " " + id;

      PaintContext context = (PaintContext) Closet.get(key);

      if (context == null) {
         context = new CachingPaintContext(this, newTransform, antialias);
         // Only one context per paint is kept live. Creating a new one cleans up the previous one,
         // even though the Closet may still hand the old one out under its key.
         if (lastContext != null)
            lastContext.clean_up(); // clean up "old" PaintContext

            lastContext = (CachingPaintContext) context;
      }

      // Re-putting the context restarts its 30000 hold in the Closet on every call.
      Closet.put(key, context, 30000, false);
      return context;
   }

   /**
    * Returns the transparency mode for this CachingTexturePaint.
    *
    * @return the transparency mode for this CachingTexturePaint.
    */
   public int getTransparency() {
      return TRANSLUCENT;
   }

   /**
    * Return the anchor rect (user coordinates) for this tile.
    */
   public Rectangle2D getAnchorRect() {
      return (Rectangle2D) anchor.clone();
   }

   /**
    * Ids count down from -1, so every instance gets a distinct negative id.
    */
   static int idCtr = -1;

   int id = idCtr--;

    /**
    * Gets the image to be rendered
    * @throws RuntimeException when there is an issue getting the cache or image instances.
     * @return the image
    */
   public BufferedImage getImage() {
      if (txtr == null)
         uncacheImage();
      return txtr;
   }

    /**
     * Returns true if the image instance is cached, false if it is not.
     * @return true if the image instance is cached, false if it is not.
     */
   public boolean isCached(){
      return txtr == null;
   }

   /**
    * Two paints are equal when their anchors and original files match. The transform and cache
    * file are ignored.
    */
   public boolean equals(Object obj) { // look at anchor, file
      if (obj == this)
         return true;
      if (!(obj instanceof CachingTexturePaint)) return false;
      CachingTexturePaint o = (CachingTexturePaint) obj;
      if (!anchor.equals(o.anchor))
         return false;
      if (orgFile.equals(o.orgFile))
         return true;
      return false;
   }

   public Object clone() {

      return new CachingTexturePaint(this);
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      // The first object written tags the format, and readObject branches on that tag. The three
      // branches must stay in step with readObject.
      if (out instanceof BytesOnlyObjectOutputStream) {
         out.writeObject("bytes");

         // write cache/original Files as byte[]
         out.writeObject(new SerializableFile(cacheFile, true));
         out.writeObject(new SerializableFile(orgFile, true));
      }
      else if (out instanceof ResourceAwareOutputStream) {
         out.writeObject("resource");

         ResourceAwareOutputStream rOut = (ResourceAwareOutputStream) out;
         ResourceManager rsrcMgr = rOut.getResourceManager();

         // add cache/original Files as resources

         if (cacheFile != null) {
            // A null cache or original file is written as a null resource name, so the reader
            // always gets two entries.
            String resourceName = rsrcMgr.addResource("CachingTexturePaint.cacheFile", new FileResourceWriter(cacheFile));
            out.writeObject(resourceName);
         }
         else
            out.writeObject(null);

         if (orgFile != null) {
            String resourceName = rsrcMgr.addResource("CachingTexturePaint.orgFile", new FileResourceWriter(orgFile));
            out.writeObject(resourceName);
         }
         else
            out.writeObject(null);
      }
      else {
         out.writeObject("other");

         out.writeObject(cacheFile);
         out.writeObject(orgFile);
      }

      // These fields follow in the same order for every format, and readObject reads them back in
      // this exact order.
      out.writeUTF(orgName);
      out.writeInt(imageW);
      out.writeInt(imageH);
      out.writeDouble(anchor.getX());
      out.writeDouble(anchor.getY());
      out.writeDouble(anchor.getWidth());
      out.writeDouble(anchor.getHeight());

      out.writeObject(transform);
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      String type = (String) in.readObject();
      if ("bytes".equals(type)) {
         SerializableFile serializedCache = (SerializableFile) in.readObject();
         cacheFile = serializedCache.getFile();

         SerializableFile serializedOrg = (SerializableFile) in.readObject();
         orgFile = serializedOrg.getFile();
      }
      else if ("resource".equals(type)) {
         if (!(in instanceof ResourceAwareInputStream))
            throw new IOException("this CachingTexturePaint was encoded with a resource manager, but decoded without one");

         ResourceAwareInputStream rIn = (ResourceAwareInputStream) in;

         Map<String, File> resources = rIn.getResources();

         String cacheFileName = (String)in.readObject();
         String orgFileName = (String)in.readObject();

         // A resource name with no matching entry in the map leaves the file null.
         if (cacheFileName != null)
            cacheFile = resources.get(cacheFileName);
         else
            cacheFile = null;

         if (orgFileName != null)
            orgFile = resources.get(orgFileName);
         else
            orgFile = null;
      }
      else { // must be "other"
         cacheFile = (File)in.readObject();
         orgFile = (File)in.readObject();
      }

      orgName = in.readUTF();
      imageW = in.readInt();
      imageH = in.readInt();

      double x = in.readDouble();
      double y = in.readDouble();
      double w = in.readDouble();
      double h = in.readDouble();

      // The anchor is always rebuilt as a Rectangle2D.Double, whatever its type was when written.
      // The image is not restored, so getImage reloads it from cacheFile.
      anchor = new Rectangle2D.Double(x,y,w,h);

      transform = (AffineTransform)in.readObject();
      id = idCtr--;
   }

   public IsTexturePaint derive(Rectangle2D newAnchorRect){
      return new CachingTexturePaint(this,newAnchorRect);
   }

   /**
    * Returns a new instance of a derived IsTexturePaint
    * with an updated AffineTransform.
    * @param newTransform a new affineTransorm to use as a paint transform
    * @param replace if is set to <code>true</code> the existing transform will
    * be ignored and the newTransform parameter alone will be applied to the
    * image of the returned IsTexturePaint.
    * @return the derived IsTexturePaint.
    */
   public IsTexturePaint derive(AffineTransform newTransform, boolean replace){

      AffineTransform transform = (AffineTransform)newTransform.clone();

      if (!replace) {
         // When not replacing, this paint's transform is applied first and the new one after it.
         transform.preConcatenate(this.getTransform());
      }
      BufferedImage image = getImage();

      BufferedImage newImage = MiscAWT.transform(image,transform);
      // The transform is baked into the pixels, so the new paint starts with an identity transform
      // and the old anchor.
      return new CachingTexturePaint(newImage,this.getAnchorRect());
   }

   public void transform(AffineTransform newTransform){
         
      BufferedImage image = getImage();
      
      // The transformed image is cached without being released. The cache file is dropped first,
      // so cache(false) writes the new pixels to a fresh file.
      image = MiscAWT.transform(image,newTransform);
      imageW = image.getWidth();
      imageH = image.getHeight();
      txtr = image;
      cacheFile = null;
      cache(false);   
   }

}
