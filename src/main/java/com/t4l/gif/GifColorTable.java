/*
 * Holds a GIF palette of packed RGB ints, filled from a stream, a Color array, an IndexColorModel
 * or reduced ARGB pixels, plus a count of used entries and an optional transparent index. getDepth
 * turns the count into a bit depth that both encode and getIndexColorModel rely on. encode writes
 * a power-of-two number of entries, so slots past the count are written as they are. equals and
 * subsetOf look only at the first ciCount entries, and the lazily built IndexColorModel is cached
 * and shared with copies.
 */
package com.t4l.gif;

import com.t4l.awt.ColorReducer;

import java.awt.Color;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A GIF color table of up to 256 RGB entries. */
public class GifColorTable {
  /**
   * Always 256 slots whatever ciCount is, so encode can write up to 2^8 entries without leaving
   * the array.
   */
  protected int theColors[] = new int[256];
  /**
   * Number of meaningful entries at the front of theColors.
   */
  private int ciCount = 0;
  /**
   * -1 means the table has no transparent entry.
   */
  private int transparentIndex = -1;
  /**
   * Once set, getIndexColorModel returns this object as it is instead of building a new one.
   */
  private transient IndexColorModel cachedModel;
   
  /**
   * Reads count triples in red, green, blue byte order; count must not exceed 256 or theColors
   * overflows.
   */
  GifColorTable( InputStream in, int count ) throws Exception {
    /* Format: 3 * the count size */
    for (int a=0; a < count; a++) {
      theColors[a] =  (in.read() << 16) +
        (in.read() << 8) + 
        (in.read()     );
    }
    ciCount = count;
  }
   
  public GifColorTable() {
    // getRGB includes an opaque alpha byte, which encode masks off; two entries give depth 1.
    theColors[0] = Color.white.getRGB();
    theColors[1] = Color.black.getRGB();
    ciCount = 2;
  }
   
  /** Constructs a GIFColorTable with the given array. */
  public GifColorTable(Color[] colors) {
    /* More than 256 colors are reduced to 256. */
    if (colors.length > 256) {
      // Larger arrays are reduced first and the reduced colors replace the array before copying.
      ColorReducer reducer = new ColorReducer();
      reducer.addColors(colors, colors.length);
      reducer.reduceTo(256);
      colors = reducer.getColors();
    }
    for (int i=0; i<colors.length; i++) 
      theColors[i] = colors[i].getRGB();
         
    ciCount = colors.length;
  }
   
  public GifColorTable(IndexColorModel colorIndex) {
    // A model with a transparent pixel is reduced to 255 colors, keeping one slot back for
    // transparency; otherwise to 256.
    if (colorIndex.getMapSize() > 256) {
      ColorReducer reducer = new ColorReducer(colorIndex);
      if (colorIndex.getTransparentPixel() == -1) {
        reducer.reduceTo(256);
        colorIndex = reducer.getIndexColorModel(false);
      }
      else {
        reducer.reduceTo(255);
        colorIndex = reducer.getIndexColorModel(true);
      }
    }
    colorIndex.getRGBs(theColors);
    ciCount = colorIndex.getMapSize();
    cachedModel = colorIndex;
    // Copies each entry again through getRGB, so theColors matches the cached model entry by
    // entry.
    extractColorsFromModel();
    // Takes the model's transparent pixel, which is -1 when it has none.
    setTransparent(colorIndex.getTransparentPixel());
  }
   
  public GifColorTable(int[] argbPixels, int length) {
    ColorReducer reducer = new ColorReducer(argbPixels, length, true);
    reducer.reduceTo(256);
    // Built without a transparent entry, so transparentIndex stays -1.
    cachedModel = reducer.getIndexColorModel(false);
    cachedModel.getRGBs(theColors);
    ciCount = cachedModel.getMapSize();
    extractColorsFromModel();
  }
   
  @Override
  public String toString() {
    return "GifColorTable[ciCount=" + ciCount + " " +
      "transparentIndex=" + transparentIndex + "]";
  }
   
  /**
   * Copies all 256 slots and shares, rather than copies, the cached model.
   */
  public GifColorTable( GifColorTable other ) {
    for (int a=0; a < theColors.length; a++)
      theColors[a] = other.theColors[a];
    this.setTransparent (other.getTransparent());
    ciCount = other.ciCount;
    cachedModel = other.cachedModel;
  }
   
  private void extractColorsFromModel() {
    for (int a=0; a < cachedModel.getMapSize(); a++)
      theColors[a] = cachedModel.getRGB(a);
  }
   
  /**
   * Smallest depth whose 2^depth covers ciCount: 5 colors give 3 (8 entries), 200 give 8; a count
   * of 0 or 1 gives 1.
   */
  int getDepth() {
    if (ciCount <= 2 ) return 1;
    if (ciCount <= 4 ) return 2;
    if (ciCount <= 8 ) return 3;
    if (ciCount <= 16) return 4;
    if (ciCount <= 32) return 5;
    if (ciCount <= 64) return 6;
    if (ciCount <= 128)return 7;
    return 8;
  }
   
  int getTransparent() {
    return transparentIndex;
  }
   
  void setTransparent(int color_index) {
    transparentIndex = color_index;
  }
   
  /**
   * The cached model plays no part; only the transparent index, the count and the used colors are
   * compared.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof GifColorTable))
      return false;
        
    GifColorTable t = (GifColorTable) obj;
        
    if (t.transparentIndex != transparentIndex) return false;
    if (t.ciCount != ciCount) return false;
        
    for (int a=0; a < ciCount; a++)
      if (t.theColors[a] != theColors[a])
        return false;
    return true;
  }
   
  /** Encode the color table onto the stream. */
  void encode( OutputStream os ) throws IOException {
        
  	final int color_depth = getDepth();
  	// With ciCount 5 the depth is 3, so 8 triples are written and the last three come from unused
  	// slots.
  	final int palette_size = 1 << color_depth;
        
  	for (int i=0; i<palette_size; i++) {
  		os.write ((theColors[i] >> 16) & 0xFF);
  		os.write ((theColors[i] >>  8) & 0xFF);
  		os.write ((theColors[i]      ) & 0xFF);
  	}
  }
   
  /** Create an index color model with the RGB values of
   * the GifColorTable Only.
   */
  public IndexColorModel getIndexColorModel() {
    // Built from the first ciCount colors and the transparent index current at the first call.
    if (cachedModel == null)
      cachedModel = new IndexColorModel( 
        getDepth(),
        ciCount,
        theColors,
        0,
        false,
        getTransparent(),
        DataBuffer.TYPE_BYTE );
    return cachedModel;
  }
   
  /** Returns true if every color of this table, apart from its
   * transparent index, also occurs in 'other'. If this table has a
   * transparent index, 'other' must have one too.
   */
  public boolean subsetOf(GifColorTable other) {
    // A table with more entries cannot be covered by one with fewer.
    if (other.ciCount < ciCount)
      return false;
    if (transparentIndex != -1 &&
        other.transparentIndex == -1)
      return false;
        
    for (int a=0; a < ciCount; a++) {
      // The transparent entry is skipped; other entries may match a color at any position in
      // other, and several may match the same one.
      if (a == transparentIndex) continue;
      boolean hit = false;
      for (int b=0; b < other.ciCount; b++) {
        if (other.theColors[b] == theColors[a])
          hit = true;
      }
      if (!hit) return false;
    }
    return true;
  }
   
  /** Return the color table entry at the given index. */
  public Color getColor(int index) {
    // Color(int) ignores the high byte, so the result is always opaque.
    return new Color(theColors[index]);
  }
}
