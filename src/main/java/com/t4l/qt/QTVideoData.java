/*
 * Writes an Animation into a QuickTime movie as one video track. addVideoTrack creates the track
 * and media, and addVideoSample renders each frame into a pooled ARGB image, paints it into a
 * QuickDraw graphics world, compresses it through a compression sequence and appends it as a
 * sample whose duration comes from the animation. A frame that fails to render reuses the previous
 * image and adds a warning to the task. The native objects made for compression are freed at the
 * end, or handed to the caller's disposables list when one is given.
 */
package com.t4l.qt;

import com.t4l.animation.Animation;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.Warning;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Vector;

import quicktime.QTObject;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class QTVideoData implements StdQTConstants
{  
   /**
    * add a track to the movie specified
    */
   public static void addVideoTrack(Movie theMovie,Animation anim,TaskDescription.SubTaskDescription taskDescription,Vector<QTObject> disposables) throws Exception
   {
      int kNoVolume = 0;
      // Media time runs at 600 units per second, and frame durations are requested in this scale.
      int kVidTimeScale = 600;
      Track vidTrack = theMovie.addTrack(anim.getWidth(),anim.getHeight(),kNoVolume);
      VideoMedia vidMedia = new VideoMedia(vidTrack,kVidTimeScale);
      // Samples are added between beginEdits and endEdits; the finished media is then inserted at
      // track time 0 at normal rate.
      vidMedia.beginEdits();
      addVideoSample(vidMedia,anim,taskDescription,kVidTimeScale,disposables);
      vidMedia.endEdits();
      int kTrackStart = 0;
      int kMediaTime = 0;
      int kMediaRate = 1;
      vidTrack.insertMedia(kTrackStart, kMediaTime, vidMedia.getDuration(), kMediaRate);
   }

   private static RenderingHints qualityHints = MiscAWT.getQualityHints();
   public static void addVideoSample(VideoMedia vidMedia,Animation anim,TaskDescription.SubTaskDescription taskDescription,int kVidTimeScale,Vector<QTObject> disposables) throws Exception
   {  QDRect rect = new QDRect(anim.getWidth(), anim.getHeight());
      QDGraphics gw = new QDGraphics(rect);
      // quality 1023 is the maximum quality; codec type 1919706400 is the animation codec
      int size =  quicktime.std.image.QTImage.getMaxCompressionSize(gw, rect, gw.getPixMap().getPixelSize(), 1023,
            1919706400, CodecComponent.anyCodec);
      // One buffer, sized for the largest possible compressed frame, is reused for every frame
      // because each sample is added before the next frame overwrites it.
      QTHandle imageHandle = new QTHandle(size, true);
      RawEncodedImage compressedImage = RawEncodedImage.fromQTHandle(imageHandle);
      CSequence seq = new CSequence(gw, rect, gw.getPixMap().getPixelSize(), 1919706400,
            CodecComponent.bestFidelityCodec, 1023, 1023, anim.getFrameCount(), null, 0);
      ImageDescription desc = seq.getDescription();
      Dimension d = new Dimension(anim.getWidth(),anim.getHeight());
      // Two pooled images alternate: after each frame the image just painted becomes lastImage, so
      // a failed render can fall back to it.
      BufferedImage currentImage = ImageUtilities.checkoutImage(d.width,d.height,BufferedImage.TYPE_INT_ARGB, true);
      BufferedImage lastImage= ImageUtilities.checkoutImage(d.width,d.height,BufferedImage.TYPE_INT_ARGB, true);
      try
      {  for(int frame=0; frame<anim.getFrameCount(); frame++)
         {  if(frame % 5 == 0 && PreferenceManager.roaming.getBoolean("VideoExport.simulateFailedFrame", false))
               throw new RuntimeException("simulated failure");
            if(taskDescription != null)
            {  taskDescription.checkCancellation();
               taskDescription.setProgress(frame + 1, anim.getFrameCount());
               taskDescription.setNote(Strings.Get("QTVideoExport.WritingFrame", frame + 1, anim.getFrameCount()));
            }
            try
            {  Graphics2D g = currentImage.createGraphics();
               g.setRenderingHints(qualityHints);
               anim.paint(g,frame);
               g.dispose();
            }
            catch (Throwable t)
            {// if frame i is not written to track for whatever reason, just write frame i-1 again
               System.err.println("The following error occurred rendering frame " + frame + " of " + anim.getFrameCount());
               ErrorManager.println(t);
               Warning warning = new Warning(new LocalizedString.Basic("VideoExport.SingleFrameError",""+(frame + 1)),new LocalizedString.Basic("VideoExport.MultipleFrameError"),true);
               if(taskDescription != null)
                  taskDescription.addWarning(warning);
               // simple swap of current with last
               BufferedImage swap = currentImage;
               currentImage = lastImage;
               lastImage = swap;
            }
            // The call may return a different graphics world, so gw is reassigned and later
            // compression and disposal use the returned one.
            gw = QTImage.paintImageInGWorld(currentImage,gw);
            // simple swap of current with last
            BufferedImage swap = currentImage;
            currentImage = lastImage;
            lastImage = swap;

            CompressedFrameInfo info = seq.compressFrame(gw, rect, 4, compressedImage);
            // A similarity of 0 marks a key frame; any other frame is added with the not-sync
            // flag.
            boolean isKeyFrame = info.getSimilarity() == 0;
            int duration = anim.getFrameLength(frame,kVidTimeScale);
            // Only the last frame may have zero length; it gets 600 / 24 = 25 units, one
            // twenty-fourth of a second. A zero or negative duration on any other frame ends the
            // export.
            if (duration == 0 && anim.getFrameCount() - 1 == frame)
               duration = kVidTimeScale / 24;
            if(duration > 0)
               try
               {  vidMedia.addSample(imageHandle, 0, info.getDataSize(), duration, desc, 1,isKeyFrame? 0 : StdQTConstants.mediaSampleNotSync);
               }
               catch (Exception e)
               {  System.err.println("frame: " + frame + "/" + anim.getFrameCount());
                  System.err.println("info.getDataSize(): " + info.getDataSize());
                  System.err.println("duration: " + duration);
                  System.err.println("kVidTimeScale: " + kVidTimeScale);
                  System.err.println("isKeyFrame: " + isKeyFrame);
                  throw e;
               }
            else
            {  System.err.println("duration = " + duration);
               throw new RuntimeException("At least 1 frame had a zero or negative duration.");
            }
         }
      }
      finally
      {  ImageUtilities.checkinImage(currentImage);
         ImageUtilities.checkinImage(lastImage);
      }
      // Without a disposables list the native objects are freed here; otherwise the caller is
      // responsible for freeing them.
      if (disposables == null)
      {  gw.disposeQTObject();
         imageHandle.disposeQTObject();
         compressedImage.disposeQTObject();
         seq.disposeQTObject();
         desc.disposeQTObject();
      }
      else
      {  disposables.add(gw);
         disposables.add(imageHandle);
         disposables.add(compressedImage);
         disposables.add(seq);
         disposables.add(desc);
      }
   }
}
