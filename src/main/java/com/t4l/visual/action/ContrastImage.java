/*
 * Records the per-pixel difference between a region of one image and an equal-sized region of
 * another into a temp file, and later replays that difference onto an image. write stores a 9-byte
 * header, then one row of channel differences per image row, optionally deflated. add and subtract
 * both go through performOperation, which reads the header, checks it against the target rectangle
 * and applies each row in place with modulo-256 arithmetic. A file from write turns the old region
 * into the new one through add, and back through subtract.
 */
package com.t4l.visual.action;

import com.t4l.Closet;
import com.t4l.TechnicalException;
import com.t4l.io.FileManager;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

class ContrastImage {
   /**
    * Both rectangles must have the same size; rows come from origImage at oldArea and newImage at
    * newArea, and each channel is stored as (new - old) mod 256.
    */
   public static File write(BufferedImage origImage, BufferedImage newImage, Rectangle oldArea, Rectangle newArea, boolean compress) throws IOException {
      if (oldArea.width != newArea.width) {
         throw new IllegalArgumentException("Area widths must be equal.");
      }
      if (oldArea.height != newArea.height) {
         throw new IllegalArgumentException("Area heights must be equal.");
      }

      File file = FileManager.createTempFile(-1, null, "replace", "img", true);
      // Scratch buffers come from Closet and go back through the matching put calls in the finally
      // block, even when writing fails.
      int[] row1 = Closet.getIntArray(oldArea.width);
      int[] row2 = Closet.getIntArray(oldArea.width);
      byte[] row3 = Closet.getByteArray(oldArea.width*4);
      FileOutputStream out = null;
      try {
	 out = new FileOutputStream(file);

	 // Header: width, then height, each as four bytes with the least significant first, then a
	 // compression flag; a width of 300 is stored as 0x2C, 0x01, 0, 0.
	 byte[] size = new byte[9];
      
	 size[0] = (byte)((oldArea.width>>0)&0xFF);
	 size[1] = (byte)((oldArea.width>>8)&0xFF);
	 size[2] = (byte)((oldArea.width>>16)&0xFF);
	 size[3] = (byte)((oldArea.width>>24)&0xFF);
	 size[4] = (byte)((oldArea.height>>0)&0xFF);
	 size[5] = (byte)((oldArea.height>>8)&0xFF);
	 size[6] = (byte)((oldArea.height>>16)&0xFF);
	 size[7] = (byte)((oldArea.height>>24)&0xFF);
	 if (compress) {
	    size[8] = 1;
	 } else {
	    size[8] = 0;
	 }

	 out.write(size, 0, size.length);
      
	 OutputStream dOut;
	 if (compress) {
	    // Only the pixel data after the header is deflated, so performOperation can read the flag
	    // before choosing its stream.
	    dOut = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION));
	 } else {
	    dOut = out;
	 }
	 // Maps each old row to its matching new row: with oldArea.y 10 and newArea.y 4 the offset is
	 // 6, so old row 10 pairs with new row 4.
	 int newOldOffset = oldArea.y-newArea.y;
	 for (int y=oldArea.y; y<oldArea.y+oldArea.height; y++) {

	    // Each int element is treated as one packed ARGB pixel, with alpha in the top byte.
	    origImage.getRaster().getDataElements(oldArea.x, y, oldArea.width, 1, row1);
	    newImage.getRaster().getDataElements(newArea.x, y-newOldOffset, newArea.width, 1, row2);

	    for (int x=0; x<oldArea.width; x++) {
	       int a1 = (row1[x]>>24)&0xFF;
	       int r1 = (row1[x]>>16)&0xFF;
	       int g1 = (row1[x]>>8)&0xFF;
	       int b1 = (row1[x]>>0)&0xFF;
	       int a2 = (row2[x]>>24)&0xFF;
	       int r2 = (row2[x]>>16)&0xFF;
	       int g2 = (row2[x]>>8)&0xFF;
	       int b2 = (row2[x]>>0)&0xFF;
	       // Adding 256 keeps the difference non-negative before the modulo: old red 200 and new
	       // red 10 give (10-200+256)%256 = 66.
	       int a3 = (a2-a1+256)%256;
	       int r3 = (r2-r1+256)%256;
	       int g3 = (g2-g1+256)%256;
	       int b3 = (b2-b1+256)%256;

	       row3[4*x] = (byte)a3;
	       row3[4*x+1] = (byte)r3;
	       row3[4*x+2] = (byte)g3;
	       row3[4*x+3] = (byte)b3;
	    }

	    dOut.write(row3, 0, row3.length);
	 }
	 // Closing dOut finishes the deflate stream, so its last data reaches the file before the file
	 // is returned.
	 dOut.close();
	 return file;
      } finally {
	 Closet.putIntArray(row1);
	 Closet.putIntArray(row2);
	 Closet.putByteArray(row3);
	 if (out != null) {
	    out.close();
	 }
      }
   }

   public static void
      add(BufferedImage img, File file, Rectangle r) throws IOException
   {
      performOperation(img, file, r, +1);
   }

   public static void
      subtract(BufferedImage img, File file, Rectangle r) throws IOException
   {
      performOperation(img, file, r, -1);
   }

   /**
    * m is +1 for add and -1 for subtract; the file's stored size must equal r's size, and r also
    * says where in img each row is read and written back.
    */
   private static void
      performOperation(BufferedImage img, File file, Rectangle r, int m) throws IOException  
   {
      FileInputStream in = null;
      byte[] row1 = Closet.getByteArray(r.width*4);
      int[] row2 = Closet.getIntArray(r.width);
      try {
	 in = new FileInputStream(file);

	 byte[] size = new byte[9];
      
	 // read may return fewer bytes than asked, so the loop keeps reading until all nine header
	 // bytes arrive or the stream ends; ending early throws EOFException.
	 int t = in.read(size);
	 int read = t;
	 while (read < size.length && t != -1) {
	    t = in.read(size, read, size.length-read);
	    if (t != -1) {
	       read += t;
	    }
	 }
	 if (t == -1) {
	    throw new EOFException();
	 }

	 int w = ((size[0]&0xFF)<<0)+((size[1]&0xFF)<<8)+((size[2]&0xFF)<<16)+((size[3]&0xFF)<<24);
	 int h = ((size[4]&0xFF)<<0)+((size[5]&0xFF)<<8)+((size[6]&0xFF)<<16)+((size[7]&0xFF)<<24);
	 if (w != r.width || h != r.height) {
	    throw new TechnicalException(r+" does not match "+w+"x"+h);
	 }
	 // Zero means raw rows; any other flag value is read through an inflater.
	 int compression = size[8];

	 InputStream iIn;
	 if (compression == 0) {
	    iIn = in;
	 } else {
	    iIn = new InflaterInputStream(in);
	 }

	 for (int y=r.y; y<r.y+r.height; y++) {
	    // Each row is exactly r.width*4 bytes in alpha, red, green, blue order; a short stream
	    // throws EOFException rather than applying a partial row.
	    t = iIn.read(row1);
	    read = t;
	    while (read < row1.length && t != -1) {
	       t = iIn.read(row1, read, row1.length-read);
	       if (t != -1) {
		  read += t;
	       }
	    }
	    if (t == -1) {
	       throw new EOFException();
	    }

	    img.getRaster().getDataElements(r.x, y, r.width, 1, row2);

	    for (int x=0; x<r.width; x++) {
	       int a1 = (row2[x]>>24)&0xFF;
	       int r1 = (row2[x]>>16)&0xFF;
	       int g1 = (row2[x]>>8)&0xFF;
	       int b1 = (row2[x]>>0)&0xFF;
	       int a2 = (row1[4*x]&0xFF);
	       int r2 = (row1[4*x+1]&0xFF);
	       int g2 = (row1[4*x+2]&0xFF);
	       int b2 = (row1[4*x+3]&0xFF);

	       // Continuing the example from write, add gives (200+66)%256 = 10, the new value, and
	       // subtract on 10 gives (10-66+256)%256 = 200, the old one.
	       int a3 = (a1+m*a2+256)%256;
	       int r3 = (r1+m*r2+256)%256;
	       int g3 = (g1+m*g2+256)%256;
	       int b3 = (b1+m*b2+256)%256;

	       row2[x] = (a3<<24)+(r3<<16)+(g3<<8)+(b3<<0);
	    }

	    // The result overwrites the same row of img, so the image is changed in place.
	    img.getRaster().setDataElements(r.x, y, r.width, 1, row2);
	 }
      } finally {
	 Closet.putByteArray(row1);
	 Closet.putIntArray(row2);
	 if (in != null) {
	    in.close();
	 }
      }
   }
}
