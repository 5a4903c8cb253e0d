/*
 * Builds an SWF movie frame by frame with the Flagstone transform library, serving as the context
 * that a frame-by-frame animation handler writes into. Images, sounds and shapes are defined in
 * the movie under identifiers taken from the movie, and later objects refer to those identifiers.
 * Audio is not written when it is registered: start and stop instructions wait in a map keyed by
 * frame number and go into the movie as each frame is finished, with finish() flushing the rest.
 * Shape definitions are cached by a string key and reused, but each definition is handed out at
 * most once per frame until finishFrame() releases them.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSBitmapFill;
import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.FSEnvelope;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSMovieObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSRemoveObject2;
import com.flagstone.transform.FSShape;
import com.flagstone.transform.FSShowFrame;
import com.flagstone.transform.FSSolidFill;
import com.flagstone.transform.FSSolidLine;
import com.flagstone.transform.FSSound;
import com.flagstone.transform.FSStartSound;
import com.flagstone.transform.util.FSImageConstructor;
import com.flagstone.transform.util.FSSoundConstructor;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.handler.fbf.FrameByFrameAnimationContext;
import com.welvovo.animation2d.handler.fbf.FrameContext;
import com.welvovo.image.transition.swf.FSUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class FSAnimationContext implements FrameByFrameAnimationContext {

  private static final float DEFAULT_JPEG_QUALITY = 0.8f;

  /**
   * Must be assigned before the other methods are used, since frame rate, size, new identifiers
   * and all added objects go through it.
   */
  public FSMovie movie;
  double duration;
  /**
   * Clamped to the range 0.1 to 1 only when a JPEG is actually written.
   */
  float jpegQuality=DEFAULT_JPEG_QUALITY;

  /////////////////////
  // Movie maintenance
  /////////////////////

  int numberOfFramesAdded = 0;

  //Number of leading entries in images that are skipped by the image resource accessors.
  int imageOffset=0;
  /**
   * Shifts every index passed to getImageResource and lowers getImageResourceCount by the same
   * amount; with offset 2, index 0 reads images[2].
   */
  public void setImageOffset(int imageOffset) {
    this.imageOffset=imageOffset;
  }

  public double getDuration() {
    return duration;
  }

  /**
   * The frame context is built from the running count of ShowFrame objects and the progress value.
   */
  public FrameContext getFrameContext(int frame, float progress) {
    return new FSFrameContext(getNumberOfFramesAdded(),progress);
  }

  public InstructionContext getInstructionContext(float progress) {
    return new FSInstructionContext(getSize());
  }

  public float getFrameRate() {
    return movie.getFrameRate();
  }

  public Dimension getSize() {
    return new Dimension(movie.getFrameSize().getWidth(), movie.getFrameSize().getHeight());
  }

  /**
   * Pending images are converted lazily: a BufferedImage is written into the movie on first access
   * and its Integer id replaces it in the array, so later calls return the same id without writing
   * the image again.
   */
  public Object getImageResource(int i) {
    i+=imageOffset;
    if (images!=null) {
      if (images[i] instanceof Integer) {
        return images[i];
      } else if (images[i] instanceof BufferedImage) {
        try {
          images[i]=new Integer(addImageToMovie((BufferedImage)images[i]));
        } catch (Exception e) {
         throw new RuntimeException(e);
        }
        return images[i];
      }
    }
    return null;
  }

  /**
   * Calling getImageResource first makes sure the image is in the movie, so its size has been
   * recorded under its id.
   */
  public Dimension getImageSize(int i) {
    Integer id=(Integer)getImageResource(i);
    return (Dimension)addedImageBounds.get(id);
  }

  public int getImageResourceCount() {
    if (images!=null) {
      return images.length - imageOffset;
    }
    return 0;
  }

  /**
   * Holds the sound's movie identifier and the volume factor that addAudioInstructions scales into
   * an envelope level.
   */
  public static class AudioResource {
    int id;
    float volume;
  }
  public static class FSAudioInstruction {
    AudioResource resource;
    public FSAudioInstruction(AudioResource r) {
      resource=r;
    }
  }
  /**
   * AddAudio and RemoveAudio carry no data of their own; addAudioInstructions tells them apart by
   * their type to start or stop the sound.
   */
  public static class AddAudio extends FSAudioInstruction {
    public AddAudio(AudioResource r) {
      super(r);
    }
  }
  public static class RemoveAudio extends FSAudioInstruction {
    public RemoveAudio(AudioResource r) {
      super(r);
    }
  }

  public int getNumberOfFramesAdded() {
    return numberOfFramesAdded;
  }

  /**
   * Each ShowFrame raises the frame count, and the 16001st one throws FSFrameLimitException before
   * it reaches the movie. Internally generated objects are passed with a null instruction context,
   * so only handler-placed PlaceObject2 objects get the current transforms.
   */
  public void addToMovie(FSMovieObject object, FSInstructionContext ic) {
    if (object instanceof FSShowFrame) {
      numberOfFramesAdded++;
      if (numberOfFramesAdded>16000) {
        throw new FSFrameLimitException();
      }
    }
    if (object instanceof FSPlaceObject2 && ic!=null) {
      ic.applyCurrentTransforms((FSPlaceObject2) object);
    }
    boolean isRemoveObject=(object instanceof FSRemoveObject2);
    movie.add(object);
  }

  Object[] images=null; //Objects can be: Integer (already added via addImageToMovie()) or BufferedImage
                    //(not yet added to the movie).
  public void setImageIDs(int[] is) {
  }
  public void setImageFiles(File[] files) {
  }

  /**
   * Releasing every in-use shape lets the next frame reuse shape definitions made in this one.
   */
  public void finishFrame() {
    definedShapesInUse.clear();
    addToMovie(new FSShowFrame(),null);
  }

  /**
   * Trimming comes first so the StartSound objects added next are not removed with the unshown
   * instructions; the last ShowFrame then closes the frame that holds them.
   */
  public void finish() {
    trimInstructionsNotYetShown();
    finishAudioInstructions();
    addToMovie(new FSShowFrame(),null);
  }

  /**
   * Removes, working backward from the end, every object after the last ShowFrame; with no
   * ShowFrame at all the loop empties the list it was given.
   */
  private void trimInstructionsNotYetShown() { //called by finish
    ArrayList allObjects=movie.getObjects();
    for (int i=allObjects.size()-1;i>=0;i--) {
      if (allObjects.get(i) instanceof FSShowFrame)
        break;
      allObjects.remove(i);
    }
  }

  /**
   * Maps a frame number to an ArrayList of audio instructions for that frame, kept in the order
   * they were registered.
   */
  Map audioMap=new HashMap();
  private void registerAudioInstruction(int overallFrame,FSAudioInstruction value) {
    Integer key=new Integer(overallFrame);
    if (audioMap.containsKey(key)) {
      ArrayList list=(ArrayList)audioMap.get(key);
      list.add(value);
    } else {
      ArrayList list=new ArrayList();
      list.add(value);
      audioMap.put(key,list);
    }
  }

  /**
   * Only instructions keyed to exactly this frame are written.
   */
  public void addAudioInstructions(int frame) {
    addAudioInstructions(frame, frame);
  }

  /**
   * The range runs up to Integer.MAX_VALUE so that stop instructions for sounds registered without
   * an end time are also written.
   */
  public void finishAudioInstructions() {
    addAudioInstructions(getNumberOfFramesAdded(),Integer.MAX_VALUE);
  }

  private void addAudioInstructions(int firstFrame, int lastFrame) {
    FSAudioInstruction[] instructions=getAudioInstructions(firstFrame, lastFrame);
    for (int i=0;i<instructions.length;i++) {
      FSSound soundInstruction=null;
      if (instructions[i] instanceof AddAudio) {
        soundInstruction=new FSSound(instructions[i].resource.id,1);
        // With volume 1.0 this gives (int)32767.5 = 32767; with volume 0.5 it gives 16383.
        int volume=(int) (65535.0f*instructions[i].resource.volume*0.5f); //Max volume set to 50%
        ArrayList list=new ArrayList();
        list.add(new FSEnvelope(0,volume,volume));
        soundInstruction.setEnvelopes(list);
      } else if (instructions[i] instanceof RemoveAudio) {
        soundInstruction=new FSSound(instructions[i].resource.id,2);
      }
      addToMovie(new FSStartSound(soundInstruction),null);
    }
  }

  /**
   * The range is inclusive at both ends. Instructions for one frame keep their order, but frames
   * are visited in HashMap key order, which is not sorted.
   */
  protected FSAudioInstruction[] getAudioInstructions(int firstFrame, int lastFrame) {
    Integer[] keys=(Integer[])audioMap.keySet().toArray(new Integer[0]);
    ArrayList instructions=new ArrayList();
    for (int i=0;i<keys.length;i++) {
      if (keys[i].intValue()>=firstFrame && keys[i].intValue()<=lastFrame) {
        instructions.addAll((ArrayList)audioMap.get(keys[i]));
      }
    }
    return (FSAudioInstruction[])instructions.toArray(new FSAudioInstruction[instructions.size()]);
  }

  /**
   * A value of -1 means the sound has no end time and is not repeated in clips.
   */
  public final void registerAudioFile(File audioFile,float volume,float startTime) {
    registerAudioFile(audioFile,volume,startTime,-1,-1);
  }

  public final void registerAudioFile(File audioFile,float volume,float startTime,float endTime) {
    registerAudioFile(audioFile,volume,startTime,endTime,-1);
  }

  /**
   * The sound is defined in the movie at once, while its start and stop are only scheduled. With
   * clipDuration set and a finite end, it is stopped and restarted every clip; at 12 fps with
   * start 0, clipDuration 2.5 and endTime 10, framesPerClip is 30 and endFrame is 120, giving
   * stops at 30, 61 and 92, restarts at 31, 62 and 93, and the final stop at 120.
   */
  public void registerAudioFile(File audioFile,float volume,float startTime,float endTime,float clipDuration) {
    AudioResource audio=new AudioResource();
      audio.id=getNewIdentifier();
      audio.volume=volume;

      try {
        System.out.println("id:"+audio.id+" "+audioFile);
          FSSoundConstructor soundConstructor=null;
          soundConstructor=new FSSoundConstructor(audioFile.getAbsolutePath());
          System.out.println(soundConstructor.getFormat());
          System.out.println(soundConstructor.getSampleRate());
          System.out.println(soundConstructor.getSampleSize());
          System.out.println(soundConstructor.getSamplesPerChannel());
          FSDefineSound defineSound = soundConstructor.defineSound(audio.id);
          movie.add(defineSound);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

    // Truncated toward zero, so startTime 1.5 at 12 fps gives frame 18; negative start times are
    // clamped to frame 0.
    int startFrame=(int)(startTime*getFrameRate());
    if (startFrame<0)
      startFrame=0;
    registerAudioInstruction(startFrame,new AddAudio(audio));
    int endFrame=-1;
    if (endTime>0) {
      endFrame=(int)(endTime*getFrameRate());
    } else {
      // A sound with no end time is stopped only by finishAudioInstructions, which covers this
      // key.
      endFrame=Integer.MAX_VALUE;
    }
    registerAudioInstruction(endFrame,new RemoveAudio(audio));
    if (clipDuration>0 && endFrame<Integer.MAX_VALUE) {
      int framesPerClip=(int)Math.ceil(clipDuration*getFrameRate());
      int thisClipEnd=startFrame+framesPerClip;
      int nextClipStart=thisClipEnd+1;
      while (nextClipStart<endFrame) {
        registerAudioInstruction(thisClipEnd,new RemoveAudio(audio));
        registerAudioInstruction(nextClipStart,new AddAudio(audio));
        thisClipEnd=nextClipStart+framesPerClip;
        nextClipStart=thisClipEnd+1;
      }
    }
  }

  /**
   * Copies the references into a new array, so later replacement of images by Integer ids does not
   * change the caller's array.
   */
  public void setImages(BufferedImage[] theImages) {
    images = new Object[theImages.length];
    for (int i=0;i<theImages.length;i++) {
      images[i]=theImages[i];
    }
  }

  //////////////
  // Movie Data
  //////////////

  Map addedImageIDs=new HashMap();
  /**
   * Maps each image id to its pixel size, filled by addImageBytesToMovie and read by getImageSize.
   * addedImageIDs maps a File to its id, so addImageFileToMovie writes each file only once.
   */
  Map addedImageBounds=new HashMap();

  ///////////////////////
  // Movie manipulations
  ///////////////////////
  public int addImageToMovie(BufferedImage image) throws IOException {
    boolean usePNG=isUsingPNG() || hasTransparency(image); //JPEG has no alpha channel, so transparent images go out as PNG
    // The quality argument only matters on the JPEG path.
    byte[] bytes=writeImageToBytes(image, usePNG, jpegQuality);
    return addImageBytesToMovie(bytes);
  }
  public float getJPEGQuality() {
    return jpegQuality;
  }
  public void setJPEGQuality(float q) {
    jpegQuality=q;
  }

  /**
   * When true, every image is written as PNG regardless of transparency.
   */
  boolean usePNG=false;
  public boolean isUsingPNG() {
    return usePNG;
  }
  public void setUsingPNG(boolean pngMode) {
    usePNG=pngMode;
  }

  /**
   * Files with a jpg, jpeg or png ending are accepted. The cache compares File objects by path, so
   * two different paths to the same image add it twice.
   */
  public int addImageFileToMovie(File jpeg) throws IOException {
    String name=jpeg.getName().toLowerCase();

    if (!(name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png"))) {
        throw new IllegalArgumentException("This method is designed to only work with JPEG files ("+name+")");
    }
    Number existingId=(Number)addedImageIDs.get(jpeg);
    if (existingId==null) {
      FileInputStream fileInputStream=null;

      byte[] bytes = new byte[(int) jpeg.length()];

        // Read in bytes
      fileInputStream = new FileInputStream(jpeg);
      fileInputStream.read(bytes);
      fileInputStream.close();

      int id=addImageBytesToMovie(bytes);
      addedImageIDs.put(jpeg,new Integer(id));
      return id;
    } else {
      return existingId.intValue();
    }
  }

  /**
   * Decoding failures from FSImageConstructor are rethrown as RuntimeException; the decoded width
   * and height are stored for getImageSize.
   */
  public int addImageBytesToMovie(byte[] imageBytes)
      throws IOException {
    int imageID = getNewIdentifier();
    Dimension size = null;

    FSDefineObject image = null;
    try {

      FSImageConstructor ipc=new FSImageConstructor(imageBytes);

        image = ipc.defineImage(imageID);
      size = new Dimension(ipc.getWidth(), ipc.getHeight());
    } catch (Exception e) {
     throw new RuntimeException(e);
    }
      movie.add(image);
      addedImageBounds.put(new Integer(imageID),size);

    return imageID;
  }

  /**
   * Every image, sound and shape takes an identifier from here; any id above 32000 throws
   * FSObjectLimitException.
   */
  private int getNewIdentifier() {
    int id=movie.newIdentifier();
    if (id>32000) {
      throw new FSObjectLimitException();
    }
    return id;
  }

  ////////////////////////
  // Image getting utils
  ////////////////////////

  public static Dimension getBounds(File file) throws IOException {
    // Reads only the size of the first image through the first matching ImageIO reader, so the
    // pixels are never decoded. A file with no reader throws UnsupportedOperationException, and
    // errors while closing are ignored.
    FileInputStream in=null;
      try {
        in = new FileInputStream(file);
        ImageInputStream stream = ImageIO.createImageInputStream(in);
        Iterator iter = ImageIO.getImageReaders(stream);
        ImageReader reader = iter.hasNext() ? (ImageReader) iter.next() : null;
        if (reader == null) {
          throw new UnsupportedOperationException("The file \"" + file.getName() + "\" is not a supported image.");
        }
        reader.setInput(stream, false);
        int w = reader.getWidth(0);
        int h = reader.getHeight(0);
        reader.dispose();
        return new Dimension(w, h);
      } finally {
        try {
          if (in != null) {
            in.close();
          }
        } catch (Exception ex) {
        }
      }
    }

  /**
   * Keeps reading until the whole file length is filled; an early end of stream throws
   * IOException.
   */
  protected static byte[] readFile(File f) throws IOException {
    byte[] data=new byte[(int)f.length()];
    FileInputStream in = new FileInputStream(f);
    try {
      int read=in.read(data,0,data.length);
      while (read!=data.length) {
        int count=in.read(data,read,data.length-read);
        if (count==-1) {
          throw new IOException("Unexpected EOF");
        } else {
          read+=count;
          continue;
        }
      }
    } finally {
      in.close();
    }
    return data;
  }
  /**
   * Shared static buffer: the synchronized block keeps concurrent callers from mixing their
   * output, and toByteArray returns a copy, so the reset on the next call does not change bytes
   * already returned.
   */
  static ByteArrayOutputStream bos = new ByteArrayOutputStream();
  protected static byte[] writeImageToBytes(BufferedImage bi,boolean usePNG,float quality) throws IOException {
    synchronized (bos) {
      bos.reset();
      // Only the JPEG path flattens ARGB images.
      BufferedImage innerImage = usePNG ?  bi : filterARGBImage(bi);
      IIOImage img=new IIOImage(innerImage, null, null);
      String imageType = usePNG ? "image/png" : "image/jpeg";
      ImageWriter imageWriter=ImageIO.getImageWritersByMIMEType(imageType).next();
      ImageWriteParam iwParam=imageWriter.getDefaultWriteParam();
      if (!usePNG) {
        iwParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // For example, a quality of 0 is raised to 0.1 and 1.5 is lowered to 1.
        if (quality<0.1f)
          quality=0.1f;
        if (quality>1)
          quality=1;
        iwParam.setCompressionQuality(quality);
      }
      ImageOutputStream imageOutput=new MemoryCacheImageOutputStream(bos);
      imageWriter.setOutput(imageOutput);

      imageWriter.write(null,img,iwParam);
      imageOutput.close();
      System.out.println("image:"+bos.size());
      return bos.toByteArray();
    }
  }

  /**
   * Only TYPE_INT_ARGB images are redrawn onto an RGB image, which drops their alpha; images of
   * other types are returned unchanged.
   */
  private static BufferedImage filterARGBImage(BufferedImage image) {
    if (image.getType()==BufferedImage.TYPE_INT_ARGB) {
      BufferedImage rgbImage=new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics=rgbImage.createGraphics();
      graphics.drawImage(image,0,0,null);
      graphics.dispose();
      return rgbImage;
    } else {
      return image;
    }
  }

/**
 * Returns true as soon as any pixel has alpha below 255; pixel 0x80FF0000 gives alpha 0x80 = 128,
 * so it counts as transparent. The mask undoes the sign extension of the shift. If grabbing fails,
 * true is returned, which sends the image out as PNG.
 */
private static boolean hasTransparency(BufferedImage bi) {
    int[] pixels = new int[bi.getWidth() * bi.getHeight()];
    PixelGrabber grabber = new PixelGrabber(bi, 0, 0, bi.getWidth(),
                                            bi.getHeight(), pixels, 0,
                                            bi.getWidth());
    try {
      grabber.grabPixels();
      for (int i = 0; i < pixels.length; i++) {
        int pixel = pixels[i];
        int alpha = pixel >> 24 & 0xFF;
        if (alpha != 0xFF) {
          return true;
        }
      }
      return false;
    } catch (Exception exc) {
      return true;
    }
  }

  /////////////////////////////
  // Shape manipulations
  /////////////////////////////
  Map definedShapes=new HashMap();
  /**
   * definedShapes maps a cache key to every shape id defined for it; definedShapesInUse holds the
   * ids already handed out in the current frame.
   */
  Set definedShapesInUse=new HashSet();
  /**
   * Only Rectangle2D shapes are cached, keyed on coordinates truncated to int plus colors and
   * stroke width, so rectangles at x 10.2 and x 10.9 share a definition. Other shapes get a null
   * key and a new definition on every call.
   */
  public int getDefinedShapeID(Shape shape,Color fillColor,Color strokeColor,float strokeWidth) {
    String key=null;
    if (shape instanceof Rectangle2D) {
      Rectangle2D rect=(Rectangle2D)shape;
      key="shapeKey"+":"+((int)rect.getX())+":"+((int)rect.getY())+":"+((int)rect.getWidth())+":"+((int)rect.getHeight())+":"+fillColor+":"+strokeColor+":"+strokeWidth;
      Integer id=getAvailableShapeForKey(key);
      if (id!=null) {
        return id.intValue();
      }
    }

    ArrayList fillStyleArray = new ArrayList();
    if (fillColor!=null) {
      fillStyleArray.add(new FSSolidFill(FSUtils.createFSColor(fillColor)));
    }
    ArrayList lineStyleArray = new ArrayList();
    if (strokeColor!=null && strokeWidth>0) {
      // Width is rounded to the nearest integer: 1.5 becomes 2, while 0.4 becomes 0 even though it
      // passed the check.
      lineStyleArray.add(new FSSolidLine((int)((strokeWidth)+0.5f), FSUtils.createFSColor(strokeColor)));
    }
    int shapeID=defineShape(shape, fillStyleArray, lineStyleArray);
    saveShapeForKey(key,shapeID);
    return shapeID;
  }

  /**
   * The new id is marked in use right away, so a second request with the same key in the same
   * frame defines another shape instead of sharing this one.
   */
  private void saveShapeForKey(String key,int shapeID) {
    if (key!=null) {
      ArrayList values=(ArrayList)definedShapes.get(key);
      if (values==null) {
        values=new ArrayList();
        definedShapes.put(key,values);
      }
      values.add(new Integer(shapeID));
      definedShapesInUse.add(new Integer(shapeID));
    }
  }

  /**
   * Returns the first id for the key that is not yet in use this frame and claims it, or null if
   * all are taken.
   */
  private Integer getAvailableShapeForKey(String key) {
    if (definedShapes.containsKey(key)) {
      ArrayList values=(ArrayList)definedShapes.get(key);
      for (int i=0;i<values.size();i++) {
        Integer value=(Integer)values.get(i);
        if (!definedShapesInUse.contains(value)) {
          definedShapesInUse.add(value);
          return value;
        }
      }
    }
    return null;
  }

  /**
   * Works like the colored version, but the key also holds the image id and, when present, all six
   * transform coefficients, so the same clip with a different image or transform is defined
   * separately.
   */
  public int getDefinedShapeID(Shape clipping, int imageID, AffineTransform imageTransform) {
    String key=null;
    if (clipping instanceof Rectangle2D) {
      Rectangle2D rect=(Rectangle2D)clipping;
      key="imageKey"+":"+((int)rect.getX())+":"+((int)rect.getY())+":"+((int)rect.getWidth())+":"+((int)rect.getHeight())+":"+imageID;
      if (imageTransform!=null) {
        key+=":"+imageTransform.getScaleX()+":"+imageTransform.getScaleY()+":"+imageTransform.getShearX()+":"+imageTransform.getShearY()+":"+imageTransform.getTranslateX()+":"+imageTransform.getTranslateY();
      }
      Integer id=getAvailableShapeForKey(key);
      if (id!=null) {
        return id.intValue();
      }
    }

    ArrayList fillStyleArray = new ArrayList();
    FSCoordTransform flashTransform=FSUtils.createFSCoordTransform(imageTransform);
    fillStyleArray.add(new FSBitmapFill(65,imageID,flashTransform));
    ArrayList lineStyleArray = new ArrayList();
    int shapeID=defineShape(clipping, fillStyleArray, lineStyleArray);
    saveShapeForKey(key, shapeID);
    return shapeID;
  }

  /**
   * Each call defines a new shape under a fresh identifier, with bounds taken from the same
   * outline that is drawn.
   */
  private int defineShape(Shape clipping, ArrayList fillStyleArray, ArrayList lineStyleArray) {
    int shapeID=getNewIdentifier();
    FSShape shape=FSUtils.createFSShape(clipping);
    FSBounds bounds = FSUtils.getBounds(clipping);
    FSDefineShape3 defineShape=new FSDefineShape3(shapeID,bounds,fillStyleArray,lineStyleArray,shape);
    addToMovie(defineShape,null);
    return shapeID;
  }
}
