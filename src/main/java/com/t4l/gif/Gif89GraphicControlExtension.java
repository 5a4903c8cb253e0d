package com.t4l.gif;

import java.io.InputStream;
import java.io.OutputStream;

/** Wrapper for Graphic Control Extension used to separate the control
 * from its containing frame.
 */

public class Gif89GraphicControlExtension {
   
  /* Disposal methods */
   
  public static final int DM_UNDEFINED = 0;
   
  /* Tells the viewer to leave the existing image
   * where it was prior plotting the next frame.
   */
  public static final int DM_LEAVE     = 1;
   
  /* Restore the frame's area to the background color. */
  public static final int DM_BGCOLOR= 2;
   
  /* Restore the frame's area to what was there before it was plotted. */
  public static final int DM_REVERT = 3;
   
   
  /** Timing and mode code. */
   
  public int getDisposalCode() {
    return disposalCode;
  }
   
  protected int csecsDelay = 100; // Delay before next frame.
  /**
   * By default the frame's area is restored to the background color.
   */
  protected int disposalCode = DM_BGCOLOR;
  protected boolean waitForInput = false; 
  /**
   * -1 means the extension has no transparent index.
   */
  protected int transparentIndex = -1;
   
  /** Copies the graphicControlExtension given.  Only the 4 instance
   *  variables are copied (control) data.
   */
  public Gif89GraphicControlExtension(Gif89GraphicControlExtension gce) {
    if (gce == null) return;
    csecsDelay = gce.csecsDelay;
    waitForInput = gce.waitForInput;
    disposalCode = gce.disposalCode;
    transparentIndex = gce.transparentIndex;
  }
   
  /** Create a graphic control extension with all settings
   * at their defaults.
   */
  public Gif89GraphicControlExtension() {}
   
  /** Decode the graphic control extension from the data stream. */
  public Gif89GraphicControlExtension( InputStream in ) throws Exception {
    decode(in);
  }
   
  /** Decode the extension data out of the stream. */
  public void decode( InputStream in ) throws Exception {
    /* Check block separator. */
    if (in.read() != 0x21)
      throw new Exception("Unrecognizable Graphic Control Extension.");
    // 0x21 is the extension introducer and 0xf9 is the graphic control label.
    if (in.read() != 0xf9)
      throw new Exception("Unrecognizable Graphic Control Extension.");
    int blockSize = in.read();
    // At least 4 bytes are needed: packed fields, two delay bytes and the transparent index.
    if (blockSize < 4)
      throw new Exception("Unrecognizable Graphic Control Extension.");
    byte[] array = new byte[blockSize];
    in.read(array, 0, blockSize);
    byte packedFields = array[0];
    // The delay is little-endian, in hundredths of a second.
    csecsDelay = (array[1] & 0xff) + (array[2] & 0xff) * 256;
    // Bit 0 is the transparency flag. When it is clear, transparentIndex keeps its previous value.
    if ((packedFields & 0x01) == 1)
      transparentIndex = array[3] & 0xff;
      
    waitForInput = ((packedFields >> 1) & 0x01) == 1;
    // Bits 2 to 4 hold the disposal method.
    disposalCode = (packedFields >> 2) & 0x07;
    // ignore (packedFields >> 5) & 0x07; // 3 reserved bits
    /* Check block terminator. */
    if (in.read() !=  0x00)
      throw new Exception("Unrecognizable Graphic Control Extension.");
  }
   
  /** Write the control extension data to the stream as long
   * as it has something to contain.
   * @param os the sink for the GIF data.
   * @param animation a boolean specifying whether animation is used.
   * Nothing is written if there is no transparency, no animation
   * and no wait for user input.
   */
  public void encode( OutputStream os, boolean animation ) 
    throws Exception 
  {
    int transflag = (transparentIndex == -1 ? 0 : 1);
    if ( (transflag == 1) || (animation) || (waitForInput) ) {
         
      /* Extension introducer and graphic control label. */
      os.write(0x21);
      os.write(0xf9);
         
      os.write(0x04);  // Block size    
      // Disposal 2 with transparency and no wait gives (2 << 2) | 1 = 9.
      os.write( (disposalCode << 2) | 
                transflag | (waitForInput ? 2 : 0) ); // packed fields
      Put.leShort(csecsDelay, os); // delay
      // For -1 this writes 0xFF, but the transparency flag is 0 then, so the byte is not used.
      os.write(transparentIndex);
      os.write(0x00); // Block terminator
    }
  }
   
  public int getTransparentIndex() {
    return transparentIndex;
  }
   
  public void setTransparentIndex(int index) {
    transparentIndex = index;
  }
   
}
