/*
 * Builds the pill-shaped thumb image for a timeline slider, with the colours set in grabColors.
 * makeThumb draws, in order, an optional focus ring, a gradient or flat body, the frame, highlight
 * and shadow strokes, and a dark overlay when selected. grabColors runs on every call, so the
 * colours are always reset before drawing.
 */
package com.obberex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Shape;

public class RoundedTimelineThumb extends DefaultTimelineThumb {
   Color frame, lightShadow2, lightShadow3, lightShadow4, selectedFrame;
   public boolean hasShadow() { return false; }

   protected void grabColors() {
      main=new Color(69,131,196);
      shadow1=new Color(30,72,153);
      shadow2=new Color(30,72,153,180);
      lightShadow=new Color(134,202,255);
      lightShadow2=new Color(134,202,255,100);
      lightShadow3=new Color(134,202,255,150);
      lightShadow4=new Color(134,202,255,200);
      frame=new Color(150,150,150);
      selectedFrame=frame.darker();
      }
   
   public Image makeThumb(Component comp,boolean hasFocus,boolean isSelected,int w,int h){
      // The image is 3 pixels wider and 2 taller than the thumb, so the focus ring drawn from x-1
      // and the 1-pixel offset at x=y=1 still fit inside it.
      java.awt.image.BufferedImage img=new java.awt.image.BufferedImage(w+3,h+2,java.awt.image.BufferedImage.TYPE_INT_ARGB);
      java.awt.Graphics2D g=img.createGraphics();
      int x=1;
      int y=1;

      grabColors();

      // Using the full width as the corner arc gives semicircular ends, so a thumb 10 wide by 30
      // tall becomes a rounded capsule.
      float arch=w;
      if (hasFocus) {
         Shape s=new java.awt.geom.RoundRectangle2D.Float(x-1,y-1,w+3,h+1,arch+4,arch+4);
         g.setColor(new java.awt.Color(main.getRed(),main.getGreen(),main.getBlue(),128));
         g.draw(s);
         }
      java.awt.Shape s=new java.awt.geom.RoundRectangle2D.Float(x+1,y,w-2,h-1,arch,arch);
      if (!boring) {
         // The gradient runs from one width left of the thumb to two widths right of it, so only
         // the middle part of the colour range shows on the body.
         java.awt.GradientPaint gp=new java.awt.GradientPaint(x-w,y+h/3,lightShadow,
            x+w*2,y+h*2/3,shadow1);
         g.setPaint(gp);
         g.fill(s);
         }
      else {
         g.setColor(main);
         g.fill(s);
         }
      s=new java.awt.geom.RoundRectangle2D.Float(x,y,w,h-1,arch,arch);
      if (isSelected) g.setColor(selectedFrame);
      else g.setColor(frame);
      g.draw(s);
      g.setColor(lightShadow2);
      // The three highlight strokes run from y+w/2 to about y+h-w/2, so they stay on the straight
      // sides and skip the rounded caps; their alpha rises from 100 to 200 going inward.
      g.drawLine(x+1,y+w/2,x+1,y+h-w/2-1);
      g.setColor(lightShadow3);
      g.drawLine(x+2,y+w/2-3,x+2,y+h-w/2+1);
      g.setColor(lightShadow4);
      g.drawLine(x+3,y+w/2-1,x+3,y+h-w/2-1);
      g.setColor(shadow2);
      g.drawLine(x+w-1,y+w/2,x+w-1,y+h-w/2);
      if (isSelected) {
         // Half-transparent black over the frame shape darkens the finished thumb when it is
         // selected.
         g.setColor(new java.awt.Color(0,0,0,128));
         g.fill(s);
         }
      return img;
      }
   }
