package com.t4l.ib.pixie.editors.stamp;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CacheableCommons;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalStringComparator;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.TaskDescription;
import com.t4l.xml.XMLTag;

import java.awt.image.BufferedImage;
import java.io.File;

public class Stamp implements
     LoadableResource,
     Cacheable,
     Comparable<Stamp>
{
   //--------------------------------------------------------------------------
   private Object loadLock = new Object();

   //--------------------------------------------------------------------------
   boolean variableSize;
   boolean rotate;
   boolean fill;
   String name;
   String stampType;
   int weight;
   float distance;
   float speed;
   String src;
   String thumbSrc;
   File stampFile;
   File thumbnailFile;
   BufferedImage thumbnail;
   /**
    * load() moves this from NOT_LOADED to LOADING and then to one of LOADED, FAILED or CANCELLED.
    */
   LoadableResource.Status status = LoadableResource.Status.NOT_LOADED;

   //--------------------------------------------------------------------------
   protected Stamp(XMLTag tag) {
      // weight, speed and distance must be present and numeric, or the constructor throws. The
      // boolean flags are true only for the text "true" in any case and default to false when
      // missing. Missing text values stay null.
      name = StampPainterEditor.getChildValue(tag, "name");
      weight = StampPainterEditor.getChildValueAsInt(tag, "weight");
      stampType = StampPainterEditor.getChildValue(tag, "stamp_type");
      variableSize = StampPainterEditor.getChildValueAsBoolean(tag, "variable_size", false);
      speed = StampPainterEditor.getChildValueAsFloat(tag, "speed");
      distance = StampPainterEditor.getChildValueAsFloat(tag, "distance");
      rotate = StampPainterEditor.getChildValueAsBoolean(tag, "rotate", false);
      fill = StampPainterEditor.getChildValueAsBoolean(tag, "fill", false);
      src = StampPainterEditor.getChildValue(tag, "src");
      thumbSrc = StampPainterEditor.getChildValue(tag, "thumbsrc");
   }


   //--------------------------------------------------------------------------
   public String toString() {
      return("Stamp[ name = \"" + name + "\" variableSize = " + variableSize +
             " rotate = " + rotate + " fill = " + fill +
             " fillType = \"" + stampType + "\"" +
             " weight = " + weight +
             " distance = " + distance + " speed = " + speed +
             " src = \"" + src + "\" thumbSrc = \"" + thumbSrc + "\"" +
             " status = " + status + "]");
   }


   //--------------------------------------------------------------------------
   private static final NaturalStringComparator naturalComparator =
                new NaturalStringComparator();

   public int compareTo(Stamp other) {
      // Orders by ascending weight, so a weight 1 stamp sorts before a weight 5 stamp; equal
      // weights fall back to NaturalStringComparator on the names.
      int d = this.weight - other.weight;
      if (d != 0) {
         return(d);
      }
      return(naturalComparator.compare(this.name, other.name));
   }

   public boolean isVariableSize() {
      return(variableSize);
   }

   public boolean isFilled() {
      return(fill);
   }

   public boolean isRotated() {
      return(rotate);
   }

   public String getStampType() {
      return(this.stampType);
   }

   public float getSpeed() {
      return(speed);
   }

   public float getDistance() {
      return(distance);
   }

   //--------------------------------------------------------------------------
   public void cache() {
      // Returns the image through ImageUtilities and drops the reference; thumbnailFile is kept,
      // so uncache() can rebuild the image.
      ImageUtilities.checkinImage(thumbnail);
      thumbnail = null;
   }

   public CacheState getCacheState() {
      // A null thumbnail means the image has been put away, so the state reads CACHED; a held
      // image reads UNCACHED.
      return(thumbnail == null ?
             CacheState.CACHED : CacheState.UNCACHED);
   }

   //--------------------------------------------------------------------------
   public Status getStatus() {
      return(status);
   }

   public File getFile() {
      // Any final status passes this check, so after FAILED or CANCELLED the returned file may
      // still be null.
      if ((status != Status.LOADED) && (status != Status.FAILED) && (status != Status.CANCELLED)) {
         throw new IllegalStateException("this method should not be called until load() completes");
      }
      return(stampFile);
   }

   public void uncache() {
      thumbnail = ImageUtilities.createBufferedImage(thumbnailFile);
   }

   public BufferedImage getThumbnail() {
      if ((status != Status.LOADED) && (status != Status.FAILED) && (status != Status.CANCELLED)) {
         throw new IllegalStateException("this method should not be called until load() completes");
      }
      // Re-reads the image from thumbnailFile when CacheableCommons allows it, so callers get an
      // image again after cache().
      if (CacheableCommons.canUncache(this)) {
         uncache();
      }
      return(thumbnail);
   }

   public String getName() {
      return(name);
   }

   //--------------------------------------------------------------------------
   public void load(TaskDescription taskDescription) {
      synchronized (loadLock) {
         // A finished load, whether it succeeded or not, is never retried.
         if ((status == LoadableResource.Status.LOADED) ||
             (status == LoadableResource.Status.FAILED) ||
             (status == LoadableResource.Status.CANCELLED))
         {
            return;
         }
         status = LoadableResource.Status.LOADING;
  
         try {
            // download the stamp
            String suffix;
            ExtendedURL url;
            // Only two source forms are accepted. For example "com/t4l/stamps/a.png" becomes
            // "stamps/a.png", which Class.getResource resolves relative to the package of
            // Tech4Learning.
            if (src.startsWith("http://")) {
               url = new ExtendedURL(src);
            } else if (src.startsWith("com/t4l/")) {
               String resourcePath = src.substring("com/t4l/".length());
               url = new ExtendedURL(Tech4Learning.class.getResource(resourcePath));
            } else {
               throw new RuntimeException("unrecoginzed url \"" + src + "\"");
            }
            suffix = MiscIO.getSuffix(src, true);
            // The stamp is downloaded into a new temp file that takes the suffix of src, reporting
            // progress to taskDescription, which the editor passes as null.
            File destination = FileManager.createTempFile(-1, null, "stamp", suffix, true);
            MiscIO.downloadURL(url.getAuthenticatingURL(), destination, taskDescription);
            stampFile = destination;
            // A preview embedded in the stamp file becomes the thumbnail when present. Otherwise
            // thumbSrc is fetched the same way, and a missing thumbSrc then ends the load as
            // FAILED.
            thumbnailFile = ImageUtilities.getPreviewFileFromT4LFile(destination);
   
            if (thumbnailFile == null) {
               // download the thumbnail (if the stamp file has no preview)
               suffix = MiscIO.getSuffix(thumbSrc, true);
               if (thumbSrc.startsWith("http://")) {
                  url = new ExtendedURL(thumbSrc);
               } else if (thumbSrc.startsWith("com/t4l/")) {
                  String resourcePath = thumbSrc.substring("com/t4l/".length());
                  url = new ExtendedURL(Tech4Learning.class.getResource(resourcePath));
               } else {
                  throw new RuntimeException("unrecognized url \"" + thumbSrc + "\"");
               }
               destination = FileManager.createTempFile(-1, null, "thumbnail", suffix, true);
               MiscIO.downloadURL(url.getAuthenticatingURL(), destination, taskDescription);
               thumbnailFile = destination;
            }
         } catch (UserCancelledException uce) {
            status = LoadableResource.Status.CANCELLED;
            return;
         } catch (Exception e) {
            System.err.println("src = " + src);
            e.printStackTrace();
            status = LoadableResource.Status.FAILED;
            return;
         } finally {
            // This also runs after the returns in the catch blocks, and it sets LOADED only when
            // neither catch ran.
            if ((status != LoadableResource.Status.FAILED) && (status != LoadableResource.Status.CANCELLED)) {
               status = LoadableResource.Status.LOADED;
            }
         }
      }
   }
}
