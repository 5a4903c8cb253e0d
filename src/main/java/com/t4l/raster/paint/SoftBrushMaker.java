/*
 * Builds soft-edged brush images in six shapes from a size, softness and colour. makeBrushMask
 * draws an alpha mask; render fills a rectangle, scaled and rotated for the line and slant types,
 * with a colour and multiplies it by that mask; getBrush and getBrushMask wrap both. The mask, the
 * brush and their parameters sit in static fields, so all instances share one cache and render
 * uses the last mask built.
 */
package com.t4l.raster.paint;

import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class SoftBrushMaker {
	//Outline paths
	static final int TYPE_CIRCLE = 0;
	public static final int TYPE_SQUARE= 1;
	public static final int TYPE_HORIZONTAL_LINE = 2;
	public static final int TYPE_VERTICAL_LINE = 3;
	public static final int TYPE_SLANT1 = 4;
	public static final int TYPE_SLANT2 = 5;

	
	private static int CURRENT_TYPE;
	private static float CURRENT_SIZE;
	private static float CURRENT_SOFTNESS;
	private static BufferedImage CURRENT_BRUSH;
	private static BufferedImage CURRENT_BRUSHMASK;
	private static Color CURRENT_COLOR;
	
	private static final String UNKNOWN= "Unknown Brush Type";
	private static final String CIRCLE = "Circle";
	private static final String SQUARE = "Square";
	private static final String HORIZONTAL_LINE = "Horizontal Line";
	private static final String VERTICAL_LINE = "Vertical Line";
	private static final String SLANT1 = "Slash";
	private static final String SLANT2 = "Slash";
	
	/**
	 * Returns the cached brush, (int)s-1 pixels square but at least 1. The mask is rebuilt when
	 * soft, s or type change; the brush is re-rendered after that or when c is another Color
	 * object, since the check compares references, not equality.
	 */
	public BufferedImage[] getBrush(Color c,int type,float s,float soft) {
		int width=(int)s-1;
		int height=(int)s-1;
		
		if (width<=0){
			width=1;
		}
		if (height<=0){
			height=1;
		}
		if (CURRENT_SOFTNESS!=soft||
				CURRENT_SIZE!=s||
				CURRENT_TYPE!=type||
				CURRENT_BRUSHMASK==null) {
			CURRENT_BRUSH=null;
			CURRENT_SIZE=s;
			CURRENT_SOFTNESS=soft;
			CURRENT_TYPE=type;
			makeBrushMask(type,s,soft);
		}
		if (CURRENT_COLOR!=c||
				CURRENT_BRUSH==null) {
			CURRENT_COLOR=c;
			CURRENT_BRUSH =render(type,CURRENT_COLOR,width,height,true);
		}

		BufferedImage[] ret={CURRENT_BRUSH};
		return ret;
	}

	/**
	 * For the line and slant types one axis shrinks to 10% about the centre: width 20 gives
	 * translate 9 and scale 0.1, so x 0..20 maps to 9..11; slants first rotate 45 degrees either
	 * way. The colour fills that rectangle, then DST_IN scales it by the mask, stretched one pixel
	 * past each edge.
	 */
	private BufferedImage render(int type,Color c,int width,int height,boolean fill) {
		BufferedImage cb = ImageUtilities.checkoutImage(width,height);

		double hwidth = width * 0.5;
		double hheight = height * 0.5;

		Graphics2D g2 = cb.createGraphics();
		if (type==TYPE_HORIZONTAL_LINE) {
			double scalex = .10;
			double scaley = 1.0;
			
			g2.translate(hwidth - (width * scalex) * 0.5, hheight - (height * scaley) * 0.5);
			g2.scale(scalex, scaley);

		} else if (type==TYPE_VERTICAL_LINE) {
			double scalex = 1.0;
			double scaley = 0.10;
			
			g2.translate(hwidth - (width * scalex) * 0.5, hheight - (height * scaley) * 0.5);
			g2.scale(scalex, scaley);

		} else if (type==TYPE_SLANT1) {
			double radians = Math.PI / 4;
			double scalex = .10;
			double scaley = 1.0;
			
			g2.rotate(radians, hwidth, hheight);
			g2.translate(hwidth - (width * scalex) * 0.5, hheight - (height * scaley) * 0.5);
			g2.scale(scalex, scaley);

		} else if (type==TYPE_SLANT2) {
			double radians = -Math.PI / 4;
			double scalex = .10;
			double scaley = 1.0;
			
			g2.rotate(radians, hwidth, hheight);
			g2.translate(hwidth - (width * scalex) * 0.5, hheight - (height * scaley) * 0.5);
			g2.scale(scalex, scaley);
		}
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, 
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, 
				RenderingHints.VALUE_RENDER_QUALITY);
		
		if (fill) {
			g2.setColor(c);
			g2.fillRect(0,0,width,height);
			AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f);
			g2.setComposite(alpha);
		}
		
		g2.drawImage(CURRENT_BRUSHMASK,-1,-1,width+2,height+2,null);
		g2.dispose();
		return cb;
	}
	
	/**
	 * Same cache check as getBrush, then the shape is rendered in black and its alpha copied onto
	 * a new black image with DST_IN; t and r are the same size, so the offset is 0. Each call
	 * returns a new image.
	 */
	public BufferedImage[] getBrushMask(int type,float s,float soft) {
		int width=(int)s-1;
		int height=(int)s-1;
		
		if (width<=0){
			width=1;
		}
		if (height<=0){
			height=1;
		}
		
		if (CURRENT_SOFTNESS!=soft||
				CURRENT_SIZE!=s||
				CURRENT_TYPE!=type||
				CURRENT_BRUSHMASK==null) {
			CURRENT_BRUSH =null;
			CURRENT_SIZE=s;
			CURRENT_SOFTNESS=soft;
			CURRENT_TYPE=type;
			makeBrushMask(type,s,soft);
		}
		BufferedImage t = render(type,Color.black,width,height,true);
		BufferedImage r = ImageUtilities.checkoutImage(width,height);
		Graphics2D g2 =r.createGraphics();
		g2.setColor(Color.black);
		g2.fillRect(0,0,width,height);
		AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f);
		g2.setComposite(alpha);
		g2.drawImage(t,width/2-t.getWidth()/2,height/2-t.getHeight()/2,t.getWidth(),t.getHeight(),null);
		g2.dispose();
		t.flush();
		BufferedImage[] ret={r};
		return ret;
	}
	
	/**
	 * Fills a (int)s square, at least 1x1, with opaque black and rewrites pixels within s/2 of the
	 * centre, by Euclidean distance for TYPE_CIRCLE and max(|dx|,|dy|) otherwise. Writing into the
	 * DataBufferInt array needs an int-backed image whose rows are exactly width long.
	 */
	public void makeBrushMask(int type,float s,float soft)	{
		int width=(int)s;
		int height=(int)s;
		
		if (width<=0){
			width=1;
		}
		if (height<=0){
			height=1;
		}
		
		CURRENT_BRUSHMASK=ImageUtilities.checkoutImage(width,height);
		Graphics2D mg=CURRENT_BRUSHMASK.createGraphics();
		mg.setColor(Color.black);
		mg.fillRect(0,0,width,height);
		mg.dispose();
		int pixels[] = ((DataBufferInt)CURRENT_BRUSHMASK.getRaster().getDataBuffer()).getData();
		
		double cx=0.5*width;
		double cy=0.5*height;
		double radius = 0.5*s;

		double ddistance = radius*soft;					//diamond distance 
		double rdistance = radius-ddistance;

		double distance = 0;

		double innerRadius = (1.0f-soft)*radius;
		
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				if (type==TYPE_CIRCLE) {
					distance = Math.sqrt(Math.pow(cx-x,2)+Math.pow(cy-y,2));
				} else {
					double dx = Math.abs(cx-x);
					double dy = Math.abs(cy-y);
					distance = Math.max(dx,dy);
				}
				
				if (distance<=radius) {
					int alpha;
					// Pixels up to innerRadius, which equals rdistance, get alpha 0; with soft 0
					// that covers the whole radius.
					if (distance<=rdistance){
						alpha = 0;
					}else{
						alpha =(int)(255*Math.sin(Math.min((distance/radius)*Math.PI/2,Math.PI/2)));

						// Past innerRadius, hd is 0, so alpha =
						// 255*sin(((distance-innerRadius)/(radius-innerRadius))*PI/2). For s=10
						// and soft=0.5, radius is 5 and innerRadius 2.5; distance 3.75 gives
						// sin(PI/4), about 0.707, so alpha 180.
						double gd = 1.0-Math.sin(Math.min(((distance-innerRadius)/(radius-innerRadius))*Math.PI/2,Math.PI/2));
						double hd = 1.0-Math.min(1,Math.floor(distance/innerRadius));
						alpha = (int)(255*(1-(hd*hd+(1-hd)*gd)));
					}
					int rgb = 
							(alpha<<24) | (0 << 16) | (0 << 8) | 0;
					pixels[y*width + x] = rgb;
				}
			}
		}
	}
	
	public static int[] getAllTypes(){
		int[] type = new int[6];
		int i=0;
		type[i++]=TYPE_CIRCLE;
		type[i++]=TYPE_SQUARE;
		type[i++]=TYPE_HORIZONTAL_LINE;
		type[i++]=TYPE_VERTICAL_LINE;
		type[i++]=TYPE_SLANT1;
		type[i++]=TYPE_SLANT2;
		
		
		return type;
	}
	
	public static String getName(int type){
		switch (type){
			case TYPE_CIRCLE:
				return CIRCLE;
			case TYPE_SQUARE:
				return SQUARE;
			case TYPE_HORIZONTAL_LINE:
				return HORIZONTAL_LINE;
			case TYPE_VERTICAL_LINE:
				return VERTICAL_LINE;
			case TYPE_SLANT1:
				return SLANT1;
			case TYPE_SLANT2:
				return SLANT2;
		}
		return UNKNOWN;
	}
	
	/**
	 * At softness 1 this gives 0.175 for circles, 0.15 for squares and 0.05 for any other code,
	 * scaling linearly with softness.
	 */
	public static float getSpacing(int type, float softness){
		switch (type){
			case TYPE_CIRCLE:
				return .175f*softness;
			case TYPE_SQUARE:
				return 0.15f*softness;
		}
		return 0.05f*softness;
	}
	
}
