/*
 * Adapts a Look to the ImageFilter interface: filtering renders the image through the Look, bounds
 * come from the Look's own bounds pass, and the name is the Look's.
 */
package com.t4l.raster.filters;

import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class LookFilter extends ImageFilter
{
	Look look;

	public LookFilter(Look look)
	{
		this.look = look;
	}

	public LookFilter(LookFilter lf)
	{
		// The copy shares the source filter's Look.
		this.look = lf.look;
	}

	public Object clone()
	{
		return new LookFilter(this);
	}

	/**
	 * The Look draws into a LookRendering wrapped around bi, and the image taken from it is the
	 * result.
	 */
	public BufferedImage filter(BufferedImage bi)
	{
		// render
		LookRendering rendering = new LookRendering(bi, false);
		look.apply(rendering);
		return rendering.getImage(false);
	}

	/**
	 * Lets the Look grow the source rectangle to cover the area its effect reaches.
	 */
	public Rectangle getFilteredBounds(Rectangle srcRect)
	{
		LookRenderingInfo info = new LookRenderingInfo(srcRect);
		look.applyBounds(info);
		return info.getCornerBounds();
	}

	public String getName()
	{
		return look.getName();
	}

}
