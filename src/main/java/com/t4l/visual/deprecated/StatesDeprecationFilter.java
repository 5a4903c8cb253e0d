/*
 * Converts a member's legacy "rolled_filter"/"pressed_filter" and "rolled_alpha"/"pressed_alpha"
 * values into settings on its rollover and pressed looks, removing each old value afterwards. A
 * one-element filter array is unwrapped first. A MultiFilter goes straight to the look's image
 * filter, while an array is walked element by element: opacity, brightness/contrast and HSL
 * adjustments become look settings, and any other filter is baked into a rendered image. Alpha is
 * applied after the filters, so it overrides any opacity a filter set.
 */
package com.t4l.visual.deprecated;

import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.filters.Opacity;
import com.t4l.raster.looks.Look;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMember.MouseState;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * This deprecation filter converts old *_filter and *_alpha values into their
 *  newer counterparts.
 */
public class StatesDeprecationFilter implements DeprecationFilter
{
	public void filter(DocumentNode n, String creator, String creatorVersion, WarningContainer warningContainer)
	{
		if (!(n instanceof VisualMember)) return;

		VisualMember m=(VisualMember)n;

		// Pass 0 handles the rollover state and its keys, pass 1 the pressed ones.
		for (int a=0; a<2; a++)
		{
			MouseState state=(a==0 ? MouseState.ROLLOVER : MouseState.PRESSED);
			String key=(a==0 ? "rolled_filter" : "pressed_filter");
			Object filter=m.getValue(key);

			if (filter!=null)
			{
				if (filter instanceof ImageFilter[] && 
					((ImageFilter[])filter).length==1)
				{
					filter=((ImageFilter[])filter)[0];
				}
				
				if (filter instanceof MultiFilter)
				{
					MultiFilter multiFilter=(MultiFilter)filter;
					
					m.getLook(state).getImageFilter().setFilter(multiFilter);
				}
				else
				if (filter instanceof ImageFilter[])
				{
					ImageFilter[] filters=(ImageFilter[])filter;
	
					for (int b=0; b<filters.length; b++)
					{
						if (filters[b] instanceof Opacity)
						{
							Opacity opacity=(Opacity)filters[b];
	
							m.getLook(state).getImageFilter().setOpacity(opacity.getAmount());
						}
						else
						if (filters[b] instanceof BrightnessContrast)
						{
							// Brightness and contrast are rescaled by 2x-1, so 0.5 becomes 0 and 1
							// stays 1. Each such element replaces the look's filter, so a later
							// one in the array wins.
							BrightnessContrast bc=(BrightnessContrast)filters[b];

							// brightness and contrast
							MultiFilter mf=new MultiFilter(
								0,2*bc.getBrightness()-1,2*bc.getContrast()-1,
								0,0,0,0,
								false,null,0,1);

							Look look=m.getLook(state);
							look.setFilter(mf);
						}
						else
						if (filters[b] instanceof HSLAdjust)
						{
							HSLAdjust h=(HSLAdjust)filters[b];

							// lightness, hue, saturation
							MultiFilter mf=new MultiFilter(
								0,h.getLig(),0,
								h.getHue(),h.getSat(),0,0,
								false,null,0,1);

							Look look=m.getLook(state);
							look.setFilter(mf);
						}
						else
						{
							// Other filters are run on a rendering of the member at its bounds
							// plus one pixel, shifted so the bounds' corner sits at the image
							// origin. The result is stored as the image of a new MultiFilter.
							Rectangle r=m.getBounds().getBounds();
	
							BufferedImage bi=ImageUtilities.checkoutImage((int)(r.getWidth()+1),(int)(r.getHeight()+1),BufferedImage.TYPE_INT_ARGB,true);
	
							Graphics2D g=bi.createGraphics();
							g.translate(-r.x,-r.y);
							
							m.paintMember(0,g);
	
							g.dispose();
	
							BufferedImage filtered=filters[b].filter(bi);
	
							// If the filter returned a new image, the checked-out buffer is
							// returned at once and the new image is used instead.
							if (filtered!=bi)
							{
								ImageUtilities.checkinImage(bi);
								bi=filtered;
							}
	
							MultiFilter mf=new MultiFilter();
							mf.setImage(bi);
	
							ImageUtilities.checkinImage(bi);
	
							Look look=m.getLook(state);
							look.setFilter(mf);
						}
					}
				}
				else
				if (Debugger.isDebugging())
					throw new RuntimeException("unexpected filter: "+filter.getClass().getName());
			}

			m.setValue(key,null);


			key=(a==0 ? "rolled_alpha" : "pressed_alpha");

			Object alpha=m.getValue(key);

			if (alpha!=null)
			{
				if (alpha instanceof Number)
				{
					float k=((Number)alpha).floatValue();

					m.getLook(state).getImageFilter().setOpacity(k);
				}

				else
				if (Debugger.isDebugging())
					throw new RuntimeException("unexpected alpha: "+alpha.getClass().getName());
			}

			m.setValue(key,null);
		}
	}
}
