/*
 * Paints a timeline track as a filled rectangle with graded shadows on its top, bottom and left
 * edges, including rounded shadow corners. setColor must run before painting, because it sets the
 * shadow sizes and fills the shades table that every shadow method reads. paint widens the area to
 * cover the thumb, then takes a rendered image from a static cache or builds it with makeTrack. It
 * then draws focus and, if the thumb casts one, a left shadow just right of the thumb.
 */
package com.obberex;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class RoundedTimelineTrack extends DefaultTimelineTrack {
   public RoundedTimelineTrack(Color fill) { super(fill); }
   
   public void setColor(Color c) {
      super.setColor(c);
      shadow=new Color(190,190,190);
      upperShadow=8;
      leftShadow=7;
      lowerShadow=5;
      // The table has as many entries as the largest shadow depth, here 8. Entry a uses blend
      // fraction (a+1)/8, so fractions run from 1/8 up to 8/8.
      shades=new Color[Math.max(lowerShadow,Math.max(leftShadow,upperShadow))];
      for (int a=0;a<shades.length;a++)
         shades[a]=MiscAWT.blendColors(fill,shadow,(a+1.0f)/shades.length);
      }

   /** Rendered track images, keyed by class name, size, track index and fill color. */
   static Hashtable images=new Hashtable();
   Point p;
   public boolean paint(Graphics2D g,Component c,int x,int y,int w,int h,int whichTrack) {
      Timeline t=null;
      if (c instanceof Timeline) {
         t=(Timeline)c;
         // The track extends half a thumb width past each end, so the thumb can sit fully on the
         // track at its first and last tick.
         x-=t.thumbWidth/2;
         w+=t.thumbWidth;
         }
      // The cache is static and shared by all instances. It gains one image for each new
      // combination of size, track index and fill colour, and the class name keeps subclasses from
      // sharing images.
      String key=getClass().getName()+"["+w+","+h+","+whichTrack+","+fill.getRGB()+"]";
      Image image=(Image)images.get(key);
      if (image==null) {
         image=makeTrack(c,w,h,whichTrack);
         images.put(key,image);
         }
      g.drawImage(image,x,y,null);

      if (t!=null) {
         if (t.hasFocus()) drawFocus(g,x,y,w,h,whichTrack,t.getTrackCount());
         if (t.getTotalTicks()>1) {
            if (t.thumb.hasShadow()) {
               p=t.getTickPosition(t.getIndex(),p);
               // This equals p.x plus half a thumb width, the right edge of a thumb centred on the
               // current tick. The shadow is painted there so the thumb seems to cast it.
               int shadowX=p.x-t.thumbWidth/2+t.thumbWidth;
               paintLeftShadow(g,t,shadowX,y+1,h-2,whichTrack);
               }
            }
         }
      
      return true;
      }

   public Image makeTrack(Component comp,int w,int h,int whichTrack) {
      // drawRect(0,0,w,h) touches pixels up to w and h, so the image needs one extra row and
      // column.
      BufferedImage bi=new BufferedImage(w+1,h+1,BufferedImage.TYPE_INT_ARGB);
      Graphics2D g=bi.createGraphics();

      int x=0;
      int y=0;
      Timeline t=null;
      if (comp instanceof Timeline) t=(Timeline)comp;
      
      paintFill(g,t,x+leftShadow,y+upperShadow,w-leftShadow,h-upperShadow-lowerShadow,whichTrack);
      paintLeftShadow(g,t,x+1,y+1,h-2,whichTrack);
      paintUpperShadow(g,t,x+1+leftShadow,y+1,w-leftShadow-2,whichTrack);
      paintLowerShadow(g,t,x+1+leftShadow,y+h-lowerShadow-1,w-leftShadow-2,whichTrack);
      // The frame is painted last so it covers the outer edges of the shadows.
      paintFrame(g,t,x,y,w,h,whichTrack);

      return bi;
      }
   
   public void paintFrame(Graphics g,Timeline t,int x,int y,int w,int h,int whichTrack) {
      Color frame=SystemColor.controlDkShadow;
      if (t!=null) frame=t.frameColor;
      g.setColor(frame);
      g.drawRect(x,y,w,h);
      }
   public void paintFill(Graphics g,Timeline t,int x,int y,int w,int h,int whichTrack) {
      g.setColor(fill);
      g.fillRect(x,y,w,h);
      }
   public void paintLeftShadow(Graphics2D g,Timeline t,int x,int y,int h,int whichTrack) {
      paintUpperLeftShadow(g,x,y);
      paintMiddleLeftShadow(g,x,y+upperShadow,h-lowerShadow-upperShadow);
      paintLowerLeftShadow(g,x,y+h-lowerShadow+1);
      }
   public void paintUpperShadow(Graphics2D g,Timeline t,int x,int y,int w,int whichTrack) {
      // Row a uses shades[upperShadow-1-a], so the outermost row gets entry 7 and the row nearest
      // the fill gets entry 0.
      for (int a=0;a<upperShadow;a++) {
         g.setColor(shades[upperShadow-1-a]);
         g.drawLine(x,y+a,x+w,y+a);
         }
      }
   public void paintLowerShadow(Graphics2D g,Timeline t,int x,int y,int w,int whichTrack) {
      for (int a=0;a<lowerShadow;a++) {
         g.setColor(shades[lowerShadow-1-a]);
         // When a is 0 the row at y+5 uses shades[4]; when a is 4 the row at y+1 uses shades[0].
         // The lowest row therefore gets the highest index.
         g.drawLine(x,y+lowerShadow-a,x+w,y+lowerShadow-a);
         }
      }
   public void paintMiddleLeftShadow(Graphics2D g,int x,int y,int h) {
      for (int a=0;a<leftShadow;a++) {
         g.setColor(shades[leftShadow-1-a]);
         g.drawLine(x+a,y,x+a,y+h);
         }
      }
   public void paintUpperLeftShadow(Graphics2D g,int x0,int y0) {
      double ox=leftShadow+x0;
      double oy=upperShadow+y0;
      for (int x=x0;x<x0+leftShadow;x++) {
         for (int y=y0;y<y0+upperShadow;y++) {
            // The index is the distance to the inner corner point (ox,oy), rounded. The pixel at
            // (x0+6,y0+7) is sqrt(2) away, which gives index 1. A far pixel such as (x0,y0) is
            // about 10.6 away, which gives 11, clamped to 7.
            int shadeIndex=(int)(0.5+Math.sqrt((x-ox)*(x-ox)+(y-oy)*(y-oy)));
            shadeIndex=Math.min(shades.length-1,shadeIndex);
            g.setColor(shades[shadeIndex]);
            g.fillRect(x,y,1,1);
            }
         }
      }
   public void paintLowerLeftShadow(Graphics2D g,int x0,int y0) {
      double ox=leftShadow+x0;
      // The centre sits on the first row, so distance grows downward and leftward from the point
      // where the middle shadow ends.
      double oy=y0;
      for (int x=x0;x<x0+leftShadow;x++) {
         for (int y=y0;y<y0+lowerShadow;y++) {
            int shadeIndex=(int)(0.5+Math.sqrt((x-ox)*(x-ox)+(y-oy)*(y-oy)));
            shadeIndex=Math.min(shades.length-1,shadeIndex);
            g.setColor(shades[shadeIndex]);
            g.fillRect(x,y,1,1);
            }
         }
      }

   }
