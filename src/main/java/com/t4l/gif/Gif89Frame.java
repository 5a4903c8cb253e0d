package com.t4l.gif;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.awt.ColorReducer;
import com.t4l.awt.DiffusionFilter;
import com.t4l.image.ImageLoader;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** This class models a single GIF object consisting of an
 *  Image Descriptor followed by pure Image data.
 */
public class Gif89Frame {
  /** An optional entry in any GIF Frame */
  public String comments;
   
  private GifColorTable localTable;
   
  /** An optional entry in any GIF Frame sequence */
  Gif89GraphicControlExtension controls;
   
  /** These bytes are used to encode the image data. */
  protected byte[] ciPixels;
   
  /**
   * Hands the pixel buffer back to Closet when the frame is collected.
   */
  @Override
  protected void finalize() {
    Closet.putByteArray(ciPixels);
  }
   
  /** Width and Height are the GIF Object's local width and height.
   * -1 is a sentinel value saying these values are not defined.
   */
  int theWidth = -1, theHeight = -1;
   
  /** Where the frame is positioned within the logical screen. */
  private Point thePosition = new Point(0, 0);
   
  /** Whether the frame data is interlaced. */
  private boolean isInterlaced;
   
  /** Specifies position information for the frame */
  public void setPosition(Point p) {
    // Copies the point, so later changes to the caller's Point do not move this frame.
    thePosition = new Point(p);
  }
   
  /** Retrieves the Position information for the Gif Object. */
  public Point getPosition(Point p) {
    // A null argument gets a new Point. Otherwise the caller's point is filled in and returned,
    // which avoids an allocation.
    if (p == null)
      p = new Point();
    p.x = thePosition.x;
    p.y = thePosition.y;
    return p;
  }
   
  /** Retrieves the Position information for the Gif Object.
   *  A new Point will be created by default.
   */ 
  public Point getPosition() {
    Point p = new Point();
    p.x = thePosition.x;
    p.y = thePosition.y;
    return p;
  }
   
  public void setInterlaced(boolean b) {
    isInterlaced = b;
  }
   
  /**
   * Both constructors assign controls, so these accessors work only on a fully built frame.
   */
  public void setWaitForUser(boolean b) {
    controls.waitForInput = b;
  }
   
  public boolean getWaitForUser() {
    return controls.waitForInput;
  }
   
  public void setDelay(int interval) {
    controls.csecsDelay = interval;
  }
   
  public int getDelay() {
    return controls.csecsDelay;
  }
   
  public void setDisposalMode(int code) {
    controls.disposalCode = code;
  }
   
  public int getDisposalMode() {
    return controls.disposalCode;
  }

  /** Initialize a GifObject from a GIF data stream. */
  public Gif89Frame( InputStream in, 
            Gif89GraphicControlExtension gce, 
            GifColorTable globalTable ) throws Exception
  {
    // Works on a copy, so changing this frame's timing never alters the shared extension. A null
    // gce leaves the defaults.
    controls = new Gif89GraphicControlExtension(gce);
    // 0x2c is the image separator that opens every Image Descriptor.
    if (in.read() != 0x2c)
      throw new Exception("Unrecognizable Image Descriptor");

    // First four bytes are the frame position.
    int[] array = new int[9];
    /* Extract Image Descriptor Related Structures from the stream. */
    Gif.extractArray(array, in, array.length);
      
    // Fields are little-endian 16-bit values: bytes 0x10, 0x01 give 16 + 1 * 256 = 272.
    thePosition.x = array[0] + array[1] * 256;
    thePosition.y = array[2] + array[3] * 256;
    theWidth = array[4] + array[5] * 256;
    theHeight = array[6] + array[7] * 256;
      
    /* The next data byte is the packed byte containing
    *  indications about the type of data in the image.
    * This includes interlace status, local table
    * status, etc.
    */
      
    int packedFields = array[8];
      
    // Bit 6 of the packed byte is the interlace flag and bit 7 is the local table flag.
    isInterlaced = (((packedFields >> 6) & 1) == 1);
    boolean useLocalTable = (((packedFields >> 7) & 1) == 1);
      
      
    /* Is there a local color table? */
    if (useLocalTable) {
      /* The low three bits hold log2(table size) - 1. */
      int colorTableSize = Gif.pow(2, (packedFields & 7) + 1);
      
      // The table size comes from the low three bits: 7 gives 2^8 = 256 entries and 0 gives 2.
      setLocalColorTable( new GifColorTable(in, colorTableSize) );
    }
    else setLocalColorTable(globalTable);
      
      
    GifPixelsDecoder decoder =
      new GifPixelsDecoder( theWidth, theHeight, isInterlaced, 3);
      
    // One color index byte per pixel.
    if ((long) theWidth * (long) theHeight > Integer.MAX_VALUE)
      throw new Exception("Unrecognizable Image Descriptor");
    ciPixels = new byte[theWidth * theHeight];
    decoder.decode(in, ciPixels);
  }
   
  // Sets the image data to be used.  The data will be exported with the
  // given local bounding information, and use the local table's information
  // if defined, and the GIF's global colortable if no local table is given.
  public void setImageData(byte[] pixels, int w, int h, int x, int y) {
    // Dimensions, position and pixels are changed together under the frame's lock.
    synchronized (this) {
      theWidth = w;
      theHeight = h;
      thePosition.x = x;
      thePosition.y = y;
      ciPixels = pixels;
    }
  }
   
  /** Initialize this Frame with image data. If no color table is
   * given, one is built by reducing the image's colors.
   */
  public Gif89Frame(Image img, GifColorTable table, boolean dither) 
  
    throws Exception
  { 
    if (table == null) {
      ColorReducer reducer = new ColorReducer(img);
      if (img instanceof BufferedImage &&
          ((BufferedImage) img).getType() == BufferedImage.TYPE_INT_ARGB) 
      { // Has transparency.
        // One of the 256 slots is kept free for the transparent entry.
        reducer.reduceTo(255); 
        table = new GifColorTable(reducer.getIndexColorModel(true));
      }
      else {
        reducer.reduceTo(256); 
        table = new GifColorTable(reducer.getIndexColorModel(false)); 
      }
    }
    // The table has to be stored before useImage, which the null checks above guarantee is given a
    // non-null table.
    setLocalColorTable(table);
    useImage(img, dither, table);
        
    // This is assigned last. setLocalColorTable above sees null controls and keeps the table's own
    // transparent index instead of the default -1.
    controls = new Gif89GraphicControlExtension();
  }
   
  /** Set the internal palette used by this GIF Frame.
   * A copy of the table is stored; if a graphic control extension
   * already exists, its transparent index is applied to the copy.
   */
  public void setLocalColorTable(GifColorTable table) throws Exception {
    if (table == null)
      throw new Exception("Gif89Frame's must have a color table to process data.  "+
                          "This color table is used to process images, but will not be "+
                          "encoded if it is a subset of the Global Color  Table.");
    // Stores a copy, so setTransparent on it never changes the caller's table.
    localTable = new GifColorTable(table);
    if (controls != null) // null means still in progress.
      localTable.setTransparent(controls.getTransparentIndex());
  }
   
  public GifColorTable getLocalColorTable() {
    return localTable;
  }
   
  /** Computes the per-pixel index information needed to represent
   *  the true color image in the colors of the given table.
   *  If the table is null, the local color table is used.
   *  Pixels with alpha below 128 are mapped to the table's
   *  transparent index, if it has one.
   */ 

  public void useImage( Image img, boolean dither, GifColorTable table ) throws Exception {
        
    if (table == null)
      table = localTable;
        
        
    /* Most BufferedImages will work just fine.  We simply have to use the raw-data from
     * the Raster to see what process.
     */
    if (img instanceof BufferedImage) {
      BufferedImage bi = (BufferedImage) img;
      theWidth = bi.getWidth();
      theHeight = bi.getHeight();
            
      if (bi.getType() == BufferedImage.TYPE_INT_ARGB) {
                
        if (OSTricks.usingMac) {
        }
                
        // This buffer is borrowed from Closet and returned to it below, once indexing is done.
        int[] buffer = Closet.getIntArray(theWidth * theHeight);
                
        // TYPE_INT_ARGB gives one packed ARGB int per pixel. The result is reassigned because
        // getDataElements may return a different array.
        buffer = (int[]) 
          bi.getRaster().getDataElements(0, 0, 
                                         theWidth,
                                         theHeight, 
                                         buffer);
                
        DiffusionFilter filter = new DiffusionFilter(table.getIndexColorModel(), 2d, dither);
        ciPixels = new byte[theWidth * theHeight];
        // When there is no transparent index, -1 becomes 0xff here. canUseTransparency keeps that
        // byte from being used.
        byte transparentByte = (byte) (table.getTransparent() & 0xff);
        boolean canUseTransparency = table.getTransparent() != -1;
        for (int a= 0; a < buffer.length; a++) {
          int c = buffer[a];
          // Alpha is the top byte. 0x7FFFFFFF has alpha 127 and becomes transparent, while
          // 0x80FFFFFF has alpha 128 and is diffused.
          final int alpha = c >> 24 & 0xff;
          if (alpha < 128 && canUseTransparency)
            ciPixels[a] = transparentByte;
          else ciPixels[a] = (byte) filter.diffuse(buffer[a]);
        }
        Closet.putIntArray(buffer);
        return;
      }
            
      if (bi.getType() == BufferedImage.TYPE_INT_RGB) {
        // RGB images are drawn into an indexed image using this table's model. The recursive call
        // then takes the indexed branch or the loader path.
        BufferedImage bi2 = new BufferedImage(
          bi.getWidth(), bi.getHeight(), 
          BufferedImage.TYPE_BYTE_INDEXED, 
          table.getIndexColorModel());
        
        Graphics2D g = bi2.createGraphics();
        g.setRenderingHints(VisualComponent.qualityHints);
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        this.useImage(bi2, dither, table);
        
        return;
      }
            
      /* If the image already uses this table's colors, its
       * index data can be used directly.
       */
      if (bi.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
        // If the model differs or is small, control falls through to the ImageLoader path below.
        IndexColorModel icm = (IndexColorModel) bi.getColorModel();
        /* Only use this model directly if it has more than 128 entries. */
        if (icm.equals(table.getIndexColorModel()) &&
            icm.getMapSize() > 128) {
          byte[] b = Closet.getByteArray(bi.getWidth() * bi.getHeight());
          bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), b);
          bi.flush();
          ciPixels = b;
          return;
        }
      }
    }

    // Any other image is loaded into a BufferedImage and indexed by the recursive call, then
    // checked back in.
    ImageLoader loader = new ImageLoader(img.getSource(), null, null, 1);
    loader.loadImage();
    BufferedImage bi = loader.getImage(); 
    useImage(bi, dither, table);
    ImageUtilities.checkinImage(bi);
  }
   
  /** Returns the Local Width for the Frame. */
  public int getWidth() {
    return theWidth;
  }
   
  /** Returns the Local Height for the Frame. */
  public int getHeight() {
    return theHeight;
  }
   
  /** Encode the frame (with attendant graphic control extension)
   * onto the stream.
   */
  void encode( OutputStream os, 
               boolean otherFrames, 
               GifColorTable globalTable)
    throws Exception
  {
    // There are two cases: local color table or global.
    
    GifColorTable myTable = localTable;
    // The global table is used when the local one matches it or is contained in it, so no local
    // table needs to be written.
    if (localTable.equals(globalTable) ||
        localTable.subsetOf(globalTable))
      myTable = globalTable;
        
    GifColorTable usedTable = globalTable; /* Presume no a priori reason to use custom table. */
    if (myTable != null)
      usedTable = myTable; /* There is one! (Use it). */
        
    // The transparent index written out is the one from the table actually used for the pixels.
    controls.setTransparentIndex( usedTable.getTransparent() );
    controls.encode (os, otherFrames);
        
    // A local table goes into the descriptor only when it differs from the global one.
    if (myTable != null && 
        usedTable != globalTable &&
        !usedTable.equals(globalTable) ) { // Local screen uses custom part of table.
      writeImageDescriptor(os, myTable);
    }
    else writeImageDescriptor(os, null);
        
    GifPixelsEncoder encoder =
      new GifPixelsEncoder(theWidth, theHeight, ciPixels,
                           isInterlaced, usedTable.getDepth());
    encoder.encode(os);
    Gif.writeCommentExtension(os, comments);
        
  }
   
  static int colorCtr = 0;
   
  /** Load the frame's pixels into the GIF.
   * @param pixels the actual bitmap stored in ARGB form.
   * @param renderAsDisposed Used internally to render the image the way it would 
   * be displayed.
   */
  protected void render(int[] pixels, boolean renderAsDisposed, 
                        Color gifBackgroundColor,
                        int gifWidth, int gifHeight) 
  {
    // Clips the frame to the logical screen. gifWidth 100, x 80 and width 50 give 20 columns.
    final int realWidth  = Math.min(gifWidth  - thePosition.x, theWidth);
    final int realHeight = Math.min(gifHeight - thePosition.y, theHeight);
    int dc = controls.getDisposalCode();
    // With renderAsDisposed, the area is drawn as it looks after this frame's disposal, not the
    // frame itself.
    if (renderAsDisposed) {
      if (dc == Gif89GraphicControlExtension.DM_REVERT)
        return; // Best we can do for now.
            
      if (dc == Gif89GraphicControlExtension.DM_BGCOLOR) {
                
        // Without a background color the area becomes 0. Alpha is not set here, unlike in pixels
        // drawn below.
        int bkgnd = 0;
        if (gifBackgroundColor != null)
          bkgnd = (gifBackgroundColor.getRed()   << 16) +
            (gifBackgroundColor.getGreen() <<  8) +
            (gifBackgroundColor.getBlue()        );
        for (int y= thePosition.y; y < thePosition.y + realHeight; y++) {
          int offset = y * gifWidth;
          for (int x= thePosition.x; x < thePosition.x + realWidth; x++)
            pixels[offset + x] = bkgnd;
        }
        return;
      }
    }
    // Adding this sets the alpha byte of table entries that were stored as plain RGB.
    int add = 0xFF000000;
    int transparentIndex = localTable.getTransparent();
    for (int y= thePosition.y; y < thePosition.y + realHeight; y++) {
      int offset = y * gifWidth;
      int iOffset = (y - thePosition.y) * theWidth;
            
      for (int x= thePosition.x; x < thePosition.x + realWidth; x++) {
        int z = iOffset + x - thePosition.x;
        int t = ciPixels[z] & 0xFF;
        // Transparent indices leave the underlying screen pixel as it was.
        if (t != transparentIndex)
          pixels[offset + x] =
            localTable.theColors[t] + add;
                 
      }
    }
         
  }
   
   /**************************************************
    *
    * Explicit write methods
    *
    **************************************************/
   

  private void writeImageDescriptor (OutputStream os, GifColorTable table) throws IOException {
    // The flags byte is 128 for the local table, 0x40 for interlace, and depth - 1 in the low
    // bits. Depth 8 and interlaced gives 128 + 64 + 7 = 199.
    os.write(0x2C); // image separator
    Put.leShort(thePosition.x, os);
    Put.leShort(thePosition.y, os);
    Put.leShort(theWidth, os);
    Put.leShort(theHeight, os);
    if (table == null) 
      os.write((isInterlaced ? 0x40 : 0x00)); // Flags 
    else { 
      os.write(128 + (isInterlaced ? 0x40 : 0x00) +
               0x00 + (table.getDepth()-1));
      table.encode(os);
    }
  }
}
