/*
 * Collects colors from images, pixel arrays, Color arrays or a palette into a ColorTree. It then
 * asks that tree to merge them down to a target count and to export the result as an
 * IndexColorModel or a Color array. The tree is created lazily by any add method when none was
 * given. While adding, it records whether any checked pixel had alpha below 255.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;

/**
*  Collects colors into a ColorTree, which can then be
*  reduced to the desired number of colors.
*/
public class ColorReducer 
{
   
   /**
    * Set once any pixel added with alpha checking on has alpha below 255. It is never cleared
    * afterwards.
    */
   boolean alphaComponentsFound = false;
   
   public boolean containsAlphaComponent() {return alphaComponentsFound;}
   
   private ColorTree root;

   public ColorReducer() {
      this.root = new ColorTree();
   }

   /**
    * This leaves root unset, so addImage creates the tree.
    */
   public ColorReducer(Image img) throws Exception {
      this.addImage(img);
   }
   public ColorReducer(Image img,ColorTree root) throws Exception {
      this.root = root;
      this.addImage(img);
   }
   public ColorReducer(ColorTree root) throws Exception {
      this.root = root;
   }

   public ColorReducer(int[] argbPixels,int howMany, boolean checkAlpha) {
      this.addColors(argbPixels,howMany,checkAlpha);
   }
   
   /**
    * Adds every palette entry's red, green and blue. Alpha in the model is not checked.
    */
   public ColorReducer(IndexColorModel model) {
   	  for (int i = 0; i < model.getMapSize(); i++) {
   	  	addColor(model.getRed(i), model.getGreen(i), model.getBlue(i));
	  }
   }
   
   public void addImage(Image img) throws Exception {
      if (root == null) root = new ColorTree();
      int[] argbPixels;
      boolean has_alpha;
      long start = System.currentTimeMillis();
	  // Integer RGB and ARGB rasters are read straight from their int buffer. Alpha is checked
	  // only for ARGB, since the top byte of an RGB pixel carries no alpha.
	  if (img instanceof BufferedImage) {
	  	BufferedImage bi = (BufferedImage)img;
	  	int t = bi.getType();
	  	if (
	  		(t == BufferedImage.TYPE_INT_RGB) ||
	  		(t == BufferedImage.TYPE_INT_ARGB)
	  	) {
            argbPixels = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
            start = System.currentTimeMillis();
			has_alpha = t == BufferedImage.TYPE_INT_ARGB;
			addColors(argbPixels, argbPixels.length, has_alpha);
			return;
		}
	  }
	  // Other image types: fall back to the slower PixelGrabber path.
      PixelGrabber pg = new PixelGrabber(img,0,0,-1,-1,true);
      String errmsg = null;
      try {
         // A false result from grabPixels and an interrupt are both turned into an IOException
         // that names this class.
         if (!pg.grabPixels())
            errmsg = "can't grab pixels from image";
      } catch(InterruptedException e) {
         errmsg = "interrupted grabbing pixels from image";
      }
      if (errmsg != null) {
         throw new IOException(errmsg+" ("+getClass().getName()+")");
      }
      int theWidth = pg.getWidth();
      int theHeight = pg.getHeight();
      argbPixels = (int[])pg.getPixels();
      // This grabs with forceRGB set, so pixels arrive as packed ARGB, and width times height
      // gives the number to read.
      addColors(argbPixels, theWidth * theHeight, true);
   }
   
   public void addColors(Color[] colors, int numColors) {
      for (int i = 0; i < numColors; i++) {
         this.addColor(
            colors[i].getRed(),
            colors[i].getGreen(),
            colors[i].getBlue()
         );
      }
   }
   public void addColors(int[] colors, int numPixels, boolean checkAlpha) {
      if (root == null) root = new ColorTree();
      int red,green,blue,alpha;
   	  for (int i = 0; i < numPixels; i++) {
   	  	// Masking before dividing keeps each channel within 0..255. For example, 0xFF80402A gives
   	  	// red 128, green 64, blue 42 and alpha 255.
   	  	red = (colors[i] & 0x00FF0000) / 0x00010000;
   	  	green = (colors[i] & 0x0000FF00) / 0x00000100;
   	  	blue = (colors[i] & 0x000000FF) / 0x00000001;
			// Pixels are packed ARGB, so alpha is the top byte.
			alpha = (colors[i] >> 24) & 0xFF;
			if (alpha < 255 && checkAlpha) alphaComponentsFound = true;
			// Only red, green and blue reach the tree. Alpha only sets the flag.
			root.addColor(
               red,
               green,
               blue
            );
   	  }
   }
   public void addColor(int red, int green, int blue) {
      if (root == null) root = new ColorTree();
      root.addColor(
         red,
         green,
         blue
      );
   }
   public void reduceTo(int numColors) {
      root.reduceTo(numColors);
   }
   public int getColorCount() {
      return root.size();
   }
   public IndexColorModel getIndexColorModel(boolean includeTransparentIndex) {
      return root.getIndexColorModel(includeTransparentIndex);
   }
   
   public Color[] getColors() {
   	return root.getColors();
   }

}
